/*
 * Matches an alarm when the time of day it was last raised falls within a start to end window
 * given in hours and minutes. Each time is turned into minutes since midnight and compared
 * inclusively at both ends. A start later than the end is taken as a window running past midnight.
 * The alarm time is read through a Calendar in the JVM's default time zone.
 */
package com.raldaro.adk.configuration.alarmaction;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;

import java.util.Calendar;

import org.simpleframework.xml.Attribute;

/**
 * Alarm action criterion pertaining to the time interval in which an alarm must be raised. Times are defined in a 24
 * hours timeframe (e.g. 6:14 PM is represented as 18:14).
 * 
 */
public class TimeCriterion extends AbstractCriterion {
    /**
     * Stored as given with no range check; matching only uses startHour * 60 + startMinute.
     */
    @Attribute
    @JsonProperty(value = "StartHour")
    private int startHour;

    @Attribute
    @JsonProperty(value = "StartMinute")
    private int startMinute;

    @Attribute
    @JsonProperty(value = "EndHour")
    private int endHour;

    @Attribute
    @JsonProperty(value = "EndMinute")
    private int endMinute;

    public TimeCriterion() {
    }

    public TimeCriterion(final int pStartHour, final int pStartMinute, final int pEndHour, final int pEndMinute) {
        startHour = pStartHour;
        startMinute = pStartMinute;
        endHour = pEndHour;
        endMinute = pEndMinute;
    }

    /**
     * @return the startHour
     */
    public int getStartHour() {
        return startHour;
    }

    /**
     * @return the startMinute
     */
    public int getStartMinute() {
        return startMinute;
    }

    /**
     * @return the endHour
     */
    public int getEndHour() {
        return endHour;
    }

    /**
     * @return the endMinute
     */
    public int getEndMinute() {
        return endMinute;
    }

    @Override
    public boolean isMatched(final ActionInterface actionInterface, final RuleOwner ruleOwner, final Rule rule,
            final Alarm alarm) {
        final long lastRaisedTime = alarm.getTimeLastRaised();
        // Calendar.getInstance uses the default time zone and locale, so the same alarm timestamp
        // can fall in or out of the window depending on where the JVM runs.
        final Calendar alarmDateTime = Calendar.getInstance();
        alarmDateTime.setTimeInMillis(lastRaisedTime);

        // Compute in minutes the alarm time in the day
        final int alarmTimeInMinute = alarmDateTime.get(Calendar.HOUR_OF_DAY) * 60 + alarmDateTime.get(Calendar.MINUTE);
        // Compute in minutes the start time criterion
        final int startTimeInMinute = startHour * 60 + startMinute;
        // Compute in minutes the end time criterion
        final int endTimeInMinute = endHour * 60 + endMinute;

        // Example: a window of 20:00 to 02:00 gives start 1200 and end 120; an alarm at 23:30
        // (1410) or 01:00 (60) matches, one at 12:00 (720) does not. Equal start and end take the
        // else branch and match only that single minute.
        if (startTimeInMinute > endTimeInMinute) {
            // The time interval spread over two days, for instance between 8pm and 2am

            // First check, alarm time is between start time and midnight
            // Second check, alarm time is between midnight and end time
            return alarmTimeInMinute >= startTimeInMinute || alarmTimeInMinute <= endTimeInMinute;
        } else {
            // The time interval is within one day, for instance between 9pm and 11pm

            // First check, alarm time is after start time
            // Second check, alarm time is before end time
            return startTimeInMinute <= alarmTimeInMinute && alarmTimeInMinute <= endTimeInMinute;
        }
    }

    @Override
    public boolean isContentSameImpl(final AbstractCriterion pOtherCriterion) {
        // Expects another TimeCriterion; all four fields must be equal, so 24:00 and 00:00 as an
        // end time count as different even though they stand for the same time of day.
        final TimeCriterion timeCriterion = (TimeCriterion) pOtherCriterion;

        return startHour == timeCriterion.startHour && startMinute == timeCriterion.startMinute
                && endHour == timeCriterion.endHour && endMinute == timeCriterion.endMinute;
    }
}
