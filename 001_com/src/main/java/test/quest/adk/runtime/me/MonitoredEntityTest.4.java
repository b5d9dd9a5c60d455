package test.quest.adk.runtime.me;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.ErrorInformation;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.ComponentTransaction;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ConnectionContentComponent;
import com.raldaro.adk.configuration.component.ConnectionType;
import com.raldaro.adk.configuration.component.MEEnabledComponent;
import com.raldaro.adk.configuration.component.ProcedureCallActionsComponent;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.component.ProcedureLTHComponent;
import com.raldaro.adk.configuration.component.ProcedureScheduleComponent;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.RuleAcknowledgementComponent;
import com.raldaro.adk.configuration.component.RuleActionsComponent;
import com.raldaro.adk.configuration.component.RuleBooleanContentComponent;
import com.raldaro.adk.configuration.component.RuleContentComponent;
import com.raldaro.adk.configuration.component.RuleEnabledComponent;
import com.raldaro.adk.configuration.component.RuleOperationalContentComponent;
import com.raldaro.adk.configuration.component.RuleThresholdContentComponent;
import com.raldaro.adk.configuration.component.RuleThresholdsComponent;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.component.TechnologyContentComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.AbstractTransaction;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.StateTransaction;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmType;
import com.raldaro.adk.data.alarm.DataPersister;
import com.raldaro.adk.data.store.ssr.SSRService;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.runtime.collector.Collector;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.ConnectionException;
import com.raldaro.adk.runtime.collector.ConnectionState;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.connection.ConnectionOwner;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.me.MonitoredEntityOwner;
import com.raldaro.adk.runtime.me.MonitoredEntityState;
import com.raldaro.adk.runtime.me.PublishedState;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureDefinition;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.rule.OperationalRule;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.service.concurrency.DeferredExecutionQueue;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.ThreadServiceImpl;
import com.raldaro.adk.runtime.service.event.EventServiceImpl;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.runtime.service.lucy.LucyService;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

import test.quest.adk.runtime.RuntimeObjectAbstractCase;
import test.quest.fixtures.AlarmFixture;
import test.quest.fixtures.EnhancedExpectations;
import test.quest.fixtures.MonitoredEntityFixtures;
import test.quest.fixtures.UnitTestEnvironment;

/**
 * The test class is also the DataPersister: it is passed as the last constructor argument of the
 * MonitoredEntity built in testUnplannedOutage.
 */
public class MonitoredEntityTest extends RuntimeObjectAbstractCase
implements DataPersister
{
    private final UnitTestEnvironment env = new UnitTestEnvironment();
    private ConfigurationStore cfgStore;
    private MonitoredEntityFixtures.MEOwnerImpl meOwner;
    /**
     * These paths and defProv are static, so definitions added to defProv by
     * testRemoveProcedureJob stay there for any later test run in the same class loader.
     */
    private static DefinitionPath procDefPath = new DefinitionPath("/AGENT/PACKAGE=xxx/PROCEDURE=p1");
    private static DefinitionPath pkgDefPath = new DefinitionPath("/AGENT/PACKAGE=xxx");
    private static DefinitionProvider defProv = new DefinitionProvider(null, DefinitionType.AGENT, null);   
    private DataService dataService;
    private LicenseService licenseService = mock(LicenseService.class);
    private LucyService lucyService = mock(LucyService.class);
    private MonitoredEntityOwner mockMEOwner = mock(MonitoredEntityOwner.class);
    
    /**
     * The name "defaultSSR" identifies this mock in expectation failure messages.
     */
    private SSRService ssrService = mock(SSRService.class,"defaultSSR");
    private RuleContentComponent unplannedOutageRuleContent;
    
    /**
     * A connection that is already IN_ERROR when built and whose execute never runs the command.
     * Any command sent to it reports an unplanned outage to its owner, which lets the test drive
     * the ME into UNPLANNED_OUTAGE on demand.
     */
    private static class BrokenConnection extends Connection
    {
        public BrokenConnection(ConnectionOwner pConnectionOwner,DefinitionPath pPath) throws ADKException
        {
            super(pConnectionOwner,pPath);
            this.getTestAccessor().setState(ConnectionState.IN_ERROR);
            this.getTestAccessor().setErrorMessage(new ErrorInformation(ExitStatus.EXECUTION_FAILURE,33,new String[] {"not good enough"}));
        }
        
        @Override
        public void connect() throws ConnectionException
        {
        }

        @Override
        public void execute(Command command, ProcedureResult pResult, Failure pFailure) {
            // The result and failure arguments are left untouched; the outage report to the owner
            // is the only effect.
            this.getConnectionOwner().startUnplannedOutage(this, new ConnectionException("Execute always fails"));
        }

        @Override
        public void disconnect() throws ConnectionException
        {
        }
        
    }
    
    /**
     * Walks the ME from CONNECTED to UNPLANNED_OUTAGE and back, checking the published state
     * transactions and the queued jobs at each step.
     */
    @Test
    public void testUnplannedOutage() throws Exception
    {
        final List<AbstractTransaction> transactions = new ArrayList<AbstractTransaction>();
        final RuntimeDefinition unplannedOutageRuntimeDefinition = mock(RuntimeDefinition.class,"unplannedOutageRuntimeDefinition");
        final RuleOperationalContentComponent ruleOperationalContentComponent = mock(RuleOperationalContentComponent.class);
        mockupMEDefinition();
        // Components stubbed as null are absent for this rule; the others are default instances.
        checking(new EnhancedExpectations() {{
            allowing(unplannedOutageRuntimeDefinition).getDefinitionPath();ret(new DefinitionPath("/AGENT/MONITORED_ENTITY=UnplannedOutageME/PACKAGE=windows/RULE=_UnplannedOutage"));
            allowing(unplannedOutageRuntimeDefinition).getName();ret("_UnplannedOutage");
            allowing(unplannedOutageRuntimeDefinition).setRuntimeObject(with(any((RuntimeObject.class))));
            allowing(unplannedOutageRuntimeDefinition).getComponent(ComponentType.RULE_CONTENT);ret(unplannedOutageRuleContent);
            allowing(unplannedOutageRuntimeDefinition).getComponent(ComponentType.RULE_EXCLUSIONS);retNull();
            allowing(unplannedOutageRuntimeDefinition).getComponent(ComponentType.RULE_THRESHOLDS);ret(new RuleThresholdsComponent());
            allowing(unplannedOutageRuntimeDefinition).getComponent(ComponentType.RULE_THRESHOLD_CONTENT);ret(new RuleThresholdContentComponent());
            allowing(unplannedOutageRuntimeDefinition).getComponent(ComponentType.RULE_BOOLEAN_CONTENT);ret(new RuleBooleanContentComponent());
            allowing(unplannedOutageRuntimeDefinition).getComponent(ComponentType.RULE_SNOOZES);retNull();
            allowing(unplannedOutageRuntimeDefinition).getComponent(ComponentType.RULE_ACTIONS);ret(new RuleActionsComponent());
            allowing(unplannedOutageRuntimeDefinition).getComponent(ComponentType.RULE_PROCEDURE_CALL_ACTIONS);ret(new ProcedureCallActionsComponent());
            allowing(unplannedOutageRuntimeDefinition).getComponent(ComponentType.RULE_PROCEDURE_CALL_OVERRIDE);retNull();
            allowing(unplannedOutageRuntimeDefinition).getComponent(ComponentType.RULE_ENABLED);ret(		new RuleEnabledComponent(true));
            allowing(unplannedOutageRuntimeDefinition).getComponent(ComponentType.RULE_ACKNOWLEDGEMENT);ret(		        new RuleAcknowledgementComponent(false));
            allowing(unplannedOutageRuntimeDefinition).getComponent(ComponentType.RULE_OPERATIONAL_CONTENT);ret(		ruleOperationalContentComponent);
            allowing(unplannedOutageRuntimeDefinition).getDefinitionType();ret(DefinitionType.RULE);
            allowing(unplannedOutageRuntimeDefinition).getDisplayName();ret("Unplanned Outage");
            allowing(ruleOperationalContentComponent).getHyperLink();ret("");
            allowing(ruleOperationalContentComponent).getHyperText();ret("");
            allowing(unplannedOutageRuleContent).getDrilldownLocation();ret("");
            allowing(unplannedOutageRuleContent).isEventRule();retFalse();
            allowing(unplannedOutageRuleContent).getAdditionalTextExpression();retNull();
            allowing(unplannedOutageRuleContent).getEMailAttachmentExpression();retNull();
         }
        });
        DeferredExecutionQueue queue = new DeferredExecutionQueue();
        DefinitionPath mePath = new DefinitionPath("/AGENT/MONITORED_ENTITY=UnplannedOutageME");
        DefinitionPath technologyPath = new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows");
        DefinitionPath connectionPath = new DefinitionPath("/AGENT/PACKAGE=windows/CONNECTION=test");
        PersistentDefinition connectionDefinition = new PersistentDefinition(connectionPath);
        // "test" here is the same string that findCollector is stubbed with below; if they differ,
        // the ME gets no collector for this connection.
        connectionDefinition.setComponent(new ConnectionContentComponent(ConnectionType.AVAILABILITY,2000L,"test",new ArrayList<>(),new ArrayList<>(),new DefinitionPath()));
        TechnologyComponent technologyComponent = new TechnologyComponent(technologyPath);
        PersistentDefinition osDefinition = new PersistentDefinition(new DefinitionPath("/AGENT/technology=os"));
        // The windows technology sits under os, and the windows package carries the same
        // TechnologyComponent as the ME, linking the ME to the package and its connection.
        cfgStore.getRootDefinition().addDefinition(osDefinition);
        PersistentDefinition techDefinition = new PersistentDefinition(new DefinitionPath(technologyPath));
        osDefinition.addDefinition(techDefinition);
        techDefinition.setComponent(new TechnologyContentComponent());
        PersistentDefinition packageDefinition = new PersistentDefinition(new DefinitionPath("/AGENT/PACKAGE=windows"));
        packageDefinition.setComponent(technologyComponent);
        packageDefinition.addDefinition(connectionDefinition);
        cfgStore.getRootDefinition().addDefinition(packageDefinition);
        DefinitionProvider meDefinition = new DefinitionProvider(mePath);
        meDefinition.setComponent(technologyComponent);
        meDefinition.setComponent(new MEEnabledComponent(true));
        meDefinition.setDefinitionProviderPath(cfgStore.getRootDefinition().getDefinitionPath());
        cfgStore.getRootDefinition().addDefinition(meDefinition);
        // Dependencies are resolved only after the ME definition has been added under the root, so
        // they are looked up in the populated store.
        meDefinition.resolveDependencies(cfgStore);
        final Collector mockCollector = context.mock(Collector.class);
        context.checking(new EnhancedExpectations()
        {{
            // Every technology lookup returns the windows package, whatever path is asked for.
            allowing(mockMEOwner).getPackagesByTechnology(with(any(DefinitionPath.class)));will(returnValue(new ArrayList<PersistentDefinition>(){{add(packageDefinition);}}));
            allowing(mockMEOwner).findCollector("test");will(returnValue(mockCollector));
            allowing(mockCollector).connect(with(any(Connection.class)));
            allowing(mockCollector).disconnect(with(any(Connection.class)));
            // Every committed transaction is appended in commit order. The counts and indices
            // asserted below depend on this ordering.
            allowing(dataService).commitTransaction(with(capture(any(AbstractTransaction.class),transactions)));
            allowing(ssrService).isSSREnabled();retTrue();
                    
        }});
        // The same queue serves both queue arguments, so all deferred work runs only when the test
        // calls runAllQueuedJobs.
        MonitoredEntity me = new MonitoredEntity(
                cfgStore,
                mockMEOwner,
                "UnplannedOutageME",
                queue,
                queue,
                new EventServiceImpl(cfgStore,new ThreadServiceImpl(cfgStore)),
                dataService,
                null,
                null,
                null,
                null,
                ssrService,
                licenseService,
                lucyService,this);
        // The rule is created before start but attached to the ME only once the ME is connected.
        OperationalRule unplannedOutageRule = new OperationalRule(unplannedOutageRuntimeDefinition,me);
        me.start();        
        // Two passes are needed before the ME is expected to reach CONNECTED.
        queue.runAllQueuedJobs();
        queue.runAllQueuedJobs();
        assertEquals("Incorrect state",MonitoredEntityState.CONNECTED,me.getMonitoredEntityState());
        // Reaching CONNECTED commits exactly one transaction, checked below as a CONNECTED state.
        assertEquals("Wrong number of transactions",1,transactions.size());
        MonitoredEntity.MonitoredEntityTestAccessor accessor = me.getTestAccessor();
        // The jobs are still queued after both passes. Their order matters: the
        // subscribe-connection job comes first and the verify-connections job second.
        Job job = queue.getJobs().get(0);
        assertNotNull("Job is null",job);
        assertTrue("Invalid job queued " + job,accessor.isSubscribeConnectionJob(job));
        job = queue.getJobs().get(1);
        assertNotNull("Job is null",job);
        assertTrue("Invalid job queued " + job,accessor.isVerifyConnectionsJob(job));
        accessor.setOperationalRule(unplannedOutageRule);
        // The next run of the queued jobs sends a command to this connection, which reports the
        // outage.
        accessor.replaceAllConnections(new BrokenConnection(me,connectionPath));
        queue.runAllQueuedJobs();
        assertEquals("Incorrect state",MonitoredEntityState.UNPLANNED_OUTAGE,me.getMonitoredEntityState());
        // The outage adds two transactions, 3 in all. Index 1 must be the OUTAGE state; index 2 is
        // not checked.
        assertEquals("Wrong number of transactions",3,transactions.size());
        // Only a reconnect job may remain queued after the outage.
        assertEquals("Expected a MEMonitorConnectionJob to be queued",1,accessor.getQueue().size());
        Job job1 = queue.getJobs().get(0);
        assertNotNull("Job is null",job1);
        assertTrue("Invalid job queued",accessor.isReconnectJob(job1));
        // A working connection, its path scoped to this ME, replaces the broken one so that the
        // reconnect job can succeed.
        accessor.replaceAllConnections(new Connection(me,connectionPath.toPathWithType(DefinitionType.AGENT, DefinitionType.MONITORED_ENTITY,"UnplannedOutageME")));
        queue.runAllQueuedJobs();
        queue.runAllQueuedJobs();
        // Recovery adds two more transactions, 5 in all. The last one, index 4, must publish
        // CONNECTED again.
        assertEquals("Wrong number of transactions",5,transactions.size());
        checkState(transactions,0,PublishedState.CONNECTED);
        checkState(transactions,1,PublishedState.OUTAGE);
        checkState(transactions,4,PublishedState.CONNECTED);
        
    }
    
    /**
     * The transaction's class must be exactly StateTransaction, not a subclass, before its
     * published state is compared.
     */
    private void checkState(List<AbstractTransaction> transactions,int index,PublishedState publishedState)
    {
        assertEquals("Wrong transaction type",StateTransaction.class,transactions.get(index).getClass());
        assertEquals("Wrong state",publishedState,((StateTransaction)transactions.get(index)).getState().getPublishedState());
    }
    
    
    /*
     * An update to a child of the ME takes it out of the connected state.
     */
    @Test
    public void testPropagateChildChanges() throws ADKException
    {
        // The rule's path is the same one used for the alarm definition raised below.
        final Rule rule = mock(Rule.class);        
        checking(new EnhancedExpectations()
        {{
            allowing(rule).isEventRule();
            retFalse();
            allowing(rule).isRequiringAcknowledgement();
            retFalse();
            allowing(rule).getDefinitionPath();ret(new DefinitionPath("/AGENT/MONITORED_ENTITY=me1/PACKAGE=XXX/RULE=YYY"));
        }});
        DeferredExecutionQueue queue = new DeferredExecutionQueue();
        MonitoredEntity me = MonitoredEntityFixtures.createMonitoredEntity(cfgStore, meOwner, "me1",queue,env,null,licenseService,lucyService);
        assertNotNull("Failed to create Monitored Entity",me);
        MonitoredEntity.MonitoredEntityTestAccessor accessor = me.getTestAccessor();
        queue.runAllQueuedJobs();
        // Removing the monitor connection jobs between passes lets the remaining jobs settle the
        // ME into CONNECTED.
        accessor.removeMEMonitorConnectionJobs();
        queue.runAllQueuedJobs();
        assertEquals("Expected ME to be in available state",MonitoredEntityState.CONNECTED,me.getMonitoredEntityState());
        me.raiseAlarm(rule, new Alarm(AlarmFixture.createRuleDefinition("/AGENT/MONITORED_ENTITY=me1/PACKAGE=XXX/RULE=YYY",null,null,false,false),AlarmType.RULE,null));
        //this connectionPath is not in the cfgStore
        DefinitionPath connectionPath = new DefinitionPath("/AGENT/PACKAGE=ss/CONNECTION=cc");
        me.updateChild(connectionPath, new ComponentTransaction(ComponentType.RULE_CONTENT));
        queue.runAllQueuedJobs();
        // An update to a child path not found in the store is enough to leave CONNECTED.
        assertEquals("Expected ME to be in initialising state",MonitoredEntityState.INTERNALLY_CONNECTED,me.getMonitoredEntityState());
    }
    
    
    /**
     * Scheduling a procedure must add exactly one job, and removing by the same ME-scoped path
     * must remove exactly that job.
     */
    @Test
    public void testRemoveProcedureJob() throws ADKException
    {
        // Build procedure and package definitions.
        PropertiesComponent pc = new PropertiesComponent();
        TechnologyComponent tc = new TechnologyComponent();
        PersistentDefinition procPersistentDefinition = new PersistentDefinition(pkgDefPath);
        procPersistentDefinition.setComponent(pc);
        procPersistentDefinition.setComponent(tc);
        // The package definition is added first; the procedure path lies under it.
        defProv.addDefinition(procPersistentDefinition);
        
        pc = new PropertiesComponent();
        ProcedureContentComponent pcc = new ProcedureContentComponent();
        ProcedureScheduleComponent psc = new ProcedureScheduleComponent(false);
        ProcedureLTHComponent prc = new ProcedureLTHComponent(false);
        procPersistentDefinition = new PersistentDefinition(procDefPath);
        procPersistentDefinition.setComponent(pc);
        procPersistentDefinition.setComponent(pcc);
        procPersistentDefinition.setComponent(psc);
        procPersistentDefinition.setComponent(prc);
        defProv.addDefinition(procPersistentDefinition);
        
        // The procedure path is rescoped to ME "me1". The same path is later passed to
        // removeProcedureJobs, so both must match.
        DefinitionPath pathWithType = procDefPath.toPathWithType(DefinitionType.AGENT, DefinitionType.MONITORED_ENTITY, "me1");
        ProcedureDefinition procRuntimeDefinition = new ProcedureDefinition(defProv, pathWithType);
        DeferredExecutionQueue queue = new DeferredExecutionQueue();
        
        MonitoredEntity me = MonitoredEntityFixtures.createMonitoredEntity(cfgStore, meOwner, "me1",queue,env,null,licenseService,lucyService);
        
        assertNotNull("Failed to create Monitored Entity",me);
        
        Procedure procedure = new Procedure(procRuntimeDefinition,me,null);
        
        // The baseline is taken after the ME is created, because creating it may already have
        // queued jobs.
        int activeJobCount = queue.getJobs().size();
        
        me.getTestAccessor().scheduleProcedure(procedure);
        
        assertTrue("job count did not increase.", queue.getJobs().size() == activeJobCount + 1);
        
        me.removeProcedureJobs(pathWithType);
        
        assertTrue("job did not decrease", queue.getJobs().size() == activeJobCount);
    }
    
}
