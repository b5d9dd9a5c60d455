package test.quest.adk.runtime.me;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.Singleton;
import com.raldaro.adk.configuration.component.CollectorContentComponent;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.MEConnectionPropertiesComponent;
import com.raldaro.adk.configuration.component.MERelationshipsComponent;
import com.raldaro.adk.configuration.component.ProcedureArgument;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.Relationship;
import com.raldaro.adk.configuration.component.RelationshipType;
import com.raldaro.adk.configuration.component.RuleContentComponent;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.AbstractTransaction;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataServiceImpl;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.StateTransaction;
import com.raldaro.adk.data.alarm.DataPersister;
import com.raldaro.adk.data.store.ssr.SSRService;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.collector.Collector;
import com.raldaro.adk.runtime.collector.CollectorDefinition;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.me.MonitoredEntityOwner;
import com.raldaro.adk.runtime.me.MonitoredEntityState;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.ProcedureResultHandler;
import com.raldaro.adk.runtime.procedure.RateReExecution;
import com.raldaro.adk.runtime.service.concurrency.DeferredExecutionQueue;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.runtime.service.email.EmailService;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.runtime.service.lucy.LucyService;
import com.raldaro.adk.runtime.service.snmp.SnmpService;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

import test.quest.adk.runtime.RuntimeObjectAbstractCase;
import test.quest.fixtures.EnhancedExpectations;
import test.quest.fixtures.MonitoredEntityFixtures;
import test.quest.fixtures.UnitTestEnvironment;
import test.quest.fixtures.UnitTestUtilities;

/**
 * The test itself is the DataPersister handed to each MonitoredEntity it builds.
 */
public class MonitoredEntityTest extends RuntimeObjectAbstractCase implements DataPersister {

    private final UnitTestEnvironment env = new UnitTestEnvironment();

    private ConfigurationStore cfgStore;
    
    private MonitoredEntityFixtures.MEOwnerImpl meOwner;

    private CommunicationsService commsService;

    private ConfigurationStore configurationStore;

    private PersistentDefinition connectionDefinition;

    private DefinitionPath connectionPath;

    private DataService dataService;

    private LicenseService licenseService = mock(LicenseService.class);
    
    private LucyService lucyService = mock(LucyService.class);

    private DefinitionProvider definitionProvider;

    private EmailService emailService;

    private SnmpService snmpService;

    private EventService eventService;
    
    private TechnologyComponent meTechnologyComponent;
    
    private PersistentDefinition packageDefinition;

    private DefinitionPath procedurePath;

    private DeferredExecutionQueue queue;

    private SSRService ssrService = mock(SSRService.class, "defaultSSR");

    private ThreadService threadService;

    private Agent agent = mock(Agent.class);

    private RuleContentComponent unplannedOutageRuleContent;
    
    private long minimumRefreshInterval;

    private File persistedAlarmsDir = new File(".");

    @Test
    @SuppressWarnings("boxing")
    public final void testProcedureExecution() throws Exception {
        final MonitoredEntityOwner mockMEOwner2 = mock(MonitoredEntityOwner.class, "MonitoredEntityOwner2");
        final CollectorDefinition mockCollectorDefinition = mock(CollectorDefinition.class);
        final ProcedureResultHandler mockProcedureResultHandler = mock(ProcedureResultHandler.class);
        // 3600000 ms is one hour.
        minimumRefreshInterval = 3600000;

        checking(new EnhancedExpectations() {
            {
                allowing(mockCollectorDefinition).getDefinitionPath();
                ret(new DefinitionPath("/AGENT/COLLECTOR=mock"));
                // A null PROPERTIES component and an empty collector content are all the collector
                // definition supplies.
                allowing(mockCollectorDefinition).setRuntimeObject(with(any(RuntimeObject.class)));
                allowing(mockCollectorDefinition).getComponent(ComponentType.PROPERTIES);
                retNull();
                allowing(mockCollectorDefinition).getComponent(ComponentType.COLLECTOR_CONTENT);
                ret(new CollectorContentComponent());

                // The owner reports no persisted properties and uses the working directory for
                // persisted alarms.
                allowing(mockMEOwner2).readPersistedProperties(with(any(String.class)));
                will(returnValue(Collections.emptyList()));
                allowing(mockMEOwner2).getPersistedAlarmsDir();
                ret(persistedAlarmsDir);
            }
        });
        mockupMEDefinition();
        checking(new EnhancedExpectations() {
            {
                // The collector's construction asks the store for start-up actions keyed by its
                // class; an empty list means none are run.
                allowing(configurationStore).getStartupActions(TestCollector.class);
                ret(Collections.emptyList());
            }
        });
        // The collector is started before the entity so that findCollector("collector") hands back
        // a running collector.
        Collector collector = new TestCollector(configurationStore, mockCollectorDefinition);
        collector.start();
        // The same queue is passed for both queue parameters, so draining it runs every job the
        // entity schedules.
        MonitoredEntity me = new MonitoredEntity(configurationStore, mockMEOwner2, "me", queue, queue,
                eventService, dataService, commsService, emailService, snmpService, threadService, ssrService,
                licenseService, lucyService, this);
        // Registered only after construction because the agent has to hand back this very entity
        // instance.
        checking(new EnhancedExpectations() {
            {
                allowing(agent).getMonitoredEntity("me");
                will(returnValue(me));
                allowing(definitionProvider).findDefinitionInHierarchy(connectionPath);
                will(returnValue(connectionDefinition));
                allowing(meTechnologyComponent).isWindows();
                will(returnValue(false));
                allowing(dataService).handleProcedureResult(with(any(DefinitionPath.class)), with(any(ProcedureResult.class)), with(any(Arguments.class)),
                        with(any(Procedure.class)));
                allowing(dataService).commitTransaction(with(any(AbstractTransaction.class)));
                allowing(unplannedOutageRuleContent).getDrilldownLocation();
                ret("");
                allowing(unplannedOutageRuleContent).isEventRule();
                retFalse();
                // SSR is reported as enabled for the whole test.
                allowing(ssrService).isSSREnabled();
                retTrue();
                allowing(mockMEOwner2).getPackagesByTechnology(with(any(DefinitionPath.class)));
                will(returnValue(CollectionUtils.createList(packageDefinition)));
                allowing(mockMEOwner2).getDomain();
                will(returnValue("domain"));
                allowing(mockMEOwner2).findCollector("collector");
                will(returnValue(collector));
                allowing(mockMEOwner2).getProcedureResultHandler();
                ret(mockProcedureResultHandler);
                allowing(mockProcedureResultHandler).handleProcedureResult(with(any(DefinitionPath.class)), with(any(ProcedureResult.class)), with(any(Arguments.class)),
                        with(any(Procedure.class)));
                retTrue();
            }
        });
        me.start();
        queue.runAllQueuedJobs();
        queue.runAllQueuedJobs(); // run twice so that jobs queued by the first run are run as well
        // The entity must have reached CONNECTED from the queued start-up jobs before a procedure
        // is executed.
        assertEquals("Incorrect state", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());
        // The final flag is false here; the repeated call below is expected to return the stored
        // result rather than execute again.
        ProcedureResult procedureResult = me.executeProcedure(procedurePath, Arguments.EMPTY_ARGUMENTS,
                0, null, false, Failure.IS_NOISY, RateReExecution.DISALLOWED, false);
        assertNotNull("Expected a ProcedureResult", procedureResult);
        assertEquals("Expected execute to succeed", ExitStatus.EXECUTION_SUCCESS, procedureResult.getExitStatus());
        // Lets the clock advance so that a freshly executed result would get a later finish time;
        // without it, equal finish times could not tell reuse from re-execution.
        UnitTestUtilities.waitForClockToTick();
        
        // Execute the procedure again; the stored result is expected back, so the finish time is unchanged.
        ProcedureResult procedureResult2 = me.executeProcedure(procedurePath, Arguments.EMPTY_ARGUMENTS,
                0, null, false, Failure.IS_NOISY, RateReExecution.DISALLOWED, false);
        assertNotNull("Expected a ProcedureResult", procedureResult2);
        assertEquals("Expected to get same ProcedureResult on second execution", procedureResult.getFinishTime(), procedureResult2.getFinishTime());
        // Needed so the strictly-greater finish-time check on the third result can hold.
        UnitTestUtilities.waitForClockToTick();
        
        // Execute the procedure again with the last flag set; a new result is expected.
        ProcedureResult procedureResult3 = me.executeProcedure(procedurePath, Arguments.EMPTY_ARGUMENTS,
                0, null, false, Failure.IS_NOISY, RateReExecution.DISALLOWED, true);
        assertNotNull("Expected a ProcedureResult", procedureResult3);
        assertEquals("Expected execute to succeed", ExitStatus.EXECUTION_SUCCESS, procedureResult3.getExitStatus());
        assertTrue("Expected to get new ProcedureResult on third execution", procedureResult3.getFinishTime() > procedureResult.getFinishTime());

    }
    
    /**
     * Collector stub whose start and stop do nothing and whose execute only marks the command
     * valid, so procedure runs need no real connection.
     */
    class TestCollector extends Collector {

        protected TestCollector(ConfigurationStore configurationStore, CollectorDefinition definition) {
            super(configurationStore, definition);
        }
        
        @Override
        public void execute(Connection connection, Command command, long overridingTimeStamp)
                throws ADKException {
            // Marks every command valid without touching the connection.
            command.setValid(true);
        }

        @Override
        protected void doStart() throws ADKException {
            // Intentionally blank
        }

        @Override
        protected void doStop() throws ADKException {
            // Intentionally blank
        }
    }
    
    @Test
    public void testProcedureStopped() throws Exception {
        // A fresh queue holds only the jobs this test creates, so runFirstJob picks them in order.
        queue = new DeferredExecutionQueue();
        final DataServiceImpl dataService = context.mock(DataServiceImpl.class);
        context.checking(new EnhancedExpectations() {{
            // Exactly one state transaction is allowed to be committed over the whole test.
            oneOf(dataService).commitTransaction(with(any(StateTransaction.class)));
            allowing(dataService).getName();
            ignoring(dataService).doStop();
        }});
        // Registered before the entity is created so the entity built from this environment uses
        // this mock.
        env.setService(Singleton.DATA_SERVICE, dataService);
        MonitoredEntityFixtures.ExposedMonitoredEntity me = MonitoredEntityFixtures.createMonitoredEntity(cfgStore, meOwner, "me1", queue, env, null, licenseService, lucyService);
        assertNotNull("Failed to create Monitored Entity", me);
        MonitoredEntity.MonitoredEntityTestAccessor accessor = me.getTestAccessor();
        // Runs only the first two queued jobs one at a time; anything queued after them stays
        // pending.
        queue.runFirstJob();
        queue.runFirstJob();
        final DefinitionPath meProcedurePath1 = new DefinitionPath("AGENT/MONITORED_ENTITY=me1/PACKAGE=pkg1/PROCEDURE=proc1");
        final DefinitionPath meProcedurePath2 = new DefinitionPath("AGENT/MONITORED_ENTITY=me1/PACKAGE=pkg1/PROCEDURE=proc2");
        final DefinitionPath pkgProcedurePath1 = new DefinitionPath("AGENT/PACKAGE=pkg1/PROCEDURE=proc1");
        final DefinitionPath pkgProcedurePath2 = new DefinitionPath("AGENT/PACKAGE=pkg1/PROCEDURE=proc2");
        final Procedure proc1 = (Procedure)context.mock(Procedure.class, "proc1");
        final Procedure proc2 = (Procedure)context.mock(Procedure.class, "proc2");
        Map<String, String> argsMap = new HashMap<String, String>();
        argsMap.put("arg1", "val1");
        final Arguments args = Arguments.createArguments(argsMap);
        final Argument arg1 = new ProcedureArgument("arg1", DataType.STRING, "val1", false, false);
        final Map<String, Argument> argsMap1 = new HashMap<String, Argument>();
        argsMap1.put("arg1", arg1);
        // proc2's argument map is empty, unlike proc1's single arg1.
        final Map<String, Argument> argsMap2 = new HashMap<String, Argument>(); // empty arg map
        context.checking(new EnhancedExpectations() {{
            allowing(proc1).getProcedureName();
            will(returnValue(meProcedurePath1.getDefinitionName()));
            allowing(proc1).isUsingAuxiliaryConnection();
            retFalse();
            allowing(proc1).getDefinitionPath();
            will(returnValue(meProcedurePath1));
            allowing(proc2).getDefinitionPath();
            will(returnValue(meProcedurePath2));
            allowing(proc1).getArguments();
            will(returnValue(argsMap1));
            allowing(proc1).getTimeUntilFirstExecution();
            will(returnValue(0L));
            allowing(proc1).addRulesToMap(with(any(Map.class)));
            allowing(proc2).addRulesToMap(with(any(Map.class)));
            allowing(proc1).isIgnored();
            retFalse();
            allowing(proc2).isIgnored();
            retFalse();
            allowing(proc1).isRescheduledDueToSubscription();
            retTrue();
            allowing(proc2).isRescheduledDueToSubscription();
            retTrue();
        }});
        // Both procedures are registered with the entity so procedureStopped can find them by
        // name.
        accessor.putProcedure(proc1);
        accessor.putProcedure(proc2);
        // This job carries {arg1=val1}; it is queued but never run, so it stays pending during the
        // stops below.
        Job procJob = accessor.createNonInteractiveProcedureJob(proc1, args);
        assertNotNull("Procedure job was null", procJob);
        queue.add(procJob);
        final String reason = "test";
        context.checking(new EnhancedExpectations() {{
            // Stopping proc1 with the same arguments as its queued job, {arg1=val1}, must publish
            // no result for the entity's procedure path.
            never(dataService).handleProcedureResult(with(equal(meProcedurePath1)), with(any(ProcedureResult.class)), with(any(Arguments.class)), with(any(Procedure.class)));
        }});
        // Stops are addressed by the package-level path, not the entity path; the entity has to
        // map it to its own procedure for the expectations on meProcedurePath1 to match.
        me.procedureStopped(pkgProcedurePath1, args, 2000L, reason);
        context.checking(new EnhancedExpectations() {{
            // With empty arguments, which differ from the queued job's, a stopped result carrying
            // the given time and reason is created once and handed once to the data service under
            // the entity's path, even though the stop was addressed by the package path.
            oneOf(proc1).createStoppedResult(Arguments.EMPTY_ARGUMENTS, 3000L, reason);
            oneOf(dataService).handleProcedureResult(with(equal(meProcedurePath1)), with(any(ProcedureResult.class)), with(any(Arguments.class)), with(any(Procedure.class)));
        }});
        me.procedureStopped(pkgProcedurePath1, Arguments.EMPTY_ARGUMENTS, 3000L, reason);
        context.checking(new EnhancedExpectations() {{
            // proc2 has no queued job and an empty argument map, so stopping it must also yield
            // exactly one stopped result, published under proc2's entity path.
            oneOf(proc2).createStoppedResult(Arguments.EMPTY_ARGUMENTS, 4000L, reason);
            allowing(proc2).getArguments();
            will(returnValue(argsMap2));
            oneOf(dataService).handleProcedureResult(with(equal(meProcedurePath2)), with(any(ProcedureResult.class)), with(any(Arguments.class)), with(any(Procedure.class)));
        }});
        me.procedureStopped(pkgProcedurePath2, Arguments.EMPTY_ARGUMENTS, 4000L, reason);
    }

    @Test
    public void testGetConnectionProperty() throws Exception {
        // Connection properties are looked up on the entity first and then on the entity it is
        // HOSTED_BY.
        mockupMEDefinition();
        final MonitoredEntityOwner meOwnerCP = mock(MonitoredEntityOwner.class, "meOwnerCP");
        // Any entity built with this owner finds no persisted properties, whatever name it asks
        // for.
        context.checking(new EnhancedExpectations() { { 
            allowing(meOwnerCP).readPersistedProperties(with(any(String.class)));
            will(returnValue(Collections.emptyList()));
        }});
        MonitoredEntityFixtures.createMonitoredEntityDefinition(cfgStore, "me1");
        DefinitionPath me1Path = new DefinitionPath("/AGENT/MONITORED_ENTITY=me1");
        PersistentDefinition me1Defn = cfgStore.findDefinitionByPath(me1Path);
        // me1 holds cp1 and cp2 directly and has no host, so cp3 must come back null.
        me1Defn.setComponent(new MEConnectionPropertiesComponent(new Property("cp1", "val1"), new Property("cp2", "val2")));
        cfgStore.updateDefinition(me1Defn);
        MonitoredEntity me1 = new MonitoredEntity(cfgStore, meOwnerCP, "me1", queue, queue, eventService,
                dataService, commsService, emailService, snmpService, threadService, ssrService, licenseService, lucyService, this);
        assertEquals("Invalid connection property", "val1", me1.getConnectionProperty("cp1"));
        assertEquals("Invalid connection property", "val2", me1.getConnectionProperty("cp2"));
        assertNull("Invalid connection property", me1.getConnectionProperty("cp3"));
        MonitoredEntityFixtures.createMonitoredEntityDefinition(cfgStore, "me2");
        DefinitionPath me2Path = new DefinitionPath("/AGENT/MONITORED_ENTITY=me2");
        PersistentDefinition me2Defn = cfgStore.findDefinitionByPath(me2Path);
        // me2's own cp2 must win over the host's, so val22 is expected rather than val2.
        me2Defn.setComponent(new MEConnectionPropertiesComponent(new Property("cp2", "val22")));
        // me2 is HOSTED_BY me1 and holds only cp2 itself.
        me2Defn.setComponent(new MERelationshipsComponent(new Relationship("me1", RelationshipType.HOSTED_BY)));
        cfgStore.updateDefinition(me2Defn);
        MonitoredEntity me2 = new MonitoredEntity(cfgStore, meOwnerCP, "me2", queue, queue, eventService,
                dataService, commsService, emailService, snmpService, threadService, ssrService, licenseService, lucyService, this);
        context.checking(new EnhancedExpectations() {{
            // Exactly two lookups of the host: cp1 and cp3 are missing on me2 and fall through to
            // me1, while cp2 is answered from me2's own value.
            exactly(2).of(meOwnerCP).getMonitoredEntity("me1");
            will(returnValue(me1));
        }});
        assertEquals("Invalid connection property", "val1", me2.getConnectionProperty("cp1"));
        assertEquals("Invalid connection property", "val22", me2.getConnectionProperty("cp2"));
        assertNull("Invalid connection property", me2.getConnectionProperty("cp3"));
        me2Defn.setComponent(new MERelationshipsComponent(new Relationship("me3", RelationshipType.HOSTED_BY)));
        cfgStore.updateDefinition(me2Defn);
        // The entity is rebuilt from the updated definition, whose host is now me3.
        me2 = new MonitoredEntity(cfgStore, meOwnerCP, "me2", queue, queue, eventService,
                dataService, commsService, emailService, snmpService, threadService, ssrService, licenseService, lucyService, this);
        context.checking(new EnhancedExpectations() {{
            // The host me3 is unknown to the owner, so cp1 now resolves to null; cp1 and cp3 again
            // make the two host lookups, and cp2 still comes from me2.
            exactly(2).of(meOwnerCP).getMonitoredEntity("me3");
            will(returnValue(null));
        }});
        assertEquals("Invalid connection property", null, me2.getConnectionProperty("cp1"));
        assertEquals("Invalid connection property", "val22", me2.getConnectionProperty("cp2"));
        assertNull("Invalid connection property", me2.getConnectionProperty("cp3"));
    }

}
