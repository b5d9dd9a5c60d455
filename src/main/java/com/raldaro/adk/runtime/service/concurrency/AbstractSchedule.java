package com.raldaro.adk.runtime.service.concurrency;

import com.raldaro.adk.util.TimeUtils;

/**
 *
 *  We represent a schedule as: { long nextRunTime, long endTime }
 *  When timeNow is >= 'nextRunTime' (and <= endTime), we 'run'
 *
 *  If the schedule 'should resubmit', then we resubmit.
 *  'should resubmit' means that the nextRunTime <= endTime
 */
public abstract class AbstractSchedule implements Schedule
{
	private static final String DEFAULT_SCHEDULE_NAME = "UnnamedSchedule";

	private String   name    = DEFAULT_SCHEDULE_NAME;
	/**
	 * Defaults to the construction time, so a schedule whose first run time is never set is due at
	 * once.
	 */
	private long     nextRunTime = System.currentTimeMillis();
	/**
	 * Stays -1 until scheduleFired is first called.
	 */
	private long     lastRunTime = -1;
	/**
	 * Long.MAX_VALUE means no end, so only abort() stops resubmission.
	 */
	private long     endTime = Long.MAX_VALUE;
    private boolean  aborted = false;
	private boolean  isBackground = false;

	protected abstract long calcNextRunTime(long pLastProcessTime);

	public AbstractSchedule ()
	{
	}

	public AbstractSchedule(String pName)
	{
		setName(pName);
	}

	protected void setNextRunTime(long pTime)
	{
		// Zero or negative means "now", so setFirstRunTime(0) makes the schedule due immediately.
		nextRunTime = pTime <= 0 ? System.currentTimeMillis() : pTime;
	}

	public void setBackground(boolean pIsBackground)
	{
		isBackground = pIsBackground;
	}

	public boolean isBackground()
	{
		return isBackground;
	}

	public void setName(String tName)
	{
		if (tName == null || tName.length() == 0)
		{
			name = DEFAULT_SCHEDULE_NAME;
		}
		else
		{
			name = tName;
		}
	}
	public String getName()
	{
		return name;
	}

	public void setFirstRunTime(long tRunTime)
	{
		setNextRunTime(tRunTime);
	}

	public void setEndTime(long tEndTime)
	{
		endTime = tEndTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public long getNextRunTime()
	{
		return nextRunTime;
	}

	public long getLastRunTime()
	{
		return lastRunTime;
	}

	public void abort()
	{
		aborted = true;
	}

	public boolean isTimeToRun(long tTime)
	{
		// Both bounds are inclusive, so a time equal to endTime still runs.
		return (!aborted &&
                tTime >= nextRunTime &&
                tTime <= endTime);
	}

	public boolean shouldResubmit()
	{
        return (!aborted &&
                nextRunTime <= endTime);
	}

	protected String toString(String tType)
	{
		StringBuilder sb = new StringBuilder(128);
		sb.append(tType).append('[').append(name).append(',');
        if (shouldResubmit())
        {
        	sb.append("Resubmit,").append(TimeUtils.toDeveloperDateTimeString(getNextRunTime()));
        }
        else
        {
        	sb.append(aborted ? "Aborted" : "Finished");
        }

        return sb.append(']').toString();
	}

	public abstract String toString();

	/**
	 *  This must be called by the service once the Job has been delivered to the JobQueue.
	 *
	 *  We make the assumption that this means the schedule has, by definition, fired.
	 *  Essentially, we find an nextRunTime that is greater than the current time, and one
	 *  that's still within the first valid slot (i.e. we don't forget any previous ones).
	 *
	 *  The endTime is controlled exclusively by the caller.
	 *
	 */
	public void scheduleFired()
	{
		// Records the scheduled time, not the moment the schedule actually fired.
		lastRunTime = nextRunTime;
		nextRunTime = calcNextRunTime(lastRunTime);

		long now = System.currentTimeMillis();

		// Stepping from lastRunTime can still land in the past after a late firing. Stepping from
		// now skips missed slots instead of firing them back to back. Example with an interval of
		// 1000: nextRunTime 5000 fires at 9000, 6000 is already past, so the next run is 10000.
		if (nextRunTime <= now)
		{
			// we need to wind forward to the current time
			nextRunTime = calcNextRunTime(now);
		}
	}
}
