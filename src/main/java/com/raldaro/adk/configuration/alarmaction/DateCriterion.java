/*
 * Matches when the alarm was last raised on one of the configured calendar days, or on none of
 * them, depending on the set comparison. Dates are stored as millisecond timestamps and turned
 * into whole-day ranges by Day the first time a match is checked, and that cached list is then
 * reused.
 */
package com.raldaro.adk.configuration.alarmaction;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class DateCriterion extends AbstractCriterion
{

    @ElementList
    @JsonProperty("Dates")
    private ArrayList<Long> dates;

    @Element
    @JsonProperty("Comparison")
    private SetComparison comparison;

    private List<Day> days;

    public DateCriterion()
    {
    }

    public DateCriterion(SetComparison pComparison, Long... pDates)
    {
        comparison = pComparison;
        dates = new ArrayList<Long>();
        for (Long date : pDates)
        {
            dates.add(date);
        }
    }

    public DateCriterion(SetComparison pComparison, List<Long> pDates)
    {
        comparison = pComparison;
        dates = new ArrayList<Long>(pDates);
    }

    /**
     * Synchronized so that the lazy building of days and its later reads happen under one lock.
     */
    @Override
    public synchronized boolean isMatched(ActionInterface pActionInterface, RuleOwner pRuleOwner, Rule pRule, Alarm pAlarm)
    {
        // An empty date list never matches, even with NOT_IN.
        if(dates.size() == 0)
        {
            return false;
        }
        if (this.days == null)
        {
            days = new ArrayList<Day>();
            for(Long date: dates)
            {
                // Example: a timestamp taken mid-day becomes the range from that day's start to
                // one millisecond before the next day's start.
                this.days.add(new Day(date));
            }
        }

        for(Day day: this.days)
        {
            if(day.isMatched(pAlarm.getTimeLastRaised()))
            {
                return this.comparison == SetComparison.IN;
            }
        }
        // When no day matched, only an explicit NOT_IN yields true.
        return this.comparison == SetComparison.NOT_IN;
    }

    @Override
    public boolean isContentSameImpl(AbstractCriterion pOtherCriterion)
    {
        DateCriterion otherDateCriterion = (DateCriterion)pOtherCriterion;
        return dates.equals(otherDateCriterion.dates) &&
                (comparison == otherDateCriterion.comparison);
    }

    public List<Long> getDates()
    {
        return dates;
    }

    public SetComparison getComparison()
    {
        return comparison;
    }
}
