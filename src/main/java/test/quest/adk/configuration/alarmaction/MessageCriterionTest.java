/*
 * Tests MessageCriterion, which checks an alarm's error text against phrases under a
 * MessageComparison mode, and also its content comparison. One fixture is reused and only its
 * error text changes between built alarms. The phrases "this is not" and "not funny" show that ALL
 * needs both to appear in the text, ANY needs at least one and NONE needs neither.
 */
package test.quest.adk.configuration.alarmaction;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.alarmaction.ActionInterface;
import com.raldaro.adk.configuration.alarmaction.MessageComparison;
import com.raldaro.adk.configuration.alarmaction.MessageCriterion;
import com.raldaro.adk.data.alarm.AlarmType;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.i18n.I18n;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.AlarmFixture;

public class MessageCriterionTest extends MockBaseClass 
{

	/**
	 * Runs before each test so the I18n singleton is initialized before any criterion is built or
	 * matched.
	 */
	@Before
	public void init()
	{
		 I18n.getInstance().initialize();
	}

	@Test
	public void testIsMatched() throws ADKException 
	{
		final ActionInterface	 	actionInterface	= mock(ActionInterface.class);
		final RuleOwner			 	ruleOwner = mock(RuleOwner.class);
		final Rule				 	rule = mock(Rule.class);
		AlarmFixture                af = new AlarmFixture("/AGENT/PACKAGE=test/RULE=test", "test");
		
		af.setAlarmType(AlarmType.RULE)
					.setSeverity(Severity.HIGH);
		
		MessageCriterion mc = new MessageCriterion(MessageComparison.ALL, "this is not", "not funny");
		
		// "this is not wet" contains only the first phrase, so ALL fails; "this is not funny"
		// contains both.
		assertFalse("isMatched failed", mc.isMatched(actionInterface, ruleOwner, rule, af.setErrorText("this is not wet").buildAlarm()));
		assertTrue("isMatched failed", mc.isMatched(actionInterface, ruleOwner, rule, af.setErrorText("this is not funny").buildAlarm()));
		
		mc = new MessageCriterion(MessageComparison.ANY, "this is not", "not funny");
		
		// ANY accepts either phrase, and rejects "this is funny", which contains neither.
		assertTrue("isMatched failed", mc.isMatched(actionInterface, ruleOwner, rule, af.setErrorText("this is not wet").buildAlarm()));
		assertTrue("isMatched failed", mc.isMatched(actionInterface, ruleOwner, rule, af.setErrorText("this is not funny").buildAlarm()));
		assertFalse("isMatched failed", mc.isMatched(actionInterface, ruleOwner, rule, af.setErrorText("this is funny").buildAlarm()));
		
		mc = new MessageCriterion(MessageComparison.NONE, "this is not", "not funny");
		
		// NONE rejects text containing either phrase and accepts only "this is funny".
		assertFalse("isMatched failed", mc.isMatched(actionInterface, ruleOwner, rule, af.setErrorText("this is not wet").buildAlarm()));
		assertFalse("isMatched failed", mc.isMatched(actionInterface, ruleOwner, rule, af.setErrorText("this is not funny").buildAlarm()));
		assertTrue("isMatched failed", mc.isMatched(actionInterface, ruleOwner, rule, af.setErrorText("this is funny").buildAlarm()));
	}
	
	@Test 
	public void testIsContentSameImpl()
	{
		final MessageCriterion mc1 = new MessageCriterion(MessageComparison.ALL, "this is not", "not funny");
		final MessageCriterion mc2 = new MessageCriterion(MessageComparison.ALL, "this is not", "not funny");
		final MessageCriterion mc3 = new MessageCriterion(MessageComparison.ANY, "this is not", "not funny");
		// A single phrase versus two, with the same mode, must not count as the same content.
		final MessageCriterion mc4 = new MessageCriterion(MessageComparison.ALL, "this is not");
		
		assertTrue("isContentSameImpl failed", mc1.isContentSameImpl(mc2));
		// Same phrases but ANY instead of ALL, so the mode alone breaks equality.
		assertFalse("isContentSameImpl failed", mc1.isContentSameImpl(mc3));
		assertFalse("isContentSameImpl failed", mc1.isContentSameImpl(mc4));
	}
}
