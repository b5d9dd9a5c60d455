package test.quest.adk.runtime.rule;

import com.raldaro.adk.ADKException;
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
import com.raldaro.adk.data.expression.ExpressionException;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleEvaluationResult;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.rule.Severity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class RuleTest extends MockBaseClass
{
  private RuleOwner mockRuleOwner;
  private Expression mockGuardExpression;
  private Expression mockThresholdExpression;
  private RuleThresholdContentComponent.TestAccessor ruleThresholdTestAccessor;
  private Column mockGuardColumn;
  private Column mockKeyColumn;
  private Column mockThresholdColumn;
  private PersistentDefinition persistentDefinition;

  private ColumnHistory mockGuardColumnTimeSeries;
  private ColumnHistory mockKeyColumnTimeSeries;
  
  private ExpressionCreator mockExpressionCreator;
  
  private ProcedureResult procedureResult;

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

    checking(new EnhancedExpectations()
    {
      {
        // The guard expression is built while the rule is created, so these expectations must be
        // set before createRule. Its name is "xyx" with a "_guard" suffix.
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

        // The key column is looked up at the guard column's timestamp, 4, so guard and key rows
        // line up in time.
        oneOf(mockGuardColumnTimeSeries).findNearestColumn(4L);
        will(returnValue(mockKeyColumn));

        allowing(mockGuardColumn).size();
        will(returnValue(2));
        allowing(mockKeyColumn).size();
        will(returnValue(1));

        // Other Calls
        oneOf(mockRuleOwner).getColumnHistory(new FixedIdentifier("name", "windows", "table", "column"),
            Arguments.EMPTY_ARGUMENTS);
        will(returnValue(mockGuardColumnTimeSeries));

        // Alarm actions still run once even though the size mismatch stops threshold evaluation.
        one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(), withAnyBoolean(), withAnyLong());
        // Both a clear and a raise are expected for the same rule key. No sequence is declared, so
        // their order is not checked.
        oneOf(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx", "Rule Display Name"));

        // Guard column size 2 against key column size 1. The mismatch is raised as an operational
        // alarm whose text gives the key size first, then the guard size.
        oneOf(mockRuleOwner).raiseOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair(
            "xyx", "Rule Display Name"), null, "Key column size (1) differs from guard expression size (2)", rule, true);
      }
    });

    // Nothing is asserted on the result. The test passes only if every mock expectation above is
    // met.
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

    ruleThresholdTestAccessor.setThresholdExpressionDecimalPlaces(2);

    // Rule Thresholds
    List<Threshold> thresholds = new ArrayList<Threshold>();
    // A single HIGH band from 2 to 7.7. Values outside it are expected to come back NORMAL.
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
        allowing(mockGuardColumn).getBooleanValue(0);
        will(returnValue(Boolean.TRUE));
        allowing(mockGuardColumn).getBooleanValue(1);
        will(returnValue(Boolean.TRUE));
        allowing(mockKeyColumn).size();
        will(returnValue(2));

        // Key history is looked up at the guard timestamp, 4. atLeast(1) allows repeated lookups
        // per row.
        atLeast(1).of(mockKeyColumnTimeSeries).findNearestColumn(4l);
        will(returnValue(mockKeyColumn));

        // Threshold Calculation
        oneOf(mockThresholdExpression).evaluate(rule);
        will(returnValue(mockThresholdColumn));

        // Find Matching Threshold
        atLeast(1).of(mockThresholdColumn).size();
        will(returnValue(2));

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
        // Each key value is read exactly twice. One read more or fewer fails the test.
        exactly(2).of(mockKeyColumn).getValue(0);
        will(returnValue("key0"));
        exactly(2).of(mockKeyColumn).getValue(1);
        will(returnValue("key1"));

        atLeast(1).of(mockRuleOwner).getColumnHistory(new FixedIdentifier("name", "windows", "table", "key"),
            Arguments.EMPTY_ARGUMENTS);
        will(returnValue(mockKeyColumnTimeSeries));

        // One latest-alarm lookup per key row. Two rows give exactly two calls, and null means no
        // earlier alarm exists.
        two(mockRuleOwner).findLatestAlarm(withAny(Alarm.class));
        retNull();
        one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(), withAnyBoolean(), withAnyLong());

        oneOf(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx", "Rule Display Name"));
      }
    });

    List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);

    assertNotNull("Expected a list of results from evaluate", results);
    assertEquals("Expected 2 results in the list from evaluate;", 2, results.size());
    // The threshold column holds 1.0 and 5.0. 1.0 is below the HIGH band's lower bound of 2, so it
    // is NORMAL with an empty message. 5.0 falls within 2 to 7.7 and takes HIGH with "bad data".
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

        // When the guard throws, alarms go through raiseAlarms rather than executeAlarmActions.
        // Key column history is never requested, since no getColumnHistory call is expected.
        oneOf(mockRuleOwner).raiseAlarms(with(any(Rule.class)), with(any(List.class)), with(any(Boolean.class)), withAnyLong());
        // The exception's last two arguments, 0 and 0, appear as the line and column in this
        // message. Changing them changes the expected text.
        oneOf(mockRuleOwner).raiseOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE,
            new KeyPair("xyx", "Rule Display Name"), null,
            "Invalid expression : Error in expression at line 0, column 0\nDescription: guard expression failed", rule, true);
      }
    });

    // Nothing is asserted on the result. The test passes only if the failure alarm is raised as
    // expected.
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

    // Both test values, 1.0 and 5.0, lie well inside this minimum and maximum.
    ruleThresholdTestAccessor.setThresholdExpressionMinimum(-444.);
    ruleThresholdTestAccessor.setThresholdExpressionMaximum(77777.);

    // Rule Thresholds
    List<Threshold> thresholds = new ArrayList<Threshold>();
    // The two bands meet at 5.05, so a value of 5.0 is in the LOW band only.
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
        allowing(mockThresholdExpression).evaluate(rule);
        will(returnValue(mockThresholdColumn));

        // oneOf is what this test checks: the guard is evaluated a single time even though two key
        // rows and two threshold bands are examined.
        oneOf(mockGuardExpression).evaluate(rule);
        will(returnValue(mockGuardColumn));
        oneOf(mockGuardColumn).getTimeStamp();
        will(returnValue(4l));
        allowing(mockGuardColumn).size();
        will(returnValue(2));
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

        oneOf(mockThresholdColumn).getDataType();
        will(returnValue(DataType.DOUBLE));
        allowing(mockThresholdColumn).getTimeStamp();
        will(returnValue(4l));

        exactly(2).of(mockKeyColumn).getValue(0);
        will(returnValue("key0"));
        exactly(2).of(mockKeyColumn).getValue(1);
        will(returnValue("key1"));
        // Two oneOf expectations on getDataType are used in the order declared, so the first call
        // sees DOUBLE and the second LONG. A third call would fail the test.
        oneOf(mockThresholdColumn).getDataType();
        will(returnValue(DataType.LONG));
        allowing(mockThresholdColumn).isNull(1);
        will(returnValue(Boolean.FALSE));

        atLeast(1).of(mockRuleOwner).getColumnHistory(new FixedIdentifier("name", "windows", "table", "key"),
            Arguments.EMPTY_ARGUMENTS);
        will(returnValue(mockKeyColumnTimeSeries));
        oneOf(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx", "Rule Display Name"));
        two(mockRuleOwner).findLatestAlarm(withAny(Alarm.class));
        retNull();
        one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(), withAnyBoolean(), withAnyLong());
      }
    });

    List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);

    assertNotNull("Expected a list of results from evaluate", results);
    assertEquals("Expected 2 results in the list from evaluate;", 2, results.size());
    assertEquals("Expected first severity to be NORMAL;", Severity.NORMAL, results.get(0).getSeverity());
    assertEquals("Expected second severity to be LOW;", Severity.LOW, results.get(1).getSeverity());

    assertEquals("Wrong error message", "", results.get(0).getErrorMessage());
    assertEquals("Wrong error message", "low data", results.get(1).getErrorMessage());
    // 5.0 lies between 2 and 5.05, below where the HIGH band starts, so it takes the LOW band's
    // severity and message. 1.0 is below every band and stays NORMAL.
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
    ruleThresholdTestAccessor.setGuardFailureSeverity(Severity.LOW);

    ruleThresholdTestAccessor.setThresholdExpressionMinimum(-444.);
    ruleThresholdTestAccessor.setThresholdExpressionMaximum(77777.);

    // Rule Thresholds
    List<Threshold> thresholds = new ArrayList<Threshold>();
    thresholds.add(new Threshold(Severity.LOW, 2., 5.05, "low data", true));
    thresholds.add(new Threshold(Severity.HIGH, 5.05, 77., "high data", true));
    persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));
    // This component carries the guard text, the message "guard failed" and the LOW severity
    // asserted below.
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
        // Both guard values are false, so every key row fails the guard.
        will(returnValue(Boolean.FALSE));
        allowing(mockGuardColumn).getBooleanValue(1);
        will(returnValue(Boolean.FALSE));

        atLeast(1).of(mockKeyColumnTimeSeries).findNearestColumn(4l);
        will(returnValue(mockKeyColumn));
        // When the guard rejects all rows, the latest key column is also fetched.
        atLeast(1).of(mockKeyColumnTimeSeries).getLastColumn();
        will(returnValue(mockKeyColumn));
        allowing(mockKeyColumn).size();
        will(returnValue(2));
        // Only the first key value is read, twice. No read of index 1 is expected.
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

    List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);

    assertNotNull("Expected a list of results from evaluate", results);
    // All rows failing the guard yield one result rather than one per row. It carries the guard
    // failure severity and message.
    assertEquals("Expected 1 result in the list from evaluate;", 1, results.size());
    assertEquals("Expected severity to that set in the guard failure severity; i.e. LOW;", Severity.LOW, results.get(0)
        .getSeverity());

    assertEquals("Wrong error message", "guard failed", results.get(0).getErrorMessage());
  }
}
