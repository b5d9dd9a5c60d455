package com.raldaro.adk.configuration.alarmaction;

import com.raldaro.adk.util.TimeUtils;

class Day {
    private long dateStart;
    private long dateEnd;

    /**
     * Creates day based on a date. Only the day elements are preserved where
     * time is rewound to the start of the day.
     * @param date
     */
    public Day(Long date) {
        dateStart = TimeUtils.dayStartTime(date);
        // End is the last millisecond of the day: start + 86,400,000 - 1, so start 0 gives end
        // 86,399,999. Both bounds are inclusive.
        dateEnd = dateStart + TimeUtils.DAY_MS - 1;
    }

    /**
     * Determines if a date falls within this day
     * @param  date
     * @return true if the date is within this day
     */
    public boolean isMatched(long date) {
        return dateStart <= date && date <= dateEnd;
    }

    public String toString(){
        return "Day(" + dateStart + " to " + dateEnd + ")";
    }
}
