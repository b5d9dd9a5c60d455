package test.quest.adk.runtime.procedure;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.ConfigurationStoreImpl;
import com.raldaro.adk.configuration.component.ColumnExpression;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.LucyScheduleComponent;
import com.raldaro.adk.configuration.component.ProcedureArgument;
import com.raldaro.adk.configuration.component.ProcedureColumn;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.component.ProcedureDependency;
import com.raldaro.adk.configuration.component.ProcedureLTHComponent;
import com.raldaro.adk.configuration.component.ProcedureMobileMonitoringComponent;
import com.raldaro.adk.configuration.component.ProcedureScheduleComponent;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.QueryConfiguration;
import com.raldaro.adk.configuration.component.Relationship;
import com.raldaro.adk.configuration.component.RelationshipType;
import com.raldaro.adk.configuration.component.RuleActionsComponent;
import com.raldaro.adk.configuration.component.RuleContentComponent;
import com.raldaro.adk.configuration.component.RuleEnabledComponent;
import com.raldaro.adk.configuration.component.RuleExclusionsComponent;
import com.raldaro.adk.configuration.component.RuleSnoozeComponent;
import com.raldaro.adk.configuration.component.RuleThresholdsComponent;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.component.TriggerAlarmConfiguration;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.ColumnDataTypeLocator;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.data.column.AbstractIdentifier;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.expression.ExpressionFactory;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.me.State;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureDefinition;
import com.raldaro.adk.runtime.procedure.ProcedureException;
import com.raldaro.adk.runtime.procedure.ProcedureExecutionKey;
import com.raldaro.adk.runtime.procedure.ProcedureOwner;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.ProcedureResultHandler;
import com.raldaro.adk.runtime.procedure.Query;
import com.raldaro.adk.runtime.procedure.RateReExecution;
import com.raldaro.adk.runtime.procedure.RuleEvaluation;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleType;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.runtime.service.email.EmailService;
import com.raldaro.adk.runtime.service.event.ADKEventHandler;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.runtime.service.event.EventType;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.runtime.service.snmp.SnmpService;
import com.raldaro.adk.util.Filter;
import com.raldaro.adk.util.ReflectLib;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.i18n.I18n;
import com.raldaro.adk.util.security.Role;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hamcrest.Description;
import org.jmock.Expectations;
import org.jmock.api.Action;
import org.jmock.api.Invocation;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * Tests for com.raldaro.adk.runtime.procedure.Procedure
 *
 */
public class ProcedureTest extends MockBaseClass implements ProcedureOwner
{
    /**
     * Path of procedure p1 inside the package at pkgDefPath. init stores p1's definition in
     * defProv under this path, and testConfigUpdate, testGetProperty and testGetKeyColumnName
     * build their ProcedureDefinition from it. Its last segment is the procedure name that
     * testGetKeyColumnName expects as the prefix of the qualified key column, giving "p1.key".
     */
    private DefinitionPath procDefPath = new DefinitionPath( "/AGENT/PACKAGE=windows/PROCEDURE=p1" );
    /**
     * Parent package of procDefPath. init gives it the horse and sheep properties, which
     * testGetProperty reaches when the procedure's own properties lack a name: "horse" resolves to
     * "neigh" even though the mocked owner answers null for it.
     */
    private DefinitionPath pkgDefPath = new DefinitionPath( "/AGENT/PACKAGE=windows" );
    /**
     * Technology path that the mocked owners in testConfigUpdate and mockStuff return from
     * getTechnologyPath. init and testConfigUpdate give each query a TechnologyComponent built on
     * this same path, so the owner's technology and the queries' technology are the same path.
     */
    private DefinitionPath techPath = new DefinitionPath( "/TECHNOLOGY=os/TECHNOLOGY=windows" );
    /**
     * Agent-type provider that init fills before every test. JUnit creates a new instance of the
     * test class for each test method, so every test starts from a provider holding only what init
     * and that test add.
     */
    private DefinitionProvider defProv =
            new DefinitionProvider( null, DefinitionType.AGENT, null );

    /**
     * Runs once before any test of the class. Both steps set process-wide static state, so they
     * affect every test: the I18n singleton is initialized and AbstractIdentifier gets the locator
     * that reports DataType.STRING for any identifier.
     */
    @BeforeClass
    public static void initClass() {
        I18n.getInstance().initialize();
        AbstractIdentifier.setColumnDataTypeLocator(new SimpleColumnDataTypeLocator());
    }

    /**
     * Builds the definitions used by testConfigUpdate, testGetProperty and testGetKeyColumnName: a
     * package with properties and a technology component, two rules that name p1 as their trigger
     * procedure, and p1 itself with content, properties, schedule and LTH components. It then
     * creates the data service mock that the rate tests also reuse.
     */
    @Before
    public void init() throws ADKException
    {
        // Package-level properties. testGetProperty reads "horse" through the procedure, so
        // "neigh" can only come from here, because mockStuff makes the owner answer null for that
        // name.
        Property[] packagePropertiesArray = new Property[] {
            new Property( "horse", "neigh" ),
            new Property( "sheep", "baa" ) };

        PropertiesComponent pc = new PropertiesComponent( packagePropertiesArray );
        TechnologyComponent tc = new TechnologyComponent();
        PersistentDefinition pkgPersistentDefinition = new PersistentDefinition( pkgDefPath );
        pkgPersistentDefinition.setComponent( pc );
        pkgPersistentDefinition.setComponent( tc );
        // The package must be in the provider before the procedure definition under it is added
        // and before any ProcedureDefinition is built from defProv.
        defProv.addDefinition( pkgPersistentDefinition );

        // Two dependencies, p2 and p3, each with the long value that ProcedureDependency takes.
        // They become the procedures list of the content component built below.
        final List<ProcedureDependency> procedures = new ArrayList<ProcedureDependency>();
        procedures.add( new ProcedureDependency( new DefinitionPath( "/AGENT/PACKAGE=windows/PROCEDURE=p2" ), 2002L ) );
        procedures.add( new ProcedureDependency( new DefinitionPath( "/AGENT/PACKAGE=windows/PROCEDURE=p3" ), 111L ) );

        // createRuleDefinition only builds the rule definition, so each one is added to defProv
        // here. Both rules name procDefPath as their trigger procedure, and their paths are
        // collected into the rules list handed to the content component.
        PersistentDefinition rule1Defn = createRuleDefinition( "windows", "r1", procDefPath );
        defProv.addDefinition( rule1Defn );

        PersistentDefinition rule2Defn = createRuleDefinition( "windows", "r2", procDefPath );
        defProv.addDefinition( rule2Defn );

        List<DefinitionPath> rules = new ArrayList<DefinitionPath>();
        rules.add( rule1Defn.getDefinitionPath() );
        rules.add( rule2Defn.getDefinitionPath() );

        // Two procedure columns, a BOOLEAN "name" and a DATE "date", built with the same six
        // trailing flags.
        final List<ProcedureColumn> columns = new ArrayList<ProcedureColumn>();
        columns.add( new ProcedureColumn( "name", DataType.BOOLEAN, true, true, false, false, false, false ) );
        columns.add( new ProcedureColumn( "date", DataType.DATE, true, true, false, false, false, false ) );

        // Arguments are keyed by the same string as the name given to each ProcedureArgument.
        // "name" is BOOLEAN with default "xx" and its first flag set, and "dog" is DOUBLE with
        // default "woof" and both flags clear.
        Map<String, Argument> arguments = new HashMap<String, Argument>();
        arguments.put( "name", new ProcedureArgument( "name", DataType.BOOLEAN, "xx", true, false ) );
        arguments.put( "dog", new ProcedureArgument( "dog", DataType.DOUBLE, "woof", false, false ) );

        List<Property> properiesList = new ArrayList<Property>();

        // Two query configurations that differ only in the callable name. testConfigUpdate runs
        // the first by passing "callable" to executeCallableQuery. Both share the same empty
        // property list and a TechnologyComponent on techPath.
        List<QueryConfiguration> queryList = new ArrayList<QueryConfiguration>();
        queryList.add( new QueryConfiguration( "connectionName", false, 0, "callable", "0", "commandText", new TechnologyComponent( techPath ), new ArrayList(), new HashMap(), new ArrayList(), new ArrayList(), properiesList ) );
        queryList.add( new QueryConfiguration( "connectionName", false, 0, "callable2", "0", "commandText", new TechnologyComponent( techPath ), new ArrayList(), new HashMap(), new ArrayList(), new ArrayList(), properiesList ) );

        // Trigger alarm entries for rules r1 and r2. They share the HOST_TO relationship type and
        // ON_SEVERITY_MATCH mode and differ in severity (HIGH for r1, LOW for r2).
        final List<TriggerAlarmConfiguration> triggerAlarms = new ArrayList<TriggerAlarmConfiguration>();
        triggerAlarms.add( new TriggerAlarmConfiguration( new DefinitionPath( "/AGENT/PACKAGE=windows/RULE=r1" ), RelationshipType.HOST_TO, Severity.HIGH, ExecuteMode.ON_SEVERITY_MATCH ) );
        triggerAlarms.add( new TriggerAlarmConfiguration( new DefinitionPath( "/AGENT/PACKAGE=windows/RULE=r2" ), RelationshipType.HOST_TO, Severity.LOW, ExecuteMode.ON_SEVERITY_MATCH ) );

        // The fifth argument, "key", is the value testGetKeyColumnName expects from
        // getKeyColumnName. In this call the fifteenth argument is false, while testSkipQuery
        // passes true in the same position to test a procedure that has no queries.
        ProcedureContentComponent pcc =
                new ProcedureContentComponent(
                        "help", true, procedures, rules, "key", "key",
                            Role.NONE, null, columns, arguments,
                            queryList, triggerAlarms, 0L, true, false, false, false, null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false );

        // Procedure definition for p1. testGetProperty expects the "Procedure1" display name set
        // here to come back for the property name "displayName".
        PersistentDefinition procPersistentDefinition =
                new PersistentDefinition( procDefPath );
        procPersistentDefinition.setDisplayName( "Procedure1" );
        // Procedure-level properties. testGetProperty expects "dog" and "cat" to resolve to these
        // values, and mockStuff allows no owner.getProperty call for either name.
        Property[] procedurePropertiesArray = new Property[] {
            new Property( "dog", "woof" ),
            new Property( "cat", "meow" ) };

        procPersistentDefinition.setComponent( new PropertiesComponent( procedurePropertiesArray ) );

        // The content, schedule and LTH components are all set before the definition is added.
        // testConfigUpdate later marks PROCEDURE_SCHEDULE and PROCEDURE_SSR as needing update, and
        // those updates reach the owner as a ProcedureScheduleComponent and a
        // ProcedureLTHComponent, as the owner interface's parameter types show.
        procPersistentDefinition.setComponent( pcc );
        procPersistentDefinition.setComponent( new ProcedureScheduleComponent() );
        procPersistentDefinition.setComponent( new ProcedureLTHComponent() );
        defProv.addDefinition( procPersistentDefinition );

        // The data service mock is kept in a field so later tests can add their own expectations
        // to it. tableExists is allowed any number of times with any identifier and answers true
        // through EnhancedExpectations' retTrue. ExpressionFactory is a singleton, so setting the
        // service here makes it visible to expressions created in any test.
        dataService = context.mock(DataService.class);
        checking(new EnhancedExpectations(){{
            allowing(dataService).tableExists(with(any(Identifier.class)));
            retTrue();
        }});
        ExpressionFactory.getInstance().setDataService(dataService);
    }

    /**
     * Builds a Procedure over defProv, runs a callable query, and then applies three configuration
     * updates in turn: SSR, schedule and content. It checks that a schedule update calls the
     * owner's updateProcedureScheduling exactly once with p1's path, and that a content update
     * deregisters the trigger alarm handler from the event service exactly once.
     */
    @Test
    public void testConfigUpdate() throws ADKException
    {
        // Re-adds the package, rules and procedure at the same paths init used, this time with
        // empty PropertiesComponents. Apart from the properties, the definitions match init's.
        PropertiesComponent pc = new PropertiesComponent();
        TechnologyComponent tc = new TechnologyComponent();
        PersistentDefinition pkgPersistentDefinition = new PersistentDefinition( pkgDefPath );
        pkgPersistentDefinition.setComponent( pc );
        pkgPersistentDefinition.setComponent( tc );
        defProv.addDefinition( pkgPersistentDefinition );

        final List<ProcedureDependency> procedures = new ArrayList<ProcedureDependency>();
        procedures.add( new ProcedureDependency( new DefinitionPath( "/AGENT/PACKAGE=windows/PROCEDURE=p2" ), 2002L ) );
        procedures.add( new ProcedureDependency( new DefinitionPath( "/AGENT/PACKAGE=windows/PROCEDURE=p3" ), 111L ) );

        PersistentDefinition rule1Defn = createRuleDefinition( "windows", "r1", procDefPath );
        defProv.addDefinition( rule1Defn );

        PersistentDefinition rule2Defn = createRuleDefinition( "windows", "r2", procDefPath );
        defProv.addDefinition( rule2Defn );

        List<DefinitionPath> rules = new ArrayList<DefinitionPath>();

        rules.add( rule1Defn.getDefinitionPath()  );
        rules.add( rule2Defn.getDefinitionPath()  );

        final List<ProcedureColumn> columns = new ArrayList<ProcedureColumn>();
        columns.add( new ProcedureColumn( "name", DataType.BOOLEAN, true, true, false, false, false, false ) );
        columns.add( new ProcedureColumn( "date", DataType.DATE, true, true, false, false, false, false ) );

        Map<String, Argument> arguments = new HashMap<String, Argument>();
        arguments.put( "name", new ProcedureArgument( "name", DataType.BOOLEAN, "xx", true, false ) );
        arguments.put( "dog", new ProcedureArgument( "dog", DataType.DOUBLE, "woof", false, false ) );

        List<Property> properiesList = new ArrayList<Property>();

        List<QueryConfiguration> queryList = new ArrayList<QueryConfiguration>();
        queryList.add( new QueryConfiguration( "connectionName", false, 0, "callable", "0", "commandText", new TechnologyComponent( techPath ), new ArrayList(), new HashMap(), new ArrayList(), new ArrayList(), properiesList ) );
        queryList.add( new QueryConfiguration( "connectionName", false, 0, "callable2", "0", "commandText", new TechnologyComponent( techPath ), new ArrayList(), new HashMap(), new ArrayList(), new ArrayList(), properiesList ) );

        final List<TriggerAlarmConfiguration> triggerAlarms = new ArrayList<TriggerAlarmConfiguration>();
        triggerAlarms.add( new TriggerAlarmConfiguration( new DefinitionPath( "/AGENT/PACKAGE=windows/RULE=r1" ), RelationshipType.HOST_TO, Severity.HIGH, ExecuteMode.ON_SEVERITY_MATCH ) );
        triggerAlarms.add( new TriggerAlarmConfiguration( new DefinitionPath( "/AGENT/PACKAGE=windows/RULE=r2" ), RelationshipType.HOST_TO, Severity.LOW, ExecuteMode.ON_SEVERITY_MATCH ) );

        ProcedureContentComponent pcc =
                new ProcedureContentComponent(
                        "help", true, procedures, rules, "key", "key",
                            Role.NONE, null, columns, arguments,
                            queryList, triggerAlarms, 0L, true, false, false, false,  null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false );

        PersistentDefinition procPersistentDefinition =
                new PersistentDefinition( procDefPath );
        procPersistentDefinition.setDisplayName( "Procedure1" );
        procPersistentDefinition.setComponent( new PropertiesComponent() );
        procPersistentDefinition.setComponent( pcc );
        procPersistentDefinition.setComponent( new ProcedureScheduleComponent() );        
        procPersistentDefinition.setComponent( new ProcedureLTHComponent() );
        defProv.addDefinition( procPersistentDefinition );

        // This local owner hides the procedureOwner field. Its expectations are declared in two
        // stages, before and after the Procedure is constructed.
        final ProcedureOwner procedureOwner = context.mock(ProcedureOwner.class);
        final EventService mockEventService = context.mock(EventService.class);
        ExpressionFactory.getInstance().setDataService(dataService);

        // These allowances cover the calls made while the Procedure is constructed. Because
        // getEventService returns mockEventService, registering the trigger alarms handler for
        // ALARM_EVENT reaches that mock, which ignores the registration.
        context.checking(new Expectations() {{
            allowing(procedureOwner).getMonitoredEntityName(); will( returnValue("test") );
            allowing(procedureOwner).getDataService(); will( returnValue(dataService) );
            allowing(dataService).getTableColumnNames(with(any(Identifier.class))); will( returnValue(Collections.emptyList()));
            ignoring(procedureOwner).getProcedureOwnersPath();
            ignoring(procedureOwner).getRelationships(RelationshipType.HOST_TO);
            ignoring(procedureOwner).getEventService(); will( returnValue(mockEventService) );
            allowing(procedureOwner).getTechnologyPath(); will( returnValue(techPath) );
            // Each rule path is mapped to the same path with MONITORED_ENTITY=test inserted,
            // matching the "test" name returned by getMonitoredEntityName. Only these two exact
            // rule paths are allowed, so any other path passed to toPathWithME would be an
            // unexpected invocation.
            allowing(procedureOwner).toPathWithME(new DefinitionPath("/AGENT/PACKAGE=windows/RULE=r1")); will( returnValue( new DefinitionPath("/AGENT/MONITORED_ENTITY=test/PACKAGE=windows/RULE=r1") ) );
            allowing(procedureOwner).toPathWithME(new DefinitionPath("/AGENT/PACKAGE=windows/RULE=r2")); will( returnValue( new DefinitionPath("/AGENT/MONITORED_ENTITY=test/PACKAGE=windows/RULE=r2") ) );
            // A null timeout property is allowed here, while the rate tests answer "1500" for the
            // same name.
            allowing(procedureOwner).getProperty("timeout"); will(returnValue(null));
            ignoring(mockEventService).registerEventHandler(
                    with(any(Procedure.TriggerAlarmsHandler.class)), with(same(EventType.ALARM_EVENT)));
            // These two allowances have no will clause, so jMock answers with its own default
            // value for the return type.
            allowing(procedureOwner).getTechnologyVersionComparator();
            allowing(procedureOwner).getTechnologyVersion();
        }});

        ProcedureDefinition procRuntimeDefinition =
            new ProcedureDefinition( defProv, procDefPath );
        // Constructed only after the first expectation block, so every owner call made during
        // construction is already allowed.
        Procedure procedure = new Procedure( procRuntimeDefinition, procedureOwner, defProv );

        // Added after construction because these calls come from the query run and the SSR update
        // that follow: alarm raising with any rule and alarm, an available monitored entity, and
        // SSR rescheduling with any path and LTH component.
        context.checking(new Expectations() {{
           allowing(procedureOwner).raiseAlarm(with(any(Rule.class)), with(any(Alarm.class)), with(any(Boolean.class)));
            allowing(procedureOwner).isMonitoredEntityAvailable(); will(returnValue(Boolean.TRUE) );
           allowing(procedureOwner).updateSSRProcedureScheduling(with(any(DefinitionPath.class)), with(any(ProcedureLTHComponent.class)));
        }});

        // Runs the query named "callable" with empty arguments, 0, re-execution disallowed and
        // -1L. It runs before any configuration update.
        procedure.executeCallableQuery( "callable", Arguments.EMPTY_ARGUMENTS, 0, RateReExecution.DISALLOWED, -1L );
        // The test accessor marks PROCEDURE_SSR as changed, so the following apply re-reads that
        // component type from the provider. The owner call it leads to is covered by the
        // updateSSRProcedureScheduling allowance declared above.
        procRuntimeDefinition.getTestAccessorForRuntimeDefinition().setTypeRequiringUpdate(ComponentType.PROCEDURE_SSR);
        procRuntimeDefinition.updateComponentsFromProviderAndApply();

        // change procedure schedule and ensure we call the procedureOwner.updateProcedureScheduling method          
        procRuntimeDefinition.getTestAccessorForRuntimeDefinition().setTypeRequiringUpdate(ComponentType.PROCEDURE_SCHEDULE);
        // oneOf requires exactly one call whose path equals procDefPath. A second call fails at
        // once, and a missing call is reported when the mock context is checked.
        // isMonitoredEntityAvailable is allowed again alongside it.
        context.checking(new Expectations() {{
            oneOf(procedureOwner ).updateProcedureScheduling(with( equal(procDefPath) ), with(any(ProcedureScheduleComponent.class) ) );
            allowing(procedureOwner).isMonitoredEntityAvailable(); will(returnValue(Boolean.TRUE) );
        }});
        // This apply must come after the oneOf expectation above. Nothing earlier allows
        // updateProcedureScheduling, so the schedule update would otherwise be an unexpected
        // invocation.
        procRuntimeDefinition.updateComponentsFromProviderAndApply();
        // Runs the same query again after the schedule change, with the same arguments as the
        // first run.
        procedure.executeCallableQuery( "callable", Arguments.EMPTY_ARGUMENTS, 0, RateReExecution.DISALLOWED, -1L  );

        // Marks PROCEDURE_CONTENT as changed. The apply that follows must deregister the trigger
        // alarms handler exactly once from the event service that construction registered it with.
        procRuntimeDefinition.getTestAccessorForRuntimeDefinition().setTypeRequiringUpdate(ComponentType.PROCEDURE_CONTENT);
        context.checking(new Expectations() {{
            // ensure that the trigger alarm handler gets de-registered with the Event service                
            oneOf(mockEventService).deregisterEventHandler(with(any(Procedure.TriggerAlarmsHandler.class) ));
        }});        
        procRuntimeDefinition.updateComponentsFromProviderAndApply();
        
    }

    /**
     * Builds an enabled THRESHOLD rule at /AGENT/PACKAGE=<pkgName>/RULE=<ruleName> whose content
     * names triggerProc and uses ON_SEVERITY_CHANGE mode. Actions, exclusions and thresholds are
     * empty components. For example, pkgName "pkg" and ruleName "r1" give
     * /AGENT/PACKAGE=pkg/RULE=r1. The definition is only returned, so callers must add it to a
     * provider or the root definition themselves.
     */
    private PersistentDefinition createRuleDefinition( final String pkgName, final String ruleName,
        final DefinitionPath triggerProc ) throws ADKException {

        DefinitionPath rulePath = new DefinitionPath( "/AGENT/PACKAGE=" + pkgName + "/RULE=" + ruleName );
        PersistentDefinition ruleDefn = new PersistentDefinition( rulePath );
        ruleDefn.setComponent( new RuleActionsComponent() );
        ruleDefn.setComponent( new RuleContentComponent( RuleType.THRESHOLD, "help", ExecuteMode.ON_SEVERITY_CHANGE,
            false, false, triggerProc, false, null, null, null, null, null, null, null, false ) );
        ruleDefn.setComponent( new RuleEnabledComponent( true ) );
        ruleDefn.setComponent( new RuleExclusionsComponent() );
        ruleDefn.setComponent( new RuleThresholdsComponent() );

        return ruleDefn;
    }

    /**
     * A procedure whose single query carries a rate() expression, with no earlier result
     * available, is expected to save two results to history during one execute call. Unlike the
     * tests built on init's data, this one and the rate tests after it build their tree in a
     * ConfigurationStoreImpl root.
     */
    @Test
    public void testRatesAndDeltasDoesReExecute() throws ADKException
    {
        // The procedure definition is added to the package definition, and the package is added to
        // the store's root, so the procedure can be found from the root at procPath.
        ConfigurationStore configurationStoreImpl = new ConfigurationStoreImpl();
        PersistentDefinition procedurePersistentDefinition =
                new PersistentDefinition( new DefinitionPath( "/AGENT/PACKAGE=SQLServer/PROCEDURE=test" ) );
        PersistentDefinition packagePersistentDefinition =
            new PersistentDefinition( new DefinitionPath( "/AGENT/PACKAGE=SQLServer" ) );

        configurationStoreImpl.getRootDefinition().addDefinition( packagePersistentDefinition );
        packagePersistentDefinition.addDefinition( procedurePersistentDefinition );

        // A separate DefinitionPath equal to the procedure definition's path. ProcedureDefinition
        // resolves the procedure from the root through it.
        DefinitionPath procPath = new DefinitionPath( "/AGENT/PACKAGE=SQLServer/PROCEDURE=test" );
        // The dependencies are p1 and p2. Their _exit column histories are the ones mocked further
        // down.
        final List<ProcedureDependency> procedures = new ArrayList<ProcedureDependency>();
        procedures.add( new ProcedureDependency( new DefinitionPath( "/AGENT/PACKAGE=windows/PROCEDURE=p1" ), 2002L ) );
        procedures.add( new ProcedureDependency( new DefinitionPath( "/AGENT/PACKAGE=windows/PROCEDURE=p2" ), 111L ) );

        List<DefinitionPath> rules = new ArrayList<DefinitionPath>();

        final List<ProcedureColumn> columns = new ArrayList<ProcedureColumn>();
        columns.add( new ProcedureColumn( "name", DataType.BOOLEAN, true, true, false, false, false, false ) );
        columns.add( new ProcedureColumn( "date", DataType.DATE, true, true, false, false, false, false ) );

        Map<String, Argument> arguments = new HashMap<String, Argument>();
        arguments.put( "name", new ProcedureArgument( "name", DataType.BOOLEAN, "xx", true, false ) );
        arguments.put( "dog", new ProcedureArgument( "dog", DataType.DOUBLE, "woof", false, false ) );

        List<QueryConfiguration> queryList = new ArrayList<QueryConfiguration>();

        // One rates expression that computes column "test" as "rate()". It is the input that
        // separates this test from testRatesAndDeltasDoesntReExecute1, which uses "notArate()".
        List<ColumnExpression> ratesExpressions = new ArrayList<ColumnExpression>();
        ratesExpressions.add( new ColumnExpression("test", "rate()") );
        QueryConfiguration queryConfig = new QueryConfiguration( "connectionName", false, 0, null, "0", "commandText",
                new TechnologyComponent( new DefinitionPath( "/AGENT/TECHNOLOGY=database/TECHNOLOGY=SQLServer/TECHNOLOGY=2003" ) ),
                new ArrayList(), new HashMap(), ratesExpressions, new ArrayList(), new ArrayList() );
        // The query configuration and, below, the content component are committed before use.
        // init's components are not committed.
        queryConfig.commit();
        queryList.add( queryConfig );

        final List<TriggerAlarmConfiguration> triggerRules = new ArrayList<TriggerAlarmConfiguration>();
        triggerRules.add( new TriggerAlarmConfiguration( new DefinitionPath( "/AGENT/PACKAGE=windows/RULE=r1" ), RelationshipType.HOST_TO, Severity.HIGH, ExecuteMode.ON_SEVERITY_MATCH ) );
        triggerRules.add( new TriggerAlarmConfiguration( new DefinitionPath( "/AGENT/PACKAGE=windows/RULE=r2" ), RelationshipType.HOST_TO, Severity.LOW, ExecuteMode.ON_SEVERITY_MATCH ) );


        ProcedureContentComponent procContentComp =
                new ProcedureContentComponent(
                        "help", true, procedures, rules, "key", "key",
                            Role.NONE, null, columns, arguments,
                            queryList, triggerRules, 0L, true, false, false, false,  null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false );
        procContentComp.commit();

        procedurePersistentDefinition.setComponent( procContentComp );
        procedurePersistentDefinition.setComponent( new ProcedureLTHComponent() );
        procedurePersistentDefinition.setComponent( new ProcedureScheduleComponent() );

        ProcedureDefinition procedureDefinition =
            new ProcedureDefinition( configurationStoreImpl.getRootDefinition(), procPath );
        // The result handler mock has no expectations, so any call made to it during execute would
        // be reported as unexpected.
        ProcedureResultHandler procResultHandler = context.mock( ProcedureResultHandler.class );
        // Assigned to the field because the Expectations block refers to verComp. Here the
        // comparator reaches the Procedure through procOwner's getTechnologyVersionComparator, not
        // through this class.
        verComp = context.mock(TechnologyComponent.TechnologyVersionComparator.class);
        ExpressionFactory.getInstance().setDataService(dataService);

        ProcedureOwner procOwner = context.mock(ProcedureOwner.class);
        // The monitored-entity path is a mock. toPathWithME returns it for any input, and it
        // reports containing a MONITORED_ENTITY segment.
        DefinitionPath mePath = context.mock(DefinitionPath.class);
        EventService eventService = context.mock(EventService.class);
        ProcedureResult procResult = context.mock( ProcedureResult.class );
        // Both mocks have the same type, and jMock requires distinct names for mocks of the same
        // type, so each gets an explicit name.
        ColumnHistory p1ColumnHistory = mock(ColumnHistory.class, "p1ColumnHistory");
        ColumnHistory p2ColumnHistory = mock(ColumnHistory.class, "p2ColumnHistory");
        Column exitColumn = mock(Column.class, "exitColumn");
        final List<String> colNames = new ArrayList<String>();
        colNames.add( "col" );
        // EnhancedExpectations is used here for its ret(...) shorthand in the column history
        // section.
        context.checking(new EnhancedExpectations() {{
            allowing(verComp).compare(with(any(TechnologyComponent.class)),with(any(TechnologyComponent.class))); will( new TechnologyCompareAction() );
            allowing(verComp).isBrand(with(any(TechnologyComponent.class))); will( new TechnologyIsBrandAction() );
            allowing(procOwner).getMonitoredEntityName();       will(returnValue("monEn"));
            allowing(procOwner).getProperty("timeout");                will(returnValue("1500"));
            allowing(procOwner).getTechnologyVersionComparator(); will(returnValue(verComp));
            allowing(procOwner).toPathWithME(with(any(DefinitionPath.class))); will(returnValue(mePath));
            allowing(mePath).containsType(DefinitionType.MONITORED_ENTITY); will(returnValue(true));
            allowing(mePath).toPathWithType(DefinitionType.AGENT, DefinitionType.MONITORED_ENTITY, "monEn");
            allowing(procOwner).getRelationships(RelationshipType.HOST_TO); will(returnValue(new ArrayList<Relationship>()));
            allowing(procOwner).getEventService(); will(returnValue(eventService));
            // TriggerAlarmsHandler one
            allowing(eventService).registerEventHandler(with(any(ADKEventHandler.class)), with(any(EventType.class)));
            // No earlier result exists for any execution key, so execute has no stored result to
            // fall back on.
            allowing(procOwner).getLatestProcedureResult(with(any(ProcedureExecutionKey.class))); will(returnValue(null));
            // Two oneOf entries with the same matchers add up to exactly two saveResultToHistory
            // calls for the whole test. A third call would be unexpected.
            oneOf(procOwner).saveResultToHistory(with(any(ProcedureResult.class)), with(any(Procedure.class)), with(any(Arguments.class)));
            // 1000L * 60 * 10 = 600000, a finish time ten minutes after the epoch.
            allowing(procResult).getFinishTime(); will(returnValue(1000L * 60 * 10));
            allowing(procOwner).getTechnologyPath(); will(returnValue(new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=SQLServer/TECHNOLOGY=2003")));
            allowing(procOwner).getTechnologyVersion(); will(returnValue(0.0));
            oneOf(procOwner).saveResultToHistory(with(any(ProcedureResult.class)), with(any(Procedure.class)), with(any(Arguments.class)));

            allowing(dataService).getTableColumnNames(with(any(Identifier.class))); will(returnValue(colNames));
            allowing(dataService).getColumnHistory(with(any(Identifier.class)), with(any(Arguments.class)));
            will(returnValue(null));

            // The exact _exit identifiers of dependencies p1 and p2, with empty arguments, each
            // map to their own history. Each history reports size 1 and returns exitColumn as its
            // last column.
            allowing(procOwner).getColumnHistory(new FixedIdentifier("monen", "windows", "p1", "_exit"), Arguments.EMPTY_ARGUMENTS);
            will(returnValue(p1ColumnHistory));
            allowing(procOwner).getColumnHistory(new FixedIdentifier("monen", "windows", "p2", "_exit"), Arguments.EMPTY_ARGUMENTS);
            will(returnValue(p2ColumnHistory));

            allowing(p1ColumnHistory).size(); ret(1);
            allowing(p2ColumnHistory).size(); ret(1);

            allowing(p1ColumnHistory).getLastColumn(); ret(exitColumn);
            allowing(p2ColumnHistory).getLastColumn(); ret(exitColumn);

            // The exit column reports long value 0 at index 0, and its timestamp is read from the
            // clock once, when this expectation is built.
            allowing(exitColumn).getLongValue(with(0)); ret(0L);
            allowing(exitColumn).getTimeStamp(); ret(System.currentTimeMillis());

            // Clearing the PROCEDURE_EXECUTION_FAILURE alarm is allowed only with a KeyPair equal
            // to ("test", "test").
            allowing(procOwner).clearOperationalAlarm(OperationalRuleType.PROCEDURE_EXECUTION_FAILURE, new KeyPair("test", "test"));
        }});
        Procedure procedure = new Procedure( procedureDefinition, procOwner, configurationStoreImpl.getRootDefinition() );

        long startTime = System.currentTimeMillis();
        // The overriding finish time is 50 ms before the recorded start. Rule evaluation is
        // skipped, failures are noisy and rate re-execution is allowed.
        procedure.execute( Arguments.EMPTY_ARGUMENTS, Boolean.FALSE, procResultHandler, startTime - 50, null, RuleEvaluation.SKIPPED, Failure.IS_NOISY, RateReExecution.ALLOWED, 0L, -1L);
        long duration = System.currentTimeMillis() - startTime;
        assertTrue( "executed too fast to have done two executions; took only " + TimeUtils.toPrettyDuration(duration, true), duration-1000+5000 >= 0);
    }

    /**
     * Same set-up as testRatesAndDeltasDoesReExecute except for three inputs: the expression is
     * "notArate()", an earlier result is returned, and the overriding finish time lies after the
     * start. The single execution is expected to finish in under a second.
     */
    @Test
    public void testRatesAndDeltasDoesntReExecute1() throws ADKException
    {
        ConfigurationStore configurationStoreImpl = new ConfigurationStoreImpl();
        PersistentDefinition procedurePersistentDefinition =
                new PersistentDefinition( new DefinitionPath( "/AGENT/PACKAGE=SQLServer/PROCEDURE=test" ) );
        PersistentDefinition packagePersistentDefinition =
            new PersistentDefinition( new DefinitionPath( "/AGENT/PACKAGE=SQLServer" ) );

        configurationStoreImpl.getRootDefinition().addDefinition( packagePersistentDefinition );
        packagePersistentDefinition.addDefinition( procedurePersistentDefinition );

        DefinitionPath procPath = new DefinitionPath( "/AGENT/PACKAGE=SQLServer/PROCEDURE=test" );
        final List<ProcedureDependency> procedures = new ArrayList<ProcedureDependency>();
        procedures.add( new ProcedureDependency( new DefinitionPath( "/AGENT/PACKAGE=windows/PROCEDURE=p1" ), 2002L ) );
        procedures.add( new ProcedureDependency( new DefinitionPath( "/AGENT/PACKAGE=windows/PROCEDURE=p2" ), 111L ) );

        List<DefinitionPath> rules = new ArrayList<DefinitionPath>();

        final List<ProcedureColumn> columns = new ArrayList<ProcedureColumn>();
        columns.add( new ProcedureColumn( "name", DataType.BOOLEAN, true, true, false, false, false, false ) );
        columns.add( new ProcedureColumn( "date", DataType.DATE, true, true, false, false, false, false ) );

        Map<String, Argument> arguments = new HashMap<String, Argument>();
        arguments.put( "name", new ProcedureArgument( "name", DataType.BOOLEAN, "xx", true, false ) );
        arguments.put( "dog", new ProcedureArgument( "dog", DataType.DOUBLE, "woof", false, false ) );

        List<QueryConfiguration> queryList = new ArrayList<QueryConfiguration>();

        List<ColumnExpression> ratesExpressions = new ArrayList<ColumnExpression>();
        // The only expression is not rate(), which is the main input that differs from the rate()
        // tests.
        ratesExpressions.add( new ColumnExpression("test", "notArate()") );
        QueryConfiguration queryConfig = new QueryConfiguration( "connectionName", false, 0, null, "0", "commandText",
                new TechnologyComponent( new DefinitionPath( "/AGENT/TECHNOLOGY=database/TECHNOLOGY=SQLServer/TECHNOLOGY=2003" ) ),
                new ArrayList(), new HashMap(), ratesExpressions, new ArrayList(), new ArrayList() );
        queryConfig.commit();
        queryList.add( queryConfig );

        final List<TriggerAlarmConfiguration> triggerRules = new ArrayList<TriggerAlarmConfiguration>();
        triggerRules.add( new TriggerAlarmConfiguration( new DefinitionPath( "/AGENT/PACKAGE=windows/RULE=r1" ), RelationshipType.HOST_TO, Severity.HIGH, ExecuteMode.ON_SEVERITY_MATCH ) );
        triggerRules.add( new TriggerAlarmConfiguration( new DefinitionPath( "/AGENT/PACKAGE=windows/RULE=r2" ), RelationshipType.HOST_TO, Severity.LOW, ExecuteMode.ON_SEVERITY_MATCH ) );


        ProcedureContentComponent procContentComp =
                new ProcedureContentComponent(
                        "help", true, procedures, rules, "key", "key",
                            Role.NONE, null, columns, arguments,
                            queryList, triggerRules, 0L, true, false, false, false,  null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false );
        procContentComp.commit();

        procedurePersistentDefinition.setComponent( procContentComp );
        procedurePersistentDefinition.setComponent( new ProcedureLTHComponent() );
        procedurePersistentDefinition.setComponent( new ProcedureScheduleComponent() );

        ProcedureDefinition procedureDefinition =
            new ProcedureDefinition( configurationStoreImpl.getRootDefinition(), procPath );
        ProcedureResultHandler procResultHandler = context.mock( ProcedureResultHandler.class );
        verComp = context.mock(TechnologyComponent.TechnologyVersionComparator.class);
        ExpressionFactory.getInstance().setDataService(dataService);

        ProcedureOwner procOwner = context.mock(ProcedureOwner.class);
        DefinitionPath mePath = context.mock(DefinitionPath.class);
        EventService eventService = context.mock(EventService.class);
        ProcedureResult procResult = context.mock( ProcedureResult.class );
        final List<String> colNames = new ArrayList<String>();
        colNames.add( "col" );
        // Plain jMock Expectations are enough here, because no ret(...) shorthand and no column
        // history mocks are used.
        context.checking(new Expectations() {{
            allowing(verComp).compare(with(any(TechnologyComponent.class)),with(any(TechnologyComponent.class))); will( new TechnologyCompareAction() );
            allowing(verComp).isBrand(with(any(TechnologyComponent.class))); will( new TechnologyIsBrandAction() );
            allowing(procOwner).getMonitoredEntityName();       will(returnValue("monEn"));
            allowing(procOwner).getProperty("timeout");                will(returnValue("1500"));
            allowing(procOwner).getTechnologyVersionComparator(); will(returnValue(verComp));
            allowing(procOwner).toPathWithME(with(any(DefinitionPath.class))); will(returnValue(mePath));
            allowing(mePath).containsType(DefinitionType.MONITORED_ENTITY); will(returnValue(true));
            allowing(mePath).toPathWithType(DefinitionType.AGENT, DefinitionType.MONITORED_ENTITY, "monEn");
            allowing(procOwner).getRelationships(RelationshipType.HOST_TO); will(returnValue(new ArrayList<Relationship>()));
            allowing(procOwner).getEventService(); will(returnValue(eventService));
            // TriggerAlarmsHandler one
            allowing(eventService).registerEventHandler(with (any(ADKEventHandler.class)), with(any(EventType.class)));
            // An earlier result is returned for every execution key. Its finish time is 600000 ms,
            // as set below.
            allowing(procOwner).getLatestProcedureResult(with(any(ProcedureExecutionKey.class))); will(returnValue( procResult ) );
            // saveResultToHistory is allowed any number of times, so this test checks timing
            // rather than a count of saves.
            allowing(procOwner).saveResultToHistory(with(any(ProcedureResult.class)), with(any(Procedure.class)), with(any(Arguments.class)));
            allowing(procResult).getFinishTime(); will(returnValue(1000L * 60 * 10));
            allowing(procOwner).getTechnologyPath(); will(returnValue(new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=SQLServer/TECHNOLOGY=2003")));
            allowing(procOwner).getTechnologyVersion(); will(returnValue(0.0));

            allowing(dataService).getTableColumnNames(with(any(Identifier.class))); will(returnValue(colNames));
            allowing(dataService).getColumnHistory(with(any(Identifier.class)), with(any(Arguments.class)));
            will(returnValue(null));

            allowing(procOwner).clearOperationalAlarm(OperationalRuleType.PROCEDURE_EXECUTION_FAILURE, new KeyPair("test", "test"));
        }});
        Procedure procedure = new Procedure( procedureDefinition, procOwner, configurationStoreImpl.getRootDefinition() );

        long startTime = System.currentTimeMillis();
        // The overriding finish time is 50 ms after the start, where
        // testRatesAndDeltasDoesReExecute uses 50 ms before it.
        procedure.execute( Arguments.EMPTY_ARGUMENTS, Boolean.FALSE, procResultHandler, startTime + 50, null, RuleEvaluation.SKIPPED, Failure.IS_NOISY, RateReExecution.ALLOWED, 0L, -1L);
        long duration = System.currentTimeMillis() - startTime;
        // A run of one second or longer fails the check. That is the same threshold
        // testRatesAndDeltasDoesReExecute2 uses for a run expected to re-execute.
        assertTrue( "executed too slow to have only done one execution", duration < 1000);
    }

    /**
     * Keeps the rate() expression and the finish time 50 ms before the start from
     * testRatesAndDeltasDoesReExecute, but returns an earlier result for every key. It expects a
     * single execution under one second.
     */
    @Test
    public void testRatesAndDeltasDoesntReExecute2() throws ADKException
    {
        ConfigurationStore configurationStoreImpl = new ConfigurationStoreImpl();
        PersistentDefinition procedurePersistentDefinition =
                new PersistentDefinition( new DefinitionPath( "/AGENT/PACKAGE=SQLServer/PROCEDURE=test" ) );
        PersistentDefinition packagePersistentDefinition =
            new PersistentDefinition( new DefinitionPath( "/AGENT/PACKAGE=SQLServer" ) );

        configurationStoreImpl.getRootDefinition().addDefinition( packagePersistentDefinition );
        packagePersistentDefinition.addDefinition( procedurePersistentDefinition );

        DefinitionPath procPath = new DefinitionPath( "/AGENT/PACKAGE=SQLServer/PROCEDURE=test" );
        final List<ProcedureDependency> procedures = new ArrayList<ProcedureDependency>();
        procedures.add( new ProcedureDependency( new DefinitionPath( "/AGENT/PACKAGE=windows/PROCEDURE=p1" ), 2002L ) );
        procedures.add( new ProcedureDependency( new DefinitionPath( "/AGENT/PACKAGE=windows/PROCEDURE=p2" ), 111L ) );

        List<DefinitionPath> rules = new ArrayList<DefinitionPath>();

        final List<ProcedureColumn> columns = new ArrayList<ProcedureColumn>();
        columns.add( new ProcedureColumn( "name", DataType.BOOLEAN, true, true, false, false, false, false ) );
        columns.add( new ProcedureColumn( "date", DataType.DATE, true, true, false, false, false, false ) );

        Map<String, Argument> arguments = new HashMap<String, Argument>();
        arguments.put( "name", new ProcedureArgument( "name", DataType.BOOLEAN, "xx", true, false ) );
        arguments.put( "dog", new ProcedureArgument( "dog", DataType.DOUBLE, "woof", false, false ) );

        List<QueryConfiguration> queryList = new ArrayList<QueryConfiguration>();

        List<ColumnExpression> ratesExpressions = new ArrayList<ColumnExpression>();
        ratesExpressions.add( new ColumnExpression("test", "rate()") );
        QueryConfiguration queryConfig = new QueryConfiguration( "connectionName", false, 0, null, "0", "commandText",
                new TechnologyComponent( new DefinitionPath( "/AGENT/TECHNOLOGY=database/TECHNOLOGY=SQLServer/TECHNOLOGY=2003" ) ),
                new ArrayList(), new HashMap(), ratesExpressions, new ArrayList(), new ArrayList() );
        queryConfig.commit();
        queryList.add( queryConfig );

        final List<TriggerAlarmConfiguration> triggerRules = new ArrayList<TriggerAlarmConfiguration>();
        triggerRules.add( new TriggerAlarmConfiguration( new DefinitionPath( "/AGENT/PACKAGE=windows/RULE=r1" ), RelationshipType.HOST_TO, Severity.HIGH, ExecuteMode.ON_SEVERITY_MATCH ) );
        triggerRules.add( new TriggerAlarmConfiguration( new DefinitionPath( "/AGENT/PACKAGE=windows/RULE=r2" ), RelationshipType.HOST_TO, Severity.LOW, ExecuteMode.ON_SEVERITY_MATCH ) );


        ProcedureContentComponent procContentComp =
                new ProcedureContentComponent(
                        "help", true, procedures, rules, "key", "key",
                            Role.NONE, null, columns, arguments,
                            queryList, triggerRules, 0L, true, false, false, false,  null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false );
        procContentComp.commit();

        procedurePersistentDefinition.setComponent( procContentComp );
        procedurePersistentDefinition.setComponent( new ProcedureLTHComponent() );
        procedurePersistentDefinition.setComponent( new ProcedureScheduleComponent() );

        ProcedureDefinition procedureDefinition =
            new ProcedureDefinition( configurationStoreImpl.getRootDefinition(), procPath );
        ProcedureResultHandler procResultHandler = context.mock( ProcedureResultHandler.class );
        verComp = context.mock(TechnologyComponent.TechnologyVersionComparator.class);
        ExpressionFactory.getInstance().setDataService(dataService);

        ProcedureOwner procOwner = context.mock(ProcedureOwner.class);
        DefinitionPath mePath = context.mock(DefinitionPath.class);
        EventService eventService = context.mock(EventService.class);
        ProcedureResult procResult = context.mock( ProcedureResult.class );
        final List<String> colNames = new ArrayList<String>();
        colNames.add( "col" );
        context.checking(new Expectations() {{
            allowing(verComp).compare(with(any(TechnologyComponent.class)),with(any(TechnologyComponent.class))); will( new TechnologyCompareAction() );
            allowing(verComp).isBrand(with(any(TechnologyComponent.class))); will( new TechnologyIsBrandAction() );
            allowing(procOwner).getMonitoredEntityName();       will(returnValue("monEn"));
            allowing(procOwner).getProperty("timeout");                will(returnValue("1500"));
            allowing(procOwner).getTechnologyVersionComparator(); will(returnValue(verComp));
            allowing(procOwner).toPathWithME(with(any(DefinitionPath.class))); will(returnValue(mePath));
            allowing(mePath).containsType(DefinitionType.MONITORED_ENTITY); will(returnValue(true));
            allowing(mePath).toPathWithType(DefinitionType.AGENT, DefinitionType.MONITORED_ENTITY, "monEn");
            allowing(procOwner).getRelationships(RelationshipType.HOST_TO); will(returnValue(new ArrayList<Relationship>()));
            allowing(procOwner).getEventService(); will(returnValue(eventService));
            // TriggerAlarmsHandler one
            allowing(eventService).registerEventHandler(with (any(ADKEventHandler.class)), with(any(EventType.class)));
            // This earlier result, finishing at 600000 ms, is what separates this test from
            // testRatesAndDeltasDoesReExecute, whose owner returns null here.
            allowing(procOwner).getLatestProcedureResult(with(any(ProcedureExecutionKey.class))); will(returnValue(procResult));
            allowing(procOwner).saveResultToHistory(with(any(ProcedureResult.class)), with(any(Procedure.class)), with(any(Arguments.class)));
            allowing(procResult).getFinishTime(); will(returnValue(1000L * 60 * 10));
            allowing(procOwner).getTechnologyPath(); will(returnValue(new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=SQLServer/TECHNOLOGY=2003")));
            allowing(procOwner).getTechnologyVersion(); will(returnValue(0.0));

            allowing(dataService).getTableColumnNames(with(any(Identifier.class))); will(returnValue(colNames));
            allowing(dataService).getColumnHistory(with(any(Identifier.class)), with(any(Arguments.class)));
            will(returnValue(null));

            allowing(procOwner).clearOperationalAlarm(OperationalRuleType.PROCEDURE_EXECUTION_FAILURE, new KeyPair("test" ,"test"));
        }});
        Procedure procedure = new Procedure( procedureDefinition, procOwner, configurationStoreImpl.getRootDefinition() );

        long startTime = System.currentTimeMillis();
        procedure.execute( Arguments.EMPTY_ARGUMENTS, Boolean.FALSE, procResultHandler, startTime - 50, null, RuleEvaluation.SKIPPED, Failure.IS_NOISY, RateReExecution.ALLOWED, 0L, -1L);
        long duration = System.currentTimeMillis() - startTime;
        assertTrue( "executed too slow to have only done one execution", duration < 1000);
    }

    /**
     * Same as testRatesAndDeltasDoesReExecute except that the schedule component is built with
     * true. The call is expected to take at least one second, which the test takes as the sign of
     * a second execution.
     */
    @Test
    public void testRatesAndDeltasDoesReExecute2() throws ADKException
    {
        ConfigurationStore configurationStoreImpl = new ConfigurationStoreImpl();
        PersistentDefinition procedurePersistentDefinition =
                new PersistentDefinition( new DefinitionPath( "/AGENT/PACKAGE=SQLServer/PROCEDURE=test" ) );
        PersistentDefinition packagePersistentDefinition =
            new PersistentDefinition( new DefinitionPath( "/AGENT/PACKAGE=SQLServer" ) );

        configurationStoreImpl.getRootDefinition().addDefinition( packagePersistentDefinition );
        packagePersistentDefinition.addDefinition( procedurePersistentDefinition );

        DefinitionPath procPath = new DefinitionPath( "/AGENT/PACKAGE=SQLServer/PROCEDURE=test" );
        final List<ProcedureDependency> procedures = new ArrayList<ProcedureDependency>();
        procedures.add( new ProcedureDependency( new DefinitionPath( "/AGENT/PACKAGE=windows/PROCEDURE=p1" ), 2002L ) );
        procedures.add( new ProcedureDependency( new DefinitionPath( "/AGENT/PACKAGE=windows/PROCEDURE=p2" ), 111L ) );

        List<DefinitionPath> rules = new ArrayList<DefinitionPath>();

        final List<ProcedureColumn> columns = new ArrayList<ProcedureColumn>();
        columns.add( new ProcedureColumn( "name", DataType.BOOLEAN, true, true, false, false, false, false ) );
        columns.add( new ProcedureColumn( "date", DataType.DATE, true, true, false, false, false, false ) );

        Map<String, Argument> arguments = new HashMap<String, Argument>();
        arguments.put( "name", new ProcedureArgument( "name", DataType.BOOLEAN, "xx", true, false ) );
        arguments.put( "dog", new ProcedureArgument( "dog", DataType.DOUBLE, "woof", false, false ) );

        List<QueryConfiguration> queryList = new ArrayList<QueryConfiguration>();

        List<ColumnExpression> ratesExpressions = new ArrayList<ColumnExpression>();
        ratesExpressions.add( new ColumnExpression("test", "rate()") );
        QueryConfiguration queryConfig = new QueryConfiguration( "connectionName", false, 0, null, "0", "commandText",
                new TechnologyComponent( new DefinitionPath( "/AGENT/TECHNOLOGY=database/TECHNOLOGY=SQLServer/TECHNOLOGY=2003" ) ),
                new ArrayList(), new HashMap(), ratesExpressions, new ArrayList(), new ArrayList() );
        queryConfig.commit();
        queryList.add( queryConfig );

        final List<TriggerAlarmConfiguration> triggerRules = new ArrayList<TriggerAlarmConfiguration>();
        triggerRules.add( new TriggerAlarmConfiguration( new DefinitionPath( "/AGENT/PACKAGE=windows/RULE=r1" ), RelationshipType.HOST_TO, Severity.HIGH, ExecuteMode.ON_SEVERITY_MATCH ) );
        triggerRules.add( new TriggerAlarmConfiguration( new DefinitionPath( "/AGENT/PACKAGE=windows/RULE=r2" ), RelationshipType.HOST_TO, Severity.LOW, ExecuteMode.ON_SEVERITY_MATCH ) );


        ProcedureContentComponent procContentComp =
                new ProcedureContentComponent(
                        "help", true, procedures, rules, "key", "key",
                            Role.NONE, null, columns, arguments,
                            queryList, triggerRules, 0L, true, false, false, false,  null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false );
        procContentComp.commit();

        procedurePersistentDefinition.setComponent( procContentComp );
        procedurePersistentDefinition.setComponent( new ProcedureLTHComponent() );
        // The only component that differs from the other rate tests is this schedule component,
        // built with true.
        procedurePersistentDefinition.setComponent( new ProcedureScheduleComponent( true ) );

        ProcedureDefinition procedureDefinition =
            new ProcedureDefinition( configurationStoreImpl.getRootDefinition(), procPath );
        ProcedureResultHandler procResultHandler = context.mock( ProcedureResultHandler.class );
        verComp = context.mock(TechnologyComponent.TechnologyVersionComparator.class);
        ExpressionFactory.getInstance().setDataService(dataService);

        ProcedureOwner procOwner = context.mock(ProcedureOwner.class);
        DefinitionPath mePath = context.mock(DefinitionPath.class);
        EventService eventService = context.mock(EventService.class);
        ProcedureResult procResult = context.mock( ProcedureResult.class );
        final List<String> colNames = new ArrayList<String>();
        colNames.add( "col" );
        context.checking(new Expectations() {{
            allowing(verComp).compare(with(any(TechnologyComponent.class)),with(any(TechnologyComponent.class))); will( new TechnologyCompareAction() );
            allowing(verComp).isBrand(with(any(TechnologyComponent.class))); will( new TechnologyIsBrandAction() );
            allowing(procOwner).getMonitoredEntityName();       will(returnValue("monEn"));
            allowing(procOwner).getProperty("timeout");                will(returnValue("1500"));
            allowing(procOwner).getTechnologyVersionComparator(); will(returnValue(verComp));
            allowing(procOwner).toPathWithME(with(any(DefinitionPath.class))); will(returnValue(mePath));
            allowing(mePath).containsType(DefinitionType.MONITORED_ENTITY); will(returnValue(true));
            allowing(mePath).toPathWithType(DefinitionType.AGENT, DefinitionType.MONITORED_ENTITY, "monEn");
            allowing(procOwner).getRelationships(RelationshipType.HOST_TO); will(returnValue(new ArrayList<Relationship>()));
            allowing(procOwner).getEventService(); will(returnValue(eventService));
            // TriggerAlarmsHandler one
            allowing(eventService).registerEventHandler(with (any(ADKEventHandler.class)), with(any(EventType.class)));
            // As in testRatesAndDeltasDoesReExecute, no earlier result exists, but saves are
            // allowed any number of times instead of exactly twice.
            allowing(procOwner).getLatestProcedureResult(with(any(ProcedureExecutionKey.class))); will(returnValue(null));
            allowing(procOwner).saveResultToHistory(with(any(ProcedureResult.class)), with(any(Procedure.class)), with(any(Arguments.class)));
            allowing(procResult).getFinishTime(); will(returnValue(1000L * 60 * 10));
            allowing(procOwner).getTechnologyPath(); will(returnValue(new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=SQLServer/TECHNOLOGY=2003")));
            allowing(procOwner).getTechnologyVersion(); will(returnValue(0.0));

            allowing(dataService).getTableColumnNames(with(any(Identifier.class))); will(returnValue(colNames));
            allowing(dataService).getColumnHistory(with(any(Identifier.class)), with(any(Arguments.class)));
            will(returnValue(null));

            allowing(procOwner).clearOperationalAlarm(OperationalRuleType.PROCEDURE_EXECUTION_FAILURE, new KeyPair("test", "test"));
        }});
        Procedure procedure = new Procedure( procedureDefinition, procOwner, configurationStoreImpl.getRootDefinition() );

        long startTime = System.currentTimeMillis();
        procedure.execute( Arguments.EMPTY_ARGUMENTS, Boolean.FALSE, procResultHandler, startTime - 50, null, RuleEvaluation.SKIPPED, Failure.IS_NOISY, RateReExecution.ALLOWED, 0L, -1L);
        long duration = System.currentTimeMillis() - startTime;
        // Unlike the under-one-second checks in the other tests, this one requires at least 1000
        // ms, and the failure message includes the measured duration.
        assertTrue( "executed too quickly to have performed two executions (took "+
                TimeUtils.toPrettyDuration(duration, true)+")", duration >= 1000);
    }

    /**
     * Uses the rate() expression and an earlier result, but passes arguments that carry the SSR
     * argument and a finish time 50 ms after the start. It expects a single execution under one
     * second.
     */
    @Test
    public void testRatesAndDeltasDoesntReExecute4() throws ADKException
    {
        ConfigurationStore configurationStoreImpl = new ConfigurationStoreImpl();
        PersistentDefinition procedurePersistentDefinition =
                new PersistentDefinition( new DefinitionPath( "/AGENT/PACKAGE=SQLServer/PROCEDURE=test" ) );
        PersistentDefinition packagePersistentDefinition =
            new PersistentDefinition( new DefinitionPath( "/AGENT/PACKAGE=SQLServer" ) );

        configurationStoreImpl.getRootDefinition().addDefinition( packagePersistentDefinition );
        packagePersistentDefinition.addDefinition( procedurePersistentDefinition );

        DefinitionPath procPath = new DefinitionPath( "/AGENT/PACKAGE=SQLServer/PROCEDURE=test" );
        final List<ProcedureDependency> procedures = new ArrayList<ProcedureDependency>();
        procedures.add( new ProcedureDependency( new DefinitionPath( "/AGENT/PACKAGE=windows/PROCEDURE=p1" ), 2002L ) );
        procedures.add( new ProcedureDependency( new DefinitionPath( "/AGENT/PACKAGE=windows/PROCEDURE=p2" ), 111L ) );

        List<DefinitionPath> rules = new ArrayList<DefinitionPath>();

        final List<ProcedureColumn> columns = new ArrayList<ProcedureColumn>();
        columns.add( new ProcedureColumn( "name", DataType.BOOLEAN, true, true, false, false, false, false ) );
        columns.add( new ProcedureColumn( "date", DataType.DATE, true, true, false, false, false, false ) );

        Map<String, Argument> arguments = new HashMap<String, Argument>();
        arguments.put( "name", new ProcedureArgument( "name", DataType.BOOLEAN, "xx", true, false ) );
        arguments.put( "dog", new ProcedureArgument( "dog", DataType.DOUBLE, "woof", false, false ) );

        List<QueryConfiguration> queryList = new ArrayList<QueryConfiguration>();

        List<ColumnExpression> ratesExpressions = new ArrayList<ColumnExpression>();
        ratesExpressions.add( new ColumnExpression( "test", "rate()" ) );
        QueryConfiguration queryConfig = new QueryConfiguration( "connectionName", false, 0, null, "0", "commandText",
                new TechnologyComponent( new DefinitionPath( "/AGENT/TECHNOLOGY=database/TECHNOLOGY=SQLServer/TECHNOLOGY=2003" ) ),
                new ArrayList(), new HashMap(), ratesExpressions, new ArrayList(), new ArrayList() );
        queryConfig.commit();
        queryList.add( queryConfig );

        final List<TriggerAlarmConfiguration> triggerRules = new ArrayList<TriggerAlarmConfiguration>();
        triggerRules.add( new TriggerAlarmConfiguration( new DefinitionPath( "/AGENT/PACKAGE=windows/RULE=r1" ), RelationshipType.HOST_TO, Severity.HIGH, ExecuteMode.ON_SEVERITY_MATCH ) );
        triggerRules.add( new TriggerAlarmConfiguration( new DefinitionPath( "/AGENT/PACKAGE=windows/RULE=r2" ), RelationshipType.HOST_TO, Severity.LOW, ExecuteMode.ON_SEVERITY_MATCH ) );


        ProcedureContentComponent procContentComp =
                new ProcedureContentComponent(
                        "help", true, procedures, rules, "key", "key",
                            Role.NONE, null, columns, arguments,
                            queryList, triggerRules, 0L, true, false, false, false,  null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false );
        procContentComp.commit();

        procedurePersistentDefinition.setComponent( procContentComp );
        procedurePersistentDefinition.setComponent( new ProcedureLTHComponent() );
        procedurePersistentDefinition.setComponent( new ProcedureScheduleComponent() );

        ProcedureDefinition procedureDefinition =
            new ProcedureDefinition( configurationStoreImpl.getRootDefinition(), procPath );
        ProcedureResultHandler procResultHandler = context.mock( ProcedureResultHandler.class );
        verComp = context.mock(TechnologyComponent.TechnologyVersionComparator.class);
        ExpressionFactory.getInstance().setDataService(dataService);

        ProcedureOwner procOwner = context.mock(ProcedureOwner.class);
        DefinitionPath mePath = context.mock(DefinitionPath.class);
        EventService eventService = context.mock(EventService.class);
        ProcedureResult procResult = context.mock( ProcedureResult.class );
        final List<String> colNames = new ArrayList<String>();
        colNames.add( "col" );
        context.checking(new Expectations() {{
            allowing(verComp).compare(with(any(TechnologyComponent.class)),with(any(TechnologyComponent.class))); will( new TechnologyCompareAction() );
            allowing(verComp).isBrand(with(any(TechnologyComponent.class))); will( new TechnologyIsBrandAction() );
            allowing(procOwner).getMonitoredEntityName();       will(returnValue("monEn"));
            allowing(procOwner).getProperty("timeout");                will(returnValue("1500"));
            allowing(procOwner).getTechnologyVersionComparator(); will(returnValue(verComp));
            allowing(procOwner).toPathWithME(with(any(DefinitionPath.class))); will(returnValue(mePath));
            allowing(mePath).containsType(DefinitionType.MONITORED_ENTITY); will(returnValue(true));
            allowing(mePath).toPathWithType(DefinitionType.AGENT, DefinitionType.MONITORED_ENTITY, "monEn");
            allowing(procOwner).getRelationships(RelationshipType.HOST_TO); will(returnValue(new ArrayList<Relationship>()));
            allowing(procOwner).getEventService(); will(returnValue(eventService));
            // TriggerAlarmsHandler one
            allowing(eventService).registerEventHandler(with (any(ADKEventHandler.class)), with(any(EventType.class)));
            allowing(procOwner).getLatestProcedureResult(with(any(ProcedureExecutionKey.class))); will(returnValue(procResult));
            allowing(procOwner).saveResultToHistory(with(any(ProcedureResult.class)), with(any(Procedure.class)), with(any(Arguments.class)));
            allowing(procResult).getFinishTime(); will(returnValue(1000L * 60 * 10));
            allowing(procOwner).getTechnologyPath(); will(returnValue(new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=SQLServer/TECHNOLOGY=2003")));
            allowing(procOwner).getTechnologyVersion(); will(returnValue(0.0));

            allowing(dataService).getTableColumnNames(with(any(Identifier.class))); will(returnValue(colNames));
            allowing(dataService).getColumnHistory(with(any(Identifier.class)), with(any(Arguments.class)));
            will(returnValue(null));

            allowing(procOwner).clearOperationalAlarm(OperationalRuleType.PROCEDURE_EXECUTION_FAILURE, new KeyPair("test", "test"));
        }});
        Procedure procedure = new Procedure( procedureDefinition, procOwner, configurationStoreImpl.getRootDefinition() );

        long startTime = System.currentTimeMillis();
        // Starts from an empty map and chains putSSRArgument, so the only content added to the
        // arguments is the SSR argument.
        Arguments arguments1 = Arguments.createArguments( new HashMap() ).putSSRArgument();
        procedure.execute( arguments1, Boolean.FALSE, procResultHandler, startTime + 50, null, RuleEvaluation.SKIPPED, Failure.IS_NOISY, RateReExecution.ALLOWED, 0L, -1L);
        long duration = System.currentTimeMillis() - startTime;
        assertTrue( "executed too slow to have only done one execution", duration < 1000);
    }

    /**
     * Uses the rate() expression with an earlier result whose finish time is half the current
     * clock value, and passes 0 as the overriding finish time. It expects a single execution under
     * one second.
     */
    @Test
    public void testRatesAndDeltasDoesntReExecute5() throws ADKException
    {
        ConfigurationStore configurationStoreImpl = new ConfigurationStoreImpl();
        PersistentDefinition procedurePersistentDefinition =
                new PersistentDefinition( new DefinitionPath( "/AGENT/PACKAGE=SQLServer/PROCEDURE=test" ) );
        PersistentDefinition packagePersistentDefinition =
            new PersistentDefinition( new DefinitionPath( "/AGENT/PACKAGE=SQLServer" ) );

        configurationStoreImpl.getRootDefinition().addDefinition( packagePersistentDefinition );
        packagePersistentDefinition.addDefinition( procedurePersistentDefinition );

        DefinitionPath procPath = new DefinitionPath( "/AGENT/PACKAGE=SQLServer/PROCEDURE=test" );
        final List<ProcedureDependency> procedures = new ArrayList<ProcedureDependency>();
        procedures.add( new ProcedureDependency( new DefinitionPath( "/AGENT/PACKAGE=windows/PROCEDURE=p1" ), 2002L ) );
        procedures.add( new ProcedureDependency( new DefinitionPath( "/AGENT/PACKAGE=windows/PROCEDURE=p2" ), 111L ) );

        List<DefinitionPath> rules = new ArrayList<DefinitionPath>();

        final List<ProcedureColumn> columns = new ArrayList<ProcedureColumn>();
        columns.add( new ProcedureColumn( "name", DataType.BOOLEAN, true, true, false, false, false, false ) );
        columns.add( new ProcedureColumn( "date", DataType.DATE, true, true, false, false, false, false ) );

        Map<String, Argument> arguments = new HashMap<String, Argument>();
        arguments.put( "name", new ProcedureArgument( "name", DataType.BOOLEAN, "xx", true, false ) );
        arguments.put( "dog", new ProcedureArgument( "dog", DataType.DOUBLE, "woof", false, false ) );

        List<QueryConfiguration> queryList = new ArrayList<QueryConfiguration>();

        List<ColumnExpression> ratesExpressions = new ArrayList<ColumnExpression>();
        ratesExpressions.add( new ColumnExpression( "test", "rate()" ) );
        QueryConfiguration queryConfig = new QueryConfiguration( "connectionName", false, 0, null, "0", "commandText",
                new TechnologyComponent( new DefinitionPath( "/AGENT/TECHNOLOGY=database/TECHNOLOGY=SQLServer/TECHNOLOGY=2003" ) ),
                new ArrayList(), new HashMap(), ratesExpressions, new ArrayList(), new ArrayList() );
        queryConfig.commit();
        queryList.add( queryConfig );

        final List<TriggerAlarmConfiguration> triggerRules = new ArrayList<TriggerAlarmConfiguration>();
        triggerRules.add( new TriggerAlarmConfiguration( new DefinitionPath( "/AGENT/PACKAGE=windows/RULE=r1" ), RelationshipType.HOST_TO, Severity.HIGH, ExecuteMode.ON_SEVERITY_MATCH ) );
        triggerRules.add( new TriggerAlarmConfiguration( new DefinitionPath( "/AGENT/PACKAGE=windows/RULE=r2" ), RelationshipType.HOST_TO, Severity.LOW, ExecuteMode.ON_SEVERITY_MATCH ) );


        ProcedureContentComponent procContentComp =
                new ProcedureContentComponent(
                        "help", true, procedures, rules, "key", "key",
                            Role.NONE, null, columns, arguments,
                            queryList, triggerRules, 0L, true, false, false, false,  null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false );
        procContentComp.commit();

        procedurePersistentDefinition.setComponent( procContentComp );
        procedurePersistentDefinition.setComponent( new ProcedureLTHComponent() );
        procedurePersistentDefinition.setComponent( new ProcedureScheduleComponent() );

        ProcedureDefinition procedureDefinition =
            new ProcedureDefinition( configurationStoreImpl.getRootDefinition(), procPath );
        ProcedureResultHandler procResultHandler = context.mock( ProcedureResultHandler.class );
        verComp = context.mock(TechnologyComponent.TechnologyVersionComparator.class);
        ExpressionFactory.getInstance().setDataService(dataService);

        ProcedureOwner procOwner = context.mock(ProcedureOwner.class);
        DefinitionPath mePath = context.mock(DefinitionPath.class);
        EventService eventService = context.mock(EventService.class);
        ProcedureResult procResult = context.mock( ProcedureResult.class );
        final List<String> colNames = new ArrayList<String>();
        colNames.add( "col" );
        context.checking(new Expectations() {{
            allowing(verComp).compare(with(any(TechnologyComponent.class)),with(any(TechnologyComponent.class))); will( new TechnologyCompareAction() );
            allowing(verComp).isBrand(with(any(TechnologyComponent.class))); will( new TechnologyIsBrandAction() );
            allowing(procOwner).getMonitoredEntityName();       will(returnValue("monEn"));
            allowing(procOwner).getProperty("timeout");                will(returnValue("1500"));
            allowing(procOwner).getTechnologyVersionComparator(); will(returnValue(verComp));
            allowing(procOwner).toPathWithME(with(any(DefinitionPath.class))); will(returnValue(mePath));
            allowing(mePath).containsType(DefinitionType.MONITORED_ENTITY); will(returnValue(true));
            allowing(mePath).toPathWithType(DefinitionType.AGENT, DefinitionType.MONITORED_ENTITY, "monEn");
            allowing(procOwner).getRelationships(RelationshipType.HOST_TO); will(returnValue(new ArrayList<Relationship>()));
            allowing(procOwner).getEventService(); will(returnValue(eventService));
            // TriggerAlarmsHandler one
            allowing(eventService).registerEventHandler(with (any(ADKEventHandler.class)), with(any(EventType.class)));
            allowing(procOwner).getLatestProcedureResult(with(any(ProcedureExecutionKey.class))); will(returnValue(procResult));
            allowing(procOwner).saveResultToHistory(with(any(ProcedureResult.class)), with(any(Procedure.class)), with(any(Arguments.class)));
            // Computed once while the expectations are built: a clock reading of 1,700,000,000,000
            // ms gives 850,000,000,000 ms, a time far in the past.
            allowing(procResult).getFinishTime(); will(returnValue(System.currentTimeMillis() / 2));
            allowing(procOwner).getTechnologyPath(); will(returnValue(new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=SQLServer/TECHNOLOGY=2003")));
            allowing(procOwner).getTechnologyVersion(); will(returnValue(0.0));

            allowing(dataService).getTableColumnNames(with(any(Identifier.class))); will(returnValue(colNames));
            allowing(dataService).getColumnHistory(with(any(Identifier.class)), with(any(Arguments.class)));
            will(returnValue(null));

            allowing(procOwner).clearOperationalAlarm(OperationalRuleType.PROCEDURE_EXECUTION_FAILURE, new KeyPair("test", "test"));
        }});
        Procedure procedure = new Procedure( procedureDefinition, procOwner, configurationStoreImpl.getRootDefinition() );

        long startTime = System.currentTimeMillis();
        // Passes 0 as the overriding finish time, where the other rate tests pass the start time
        // plus or minus 50 ms.
        procedure.execute( Arguments.EMPTY_ARGUMENTS, Boolean.FALSE, procResultHandler, 0, null, RuleEvaluation.SKIPPED, Failure.IS_NOISY, RateReExecution.ALLOWED, 0L, -1L);
        long duration = System.currentTimeMillis() - startTime;
        assertTrue( "executed too slow to have only done one execution", duration < 1000);
    }

    /**
     * Checks which of three queries findQuery picks as the owner's technology path changes. The
     * test owner is this object, and getTechnologyPath returns the technologyDefinitionPath field,
     * so each reassignment of that field sets the path for the lookup that follows it.
     */
    @Test
    public void testFindQuery() throws Exception
    {
        ConfigurationStore configurationStoreImpl = new ConfigurationStoreImpl();
        PersistentDefinition procedurePersistentDefinition =
                new PersistentDefinition( new DefinitionPath( "/AGENT/PACKAGE=SQLServer/PROCEDURE=test" ) );
        PersistentDefinition packagePersistentDefinition =
            new PersistentDefinition( new DefinitionPath( "/AGENT/PACKAGE=SQLServer" ) );

        configurationStoreImpl.getRootDefinition().addDefinition( packagePersistentDefinition );
        packagePersistentDefinition.addDefinition( procedurePersistentDefinition );

        DefinitionPath procPath = new DefinitionPath( "/AGENT/PACKAGE=SQLServer/PROCEDURE=test" );
        final List<ProcedureDependency> procedures = new ArrayList<ProcedureDependency>();
        procedures.add( new ProcedureDependency( new DefinitionPath( "/AGENT/PACKAGE=windows/PROCEDURE=p1" ), 2002L ) );
        procedures.add( new ProcedureDependency( new DefinitionPath( "/AGENT/PACKAGE=windows/PROCEDURE=p2" ), 111L ) );

        // The rules are added directly to the store's root, not under the package definition.
        PersistentDefinition rule1Defn = createRuleDefinition( "SQLServer", "r1", procPath );
        configurationStoreImpl.getRootDefinition().addDefinition( rule1Defn );

        PersistentDefinition rule2Defn = createRuleDefinition( "SQLServer", "r2", procPath );
        configurationStoreImpl.getRootDefinition().addDefinition( rule2Defn );

        List<DefinitionPath> rules = new ArrayList<DefinitionPath>();
        rules.add( rule1Defn.getDefinitionPath()  );
        rules.add( rule2Defn.getDefinitionPath()  );

        final List<ProcedureColumn> columns = new ArrayList<ProcedureColumn>();
        columns.add( new ProcedureColumn( "name", DataType.BOOLEAN, true, true, false, false, false, false ) );
        columns.add( new ProcedureColumn( "date", DataType.DATE, true, true, false, false, false, false ) );

        Map<String, Argument> arguments = new HashMap<String, Argument>();
        arguments.put( "name", new ProcedureArgument( "name", DataType.BOOLEAN, "xx", true, false ) );
        arguments.put( "dog", new ProcedureArgument( "dog", DataType.DOUBLE, "woof", false, false ) );

        List<QueryConfiguration> queryList = new ArrayList<QueryConfiguration>();
        // The three candidate queries carry a version 2003 path, a path with no version segment,
        // and a version 7 path. Version comparison goes through TechnologyCompareAction.
        queryList.add( new QueryConfiguration( "connectionName", false, 0, null, "0", "commandText",
                 new TechnologyComponent( new DefinitionPath( "/AGENT/TECHNOLOGY=database/TECHNOLOGY=SQLServer/TECHNOLOGY=2003" ) ), new ArrayList(), new HashMap(), new ArrayList(), new ArrayList(), new ArrayList() ) );
        queryList.add( new QueryConfiguration( "connectionName", false, 0, null, "0", "commandText",
                 new TechnologyComponent( new DefinitionPath( "/AGENT/TECHNOLOGY=database/TECHNOLOGY=SQLServer" ) ), new ArrayList(), new HashMap(), new ArrayList(), new ArrayList(), new ArrayList() ) );
        queryList.add( new QueryConfiguration( "connectionName", false, 0, null, "0", "commandText",
                 new TechnologyComponent( new DefinitionPath( "/AGENT/TECHNOLOGY=database/TECHNOLOGY=SQLServer/TECHNOLOGY=7" ) ), new ArrayList(), new HashMap(), new ArrayList(), new ArrayList(), new ArrayList() ) );

        final List<TriggerAlarmConfiguration> triggerRules = new ArrayList<TriggerAlarmConfiguration>();
        triggerRules.add( new TriggerAlarmConfiguration( new DefinitionPath( "/AGENT/PACKAGE=windows/RULE=r1" ), RelationshipType.HOST_TO, Severity.HIGH, ExecuteMode.ON_SEVERITY_MATCH ) );
        triggerRules.add( new TriggerAlarmConfiguration( new DefinitionPath( "/AGENT/PACKAGE=windows/RULE=r2" ), RelationshipType.HOST_TO, Severity.LOW, ExecuteMode.ON_SEVERITY_MATCH ) );

        procedurePersistentDefinition.setComponent(
                new ProcedureContentComponent(
                        "help", true, procedures, rules, "key", "key",
                            Role.NONE, null, columns, arguments,
                            queryList, triggerRules, 0L, true, false, false, false,  null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false ) );
        procedurePersistentDefinition.setComponent( new ProcedureLTHComponent() );
        procedurePersistentDefinition.setComponent( new ProcedureScheduleComponent() );
        ProcedureDefinition procedureDefinition =
            new ProcedureDefinition( configurationStoreImpl.getRootDefinition(), procPath );

        // Set before the Procedure is built with this as owner, so getTechnologyVersionComparator
        // returns the mock rather than null from construction on. The mock's answers come from
        // TechnologyCompareAction and TechnologyIsBrandAction.
        this.verComp = context.mock(TechnologyComponent.TechnologyVersionComparator.class);
        context.checking(new Expectations() {{
            allowing(verComp).compare(with(any(TechnologyComponent.class)),with(any(TechnologyComponent.class))); will( new TechnologyCompareAction() );
            allowing(verComp).isBrand(with(any(TechnologyComponent.class))); will( new TechnologyIsBrandAction() );
        }});
        // This class serves as the owner, so its getTechnologyPath, getTechnologyVersionComparator
        // and other overrides answer the Procedure's calls.
        Procedure procedure = new Procedure( procedureDefinition, this, configurationStoreImpl.getRootDefinition() );
        technologyDefinitionPath = new DefinitionPath( "/AGENT/TECHNOLOGY=database/TECHNOLOGY=SQLServer" );
        // clearMatchingQueries is called before every findQuery. The lookups differ only in
        // technologyDefinitionPath, so each one works from the path set just before it.
        procedure.getTestAccessorForProcedure().clearMatchingQueries();
        Query query = procedure.getTestAccessorForProcedure().findQuery();
        assertNotNull( "findQuery() should have returned a query", query );
        assertEquals( "findQuery() should have returned the query with the path /AGENT/TECHNOLOGY=database/TECHNOLOGY=SQLServer",
            new DefinitionPath( "/AGENT/TECHNOLOGY=database/TECHNOLOGY=SQLServer" ), query.getTechnologyPath() );

        // A version path that matches one of the queries exactly is expected to return that
        // version 7 query, not the path without a version.
        technologyDefinitionPath = new DefinitionPath( "/AGENT/TECHNOLOGY=database/TECHNOLOGY=SQLServer/TECHNOLOGY=7" );
        procedure.getTestAccessorForProcedure().clearMatchingQueries();
        Query query_1 = procedure.getTestAccessorForProcedure().findQuery();
        assertNotNull( "findQuery() should have returned a query", query_1 );
        assertEquals( "Invalid query returned: ",
            new DefinitionPath( "/AGENT/TECHNOLOGY=database/TECHNOLOGY=SQLServer/TECHNOLOGY=7" ), query_1.getTechnologyPath() );

        // Version "2010" is not in versionToDouble's table and so compares as 0. The expected
        // result is the query without a version segment.
        technologyDefinitionPath = new DefinitionPath( "/AGENT/TECHNOLOGY=database/TECHNOLOGY=SQLServer/TECHNOLOGY=2010" );
        procedure.getTestAccessorForProcedure().clearMatchingQueries();
        Query query_2 = procedure.getTestAccessorForProcedure().findQuery();
        assertNotNull( "findQuery() should have returned a query", query_2 );
        assertEquals( "findQuery() should have returned the query with the path /AGENT/TECHNOLOGY=database/TECHNOLOGY=SQLServer",
            new DefinitionPath( "/AGENT/TECHNOLOGY=database/TECHNOLOGY=SQLServer" ), query_2.getTechnologyPath() );

        // A technology path matching none of the three queries must throw ADKException. fail()
        // throws an AssertionError, which the catch block does not catch, so the test fails if no
        // exception occurs.
        technologyDefinitionPath = new DefinitionPath( "/AGENT/TECHNOLOGY=os/TECHNOLOGY=Windows" );
        try
        {
            procedure.getTestAccessorForProcedure().clearMatchingQueries();
            procedure.getTestAccessorForProcedure().findQuery();
            fail( "findQuery() should not have returned a query" );
        }
        catch ( ADKException ade )
        { /* expected */ }
    }



    /**
     * A procedure with an empty query list and true as the fifteenth content argument must make
     * findQuery return null instead of throwing, as it does in testFindQuery's last case.
     */
    @Test
    public void testSkipQuery() throws Exception
    {
        ConfigurationStore configurationStoreImpl = new ConfigurationStoreImpl();
        PersistentDefinition procedurePersistentDefinition =
                new PersistentDefinition( new DefinitionPath( "/AGENT/PACKAGE=SQLServer/PROCEDURE=test" ) );
        PersistentDefinition packagePersistentDefinition =
            new PersistentDefinition( new DefinitionPath( "/AGENT/PACKAGE=SQLServer" ) );

        configurationStoreImpl.getRootDefinition().addDefinition( packagePersistentDefinition );
        packagePersistentDefinition.addDefinition( procedurePersistentDefinition );

        DefinitionPath procPath = new DefinitionPath( "/AGENT/PACKAGE=SQLServer/PROCEDURE=test" );
        final List<ProcedureDependency> procedures = new ArrayList<ProcedureDependency>();
        procedures.add( new ProcedureDependency( new DefinitionPath( "/AGENT/PACKAGE=windows/PROCEDURE=p1" ), 2002L ) );
        procedures.add( new ProcedureDependency( new DefinitionPath( "/AGENT/PACKAGE=windows/PROCEDURE=p2" ), 111L ) );

        PersistentDefinition rule1Defn = createRuleDefinition( "SQLServer", "r1", procPath );
        configurationStoreImpl.getRootDefinition().addDefinition( rule1Defn );

        PersistentDefinition rule2Defn = createRuleDefinition( "SQLServer", "r2", procPath );
        configurationStoreImpl.getRootDefinition().addDefinition( rule2Defn );

        List<DefinitionPath> rules = new ArrayList<DefinitionPath>();
        rules.add( rule1Defn.getDefinitionPath()  );
        rules.add( rule2Defn.getDefinitionPath()  );

        final List<ProcedureColumn> columns = new ArrayList<ProcedureColumn>();
        columns.add( new ProcedureColumn( "name", DataType.BOOLEAN, true, true, false, false, false, false ) );
        columns.add( new ProcedureColumn( "date", DataType.DATE, true, true, false, false, false, false ) );

        Map<String, Argument> arguments = new HashMap<String, Argument>();
        arguments.put( "name", new ProcedureArgument( "name", DataType.BOOLEAN, "xx", true, false ) );
        arguments.put( "dog", new ProcedureArgument( "dog", DataType.DOUBLE, "woof", false, false ) );

        List<QueryConfiguration> queryList = new ArrayList<QueryConfiguration>();

        final List<TriggerAlarmConfiguration> triggerRules = new ArrayList<TriggerAlarmConfiguration>();
        triggerRules.add( new TriggerAlarmConfiguration( new DefinitionPath( "/AGENT/PACKAGE=windows/RULE=r1" ), RelationshipType.HOST_TO, Severity.HIGH, ExecuteMode.ON_SEVERITY_MATCH ) );
        triggerRules.add( new TriggerAlarmConfiguration( new DefinitionPath( "/AGENT/PACKAGE=windows/RULE=r2" ), RelationshipType.HOST_TO, Severity.LOW, ExecuteMode.ON_SEVERITY_MATCH ) );

        // The only differences from testFindQuery's content component are the empty queryList and
        // true in the fifteenth position.
        procedurePersistentDefinition.setComponent(
                new ProcedureContentComponent(
                        "help", true, procedures, rules, "key", "key",
                            Role.NONE, null, columns, arguments, queryList, triggerRules, 0L, true, true, false, false,  null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false ) );
        procedurePersistentDefinition.setComponent( new ProcedureLTHComponent() );
        procedurePersistentDefinition.setComponent( new ProcedureScheduleComponent() );
        ProcedureDefinition procedureDefinition =
            new ProcedureDefinition( configurationStoreImpl.getRootDefinition(), procPath );
        
        this.verComp = context.mock(TechnologyComponent.TechnologyVersionComparator.class);
        context.checking(new Expectations() {{
            allowing(verComp).compare(with(any(TechnologyComponent.class)),with(any(TechnologyComponent.class))); will( new TechnologyCompareAction() );
            allowing(verComp).isBrand(with(any(TechnologyComponent.class))); will( new TechnologyIsBrandAction() );
        }});
        Procedure procedure = new Procedure( procedureDefinition, this, configurationStoreImpl.getRootDefinition() );
        technologyDefinitionPath = new DefinitionPath( "/AGENT/TECHNOLOGY=database/TECHNOLOGY=SQLServer" );
        procedure.getTestAccessorForProcedure().clearMatchingQueries();
        Query query = procedure.getTestAccessorForProcedure().findQuery();
        assertNull( "findQuery() should have returned null since SkippedIfNoMatchingQuery is true", query );
    }

    /**
     * Property lookup draws on three sources: the display name and the procedure's own properties,
     * the package properties, and the owner's getProperty. The expected values fix which source
     * answers each name.
     */
    @Test
    public void testGetProperty() throws ADKException
    {
        mockStuff();
        ProcedureDefinition procRuntimeDefinition =
                new ProcedureDefinition( defProv, procDefPath );
        // Uses the procedureOwner field that mockStuff has just created. Without that call the
        // field would still be null here.
        Procedure procedure = new Procedure( procRuntimeDefinition, procedureOwner, defProv );

        // "displayName", "dog" and "cat" are resolved without the owner, because mockStuff allows
        // no owner.getProperty call for these names.
        assertEquals( "Wrong property name;", "Procedure1", procedure.getProperty( "displayName" ) );
        assertEquals( "Wrong property name;", "woof", procedure.getProperty( "dog" ) );
        assertEquals( "Wrong property name;", "meow", procedure.getProperty( "cat" ) );
        // "bird" exists in no definition and the owner returns null for it, so the result is null.
        assertNull( "Unexpectedly non-null property name;", procedure.getProperty( "bird" ) );
        // "snail" exists only in the owner's answers. "horse" gets null from the owner but "neigh"
        // from the package, and the package value is expected.
        assertEquals( "Wrong property name;", "shhh", procedure.getProperty( "snail" ) );
        assertEquals( "Wrong property name;", "neigh", procedure.getProperty( "horse" ) );
    }

    /**
     * Assigned by mockStuff, which testGetProperty and testGetKeyColumnName call before they build
     * their Procedure.
     */
    private ProcedureOwner procedureOwner;
    private EventService mockEventService;
    /**
     * Returned by this class's getTechnologyPath. It stays null until testFindQuery or
     * testSkipQuery assigns it.
     */
    private DefinitionPath technologyDefinitionPath;
    /**
     * Assigned in init for every test, and used both by the owner mocks and by the
     * ExpressionFactory singleton.
     */
    private DataService dataService;
    /**
     * Assigned by the tests before they build a Procedure. This class returns it from
     * getTechnologyVersionComparator, and the mocked owners in the rate tests return it as well.
     */
    private TechnologyComponent.TechnologyVersionComparator verComp;

    /**
     * Creates a fresh owner and event service mock and stores them in the fields. The allowances
     * cover the calls made while a Procedure over defProv is constructed and while testGetProperty
     * queries it.
     */
    private void mockStuff() {
        procedureOwner = context.mock(ProcedureOwner.class);
        mockEventService = context.mock(EventService.class);

        context.checking(new EnhancedExpectations() {{
            allowing(procedureOwner).getMonitoredEntityName(); will( returnValue("test") );
            // ignoring with a will clause allows any number of calls and still returns the given
            // data service.
            ignoring(procedureOwner).getDataService(); will( returnValue(dataService) );
            ignoring(procedureOwner).getProcedureOwnersPath();
            ignoring(procedureOwner).getRelationships(RelationshipType.HOST_TO);
            ignoring(procedureOwner).getEventService(); will( returnValue(mockEventService) );
            allowing(procedureOwner).toPathWithME(new DefinitionPath("/AGENT/PACKAGE=windows/RULE=r1")); will( returnValue( new DefinitionPath("/AGENT/MONITORED_ENTITY=test/PACKAGE=windows/RULE=r1") ) );
            allowing(procedureOwner).toPathWithME(new DefinitionPath("/AGENT/PACKAGE=windows/RULE=r2")); will( returnValue( new DefinitionPath("/AGENT/MONITORED_ENTITY=test/PACKAGE=windows/RULE=r2") ) );
            allowing(procedureOwner).getTechnologyPath(); will( returnValue(techPath) );
            // owner.getProperty is allowed only for bird, snail, horse and timeout. A call for any
            // other name would be an unexpected invocation.
            allowing(procedureOwner).getProperty( "bird" ); will(returnValue(null));
            allowing(procedureOwner).getProperty( "snail" ); will(returnValue("shhh"));
            allowing(procedureOwner).getProperty( "horse" ); will(returnValue(null));
            allowing(procedureOwner).getProperty("timeout");
            will(returnValue(null));
            ignoring(mockEventService).registerEventHandler(
                    with(any(Procedure.TriggerAlarmsHandler.class)), with(same(EventType.ALARM_EVENT)));
            allowing(procedureOwner).getTechnologyVersionComparator();
        }});
    }

    /**
     * The key column comes from the fifth content argument, "key". The qualified form joins the
     * procedure name from procDefPath, a dot and the key, giving "p1.key".
     */
    @Test
    public void testGetKeyColumnName() throws ADKException
    {
        mockStuff();
        ProcedureDefinition procedureDefinition =
                new ProcedureDefinition( defProv, procDefPath );
        Procedure procedure = new Procedure( procedureDefinition, procedureOwner, defProv );

        assertNotNull( "Key column name unexpectedly null", procedure.getKeyColumnName() );
        assertEquals( "Key column name wrong;", "key", procedure.getKeyColumnName() );
        assertNotNull( "Qualified key column name unexpectedly null", procedure.getQualifiedKeyColumnName() );
        assertEquals( "Qualified key column name wrong;", "p1.key", procedure.getQualifiedKeyColumnName() );
    }

    /**
     * jMock action that answers the version comparator's compare calls from the two components'
     * paths alone. A negative result means the first component orders lower.
     */
    static class TechnologyCompareAction implements Action {
        @Override
        public void describeTo( final Description description ) {
            description.appendText( "compares technology versions" );
        }

        @Override
        public Object invoke( final Invocation invocation ) throws Throwable {
            final TechnologyComponent tc1 = (TechnologyComponent)invocation.getParameter( 0 );
            final TechnologyComponent tc2 = (TechnologyComponent)invocation.getParameter( 1 );

            final DefinitionPath path1 = tc1.getPath();
            final DefinitionPath path2 = tc2.getPath();

            int result;
            // Paths of different sizes are ordered by size alone: the shorter one is less, giving
            // -1, whatever the names.
            if ( path1.size() != path2.size() ) {
                result = path1.size() < path2.size() ? -1 : 1;
            }
            else if ( path1.size() <= 2 ) { // brand only so compare by brand path
                result = TechnologyComponent.toTechnologyPath( tc1.getPath() ).compareToIgnoreCase(
                    TechnologyComponent.toTechnologyPath( tc2.getPath() ) );
            }
            else {
                // Longer paths of equal size are ordered by the numbers versionToDouble gives
                // their last segment names. For example, "7" against "2003" is Double.compare(7,
                // 2003), which is negative.
                final double v1 = versionToDouble( path1.getDefinitionName() );
                final double v2 = versionToDouble( path2.getDefinitionName() );

                result = Double.compare( v1, v2 );
            }

            return result;
        }

        /**
         * Maps version names to numbers through a fixed table, ignoring case. "8" and "2000" both
         * give 2000, so they compare equal, and any name not in the table gives 0, which sorts
         * below every listed version.
         */
        private static double versionToDouble( final String version ) {
            if ( "7".equalsIgnoreCase( version ) )
                return 7;
            else if ( "8".equalsIgnoreCase( version ) )
                return 2000;
            else if ( "2000".equalsIgnoreCase( version ) )
                return 2000;
            else if ( "2003".equalsIgnoreCase( version ) )
                return 2003;
            else if ( "2005".equalsIgnoreCase( version ) )
                return 2005;
            else if ( "2008".equalsIgnoreCase( version ) )
                return 2008;
            else if ( "xp".equalsIgnoreCase( version ) )
                return 2001;
            else if ( "vista".equalsIgnoreCase( version ) )
                return 2004;
            return 0;
        }
    }

    /**
     * This owner reports "test" as the display name, while getMonitoredEntityName below returns an
     * empty string.
     */
    @Override
    public String getMonitoredEntityDisplayName() {
        return "test";
    }

    @Override
    public void clearAlarm(DefinitionPath pDefinitionPath) {

    }

    @Override
    public <T extends RuntimeObject> T findRuntimeObject(DefinitionPath pRuntimeObjectDefinitionPath) {
        return null;
    }

    /**
     * Returns whatever the test last assigned to technologyDefinitionPath, which is how
     * testFindQuery and testSkipQuery choose the technology for findQuery.
     */
    @Override
    public DefinitionPath getTechnologyPath() {
        return technologyDefinitionPath;
    }

    @Override
    public void raiseAlarm(Rule rule, Alarm pAlarm, boolean snoozeStateChanged) {
        // todo - stub method 
    }

    /**
     * When this class is the owner, the monitored entity name is the empty string, not the "test"
     * or "monEn" used by the mocked owners.
     */
    @Override
    public String getMonitoredEntityName() {
        return "";  // todo stub method 
    }

    @Override
    public String getProperty(String pName) {
        return null;  // todo stub method
    }

    /**
     * Builds an owner path from the agent constant with a MONITORED_ENTITY segment named "mmm".
     */
    @Override
    public DefinitionPath getProcedureOwnersPath() {
        return new DefinitionPath( DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, "mmm" );
    }

    @Override
    public DataService getDataService() {
        // todo stub method
        return null;
    }

    /**
     * Returns the object ReflectLib.createNullObject builds for the EventService interface, never
     * null.
     */
    @Override
    public EventService getEventService() {
        return ReflectLib.createNullObject( EventService.class );
    }

    /**
     * Returns an immutable empty list for every relationship type, so no relationship is ever
     * found through this owner.
     */
    @Override
    public Collection<Relationship> getRelationships(RelationshipType relationshipType) {
        return Collections.emptyList();
    }

    @Override
    public CommunicationsService getCommunicationsService() {
        return null;  // todo stub method
    }

    @Override
    public EmailService getEmailService() {
        return null;  // todo stub method
    }

    @Override
    public ThreadService getThreadService() {
        return null;  // todo stub method
    }

    @Override
    public void clearAllAlarms(DefinitionPath definitionPath) {
        // todo - stub method
    }

    @Override
    public Object getPackageProperty(DefinitionPath procedureDefinitionPath, String name) {
        return null;  // todo stub method
    }

    @Override
    public void updateProcedureScheduling(DefinitionPath procedureDefinitionPath, ProcedureScheduleComponent procedureScheduleComponent) {
        // todo - stub method
    }

    @Override
    public void updateSSRProcedureScheduling(DefinitionPath procedureDefinitionPath, ProcedureLTHComponent procedureScheduleComponent) {
        // todo - stub method
    }

    @Override
    public void spawnProcedure(Procedure procedure, long time) {
        // todo - stub method
    }

    /**
     * Inserts a MONITORED_ENTITY=test segment under the agent. If toPathWithType throws
     * ADKException, the stack trace is printed and the input path is returned unchanged.
     */
    @Override
    public DefinitionPath toPathWithME(DefinitionPath definitionPath) {
        try {
            return definitionPath.toPathWithType( DefinitionType.AGENT, DefinitionType.MONITORED_ENTITY, "test" );
        }
        catch (ADKException e) {
            e.printStackTrace();
        }
        return definitionPath;  
    }

    /**
     * Answers null for every procedure path and flag combination.
     */
    @Override
    public ProcedureResult executeProcedure(DefinitionPath procedureDefinitionPath, Arguments passedArguments, long overridingFinishTime, Boolean persistResult, boolean calledFromAnotherME, Failure failure, RateReExecution rateReExecution, boolean ignoreRecentResults) throws ProcedureException {
        return null;  // todo stub method?
    }

    /**
     * Answers null for every identifier, unlike the rate test mocks that return histories for the
     * dependency _exit columns.
     */
    @Override
    public ColumnHistory getColumnHistory(Identifier identifier, Arguments arguments) {
        return null;  // todo stub method?
    }

    @Override
    public List<ProcedureResult> getLatestProcedureResults(DefinitionPath procedurePath) {
        return null;  // todo stub method
    }

    @Override
    public void clearAlarm(DefinitionPath definitionPath, String key) {
        // todo - stub method
    }

    @Override
    public String getTechnologyProperty(String name) {
        return null;  // todo stub method
    }

    @Override
    public void procedureStopped(DefinitionPath procedurePath, Arguments arguments, long timeStamp, String reason) {
        // todo - stub method
    }

    @Override
    public void clearMatchingAlarms(DefinitionPath definitionPath, Filter<Alarm> filter) {
        // todo - stub method
    }

    @Override
    public void clearMatchingAlarms(Filter<Alarm> pFilter) {
    }

    @Override
    public Alarm getAlarm(DefinitionPath pDefinitionPath, String pKey, long pTimeFirstRaised) {
        // todo - stub method 
        return null;  
    }

    @Override
    public String getMETechnologyAndBrand() {
        return null;  // todo stub method
    }

    @Override
    public void clearOperationalAlarm(OperationalRuleType ruleType, KeyPair keyPair) {
        // todo - stub method
    }

    @Override
    public void raiseOperationalAlarm(OperationalRuleType ruleType, KeyPair keyPair, String errorCode, String errorText, Rule failingRule, boolean persistent) {
        // todo - stub method  
    }

    /**
     * This owner reports its monitored entity as unavailable, while the mocked owner in
     * testConfigUpdate reports it available.
     */
    @Override
    public boolean isMonitoredEntityAvailable() {
        return false;  // todo - stub method
    }

    /**
     * Returns the verComp field, so a test must assign it before the Procedure asks for the
     * comparator.
     */
    @Override
    public TechnologyComponent.TechnologyVersionComparator getTechnologyVersionComparator() {
        return verComp;
    }

    /**
     * This owner always reports version 0, the same value the rate test mocks return as 0.0.
     */
    @Override
    public double getTechnologyVersion() {
        return 0;  // todo - stub method
    }

    /**
     * jMock action for isBrand: a component counts as a brand exactly when its path has three
     * segments.
     */
    static class TechnologyIsBrandAction implements Action {
        @Override
        public void describeTo( final Description description ) {
            description.appendText( "detects if technology is brand" );
        }

        @Override
        public Object invoke( final Invocation invocation ) throws Throwable {
            final TechnologyComponent tc1 = (TechnologyComponent)invocation.getParameter( 0 );
            return tc1.getPath().size() == 3;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConfigurationStore getConfigurationStore() {
        //todo - method stub
        return null;
    }

    /**
     * This owner never has an earlier result for any execution key.
     */
    @Override
    public ProcedureResult getLatestProcedureResult(ProcedureExecutionKey procedureExecutionKey) {
        //Todo - stub method
        return null;
    }

    @Override
    public void saveResultToHistory(ProcedureResult procedureResult, Procedure procedure, Arguments arguments) {
        // Todo - stub method
    }

    /**
     * Column type locator installed once in initClass. It reports DataType.STRING for every
     * identifier, whatever its package, procedure or column.
     */
    static class SimpleColumnDataTypeLocator implements ColumnDataTypeLocator {
        @Override
        public DataType findColumnDataType(Identifier identifier) {
            //todo - returning string for column datatype here
            return DataType.STRING;
        }
    }

    @Override
    public LicenseService getLicenseService() {
        return null;  //Todo - stub method (not implemented)
    }

    /**
     * Answers null for every package and file name.
     */
    @Override
    public String resolveFileVersion(String packageName, String fileName) {
        return null;
    }

    @Override
    public void raiseOutageAlarm(Rule rule, Alarm alarm, State state, boolean snoozeStateChanged) {
        //Todo - stub method (not implemented)
    }

    @Override
    public State getState() {
        return null;  //Todo - stub method (not implemented)
    }

    @Override
    public void setState(State state) {

    }

    @Override
    public void updateHealthCheckProcedureScheduling(DefinitionPath definitionPath, LucyScheduleComponent lsc) {
        // Todo - stub method
    }

    @Override
    public void raiseAlarms(Rule rule, List<Alarm> alarmList, boolean snoozeStateChanged, long timeStamp) {
        //Todo - stub method
    }

    @Override
    public Alarm getLatestAlarm(DefinitionPath pDefinitionPath, String key) {
        // Todo - stub method
        return null;
    }

    @Override
    public void applyAcknowledgementChange(DefinitionPath definitionPath, boolean requiresAcknowledgement) {
        //Todo - stub method 
    }

    @Override
    public void applySnoozeToAlarmsRequiringAck(DefinitionPath definitionPath, RuleSnoozeComponent ruleSnoozeComponent) {
        //Todo - stub method
    }

    @Override
    public void applyExclusionsToAlarmsRequiringAck(DefinitionPath definitionPath, RuleExclusionsComponent ruleExclusionsComponent) {
        //Todo - stub method
    }

    @Override
    public String getTagValue(String pTagName) {
        return null; // Todo - stub method
    }

    /**
     * Returns null, not an empty collection.
     */
    @Override
    public Collection<? extends String> getTags() {
        return null;
    }

    @Override
    public Alarm findExistingAlarm(Alarm pAlarm) {
        return null;
    }

    @Override
    public void executeSQL(String sql, String key) {
        // Todo - stub method
    }

    @Override
    public void executeAlarmActions(Rule pRule, List<Alarm> pAlarmList, boolean pRaiseAlarms, boolean pSnoozeStateChanged, long pTimeStamp) {
        // Todo - stub method
    }

    @Override
    public Alarm findLatestAlarm(Alarm pAlarm) {
        return null;
    }

    @Override
    public String getPropertyForTechnology(String pString, DefinitionPath pTechnologyPath) {
        return null;
    }

    /**
     * This owner reports a null domain.
     */
    @Override
    public String getDomain() {
        return null;  // todo - returning null for now
    }

    @Override
    public File getPersistedAlarmsDir() {
        return null;
    }

    @Override
    public String resolveAndDecryptSql(String pPackageName, String pFileName) throws IOException, ADKException {
        return null; // todo - just returning null for now
    }

    /**
     * This owner supplies no auxiliary connection and returns null.
     */
    @Override
    public Connection getAuxiliaryConnection() {
        return null;
        // todo - return null for now.
    }

    @Override
    public SnmpService getSnmpService() {
        return null;
    }

    /**
     * Accepts any mobile monitoring scheduling update and does nothing with it.
     */
    @Override
    public void updateMobileMonitoringProcedureScheduling(DefinitionPath definitionPath, ProcedureMobileMonitoringComponent procedureCloudComponent) {
    }

}
