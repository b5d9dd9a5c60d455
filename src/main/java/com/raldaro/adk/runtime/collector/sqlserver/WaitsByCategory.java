/*
 * Turns per-wait-type statistics into each category's share of total wait time and reports signal
 * waits as a separate CPU category. Rows whose category is all, in any letter case, are skipped.
 * Each other row adds WaitTimeMs minus SignalWaitTimeMs to its category and adds its signal wait
 * to the CPU total.
 */
package com.raldaro.adk.runtime.collector.sqlserver;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.JavaCollector;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.util.TimeUnits;

import java.util.HashMap;
import java.util.Map;

/**
 * Calculates % of each wait category vs. total wait
 */
public class WaitsByCategory extends CommandExecutor {

    private static final String WAIT_TIME_MS = "WaitTimeMs";
    private static final String SIGNAL_WAIT_TIME_MS = "SignalWaitTimeMs";
    private static final String CATEGORY = "WaitTypeCategory";

    public void doExecute(Command command, Agent agent, long overridingTimeStamp, MonitoredEntity monitoredEntity) throws ADKException {
        ProcedureResult waitstats = JavaCollector.getOrExecuteChildProcedure(command, monitoredEntity, "sqlserver_spotlight",
                "WaitStats", TimeUnits.seconds(55L), overridingTimeStamp);
        // A missing or failed child result ends the collection with no rows.
        if (waitstats == null || waitstats.hasFailed()) {
            return;
        }
        Column waittimems = JavaCollector.getColumn(waitstats, WAIT_TIME_MS);
        Column signalwait = JavaCollector.getColumn(waitstats, SIGNAL_WAIT_TIME_MS);
        Column categorycol = JavaCollector.getColumn(waitstats, CATEGORY);

        Map<String,Long> categories = new HashMap<String,Long>();
        long totalcpu = 0;
        long totalwait = 0;
        for (int row = 0; row < waittimems.size(); row++) {
            String category = categorycol.getStringValue(row);
            if (!category.equalsIgnoreCase("all")) {
                long signalWait = signalwait.getLongValue(row);
                long value = waittimems.getLongValue(row) - signalWait;
                totalwait += value;

                //Add it to the existing category value.
                if (categories.containsKey(category)) {
                    // Several rows with the same category are summed into one entry.
                    value += categories.get(category);
                }
                categories.put(category, value);

                totalcpu += signalWait;
            }
        }
        // Adding CPU back makes totalwait the sum of WaitTimeMs over the included rows. Example:
        // rows A at 100/20 and B at 50/10 give A 80, B 40, CPU 30 and a total of 150, so 53.3%,
        // 26.7% and 20%.
        totalwait += totalcpu;

        // Guards the division; with no included rows or a zero total nothing is emitted.
        if (totalwait > 0) {
            for (Map.Entry<String,Long> entry: categories.entrySet()) {
                addValue("category", entry.getKey());
                addDoubleValue("pct_of_total", entry.getValue().doubleValue() / totalwait * 100);
            }
            addValue("category", "CPU");
            addDoubleValue("pct_of_total", (double) totalcpu / totalwait * 100);
        }
    }
}
