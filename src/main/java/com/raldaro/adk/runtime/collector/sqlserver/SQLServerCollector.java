/*
 * Dispatches a collection command to a SQL Server handler chosen by the command's text. execute
 * refuses to run unless the collector is started, then maps the command text to a
 * SQLServerCommandType constant. Text that maps to nothing is reported on the command as error
 * code 300 rather than thrown. Each recognized type builds a fresh handler object and passes it
 * the command, this collector's agent and the overriding timestamp, so no handler state carries
 * over between calls. Two pairs of types share a handler class and differ only in the boolean
 * given to its constructor.
 */
package com.raldaro.adk.runtime.collector.sqlserver;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.JavaCollector;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.log.Log;

public class SQLServerCollector extends JavaCollector {

    /**
     * Shared by every instance; execute uses it for its debug trace and error messages.
     */
    private static final Log log = new Log(SQLServerCollector.class);

    /**
     * SQLServer Collector instance
     *
     * @param configurationStore configuration store
     * @param agent agent this collector belongs to
     * @throws com.raldaro.adk.ADKException thrown on error
     */
    public SQLServerCollector(ConfigurationStore configurationStore, Agent agent) throws ADKException {
        super(configurationStore, agent, "SQLServerCollector");
    }

    /**
     * Runs one command against this collector. A stopped collector throws ADKException, but an
     * unknown command does not: execute returns normally with error code 300 and a message set on
     * the command, so callers must check the command for errors as well as catch the exception.
     */
    @Override
    public void execute(Connection connection, Command command, long overridingTimeStamp) throws ADKException {

        // The guard keeps the message string from being built when debug logging is off.
        if (log.isDebug()) {
            log.debug(getName() + ".execute(" + connection + ", " + command + ", " + overridingTimeStamp + ")");
        }

        if (!isStarted()) {
            throw new ADKException(getName() + " not running");
        }

        // This check runs only when Java assertions are enabled; otherwise a null command fails on
        // the next line with a NullPointerException.
        assert command != null : "Command must be specified";

        // A null result means the text names no SQLServerCommandType constant, which is handled
        // just below.
        final SQLServerCommandType commandType = CollectionUtils.findEnum(SQLServerCommandType.class, command.getCommandText());

        if (commandType == null) {
            String errorText = getName() + ": Unsupported command: " + command.getCommandText();
            log.error(getName() + ".execute(): " + errorText);
            command.setErrorCode(300);
            command.setErrorText(errorText);
            return;
        }

        // Every case creates a new handler for this call and passes it the same three values, so
        // adding a command type means adding a constant and a case here; constants without a case
        // fall to default.
        switch (commandType) {

            case CLUSTER_FAILOVER_DETECTION:
                new ClusterFailoverDetector().execute(command, getAgent(), overridingTimeStamp);
                break;

            case CLUSTER_HOST_DETECTION:
                new ClusterHostDetector().execute(command, getAgent(), overridingTimeStamp);
                break;

            case DEADLOCKS_USING_XEVENTS:
                new Deadlocks().execute(command, getAgent(), overridingTimeStamp);
                break;

            case DIAGNOSE_CPU_PRESSURE:
                new DiagnoseCPU().execute(command, getAgent(), overridingTimeStamp);
                break;

            case DIAGNOSE_IO_PRESSURE:
                new DiagnoseIO().execute(command, getAgent(), overridingTimeStamp);
                break;

            case DIAGNOSE_IO_PRESSURE_PAGING_INFORMATION:
                new DiagnoseIOPagingInfo().execute(command, getAgent(), overridingTimeStamp);
                break;

            case DIAGNOSE_IO_PRESSURE_INDEX_LATCH_WAIT_TIMES:
                new DiagnoseIOIndexLatchWaitTimes().execute(command, getAgent(), overridingTimeStamp);
                break;

            case DIAGNOSE_IO_PRESSURE_INDEX_LOG_WAITS:
                new DiagnoseIOIndexLogWaits().execute(command, getAgent(), overridingTimeStamp);
                break;

            case DISKSPACE:
                new SQLServerDiskspace().execute(command, getAgent(), overridingTimeStamp);
                break;

            case FRAGMENTATON_OVERVIEW:
                new FragmentationOverview().execute(command, getAgent(), overridingTimeStamp);
                break;

            case MIRROR_FAILOVER_DETECTION:
                new MirroringFailoverDetection().execute(command, getAgent(), overridingTimeStamp);
                break;

            case SQL_AGENT_JOBS_FAILED:
                new SQLAgentJobsFailed().execute(command, getAgent(), overridingTimeStamp);
                break;

            case SQL_FILES:
                new SQLFiles().execute(command, getAgent(), overridingTimeStamp);
                break;

            case SQL_FILEGROUPS:
                new SQLFileGroups().execute(command, getAgent(), overridingTimeStamp);
                break;

            case SQL_DATABASE_LIST:
                new SQLDatabaseList().execute(command, getAgent(), overridingTimeStamp);
                break;

            case SQL_LITESPEED_ALARM:
                new SQLLitespeedAlarm().execute(command, getAgent(), overridingTimeStamp);
                break;

            case HA_FAILOVER_DETECTION:
                new HAFailoverDetection().execute(command, getAgent(), overridingTimeStamp);
                break;

            case HA_GROUP_STATE:
                new HAGroupState().execute(command, getAgent(), overridingTimeStamp);
                break;

            case PERFORMANCE_HEALTH:
                new PerformanceHealth().execute(command, getAgent(), overridingTimeStamp);
                break;

            case WAIT_EVENTS:
                // WAIT_EVENTS and WAIT_EVENTS_2012_PLUS share one handler class: the flag is true
                // for the plain type and false for the 2012_PLUS type, and the two
                // WorkloadAnalysis types below follow the same pattern.
                new WaitEvents(true).execute(command, getAgent(), overridingTimeStamp);
                break;

            case WAIT_EVENTS_2012_PLUS:
                new WaitEvents(false).execute(command, getAgent(), overridingTimeStamp);
                break;

            case WAITS_STAT_SUMMARY:
                new WaitsStatSummary().execute(command, getAgent(), overridingTimeStamp);
                break;

            case WAITS_BY_CATEGORY:
                new WaitsByCategory().execute(command, getAgent(), overridingTimeStamp);
                break;

            case WORKLOAD_ANALYSIS_2012_PLUS:
                new WorkloadAnalysis(false).execute(command, getAgent(), overridingTimeStamp);
                break;

            case WORKLOAD_ANALYSIS:
                new WorkloadAnalysis(true).execute(command, getAgent(), overridingTimeStamp);
                break;

            // Reached by a SQLServerCommandType constant that has no case above; it is reported
            // like unrecognized text, with code 300 and a message naming the constant.
            default:
                String errorText = getName() + ": Unsupported command: " + commandType;
                log.error(getName() + ".execute(): " + errorText);
                command.setErrorCode(300);
                command.setErrorText(errorText);
        }
    }
}
