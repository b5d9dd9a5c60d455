/*
 * Stores a weekly pattern of days and a time of day, and turns it into run times, a runtime
 * schedule and readable text. commit keeps the day list sorted in DaysOfWeek order and free of
 * repeats. The value constructors call it, and the Simple framework calls it after reading XML, so
 * every other method can rely on week order. An empty day list means the schedule never runs:
 * getNextTime returns Long.MAX_VALUE, createSchedule gives a run-once schedule at that time, and
 * getTimesPerDay returns 0.
 */
package com.raldaro.adk.configuration.component.schedule;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.configuration.component.DaysOfWeek;
import com.raldaro.adk.runtime.service.concurrency.DailySchedule;
import com.raldaro.adk.runtime.service.concurrency.RunOnceSchedule;
import com.raldaro.adk.runtime.service.concurrency.Schedule;
import com.raldaro.adk.util.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.core.Commit;

/**
 * A schedule that runs at a time of day on chosen days of the week.
 */
public class DailyScheduleConfiguration extends ScheduleConfiguration
{
    /** Milliseconds after local midnight. */
    @Attribute
    @JsonProperty("TimeOfDay")
    private long timeOfDay;

    /** Each day at most once, Monday first. */
    @ElementList(inline = true, entry = "day", required = false)
    @JsonProperty("Days")
    private List<DaysOfWeek> sortedDays = new ArrayList<DaysOfWeek>();

    /**
     * Used when reading XML.
     */
    public DailyScheduleConfiguration()
    {
    }

    public DailyScheduleConfiguration(long pTimeOfDay, DaysOfWeek... pDays)
    {
        this(pTimeOfDay, Arrays.asList(pDays));
    }

    public DailyScheduleConfiguration(long pTimeOfDay, Collection<DaysOfWeek> pDays)
    {
        timeOfDay = pTimeOfDay;
        // The days are added in the caller's order; commit below sorts them.
        sortedDays.addAll(pDays);
        commit();
    }

    /**
     * Sorts the days and drops repeats, after reading as after construction.
     */
    @Commit
    public void commit()
    {
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so the empty case
        // builds a new list directly. Otherwise the EnumSet drops repeats and orders the days by
        // declaration; for example, Friday, Monday, Friday becomes Monday, Friday.
        sortedDays = sortedDays.isEmpty() ? new ArrayList<DaysOfWeek>() : new ArrayList<DaysOfWeek>(EnumSet.copyOf(sortedDays));
    }

    public long getTimeOfDay()
    {
        return timeOfDay;
    }

    /**
     * @return the days in week order, Monday first; read-only
     */
    public List<DaysOfWeek> getSortedDays()
    {
        return Collections.unmodifiableList(sortedDays);
    }

    @Override
    public ScheduleType getScheduleType()
    {
        return ScheduleType.DAILY;
    }

    @Override
    public ScheduleConfiguration copy()
    {
        // The constructor copies sortedDays into a new list, so the copy shares no list with this
        // one.
        return new DailyScheduleConfiguration(timeOfDay, sortedDays);
    }

    /**
     * A schedule without days never runs.
     */
    @Override
    public long getNextTime(long prevTime, boolean aligned)
    {
        if (sortedDays.isEmpty())
        {
            return Long.MAX_VALUE;
        }
        return DailySchedule.calcNextRunTime(prevTime, sortedDays, timeOfDay);
    }

    /**
     * Without days the schedule is never due.
     */
    @Override
    public Schedule createSchedule(String pName)
    {
        return sortedDays.isEmpty() ? new RunOnceSchedule(pName, Long.MAX_VALUE) : new DailySchedule(pName, timeOfDay, sortedDays);
    }

    @Override
    public int getTimesPerDay()
    {
        return sortedDays.isEmpty() ? 0 : 1;
    }

    @Override
    public int hashCode()
    {
        // Folds the long timeOfDay into an int the same way Long.hashCode does, then combines it
        // with the hash of the day list.
        return 31 * sortedDays.hashCode() + (int) (timeOfDay ^ (timeOfDay >>> 32));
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
        final DailyScheduleConfiguration other = (DailyScheduleConfiguration) obj;
        return timeOfDay == other.timeOfDay && sortedDays.equals(other.sortedDays);
    }

    /**
     * For example "10:00 am daily" or "10:00 am on Monday to Wednesday and Friday". Three or more
     * consecutive days, and the weekend, are written as a range; other days one by one. The last
     * item is joined with "and", the others with commas.
     */
    @Override
    public String toString()
    {
        final StringBuilder text = new StringBuilder(TimeUtils.toTimeOfDay(timeOfDay));
        // When every day is present, and the list holds no repeats, the text says "daily" instead
        // of listing them.
        if (sortedDays.size() == DaysOfWeek.values().length)
        {
            return text.append(" daily").toString();
        }
        final List<String> items = new ArrayList<String>();
        for (int start = 0; start < sortedDays.size();)
        {
            int end = start;
            // Grows the run while each next listed day is getNextDay of the current one, so the
            // run ends at the first gap; the sorted order keeps runs from wrapping past the end of
            // the list.
            while (end + 1 < sortedDays.size() && sortedDays.get(end + 1) == DaysOfWeek.getNextDay(sortedDays.get(end)))
            {
                end++;
            }
            final DaysOfWeek first = sortedDays.get(start);
            final DaysOfWeek last = sortedDays.get(end);
            // Three or more days form a range. A pair forms one only when neither end is a work
            // day. For example, Monday to Wednesday plus Friday gives the range "Monday to
            // Wednesday" and then "Friday", while Monday, Tuesday stays two items.
            if (end - start >= 2 || (end > start && !first.isWorkDay() && !last.isWorkDay()))
            {
                items.add(first.getLongName() + " to " + last.getLongName());
            }
            else
            {
                for (int index = start; index <= end; index++)
                {
                    items.add(sortedDays.get(index).getLongName());
                }
            }
            // Continues after the run, so each day is used exactly once.
            start = end + 1;
        }
        text.append(" on ");
        for (int index = 0; index < items.size(); index++)
        {
            // The first item has no separator, the last one gets " and " and the others ", ", so
            // items a, b, c give "a, b and c".
            text.append(index == 0 ? "" : (index == items.size() - 1 ? " and " : ", ")).append(items.get(index));
        }
        return text.toString();
    }
}
