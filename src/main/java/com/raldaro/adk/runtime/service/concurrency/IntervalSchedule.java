package com.raldaro.adk.runtime.service.concurrency;

import com.raldaro.adk.util.TimeUtils;

import java.util.Calendar;

/**
 * Schedule based on regular time intervals
 */
public class IntervalSchedule extends AbstractSchedule
{
	private long    interval = 1000;
	/**
	 * Long.MAX_VALUE lets the schedule fire without a practical limit.
	 */
	private long	fireCount = Long.MAX_VALUE;

	/**
	 * create a new schedule that will attempt to fire every interval until
	 * explicitly canceled (via abort())
	 *
	 * @param name     for this schedule
	 * @param interval in ms
	 */
	public IntervalSchedule(String name,
	                        long interval)
	{
		super(name);
		setInterval(interval);
	}

	/**
	 * create a new schedule that will attempt to fire every interval for the
	 * specified number of times.  Note that it is possible that fireCount will be smaller than
	 * expected if there is a long interval between the scheduler checking for available schedules.
	 *
	 * @param name
	 * @param interval
	 * @param fireCount
	 */
	public IntervalSchedule(String name,
	                        long interval,
	                        long fireCount)
	{
		super(name);
		setInterval(interval);
		setFireCount(fireCount);
	}

	private void setInterval(long tInterval)
	{
		// The interval must be positive. The check runs only with assertions enabled, and hashCode
		// divides by the interval.
		assert (tInterval > 0) : "Schedule interval cannot be zero or negative";
		interval = tInterval;
	}

	private void setFireCount(long timesToFire)
	{
		// fireCount must be positive; this is checked only with assertions enabled.
		assert (timesToFire > 0) : "Schedule fire count cannot be negative";
		fireCount = timesToFire;
	}

	public long getFireCount()
	{
		return fireCount;
	}

	public long getInterval()
	{
		return interval;
	}

	public static long getStartTimeInMillisIfActive(long firstStartTime, long now, long duration)
	{
		Calendar nowCalendar = Calendar.getInstance();
		nowCalendar.setTimeInMillis(now);
		Calendar startCalendar = Calendar.getInstance();
		startCalendar.setTimeInMillis(firstStartTime);
		// Moves firstStartTime onto today's date and keeps its time of day.
		startCalendar.set(Calendar.YEAR, nowCalendar.get(Calendar.YEAR));
		startCalendar.set(Calendar.MONTH, nowCalendar.get(Calendar.MONTH));
		startCalendar.set(Calendar.DAY_OF_MONTH, nowCalendar.get(Calendar.DAY_OF_MONTH));

		long startTimeOfDay = TimeUtils.getTimeOfDay(startCalendar);
		long nowTimeOfDay = TimeUtils.getTimeOfDay(nowCalendar);

		// Catches a window started yesterday that spans midnight. Example: start 23:00
		// (82,800,000) plus duration 2h (7,200,000), minus one day, gives 3,600,000, so before
		// 01:00 yesterday's start is used.
		if (startTimeOfDay + duration - TimeUtils.DAY_MS > nowTimeOfDay)
		{
			startCalendar.add(Calendar.DAY_OF_YEAR, -1);
		}

		long startTimeInMillis = startCalendar.getTimeInMillis();

		// The window is half-open: at exactly start + duration it is no longer active.
		if (startTimeInMillis <= now && now < startTimeInMillis + duration)
		{
			return startTimeInMillis;
		}
		else
		{
			return -1;
		}
	}

    /**
	 * returns the next start time for a daily interval schedule: the time of day of
	 * firstStartTime on the day of prevTime, if that is later than prevTime, otherwise
	 * the same time of day on the following day.
	 *
	 * @param  prevTime most recent time for a task to have been run, or 0 to start from
	 *                    midnight of the current day.
	 * @param firstStartTime configured time for when the interval job should first start.
	 *                we only need to evaluate time of day for this config time, its actual date
	 *                is overridden by that of prevTime.
	 * @return a long value representing the next time a daily task should start to run
	 *          it may be significantly past the time for nowTime or the given.
	 *          we do NOT check to continue running past the total duration time
	 *          for the interval job specified.
	 */
	public static long calcNextRunTimeForDailyInterval(long prevTime, long firstStartTime)
	{
		Calendar startCalendar = Calendar.getInstance();
		startCalendar.setTimeInMillis(firstStartTime);
		Calendar dateTime = Calendar.getInstance();
		if (prevTime == 0)
		{
			dateTime.setTimeInMillis(TimeUtils.dayStartTime(System.currentTimeMillis()));
		}
		else
		{
			dateTime.setTimeInMillis(prevTime);
		}

		startCalendar.set(Calendar.YEAR, dateTime.get(Calendar.YEAR));
		startCalendar.set(Calendar.MONTH, dateTime.get(Calendar.MONTH));
		startCalendar.set(Calendar.DAY_OF_MONTH, dateTime.get(Calendar.DAY_OF_MONTH));

		long startTime = startCalendar.getTimeInMillis();

		long counterTime = dateTime.getTimeInMillis();

		// The comparison is strict. Example with firstStartTime at 08:00: prevTime 07:00 Monday
		// gives 08:00 Monday, while prevTime 08:00 Monday gives 08:00 Tuesday.
		if (counterTime < startTime)
		{
			return startTime;
		}

		startCalendar.add(Calendar.DAY_OF_YEAR, 1);
		return startCalendar.getTimeInMillis();
	}

	protected long calcNextRunTime(long refTime)
	{
		// scheduleFired calls this with lastRunTime, then with the current time if the result is
		// already past.
		return refTime + interval;
	}

	@Override
	public void scheduleFired()
	{
		super.scheduleFired();
		// Counts once per firing, even when late firings skipped missed slots. So fewer firings
		// can happen than intervals elapsed.
		fireCount--;
	}

	@Override
	public boolean isTimeToRun(long tTime)
	{
		return fireCount > 0 && super.isTimeToRun(tTime);
	}

	public boolean shouldResubmit()
	{
		return fireCount > 0 && super.shouldResubmit();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof IntervalSchedule))
			return false;
		IntervalSchedule other = (IntervalSchedule) obj;

		// Name, next run time and fire count are ignored. End times that fall in the same
		// interval-sized block (end time divided by the interval) compare as equal.
		return (interval == other.interval) &&
		       (getEndTime() / interval == other.getEndTime() / interval);
	}

	@Override
	public int hashCode()
	{
		int result = 17;
		result = 37 * result + (int) (interval ^ (interval >>> 32));

		// Combines the interval with endTime divided by the interval; the name and fire count
		// don't contribute.
		long l = getEndTime() / interval;
		result = 37 * result + (int) (l ^ (l >>> 32));
		return result;
	}

	public String toString()
	{
		return super.toString("IntervalSchedule[" + interval + "]");
	}
}
