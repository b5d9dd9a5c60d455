/*
 * Lists each rule-picked day as a constant carrying its numeric code, and builds the constant's
 * English name from that code. getFirstName and getLastName index two name tables with the
 * hundreds and the remainder of the code, and toString joins the two. The two lookups find a
 * constant by that text or by its code; both scan all constants and return null when nothing
 * matches.
 */
package com.raldaro.adk.configuration.component.schedule;

/**
 * A day of the month picked by rule, such as "second Monday" or "last weekday". The code is the one
 * MonthlySchedule.getDayOfMonthFromField reads: the hundreds give the occurrence (1 to 4, 5 for the
 * last one), the rest the kind of day (1 day, 2 weekday, 3 weekend day, 4 to 10 Sunday to Saturday).
 */
public enum DayOfMonth
{
    FIRST_DAY(101), FIRST_WEEKDAY(102), FIRST_WEEKEND_DAY(103), FIRST_SUNDAY(104), FIRST_MONDAY(105),
    FIRST_TUESDAY(106), FIRST_WEDNESDAY(107), FIRST_THURSDAY(108), FIRST_FRIDAY(109), FIRST_SATURDAY(110),
    SECOND_DAY(201), SECOND_WEEKDAY(202), SECOND_WEEKEND_DAY(203), SECOND_SUNDAY(204), SECOND_MONDAY(205),
    SECOND_TUESDAY(206), SECOND_WEDNESDAY(207), SECOND_THURSDAY(208), SECOND_FRIDAY(209), SECOND_SATURDAY(210),
    THIRD_DAY(301), THIRD_WEEKDAY(302), THIRD_WEEKEND_DAY(303), THIRD_SUNDAY(304), THIRD_MONDAY(305),
    THIRD_TUESDAY(306), THIRD_WEDNESDAY(307), THIRD_THURSDAY(308), THIRD_FRIDAY(309), THIRD_SATURDAY(310),
    FOURTH_DAY(401), FOURTH_WEEKDAY(402), FOURTH_WEEKEND_DAY(403), FOURTH_SUNDAY(404), FOURTH_MONDAY(405),
    FOURTH_TUESDAY(406), FOURTH_WEDNESDAY(407), FOURTH_THURSDAY(408), FOURTH_FRIDAY(409), FOURTH_SATURDAY(410),
    LAST_DAY(501), LAST_WEEKDAY(502), LAST_WEEKEND_DAY(503), LAST_SUNDAY(504), LAST_MONDAY(505),
    LAST_TUESDAY(506), LAST_WEDNESDAY(507), LAST_THURSDAY(508), LAST_FRIDAY(509), LAST_SATURDAY(510);

    private static final String[] FIRST_NAMES = { "first", "second", "third", "fourth", "last" };
    private static final String[] LAST_NAMES = { "day", "weekday", "weekend day", "Sunday", "Monday", "Tuesday",
            "Wednesday", "Thursday", "Friday", "Saturday" };

    private final int code;

    private DayOfMonth(final int pCode)
    {
        code = pCode;
    }

    public int getCode()
    {
        return code;
    }

    /**
     * @return the occurrence, e.g. "second"
     */
    public String getFirstName()
    {
        // Code 205 gives 205 / 100 - 1 = 1, which is "second"; the hundreds 1 to 5 map to indices
        // 0 to 4.
        return FIRST_NAMES[code / 100 - 1];
    }

    /**
     * @return the kind of day, e.g. "Monday" or "weekend day"
     */
    public String getLastName()
    {
        // Code 205 gives 205 % 100 - 1 = 4, which is "Monday"; the remainders 1 to 10 map to
        // indices 0 to 9.
        return LAST_NAMES[code % 100 - 1];
    }

    @Override
    public String toString()
    {
        return getFirstName() + " " + getLastName();
    }

    /**
     * @param pName first and last name joined by one space, e.g. "last weekday"
     * @return the matching day, or null
     */
    public static DayOfMonth getDayOfMonth(final String pName)
    {
        for (final DayOfMonth day : values())
        {
            // Compares with the joined name, ignoring case, so "Last Weekday" finds LAST_WEEKDAY;
            // a null name never matches and gives null.
            if (day.toString().equalsIgnoreCase(pName))
            {
                return day;
            }
        }
        return null;
    }

    /**
     * @return the day with the given code, or null
     */
    public static DayOfMonth getDayOfMonth(final int pCode)
    {
        for (final DayOfMonth day : values())
        {
            // A code not listed, such as 0 or 111, gives null.
            if (day.code == pCode)
            {
                return day;
            }
        }
        return null;
    }
}
