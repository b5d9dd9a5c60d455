package test.quest.adk.runtime.rule;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.RuleAcknowledgementComponent;
import com.raldaro.adk.configuration.component.RuleActionConfiguration;
import com.raldaro.adk.configuration.component.RuleActionsComponent;
import com.raldaro.adk.configuration.component.RuleBooleanContentComponent;
import com.raldaro.adk.configuration.component.RuleContentComponent;
import com.raldaro.adk.configuration.component.RuleEnabledComponent;
import com.raldaro.adk.configuration.component.RuleExclusionsComponent;
import com.raldaro.adk.configuration.component.RuleOperationalContentComponent;
import com.raldaro.adk.configuration.component.RuleSnoozeComponent;
import com.raldaro.adk.configuration.component.RuleThresholdContentComponent;
import com.raldaro.adk.configuration.component.RuleThresholdsComponent;
import com.raldaro.adk.configuration.component.Threshold;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.expression.Expression;
import com.raldaro.adk.data.expression.ExpressionCreator;
import com.raldaro.adk.data.expression.ExpressionException;
import com.raldaro.adk.data.expression.ExpressionFactory;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.QueryOwner;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleDefinition;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.runtime.rule.action.RuleActionType;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.runtime.service.email.EmailService;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.util.Filter;
import com.raldaro.adk.util.collection.CollectionUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * Exercises Rule against jMock doubles of its owner, data service and expression creator; each
 * test must declare every owner call it makes, or the mock fails the test.
 */
public class RuleTest extends MockBaseClass
{
	private RuleOwner mockRuleOwner;
	private DataService mockDataService;
	private DefinitionPath ruleDefinitionPath;
	private Expression mockGuardExpression;
	private Expression mockThresholdExpression;
	private RuleContentComponent ruleContentComponent;
	private RuleContentComponent.TestAccessor ruleContentTestAccessor;
	private RuleThresholdContentComponent ruleThresholdContentComponent;
	private RuleThresholdContentComponent.TestAccessor ruleThresholdTestAccessor;
	private Column mockGuardColumn;
	private Column mockKeyColumn;
	private Column mockThresholdColumn;
	private LicenseService mockLicenseService;
	private PersistentDefinition persistentDefinition;
	private ColumnHistory mockGuardColumnTimeSeries;
	private ColumnHistory mockKeyColumnTimeSeries;
	private ExpressionCreator mockExpressionCreator;
	private DefinitionPath meDefinitionPath = new DefinitionPath("/AGENT/MONITORED_ENTITY=name");
	/**
	 * Same path as ruleDefinitionPath, kept separate so clearAllAlarms is matched by value rather
	 * than by reference.
	 */
	private DefinitionPath meRuleDefinitionPath = new DefinitionPath("/AGENT/MONITORED_ENTITY=name/PACKAGE=windows/RULE=xyx");
	private ProcedureResult mockProcedureResult;
	private Identifier tableIdentifier = new FixedIdentifier("name", "windows", "table");
	private RuleBooleanContentComponent ruleBooleanContentComponent;
	private ConfigurationStore mockConfigurationStore;
	private final QueryOwner queryOwner = mock(QueryOwner.class);
	private ProcedureResult procedureResult;

	@Before
	public void setup() throws ADKException
	{
		mockGuardColumn = (Column) context.mock(Column.class, "GuardColumn");
		mockThresholdColumn = (Column) context.mock(Column.class, "ThresholdColumn");
		mockKeyColumn = (Column) context.mock(Column.class, "KeyColumn");
		mockGuardExpression = (Expression) context.mock(Expression.class, "GuardExpression");
		mockThresholdExpression = (Expression) context.mock(Expression.class, "ThresholdExpression");
		mockRuleOwner = (RuleOwner) context.mock(RuleOwner.class);
		mockDataService = (DataService) context.mock(DataService.class);
		mockGuardColumnTimeSeries = (ColumnHistory) context.mock(ColumnHistory.class, "GuardColumnTimeSeries");
		mockKeyColumnTimeSeries = (ColumnHistory) context.mock(ColumnHistory.class, "KeyColumnTimeSeries");
		mockExpressionCreator = (ExpressionCreator) context.mock(ExpressionCreator.class);
		mockProcedureResult = (ProcedureResult) context.mock(ProcedureResult.class);
		mockConfigurationStore = (ConfigurationStore) context.mock(ConfigurationStore.class);
		mockLicenseService = mock(LicenseService.class);

		// ExpressionFactory holds static state, so these mocks stay in force for every later test
		// in the JVM until tearDown restores the default creator.
		ExpressionFactory.getInstance().setDataService(mockDataService);
		ExpressionFactory.setExpressionCreator(mockExpressionCreator);

		ruleDefinitionPath = new DefinitionPath("/AGENT/MONITORED_ENTITY=name/PACKAGE=windows/RULE=xyx");
		ruleContentComponent = new RuleContentComponent();
		persistentDefinition = new PersistentDefinition(ruleDefinitionPath);
		ruleThresholdContentComponent = new RuleThresholdContentComponent();
		persistentDefinition.setComponent(ruleContentComponent);
		persistentDefinition.setComponent(ruleThresholdContentComponent);
		persistentDefinition.setComponent(new RuleEnabledComponent(true));
		persistentDefinition.setDisplayName("Rule Display Name");

		List<Threshold> thresholds = new ArrayList<Threshold>();
		// LOW covers 0.0 to 5.05 and HIGH covers 5.05 to 77.0; the value 1.0 stubbed in the tests
		// falls inside the LOW range.
		thresholds.add(new Threshold(Severity.LOW, 0.0, 5.05, "low data", true));
		thresholds.add(new Threshold(Severity.HIGH, 5.05, 77.0, "high data", true));
		persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));

		ruleContentTestAccessor = ruleContentComponent.getTestAccessor();
		ruleThresholdTestAccessor = ruleThresholdContentComponent.getTestAccessor();
		// Must match the text that createRule allows on setExpressionText; testConstruction
		// replaces it and expects the new text instead.
		ruleThresholdTestAccessor.setThresholdExpression("threshold");

		checking(new EnhancedExpectations()
		{
			{
				// Declared before ProcedureResult is built, so any call the constructor makes on
				// the query owner is already permitted.
				allowing(queryOwner).getDefinitionPath();
				ret(new DefinitionPath("/AGENT/MONITORED_ENTITY=name/PACKAGE=windows/PROCEDURE=test"));
				allowing(mockGuardExpression).setDictionaryProperties(with(any(Map.class)));
			}
		});
		procedureResult = new ProcedureResult(queryOwner);
	}

	@After
	public void tearDown()
	{
		// Undoes the static creator set in setup, so later tests get real expressions again.
		ExpressionFactory.setExpressionCreator(ExpressionFactory.getInstance());
	}

	private Rule createRule() throws ExpressionException
	{
		// A null key column builds an unkeyed rule.
		return createRule(null);
	}

	/**
	 * Declares the owner calls the Rule constructor makes, then builds the rule; the expectations
	 * must come first because jMock rejects calls it was not told about.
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
				allowing(mockRuleOwner).clearMatchingAlarms(with(any(DefinitionPath.class)), with(any(Filter.class)));

				// Row 0 of the threshold column reports non-null, so its value is read rather than
				// skipped.
				allowing(mockThresholdColumn).isNull(0);
				will(returnValue(false));

				// Names come from the paths: rule "xyx" plus "_threshold", entity "name" and
				// package "windows". Renaming any path segment changes these arguments.
				allowing(mockExpressionCreator).createExpression("xyx_threshold", "name", "windows");
				will(returnValue(mockThresholdExpression));
				allowing(mockThresholdExpression).setExpressionText("threshold");
			}
		});

		if (keyColumn != null)
		{
			// Key names are stubbed only in keyed mode; an unkeyed rule that asked for them would
			// fail the test.
			ruleContentComponent.getTestAccessor().setIsKeyed(true);
			checking(new EnhancedExpectations()
			{
				{
					allowing(mockRuleOwner).getKeyColumnName();
					will(returnValue(keyColumn));
					allowing(mockRuleOwner).getPrettyKeyColumnName();
					will(returnValue(keyColumn));
				}
			});
		}

		return new Rule(new RuleDefinition(persistentDefinition), mockRuleOwner);
	}

	@Test
	public final void testApplyConfiguration() throws ADKException
	{
		final Rule rule = createRule();

		checking(new EnhancedExpectations()
		{
			{
				// Seven applyConfiguration calls follow, each re-evaluating once, so every
				// exactly(7) count must change if a call is added or removed.
				exactly(7).of(mockRuleOwner).getLatestProcedureResults();
				will(returnValue(Collections.singletonList(mockProcedureResult)));
				exactly(7).of(mockThresholdExpression).evaluate(rule);
				will(returnValue(mockThresholdColumn));
				// Size reports two rows, but only index 0 is stubbed; reading any other row fails
				// the test.
				atLeast(1).of(mockThresholdColumn).size();
				will(returnValue(2));
				allowing(mockThresholdColumn).getDoubleValue(0);
				will(returnValue(new Double(1.0)));
				allowing(mockThresholdColumn).getDataType();
				will(returnValue(DataType.DOUBLE));
				// Every alarm lookup returns null.
				allowing(mockRuleOwner).findLatestAlarm(withAny(Alarm.class));
				retNull();
				exactly(7).of(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(), withAnyBoolean(), withAnyLong());
				// The key pairs the rule name from the path with the display name set in setup.
				allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx", "Rule Display Name"));
				allowing(mockRuleOwner).isMonitoredEntityAvailable();
				will(returnValue(true));
				allowing(mockRuleOwner).applyExclusionsToAlarmsRequiringAck(with(any(DefinitionPath.class)), with(any(RuleExclusionsComponent.class)));

				allowing(mockProcedureResult).getFinishTime();
				will(returnValue(1000L));
			}
		});

		// Each component passed here is empty; the test checks how often the rule re-evaluates,
		// not what is applied.
		rule.applyConfiguration(new RuleActionsComponent());
		rule.applyConfiguration(new RuleContentComponent());
		rule.applyConfiguration(new RuleExclusionsComponent());
		rule.applyConfiguration(new RuleThresholdsComponent());
		rule.applyConfiguration(new RuleThresholdContentComponent());
		rule.applyConfiguration(new RuleBooleanContentComponent());
		rule.applyConfiguration(new RuleOperationalContentComponent());
	}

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
				retFalse();
			}
		});

		RuleActionsComponent ruleActionsComponent = new RuleActionsComponent(CollectionUtils.createList(mockRuleAction));
		persistentDefinition.setComponent(ruleActionsComponent);

		final Rule rule = createRule();

		checking(new EnhancedExpectations()
		{
			{
				// Applying actions triggers exactly one evaluation, unlike the seven in
				// testApplyConfiguration.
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

				// The action runs for this license on severity change at LOW, matching the LOW
				// result from the 1.0 value.
				allowing(mockRuleAction).isExecutedForProduct(mockLicenseService);
				retTrue();
				allowing(mockRuleAction).getExecuteMode();
				ret(ExecuteMode.ON_SEVERITY_CHANGE);
				allowing(mockRuleAction).getSeverities();
				ret(CollectionUtils.createList(Severity.LOW));
				one(mockRuleOwner).findLatestAlarm(withAny(Alarm.class));
				retNull();
				one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(), withAnyBoolean(), withAnyLong());
				// oneOf rather than allowing: a successful evaluation must clear the
				// evaluation-failure alarm exactly once.
				oneOf(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx", "Rule Display Name"));
				allowing(mockRuleOwner).isMonitoredEntityAvailable();
				will(returnValue(true));

				allowing(mockProcedureResult).getFinishTime();
				will(returnValue(1000L));
			}
		});

		rule.applyConfiguration(new RuleActionsComponent());
	}

	@Test
	public final void testApplyConfiguration3() throws ADKException
	{
		final RuleActionConfiguration mockRuleAction = mock(RuleActionConfiguration.class);

		checking(new EnhancedExpectations()
		{
			{
				// Only the action type may be queried on this action; any other call on it fails
				// the test.
				allowing(mockRuleAction).getRuleActionType();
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
				// Snooze changes are forwarded to the owner for alarms that require
				// acknowledgement; the return value is null.
				allowing(mockRuleOwner).applySnoozeToAlarmsRequiringAck(with(any(DefinitionPath.class)), with(any(RuleSnoozeComponent.class)));
				retNull();
				allowing(mockProcedureResult).getFinishTime();
				will(returnValue(1000L));
			}
		});

		RuleSnoozeComponent snoozeComponent = new RuleSnoozeComponent();
		rule.applyConfiguration(snoozeComponent);
	}

	@Test
	public final void testApplyConfigurationDisablingRule() throws ADKException
	{
		final Rule rule = createRule();

		checking(new EnhancedExpectations()
		{
			{
				// Disabling must clear every alarm under the rule's full path exactly once. No
				// evaluation expectations are set, so any evaluation during the change would fail
				// the test.
				oneOf(mockRuleOwner).clearAllAlarms(meRuleDefinitionPath);
				allowing(mockRuleOwner).isMonitoredEntityAvailable();
				will(returnValue(true));
			}
		});

		RuleEnabledComponent ruleEnabledComponent = new RuleEnabledComponent(false);
		// The runtime definition is updated before the rule is notified, mirroring how a changed
		// component reaches the rule.
		rule.getRuntimeDefinition().setComponent(ruleEnabledComponent);

		rule.applyConfiguration(ruleEnabledComponent);

	}

	@Test
	public final void testApplyConfigurationChangingAck() throws ADKException
	{
		final Rule rule = createRule();

		checking(new EnhancedExpectations()
		{
			{
				// The acknowledgement flag from the component, here true, is passed through to the
				// owner exactly once.
				oneOf(mockRuleOwner).applyAcknowledgementChange(rule.getDefinitionPath(), true);
				allowing(mockRuleOwner).isMonitoredEntityAvailable();
				will(returnValue(true));
				// An empty result list lets any re-evaluation run without threshold or alarm
				// expectations.
				allowing(mockRuleOwner).getLatestProcedureResults();
				will(returnValue(CollectionUtils.createList()));
			}
		});

		RuleAcknowledgementComponent ruleAcknowledgementComponent = new RuleAcknowledgementComponent(true);
		rule.getRuntimeDefinition().setComponent(ruleAcknowledgementComponent);

		rule.applyConfiguration(ruleAcknowledgementComponent);

	}

	@Test
	public final void testApplyConfigurationChangingAck2() throws ADKException
	{
		final Rule rule = createRule();

		checking(new EnhancedExpectations()
		{
			{
				// Same as the previous test with the flag false, so both values are checked.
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
		// Guard text, decimal places, minimum and maximum are set, but only the guard and
		// threshold expression texts are verified below.
		ruleContentTestAccessor.setContextHelpKeyword("contextHelpKeyword");

		ruleContentTestAccessor.setDefaultExecuteMode(ExecuteMode.ON_SEVERITY_CHANGE);
		ruleContentTestAccessor.setInternal(true);
		ruleThresholdTestAccessor.setGuardExpression("guardExpression");
		ruleThresholdTestAccessor.setGuardFailureMessage("guardFailureMessage");
		ruleThresholdTestAccessor.setThresholdExpression("thresholdExpression");
		ruleThresholdTestAccessor.setThresholdExpressionDecimalPlaces(2);
		ruleThresholdTestAccessor.setThresholdExpressionMinimum(1.3);
		ruleThresholdTestAccessor.setThresholdExpressionMaximum(99.99);

		checking(new EnhancedExpectations()
		{
			{
				// The guard expression is created only because guard text is set; the name follows
				// the same pattern as "xyx_threshold".
				oneOf(mockExpressionCreator).createExpression("xyx_guard", "name", "windows");
				will(returnValue(mockGuardExpression));
				oneOf(mockThresholdExpression).setExpressionText("thresholdExpression");
				oneOf(mockGuardExpression).setExpressionText("guardExpression");
			}
		});

		assertNotNull("Rule constructor failed", createRule());
	}

	/**
	 * A definition with only a path and no components must be rejected: the test passes only if
	 * construction throws AssertionError.
	 */
	@Test(expected = java.lang.AssertionError.class)
	public final void testConstructionFailure() throws ADKException
	{
		PersistentDefinition emptyPersistentDefinition = new PersistentDefinition(ruleDefinitionPath);

		// No owner expectations are declared, so the rule is built without createRule's stubs.
		new Rule(new RuleDefinition(emptyPersistentDefinition), mockRuleOwner);
	}

}
