package test.quest.adk.runtime.rule;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.RuleBooleanContentComponent;
import com.raldaro.adk.configuration.component.RuleContentComponent;
import com.raldaro.adk.configuration.component.RuleThresholdsComponent;
import com.raldaro.adk.configuration.component.Threshold;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.expression.Expression;
import com.raldaro.adk.data.expression.ExpressionCreator;
import com.raldaro.adk.data.expression.ExpressionException;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleEvaluationResult;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.rule.RuleType;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hamcrest.Factory;
import org.hamcrest.Matcher;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * Covers boolean rules on keyed data: one key value, "key1", and which threshold set decides the
 * severity, message and value of the result.
 */
public class RuleTest extends MockBaseClass
{
    private RuleOwner mockRuleOwner;
    private RuleContentComponent ruleContentComponent;
    private Column mockKeyColumn;
    private PersistentDefinition persistentDefinition;
    private ColumnHistory mockKeyColumnTimeSeries;
    private ExpressionCreator mockExpressionCreator;
    private RuleBooleanContentComponent ruleBooleanContentComponent;

    private ProcedureResult procedureResult;

    // Tests for boolean keyed data

    @Test
    public final void testBooleanRuleKeyed() throws ADKException
    {
        final Expression booleanExpression = mock(Expression.class, "BooleanExpression");
        final Column booleanColumn = mock(Column.class, "BooleanColumn");

        // These expectations only mention the mocks, so they can be registered before the rule
        // exists. The ones that pass the rule to evaluate() have to wait until it is built.
        checking(new EnhancedExpectations()
        {
            {
                // The rule text from RuleBooleanContentComponent ("true") is expected to be set on
                // this expression.
                allowing(mockExpressionCreator).createExpression("xyx_boolean", "name", "windows"); will(returnValue(booleanExpression));
                allowing(booleanExpression).setExpressionText("true");
            }
        });

        Rule rule = createBooleanRule("table.key");
        ruleContentComponent.getTestAccessor().setIsKeyed(true);

        checking(new EnhancedExpectations()
        {
            {
                allowing(booleanExpression).evaluate(rule); will(returnValue(booleanColumn));
                allowing(booleanColumn).size(); will(returnValue(new Integer(1)));
                allowing(booleanColumn).getBooleanValue(0); will(returnValue(Boolean.TRUE));
                // The key column name "table.key" reaches the owner as table "table" and column
                // "key" under the same "name"/"windows" pair that created the expression.
                atLeast(1).of(mockRuleOwner).getColumnHistory(new FixedIdentifier("name", "windows", "table", "key"), Arguments.EMPTY_ARGUMENTS); will(returnValue(mockKeyColumnTimeSeries));
                // The key column is looked up at the boolean column's timestamp. With 4L here,
                // findNearestColumn must receive 4L too, or the expectation fails.
                oneOf(booleanColumn).getTimeStamp(); will(returnValue(4L));
                oneOf(mockKeyColumnTimeSeries).findNearestColumn(4L); will(returnValue(mockKeyColumn));
                atLeast(1).of(mockKeyColumn).size(); will(returnValue(1));
                // Each evaluation reads the single key value exactly twice. A change in how often
                // the rule reads keys breaks all three tests.
                exactly(2).of(mockKeyColumn).getValue(0); will(returnValue("key1"));
                allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx", "Rule Display Name"));
                // A null result means no earlier alarm is on record for this rule.
                one(mockRuleOwner).findLatestAlarm(withAny(Alarm.class)); retNull();
                // Alarm actions run exactly once per evaluation, even when the result is NORMAL.
                one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(), withAnyBoolean(), withAnyLong());
            }
        });

        List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);
        assertNotNull("Expected a list of results from evaluate", results);
        assertEquals("Expected 1 result in the list from evaluate;", 1, results.size());
        assertEquals("Expected severity to be HIGH;", Severity.HIGH, results.get(0).getSeverity());
        assertEquals("Wrong error message", "boolean message", results.get(0).getErrorMessage());
        // The boolean TRUE is reported as the value 1.0.
        assertEquals("Wrong data value", new Double(1), results.get(0).getValue());
    }

    /**
     * Same data as the test above, but "key1" has its own thresholds. Those replace the default
     * HIGH threshold, so MEDIUM and "key1 message" come back.
     */
    @Test
    public final void testBooleanRuleKeyed2() throws ADKException
    {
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

        // Map keys are matched against the key value read from the key column, "key1".
        Map<String, List<Threshold>> keyedThresholds = new HashMap<String, List<Threshold>>();

        List<Threshold> key1Thresholds = new ArrayList<Threshold>();
        key1Thresholds.add(new Threshold(Severity.MEDIUM, 0.0, 0.0, "key1 message", true));     // keyed definition: threshold is "true" , Severity.MEDIUM
        keyedThresholds.put("key1", key1Thresholds);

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

    /**
     * A FALSE value does not meet the "true" threshold. The result is NORMAL with no message and a
     * value of 0.0, even though a keyed threshold exists.
     */
    @Test
    public final void testBooleanRuleKeyed3() throws ADKException
    {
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
        // Only the key's threshold is given NORMAL here. The assertions below hold because the
        // threshold is not met, not because of this severity.
        key1Thresholds.add(new Threshold(Severity.NORMAL, 0.0, 0.0, "key1 message", true));
        keyedThresholds.put("key1", key1Thresholds);

        Rule rule = createBooleanRuleWithKeyedThresholds("table.key", defaultThresholds, keyedThresholds);

        checking(new EnhancedExpectations()
        {
            {
                allowing(booleanExpression).evaluate(rule); will(returnValue(booleanColumn));
                allowing(booleanColumn).size(); will(returnValue(new Integer(1)));
                // The only change from the keyed test above: the expression now yields FALSE.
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
        // An unmet threshold carries no error message.
        assertEquals("Wrong error message", null, results.get(0).getErrorMessage());
        assertEquals("Wrong data value", new Double(0), results.get(0).getValue());
    }

    // Helper methods

    private void createBooleanRuleComponents(String keyColumnName) throws ADKException
    {
        // BOOLEAN type with ON_SEVERITY_MATCH execute mode. The other arguments are left at false
        // or null.
        ruleContentComponent = new RuleContentComponent(RuleType.BOOLEAN, "Help", ExecuteMode.ON_SEVERITY_MATCH, false, false, null, false, null, null, null, null, null, null, null, false);
        if (keyColumnName != null)
        {
            ruleContentComponent.getTestAccessor().setIsKeyed(true);
            checking(new EnhancedExpectations() {{ allowing(mockRuleOwner).getKeyColumnName(); will(returnValue(keyColumnName)); }});
        }
        persistentDefinition.setComponent(ruleContentComponent);

        // "true" is the expression text the tests stub on the mocked expression.
        ruleBooleanContentComponent = new RuleBooleanContentComponent("true");
        persistentDefinition.setComponent(ruleBooleanContentComponent);
    }

    /**
     * Default thresholds apply to keys not present in keyedThresholds.
     */
    private Rule createBooleanRuleWithKeyedThresholds(String keyColumnName, List<Threshold> thresholds, Map<String, List<Threshold>> keyedThresholds) throws ADKException
    {
        createBooleanRuleComponents(keyColumnName);

        // The thresholds component is set after the content components and before the rule is
        // created.
        persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds, keyedThresholds));

        return createRule(keyColumnName);
    }

    /**
     * Builds a keyed or unkeyed boolean rule whose single default threshold is HIGH with "boolean
     * message".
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
     * Thin subclass that only forwards the definition and owner to Rule's constructor.
     */
    private static class ExtendedRule extends Rule
    {
        public ExtendedRule(RuntimeDefinition pRuntimeDefinition, RuleOwner pRuleOwner) throws ExpressionException
        {
            super(pRuntimeDefinition, pRuleOwner);
        }
    }

    /**
     * VirtualMachineError is abstract, so a subclass is needed to create an instance.
     */
    class MyVirtualMachineError extends VirtualMachineError
    {
        public MyVirtualMachineError()
        {
        }
    }

    /**
     * Hamcrest factory for a matcher that compares alarms through AlarmMatcher.
     */
    @Factory
    public static Matcher<Alarm> alarmEquals(Alarm pAlarm)
    {
        return new AlarmMatcher(pAlarm);
    }
}
