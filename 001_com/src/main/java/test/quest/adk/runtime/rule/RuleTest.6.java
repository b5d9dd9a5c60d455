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
import com.raldaro.adk.configuration.component.RuleProcedureCallOverrideComponent;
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
import com.raldaro.adk.util.collection.CollectionUtils;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class RuleTest extends MockBaseClass
{
    private RuleOwner mockRuleOwner;
    private Expression mockThresholdExpression;
    private RuleThresholdContentComponent.TestAccessor ruleThresholdTestAccessor;
    private Column mockKeyColumn;
    private Column mockThresholdColumn;
    private LicenseService mockLicenseService;
    private PersistentDefinition persistentDefinition;
    private ColumnHistory mockKeyColumnTimeSeries;
    private ConfigurationStore mockConfigurationStore;
    private ProcedureResult procedureResult;

    /**
     * Runs one evaluation of a rule with LOW and MEDIUM thresholds and a single persistent
     * procedure call action, under the override flag given. lowShouldExecute and
     * mediumShouldExecute say whether the action must run for that severity's result; jMock fails
     * the test if execute is called for a result whose flag is false.
     */
    public final void testActionsWithProcedureCallOverride(boolean overrideDisabled, boolean lowShouldExecute, boolean mediumShouldExecute)
        throws ADKException
    {
        this.ruleThresholdTestAccessor.setGuardExpression(null);
        // Both threshold values, 2.2 and 6.0, fall inside this -444 to 77777 range of the
        // threshold expression.
        this.ruleThresholdTestAccessor.setThresholdExpressionMinimum(-444.0);
        this.ruleThresholdTestAccessor.setThresholdExpressionMaximum(77777.0);
        List<Threshold> thresholds = new ArrayList<>();
        // Bands meet at 5.05, so every value from 2.0 up to 77.0 maps to exactly one severity.
        thresholds.add(new Threshold(Severity.LOW, 2.0, 5.05, "low data", true));
        thresholds.add(new Threshold(Severity.MEDIUM, 5.05, 77.0, "medium data", true));
        this.persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));

        final RuleActionConfiguration mockProcedureCallAction = this.context.mock(ProcedureCallActionConfiguration.class);
        // The override component carries overrideDisabled into the definition. It is set after the
        // action components, together with the procedure call action.
        final RuleProcedureCallOverrideComponent overrideComponent = new RuleProcedureCallOverrideComponent(overrideDisabled);
        this.checking(new EnhancedExpectations()
        {
            {
                allowing(mockProcedureCallAction).getRuleActionType();
                ret(RuleActionType.PROCEDURE_CALL);
                allowing(mockProcedureCallAction).isProcedureCallAction();
                retTrue();
                // In this test the procedure call action is persistent. testActionsForDesktop uses
                // a non-persistent one.
                allowing((ProcedureCallActionConfiguration) mockProcedureCallAction).isPersistent();
                retTrue();
            }
        });

        this.persistentDefinition.setComponent(new RuleActionsComponent());
        this.persistentDefinition.setComponent(new ProcedureCallActionsComponent(CollectionUtils.createList(mockProcedureCallAction)));
        this.persistentDefinition.setComponent(overrideComponent);


        final Rule rule = this.createRule("table.key");

        // The action is configured for every severity, so any filtering of LOW or MEDIUM comes
        // from execute mode or the override, not the severity list.
        final List<Severity> severitiesAll = new ArrayList<>();
        severitiesAll.add(Severity.DISABLED);
        severitiesAll.add(Severity.HIGH);
        severitiesAll.add(Severity.INFORMATION);
        severitiesAll.add(Severity.LOW);
        severitiesAll.add(Severity.MEDIUM);
        severitiesAll.add(Severity.NORMAL);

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

                // The threshold column reports timestamp 4, and the key column is looked up by
                // that time. Changing either value alone breaks the match.
                atLeast(1).of(RuleTest.this.mockKeyColumnTimeSeries).findNearestColumn(4L);
                this.will(this.returnValue(RuleTest.this.mockKeyColumn));
                atLeast(1).of(RuleTest.this.mockThresholdColumn).size();
                this.will(this.returnValue(2));
                // Row values: 2.2 lies in the LOW band [2.0, 5.05) and 6.0 in the MEDIUM band
                // [5.05, 77.0). So row 0 ("key0") yields LOW and row 1 ("key1") yields MEDIUM, the
                // order the assertions expect.
                one(RuleTest.this.mockThresholdColumn).getDoubleValue(0);
                this.will(this.returnValue(Double.valueOf(2.2)));
                one(RuleTest.this.mockThresholdColumn).getDoubleValue(1);
                this.will(this.returnValue(Double.valueOf(6.0)));
                // Both getDataType expectations allow one call each, so the first call returns
                // DOUBLE and the second LONG. A third call fails the test.
                one(RuleTest.this.mockThresholdColumn).getDataType();
                this.will(this.returnValue(DataType.DOUBLE));
                allowing(RuleTest.this.mockThresholdColumn).getTimeStamp();
                this.will(this.returnValue(4L));
                // Each key is read exactly twice during one evaluation. A change in how often
                // evaluate reads keys shows up here.
                exactly(2).of(RuleTest.this.mockKeyColumn).getValue(0);
                this.will(this.returnValue("key0"));
                exactly(2).of(RuleTest.this.mockKeyColumn).getValue(1);
                this.will(this.returnValue("key1"));

                one(RuleTest.this.mockThresholdColumn).getDataType();
                this.will(this.returnValue(DataType.LONG));
                allowing(RuleTest.this.mockThresholdColumn).isNull(1);
                this.will(this.returnValue(Boolean.FALSE));

                // The key column history must be requested with the identifier derived from
                // "table.key", at least once.
                atLeast(1).of(RuleTest.this.mockRuleOwner).getColumnHistory(new FixedIdentifier("name","windows","table","key"),Arguments.EMPTY_ARGUMENTS);
                this.will(this.returnValue(RuleTest.this.mockKeyColumnTimeSeries));


                allowing(RuleTest.this.mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE,
                    new KeyPair("xyx", "Rule Display Name"));
                allowing(RuleTest.this.mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE,
                    new KeyPair("xyx", "Rule Display Name"));
                // No earlier alarm is found for either of the two keys, one lookup per row.
                two(RuleTest.this.mockRuleOwner).findLatestAlarm(with(any(Alarm.class)));
                this.retNull();
                // Alarm actions are handed to the owner once per evaluate call, not once per key.
                this.one(RuleTest.this.mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(),
                    withAnyBoolean(), withAnyLong());
                allowing(mockProcedureCallAction).getExecuteMode();
                this.will(this.returnValue(ExecuteMode.ON_SEVERITY_CHANGE));
                allowing((ProcedureCallActionConfiguration) mockProcedureCallAction).isCallPerKey();
                this.ret(Boolean.FALSE);
                allowing(mockProcedureCallAction).getSeverities();
                this.will(this.returnValue(severitiesAll));
                // The owner returns objects from ReflectLib.createNullObject, which satisfy the
                // any(...) matchers on execute without real services.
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


                // These execute expectations are added only when their flag is set. A call that
                // matches no expectation fails the test, so each flag checks both that the action
                // runs and that it does not.
                if (lowShouldExecute)
                {
                    // The match uses RuleEvaluationResult equality, so resultLow and resultMedium,
                    // built from only the rule, a severity and 0, must equal what evaluate passes
                    // to the action.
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

                // This broader allowing comes after the two specific clearOperationalAlarm
                // expectations, so clearing any other type or key is also accepted.
                allowing(RuleTest.this.mockRuleOwner).clearOperationalAlarm(with(any(OperationalRuleType.class)),
                    with(any(KeyPair.class)));
                allowing(RuleTest.this.mockRuleOwner).getConfigurationStore();
                this.will(this.returnValue(RuleTest.this.mockConfigurationStore));

            }
        });

        // The rule is evaluated with a time of 0 and false for the last flag. The assertions then
        // check the order, severity, message and value of each row.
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
     * Evaluates a rule whose command line and email actions sit in RuleActionsComponent, while a
     * non-persistent procedure call action sits in ProcedureCallActionsComponent and is limited to
     * HIGH.
     */
    @Test
    public final void testActionsForDesktop() throws ADKException
    {
        this.ruleThresholdTestAccessor.setGuardExpression(null);
        this.ruleThresholdTestAccessor.setThresholdExpressionMinimum(-444.0);
        this.ruleThresholdTestAccessor.setThresholdExpressionMaximum(77777.0);
        List<Threshold> thresholds = new ArrayList<>();
        thresholds.add(new Threshold(Severity.LOW, 2.0, 5.05, "low data", true));
        // 6.0 falls in [5.05, 77.0), so the second row is HIGH here rather than MEDIUM.
        thresholds.add(new Threshold(Severity.HIGH, 5.05, 77.0, "high data", true));
        this.persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));
        final CommandLineActionConfiguration mockCommandLineAction = this.context.mock(CommandLineActionConfiguration.class);
        final EmailActionConfiguration mockEmailAction = this.context.mock(EmailActionConfiguration.class);
        final RuleActionConfiguration mockProcedureCallAction = this.context.mock(ProcedureCallActionConfiguration.class);
        final List<RuleActionConfiguration> actions = new ArrayList<>();
        // The command line and email mocks have no execute expectation, so any direct execute on
        // them during evaluation fails the test.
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

        // Only HIGH is listed for the procedure call action. The LOW result for "key0" must not
        // reach its execute, and the HIGH result must reach it exactly once.
        final List<Severity> severitiesHigh = new ArrayList<>();
        severitiesHigh.add(Severity.HIGH);

        final RuleEvaluationResult resultHigh = new RuleEvaluationResult(rule, Severity.HIGH, 0);
        // resultLow is built in full (key, message, value and type) but no expectation refers to
        // it. Only resultHigh is matched on execute.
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
                // The email action matches on severity and accepts all severities, unlike the
                // procedure call action's change-based mode.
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

                // The license check must happen exactly once, paired with the single HIGH
                // execution below.
                one(mockProcedureCallAction).isExecutedForProduct(RuleTest.this.mockLicenseService);
                this.will(this.returnValue(Boolean.TRUE));
                allowing(mockProcedureCallAction).makeOperationRuleKey(with(any(Rule.class)), with(any(String.class)));
                allowing(mockProcedureCallAction).isExecutedForRestrictedLicense();
                this.retTrue();
                allowing(mockProcedureCallAction).isExecutedSynchronously();
                this.retTrue();
                // Non-persistent here, unlike testActionsWithProcedureCallOverride.
                allowing((ProcedureCallActionConfiguration) mockProcedureCallAction).isPersistent();
                this.retFalse();

                // Exactly one execute, for the HIGH result. A second call, or one with the LOW
                // result, fails the test.
                one(mockProcedureCallAction).execute(with(equal(resultHigh)), with(any(EmailService.class)),
                    with(any(CommunicationsService.class)), with(any(ThreadService.class)),
                    with(any(ConfigurationStore.class)));
                allowing(RuleTest.this.mockRuleOwner).clearOperationalAlarm(with(any(OperationalRuleType.class)),
                    with(any(KeyPair.class)));
                allowing(RuleTest.this.mockRuleOwner).getConfigurationStore();
                this.will(this.returnValue(RuleTest.this.mockConfigurationStore));
                // Unlike the override test, the number of latest-alarm lookups is left open here.
                allowing(RuleTest.this.mockRuleOwner).findLatestAlarm(with(any(Alarm.class)));
                this.retNull();

                // As in the override test, alarm actions go to the owner exactly once for the
                // whole evaluation.
                this.one(RuleTest.this.mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(), withAnyBoolean(), withAnyLong());

            }
        });

        List<RuleEvaluationResult> results = rule.evaluate(this.procedureResult, 0, false);
        assertNotNull("Expected a list of results from evaluate", results);
        // Two rows give two results, in row order: LOW for "key0" then HIGH for "key1".
        assertEquals("Expected 2 results in the list from evaluate;", 2, results.size());
        assertEquals("Expected first severity to be LOW;", Severity.LOW, results.get(0).getSeverity());
        assertEquals("Expected second severity to be HIGH;", Severity.HIGH, results.get(1).getSeverity());
        assertEquals("Wrong error message", "low data", results.get(0).getErrorMessage());
        assertEquals("Wrong error message", "high data", results.get(1).getErrorMessage());
        assertEquals("Wrong data value", Double.valueOf(2.0), results.get(0).getValue());
        assertEquals("Wrong data value", Double.valueOf(6.0), results.get(1).getValue());

    }


}
