package test.quest.adk.runtime.service.concurrency;

import com.raldaro.adk.configuration.component.DaysOfWeek;
import com.raldaro.adk.runtime.service.concurrency.DailySchedule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

@SuppressWarnings("deprecation")
public class DailyScheduleTest extends MockBaseClass {

   /**
    * Returns a strictly earlier occurrence of the given weekday, one to seven days back, at
    * hourOfDay:00:00.000 local time. For example, asking for WED on a Wednesday gives the
    * Wednesday seven days earlier, never today.
    */
   private GregorianCalendar getPreviousCalendarDay(final DaysOfWeek day, final int hourOfDay) 
   {
      final GregorianCalendar cal = (GregorianCalendar) Calendar.getInstance();

      // if today is already the requested day, then go back so the result is a previous occurrence of that day
      if( cal.get(Calendar.DAY_OF_WEEK) == day.getCalendarDay() ) {
         cal.add(Calendar.DAY_OF_MONTH, -1);
      }
      
      // Runs at most six times, because the step above already moved off a matching day.
      while( cal.get(Calendar.DAY_OF_WEEK) != day.getCalendarDay() ){
         cal.add(Calendar.DAY_OF_MONTH, -1);
      }
      
      // Minutes, seconds and milliseconds are cleared so the start sits exactly on the hour, which
      // the expected run times depend on.
      cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);

      return cal;
   }

   /**
    * Checks the fields in the calendar's own time zone, so expected hours are local wall-clock
    * hours.
    */
   private void compare(final Calendar dateTime, final DaysOfWeek day, final int hourOfDay, final int min, final int sec,
         final int ms)
   {
      assertEquals(day.getCalendarDay(), dateTime.get(Calendar.DAY_OF_WEEK));
      assertEquals(hourOfDay, dateTime.get(Calendar.HOUR_OF_DAY));
      assertEquals(min, dateTime.get(Calendar.MINUTE));
      assertEquals(sec, dateTime.get(Calendar.SECOND));
      assertEquals(ms, dateTime.get(Calendar.MILLISECOND));
   }

   @Test
   public void testGetNextTime()
   {
      // start at Sunday
      final Calendar fromCal = getPreviousCalendarDay(DaysOfWeek.SUN, 0);
      
      final Calendar toCal = Calendar.getInstance();
      // The offset is milliseconds from the start of the scheduled day: 10 * 60 * 60 * 1000 =
      // 36,000,000, which is 10:00. The product still fits in an int.
      toCal.setTimeInMillis(DailySchedule.calcNextRunTime(fromCal.getTimeInMillis(), new ArrayList<DaysOfWeek>() {
         {
            add(DaysOfWeek.FRI);
         }
      }, 10 * 60 * 60 * 1000)); // 10 hours after beginning of schedule (first schedule entry in test)

      assertTrue("should be after the starting sunday", fromCal.getTimeInMillis() < toCal.getTimeInMillis());
      compare(toCal, DaysOfWeek.FRI, 10, 0, 0, 0);
   }

   @Test
   public void testGetNextTime2()
   {
      // start at Friday
      final Calendar fromCal = getPreviousCalendarDay(DaysOfWeek.FRI, 0);

      final Calendar toCal = Calendar.getInstance();
      toCal.setTimeInMillis(DailySchedule.calcNextRunTime(fromCal.getTimeInMillis(), new ArrayList<DaysOfWeek>() {
         {
            add(DaysOfWeek.WED);
         }
      }, 10 * 60 * 60 * 1000)); // 10 hours after beginning of schedule (first schedule entry in test)

      // now we are in the next week
      assertTrue(fromCal.getTimeInMillis() < toCal.getTimeInMillis());
      compare(toCal, DaysOfWeek.WED, 10, 0, 0, 0);
   }

   @Test
   public void testGetNextTime3()
   {
      // start at Friday with only Friday in schedule (schedule matching starting date)
      final Calendar fromCal = getPreviousCalendarDay(DaysOfWeek.FRI, 0);

      final Calendar toCal = Calendar.getInstance();
      toCal.setTimeInMillis(DailySchedule.calcNextRunTime(fromCal.getTimeInMillis(), new ArrayList<DaysOfWeek>() {
         {
            add(DaysOfWeek.FRI);
         }
      }, 10 * 60 * 60 * 1000)); // 10 hours after beginning of schedule (first schedule entry in test)

      assertTrue(fromCal.getTimeInMillis() < toCal.getTimeInMillis());
      // Friday 00:00 with Friday at 10:00 scheduled gives the same day, ten hours later.
      assertEquals(toCal.get(Calendar.DAY_OF_YEAR), fromCal.get(Calendar.DAY_OF_YEAR)); //same run date
      compare(toCal, DaysOfWeek.FRI, 10, 0, 0, 0);
   }

   @Test
   public void testGetNextTime4()
   {
      // start at Friday with only Friday in schedule 
      // and a time after the scheduled hour (won't match today)
      final GregorianCalendar fromCal = getPreviousCalendarDay(DaysOfWeek.FRI, 11);
      
      final Calendar toCal = Calendar.getInstance();
      toCal.setTimeInMillis(DailySchedule.calcNextRunTime(fromCal.getTimeInMillis(), new ArrayList<DaysOfWeek>() {
         {
            add(DaysOfWeek.FRI);
         }
      }, 10 * 60 * 60 * 1000)); // 10 hours after beginning of schedule (first schedule entry in test)

      // now we are in the next week
      assertTrue(fromCal.getTimeInMillis() < toCal.getTimeInMillis());
      
      // Adding seven days past day 358 can run into the next year, so the expected day of year
      // wraps. For example, day 362 of a 365-day year expects 362 - 365 + 7 = 4.
      if( fromCal.get(Calendar.DAY_OF_YEAR) < 359 ){
         // new day of year for next time to run
         assertEquals(toCal.get(Calendar.DAY_OF_YEAR), fromCal.get(Calendar.DAY_OF_YEAR) + 7);
      }
      else {
         // check for leap year
         if( fromCal.isLeapYear(fromCal.get(Calendar.YEAR)) ){
            assertEquals(toCal.get(Calendar.DAY_OF_YEAR), fromCal.get(Calendar.DAY_OF_YEAR) - 366 + 7);
         }
         else {
            assertEquals(toCal.get(Calendar.DAY_OF_YEAR), fromCal.get(Calendar.DAY_OF_YEAR) - 365 + 7);
         }
      }
      
      compare(toCal, DaysOfWeek.FRI, 10, 0, 0, 0);
   }
  
   @Test
   public void testGetNextTime5()
   {
      // start at Sunday
      final Calendar fromCal = getPreviousCalendarDay(DaysOfWeek.SUN, 0);
            
      final Calendar toCal = Calendar.getInstance();
      toCal.setTimeInMillis(DailySchedule.calcNextRunTime(fromCal.getTimeInMillis(), new ArrayList<DaysOfWeek>() {
         {
            add(DaysOfWeek.FRI);
            // With several scheduled days, the earliest one after the start wins, here Friday
            // before Saturday.
            add(DaysOfWeek.SAT);
         }
      }, 10 * 60 * 60 * 1000)); // 10 hours after beginning of schedule (first schedule entry in test)

      assertTrue(fromCal.getTimeInMillis() < toCal.getTimeInMillis());
      compare(toCal, DaysOfWeek.FRI, 10, 0, 0, 0);
   }

   @Test
   public void testGetNextTime6()
   {
      // start at Wed
      final Calendar fromCal = getPreviousCalendarDay(DaysOfWeek.WED, 8);

      final Calendar toCal = Calendar.getInstance();
      toCal.setTimeInMillis(DailySchedule.calcNextRunTime(fromCal.getTimeInMillis(), new ArrayList<DaysOfWeek>() {
         {
            add(DaysOfWeek.MON);
            add(DaysOfWeek.TUES);
            add(DaysOfWeek.WED);
            add(DaysOfWeek.THUR);
            add(DaysOfWeek.FRI);
            add(DaysOfWeek.SAT);
            add(DaysOfWeek.SUN);
         }
      }, 10 * 60 * 60 * 1000)); // 10 hours after beginning of schedule (first schedule entry in test)

      assertTrue(fromCal.getTimeInMillis() < toCal.getTimeInMillis());
      // Starting at 08:00 with every day scheduled at 10:00 gives a run later on the same day.
      assertEquals("", fromCal.get(Calendar.DAY_OF_YEAR), toCal.get(Calendar.DAY_OF_YEAR));
      compare(toCal, DaysOfWeek.WED, 10, 0, 0, 0);
   }

   @Test
   public void testGetNextTime7()
   {
      // start at Wed
      final Calendar fromCal = getPreviousCalendarDay(DaysOfWeek.WED, 8);

      final Calendar toCal = Calendar.getInstance();
      toCal.setTimeInMillis(DailySchedule.calcNextRunTime(fromCal.getTimeInMillis(), new ArrayList<DaysOfWeek>() {
         {
            add(DaysOfWeek.WED);
            add(DaysOfWeek.THUR);
         }
      }, 8 * 60 * 60 * 1000)); // 8 hours after beginning of schedule (first schedule entry in test)

      assertTrue(fromCal.getTimeInMillis() < toCal.getTimeInMillis());
      // The start equals the scheduled time (Wednesday 08:00), so Wednesday is not used and the
      // next run falls on Thursday. A run time equal to the start is never returned. add() handles
      // a year rollover before the day-of-year comparison.
      fromCal.add(Calendar.DAY_OF_YEAR, 1);
      assertEquals("should be the next day", fromCal.get(Calendar.DAY_OF_YEAR), toCal.get(Calendar.DAY_OF_YEAR));
      compare(toCal, DaysOfWeek.THUR, 8, 0, 0, 0);
   }

   @Test
   public void testGetNextTime8()
   {
      // start at Wed
      final Calendar fromCal = getPreviousCalendarDay(DaysOfWeek.WED, 0); 

      final Calendar toCal = Calendar.getInstance();
      toCal.setTimeInMillis(DailySchedule.calcNextRunTime(fromCal.getTimeInMillis(), new ArrayList<DaysOfWeek>() {
         {
            add(DaysOfWeek.WED);
            add(DaysOfWeek.THUR);
         }
      }, 0 * 60 * 60 * 1000)); // beginning of schedule (first schedule entry in test)

      assertTrue(fromCal.getTimeInMillis() < toCal.getTimeInMillis());
      // A zero offset at a midnight start also skips the start instant itself and gives Thursday
      // 00:00.
      fromCal.add(Calendar.DAY_OF_YEAR, 1); // check for the next day
      assertEquals("should be the next day", fromCal.get(Calendar.DAY_OF_YEAR), toCal.get(Calendar.DAY_OF_YEAR));
      compare(toCal, DaysOfWeek.THUR, 0, 0, 0, 0);
   }

   @Test
   public void testGetNextTime9()
   {
      // start at Sunday
      final Calendar fromCal = getPreviousCalendarDay(DaysOfWeek.SUN, 0);

      final Calendar toCal = Calendar.getInstance();
      toCal.setTimeInMillis(DailySchedule.calcNextRunTime(fromCal.getTimeInMillis(), new ArrayList<DaysOfWeek>() {
         {
            add(DaysOfWeek.FRI);
         }
      }, 15 * 60 * 60 * 1000)); // 15 hours after beginning of schedule (first schedule entry in test)

      assertTrue("should be after the starting sunday", fromCal.getTimeInMillis() < toCal.getTimeInMillis());
      compare(toCal, DaysOfWeek.FRI, 15, 0, 0, 0);
   }

   @Test
   public void testGetNextTime10()
   {
      // start at Sunday
      final Calendar fromCal = getPreviousCalendarDay(DaysOfWeek.SUN, 0);
      // Non-zero minutes, seconds and milliseconds on the start must still yield exactly
      // 15:00:00.000. The result follows from the scheduled day plus the offset, not from the
      // start time.
      fromCal.set(Calendar.HOUR_OF_DAY, 2);
      fromCal.set(Calendar.MINUTE, 22);
      fromCal.set(Calendar.SECOND, 55);
      fromCal.set(Calendar.MILLISECOND, 200);
      final Calendar toCal = Calendar.getInstance();
      toCal.setTimeInMillis(DailySchedule.calcNextRunTime(fromCal.getTimeInMillis(), new ArrayList<DaysOfWeek>() {
         {
            add(DaysOfWeek.FRI);
         }
      }, 15 * 60 * 60 * 1000)); // 15 hours after beginning of schedule (first schedule entry in test)

      assertTrue("should be after the starting sunday", fromCal.getTimeInMillis() < toCal.getTimeInMillis());
      compare(toCal, DaysOfWeek.FRI, 15, 0, 0, 0);
   }
}
