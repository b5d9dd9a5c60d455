/*
 * Tests DataKeyAlarms, the holder of the alarms raised for one data key under a rule definition
 * path, by driving its raise, clear, delete, acknowledge, snooze and exclusion calls against
 * mocked data, SSR and event services and a mocked alarm owner. setup builds the object under test
 * and captures every fired event and committed transaction into eventList and transList. Each test
 * first picks an acknowledgement mode with one setupFixture helper, then builds alarms from the
 * shared AlarmFixture and checks the effect of each step with checkResults. checkResults matches
 * captured transactions, events and held alarms by alarm sequence number and then empties both
 * capture lists, so each check sees only what happened since the previous one.
 */
package test.quest.adk.data.alarm;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.Snooze;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.AbstractTransaction;
import com.raldaro.adk.data.AlarmTransaction;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmOwner;
import com.raldaro.adk.data.alarm.AlarmType;
import com.raldaro.adk.data.alarm.AlarmUpdateType;
import com.raldaro.adk.data.alarm.DataKeyAlarms;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.data.store.ssr.SSRService;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.service.event.ADKEvent;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.util.Filter;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jmock.Expectations;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.AlarmFixture;
import test.quest.fixtures.EnhancedExpectations;

public class DataKeyAlarmsTest extends MockBaseClass {
  /**
   * Mocked collaborators passed to the DataKeyAlarms constructor; testCommit checks that the very
   * same instances are handed on to Alarm.commit.
   */
  private DataService dataService;
  private EventService eventService;
  private SSRService ssrService;
  private AlarmOwner alarmOwner;
  /**
   * Receives every ADKEvent passed to eventService.fireEvent, through the capture matcher set up
   * in setup; emptied by clearLists.
   */
  private List<ADKEvent> eventList = new ArrayList<ADKEvent>();
  private DataKeyAlarms dataKeyAlarms; 
  /**
   * The same path is given to DataKeyAlarms and to every rule definition the setupFixture helpers
   * build, so built alarms belong to this rule; its MONITORED_ENTITY value matches the entity name
   * the owner mock returns.
   */
  private DefinitionPath definitionPath = new DefinitionPath("/AGENT/MONITORED_ENTITY=m/PACKAGE=p/RULE=r");
  /**
   * Receives every transaction passed to dataService.commitTransaction; checkResults casts each
   * entry to AlarmTransaction.
   */
  private List<AbstractTransaction> transList = new ArrayList<AbstractTransaction>(); 
  /**
   * Settings made on this fixture carry into later buildAlarm calls, which the tests rely on: for
   * example setTime(333) before createAndRaiseAlarm1 gives alarm1 a first-raised time of 333.
   */
  private AlarmFixture alarmFixture = new AlarmFixture();
  /**
   * Set by createAndRaiseAlarm1 and createAndRaiseAlarm2 so tests can refer to the alarms those
   * helpers raise.
   */
  private Alarm alarm1;
  private Alarm alarm2;
  /**
   * Passed as the flag argument of clearMatchingAlarms; the tests make no assertion on it.
   */
  private AtomicBoolean cleared = new AtomicBoolean();

  @Before
  public void setup(){
    // Mocks are created fresh before each test, so expectations and captures never leak between
    // tests.
    dataService = mock(DataService.class);
    ssrService = mock(SSRService.class);
    eventService = mock(EventService.class);
    alarmOwner = mock(AlarmOwner.class);
    // The DataKeyAlarms under test, for the data key "key" and the path above.
    dataKeyAlarms = new DataKeyAlarms(definitionPath, "key", dataService, ssrService, eventService, alarmOwner);

    // Defaults for the first alarm of a test: a HIGH RULE alarm first raised at 555 with error
    // code "one"; later alarms override time, code and severity.
    alarmFixture.setAlarmType(AlarmType.RULE);
    alarmFixture.setKeyPair(new KeyPair("one"));
    alarmFixture.setSeverity(Severity.HIGH);
    alarmFixture.setErrorText("error");
    alarmFixture.setTime(555);
    alarmFixture.setErrorCode("one");

    // Allowing expectations accept any number of calls, including none, so the captures record
    // whatever DataKeyAlarms sends without failing the test on extra calls.
    checking(new EnhancedExpectations(){ {
        allowing(eventService).fireEvent(with(capture(any(ADKEvent.class), eventList)));
        allowing(dataService).commitTransaction(with(capture(any(AbstractTransaction.class), transList)));
        // The owner answers false when asked whether SSR is enabled, for every test.
        allowing(alarmOwner).isSSREnabled();
        retFalse();
        // Returns "m", the same monitored entity name that appears in definitionPath.
        allowing(alarmOwner).getMonitoredEntityName();
        ret("m");
      } });
  }

  /**
   * Without acknowledgement a newly raised alarm replaces the one held: after alarm2 only alarm2
   * is held, with one transaction and one event for it.
   */
  @Test
  public void testRaise() throws ADKException {
    setupFixtureWithNoAck();

    createAndRaiseAlarm1();

    // Chained fixture setters change only time, code and severity; the rule definition and other
    // settings stay as before.
    Alarm alarm2 = alarmFixture.setTime(666).setErrorCode("two").setSeverity(Severity.LOW).buildAlarm();
    dataKeyAlarms.raise(alarm2, true, false);

    checkResults(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, alarm2, alarm2);

    // Raise an alarm that indicates the previous one was cleared in time 1200
    Alarm alarm3 = alarmFixture.setTime(1200).setErrorCode("three").setUpdateType(AlarmUpdateType.INSIGNIFICANT_UPDATE).buildAlarm();
    // An alarm built with INSIGNIFICANT_UPDATE produces no transaction and no event, yet the held
    // set must match alarm3 alone afterwards.
    dataKeyAlarms.raise(alarm3, true, false);
    
    checkResultsAreInsignificant(alarm3);
    
    // Registered after alarm3 is raised and before alarm4, so the NORMAL alarm4 must make the
    // owner report exactly one alarmCleared for alarm3.
    checking(new EnhancedExpectations(){ {
        one(alarmOwner).alarmCleared(alarm3);
      } });

    // Same as above, but a normal alarm - not that it should really happen
    Alarm alarm4 = alarmFixture.setTime(1400).setErrorCode("four").setSeverity(Severity.NORMAL).buildAlarm();
    dataKeyAlarms.raise(alarm4, true, false);
    
    // The NORMAL alarm is committed and published but, with an empty retained list, nothing stays
    // held.
    checkResults(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, alarm4);
  }

  /**
   * Same sequence as testRaise but with the event-rule definition: here alarm3 has no
   * insignificant update type and must be committed, published and held in place of alarm2.
   */
  @Test
  public void testRaiseFromEventRule() throws ADKException {
    setupFixtureWithEventRuleNoAck();

    createAndRaiseAlarm1();

    Alarm alarm2 = alarmFixture.setTime(666).setErrorCode("two").setSeverity(Severity.LOW).buildAlarm();
    dataKeyAlarms.raise(alarm2, true, false);

    checkResults(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, alarm2, alarm2);

    // Raise an alarm that indicates the event occurred again
    Alarm alarm3 = alarmFixture.setTime(1200).setErrorCode("three").buildAlarm();
    dataKeyAlarms.raise(alarm3, true, false);
    
    checkResults(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, alarm3, alarm3);

    // Same as above, but a normal alarm - not that it should really happen
    Alarm alarm4 = alarmFixture.setTime(1400).setErrorCode("four").setSeverity(Severity.NORMAL).buildAlarm();
    dataKeyAlarms.raise(alarm4, true, false);
    
    checkResults(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, alarm4);
  }
  
  /**
   * With acknowledgement required alarms accumulate instead of replacing each other.
   */
  @Test
  public void testRaiseRequiresAck() throws ADKException {
    setupFixtureWithAck();

    createAndRaiseAlarm1();

    Alarm alarm2 = alarmFixture.setTime(666).setErrorCode("two").setSeverity(Severity.LOW).buildAlarm();
    dataKeyAlarms.raise(alarm2, true, false);

    // Raising alarm2 commits two alarms: alarm2 and alarm1 again, because alarm1 now carries
    // alarm2's first-raised time, 666, as its time condition cleared.
    checkResults(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, CollectionUtils.createList(alarm1, alarm2), alarm1, alarm2);
    assertEquals("Wrong time condition cleared;", alarm2.getTimeFirstRaised(), alarm1.getTimeConditionCleared());

    // Raise an alarm that indicates the previous one was cleared in time 1200 - should be ignored
    Alarm alarm3 = alarmFixture.setTime(1200).setErrorCode("three").setUpdateType(AlarmUpdateType.INSIGNIFICANT_UPDATE).buildAlarm();
    // No traffic, and the held set must match alarm1 and alarm3 by sequence number, two alarms in
    // total.
    dataKeyAlarms.raise(alarm3, true, false);
    
    checkResultsAreInsignificant(alarm1, alarm3);
    
    // Raise an alarm that indicates the previous one (actually two alarms ago) was cleared in time 1300 - should be returned
    Alarm alarm4 = alarmFixture.setTime(1300).setErrorCode("four").setSeverity(Severity.NORMAL).buildAlarm();
    // NORMAL alarm4 at 1300 commits only alarm3, stamped with 1300 as its time condition cleared;
    // alarm4 itself is not held, so alarm1 and alarm3 remain.
    dataKeyAlarms.raise(alarm4, true, false);
    
    checkResults(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, alarm3, alarm1, alarm3);
    assertEquals("Wrong time condition cleared;", alarm4.getTimeFirstRaised(), alarm3.getTimeConditionCleared());

    // Same as above, but a non-normal alarm - not that it should really happen
    Alarm alarm5 = alarmFixture.setTime(1400).setErrorCode("five").setSeverity(Severity.LOW).buildAlarm();
    // A non-normal alarm after that is committed and held, bringing the held count to three.
    dataKeyAlarms.raise(alarm5, true, false);
    
    checkResults(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, alarm5, alarm1, alarm3, alarm5);
  }

  /**
   * getAlarm is looked up both with a Long and with the primitive time; a time one past the
   * first-raised time must find nothing in either form.
   */
  @Test
  public void testGetAlarm() throws ADKException {
    setupFixtureWithNoAck();

    createAndRaiseAlarm1();

    assertNotNull("Missing alarm", dataKeyAlarms.getAlarm(alarm1.getTimeFirstRaisedAsLong()));
    assertNotNull("Missing alarm", dataKeyAlarms.getAlarm(alarm1.getTimeFirstRaised()));
    // getTimeFirstRaised()+1 is 556 here, a key no alarm was raised with.
    assertNull("Unexpected alarm", dataKeyAlarms.getAlarm(alarm1.getTimeFirstRaised()+1));
    assertNull("Unexpected alarm", dataKeyAlarms.getAlarm(new Long(alarm1.getTimeFirstRaised()+1)));

    Alarm alarm2 = alarmFixture.setTime(666).setErrorCode("two").setSeverity(Severity.LOW).buildAlarm();
    // Without acknowledgement alarm2 replaces alarm1, so the lookup at 666 must return the alarm
    // with code "two".
    dataKeyAlarms.raise(alarm2, true, false);

    assertNotNull("Missing alarm", dataKeyAlarms.getAlarm(alarm2.getTimeFirstRaisedAsLong()));
    assertEquals("Wrong alarm;", alarm2.getErrorCode(), dataKeyAlarms.getAlarm(alarm2.getTimeFirstRaisedAsLong()).getErrorCode());
  }

  /**
   * With acknowledgement both alarms stay reachable through their own first-raised times, 555 and
   * 666.
   */
  @Test
  public void testGetAlarmWithAck() throws ADKException {
    setupFixtureWithAck();

    Alarm alarm = alarmFixture.buildAlarm();
    dataKeyAlarms.raise(alarm, true, false);

    assertNotNull("Missing alarm", dataKeyAlarms.getAlarm(alarm.getTimeFirstRaisedAsLong()));
    assertNotNull("Missing alarm", dataKeyAlarms.getAlarm(alarm.getTimeFirstRaised()));
    assertNull("Unexpected alarm", dataKeyAlarms.getAlarm(alarm.getTimeFirstRaised()+1));
    assertNull("Unexpected alarm", dataKeyAlarms.getAlarm(new Long(alarm.getTimeFirstRaised()+1)));

    Alarm alarm2 = alarmFixture.setTime(666).setErrorCode("two").setSeverity(Severity.LOW).buildAlarm();
    dataKeyAlarms.raise(alarm2, true, false);

    assertNotNull("Missing alarm", dataKeyAlarms.getAlarm(alarm.getTimeFirstRaisedAsLong()));
    assertEquals("Wrong alarm;", alarm.getErrorCode(), dataKeyAlarms.getAlarm(alarm.getTimeFirstRaisedAsLong()).getErrorCode());
    
    assertNotNull("Missing alarm", dataKeyAlarms.getAlarm(alarm2.getTimeFirstRaisedAsLong()));
    assertEquals("Wrong alarm;", alarm2.getErrorCode(), dataKeyAlarms.getAlarm(alarm2.getTimeFirstRaisedAsLong()).getErrorCode());
  }

  /**
   * An empty DataKeyAlarms returns a list of size zero from getAlarms, so no null check is needed.
   */
  @Test
  public void testGetAlarms() throws ADKException  {
    setupFixtureWithNoAck();

    List<Alarm> alarmList = dataKeyAlarms.getAlarms();
    assertEquals("Wrong number of alarms;", 0, alarmList.size());

    createAndRaiseAlarm1();

    alarmList = dataKeyAlarms.getAlarms();
    assertEquals("Wrong number of alarms;", 1, alarmList.size());
    assertTrue("Alarm missing", alarmList.contains(alarm1));
  }

  /**
   * With acknowledgement getAlarms grows from zero to one to two alarms as alarm1 and alarm2 are
   * raised.
   */
  @Test
  public void testGetAlarmsWithAck() throws ADKException  {
    setupFixtureWithAck();

    List<Alarm> alarmList = dataKeyAlarms.getAlarms();
    assertEquals("Wrong number of alarms;", 0, alarmList.size());

    createAndRaiseAlarm1();

    alarmList = dataKeyAlarms.getAlarms();
    assertEquals("Wrong number of alarms;", 1, alarmList.size());
    assertTrue("Alarm missing", alarmList.contains(alarm1));
    
    Alarm alarm2 = alarmFixture.setTime(666).setErrorCode("two").setSeverity(Severity.LOW).buildAlarm();
    dataKeyAlarms.raise(alarm2, true, false);

    alarmList.clear();
    alarmList = dataKeyAlarms.getAlarms();
    assertEquals("Wrong number of alarms;", 2, alarmList.size());
    assertTrue("Alarm missing", alarmList.contains(alarm1));
    assertTrue("Alarm missing", alarmList.contains(alarm2));
  }

  /**
   * Clearing by first-raised time without acknowledgement tells the owner once through
   * alarmCleared, commits and publishes alarm1, and leaves nothing held.
   */
  @Test
  public void testClearLong() throws ADKException {
    setupFixtureWithNoAck();
    
    createAndRaiseAlarm1();

    checking(new EnhancedExpectations(){ {
        one(alarmOwner).alarmCleared(alarm1);
      } });

    dataKeyAlarms.clear(alarm1.getTimeFirstRaised());

    checkResults(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, alarm1);
  }

  /**
   * Same as testClearLong but through the clear overload that takes the Alarm.
   */
  @Test
  public void testClearAlarm() throws ADKException {
    setupFixtureWithNoAck();
    
    createAndRaiseAlarm1();

    checking(new EnhancedExpectations(){ {
        one(alarmOwner).alarmCleared(alarm1);
      } });

    dataKeyAlarms.clear(alarm1);

    checkResults(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, alarm1);
  }
  
  /**
   * With acknowledgement clear keeps the alarm held and commits it again with a time condition
   * cleared above zero.
   */
  @Test
  public void testClearAlarmWithAck() throws ADKException {
    checking(new EnhancedExpectations(){ {
        // Allowing permits any number of alarmConditionCleared calls, so the test does not depend
        // on how often the owner is told.
        allowing(alarmOwner).alarmConditionCleared(withAny(Alarm.class));
      } });

    setupFixtureWithAck();
    createAndRaiseAlarm1();

    dataKeyAlarms.clear(alarm1);

    checkResults(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, alarm1, alarm1);
    assertTrue("Expected time condition cleared to be set", alarm1.getTimeConditionCleared() > 0);
  }

  /**
   * Repeats the clear-by-time case: one alarmCleared, one transaction and event, empty afterwards.
   */
  @Test
  public void testClearLong1() throws ADKException {
    setupFixtureWithNoAck();
    
    createAndRaiseAlarm1();

    checking(new EnhancedExpectations(){ {
        one(alarmOwner).alarmCleared(alarm1);
      } });

    dataKeyAlarms.clear(alarm1.getTimeFirstRaised());

    checkResults(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, alarm1);
  }

  /**
   * A freshly built DataKeyAlarms with nothing raised must report empty.
   */
  @Test
  public void testIsEmpty() {
    assertTrue("isEmpty failed", dataKeyAlarms.isEmpty());
  }

  /**
   * Without acknowledgement only alarm2 is held before clearAll, so exactly one alarmCleared, one
   * transaction and one event are expected and the holder ends empty.
   */
  @Test
  public void testClearAll() throws ADKException {
    setupFixtureWithNoAck();

    createAndRaiseAlarm1();

    Alarm alarm2 = alarmFixture.setTime(666).setErrorCode("two").setSeverity(Severity.LOW).buildAlarm();
    dataKeyAlarms.raise(alarm2, true, false);
    
    checkResults(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, alarm2, alarm2);
    
    checking(new EnhancedExpectations(){ {
        one(alarmOwner).alarmCleared(alarm2);
      } });

    assertFalse("Expected dataKeyAlarms to have some alarms", dataKeyAlarms.isEmpty());
    
    dataKeyAlarms.clearAll();
    
    checkResults(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, alarm2);
    
    assertTrue("Expected dataKeyAlarms to be empty", dataKeyAlarms.isEmpty());
  }

  /**
   * With acknowledgement clearAll keeps both alarms held and only stamps their time condition
   * cleared.
   */
  @Test
  public void testClearAllWithAck() throws ADKException {
    checking(new EnhancedExpectations(){ {
        allowing(alarmOwner).alarmConditionCleared(withAny(Alarm.class));
      } });

    setupFixtureWithAck();

    createAndRaiseAlarm1();

    Alarm alarm2 = alarmFixture.setTime(666).setErrorCode("two").setSeverity(Severity.LOW).buildAlarm();
    dataKeyAlarms.raise(alarm2, true, false);
    
    // Discards the traffic from raising alarm2 so the counts below cover clearAll alone.
    clearLists();
    
    assertFalse("Expected dataKeyAlarms to have some alarms", dataKeyAlarms.isEmpty());

    dataKeyAlarms.clearAll();

    // Honor ack keys - will still have two alarms
    assertFalse("Expected dataKeyAlarms to have some alarms", dataKeyAlarms.isEmpty());

    // One transaction and one event although two alarms are held; alarm1 already had its time
    // condition cleared set when alarm2 was raised, as testRaiseRequiresAck checks.
    assertEquals("Wrong number of transactions;", 1, transList.size());
    assertEquals("Wrong number of events", 1, eventList.size());
    assertEquals("Wrong number of alarms in DataKeyAlarms; ", 2, dataKeyAlarms.size());
    assertTrue("Expected time condition cleared to be set", alarm1.getTimeConditionCleared() > 0);
    assertTrue("Expected time condition cleared to be set", alarm2.getTimeConditionCleared() > 0);
  }
  
  /**
   * A filter matching error code "one" clears alarm1: one alarmCleared, one transaction and event,
   * and an empty holder.
   */
  @Test
  public void testClearMatchingAlarms() throws ADKException {
    setupFixtureWithNoAck();

    createAndRaiseAlarm1();

    checking(new EnhancedExpectations(){ {
        one(alarmOwner).alarmCleared(alarm1);
      } });
    
    dataKeyAlarms.clearMatchingAlarms(new Filter<Alarm>() {
      public boolean matches(Alarm alarm) {
        return alarm.getErrorCode().equals("one");
      }
    }, cleared);
    
    checkResults(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, alarm1);

    assertTrue("Expected dataKeyAlarms to be empty", dataKeyAlarms.isEmpty());
  }
  
  /**
   * A filter that matches no alarm must cause no traffic and leave alarm1 held.
   */
  @Test
  public void testClearMatchingAlarms2() throws ADKException {
    setupFixtureWithNoAck();

    createAndRaiseAlarm1();

    // No match
    dataKeyAlarms.clearMatchingAlarms(new Filter<Alarm>() {
      public boolean matches(Alarm alarm) {
        return alarm.getErrorCode().equals("nothing");
      }
    }, cleared);        
    
    checkResultsAreInsignificant(alarm1);
  }
  
  /**
   * With acknowledgement a matching alarm is not removed: the owner gets exactly one
   * alarmConditionCleared and alarm1 is committed again and stays held.
   */
  @Test
  public void testClearMatchingAlarms3() throws ADKException {
    setupFixtureWithAck();

    createAndRaiseAlarm1();

    checking(new EnhancedExpectations(){ {
        one(alarmOwner).alarmConditionCleared(withAny(Alarm.class));
      } });
    
    dataKeyAlarms.clearMatchingAlarms(new Filter<Alarm>() {
      public boolean matches(Alarm alarm) {
        return alarm.getErrorCode().equals("one");
      }
    }, cleared);
    
    checkResults(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, alarm1, alarm1);
    
    assertTrue("Expected time condition cleared to be set", alarm1.getTimeConditionCleared() > 0);
  }

  /**
   * getMatchingAlarms adds matches to the caller's list; without acknowledgement only alarm2 is
   * held, and the filter on "two" selects it.
   */
  @Test
  public void testGetMatchingAlarms() throws ADKException {
    setupFixtureWithNoAck();

    createAndRaiseAlarm1();

    createAndRaiseAlarm2();

    List<Alarm> alarmList = new ArrayList<Alarm>();
    dataKeyAlarms.getMatchingAlarms(alarmList, new Filter<Alarm>() {
      public boolean matches(Alarm alarm) {
        return alarm.getErrorCode().equals("two");
      }
    });
    
    assertEquals("Wrong number of alarms in list returned by getMatchingAlarms; ", 1, alarmList.size());
  }

  /**
   * With both alarms held the filter on "one" must select exactly one of them.
   */
  @Test
  public void testGetMatchingAlarmsWithAck() throws ADKException {
    setupFixtureWithAck();

    createAndRaiseAlarm1();
    
    Alarm alarm2 = alarmFixture.setTime(666).setErrorCode("two").setSeverity(Severity.LOW).buildAlarm();
    dataKeyAlarms.raise(alarm2, true, false);
    
    checkResults(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, CollectionUtils.createList(alarm1, alarm2), alarm1, alarm2);

    List<Alarm> alarmList = new ArrayList<Alarm>();
    dataKeyAlarms.getMatchingAlarms(alarmList, new Filter<Alarm>() {
      public boolean matches(Alarm alarm) {
        return alarm.getErrorCode().equals("one");
      }
    });
    
    assertEquals("Wrong number of alarms in list returned by getMatchingAlarms; ", 1, alarmList.size());
  }
  
  /**
   * Without acknowledgement markAllAlarmsAsInactive turns the held alarm inactive.
   */
  @Test
  public void testMarkAllAlarmsAsInactive() throws ADKException {
    setupFixtureWithNoAck();
    
    createAndRaiseAlarm1();

    assertTrue("Expected alarm1 to be active", alarm1.isActive());
    
    dataKeyAlarms.markAllAlarmsAsInactive();

    assertFalse("Expected alarm1 to be inactive", alarm1.isActive());
  }
  
  /**
   * With acknowledgement markAllAlarmsAsInactive leaves both held alarms active.
   */
  @Test
  public void testMarkAllAlarmsAsInactiveWithAck() throws ADKException {
    setupFixtureWithAck();
    
    createAndRaiseAlarm1();

    assertTrue("Expected alarm1 to be active", alarm1.isActive());

    Alarm alarm2 = alarmFixture.setTime(666).setErrorCode("two").setSeverity(Severity.LOW).buildAlarm();
    dataKeyAlarms.raise(alarm2, true, false);
    
    checkResults(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, CollectionUtils.createList(alarm1, alarm2), alarm1, alarm2);
    
    assertTrue("Expected alarm2 to be active", alarm2.isActive());
    
    dataKeyAlarms.markAllAlarmsAsInactive();

    // Honor ack keys
    assertTrue("Expected alarm1 to be active", alarm1.isActive());
    assertTrue("Expected alarm2 to be active", alarm2.isActive());
  }

  /**
   * Marking inactive first is what makes clearAllInactiveAlarms clear alarm1: one alarmCleared,
   * one transaction and event, and alarm1 flagged cleared.
   */
  @Test
  public void testClearAllInactiveAlarms() throws ADKException {
    setupFixtureWithNoAck();
    
    createAndRaiseAlarm1();

    assertTrue("Expected alarm1 to be active", alarm1.isActive());
    
    dataKeyAlarms.markAllAlarmsAsInactive();

    assertFalse("Expected alarm1 to be inactive", alarm1.isActive());
    
    checking(new EnhancedExpectations(){ {
        one(alarmOwner).alarmCleared(alarm1);
      } });

    dataKeyAlarms.clearAllInactiveAlarms();
    
    checkResults(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, alarm1);
    assertTrue("Expected alarm1 to be cleared", alarm1.isCleared());
  }

  /**
   * With acknowledgement the alarm stays active after marking, so clearAllInactiveAlarms does
   * nothing: no traffic, alarm1 held and not cleared.
   */
  @Test
  public void testClearAllInactiveAlarmsWithAck() throws ADKException {
    setupFixtureWithAck();
    
    createAndRaiseAlarm1();

    assertTrue("Expected alarm1 to be active", alarm1.isActive());
    
    dataKeyAlarms.markAllAlarmsAsInactive();

    assertTrue("Expected alarm1 to be active", alarm1.isActive());
    
    dataKeyAlarms.clearAllInactiveAlarms();
    
    checkResultsAreInsignificant(alarm1);
    assertFalse("Expected alarm1 to be not cleared", alarm1.isCleared());
  }

  /**
   * alarm2 is built but never raised, so the only held alarm, alarm1, is deleted: the owner gets
   * alarmDeleted and an event is published with no transaction.
   */
  @Test
  public void testDeleteAllAlarmsExcept() throws ADKException {
    setupFixtureWithNoAck();
    
    createAndRaiseAlarm1();

    Alarm alarm2 = alarmFixture.setTime(666).setErrorCode("two").setSeverity(Severity.LOW).buildAlarm();

    checking(new EnhancedExpectations(){ {
        one(alarmOwner).alarmDeleted(alarm1);
      } });

    dataKeyAlarms.deleteAllAlarmsExcept(alarm2);
    
    checkResults(AlarmUpdateType.PUBLISHABLE_UPDATE, alarm1);
  }
  
  /**
   * Keeping the only held alarm deletes nothing and sends no traffic.
   */
  @Test
  public void testDeleteAllAlarmsExcept2() throws ADKException {
    setupFixtureWithNoAck();
    
    createAndRaiseAlarm1();
    
    dataKeyAlarms.deleteAllAlarmsExcept(alarm1);
    
    checkResultsAreInsignificant(alarm1);
  }

  /**
   * With acknowledgement deletion turns into a condition clear: exactly one alarmConditionCleared,
   * alarm1 committed and published again and still held.
   */
  @Test
  public void testDeleteAllAlarmsExceptWithAck() throws ADKException {
    setupFixtureWithAck();

    createAndRaiseAlarm1();

    Alarm alarm2 = alarmFixture.setTime(666).setErrorCode("two").setSeverity(Severity.LOW).buildAlarm();

    checking(new EnhancedExpectations(){ {
        one(alarmOwner).alarmConditionCleared(withAny(Alarm.class));
      } });

    dataKeyAlarms.deleteAllAlarmsExcept(alarm2);

    checkResults(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, alarm1, alarm1);
    
    assertTrue("Expected time condition cleared to be set", alarm1.getTimeConditionCleared() > 0);
  }

  /**
   * Excepting the held alarm itself leaves everything unchanged, acknowledgement or not.
   */
  @Test
  public void testDeleteAllAlarmsExceptWithAck2() throws ADKException {
    setupFixtureWithAck();
    
    createAndRaiseAlarm1();
    
    dataKeyAlarms.deleteAllAlarmsExcept(alarm1);

    checkResultsAreInsignificant(alarm1);
  }

  /**
   * deleteAllAlarms without acknowledgement publishes an event for alarm1 but commits nothing, and
   * the holder ends empty.
   */
  @Test
  public void testDeleteAllAlarms() throws ADKException {
    setupFixtureWithNoAck();

    createAndRaiseAlarm1();

    checking(new EnhancedExpectations(){ {
        one(alarmOwner).alarmDeleted(alarm1);
      } });

    dataKeyAlarms.deleteAllAlarms();

    checkResults(AlarmUpdateType.PUBLISHABLE_UPDATE, alarm1);
  }
  
  /**
   * With acknowledgement deleteAllAlarms commits alarm1 again with its time condition cleared set
   * and keeps it held.
   */
  @Test
  public void testDeleteAllAlarmsWithAck() throws ADKException {
    checking(new EnhancedExpectations(){ {
        allowing(alarmOwner).alarmConditionCleared(withAny(Alarm.class));
      } });

    setupFixtureWithAck();

    createAndRaiseAlarm1();

    dataKeyAlarms.deleteAllAlarms();

    checkResults(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, alarm1, alarm1);
    
    assertTrue("Expected time condition cleared to be set", alarm1.getTimeConditionCleared() > 0);
  }
  
  /**
   * Uses the test accessor to call commitAlarm on a mocked Alarm; same() requires the very
   * instances given to the constructor, not equal ones.
   */
  @Test
  public void testCommit(){
    final Alarm alarm = mock(Alarm.class);

    DataKeyAlarms.TestAccessor testAccessor = dataKeyAlarms.getTestAccessor();
    assertNotNull("Test accessor was null", testAccessor);

    context.checking(new Expectations(){ {
        oneOf(alarm).commit(with(same(dataService)), with(same(ssrService)), with(same(alarmOwner)));
      } });

    testAccessor.commitAlarm(alarm);

    // A second oneOf round is needed because the first expectation is used up; it proves each
    // commitAlarm call commits again.
    context.checking(new Expectations(){ {
        oneOf(alarm).commit(with(same(dataService)), with(same(ssrService)), with(same(alarmOwner)));
      } });

    testAccessor.commitAlarm(alarm);
  }

  /**
   * Switching acknowledgement on for an alarm raised without it commits and publishes the held
   * alarm, which must then require acknowledgement.
   */
  @Test
  public void testApplyAcknowledgementChange() throws ADKException {
    setupFixtureWithNoAck();
    
    createAndRaiseAlarm1();

    dataKeyAlarms.applyAcknowledgementChange(true);

    // The alarm is fetched again by its time and checked in place of alarm1, since the held alarm
    // after the change need not be the alarm1 instance.
    Alarm updatedAlarm = dataKeyAlarms.getAlarm(alarm1.getTimeFirstRaisedAsLong());
    checkResults(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, updatedAlarm, updatedAlarm);
    assertTrue("Expected alarm1 to require acknowledgement", updatedAlarm.isRequiringAcknowledgement());
  }

  /**
   * Switching acknowledgement off removes alarm1, whose condition was marked cleared at 4000, and
   * keeps an alarm at alarm2's time that no longer requires acknowledgement.
   */
  @Test
  public void testApplyAcknowledgementChange2() throws ADKException {
    setupFixtureWithAck();

    alarmFixture.setTime(333);
    
    createAndRaiseAlarm1();

    alarm1.setTimeConditionCleared(4000);
    
    alarm2 = alarmFixture.setTime(666).setErrorCode("two").setSeverity(Severity.LOW).buildAlarm();
    dataKeyAlarms.raise(alarm2, true, false);

    // Drops the raise traffic so the check below counts only the change.
    clearLists();
    
    // Returns false here, where one alarm remains; the next test gets true when none remains.
    boolean result = dataKeyAlarms.applyAcknowledgementChange(false);
    
    assertFalse("Wrong result", result);

    assertNull("Expected no alarm with time of alarm1 to be present", dataKeyAlarms.getAlarm(alarm1.getTimeFirstRaisedAsLong()));

    Alarm updatedAlarm2 = dataKeyAlarms.getAlarm(alarm2.getTimeFirstRaisedAsLong());
    assertNotNull("Expected an alarm with time of alarm2 to still be present", updatedAlarm2);
    // Both alarm1 and the updated alarm2 are committed, but only the updated alarm2 stays held.
    checkResults(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, CollectionUtils.createList(alarm1, updatedAlarm2), updatedAlarm2);
    assertFalse("Expected alarm2 to no longer require acknowledgement", updatedAlarm2.isRequiringAcknowledgement());
  }

  /**
   * When every held alarm has its condition marked cleared, switching acknowledgement off removes
   * both and returns true.
   */
  @Test
  public void testApplyAcknowledgementChange3() throws ADKException {
    setupFixtureWithAck();
    
    alarmFixture.setTime(333);
    
    createAndRaiseAlarm1();

    alarm1.setTimeConditionCleared(4000);
    
    alarm2 = alarmFixture.setTime(666).setErrorCode("two").setSeverity(Severity.LOW).buildAlarm();
    dataKeyAlarms.raise(alarm2, true, false);

    alarm2.setTimeConditionCleared(5000);
    
    clearLists();
    
    boolean result = dataKeyAlarms.applyAcknowledgementChange(false);
    
    assertTrue("Wrong result", result);

    assertNull("Expected no alarm with time of alarm1 to be present", dataKeyAlarms.getAlarm(alarm1.getTimeFirstRaisedAsLong()));

    assertNull("Expected no alarm with time of alarm2 to be present", dataKeyAlarms.getAlarm(alarm2.getTimeFirstRaisedAsLong()));

    checkResults(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, CollectionUtils.createList(alarm1, alarm2));
  }

  /**
   * Both alarms share time 333, so without acknowledgement alarm2 replaces alarm1 and only alarm2
   * is committed and held.
   */
  @Test
  public void testAcknowledgeAlarm() throws ADKException {
    setupFixtureWithNoAck();

    alarmFixture.setTime(333);
    
    createAndRaiseAlarm1();

    alarm2 = alarmFixture.setTime(333).setErrorCode("two").setSeverity(Severity.LOW).buildAlarm();
    dataKeyAlarms.raise(alarm2, true, false);

    checkResults(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, CollectionUtils.createList(alarm2), alarm2);

    // Acknowledging must tell the owner alarmCleared for alarm2 once and
    // setPreviousSeverityForRule once.
    context.checking(new Expectations(){ {
        oneOf(alarmOwner).alarmCleared(alarm2);
        oneOf(alarmOwner).setPreviousSeverityForRule(with(any(Alarm.class)));
      } });

    dataKeyAlarms.acknowledgeAlarm(333, "by", "reason");

    checkResults(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, CollectionUtils.createList(alarm2));

    assertTrue("failed to acknowledge alarm", alarm2.isAcknowledged());
    assertTrue("failed to clear alarm", alarm2.isCleared());
    assertEquals("wrong acknowledged by;", "by", alarm2.getAcknowledgedBy());
    assertEquals("wrong acknowledged comment;", "reason", alarm2.getAcknowledgedComment());
    // The acknowledged time is taken from the clock, so it is checked to lie within 60000 ms of
    // now rather than against a fixed value.
    assertTrue("wrong time acknowledged", Math.abs(System.currentTimeMillis() - alarm2.getTimeAcknowledged()) < 60000);

    // Alarm not present
    dataKeyAlarms.acknowledgeAlarm(999, "fails", "not found");
    // A time with no held alarm gives no traffic and, as nothing was held, an empty retained list.
    checkResultsAreInsignificant();
  }
  
  /**
   * With acknowledgement both alarms are held; acknowledging them one at a time removes each in
   * turn.
   */
  @Test
  public void testAcknowledgeAlarmWithAck() throws ADKException {
    setupFixtureWithAck();
    
    alarmFixture.setTime(333);
    
    createAndRaiseAlarm1();

    alarm2 = alarmFixture.setTime(666).setErrorCode("two").setSeverity(Severity.LOW).buildAlarm();
    dataKeyAlarms.raise(alarm2, true, false);

    checkResults(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, CollectionUtils.createList(alarm1, alarm2), alarm1, alarm2);

    // Declared for the rest of the test: alarmCleared for alarm2 is used by the first
    // acknowledgement and for alarm1 by the last one.
    context.checking(new Expectations(){ {
        allowing(alarmOwner).setPreviousSeverityForRule(with(any(Alarm.class)));
        oneOf(alarmOwner).alarmCleared(alarm2);
        oneOf(alarmOwner).alarmCleared(alarm1);
      } });

    // Returns false because alarm1 is still held afterwards.
    boolean isEmptyNow = dataKeyAlarms.acknowledgeAlarm(666, "by", "reason");
    assertFalse("expected acknowledgeAlarm to return false", isEmptyNow);

    checkResults(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, CollectionUtils.createList(alarm2), alarm1);
    
    assertTrue("failed to acknowledge alarm", alarm2.isAcknowledged());
    assertTrue("failed to clear alarm", alarm2.isCleared());
    assertEquals("wrong acknowledged by;", "by", alarm2.getAcknowledgedBy());
    assertEquals("wrong acknowledged comment;", "reason", alarm2.getAcknowledgedComment());
    assertTrue("wrong time acknowledged", Math.abs(System.currentTimeMillis() - alarm2.getTimeAcknowledged()) < 60000);

    // Alarm not present
    dataKeyAlarms.acknowledgeAlarm(999, "fails", "not found");
    // The unknown time 999 leaves alarm1 held and sends nothing.
    checkResultsAreInsignificant(alarm1);

    // Should delete alarm1 and leave no alarms
    isEmptyNow = dataKeyAlarms.acknowledgeAlarm(alarm1.getTimeFirstRaised(), "good", "bye");
    // Acknowledging the last held alarm returns true.
    assertTrue("expected acknowledgeAlarm to return true", isEmptyNow);

    checkResults(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, CollectionUtils.createList(alarm1));
    assertTrue("failed to acknowledge alarm", alarm1.isAcknowledged());
    assertTrue("failed to clear alarm", alarm1.isCleared());
    assertEquals("wrong acknowledged by;", "good", alarm1.getAcknowledgedBy());
    assertEquals("wrong acknowledged comment;", "bye", alarm1.getAcknowledgedComment());
    assertTrue("wrong time acknowledged", Math.abs(System.currentTimeMillis() - alarm1.getTimeAcknowledged()) < 60000);
  }

  /**
   * Snooze must reach both held alarms, the one whose condition was cleared and the still active
   * one.
   */
  @Test
  public void testApplySnoozeToAlarmsRequiringAck() throws ADKException {
    setupFixtureWithAck();

    alarmFixture.setTime(333);
    
    createAndRaiseAlarm1();

    alarm1.setTimeConditionCleared(System.currentTimeMillis());
    
    alarm2 = alarmFixture.setTime(666).setErrorCode("two").setSeverity(Severity.LOW).buildAlarm();
    dataKeyAlarms.raise(alarm2, true, false);

    // The test asserts the snoozed-by value "test" and the snoozed-until value 33333333333 taken
    // from this Snooze.
    Snooze snooze = new Snooze("", true, "test", 33333333333L);

    dataKeyAlarms.applySnoozeToAlarmsRequiringAck(snooze);

    List<Alarm> alarms = dataKeyAlarms.getAlarms();
    assertEquals("wrong number of alarms;", 2, alarms.size());

    Alarm dkaAlarm1 = alarms.get(0);
    Alarm dkaAlarm2 = alarms.get(1);

    // Don't assume order
    if(dkaAlarm1.getTimeFirstRaised() == 666){
      Alarm temp = dkaAlarm1;
      dkaAlarm1 = dkaAlarm2;
      dkaAlarm2 = temp;
    }

    assertTrue("failed to snooze correct alarm", dkaAlarm1.isSnoozed());
    assertEquals("wrong snoozed by", "test", dkaAlarm1.getSnoozedBy());
    assertEquals("wrong snoozed until", 33333333333L, dkaAlarm1.getSnoozedUntil());
    
    assertTrue("failed to snooze correct alarm", dkaAlarm2.isSnoozed());

    // Saved to show the second identical snooze does not replace the held alarm, which would
    // change its sequence number.
    long sequenceNumber = dkaAlarm1.getSequenceNumber();

    // apply the same snooze again
    dataKeyAlarms.applySnoozeToAlarmsRequiringAck(snooze);

    // no change

    alarms = dataKeyAlarms.getAlarms();
    assertEquals("wrong number of alarms;", 2, alarms.size());

    dkaAlarm1 = alarms.get(0);
    dkaAlarm2 = alarms.get(1);

    // Don't assume order
    if(dkaAlarm1.getTimeFirstRaised() == 666){
      Alarm temp = dkaAlarm1;
      dkaAlarm1 = dkaAlarm2;
      dkaAlarm2 = temp;
    }

    // check to make sure that these have not been replaced
    assertEquals("alarm was replaced unexpectedly", sequenceNumber, dkaAlarm1.getSequenceNumber());

    // unsnooze
    Snooze unsnooze = new Snooze("", false, "", 0);
    
    // A Snooze with its flag false and a zero time must unsnooze the alarm raised at 333.
    dataKeyAlarms.applySnoozeToAlarmsRequiringAck(unsnooze);

    alarms = dataKeyAlarms.getAlarms();
    assertEquals("wrong number of alarms;", 2, alarms.size());

    dkaAlarm1 = alarms.get(0);
    dkaAlarm2 = alarms.get(1);

    // Don't assume order
    if(dkaAlarm1.getTimeFirstRaised() == 666){
      Alarm temp = dkaAlarm1;
      dkaAlarm1 = dkaAlarm2;
      dkaAlarm2 = temp;
    }

    assertFalse("failed to unsnooze correct alarm", dkaAlarm1.isSnoozed());
  }

  /**
   * Of the two held alarms, alarm1, whose time condition cleared was set, is the one removed; only
   * the alarm raised at 666 remains.
   */
  @Test
  public void testApplyExclusionsToAlarmsRequiringAck() throws ADKException {
    setupFixtureWithAck();

    alarmFixture.setTime(333);
    
    createAndRaiseAlarm1();

    alarm1.setTimeConditionCleared(System.currentTimeMillis());
    
    alarm2 = alarmFixture.setTime(666).setErrorCode("two").setSeverity(Severity.LOW).buildAlarm();
    dataKeyAlarms.raise(alarm2, true, false);

    dataKeyAlarms.applyExclusionsToAlarmsRequiringAck();

    List<Alarm> alarms = dataKeyAlarms.getAlarms();
    assertEquals("wrong number of alarms;", 1, alarms.size());

    Alarm dkaAlarm1 = alarms.get(0);
    assertEquals("wrong alarm was excluded", 666, dkaAlarm1.getTimeFirstRaised());
  }

  //Private methods
  
  private void setupFixtureWithAck() throws ADKException{
    // Gives alarms built afterwards a rule definition under definitionPath that these tests treat
    // as requiring acknowledgement, so alarms accumulate and survive clears.
    alarmFixture.setRuleDefinition(AlarmFixture.createRuleDefinition(definitionPath.toString(), "test", true));
  }

  private void setupFixtureWithEventRuleNoAck() throws ADKException{
    // Differs from setupFixtureWithNoAck only in its last argument, which testRaiseFromEventRule
    // relies on to make a repeated alarm significant.
    alarmFixture.setRuleDefinition(AlarmFixture.createRuleDefinition(definitionPath.toString(), "", null, false, true));
  }

  private void setupFixtureWithNoAck() throws ADKException{
    // Gives later alarms a rule definition under definitionPath without acknowledgement, so each
    // new alarm replaces the one held.
    alarmFixture.setRuleDefinition(AlarmFixture.createRuleDefinition(definitionPath.toString(), "", null, false, false));
  }

  private void createAndRaiseAlarm1(){
    // Builds from whatever the fixture holds now, so earlier setTime calls decide alarm1's
    // first-raised time.
    alarm1 = alarmFixture.buildAlarm();
    dataKeyAlarms.raise(alarm1, true, false);
    // The first raise must commit and publish alarm1 once and leave it as the only held alarm; the
    // capture lists are then empty.
    checkResults(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, alarm1, alarm1);
  }
  
  private void createAndRaiseAlarm2(){
    // Raises a LOW alarm at 666 with code "two"; the check expects it alone held, which holds only
    // without acknowledgement.
    alarm2 = alarmFixture.setTime(666).setErrorCode("two").setSeverity(Severity.LOW).buildAlarm();
    dataKeyAlarms.raise(alarm2, true, false);
    checkResults(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE, alarm2, alarm2);
  }
  
  /**
   * Drops captured traffic without asserting on it, for steps whose effects are not checked.
   */
  private void clearLists(){
    eventList.clear();
    transList.clear();
  }

  private void checkResultsAreInsignificant(Alarm... retained) {
    // The cast picks the single-Alarm overload, since a bare null would match both overloads; the
    // list built from it is never read for INSIGNIFICANT_UPDATE.
    checkResults(AlarmUpdateType.INSIGNIFICANT_UPDATE, (Alarm)null, retained);
  }

  private void checkResults(AlarmUpdateType alarmUpdateType, 
                            Alarm committedOrPublished, 
                            Alarm... retained) {
    checkResults(alarmUpdateType, 
                 CollectionUtils.createList(committedOrPublished), 
                 retained);
  }
  
  /**
   * Checks the captured traffic for the given update type, then the held alarms, and finally
   * empties the capture lists.
   */
  private void checkResults(AlarmUpdateType alarmUpdateType, 
                            List<Alarm> committedOrPublished, 
                            Alarm... retained) {
    // An insignificant update must produce neither a transaction nor an event.
    if(alarmUpdateType == AlarmUpdateType.INSIGNIFICANT_UPDATE){
      assertTrue("Got unexpected transaction", transList.isEmpty());
      assertTrue("Got unexpected event", eventList.isEmpty());
    }
    else{
      // A publish-only update must produce events but no transaction.
      if(alarmUpdateType == AlarmUpdateType.PUBLISHABLE_UPDATE){
        assertTrue("Got unexpected transaction", transList.isEmpty());
        assertFalse("Missing expected event", eventList.isEmpty());
      }
      
      if(alarmUpdateType == AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE){
        // Counts must match exactly, so an extra transaction fails the test even if every expected
        // alarm is found.
        assertEquals("Wrong number of transactions; ", committedOrPublished.size(), transList.size());
        for(Alarm alarm : committedOrPublished){
          boolean found = false;
          AbstractTransaction abstractTransaction;
          Iterator<AbstractTransaction> it = transList.iterator();
          while(it.hasNext()){
            abstractTransaction = it.next();
            // Every captured transaction is cast to AlarmTransaction; a transaction of another
            // kind would end the test with a ClassCastException.
            AlarmTransaction alarmTransaction = (AlarmTransaction)abstractTransaction;
            // Matched by sequence number rather than identity, so a replacement alarm carrying the
            // same sequence number counts as found.
            if(alarmTransaction.getId() == alarm.getAlarmSequenceNumber()){
              found = true;
              break;
            }
          }
          assertTrue("Missing transaction for alarm " + alarm, found);
        }
      }

      if(alarmUpdateType == AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE || alarmUpdateType == AlarmUpdateType.PUBLISHABLE_UPDATE){
        // Both publishing update types require one event per listed alarm; for example, after
        // raising alarm2 without acknowledgement one event carrying alarm2 is expected.
        assertEquals("Wrong number of events; ", committedOrPublished.size(), eventList.size());
        for(Alarm alarm : committedOrPublished){
          boolean found = false;
          ADKEvent adkEvent;
          Iterator<ADKEvent> it = eventList.iterator();
          while(it.hasNext()){
            adkEvent = it.next();
            // Event data is cast to Alarm, so every captured event must carry an alarm.
            Alarm alarmFromEvent = (Alarm)adkEvent.getEventData();
            if(alarmFromEvent.getAlarmSequenceNumber() == alarm.getAlarmSequenceNumber()){
              found = true;
              break;
            }
          }
          assertTrue("Missing event for alarm " + alarm, found);
        }
      }
    }    
    List<Alarm> alarmList = dataKeyAlarms.getAlarms();
    // The size check catches extra held alarms, which the per-alarm search below cannot; an empty
    // retained list means nothing may be held.
    assertEquals("Wrong number of alarms in DataKeyAlarms; ", retained.length, dataKeyAlarms.size());
    for(Alarm expectedAlarm : retained){
      boolean found = false;
      for(Alarm alarm : alarmList){
        if(expectedAlarm.getAlarmSequenceNumber() == alarm.getAlarmSequenceNumber()){
          found = true;
          break;
        }
      }
      assertTrue("Missing alarm " + expectedAlarm, found);
    }

    // Emptying the lists here makes the next check cover only the calls made after this one.
    clearLists();
  }
}
