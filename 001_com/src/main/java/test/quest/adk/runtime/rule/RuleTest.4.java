package test.quest.adk.runtime.rule;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.RuleExclusionsComponent;
import com.raldaro.adk.configuration.component.RuleThresholdContentComponent;
import com.raldaro.adk.configuration.component.RuleThresholdsComponent;
import com.raldaro.adk.configuration.component.Threshold;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmType;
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
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.AlarmFixture;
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

  private ColumnHistory mockKeyColumnTimeSeries;

  private ExpressionCreator mockExpressionCreator;

  /**
   * The last segment names the rule "xyx", the same name testGettersAndRaiseAlarm asserts for the
   * rules built here.
   */
  private DefinitionPath meRuleDefinitionPath = new DefinitionPath(
    "/AGENT/MONITORED_ENTITY=name/PACKAGE=windows/RULE=xyx");

  private ProcedureResult procedureResult;

  /**
   * Two keys and no guard. Row values 1.0 and 5.0 are scored against LOW (2 to 5.05) and HIGH
   * (5.05 to 77). 1.0 is below every band, so it gives NORMAL with an empty message. 5.0 is inside
   * LOW, so it gives "low data".
   */
  @Test
  public final void testEvaluteNoGuard() throws ADKException
  {

    ruleThresholdTestAccessor.setGuardExpression(null);
    // Every data value used in these tests lies between this minimum and this maximum.
    ruleThresholdTestAccessor.setThresholdExpressionMinimum(-444.0d);
    ruleThresholdTestAccessor.setThresholdExpressionMaximum(77777d);
    List<Threshold> thresholds = new ArrayList<Threshold>();
    // The two bands meet at 5.05. No data value sits on that edge, so which band owns it is not
    // tested.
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
        // Keys are fetched from history at the threshold column's timestamp (4), not from the
        // latest entry, so each key matches the row it labels.
        atLeast(1).of(mockKeyColumnTimeSeries).findNearestColumn(4L);
        will(returnValue(mockKeyColumn));

        allowing(mockThresholdColumn).getTimeStamp();
        will(returnValue(4L));

        // verify that there's a separate severity for each key
        exactly(2).of(mockKeyColumn).getValue(0);
        will(returnValue("key0"));
        exactly(2).of(mockKeyColumn).getValue(1);
        will(returnValue("key1"));

        // jMock uses identical oneOf expectations in the order they are declared. The first
        // getDataType call sees DOUBLE and the second sees LONG. Both rows are still read through
        // getDoubleValue.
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
        // Returning null means no earlier alarm is found for either key.
        allowing(mockRuleOwner).findLatestAlarm(withAny(Alarm.class));
        retNull();
        // Alarm actions run exactly once per evaluation, whatever the number of keys.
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
   * A null threshold column must not throw. The evaluation-failure alarm is still cleared and
   * alarm actions still run once.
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
        will(returnValue(null));

        allowing(mockKeyColumn).size();
        will(returnValue(2));

        // No threshold timestamp is available here, so the key column may come from the latest
        // history entry instead.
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

    rule.evaluate(procedureResult, 0L, false);
  }

  @Test
  public final void testEvaluteGuardDifferentSizeToThreshold() throws ADKException
  {

    // The guard expression is built while the rule is constructed, so its expectations must be
    // registered before createRule. Its name is the rule name plus "_guard".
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
        // The first size call returns 3 and later calls return 1. The expected alarm text names 1,
        // so the size compared against the keys is not the first one read.
        oneOf(mockGuardColumn).size();
        will(returnValue(3));

        // With a guard present, the guard column's timestamp (4) decides where the key column is
        // looked up.
        oneOf(mockGuardColumn).getTimeStamp();
        will(returnValue(4L));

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
        // A key/guard size mismatch raises the evaluation-failure alarm with exactly this text.
        oneOf(mockRuleOwner).raiseOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE,
          new KeyPair("xyx", "Rule Display Name"), null, "Key column size (2) differs from guard expression size (1)",
          rule, true);
        one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(),
          withAnyBoolean(), withAnyLong());
      }
    });

    rule.evaluate(procedureResult, 0L, false);
  }

  /**
   * Excluding "key1" drops its row. Only row 0 is scored, giving one LOW result. Here the LOW band
   * starts at -2, so 1.0 falls inside it.
   */
  @Test
  public final void testEvaluteNoGuardIgnoreKey() throws ADKException
  {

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

        // There is no getDoubleValue(1) expectation, so reading the excluded row's value would
        // fail the test.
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

  /**
   * A rule without a key column never asks for column history. It scores only row 0, although the
   * threshold column reports size 2.
   */
  @Test
  public final void testEvaluteNoGuardNoKey() throws ADKException
  {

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
   * A data size of 3 against 2 keys is a failure. The alarm is both cleared and raised with the
   * size message, and no results are returned.
   */
  @Test
  public final void testEvaluteNoGuardWrongThresholdSize() throws ADKException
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
        will(returnValue(mockThresholdColumn));

        allowing(mockKeyColumn).size();
        will(returnValue(2));
        atLeast(1).of(mockKeyColumnTimeSeries).findNearestColumn(4L);
        will(returnValue(mockKeyColumn));

        allowing(mockThresholdColumn).getTimeStamp();
        will(returnValue(4L));

        atLeast(1).of(mockThresholdColumn).size();
        will(returnValue(3));

        atLeast(1).of(mockRuleOwner).getColumnHistory(new FixedIdentifier("name", "windows", "table", "key"),
          Arguments.EMPTY_ARGUMENTS);
        will(returnValue(mockKeyColumnTimeSeries));
        oneOf(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx",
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

  /**
   * Raising an alarm through the test accessor must reach the owner's raiseAlarm exactly once.
   */
  @Test
  public final void testGettersAndRaiseAlarm() throws ADKException
  {
    final Rule rule = createRule("table.key");
    checking(new EnhancedExpectations()
    {
      {
        oneOf(mockRuleOwner).raiseAlarm(with(any(Rule.class)), with(any(Alarm.class)), with(any(Boolean.class)));
        allowing(mockThresholdExpression).evaluate(rule);
        will(returnValue(mockThresholdColumn));
      }
    });
    assertEquals("Wrong display name", "Rule Display Name", rule.getDisplayName());
    assertEquals("Wrong monitored entity name", "name", rule.getMonitoredEntityName());
    assertEquals("Wrong package name", "windows", rule.getPackageName());
    assertEquals("Wrong name", "xyx", rule.getName());
    rule.getTestAccessor().raiseAlarm(
      rule,
      new Alarm(AlarmFixture.createRuleDefinition(meRuleDefinitionPath.toString(), null, null, false, false),
        AlarmType.RULE, null), false);
  }
}
