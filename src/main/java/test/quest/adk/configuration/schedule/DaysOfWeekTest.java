/*
 * Checks the DaysOfWeek constants: stepping to the next day through all seven, and which days
 * count as work days.
 */
package test.quest.adk.configuration.schedule;

import com.raldaro.adk.configuration.component.DaysOfWeek;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * The type Days of week test.
 */
public class DaysOfWeekTest extends MockBaseClass {
  /**
   * Test get next day.
   */
  @Test
  public void testGetNextDay() {
    // Each day must map to the following one, and the result is compared by reference with ==.
    assertTrue("", DaysOfWeek.getNextDay(DaysOfWeek.MON) == DaysOfWeek.TUES);
    assertTrue("", DaysOfWeek.getNextDay(DaysOfWeek.TUES) == DaysOfWeek.WED);
    assertTrue("", DaysOfWeek.getNextDay(DaysOfWeek.WED) == DaysOfWeek.THUR);
    assertTrue("", DaysOfWeek.getNextDay(DaysOfWeek.THUR) == DaysOfWeek.FRI);
    assertTrue("", DaysOfWeek.getNextDay(DaysOfWeek.FRI) == DaysOfWeek.SAT);
    assertTrue("", DaysOfWeek.getNextDay(DaysOfWeek.SAT) == DaysOfWeek.SUN);
    // Sunday is expected to wrap around to Monday.
    assertTrue("", DaysOfWeek.getNextDay(DaysOfWeek.SUN) == DaysOfWeek.MON);
  }

  /**
   * Test is work day.
   */
  @Test
  public void testIsWorkDay() {
    // Monday through Friday count as work days. Saturday and Sunday below must not.
    assertTrue("", DaysOfWeek.MON.isWorkDay());
    assertTrue("", DaysOfWeek.TUES.isWorkDay());
    assertTrue("", DaysOfWeek.WED.isWorkDay());
    assertTrue("", DaysOfWeek.THUR.isWorkDay());
    assertTrue("", DaysOfWeek.FRI.isWorkDay());

    assertFalse("", DaysOfWeek.SAT.isWorkDay());
    assertFalse("", DaysOfWeek.SUN.isWorkDay());
  }

}
