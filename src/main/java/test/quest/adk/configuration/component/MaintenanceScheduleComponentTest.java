/*
 * Checks MaintenanceScheduleComponent's reported component type, its content comparison, and the
 * values its getters return for a daily and an interval schedule. The tests only construct
 * components and read them back; no mocks or expectations are used.
 */
package test.quest.adk.configuration.component;

import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.DaysOfWeek;
import com.raldaro.adk.configuration.component.MaintenanceScheduleComponent;
import com.raldaro.adk.configuration.component.schedule.DailyScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.IntervalScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.ScheduleType;

import java.util.ArrayList;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class MaintenanceScheduleComponentTest extends MockBaseClass {
    /**
	 * Test method for {@link MaintenanceScheduleComponent#getComponentType()}.
	 */
	@Test public final void testGetComponentType() {
        assertEquals("Wrong component type", ComponentType.MAINTENANCE_SCHEDULE, new MaintenanceScheduleComponent().getComponentType());
	}

    /**
     * Test method for {@link MaintenanceScheduleComponent#isContentSame}.
     */
    @Test public final void testIsContentSameImpl() {
        // The reference holds 100L with both flags true; each following call changes the number,
        // one flag or several at once, and any single difference must make isContentSame return
        // false.
        MaintenanceScheduleComponent msc = new MaintenanceScheduleComponent(100L, true, true);
        assertTrue("isContentSame failed", msc.isContentSame(new MaintenanceScheduleComponent(100L, true, true)));
        assertFalse("isContentSame failed", msc.isContentSame(new MaintenanceScheduleComponent(200L, true, true)));
        assertFalse("isContentSame failed", msc.isContentSame(new MaintenanceScheduleComponent(100L, false, true)));
        assertFalse("isContentSame failed", msc.isContentSame(new MaintenanceScheduleComponent(100L, true, false)));
        assertFalse("isContentSame failed", msc.isContentSame(new MaintenanceScheduleComponent(100L, false, false)));
        assertFalse("isContentSame failed", msc.isContentSame(new MaintenanceScheduleComponent(200L, false, false)));
    }

    /**
     * Builds one component with a daily schedule and one with an interval schedule, both with the
     * two flags true, and reads each getter back.
     */
    @Test public final void testGetters() {
        // 10L * 60 * 60 * 1000 is 36,000,000 ms, ten hours; the long literal keeps the whole
        // product in long arithmetic.
        MaintenanceScheduleComponent msc = new MaintenanceScheduleComponent(new DailyScheduleConfiguration(10L * 60 * 60 * 1000, DaysOfWeek.MON, DaysOfWeek.THUR), true, true);
        assertTrue(msc.isAnyMaintained() == true);
        assertTrue(msc.isPlaybackMaintained() == true);
        assertTrue(msc.isSSRMaintained() == true);
        assertTrue(msc.getSchedule() != null);
        assertTrue(msc.getSchedule().getScheduleType() == ScheduleType.DAILY);
        assertTrue(msc.getSchedule() instanceof DailyScheduleConfiguration);
        DailyScheduleConfiguration dailySchedule = (DailyScheduleConfiguration) msc.getSchedule();
        // List equality compares elements in order, so getSortedDays must return MON before THUR;
        // the anonymous ArrayList with an instance initializer builds that expected list inline.
        assertTrue(dailySchedule.getSortedDays().equals(new ArrayList<DaysOfWeek>()
                {
                    {
                        add(DaysOfWeek.MON);
                        add(DaysOfWeek.THUR);
                    }
                }
                ));
        // Here the product is computed in int and then cast; 36,000,000 fits in an int, so the
        // value equals the ten hours used above.
        msc = new MaintenanceScheduleComponent(new IntervalScheduleConfiguration((long) (10 * 60 * 60 * 1000)), true, true);
        assertTrue(msc.getSchedule().getScheduleType() == ScheduleType.INTERVAL);
        assertTrue(msc.isAnyMaintained() == true);
        assertTrue(msc.isPlaybackMaintained() == true);
        assertTrue(msc.isSSRMaintained() == true);
        assertTrue(msc.getSchedule() instanceof IntervalScheduleConfiguration);
        IntervalScheduleConfiguration intervalSchedule = (IntervalScheduleConfiguration) msc.getSchedule();
        assertTrue(intervalSchedule.getInterval() == (long)(10 * 60 * 60 * 1000));
    }
}
