package test.quest.adk.runtime.me;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.CollectorContentComponent;
import com.raldaro.adk.configuration.component.ColumnDataType;
import com.raldaro.adk.configuration.component.ColumnExpression;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ConnectionContentComponent;
import com.raldaro.adk.configuration.component.ConnectionType;
import com.raldaro.adk.configuration.component.LongTermHistoryComponent;
import com.raldaro.adk.configuration.component.MEConnectionPropertiesComponent;
import com.raldaro.adk.configuration.component.MEEnabledComponent;
import com.raldaro.adk.configuration.component.ProcedureColumn;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.component.ProcedureScheduleComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.QueryConfiguration;
import com.raldaro.adk.configuration.component.RuleAcknowledgementComponent;
import com.raldaro.adk.configuration.component.RuleContentComponent;
import com.raldaro.adk.configuration.component.RuleEnabledComponent;
import com.raldaro.adk.configuration.component.RuleIgnoredComponent;
import com.raldaro.adk.configuration.component.RuleSnoozeComponent;
import com.raldaro.adk.configuration.component.RuleThresholdsComponent;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.component.TechnologyContentComponent;
import com.raldaro.adk.configuration.component.TechnologyDefinitionType;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.alarm.DataPersister;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.expression.ExpressionFactory;
import com.raldaro.adk.data.store.ssr.SSRService;
import com.raldaro.adk.runtime.collector.Collector;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.ConnectionException;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.me.MonitoredEntityOwner;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.rule.RuleType;
import com.raldaro.adk.runtime.service.concurrency.DeferredExecutionQueue;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.runtime.service.email.EmailService;
import com.raldaro.adk.runtime.service.event.ADKEvent;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.runtime.service.lucy.LucyService;
import com.raldaro.adk.util.collection.CollectionUtils;
import java.util.Collections;

import test.quest.adk.runtime.RuntimeObjectAbstractCase;
import test.quest.fixtures.EnhancedExpectations;

/**
 * Test fixture that builds a mocked definition tree for one monitored entity "me" on the sqlserver
 * technology. The tree has one package with a connection, a rule and optionally a procedure, plus
 * a working collector that the owner mock hands back.
 */
public class MonitoredEntityTest extends RuntimeObjectAbstractCase implements DataPersister
{
    private static final String TECHNOLOGY = "/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows";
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
     * Created once per test instance rather than in mockupMEDefinition, so every call to that
     * method adds allowances to this same mock.
     */
    private LucyService lucyService = mock(LucyService.class);
    private DefinitionProvider definitionProvider;
    private EmailService emailService;
    private EventService eventService;
    private MEConnectionPropertiesComponent meConnectionProperties;
    private PersistentDefinition meDefinition;
    private Component meEnabled;
    /**
     * Also created per instance. The owner's domain allowance is added in the first expectation
     * block and the collector lookup in the second.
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
    private SSRService ssrService = mock(SSRService.class, "defaultSSR");
    private DefinitionPath techPath;
    private TechnologyComponent technologyComponent;
    private ThreadService threadService;
    private Collector collector;
    /**
     * Kept null so the ME's SSR component lookup returns null. The value is read when the
     * expectation is built, so it must be assigned before mockupMEDefinition runs.
     */
    private LongTermHistoryComponent ssrComponent = null;
    private Definition unplannedOutageRuleDefinition;
    private RuleContentComponent unplannedOutageRuleContent;
    /**
     * Left at the default of 0 unless set before mockupMEDefinition. returnValue captures the
     * value when the expectation is built, so later assignments do not reach the query mock.
     */
    private long minimumRefreshInterval;

    /**
     * Minimal collector: connecting, starting and stopping do nothing, so no real connection is
     * ever opened.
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
            // Every command is reported valid without running it, so procedure execution through
            // this collector always succeeds.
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
     * Rebuilds every mock and value object, then registers allowances in two blocks. With
     * defineAProcedure false, procedureDefinition keeps its previous value (null on the first
     * call), and the package gives no allowance for its PROCEDURE children.
     */
    private void mockupMEDefinition(final boolean defineAProcedure) throws Exception
    {
        collectorContentComponent = mock(CollectorContentComponent.class);
        collectorPath = new DefinitionPath("/AGENT/COLLECTOR=collector");
        // The name "col" is shared by the data type, the expression, the procedure column and the
        // table column list, so all of them describe the same column.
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
        ssrService = mock(SSRService.class);
        techPath = new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=sqlserver");
        technologyComponent = new TechnologyComponent(techPath);
        threadService = mock(ThreadService.class);
        unplannedOutageRuleContent = mock(RuleContentComponent.class, "unplannedOutageRuleContent");

        if (defineAProcedure)
        {
            procedureDefinition = mock(PersistentDefinition.class, "ProcedureDefinition");
        }

        final PersistentDefinition techPersistentDefinition = mock(PersistentDefinition.class, "techPersistentDefinition");
        final TechnologyContentComponent technologyContentComponent = new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY);

        // ExpressionFactory is a process-wide singleton. Each call replaces its data service with
        // this test's mock, and that setting outlives the test.
        ExpressionFactory.getInstance().setDataService(dataService);

        // Expectations to allow us to create a Collector and pass it to the Connection
        checking(new EnhancedExpectations()
        {{
                allowing(configurationStore).getRootDefinition();
                will(returnValue(rootDefinition));

                // The COLLECTOR_CONTENT, TECHNOLOGY and PROPERTIES lookups for the collector path
                // are the only ones answered here. Properties and the hierarchy definition come
                // back null.
                allowing(rootDefinition).findDefinitionComponent(collectorPath, ComponentType.COLLECTOR_CONTENT);
                will(returnValue(collectorContentComponent));

                allowing(rootDefinition).findDefinitionComponent(collectorPath, ComponentType.TECHNOLOGY);
                will(returnValue(technologyComponent));

                allowing(rootDefinition).findDefinitionComponent(collectorPath, ComponentType.PROPERTIES);
                will(returnValue(null));

                allowing(rootDefinition).findDefinitionInHierarchy(collectorPath);
                will(returnValue(null));

                // An empty list means no ACTION definitions exist in the store.
                allowing(configurationStore).findDefinitionsByType(DefinitionType.ACTION);
                ret(Collections.emptyList());

                allowing(collectorContentComponent).getComponentType();
                will(returnValue(ComponentType.COLLECTOR_CONTENT));

                allowing(collectorContentComponent).setOwner(with(any(Definition.class)));

                allowing(collectorContentComponent).getErrorActions();
                will(returnValue(Collections.emptyMap()));

                // The collector content reports thread-safe.
                allowing(collectorContentComponent).isThreadsafe();
                will(returnValue(Boolean.TRUE));

                allowing(definitionProvider).findDefinitionComponent(collectorPath, ComponentType.TECHNOLOGY);
                will(returnValue(technologyComponent));

                allowing(mockMEOwner).getDomain();
                will(returnValue("domain"));

                // A null value means the "auxiliaryCompatible" encrypted property is unset on the
                // ME connection.
                allowing(meConnectionProperties).getEncryptedPropertyValue("auxiliaryCompatible");
                retNull();
            }});
        // Must come after the first block, because only that block allows the store and component
        // calls made here. It must also come before the second block, which hands this instance
        // out through findCollector.
        collector = new MeCollector(configurationStore, "collector");

        // Now allow expectations for mocking up the MonitoredEntity
        checking(new EnhancedExpectations()
        {{
                // Both Lucy features report disabled.
                allowing(lucyService).isHealthCheckEnabled();
                retFalse();

                allowing(lucyService).isMobileMonitoringEnabled();
                retFalse();

                allowing(configurationStore).findDefinitionByPath(mePath);
                will(returnValue(meDefinition));

                // A fresh DefinitionPath with the same text as techPath is matched through equals,
                // so this is the same lookup key as techPath. Every other new DefinitionPath in
                // these allowances relies on the same rule.
                allowing(configurationStore).findTemplateByTechnology(new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=sqlserver"));
                will(returnValue(null));

                allowing(configurationStore).findDefinitionByPath(techPath);
                ret(techPersistentDefinition);

                allowing(techPersistentDefinition).getComponent(ComponentType.TECHNOLOGY_CONTENT);
                ret(technologyContentComponent);

                // The ME definition exposes definitionProvider, so every ME-scoped component
                // lookup below is answered by that mock.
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

                // The ME technology reports Windows, "os/windows" and version 5.1, while getPath
                // still answers techPath.
                allowing(meTechnologyComponent).isWindows();
                will(returnValue(Boolean.TRUE));

                allowing(meTechnologyComponent).getTechnologyAndBrand();
                will(returnValue("os/windows"));

                allowing(meTechnologyComponent).getVersion(configurationStore);
                will(returnValue(5.1));

                allowing(eventService).fireEvent(with(any(ADKEvent.class)));

                // The table identifier joins ME "me", package "sqlserver" and procedure "proc"
                // from the paths above. Its single column "col" matches the procedure column.
                allowing(dataService).getTableColumnNames(new FixedIdentifier("me:sqlserver$proc"));
                will(returnValue(CollectionUtils.createList(new String[]{"col"})));

                // The technology maps to exactly one package. That package holds one connection
                // and one rule, the "_unplannedOutage" rule.
                allowing(mockMEOwner).getPackagesByTechnology(techPath);
                will(returnValue(CollectionUtils.createList(new PersistentDefinition[]{packageDefinition})));

                // Returns the collector built above. The reference is captured now, so a later
                // reassignment of the field is not seen.
                allowing(mockMEOwner).findCollector("collector");
                will(returnValue(collector));

                allowing(mockMEOwner).getProcedureResultHandler();
                will(returnValue(null));

                allowing(packageDefinition).getChildren(DefinitionType.CONNECTION);
                will(returnValue(CollectionUtils.createList(new PersistentDefinition[]{connectionDefinition})));
                allowing(packageDefinition).getChildren(DefinitionType.RULE);
                will(returnValue(CollectionUtils.createList(new Definition[]{unplannedOutageRuleDefinition})));

                allowing(unplannedOutageRuleDefinition).getComponent(ComponentType.RULE_CONTENT);
                will(returnValue(unplannedOutageRuleContent));
                allowing(unplannedOutageRuleDefinition).getDefinitionPath();
                will(returnValue(new DefinitionPath("/AGENT/PACKAGE=sqlserver/RULE=_unplannedOutage")));

                // The rule is operational, not boolean, not keyed, always enabled and not
                // internal, with an empty help keyword.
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

                // Returns whatever minimumRefreshInterval held when this block ran (0 by default).
                allowing(queryConfiguration).getMinimumRefreshInterval();
                will(returnValue(minimumRefreshInterval));

                // Every error code maps to no error action.
                allowing(queryConfiguration).getErrorAction(with(any(Integer.class)));
                will(returnValue(null));

                allowing(queryConfiguration).getProperty("timeout");
                // The query timeout property is the text "0".
                will(returnValue(new Property("timeout", "0")));

                allowing(connectionContentComponent).getComponentType();
                will(returnValue(ComponentType.CONNECTION_CONTENT));

                allowing(connectionContentComponent).setOwner(with(any(Definition.class)));

                allowing(connectionContentComponent).getCollectorName();
                will(returnValue("collector"));

                allowing(connectionContentComponent).getConnectionType();
                // The connection is of the AVAILABILITY type, and its collector name "collector"
                // resolves through findCollector.
                will(returnValue(ConnectionType.AVAILABILITY));

                allowing(connectionContentComponent).getIdleTimeoutMS();
                // 5 * 60 * 1000 = 300000 ms, a five-minute idle timeout. The long literal keeps
                // the product a long.
                will(returnValue(5 * 60 * 1000L));

                // The connection runs no procedures on connect or disconnect.
                allowing(connectionContentComponent).getOnConnectProcedures();
                retList();

                allowing(connectionContentComponent).getOnDisconnectProcedures();
                retList();

                // Of the ME's own components, only connection properties, technology, enabled and
                // SSR are answered with an object. SSR gives ssrComponent, which is null by
                // default. The rest return null.
                allowing(definitionProvider).findDefinitionComponent(mePath, ComponentType.ME_CONNECTION_PROPERTIES);
                will(returnValue(meConnectionProperties));

                allowing(definitionProvider).findDefinitionComponent(mePath, ComponentType.SSR);
                will(returnValue(ssrComponent));

                allowing(definitionProvider).findDefinitionComponent(mePath, ComponentType.TECHNOLOGY);
                will(returnValue(meTechnologyComponent));

                allowing(definitionProvider).findDefinitionComponent(mePath, ComponentType.ME_ENABLED);
                // Built as MEEnabledComponent(true), so the ME is treated as enabled.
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

                // Package children are also looked up under the ME path, with the package path
                // appended below /AGENT/MONITORED_ENTITY=me. These allowances answer those
                // ME-scoped copies.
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

                // Answers with procedureDefinition as it is when this block runs. That is null on
                // a first call with defineAProcedure false.
                allowing(definitionProvider).findDefinitionInHierarchy(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/PROCEDURE=proc"));
                will(returnValue(procedureDefinition));

                allowing(definitionProvider).findDefinitionInHierarchy(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/RULE=_unplannedoutage"));
                will(returnValue(null));

                // Of the rule's ME-scoped components, only content, thresholds, acknowledgement,
                // snoozes, enabled and ignored return objects. The rest return null.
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
                // The component is constructed once when the expectation is built. Every call then
                // returns that same instance, so state changed on it carries over between calls
                // within a test.
                will(returnValue(new RuleThresholdsComponent()));

                allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/RULE=_unplannedOutage"), ComponentType.RULE_ACKNOWLEDGEMENT);
                will(returnValue(new RuleAcknowledgementComponent(false)));

                allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/RULE=_unplannedOutage"), ComponentType.RULE_SNOOZES);
                will(returnValue(new RuleSnoozeComponent()));

                allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/RULE=_unplannedOutage"), ComponentType.RULE_ENABLED);
                will(returnValue(new RuleEnabledComponent(true)));

                allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/RULE=_unplannedOutage"), ComponentType.RULE_IGNORED);
                will(returnValue(new RuleIgnoredComponent()));

                // These allowances exist only when a procedure is requested. Without them, calls
                // on the procedure mocks have no allowance.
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
                    // There is one output column, "col", and one query, which refers to connection
                    // "conn" and command text "command".
                    will(returnValue(CollectionUtils.createList(new ProcedureColumn[]{procedureColumn})));
                    allowing(procedureContentComponent).getQueries();
                    will(returnValue(CollectionUtils.createList(new QueryConfiguration[]{queryConfiguration})));
                    allowing(procedureContentComponent).getDependentOnProcedures();
                    will(returnValue(Collections.emptyList()));
                    // A null key column means the procedure is not keyed.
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
                    // Always retains data and never saves to playback, SSR or Lucy, with a minimum
                    // persistence period of 0.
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
                    // The long-term history text limit is 0. No auxiliary connection is used and
                    // no RAC aggregation is done.
                    ret(0);
                    allowing(procedureContentComponent).isUsingAuxiliaryConnection();
                    retFalse();
                    allowing(procedureContentComponent).getRacAggregation();
                    retFalse();

                    allowing(procedureDefinition).getDisplayName();
                    will(returnValue("ProcedureDefinition"));

                    allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/PROCEDURE=proc"), ComponentType.PROPERTIES);
                    will(returnValue(null));

                    allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/PROCEDURE=proc"), ComponentType.PROCEDURE_SCHEDULE);
                    // Schedule built as ProcedureScheduleComponent(true, true, 1L) in
                    // mockupMEDefinition.
                    will(returnValue(procedureScheduleComponent));

                    allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/PROCEDURE=proc"), ComponentType.PROCEDURE_SSR);
                    will(returnValue(null));

                    allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/PROCEDURE=proc"), ComponentType.PROCEDURE_IGNORED);
                    will(returnValue(null));

                    allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/PROCEDURE=proc"), ComponentType.PROCEDURE_CONTENT);
                    will(returnValue(procedureContentComponent));

                    // The Lucy procedure, Lucy schedule and mobile monitoring components are all
                    // absent for the procedure.
                    allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/PROCEDURE=proc"), ComponentType.LUCY_PROCEDURE);
                    retNull();

                    allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/PROCEDURE=proc"), ComponentType.LUCY_SCHEDULE);
                    retNull();

                    allowing(definitionProvider).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver/PROCEDURE=proc"), ComponentType.PROCEDURE_MOBILE_MONITORING);
                    retNull();
                }
            }});
    }
}
