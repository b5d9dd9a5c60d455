/*
 * Checks that ExecuteMode offers exactly two execute modes, ON_SEVERITY_CHANGE and
 * ON_SEVERITY_MATCH, for each of the command-line, email and procedure-call action types. It also
 * checks the reverse: each of those two modes reports that it applies to all three types. The two
 * tests share no state, so they can run in any order.
 */
package test.quest.adk.runtime.rule.action;

import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.runtime.rule.action.RuleActionType;

import java.util.ArrayList;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class ExecuteModeTest extends MockBaseClass {
	
	@Test
	public void testGetModes() {
		// A null array fails here before the length check. A length of 2 plus both contains checks
		// pins the array to exactly these two modes, in any order.
		ExecuteMode[] modes = ExecuteMode.getModes(RuleActionType.COMMAND_LINE);
		assertNotNull("should get at least an empty list", modes);
		assertTrue("should have values", modes.length == 2);
		
		// The list exists only so contains can be used; the order of modes in the array is not
		// checked.
		ArrayList<ExecuteMode> modeList = new ArrayList<ExecuteMode>();
		for (int i = 0; i < modes.length; i++) {
			modeList.add(modes[i]);
		}
		
		assertTrue("should have this value", modeList.contains(ExecuteMode.ON_SEVERITY_CHANGE));
		assertTrue("should have this value", modeList.contains(ExecuteMode.ON_SEVERITY_MATCH));
		
		modes = ExecuteMode.getModes(RuleActionType.EMAIL);
		assertNotNull("should get at least an empty list", modes);
		assertTrue("should have values", modes.length == 2);
		
		modeList = new ArrayList<ExecuteMode>();
		for (int i = 0; i < modes.length; i++) {
			modeList.add(modes[i]);
		}
		
		assertTrue("should have this value", modeList.contains(ExecuteMode.ON_SEVERITY_CHANGE));
		assertTrue("should have this value", modeList.contains(ExecuteMode.ON_SEVERITY_MATCH));
		
		modes = ExecuteMode.getModes(RuleActionType.PROCEDURE_CALL);
		assertNotNull("should get at least an empty list", modes);
		assertTrue("should have values", modes.length == 2);
		
		modeList = new ArrayList<ExecuteMode>();
		for (int i = 0; i < modes.length; i++) {
			modeList.add(modes[i]);
		}
		
		assertTrue("should have this value", modeList.contains(ExecuteMode.ON_SEVERITY_CHANGE));
		assertTrue("should have this value", modeList.contains(ExecuteMode.ON_SEVERITY_MATCH));
	}

	@Test
	public void testAppliesToRuleActionType() {
		// Mirror of testGetModes: the same six mode and type pairs, asked from the mode side.
		assertTrue("should apply", ExecuteMode.ON_SEVERITY_CHANGE.appliesToRuleActionType(RuleActionType.COMMAND_LINE));
		assertTrue("should apply", ExecuteMode.ON_SEVERITY_CHANGE.appliesToRuleActionType(RuleActionType.EMAIL));
		assertTrue("should apply", ExecuteMode.ON_SEVERITY_CHANGE.appliesToRuleActionType(RuleActionType.PROCEDURE_CALL));
		
		assertTrue("should apply", ExecuteMode.ON_SEVERITY_MATCH.appliesToRuleActionType(RuleActionType.COMMAND_LINE));
		assertTrue("should apply", ExecuteMode.ON_SEVERITY_MATCH.appliesToRuleActionType(RuleActionType.EMAIL));
		assertTrue("should apply", ExecuteMode.ON_SEVERITY_MATCH.appliesToRuleActionType(RuleActionType.PROCEDURE_CALL));
	}
}
