/*
 * Unit tests for StatusSubscriptionRequest, driven through jMock-style expectations supplied by
 * MockBaseClass and EnhancedExpectations. Each request is built from a STATUS_SUBSCRIBE message
 * that createMessage assembles from optional properties. The request is paired with a mocked agent
 * whose environment and configuration store resolve the test rule path to a mock definition. The
 * tests check which property combinations are rejected, how a request is classified as ME, rule or
 * global-rule, which publisher it creates, how subjects are formed, and which alarm and status
 * events it matches. setup runs before every test, and each test adds its own expectations with
 * checking before the calls they must cover.
 */
package test.quest.adk.data.alarm;

import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageSender;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.Environment;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.DataMgmtException;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmAndState;
import com.raldaro.adk.data.alarm.MEStatusPublisher;
import com.raldaro.adk.data.alarm.RuleStatusPublisher;
import com.raldaro.adk.data.alarm.StatusPublisher;
import com.raldaro.adk.data.alarm.StatusSubscriptionRequest;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.State;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.runtime.service.event.ADKEvent;
import com.raldaro.adk.runtime.service.event.ADKEventHandler;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.runtime.service.event.EventType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * Shares one set of mocks across all tests; jMock verifies each test's expectations separately, so
 * allowances added in one test do not carry into another.
 */
public class StatusSubscriptionRequestTest extends MockBaseClass
{

    /**
     * String representing a rule name for the tests. Must be in the form
     * "package$rulename"
     */
    private final static String QUALIFIED_RULE_NAME = "package$rule";

    /** Mock Agent */
    private Agent agent = mock(Agent.class);

    /** Mock Environment */
    private Environment environment = mock(Environment.class);

    /** Mock ConfigurationStore */
    private ConfigurationStore configurationStore = mock(ConfigurationStore.class);

    /** Mock rule definition */
    private PersistentDefinition ruleDefinition = mock(PersistentDefinition.class,
            "ruleDefinition");

    /** rule path */
    private DefinitionPath rulePath = new DefinitionPath(DefinitionPathConstants.AGENT,
            DefinitionType.PACKAGE, "package", DefinitionType.RULE, "rule");

    /** Mock Message Sender */
    private MessageSender messageSender = mock(MessageSender.class);

    /** Mock Event Service */
    private EventService eventService = mock(EventService.class);

    /** Mock Schedule Service */
    private ScheduleService scheduleService = mock(ScheduleService.class);

    /**
     * Registers allowances every test relies on: host-name lookups, the agent to environment to
     * configuration store chain, and the single rule definition lookup.
     */
    @Before
    public void setup()
    {

        checking(new EnhancedExpectations()
        {
            {
                // common
                allowing(agent).getHostMonitoredEntityName("me");
                // Returning null ends the host chain right after "me", so a request for "me"
                // covers that one name only; testConstructor6 shows longer chains being followed
                // until a null comes back.
                retNull();

                // The request reaches rule definitions only through agent, environment and
                // configuration store in turn, so all three links must be stubbed before any rule
                // request is built.
                allowing(agent).getEnvironment();
                ret(environment);
                allowing(environment).getConfigurationStore();
                ret(configurationStore);

                // Only rulePath is stubbed, so the rule name "package$rule" must split at "$" into
                // package "package" and rule "rule" for the lookup to match. Any other path is an
                // unexpected call on the mock.
                allowing(configurationStore).findDefinitionByPath(rulePath);
                ret(ruleDefinition);
            }
        });
    }

    /**
     * An empty message with no properties at all must make construction fail with
     * DataMgmtException.
     */
    @Test(expected = DataMgmtException.class)
    public final void testConstructor0() throws DataMgmtException
    {
        new StatusSubscriptionRequest(agent, createMessage(null, null, null, null, null));
    }

    /**
     * A sender alone is not enough; the subject and a target are still absent.
     */
    @Test(expected = DataMgmtException.class)
    public final void testConstructor1() throws DataMgmtException
    {
        new StatusSubscriptionRequest(agent, createMessage("sender", null, null, null, null));
    }

    /**
     * Sender and subject are present, but neither monitoredEntity nor ruleName is given, so the
     * request has nothing to subscribe to and is rejected.
     */
    @Test(expected = DataMgmtException.class)
    public final void testConstructor2() throws DataMgmtException
    {
        new StatusSubscriptionRequest(agent, createMessage("sender", "subject", null, null, null));
    }

    @Test(expected = DataMgmtException.class)
    public final void testConstructor4() throws DataMgmtException
    {
        new StatusSubscriptionRequest(agent, createMessage("sender", "subject", null, "*", "true"));
    }

    /**
     * Lists every combination expected to construct: an ME with includeAlarms absent, "true" or
     * "false"; a qualified rule with it absent or "true"; and a global rule with "false".
     */
    @Test
    public final void testConstructor5() throws DataMgmtException
    {
        // test all the valid combinations we can create

        assertNotNull("constructor failed", createSingleMERequest());

        // An ME request asking for alarms; "me" resolves through the setup allowance with no
        // further hosts.
        assertNotNull("constructor failed", new StatusSubscriptionRequest(agent, createMessage(
                "sender", "subject", "me", null, "true")));

        // "*" as an ME name with includeAlarms "false" is accepted here; the only host lookup
        // stubbed in setup is for "me".
        assertNotNull("constructor failed", new StatusSubscriptionRequest(agent, createMessage(
                "sender", "subject", "*", null, "false")));

        // A qualified rule with no includeAlarms property; this constructs only because the rule
        // path resolves to ruleDefinition.
        assertNotNull("constructor failed", new StatusSubscriptionRequest(agent, createMessage(
                "sender", "subject", null, QUALIFIED_RULE_NAME, null)));

        assertNotNull("constructor failed", createSingleRuleRequest());

        assertNotNull("constructor failed", new StatusSubscriptionRequest(agent, createMessage(
                "sender", "subject", null, "*", "false")));

    }

    /**
     * Checks that the copy constructor re-resolves the ME host chain from the basis rather than
     * reusing the names already collected.
     */
    @Test
    public final void testConstructor6() throws DataMgmtException
    {
        // test the copy constructor

        checking(new EnhancedExpectations()
        {
            {
                // two() demands exactly two lookups per name: one pass when building basis and one
                // when copying it. The chain is apple, then banana, then cherry, then null.
                two(agent).getHostMonitoredEntityName("apple");
                ret("banana");
                two(agent).getHostMonitoredEntityName("banana");
                ret("cherry");
                two(agent).getHostMonitoredEntityName("cherry");
                retNull();
            }
        });

        // Building basis walks apple to banana to cherry and stops at the null from cherry.
        StatusSubscriptionRequest basis = new StatusSubscriptionRequest(agent, createMessage(
                "sender", "subject", "apple", null, "true"));
        // The copy performs the second lookup pass, which uses up the two() allowances.
        StatusSubscriptionRequest newSSR = new StatusSubscriptionRequest(agent, basis);
        assertNotNull("constructor failed", newSSR);

        // Both requests hold the same resolved set {apple, banana, cherry}, so the ME names
        // compare equal.
        assertTrue("isMENamesEqual failed", newSSR.isMENamesEqual(basis));

        // matchesMeName accepts any name in the resolved chain, not just the requested one;
        // "orange" is outside the chain and must fail.
        assertTrue("matchesMeName failed", newSSR.matchesMeName("apple"));
        assertTrue("matchesMeName failed", newSSR.matchesMeName("banana"));
        assertTrue("matchesMeName failed", newSSR.matchesMeName("cherry"));
        assertFalse("matchesMeName failed", newSSR.matchesMeName("orange"));

        // Changes the host chain to apple, then orange, then null, so the next copy resolves a
        // different set from the same basis.
        checking(new EnhancedExpectations()
        {
            {
                oneOf(agent).getHostMonitoredEntityName("apple");
                ret("orange");
                oneOf(agent).getHostMonitoredEntityName("orange");
                retNull();
            }
        });

        // The new copy starts again from basis's name "apple" and asks the agent, yielding {apple,
        // orange}, while basis still holds {apple, banana, cherry}.
        newSSR = new StatusSubscriptionRequest(agent, basis);
        // The name sets now differ, so isMENamesEqual is false even though both requests came from
        // "apple".
        assertFalse("isMENamesEqual failed", newSSR.isMENamesEqual(basis));

        // banana and cherry are dropped and orange is added, which shows the copy's set comes from
        // the new lookups only.
        assertTrue("matchesMeName failed", newSSR.matchesMeName("apple"));
        assertFalse("matchesMeName failed", newSSR.matchesMeName("banana"));
        assertFalse("matchesMeName failed", newSSR.matchesMeName("cherry"));
        assertTrue("matchesMeName failed", newSSR.matchesMeName("orange"));

    }

    /**
     * A single-rule request for QUALIFIED_RULE_NAME that includes alarms; construction depends on
     * the rulePath stub from setup.
     */
    private StatusSubscriptionRequest createSingleRuleRequest() throws DataMgmtException
    {
        return new StatusSubscriptionRequest(agent, createMessage("sender", "subject", null,
                QUALIFIED_RULE_NAME, "true"));
    }

    /**
     * A single-ME request for "me" with no includeAlarms property, which the tests treat as not
     * including alarms.
     */
    private StatusSubscriptionRequest createSingleMERequest() throws DataMgmtException
    {
        return new StatusSubscriptionRequest(agent, createMessage("sender", "subject", "me", null,
                null));
    }

    /**
     * Same as createSingleMERequest but with includeAlarms "true", for tests that feed alarm
     * events.
     */
    private StatusSubscriptionRequest createSingleMERequestIncludeAlarms()
            throws DataMgmtException
    {
        return new StatusSubscriptionRequest(agent, createMessage("sender", "subject", "me", null,
                "true"));
    }

    /**
     * Builds a STATUS_SUBSCRIBE message from the given values. A null argument leaves its key out
     * of the map entirely instead of storing a null value, which is how the constructor tests
     * produce missing properties.
     */
    private Message createMessage(String sender, String subject, String me, String rule,
            String includeAlarms)
    {
        Map<String, String> properties = new HashMap<String, String>();

        if (sender != null)
        {
            // The sender key is spelled "Sender" with a capital S while the other keys start
            // lowercase; the request looks these keys up by exact name.
            properties.put("Sender", sender);
        }

        if (subject != null)
        {
            properties.put("subject", subject);
        }

        if (me != null)
        {
            properties.put("monitoredEntity", me);
        }

        if (rule != null)
        {
            properties.put("ruleName", rule);
        }

        if (includeAlarms != null)
        {
            properties.put("includeAlarms", includeAlarms);
        }

        return new Message(MessageType.STATUS_SUBSCRIBE, properties);
    }

    /**
     * An ME request must produce an MEStatusPublisher.
     */
    @Test
    public final void testCreateStatusPublisher1() throws DataMgmtException
    {
        StatusSubscriptionRequest request = createSingleMERequest();
        assertNotNull("Constructor failed", request);

        checking(new EnhancedExpectations()
        {
            {
                // used by MEStatusPublisher to register for events
                allowing(eventService).registerEventHandler(with(any(ADKEventHandler.class)),
                        with(any(EventType.class)));
            }
        });

        // The request is passed both as the receiver and as an argument, and the call throws
        // DataMgmtException like the constructor.
        StatusPublisher publisher = request.createStatusPublisher("subscriber", agent,
                messageSender, eventService, request, scheduleService, 0, false);
        assertNotNull("createStatusPublisher failed", publisher);
        assertEquals("Wrong publisher type:", MEStatusPublisher.class, publisher.getClass());
    }

    /**
     * A global rule request ("*" with includeAlarms absent) must produce a RuleStatusPublisher
     * instead.
     */
    @Test
    public final void testCreateStatusPublisher2() throws DataMgmtException
    {
        // use a global rule subscription this time
        StatusSubscriptionRequest request = new StatusSubscriptionRequest(agent, createMessage(
                "sender", "subject", null, "*", null));
        assertNotNull("Constructor failed", request);

        checking(new EnhancedExpectations()
        {
            {
                // used by RuleStatusPublisher to register for events
                allowing(eventService).registerEventHandler(with(any(ADKEventHandler.class)),
                        with(any(EventType.class)));

                // The rule publisher asks the agent for enabled monitored entities exactly once.
                // The empty list means it has no entities to set up, so no further mock calls are
                // needed.
                oneOf(agent).getEnabledMonitoredEntities();
                // returns an empty list
                ret(Collections.emptyList());
            }
        });

        StatusPublisher publisher = request.createStatusPublisher("subscriber", agent,
                messageSender, eventService, request, scheduleService, 0, false);
        assertNotNull("createStatusPublisher failed", publisher);
        assertEquals("Wrong publisher type:", RuleStatusPublisher.class, publisher.getClass());
    }

    @Test
    public final void testGetSubject() throws DataMgmtException
    {
        StatusSubscriptionRequest request = createSingleMERequest();
        assertNotNull("Constructor failed", request);
        // The subject is built from the fixed prefix "status", the sender and the client subject,
        // joined with "/", giving "status/sender/subject".
        assertEquals("Wrong subject:", "status/sender/subject", request.getSubject());
    }

    @Test
    public final void testGetClientSubject() throws DataMgmtException
    {
        StatusSubscriptionRequest request = createSingleMERequest();
        assertNotNull("Constructor failed", request);
        // getClientSubject returns the subject property as given, without the prefix or the
        // sender.
        assertEquals("Wrong client subject:", "subject", request.getClientSubject());
    }

    /**
     * A request naming a monitoredEntity counts as an ME request, and a rule request does not.
     */
    @Test
    public final void testIsRequestForMEs() throws DataMgmtException
    {
        StatusSubscriptionRequest request = createSingleMERequest();
        assertNotNull("Constructor failed", request);
        assertTrue("isRequestForMEs failed", request.isRequestForMEs());

        request = createSingleRuleRequest();
        assertNotNull("Constructor failed", request);
        assertFalse("isRequestForMEs failed", request.isRequestForMEs());
    }

    /**
     * The reverse of the previous test: only a request with ruleName is a rule request.
     */
    @Test
    public final void testIsRequestForRules() throws DataMgmtException
    {
        StatusSubscriptionRequest request = createSingleRuleRequest();
        assertNotNull("Constructor failed", request);
        assertTrue("isRequestForRules failed", request.isRequestForRules());

        request = createSingleMERequest();
        assertNotNull("Constructor failed", request);
        assertFalse("isRequestForRules failed", request.isRequestForRules());
    }

    /**
     * Only the ruleName "*" makes a global rule request. A qualified rule name and an ME request
     * both report false.
     */
    @Test
    public final void testIsRequestForGlobalRules() throws DataMgmtException
    {
        StatusSubscriptionRequest request = new StatusSubscriptionRequest(agent, createMessage(
                "sender", "subject", null, "*", null));
        assertNotNull("Constructor failed", request);
        assertTrue("isRequestForGlobalRules failed", request.isRequestForGlobalRules());

        request = new StatusSubscriptionRequest(agent, createMessage("sender", "subject", null,
                QUALIFIED_RULE_NAME, null));
        assertNotNull("Constructor failed", request);
        assertFalse("isRequestForGlobalRules failed", request.isRequestForGlobalRules());

        request = createSingleMERequest();
        assertNotNull("Constructor failed", request);
        assertFalse("isRequestForGlobalRules failed", request.isRequestForGlobalRules());
    }

    /**
     * For an ME request only names in the resolved chain match, here just "me"; an unknown name or
     * null gives false. A rule request matches no ME name at all, not even "me".
     */
    @Test
    public final void testMatchesMeName() throws DataMgmtException
    {
        StatusSubscriptionRequest request = createSingleMERequest();
        assertNotNull("Constructor failed", request);
        assertTrue("matchesMeName failed", request.matchesMeName("me"));
        assertFalse("matchesMeName failed", request.matchesMeName("zoom"));
        assertFalse("matchesMeName failed", request.matchesMeName(null));

        request = createSingleRuleRequest();
        assertNotNull("Constructor failed", request);
        assertFalse("matchesMeName failed", request.matchesMeName("me"));
        assertFalse("matchesMeName failed", request.matchesMeName("zoom"));
        assertFalse("matchesMeName failed", request.matchesMeName(null));
    }

    /**
     * The test passes only if an AssertionError escapes, so a null event must not produce a normal
     * false result.
     */
    @Test(expected = AssertionError.class)
    public final void testMatches1() throws DataMgmtException
    {
        StatusSubscriptionRequest request = createSingleMERequest();
        assertNotNull("Constructor failed", request);
        assertFalse("matches() failed", request.matches(null));
    }

    /**
     * An ME request that includes alarms matches alarm events by the alarm's owning ME name, and
     * status events by the state's monitored entity name.
     */
    @Test
    public final void testMatches2() throws DataMgmtException
    {
        // Use an alarm and state with monitored entity name matching
        final Alarm alarm1 = mock(Alarm.class, "alarm1");
        final Alarm alarm2 = mock(Alarm.class, "alarm2");
        final State state1 = mock(State.class, "state1");
        final State state2 = mock(State.class, "state2");

        checking(new EnhancedExpectations()
        {
            {
                allowing(alarm1).getOwningMeName();
                ret("me");
                allowing(alarm2).getOwningMeName();
                ret("you");
                allowing(state1).getMonitoredEntityName();
                ret("me");
                allowing(state2).getMonitoredEntityName();
                ret("you");
            }
        });

        StatusSubscriptionRequest request = createSingleMERequestIncludeAlarms();
        assertNotNull("Constructor failed", request);

        // The ADKEvent payload is the object the request inspects; for ALARM_EVENT and
        // ALARM_DELETED_EVENT it is the Alarm itself.
        ADKEvent adkEvent = new ADKEvent("", EventType.ALARM_EVENT, alarm1);
        assertTrue("matches() failed", request.matches(adkEvent));

        // alarm2 is owned by "you", which is outside the resolved set {me}, so the event does not
        // match.
        ADKEvent adkEvent1 = new ADKEvent("", EventType.ALARM_EVENT, alarm2);
        assertFalse("matches() failed", request.matches(adkEvent1));

        // Deleted-alarm events follow the same owner rule as new-alarm events.
        ADKEvent adkEvent2 = new ADKEvent("", EventType.ALARM_DELETED_EVENT, alarm1);
        assertTrue("matches() failed", request.matches(adkEvent2));

        // For STATUS_EVENT the payload is an AlarmAndState; here it carries only a state, and the
        // state's ME name "me" decides the match.
        ADKEvent adkEvent3 = new ADKEvent("", EventType.STATUS_EVENT, new AlarmAndState(state1));
        assertTrue("matches() failed", request.matches(adkEvent3));

        ADKEvent adkEvent4 = new ADKEvent("", EventType.STATUS_EVENT, new AlarmAndState(state2));
        assertFalse("matches() failed", request.matches(adkEvent4));

    }

    /**
     * A single-rule request matches alarms by their rule definition path, which must equal
     * rulePath, regardless of the owning ME.
     */
    @Test
    public final void testMatches3() throws DataMgmtException
    {
        // Use an alarm and state with rule name matching
        final Alarm alarm1 = mock(Alarm.class, "alarm1");
        final Alarm alarm2 = mock(Alarm.class, "alarm2");
        final State state1 = mock(State.class, "state1");
        final State state2 = mock(State.class, "state2");

        checking(new EnhancedExpectations()
        {
            {
                allowing(alarm1).getOwningMeName();
                ret("me");
                allowing(alarm1).getRuleRuntimeDefnPath();
                ret(new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.PACKAGE,
                        "package", DefinitionType.RULE, "rule"));

                allowing(alarm2).getOwningMeName();
                ret("you");
                allowing(alarm2).getRuleRuntimeDefnPath();
                ret(new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.PACKAGE,
                        "package", DefinitionType.RULE, "rule2"));

                allowing(state1).getMonitoredEntityName();
                ret("me");
                allowing(state2).getMonitoredEntityName();
                ret("you");
            }
        });

        StatusSubscriptionRequest request = createSingleRuleRequest();
        assertNotNull("Constructor failed", request);

        ADKEvent adkEvent = new ADKEvent("", EventType.ALARM_EVENT, alarm1);
        assertTrue("matches() failed", request.matches(adkEvent));

        ADKEvent adkEvent1 = new ADKEvent("", EventType.ALARM_EVENT, alarm2);
        // alarm2's path ends in rule "rule2", so it differs from rulePath and does not match,
        // whether the event is new or deleted.
        assertFalse("matches() failed", request.matches(adkEvent1));

        ADKEvent adkEvent2 = new ADKEvent("", EventType.ALARM_DELETED_EVENT, alarm1);
        assertTrue("matches() failed", request.matches(adkEvent2));

        ADKEvent adkEvent3 = new ADKEvent("", EventType.ALARM_DELETED_EVENT, alarm2);
        assertFalse("matches() failed", request.matches(adkEvent3));

        // A status event carrying only a state never matches a rule request, even when the state's
        // ME is "me".
        ADKEvent adkEvent4 = new ADKEvent("", EventType.STATUS_EVENT, new AlarmAndState(state1));
        assertFalse("matches() failed", request.matches(adkEvent4));

        ADKEvent adkEvent5 = new ADKEvent("", EventType.STATUS_EVENT, new AlarmAndState(state2));
        assertFalse("matches() failed", request.matches(adkEvent5));

        ADKEvent adkEvent6 = new ADKEvent("", EventType.STATUS_EVENT, new AlarmAndState(alarm1,
                state1));
        assertTrue("matches() failed", request.matches(adkEvent6));

        ADKEvent adkEvent7 = new ADKEvent("", EventType.STATUS_EVENT, new AlarmAndState(alarm2,
                state2));
        assertFalse("matches() failed", request.matches(adkEvent7));
    }

    /**
     * A global rule request matches every alarm whatever its rule path or owner, but still rejects
     * status events that carry no alarm.
     */
    @Test
    public final void testMatches4() throws DataMgmtException
    {
        // Use an alarm and state with global rule matching
        final Alarm alarm1 = mock(Alarm.class, "alarm1");
        final Alarm alarm2 = mock(Alarm.class, "alarm2");
        final State state1 = mock(State.class, "state1");
        final State state2 = mock(State.class, "state2");

        checking(new EnhancedExpectations()
        {
            {
                allowing(alarm1).getOwningMeName();
                ret("me");
                allowing(alarm1).getRuleRuntimeDefnPath();
                ret(new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.PACKAGE,
                        "package", DefinitionType.RULE, "rule"));

                allowing(alarm2).getOwningMeName();
                ret("you");
                allowing(alarm2).getRuleRuntimeDefnPath();
                ret(new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.PACKAGE,
                        "package", DefinitionType.RULE, "rule2"));

                allowing(state1).getMonitoredEntityName();
                ret("me");
                allowing(state2).getMonitoredEntityName();
                ret("you");
            }
        });

        StatusSubscriptionRequest request = new StatusSubscriptionRequest(agent, createMessage(
                "sender", "subject", null, "*", "false"));
        assertNotNull("Constructor failed", request);

        // Both alarm1 (rule "rule") and alarm2 (rule "rule2") match, as new and as deleted alarms.
        ADKEvent adkEvent = new ADKEvent("", EventType.ALARM_EVENT, alarm1);
        assertTrue("matches() failed", request.matches(adkEvent));

        ADKEvent adkEvent1 = new ADKEvent("", EventType.ALARM_EVENT, alarm2);
        assertTrue("matches() failed", request.matches(adkEvent1));

        ADKEvent adkEvent2 = new ADKEvent("", EventType.ALARM_DELETED_EVENT, alarm1);
        assertTrue("matches() failed", request.matches(adkEvent2));

        ADKEvent adkEvent3 = new ADKEvent("", EventType.ALARM_DELETED_EVENT, alarm2);
        assertTrue("matches() failed", request.matches(adkEvent3));

        // A state with no alarm gives false here as well, so a global rule request needs an alarm
        // in the payload.
        ADKEvent adkEvent4 = new ADKEvent("", EventType.STATUS_EVENT, new AlarmAndState(state1));
        assertFalse("matches() failed", request.matches(adkEvent4));

        ADKEvent adkEvent5 = new ADKEvent("", EventType.STATUS_EVENT, new AlarmAndState(state2));
        assertFalse("matches() failed", request.matches(adkEvent5));

        // Wrapping either alarm with its state makes the status event match, since any alarm
        // satisfies a global rule request.
        ADKEvent adkEvent6 = new ADKEvent("", EventType.STATUS_EVENT, new AlarmAndState(alarm1,
                state1));
        assertTrue("matches() failed", request.matches(adkEvent6));

        ADKEvent adkEvent7 = new ADKEvent("", EventType.STATUS_EVENT, new AlarmAndState(alarm2,
                state2));
        assertTrue("matches() failed", request.matches(adkEvent7));
    }

    /**
     * Calling matchesAlarm on an ME request must end in an AssertionError; alarm1 has no stubbed
     * methods.
     */
    @Test(expected = AssertionError.class)
    public final void testMatchesAlarm1() throws DataMgmtException
    {
        Alarm alarm1 = mock(Alarm.class, "alarm1");

        StatusSubscriptionRequest request = createSingleMERequest();
        assertFalse("matches() failed", request.matchesAlarm(alarm1));
    }

    /**
     * matchesAlarm on a single-rule request compares the alarm's rule path with rulePath. alarm1
     * (rule "rule") matches and alarm2 (rule "rule2") does not.
     */
    @Test
    public final void testMatchesAlarm2() throws DataMgmtException
    {
        final Alarm alarm1 = mock(Alarm.class, "alarm1");
        final Alarm alarm2 = mock(Alarm.class, "alarm2");

        StatusSubscriptionRequest request = createSingleRuleRequest();

        checking(new EnhancedExpectations()
        {
            {
                allowing(alarm1).getOwningMeName();
                ret("me");
                allowing(alarm1).getRuleRuntimeDefnPath();
                ret(new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.PACKAGE,
                        "package", DefinitionType.RULE, "rule"));

                allowing(alarm2).getOwningMeName();
                ret("you");
                allowing(alarm2).getRuleRuntimeDefnPath();
                ret(new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.PACKAGE,
                        "package", DefinitionType.RULE, "rule2"));
            }
        });
        assertTrue("matches() failed", request.matchesAlarm(alarm1));
        assertFalse("matches() failed", request.matchesAlarm(alarm2));
    }

    /**
     * On a global rule request matchesAlarm accepts both alarms, so rule paths play no part in the
     * result.
     */
    @Test
    public final void testMatchesAlarm3() throws DataMgmtException
    {
        final Alarm alarm1 = mock(Alarm.class, "alarm1");
        final Alarm alarm2 = mock(Alarm.class, "alarm2");

        StatusSubscriptionRequest request = new StatusSubscriptionRequest(agent, createMessage(
                "sender", "subject", null, "*", "false"));

        checking(new EnhancedExpectations()
        {
            {
                allowing(alarm1).getOwningMeName();
                ret("me");
                allowing(alarm1).getRuleRuntimeDefnPath();
                ret(new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.PACKAGE,
                        "package", DefinitionType.RULE, "rule"));

                allowing(alarm2).getOwningMeName();
                ret("you");
                allowing(alarm2).getRuleRuntimeDefnPath();
                ret(new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.PACKAGE,
                        "package", DefinitionType.RULE, "rule2"));

            }
        });

        assertTrue("matches() failed", request.matchesAlarm(alarm1));
        assertTrue("matches() failed", request.matchesAlarm(alarm2));
    }

    /**
     * isIncludingAlarms is true only when includeAlarms is "true". A missing property counts as
     * false, as the single-ME request without it shows.
     */
    @Test
    public final void testIsIncludingAlarms() throws DataMgmtException
    {
        assertFalse("isIncludingAlarms failed", new StatusSubscriptionRequest(agent,
                createMessage("sender", "subject", null, "*", "false")).isIncludingAlarms());
        assertTrue("isIncludingAlarms failed", new StatusSubscriptionRequest(agent,
                createMessage("sender", "subject", null, QUALIFIED_RULE_NAME, "true"))
                .isIncludingAlarms());
        assertFalse("isIncludingAlarms failed", createSingleMERequest().isIncludingAlarms());
        assertTrue("isIncludingAlarms failed", createSingleMERequestIncludeAlarms()
                .isIncludingAlarms());
    }

    /**
     * Only the sender differs between the two messages, so a difference in the generated subjects
     * must come from the sender; the test checks inequality and non-null, not the format.
     */
    @Test
    public final void testCreateUniqueSubject()
    {
        // Just test that messages with different senders get different
        // unique subjects.

        Message message = createMessage("sender", "subject", "me", null, "false");
        String uniqueSubject1 = StatusSubscriptionRequest.createUniqueSubject(message);
        assertNotNull("createUniqueSubject failed", uniqueSubject1);

        message = createMessage("sender2", "subject", "me", null, "false");
        String uniqueSubject2 = StatusSubscriptionRequest.createUniqueSubject(message);
        assertNotNull("createUniqueSubject failed", uniqueSubject2);

        assertFalse("Expected subjects to be different", uniqueSubject1.equals(uniqueSubject2));
    }
}
