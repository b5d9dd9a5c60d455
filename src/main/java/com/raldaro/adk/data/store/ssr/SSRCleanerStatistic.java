/*
 * Process-wide counters for the SSR cleaner, one enum constant per figure, each backed by an
 * AtomicLong so concurrent updates are not lost. The statistic type decides how a value is
 * rendered when it is copied into a runtime-statistics map.
 */
package com.raldaro.adk.data.store.ssr;

import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.stat.StatisticType;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public enum SSRCleanerStatistic {
    EXCEPTIONS_COUNT("Exception Count", StatisticType.COUNT),
    LAST_EXECUTION_DURATION("Last Execution Duration", StatisticType.DURATION),
    LAST_DELETED_FACTS("Last Deleted Facts", StatisticType.COUNT),
    LAST_START_TIME("Last Start Time", StatisticType.TIME),
    RUN_COUNT("Run Count", StatisticType.COUNT),
    SKIPPED_RUN_COUNT("Skipped Run Count", StatisticType.COUNT),
    TOTAL_EXECUTION_DURATION("Total Execution Duration", StatisticType.DURATION),
    TOTAL_DELETED_FACTS("Total Deleted Facts", StatisticType.COUNT),
    ;

    private final String text;
    private final StatisticType type;
    /**
     * Belongs to the enum singleton, so all users in the JVM share it until a test clears it.
     */
    private final AtomicLong value = new AtomicLong();

    SSRCleanerStatistic(String _text, StatisticType _type) {
        text = _text;
        type = _type;
    }

    public void increment() {
        value.incrementAndGet();
    }

    public void set(long _value) {
        value.set(_value);
    }

    public void add(long _value) {
        value.addAndGet(_value);
    }

    /**
     * Counts are printed as plain numbers; durations and times go through TimeUtils formatting, so
     * raw values are held in milliseconds.
     */
    private String getValue() {
        String valueString = null;
        switch (type) {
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
                // impossible to get here
                throw new IllegalArgumentException("Unsupported type: " + type);
        }
        return valueString;
    }

    public static void addRuntimeStatistics(String prefix, Map<String, Object> statistics) {
        // the bullet separates the prefix from the statistic name
        for (SSRCleanerStatistic stat : values()) {
            // Existing entries under the same key are overwritten.
            statistics.put(prefix + "\u2022" + stat.text, stat.getValue());
        }
    }

    public TestAccessor getTestAccessor() {
        return new TestAccessor();
    }

    /**
     * Exposes the raw number without formatting and allows a reset to zero.
     */
    public class TestAccessor {
        public long getRawValue() {
            return value.get();
        }

        public String getText() {
            return text;
        }

        public void clear() {
            value.set(0);
        }
    }
}
