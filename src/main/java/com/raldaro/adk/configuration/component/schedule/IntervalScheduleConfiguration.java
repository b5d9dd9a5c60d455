/*
 * Holds one interval in milliseconds and turns it into next run times, a runtime interval schedule
 * and a runs-per-day estimate. createSchedule asks getNextTime for the first run time.
 * timeUntilFirst is overridden to 0, so the first run comes at start-up rather than one interval
 * later.
 */
package com.raldaro.adk.configuration.component.schedule;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.runtime.service.concurrency.Schedule;
import com.raldaro.adk.runtime.service.concurrency.ScheduleFactory;
import com.raldaro.adk.util.TimeUtils;

import org.simpleframework.xml.Attribute;

/**
 * A schedule that runs every interval milliseconds.
 */
public class IntervalScheduleConfiguration extends ScheduleConfiguration
{
    @Attribute
    @JsonProperty("Interval")
    private long interval;

    /**
     * Used when reading XML.
     */
    public IntervalScheduleConfiguration()
    {
    }

    public IntervalScheduleConfiguration(long pInterval)
    {
        interval = pInterval;
    }

    public long getInterval()
    {
        return interval;
    }

    @Override
    public ScheduleType getScheduleType()
    {
        return ScheduleType.INTERVAL;
    }

    @Override
    public ScheduleConfiguration copy()
    {
        return new IntervalScheduleConfiguration(interval);
    }

    /**
     * Unaligned runs follow prevTime by one interval; aligned runs fall on the next boundary of the
     * interval in local time.
     */
    @Override
    public long getNextTime(long prevTime, boolean aligned)
    {
        // A prevTime of 0 means starting from the current clock.
        final long previous = prevTime == 0 ? System.currentTimeMillis() : prevTime;
        // Aligned adds the delay from calculateExecutionDelay to reach the next interval boundary.
        // Unaligned adds the interval itself, so a prevTime of 1000 with an interval of 60000
        // gives 61000.
        return previous + (aligned ? TimeUtils.calculateExecutionDelay(previous, interval) : interval);
    }

    /**
     * The runtime schedule first runs one interval from now.
     */
    @Override
    public Schedule createSchedule(String pName)
    {
        return ScheduleFactory.createIntervalSchedule(getNextTime(0, false), interval, pName, ScheduleFactory.DEFAULT_END_TIME);
    }

    @Override
    public int getTimesPerDay()
    {
        // A zero or negative interval counts as never running. Otherwise the result is the number
        // of whole runs in DAY_MS, at least 1: an interval of a quarter of DAY_MS gives 4, and an
        // interval longer than DAY_MS gives 1.
        return interval <= 0 ? 0 : (int) Math.max(1L, TimeUtils.DAY_MS / interval);
    }

    /**
     * An interval schedule runs straight away after start-up.
     */
    @Override
    public long timeUntilFirst()
    {
        return 0;
    }

    @Override
    public int hashCode()
    {
        // Folds the long the same way Long.hashCode does.
        return (int) (interval ^ (interval >>> 32));
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }
        return interval == ((IntervalScheduleConfiguration) obj).interval;
    }

    @Override
    public String toString()
    {
        return "every " + TimeUtils.toPrettyDuration(interval, false, true);
    }
}
