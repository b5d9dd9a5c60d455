/*
 * Matches when the weekday on which the alarm was last raised is in the configured list. There is
 * no negated form.
 */
package com.raldaro.adk.configuration.alarmaction;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.configuration.component.DaysOfWeek;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;

import java.util.Calendar;
import java.util.List;

import org.simpleframework.xml.ElementList;

public class DayOfWeekCriterion extends AbstractCriterion
{

    @ElementList(name = "Days", entry = "Day")
    @JsonProperty("Days")
    private List<DaysOfWeek> days;

    public DayOfWeekCriterion()
    {
    }

    public DayOfWeekCriterion(List<DaysOfWeek> pDays)
    {
        // Keeps the caller's list itself rather than a copy, so later changes to that list change
        // what matches.
        this.days = pDays;
    }

    public List<DaysOfWeek> getDays()
    {
        return this.days;
    }

    @Override
    public boolean isMatched(ActionInterface pActionInterface, RuleOwner pRuleOwner, Rule pRule, Alarm pAlarm)
    {
        long lastRaisedTime = pAlarm.getTimeLastRaised();
        // Calendar.getInstance uses the JVM's default time zone, so a timestamp near midnight can
        // fall on different weekdays on hosts in different zones.
        Calendar alarmDateTime = Calendar.getInstance();
        alarmDateTime.setTimeInMillis(lastRaisedTime);
        int lastRaisedDayOfWeek = alarmDateTime.get(Calendar.DAY_OF_WEEK);
        // Calendar numbers the days from SUNDAY as 1 to SATURDAY as 7, and DaysOfWeek maps that
        // position to its own constant.
        DaysOfWeek day = DaysOfWeek.getDayFromCalendarPos(lastRaisedDayOfWeek);
        if (this.days.contains(day))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public boolean isContentSameImpl(AbstractCriterion pOtherCriterion)
    {
        DayOfWeekCriterion otherDayOfWeekCriterion = (DayOfWeekCriterion) pOtherCriterion;
        return days.equals(otherDayOfWeekCriterion.days);
    }
}
