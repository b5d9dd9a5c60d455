/*
 * Returns the current year as text, taken from a calendar set once at class load, so later calls
 * keep that year.
 */
package com.raldaro.adk.data.store.playback;

import java.util.Calendar;
import java.util.Date;

class Now
{
    // Captured once when the class is loaded
    private static final Calendar calendar = Calendar.getInstance();

    static
    {
        calendar.setTime(new Date());
    }

    public static String getYear()
    {
        return Integer.toString(calendar.get(Calendar.YEAR));
    }
}
