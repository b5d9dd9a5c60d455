/*
 * Multiplies a count of whole units by the matching millisecond constant from TimeUtils, with no
 * overflow check.
 */
package com.raldaro.adk.util;

/**
 * Converts whole time units to milliseconds, e.g. TimeUnits.seconds(30) is 30000.
 */
public final class TimeUnits
{
    private TimeUnits()
    {
    }

    public static long seconds(long seconds)
    {
        return seconds * TimeUtils.SECOND_MS;
    }

    public static long hours(long hours)
    {
        return hours * TimeUtils.HOUR_MS;
    }

    public static long days(long days)
    {
        return days * TimeUtils.DAY_MS;
    }
}
