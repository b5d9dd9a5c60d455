/*
 * Tests DateCriterion's matching of alarm times against a set of dates, and its content
 * comparison, using alarms built by AlarmFixture and mocked action interface, rule owner and rule.
 * Both matching tests build the same two instants with Calendar and wrap them in a criterion with
 * SetComparison IN or NOT_IN. They then check alarms timed just after and a day away from each
 * instant. The NOT_IN test expects the opposite result for each of the six alarm times.
 */
package test.quest.adk.configuration.alarmaction;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.alarmaction.ActionInterface;
import com.raldaro.adk.configuration.alarmaction.DateCriterion;
import com.raldaro.adk.configuration.alarmaction.SetComparison;
import com.raldaro.adk.data.alarm.AlarmType;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.rule.Severity;

import java.util.Calendar;

import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.AlarmFixture;

public class DateCriterionTest extends MockBaseClass 
{
    @Test
    public void testIsMatched() throws ADKException
    {
        final ActionInterface    actionInterface = mock(ActionInterface.class);
        final RuleOwner          ruleOwner = mock(RuleOwner.class);
        final Rule               rule = mock(Rule.class);
        // One fixture is reused for every alarm: each setTime(...).buildAlarm() call yields an
        // alarm with a new time, while type, severity and error text stay as set below.
        AlarmFixture             af = new AlarmFixture("/AGENT/PACKAGE=test/RULE=test", "test");
        
        af.setAlarmType(AlarmType.RULE)
            .setSeverity(Severity.HIGH)
            .setErrorText("test");
        
        // getInstance starts from the current time and is not cleared first, so fields not set
        // below (seconds, milliseconds, and AM/PM for HOUR) keep their current values; the
        // assertions use offsets from date1, so they hold whatever those are.
        Calendar c = Calendar.getInstance();
        
        c.set(Calendar.DAY_OF_MONTH, 1);
        // Calendar months are zero-based, so 3 is April.
        c.set(Calendar.MONTH, 3);
        c.set(Calendar.YEAR, 2013);
        // HOUR is the 12-hour field, so with AM/PM taken from the current time this is 09:13 or
        // 21:13.
        c.set(Calendar.HOUR, 9);
        c.set(Calendar.MINUTE, 13);
        
        
        long date1 = c.getTimeInMillis();
        
        // clear() resets every field, so the second instant has zero seconds and milliseconds,
        // unlike date1.
        c.clear();
        
        c.set(Calendar.DAY_OF_MONTH, 12);
        // Month 15 is out of the 0 to 11 range; the default lenient Calendar rolls it over, so
        // month 15 of 2013 resolves to April 2014 (15 = 12 + 3).
        c.set(Calendar.MONTH, 15);
        c.set(Calendar.YEAR, 2013);
        c.set(Calendar.HOUR_OF_DAY, 13);
        c.set(Calendar.MINUTE, 9);
        
        long date2 = c.getTimeInMillis();
        
        // The two Longs form the date set the alarm time is checked against.
        DateCriterion dateCriterion = new DateCriterion(SetComparison.IN, new Long(date1), new Long(date2));
        
        // 7 ms after date1 counts as in the set, while a full day (86400000 ms) before or after
        // does not.
        assertTrue("isMatched failed", dateCriterion.isMatched(actionInterface, ruleOwner, rule, af.setTime(date1 +7).buildAlarm()));
        assertFalse("isMatched failed", dateCriterion.isMatched(actionInterface, ruleOwner, rule, af.setTime(date1 - 86400000L).buildAlarm()));
        assertFalse("isMatched failed", dateCriterion.isMatched(actionInterface, ruleOwner, rule, af.setTime(date1 + 86400000L).buildAlarm()));
        
        // Same pattern at date2: 4000 ms (4 s) after matches, a day either side does not.
        assertTrue("isMatched failed", dateCriterion.isMatched(actionInterface, ruleOwner, rule, af.setTime(date2 + 4000).buildAlarm()));
        assertFalse("isMatched failed", dateCriterion.isMatched(actionInterface, ruleOwner, rule, af.setTime(date2 - 86400000L).buildAlarm()));
        assertFalse("isMatched failed", dateCriterion.isMatched(actionInterface, ruleOwner, rule, af.setTime(date2 + 86400000L).buildAlarm()));
    }
    
    
    @Test
    public void testIsMatched2() throws ADKException
    {
        final ActionInterface    actionInterface = mock(ActionInterface.class);
        final RuleOwner          ruleOwner = mock(RuleOwner.class);
        final Rule               rule = mock(Rule.class);
        AlarmFixture             af = new AlarmFixture("/AGENT/PACKAGE=test/RULE=test", "test");
        
        af.setAlarmType(AlarmType.RULE)
            .setSeverity(Severity.HIGH)
            .setErrorText("test");
        
        // Same two instants as testIsMatched, built the same way, so each assertion below mirrors
        // one there with its result flipped.
        Calendar c = Calendar.getInstance();
        
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.MONTH, 3);
        c.set(Calendar.YEAR, 2013);
        c.set(Calendar.HOUR, 9);
        c.set(Calendar.MINUTE, 13);
        
        
        long date1 = c.getTimeInMillis();
        
        c.clear();
        
        c.set(Calendar.DAY_OF_MONTH, 12);
        c.set(Calendar.MONTH, 15);
        c.set(Calendar.YEAR, 2013);
        c.set(Calendar.HOUR_OF_DAY, 13);
        c.set(Calendar.MINUTE, 9);
        
        long date2 = c.getTimeInMillis();
        
        // NOT_IN is expected to invert IN for every time tested.
        DateCriterion dateCriterion = new DateCriterion(SetComparison.NOT_IN, new Long(date1), new Long(date2));
        
        assertFalse("isMatched failed", dateCriterion.isMatched(actionInterface, ruleOwner, rule, af.setTime(date1 +7).buildAlarm()));
        assertTrue("isMatched failed", dateCriterion.isMatched(actionInterface, ruleOwner, rule, af.setTime(date1 - 86400000L).buildAlarm()));
        assertTrue("isMatched failed", dateCriterion.isMatched(actionInterface, ruleOwner, rule, af.setTime(date1 + 86400000L).buildAlarm()));
        
        assertFalse("isMatched failed", dateCriterion.isMatched(actionInterface, ruleOwner, rule, af.setTime(date2 + 4000).buildAlarm()));
        assertTrue("isMatched failed", dateCriterion.isMatched(actionInterface, ruleOwner, rule, af.setTime(date2 - 86400000L).buildAlarm()));
        assertTrue("isMatched failed", dateCriterion.isMatched(actionInterface, ruleOwner, rule, af.setTime(date2 + 86400000L).buildAlarm()));
    }
    
    
    @Test
    public void testIsContentSameImpl() 
    {
        // Identical comparison and values on separate instances must compare as the same content.
        final DateCriterion dateCriterion1 = new DateCriterion(SetComparison.NOT_IN, new Long(4000), new Long(8000));
        final DateCriterion dateCriterion2 = new DateCriterion(SetComparison.NOT_IN, new Long(4000), new Long(8000));
        final DateCriterion dateCriterion3 = new DateCriterion(SetComparison.IN, new Long(4000));
        final DateCriterion dateCriterion4 = new DateCriterion(SetComparison.IN, new Long(4000));
        
        assertTrue("isContentSameImpl failed", dateCriterion1.isContentSameImpl(dateCriterion2));
        // dateCriterion3 differs from dateCriterion1 in both the comparison and the number of
        // values, so either difference can cause this false.
        assertFalse("isContentSameImpl failed", dateCriterion1.isContentSameImpl(dateCriterion3));
        assertTrue("isContentSameImpl failed", dateCriterion3.isContentSameImpl(dateCriterion4));
    }
}
