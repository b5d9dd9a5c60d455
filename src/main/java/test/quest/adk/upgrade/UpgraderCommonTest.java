/*
 * Runs UpgraderCommon.upgradeAfterConfigLoaded against a mocked ConfigurationStore, with the whole
 * definition tree scripted through mock expectations. That tree holds monitored entities,
 * templates, packages, rules and procedures. Each test builds mock PersistentDefinitions and
 * DefinitionPaths and declares which calls may repeat freely (allowing) and which must occur a
 * fixed number of times (oneOf, two, four). It then runs one upgrade and checks the result through
 * those call counts and through components captured from setComponent. The cases cover removing
 * disabled rules, rewriting rule actions that hold a procedure call and removing procedures that
 * no package still holds. They also cover rewording threshold messages and copying package
 * thresholds onto a template rule.
 */
package test.quest.adk.upgrade;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.EmailActionConfiguration;
import com.raldaro.adk.configuration.component.ProcedureCallActionConfiguration;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.component.RuleActionsComponent;
import com.raldaro.adk.configuration.component.RuleThresholdsComponent;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.component.Threshold;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.RuleActionType;
import com.raldaro.adk.upgrade.AgentReport;
import com.raldaro.adk.upgrade.UpgradeManager;
import com.raldaro.adk.upgrade.UpgraderCommon;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * MockBaseClass supplies mock, checking, context and the assertions used unqualified below. JUnit
 * 4 builds a fresh instance for each test method, so the three fields are not shared between
 * tests.
 */
public class UpgraderCommonTest extends MockBaseClass {

	/**
	 * Every lookup, update and removal the upgrade performs goes through this mock, so each such
	 * call must match an expectation declared in the test.
	 */
	private ConfigurationStore configurationStore = mock(ConfigurationStore.class);
	/**
	 * A real report, not a mock, so the upgrader can record into it without any expectations being
	 * declared for those calls.
	 */
	private AgentReport agentReport = new AgentReport();
	/**
	 * No test declares an expectation on this mock; it is passed only so the constructor has all
	 * three collaborators.
	 */
	private UpgradeManager upgradeManager = mock(UpgradeManager.class);
	
	/**
	 * Test the upgrade after config loaded.
	 * @throws ADKException
	 */
	@Test
	public final void testDoUpgrade() throws ADKException {
		// Sets a JVM-wide system property before the upgrader is built. Nothing here clears it, so
		// it stays set for any later test in the same JVM.
		System.setProperty("com.raldaro.adk.conf", ".");
		
		//Set up definitions
		final PersistentDefinition meDefinition = context.mock(PersistentDefinition.class, "meDefinitiont");
		final PersistentDefinition templateDefinition = context.mock(PersistentDefinition.class, "templateDefinition");
		final PersistentDefinition winPackageDefinition = context.mock(PersistentDefinition.class, "winPackageDefinition");
		final PersistentDefinition sqlPackageDefinition = context.mock(PersistentDefinition.class, "sqlPackageDefinition");
		final PersistentDefinition asPackageDefinition = context.mock(PersistentDefinition.class, "asPackageDefinition");
		final PersistentDefinition winDisabledRuleDefinition = mock(PersistentDefinition.class, "winDisabledRuleDefinition");
		final PersistentDefinition sqlDisabledRuleDefinition = mock(PersistentDefinition.class, "sqlDisabledRuleDefinition");
		final PersistentDefinition asDisabledRuleDefinition = mock(PersistentDefinition.class, "saDisabledRuleDefinition");
		final PersistentDefinition ruleWithProcedureCallDefinition = mock(PersistentDefinition.class, "ruleWithProcedureCallDefinition");
		final PersistentDefinition ruleWithNoProcedureCallDefinition = mock(PersistentDefinition.class, "ruleWithNoProcedureCallDefinition");
		
		// The three disabled-rule paths are what the removeDefinition expectations further down
		// match on. The store answers null when asked for any of them.
		final DefinitionPath winDisabledDefinitionPath = new DefinitionPath("/AGENT/PACKAGE=windows/RULE=_medisabled");
		final DefinitionPath sqlDisabledDefinitionPath = new DefinitionPath("/AGENT/PACKAGE=sqlserver/RULE=_sqlmedisabled");
		final DefinitionPath asDisabledDefinitionPath = new DefinitionPath("/AGENT/PACKAGE=analysisservices/RULE=_asmedisabled");
		// Both paths resolve in the store back to their own rule mocks, so the upgrader can fetch
		// the rule again by path and get the same object.
		final DefinitionPath ruleWithProcedureCallPath = new DefinitionPath("/AGENT/PACKAGE=windows/RULE=HasProcedureCalls");
		final DefinitionPath ruleWithNoProcedureCallPath = new DefinitionPath("/AGENT/PACKAGE=sqlserver/RULE=HasNoProcedureCalls");
		// Each package path is looked up in the store and answers with its package mock, whose
		// display name is then read.
		final DefinitionPath sqlPackagePath = new DefinitionPath("/AGENT/PACKAGE=sqlserver");
		final DefinitionPath winPackagePath = new DefinitionPath("/AGENT/PACKAGE=windows");
		final DefinitionPath asPackagePath = new DefinitionPath("/AGENT/PACKAGE=analysisservices");
		
		// This actions list holds a procedure-call action followed by an email action. Its rule is
		// the only one for which a setComponent call is expected.
		final RuleActionsComponent ruleActionsComponentWithProcedureCall = new RuleActionsComponent();
		final ProcedureCallActionConfiguration procedureCallActionConfiguration = mock(ProcedureCallActionConfiguration.class);
		final EmailActionConfiguration emailActionConfiguration = mock(EmailActionConfiguration.class);
		ruleActionsComponentWithProcedureCall.getTestAccessor().addAction(procedureCallActionConfiguration);
		ruleActionsComponentWithProcedureCall.getTestAccessor().addAction(emailActionConfiguration);
		
		// The same email action mock is reused here on its own, so this list has no PROCEDURE_CALL
		// action. No setComponent expectation exists for its rule.
		final RuleActionsComponent ruleActionsComponentWithNoProcedureCall = new RuleActionsComponent();
		ruleActionsComponentWithNoProcedureCall.getTestAccessor().addAction(emailActionConfiguration);
		
		// Receives whatever component is passed to setComponent on the procedure-call rule, so the
		// assertions can inspect it after the run.
		final AtomicReference<Component> componentAtomicReference = new AtomicReference<>();
		context.checking(new EnhancedExpectations() {
			{
				allowing(configurationStore).findDefinitionsByType(DefinitionType.ACTION);
				retList();
				allowing(meDefinition).getDisplayName();
				ret("ME");
				allowing(templateDefinition).getDisplayName();
				ret("template");
				// The single monitored entity's packages are the same three mocks the template
				// lists below.
				allowing(configurationStore).findDefinitionsByType(DefinitionType.MONITORED_ENTITY);
				ret(CollectionUtils.createList(meDefinition));
				allowing(meDefinition).getChildren(DefinitionType.PACKAGE);
				ret(CollectionUtils.createList(winPackageDefinition, sqlPackageDefinition, asPackageDefinition));
				// No package holds procedures in this test, so only the rule handling is
				// exercised.
				allowing(winPackageDefinition).getChildren(DefinitionType.PROCEDURE);
				ret(new ArrayList<>());
				allowing(sqlPackageDefinition).getChildren(DefinitionType.PROCEDURE);
				ret(new ArrayList<>());
				allowing(asPackageDefinition).getChildren(DefinitionType.PROCEDURE);
				ret(new ArrayList<>());
				// Each package must answer getChildren(RULE) exactly twice, with two different
				// lists. One list includes the extra procedure-call or plain rule; the other holds
				// only the disabled rule. The disabled rule appears in both answers, which fits
				// each disabled path being removed twice below.
				oneOf(winPackageDefinition).getChildren(DefinitionType.RULE);
				ret(CollectionUtils.createList(winDisabledRuleDefinition, ruleWithProcedureCallDefinition));
				oneOf(sqlPackageDefinition).getChildren(DefinitionType.RULE);
				ret(CollectionUtils.createList(sqlDisabledRuleDefinition, ruleWithNoProcedureCallDefinition));
				oneOf(asPackageDefinition).getChildren(DefinitionType.RULE);
				ret(CollectionUtils.createList(asDisabledRuleDefinition));
				oneOf(winPackageDefinition).getChildren(DefinitionType.RULE);
				ret(CollectionUtils.createList(winDisabledRuleDefinition));
				oneOf(sqlPackageDefinition).getChildren(DefinitionType.RULE);
				ret(CollectionUtils.createList(sqlDisabledRuleDefinition));
				oneOf(asPackageDefinition).getChildren(DefinitionType.RULE);
				ret(CollectionUtils.createList(asDisabledRuleDefinition));
				allowing(winDisabledRuleDefinition).getName();
				ret("_MEDisabled");
				allowing(winDisabledRuleDefinition).getDefinitionPath();
				ret(winDisabledDefinitionPath);
				allowing(sqlDisabledRuleDefinition).getName();
				ret("_SQLMEDisabled");
				allowing(sqlDisabledRuleDefinition).getDefinitionPath();
				ret(sqlDisabledDefinitionPath);
				allowing(asDisabledRuleDefinition).getName();
				ret("_ASMEDisabled");
				allowing(asDisabledRuleDefinition).getDefinitionPath();
				ret(asDisabledDefinitionPath);
				allowing(ruleWithProcedureCallDefinition).getDefinitionPath();
				ret(ruleWithProcedureCallPath);
				allowing(ruleWithProcedureCallDefinition).getName();
				ret("HasProcedureCalls");
				allowing(ruleWithNoProcedureCallDefinition).getDefinitionPath();
				ret(ruleWithNoProcedureCallPath);
				allowing(ruleWithNoProcedureCallDefinition).getName();
				ret("HasNoProcedureCalls");
				// Each package path lookup and display-name read is expected once here. The
				// template block expects them again, and there the windows lookup and name are
				// allowed any number of times.
				oneOf(configurationStore).findDefinitionByPath(winPackagePath);
				will(returnValue(winPackageDefinition));
				oneOf(winPackageDefinition).getDisplayName();
				ret("windows");
				oneOf(configurationStore).findDefinitionByPath(sqlPackagePath);
				will(returnValue(sqlPackageDefinition));
				oneOf(sqlPackageDefinition).getDisplayName();
				ret("windows");
				oneOf(configurationStore).findDefinitionByPath(asPackagePath);
				will(returnValue(asPackageDefinition));
				oneOf(asPackageDefinition).getDisplayName();
				ret("analysisservices");
				allowing(configurationStore).findDefinitionByPath(ruleWithProcedureCallPath);
				will(returnValue(ruleWithProcedureCallDefinition));
				allowing(configurationStore).findDefinitionByPath(ruleWithNoProcedureCallPath);
				will(returnValue(ruleWithNoProcedureCallDefinition));
				// Neither procedure rule has a thresholds component. The lookup on the rule
				// without a procedure call is limited to a single call.
				allowing(ruleWithProcedureCallDefinition).getComponent(ComponentType.RULE_THRESHOLDS);
				retNull();
				oneOf(ruleWithNoProcedureCallDefinition).getComponent(ComponentType.RULE_THRESHOLDS);
				retNull();
				allowing(ruleWithProcedureCallDefinition).getComponent(ComponentType.RULE_ACTIONS);
				ret(ruleActionsComponentWithProcedureCall);
				allowing(ruleWithProcedureCallDefinition).getComponent(ComponentType.RULE_PROCEDURE_CALL_ACTIONS);
				retNull();
				allowing(ruleWithNoProcedureCallDefinition).getComponent(ComponentType.RULE_ACTIONS);
				ret(ruleActionsComponentWithNoProcedureCall);
				allowing(ruleWithNoProcedureCallDefinition).getComponent(ComponentType.RULE_PROCEDURE_CALL_ACTIONS);
				retNull();
				// The two action mocks differ only in the type they report, PROCEDURE_CALL versus
				// EMAIL. That type is the only thing separating the two rules' action lists.
				allowing(procedureCallActionConfiguration).getRuleActionType();
				ret(RuleActionType.PROCEDURE_CALL);
				allowing(emailActionConfiguration).getRuleActionType();
				ret(RuleActionType.EMAIL);
				// Exactly one setComponent on the procedure-call rule, with its argument captured
				// into componentAtomicReference, plus one updateDefinition of that rule.
				oneOf(ruleWithProcedureCallDefinition).setComponent(with(capture(any(Component.class), componentAtomicReference)));
				oneOf(configurationStore).updateDefinition(ruleWithProcedureCallDefinition);
				// This is the first set of disabled-rule removals. The template block repeats all
				// three, so each path must be removed twice over the run.
				oneOf(configurationStore).removeDefinition(winDisabledDefinitionPath);
				oneOf(configurationStore).removeDefinition(sqlDisabledDefinitionPath);
				oneOf(configurationStore).removeDefinition(asDisabledDefinitionPath);
				// All three disabled rule paths resolve to null in the store.
				allowing(configurationStore).findDefinitionByPath(asDisabledDefinitionPath);
				retNull();
				allowing(configurationStore).findDefinitionByPath(sqlDisabledDefinitionPath);
				retNull();
				allowing(configurationStore).findDefinitionByPath(winDisabledDefinitionPath);
				retNull();
				
				// Now for the template
				allowing(configurationStore).findDefinitionsByType(DefinitionType.TEMPLATE);
				ret(CollectionUtils.createList(templateDefinition));
				allowing(templateDefinition).getChildren(DefinitionType.PACKAGE);
				ret(CollectionUtils.createList(winPackageDefinition, sqlPackageDefinition, asPackageDefinition));
				// No standalone PACKAGE definitions exist, so nothing is found when definitions
				// are listed by that type.
				allowing(configurationStore).findDefinitionsByType(DefinitionType.PACKAGE);
				ret(Collections.emptyList());
				allowing(configurationStore).findDefinitionByPath(winPackagePath);
				will(returnValue(winPackageDefinition));
				allowing(winPackageDefinition).getDisplayName();
				ret("windows");
				oneOf(configurationStore).findDefinitionByPath(sqlPackagePath);
				will(returnValue(sqlPackageDefinition));
				oneOf(sqlPackageDefinition).getDisplayName();
				ret("windows");
				oneOf(configurationStore).findDefinitionByPath(asPackagePath);
				will(returnValue(asPackageDefinition));
				oneOf(asPackageDefinition).getDisplayName();
				ret("analysisservices");
				oneOf(configurationStore).removeDefinition(winDisabledDefinitionPath);
				oneOf(configurationStore).removeDefinition(sqlDisabledDefinitionPath);
				oneOf(configurationStore).removeDefinition(asDisabledDefinitionPath);
			}
		});
		// The asserts only require that setComponent was reached with a RuleActionsComponent. The
		// contents of that new component are not checked.
		UpgraderCommon upgraderCommon = new UpgraderCommon(upgradeManager, agentReport, configurationStore);
		upgraderCommon.upgradeAfterConfigLoaded();
		assertNotNull("Expected a component",componentAtomicReference.get());
		assertTrue("Wrong component",componentAtomicReference.get() instanceof RuleActionsComponent);
		
	}
	
	/**
	 * Test the rule removal.
	 */
	@Test
	public void testRulesRemoved() throws ADKException {
		// Same layout as the first test without the procedure-call rules: each package holds only
		// its disabled rule. Here getChildren(RULE) may be answered any number of times, always
		// with that one rule.
		final PersistentDefinition meDefinition = mock(PersistentDefinition.class, "meDefinitiont");
		final PersistentDefinition templateDefinition = mock(PersistentDefinition.class, "templateDefinition");
		final PersistentDefinition winPackageDefinition = mock(PersistentDefinition.class, "winPackageDefinition");
		final PersistentDefinition sqlPackageDefinition = mock(PersistentDefinition.class, "sqlPackageDefinition");
		final PersistentDefinition asPackageDefinition = mock(PersistentDefinition.class, "asPackageDefinition");
		final PersistentDefinition winDisabledRuleDefinition = mock(PersistentDefinition.class, "winDisabledRuleDefinition");
		final PersistentDefinition sqlDisabledRuleDefinition = mock(PersistentDefinition.class, "sqlDisabledRuleDefinition");
		final PersistentDefinition asDisabledRuleDefinition = mock(PersistentDefinition.class, "saDisabledRuleDefinition");
		
		final DefinitionPath winDisabledDefinitionPath = new DefinitionPath("/AGENT/PACKAGE=windows/RULE=_medisabled");
		final DefinitionPath sqlDisabledDefinitionPath = new DefinitionPath("/AGENT/PACKAGE=sqlserver/RULE=_sqlmedisabled");
		final DefinitionPath asDisabledDefinitionPath = new DefinitionPath("/AGENT/PACKAGE=analysisservices/RULE=_asmedisabled");
		final DefinitionPath sqlPackagePath = new DefinitionPath("/AGENT/PACKAGE=sqlserver");
		final DefinitionPath winPackagePath = new DefinitionPath("/AGENT/PACKAGE=windows");
		final DefinitionPath asPackagePath = new DefinitionPath("/AGENT/PACKAGE=analysisservices");
		
		checking(new EnhancedExpectations() {
			{
				allowing(configurationStore).findDefinitionsByType(DefinitionType.ACTION);
				retList();
				allowing(meDefinition).getDisplayName();
				ret("ME");
				allowing(templateDefinition).getDisplayName();
				ret("template");
				allowing(configurationStore).findDefinitionsByType(DefinitionType.MONITORED_ENTITY);
				ret(CollectionUtils.createList(meDefinition));
				allowing(meDefinition).getChildren(DefinitionType.PACKAGE);
				ret(CollectionUtils.createList(winPackageDefinition, sqlPackageDefinition, asPackageDefinition));
				allowing(winPackageDefinition).getChildren(DefinitionType.PROCEDURE);
				ret(new ArrayList<>());
				allowing(sqlPackageDefinition).getChildren(DefinitionType.PROCEDURE);
				ret(new ArrayList<>());
				allowing(asPackageDefinition).getChildren(DefinitionType.PROCEDURE);
				ret(new ArrayList<>());
				allowing(winPackageDefinition).getChildren(DefinitionType.RULE);
				ret(CollectionUtils.createList(winDisabledRuleDefinition));
				allowing(sqlPackageDefinition).getChildren(DefinitionType.RULE);
				ret(CollectionUtils.createList(sqlDisabledRuleDefinition));
				allowing(asPackageDefinition).getChildren(DefinitionType.RULE);
				ret(CollectionUtils.createList(asDisabledRuleDefinition));
				allowing(winDisabledRuleDefinition).getName();
				ret("_MEDisabled");
				allowing(winDisabledRuleDefinition).getDefinitionPath();
				ret(winDisabledDefinitionPath);
				allowing(sqlDisabledRuleDefinition).getName();
				ret("_SQLMEDisabled");
				allowing(sqlDisabledRuleDefinition).getDefinitionPath();
				ret(sqlDisabledDefinitionPath);
				allowing(asDisabledRuleDefinition).getName();
				ret("_ASMEDisabled");
				allowing(asDisabledRuleDefinition).getDefinitionPath();
				ret(asDisabledDefinitionPath);
				oneOf(configurationStore).findDefinitionByPath(winPackagePath);
				will(returnValue(winPackageDefinition));
				oneOf(winPackageDefinition).getDisplayName();
				ret("windows");
				oneOf(configurationStore).findDefinitionByPath(sqlPackagePath);
				will(returnValue(sqlPackageDefinition));
				oneOf(sqlPackageDefinition).getDisplayName();
				ret("windows");
				oneOf(configurationStore).findDefinitionByPath(asPackagePath);
				will(returnValue(asPackageDefinition));
				oneOf(asPackageDefinition).getDisplayName();
				ret("analysisservices");
				// Each disabled path is removed once here and once more in the template block
				// below, six removals in all.
				oneOf(configurationStore).removeDefinition(winDisabledDefinitionPath);
				oneOf(configurationStore).removeDefinition(sqlDisabledDefinitionPath);
				oneOf(configurationStore).removeDefinition(asDisabledDefinitionPath);
				allowing(configurationStore).findDefinitionByPath(asDisabledDefinitionPath);
				retNull();
				allowing(configurationStore).findDefinitionByPath(sqlDisabledDefinitionPath);
				retNull();
				allowing(configurationStore).findDefinitionByPath(winDisabledDefinitionPath);
				retNull();
				// Now for the template
				allowing(configurationStore).findDefinitionsByType(DefinitionType.TEMPLATE);
				ret(CollectionUtils.createList(templateDefinition));
				allowing(templateDefinition).getChildren(DefinitionType.PACKAGE);
				ret(CollectionUtils.createList(winPackageDefinition, sqlPackageDefinition, asPackageDefinition));
				// As in the first test, no standalone packages exist.
				allowing(configurationStore).findDefinitionsByType(DefinitionType.PACKAGE);
				ret(Collections.emptyList());
				oneOf(configurationStore).findDefinitionByPath(winPackagePath);
				will(returnValue(winPackageDefinition));
				oneOf(winPackageDefinition).getDisplayName();
				ret("windows");
				oneOf(configurationStore).findDefinitionByPath(sqlPackagePath);
				will(returnValue(sqlPackageDefinition));
				oneOf(sqlPackageDefinition).getDisplayName();
				ret("windows");
				oneOf(configurationStore).findDefinitionByPath(asPackagePath);
				will(returnValue(asPackageDefinition));
				oneOf(asPackageDefinition).getDisplayName();
				ret("analysisservices");
				oneOf(configurationStore).removeDefinition(winDisabledDefinitionPath);
				oneOf(configurationStore).removeDefinition(sqlDisabledDefinitionPath);
				oneOf(configurationStore).removeDefinition(asDisabledDefinitionPath);
			}
		});
		// No assertions follow. The test stands on the upgrade making exactly the declared calls,
		// above all the six removeDefinition calls.
		UpgraderCommon upgraderCommon = new UpgraderCommon(upgradeManager, agentReport, configurationStore);
		upgraderCommon.upgradeAfterConfigLoaded();
	}
	
	/**
	 * Test procedure removal.
	 * @throws ADKException 
	 */
	@Test
	public void testProceduresRemoved() throws ADKException {
		// One monitored entity and one template each hold a single package with procedures. Beside
		// them is one standalone windows package, whose own procedures p1 and p2 act as the
		// reference set.
		final PersistentDefinition meDefinition = mock(PersistentDefinition.class, "meDefinition");
		final PersistentDefinition packageDefinition = mock(PersistentDefinition.class, "packageDefinition");

		final PersistentDefinition mePackageDefinition = mock(PersistentDefinition.class, "mePackageDefinition");
		final PersistentDefinition templateDefinition = mock(PersistentDefinition.class, "templateDefinition");
		final PersistentDefinition templatePackageDefinition = mock(PersistentDefinition.class, "templatePackageDefinition");
		
		final PersistentDefinition procedurePackageDefinition1 = mock(PersistentDefinition.class, "procedurePackageDefinition1");
		final PersistentDefinition procedurePackageDefinition2 = mock(PersistentDefinition.class, "procedurePackageDefinition2");
		// Path of the standalone package and of its p1. Of all procedures named here, only p1
		// resolves under the package path.
		final DefinitionPath packageDefinitionPath = new DefinitionPath("/agent/package=windows");
		final DefinitionPath procedurePackageDefinitionPath1 = new DefinitionPath("/agent/package=windows/procedure=p1");

		// Monitored-entity copies of p1 and p3. Their paths carry the monitored_entity=me segment
		// ahead of the package.
		final PersistentDefinition procedureMEDefinition1 = mock(PersistentDefinition.class, "procedureMEDefinition1");
		final PersistentDefinition procedureMEDefinition3 = mock(PersistentDefinition.class, "procedureMEDefinition3");
		final DefinitionPath procedureMEDefinitionPath1 = new DefinitionPath("/agent/monitored_entity=me/package=windows/procedure=p1");
		final DefinitionPath procedureMEDefinitionPath3 = new DefinitionPath("/agent/monitored_entity=me/package=windows/procedure=p3");

		// Template copies of p1 and p4. Their paths carry the template segment os//windows, while
		// the template's display name below is os/windows.
		final PersistentDefinition procedureTemplateDefinition1 = mock(PersistentDefinition.class, "procedureTemplateDefinition1");
		final PersistentDefinition procedureTemplateDefinition4 = mock(PersistentDefinition.class, "procedureTemplateDefinition4");
		final DefinitionPath procedureTemplateDefinitionPath1 = new DefinitionPath("/agent/template=os//windows/package=windows/procedure=p1");
		final DefinitionPath procedureTemplateDefinitionPath4 = new DefinitionPath("/agent/template=os//windows/package=windows/procedure=p4");

		// The content component belongs to the package-level p1. The technology component belongs
		// to the standalone package.
		final ProcedureContentComponent procedureContentComponent = mock(ProcedureContentComponent.class,"procedureContentComponent");
		final TechnologyComponent technologyComponent = mock(TechnologyComponent.class);
		checking(new EnhancedExpectations() {
			{
				allowing(configurationStore).findDefinitionsByType(DefinitionType.ACTION);
				retList();
				allowing(meDefinition).getDisplayName();
				will(returnValue("ME"));
				allowing(configurationStore).findDefinitionsByType(DefinitionType.MONITORED_ENTITY);
				retList(meDefinition);
				allowing(meDefinition).getChildren(DefinitionType.PACKAGE);
				retList(mePackageDefinition);
				allowing(mePackageDefinition).getChildren(DefinitionType.RULE);
				retList();
				allowing(mePackageDefinition).getChildren(DefinitionType.PROCEDURE);
				retList(procedureMEDefinition1, procedureMEDefinition3);
				allowing(configurationStore).findDefinitionsByType(DefinitionType.TEMPLATE);
				retList(templateDefinition);
				allowing(configurationStore).findDefinitionsByType(DefinitionType.PACKAGE);
				retList(packageDefinition);
				// Package-level lookups decide which copies survive. For example, the
				// monitored-entity p3 path pairs with /agent/package=windows/procedure=p3, which
				// answers null, and removeDefinition is expected for procedureMEDefinitionPath3.
				// The p1 path instead resolves to procedurePackageDefinition1.
				allowing(configurationStore).findDefinitionByPath(procedurePackageDefinitionPath1);
				ret(procedurePackageDefinition1);
				allowing(configurationStore).findDefinitionByPath(packageDefinitionPath);
				ret(packageDefinition);
				allowing(configurationStore).findDefinitionByPath(new DefinitionPath("/agent/package=windows/procedure=p4"));
				retNull();
				allowing(configurationStore).findDefinitionByPath(new DefinitionPath("/agent/package=windows/procedure=p3"));
				retNull();
				// Exactly one removal each, for the monitored-entity p3 and the template p4. No
				// removal is expected for either p1 copy.
				oneOf(configurationStore).removeDefinition(procedureMEDefinitionPath3);
				oneOf(configurationStore).removeDefinition(procedureTemplateDefinitionPath4);

				allowing(templateDefinition).getDisplayName();
				ret("os/windows");
				// The template's package holds no rules and the template copies of p1 and p4.
				allowing(templateDefinition).getChildren(DefinitionType.PACKAGE);
				retList(templatePackageDefinition);
				allowing(templatePackageDefinition).getChildren(DefinitionType.RULE);
				retList();
				allowing(templatePackageDefinition).getChildren(DefinitionType.PROCEDURE);
				retList(procedureTemplateDefinition1, procedureTemplateDefinition4);
				
				// The standalone package reports windows as its display name and carries a
				// technology component whose path names os and then windows.
				allowing(packageDefinition).getComponent(ComponentType.TECHNOLOGY);
				ret(technologyComponent);
				allowing(packageDefinition).getDisplayName();
				ret("windows");
				allowing(packageDefinition).getChildren(DefinitionType.PROCEDURE);
				retList(procedurePackageDefinition1, procedurePackageDefinition2);
				allowing(technologyComponent).getPath();
				ret(new DefinitionPath("/agent/technology=os/technology=windows"));
				// Each procedure mock reports a name and a path. Copies of the same procedure
				// share the name p1 while their paths differ by entity or template.
				allowing(procedurePackageDefinition1).getDefinitionPath();
				ret(procedurePackageDefinitionPath1);
				allowing(procedurePackageDefinition1).getName();
				ret("p1");
				allowing(procedureTemplateDefinition1).getDefinitionPath();
				ret(procedureTemplateDefinitionPath1);
				allowing(procedureTemplateDefinition1).getName();
				ret("p1");
				allowing(procedureTemplateDefinition4).getDefinitionPath();
				ret(procedureTemplateDefinitionPath4);
				allowing(procedureTemplateDefinition4).getName();
				ret("p4");
				allowing(procedureMEDefinition1).getDefinitionPath();
				ret(procedureMEDefinitionPath1);
				allowing(procedureMEDefinition1).getName();
				ret("p1");
				allowing(procedureMEDefinition3).getDefinitionPath();
				ret(procedureMEDefinitionPath3);
				allowing(procedureMEDefinition3).getName();
				ret("p3");

				
				
				// 2 because we iterate over the authored components as well to see if they have changed.
				two(procedurePackageDefinition1).getComponent(ComponentType.PROCEDURE_CONTENT);
				ret(procedureContentComponent);
				// The authored procedure content is not background editable but is LTH editable.
				four(procedureContentComponent).isBackgroundEditable();
				ret(Boolean.FALSE);
				// isLthEditable is expected half as often as isBackgroundEditable, two calls
				// against four.
				two(procedureContentComponent).isLthEditable();
				ret(Boolean.TRUE);
				
				// We don't return true for the isBackgroundEditable so there
				// should be no removeComponent for either of the background components.
				// Only these two definitions get their schedule removed and are updated.
				oneOf(procedureTemplateDefinition1).removeComponent(ComponentType.PROCEDURE_SCHEDULE);
				oneOf(configurationStore).updateDefinition(procedureTemplateDefinition1);
				oneOf(procedureMEDefinition1).removeComponent(ComponentType.PROCEDURE_SCHEDULE);
				oneOf(configurationStore).updateDefinition(procedureMEDefinition1);
			}
		});
		// The boolean result is ignored. The outcome rests on the declared counts, including the
		// two schedule removals and two updates above.
		UpgraderCommon upgraderCommon = new UpgraderCommon(upgradeManager, agentReport, configurationStore);
		upgraderCommon.upgradeAfterConfigLoaded();
	}
	
	/**
	 * Test that rule thresholds are updated correctly.
	 * @throws ADKException 
	 */
	@Test
	public void testRulesUpdated() throws ADKException {
		final PersistentDefinition templateDefinition = mock(PersistentDefinition.class, "templateDefinition");
		final DefinitionPath sqlPackagePath = new DefinitionPath("/AGENT/PACKAGE=sqlserver");
		final PersistentDefinition sqlPackageDefinition = mock(PersistentDefinition.class, "sqlPackageDefinition");
		// Three parallel arrays indexed by rule number 0 to 4. The loop bound is taken from the
		// path array, so all three must keep the same length as messages and modifiedMessages.
		final PersistentDefinition[] sqlRuleDefinition = new PersistentDefinition[5];
		final DefinitionPath [] sqlRuleDefinitionPath = new DefinitionPath[5];
		final RuleThresholdsComponent ruleThresholdsComponents[] = new RuleThresholdsComponent[5];

		// These pair by index with modifiedMessages below. "Rule" becomes "Alarm" and "Procedure"
		// becomes "Collection". "per second." becomes "have occurred.". The choose(...) wording,
		// with its &quot; entities, collapses to "The error log contains
		// {{SQLErrorLogScan.ErrorCount}} recent error(s)."
		final String [] messages = { 
				"Action for Rule 'dog'",
				"The Rule 'cat' is bad", 
				"The Procedure 'bird' is wrong",
				"There are {{value}} deadlocks per second.", 
				"There {{choose(SQLErrorLogScan.ErrorCount, 1, &quot;has&quot;, &quot;have&quot;)}}" + 
				" been {{value}} recent error{{choose(SQLErrorLogScan.ErrorCount, 1, &quot;&quot;, &quot;s&quot;)}} "
				+ " reported in the error log."
				};
		
		// Collects every component passed to setComponent, in call order, across all five rules.
		final List<Component> modifiedThresholdComponents = new ArrayList<> ();

		for (int i = 0 ; i < sqlRuleDefinitionPath.length ; i++ ) {
			// Copy of the loop index for the anonymous expectations class, which can read only
			// final or effectively final locals, not the changing i.
			final int fi = i;
			sqlRuleDefinitionPath[i] = new DefinitionPath("/AGENT/PACKAGE=sqlserver/RULE=rule"+i);
			sqlRuleDefinition[i] = mock(PersistentDefinition.class, "sqlRuleDefinition"+i);
			// Each rule starts with one HIGH threshold whose message is messages[i]. The other
			// constructor values are the same for all five rules.
			ruleThresholdsComponents[i] = new RuleThresholdsComponent(CollectionUtils.createList(new Threshold(Severity.HIGH, 0, 5, messages[i], false)));
			
			// One checking block per rule. These expectations add up with the shared block after
			// the loop, and none of them name another rule.
			checking(new EnhancedExpectations() {
				{

					// First expectations for component upgrade. All the rules have thresholds, but no procedure calls or actions.
					allowing(sqlRuleDefinition[fi]).getDefinitionPath();
					ret(sqlRuleDefinitionPath[fi]);
					allowing(sqlRuleDefinition[fi]).getName();
					ret("Rule "+fi);
					allowing(sqlRuleDefinition[fi]).getComponent(ComponentType.RULE_THRESHOLDS);
					ret(ruleThresholdsComponents[fi]);
					allowing(sqlRuleDefinition[fi]).getComponent(ComponentType.RULE_ACTIONS);
					retNull();
					allowing(sqlRuleDefinition[fi]).getComponent(ComponentType.RULE_PROCEDURE_CALL_ACTIONS);
					retNull();
					
					// Each rule gets its updated thresholds component set once.
					oneOf(sqlRuleDefinition[fi]).setComponent(with(capture(any(Component.class),modifiedThresholdComponents)));
					
					// The store resolves each rule path back to its own mock, and each rule must
					// be written back with exactly one updateDefinition.
					allowing(configurationStore).findDefinitionByPath(sqlRuleDefinitionPath[fi]);
					ret(sqlRuleDefinition[fi]);
					oneOf(configurationStore).updateDefinition(sqlRuleDefinition[fi]);
				}
			});
		}
		
		checking(new EnhancedExpectations() {
			{
				allowing(configurationStore).findDefinitionsByType(DefinitionType.ACTION);
				retList();
				allowing(templateDefinition).getDisplayName();
				ret("template");
				// No monitored entities exist, so the rules are reached only through the
				// template's single package. The package path also resolves to that same package
				// mock.
				allowing(configurationStore).findDefinitionsByType(DefinitionType.MONITORED_ENTITY);
				ret(Collections.emptyList());
				allowing(sqlPackageDefinition).getChildren(DefinitionType.PROCEDURE);
				ret(new ArrayList<>());
				allowing(sqlPackageDefinition).getChildren(DefinitionType.RULE);
				// The whole array is handed to createList. The assertions pair captured component
				// i with rule i, so they depend on the rules being visited and set in index order.
				ret(CollectionUtils.createList(sqlRuleDefinition));
				allowing(configurationStore).findDefinitionByPath(sqlPackagePath);
				will(returnValue(sqlPackageDefinition));
				allowing(sqlPackageDefinition).getDisplayName();
				ret("SQL Server");
				// Repeat set up for templates.
				allowing(configurationStore).findDefinitionsByType(DefinitionType.TEMPLATE);
				ret(CollectionUtils.createList(templateDefinition));
				allowing(templateDefinition).getChildren(DefinitionType.PACKAGE);
				ret(CollectionUtils.createList(sqlPackageDefinition));
				allowing(configurationStore).findDefinitionsByType(DefinitionType.PACKAGE);
				ret(Collections.emptyList());
			}
		});
		UpgraderCommon upgraderCommon = new UpgraderCommon(upgradeManager, agentReport, configurationStore);
		// Failure is reported through the boolean result. getLastException then supplies the cause
		// for the test failure message.
		if (!upgraderCommon.upgradeAfterConfigLoaded()) {
			fail("Failed to upgrade : "+upgraderCommon.getLastException());
		}
		
		// Expected messages after rewording, index for index with messages. Entry 0, "Action for
		// Rule 'dog'", becomes "Action for Alarm 'dog'", and entry 3 keeps {{value}} while only
		// its trailing words change.
		String[] modifiedMessages = {
				"Action for Alarm 'dog'",
				"The Alarm 'cat' is bad", 
				"The Collection 'bird' is wrong",
				"There are {{value}} deadlocks have occurred.", 
				"The error log contains {{SQLErrorLogScan.ErrorCount}}" + 
				" recent error(s)."
				};
		// One capture per rule; a missing or extra setComponent call would change this count.
		assertEquals("Wrong number of thresholds modified : ", 5,modifiedThresholdComponents.size());
		for (int i = 0 ; i < sqlRuleDefinitionPath.length ; i++ ) {
			// The cast assumes every captured component is a thresholds component; any other type
			// fails here with ClassCastException.
			RuleThresholdsComponent component = (RuleThresholdsComponent) modifiedThresholdComponents.get(i);
			Collection<Threshold> thresholds = component.getThresholds();
			// Rewording must keep the single threshold, neither adding nor dropping any, before
			// its message is compared.
			assertEquals("Wrong number of thresholds : ",1,thresholds.size());
			Threshold threshold = thresholds.iterator().next();
			assertEquals("Wrong text in threshold : ",modifiedMessages[i], threshold.getMessage());
		}
	}
	
	/**
	 * Test that sqlagent rules are updated correctly.
	 * @throws ADKException 
	 */
	@Test
	public void testSQLAgentRuleUpdated() throws ADKException {
		// A package rule and a template rule share the name agentstatus. The package copy has
		// three thresholds and the template copy has one.
		final PersistentDefinition templateDefinition = mock(PersistentDefinition.class, "templateDefinition");
		final DefinitionPath sqlPackagePath = new DefinitionPath("/AGENT/PACKAGE=sqlserver");
		final PersistentDefinition sqlPackageDefinition = mock(PersistentDefinition.class, "sqlPackageDefinition");
		final PersistentDefinition sqlTemplateDefinition = mock(PersistentDefinition.class, "sqlTemplateDefinition");
		final PersistentDefinition sqlRuleDefinition = mock(PersistentDefinition.class, "sqlRuleDefinition");
		final PersistentDefinition sqlTemplateRuleDefinition = mock(PersistentDefinition.class, "sqlTemplateRuleDefinition");
		final DefinitionPath sqlRuleDefinitionPath = new DefinitionPath("/AGENT/PACKAGE=sqlserver/RULE=agentstatus");
		final DefinitionPath sqlTemplateRuleDefinitionPath = new DefinitionPath("/AGENT/TEMPLATE=database//sqlserver/PACKAGE=sqlserver/RULE=agentstatus");
		final List<Component> modifiedThresholdComponents = new ArrayList<> ();
		// Thresholds NORMAL, MEDIUM and HIGH with messages normal, medium and high, in that order.
		// The template component below has a single INFORMATION threshold.
		final RuleThresholdsComponent ruleThresholdsComponents = new RuleThresholdsComponent(CollectionUtils.createList(new Threshold(Severity.NORMAL, 0, 1, "normal", false),new Threshold(Severity.MEDIUM, 2,4,"medium", false),new Threshold(Severity.HIGH, 4, 5, "high", false)));
		final RuleThresholdsComponent ruleTemplateThresholdsComponents = new RuleThresholdsComponent(CollectionUtils.createList(new Threshold(Severity.INFORMATION, 1, 5, "information", false)));
		
		checking(new EnhancedExpectations() {
			{

				// Expectations for the package rule
				allowing(configurationStore).findDefinitionsByType(DefinitionType.ACTION);
				retList();
				allowing(sqlRuleDefinition).getDefinitionPath();
				ret(sqlRuleDefinitionPath);
				allowing(sqlRuleDefinition).getName();
				ret("agentstatus");
				// The package rule has thresholds but no actions. No setComponent or
				// updateDefinition is expected for it, so it must be left as it is.
				allowing(sqlRuleDefinition).getComponent(ComponentType.RULE_THRESHOLDS);
				ret(ruleThresholdsComponents);
				allowing(sqlRuleDefinition).getComponent(ComponentType.RULE_ACTIONS);
				retNull();
				allowing(sqlRuleDefinition).getComponent(ComponentType.RULE_PROCEDURE_CALL_ACTIONS);
				retNull();
				allowing(configurationStore).findDefinitionByPath(sqlRuleDefinitionPath);
				ret(sqlRuleDefinition);

				allowing(templateDefinition).getDisplayName();
				ret("template");
				allowing(configurationStore).findDefinitionsByType(DefinitionType.MONITORED_ENTITY);
				ret(Collections.emptyList());
				allowing(sqlPackageDefinition).getChildren(DefinitionType.PROCEDURE);
				ret(new ArrayList<>());
				allowing(sqlPackageDefinition).getChildren(DefinitionType.RULE);
				ret(CollectionUtils.createList(sqlRuleDefinition));
				// The package path resolves to the package mock, whose only rule is the package
				// agentstatus copy.
				allowing(configurationStore).findDefinitionByPath(sqlPackagePath);
				will(returnValue(sqlPackageDefinition));
				allowing(sqlPackageDefinition).getDisplayName();
				ret("SQL Server");
				// Repeat set up for templates.
				allowing(configurationStore).findDefinitionsByType(DefinitionType.TEMPLATE);
				ret(CollectionUtils.createList(templateDefinition));
				allowing(templateDefinition).getChildren(DefinitionType.PACKAGE);
				// The template's package is a separate mock whose only rule is the template copy
				// of agentstatus, found under its own template path.
				ret(CollectionUtils.createList(sqlTemplateDefinition));
				allowing(sqlTemplateDefinition).getChildren(DefinitionType.RULE);
				ret(CollectionUtils.createList(sqlTemplateRuleDefinition));
				allowing(sqlTemplateDefinition).getChildren(DefinitionType.PROCEDURE);
				ret(new ArrayList<>());
				allowing(sqlTemplateRuleDefinition).getDefinitionPath();
				ret(sqlTemplateRuleDefinitionPath);
				allowing(sqlTemplateRuleDefinition).getName();
				ret("agentstatus");
	
				allowing(sqlTemplateRuleDefinition).getComponent(ComponentType.RULE_THRESHOLDS);
				ret(ruleTemplateThresholdsComponents);
				allowing(sqlTemplateRuleDefinition).getComponent(ComponentType.RULE_ACTIONS);
				retNull();
				allowing(sqlTemplateRuleDefinition).getComponent(ComponentType.RULE_PROCEDURE_CALL_ACTIONS);
				retNull();
				
				// Only the template rule gets a setComponent, captured for the assertions, and one
				// updateDefinition.
				oneOf(sqlTemplateRuleDefinition).setComponent(with(capture(any(Component.class),modifiedThresholdComponents)));
				oneOf(configurationStore).updateDefinition(sqlTemplateRuleDefinition);

				allowing(configurationStore).findDefinitionsByType(DefinitionType.PACKAGE);
				ret(Collections.emptyList());

			}
		});

		UpgraderCommon upgraderCommon = new UpgraderCommon(upgradeManager, agentReport, configurationStore);
		if (!upgraderCommon.upgradeAfterConfigLoaded()) {
			fail("Failed to upgrade : "+upgraderCommon.getLastException());
		}
		
		// A single capture: the template rule is the only definition changed.
		assertEquals("Wrong number of thresholds modified : ", 1,modifiedThresholdComponents.size());
		RuleThresholdsComponent component = (RuleThresholdsComponent) modifiedThresholdComponents.get(0);
		Collection<Threshold> thresholds = component.getThresholds();
		// Three thresholds with messages normal, medium and high, in that order, match the package
		// rule's component. So the template's single information threshold is replaced by the
		// package thresholds with their order kept.
		assertEquals("Wrong number of thresholds : ",3,thresholds.size());
		Iterator<Threshold> iterator = thresholds.iterator();
		Threshold threshold = iterator.next();
		assertEquals("Wrong text in threshold : ","normal", threshold.getMessage());
		threshold = iterator.next();
		assertEquals("Wrong text in threshold : ","medium", threshold.getMessage());
		threshold = iterator.next();
		assertEquals("Wrong text in threshold : ","high", threshold.getMessage());
	}	
}
