package test.quest.adk.runtime.rule;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.ProcedureCallActionConfiguration;
import com.raldaro.adk.configuration.component.ProcedureCallActionsComponent;
import com.raldaro.adk.configuration.component.RuleActionConfiguration;
import com.raldaro.adk.configuration.component.RuleActionsComponent;
import com.raldaro.adk.configuration.component.RuleContentComponent;
import com.raldaro.adk.configuration.component.RuleThresholdContentComponent;
import com.raldaro.adk.configuration.component.RuleThresholdsComponent;
import com.raldaro.adk.configuration.component.Threshold;
import com.raldaro.adk.configuration.definition.DefinitionPath;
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
import com.raldaro.adk.data.expression.ExpressionException;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.RateReExecution;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleDefinition;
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

public class RuleTest extends MockBaseClass {
    private RuleOwner mockRuleOwner;
    private Expression mockThresholdExpression;
    private RuleContentComponent ruleContentComponent;
    private RuleThresholdContentComponent.TestAccessor ruleThresholdTestAccessor;
    private Column mockKeyColumn;
    private Column mockThresholdColumn;
    private LicenseService mockLicenseService;
    private PersistentDefinition persistentDefinition;
    private ColumnHistory mockKeyColumnTimeSeries;
    private ExpressionCreator mockExpressionCreator;
    private DefinitionPath meDefinitionPath = new DefinitionPath("/AGENT/MONITORED_ENTITY=name");
    private ConfigurationStore mockConfigurationStore;

    private ProcedureResult procedureResult;

    /**
     * This adds no behaviour. It exists only so testEquals can compare a Rule with a subclass
     * instance.
     */
    private static class ExtendedRule extends Rule {
        public ExtendedRule(RuntimeDefinition pRuntimeDefinition, RuleOwner pRuleOwner) throws ExpressionException {
            super(pRuntimeDefinition, pRuleOwner);
        }
    }


    @Test
    public final void testSeverityChangeActions() throws ADKException {
        // With no guard expression, thresholds are applied to every row. Values are bounded to the
        // range -444 to 77777.
        ruleThresholdTestAccessor.setGuardExpression(null);
        ruleThresholdTestAccessor.setThresholdExpressionMinimum(-444.0);
        ruleThresholdTestAccessor.setThresholdExpressionMaximum(77777.0);
        List<Threshold> thresholds = new ArrayList<Threshold>();
        // The bands meet at 5.05. Values 7, 6 and 8 fall inside MEDIUM (5.05 to 77.0), and 0 falls
        // below LOW's 2.0, which the assertions expect to give NORMAL.
        thresholds.add(new Threshold(Severity.LOW, 2.0, 5.05, "low data", true));
        thresholds.add(new Threshold(Severity.MEDIUM, 5.05, 77.0, "medium data", true));
        persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));

        // The mock is built from ProcedureCallActionConfiguration but held as
        // RuleActionConfiguration. That is why procedure-specific calls such as isPersistent,
        // isCallPerKey and getProcedureDefinitionPath need a cast.
        final RuleActionConfiguration mockProcedureCallAction = context.mock(ProcedureCallActionConfiguration.class);
        final DefinitionPath procedureDefinitionPath = new DefinitionPath("/AGENT/MONITORED_ENTITY=name/PACKAGE=windows/PROCEDURE=xyx");
        checking(new EnhancedExpectations() {
            {
                allowing(mockProcedureCallAction).getRuleActionType();
                ret(RuleActionType.PROCEDURE_CALL);
                allowing(mockProcedureCallAction).isProcedureCallAction();
                retTrue();
                // Persistent is what makes the NORMAL pass expect procedureStopped.
                allowing((ProcedureCallActionConfiguration) mockProcedureCallAction).isPersistent();
                retTrue();
            }
        });
        // The rule actions component stays empty. The only action comes from the procedure call
        // component below.
        persistentDefinition.setComponent(new RuleActionsComponent());
        persistentDefinition.setComponent(new
                ProcedureCallActionsComponent(CollectionUtils.createList(mockProcedureCallAction)));

        final Rule rule = createRule("table.key");

        // The action fires for HIGH, MEDIUM and LOW. NORMAL is left out, and the second pass stops
        // the procedure instead of running it.
        List<Severity> severities = new ArrayList<Severity>();
        severities.add(Severity.HIGH);
        severities.add(Severity.MEDIUM);
        severities.add(Severity.LOW);
        // The timestamp is 0L. line 153 matches execute with equal(resultMedium), so this result
        // must compare equal to the one evaluate builds for MEDIUM.
        final RuleEvaluationResult resultMedium = new RuleEvaluationResult(rule, Severity.MEDIUM, 0L);
        final RuleEvaluationResult resultLow = new RuleEvaluationResult(rule, Severity.LOW, 0L);
        resultMedium.getTestAccessor().setRule(rule);
        resultLow.getTestAccessor().setRule(rule);

        checking(new EnhancedExpectations() {
            {
                allowing(mockThresholdExpression).evaluate(rule); will(returnValue(mockThresholdColumn));
                allowing(mockKeyColumn).size(); will(returnValue(2));
                // The argument 4 matches the threshold column timestamp from line 121. The key
                // column is looked up at the time of the threshold data.
                atLeast(1).of(mockKeyColumnTimeSeries).findNearestColumn(4); will(returnValue(mockKeyColumn));
                atLeast(1).of(mockThresholdColumn).size(); will(returnValue(2));

                // Each one() is used up in order. The data type is reported first as DOUBLE and
                // then as LONG, so the second read within an evaluation gets LONG.
                one(mockThresholdColumn).getDoubleValue(0); will(returnValue(new Double(7)));
                one(mockThresholdColumn).getDoubleValue(1); will(returnValue(new Double(6)));
                one(mockThresholdColumn).getDataType(); will(returnValue(DataType.DOUBLE));
                allowing(mockThresholdColumn).getTimeStamp(); will(returnValue(4L));
                // Each key is read twice per evaluation. exactly(2) fails on a third read.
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
                // Not called per key, so execute runs once per evaluation. Both keys reach MEDIUM,
                // yet line 153 allows a single execute with a result equal to resultMedium.
                allowing((ProcedureCallActionConfiguration) mockProcedureCallAction).isCallPerKey(); ret(Boolean.FALSE);
                allowing(mockProcedureCallAction).getSeverities(); will(returnValue(severities));


                // Null objects stand in for the services execute receives. execute matches any
                // instance of each type.
                allowing(mockRuleOwner).getEmailService(); will(returnValue(ReflectLib.createNullObject(EmailService.class)));
                allowing(mockRuleOwner).getCommunicationsService(); will(returnValue(ReflectLib.createNullObject(CommunicationsService.class)));
                allowing(mockRuleOwner).getThreadService(); will(returnValue(ReflectLib.createNullObject(ThreadService.class)));
                allowing(mockRuleOwner).getLicenseService(); ret(mockLicenseService);
                allowing(mockProcedureCallAction).getRuleActionType(); ret(RuleActionType.COMMAND_LINE);
                allowing(mockProcedureCallAction).isExecutedSynchronously(); will(returnValue(Boolean.TRUE));
                // The license check must pass for this action, or execute is never reached.
                allowing(mockProcedureCallAction).isExecutedForProduct(mockLicenseService); will(returnValue(Boolean.TRUE));
                allowing(mockProcedureCallAction).makeOperationRuleKey(with(any(Rule.class)), with(any(String.class)));
                one(mockProcedureCallAction).execute(with(equal(resultMedium)), with(any(EmailService.class)), with(any(CommunicationsService.class)), with(any(ThreadService.class)), with(any(ConfigurationStore.class)));
                allowing(mockRuleOwner).clearOperationalAlarm(with(any(OperationalRuleType.class)), with(any(KeyPair.class)));

                allowing(mockRuleOwner).getConfigurationStore(); will(returnValue(mockConfigurationStore));
                // No earlier alarm is found, so each evaluation starts with no previous alarm.
                allowing(mockRuleOwner).findLatestAlarm(withAny(Alarm.class)); retNull();
            }
        });  // checking

        List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);
        assertNotNull("Expected a list of results from evaluate", results);
        // Two keys in the key column give one result per key, in key order.
        assertEquals("Expected 2 results in the list from evaluate;", 2, results.size());
        assertEquals("Expected first severity to be MEDIUM;", Severity.MEDIUM, results.get(0).getSeverity());
        assertEquals("Expected second severity to be MEDIUM;", Severity.MEDIUM, results.get(1).getSeverity());
        assertEquals("Wrong error message", "medium data", results.get(0).getErrorMessage());
        assertEquals("Wrong error message", "medium data", results.get(1).getErrorMessage());
        assertEquals("Wrong data value", new Double(7), results.get(0).getValue());
        assertEquals("Wrong data value", new Double(6), results.get(1).getValue());

        // In the second pass both values drop to 0 at timestamp 6. Every key goes to NORMAL at
        // once.
        checking(new EnhancedExpectations() {
            {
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
                // On the drop to NORMAL the persistent procedure call is not executed; the owner
                // is told to stop the procedure at this path with these arguments, passing -1 and
                // "stopped by rule". This pass declares no execute expectation, so an execute here
                // fails the test.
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

        // In the third pass the values are 7 and 8 at timestamp 8, back inside the MEDIUM band.
        checking(new EnhancedExpectations() {
            {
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

                // The return from NORMAL to MEDIUM is a severity change, so the action runs again,
                // once. The third pass has no procedureStopped expectation, so a second stop would
                // fail.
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
        Rule rule = createRule();

        // Only checks that the hash is nonzero, not any particular value.
        assertTrue("Wrong hashcode;", rule.hashCode() != 0);
    } // testHashCode



    @Test
    public void testEquals() throws ADKException {
        Rule rule = createRule("table.column");

        assertFalse("Expected equals() to return false for comparision to null", rule.equals(null));

        assertTrue("Expected equals() to return true for comparision to itself", rule.equals(rule));

        // The subclass is built from the same definition and owner. It must still be unequal, so
        // equals has to compare classes exactly rather than with instanceof.
        assertFalse("Expected equals() to return false for comparision to subclass", rule.equals(
                new ExtendedRule(new RuleDefinition(persistentDefinition), mockRuleOwner)));

        // This path is under MONITORED_ENTITY=other. The rule also shares the content component
        // and display name, so the assertion holds only if equality depends on more than those.
        PersistentDefinition otherPersistentDefinition = new
                PersistentDefinition(new DefinitionPath("/AGENT/MONITORED_ENTITY=other/PACKAGE=windows/RULE=xyx"));
        otherPersistentDefinition.setComponent(ruleContentComponent);
        otherPersistentDefinition.setComponent(new RuleThresholdsComponent());
        otherPersistentDefinition.setDisplayName("Rule Display Name");
        Rule other = new Rule(new RuleDefinition(otherPersistentDefinition), mockRuleOwner);
        assertFalse("Expected equals() to return false for comparision to other", rule.equals(other));

    } // testEquals



    @Test
    public void testExecuteProcedure() throws ADKException {
        Rule rule = createRule();

        checking(new EnhancedExpectations() {
            {
                // Rule.executeProcedure passes its six arguments on to the owner's eight-argument
                // form. It inserts false after the Boolean.TRUE flag and Failure.IS_NOISY before
                // the re-execution rule, and keeps the trailing false.
                one(mockRuleOwner).executeProcedure(meDefinitionPath, Arguments.EMPTY_ARGUMENTS, 0, Boolean.TRUE, false, Failure.IS_NOISY, RateReExecution.DISALLOWED, false);
            }
        });

        rule.executeProcedure(meDefinitionPath, Arguments.EMPTY_ARGUMENTS, 0, Boolean.TRUE, RateReExecution.DISALLOWED, false);
    } // testExecuteProcedure



    @Test
    public final void testBooleanRuleUnkeyed() throws ADKException {
        final Expression booleanExpression = mock(Expression.class, "BooleanExpression");
        final Column booleanColumn = mock(Column.class, "BooleanColumn");
        checking(new EnhancedExpectations() {
            {
                // ctor code
                allowing(mockExpressionCreator).createExpression("xyx_boolean", "name", "windows"); will(returnValue(booleanExpression));
                allowing(booleanExpression).setExpressionText("true");
            }
        });  // checking

        // A null key gives an unkeyed boolean rule, so one evaluation yields one result.
        Rule rule = createBooleanRule(null);

        checking(new EnhancedExpectations() {
            {
                allowing(booleanExpression).evaluate(rule);
                will(returnValue(booleanColumn)); // boolean = true -> alarm
                allowing(booleanColumn).size(); will(returnValue(new Integer(1)));
                allowing(booleanColumn).getBooleanValue(0); will(returnValue(true));

                allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx", "Rule Display Name"));
                // With one(), the latest alarm may be looked up only once in this evaluation.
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
        // A true boolean becomes HIGH severity with value 1.0 and the configured message.
        assertEquals("Wrong data value", new Double(1), results.get(0).getValue());
    } // testBooleanRuleUnkeyed



    @Test
    public final void testBooleanRuleUnkeyed2() throws ADKException {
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
                // With allowing() here, unlike the true case, the lookup count is not checked.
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
        // A false boolean becomes NORMAL with value 0.0 and no error message.
        assertEquals("Wrong data value", new Double(0), results.get(0).getValue());
    } // testBooleanRuleUnkeyed2
}
