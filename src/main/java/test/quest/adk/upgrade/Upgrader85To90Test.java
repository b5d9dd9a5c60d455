/*
 * Tests the 8.5-to-9.0 configuration upgrade by running Upgrader85To90.doUpgrade once against a
 * mocked ConfigurationStore and mocked definitions, then checking the components it wrote back.
 * Three expectation blocks cover three passes: adding a connection property to monitored entities,
 * rewriting SQL Server space-rule messages that hold the {{SQLFiles.File}} token, and renaming
 * substitution tokens in rule thresholds and actions. The same store and the mocks me1, me2 and
 * sqlServerTemplate are shared across all three blocks, so each block's expectations add to the
 * others. Components passed to setComponent are captured into a reference or lists, and the
 * assertions after the upgrade inspect them in capture order.
 */
package test.quest.adk.upgrade;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.CommandLineActionConfiguration;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.EmailActionConfiguration;
import com.raldaro.adk.configuration.component.MEConnectionPropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.RuleActionConfiguration;
import com.raldaro.adk.configuration.component.RuleActionsComponent;
import com.raldaro.adk.configuration.component.RuleThresholdsComponent;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.component.Threshold;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.upgrade.AgentReport;
import com.raldaro.adk.upgrade.Upgrader85To90;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * Gets mock, checking and the assertion methods used below from MockBaseClass, so the file needs
 * no static imports for them.
 */
public class Upgrader85To90Test extends MockBaseClass
{
    /**
     * One test covers the whole upgrade: every expectation block is registered before the upgrader
     * runs, and doUpgrade is called only once. A call that no block allows, or a oneOf call that
     * happens a second time, is a mock failure rather than a failed assertion.
     */
    @Test public void testDoUpgrade() throws ADKException
    {
        // The report is handed to the upgrader's constructor, but nothing is asserted about what
        // ends up in it.
        final AgentReport agentReport = new AgentReport();

        // Every lookup and save goes through this store mock, so the expectations on it show which
        // queries the upgrader makes and which definitions it saves.
        final ConfigurationStore configurationStore = mock(ConfigurationStore.class);
        // me1 and me2 are named mocks so that failure messages can tell them apart; they are
        // reused as the monitored entities in all three passes.
        final PersistentDefinition me1 = mock(PersistentDefinition.class, "me1");
        final PersistentDefinition me2 = mock(PersistentDefinition.class, "me2");
        // me1's properties include clusterHostIsDynamic set to true; it is the only entity whose
        // connection component the test expects to be replaced and saved.
        final MEConnectionPropertiesComponent me1ConnProp = new MEConnectionPropertiesComponent(CollectionUtils.createList(
            new Property("clusterHostIsDynamic", "true"),
            new Property("address", "address")
        ));
        // me2 has a databaseName but no clusterHostIsDynamic, and no setComponent or
        // updateDefinition is expected for it, so the upgrader must leave this component
        // untouched.
        final MEConnectionPropertiesComponent me2ConnProp = new MEConnectionPropertiesComponent(CollectionUtils.createList(
            new Property("databaseName", "db"),
            new Property("address", "address")
        ));
        // Package path under the SQL Server template; the template's rule paths are built from it
        // by adding a RULE segment, as in the findDescendantDefinition calls below.
        final DefinitionPath templatePackagePath = new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.TEMPLATE, "database/sqlserver", DefinitionType.PACKAGE, "sqlserver_spotlight");
        // The same package seen under monitored entity me1; me2PackagePath on the next line is the
        // same package under me2.
        final DefinitionPath me1PackagePath = new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, "me1", DefinitionType.PACKAGE, "sqlserver_spotlight");
        final DefinitionPath me2PackagePath = new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, "me2", DefinitionType.PACKAGE, "sqlserver_spotlight");
        // Holds the component passed to me1.setComponent so the assertions after doUpgrade can
        // inspect the property the upgrader added.
        final AtomicReference<Component> componentRef = new AtomicReference<Component>();

        checking(new EnhancedExpectations()
        {
            {
                // Expectations for upgrading the monitored entities' connection properties.
                // We expect this Upgrade task to find all ME definitions and add the property "retriesBeforeOutage" to
                // their MEConnectionProperies components with a value of "4".

                oneOf(configurationStore).findDefinitionsByType(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY);
                retList(me1, me2);
                // Each entity's connection component is read exactly once, even though only me1's
                // ends up being written back.
                oneOf(me1).getComponent(ComponentType.ME_CONNECTION_PROPERTIES); ret(me1ConnProp);
                oneOf(me2).getComponent(ComponentType.ME_CONNECTION_PROPERTIES); ret(me2ConnProp);
                // Display names are allowed any number of times, including never, so the test does
                // not depend on whether the upgrader uses them for logging or the report.
                allowing(me1).getDisplayName(); ret("me one");
                allowing(me2).getDisplayName(); ret("me two");
                // The capture matcher accepts any Component and stores it in componentRef; the
                // assertions later check its type and its new retriesBeforeOutage property.
                oneOf(me1).setComponent(with(capture(any(Component.class), componentRef)));
                // The changed entity is saved through the store, not by the definition itself; no
                // save is expected for me2.
                oneOf(configurationStore).updateDefinition(me1);
            }
        });

        // Expectations for upgrading the space rules

        final PersistentDefinition sqlServerTemplate = mock(PersistentDefinition.class, "sqlServerTemplate");
        // Receives the rewritten RuleThresholdsComponents in the order setComponent is called: the
        // four template rules, then the four me1 rules, eight in all. The expected list below
        // depends on this order.
        final List<Component> componentsUpdatedForSpaceRules = new ArrayList<Component>();
        // Keyed thresholds for me1's SpaceFixedLogFileUsed rule; the same map object is compared
        // after the upgrade to show the keyed part survives the rewrite.
        final Map<String, List<Threshold>> me1SpaceFixedLogKeyed = new HashMap<String, List<Threshold>>();
        me1SpaceFixedLogKeyed.put("tempdb", CollectionUtils.<Threshold>createList(new Threshold(Severity.HIGH, 90, 100, "Keyed", true)));
        checking(new EnhancedExpectations()
        {
            {
                // def and rtc are reused for the first template rule; the other rules each get
                // their own named mocks so a failure names the rule.
                PersistentDefinition def;
                RuleThresholdsComponent rtc;

                // First SpaceDynamicGrowthDataFileUsed (message upgraded)

                oneOf(configurationStore).findDefinitionByPath(DefinitionPathConstants.DATABASE_SQLSERVER_TEMPLATE); ret(sqlServerTemplate);
                allowing(sqlServerTemplate).getDisplayName(); ret("SQL Server");
                // The package lookup and the template's technology component are allowed but not
                // required, so the test does not fix whether the upgrader reads them.
                allowing(configurationStore).findDefinitionsByType(DefinitionType.PACKAGE); retList(sqlServerTemplate);
                allowing(sqlServerTemplate).getComponent(ComponentType.TECHNOLOGY); ret(new TechnologyComponent(new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=SQLServer")));
                def = mock(PersistentDefinition.class, "templateSpaceDynamicGrowthDataFileUsedDef");
                rtc = mock(RuleThresholdsComponent.class, "templateSpaceDynamicGrowthDataFileUsedThresholds");
                // The rule path is the template package path plus
                // RULE=SpaceDynamicGrowthDataFileUsed; DefinitionPath equality must match the path
                // the upgrader builds, or the expectation fails.
                oneOf(sqlServerTemplate).findDescendantDefinition(new DefinitionPath(templatePackagePath, DefinitionType.RULE, "SpaceDynamicGrowthDataFileUsed")); ret(def);
                oneOf(def).getComponent(ComponentType.RULE_THRESHOLDS); ret(rtc);
                // Only the LOW threshold holds {{SQLFiles.File}}; the HIGH one, "Other message",
                // must come back unchanged in the expected list.
                oneOf(rtc).getThresholds();
                retList(
                    new Threshold(Severity.LOW, 1, 2, "This was {{SQLFiles.File}}", false),
                    new Threshold(Severity.HIGH, 2, 7, "Other message", true)
                );
                // getName is expected once for each rule that is rewritten and never for me2's
                // unchanged rules, so the name is read only after a token has been found. The name
                // picks the new message, for example "DynamicGrowth" plus "Data" gives the
                // file-group "growths remaining" text.
                oneOf(def).getName(); ret("SpaceDynamicGrowthDataFileUsed");
                // Keyed thresholds may be read any number of times; no return value is set here,
                // unlike the me1 SpaceFixedLogFileUsed rule further down.
                allowing(rtc).getKeyedThresholds();
                // Each rewritten thresholds component is appended to
                // componentsUpdatedForSpaceRules, which is how the order of the eight rewrites is
                // recorded.
                oneOf(def).setComponent(with(capture(any(Component.class), componentsUpdatedForSpaceRules)));
                // The save is of the template that owns the rule, not of the rule definition. Four
                // separate oneOf expectations on this same call allow four saves, one after each
                // template rule.
                oneOf(configurationStore).updateDefinition(sqlServerTemplate);

                // SpaceDynamicGrowthLogFileUsed

                PersistentDefinition def1 = mock(PersistentDefinition.class, "templateSpaceDynamicGrowthLogFileUsedDef");
                RuleThresholdsComponent rtc6 = mock(RuleThresholdsComponent.class, "templateSpaceDynamicGrowthLogFileUsedThresholds");
                oneOf(sqlServerTemplate).findDescendantDefinition(new DefinitionPath(templatePackagePath, DefinitionType.RULE, "SpaceDynamicGrowthLogFileUsed")); ret(def1);
                oneOf(def1).getComponent(ComponentType.RULE_THRESHOLDS); ret(rtc6);
                oneOf(rtc6).getThresholds();
                // Here the whole message is the token; after the upgrade it becomes "The log in
                // database {{SQLFileGroups.DBName}} has {{value}} growths remaining.", so the
                // token is not just substituted in place but the message is replaced outright.
                retList(
                    new Threshold(Severity.LOW, 4, 8, "{{SQLFiles.File}}", false),
                    new Threshold(Severity.HIGH, 8, 15, "Not updated", true)
                );
                oneOf(def1).getName(); ret("SpaceDynamicGrowthLogFileUsed");
                allowing(rtc6).getKeyedThresholds();
                oneOf(def1).setComponent(with(capture(any(Component.class), componentsUpdatedForSpaceRules)));
                oneOf(configurationStore).updateDefinition(sqlServerTemplate);

                // SpaceFixedDataFileUsed (message upgraded)

                PersistentDefinition def2 = mock(PersistentDefinition.class, "templateSpaceFixedDataFileUsedDef");
                RuleThresholdsComponent rtc7 = mock(RuleThresholdsComponent.class, "templateSpaceFixedDataFileUsedThresholds");
                // The Fixed variants get "% full" wording instead of "growths remaining": "This
                // was {{SQLFiles.File}}" becomes "The file group {{SQLFileGroups.Filegroup}} in
                // database {{SQLFileGroups.DBName}} is {{value}}% full."
                oneOf(sqlServerTemplate).findDescendantDefinition(new DefinitionPath(templatePackagePath, DefinitionType.RULE, "SpaceFixedDataFileUsed")); ret(def2);
                oneOf(def2).getComponent(ComponentType.RULE_THRESHOLDS); ret(rtc7);
                oneOf(rtc7).getThresholds();
                retList(
                    new Threshold(Severity.LOW, 1, 2, "This was {{SQLFiles.File}}", false),
                    new Threshold(Severity.HIGH, 2, 7, "Other message", true)
                );
                oneOf(def2).getName(); ret("SpaceFixedDataFileUsed");
                allowing(rtc7).getKeyedThresholds();
                oneOf(def2).setComponent(with(capture(any(Component.class), componentsUpdatedForSpaceRules)));
                oneOf(configurationStore).updateDefinition(sqlServerTemplate);

                // SpaceFixedLogFileUsed

                PersistentDefinition def3 = mock(PersistentDefinition.class, "templateSpaceFixedLogFileUsedDef");
                RuleThresholdsComponent rtc8 = mock(RuleThresholdsComponent.class, "templateSpaceFixedLogFileUsedThresholds");
                // The template's fourth rule has the same thresholds as its log growth rule, but
                // its LOW message is expected to become the Fixed log text ending in "is
                // {{value}}% full."
                oneOf(sqlServerTemplate).findDescendantDefinition(new DefinitionPath(templatePackagePath, DefinitionType.RULE, "SpaceFixedLogFileUsed")); ret(def3);
                oneOf(def3).getComponent(ComponentType.RULE_THRESHOLDS); ret(rtc8);
                oneOf(rtc8).getThresholds();
                retList(
                    new Threshold(Severity.LOW, 4, 8, "{{SQLFiles.File}}", false),
                    new Threshold(Severity.HIGH, 8, 15, "Not updated", true)
                );
                oneOf(def3).getName(); ret("SpaceFixedLogFileUsed");
                allowing(rtc8).getKeyedThresholds();
                oneOf(def3).setComponent(with(capture(any(Component.class), componentsUpdatedForSpaceRules)));
                oneOf(configurationStore).updateDefinition(sqlServerTemplate);

                // Now for monitored entities

                PersistentDefinition def4, def5, def6, def7, def8, def9, def10, def11;
                RuleThresholdsComponent rtc9, rtc10, rtc11, rtc12, rtc13, rtc14, rtc15, rtc16;

                // The one-argument lookup of monitored entities is expected once here and once
                // more in the substitution block, so the upgrader queries the entities separately
                // in each of those passes.
                oneOf(configurationStore).findDefinitionsByType(DefinitionType.MONITORED_ENTITY); retList(me1, me2);
                // Entity names are allowed freely; the descendant paths below use the names me1
                // and me2 through me1PackagePath and me2PackagePath.
                allowing(me1).getName(); ret("me1");
                allowing(me2).getName(); ret("me2");

                // me1 / SpaceDynamicGrowthDataFileUsed (message upgraded)

                def4 = mock(PersistentDefinition.class, "me1SpaceDynamicGrowthDataFileUsedDef");
                rtc9 = mock(RuleThresholdsComponent.class, "me1SpaceDynamicGrowthDataFileUsedThresholds");
                oneOf(me1).findDescendantDefinition(new DefinitionPath(me1PackagePath, DefinitionType.RULE, "SpaceDynamicGrowthDataFileUsed")); ret(def4);
                oneOf(def4).getComponent(ComponentType.RULE_THRESHOLDS); ret(rtc9);
                oneOf(rtc9).getThresholds();
                // For me1 the token sits in the HIGH threshold only, so the MEDIUM threshold "This
                // was ok" must be kept while the HIGH message is replaced.
                retList(
                    new Threshold(Severity.MEDIUM, 10.0, 20.0, "This was ok", false),
                    new Threshold(Severity.HIGH, 20.0, 70.0, "but this has  {{SQLFiles.File}}", true)
                );
                oneOf(def4).getName(); ret("SpaceDynamicGrowthDataFileUsed");
                allowing(rtc9).getKeyedThresholds();
                oneOf(def4).setComponent(with(capture(any(Component.class), componentsUpdatedForSpaceRules)));
                oneOf(configurationStore).updateDefinition(me1);

                // me1 / SpaceDynamicGrowthLogFileUsed

                def5 = mock(PersistentDefinition.class, "me1SpaceDynamicGrowthLogFileUsedDef");
                rtc10 = mock(RuleThresholdsComponent.class, "me1SpaceDynamicGrowthLogFileUsedThresholds");
                oneOf(me1).findDescendantDefinition(new DefinitionPath(me1PackagePath, DefinitionType.RULE, "SpaceDynamicGrowthLogFileUsed")); ret(def5);
                oneOf(def5).getComponent(ComponentType.RULE_THRESHOLDS); ret(rtc10);
                oneOf(rtc10).getThresholds();
                // The token is inside other text here (" {{SQLFiles.File}} was here"); the
                // expected result is still the full replacement message, not a text substitution.
                retList(
                    new Threshold(Severity.LOW, 40, 80, "So what", false),
                    new Threshold(Severity.HIGH, 80, 150, " {{SQLFiles.File}} was here", true)
                );
                oneOf(def5).getName(); ret("SpaceDynamicGrowthLogFileUsed");
                allowing(rtc10).getKeyedThresholds();
                oneOf(def5).setComponent(with(capture(any(Component.class), componentsUpdatedForSpaceRules)));
                oneOf(configurationStore).updateDefinition(me1);

                // me1 / SpaceFixedDataFileUsed (message upgraded)

                def6 = mock(PersistentDefinition.class, "me1SpaceFixedDataFileUsedDef");
                rtc11 = mock(RuleThresholdsComponent.class, "me1SpaceFixedDataFileUsedThresholds");
                oneOf(me1).findDescendantDefinition(new DefinitionPath(me1PackagePath, DefinitionType.RULE, "SpaceFixedDataFileUsed")); ret(def6);
                oneOf(def6).getComponent(ComponentType.RULE_THRESHOLDS); ret(rtc11);
                oneOf(rtc11).getThresholds();
                retList(
                    new Threshold(Severity.LOW, 12.0, 22.0, "This was fine", false),
                    new Threshold(Severity.HIGH, 22.0, 72.0, "Go ways  {{SQLFiles.File}} right now", true)
                );
                oneOf(def6).getName(); ret("SpaceFixedDataFileUsed");
                allowing(rtc11).getKeyedThresholds();
                oneOf(def6).setComponent(with(capture(any(Component.class), componentsUpdatedForSpaceRules)));
                oneOf(configurationStore).updateDefinition(me1);

                // me1 / SpaceFixedLogFileUsed

                def7 = mock(PersistentDefinition.class, "me1SpaceFixedLogFileUsedDef");
                rtc12 = mock(RuleThresholdsComponent.class, "me1SpaceFixedLogFileUsedThresholds");
                oneOf(me1).findDescendantDefinition(new DefinitionPath(me1PackagePath, DefinitionType.RULE, "SpaceFixedLogFileUsed")); ret(def7);
                oneOf(def7).getComponent(ComponentType.RULE_THRESHOLDS); ret(rtc12);
                oneOf(rtc12).getThresholds();
                // Both thresholds hold the token, and both are replaced with the same Fixed log
                // message, as the last two entries of the expected list show.
                retList(
                    new Threshold(Severity.LOW, 42, 82, "Both have  {{SQLFiles.File}}", false),
                    new Threshold(Severity.HIGH, 82, 152, "Also  {{SQLFiles.File}} here", true)
                );
                oneOf(def7).getName(); ret("SpaceFixedLogFileUsed");
                // Keyed thresholds hold no token and must be carried over unchanged.
                allowing(rtc12).getKeyedThresholds(); ret(me1SpaceFixedLogKeyed);
                oneOf(def7).setComponent(with(capture(any(Component.class), componentsUpdatedForSpaceRules)));
                oneOf(configurationStore).updateDefinition(me1);

                // me2 / All the definitions that should be ignored

                def8 = mock(PersistentDefinition.class, "me2SpaceDynamicGrowthDataFileUsedDef");
                rtc13 = mock(RuleThresholdsComponent.class, "me2SpaceDynamicGrowthDataFileUsedThresholds");
                // me2's four rules are read but nothing else is expected for them: no getName, no
                // setComponent and no updateDefinition. Their messages contain "SQLFiles.File"
                // without the double braces, so only the braced token may trigger a rewrite.
                oneOf(me2).findDescendantDefinition(new DefinitionPath(me2PackagePath, DefinitionType.RULE, "SpaceDynamicGrowthDataFileUsed")); ret(def8);
                oneOf(def8).getComponent(ComponentType.RULE_THRESHOLDS); ret(rtc13);
                oneOf(rtc13).getThresholds();
                retList(
                    new Threshold(Severity.MEDIUM, 10.0, 20.0, "This was ok", false),
                    new Threshold(Severity.HIGH, 20.0, 70.0, "but this has not SQLFiles.File!!", true)
                );

                def9 = mock(PersistentDefinition.class, "me2SpaceDynamicGrowthLogFileUsedDef");
                rtc14 = mock(RuleThresholdsComponent.class, "me2SpaceDynamicGrowthLogFileUsedThresholds");
                oneOf(me2).findDescendantDefinition(new DefinitionPath(me2PackagePath, DefinitionType.RULE, "SpaceDynamicGrowthLogFileUsed")); ret(def9);
                oneOf(def9).getComponent(ComponentType.RULE_THRESHOLDS); ret(rtc14);
                oneOf(rtc14).getThresholds();
                retList(
                    new Threshold(Severity.LOW, 40, 80, "So what", false),
                    new Threshold(Severity.HIGH, 80, 150, " not SQLFiles.File!! was here", true)
                );

                def10 = mock(PersistentDefinition.class, "me2SpaceFixedDataFileUsedDef");
                rtc15 = mock(RuleThresholdsComponent.class, "me2SpaceFixedDataFileUsedThresholds");
                oneOf(me2).findDescendantDefinition(new DefinitionPath(me2PackagePath, DefinitionType.RULE, "SpaceFixedDataFileUsed")); ret(def10);
                oneOf(def10).getComponent(ComponentType.RULE_THRESHOLDS); ret(rtc15);
                oneOf(rtc15).getThresholds();
                retList(
                    new Threshold(Severity.LOW, 12.0, 22.0, "This was fine", false),
                    new Threshold(Severity.HIGH, 22.0, 72.0, "Go ways not SQLFiles.File!! right now", true)
                );

                def11 = mock(PersistentDefinition.class, "me2SpaceFixedLogFileUsedDef");
                rtc16 = mock(RuleThresholdsComponent.class, "me2SpaceFixedLogFileUsedThresholds");
                oneOf(me2).findDescendantDefinition(new DefinitionPath(me2PackagePath, DefinitionType.RULE, "SpaceFixedLogFileUsed")); ret(def11);
                oneOf(def11).getComponent(ComponentType.RULE_THRESHOLDS); ret(rtc16);
                oneOf(rtc16).getThresholds();
                retList(
                    new Threshold(Severity.LOW, 42, 82, "Both have not SQLFiles.File!!", false),
                    new Threshold(Severity.HIGH, 82, 152, "Also not SQLFiles.File!! here", true)
                );
            }
        });

        final List<Component> componentsUpdatedForSubs = new ArrayList<Component>();
        // Expectations for upgrading the substitution parameters.
        checking(new EnhancedExpectations()
        {
            {
                // Mocks for the substitution pass, which walks each entity's packages and their
                // rules, and then the template's packages and rules.
                PersistentDefinition rule1, rule2, me1Package, sqlServerPackage, me2Package, templateRule1, me1Rule1, me1Rule2;

                // This is about finding rules attached to MEs, and updating them if they need it.
                RuleThresholdsComponent rtc;

                sqlServerPackage = mock(PersistentDefinition.class, "sqlServerPackage");
                // Second expected call of the one-argument entity lookup; the result again starts
                // with me1 and me2.
                oneOf(configurationStore).findDefinitionsByType(DefinitionType.MONITORED_ENTITY); retList(me1, me2);
                me1Package = mock(PersistentDefinition.class, "me1Package");
                me1Rule1 = mock(PersistentDefinition.class, "me1Rule1");
                me1Rule2 = mock(PersistentDefinition.class, "me1Rule2");
                allowing(me1Rule1).getName(); ret("me1Rule1");
                allowing(me1Rule2).getName(); ret("me1Rule2");
                // The walk goes entity, then its PACKAGE children, then each package's RULE
                // children; each getChildren call is expected exactly once.
                oneOf(me1).getChildren(DefinitionType.PACKAGE); retList(me1Package);
                oneOf(me1Package).getChildren(DefinitionType.RULE); retList(me1Rule1, me1Rule2);

                // Keyed thresholds for me1Rule1 using the old token names CUSTOMER_OBJECT_NAME,
                // RULE_NAME and KEY; {{NONE}} is not one of them and must stay as it is.
                Map<String, List<Threshold>> rule1KeyedThresholds = new HashMap<String, List<Threshold>>();
                rule1KeyedThresholds.put("one", CollectionUtils.<Threshold>createList(
                    new Threshold(Severity.HIGH, 3, 60, "Your {{CUSTOMER_OBJECT_NAME}} is wrong", false),
                    new Threshold(Severity.NORMAL, -66, 3, "The {{RULE_NAME}} has none", false)
                ));
                rule1KeyedThresholds.put("two", CollectionUtils.<Threshold>createList(
                    new Threshold(Severity.MEDIUM, 12, 456, "{{KEY}} {{NONE}}", false),
                    new Threshold(Severity.INFORMATION, -505, 12, "Not here", false)
                ));
                Collection<RuleActionConfiguration> me1Rule1Actions = new ArrayList<RuleActionConfiguration>();
                // An email action whose to, message and subject fields all hold old tokens; the
                // expected result has each of them renamed, while the name, mode, severities and
                // flag stay the same.
                me1Rule1Actions.add(new EmailActionConfiguration("name", ExecuteMode.ON_SEVERITY_CHANGE, CollectionUtils.createList(Severity.LOW, Severity.MEDIUM), "to {{CUSTOMER_OBJECT_NAME}}", "Message {{CUSTOMER_OBJECT_NAME}} and {{RULE_NAME}} and {{KEY}} so there", "Subject {{CUSTOMER_OBJECT_NAME}} and {{RULE_NAME}}", true));

                Map<String, List<Threshold>> rule2KeyedThresholds = new HashMap<String, List<Threshold>>();
                // me1Rule2 uses lower-case tokens such as {{customer_object_name}}; the expected
                // result has upper-case new names such as {{CONNECTION_NAME}}, so matching ignores
                // case while the replacement is written in upper case.
                rule2KeyedThresholds.put("one", CollectionUtils.<Threshold>createList(
                    new Threshold(Severity.DISABLED, 4, 5, "Your {{customer_object_name}} is here", false),
                    new Threshold(Severity.HIGH, -77, 0, "A {{rule_name}} went missing", false)
                ));
                rule2KeyedThresholds.put("two", CollectionUtils.<Threshold>createList(
                    new Threshold(Severity.HIGH, 66, 333, "So the {{key}} is {{NONE}}", false),
                    new Threshold(Severity.INFORMATION, -505, 12, "Not here", false)
                ));
                Collection<RuleActionConfiguration> me1Rule2Actions = new ArrayList<RuleActionConfiguration>();
                me1Rule2Actions.add(new EmailActionConfiguration("name", ExecuteMode.ON_SEVERITY_CHANGE, CollectionUtils.createList(Severity.LOW, Severity.MEDIUM), "{{CUSTOMER_OBJECT_NAME}}@my.com", "Help {{CUSTOMER_OBJECT_NAME}} and {{RULE_NAME}} and {{KEY}}", "Took {{RULE_NAME}} and {{KEY}}", false));
                // A command-line action is renamed the same way as an email action: "{{KEY}} of
                // {{NONE}}" becomes "{{KEY_VALUE}} of {{NONE}}".
                me1Rule2Actions.add(new CommandLineActionConfiguration("do", ExecuteMode.ON_SEVERITY_CHANGE, CollectionUtils.createList(Severity.LOW, Severity.MEDIUM), "The {{CUSTOMER_OBJECT_NAME}} has a {{KEY}} of {{NONE}} in {{RULE_NAME}}", false));

                // The rule path is read once by oneOf and then any number of times by the allowing
                // expectation two lines below, so the test tolerates repeated reads of it.
                oneOf(me1Rule1).getDefinitionPath(); ret(new DefinitionPath(me1PackagePath, DefinitionType.RULE, "rule1"));
                // The rule is also reachable by a package-level path with no monitored entity
                // segment; the lookup is allowed, not required, and returns a separate rule1 mock.
                allowing(configurationStore).findDefinitionByPath(new DefinitionPath("/AGENT/PACKAGE=sqlserver_spotlight/RULE=rule1")); ret(rule1 = mock(PersistentDefinition.class, "rule1"));
                allowing(me1Rule1).getDefinitionPath(); ret(new DefinitionPath(me1PackagePath, DefinitionType.RULE, "rule1"));
                // The single rtc mock serves me1Rule1, me1Rule2 and templateRule1. Its oneOf
                // getThresholds and getKeyedThresholds answers are used up in the order declared,
                // so the upgrader must visit these three rules in that order.
                oneOf(me1Rule1).getComponent(ComponentType.RULE_THRESHOLDS); ret(rtc = mock(RuleThresholdsComponent.class, "ruleThresholds"));

                // The plain threshold "This " has no tokens, yet both components of this rule are
                // still captured, because the keyed thresholds and the actions do contain tokens.
                oneOf(rtc).getThresholds(); retList(
                    new Threshold(Severity.LOW, 40.0, 80.0, "This ", false)
                );
                oneOf(rtc).getKeyedThresholds(); ret(rule1KeyedThresholds);

                oneOf(me1Rule1).getComponent(ComponentType.RULE_ACTIONS); ret(new RuleActionsComponent(me1Rule1Actions));
                allowing(configurationStore).findDefinitionByPath(new DefinitionPath("/AGENT/PACKAGE=sqlserver_spotlight")); ret(sqlServerPackage);
                allowing(sqlServerPackage).getDisplayName(); ret("SQL Server");
                // setComponent is captured once for the thresholds component and once for the
                // actions component, in that order, as the type checks after the upgrade show.
                two(me1Rule1).setComponent(with(capture(any(Component.class), componentsUpdatedForSubs)));
                // In this pass the rule definition itself is saved, unlike the space-rule pass,
                // which saves the entity or template that owns the rule.
                oneOf(configurationStore).updateDefinition(me1Rule1);

                // The rule name is spelled "Rule2" with a capital letter, and the package-level
                // lookup path below uses the same spelling.
                oneOf(me1Rule2).getDefinitionPath(); ret(new DefinitionPath(me1PackagePath, DefinitionType.RULE, "Rule2"));

                allowing(configurationStore).findDefinitionByPath(new DefinitionPath("/AGENT/PACKAGE=sqlserver_spotlight/RULE=Rule2")); ret(rule2 = mock(PersistentDefinition.class, "rule2"));
                allowing(me1Rule2).getDefinitionPath(); ret(new DefinitionPath(me1PackagePath, DefinitionType.RULE, "Rule2"));
                // Second use of the shared rtc mock; its next getThresholds and getKeyedThresholds
                // answers belong to me1Rule2.
                oneOf(me1Rule2).getComponent(ComponentType.RULE_THRESHOLDS); ret(rtc);

                // The only plain threshold here contains {{CUSTOMER_OBJECT_NAME}}, which must come
                // back as "This has {{CONNECTION_NAME}} ".
                oneOf(rtc).getThresholds(); retList(
                    new Threshold(Severity.LOW, 40.0, 80.0, "This has {{CUSTOMER_OBJECT_NAME}} ", false)
                );
                oneOf(rtc).getKeyedThresholds(); ret(rule2KeyedThresholds);

                oneOf(me1Rule2).getComponent(ComponentType.RULE_ACTIONS); ret(new RuleActionsComponent(me1Rule2Actions));

                allowing(configurationStore).findDefinitionByPath(new DefinitionPath("/AGENT/PACKAGE=sqlserver_spotlight")); ret(sqlServerPackage);
                allowing(sqlServerPackage).getDisplayName(); ret("SQL Server");
                two(me1Rule2).setComponent(with(capture(any(Component.class), componentsUpdatedForSubs)));
                oneOf(configurationStore).updateDefinition(me1Rule2);

                me2Package = mock(PersistentDefinition.class, "me2Package");
                // me2 has one package but that package has no rules, so nothing under me2 is read,
                // captured or saved in this pass.
                oneOf(me2).getChildren(DefinitionType.PACKAGE); retList(me2Package);
                oneOf(me2Package).getChildren(DefinitionType.RULE); ret(Collections.emptyList());

                templateRule1 = mock(PersistentDefinition.class, "templateRule1");
                allowing(templateRule1).getName(); ret("templateRule1");
                // After the entities, the upgrader walks the templates: sqlServerTemplate, then
                // its package sqlServerPackage, then the single rule templateRule1.
                oneOf(configurationStore).findDefinitionsByType(DefinitionType.TEMPLATE); retList(sqlServerTemplate);
                oneOf(sqlServerTemplate).getChildren(DefinitionType.PACKAGE); retList(sqlServerPackage);
                oneOf(sqlServerPackage).getChildren(DefinitionType.RULE); retList(templateRule1);

                // The allowed lookup path for the template rule uses the template name written
                // with a doubled slash; it returns the same rule1 mock as the package-level lookup
                // for me1Rule1.
                allowing(configurationStore).findDefinitionByPath(new DefinitionPath("/AGENT/TEMPLATE=database//sqlserver/PACKAGE=sqlserver_spotlight/RULE=rule1")); ret(rule1);
                allowing(templateRule1).getDefinitionPath(); ret(new DefinitionPath(templatePackagePath, DefinitionType.RULE, "rule1"));
                // Third use of the shared rtc mock, so this getThresholds and the
                // getKeyedThresholds below answer for templateRule1.
                oneOf(templateRule1).getComponent(ComponentType.RULE_THRESHOLDS); ret(rtc);

                oneOf(rtc).getThresholds(); retList(
                    new Threshold(Severity.MEDIUM, 50.0, 70.0, "Blaster {{CUSTOMER_OBJECT_NAME}}", false)
                );

                Map<String, List<Threshold>> rule1KeyedThresholds1 = new HashMap<String, List<Threshold>>();
                rule1KeyedThresholds1.put("able", CollectionUtils.<Threshold>createList(
                    new Threshold(Severity.DISABLED, 7, 990, "Your {{CUSTOMER_OBJECT_NAME}} is brown", false),
                    new Threshold(Severity.INFORMATION, -266, 53, "The {{RULE_NAME}} has none", false)
                ));
                rule1KeyedThresholds1.put("baker", CollectionUtils.<Threshold>createList(
                    new Threshold(Severity.HIGH, 142, 446, "What {{KEY}} have {{NONE}}", false),
                    new Threshold(Severity.LOW, -55, 1, "So very not here", false)
                ));
                // The template rule's keyed thresholds use the keys "able" and "baker"; after the
                // upgrade only their messages change, for example "What {{KEY}} have {{NONE}}"
                // becomes "What {{KEY_VALUE}} have {{NONE}}".
                oneOf(rtc).getKeyedThresholds(); ret(rule1KeyedThresholds1);

                Collection<RuleActionConfiguration> templateRule1Actions = new ArrayList<RuleActionConfiguration>();
                templateRule1Actions.add(new EmailActionConfiguration("name", ExecuteMode.ON_SEVERITY_CHANGE, CollectionUtils.createList(Severity.MEDIUM, Severity.HIGH), "to {{CUSTOMER_OBJECT_NAME}}", "Message {{CUSTOMER_OBJECT_NAME}} and {{RULE_NAME}} and {{KEY}} so there", "Subject {{CUSTOMER_OBJECT_NAME}} and {{RULE_NAME}}", true));
                // A command-line action in lower case: "What {{key}} does {{rule_name}} make
                // {{customer_object_name}}" is expected to become "What {{KEY_VALUE}} does
                // {{ALARM_NAME}} make {{CONNECTION_NAME}}".
                templateRule1Actions.add(new CommandLineActionConfiguration("many", ExecuteMode.ON_SEVERITY_MATCH, CollectionUtils.createList(Severity.DISABLED, Severity.HIGH), "What {{key}} does {{rule_name}} make {{customer_object_name}} then {{NONE}} in ", false));
                Map<String, List<Threshold>> rule2KeyedThresholds1 = new HashMap<String, List<Threshold>>();
                rule2KeyedThresholds1.put("one", CollectionUtils.<Threshold>createList(
                    new Threshold(Severity.NORMAL, 4, 5, "Your {{CUSTOMER_OBJECT_NAME}} is here", false),
                    new Threshold(Severity.DISABLED, -77, 0, "A {{RULE_NAME}} went missing", false)
                ));
                rule2KeyedThresholds1.put("two", CollectionUtils.<Threshold>createList(
                    new Threshold(Severity.DISABLED, 66, 333, "So the {{KEY}} is {{NONE}}", false),
                    new Threshold(Severity.LOW, -505, 12, "Not here", false)
                ));
                Collection<RuleActionConfiguration> templateRule2Actions = new ArrayList<RuleActionConfiguration>();
                templateRule2Actions.add(new EmailActionConfiguration("name", ExecuteMode.ON_SEVERITY_CHANGE, CollectionUtils.createList(Severity.MEDIUM, Severity.HIGH), "{{CUSTOMER_OBJECT_NAME}}@my.com", "Help {{CUSTOMER_OBJECT_NAME}} and {{RULE_NAME}} and {{KEY}}", "Took {{RULE_NAME}} and {{KEY}}", false));

                // Only templateRule1Actions is returned to the upgrader; it holds one email action
                // and one command-line action.
                oneOf(templateRule1).getComponent(ComponentType.RULE_ACTIONS); ret(new RuleActionsComponent(templateRule1Actions));
                allowing(configurationStore).findDefinitionByPath(new DefinitionPath("/AGENT/TEMPLATE=database//sqlserver/PACKAGE=sqlserver_spotlight")); ret(sqlServerPackage);
                // The fifth and sixth captures are this rule's thresholds and actions, which makes
                // six substitution captures in all.
                two(templateRule1).setComponent(with(capture(any(Component.class), componentsUpdatedForSubs)));
                oneOf(configurationStore).updateDefinition(templateRule1);
            }
        });

        // Built with the report and the mocked store; getTestAccessor gives the test access to
        // doUpgrade, and the upgrade runs once with all three expectation blocks in force.
        final Upgrader85To90 upgrader85To90 = new Upgrader85To90(agentReport, configurationStore);
        upgrader85To90.getTestAccessor().doUpgrade();

        // Check the monitored entities' connection properties
        assertNotNull("Expected a component", componentRef.get());
        // componentRef is only filled when me1.setComponent is called, so a null here means the
        // connection pass never wrote me1 back.
        assertEquals("Wrong component type:", ComponentType.ME_CONNECTION_PROPERTIES, componentRef.get().getComponentType());
        MEConnectionPropertiesComponent meCPC = (MEConnectionPropertiesComponent)componentRef.get();
        // The added property is looked up by name and its value must be the string "4".
        Property property = meCPC.getProperty("retriesBeforeOutage");
        assertNotNull("Expected a property", property);
        assertEquals("Wrong property value:", "4", property.getValue());

        // Check the space rules
        assertEquals("Wrong number of component upgrades:", 8, componentsUpdatedForSpaceRules.size());

        // none of the messages should contain SQLFiles now, 'cos we upgraded them all
        for (Component component: componentsUpdatedForSpaceRules) {
            RuleThresholdsComponent ruleThresholdsComponent = (RuleThresholdsComponent)component;
            for (Threshold threshold: ruleThresholdsComponent.getThresholds()) {
                if (threshold.getMessage().contains("{{SQLFiles.File}}")) {
                    fail("Message was not upgraded in threshold " + threshold);
                }
            }
        }
        // Sixteen thresholds, two per component in capture order: the template's four rules, then
        // me1's four. Entries 2, 4 and 6 show the token-free HIGH thresholds kept word for word.
        List<Threshold> expected = new ArrayList<Threshold>();
        // Worked example: the template's SpaceDynamicGrowthDataFileUsed LOW threshold keeps
        // severity LOW and bounds 1 to 2, and only its message is replaced.
        expected.add(new Threshold(Severity.LOW, 1, 2, "The file group {{SQLFileGroups.Filegroup}} in database {{SQLFileGroups.DBName}} has {{value}} growths remaining.", false));
        expected.add(new Threshold(Severity.HIGH, 2, 7, "Other message", true));
        expected.add(new Threshold(Severity.LOW, 4, 8, "The log in database {{SQLFileGroups.DBName}} has {{value}} growths remaining.", false));
        expected.add(new Threshold(Severity.HIGH, 8, 15, "Not updated", true));
        expected.add(new Threshold(Severity.LOW, 1, 2, "The file group {{SQLFileGroups.Filegroup}} in database {{SQLFileGroups.DBName}} is {{value}}% full.", false));
        expected.add(new Threshold(Severity.HIGH, 2, 7, "Other message", true));
        expected.add(new Threshold(Severity.LOW, 4, 8, "The log in database {{SQLFileGroups.DBName}} is {{value}}% full.", false));
        expected.add(new Threshold(Severity.HIGH, 8, 15, "Not updated", true));

        expected.add(new Threshold(Severity.MEDIUM, 10.0, 20.0, "This was ok", false));
        expected.add(new Threshold(Severity.HIGH, 20.0, 70.0, "The file group {{SQLFileGroups.Filegroup}} in database {{SQLFileGroups.DBName}} has {{value}} growths remaining.", true));
        expected.add(new Threshold(Severity.LOW, 40.0, 80.0, "So what", false));
        expected.add(new Threshold(Severity.HIGH, 80.0, 150.0, "The log in database {{SQLFileGroups.DBName}} has {{value}} growths remaining.", true));
        expected.add(new Threshold(Severity.LOW, 12.0, 22.0, "This was fine", false));
        expected.add(new Threshold(Severity.HIGH, 22.0, 72.0, "The file group {{SQLFileGroups.Filegroup}} in database {{SQLFileGroups.DBName}} is {{value}}% full.", true));
        // The me1 SpaceFixedLogFileUsed bounds were given as ints 42 and 82, and equality must
        // still hold with the thresholds the upgrader rebuilt.
        expected.add(new Threshold(Severity.LOW, 42, 82, "The log in database {{SQLFileGroups.DBName}} is {{value}}% full.", false));
        expected.add(new Threshold(Severity.HIGH, 82, 152, "The log in database {{SQLFileGroups.DBName}} is {{value}}% full.", true));

        // The expected entries are consumed in step with the captured thresholds; if any component
        // returned more than two thresholds, next() would run past the sixteenth entry and throw.
        Iterator<Threshold> expectedIterator = expected.iterator();
        for (Component component: componentsUpdatedForSpaceRules) {
            RuleThresholdsComponent ruleThresholdsComponent = (RuleThresholdsComponent)component;
            for (Threshold threshold: ruleThresholdsComponent.getThresholds()) {
                assertEquals("Wrong threshold", expectedIterator.next(), threshold);
            }
        }

        // Index 7 is the last capture, me1's SpaceFixedLogFileUsed, whose keyed map must equal the
        // original me1SpaceFixedLogKeyed.
        assertEquals("Keyed thresholds were lost:", me1SpaceFixedLogKeyed,
            ((RuleThresholdsComponent) componentsUpdatedForSpaceRules.get(7)).getKeyedThresholds());

        // And now for the substitution tests!
        assertEquals("Wrong number of component upgrades for substitution:", 6, componentsUpdatedForSubs.size());
        // The types alternate thresholds then actions, which fixes the order the upgrader writes
        // the two components of each rule.
        assertEquals("Wrong component type:", RuleThresholdsComponent.class, componentsUpdatedForSubs.get(0).getClass());
        assertEquals("Wrong component type:", RuleActionsComponent.class, componentsUpdatedForSubs.get(1).getClass());
        assertEquals("Wrong component type:", RuleThresholdsComponent.class, componentsUpdatedForSubs.get(2).getClass());
        assertEquals("Wrong component type:", RuleActionsComponent.class, componentsUpdatedForSubs.get(3).getClass());
        assertEquals("Wrong component type:", RuleThresholdsComponent.class, componentsUpdatedForSubs.get(4).getClass());
        assertEquals("Wrong component type:", RuleActionsComponent.class, componentsUpdatedForSubs.get(5).getClass());
        Map<String, List<Threshold>> expectedKeyedThresholds;
        Collection<RuleActionConfiguration> expectedActions;

        // The components for me1Rule1: its keyed thresholds are renamed, and its plain threshold
        // "This " is unchanged.
        RuleThresholdsComponent rtc = (RuleThresholdsComponent)componentsUpdatedForSubs.get(0);
        expectedKeyedThresholds = new HashMap<String, List<Threshold>>();
        expectedKeyedThresholds.put("one", CollectionUtils.<Threshold>createList(
            new Threshold(Severity.HIGH, 3, 60, "Your {{CONNECTION_NAME}} is wrong", false),
            new Threshold(Severity.NORMAL, -66, 3, "The {{ALARM_NAME}} has none", false)
        ));
        expectedKeyedThresholds.put("two", CollectionUtils.<Threshold>createList(
            new Threshold(Severity.MEDIUM, 12, 456, "{{KEY_VALUE}} {{NONE}}", false),
            new Threshold(Severity.INFORMATION, -505, 12, "Not here", false)
        ));
        assertEquals("Wrong keyed thresholds:", expectedKeyedThresholds, rtc.getKeyedThresholds());
        sameContents(CollectionUtils.createList(new Threshold(Severity.LOW, 40.0, 80.0, "This ", false)), rtc.getThresholds(), "threshold");
        RuleActionsComponent rtc1 = (RuleActionsComponent)componentsUpdatedForSubs.get(1);
        expectedActions = new ArrayList<RuleActionConfiguration>();
        expectedActions.add(new EmailActionConfiguration("name", ExecuteMode.ON_SEVERITY_CHANGE, CollectionUtils.createList(Severity.LOW, Severity.MEDIUM), "to {{CONNECTION_NAME}}", "Message {{CONNECTION_NAME}} and {{ALARM_NAME}} and {{KEY_VALUE}} so there", "Subject {{CONNECTION_NAME}} and {{ALARM_NAME}}", true));

        // Actions are compared with sameActions, which uses isContentSameImpl rather than equals.
        sameActions(expectedActions, rtc1.getActions(), "action");

        RuleThresholdsComponent rtc2 = (RuleThresholdsComponent)componentsUpdatedForSubs.get(2);
        Map<String, List<Threshold>> expectedKeyedThresholds1 = new HashMap<String, List<Threshold>>();
        expectedKeyedThresholds1.put("one", CollectionUtils.<Threshold>createList(
            new Threshold(Severity.DISABLED, 4, 5, "Your {{CONNECTION_NAME}} is here", false),
            new Threshold(Severity.HIGH, -77, 0, "A {{ALARM_NAME}} went missing", false)
        ));
        expectedKeyedThresholds1.put("two", CollectionUtils.<Threshold>createList(
            new Threshold(Severity.HIGH, 66, 333, "So the {{KEY_VALUE}} is {{NONE}}", false),
            new Threshold(Severity.INFORMATION, -505, 12, "Not here", false)
        ));
        // me1Rule2's lower-case tokens in the keyed thresholds come back upper-case and renamed,
        // while "Not here" and {{NONE}} are unchanged.
        assertEquals("Wrong keyed thresholds:", expectedKeyedThresholds1, rtc2.getKeyedThresholds());
        sameContents(CollectionUtils.createList(new Threshold(Severity.LOW, 40.0, 80.0, "This has {{CONNECTION_NAME}} ", false)), rtc2.getThresholds(), "threshold");
        RuleActionsComponent rtc3 = (RuleActionsComponent)componentsUpdatedForSubs.get(3);
        expectedActions = new ArrayList<RuleActionConfiguration>();
        // Both actions of me1Rule2 keep their list order: the email action first, then the
        // command-line action.
        expectedActions.add(new EmailActionConfiguration("name", ExecuteMode.ON_SEVERITY_CHANGE, CollectionUtils.createList(Severity.LOW, Severity.MEDIUM), "{{CONNECTION_NAME}}@my.com", "Help {{CONNECTION_NAME}} and {{ALARM_NAME}} and {{KEY_VALUE}}", "Took {{ALARM_NAME}} and {{KEY_VALUE}}", false));
        expectedActions.add(new CommandLineActionConfiguration("do", ExecuteMode.ON_SEVERITY_CHANGE, CollectionUtils.createList(Severity.LOW, Severity.MEDIUM), "The {{CONNECTION_NAME}} has a {{KEY_VALUE}} of {{NONE}} in {{ALARM_NAME}}", false));
        sameActions(expectedActions, rtc3.getActions(), "action");
        RuleThresholdsComponent rtc4 = (RuleThresholdsComponent)componentsUpdatedForSubs.get(4);
        Map<String, List<Threshold>> expectedKeyedThresholds2 = new HashMap<String, List<Threshold>>();
        expectedKeyedThresholds2.put("able", CollectionUtils.<Threshold>createList(
            new Threshold(Severity.DISABLED, 7, 990, "Your {{CONNECTION_NAME}} is brown", false),
            new Threshold(Severity.INFORMATION, -266, 53, "The {{ALARM_NAME}} has none", false)
        ));
        expectedKeyedThresholds2.put("baker", CollectionUtils.<Threshold>createList(
            new Threshold(Severity.HIGH, 142, 446, "What {{KEY_VALUE}} have {{NONE}}", false),
            new Threshold(Severity.LOW, -55, 1, "So very not here", false)
        ));
        // The template rule's keyed thresholds are renamed the same way as those of the entity
        // rules.
        assertEquals("Wrong keyed thresholds:", expectedKeyedThresholds2, rtc4.getKeyedThresholds());
        sameContents(CollectionUtils.createList(new Threshold(Severity.MEDIUM, 50.0, 70.0, "Blaster {{CONNECTION_NAME}}", false)), rtc4.getThresholds(), "threshold");

        RuleActionsComponent rtc5 = (RuleActionsComponent)componentsUpdatedForSubs.get(5);
        expectedActions = new ArrayList<RuleActionConfiguration>();
        expectedActions.add(new EmailActionConfiguration("name", ExecuteMode.ON_SEVERITY_CHANGE, CollectionUtils.createList(Severity.MEDIUM, Severity.HIGH), "to {{CONNECTION_NAME}}", "Message {{CONNECTION_NAME}} and {{ALARM_NAME}} and {{KEY_VALUE}} so there", "Subject {{CONNECTION_NAME}} and {{ALARM_NAME}}", true));
        // The lower-case tokens in the template's command-line action come back as upper-case new
        // names, and {{NONE}} is left as it is.
        expectedActions.add(new CommandLineActionConfiguration("many", ExecuteMode.ON_SEVERITY_MATCH, CollectionUtils.createList(Severity.DISABLED, Severity.HIGH), "What {{KEY_VALUE}} does {{ALARM_NAME}} make {{CONNECTION_NAME}} then {{NONE}} in ", false));
        sameActions(expectedActions, rtc5.getActions(), "action");
    }

    /**
     * Copies both collections into lists and compares them pairwise with equals, so both content
     * and iteration order must match.
     */
    private <T> void sameContents(Collection<T> c1, Collection<T> c2, String description)
    {
        List<T> l1 = new ArrayList<T>(c1);
        List<T> l2 = new ArrayList<T>(c2);
        // The size check runs first, so l2.get(li) in the loop cannot go out of range when l2 is
        // shorter.
        assertEquals("Wrong number of " + description + "s", l1.size(), l2.size());
        for (int li = 0; li < l1.size(); ++ li) {
            T t1 = l1.get(li);
            T t2 = l2.get(li);
            assertEquals("Wrong " + description + ":", t1, t2);
        }
    }

    /**
     * Same pairwise, order-sensitive walk as sameContents, but for rule actions, with a size check
     * first.
     */
    private void sameActions(Collection<RuleActionConfiguration> c1, Collection<RuleActionConfiguration> c2, String description)
    {
        List<RuleActionConfiguration> l1 = new ArrayList<RuleActionConfiguration>(c1);
        List<RuleActionConfiguration> l2 = new ArrayList<RuleActionConfiguration>(c2);
        assertEquals("Wrong number of " + description + "s", l1.size(), l2.size());
        for (int li = 0; li < l1.size(); ++ li) {
            RuleActionConfiguration t1 = l1.get(li);
            RuleActionConfiguration t2 = l2.get(li);
            // Each pair is judged by isContentSameImpl called on the expected action with the
            // actual one as argument, not by equals.
            assertTrue("Wrong " + description + ":", t1.isContentSameImpl(t2));
        }
    }
}
