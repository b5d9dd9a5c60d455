/*
 * Runs a fixed sequence of CPU diagnostic checks against one monitored SQL Server entity and
 * appends each check's ID, description, error state and confidence to the command through
 * DiagnoseUtils.addToCommandResults. execute must run first, because it resolves the entity and
 * its hosting machine into fields that every check method reads. Each check runs child procedures,
 * derives a confidence from their result columns, and catches its own exceptions, so a failing
 * check is recorded as an error and the later checks still run. The confidence from the general
 * query-execution check is passed to the hash, sort and parallelism checks, which can only score
 * when it exceeds 0.15.
 */
package com.raldaro.adk.runtime.collector.sqlserver;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.JavaCollector;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The fields are set by execute and then read by the check methods, so each execute call
 * overwrites the state left by the previous one.
 */
public class DiagnoseCPU {
    private static final Log log = new Log(DiagnoseCPU.class);

    private Command command;
    private MonitoredEntity me;
    private MonitoredEntity hostME;
    /**
     * Passed unchanged to every child procedure execution, including the host process query.
     */
    private long overridingTimeStamp;

    public void execute(Command command, Agent agent, long overridingTimeStamp) throws ADKException {
        if (log.isDebug()) {
            log.debug("execute(" + command + ", " + overridingTimeStamp + ")");
        }
        this.command = command;
        this.overridingTimeStamp = overridingTimeStamp;
        // A null result means no entity has that name, so the command is marked invalid and none
        // of the checks run.
        me = agent.getMonitoredEntity(command.getMonitoredEntityName());
        if (me == null) {
            command.setErrorCode(ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitValue());
            command.setErrorText(ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitMessage());
            command.setValid(false);
            return;
        }

        //look up the hosting machine
        String hostName = me.getHostedByName();
        // hostME stays null when the entity names no host; only the non-SQL Server check uses it,
        // and it hands the value to checkHostState as is.
        hostME = Strings.isNullOrEmpty(hostName) ? null : agent.getMonitoredEntity(hostName);

        // Taken once before any check runs; the detail checks sum only recent workload rows whose
        // last_execution_time is less than this value.
        long methodStartTime = System.currentTimeMillis();

        //fetch diagnostic for Excessive query Optimization
        executeExcessiveQueryOptimization(1);

        //fetch diagnostic for Query Execution - All
        double sqlActivityConfidence = executeQueryExecutionGeneral(2);

        //fetch diagnostic for Query Execution - Hash
        executeQueryExecutionDetails(3, sqlActivityConfidence, methodStartTime, "HASH");

        //fetch diagnostic for Query Execution - Sort
        executeQueryExecutionDetails(4, sqlActivityConfidence, methodStartTime, "SORT");

        //fetch diagnostic for Query Execution - Parallelism
        executeQueryExecutionDetails(5, sqlActivityConfidence, methodStartTime, "Parallelism");

        //Fetch diagnostic for CPU.Non-SQL Server CPU Usage
        executeNonSQLServerCPUUsage(0);

        // Set even when individual checks failed, since each failure is already carried in that
        // check's own result entry.
        command.setValid(true);
    }

    /**
     * Scores 1 when the busiest host process above 1% CPU is neither sqlservr.exe nor PID 0, and
     * scores 0 otherwise, including when no process passes the filter.
     */
    private void executeNonSQLServerCPUUsage(int checkID) throws ADKException {
        double confidence = 0.0;
        String errorMessage = "";
        try {
            //call checkHostState to query for host state
            errorMessage = JavaCollector.checkHostState(hostME);
            // An empty string from checkHostState means the host can be queried; any other text
            // becomes the check's error message, and the process query is skipped.
            if (errorMessage.equals("")) {
                DefinitionPath path = JavaCollector.createChildProcedurePath(hostME, "windows", "processes");
                ProcedureResult pr = hostME.executeProcedureViaQueue(path, Arguments.EMPTY_ARGUMENTS, overridingTimeStamp, Boolean.TRUE, Failure.IS_NOISY , true);
                //parse result
                Column nameColumn = JavaCollector.getColumn(pr, "Instance");
                Column cpuColumn = JavaCollector.getColumn(pr, "PctProcessor");
                Column pidColumn = JavaCollector.getColumn(pr, "PID");
                //keep only processes using more than 1% CPU
                List<WindowsProcess> topCPU = new ArrayList<>();
                // The three columns are read by the same row index, so row i of each describes one
                // process.
                for (int i = 0; i < nameColumn.size(); i++) {
                    double pcpu = cpuColumn.getDoubleValue(i);
                    double ppid = pidColumn.getDoubleValue(i);
                    // Strictly greater than 1, so a process at exactly 1% CPU is left out.
                    if (pcpu > 1) {
                        String pname = nameColumn.getStringValue(i);
                        topCPU.add(new WindowsProcess(pcpu, pname, ppid));
                    }
                }
                // Sort top CPU processes
                Collections.sort(topCPU, Collections.reverseOrder());
                // Determine confidence. If the top CPU consumer is neither SQL Server nor Process ID 0, then confidence will be 1.
                if (topCPU.size() > 0) {
                    // After the descending sort, index 0 holds the highest CPU. For example,
                    // sqlservr.exe at 40 and another process at 30 gives confidence 0, because the
                    // name match ignores case.
                    if (!topCPU.get(0).getName().equalsIgnoreCase("sqlservr.exe") && topCPU.get(0).getPID() != 0)
                        confidence = 1;
                }
            }
        } catch (Exception e) {
            if (log.isDebug()) {
                log.debug("executeNonSQLServerCPUUsage()", e);
            }
            errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
        }

        if (log.isTrace()) {
            log.trace("executeNonSQLServerCPUUsage(): confidence=" + confidence + ", errorMessage=" + errorMessage);
        }
        // Here the error flag is derived from the message being non-empty instead of being tracked
        // separately.
        DiagnoseUtils.addToCommandResults(command, checkID, errorMessage.length() > 0, errorMessage, confidence, "Non SQL Server CPU Usage");
    }

    /**
     * Confidence is the optimizer's elapsed-time rate divided by the CPU time available per
     * second. For example, ratevalue 0.5 with cpucount 2 gives 500 / 2000 = 0.25.
     */
    private void executeExcessiveQueryOptimization(int checkID) throws ADKException {
        double confidence = 0.0;
        boolean error = false;
        String errorMessage = "";
        try {
            //fetch data from query execution using sqloptimizerinfo child procedure
            ProcedureResult pr = JavaCollector.executeChildProcedure(command, me, "sqlserver_spotlight", "sqloptimizerinfo", overridingTimeStamp);
            //parse result
            Column counterColumn = JavaCollector.getColumn(pr, "counter");
            Column ratevalueColumn = JavaCollector.getColumn(pr, "ratevalue");
            Column cpucountColumn = JavaCollector.getColumn(pr, "cpucount");
            double sqlOptimzationRate = 0.0;
            // If no row has the counter "elapsed time", the rate stays 0 and the confidence stays
            // 0.
            int cpuCount = 1;
            for (int i = 0; i < counterColumn.size(); i++) {
                String counter = counterColumn.getStringValue(i);
                if ("elapsed time".equalsIgnoreCase(counter)) {
                    //calculate sql optimization rate in milliseconds
                    sqlOptimzationRate = ratevalueColumn.getDoubleValue(i) * 1000.0;
                    // Only the first matching row is used, because the loop breaks right after it.
                    cpuCount = (int) cpucountColumn.getLongValue(i);
                    break;
                }
            }
            //calculate fraction of available CPU time
            double availableMillisecs = 1000 * cpuCount;
            // A cpucount of zero or below makes the divisor non-positive, and the confidence is
            // then left at 0.
            if (availableMillisecs > 0) {
                confidence = sqlOptimzationRate / availableMillisecs;
            }
            //execute child procedures
            JavaCollector.executeChildProcedure(command, me, "sqlserver_spotlight", "sqlstatistics", overridingTimeStamp);
            JavaCollector.executeChildProcedure(command, me, "sqlserver_spotlight", "sqlrecompilingqueries", overridingTimeStamp);
            JavaCollector.executeChildProcedure(command, me, "sqlserver_spotlight", "sqladhocqueries", overridingTimeStamp);
        } catch (Exception e) {
            if (log.isDebug()) {
                log.debug("executeExcessiveQueryOptimization()", e);
            }
            error = true;
            errorMessage = e.getMessage();
        }

        if (log.isTrace()) {
            log.trace("executeExcessiveQueryOptimization(): confidence=" + confidence + ", error=" + error + ", errorMessage=" + errorMessage);
        }
        DiagnoseUtils.addToCommandResults(command, checkID, error, errorMessage, confidence, "Excessive Query Optimization");
    }

    /**
     * Scores the session CPU-time rate against available CPU. For example, cpu_time_rate 300 with
     * cpucount 4 gives 300 / 4000 = 0.075. The value is also returned to gate the detail checks.
     */
    private double executeQueryExecutionGeneral(int checkID) throws ADKException {
        double confidence = 0.0;
        boolean error = false;
        String errorMessage = "";
        try {
            //fetch data from query execution using sqlsessionsummary child procedure
            ProcedureResult pr = JavaCollector.executeChildProcedure(command, me, "sqlserver_spotlight", "sqlsessionsummary", overridingTimeStamp);
            //parse result
            Column counterColumn = JavaCollector.getColumn(pr, "cpu_time_rate");
            Column cpucountColumn = JavaCollector.getColumn(pr, "cpucount");
            double sqlExecuteRate = 0.0;
            int cpuCount = 1;
            // Exactly one row is required; zero or several rows leave the rate at 0, so the
            // confidence is 0.
            if (counterColumn.size() == 1) {
                //calculate sql execute rate
                sqlExecuteRate = counterColumn.getDoubleValue(0);
                cpuCount = (int) cpucountColumn.getLongValue(0);
            }
            //calculate fraction of available CPU time
            double availableMillisecs = 1000 * cpuCount;
            if (availableMillisecs > 0) {
                confidence = sqlExecuteRate / availableMillisecs;
            }
            //fetch data using sql current workload child procedure
            JavaCollector.executeChildProcedure(command, me, "sqlserver_spotlight", "sqlcurrentworload", overridingTimeStamp);
        } catch (Exception e) {
            if (log.isDebug()) {
                log.debug("executeQueryExecutionGeneral()", e);
            }
            error = true;
            errorMessage = e.getMessage();
        }

        if (log.isTrace()) {
            log.trace("executeQueryExecutionGeneral(): confidence=" + confidence + ", error=" + error + ", errorMessage=" + errorMessage);
        }
        DiagnoseUtils.addToCommandResults(command, checkID, error, errorMessage, confidence, "Query Execution - All");
        // Returned even when an exception was caught, in which case it holds whatever was computed
        // before the failure, or 0.
        return confidence;
    }

    /**
     * details is lowercased to build the child procedure names and used unchanged in the check
     * description and log text.
     */
    private void executeQueryExecutionDetails(int checkID, double sqlActivityConfidence, long methodStartTime, String details) throws ADKException {
        double confidence = 0.0;
        boolean error = false;
        String errorMessage = "";
        try {
            //fetch data from current workload details through specific child procedure
            ProcedureResult pr = JavaCollector.executeChildProcedure(command, me, "sqlserver_spotlight", "sqlcurrentworkload" + details.toLowerCase(), overridingTimeStamp);
            //parse result
            Column keyColumn = JavaCollector.getColumn(pr, "key_column");
            // Only the number of rows matters; the key values themselves are not read.
            int currentWorkloadCount = keyColumn.size();
            pr = JavaCollector.executeChildProcedure(command, me, "sqlserver_spotlight", "sqlrecentworkload" + details.toLowerCase(), overridingTimeStamp);
            //parse result
            Column lastCPUColumn = JavaCollector.getColumn(pr, "last_worker_time");
            Column lastExecuteTime = JavaCollector.getColumn(pr, "last_execution_time");
            double sqlOperatorCPURate = 0.0;
            for (int i = 0; i < lastCPUColumn.size(); i++) {
                // Rows whose last execution time is equal to or later than methodStartTime are
                // left out of the sum.
                if (lastExecuteTime.getLongValue(i) < methodStartTime) {
                    sqlOperatorCPURate += lastCPUColumn.getDoubleValue(i);
                }
            }
            //calculate sql operator confidence
            sqlOperatorCPURate /= 1000.0;
            sqlOperatorCPURate /= 30.0;
            // For example, a general confidence of 0.2 with no current workload rows and a zero
            // rate still gives 0. Any activity at all gives the fixed 0.2.
            if ((sqlActivityConfidence > 0.15) && ((sqlOperatorCPURate > 0.0) || (currentWorkloadCount > 0)))
                confidence = 0.2;

        } catch (Exception e) {
            if (log.isDebug()) {
                log.debug("executeQueryExecution" + details + "()", e);
            }
            error = true;
            errorMessage = e.getMessage();
        }

        if (log.isTrace()) {
            log.trace("executeQueryExecution" + details + "(): confidence=" + confidence + ", error=" + error + ", errorMessage=" + errorMessage);
        }
        DiagnoseUtils.addToCommandResults(command, checkID, error, errorMessage, confidence, "Query Execution - " + details);
    }

    /**
     * Orders processes by CPU alone, ascending, so execute's reverse-order sort puts the highest
     * CPU first.
     */
    private static class WindowsProcess implements Comparable<WindowsProcess> {
        private final double cpu;
        private final String name;
        private final double pid;

        public WindowsProcess(double cpu, String name, double pid) {
            this.cpu = cpu;
            this.name = name;
            this.pid = pid;
        }

        public String getName() {
            return name;
        }

        public double getCPU() {
            return cpu;
        }

        /**
         * The PID is held as a double because it is read with getDoubleValue, and it is compared
         * with 0 exactly.
         */
        public double getPID() {
            return pid;
        }

        @Override
        public int compareTo(WindowsProcess o) {
            // Equal CPU values compare as 0, so the stable Collections.sort keeps tied processes
            // in their original row order.
            return Double.compare(cpu, o.getCPU());
        }
    }
}
