package com.raldaro.adk.runtime.service.concurrency;

import com.raldaro.adk.configuration.component.DaysOfWeek;
import com.raldaro.adk.util.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 *
 * Daily Schedules, where the same job is run at the same time, every day, at a given time (of day).
 *
 */
public class DailySchedule extends AbstractSchedule
{
	/**
	 * Millis after midnight. It is written into Calendar.MILLISECOND, and the lenient Calendar
	 * carries it over into hours and minutes.
	 */
	private long timeOfDay;
	private List<DaysOfWeek> sortedDays;

	public DailySchedule(String pName, long pTimeOfDay, List<DaysOfWeek> daysOfTheWeek)
	{
		super(pName);
		timeOfDay = pTimeOfDay;
		// Copies the caller's list so sorting doesn't change it. Sorting only affects toString,
		// because matching uses contains.
		sortedDays = new ArrayList<DaysOfWeek>();
		sortedDays.addAll(daysOfTheWeek);
		Collections.sort(sortedDays);

		//daily schedules start from the time they are first added,
		//so the initial run time is calculated from the current time
		super.setNextRunTime(calcNextRunTime(System.currentTimeMillis()));

	}

	/**
	 * Overrides the superclass and does nothing. setFirstRunTime also lands here, so it has no
	 * effect on a daily schedule.
	 */
	public void setNextRunTime(long time)
	{
		//do nothing on external requests to change the time - just set it in the constructor (above)
	}

	@Override
	protected long calcNextRunTime(long prevTime)
	{
		return calcNextRunTime(prevTime, sortedDays, timeOfDay);
	}

	@Override
	public String toString()
	{
		return super.toString("DailySchedule[" + TimeUtils.toTimeOfDay(timeOfDay)) +
		       "," + sortedDays + "]";
	}

    /*
    Returns the start time of the run that is active at 'currentTime', or -1 if none is.
    A run started on the previous day may still be active, so if the duration reaches past midnight
    and the previous day is among the configured days, the previous day's start is checked.
    Otherwise today must be among the configured days, and 'currentTime' must lie within
    [start time, start time + duration).
     */
	public static long getStartTimeInMillisIfActive(long currentTime, long duration, List<DaysOfWeek> days,
	                                                long timeOfDay)
	{
		Calendar dateTime = Calendar.getInstance();
		dateTime.setTimeInMillis(currentTime);
		DaysOfWeek day = DaysOfWeek.getDayFromCalendarPos(dateTime.get(Calendar.DAY_OF_WEEK));
		// Catches a run started yesterday that spans midnight. Example: timeOfDay 22:00
		// (79,200,000) plus duration 4h (14,400,000), minus one day, gives 7,200,000 (02:00), so
		// at 01:00 yesterday's run can still be active.
		if (timeOfDay + duration - TimeUtils.DAY_MS > TimeUtils.getTimeOfDay(dateTime)) //previous day will still maybe be running in a corner case
		{//Start the iteration on previous day from the time specified
			Calendar startYesterday = (Calendar) dateTime.clone();
			startYesterday.add(Calendar.DAY_OF_YEAR, -1);
			day = DaysOfWeek.getDayFromCalendarPos(startYesterday.get(Calendar.DAY_OF_WEEK));
			if (days.contains(day))
			{
				dateTime = startYesterday;
			}
		}
		// Days are matched by day of week only.
		if (days.contains(day))
		{
			Calendar confDateTime = (Calendar) dateTime.clone();
			confDateTime.set(Calendar.HOUR_OF_DAY, 0);
			confDateTime.set(Calendar.MINUTE, 0);
			confDateTime.set(Calendar.SECOND, 0);
			confDateTime.set(Calendar.MILLISECOND, (int) timeOfDay);
			long confDateTimeMillis = confDateTime.getTimeInMillis();
			//if start time is still in the future, provide a -1;
			if (currentTime < confDateTimeMillis)
			{
				return -1;
			}
			// The window is half-open: at exactly start + duration the run is no longer active.
			if (confDateTimeMillis <= currentTime && currentTime < confDateTimeMillis + duration) //currentTime is within configured timeframe
			{
				return confDateTimeMillis; //start time in millis is returned
			}
		}
		return -1;
	}

	/**
	 * Returns the next time a daily schedule should run.
	 * @param  prevTime most recent time for a task to have been run, or 0 to start from the current day.
	 * @param days list of days the task is configured to run
	 * @param timeOfDay configured time of day (in millis) to start the task
	 * @return the first time on a configured day, at the configured time of day, that is later than prevTime
	 */
	public static long calcNextRunTime(long prevTime, List<DaysOfWeek> days, long timeOfDay)
	{
		Calendar dateTime = Calendar.getInstance();
		// 0 means begin from the start of today rather than from a previous run.
		if (prevTime == 0)
		{
			dateTime.setTimeInMillis(TimeUtils.dayStartTime(System.currentTimeMillis()));
		}
		else
		{
			dateTime.setTimeInMillis(prevTime);
		}
		dateTime.set(Calendar.HOUR_OF_DAY, 0);
		dateTime.set(Calendar.MINUTE, 0);
		dateTime.set(Calendar.SECOND, 0);
		dateTime.set(Calendar.MILLISECOND, (int) timeOfDay);
		// With prevTime 0, if today's slot has already passed, the search starts at tomorrow's
		// slot.
		if (prevTime == 0 && dateTime.getTimeInMillis() < System.currentTimeMillis())
		{
			dateTime.add(Calendar.DAY_OF_YEAR, 1);
		}

		// days must not be empty. With no configured day this loop never returns.
		while (true)
		{
			DaysOfWeek day = DaysOfWeek.getDayFromCalendarPos(dateTime.get(Calendar.DAY_OF_WEEK));
			if (days.contains(day))
			{
				// The comparison is strict, so a prevTime equal to a slot moves to the next
				// configured day. This lets scheduleFired advance by at least a day.
				if (prevTime < dateTime.getTimeInMillis())
				{
					return dateTime.getTimeInMillis();
				}
			}
			dateTime.add(Calendar.DAY_OF_YEAR, 1);
		}
	}


}
