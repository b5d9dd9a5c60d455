/*
 * Checks that running a program operation for an alarm works through a thread service queue. The
 * operation fetches the "RunProgramOperations" queue from the rule owner's thread service and adds
 * one job to it. The alarm's variable substitution is also expected to be called once. The
 * expectations fix which rule, action and alarm accessors may be read, and how many times.
 */
package test.quest.adk.configuration.alarmaction;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.alarmaction.ActionInterface;
import com.raldaro.adk.configuration.alarmaction.RunProgramOperation;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.data.alarm.VariablePreprocessor;
import com.raldaro.adk.runtime.rule.MessageVariableType;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.service.concurrency.ADKQueue;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class RunProgramOperationTest extends MockBaseClass {

    @Before
    public void init() {
        makeTestThreadSafe();
    }

    @Test
    public void testExecute() throws ADKException {
        ActionInterface action = mock(ActionInterface.class);
        Alarm alarm = mock(Alarm.class);
        final Rule rule = mock(Rule.class);
        RuleOwner ruleOwner = mock(RuleOwner.class);
        KeyPair keyPair = new KeyPair("key");

        final ThreadService threadService = mock(ThreadService.class);
        final ADKQueue queue = mock(ADKQueue.class);

        // The command contains the KEY message variable in double braces. The substitution
        // expectation below accepts any text, so the exact string handed over is not checked.
        RunProgramOperation ro = new RunProgramOperation("go {{" + MessageVariableType.KEY + "}}");

        checking(new EnhancedExpectations() {{
            one(rule).getMonitoredEntityName(); ret("me");
            allowing(rule).getName(); ret("rule");

            allowing (ruleOwner).getThreadService(); ret(threadService);

            one(action).getName(); ret("action");
            // The alarm reports no key, and the operation must still queue its job.
            one(alarm).getKey(); retNull();
            one (threadService).findOrCreateQueue("RunProgramOperations", 1000, 20); ret(queue);
            // Only the fact that some Job is queued is checked, not what that job runs.
            one (queue).add (withAny(Job.class));
            one(alarm).substituteVariablesInText(withAny(Rule.class), withAnyString(), withAny(VariablePreprocessor.class));
            ret("");
        }});

        ro.execute(action, alarm, rule, ruleOwner, keyPair, new AtomicBoolean());
    }

}
