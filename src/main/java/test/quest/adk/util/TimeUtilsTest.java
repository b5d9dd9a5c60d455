/*
 * Exercises the static TimeUtils helpers: formatting and parsing times, dates and durations, start
 * and end of an hour or day, rounding up to period ends, rewriting epoch-millisecond values inside
 * text, and computing the delay until the next aligned run. Most tests pin one fixed instant,
 * TEST_MS, and read the results back through the shared static CALENDAR. Every test that reads
 * CALENDAR sets it first, so test order does not matter. The expected strings and fields are local
 * times, so the results depend on the JVM default time zone and locale. The execution-delay test
 * rebuilds each expected delay with Calendar and compares it with calculateExecutionDelay across a
 * whole day of start times.
 */
package test.quest.adk.util;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.util.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * Tests the TimeUtils class.
 * 
 */
public class TimeUtilsTest extends MockBaseClass{

    /**
     * Shared by all tests and changed by them. Every reader calls setTimeInMillis just before
     * reading, so no test relies on a time left behind by another. Calendar.getInstance uses the
     * default zone, which is why the field checks below are in local time.
     */
    private static final Calendar CALENDAR = Calendar.getInstance();
    /**
     * In UTC this instant is 08:42:59.127, because 962354579 s is 11138 whole days plus 31379 s.
     * The 18:42 values expected below therefore hold only where the default zone is ten hours
     * ahead of UTC on that date.
     */
    private static final long TEST_MS = 962354579127L; // Friday June 30 2000 18:42:59.127

    @BeforeClass
    public static void setUpCalendar() {
        // Runs once before any test. The tests that read CALENDAR overwrite this time anyway.
        CALENDAR.setTimeInMillis(TEST_MS);

    }

    @Test
    public void testToTimeString() {
        // Expected to use a 24-hour clock with milliseconds and no date.
        String value = TimeUtils.toDeveloperTimeString(TEST_MS);
        assertEquals("toTimeString() returned wrong value:", "18:42:59.127", value);
    }

    @Test
    public void testToDateTimeString() {
        // Day first, then month, then a two-digit year, followed by the same time format as
        // toDeveloperTimeString.
        String value = TimeUtils.toDeveloperDateTimeString(TEST_MS);
        assertEquals("toDateString() returned wrong value:", "30/06/00 18:42:59.127", value);
    }

    @Test
    public void testToLocalisedDateTimeString() {
        // The expected text uses a 12-hour clock without seconds and an upper-case PM marker, so
        // it also depends on the default locale.
        String value = TimeUtils.toDateTimeString(TEST_MS);


        assertEquals("toDateString() returned wrong value:", "30/06/00 6:42 PM", value);


    }

    @Test
    public void testToDateString() {
        // Only the date part of the developer format, with no trailing time.
        String value = TimeUtils.toDeveloperDateOnlyString(TEST_MS);

        assertEquals("toDateString() returned wrong value:", "30/06/00", value);
    }

    @Test
    public void testFromDayString() {
        String name = "fromDayString()";
        // Parses a yyyyMMdd day string. Only the year, month and day are checked, not the time of
        // day.
        CALENDAR.setTimeInMillis(TimeUtils.fromDayString("20000630"));

        assertEquals(name + " returned wrong year value:", 2000, CALENDAR.get(Calendar.YEAR));
        // NB - January = 0
        assertEquals(name + " returned wrong month value:", 6, CALENDAR.get(Calendar.MONTH) + 1);
        assertEquals(name + " returned wrong day value:", 30, CALENDAR.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void testFromDateString() {
        String name = "fromDateString()";

        // A round trip of the developer date-time format must give back exactly TEST_MS,
        // milliseconds included.
        assertEquals(name + " returned wrong time:", TEST_MS, TimeUtils.fromDateTimeString("30/06/00 18:42:59.127"));
    }

    @Test
    public void testHourStartTime() {
        String name = "hourStartTime()";
        // Expected to zero the minutes, seconds and milliseconds and keep hour 18.
        CALENDAR.setTimeInMillis(TimeUtils.hourStartTime(TEST_MS));

        assertEquals(name + " returned wrong year value:", 2000, CALENDAR.get(Calendar.YEAR));
        // NB - January = 0
        assertEquals(name + " returned wrong month value:", 6, CALENDAR.get(Calendar.MONTH) + 1);
        assertEquals(name + " returned wrong day value:", 30, CALENDAR.get(Calendar.DAY_OF_MONTH));
        assertEquals(name + " returned wrong hour value:", 18, CALENDAR.get(Calendar.HOUR_OF_DAY));
        assertEquals(name + " returned wrong minute value:", 0, CALENDAR.get(Calendar.MINUTE));
        assertEquals(name + " returned wrong second value:", 0, CALENDAR.get(Calendar.SECOND));
        assertEquals(name + " returned wrong millis value:", 0, CALENDAR.get(Calendar.MILLISECOND));
    }

    @Test
    public void testHourEndTime() {
        String name = "hourEndTime()";
        // Expected to give the last millisecond of the hour, 18:59:59.999, not the first
        // millisecond of the next hour.
        CALENDAR.setTimeInMillis(TimeUtils.hourEndTime(TEST_MS));

        assertEquals(name + " returned wrong year value:", 2000, CALENDAR.get(Calendar.YEAR));
        // NB - January = 0
        assertEquals(name + " returned wrong month value:", 6, CALENDAR.get(Calendar.MONTH) + 1);
        assertEquals(name + " returned wrong day value:", 30, CALENDAR.get(Calendar.DAY_OF_MONTH));
        assertEquals(name + " returned wrong hour value:", 18, CALENDAR.get(Calendar.HOUR_OF_DAY));
        assertEquals(name + " returned wrong minute value:", 59, CALENDAR.get(Calendar.MINUTE));
        assertEquals(name + " returned wrong second value:", 59, CALENDAR.get(Calendar.SECOND));
        assertEquals(name + " returned wrong millis value:", 999, CALENDAR.get(Calendar.MILLISECOND));
    }

    @Test
    public void testDayStartTime() {
        String name = "dayStartTime()";
        // Expected to give local midnight at the start of the same day.
        CALENDAR.setTimeInMillis(TimeUtils.dayStartTime(TEST_MS));

        assertEquals(name + " returned wrong year value:", 2000, CALENDAR.get(Calendar.YEAR));
        // NB - January = 0
        assertEquals(name + " returned wrong month value:", 6, CALENDAR.get(Calendar.MONTH) + 1);
        assertEquals(name + " returned wrong day value:", 30, CALENDAR.get(Calendar.DAY_OF_MONTH));
        assertEquals(name + " returned wrong hour value:", 0, CALENDAR.get(Calendar.HOUR_OF_DAY));
        assertEquals(name + " returned wrong minute value:", 0, CALENDAR.get(Calendar.MINUTE));
        assertEquals(name + " returned wrong second value:", 0, CALENDAR.get(Calendar.SECOND));
        assertEquals(name + " returned wrong millis value:", 0, CALENDAR.get(Calendar.MILLISECOND));
    }

    @Test
    public void testDayEndTime() {
        String name = "dayEndTime()";
        // Expected to give the last millisecond of the local day, 23:59:59.999.
        CALENDAR.setTimeInMillis(TimeUtils.dayEndTime(TEST_MS));

        assertEquals(name + " returned wrong year value:", 2000, CALENDAR.get(Calendar.YEAR));
        // NB - January = 0
        assertEquals(name + " returned wrong month value:", 6, CALENDAR.get(Calendar.MONTH) + 1);
        assertEquals(name + " returned wrong day value:", 30, CALENDAR.get(Calendar.DAY_OF_MONTH));
        assertEquals(name + " returned wrong hour value:", 23, CALENDAR.get(Calendar.HOUR_OF_DAY));
        assertEquals(name + " returned wrong minute value:", 59, CALENDAR.get(Calendar.MINUTE));
        assertEquals(name + " returned wrong second value:", 59, CALENDAR.get(Calendar.SECOND));
        assertEquals(name + " returned wrong millis value:", 999, CALENDAR.get(Calendar.MILLISECOND));
    }

    @Test
    public void testGetHour() {
        // The hour on the local 24-hour clock, which matches the HOUR_OF_DAY used elsewhere in
        // these tests.
        assertEquals("getHour() returned wrong hour value:", 18, TimeUtils.getHour(TEST_MS));
    }

    /**
     * Tests the isDateTimeString method.
     * 
     */
    @Test
    public void testIsDateTimeString() {
        // Each three-letter day abbreviation must be recognised before a "03 Dec" date, in both
        // lower and upper case.
        for (String day : new String[] { "sun", "mon", "tue", "wed", "thu", "fri", "sat" }) {
            assertTrue("failed to identify day [" + day + "]", TimeUtils.isDateTimeString("today is " + day + " 03 Dec"));
            assertTrue("failed to identify day [" + day.toUpperCase() + "]",
                TimeUtils.isDateTimeString("today is " + day.toUpperCase() + " 03 Dec"));
        }
        // Words that only contain a day abbreviation, such as mon inside daemon and monster or fri
        // inside frickin, must not count as a match.
        for (String day : new String[] { "daemon", "monster", "stuey", "frickin dog" }) {
            assertFalse("false positive on [" + day + "]", TimeUtils.isDateTimeString("a " + day + " ate my homework"));
        }

        // Both two-digit and four-digit years must be recognised.
        for (String date : new String[] { "03/12/62", "03/12/1962" }) {
            assertTrue("failed to identify date [" + date + "]",
                TimeUtils.isDateTimeString("a " + date + " ate my homework"));
        }

        // Both one-digit and two-digit hours must be recognised.
        for (String time : new String[] { "10:15:22", "1:29:00" }) {
            assertTrue("failed to identify time [" + time + "]",
                TimeUtils.isDateTimeString("a " + time + " ate my homework"));
        }

    }

    @Test
    public void testGetPrettyDuration() {
        // Passed as the second argument of toPrettyDuration to allow or suppress a milliseconds
        // part.
        final boolean ALLOW_MS = true;
        final boolean DONT_ALLOW_MS = false;

        // A zero duration renders as "0 ms" rather than an empty string.
        assertEquals("toPrettyDuration failed:", "0 ms", TimeUtils.toPrettyDuration(0, ALLOW_MS));
        assertEquals("toPrettyDuration failed:", "1 day", TimeUtils.toPrettyDuration(TimeUtils.getDuration(1, 0, 0, 0, 0),
            ALLOW_MS));
        assertEquals("toPrettyDuration failed:", "3 days", TimeUtils.toPrettyDuration(TimeUtils.getDuration(3, 0, 0, 0, 0),
            ALLOW_MS));
        assertEquals("toPrettyDuration failed:", "34 days", TimeUtils.toPrettyDuration(TimeUtils
         .getDuration(34, 0, 0, 0, 0), ALLOW_MS));
        // Only the largest nonzero unit is shown, plus the next smaller unit if that unit is
        // nonzero. For getDuration(3, 0, 0, 0, 10) the days are 3 and the hours are 0, so the
        // output stops at "3 days" and the 10 ms is dropped.
        assertEquals("toPrettyDuration failed:", "3 days", TimeUtils.toPrettyDuration(TimeUtils
         .getDuration(3, 0, 0, 0, 10), ALLOW_MS));
        assertEquals("toPrettyDuration failed:", "3 days", TimeUtils.toPrettyDuration(TimeUtils
         .getDuration(3, 0, 0, 10, 0), ALLOW_MS));
        assertEquals("toPrettyDuration failed:", "3 days", TimeUtils.toPrettyDuration(TimeUtils
         .getDuration(3, 0, 10, 0, 0), ALLOW_MS));
        assertEquals("toPrettyDuration failed:", "3 days 2 hours", TimeUtils.toPrettyDuration(TimeUtils.getDuration(3, 2, 0,
         0, 0), ALLOW_MS));
        assertEquals("toPrettyDuration failed:", "3 days 1 hour", TimeUtils.toPrettyDuration(TimeUtils
         .getDuration(3, 1, 0, 0, 0), ALLOW_MS));
        // All five units are 1, but only days and hours appear, in singular form.
        assertEquals("toPrettyDuration failed:", "1 day 1 hour", TimeUtils.toPrettyDuration(TimeUtils
         .getDuration(1, 1, 1, 1, 1), ALLOW_MS));
        // The 7 minutes, 8 seconds and 9 ms fall below the two units shown, so they are left out.
        assertEquals("toPrettyDuration failed:", "5 days 6 hours", TimeUtils.toPrettyDuration(TimeUtils.getDuration(5, 6, 7,
         8, 9), ALLOW_MS));
        assertEquals("toPrettyDuration failed:", "1 hour", TimeUtils.toPrettyDuration(TimeUtils.getDuration(0, 1, 0, 0, 0),
            ALLOW_MS));
        assertEquals("toPrettyDuration failed:", "5 hours", TimeUtils.toPrettyDuration(TimeUtils.getDuration(0, 5, 0, 0, 0),
            ALLOW_MS));
        assertEquals("toPrettyDuration failed:", "23 hours", TimeUtils.toPrettyDuration(TimeUtils.getDuration(0, 23, 0, 0, 0),
            ALLOW_MS));
        assertEquals("toPrettyDuration failed:", "5 hours 1 min", TimeUtils.toPrettyDuration(TimeUtils.getDuration(0, 5, 1,
         0, 0), ALLOW_MS));
        assertEquals("toPrettyDuration failed:", "5 hours 4 mins", TimeUtils.toPrettyDuration(TimeUtils.getDuration(0, 5, 4,
         0, 0), ALLOW_MS));
        assertEquals("toPrettyDuration failed:", "5 hours 4 mins", TimeUtils.toPrettyDuration(TimeUtils.getDuration(0, 5, 4,
         6, 0), ALLOW_MS));
        // The minutes are zero, so the 4 seconds after them are not shown.
        assertEquals("toPrettyDuration failed:", "5 hours", TimeUtils.toPrettyDuration(TimeUtils.getDuration(0, 5, 0, 4, 0),
            ALLOW_MS));
        assertEquals("toPrettyDuration failed:", "5 hours", TimeUtils.toPrettyDuration(TimeUtils.getDuration(0, 5, 0, 0, 5),
            ALLOW_MS));
        assertEquals("toPrettyDuration failed:", "1 min", TimeUtils.toPrettyDuration(TimeUtils.getDuration(0, 0, 1, 0, 0),
            ALLOW_MS));
        assertEquals("toPrettyDuration failed:", "5 mins", TimeUtils.toPrettyDuration(TimeUtils.getDuration(0, 0, 5, 0, 0),
            ALLOW_MS));
        assertEquals("toPrettyDuration failed:", "56 mins",
            TimeUtils.toPrettyDuration(TimeUtils.getDuration(0, 0, 56, 0, 0), ALLOW_MS));
        assertEquals("toPrettyDuration failed:", "5 mins 1 sec", TimeUtils.toPrettyDuration(TimeUtils.getDuration(0, 0, 5,
         1, 0), ALLOW_MS));
        assertEquals("toPrettyDuration failed:", "1 min 5 secs", TimeUtils.toPrettyDuration(TimeUtils
         .getDuration(0, 0, 1, 5, 0), ALLOW_MS));
        assertEquals("toPrettyDuration failed:", "5 mins 4 secs", TimeUtils.toPrettyDuration(TimeUtils.getDuration(0, 0, 5,
         4, 0), ALLOW_MS));
        assertEquals("toPrettyDuration failed:", "5 mins 4 secs", TimeUtils.toPrettyDuration(TimeUtils.getDuration(0, 0, 5,
         4, 3), ALLOW_MS));
        assertEquals("toPrettyDuration failed:", "1 sec", TimeUtils
            .toPrettyDuration(TimeUtils.getDuration(0, 0, 0, 1, 0), ALLOW_MS));
        assertEquals("toPrettyDuration failed:", "5 secs", TimeUtils.toPrettyDuration(TimeUtils
         .getDuration(0, 0, 0, 5, 0), ALLOW_MS));
        assertEquals("toPrettyDuration failed:", "45 secs", TimeUtils.toPrettyDuration(TimeUtils.getDuration(0, 0, 0, 45, 0),
            ALLOW_MS));
        // When milliseconds are allowed, they can follow seconds as the second unit.
        assertEquals("toPrettyDuration failed:", "1 sec 1 ms", TimeUtils
         .toPrettyDuration(TimeUtils.getDuration(0, 0, 0, 1, 1), ALLOW_MS));
        assertEquals("toPrettyDuration failed:", "5 secs 6 ms", TimeUtils.toPrettyDuration(TimeUtils
         .getDuration(0, 0, 0, 5, 6), ALLOW_MS));
        assertEquals("toPrettyDuration failed:", "1 ms", TimeUtils
            .toPrettyDuration(TimeUtils.getDuration(0, 0, 0, 0, 1), ALLOW_MS));
        assertEquals("toPrettyDuration failed:", "7 ms", TimeUtils
            .toPrettyDuration(TimeUtils.getDuration(0, 0, 0, 0, 7), ALLOW_MS));
        assertEquals("toPrettyDuration failed:", "765 ms", TimeUtils.toPrettyDuration(TimeUtils.getDuration(0, 0, 0, 0, 765),
            ALLOW_MS));

        // Even with milliseconds suppressed, a duration under one second still renders in ms.
        assertEquals("toPrettyDuration failed:", "1 ms", TimeUtils.toPrettyDuration(TimeUtils.getDuration(0, 0, 0, 0, 1),
            DONT_ALLOW_MS));
        assertEquals("toPrettyDuration failed:", "765 ms", TimeUtils.toPrettyDuration(TimeUtils.getDuration(0, 0, 0, 0, 765),
            DONT_ALLOW_MS));

        assertEquals("toPrettyDuration failed:", "4 secs", TimeUtils.toPrettyDuration(
            TimeUtils.getDuration(0, 0, 0, 4, 0), DONT_ALLOW_MS));
        // The 50 ms are dropped here, although seconds is the smallest unit shown.
        assertEquals("toPrettyDuration failed:", "4 secs", TimeUtils.toPrettyDuration(
            TimeUtils.getDuration(0, 0, 0, 4, 50), DONT_ALLOW_MS));
        assertEquals("toPrettyDuration failed:", "4 mins", TimeUtils.toPrettyDuration(
            TimeUtils.getDuration(0, 0, 4, 0, 50), DONT_ALLOW_MS));
        assertEquals("toPrettyDuration failed:", "4 mins 32 secs", TimeUtils.toPrettyDuration(TimeUtils.getDuration(0, 0, 4,
         32, 50), DONT_ALLOW_MS));
        assertEquals("toPrettyDuration failed:", "4 hours", TimeUtils.toPrettyDuration(TimeUtils.getDuration(0, 4, 0, 0, 50),
            DONT_ALLOW_MS));
    }

    @Test
    public void testFromISO8601String() throws Exception {

        // The base time is 02:07:42.127. Each period end below is the next multiple of the period,
        // counted from local midnight.
        long time = TimeUtils.fromISO8601String("2008-06-18T02:07:42.127");

        // upround
        assertEquals("Incorrect 5 minute end time:", TimeUtils.fromISO8601String("2008-06-18T02:10:00.00"), TimeUtils
         .getPeriodEndTime(time, 300000));
        // 15 minutes: 02:07 rounds up to 02:15.
        assertEquals("Incorrect 15 minute end time:", TimeUtils.fromISO8601String("2008-06-18T02:15:00.00"), TimeUtils
         .getPeriodEndTime(time, 900000));
        assertEquals("Incorrect 1 hour end time:", TimeUtils.fromISO8601String("2008-06-18T03:00:00.00"), TimeUtils
         .getPeriodEndTime(time, 3600000));
        // 6 hours: 02:07 rounds up to the 06:00 boundary, which shows that periods are counted
        // from the start of the day.
        assertEquals("Incorrect 6 hour end time:", TimeUtils.fromISO8601String("2008-06-18T06:00:00.00"), TimeUtils
         .getPeriodEndTime(time, 21600000));
        assertEquals("Incorrect 12 hour end time:", TimeUtils.fromISO8601String("2008-06-18T12:00:00.00"), TimeUtils
         .getPeriodEndTime(time, 43200000));
        // 24 hours: the end is the next local midnight, on the following date.
        assertEquals("Incorrect 24 hour end time:", TimeUtils.fromISO8601String("2008-06-19T00:00:00.00"), TimeUtils
         .getPeriodEndTime(time, 86400000));

    }

    @Test
    public void testShallowWait() {
        // This test takes about ten seconds of wall-clock time. The wait must land strictly within
        // 100 ms either side of 10000 ms.
        long start = System.currentTimeMillis();
        TimeUtils.shallowWait(10000L);
        long end = System.currentTimeMillis();

        assertTrue("shallowWait waited for the wrong amount of time", end > (start + 10000L) - 100);
        assertTrue("shallowWait waited for the wrong amount of time", end < (start + 10000L) + 100);
    }

    @Test
    public void testReplaceTimes() {
        // Null returns null and an empty string returns an empty string.
        assertEquals("replaceTimes failed : ", null, TimeUtils.replaceTimes(null));
        assertEquals("replaceTimes failed : ", "", TimeUtils.replaceTimes(""));
        assertEquals("replaceTimes failed : ", "=\"0\"", TimeUtils.replaceTimes("=\"0\""));
        assertEquals("replaceTimes failed : ", "=\"01\"", TimeUtils.replaceTimes("=\"01\""));
        assertEquals("replaceTimes failed : ", "=\"012\"", TimeUtils.replaceTimes("=\"012\""));
        assertEquals("replaceTimes failed : ", "=\"0123\"", TimeUtils.replaceTimes("=\"0123\""));
        assertEquals("replaceTimes failed : ", "=\"01234\"", TimeUtils.replaceTimes("=\"01234\""));
        assertEquals("replaceTimes failed : ", "=\"012345\"", TimeUtils.replaceTimes("=\"012345\""));
        assertEquals("replaceTimes failed : ", "=\"0123456\"", TimeUtils.replaceTimes("=\"0123456\""));
        assertEquals("replaceTimes failed : ", "=\"01234567\"", TimeUtils.replaceTimes("=\"01234567\""));
        assertEquals("replaceTimes failed : ", "=\"012345678\"", TimeUtils.replaceTimes("=\"012345678\""));
        assertEquals("replaceTimes failed : ", "=\"0123456789\"", TimeUtils.replaceTimes("=\"0123456789\""));
        assertEquals("replaceTimes failed : ", "=\"01234567890\"", TimeUtils.replaceTimes("=\"01234567890\""));
        assertEquals("replaceTimes failed : ", "=\"012345678901\"", TimeUtils.replaceTimes("=\"012345678901\""));
        // A 13-digit quoted value, leading zero included, is read as 123456789012 ms and rewritten
        // in the developer format. In UTC that instant is 21:33:09.012 on 29/11/73, so the
        // expected text is again a local rendering.
        assertEquals("replaceTimes failed : ", "=\"30/11/73 08:33:09.012\"", TimeUtils.replaceTimes("=\"0123456789012\""));

        // Both 13-digit attribute values are converted, and the non-numeric name attribute stays
        // unchanged.
        assertEquals("replaceTimes failed : ",
            "<customer-object-status action=\"SET\" endTime=\"22/07/09 10:45:04.711\" name=\"dbhost01_instance\" startTime=\"16/07/09 13:53:32.520\">",
            TimeUtils.replaceTimes("<customer-object-status action=\"SET\" endTime=\"1248223504711\" name=\"dbhost01_instance\" startTime=\"1247716412520\">"));

    }


    @Test
    public void testReplaceTimes2() {
        // The second argument lists the attribute names to convert. Only endTime is listed, so
        // startTime keeps its raw milliseconds.
        assertEquals("replaceTimes failed : ",
            "<customer-object-status action=\"SET\" endTime=\"22/07/09 10:45:04.711\" startTime=\"1247716412520\">",
            TimeUtils.replaceTimes("<customer-object-status action=\"SET\" endTime=\"1248223504711\" startTime=\"1247716412520\">",
                new ArrayList<String>() {
                    {
                        // An anonymous ArrayList subclass whose instance initialiser adds one
                        // element, building the list inline.
                        add("endTime");
                    }
                }, null));

        // The third argument lists the element names whose text content is converted.
        assertEquals("replaceTimes failed : ", "<v>22/07/09 10:45:04.711</v>", TimeUtils.replaceTimes("<v>1248223504711</v>",
            null, new ArrayList<String>() {
                {
                    add("v");
                }
            }));

        // Element names are matched case-sensitively: "V" does not match <v>, so the value stays
        // raw.
        assertEquals("replaceTimes failed : ", "<v>1248223504711</v>", TimeUtils.replaceTimes("<v>1248223504711</v>", null,
            new ArrayList<String>() {
                {
                    add("V");
                }
            }));

    }

    @Test
    public void testTimeOfDay() {
        // The argument is milliseconds since midnight, rendered on a 12-hour clock with a
        // lower-case am or pm. Zero is 12:00 am.
        assertEquals("toTimeOfDay failed : ", "12:00 am", TimeUtils.toTimeOfDay(0));
        assertEquals("toTimeOfDay failed : ", "12:01 am", TimeUtils.toTimeOfDay(60000));
        // 60 * 59000 is 3,540,000 ms, which is 59 minutes.
        assertEquals("toTimeOfDay failed : ", "12:59 am", TimeUtils.toTimeOfDay((60 * 59000)));
        assertEquals("toTimeOfDay failed : ", "1:00 am", TimeUtils.toTimeOfDay((60 * 60000)));
        assertEquals("toTimeOfDay failed : ", "1:01 am", TimeUtils.toTimeOfDay((60 * 60000) + 60000));
        assertEquals("toTimeOfDay failed : ", "1:59 am", TimeUtils.toTimeOfDay((1000 * 60 * 60 * 2) - 1000 * 60));
        assertEquals("toTimeOfDay failed : ", "11:59 am", TimeUtils.toTimeOfDay((1000 * 60 * 60 * 12) - 1000 * 60));
        // Noon renders as 12:00 pm, not 0:00 pm.
        assertEquals("toTimeOfDay failed : ", "12:00 pm", TimeUtils.toTimeOfDay((1000 * 60 * 60 * 12)));
        assertEquals("toTimeOfDay failed : ", "12:01 pm", TimeUtils.toTimeOfDay((1000 * 60 * 60 * 12) + 1000 * 60));
        assertEquals("toTimeOfDay failed : ", "11:59 pm", TimeUtils.toTimeOfDay((1000 * 60 * 60 * 24) - 1000 * 60));
        // A full 24 hours wraps back to 12:00 am.
        assertEquals("toTimeOfDay failed : ", "12:00 am", TimeUtils.toTimeOfDay((1000 * 60 * 60 * 24)));
    }

    @Test
    public void testCalculateExecutionDelay() {

        // Times 200 to 224 hours after the epoch. Each one lies exactly on a UTC hour, so the
        // exact-boundary branches are exercised.
        for (int time = 200; time < 225; time++) {
            checkCalculateExecutionDelay(time * 3600000L);
        }

        // check every second over a whole day, starting 24 hours ago
        long time = System.currentTimeMillis() - 86400000L;
        // This covers 86400 start times, and each runs about 80 delay checks, so the test is slow.
        for (int hour = 0; hour < 24; hour++) {
            for (int minute = 0; minute < 60; minute++) {
                for (int second = 0; second < 60; second++) {
                    // The long literals keep each product in long arithmetic.
                    checkCalculateExecutionDelay(time + hour * 3600000L + minute * 60000L + second * 1000L);
                }
            }
        }

        // check with the current time
        checkCalculateExecutionDelay(System.currentTimeMillis());

    }

    /**
     * Builds the expected delay from now for a daily run, for every count of 1 to 23 hours and for
     * every count of 1 to 58 minutes, and checks each against calculateExecutionDelay.
     */
    private void checkCalculateExecutionDelay(long now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        // HOUR_OF_DAY is set after HOUR, so Calendar resolves the hour from HOUR_OF_DAY and the
        // result is local midnight whatever AM_PM holds.
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long startOfThisDay = calendar.getTimeInMillis();
        // Adding a calendar DATE instead of 86400000 ms lets the day's length follow the calendar,
        // so on a daylight-saving change it is 23 or 25 hours.
        calendar.add(Calendar.DATE, 1);
        long startOfNextDay = calendar.getTimeInMillis();
        long timeTilNextMidnight = startOfNextDay - now;

        calendar.setTimeInMillis(now);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Moves from the start of the current hour to the start of the next one. HOUR_OF_DAY rolls
        // over into the next day at 23:00.
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        long startOfNextHour = calendar.getTimeInMillis();
        long timeTilNextHour = startOfNextHour - now;

        // check for every day

        checkDelay("every day", TimeUtils.calculateExecutionDelay(now, 86400000L), timeTilNextMidnight, 60000L);

        // for every hour - divisors of 24 are aligned to the start of the day

        for (int hour = 1; hour < 24; hour++) {
            // Counts that divide 24 repeat at the same clock times each day, so they are aligned
            // to local midnight. For example, every 8 hours from 09:15 next runs at 16:00.
            if (hour != 1 && hour != 2 && hour != 3 && hour != 4 && hour != 6 && hour != 8 && hour != 12) {
                // Other counts are measured from the next whole hour, plus the remaining count
                // minus one hours.
                checkNotDivisible(now, timeTilNextHour, hour, 3600000L);
            } else {
                checkDivisible(now, startOfThisDay, hour, 3600000L);
            }
        }

        // The start of the current hour is the alignment base for minute counts that divide 60.
        long startOfHour = startOfNextHour - 3600000L;
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The time until the next whole minute. It equals a full 60000 ms when now is exactly on a
        // minute.
        long timeTilNextMinute = calendar.getTimeInMillis() + 60000L - now;

        // for every minute

        for (int minute = 1; minute < 59; minute++) {
            // These are the counts from 2 to 30 that divide 60. A count of 1 takes the other
            // branch, where the expected delay reduces to the time until the next minute.
            if (minute != 2 && minute != 3 && minute != 4 && minute != 5 && minute != 6 && minute != 10 && minute != 12
                && minute != 15 && minute != 20 && minute != 30) {
                // Minute counts that do not divide 60 are measured from the next whole minute.
                checkNotDivisible(now, timeTilNextMinute, minute, 60000L);
            } else {
                // Minute counts that divide 60 are aligned to the start of the current hour.
                checkDivisible(now, startOfHour, minute, 60000L);
            }
        }

    }

    /**
     * Expects the delay until the next multiple of number * unit after the given base. For minutes
     * the base passed in is the start of the hour. The tolerance is one second.
     */
    private void checkDivisible(long now, long startOfDay, int number, long unit) {
        String message = "every " + number + (unit == 3600000L ? " hour" : " minute");
        // An int times a long gives a long, so the interval cannot overflow.
        checkDelay(message, TimeUtils.calculateExecutionDelay(now, number * unit), timeTilNextBoundary(startOfDay, number
         * unit, now), 1000L);
    }

    /**
     * Steps forward from startTime by interval until it passes time. For a start at 00:00, an
     * interval of 8 h and a time of 09:15, the boundaries go 08:00 then 16:00, giving 6 h 45 m.
     * The loop does not end if interval is zero or negative.
     */
    private long timeTilNextBoundary(long startTime, long interval, long time) {
        long boundary = startTime;
        // Using <= means a time exactly on a boundary waits a full interval, not zero.
        while (boundary <= time) {
            boundary += interval;
        }
        return boundary - time;
    }

    /**
     * Expected delay for counts that do not divide the larger unit: the run goes to the next whole
     * unit, then on for number minus one more units.
     */
    private void checkNotDivisible(long now, long timeTilNextUnit, int number, long unit) {
        String message = "every " + number + (unit == 3600000L ? " hour" : " minute");
        // When now lies exactly on a unit boundary, the expected delay is the full interval.
        if (timeTilNextUnit == unit) {
            checkDelay(message, TimeUtils.calculateExecutionDelay(now, number * unit), number * unit, 1000L);
        } else {
            // For example, at 10:20:30 with a 7-minute interval, the time to the next minute is 30
            // s. The expected delay is 30 s + 6 × 60 s, which is 6 min 30 s.
            checkDelay(message, TimeUtils.calculateExecutionDelay(now, number * unit), timeTilNextUnit + (number - 1) * unit,
                1000L);
        }
    }

    /**
     * The comparison is strict, so the difference must be less than the accuracy. Both values are
     * shown through toPrettyDuration without milliseconds to make a failure readable.
     */
    private void checkDelay(String message, long delay, long expected, long accuracy) {
        assertTrue("calculateExecutionDelay failed for " + message + " (NOTE: fails at daylight saving changeover); got delay of "
         + TimeUtils.toPrettyDuration(delay, false) + "; expected " + TimeUtils.toPrettyDuration(expected, false), Math
         .abs(delay - expected) < accuracy);
    }

    /**
     * The checks use exact equality with no tolerance. 200 * 3600000L is 720,000,000 ms, a whole
     * UTC hour.
     */
    @Test
    public void testCalculateExecutionDelayMixedUnits() {
        // From a start on the hour, 30 hours and 90 minutes recur after their full length.
        assertEquals(30 * 3600000L, TimeUtils.calculateExecutionDelay(200 * 3600000L, 30 * 3600000L));
        // 90 minutes does not divide an hour, and the whole interval is expected from a start on
        // the hour.
        assertEquals(90 * 60000L, TimeUtils.calculateExecutionDelay(200 * 3600000L, 90 * 60000L));
    }

    @Test
    public void testFromPrettyDuration() throws ADKException {
        
        //different ways to write durations:
        assertEquals("fromPrettyDuration returned the wrong value : ", TimeUtils.getDuration(0, 0, 0, 0, 40),
            TimeUtils.fromPrettyDuration("40"));
        assertEquals("fromPrettyDuration returned the wrong value : ", TimeUtils.getDuration(0, 0, 0, 0, 10),
            TimeUtils.fromPrettyDuration("10ms"));
        // Unit words may be abbreviated or shortened: "mil" means milliseconds here.
        assertEquals("fromPrettyDuration returned the wrong value : ", TimeUtils.getDuration(0, 0, 0, 0, 55),
            TimeUtils.fromPrettyDuration("55 mil"));
        // Several parts separated by spaces are added together.
        assertEquals("fromPrettyDuration returned the wrong value : ", TimeUtils.getDuration(0, 0, 2, 0, 10),
            TimeUtils.fromPrettyDuration("2minu 10ms"));
        assertEquals("fromPrettyDuration returned the wrong value : ", TimeUtils.getDuration(0, 0, 7, 0, 0),
            TimeUtils.fromPrettyDuration("7 min"));
        // Leading whitespace is accepted, and hours may exceed 24 without being carried into days.
        assertEquals("fromPrettyDuration returned the wrong value : ", TimeUtils.getDuration(0, 123, 0, 0, 0),
            TimeUtils.fromPrettyDuration(" 123hour"));
        assertEquals("fromPrettyDuration returned the wrong value : ", TimeUtils.getDuration(0, 123, 0, 0, 0),
            TimeUtils.fromPrettyDuration(" 123h"));
        // A lone "m" means minutes, not milliseconds.
        assertEquals("fromPrettyDuration returned the wrong value : ", TimeUtils.getDuration(0, 0, 35, 0, 0),
            TimeUtils.fromPrettyDuration("35m"));
        assertEquals("fromPrettyDuration returned the wrong value : ", TimeUtils.getDuration(0, 0, 35, 17, 0),
            TimeUtils.fromPrettyDuration("35m 17s"));
        assertEquals("fromPrettyDuration returned the wrong value : ", TimeUtils.getDuration(0, 4, 35, 17, 0),
            TimeUtils.fromPrettyDuration("4h 35mi 17sec"));
        // Plural forms of the units are also accepted.
        assertEquals("fromPrettyDuration returned the wrong value : ", TimeUtils.getDuration(0, 4, 35, 17, 0),
            TimeUtils.fromPrettyDuration("4hrs 35mins 17secs"));
        assertEquals("fromPrettyDuration returned the wrong value : ", TimeUtils.getDuration(0, 4, 35, 17, 0),
            TimeUtils.fromPrettyDuration("4hr 35mi 17s"));
        assertEquals("fromPrettyDuration returned the wrong value : ", TimeUtils.getDuration(0, 4, 35, 17, 0),
            TimeUtils.fromPrettyDuration("4hour 35minu 17seco"));
    }

    @Test (expected = ADKException.class)
    public void testFromPrettyDuration2() throws ADKException {
        // A bare number followed by another part is rejected, although a bare number on its own is
        // accepted.
        TimeUtils.fromPrettyDuration("4 4hr");
    }
    
    @Test (expected = ADKException.class)
    public void testFromPrettyDuration3() throws ADKException {
        // An unknown unit letter is rejected with ADKException.
        TimeUtils.fromPrettyDuration(" 4r");
    }

}
