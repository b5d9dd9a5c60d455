package test.quest.adk.runtime.rule;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.RuleContentComponent;
import com.raldaro.adk.configuration.component.RuleExclusionsComponent;
import com.raldaro.adk.configuration.component.RuleThresholdContentComponent;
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
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleDefinition;
import com.raldaro.adk.runtime.rule.RuleEvaluationResult;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.ObjectUtil;

import java.io.IOError;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * Tests Rule evaluation against a mocked owner, expressions and columns. The test accessors set
 * the rule's content and threshold components before each rule is built.
 */
public class RuleTest extends MockBaseClass
{
    /**
     * VirtualMachineError is abstract, so the test needs its own subclass to throw one. A
     * dedicated type also means the expected-exception check cannot be met by a real JVM error.
     */
    class MyVirtualMachineError extends VirtualMachineError
    {
        public MyVirtualMachineError()
        {
            super();
        }
    }

    private RuleOwner mockRuleOwner;
    private DefinitionPath ruleDefinitionPath;
    private Expression mockGuardExpression;
    private Expression mockThresholdExpression;
    private RuleContentComponent ruleContentComponent;
    private RuleContentComponent.TestAccessor ruleContentTestAccessor;
    private RuleThresholdContentComponent.TestAccessor ruleThresholdTestAccessor;
    
    private Column mockGuardColumn;
    private Column mockKeyColumn;
    private Column mockThresholdColumn;
    
    private ColumnHistory mockGuardColumnTimeSeries;
    private ColumnHistory mockKeyColumnTimeSeries;
    
    private ExpressionCreator mockExpressionCreator;
    /**
     * Passed to every evaluate call.
     */
    private ProcedureResult procedureResult;
    // Construction from a definition holding only content and exclusion components
    // is expected to fail an assertion
    @Test (expected = AssertionError.class)
    public final void testConstructionFailure2() throws ADKException
    {
        // The definition has content and exclusion components but no threshold component set
        // through the test accessor.
        PersistentDefinition notSoEmptyPersistentDefinition = new PersistentDefinition(ruleDefinitionPath);
        notSoEmptyPersistentDefinition.setComponent(ruleContentComponent);
        notSoEmptyPersistentDefinition.setComponent(new RuleExclusionsComponent());
        
        // Construction alone must raise the AssertionError; the rule is never used.
        new Rule(new RuleDefinition(notSoEmptyPersistentDefinition), mockRuleOwner);
    }

    // Check that toString returns a string
    @Test
    public final void testToString() throws ADKException
    {
        assertNotNull("Expected toString to return a string", createRule().toString());
    }
    
    // Check evaluation with a passing guard and no key column
    // produces a single low severity result
    @Test
    public final void testEvaluteGuardNoKeyColumn() throws ADKException
    {
        // Resets the content component so only the values set below shape the rule.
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
        // Expectations are registered before createRule because construction creates the guard
        // expression and sets both expression texts. Registering them afterwards would fail those
        // calls.
        Rule rule = createRule();
        checking(new EnhancedExpectations()
        {
            {
                // Evaluate the guard and threshold expressions.
                oneOf(mockGuardExpression).evaluate(rule); will(returnValue(mockGuardColumn));
                oneOf(mockGuardColumn).getBooleanValue(0); will(returnValue(Boolean.TRUE));
                oneOf(mockThresholdExpression).evaluate(rule); will(returnValue(mockThresholdColumn));
                // Size may be queried more than once, so the count is left open.
                atLeast(1).of(mockThresholdColumn).size(); will(returnValue(1));
                // Value 1.0 lies inside the range -444..77777 set above. The test expects a single
                // LOW result with message "low data" for it.
                oneOf(mockThresholdColumn).getDoubleValue(0); will(returnValue(1d));
                oneOf(mockThresholdColumn).getDataType(); will(returnValue(DataType.BOOLEAN));
                // No earlier alarm exists for the rule, however often it is looked up.
                allowing(mockRuleOwner).findLatestAlarm(withAny(Alarm.class)); retNull();
                
                // Raise a threshold alarm
                one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class),
                    withAnyBoolean(), withAnyBoolean(), withAnyLong());
                // Allowed rather than required: the test does not insist that the
                // evaluation-failure alarm is cleared.
                allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE,
                    new KeyPair("xyx", "Rule Display Name")); //$NON-NLS-1$ //$NON-NLS-2$
            }
        });
        List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);
        assertNotNull("Expected a list of results from evaluate", results); //$NON-NLS-1$
        assertEquals("Expected a single result in the list from evaluate:", 1, results.size()); //$NON-NLS-1$
        assertEquals("Expected severity to be low:", Severity.LOW, results.get(0).getSeverity()); //$NON-NLS-1$
        assertEquals("Wrong message:", "low data", results.get(0).getErrorMessage()); //$NON-NLS-1$
        // evaluate was given 0L, yet the last evaluation time must be within 5000 ms of the wall
        // clock. The recorded time therefore does not come from that argument.
        assertTrue("Expected getLastTimeEvaluated() to return a recent time", 
            Math.abs(rule.getLastTimeEvaluated() - System.currentTimeMillis()) < 5000);
    }
    
    // Check that a virtual machine error thrown by guard expression evaluation
    // propagates out of the Rule
    @Test(expected = MyVirtualMachineError.class)
    public final void testEvaluteThrowsVME() throws ADKException
    {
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
        // Holds the list passed to raiseAlarms so it can be checked after evaluate returns.
        final AtomicReference<List> listRef = new AtomicReference<List>();
        checking(new EnhancedExpectations()
        {
            {
                // Guard evaluation fails, so the threshold is never evaluated.
                oneOf(mockGuardExpression).evaluate(rule); will(throwException(new ExpressionException("bad", "bad", 0, 0))); //$NON-NLS-1$
                // The threshold is only evaluated after the guard succeeds, so a throwing guard
                // must stop evaluation here.
                never(mockThresholdExpression).evaluate(rule); will(returnValue(mockThresholdColumn));
                
                // Captures the alarm list into listRef while accepting any rule, flag and time.
                oneOf(mockRuleOwner).raiseAlarms((Rule)with(any(Rule.class)), (List)with(capture(any(List.class), listRef)),
                    with(any(Boolean.class)), withAnyLong());

                // The text is built from ExpressionException("bad", "bad", 0, 0). Line 0 and
                // column 0 appear in the position part and "bad" after "Description: ". Changing
                // the constructor arguments changes the expected string.
                oneOf(mockRuleOwner).raiseOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE,
                    new KeyPair("xyx","Rule Display Name"), null, "Invalid expression : Error in expression at line 0, column 0\nDescription: bad", rule, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE,
                    new KeyPair("xyx", "Rule Display Name")); //$NON-NLS-1$ //$NON-NLS-2$
            }
        });
        rule.evaluate(procedureResult, 0L, false);
        
        // No expected results are passed, so the list captured from raiseAlarms must be empty. A
        // failing guard expression yields an operational alarm, not rule alarms.
        checkRuleEvaluationResult(listRef);
        
        // Now check non Exception throwable exceptions propagate
        checking(new EnhancedExpectations()
        {
            {
                // Guard evaluation fails, so the threshold is never evaluated.
                oneOf(mockGuardExpression).evaluate(rule); will(throwException(new IOError(new Exception("bad")))); //$NON-NLS-1$
                never(mockThresholdExpression).evaluate(rule); will(returnValue(mockThresholdColumn));
                
                never(mockRuleOwner).raiseOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE,
                    new KeyPair("xyx","Rule Display Name"), null, "Internal error : bad", null, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                never(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE,
                        new KeyPair("xyx", "Rule Display Name")); //$NON-NLS-1$ //$NON-NLS-2$
            }
        });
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
            // Error(Throwable) takes its message from cause.toString(), so IOError(new
            // Exception("bad")) reports "java.lang.Exception: bad" rather than "bad".
            assertEquals("Invalid error text", "java.lang.Exception: bad", expected.getMessage()); //$NON-NLS-1$
        }
    }

    /**
     * Compares captured alarms with expected results in order: severity, key and error text. The
     * sizes are checked first, so indexing into expected stays in range.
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
            assertTrue("Wrong key pair;", ObjectUtil.equal( //$NON-NLS-1$
                actualAlarm.getKey(), expectedRER.getKeyPair().getKey()));
            assertEquals("Wrong message;", //$NON-NLS-1$
                actualAlarm.getErrorText(), expectedRER.getErrorMessage());
        }
    }

    /**
     * Check that a guard evaluating to false yields one result carrying the configured guard
     * failure message and severity.
     */
    @Test
    public final void testEvaluteGuardNoKeyColumnGuardFails() throws ADKException
    {
        ruleContentTestAccessor.clearAll();
        ruleThresholdTestAccessor.setGuardExpression("guardExpression");
        // The failure message and severity set here are what the single result must report.
        ruleThresholdTestAccessor.setGuardFailureMessage("guardFailureMessage");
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
                // FALSE at row 0 means the guard fails, so the threshold must never be evaluated.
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
        // No clearAll here, so the content component keeps its prior state and only the guard text
        // is set.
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
        // Supplying a key column switches evaluation to keyed rows, which must match the guard's
        // size.
        Rule rule = createRule("table.column");
        checking(new EnhancedExpectations()
        {
            {
             // Evaluate the guard and find the key column.
                oneOf(mockGuardExpression).evaluate(rule); will(returnValue(mockGuardColumn));
                atLeast(1).of(mockGuardColumn).size(); will(returnValue(2));
                // The guard column's time stamp, 4, is the point used to find the nearest key
                // column in the history.
                oneOf(mockGuardColumn).getTimeStamp(); will(returnValue(4L));
                oneOf(mockKeyColumnTimeSeries).findNearestColumn(4L); will(returnValue(mockKeyColumn));
                // One because there is a single key and there are two guard rows.
                atLeast(1).of(mockKeyColumn).size(); will(returnValue(1));
                // Raise a threshold alarm
                
                one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class),
                    withAnyBoolean(), withAnyBoolean(), withAnyLong());
                allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE,
                    new KeyPair("xyx", "Rule Display Name")); //$NON-NLS-1$ //$NON-NLS-2$
                // The key "table.column" passed to createRule becomes FixedIdentifier("name",
                // "windows", "table", "column"), looked up with empty arguments.
                oneOf(mockRuleOwner).getColumnHistory(new FixedIdentifier("name", "windows", "table", "column"), Arguments.EMPTY_ARGUMENTS); //$NON-NLS-1$
                will(returnValue(mockKeyColumnTimeSeries));
                // Worked example: the guard column has size 2 and the key column has size 1. That
                // gives "Key column size (1) differs from guard expression size (2)".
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
                // Unlike the size-mismatch case, the evaluation-failure alarm must be cleared
                // exactly once here, besides the operational alarm being raised.
                oneOf(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE,
                    new KeyPair("xyx", "Rule Display Name")); //$NON-NLS-1$ //$NON-NLS-2$
                oneOf(mockRuleOwner).getColumnHistory(new FixedIdentifier("name", "windows", "table", "column"), Arguments.EMPTY_ARGUMENTS); //$NON-NLS-1$
                // The history returned here plays the key column's history, even though the field
                // name refers to the guard.
                will(returnValue(mockGuardColumnTimeSeries));
                // The exception message is appended to "Unable to lookup key column ", giving
                // "Unable to lookup key column findNearestColumn failed".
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
                // A null nearest column must produce the "No internal key data for column"
                // operational alarm, not an exception.
                oneOf(mockGuardColumnTimeSeries).findNearestColumn(4L); will(returnValue(null)); 
                
                // Raise a threshold alarm
                one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class),
                    withAnyBoolean(), withAnyBoolean(), withAnyLong());
                oneOf(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE,
                    new KeyPair("xyx", "Rule Display Name")); //$NON-NLS-1$ //$NON-NLS-2$
                oneOf(mockRuleOwner).getColumnHistory(new FixedIdentifier("name", "windows", "table", "column"), Arguments.EMPTY_ARGUMENTS); //$NON-NLS-1$
                will(returnValue(mockGuardColumnTimeSeries));
                oneOf(mockRuleOwner).raiseOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx", "Rule Display Name"), null, //$NON-NLS-1$ //$NON-NLS-2$
                    "No internal key data for column", rule, true); //$NON-NLS-1$
            }
        });
        rule.evaluate(procedureResult, 0L, false);
    }
}
