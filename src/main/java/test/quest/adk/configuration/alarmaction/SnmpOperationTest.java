/*
 * Checks that an SNMP operation sends one trap through the rule owner's SNMP service. The trap
 * carries the host and port the operation was built with, unchanged, along with the alarm, the
 * rule and the alarm's pretty key. The alarm severity and rule display name may be read any number
 * of times, while other accessors are expected once.
 */
package test.quest.adk.configuration.alarmaction;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.alarmaction.ActionInterface;
import com.raldaro.adk.configuration.alarmaction.SnmpOperation;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.service.snmp.SnmpService;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class SnmpOperationTest extends MockBaseClass {

    @Test
    public void testExecute() throws ADKException {
        ActionInterface action = mock(ActionInterface.class);
        final Alarm alarm = mock(Alarm.class);
        final Rule rule = mock(Rule.class);
        RuleOwner ruleOwner = mock(RuleOwner.class);
        KeyPair keyPair = mock(KeyPair.class);

        final SnmpService snmpService = mock(SnmpService.class);

        // These values must reach sendTrap exactly as given, which the expectation below checks.
        SnmpOperation so = new SnmpOperation("127.0.0.1", 163);

        checking(new EnhancedExpectations() {
            {
                one(rule).getMonitoredEntityDisplayName();
                ret("me");
                allowing(rule).getDisplayName();
                ret("rule");
                allowing(alarm).getSeverity();
                ret(Severity.NORMAL);

                one(ruleOwner).getSnmpService();
                ret(snmpService);

                // The key string in the trap comes from getPrettyKey, not from the key pair passed
                // to execute.
                one(alarm).getPrettyKey();
                ret("key");
                one(snmpService).sendTrap("127.0.0.1", 163, alarm, rule, "key");
            }
        });

        so.execute(action, alarm, rule, ruleOwner, keyPair, new AtomicBoolean());
    }

}
