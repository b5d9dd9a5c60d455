/*
 * Checks that ProcedureScheduleComponent compares schedules by enabled state and interval, and
 * that its getters return what the constructor received. The first test uses the (boolean,
 * boolean, number) constructor, whose third argument the assertion messages call the execution
 * interval. The second test passes daily and interval schedule configurations and inspects their
 * types, days and interval.
 */
package test.quest.adk.configuration.component;

import com.raldaro.adk.configuration.component.DaysOfWeek;
import com.raldaro.adk.configuration.component.ProcedureScheduleComponent;
import com.raldaro.adk.configuration.component.schedule.DailyScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.IntervalScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.ScheduleType;

import java.util.ArrayList;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class ProcedureScheduleComponentTest extends MockBaseClass {
    @Test
    public void testisContentSameImpl() throws Exception {
        ProcedureScheduleComponent comp1 = new ProcedureScheduleComponent(true, true, 100);
        ProcedureScheduleComponent comp2 = new ProcedureScheduleComponent(true, true, 100);
        ProcedureScheduleComponent comp3 = new ProcedureScheduleComponent(false, true, 100);

        // isContentSame must hold for the same instance and for a separate instance built from
        // equal arguments, and must return false rather than throw for null.
        assertTrue("isContentSame failed", comp1.isContentSame(comp1));
        assertTrue("isContentSame failed", comp1.isContentSame(comp2));
        assertFalse("isContentSame succeeded for null other schedule", comp1.isContentSame(null));
        assertFalse("isContentSame succeeded for different enabled state",
                comp1.isContentSame(new ProcedureScheduleComponent(false, true, 100)));
        assertFalse("isContentSame succeeded for different execution intervals",
                comp1.isContentSame(new ProcedureScheduleComponent(true, true, 999)));
        assertTrue("isContentSame failed for same schedules",
                comp1.isContentSame(new ProcedureScheduleComponent(true, true, 100)));
        // comp3 is disabled, and a disabled twin with interval 1400 instead of 100 still compares
        // equal, so the interval is expected to matter only when schedules are enabled.
        assertTrue("isContentSame failed",
                comp3.isContentSame(new ProcedureScheduleComponent(false, true, 1400)));
    }
    
    @Test
    public void testGetters() {
    	// Days are passed MON then THUR; the sorted-day check below expects that same order back.
    	ProcedureScheduleComponent procComp = new ProcedureScheduleComponent(true, true, new DailyScheduleConfiguration(36000000, DaysOfWeek.MON, DaysOfWeek.THUR));
    	assertTrue(procComp.getSchedule().getScheduleType() == ScheduleType.DAILY);
    	assertTrue(procComp.isEditable());
    	assertTrue(procComp.isEnabled());
    	assertTrue(procComp.getSchedule() instanceof DailyScheduleConfiguration);
    	DailyScheduleConfiguration dailySchedule = (DailyScheduleConfiguration) procComp.getSchedule();
    	// The expected list is an anonymous ArrayList subclass, which still matches by List
    	// equality on element order.
    	assertTrue(dailySchedule.getSortedDays().equals(new ArrayList<DaysOfWeek>(){{add(DaysOfWeek.MON); add(DaysOfWeek.THUR);}}));

    	// Both booleans are false here and both true above, so this test does not pin down which
    	// constructor flag feeds isEditable and which feeds isEnabled.
    	procComp = new ProcedureScheduleComponent(false, false, new IntervalScheduleConfiguration(36000000));
    	assertTrue(procComp.getSchedule().getScheduleType() == ScheduleType.INTERVAL);
    	assertFalse(procComp.isEditable());
    	assertFalse(procComp.isEnabled());
    	assertTrue(procComp.getSchedule() instanceof IntervalScheduleConfiguration);
    	IntervalScheduleConfiguration intervalSchedule = (IntervalScheduleConfiguration) procComp.getSchedule();
    	assertTrue(intervalSchedule.getInterval() == 36000000);
    }
}
