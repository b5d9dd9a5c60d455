/*
 * Checks whether a time criterion matches the hour and minute at which an alarm was last raised,
 * and how two criteria compare by content. The alarm's raise time is fixed at 11:12 on the current
 * day and may be read any number of times. Every criterion below is judged against that same
 * moment.
 */
package test.quest.adk.configuration.alarmaction;

import com.raldaro.adk.configuration.alarmaction.ActionInterface;
import com.raldaro.adk.configuration.alarmaction.TimeCriterion;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.runtime.rule.Rule;

import java.util.Calendar;

import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class TimeCriterionTest extends MockBaseClass {
    
    @Test
    public void testIsMatched() {
        final Alarm alarm = mock(Alarm.class);
        ActionInterface ai = mock(ActionInterface.class);
        Rule rule = mock(Rule.class);
        
        // Only the hour and minute are set. Seconds and milliseconds keep the current clock
        // values, so every expected result must hold at any second within 11:12.
        final Calendar alarmDateTime = Calendar.getInstance();
        alarmDateTime.set(Calendar.HOUR_OF_DAY, 11);
        alarmDateTime.set(Calendar.MINUTE, 12);        
        
        // Reading the arguments as start hour, start minute, end hour and end minute, the
        // assertions fit an inclusive window that wraps past midnight when the end comes before
        // the start. For example, 11:11 to 10:00 (tc5) and 11:12 to 11:10 (tc7) match, while 00:00
        // to 00:30 does not. Equal ends match only that minute: 11:12 to 11:12 matches, but 12:12
        // to 12:12 does not.
        TimeCriterion tc0 = new TimeCriterion(0, 0, 0, 30);
        TimeCriterion tc1 = new TimeCriterion(1, 1, 11, 12);
        TimeCriterion tc2 = new TimeCriterion(1, 1, 12, 12);
        TimeCriterion tc3 = new TimeCriterion(11, 12, 22, 12);
        TimeCriterion tc4 = new TimeCriterion(11, 11, 0, 0);
        TimeCriterion tc5 = new TimeCriterion(11, 11, 10, 0);
        TimeCriterion tc6 = new TimeCriterion(11, 11, 11, 10);
        TimeCriterion tc7 = new TimeCriterion(11, 12, 11, 10);
        TimeCriterion tc8 = new TimeCriterion(11, 12, 11, 12);
        TimeCriterion tc9 = new TimeCriterion(12, 12, 12, 12);
        
        
        checking (new EnhancedExpectations() {{
            allowing(alarm).getTimeLastRaised(); ret(alarmDateTime.getTimeInMillis());
        }});
        
        assertFalse("isMatch failed", tc0.isMatched(ai, null, rule, alarm));
        assertTrue("isMatch failed", tc1.isMatched(ai, null, rule, alarm));
        assertTrue("isMatch failed", tc2.isMatched(ai, null, rule, alarm));
        assertTrue("isMatch failed", tc3.isMatched(ai, null, rule, alarm));
        assertTrue("isMatch failed", tc4.isMatched(ai, null, rule, alarm));
        assertTrue("isMatch failed", tc5.isMatched(ai, null, rule, alarm));
        assertTrue("isMatch failed", tc6.isMatched(ai, null, rule, alarm));
        assertTrue("isMatch failed", tc7.isMatched(ai, null, rule, alarm));
        assertTrue("isMatch failed", tc8.isMatched(ai, null, rule, alarm));
        assertFalse("isMatch failed", tc9.isMatched(ai, null, rule, alarm));
    }
    
    @Test
    public void testCompare() {
        TimeCriterion tc1 = new TimeCriterion(0, 0, 0, 30);
        TimeCriterion tc2 = new TimeCriterion(0, 0, 0, 30);
        TimeCriterion tc3 = new TimeCriterion(0, 0, 0, 31);
        
        // Criteria differing by one in the last argument, 30 against 31, compare as different.
        assertTrue("isContentSame failed", tc1.isContentSameImpl(tc1));
        assertTrue("isContentSame failed", tc1.isContentSameImpl(tc2));
        assertFalse("isContentSame failed", tc1.isContentSameImpl(tc3));
    }
    
}
