/*
 * Defines what every kind of schedule must provide: its type, a copy, the next run time, a runtime
 * schedule and a runs-per-day count. The time-until helpers are built on getNextTime.
 * timeUntilNext and timeUntilFirst read the clock themselves, so their results depend on when they
 * are called. strict = false lets XML reading skip elements and attributes that this class and its
 * subclasses do not map.
 */
package com.raldaro.adk.configuration.component.schedule;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.runtime.service.concurrency.Schedule;

import org.simpleframework.xml.Root;

/**
 * Configuration of when something runs: the persisted form of a schedule, held by schedule
 * components and outages. Subclasses are stored with their class name, so a field declared as
 * ScheduleConfiguration reads back as the subclass that was written.
 */
@Root(strict = false)
public abstract class ScheduleConfiguration
{
    /**
     * @return the kind of this schedule
     */
    @JsonProperty("Type")
    public abstract ScheduleType getScheduleType();

    /**
     * @return a new configuration with the same content
     */
    public abstract ScheduleConfiguration copy();

    /**
     * Returns the first run time after prevTime, or Long.MAX_VALUE if the schedule never runs.
     *
     * @param prevTime the previous run time, or 0 to start from now
     * @param aligned true to keep interval runs on clock boundaries of the interval (e.g. every 15
     *        minutes at :00, :15, :30, :45); schedules fixed to a time of day are always aligned
     * @return the next run time in milliseconds since the epoch
     */
    public abstract long getNextTime(long prevTime, boolean aligned);

    /**
     * @param pName the name of the schedule
     * @return a runtime schedule running at the times of this configuration
     */
    public abstract Schedule createSchedule(String pName);

    /**
     * @return how many times a day the schedule runs, at least once for any schedule that runs on
     *         some days; used for sizing
     */
    public abstract int getTimesPerDay();

    /**
     * @param aligned see {@link #getNextTime(long, boolean)}
     * @return the milliseconds from now until the next run, never negative
     */
    public long timeUntilNext(boolean aligned)
    {
        final long now = System.currentTimeMillis();
        // Passes now, not 0, as the previous run, so the next time is computed from the current
        // moment.
        final long next = getNextTime(now, aligned);
        // Long.MAX_VALUE passes through as never. A next time already in the past is clamped to 0,
        // so next = now - 500 gives 0.
        return next == Long.MAX_VALUE ? Long.MAX_VALUE : Math.max(0L, next - now);
    }

    /**
     * @return the milliseconds from now until the first run after start-up
     */
    public long timeUntilFirst()
    {
        // Subclasses override this when the first run should differ; the interval schedule returns
        // 0.
        return timeUntilNext(false);
    }
}
