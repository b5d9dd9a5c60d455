/*
 * Checks when an unacknowledged-alarm criterion matches, using criteria built with waiting
 * intervals of 0, 1, 2 and 3 hours in milliseconds. The first test uses a real alarm raised two
 * hours ago and expects a match only when the interval has already passed. The next two use mock
 * alarms that either need no acknowledgement or are already acknowledged, and expect no match at
 * any interval. The last test checks that content comparison depends on the interval value.
 */
package test.quest.adk.configuration.alarmaction;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.alarmaction.ActionInterface;
import com.raldaro.adk.configuration.alarmaction.UnacknowledgedAlarmCriterion;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.Severity;

import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.AlarmFixture;
import test.quest.fixtures.EnhancedExpectations;

/**
 * The mock, checking and assert methods used unqualified here come from the shared mock base
 * class, since no static imports are declared.
 */
public class UnacknowledgedAlarmCriterionTest extends MockBaseClass
{
    @Test
    public void testIsMatched() throws ADKException {
        // No expectations are set on these mocks beyond the one allowance below, so any other call
        // on them fails the test.
        final ActionInterface actionInterface = mock(ActionInterface.class);
        final Rule rule = mock(Rule.class);

        // Intervals are in milliseconds: 3600000 is one hour, so the four criteria wait 0, 1, 2
        // and 3 hours.
        UnacknowledgedAlarmCriterion alarmAcknowledgeCriterion0 = new UnacknowledgedAlarmCriterion(0L);
        UnacknowledgedAlarmCriterion alarmAcknowledgeCriterion1 = new UnacknowledgedAlarmCriterion(3600000L);
        UnacknowledgedAlarmCriterion alarmAcknowledgeCriterion2 = new UnacknowledgedAlarmCriterion(7200000L);
        UnacknowledgedAlarmCriterion alarmAcknowledgeCriterion3 = new UnacknowledgedAlarmCriterion(3 * 3600000L);
        AlarmFixture af = new AlarmFixture("/AGENT/PACKAGE=one/RULE=two", "rule");
        // The alarm time is set 2 * 3600000 ms before now, and real time keeps running until
        // isMatched runs. The measured age is therefore at least 7200000 ms, which is why the
        // exactly two hour criterion is still expected to match.
        Alarm alarm = af.setRequiresAcknowledgement(true).setSeverity(Severity.HIGH)
                        .setErrorText("error").setTime(System.currentTimeMillis() - 2 * 3600000L).buildAlarm();

        checking(new EnhancedExpectations()
        {
            {
                // Allowing permits any number of checkAlarmLater calls, including none, so the
                // test does not depend on whether the criterion schedules a later check.
                allowing(actionInterface).checkAlarmLater(with(any(Rule.class)), with(any(Alarm.class)),
                                                          with(any(long.class)));
            }
        });

        // Inter is 0, so check will be performed (meaning return true)
        assertTrue("isMatch failed", alarmAcknowledgeCriterion0.isMatched(actionInterface, null, rule, alarm));
        // Inter is 1 hr, but triggering occurred 2 hrs ago, so check will be performed (meaning return true)
        assertTrue("isMatch failed", alarmAcknowledgeCriterion1.isMatched(actionInterface, null, rule, alarm));
        // Inter is 2 hrs, but triggering occurred 2 hrs ago, so check will be performed (meaning return true)
        assertTrue("isMatch failed", alarmAcknowledgeCriterion2.isMatched(actionInterface, null, rule, alarm));
        // Inter is 3 hrs, but triggering occurred 2 hrs ago, so check will not be performed (meaning return false)
        assertFalse("isMatch failed", alarmAcknowledgeCriterion3.isMatched(actionInterface, null, rule, alarm));
    }

    @Test
    public void testIsMatched1() {
        // The alarm is a mock here, so only the methods allowed below may be called on it.
        final Alarm alarm = mock(Alarm.class);
        final ActionInterface actionInterface = mock(ActionInterface.class);
        final Rule rule = mock(Rule.class);

        UnacknowledgedAlarmCriterion alarmAcknowledgeCriterion0 = new UnacknowledgedAlarmCriterion(0L);
        UnacknowledgedAlarmCriterion alarmAcknowledgeCriterion1 = new UnacknowledgedAlarmCriterion(3600000L);
        UnacknowledgedAlarmCriterion alarmAcknowledgeCriterion2 = new UnacknowledgedAlarmCriterion(7200000L);
        UnacknowledgedAlarmCriterion alarmAcknowledgeCriterion3 = new UnacknowledgedAlarmCriterion(3 * 3600000L);

        checking(new EnhancedExpectations()
        {
            {
                allowing(alarm).isRequiringAcknowledgement();
                // Only isRequiringAcknowledgement is allowed and it returns false. A criterion
                // that went on to read the time or acknowledgement state would make an unexpected
                // call and fail the test.
                ret(new Boolean(false));
            }
        });

        // should be all false because alarm doens't require acknowledgement
        assertFalse("isMatch failed", alarmAcknowledgeCriterion0.isMatched(actionInterface, null, rule, alarm));
        // The result is the same for every interval, because the acknowledgement flag settles it
        // before time is considered.
        assertFalse("isMatch failed", alarmAcknowledgeCriterion1.isMatched(actionInterface, null, rule, alarm));
        assertFalse("isMatch failed", alarmAcknowledgeCriterion2.isMatched(actionInterface, null, rule, alarm));
        assertFalse("isMatch failed", alarmAcknowledgeCriterion3.isMatched(actionInterface, null, rule, alarm));
    }

    @Test
    public void testIsMatched2() {
        final Alarm alarm = mock(Alarm.class);
        final ActionInterface actionInterface = mock(ActionInterface.class);
        final Rule rule = mock(Rule.class);

        UnacknowledgedAlarmCriterion alarmAcknowledgeCriterion0 = new UnacknowledgedAlarmCriterion(0L);
        UnacknowledgedAlarmCriterion alarmAcknowledgeCriterion1 = new UnacknowledgedAlarmCriterion(3600000L);
        UnacknowledgedAlarmCriterion alarmAcknowledgeCriterion2 = new UnacknowledgedAlarmCriterion(7200000L);
        UnacknowledgedAlarmCriterion alarmAcknowledgeCriterion3 = new UnacknowledgedAlarmCriterion(3 * 3600000L);

        checking(new EnhancedExpectations()
        {
            {
                // Both flags are true, so the alarm needs acknowledgement and already has it.
                allowing(alarm).isRequiringAcknowledgement();
                ret(new Boolean(true));
                // No time getter is allowed on this mock, so each criterion must return false from
                // these two flags alone.
                allowing(alarm).isAcknowledged();
                ret(new Boolean(true));
            }
        });

        // should be all false because alarm is acknowledged
        assertFalse("isMatch failed", alarmAcknowledgeCriterion0.isMatched(actionInterface, null, rule, alarm));
        // The action interface has no expectations in this test, so any checkAlarmLater call would
        // also fail it.
        assertFalse("isMatch failed", alarmAcknowledgeCriterion1.isMatched(actionInterface, null, rule, alarm));
        assertFalse("isMatch failed", alarmAcknowledgeCriterion2.isMatched(actionInterface, null, rule, alarm));
        assertFalse("isMatch failed", alarmAcknowledgeCriterion3.isMatched(actionInterface, null, rule, alarm));
    }
    @Test
    public void testCompare()
    {
        // currentCriterion and unAckCriterion1 share an interval of 0 ms, while unAckCriterion2
        // uses 2 ms. This lets the test check comparison with itself, with an equal value, and
        // with a different value.
        UnacknowledgedAlarmCriterion currentCriterion = new UnacknowledgedAlarmCriterion(0L);
        UnacknowledgedAlarmCriterion unAckCriterion1 = new UnacknowledgedAlarmCriterion(0L);
        UnacknowledgedAlarmCriterion unAckCriterion2 = new UnacknowledgedAlarmCriterion(2L);

        assertTrue("isContentSame failed", currentCriterion.isContentSameImpl(currentCriterion));
        assertTrue("isContentSame failed", currentCriterion.isContentSameImpl(unAckCriterion1));
        // A difference of only 2 ms in the interval is enough to make the content differ.
        assertFalse("isContentSame failed", currentCriterion.isContentSameImpl(unAckCriterion2));
    }
}
