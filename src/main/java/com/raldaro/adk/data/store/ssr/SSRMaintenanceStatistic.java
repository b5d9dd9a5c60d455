/*
 * Keeps shared counters and timestamps for repository maintenance runs, one AtomicLong per enum
 * constant, which any thread may update through increment, set or add. addRuntimeStatistics then
 * writes every constant into a statistics map, formatting each raw long by the constant's
 * StatisticType.
 */
package com.raldaro.adk.data.store.ssr;

import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.stat.StatisticType;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public enum SSRMaintenanceStatistic
{
   EXCEPTIONS_COUNT("Exception Count", StatisticType.COUNT), LAST_EXECUTION_DURATION("Last Execution Duration",
                                                                                     StatisticType.DURATION),
   LAST_START_TIME("Last Start Time", StatisticType.TIME), RUN_COUNT("Run Count", StatisticType.COUNT),
   SKIPPED_RUN_COUNT("Skipped Run Count", StatisticType.COUNT), TOTAL_EXECUTION_DURATION("Total Execution Duration",
                                                                                         StatisticType.DURATION);

   private final String      text;
   private final StatisticType type;
   /**
    * Starts at zero and is updated without locks, so a snapshot across constants may mix values
    * from different moments.
    */
   private final AtomicLong  value = new AtomicLong();

   private SSRMaintenanceStatistic(final String text, final StatisticType type)
   {
      this.text = text;
      this.type = type;
   }

   public void increment()
   {
      this.value.incrementAndGet();
   }

   public void set(final long value)
   {
      this.value.set(value);
   }

   public void add(final long value)
   {
      this.value.addAndGet(value);
   }

   /**
    * Counts print as plain numbers, durations as pretty durations and times as date-time strings.
    */
   private String getValue()
   {
      String valueString = null;
      switch (type)
      {
         case VALUE:
         case COUNT:
            valueString = this.value.toString();
            break;
         case DURATION:
            valueString = TimeUtils.toPrettyDuration(this.value.get(), true);
            break;
         case TIME:
            valueString = TimeUtils.toDeveloperDateTimeString(this.value.get());
            break;
         // Any type other than the four handled here throws, so giving a new constant another type
         // breaks addRuntimeStatistics.
         default:
            throw new IllegalArgumentException("Unsupported type: " + type);
      }
      return valueString;
   }

   public static void addRuntimeStatistics(final String pPrefix, final Map<String, Object> statistics)
   {
      // With prefix "SSR", the run counter is keyed "SSR•Maintenance•Run Count".
      final String prefix = pPrefix + "\u2022" + "Maintenance" + "\u2022";
      for (final SSRMaintenanceStatistic stat : values())
      {
         statistics.put(prefix + stat.text, stat.getValue());
      }
   }
}
