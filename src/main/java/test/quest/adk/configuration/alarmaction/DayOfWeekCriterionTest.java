/*
 * Tests DayOfWeekCriterion, which takes a list of DaysOfWeek and decides whether an alarm falls on
 * one of them, and also its content comparison. The matching test fixes the alarm's last-raised
 * time to a Wednesday through a mocked Alarm. It then expects a match only from criteria whose
 * list includes WED. The comparison test builds criteria from separate lists and expects equal
 * content only when they hold the same days.
 */
package test.quest.adk.configuration.alarmaction;

import com.raldaro.adk.configuration.alarmaction.ActionInterface;
import com.raldaro.adk.configuration.alarmaction.DayOfWeekCriterion;
import com.raldaro.adk.configuration.component.DaysOfWeek;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.runtime.rule.Rule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class DayOfWeekCriterionTest extends MockBaseClass 
{

    @Test
    public void testIsMatched() 
    {
        final Alarm              alarm = mock(Alarm.class);
        final ActionInterface    actionInterface = mock(ActionInterface.class);
        final Rule               rule = mock(Rule.class);
        
        final Calendar alarmDateTime = Calendar.getInstance();
        
        // Setting DAY_OF_WEEK moves the date to Wednesday of the current week and keeps the
        // current time of day.
        alarmDateTime.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        
        List<DaysOfWeek> days = new ArrayList<DaysOfWeek>();
        
        days.add(DaysOfWeek.SUN);
        days.add(DaysOfWeek.MON);
        days.add(DaysOfWeek.TUES);
        
        final DayOfWeekCriterion dateCriterion = new DayOfWeekCriterion(days);
        
        // Each criterion gets a fresh list, so adding days for the next one cannot change a list
        // an earlier criterion holds.
        days = new ArrayList<DaysOfWeek>();
        
        days.add(DaysOfWeek.SUN);
        days.add(DaysOfWeek.MON);
        days.add(DaysOfWeek.WED);
        
        final DayOfWeekCriterion dateCriterion1 = new DayOfWeekCriterion(days);
        
        days = new ArrayList<DaysOfWeek>();
        
        days.add(DaysOfWeek.WED);
        
        final DayOfWeekCriterion dateCriterion2 = new DayOfWeekCriterion(days);
        
        days = new ArrayList<DaysOfWeek>();
        
        days.add(DaysOfWeek.SAT);
        final DayOfWeekCriterion dateCriterion3 = new DayOfWeekCriterion(days);

        days = new ArrayList<DaysOfWeek>();
        // An empty day list is expected to match no alarm at all.
        final DayOfWeekCriterion dateCriterion4 = new DayOfWeekCriterion(days);

        checking(new EnhancedExpectations()
        {
            {
                // allowing permits any number of calls, since each of the five criteria below
                // reads the alarm's last-raised time.
                allowing(alarm).getTimeLastRaised(); will(returnValue(alarmDateTime.getTimeInMillis()));
            }
        });
        
        // The rule owner is passed as null, so these checks rely on the alarm's time alone; SUN,
        // MON, TUES omits Wednesday and fails, while lists containing WED match.
        assertFalse("isMatch failed", dateCriterion.isMatched(actionInterface, null, rule, alarm));
        assertTrue("isMatch failed", dateCriterion1.isMatched(actionInterface, null, rule, alarm));
        assertTrue("isMatch failed", dateCriterion2.isMatched(actionInterface, null, rule, alarm));
        assertFalse("isMatch failed", dateCriterion3.isMatched(actionInterface, null, rule, alarm));
        assertFalse("isMatch failed", dateCriterion4.isMatched(actionInterface, null, rule, alarm));
    }
    
    
    @Test
    public void testCompare() 
    {
        List<DaysOfWeek> days = new ArrayList<DaysOfWeek>();
        
        days.add(DaysOfWeek.SUN);
        days.add(DaysOfWeek.MON);
        days.add(DaysOfWeek.TUES);
        
        final DayOfWeekCriterion currentCriterion = new DayOfWeekCriterion(days);
        
        days = new ArrayList<DaysOfWeek>();
        final DayOfWeekCriterion dayOfWeekCriterion1 = new DayOfWeekCriterion(days);
        
        days = new ArrayList<DaysOfWeek>();
        
        days.add(DaysOfWeek.SUN);
        days.add(DaysOfWeek.MON);
        days.add(DaysOfWeek.TUES);
        
        // Same days as currentCriterion but in a different list instance, so the comparison must
        // be by contents.
        final DayOfWeekCriterion dayOfWeekCriterion2 = new DayOfWeekCriterion(days);
        
        days = new ArrayList<DaysOfWeek>();
        
        days.add(DaysOfWeek.SUN);
        days.add(DaysOfWeek.MON);
        days.add(DaysOfWeek.WED);

        final DayOfWeekCriterion dayOfWeekCriterion3 = new DayOfWeekCriterion(days);
        
        assertTrue("isContentSame failed", currentCriterion.isContentSameImpl(currentCriterion));
        // An empty list never equals a non-empty one, and swapping TUES for WED also breaks
        // equality.
        assertFalse("isContentSame failed", currentCriterion.isContentSameImpl(dayOfWeekCriterion1));
        assertTrue("isContentSame failed", currentCriterion.isContentSameImpl(dayOfWeekCriterion2));
        assertFalse("isContentSame failed", currentCriterion.isContentSameImpl(dayOfWeekCriterion3));
    }

}
