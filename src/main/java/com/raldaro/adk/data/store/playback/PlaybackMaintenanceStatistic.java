/*
 * Keeps process-wide counters about playback maintenance runs, one AtomicLong per constant,
 * starting at zero. Callers update them with increment, add or set from any thread without
 * locking, and addRuntimeStatistics copies every constant into a statistics map as text formatted
 * by its statistic type, so counts appear as numbers, durations in readable form and times as
 * date-times.
 */
package com.raldaro.adk.data.store.playback;

import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.stat.StatisticType;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public enum PlaybackMaintenanceStatistic
{
    EXCEPTIONS_COUNT("Exception Count", StatisticType.COUNT),
    LAST_EXECUTION_DURATION("Last Execution Duration", StatisticType.DURATION),
    LAST_START_TIME("Last Start Time", StatisticType.TIME),
    RUN_COUNT("Run Count", StatisticType.COUNT),
    SKIPPED_RUN_COUNT("Skipped Run Count", StatisticType.COUNT),
    TOTAL_EXECUTION_DURATION("Total Execution Duration", StatisticType.DURATION);

    private final String text;
    private final StatisticType type;
    /**
     * One value per constant; since enum constants are single instances, every caller shares and
     * updates the same counter.
     */
    private final AtomicLong value = new AtomicLong();

    private PlaybackMaintenanceStatistic(String text, StatisticType type)
    {
        this.text = text;
        this.type = type;
    }

    public void increment()
    {
        value.incrementAndGet();
    }

    public void set(long value)
    {
        this.value.set(value);
    }

    public void add(long value)
    {
        this.value.addAndGet(value);
    }

    /**
     * VALUE and COUNT print as plain decimal numbers, DURATION and TIME go through TimeUtils, and
     * any other type throws.
     */
    private String getValue()
    {
        String valueString = null;
        switch (type)
        {
            case VALUE:
            case COUNT:
                valueString = value.toString();
                break;
            case DURATION:
                valueString = TimeUtils.toPrettyDuration(value.get(), true);
                break;
            case TIME:
                valueString = TimeUtils.toDeveloperDateTimeString(value.get());
                break;
            default:
                throw new IllegalArgumentException("Unsupported type: " + type);
        }

        return valueString;
    }

    public static void addRuntimeStatistics(String pPrefix, Map<String, Object> statistics)
    {
        // With prefix "Playback", the run count is stored under "Playback•Maintenance•Run Count".
        String prefix = pPrefix + "\u2022" + "Maintenance" + "\u2022";
        for (PlaybackMaintenanceStatistic stat : values())
        {
            statistics.put(prefix + stat.text, stat.getValue());
        }
    }
}
