/*
 * Tests for RuleAlarms, the alarm collection kept for one rule, run against mocked DataService,
 * SSRService and EventService and a fixed AlarmOwner stub. Each test builds alarms, either with
 * the Alarm constructor or with the shared AlarmFixture, raises them in order through raise, and
 * then checks three things: how many transactions reach commitTransaction, which ADKEvents are
 * fired, and what getAlarms, getAlarm or size report. The mocked Rule is stubbed through setupRule
 * to switch acknowledgement on or off, so most scenarios come in pairs. Without acknowledgement,
 * clearing removes alarms; with it, clearing, deletion and inactivity leave them in place. Each
 * test follows a fixed order: fixture helper, expectations, then calls. The rule stubs and commit
 * expectations must exist before RuleAlarms calls the mocks, or the mock framework rejects the
 * call.
 */
package test.quest.adk.data.alarm;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.RuleExclusionsComponent;
import com.raldaro.adk.configuration.component.RuleSnoozeComponent;
import com.raldaro.adk.configuration.component.Snooze;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.AbstractTransaction;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmOwner;
import com.raldaro.adk.data.alarm.AlarmType;
import com.raldaro.adk.data.alarm.AlarmUpdateType;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.data.alarm.RuleAlarms;
import com.raldaro.adk.data.store.ssr.SSRService;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.service.event.ADKEvent;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.runtime.service.event.EventType;
import com.raldaro.adk.util.Filter;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.AlarmFixture;
import test.quest.fixtures.EnhancedExpectations;

public class RuleAlarmsTest extends MockBaseClass
{
    /**
     * Built fresh in setup for every test from definitionPath, the three mocks and TestAlarmOwner.
     * Every assertion in this class reads its state.
     */
    private RuleAlarms ruleAlarms;
    /**
     * Alarms in the tests are built with definitionPath.toString() so that they belong to this
     * rule. testRaise2 uses a different rule path on purpose to provoke a rejection.
     */
    private DefinitionPath definitionPath;
    /**
     * Each store, update or removal that RuleAlarms performs shows up as a commitTransaction call
     * on this mock. The expected call counts are therefore the main evidence of persistence
     * behaviour.
     */
    private DataService dataService;
    /**
     * The setup method allows any number of fireEvent calls on this mock and records each event
     * into eventList, so event checks are made afterwards by checkEvents rather than by
     * expectations.
     */
    private EventService eventService;
    /**
     * No expectations are set on this mock, and the owner reports SSR as disabled.
     */
    private SSRService ssrService;
    private AlarmOwner alarmOwner;
    /**
     * Events captured from fireEvent, in firing order. It starts empty in every test because JUnit
     * creates a new test instance for each test method.
     */
    private List<ADKEvent> eventList = new ArrayList<ADKEvent>();
    /**
     * The alarm fields are reassigned in each test. The field alarm4 is only set by
     * testGetMatchingAlarms, which testClearMatchingAlarms relies on when it looks alarm4 up
     * afterwards.
     */
    private Alarm alarm2;
    private Alarm alarm3;
    private Alarm alarm4;
    private Alarm alarm1;
    /**
     * No behaviour is stubbed until setupRule runs. Tests that raise alarms first call one of the
     * fixture helpers, which stub isEventRule and isRequiringAcknowledgement.
     */
    private final Rule rule = mock(Rule.class);
    /**
     * A builder shared across a test: setter chains end in buildAlarm. A later chain that omits a
     * setter builds with whatever the fixture already holds, so alarm2 in the acknowledgement
     * tests inherits time 100 and HIGH severity from the chain that built alarm1.
     */
    private AlarmFixture alarmFixture = new AlarmFixture();
    /**
     * Passed as the last argument of every clearMatchingAlarms call. It is shared by both calls in
     * a test and is not reset between them.
     */
    AtomicBoolean cleared = new AtomicBoolean();

    /**
     * Owner stub with fixed answers and empty callbacks. Cleared, deleted and severity
     * notifications from RuleAlarms therefore change nothing here. The tests observe results only
     * through commits, events and the collection itself.
     */
    private static class TestAlarmOwner implements AlarmOwner
    {

        @Override
        public String getMonitoredEntityName()
        {
            // Constant entity name, the same for every alarm this owner reports on.
            return "Test";
        }

        @Override
        public boolean isSSREnabled()
        {
            // Reports SSR as disabled.
            return false;
        }

        /**
         * Severity roll-ups pushed to the owner are dropped, so no test checks the maximum
         * severity or the commitState flag.
         */
        @Override
        public void severityChanged(Severity maxSeverity, long timestamp, boolean commitState)
        {
        }

        @Override
        public RuntimeDefinition findRuleRuntimeDefinition(DefinitionPath rulePath)
        {
            // Any rule runtime definition looked up through the owner comes back as null.
            return null;
        }

        @Override
        public void setPreviousSeverityForRule(Alarm pAlarm)
        {
        }

        @Override
        public void alarmCleared(Alarm pAlarm)
        {
        }

        @Override
        public void alarmDeleted(Alarm pAlarm)
        {
        }

        @Override
        public void alarmConditionCleared(Alarm pAlarm)
        {
        }
    }

    /**
     * Runs before every test. It wires a new RuleAlarms to the mocks and allows event firing.
     * Commit expectations are left to each test, because their counts differ from one scenario to
     * the next.
     */
    @Before
    public void setup()
    {
        definitionPath = new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=windows/RULE=rule1");
        dataService = mock(DataService.class);
        ssrService = mock(SSRService.class);
        eventService = mock(EventService.class);
        alarmOwner = new TestAlarmOwner();
        ruleAlarms = new RuleAlarms(definitionPath, dataService, ssrService, eventService, alarmOwner);
        checking(new EnhancedExpectations()
        {
            {
                // Because this is allowing, zero events is as acceptable as many. capture stores
                // every ADKEvent passed to fireEvent into eventList, so checkEvents can compare
                // both the count and the order.
                allowing(eventService).fireEvent(with(capture(any(ADKEvent.class), eventList)));
            }
        });
    }

    /**
     * A null event service is accepted by the constructor.
     */
    @Test public final void testRuleAlarms()
    {
        assertNotNull("ruleAlarms constructor failed", new RuleAlarms(definitionPath, dataService, ssrService, null, alarmOwner));
    }

    /**
     * Passes only if an AssertionError escapes. Construction with a null definition path is
     * expected to be rejected before assertNotNull runs.
     */
    @Test (expected = AssertionError.class)
    public final void testRuleAlarms2()
    {
        assertNotNull("ruleAlarms constructor failed", new RuleAlarms(null, dataService, ssrService, null, alarmOwner));
    }

    @Test (expected = AssertionError.class)
    public final void testRaise1()
    {
        // Raising a null alarm is expected to fail with an AssertionError. No rule stubs are
        // needed because the call is rejected.
        ruleAlarms.raise(rule, null, true, false);
    }

    @Test (expected = AssertionError.class)
    public final void testRaise2() throws ADKException
    {
        // The alarm's rule path /AGENT/PACKAGE=windows/RULE=zzz differs from the path this
        // RuleAlarms was built on, so raise is expected to throw an AssertionError rather than
        // accept an alarm of another rule.
        setupFixtureWithNoAck();
        ruleAlarms.raise(rule, new Alarm(AlarmFixture.createRuleDefinition("/AGENT/PACKAGE=windows/RULE=zzz", null, null, false, false), AlarmType.RULE, null),
            true, false);
    }

    /**
     * Two alarms with distinct keys are each stored and published. Re-raising one of them, marked
     * as an insignificant update, must neither commit nor publish.
     */
    @Test public final void testRaise3() throws ADKException
    {
        setupFixtureWithNoAck();
        // The keys "one" and "two" make alarm1 and alarm2 separate entries, even though severity,
        // text and value are identical.
        alarm1 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "", null, false, false), AlarmType.RULE, Severity.HIGH,
            new KeyPair("one"), "error", Double.valueOf(3.3), DataType.DOUBLE);
        alarm2 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "", null, false, false), AlarmType.RULE, Severity.HIGH,
            new KeyPair("two"), "error", Double.valueOf(3.3), DataType.DOUBLE);
        checking(new EnhancedExpectations()
        {
            {
                //store alarm1, store alarm2, no store for update with insignificant change 
                two(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });
        ruleAlarms.raise(rule, alarm1, true, false);
        ruleAlarms.raise(rule, alarm2, true, false);
        //insignificant change after 'publishing'
        alarm2.getTestAccessor().setUpdateType(AlarmUpdateType.INSIGNIFICANT_UPDATE);
        ruleAlarms.raise(rule, alarm2, true, false);
        // Exactly two events are expected, alarm1 then alarm2. The third raise adds none because
        // its update is insignificant.
        checkEvents(alarm1, alarm2);
    }

    /**
     * Asserts the event count first, so a missing or extra event fails before any index is read.
     * Then position i must be an ALARM_EVENT carrying alarms[i]. Calling it with no arguments
     * asserts that no event was fired.
     */
    private void checkEvents(Alarm... alarms)
    {
        assertEquals("Wrong number of events:", alarms.length, eventList.size());
        for (int i = 0; i < alarms.length; i++)
        {
            ADKEvent adkEvent = eventList.get(i);
            assertEquals("Wrong event type:", EventType.ALARM_EVENT, adkEvent.getEventType());
            assertEquals("Wrong event data:", alarms[i], adkEvent.getEventData());
        }
    }

    /**
     * Three unkeyed alarms of one rule are raised: DISABLED, then HIGH, then HIGH with new error
     * text. Each raise publishes an event, while the commit expectation set below allows fewer
     * stores than raises.
     */
    @Test public final void testRaise4() throws ADKException
    {
        setupFixtureWithNoAck();
        alarm1 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "test", null, false, false), AlarmType.RULE, Severity.DISABLED,
            null, "error1", Double.valueOf(3.3), DataType.DOUBLE);
        alarm2 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "test", null, false, false), AlarmType.RULE, Severity.HIGH,
            null, "error1", Double.valueOf(3.3), DataType.DOUBLE);
        alarm3 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "test", null, false, false), AlarmType.RULE, Severity.HIGH,
            null, "error 55", Double.valueOf(3.3), DataType.DOUBLE);
        // Marking alarm3 as a publishable update, together with its changed text "error 55", is
        // what makes the third raise publish again.
        alarm3.getTestAccessor().setUpdateType(AlarmUpdateType.PUBLISHABLE_UPDATE);
        checking(new EnhancedExpectations()
        {
            {
                two(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });
        ruleAlarms.raise(rule, alarm1, true, false);
        ruleAlarms.raise(rule, alarm2, true, false);
        ruleAlarms.raise(rule, alarm3, true, false);
        checkEvents(alarm1, alarm2, alarm3);
    }

    /**
     * Follows commits phase by phase. Transactions are captured into a local list that is cleared
     * between phases, so each assertion counts only the commits of its own raise.
     */
    @Test public final void testRaise6() throws ADKException
    {
        setupFixtureWithNoAck();
        alarm1 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "test", null, false, false), AlarmType.RULE, Severity.HIGH,
            null, "error1", Double.valueOf(3.3), DataType.DOUBLE);
        List<AbstractTransaction> transactionList = new ArrayList<AbstractTransaction>();
        checking(new EnhancedExpectations()
        {
            {
                // oneOf allows exactly one commit here, and capture records it so the test can
                // check that a non-null transaction was passed.
                oneOf(dataService).commitTransaction(with(capture(any(AbstractTransaction.class), transactionList)));
            }
        });
        //store alarm1
        ruleAlarms.raise(rule, alarm1, true, false);
        assertEquals("Expected alarm to be committed:", 1, transactionList.size());
        assertNotNull("Expected alarm to be committed:", transactionList.get(0));
        // alarm1 is cleared locally after being stored. Then a new alarm with the same content is
        // raised and is expected to be stored again with one commit.
        alarm1.clear();
        transactionList.clear();

        alarm2 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "test", null, false, false), AlarmType.RULE, Severity.HIGH,
            null, "error1", Double.valueOf(3.3), DataType.DOUBLE);
        checking(new EnhancedExpectations()
        {
            {
                oneOf(dataService).commitTransaction(with(capture(any(AbstractTransaction.class), transactionList)));
            }
        });
        //store alarm2
        ruleAlarms.raise(rule, alarm2, true, false);
        assertEquals("Expected alarm to be committed:", 1, transactionList.size());
        assertNotNull("Expected alarm to be committed:", transactionList.get(0));

        transactionList.clear();
        alarm3 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "test", null, false, false), AlarmType.RULE, Severity.HIGH,
            null, "error1", Double.valueOf(3.3), DataType.DOUBLE);
        // alarm3 repeats alarm2's content and is marked insignificant, so raising it must not
        // reach the data service.
        alarm3.getTestAccessor().setUpdateType(AlarmUpdateType.INSIGNIFICANT_UPDATE);
        checking(new EnhancedExpectations()
        {
            {
                // never makes any commit during the following raise fail the test at once. The
                // list check below confirms that nothing was captured.
                never(dataService).commitTransaction(with(capture(any(AbstractTransaction.class), transactionList)));
            }
        });
        ruleAlarms.raise(rule, alarm3, true, false);
        assertEquals("Expected no alarm to be committed:", 0, transactionList.size());
    }

    /**
     * Same setup as testRaise3, but alarm1 is raised with the third argument false. The store
     * comment still counts it as committed, yet checkEvents shows that only alarm2's event was
     * fired.
     */
    @Test public final void testRaise7() throws ADKException
    {
        setupFixtureWithNoAck();
        alarm1 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "", null, false, false), AlarmType.RULE, Severity.HIGH,
            new KeyPair("one"), "error", Double.valueOf(3.3), DataType.DOUBLE);
        alarm2 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "", null, false, false), AlarmType.RULE, Severity.HIGH,
            new KeyPair("two"), "error", Double.valueOf(3.3), DataType.DOUBLE);
        checking(new EnhancedExpectations()
        {
            {
                //store alarm1, store alarm2, no store for unchanged alarm 
                two(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });
        ruleAlarms.raise(rule, alarm1, false, false);
        ruleAlarms.raise(rule, alarm2, true, false);
        //insignificant change after 'publishing'
        alarm2.getTestAccessor().setUpdateType(AlarmUpdateType.INSIGNIFICANT_UPDATE);
        ruleAlarms.raise(rule, alarm2, true, false);
        checkEvents(alarm2);
    }

    /**
     * Covers the move from NORMAL to HIGH and back: NORMAL is never stored, HIGH is stored under
     * key "one", and a later NORMAL raise for the same key removes it again.
     */
    @Test public final void testRaise8() throws ADKException
    {
        //publish again if from normal to alarming
        setupFixtureWithNoAck();
        alarm1 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "", null, false, false), AlarmType.RULE, Severity.NORMAL,
            new KeyPair("one"), "error", Double.valueOf(3.3), DataType.DOUBLE);
        checking(new EnhancedExpectations()
        {
            {
                //no store for an alarm with NORMAL severity
                never(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });
        // With never in force, a NORMAL alarm must not be committed, and the collection stays
        // empty.
        ruleAlarms.raise(rule, alarm1, false, false);
        assertEquals("Wrong number of alarms; expected alarm with NORMAL severity not to be stored:", 0, ruleAlarms.getAlarms().size());

        alarm2 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "", null, false, false), AlarmType.RULE, Severity.HIGH,
            new KeyPair("one"), "error", Double.valueOf(3.3), DataType.DOUBLE);
        checking(new EnhancedExpectations()
        {
            {
                //store alarm
                oneOf(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });
        // The same key "one" at HIGH severity is stored with one commit and becomes the only
        // entry.
        ruleAlarms.raise(rule, alarm2, false, false);
        assertEquals("Wrong number of alarms; expected alarm with HIGH severity to be stored:", 1, ruleAlarms.getAlarms().size());

        checking(new EnhancedExpectations()
        {
            {
                //from high to Normal => remove alarm
                oneOf(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });
        // alarm1, still NORMAL, is first updated from the stored alarm2 and then raised. The test
        // expects one commit for the removal and an empty collection afterwards.
        alarm1.updateFromExisting(alarm2);
        ruleAlarms.raise(rule, alarm1, false, false);
        assertEquals("Wrong number of alarms; expected alarm with NORMAL severity not to be stored:", 0, ruleAlarms.getAlarms().size());
    }

    /**
     * The rule requires acknowledgement. Three alarms are raised: dog at time 100 HIGH, cat at 100
     * HIGH and cat at 200 MEDIUM. All three stay, so one key raised at two times gives two
     * entries. Acknowledgements are then matched by key plus time.
     */
    @Test public final void testRaiseAck() throws ADKException
    {
        setupFixtureWithAck();
        checking(new EnhancedExpectations()
        {
            {
                four(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });

        alarm1 = alarmFixture.setTime(100L).setSeverity(Severity.HIGH).setKeyPair(new KeyPair("dog")).setErrorCode("one").setErrorText("one").buildAlarm();
        ruleAlarms.raise(rule, alarm1, true, false);

        // Sets only the key and error fields, so the fixture's time 100 and HIGH severity from the
        // previous chain apply. The later acknowledgement of cat at 100 targets this alarm.
        alarm2 = alarmFixture.setKeyPair(new KeyPair("cat")).setErrorCode("two").setErrorText("two").buildAlarm();
        ruleAlarms.raise(rule, alarm2, true, false);

        alarm3 = alarmFixture.setTime(200L).setSeverity(Severity.MEDIUM).setKeyPair(new KeyPair("cat")).setErrorCode("three").setErrorText("three").buildAlarm();
        ruleAlarms.raise(rule, alarm3, true, false);

        // Three entries remain even though alarm2 and alarm3 share key cat, because they were
        // raised at different times.
        assertEquals("Wrong number of alarms;", 3, ruleAlarms.getAlarms().size());

        checking(new EnhancedExpectations()
        {
            {
                oneOf(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });
        //event is associated with alarm2 -  acknowledgement should treat cat as being cleared
        ruleAlarms.acknowledgeAlarm("cat", 100L, "test", "reason");

        Collection<Alarm> alarms = ruleAlarms.getAlarms();
        assertEquals("Wrong number of alarms;", 2, alarms.size());
        assertTrue("Expected alarm1 to be retained", alarms.contains(alarm1));
        assertTrue("Expected alarm3 to be retained", alarms.contains(alarm3));

        checking(new EnhancedExpectations()
        {
            {
                //store changed alarm1
                oneOf(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });
        //with specific eventTime, acknowledgement should treat alarm1 as being cleared
        ruleAlarms.acknowledgeAlarm("dog", 100L, "test", "reason");

        alarms = ruleAlarms.getAlarms();
        assertEquals("Wrong number of alarms;", 1, alarms.size());
        assertTrue("Expected alarm3 to be retained", alarms.contains(alarm3));

        checking(new EnhancedExpectations()
        {
            {
                oneOf(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });      
        //with specific eventTime, acknowledgement should treat alarm3 as being cleared
        ruleAlarms.acknowledgeAlarm("cat", 200L, "test", "reason");

        alarms = ruleAlarms.getAlarms();
        assertEquals("Wrong number of alarms;", 0, alarms.size());
        // isMapEmpty checks that the internal map is drained as well, not just that the getAlarms
        // view is empty.
        assertTrue("Expected map to be empty", ruleAlarms.getTestAccessor().isMapEmpty());
    }

    /**
     * getAlarm finds an alarm by key and time first raised. A null key matches the unkeyed alarm1.
     * Key "rule" at time 99 matches nothing and yields null.
     */
    @Test
    public final void testGetAlarm() throws ADKException
    {
        setupFixtureWithNoAck();
        alarm1 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "", null, false, false), AlarmType.RULE, Severity.HIGH, null,
            "error", Double.valueOf(3.3), DataType.DOUBLE);
        alarm2 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "", null, false, false), AlarmType.RULE, Severity.HIGH,
            new KeyPair("two"), "error", Double.valueOf(3.3), DataType.DOUBLE);
        checking(new EnhancedExpectations()
        {
            {
                //store alarm1 and alarm2
                two(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });

        ruleAlarms.raise(rule, alarm1, true, false);
        ruleAlarms.raise(rule, alarm2, true, false);

        Alarm alarmFromSet1 = ruleAlarms.getAlarm(null, alarm1.getTimeFirstRaised());
        assertNotNull("Expected to get alarm with null key from ruleAlarms", alarmFromSet1);
        assertEquals("Expected to get correct alarm with null key from ruleAlarms", alarm1, alarmFromSet1);
        Alarm alarmFromSet2 = ruleAlarms.getAlarm("two", alarm2.getTimeFirstRaised());
        assertNotNull("Expected to get alarm with key 'two' from ruleAlarms", alarmFromSet2);
        assertEquals("Expected to get correct alarm with key 'two' from ruleAlarms", alarm2, alarmFromSet2);
        Alarm alarmFromSet3 = ruleAlarms.getAlarm("rule", 99L);
        assertNull("Expected to get no alarm with key 'rule' from ruleAlarms", alarmFromSet3);
    }

    /**
     * With acknowledgement, the two cat alarms are told apart only by their time first raised.
     * Lookups with alarm2's and alarm3's times must each return their own alarm.
     */
    @Test
    public final void testGetAlarm2() throws ADKException
    {
        setupFixtureWithAck();
        checking(new EnhancedExpectations()
        {
            {
                four(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });

        // setKeyPair(null) resets any key the shared fixture may hold, so alarm1 is the unkeyed
        // entry that the null-key lookup expects.
        alarm1 = alarmFixture.setTime(100L).setSeverity(Severity.HIGH).setKeyPair(null).setErrorCode("one").setErrorText("one").buildAlarm();
        ruleAlarms.raise(rule, alarm1, true, false);

        alarm2 = alarmFixture.setKeyPair(new KeyPair("cat")).setErrorCode("two").setErrorText("two").buildAlarm();
        ruleAlarms.raise(rule, alarm2, true, false);

        alarm3 = alarmFixture.setTime(200L).setSeverity(Severity.MEDIUM).setKeyPair(new KeyPair("cat")).setErrorCode("three").setErrorText("three").buildAlarm();
        ruleAlarms.raise(rule, alarm3, true, false);
        assertEquals("Wrong number of alarms;", 3, ruleAlarms.getAlarms().size());

        Alarm alarmFromSet1 = ruleAlarms.getAlarm(null, alarm1.getTimeFirstRaised());
        assertNotNull("Expected to get alarm with null key from ruleAlarms", alarmFromSet1);
        assertEquals("Expected to get correct alarm with null key from ruleAlarms", alarm1, alarmFromSet1);

        Alarm alarmFromSet2 = ruleAlarms.getAlarm("cat", alarm2.getTimeFirstRaised());
        assertNotNull("Expected to get alarm with key 'cat' from ruleAlarms", alarmFromSet2);
        assertEquals("Expected to get correct alarm with key 'cat' from ruleAlarms", alarm2, alarmFromSet2);

        Alarm alarmFromSet3 = ruleAlarms.getAlarm("cat", alarm3.getTimeFirstRaised());
        assertNotNull("Expected to get alarm with key 'cat' from ruleAlarms", alarmFromSet3);
        assertEquals("Expected to get correct alarm with key 'cat' from ruleAlarms", alarm3, alarmFromSet3);
    }

    /**
     * getAlarms returns both stored alarms, the unkeyed one and the one keyed "two", with one
     * commit per raise.
     */
    @Test public final void testGetAlarms() throws ADKException
    {
        setupFixtureWithNoAck();
        alarm1 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "", null, false, false), AlarmType.RULE, Severity.HIGH, null,
            "error", Double.valueOf(3.3), DataType.DOUBLE);
        alarm2 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "", null, false, false), AlarmType.RULE, Severity.HIGH,
            new KeyPair("two"), "error", Double.valueOf(3.3), DataType.DOUBLE);
        checking(new EnhancedExpectations()
        {
            {
                //store alarm1 and alarm2
                two(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });

        ruleAlarms.raise(rule, alarm1, true, false);
        ruleAlarms.raise(rule, alarm2, true, false);

        Collection<Alarm> alarms = ruleAlarms.getAlarms();
        assertNotNull("Expected to get alarm collection from ruleAlarms", alarms);
        assertEquals("Wrong alarm collection size;", 2, alarms.size());
        assertTrue("Expected the alarm collection to contain alarm1", alarms.contains(alarm1));
        assertTrue("Expected the alarm collection to contain alarm2", alarms.contains(alarm2));
    }

    /**
     * Without acknowledgement, clear by key removes the matching alarm. The four expected commits
     * cover the two stores and, as traced, one per clear call.
     */
    @Test public final void testClearAlarmByKey() throws ADKException
    {
        setupFixtureWithNoAck();
        alarm1 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "", null, false, false), AlarmType.RULE, Severity.HIGH, null,
            "error", Double.valueOf(3.3), DataType.DOUBLE);
        alarm2 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "", null, false, false), AlarmType.RULE, Severity.HIGH,
            new KeyPair("two"), "error", Double.valueOf(3.3), DataType.DOUBLE);
        checking(new EnhancedExpectations()
        {
            {
                exactly(4).of(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });

        ruleAlarms.raise(rule, alarm1, true, false);
        ruleAlarms.raise(rule, alarm2, true, false);

        // The cast fixes which clear method a null argument binds to. A null key removes only the
        // unkeyed alarm1.
        ruleAlarms.clear((String) null);

        Collection<Alarm> alarms = ruleAlarms.getAlarms();
        assertNotNull("Expected to get alarm collection from ruleAlarms", alarms);
        assertEquals("Wrong alarm collection size;", 1, alarms.size());
        assertFalse("Expected the alarm collection to not contain alarm1", alarms.contains(alarm1));
        assertTrue("Expected the alarm collection to contain alarm2", alarms.contains(alarm2));

        // The second read repeats the same checks, showing that getAlarms leaves the collection as
        // it found it.
        alarms = ruleAlarms.getAlarms();
        assertEquals("Wrong alarm collection size;", 1, alarms.size());
        assertFalse("Expected the alarm collection to not contain alarm1", alarms.contains(alarm1));
        assertTrue("Expected the alarm collection to contain alarm2", alarms.contains(alarm2));

        // Key "two" removes alarm2, which empties the collection.
        ruleAlarms.clear("two");

        alarms = ruleAlarms.getAlarms();
        assertNotNull("Expected to get alarm collection from ruleAlarms", alarms);
        assertEquals("Wrong alarm collection size;", 0, alarms.size());
    }

    /**
     * With acknowledgement, neither clear call removes anything, and all three alarms stay.
     */
    @Test public final void testClearAlarmByKeyAck() throws ADKException
    {
        setupFixtureWithAck();
        checking(new EnhancedExpectations()
        {
            {
                //store alarm1,alarm2, alarm3
                four(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });
        alarm1 = alarmFixture.setTime(100L).setSeverity(Severity.HIGH).setKeyPair(null).setErrorCode("one").setErrorText("one").buildAlarm();
        ruleAlarms.raise(rule, alarm1, true, false);

        alarm2 = alarmFixture.setKeyPair(new KeyPair("cat")).setErrorCode("two").setErrorText("two").buildAlarm();
        ruleAlarms.raise(rule, alarm2, true, false);

        alarm3 = alarmFixture.setTime(200L).setSeverity(Severity.MEDIUM).setKeyPair(new KeyPair("cat")).setErrorCode("three").setErrorText("three").buildAlarm();
        ruleAlarms.raise(rule, alarm3, true, false);

        assertEquals("Wrong number of alarms;", 3, ruleAlarms.getAlarms().size());

        checking(new EnhancedExpectations()
        {
            {
                oneOf(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });
        // Clearing the unkeyed alarm under acknowledgement keeps it in the collection. The test
        // still expects one commit for the call.
        ruleAlarms.clear((String) null);

        Collection<Alarm> alarms = ruleAlarms.getAlarms();
        assertNotNull("Expected to get alarm collection from ruleAlarms", alarms);
        assertEquals("Wrong alarm collection size;", 3, alarms.size());
        assertTrue("Expected the alarm collection to contain alarm1", alarms.contains(alarm1));
        assertTrue("Expected the alarm collection to contain alarm2", alarms.contains(alarm2));
        assertTrue("Expected the alarm collection to contain alarm3", alarms.contains(alarm3));

        // "two" is alarm2's error code, not a key; the keys here are null and cat. This call
        // therefore matches no key, and all three alarms stay.
        ruleAlarms.clear("two");

        alarms = ruleAlarms.getAlarms();
        assertNotNull("Expected to get alarm collection from ruleAlarms", alarms);
        assertEquals("Wrong alarm collection size;", 3, alarms.size());
        assertTrue("Expected the alarm collection to contain alarm1", alarms.contains(alarm1));
        assertTrue("Expected the alarm collection to contain alarm2", alarms.contains(alarm2));
        assertTrue("Expected the alarm collection to contain alarm3", alarms.contains(alarm3));
    }

    /**
     * Without acknowledgement, clearAll empties the collection. Per the expectation comment, each
     * alarm costs one store and one removal.
     */
    @Test public final void testClearAll() throws ADKException
    {
        setupFixtureWithNoAck();
        alarm1 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "", null, false, false), AlarmType.RULE, Severity.HIGH, null,
            "error", Double.valueOf(3.3), DataType.DOUBLE);
        alarm2 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "", null, false, false), AlarmType.RULE, Severity.HIGH,
            new KeyPair("two"), "error", Double.valueOf(3.3), DataType.DOUBLE);
        checking(new EnhancedExpectations()
        {
            {
                //store alarm1 and alarm2, remove both of them on clear 
                four(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });

        ruleAlarms.raise(rule, alarm1, true, false);
        ruleAlarms.raise(rule, alarm2, true, false);

        ruleAlarms.clearAll();

        Collection<Alarm> alarms = ruleAlarms.getAlarms();
        assertNotNull("Expected to get alarm collection from ruleAlarms", alarms);
        assertEquals("Wrong alarm collection size;", 0, alarms.size());
    }

    /**
     * With acknowledgement, clearAll keeps all three alarms but flags each as condition cleared.
     * Two commits are expected for the clearing call.
     */
    @Test
    public final void testClearAllWithAck() throws ADKException
    {
        setupFixtureWithAck();
        checking(new EnhancedExpectations()
        {
            {
                four(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });
        alarm1 = alarmFixture.setTime(100L).setSeverity(Severity.HIGH).setKeyPair(null).setErrorCode("one").setErrorText("one").buildAlarm();
        ruleAlarms.raise(rule, alarm1, true, false);

        alarm2 = alarmFixture.setKeyPair(new KeyPair("cat")).setErrorCode("two").setErrorText("two").buildAlarm();
        ruleAlarms.raise(rule, alarm2, true, false);

        alarm3 = alarmFixture.setTime(200L).setSeverity(Severity.MEDIUM).setKeyPair(new KeyPair("cat")).setErrorCode("three").setErrorText("three").buildAlarm();
        ruleAlarms.raise(rule, alarm3, true, false);
        checking(new EnhancedExpectations()
        {
            {
                //store clear alarm 1 and 3
                two(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });
        ruleAlarms.clearAll();

        Collection<Alarm> alarms = ruleAlarms.getAlarms();
        assertNotNull("Expected to get alarm collection from ruleAlarms", alarms);
        //clearAll called: existing alarms with clear time set are retained
        assertEquals("Wrong alarm collection size;", 3, alarms.size());
        assertTrue("Expected the alarm collection to contain alarm1", alarms.contains(alarm1));
        assertTrue("Expected the alarm collection to contain alarm2", alarms.contains(alarm2));
        assertTrue("Expected the alarm collection to contain alarm3", alarms.contains(alarm3));
        assertTrue("Expected time condition cleared to be set", alarm1.isConditionCleared());
        assertTrue("Expected time condition cleared to be set", alarm2.isConditionCleared());
        assertTrue("Expected time condition cleared to be set", alarm3.isConditionCleared());
    }

    /**
     * getDefinitionPath returns a path equal to the one given at construction.
     */
    @Test public final void testGetDefinitionPath()
    {
        assertNotNull("Expected to get non-null definition path from ruleAlarms", ruleAlarms.getDefinitionPath());
        assertEquals("Wrong definition path;", definitionPath, ruleAlarms.getDefinitionPath());
    }

    /**
     * size counts every stored entry, including alarm1 with DISABLED severity. It grows 0, 1, 2, 3
     * as the unkeyed, "two" and "three" alarms are raised, one commit each.
     */
    @Test public final void testSize() throws ADKException
    {
        setupFixtureWithNoAck();
        alarm1 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "test", null, false, false), AlarmType.RULE, Severity.DISABLED,
            null, "error1", Double.valueOf(3.3), DataType.DOUBLE);
        alarm2 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "test", null, false, false), AlarmType.RULE, Severity.HIGH,
            new KeyPair("two"), "error2", Double.valueOf(3.3), DataType.DOUBLE);
        alarm3 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "test", null, false, false), AlarmType.RULE, Severity.HIGH,
            new KeyPair("three"), "error3", Double.valueOf(3.3), DataType.DOUBLE);
        checking(new EnhancedExpectations()
        {
            {
                //store alarm1 and alarm2 and alarm3
                three(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });

        assertEquals("Wrong alarm collection size;", 0, ruleAlarms.size());

        ruleAlarms.raise(rule, alarm1, true, false);

        assertEquals("Wrong alarm collection size;", 1, ruleAlarms.size());

        ruleAlarms.raise(rule, alarm2, true, false);

        assertEquals("Wrong alarm collection size;", 2, ruleAlarms.size());

        ruleAlarms.raise(rule, alarm3, true, false);

        assertEquals("Wrong alarm collection size;", 3, ruleAlarms.size());
    }

    /**
     * With acknowledgement, the two cat alarms raised at 100 and 200 count as separate entries, so
     * the size reaches three.
     */
    @Test
    public final void testSizeWithAck() throws ADKException
    {
        setupFixtureWithAck();
        checking(new EnhancedExpectations()
        {
            {
                four(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });
        alarm1 = alarmFixture.setTime(100L).setSeverity(Severity.HIGH).setKeyPair(null).setErrorCode("one").setErrorText("one").buildAlarm();
        ruleAlarms.raise(rule, alarm1, true, false);
        assertEquals("Wrong number of alarms;", 1, ruleAlarms.getAlarms().size());

        alarm2 = alarmFixture.setKeyPair(new KeyPair("cat")).setErrorCode("two").setErrorText("two").buildAlarm();
        ruleAlarms.raise(rule, alarm2, true, false);
        assertEquals("Wrong number of alarms;", 2, ruleAlarms.getAlarms().size());

        alarm3 = alarmFixture.setTime(200L).setSeverity(Severity.MEDIUM).setKeyPair(new KeyPair("cat")).setErrorCode("three").setErrorText("three").buildAlarm();
        ruleAlarms.raise(rule, alarm3, true, false);
        assertEquals("Wrong number of alarms;", 3, ruleAlarms.getAlarms().size());
    }

    /**
     * markAllAlarmsAsInactive keeps all three entries and leaves each one inactive. The loop fails
     * on the first alarm still active.
     */
    @Test
    public final void testMarkAllAlarmsAsInactive() throws ADKException
    {
        setupFixtureWithNoAck();
        alarm1 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "test", null, false, false), AlarmType.RULE, Severity.DISABLED,
            null, "error1", Double.valueOf(3.3), DataType.DOUBLE);
        alarm2 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "test", null, false, false), AlarmType.RULE, Severity.HIGH,
            new KeyPair("two"), "error2", Double.valueOf(3.3), DataType.DOUBLE);
        alarm3 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "test", null, false, false), AlarmType.RULE, Severity.HIGH,
            new KeyPair("three"), "error3", Double.valueOf(3.3), DataType.DOUBLE);
        checking(new EnhancedExpectations()
        {
            {
                //store all alarms (already raised)
                three(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });

        ruleAlarms.raise(rule, alarm1, true, false);
        ruleAlarms.raise(rule, alarm2, true, false);
        ruleAlarms.raise(rule, alarm3, true, false);

        ruleAlarms.markAllAlarmsAsInactive();

        Collection<Alarm> alarms = ruleAlarms.getAlarms();
        assertNotNull("Expected to get alarm collection from ruleAlarms", alarms);
        assertEquals("Wrong alarm collection size;", 3, alarms.size());

        for (Alarm alarm : alarms)
        {
            if (alarm.isActive())
            {
                fail("markAllAlarmsAsInactive() failed to mark an alarm as inactive");
            }
        }
    }

    /**
     * With acknowledgement, marking keeps all three alarms, and each is expected to remain active
     * afterwards.
     */
    @Test
    public final void testMarkAllAlarmsAsInactiveWithAck() throws ADKException
    {
        setupFixtureWithAck();
        checking(new EnhancedExpectations()
        {
            {
                four(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });
        alarm1 = alarmFixture.setTime(100L).setSeverity(Severity.HIGH).setKeyPair(null).setErrorCode("one").setErrorText("one").buildAlarm();
        ruleAlarms.raise(rule, alarm1, true, false);
        assertEquals("Wrong number of alarms;", 1, ruleAlarms.getAlarms().size());

        alarm2 = alarmFixture.setKeyPair(new KeyPair("cat")).setErrorCode("two").setErrorText("two").buildAlarm();
        ruleAlarms.raise(rule, alarm2, true, false);
        assertEquals("Wrong number of alarms;", 2, ruleAlarms.getAlarms().size());

        alarm3 = alarmFixture.setTime(200L).setSeverity(Severity.MEDIUM).setKeyPair(new KeyPair("cat")).setErrorCode("three").setErrorText("three").buildAlarm();
        ruleAlarms.raise(rule, alarm3, true, false);
        assertEquals("Wrong number of alarms;", 3, ruleAlarms.getAlarms().size());
        ruleAlarms.markAllAlarmsAsInactive();

        Collection<Alarm> alarms = ruleAlarms.getAlarms();
        assertNotNull("Expected to get alarm collection from ruleAlarms", alarms);
        assertEquals("Wrong alarm collection size;", 3, alarms.size());

        for (Alarm alarm : alarms)
        {
            if (!alarm.isActive())
            {
                fail("markAllAlarmsAsInactive() failed to mark an alarm as inactive");
            }
        }
    }

    /**
     * Only alarms that were not raised again after marking are removed. alarm1 comes from the
     * fixture, which holds the no-acknowledgement rule definition here, with DISABLED severity.
     */
    @Test
    public final void testClearAllInactiveAlarms() throws ADKException
    {
        setupFixtureWithNoAck();
        alarm1 = alarmFixture.setSeverity(Severity.DISABLED).setErrorText("error1").buildAlarm();
        alarm2 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "test", null, false, false), AlarmType.RULE, Severity.HIGH,
            new KeyPair("two"), "error2", Double.valueOf(3.3), DataType.DOUBLE);
        alarm3 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "test", null, false, false), AlarmType.RULE, Severity.HIGH,
            new KeyPair("three"), "error3", Double.valueOf(3.3), DataType.DOUBLE);
        checking(new EnhancedExpectations()
        {
            {
                // save alarm1, alarm2 and alarm3 and alarm2 again and 2*clear for global condition
                exactly(6).of(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });

        ruleAlarms.raise(rule, alarm1, true, false);
        ruleAlarms.raise(rule, alarm2, true, false);
        ruleAlarms.raise(rule, alarm3, true, false);

        ruleAlarms.markAllAlarmsAsInactive();

        // Raising alarm2 again after marking makes it active, which is why it survives the clear
        // that follows.
        ruleAlarms.raise(rule, alarm2, true, false);

        // Removes the still-inactive alarm1 and alarm3, leaving only alarm2.
        ruleAlarms.clearAllInactiveAlarms();

        // alarm2 should still exist as it was made active
        Collection<Alarm> alarms = ruleAlarms.getAlarms();
        assertNotNull("Expected to get alarm collection from ruleAlarms", alarms);
        assertEquals("Wrong alarm collection size;", 1, alarms.size());
        assertTrue("Expected the alarm collection to contain alarm2", alarms.contains(alarm2));
        
        // Marking again makes alarm2 inactive, so the next clear removes it with one more commit.
        // The internal map is then checked to be empty.
        ruleAlarms.markAllAlarmsAsInactive();

        checking(new EnhancedExpectations()
        {
            {
                oneOf(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });
        ruleAlarms.clearAllInactiveAlarms();

        // all alarms should have been removed
        assertEquals("Wrong alarm collection size;", 0, ruleAlarms.getAlarms().size());
        assertTrue("Expected the map to be empty", ruleAlarms.getTestAccessor().isMapEmpty());
    }

    /**
     * With acknowledgement and no marking step, the loop confirms every alarm is active right
     * after raising. clearAllInactiveAlarms then keeps all three.
     */
    @Test
    public final void testClearAllInactiveAlarmsWithAck() throws ADKException
    {
        setupFixtureWithAck();
        checking(new EnhancedExpectations()
        {
            {
                four(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });
        alarm1 = alarmFixture.setTime(100L).setSeverity(Severity.HIGH).setKeyPair(null).setErrorCode("one").setErrorText("one").buildAlarm();
        ruleAlarms.raise(rule, alarm1, true, false);
        assertEquals("Wrong number of alarms;", 1, ruleAlarms.getAlarms().size());
        
        alarm2 = alarmFixture.setKeyPair(new KeyPair("cat")).setErrorCode("two").setErrorText("two").buildAlarm();
        ruleAlarms.raise(rule, alarm2, true, false);
        assertEquals("Wrong number of alarms;", 2, ruleAlarms.getAlarms().size());
        
        alarm3 = alarmFixture.setTime(200L).setSeverity(Severity.MEDIUM).setKeyPair(new KeyPair("cat")).setErrorCode("three").setErrorText("three").buildAlarm();
        ruleAlarms.raise(rule, alarm3, true, false);
        assertEquals("Wrong number of alarms;", 3, ruleAlarms.getAlarms().size());

        for (Alarm alarm : ruleAlarms.getAlarms())
        {
            if (!alarm.isActive())
            {
                fail("markAllAlarmsAsInactive() failed to mark an alarm as inactive");
            }
        }

        ruleAlarms.clearAllInactiveAlarms();

        Collection<Alarm> alarms = ruleAlarms.getAlarms();
        assertNotNull("Expected to get alarm collection from ruleAlarms", alarms);
        assertEquals("Wrong alarm collection size;", 3, alarms.size());
        assertTrue("Expected the alarm collection to contain alarm1", alarms.contains(alarm1));
        assertTrue("Expected the alarm collection to contain alarm2", alarms.contains(alarm2));
        assertTrue("Expected the alarm collection to contain alarm3", alarms.contains(alarm3));
    }

    /**
     * deleteAllAlarmsExcept keeps only the given alarm, whether the others are of type RULE or
     * MONITORED_ENTITY.
     */
    @Test public final void testDeleteAllAlarmsExcept2() throws ADKException
    {
        setupFixtureWithNoAck();
        alarm1 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "test", null, false, false), AlarmType.RULE, Severity.DISABLED,
            null, "error1", Double.valueOf(3.3), DataType.DOUBLE);
        alarm2 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "test", null, false, false), AlarmType.MONITORED_ENTITY, Severity.HIGH,
            new KeyPair("two"), "error2", Double.valueOf(3.3), DataType.DOUBLE);
        alarm3 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "test", null, false, false), AlarmType.RULE, Severity.HIGH,
            new KeyPair("three"), "error3", Double.valueOf(3.3), DataType.DOUBLE);
        // Declared as a local, so it hides the alarm4 field, which stays unset in this test.
        Alarm alarm4 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "test", null, false, false), AlarmType.MONITORED_ENTITY,
            Severity.HIGH, new KeyPair("four"), "error3", Double.valueOf(3.3), DataType.DOUBLE);
        checking(new EnhancedExpectations()
        {
            {
                //store all alarms
                exactly(4).of(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });

        ruleAlarms.raise(rule, alarm1, true, false);
        ruleAlarms.raise(rule, alarm2, true, false);
        ruleAlarms.raise(rule, alarm3, true, false);
        ruleAlarms.raise(rule, alarm4, true, false);

        ruleAlarms.deleteAllAlarmsExcept(alarm4);

        Collection<Alarm> alarms = ruleAlarms.getAlarms();
        assertNotNull("Expected to get alarm collection from ruleAlarms", alarms);
        assertEquals("Wrong alarm collection size;", 1, alarms.size());
        assertTrue("Expected the alarm collection to contain alarm4", alarms.contains(alarm4));
    }

    /**
     * With acknowledgement, four alarms are raised (unkeyed, cat at 100, cat at 200, rat at 200).
     * Deleting all but alarm4 keeps every one of them, while two commits are expected for the
     * call.
     */
    @Test public final void testDeleteAllAlarmsExcept2WithAck() throws ADKException
    {
        setupFixtureWithAck();
        checking(new EnhancedExpectations()
        {
            {
                exactly(5).of(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });
        alarm1 = alarmFixture.setTime(100L).setSeverity(Severity.HIGH).setKeyPair(null).setErrorCode("one").setErrorText("one").buildAlarm();
        ruleAlarms.raise(rule, alarm1, true, false);
        assertEquals("Wrong number of alarms;", 1, ruleAlarms.getAlarms().size());

        alarm2 = alarmFixture.setKeyPair(new KeyPair("cat")).setErrorCode("two").setErrorText("two").buildAlarm();
        ruleAlarms.raise(rule, alarm2, true, false);
        assertEquals("Wrong number of alarms;", 2, ruleAlarms.getAlarms().size());

        alarm3 = alarmFixture.setTime(200L).setSeverity(Severity.MEDIUM).setKeyPair(new KeyPair("cat")).setErrorCode("three").setErrorText("three").buildAlarm();
        ruleAlarms.raise(rule, alarm3, true, false);
        // Local alarm4, keyed rat, is the one named in the delete call below. Here it hides the
        // field of the same name.
        Alarm alarm4 = alarmFixture.setTime(200L).setSeverity(Severity.MEDIUM).setKeyPair(new KeyPair("rat")).setErrorCode("four").setErrorText("four").buildAlarm();
        ruleAlarms.raise(rule, alarm4, true, false);
        assertEquals("Wrong number of alarms;", 4, ruleAlarms.getAlarms().size());
        checking(new EnhancedExpectations()
        {
            {
                exactly(2).of(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });
        ruleAlarms.deleteAllAlarmsExcept(alarm4);

        Collection<Alarm> alarms = ruleAlarms.getAlarms();
        assertNotNull("Expected to get alarm collection from ruleAlarms", alarms);

        // alarms requiring acknowledgement are retained
        assertEquals("Wrong alarm collection size;", 4, alarms.size());
        assertTrue("Expected the alarm collection to contain alarm1", alarms.contains(alarm1));
        assertTrue("Expected the alarm collection to contain alarm2", alarms.contains(alarm2));
        assertTrue("Expected the alarm collection to contain alarm3", alarms.contains(alarm3));
        assertTrue("Expected the alarm collection to contain alarm4", alarms.contains(alarm4));
    }

    /**
     * getMatchingAlarms appends the matches to the caller's list. A filter that always returns
     * false yields nothing. A HIGH-severity filter yields alarm2, alarm3 and alarm4 but not the
     * DISABLED alarm1, whatever the alarm type.
     */
    @Test public final void testGetMatchingAlarms() throws ADKException
    {
        setupFixtureWithNoAck();
        alarm1 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "test", null, false, false), AlarmType.RULE, Severity.DISABLED,
            null, "error1", Double.valueOf(3.3), DataType.DOUBLE);
        alarm2 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "test", null, false, false), AlarmType.MONITORED_ENTITY, Severity.HIGH,
            new KeyPair("two"), "error2", Double.valueOf(3.3), DataType.DOUBLE);
        alarm3 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "test", null, false, false), AlarmType.RULE, Severity.HIGH,
            new KeyPair("three"), "error3", Double.valueOf(3.3), DataType.DOUBLE);
        alarm4 = new Alarm(AlarmFixture.createRuleDefinition(definitionPath.toString(), "test", null, false, false), AlarmType.MONITORED_ENTITY, Severity.HIGH,
            new KeyPair("four"), "error3", Double.valueOf(3.3), DataType.DOUBLE);
        checking(new EnhancedExpectations()
        {
            {
                //store all alarms
                four(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });

        ruleAlarms.raise(rule, alarm1, true, false);
        ruleAlarms.raise(rule, alarm2, true, false);
        ruleAlarms.raise(rule, alarm3, true, false);
        ruleAlarms.raise(rule, alarm4, true, false);

        List<Alarm> matchingAlarms = new ArrayList<Alarm>();
        ruleAlarms.getMatchingAlarms(matchingAlarms, new Filter<Alarm>()
        {
            @Override
            public boolean matches(Alarm anObject)
            {
                return false;
            }
        });

        assertEquals("Expected getMatchingAlarms to return nothing", 0, matchingAlarms.size());
        // The output list is reused, so it is emptied here to count the second call's matches on
        // their own.
        matchingAlarms.clear();

        // get all alarms with severity high
        ruleAlarms.getMatchingAlarms(matchingAlarms, new Filter<Alarm>()
        {
            @Override
            public boolean matches(Alarm alarm)
            {
                return alarm.getSeverity() == Severity.HIGH;
            }
        });

        assertNotNull("Expected getMatchingAlarms to return a list", matchingAlarms);
        assertEquals("Wrong alarm collection size;", 3, matchingAlarms.size());
        assertTrue("Expected the alarm collection to contain alarm2", matchingAlarms.contains(alarm2));
        assertTrue("Expected the alarm collection to contain alarm3", matchingAlarms.contains(alarm3));
        assertTrue("Expected the alarm collection to contain alarm4", matchingAlarms.contains(alarm4));
    }

    /**
     * With acknowledgement, the HIGH filter yields alarm1 and alarm2. alarm3 was built with MEDIUM
     * severity and is left out.
     */
    @Test public final void testGetMatchingAlarmsWithAck() throws ADKException
    {
        setupFixtureWithAck();
        checking(new EnhancedExpectations()
        {
            {
                four(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });
        alarm1 = alarmFixture.setTime(100L).setSeverity(Severity.HIGH).setKeyPair(null).setErrorCode("one").setErrorText("one").buildAlarm();
        ruleAlarms.raise(rule, alarm1, true, false);
        assertEquals("Wrong number of alarms;", 1, ruleAlarms.getAlarms().size());

        alarm2 = alarmFixture.setKeyPair(new KeyPair("cat")).setErrorCode("two").setErrorText("two").buildAlarm();
        ruleAlarms.raise(rule, alarm2, true, false);
        assertEquals("Wrong number of alarms;", 2, ruleAlarms.getAlarms().size());

        alarm3 = alarmFixture.setTime(200L).setSeverity(Severity.MEDIUM).setKeyPair(new KeyPair("cat")).setErrorCode("three").setErrorText("three").buildAlarm();
        ruleAlarms.raise(rule, alarm3, true, false);
        assertEquals("Wrong number of alarms;", 3, ruleAlarms.getAlarms().size());

        List<Alarm> matchingAlarms = new ArrayList<Alarm>();
        ruleAlarms.getMatchingAlarms(matchingAlarms, new Filter<Alarm>()
        {
            @Override
            public boolean matches(Alarm anObject)
            {
                return false;
            }
        });

        assertEquals("Expected getMatchingAlarms to return nothing", 0, matchingAlarms.size());
        matchingAlarms.clear();

        // get all alarms with severity high
        ruleAlarms.getMatchingAlarms(matchingAlarms, new Filter<Alarm>()
        {
            @Override
            public boolean matches(Alarm alarm)
            {
                return alarm.getSeverity() == Severity.HIGH;
            }
        });

        assertNotNull("Expected getMatchingAlarms to return a list", matchingAlarms);
        assertEquals("Wrong alarm collection size;", 2, matchingAlarms.size());
        assertTrue("Expected the alarm collection to contain alarm1", matchingAlarms.contains(alarm1));
        assertTrue("Expected the alarm collection to contain alarm2", matchingAlarms.contains(alarm2));
    }

    /**
     * Raises four alarms through testGetMatchingAlarms, then clears by filter. Without
     * acknowledgement, matching alarms are removed: key "two" first, which takes the size from 4
     * to 3, then everything, which takes it to 0.
     */
    @Test
    public void testClearMatchingAlarms() throws ADKException
    {
        setupFixtureWithNoAck();
        checking(new EnhancedExpectations()
        {
            {
                four(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });
        // The nested call runs its own setupFixtureWithNoAck and commit expectations, and it fills
        // the alarm1 to alarm4 fields that the lookups below read.
        testGetMatchingAlarms();// check, also setup 4 alarms
        ruleAlarms.clearMatchingAlarms(new Filter<Alarm>()
        {
            @Override
            public boolean matches(Alarm alarm)
            {
                // Matches alarm2 only, since it is the one alarm keyed "two".
                return "two".equals(alarm.getKey());
            }
        }, cleared);
        // 4 => 3, removal from DB
        assertEquals("Wrong alarm collection size;", 3, ruleAlarms.size());
        // alarm1 is unkeyed, so its lookup uses a null key with its time first raised.
        assertNotNull("Expected the alarm collection to contain alarm1", ruleAlarms.getAlarm(null, alarm1.getTimeFirstRaised()));
        assertNotNull("Expected the alarm collection to contain alarm3", ruleAlarms.getAlarm("three", alarm3.getTimeFirstRaised()));
        assertNotNull("Expected the alarm collection to contain alarm4", ruleAlarms.getAlarm("four", alarm4.getTimeFirstRaised()));

        // remove everything: 3 => 0
        ruleAlarms.clearMatchingAlarms(new Filter<Alarm>()
        {
            @Override
            public boolean matches(Alarm alarm)
            {
                // Matches every remaining alarm, so the size drops from 3 to 0.
                return true;
            }
        }, cleared);
        assertEquals("Wrong alarm collection size;", 0, ruleAlarms.size());
    }

    /**
     * Clears by filter under acknowledgement. Matching alarms are updated rather than removed, so
     * the size stays at 3 through both calls.
     */
    @Test
    public void testClearMatchingAlarmsWithAck() throws ADKException
    {
        setupFixtureWithAck();
        // Raises the three acknowledgement alarms and checks the matching results first, leaving
        // alarm1 to alarm3 set for the lookups below.
        testGetMatchingAlarmsWithAck();
        checking(new EnhancedExpectations()
        {
            {
                //update to cleared for alarm2 and alarm3
                exactly(2).of(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });

        ruleAlarms.clearMatchingAlarms(new Filter<Alarm>()
        {
            @Override
            public boolean matches(Alarm alarm)
            {
                // Key cat matches alarm2 and alarm3. The expectation comment counts one commit for
                // each update to cleared.
                return "cat".equals(alarm.getKey());
            }
        }, cleared);
        assertEquals("Wrong alarm collection size;", 3, ruleAlarms.size()); // unfiltered version has size = 3 too
        assertNotNull("Expected the alarm collection to contain alarm1", ruleAlarms.getAlarm(null, alarm1.getTimeFirstRaised()));
        assertNotNull("Expected the alarm collection to contain alarm2", ruleAlarms.getAlarm("cat", alarm2.getTimeFirstRaised()));
        assertNotNull("Expected the alarm collection to contain alarm3", ruleAlarms.getAlarm("cat", alarm3.getTimeFirstRaised()));


        // remove all
        ruleAlarms.clearMatchingAlarms(new Filter<Alarm>()
        {
            @Override
            public boolean matches(Alarm alarm)
            {
                // Even a match-all filter keeps all three alarms under acknowledgement.
                return true;
            }
        }, cleared);
        // alarms requiring acknowledgement are retained
        assertEquals("Wrong alarm collection size;", 3, ruleAlarms.size());
        assertNotNull("Expected the alarm collection to contain alarm1", ruleAlarms.getAlarm(null, alarm1.getTimeFirstRaised()));
        assertNotNull("Expected the alarm collection to contain alarm2", ruleAlarms.getAlarm("cat", alarm2.getTimeFirstRaised()));
        assertNotNull("Expected the alarm collection to contain alarm3", ruleAlarms.getAlarm("cat", alarm3.getTimeFirstRaised()));
    }

    /**
     * A snooze for key cat marks alarm2 and alarm3 as snoozed, with two commits, while unkeyed
     * alarm1 stays unsnoozed. A second snooze for the same key with the flag false undoes it.
     */
    @Test
    public void testApplySnoozeToAlarmsRequiringAck() throws ADKException
    {
        setupFixtureWithAck();
        checking(new EnhancedExpectations()
        {
            {
                four(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });

        alarm1 = alarmFixture.setTime(100L).setSeverity(Severity.HIGH).setKeyPair(null).setErrorCode("one").setErrorText("one").buildAlarm();
        ruleAlarms.raise(rule, alarm1, true, false);
        assertEquals("Wrong number of alarms;", 1, ruleAlarms.getAlarms().size());

        alarm2 = alarmFixture.setKeyPair(new KeyPair("cat")).setErrorCode("two").setErrorText("two").buildAlarm();
        ruleAlarms.raise(rule, alarm2, true, false);
        assertEquals("Wrong number of alarms;", 2, ruleAlarms.getAlarms().size());

        alarm3 = alarmFixture.setTime(200L).setSeverity(Severity.MEDIUM).setKeyPair(new KeyPair("cat")).setErrorCode("three").setErrorText("three").buildAlarm();
        ruleAlarms.raise(rule, alarm3, true, false);
        assertEquals("Wrong number of alarms;", 3, ruleAlarms.getAlarms().size());

        checking(new EnhancedExpectations()
        {
            {
                // update to 'snoozed'
                two(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });
        // The boolean true requests snoozing for key cat. The other arguments are passed through
        // unchanged.
        Snooze snooze = new Snooze("cat", true, "test", 33333333333333L);
        ruleAlarms.applySnoozeToAlarmsRequiringAck(new RuleSnoozeComponent(CollectionUtils.createList(snooze)));
        assertEquals("Wrong number of alarms;", 3, ruleAlarms.getAlarms().size());
        for (Alarm alarm : ruleAlarms.getAlarms())
        {
            // The key is null-checked before equals because alarm1 has no key. Only the two cat
            // alarms must report isSnoozed.
            if (alarm.getKey() != null && alarm.getKey().equals("cat"))
            {
                assertTrue("Alarm is not snoozed as expected", alarm.isSnoozed());
            }
            else
            {
                assertFalse("Alarm is unexpectedly snoozed : " + alarm, alarm.isSnoozed());
            }
        }

        checking(new EnhancedExpectations()
        {
            {
                // update to 'not snoozed'
                two(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });
        // The same key with false reverses the snooze. Two commits are again expected, and
        // afterwards no alarm is snoozed.
        Snooze unsnooze = new Snooze("cat", false, "test", 33333333333333L);
        ruleAlarms.applySnoozeToAlarmsRequiringAck(new RuleSnoozeComponent(CollectionUtils.createList(unsnooze)));
        assertEquals("Wrong number of alarms;", 3, ruleAlarms.getAlarms().size());
        for (Alarm alarm : ruleAlarms.getAlarms())
        {
            assertFalse("Alarm is unexpectedly snoozed", alarm.isSnoozed());
        }
    }

    /**
     * Applying an exclusion list containing cat removes alarm2 (key cat, error code "two") with
     * one commit, and the size drops from 3 to 2.
     */
    @Test
    public void testApplyExclusionsToAlarmsRequiringAck() throws ADKException
    {
        setupFixtureWithAck();
        checking(new EnhancedExpectations()
        {
            {
                four(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });
        alarm1 = alarmFixture.setTime(100L).setSeverity(Severity.HIGH).setKeyPair(null).setErrorCode("one").setErrorText("one").buildAlarm();
        ruleAlarms.raise(rule, alarm1, true, false);
        assertEquals("Wrong number of alarms;", 1, ruleAlarms.getAlarms().size());

        alarm2 = alarmFixture.setKeyPair(new KeyPair("cat")).setErrorCode("two").setErrorText("two").buildAlarm();
        ruleAlarms.raise(rule, alarm2, true, false);
        assertEquals("Wrong number of alarms;", 2, ruleAlarms.getAlarms().size());

        alarm3 = alarmFixture.setTime(200L).setSeverity(Severity.MEDIUM).setKeyPair(new KeyPair("cat")).setErrorCode("three").setErrorText("three").buildAlarm();
        ruleAlarms.raise(rule, alarm3, true, false);
        assertEquals("Wrong number of alarms;", 3, ruleAlarms.getAlarms().size());
        checking(new EnhancedExpectations()
        {
            {
                // removal caused by 'exclusion'
                oneOf(dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });
        RuleExclusionsComponent rec = new RuleExclusionsComponent(CollectionUtils.createList("cat"));
        ruleAlarms.applyExclusionsToAlarmsRequiringAck(rec);
        assertEquals("Wrong number of alarms;", 2, ruleAlarms.getAlarms().size());
        for (Alarm alarm : ruleAlarms.getAlarms())
        {
            // Identifies alarm2 by key cat plus error code "two", since alarm3 shares the key.
            // Only alarm2's absence is asserted.
            if (alarm.getKey() != null && alarm.getKey().equals("cat") && alarm.getErrorCode() != null && alarm.getErrorCode().equals("two"))
            {
                fail("Expected alarm to be removed");
            }
        }
    }

    /**
     * Both flags are stubbed with allowing, so RuleAlarms may query them any number of times. ret
     * supplies the value each call returns. Every caller here passes false for eventRule.
     */
    private void setupRule(final boolean eventRule, final boolean requiresAcknowledgement)
    {
        checking(new EnhancedExpectations()
        {
            {
                allowing(rule).isEventRule();
                ret(eventRule);
                allowing(rule).isRequiringAcknowledgement();
                ret(requiresAcknowledgement);
            }
        });
    }

    /**
     * Makes the rule require acknowledgement. The fixture gets a rule definition from the
     * three-argument createRuleDefinition, so fixture-built alarms follow acknowledgement
     * behaviour.
     */
    private void setupFixtureWithAck() throws ADKException
    {
        setupRule(false, true);
        alarmFixture.setRuleDefinition(AlarmFixture.createRuleDefinition(definitionPath.toString(), "test", true));
    }

    /**
     * Turns acknowledgement off. The fixture gets the same five-argument rule definition that the
     * tests pass directly to the Alarm constructor.
     */
    private void setupFixtureWithNoAck() throws ADKException
    {
        setupRule(false, false);
        alarmFixture.setRuleDefinition(AlarmFixture.createRuleDefinition(definitionPath.toString(), "", null, false, false));
    }
}
