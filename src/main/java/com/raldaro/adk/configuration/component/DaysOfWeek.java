package com.raldaro.adk.configuration.component;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Calendar;

/**
 * Enum to parse and display days of the week
 *
 */

public enum DaysOfWeek {

    /**
     * Monday must stay first and the order must stay consecutive, because getNextDay walks
     * ordinals. Ordinals differ from Calendar values: MON has ordinal 0 but Calendar.MONDAY is 2.
     */
    MON ("Monday",  "Mon",  true, Calendar.MONDAY),
    TUES ("Tuesday",  "Tues",  true, Calendar.TUESDAY),
    WED ("Wednesday", "Wed",  true, Calendar.WEDNESDAY),
    THUR ("Thursday", "Thur", true, Calendar.THURSDAY),
    FRI ("Friday",   "Fri",  true, Calendar.FRIDAY),
    SAT ("Saturday",  "Sat",  false, Calendar.SATURDAY),
    SUN ("Sunday",   "Sun",  false, Calendar.SUNDAY);

    // Longer name for the day
    private String longName;
    // Shorter name, not in locale sensitive form
    // using this means it is only in English.
    private String shortName;
    // Whether this day is generally a work day
    private boolean workDay;
    // What day Calendar uses to represent this day
    private int calendarDay;


    DaysOfWeek(final String longName, final String shortName,  final boolean isWorkDay, final int calendarDay) {
        this.longName = longName;
        this.shortName = shortName;
        this.workDay = isWorkDay;
        this.calendarDay = calendarDay;
    }

    public String getLongName() {
        return longName;
    }

    public int getCalendarDay() {
        return calendarDay;
    }

    
    /**
     * JSON writes the day as its short English name, e.g. "Tues" rather than TUES.
     */
    @JsonValue
    public String getShortName() {
        return shortName;
    }

    public boolean isWorkDay() {
        return workDay;
    }
    /**
     * Cycle through the week's days (Monday, Tuesday, ..., Sunday, Monday, ...)
     * if day is null, returns Monday
     * @param day the current day
     *        
     * @return DaysOfWeek
     */
    public static DaysOfWeek getNextDay(final DaysOfWeek day) {
        if (day == null) {
            return MON;
        }
        // Wraps at the end of the week: SUN has ordinal 6, (6 + 1) % 7 = 0, giving MON.
        final int index = (day.ordinal() + 1) % (DaysOfWeek.values().length);
        return DaysOfWeek.values()[index];
    }

    /**
     * Finds the day for a position in the java.util.Calendar presentation of the week's day
     * @param calendarPos day to be retrieved in the java.util.Calendar presentation of the week's day 
     *        
     * @return DaysOfWeek, or null if no day matches
     */
    public static DaysOfWeek getDayFromCalendarPos(final int calendarPos) {
         // Linear search over the seven days. Calendar.SUNDAY maps to SUN, and any value outside
         // Calendar's day constants returns null.
         for (final DaysOfWeek day : DaysOfWeek.values()) {
             if (day.getCalendarDay() == calendarPos) {
                 return day;
             }
         }
         return null;
    }
}
