/*
 * Runs Upgrader951To10's full upgrade against a mocked configuration store and checks the action
 * definitions it writes. The store exposes one template and one monitored entity, and both own the
 * same package mock. That package holds four rules: one with no actions, one with a single
 * run-program action, one with a run-program and an email action that share a severity set, and
 * one whose two actions have different severity sets. Each addDefinition argument is captured into
 * a list for its phase, and after doUpgrade the test reads each captured definition's
 * ActionComponent for its id, name, criteria and operations. The store must also look up and save
 * the AutoUpdateService and WebService definitions, and it answers an empty list for existing
 * ACTION definitions.
 */
package test.quest.adk.upgrade;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.alarmaction.AbstractCriterion;
import com.raldaro.adk.configuration.alarmaction.AbstractOperation;
import com.raldaro.adk.configuration.alarmaction.AlarmNameCriterion;
import com.raldaro.adk.configuration.alarmaction.EmailOperation;
import com.raldaro.adk.configuration.alarmaction.MonitoredEntityCriterion;
import com.raldaro.adk.configuration.alarmaction.RunProgramOperation;
import com.raldaro.adk.configuration.alarmaction.SeverityCriterion;
import com.raldaro.adk.configuration.component.ActionComponent;
import com.raldaro.adk.configuration.component.AutoUpdateComponent;
import com.raldaro.adk.configuration.component.CommandLineActionConfiguration;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.EmailActionConfiguration;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.RuleActionConfiguration;
import com.raldaro.adk.configuration.component.RuleActionsComponent;
import com.raldaro.adk.configuration.component.RuleExclusionsComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.upgrade.AgentReport;
import com.raldaro.adk.upgrade.Upgrader951To10;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * Tests for Upgrader951To10.
 * 
 */
public class Upgrader951To10Test extends MockBaseClass {

    /**
     * Every checking block below is registered before the upgrader runs, so together they form one
     * set of expectations, not ordered steps. Call counts therefore add up across blocks: for
     * example, the package's getName is expected three times per phase, six in all. The assertions
     * then run on what was captured during that single doUpgrade call.
     */
    @Test
    public void testDoUpgrade() throws ADKException {
        // A real report is passed to the upgrader, and nothing below reads it back, so the test
        // does not check what the upgrader records there.
        final AgentReport agentReport = new AgentReport();
        // Every lookup, add, update and remove the upgrader makes goes through this mock, so a
        // store call not declared below is an unexpected invocation.
        final ConfigurationStore configurationStore = mock(ConfigurationStore.class);

        // Start buildTestData
        // Template -> Package -> rule1
        final PersistentDefinition template = mock(PersistentDefinition.class, "template");
        // One package mock is the child of both the template and the monitored entity, so its
        // getName, getChildren and updateDefinition expectations are counted across both phases.
        final PersistentDefinition pack = mock(PersistentDefinition.class, "package");
        final PersistentDefinition monitoredEntity = mock(PersistentDefinition.class, "monitoredEntity");
        // The four rules cover each case: rule1 has no actions, rule2 has one run-program action,
        // rule3 has run-program and email actions with equal severities, and rule4 has run-program
        // and email actions with different severities.
        final PersistentDefinition rule1 = mock(PersistentDefinition.class, "rule1");
        final PersistentDefinition rule2 = mock(PersistentDefinition.class, "rule2");
        final PersistentDefinition rule3 = mock(PersistentDefinition.class, "rule3");
        final PersistentDefinition rule4 = mock(PersistentDefinition.class, "rule4");
        // This real path is what rule4's mock returns in both phases, and the upgrader must pass
        // exactly this value to removeDefinition, once per phase.
        final DefinitionPath rule4Path = new DefinitionPath("/AGENT/TEMPLATE=template.name/PACKAGE=one/RULE=rule4.name");
        final RuleActionsComponent ruleActionsComponent1 = mock(RuleActionsComponent.class, "ruleActionsComponent1");
        final RuleActionsComponent ruleActionsComponent2 = mock(RuleActionsComponent.class, "ruleActionsComponent2");
        final RuleActionsComponent ruleActionsComponent3 = mock(RuleActionsComponent.class, "ruleActionsComponent3");
        final RuleActionsComponent ruleActionsComponent4 = mock(RuleActionsComponent.class, "ruleActionsComponent4");
        final RuleExclusionsComponent ruleExclusionsComponent1 = mock(
                RuleExclusionsComponent.class, "ruleExclusionsComponent1");
        final RuleExclusionsComponent ruleExclusionsComponent2 = mock(
                RuleExclusionsComponent.class, "ruleExclusionsComponent2");

        
        // This severity set is shared by the run-program action and the first email action. It
        // reappears as the SeverityCriterion of the definitions built from them, in the order
        // MEDIUM then HIGH.
        final Collection<Severity> allowedSeveritys = new ArrayList<Severity>();
        allowedSeveritys.add(Severity.MEDIUM);
        allowedSeveritys.add(Severity.HIGH);
        // This source action is reused by rule2, rule3 and rule4, and its command line text must
        // come out unchanged as each RunProgramOperation's command line.
        final RuleActionConfiguration ruleActionConfiguration1 = new CommandLineActionConfiguration(
                "ruleActionConfiguration1",
                ExecuteMode.ON_SEVERITY_CHANGE,
                allowedSeveritys,
                "I am commandLineText",
                false);
        // These are the capture targets. The assertions read them by index, so the order of the
        // upgrader's addDefinition calls decides which index holds which rule's definition.
        final List<PersistentDefinition> alarmActioPersistentDefinitionListForTemplate = new ArrayList<PersistentDefinition>();
        final List<PersistentDefinition> alarmActioPersistentDefinitionListForMonitoredEntity = new ArrayList<PersistentDefinition>();

        // In the template phase the walk goes to the one template, then its one package, then that
        // package's four rules in order. rule1's actions list is empty, and no getName,
        // isRemovable or add is declared for it, so the upgrader must skip it after reading its
        // actions.
        checking(new EnhancedExpectations() {
            {
                one(configurationStore).findDefinitionsByType(DefinitionType.TEMPLATE);
                retList(template);
                one(template).getChildren(DefinitionType.PACKAGE);
                retList(pack);
                one(pack).getChildren(DefinitionType.RULE);
                retList(rule1, rule2, rule3, rule4);
                // Nothing to be upgraded at rule1, empty actionConfiguration list
                one(rule1).getComponent(ComponentType.RULE_ACTIONS);
                ret(ruleActionsComponent1);
                one(ruleActionsComponent1).getActions();
                retList();
            }
        });

        // 1 runProgramActionConfiguration upgradeTemplate
        checking(new EnhancedExpectations() {
            {
                // Names are expected once per rule that has actions in each phase, even when the
                // rule yields two definitions, as rule4 does. The package name and rule name join
                // with a dollar sign to form the alarm name: package.name and rule2.name give
                // package.name$rule2.name.
                one(rule2).getName();
                ret("rule2.name");
                one(rule2).getDisplayName();
                ret("rule2");
                one(pack).getName();
                ret("package.name");
                one(template).getName();
                ret("template.name");
                // The template's display name may be read any number of times, but it is absent
                // from every asserted name. Template-phase definitions are named only "Alarm" plus
                // the rule's display name, for example "Alarm rule2".
                allowing(template).getDisplayName();
                ret("template");
                oneOf(rule2).getComponent(ComponentType.RULE_ACTIONS);
                ret(ruleActionsComponent2);
                oneOf(ruleActionsComponent2).getActions();
                retList(ruleActionConfiguration1);
                // Both phases declare capture expectations that accept any definition, so the list
                // a call lands in depends on which declared expectation still accepts it. The
                // assertions rely on the first four adds filling the template list and the next
                // four filling the monitored-entity list. This expectation takes rule2's single
                // definition, at index 0.
                oneOf(configurationStore).addDefinition(
                        with(capture(any(PersistentDefinition.class), alarmActioPersistentDefinitionListForTemplate)));
                // After its actions are moved out, rule2's RULE_ACTIONS component must be dropped,
                // and because rule2 is not removable, its owning package is saved through
                // updateDefinition.
                oneOf(rule2).removeComponentWithoutPropagating(ComponentType.RULE_ACTIONS);
                oneOf(configurationStore).updateDefinition(pack);
                // Answering false keeps rule2 in place. By contrast, rule4 answers true, and it
                // gets a removeDefinition of the rule instead of a package update.
                allowing(rule2).isRemovable(); 
                retFalse();
            }
        });

        // 1 runProgramActionConfiguration + 1 emailActionConfiguration upgradeTemplate
        final RuleActionConfiguration ruleActionConfiguration2 = new EmailActionConfiguration("ruleActionConfiguration2",
                ExecuteMode.ON_SEVERITY_CHANGE,
                allowedSeveritys,
                "I am recipient",
                "I am Message",
                "I am subject",
                false);
        // Both of rule3's actions share the MEDIUM/HIGH set, so only one addDefinition is
        // expected. Actions with equal severity sets are merged into one definition that holds
        // both operations, and the run-program operation comes first because it is listed first.
        checking(new EnhancedExpectations() {
            {
                one(rule3).getName();
                ret("rule3.name");
                one(rule3).getDisplayName();
                ret("rule3");
                one(pack).getName();
                ret("package.name");
                one(template).getName();
                ret("template.name");
                oneOf(rule3).getComponent(ComponentType.RULE_ACTIONS);
                ret(ruleActionsComponent3);
                oneOf(ruleActionsComponent3).getActions();
                retList(ruleActionConfiguration1, ruleActionConfiguration2);
                oneOf(configurationStore).addDefinition(
                        with(capture(any(PersistentDefinition.class), alarmActioPersistentDefinitionListForTemplate)));
                oneOf(rule3).removeComponentWithoutPropagating(ComponentType.RULE_ACTIONS);
                oneOf(configurationStore).updateDefinition(pack);
                allowing(rule3).isRemovable(); 
                retFalse();
            }
        });

        // 1 runProgramActionConfiguration + 1 emailActionConfiguration/ single severity upgradeTemplate
        final Collection<Severity> allowedSeveritys1 = new ArrayList<Severity>();
        // The NORMAL-only set differs from the shared MEDIUM/HIGH set, so an email action built on
        // it cannot share a definition with the run-program action.
        allowedSeveritys1.add(Severity.NORMAL);
        final RuleActionConfiguration ruleActionConfiguration3 = new EmailActionConfiguration("ruleActionConfiguration3",
                ExecuteMode.ON_SEVERITY_CHANGE,
                allowedSeveritys1,
                "I am recipient",
                "I am Message",
                "I am subject",
                false);
        // rule4 lists the run-program action and then the NORMAL email action, so it yields two
        // definitions, one per severity set, and both carry rule4's alarm name.
        checking(new EnhancedExpectations() {
            {
                one(rule4).getName();
                ret("rule4.name");
                one(rule4).getDisplayName();
                ret("rule4");
                one(pack).getName();
                ret("package.name");
                one(template).getName();
                ret("template.name");
                oneOf(rule4).getComponent(ComponentType.RULE_ACTIONS);
                ret(ruleActionsComponent4);
                oneOf(ruleActionsComponent4).getActions();
                retList(ruleActionConfiguration1, ruleActionConfiguration3);
                // Exactly two adds are required here. They land at template indexes 2 and 3,
                // run-program first, matching the order of rule4's actions.
                two(configurationStore).addDefinition(
                        with(capture(any(PersistentDefinition.class), alarmActioPersistentDefinitionListForTemplate)));
                oneOf(rule4).removeComponentWithoutPropagating(ComponentType.RULE_ACTIONS);
                // Because rule4 reports itself removable, the store must receive removeDefinition
                // with rule4's own path, and no updateDefinition(pack) is declared for rule4 in
                // either phase.
                allowing(rule4).isRemovable(); 
                retTrue();
                // Both paths may be read any number of times. The test pins only the value passed
                // to removeDefinition, not how these paths are otherwise used.
                allowing(rule4).getDefinitionPath();
                ret(rule4Path);
                allowing(pack).getDefinitionPath();
                ret(new DefinitionPath("/AGENT/PACKAGE=one"));
                one(configurationStore).removeDefinition(rule4Path);
            }
        });
        
        // upgradeMonitoredEntity
        // MonitoredEntity -> Package -> rule1
        checking(new EnhancedExpectations() {
            {
                // The monitored-entity phase repeats the same walk over the same package and
                // rules, so rule1 must again produce nothing. The getChildren and rule1 lookups
                // here are second calls on mocks already expected once above.
                one(configurationStore).findDefinitionsByType(DefinitionType.MONITORED_ENTITY);
                retList(monitoredEntity);
                one(monitoredEntity).getChildren(DefinitionType.PACKAGE);
                retList(pack);
                one(pack).getChildren(DefinitionType.RULE);
                retList(rule1, rule2, rule3, rule4);
                // Nothing to be upgraded at rule1, empty actionConfiguration list
                one(rule1).getComponent(ComponentType.RULE_ACTIONS);
                ret(ruleActionsComponent1);
                one(ruleActionsComponent1).getActions();
                retList();
            }
        });

        // 1 runProgramActionConfiguration upgradeMonitoredEntity
        checking(new EnhancedExpectations() {
            {
                // rule2's action list is the same as in the template phase, but here the monitored
                // entity's name is looked up instead of the template's, and it becomes a third
                // criterion between the alarm name and severity criteria.
                oneOf(rule2).getComponent(ComponentType.RULE_ACTIONS);
                ret(ruleActionsComponent2);
                oneOf(ruleActionsComponent2).getActions();
                retList(ruleActionConfiguration1);
                one(rule2).getName();
                ret("rule2.name");
                one(rule2).getDisplayName();
                ret("rule2");
                one(pack).getName();
                ret("package.name");
                one(monitoredEntity).getName();
                ret("monitoredEntity.name");
                // This captures rule2's definition into the monitored-entity list at index 0,
                // provided the four template-phase adds were matched first.
                oneOf(configurationStore).addDefinition(
                        with(capture(any(PersistentDefinition.class), alarmActioPersistentDefinitionListForMonitoredEntity)));
                oneOf(rule2).removeComponentWithoutPropagating(ComponentType.RULE_ACTIONS);
                // rule2 still answers false to isRemovable through the allowing expectation
                // declared in the template phase, which stays active here, so the package is
                // updated again.
                oneOf(configurationStore).updateDefinition(pack);
            }
        });

        // 1 runProgramActionConfiguration + 1 emailActionConfiguration upgradeMonitoredEntity
        checking(new EnhancedExpectations() {
            {
                oneOf(rule3).getComponent(ComponentType.RULE_ACTIONS);
                ret(ruleActionsComponent3);
                oneOf(ruleActionsComponent3).getActions();
                retList(ruleActionConfiguration1, ruleActionConfiguration2);
                one(rule3).getName();
                ret("rule3.name");
                one(rule3).getDisplayName();
                ret("rule3");
                one(pack).getName();
                ret("package.name");
                one(monitoredEntity).getName();
                ret("monitoredEntity.name");
                oneOf(configurationStore).addDefinition(
                        with(capture(any(PersistentDefinition.class), alarmActioPersistentDefinitionListForMonitoredEntity)));
                oneOf(rule3).removeComponentWithoutPropagating(ComponentType.RULE_ACTIONS);
                oneOf(configurationStore).updateDefinition(pack);
            }
        });

        // 1 runProgramActionConfiguration + 1 emailActionConfiguration/ single severity upgradeMonitoredEntity
        checking(new EnhancedExpectations() {
            {
                // rule4 again yields two definitions and is removed by path. Its isRemovable and
                // getDefinitionPath answers come from the allowing expectations declared for the
                // template phase.
                oneOf(rule4).getComponent(ComponentType.RULE_ACTIONS);
                ret(ruleActionsComponent4);
                oneOf(ruleActionsComponent4).getActions();
                retList(ruleActionConfiguration1, ruleActionConfiguration3);
                one(rule4).getName();
                ret("rule4.name");
                one(rule4).getDisplayName();
                ret("rule4");
                one(pack).getName();
                ret("package.name");
                one(monitoredEntity).getName();
                ret("monitoredEntity.name");
                // These two adds fill monitored-entity indexes 2 and 3, in the same
                // run-program-then-email order as in the template phase.
                two(configurationStore).addDefinition(
                        with(capture(any(PersistentDefinition.class), alarmActioPersistentDefinitionListForMonitoredEntity)));
                oneOf(rule4).removeComponentWithoutPropagating(ComponentType.RULE_ACTIONS);
                // The path comes straight from rule4's mock, so both phases must remove this same
                // value, the one built with TEMPLATE=template.name.
                one(configurationStore).removeDefinition(rule4Path);
            }
        });
        
        // A single mock stands for both the AutoUpdateService and the WebService definitions, so
        // its getComponent and updateDefinition expectations cover both lookups.
        final PersistentDefinition serviceDefinition = mock(PersistentDefinition.class);
        // Real components are handed to the upgrader as the existing AUTO_UPDATE and PROPERTIES
        // components, and the test asserts nothing about what replaces them.
        final AutoUpdateComponent oldAuc = new AutoUpdateComponent();
        final Property oldPort = new Property("port", "443");
        final PropertiesComponent oldPc = new PropertiesComponent(oldPort);

        // Each service is found by an exact DefinitionPath built from the agent root, the SERVICE
        // type and the service name. Its old component is read once, any replacement is accepted,
        // and the definition is saved once, so updateDefinition(serviceDefinition) is expected
        // twice in total.
        checking(new EnhancedExpectations() {
            {
                // upgradeAutoUpdateService expectations
                oneOf(configurationStore).findDefinitionByPath(new DefinitionPath(DefinitionPathConstants.AGENT,
                        DefinitionType.SERVICE, "AutoUpdateService"));
                ret(serviceDefinition);
                oneOf(serviceDefinition).getComponent(ComponentType.AUTO_UPDATE);
                ret(oldAuc);
                // Allowing any AutoUpdateComponent lets the upgrader set a replacement zero or
                // more times without the test inspecting it.
                allowing(serviceDefinition).setComponent(with(any(AutoUpdateComponent.class)));
                oneOf(configurationStore).updateDefinition(serviceDefinition);

                oneOf(configurationStore).findDefinitionByPath(
                        new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.SERVICE, "WebService"));
                ret(serviceDefinition);
                // The WebService upgrade reads the PROPERTIES component, which here holds a single
                // port property set to 443.
                oneOf(serviceDefinition).getComponent(ComponentType.PROPERTIES);
                ret(oldPc);
                
                // As with the auto-update component, any PropertiesComponent may be set, so the
                // new port value is not checked.
                allowing(serviceDefinition).setComponent(with(any(PropertiesComponent.class)));
                oneOf(configurationStore).updateDefinition(serviceDefinition);
                // This value supplies the "for me" suffix. Monitored-entity definitions are named
                // "Alarm", the rule's display name, "for", then this value, for example "Alarm
                // rule2 for me".
                allowing(monitoredEntity).getDisplayName();
                ret("me");

                // Existing ACTION definitions may be queried any number of times and always come
                // back empty, so the store reports no prior action definitions.
                allowing(configurationStore).findDefinitionsByType(DefinitionType.ACTION);
                retList();
            }
        });

        // End buildTestData

        Upgrader951To10 upgrader951To10 = new Upgrader951To10(agentReport, configurationStore);
        // The test accessor runs the whole upgrade once, and every expectation declared above must
        // be met by this one call.
        upgrader951To10.getTestAccessor().doUpgrade();


        // Test results

        // upgradeRuleActions
        // 4 alarmActions for upgradeTemplate: 1 for rule2, 1 for rule3, 2 for rule4 (one per distinct severity set)
        assertEquals("Expected 4 actionComponents from upgradeTemplate", 4, alarmActioPersistentDefinitionListForTemplate.size());
        // Indexes follow the order of addDefinition calls: 0 is rule2, 1 is rule3, and 2 and 3 are
        // rule4's run-program and email definitions. Each check below also ties the stored
        // definition's name to the component id in lower case.
        final ActionComponent actionComponent1 = (ActionComponent) alarmActioPersistentDefinitionListForTemplate.get(0)
                .getComponent(ComponentType.ACTION);
        final ActionComponent actionComponent2 = (ActionComponent) alarmActioPersistentDefinitionListForTemplate.get(1)
                .getComponent(ComponentType.ACTION);
        final ActionComponent actionComponent3 = (ActionComponent) alarmActioPersistentDefinitionListForTemplate.get(2)
                .getComponent(ComponentType.ACTION);
        final ActionComponent actionComponent4 = (ActionComponent) alarmActioPersistentDefinitionListForTemplate.get(3)
                .getComponent(ComponentType.ACTION);

        // check alarmActionCompoent1
        assertEquals("DefinitionName equals id",
                alarmActioPersistentDefinitionListForTemplate.get(0).getDefinitionPath().getDefinitionName(), actionComponent1
                        .getId().toLowerCase());
        assertEquals("Unexpected name", "Alarm rule2", actionComponent1.getName());
        // criteria and operations of alarmActionComponent1
        final List<AbstractCriterion> criteria1 = actionComponent1.getCriteria();
        final List<AbstractOperation> operations1 = actionComponent1.getOperations();
        // Template-phase definitions carry two criteria, the alarm name and the severity, plus one
        // operation for each source action grouped into them.
        assertEquals("Expected 2 criteria", 2, criteria1.size());
        assertEquals("Expected 1 operation", 1, operations1.size());
        // The casts fix the criterion order, alarm name first and severity second; any other order
        // ends the test with a ClassCastException.
        AlarmNameCriterion alarmNameCriterion1 = (AlarmNameCriterion) criteria1.get(0);
        SeverityCriterion severityCriterion1 = (SeverityCriterion) criteria1.get(1);
        RunProgramOperation runProgramOperation1 = (RunProgramOperation) operations1.get(0);
        assertEquals("Unexpected alarm name criterion parameter", "package.name$rule2.name", alarmNameCriterion1.getNames().get(0));
        assertEquals("Unexpected severity criterion parameter",
                CollectionUtils.createList(Severity.MEDIUM, Severity.HIGH),
                severityCriterion1.getSeverities());
        assertEquals("Unexpected runProgram operation parameter", "I am commandLineText", runProgramOperation1.getCommandLineText());

        // check alarmActionCompoent2
        assertEquals("DefinitionName equals id",
                alarmActioPersistentDefinitionListForTemplate.get(1).getDefinitionPath().getDefinitionName(), actionComponent2
                        .getId().toLowerCase());
        assertEquals("Unexpected name", "Alarm rule3", actionComponent2.getName());
        // criteria and operations of alarmActionComponent2
        final List<AbstractCriterion> criteria2 = actionComponent2.getCriteria();
        final List<AbstractOperation> operations2 = actionComponent2.getOperations();
        assertEquals("Expected 2 criteria", 2, criteria2.size());
        // Two operations in one definition confirm that rule3's actions with equal severity sets
        // were merged.
        assertEquals("Expected 2 operation", 2, operations2.size());
        AlarmNameCriterion alarmNameCriterion2 = (AlarmNameCriterion) criteria2.get(0);
        SeverityCriterion severityCriterion2 = (SeverityCriterion) criteria2.get(1);
        RunProgramOperation runProgramOperation2 = (RunProgramOperation) operations2.get(0);
        // The email operation comes after the run-program operation, following rule3's action
        // order, and its recipient, message and subject pass through unchanged.
        EmailOperation emailOperation2 = (EmailOperation) operations2.get(1);
        assertEquals("Unexpected alarm name criterion parameter", "package.name$rule3.name", alarmNameCriterion2.getNames().get(0));
        assertEquals("Unexpected severity criterion parameter", CollectionUtils.createList(Severity.MEDIUM, Severity.HIGH),
                severityCriterion2.getSeverities());
        assertEquals("Unexpected runProgram operation parameter", "I am commandLineText", runProgramOperation2.getCommandLineText());
        assertEquals("Unexpected email operation parameter", "I am recipient", emailOperation2.getRecipient());
        assertEquals("Unexpected email operation parameter", "I am Message", emailOperation2.getMessage());
        assertEquals("Unexpected email operation parameter", "I am subject", emailOperation2.getSubject());

        // check alarmActionCompoent3
        assertEquals("DefinitionName equals id",
                alarmActioPersistentDefinitionListForTemplate.get(2).getDefinitionPath().getDefinitionName(), actionComponent3
                        .getId().toLowerCase());
        // Index 2 is rule4's first definition, holding only the run-program operation with the
        // MEDIUM/HIGH set.
        assertEquals("Unexpected name", "Alarm rule4", actionComponent3.getName());
        // criteria and operations of alarmActionComponent3
        final List<AbstractCriterion> criteria3 = actionComponent3.getCriteria();
        final List<AbstractOperation> operations3 = actionComponent3.getOperations();
        assertEquals("Expected 2 criteria", 2, criteria3.size());
        assertEquals("Expected 1 operation", 1, operations3.size());
        AlarmNameCriterion alarmNameCriterion3 = (AlarmNameCriterion) criteria3.get(0);
        SeverityCriterion severityCriterion3 = (SeverityCriterion) criteria3.get(1);
        RunProgramOperation runProgramOperation3 = (RunProgramOperation) operations3.get(0);
        assertEquals("Unexpected alarm name criterion parameter", "package.name$rule4.name", alarmNameCriterion3.getNames().get(0));
        assertEquals("Unexpected severity criterion parameter", CollectionUtils.createList(Severity.MEDIUM, Severity.HIGH),
                severityCriterion3.getSeverities());
        assertEquals("Unexpected runProgram operation parameter", "I am commandLineText", runProgramOperation3.getCommandLineText());

        // check alarmActionCompoent4
        assertEquals("DefinitionName equals id",
                alarmActioPersistentDefinitionListForTemplate.get(3).getDefinitionPath().getDefinitionName(), actionComponent4
                        .getId().toLowerCase());
        // Index 3 has the same name and alarm name criterion as index 2 but holds only the email
        // operation and the NORMAL set, so the two definitions from one rule differ only in
        // severity and operations.
        assertEquals("Unexpected name", "Alarm rule4", actionComponent4.getName());
        // criteria and operations of alarmActionComponent4
        final List<AbstractCriterion> criteria4 = actionComponent4.getCriteria();
        final List<AbstractOperation> operations4 = actionComponent4.getOperations();
        assertEquals("Expected 2 criteria", 2, criteria4.size());
        assertEquals("Expected 1 operation", 1, operations4.size());
        AlarmNameCriterion alarmNameCriterion4 = (AlarmNameCriterion) criteria4.get(0);
        SeverityCriterion severityCriterion4 = (SeverityCriterion) criteria4.get(1);
        EmailOperation emailOperation4 = (EmailOperation) operations4.get(0);
        assertEquals("Unexpected alarm name criterion parameter", "package.name$rule4.name", alarmNameCriterion4.getNames().get(0));
        assertEquals("Unexpected severity criterion parameter", CollectionUtils.createList(Severity.NORMAL),
                severityCriterion4.getSeverities());
        assertEquals("Unexpected email operation parameter", "I am recipient", emailOperation4.getRecipient());
        assertEquals("Unexpected email operation parameter", "I am Message", emailOperation4.getMessage());
        assertEquals("Unexpected email operation parameter", "I am subject", emailOperation4.getSubject());

        // upgradeMonitoredEntity
        assertEquals("Expected 4 actionComponents from upgradeMonitoredEntity", 4, alarmActioPersistentDefinitionListForMonitoredEntity.size());
        // check alarmActionCompoent1
        final ActionComponent meActionComponent1 = (ActionComponent) alarmActioPersistentDefinitionListForMonitoredEntity.get(0)
                .getComponent(ComponentType.ACTION);
        // Index 0 of the monitored-entity list is rule2 again, because this list receives only the
        // adds made after the template phase's four.
        assertEquals("DefinitionName equals id",
                alarmActioPersistentDefinitionListForMonitoredEntity.get(0).getDefinitionPath().getDefinitionName(),
                meActionComponent1
                        .getId().toLowerCase());
        // The template name gains the suffix built from the monitored entity's display name "me".
        assertEquals("Unexpected name", "Alarm rule2 for me", meActionComponent1.getName());
        // criteria and operations of meActionComponent1
        final List<AbstractCriterion> meCriteria1 = meActionComponent1.getCriteria();
        final List<AbstractOperation> meOperations1 = meActionComponent1.getOperations();
        // Monitored-entity definitions have a third criterion, so the order is alarm name,
        // monitored entity, severity, and the casts below fail if that order changes.
        assertEquals("Expected 3 criteria", 3, meCriteria1.size());
        assertEquals("Expected 1 operation", 1, meOperations1.size());
        AlarmNameCriterion meAlarmNameCriterion1 = (AlarmNameCriterion) meCriteria1.get(0);
        MonitoredEntityCriterion monitoredEntityCriterion1 = (MonitoredEntityCriterion) meCriteria1.get(1);
        SeverityCriterion meSeverityCriterion1 = (SeverityCriterion) meCriteria1.get(2);
        RunProgramOperation meRunProgramOperation1 = (RunProgramOperation) meOperations1.get(0);
        assertEquals("Unexpected alarm name criterion parameter", "package.name$rule2.name", meAlarmNameCriterion1.getNames().get(0));
        // The monitored entity criterion uses the entity's name, monitoredEntity.name, not its
        // display name "me", which appears only in the definition name.
        assertEquals("Unexpected monitored entity criterion parameter", "monitoredEntity.name", monitoredEntityCriterion1.getMonitorEntityNames().get(0));
        assertEquals("Unexpected severity criterion parameter",
                CollectionUtils.createList(Severity.MEDIUM, Severity.HIGH),
                meSeverityCriterion1.getSeverities());
        assertEquals("Unexpected runProgram operation parameter", "I am commandLineText", meRunProgramOperation1.getCommandLineText());

        // check alarmActionCompoent2
        final ActionComponent meActionComponent2 = (ActionComponent) alarmActioPersistentDefinitionListForMonitoredEntity.get(1)
                .getComponent(ComponentType.ACTION);
        assertEquals("DefinitionName equals id",
                alarmActioPersistentDefinitionListForMonitoredEntity.get(1).getDefinitionPath().getDefinitionName(),
                meActionComponent2
                        .getId().toLowerCase());
        assertEquals("Unexpected name", "Alarm rule3 for me", meActionComponent2.getName());
        // criteria and operations of meActionComponent2
        final List<AbstractCriterion> meCriteria2 = meActionComponent2.getCriteria();
        final List<AbstractOperation> meOperations2 = meActionComponent2.getOperations();
        assertEquals("Expected 3 criteria", 3, meCriteria2.size());
        // As in the template phase, rule3's two actions share one definition with two operations.
        assertEquals("Expected 2 operation", 2, meOperations2.size());
        AlarmNameCriterion meAlarmNameCriterion2 = (AlarmNameCriterion) meCriteria2.get(0);
        MonitoredEntityCriterion monitoredEntityCriterion2 = (MonitoredEntityCriterion) meCriteria2.get(1);
        SeverityCriterion meSeverityCriterion2 = (SeverityCriterion) meCriteria2.get(2);
        RunProgramOperation meRunProgramOperation2 = (RunProgramOperation) meOperations2.get(0);
        EmailOperation meEmailOperation2 = (EmailOperation) meOperations2.get(1);
        assertEquals("Unexpected alarm name criterion parameter", "package.name$rule3.name", meAlarmNameCriterion2.getNames().get(0));
        assertEquals("Unexpected monitored entity criterion parameter", "monitoredEntity.name", monitoredEntityCriterion2.getMonitorEntityNames().get(0));
        assertEquals("Unexpected severity criterion parameter", CollectionUtils.createList(Severity.MEDIUM, Severity.HIGH),
                meSeverityCriterion2.getSeverities());
        assertEquals("Unexpected runProgram operation parameter", "I am commandLineText", meRunProgramOperation2.getCommandLineText());
        assertEquals("Unexpected email operation parameter", "I am recipient", meEmailOperation2.getRecipient());
        assertEquals("Unexpected email operation parameter", "I am Message", meEmailOperation2.getMessage());
        assertEquals("Unexpected email operation parameter", "I am subject", meEmailOperation2.getSubject());

        // check alarmActionCompoent3
        final ActionComponent meActionComponent3 = (ActionComponent) alarmActioPersistentDefinitionListForMonitoredEntity.get(2)
                .getComponent(ComponentType.ACTION);
        assertEquals("DefinitionName equals id",
                alarmActioPersistentDefinitionListForMonitoredEntity.get(2).getDefinitionPath().getDefinitionName(),
                meActionComponent3
                        .getId().toLowerCase());
        // Index 2 holds rule4's run-program definition, with the monitored entity criterion added.
        assertEquals("Unexpected name", "Alarm rule4 for me", meActionComponent3.getName());
        // criteria and operations of meActionComponent3
        final List<AbstractCriterion> meCriteria3 = meActionComponent3.getCriteria();
        final List<AbstractOperation> meOperations3 = meActionComponent3.getOperations();
        assertEquals("Expected 3 criteria", 3, meCriteria3.size());
        assertEquals("Expected 1 operation", 1, meOperations3.size());
        AlarmNameCriterion meAlarmNameCriterion3 = (AlarmNameCriterion) meCriteria3.get(0);
        MonitoredEntityCriterion monitoredEntityCriterion3 = (MonitoredEntityCriterion) meCriteria3.get(1);
        SeverityCriterion meSeverityCriterion3 = (SeverityCriterion) meCriteria3.get(2);
        RunProgramOperation meRunProgramOperation3 = (RunProgramOperation) meOperations3.get(0);
        assertEquals("Unexpected alarm name criterion parameter", "package.name$rule4.name", meAlarmNameCriterion3.getNames().get(0));
        assertEquals("Unexpected monitored entity criterion parameter", "monitoredEntity.name", monitoredEntityCriterion3.getMonitorEntityNames().get(0));
        assertEquals("Unexpected severity criterion parameter", CollectionUtils.createList(Severity.MEDIUM, Severity.HIGH),
                meSeverityCriterion3.getSeverities());
        assertEquals("Unexpected runProgram operation parameter", "I am commandLineText", meRunProgramOperation3.getCommandLineText());

        // check alarmActionCompoent4
        final ActionComponent meActionComponent4 = (ActionComponent) alarmActioPersistentDefinitionListForMonitoredEntity.get(3)
                .getComponent(ComponentType.ACTION);
        assertEquals("DefinitionName equals id",
                alarmActioPersistentDefinitionListForMonitoredEntity.get(3).getDefinitionPath().getDefinitionName(),
                meActionComponent4
                        .getId().toLowerCase());

        // Both of rule4's definitions share the name "Alarm rule4 for me" and are told apart only
        // by their operation and severity set.
        assertEquals("Unexpected name", "Alarm rule4 for me", meActionComponent4.getName());
        // criteria and operations of meActionComponent4
        final List<AbstractCriterion> meCriteria4 = meActionComponent4.getCriteria();
        final List<AbstractOperation> meOperations4 = meActionComponent4.getOperations();
        assertEquals("Expected 3 criteria", 3, meCriteria4.size());
        assertEquals("Expected 1 operation", 1, meOperations4.size());
        AlarmNameCriterion meAlarmNameCriterion4 = (AlarmNameCriterion) meCriteria4.get(0);
        MonitoredEntityCriterion monitoredEntityCriterion4 = (MonitoredEntityCriterion) meCriteria4.get(1);
        SeverityCriterion meSeverityCriterion4 = (SeverityCriterion) meCriteria4.get(2);
        EmailOperation meEmailOperation4 = (EmailOperation) meOperations4.get(0);
        assertEquals("Unexpected alarm name criterion parameter", "package.name$rule4.name", meAlarmNameCriterion4.getNames().get(0));
        assertEquals("Unexpected monitored entity criterion parameter", "monitoredEntity.name",
                monitoredEntityCriterion4.getMonitorEntityNames().get(0));
        // The last definition is rule4's email action, with its own NORMAL set, alongside the same
        // monitored entity criterion.
        assertEquals("Unexpected severity criterion parameter", CollectionUtils.createList(Severity.NORMAL),
                meSeverityCriterion4.getSeverities());
        assertEquals("Unexpected email operation parameter", "I am recipient", meEmailOperation4.getRecipient());
        assertEquals("Unexpected email operation parameter", "I am Message", meEmailOperation4.getMessage());
        assertEquals("Unexpected email operation parameter", "I am subject", meEmailOperation4.getSubject());
    }
}
