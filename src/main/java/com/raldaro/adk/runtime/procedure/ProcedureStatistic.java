package com.raldaro.adk.runtime.procedure;

import com.raldaro.adk.util.TimeUtils;

import java.util.Map;

/**
 * Running totals, extremes and latest values of a procedure's execution time, connection wait and
 * row count.
 */
public class ProcedureStatistic {
    /** Number of times the procedure has been executed. */
    private int numberOfExecutions;
    /** Number of times the procedure failed. */
    private int numberofFailures;
    /** Total time spent processing the procedure. */
    private long totalExecutionTime;
    /** Minimum execution time. */
    private long minimumExecutionTime = Long.MAX_VALUE;
    /** Maximum execution time. */
    private long maximumExecutionTime = Long.MIN_VALUE;
    /** Latest execution time. */
    private long latestExecutionTime = 0L;

    /** Time when last executed. */
    private long lastExecutedAt;

    /** Total number of rows in the result. */
    private long totalRows;
    /** Minimum number of rows found in a single execution of the procedure. */
    private long minimumRowCount = Long.MAX_VALUE;
    /** Maximum number of rows found in a single execution of the procedure. */
    private long maximumRowCount = Long.MIN_VALUE;
    /**
     * Zero until the first collection, then overwritten on every call.
     */
    private long latestRowCount = 0L;
    /** Total waited for connection availablity  */
    private long totalWaitedTime;
    /** Minimum time spent waiting for connection availablity  */
    private long minimumWaitedTime = Long.MAX_VALUE;
    /** Maximum time spent waiting for connection availablity. */
    private long maximumWaitedTime = Long.MIN_VALUE;
    private long latestWaitedTime = 0L;

    /**
     * Only supplies the description segment of the published statistic names.
     */
    private final ProcedureStatisticType procedureStatisticType;

    public ProcedureStatistic(ProcedureStatisticType statisticType) {
        this.procedureStatisticType = statisticType;
    }

    /**
     * This method sets the numbers of executions and total execution time, etc.
     * @param executionTime execution time takes
     * @param waitTime how long this execution waits for an available connection
     * @param numberOfRows number of rows of results from the execution
     */
    public void collectStatistics(final long executionTime, final long waitTime, final int numberOfRows, boolean wasSuccessful) {
        totalExecutionTime += executionTime;
        totalWaitedTime += waitTime;

        // Wall-clock time at collection, not when the execution started.
        lastExecutedAt = System.currentTimeMillis();

        ++numberOfExecutions;

        if (!wasSuccessful) {
            ++numberofFailures;
        }

        // Separate ifs rather than else-if, because the first sample must replace both the
        // MAX_VALUE minimum and the MIN_VALUE maximum.
        if (executionTime < minimumExecutionTime) {
            minimumExecutionTime = executionTime;
        }

        if (executionTime > maximumExecutionTime) {
            maximumExecutionTime = executionTime;
        }

        if (waitTime > maximumWaitedTime) {
            maximumWaitedTime = waitTime;
        }

        if (waitTime < minimumWaitedTime) {
            minimumWaitedTime = waitTime;
        }

        totalRows += numberOfRows;

        if (numberOfRows < minimumRowCount) {
            minimumRowCount = numberOfRows;
        }

        if (numberOfRows > maximumRowCount) {
            maximumRowCount = numberOfRows;
        }

        // Latest values are overwritten on each call regardless of success.
        latestExecutionTime = executionTime;
        latestRowCount = numberOfRows;
        latestWaitedTime = waitTime;

    }

    public void addRuntimeStatistics(String statPrefix, String statSuffux, Map<String, Object> target) {
        // Nothing is published before the first execution, so the MAX_VALUE and MIN_VALUE starting
        // extremes are never exposed.
        if (numberOfExecutions > 0) {
            // Names join with a bullet, e.g. statPrefix•Background•statSuffux•Count.
            final String prefix = statPrefix
                + "\u2022" + procedureStatisticType.getDescription()
                + "\u2022" + statSuffux;

            target.put(prefix + "\u2022" + "Count", numberOfExecutions);
            target.put(prefix + "\u2022" + "Failures", numberofFailures);

            target.put(prefix + "\u2022" + "Last @ ",
                TimeUtils.toDeveloperDateTimeString(lastExecutedAt));

            // Cast before dividing keeps fractions: 3 runs totaling 100 ms average 33.33, not 33.
            target.put(prefix + "\u2022" + "Time - Average",
                ((double) (totalExecutionTime)) / numberOfExecutions);

            target.put(prefix + "\u2022" + "Time - Latest",
                latestExecutionTime);

            target.put(prefix + "\u2022" + "Time - Maximum",
                maximumExecutionTime);

            target.put(prefix + "\u2022" + "Time - Minimum",
                minimumExecutionTime);

            target.put(prefix + "\u2022" + "Waited - Average",
                ((double) totalWaitedTime) / numberOfExecutions);

            target.put(prefix + "\u2022" + "Waited - Latest",
                latestWaitedTime);

            target.put(prefix + "\u2022" + "Waited - Maximum",
                maximumWaitedTime);

            target.put(prefix + "\u2022" + "Waited - Minimum",
                minimumWaitedTime);

            target.put(prefix + "\u2022" + "Rows - Average",
                ((double) totalRows) / numberOfExecutions);

            target.put(prefix + "\u2022" + "Rows - Latest", latestRowCount);

            target.put(prefix + "\u2022" + "Rows - Maximum", maximumRowCount);

            target.put(prefix + "\u2022" + "Rows - Minimum", minimumRowCount);
        }
    }

    public double getAverageExecutionTime() {
        // Returns 0 with no executions instead of the NaN that 0.0 / 0 would produce.
        return numberOfExecutions > 0 ? ((double) totalExecutionTime) / numberOfExecutions : 0;
    }

    public double getAverageRowCount() {
        return numberOfExecutions > 0 ? (double) totalRows / numberOfExecutions : 0;
    }

    public double getPercentageFailure() {
        // Percent, not a fraction: 1 failure in 4 executions gives 25.0.
        return numberOfExecutions > 0 ? ((double) (numberofFailures)) / numberOfExecutions * 100 : 0;
    }

}
