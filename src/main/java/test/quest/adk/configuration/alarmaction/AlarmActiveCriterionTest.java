/*
 * Checks that AlarmActiveCriterion matches an alarm only once the alarm has been active for at
 * least the criterion's number of milliseconds. Also checks that two criteria count as the same
 * content only when their durations are equal. The matching test builds one alarm dated two hours
 * back and runs five thresholds against it. A mocked ActionInterface receives the later re-check
 * request.
 */
package test.quest.adk.configuration.alarmaction;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.alarmaction.ActionInterface;
import com.raldaro.adk.configuration.alarmaction.AlarmActiveCriterion;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.Severity;

import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.AlarmFixture;
import test.quest.fixtures.EnhancedExpectations;

public class AlarmActiveCriterionTest  extends MockBaseClass {

	@Test
	public void testIsMatched() throws ADKException {
		Alarm alarm = new AlarmFixture()
			.setRuleDefinition(AlarmFixture.createRuleDefinition("/AGENT/PACKAGE=x/RULE=y", "x", "", false, false))
			.setTime(System.currentTimeMillis() - (2 * 60 * 60 * 1000))
			.setErrorText("x")
			.setSeverity(Severity.HIGH)
			.buildAlarm();
		final ActionInterface actionInterface = mock(ActionInterface.class);
		Rule rule = mock(Rule.class);
		AlarmActiveCriterion alarmActiveCriterion0 = new AlarmActiveCriterion(   0);
		AlarmActiveCriterion alarmActiveCriterion1 = new AlarmActiveCriterion(1000); // 1 second
		AlarmActiveCriterion alarmActiveCriterion2 = new AlarmActiveCriterion(3600000); // 1 hour
		AlarmActiveCriterion alarmActiveCriterion3 = new AlarmActiveCriterion(7200000); // 2 hours
		AlarmActiveCriterion alarmActiveCriterion4 = new AlarmActiveCriterion(14400000); // 4 hours
		
		checking(new EnhancedExpectations() {{
			// One checkAlarmLater call is expected across all five checks, with any rule, alarm
			// and delay; the test does not tie that call to a particular criterion.
			one(actionInterface).checkAlarmLater(withAny(Rule.class), withAny(Alarm.class), withAnyLong());
		}});
		assertTrue("isMatch failed", alarmActiveCriterion0.isMatched(actionInterface, null, rule, alarm));
		assertTrue("isMatch failed", alarmActiveCriterion1.isMatched(actionInterface, null, rule, alarm));
		assertTrue("isMatch failed", alarmActiveCriterion2.isMatched(actionInterface, null, rule, alarm));
		assertTrue("isMatch failed", alarmActiveCriterion3.isMatched(actionInterface, null, rule, alarm));
		assertFalse("isMatch failed", alarmActiveCriterion4.isMatched(actionInterface, null, rule, alarm));
	}

	@Test
	public void testCompare() {
		AlarmActiveCriterion currentCriterion = new AlarmActiveCriterion(100);
		AlarmActiveCriterion pAlarmActiveCriterion = new AlarmActiveCriterion(100);
		AlarmActiveCriterion alarmActiveCriterion1 = new AlarmActiveCriterion(1000);
		AlarmActiveCriterion alarmActiveCriterion2 = new AlarmActiveCriterion(0);
		assertTrue("isContentSame failed", currentCriterion.isContentSameImpl(currentCriterion));
		assertTrue("isContentSame failed", currentCriterion.isContentSameImpl(pAlarmActiveCriterion));
		// 100 must differ from both 1000 and 0, so the comparison rests on the duration value and
		// not only on the criterion type.
		assertFalse("isContentSame failed", currentCriterion.isContentSameImpl(alarmActiveCriterion1));
		assertFalse("isContentSame failed", currentCriterion.isContentSameImpl(alarmActiveCriterion2));
	}

}
