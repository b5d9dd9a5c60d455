/*
 * Checks AlarmValueCriterion, which compares an alarm's numeric value with one limit (EQ, LE, GE)
 * or with a pair of limits (IN_RANGE, NOT_IN_RANGE). Each test queues values on a mocked alarm's
 * getValueAsdouble and then calls isMatched in the same order, so each call consumes the next
 * value or values. The range tests queue values in pairs, which fixes how many times a single
 * check may read the value.
 */
package test.quest.adk.configuration.alarmaction;

import com.raldaro.adk.configuration.alarmaction.ActionInterface;
import com.raldaro.adk.configuration.alarmaction.AlarmValueCriterion;
import com.raldaro.adk.configuration.alarmaction.ValueComparison;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.runtime.rule.Rule;

import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class AlarmValueCriterionTest extends MockBaseClass {

	@Test
	public void testIsMatchedEq() {
		// Both limits are 0, so only an exact 0 matches; 4 and -4, one on each side, do not.
		AlarmValueCriterion avc = new AlarmValueCriterion(0, 0, ValueComparison.EQ);
		final Alarm alarm = mock(Alarm.class);
		ActionInterface actionInterface = mock(ActionInterface.class);
		Rule rule = mock(Rule.class);
		
		checking(new EnhancedExpectations() {{
			oneOf(alarm).getValueAsdouble(); ret(new Double(0));
			oneOf(alarm).getValueAsdouble(); ret(new Double(4));
			oneOf(alarm).getValueAsdouble(); ret(new Double(-4));
		}});
		assertTrue("isMatch failed", avc.isMatched(actionInterface, null, rule, alarm));
		assertFalse("isMatch failed", avc.isMatched(actionInterface, null, rule, alarm));
		assertFalse("isMatch failed", avc.isMatched(actionInterface, null, rule, alarm));
	}
			
	@Test
	public void testIsMatchedLE() {
		// The limit is 1 and inclusive: 0, 1 and -4 match, while 1.1 fails.
		AlarmValueCriterion avc = new AlarmValueCriterion(1, 0, ValueComparison.LE);
		final Alarm alarm = mock(Alarm.class);
		ActionInterface actionInterface = mock(ActionInterface.class);
		Rule rule = mock(Rule.class);

		checking(new EnhancedExpectations() {{
			oneOf(alarm).getValueAsdouble(); ret(new Double(0));
			oneOf(alarm).getValueAsdouble(); ret(new Double(1));
			oneOf(alarm).getValueAsdouble(); ret(new Double(1.1));
			oneOf(alarm).getValueAsdouble(); ret(new Double(-4));
		}});
		assertTrue("isMatch failed", avc.isMatched(actionInterface, null, rule, alarm));
		assertTrue("isMatch failed", avc.isMatched(actionInterface, null, rule, alarm));
		assertFalse("isMatch failed", avc.isMatched(actionInterface, null, rule, alarm));
		assertTrue("isMatch failed", avc.isMatched(actionInterface, null, rule, alarm));
	}
			
	@Test
	public void testIsMatchedGE() {
		// The lower limit of 5 is inclusive: 5 and 6 match, while 1.1 and -4 do not.
		AlarmValueCriterion avc = new AlarmValueCriterion(5, 0, ValueComparison.GE);
		final Alarm alarm = mock(Alarm.class);
		ActionInterface actionInterface = mock(ActionInterface.class);
		Rule rule = mock(Rule.class);

		checking(new EnhancedExpectations() {{
			oneOf(alarm).getValueAsdouble(); ret(new Double(5));
			oneOf(alarm).getValueAsdouble(); ret(new Double(6));
			oneOf(alarm).getValueAsdouble(); ret(new Double(1.1));
			oneOf(alarm).getValueAsdouble(); ret(new Double(-4));
		}});
		assertTrue("isMatch failed", avc.isMatched(actionInterface, null, rule, alarm));
		assertTrue("isMatch failed", avc.isMatched(actionInterface, null, rule, alarm));
		assertFalse("isMatch failed", avc.isMatched(actionInterface, null, rule, alarm));
		assertFalse("isMatch failed", avc.isMatched(actionInterface, null, rule, alarm));
	}
			
	@Test
	public void testIsMatchedInRange() {
		// The range runs from 5 to 6 with both ends inclusive: 5, 5.3 and 6 match, while 7.1 does
		// not.
		AlarmValueCriterion avc = new AlarmValueCriterion(5, 6, ValueComparison.IN_RANGE);
		final Alarm alarm = mock(Alarm.class);
		ActionInterface actionInterface = mock(ActionInterface.class);
		Rule rule = mock(Rule.class);

		checking(new EnhancedExpectations() {{
			// Each value from 5 to 7.1 is queued twice because one isMatched call reads the value
			// once for the low limit and again for the high limit.
			oneOf(alarm).getValueAsdouble(); ret(new Double(5)); // Low limit
			oneOf(alarm).getValueAsdouble(); ret(new Double(5)); // Low limit
			oneOf(alarm).getValueAsdouble(); ret(new Double(5.3));
			oneOf(alarm).getValueAsdouble(); ret(new Double(5.3));
			oneOf(alarm).getValueAsdouble(); ret(new Double(6)); // High limit
			oneOf(alarm).getValueAsdouble(); ret(new Double(6)); // High limit
			oneOf(alarm).getValueAsdouble(); ret(new Double(7.1));
			oneOf(alarm).getValueAsdouble(); ret(new Double(7.1));
			// -4 is queued only once, so the last call must stop after one read. That holds when
			// the low limit is tested first and fails, ending the check before the high limit is
			// read.
			oneOf(alarm).getValueAsdouble(); ret(new Double(-4));
		}});
		assertTrue("isMatch failed", avc.isMatched(actionInterface, null, rule, alarm));
		assertTrue("isMatch failed", avc.isMatched(actionInterface, null, rule, alarm));
		assertTrue("isMatch failed", avc.isMatched(actionInterface, null, rule, alarm));
		assertFalse("isMatch failed", avc.isMatched(actionInterface, null, rule, alarm));
		assertFalse("isMatch failed", avc.isMatched(actionInterface, null, rule, alarm));
	}

	@Test
	public void testIsMatchedNotInRange() {
		AlarmValueCriterion avc = new AlarmValueCriterion(5, 6, ValueComparison.NOT_IN_RANGE);
		final Alarm alarm = mock(Alarm.class);
		ActionInterface actionInterface = mock(ActionInterface.class);
		Rule rule = mock(Rule.class);

		checking(new EnhancedExpectations() {{
			// This is the same queue as the IN_RANGE test, consumed two reads per call. The
			// expected results are the exact opposite: 5, 5.3 and 6 do not match, while 7.1 and -4
			// do.
			oneOf(alarm).getValueAsdouble(); ret(new Double(5)); // Low limit
			oneOf(alarm).getValueAsdouble(); ret(new Double(5)); // Low limit
			oneOf(alarm).getValueAsdouble(); ret(new Double(5.3));
			oneOf(alarm).getValueAsdouble(); ret(new Double(5.3));
			oneOf(alarm).getValueAsdouble(); ret(new Double(6)); // High limit
			oneOf(alarm).getValueAsdouble(); ret(new Double(6)); // High limit
			oneOf(alarm).getValueAsdouble(); ret(new Double(7.1));
			oneOf(alarm).getValueAsdouble(); ret(new Double(7.1));
			// Here -4 again takes a single read: failing the low limit is enough to place it
			// outside the range and return true.
			oneOf(alarm).getValueAsdouble(); ret(new Double(-4));
		}});
		assertFalse("isMatch failed", avc.isMatched(actionInterface, null, rule, alarm));
		assertFalse("isMatch failed", avc.isMatched(actionInterface, null, rule, alarm));
		assertFalse("isMatch failed", avc.isMatched(actionInterface, null, rule, alarm));
		assertTrue("isMatch failed", avc.isMatched(actionInterface, null, rule, alarm));
		assertTrue("isMatch failed", avc.isMatched(actionInterface, null, rule, alarm));
	}

	@Test
	public void testIsContentSameImpl() {
	}

}
