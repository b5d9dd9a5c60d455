package test.quest.adk.runtime.me;

import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.ConfigurationStoreImpl;
import com.raldaro.adk.configuration.component.CollectorContentComponent;
import com.raldaro.adk.configuration.component.ColumnDataType;
import com.raldaro.adk.configuration.component.ColumnExpression;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ConnectionContentComponent;
import com.raldaro.adk.configuration.component.LongTermHistoryComponent;
import com.raldaro.adk.configuration.component.MEConnectionPropertiesComponent;
import com.raldaro.adk.configuration.component.ProcedureColumn;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.component.ProcedureIgnoredComponent;
import com.raldaro.adk.configuration.component.ProcedureLTHComponent;
import com.raldaro.adk.configuration.component.ProcedureScheduleComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.QueryConfiguration;
import com.raldaro.adk.configuration.component.RuleContentComponent;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.component.TechnologyDefinitionType;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.ColumnDataTypeLocator;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.StateTransaction;
import com.raldaro.adk.data.alarm.DataPersister;
import com.raldaro.adk.data.column.AbstractIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.store.ssr.SSRService;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Collector;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.me.MonitoredEntityOwner;
import com.raldaro.adk.runtime.me.MonitoredEntityState;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.product.Product;
import com.raldaro.adk.runtime.service.concurrency.DeferredExecutionQueue;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.runtime.service.email.EmailService;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.runtime.service.lucy.LucyService;
import com.raldaro.adk.runtime.service.snmp.SnmpService;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.runtime.RuntimeObjectAbstractCase;
import test.quest.fixtures.EnhancedExpectations;
import test.quest.fixtures.MonitoredEntityFixtures;
import test.quest.fixtures.UnitTestEnvironment;

/**
 * The test passes itself as the DataPersister argument when it builds each MonitoredEntity.
 */
public class MonitoredEntityTest extends RuntimeObjectAbstractCase implements DataPersister {

    private static final String TECHNOLOGY = "/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows";
    private final UnitTestEnvironment env = new UnitTestEnvironment();
    private ConfigurationStore cfgStore;
    private MonitoredEntityFixtures.MEOwnerImpl meOwner;

    private static DefinitionPath procDefPath = new DefinitionPath("/AGENT/PACKAGE=xxx/PROCEDURE=p1");
    private static DefinitionPath pkgDefPath = new DefinitionPath("/AGENT/PACKAGE=xxx");
    private static DefinitionProvider defProv = new DefinitionProvider(null, DefinitionType.AGENT, null);

    private CollectorContentComponent collectorContentComponent;
    private DefinitionPath collectorPath;
    private ColumnDataType columnDataType;
    private ColumnExpression columnExpression;
    private CommunicationsService commsService;
    private ConfigurationStore configurationStore;
    private ConnectionContentComponent connectionContentComponent;
    private PersistentDefinition connectionDefinition;
    private DefinitionPath connectionPath;
    private DataService dataService;
    private LicenseService licenseService = mock(LicenseService.class);
    private LucyService lucyService = mock(LucyService.class);
    private DefinitionProvider definitionProvider;
    private EmailService emailService;
    private SnmpService snmpService;
    private EventService eventService;
    private MEConnectionPropertiesComponent meConnectionProperties;
    private PersistentDefinition meDefinition;
    private Component meEnabled;
    /**
     * This mock, not the fixture owner in meOwner, is the owner handed to MonitoredEntity in both
     * tests. Its allowances are set in setup() and setupMEForSSRTest.
     */
    private MonitoredEntityOwner mockMEOwner = mock(MonitoredEntityOwner.class);
    private DefinitionPath mePath;
    private TechnologyComponent meTechnologyComponent;
    private PersistentDefinition packageDefinition;
    private ProcedureColumn procedureColumn;
    private ProcedureContentComponent procedureContentComponent;
    private PersistentDefinition procedureDefinition;
    private DefinitionPath procedurePath;
    private ProcedureScheduleComponent procedureScheduleComponent;
    private QueryConfiguration queryConfiguration;
    private DeferredExecutionQueue queue;
    private DefinitionProvider rootDefinition;
    /**
     * The mock is named so jMock failure messages identify it.
     */
    private SSRService ssrService = mock(SSRService.class, "defaultSSR");
    private DefinitionPath techPath;
    private TechnologyComponent technologyComponent;
    private ThreadService threadService;
    private Collector collector;

    @Before
    public void setup() throws Exception {

        cfgStore = new ConfigurationStoreImpl();
        cfgStore.getTestAccessor().setAutoSave(false);

        packageDef = mock(PersistentDefinition.class, "packageDef");

        // jMock rejects unexpected calls. Empty child lists give the package no rules, connections
        // or procedures, and the owner reports no persisted properties.
        context.checking(new EnhancedExpectations() {
            {
                allowing(packageDef).getChildren(DefinitionType.RULE); ret(Collections.emptyList());
                allowing(packageDef).getChildren(DefinitionType.CONNECTION); ret(Collections.emptyList());
                allowing(packageDef).getChildren(DefinitionType.PROCEDURE); ret(Collections.emptyList());
                allowing(packageDef).getDefinitionPath(); ret(new DefinitionPath("/AGENT/PACKAGE=windows"));
                allowing(mockMEOwner).readPersistedProperties(with(any(String.class))); will(returnValue(Collections.emptyList()));
                allowing(mockMEOwner).getPersistedAlarmsDir(); ret(persistedAlarmsDir);
            }
        });

        // The expectations above are already registered, so calls made on packageDef while the
        // owner is created are allowed.
        meOwner = MonitoredEntityFixtures.createMonitoredEntityOwner(packageDef);

        // Every identifier column resolves to DOUBLE, whatever the identifier.
        AbstractIdentifier.setColumnDataTypeLocator(new ColumnDataTypeLocator() {
            @Override
            public DataType findColumnDataType(Identifier identifier) {
                return DataType.DOUBLE;
            }
        });

        // Product is static, so this call resets it before each test.
        // testNoSSRSchedulingForDesktop replaces it with a third flag of false and expects no SSR
        // facts. Here the flag is true and facts are expected.
        Product.setProduct(new Product(true, true, true, "", "name", true, true, true, true, true, true));
    }

    @After
    public void shutdown() {
        meOwner = null;
        cfgStore = null;
        if (env != null) {
            env.stop();
        }
    }

    @Test
    public void testSSRScheduling() throws Exception {
        DeferredExecutionQueue queue = new DeferredExecutionQueue();

        setupMEForSSRTest(true);

        // The same queue fills both queue parameters, so one runAllQueuedJobs call drains
        // everything the entity defers.
        MonitoredEntity me = new MonitoredEntity(configurationStore, mockMEOwner, "me", queue, queue,
                eventService, dataService, null, null, null, null, ssrService, licenseService, lucyService, this);
        me.start();

        // These are registered after start() but before the queue runs, because start() only
        // queues work. The state transaction is committed exactly once while the queued jobs run.
        context.checking(new EnhancedExpectations() {
            {
                oneOf(dataService).commitTransaction(with(any(StateTransaction.class)));
                allowing(ssrService).isSSREnabled(); retTrue();
            }
        });

        // The queue is drained twice because jobs queued during the first pass run only in the
        // second. After both passes the entity must be CONNECTED.
        queue.runAllQueuedJobs();
        queue.runAllQueuedJobs();

        assertEquals("Incorrect state", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());

        context.checking(new EnhancedExpectations() {
            {
                // no ssr properties currently set
                oneOf(ssrService).addFacts(new ArrayList<>());
                // me scheduled properties
                oneOf(ssrService).addFacts(new ArrayList<>());
            }
        });

        queue.runAllQueuedJobs(); // run ssr services

        Procedure proc = me.getProcedure(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/PROCEDURE=test0"));

        // update the procedures definition and component then apply to the run-time
        proc.getRuntimeDefinition().getTestAccessor().setComponent(new ProcedureLTHComponent(false));
        // The runtime definition is given the same component first, so the procedure and its
        // definition agree when the change is applied. test0 starts SSR-enabled, so disabling it
        // must produce one more addFacts call.
        proc.applyConfiguration(new ProcedureLTHComponent(false));

        context.checking(new EnhancedExpectations() {
            {
                // no ssr properties currently set
                oneOf(ssrService).addFacts(new ArrayList<>());
            }
        });

        queue.runAllQueuedJobs(); // run ssr services

        me.getRuntimeDefinition().getTestAccessor().setComponent(new LongTermHistoryComponent(false));

        // The ME-level switch is applied the same way: definition first, then runtime.
        me.applyConfiguration(new LongTermHistoryComponent(false));

        queue.runAllQueuedJobs(); // run ssr services
    }

    @Test
    public void testNoSSRSchedulingForDesktop() throws Exception {

        // With the third flag false, SSR facts must never be added, unlike testSSRScheduling.
        Product.setProduct(new Product(true, true, false, "", "name", true, true, true, true, true, true));
        DeferredExecutionQueue queue = new DeferredExecutionQueue();

        // false keeps setupMEForSSRTest from registering its addFacts expectations.
        setupMEForSSRTest(false);

        MonitoredEntity me = new MonitoredEntity(configurationStore, mockMEOwner, "me", queue, queue,
                eventService, dataService, null, null, null, null, ssrService, licenseService, lucyService, this);
        me.start();

        context.checking(new EnhancedExpectations() {
            {
                oneOf(dataService).commitTransaction(with(any(StateTransaction.class)));
            }
        });

        queue.runAllQueuedJobs();
        queue.runAllQueuedJobs();

        assertEquals("Incorrect state", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());

        context.checking(new EnhancedExpectations() {
            {
                // no ssr properties currently set
                never(ssrService).addFacts(new ArrayList<>());
            }
        });

        queue.runAllQueuedJobs(); // run ssr services

        Procedure proc = me.getProcedure(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/PROCEDURE=test0"));

        // update the procedures definition and component then apply to the run-time
        proc.getRuntimeDefinition().getTestAccessor().setComponent(new ProcedureLTHComponent(false));
        // Disabling test0 must not reach the SSR service here either; the never() expectation
        // above still applies.
        proc.applyConfiguration(new ProcedureLTHComponent(false));

        queue.runAllQueuedJobs(); // run ssr services

        me.getRuntimeDefinition().getTestAccessor().setComponent(new LongTermHistoryComponent(false));

        me.applyConfiguration(new LongTermHistoryComponent(false));

        queue.runAllQueuedJobs(); // run ssr services
    }

    private LongTermHistoryComponent ssrComponent = null;

    /**
     * Builds three sqlserver procedures under the ME. Entry i of every array below belongs to
     * procedure test{i}, so the arrays must stay the same length and order.
     */
    private void setupMEForSSRTest(boolean expectAddFacts) throws Exception {
        ssrComponent = new LongTermHistoryComponent(true);

        mockupMEDefinition(false);
        // These ME-scoped paths are the keys the definition provider is queried with. The
        // definitions themselves report package-scoped paths (see below).
        final DefinitionPath[] procedurePath = new DefinitionPath[] {
            new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/PROCEDURE=test0"),
            new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/PROCEDURE=test1"),
            new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/PROCEDURE=test2")
        };
        final PersistentDefinition[] procedureDefinition = new PersistentDefinition[] {
            mock(PersistentDefinition.class, "procedureDefinition0"),
            mock(PersistentDefinition.class, "procedureDefinition1"),
            mock(PersistentDefinition.class, "procedureDefinition2")
        };
        // test0 and test2 are SSR-enabled with different arguments and test1 is disabled, so both
        // kinds of procedure are built.
        final ProcedureLTHComponent[] procedureSSRComponent = new ProcedureLTHComponent[] {
            new ProcedureLTHComponent(true, true, 10000L, 5),
            new ProcedureLTHComponent(false),
            new ProcedureLTHComponent(true, true, 20000L, 7)
        };
        final ProcedureContentComponent[] procedureContentComponent = new ProcedureContentComponent[] {
            mock(ProcedureContentComponent.class, "procedureContentComponent0"),
            mock(ProcedureContentComponent.class, "procedureContentComponent1"),
            mock(ProcedureContentComponent.class, "procedureContentComponent2")
        };
        final QueryConfiguration[] queryConfiguration = new QueryConfiguration[] {
            mock(QueryConfiguration.class, "queryConfiguration0"),
            mock(QueryConfiguration.class, "queryConfiguration1"),
            mock(QueryConfiguration.class, "queryConfiguration2")
        };
        final TechnologyComponent[] technologyComponent = new TechnologyComponent[] {
            mock(TechnologyComponent.class, "technologyComponent0"),
            mock(TechnologyComponent.class, "technologyComponent1"),
            mock(TechnologyComponent.class, "technologyComponent2")
        };

        checking(new EnhancedExpectations() {
            {
                allowing(packageDefinition).getChildren(DefinitionType.PROCEDURE);
                // All three procedures are children of the one package.
                will(returnValue(CollectionUtils.createList(procedureDefinition)));
                for (int i = 0; i < procedureDefinition.length; i++) {
                    allowing(procedureDefinition[i]).getDefinitionPath();
                    final int index = i;
                    // The path the definition reports lacks the MONITORED_ENTITY segment; lookups
                    // go through findDefinitionInHierarchy with the ME-scoped path.
                    will(returnValue(new DefinitionPath("/AGENT/PACKAGE=sqlserver/PROCEDURE=test" + index)));
                    allowing(definitionProvider).findDefinitionInHierarchy(procedurePath[index]);
                    will(returnValue(procedureDefinition[index]));
                    allowing(procedureDefinition[index]).getDisplayName();
                    will(returnValue("procedureDefinition" + index));

                    // Properties, Lucy and mobile-monitoring components are absent (null).
                    // Schedule and ignored components are fresh defaults.
                    allowing(definitionProvider).findDefinitionComponent(procedurePath[index], ComponentType.PROPERTIES);
                    will(returnValue(null));
                    allowing(definitionProvider).findDefinitionComponent(procedurePath[index], ComponentType.PROCEDURE_SSR);
                    will(returnValue(procedureSSRComponent[index]));
                    allowing(definitionProvider).findDefinitionComponent(procedurePath[index], ComponentType.PROCEDURE_CONTENT);
                    will(returnValue(procedureContentComponent[index]));
                    allowing(definitionProvider).findDefinitionComponent(procedurePath[index], ComponentType.PROCEDURE_SCHEDULE);
                    will(returnValue(new ProcedureScheduleComponent()));
                    allowing(definitionProvider).findDefinitionComponent(procedurePath[index], ComponentType.PROCEDURE_IGNORED);
                    will(returnValue(new ProcedureIgnoredComponent()));
                    allowing(definitionProvider).findDefinitionComponent(procedurePath[index], ComponentType.LUCY_PROCEDURE);
                    will(returnValue(null));
                    allowing(definitionProvider).findDefinitionComponent(procedurePath[index], ComponentType.LUCY_SCHEDULE);
                    will(returnValue(null));
                    allowing(definitionProvider).findDefinitionComponent(procedurePath[index], ComponentType.PROCEDURE_MOBILE_MONITORING);
                    will(returnValue(null));

                    allowing(procedureContentComponent[index]).getComponentType(); will(returnValue(ComponentType.PROCEDURE_CONTENT));
                    allowing(procedureContentComponent[index]).setOwner(with(any(Definition.class)));
                    allowing(procedureContentComponent[index]).getColumns(); will(returnValue(Collections.emptyList()));
                    // Each content component returns all three query configurations, not only its
                    // own.
                    allowing(procedureContentComponent[index]).getQueries(); will(returnValue(CollectionUtils.createList(queryConfiguration)));
                    allowing(procedureContentComponent[index]).getDependentOnProcedures(); will(returnValue(Collections.emptyList()));
                    allowing(procedureContentComponent[index]).getKeyColumnName(); will(returnValue(null));
                    allowing(procedureContentComponent[index]).getPrettyKeyColumnName(); will(returnValue(null));
                    allowing(procedureContentComponent[index]).getDependentRulePaths(); will(returnValue(Collections.emptyList()));
                    allowing(procedureContentComponent[index]).getReExecutionPropertyRegExp(); will(returnValue(""));
                    allowing(procedureContentComponent[index]).getTriggerAlarms(); will(returnValue(Collections.emptyList()));
                    allowing(procedureContentComponent[index]).getArguments(); will(returnValue(Collections.emptyMap()));
                    allowing(procedureContentComponent[index]).isSkippedIfNoMatchingQuery(); will(returnValue(Boolean.FALSE));
                    allowing(procedureContentComponent[index]).isSavedToPlayback(); will(returnValue(Boolean.FALSE));
                    allowing(procedureContentComponent[index]).getLthTextLimit(); ret(0);
                    allowing(procedureContentComponent[index]).isSSRDataSavedToLucy(); retFalse();
                    allowing(procedureContentComponent[index]).getProcedureToRunWhenDisabled(); retNull();
                    allowing(procedureContentComponent[index]).hasRateOrDeltas(); retFalse();
                    allowing(procedureContentComponent[index]).isUsingAuxiliaryConnection(); retFalse();
                    allowing(procedureContentComponent[index]).getRacAggregation(); retFalse();
                    allowing(procedureContentComponent[index]).getDataRetentionMode(); ret(Procedure.DataRetentionMode.NEVER);

                    allowing(procedureContentComponent[index]).getProcedureToRunWhenDisabled(); will(returnValue(null));

                    allowing(queryConfiguration[index]).getDependencies(); will(returnValue(Collections.emptyList()));
                    allowing(queryConfiguration[index]).getCommandText(); will(returnValue(""));
                    // The timeout is given as the string "999".
                    allowing(queryConfiguration[index]).getProperty("timeout"); will(returnValue(new Property("timeout", "999")));
                    allowing(queryConfiguration[index]).getCallableName(); will(returnValue(null));
                    allowing(queryConfiguration[index]).getGuardExpressionText(); will(returnValue(""));
                    allowing(queryConfiguration[index]).getTechnology(); will(returnValue(technologyComponent[index]));
                    allowing(queryConfiguration[index]).getProcedureColumnExpressions(); will(returnValue(Collections.emptyList()));
                    allowing(queryConfiguration[index]).getOutputColumnDataTypes(); will(returnValue(Collections.emptyList()));
                    allowing(queryConfiguration[index]).getConnectionName(); will(returnValue("conn"));
                    allowing(queryConfiguration[index]).getMinimumRefreshInterval(); will(returnValue(new Long(999L)));

                    // Every query targets sqlserver by VERSION with version 6.0.
                    allowing(technologyComponent[index]).getTechnologyDefinitionType(with(any(ConfigurationStore.class)));
                    will(returnValue(TechnologyDefinitionType.VERSION));
                    allowing(technologyComponent[index]).getVersion(with(any(ConfigurationStore.class))); will(returnValue(new Double(6.0)));
                    allowing(technologyComponent[index]).getPath(); will(returnValue(new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=sqlserver")));
                }

                // Any technology path resolves to this single package.
                allowing(mockMEOwner).getPackagesByTechnology(with(any(DefinitionPath.class)));
                will(returnValue(CollectionUtils.createList(new PersistentDefinition[] {packageDefinition})));
                allowing(mockMEOwner).getDomain(); will(returnValue("domain"));

                // When enabled, these two addFacts calls are expected in addition to any the test
                // itself registers later.
                if (expectAddFacts) {
                    // no ssr properties currently set
                    oneOf(ssrService).addFacts(new ArrayList<>());
                    // me scheduled properties
                    oneOf(ssrService).addFacts(new ArrayList<>());
                }
            }
        });
    }

    private Agent agent = mock(Agent.class);
    private Definition unplannedOutageRuleDefinition;
    private RuleContentComponent unplannedOutageRuleContent;
    private PersistentDefinition packageDef;
    private long minimumRefreshInterval;
    private File persistedAlarmsDir = new File(".");
}
