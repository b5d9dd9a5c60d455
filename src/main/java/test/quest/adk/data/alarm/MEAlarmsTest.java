/*
 * Exercises MEAlarms, the per-entity alarm store, by raising, clearing, marking, acknowledging,
 * deleting and reloading alarms against mocked rules and a mocked persister. Each test then checks
 * which alarms remain, the maximum severity MEAlarms tracks, and the events it publishes. The test
 * class registers itself with the event service for alarm, alarm-deleted and status events, and
 * handleEvent appends each one to eventList and counts the alarm events. Tests therefore poll that
 * counter with a timeout before asserting on the list. The @Before method builds four mocked rules
 * with fixed definition paths, a TestAlarmOwner that records the last severity it is told about,
 * and fresh fixtures. Each test constructs its own MEAlarms from these, and the @After method
 * stops the environment.
 */
package test.quest.adk.data.alarm;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmAndState;
import com.raldaro.adk.data.alarm.AlarmOwner;
import com.raldaro.adk.data.alarm.AlarmType;
import com.raldaro.adk.data.alarm.AlarmUpdateType;
import com.raldaro.adk.data.alarm.DataPersister;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.data.alarm.MEAlarms;
import com.raldaro.adk.data.store.ssr.SSRService;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.me.PublishedState;
import com.raldaro.adk.runtime.me.State;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.service.event.ADKEvent;
import com.raldaro.adk.runtime.service.event.ADKEventException;
import com.raldaro.adk.runtime.service.event.ADKEventHandler;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.runtime.service.event.EventType;
import com.raldaro.adk.util.Condition;
import com.raldaro.adk.util.Filter;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.AlarmFixture;
import test.quest.fixtures.EnhancedExpectations;
import test.quest.fixtures.UnitTestEnvironment;
import test.quest.fixtures.UnitTestUtilities;

/**
 * The test instance doubles as the event handler, so events published by any MEAlarms built here
 * land in this object's eventList. The mock, checking and assert helpers used without
 * qualification come from MockBaseClass, since no static imports are declared.
 */
public class MEAlarmsTest extends MockBaseClass implements ADKEventHandler
{
  /**
   * Supplies the thread service, event service and data service that every MEAlarms here is built
   * on; it is stopped after each test in stopEnvironment.
   */
  private UnitTestEnvironment  env = new UnitTestEnvironment();
  /**
   * Taken from env in setUp and passed to every MEAlarms, so alarms raised in a test are published
   * through the same service this class listens to.
   */
  private EventService         eventManager;
  /**
   * Holds every event delivered to handleEvent, of all three registered types, in arrival order;
   * checkEvent and the size assertions depend on that order.
   */
  private List<ADKEvent>       eventList  = new ArrayList<ADKEvent>();
  private DataService          dataService;
  private SSRService           ssrService;
  private AlarmOwner           alarmOwner;
  /**
   * Four mocked rules, indexed 0 to 3, each answering getDefinitionPath with a path ending in
   * RULE=rule plus its index. The array reference is final, but its slots are refilled with new
   * mocks in every setUp.
   */
  private final Rule[]         rule       = new Rule[4];
  /**
   * Alarm builders used only by testAlarmRaising2; setupFixtureWithNoAck gives each one the
   * definition of the rule with the same index.
   */
  private AlarmFixture[]       alarmFixture = new AlarmFixture[2];
  /**
   * Counts only ALARM_EVENT deliveries and is read by the polling conditions in the tests. It is
   * volatile so a condition polled on the test thread sees increments made inside handleEvent.
   */
  private volatile int         alarmEventCount;
  /**
   * Mocked persister passed to every MEAlarms; only testReadPersistedAlarms sets expectations on
   * it.
   */
  private DataPersister        alarmPersister;
  
  /**
   * Stub owner handed to MEAlarms in most tests. It reports the entity name "Test" and SSR as
   * disabled, keeps the last severity passed to severityChanged so tests can compare it with
   * MEAlarms.getMaxSeverity, returns null for every rule-definition lookup and ignores the clear
   * and delete callbacks.
   */
  private static class TestAlarmOwner implements
                                     AlarmOwner
  {
    /**
     * Starts at NORMAL, the same value the tests expect from a freshly built MEAlarms, so both
     * views agree before any alarm is raised.
     */
    Severity maxSeverity = Severity.NORMAL;

    @Override
    public String getMonitoredEntityName()
    {
      return "Test";
    }

    @Override
    public boolean isSSREnabled()
    {
      return false;
    }

    public Severity getMaxSeverity()
    {
      return maxSeverity;
    }

    @Override
    public void severityChanged(Severity maxSeverity, long timestamp, boolean commitState)
    {
      this.maxSeverity = maxSeverity;
    }

    @Override
    public void setPreviousSeverityForRule(Alarm pAlarm)
    {
    }

    /**
     * Returns null for any path, so MEAlarms sees no runtime definition for any rule owned by this
     * stub.
     */
    @Override
    public RuntimeDefinition findRuleRuntimeDefinition(DefinitionPath rulePath)
    {
      return null;
    }

    @Override
    public void alarmCleared(Alarm pAlarm)
    {
    }

    @Override
    public void alarmConditionCleared(Alarm pAlarm)
    {
    }

    @Override
    public void alarmDeleted(Alarm pAlarm)
    {
    }
  }
  
  @Before
  public void createConfigStore() throws ADKException
  {
    makeTestThreadSafe();
    // Creates the thread service with a single placeholder property before the event and data
    // services are read from env below.
    env.getOrCreateThreadService(new Property("x","y"));

    eventManager = env.getEventService();
    // Three registrations follow, one per event type. STATUS_EVENT is included so that unexpected
    // status events would also show up in eventList and break the size checks.
    eventManager.registerEventHandler(this, EventType.ALARM_EVENT);
    eventManager.registerEventHandler(this, EventType.ALARM_DELETED_EVENT);
    eventManager.registerEventHandler(this, EventType.STATUS_EVENT);
    // Empties the list so a test counts only the events its own MEAlarms produces.
    eventList.clear();
    
    dataService = env.getDataService();
    // Mocked with no expectations set here, so no test in this class expects MEAlarms to call it.
    ssrService = mock(SSRService.class);
    alarmOwner = new TestAlarmOwner();
    // Each rule mock gets its own name so failure messages can tell the four apart.
    rule[0] = mock(Rule.class, "rule0");
    rule[1] = mock(Rule.class, "rule1");
    rule[2] = mock(Rule.class, "rule2");
    rule[3] = mock(Rule.class, "rule3");
    alarmFixture[0] = new AlarmFixture();
    alarmFixture[1] = new AlarmFixture();
    alarmPersister = mock(DataPersister.class);
    
    // Gives every rule its isEventRule, isRequiringAcknowledgement and getDefinitionPath answers
    // before any test uses them.
    for (int ri = 0; ri < rule.length; ri++)
      setupRule(ri);
  }

  @After
  public void stopEnvironment()
  {
    if (env != null)
      env.stop();
  }
  
  @Test
  public void testConstructor()
  {
    MEAlarms meAlarms = new MEAlarms(eventManager, dataService, ssrService, alarmOwner, alarmPersister);
    assertNotNull("MEAlarms should have been created", meAlarms);
  }

  @Test(expected = AssertionError.class)
  public void testNullAlarmRaising()
  {
    MEAlarms meAlarms = new MEAlarms(eventManager, dataService, ssrService, alarmOwner, alarmPersister);
    meAlarms.raiseOutageAlarm(rule[0], null, null, false);
  }
  
  @Test
  public void testAlarmRaising() throws ADKException
  {
    MEAlarms meAlarms = new MEAlarms(eventManager, dataService, ssrService, alarmOwner, alarmPersister);
    // Arguments are the rule definition built from rule0's path, the alarm type, the severity, a
    // null key, the error code, the error text, the value, its data type and the detail text. The
    // null key is why lookups pass null as the second argument.
    Alarm alarm = new Alarm(
        AlarmFixture.createRuleDefinition(rule[0].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.INFORMATION,
        null,
        "11",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail");
    // The first raise for this path and key stores the alarm and publishes the first alarm event.
    meAlarms.raise(rule[0], alarm, false);
    // The accessor reads MEAlarms' internal store by rule path and key; passing null for the key
    // matches the alarm raised with a null KeyPair.
    MEAlarms.AlarmsTestAccessor testAccessor = meAlarms.getTestAccessor();
    assertNotNull("Alarm should have been stored",
                  testAccessor.getAlarm(rule[0].getDefinitionPath(), null));
    assertEquals("Wrong alarm stored;",
                 alarm,
                 testAccessor.getAlarm(rule[0].getDefinitionPath(), null));
    Alarm alarm2 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[0].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.INFORMATION,
        null,
        "12",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail2");
    // Marked as an insignificant update, so this alarm replaces the stored one without adding an
    // alarm event; the count assertion below relies on that.
    alarm2.getTestAccessor().setUpdateType(AlarmUpdateType.INSIGNIFICANT_UPDATE);
    meAlarms.raise(rule[0], alarm2, false);
    assertEquals("Wrong alarm stored;",
                 alarm2,
                 testAccessor.getAlarm(rule[0].getDefinitionPath(), null));
    Alarm alarm3 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[0].getDefinitionPath(),  "", null, false, false),
        AlarmType.RULE,
        Severity.INFORMATION,
        null,
        "13",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail3");
    // Same as alarm2: it replaces the stored alarm but publishes no event of its own.
    alarm3.getTestAccessor().setUpdateType(AlarmUpdateType.INSIGNIFICANT_UPDATE);
    meAlarms.raise(rule[0], alarm3, false);
    assertEquals("Wrong alarm stored;",
                 alarm3,
                 testAccessor.getAlarm(rule[0].getDefinitionPath(), null));
    // HIGH severity with the update type left unset, so this raise publishes the second event. The
    // expected count is therefore 2: one event from alarm, none from alarm2 and alarm3, one from
    // alarm4.
    Alarm alarm4 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[0].getDefinitionPath(),  "", null, false, false),
        AlarmType.RULE,
        Severity.HIGH,
        null,
        "14",
        "error text4",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail4");
    meAlarms.raise(rule[0], alarm4, false);
    assertEquals("Wrong alarm stored;",
                 alarm4,
                 testAccessor.getAlarm(rule[0].getDefinitionPath(), null));
    // Polls until both expected alarm events have been counted, with 2000 as the timeout argument.
    UnitTestUtilities.waitForCondition(new Condition()
    {
      @Override
      public boolean isTrue()
      {
        return alarmEventCount == 2;
      }
    }, 2000);
    // The total list size must also be 2, so no status or deleted event may have been published by
    // these raises.
    assertEquals("Wrong number of events", 2, eventList.size());
    assertEquals("Wrong number of alarm events", 2, getAlarmEvents().size());
  }

  @Test
  public void testAlarmRaising2() throws ADKException
  {
    MEAlarms meAlarms = new MEAlarms(eventManager, dataService, ssrService, alarmOwner, alarmPersister);
    // Both fixtures must be bound to their rules before buildAlarm, since each alarm takes its
    // rule definition from the fixture.
    setupFixtureWithNoAck(0);
    setupFixtureWithNoAck(1);
    
    // Each setter returns the fixture, so the chain sets severity, code and texts and buildAlarm
    // produces an alarm for rule0's definition.
    Alarm alarm1 = 
      alarmFixture[0]
      .setSeverity(Severity.INFORMATION)
      .setErrorCode("11")
      .setErrorText("error text")
      .setDetailText("detail")
      .buildAlarm();
    meAlarms.raise(rule[0], alarm1, false);
    MEAlarms.AlarmsTestAccessor testAccessor = meAlarms.getTestAccessor();
    assertNotNull("Alarm should have been stored", testAccessor.getAlarm(rule[0].getDefinitionPath(), null));
    assertEquals("Wrong alarm stored;",
                 alarm1,
                 testAccessor.getAlarm(rule[0].getDefinitionPath(),  null));
    
    // Same values as alarm1 but built from the second fixture, so it belongs to rule1 and is
    // stored under a different path.
    Alarm alarm2 =
      alarmFixture[1]
      .setSeverity(Severity.INFORMATION)
      .setErrorCode("11")
      .setErrorText("error text")
      .setDetailText("detail")
      .buildAlarm();
    meAlarms.raise(rule[1], alarm2, false);
    assertEquals("Wrong alarm stored;",
                 alarm2,
                 testAccessor.getAlarm(rule[1].getDefinitionPath(), null));
    
    // clearing alarm1 (rule[0]) must leave the alarm on rule[1] in place
    assertEquals("Expected alarm1 to be left alone;", alarm1, meAlarms.getLatestAlarm(rule[0].getDefinitionPath(), null));
    // Clears by the alarm object, which removes only the entry for rule0's path and null key.
    meAlarms.clear(alarm1);
    // The rule1 entry must still be present, which shows the clear was scoped to alarm1's path.
    assertNotNull("Wrong alarm cleared;",
        testAccessor.getAlarm(rule[1].getDefinitionPath(), null));
  }
  
  /**
   * Returns only ALARM_EVENT entries from eventList, in their arrival order, so tests can count
   * and index alarm events apart from status and deleted events.
   */
  private List<ADKEvent> getAlarmEvents()
  {
    return CollectionUtils.filterCollection(eventList,
      new Filter<ADKEvent>()
      {
        @Override
        public boolean matches(ADKEvent adkEvent)
        {
          return adkEvent.getEventType() == EventType.ALARM_EVENT;
        }
      });
  }

  @Test
  public void testRaiseMonitoredEntityAlarm() throws ADKException
  {
    MEAlarms meAlarms = new MEAlarms(eventManager, dataService, ssrService, alarmOwner, alarmPersister);
    // Stored under rule0 with a null key at INFORMATION.
    meAlarms.raise(rule[0],
        new Alarm(
            AlarmFixture.createRuleDefinition(rule[0].getDefinitionPath(), "", null, false, false),
            AlarmType.RULE,
            Severity.INFORMATION,
            null,
            "11",
            "error text",
            Double.valueOf(3.3),
            DataType.DOUBLE,
            "detail"), false
        );
    // Stored under rule1 with key1 at HIGH, the highest severity in this test.
    meAlarms.raise(rule[1],
        new Alarm(
            AlarmFixture.createRuleDefinition(rule[1].getDefinitionPath(), "", null, false, false),
            AlarmType.RULE,
            Severity.HIGH,
            new KeyPair("key1"),
            "11",
            "error text",
            Double.valueOf(3.3),
            DataType.DOUBLE,
            "detail"), false
        );
    meAlarms.raise(rule[2],
        new Alarm(
            AlarmFixture.createRuleDefinition(rule[2].getDefinitionPath(), "", null, false, false),
            AlarmType.RULE,
            Severity.LOW,
            new KeyPair("key1"),
            "11",
            "error text",
            Double.valueOf(3.3),
            DataType.DOUBLE,
            "detail"), false
        );
    // Same rule as the previous raise but a different key, so it is stored beside the rule2/key1
    // alarm instead of replacing it.
    meAlarms.raise(rule[2],
        new Alarm(
            AlarmFixture.createRuleDefinition(rule[2].getDefinitionPath(), "", null, false, false),
            AlarmType.RULE,
            Severity.MEDIUM,
            new KeyPair("key0"),
            "11",
            "error text 2",
            Double.valueOf(3.3),
            DataType.DOUBLE,
            "detail"), false
        );
    // Four entries: rule0 with no key, rule1 with key1, rule2 with key1 and rule2 with key0.
    assertEquals("Wrong number of alarms;" ,4, meAlarms.getAlarmCount());
    // HIGH comes from the rule1 alarm; the others are INFORMATION, LOW and MEDIUM.
    assertEquals("Wrong maximum severity:", Severity.HIGH, meAlarms.getMaxSeverity());
    meAlarms.clearAll();
    // With no alarms left the maximum falls back to NORMAL, the same value a new MEAlarms reports.
    assertEquals("Wrong maximum severity:", Severity.NORMAL, meAlarms.getMaxSeverity());
    // Raising after clearAll must work again, and the count of 1 shows that none of the cleared
    // alarms came back.
    meAlarms.raise(rule[0],
        new Alarm(
            AlarmFixture.createRuleDefinition(rule[0].getDefinitionPath(), "", null, false, false),
            AlarmType.RULE,
            Severity.MEDIUM,
            new KeyPair("key0"),
            "11",
            "error text 2",
            Double.valueOf(3.3),
            DataType.DOUBLE,
            "detail"), false
        );
    assertEquals("Wrong number of alarms after raiseMonitoredEntityAlarm();",
        1, meAlarms.getAlarmCount());
  }

  @Test
  public void testRaiseMonitoredEntityAlarm2() throws ADKException
  {
    MEAlarms meAlarms = new MEAlarms(eventManager, dataService, ssrService, alarmOwner, alarmPersister);
    meAlarms.raise(rule[0],
        new Alarm(
            AlarmFixture.createRuleDefinition(rule[0].getDefinitionPath(), "", null, false, false),
            AlarmType.RULE,
            Severity.INFORMATION,
            null,
            "11",
            "error text",
            Double.valueOf(3.3),
            DataType.DOUBLE,
            "detail"), false
        );
    meAlarms.raise(rule[1],
        new Alarm(
            AlarmFixture.createRuleDefinition(rule[1].getDefinitionPath(), "", null, false, false),
            AlarmType.RULE,
            Severity.HIGH,
            new KeyPair("key1"),
            "11",
            "error text",
            Double.valueOf(3.3),
            DataType.DOUBLE,
            "detail"), false
        );
    meAlarms.raise(rule[2],
        new Alarm(
            AlarmFixture.createRuleDefinition(rule[2].getDefinitionPath(), "", null, false, false),
            AlarmType.RULE,
            Severity.LOW,
            new KeyPair("key1"),
            "11",
            "error text",
            Double.valueOf(3.3),
            DataType.DOUBLE,
            "detail"), false
        );
    meAlarms.raise(rule[2],
        new Alarm(
            AlarmFixture.createRuleDefinition(rule[2].getDefinitionPath(), "", null, false, false),
            AlarmType.RULE,
            Severity.MEDIUM,
            new KeyPair("key0"),
            "11",
            "error text 2",
            Double.valueOf(3.3),
            DataType.DOUBLE,
            "detail"), false
        );
    // rule0 already holds an alarm with a null key; key0 makes this a separate entry, bringing the
    // count to 5.
    meAlarms.raise(rule[0],
        new Alarm(
            AlarmFixture.createRuleDefinition(rule[0].getDefinitionPath(), "", null, false, false),
            AlarmType.RULE,
            Severity.MEDIUM,
            new KeyPair("key0"),
            "11",
            "error text 2",
            Double.valueOf(3.3),
            DataType.DOUBLE,
            "detail"), false
        );
    // Five entries: rule0 with no key, rule0 with key0, rule1 with key1, rule2 with key1 and rule2
    // with key0.
    assertEquals("Wrong number of alarms;" ,5, meAlarms.getAlarmCount());
    meAlarms.clearAll();
    meAlarms.raise(rule[0],
        new Alarm(
            AlarmFixture.createRuleDefinition(rule[0].getDefinitionPath(), "", null, false, false),
            AlarmType.RULE,
            Severity.MEDIUM,
            new KeyPair("key0"),
            "11",
            "error text 2",
            Double.valueOf(3.3),
            DataType.DOUBLE,
            "detail"), false
        );
    assertEquals("Wrong number of alarms after raiseMonitoredEntityAlarm();" ,
        1, meAlarms.getAlarmCount());
  }

  @Test
  public void testClearAll() throws ADKException
  {
    MEAlarms meAlarms = new MEAlarms(eventManager, dataService, ssrService, alarmOwner,  alarmPersister);
    Alarm alarm = new Alarm(
        AlarmFixture.createRuleDefinition(rule[0].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.INFORMATION,
        null,
        "11",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail");
    meAlarms.raise(rule[0], alarm, false);
    MEAlarms.AlarmsTestAccessor testAccessor = meAlarms.getTestAccessor();

    Alarm alarm2 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[1].getDefinitionPath(),  "", null, false, false),
        AlarmType.RULE,
        Severity.INFORMATION,
        null,
        "12",
        "error text2",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail2");
    meAlarms.raise(rule[1], alarm2, false);
    Alarm alarm3 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[2].getDefinitionPath(),  "", null, false, false),
        AlarmType.RULE,
        Severity.INFORMATION,
        null,
        "13",
        "error text3",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail3");
    meAlarms.raise(rule[2], alarm3, false);
    Alarm alarm4 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[3].getDefinitionPath(),  "", null, false, false),
        AlarmType.RULE,
        Severity.HIGH,
        null,
        "14",
        "error text4",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail4");
    meAlarms.raise(rule[3], alarm4, false);
    assertNotNull("Alarm should have been stored", testAccessor.getAlarm(rule[0].getDefinitionPath(), null));
    assertEquals("Wrong alarm stored;",
                 alarm,
                 testAccessor.getAlarm(rule[0].getDefinitionPath(), null));
    assertEquals("Wrong alarm stored;",
                 alarm2,
                 testAccessor.getAlarm(rule[1].getDefinitionPath(), null));
    assertEquals("Wrong alarm stored;",
                 alarm3,
                 testAccessor.getAlarm(rule[2].getDefinitionPath(), null));
    assertEquals("Wrong alarm stored;",
                 alarm4,
                 testAccessor.getAlarm(rule[3].getDefinitionPath(), null));
    // Waits for the four raise events before clearing, so the counts before and after clearAll can
    // be told apart.
    UnitTestUtilities.waitForCondition(new Condition()
    {
      @Override
      public boolean isTrue()
      {
        return alarmEventCount == 4;
      }
    }, 2000);
    assertEquals("Wrong number of alarm events", 4, getAlarmEvents().size());
    // Index 3 is the fourth alarm event, the one from the last raise.
    assertEquals("Wrong alarm event type", EventType.ALARM_EVENT, getAlarmEvents().get(3).getEventType());
    // Clearing the four stored alarms is expected to publish four more alarm events, giving 4*2 =
    // 8.
    meAlarms.clearAll();
    UnitTestUtilities.waitForCondition(new Condition()
    {
      @Override
      public boolean isTrue()
      {
        return alarmEventCount == 4*2;
      }
    }, 2000);
    assertEquals("Wrong number of alarm events", 4*2, getAlarmEvents().size());
    // Index 4 is the first alarm event published by clearAll, since indices 0 to 3 came from the
    // raises.
    assertEquals("Wrong alarm event type", EventType.ALARM_EVENT, getAlarmEvents().get(4).getEventType());
  }

  @Test
  public void testClearAllWithoutSeverityCheck() throws ADKException
  {
    MEAlarms meAlarms = new MEAlarms(eventManager, dataService, ssrService, alarmOwner,  alarmPersister);
    Alarm alarm = new Alarm(
        AlarmFixture.createRuleDefinition(rule[0].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.INFORMATION,
        null,
        "11",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail");
    meAlarms.raise(rule[0], alarm, false);
    MEAlarms.AlarmsTestAccessor testAccessor = meAlarms.getTestAccessor();

    Alarm alarm2 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[1].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.INFORMATION,
        null,
        "12",
        "error text2",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail2");
    meAlarms.raise(rule[1], alarm2, false);
    Alarm alarm3 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[2].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.INFORMATION,
        null,
        "13",
        "error text3",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail3");
    meAlarms.raise(rule[2], alarm3, false);
    Alarm alarm4 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[3].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.HIGH,
        null,
        "14",
        "error text4",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail4");
    meAlarms.raise(rule[3], alarm4, false);
    assertNotNull("Alarm should have been stored", testAccessor.getAlarm(rule[0].getDefinitionPath(), null));
    assertEquals("Wrong alarm stored;",
                 alarm,
                 testAccessor.getAlarm(rule[0].getDefinitionPath(), null));
    assertEquals("Wrong alarm stored;",
                 alarm2,
                 testAccessor.getAlarm(rule[1].getDefinitionPath(), null));
    assertEquals("Wrong alarm stored;",
                 alarm3,
                 testAccessor.getAlarm(rule[2].getDefinitionPath(), null));
    assertEquals("Wrong alarm stored;",
                 alarm4,
                 testAccessor.getAlarm(rule[3].getDefinitionPath(), null));
    UnitTestUtilities.waitForCondition(new Condition()
    {
      @Override
      public boolean isTrue()
      {
        return alarmEventCount == 4;
      }
    }, 2000);
    assertEquals("Wrong number of alarm events", 4, getAlarmEvents().size());
    assertEquals("Wrong alarm event type", EventType.ALARM_EVENT, getAlarmEvents().get(3).getEventType());
    
    // Expected to publish one alarm event for each of the four cleared alarms, exactly as clearAll
    // does.
    meAlarms.clearAllWithoutSeverityCheck();
    UnitTestUtilities.waitForCondition(new Condition()
    {
      @Override
      public boolean isTrue()
      {
        return alarmEventCount == 4*2;
      }
    }, 2000);
    assertEquals("Wrong number of alarm events", 4*2, getAlarmEvents().size());
    assertEquals("Wrong alarm event type", EventType.ALARM_EVENT, getAlarmEvents().get(4).getEventType());
  }

  @Test
  public void testClearAlarm() throws ADKException
  {
    MEAlarms meAlarms = new MEAlarms(eventManager, dataService, ssrService, alarmOwner,  alarmPersister);
    Alarm alarm = new Alarm(
        AlarmFixture.createRuleDefinition(rule[0].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.INFORMATION,
        null,
        "11",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail");
    meAlarms.raise(rule[0], alarm, false);
    MEAlarms.AlarmsTestAccessor testAccessor = meAlarms.getTestAccessor();

    Alarm alarm2 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[1].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.INFORMATION,
        null,
        "12",
        "error text2",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail2");
    meAlarms.raise(rule[1], alarm2, false);
    Alarm alarm3 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[2].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.INFORMATION,
        null,
        "13",
        "error text3",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail3");
    meAlarms.raise(rule[2], alarm3, false);
    Alarm alarm4 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[3].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.HIGH,
        null,
        "14",
        "error text4",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail4");
    meAlarms.raise(rule[3], alarm4, false);
    assertNotNull("Alarm should have been stored", testAccessor.getAlarm(rule[0].getDefinitionPath(), null));
    assertEquals("Wrong alarm stored;",
                 alarm,
                 testAccessor.getAlarm(rule[0].getDefinitionPath(), null));
    assertEquals("Wrong alarm stored;",
                 alarm2,
                 testAccessor.getAlarm(rule[1].getDefinitionPath(), null));
    assertEquals("Wrong alarm stored;",
                 alarm3,
                 testAccessor.getAlarm(rule[2].getDefinitionPath(), null));
    assertEquals("Wrong alarm stored;",
                 alarm4,
                 testAccessor.getAlarm(rule[3].getDefinitionPath(), null));

    // By rule definition path
    meAlarms.clear(rule[1].getDefinitionPath(), null);
    assertNotNull("Alarm should not have been cleared", testAccessor.getAlarm(rule[0].getDefinitionPath(), null));
    // After each clear every other entry is checked as well, so a clear that removed too much
    // would also fail.
    assertNull("Alarm should have been cleared", testAccessor.getAlarm(rule[1].getDefinitionPath(), null));
    assertNotNull("Alarm should not have been cleared", testAccessor.getAlarm(rule[2].getDefinitionPath(), null));
    assertNotNull("Alarm should not have been cleared", testAccessor.getAlarm(rule[3].getDefinitionPath(), null));
    meAlarms.clear(rule[2].getDefinitionPath(), null);
    assertNotNull("Alarm should not have been cleared", testAccessor.getAlarm(rule[0].getDefinitionPath(), null));
    assertNull("Alarm should have been cleared", testAccessor.getAlarm(rule[1].getDefinitionPath(), null));
    assertNull("Alarm should have been cleared", testAccessor.getAlarm(rule[2].getDefinitionPath(), null));
    assertNotNull("Alarm should not have been cleared", testAccessor.getAlarm(rule[3].getDefinitionPath(), null));

    // By alarm itself
    meAlarms.clear(alarm4);
    assertNotNull("Alarm should not have been cleared", testAccessor.getAlarm(rule[0].getDefinitionPath(), null));
    assertNull("Alarm should have been cleared", testAccessor.getAlarm(rule[1].getDefinitionPath(), null));
    assertNull("Alarm should have been cleared", testAccessor.getAlarm(rule[2].getDefinitionPath(), null));
    assertNull("Alarm should have been cleared", testAccessor.getAlarm(rule[3].getDefinitionPath(), null));
  }

  @Test
  public void testAlarmCountAndIterator() throws ADKException
  {
    MEAlarms meAlarms = new MEAlarms(eventManager, dataService, ssrService, alarmOwner,  alarmPersister);
    Alarm alarm1 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[0].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.INFORMATION,
        null,
        "11",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail");
    meAlarms.raise(rule[0], alarm1, false);
    MEAlarms.AlarmsTestAccessor testAccessor = meAlarms.getTestAccessor();

    Alarm alarm2 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[1].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.INFORMATION,
        null,
        "12",
        "error text2",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail2");
    meAlarms.raise(rule[1], alarm2, false);
    
    Alarm alarm3 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[2].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.INFORMATION,
        null,
        "13",
        "error text3",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail3");
    meAlarms.raise(rule[2], alarm3, false);
    
    Alarm alarm4 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[3].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.HIGH,
        null,
        "14",
        "error text4",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail4");
    meAlarms.raise(rule[3], alarm4, false);
    assertNotNull("Alarm should have been stored", testAccessor.getAlarm(rule[0].getDefinitionPath(), null));
    assertEquals("Wrong alarm stored;",
                 alarm1,
                 testAccessor.getAlarm(rule[0].getDefinitionPath(), null));
    assertEquals("Wrong alarm stored;",
                 alarm2,
                 testAccessor.getAlarm(rule[1].getDefinitionPath(), null));
    assertEquals("Wrong alarm stored;",
                 alarm3,
                 testAccessor.getAlarm(rule[2].getDefinitionPath(), null));
    assertEquals("Wrong alarm stored;",
                 alarm4,
                 testAccessor.getAlarm(rule[3].getDefinitionPath(), null));
    assertEquals("Wrong number of alarms stored", 4, meAlarms.getAlarmCount());
    
    boolean found1 = false;
    boolean found2 = false;
    boolean found3 = false;
    boolean found4 = false;
    // Uses equals and ignores position, so any order returned by getAlarms passes as long as all
    // four are present.
    for (Alarm alarm : meAlarms.getAlarms())
    {
      if (alarm.equals(alarm1))
        found1 = true;
      if (alarm.equals(alarm2))
        found2 = true;
      if (alarm.equals(alarm3))
        found3 = true;
      if (alarm.equals(alarm4))
        found4 = true;
    }

    assertTrue("MEAlarms.getAlarms() failed to return all alarms",
        found1 && found2 && found3 && found4);
  }

  @Test
  public void testMarkAndClearAlarms() throws ADKException
  {
    MEAlarms meAlarms = new MEAlarms(eventManager, dataService, ssrService, alarmOwner,  alarmPersister);
    MEAlarms.AlarmsTestAccessor testAccessor = meAlarms.getTestAccessor();
    // The keys one, two and three keep the three rule0 alarms apart; they are looked up later by
    // the plain strings "one", "two" and "three".
    Alarm alarm1 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[0].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.INFORMATION,
        new KeyPair("one"),
        "11",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail");
    meAlarms.raise(rule[0], alarm1, false);
    Alarm alarm2 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[0].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.INFORMATION,
        new KeyPair("two"),
        "12",
        "error text2",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail2");
    meAlarms.raise(rule[0], alarm2, false);
    Alarm alarm3 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[0].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.INFORMATION,
        new KeyPair("three"),
        "13",
        "error text3",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail3");
    meAlarms.raise(rule[0], alarm3, false);
    Alarm alarm4 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[1].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.HIGH,
        null,
        "14",
        "error text4",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail4");
    meAlarms.raise(rule[1], alarm4, false);
    
    assertTrue("Alarm1 should be active", alarm1.isActive());
    assertTrue("Alarm2 should be active", alarm2.isActive());
    assertTrue("Alarm3 should be active", alarm3.isActive());
    assertTrue("Alarm4 should be active", alarm4.isActive());

    // Changes the active flag on the stored alarm objects themselves, as the next assertions read
    // isActive on the test's own references.
    meAlarms.markAllAlarmsAsInactive(rule[0].getDefinitionPath());
    
    assertFalse("Alarm1 should be inactive", alarm1.isActive());
    assertFalse("Alarm2 should be inactive", alarm2.isActive());
    assertFalse("Alarm3 should be inactive", alarm3.isActive());
    // alarm4 is on rule1, outside the marked path, so it stays active.
    assertTrue("Alarm4 should be active", alarm4.isActive());
    
    // Removes only alarms that are both under rule0's path and inactive, so it must come after the
    // marking step.
    meAlarms.clearAllInactiveAlarms(rule[0].getDefinitionPath());
    assertNull("Alarm should have been cleared", testAccessor.getAlarm(rule[0].getDefinitionPath(), "one"));
    assertNull("Alarm should have been cleared", testAccessor.getAlarm(rule[0].getDefinitionPath(), "two"));
    assertNull("Alarm should have been cleared", testAccessor.getAlarm(rule[0].getDefinitionPath(), "three"));
    assertNotNull("Alarm should have not been cleared", testAccessor.getAlarm(rule[1].getDefinitionPath(), null));
    // HIGH is alarm4's severity, so the maximum is recomputed from what remains and not left at an
    // older value.
    assertEquals("", Severity.HIGH, meAlarms.getMaxSeverity());
  }

  @Test
  public void testClearAllByPath() throws ADKException
  {
    MEAlarms meAlarms = new MEAlarms(eventManager, dataService, ssrService, alarmOwner,  alarmPersister);
    MEAlarms.AlarmsTestAccessor testAccessor = meAlarms.getTestAccessor();
    Alarm alarm1 = new Alarm(
        AlarmFixture.createRuleDefinition (rule[0].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.INFORMATION,
        new KeyPair("one"),
        "11",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail");
    meAlarms.raise(rule[0], alarm1, false);
    Alarm alarm2 = new Alarm(
        AlarmFixture.createRuleDefinition (rule[0].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.INFORMATION,
        new KeyPair("two"),
        "12",
        "error text2",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail2");
    meAlarms.raise(rule[0], alarm2, false);
    Alarm alarm3 = new Alarm(
        AlarmFixture.createRuleDefinition (rule[0].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.INFORMATION,
        new KeyPair("three"),
        "13",
        "error text3",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail3");
    meAlarms.raise(rule[0], alarm3, false);
    Alarm alarm4 = new Alarm(
        AlarmFixture.createRuleDefinition (rule[1].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.HIGH,
        null,
        "14",
        "error text4",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail4");
    meAlarms.raise(rule[1], alarm4, false);
    
    meAlarms.clearAllAlarms(rule[0].getDefinitionPath());
    assertNull("Alarm should have been cleared", testAccessor.getAlarm(rule[0].getDefinitionPath(), "one"));
    assertNull("Alarm should have been cleared", testAccessor.getAlarm(rule[0].getDefinitionPath(), "two"));
    assertNull("Alarm should have been cleared", testAccessor.getAlarm(rule[0].getDefinitionPath(), "three"));
    assertNotNull("Alarm should have not been cleared", testAccessor.getAlarm(rule[1].getDefinitionPath(), null));
    // Only alarm4 at HIGH remains, so the maximum stays HIGH.
    assertEquals("", Severity.HIGH, meAlarms.getMaxSeverity());
  }
  
  @Test
  public void testDeleteAllExcept() throws ADKException
  {
    MEAlarms meAlarms = new MEAlarms(eventManager, dataService, ssrService, alarmOwner,  alarmPersister);

    Alarm alarm1 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[0].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.INFORMATION,
        new KeyPair("one"),
        "11",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail");
    meAlarms.raise(rule[0], alarm1, false);

    // PROCEDURE type, which shows that deleteAllAlarmsExcept removes alarms whatever their type.
    Alarm alarm2 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[1].getDefinitionPath(), "", null, false, false),
        AlarmType.PROCEDURE,
        Severity.INFORMATION,
        new KeyPair("two"),
        "12",
        "error text2",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail2");
    meAlarms.raise(rule[1], alarm2, false);
    Alarm alarm3 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[2].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.INFORMATION,
        new KeyPair("three"),
        "13",
        "error text3",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail3");
    meAlarms.raise(rule[2], alarm3, false);
    // Also on rule0 but with a null key, so it sits beside alarm1 and is the one alarm kept.
    Alarm alarm4 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[0].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.HIGH,
        null,
        "14",
        "error text4",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail4");
    meAlarms.raise(rule[0], alarm4, false);
    
    // Deletes every stored alarm except the one given, publishing a deleted event for each removed
    // alarm.
    meAlarms.getTestAccessor().deleteAllAlarmsExcept(alarm4);

    assertEquals("Wrong number of alarms remain after call to deleteAllAlarmsExcept;",
        1, meAlarms.getAlarmCount());
    Collection<Alarm> alarms = meAlarms.getAlarms();
    assertNotNull("Expected an Alarm list", alarms);
    assertTrue("Expect alarm4 to remain", alarms.contains(alarm4));

    MEAlarms.AlarmsTestAccessor testAccessor = meAlarms.getTestAccessor();
    assertNull("Alarm should have been deleted", testAccessor.getAlarm(rule[0].getDefinitionPath(), "one"));
    assertNull("Alarm should have been deleted", testAccessor.getAlarm(rule[1].getDefinitionPath(), "two"));
    assertNull("Alarm should have been deleted", testAccessor.getAlarm(rule[2].getDefinitionPath(), "three"));

    // Expects 3 + 4 = 7 events: four alarm events from the raises and three deleted events from
    // the deletion, with no extra alarm events.
    UnitTestUtilities.waitForCondition(new Condition()
    {
      @Override
      public boolean isTrue()
      {
        return eventList.size() == 3 + 4;
      }
    }, 2000);
    assertEquals("Wrong number of events", 3 + 4, eventList.size());
    // The first four events, indices 0 to 3, must be the raise events in any order.
    checkEvent(0, 0 + 4, EventType.ALARM_EVENT, alarm1);
    checkEvent(0, 0 + 4, EventType.ALARM_EVENT, alarm2);
    checkEvent(0, 0 + 4, EventType.ALARM_EVENT, alarm3);
    checkEvent(0, 0 + 4, EventType.ALARM_EVENT, alarm4);
    // Indices 4 to 6 must hold the three deleted events, in any order, after all the raise events.
    checkEvent(4, 3 + 4, EventType.ALARM_DELETED_EVENT, alarm2);
    checkEvent(4, 3 + 4, EventType.ALARM_DELETED_EVENT, alarm3);
    checkEvent(4, 3 + 4, EventType.ALARM_DELETED_EVENT, alarm1);
  }
  
  /**
   * Looks for an event of the given type whose data equals the expected alarm among eventList
   * indices from minIndex inclusive to maxIndex exclusive, and fails the test if none matches. For
   * example checkEvent(4, 7, ALARM_DELETED_EVENT, alarm2) inspects indices 4, 5 and 6. The cast
   * requires each inspected event to carry an Alarm, so it cannot span events that carry an
   * AlarmAndState.
   */
  private void checkEvent(int minIndex, int maxIndex, EventType eventType, Alarm expectedAlarm)
  {
    for (int i = minIndex; i < maxIndex; i++)
    {
      ADKEvent adkEvent = eventList.get(i);
      Alarm alarm = (Alarm) adkEvent.getEventData();
      if (adkEvent.getEventType()== eventType
          && alarm.equals(expectedAlarm))
         return;
    }
    fail("Failed to find event type " + eventType + " with alarm " + expectedAlarm);
  }
  
  @Test
  public void testGetMatchingAlarms() throws ADKException
  {
    MEAlarms meAlarms = new MEAlarms(eventManager, dataService, ssrService, alarmOwner,  alarmPersister);
    Alarm alarm1 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[0].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.INFORMATION,
        null,
        "11",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail");
    meAlarms.raise(rule[0], alarm1, false);

    Alarm alarm2 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[1].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.INFORMATION,
        null,
        "12",
        "error text2",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail2");
    meAlarms.raise(rule[1], alarm2, false);
    Alarm alarm3 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[2].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.INFORMATION,
        null,
        "13",
        "error text3",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail3");
    meAlarms.raise(rule[2], alarm3, false);
    Alarm alarm4 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[3].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.HIGH,
        null,
        "14",
        "error text4",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail4");
    meAlarms.raise(rule[3], alarm4, false);
    // Of the four stored codes 11, 12, 13 and 14, this filter accepts 11 and 13, so alarm1 and
    // alarm3 are expected. Every alarm raised here has a non-null error code.
    List<Alarm> matchingAlarms = meAlarms.getMatchingAlarms(new Filter<Alarm>()
    {
      @Override
      public boolean matches(Alarm alarm)
      {
        return alarm.getErrorCode().equals("11")
                || alarm.getErrorCode().equals("13");
      }
    });
    assertNotNull("Expected getMatchingAlarms to return a list", matchingAlarms);
    assertEquals("Wrong number of alarms ;", 2, matchingAlarms.size());
    assertTrue("Expected getMatchingAlarms to return alarm with error code 11", matchingAlarms.contains(alarm1));
    assertTrue("Expected getMatchingAlarms to return alarm with error code 13", matchingAlarms.contains(alarm3));

    // A filter that rejects everything must still yield a list, of size zero.
    matchingAlarms = meAlarms.getMatchingAlarms(new Filter<Alarm>()
    {
      @Override
      public boolean matches(Alarm alarm)
      {
        return false;
      }
    });
    assertNotNull("Expected getMatchingAlarms to return a list", matchingAlarms);
    assertEquals("Wrong number of alarms ;", 0, matchingAlarms.size());
  }

  @Test
  public void testGetPersistentAlarms() throws ADKException
  {
    MEAlarms meAlarms = new MEAlarms(eventManager, dataService, ssrService, alarmOwner,  alarmPersister);
    Alarm alarm1 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[0].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.INFORMATION,
        null,
        "11",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail");
    meAlarms.raise(rule[0], alarm1, false);

    // Raised at NORMAL severity; it is expected to be missing from the persistent alarms collected
    // below.
    Alarm alarm2 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[1].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.NORMAL,
        null,
        "12",
        "error text2",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail2");
    meAlarms.raise(rule[1], alarm2, false);
    
    Alarm alarm3 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[2].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.INFORMATION,
        null,
        "13",
        "error text3",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail3");
    meAlarms.raise(rule[2], alarm3, false);
    
    Alarm alarm4 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[3].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.HIGH,
        null,
        "14",
        "error text4",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail4");
    // Set before raising, so alarm4 is excluded from the persistent alarms even though it has the
    // highest severity.
    alarm4.setPersistent(false);
    meAlarms.raise(rule[3], alarm4, false);
    
    List<Alarm> alarms = new ArrayList<Alarm>();
    // Adds the results to the caller's list, so the list must be created beforehand; only alarm1
    // and alarm3 are expected.
    meAlarms.collectPersistentAlarms(alarms);
    assertNotNull("Expected getMatchingAlarms to return a list", alarms);
    assertEquals("Wrong number of alarms ;", 2, alarms.size());
    assertTrue("Expected getMatchingAlarms to return alarm with error code 11", alarms.contains(alarm1));
    assertTrue("Expected getMatchingAlarms to return alarm with error code 13", alarms.contains(alarm3));
  }

  @Test
  public void getMaxSeverityRaiseClear() throws ADKException
  {
    MEAlarms meAlarms = new MEAlarms(eventManager, dataService, ssrService, alarmOwner,  alarmPersister);
    assertEquals("", Severity.NORMAL, meAlarms.getMaxSeverity());
    
    Alarm alarm1 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[0].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.INFORMATION,
        null,
        "11",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail");
    meAlarms.raise(rule[0], alarm1, false);
    assertEquals("", Severity.INFORMATION, meAlarms.getMaxSeverity());
    // The owner's copy matches only because MEAlarms reported the new maximum through
    // severityChanged.
    assertEquals("", Severity.INFORMATION, ((TestAlarmOwner)alarmOwner).getMaxSeverity());

    Alarm alarm2 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[1].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.LOW,
        null,
        "12",
        "error text2",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail2");
    meAlarms.raise(rule[1], alarm2, false);
    assertEquals("", Severity.LOW, meAlarms.getMaxSeverity());
    assertEquals("", Severity.LOW, ((TestAlarmOwner)alarmOwner).getMaxSeverity());
    
    Alarm alarm3 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[2].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.MEDIUM,
        null,
        "13",
        "error text3",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail3");
    meAlarms.raise(rule[2], alarm3, false);
    assertEquals("", Severity.MEDIUM, meAlarms.getMaxSeverity());
    assertEquals("", Severity.MEDIUM, ((TestAlarmOwner)alarmOwner).getMaxSeverity());
    
    Alarm alarm4 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[3].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.HIGH,
        null,
        "14",
        "error text4",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail4");
    meAlarms.raise(rule[3], alarm4, false);
    assertEquals("", Severity.HIGH, meAlarms.getMaxSeverity());
    assertEquals("", Severity.HIGH, ((TestAlarmOwner)alarmOwner).getMaxSeverity());
    
    // Clear the alarms in reverse order
    meAlarms.clear(alarm4);
    assertEquals("", Severity.MEDIUM, meAlarms.getMaxSeverity());
    assertEquals("", Severity.MEDIUM, ((TestAlarmOwner)alarmOwner).getMaxSeverity());

    meAlarms.clear(alarm3);
    assertEquals("", Severity.LOW, meAlarms.getMaxSeverity());
    assertEquals("", Severity.LOW, ((TestAlarmOwner)alarmOwner).getMaxSeverity());

    meAlarms.clear(alarm2);
    assertEquals("", Severity.INFORMATION, meAlarms.getMaxSeverity());
    assertEquals("", Severity.INFORMATION, ((TestAlarmOwner)alarmOwner).getMaxSeverity());

    meAlarms.clear(alarm1);
    // With the last alarm cleared both views return to NORMAL.
    assertEquals("", Severity.NORMAL, meAlarms.getMaxSeverity());
    assertEquals("", Severity.NORMAL, ((TestAlarmOwner)alarmOwner).getMaxSeverity());
  }

  @Test
  public void getMaxSeverityClear2() throws ADKException
  {
    MEAlarms meAlarms = new MEAlarms(eventManager, dataService, ssrService, alarmOwner,  alarmPersister);
    assertEquals("", Severity.NORMAL, meAlarms.getMaxSeverity());
    
    Alarm alarm1 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[0].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.MEDIUM,
        null,
        "11",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail");
    meAlarms.raise(rule[0], alarm1, false);
    
    Alarm alarm2 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[1].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.HIGH,
        null,
        "11",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail");
    meAlarms.raise(rule[1], alarm2, false);
    assertEquals("", Severity.HIGH, meAlarms.getMaxSeverity());
    assertEquals("", Severity.HIGH, ((TestAlarmOwner)alarmOwner).getMaxSeverity());

    meAlarms.clear(alarm2.getRuleRuntimeDefnPath(), null);
    assertEquals("", Severity.MEDIUM, meAlarms.getMaxSeverity());
    assertEquals("", Severity.MEDIUM, ((TestAlarmOwner)alarmOwner).getMaxSeverity());
  }
 
  @Test
  public void getMaxSeverityClearDefinitions() throws ADKException
  {
    MEAlarms meAlarms = new MEAlarms(eventManager, dataService, ssrService, alarmOwner,  alarmPersister);
    assertEquals("", Severity.NORMAL, meAlarms.getMaxSeverity());
    
    Alarm alarm1 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[0].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.MEDIUM,
        null,
        "11",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail");
    meAlarms.raise(rule[0], alarm1, false);
    
    Alarm alarm2 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[1].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.HIGH,
        null,
        "11",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail");
    meAlarms.raise(rule[1], alarm2, false);
    assertEquals("", Severity.HIGH, meAlarms.getMaxSeverity());
    assertEquals("", Severity.HIGH, ((TestAlarmOwner)alarmOwner).getMaxSeverity());

    meAlarms.clearAllAlarms(alarm2.getRuleRuntimeDefnPath());
    assertEquals("", Severity.MEDIUM, meAlarms.getMaxSeverity());
    assertEquals("", Severity.MEDIUM, ((TestAlarmOwner)alarmOwner).getMaxSeverity());
  }

  @Test
  public void getMaxSeverityClearInactive() throws ADKException
  {
    MEAlarms meAlarms = new MEAlarms(eventManager, dataService, ssrService, alarmOwner,  alarmPersister);
    assertEquals("", Severity.NORMAL, meAlarms.getMaxSeverity());
    
    Alarm alarm1 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[0].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.HIGH,
        null,
        "11",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail");
    meAlarms.raise(rule[0], alarm1, false);
    
    Alarm alarm2 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[1].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.MEDIUM,
        null,
        "11",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail");
    meAlarms.raise(rule[1], alarm2, false);
    assertEquals("", Severity.HIGH, meAlarms.getMaxSeverity());
    assertEquals("", Severity.HIGH, ((TestAlarmOwner)alarmOwner).getMaxSeverity());

    // Marking comes first; clearAllInactiveAlarms removes nothing that has not been marked.
    meAlarms.markAllAlarmsAsInactive(alarm1.getRuleRuntimeDefnPath());
    meAlarms.clearAllInactiveAlarms(alarm1.getRuleRuntimeDefnPath());
    assertEquals("", Severity.MEDIUM, meAlarms.getMaxSeverity());
    assertEquals("", Severity.MEDIUM, ((TestAlarmOwner)alarmOwner).getMaxSeverity());
  }

  @Test
  public void getMaxSeverityClearAll() throws ADKException
  {
    MEAlarms meAlarms = new MEAlarms(eventManager, dataService, ssrService, alarmOwner,  alarmPersister);
    assertEquals("", Severity.NORMAL, meAlarms.getMaxSeverity());
    
    Alarm alarm1 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[0].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.MEDIUM,
        null,
        "11",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail");
    meAlarms.raise(rule[0], alarm1, false);
    assertEquals("", Severity.MEDIUM, meAlarms.getMaxSeverity());
    assertEquals("", Severity.MEDIUM, ((TestAlarmOwner)alarmOwner).getMaxSeverity());

    meAlarms.clearAll();
    // alarm1 is no longer stored at this point, so this clear works on an alarm MEAlarms does not
    // hold.
    meAlarms.clear(alarm1);
    assertEquals("", Severity.NORMAL, meAlarms.getMaxSeverity());
    assertEquals("", Severity.NORMAL, ((TestAlarmOwner)alarmOwner).getMaxSeverity());
  }

  @Test
  public void getMaxSeverityDeleteAll() throws ADKException
  {
    MEAlarms meAlarms = new MEAlarms(eventManager, dataService, ssrService, alarmOwner,  alarmPersister);
    assertEquals("", Severity.NORMAL, meAlarms.getMaxSeverity());
    
    Alarm alarm1 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[0].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.MEDIUM,
        null,
        "11",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail");
    meAlarms.raise(rule[0], alarm1, false);
    assertEquals("", Severity.MEDIUM, meAlarms.getMaxSeverity());
    assertEquals("", Severity.MEDIUM, ((TestAlarmOwner)alarmOwner).getMaxSeverity());

    meAlarms.clearAll();
    assertEquals("", Severity.NORMAL, meAlarms.getMaxSeverity());
    assertEquals("", Severity.NORMAL, ((TestAlarmOwner)alarmOwner).getMaxSeverity());
  }

  @Test
  public void getMaxSeverityDeleteAllExceptAlarm() throws ADKException
  {
    MEAlarms meAlarms = new MEAlarms(eventManager, dataService, ssrService, alarmOwner,  alarmPersister);
    assertEquals("", Severity.NORMAL, meAlarms.getMaxSeverity());
    
    Alarm alarm1 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[0].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.MEDIUM,
        null,
        "11",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail");
    meAlarms.raise(rule[0], alarm1, false);
    
    Alarm alarm2 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[1].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.HIGH,
        null,
        "11",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail");
    meAlarms.raise(rule[1], alarm2, false);
    assertEquals("", Severity.HIGH, meAlarms.getMaxSeverity());
    assertEquals("", Severity.HIGH, ((TestAlarmOwner)alarmOwner).getMaxSeverity());

    meAlarms.getTestAccessor().deleteAllAlarmsExcept(alarm1);
    // Called explicitly after the deletion and before the severity assertions.
    meAlarms.getTestAccessor().checkMaxSeverity(alarm1);
    assertEquals("", Severity.MEDIUM, meAlarms.getMaxSeverity());
    assertEquals("", Severity.MEDIUM, ((TestAlarmOwner)alarmOwner).getMaxSeverity());
  }

  @Test
  public void getMaxSeverityDeleteAllExceptType() throws ADKException
  {
    MEAlarms meAlarms = new MEAlarms(eventManager, dataService, ssrService, alarmOwner,  alarmPersister);
    assertEquals("", Severity.NORMAL, meAlarms.getMaxSeverity());
    
    Alarm alarm1 = new Alarm(
        AlarmFixture.createRuleDefinition (rule[0].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.MEDIUM,
        null,
        "11",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail");
    meAlarms.raise(rule[0], alarm1, false);
    
    Alarm alarm2 = new Alarm(
        AlarmFixture.createRuleDefinition (rule[1].getDefinitionPath(), "", null, false, false),
        AlarmType.PROCEDURE,
        Severity.HIGH,
        null,
        "11",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail");
    meAlarms.raise(rule[1], alarm2, false);
    assertEquals("", Severity.HIGH, meAlarms.getMaxSeverity());
    assertEquals("", Severity.HIGH, ((TestAlarmOwner)alarmOwner).getMaxSeverity());
  }

  @Test
  public void getMaxSeverityDisabled() throws ADKException
  {
    MEAlarms meAlarms = new MEAlarms(eventManager, dataService, ssrService, alarmOwner,  alarmPersister);
    assertEquals("", Severity.NORMAL, meAlarms.getMaxSeverity());
    Alarm alarm1 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[0].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.DISABLED,
        null,
        "11",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail");
    meAlarms.raise(rule[0], alarm1, false);
    assertEquals("", Severity.NORMAL, meAlarms.getMaxSeverity());
    assertEquals("", Severity.NORMAL, ((TestAlarmOwner)alarmOwner).getMaxSeverity());

    meAlarms.clearAll();
    meAlarms.clear(alarm1);
    assertEquals("", Severity.NORMAL, meAlarms.getMaxSeverity());
    assertEquals("", Severity.NORMAL, ((TestAlarmOwner)alarmOwner).getMaxSeverity());
  }

  @Test
  public void testRaiseAlarmAndFireStatusEvent() throws ADKException
  {
    MEAlarms meAlarms = new MEAlarms(eventManager, dataService, ssrService, alarmOwner,  alarmPersister);
    assertEquals("", Severity.NORMAL, meAlarms.getMaxSeverity());

    // The arguments are a boolean flag, the name "me", OUTAGE, HIGH and a timestamp of 40404.
    State state = new State(true, "me", PublishedState.OUTAGE, Severity.HIGH, 40404L);
    // This constructor form also takes a timestamp, 40404, equal to the state's, and a trailing
    // null.
    Alarm alarm = new Alarm(
        AlarmFixture.createRuleDefinition(rule[1].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.HIGH,
        null,
        "11",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail",
        40404L, null);
    meAlarms.raiseOutageAlarm(rule[0], alarm, state, false);
    UnitTestUtilities.waitForCondition(new Condition()
    {
      @Override
      public boolean isTrue()
      {
        return alarmEventCount == 1;
      }
    }, 2000);
    assertEquals("Wrong number of events;" ,1, eventList.size());
    ADKEvent adkEvent = eventList.get(0);
    assertNotNull("Expected an event", adkEvent);
    AlarmAndState alarmAndState = (AlarmAndState) adkEvent.getEventData();
    State eventState = alarmAndState.getState();
    assertNotNull("Expected a state", eventState);
    // assertSame checks identity, so the event must hand out the caller's State object itself and
    // not a copy.
    assertSame("Wrong state", state, eventState);
    List<Alarm> alarms = meAlarms.getAlarms();
    assertEquals("Wrong number of alarms;" ,1, alarms.size());
    // The stored alarm must be the same instance that was raised.
    assertSame("Wrong alarm", alarm, alarms.get(0));
  }

  @Test
  public void testRaiseAlarmAndFireStatusEvent2()
  {
    MEAlarms meAlarms = new MEAlarms(eventManager, dataService, ssrService, alarmOwner, alarmPersister);
    assertEquals("", Severity.NORMAL, meAlarms.getMaxSeverity());

    State state = new State(true, "me", PublishedState.OUTAGE, Severity.HIGH, 40404L);
    meAlarms.fireStatusEvent(state);
    UnitTestUtilities.waitForCondition(new Condition()
    {
      @Override
      public boolean isTrue()
      {
        return alarmEventCount == 1;
      }
    }, 2000);
    assertEquals("Wrong number of events", 1, eventList.size());
    ADKEvent adkEvent = eventList.get(0);
    assertNotNull("Expected an event", adkEvent);
    AlarmAndState alarmAndState = (AlarmAndState) adkEvent.getEventData();
    State eventState = alarmAndState.getState();
    assertNotNull("Expected a state", eventState);
    assertSame("Wrong state", state, eventState);
    List<Alarm> alarms = meAlarms.getAlarms();
    assertEquals("Wrong number of alarms", 0, alarms.size());
  }

  @Test
  public void testReadPersistedAlarms() throws IOException, ADKException
  {
    // Built with the three-argument createRuleDefinition, unlike alarm2 and alarm3, so its rule
    // definition differs from theirs.
    Alarm alarm1 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[1].getDefinitionPath(), "", true),
        AlarmType.RULE,
        Severity.HIGH,
        null,
        "11",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail",
        40404L, null);
    Alarm alarm2 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[1].getDefinitionPath(), "", null, false, false),
        AlarmType.RULE,
        Severity.HIGH,
        null,
        "11",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail",
        60606L, null);
    // Its rule definition uses a literal path in the form setupRule produces, and it has a null
    // error code.
    Alarm alarm3 = new Alarm(
        AlarmFixture.createRuleDefinition("/AGENT/MONITORED_ENTITY=me/PACKAGE=test/RULE=test1", "", null, false, false),
        AlarmType.RULE,
        Severity.HIGH,
        null,
        null,
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail",
        60606L, null);
    // A mocked owner replaces TestAlarmOwner here so that the persister call and the severity
    // notification can be checked against expectations.
    final AlarmOwner alarmOwner2 = mock(AlarmOwner.class, "alarmOwner2");
    // Receives the severity argument captured from the severityChanged call, so it can be checked
    // after the reads.
    AtomicReference<Severity> severityRef = new AtomicReference<Severity>();
    // Returned for every rule-definition lookup, so each persisted alarm finds a runtime
    // definition, unlike with TestAlarmOwner, which returns null.
    final RuntimeDefinition ruleDefintion = mock(RuntimeDefinition.class, "ruleDefintion");
    
    checking(new EnhancedExpectations()
    {{
      // Expected twice, once for each readPersistedAlarms call below, with the owner's name "Test"
      // and the owner itself.
      two(alarmPersister).readPersistedAlarms("Test", alarmOwner2);
      retList(new Alarm[]{alarm1, alarm2, alarm3});
      
      allowing(alarmOwner2).getMonitoredEntityName();
      ret("Test");
      
      allowing(alarmOwner2).isSSREnabled();
      retFalse();
      
      allowing(alarmOwner2).findRuleRuntimeDefinition(with(any(DefinitionPath.class)));
      ret(ruleDefintion);
      
      // Expects exactly one severityChanged call across both reads, with any timestamp and commit
      // flag, and stores the severity in severityRef.
      oneOf(alarmOwner2).severityChanged(with(capture(any(Severity.class), severityRef)),
                                         with(any(Long.class)),
                                         with(any(Boolean.class)));
    }});

    MEAlarms meAlarms = new MEAlarms(eventManager, dataService, ssrService, alarmOwner2,  alarmPersister);
    // The true flag results in only one of the three persisted alarms being stored.
    meAlarms.readPersistedAlarms(true, null);
    List<Alarm> alarms = meAlarms.getAlarms();
    assertEquals("Wrong number of alarms", 1, alarms.size());
    
    // Reading again with false stores all three. The assertions below compare by contains, so the
    // store's order does not matter.
    meAlarms.readPersistedAlarms(false, null);
    assertNotNull("Expected a Severity", severityRef.get());
    assertEquals("Wrong Severity;",Severity.HIGH, severityRef.get());
    alarms = meAlarms.getAlarms();
    assertEquals("Wrong number of alarms", 3, alarms.size());
    assertTrue("Alarm1 is missing", alarms.contains(alarm1));
    assertTrue("Alarm2 is missing", alarms.contains(alarm2));
    assertTrue("Alarm3 is missing", alarms.contains(alarm3));
  }

  @Test
  public void testAckAll() throws ADKException, IOException
  {
    MEAlarms meAlarms = new MEAlarms(eventManager, dataService, ssrService, alarmOwner, alarmPersister);
    Alarm alarm1 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[0].getDefinitionPath(), "", true),
        AlarmType.RULE,
        Severity.HIGH,
        null,
        "11",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail",
        40404L, null);
    Alarm alarm2 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[1].getDefinitionPath(), "", true),
        AlarmType.RULE,
        Severity.HIGH,
        null,
        "11",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail",
        60606L, null);
    Alarm alarm3 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[2].getDefinitionPath(), "", true),
        AlarmType.RULE,
        Severity.HIGH,
        null,
        null,
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail",
        60606L, null);
    meAlarms.raise(rule[0], alarm1, false);
    meAlarms.raise(rule[1], alarm2, false);
    meAlarms.raise(rule[2], alarm3, false);
    assertEquals("Wrong number of alarms", 3, meAlarms.getAlarmCount());

    // Takes who acknowledged and why; afterwards the count must drop from 3 to 0.
    meAlarms.acknowledgeAll("by", "reason");
    assertEquals("Wrong number of alarms", 0, meAlarms.getAlarmCount());
  }

  @Test
  public void testAckRule() throws ADKException, IOException
  {
    MEAlarms meAlarms = new MEAlarms(eventManager, dataService, ssrService, alarmOwner, alarmPersister);
    Alarm alarm1 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[0].getDefinitionPath(), "", true),
        AlarmType.RULE,
        Severity.HIGH,
        null,
        "11",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail",
        40404L, null);
    Alarm alarm2 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[1].getDefinitionPath(), "", true),
        AlarmType.RULE,
        Severity.HIGH,
        null,
        "11",
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail",
        60606L, null);
    Alarm alarm3 = new Alarm(
        AlarmFixture.createRuleDefinition(rule[2].getDefinitionPath(), "", true),
        AlarmType.RULE,
        Severity.HIGH,
        null,
        null,
        "error text",
        Double.valueOf(3.3),
        DataType.DOUBLE,
        "detail",
        60606L, null);
    meAlarms.raise(rule[0], alarm1, false);
    meAlarms.raise(rule[1], alarm2, false);
    meAlarms.raise(rule[2], alarm3, false);
    assertEquals("Wrong number of alarms", 3, meAlarms.getAlarmCount());

    meAlarms.acknowledgeAll("by", "reason");
    assertEquals("Wrong number of alarms", 0, meAlarms.getAlarmCount());
  }

/**
 * @see ADKEventHandler#handleEvent(ADKEvent)
 */
  @Override
  public void handleEvent(ADKEvent pEvent) throws ADKEventException
  {
    // Adds every delivered event, whatever its type, so size checks on eventList also catch
    // unexpected status or deleted events.
    eventList.add(pEvent);

    // Only alarm events move the counter the tests poll on; deleted and status events are recorded
    // but not counted.
    if (pEvent.getEventType() == EventType.ALARM_EVENT)
      alarmEventCount++;
  }
  
  /**
   * Registers expectations that allow any number of calls on rule[index]: it is not an event rule,
   * requires no acknowledgement, and has a fixed definition path.
   */
  private void setupRule(final int index)
  {
    checking(new EnhancedExpectations()
    {{
      allowing(rule[index]).isEventRule();
      ret(Boolean.FALSE);
      allowing(rule[index]).isRequiringAcknowledgement();
      ret(Boolean.FALSE);
      allowing(rule[index]).getDefinitionPath();
      // The path is built from the index, so rule2 answers
      // /AGENT/MONITORED_ENTITY=me/PACKAGE=package/RULE=rule2 and each rule's alarms land under a
      // different path.
      ret(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=package/RULE=rule" + index));
    }});
  }

  /**
   * Registers the rule's expectations again, then gives the fixture a rule definition built from
   * that rule's path string, so alarms built by the fixture belong to rule[index].
   */
  private void setupFixtureWithNoAck(int index) throws ADKException
  {
    setupRule(index);
    alarmFixture[index].setRuleDefinition(AlarmFixture.createRuleDefinition(rule[index].getDefinitionPath().toString(), "", null, false, false));
  }
}
