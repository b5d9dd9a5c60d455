/*
 * Turns SQL Server wait statistics into performance health metrics. doExecute totals the
 * "WaitStats" rows and derives an IO latency, the share of wait time spent on CPU or IO, and a
 * db_time figure. It maps the first two onto 0-100 scores and averages them into an overall score
 * once db_time reaches 25. It also publishes a threshold taken from the highest-severity enabled
 * threshold of the package's PerformanceHealthAlarm rule. A missing or failed wait statistics
 * result yields null values instead.
 */
package com.raldaro.adk.runtime.collector.sqlserver;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.RuleThresholdsComponent;
import com.raldaro.adk.configuration.component.Threshold;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.JavaCollector;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.TimeUnits;
import com.raldaro.adk.util.log.Log;

/**
 * Calculates the PerformanceHealth metrics from the wait statistics.
 */
public class PerformanceHealth extends CommandExecutor
{
    private static final Log log = new Log(PerformanceHealth.class);
    /**
     * Column names read from the WaitStats result.
     */
    private static final String WAIT_TYPE = "WaitType";
    private static final String WAITING_TASKS_COUNT = "WaitingTasksCount";
    private static final String WAIT_TIME_MS = "WaitTimeMs";
    private static final String SIGNAL_WAIT_TIME_MS = "SignalWaitTimeMs";
    private static final String CATEGORY = "WaitTypeCategory";

  @Override
    public void doExecute(Command command, Agent agent, long overridingTimeStamp, MonitoredEntity monitoredEntity) throws ADKException
    {
        ProcedureResult waitstats = JavaCollector.getOrExecuteChildProcedure(command, monitoredEntity,
            "sqlserver_spotlight",
            "WaitStats",
            TimeUnits.seconds(55),
            overridingTimeStamp);
        // A null or failed result skips all calculation and takes the null-value branch at the
        // end.
        if (waitstats != null && !waitstats.hasFailed())
        {
            Column waitTypeCol = JavaCollector.getColumn(waitstats, WAIT_TYPE);
            Column waitingTasksCountCol = JavaCollector.getColumn(waitstats, WAITING_TASKS_COUNT);
            Column waitTimeCol = JavaCollector.getColumn(waitstats, WAIT_TIME_MS);
            Column signalWaitCol = JavaCollector.getColumn(waitstats, SIGNAL_WAIT_TIME_MS);
            Column categoryCol = JavaCollector.getColumn(waitstats, CATEGORY);
            // Page IO latch task counts and wait times are summed only over rows whose wait type
            // starts with PAGEIOLATCH, and they feed the latency average.
            long tasksWaitingOnPageIOLatch = 0;
            long pageIOLatchWait = 0;
            // compute the totals we need
            double totalWait = 0;
            long cpuWait = 0;
            long ioWait = 0;
            for (int row = 0; row < waitTypeCol.size(); row++)
            {
                String waitType = waitTypeCol.getStringValue(row).toUpperCase();
                // Because of the upper-casing this match ignores case; TOTAL and CXPACKET rows are
                // left out of every sum, including totalWait.
                if (waitType.equals("TOTAL") || waitType.equals("CXPACKET"))
                {
                    continue;
                }
                
                if (waitType.startsWith("PAGEIOLATCH"))
                {
                    tasksWaitingOnPageIOLatch += waitingTasksCountCol.getLongValue(row);
                    pageIOLatchWait += waitTimeCol.getLongValue(row);
                }
                
                // Only IO-category rows feed ioWait, with their signal wait removed; that signal
                // wait still reaches cpuWait below, so no row's time is counted twice in
                // cpuAndIOWait.
                if (categoryCol.getStringValue(row).equalsIgnoreCase("IO"))
                {
                    // Exclude CPU wait
                    ioWait += waitTimeCol.getLongValue(row) - signalWaitCol.getLongValue(row);
                }
                // Signal wait is summed for every remaining row, whatever its category.
                cpuWait += signalWaitCol.getLongValue(row);
                totalWait += waitTimeCol.getLongValue(row);
            }
            long cpuAndIOWait = ioWait + cpuWait;
            // Compute the IO Latency metric
            double ioLatency = 0.0;
            // With no PAGEIOLATCH tasks the latency stays 0, which avoids a division by zero; for
            // example 300 ms of latch wait over 20 tasks gives 15.
            if (tasksWaitingOnPageIOLatch > 0)
            {
                ioLatency = (double)pageIOLatchWait / tasksWaitingOnPageIOLatch;
            }
            // Compute CPU & IO percent
            double cpuIOPercent = 0.0;
            // Example: cpuWait 400, ioWait 350 and totalWait 1000 give 75 percent.
            if (totalWait > 0.0)
            {
                cpuIOPercent = ((double)(cpuAndIOWait)/totalWait)*100.0;
            }
            // This is the same CPU plus IO sum divided by 60; the overall score is computed from
            // the sub-scores only once this reaches 25.
            double dbTime = (double)(cpuWait + ioWait)/60.0;

            // cpuIOPercent is the percentage of total
            // wait time that was spent on either the CPU or IO
  
            double ioLatencyScore = 100.0;
            // Latency under 5 scores 100; for example a latency of 15 loses (15 - 5) / 5 * 10 = 20
            // points and scores 80, before NumberUtils.limit0To100 is applied.
            if (ioLatency < 5.0)
            {
                ioLatencyScore = 100.0;
            }
            else
            {
                // Every 5ms of ioLatency above 5ms costs 10 points from 100.
                ioLatencyScore = 100.0 - ((ioLatency - 5.0) / 5.0) * 10.0;
                ioLatencyScore = NumberUtils.limit0To100(ioLatencyScore);
            }

            double cpuIOScore = 100.0;
            // Above 95 percent scores 100; 75 percent loses (95 - 75) / 5 * 10 = 40 points and
            // scores 60.
            if (cpuIOPercent > 95.0)
            {
                cpuIOScore = 100.0;
            }
            else
            {
                // Every 1% below 95% takes 2 points off 100.
                cpuIOScore = 100.0 - ((95.0 - cpuIOPercent) / 5.0) * 10.0;
                cpuIOScore = NumberUtils.limit0To100(cpuIOScore);
            }
            // These four values are added before the rule lookup, so a missing rule or thresholds
            // component throws only after they are recorded.
            this.addDoubleValue("io_latency_score", ioLatencyScore);
            this.addDoubleValue("cpu_io_score", cpuIOScore);
            this.addDoubleValue("io_latency", ioLatency);
            this.addDoubleValue("db_time", dbTime);
            
            double thresholdValue = Double.NEGATIVE_INFINITY;
            Severity severity = Severity.DISABLED;
            // The rule is looked up by name under the monitored entity's package path; if the rule
            // or its thresholds component is missing, the command fails with an ADKException.
            RuntimeDefinition ruleDefn = monitoredEntity.findRuleRuntimeDefinition(new DefinitionPath(monitoredEntity
                .getDefinitionPath().toPathWithType(DefinitionType.MONITORED_ENTITY, DefinitionType.PACKAGE, monitoredEntity.getPackagePath().getDefinitionName()), DefinitionType.RULE,
                "PerformanceHealthAlarm"));
            if (ruleDefn == null)
            {
                throw new ADKException("Missing PerformanceHealthAlarm rule");
            }
            RuleThresholdsComponent rtc = (RuleThresholdsComponent)ruleDefn.getComponent(ComponentType.RULE_THRESHOLDS);
            if (rtc == null)
            {
                throw new ADKException("Missing thresholds");
            }
            for (Threshold threshold : rtc.getThresholds())
            {
                // Find the threshold that is enabled and has the highest severity, take
                // the maximum value.
                // If no enabled one is found then use 100 and log an error.
                if (threshold.isEnabled())
                {
                    // Starting from DISABLED, a threshold replaces the current pick only when its
                    // severity is strictly higher, so among equal severities the first one in list
                    // order wins.
                    if (threshold.getSeverity().compareTo(severity) > 0)
                    {
                        thresholdValue = threshold.getMaximum();
                        severity = threshold.getSeverity();                        
                    }
                }                                
            }
            // A value still at negative infinity means no enabled threshold ranked above DISABLED;
            // 100 is published instead and an error is logged.
            if (thresholdValue == Double.NEGATIVE_INFINITY)
            {
                this.addDoubleValue("threshold", 100.0);
                log.error("Missing rule threshold in PerformanceHealthAlarm for " + monitoredEntity.getMonitoredEntityName());
            }
            else
            {
                this.addDoubleValue("threshold", thresholdValue);
            }
            
            double score = 100.0;
            // Below 25 the score is fixed at 100 whatever the sub-scores are, and no debug trace
            // is written.
            if (dbTime < 25.0)
            {
                this.addDoubleValue("score", 100.0);
            }
            else
            {
                // Performance health is an average of the IO latency and CPU/IO score
                score = NumberUtils.limit0To100((ioLatencyScore + cpuIOScore) / 2);
                // With the examples above, (80 + 60) / 2 gives a score of 70.
                this.addDoubleValue("score", score);
                // The trace lists every intermediate figure and is built only when debug logging
                // is on.
                if (log.isDebug())
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append("---------------------------------------------\n");
                    sb.append("Performance Health calculation for ").append(command.getMonitoredEntityName()).append(
                        "\n");
                    sb.append("cpuWait                   = ").append(cpuWait).append("\n");
                    sb.append("ioWait                    = ").append(ioWait).append("\n");
                    sb.append("pageIOLatchWait           = ").append(pageIOLatchWait).append("\n");
                    sb.append("tasksWaitingOnPageIOLatch = ").append(tasksWaitingOnPageIOLatch).append("\n");
                    sb.append("totalWait                 = ").append(totalWait).append("\n");
                    sb.append("dbTime                    = ").append(dbTime).append("\n");
                    sb.append("ioLatency                 = ").append(ioLatency).append("\n");
                    sb.append("ioLatencyScore            = ").append(ioLatencyScore).append("\n");
                    sb.append("cpuIOPercent              = ").append(cpuIOPercent).append("\n");
                    sb.append("cpuIOScore                = ").append(cpuIOScore).append("\n");
                    sb.append("score                     = ").append(score).append("\n");
                    sb.append("---------------------------------------------\n");
                    log.debug(sb.toString());
                }
            }
        }
        else
        {
            // Every metric, plus health, is null when no wait statistics are available; threshold
            // is not added on this path.
            this.addNullValue("io_latency_score");
            this.addNullValue("cpu_io_score");
            this.addNullValue("io_latency");
            this.addNullValue("db_time");
            this.addNullValue("score");
            this.addNullValue("health");
        }
    }
};
