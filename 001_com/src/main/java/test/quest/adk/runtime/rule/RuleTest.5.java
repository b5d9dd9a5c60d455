package test.quest.adk.runtime.rule;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.CommandLineActionConfiguration;
import com.raldaro.adk.configuration.component.EmailActionConfiguration;
import com.raldaro.adk.configuration.component.ProcedureCallActionConfiguration;
import com.raldaro.adk.configuration.component.ProcedureCallActionsComponent;
import com.raldaro.adk.configuration.component.RuleActionConfiguration;
import com.raldaro.adk.configuration.component.RuleActionsComponent;
import com.raldaro.adk.configuration.component.RuleThresholdContentComponent;
import com.raldaro.adk.configuration.component.RuleThresholdsComponent;
import com.raldaro.adk.configuration.component.Threshold;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.expression.Expression;
import com.raldaro.adk.data.expression.ExpressionCreator;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleEvaluationResult;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.runtime.rule.action.RuleActionType;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.runtime.service.email.EmailService;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.util.ReflectLib;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * The raw List.class and Alarm.class matchers in the expectation blocks produce unchecked
 * conversions.
 */
@SuppressWarnings("unchecked")
public class RuleTest extends MockBaseClass {

    private PersistentDefinition persistentDefinition;

    private RuleThresholdContentComponent.TestAccessor ruleThresholdTestAccessor;

    private Column mockGuardColumn;
    private Column mockKeyColumn;
    private Column mockThresholdColumn;
    private RuleOwner mockRuleOwner;
    private Expression mockGuardExpression;
    private Expression mockThresholdExpression;

    private ColumnHistory mockKeyColumnTimeSeries;
    private ExpressionCreator mockExpressionCreator;
    private ConfigurationStore mockConfigurationStore;
    private LicenseService mockLicenseService;
    private ProcedureResult procedureResult;

    @Test
    public final void testEvaluteGuardWithKeyOneFails() throws ADKException {

        ruleThresholdTestAccessor.setGuardExpression("guardExpression");
        ruleThresholdTestAccessor.setGuardFailureMessage("guardFailureMessage");
        ruleThresholdTestAccessor.setGuardFailureSeverity(Severity.MEDIUM);

        ruleThresholdTestAccessor.setThresholdExpressionMinimum(-444.0);
        ruleThresholdTestAccessor.setThresholdExpressionMaximum(77777.0);

        List<Threshold> thresholds = new ArrayList<Threshold>();
        // The upper bound of LOW equals the lower bound of HIGH at 5.05. The mocked values stay
        // clear of that shared edge.
        thresholds.add(new Threshold(Severity.LOW, -2.0, 5.05, "low message", true));
        thresholds.add(new Threshold(Severity.HIGH, 5.05, 77.0, null, true));

        persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));

        checking(new EnhancedExpectations() {
            {
                oneOf(mockExpressionCreator).createExpression("xyx_guard", "name", "windows");
                will(returnValue(mockGuardExpression));
                oneOf(mockGuardExpression).setExpressionText("guardExpression");
            }
        });

        // The guard expression must be created and given its text while the rule is being built.
        // That is why the first expectation block is registered before createRule and the
        // evaluation block after it.
        final Rule rule = createRule("table.key");

        checking(new EnhancedExpectations() {
            {
                // rule is declared final so the anonymous expectation initializer can capture it.
                // Every evaluate call is expected with this exact instance.
                allowing(mockThresholdExpression).evaluate(rule);
                will(returnValue(mockThresholdColumn));

                oneOf(mockGuardExpression).evaluate(rule);
                will(returnValue(mockGuardColumn));
                // The guard column's timestamp is read only once. The key lookup further down is
                // tied to this value of 4.
                oneOf(mockGuardColumn).getTimeStamp();
                will(returnValue(4L));
                allowing(mockGuardColumn).size();
                will(returnValue(2));
                allowing(mockGuardColumn).size();
                will(returnValue(2));
                allowing(mockGuardColumn).getBooleanValue(0);
                will(returnValue(Boolean.TRUE));
                allowing(mockGuardColumn).getBooleanValue(1);
                will(returnValue(Boolean.FALSE));

                allowing(mockKeyColumn).size();
                will(returnValue(2));

                // The key column is located by the timestamp 4, which is what the guard and
                // threshold columns report. If those timestamps change, this argument must change
                // with them.
                atLeast(1).of(mockKeyColumnTimeSeries).findNearestColumn(4L);
                will(returnValue(mockKeyColumn));

                atLeast(1).of(mockThresholdColumn).size();
                will(returnValue(2));
                oneOf(mockThresholdColumn).getDoubleValue(0);
                will(returnValue((new Double(1))));
                oneOf(mockThresholdColumn).getDoubleValue(1);
                will(returnValue((new Double(5))));
                // jMock hands out matching expectations in the order they are declared, so the
                // first getDataType call gets DOUBLE and the second gets LONG (declared below).
                // Swapping the two blocks changes what each call sees.
                oneOf(mockThresholdColumn).getDataType();
                will(returnValue(DataType.DOUBLE));

                allowing(mockThresholdColumn).getTimeStamp();
                will(returnValue(4L));

                allowing(mockThresholdColumn).isNull(1);
                will(returnValue(Boolean.FALSE));

                // Each key value is pinned to exactly two reads. One more or one fewer read of the
                // key column fails the test.
                exactly(2).of(mockKeyColumn).getValue(0);
                will(returnValue("key0"));
                exactly(2).of(mockKeyColumn).getValue(1);
                will(returnValue("key1"));

                oneOf(mockThresholdColumn).getDataType();
                will(returnValue(DataType.LONG));

                // The identifier parts "table" and "key" line up with the "table.key" passed to
                // createRule. They must change together.
                atLeast(1).of(mockRuleOwner).getColumnHistory(new FixedIdentifier("name", "windows", "table", "key"),
                    Arguments.EMPTY_ARGUMENTS);
                will(returnValue(mockKeyColumnTimeSeries));

                // A successful evaluation is expected to clear the rule's evaluation-failure alarm
                // exactly once. The alarm is keyed by "xyx" and the display name.
                oneOf(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE,
                    new KeyPair("xyx", "Rule Display Name"));

                // Both keys look up a previous alarm, and null means neither one has an earlier
                // alarm. Exactly two lookups and one executeAlarmActions call are allowed, so any
                // extra call fails the test.
                two(mockRuleOwner).findLatestAlarm(withAny(Alarm.class));
                retNull();

                one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(),
                    withAnyBoolean(), withAnyLong());
            }
        });

        List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);
        assertNotNull("Expected a list of results from evaluate", results);

        // Both tests expect one result per key row, in key order: key0 first, then key1.
        assertEquals("Expected 2 results in the list from evaluate;", 2, results.size());

        assertEquals("Expected first severity to be LOW;", Severity.LOW, results.get(0).getSeverity());
        // Row 1 has guard value FALSE, so its expected result is the guard failure (MEDIUM,
        // "guardFailureMessage"). Its threshold value of 5 never decides the severity, even though
        // 5 would otherwise fall inside the LOW range of -2.0 to 5.05.
        assertEquals("Expected second severity to be MEDIUM;", Severity.MEDIUM, results.get(1).getSeverity());

        assertEquals("Wrong error message", "low message", results.get(0).getErrorMessage());
        assertEquals("Wrong error message", "guardFailureMessage", results.get(1).getErrorMessage());
    }

    @Test
    public final void testActions() throws ADKException {

        // With no guard expression, both rows are judged only by the thresholds. That is why this
        // test sets up no guard mocks.
        ruleThresholdTestAccessor.setGuardExpression(null);

        ruleThresholdTestAccessor.setThresholdExpressionMinimum(-444.0);
        ruleThresholdTestAccessor.setThresholdExpressionMaximum(77777.0);

        List<Threshold> thresholds = new ArrayList<Threshold>();
        // Here LOW starts at 2.0, so the mocked 2.2 lands in LOW and 6 lands in HIGH.
        thresholds.add(new Threshold(Severity.LOW, 2.0, 5.05, "low data", true));
        thresholds.add(new Threshold(Severity.HIGH, 5.05, 77.0, "high data", true));

        persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));

        final CommandLineActionConfiguration mockCommandLineAction = context.mock(CommandLineActionConfiguration.class);
        final ProcedureCallActionConfiguration mockProcedureCallAction = context.mock(ProcedureCallActionConfiguration.class);
        final EmailActionConfiguration mockEmailAction = context.mock(EmailActionConfiguration.class);

        // Only the command-line and email actions belong to the rule actions. The procedure call
        // action is registered separately through ProcedureCallActionsComponent.
        List<RuleActionConfiguration> actions = new ArrayList<RuleActionConfiguration>();
        actions.add(mockCommandLineAction);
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
                retTrue();
                // The procedure call action is reported as applying to any license service.
                // Without that, no execute call would be expected to reach it.
                allowing(mockProcedureCallAction).isExecutedForProduct(with(any(LicenseService.class)));
                retTrue();
            }
        });

        persistentDefinition.setComponent(new RuleActionsComponent(actions));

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

                // The email action runs on every matching severity, and its list holds all of
                // them. The command-line action runs only when the severity changes, and only for
                // HIGH.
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
                allowing(mockProcedureCallAction).isCallPerKey();
                ret(false);
                allowing(mockProcedureCallAction).getSeverities();
                will(returnValue(severitiesHigh));
                allowing(mockProcedureCallAction).isExecutedSynchronously();
                retTrue();
                allowing(mockProcedureCallAction).isPersistent();
                retTrue();

                allowing(mockRuleOwner).getEmailService();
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

                // Only one procedure call is expected. Its result carries HIGH and no key, and it
                // is matched by equals against resultHighForProcedureCall. This pairs with
                // isCallPerKey returning false, and with HIGH being the only severity in its list.
                oneOf(mockProcedureCallAction).execute(with(equal(resultHighForProcedureCall)),
                    with(any(EmailService.class)), with(any(CommunicationsService.class)),
                    with(any(ThreadService.class)), with(any(ConfigurationStore.class)));

                // This broad allowance covers operational alarm clears for the action keys, beyond
                // the two rule-level keys listed above.
                allowing(mockRuleOwner).clearOperationalAlarm(with(any(OperationalRuleType.class)),
                    with(any(KeyPair.class)));

                // As in the guard test, neither key has a previous alarm. This lets a HIGH result
                // count as a severity change for the change-driven actions.
                two(mockRuleOwner).findLatestAlarm(withAny(Alarm.class));
                retNull();

                one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(),
                    withAnyBoolean(), withAnyLong());

                allowing(mockRuleOwner).getConfigurationStore();
                will(returnValue(mockConfigurationStore));
            }
        });

        List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);
        assertNotNull("Expected a list of results from evaluate", results);

        assertEquals("Expected 2 results in the list from evaluate;", 2, results.size());

        assertEquals("Expected first severity to be LOW;", Severity.LOW, results.get(0).getSeverity());
        assertEquals("Expected second severity to be HIGH;", Severity.HIGH, results.get(1).getSeverity());

        assertEquals("Wrong error message", "low data", results.get(0).getErrorMessage());
        assertEquals("Wrong error message", "high data", results.get(1).getErrorMessage());

        // The second getDataType call reports LONG, and the test expects 2.2 to come back as 2.
        // Row 1's value of 6 falls in the HIGH range of 5.05 to 77.0.
        assertEquals("Wrong data value", new Double(2), results.get(0).getValue());
        assertEquals("Wrong data value", new Double(6), results.get(1).getValue());
    }

    @Test
    public final void testActionsWithProcedureCallOverride() throws ADKException {
        testActionsWithProcedureCallOverride(false, false, true);
    }

    @Test
    public final void testActionsWithProcedureCallOverride3() throws ADKException {
        testActionsWithProcedureCallOverride(true, false, false);
    }

    @Test
    public final void testActionsWithProcedureCallOverride4() throws ADKException {
        testActionsWithProcedureCallOverride(true, false, false);
    }
}
