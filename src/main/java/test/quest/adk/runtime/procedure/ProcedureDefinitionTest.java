/*
 * Checks that ProcedureDefinition reads its behaviour flags and trigger alarms from the components
 * attached to a PersistentDefinition. The test builds a ConfigurationStoreImpl holding a package
 * definition, creates a procedure definition, and wraps it once while it has no components to
 * check the defaults. It then attaches content, LTH, schedule and properties components, adds the
 * definition to the store and wraps it again to check the enabled state and trigger alarms.
 * Finally it swaps the schedule and LTH components on the wrapper to show that the flags follow
 * the current components.
 */
package test.quest.adk.runtime.procedure;

import com.raldaro.adk.configuration.ConfigurationStoreImpl;
import com.raldaro.adk.configuration.component.ProcedureArgument;
import com.raldaro.adk.configuration.component.ProcedureColumn;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.component.ProcedureDependency;
import com.raldaro.adk.configuration.component.ProcedureLTHComponent;
import com.raldaro.adk.configuration.component.ProcedureScheduleComponent;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.QueryConfiguration;
import com.raldaro.adk.configuration.component.RelationshipType;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.component.TriggerAlarmConfiguration;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureDefinition;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.util.security.Role;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

@SuppressWarnings("deprecation")
public class ProcedureDefinitionTest extends MockBaseClass {
    /**
     * rawtypes and unchecked are needed because the QueryConfiguration arguments below are passed
     * as raw ArrayList and HashMap instances.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Test
    public void testSimple() throws Exception {
        ConfigurationStoreImpl configStore = new ConfigurationStoreImpl();

        // create a test package to hang the procedures off of
        PersistentDefinition packageDefinition = new PersistentDefinition(new DefinitionPath("/AGENT/PACKAGE=xxx"));
        // The package is added under the root so that the procedure path below, which nests under
        // PACKAGE=xxx, has its parent present in the same store.
        configStore.getRootDefinition().addDefinition(packageDefinition);

        // create a test procedure to play with
        PersistentDefinition procedureDefinition = new PersistentDefinition(new DefinitionPath("/AGENT/PACKAGE=xxx/PROCEDURE=yyy"));

        // Two dependencies on sibling procedures p1 and p2 in the same package, each with its own
        // numeric value.
        List<ProcedureDependency> procedures = new ArrayList<ProcedureDependency>();
        procedures.add(new ProcedureDependency(new DefinitionPath("/AGENT/PACKAGE=xxx/PROCEDURE=p1"), 2002l));
        procedures.add(new ProcedureDependency(new DefinitionPath("/AGENT/PACKAGE=xxx/PROCEDURE=p2"), 111l));

        // These rule paths match the trigger alarm paths built below.
        List<DefinitionPath> rules = new ArrayList<DefinitionPath>();
        rules.add(new DefinitionPath("/AGENT/PACKAGE=xxx/RULE=r1"));
        rules.add(new DefinitionPath("/AGENT/PACKAGE=xxx/RULE=r2"));

        // set return columns
        List<ProcedureColumn> columns = new ArrayList<ProcedureColumn>();
        columns.add(new ProcedureColumn("name", DataType.BOOLEAN, true, true, false, false, false, false));
        columns.add(new ProcedureColumn("date", DataType.DATE, true, true, false, false, false, false));

        // set arguments
        Map<String, Argument> arguments = new HashMap<String, Argument>();
        arguments.put("name", new ProcedureArgument("name", DataType.BOOLEAN, "xx", true, false));
        arguments.put("dog", new ProcedureArgument("dog", DataType.DOUBLE, "woof", false, false));

        // Two query configurations that differ only in the callable text "callable" and
        // "callable2", so the content component holds a list of two queries.
        List<QueryConfiguration> queryList = new ArrayList<QueryConfiguration>();
        queryList.add(new QueryConfiguration("connectionName", false, 0, "callable", "guardExpressionText", "commandText",
                new TechnologyComponent(new DefinitionPath("/TECHNOLOGY=zz")), new ArrayList(), new HashMap(), new ArrayList(), new ArrayList(),
                new ArrayList()));
        queryList.add(new QueryConfiguration("connectionName", false, 0, "callable2", "guardExpressionText", "commandText",
                new TechnologyComponent(new DefinitionPath("/TECHNOLOGY=zz")), new ArrayList(), new HashMap(), new ArrayList(), new ArrayList(),
                new ArrayList()));
        // Two trigger alarms on rules r1 and r2 with HIGH and LOW severities; the later size and
        // contains checks compare against this list.
        List<TriggerAlarmConfiguration> triggerRules = new ArrayList<>();
        triggerRules.add(new TriggerAlarmConfiguration(new DefinitionPath("/AGENT/PACKAGE=xxx/RULE=r1"), RelationshipType.HOST_TO, Severity.HIGH,
                ExecuteMode.ON_SEVERITY_MATCH));
        triggerRules.add(new TriggerAlarmConfiguration(new DefinitionPath("/AGENT/PACKAGE=xxx/RULE=r2"), RelationshipType.HOST_TO, Severity.LOW,
                ExecuteMode.ON_SEVERITY_MATCH));

        // Wrapping the definition before any component is set shows the defaults: not enabled for
        // background and an empty trigger alarm list rather than null.
        ProcedureDefinition procDef = new ProcedureDefinition(procedureDefinition);
        assertFalse("should not be enabled, no content component set", procDef.isEnabledForBackground());
        assertEquals("no trigger alarms because no content component", procDef.getTriggerAlarms(), Collections.emptyList());

        // The content component receives the dependencies, rules, columns, arguments, queries and
        // trigger alarms built above; the remaining positional flags and nulls are not asserted by
        // this test.
        ProcedureContentComponent comp1 = new ProcedureContentComponent("help", true, procedures, rules, "key", null, Role.NONE, null, columns,
                arguments, queryList, triggerRules, 0, true, false, false, false, null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0,
                false, false, false, null, false);
        ProcedureLTHComponent ssrComp = new ProcedureLTHComponent(true);
        // The first flag here is the one that later drives isRunInBackground, as the disable step
        // below shows by flipping only that value.
        ProcedureScheduleComponent procScheduleComp = new ProcedureScheduleComponent(true, true, 100);
        PropertiesComponent propsComp = new PropertiesComponent(new Property("propName", "propValue"));

        procedureDefinition.setComponent(comp1);
        procedureDefinition.setComponent(ssrComp);
        procedureDefinition.setComponent(procScheduleComp);
        procedureDefinition.setComponent(propsComp);
        // The definition is added to the store only after its components are set, and the wrapper
        // is rebuilt so that it sees those components.
        configStore.getRootDefinition().addDefinition(procedureDefinition);
        procDef = new ProcedureDefinition(procedureDefinition);

        // enabled
        assertTrue(true);
        // Each flag below comes from a component attached above: background from the schedule
        // component, SSR from the LTH component, and the rest from the content component.
        assertTrue("should be background procedure", procDef.isRunInBackground());
        assertTrue("should be SSR procedure", procDef.isRunForSSR());
        assertTrue("should be enabled", procDef.isEnabledForBackground());
        assertTrue("should be persistent", procDef.isSavedToPlayback());
        assertTrue("should be SSR enabled", procDef.isSSREnabled());
        
        // trigger alarms
        assertTrue("should have trigger alarms list", procDef.hasTriggerAlarms());
        assertNotNull("should have trigger alarm list", procDef.getTriggerAlarms());
        // The size match together with containing the first configured alarm shows that the
        // wrapper returns the content component's own trigger list.
        assertTrue("should return set trigger alarm list", triggerRules.size() == procDef.getTriggerAlarms().size());
        assertTrue("should return set trigger alarm list", procDef.getTriggerAlarms().contains(triggerRules.get(0)));

        // now disable
        ProcedureScheduleComponent procScheduleComp2 = new ProcedureScheduleComponent(false, true, 100);
        // setComponent on the wrapper replaces the schedule component, and isRunInBackground reads
        // the new one without the wrapper being rebuilt.
        procDef.setComponent(procScheduleComp2);
        assertFalse("should NOT be background procedure", procDef.isRunInBackground());

        ProcedureLTHComponent ssrComp2 = new ProcedureLTHComponent(false);
        // Likewise, swapping the LTH component for one built with false turns off isRunForSSR.
        procDef.setComponent(ssrComp2);
        assertFalse("should NOT be SSR procedure", procDef.isRunForSSR());
    }
}
