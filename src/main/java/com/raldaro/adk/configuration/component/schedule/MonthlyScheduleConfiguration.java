/*
 * Stores a monthly run pattern and hands the run-time calculation to static methods of
 * MonthlySchedule, passing every field, including createTimeMillis, which anchors the month count.
 * getNextTime maps a negative result to Long.MAX_VALUE. createSchedule wraps getNextTime in a
 * MonthlySchedule subclass, and isActive asks whether a run window holds a given time. copy keeps
 * the creation time so the copy runs in the same months, but equals and hashCode leave it out, so
 * configurations made at different times can still compare equal.
 */
package com.raldaro.adk.configuration.component.schedule;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.runtime.service.concurrency.MonthlySchedule;
import com.raldaro.adk.runtime.service.concurrency.Schedule;
import com.raldaro.adk.util.TimeUtils;

import org.simpleframework.xml.Attribute;

/**
 * A schedule that runs at a time of day on one day of the month, every monthInterval months
 * counted from the month it was created in. The day is either fixed (day 1 to 31, clamped to the
 * length of the month) or picked by rule (a {@link DayOfMonth} code).
 */
public class MonthlyScheduleConfiguration extends ScheduleConfiguration
{
    /** Milliseconds after local midnight. */
    @Attribute
    @JsonProperty("TimeOfDay")
    private long timeOfDay;

    @Attribute
    @JsonProperty("FixedDay")
    private boolean fixedDay;

    /** The day of the month when fixedDay is true. */
    @Attribute
    @JsonProperty("Day")
    private int day;

    /** The {@link DayOfMonth} code when fixedDay is false. */
    @Attribute
    @JsonProperty("DayOfMonth")
    private int dayOfMonthCode;

    /**
     * Starts at 1, meaning every month; the attribute is required, so reading XML always sets it.
     */
    @Attribute
    @JsonProperty("MonthInterval")
    private int monthInterval = 1;

    /** Fixes which months are run in; it is not part of equality. */
    @Attribute(required = false)
    private long createTimeMillis = System.currentTimeMillis();

    /**
     * Used when reading XML.
     */
    public MonthlyScheduleConfiguration()
    {
    }

    public MonthlyScheduleConfiguration(long pTimeOfDay, boolean pFixedDay, int pDay, int pDayOfMonthCode, int pMonthInterval)
    {
        timeOfDay = pTimeOfDay;
        fixedDay = pFixedDay;
        day = pDay;
        dayOfMonthCode = pDayOfMonthCode;
        // The values are stored as given, with no range check.
        monthInterval = pMonthInterval;
    }

    public long getTimeOfDay()
    {
        return timeOfDay;
    }

    public boolean isFixedDay()
    {
        return fixedDay;
    }

    public int getDay()
    {
        return day;
    }

    public int getDayOfMonthCode()
    {
        return dayOfMonthCode;
    }

    /**
     * @return the day picked by rule, or null for an unknown code
     */
    public DayOfMonth getDayOfMonth()
    {
        return DayOfMonth.getDayOfMonth(dayOfMonthCode);
    }

    public int getMonthInterval()
    {
        return monthInterval;
    }

    public long getCreateTimeMillis()
    {
        return createTimeMillis;
    }

    public void setCreateTimeMillis(long pCreateTimeMillis)
    {
        createTimeMillis = pCreateTimeMillis;
    }

    /**
     * @return the start of the run whose window of the given duration holds now, or -1 if none
     */
    public long isActive(long now, long duration)
    {
        return MonthlySchedule.getStartTimeInMillisIfActive(now, duration, fixedDay, day, dayOfMonthCode, createTimeMillis,
                monthInterval, timeOfDay);
    }

    @Override
    public ScheduleType getScheduleType()
    {
        return ScheduleType.MONTHLY;
    }

    @Override
    public ScheduleConfiguration copy()
    {
        final MonthlyScheduleConfiguration copy = new MonthlyScheduleConfiguration(timeOfDay, fixedDay, day, dayOfMonthCode, monthInterval);
        // Set after construction because the constructor keeps the current time from the field
        // initializer.
        copy.createTimeMillis = createTimeMillis;
        return copy;
    }

    @Override
    public long getNextTime(long prevTime, boolean aligned)
    {
        final long next = MonthlySchedule.calcNextRunTime(prevTime, fixedDay, day, dayOfMonthCode, createTimeMillis, monthInterval,
                timeOfDay);
        // A negative result from calcNextRunTime becomes Long.MAX_VALUE, the never-runs value that
        // ScheduleConfiguration.getNextTime promises.
        return next < 0 ? Long.MAX_VALUE : next;
    }

    /**
     * A MonthlySchedule stepping through the run times of this configuration.
     */
    @Override
    public Schedule createSchedule(String pName)
    {
        final MonthlySchedule schedule = new MonthlySchedule()
        {
            @Override
            protected long calcNextRunTime(long pRefTime)
            {
                // Each later run time comes from this configuration, with the previous run as the
                // reference; getNextTime here ignores aligned.
                return getNextTime(pRefTime, false);
            }
        };
        schedule.setName(pName);
        // The first run time is computed from a prevTime of 0, the same way as later runs.
        schedule.setFirstRunTime(getNextTime(0, false));
        return schedule;
    }

    @Override
    public int getTimesPerDay()
    {
        // A monthly schedule runs at most once on any day, so 1 meets the base class's
        // at-least-once rule.
        return 1;
    }

    @Override
    public int hashCode()
    {
        // Multiplies by 31 across the same fields that equals compares, using Boolean's 1231 and
        // 1237 and folding the long as Long.hashCode does; createTimeMillis is left out to match
        // equals.
        return ((((int) (timeOfDay ^ (timeOfDay >>> 32)) * 31 + (fixedDay ? 1231 : 1237)) * 31 + day) * 31 + dayOfMonthCode) * 31
                + monthInterval;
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
        final MonthlyScheduleConfiguration other = (MonthlyScheduleConfiguration) obj;
        return timeOfDay == other.timeOfDay && fixedDay == other.fixedDay && day == other.day
                && dayOfMonthCode == other.dayOfMonthCode && monthInterval == other.monthInterval;
    }

    /**
     * For example "10:00 am on day 22 every 2 months" or "10:00 am on the last weekday every month".
     */
    @Override
    public String toString()
    {
        // A monthInterval of 1 reads "every month"; any other value, such as 3, reads "every 3
        // months".
        return TimeUtils.toTimeOfDay(timeOfDay) + " on " + (fixedDay ? "day " + day : "the " + getDayOfMonth())
                + (monthInterval == 1 ? " every month" : " every " + monthInterval + " months");
    }
}
