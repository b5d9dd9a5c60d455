/*
 * Drives Upgrader80To81 against mocked configuration and checks that the deadlocks rule's actions
 * move from ON_SEVERITY_CHANGE to ON_SEVERITY_MATCH. The upgrader first resolves the sqlserver
 * template and its deadlocks rule. It then looks for the same rule under each monitored entity's
 * path. Each rule it finds gets a rebuilt actions component, a comment under a "SQL Server"
 * package report, and a write back through the store. Replacement components are captured as they
 * are set, and the assertions afterwards check that every other action field and the action order
 * are unchanged.
 */
package test.quest.adk.upgrade;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.CommandLineActionConfiguration;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.EmailActionConfiguration;
import com.raldaro.adk.configuration.component.RuleActionConfiguration;
import com.raldaro.adk.configuration.component.RuleActionsComponent;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.upgrade.AgentReport;
import com.raldaro.adk.upgrade.ItemUpgradeReport;
import com.raldaro.adk.upgrade.MEorTemplateUpgradeReport;
import com.raldaro.adk.upgrade.PackageUpgradeReport;
import com.raldaro.adk.upgrade.ReportType;
import com.raldaro.adk.upgrade.Upgrader80To81;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class Upgrader80To81Test extends MockBaseClass
{
    @Test
    @SuppressWarnings("unchecked")
    public void testUpgrade()
    throws ADKException
    {
        // The agent report is a mock, so only the report lookups named in the expectations below
        // may happen; any other call on it fails the test.
        final AgentReport agentReport = mock(AgentReport.class);

        final ConfigurationStore configurationStore = mock(ConfigurationStore.class);
        // The string argument names each mock so that an expectation failure shows which
        // definition was touched.
        final PersistentDefinition sqlServerTemplate = mock(PersistentDefinition.class, "sqlServerTemplate");
        final PersistentDefinition sqlServerPackage = mock(PersistentDefinition.class, "sqlServerPackage");
        final PersistentDefinition templateRule = mock(PersistentDefinition.class, "templateRule");
        // These are real action objects rather than mocks, because the upgrader must read their
        // fields to build replacements, and the test later compares each field of those
        // replacements with these inputs.
        final CommandLineActionConfiguration templateCLAC = new CommandLineActionConfiguration("templateCLAC", ExecuteMode.ON_SEVERITY_CHANGE, createList(Severity.LOW, Severity.HIGH), "command", false);
        final EmailActionConfiguration templateEmail = new EmailActionConfiguration("templateEmail", ExecuteMode.ON_SEVERITY_CHANGE, createList(Severity.INFORMATION, Severity.LOW, Severity.MEDIUM), "recipient", "message", "subject", false);
        final MEorTemplateUpgradeReport meOrTemplateUpgradeReport = mock(MEorTemplateUpgradeReport.class, "meOrTemplateUpgradeReport");
        final PackageUpgradeReport packageUpgradeReport = mock(PackageUpgradeReport.class, "packageUpgradeReport");
        final ItemUpgradeReport templateUpgradeReport = mock(ItemUpgradeReport.class, "templateUpgradeReport");
        // The template rule's current actions run command line first, then email. The captured
        // replacement must keep that order, which is why the assertions cast index 0 and index 1
        // to those two types.
        final RuleActionsComponent templateRuleActionsComponent = new RuleActionsComponent(createList(templateCLAC, templateEmail));
        // Each reference receives the component passed to setComponent on the matching rule, so
        // the assertions after the run can inspect what the upgrader built.
        final AtomicReference<RuleActionsComponent> racRef = new AtomicReference<RuleActionsComponent>();

        final PersistentDefinition me1 = mock(PersistentDefinition.class, "me1");
        final PersistentDefinition me1Rule = mock(PersistentDefinition.class, "me1Rule");
        // A true disabled flag and a DISABLED-only severity list check that the upgrade copies
        // unusual values instead of resetting them.
        final CommandLineActionConfiguration rule1CLAC = new CommandLineActionConfiguration("me1CLAC", ExecuteMode.ON_SEVERITY_CHANGE, createList(Severity.DISABLED), "growl", true);
        final MEorTemplateUpgradeReport me1UpgradeReport = mock(MEorTemplateUpgradeReport.class, "me1UpgradeReport");
        final PackageUpgradeReport me1PackageUpgradeReport = mock(PackageUpgradeReport.class, "me1PackageUpgradeReport");
        final ItemUpgradeReport me1ItemUpgradeReport = mock(ItemUpgradeReport.class, "me1ItemUpgradeReport");
        final AtomicReference<RuleActionsComponent> me1RACRef = new AtomicReference<RuleActionsComponent>();

        // This entity has no deadlocks rule. Only getName and the descendant lookup are expected
        // for it, so any report or update call on its behalf fails the test.
        final PersistentDefinition me2 = mock(PersistentDefinition.class, "me2");

        final PersistentDefinition me3 = mock(PersistentDefinition.class, "me3");
        final PersistentDefinition me3Rule = mock(PersistentDefinition.class, "me3Rule");
        // An email-only action list for the third entity covers the second action type on the
        // entity path.
        final EmailActionConfiguration rule3EAC = new EmailActionConfiguration("me3Email", ExecuteMode.ON_SEVERITY_CHANGE, createList(Severity.MEDIUM), "r3", "m3", "s3", false);
        final MEorTemplateUpgradeReport me3UpgradeReport = mock(MEorTemplateUpgradeReport.class, "me3UpgradeReport");
        final PackageUpgradeReport me3PackageUpgradeReport = mock(PackageUpgradeReport.class, "me3PackageUpgradeReport");
        final ItemUpgradeReport me3ItemUpgradeReport = mock(ItemUpgradeReport.class, "me3ItemUpgradeReport");
        final AtomicReference<RuleActionsComponent> me3RACRef = new AtomicReference<RuleActionsComponent>();

        // jMock matches these expectations in any order; one(...) demands exactly one call, while
        // allowing(...) permits any number, including none.
        checking(new EnhancedExpectations()
        {{
            // The template is found by this fixed path, and the rule path below repeats it with
            // the package and rule segments appended.
            one(configurationStore).findDefinitionByPath(new DefinitionPath("/AGENT/TEMPLATE=database//sqlserver")); ret(sqlServerTemplate);
            one(sqlServerTemplate).findDescendantDefinition(new DefinitionPath("/AGENT/TEMPLATE=database//sqlserver/PACKAGE=sqlserver_spotlight/RULE=deadlocks")); ret(templateRule);
            allowing(sqlServerTemplate).getDisplayName(); ret("sqlserver_spotlight");
            one(templateRule).getComponent(ComponentType.RULE_ACTIONS); ret(templateRuleActionsComponent);
            allowing(templateRule).getName(); ret("deadlocks");
            // Package definitions are listed and their technology component read. The test expects
            // the package report for this sqlserver technology path to be named "SQL Server", for
            // the template and for both entities.
            one(configurationStore).findDefinitionsByType(DefinitionType.PACKAGE); retList(sqlServerPackage);
            one(sqlServerPackage).getComponent(ComponentType.TECHNOLOGY); ret(new TechnologyComponent(new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=sqlserver")));
            allowing(agentReport).findOrCreateTemplateReport("sqlserver_spotlight"); ret(meOrTemplateUpgradeReport);
            allowing(meOrTemplateUpgradeReport).findOrCreatePackageReport("SQL Server"); ret(packageUpgradeReport);
            allowing(packageUpgradeReport).findOrCreateReport("deadlocks", ReportType.RULE); ret(templateUpgradeReport);
            // Each upgraded rule needs exactly one comment, and the message text must match
            // exactly.
            one(templateUpgradeReport).addComments("Rule actions upgraded");
            // The argument to setComponent is matched by type and also captured into racRef.
            one(templateRule).setComponent(with(capture(any(RuleActionsComponent.class), racRef)));
            // There are three updateDefinition expectations, one for each rewritten rule
            // (template, me1, me3), and each matches any definition.
            one(configurationStore).updateDefinition(with(any(PersistentDefinition.class)));

            // Entities come back in the order me1, me2, me3, and each entity's rule path is built
            // from its getName value, as the three expected paths show.
            one(configurationStore).findDefinitionsByType(DefinitionType.MONITORED_ENTITY); retList(me1, me2, me3);
            allowing(me1).getName(); ret("me1");
            allowing(me1).getDisplayName(); ret("Monitored Entity One");
            // The entity report is keyed by display name, not by name: findOrCreateMEReport is
            // expected to receive "Monitored Entity One".
            one(me1).findDescendantDefinition(new DefinitionPath("/AGENT/MONITORED_ENTITY=me1/PACKAGE=sqlserver_spotlight/RULE=deadlocks")); ret(me1Rule);
            one(me1Rule).getComponent(ComponentType.RULE_ACTIONS); ret(new RuleActionsComponent(createList(rule1CLAC)));
            allowing(agentReport).findOrCreateMEReport("Monitored Entity One"); ret(me1UpgradeReport);
            allowing(me1UpgradeReport).findOrCreatePackageReport("SQL Server"); ret(me1PackageUpgradeReport);
            allowing(me1Rule).getName(); ret("deadlocks");
            allowing(me1PackageUpgradeReport).findOrCreateReport("deadlocks", ReportType.RULE); ret(me1ItemUpgradeReport);
            one(me1ItemUpgradeReport).addComments("Rule actions upgraded");
            one(me1Rule).setComponent(with(capture(any(RuleActionsComponent.class), me1RACRef)));
            one(configurationStore).updateDefinition(with(any(PersistentDefinition.class)));

            allowing(me2).getName(); ret("me2");
            // retNull makes this lookup miss, and that miss must end the work for me2 before any
            // component read, report or update.
            one(me2).findDescendantDefinition(new DefinitionPath("/AGENT/MONITORED_ENTITY=me2/PACKAGE=sqlserver_spotlight/RULE=deadlocks")); retNull();

            allowing(me3).getName(); ret("me3");
            allowing(me3).getDisplayName(); ret("Monitored Entity Three");
            one(me3).findDescendantDefinition(new DefinitionPath("/AGENT/MONITORED_ENTITY=me3/PACKAGE=sqlserver_spotlight/RULE=deadlocks")); ret(me3Rule);
            allowing(me3Rule).getName(); ret("deadlocks");
            one(me3Rule).getComponent(ComponentType.RULE_ACTIONS); ret(new RuleActionsComponent(createList(rule3EAC)));
            allowing(agentReport).findOrCreateMEReport("Monitored Entity Three"); ret(me3UpgradeReport);
            // For me3 the package and item report lookups use one(...), so each must occur exactly
            // once.
            one(me3UpgradeReport).findOrCreatePackageReport("SQL Server"); ret(me3PackageUpgradeReport);
            one(me3PackageUpgradeReport).findOrCreateReport("deadlocks", ReportType.RULE); ret(me3ItemUpgradeReport);
            one(me3ItemUpgradeReport).addComments("Rule actions upgraded");
            one(me3Rule).setComponent(with(capture(any(RuleActionsComponent.class), me3RACRef)));
            one(configurationStore).updateDefinition(with(any(PersistentDefinition.class)));
        }});

        Upgrader80To81 upgrader80To81 = new Upgrader80To81(agentReport, configurationStore);
        // All mocked interaction happens inside this call, and the three captured references are
        // filled here.
        upgrader80To81.upgradeAfterConfigLoaded();

        CommandLineActionConfiguration updatedCLAC;
        EmailActionConfiguration updatedEAC;
        List<RuleActionConfiguration> actions;

        // The template rule result must have two actions, both switched to ON_SEVERITY_MATCH, with
        // name, severities, command, recipient, message, subject and disabled flag equal to the
        // inputs.
        RuleActionsComponent ruleActionsComponent = racRef.get();
        assertNotNull("Missing RuleActionsComponent", ruleActionsComponent);
        actions = ruleActionsComponent.getActions();
        assertNotNull("Missing actions", actions);
        assertEquals("Wrong number of actions", 2, actions.size());
        updatedCLAC = (CommandLineActionConfiguration)actions.get(0);
        assertEquals("Wrong name;", "templateCLAC", updatedCLAC.getName());
        assertEquals("Wrong Execute Mode;", ExecuteMode.ON_SEVERITY_MATCH, updatedCLAC.getExecuteMode());
        // getSeverities is copied into an ArrayList so the check is plain list equality with
        // createList, including order.
        assertEquals("Wrong Severity list;", createList(Severity.LOW, Severity.HIGH), new ArrayList(updatedCLAC.getSeverities()));
        assertEquals("Wrong command;", "command", updatedCLAC.getCommandLineText());
        assertFalse("Wrong disabled;", updatedCLAC.isDisabled());
        updatedEAC = (EmailActionConfiguration)actions.get(1);
        assertEquals("Wrong name;", "templateEmail", updatedEAC.getName());
        assertEquals("Wrong Execute Mode;", ExecuteMode.ON_SEVERITY_MATCH, updatedEAC.getExecuteMode());
        assertEquals("Wrong Severity list;", createList(Severity.INFORMATION, Severity.LOW, Severity.MEDIUM), new ArrayList(updatedEAC.getSeverities()));
        assertEquals("Wrong recipient;", "recipient", updatedEAC.getRecipient());
        assertEquals("Wrong message;", "message", updatedEAC.getMessage());
        assertEquals("Wrong subject;", "subject", updatedEAC.getSubject());
        assertFalse("Wrong disabled;", updatedEAC.isDisabled());

        // In the me1 result, the single command action keeps its true disabled flag and DISABLED
        // severity while its mode changes.
        ruleActionsComponent = me1RACRef.get();
        assertNotNull("Missing RuleActionsComponent", ruleActionsComponent);
        actions = ruleActionsComponent.getActions();
        assertNotNull("Missing actions", actions);
        assertEquals("Wrong number of actions", 1, actions.size());
        updatedCLAC = (CommandLineActionConfiguration)actions.get(0);
        assertEquals("Wrong name;", "me1CLAC", updatedCLAC.getName());
        assertEquals("Wrong Execute Mode;", ExecuteMode.ON_SEVERITY_MATCH, updatedCLAC.getExecuteMode());
        assertEquals("Wrong Severity list;", createList(Severity.DISABLED), new ArrayList(updatedCLAC.getSeverities()));
        assertEquals("Wrong command;", "growl", updatedCLAC.getCommandLineText());
        assertTrue("Wrong disabled;", updatedCLAC.isDisabled());

        // In the me3 result, the single email action is upgraded the same way; me2 has no
        // reference to check because no component is set for it.
        ruleActionsComponent = me3RACRef.get();
        assertNotNull("Missing RuleActionsComponent", ruleActionsComponent);
        actions = ruleActionsComponent.getActions();
        assertNotNull("Missing actions", actions);
        assertEquals("Wrong number of actions", 1, actions.size());
        updatedEAC = (EmailActionConfiguration)actions.get(0);
        assertEquals("Wrong name;", "me3Email", updatedEAC.getName());
        assertEquals("Wrong Execute Mode;", ExecuteMode.ON_SEVERITY_MATCH, updatedEAC.getExecuteMode());
        assertEquals("Wrong Severity list;", createList(Severity.MEDIUM), new ArrayList(updatedEAC.getSeverities()));
        assertEquals("Wrong recipient;", "r3", updatedEAC.getRecipient());
        assertEquals("Wrong message;", "m3", updatedEAC.getMessage());
        assertEquals("Wrong subject;", "s3", updatedEAC.getSubject());
        assertFalse("Wrong disabled;", updatedEAC.isDisabled());
    }
}
