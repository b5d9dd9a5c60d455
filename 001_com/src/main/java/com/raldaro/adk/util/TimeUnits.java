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
        return seconds * 1000L;
    }

    public static long hours(long hours)
    {
        return hours * 3600000L;
    }

    public static long days(long days)
    {
        return days * 86400000L;
    }
}
