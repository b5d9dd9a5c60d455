/*
 * Checks AlarmNameCriterion, which tests an alarm's package-and-rule name against a set of names
 * with an IN or NOT_IN comparison, and checks its content comparison. The mocked alarm hands out a
 * queued series of names, one per isMatched call. The order of the assertions must therefore
 * follow the order of the ret values, and adding or moving a check shifts every later result.
 */
package test.quest.adk.configuration.alarmaction;

import com.raldaro.adk.configuration.alarmaction.ActionInterface;
import com.raldaro.adk.configuration.alarmaction.AlarmNameCriterion;
import com.raldaro.adk.configuration.alarmaction.SetComparison;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.runtime.rule.Rule;

import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class AlarmNameCriterionTest extends MockBaseClass {

	@Test
	public void testIsMatched() {
		// Set up
		final Alarm alarm = mock(Alarm.class);
		ActionInterface actionInterface = mock(ActionInterface.class);
		Rule rule = mock(Rule.class);
		// The names are "cat", "dog" and "Park", yet the returns "park" and "Cat" must match, so
		// name matching ignores case.
		AlarmNameCriterion alarmNameCriterion = new AlarmNameCriterion(SetComparison.IN, "cat", "dog", "Park");
		AlarmNameCriterion emptyAlarmNameCriterion = new AlarmNameCriterion(SetComparison.IN);
		
		// Test
		checking(new EnhancedExpectations() {{
			oneOf(alarm).getPackageAndRuleName(); ret("Fish");
			oneOf(alarm).getPackageAndRuleName(); ret("park");
			oneOf(alarm).getPackageAndRuleName(); ret("Cat");
		}});
		assertFalse("isMatch failed", alarmNameCriterion.isMatched(actionInterface, null, rule, alarm));
		assertTrue( "isMatch failed", alarmNameCriterion.isMatched(actionInterface, null, rule, alarm));
		assertTrue( "isMatch failed", alarmNameCriterion.isMatched(actionInterface, null, rule, alarm));
		// All three queued names are used up by this point. This fourth check passes only if the
		// empty criterion returns false without asking the alarm for its name.
		assertFalse("isMatch failed", emptyAlarmNameCriterion.isMatched(actionInterface, null, rule, alarm));
	}
    			
	@Test
	public void testIsMatched2() {
		// Set up
		final Alarm alarm = mock(Alarm.class);
		ActionInterface actionInterface = mock(ActionInterface.class);
		Rule rule = mock(Rule.class);
		AlarmNameCriterion alarmNameCriterion = new AlarmNameCriterion(SetComparison.NOT_IN, "cat", "dog", "Park");
		
		// Test
		checking(new EnhancedExpectations() {{
			oneOf(alarm).getPackageAndRuleName(); ret("Fish");
			oneOf(alarm).getPackageAndRuleName(); ret("park");
			oneOf(alarm).getPackageAndRuleName(); ret("Cat");
		}});
		// NOT_IN gives the reverse of the IN results for the same queue: "Fish" matches, while
		// "park" and "Cat" do not.
		assertTrue("isMatch failed", alarmNameCriterion.isMatched(actionInterface, null, rule, alarm));
		assertFalse( "isMatch failed", alarmNameCriterion.isMatched(actionInterface, null, rule, alarm));
		assertFalse( "isMatch failed", alarmNameCriterion.isMatched(actionInterface, null, rule, alarm));
	}
		
	@Test
	public void testCompare() {
		AlarmNameCriterion currentCriterion = new AlarmNameCriterion(SetComparison.IN, "cat", "dog", "Park");
		AlarmNameCriterion alarmNameCriterion1 = new AlarmNameCriterion();
		AlarmNameCriterion alarmNameCriterion2 = new AlarmNameCriterion(SetComparison.IN, "cat", "dog", "Park");
		AlarmNameCriterion alarmNameCriterion3 = new AlarmNameCriterion(SetComparison.IN, "Cat", "Dog", "Park");

		assertTrue("isContentSame failed", currentCriterion.isContentSameImpl(currentCriterion));
		assertFalse("isContentSame failed", currentCriterion.isContentSameImpl(alarmNameCriterion1));
		assertTrue("isContentSame failed", currentCriterion.isContentSameImpl(alarmNameCriterion2));
		// Unlike matching, content comparison treats "Cat"/"Dog" as different from "cat"/"dog", so
		// it is case sensitive.
		assertFalse("isContentSame failed", currentCriterion.isContentSameImpl(alarmNameCriterion3));
	}

}
