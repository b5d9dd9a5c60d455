/*
 * Tests MonthlyScheduleConfiguration.isActive, treating any positive result as active, against a
 * two-hour interval for two schedules. For each, the probe times sit before the scheduled moment,
 * at it, inside the window, and on the last millisecond and the end of the window. Each schedule
 * gets its creation time from a Calendar set to 01:00 on a chosen day.
 */
package test.quest.adk.configuration.schedule;

import com.raldaro.adk.configuration.component.schedule.MonthlyScheduleConfiguration;

import java.util.Calendar;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * The type Monthly schedule configuration test.
 */
public class MonthlyScheduleConfigurationTest extends MockBaseClass {
  /**
   * Test is active.
   */
  @Test
  public void testIsActive() {
    // 3600000 ms is one hour, so the schedule's time of day is 01:00.
    long timeOfDay = 3600000;
    boolean fixedDay = true;
    int day = 2;
    Calendar c = Calendar.getInstance();

    // The year comes from the current clock, but month, date and every time field are overwritten,
    // so c lands on the first of January of the current year.
    c.setTimeInMillis(System.currentTimeMillis());
    c.set(Calendar.MONTH, 0);
    c.set(Calendar.DATE, 1);
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    // Calendar is lenient by default, so setting MILLISECOND to 3600000 rolls over into
    // 01:00:00.000 on that date. This matches the schedule's time of day.
    c.set(Calendar.MILLISECOND, (int) timeOfDay);

    MonthlyScheduleConfiguration conf = new MonthlyScheduleConfiguration(
      timeOfDay, fixedDay, day, 0, 1);

    // The creation time is set equal to the first probe time.
    conf.setCreateTimeMillis(c.getTimeInMillis());

    // At creation, the first of the month at 01:00, a schedule for day 2 must not be active.
    assertFalse("should not be active", conf.isActive(c.getTimeInMillis(),
      /*two hour interval*/2 * 3600L * 1000 ) > 0);

    // Adding 24 hours lands exactly on day 2 at 01:00, the start of the window, which must be
    // active.
    assertTrue("should be active", conf.isActive(c.getTimeInMillis() +
      /*24 hours*/24 * 3600L * 1000 , /*two hour interval*/2 * 3600L * 1000 ) > 0);

    assertTrue("should be active", conf.isActive(c.getTimeInMillis() +
      24 * 3600L * 1000 + 3600000, /*two hour interval*/2 * 3600L * 1000 ) > 0);

    // 1 ms before the two-hour interval ends is still active. The next probe, exactly two hours
    // after the start, is expected to be inactive, so the window excludes its end.
    assertTrue("should be active", conf.isActive(c.getTimeInMillis() +
      24 * 3600L * 1000 + 2 * 3600L * 1000 - 1
      ,/*two hour interval*/2 * 3600L * 1000 ) > 0);

    assertFalse("should be active", conf.isActive(c.getTimeInMillis() +
      24 * 3600L * 1000 + 2 * 3600L * 1000,
      /*two hour interval*/2 * 3600L * 1000 ) > 0);

    MonthlyScheduleConfiguration conf1 = new MonthlyScheduleConfiguration(
      timeOfDay, false, 0, 204, 1);

    // Every calendar field from year down to millisecond is set, so this probe does not depend on
    // the current date the way c does.
    Calendar c1 = Calendar.getInstance();
    c1.set(Calendar.YEAR, 2013);
    c1.set(Calendar.MONTH, 11);
    c1.set(Calendar.DATE, 7);
    c1.set(Calendar.HOUR_OF_DAY, 0);
    c1.set(Calendar.MINUTE, 0);
    c1.set(Calendar.SECOND, 0);
    // As above, the millisecond rollover places c1 at 01:00 on the chosen date.
    c1.set(Calendar.MILLISECOND, (int) timeOfDay);
    conf1.setCreateTimeMillis(c1.getTimeInMillis());

    // At its own creation time, conf1 must not be active.
    assertFalse("should not be active", conf1.isActive(c1.getTimeInMillis(),
      /*two hour interval*/2 * 3600L * 1000 ) > 0);

    // One day later at 01:00 the window opens and conf1 must be active.
    c1.add(Calendar.DATE, 1);

    assertTrue("should be active", conf1.isActive(c1.getTimeInMillis(),
      /*two hour interval*/2 * 3600L * 1000 ) > 0);

    // Two hours after the start is the end of the window, which must be inactive.
    c1.add(Calendar.HOUR_OF_DAY, 2);

    assertFalse("should not be active", conf1.isActive(c1.getTimeInMillis(),
      /*two hour interval*/2 * 3600L * 1000 ) > 0);

    // Stepping back 1 ms gives the last millisecond of the window, which must still be active.
    c1.add(Calendar.MILLISECOND, -1);

    assertTrue("should be active", conf1.isActive(c1.getTimeInMillis(),
      /*two hour interval*/2 * 3600L * 1000 ) > 0);
  }
}
