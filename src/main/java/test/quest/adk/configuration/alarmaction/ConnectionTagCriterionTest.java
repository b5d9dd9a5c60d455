/*
 * Checks ConnectionTagCriterion, which matches when the rule owner's tags share at least one entry
 * with the criterion's tags, and checks its content comparison. The mocked RuleOwner returns one
 * queued tag collection per isMatched call. The alarm argument is null throughout, so these cases
 * need no alarm.
 */
package test.quest.adk.configuration.alarmaction;

import com.raldaro.adk.configuration.alarmaction.ActionInterface;
import com.raldaro.adk.configuration.alarmaction.ConnectionTagCriterion;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;

import java.util.ArrayList;
import java.util.Collection;

import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class ConnectionTagCriterionTest extends MockBaseClass {

	@Test
	public void testIsMatched() {
		// Set up
		final RuleOwner ruleOwner = mock(RuleOwner.class);
		Collection<String> currentTags = new ArrayList<String>();
		Rule rule = mock(Rule.class);
		currentTags.add("dog");
		Collection<String> currentTags1 = new ArrayList<String>();
		currentTags1.add("cat");
		currentTags1.add("sheep");
		currentTags1.add("#tag4");
		Collection<String> currentTags2 = new ArrayList<String>();
		// The owner tag "dog" matches the criterion tag "Dog", so tags compare without regard to
		// case. The second collection matches only through "#tag4", and the empty collection
		// matches nothing.
		ConnectionTagCriterion tagCriterion = new ConnectionTagCriterion("tag1", "Dog", "AarDvarK", "#tag4");
		ConnectionTagCriterion emptyTagCriterion = new ConnectionTagCriterion();
		ActionInterface actionInterface = mock(ActionInterface.class);
		
		// Test
		checking(new EnhancedExpectations() {{
			oneOf(ruleOwner).getTags(); ret(currentTags);
			oneOf(ruleOwner).getTags(); ret(currentTags1);
			oneOf(ruleOwner).getTags(); ret(currentTags2);
			// No return value is queued for this fourth getTags expectation, which lines up with
			// the check of the empty criterion; that check must return false.
			oneOf(ruleOwner).getTags();
		}});
		assertTrue("isMatch failed", tagCriterion.isMatched(actionInterface, ruleOwner, rule, null));
		assertTrue("isMatch failed", tagCriterion.isMatched(actionInterface, ruleOwner, rule, null));
		assertFalse("isMatch failed", tagCriterion.isMatched(actionInterface, ruleOwner, rule, null));
		assertFalse("isMatch failed", emptyTagCriterion.isMatched(actionInterface, ruleOwner, rule, null));
	}
		
	@Test
	public void testCompare() {
		ConnectionTagCriterion currentCriterion = new ConnectionTagCriterion("tag1", "AarDvarK", "#tag4");
		ConnectionTagCriterion connectionTagCriterion1 = new ConnectionTagCriterion();
		ConnectionTagCriterion connectionTagCriterion2 = new ConnectionTagCriterion("tag1", "AarDvarK", "#tag4");
		ConnectionTagCriterion connectionTagCriterion3 = new ConnectionTagCriterion("tag1", "AarDvarK", "#tag4", "tag5");
		assertTrue("isContentSame failed", currentCriterion.isContentSameImpl(currentCriterion));
		assertFalse("isContentSame failed", currentCriterion.isContentSameImpl(connectionTagCriterion1));
		assertTrue("isContentSame failed", currentCriterion.isContentSameImpl(connectionTagCriterion2));
		// A criterion with the same three tags plus "tag5" must differ, as must the empty one, so
		// an overlap of tags is not enough for equal content.
		assertFalse("isContentSame failed", currentCriterion.isContentSameImpl(connectionTagCriterion3));
	}

}
