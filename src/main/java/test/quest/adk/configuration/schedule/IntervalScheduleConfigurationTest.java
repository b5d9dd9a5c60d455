package test.quest.adk.configuration.schedule;

import com.raldaro.adk.configuration.component.schedule.IntervalScheduleConfiguration;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * The type Interval schedule configuration test.
 */
public class IntervalScheduleConfigurationTest extends MockBaseClass {
  /**
   * Test get interval.
   */
  @Test
  public void testGetInterval() {
    // 43200000 ms is 12 hours; the int argument comes back from getInterval as a long.
    IntervalScheduleConfiguration schedule = new IntervalScheduleConfiguration(
      43200000);

    assertEquals(43200000L, schedule.getInterval());
  }

  /**
   * Test to check to see if the equals method is being performed properly for
   * IntervalScheduleConfiguration class.
   */
  @Test
  public void testEquals() {
    IntervalScheduleConfiguration schedule1 =
      new IntervalScheduleConfiguration(43200000);
    IntervalScheduleConfiguration schedule2 =
      new IntervalScheduleConfiguration(43200000);
    // 18000000 ms is 5 hours, so schedule3 differs only in its interval.
    IntervalScheduleConfiguration schedule3 =
      new IntervalScheduleConfiguration(18000000);

    // equals must return false for null and give the same answer in both directions.
    assertFalse(schedule1.equals(null));
    assertTrue(schedule1.equals(schedule1));
    assertTrue(schedule1.equals(schedule2));
    assertTrue(schedule2.equals(schedule1));
    assertFalse(schedule1.equals(schedule3));
    assertFalse(schedule3.equals(schedule1));
  }
}
