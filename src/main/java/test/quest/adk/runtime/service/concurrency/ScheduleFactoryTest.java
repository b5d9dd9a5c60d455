/*
 * Tests the interval schedules that the schedule factory builds: a named custom interval, hourly,
 * twice daily and weekly. Each case starts a schedule in the future and checks its start, end,
 * interval, name and resubmit flag. It also checks that the schedule is not yet due, and that
 * scheduleFired moves the next run time forward by exactly one interval. Factory methods called
 * without an end time give an end of Long.MAX_VALUE.
 */
package test.quest.adk.runtime.service.concurrency;

import com.raldaro.adk.runtime.service.concurrency.IntervalSchedule;
import com.raldaro.adk.runtime.service.concurrency.Schedule;
import com.raldaro.adk.runtime.service.concurrency.ScheduleFactory;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class ScheduleFactoryTest extends MockBaseClass {

	@Test
	public void testScheduleInterval() {
		// Starting 100000 ms ahead keeps isTimeToRun(now) false at the checks below.
		long tStart = System.currentTimeMillis() + 100000L;
		long tInterval = 9;
		String tName = "TestInterval";

		// Four-argument form: start, interval, a third long, then the name.
		IntervalSchedule tSchedule = ScheduleFactory.createIntervalSchedule(tStart, tInterval, 1L, tName);
		assertEquals(tStart, tSchedule.getNextRunTime());
		assertEquals(tInterval, tSchedule.getInterval());
		assertEquals(tName, tSchedule.getName());
		assertEquals(true, tSchedule.shouldResubmit());
		assertEquals(false, tSchedule.isTimeToRun(System.currentTimeMillis()));

		tSchedule.scheduleFired();
		// One firing moves the next run by exactly the interval: tStart + 9.
		assertEquals(tStart + tInterval, tSchedule.getNextRunTime());

		// The end is 100001 ms after the start, set through the overload that takes the name
		// before the end time.
		long tEnd = tStart + 100001;
		// Only used to state the expected resubmit flag: !false is true.
		boolean tRunOnce = false;
		tSchedule = ScheduleFactory.createIntervalSchedule(tStart, tInterval, tName, tEnd);
		assertEquals(tStart, tSchedule.getNextRunTime());
		assertEquals(tEnd, tSchedule.getEndTime());
		assertEquals(tInterval, tSchedule.getInterval());
		assertEquals(tName, tSchedule.getName());
		assertEquals((!tRunOnce), tSchedule.shouldResubmit());
		assertEquals(false, tSchedule.isTimeToRun(System.currentTimeMillis()));

		// Setting an end time does not change how a firing advances the next run.
		tSchedule.scheduleFired();
		assertEquals(tStart + tInterval, tSchedule.getNextRunTime());

	}

	@Test
	public void testScheduleHourly() {
		// 3600000 ms is one hour, so the schedule is not yet due.
		long tStart = System.currentTimeMillis() + 3600000L;
		// The end is two hours after the start.
		long tEnd = tStart + 3600000L + 3600000L;

		Schedule tSchedule = ScheduleFactory.createHourlySchedule(tStart);
		assertEquals(tStart, tSchedule.getNextRunTime());
		assertEquals(Long.MAX_VALUE, tSchedule.getEndTime());
		// The hourly factory returns a plain Schedule, so it is cast to read the interval; another
		// schedule type would throw ClassCastException here.
		assertEquals(3600000L, ((IntervalSchedule) tSchedule).getInterval());
		assertEquals("Hourly", tSchedule.getName());
		assertEquals(true, tSchedule.shouldResubmit());
		assertEquals(false, tSchedule.isTimeToRun(System.currentTimeMillis()));

		tSchedule.scheduleFired();
		// An hourly firing advances the next run by 3600000 ms.
		assertEquals(tStart + 3600000L, tSchedule.getNextRunTime());

		tSchedule = ScheduleFactory.createHourlySchedule(tStart, tEnd);
		assertEquals(tStart, tSchedule.getNextRunTime());
		assertEquals(tEnd, tSchedule.getEndTime());
		assertEquals(3600000L, ((IntervalSchedule) tSchedule).getInterval());
		assertEquals("Hourly", tSchedule.getName());
		assertEquals(true, tSchedule.shouldResubmit());
		assertEquals(false, tSchedule.isTimeToRun(System.currentTimeMillis()));

		tSchedule.scheduleFired();
		assertEquals(tStart + 3600000L, tSchedule.getNextRunTime());
	}

	@Test
	public void testScheduleTwiceDaily() {
		long tStart = System.currentTimeMillis() + 3600000L;
		// 86400000 ms is one day, so the end falls one day and one hour after the start.
		long tEnd = tStart + (86400000L + 3600000L);

		IntervalSchedule tSchedule = ScheduleFactory.createTwiceDailySchedule(tStart);
		assertEquals(tStart, tSchedule.getNextRunTime());
		assertEquals(Long.MAX_VALUE, tSchedule.getEndTime());
		// 43200000 ms is twelve hours.
		assertEquals(43200000L, tSchedule.getInterval());
		assertEquals("TwiceDaily", tSchedule.getName());
		assertEquals(true, tSchedule.shouldResubmit());
		assertEquals(false, tSchedule.isTimeToRun(System.currentTimeMillis()));

		tSchedule.scheduleFired();
		assertEquals(tStart + 43200000L, tSchedule.getNextRunTime());

		tSchedule = ScheduleFactory.createTwiceDailySchedule(tStart, tEnd);
		assertEquals(tStart, tSchedule.getNextRunTime());
		assertEquals(tEnd, tSchedule.getEndTime());
		assertEquals(43200000L, tSchedule.getInterval());
		assertEquals("TwiceDaily", tSchedule.getName());
		assertEquals(true, tSchedule.shouldResubmit());
		assertEquals(false, tSchedule.isTimeToRun(System.currentTimeMillis()));

		tSchedule.scheduleFired();
		assertEquals(tStart + 43200000L, tSchedule.getNextRunTime());
	}

	@Test
	public void testScheduleWeekly() {
		long tStart = System.currentTimeMillis() + 3600000L;
		// 604800000 ms is seven days, so the end falls one week and one hour after the start.
		long tEnd = tStart + (604800000L + 3600000L);

		IntervalSchedule tSchedule = ScheduleFactory.createWeeklySchedule(tStart);
		assertEquals(tStart, tSchedule.getNextRunTime());
		assertEquals(Long.MAX_VALUE, tSchedule.getEndTime());
		assertEquals(604800000L, tSchedule.getInterval());
		assertEquals("Weekly", tSchedule.getName());
		assertEquals(true, tSchedule.shouldResubmit());
		assertEquals(false, tSchedule.isTimeToRun(System.currentTimeMillis()));

		tSchedule.scheduleFired();
		// A weekly firing advances the next run by seven days.
		assertEquals(tStart + 604800000L, tSchedule.getNextRunTime());

		tSchedule = ScheduleFactory.createWeeklySchedule(tStart, tEnd);
		assertEquals(tStart, tSchedule.getNextRunTime());
		assertEquals(tEnd, tSchedule.getEndTime());
		assertEquals(604800000L, tSchedule.getInterval());
		assertEquals("Weekly", tSchedule.getName());
		assertEquals(true, tSchedule.shouldResubmit());
		assertEquals(false, tSchedule.isTimeToRun(System.currentTimeMillis()));

		tSchedule.scheduleFired();
		assertEquals(tStart + 604800000L, tSchedule.getNextRunTime());
	}

}
