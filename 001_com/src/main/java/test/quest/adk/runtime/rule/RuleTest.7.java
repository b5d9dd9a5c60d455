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
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * Drives Rule.evaluate against mocked owner, column and action collaborators, checking the result
 * for one key and that alarm actions run once.
 */
public class RuleTest extends MockBaseClass {
	
	// Service mocks
	private RuleOwner mockRuleOwner;

	// Data fixture mocks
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
	 * Without a snooze component, one HIGH threshold on one key must yield one HIGH result and one
	 * call to execute the alarm actions.
	 */
	@Test
    final public void testNoSnoozedConfig() throws ADKException {
        final List<Severity> severitiesHigh = new ArrayList<Severity>() {{
            add(Severity.HIGH);
        }};
        
        List<Threshold> thresholds = new ArrayList<Threshold>() {{
        	// The value 6.0 returned below lies inside 5.0 to 1000.0, so this threshold matches
        	// and supplies the severity HIGH and the message "high data".
        	add(new Threshold(Severity.HIGH, 5.0, 1000.0, "high data", true));
        }};
        
        // Expected Expectations
        ruleThresholdTestAccessor.setGuardExpression(null);
        // The threshold expression range of -1000.0 to 1000.0 also contains the test value 6.0.
        ruleThresholdTestAccessor.setThresholdExpressionMinimum(-1000.0);
        ruleThresholdTestAccessor.setThresholdExpressionMaximum(1000.0);
        persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));
        
        final CommandLineActionConfiguration mockCommandLineAction = context.mock(CommandLineActionConfiguration.class);
    	// These stubs are registered before the action goes into RuleActionsComponent, because
    	// jMock fails any call that has no matching expectation.
    	checking(new EnhancedExpectations() {{
    		allowing(mockCommandLineAction).getRuleActionType();ret(RuleActionType.COMMAND_LINE);
    		allowing(mockCommandLineAction).isProcedureCallAction();retFalse();
    	}});
        
        List<RuleActionConfiguration> actions = new ArrayList<RuleActionConfiguration>() {{
        	add(mockCommandLineAction);
        }};
        persistentDefinition.setComponent(new RuleActionsComponent(actions));
 
        // Actual Actions
        Rule rule = createRule("table.key");
        RuleEvaluationResult resultHigh = new RuleEvaluationResult(rule, Severity.HIGH, new KeyPair("key1"), null, "high data", new Double(6.0), DataType.LONG, 0L, 0.0, 0.0);
        resultHigh.getTestAccessor().setRule(rule);
        final KeyPair key1Key = new KeyPair("key1");
        
        checking(new EnhancedExpectations() {{
        	
        	// The threshold column holds one row, 6.0, and the key column holds one row, "key1",
        	// so evaluation produces exactly one result.
        	allowing(mockThresholdExpression).evaluate(rule);will(returnValue(mockThresholdColumn));
        	allowing(mockKeyColumn).size();will(returnValue(1));
        	
        	// Rule data fixture
        	atLeast(1).of(mockKeyColumnTimeSeries).findNearestColumn(4L);will(returnValue(mockKeyColumn));
        	atLeast(1).of(mockThresholdColumn).size();will(returnValue(1));
        	oneOf(mockThresholdColumn).getDoubleValue(0);will(returnValue(new Double(6.0)));
        	oneOf(mockThresholdColumn).getDataType();will(returnValue(DataType.DOUBLE));
        	// The threshold column's timestamp of 4 is the time at which the key column history is
        	// searched through findNearestColumn(4L).
        	allowing(mockThresholdColumn).getTimeStamp();will(returnValue(4L));
        	// The key value is read exactly twice; an added or dropped read of the key fails the
        	// test.
        	exactly(2).of(mockKeyColumn).getValue(0);will(returnValue("key1"));
        	// The last two parts of the identifier match the "table.key" passed to createRule.
        	atLeast(1).of(mockRuleOwner).getColumnHistory(
				new FixedIdentifier("name", "windows", "table", "key"),
				Arguments.EMPTY_ARGUMENTS);will(returnValue(mockKeyColumnTimeSeries));
        	                	
        	allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx", "Rule Display Name"));
        	allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE, new KeyPair("xyx", "Rule Display Name"));
            // A null latest alarm means no earlier alarm exists for this rule.
            allowing(mockRuleOwner).findLatestAlarm(withAny(Alarm.class));retNull();
        	// The action is set to run on severity change for HIGH, so with no earlier alarm the
        	// owner must execute the alarm actions exactly once.
        	one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class),
        			withAnyBoolean(), withAnyBoolean(), withAnyLong());
        	allowing(mockCommandLineAction).getRuleActionType();ret(RuleActionType.COMMAND_LINE);
        	allowing(mockCommandLineAction).getExecuteMode();will(returnValue(ExecuteMode.ON_SEVERITY_CHANGE));
        	allowing(mockCommandLineAction).getSeverities();will(returnValue(severitiesHigh));
        	// Null objects let the action path obtain email, communications and thread services
        	// without real ones.
        	allowing(mockRuleOwner).getEmailService();will(returnValue(ReflectLib.createNullObject(EmailService.class)));
        	allowing(mockRuleOwner).getCommunicationsService();will(returnValue(ReflectLib.createNullObject(CommunicationsService.class)));
        	allowing(mockRuleOwner).getThreadService();will(returnValue(ReflectLib.createNullObject(ThreadService.class)));
        	allowing(mockCommandLineAction).isExecutedSynchronously();will(returnValue(Boolean.TRUE));
        	allowing(mockCommandLineAction).isExecutedForProduct(mockLicenseService);retTrue();
        	// This key must match the one whose RULE_ACTION_FAILURE alarm may be cleared.
        	allowing(mockCommandLineAction).makeOperationRuleKey(rule, "key1");will(returnValue(key1Key));
        	allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE, key1Key);
        	allowing(mockRuleOwner).getConfigurationStore();will(returnValue(mockConfigurationStore));
        	allowing(mockRuleOwner).getConfigurationStore();will(returnValue(mockConfigurationStore));
            allowing(mockRuleOwner).getLicenseService();ret(mockLicenseService);
        }});
                
        // Evaluate rule with a fake a procedure result
        List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);
        // The result must carry the threshold's severity and message and the raw value 6.0 read
        // from the threshold column.
        assertNotNull("Expected a list of results from evaluate", results);
        assertEquals("Expected 1 result in the list from evaluate;", 1, results.size());
        assertEquals("Expected severity to be HIGH;", Severity.HIGH, results.get(0).getSeverity());
        assertEquals("Wrong error message", "high data", results.get(0).getErrorMessage());
        assertEquals("Wrong data value", new Double(6.0), results.get(0).getValue());
    }
	
	/**
	 * An empty snooze list must act like having no snooze configuration, so the actions still run
	 * once.
	 */
	@Test
    final public void testNoSnoozedActions() throws ADKException {
        final List<Severity> severitiesHigh = new ArrayList<Severity>() {{
            add(Severity.HIGH);
        }};
        
        List<Threshold> thresholds = new ArrayList<Threshold>() {{
        	add(new Threshold(Severity.HIGH, 5.0, 1000.0, "high data", true));
        }};
        
        // Expected Expectations
        ruleThresholdTestAccessor.setGuardExpression(null);
        ruleThresholdTestAccessor.setThresholdExpressionMinimum(-1000.0);
        ruleThresholdTestAccessor.setThresholdExpressionMaximum(1000.0);
        persistentDefinition.setComponent(new RuleThresholdsComponent(thresholds));
        
        final CommandLineActionConfiguration mockCommandLineAction = context.mock(CommandLineActionConfiguration.class);
    	checking(new EnhancedExpectations() {{
    		allowing(mockCommandLineAction).getRuleActionType();ret(RuleActionType.COMMAND_LINE);
    		allowing(mockCommandLineAction).isProcedureCallAction();retFalse();
    	}});
        
        List<RuleActionConfiguration> actions = new ArrayList<RuleActionConfiguration>() {{
        	add(mockCommandLineAction);
        }};
        persistentDefinition.setComponent(new RuleActionsComponent(actions));
        
        // Configure snoozes
        List<Snooze> snoozes = new ArrayList<Snooze>();
        // The component holds no snooze entries, so nothing can suppress the HIGH result.
        RuleSnoozeComponent ruleSnoozeComponent = new RuleSnoozeComponent(snoozes);
        persistentDefinition.setComponent(ruleSnoozeComponent);
 
        Rule rule = createRule("table.key");
        RuleEvaluationResult resultHigh = new RuleEvaluationResult(rule, Severity.HIGH, new KeyPair("key1"), null, "high data", new Double(6.0), DataType.LONG, 0L, 0.0, 0.0);
        final KeyPair key1Key = new KeyPair("key1");
        resultHigh.getTestAccessor().setRule(rule);

        checking(new EnhancedExpectations() {{
        	
        	allowing(mockThresholdExpression).evaluate(rule);will(returnValue(mockThresholdColumn));
        	allowing(mockKeyColumn).size();will(returnValue(1));
        	
        	// Rule data fixture
        	atLeast(1).of(mockKeyColumnTimeSeries).findNearestColumn(4L);will(returnValue(mockKeyColumn));
        	atLeast(1).of(mockThresholdColumn).size();will(returnValue(1));
        	oneOf(mockThresholdColumn).getDoubleValue(0);will(returnValue(new Double(6.0)));
        	oneOf(mockThresholdColumn).getDataType();will(returnValue(DataType.DOUBLE));
        	allowing(mockThresholdColumn).getTimeStamp();will(returnValue(4L));
        	exactly(2).of(mockKeyColumn).getValue(0);will(returnValue("key1"));
        	atLeast(1).of(mockRuleOwner).getColumnHistory(
				new FixedIdentifier("name", "windows", "table", "key"),
				Arguments.EMPTY_ARGUMENTS);will(returnValue(mockKeyColumnTimeSeries));
        	                	
        	allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_EVALUATION_FAILURE, new KeyPair("xyx", "Rule Display Name"));
        	allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE, new KeyPair("xyx", "Rule Display Name"));
        	allowing(mockCommandLineAction).getExecuteMode();will(returnValue(ExecuteMode.ON_SEVERITY_CHANGE));
        	allowing(mockCommandLineAction).getSeverities();will(returnValue(severitiesHigh));
        	allowing(mockRuleOwner).getEmailService();will(returnValue(ReflectLib.createNullObject(EmailService.class)));
        	allowing(mockRuleOwner).getCommunicationsService();will(returnValue(ReflectLib.createNullObject(CommunicationsService.class)));
        	allowing(mockRuleOwner).getThreadService();will(returnValue(ReflectLib.createNullObject(ThreadService.class)));
        	allowing(mockCommandLineAction).isExecutedSynchronously();will(returnValue(Boolean.TRUE));
        	allowing(mockCommandLineAction).isExecutedForProduct(mockLicenseService);retTrue();
        	allowing(mockCommandLineAction).makeOperationRuleKey(rule, "key1");will(returnValue(key1Key));
        	allowing(mockRuleOwner).clearOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE, key1Key);
        	allowing(mockRuleOwner).getConfigurationStore();will(returnValue(mockConfigurationStore));
        	allowing(mockRuleOwner).getConfigurationStore();will(returnValue(mockConfigurationStore));
        	allowing(mockRuleOwner).getLicenseService();ret(mockLicenseService);
            // Unlike the test without a snooze component, the latest-alarm lookup here must happen
            // exactly once.
            one(mockRuleOwner).findLatestAlarm(withAny(Alarm.class));retNull();
        	// The action must still run once even with a snooze component present.
        	one(mockRuleOwner).executeAlarmActions(withAny(Rule.class), withAny(List.class),
        			withAnyBoolean(), withAnyBoolean(), withAnyLong());
        	
        }});
                
        // Evaluate rule with a fake a procedure result
        List<RuleEvaluationResult> results = rule.evaluate(procedureResult, 0L, false);
        assertNotNull("Expected a list of results from evaluate", results);
        assertEquals("Expected 1 result in the list from evaluate;", 1, results.size());
        assertEquals("Expected severity to be HIGH;", Severity.HIGH, results.get(0).getSeverity());
        assertEquals("Wrong error message", "high data", results.get(0).getErrorMessage());
        assertEquals("Wrong data value", new Double(6.0), results.get(0).getValue());
    }
}
