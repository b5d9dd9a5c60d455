/*
 * Unit tests that build StatusSubscriptionRequest objects from Message properties, create
 * publishers from them and check what those publishers send through a mocked MessageSender.
 * Publisher tests declare jMock expectations for the Agent, its MonitoredEntity objects and rule
 * definitions, optionally send the initial STATUS_DATASET with publishCurrentData, then feed
 * ADKEvent objects to handleEvent and flush the queued changes with the test accessor's publish.
 * Each sent message is captured and its statuses element is compared with a hand-built
 * EnhancedElement by XMLHelper.deepEquals, skipping the raise-time, alarm-count and id attributes
 * each call lists. Fixtures such as the configuration store, event service and three rule
 * definitions are rebuilt before every test. The top-N publisher is checked through a list of the
 * alarms it records rather than through XML.
 */
package test.quest.adk.data.alarm;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageSender;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.ConfigurationStoreImpl;
import com.raldaro.adk.configuration.Environment;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.RuleContentComponent;
import com.raldaro.adk.configuration.component.RuleOperationalContentComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.AbstractTransaction;
import com.raldaro.adk.data.DataMgmtException;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmAndState;
import com.raldaro.adk.data.alarm.AlarmType;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.data.alarm.StatusPublisher;
import com.raldaro.adk.data.alarm.StatusSubscriptionRequest;
import com.raldaro.adk.data.alarm.TopStatusPublisher;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.me.PublishedState;
import com.raldaro.adk.runtime.me.State;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.runtime.service.event.ADKEvent;
import com.raldaro.adk.runtime.service.event.EventServiceImpl;
import com.raldaro.adk.runtime.service.event.EventType;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.log.AgentLogManager;
import com.raldaro.adk.util.xml.EnhancedElement;
import com.raldaro.adk.util.xml.XMLHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jmock.Expectations;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.DefinitionUtils;
import test.quest.fixtures.EnhancedExpectations;

/**
 * Extends MockBaseClass, which supplies the jMock context along with the mock, checking and
 * assertion helpers used throughout.
 */
public class StatusPublisherTest extends MockBaseClass
{
    private List<Message> sent = new ArrayList<Message>();
    private List<Job> scheduledJobs = new ArrayList<Job>();
    
    /**
     * Event service created in beforeEachTest from the fresh configuration store and the mocked
     * ThreadService. Every createStatusPublisher call in the tests receives it, so it is rebuilt
     * before each test even though the field is static.
     */
    private static EventServiceImpl eventManager;
    /**
     * Mocked Agent that every StatusSubscriptionRequest and publisher is built against. Each test
     * declares through expectations which monitored entities, hosts, environment and configuration
     * store it hands back.
     */
    private Agent agent;
    /**
     * Mocked DataService whose only expectation lets commitTransaction be called any number of
     * times with any AbstractTransaction.
     */
    private DataService dataService;
    /**
     * Mock registered under the name monitoredentity0. setupSingleME makes it the agent's only
     * enabled entity, and the tests script its state, alarms and host name for each scenario.
     */
    private MonitoredEntity monitoredEntity;
    private ThreadService threadService;
    private ConfigurationStore configurationStore;
    /**
     * Each publish that a test expects to send is matched by one oneOf sendTo expectation on this
     * mock. Under jMock, a send with no matching expectation fails the test, which is how tests
     * check that nothing is sent.
     */
    private MessageSender messageSender;
    /**
     * Handed to each publisher. The tests declare no expectations on it and trigger publishing
     * directly through getTestAccessor().publish().
     */
    private ScheduleService scheduleService;
    /**
     * Three rule definitions used by the fixture-based tests. Index i is stubbed as a RULE at
     * /AGENT/MONITORED_ENTITY=monitoredEntity<i>/PACKAGE=Windows/RULE=rule<i> with display name
     * rule<i>.
     */
    private PersistentDefinition[] ruleDefinitions;
    /**
     * One slot per Severity value. It is the argument value in every getAlarmSeverityCounts
     * expectation, and it is zeroed before each test so that value starts from all zeros in every
     * test.
     */
    private final int[] severityCounts = new int[Severity.values().length];

    /**
     * Runs once before any test in the class and initialises agent logging, passing null, so
     * logging is set up before any publisher code runs.
     */
    @BeforeClass
    public static void beforeClass()
    {
        AgentLogManager.initialise(null);
    }

    /**
     * Rebuilds every shared fixture before each test: the counts, configuration store, mocks,
     * event service and the three rule definitions. This keeps expectations and captured state
     * from one test out of the next.
     */
    @Before
    public void beforeEachTest() throws ADKException
    {
        // Reset the shared counts array so an earlier test cannot change the argument expected in
        // getAlarmSeverityCounts.
        Arrays.fill(severityCounts, 0);
        // A real ConfigurationStoreImpl rather than a mock. The ThreadService and EventService
        // definitions are added to its root before EventServiceImpl is constructed with this
        // store.
        configurationStore = new ConfigurationStoreImpl();
        configurationStore.getRootDefinition().addDefinition(DefinitionUtils.makePersistentDefinition(new DefinitionPath("/AGENT/SERVICE=ThreadService"), null));
        configurationStore.getRootDefinition().addDefinition(DefinitionUtils.makePersistentDefinition(new DefinitionPath("/AGENT/SERVICE=EventService"), null));
        
        agent = mock(Agent.class);
        sent.clear();
        scheduledJobs.clear();
        dataService = mock(DataService.class);
        // Several MonitoredEntity mocks of one type need distinct names in one jMock context. The
        // name also labels failure messages.
        monitoredEntity = mock(MonitoredEntity.class, "monitoredentity0");
        threadService = mock(ThreadService.class);
        // Built after the mocks so it receives this test's ThreadService and the store populated
        // above.
        eventManager = new EventServiceImpl(configurationStore, threadService);
        messageSender = mock(MessageSender.class);
        scheduleService = mock(ScheduleService.class);

        context.checking(new Expectations()
        {
            {
                // Transactions may be committed any number of times, including none, without
                // failing a test.
                allowing (dataService).commitTransaction(with(any(AbstractTransaction.class)));
            }
        });

        // Each rule definition mock gets a unique name, ruleDefinition0 to ruleDefinition2,
        // because jMock needs distinct names for several mocks of one type.
        ruleDefinitions = new PersistentDefinition[3];
        for (int i = 0; i< ruleDefinitions.length; i++)
        {
            ruleDefinitions[i] = mock(PersistentDefinition.class, "ruleDefinition" + i);
        }

        // setup ruleDefinitions
        checking(new EnhancedExpectations(){
            {

                for (int i = 0; i< ruleDefinitions.length; i++)
                {
                    // For every rule definition: it reports itself as a RULE and sits under the
                    // monitored entity with the same index. It returns fresh rule content
                    // components, null for snoozes, procedure-call overrides and acknowledgements,
                    // and the display name rule<i>. allowing lets each of these be queried any
                    // number of times.
                    allowing(ruleDefinitions[i]).getDefinitionType(); ret(DefinitionType.RULE);
                    allowing(ruleDefinitions[i]).getDefinitionPath(); ret(new DefinitionPath("/AGENT/MONITORED_ENTITY=monitoredEntity" + i + "/PACKAGE=Windows/RULE=rule" + i));
                    allowing(ruleDefinitions[i]).getComponent(ComponentType.RULE_CONTENT); ret(new RuleContentComponent());
                    allowing(ruleDefinitions[i]).getComponent(ComponentType.RULE_OPERATIONAL_CONTENT); ret(new RuleOperationalContentComponent());
                    allowing(ruleDefinitions[i]).getComponent(ComponentType.RULE_SNOOZES); retNull();
                    allowing(ruleDefinitions[i]).getComponent(ComponentType.RULE_PROCEDURE_CALL_OVERRIDE); retNull();
                    allowing(ruleDefinitions[i]).getComponent(ComponentType.RULE_ACKNOWLEDGEMENT); retNull();
                    allowing(ruleDefinitions[i]).getDisplayName(); ret("rule" + i);
                }
            }
        });  
    }

    /**
     * Adds expectations for the single-entity case: the agent's enabled entities are just
     * monitoredEntity, which answers to monitoredentity0. Tests call it before building the
     * subscription request, so these stubs are in place before any request or publisher exists.
     */
    private void setupSingleME()
    {
        context.checking(new Expectations()
        {
            {
                // one me, get it's name
                allowing(agent).getEnabledMonitoredEntities();
                // CollectionUtils.createList turns the one-element array into the list that
                // getEnabledMonitoredEntities returns.
                will(returnValue(CollectionUtils.createList(new MonitoredEntity[]{monitoredEntity})));
                allowing(monitoredEntity).getMonitoredEntityName();
                will(returnValue("monitoredentity0"));
            }
        });        
    }

    /**
     * Subscribes to monitoredentity0 with alarms included. monitoredentity0 is hosted by
     * monitoredentity2, so the initial dataset holds both of them while monitoredentity1 is left
     * out. Later alarm events for monitoredentity0 and its host are queued, the one for
     * monitoredentity1 is dropped, and each publish sends only the latest alarm and state per
     * entity.
     */
    @Test
    public void testSubscribingToOneME() throws Exception
    {
        setupSingleME();
        
        // monitoredentity1 is only ever asked for its name, so the publisher must not read its
        // state or alarms. monitoredentity2 plays the host of monitoredentity0.
        MonitoredEntity monitoredEntity1 = mock(MonitoredEntity.class, "monitoredentity1");
        MonitoredEntity monitoredEntity2 = mock(MonitoredEntity.class, "monitoredentity2");        

        // initial alarms on mE0 and mE2
        final Alarm existingAlarm0 = new Alarm(ruleDefinitions[0], AlarmType.ALARM, Severity.LOW, KeyPair.EMPTY_KEY_PAIR, "ExistingError0", Double.valueOf(4.4), DataType.DOUBLE);
        // ruleDefinitions[2] lives under monitoredEntity2, so this alarm belongs to the host and
        // appears in the initial dataset under monitoredentity2.
        final Alarm existingAlarm2 = new Alarm(ruleDefinitions[2], AlarmType.ALARM, Severity.HIGH, KeyPair.EMPTY_KEY_PAIR, "ExistingError2", Double.valueOf(4.4), DataType.DOUBLE);

        // new alarms on me0, me1 and me2
        final Alarm newAlarm0 = existingAlarm0.getTestAccessor().createAlarmCopy(Severity.LOW, "Error0"); // raise another LO Alarm on me0
        // ruleDefinitions[1] lives under monitoredEntity1, the entity outside the subscription, so
        // this alarm must not reach the queue.
        final Alarm newAlarm1 = new Alarm(ruleDefinitions[1], AlarmType.ALARM, Severity.LOW, KeyPair.EMPTY_KEY_PAIR, "Error1", Double.valueOf(4.4), DataType.DOUBLE);  // raise a LO alarm on me1
        // newAlarm0, newAlarm2, newAlarm4 and newAlarm5 all descend by copying from
        // existingAlarm0. The expected datasets hold only the latest of them, so a newer copy
        // replaces an older one for the same entity.
        final Alarm newAlarm2 = existingAlarm0.getTestAccessor().createAlarmCopy(Severity.HIGH, "Error2"); // raise a HI on me0
        // Alarm on the host monitoredentity2 through ruleDefinitions[2]; it is the third event the
        // queue must accept.
        final Alarm newAlarm3 = new Alarm(ruleDefinitions[2], AlarmType.ALARM, Severity.MEDIUM, KeyPair.EMPTY_KEY_PAIR, "Host1", Double.valueOf(4.4), DataType.DOUBLE);  // raise a MED on me2
        final Alarm newAlarm4 = newAlarm2.getTestAccessor().createAlarmCopy(Severity.MEDIUM, "Error4");  // lower to MED on me0
        final Alarm newAlarm5 = newAlarm4.getTestAccessor().createAlarmCopy(Severity.HIGH, "Error5"); // raise to HI on me0

        // Collects every Message passed to messageSender.sendTo by the capture matchers below. The
        // test clears it before each publish it checks.
        final List<Message> outgoingMessages = new ArrayList<Message>();

        checking(new EnhancedExpectations()
        {
            {
                // we'll handle all the state changes from which we'll create events and create the initial status dataset
                oneOf(agent).getAllMonitoredEntities();
                // oneOf means the full entity list may be fetched exactly once in this test; a
                // second call fails it.
                retList(monitoredEntity, monitoredEntity1, monitoredEntity2);

                // Lookups by name are allowed only for monitoredentity0 and its host
                // monitoredentity2. A lookup of monitoredentity1 has no expectation and would fail
                // the test.
                allowing(agent).getMonitoredEntity("monitoredentity0");
                ret(monitoredEntity);
                allowing(agent).getMonitoredEntity("monitoredentity2");
                ret(monitoredEntity2);
                allowing(agent).getMonitoredEntity("monitoredentity0");
                ret(monitoredEntity);
                allowing(agent).getMonitoredEntity("monitoredentity2");
                ret(monitoredEntity2);

                // Each entity's state and alarm list may be read only once, so the initial dataset
                // must come from a single read per entity.
                oneOf(monitoredEntity).getState();
                ret(new State(true, "monitoredentity0", PublishedState.CONNECTED, Severity.HIGH, 333L));
                // the initial alarms to publish
                oneOf(monitoredEntity).getAllAlarms();
                retList(existingAlarm0);
                // Allowed with the zeroed severityCounts array; the count attributes are skipped
                // in every XML comparison of this test anyway.
                allowing(monitoredEntity).getAlarmSeverityCounts(severityCounts);
                allowing(monitoredEntity).getHostedByName();
                ret("monitoredentity2"); // the host of mE0
                // Status sink and source entities may be requested freely; the expectation sets no
                // return value.
                allowing(monitoredEntity).getStatusSinkMEs();
                allowing(monitoredEntity).getStatusSourceMEs();
                // the second me in the initial status list
                allowing(monitoredEntity1).getMonitoredEntityName();
                ret("monitoredentity1");

                oneOf(monitoredEntity2).getState();
                ret(new State(true, "monitoredentity2", PublishedState.CONNECTED, Severity.HIGH, 333L));
                // the initial alarms to publish
                oneOf(monitoredEntity2).getAllAlarms();
                retList(existingAlarm2);
                allowing(monitoredEntity2).getMonitoredEntityName();
                ret("monitoredentity2");
                allowing(monitoredEntity2).getAlarmSeverityCounts(severityCounts);
                // A null host name ends the host lookup at monitoredentity2.
                allowing(monitoredEntity2).getHostedByName();
                retNull(); // the host of mE2

                // these are the calls to check to see if any publishers need to include alarms published on behalf of the ME that has just changed state. It needs to retrieve the
                // hosting ME, for both MEs which will have a host
                oneOf(agent).getHostMonitoredEntityName("monitoredentity0");
                ret("monitoredentity2");
                oneOf(agent).getHostMonitoredEntityName("monitoredentity2");
                retNull();

                allowing(monitoredEntity2).getStatusSinkMEs();
                allowing(monitoredEntity2).getStatusSourceMEs();
            }
        });
        
        // Subscription request made of a client Sender and subject, the entity name
        // monitoredentity0, and includeAlarms so alarm elements are sent beside the State
        // elements.
        Message message = new Message();
        message.setProperty("Sender", "sender");
        message.setProperty("subject", "subject");
        message.setProperty("monitoredEntity", "monitoredentity0");
        message.setProperty("includeAlarms", "true");

        // The request is built from the message first, then used both as receiver and as an
        // argument of createStatusPublisher. The arguments id, 100 and true are the same in every
        // test.
        StatusSubscriptionRequest statusSubscriptionRequest = new StatusSubscriptionRequest(agent, message);
        StatusPublisher statusPublisher = statusSubscriptionRequest.createStatusPublisher("id", agent, messageSender, eventManager, statusSubscriptionRequest, scheduleService, 100, true);

        checking(new EnhancedExpectations()
        {
            {
                // Exactly one send is expected for the initial dataset; the sent Message is
                // captured into outgoingMessages.
                oneOf(messageSender).sendTo(with(any(String.class)), with(capture(any(Message.class), outgoingMessages)));
            }
        });

        // Subscription with first set of messages
        statusPublisher.publishCurrentData();
        // A single STATUS_DATASET message carries all entities; a second send would also break the
        // oneOf expectation.
        assertEquals("Wrong number of messages sent:", 1, outgoingMessages.size());
        Message sentMessage = outgoingMessages.get(0);
        assertEquals("Wrong message type:", MessageType.STATUS_DATASET, sentMessage.getMessageType());
        // Expected initial dataset: a statuses root with one monitoredEntity element per reported
        // entity, each holding its alarm XML followed by its State XML. monitoredentity0 carries
        // existingAlarm0, and monitoredentity2, its host, carries existingAlarm2.
        EnhancedElement expectedXML = new EnhancedElement("statuses");
        EnhancedElement coStatusElement0 = expectedXML.createChildElement("monitoredEntity").setAttribute("name", "monitoredentity0");
        coStatusElement0.addContent(existingAlarm0.toXML());
        coStatusElement0.addContent(new State(true, "monitoredentity0", PublishedState.CONNECTED, Severity.HIGH, 333L).toXML());
        // ME1 has no alarms
        EnhancedElement coStatusElement2 = expectedXML.createChildElement("monitoredEntity").setAttribute("name", "monitoredentity2");
        coStatusElement2.addContent(existingAlarm2.toXML());
        coStatusElement2.addContent(new State(true, "monitoredentity2", PublishedState.CONNECTED, Severity.HIGH, 333L).toXML());

        StringBuilder errorBuilder = new StringBuilder();
        // deepEquals writes any difference into errorBuilder and skips the listed attributes:
        // raise times, per-severity alarm counts and id.
        boolean equals = XMLHelper.deepEquals(expectedXML, sentMessage.getXMLData().getChild("statuses"), true, errorBuilder, "lastRaised", "firstRaised", "lastRaisedDate", "firstRaisedDate", 
                                                                                                          "disabledAlarmCount", "highAlarmCount", "informationAlarmCount", "lowAlarmCount", "mediumAlarmCount", "normalAlarmCount", "id" );
        assertTrue("Wrong XML: " + errorBuilder, equals);       
        
        // An ALARM_EVENT for monitoredentity0's own rule is queued rather than sent. getEvents
        // exposes the queue, which now holds 1 event.
        ADKEvent adkEvent = new ADKEvent("", EventType.ALARM_EVENT, newAlarm0);
        statusPublisher.handleEvent(adkEvent);
        List<ADKEvent> events = statusPublisher.getTestAccessor().getEvents();
        assertNotNull("Expected some events", events);
        assertEquals("Wrong number of events matched:", 1, events.size());
        
        // raise an alarm on me1 - no new event in the queue
        adkEvent = new ADKEvent("", EventType.ALARM_EVENT, newAlarm1);
        // ruleDefinitions[1] places newAlarm1 under monitoredEntity1, which is neither the
        // subscribed entity nor its host, so handleEvent leaves the queue at 1.
        statusPublisher.handleEvent(adkEvent);
        events = statusPublisher.getTestAccessor().getEvents();
        assertNotNull("Expected some events", events);
        assertEquals("Wrong number of events matched:", 1, events.size());
        
        // raise a HI alarm on me0 - there should be a second event in the queue
        adkEvent = new ADKEvent("", EventType.ALARM_EVENT, newAlarm2);
        statusPublisher.handleEvent(adkEvent);
        events = statusPublisher.getTestAccessor().getEvents();
        assertNotNull("Expected some events", events);
        assertEquals("Wrong number of events matched:", 2, events.size());
        
        // raise an alarm on me2 - there should now be 3 events in the queue
        adkEvent = new ADKEvent("", EventType.ALARM_EVENT, newAlarm3);
        // newAlarm3 comes from ruleDefinitions[2] on monitoredEntity2, the host of
        // monitoredentity0, so it is accepted and the queue reaches 3.
        statusPublisher.handleEvent(adkEvent);
        events = statusPublisher.getTestAccessor().getEvents();
        assertNotNull("Expected some events", events);
        assertEquals("Wrong number of events matched:", 3, events.size());
        
        // check that taking the scheduled publishing would send one message followed by one alarm per ME.
        outgoingMessages.clear();
        // A new oneOf expectation is needed for each publish because the previous one has been
        // used up.
        checking(new EnhancedExpectations()
        {
            {
                oneOf(messageSender).sendTo(with(any(String.class)), with(capture(any(Message.class), outgoingMessages)));
            }
        });
        
        // publish drains the three queued alarm events into one STATUS_DATASET and sends exactly
        // one message.
        statusPublisher.getTestAccessor().publish();
        assertEquals("Wrong number of messages sent:", 1, outgoingMessages.size());
        sentMessage = outgoingMessages.get(0);
        assertEquals("Wrong message type:", MessageType.STATUS_DATASET, sentMessage.getMessageType());
        expectedXML = new EnhancedElement("statuses");
        // Only alarm events were queued, so neither entity gets a State element this time. For
        // monitoredentity0, newAlarm2 (HIGH) has replaced its earlier copy newAlarm0 (LOW);
        // monitoredentity2 carries newAlarm3.
        EnhancedElement coStatusElement01 = expectedXML.createChildElement("monitoredEntity").setAttribute("name", "monitoredentity0");
        // the Hi alarm currently active on me0
        coStatusElement01.addContent(newAlarm2.toXML());
        
        EnhancedElement coStatusElement21 = expectedXML.createChildElement("monitoredEntity").setAttribute("name", "monitoredentity2");
        coStatusElement21.addContent(newAlarm3.toXML());

        errorBuilder = new StringBuilder();
        equals = XMLHelper.deepEquals(expectedXML, sentMessage.getXMLData().getChild("statuses"), true, errorBuilder, "lastRaised", "firstRaised", "lastRaisedDate", "firstRaisedDate", 
                                                                                                          "disabledAlarmCount", "highAlarmCount", "informationAlarmCount", "lowAlarmCount", "mediumAlarmCount", "normalAlarmCount" );
        assertTrue("Wrong XML: " + errorBuilder, equals);
        
        // send two state changes for ME0, each with an alarm attached
        State state1 = new State(true, "monitoredentity0", PublishedState.CONNECTED, Severity.MEDIUM, 1000L);
        adkEvent = new ADKEvent("", EventType.STATUS_EVENT, new AlarmAndState(newAlarm4, state1));
        // A STATUS_EVENT carries an AlarmAndState. The queue length is not asserted here, only the
        // dataset these events produce.
        statusPublisher.handleEvent(adkEvent);
        
        State state2 = new State(false, "monitoredentity0", PublishedState.CONNECTED, Severity.HIGH, 2000L); 
        adkEvent = new ADKEvent("", EventType.STATUS_EVENT, new AlarmAndState(newAlarm5, state2));
        statusPublisher.handleEvent(adkEvent);
        
        // getting the data should now return data for ME0 including the Hi alarm (plus the status)
        outgoingMessages.clear();
        checking(new EnhancedExpectations()
        {
            {
                oneOf(messageSender).sendTo(with(any(String.class)), with(capture(any(Message.class), outgoingMessages)));
            }
        });
        
        // Both status events fold into one message: only newAlarm5 and the state with timestamp
        // 2000 remain, so newAlarm4 and state1 are superseded.
        statusPublisher.getTestAccessor().publish();
        assertEquals("Wrong number of messages sent:", 1, outgoingMessages.size());
        sentMessage = outgoingMessages.get(0);
        assertEquals("Wrong message type:", MessageType.STATUS_DATASET, sentMessage.getMessageType());
        expectedXML = new EnhancedElement("statuses");
        coStatusElement01 = expectedXML.createChildElement("monitoredEntity").setAttribute("name", "monitoredentity0");
        // add the Hi alarm and the State
        coStatusElement01.addContent(newAlarm5.toXML());
        coStatusElement01.addContent(new State(true, "monitoredentity0", PublishedState.CONNECTED, Severity.HIGH, 2000L).toXML());

        errorBuilder = new StringBuilder();
        equals = XMLHelper.deepEquals(expectedXML, sentMessage.getXMLData().getChild("statuses"), true, errorBuilder, "lastRaised", "firstRaised", "lastRaisedDate", "firstRaisedDate", 
                                                                                                          "disabledAlarmCount", "highAlarmCount", "informationAlarmCount", "lowAlarmCount", "mediumAlarmCount", "normalAlarmCount", "id" );
        assertTrue("Wrong XML: " + errorBuilder, equals);       
    }

    /**
     * Two STATUS_EVENTs for monitoredentity0 share timestamp 1000. Both are queued, and the
     * published dataset keeps the one handled last (CONNECTED, NORMAL) together with its alarm, so
     * an equal timestamp does not make the publisher keep the earlier state.
     */
    @Test
    public void testStateWithDuplicateTimestamps() throws Exception
    {
        setupSingleME();
        
        // monitoredentity2 is again the host of monitoredentity0; no monitoredentity1 takes part
        // in this test.
        MonitoredEntity monitoredEntity2 = mock(MonitoredEntity.class, "monitoredentity2");        

        final List<Message> outgoingMessages = new ArrayList<Message>();

        checking(new EnhancedExpectations()
        {
            {
                // we'll handle all the state changes from which we'll create events and create the initial status dataset
                oneOf(agent).getAllMonitoredEntities();
                retList(monitoredEntity, monitoredEntity2);

                allowing(agent).getMonitoredEntity("monitoredentity0");
                ret(monitoredEntity);
                allowing(agent).getMonitoredEntity("monitoredentity2");
                ret(monitoredEntity2);
                allowing(agent).getMonitoredEntity("monitoredentity0");
                ret(monitoredEntity);
                allowing(agent).getMonitoredEntity("monitoredentity2");
                ret(monitoredEntity2);

                oneOf(monitoredEntity).getState();
                ret(new State(true, "monitoredentity0", PublishedState.CONNECTED, Severity.HIGH, 333L));
                // the initial alarms to publish
                oneOf(monitoredEntity).getAllAlarms();
                // retList with no arguments means both entities start without alarms, so the
                // initial dataset holds only State elements.
                retList();
                allowing(monitoredEntity).getAlarmSeverityCounts(severityCounts);
                allowing(monitoredEntity).getHostedByName();
                ret("monitoredentity2"); // the host of mE0
                allowing(monitoredEntity).getStatusSinkMEs();
                allowing(monitoredEntity).getStatusSourceMEs();

                oneOf(monitoredEntity2).getState();
                ret(new State(true, "monitoredentity2", PublishedState.CONNECTED, Severity.HIGH, 333L));
                // the initial alarms to publish
                oneOf(monitoredEntity2).getAllAlarms();
                retList();
                allowing(monitoredEntity2).getMonitoredEntityName();
                ret("monitoredentity2");
                allowing(monitoredEntity2).getAlarmSeverityCounts(severityCounts);
                allowing(monitoredEntity2).getHostedByName();
                retNull(); // the host of mE2

                // these are the calls to check to see if any publishers need to include alarms published on behalf of the ME that has just changed state. It needs to retrieve the
                // hosting ME, for both MEs which will have a host
                oneOf(agent).getHostMonitoredEntityName("monitoredentity0");
                ret("monitoredentity2");
                oneOf(agent).getHostMonitoredEntityName("monitoredentity2");
                retNull();

                allowing(monitoredEntity2).getStatusSinkMEs();
                allowing(monitoredEntity2).getStatusSourceMEs();
            }
        });
        
        Message message = new Message();
        message.setProperty("Sender", "sender");
        message.setProperty("subject", "subject");
        message.setProperty("monitoredEntity", "monitoredentity0");
        message.setProperty("includeAlarms", "true");

        StatusSubscriptionRequest statusSubscriptionRequest = new StatusSubscriptionRequest(agent, message);
        StatusPublisher statusPublisher = statusSubscriptionRequest.createStatusPublisher("id", agent, messageSender, eventManager, statusSubscriptionRequest, scheduleService, 100, true);

        checking(new EnhancedExpectations()
        {
            {
                oneOf(messageSender).sendTo(with(any(String.class)), with(capture(any(Message.class), outgoingMessages)));
            }
        });

        // Subscription with first set of messages
        statusPublisher.publishCurrentData();
        assertEquals("Wrong number of messages sent:", 1, outgoingMessages.size());
        Message sentMessage = outgoingMessages.get(0);
        assertEquals("Wrong message type:", MessageType.STATUS_DATASET, sentMessage.getMessageType());
        // Expected initial dataset: the two states with timestamp 333 and no alarm elements.
        EnhancedElement expectedXML = new EnhancedElement("statuses");
        EnhancedElement coStatusElement0 = expectedXML.createChildElement("monitoredEntity").setAttribute("name", "monitoredentity0");
        coStatusElement0.addContent(new State(true, "monitoredentity0", PublishedState.CONNECTED, Severity.HIGH, 333L).toXML());
        EnhancedElement coStatusElement2 = expectedXML.createChildElement("monitoredEntity").setAttribute("name", "monitoredentity2");
        coStatusElement2.addContent(new State(true, "monitoredentity2", PublishedState.CONNECTED, Severity.HIGH, 333L).toXML());

        StringBuilder errorBuilder = new StringBuilder();
        boolean equals = XMLHelper.deepEquals(expectedXML, sentMessage.getXMLData().getChild("statuses"), true, errorBuilder, "lastRaised", "firstRaised", "lastRaisedDate", "firstRaisedDate", 
                                                                                                          "disabledAlarmCount", "highAlarmCount", "informationAlarmCount", "lowAlarmCount", "mediumAlarmCount", "normalAlarmCount", "id" );
        assertTrue("Wrong XML: " + errorBuilder, equals);       
        
        // send two state changes with the same timestamp
        Alarm newAlarm1 = new Alarm(ruleDefinitions[0], AlarmType.ALARM, Severity.HIGH, KeyPair.EMPTY_KEY_PAIR, "Error0", Double.valueOf(4.4), DataType.DOUBLE);
        Alarm newAlarm2 = new Alarm(ruleDefinitions[1], AlarmType.ALARM, Severity.NORMAL, KeyPair.EMPTY_KEY_PAIR, "Error1", Double.valueOf(4.4), DataType.DOUBLE);

        // OUTAGE with HIGH severity at time 1000, handled first.
        AlarmAndState newAlarmAndState1 = new AlarmAndState(newAlarm1, 
                                               new State(true, "monitoredentity0", PublishedState.OUTAGE, Severity.HIGH, 1000L));
        
        // CONNECTED with NORMAL severity at the same time 1000, handled second.
        AlarmAndState newAlarmAndState2 = new AlarmAndState(newAlarm2,
                                               new State(true, "monitoredentity0", PublishedState.CONNECTED, Severity.NORMAL, 1000L));
        
        ADKEvent adkEvent = new ADKEvent("", EventType.STATUS_EVENT, newAlarmAndState1);
        statusPublisher.handleEvent(adkEvent);
        List<ADKEvent> events = statusPublisher.getTestAccessor().getEvents();
        assertNotNull("Expected some events", events);
        // The first status event for monitoredentity0 is queued, giving 1 event.
        assertEquals("Wrong number of events matched:", 1, events.size());
        
        // second state change on me0 - there should be a new event in the queue
        adkEvent = new ADKEvent("", EventType.STATUS_EVENT, newAlarmAndState2);
        statusPublisher.handleEvent(adkEvent);
        events = statusPublisher.getTestAccessor().getEvents();
        assertNotNull("Expected some events", events);
        // The second event with the same timestamp is queued as well rather than merged, giving 2.
        assertEquals("Wrong number of events matched:", 2, events.size());
        
       
        // check that taking the scheduled publishing would send one message followed by one alarm per ME.
        outgoingMessages.clear();
        checking(new EnhancedExpectations()
        {
            {
                oneOf(messageSender).sendTo(with(any(String.class)), with(capture(any(Message.class), outgoingMessages)));
            }
        });
        
        // Although two events are queued, one message is sent with a single State for
        // monitoredentity0: the CONNECTED/NORMAL one handled last, plus newAlarm2 from that same
        // event. newAlarm1 and the OUTAGE state do not appear.
        statusPublisher.getTestAccessor().publish();
        assertEquals("Wrong number of messages sent:", 1, outgoingMessages.size());
        sentMessage = outgoingMessages.get(0);
        assertEquals("Wrong message type:", MessageType.STATUS_DATASET, sentMessage.getMessageType());
        expectedXML = new EnhancedElement("statuses");
        EnhancedElement coStatusElement01 = expectedXML.createChildElement("monitoredEntity").setAttribute("name", "monitoredentity0");
        // add Normal State       
        coStatusElement01.addContent(new State(true, "monitoredentity0", PublishedState.CONNECTED, Severity.NORMAL, 1000L ).toXML());
        coStatusElement01.addContent(newAlarm2.toXML());

        errorBuilder = new StringBuilder();
        equals = XMLHelper.deepEquals(expectedXML, sentMessage.getXMLData().getChild("statuses"), true, errorBuilder, "lastRaised", "firstRaised", "lastRaisedDate", "firstRaisedDate", 
                                                                                                          "disabledAlarmCount", "highAlarmCount", "informationAlarmCount", "lowAlarmCount", "mediumAlarmCount", "normalAlarmCount", "id" );
        assertTrue("Wrong XML: " + errorBuilder, equals);       
    }

    // test subscribing to the * ME name
    @Test
    public void testSubscribingToWildcardMEName() throws Exception
    {
        // ME updating, state in the init message
        State initialState0 = new State(true, "monitoredentity0", PublishedState.CONNECTED, Severity.HIGH, 5002L);
        // Timestamps order the updates: monitoredentity0 goes from 5002 to 6008 and then 6009, and
        // monitoredentity1 goes from 5006 to 6006.
        State initialState1 = new State(true, "monitoredentity1", PublishedState.CONNECTED, Severity.NORMAL, 5006L);
        State me0StateA = new State(true, "monitoredentity0", PublishedState.OUTAGE, Severity.HIGH, 6008L);
        State me0StateB = new State(true, "monitoredentity0", PublishedState.CONNECTED, Severity.NORMAL, 6009L);
        // Disabled message published via status update
        State me1StateA = new State(false, "monitoredentity1", PublishedState.CONNECTED, Severity.LOW, 6006L);

        // Captures the messages sent by the publisher for the XML checks.
        final List<Message> outgoingMessages = new ArrayList<Message>();

        // With the wildcard, every entity returned by getAllMonitoredEntities is reported,
        // including the two disabled ones.
        final MonitoredEntity monitoredEntity1 = mock(MonitoredEntity.class, "monitoredentity1");
        final MonitoredEntity disabledMonitoredEntity1 = mock(MonitoredEntity.class, "disabledMonitoredEntity1");
        final MonitoredEntity disabledMonitoredEntity2 = mock(MonitoredEntity.class, "disabledMonitoredEntity2");
        
        Message message = new Message();
        message.setProperty("Sender", "sender");
        message.setProperty("subject", "subject");
        // The * entity name subscribes to all monitored entities; includeAlarms is left unset
        // here.
        message.setProperty("monitoredEntity", "*");

        // init  Expectations
        context.checking(new EnhancedExpectations()
        {
            {
                // allowing rather than oneOf, so the entity list may be fetched any number of
                // times under the wildcard.
                allowing(agent).getAllMonitoredEntities();
                retList(monitoredEntity, monitoredEntity1, disabledMonitoredEntity1, disabledMonitoredEntity2);
                
                allowing(agent).getMonitoredEntity("monitoredentity0");
                ret(monitoredEntity);                

                allowing(agent).getMonitoredEntity("monitoredentity0");
                ret(monitoredEntity);                

                // disabledME1 is looked up by the same name its mock reports.
                allowing(agent).getMonitoredEntity("disabledME1");
                ret(disabledMonitoredEntity1);                

                allowing(agent).getMonitoredEntity("disabledME2");
                ret(disabledMonitoredEntity1);                

                allowing(agent).getMonitoredEntity("monitoredentity1");
                ret(monitoredEntity1);                

                allowing(agent).getMonitoredEntity("monitoredentity1");
                ret(monitoredEntity1);                

                // handle ME0
                allowing(monitoredEntity).getMonitoredEntityName();
                ret("monitoredentity0");
                // monitoredentity0 and monitoredentity1 each allow one state read, which feeds the
                // initial dataset.
                oneOf(monitoredEntity).getState();
                ret(initialState0);
    
                allowing(monitoredEntity).getAlarmSeverityCounts(severityCounts);
                allowing(monitoredEntity).getHostedByName();
                retNull(); //ME0 not hosted
                // Every entity has an empty alarm list, so the datasets in this test hold states
                // only.
                allowing(monitoredEntity).getAllAlarms();
                ret(Collections.emptyList());
                
                allowing(monitoredEntity).getStatusSinkMEs();
                allowing(monitoredEntity).getStatusSourceMEs();

                allowing(monitoredEntity1).getMonitoredEntityName();
                ret("monitoredentity1");
                oneOf(monitoredEntity1).getState();
                ret(initialState1);
            
                allowing(monitoredEntity1).getAlarmSeverityCounts(severityCounts);
                allowing(monitoredEntity1).getHostedByName();
                retNull(); //ME1 not hosted
                allowing(monitoredEntity1).getAllAlarms();
                ret(Collections.<Alarm>emptyList());
    
                allowing(monitoredEntity1).getStatusSinkMEs();
                allowing(monitoredEntity1).getStatusSourceMEs();
                
                allowing(disabledMonitoredEntity1).getMonitoredEntityName();
                ret("disabledME1");
                allowing(disabledMonitoredEntity1).getState();
                // The disabled entities report a DISABLED state stamped with the clock time at the
                // moment this stub is declared, because ret evaluates its argument once.
                ret(new State(true, "disabledME1", PublishedState.DISABLED, Severity.DISABLED, System.currentTimeMillis()));

                allowing(disabledMonitoredEntity1).getAlarmSeverityCounts(severityCounts);
                allowing(disabledMonitoredEntity1).getHostedByName();
                retNull(); //disabledME1 not hosted
                allowing(disabledMonitoredEntity1).getAllAlarms();
                ret(Collections.emptyList());
    
                allowing(disabledMonitoredEntity1).getStatusSinkMEs();
                allowing(disabledMonitoredEntity1).getStatusSourceMEs();

                allowing(disabledMonitoredEntity2).getMonitoredEntityName();
                ret("disabledME2");
                allowing(disabledMonitoredEntity2).getState();
                ret(new State(true, "disabledME1", PublishedState.DISABLED, Severity.DISABLED, System.currentTimeMillis()));

                allowing(disabledMonitoredEntity2).getAlarmSeverityCounts(severityCounts);
                allowing(disabledMonitoredEntity2).getHostedByName();
                retNull(); //disabledME2 not hosted
                allowing(disabledMonitoredEntity2).getAllAlarms();
                ret(Collections.emptyList());
    
                allowing(disabledMonitoredEntity2).getStatusSinkMEs();
                allowing(disabledMonitoredEntity2).getStatusSourceMEs();
            }
        });

        StatusSubscriptionRequest statusSubscriptionRequest = new StatusSubscriptionRequest(agent, message);
        StatusPublisher statusPublisher = statusSubscriptionRequest.createStatusPublisher("id", agent, messageSender, eventManager, statusSubscriptionRequest, scheduleService, 100, true);


        checking(new EnhancedExpectations()
        {
            {
                oneOf(messageSender).sendTo(with(any(String.class)), with(capture(any(Message.class), outgoingMessages)));
            }
        });

        // Subscription with first set of messages
        statusPublisher.publishCurrentData();
        assertEquals("Wrong number of messages sent:", 1, outgoingMessages.size());
        Message sentMessage = outgoingMessages.get(0);
        assertEquals("Wrong message type:", MessageType.STATUS_DATASET, sentMessage.getMessageType());
        EnhancedElement expectedXML = new EnhancedElement("statuses");
        expectedXML.createChildElement("monitoredEntity").setAttribute("name", "monitoredentity0").addContent(initialState0.toXML());
        expectedXML.createChildElement("monitoredEntity").setAttribute("name", "monitoredentity1").addContent(initialState1.toXML());
        // The expected DISABLED states are stamped with a later System.currentTimeMillis() than
        // the stubs, so their timestamps can differ from the sent ones.
        expectedXML.createChildElement("monitoredEntity").setAttribute("name", "disabledME1").addContent(new State(true, "disabledME1", PublishedState.DISABLED, Severity.DISABLED, System.currentTimeMillis()).toXML());
        expectedXML.createChildElement("monitoredEntity").setAttribute("name", "disabledME2").addContent(new State(true, "disabledME2", PublishedState.DISABLED, Severity.DISABLED, System.currentTimeMillis()).toXML());

        StringBuilder errorBuilder = new StringBuilder();
        // timestamp is in this skip list because of the clock-based timestamps of the disabled
        // states; id is skipped as well.
        boolean equals = XMLHelper.deepEquals(expectedXML, sentMessage.getXMLData().getChild("statuses"), true, errorBuilder, 
                                              "lastRaised", "firstRaised", "lastRaisedDate", "lastRaisedDate", "timestamp", "ztimestampAsDate",
                                              "disabledAlarmCount", 
                                              "highAlarmCount", "informationAlarmCount", "lowAlarmCount", "mediumAlarmCount", "normalAlarmCount",
                                              "id"
                                              );

        assertTrue("Wrong XML: " + errorBuilder, equals);       

        // publish state change messages for different mEs
        ADKEvent adkEvent = new ADKEvent("", EventType.STATUS_EVENT, new AlarmAndState(me1StateA));
        // me1StateA has its enabled flag false and LOW severity at 6006. A status event for
        // monitoredentity1 is queued because * matches every entity.
        statusPublisher.handleEvent(adkEvent);
        List<ADKEvent> events = statusPublisher.getTestAccessor().getEvents();
        assertNotNull("Expected some events", events);
        assertEquals("Wrong number of events matched:", 1, events.size());

        adkEvent = new ADKEvent("", EventType.STATUS_EVENT, new AlarmAndState(me0StateA));
        // The first of two successive updates for monitoredentity0 (6008, then 6009); both are
        // queued, giving 2 and then 3 events.
        statusPublisher.handleEvent(adkEvent);
        events = statusPublisher.getTestAccessor().getEvents();
        assertNotNull("Expected some events", events);
        assertEquals("Wrong number of events matched:", 2, events.size());

        adkEvent = new ADKEvent("", EventType.STATUS_EVENT, new AlarmAndState(me0StateB));
        statusPublisher.handleEvent(adkEvent);
        events = statusPublisher.getTestAccessor().getEvents();
        assertNotNull("Expected some events", events);
        assertEquals("Wrong number of events matched:", 3, events.size());
        
        
        // check that taking the scheduled publishing would send the latest state of each changed ME
        outgoingMessages.clear();
        checking(new EnhancedExpectations()
        {
            {
                oneOf(messageSender).sendTo(with(any(String.class)), with(capture(any(Message.class), outgoingMessages)));
            }
        });
        
        // One message with one State per changed entity. monitoredentity0 gets only me0StateB
        // (6009), which superseded me0StateA (6008), and monitoredentity1 gets me1StateA. The
        // disabled entities did not change and are absent.
        statusPublisher.getTestAccessor().publish();
        assertEquals("Wrong number of messages sent:", 1, outgoingMessages.size());
        sentMessage = outgoingMessages.get(0);
        assertEquals("Wrong message type:", MessageType.STATUS_DATASET, sentMessage.getMessageType());
        expectedXML = new EnhancedElement("statuses");
        expectedXML.createChildElement("monitoredEntity").setAttribute("name", "monitoredentity0").addContent(me0StateB.toXML());
        expectedXML.createChildElement("monitoredEntity").setAttribute("name", "monitoredentity1").addContent(me1StateA.toXML());

        errorBuilder = new StringBuilder();
        // timestamp is compared here because every expected state has a fixed timestamp.
        equals = XMLHelper.deepEquals(expectedXML, sentMessage.getXMLData().getChild("statuses"), true, errorBuilder, 
                                      "lastRaised", "firstRaised", "lastRaisedDate", "lastRaisedDate",
                                      "disabledAlarmCount", 
                                      "highAlarmCount", "informationAlarmCount", "lowAlarmCount", "mediumAlarmCount", "normalAlarmCount"
                                      );
        assertTrue("Wrong XML: " + errorBuilder, equals);        
    }
    
    
    // raise alarms for several rules and check that only those of the subscribed rule are published
    @Test
    public void testSubscribingToOneAlarmName() throws Exception
    {
        // Subscribes by rule name windows$rule0 instead of by entity. Of three alarms, the two
        // raised by rule0 definitions on monitoredentity0 and monitoredentity1 are queued and
        // published under their entities, and the rule1 alarm is ignored.
        setupSingleME();
        
        // These local rule definitions and this configuration store shadow the fields of the same
        // names for this test. The mocked store is reached through agent.getEnvironment().
        final PersistentDefinition[] ruleDefinition = new PersistentDefinition[3];
        final Environment environment = mock(Environment.class);
        final ConfigurationStore configurationStore = mock(ConfigurationStore.class);
        final MonitoredEntity monitoredEntity1 = mock(MonitoredEntity.class, "monitoredentity1");
        final MonitoredEntity monitoredEntity2 = mock(MonitoredEntity.class, "monitoredentity2");

        for (int i=0; i<ruleDefinition.length; i++)
        {
            // Named localRuleDefinition<i> to stay distinct from the fixture mocks created in
            // beforeEachTest.
            ruleDefinition[i] = mock(PersistentDefinition.class, "localRuleDefinition" + i);
        }
        
        checking(new EnhancedExpectations()
        {
            {
                for (int i=0; i<ruleDefinition.length; i++)
                {
                    allowing(ruleDefinition[i]).getDefinitionType(); ret(DefinitionType.RULE);
                    allowing(ruleDefinition[i]).getComponent(ComponentType.RULE_CONTENT); ret(new RuleContentComponent());
                    allowing(ruleDefinition[i]).getComponent(ComponentType.RULE_OPERATIONAL_CONTENT); ret(new RuleOperationalContentComponent());
                    allowing(ruleDefinition[i]).getComponent(ComponentType.RULE_SNOOZES); retNull();
                    allowing(ruleDefinition[i]).getComponent(ComponentType.RULE_ACKNOWLEDGEMENT); retNull();
                    allowing(ruleDefinition[i]).getComponent(ComponentType.RULE_PROCEDURE_CALL_OVERRIDE); retNull();
                    allowing(ruleDefinition[i]).getDisplayName(); ret("rule" + i);
                }
                // Indexes 0 and 1 are rule0 on monitoredEntity0 and monitoredEntity1; index 2 is
                // rule1 on monitoredEntity0, which the subscription must not match.
                allowing(ruleDefinition[0]).getDefinitionPath(); ret(new DefinitionPath("/AGENT/MONITORED_ENTITY=monitoredEntity0/PACKAGE=Windows/RULE=rule0"));
                allowing(ruleDefinition[1]).getDefinitionPath(); ret(new DefinitionPath("/AGENT/MONITORED_ENTITY=monitoredEntity1/PACKAGE=Windows/RULE=rule0"));
                allowing(ruleDefinition[2]).getDefinitionPath(); ret(new DefinitionPath("/AGENT/MONITORED_ENTITY=monitoredEntity0/PACKAGE=Windows/RULE=rule1"));

                allowing(agent).getEnvironment();
                ret(environment);
                allowing(environment).getConfigurationStore();
                ret(configurationStore);
                // the rule to which we subscribed
                allowing(configurationStore).findDefinitionByPath(new DefinitionPath("/AGENT/PACKAGE=Windows/RULE=rule0"));
                ret(ruleDefinition[0]);
            }
        });



        
        // alarms on ME0 and ME1 for rule0, ME0 rule 1
        final Alarm newAlarm0 = new Alarm(ruleDefinition[0], AlarmType.ALARM, Severity.LOW, KeyPair.EMPTY_KEY_PAIR, "Error1", Double.valueOf(4.4), DataType.DOUBLE); // rule0, me 0
        final Alarm newAlarm1 = new Alarm(ruleDefinition[1], AlarmType.ALARM, Severity.LOW, KeyPair.EMPTY_KEY_PAIR, "Error2", Double.valueOf(4.4), DataType.DOUBLE); // rule 0, me 1
        final Alarm newAlarm2 = new Alarm(ruleDefinition[2], AlarmType.ALARM, Severity.HIGH, KeyPair.EMPTY_KEY_PAIR, "Error3", Double.valueOf(4.4), DataType.DOUBLE); // rule 1, me 0
        
        final List<Message> outgoingMessages = new ArrayList<Message>();

        checking(new EnhancedExpectations()
        {
            {
                allowing(agent).getMonitoredEntity("monitoredentity0");
                ret(monitoredEntity);                

                // # alarms and host checks on the 3 changed rules
                allowing(monitoredEntity).getHostedByName();
                retNull(); //ME0 not hosted
                allowing(monitoredEntity).getStatusSinkMEs();
                allowing(monitoredEntity).getStatusSourceMEs();
                // monitoredentity0 has no alarms at the start and may be asked for them once.
                oneOf(monitoredEntity).getAllAlarms();
                ret(Collections.emptyList()); // the initial alarms for ME0

                // another rule alarm is made visible via rule0 and ME1
                allowing(monitoredEntity1).getMonitoredEntityName();
                ret("monitoredentity1");
                // monitoredentity1's alarm list already contains newAlarm1 and may be read at most
                // once.
                oneOf(monitoredEntity1).getAllAlarms();
                retList(newAlarm1);                
                allowing(agent).getMonitoredEntity("monitoredentity1");
                ret(monitoredEntity1);                
                allowing(monitoredEntity1).getHostedByName();
                retNull(); //ME1 not hosted
                allowing(monitoredEntity1).getStatusSinkMEs();
                allowing(monitoredEntity1).getStatusSourceMEs();

                allowing(agent).getMonitoredEntity("monitoredentity2");
                ret(monitoredEntity2);                
                allowing(monitoredEntity2).getHostedByName();
                retNull(); //ME2 not hosted
                allowing(monitoredEntity2).getStatusSinkMEs();
                allowing(monitoredEntity2).getStatusSourceMEs();
            }
        });
        
        Message message = new Message();
        message.setProperty("Sender", "sender");
        message.setProperty("subject", "subject");
        // ruleName names the package and rule with no entity property, so alarms from this rule on
        // different entities match.
        message.setProperty("ruleName", "windows$rule0");
        message.setProperty("includeAlarms", "true");

        StatusSubscriptionRequest statusSubscriptionRequest = new StatusSubscriptionRequest(agent, message);
        // No publishCurrentData call and no sendTo expectation come before the events, so the
        // publisher must send nothing while it is created or while events are handled.
        StatusPublisher statusPublisher = statusSubscriptionRequest.createStatusPublisher("id", agent, messageSender, eventManager, statusSubscriptionRequest, scheduleService, 100, true);

        // raise alarm events for the different rules
        ADKEvent adkEvent = new ADKEvent("", EventType.ALARM_EVENT, newAlarm0);
        // newAlarm0 comes from ruleDefinition[0], rule0 on monitoredEntity0, so it is queued: 1
        // event.
        statusPublisher.handleEvent(adkEvent);
        List<ADKEvent> events = statusPublisher.getTestAccessor().getEvents();
        assertNotNull("Expected some events", events);
        assertEquals("Wrong number of events matched:", 1, events.size());
        
        // should be a second event now - for rule windows$rule0
        adkEvent = new ADKEvent("", EventType.ALARM_EVENT, newAlarm1);
        statusPublisher.handleEvent(adkEvent);
        events = statusPublisher.getTestAccessor().getEvents();
        assertNotNull("Expected some events", events);
        assertEquals("Wrong number of events matched:", 2, events.size());
        
        // should still be only 2 events
        adkEvent = new ADKEvent("", EventType.ALARM_EVENT, newAlarm2);
        // newAlarm2 is rule1 on monitoredEntity0, so the queue stays at 2.
        statusPublisher.handleEvent(adkEvent);
        events = statusPublisher.getTestAccessor().getEvents();
        assertNotNull("Expected some events", events);
        assertEquals("Wrong number of events matched:", 2, events.size());
        
        checking(new EnhancedExpectations()
        {
            {
                oneOf(messageSender).sendTo(with(any(String.class)), with(capture(any(Message.class), outgoingMessages)));
            }
        });
       
        // One STATUS_DATASET with two monitoredEntity elements, each holding the single rule0
        // alarm raised on that entity. There are no State elements because only alarm events were
        // queued.
        statusPublisher.getTestAccessor().publish();
        assertEquals("Wrong number of messages sent:", 1, outgoingMessages.size());
        Message sentMessage = outgoingMessages.get(0);
        assertEquals("Wrong message type:", MessageType.STATUS_DATASET, sentMessage.getMessageType());
        EnhancedElement expectedXML = new EnhancedElement("statuses");
        EnhancedElement coStatusElement1 = expectedXML.createChildElement("monitoredEntity").setAttribute("name", "monitoredentity1");
        coStatusElement1.addContent(newAlarm1.toXML());
        EnhancedElement coStatusElement0 = expectedXML.createChildElement("monitoredEntity").setAttribute("name", "monitoredentity0");
        // the 1 alarm
        coStatusElement0.addContent(newAlarm0.toXML());

        StringBuilder errorBuilder = new StringBuilder();
        boolean equals = XMLHelper.deepEquals(expectedXML, sentMessage.getXMLData().getChild("statuses"), true, errorBuilder, "lastRaised", "firstRaised", "lastRaisedDate", "firstRaisedDate", 
                                                                                                          "disabledAlarmCount", "highAlarmCount", "informationAlarmCount", "lowAlarmCount", "mediumAlarmCount", "normalAlarmCount" );
        assertTrue("Wrong XML: " + errorBuilder, equals);       

    }


    // add a few alarms, get the highest severities per rule, then delete and change alarms and get them again.
    @Test
    public void testSubscribingToWildcardAlarmName() throws Exception
    {
        // Rule wildcard without alarms: the dataset carries one highestAlarmSeverity element per
        // rule. ruleA's value goes from MEDIUM to LOW to NORMAL as its alarms are deleted, and
        // ruleB's drops from HIGH to NORMAL after its alarm becomes DISABLED. Each publish lists
        // only the rules whose highest severity changed, and it sends nothing when none did.
        final PersistentDefinition[] ruleDefinition = new PersistentDefinition[3];
        final Environment environment = mock(Environment.class);
        final ConfigurationStore configurationStore = mock(ConfigurationStore.class);
        // Two entity mocks named WildMonitoredEntity0 and WildMonitoredEntity1; they are only
        // asked for their alarms.
        final MonitoredEntity[] monitoredEntity = new MonitoredEntity[2];

        for (int i=0; i<ruleDefinition.length; i++)
        {
            ruleDefinition[i] = mock(PersistentDefinition.class, "localRuleDefinition" + i);
        }

        for (int i=0; i<monitoredEntity.length; i++)
        {
            monitoredEntity[i] = mock(MonitoredEntity.class, "WildMonitoredEntity" + i);
        }

        checking(new EnhancedExpectations()
        {
            {
                // display name suffixes of the rules
                final String[] mgmtPackages = { "A", "A", "B" };

                for (int i=0; i<ruleDefinition.length; i++)
                {
                    allowing(ruleDefinition[i]).getDefinitionType(); ret(DefinitionType.RULE);
                    allowing(ruleDefinition[i]).getComponent(ComponentType.RULE_CONTENT); ret(new RuleContentComponent());
                    allowing(ruleDefinition[i]).getComponent(ComponentType.RULE_OPERATIONAL_CONTENT); ret(new RuleOperationalContentComponent());
                    allowing(ruleDefinition[i]).getComponent(ComponentType.RULE_SNOOZES); retNull();
                    allowing(ruleDefinition[i]).getComponent(ComponentType.RULE_PROCEDURE_CALL_OVERRIDE); retNull();
                    allowing(ruleDefinition[i]).getComponent(ComponentType.RULE_ACKNOWLEDGEMENT); retNull();
                    // The display names ruleA, ruleA and ruleB come from the suffix array, so the
                    // first two definitions share one rule.
                    allowing(ruleDefinition[i]).getDisplayName(); ret("rule" + mgmtPackages[i]);
                    allowing(ruleDefinition[i]).getDefinitionType(); ret(DefinitionType.RULE);
                }

                // ruleA is defined on monitoredentity0 and monitoredentity1, ruleB on
                // monitoredentity0 only. The expected names windows$rulea and windows$ruleb are
                // the package and rule of these paths in lower case.
                allowing(ruleDefinition[0]).getDefinitionPath(); ret(new DefinitionPath("/AGENT/MONITORED_ENTITY=monitoredentity0/PACKAGE=Windows/RULE=ruleA"));
                allowing(ruleDefinition[1]).getDefinitionPath(); ret(new DefinitionPath("/AGENT/MONITORED_ENTITY=monitoredentity1/PACKAGE=Windows/RULE=ruleA"));
                allowing(ruleDefinition[2]).getDefinitionPath(); ret(new DefinitionPath("/AGENT/MONITORED_ENTITY=monitoredentity0/PACKAGE=Windows/RULE=ruleB"));

                allowing(agent).getEnvironment();
                ret(environment);
                allowing(environment).getConfigurationStore();
                ret(configurationStore);
                allowing(configurationStore).findDefinitionByPath(new DefinitionPath("/AGENT/PACKAGE=Windows/RULE=rule0"));
                ret(ruleDefinition[0]);

                // the MEs queried for their alarms when the initial alarm severity report is built
                oneOf(agent).getEnabledMonitoredEntities(); retList(monitoredEntity);
                // Both entities start with no alarms, and each list may be read once.
                oneOf(monitoredEntity[0]).getAllAlarms(); ret(Collections.emptyList());
                oneOf(monitoredEntity[1]).getAllAlarms(); ret(Collections.emptyList());
            }
        });

        // alarms on ME0 and ME1 for ruleA, ME0 ruleB
        final Alarm alarm0 = new Alarm(ruleDefinition[0], AlarmType.ALARM, Severity.LOW,    KeyPair.EMPTY_KEY_PAIR, "Error1", Double.valueOf(4.4), DataType.DOUBLE); // ruleA
        final Alarm alarm1 = new Alarm(ruleDefinition[1], AlarmType.ALARM, Severity.MEDIUM, KeyPair.EMPTY_KEY_PAIR, "Error2", Double.valueOf(4.4), DataType.DOUBLE); // ruleA
        final Alarm alarm2 = new Alarm(ruleDefinition[2], AlarmType.ALARM, Severity.HIGH,   KeyPair.EMPTY_KEY_PAIR, "Error3", Double.valueOf(4.4), DataType.DOUBLE); // ruleB
        
        final List<Message> outgoingMessages = new ArrayList<Message>();

        Message message = new Message();
        message.setProperty("Sender", "sender");
        message.setProperty("subject", "subject");
        // The * rule name with includeAlarms false selects per-rule highest-severity reporting
        // instead of the per-entity elements used in the other tests.
        message.setProperty("ruleName", "*");
        message.setProperty("includeAlarms", "false");

        StatusSubscriptionRequest statusSubscriptionRequest = new StatusSubscriptionRequest(agent, message);
        StatusPublisher statusPublisher = statusSubscriptionRequest.createStatusPublisher("id", agent, messageSender, eventManager, statusSubscriptionRequest, scheduleService, 100, true);

        // raise alarm events for the different rules
        ADKEvent adkEvent = new ADKEvent("", EventType.ALARM_EVENT, alarm0);
        // Each alarm event is queued separately: alarm0 and alarm1 share ruleA yet count as 2
        // events, and alarm2 (ruleB) makes 3.
        statusPublisher.handleEvent(adkEvent);
        List<ADKEvent> events = statusPublisher.getTestAccessor().getEvents();
        assertNotNull("Expected some events", events);
        assertEquals("Wrong number of events matched:", 1, events.size());
        
        // should be a second event now - for rule windows$rulea
        adkEvent = new ADKEvent("", EventType.ALARM_EVENT, alarm1);
        statusPublisher.handleEvent(adkEvent);
        events = statusPublisher.getTestAccessor().getEvents();
        assertNotNull("Expected some events", events);
        assertEquals("Wrong number of events matched:", 2, events.size());
        
        // should be a third event now - for rule windows$ruleb
        adkEvent = new ADKEvent("", EventType.ALARM_EVENT, alarm2);
        statusPublisher.handleEvent(adkEvent);
        events = statusPublisher.getTestAccessor().getEvents();
        assertNotNull("Expected some events", events);
        assertEquals("Wrong number of events matched:", 3, events.size());

        checking(new EnhancedExpectations()
        {
            {
                oneOf(messageSender).sendTo(with(any(String.class)), with(capture(any(Message.class), outgoingMessages)));
            }
        });
       
        // ruleA's highest severity is max(LOW from alarm0, MEDIUM from alarm1) = MEDIUM, and ruleB
        // has only alarm2, which is HIGH. Each element carries the lower-case name, the severity's
        // display name and the rule's display name.
        statusPublisher.getTestAccessor().publish();
        assertEquals("Wrong number of messages sent:", 1, outgoingMessages.size());
        Message sentMessage = outgoingMessages.get(0);
        assertEquals("Wrong message type:", MessageType.STATUS_DATASET, sentMessage.getMessageType());
        EnhancedElement expectedXML = new EnhancedElement("statuses");
        expectedXML.createChildElement("highestAlarmSeverity").setAttribute("name", "windows$rulea").setAttribute("severity", Severity.MEDIUM.getDisplayName()).setAttribute("displayName", "ruleA");
        expectedXML.createChildElement("highestAlarmSeverity").setAttribute("name", "windows$ruleb").setAttribute("severity", Severity.HIGH.getDisplayName()).setAttribute("displayName", "ruleB");

        StringBuilder errorBuilder = new StringBuilder();
        boolean equals = XMLHelper.deepEquals(expectedXML, sentMessage.getXMLData().getChild("statuses"), true, errorBuilder, "lastRaised", "firstRaised", "lastRaisedDate", "firstRaisedDate");
        assertTrue("Wrong XML: " + errorBuilder, equals);       

        // add an alarm delete event - should remove MEDIUM
        Alarm alarm3 = new Alarm(ruleDefinition[1], AlarmType.ALARM, Severity.NORMAL, KeyPair.EMPTY_KEY_PAIR, "", "", Double.valueOf(3.3), DataType.DOUBLE, "", alarm1.getTimeFirstRaised(), null);
        adkEvent = new ADKEvent("", EventType.ALARM_DELETED_EVENT, alarm3);
        statusPublisher.handleEvent(adkEvent);    

        // publish, check that ruleA == Low
        outgoingMessages.clear();
        checking(new EnhancedExpectations()
        {
            {
                oneOf(messageSender).sendTo(with(any(String.class)), with(capture(any(Message.class), outgoingMessages)));
            }
        });

        // With alarm1 gone, ruleA falls to alarm0's LOW. ruleB did not change and is left out of
        // the message.
        statusPublisher.getTestAccessor().publish();
        assertEquals("Wrong number of messages;", 1, outgoingMessages.size());
        sentMessage = outgoingMessages.get(0);
        assertEquals("Wrong message type:", MessageType.STATUS_DATASET, sentMessage.getMessageType());
        expectedXML = new EnhancedElement("statuses");
        expectedXML.createChildElement("highestAlarmSeverity").setAttribute("name", "windows$rulea").setAttribute("severity", Severity.LOW.getDisplayName()).setAttribute("displayName", "ruleA");

        equals = XMLHelper.deepEquals(expectedXML, sentMessage.getXMLData().getChild("statuses"), true, errorBuilder, "lastRaised", "firstRaised", "lastRaisedDate", "firstRaisedDate");
        assertTrue("Wrong XML: " + errorBuilder, equals);       

        // now lower Low (alarm0) to normal
        Alarm alarm4 = new Alarm(ruleDefinition[0], AlarmType.ALARM, Severity.NORMAL, KeyPair.EMPTY_KEY_PAIR, "", "", Double.valueOf(3.3), DataType.DOUBLE, "", alarm0.getTimeFirstRaised(), null);
        adkEvent = new ADKEvent("", EventType.ALARM_DELETED_EVENT, alarm4);
        statusPublisher.handleEvent(adkEvent);    
        
        // publish, check that ruleA == Normal
        outgoingMessages.clear();
        checking(new EnhancedExpectations()
        {
            {
                oneOf(messageSender).sendTo(with(any(String.class)), with(capture(any(Message.class), outgoingMessages)));
            }
        });

        // No alarm remains for ruleA, and the test expects it to be reported as NORMAL rather than
        // dropped.
        statusPublisher.getTestAccessor().publish();
        sentMessage = outgoingMessages.get(0);
        assertEquals("Wrong message type:", MessageType.STATUS_DATASET, sentMessage.getMessageType());
        expectedXML = new EnhancedElement("statuses");
        expectedXML.createChildElement("highestAlarmSeverity").setAttribute("name", "windows$rulea").setAttribute("severity", Severity.NORMAL.getDisplayName()).setAttribute("displayName", "ruleA");

        equals = XMLHelper.deepEquals(expectedXML, sentMessage.getXMLData().getChild("statuses"), true, errorBuilder, "lastRaised", "firstRaised", "lastRaisedDate", "firstRaisedDate");
        assertTrue("Wrong XML: " + errorBuilder, equals);       

        // publish again and repeat the last deletion
        statusPublisher.getTestAccessor().publish();
        statusPublisher.handleEvent(adkEvent);
        statusPublisher.getTestAccessor().publish();

        // Set the old HI to have Disabled level - the ME state should not make any difference for wildcard
        Alarm alarm5 = new Alarm(ruleDefinition[2], AlarmType.ALARM, Severity.DISABLED, KeyPair.EMPTY_KEY_PAIR, "Error3", "", Double.valueOf(4.4), DataType.DOUBLE, "", alarm2.getTimeFirstRaised(), null);
        // alarm5 reuses alarm2's rule and first-raised time with DISABLED severity, delivered
        // inside a STATUS_EVENT whose monitoredentity0 state is LOW; that state does not show in
        // the rule-level report.
        adkEvent = new ADKEvent("", EventType.STATUS_EVENT, new AlarmAndState(alarm5, new State(true, "monitoredentity0", PublishedState.CONNECTED, Severity.LOW, 0L)));
        statusPublisher.handleEvent(adkEvent);

        // publish, check the ruleB alarm on ME0
        outgoingMessages.clear();
        checking(new EnhancedExpectations()
        {
            {
                oneOf(messageSender).sendTo(with(any(String.class)), with(capture(any(Message.class), outgoingMessages)));
            }
        });

        // The test expects ruleB at NORMAL once its only alarm is DISABLED; ruleA, unchanged, is
        // absent.
        statusPublisher.getTestAccessor().publish();

        sentMessage = outgoingMessages.get(0);
        assertEquals("Wrong message type:", MessageType.STATUS_DATASET, sentMessage.getMessageType());
        expectedXML = new EnhancedElement("statuses");
        expectedXML.createChildElement("highestAlarmSeverity").setAttribute("name", "windows$ruleb").setAttribute("severity", Severity.NORMAL.getDisplayName()).setAttribute("displayName", "ruleB");

        equals = XMLHelper.deepEquals(expectedXML, sentMessage.getXMLData().getChild("statuses"), true, errorBuilder, "lastRaised", "firstRaised", "lastRaisedDate", "firstRaisedDate");
        assertTrue("Wrong XML: " + errorBuilder, equals);       
    }


    /**
     * Subscribes to monitoredentity0 without includeAlarms and sends two STATUS_EVENTs with the
     * same timestamp 60606, the second one carrying an alarm. Both are queued, and the publish
     * sends only the later state2 (OUTAGE, HIGH) with no alarm element.
     */
    @Test
    public void testState() throws ADKException
    {
        setupSingleME();
        
        final List<Message> outgoingMessages = new ArrayList<Message>();

        // state has its enabled flag false and LOW severity; state2 is enabled, OUTAGE and HIGH.
        // Both share the time 60606.
        final State state = new State(false, "monitoredentity0", PublishedState.CONNECTED, Severity.LOW, 60606L);
        final State state2 = new State(true, "monitoredentity0", PublishedState.OUTAGE, Severity.HIGH, 60606L);
        final Alarm alarm0 = new Alarm(ruleDefinitions[0], AlarmType.ALARM, Severity.LOW, KeyPair.EMPTY_KEY_PAIR, "Error1", Double.valueOf(4.4), DataType.DOUBLE);
        
        checking(new EnhancedExpectations()
        {
            {
                // check to see if there are other ME's to include the alarm reports from
                oneOf(agent).getHostMonitoredEntityName("monitoredentity0");
                retNull(); // note mE0 is unhosted, so the agent has no other ME to check for alarms

                // for running get
                allowing(agent).getMonitoredEntity("monitoredentity0");
                ret(monitoredEntity);                
                allowing(agent).getMonitoredEntity("monitoredentity0");
                ret(monitoredEntity);

                allowing(monitoredEntity).getAlarmSeverityCounts(severityCounts);
                allowing(monitoredEntity).getHostedByName();
                retNull(); //ME0 not hosted
                // The state and alarm list of monitoredentity0 may each be read once.
                oneOf(monitoredEntity).getState();
                ret(state); // this is the state for mE0
                oneOf(monitoredEntity).getAllAlarms();
                retList(alarm0);
                allowing(monitoredEntity).getStatusSinkMEs();
                allowing(monitoredEntity).getStatusSourceMEs();
            }
        });

        Message message = new Message();
        message.setProperty("Sender", "sender");
        message.setProperty("subject", "subject");
        // No includeAlarms property is set, so alarms are not part of this subscription.
        message.setProperty("monitoredEntity", "monitoredentity0");

        // don't include alarms for this test
        StatusSubscriptionRequest statusSubscriptionRequest = new StatusSubscriptionRequest(agent, message);
        StatusPublisher statusPublisher = statusSubscriptionRequest.createStatusPublisher("id", agent, messageSender, eventManager, statusSubscriptionRequest, scheduleService, 100, true);
                                                                                          
        // stack reply with a number of state updates, with and without alarm changes.
        ADKEvent adkEvent = new ADKEvent("", EventType.STATUS_EVENT, new AlarmAndState(null, state));
        // An AlarmAndState with a null alarm is accepted and queued as 1 event.
        statusPublisher.handleEvent(adkEvent);
        // check we have an event
        List<ADKEvent> events = statusPublisher.getTestAccessor().getEvents();
        assertNotNull("Expected some events", events);
        assertEquals("Wrong number of events matched:", 1, events.size());
        
        adkEvent = new ADKEvent("", EventType.STATUS_EVENT, new AlarmAndState(alarm0, state2));
        // The second event carries alarm0 as well as state2 and is queued as a second event.
        statusPublisher.handleEvent(adkEvent);
        // check we have an event
        events = statusPublisher.getTestAccessor().getEvents();
        assertNotNull("Expected some events", events);
        assertEquals("Wrong number of events matched:", 2, events.size());
        
        // check that taking the scheduled publishing would send one message
        checking(new EnhancedExpectations()
        {
            {
                oneOf(messageSender).sendTo(with(any(String.class)), with(capture(any(Message.class), outgoingMessages)));
            }
        });
       
        // Expected: one monitoredEntity element holding state2's XML from toXML(false, true), and
        // no element for alarm0 because alarms were not requested.
        statusPublisher.getTestAccessor().publish();
        assertEquals("Wrong number of messages sent:", 1, outgoingMessages.size());
        Message sentMessage = outgoingMessages.get(0);
        assertEquals("Wrong message type:", MessageType.STATUS_DATASET, sentMessage.getMessageType());
        EnhancedElement expectedXML = new EnhancedElement("statuses");
        EnhancedElement coStatusElement2 = expectedXML.createChildElement("monitoredEntity").setAttribute("name", "monitoredentity0");
        coStatusElement2.addContent(state2.toXML(false, true));

        StringBuilder errorBuilder = new StringBuilder();
        boolean equals = XMLHelper.deepEquals(expectedXML, sentMessage.getXMLData().getChild("statuses"), true, errorBuilder, "lastRaised", "firstRaised", "lastRaisedDate", "firstRaisedDate", 
                                                                                                          "disabledAlarmCount", "highAlarmCount", "informationAlarmCount", "lowAlarmCount", "mediumAlarmCount", "normalAlarmCount" );
        assertTrue("Wrong XML: " + errorBuilder, equals);       
    }

    /**
     * Two publishers built from requests that differ only in the Sender property must not be
     * equal, even with the same subject, entity, id and other arguments.
     */
    @Test
    public void testEquals() throws DataMgmtException
    {
        checking(new EnhancedExpectations()
        {
            {
                // The host lookup for monitoredentity0 may be made any number of times and yields
                // null; it is the only agent call this test allows.
                allowing(agent).getHostMonitoredEntityName("monitoredentity0");
                retNull();
            }
        });
        
        Message message1 = new Message();
        message1.setProperty("Sender", "sender1");
        message1.setProperty("subject", "subject");
        message1.setProperty("monitoredEntity", "monitoredentity0");

        StatusSubscriptionRequest statusSubscriptionRequest1 = new StatusSubscriptionRequest(agent, message1);
        StatusPublisher statusPublisher1 = statusSubscriptionRequest1.createStatusPublisher("id", agent, messageSender, eventManager, statusSubscriptionRequest1, scheduleService, 100, true);

        Message message2 = new Message();
        message2.setProperty("Sender", "sender2");
        message2.setProperty("subject", "subject");
        message2.setProperty("monitoredEntity", "monitoredentity0");

        StatusSubscriptionRequest statusSubscriptionRequest2 = new StatusSubscriptionRequest(agent, message2);
        StatusPublisher statusPublisher2 = statusSubscriptionRequest2.createStatusPublisher("id", agent, messageSender, eventManager, statusSubscriptionRequest2, scheduleService, 100, true);


        // these should be unequal because of the different senders
        assertFalse("Expected publishers with same client subject to be not equal", statusPublisher1.equals(statusPublisher2)); 
    }

    /**
     * Passes only if constructing the request throws DataMgmtException. A wildcard rule name with
     * includeAlarms true and no top property is rejected here, while testTopPublisher3 shows the
     * same pair accepted with top 2.
     */
    @Test(expected=DataMgmtException.class)
    public void testTopPublisher() throws DataMgmtException
    {
        Message message = new Message();
        message.setProperty("Sender", "sender");
        message.setProperty("subject", "subject");
        // include the ruleName wildcard
        message.setProperty("ruleName", "*");
        message.setProperty("includeAlarms", "true");

        // throws a DataMgmtException
        StatusSubscriptionRequest statusSubscriptionRequest = new StatusSubscriptionRequest(agent, message);
    }

    /**
     * Same wildcard and includeAlarms pair, now with a top value whose text is not a plain
     * integer; the request constructor must still throw DataMgmtException.
     */
    @Test(expected=DataMgmtException.class)
    public void testTopPublisher2() throws DataMgmtException
    {
        Message message = new Message();
        message.setProperty("Sender", "sender");
        message.setProperty("subject", "subject");
        // include the ruleName wildcard
        message.setProperty("ruleName", "*");
        message.setProperty("includeAlarms", "true");
        message.setProperty("top", "Double.valueOf(3.3)");

        // throws a DataMgmtException
        StatusSubscriptionRequest statusSubscriptionRequest = new StatusSubscriptionRequest(agent, message);
    }

    /**
     * Checks the top publisher limited to 2 alarms across two entities. Each round raises, lowers
     * or deletes alarms, publishes once, and compares the alarms the publisher recorded. In the
     * rounds checked, alarms entering the top two are sent as they are and alarms pushed out are
     * sent with NORMAL severity.
     */
    @Test
    public void testTopPublisher3() throws ADKException
    {
        // raise, change and delete alarms on two MEs and check which alarms the top publisher sends
        final MonitoredEntity me1 = mock(MonitoredEntity.class, "me1");
        final MonitoredEntity me2 = mock(MonitoredEntity.class, "me2");

        // Rule definitions indexed as [entity][rule], local to this test and shadowing the fixture
        // field.
        final PersistentDefinition[][] ruleDefinitions = new PersistentDefinition[2][2];
        for (int mi=0; mi< 2; mi++)
        {
            for (int ri=0; ri< ruleDefinitions[mi].length; ri++)
            {
                ruleDefinitions[mi][ri] = mock(PersistentDefinition.class, "ruleDefinition-" + mi + "-" + ri);
            }
        }

        checking(new EnhancedExpectations()
        {
            {
                // Each definition is a RULE at rule<ri> under monitoredEntity<mi+1>, with fresh
                // content components, null snoozes, acknowledgements and procedure-call overrides,
                // and the display name rule<ri>.
                for (int mi=0; mi< 2; mi++)
                {
                    for (int ri=0; ri< ruleDefinitions.length; ri++)
                    {
                        allowing(ruleDefinitions[mi][ri]).getDefinitionType(); ret(DefinitionType.RULE);
                        allowing(ruleDefinitions[mi][ri]).getDefinitionPath(); ret(new DefinitionPath("/AGENT/MONITORED_ENTITY=monitoredEntity" + (mi+1) + "/PACKAGE=Windows/RULE=rule" + ri));
                        allowing(ruleDefinitions[mi][ri]).getComponent(ComponentType.RULE_CONTENT); ret(new RuleContentComponent());
                        allowing(ruleDefinitions[mi][ri]).getComponent(ComponentType.RULE_OPERATIONAL_CONTENT); ret(new RuleOperationalContentComponent());
                        allowing(ruleDefinitions[mi][ri]).getComponent(ComponentType.RULE_SNOOZES); retNull();
                        allowing(ruleDefinitions[mi][ri]).getComponent(ComponentType.RULE_ACKNOWLEDGEMENT); retNull();
                        allowing(ruleDefinitions[mi][ri]).getComponent(ComponentType.RULE_PROCEDURE_CALL_OVERRIDE); retNull();
                        allowing(ruleDefinitions[mi][ri]).getDisplayName(); ret("rule" + ri);
                    }
                }
            }
        });

        // me1 starts with two HIGH alarms first raised at 2000 and later gets a MEDIUM at 6000;
        // each alarm has its own KeyPair.
        final Alarm me1Alarm1 = new Alarm(ruleDefinitions[0][0], AlarmType.ALARM, Severity.HIGH,   new KeyPair("1.1"), "me1Alarm1", "high", Double.valueOf(4.4), DataType.DOUBLE, "", 2000L, null);
        final Alarm me1Alarm2 = new Alarm(ruleDefinitions[0][1], AlarmType.ALARM, Severity.HIGH,   new KeyPair("1.2"), "me1Alarm2", "high also", Double.valueOf(4.4), DataType.DOUBLE, "", 2000L, null);
        final Alarm me1Alarm3 = new Alarm(ruleDefinitions[0][1], AlarmType.ALARM, Severity.MEDIUM, new KeyPair("1.3"), "me1Alarm3", "medium", Double.valueOf(4.4), DataType.DOUBLE, "", 6000L, null);

        // me2 starts with a MEDIUM and a HIGH at 3000 and later gets another HIGH at 4000.
        final Alarm me2Alarm1 = new Alarm(ruleDefinitions[1][0], AlarmType.ALARM, Severity.MEDIUM, new KeyPair("2.1"), "me2Alarm1", "another medium", Double.valueOf(4.4), DataType.DOUBLE, "", 3000L, null);
        final Alarm me2Alarm2 = new Alarm(ruleDefinitions[1][1], AlarmType.ALARM, Severity.HIGH,   new KeyPair("2.2"), "me2Alarm2", "too high", Double.valueOf(4.4), DataType.DOUBLE, "", 3000L, null);
        final Alarm me2Alarm3 = new Alarm(ruleDefinitions[1][1], AlarmType.ALARM, Severity.HIGH,   new KeyPair("2.3"), "me2Alarm3", "also high", Double.valueOf(4.4), DataType.DOUBLE, "", 4000L, null);

        Message message = new Message();
        message.setProperty("Sender", "sender");
        message.setProperty("subject", "subject");
        // include the ruleName wildcard
        message.setProperty("ruleName", "*");
        // With top given, this wildcard and includeAlarms pair makes createStatusPublisher return
        // a TopStatusPublisher, as the instanceof check below asserts.
        message.setProperty("includeAlarms", "true");
        // specify a top, limit to 2 alarms
        message.setProperty("top", "2");

        checking(new EnhancedExpectations()
        {
            {
                // initialisation
                allowing(agent).getEnabledMonitoredEntities(); retList(me1, me2);

                // Initial alarms: me1Alarm1 and me1Alarm2 (both HIGH at 2000) on me1, and
                // me2Alarm1 (MEDIUM) and me2Alarm2 (HIGH at 3000) on me2.
                allowing(me1).getAllAlarms(); retList(me1Alarm1, me1Alarm2);
                allowing(me2).getAllAlarms(); retList(me2Alarm1, me2Alarm2);
            }
        });

        StatusSubscriptionRequest statusSubscriptionRequest = new StatusSubscriptionRequest(agent, message);
        StatusPublisher statusPublisher = statusSubscriptionRequest.createStatusPublisher("id", agent, messageSender, eventManager, statusSubscriptionRequest, scheduleService, 100, true);

        assertTrue("Wrong type of publisher created", statusPublisher instanceof TopStatusPublisher);
        // Receives the alarms recorded by the publisher. The exact-size checks after each round
        // show that a round which sends a message leaves only that round's alarms in it.
        final List<Alarm> alarmsSent = new ArrayList<Alarm>();
        ((TopStatusPublisher) statusPublisher).getTopStatusPublisherTestAccessor().setTestList(alarmsSent);  

        // publish initial set of alarms
        checking(new EnhancedExpectations()
        {
            {
                // The initial publish sends one message; its content is checked through alarmsSent
                // rather than captured.
                oneOf(messageSender).sendTo(with(any(String.class)), with(any(Message.class)));
            }
        });
            
        statusPublisher.publishCurrentData();
        // Three alarms are HIGH. The test expects me1Alarm2 and me2Alarm2 to fill the two places,
        // leaving me1Alarm1 and the MEDIUM me2Alarm1 out.
        checkAlarmsSent(alarmsSent, me1Alarm2, me2Alarm2);

        // test successive raising and 'clearing' of alarms
        Alarm me1Alarm2Normal = new Alarm(me1Alarm2, Severity.NORMAL);
        // Clearing me1Alarm2 sends it as NORMAL and promotes me1Alarm1, the remaining HIGH, into
        // the freed place.
        sendAlarmsAndPublish(statusPublisher, true, me1Alarm2Normal);
        checkAlarmsSent(alarmsSent, me1Alarm2Normal, me1Alarm1);

        // lower me1Alarm1 to Low
        sendAlarmsAndPublish(statusPublisher, true, new Alarm(me1Alarm1, Severity.LOW));
        // At LOW, me1Alarm1 now ranks below me2Alarm1 (MEDIUM), so me1Alarm1 leaves the top list
        // and is sent as NORMAL while me2Alarm1 enters.
        checkAlarmsSent(alarmsSent, new Alarm(me1Alarm1, Severity.NORMAL), me2Alarm1);

        // raise a newer high alarm on ME2
        sendAlarmsAndPublish(statusPublisher, true, me2Alarm3);
        // me2Alarm3 (HIGH, 4000) outranks me2Alarm1 (MEDIUM), which drops out as NORMAL; the top
        // list is now me2Alarm2 and me2Alarm3.
        checkAlarmsSent(alarmsSent, new Alarm(me2Alarm1, Severity.NORMAL), me2Alarm3);

        // send 2 normal alarms and a disabled one
        Alarm me2Alarm3Normal = new Alarm(me2Alarm3, Severity.NORMAL);
        Alarm me2Alarm2Normal = new Alarm(me2Alarm2, Severity.NORMAL);
        Alarm me2Alarm1Disabled = new Alarm(me2Alarm1, Severity.DISABLED);
        // Clearing both top alarms and disabling me2Alarm1 sends all three as given, and me1Alarm1
        // (LOW) moves into the top list.
        sendAlarmsAndPublish(statusPublisher, true, me2Alarm3Normal, me2Alarm2Normal, me2Alarm1Disabled);
        checkAlarmsSent(alarmsSent, me2Alarm3Normal, me2Alarm2Normal, me2Alarm1Disabled, me1Alarm1);

        Alarm me1Alarm1Normal = new Alarm(me1Alarm1, Severity.NORMAL);
        sendAlarmsAndPublish(statusPublisher, true, me1Alarm1Normal);
        // Clearing me1Alarm1 sends only its NORMAL form; nothing is promoted in its place.
        checkAlarmsSent(alarmsSent, me1Alarm1Normal);

        Alarm me2Alarm1Normal = new Alarm(me2Alarm1, Severity.NORMAL);
        sendAlarmsAndPublish(statusPublisher, true, me2Alarm1Normal);
        // Clearing me2Alarm1, last sent as DISABLED, also sends exactly one alarm.
        checkAlarmsSent(alarmsSent, me2Alarm1Normal);

        // a normal alarm that is not in the top list is not published
        alarmsSent.clear();
        // alarmsSent was cleared just above, so the empty check shows this round recorded nothing.
        // This alarm has a null KeyPair and NORMAL severity at 5000.
        sendAlarmsAndPublish(statusPublisher, false, new Alarm(ruleDefinitions[1][1], AlarmType.ALARM, Severity.NORMAL, null, "test", "", Double.valueOf(4.4), DataType.DOUBLE, "", 5000L, null));
        checkAlarmsSent(alarmsSent);

        sendAlarmsAndPublish(statusPublisher, true, me1Alarm3);
        // me1Alarm3 (MEDIUM, 6000) is the only active alarm and enters the top list alone.
        checkAlarmsSent(alarmsSent, me1Alarm3);

        // delete alarms
        deleteAlarmsAndPublish(statusPublisher, me1Alarm3);
        // Deleting me1Alarm3 publishes it with NORMAL severity, the same form as a cleared alarm.
        checkAlarmsSent(alarmsSent, new Alarm(me1Alarm3, Severity.NORMAL));

        // raise more alarms than fit in the top list
        final Alarm me1Alarm4 = new Alarm(ruleDefinitions[0][0], AlarmType.ALARM, Severity.INFORMATION, new KeyPair("1.4"), "me1Alarm4", "me1Alarm4", Double.valueOf(4.4), DataType.DOUBLE, "", 7000L, null);
        // Six new alarms: on me1, INFORMATION at 7000 and 8000 and a MEDIUM at 7000; on me2, a
        // MEDIUM at 7000 and a LOW and a DISABLED at 9000.
        final Alarm me1Alarm5 = new Alarm(ruleDefinitions[0][1], AlarmType.ALARM, Severity.INFORMATION, new KeyPair("1.5"), "me1Alarm5", "me1Alarm5", Double.valueOf(4.4), DataType.DOUBLE, "", 8000L, null);
        final Alarm me1Alarm6 = new Alarm(ruleDefinitions[0][1], AlarmType.ALARM, Severity.MEDIUM, new KeyPair("1.6"), "me1Alarm6", "me1Alarm6", Double.valueOf(4.4), DataType.DOUBLE, "", 7000L, null);

        final Alarm me2Alarm4 = new Alarm(ruleDefinitions[1][0], AlarmType.ALARM, Severity.MEDIUM, new KeyPair("2.4"), "me2Alarm4", "me2Alarm4", Double.valueOf(4.4), DataType.DOUBLE, "", 7000L, null);
        final Alarm me2Alarm5 = new Alarm(ruleDefinitions[1][1], AlarmType.ALARM, Severity.LOW, new KeyPair("2.5"), "me2Alarm5", "me2Alarm5", Double.valueOf(4.4), DataType.DOUBLE, "", 9000L, null);
        final Alarm me2Alarm6 = new Alarm(ruleDefinitions[1][1], AlarmType.ALARM, Severity.DISABLED, new KeyPair("2.6"), "me2Alarm6", "me2Alarm6", Double.valueOf(4.4), DataType.DOUBLE, "", 9000L, null);
        // see if these 6 are accepted and the correct 2 end up in the top dataset
        sendAlarmsAndPublish(statusPublisher, true, me1Alarm4, me1Alarm5, me1Alarm6, me2Alarm4, me2Alarm5, me2Alarm6);
        // Only the two MEDIUM alarms, me1Alarm6 and me2Alarm4, are sent; the INFORMATION, LOW and
        // DISABLED ones stay outside the top two.
        checkAlarmsSent(alarmsSent, me1Alarm6, me2Alarm4);

        // raise an Info to High, it replaces a medium in the top list
        Alarm me1Alarm5High = new Alarm(me1Alarm5, Severity.HIGH);
        // me1Alarm5 raised to HIGH takes a place and pushes out me1Alarm6, which is sent as
        // NORMAL; me2Alarm4 stays in without being resent.
        sendAlarmsAndPublish(statusPublisher, true, me1Alarm5High);
        checkAlarmsSent(alarmsSent, me1Alarm5High, new Alarm(me1Alarm6, Severity.NORMAL));

        // raise a low and a disabled alarm to High, they replace the current top list
        Alarm me2Alarm5High = new Alarm(me2Alarm5, Severity.HIGH);
        Alarm me2Alarm6High = new Alarm(me2Alarm6, Severity.HIGH);
        sendAlarmsAndPublish(statusPublisher, true, me2Alarm5High, me2Alarm6High);
        // Two HIGH alarms first raised at 9000 outrank me1Alarm5High at 8000, so the whole top
        // list is replaced. Both previous members, me1Alarm5 and me2Alarm4, are sent as NORMAL,
        // giving four alarms in one publish.
        checkAlarmsSent(alarmsSent, me2Alarm5High, me2Alarm6High, new Alarm(me1Alarm5, Severity.NORMAL), new Alarm(me2Alarm4, Severity.NORMAL));
    }

    // add the alarms to publish as an event to the publisher. These may include replacements for other alarms wrt the dataset
    // if expectMessage. add the expectations to make the publisher accept messages and if it does, publish them.
    private void sendAlarmsAndPublish(StatusPublisher statusPublisher, boolean expectMessage, Alarm... alarms) throws ADKException
    {
        // raise each alarm as an event
        for (Alarm alarm: alarms)
        {
            // Each alarm becomes its own ALARM_EVENT, handled in argument order before anything is
            // published.
            ADKEvent adkEvent = new ADKEvent("", EventType.ALARM_EVENT, alarm);
            statusPublisher.handleEvent(adkEvent);
        }
        
        // Without this expectation any sendTo call fails the test, so passing expectMessage false
        // asserts that this publish sends nothing.
        if (expectMessage)
        {
            checking(new EnhancedExpectations()
            {
                {
                    oneOf(messageSender).sendTo(with(any(String.class)), with(any(Message.class)));
                }
            });
        }
        // Publishes once after all events, so every alarm passed in lands in a single round.
        statusPublisher.getTestAccessor().publish();
    }

    /**
     * Queues an ALARM_DELETED_EVENT for each alarm in argument order, then publishes once with
     * exactly one send expected.
     */
    private void deleteAlarmsAndPublish(StatusPublisher statusPublisher, Alarm... alarms) throws ADKException
    {
        // send a delete event for each alarm
        for (Alarm alarm: alarms)
        {
            ADKEvent adkEvent = new ADKEvent("", EventType.ALARM_DELETED_EVENT, alarm);
            statusPublisher.handleEvent(adkEvent);
        }

        // always expect a message, since we have deleted alarms    
        checking(new EnhancedExpectations()
        {
            {
                oneOf(messageSender).sendTo(with(any(String.class)), with(any(Message.class)));
            }
        });
        statusPublisher.getTestAccessor().publish();
    }
    
    /**
     * Asserts that the publisher recorded exactly the given alarms: the sizes must match, and each
     * expected alarm must be found in any order. Calling it with no alarms asserts that nothing
     * was recorded.
     */
    private void checkAlarmsSent(List<Alarm> sentAlarms, Alarm... alarms)
    {
        assertEquals("Wrong number of alarms sent:", alarms.length, sentAlarms.size());
        for (Alarm alarm: alarms)
        {
            // List.contains compares through Alarm.equals, so a copy such as new Alarm(me1Alarm1,
            // Severity.NORMAL) can match a recorded alarm that is a different object.
            assertTrue("Expected alarm to be sent : " + alarm, sentAlarms.contains(alarm));
        }
    }
}
