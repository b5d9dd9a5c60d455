/*
 * Exercises MonitoredEntity through a jMock-style mockery and a DeferredExecutionQueue. Each test
 * first assembles configuration, either in a real ConfigurationStoreImpl or through the mocked
 * store that mockupMEDefinition and setupMEForSSRTest wire up. It then builds an entity with its
 * services, calls start() and drains the queue to reach CONNECTED before asserting on states,
 * queued jobs, commits and service calls. Much of the entity's work runs as queued jobs, so each
 * test registers its expectations before the runFirstJob or runAllQueuedJobs call that triggers
 * them. setup() and mockupMEDefinition rebuild the shared fields, and the class passes itself to
 * every entity as its DataPersister.
 */
package test.quest.adk.runtime.me;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.ErrorInformation;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.comm.MessageSender;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.ConfigurationStoreImpl;
import com.raldaro.adk.configuration.Environment;
import com.raldaro.adk.configuration.Singleton;
import com.raldaro.adk.configuration.component.CollectorContentComponent;
import com.raldaro.adk.configuration.component.ColumnDataType;
import com.raldaro.adk.configuration.component.ColumnExpression;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentTransaction;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ConnectionContentComponent;
import com.raldaro.adk.configuration.component.ConnectionType;
import com.raldaro.adk.configuration.component.LongTermHistoryComponent;
import com.raldaro.adk.configuration.component.MEConnectionPropertiesComponent;
import com.raldaro.adk.configuration.component.MEEnabledComponent;
import com.raldaro.adk.configuration.component.MERelationshipsComponent;
import com.raldaro.adk.configuration.component.Outage;
import com.raldaro.adk.configuration.component.OutagesComponent;
import com.raldaro.adk.configuration.component.ProcedureArgument;
import com.raldaro.adk.configuration.component.ProcedureCallActionsComponent;
import com.raldaro.adk.configuration.component.ProcedureColumn;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.component.ProcedureIgnoredComponent;
import com.raldaro.adk.configuration.component.ProcedureLTHComponent;
import com.raldaro.adk.configuration.component.ProcedureScheduleComponent;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.QueryConfiguration;
import com.raldaro.adk.configuration.component.Relationship;
import com.raldaro.adk.configuration.component.RelationshipType;
import com.raldaro.adk.configuration.component.RuleAcknowledgementComponent;
import com.raldaro.adk.configuration.component.RuleActionsComponent;
import com.raldaro.adk.configuration.component.RuleBooleanContentComponent;
import com.raldaro.adk.configuration.component.RuleContentComponent;
import com.raldaro.adk.configuration.component.RuleEnabledComponent;
import com.raldaro.adk.configuration.component.RuleIgnoredComponent;
import com.raldaro.adk.configuration.component.RuleOperationalContentComponent;
import com.raldaro.adk.configuration.component.RuleSnoozeComponent;
import com.raldaro.adk.configuration.component.RuleThresholdContentComponent;
import com.raldaro.adk.configuration.component.RuleThresholdsComponent;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.component.TechnologyContentComponent;
import com.raldaro.adk.configuration.component.TechnologyDefinitionType;
import com.raldaro.adk.configuration.component.TriggerAlarmConfiguration;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.AbstractTransaction;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.ColumnDataTypeLocator;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataServiceImpl;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.StateTransaction;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmOwner;
import com.raldaro.adk.data.alarm.AlarmType;
import com.raldaro.adk.data.alarm.DataPersister;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.data.column.AbstractIdentifier;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.expression.ExpressionFactory;
import com.raldaro.adk.data.expression.ExpressionGroup;
import com.raldaro.adk.data.store.ssr.SSRService;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.collector.Collector;
import com.raldaro.adk.runtime.collector.CollectorDefinition;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.ConnectionException;
import com.raldaro.adk.runtime.collector.ConnectionState;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.connection.ConnectionOwner;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.me.MonitoredEntityOwner;
import com.raldaro.adk.runtime.me.MonitoredEntityState;
import com.raldaro.adk.runtime.me.NonInteractiveProcedureJob;
import com.raldaro.adk.runtime.me.PublishedState;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureDefinition;
import com.raldaro.adk.runtime.procedure.ProcedureExecutionKey;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.ProcedureResultHandler;
import com.raldaro.adk.runtime.procedure.ProcedureSubscription;
import com.raldaro.adk.runtime.procedure.Query;
import com.raldaro.adk.runtime.procedure.QueryOwner;
import com.raldaro.adk.runtime.procedure.RateReExecution;
import com.raldaro.adk.runtime.product.Product;
import com.raldaro.adk.runtime.rule.OperationalRule;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleType;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.service.concurrency.DeferredExecutionQueue;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.JobFilter;
import com.raldaro.adk.runtime.service.concurrency.QueueFullException;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.runtime.service.concurrency.ThreadServiceImpl;
import com.raldaro.adk.runtime.service.email.EmailService;
import com.raldaro.adk.runtime.service.event.ADKEvent;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.runtime.service.event.EventServiceImpl;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.runtime.service.lucy.LucyService;
import com.raldaro.adk.runtime.service.snmp.SnmpService;
import com.raldaro.adk.util.ReflectLib;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CollectionUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import test.quest.adk.runtime.RuntimeObjectAbstractCase;
import test.quest.fixtures.AlarmFixture;
import test.quest.fixtures.EnhancedExpectations;
import test.quest.fixtures.MonitoredEntityFixtures;
import test.quest.fixtures.UnitTestEnvironment;
import test.quest.fixtures.UnitTestUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The test case is also its own DataPersister: every entity built here gets this as its last
 * constructor argument, and readPersistedAlarms hands back an empty list.
 * RuntimeObjectAbstractCase gets its entity through getRuntimeObject.
 */
public class MonitoredEntityTest extends RuntimeObjectAbstractCase implements DataPersister {

    private static final String TECHNOLOGY = "/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows";
    /**
     * Fixture environment, one per test instance. Fixture-built entities draw their services from
     * it, testOutage uses its agent as owner, and testProcedureStopped installs a data service
     * mock into it. shutdown() stops it after each test.
     */
    private final UnitTestEnvironment env = new UnitTestEnvironment();
    /**
     * Real store, created fresh in setup() with auto save off. The fixture-built entities use it,
     * and so do the tests that add PersistentDefinitions directly.
     */
    private ConfigurationStore cfgStore;
    /**
     * Owner built by MonitoredEntityFixtures around the packageDef mock. testApplyConfiguration
     * reads its stop count and stopped entity name.
     */
    private MonitoredEntityFixtures.MEOwnerImpl meOwner;

    /**
     * These three fields are static, so every test instance shares them. testRemoveProcedureJob
     * adds package and procedure definitions to defProv, and those additions stay on it for the
     * rest of the run.
     */
    private static DefinitionPath procDefPath = new DefinitionPath("/AGENT/PACKAGE=xxx/PROCEDURE=p1");
    private static DefinitionPath pkgDefPath = new DefinitionPath("/AGENT/PACKAGE=xxx");
    private static DefinitionProvider defProv = new DefinitionProvider(null, DefinitionType.AGENT, null);

    /**
     * The fields from here down to collector are assigned by mockupMEDefinition. A test must call
     * it, directly or through setupMEForSSRTest, before reading them. Otherwise it sees their
     * initial values, which are null except where a mock is created inline.
     */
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
    /**
     * Created once per test instance and passed to every entity constructor and fixture call.
     * Tests stub isHealthCheckEnabled and isMobileMonitoringEnabled on lucyService as they need.
     */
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
     * Owner mock for the entities that tests construct directly. setup() lets it answer
     * readPersistedProperties with an empty list and getPersistedAlarmsDir with
     * persistedAlarmsDir. Each test adds the package, domain, collector or handler lookups it
     * needs on top.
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
    /**
     * Assigned by mockupMEDefinition, testApplyConfiguration, testSubscribe, testUnsubscribe and
     * testProcedureStopped. checkJobs reads this field, so it only works for entities built on it.
     * Several tests declare a local queue of the same name instead.
     */
    private DeferredExecutionQueue queue;
    private DefinitionProvider rootDefinition;
    /**
     * Starts as a mock named "defaultSSR", but mockupMEDefinition replaces it with a new unnamed
     * mock. Tests that call mockupMEDefinition therefore stub and verify that newer instance.
     */
    private SSRService ssrService = mock(SSRService.class, "defaultSSR");
    private DefinitionPath techPath;
    private TechnologyComponent technologyComponent;
    private ThreadService threadService;
    private Collector collector;

    /**
     * Runs before each test. It builds a fresh store, the packageDef mock with its expectations
     * and the fixture owner. It then resets two static hooks, the column data type locator and the
     * current Product, so that settings from an earlier test do not carry into this one.
     */
    @Before
    public void setup() throws Exception {

        cfgStore = new ConfigurationStoreImpl();
        cfgStore.getTestAccessor().setAutoSave(false);

        // Package mock for the fixture owner. The stubs below give it no rules, connections or
        // procedures and the path /AGENT/PACKAGE=windows, so fixture-built entities start with
        // empty packages.
        packageDef = mock(PersistentDefinition.class, "packageDef");

        context.checking(new EnhancedExpectations() {
            {
                allowing(packageDef).getChildren(DefinitionType.RULE); ret(Collections.emptyList());
                allowing(packageDef).getChildren(DefinitionType.CONNECTION); ret(Collections.emptyList());
                allowing(packageDef).getChildren(DefinitionType.PROCEDURE); ret(Collections.emptyList());
                allowing(packageDef).getDefinitionPath(); ret(new DefinitionPath("/AGENT/PACKAGE=windows"));
                // These allowances on mockMEOwner hold for the whole test. Any directly built
                // entity can therefore read persisted properties (always an empty list) and the
                // alarms directory without each test restating them.
                allowing(mockMEOwner).readPersistedProperties(with(any(String.class))); will(returnValue(Collections.emptyList()));
                allowing(mockMEOwner).getPersistedAlarmsDir(); ret(persistedAlarmsDir);
            }
        });

        meOwner = MonitoredEntityFixtures.createMonitoredEntityOwner(packageDef);

        // Static hook: every identifier resolves to DOUBLE from here on. This is why
        // testGetColumnTimeSeries reads the "col" value with getDoubleValue.
        AbstractIdentifier.setColumnDataTypeLocator(new ColumnDataTypeLocator() {
            @Override
            public DataType findColumnDataType(Identifier identifier) {
                return DataType.DOUBLE;
            }
        });

        // Product is static. setup() restores this configuration before every test, so the desktop
        // tests, which set a Product whose third argument is false, affect only themselves.
        Product.setProduct(new Product(true, true, true, "", "name", true, true, true, true, true, true));
    }

    /**
     * Drops the per-test references and stops the fixture environment after each test.
     */
    @After
    public void shutdown() {
        meOwner = null;
        cfgStore = null;
        if (env != null) {
            env.stop();
        }
    }

    /**
     * Checks the addFacts calls the SSR service receives while the entity connects, and again
     * after procedure-level and entity-level LongTermHistory components are switched off.
     * setupMEForSSRTest(true) already declares two addFacts calls, and more are added before the
     * later drains. Each addFacts expectation takes an empty ArrayList literal, which the mockery
     * matches by equality, so only a call passing an empty list satisfies it.
     */
    @Test
    public void testSSRScheduling() throws Exception {
        // Local queue that shadows the field assigned by mockupMEDefinition; the entity and every
        // drain below use this one.
        DeferredExecutionQueue queue = new DeferredExecutionQueue();

        setupMEForSSRTest(true);

        // Constructor arguments in order: store, owner, name, two queues, event and data services,
        // four services left null here (communications, email, SNMP and thread), then the SSR,
        // license and lucy services and this as the DataPersister. The store, event and data
        // service mocks come from mockupMEDefinition via setupMEForSSRTest.
        MonitoredEntity me = new MonitoredEntity(configurationStore, mockMEOwner, "me", queue, queue,
                eventService, dataService, null, null, null, null, ssrService, licenseService, lucyService, this);
        // No commitTransaction expectation exists yet, so start() must not commit. The single
        // commit declared below has to come from the drains that follow.
        me.start();

        context.checking(new EnhancedExpectations() {
            {
                oneOf(dataService).commitTransaction(with(any(StateTransaction.class)));
                allowing(ssrService).isSSREnabled(); retTrue();
            }
        });

        // The first drain runs the jobs queued so far; those jobs queue more, which the second
        // drain runs. This double drain is how most tests here reach CONNECTED.
        queue.runAllQueuedJobs();
        queue.runAllQueuedJobs();

        assertEquals("Incorrect state", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());

        // These two expectations are added to the pair declared by setupMEForSSRTest rather than
        // replacing it.
        context.checking(new EnhancedExpectations() {
            {
                // no ssr properties currently set
                oneOf(ssrService).addFacts(new ArrayList<>());
                // me scheduled properties
                oneOf(ssrService).addFacts(new ArrayList<>());
            }
        });

        queue.runAllQueuedJobs(); // run ssr services

        // The procedure is looked up by its entity-qualified path under MONITORED_ENTITY=me, not
        // by the package path its definition mock reports.
        Procedure proc = me.getProcedure(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/PROCEDURE=test0"));

        // update the procedures definition and component then apply to the run-time
        proc.getRuntimeDefinition().getTestAccessor().setComponent(new ProcedureLTHComponent(false));
        // test0 was built with an enabled ProcedureLTHComponent. The runtime definition is changed
        // first and then the same component is applied to the procedure. The drain below is
        // expected to make one more empty addFacts call.
        proc.applyConfiguration(new ProcedureLTHComponent(false));

        context.checking(new EnhancedExpectations() {
            {
                // no ssr properties currently set
                oneOf(ssrService).addFacts(new ArrayList<>());
            }
        });

        queue.runAllQueuedJobs(); // run ssr services

        // Same two-step change at entity level. The final drain runs with no new addFacts
        // expectation, so any SSR call it makes must fit the expectations already declared.
        me.getRuntimeDefinition().getTestAccessor().setComponent(new LongTermHistoryComponent(false));

        me.applyConfiguration(new LongTermHistoryComponent(false));

        queue.runAllQueuedJobs(); // run ssr services
    }

    /**
     * Desktop variant of testSSRScheduling. The Product differs only in its third argument, false,
     * and setupMEForSSRTest(false) declares no addFacts calls. The entity must reach CONNECTED and
     * go through both component changes without reaching addFacts.
     */
    @Test
    public void testNoSSRSchedulingForDesktop() throws Exception {

        // Set before the entity is built. setup() restores the other value for later tests.
        Product.setProduct(new Product(true, true, false, "", "name", true, true, true, true, true, true));
        DeferredExecutionQueue queue = new DeferredExecutionQueue();

        setupMEForSSRTest(false);

        MonitoredEntity me = new MonitoredEntity(configurationStore, mockMEOwner, "me", queue, queue,
                eventService, dataService, null, null, null, null, ssrService, licenseService, lucyService, this);
        me.start();

        context.checking(new EnhancedExpectations() {
            {
                // Only the state commit is declared here. Unlike testSSRScheduling, this block
                // gives isSSREnabled no allowance.
                oneOf(dataService).commitTransaction(with(any(StateTransaction.class)));
            }
        });

        queue.runAllQueuedJobs();
        queue.runAllQueuedJobs();

        assertEquals("Incorrect state", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());

        // never() stays in force for the rest of the test, so the two later component changes are
        // also checked for addFacts calls.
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
        proc.applyConfiguration(new ProcedureLTHComponent(false));

        queue.runAllQueuedJobs(); // run ssr services

        me.getRuntimeDefinition().getTestAccessor().setComponent(new LongTermHistoryComponent(false));

        me.applyConfiguration(new LongTermHistoryComponent(false));

        queue.runAllQueuedJobs(); // run ssr services
    }

    /**
     * Returned by the mocked definition provider when the entity looks up its SSR component in
     * mockupMEDefinition. setupMEForSSRTest sets it before calling mockupMEDefinition. In any test
     * that does not call setupMEForSSRTest, the fresh JUnit instance leaves it null.
     */
    private LongTermHistoryComponent ssrComponent = null;

    /**
     * Prepares the mocked configuration for the SSR tests. It calls mockupMEDefinition(false) so
     * the package has a connection and a rule but no procedure, then gives the package three
     * procedures, test0 to test2, under entity "me", each with its own components. It optionally
     * declares two addFacts calls. Callers build the entity afterwards from the field mocks this
     * leaves behind.
     */
    private void setupMEForSSRTest(boolean expectAddFacts) throws Exception {
        // Must be set before mockupMEDefinition, whose SSR stub takes the field's value at the
        // moment it is registered.
        ssrComponent = new LongTermHistoryComponent(true);

        mockupMEDefinition(false);
        // Entity-qualified paths used for the provider lookups. The definitions themselves report
        // package paths without the entity element, as the loop below stubs.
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
        // test0 and test2 get enabled components with different numeric settings, while test1 gets
        // a disabled one.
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

        // For each of the three procedures the loop stubs its path, display name, hierarchy lookup
        // and every component lookup the entity makes. The PROPERTIES, LUCY_PROCEDURE,
        // LUCY_SCHEDULE and PROCEDURE_MOBILE_MONITORING lookups resolve to null.
        checking(new EnhancedExpectations() {
            {
                // The package mock gets procedure children only here, because
                // mockupMEDefinition(false) skipped its own PROCEDURE stub.
                allowing(packageDefinition).getChildren(DefinitionType.PROCEDURE);
                will(returnValue(CollectionUtils.createList(procedureDefinition)));
                for (int i = 0; i < procedureDefinition.length; i++) {
                    allowing(procedureDefinition[i]).getDefinitionPath();
                    final int index = i;
                    will(returnValue(new DefinitionPath("/AGENT/PACKAGE=sqlserver/PROCEDURE=test" + index)));
                    allowing(definitionProvider).findDefinitionInHierarchy(procedurePath[index]);
                    will(returnValue(procedureDefinition[index]));
                    allowing(procedureDefinition[index]).getDisplayName();
                    will(returnValue("procedureDefinition" + index));

                    allowing(definitionProvider).findDefinitionComponent(procedurePath[index], ComponentType.PROPERTIES);
                    will(returnValue(null));
                    allowing(definitionProvider).findDefinitionComponent(procedurePath[index], ComponentType.PROCEDURE_SSR);
                    will(returnValue(procedureSSRComponent[index]));
                    allowing(definitionProvider).findDefinitionComponent(procedurePath[index], ComponentType.PROCEDURE_CONTENT);
                    will(returnValue(procedureContentComponent[index]));
                    allowing(definitionProvider).findDefinitionComponent(procedurePath[index], ComponentType.PROCEDURE_SCHEDULE);
                    // Each procedure gets a default ProcedureScheduleComponent and a default
                    // ProcedureIgnoredComponent, both new objects per lookup registration.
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
                    // createList receives the whole array, so each procedure's content lists all
                    // three query mocks, not just the one at its own index.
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

                    // Query stubs: empty command text and guard expression, a "timeout" property
                    // of "999", connection "conn", no callable name and a minimum refresh interval
                    // of 999.
                    allowing(queryConfiguration[index]).getDependencies(); will(returnValue(Collections.emptyList()));
                    allowing(queryConfiguration[index]).getCommandText(); will(returnValue(""));
                    allowing(queryConfiguration[index]).getProperty("timeout"); will(returnValue(new Property("timeout", "999")));
                    allowing(queryConfiguration[index]).getCallableName(); will(returnValue(null));
                    allowing(queryConfiguration[index]).getGuardExpressionText(); will(returnValue(""));
                    allowing(queryConfiguration[index]).getTechnology(); will(returnValue(technologyComponent[index]));
                    allowing(queryConfiguration[index]).getProcedureColumnExpressions(); will(returnValue(Collections.emptyList()));
                    allowing(queryConfiguration[index]).getOutputColumnDataTypes(); will(returnValue(Collections.emptyList()));
                    allowing(queryConfiguration[index]).getConnectionName(); will(returnValue("conn"));
                    allowing(queryConfiguration[index]).getMinimumRefreshInterval(); will(returnValue(new Long(999L)));

                    // Each query's technology reports the VERSION definition type, version 6.0 and
                    // the sqlserver technology path, the same path as techPath in
                    // mockupMEDefinition.
                    allowing(technologyComponent[index]).getTechnologyDefinitionType(with(any(ConfigurationStore.class)));
                    will(returnValue(TechnologyDefinitionType.VERSION));
                    allowing(technologyComponent[index]).getVersion(with(any(ConfigurationStore.class))); will(returnValue(new Double(6.0)));
                    allowing(technologyComponent[index]).getPath(); will(returnValue(new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=sqlserver")));
                }

                // Any technology lookup yields the one package mock, and the owner's domain is
                // "domain".
                allowing(mockMEOwner).getPackagesByTechnology(with(any(DefinitionPath.class)));
                will(returnValue(CollectionUtils.createList(new PersistentDefinition[] {packageDefinition})));
                allowing(mockMEOwner).getDomain(); will(returnValue("domain"));

                // Declared before the entity exists, so any addFacts call from the connecting
                // drains onward can match them.
                if (expectAddFacts) {
                    // no ssr properties currently set
                    oneOf(ssrService).addFacts(new ArrayList<>());
                    // me scheduled properties
                    oneOf(ssrService).addFacts(new ArrayList<>());
                }
            }
        });
    }

    /**
     * Agent mock passed to every ProcedureSubscription. Tests stub its getMonitoredEntity and
     * getEnvironment themselves, each returning the entity or environment that test built.
     */
    private Agent agent = mock(Agent.class);
    private Definition unplannedOutageRuleDefinition;
    /**
     * Assigned by mockupMEDefinition. testUnplannedOutage and testSubscribeToMEInOutage add their
     * own stubs on it.
     */
    private RuleContentComponent unplannedOutageRuleContent;
    private PersistentDefinition packageDef;
    /**
     * Returned by the query stub in mockupMEDefinition, which reads the value when the stub is
     * registered. testProcedureExecution sets it to 3600000 before calling mockupMEDefinition;
     * other tests leave it at 0.
     */
    private long minimumRefreshInterval;
    /**
     * Returned by the owner mocks as the persisted-alarm directory; "." is the current working
     * directory.
     */
    private File persistedAlarmsDir = new File(".");



    /**
     * Checks how many empty addFacts calls doImediateSSRExecutions leads to for a null argument,
     * an empty string and the procedure name "test0": four, four and three. Each call is made
     * first, and its expectations are registered before the drain that runs the queued work.
     */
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

        // Same connect step as testSSRScheduling: one state commit, with isSSREnabled answering
        // true.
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

        // verify the SSRService's addFacts is called with an empty list
        me.doImediateSSRExecutions(null);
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
        // With the name of one procedure, one fewer addFacts call is expected than for null or
        // empty input.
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



    /**
     * Desktop variant of testImmediateSSRScheduling. With the third Product argument false,
     * doImediateSSRExecutions must not lead to addFacts for null, empty or "test0" input. The
     * never() declared after the first call stays in force for the other two.
     */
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

        // Apart from the third Product argument, the inputs match testImmediateSSRScheduling,
        // including isSSREnabled answering true.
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
        // Checks that a fixture entity goes through initialising and available exactly once on its
        // way to CONNECTED. It then checks that stopping it as DISABLED leaves it DISABLED and
        // makes no dispose call on the queue it was given.
        DeferredExecutionQueue queue = new DeferredExecutionQueue();
        // ExposedMonitoredEntity counts its setInitialising and setAvailable calls; the assertions
        // below read those counts.
        MonitoredEntityFixtures.ExposedMonitoredEntity me = MonitoredEntityFixtures.createMonitoredEntity(cfgStore, meOwner, "ME1", queue, env, null,
                licenseService, lucyService);

        // Remove MEMonitorConnection jobs from the queue
        me.getTestAccessor().removeMEMonitorConnectionJobs();

        // make sure all jobs before stop ME jobs are executed
        queue.runAllQueuedJobs();
        // set to available and connected jobs
        queue.runAllQueuedJobs();

        assertEquals("Monitored entity state should be " + MonitoredEntityState.CONNECTED, MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());
        assertEquals("Initializing method not called correctly.", 1, me.getNumSetInitialisingCalled());
        assertEquals("Available method not called correctly.", 1, me.getNumSetAvailableCalled());

        // Disable ME for removing all jobs from the queue and reset
        // MonitoredEntityState to DISABLED
        me.stop(MonitoredEntity.MEStopType.DISABLED, true);
        // Connection-monitor jobs queued by the stop are removed again before the final drain, as
        // they were at the start.
        me.getTestAccessor().removeMEMonitorConnectionJobs();
        queue.runAllQueuedJobs();

        assertEquals("Monitored entity state should be " + MonitoredEntityState.DISABLED, MonitoredEntityState.DISABLED, me.getMonitoredEntityState());
        // getNumDisposeCalls counts dispose calls on this queue; stopping the entity must have
        // made none.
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
        // Each service definition sits directly under /AGENT with type SERVICE and carries the
        // single property x=y.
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

        // The outage is added to this component through its test accessor; the component is then
        // set on the entity definition.
        OutagesComponent oc = new OutagesComponent();
        oc.getTestAccessor().addOutage(outage);

        // Provider for /AGENT/MONITORED_ENTITY=test. The name matches the one given to the
        // constructor, and its components include the enabled flag, connection properties, a
        // Windows technology, relationships, properties and long-term history.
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
        // The owner is the fixture agent, and the event service is a real EventServiceImpl over a
        // real ThreadServiceImpl on the same store. Only the data service is a mock; the
        // communications, email, SNMP, thread and SSR services are null.
        MonitoredEntity me = new MonitoredEntity(configStore, env.getAgent(), "test", queue, queue, new EventServiceImpl(configStore,
                new ThreadServiceImpl(
                configStore)), mockDataService, null, null, null, null, null, licenseService, lucyService, this);

        me.start();
        // expecting 3 state commits
        context.checking(new EnhancedExpectations()
        {
            {
                // These three commits cover the rest of the test, not only the two drains that
                // follow, since no later block adds commit expectations.
                oneOf(mockDataService).commitTransaction(with(any(StateTransaction.class)));
                oneOf(mockDataService).commitTransaction(with(any(StateTransaction.class)));
                oneOf(mockDataService).commitTransaction(with(any(StateTransaction.class)));
            }
        });
        queue.runAllQueuedJobs();

        queue.runAllQueuedJobs();

        // Places the planned-outage rule under the Windows package; the mock rule below answers
        // with this path and name.
        String ruleName = OperationalRuleType.PLANNED_OUTAGE.getRuleName("os/windows");
        DefinitionPath rulePath = new DefinitionPath("/AGENT/PACKAGE=windows/RULE=" + ruleName);

        final OperationalRule operationalRule = mock(OperationalRule.class);

        checking(new EnhancedExpectations()
        {
            {
                allowing(operationalRule).getDefinitionPath();
                will(returnValue(rulePath));

                allowing(operationalRule).getName();
                will(returnValue(ruleName));
                // Over the outage and its end, the rule mock must see exactly one clearData, one
                // raiseAlarm and one clearAlarm. Any call not allowed in this block fails the
                // test.
                oneOf(operationalRule).clearData();
                oneOf(operationalRule).raiseAlarm(with(any(AlarmType.class)), with(any(KeyPair.class)), withAnyString(), withAnyString(),
                        with(any(PublishedState.class)), with(any(Severity.class)), with(any(boolean.class)), with(any(boolean.class)));

                oneOf(operationalRule).clearAlarm(with(any(KeyPair.class)));
            }
        });
        // Installed through the test accessor, so the entity holds this mock among its operational
        // rules without building one from configuration.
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

        // The outage leaves exactly one queued job, identified by its class simple name
        // "StartJob".
        List<Job> jobs = queue.getJobs();
        assertEquals("Wrong number of Jobs queued", 1, jobs.size());
        assertEquals("Expected a start ME job to be queued", "StartJob", jobs.get(0).getClass().getSimpleName());

        Job job = jobs.get(0);

        // Measured from the outage start: with start = now - 1 and a length of 3600000 ms, the job
        // is due about 3600000 ms after that instant. The bounds 3595000 and 3605000 allow 5 s
        // either way.
        long diff = job.getTimeUntilJobCanRun(outageStartTime);
        assertTrue("Wrong time until job can run; got " + TimeUtils.toPrettyDuration(diff, true), 60 * 60 * 1000 - 5000 < diff
                && diff < 3605000);

        // Run it.
        queue.runAllQueuedJobs();
        // The two drains run the StartJob, and whatever it queues, without waiting for its due
        // time. The hour-long outage therefore ends at once for the test.
        queue.runAllQueuedJobs();

        // Test that we're back to normal

        /*
         * CHECK RESULTING STATE.
         */
        assertEquals("Wrong state after outage is over", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());
        assertEquals("Wrong state after outage is over", PublishedState.CONNECTED, me.getState().getPublishedState());
    }



    /**
     * Supplies RuntimeObjectAbstractCase with a fixture entity named "ME1" on a new queue of its
     * own, using the store and owner from setup().
     */
    @Override
    protected MonitoredEntity getRuntimeObject() throws ADKException
    {
        return MonitoredEntityFixtures.createMonitoredEntity(cfgStore, meOwner, "ME1", new DeferredExecutionQueue(), env, null, licenseService,
                lucyService);
    }



    /**
     * Checks that disabling the entity through its stored definition queues an
     * update-configuration job ahead of the connection jobs. Running that job must leave the
     * entity DISABLED with no alarms and the queue undisposed.
     */
    @Test
    public void testApplyConfiguration() throws Exception
    {
        // Setup the ME
        queue = new DeferredExecutionQueue();
        // Built on the field queue so that checkJobs can inspect it.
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
        // The component is set on the stored definition first; the change is then propagated with
        // a transaction naming only that component's type.
        Definition def = cfgStore.findDefinitionByPath(me.getRuntimeDefinition().getDefinitionPath());
        def.setComponent(ec);
        me.propagateComponentChanges(new ComponentTransaction(ec.getComponentType()));

        // The j0 job will be an update config job
        assertEquals("Invalid queue size", 3, accessor.getQueue().size());
        Job j0 = queue.getJobs().get(0);
        assertNotNull("Job is null", j0);
        assertTrue("Invalid job queued", accessor.isUpdateConfigJob(j0));

        // Check VerifyConnectionsJob and SubscribeConnectionJob are queued
        // after it
        checkJobs(me, 1);

        // Connection-monitor jobs are removed before the final drain runs the remaining work.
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

        Job j1 = queue.getJobs().get(jobIndex);
        assertNotNull("Job is null", j1);
        Job j2 = queue.getJobs().get(jobIndex + 1);
        assertNotNull("Job is null", j2);

        assertTrue("Invalid job queued",
                (accessor.isVerifyConnectionsJob(j1) && accessor.isSubscribeConnectionJob(j2))
                        || (accessor.isVerifyConnectionsJob(j2) && accessor.isSubscribeConnectionJob(j1)));
    }



    /**
     * Checks a fixture entity right after construction. Its accessor returns the queue it was
     * given, an event manager and alarms; one init job is queued, no alarms exist and the state is
     * INITIALISING. Two drains then reach CONNECTED and leave two jobs queued.
     */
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
        Job j0 = queue.getJobs().get(0);
        assertNotNull("Job is null", j0);

        assertTrue("Invalid job queued", accessor.isInitJob(j0));
        // Check no alarms have been raised
        assertEquals("Alarms should be empty", 0, accessor.getAlarms().getAlarmCount());
        assertEquals("Invalid monitored entity state", MonitoredEntityState.INITIALISING, me.getMonitoredEntityState());

        queue.runAllQueuedJobs();
        queue.runAllQueuedJobs();

        assertEquals("Invalid monitored entity state", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());

        assertEquals("Invalid queue size", 2, accessor.getQueue().size());
    }

	/**
	 * Builds a real package with three procedures, each scheduled with
	 * ProcedureScheduleComponent(true, true, 1). Once the entity is connected, one background
	 * procedure job per procedure must be queued ahead of the subscribe-connection and
	 * verify-connections jobs. runFirstJob is used instead of a full drain so that the scheduled
	 * jobs stay queued for inspection.
	 */
	@Test
	public void testScheduleProcedures() throws ADKException
	{
		DeferredExecutionQueue 	queue     = new DeferredExecutionQueue();

		DefinitionPath       	mePath = new DefinitionPath("/AGENT/MONITORED_ENTITY=procedureME");
		DefinitionPath       	techDefPath = new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows");
		DefinitionPath       	procDefPath1 = new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=test1");
		DefinitionPath       	procDefPath2 = new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=test2");
		DefinitionPath       	procDefPath3 = new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=test3");
		
		PersistentDefinition pDef1 = new PersistentDefinition(procDefPath1);
		pDef1.setComponent(new ProcedureContentComponent());
		pDef1.setComponent(new ProcedureScheduleComponent(true,true,1));
		pDef1.setComponent(new ProcedureLTHComponent());
		
		PersistentDefinition pDef2 = new PersistentDefinition(procDefPath2);
		pDef2.setComponent(new ProcedureContentComponent());
		pDef2.setComponent(new ProcedureScheduleComponent(true,true,1));
		pDef2.setComponent(new ProcedureLTHComponent());

		PersistentDefinition pDef3 = new PersistentDefinition(procDefPath3);
		pDef3.setComponent(new ProcedureContentComponent());
		pDef3.setComponent(new ProcedureScheduleComponent(true,true,1));
		pDef3.setComponent(new ProcedureLTHComponent());

		TechnologyComponent techDefComp1 = new TechnologyComponent(techDefPath);
		final PersistentDefinition   finalpDef = new PersistentDefinition( new DefinitionPath("/AGENT/PACKAGE=windows"));
		finalpDef.setComponent(techDefComp1);
		finalpDef.addDefinition(pDef1);
		finalpDef.addDefinition(pDef2);
		finalpDef.addDefinition(pDef3);
		
		cfgStore.getRootDefinition().addDefinition(finalpDef);

		// The entity's provider shares techDefComp1 with the package and is enabled. It points at
		// the root definition and resolves its dependencies against the store before the entity is
		// built.
		DefinitionProvider meDef = new DefinitionProvider(mePath);
		meDef.setComponent(techDefComp1);
		meDef.setComponent( new MEEnabledComponent( true));
		meDef.setDefinitionProviderPath(cfgStore.getRootDefinition().getDefinitionPath());
		cfgStore.getRootDefinition().addDefinition(meDef);
		meDef.resolveDependencies( cfgStore);

		/*
		 * Section 1 : Create and start a monitored entity.
		 */
		DataService mockDataService  = context.mock( DataService.class);
		// mockMEOwner answers any technology with this one package. The SSR service reports
		// enabled, while lucyService reports health check and mobile monitoring disabled. Only one
		// state commit is allowed.
		context.checking( new EnhancedExpectations()
		{
			{
				oneOf(mockDataService).commitTransaction( with(any(StateTransaction.class)));
			
				allowing( mockMEOwner).getPackagesByTechnology( with( any( DefinitionPath.class)) );
				// Double-brace initialisation: an anonymous ArrayList subclass whose initialiser
				// adds finalpDef.
				will( returnValue( new ArrayList<PersistentDefinition>(){{add(finalpDef);}}));
				
				allowing( mockMEOwner).getDomain();
				will( returnValue( "domain"));

				allowing( lucyService).isHealthCheckEnabled();
				retFalse();
				
				allowing( ssrService).isSSREnabled();
				retTrue();
				
				allowing( lucyService).isMobileMonitoringEnabled();
				retFalse();
				
			}
		});

		
				
		MonitoredEntity me = new MonitoredEntity(
			cfgStore, 
			mockMEOwner, 
			"procedureME", 
			queue, 
			queue,
			new EventServiceImpl(cfgStore, new ThreadServiceImpl(cfgStore)),
			mockDataService, null, null, null, null, ssrService, licenseService, lucyService, this);
		
		/*
		 * Start the M.E.
		 */
		me.start();
		
		// Two head-job runs reach CONNECTED here; the five jobs asserted below are what is left.
		queue.runFirstJob();
		queue.runFirstJob();

		assertEquals("Incorrect state", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());

		List<Job> jobs = queue.getJobs();
		// Order matters: indices 0 to 2 hold the background procedure jobs, 3 the
		// subscribe-connection job and 4 the verify-connections job.
		assertEquals("wrong number of jobs in queue.", 5, jobs.size());
		assertTrue("should be procedure job in queue.", me.getTestAccessor().isBackgroundProcedureJob(jobs.get(0)));
		assertTrue("should be procedure job in queue.", me.getTestAccessor().isBackgroundProcedureJob(jobs.get(1)));
		assertTrue("should be procedure job in queue.", me.getTestAccessor().isBackgroundProcedureJob(jobs.get(2)));
		assertTrue("should be subscription connection monitor job in queue.", me.getTestAccessor().isSubscribeConnectionJob(jobs.get(3)));
		assertTrue("should be monitor connection job in queue.", me.getTestAccessor().isVerifyConnectionsJob(jobs.get(4)));
	}

	/**
	 * Checks that a subscription job pushed a day ahead is pulled back under a minute when an
	 * entity property named "dog" is applied. test1's schedule has its first flag true, while
	 * test2 and test3 have it false and carry the strings "dog" and "cat" in their content
	 * components. Once connected, one background procedure job precedes the two connection jobs.
	 */
	@Test
	public void testRescheduleProcedures() throws ADKException
	{

		MessageSender mockMessageSender = mock( MessageSender.class);
		Environment mockEnvironment = mock(Environment.class);
		ProcedureResultHandler mockProcedureResultHandler = mock( ProcedureResultHandler.class);
		DeferredExecutionQueue 	queue     = new DeferredExecutionQueue();

		DefinitionPath       	mePath = new DefinitionPath("/AGENT/MONITORED_ENTITY=procedureME");
		DefinitionPath       	techDefPath = new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows");
		DefinitionPath       	procDefPath1 = new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=test1");
		DefinitionPath       	procDefPath2 = new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=test2");
		DefinitionPath       	procDefPath3 = new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=test3");
		
		PersistentDefinition pDef1 = new PersistentDefinition(procDefPath1);
		pDef1.setComponent(new ProcedureContentComponent());
		pDef1.setComponent(new ProcedureScheduleComponent(true,true,1));
		pDef1.setComponent(new ProcedureLTHComponent());
		
		PersistentDefinition pDef2 = new PersistentDefinition(procDefPath2);
		pDef2.setComponent(new ProcedureContentComponent(	"ContextHelpKeyword",
					false,
					null,
					Collections.emptyList(),
					null,
					null,
					null,
					null,
					Collections.emptyList(),
					Collections.emptyMap(),
					Collections.emptyList(),
					Collections.emptyList(),
					0,
					false,
					false,
					false,
					false,
					"dog",
					0,
					Procedure.DataRetentionMode.NEVER,
					0,
					false,
					false,
					false,
					null,
					false));
		pDef2.setComponent(new ProcedureScheduleComponent(false,true,1));
		pDef2.setComponent(new ProcedureLTHComponent());

		PersistentDefinition pDef3 = new PersistentDefinition(procDefPath3);
		pDef3.setComponent(new ProcedureContentComponent(	"ContextHelpKeyword",
					false,
					null,
					Collections.emptyList(),
					null,
					null,
					null,
					null,
					Collections.emptyList(),
					Collections.emptyMap(),
					Collections.emptyList(),
					Collections.emptyList(),
					0,
					false,
					false,
					false,
					false,
					"cat",
					0,
					Procedure.DataRetentionMode.NEVER,
					0,
					false,
					false,
					false,
					null,
					false));
		pDef3.setComponent(new ProcedureScheduleComponent(false,true,1));
		pDef3.setComponent(new ProcedureLTHComponent());

		TechnologyComponent techDefComp1 = new TechnologyComponent(techDefPath);
		final PersistentDefinition   finalpDef = new PersistentDefinition( new DefinitionPath("/AGENT/PACKAGE=windows"));
		finalpDef.setComponent(techDefComp1);
		finalpDef.addDefinition(pDef1);
		finalpDef.addDefinition(pDef2);
		finalpDef.addDefinition(pDef3);
		
		cfgStore.getRootDefinition().addDefinition(finalpDef);

		DefinitionProvider meDef = new DefinitionProvider(mePath);
		meDef.setComponent(techDefComp1);
		meDef.setComponent( new MEEnabledComponent( true));
		meDef.setDefinitionProviderPath(cfgStore.getRootDefinition().getDefinitionPath());
		cfgStore.getRootDefinition().addDefinition(meDef);
		meDef.resolveDependencies( cfgStore);

		// The os and Windows technology definitions are added to the store as separate root
		// children.
		PersistentDefinition   os = new PersistentDefinition( new DefinitionPath("/AGENT/TECHNOLOGY=os"));
		cfgStore.getRootDefinition().addDefinition(os);
		
		PersistentDefinition   ourWindowsTechDef = new PersistentDefinition( new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows"));
		cfgStore.getRootDefinition().addDefinition(ourWindowsTechDef);
		
		/*
		 * Section 1 : Create and start a monitored entity.
		 */
		DataService mockDataService  = context.mock( DataService.class);
		checking( new EnhancedExpectations()
		{
			{
				oneOf(mockDataService).commitTransaction( with(any(StateTransaction.class)));
			
				allowing( mockMEOwner).getPackagesByTechnology( with( any( DefinitionPath.class)) );
				will( returnValue( new ArrayList<PersistentDefinition>(){{add(finalpDef);}}));
				
				allowing( mockMEOwner).getDomain();
				will( returnValue( "domain"));

				// The owner hands out this handler, which accepts any procedure result by
				// returning true.
				allowing( mockMEOwner).getProcedureResultHandler();
				ret(mockProcedureResultHandler);
				
				allowing( mockProcedureResultHandler).handleProcedureResult( with(any(DefinitionPath.class)), with(any(ProcedureResult.class)), with(any(Arguments.class)), with(any(Procedure.class)) );
				retTrue();
				
			}
		});

		
				
		MonitoredEntity me = new MonitoredEntity(
			cfgStore, 
			mockMEOwner, 
			"procedureME", 
			queue, 
			queue,
			new EventServiceImpl(cfgStore, new ThreadServiceImpl(cfgStore)),
			mockDataService, null, null, null, null, ssrService, licenseService, lucyService, this);
		
		/*
		 * Start the M.E.
		 */
		me.start();
		
		// Registered after construction because the agent stub must return the entity itself. The
		// lookup name "procedureme" is the lower-case form given to the subscription below.
		checking( new EnhancedExpectations(){{
			allowing( agent).getMonitoredEntity("procedureme");
			ret(me);

			allowing( agent).getEnvironment();
			ret(mockEnvironment);

			allowing( mockEnvironment).getConfigurationStore();
			ret( cfgStore);
			
			allowing( lucyService).isHealthCheckEnabled();
			retFalse();
			
			allowing( ssrService).isSSREnabled();
			retTrue();
			
			allowing( lucyService).isMobileMonitoringEnabled();
			retFalse();
			
		}});

		queue.runFirstJob();
		queue.runFirstJob();

		assertEquals("Incorrect state", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());

		List<Job> jobs = queue.getJobs();
		assertEquals("wrong number of jobs in queue.", 3, jobs.size());
		assertTrue("should be procedure job in queue.", me.getTestAccessor().isBackgroundProcedureJob(jobs.get(0)));
		assertTrue("should be subscription connection monitor job in queue.", me.getTestAccessor().isSubscribeConnectionJob(jobs.get(1)));
		assertTrue("should be monitor connection job in queue.", me.getTestAccessor().isVerifyConnectionsJob(jobs.get(2)));

		// Subscription from "subscriber" to test2 by its package path, every 7200000 ms (two
		// hours), with the argument arg=value.
		ProcedureSubscription sub = new ProcedureSubscription(agent, "subscriber", mockMessageSender, "procedureme", procDefPath2, 7200000, CollectionUtils.<String, String>createMap("arg", "value"));
		
		me.subscribe(sub);
		
		// One head-job run handles the subscription; afterwards two NonInteractiveProcedureJobs
		// are queued.
		queue.runFirstJob();

		// Selects jobs by type only. Two match, and the second is the one carrying test2's path.
		List<Job> matchingJobs = queue.findMatchingJobs( new JobFilter(){
			public boolean matches(Job job)
			{
				return (job instanceof NonInteractiveProcedureJob);
			}
		});

		assertEquals("wrong number of NonInteractiveProcedureJob jobs in queue.", 2, matchingJobs.size());
		
		Job jobBasedSubscriptionInJobQueue = matchingJobs.get(1);
		// toPathWithoutType drops the MONITORED_ENTITY element from the job's path, so the job's
		// path can be compared with the package path procDefPath2.
		assertEquals("wrong DefinitionPath", procDefPath2, ((NonInteractiveProcedureJob)jobBasedSubscriptionInJobQueue).getDefinitionPath().toPathWithoutType(DefinitionType.MONITORED_ENTITY));
		
		// Pushed 86400000 ms (one day) ahead; the check only needs more than 3600000 ms (one hour)
		// to remain.
		jobBasedSubscriptionInJobQueue.rescheduleJob(System.currentTimeMillis()+86400000L);
		assertTrue("wrong time", jobBasedSubscriptionInJobQueue.getTimeUntilJobCanRun(System.currentTimeMillis()) > 3600000L );
		
		PropertiesComponent propComp= new PropertiesComponent(CollectionUtils.createList( new Property("dog","go")));

		RuntimeDefinition runtimeMEDef = me.getRuntimeDefinition();
		
		// The property is set on the runtime definition before applyConfiguration. No drain runs
		// before the next assertion, so the job's due time is changed within applyConfiguration
		// itself.
		runtimeMEDef.setComponent( propComp);
		me.applyConfiguration( propComp);
		
		// Less than 60000 ms now remains, down from about a day, once a property named like
		// test2's "dog" string is applied.
		assertTrue("wrong time", jobBasedSubscriptionInJobQueue.getTimeUntilJobCanRun(System.currentTimeMillis()) <  60000L );		
		
		
	}

	/**
	 * Checks that starting the entity creates one Procedure per procedure definition in its
	 * package, keyed by the path re-rooted under the entity. For example,
	 * /AGENT/PACKAGE=windows/PROCEDURE=test1 becomes
	 * /AGENT/MONITORED_ENTITY=procedureME/PACKAGE=windows/PROCEDURE=test1.
	 */
	@Test
	public void testCreateProcedures() throws ADKException
	{

		DeferredExecutionQueue 	queue     = new DeferredExecutionQueue();

		DefinitionPath       	mePath = new DefinitionPath("/AGENT/MONITORED_ENTITY=procedureME");
		DefinitionPath       	techDefPath = new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows");
		DefinitionPath       	procDefPath1 = new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=test1");
		DefinitionPath       	procDefPath2 = new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=test2");
		DefinitionPath       	procDefPath3 = new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=test3");
		
		PersistentDefinition pDef1 = new PersistentDefinition(procDefPath1);
		pDef1.setComponent(new ProcedureContentComponent());
		pDef1.setComponent(new ProcedureScheduleComponent());
		pDef1.setComponent(new ProcedureLTHComponent());
		
		PersistentDefinition pDef2 = new PersistentDefinition(procDefPath2);
		pDef2.setComponent(new ProcedureContentComponent());
		pDef2.setComponent(new ProcedureScheduleComponent());
		pDef2.setComponent(new ProcedureLTHComponent());

		PersistentDefinition pDef3 = new PersistentDefinition(procDefPath3);
		pDef3.setComponent(new ProcedureContentComponent());
		pDef3.setComponent(new ProcedureScheduleComponent());
		pDef3.setComponent(new ProcedureLTHComponent());

		TechnologyComponent techDefComp1 = new TechnologyComponent(techDefPath);
		final PersistentDefinition   finalpDef = new PersistentDefinition( new DefinitionPath("/AGENT/PACKAGE=windows"));
		finalpDef.setComponent(techDefComp1);
		finalpDef.addDefinition(pDef1);
		finalpDef.addDefinition(pDef2);
		finalpDef.addDefinition(pDef3);
		
		cfgStore.getRootDefinition().addDefinition(finalpDef);

		DefinitionProvider meDef = new DefinitionProvider(mePath);
		meDef.setComponent(techDefComp1);
		meDef.setComponent( new MEEnabledComponent( true));
		meDef.setDefinitionProviderPath(cfgStore.getRootDefinition().getDefinitionPath());
		cfgStore.getRootDefinition().addDefinition(meDef);
		meDef.resolveDependencies( cfgStore);

		/*
		 * Section 1 : Create and start a monitored entity.
		 */
		DataService mockDataService  = context.mock( DataService.class);
		context.checking( new EnhancedExpectations()
		{
			{
				oneOf(mockDataService).commitTransaction( with(any(StateTransaction.class)));
			
				allowing( mockMEOwner).getPackagesByTechnology( with( any( DefinitionPath.class)) );
				will( returnValue( new ArrayList<PersistentDefinition>(){{add(finalpDef);}}));
				
				allowing( mockMEOwner).getDomain();
				will( returnValue( "domain"));

				allowing( lucyService).isHealthCheckEnabled();
				retFalse();
				
				allowing( ssrService).isSSREnabled();
				retTrue();
				
				allowing( lucyService).isMobileMonitoringEnabled();
				retFalse();
				
			}
		});

		
				
		MonitoredEntity me = new MonitoredEntity(
			cfgStore, 
			mockMEOwner, 
			"procedureME", 
			queue, 
			queue,
			new EventServiceImpl(cfgStore, new ThreadServiceImpl(cfgStore)),
			mockDataService, null, null, null, null, ssrService, licenseService, lucyService, this);
		
		/*
		 * Start the M.E.
		 */
		me.start();
		
		queue.runAllQueuedJobs();
		queue.runAllQueuedJobs();

		assertEquals("Incorrect state", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());

		// Check the list of procedures.
		Map<DefinitionPath, Procedure> procMap = me.getTestAccessor().getProcedures();
		// Exactly three, one per procedure definition added to finalpDef.
		assertTrue("wrong number of procedures created", procMap.size() == 3);
		
		procDefPath1 = new DefinitionPath("/AGENT/MONITORED_ENTITY=procedureME/PACKAGE=windows/PROCEDURE=test1");
		procDefPath2 = new DefinitionPath("/AGENT/MONITORED_ENTITY=procedureME/PACKAGE=windows/PROCEDURE=test2");
		procDefPath3 = new DefinitionPath("/AGENT/MONITORED_ENTITY=procedureME/PACKAGE=windows/PROCEDURE=test3");
				
		assertTrue("could not find procedure", procMap.containsKey(procDefPath1));
		assertTrue("could not find procedure", procMap.containsKey(procDefPath2));
		assertTrue("could not find procedure", procMap.containsKey(procDefPath3));
		
	}
    
    /**
     * Connection that starts IN_ERROR with an EXECUTION_FAILURE error and reports an unplanned
     * outage to its owner every time execute is called; connect and disconnect do nothing. Tests
     * install it with replaceAllConnections to drive a connected entity into UNPLANNED_OUTAGE.
     */
    private static class BrokenConnection extends Connection
    {
        public BrokenConnection(ConnectionOwner pConnectionOwner,DefinitionPath pPath) throws ADKException
        {
            super(pConnectionOwner,pPath);
            // State and error are forced through the test accessor right after the super
            // constructor; the error arguments are passed as given.
            this.getTestAccessor().setState(ConnectionState.IN_ERROR);
            this.getTestAccessor().setErrorMessage(new ErrorInformation(ExitStatus.EXECUTION_FAILURE,33,new String[] {"not good enough"}));
        }
        
        @Override
        public void connect() throws ConnectionException
        {
        }

        @Override
        public void execute(Command command, ProcedureResult pResult, Failure pFailure) {
            // No result is filled in. The owner is told of an outage with a new
            // ConnectionException on each call.
            this.getConnectionOwner().startUnplannedOutage(this, new ConnectionException("Execute always fails"));
        }

        @Override
        public void disconnect() throws ConnectionException
        {
        }
        
    }
    
    /**
     * Drives a connected entity into UNPLANNED_OUTAGE with BrokenConnection and back with a normal
     * Connection, capturing every committed transaction. There is one commit after connecting,
     * three once the outage starts and five at the end; indices 0, 1 and 4 are checked as
     * CONNECTED, OUTAGE and CONNECTED. The entity uses the real cfgStore, while the data and SSR
     * service mocks and unplannedOutageRuleContent come from mockupMEDefinition.
     */
    @Test
    public void testUnplannedOutage() throws Exception
    {
        final List<AbstractTransaction> transactions = new ArrayList<AbstractTransaction>();
        final RuntimeDefinition unplannedOutageRuntimeDefinition = mock(RuntimeDefinition.class,"unplannedOutageRuntimeDefinition");
        final RuleOperationalContentComponent ruleOperationalContentComponent = mock(RuleOperationalContentComponent.class);
        // Must run before the expectations below, which refer to unplannedOutageRuleContent,
        // dataService and ssrService as mockupMEDefinition assigns them.
        mockupMEDefinition();
        // Runtime definition for the operational rule _UnplannedOutage under this entity. Each
        // component lookup the rule makes is stubbed, some with default components and some with
        // null.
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
        // The collector name "test" is the one the owner resolves to mockCollector below; 2000L
        // and the empty lists are passed as given.
        connectionDefinition.setComponent(new ConnectionContentComponent(ConnectionType.AVAILABILITY,2000L,"test",new ArrayList<>(),new ArrayList<>(),new DefinitionPath()));
        TechnologyComponent technologyComponent = new TechnologyComponent(technologyPath);
        PersistentDefinition osDefinition = new PersistentDefinition(new DefinitionPath("/AGENT/technology=os"));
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
        meDefinition.resolveDependencies(cfgStore);
        final Collector mockCollector = context.mock(Collector.class);
        context.checking(new EnhancedExpectations()
        {{
            allowing(mockMEOwner).getPackagesByTechnology(with(any(DefinitionPath.class)));will(returnValue(new ArrayList<PersistentDefinition>(){{add(packageDefinition);}}));
            allowing(mockMEOwner).findCollector("test");will(returnValue(mockCollector));
            allowing(mockCollector).connect(with(any(Connection.class)));
            allowing(mockCollector).disconnect(with(any(Connection.class)));
            // Every committed transaction is added to the list, so the size checks below count
            // commits.
            allowing(dataService).commitTransaction(with(capture(any(AbstractTransaction.class),transactions)));
            allowing(ssrService).isSSREnabled();retTrue();
                    
        }});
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
        // Built against the entity before start(); it is installed later through
        // setOperationalRule.
        OperationalRule unplannedOutageRule = new OperationalRule(unplannedOutageRuntimeDefinition,me);
        me.start();        
        queue.runAllQueuedJobs();
        queue.runAllQueuedJobs();
        assertEquals("Incorrect state",MonitoredEntityState.CONNECTED,me.getMonitoredEntityState());
        assertEquals("Wrong number of transactions",1,transactions.size());
        MonitoredEntity.MonitoredEntityTestAccessor accessor = me.getTestAccessor();
        Job job = queue.getJobs().get(0);
        assertNotNull("Job is null",job);
        // After connecting, index 0 holds the subscribe-connection job and index 1 the
        // verify-connections job.
        assertTrue("Invalid job queued " + job,accessor.isSubscribeConnectionJob(job));
        job = queue.getJobs().get(1);
        assertNotNull("Job is null",job);
        assertTrue("Invalid job queued " + job,accessor.isVerifyConnectionsJob(job));
        accessor.setOperationalRule(unplannedOutageRule);
        // The broken connection replaces every connection before the drain, so that drain runs
        // against it.
        accessor.replaceAllConnections(new BrokenConnection(me,connectionPath));
        queue.runAllQueuedJobs();
        assertEquals("Incorrect state",MonitoredEntityState.UNPLANNED_OUTAGE,me.getMonitoredEntityState());
        assertEquals("Wrong number of transactions",3,transactions.size());
        // Exactly one job remains, and it must be a reconnect job.
        assertEquals("Expected a MEMonitorConnectionJob to be queued",1,accessor.getQueue().size());
        Job job1 = queue.getJobs().get(0);
        assertNotNull("Job is null",job1);
        assertTrue("Invalid job queued",accessor.isReconnectJob(job1));
        // toPathWithType inserts MONITORED_ENTITY=UnplannedOutageME after AGENT, giving
        // /AGENT/MONITORED_ENTITY=UnplannedOutageME/PACKAGE=windows/CONNECTION=test for the
        // working connection.
        accessor.replaceAllConnections(new Connection(me,connectionPath.toPathWithType(DefinitionType.AGENT, DefinitionType.MONITORED_ENTITY,"UnplannedOutageME")));
        queue.runAllQueuedJobs();
        queue.runAllQueuedJobs();
        // Two more commits arrive across these drains. Only index 4 is checked, as CONNECTED;
        // indices 2 and 3 are counted but not inspected.
        assertEquals("Wrong number of transactions",5,transactions.size());
        checkState(transactions,0,PublishedState.CONNECTED);
        checkState(transactions,1,PublishedState.OUTAGE);
        checkState(transactions,4,PublishedState.CONNECTED);
        
    }
    
    /**
     * Compares the exact class, so any subclass of StateTransaction at that index fails; the cast
     * runs only after that assertion passes.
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
        // The rule mock reports a non-event rule that needs no acknowledgement, at the same path
        // as the alarm's rule definition built below.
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
        // The first drain runs the start jobs. Connection-monitor jobs are then removed, and a
        // second drain finishes connecting.
        accessor.removeMEMonitorConnectionJobs();
        queue.runAllQueuedJobs();
        assertEquals("Expected ME to be in available state",MonitoredEntityState.CONNECTED,me.getMonitoredEntityState());
        // Raised while CONNECTED, so the child update below happens with an alarm present.
        me.raiseAlarm(rule, new Alarm(AlarmFixture.createRuleDefinition("/AGENT/MONITORED_ENTITY=me1/PACKAGE=XXX/RULE=YYY",null,null,false,false),AlarmType.RULE,null));
        //this connectionPath is not in the cfgStore
        DefinitionPath connectionPath = new DefinitionPath("/AGENT/PACKAGE=ss/CONNECTION=cc");
        // The child is a connection path absent from cfgStore, and the transaction names
        // RULE_CONTENT. After the drain the entity must be INTERNALLY_CONNECTED.
        me.updateChild(connectionPath, new ComponentTransaction(ComponentType.RULE_CONTENT));
        queue.runAllQueuedJobs();
        assertEquals("Expected ME to be in initialising state",MonitoredEntityState.INTERNALLY_CONNECTED,me.getMonitoredEntityState());
    }
    
    
    /**
     * Checks that removeProcedureJobs removes the job scheduleProcedure queued. It compares queue
     * sizes before and after rather than absolute counts, since the fixture entity already has
     * jobs of its own.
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
        // defProv is static, so this package definition and the procedure below stay on it for
        // later tests in the same run.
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
        
        // /AGENT/PACKAGE=xxx/PROCEDURE=p1 becomes
        // /AGENT/MONITORED_ENTITY=me1/PACKAGE=xxx/PROCEDURE=p1, the path removeProcedureJobs is
        // later given.
        DefinitionPath pathWithType = procDefPath.toPathWithType(DefinitionType.AGENT, DefinitionType.MONITORED_ENTITY, "me1");
        ProcedureDefinition procRuntimeDefinition = new ProcedureDefinition(defProv, pathWithType);
        DeferredExecutionQueue queue = new DeferredExecutionQueue();
        
        MonitoredEntity me = MonitoredEntityFixtures.createMonitoredEntity(cfgStore, meOwner, "me1",queue,env,null,licenseService,lucyService);
        
        assertNotNull("Failed to create Monitored Entity",me);
        
        // The third argument is null. The procedure is scheduled directly through the accessor
        // rather than created during start.
        Procedure procedure = new Procedure(procRuntimeDefinition,me,null);
        
        int activeJobCount = queue.getJobs().size();
        
        me.getTestAccessor().scheduleProcedure(procedure);
        
        assertTrue("job count did not increase.", queue.getJobs().size() == activeJobCount + 1);
        
        me.removeProcedureJobs(pathWithType);
        
        assertTrue("job did not decrease", queue.getJobs().size() == activeJobCount);
    }

	/**
	 * Checks that subscribing to a procedure on a connected entity queues a subscription job first
	 * among three. The procedure is put straight into the entity, and the subscription resolves
	 * its content through the agent's environment store at the package path.
	 */
	@Test
	/**
	 * Test the implementation of subscribe.
	 * 
	 * @throws ADKException
	 */
	public void testSubscribe() throws ADKException {
		final MessageSender messageSender = ReflectLib.createNullObject(MessageSender.class);

		final ConfigurationStore configurationStore = new ConfigurationStoreImpl();

		// Create a DeferredExecutionQueue which doesn't queue the
		// MonitorConnectionJob. This will prevent the ME from trying to connect
		// so we can test the state of the ME at various points in time.
		queue = new DeferredExecutionQueue() {
			// Jobs whose class simple name contains "MonitorConnectionJob" are dropped silently;
			// all other jobs are queued as usual.
			@Override
			public void add(Job job) throws QueueFullException, ADKException {
				if (!job.getClass().getSimpleName().contains("MonitorConnectionJob")) {
					super.add(job);
				}
			}
		};

		final MonitoredEntityFixtures.ExposedMonitoredEntity me = MonitoredEntityFixtures.createMonitoredEntity(configurationStore, meOwner, "ME1", queue, env, ssrService, licenseService, lucyService);

		// Create a procedure and add it without going through configuration
		// init.
		final DefinitionPath procedurePath = new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, "ME1", DefinitionType.PACKAGE, "pack1", DefinitionType.PROCEDURE, "proc1");
		// Placed through the accessor, so the entity knows proc1 without any configuration for it.
		me.getTestAccessor().putProcedure(new Procedure(procedurePath, false));

		// Make sure the ME gets connected.
		context.checking(new EnhancedExpectations() {
			{
				// oneOf: the entity may be looked up through the agent exactly once for the rest
				// of the test.
				oneOf(agent).getMonitoredEntity("ME1");
				will(returnValue(me));
				allowing(lucyService).isHealthCheckEnabled();
				retFalse();
				allowing(ssrService).isSSREnabled();
				retTrue();
				allowing(lucyService).isMobileMonitoringEnabled();
				retFalse();
			}
		});

		// run the queued jobs and see if we're connected
		queue.runAllQueuedJobs();
		queue.runAllQueuedJobs();

		// assert that we're connected now
		assertEquals("Incorrect state", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());

		final Environment mockEnv = context.mock(Environment.class);
		final ConfigurationStore mockCfgStore = context.mock(ConfigurationStore.class);
		// Strips the entity element: /AGENT/MONITORED_ENTITY=ME1/PACKAGE=pack1/PROCEDURE=proc1
		// becomes /AGENT/PACKAGE=pack1/PROCEDURE=proc1, the path the mocked store must be asked
		// for.
		final DefinitionPath pkgProcPath = procedurePath.toPathWithoutType(DefinitionType.MONITORED_ENTITY);
		final PersistentDefinition mockProcDefn = context.mock(PersistentDefinition.class);
		final ProcedureContentComponent mockProcContent = context.mock(ProcedureContentComponent.class);

		// Declared before the ProcedureSubscription is built and subscribed. Between them, those
		// two steps must go through the agent's environment exactly once and call getArguments
		// exactly twice.
		context.checking(new EnhancedExpectations() {
			{
				oneOf(agent).getEnvironment();
				will(returnValue(mockEnv));
				oneOf(mockEnv).getConfigurationStore();
				will(returnValue(mockCfgStore));
				oneOf(mockCfgStore).findDefinitionByPath(with(equal(pkgProcPath)));
				will(returnValue(mockProcDefn));
				oneOf(mockProcDefn).getComponent(ComponentType.PROCEDURE_CONTENT);
				will(returnValue(mockProcContent));
				two(mockProcContent).getArguments();
				will(returnValue(Collections.emptyMap()));
			}
		});

		// Add a subscription while being connected and check the queued jobs
		final ProcedureSubscription subscription = new ProcedureSubscription(agent, "subscriber", messageSender, "ME1", procedurePath, 5000, null);
		// 5000 ms interval with null arguments.
		me.subscribe(subscription);

		final List<Job> jobs = queue.getJobs();
		assertNotNull("Expected some jobs to be queued", jobs);
		// Three jobs are queued; only the type of the first is checked.
		assertEquals("Wrong number of jobs queued;", 3, jobs.size());

		assertTrue("Expected first job to be a SubscriptionJob", me.getTestAccessor().isSubscriptionJob(jobs.get(0)));
	}

	/**
	 * Mirror of testSubscribe. Unsubscribing a subscription that was never subscribed still queues
	 * an unsubscription job first among three, after the same environment lookups.
	 */
	@Test
	/**
	 * Test the implementation of unsubscribe.
	 * 
	 * @throws ADKException
	 */
	public void testUnsubscribe() throws ADKException {
		final MessageSender messageSender = ReflectLib.createNullObject(MessageSender.class);

		final ConfigurationStore configurationStore = new ConfigurationStoreImpl();

		// Create a DeferredExecutionQueue which doesn't queue the
		// MonitorConnectionJob. This will prevent the ME from trying to connect
		// so we can test the state of the ME at various points in time.
		queue = new DeferredExecutionQueue() {
			@Override
			public void add(Job job) throws QueueFullException, ADKException {
				if (!job.getClass().getSimpleName().contains("MonitorConnectionJob")) {
					super.add(job);
				}
			}
		};

		final MonitoredEntityFixtures.ExposedMonitoredEntity me = MonitoredEntityFixtures.createMonitoredEntity(configurationStore, meOwner, "ME1", queue, env, ssrService, licenseService, lucyService);

		// Create a procedure and add it without going through configuration
		// init.
		final DefinitionPath procedurePath = new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, "ME1", DefinitionType.PACKAGE, "pack1", DefinitionType.PROCEDURE, "proc1");
		me.getTestAccessor().putProcedure(new Procedure(procedurePath, false));

		// Make sure the ME gets connected.
		context.checking(new EnhancedExpectations() {
			{
				oneOf(agent).getMonitoredEntity("ME1");
				will(returnValue(me));
				allowing(lucyService).isHealthCheckEnabled();
				retFalse();
				allowing(ssrService).isSSREnabled();
				retTrue();
				allowing(lucyService).isMobileMonitoringEnabled();
				retFalse();
			}
		});

		// run the queued jobs and see if we're connected
		queue.runAllQueuedJobs();
		queue.runAllQueuedJobs();

		// assert that we're connected now
		assertEquals("Incorrect state", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());

		final Environment mockEnv = context.mock(Environment.class);
		final ConfigurationStore mockCfgStore = context.mock(ConfigurationStore.class);
		final DefinitionPath pkgProcPath = procedurePath.toPathWithoutType(DefinitionType.MONITORED_ENTITY);
		final PersistentDefinition mockProcDefn = context.mock(PersistentDefinition.class);
		final ProcedureContentComponent mockProcContent = context.mock(ProcedureContentComponent.class);
		context.checking(new EnhancedExpectations() {
			{
				oneOf(agent).getEnvironment();
				will(returnValue(mockEnv));
				oneOf(mockEnv).getConfigurationStore();
				will(returnValue(mockCfgStore));
				oneOf(mockCfgStore).findDefinitionByPath(with(equal(pkgProcPath)));
				will(returnValue(mockProcDefn));
				oneOf(mockProcDefn).getComponent(ComponentType.PROCEDURE_CONTENT);
				will(returnValue(mockProcContent));
				two(mockProcContent).getArguments();
				will(returnValue(Collections.emptyMap()));
			}
		});

		final ProcedureSubscription subscription = new ProcedureSubscription(agent, "subscriber", messageSender, "ME1", procedurePath, 5000, null);
		me.unsubscribe(subscription);

		final List<Job> jobs = queue.getJobs();
		assertNotNull("Expected some jobs to be queued", jobs);
		assertEquals("Wrong number of jobs queued;", 3, jobs.size());

		assertTrue("Expected first job to be a UnsubscriptionJob", me.getTestAccessor().isUnsubscriptionJob(jobs.get(0)));
	}

	/**
	 * Follows the single procedure job's execution interval as subscriptions come and go. It is
	 * 60000 ms from the schedule, 5000 ms with one subscription, 3000 ms once a faster one joins,
	 * 5000 ms again after that one leaves and 60000 ms after the last one leaves. Each subscribe
	 * or unsubscribe queues a second job, and one runFirstJob brings the queue back to a single
	 * procedure job.
	 */
	@Test
	public void testDoSubscribeAndDoUnsubscribe() throws ADKException
	{
		DeferredExecutionQueue queue = new DeferredExecutionQueue();
		MessageSender messageSender1 = ReflectLib.createNullObject(MessageSender.class);
		MessageSender messageSender2 = ReflectLib.createNullObject(MessageSender.class);

		EventService mockEventService = context.mock(EventService.class);
		DataService mockDataService = context.mock(DataService.class);
		CommunicationsService mockCommunicationsPlugin = context.mock(CommunicationsService.class);
		EmailService mockEMailService = context.mock(EmailService.class);
		ThreadService mockThreadService = context.mock(ThreadService.class);
		Procedure mockProcedure = context.mock(Procedure.class);

		cfgStore.getTestAccessor().setAutoSave(false);
		// mock up AGENT package definition
		DefinitionPath packagePath = new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.PACKAGE, "sqlserver");
		DefinitionPath procedurePath = new DefinitionPath(packagePath, DefinitionType.PROCEDURE, "proc1");

		PersistentDefinition packageDefinition = new PersistentDefinition(packagePath);
		packageDefinition.setComponent(new TechnologyComponent(new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=sqlserver")));
		cfgStore.addDefinition(packageDefinition);

		// mock up monitored entity definition
		DefinitionProvider meDefinition = new DefinitionProvider(new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, "me1"));
		meDefinition.setComponent(new OutagesComponent());
		meDefinition.setComponent(new MEEnabledComponent(true));
		meDefinition.setComponent(new MEConnectionPropertiesComponent());
		meDefinition.setComponent(new TechnologyComponent(new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=sqlserver")));
		meDefinition.setComponent(new MERelationshipsComponent());
		meDefinition.setDefinitionProviderPath(DefinitionPathConstants.AGENT);
		cfgStore.addDefinition(meDefinition);

		// mock up procedure definition
		PersistentDefinition procedureDefinition = new PersistentDefinition(procedurePath);
		List<ProcedureColumn> columns = Collections.emptyList();
		List<QueryConfiguration> queries = Collections.emptyList();
		List<DefinitionPath> rules = Collections.emptyList();
		List<TriggerAlarmConfiguration> triggerAlarms = Collections.emptyList();
		// Real content component with no columns, queries, dependent rules or trigger alarms,
		// using UNLOAD_STRING_COLUMNS retention.
		procedureDefinition.setComponent(new ProcedureContentComponent("", false, null, rules, null,
				null, null, null, columns, Collections.emptyMap(), queries, triggerAlarms, 0, true, false,
				false, false, null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false));
		// The 60000 here is the interval the job starts with, before any subscription.
		procedureDefinition.setComponent(new ProcedureScheduleComponent(true, true, 60000));
		packageDefinition.addDefinition(procedureDefinition);

		Collection<PersistentDefinition> packages = new ArrayList<>();
		packages.add(packageDefinition);

		context.checking(new EnhancedExpectations() {
			{
				allowing(mockEventService).fireEvent(with(any(ADKEvent.class)));
				allowing(mockMEOwner).getPackagesByTechnology(with(any(DefinitionPath.class)));
				will(returnValue(packages));
				allowing(mockMEOwner).getDomain(); will(returnValue("domain"));
				allowing(lucyService).isHealthCheckEnabled(); retFalse();
				allowing(ssrService).isSSREnabled(); retTrue();
				allowing(lucyService).isMobileMonitoringEnabled(); retFalse();
				allowing(mockDataService).handleProcedureResult( with(any(DefinitionPath.class)), with(any(ProcedureResult.class)), with(any(Arguments.class)), with(any(Procedure.class)) );
				allowing(mockDataService).getColumnHistory(with(any(Identifier.class)), with(any(Arguments.class))); will(returnValue(null));
				// Only one state commit is allowed in the whole test.
				oneOf(mockDataService).commitTransaction( (AbstractTransaction) with(any(StateTransaction.class)));
			}
		});

		MonitoredEntity me = new MonitoredEntity(cfgStore, mockMEOwner, "ME1", queue,
				queue, mockEventService, mockDataService, mockCommunicationsPlugin, mockEMailService, null, mockThreadService, ssrService, licenseService, lucyService, this);
		me.start();
		queue.runFirstJob();

		MonitoredEntity.MonitoredEntityTestAccessor testAccessor = me.getTestAccessor();
		// Connection-monitor jobs are removed between the two head-job runs, which leaves the
		// single procedure job asserted below.
		testAccessor.removeMEMonitorConnectionJobs();

		queue.runFirstJob();

		assertEquals("Incorrect state", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());

		context.checking(new EnhancedExpectations() {
			{ allowing(agent).getMonitoredEntity("ME1"); will(returnValue(me)); }
		});

		// Entity-qualified path used by both subscriptions and by mockProcedure.
		DefinitionPath pathWithType = procedurePath.toPathWithType(DefinitionType.AGENT, DefinitionType.MONITORED_ENTITY, "ME1");

		final Environment mockEnv = context.mock(Environment.class);
		final ConfigurationStore mockCfgStore = context.mock(ConfigurationStore.class);
		final PersistentDefinition mockProcDefn = context.mock(PersistentDefinition.class);
		final ProcedureContentComponent mockProcContent = context.mock(ProcedureContentComponent.class);

		context.checking(new EnhancedExpectations() {
			{
				oneOf(agent).getEnvironment();
					will(returnValue(mockEnv));
				oneOf(mockEnv).getConfigurationStore();
					will(returnValue(mockCfgStore));
				oneOf(mockCfgStore).findDefinitionByPath( with(equal(procedurePath)));
					will(returnValue(mockProcDefn));
				oneOf(mockProcDefn).getComponent(ComponentType.PROCEDURE_CONTENT);
					will(returnValue(mockProcContent));
				two(mockProcContent).getArguments();
					will(returnValue(Collections.<String, String> emptyMap()));
			}
		});

		ProcedureSubscription procedureSubscription1 = new ProcedureSubscription(agent, "subscriber", messageSender1, "ME1", pathWithType, 5000, null);

		// The expected keys are built from mockProcedure, stubbed with the same path and empty
		// arguments as the real procedure, and must equal the job's key.
		context.checking(new EnhancedExpectations() {
			{ allowing(mockProcedure).getDefinitionPath(); will(returnValue(pathWithType));
				allowing(mockProcedure).getArguments(); will(returnValue(Collections.<String, String>emptyMap())); }
		});

		List<Job> jobs = queue.getJobs();

		assertNotNull("Expected a job to be queued", jobs);
		assertEquals("Expected one job to be queued;", 1, jobs.size());
		assertEquals("Expected Job execution interval to be as per definition;", 60000, testAccessor.calculateExecutionInterval(jobs.get(0)));

		// One head-job run handles the subscription job; after it the interval drops to the
		// subscription's 5000.
		me.subscribe(procedureSubscription1);
		queue.runFirstJob();

		jobs = queue.getJobs();
		assertEquals("Expected a Procedure job to be queued;", 1, jobs.size());
		assertTrue("Expected a Procedure job to be queued", testAccessor.isNonInteractiveProcedureJob(jobs.get(0)));

		ProcedureExecutionKey procedureExecutionKey = new ProcedureExecutionKey(mockProcedure, Arguments.EMPTY_ARGUMENTS);
		assertEquals("Expected Procedure job to have correct key", new ProcedureExecutionKey(mockProcedure, Arguments.EMPTY_ARGUMENTS), testAccessor.getProcedureJobKey(jobs.get(0)));
		assertTrue("Expected ProcedureSubscriptions to be created", testAccessor.doesProcedureSubscriptionsExist(procedureExecutionKey));
		assertTrue("Expected ProcedureSubscriptions to contain procedure subscription", testAccessor.doesProcedureSubscriptionsContain(procedureSubscription1));
		assertEquals("Expected Job execution interval to be changed;", 5000, testAccessor.calculateExecutionInterval(jobs.get(0)));

		// The environment lookups are declared again for the second subscription, since each oneOf
		// was used up by the first.
		context.checking(new EnhancedExpectations() {
			{
				oneOf(agent).getEnvironment();
					will(returnValue(mockEnv));
				oneOf(mockEnv).getConfigurationStore();
					will(returnValue(mockCfgStore));
				oneOf(mockCfgStore).findDefinitionByPath( with(equal(procedurePath)));
					will(returnValue(mockProcDefn));
				oneOf(mockProcDefn).getComponent(ComponentType.PROCEDURE_CONTENT);
					will(returnValue(mockProcContent));
				two(mockProcContent).getArguments();
					will(returnValue(Collections.<String, String> emptyMap()));
			}
		});

		ProcedureSubscription procedureSubscription2 = new ProcedureSubscription(agent, "subscriber2", messageSender2, "ME1", pathWithType, 3000, null);

		// Add a second subscription with faster exec rate
		me.subscribe(procedureSubscription2);
		// The new subscription job sits beside the procedure job until the next head-job run.
		List<Job> jobs1 = queue.getJobs();

		assertNotNull("Expected a job to be queued", jobs1);
		assertEquals("Expected two jobs to be queued;", 2, jobs1.size());

		queue.runFirstJob();
		jobs1 = queue.getJobs();

		assertEquals("Expected a Procedure job to be queued;", 1, jobs1.size());
		assertTrue("Expected a Procedure job to be queued", testAccessor.isNonInteractiveProcedureJob(jobs1.get(0)));

		ProcedureExecutionKey procedureExecutionKey1 = new ProcedureExecutionKey(mockProcedure, Arguments.EMPTY_ARGUMENTS);
		assertEquals("Expected Procedure job to have correct key", new ProcedureExecutionKey(mockProcedure, Arguments.EMPTY_ARGUMENTS), testAccessor.getProcedureJobKey(jobs1.get(0)));
		assertTrue("Expected ProcedureSubscriptions to be created", testAccessor.doesProcedureSubscriptionsExist(procedureExecutionKey1));
		assertTrue("Expected ProcedureSubscriptions to contain procedure subscription", testAccessor.doesProcedureSubscriptionsContain(procedureSubscription2));
		// 3000 is the smaller of the two active intervals, 5000 and 3000.
		assertEquals("Expected Job execution interval to be changed;", 3000, testAccessor.calculateExecutionInterval(jobs1.get(0)));

		// Remove second subscription - should leave first one still running.
		procedureSubscription2.unsubscribe();

		// Unsubscribing through the subscription object also queues a job beside the procedure
		// job.
		List<Job> jobs2 = queue.getJobs();
		assertNotNull("Expected a job to be queued", jobs2);
		assertEquals("Expected two jobs to be queued;", 2, jobs2.size());

		queue.runFirstJob();
		jobs2 = queue.getJobs();

		assertEquals("Expected a Procedure job to be queued;", 1, jobs2.size());
		assertTrue("Expected a Procedure job to be queued", testAccessor.isNonInteractiveProcedureJob(jobs2.get(0)));
		assertEquals("Expected Procedure job to have correct key", new ProcedureExecutionKey(mockProcedure, Arguments.EMPTY_ARGUMENTS), testAccessor.getProcedureJobKey(jobs2.get(0)));
		assertFalse("Expected ProcedureSubscriptions to no longer contain procedure subscription", testAccessor.doesProcedureSubscriptionsContain(procedureSubscription2));
		// Back to 5000, the interval of the remaining subscription.
		assertEquals("Expected Job execution interval to be changed;", 5000, testAccessor.calculateExecutionInterval(jobs2.get(0)));

		procedureSubscription1.unsubscribe();

		List<Job> jobs3 = queue.getJobs();
		assertNotNull("Expected a job to be queued", jobs3);
		assertEquals("Expected two jobs to be queued;", 2, jobs3.size());

		queue.runFirstJob();
		jobs3 = queue.getJobs();

		assertEquals("Expected a Procedure job to be queued;", 1, jobs3.size());
		assertTrue("Expected a Procedure job to be queued", testAccessor.isNonInteractiveProcedureJob(jobs3.get(0)));
		assertEquals("Expected Procedure job to have correct key", new ProcedureExecutionKey(mockProcedure, Arguments.EMPTY_ARGUMENTS), testAccessor.getProcedureJobKey(jobs3.get(0)));
		assertFalse("Expected ProcedureSubscriptions to no longer contain procedure subscription", testAccessor.doesProcedureSubscriptionsContain(procedureSubscription1));
		// With no subscription left, the interval returns to the schedule's 60000.
		assertEquals("Expected Job execution interval to be changed;", 60000, testAccessor.calculateExecutionInterval(jobs3.get(0)));
	}

	/**
	 * Runs the mocked procedure "proc", whose query produces column "col" from the expression "1",
	 * and checks the histories the entity keeps. After connecting there is one "_exit" entry
	 * holding the success exit value and one "col" entry of 1.0. After the clock ticks and another
	 * drain, "col" has two entries with different timestamps.
	 */
	@Test
	public void testGetColumnTimeSeries() throws Exception {
		mockupMEDefinition();
		// Uses the field queue and field mocks that mockupMEDefinition has just replaced.
		MonitoredEntity me = new MonitoredEntity(configurationStore, mockMEOwner, "me", queue, queue,
                eventService, dataService, commsService, emailService, snmpService, threadService, ssrService, licenseService, lucyService, this);
		context.checking(new EnhancedExpectations() {
			{
				oneOf(dataService).commitTransaction( (AbstractTransaction) with(any(StateTransaction.class)));
				allowing(ssrService).isSSREnabled(); retTrue();
			}
		});
		me.start();

		// Full run will -
		// 1. start (and connect to environment)
		// 2. request procedure run (and receive results)
		queue.runAllQueuedJobs();
		queue.runAllQueuedJobs();

		// Entity, package, procedure and column names; the "_exit" column holds the procedure's
		// exit value.
		Identifier errorID = new FixedIdentifier("me", "sqlserver", "proc", "_exit");
		ColumnHistory errorCTS = me.getColumnHistory(errorID, Arguments.EMPTY_ARGUMENTS);
		assertNotNull("getColumnTimeSeries failed to return a series", errorCTS);
		assertEquals("Wrong size ColumnHistory", 1, errorCTS.size());
		assertEquals("Wrong exit code", ExitStatus.EXECUTION_SUCCESS.getExitValue(), errorCTS.getLastColumn().getLongValue(0));

		Identifier columnID = new FixedIdentifier("me", "sqlserver", "proc", "col");
		ColumnHistory col1CTS = me.getColumnHistory(columnID, Arguments.EMPTY_ARGUMENTS);
		assertNotNull("getColumnTimeSeries failed to return a series", col1CTS);
		assertEquals("Wrong size ColumnHistory", 1, col1CTS.size());
		Column col1 = col1CTS.getLastColumn();
		assertNotNull("ColumnHistory has no columns", col1);
		// Read as a double because setup()'s locator makes every column DOUBLE; 0.005 is the
		// tolerance.
		assertEquals("col1 has wrong value", 1d, col1.getDoubleValue(0), 0.005f );
		col1CTS.findPreviousColumn(col1);

		// Waits for the clock to tick so that the next execution cannot share a timestamp with the
		// first.
		UnitTestUtilities.waitForClockToTick();
		queue.runAllQueuedJobs();

		ColumnHistory col2CTS = me.getColumnHistory(columnID, Arguments.EMPTY_ARGUMENTS);
		assertNotNull("getColumnTimeSeries failed to return a series", col2CTS);
		assertEquals("Wrong size ColumnHistory", 2, col2CTS.size());
		assertTrue("Procedure did not store result on second execution",
				col1CTS.getFirstColumn().getTimeStamp() != col2CTS.getLastColumn().getTimeStamp());
	}

	/**
	 * Shorthand that includes the "proc" procedure.
	 */
	private void mockupMEDefinition() throws Exception {
		mockupMEDefinition(true);
	}

    /**
     * Collector that does no work on connect, start or stop, and whose execute only marks each
     * command valid. mockupMEDefinition hands it out as collector "collector" for the mocked
     * connection.
     */
    private static class MeCollector extends Collector
    {
        public MeCollector(ConfigurationStore configurationStore, String name) throws ADKException
        {
            super(configurationStore, name);
        }

        @Override
        public void connect(Connection connection) throws ConnectionException
        {
        }

        @Override
        public void execute(Connection connection, Command command, long overridingTimeStamp) throws ADKException
        {
            // No output columns are produced; only validity is set.
            command.setValid(true);
        }

        @Override
        protected void doStart() throws ADKException
        {
        }

        @Override
        protected void doStop() throws ADKException
        {
        }
    }

    /**
     * Builds the mocked configuration most directly constructed entities use. It provides a
     * ConfigurationStore mock whose entity "me" resolves through the definitionProvider mock, and
     * a sqlserver package with connection "conn" on collector "collector". It also adds the
     * operational rule _unplannedOutage and, when defineAProcedure is true, procedure "proc" with
     * one query producing "col". Every field it assigns gets a new object, so each call replaces
     * earlier mocks, including ssrService and queue.
     */
    private void mockupMEDefinition(final boolean defineAProcedure) throws Exception
    {
        collectorContentComponent = mock(CollectorContentComponent.class);
        collectorPath = new DefinitionPath("/AGENT/COLLECTOR=collector");
        columnDataType = new ColumnDataType("col", DataType.DOUBLE);
        columnExpression = new ColumnExpression("col", "1");
        commsService = mock(CommunicationsService.class);
        configurationStore = mock(ConfigurationStore.class);
        connectionContentComponent = mock(ConnectionContentComponent.class);
        connectionDefinition = mock(PersistentDefinition.class, "ConnectionDefinition");
        connectionPath = new DefinitionPath("/AGENT/PACKAGE=sqlserver/CONNECTION=conn");
        dataService = mock(DataService.class);
        definitionProvider = mock(DefinitionProvider.class, "meDefinitionProvider");
        emailService = mock(EmailService.class);
        eventService = mock(EventService.class);
        meConnectionProperties = mock(MEConnectionPropertiesComponent.class, "MeConnectionProperties");
        meDefinition = mock(PersistentDefinition.class, "MeDefinition");
        meEnabled = new MEEnabledComponent(true);
        mePath = new DefinitionPath("/AGENT/MONITORED_ENTITY=me");
        meTechnologyComponent = mock(TechnologyComponent.class, "MeTechnologyComponent");
        packageDefinition = mock(PersistentDefinition.class, "PackageDefinition");
        procedureColumn = new ProcedureColumn("col", DataType.STRING, true, false, false, false, false, false);
        procedureContentComponent = mock(ProcedureContentComponent.class);
        unplannedOutageRuleDefinition = mock(PersistentDefinition.class, "unplannedOutageRuleDefinition");
        procedurePath = new DefinitionPath("/AGENT/PACKAGE=sqlserver/PROCEDURE=proc");
        procedureScheduleComponent = new ProcedureScheduleComponent(true, true, 1L);
        queryConfiguration = mock(QueryConfiguration.class);
        queue = new DeferredExecutionQueue();
        rootDefinition = mock(DefinitionProvider.class, "RootDefinition");
        // Replaces the "defaultSSR" mock; stubs and expectations the calling test adds later apply
        // to this one.
        ssrService = mock(SSRService.class);
        techPath = new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=sqlserver");
        technologyComponent = new TechnologyComponent(techPath);
        threadService = mock(ThreadService.class);
        unplannedOutageRuleContent = mock(RuleContentComponent.class, "unplannedOutageRuleContent");

        // Without a procedure, procedureDefinition keeps its previous value, which is null in a
        // fresh test instance.
        if (defineAProcedure)
        {
            procedureDefinition = mock(PersistentDefinition.class, "ProcedureDefinition");
        }

        final PersistentDefinition techPersistentDefinition = mock(PersistentDefinition.class, "techPersistentDefinition");
        final TechnologyContentComponent technologyContentComponent = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY);

        // ExpressionFactory is a shared singleton; it is pointed at this call's dataService mock
        // rather than one from an earlier call.
        ExpressionFactory.getInstance().setDataService(dataService);

        // Expectations to allow us to create a Collector and pass it to the Connection
        checking(new EnhancedExpectations()
        {{
                // This first block holds only what constructing MeCollector needs. It supplies the
                // root definition's collector content, technology and properties lookups, a null
                // hierarchy definition and an empty list of actions.
                allowing(configurationStore).getRootDefinition();
                will(returnValue(rootDefinition));

                allowing(rootDefinition).findDefinitionComponent(collectorPath, ComponentType.COLLECTOR_CONTENT);
                will(returnValue(collectorContentComponent));

                allowing(rootDefinition).findDefinitionComponent(collectorPath, ComponentType.TECHNOLOGY);
                will(returnValue(technologyComponent));

                allowing(rootDefinition).findDefinitionComponent(collectorPath, ComponentType.PROPERTIES);
                will(returnValue(null));

                allowing(rootDefinition).findDefinitionInHierarchy(collectorPath);
                will(returnValue(null));

                allowing(configurationStore).findDefinitionsByType(DefinitionType.ACTION);
                ret(Collections.emptyList());

                allowing(collectorContentComponent).getComponentType();
                will(returnValue(ComponentType.COLLECTOR_CONTENT));

                allowing(collectorContentComponent).setOwner(with(any(Definition.class)));

                allowing(collectorContentComponent).getErrorActions();
                will(returnValue(Collections.emptyMap()));

                allowing(collectorContentComponent).isThreadsafe();
                will(returnValue(Boolean.TRUE));

                allowing(definitionProvider).findDefinitionComponent(collectorPath, ComponentType.TECHNOLOGY);
                will(returnValue(technologyComponent));

                allowing(mockMEOwner).getDomain();
                will(returnValue("domain"));

                allowing(meConnectionProperties).getEncryptedPropertyValue("auxiliaryCompatible");
                retNull();
            }});
        // Built between the two blocks because the second block's findCollector stub returns this
        // object, and returnValue keeps the reference it is given at registration.
        collector = new MeCollector(configurationStore, "collector");

        // Now allow expectations for mocking up the MonitoredEntity
        checking(new EnhancedExpectations()
        {{
                allowing(lucyService).isHealthCheckEnabled();
                retFalse();

                allowing(lucyService).isMobileMonitoringEnabled();
                retFalse();

                allowing(configurationStore).findDefinitionByPath(mePath);
                will(returnValue(meDefinition));

                // No template exists for the sqlserver technology.
                allowing(configurationStore).findTemplateByTechnology(new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=sqlserver"));
                will(returnValue(null));

                allowing(configurationStore).findDefinitionByPath(techPath);
                ret(techPersistentDefinition);

                allowing(techPersistentDefinition).getComponent(ComponentType.TECHNOLOGY_CONTENT);
                ret(technologyContentComponent);

                allowing(meDefinition).toDefinitionProvider();
                will(returnValue(definitionProvider));

                allowing(meDefinition).getDisplayName();
                will(returnValue("collector"));

                allowing(meConnectionProperties).getComponentType();
                will(returnValue(ComponentType.ME_CONNECTION_PROPERTIES));

                allowing(meConnectionProperties).setOwner(with(any(Definition.class)));

                allowing(meConnectionProperties).getProperty("testconnection");
                retNull();

                allowing(meTechnologyComponent).getComponentType();
                will(returnValue(ComponentType.TECHNOLOGY));

                allowing(meTechnologyComponent).setOwner(with(any(Definition.class)));

                allowing(meTechnologyComponent).getPath();
                will(returnValue(techPath));

                allowing(meTechnologyComponent).isWindows();
                will(returnValue(Boolean.TRUE));

                allowing(meTechnologyComponent).getTechnologyAndBrand();
                will(returnValue("os/windows"));

                allowing(meTechnologyComponent).getVersion(configurationStore);
                will(returnValue(5.1));

                allowing(eventService).fireEvent(with(any(ADKEvent.class)));

                // The data service reports a single table column, "col", for the procedure's table
                // identifier.
                allowing(dataService).getTableColumnNames(new FixedIdentifier("me:sqlserver$proc"));
                will(returnValue(CollectionUtils.createList(new String[]{"col"})));

                allowing(mockMEOwner).getPackagesByTechnology(techPath);
                will(returnValue(CollectionUtils.createList(new PersistentDefinition[]{packageDefinition})));

                allowing(mockMEOwner).findCollector("collector");
                will(returnValue(collector));

                allowing(mockMEOwner).getProcedureResultHandler();
                will(returnValue(null));

                allowing(packageDefinition).getChildren(DefinitionType.CONNECTION);
                will(returnValue(CollectionUtils.createList(new PersistentDefinition[]{connectionDefinition})));
                allowing(packageDefinition).getChildren(DefinitionType.RULE);
                // The package's only rule is _unplannedOutage, stubbed as OPERATIONAL, unkeyed,
                // non-boolean, not internal and always enabled.
                will(returnValue(CollectionUtils.createList(new Definition[]{unplannedOutageRuleDefinition})));

                allowing(unplannedOutageRuleDefinition).getComponent(ComponentType.RULE_CONTENT);
                will(returnValue(unplannedOutageRuleContent));
                allowing(unplannedOutageRuleDefinition).getDefinitionPath();
                will(returnValue(new DefinitionPath("/AGENT/PACKAGE=sqlserver/RULE=_unplannedOutage")));

                allowing(unplannedOutageRuleContent).getRuleType();
                will(returnValue(RuleType.OPERATIONAL));
                allowing(unplannedOutageRuleContent).getComponentType();
                will(returnValue(ComponentType.RULE_CONTENT));
                allowing(unplannedOutageRuleContent).setOwner(with(any(Definition.class)));
                allowing(unplannedOutageRuleContent).isBooleanRule();
                will(returnValue(Boolean.FALSE));
                allowing(unplannedOutageRuleContent).isKeyed();
                will(returnValue(Boolean.FALSE));
                allowing(unplannedOutageRuleContent).isAlwaysEnabled();
                will(returnValue(Boolean.TRUE));
                allowing(unplannedOutageRuleContent).isInternal();
                will(returnValue(Boolean.FALSE));
                allowing(unplannedOutageRuleContent).getContextHelpKeyword();
                will(returnValue(""));

                allowing(connectionDefinition).getDefinitionPath();
                will(returnValue(connectionPath));

                allowing(queryConfiguration).getDependencies();
                will(returnValue(Collections.emptyList()));

                allowing(queryConfiguration).getCommandText();
                will(returnValue("command"));

                allowing(queryConfiguration).getGuardExpressionText();
                will(returnValue(""));

                allowing(queryConfiguration).getCallableName();
                will(returnValue(null));

                allowing(queryConfiguration).getTechnology();
                will(returnValue(technologyComponent));

                allowing(queryConfiguration).getProcedureColumnExpressions();
                will(returnValue(CollectionUtils.createList(new ColumnExpression[]{columnExpression})));

                allowing(queryConfiguration).getOutputColumnDataTypes();
                will(returnValue(CollectionUtils.createList(new ColumnDataType[]{columnDataType})));

                allowing(queryConfiguration).getConnectionName();
                will(returnValue("conn"));

                allowing(queryConfiguration).getMinimumRefreshInterval();
                // Takes the field's value at this moment; see minimumRefreshInterval.
                will(returnValue(minimumRefreshInterval));

                allowing(queryConfiguration).getErrorAction(with(any(Integer.class)));
                will(returnValue(null));

                allowing(queryConfiguration).getProperty("timeout");
                will(returnValue(new Property("timeout", "0")));

                allowing(connectionContentComponent).getComponentType();
                will(returnValue(ComponentType.CONNECTION_CONTENT));

                allowing(connectionContentComponent).setOwner(with(any(Definition.class)));

                allowing(connectionContentComponent).getCollectorName();
                will(returnValue("collector"));

                allowing(connectionContentComponent).getConnectionType();
                will(returnValue(ConnectionType.AVAILABILITY));

                allowing(connectionContentComponent).getIdleTimeoutMS();
                // 5 * 60 * 1000 = 300000 ms idle timeout.
                will(returnValue(5 * 60 * 1000L));

                allowing(connectionContentComponent).getOnConnectProcedures();
                retList();

                allowing(connectionContentComponent).getOnDisconnectProcedures();
                retList();

                allowing(definitionProvider).findDefinitionComponent(mePath, ComponentType.ME_CONNECTION_PROPERTIES);
                will(returnValue(meConnectionProperties));

                allowing(definitionProvider).findDefinitionComponent(mePath, ComponentType.SSR);
                // ssrComponent is null unless setupMEForSSRTest set it beforehand.
                will(returnValue(ssrComponent));

                allowing(definitionProvider).findDefinitionComponent(mePath, ComponentType.TECHNOLOGY);
                will(returnValue(meTechnologyComponent));

                allowing(definitionProvider).findDefinitionComponent(mePath, ComponentType.ME_ENABLED);
                will(returnValue(meEnabled));

                allowing(definitionProvider).findDefinitionComponent(mePath, ComponentType.PROPERTIES);
                will(returnValue(null));

                allowing(definitionProvider).findDefinitionComponent(mePath, ComponentType.OUTAGES);
                will(returnValue(null));

                allowing(definitionProvider).findDefinitionComponent(mePath, ComponentType.TAGS);
                will(returnValue(null));

                allowing(definitionProvider).findDefinitionComponent(mePath, ComponentType.ME_RELATIONSHIPS);
                will(returnValue(null));

                allowing(definitionProvider).findDefinitionComponent(procedurePath, ComponentType.PROPERTIES);
                will(returnValue(null));

                allowing(definitionProvider).findDefinitionComponent(connectionPath, ComponentType.CONNECTION_CONTENT);
                will(returnValue(connectionContentComponent));

                allowing(definitionProvider).findDefinitionComponent(connectionPath, ComponentType.PROPERTIES);
                retNull();

                // Connection lookups are answered both at the package path and at the
                // entity-qualified path.
                allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/CONNECTION=conn"), ComponentType.CONNECTION_CONTENT);
                will(returnValue(connectionContentComponent));
                allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/CONNECTION=conn"), ComponentType.PROPERTIES);
                retNull();

                allowing(definitionProvider).findDefinitionInHierarchy(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/CONNECTION=conn"));
                will(returnValue(connectionDefinition));

                allowing(connectionDefinition).getDisplayName();
                will(returnValue("ConnectionDefinition"));

                allowing(definitionProvider).findDefinitionInHierarchy(mePath);
                will(returnValue(meDefinition));

                allowing(definitionProvider).findDefinitionInHierarchy(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/PROCEDURE=proc"));
                will(returnValue(procedureDefinition));

                allowing(definitionProvider).findDefinitionInHierarchy(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/RULE=_unplannedoutage"));
                will(returnValue(null));

                // Rule component lookups at the entity-qualified path. The content, thresholds,
                // acknowledgement, snoozes, enabled and ignored components are supplied; the
                // others resolve to null.
                allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/RULE=_unplannedOutage"), ComponentType.RULE_THRESHOLD_CONTENT);
                will(returnValue(null));

                allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/RULE=_unplannedOutage"), ComponentType.RULE_EXCLUSIONS);
                will(returnValue(null));

                allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/RULE=_unplannedOutage"), ComponentType.RULE_ACTIONS);
                will(returnValue(null));

                allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/RULE=_unplannedOutage"), ComponentType.RULE_PROCEDURE_CALL_ACTIONS);
                will(returnValue(null));

                allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/RULE=_unplannedOutage"), ComponentType.RULE_PROCEDURE_CALL_OVERRIDE);
                will(returnValue(null));

                allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/RULE=_unplannedOutage"), ComponentType.RULE_CONTENT);
                will(returnValue(unplannedOutageRuleContent));

                allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/RULE=_unplannedOutage"), ComponentType.RULE_BOOLEAN_CONTENT);
                will(returnValue(null));

                allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/RULE=_unplannedOutage"), ComponentType.RULE_OPERATIONAL_CONTENT);
                will(returnValue(null));

                allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/RULE=_unplannedOutage"), ComponentType.RULE_THRESHOLDS);
                will(returnValue(new RuleThresholdsComponent()));

                allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/RULE=_unplannedOutage"), ComponentType.RULE_ACKNOWLEDGEMENT);
                will(returnValue(new RuleAcknowledgementComponent(false)));

                allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/RULE=_unplannedOutage"), ComponentType.RULE_SNOOZES);
                will(returnValue(new RuleSnoozeComponent()));

                allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/RULE=_unplannedOutage"), ComponentType.RULE_ENABLED);
                will(returnValue(new RuleEnabledComponent(true)));

                allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/RULE=_unplannedOutage"), ComponentType.RULE_IGNORED);
                will(returnValue(new RuleIgnoredComponent()));

                // When false, the package gets no PROCEDURE children here, which leaves that stub
                // to the caller.
                if (defineAProcedure)
                {
                    allowing(packageDefinition).getChildren(DefinitionType.PROCEDURE);
                    will(returnValue(CollectionUtils.createList(new PersistentDefinition[]{procedureDefinition})));

                    allowing(procedureDefinition).getDefinitionPath();
                    will(returnValue(procedurePath));
                    allowing(procedureContentComponent).getComponentType();
                    will(returnValue(ComponentType.PROCEDURE_CONTENT));
                    allowing(procedureContentComponent).setOwner(with(any(Definition.class)));
                    allowing(procedureContentComponent).getColumns();
                    will(returnValue(CollectionUtils.createList(new ProcedureColumn[]{procedureColumn})));
                    allowing(procedureContentComponent).getQueries();
                    will(returnValue(CollectionUtils.createList(new QueryConfiguration[]{queryConfiguration})));
                    allowing(procedureContentComponent).getDependentOnProcedures();
                    will(returnValue(Collections.emptyList()));
                    allowing(procedureContentComponent).getKeyColumnName();
                    will(returnValue(null));
                    allowing(procedureContentComponent).getPrettyKeyColumnName();
                    will(returnValue(null));
                    allowing(procedureContentComponent).getDependentRulePaths();
                    will(returnValue(Collections.emptyList()));
                    allowing(procedureContentComponent).getTriggerAlarms();
                    will(returnValue(Collections.emptyList()));
                    allowing(procedureContentComponent).getArguments();
                    will(returnValue(Collections.emptyMap()));
                    allowing(procedureContentComponent).getDataRetentionMode();
                    // ALWAYS retention, with isSavedToPlayback, isAlwaysSaveToSSR,
                    // isAlwaysSaveToLucy and isSubscriptionIgnoredByScheduling all false.
                    will(returnValue(Procedure.DataRetentionMode.ALWAYS));
                    allowing(procedureContentComponent).isSavedToPlayback();
                    will(returnValue(Boolean.FALSE));
                    allowing(procedureContentComponent).isAlwaysSaveToSSR();
                    will(returnValue(Boolean.FALSE));
                    allowing(procedureContentComponent).isAlwaysSaveToLucy();
                    will(returnValue(Boolean.FALSE));
                    allowing(procedureContentComponent).isSubscriptionIgnoredByScheduling();
                    will(returnValue(Boolean.FALSE));
                    allowing(procedureContentComponent).getContextHelpKeyword();
                    will(returnValue("help"));
                    allowing(procedureContentComponent).getMinimumPersistencePeriod();
                    will(returnValue(0L));
                    allowing(procedureContentComponent).getReExecutionPropertyRegExp();
                    will(returnValue("re-execute"));
                    allowing(procedureContentComponent).getLthTextLimit();
                    ret(0);
                    allowing(procedureContentComponent).isUsingAuxiliaryConnection();
                    retFalse();
                    allowing(procedureContentComponent).getRacAggregation();
                    retFalse();

                    allowing(procedureDefinition).getDisplayName();
                    will(returnValue("ProcedureDefinition"));

                    allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/PROCEDURE=proc"), ComponentType.PROPERTIES);
                    will(returnValue(null));

                    // The schedule is procedureScheduleComponent, built as (true, true, 1L).
                    allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/PROCEDURE=proc"), ComponentType.PROCEDURE_SCHEDULE);
                    will(returnValue(procedureScheduleComponent));

                    allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/PROCEDURE=proc"), ComponentType.PROCEDURE_SSR);
                    will(returnValue(null));

                    allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/PROCEDURE=proc"), ComponentType.PROCEDURE_IGNORED);
                    will(returnValue(null));

                    allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/PROCEDURE=proc"), ComponentType.PROCEDURE_CONTENT);
                    will(returnValue(procedureContentComponent));

                    allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/PROCEDURE=proc"), ComponentType.LUCY_PROCEDURE);
                    retNull();

                    allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/PROCEDURE=proc"), ComponentType.LUCY_SCHEDULE);
                    retNull();

                    allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/PROCEDURE=proc"), ComponentType.PROCEDURE_MOBILE_MONITORING);
                    retNull();
                }
            }});
    }

	/**
	 * Checks that an entity in unplanned outage drops its NonInteractiveProcedureJobs, and that no
	 * such job is created when a subscription arrives during the outage.
	 */
	@Test
	public void testSubscribeToMEInOutage() throws Exception
	{
		MessageSender messageSender = ReflectLib.createNullObject(MessageSender.class);

		mockupMEDefinition();

		final MonitoredEntity me = new MonitoredEntity(configurationStore,
			mockMEOwner,
			"me",
			queue,
			queue,
			eventService,
			dataService,
			commsService,
			emailService,
			snmpService,
			threadService,
			ssrService,
			licenseService,
			lucyService,
			this);

		final DefinitionPath packagePath = new DefinitionPath("/AGENT/PACKAGE=windows");

		checking(new EnhancedExpectations()
		{
			{
			allowing(agent).getMonitoredEntity("me");
				will(returnValue(me));

			allowing(packageDefinition).getDefinitionPath(); ret(packagePath);

			// The store resolves /AGENT/PACKAGE=windows to the package mock, whose properties
			// component is empty.
			allowing(configurationStore).findDefinitionByPath(packagePath); ret(packageDefinition); 

			allowing(packageDefinition).getComponent(ComponentType.PROPERTIES); ret(new PropertiesComponent());

			allowing(definitionProvider).findDefinitionInHierarchy(connectionPath); will(returnValue(connectionDefinition));
			
			allowing(meTechnologyComponent).isWindows(); will(returnValue(false));
			
			allowing(dataService).handleProcedureResult(with(any(DefinitionPath.class)), with(any(ProcedureResult.class)), with(any(Arguments.class)), with(any(Procedure.class)));
			allowing(dataService).commitTransaction(with(any(AbstractTransaction.class)));
			
			allowing(unplannedOutageRuleContent).getDrilldownLocation(); ret("");
			allowing(unplannedOutageRuleContent).isEventRule(); retFalse();
			allowing(unplannedOutageRuleContent).getAdditionalTextExpression();	retNull();
			allowing(unplannedOutageRuleContent).getEMailAttachmentExpression(); retNull();
			
			allowing(ssrService).isSSREnabled(); retTrue();
			
			// The retry count before an outage resolves to null from both the plain and the
			// encrypted lookup.
			allowing(meConnectionProperties).getProperty("retriesBeforeOutage"); retNull();
			allowing(meConnectionProperties).getEncryptedPropertyValue("retriesBeforeOutage"); retNull();
			}
		});

		me.start();
		queue.runAllQueuedJobs();
		queue.runAllQueuedJobs();


		assertEquals("Incorrect state", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());

		MonitoredEntity.MonitoredEntityTestAccessor accessor = me.getTestAccessor();

		// Built on the field connectionPath, the package-level path of "conn".
		BrokenConnection brokenConnection = new BrokenConnection(me,connectionPath);
		
		accessor.replaceAllConnections(brokenConnection);

		queue.runAllQueuedJobs(); // connection fails

		assertEquals("Incorrect state", MonitoredEntityState.UNPLANNED_OUTAGE, me.getMonitoredEntityState());

		// verify that the requested NonInteractiveProcedureJob has been removed:
		for (Job job : queue.getJobs())
			{
			assertFalse("NonInteractiveProcedureJob should be removed when ME is in outage", accessor.isNonInteractiveProcedureJob(job));
			}
		
	    // Entity-qualified procedure path for the subscription; pkgProcPath below strips the
	    // entity element again for the store lookup.
	    DefinitionPath pathWithType = procedurePath.toPathWithType(DefinitionType.AGENT, DefinitionType.MONITORED_ENTITY, "me");
	    
		checking(new EnhancedExpectations()
		{
			{
			allowing(agent).getMonitoredEntity("me");
				will(returnValue(me));
			}
		});

		final Environment mockEnv = context.mock(Environment.class);
		final ConfigurationStore mockCfgStore = context.mock(ConfigurationStore.class, "cfgStore2");
		DefinitionPath pkgProcPath = procedurePath.toPathWithoutType(DefinitionType.MONITORED_ENTITY);
		final PersistentDefinition mockProcDefn = context.mock(PersistentDefinition.class);
		final ProcedureContentComponent mockProcContent = context.mock(ProcedureContentComponent.class, "pcc2");
		context.checking(new EnhancedExpectations() {{
			oneOf(agent).getEnvironment(); will(returnValue(mockEnv));
			oneOf(mockEnv).getConfigurationStore(); will(returnValue(mockCfgStore));
			oneOf(mockCfgStore).findDefinitionByPath(with(equal(pkgProcPath)));
				will(returnValue(mockProcDefn));
			oneOf(mockProcDefn).getComponent(ComponentType.PROCEDURE_CONTENT);
				will(returnValue(mockProcContent));
			two(mockProcContent).getArguments(); will(returnValue(Collections.emptyMap()));
		}});
		
		ProcedureSubscription procedureSubscription1 = new ProcedureSubscription(
				agent,
				"subscriber", 
				messageSender, 
				"me",
				pathWithType, 
				5000, 
				null);
		me.subscribe(procedureSubscription1);
		// One head-job run handles the subscription; no NonInteractiveProcedureJob may be queued
		// afterwards.
		queue.runFirstJob();

	    // verify that the requested NonInteractiveProcedureJob has NOT been scheduled
        // (an outage was in place when subscribed)
		for (Job job : queue.getJobs())
			{
			assertFalse("NonInteractiveProcedureJob should not be created when ME is in outage", accessor.isNonInteractiveProcedureJob(job));
			}
	}
	
	/**
	 * Result handler that counts its calls and accepts every result.
	 * testNonInteractiveProcedureJobHandleProcedureResult reads the count to see which results
	 * reached the owner's handler.
	 */
	static private class ProcResHandler implements ProcedureResultHandler
	{
		int counter = 0;
		
		@Override 
		public boolean handleProcedureResult(DefinitionPath procedurePath, 
				ProcedureResult procedureResult, 
				Arguments arguments,
				Procedure procedure)
		{
			counter++;
			return true;
		}
		
		public int gethandleProcedureResultCount()
		{
			return counter;
		}
	}

	/**
	 * Feeds three results to one NonInteractiveProcedureJob and checks that only the first reaches
	 * the owner's handler. The results are a CONNECTION_ERROR 360000 ms old, another
	 * CONNECTION_ERROR 30000 ms later, then a success 5000 ms after that. The procedure's minimum
	 * persistence period is 300000 ms.
	 */
	@Test
	public final void testNonInteractiveProcedureJobHandleProcedureResult() throws Exception
	{
		mockupMEDefinition();

		final ProcResHandler procHandler = new ProcResHandler();

		// A second owner mock, so this test's handler and lookups are kept apart from those on
		// mockMEOwner.
		MonitoredEntityOwner mockMEOwner2 = mock(MonitoredEntityOwner.class,"MonitoredEntityOwner2");

		checking(new EnhancedExpectations()
		{
			{
			allowing(mockMEOwner2).getPackagesByTechnology(techPath); will(returnValue(CollectionUtils.createList(packageDefinition)));
			allowing(mockMEOwner2).findCollector("collector"); will(returnValue(collector));
			allowing(mockMEOwner2).getProcedureResultHandler(); will(returnValue(procHandler));
			
			allowing(mockMEOwner2).readPersistedProperties(with(any(String.class)));
			will(returnValue(Collections.EMPTY_LIST));
			}
		});
		
		MonitoredEntity me = new MonitoredEntity(configurationStore,
			mockMEOwner2,
			"me",
			queue,
			queue,
			eventService,
			dataService,
			commsService,
			emailService,
			snmpService,
			threadService,
			ssrService,
			licenseService,
			lucyService,
			this);


		// Forced straight to CONNECTED through the accessor; this test runs no queued jobs.
		me.getTestAccessor().setMonitoredEntityState(MonitoredEntityState.CONNECTED);

		// create mocks:
		QueryOwner mockQueryOwner = mock(QueryOwner.class);
		Procedure mockProcedure = mock(Procedure.class);
		long minPersistTime = 300000;
		Query mockQuery = mock(Query.class);

		checking(new EnhancedExpectations() {{
				allowing(mockQueryOwner).getDefinitionPath();
					will(returnValue(
						new DefinitionPath(
							"/AGENT/MONITORED_ENTITY=me/PACKAGE=windows/PROCEDURE=proc")));
				allowing(mockQueryOwner).hasArguments(); retFalse();
				allowing(mockQueryOwner).getProcedureColumns();
					ret(Collections.EMPTY_LIST);
				allowing(mockQueryOwner).getMonitoredEntityName(); ret("me");
				allowing(mockQueryOwner).getProcedureName(); ret("proc");
				allowing(mockQueryOwner).getPackageName(); ret("windows");

				allowing(mockQuery).getExpressionGroup(); retNull();
				allowing(mockQuery).setExpressionGroup(with(any(ExpressionGroup.class)));

				allowing(mockProcedure).getDefinitionPath();
					will(returnValue(
						new DefinitionPath(
							"/AGENT/MONITORED_ENTITY=me/PACKAGE=windows/PROCEDURE=proc")));
				allowing(mockProcedure).getArguments();
					will(returnValue(new HashMap<>()));
				allowing(mockProcedure).getMinimumPersistencePeriod();
					will(returnValue(new Long(minPersistTime)));
				allowing(mockProcedure).getDataRetentionMode();
					ret(Procedure.DataRetentionMode.NEVER);
				allowing(mockProcedure).isAlwaysSaveToSSR();
					will(returnValue(Boolean.FALSE));									
				allowing(mockProcedure).isAlwaysSaveToHealthCheck();
					will(returnValue(Boolean.FALSE));									
				allowing(mockProcedure).isCopyBackgroundToMobileMonitoring();
					will(returnValue(Boolean.FALSE));									
				allowing(mockProcedure).isSavedToPlayback();
					will(returnValue(Boolean.TRUE));
				allowing(mockProcedure).isUsingAuxiliaryConnection(); 
					retFalse();
				allowing(mockProcedure).getPackageName();
					will(returnValue("windows"));
				allowing(mockProcedure).getProcedureName();
					will(returnValue("proc"));
				allowing(mockProcedure).getKeyColumnName();
					will(returnValue(null));
				allowing(mockProcedure).getTimeUntilFirstExecution();
					will(returnValue(new Long(0)));
				allowing(mockProcedure).isEnabledForBackground();
					retTrue();
				allowing(mockProcedure).isRescheduledDueToSubscription();
					retTrue();

			}});

		ProcedureResultHandler nipJob;
		ProcedureResult procedureResult;

		// timestamp = now - 300000 - 60000, which is 360000 ms before now and 60000 ms beyond the
		// minimum persistence period.
		long timestamp = System.currentTimeMillis() - minPersistTime - 60000;
		// The job is used only through its ProcedureResultHandler side.
		nipJob = me.getTestAccessor().createNonInteractiveProcedureJob(mockProcedure);
		procedureResult = new ProcedureResult(mockQueryOwner, timestamp);
		procedureResult.setExitStatus(ExitStatus.CONNECTION_ERROR);
		procedureResult.setErrorText("connection error");
		procedureResult.setErrorCode(123);
		procedureResult.generateProcedureOutputColumns(
			mockQuery, Collections.EMPTY_MAP, 0L, Failure.IS_NOISY);
		nipJob.handleProcedureResult
			(mockProcedure.getDefinitionPath(), 
			 procedureResult,
			 Arguments.EMPTY_ARGUMENTS,
			 mockProcedure);
		// The first error result reaches procHandler.
		assertEquals("mockMeOwner procedure result handler call count unexpected", 
			1, procHandler.gethandleProcedureResultCount());

		// Now 330000 ms old; the same error again leaves the count at 1.
		timestamp = timestamp + 30000;
		procedureResult = new ProcedureResult(mockQueryOwner, timestamp);
		procedureResult.setExitStatus(ExitStatus.CONNECTION_ERROR);
		procedureResult.setErrorText("connection error");
		procedureResult.setErrorCode(123);
		procedureResult.generateProcedureOutputColumns(
			mockQuery, Collections.EMPTY_MAP, 0L, Failure.IS_NOISY);
		nipJob.handleProcedureResult
			(mockProcedure.getDefinitionPath(), 
			 procedureResult,
			 Arguments.EMPTY_ARGUMENTS,
			 mockProcedure);
		assertEquals("mockMeOwner procedure result handler call count unexpected", 
			1, procHandler.gethandleProcedureResultCount());

		// Now 325000 ms old; a success result also leaves the count at 1.
		timestamp = timestamp + 5000;
		procedureResult = new ProcedureResult(mockQueryOwner, timestamp);
		procedureResult.setExitStatus(ExitStatus.EXECUTION_SUCCESS);
		procedureResult.generateProcedureOutputColumns(
			mockQuery, Collections.EMPTY_MAP, 0L, Failure.IS_NOISY);
		nipJob.handleProcedureResult
			(mockProcedure.getDefinitionPath(), 
			 procedureResult,
			 Arguments.EMPTY_ARGUMENTS,
			 mockProcedure);
		assertEquals("mockMeOwner procedure result handler call count unexpected", 
			1, procHandler.gethandleProcedureResultCount());
	}

    /**
     * Checks executeProcedure's last flag. With it false, a second call returns a result with the
     * same finish time as the first; with it true, a third call returns a result that finished
     * later. The query stub reports a one-hour minimum refresh interval in this test.
     */
    @Test
    @SuppressWarnings("boxing")
    public final void testProcedureExecution() throws Exception {
        final MonitoredEntityOwner mockMEOwner2 = mock(MonitoredEntityOwner.class, "MonitoredEntityOwner2");
        final CollectorDefinition mockCollectorDefinition = mock(CollectorDefinition.class);
        final ProcedureResultHandler mockProcedureResultHandler = mock(ProcedureResultHandler.class);
        // Set before mockupMEDefinition, whose query stub reads it at registration.
        minimumRefreshInterval = 3600000;

        checking(new EnhancedExpectations() {
            {
                allowing(mockCollectorDefinition).getDefinitionPath();
                ret(new DefinitionPath("/AGENT/COLLECTOR=mock"));
                allowing(mockCollectorDefinition).setRuntimeObject(with(any(RuntimeObject.class)));
                allowing(mockCollectorDefinition).getComponent(ComponentType.PROPERTIES);
                retNull();
                allowing(mockCollectorDefinition).getComponent(ComponentType.COLLECTOR_CONTENT);
                ret(new CollectorContentComponent());

                allowing(mockMEOwner2).readPersistedProperties(with(any(String.class)));
                will(returnValue(Collections.emptyList()));
                allowing(mockMEOwner2).getPersistedAlarmsDir();
                ret(persistedAlarmsDir);
            }
        });
        mockupMEDefinition();
        checking(new EnhancedExpectations() {
            {
                allowing(configurationStore).getStartupActions(TestCollector.class);
                ret(Collections.emptyList());
            }
        });
        // Local collector that shadows the field. findCollector below returns this one, built on
        // mockCollectorDefinition and started before the entity exists.
        Collector collector = new TestCollector(configurationStore, mockCollectorDefinition);
        collector.start();
        MonitoredEntity me = new MonitoredEntity(configurationStore, mockMEOwner2, "me", queue, queue,
                eventService, dataService, commsService, emailService, snmpService, threadService, ssrService,
                licenseService, lucyService, this);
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
        assertEquals("Incorrect state", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());
        // Between the calls only the last argument changes; that is the flag this test varies.
        ProcedureResult procedureResult = me.executeProcedure(procedurePath, Arguments.EMPTY_ARGUMENTS,
                0, null, false, Failure.IS_NOISY, RateReExecution.DISALLOWED, false);
        assertNotNull("Expected a ProcedureResult", procedureResult);
        assertEquals("Expected execute to succeed", ExitStatus.EXECUTION_SUCCESS, procedureResult.getExitStatus());
        UnitTestUtilities.waitForClockToTick();
        
        // Execute the procedure again; the stored result is expected back, so the finish time is unchanged.
        ProcedureResult procedureResult2 = me.executeProcedure(procedurePath, Arguments.EMPTY_ARGUMENTS,
                0, null, false, Failure.IS_NOISY, RateReExecution.DISALLOWED, false);
        assertNotNull("Expected a ProcedureResult", procedureResult2);
        assertEquals("Expected to get same ProcedureResult on second execution", procedureResult.getFinishTime(), procedureResult2.getFinishTime());
        UnitTestUtilities.waitForClockToTick();
        
        // Execute the procedure again with the last flag set; a new result is expected.
        ProcedureResult procedureResult3 = me.executeProcedure(procedurePath, Arguments.EMPTY_ARGUMENTS,
                0, null, false, Failure.IS_NOISY, RateReExecution.DISALLOWED, true);
        assertNotNull("Expected a ProcedureResult", procedureResult3);
        assertEquals("Expected execute to succeed", ExitStatus.EXECUTION_SUCCESS, procedureResult3.getExitStatus());
        assertTrue("Expected to get new ProcedureResult on third execution", procedureResult3.getFinishTime() > procedureResult.getFinishTime());

    }
    
    /**
     * Inner collector built from a CollectorDefinition. It does nothing on start or stop and marks
     * each command valid on execute.
     */
    class TestCollector extends Collector {

        protected TestCollector(ConfigurationStore configurationStore, CollectorDefinition definition) {
            super(configurationStore, definition);
        }
        
        @Override
        public void execute(Connection connection, Command command, long overridingTimeStamp)
                throws ADKException {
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
    
    /**
     * Checks procedureStopped on two procedures addressed by package path. Called for proc1 with
     * the arguments of a job queued for it, nothing may reach the data service. Called for proc1
     * and for proc2 with empty arguments, each creates a stopped result and passes exactly one
     * result to handleProcedureResult.
     */
    @Test
    public void testProcedureStopped() throws Exception {
        queue = new DeferredExecutionQueue();
        final DataServiceImpl dataService = context.mock(DataServiceImpl.class);
        context.checking(new EnhancedExpectations() {{
            oneOf(dataService).commitTransaction(with(any(StateTransaction.class)));
            allowing(dataService).getName();
            ignoring(dataService).doStop();
        }});
        // The data service mock is installed in env before the fixture entity is created from env.
        env.setService(Singleton.DATA_SERVICE, dataService);
        MonitoredEntityFixtures.ExposedMonitoredEntity me = MonitoredEntityFixtures.createMonitoredEntity(cfgStore, meOwner, "me1", queue, env, null, licenseService, lucyService);
        assertNotNull("Failed to create Monitored Entity", me);
        MonitoredEntity.MonitoredEntityTestAccessor accessor = me.getTestAccessor();
        queue.runFirstJob();
        queue.runFirstJob();
        final DefinitionPath meProcedurePath1 = new DefinitionPath("AGENT/MONITORED_ENTITY=me1/PACKAGE=pkg1/PROCEDURE=proc1");
        final DefinitionPath meProcedurePath2 = new DefinitionPath("AGENT/MONITORED_ENTITY=me1/PACKAGE=pkg1/PROCEDURE=proc2");
        final DefinitionPath pkgProcedurePath1 = new DefinitionPath("AGENT/PACKAGE=pkg1/PROCEDURE=proc1");
        final DefinitionPath pkgProcedurePath2 = new DefinitionPath("AGENT/PACKAGE=pkg1/PROCEDURE=proc2");
        final Procedure proc1 = context.mock(Procedure.class, "proc1");
        final Procedure proc2 = context.mock(Procedure.class, "proc2");
        Map<String, String> argsMap = new HashMap<String, String>();
        argsMap.put("arg1", "val1");
        final Arguments args = Arguments.createArguments(argsMap);
        // proc1 declares a single STRING argument, arg1 with value "val1"; proc2's argument map is
        // empty.
        final Argument arg1 = new ProcedureArgument("arg1", DataType.STRING, "val1", false, false);
        final Map<String, Argument> argsMap1 = new HashMap<String, Argument>();
        argsMap1.put("arg1", arg1);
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
        accessor.putProcedure(proc1);
        accessor.putProcedure(proc2);
        // Queued with the same arguments that the first procedureStopped call passes.
        Job procJob = accessor.createNonInteractiveProcedureJob(proc1, args);
        assertNotNull("Procedure job was null", procJob);
        queue.add(procJob);
        final String reason = "test";
        context.checking(new EnhancedExpectations() {{
            // never(): the first call must not hand any proc1 result to the data service.
            never(dataService).handleProcedureResult(with(equal(meProcedurePath1)), with(any(ProcedureResult.class)), with(any(Arguments.class)), with(any(Procedure.class)));
        }});
        me.procedureStopped(pkgProcedurePath1, args, 2000L, reason);
        context.checking(new EnhancedExpectations() {{
            // createStoppedResult must receive EMPTY_ARGUMENTS, the same 3000 and the reason
            // string.
            oneOf(proc1).createStoppedResult(Arguments.EMPTY_ARGUMENTS, 3000L, reason);
            oneOf(dataService).handleProcedureResult(with(equal(meProcedurePath1)), with(any(ProcedureResult.class)), with(any(Arguments.class)), with(any(Procedure.class)));
        }});
        me.procedureStopped(pkgProcedurePath1, Arguments.EMPTY_ARGUMENTS, 3000L, reason);
        context.checking(new EnhancedExpectations() {{
            oneOf(proc2).createStoppedResult(Arguments.EMPTY_ARGUMENTS, 4000L, reason);
            // proc2's getArguments is allowed only from this block on, and returns the empty map.
            allowing(proc2).getArguments();
            will(returnValue(argsMap2));
            oneOf(dataService).handleProcedureResult(with(equal(meProcedurePath2)), with(any(ProcedureResult.class)), with(any(Arguments.class)), with(any(Procedure.class)));
        }});
        me.procedureStopped(pkgProcedurePath2, Arguments.EMPTY_ARGUMENTS, 4000L, reason);
    }

    /**
     * Checks connection property lookup through HOSTED_BY relationships. me2 reads its own cp2
     * value and takes cp1 from its host me1, found through the owner. Once the host is an unknown
     * "me3", cp1 comes back null. The owner is asked for the host exactly twice over each set of
     * three reads.
     */
    @Test
    public void testGetConnectionProperty() throws Exception {
        mockupMEDefinition();
        final MonitoredEntityOwner meOwnerCP = mock(MonitoredEntityOwner.class, "meOwnerCP");
        context.checking(new EnhancedExpectations() { { 
            allowing(meOwnerCP).readPersistedProperties(with(any(String.class)));
            will(returnValue(Collections.emptyList()));
        }});
        MonitoredEntityFixtures.createMonitoredEntityDefinition(cfgStore, "me1");
        DefinitionPath me1Path = new DefinitionPath("/AGENT/MONITORED_ENTITY=me1");
        PersistentDefinition me1Defn = cfgStore.findDefinitionByPath(me1Path);
        // me1 has cp1=val1 and cp2=val2.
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
        me2Defn.setComponent(new MEConnectionPropertiesComponent(new Property("cp2", "val22")));
        // me2 has its own cp2=val22 and a HOSTED_BY relationship naming me1.
        me2Defn.setComponent(new MERelationshipsComponent(new Relationship("me1", RelationshipType.HOSTED_BY)));
        cfgStore.updateDefinition(me2Defn);
        MonitoredEntity me2 = new MonitoredEntity(cfgStore, meOwnerCP, "me2", queue, queue, eventService,
                dataService, commsService, emailService, snmpService, threadService, ssrService, licenseService, lucyService, this);
        context.checking(new EnhancedExpectations() {{
            // Two lookups of me1 over the three reads below. cp1 can only come from me1, while cp2
            // comes from me2's own value.
            exactly(2).of(meOwnerCP).getMonitoredEntity("me1");
            will(returnValue(me1));
        }});
        assertEquals("Invalid connection property", "val1", me2.getConnectionProperty("cp1"));
        assertEquals("Invalid connection property", "val22", me2.getConnectionProperty("cp2"));
        assertNull("Invalid connection property", me2.getConnectionProperty("cp3"));
        me2Defn.setComponent(new MERelationshipsComponent(new Relationship("me3", RelationshipType.HOSTED_BY)));
        cfgStore.updateDefinition(me2Defn);
        // A new entity is built after the relationship is changed to "me3".
        me2 = new MonitoredEntity(cfgStore, meOwnerCP, "me2", queue, queue, eventService,
                dataService, commsService, emailService, snmpService, threadService, ssrService, licenseService, lucyService, this);
        context.checking(new EnhancedExpectations() {{
            exactly(2).of(meOwnerCP).getMonitoredEntity("me3");
            // The owner knows no "me3", so host lookups return null and only me2's own cp2 is
            // found.
            will(returnValue(null));
        }});
        assertEquals("Invalid connection property", null, me2.getConnectionProperty("cp1"));
        assertEquals("Invalid connection property", "val22", me2.getConnectionProperty("cp2"));
        assertNull("Invalid connection property", me2.getConnectionProperty("cp3"));
    }

  /**
   * Checks that getProperty finds values from four sources on a fully mocked store: the entity's
   * properties, its connection properties, the technology template's properties and the package's
   * properties. In each source a missing key gives null. No key appears in two sources, so
   * precedence between them is not exercised.
   */
  @Test
  public void testGetProperty() throws Exception {
    mockupMEDefinition();

    final MonitoredEntityOwner meOwner = mock(MonitoredEntityOwner.class, "meOwnerCP");

    // These local mocks shadow the fields of the same names; only the services and queue assigned
    // by mockupMEDefinition are taken from fields.
    final ConfigurationStore configurationStore = mock(ConfigurationStore.class, "configurationStoreTGP");
    final DefinitionProvider monitoredEntityDefinition = mock(DefinitionProvider.class, "meDefinition");
    final DefinitionPath mePath = new DefinitionPath("/AGENT/MONITORED_ENTITY=me1");
    final MEConnectionPropertiesComponent meConnectionPropertiesComponent =
        new MEConnectionPropertiesComponent(new Property("cp1", "cp-val1"), new Property("cp2", "cp-val2"));
    final PropertiesComponent mePropertiesComponent =
        new PropertiesComponent(new Property("me1", "me-val1"), new Property("me2", "me-val2"));

    final DefinitionPath techPath = new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows");
    final DefinitionProvider templateDefinition = mock(DefinitionProvider.class, "templateDefinition");
    final PropertiesComponent templatePropertiesComponent =
        new PropertiesComponent(new Property("template1", "template-val1"), new Property("template2", "template-val2"));

    final DefinitionProvider packageDefinition = mock(DefinitionProvider.class, "packageDefinition");
    final PropertiesComponent packagePropertiesComponent =
        new PropertiesComponent(new Property("package1", "package-val1"), new Property("package2", "package-val2"));

    final DefinitionProvider root = new DefinitionProvider();

    checking(new EnhancedExpectations() {
      {
        allowing(configurationStore).getRootDefinition();
        ret(root);

        allowing(configurationStore).findDefinitionsByType(DefinitionType.ACTION);
        ret(Collections.emptyList());

        allowing(configurationStore).findDefinitionByPath(mePath);
        ret(monitoredEntityDefinition);

        allowing(meOwner).getPackagesByTechnology(techPath);
        retList(packageDefinition);

        allowing(configurationStore).findDefinitionByPath(techPath);
        // The same package mock answers both the store lookup by techPath and the owner's package
        // lookup.
        ret(packageDefinition);
        allowing(packageDefinition).getDefinitionPath();
        ret(techPath);

        allowing(packageDefinition).getComponent(ComponentType.PROPERTIES);
        ret(packagePropertiesComponent);

        allowing(monitoredEntityDefinition).toDefinitionProvider();
        ret(monitoredEntityDefinition);
        allowing(monitoredEntityDefinition).findDefinitionInHierarchy(mePath);
        ret(monitoredEntityDefinition);
        allowing(monitoredEntityDefinition).getDisplayName();
        ret("me1");
        allowing(monitoredEntityDefinition).findDefinitionComponent(mePath, ComponentType.ME_RELATIONSHIPS);
        retNull();

        allowing(monitoredEntityDefinition).findDefinitionComponent(mePath, ComponentType.ME_CONNECTION_PROPERTIES);
        ret(meConnectionPropertiesComponent);
        allowing(monitoredEntityDefinition).findDefinitionComponent(mePath, ComponentType.PROPERTIES);
        ret(mePropertiesComponent);
        allowing(monitoredEntityDefinition).findDefinitionComponent(mePath, ComponentType.ME_ENABLED);
        ret(new MEEnabledComponent(true));
        allowing(monitoredEntityDefinition).findDefinitionComponent(mePath, ComponentType.OUTAGES);
        retNull();
        allowing(monitoredEntityDefinition).findDefinitionComponent(mePath, ComponentType.TAGS);
        retNull();
        allowing(monitoredEntityDefinition).findDefinitionComponent(mePath, ComponentType.SSR);
        retNull();
        allowing(monitoredEntityDefinition).findDefinitionComponent(mePath, ComponentType.TECHNOLOGY);
        ret(new TechnologyComponent(techPath));


        allowing(configurationStore).findTemplateByTechnology(techPath);
        ret(templateDefinition);

        allowing(templateDefinition).getComponent(ComponentType.PROPERTIES);
        ret(templatePropertiesComponent);

        allowing(meOwner).readPersistedProperties(with(any(String.class)));
        will(returnValue(Collections.emptyList()));
      }
    });

    MonitoredEntity me1 =
        new MonitoredEntity(configurationStore, meOwner, "me1", queue, queue, eventService, dataService, commsService,
            emailService, snmpService, threadService, ssrService, licenseService, lucyService, this);
    assertEquals("Invalid property", "me-val1", me1.getProperty("me1"));
    assertEquals("Invalid property", "me-val2", me1.getProperty("me2"));
    assertNull("Invalid property", me1.getProperty("me3"));

    assertEquals("Invalid property", "cp-val1", me1.getProperty("cp1"));
    assertEquals("Invalid property", "cp-val2", me1.getProperty("cp2"));
    assertNull("Invalid property", me1.getProperty("cp3"));

    assertEquals("Invalid property", "template-val1", me1.getProperty("template1"));
    assertEquals("Invalid property", "template-val2", me1.getProperty("template2"));
    assertNull("Invalid property", me1.getProperty("template3"));

    assertEquals("Invalid property", "package-val1", me1.getProperty("package1"));
    assertEquals("Invalid property", "package-val2", me1.getProperty("package2"));
    assertNull("Invalid property", me1.getProperty("package3"));
  }

  /**
   * Toggles the ME_ENABLED component through a mocked definition provider on a connected fixture
   * entity. One drain after disabling reaches DISABLED, and two drains after re-enabling reach
   * CONNECTED again.
   */
  @Test
  public void testDisableEnable() throws Exception {
    mockupMEDefinition();
    final DefinitionProvider definitionProvider = mock(DefinitionProvider.class);
    final MonitoredEntityFixtures.ExposedMonitoredEntity me = MonitoredEntityFixtures.createMonitoredEntity(cfgStore,
        meOwner, "me1", queue, env, null, licenseService, lucyService);
    me.getRuntimeDefinition().setDefinitionProvider(definitionProvider);
    assertNotNull("Failed to create Monitored Entity", me);

    me.start();
    queue.runAllQueuedJobs();
    queue.runAllQueuedJobs();

    assertEquals("Incorrect state", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());

    checking(new EnhancedExpectations() {
      {
        // Each update asks the provider exactly once for the entity's ME_ENABLED component.
        oneOf(definitionProvider).findDefinitionComponent(me.getDefinitionPath(), ComponentType.ME_ENABLED);
        ret(new MEEnabledComponent(false));
      }
    });
    // The transaction names only ME_ENABLED; the work that follows from it runs in the drain.
    me.getRuntimeDefinition().updateTypes(new ComponentTransaction(ComponentType.ME_ENABLED));
    queue.runAllQueuedJobs();

    assertEquals("Incorrect state", MonitoredEntityState.DISABLED, me.getMonitoredEntityState());

    checking(new EnhancedExpectations() {
      {
        oneOf(definitionProvider).findDefinitionComponent(me.getDefinitionPath(), ComponentType.ME_ENABLED);
        ret(new MEEnabledComponent(true));
      }
    });
    me.getRuntimeDefinition().updateTypes(new ComponentTransaction(ComponentType.ME_ENABLED));
    queue.runAllQueuedJobs();
    queue.runAllQueuedJobs();

    assertEquals("Incorrect state", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());

  }

  /**
   * Checks rescheduleSSRProcedures against the SSR service switch. With isSSREnabled answering
   * false, no addFacts call is declared; with it true again, two calls are expected. The exact
   * isSSREnabled counts, eleven while connecting and running the first SSR work and six for each
   * reschedule, pin how often the entity consults the switch.
   */
  @Test
  public void testSSRResheduling() throws Exception {
    final DeferredExecutionQueue queue = new DeferredExecutionQueue();
    setupMEForSSRTest(true);
    MonitoredEntity me =
        new MonitoredEntity(configurationStore, mockMEOwner, "me", queue, queue, eventService, dataService, null,
            null, null, null, ssrService, licenseService, lucyService, this);

    me.start();
    context.checking(new EnhancedExpectations() {
      {
        oneOf(dataService).commitTransaction(with(any(StateTransaction.class)));
        // Later blocks add to this expectation rather than replacing it. Once its eleven calls are
        // used, later calls must match the expectations declared afterwards.
        exactly(11).of(ssrService).isSSREnabled();
        retTrue();
      }
    });

    queue.runAllQueuedJobs();
    queue.runAllQueuedJobs();
    assertEquals("Incorrect state", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());

    context.checking(new EnhancedExpectations() {
      {
        oneOf(ssrService).addFacts(new ArrayList<>());
        oneOf(ssrService).addFacts(new ArrayList<>());
      }
    });
    queue.runAllQueuedJobs();

    // Six calls answering false, with no addFacts declared for the reschedule that follows.
    context.checking(new EnhancedExpectations() {
      {
        exactly(6).of(ssrService).isSSREnabled();
        retFalse();
      }
    });
    me.rescheduleSSRProcedures();
    queue.runAllQueuedJobs();

    context.checking(new EnhancedExpectations() {
      {
        oneOf(ssrService).addFacts(new ArrayList<>());
        oneOf(ssrService).addFacts(new ArrayList<>());
        exactly(6).of(ssrService).isSSREnabled();
        retTrue();
      }
    });

    // A second reschedule with the switch on; two drains let the jobs it queues run.
    me.rescheduleSSRProcedures();
    queue.runAllQueuedJobs();
    queue.runAllQueuedJobs();

  }

  /**
   * Checks raiseOperationalAlarm for RULE_ACTION_FAILURE. When the rule is passed in, no
   * raiseAlarm call on the installed mock is allowed. When null is passed, the installed rule
   * receives one raiseAlarm with AlarmType.RULE, both texts and the last flag true.
   */
  @Test
  public void testRuleActionFailure() throws ADKException {
    final String ruleName = OperationalRuleType.RULE_ACTION_FAILURE.getRuleName("os/windows");
    final DefinitionPath rulePath = new DefinitionPath("/AGENT/PACKAGE=windows/RULE=" + ruleName);

    final OperationalRule operationalRule = mock(OperationalRule.class);
    DeferredExecutionQueue queue = new DeferredExecutionQueue();
    MonitoredEntityFixtures.ExposedMonitoredEntity me = MonitoredEntityFixtures.createMonitoredEntity(cfgStore,
        meOwner, "ME1", queue, env, null, licenseService, lucyService);
    checking(new EnhancedExpectations() {
      {
        allowing(operationalRule).getDefinitionPath();
        ret(rulePath);
        allowing(operationalRule).getName();
        ret(ruleName);
      }
    });
    me.getTestAccessor().putOperationalRule(operationalRule);
    // No raiseAlarm expectation exists yet, so this call must not invoke raiseAlarm on
    // operationalRule.
    me.raiseOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE, null, "error", "error", operationalRule,
        true);
    checking(new EnhancedExpectations() {
      {
        // Matched exactly: RULE, a null key pair, both texts, a null published state and a null
        // severity, then false and true.
        oneOf(operationalRule).raiseAlarm(AlarmType.RULE, null, "error", "error", null, null, false, true);
      }
    });

    me.raiseOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE, null, "error", "error", null, true);
  }

  /**
   * Returns a new empty list for any entity name and alarm owner.
   */
  @Override
  public List<Alarm> readPersistedAlarms(String meName, AlarmOwner alarmOwner) {
    return new ArrayList<Alarm>();
  }
}
