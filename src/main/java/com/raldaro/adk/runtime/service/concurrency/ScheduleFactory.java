package com.raldaro.adk.runtime.service.concurrency;

/**
 * Creates different types of schedules
 */
public class ScheduleFactory {
	/**
	 * Number of milliseconds in a minute.
	 */
	public static final long MINUTE_MILLISECONDS = 60000L;

	/**
	 * Number of milliseconds in an hour.
	 */
	public static final long HOUR_MILLISECONDS = 60000L * 60;

	/**
	 * Number of milliseconds in a day.
	 */
	public static final long DAY_MILLISECONDS = 60000L * 60 * 24;

	/**
	 * Number of milliseconds in a week.
	 */
	public static final long WEEK_MILLISECONDS = 60000L * 60 * 24 * 7;

	/**
	 * The default end time of a schedule.
	 */
	public static final long DEFAULT_END_TIME = Long.MAX_VALUE;

	/**
	 * The default interval.
	 */
	public static final long DEFAULT_INTERVAL = 0;

	/**
	 * Marker to indicate the last day of the month for fixed intervals.
	 */
	public static final int SCHEDULE_LAST_DAY = 32;

	/**
	 * Marker to indicate today for fixed intervals.
	 */
	public static final int TODAY = SCHEDULE_LAST_DAY + 1;

	/**
	 * A default schedule period in milliseconds.
	 */
	public static final long DEFAULT_SCHEDULE_PERIOD = 30 * 1000;

	/**
	 * Creates a new <code>IntervalSchedule</code>
	 *
	 * @param tTime
	 *            millisecond time but time zone specific
	 * @param tInterval
	 *            used when intervals are set to a fixed long but not when they are fixed to a date
	 * @param tName
	 *            name of this schedule
	 * @param tEndTime
	 *            the ending time in millisecond time zone specific, negative number means forever
	 * @return the schedule
	 */
	public static IntervalSchedule createIntervalSchedule(long tTime, long tInterval, String tName, long tEndTime) {
		// The first run time is set before the end time, on a schedule built from its name and
		// interval.
		IntervalSchedule tSchedule = new IntervalSchedule(tName, tInterval);
		tSchedule.setFirstRunTime(tTime);
		tSchedule.setEndTime(tEndTime);
		return tSchedule;
	}

	/**
	 * Creates a new <code>IntervalSchedule</code>
	 *
	 * @param tTime
	 *            millisecond time but time zone specific
	 * @param tInterval
	 *            used when intervals are set to a fixed long but not when they are fixed to a date
	 * @param tFireCount
	 *            the ending limit in counts
	 * @param tName
	 *            name of this schedule
	 * @return the schedule
	 */
	public static IntervalSchedule createIntervalSchedule(long tTime, long tInterval, long tFireCount, String tName) {
		// The count passed to the constructor limits firings; no end time is set here.
		IntervalSchedule tSchedule = new IntervalSchedule(tName, tInterval, tFireCount);
		tSchedule.setFirstRunTime(tTime);
		return tSchedule;
	}

	/**
	 * Creates a new unlimited <code>IntervalSchedule</code>
	 *
	 * @param tInterval
	 *            the amount of time between firings
	 * @return the schedule
	 */
	public static IntervalSchedule createIntervalSchedule(long tInterval) {
		// The end time of Long.MAX_VALUE is the same as DEFAULT_END_TIME.
		return createIntervalSchedule(0, tInterval, "Unlimited Periodic", Long.MAX_VALUE);
	}

	/**
	 * Creates a new <code>IntervalSchedule</code>
	 *
	 * @param limit
	 *            the number of times to fire or <= 0 to do it indefinitely
	 * @param tInterval
	 *            the amount of time between firings
	 * @param startTime
	 *            the time to start firing or <= 0 to start immediately
	 * @return the schedule
	 */
	public static IntervalSchedule createIntervalSchedule(long limit, long tInterval, long startTime) {
		// A limit of 0 or less gives an unlimited schedule ending at Long.MAX_VALUE. A positive
		// limit caps the firings, e.g. limit 3 is named "Limited (3) Periodic".
		return limit <= 0
				? createIntervalSchedule(startTime, tInterval, "Unlimited Periodic", Long.MAX_VALUE)
				: createIntervalSchedule(startTime, tInterval, limit, "Limited (" + limit + ") Periodic");
	}

	/**
	 * Create a new schedule that runs only once
	 *
	 * @param tStartTime
	 *            the time to start the schedule or <= 0 to run right now
	 * @return the newly created Schedule
	 */
	public static IntervalSchedule createOnceOnlySchedule(long tStartTime) {
		// A fire count of 1 limits this to a single firing; the interval is set to the largest
		// long value.
		return createIntervalSchedule(tStartTime, Long.MAX_VALUE, 1, "RunOnce");
	}

	/**
	 * Creates a new <code>IntervalSchedule</code> that runs hourly
	 *
	 * @param startTime
	 *            the millisecond time to start, but time zone specific
	 * @return the schedule
	 */
	public static IntervalSchedule createHourlySchedule(long startTime) {
		return createIntervalSchedule(startTime, HOUR_MILLISECONDS, "Hourly", Long.MAX_VALUE);
	}

	/**
	 * Creates a new <code>IntervalSchedule</code> that runs twice daily
	 *
	 * @param startTime
	 *            is the first millisecond time to start, but time zone specific
	 * @return the schedule
	 */
	public static IntervalSchedule createTwiceDailySchedule(long startTime) {
		return createIntervalSchedule(startTime, HOUR_MILLISECONDS * 12, "TwiceDaily", Long.MAX_VALUE);
	}

	/**
	 * Creates a new <code>IntervalSchedule</code> that runs daily
	 *
	 * @param startTime
	 *            the millisecond time to start, but time zone specific
	 * @return the schedule
	 */
	public static IntervalSchedule createDailySchedule(long startTime) {
		return createIntervalSchedule(startTime, DAY_MILLISECONDS, "Daily", Long.MAX_VALUE);
	}

	/**
	 * Creates a new <code>IntervalSchedule</code> that runs weekly
	 *
	 * @param startTime
	 *            is the start time in milliseconds but time zone specific
	 * @return the newly created schedule
	 */
	public static IntervalSchedule createWeeklySchedule(long startTime) {
		return createIntervalSchedule(startTime, WEEK_MILLISECONDS, "Weekly", Long.MAX_VALUE);
	}

	/**
	 * Creates a new <code>IntervalSchedule</code> that runs hourly
	 *
	 * @param startTime
	 *            the time to start, but time zone specific
	 * @param endTime
	 *            the time to stop, but time zone specific
	 * @return the schedule
	 */
	public static IntervalSchedule createHourlySchedule(long startTime, long endTime) {
		// The end time is passed straight to setEndTime without any checks.
		return createIntervalSchedule(startTime, HOUR_MILLISECONDS, "Hourly", endTime);
	}

	/**
	 * Creates a new <code>IntervalSchedule</code> that runs twice daily
	 *
	 * @param startTime is the time to start, but time zone specific
	 * @param endTime is the time to stop, but time zone specific
	 */
	public static IntervalSchedule createTwiceDailySchedule(long startTime, long endTime) {
		return createIntervalSchedule(startTime, HOUR_MILLISECONDS * 12, "TwiceDaily", endTime);
	}

	/**
	 * Creates a new <code>IntervalSchedule</code> that runs weekly
	 *
	 * @param startTime is the time to start, but time zone specific
	 * @param endTime is the time to stop, but time zone specific
	 */
	public static IntervalSchedule createWeeklySchedule(long startTime, long endTime) {
		return createIntervalSchedule(startTime, WEEK_MILLISECONDS, "Weekly", endTime);
	}
}
