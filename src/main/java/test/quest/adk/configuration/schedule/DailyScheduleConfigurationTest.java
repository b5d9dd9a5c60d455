/*
 * Tests how DailyScheduleConfiguration renders its time of day and day set as text, and that its
 * equality depends on the time and on the set of days regardless of the order they are passed in.
 * The time is given in milliseconds from midnight.
 */
package test.quest.adk.configuration.schedule;

import com.raldaro.adk.configuration.component.DaysOfWeek;
import com.raldaro.adk.configuration.component.schedule.DailyScheduleConfiguration;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * The type Daily schedule configuration test.
 */
public class DailyScheduleConfigurationTest extends MockBaseClass {
  /**
   * Test to string.
   */
  @Test
  public void testToString() {
    // All seven days given together are expected to collapse to the single word "daily".
    DailyScheduleConfiguration schedule = new DailyScheduleConfiguration(
      36000000, // 10 am
      DaysOfWeek.MON, DaysOfWeek.TUES, DaysOfWeek.WED, DaysOfWeek.THUR,
      DaysOfWeek.FRI, DaysOfWeek.SAT, DaysOfWeek.SUN);

    assertEquals("10:00 am daily", schedule.toString());

    schedule = new DailyScheduleConfiguration(
      36000000, // 10 am
      DaysOfWeek.MON, DaysOfWeek.TUES, DaysOfWeek.WED);

    // Three consecutive days are expected to shorten to a "first to last" range.
    assertEquals("10:00 am on Monday to Wednesday", schedule.toString());

    schedule = new DailyScheduleConfiguration(
      36000000, // 10 am
      DaysOfWeek.MON, DaysOfWeek.TUES, DaysOfWeek.WED, DaysOfWeek.FRI);

    // A run followed by a separate day is expected to join the last group with "and".
    assertEquals("10:00 am on Monday to Wednesday and Friday",
      schedule.toString());

    schedule = new DailyScheduleConfiguration(
      36000000, // 10 am
      DaysOfWeek.MON, DaysOfWeek.WED, DaysOfWeek.THUR, DaysOfWeek.SAT,
      DaysOfWeek.SUN);

    // MON, WED, THUR, SAT, SUN is expected to render as "Monday, Wednesday, Thursday and Saturday
    // to Sunday". Wednesday and Thursday are listed separately, Saturday to Sunday appears as a
    // range, and only the last group takes "and".
    assertEquals("10:00 am on Monday, Wednesday, Thursday and Saturday to " +
      "Sunday", schedule.toString());

    schedule = new DailyScheduleConfiguration(
      36000000, // 10 am
      DaysOfWeek.MON, DaysOfWeek.WED, DaysOfWeek.THUR, DaysOfWeek.SUN);

    // With Sunday alone at the end, no wrap-around range to Monday is expected. The list reads
    // "Monday, Wednesday, Thursday and Sunday".
    assertEquals("10:00 am on Monday, Wednesday, Thursday and Sunday",
      schedule.toString());
  }

  /**
   * Test equals.
   */
  @Test
  public void testEquals() {
    assertEquals(new DailyScheduleConfiguration(36000000L, DaysOfWeek.MON),
      new DailyScheduleConfiguration(36000000L, DaysOfWeek.MON));

    // The same days passed in a different order must give equal configurations. The next case
    // moves SUN from last to first.
    assertEquals(new DailyScheduleConfiguration(36000000L, DaysOfWeek.MON,
        DaysOfWeek.TUES),
      new DailyScheduleConfiguration(36000000L, DaysOfWeek.TUES, DaysOfWeek.MON));

    assertEquals(new DailyScheduleConfiguration(36000000L, DaysOfWeek.MON,
        DaysOfWeek.TUES, DaysOfWeek.SUN),
      new DailyScheduleConfiguration(36000000L, DaysOfWeek.SUN, DaysOfWeek.MON,
        DaysOfWeek.TUES));

    // 39600000 is 36000000 plus 3600000, one hour later, so a different time alone must break
    // equality.
    assertFalse(new DailyScheduleConfiguration(36000000L, DaysOfWeek.MON)
      .equals(new DailyScheduleConfiguration(39600000L, DaysOfWeek.MON)));

    // The same time with a different single day must be unequal.
    assertFalse(new DailyScheduleConfiguration(36000000L, DaysOfWeek.MON)
      .equals(new DailyScheduleConfiguration(36000000L, DaysOfWeek.SUN)));

    // A day set that is a strict subset of the other must be unequal.
    assertFalse(new DailyScheduleConfiguration(36000000L, DaysOfWeek.MON,
      DaysOfWeek.TUES)
      .equals(new DailyScheduleConfiguration(36000000L, DaysOfWeek.MON,
        DaysOfWeek.TUES, DaysOfWeek.WED)));
  }
}
