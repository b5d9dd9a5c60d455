package test.quest.adk.runtime.rule;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.CommandLineActionConfiguration;
import com.raldaro.adk.configuration.component.EmailActionConfiguration;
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
import java.util.List;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * Tests of Rule.evaluate against two threshold bands and the two actions, each test calling
 * evaluate twice on the same rule to see how repeated evaluations reach the rule owner.
 */
public class RuleTest extends MockBaseClass {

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
   * The data changes between the two evaluations. Key0 stays LOW (2.2, then 0.2), while key1 moves
   * from HIGH to LOW (6.0, then 3.0).
   */
  @Test
  public final void testActionsTwiceDifferentData() throws ADKException
  {
    // setup the rule
    ruleThresholdTestAccessor.setGuardExpression(null);
    // Every value fed to the threshold column below lies well inside this range.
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
    // Both bands share the boundary 5.05. The values used here keep clear of it, so which band
    // owns 5.05 is not tested.
    thresholds.add(new Threshold(Severity.LOW, -2., 5.05, "low data", true));
    thresholds.add(new Threshold(Severity.HIGH, 5.05, 77., "high data", true));
    persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));

    
    List<RuleActionConfiguration> actions = new ArrayList<RuleActionConfiguration>();
    actions.add(mockCommandLineAction);
    actions.add(mockEmailAction);
    persistentDefinition.setComponent(new RuleActionsComponent(actions));

    // The "table.key" name must match the last two parts of the FixedIdentifier expected in
    // getColumnHistory below.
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

      // The key column and the threshold column both report two rows, with row 0 keyed "key0" and
      // row 1 keyed "key1".
      allowing(mockKeyColumn).size(); will(returnValue(2));

      // The key column is looked up at 4, the timestamp the threshold column reports. Changing one
      // without the other breaks this expectation.
      atLeast(1).of(mockKeyColumnTimeSeries).findNearestColumn(4); will(returnValue(mockKeyColumn));

      atLeast(1).of(mockThresholdColumn).size(); will(returnValue(2));
      
      // values for the first evaluation
      oneOf(mockThresholdColumn).getDoubleValue(0); will(returnValue(new Double(2.2)));
      // Each index may be read once per evaluation. A third read of either index is an unexpected
      // call and fails the test.
      oneOf(mockThresholdColumn).getDoubleValue(1); will(returnValue(new Double(6.0)));

      // values for the second evaluation
      oneOf(mockThresholdColumn).getDoubleValue(0); will(returnValue(new Double(.2)));
      // jMock takes the first matching expectation that can still be invoked. These are used only
      // after the pair above is consumed, so declaration order decides which evaluation sees which
      // values.
      oneOf(mockThresholdColumn).getDoubleValue(1); will(returnValue(new Double(3.)));

      
      allowing(mockThresholdColumn).getDataType(); will(returnValue(DataType.DOUBLE));
      allowing(mockThresholdColumn).getTimeStamp(); will(returnValue(4L));
      allowing(mockKeyColumn).getValue(0); will(returnValue("key0"));
      allowing(mockKeyColumn).getValue(1); will(returnValue("key1"));
      allowing(mockThresholdColumn).getDataType(); will(returnValue(DataType.LONG));
      allowing(mockThresholdColumn).isNull(1); will(returnValue(Boolean.FALSE));

      atLeast(1).of(mockRuleOwner).getColumnHistory(new FixedIdentifier("name", "windows", "table", "key"), Arguments.EMPTY_ARGUMENTS); will(returnValue(mockKeyColumnTimeSeries));

      allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx", "Rule Display Name"));
      allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE, new KeyPair("xyx", "Rule Display Name"));

      // Together with the matching expectation further down, this allows exactly two calls.
      // Nothing ties either one to a particular evaluation.
      one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(), withAnyBoolean(), withAnyLong());

      // The email action matches every severity. The command-line action is set to fire on a
      // change, and key1's move from HIGH to LOW is the only change here.
      allowing(mockEmailAction).getExecuteMode(); will(returnValue(ExecuteMode.ON_SEVERITY_MATCH));
      allowing(mockEmailAction).getSeverities(); will(returnValue(severitiesAll));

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
      // Returning null for every lookup means the owner never reports an earlier alarm.
      allowing(mockRuleOwner).findLatestAlarm(withAny(Alarm.class)); retNull();

      one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(), withAnyBoolean(), withAnyLong());

      allowing(mockRuleOwner).getConfigurationStore(); will(returnValue(mockConfigurationStore));
      allowing(mockRuleOwner).getConfigurationStore(); will(returnValue(mockConfigurationStore));
      allowing(mockRuleOwner).getLicenseService(); ret(mockLicenseService);
    }});

    List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0, false);
    assertNotNull("Expected a list of results from evaluate", results);
    assertEquals("Expected 2 results in the list from evaluate;", 2, results.size());
    // Results come in key-row order. The value 2.2 falls in the LOW band [-2, 5.05] and is
    // expected back as 2.0. The value 6.0 falls in the HIGH band [5.05, 77].
    assertEquals("Expected first severity to be LOW;", Severity.LOW, results.get(0).getSeverity());
    assertEquals("Expected second severity to be HIGH;", Severity.HIGH, results.get(1).getSeverity());
    assertEquals("Wrong error message", "low data", results.get(0).getErrorMessage());
    assertEquals("Wrong error message", "high data", results.get(1).getErrorMessage());
    assertEquals("Wrong data value", new Double(2.0), results.get(0).getValue());
    assertEquals("Wrong data value", new Double(6.0), results.get(1).getValue());

    results = rule.evaluate(procedureResult, 0, false);
    assertNotNull("Expected a list of results from evaluate", results);
    assertEquals("Expected 2 results in the list from evaluate;", 2, results.size());
    // The value 0.2 falls in LOW and is expected as 0.0. The value 3.0 also falls in LOW, so key1
    // has dropped from HIGH.
    assertEquals("Expected first severity to be LOW;", Severity.LOW, results.get(0).getSeverity());
    assertEquals("Expected second severity to be LOW;", Severity.LOW, results.get(1).getSeverity());
    assertEquals("Wrong error message", "low data", results.get(0).getErrorMessage());
    assertEquals("Wrong error message", "low data", results.get(1).getErrorMessage());
    assertEquals("Wrong data value", new Double(0.0), results.get(0).getValue());
    assertEquals("Wrong data value", new Double(3.0), results.get(1).getValue());
  }

  /**
   * The same values are fed to both evaluations, so every key keeps its severity.
   * executeAlarmActions is still expected once per evaluation.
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

    // The "table.key" name must match the last two parts of the FixedIdentifier expected in
    // getColumnHistory below.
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

      // The key column is looked up at 4, the same timestamp getTimeStamp returns below.
      atLeast(1).of(mockKeyColumnTimeSeries).findNearestColumn(4); will(returnValue(mockKeyColumn));

      atLeast(1).of(mockThresholdColumn).size(); will(returnValue(2));

      // the same values for both evaluations
      oneOf(mockThresholdColumn).getDoubleValue(0); will(returnValue(new Double(2.2)));
      // Each index may be read once per evaluation. A third read of either index fails the test.
      oneOf(mockThresholdColumn).getDoubleValue(1); will(returnValue(new Double(6.0)));

      // These are used only after the first pair is consumed, because jMock takes the first
      // matching expectation that can still be invoked.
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

      // This expects exactly two calls, one per evaluation, even though the severities do not
      // change between them.
      two(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(), withAnyBoolean(), withAnyLong());
    }});

    List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0, false);
    assertNotNull("Expected a list of results from evaluate", results);
    assertEquals("Expected 2 results in the list from evaluate;", 2, results.size());
    assertEquals("Expected first severity to be LOW;", Severity.LOW, results.get(0).getSeverity());
    // The value 2.2 lies in LOW [-2, 5.05] and is expected back as 2.0. The value 6.0 lies in HIGH
    // [5.05, 77].
    assertEquals("Expected second severity to be HIGH;", Severity.HIGH, results.get(1).getSeverity());
    assertEquals("Wrong error message", "low data", results.get(0).getErrorMessage());
    assertEquals("Wrong error message", "high data", results.get(1).getErrorMessage());
    assertEquals("Wrong data value", new Double(2.0), results.get(0).getValue());
    assertEquals("Wrong data value", new Double(6.0), results.get(1).getValue());

    results = rule.evaluate(procedureResult, 0, false);
    assertNotNull("Expected a list of results from evaluate", results);
    assertEquals("Expected 2 results in the list from evaluate;", 2, results.size());
    assertEquals("Expected first severity to be LOW;", Severity.LOW, results.get(0).getSeverity());
    // Identical input must give identical results, so nothing carried over from the first
    // evaluation may alter severity, message or value.
    assertEquals("Expected second severity to be HIGH;", Severity.HIGH, results.get(1).getSeverity());
    assertEquals("Wrong error message", "low data", results.get(0).getErrorMessage());
    assertEquals("Wrong error message", "high data", results.get(1).getErrorMessage());
    assertEquals("Wrong data value", new Double(2.0), results.get(0).getValue());
    assertEquals("Wrong data value", new Double(6.0), results.get(1).getValue());

  }

}
