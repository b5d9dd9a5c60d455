/*
 * Runs an action component with one alarm name criterion and two operations against mocked
 * collaborators, and checks which of its execution phases set the caller's executed and stop
 * flags. Each phase receives the same executor, rule owner, rule and alarm, plus two AtomicBoolean
 * flags that it may set. The expectations list every call the operations may make: suppressing the
 * alarm, clearing an operational failure alarm per operation, and, for the run-program case,
 * queuing a job through the thread service.
 */
package test.quest.adk.configuration.component;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.alarmaction.AbstractCriterion;
import com.raldaro.adk.configuration.alarmaction.AbstractOperation;
import com.raldaro.adk.configuration.alarmaction.AlarmActionExecutor;
import com.raldaro.adk.configuration.alarmaction.AlarmNameCriterion;
import com.raldaro.adk.configuration.alarmaction.RunProgramOperation;
import com.raldaro.adk.configuration.alarmaction.SetComparison;
import com.raldaro.adk.configuration.alarmaction.StopProcessingOperation;
import com.raldaro.adk.configuration.alarmaction.SuppressOperation;
import com.raldaro.adk.configuration.component.ActionComponent;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmUpdateType;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.data.alarm.VariablePreprocessor;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.service.concurrency.ADKQueue;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class ActionComponentTest extends MockBaseClass
{
    @Test
    public void testOperateIfMatched1() throws ADKException
    {
        // A real run-program operation and a real suppress operation are used, so their own logic
        // drives the calls checked in the expectations.
        final AbstractOperation op1 = new RunProgramOperation();
        final AbstractOperation op2 = new SuppressOperation();
        // The criterion accepts rule names in the set {"hero"}. The mock alarm reports that name,
        // so the criterion matches and the operations run.
        final AbstractCriterion cr1 = new AlarmNameCriterion(SetComparison.IN, "hero");
        final AlarmActionExecutor actionExecutor = mock(AlarmActionExecutor.class);
        final Rule rule = mock(Rule.class);
        final Alarm alarm = mock(Alarm.class);
        final RuleOwner ruleOwner = mock(RuleOwner.class);
        final ThreadService threadService = mock(ThreadService.class);
        final ADKQueue adkQueue = mock(ADKQueue.class);

        checking(new EnhancedExpectations()
        {{
            allowing(alarm).isRuleActionFailure(); retFalse();
            allowing(alarm).getRuleName(); ret("hero");
            allowing(alarm).getKey(); ret("");
            // One means exactly once. Each key string pairs the component id "id" with an
            // operation's class name, so each operation clears its own action failure alarm once.
            one(ruleOwner).clearOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE, new KeyPair("Action/id/SuppressOperation/"));
            one(ruleOwner).clearOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE, new KeyPair("Action/id/RunProgramOperation/"));
            allowing(alarm).getUpdateType(); ret(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE);
            one(alarm).clear();
            // Variable substitution and the queue lookups below are the run-program operation's
            // path. Its job is added to a mocked queue and never runs.
            one(alarm).substituteVariablesInText(withAny(Rule.class), withAnyString(), withAny(VariablePreprocessor.class)); ret("");
            one(actionExecutor).alarmSuppressed(alarm);
            allowing(alarm).getSeverity(); ret(Severity.HIGH);
            one(alarm).setSuppressed(true);
            // This duplicates the getRuleName allowance above with the same return value.
            allowing(alarm).getRuleName(); ret("hero");
            allowing(ruleOwner).getThreadService(); ret(threadService);
            allowing(actionExecutor).getName(); ret("action");
            allowing(rule).getMonitoredEntityName(); ret("me");
            allowing(rule).getName(); ret("hero");
            allowing(threadService).findOrCreateQueue(withAnyString(), withAnyInteger(), withAnyInteger()); ret(adkQueue);
            allowing(adkQueue).add(withAny(Job.class));
        }});

        // The arguments are id "id", name "name", 0, the criterion list, and the operation list in
        // the order run-program then suppress.
        ActionComponent actionComponent = new ActionComponent("id", "name", 0, CollectionUtils.createList(new AbstractCriterion[] { cr1 }), CollectionUtils.createList(new AbstractOperation[] { op1, op2 }));

        AtomicBoolean executed = new AtomicBoolean(false);
        // A fresh stop flag is passed here, so stop state is not shared between the two phases in
        // this test.
        actionComponent.executeAlarmChangingOperations(actionExecutor, ruleOwner, rule, alarm, new AtomicBoolean(), executed);
        assertTrue("Expected executedStateChangingOperations to return true", executed.get());

        // The flag is reset so the next assertion reflects only the alarm-preserving phase.
        executed.set(false);
        actionComponent.executeAlarmPreservingOperations(actionExecutor, ruleOwner, rule, alarm, new AtomicBoolean(), executed);
        assertTrue("Expected executedStatePreservingOperations to return false", executed.get());
    }

    @Test
    public void testOperateIfMatched3()
    {
        // Stop-processing replaces run-program, so no thread service, queue or variable
        // substitution calls are allowed in this test.
        final AbstractOperation op1 = new StopProcessingOperation();
        final AbstractOperation op2 = new SuppressOperation();
        final AbstractCriterion cr1 = new AlarmNameCriterion(SetComparison.IN, "hero");
        final AlarmActionExecutor actionExecutor = mock(AlarmActionExecutor.class);
        final Rule rule = mock(Rule.class);
        final Alarm alarm = mock(Alarm.class);
        final RuleOwner ruleOwner = mock(RuleOwner.class);

        checking(new EnhancedExpectations()
        {{
            allowing(alarm).isRuleActionFailure(); retFalse();
            allowing(alarm).getSeverity(); ret(Severity.HIGH);
            one(alarm).setSuppressed(true);
            allowing(alarm).getRuleName(); ret("hero");
            allowing(alarm).getKey(); ret("");
            allowing(alarm).getUpdateType(); ret(AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE);
            one(ruleOwner).clearOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE, new KeyPair("Action/id/StopProcessingOperation/"));
            one(ruleOwner).clearOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE, new KeyPair("Action/id/SuppressOperation/"));
            one(alarm).clear();
            one(actionExecutor).alarmSuppressed(alarm);
        }});

        ActionComponent actionComponent = new ActionComponent("id", "name", 0, CollectionUtils.createList(new AbstractCriterion[] { cr1 }), CollectionUtils.createList(new AbstractOperation[] { op1, op2 }));

        // This single stop flag is shared by all three phases, so a stop raised in one phase is
        // visible to the later ones.
        final AtomicBoolean stop = new AtomicBoolean();
        AtomicBoolean executed = new AtomicBoolean(false);
        actionComponent.executeAlarmChangingOperations(actionExecutor, ruleOwner, rule, alarm, stop, executed);
        assertTrue("Expected executedStateChangingOperations to return true", executed.get());

        executed.set(false);
        actionComponent.executeAlarmPreservingOperations(actionExecutor, ruleOwner, rule, alarm, stop, executed);
        // Severity-change-ignoring operations run after the preserving phase, and they use the
        // same executed flag, which is not reset between the two calls.
        actionComponent.executeSeverityChangeIgnoringOperations(actionExecutor, ruleOwner, rule, alarm, stop, executed);
        assertTrue("Expected executed flag to return true", executed.get());
        // After the three phases the stop flag must be true, set by the stop-processing operation.
        assertTrue("Expected stop flag to be set", stop.get());
    }
}
