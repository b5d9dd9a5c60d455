/*
 * Unit tests that drive a Rule through construction, configuration changes and evaluation, with
 * every collaborator replaced by a mock. setup builds one persistent definition at
 * "/AGENT/MONITORED_ENTITY=name/PACKAGE=windows/RULE=xyx" with content, threshold-content, enabled
 * and two-band threshold components, and createRule wraps it in a RuleDefinition and a Rule after
 * registering the owner lookups the rule may make. Each test first edits that shared definition,
 * then builds the rule, then registers the calls it expects on the owner, expressions, columns and
 * column histories. It then calls applyConfiguration or evaluate and checks the returned
 * RuleEvaluationResult list. setup points the static ExpressionFactory at the mock creator and
 * tearDown restores it, so this order matters across tests. Expectations from several checking
 * blocks add up, so a later block can add counted calls on top of calls an earlier block already
 * allowed.
 */
package test.quest.adk.runtime.rule;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.CommandLineActionConfiguration;
import com.raldaro.adk.configuration.component.EmailActionConfiguration;
import com.raldaro.adk.configuration.component.ProcedureCallActionConfiguration;
import com.raldaro.adk.configuration.component.ProcedureCallActionsComponent;
import com.raldaro.adk.configuration.component.RuleAcknowledgementComponent;
import com.raldaro.adk.configuration.component.RuleActionConfiguration;
import com.raldaro.adk.configuration.component.RuleActionsComponent;
import com.raldaro.adk.configuration.component.RuleBooleanContentComponent;
import com.raldaro.adk.configuration.component.RuleContentComponent;
import com.raldaro.adk.configuration.component.RuleEnabledComponent;
import com.raldaro.adk.configuration.component.RuleExclusionsComponent;
import com.raldaro.adk.configuration.component.RuleOperationalContentComponent;
import com.raldaro.adk.configuration.component.RuleProcedureCallOverrideComponent;
import com.raldaro.adk.configuration.component.RuleSnoozeComponent;
import com.raldaro.adk.configuration.component.RuleThresholdContentComponent;
import com.raldaro.adk.configuration.component.RuleThresholdsComponent;
import com.raldaro.adk.configuration.component.Snooze;
import com.raldaro.adk.configuration.component.Threshold;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmType;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.expression.Expression;
import com.raldaro.adk.data.expression.ExpressionCreator;
import com.raldaro.adk.data.expression.ExpressionException;
import com.raldaro.adk.data.expression.ExpressionFactory;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.QueryOwner;
import com.raldaro.adk.runtime.procedure.RateReExecution;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleDefinition;
import com.raldaro.adk.runtime.rule.RuleEvaluationResult;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.rule.RuleType;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.runtime.rule.action.RuleActionType;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.runtime.service.email.EmailService;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.util.Filter;
import com.raldaro.adk.util.ObjectUtil;
import com.raldaro.adk.util.ReflectLib;
import com.raldaro.adk.util.collection.CollectionUtils;
import org.hamcrest.Factory;
import org.hamcrest.Matcher;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import test.quest.adk.MockBaseClass;
import test.quest.fixtures.AlarmFixture;
import test.quest.fixtures.EnhancedExpectations;

import java.io.IOError;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Unchecked warnings come from the raw List, Map and AtomicReference<List> types used with
 * matchers such as any(List.class) and with captured arguments.
 */
@SuppressWarnings("unchecked")
public class RuleTest extends MockBaseClass
{
	/**
	 * Most tests verify the rule through this mock. The rule sends its alarm raising and clearing,
	 * action execution, column history lookups and procedure calls to it.
	 */
	private RuleOwner mockRuleOwner;
	/**
	 * Handed to the ExpressionFactory singleton in setup; no test sets expectations on it
	 * directly.
	 */
	private DataService mockDataService;
	private DefinitionPath ruleDefinitionPath;
	/**
	 * Returned by the mock creator for the name "xyx_guard". Tests that set a guard expression
	 * text register that creation before calling createRule.
	 */
	private Expression mockGuardExpression;
	/**
	 * Returned for "xyx_threshold" by the allowance in createRule. Its evaluate result is the
	 * column whose values are compared against the thresholds.
	 */
	private Expression mockThresholdExpression;
	private RuleContentComponent ruleContentComponent;
	/**
	 * Gives tests access to the content component held by persistentDefinition. Changes made
	 * through it before createRule are what the new Rule is built from.
	 */
	private RuleContentComponent.TestAccessor ruleContentTestAccessor;
	private RuleThresholdContentComponent ruleThresholdContentComponent;
	/**
	 * Tests use it to set guard text, guard failure message and severity, threshold text, and the
	 * minimum, maximum and decimal places before a rule is built.
	 */
	private RuleThresholdContentComponent.TestAccessor ruleThresholdTestAccessor;
	/**
	 * Row i of the guard column holds the boolean that decides whether key i is checked against
	 * thresholds or gets the guard failure severity.
	 */
	private Column mockGuardColumn;
	/**
	 * Holds the key value for each row. Its size must match the guard and data sizes, otherwise
	 * the rule raises a size-mismatch operational alarm.
	 */
	private Column mockKeyColumn;
	private Column mockThresholdColumn;
	private LicenseService mockLicenseService;
	private PersistentDefinition persistentDefinition;
	/**
	 * Most tests return a column history mock from getColumnHistory. findNearestColumn, given the
	 * guard or data time stamp, returns the key column.
	 */
	private ColumnHistory mockGuardColumnTimeSeries;
	private ColumnHistory mockKeyColumnTimeSeries;
	private ExpressionCreator mockExpressionCreator;
	/**
	 * Path of the monitored entity that the owner reports. testExecuteProcedure also passes it as
	 * the procedure path.
	 */
	private DefinitionPath meDefinitionPath = new DefinitionPath("/AGENT/MONITORED_ENTITY=name");
	/**
	 * Holds the same text as ruleDefinitionPath. A separate instance is kept so that
	 * clearAllAlarms can be matched by value when the rule is disabled.
	 */
	private DefinitionPath meRuleDefinitionPath = new DefinitionPath("/AGENT/MONITORED_ENTITY=name/PACKAGE=windows/RULE=xyx");
	private ProcedureResult mockProcedureResult;
	/**
	 * Table identifier the owner reports. Key column identifiers in the expectations extend it
	 * with the column part of the key name, so "table.key" becomes FixedIdentifier("name",
	 * "windows", "table", "key").
	 */
	private Identifier tableIdentifier = new FixedIdentifier("name", "windows", "table");
	private RuleBooleanContentComponent ruleBooleanContentComponent;
	private ConfigurationStore mockConfigurationStore;
	/**
	 * Created when the test instance is built, before setup runs. Its getDefinitionPath allowance
	 * is registered in setup before the ProcedureResult below is made from it.
	 */
	private final QueryOwner queryOwner = mock(QueryOwner.class);
	/**
	 * Real result object passed to every evaluate call. Tests mock the owner's latest results
	 * separately when applyConfiguration re-evaluates.
	 */
	private ProcedureResult procedureResult;

	/**
	 * Mocks are created first. The expression factory is then redirected before any Rule exists,
	 * because building a Rule asks the creator for its expressions. The shared definition is
	 * assembled last.
	 */
	@Before
	public void setup() throws ADKException
	{
		mockGuardColumn = context.mock(Column.class, "GuardColumn");
		mockThresholdColumn = context.mock(Column.class, "ThresholdColumn");
		mockKeyColumn = context.mock(Column.class, "KeyColumn");
		mockGuardExpression = context.mock(Expression.class, "GuardExpression");
		mockThresholdExpression = context.mock(Expression.class, "ThresholdExpression");
		mockRuleOwner = context.mock(RuleOwner.class);
		mockDataService = context.mock(DataService.class);
		mockGuardColumnTimeSeries = context.mock(ColumnHistory.class, "GuardColumnTimeSeries");
		mockKeyColumnTimeSeries = context.mock(ColumnHistory.class, "KeyColumnTimeSeries");
		mockExpressionCreator = context.mock(ExpressionCreator.class);
		mockProcedureResult = context.mock(ProcedureResult.class);
		mockConfigurationStore = context.mock(ConfigurationStore.class);
		// Created with mock rather than context.mock like the others. Tests use it only as an
		// argument value and as the owner's license service.
		mockLicenseService = mock(LicenseService.class);

		// Expression creation goes through this static factory. Redirecting it lets
		// createExpression("xyx_threshold", "name", "windows") return the threshold mock. Those
		// three arguments match the RULE, MONITORED_ENTITY and PACKAGE segments of the path below.
		ExpressionFactory.getInstance().setDataService(mockDataService);
		ExpressionFactory.setExpressionCreator(mockExpressionCreator);

		// The rule, entity and package names that later assertions expect ("xyx", "name",
		// "windows") all come from this path.
		ruleDefinitionPath = new DefinitionPath("/AGENT/MONITORED_ENTITY=name/PACKAGE=windows/RULE=xyx");
		ruleContentComponent = new RuleContentComponent();
		persistentDefinition = new PersistentDefinition(ruleDefinitionPath);
		ruleThresholdContentComponent = new RuleThresholdContentComponent();
		// The content and threshold-content components are kept in fields, so the test accessors
		// taken below edit the very instances this definition holds.
		persistentDefinition.setComponent(ruleContentComponent);
		persistentDefinition.setComponent(ruleThresholdContentComponent);
		// Enabled is true at the start. testApplyConfigurationDisablingRule switches it to false
		// through the runtime definition.
		persistentDefinition.setComponent(new RuleEnabledComponent(true));
		// This display name is the second half of the KeyPair("xyx", "Rule Display Name") used for
		// every rule-level operational alarm in the expectations.
		persistentDefinition.setDisplayName("Rule Display Name");

		List<Threshold> thresholds = new ArrayList<Threshold>();
		// Default bands: LOW from 0.0 to 5.05 with message "low data", HIGH from 5.05 to 77.0 with
		// "high data". For example, the value 1.0 used in the applyConfiguration tests falls in
		// the LOW band.
		thresholds.add(new Threshold(Severity.LOW, 0.0, 5.05, "low data", true));
		thresholds.add(new Threshold(Severity.HIGH, 5.05, 77.0, "high data", true));
		// Many tests replace this component with their own bands before calling createRule. Only
		// tests that keep it see these two bands.
		persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));

		ruleContentTestAccessor = ruleContentComponent.getTestAccessor();
		ruleThresholdTestAccessor = ruleThresholdContentComponent.getTestAccessor();
		// The text "threshold" matches the setExpressionText("threshold") allowance in createRule.
		// Tests that pick another text register their own setExpressionText expectation.
		ruleThresholdTestAccessor.setThresholdExpression("threshold");

		checking(new EnhancedExpectations()
		{
			{
				// ProcedureResult is built from queryOwner on the next line, so this allowance is
				// registered before it.
				allowing(queryOwner).getDefinitionPath();
				ret(new DefinitionPath("/AGENT/MONITORED_ENTITY=name/PACKAGE=windows/PROCEDURE=test"));
				// Allowed with any map, so tests with a guard expression do not each have to list
				// this call.
				allowing(mockGuardExpression).setDictionaryProperties(with(any(Map.class)));
			}
		});
		procedureResult = new ProcedureResult(queryOwner);
	}

	@After
	public void tearDown()
	{
		// Puts the factory singleton back as its own creator, so the mock creator does not leak
		// into other test classes in the same run.
		ExpressionFactory.setExpressionCreator(ExpressionFactory.getInstance());
	}

	/**
	 * Shortcut for an unkeyed rule. The key column getters stay unstubbed, so the rule must not
	 * ask for them.
	 */
	private Rule createRule() throws ExpressionException
	{
		return createRule(null);
	}

	/**
	 * Registers permissive allowances for owner lookups and threshold-expression creation, then
	 * builds the Rule from the current state of persistentDefinition. With a non-null keyColumn
	 * the content component is marked keyed and both key column name getters return that string.
	 * Allowances place no count on calls, so tests add their counted expectations after the rule
	 * exists.
	 */
	private Rule createRule(final String keyColumn) throws ExpressionException
	{
		checking(new EnhancedExpectations()
		{
			{
				allowing(mockRuleOwner).getMEDefinitionPath();
				will(returnValue(meDefinitionPath));
				allowing(mockRuleOwner).getMETechnologyAndBrand();
				will(returnValue("os/windows"));
				allowing(mockRuleOwner).getMonitoredEntityName();
				will(returnValue("name"));
				allowing(mockRuleOwner).getTableIdentifier();
				will(returnValue(tableIdentifier));
				// Clearing alarms that match a path and filter is allowed with any arguments,
				// whichever branch of evaluation calls it.
				allowing(mockRuleOwner).clearMatchingAlarms(with(any(DefinitionPath.class)), with(any(Filter.class)));

				// Reports row 0 of the threshold column as not null for every test. Tests that
				// read row 1 stub isNull(1) themselves.
				allowing(mockThresholdColumn).isNull(0);
				will(returnValue(false));

				// The rule asks for its threshold expression by rule name plus "_threshold",
				// entity and package. With rule "xyx" that gives "xyx_threshold", "name",
				// "windows".
				allowing(mockExpressionCreator).createExpression("xyx_threshold", "name", "windows");
				will(returnValue(mockThresholdExpression));
				allowing(mockThresholdExpression).setExpressionText("threshold");
			}
		});

		if (keyColumn != null)
		{
			ruleContentComponent.getTestAccessor().setIsKeyed(true);
			checking(new EnhancedExpectations()
			{
				{
					// "table.key" is the only form used. The owner's table identifier plus the
					// part after the dot gives the column identifier passed to getColumnHistory.
					allowing(mockRuleOwner).getKeyColumnName();
					will(returnValue(keyColumn));
					allowing(mockRuleOwner).getPrettyKeyColumnName();
					will(returnValue(keyColumn));
				}
			});
		}

		// Components set on persistentDefinition after this point do not reach an existing rule
		// through this call. Tests change a live rule through applyConfiguration or
		// getRuntimeDefinition instead.
		return new Rule(new RuleDefinition(persistentDefinition), mockRuleOwner);
	}

	/**
	 * applyConfiguration is called with seven different component types. The exactly(7) counts on
	 * latest results, threshold evaluation and alarm actions require one re-evaluation for each
	 * call.
	 */
	@Test
	public final void testApplyConfiguration() throws ADKException
	{
		final Rule rule = createRule();

		checking(new EnhancedExpectations()
		{
			{
				// Each re-evaluation asks the owner for its latest procedure results and evaluates
				// against the single mocked result, whose finish time is 1000.
				exactly(7).of(mockRuleOwner).getLatestProcedureResults();
				will(returnValue(Collections.singletonList(mockProcedureResult)));
				exactly(7).of(mockThresholdExpression).evaluate(rule);
				will(returnValue(mockThresholdColumn));
				// Size 2 on an unkeyed rule; only row 0 is stubbed with a value, 1.0, which lies
				// in the default LOW band.
				atLeast(1).of(mockThresholdColumn).size();
				will(returnValue(2));
				allowing(mockThresholdColumn).getDoubleValue(0);
				will(returnValue(new Double(1.0)));
				allowing(mockThresholdColumn).getDataType();
				will(returnValue(DataType.DOUBLE));
				allowing(mockRuleOwner).findLatestAlarm(withAny(Alarm.class));
				retNull();
				// Alarm actions are handed to the owner once per re-evaluation, seven times in
				// all.
				exactly(7).of(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(), withAnyBoolean(), withAnyLong());
				// A successful evaluation clears the rule's evaluation-failure operational alarm,
				// keyed by rule name and display name.
				allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx", "Rule Display Name"));
				allowing(mockRuleOwner).isMonitoredEntityAvailable();
				will(returnValue(true));
				// Applying a RuleExclusionsComponent passes the rule path and the new exclusions
				// to the owner for alarms still awaiting acknowledgement.
				allowing(mockRuleOwner).applyExclusionsToAlarmsRequiringAck(with(any(DefinitionPath.class)), with(any(RuleExclusionsComponent.class)));

				allowing(mockProcedureResult).getFinishTime();
				will(returnValue(1000L));
			}
		});

		// Every component is new and empty, so this test covers the dispatch for each type, not
		// any particular configuration content.
		rule.applyConfiguration(new RuleActionsComponent());
		rule.applyConfiguration(new RuleContentComponent());
		rule.applyConfiguration(new RuleExclusionsComponent());
		rule.applyConfiguration(new RuleThresholdsComponent());
		rule.applyConfiguration(new RuleThresholdContentComponent());
		rule.applyConfiguration(new RuleBooleanContentComponent());
		rule.applyConfiguration(new RuleOperationalContentComponent());
	}

	/**
	 * The rule is built with one command-line action already configured. Applying an empty action
	 * component must then cause exactly one re-evaluation, one latest-alarm lookup, one
	 * alarm-action call and one clear of the evaluation-failure alarm.
	 */
	@Test
	public final void testApplyConfiguration2() throws ADKException
	{
		final RuleActionConfiguration mockRuleAction = mock(RuleActionConfiguration.class);

		checking(new EnhancedExpectations()
		{
			{
				allowing(mockRuleAction).getRuleActionType();
				ret(RuleActionType.COMMAND_LINE);
				allowing(mockRuleAction).isProcedureCallAction();
				// Not a procedure call action, so it belongs with the ordinary rule actions, not
				// with the procedure-call actions.
				retFalse();
			}
		});

		RuleActionsComponent ruleActionsComponent = new RuleActionsComponent(CollectionUtils.createList(mockRuleAction));
		persistentDefinition.setComponent(ruleActionsComponent);

		final Rule rule = createRule();

		checking(new EnhancedExpectations()
		{
			{
				oneOf(mockRuleOwner).getLatestProcedureResults();
				will(returnValue(Collections.singletonList(mockProcedureResult)));
				oneOf(mockThresholdExpression).evaluate(rule);
				will(returnValue(mockThresholdColumn));
				atLeast(1).of(mockThresholdColumn).size();
				will(returnValue(2));
				allowing(mockThresholdColumn).getDoubleValue(0);
				will(returnValue(new Double(1.0)));
				allowing(mockThresholdColumn).getDataType();
				will(returnValue(DataType.DOUBLE));
				// The owner's services are stubbed as mocks in case the action path asks for them.
				// None of them has expectations of its own.
				allowing(mockRuleOwner).getLicenseService();
				ret(mockLicenseService);
				allowing(mockRuleOwner).getEmailService();
				ret(RuleTest.this.mock(EmailService.class));
				allowing(mockRuleOwner).getCommunicationsService();
				ret(RuleTest.this.mock(CommunicationsService.class));
				allowing(mockRuleOwner).getThreadService();
				ret(RuleTest.this.mock(ThreadService.class));
				allowing(mockRuleOwner).getConfigurationStore();
				ret(mockConfigurationStore);

				allowing(mockRuleAction).isExecutedForProduct(mockLicenseService);
				retTrue();
				allowing(mockRuleAction).getExecuteMode();
				// Runs only on a change of severity, and only for LOW. The value 1.0 evaluates to
				// LOW and findLatestAlarm returns null.
				ret(ExecuteMode.ON_SEVERITY_CHANGE);
				allowing(mockRuleAction).getSeverities();
				ret(CollectionUtils.createList(Severity.LOW));
				// Null means there is no previous alarm to compare the new severity with.
				one(mockRuleOwner).findLatestAlarm(withAny(Alarm.class));
				retNull();
				one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(), withAnyBoolean(), withAnyLong());
				oneOf(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx", "Rule Display Name"));
				allowing(mockRuleOwner).isMonitoredEntityAvailable();
				will(returnValue(true));

				allowing(mockProcedureResult).getFinishTime();
				will(returnValue(1000L));
			}
		});

		// A new RuleActionsComponent with no actions replaces the configured command-line action.
		rule.applyConfiguration(new RuleActionsComponent());
	}

	/**
	 * A rule with one configured action has a RuleSnoozeComponent applied. The expectations
	 * require one re-evaluation and let the owner apply the snooze to alarms awaiting
	 * acknowledgement.
	 */
	@Test
	public final void testApplyConfiguration3() throws ADKException
	{
		final RuleActionConfiguration mockRuleAction = mock(RuleActionConfiguration.class);

		checking(new EnhancedExpectations()
		{
			{
				allowing(mockRuleAction).getRuleActionType();
				// Only the action type is stubbed here; the rest of the action's methods have no
				// expectations in this test.
				ret(RuleActionType.COMMAND_LINE);
			}
		});

		RuleActionsComponent ruleActionsComponent = new RuleActionsComponent(CollectionUtils.createList(mockRuleAction));
		persistentDefinition.setComponent(ruleActionsComponent);

		final Rule rule = createRule();

		checking(new EnhancedExpectations()
		{
			{
				oneOf(mockRuleOwner).getLatestProcedureResults();
				will(returnValue(Collections.singletonList(mockProcedureResult)));
				oneOf(mockThresholdExpression).evaluate(rule);
				will(returnValue(mockThresholdColumn));
				atLeast(1).of(mockThresholdColumn).size();
				will(returnValue(2));
				allowing(mockThresholdColumn).getDoubleValue(0);
				will(returnValue(new Double(1.0)));
				allowing(mockThresholdColumn).getDataType();
				will(returnValue(DataType.DOUBLE));
				one(mockRuleOwner).findLatestAlarm(withAny(Alarm.class));
				retNull();
				one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(), withAnyBoolean(), withAnyLong());
				allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx", "Rule Display Name"));
				allowing(mockRuleOwner).isMonitoredEntityAvailable();
				will(returnValue(true));
				// Allowed with any path and snooze component. Its answer is set to null.
				allowing(mockRuleOwner).applySnoozeToAlarmsRequiringAck(with(any(DefinitionPath.class)), with(any(RuleSnoozeComponent.class)));
				retNull();
				allowing(mockProcedureResult).getFinishTime();
				will(returnValue(1000L));
			}
		});

		RuleSnoozeComponent snoozeComponent = new RuleSnoozeComponent();
		// An empty snooze component, so no key is snoozed.
		rule.applyConfiguration(snoozeComponent);
	}

	/**
	 * The runtime definition is switched to disabled, and applying that component must clear all
	 * of the rule's alarms exactly once. getLatestProcedureResults is not allowed here, so the
	 * test fails if the rule re-evaluates.
	 */
	@Test
	public final void testApplyConfigurationDisablingRule() throws ADKException
	{
		final Rule rule = createRule();

		checking(new EnhancedExpectations()
		{
			{
				// The rule asks to clear everything under its own path; meRuleDefinitionPath holds
				// that same text.
				oneOf(mockRuleOwner).clearAllAlarms(meRuleDefinitionPath);
				allowing(mockRuleOwner).isMonitoredEntityAvailable();
				will(returnValue(true));
			}
		});

		RuleEnabledComponent ruleEnabledComponent = new RuleEnabledComponent(false);
		// The component goes into the rule's runtime definition first, then is announced through
		// applyConfiguration.
		rule.getRuntimeDefinition().setComponent(ruleEnabledComponent);

		rule.applyConfiguration(ruleEnabledComponent);

	}

	/**
	 * Turning acknowledgement on must reach the owner once as applyAcknowledgementChange with the
	 * rule path and true.
	 */
	@Test
	public final void testApplyConfigurationChangingAck() throws ADKException
	{
		final Rule rule = createRule();

		checking(new EnhancedExpectations()
		{
			{
				// Matches on rule.getDefinitionPath(), so the argument must equal the rule's own
				// path.
				oneOf(mockRuleOwner).applyAcknowledgementChange(rule.getDefinitionPath(), true);
				allowing(mockRuleOwner).isMonitoredEntityAvailable();
				will(returnValue(true));
				// An empty list of latest results, so any re-evaluation triggered by the change
				// has nothing to evaluate.
				allowing(mockRuleOwner).getLatestProcedureResults();
				will(returnValue(CollectionUtils.createList()));
			}
		});

		RuleAcknowledgementComponent ruleAcknowledgementComponent = new RuleAcknowledgementComponent(true);
		rule.getRuntimeDefinition().setComponent(ruleAcknowledgementComponent);

		rule.applyConfiguration(ruleAcknowledgementComponent);

	}

	/**
	 * Same as testApplyConfigurationChangingAck with the flag false: the owner must receive false
	 * exactly once.
	 */
	@Test
	public final void testApplyConfigurationChangingAck2() throws ADKException
	{
		final Rule rule = createRule();

		checking(new EnhancedExpectations()
		{
			{
				oneOf(mockRuleOwner).applyAcknowledgementChange(rule.getDefinitionPath(), false);
				allowing(mockRuleOwner).isMonitoredEntityAvailable();
				will(returnValue(true));
				allowing(mockRuleOwner).getLatestProcedureResults();
				will(returnValue(CollectionUtils.createList()));
			}
		});

		RuleAcknowledgementComponent ruleAcknowledgementComponent = new RuleAcknowledgementComponent(false);
		rule.getRuntimeDefinition().setComponent(ruleAcknowledgementComponent);

		rule.applyConfiguration(ruleAcknowledgementComponent);

	}

	@Test
	public final void testConstruction() throws ADKException
	{
		// Every optional content and threshold field is set here, including a guard text. Building
		// the rule must then create the "xyx_guard" expression once and set both expression texts
		// once.
		ruleContentTestAccessor.setContextHelpKeyword("contextHelpKeyword");

		ruleContentTestAccessor.setDefaultExecuteMode(ExecuteMode.ON_SEVERITY_CHANGE);
		ruleContentTestAccessor.setInternal(true);
		ruleThresholdTestAccessor.setGuardExpression("guardExpression");
		ruleThresholdTestAccessor.setGuardFailureMessage("guardFailureMessage");
		// Overrides the "threshold" text from setup. The mock must receive "thresholdExpression"
		// exactly once; the "threshold" allowance in createRule need not be used.
		ruleThresholdTestAccessor.setThresholdExpression("thresholdExpression");
		ruleThresholdTestAccessor.setThresholdExpressionDecimalPlaces(2);
		ruleThresholdTestAccessor.setThresholdExpressionMinimum(1.3);
		ruleThresholdTestAccessor.setThresholdExpressionMaximum(99.99);

		checking(new EnhancedExpectations()
		{
			{
				// Name formed like the threshold one: rule name "xyx" plus "_guard", then entity
				// "name" and package "windows".
				oneOf(mockExpressionCreator).createExpression("xyx_guard", "name", "windows");
				will(returnValue(mockGuardExpression));
				oneOf(mockThresholdExpression).setExpressionText("thresholdExpression");
				oneOf(mockGuardExpression).setExpressionText("guardExpression");
			}
		});

		assertNotNull("Rule constructor failed", createRule());
	}

	/**
	 * A definition holding only its path, with no components, must end in an AssertionError during
	 * construction.
	 */
	@Test(expected = java.lang.AssertionError.class)
	public final void testConstructionFailure() throws ADKException
	{
		// Same path as the shared definition, but a new instance, so the components added in setup
		// are absent.
		PersistentDefinition emptyPersistentDefinition = new PersistentDefinition(ruleDefinitionPath);

		new Rule(new RuleDefinition(emptyPersistentDefinition), mockRuleOwner);
	}
    /**
     * VirtualMachineError is abstract, so this concrete subclass lets a mock throw one and lets
     * testEvaluteThrowsVME name the exact type it expects.
     */
    class MyVirtualMachineError extends VirtualMachineError
    {
        public MyVirtualMachineError()
        {
            super();
        }
    }
    // Construction from a definition holding only content and exclusion components
    // is expected to fail an assertion
    @Test (expected = AssertionError.class)
    public final void testConstructionFailure2() throws ADKException
    {
        // The content component is the shared one from setup. The threshold-content, thresholds
        // and enabled components are left out.
        PersistentDefinition notSoEmptyPersistentDefinition = new PersistentDefinition(ruleDefinitionPath);
        notSoEmptyPersistentDefinition.setComponent(ruleContentComponent);
        notSoEmptyPersistentDefinition.setComponent(new RuleExclusionsComponent());
        
        new Rule(new RuleDefinition(notSoEmptyPersistentDefinition), mockRuleOwner);
    }

    // Check that toString returns a string
    @Test
    public final void testToString() throws ADKException
    {
        // Only requires a non-null string. No expectations are added, so toString may use only
        // what createRule already allows.
        assertNotNull("Expected toString to return a string", createRule().toString());
    }
    
    // Check evaluation with a passing guard and no key column
    // produces a single low severity result
    @Test
    public final void testEvaluteGuardNoKeyColumn() throws ADKException
    {
        // The content component is reset through its accessor before the threshold fields are set
        // for an unkeyed rule with a guard.
        ruleContentTestAccessor.clearAll();
        ruleThresholdTestAccessor.setGuardExpression("guardExpression");
        ruleThresholdTestAccessor.setThresholdExpression("thresholdExpression");
        // The value 1.0 returned below lies inside the -444 to 77777 range and in the default LOW
        // band 0.0 to 5.05, giving the LOW result and "low data" message asserted at the end.
        ruleThresholdTestAccessor.setThresholdExpressionMinimum(-444);
        ruleThresholdTestAccessor.setThresholdExpressionMaximum(77777);
        
        checking(new EnhancedExpectations()
        {
            {
                // Create expressions
                oneOf(mockExpressionCreator).createExpression("xyx_guard", "name", "windows"); //$NON-NLS-1$
                will(returnValue(mockGuardExpression));
                oneOf(mockGuardExpression).setExpressionText("guardExpression"); //$NON-NLS-1$
                oneOf(mockThresholdExpression).setExpressionText("thresholdExpression"); //$NON-NLS-1$
            }
        });
        // The creation expectations above must already be registered here, because the constructor
        // creates both expressions.
        Rule rule = createRule();
        checking(new EnhancedExpectations()
        {
            {
                // Evaluate the guard and threshold expressions.
                oneOf(mockGuardExpression).evaluate(rule); will(returnValue(mockGuardColumn));
                // Row 0 of the guard passes, so row 0 of the threshold column is checked against
                // the bands.
                oneOf(mockGuardColumn).getBooleanValue(0); will(returnValue(Boolean.TRUE));
                oneOf(mockThresholdExpression).evaluate(rule); will(returnValue(mockThresholdColumn));
                // One data row on an unkeyed rule gives exactly one result.
                atLeast(1).of(mockThresholdColumn).size(); will(returnValue(1));
                oneOf(mockThresholdColumn).getDoubleValue(0); will(returnValue(1d));
                // The data type answer is BOOLEAN, yet the value is still read through
                // getDoubleValue(0).
                oneOf(mockThresholdColumn).getDataType(); will(returnValue(DataType.BOOLEAN));
                allowing(mockRuleOwner).findLatestAlarm(withAny(Alarm.class)); retNull();
                
                // Raise a threshold alarm
                one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class),
                    withAnyBoolean(), withAnyBoolean(), withAnyLong());
                allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE,
                    new KeyPair("xyx", "Rule Display Name")); //$NON-NLS-1$ //$NON-NLS-2$
            }
        });
        // Arguments: the real ProcedureResult, 0L, and false.
        List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);
        assertNotNull("Expected a list of results from evaluate", results); //$NON-NLS-1$
        assertEquals("Expected a single result in the list from evaluate:", 1, results.size()); //$NON-NLS-1$
        assertEquals("Expected severity to be low:", Severity.LOW, results.get(0).getSeverity()); //$NON-NLS-1$
        assertEquals("Wrong message:", "low data", results.get(0).getErrorMessage()); //$NON-NLS-1$
        // Compares against the wall clock with 5 seconds of slack. Although 0L is passed to
        // evaluate, the evaluation time recorded must be close to now.
        assertTrue("Expected getLastTimeEvaluated() to return a recent time", 
            Math.abs(rule.getLastTimeEvaluated() - System.currentTimeMillis()) < 5000);
    }
    
    // Check that a virtual machine error thrown by guard expression evaluation
    // propagates out of the Rule
    @Test(expected = MyVirtualMachineError.class)
    public final void testEvaluteThrowsVME() throws ADKException
    {
        // Same unkeyed guard setup as testEvaluteGuardNoKeyColumn. No owner calls are expected
        // after the guard throws, so the error has to leave evaluate before any alarm work.
        ruleContentTestAccessor.clearAll();
        ruleThresholdTestAccessor.setGuardExpression("guardExpression");
        ruleThresholdTestAccessor.setThresholdExpression("thresholdExpression");
        ruleThresholdTestAccessor.setThresholdExpressionMinimum(-444);
        ruleThresholdTestAccessor.setThresholdExpressionMaximum(77777);
        
        checking(new EnhancedExpectations()
        {
            {
                // Create expressions
                oneOf(mockExpressionCreator).createExpression("xyx_guard", "name", "windows"); //$NON-NLS-1$
                will(returnValue(mockGuardExpression));
                oneOf(mockGuardExpression).setExpressionText("guardExpression"); //$NON-NLS-1$
                oneOf(mockThresholdExpression).setExpressionText("thresholdExpression"); //$NON-NLS-1$
            }
        });
        Rule rule = createRule();
        checking(new EnhancedExpectations()
        {
            {
                // Guard evaluation fails with a virtual machine error.
                oneOf(mockGuardExpression).evaluate(rule); will(throwException(new MyVirtualMachineError()));
            }
        });
        rule.evaluate(procedureResult, 0L, false);
    }

    // Check the Rule raises an operational alarm when guard expression evaluation
    // throws an expression exception
    @Test
    public final void testEvaluteThrowsThrowable() throws ADKException
    {
        // Two phases on one rule. First an ExpressionException must become an operational alarm
        // with an empty alarm list. Then a non-exception Error must propagate and leave the
        // operational alarm neither raised nor cleared.
        ruleContentTestAccessor.clearAll();
        ruleThresholdTestAccessor.setGuardExpression("guardExpression");
        ruleThresholdTestAccessor.setThresholdExpression("thresholdExpression");
        ruleThresholdTestAccessor.setThresholdExpressionMinimum(-444);
        ruleThresholdTestAccessor.setThresholdExpressionMaximum(77777);
        
        checking(new EnhancedExpectations()
        {
            {
                // Create expressions
                oneOf(mockExpressionCreator).createExpression("xyx_guard", "name", "windows"); //$NON-NLS-1$
                will(returnValue(mockGuardExpression));
                oneOf(mockGuardExpression).setExpressionText("guardExpression"); //$NON-NLS-1$
                oneOf(mockThresholdExpression).setExpressionText("thresholdExpression"); //$NON-NLS-1$
            }
        });
        Rule rule = createRule();
        // Receives the alarm list the rule passes to raiseAlarms, so it can be checked after
        // evaluate returns.
        final AtomicReference<List> listRef = new AtomicReference<List>();
        checking(new EnhancedExpectations()
        {
            {
                // Guard evaluation fails, so the threshold is never evaluated.
                oneOf(mockGuardExpression).evaluate(rule); will(throwException(new ExpressionException("bad", "bad", 0, 0))); //$NON-NLS-1$
                // The threshold must not be evaluated once the guard fails. The will clause after
                // never has no effect.
                never(mockThresholdExpression).evaluate(rule); will(returnValue(mockThresholdColumn));
                
                // capture stores the List argument into listRef. Any rule, boolean flag and time
                // are accepted.
                oneOf(mockRuleOwner).raiseAlarms(with(any(Rule.class)), with(capture(any(List.class), listRef)),
                    with(any(Boolean.class)), withAnyLong());

                oneOf(mockRuleOwner).raiseOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE,
                    new KeyPair("xyx","Rule Display Name"), null, "Invalid expression : Error in expression at line 0, column 0\nDescription: bad", rule, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE,
                    new KeyPair("xyx", "Rule Display Name")); //$NON-NLS-1$ //$NON-NLS-2$
            }
        });
        rule.evaluate(procedureResult, 0L, false);
        
        // No expected results are passed, so the captured alarm list must be empty.
        checkRuleEvaluationResult(listRef);
        
        // Now check non Exception throwable exceptions propagate
        checking(new EnhancedExpectations()
        {
            {
                // Guard evaluation fails, so the threshold is never evaluated.
                oneOf(mockGuardExpression).evaluate(rule); will(throwException(new IOError(new Exception("bad")))); //$NON-NLS-1$
                never(mockThresholdExpression).evaluate(rule); will(returnValue(mockThresholdColumn));
                
                // Neither an "Internal error" operational alarm nor a clear may happen for an
                // error that escapes evaluation.
                never(mockRuleOwner).raiseOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE,
                    new KeyPair("xyx","Rule Display Name"), null, "Internal error : bad", null, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                never(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE,
                        new KeyPair("xyx", "Rule Display Name")); //$NON-NLS-1$ //$NON-NLS-2$
            }
        });
        // The VirtualMachineError catch comes first, so a VME reaching here fails the test. The
        // AssertionError from fail is caught by neither clause and propagates.
        try
        {
            rule.evaluate(procedureResult, 0L, false);
            fail("An error expected"); //$NON-NLS-1$
        }
        catch (VirtualMachineError unexpected)
        {
            fail("Unexpected VME");
        }
        catch (IOError expected)
        {
            assertEquals("Invalid error text", "java.lang.Exception: bad", expected.getMessage()); //$NON-NLS-1$
        }
    }

    /**
     * Compares the captured alarms with the expected results, pairwise in order, on severity, key
     * and message. The count is checked first; with no expected arguments the list must be empty,
     * and the loop then indexes safely.
     */
    private void checkRuleEvaluationResult(AtomicReference<List> listRef, RuleEvaluationResult... expected)
    {
        List<Alarm> actualList = listRef.get();
        assertNotNull("expected list", actualList); //$NON-NLS-1$
        assertEquals("Wrong number of RuleEvaluationResults;", expected.length, actualList.size()); //$NON-NLS-1$

        int index = 0;
        for (Alarm actualAlarm : actualList)
        {
            RuleEvaluationResult expectedRER = expected[index++];
            
            assertEquals("Wrong severity;", //$NON-NLS-1$
                actualAlarm.getSeverity(), expectedRER.getSeverity());
            // The alarm's key is compared with the key inside the expected result's KeyPair
            // through ObjectUtil.equal.
            assertTrue("Wrong key pair;", ObjectUtil.equal( //$NON-NLS-1$
                actualAlarm.getKey(), expectedRER.getKeyPair().getKey()));
            assertEquals("Wrong message;", //$NON-NLS-1$
                actualAlarm.getErrorText(), expectedRER.getErrorMessage());
        }
    }

    /**
     * The guard evaluates false on an unkeyed rule. The threshold is never evaluated, and the
     * single result takes the guard failure severity LOW and message "guardFailureMessage" set
     * below.
     */
    @Test
    public final void testEvaluteGuardNoKeyColumnGuardFails() throws ADKException
    {
        ruleContentTestAccessor.clearAll();
        ruleThresholdTestAccessor.setGuardExpression("guardExpression");
        ruleThresholdTestAccessor.setGuardFailureMessage("guardFailureMessage");
        // The severity reported for rows whose guard is false.
        ruleThresholdTestAccessor.setGuardFailureSeverity(Severity.LOW);
        ruleThresholdTestAccessor.setThresholdExpression("thresholdExpression");
        ruleThresholdTestAccessor.setThresholdExpressionMinimum(-444);
        ruleThresholdTestAccessor.setThresholdExpressionMaximum(77777);
        
        checking(new EnhancedExpectations()
        {
            {
                // Create expressions
                oneOf(mockExpressionCreator).createExpression("xyx_guard", "name", "windows"); //$NON-NLS-1$
                will(returnValue(mockGuardExpression));
                oneOf(mockGuardExpression).setExpressionText("guardExpression"); //$NON-NLS-1$
                oneOf(mockThresholdExpression).setExpressionText("thresholdExpression"); //$NON-NLS-1$
            }
        });
        Rule rule = createRule();
        AtomicReference<List> listRef = new AtomicReference<List>();
        checking(new EnhancedExpectations()
        {
            {
                // The guard evaluates to false, so the threshold is never evaluated.
                oneOf(mockGuardExpression).evaluate(rule); will(returnValue(mockGuardColumn));
                oneOf(mockGuardColumn).getBooleanValue(0); will(returnValue(Boolean.FALSE));
                never(mockThresholdExpression).evaluate(rule); will(returnValue(mockThresholdColumn));
                
                // Raise a guard failure alarm
                one(mockRuleOwner).findLatestAlarm(withAny(Alarm.class)); retNull();
                one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class),
                    withAnyBoolean(), withAnyBoolean(), withAnyLong());
                
                // Clear the illegal expression operational alarm
                allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE,
                    new KeyPair("xyx", "Rule Display Name")); //$NON-NLS-1$ //$NON-NLS-2$
            }
        });
        // The result comes only from the guard failure settings; the threshold bands play no part.
        List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);
        assertNotNull("Expected a list of results from evaluate", results); //$NON-NLS-1$
        assertEquals("Expected a single result in the list from evaluate:", 1, results.size()); //$NON-NLS-1$
        assertEquals("Expected severity to be LOW:", Severity.LOW, results.get(0).getSeverity()); //$NON-NLS-1$
        assertEquals("Wrong message:", "guardFailureMessage", results.get(0).getErrorMessage()); //$NON-NLS-1$
    }
    

    // Check evaluation raises an operational alarm when a key column is specified.
    // The guard evaluates to two values but the key column holds only one.
    @Test
    public final void testEvaluteGuardWithKeyColumn1() throws ADKException
    {
        // Key column "table.column" leads to the getColumnHistory lookup with
        // FixedIdentifier("name", "windows", "table", "column").
        ruleThresholdTestAccessor.setGuardExpression("guardExpression");
        
        checking(new EnhancedExpectations()
        {
            {
                // Create expressions
                oneOf(mockExpressionCreator).createExpression("xyx_guard", "name", "windows"); //$NON-NLS-1$
                will(returnValue(mockGuardExpression));
                oneOf(mockGuardExpression).setExpressionText("guardExpression"); //$NON-NLS-1$
            }
        });
        // Built keyed, so getKeyColumnName returns "table.column" during evaluation.
        Rule rule = createRule("table.column");
        checking(new EnhancedExpectations()
        {
            {
             // Evaluate the guard and find the key column.
                oneOf(mockGuardExpression).evaluate(rule); will(returnValue(mockGuardColumn));
                atLeast(1).of(mockGuardColumn).size(); will(returnValue(2));
                // Time stamp 4 of the guard column is the point at which the key column is looked
                // up in the history.
                oneOf(mockGuardColumn).getTimeStamp(); will(returnValue(4L));
                oneOf(mockKeyColumnTimeSeries).findNearestColumn(4L); will(returnValue(mockKeyColumn));
                // One because there is a single key and there are two guard rows.
                atLeast(1).of(mockKeyColumn).size(); will(returnValue(1));
                // Raise a threshold alarm
                
                one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class),
                    withAnyBoolean(), withAnyBoolean(), withAnyLong());
                allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE,
                    new KeyPair("xyx", "Rule Display Name")); //$NON-NLS-1$ //$NON-NLS-2$
                // The key column's history is fetched with the identifier built from the owner's
                // table identifier plus "column", and EMPTY_ARGUMENTS.
                oneOf(mockRuleOwner).getColumnHistory(new FixedIdentifier("name", "windows", "table", "column"), Arguments.EMPTY_ARGUMENTS); //$NON-NLS-1$
                will(returnValue(mockKeyColumnTimeSeries));
                // Worked text: key column size 1 and guard size 2 give "Key column size (1)
                // differs from guard expression size (2)". The alarm-action call above is still
                // required once after this failure.
                oneOf(mockRuleOwner).raiseOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx", "Rule Display Name"), null, //$NON-NLS-1$ //$NON-NLS-2$
                    "Key column size (1) differs from guard expression size (2)", rule, true); //$NON-NLS-1$
            }
        });
        rule.evaluate(procedureResult, 0L, false);
    }
    
    // Check evaluation raises an operational alarm when a key column is specified.
    // The guard evaluates to multiple values.
    // Looking up the key column fails with an exception.
    @Test
    public final void testEvaluteGuardWithKeyColumn2() throws ADKException
    {
        // Here findNearestColumn throws. The exception's message is appended to the fixed text,
        // giving "Unable to lookup key column findNearestColumn failed".
        ruleThresholdTestAccessor.setGuardExpression("guardExpression");
        
        checking(new EnhancedExpectations()
        {
            {
                // Create expressions
                oneOf(mockExpressionCreator).createExpression("xyx_guard", "name", "windows"); //$NON-NLS-1$
                will(returnValue(mockGuardExpression));
                oneOf(mockGuardExpression).setExpressionText("guardExpression"); //$NON-NLS-1$
            }
        });
        Rule rule = createRule("table.column");
        checking(new EnhancedExpectations()
        {
            {
             // Evaluate the guard and find the key column.
                oneOf(mockGuardExpression).evaluate(rule); will(returnValue(mockGuardColumn));
                // Two because there are two guard rows.
                oneOf(mockGuardColumn).size(); will(returnValue(2));
                oneOf(mockGuardColumn).getTimeStamp(); will(returnValue(4L));
                oneOf(mockGuardColumnTimeSeries).findNearestColumn(4L); will(throwException(new RuntimeException("findNearestColumn failed"))); 
                
                // Raise a threshold alarm
                one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class),
                    withAnyBoolean(), withAnyBoolean(), withAnyLong());
                // The evaluation-failure alarm just raised must not be cleared again.
                never(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE,
                    new KeyPair("xyx", "Rule Display Name")); //$NON-NLS-1$ //$NON-NLS-2$
                // The history returned here is the one whose findNearestColumn throws above.
                oneOf(mockRuleOwner).getColumnHistory(new FixedIdentifier("name", "windows", "table", "column"), Arguments.EMPTY_ARGUMENTS); //$NON-NLS-1$
                will(returnValue(mockGuardColumnTimeSeries));
                oneOf(mockRuleOwner).raiseOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx", "Rule Display Name"), null, //$NON-NLS-1$ //$NON-NLS-2$
                    "Unable to lookup key column findNearestColumn failed", rule, true); //$NON-NLS-1$
            }
        });
        rule.evaluate(procedureResult, 0L, false);
    }
    
    // Check evaluation raises an operational alarm when a key column is specified.
    // The guard evaluates to multiple values.
    // No key column is found for the guard's time stamp.
    @Test
    public final void testEvaluteGuardWithKeyColumn3() throws ADKException
    {
        // findNearestColumn returns null for time stamp 4, which must raise "No internal key data
        // for column" and must not clear the failure alarm.
        ruleThresholdTestAccessor.setGuardExpression("guardExpression");
        
        checking(new EnhancedExpectations()
        {
            {
                // Create expressions
                oneOf(mockExpressionCreator).createExpression("xyx_guard", "name", "windows"); //$NON-NLS-1$
                will(returnValue(mockGuardExpression));
                oneOf(mockGuardExpression).setExpressionText("guardExpression"); //$NON-NLS-1$
            }
        });
        Rule rule = createRule("table.column");
        checking(new EnhancedExpectations()
        {
            {
             // Evaluate the guard and find the key column.
                oneOf(mockGuardExpression).evaluate(rule); will(returnValue(mockGuardColumn));
                // Two because there are two guard rows.
                oneOf(mockGuardColumn).size(); will(returnValue(2));
                oneOf(mockGuardColumn).getTimeStamp(); will(returnValue(4L));
                // No key column exists for time stamp 4.
                oneOf(mockGuardColumnTimeSeries).findNearestColumn(4L); will(returnValue(null)); 
                
                // Raise a threshold alarm
                one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class),
                    withAnyBoolean(), withAnyBoolean(), withAnyLong());
                never(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE,
                    new KeyPair("xyx", "Rule Display Name")); //$NON-NLS-1$ //$NON-NLS-2$
                oneOf(mockRuleOwner).getColumnHistory(new FixedIdentifier("name", "windows", "table", "column"), Arguments.EMPTY_ARGUMENTS); //$NON-NLS-1$
                will(returnValue(mockGuardColumnTimeSeries));
                oneOf(mockRuleOwner).raiseOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx", "Rule Display Name"), null, //$NON-NLS-1$ //$NON-NLS-2$
                    "No internal key data for column", rule, true); //$NON-NLS-1$
            }
        });
        rule.evaluate(procedureResult, 0L, false);
    }

  /**
   * Test for evaluate with a key column, with a guard expression that applies to a column, but guard expression
   * size does not match the key size.
   *
   * @throws ADKException
   */
  @Test
  public final void testEvaluteGuardWithKeyColumn4() throws ADKException
  {
    // Guard Expression
    ruleThresholdTestAccessor.setGuardExpression("guardExpression");

    // Same mismatch as testEvaluteGuardWithKeyColumn1, but both sizes are allowed any number of
    // times, so the message must report the guard size 2 and key size 1 no matter how often they
    // are read.
    checking(new EnhancedExpectations()
    {
      {
        oneOf(mockExpressionCreator).createExpression("xyx_guard", "name", "windows");
        will(returnValue(mockGuardExpression));
        
        oneOf(mockGuardExpression).setExpressionText("guardExpression");
      }
    });

    final Rule rule = createRule("table.column");
    checking(new EnhancedExpectations()
    {
      {
        oneOf(mockGuardExpression).evaluate(rule);
        will(returnValue(mockGuardColumn));
        oneOf(mockGuardColumn).getTimeStamp();
        will(returnValue(4L));

        oneOf(mockGuardColumnTimeSeries).findNearestColumn(4L);
        will(returnValue(mockKeyColumn));

        // Sizes here are allowances, not counts, unlike the atLeast counts in
        // testEvaluteGuardWithKeyColumn1.
        allowing(mockGuardColumn).size();
        will(returnValue(2));
        allowing(mockKeyColumn).size();
        will(returnValue(1));

        // Other Calls
        oneOf(mockRuleOwner).getColumnHistory(new FixedIdentifier("name", "windows", "table", "column"),
            Arguments.EMPTY_ARGUMENTS);
        will(returnValue(mockGuardColumnTimeSeries));

        one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(), withAnyBoolean(), withAnyLong());
        // The failure alarm is raised for the rule key and must not be cleared again.
        never(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx", "Rule Display Name"));

        oneOf(mockRuleOwner).raiseOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair(
            "xyx", "Rule Display Name"), null, "Key column size (1) differs from guard expression size (2)", rule, true);
      }
    });

    rule.evaluate(procedureResult, 0L, false);
  }

  /**
   * Test for evaluate with a key column, with a guard expression that applies to a key, with multiple threashold values to
   * evaluate.
   *
   * @throws ADKException
   */
  @Test
  public final void testEvaluteGuardWithKeyColumn5() throws ADKException
  {
    // Guard Expression
    ruleThresholdTestAccessor.setGuardExpression("guardExpression");

    // A single HIGH band from 2.0 to 7.7 replaces the defaults. Key0's value 1.0 misses every band
    // and gives NORMAL with an empty message; key1's 5.0 falls inside and gives HIGH with "bad
    // data".
    ruleThresholdTestAccessor.setThresholdExpressionDecimalPlaces(2);

    // Rule Thresholds
    List<Threshold> thresholds = new ArrayList<Threshold>();
    thresholds.add(new Threshold(Severity.HIGH, 2., 7.7, "bad data", true));
    persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));
    
    checking(new EnhancedExpectations()
    {
      {
        oneOf(mockExpressionCreator).createExpression("xyx_guard", "name", "windows");
        will(returnValue(mockGuardExpression));
        
        oneOf(mockGuardExpression).setExpressionText("guardExpression");
      }
    });


    // Key column "table.key", so history lookups use FixedIdentifier("name", "windows", "table",
    // "key").
    final Rule rule = createRule("table.key");

    checking(new EnhancedExpectations()
    {
      {
        oneOf(mockGuardExpression).evaluate(rule);
        will(returnValue(mockGuardColumn));
        oneOf(mockGuardColumn).getTimeStamp();
        will(returnValue(4l));

        allowing(mockGuardColumn).size();
        will(returnValue(2));
        // Both guard rows pass, so both keys are checked against the bands.
        allowing(mockGuardColumn).getBooleanValue(0);
        will(returnValue(Boolean.TRUE));
        allowing(mockGuardColumn).getBooleanValue(1);
        will(returnValue(Boolean.TRUE));
        allowing(mockKeyColumn).size();
        will(returnValue(2));

        atLeast(1).of(mockKeyColumnTimeSeries).findNearestColumn(4l);
        will(returnValue(mockKeyColumn));

        // Threshold Calculation
        oneOf(mockThresholdExpression).evaluate(rule);
        will(returnValue(mockThresholdColumn));

        // Find Matching Threshold
        atLeast(1).of(mockThresholdColumn).size();
        will(returnValue(2));

        // Read once each: row 0 gives 1.0 (NORMAL), row 1 gives 5.0 (HIGH, between 2.0 and 7.7).
        oneOf(mockThresholdColumn).getDoubleValue(0);
        will(returnValue(new Double(1.0)));
        oneOf(mockThresholdColumn).getDoubleValue(1);
        will(returnValue(new Double(5.0)));

        atLeast(1).of(mockThresholdColumn).getDataType();
        will(returnValue(DataType.DOUBLE));
        allowing(mockThresholdColumn).getTimeStamp();
        will(returnValue(4l));

        allowing(mockThresholdColumn).isNull(1);
        will(returnValue(Boolean.FALSE));
        // Each key value is read exactly twice during one evaluation.
        exactly(2).of(mockKeyColumn).getValue(0);
        will(returnValue("key0"));
        exactly(2).of(mockKeyColumn).getValue(1);
        will(returnValue("key1"));

        atLeast(1).of(mockRuleOwner).getColumnHistory(new FixedIdentifier("name", "windows", "table", "key"),
            Arguments.EMPTY_ARGUMENTS);
        will(returnValue(mockKeyColumnTimeSeries));

        // One latest-alarm lookup per key, two keys in all.
        two(mockRuleOwner).findLatestAlarm(withAny(Alarm.class));
        retNull();
        one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(), withAnyBoolean(), withAnyLong());

        // The rule-level evaluation-failure alarm is cleared once after a successful keyed
        // evaluation.
        oneOf(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx", "Rule Display Name"));
      }
    });

    // Result order follows row order: key0 first, then key1. A NORMAL result carries an empty
    // message, not null.
    List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);

    assertNotNull("Expected a list of results from evaluate", results);
    assertEquals("Expected 2 results in the list from evaluate;", 2, results.size());
    assertEquals("Expected first severity to be NORMAL;", Severity.NORMAL, results.get(0).getSeverity());
    assertEquals("Expected second severity to be HIGH;", Severity.HIGH, results.get(1).getSeverity());

    assertEquals("Wrong error message", "", results.get(0).getErrorMessage());
    assertEquals("Wrong error message", "bad data", results.get(1).getErrorMessage());
    assertEquals("Wrong data value", new Double(5.0), results.get(1).getValue());
  }

  /**
   * Test for evaluate with a key column, with a guard expression that fails evaluation.
   *
   * @throws ADKException
   */
  @Test
  public final void testEvaluteGuardWithKeyColumn6() throws ADKException
  {
    // Guard Expression
    ruleThresholdTestAccessor.setGuardExpression("guardExpression");


    // The guard throws an ExpressionException on a keyed rule. No history lookup is expected, so
    // the key column is never consulted before the failure alarm is raised.
    checking(new EnhancedExpectations()
    {
      {
        oneOf(mockExpressionCreator).createExpression("xyx_guard", "name", "windows");
        will(returnValue(mockGuardExpression));
        
        oneOf(mockGuardExpression).setExpressionText("guardExpression");
      }
    });

    final Rule rule = createRule("table.column");
    checking(new EnhancedExpectations()
    {
      {
        oneOf(mockGuardExpression).evaluate(rule);
        will(throwException(new ExpressionException("text", "guard expression failed", 0, 0)));

        // The failure still goes through raiseAlarms once, with any arguments.
        oneOf(mockRuleOwner).raiseAlarms(with(any(Rule.class)), with(any(List.class)), with(any(Boolean.class)), withAnyLong());
        // The description "guard expression failed" and position 0, 0 from the thrown exception
        // make up the expected operational alarm text.
        oneOf(mockRuleOwner).raiseOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE,
            new KeyPair("xyx", "Rule Display Name"), null,
            "Invalid expression : Error in expression at line 0, column 0\nDescription: guard expression failed", rule, true);
      }
    });

    rule.evaluate(procedureResult, 0L, false);
  }

  /**
   * Test for evaluate with a key column, with a guard expression and multiple thresholds; the guard
   * expression is evaluated only once.
   *
   * @throws ADKException
   */
  @Test
  public final void testEvaluteGuardWithKeyColumn7() throws ADKException
  {
    // Guard Expression
    ruleThresholdTestAccessor.setGuardExpression("guardExpression");

    // Two bands, LOW 2.0 to 5.05 and HIGH 5.05 to 77.0. The data values 1.0 and 5.0 give NORMAL
    // with an empty message for key0 and LOW with "low data" for key1.
    ruleThresholdTestAccessor.setThresholdExpressionMinimum(-444.);
    ruleThresholdTestAccessor.setThresholdExpressionMaximum(77777.);

    // Rule Thresholds
    List<Threshold> thresholds = new ArrayList<Threshold>();
    thresholds.add(new Threshold(Severity.LOW, 2., 5.05, "low data", true));
    thresholds.add(new Threshold(Severity.HIGH, 5.05, 77., "high data", true));
    persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));
    
    checking(new EnhancedExpectations()
    {
      {
        oneOf(mockExpressionCreator).createExpression("xyx_guard", "name", "windows");
        will(returnValue(mockGuardExpression));
        
        oneOf(mockGuardExpression).setExpressionText("guardExpression");
      }
    });

    final Rule rule = createRule("table.key");

    checking(new EnhancedExpectations()
    {
      {
        // The threshold expression may be evaluated any number of times, while the guard below is
        // evaluated exactly once for both keys.
        allowing(mockThresholdExpression).evaluate(rule);
        will(returnValue(mockThresholdColumn));

        oneOf(mockGuardExpression).evaluate(rule);
        will(returnValue(mockGuardColumn));
        oneOf(mockGuardColumn).getTimeStamp();
        will(returnValue(4l));
        allowing(mockGuardColumn).size();
        will(returnValue(2));
        // This repeats the allowance above; both answer 2.
        allowing(mockGuardColumn).size();
        will(returnValue(2));
        allowing(mockGuardColumn).getBooleanValue(0);
        will(returnValue(Boolean.TRUE));
        allowing(mockGuardColumn).getBooleanValue(1);
        will(returnValue(Boolean.TRUE));

        allowing(mockKeyColumn).size();
        will(returnValue(2));

        atLeast(1).of(mockKeyColumnTimeSeries).findNearestColumn(4l);
        will(returnValue(mockKeyColumn));

        // Find Matching Threshold
        atLeast(1).of(mockThresholdColumn).size();
        will(returnValue(2));
        oneOf(mockThresholdColumn).getDoubleValue(0);
        will(returnValue(new Double(1.0)));
        oneOf(mockThresholdColumn).getDoubleValue(1);
        will(returnValue(new Double(5.0)));

        // Two single data-type expectations are listed, first DOUBLE and later LONG. jMock matches
        // each single expectation once, in order.
        oneOf(mockThresholdColumn).getDataType();
        will(returnValue(DataType.DOUBLE));
        allowing(mockThresholdColumn).getTimeStamp();
        will(returnValue(4l));

        exactly(2).of(mockKeyColumn).getValue(0);
        will(returnValue("key0"));
        exactly(2).of(mockKeyColumn).getValue(1);
        will(returnValue("key1"));
        oneOf(mockThresholdColumn).getDataType();
        will(returnValue(DataType.LONG));
        allowing(mockThresholdColumn).isNull(1);
        will(returnValue(Boolean.FALSE));

        atLeast(1).of(mockRuleOwner).getColumnHistory(new FixedIdentifier("name", "windows", "table", "key"),
            Arguments.EMPTY_ARGUMENTS);
        will(returnValue(mockKeyColumnTimeSeries));
        oneOf(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx", "Rule Display Name"));
        // One latest-alarm lookup per key.
        two(mockRuleOwner).findLatestAlarm(withAny(Alarm.class));
        retNull();
        one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(), withAnyBoolean(), withAnyLong());
      }
    });

    // Value 5.0 is asserted for key1. It is in the LOW band because 5.0 is below 5.05.
    List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);

    assertNotNull("Expected a list of results from evaluate", results);
    assertEquals("Expected 2 results in the list from evaluate;", 2, results.size());
    assertEquals("Expected first severity to be NORMAL;", Severity.NORMAL, results.get(0).getSeverity());
    assertEquals("Expected second severity to be LOW;", Severity.LOW, results.get(1).getSeverity());

    assertEquals("Wrong error message", "", results.get(0).getErrorMessage());
    assertEquals("Wrong error message", "low data", results.get(1).getErrorMessage());
    assertEquals("Wrong data value", new Double(5.0), results.get(1).getValue());
  }

  /**
   * Test for evaluate with a key column, with a guard expression, where all keys fail the guard column and the
   * guard failure severity (LOW) is reported.
   *
   * @throws ADKException
   */
  @Test
  public final void testEvaluteGuardAllFails() throws ADKException
  {
    // Guard Expression
    ruleThresholdTestAccessor.setGuardExpression("guardExpression");
    // The guard fails for both keys, and the test expects one LOW result with "guard failed"
    // rather than one per key.
    ruleThresholdTestAccessor.setGuardFailureSeverity(Severity.LOW);

    ruleThresholdTestAccessor.setThresholdExpressionMinimum(-444.);
    ruleThresholdTestAccessor.setThresholdExpressionMaximum(77777.);

    // Rule Thresholds
    List<Threshold> thresholds = new ArrayList<Threshold>();
    thresholds.add(new Threshold(Severity.LOW, 2., 5.05, "low data", true));
    thresholds.add(new Threshold(Severity.HIGH, 5.05, 77., "high data", true));
    persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));
    // Its string arguments supply the threshold text "threshold", the guard text "guardExpression"
    // and the failure message "guard failed" asserted below, with severity LOW.
    persistentDefinition.setComponent(new RuleThresholdContentComponent("threshold", 0, 0., 100., "guardExpression", "guard failed",
        Severity.LOW, null));
    
    checking(new EnhancedExpectations()
    {
      {
        oneOf(mockExpressionCreator).createExpression("xyx_guard", "name", "windows");
        will(returnValue(mockGuardExpression));
        
        oneOf(mockGuardExpression).setExpressionText("guardExpression");
      }
    });


    final Rule rule = createRule("table.key");

    checking(new EnhancedExpectations()
    {
      {
        oneOf(mockGuardExpression).evaluate(rule);
        will(returnValue(mockGuardColumn));
        oneOf(mockGuardColumn).getTimeStamp();
        will(returnValue(4l));
        allowing(mockGuardColumn).size();
        will(returnValue(2));
        allowing(mockGuardColumn).size();
        will(returnValue(2));
        allowing(mockGuardColumn).getBooleanValue(0);
        // Both guard rows are false, so no threshold value is read and no threshold evaluation is
        // expected.
        will(returnValue(Boolean.FALSE));
        allowing(mockGuardColumn).getBooleanValue(1);
        will(returnValue(Boolean.FALSE));

        atLeast(1).of(mockKeyColumnTimeSeries).findNearestColumn(4l);
        will(returnValue(mockKeyColumn));
        // The key history's last column is also read here, at least once, besides the nearest
        // column for time stamp 4.
        atLeast(1).of(mockKeyColumnTimeSeries).getLastColumn();
        will(returnValue(mockKeyColumn));
        allowing(mockKeyColumn).size();
        will(returnValue(2));
        // Only key0's value is read, twice. The key1 row is not expected to be read.
        exactly(2).of(mockKeyColumn).getValue(0);
        will(returnValue("key0"));
        
        atLeast(1).of(mockRuleOwner).getColumnHistory(new FixedIdentifier("name", "windows", "table", "key"),
            Arguments.EMPTY_ARGUMENTS);
        will(returnValue(mockKeyColumnTimeSeries));

        oneOf(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx", "Rule Display Name"));
        allowing(mockRuleOwner).findLatestAlarm(withAny(Alarm.class));
        retNull();
        one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(), withAnyBoolean(), withAnyLong());
      }
    });

    // The single result carries the guard failure severity and message, not a threshold band.
    List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);

    assertNotNull("Expected a list of results from evaluate", results);
    assertEquals("Expected 1 result in the list from evaluate;", 1, results.size());
    assertEquals("Expected severity to that set in the guard failure severity; i.e. LOW;", Severity.LOW, results.get(0)
        .getSeverity());

    assertEquals("Wrong error message", "guard failed", results.get(0).getErrorMessage());
  }

  /**
   * No guard on a keyed rule. The threshold column's own time stamp 4 drives the key lookup, and
   * values 1.0 and 5.0 give NORMAL with an empty message and LOW with "low data".
   */
  @Test
  public final void testEvaluteNoGuard() throws ADKException
  {

    // A null guard text means no "xyx_guard" expression is created, and createRule registers no
    // creation expectation for one.
    ruleThresholdTestAccessor.setGuardExpression(null);
    ruleThresholdTestAccessor.setThresholdExpressionMinimum(-444.0d);
    ruleThresholdTestAccessor.setThresholdExpressionMaximum(77777d);
    List<Threshold> thresholds = new ArrayList<Threshold>();
    thresholds.add(new Threshold(Severity.LOW, 2d, 5.05, "low data", true));
    thresholds.add(new Threshold(Severity.HIGH, 5.05d, 77d, "high data", true));
    persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));
    final Rule rule = createRule("table.key");
    checking(new EnhancedExpectations()
    {
      {
        allowing(mockThresholdExpression).evaluate(rule);
        will(returnValue(mockThresholdColumn));

        allowing(mockKeyColumn).size();
        will(returnValue(2));
        // Without a guard, the time stamp used for the lookup comes from the threshold column.
        atLeast(1).of(mockKeyColumnTimeSeries).findNearestColumn(4L);
        will(returnValue(mockKeyColumn));

        allowing(mockThresholdColumn).getTimeStamp();
        will(returnValue(4L));

        // verify that there's a separate severity for each key
        exactly(2).of(mockKeyColumn).getValue(0);
        will(returnValue("key0"));
        exactly(2).of(mockKeyColumn).getValue(1);
        will(returnValue("key1"));

        // DOUBLE is answered first, then LONG. The asserted value for key1 is still 5.0.
        oneOf(mockThresholdColumn).getDataType();
        will(returnValue(DataType.DOUBLE));
        oneOf(mockThresholdColumn).getDataType();
        will(returnValue(DataType.LONG));

        oneOf(mockThresholdColumn).getDoubleValue(0);
        will(returnValue(Double.valueOf(1d)));
        oneOf(mockThresholdColumn).getDoubleValue(1);
        will(returnValue(Double.valueOf(5d)));
        atLeast(1).of(mockThresholdColumn).size();
        will(returnValue(2));
        allowing(mockThresholdColumn).isNull(1);
        will(returnValue(Boolean.FALSE));

        atLeast(1).of(mockRuleOwner).getColumnHistory(new FixedIdentifier("name", "windows", "table", "key"),
          Arguments.EMPTY_ARGUMENTS);
        will(returnValue(mockKeyColumnTimeSeries));
        oneOf(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx",
          "Rule Display Name"));
        allowing(mockRuleOwner).findLatestAlarm(withAny(Alarm.class));
        retNull();
        one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(),
          withAnyBoolean(), withAnyLong());
      }
    });

    List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);
    assertNotNull("Expected a list of results from evaluate", results);
    assertEquals("Expected 2 results in the list from evaluate;", 2, results.size());
    assertEquals("Expected first severity to be NORMAL;", Severity.NORMAL, results.get(0).getSeverity());
    assertEquals("Expected second severity to be LOW;", Severity.LOW, results.get(1).getSeverity());
    assertEquals("Wrong error message", "", results.get(0).getErrorMessage());
    assertEquals("Wrong error message", "low data", results.get(1).getErrorMessage());
    assertEquals("Wrong data value", Double.valueOf(5d), results.get(1).getValue());
  }

  /**
   * The threshold expression evaluates to null on a keyed rule. The test has no assertions: it
   * passes if the calls match, meaning one failure-alarm clear and one alarm-action call.
   */
  @Test
  public final void testEvaluteNoGuardNullThreshold() throws ADKException
  {

    ruleThresholdTestAccessor.setGuardExpression(null);
    ruleThresholdTestAccessor.setThresholdExpressionMinimum(-444.0d);
    ruleThresholdTestAccessor.setThresholdExpressionMaximum(77777d);
    List<Threshold> thresholds = new ArrayList<Threshold>();
    thresholds.add(new Threshold(Severity.LOW, 2d, 5.05, "low data", true));
    thresholds.add(new Threshold(Severity.HIGH, 5.05d, 77d, "high data", true));
    persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));
    final Rule rule = createRule("table.key");

    checking(new EnhancedExpectations()
    {
      {
        allowing(mockThresholdExpression).evaluate(rule);
        // A null column in place of data.
        will(returnValue(null));

        allowing(mockKeyColumn).size();
        will(returnValue(2));

        // With no data column there is no time stamp to look up, so only the key history's last
        // column is allowed.
        allowing(mockKeyColumnTimeSeries).getLastColumn();
        will(returnValue(mockKeyColumn));

        // verify that there's a separate severity for each key
        allowing(mockKeyColumn).getValue(0);
        will(returnValue("key0"));

        allowing(mockRuleOwner).getColumnHistory(new FixedIdentifier("name", "windows", "table", "key"),
          Arguments.EMPTY_ARGUMENTS);
        will(returnValue(mockKeyColumnTimeSeries));
        oneOf(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx",
          "Rule Display Name"));
        one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(),
          withAnyBoolean(), withAnyLong());

      }
    });

    // The result list is not examined.
    rule.evaluate(procedureResult, 0L, false);
  }

  @Test
  public final void testEvaluteGuardDifferentSizeToThreshold() throws ADKException
  {

    // Worked order: the first guard size call matches the single expectation and answers 3. Every
    // later call falls to the allowance and answers 1. The key column has size 2, so the expected
    // message reads "Key column size (2) differs from guard expression size (1)".
    ruleThresholdTestAccessor.setGuardExpression("guardExpression");
    ruleThresholdTestAccessor.setThresholdExpressionMinimum(-444.0d);
    ruleThresholdTestAccessor.setThresholdExpressionMaximum(77777d);
    List<Threshold> thresholds = new ArrayList<Threshold>();
    thresholds.add(new Threshold(Severity.LOW, 2d, 5.05, "low data", true));
    thresholds.add(new Threshold(Severity.HIGH, 5.05d, 77d, "high data", true));
    persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));

    checking(new EnhancedExpectations()
    {
      {
        oneOf(mockExpressionCreator).createExpression("xyx_guard", "name", "windows");
        will(returnValue(mockGuardExpression));
        oneOf(mockGuardExpression).setExpressionText("guardExpression");
      }
    });
    final Rule rule = createRule("table.key");

    checking(new EnhancedExpectations()
    {
      {

        allowing(mockThresholdExpression).evaluate(rule);
        will(returnValue(mockThresholdColumn));

        oneOf(mockGuardExpression).evaluate(rule);
        will(returnValue(mockGuardColumn));
        // Consumed by the first size call only.
        oneOf(mockGuardColumn).size();
        will(returnValue(3));

        oneOf(mockGuardColumn).getTimeStamp();
        will(returnValue(4L));

        // Answers all later size calls; the message reports this value.
        allowing(mockGuardColumn).size();
        will(returnValue(1));
        allowing(mockGuardColumn).getBooleanValue(0);
        will(returnValue(Boolean.TRUE));

        allowing(mockKeyColumn).size();
        will(returnValue(2));
        atLeast(1).of(mockKeyColumnTimeSeries).findNearestColumn(4L);
        will(returnValue(mockKeyColumn));

        atLeast(1).of(mockRuleOwner).getColumnHistory(new FixedIdentifier("name", "windows", "table", "key"),
          Arguments.EMPTY_ARGUMENTS);
        will(returnValue(mockKeyColumnTimeSeries));
        allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx",
          "Rule Display Name"));
        oneOf(mockRuleOwner).raiseOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE,
          new KeyPair("xyx", "Rule Display Name"), null, "Key column size (2) differs from guard expression size (1)",
          rule, true);
        one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(),
          withAnyBoolean(), withAnyLong());
      }
    });

    rule.evaluate(procedureResult, 0L, false);
  }

  @Test
  public final void testEvaluteNoGuardIgnoreKey() throws ADKException
  {

    // Key "key1" is excluded, so only key0 produces a result. Its value 1.0 is inside the LOW band
    // -2.0 to 5.05.
    ruleThresholdTestAccessor.setGuardExpression(null);
    ruleThresholdTestAccessor.setThresholdExpressionMinimum(-444.0d);
    ruleThresholdTestAccessor.setThresholdExpressionMaximum(77777d);
    List<Threshold> thresholds = new ArrayList<Threshold>();
    thresholds.add(new Threshold(Severity.LOW, -2d, 5.05, "low data", true));
    thresholds.add(new Threshold(Severity.HIGH, 5.05d, 77d, "high data", true));
    persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));
    List<String> ignoredKeys = new ArrayList<String>();
    ignoredKeys.add("key1");
    // The exclusion list holds the raw key string "key1", compared with the key column's values.
    persistentDefinition.setComponent(new RuleExclusionsComponent(ignoredKeys));
    final Rule rule = createRule("table.key");

    checking(new EnhancedExpectations()
    {
      {
        allowing(mockThresholdExpression).evaluate(rule);
        will(returnValue(mockThresholdColumn));

        allowing(mockKeyColumn).size();
        will(returnValue(2));
        atLeast(1).of(mockKeyColumnTimeSeries).findNearestColumn(4L);
        will(returnValue(mockKeyColumn));

        allowing(mockThresholdColumn).getTimeStamp();
        will(returnValue(4L));

        // verify that there's a separate severity for each key
        exactly(2).of(mockKeyColumn).getValue(0);
        will(returnValue("key0"));
        exactly(2).of(mockKeyColumn).getValue(1);
        will(returnValue("key1"));

        oneOf(mockThresholdColumn).getDataType();
        will(returnValue(DataType.DOUBLE));

        // Only row 0's value is read; no getDoubleValue(1) is allowed, so the excluded row's data
        // is never fetched.
        oneOf(mockThresholdColumn).getDoubleValue(0);
        will(returnValue(Double.valueOf(1d)));
        atLeast(1).of(mockThresholdColumn).size();
        will(returnValue(2));

        atLeast(1).of(mockRuleOwner).getColumnHistory(new FixedIdentifier("name", "windows", "table", "key"),
          Arguments.EMPTY_ARGUMENTS);
        will(returnValue(mockKeyColumnTimeSeries));
        oneOf(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx",
          "Rule Display Name"));
        allowing(mockRuleOwner).findLatestAlarm(withAny(Alarm.class));
        retNull();
        one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(),
          withAnyBoolean(), withAnyLong());
      }
    });

    List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);
    assertNotNull("Expected a list of results from evaluate", results);
    assertEquals("Expected 1 result in the list from evaluate;", 1, results.size());
    assertEquals("Expected severity to be LOW;", Severity.LOW, results.get(0).getSeverity());
    assertEquals("Wrong error message", "low data", results.get(0).getErrorMessage());
  }

  @Test
  public final void testEvaluteNoGuardNoKey() throws ADKException
  {

    // An unkeyed rule with an exclusion list. The data column has 2 rows but only row 0 is read,
    // giving one LOW result. The exclusion has no keys to match on.
    ruleThresholdTestAccessor.setGuardExpression(null);
    ruleThresholdTestAccessor.setThresholdExpressionMinimum(-444.0d);
    ruleThresholdTestAccessor.setThresholdExpressionMaximum(77777d);
    List<Threshold> thresholds = new ArrayList<Threshold>();
    thresholds.add(new Threshold(Severity.LOW, -2d, 5.05, "low data", true));
    thresholds.add(new Threshold(Severity.HIGH, 5.05d, 77d, "high data", true));
    persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));
    List<String> ignoredKeys = new ArrayList<String>();
    ignoredKeys.add("key1");
    persistentDefinition.setComponent(new RuleExclusionsComponent(ignoredKeys));
    final Rule rule = createRule();

    checking(new EnhancedExpectations()
    {
      {
        allowing(mockThresholdExpression).evaluate(rule);
        will(returnValue(mockThresholdColumn));

        // One data type answer and one value read, both for row 0.
        oneOf(mockThresholdColumn).getDataType();
        will(returnValue(DataType.DOUBLE));
        oneOf(mockThresholdColumn).getDoubleValue(0);
        will(returnValue(Double.valueOf(1d)));
        atLeast(1).of(mockThresholdColumn).size();
        will(returnValue(2));
        allowing(mockThresholdColumn).getTimeStamp();
        will(returnValue(4L));

        oneOf(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx",
          "Rule Display Name"));
        // Exactly one latest-alarm lookup, for the single result.
        one(mockRuleOwner).findLatestAlarm(withAny(Alarm.class));
        retNull();
        one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(),
          withAnyBoolean(), withAnyLong());
      }
    });

    List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);
    assertNotNull("Expected a list of results from evaluate", results);
    assertEquals("Expected 1 result in the list from evaluate;", 1, results.size());
    assertEquals("Expected severity to be LOW;", Severity.LOW, results.get(0).getSeverity());
    assertEquals("Wrong error message", "low data", results.get(0).getErrorMessage());
  }

  /**
   * A data size of 3 against 2 keys is a failure. The alarm is raised with the size message and
   * not cleared, and no results are returned.
   */
  @Test
  public final void testEvaluteNoGuardWrongThresholdSize() throws ADKException
  {
    // The data has 3 rows and the key column 2. The rule raises "Key column size (2) differs from
    // data size (3)", keeps the failure alarm and returns an empty list.
    ruleThresholdTestAccessor.setGuardExpression(null);
    ruleThresholdTestAccessor.setThresholdExpressionMinimum(-444.0d);
    ruleThresholdTestAccessor.setThresholdExpressionMaximum(77777d);
    List<Threshold> thresholds = new ArrayList<Threshold>();
    thresholds.add(new Threshold(Severity.LOW, 2d, 5.05, "low data", true));
    thresholds.add(new Threshold(Severity.HIGH, 5.05d, 77d, "high data", true));
    persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));
    final Rule rule = createRule("table.key");

    checking(new EnhancedExpectations()
    {
      {
        allowing(mockThresholdExpression).evaluate(rule);
        will(returnValue(mockThresholdColumn));

        allowing(mockKeyColumn).size();
        will(returnValue(2));
        atLeast(1).of(mockKeyColumnTimeSeries).findNearestColumn(4L);
        will(returnValue(mockKeyColumn));

        allowing(mockThresholdColumn).getTimeStamp();
        will(returnValue(4L));

        // A data size of 3 against a key column size of 2.
        atLeast(1).of(mockThresholdColumn).size();
        will(returnValue(3));

        atLeast(1).of(mockRuleOwner).getColumnHistory(new FixedIdentifier("name", "windows", "table", "key"),
          Arguments.EMPTY_ARGUMENTS);
        will(returnValue(mockKeyColumnTimeSeries));
        // The size-failure alarm just raised must stay in place.
        never(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx",
          "Rule Display Name"));
        oneOf(mockRuleOwner).raiseOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx",
          "Rule Display Name"), null, "Key column size (2) differs from data size (3)", rule, true);
        one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(),
          withAnyBoolean(), withAnyLong());
      }
    });

    List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);
    assertNotNull("Expected a list of results from evaluate", results);
    assertEquals("Expected 0 results in the list from evaluate;", 0, results.size());
  }

  @Test
  public final void testGettersAndRaiseAlarm() throws ADKException
  {
    // The getters return parts of the definition path and the display name. The test accessor's
    // raiseAlarm must reach the owner exactly once.
    final Rule rule = createRule("table.key");
    checking(new EnhancedExpectations()
    {
      {
        oneOf(mockRuleOwner).raiseAlarm(with(any(Rule.class)), with(any(Alarm.class)), with(any(Boolean.class)));
        allowing(mockThresholdExpression).evaluate(rule);
        will(returnValue(mockThresholdColumn));
      }
    });
    // Rule name "xyx", entity "name" and package "windows" are all read off the path
    // "/AGENT/MONITORED_ENTITY=name/PACKAGE=windows/RULE=xyx".
    assertEquals("Wrong display name", "Rule Display Name", rule.getDisplayName());
    assertEquals("Wrong monitored entity name", "name", rule.getMonitoredEntityName());
    assertEquals("Wrong package name", "windows", rule.getPackageName());
    assertEquals("Wrong name", "xyx", rule.getName());
    // The alarm is built from a fixture rule definition for the same path, with type RULE and a
    // null third argument.
    rule.getTestAccessor().raiseAlarm(
      rule,
      new Alarm(AlarmFixture.createRuleDefinition(meRuleDefinitionPath.toString(), null, null, false, false),
        AlarmType.RULE, null), false);
  }

    /**
     * Guard row 0 passes and row 1 fails. Key0's value 1.0 lands in the LOW band with "low
     * message". Key1 gets the guard failure severity MEDIUM and "guardFailureMessage" instead of a
     * band.
     */
    @Test
    public final void testEvaluteGuardWithKeyOneFails() throws ADKException {

        ruleThresholdTestAccessor.setGuardExpression("guardExpression");
        ruleThresholdTestAccessor.setGuardFailureMessage("guardFailureMessage");
        // The severity assigned to any key whose guard row is false.
        ruleThresholdTestAccessor.setGuardFailureSeverity(Severity.MEDIUM);

        ruleThresholdTestAccessor.setThresholdExpressionMinimum(-444.0);
        ruleThresholdTestAccessor.setThresholdExpressionMaximum(77777.0);

        List<Threshold> thresholds = new ArrayList<Threshold>();
        thresholds.add(new Threshold(Severity.LOW, -2.0, 5.05, "low message", true));
        // The HIGH band has a null message; no value in this test reaches it.
        thresholds.add(new Threshold(Severity.HIGH, 5.05, 77.0, null, true));

        persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));

        checking(new EnhancedExpectations() {
            {
                oneOf(mockExpressionCreator).createExpression("xyx_guard", "name", "windows");
                will(returnValue(mockGuardExpression));
                oneOf(mockGuardExpression).setExpressionText("guardExpression");
            }
        });

        final Rule rule = createRule("table.key");

        checking(new EnhancedExpectations() {
            {
                allowing(mockThresholdExpression).evaluate(rule);
                will(returnValue(mockThresholdColumn));

                oneOf(mockGuardExpression).evaluate(rule);
                will(returnValue(mockGuardColumn));
                oneOf(mockGuardColumn).getTimeStamp();
                will(returnValue(4L));
                allowing(mockGuardColumn).size();
                will(returnValue(2));
                allowing(mockGuardColumn).size();
                will(returnValue(2));
                allowing(mockGuardColumn).getBooleanValue(0);
                will(returnValue(Boolean.TRUE));
                allowing(mockGuardColumn).getBooleanValue(1);
                // Row 1's guard is false, so key1 is reported with the guard failure settings.
                will(returnValue(Boolean.FALSE));

                allowing(mockKeyColumn).size();
                will(returnValue(2));

                atLeast(1).of(mockKeyColumnTimeSeries).findNearestColumn(4L);
                will(returnValue(mockKeyColumn));

                atLeast(1).of(mockThresholdColumn).size();
                will(returnValue(2));
                oneOf(mockThresholdColumn).getDoubleValue(0);
                will(returnValue((new Double(1))));
                // Row 1's value 5.0 is stubbed, although its guard failure decides key1's result.
                oneOf(mockThresholdColumn).getDoubleValue(1);
                will(returnValue((new Double(5))));
                oneOf(mockThresholdColumn).getDataType();
                will(returnValue(DataType.DOUBLE));

                allowing(mockThresholdColumn).getTimeStamp();
                will(returnValue(4L));

                allowing(mockThresholdColumn).isNull(1);
                will(returnValue(Boolean.FALSE));

                exactly(2).of(mockKeyColumn).getValue(0);
                will(returnValue("key0"));
                exactly(2).of(mockKeyColumn).getValue(1);
                will(returnValue("key1"));

                oneOf(mockThresholdColumn).getDataType();
                will(returnValue(DataType.LONG));

                atLeast(1).of(mockRuleOwner).getColumnHistory(new FixedIdentifier("name", "windows", "table", "key"),
                    Arguments.EMPTY_ARGUMENTS);
                will(returnValue(mockKeyColumnTimeSeries));

                oneOf(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE,
                    new KeyPair("xyx", "Rule Display Name"));

                two(mockRuleOwner).findLatestAlarm(withAny(Alarm.class));
                retNull();

                one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(),
                    withAnyBoolean(), withAnyLong());
            }
        });

        // One result per key, in row order.
        List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);
        assertNotNull("Expected a list of results from evaluate", results);

        assertEquals("Expected 2 results in the list from evaluate;", 2, results.size());

        assertEquals("Expected first severity to be LOW;", Severity.LOW, results.get(0).getSeverity());
        assertEquals("Expected second severity to be MEDIUM;", Severity.MEDIUM, results.get(1).getSeverity());

        assertEquals("Wrong error message", "low message", results.get(0).getErrorMessage());
        assertEquals("Wrong error message", "guardFailureMessage", results.get(1).getErrorMessage());
    }

    /**
     * A command-line action (on severity change, HIGH only) and an email action (on severity
     * match, all severities) sit in the action component. A procedure call action (on severity
     * change, HIGH only, not per key) sits in its own component. Values 2.2 and 6.0 give LOW and
     * HIGH, and the procedure call must run exactly once with an unkeyed HIGH result.
     */
    @Test
    public final void testActions() throws ADKException {

        ruleThresholdTestAccessor.setGuardExpression(null);

        ruleThresholdTestAccessor.setThresholdExpressionMinimum(-444.0);
        ruleThresholdTestAccessor.setThresholdExpressionMaximum(77777.0);

        List<Threshold> thresholds = new ArrayList<Threshold>();
        thresholds.add(new Threshold(Severity.LOW, 2.0, 5.05, "low data", true));
        thresholds.add(new Threshold(Severity.HIGH, 5.05, 77.0, "high data", true));

        persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));

        // The three actions are separate mocks, so each one's execute mode and severities can be
        // set on its own.
        final CommandLineActionConfiguration mockCommandLineAction = context.mock(CommandLineActionConfiguration.class);
        final ProcedureCallActionConfiguration mockProcedureCallAction = context.mock(ProcedureCallActionConfiguration.class);
        final EmailActionConfiguration mockEmailAction = context.mock(EmailActionConfiguration.class);

        List<RuleActionConfiguration> actions = new ArrayList<RuleActionConfiguration>();
        actions.add(mockCommandLineAction);
        // Only the command-line and email actions go into the ordinary action list.
        actions.add(mockEmailAction);

        checking(new EnhancedExpectations() {
            {
                allowing(mockCommandLineAction).getRuleActionType();
                ret(RuleActionType.COMMAND_LINE);
                allowing(mockCommandLineAction).isProcedureCallAction();
                retFalse();

                allowing(mockEmailAction).getRuleActionType();
                ret(RuleActionType.EMAIL);
                allowing(mockEmailAction).isProcedureCallAction();
                retFalse();

                allowing(mockProcedureCallAction).getRuleActionType();
                ret(RuleActionType.PROCEDURE_CALL);
                allowing(mockProcedureCallAction).isProcedureCallAction();
                // Answering true puts this action with the procedure-call actions.
                retTrue();
                allowing(mockProcedureCallAction).isExecutedForProduct(with(any(LicenseService.class)));
                retTrue();
            }
        });

        persistentDefinition.setComponent(new RuleActionsComponent(actions));

        // The procedure call action is placed in a ProcedureCallActionsComponent, apart from the
        // ordinary action list.
        List<RuleActionConfiguration> procedureActions = Arrays.asList(new RuleActionConfiguration[]{mockProcedureCallAction});
        persistentDefinition.setComponent(new ProcedureCallActionsComponent(procedureActions));

        final Rule rule = createRule("table.key");

        List<Severity> severitiesAll = new ArrayList<Severity>();
        severitiesAll.add(Severity.DISABLED);
        severitiesAll.add(Severity.HIGH);
        severitiesAll.add(Severity.INFORMATION);
        severitiesAll.add(Severity.LOW);
        severitiesAll.add(Severity.MEDIUM);
        severitiesAll.add(Severity.NORMAL);

        List<Severity> severitiesHigh = new ArrayList<Severity>();
        severitiesHigh.add(Severity.HIGH);

        final RuleEvaluationResult resultHigh = new RuleEvaluationResult(rule, Severity.HIGH, new KeyPair("key1"),
            null, "high data", new Double(6), DataType.LONG, 0L, 0.0, 0.0);
        // Built with only a rule, a severity and a time, so it carries no key. It is the expected
        // argument of the single procedure call below.
        final RuleEvaluationResult resultHighForProcedureCall = new RuleEvaluationResult(rule, Severity.HIGH, 0L);
        final RuleEvaluationResult resultLow = new RuleEvaluationResult(rule, Severity.LOW, new KeyPair("key0"), null,
            "low data", new Double(2), DataType.LONG, 0L, 0.0, 0.0);

        resultHigh.getTestAccessor().setRule(rule);
        resultLow.getTestAccessor().setRule(rule);

        checking(new EnhancedExpectations() {
            {
                allowing(mockThresholdExpression).evaluate(rule);
                will(returnValue(mockThresholdColumn));

                allowing(mockKeyColumn).size();
                will(returnValue(2));

                atLeast(1).of(mockKeyColumnTimeSeries).findNearestColumn(4L);
                will(returnValue(mockKeyColumn));

                atLeast(1).of(mockThresholdColumn).size();
                will(returnValue(2));
                oneOf(mockThresholdColumn).getDoubleValue(0);
                // 2.2 is in the LOW band 2.0 to 5.05, and 6 is in the HIGH band 5.05 to 77.0.
                will(returnValue((new Double(2.2))));
                oneOf(mockThresholdColumn).getDoubleValue(1);
                will(returnValue((new Double(6))));
                oneOf(mockThresholdColumn).getDataType();
                will(returnValue(DataType.DOUBLE));

                allowing(mockThresholdColumn).getTimeStamp();
                will(returnValue(4L));

                exactly(2).of(mockKeyColumn).getValue(0);
                will(returnValue("key0"));
                exactly(2).of(mockKeyColumn).getValue(1);
                will(returnValue("key1"));

                // This second data type answer is LONG. The asserted values below are 2.0 and 6.0
                // although 2.2 was read for row 0.
                oneOf(mockThresholdColumn).getDataType();
                will(returnValue(DataType.LONG));

                allowing(mockThresholdColumn).isNull(1);
                will(returnValue(Boolean.FALSE));

                atLeast(1).of(mockRuleOwner).getColumnHistory(new FixedIdentifier("name", "windows", "table", "key"),
                    Arguments.EMPTY_ARGUMENTS);
                will(returnValue(mockKeyColumnTimeSeries));

                allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE,
                    new KeyPair("xyx", "Rule Display Name"));

                allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE,
                    new KeyPair("xyx", "Rule Display Name"));

                allowing(mockEmailAction).getExecuteMode();
                will(returnValue(ExecuteMode.ON_SEVERITY_MATCH));
                allowing(mockEmailAction).getSeverities();
                will(returnValue(severitiesAll));

                allowing(mockCommandLineAction).getExecuteMode();
                will(returnValue(ExecuteMode.ON_SEVERITY_CHANGE));
                allowing(mockCommandLineAction).getSeverities();
                will(returnValue(severitiesHigh));

                allowing(mockProcedureCallAction).getExecuteMode();
                will(returnValue(ExecuteMode.ON_SEVERITY_CHANGE));
                // Not per key, so it is called once for the rule as a whole rather than once per
                // key.
                allowing(mockProcedureCallAction).isCallPerKey();
                ret(false);
                allowing(mockProcedureCallAction).getSeverities();
                will(returnValue(severitiesHigh));
                allowing(mockProcedureCallAction).isExecutedSynchronously();
                retTrue();
                allowing(mockProcedureCallAction).isPersistent();
                retTrue();

                allowing(mockRuleOwner).getEmailService();
                // The services come from ReflectLib.createNullObject, in place of mocks that would
                // need their own expectations.
                will(returnValue(ReflectLib.createNullObject(EmailService.class)));
                allowing(mockRuleOwner).getCommunicationsService();
                will(returnValue(ReflectLib.createNullObject(CommunicationsService.class)));
                allowing(mockRuleOwner).getThreadService();
                will(returnValue(ReflectLib.createNullObject(ThreadService.class)));
                allowing(mockRuleOwner).getLicenseService();
                ret(mockLicenseService);

                allowing(mockCommandLineAction).getRuleActionType();
                ret(RuleActionType.COMMAND_LINE);
                allowing(mockEmailAction).isExecutedSynchronously();
                will(returnValue(true));
                allowing(mockCommandLineAction).makeOperationRuleKey(with(any(Rule.class)), with(any(String.class)));
                allowing(mockEmailAction).makeOperationRuleKey(with(any(Rule.class)), with(any(String.class)));
                allowing(mockProcedureCallAction).makeOperationRuleKey(with(any(Rule.class)), with(any(String.class)));

                // Exactly one call, whose result must equal the keyless HIGH result. The rule's
                // highest severity in this evaluation is HIGH, and HIGH is the action's only
                // severity.
                oneOf(mockProcedureCallAction).execute(with(equal(resultHighForProcedureCall)),
                    with(any(EmailService.class)), with(any(CommunicationsService.class)),
                    with(any(ThreadService.class)), with(any(ConfigurationStore.class)));

                allowing(mockRuleOwner).clearOperationalAlarm(with(any(OperationalRuleType.class)),
                    with(any(KeyPair.class)));

                two(mockRuleOwner).findLatestAlarm(withAny(Alarm.class));
                retNull();

                one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(),
                    withAnyBoolean(), withAnyLong());

                allowing(mockRuleOwner).getConfigurationStore();
                will(returnValue(mockConfigurationStore));
            }
        });

        // The two results keep row order: LOW for key0, then HIGH for key1.
        List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);
        assertNotNull("Expected a list of results from evaluate", results);

        assertEquals("Expected 2 results in the list from evaluate;", 2, results.size());

        assertEquals("Expected first severity to be LOW;", Severity.LOW, results.get(0).getSeverity());
        assertEquals("Expected second severity to be HIGH;", Severity.HIGH, results.get(1).getSeverity());

        assertEquals("Wrong error message", "low data", results.get(0).getErrorMessage());
        assertEquals("Wrong error message", "high data", results.get(1).getErrorMessage());

        assertEquals("Wrong data value", new Double(2), results.get(0).getValue());
        assertEquals("Wrong data value", new Double(6), results.get(1).getValue());
    }

    /**
     * With the override enabled flag false, only the MEDIUM result runs the procedure call.
     */
    @Test
    public final void testActionsWithProcedureCallOverride() throws ADKException {
        testActionsWithProcedureCallOverride(false, false, true);
    }

    /**
     * With the flag true, the procedure call runs for neither severity.
     */
    @Test
    public final void testActionsWithProcedureCallOverride3() throws ADKException {
        testActionsWithProcedureCallOverride(true, false, false);
    }

    /**
     * Same arguments as testActionsWithProcedureCallOverride3: with the flag true, the procedure
     * call runs for neither severity.
     */
    @Test
    public final void testActionsWithProcedureCallOverride4() throws ADKException {
        testActionsWithProcedureCallOverride(true, false, false);
    }

    public final void testActionsWithProcedureCallOverride(boolean overrideDisabled, boolean lowShouldExecute, boolean mediumShouldExecute)
        throws ADKException
    {
        this.ruleThresholdTestAccessor.setGuardExpression(null);
        this.ruleThresholdTestAccessor.setThresholdExpressionMinimum(-444.0);
        this.ruleThresholdTestAccessor.setThresholdExpressionMaximum(77777.0);
        List<Threshold> thresholds = new ArrayList<>();
        thresholds.add(new Threshold(Severity.LOW, 2.0, 5.05, "low data", true));
        thresholds.add(new Threshold(Severity.MEDIUM, 5.05, 77.0, "medium data", true));
        this.persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));

        // Declared as RuleActionConfiguration, so the procedure-call-only methods isPersistent and
        // isCallPerKey need casts to ProcedureCallActionConfiguration.
        final RuleActionConfiguration mockProcedureCallAction = this.context.mock(ProcedureCallActionConfiguration.class);
        // The override component takes the first flag as its only argument and is set on the
        // definition before the rule is built.
        final RuleProcedureCallOverrideComponent overrideComponent = new RuleProcedureCallOverrideComponent(overrideDisabled);
        this.checking(new EnhancedExpectations()
        {
            {
                allowing(mockProcedureCallAction).getRuleActionType();
                ret(RuleActionType.PROCEDURE_CALL);
                allowing(mockProcedureCallAction).isProcedureCallAction();
                retTrue();
                allowing((ProcedureCallActionConfiguration) mockProcedureCallAction).isPersistent();
                retTrue();
            }
        });

        // An empty ordinary action list, so the procedure call is the only action.
        this.persistentDefinition.setComponent(new RuleActionsComponent());
        this.persistentDefinition.setComponent(new ProcedureCallActionsComponent(CollectionUtils.createList(mockProcedureCallAction)));
        this.persistentDefinition.setComponent(overrideComponent);


        final Rule rule = this.createRule("table.key");

        final List<Severity> severitiesAll = new ArrayList<>();
        severitiesAll.add(Severity.DISABLED);
        severitiesAll.add(Severity.HIGH);
        severitiesAll.add(Severity.INFORMATION);
        severitiesAll.add(Severity.LOW);
        severitiesAll.add(Severity.MEDIUM);
        severitiesAll.add(Severity.NORMAL);

        // Keyless results at time 0, compared with execute's argument through equal.
        final RuleEvaluationResult resultMedium = new RuleEvaluationResult(rule, Severity.MEDIUM, 0);
        final RuleEvaluationResult resultLow = new RuleEvaluationResult(rule, Severity.LOW, 0);

        resultMedium.getTestAccessor().setRule(rule);
        resultLow.getTestAccessor().setRule(rule);

        this.checking(new EnhancedExpectations()
        {
            {
                allowing(RuleTest.this.mockThresholdExpression).evaluate(rule);
                this.will(this.returnValue(RuleTest.this.mockThresholdColumn));
                allowing(RuleTest.this.mockKeyColumn).size();
                this.will(this.returnValue(2));

                atLeast(1).of(RuleTest.this.mockKeyColumnTimeSeries).findNearestColumn(4L);
                this.will(this.returnValue(RuleTest.this.mockKeyColumn));
                atLeast(1).of(RuleTest.this.mockThresholdColumn).size();
                this.will(this.returnValue(2));
                one(RuleTest.this.mockThresholdColumn).getDoubleValue(0);
                this.will(this.returnValue(Double.valueOf(2.2)));
                one(RuleTest.this.mockThresholdColumn).getDoubleValue(1);
                this.will(this.returnValue(Double.valueOf(6.0)));
                one(RuleTest.this.mockThresholdColumn).getDataType();
                this.will(this.returnValue(DataType.DOUBLE));
                allowing(RuleTest.this.mockThresholdColumn).getTimeStamp();
                this.will(this.returnValue(4L));
                exactly(2).of(RuleTest.this.mockKeyColumn).getValue(0);
                this.will(this.returnValue("key0"));
                exactly(2).of(RuleTest.this.mockKeyColumn).getValue(1);
                this.will(this.returnValue("key1"));

                one(RuleTest.this.mockThresholdColumn).getDataType();
                this.will(this.returnValue(DataType.LONG));
                allowing(RuleTest.this.mockThresholdColumn).isNull(1);
                this.will(this.returnValue(Boolean.FALSE));

                atLeast(1).of(RuleTest.this.mockRuleOwner).getColumnHistory(new FixedIdentifier("name","windows","table","key"),Arguments.EMPTY_ARGUMENTS);
                this.will(this.returnValue(RuleTest.this.mockKeyColumnTimeSeries));


                allowing(RuleTest.this.mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE,
                    new KeyPair("xyx", "Rule Display Name"));
                allowing(RuleTest.this.mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE,
                    new KeyPair("xyx", "Rule Display Name"));
                two(RuleTest.this.mockRuleOwner).findLatestAlarm(with(any(Alarm.class)));
                this.retNull();
                this.one(RuleTest.this.mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(),
                    withAnyBoolean(), withAnyLong());
                allowing(mockProcedureCallAction).getExecuteMode();
                this.will(this.returnValue(ExecuteMode.ON_SEVERITY_CHANGE));
                allowing((ProcedureCallActionConfiguration) mockProcedureCallAction).isCallPerKey();
                this.ret(Boolean.FALSE);
                allowing(mockProcedureCallAction).getSeverities();
                this.will(this.returnValue(severitiesAll));
                allowing(RuleTest.this.mockRuleOwner).getEmailService();
                this.will(this.returnValue(ReflectLib.createNullObject(EmailService.class)));
                allowing(RuleTest.this.mockRuleOwner).getCommunicationsService();
                this.will(this.returnValue(ReflectLib.createNullObject(CommunicationsService.class)));
                allowing(RuleTest.this.mockRuleOwner).getThreadService();
                this.will(this.returnValue(ReflectLib.createNullObject(ThreadService.class)));
                allowing(RuleTest.this.mockRuleOwner).getLicenseService();
                this.ret(RuleTest.this.mockLicenseService);
                allowing(mockProcedureCallAction).getRuleActionType();
                this.ret(RuleActionType.COMMAND_LINE);
                allowing(mockProcedureCallAction).isExecutedSynchronously();
                this.will(this.returnValue(Boolean.TRUE));

                allowing(mockProcedureCallAction).isExecutedForProduct(RuleTest.this.mockLicenseService);
                this.will(this.returnValue(Boolean.TRUE));

                allowing(mockProcedureCallAction).makeOperationRuleKey(with(any(Rule.class)), with(any(String.class)));


                // The flags are read while the expectations are built, so the same block yields a
                // different set of required calls for each caller.
                if (lowShouldExecute)
                {
                    oneOf(mockProcedureCallAction).execute(with(equal(resultLow)), with(any(EmailService.class)),
                        with(any(CommunicationsService.class)), with(any(ThreadService.class)),
                        with(any(ConfigurationStore.class)));
                }
                if (mediumShouldExecute)
                {
                    oneOf(mockProcedureCallAction).execute(with(equal(resultMedium)), with(any(EmailService.class)),
                        with(any(CommunicationsService.class)), with(any(ThreadService.class)),
                        with(any(ConfigurationStore.class)));
                }

                allowing(RuleTest.this.mockRuleOwner).clearOperationalAlarm(with(any(OperationalRuleType.class)),
                    with(any(KeyPair.class)));
                allowing(RuleTest.this.mockRuleOwner).getConfigurationStore();
                this.will(this.returnValue(RuleTest.this.mockConfigurationStore));

            }
        });

        // Results are asserted the same way whatever the flags; only the execute expectations
        // differ.
        List<RuleEvaluationResult> results = rule.evaluate(this.procedureResult, 0, false);
        assertNotNull("Expected a list of results from evaluate", results);
        assertEquals("Expected 2 results in the list from evaluate;", 2, results.size());
        assertEquals("Expected first severity to be LOW;", Severity.LOW, results.get(0).getSeverity());
        assertEquals("Expected second severity to be MEDIUM;", Severity.MEDIUM, results.get(1).getSeverity());
        assertEquals("Wrong error message", "low data", results.get(0).getErrorMessage());
        assertEquals("Wrong error message", "medium data", results.get(1).getErrorMessage());
        assertEquals("Wrong data value", Double.valueOf(2.0), results.get(0).getValue());
        assertEquals("Wrong data value", Double.valueOf(6.0), results.get(1).getValue());

    }


    /**
     * Like testActions, but the procedure call action is not persistent and answers true to
     * isExecutedForRestrictedLicense. It must still run exactly once, with the unkeyed HIGH
     * result, and be checked against the product license exactly once.
     */
    @Test
    public final void testActionsForDesktop() throws ADKException
    {
        this.ruleThresholdTestAccessor.setGuardExpression(null);
        this.ruleThresholdTestAccessor.setThresholdExpressionMinimum(-444.0);
        this.ruleThresholdTestAccessor.setThresholdExpressionMaximum(77777.0);
        List<Threshold> thresholds = new ArrayList<>();
        thresholds.add(new Threshold(Severity.LOW, 2.0, 5.05, "low data", true));
        thresholds.add(new Threshold(Severity.HIGH, 5.05, 77.0, "high data", true));
        this.persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));
        final CommandLineActionConfiguration mockCommandLineAction = this.context.mock(CommandLineActionConfiguration.class);
        final EmailActionConfiguration mockEmailAction = this.context.mock(EmailActionConfiguration.class);
        // It goes only into the procedure-call component, like the one in testActions.
        final RuleActionConfiguration mockProcedureCallAction = this.context.mock(ProcedureCallActionConfiguration.class);
        final List<RuleActionConfiguration> actions = new ArrayList<>();
        actions.add(mockCommandLineAction);
        actions.add(mockEmailAction);

        this.checking(new EnhancedExpectations()
        {
            {
                allowing(mockCommandLineAction).getRuleActionType();
                this.ret(RuleActionType.COMMAND_LINE);
                allowing(mockCommandLineAction).isProcedureCallAction();
                this.retFalse();
                allowing(mockEmailAction).getRuleActionType();
                this.ret(RuleActionType.EMAIL);
                allowing(mockEmailAction).isProcedureCallAction();
                this.retFalse();
                allowing(mockProcedureCallAction).getRuleActionType();
                this.ret(RuleActionType.PROCEDURE_CALL);
                allowing(mockProcedureCallAction).isProcedureCallAction();
                this.retTrue();
            }
        });

        this.persistentDefinition.setComponent(new RuleActionsComponent(actions));
        this.persistentDefinition.setComponent(new ProcedureCallActionsComponent(CollectionUtils.createList(mockProcedureCallAction)));

        final Rule rule = this.createRule("table.key");

        final List<Severity> severitiesAll = new ArrayList<>();
        severitiesAll.add(Severity.DISABLED);
        severitiesAll.add(Severity.HIGH);
        severitiesAll.add(Severity.INFORMATION);
        severitiesAll.add(Severity.LOW);
        severitiesAll.add(Severity.MEDIUM);
        severitiesAll.add(Severity.NORMAL);

        final List<Severity> severitiesHigh = new ArrayList<>();
        severitiesHigh.add(Severity.HIGH);

        // Keyless HIGH result, the only execute argument expected.
        final RuleEvaluationResult resultHigh = new RuleEvaluationResult(rule, Severity.HIGH, 0);
        final RuleEvaluationResult resultLow = new RuleEvaluationResult(rule, Severity.LOW, new KeyPair("key0"), null,
            "low data", Double.valueOf(2.0), DataType.LONG, 0, 0.0, 0.0);

        resultHigh.getTestAccessor().setRule(rule);
        resultLow.getTestAccessor().setRule(rule);

        this.checking(new EnhancedExpectations()
        {
            {
                allowing(RuleTest.this.mockThresholdExpression).evaluate(rule);
                this.will(this.returnValue(RuleTest.this.mockThresholdColumn));
                allowing(RuleTest.this.mockKeyColumn).size();
                this.will(this.returnValue(2));

                atLeast(1).of(RuleTest.this.mockKeyColumnTimeSeries).findNearestColumn(4L);
                this.will(this.returnValue(RuleTest.this.mockKeyColumn));
                atLeast(1).of(RuleTest.this.mockThresholdColumn).size();
                this.will(this.returnValue(2));
                one(RuleTest.this.mockThresholdColumn).getDoubleValue(0);
                this.will(this.returnValue(Double.valueOf(2.2)));
                one(RuleTest.this.mockThresholdColumn).getDoubleValue(1);
                this.will(this.returnValue(Double.valueOf(6.0)));
                one(RuleTest.this.mockThresholdColumn).getDataType();
                this.will(this.returnValue(DataType.DOUBLE));
                allowing(RuleTest.this.mockThresholdColumn).getTimeStamp();
                this.will(this.returnValue(4L));
                exactly(2).of(RuleTest.this.mockKeyColumn).getValue(0);
                this.will(this.returnValue("key0"));
                exactly(2).of(RuleTest.this.mockKeyColumn).getValue(1);
                this.will(this.returnValue("key1"));

                one(RuleTest.this.mockThresholdColumn).getDataType();
                this.will(this.returnValue(DataType.LONG));
                allowing(RuleTest.this.mockThresholdColumn).isNull(1);
                this.will(this.returnValue(Boolean.FALSE));

                atLeast(1).of(RuleTest.this.mockRuleOwner).getColumnHistory(new FixedIdentifier("name","windows","table","key"),Arguments.EMPTY_ARGUMENTS);
                this.will(this.returnValue(RuleTest.this.mockKeyColumnTimeSeries));


                allowing(RuleTest.this.mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE,
                    new KeyPair("xyx", "Rule Display Name"));
                allowing(RuleTest.this.mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE,
                    new KeyPair("xyx", "Rule Display Name"));
                allowing(mockEmailAction).getExecuteMode();
                this.will(this.returnValue(ExecuteMode.ON_SEVERITY_MATCH));
                allowing(mockEmailAction).getSeverities();
                this.will(this.returnValue(severitiesAll));
                allowing(mockProcedureCallAction).getExecuteMode();
                this.will(this.returnValue(ExecuteMode.ON_SEVERITY_CHANGE));
                allowing((ProcedureCallActionConfiguration) mockProcedureCallAction).isCallPerKey();
                this.ret(Boolean.FALSE);
                allowing(mockProcedureCallAction).getSeverities();
                this.will(this.returnValue(severitiesHigh));
                allowing(RuleTest.this.mockRuleOwner).getEmailService();
                this.will(this.returnValue(ReflectLib.createNullObject(EmailService.class)));
                allowing(RuleTest.this.mockRuleOwner).getCommunicationsService();
                this.will(this.returnValue(ReflectLib.createNullObject(CommunicationsService.class)));
                allowing(RuleTest.this.mockRuleOwner).getThreadService();
                this.will(this.returnValue(ReflectLib.createNullObject(ThreadService.class)));
                allowing(RuleTest.this.mockRuleOwner).getLicenseService();
                this.ret(RuleTest.this.mockLicenseService);

                // Exactly one product check for the procedure call action during this evaluation.
                one(mockProcedureCallAction).isExecutedForProduct(RuleTest.this.mockLicenseService);
                this.will(this.returnValue(Boolean.TRUE));
                allowing(mockProcedureCallAction).makeOperationRuleKey(with(any(Rule.class)), with(any(String.class)));
                // Allowed with answer true. The other procedure call tests do not stub it.
                allowing(mockProcedureCallAction).isExecutedForRestrictedLicense();
                this.retTrue();
                allowing(mockProcedureCallAction).isExecutedSynchronously();
                this.retTrue();
                // Unlike the override and severity change tests, the procedure call here is not
                // persistent.
                allowing((ProcedureCallActionConfiguration) mockProcedureCallAction).isPersistent();
                this.retFalse();

                one(mockProcedureCallAction).execute(with(equal(resultHigh)), with(any(EmailService.class)),
                    with(any(CommunicationsService.class)), with(any(ThreadService.class)),
                    with(any(ConfigurationStore.class)));
                allowing(RuleTest.this.mockRuleOwner).clearOperationalAlarm(with(any(OperationalRuleType.class)),
                    with(any(KeyPair.class)));
                allowing(RuleTest.this.mockRuleOwner).getConfigurationStore();
                this.will(this.returnValue(RuleTest.this.mockConfigurationStore));
                allowing(RuleTest.this.mockRuleOwner).findLatestAlarm(with(any(Alarm.class)));
                this.retNull();

                this.one(RuleTest.this.mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(), withAnyBoolean(), withAnyLong());

            }
        });

        List<RuleEvaluationResult> results = rule.evaluate(this.procedureResult, 0, false);
        assertNotNull("Expected a list of results from evaluate", results);
        assertEquals("Expected 2 results in the list from evaluate;", 2, results.size());
        assertEquals("Expected first severity to be LOW;", Severity.LOW, results.get(0).getSeverity());
        assertEquals("Expected second severity to be HIGH;", Severity.HIGH, results.get(1).getSeverity());
        assertEquals("Wrong error message", "low data", results.get(0).getErrorMessage());
        assertEquals("Wrong error message", "high data", results.get(1).getErrorMessage());
        assertEquals("Wrong data value", Double.valueOf(2.0), results.get(0).getValue());
        assertEquals("Wrong data value", Double.valueOf(6.0), results.get(1).getValue());

    }

	@Test
    final public void testNoSnoozedConfig() throws ADKException {
        // Double-brace initialisation creates an anonymous ArrayList subclass filled with HIGH.
        // The following tests use the same form.
        final List<Severity> severitiesHigh = new ArrayList<Severity>() {{
            add(Severity.HIGH);
        }};
        
        List<Threshold> thresholds = new ArrayList<Threshold>() {{
        	// A single HIGH band from 5.0 to 1000.0. The value 6.0 used below falls in it.
        	add(new Threshold(Severity.HIGH, 5.0, 1000.0, "high data", true));
        }};
        
        // Expected Expectations
        ruleThresholdTestAccessor.setGuardExpression(null);
        // Range -1000 to 1000, which contains the value 6.0.
        ruleThresholdTestAccessor.setThresholdExpressionMinimum(-1000.0);
        ruleThresholdTestAccessor.setThresholdExpressionMaximum(1000.0);
        persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));
        
        final CommandLineActionConfiguration mockCommandLineAction = context.mock(CommandLineActionConfiguration.class);
    	checking(new EnhancedExpectations() {{
    		allowing(mockCommandLineAction).getRuleActionType();ret(RuleActionType.COMMAND_LINE);
    		allowing(mockCommandLineAction).isProcedureCallAction();retFalse();
    	}});
        
        List<RuleActionConfiguration> actions = new ArrayList<RuleActionConfiguration>() {{
        	add(mockCommandLineAction);
        }};
        persistentDefinition.setComponent(new RuleActionsComponent(actions));
 
        // Actual Actions
        Rule rule = createRule("table.key");
        RuleEvaluationResult resultHigh = new RuleEvaluationResult(rule, Severity.HIGH, new KeyPair("key1"), null, "high data", new Double(6.0), DataType.LONG, 0L, 0.0, 0.0);
        resultHigh.getTestAccessor().setRule(rule);
        final KeyPair key1Key = new KeyPair("key1");
        
        checking(new EnhancedExpectations() {{
        	
        	allowing(mockThresholdExpression).evaluate(rule);will(returnValue(mockThresholdColumn));
        	// One key row, matching one data row.
        	allowing(mockKeyColumn).size();will(returnValue(1));
        	
        	// Rule data fixture
        	atLeast(1).of(mockKeyColumnTimeSeries).findNearestColumn(4L);will(returnValue(mockKeyColumn));
        	atLeast(1).of(mockThresholdColumn).size();will(returnValue(1));
        	oneOf(mockThresholdColumn).getDoubleValue(0);will(returnValue(new Double(6.0)));
        	oneOf(mockThresholdColumn).getDataType();will(returnValue(DataType.DOUBLE));
        	allowing(mockThresholdColumn).getTimeStamp();will(returnValue(4L));
        	// The single key "key1" is read twice.
        	exactly(2).of(mockKeyColumn).getValue(0);will(returnValue("key1"));
        	atLeast(1).of(mockRuleOwner).getColumnHistory(
				new FixedIdentifier("name", "windows", "table", "key"),
				Arguments.EMPTY_ARGUMENTS);will(returnValue(mockKeyColumnTimeSeries));
        	                	
        	allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx", "Rule Display Name"));
        	allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE, new KeyPair("xyx", "Rule Display Name"));
            allowing(mockRuleOwner).findLatestAlarm(withAny(Alarm.class));retNull();
        	one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class),
        			withAnyBoolean(), withAnyBoolean(), withAnyLong());
        	allowing(mockCommandLineAction).getRuleActionType();ret(RuleActionType.COMMAND_LINE);
        	allowing(mockCommandLineAction).getExecuteMode();will(returnValue(ExecuteMode.ON_SEVERITY_CHANGE));
        	allowing(mockCommandLineAction).getSeverities();will(returnValue(severitiesHigh));
        	allowing(mockRuleOwner).getEmailService();will(returnValue(ReflectLib.createNullObject(EmailService.class)));
        	allowing(mockRuleOwner).getCommunicationsService();will(returnValue(ReflectLib.createNullObject(CommunicationsService.class)));
        	allowing(mockRuleOwner).getThreadService();will(returnValue(ReflectLib.createNullObject(ThreadService.class)));
        	allowing(mockCommandLineAction).isExecutedSynchronously();will(returnValue(Boolean.TRUE));
        	allowing(mockCommandLineAction).isExecutedForProduct(mockLicenseService);retTrue();
        	// The operation key for action failures on "key1" is key1Key, and clearing the
        	// action-failure alarm for it is allowed.
        	allowing(mockCommandLineAction).makeOperationRuleKey(rule, "key1");will(returnValue(key1Key));
        	allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE, key1Key);
        	allowing(mockRuleOwner).getConfigurationStore();will(returnValue(mockConfigurationStore));
        	// This repeats the allowance above.
        	allowing(mockRuleOwner).getConfigurationStore();will(returnValue(mockConfigurationStore));
            allowing(mockRuleOwner).getLicenseService();ret(mockLicenseService);
        }});
                
        // Evaluate rule with a fake a procedure result
        List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);
        assertNotNull("Expected a list of results from evaluate", results);
        assertEquals("Expected 1 result in the list from evaluate;", 1, results.size());
        assertEquals("Expected severity to be HIGH;", Severity.HIGH, results.get(0).getSeverity());
        assertEquals("Wrong error message", "high data", results.get(0).getErrorMessage());
        assertEquals("Wrong data value", new Double(6.0), results.get(0).getValue());
    }
	
	/**
	 * An empty snooze list is configured. The outcome must match testNoSnoozedConfig: one HIGH
	 * result for key1.
	 */
	@Test
    final public void testNoSnoozedActions() throws ADKException {
        final List<Severity> severitiesHigh = new ArrayList<Severity>() {{
            add(Severity.HIGH);
        }};
        
        List<Threshold> thresholds = new ArrayList<Threshold>() {{
        	add(new Threshold(Severity.HIGH, 5.0, 1000.0, "high data", true));
        }};
        
        // Expected Expectations
        ruleThresholdTestAccessor.setGuardExpression(null);
        ruleThresholdTestAccessor.setThresholdExpressionMinimum(-1000.0);
        ruleThresholdTestAccessor.setThresholdExpressionMaximum(1000.0);
        persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));
        
        final CommandLineActionConfiguration mockCommandLineAction = context.mock(CommandLineActionConfiguration.class);
    	checking(new EnhancedExpectations() {{
    		allowing(mockCommandLineAction).getRuleActionType();ret(RuleActionType.COMMAND_LINE);
    		allowing(mockCommandLineAction).isProcedureCallAction();retFalse();
    	}});
        
        List<RuleActionConfiguration> actions = new ArrayList<RuleActionConfiguration>() {{
        	add(mockCommandLineAction);
        }};
        persistentDefinition.setComponent(new RuleActionsComponent(actions));
        
        // Configure snoozes
        List<Snooze> snoozes = new ArrayList<Snooze>();
        // The component holds a list with no entries.
        RuleSnoozeComponent ruleSnoozeComponent = new RuleSnoozeComponent(snoozes);
        persistentDefinition.setComponent(ruleSnoozeComponent);
 
        Rule rule = createRule("table.key");
        RuleEvaluationResult resultHigh = new RuleEvaluationResult(rule, Severity.HIGH, new KeyPair("key1"), null, "high data", new Double(6.0), DataType.LONG, 0L, 0.0, 0.0);
        final KeyPair key1Key = new KeyPair("key1");
        resultHigh.getTestAccessor().setRule(rule);

        checking(new EnhancedExpectations() {{
        	
        	allowing(mockThresholdExpression).evaluate(rule);will(returnValue(mockThresholdColumn));
        	allowing(mockKeyColumn).size();will(returnValue(1));
        	
        	// Rule data fixture
        	atLeast(1).of(mockKeyColumnTimeSeries).findNearestColumn(4L);will(returnValue(mockKeyColumn));
        	atLeast(1).of(mockThresholdColumn).size();will(returnValue(1));
        	oneOf(mockThresholdColumn).getDoubleValue(0);will(returnValue(new Double(6.0)));
        	oneOf(mockThresholdColumn).getDataType();will(returnValue(DataType.DOUBLE));
        	allowing(mockThresholdColumn).getTimeStamp();will(returnValue(4L));
        	exactly(2).of(mockKeyColumn).getValue(0);will(returnValue("key1"));
        	atLeast(1).of(mockRuleOwner).getColumnHistory(
				new FixedIdentifier("name", "windows", "table", "key"),
				Arguments.EMPTY_ARGUMENTS);will(returnValue(mockKeyColumnTimeSeries));
        	                	
        	allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx", "Rule Display Name"));
        	allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE, new KeyPair("xyx", "Rule Display Name"));
        	allowing(mockCommandLineAction).getExecuteMode();will(returnValue(ExecuteMode.ON_SEVERITY_CHANGE));
        	allowing(mockCommandLineAction).getSeverities();will(returnValue(severitiesHigh));
        	allowing(mockRuleOwner).getEmailService();will(returnValue(ReflectLib.createNullObject(EmailService.class)));
        	allowing(mockRuleOwner).getCommunicationsService();will(returnValue(ReflectLib.createNullObject(CommunicationsService.class)));
        	allowing(mockRuleOwner).getThreadService();will(returnValue(ReflectLib.createNullObject(ThreadService.class)));
        	allowing(mockCommandLineAction).isExecutedSynchronously();will(returnValue(Boolean.TRUE));
        	allowing(mockCommandLineAction).isExecutedForProduct(mockLicenseService);retTrue();
        	allowing(mockCommandLineAction).makeOperationRuleKey(rule, "key1");will(returnValue(key1Key));
        	allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE, key1Key);
        	allowing(mockRuleOwner).getConfigurationStore();will(returnValue(mockConfigurationStore));
        	allowing(mockRuleOwner).getConfigurationStore();will(returnValue(mockConfigurationStore));
        	allowing(mockRuleOwner).getLicenseService();ret(mockLicenseService);
            // Exactly one latest-alarm lookup, for the single result.
            one(mockRuleOwner).findLatestAlarm(withAny(Alarm.class));retNull();
        	one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class),
        			withAnyBoolean(), withAnyBoolean(), withAnyLong());
        	
        }});
                
        // Evaluate rule with a fake a procedure result
        List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);
        assertNotNull("Expected a list of results from evaluate", results);
        assertEquals("Expected 1 result in the list from evaluate;", 1, results.size());
        assertEquals("Expected severity to be HIGH;", Severity.HIGH, results.get(0).getSeverity());
        assertEquals("Wrong error message", "high data", results.get(0).getErrorMessage());
        assertEquals("Wrong data value", new Double(6.0), results.get(0).getValue());
    }

    @Test
    public final void testNoSnoozedMatchingActions() 
            throws ADKException
    {
        // A snooze that ends an hour from now but names a different key, so key1 is not snoozed
        // and behaves as in the tests above.
        final List<Severity> severitiesHigh = CollectionUtils.createList(Severity.HIGH);
        final List<Threshold> thresholds = CollectionUtils.createList(new Threshold(
                        Severity.HIGH, 5.0D, 1000.0D, "high data", true));

        ruleThresholdTestAccessor.setGuardExpression(null);
        ruleThresholdTestAccessor.setThresholdExpressionMinimum(-1000.0D);
        ruleThresholdTestAccessor.setThresholdExpressionMaximum(1000.0D);
        persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));

        final CommandLineActionConfiguration mockCommandLineAction = context.mock(CommandLineActionConfiguration.class);

        checking(new EnhancedExpectations()
                {
                    {
                        allowing(mockCommandLineAction).getRuleActionType(); ret(RuleActionType.COMMAND_LINE);
                        allowing(mockCommandLineAction).isProcedureCallAction(); retFalse();
                    }
                });

        final List<RuleActionConfiguration> actions = CollectionUtils.createList(
                (RuleActionConfiguration) mockCommandLineAction);
        persistentDefinition.setComponent(new RuleActionsComponent(actions));

        // 60 × 60 × 1000 = 3,600,000 ms, one hour after the current time.
        final long futureTime = System.currentTimeMillis() + (60L * 60L * 1000L);  // one hour from now
        // Only the key string differs from testSnoozedSnoozing. Its arguments are the key, a flag,
        // the snoozing user and the end time.
        final List<Snooze> snoozes = CollectionUtils.createList(new Snooze("notMatchingKey", true, "snoozedBy1", futureTime));
        final RuleSnoozeComponent ruleSnoozeComponent = new RuleSnoozeComponent(snoozes);
        persistentDefinition.setComponent(ruleSnoozeComponent);

        final Rule rule = createRule("table.key");

        final RuleEvaluationResult resultHigh = new RuleEvaluationResult(
                rule, Severity.HIGH, new KeyPair("key1"),
                null, "high data", new Double(6.0D), DataType.LONG,
                0L, 0.0D, 0.0D);

        final KeyPair key1Key = new KeyPair("key1");
        
        resultHigh.getTestAccessor().setRule(rule);

        checking (new EnhancedExpectations()
        {{
            allowing(mockThresholdExpression).evaluate(rule); will(returnValue(mockThresholdColumn));
            allowing(mockKeyColumn).size(); will (returnValue(1));

            atLeast(1).of(mockKeyColumnTimeSeries).findNearestColumn(4L); will(returnValue(mockKeyColumn));
            atLeast(1).of(mockThresholdColumn).size(); will(returnValue(1)); 
            oneOf(mockThresholdColumn).getDoubleValue(0); will(returnValue(new Double(6.0D)));
            oneOf(mockThresholdColumn).getDataType(); will(returnValue(DataType.DOUBLE));
            allowing(mockThresholdColumn).getTimeStamp(); will(returnValue(4L));
            exactly(2).of(mockKeyColumn).getValue(0); will(returnValue("key1"));
            atLeast(1).of(mockRuleOwner).getColumnHistory(new FixedIdentifier ("name", "windows", "table", "key"), Arguments.EMPTY_ARGUMENTS); 
            will(returnValue(mockKeyColumnTimeSeries));
            allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair ("xyx", "Rule Display Name"));
            allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE, new KeyPair ("xyx", "Rule Display Name"));
            allowing(mockCommandLineAction).getExecuteMode();
            will (returnValue (ExecuteMode.ON_SEVERITY_CHANGE));
            allowing(mockCommandLineAction).getSeverities();
            will (returnValue (severitiesHigh));
            allowing(mockRuleOwner).getEmailService();
            will(returnValue(ReflectLib.createNullObject(EmailService.class)));
            allowing(mockRuleOwner).getCommunicationsService();
            will(returnValue(ReflectLib.createNullObject(CommunicationsService.class)));
            allowing(mockRuleOwner).getThreadService();
            will(returnValue(ReflectLib.createNullObject(ThreadService.class)));
            allowing(mockCommandLineAction).isExecutedSynchronously();
            will(returnValue(Boolean.TRUE));
            allowing(mockCommandLineAction).isExecutedForProduct(mockLicenseService);retTrue();
            // Operation key for "key1", as in the unsnoozed tests.
            allowing(mockCommandLineAction).makeOperationRuleKey(rule, "key1"); will(returnValue(key1Key));
            allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE, key1Key);
            allowing(mockRuleOwner).getConfigurationStore();
            will (returnValue(mockConfigurationStore));
            allowing(mockRuleOwner).getConfigurationStore();
            will (returnValue(mockConfigurationStore));
            allowing(mockRuleOwner).getLicenseService();ret(mockLicenseService);
            one(mockRuleOwner).findLatestAlarm(withAny(Alarm.class));
            retNull();
            one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(), withAnyBoolean(), withAnyLong());
        }});

        final List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);
        assertNotNull("Expected a list of results from evaluate", results);
        assertEquals("Expected 1 result in the list from evaluate;", 1, results.size());
        assertEquals("Expected severity to be HIGH;", Severity.HIGH, results.get(0).getSeverity());
        assertEquals("Wrong error message", "high data", results.get(0).getErrorMessage());
        assertEquals("Wrong data value", new Double(6.0D), results.get(0).getValue());
    }

    @Test
    public final void testSnoozedMatchingActionsInPast()
            throws ADKException
    {
        // A snooze on key1 that ended an hour ago. The expectations are the same as for an
        // unsnoozed key, and the result is still HIGH.
        final List<Severity> severitiesHigh = CollectionUtils.createList(Severity.HIGH);
        final List<Threshold> thresholds = CollectionUtils.createList(new Threshold(
                Severity.HIGH, 5.0D, 1000.0D, "high data", true));

        ruleThresholdTestAccessor.setGuardExpression(null);
        ruleThresholdTestAccessor.setThresholdExpressionMinimum(-1000.0D);
        ruleThresholdTestAccessor.setThresholdExpressionMaximum(1000.0D);
        persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));

        final CommandLineActionConfiguration mockCommandLineAction = context.mock(CommandLineActionConfiguration.class);

        checking(new EnhancedExpectations()
        {{
            allowing(mockCommandLineAction).getRuleActionType(); ret(RuleActionType.COMMAND_LINE);
            allowing(mockCommandLineAction).isProcedureCallAction(); retFalse();
        }});

        final List<RuleActionConfiguration> actions = CollectionUtils.createList(
                (RuleActionConfiguration) mockCommandLineAction);
        persistentDefinition.setComponent(new RuleActionsComponent(actions));

        // 3,600,000 ms before the current time, so the snooze end is already past.
        final long pastTime = System.currentTimeMillis() - (60L * 60L * 1000L);  // one hour ago
        final List<Snooze> snoozes = CollectionUtils.createList(new Snooze("key1", true, "snoozedBy1", pastTime));
        final RuleSnoozeComponent ruleSnoozeComponent = new RuleSnoozeComponent(snoozes);
        persistentDefinition.setComponent(ruleSnoozeComponent);

        final KeyPair key1Key = new KeyPair("key1");
        
        final Rule rule = createRule("table.key");

        final RuleEvaluationResult resultHigh = new RuleEvaluationResult(
                rule, Severity.HIGH, new KeyPair("key1"),
                null, "high data", new Double(6.0D), DataType.LONG,
                0L, 0.0D, 0.0D);
        
        resultHigh.getTestAccessor().setRule(rule);

        checking (new EnhancedExpectations()
        {{
            allowing(mockThresholdExpression).evaluate(rule); will(returnValue(mockThresholdColumn));
            allowing(mockKeyColumn).size(); will (returnValue(1));

            atLeast(1).of(mockKeyColumnTimeSeries).findNearestColumn(4L); will(returnValue(mockKeyColumn));
            atLeast(1).of(mockThresholdColumn).size(); will(returnValue(1));
            oneOf(mockThresholdColumn).getDoubleValue(0); will(returnValue(new Double(6.0D)));
            oneOf(mockThresholdColumn).getDataType(); will(returnValue(DataType.DOUBLE));
            allowing(mockThresholdColumn).getTimeStamp(); will(returnValue(4L));
            exactly(2).of(mockKeyColumn).getValue(0); will(returnValue("key1"));
            atLeast(1).of(mockRuleOwner).getColumnHistory(new FixedIdentifier ("name", "windows", "table", "key"), Arguments.EMPTY_ARGUMENTS); 
            will(returnValue(mockKeyColumnTimeSeries));
            allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair ("xyx", "Rule Display Name"));
            allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE, new KeyPair ("xyx", "Rule Display Name"));
            allowing(mockCommandLineAction).getExecuteMode();
            will (returnValue (ExecuteMode.ON_SEVERITY_CHANGE));
            allowing(mockCommandLineAction).getSeverities();
            will (returnValue (severitiesHigh));
            allowing(mockRuleOwner).getEmailService();
            will(returnValue(ReflectLib.createNullObject(EmailService.class)));
            allowing(mockRuleOwner).getCommunicationsService();
            will(returnValue(ReflectLib.createNullObject(CommunicationsService.class)));
            allowing(mockRuleOwner).getThreadService();
            will(returnValue(ReflectLib.createNullObject(ThreadService.class)));
            allowing(mockCommandLineAction).isExecutedSynchronously();
            will(returnValue(Boolean.TRUE));
            allowing(mockCommandLineAction).isExecutedForProduct(mockLicenseService);retTrue();
            allowing(mockCommandLineAction).makeOperationRuleKey(rule, "key1"); will(returnValue(key1Key));
            allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE, key1Key);
            allowing(mockRuleOwner).getConfigurationStore();
            will (returnValue(mockConfigurationStore));
            allowing(mockRuleOwner).getConfigurationStore();
            will (returnValue(mockConfigurationStore));
            allowing(mockRuleOwner).getLicenseService();ret(mockLicenseService);

            one(mockRuleOwner).findLatestAlarm(withAny(Alarm.class)); retNull();
            one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(), withAnyBoolean(), withAnyLong());
        }});

        final List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);
        assertNotNull("Expected a list of results from evaluate", results);
        assertEquals("Expected 1 result in the list from evaluate;", 1, results.size());
        assertEquals("Expected severity to be HIGH;", Severity.HIGH, results.get(0).getSeverity());
        assertEquals("Wrong error message", "high data", results.get(0).getErrorMessage());
        assertEquals("Wrong data value", new Double(6.0D), results.get(0).getValue());
    }

    @SuppressWarnings( { "serial", "synthetic-access" })
    @Test
    public final void testSnoozedSnoozing()
            throws ADKException
    {
        // key1 is snoozed for another hour. The evaluation still returns the HIGH result for key1.
        // Unlike the three tests above, no isExecutedSynchronously, makeOperationRuleKey,
        // getConfigurationStore or key-level action-failure clear is permitted here.
        final List<Severity> severitiesHigh = new ArrayList<Severity>()
        {{
            add(Severity.HIGH);
        }};

        final List<Threshold> thresholds = new ArrayList<Threshold>()
        {{
            add(new Threshold(Severity.HIGH, 5.0D, 1000.0D, "high data", true));
        }};

        ruleThresholdTestAccessor.setGuardExpression(null);
        ruleThresholdTestAccessor.setThresholdExpressionMinimum(-1000.0D);
        ruleThresholdTestAccessor.setThresholdExpressionMaximum(1000.0D);
        persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));

        final CommandLineActionConfiguration mockCommandLineAction = context.mock(CommandLineActionConfiguration.class);

        checking(new EnhancedExpectations()
                {
                    {
                        allowing(mockCommandLineAction).getRuleActionType(); ret(RuleActionType.COMMAND_LINE);
                        allowing(mockCommandLineAction).isProcedureCallAction(); retFalse();
                    }
                });

        final List<RuleActionConfiguration> actions = new ArrayList<RuleActionConfiguration>()
        {
            {
                add(mockCommandLineAction);
            }};
        persistentDefinition.setComponent(new RuleActionsComponent(actions));

        final long futureTime = System.currentTimeMillis() + (60L * 60L * 1000L);  // one hour from now
        final List<Snooze> snoozes = new ArrayList<Snooze>()
        {{
            // Key matches the data's "key1", and the end time is in the future.
            add(new Snooze("key1", true, "snoozedBy1", futureTime));
        }};
        final RuleSnoozeComponent ruleSnoozeComponent = new RuleSnoozeComponent(snoozes);
        persistentDefinition.setComponent(ruleSnoozeComponent);

        final Rule rule = createRule("table.key");

        final RuleEvaluationResult resultHigh = new RuleEvaluationResult(
                rule, Severity.HIGH, new KeyPair("key1"),
                null, "high data", new Double(6.0D), DataType.LONG,
                0L, 0.0D, 0.0D);

        resultHigh.getTestAccessor().setRule(rule);

        checking (new EnhancedExpectations()
        {{
            allowing(mockThresholdExpression).evaluate(rule); will(returnValue(mockThresholdColumn));
            allowing(mockKeyColumn).size(); will (returnValue(1));
            allowing(mockRuleOwner).getLicenseService(); ret(mockLicenseService);
            atLeast(1).of(mockKeyColumnTimeSeries).findNearestColumn(4L); will(returnValue(mockKeyColumn));
            atLeast(1).of(mockThresholdColumn).size(); will(returnValue(1));
            oneOf(mockThresholdColumn).getDoubleValue(0); will(returnValue(new Double(6.0D)));
            oneOf(mockThresholdColumn).getDataType(); will(returnValue(DataType.DOUBLE));
            allowing(mockThresholdColumn).getTimeStamp(); will(returnValue(4L));
            exactly(2).of(mockKeyColumn).getValue(0); will(returnValue("key1"));
            atLeast(1).of(mockRuleOwner).getColumnHistory(new FixedIdentifier ("name", "windows", "table", "key"), Arguments.EMPTY_ARGUMENTS); 
            will(returnValue(mockKeyColumnTimeSeries));
            allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair ("xyx", "Rule Display Name"));
            allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE, new KeyPair ("xyx", "Rule Display Name"));
            one(mockRuleOwner).findLatestAlarm(withAny(Alarm.class)); retNull();
            one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(), withAnyBoolean(), withAnyLong());
            allowing(mockCommandLineAction).getExecuteMode();
            will (returnValue (ExecuteMode.ON_SEVERITY_CHANGE));
            allowing(mockCommandLineAction).getSeverities();
            will (returnValue (severitiesHigh));
            // The product check remains allowed, but no call tied to executing the action is
            // listed.
            allowing(mockCommandLineAction).isExecutedForProduct(mockLicenseService);retTrue();
            allowing(mockRuleOwner).getEmailService();
            will(returnValue(ReflectLib.createNullObject(EmailService.class)));
            allowing(mockRuleOwner).getCommunicationsService();
            will(returnValue(ReflectLib.createNullObject(CommunicationsService.class)));
            allowing(mockRuleOwner).getThreadService();
            will(returnValue(ReflectLib.createNullObject(ThreadService.class)));
        }});

        // The result is the same as when unsnoozed: a snooze does not change severity or message.
        final List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);
        assertNotNull("Expected a list of results from evaluate", results);
        assertEquals("Expected 1 result in the list from evaluate;", 1, results.size());
        assertEquals("Expected severity to be HIGH;", Severity.HIGH, results.get(0).getSeverity());
        assertEquals("Wrong error message", "high data", results.get(0).getErrorMessage());
        assertEquals("Wrong data value", new Double(6.0D), results.get(0).getValue());
    }

  /**
   * Two evaluations of the same rule with different data. The first reads 2.2 and 6.0, giving LOW
   * and HIGH; the second reads 0.2 and 3.0, giving LOW twice. Both 0.2 and 3.0 lie in the LOW band
   * -2.0 to 5.05.
   */
  @Test
  public final void testActionsTwiceDifferentData() throws ADKException
  {
    // setup the rule
    ruleThresholdTestAccessor.setGuardExpression(null);
    ruleThresholdTestAccessor.setThresholdExpressionMinimum(-444.);
    ruleThresholdTestAccessor.setThresholdExpressionMaximum(77777.);

    final CommandLineActionConfiguration mockCommandLineAction = context.mock(CommandLineActionConfiguration.class);
    final EmailActionConfiguration mockEmailAction = context.mock(EmailActionConfiguration.class);

    checking(new EnhancedExpectations()
        {{
          allowing(mockCommandLineAction).getRuleActionType(); ret(RuleActionType.COMMAND_LINE);
          allowing(mockCommandLineAction).isProcedureCallAction(); retFalse();

          allowing(mockEmailAction).getRuleActionType(); ret(RuleActionType.EMAIL);
          allowing(mockEmailAction).isProcedureCallAction(); retFalse();
        }});

    
    List<Threshold> thresholds = new ArrayList<Threshold>();
    thresholds.add(new Threshold(Severity.LOW, -2., 5.05, "low data", true));
    thresholds.add(new Threshold(Severity.HIGH, 5.05, 77., "high data", true));
    persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));

    
    List<RuleActionConfiguration> actions = new ArrayList<RuleActionConfiguration>();
    actions.add(mockCommandLineAction);
    actions.add(mockEmailAction);
    persistentDefinition.setComponent(new RuleActionsComponent(actions));

    // One rule instance carries its state from the first evaluation into the second.
    final Rule rule = createRule("table.key");

    List<Severity> severitiesAll = new ArrayList<Severity>();
    severitiesAll.add(Severity.DISABLED);
    severitiesAll.add(Severity.HIGH);
    severitiesAll.add(Severity.INFORMATION);
    severitiesAll.add(Severity.LOW);
    severitiesAll.add(Severity.MEDIUM);
    severitiesAll.add(Severity.NORMAL);

    List<Severity> severitiesHigh  = new ArrayList<Severity>();
    severitiesHigh.add(Severity.HIGH);

    RuleEvaluationResult resultHigh6Key1 = new RuleEvaluationResult(rule, Severity.HIGH, new KeyPair("key1"),       null, "high data", new Double(6), DataType.LONG, 0, 0, 0);
    RuleEvaluationResult resultLow2Key0  = new RuleEvaluationResult(rule, Severity.LOW,  new KeyPair("key0"),       null, "low data", new Double(2), DataType.LONG, 0, 0, 0);
    RuleEvaluationResult resultLow0Key0  = new RuleEvaluationResult(rule, Severity.LOW,  new KeyPair("key0"),       null, "low data", new Double(0), DataType.LONG, 0, 0, 0);
    RuleEvaluationResult resultLow3Key1  = new RuleEvaluationResult(rule, Severity.LOW,  new KeyPair("key1"),       null, "low data", new Double(3), DataType.LONG, 0, 0, 0);
    
    resultHigh6Key1.getTestAccessor().setRule(rule);
    resultLow2Key0.getTestAccessor().setRule(rule);
    resultLow0Key0.getTestAccessor().setRule(rule);
    resultLow3Key1.getTestAccessor().setRule(rule);

    
    checking(new EnhancedExpectations()
    {{
      allowing(mockThresholdExpression).evaluate(rule);
      will(returnValue(mockThresholdColumn));

      allowing(mockKeyColumn).size(); will(returnValue(2));

      // The int 4 is widened to the long time stamp used elsewhere.
      atLeast(1).of(mockKeyColumnTimeSeries).findNearestColumn(4); will(returnValue(mockKeyColumn));

      atLeast(1).of(mockThresholdColumn).size(); will(returnValue(2));
      
      // values for the first evaluation
      oneOf(mockThresholdColumn).getDoubleValue(0); will(returnValue(new Double(2.2)));
      oneOf(mockThresholdColumn).getDoubleValue(1); will(returnValue(new Double(6.0)));

      // values for the second evaluation
      oneOf(mockThresholdColumn).getDoubleValue(0); will(returnValue(new Double(.2)));
      oneOf(mockThresholdColumn).getDoubleValue(1); will(returnValue(new Double(3.)));

      
      // Two allowances are registered for the data type; the first one listed is DOUBLE.
      allowing(mockThresholdColumn).getDataType(); will(returnValue(DataType.DOUBLE));
      allowing(mockThresholdColumn).getTimeStamp(); will(returnValue(4L));
      allowing(mockKeyColumn).getValue(0); will(returnValue("key0"));
      allowing(mockKeyColumn).getValue(1); will(returnValue("key1"));
      allowing(mockThresholdColumn).getDataType(); will(returnValue(DataType.LONG));
      allowing(mockThresholdColumn).isNull(1); will(returnValue(Boolean.FALSE));

      atLeast(1).of(mockRuleOwner).getColumnHistory(new FixedIdentifier("name", "windows", "table", "key"), Arguments.EMPTY_ARGUMENTS); will(returnValue(mockKeyColumnTimeSeries));

      allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx", "Rule Display Name"));
      allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE, new KeyPair("xyx", "Rule Display Name"));

      // Together with the second single expectation further down, alarm actions must be executed
      // exactly twice, once per evaluation.
      one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(), withAnyBoolean(), withAnyLong());

      allowing(mockEmailAction).getExecuteMode(); will(returnValue(ExecuteMode.ON_SEVERITY_MATCH));
      allowing(mockEmailAction).getSeverities(); will(returnValue(severitiesAll));

      // The command-line action's severities are not stubbed in this test.
      allowing(mockCommandLineAction).getExecuteMode(); will(returnValue(ExecuteMode.ON_SEVERITY_CHANGE));

      allowing(mockRuleOwner).getEmailService(); will(returnValue(ReflectLib.createNullObject(EmailService.class)));
      allowing(mockRuleOwner).getCommunicationsService(); will(returnValue(ReflectLib.createNullObject(CommunicationsService.class)));
      allowing(mockRuleOwner).getThreadService(); will(returnValue(ReflectLib.createNullObject(ThreadService.class)));

      allowing(mockCommandLineAction).isExecutedSynchronously(); will(returnValue(true));
      allowing(mockCommandLineAction).isExecutedForProduct(mockLicenseService); retTrue();

      allowing(mockEmailAction).isExecutedSynchronously(); will(returnValue(true));
      allowing(mockEmailAction).isExecutedForProduct(mockLicenseService); retTrue();

      allowing(mockCommandLineAction).makeOperationRuleKey(with(any(Rule.class)), with(any(String.class)));
      allowing(mockEmailAction).makeOperationRuleKey(with(any(Rule.class)), with(any(String.class)));
     
      allowing(mockRuleOwner).clearOperationalAlarm(with(any(OperationalRuleType.class)), with(any(KeyPair.class)));
      allowing(mockRuleOwner).findLatestAlarm(withAny(Alarm.class)); retNull();

      one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(), withAnyBoolean(), withAnyLong());

      allowing(mockRuleOwner).getConfigurationStore(); will(returnValue(mockConfigurationStore));
      allowing(mockRuleOwner).getConfigurationStore(); will(returnValue(mockConfigurationStore));
      allowing(mockRuleOwner).getLicenseService(); ret(mockLicenseService);
    }});

    // The asserted values are 2.0 and 6.0 after reading 2.2 and 6.0.
    List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0, false);
    assertNotNull("Expected a list of results from evaluate", results);
    assertEquals("Expected 2 results in the list from evaluate;", 2, results.size());
    assertEquals("Expected first severity to be LOW;", Severity.LOW, results.get(0).getSeverity());
    assertEquals("Expected second severity to be HIGH;", Severity.HIGH, results.get(1).getSeverity());
    assertEquals("Wrong error message", "low data", results.get(0).getErrorMessage());
    assertEquals("Wrong error message", "high data", results.get(1).getErrorMessage());
    assertEquals("Wrong data value", new Double(2.0), results.get(0).getValue());
    assertEquals("Wrong data value", new Double(6.0), results.get(1).getValue());

    // The second evaluation reports 0.0 and 3.0 after reading 0.2 and 3.0.
    results = rule.evaluate(procedureResult, 0, false);
    assertNotNull("Expected a list of results from evaluate", results);
    assertEquals("Expected 2 results in the list from evaluate;", 2, results.size());
    assertEquals("Expected first severity to be LOW;", Severity.LOW, results.get(0).getSeverity());
    assertEquals("Expected second severity to be LOW;", Severity.LOW, results.get(1).getSeverity());
    assertEquals("Wrong error message", "low data", results.get(0).getErrorMessage());
    assertEquals("Wrong error message", "low data", results.get(1).getErrorMessage());
    assertEquals("Wrong data value", new Double(0.0), results.get(0).getValue());
    assertEquals("Wrong data value", new Double(3.0), results.get(1).getValue());
  }

  /**
   * Two evaluations with identical data, 2.2 and 6.0 each time. Both must return LOW for key0 and
   * HIGH for key1, and alarm actions must be executed exactly twice.
   */
  @Test
  public final void testActionsTwiceSameData() throws ADKException
  {
    // setup the rule
    ruleThresholdTestAccessor.setGuardExpression(null);
    ruleThresholdTestAccessor.setThresholdExpressionMinimum(-444.);
    ruleThresholdTestAccessor.setThresholdExpressionMaximum(77777.);

    final CommandLineActionConfiguration mockCommandLineAction = context.mock(CommandLineActionConfiguration.class);
    final EmailActionConfiguration mockEmailAction = context.mock(EmailActionConfiguration.class);

    checking(new EnhancedExpectations()
    {{
      allowing(mockCommandLineAction).getRuleActionType(); ret(RuleActionType.COMMAND_LINE);
      allowing(mockCommandLineAction).isProcedureCallAction(); retFalse();

      allowing(mockEmailAction).getRuleActionType(); ret(RuleActionType.EMAIL);
      allowing(mockEmailAction).isProcedureCallAction(); retFalse();
    }});

    List<Threshold> thresholds = new ArrayList<Threshold>();
    thresholds.add(new Threshold(Severity.LOW, -2., 5.05, "low data", true));
    thresholds.add(new Threshold(Severity.HIGH, 5.05, 77., "high data", true));
    persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));

    List<RuleActionConfiguration> actions = new ArrayList<RuleActionConfiguration>();
    actions.add(mockCommandLineAction);
    actions.add(mockEmailAction);
    persistentDefinition.setComponent(new RuleActionsComponent(actions));

    final Rule rule = createRule("table.key");

    List<Severity> severitiesAll = new ArrayList<Severity>();
    severitiesAll.add(Severity.DISABLED);
    severitiesAll.add(Severity.HIGH);
    severitiesAll.add(Severity.INFORMATION);
    severitiesAll.add(Severity.LOW);
    severitiesAll.add(Severity.MEDIUM);
    severitiesAll.add(Severity.NORMAL);

    List<Severity> severitiesHigh = new ArrayList<Severity>();
    severitiesHigh.add(Severity.HIGH);

    RuleEvaluationResult resultHigh6Key1 = new RuleEvaluationResult(rule, Severity.HIGH, new KeyPair("key1"), null, "high data", new Double(6), DataType.LONG, 0, 0, 0);
    RuleEvaluationResult resultLow2Key0 = new RuleEvaluationResult(rule, Severity.LOW, new KeyPair("key0"), null, "low data", new Double(2), DataType.LONG, 0, 0, 0);

    resultHigh6Key1.getTestAccessor().setRule(rule);
    resultLow2Key0.getTestAccessor().setRule(rule);


    checking(new EnhancedExpectations()
    {{
      allowing(mockThresholdExpression).evaluate(rule);
      will(returnValue(mockThresholdColumn));

      allowing(mockKeyColumn).size(); will(returnValue(2));

      atLeast(1).of(mockKeyColumnTimeSeries).findNearestColumn(4); will(returnValue(mockKeyColumn));

      atLeast(1).of(mockThresholdColumn).size(); will(returnValue(2));

      // the same values for both evaluations
      oneOf(mockThresholdColumn).getDoubleValue(0); will(returnValue(new Double(2.2)));
      oneOf(mockThresholdColumn).getDoubleValue(1); will(returnValue(new Double(6.0)));

      oneOf(mockThresholdColumn).getDoubleValue(0); will(returnValue(new Double(2.2)));
      oneOf(mockThresholdColumn).getDoubleValue(1); will(returnValue(new Double(6.0)));

      allowing(mockThresholdColumn).getDataType(); will(returnValue(DataType.DOUBLE));
      allowing(mockThresholdColumn).getTimeStamp(); will(returnValue(4L));
      allowing(mockKeyColumn).getValue(0); will(returnValue("key0"));
      allowing(mockKeyColumn).getValue(1); will(returnValue("key1"));
      allowing(mockThresholdColumn).getDataType(); will(returnValue(DataType.LONG));
      allowing(mockThresholdColumn).isNull(1); will(returnValue(Boolean.FALSE));

      atLeast(1).of(mockRuleOwner).getColumnHistory(new FixedIdentifier("name", "windows", "table", "key"), Arguments.EMPTY_ARGUMENTS); will(returnValue(mockKeyColumnTimeSeries));

      allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx", "Rule Display Name"));
      allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE, new KeyPair("xyx", "Rule Display Name"));

      allowing(mockRuleOwner).getEmailService(); will(returnValue(ReflectLib.createNullObject(EmailService.class)));
      allowing(mockRuleOwner).getCommunicationsService(); will(returnValue(ReflectLib.createNullObject(CommunicationsService.class)));
      allowing(mockRuleOwner).getThreadService(); will(returnValue(ReflectLib.createNullObject(ThreadService.class)));

      allowing(mockCommandLineAction).isExecutedSynchronously(); will(returnValue(true));
      allowing(mockCommandLineAction).isExecutedForProduct(mockLicenseService); retTrue();

      allowing(mockEmailAction).isExecutedSynchronously(); will(returnValue(true));
      allowing(mockEmailAction).isExecutedForProduct(mockLicenseService); retTrue();

      allowing(mockCommandLineAction).makeOperationRuleKey(with(any(Rule.class)), with(any(String.class)));
      allowing(mockEmailAction).makeOperationRuleKey(with(any(Rule.class)), with(any(String.class)));

      allowing(mockRuleOwner).clearOperationalAlarm(with(any(OperationalRuleType.class)), with(any(KeyPair.class)));

      allowing(mockRuleOwner).getConfigurationStore(); will(returnValue(mockConfigurationStore));
      allowing(mockRuleOwner).getConfigurationStore(); will(returnValue(mockConfigurationStore));
      allowing(mockRuleOwner).getLicenseService(); ret(mockLicenseService);
      allowing(mockRuleOwner).findLatestAlarm(withAny(Alarm.class)); retNull();

      // Exactly two alarm-action calls, one per evaluation, even though nothing changes between
      // them.
      two(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(), withAnyBoolean(), withAnyLong());
    }});

    List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0, false);
    assertNotNull("Expected a list of results from evaluate", results);
    assertEquals("Expected 2 results in the list from evaluate;", 2, results.size());
    assertEquals("Expected first severity to be LOW;", Severity.LOW, results.get(0).getSeverity());
    assertEquals("Expected second severity to be HIGH;", Severity.HIGH, results.get(1).getSeverity());
    assertEquals("Wrong error message", "low data", results.get(0).getErrorMessage());
    assertEquals("Wrong error message", "high data", results.get(1).getErrorMessage());
    assertEquals("Wrong data value", new Double(2.0), results.get(0).getValue());
    assertEquals("Wrong data value", new Double(6.0), results.get(1).getValue());

    // The repeated evaluation gives the same LOW and HIGH results.
    results = rule.evaluate(procedureResult, 0, false);
    assertNotNull("Expected a list of results from evaluate", results);
    assertEquals("Expected 2 results in the list from evaluate;", 2, results.size());
    assertEquals("Expected first severity to be LOW;", Severity.LOW, results.get(0).getSeverity());
    assertEquals("Expected second severity to be HIGH;", Severity.HIGH, results.get(1).getSeverity());
    assertEquals("Wrong error message", "low data", results.get(0).getErrorMessage());
    assertEquals("Wrong error message", "high data", results.get(1).getErrorMessage());
    assertEquals("Wrong data value", new Double(2.0), results.get(0).getValue());
    assertEquals("Wrong data value", new Double(6.0), results.get(1).getValue());

  }

    /**
     * A subclass with no behaviour of its own. testEquals uses it to show that equals returns
     * false for a subclass instance built from the same definition and owner.
     */
    private static class ExtendedRule extends Rule {
        public ExtendedRule(RuntimeDefinition pRuntimeDefinition, RuleOwner pRuleOwner) throws ExpressionException {
            super(pRuntimeDefinition, pRuleOwner);
        }
    }


    /**
     * Three evaluations with one persistent procedure call action that runs on severity change for
     * HIGH, MEDIUM and LOW. 7 and 6 give MEDIUM and run the call once. 0 and 0 give NORMAL, stop
     * the procedure and run no call. 7 and 8 give MEDIUM again and run the call a second time.
     */
    @Test
    public final void testSeverityChangeActions() throws ADKException {
        ruleThresholdTestAccessor.setGuardExpression(null);
        ruleThresholdTestAccessor.setThresholdExpressionMinimum(-444.0);
        ruleThresholdTestAccessor.setThresholdExpressionMaximum(77777.0);
        List<Threshold> thresholds = new ArrayList<Threshold>();
        thresholds.add(new Threshold(Severity.LOW, 2.0, 5.05, "low data", true));
        thresholds.add(new Threshold(Severity.MEDIUM, 5.05, 77.0, "medium data", true));
        persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));

        final RuleActionConfiguration mockProcedureCallAction = context.mock(ProcedureCallActionConfiguration.class);
        // The path the action reports as its procedure; the owner must be told this procedure
        // stopped when the rule returns to NORMAL.
        final DefinitionPath procedureDefinitionPath = new DefinitionPath("/AGENT/MONITORED_ENTITY=name/PACKAGE=windows/PROCEDURE=xyx");
        checking(new EnhancedExpectations() {
            {
                allowing(mockProcedureCallAction).getRuleActionType();
                ret(RuleActionType.PROCEDURE_CALL);
                allowing(mockProcedureCallAction).isProcedureCallAction();
                retTrue();
                allowing((ProcedureCallActionConfiguration) mockProcedureCallAction).isPersistent();
                retTrue();
            }
        });
        persistentDefinition.setComponent(new RuleActionsComponent());
        persistentDefinition.setComponent(new
                ProcedureCallActionsComponent(CollectionUtils.createList(mockProcedureCallAction)));

        final Rule rule = createRule("table.key");

        List<Severity> severities = new ArrayList<Severity>();
        severities.add(Severity.HIGH);
        severities.add(Severity.MEDIUM);
        severities.add(Severity.LOW);
        // Keyless MEDIUM result expected as the execute argument in both MEDIUM evaluations.
        final RuleEvaluationResult resultMedium = new RuleEvaluationResult(rule, Severity.MEDIUM, 0L);
        final RuleEvaluationResult resultLow = new RuleEvaluationResult(rule, Severity.LOW, 0L);
        resultMedium.getTestAccessor().setRule(rule);
        resultLow.getTestAccessor().setRule(rule);

        checking(new EnhancedExpectations() {
            {
                allowing(mockThresholdExpression).evaluate(rule); will(returnValue(mockThresholdColumn));
                allowing(mockKeyColumn).size(); will(returnValue(2));
                atLeast(1).of(mockKeyColumnTimeSeries).findNearestColumn(4); will(returnValue(mockKeyColumn));
                atLeast(1).of(mockThresholdColumn).size(); will(returnValue(2));

                // Both 7 and 6 lie in the MEDIUM band 5.05 to 77.0, so both keys are MEDIUM.
                one(mockThresholdColumn).getDoubleValue(0); will(returnValue(new Double(7)));
                one(mockThresholdColumn).getDoubleValue(1); will(returnValue(new Double(6)));
                one(mockThresholdColumn).getDataType(); will(returnValue(DataType.DOUBLE));
                allowing(mockThresholdColumn).getTimeStamp(); will(returnValue(4L));
                exactly(2).of(mockKeyColumn).getValue(0); will(returnValue("key0"));
                exactly(2).of(mockKeyColumn).getValue(1); will(returnValue("key1"));
                one(mockThresholdColumn).getDataType(); will(returnValue(DataType.LONG));
                allowing(mockThresholdColumn).isNull(1); will(returnValue(false));

                // this is for obtaining the history of results (if any exists)
                atLeast(1).of(mockRuleOwner).getColumnHistory(new FixedIdentifier("name", "windows", "table", "key"), Arguments.EMPTY_ARGUMENTS);
                will(returnValue(
                    mockKeyColumnTimeSeries));

                allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx", "Rule Display Name"));
                allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE, new KeyPair("xyx", "Rule Display Name"));

                // one alarm action execution for MEDIUM
                one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class),
                    withAnyBoolean(), withAnyBoolean(), withAnyLong());

                // expectations for action (not per key, severity change)
                allowing(mockProcedureCallAction).getExecuteMode(); will(returnValue(ExecuteMode.ON_SEVERITY_CHANGE));
                allowing((ProcedureCallActionConfiguration) mockProcedureCallAction).isCallPerKey(); ret(Boolean.FALSE);
                allowing(mockProcedureCallAction).getSeverities(); will(returnValue(severities));


                allowing(mockRuleOwner).getEmailService(); will(returnValue(ReflectLib.createNullObject(EmailService.class)));
                allowing(mockRuleOwner).getCommunicationsService(); will(returnValue(ReflectLib.createNullObject(CommunicationsService.class)));
                allowing(mockRuleOwner).getThreadService(); will(returnValue(ReflectLib.createNullObject(ThreadService.class)));
                allowing(mockRuleOwner).getLicenseService(); ret(mockLicenseService);
                allowing(mockProcedureCallAction).getRuleActionType(); ret(RuleActionType.COMMAND_LINE);
                allowing(mockProcedureCallAction).isExecutedSynchronously(); will(returnValue(Boolean.TRUE));
                allowing(mockProcedureCallAction).isExecutedForProduct(mockLicenseService); will(returnValue(Boolean.TRUE));
                allowing(mockProcedureCallAction).makeOperationRuleKey(with(any(Rule.class)), with(any(String.class)));
                // First execution for MEDIUM after no earlier severity.
                one(mockProcedureCallAction).execute(with(equal(resultMedium)), with(any(EmailService.class)), with(any(CommunicationsService.class)), with(any(ThreadService.class)), with(any(ConfigurationStore.class)));
                allowing(mockRuleOwner).clearOperationalAlarm(with(any(OperationalRuleType.class)), with(any(KeyPair.class)));

                allowing(mockRuleOwner).getConfigurationStore(); will(returnValue(mockConfigurationStore));
                allowing(mockRuleOwner).findLatestAlarm(withAny(Alarm.class)); retNull();
            }
        });  // checking

        List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);
        assertNotNull("Expected a list of results from evaluate", results);
        assertEquals("Expected 2 results in the list from evaluate;", 2, results.size());
        assertEquals("Expected first severity to be MEDIUM;", Severity.MEDIUM, results.get(0).getSeverity());
        assertEquals("Expected second severity to be MEDIUM;", Severity.MEDIUM, results.get(1).getSeverity());
        assertEquals("Wrong error message", "medium data", results.get(0).getErrorMessage());
        assertEquals("Wrong error message", "medium data", results.get(1).getErrorMessage());
        assertEquals("Wrong data value", new Double(7), results.get(0).getValue());
        assertEquals("Wrong data value", new Double(6), results.get(1).getValue());

        checking(new EnhancedExpectations() {
            {
                // 0 is below the LOW band's 2.0 lower bound, so both keys drop to NORMAL.
                one(mockThresholdColumn).getDoubleValue(0); will(returnValue(new Double(0)));
                one(mockThresholdColumn).getDoubleValue(1); will(returnValue(new Double(0)));
                one(mockThresholdColumn).getDataType(); will(returnValue(DataType.DOUBLE));
                allowing(mockThresholdColumn).getTimeStamp(); will(returnValue(6L));
                exactly(2).of(mockKeyColumn).getValue(0); will(returnValue("key0"));
                exactly(2).of(mockKeyColumn).getValue(1); will(returnValue("key1"));
                one(mockThresholdColumn).getDataType(); will(returnValue(DataType.LONG));
                allowing(mockThresholdColumn).isNull(1); will(returnValue(false));

                // NORMAL alarm action executed
                one((ProcedureCallActionConfiguration) mockProcedureCallAction).getProcedureDefinitionPath(); ret(procedureDefinitionPath);
                one((ProcedureCallActionConfiguration) mockProcedureCallAction).getArguments(); ret(Arguments.EMPTY_ARGUMENTS);
                // Arguments: path, empty arguments, -1 and the reason text "stopped by rule".
                one(mockRuleOwner).procedureStopped(procedureDefinitionPath, Arguments.EMPTY_ARGUMENTS, -1, "stopped by rule");
                one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class),
                    withAnyBoolean(), withAnyBoolean(), withAnyLong());

            }
        });  // checking

        results = rule.evaluate(procedureResult, 0L, false);
        assertNotNull("Expected a list of results from evaluate", results);
        assertEquals("Expected 2 results in the list from evaluate;", 2, results.size());
        assertEquals("Expected first severity to be NORMAL;", Severity.NORMAL, results.get(0).getSeverity());
        assertEquals("Expected second severity to be NORMAL;", Severity.NORMAL, results.get(1).getSeverity());
        assertEquals("Wrong data value", new Double(0), results.get(0).getValue());
        assertEquals("Wrong data value", new Double(0), results.get(1).getValue());

        checking(new EnhancedExpectations() {
            {
                // 7 and 8 are both MEDIUM again, a change from NORMAL, so the procedure call runs
                // a second time.
                one(mockThresholdColumn).getDoubleValue(0); will(returnValue(new Double(7)));
                one(mockThresholdColumn).getDoubleValue(1); will(returnValue(new Double(8)));
                one(mockThresholdColumn).getDataType(); will(returnValue(DataType.DOUBLE));
                allowing(mockThresholdColumn).getTimeStamp(); will(returnValue(8L));
                exactly(2).of(mockKeyColumn).getValue(0); will(returnValue("key0"));
                exactly(2).of(mockKeyColumn).getValue(1); will(returnValue("key1"));
                one(mockThresholdColumn).getDataType(); will(returnValue(DataType.LONG));
                allowing(mockThresholdColumn).isNull(1); will(returnValue(false));

                // one alarm action execution for MEDIUM
                one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class),
                    withAnyBoolean(), withAnyBoolean(), withAnyLong());

                one(mockProcedureCallAction).execute(with(equal(resultMedium)), with(any(EmailService.class)), with(any(CommunicationsService.class)), with(any(ThreadService.class)), with(any(ConfigurationStore.class)));
            }
        });  // checking
        results = rule.evaluate(procedureResult, 0L, false);
        assertNotNull("Expected a list of results from evaluate", results);
        assertEquals("Expected 2 results in the list from evaluate;", 2, results.size());
        assertEquals("Expected first severity to be MEDIUM;", Severity.MEDIUM, results.get(0).getSeverity());
        assertEquals("Expected second severity to be MEDIUM;", Severity.MEDIUM, results.get(1).getSeverity());
        assertEquals("Wrong data value", new Double(7), results.get(0).getValue());
        assertEquals("Wrong data value", new Double(8), results.get(1).getValue());
    } // testSeverityChangeActions



    @Test
    public void testHashCode() throws ADKException {
        // Requires only a non-zero hash code.
        Rule rule = createRule();

        assertTrue("Wrong hashcode;", rule.hashCode() != 0);
    } // testHashCode



    @Test
    public void testEquals() throws ADKException {
        // Built keyed on "table.column". The comparisons cover null, the same instance, a subclass
        // instance from the same definition, and a rule at another entity path.
        Rule rule = createRule("table.column");

        assertFalse("Expected equals() to return false for comparision to null", rule.equals(null));

        assertTrue("Expected equals() to return true for comparision to itself", rule.equals(rule));

        // Same definition and owner, but the runtime class differs, and equals must return false.
        assertFalse("Expected equals() to return false for comparision to subclass", rule.equals(
                new ExtendedRule(new RuleDefinition(persistentDefinition), mockRuleOwner)));

        // Differs from the rule under test only in the entity segment "other". Rule name and
        // display name are the same, so equality depends on more than those two.
        PersistentDefinition otherPersistentDefinition = new
                PersistentDefinition(new DefinitionPath("/AGENT/MONITORED_ENTITY=other/PACKAGE=windows/RULE=xyx"));
        otherPersistentDefinition.setComponent(ruleContentComponent);
        otherPersistentDefinition.setComponent(new RuleThresholdsComponent());
        otherPersistentDefinition.setDisplayName("Rule Display Name");
        // Built directly, not through createRule, with the shared content component and an empty
        // thresholds component.
        Rule other = new Rule(new RuleDefinition(otherPersistentDefinition), mockRuleOwner);
        assertFalse("Expected equals() to return false for comparision to other", rule.equals(other));

    } // testEquals



    @Test
    public void testExecuteProcedure() throws ADKException {
        // The call must be delegated to the owner exactly once. The owner receives the same
        // arguments with false and Failure.IS_NOISY added after the Boolean, and false again at
        // the end.
        Rule rule = createRule();

        checking(new EnhancedExpectations() {
            {
                one(mockRuleOwner).executeProcedure(meDefinitionPath, Arguments.EMPTY_ARGUMENTS, 0, Boolean.TRUE, false, Failure.IS_NOISY, RateReExecution.DISALLOWED, false);
            }
        });

        // Six arguments here turn into eight at the owner, as listed above.
        rule.executeProcedure(meDefinitionPath, Arguments.EMPTY_ARGUMENTS, 0, Boolean.TRUE, RateReExecution.DISALLOWED, false);
    } // testExecuteProcedure



    @Test
    public final void testBooleanRuleUnkeyed() throws ADKException {
        // A boolean rule without a key. Its expression is created as "xyx_boolean" with text
        // "true". A true value gives one HIGH result with "boolean message" and the value 1.0.
        final Expression booleanExpression = mock(Expression.class, "BooleanExpression");
        final Column booleanColumn = mock(Column.class, "BooleanColumn");
        checking(new EnhancedExpectations() {
            {
                // ctor code
                allowing(mockExpressionCreator).createExpression("xyx_boolean", "name", "windows"); will(returnValue(booleanExpression));
                allowing(booleanExpression).setExpressionText("true");
            }
        });  // checking

        // Replaces the content component with a BOOLEAN one before the rule is built.
        Rule rule = createBooleanRule(null);

        checking(new EnhancedExpectations() {
            {
                allowing(booleanExpression).evaluate(rule);
                will(returnValue(booleanColumn)); // boolean = true -> alarm
                allowing(booleanColumn).size(); will(returnValue(new Integer(1)));
                allowing(booleanColumn).getBooleanValue(0); will(returnValue(true));

                allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx", "Rule Display Name"));
                // Exactly one latest-alarm lookup, for the single HIGH result.
                one(mockRuleOwner).findLatestAlarm(withAny(Alarm.class)); retNull();

                // action execution for boolean rule is unkeyed
                one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class),
                    withAnyBoolean(), withAnyBoolean(), withAnyLong());
            }
        });  // checking

        List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);
        assertNotNull("Expected a list of results from evaluate", results);
        assertEquals("Expected 1 result in the list from evaluate;", 1, results.size());
        assertEquals("Expected severity to be HIGH;", Severity.HIGH, results.get(0).getSeverity());
        assertEquals("Wrong error message", "boolean message", results.get(0).getErrorMessage());
        // true is reported as the numeric value 1.0.
        assertEquals("Wrong data value", new Double(1), results.get(0).getValue());
    } // testBooleanRuleUnkeyed



    @Test
    public final void testBooleanRuleUnkeyed2() throws ADKException {
        // Same boolean rule, but the expression is false. The result is NORMAL with a null message
        // and the value 0.0; a NORMAL threshold result elsewhere has an empty message instead.
        final Expression booleanExpression = mock(Expression.class, "BooleanExpression");
        final Column booleanColumn = mock(Column.class, "BooleanColumn");
        checking(new EnhancedExpectations() {
            {
                // ctor code
                allowing(mockExpressionCreator).createExpression("xyx_boolean", "name", "windows"); will(returnValue(booleanExpression));
                allowing(booleanExpression).setExpressionText("true");
            }
        });  // checking

        Rule rule = createBooleanRule(null);

        checking(new EnhancedExpectations() {
            {
                allowing(booleanExpression).evaluate(rule);
                will(returnValue(booleanColumn)); // boolean = false -> no alarm
                allowing(booleanColumn).size(); will(returnValue(new Integer(1)));
                allowing(booleanColumn).getBooleanValue(0); will(returnValue(false));

                allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx", "Rule Display Name"));
                // Here the latest-alarm lookup is allowed, not counted.
                allowing(mockRuleOwner).findLatestAlarm(withAny(Alarm.class)); retNull();

                // action execution for boolean rule is unkeyed
                one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class),
                    withAnyBoolean(), withAnyBoolean(), withAnyLong());
            }
        });  // checking

        List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);
        assertNotNull("Expected a list of results from evaluate", results);
        assertEquals("Expected 1 result in the list from evaluate;", 1, results.size());
        assertEquals("Expected severity to be NORMAL;", Severity.NORMAL, results.get(0).getSeverity());
        assertEquals("Wrong error message", null, results.get(0).getErrorMessage());
        assertEquals("Wrong data value", new Double(0), results.get(0).getValue());
    } // testBooleanRuleUnkeyed2

    // Tests for boolean keyed data

    @Test
    public final void testBooleanRuleKeyed() throws ADKException
    {
        // A keyed boolean rule. The key column is found through the history at the expression's
        // time stamp 4, and key1 with a true value gets the default HIGH threshold.
        final Expression booleanExpression = mock(Expression.class, "BooleanExpression");
        final Column booleanColumn = mock(Column.class, "BooleanColumn");

        checking(new EnhancedExpectations()
        {
            {
                allowing(mockExpressionCreator).createExpression("xyx_boolean", "name", "windows"); will(returnValue(booleanExpression));
                allowing(booleanExpression).setExpressionText("true");
            }
        });

        Rule rule = createBooleanRule("table.key");
        // createBooleanRule has already marked this component keyed, so this call changes nothing
        // the rule depends on.
        ruleContentComponent.getTestAccessor().setIsKeyed(true);

        checking(new EnhancedExpectations()
        {
            {
                allowing(booleanExpression).evaluate(rule); will(returnValue(booleanColumn));
                allowing(booleanColumn).size(); will(returnValue(new Integer(1)));
                allowing(booleanColumn).getBooleanValue(0); will(returnValue(Boolean.TRUE));
                atLeast(1).of(mockRuleOwner).getColumnHistory(new FixedIdentifier("name", "windows", "table", "key"), Arguments.EMPTY_ARGUMENTS); will(returnValue(mockKeyColumnTimeSeries));
                oneOf(booleanColumn).getTimeStamp(); will(returnValue(4L));
                // The boolean column's time stamp drives the key lookup, as the guard or data time
                // stamp does in the threshold tests.
                oneOf(mockKeyColumnTimeSeries).findNearestColumn(4L); will(returnValue(mockKeyColumn));
                atLeast(1).of(mockKeyColumn).size(); will(returnValue(1));
                exactly(2).of(mockKeyColumn).getValue(0); will(returnValue("key1"));
                allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx", "Rule Display Name"));
                one(mockRuleOwner).findLatestAlarm(withAny(Alarm.class)); retNull();
                one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(), withAnyBoolean(), withAnyLong());
            }
        });

        List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);
        assertNotNull("Expected a list of results from evaluate", results);
        assertEquals("Expected 1 result in the list from evaluate;", 1, results.size());
        assertEquals("Expected severity to be HIGH;", Severity.HIGH, results.get(0).getSeverity());
        assertEquals("Wrong error message", "boolean message", results.get(0).getErrorMessage());
        assertEquals("Wrong data value", new Double(1), results.get(0).getValue());
    }

    @Test
    public final void testBooleanRuleKeyed2() throws ADKException
    {
        // A per-key threshold list for "key1" with MEDIUM and "key1 message" takes precedence over
        // the default HIGH threshold when key1's value is true.
        final Expression booleanExpression = mock(Expression.class, "BooleanExpression");
        final Column booleanColumn = mock(Column.class, "BooleanColumn");

        checking(new EnhancedExpectations()
        {
            {
                allowing(mockExpressionCreator).createExpression("xyx_boolean", "name", "windows"); will(returnValue(booleanExpression));
                allowing(booleanExpression).setExpressionText("true");
            }
        });

        List<Threshold> defaultThresholds = new ArrayList<Threshold>();
        defaultThresholds.add(new Threshold(Severity.HIGH, 0.0, 0.0, "boolean message", true));    // boolean definition: threshold is "true" (default), Severity.HIGH

        // Maps a raw key value to its own threshold list.
        Map<String, List<Threshold>> keyedThresholds = new HashMap<String, List<Threshold>>();

        List<Threshold> key1Thresholds = new ArrayList<Threshold>();
        key1Thresholds.add(new Threshold(Severity.MEDIUM, 0.0, 0.0, "key1 message", true));     // keyed definition: threshold is "true" , Severity.MEDIUM
        keyedThresholds.put("key1", key1Thresholds);

        // The keyed map goes into a RuleThresholdsComponent alongside the defaults before the rule
        // is built.
        Rule rule = createBooleanRuleWithKeyedThresholds("table.key", defaultThresholds, keyedThresholds);

        checking(new EnhancedExpectations()
        {
            {
                allowing(booleanExpression).evaluate(rule); will(returnValue(booleanColumn));
                allowing(booleanColumn).size(); will(returnValue(new Integer(1)));
                allowing(booleanColumn).getBooleanValue(0); will(returnValue(Boolean.TRUE));
                atLeast(1).of(mockRuleOwner).getColumnHistory(new FixedIdentifier("name", "windows", "table", "key"), Arguments.EMPTY_ARGUMENTS); will(returnValue(mockKeyColumnTimeSeries));
                oneOf(booleanColumn).getTimeStamp(); will(returnValue(4L));
                oneOf(mockKeyColumnTimeSeries).findNearestColumn(4L); will(returnValue(mockKeyColumn));
                atLeast(1).of(mockKeyColumn).size(); will(returnValue(1));
                exactly(2).of(mockKeyColumn).getValue(0); will(returnValue("key1"));
                allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx", "Rule Display Name"));
                one(mockRuleOwner).findLatestAlarm(withAny(Alarm.class)); retNull();
                one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(), withAnyBoolean(), withAnyLong());
            }
        });

        List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);
        assertNotNull("Expected a list of results from evaluate", results);
        assertEquals("Expected 1 result in the list from evaluate;", 1, results.size());
        assertEquals("Expected severity to be MEDIUM;", Severity.MEDIUM, results.get(0).getSeverity());
        assertEquals("Wrong error message", "key1 message", results.get(0).getErrorMessage());
        assertEquals("Wrong data value", new Double(1), results.get(0).getValue());
    }

    @Test
    public final void testBooleanRuleKeyed3() throws ADKException
    {
        // key1's own threshold is NORMAL and the value is false. The result is NORMAL with a null
        // message and the value 0.0.
        final Expression booleanExpression = mock(Expression.class, "BooleanExpression");
        final Column booleanColumn = mock(Column.class, "BooleanColumn");

        checking(new EnhancedExpectations()
        {
            {
                allowing(mockExpressionCreator).createExpression("xyx_boolean", "name", "windows"); will(returnValue(booleanExpression));
                allowing(booleanExpression).setExpressionText("true");
            }
        });

        List<Threshold> defaultThresholds = new ArrayList<Threshold>();
        defaultThresholds.add(new Threshold(Severity.HIGH, 0.0, 0.0, "boolean message", true));    // boolean definition: threshold is "true" (default), Severity.HIGH

        Map<String, List<Threshold>> keyedThresholds = new HashMap<String, List<Threshold>>();

        List<Threshold> key1Thresholds = new ArrayList<Threshold>();
        key1Thresholds.add(new Threshold(Severity.NORMAL, 0.0, 0.0, "key1 message", true));
        keyedThresholds.put("key1", key1Thresholds);

        Rule rule = createBooleanRuleWithKeyedThresholds("table.key", defaultThresholds, keyedThresholds);

        checking(new EnhancedExpectations()
        {
            {
                allowing(booleanExpression).evaluate(rule); will(returnValue(booleanColumn));
                allowing(booleanColumn).size(); will(returnValue(new Integer(1)));
                allowing(booleanColumn).getBooleanValue(0); will(returnValue(Boolean.FALSE));
                atLeast(1).of(mockRuleOwner).getColumnHistory(new FixedIdentifier("name", "windows", "table", "key"), Arguments.EMPTY_ARGUMENTS); will(returnValue(mockKeyColumnTimeSeries));
                oneOf(booleanColumn).getTimeStamp(); will(returnValue(4L));
                oneOf(mockKeyColumnTimeSeries).findNearestColumn(4L); will(returnValue(mockKeyColumn));
                atLeast(1).of(mockKeyColumn).size(); will(returnValue(1));
                exactly(2).of(mockKeyColumn).getValue(0); will(returnValue("key1"));
                allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx", "Rule Display Name"));
                one(mockRuleOwner).findLatestAlarm(withAny(Alarm.class)); retNull();
                one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(), withAnyBoolean(), withAnyLong());
            }
        });

        List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);
        assertNotNull("Expected a list of results from evaluate", results);
        assertEquals("Expected 1 result in the list from evaluate;", 1, results.size());
        assertEquals("Expected severity to be MEDIUM;", Severity.NORMAL, results.get(0).getSeverity());
        assertEquals("Wrong error message", null, results.get(0).getErrorMessage());
        assertEquals("Wrong data value", new Double(0), results.get(0).getValue());
    }

    // Helper methods

    private void createBooleanRuleComponents(String keyColumnName) throws ADKException
    {
        // Content component for a BOOLEAN rule with help text "Help" and mode ON_SEVERITY_MATCH.
        // It replaces the field, so createRule's setIsKeyed then reaches this new instance.
        // ruleContentTestAccessor still belongs to the component made in setup.
        ruleContentComponent = new RuleContentComponent(RuleType.BOOLEAN, "Help", ExecuteMode.ON_SEVERITY_MATCH, false, false, null, false, null, null, null, null, null, null, null, false);
        if (keyColumnName != null)
        {
            ruleContentComponent.getTestAccessor().setIsKeyed(true);
            // Only the raw key column name is stubbed here. createRule adds the same allowance
            // plus the pretty name.
            checking(new EnhancedExpectations() {{ allowing(mockRuleOwner).getKeyColumnName(); will(returnValue(keyColumnName)); }});
        }
        persistentDefinition.setComponent(ruleContentComponent);

        // The boolean expression text "true" matches the setExpressionText("true") allowance each
        // boolean test registers.
        ruleBooleanContentComponent = new RuleBooleanContentComponent("true");
        persistentDefinition.setComponent(ruleBooleanContentComponent);
    }

    /**
     * Builds the boolean components, then a thresholds component holding both the default list and
     * the per-key map, then the rule.
     */
    private Rule createBooleanRuleWithKeyedThresholds(String keyColumnName, List<Threshold> thresholds, Map<String, List<Threshold>> keyedThresholds) throws ADKException
    {
        createBooleanRuleComponents(keyColumnName);

        persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds, keyedThresholds));

        return createRule(keyColumnName);
    }

    /**
     * Builds the boolean components plus one default HIGH threshold with "boolean message", then
     * the rule; the boolean tests assert that message for a true value.
     */
    private Rule createBooleanRule(String keyColumnName) throws ADKException
    {
        createBooleanRuleComponents(keyColumnName);

        List<Threshold> thresholds = new ArrayList<Threshold>();
        thresholds.add(new Threshold(Severity.HIGH, 0.0, 0.0, "boolean message", true));    // boolean definition: threshold is "true" (default), Severity.HIGH
        persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));

        return createRule(keyColumnName);
    }

    /**
     * Hamcrest factory method that wraps the given alarm in an AlarmMatcher.
     */
    @Factory
    public static Matcher<Alarm> alarmEquals(Alarm pAlarm)
    {
        return new AlarmMatcher(pAlarm);
    }
}
