/*
 * Tests AlarmKeyCriterion, which decides whether an alarm matches by comparing the alarm's pretty
 * key against a list of key patterns, and which compares two criteria by their keys. Each matching
 * test queues a series of pretty keys on one mocked alarm and then calls isMatched once per queued
 * key, so each assertion checks the key at the same position in that queue. The rule and
 * action-interface mocks are only passed through, with no expectations set on them. The comparison
 * test needs no mocks.
 */
package test.quest.adk.configuration.alarmaction;

import com.raldaro.adk.configuration.alarmaction.ActionInterface;
import com.raldaro.adk.configuration.alarmaction.AlarmKeyCriterion;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.runtime.rule.Rule;

import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class AlarmKeyCriterionTest extends MockBaseClass {

	@Test
	public void testIsMatched() {
		// Set up
		final Alarm alarm = mock(Alarm.class);
		ActionInterface actionInterface = mock(ActionInterface.class);
		Rule rule = mock(Rule.class);
		// The alarm matches when its key fits any one of these three keys; "Fish" fits none, so
		// the first call returns false.
		AlarmKeyCriterion alarmkeyCriterion = new AlarmKeyCriterion("cat", "dog", "Park");
		
		// Test
		checking(new EnhancedExpectations() {{
			// Answers are consumed in order, one per isMatched call below, so each call must read
			// the pretty key exactly once for the results to line up.
			oneOf(alarm).getPrettyKey(); ret("Fish");
			oneOf(alarm).getPrettyKey(); ret("park");
			oneOf(alarm).getPrettyKey(); ret("Cat");
			oneOf(alarm).getPrettyKey(); ret(null);
		}});
		// "park" and "Cat" match "Park" and "cat", so key matching ignores case. A null key yields
		// false rather than an exception.
		assertFalse("isMatch failed", alarmkeyCriterion.isMatched(actionInterface, null, rule, alarm));
		assertTrue( "isMatch failed", alarmkeyCriterion.isMatched(actionInterface, null, rule, alarm));
		assertTrue( "isMatch failed", alarmkeyCriterion.isMatched(actionInterface, null, rule, alarm));
		assertFalse("isMatch failed", alarmkeyCriterion.isMatched(actionInterface, null, rule, alarm));
	}
	
	@Test
	public void testIsMatchedByWildcard() {
		// Set up
		final Alarm alarm = mock(Alarm.class);
		ActionInterface actionInterface = mock(ActionInterface.class);
		Rule rule = mock(Rule.class);
		// "?" stands for exactly one character and "*" for any run, including none: "here" fails
		// "here?" for want of a character, "dog" passes "dog*" with an empty run, and "dog gone"
		// shows that "*" also spans a space.
		AlarmKeyCriterion alarmkeyCriterion = new AlarmKeyCriterion("here?", "dog*", "go?here");
		
		// Test
		checking(new EnhancedExpectations() {{
			oneOf(alarm).getPrettyKey(); ret("here1");
			oneOf(alarm).getPrettyKey(); ret("here2");
			oneOf(alarm).getPrettyKey(); ret("here");
			oneOf(alarm).getPrettyKey(); ret("dog");
			oneOf(alarm).getPrettyKey(); ret("dogs");
			oneOf(alarm).getPrettyKey(); ret("dog gone");
			// "dove" fits none of the three patterns, because after "do" it has "v" where "dog*"
			// needs "g".
			oneOf(alarm).getPrettyKey(); ret("dove");
			oneOf(alarm).getPrettyKey(); ret(null);
			// "go2here" fills the single "?" slot of "go?here". "got2here" puts two characters
			// there and does not match.
			oneOf(alarm).getPrettyKey(); ret("go2here");
			oneOf(alarm).getPrettyKey(); ret("got2here");
		}});
		// Results follow the queued keys in order: here1, here2, here, dog, dogs, dog gone, dove,
		// null, go2here, got2here.
		assertTrue("isMatch failed", alarmkeyCriterion.isMatched(actionInterface, null, rule, alarm));
		assertTrue("isMatch failed", alarmkeyCriterion.isMatched(actionInterface, null, rule, alarm));
		assertFalse("isMatch failed", alarmkeyCriterion.isMatched(actionInterface, null, rule, alarm));
		assertTrue("isMatch failed", alarmkeyCriterion.isMatched(actionInterface, null, rule, alarm));
		assertTrue("isMatch failed", alarmkeyCriterion.isMatched(actionInterface, null, rule, alarm));
		assertTrue("isMatch failed", alarmkeyCriterion.isMatched(actionInterface, null, rule, alarm));
		assertFalse("isMatch failed", alarmkeyCriterion.isMatched(actionInterface, null, rule, alarm));
		assertFalse("isMatch failed", alarmkeyCriterion.isMatched(actionInterface, null, rule, alarm));
		assertTrue("isMatch failed", alarmkeyCriterion.isMatched(actionInterface, null, rule, alarm));
		assertFalse("isMatch failed", alarmkeyCriterion.isMatched(actionInterface, null, rule, alarm));
	}

	@Test
	public void testIsMatchedByWildcardWithPathCharacters() {
		// Characters other than "*" and "?" match literally, such as the backslash in a drive path.
		final Alarm alarm = mock(Alarm.class);
		// A single-key criterion; each "\\" in the Java literal is one backslash, so the pattern
		// is C:\Temp followed by "*".
		AlarmKeyCriterion alarmkeyCriterion = new AlarmKeyCriterion("C:\\Temp*");
		checking(new EnhancedExpectations() {{
			oneOf(alarm).getPrettyKey(); ret("C:\\Temp\\logs");
		}});
		assertTrue("isMatch failed", alarmkeyCriterion.isMatched(mock(ActionInterface.class), null, mock(Rule.class), alarm));
	}
		
	@Test
	public void testCompare() {
		AlarmKeyCriterion currentCriterion = new AlarmKeyCriterion("cat", "dog", "Park");
		AlarmKeyCriterion pAlarmKeyCriterion = new AlarmKeyCriterion();
		AlarmKeyCriterion alarmKeyCriterion1 = new AlarmKeyCriterion("cat", "dog", "Park");
		AlarmKeyCriterion alarmKeyCriterion2 = new AlarmKeyCriterion("cat", "dog", "parK");
		AlarmKeyCriterion alarmKeyCriterion3 = new AlarmKeyCriterion("cat", "dog", "Fish");

		assertTrue("isContentSame failed", currentCriterion.isContentSameImpl(currentCriterion));
		// The no-argument criterion holds no keys, so it differs from a three-key one.
		assertFalse("isContentSame failed", currentCriterion.isContentSameImpl(pAlarmKeyCriterion));
		// A separate object built with the same keys counts as the same, so comparison is by
		// content, not by identity.
		assertTrue("isContentSame failed", currentCriterion.isContentSameImpl(alarmKeyCriterion1));
		// Content comparison is case-sensitive even though matching is not: "parK" differs from
		// "Park".
		assertFalse("isContentSame failed", currentCriterion.isContentSameImpl(alarmKeyCriterion2));
		// Changing just one of the three keys is enough to make two criteria differ.
		assertFalse("isContentSame failed", currentCriterion.isContentSameImpl(alarmKeyCriterion3));
	}

}
