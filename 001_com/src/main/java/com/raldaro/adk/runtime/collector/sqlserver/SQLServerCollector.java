package com.raldaro.adk.runtime.collector.sqlserver;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.JavaCollector;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.log.Log;

/**
 * Runs SQL Server collection commands by mapping the command text to a SQLServerCommandType and
 * handing the command to the matching handler. Results and errors are written onto the Command
 * itself.
 */
public class SQLServerCollector extends JavaCollector {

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

    @Override
    public void execute(Connection connection, Command command, long overridingTimeStamp) throws ADKException {

        if (log.isDebug()) {
            log.debug(getName() + ".execute(" + connection + ", " + command + ", " + overridingTimeStamp + ")");
        }

        if (!isStarted()) {
            throw new ADKException(getName() + " not running");
        }

        // Assertions are off unless the JVM enables them. Without them, a null command fails with
        // a NullPointerException on the next line instead.
        assert command != null : "Command must be specified";

        // A null result means the text matched no constant. That case is reported as unsupported
        // below.
        final SQLServerCommandType commandType = CollectionUtils.findEnum(SQLServerCommandType.class, command.getCommandText());

        // Unknown text and an unhandled constant share error code 300. Callers can only tell them
        // apart by the error text.
        if (commandType == null) {
            String errorText = getName() + ": Unsupported command: " + command.getCommandText();
            log.error(getName() + ".execute(): " + errorText);
            command.setErrorCode(300);
            command.setErrorText(errorText);
            return;
        }

        switch (commandType) {

            case CLUSTER_FAILOVER_DETECTION:
                // Every case builds a new handler for each call. Handlers such as
                // SQLServerDiskspace keep per-run fields and accumulate into maps, so a reused
                // instance would carry one run's data into the next.
                ClusterFailoverDetector cfd = new ClusterFailoverDetector();
                cfd.execute(command, getAgent(), overridingTimeStamp);
                break;

            case CLUSTER_HOST_DETECTION:
                ClusterHostDetector chd = new ClusterHostDetector();
                chd.execute(command, getAgent(), overridingTimeStamp);
                break;

            case DEADLOCKS_USING_XEVENTS:
                Deadlocks deadlocks = new Deadlocks();
                deadlocks.execute(command, getAgent(), overridingTimeStamp);
                break;

            case DIAGNOSE_CPU_PRESSURE:
                DiagnoseCPU diag = new DiagnoseCPU();
                diag.execute(command, getAgent(), overridingTimeStamp);
                break;

            case DIAGNOSE_IO_PRESSURE:
                DiagnoseIO io = new DiagnoseIO();
                io.execute(command, getAgent(), overridingTimeStamp);
                break;

            case DIAGNOSE_IO_PRESSURE_PAGING_INFORMATION:
                DiagnoseIOPagingInfo paginginfo = new DiagnoseIOPagingInfo();
                paginginfo.execute(command, getAgent(), overridingTimeStamp);
                break;

            case DIAGNOSE_IO_PRESSURE_INDEX_LATCH_WAIT_TIMES:
                DiagnoseIOIndexLatchWaitTimes indexLatchWaits = new DiagnoseIOIndexLatchWaitTimes();
                indexLatchWaits.execute(command, getAgent(), overridingTimeStamp);
                break;

            case DIAGNOSE_IO_PRESSURE_INDEX_LOG_WAITS:
                DiagnoseIOIndexLogWaits indexLogWaits = new DiagnoseIOIndexLogWaits();
                indexLogWaits.execute(command, getAgent(), overridingTimeStamp);
                break;

            case DISKSPACE:
                SQLServerDiskspace sqlServerDiskspace = new SQLServerDiskspace();
                sqlServerDiskspace.execute(command, getAgent(), overridingTimeStamp);
                break;

            case FRAGMENTATON_OVERVIEW:
                FragmentationOverview fOverview = new FragmentationOverview();
                fOverview.execute(command, getAgent(), overridingTimeStamp);
                break;

            case MIRROR_FAILOVER_DETECTION:
                MirroringFailoverDetection mirrofailoverdetection = new MirroringFailoverDetection();
                mirrofailoverdetection.execute(command, getAgent(), overridingTimeStamp);
                break;

            case SQL_AGENT_JOBS_FAILED:
                CommandExecutor sqlAgentJobsFailed = new SQLAgentJobsFailed();
                sqlAgentJobsFailed.execute(command, getAgent(), overridingTimeStamp);
                break;

            case SQL_FILES:
                SQLFiles sqlfiles = new SQLFiles();
                sqlfiles.execute(command, getAgent(), overridingTimeStamp);
                break;

            case SQL_FILEGROUPS:
                SQLFileGroups sqlfilegroups = new SQLFileGroups();
                sqlfilegroups.execute(command, getAgent(), overridingTimeStamp);
                break;

            case SQL_DATABASE_LIST:
                SQLDatabaseList sqldatabaselist = new SQLDatabaseList();
                sqldatabaselist.execute(command, getAgent(), overridingTimeStamp);
                break;

            case SQL_LITESPEED_ALARM:
                SQLLitespeedAlarm sqllitespeedalarm = new SQLLitespeedAlarm();
                sqllitespeedalarm.execute(command, getAgent(), overridingTimeStamp);
                break;

            case HA_FAILOVER_DETECTION:
                HAFailoverDetection failoverdetection = new HAFailoverDetection();
                failoverdetection.execute(command, getAgent(), overridingTimeStamp);
                break;

            case HA_GROUP_STATE:
                HAGroupState groupstate = new HAGroupState();
                groupstate.execute(command, getAgent(), overridingTimeStamp);
                break;

            case PERFORMANCE_HEALTH:
                PerformanceHealth health = new PerformanceHealth();
                health.execute(command, getAgent(), overridingTimeStamp);
                break;

            case WAIT_EVENTS:
                // The boolean picks the variant: true for WAIT_EVENTS, false for the 2012_PLUS
                // command. WorkloadAnalysis below follows the same pairing.
                WaitEvents waitEvents = new WaitEvents(true);
                waitEvents.execute(command, getAgent(), overridingTimeStamp);
                break;

            case WAIT_EVENTS_2012_PLUS:
                WaitEvents waitsEvents2012Plus = new WaitEvents(false);
                waitsEvents2012Plus.execute(command, getAgent(), overridingTimeStamp);
                break;

            case WAITS_STAT_SUMMARY:
                WaitsStatSummary waitsStatSummary = new WaitsStatSummary();
                waitsStatSummary.execute(command, getAgent(), overridingTimeStamp);
                break;

            case WAITS_BY_CATEGORY:
                WaitsByCategory waits = new WaitsByCategory();
                waits.execute(command, getAgent(), overridingTimeStamp);
                break;

            case WORKLOAD_ANALYSIS_2012_PLUS:
                WorkloadAnalysis workloadAnalytics2012Plus = new WorkloadAnalysis(false);
                workloadAnalytics2012Plus.execute(command, getAgent(), overridingTimeStamp);
                break;

            case WORKLOAD_ANALYSIS:
                WorkloadAnalysis workloadAnalysis = new WorkloadAnalysis(true);
                workloadAnalysis.execute(command, getAgent(), overridingTimeStamp);
                break;

            // Reached when a constant exists in SQLServerCommandType but has no case here. Every
            // new constant needs a case, or its command fails with code 300.
            default:
                String errorText = getName() + ": Unsupported command: " + commandType;
                log.error(getName() + ".execute(): " + errorText);
                command.setErrorCode(300);
                command.setErrorText(errorText);
        }
    }
}
