package com.raldaro.adk.runtime.collector.sqlserver;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.JavaCollector;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.util.log.Log;

/**
 * Reports failed SQL Agent jobs from the "AgentJobsFailed" procedure, only
 * considering those that finished since the last execution.
 */
public class SQLAgentJobsFailed extends CommandExecutor
{
    /**
     * Holds the cut-off for the next run, stored as the decimal string of a RunFinished value.
     */
    private static final String MAX_RUN_FINISHED = "!SQLAgentJobsFailed.MaxRunFinished";
    private static final Log log = new Log(SQLAgentJobsFailed.class);
    private static final String JOB_NAME = "JobName";
    private static final String RAISE_ALARM = "RaiseAlarm";
    private static final String KEY = "Key";
    private static final String RUN_FINISHED = "RunFinished";
    private static final String RUN_STARTED = "RunStarted";
    private static final String MESSAGE = "Message";

    @Override
    public void doExecute(Command command, Agent agent, long overridingTimeStamp, MonitoredEntity monitoredEntity)
            throws ADKException 
    {
        if (log.isDebug()) {
            log.debug("execute(" + command + ", " + overridingTimeStamp + ")");
        }
        ProcedureResult agentJobsFailedResult = JavaCollector.executeChildProcedure(command, monitoredEntity, 
                "sqlserver_spotlight", "AgentJobsFailed", overridingTimeStamp);
        Column jobNameColumn = JavaCollector.getColumn(agentJobsFailedResult, JOB_NAME);
        Column messageColumn = JavaCollector.getColumn(agentJobsFailedResult, MESSAGE);
        Column raiseAlarmColumn = JavaCollector.getColumn(agentJobsFailedResult, RAISE_ALARM);
        Column keyColumn = JavaCollector.getColumn(agentJobsFailedResult, KEY);
        Column runStartedColumn = JavaCollector.getColumn(agentJobsFailedResult, RUN_STARTED);
        Column runFinishedColumn = JavaCollector.getColumn(agentJobsFailedResult, RUN_FINISHED);
        // only jobs finished after this time are reported
        long maxRunFinished = 0L;
        String property = monitoredEntity.getProperty(MAX_RUN_FINISHED);

        // The first-run cut-off is one hour before now in epoch milliseconds, so RunFinished must
        // use the same unit. A stored value that is not a decimal long makes parseLong throw
        // NumberFormatException.
        if (property == null) {
            // first time we have ever run so lets just get the last hour
            maxRunFinished = System.currentTimeMillis() - 3600 * 1000;
        } else {
            // don't get the last hour but only those that have run since the last iteration
            maxRunFinished = Long.parseLong(property);
        }
        for (int row = 0; row < jobNameColumn.size(); row ++) {
            Object jobName = jobNameColumn.getValue(row);
            // The marker's value is persisted for the next run only, and maxRunFinished is not
            // changed, so the marker may sit at any row. Without a marker the stored cut-off
            // stays, and the same jobs can be reported again.
            if (jobName.toString().equals("~MaxRunFinished~")) {
                // this special string denotes the max run time finished
                long value = runFinishedColumn.getLongValue(row);
                monitoredEntity.persistProperty(MAX_RUN_FINISHED, Long.toString(value));
            } else {
                long finishedAt = runFinishedColumn.getLongValue(row);
                // The comparison is strict, so a job finishing exactly at the cut-off is not
                // reported.
                if (finishedAt > maxRunFinished) {
                    // This is a job that we haven't alerted on yet.
                    this.addValue(JOB_NAME, jobName);
                    this.addValue(MESSAGE, messageColumn.getValue(row));
                    this.addValue(RAISE_ALARM, raiseAlarmColumn.getValue(row));
                    this.addValue(KEY, keyColumn.getValue(row));
                    this.addValue(RUN_STARTED, runStartedColumn.getValue(row));
                    this.addValue(RUN_FINISHED, runFinishedColumn.getValue(row));
                }
            }
        }
    }

}
