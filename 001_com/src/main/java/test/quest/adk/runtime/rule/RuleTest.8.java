package test.quest.adk.runtime.rule;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.CommandLineActionConfiguration;
import com.raldaro.adk.configuration.component.RuleActionConfiguration;
import com.raldaro.adk.configuration.component.RuleActionsComponent;
import com.raldaro.adk.configuration.component.RuleSnoozeComponent;
import com.raldaro.adk.configuration.component.RuleThresholdContentComponent;
import com.raldaro.adk.configuration.component.RuleThresholdsComponent;
import com.raldaro.adk.configuration.component.Snooze;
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

/**
 * Exercises Rule.evaluate with one HIGH threshold and one command-line action, varying only the
 * snooze on that action. Each test must see exactly one HIGH result for key "key1" with value 6.0.
 */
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
     * A live snooze exists, but for a key other than the one evaluated, so it must not affect
     * "key1".
     */
    @Test
    public final void testNoSnoozedMatchingActions() 
            throws ADKException
    {
        final List<Severity> severitiesHigh = CollectionUtils.createList(Severity.HIGH);
        // The HIGH band runs from 5.0 to 1000.0, and the threshold column below answers 6.0, which
        // falls inside it. That is why every test asserts HIGH, "high data" and 6.0.
        final List<Threshold> thresholds = CollectionUtils.createList(new Threshold(
                        Severity.HIGH, 5.0D, 1000.0D, "high data", true));

        ruleThresholdTestAccessor.setGuardExpression(null);
        // The expression range of -1000 to 1000 also contains 6.0, so the value is not rejected
        // before the bands are checked.
        ruleThresholdTestAccessor.setThresholdExpressionMinimum(-1000.0D);
        ruleThresholdTestAccessor.setThresholdExpressionMaximum(1000.0D);
        persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));

        final CommandLineActionConfiguration mockCommandLineAction = context.mock(CommandLineActionConfiguration.class);

        // These are registered before the RuleActionsComponent is built, so any type query made
        // while building it is already expected.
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

        final long futureTime = System.currentTimeMillis() + (60L * 60L * 1000L);  // one hour from now
        // The snooze ends 3,600,000 ms after now, so it is still active while evaluate runs. Its
        // key "notMatchingKey" differs from "key1", so the action path stays open.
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

            // The key column is looked up at timestamp 4, the same value getTimeStamp answers
            // below. Changing one without the other breaks the lookup.
            atLeast(1).of(mockKeyColumnTimeSeries).findNearestColumn(4L); will(returnValue(mockKeyColumn));
            atLeast(1).of(mockThresholdColumn).size(); will(returnValue(1)); 
            // Only one row is read (size 1, index 0), and its 6.0 is the value the result must
            // carry.
            oneOf(mockThresholdColumn).getDoubleValue(0); will(returnValue(new Double(6.0D)));
            oneOf(mockThresholdColumn).getDataType(); will(returnValue(DataType.DOUBLE));
            allowing(mockThresholdColumn).getTimeStamp(); will(returnValue(4L));
            // The key value is read exactly twice. A third read, or only one, fails the test.
            exactly(2).of(mockKeyColumn).getValue(0); will(returnValue("key1"));
            // The key history is fetched under table "table" and column "key", matching the
            // "table.key" passed to createRule.
            atLeast(1).of(mockRuleOwner).getColumnHistory(new FixedIdentifier ("name", "windows", "table", "key"), Arguments.EMPTY_ARGUMENTS); 
            will(returnValue(mockKeyColumnTimeSeries));
            // Clearing rule-level operational alarms is permitted but not required.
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
            // These allowances cover the command-line action's execution path. Allowing does not
            // demand the calls, so this test permits the action to run rather than proving it
            // does.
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
            // findLatestAlarm is consulted exactly once and answers null.
            one(mockRuleOwner).findLatestAlarm(withAny(Alarm.class));
            retNull();
            // Alarm actions are handed over exactly once, whatever the snooze state.
            one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(), withAnyBoolean(), withAnyLong());
        }});

        // The assertions check only the returned result. Whether the action ran is governed by
        // which mock calls are allowed.
        final List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);
        assertNotNull("Expected a list of results from evaluate", results);
        assertEquals("Expected 1 result in the list from evaluate;", 1, results.size());
        assertEquals("Expected severity to be HIGH;", Severity.HIGH, results.get(0).getSeverity());
        assertEquals("Wrong error message", "high data", results.get(0).getErrorMessage());
        assertEquals("Wrong data value", new Double(6.0D), results.get(0).getValue());
    }

    /**
     * The snooze does name "key1", but its end time lies in the past, so it must be treated as
     * expired. The same action-path calls as in the unsnoozed case are therefore allowed.
     */
    @Test
    public final void testSnoozedMatchingActionsInPast()
            throws ADKException
    {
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

        final long pastTime = System.currentTimeMillis() - (60L * 60L * 1000L);  // one hour ago
        // The end time is 3,600,000 ms before now, well clear of the clock reading taken inside
        // evaluate.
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

    /**
     * An active snooze on "key1" must keep the command-line action from executing, while the
     * result and the alarm-action hand-off stay unchanged. The double-brace lists are anonymous
     * ArrayList subclasses, which raises the serial warning. Their initialisers read enclosing
     * fields, which raises synthetic-access.
     */
    @SuppressWarnings( { "serial", "synthetic-access" })
    @Test
    public final void testSnoozedSnoozing()
            throws ADKException
    {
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
            // The snooze ends an hour from now and names the evaluated key, so it applies during
            // this evaluate.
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

        // Unlike the other two tests, this block leaves out isExecutedSynchronously,
        // makeOperationRuleKey, the per-key RULE_ACTION_FAILURE clear and getConfigurationStore.
        // Any call to them is unexpected and fails the test, which is how the snooze is verified.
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
            // executeAlarmActions is still required exactly once while "key1" is snoozed, so the
            // snooze does not hold back alarm actions.
            one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class), withAnyBoolean(), withAnyBoolean(), withAnyLong());
            allowing(mockCommandLineAction).getExecuteMode();
            will (returnValue (ExecuteMode.ON_SEVERITY_CHANGE));
            allowing(mockCommandLineAction).getSeverities();
            will (returnValue (severitiesHigh));
            allowing(mockCommandLineAction).isExecutedForProduct(mockLicenseService);retTrue();
            allowing(mockRuleOwner).getEmailService();
            will(returnValue(ReflectLib.createNullObject(EmailService.class)));
            allowing(mockRuleOwner).getCommunicationsService();
            will(returnValue(ReflectLib.createNullObject(CommunicationsService.class)));
            allowing(mockRuleOwner).getThreadService();
            will(returnValue(ReflectLib.createNullObject(ThreadService.class)));
        }});

        final List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);
        assertNotNull("Expected a list of results from evaluate", results);
        assertEquals("Expected 1 result in the list from evaluate;", 1, results.size());
        assertEquals("Expected severity to be HIGH;", Severity.HIGH, results.get(0).getSeverity());
        assertEquals("Wrong error message", "high data", results.get(0).getErrorMessage());
        assertEquals("Wrong data value", new Double(6.0D), results.get(0).getValue());
    }
}
