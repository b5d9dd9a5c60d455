/*
 * Turns SQL Server wait statistics into one flat set of named values per collection. doExecute
 * gets the WaitStats result of the sqlserver_spotlight child procedure and walks its rows,
 * skipping the row whose category is "all". Each other row is summed into overall wait and signal
 * totals and into one total and one rate per wait category. The sums are then emitted through the
 * inherited addValue and addDoubleValue. When the child result is null or has failed, the same
 * names are emitted with null values, so both paths publish an identical set of keys.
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

/**
 * Uses doExecute as its entry point and the value-adding methods it inherits from CommandExecutor.
 * All state lives in local variables, so each call starts from zero.
 */
public class WaitsStatSummary extends CommandExecutor {
    /**
     * Column names read from the WaitStats result. They must match the child procedure's output
     * exactly, because columns are looked up by these strings.
     */
    private static final String WAIT_TIME_MS_TOTAL = "WaitTimeMsTotal";
    private static final String WAIT_TIME_MS_RATE = "WaitTimeMsRate";
    private static final String CATEGORY = "WaitTypeCategory";
    private static final String SIGNAL_WAIT_TIME_MS = "SignalWaitTimeMs";

    /**
     * Reads the child result, aggregates it by category and adds every output value. It throws
     * ADKException on a missing or unrecognised category, and in that case adds no values, since
     * every add happens after the loop.
     */
    @Override
    public void doExecute(final Command command, final Agent agent, long overridingTimeStamp, final MonitoredEntity monitoredEntity) throws ADKException {
        // Passes a 55-second TimeUnits value and the caller's overriding timestamp straight
        // through to the shared helper.
        ProcedureResult waitstats = JavaCollector.getOrExecuteChildProcedure(command, monitoredEntity, "sqlserver_spotlight", "WaitStats", TimeUnits.seconds(55L), overridingTimeStamp);

        // A null result and a failed result are treated the same way, and both lead to the
        // all-null branch.
        final boolean waitstatsFailed = (waitstats == null) || waitstats.hasFailed();

        if (!waitstatsFailed) {
            // The row count comes from the total column alone, so the rate, category and signal
            // columns must have at least as many rows.
            Column waitTimeMsTotalColumn = JavaCollector.getColumn(waitstats, WAIT_TIME_MS_TOTAL);
            Column waitTimeRateColumn = JavaCollector.getColumn(waitstats, WAIT_TIME_MS_RATE);
            Column categoryColumn = JavaCollector.getColumn(waitstats, CATEGORY);
            Column signalWaitTimeMsColumn = JavaCollector.getColumn(waitstats, SIGNAL_WAIT_TIME_MS);

            // Accumulators start at zero, so a result with no rows, or with only the "all" row,
            // yields zeros rather than nulls.
            double totalSignalWaitTimeMs = 0;
            double totalWaitTimeMs = 0;
            double totalWaitTimeMsBACKUP = 0;
            double totalWaitTimeMsCLR = 0;
            double totalWaitTimeMsDBM = 0;
            double totalWaitTimeMsDTC = 0;
            double totalWaitTimeMsIO = 0;
            double totalWaitTimeMsLATCH = 0;
            double totalWaitTimeMsLOCK = 0;
            double totalWaitTimeMsMEMORY = 0;
            double totalWaitTimeMsMISC = 0;
            double totalWaitTimeMsNETWORK = 0;
            double totalWaitTimeMsSERVICEBROKER = 0;
            double totalWaitTimeMsWAITFOR = 0;
            double totalWaitTimeMsSOS = 0;

            // Rates are kept only per category; no overall rate is computed or emitted.
            double rateWaitTimeMsBACKUP = 0;
            double rateWaitTimeMsCLR = 0;
            double rateWaitTimeMsDBM = 0;
            double rateWaitTimeMsDTC = 0;
            double rateWaitTimeMsIO = 0;
            double rateWaitTimeMsLATCH = 0;
            double rateWaitTimeMsLOCK = 0;
            double rateWaitTimeMsMEMORY = 0;
            double rateWaitTimeMsMISC = 0;
            double rateWaitTimeMsNETWORK = 0;
            double rateWaitTimeMsSERVICEBROKER = 0;
            double rateWaitTimeMsSOS = 0;
            double rateWaitTimeMsWAITFOR = 0;

            double rate = 0;
            double total = 0;
            double signal = 0;

            for (int i = 0; i < waitTimeMsTotalColumn.size(); i++) {
                // A null category aborts the whole collection rather than skipping the row.
                Object category = categoryColumn.getValue(i);
                if (category == null) {
                    throw new ADKException("Missing wait category value");
                }
                // Lowercasing makes both the "all" check and the switch below case-insensitive.
                // The "all" row is left out of every sum.
                String lowerCategory = category.toString().toLowerCase();
                if (!lowerCategory.equals("all")) {
                    rate = waitTimeRateColumn.getDoubleValue(i);
                    total = waitTimeMsTotalColumn.getDoubleValue(i);
                    signal = signalWaitTimeMsColumn.getDoubleValue(i);

                    // The overall sums are updated before the category is checked. An unknown
                    // category still throws below, so no partial sums escape.
                    totalWaitTimeMs += total;
                    totalSignalWaitTimeMs += signal;

                    // Each counted row adds to exactly one category. The thirteen category totals
                    // therefore add up to totalWaitTimeMs.
                    switch (lowerCategory) {
                        case "backup":
                            rateWaitTimeMsBACKUP += rate;
                            totalWaitTimeMsBACKUP += total;
                            break;
                        case "clr":
                            rateWaitTimeMsCLR += rate;
                            totalWaitTimeMsCLR += total;
                            break;
                        case "dbm":
                            rateWaitTimeMsDBM += rate;
                            totalWaitTimeMsDBM += total;
                            break;
                        case "dtc":
                            rateWaitTimeMsDTC += rate;
                            totalWaitTimeMsDTC += total;
                            break;
                        case "io":
                            rateWaitTimeMsIO += rate;
                            totalWaitTimeMsIO += total;
                            break;
                        case "latch":
                            rateWaitTimeMsLATCH += rate;
                            totalWaitTimeMsLATCH += total;
                            break;
                        case "lock":
                            rateWaitTimeMsLOCK += rate;
                            totalWaitTimeMsLOCK += total;
                            break;
                        case "memory":
                            rateWaitTimeMsMEMORY += rate;
                            totalWaitTimeMsMEMORY += total;
                            break;
                        case "misc":
                            rateWaitTimeMsMISC += rate;
                            totalWaitTimeMsMISC += total;
                            break;
                        case "network":
                            rateWaitTimeMsNETWORK += rate;
                            totalWaitTimeMsNETWORK += total;
                            break;
                        case "servicebroker":
                            rateWaitTimeMsSERVICEBROKER += rate;
                            totalWaitTimeMsSERVICEBROKER += total;
                            break;
                        case "sos":
                            rateWaitTimeMsSOS += rate;
                            totalWaitTimeMsSOS += total;
                            break;
                        case "waitfor":
                            rateWaitTimeMsWAITFOR += rate;
                            totalWaitTimeMsWAITFOR += total;
                            break;
                        default:
                            // The message uses the category's original text, not the lowercased
                            // form.
                            throw new ADKException("Unknown wait category " + category);
                    }
                }
            }

            // Resource wait is total wait minus signal wait. For example, io rows with total 500
            // and signal 20 plus lock rows with total 300 and signal 80 give a total of 800,
            // signal of 100 and resource of 700.
            addDoubleValue("TotalResourceWaitTimeMs", totalWaitTimeMs - totalSignalWaitTimeMs);
            addDoubleValue("TotalSignalWaitTimeMs", totalSignalWaitTimeMs);

            // CPU time values are not reported here
            addValue("TotalSQLCPUTimeMs", null);
            addValue("TotalUnusedCPUTimeMs", null);

            // Category totals are emitted in a fixed order, with WAITFOR before SOS.
            addDoubleValue("TotalWaitTimeMs", totalWaitTimeMs);
            addDoubleValue("TotalWaitTimeMsBACKUP", totalWaitTimeMsBACKUP);
            addDoubleValue("TotalWaitTimeMsCLR", totalWaitTimeMsCLR);
            addDoubleValue("TotalWaitTimeMsDBM", totalWaitTimeMsDBM);
            addDoubleValue("TotalWaitTimeMsDTC", totalWaitTimeMsDTC);
            addDoubleValue("TotalWaitTimeMsIO", totalWaitTimeMsIO);
            addDoubleValue("TotalWaitTimeMsLATCH", totalWaitTimeMsLATCH);
            addDoubleValue("TotalWaitTimeMsLOCK", totalWaitTimeMsLOCK);
            addDoubleValue("TotalWaitTimeMsMEMORY", totalWaitTimeMsMEMORY);
            addDoubleValue("TotalWaitTimeMsMISC", totalWaitTimeMsMISC);
            addDoubleValue("TotalWaitTimeMsNETWORK", totalWaitTimeMsNETWORK);
            addDoubleValue("TotalWaitTimeMsSERVICEBROKER", totalWaitTimeMsSERVICEBROKER);
            addDoubleValue("TotalWaitTimeMsWAITFOR", totalWaitTimeMsWAITFOR);
            addDoubleValue("TotalWaitTimeMsSOS", totalWaitTimeMsSOS);

            // Rates from several rows in the same category are added together. For example, two
            // latch rows with rates 1.5 and 2.5 report 4.0.
            addDoubleValue("RateWaitTimeMsBACKUP", rateWaitTimeMsBACKUP);
            addDoubleValue("RateWaitTimeMsCLR", rateWaitTimeMsCLR);
            addDoubleValue("RateWaitTimeMsDBM", rateWaitTimeMsDBM);
            addDoubleValue("RateWaitTimeMsDTC", rateWaitTimeMsDTC);
            addDoubleValue("RateWaitTimeMsIO", rateWaitTimeMsIO);
            addDoubleValue("RateWaitTimeMsLATCH", rateWaitTimeMsLATCH);
            addDoubleValue("RateWaitTimeMsLOCK", rateWaitTimeMsLOCK);
            addDoubleValue("RateWaitTimeMsMEMORY", rateWaitTimeMsMEMORY);
            addDoubleValue("RateWaitTimeMsMISC", rateWaitTimeMsMISC);
            addDoubleValue("RateWaitTimeMsNETWORK", rateWaitTimeMsNETWORK);
            addDoubleValue("RateWaitTimeMsSERVICEBROKER", rateWaitTimeMsSERVICEBROKER);
            addDoubleValue("RateWaitTimeMsSOS", rateWaitTimeMsSOS);
            addDoubleValue("RateWaitTimeMsWAITFOR", rateWaitTimeMsWAITFOR);
        } else {
            // This branch mirrors every name emitted on success with a null value. A value name
            // added on the success path must also be added here.
            addValue("TotalResourceWaitTimeMs", null);
            addValue("TotalSignalWaitTimeMs", null);
            addValue("TotalSQLCPUTimeMs", null);
            addValue("TotalUnusedCPUTimeMs", null);

            addValue("TotalWaitTimeMs", null);
            addValue("TotalWaitTimeMsBACKUP", null);
            addValue("TotalWaitTimeMsCLR", null);
            addValue("TotalWaitTimeMsDBM", null);
            addValue("TotalWaitTimeMsDTC", null);
            addValue("TotalWaitTimeMsIO", null);
            addValue("TotalWaitTimeMsLATCH", null);
            addValue("TotalWaitTimeMsLOCK", null);
            addValue("TotalWaitTimeMsMEMORY", null);
            addValue("TotalWaitTimeMsMISC", null);
            addValue("TotalWaitTimeMsNETWORK", null);
            addValue("TotalWaitTimeMsSERVICEBROKER", null);
            addValue("TotalWaitTimeMsWAITFOR", null);
            addValue("TotalWaitTimeMsSOS", null);

            // Rate names are nulled in the same order as on the success path, with SOS before
            // WAITFOR.
            addValue("RateWaitTimeMsBACKUP", null);
            addValue("RateWaitTimeMsCLR", null);
            addValue("RateWaitTimeMsDBM", null);
            addValue("RateWaitTimeMsDTC", null);
            addValue("RateWaitTimeMsIO", null);
            addValue("RateWaitTimeMsLATCH", null);
            addValue("RateWaitTimeMsLOCK", null);
            addValue("RateWaitTimeMsMEMORY", null);
            addValue("RateWaitTimeMsMISC", null);
            addValue("RateWaitTimeMsNETWORK", null);
            addValue("RateWaitTimeMsSERVICEBROKER", null);
            addValue("RateWaitTimeMsSOS", null);
            addValue("RateWaitTimeMsWAITFOR", null);
        }
    }
}
