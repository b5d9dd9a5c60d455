package test.quest.adk.runtime.me;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.ConfigurationStoreImpl;
import com.raldaro.adk.configuration.component.ComponentTransaction;
import com.raldaro.adk.configuration.component.LongTermHistoryComponent;
import com.raldaro.adk.configuration.component.MEConnectionPropertiesComponent;
import com.raldaro.adk.configuration.component.MEEnabledComponent;
import com.raldaro.adk.configuration.component.MERelationshipsComponent;
import com.raldaro.adk.configuration.component.Outage;
import com.raldaro.adk.configuration.component.OutagesComponent;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.StateTransaction;
import com.raldaro.adk.data.alarm.AlarmType;
import com.raldaro.adk.data.alarm.DataPersister;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.data.store.ssr.SSRService;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.me.MonitoredEntityOwner;
import com.raldaro.adk.runtime.me.MonitoredEntityState;
import com.raldaro.adk.runtime.me.PublishedState;
import com.raldaro.adk.runtime.product.Product;
import com.raldaro.adk.runtime.rule.OperationalRule;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.service.concurrency.DeferredExecutionQueue;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.ThreadServiceImpl;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.runtime.service.event.EventServiceImpl;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.runtime.service.lucy.LucyService;
import com.raldaro.adk.util.TimeUtils;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

import test.quest.adk.runtime.RuntimeObjectAbstractCase;
import test.quest.fixtures.EnhancedExpectations;
import test.quest.fixtures.MonitoredEntityFixtures;
import test.quest.fixtures.UnitTestEnvironment;

/**
 * The test passes itself as the DataPersister argument to each MonitoredEntity it builds, so
 * persistence calls come back to this instance.
 */
public class MonitoredEntityTest extends RuntimeObjectAbstractCase implements DataPersister
{
    private final UnitTestEnvironment env = new UnitTestEnvironment();


    private ConfigurationStore cfgStore;


    private MonitoredEntityFixtures.MEOwnerImpl meOwner;

    private ConfigurationStore configurationStore;

    /** Provides interface to the DataService */
    private DataService dataService;

    /** Interface to the LicenseService */
    private LicenseService licenseService = mock(LicenseService.class);

    private LucyService lucyService = mock(LucyService.class);

    private EventService eventService;

    private MonitoredEntityOwner mockMEOwner = mock(MonitoredEntityOwner.class);

    private DeferredExecutionQueue queue;

    /**
     * jMock needs distinct names when one context holds several mocks of the same type, so this
     * mock is given an explicit name.
     */
    private SSRService ssrService = mock(SSRService.class, "defaultSSR");



    @Test
    public void testImmediateSSRScheduling() throws Exception
    {
        // Create the queue
        DeferredExecutionQueue queue = new DeferredExecutionQueue();
        setupMEForSSRTest(true);

        // Create the target
        MonitoredEntity me = new MonitoredEntity(configurationStore, mockMEOwner, "me", queue, queue, eventService, dataService, null, null,
                null, null, ssrService, licenseService, lucyService, this);

        // Get the monitored entity into the connected state
        me.start();

        context.checking(new EnhancedExpectations()
        {
            {
                oneOf(dataService).commitTransaction(with(any(StateTransaction.class)));
                allowing(ssrService).isSSREnabled();
                will(returnValue(true));
            }
        });
        // The second pass runs jobs queued by the first; the CONNECTED assertion below depends on
        // both passes.
        queue.runAllQueuedJobs();
        queue.runAllQueuedJobs();

        // Do a double check
        assertEquals("Incorrect state", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());

        // verify the SSRService's addFacts is called with an empty list
        me.doImediateSSRExecutions(null);
        // These expectations are set after doImediateSSRExecutions but before the queue runs,
        // because addFacts is only called when the queued jobs execute. A null argument must give
        // exactly four addFacts calls with an empty list.
        context.checking(new EnhancedExpectations()
        {
            {
                oneOf(ssrService).addFacts(new ArrayList<>());
                oneOf(ssrService).addFacts(new ArrayList<>());
                oneOf(ssrService).addFacts(new ArrayList<>());
                oneOf(ssrService).addFacts(new ArrayList<>());
            }
        });
        queue.runAllQueuedJobs();

        // again, with an empty String
        me.doImediateSSRExecutions("");
        // An empty string must give the same four empty-list addFacts calls as null.
        context.checking(new EnhancedExpectations()
        {
            {
                oneOf(ssrService).addFacts(new ArrayList<>());
                oneOf(ssrService).addFacts(new ArrayList<>());
                oneOf(ssrService).addFacts(new ArrayList<>());
                oneOf(ssrService).addFacts(new ArrayList<>());
            }
        });
        queue.runAllQueuedJobs();

        // try again with some other arbitrary String
        me.doImediateSSRExecutions("test0");
        // "test0" must give three addFacts calls, one fewer than for null or the empty string.
        context.checking(new EnhancedExpectations()
        {
            {
                oneOf(ssrService).addFacts(new ArrayList<>());
                oneOf(ssrService).addFacts(new ArrayList<>());
                oneOf(ssrService).addFacts(new ArrayList<>());
            }
        });
        queue.runAllQueuedJobs();
    }



    @Test
    public void testImmediateSSRSchedulingForDesktop() throws Exception
    {
        /*
         * Set product to be desktop.
         */
        Product.setProduct(new Product(true, true, false, "", "name", true, true, true, true, true, true));

        // Create the queue
        DeferredExecutionQueue queue = new DeferredExecutionQueue();

        setupMEForSSRTest(false);

        // Create the target
        MonitoredEntity me = new MonitoredEntity(configurationStore, mockMEOwner, "me", queue, queue, eventService, dataService, null, null,
                null, null, ssrService, licenseService, lucyService, this);

        // Get the monitored entity into the connected state
        me.start();

        context.checking(new EnhancedExpectations()
        {
            {
                oneOf(dataService).commitTransaction(with(any(StateTransaction.class)));
                allowing(ssrService).isSSREnabled();
                will(returnValue(true));
            }
        });
        queue.runAllQueuedJobs();
        queue.runAllQueuedJobs();

        // Do a double check
        assertEquals("Incorrect state", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());

        // verify the SSRService's addFacts is never called
        me.doImediateSSRExecutions(null);
        context.checking(new EnhancedExpectations()
        {
            {
                // jMock keeps this never expectation in force for the runs with "" and "test0"
                // below, so the desktop product must not call addFacts with an empty list for any
                // argument.
                never(ssrService).addFacts(new ArrayList<>());
            }
        });

        queue.runAllQueuedJobs();
        // Try again with an empty String

        me.doImediateSSRExecutions("");
        queue.runAllQueuedJobs();
        // try again with some other arbitrary String
        me.doImediateSSRExecutions("test0");
        queue.runAllQueuedJobs();
    }



    /**
     * Test-Method to check the state of the ME after it's initialization.
     * 
     * @throws ADKException
     */
    @Test
    public void testState() throws ADKException
    {
        DeferredExecutionQueue queue = new DeferredExecutionQueue();
        MonitoredEntityFixtures.ExposedMonitoredEntity me = MonitoredEntityFixtures.createMonitoredEntity(cfgStore, meOwner, "ME1", queue, env, null,
                licenseService, lucyService);

        // Remove MEMonitorConnection jobs from the queue
        me.getTestAccessor().removeMEMonitorConnectionJobs();

        // make sure all jobs before stop ME jobs are executed
        queue.runAllQueuedJobs();
        // set to available and connected jobs
        queue.runAllQueuedJobs();

        assertEquals("Monitored entity state should be " + MonitoredEntityState.CONNECTED, MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());
        // Each setter must have been called exactly once. A count of 2 would mean the ME went
        // through initialising or available twice.
        assertEquals("Initializing method not called correctly.", 1, me.getNumSetInitialisingCalled());
        assertEquals("Available method not called correctly.", 1, me.getNumSetAvailableCalled());

        // Disable ME for removing all jobs from the queue and reset
        // MonitoredEntityState to DISABLED
        me.stop(MonitoredEntity.MEStopType.DISABLED, true);
        // The connection-monitoring jobs are removed again before draining, so the queue ends with
        // the ME in DISABLED.
        me.getTestAccessor().removeMEMonitorConnectionJobs();
        queue.runAllQueuedJobs();

        assertEquals("Monitored entity state should be " + MonitoredEntityState.DISABLED, MonitoredEntityState.DISABLED, me.getMonitoredEntityState());
        // The queue belongs to the test, so disabling the ME must not dispose it.
        assertEquals("Queue was disposed : ", 0, queue.getNumDisposeCalls());
    }



    /**
     * Tests that when an outage is due to start (configuration) then it does
     * the correct thing with runtime state.
     * 
     * @throws ADKException
     */
    @Test
    public void testOutage() throws ADKException
    {
        /*
         * Create a configuration.
         */
        ConfigurationStoreImpl configStore = new ConfigurationStoreImpl();

        // we need some services otherwise the starting of the ME will fail
        configStore.getRootDefinition().addDefinition(new PersistentDefinition(new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.SERVICE, "ThreadManager"),
                new PropertiesComponent(new Property("x", "y"))));
        configStore.getRootDefinition().addDefinition(new PersistentDefinition(new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.SERVICE, "EventManager"),
                new PropertiesComponent(new Property("x", "y"))));

        /*
         * Set up:
         * - ME in connected state
         * - planned outage definition starting just before the test was set
         * up and lasting an hour.
         */
        long outageStartTime = System.currentTimeMillis() - 1;
        Outage outage = new Outage("", // start expr
                outageStartTime, 3600000L, // make the outage last
                // an hour
                false, // no recurrence
                null, // no recurrence end
                null, // recurrence pattern
                "Test");

        OutagesComponent oc = new OutagesComponent();
        oc.getTestAccessor().addOutage(outage);

        DefinitionProvider dp = new DefinitionProvider(new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, "test"));
        dp.setComponent(oc);
        dp.setComponent(new OutagesComponent());
        dp.setComponent(new MEEnabledComponent(true));
        dp.setComponent(new MEConnectionPropertiesComponent());
        dp.setComponent(new TechnologyComponent(new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows")));
        dp.setComponent(new MERelationshipsComponent());
        dp.setComponent(new PropertiesComponent());
        dp.setComponent(new LongTermHistoryComponent());
        configStore.getRootDefinition().addDefinition(dp);
        DeferredExecutionQueue queue = new DeferredExecutionQueue();
        final DataService mockDataService = context.mock(DataService.class);
        MonitoredEntity me = new MonitoredEntity(configStore, env.getAgent(), "test", queue, queue, new EventServiceImpl(configStore,
                new ThreadServiceImpl(
                configStore)), mockDataService, null, null, null, null, null, licenseService, lucyService, this);

        me.start();
        // expecting 3 state commits
        context.checking(new EnhancedExpectations()
        {
            {
                oneOf(mockDataService).commitTransaction(with(any(StateTransaction.class)));
                oneOf(mockDataService).commitTransaction(with(any(StateTransaction.class)));
                oneOf(mockDataService).commitTransaction(with(any(StateTransaction.class)));
            }
        });
        queue.runAllQueuedJobs();

        queue.runAllQueuedJobs();

        // The rule name is built from "os/windows", the same technology as the TechnologyComponent
        // path set on the ME definition.
        String ruleName = OperationalRuleType.PLANNED_OUTAGE.getRuleName("os/windows");
        DefinitionPath rulePath = new DefinitionPath("/AGENT/PACKAGE=windows/RULE=" + ruleName);

        final OperationalRule operationalRule = mock(OperationalRule.class);

        // These expectations must be in place before the rule is put into the ME and the outage is
        // processed. Across entering and leaving the outage, the rule must see exactly one
        // clearData, one raiseAlarm and one clearAlarm.
        checking(new EnhancedExpectations()
        {
            {
                allowing(operationalRule).getDefinitionPath();
                will(returnValue(rulePath));

                allowing(operationalRule).getName();
                will(returnValue(ruleName));
                oneOf(operationalRule).clearData();
                oneOf(operationalRule).raiseAlarm(with(any(AlarmType.class)), with(any(KeyPair.class)), withAnyString(), withAnyString(),
                        with(any(PublishedState.class)), with(any(Severity.class)), with(any(boolean.class)), with(any(boolean.class)));

                oneOf(operationalRule).clearAlarm(with(any(KeyPair.class)));
            }
        });
        me.getTestAccessor().putOperationalRule(operationalRule);

        /*
         * Check initial state.
         */
        assertEquals("Wrong initial state", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());

        /*
         * NOW PROCESS OUTAGE.
         */
        me.getTestAccessor().processOutage(outage);

        /*
         * CHECK RESULTING STATE.
         */
        assertEquals("Wrong state after process outage", MonitoredEntityState.PLANNED_OUTAGE, me.getMonitoredEntityState());
        assertEquals("Wrong state after process outage", PublishedState.PLANNED_OUTAGE, me.getState().getPublishedState());

        List<Job> jobs = queue.getJobs();
        assertEquals("Wrong number of Jobs queued", 1, jobs.size());
        // The job is matched by its simple class name, so renaming StartJob breaks this assertion.
        assertEquals("Expected a start ME job to be queued", "StartJob", jobs.get(0).getClass().getSimpleName());

        Job job = jobs.get(0);

        long diff = job.getTimeUntilJobCanRun(outageStartTime);
        // The delay is measured from outageStartTime, and the window is one hour plus or minus 5
        // seconds: 3,595,000 < diff < 3,605,000 ms.
        assertTrue("Wrong time until job can run; got " + TimeUtils.toPrettyDuration(diff, true), 60 * 60 * 1000 - 5000 < diff
                && diff < 3605000);

        // Run it.
        queue.runAllQueuedJobs();
        queue.runAllQueuedJobs();

        // Test that we're back to normal

        /*
         * CHECK RESULTING STATE.
         */
        assertEquals("Wrong state after outage is over", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());
        assertEquals("Wrong state after outage is over", PublishedState.CONNECTED, me.getState().getPublishedState());
    }



    @Override
    protected MonitoredEntity getRuntimeObject() throws ADKException
    {
        // Each call builds the ME on a fresh queue, so nothing queued by one call leaks into
        // another.
        return MonitoredEntityFixtures.createMonitoredEntity(cfgStore, meOwner, "ME1", new DeferredExecutionQueue(), env, null, licenseService,
                lucyService);
    }



    @Test
    public void testApplyConfiguration() throws Exception
    {
        // Setup the ME
        queue = new DeferredExecutionQueue();
        MonitoredEntityFixtures.ExposedMonitoredEntity me = MonitoredEntityFixtures.createMonitoredEntity(cfgStore, meOwner, "ME1", queue, env, null,
                licenseService, lucyService);

        assertNotNull("Failed to create Monitored Entity", me);

        MonitoredEntity.MonitoredEntityTestAccessor accessor = me.getTestAccessor();

        // Manually run the first job and start the second.
        queue.runFirstJob();
        queue.runFirstJob(); // start verify connections job

        // Check no stop calls have been made
        assertEquals("No stopME calls should have been made so far", meOwner.getStopCount(), 0);
        assertNull("There should be no meName in the meStopper", meOwner.getMEName());

        /**
         * Apply new configuration
         */
        MEEnabledComponent ec = new MEEnabledComponent(false);
        // The component is changed on the stored definition before it is propagated. The
        // ComponentTransaction only names the component type.
        Definition def = cfgStore.findDefinitionByPath(me.getRuntimeDefinition().getDefinitionPath());
        def.setComponent(ec);
        me.propagateComponentChanges(new ComponentTransaction(ec.getComponentType()));

        // The j0 job will be an update config job
        assertEquals("Invalid queue size", 3, accessor.getQueue().size());
        Job j0 = (Job) queue.getJobs().get(0);
        assertNotNull("Job is null", j0);
        assertTrue("Invalid job queued", accessor.isUpdateConfigJob(j0));

        // Check VerifyConnectionsJob and SubscribeConnectionJob are queued
        // after it
        checkJobs(me, 1);

        // With the connection-monitoring jobs removed, draining runs only the config update, which
        // leaves the ME DISABLED without raising alarms.
        accessor.removeMEMonitorConnectionJobs();
        queue.runAllQueuedJobs();

        assertEquals("The queue should not have been disposed", 0, queue.getNumDisposeCalls());
        assertEquals("There should be no alarms", 0, accessor.getAlarms().getAlarmCount());
        assertEquals("Invalid monitored entity state", MonitoredEntityState.DISABLED, me.getMonitoredEntityState());
    }



    /**
     * There should be a {@link SubscribeConnectionJob} and a
     * {@link VerifyConnectionsJob} queued (in either order) starting at the
     * given index.
     * 
     * @param me
     * @param jobIndex
     */
    private void checkJobs(MonitoredEntity me, int jobIndex)
    {
        MonitoredEntity.MonitoredEntityTestAccessor accessor = me.getTestAccessor();

        Job j1 = (Job) queue.getJobs().get(jobIndex);
        assertNotNull("Job is null", j1);
        Job j2 = (Job) queue.getJobs().get(jobIndex + 1);
        assertNotNull("Job is null", j2);

        assertTrue("Invalid job queued",
                (accessor.isVerifyConnectionsJob(j1) && accessor.isSubscribeConnectionJob(j2))
                        || (accessor.isVerifyConnectionsJob(j2) && accessor.isSubscribeConnectionJob(j1)));
    }



    @Test
    public void testConstruction() throws Exception
    {
        // Setup the ME
        DeferredExecutionQueue queue = new DeferredExecutionQueue();
        MonitoredEntity me = MonitoredEntityFixtures.createMonitoredEntity(cfgStore, meOwner, "ME1", queue, env, null, licenseService,
                lucyService);

        assertNotNull("Failed to create Monitored Entity", me);

        MonitoredEntity.MonitoredEntityTestAccessor accessor = me.getTestAccessor();

        assertNotNull("Queue was null", accessor.getQueue());
        assertSame("Queue was different", queue, accessor.getQueue());
        assertNotNull("EventManager was null", accessor.getEventManager());
        assertNotNull("Alarms was null", accessor.getAlarms());

        // The j0 job will be an INIT_JOB
        assertEquals("Invalid queue size", 1, accessor.getQueue().size());
        Job j0 = (Job) queue.getJobs().get(0);
        assertNotNull("Job is null", j0);

        assertTrue("Invalid job queued", accessor.isInitJob(j0));
        // Check no alarms have been raised
        assertEquals("Alarms should be empty", 0, accessor.getAlarms().getAlarmCount());
        assertEquals("Invalid monitored entity state", MonitoredEntityState.INITIALISING, me.getMonitoredEntityState());

        queue.runAllQueuedJobs();
        queue.runAllQueuedJobs();

        assertEquals("Invalid monitored entity state", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());

        // Two jobs are still queued after the ME reaches CONNECTED, so runAllQueuedJobs does not
        // leave the queue empty.
        assertEquals("Invalid queue size", 2, accessor.getQueue().size());
    }

}
