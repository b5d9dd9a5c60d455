/*
 * Builds a per-disk space report for a SQL Server monitored entity from its SQL Server file sizes
 * and, optionally, Windows file-system sizes from the host the entity is hosted by. execute
 * resolves the entity, runs the SQLFiles child procedure and groups its rows by disk path into
 * DiskMetrics objects in diskMetricsMap. When CollectOsInfo is true and the host is available, it
 * then runs the host's FileSystems procedure and adds those sizes to the matching disks. Finally
 * each disk, sorted by name, writes one row to the command. The private steps rely on fields that
 * execute sets first, and the map is never cleared, so a second execute on the same instance would
 * add to the disks left by the first.
 */
package com.raldaro.adk.runtime.collector.sqlserver;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.JavaCollector;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SQLServerDiskspace {

    private Command command;

    private long overridingTimeStamp;

    private MonitoredEntity me;

    /**
     * Database ids from the DBList argument, set by executeSQLFiles; an empty array means every
     * database counts.
     */
    private String[] dbList;

    /**
     * Stays null unless CollectOsInfo is true and the entity names a host that the agent knows.
     */
    private MonitoredEntity hostME;

    /**
     * Keyed by disk path without regard to case, so SQLFiles rows whose paths differ only in case,
     * and FileSystems names matched later, land on the same DiskMetrics.
     */
    private final Map<String, DiskMetrics> diskMetricsMap = new CaseInsensitiveHashMap<>();

    /**
     * Reports only through the command: results go into its columns and problems into its error
     * code and text, and any ADKException from the steps is caught here rather than thrown.
     */
    public void execute(Command pCommand, Agent agent, long pOverridingTimeStamp) {
        command = pCommand;
        overridingTimeStamp = pOverridingTimeStamp;
        // Starting as invalid means every early return or caught error below leaves the command
        // invalid; only the full success path sets it valid.
        command.setValid(false);
        me = agent.getMonitoredEntity(command.getMonitoredEntityName());

        if (me == null) {
            command.setErrorCode(ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitValue());
            command.setErrorText(ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitMessage());
            return;
        }

        boolean collectOS = false;
        Argument collectOSArgument = command.getArgument("CollectOsInfo");
        // Boolean.parseBoolean gives true only for the text true in any letter case, so a missing
        // argument or any other value turns OS collection off.
        collectOS = collectOSArgument != null && Boolean.parseBoolean(collectOSArgument.getValue());

        boolean haveWindowsDataOrNotRequired = true;
        if (collectOS) {
            String hostName = me.getHostedByName();
            if (!Strings.isNullOrEmpty(hostName)) {
                hostME = agent.getMonitoredEntity(hostName);
            }
            // A missing or unavailable host sets an error but does not stop the run: the SQL file
            // metrics are still added below, yet the command stays invalid.
            if (hostME == null || !hostME.isMonitoredEntityAvailable()) {
                command.setErrorCode(ExitStatus.DEPENDENCIES_NOT_AVAILABLE.getExitValue());
                command.setErrorText("Windows data is not available for the '" + command.getDisplayName() + "' collection.");
                haveWindowsDataOrNotRequired = false;
            }
        }

        try {
            // executeSQLFiles must run first, because Windows values are only added to disks that
            // SQL rows created, and the non-SQL figure subtracts the SQL total already summed. If
            // SQLFiles failed, it returns false and no metrics are added.
            if (executeSQLFiles()) {
                if (collectOS && haveWindowsDataOrNotRequired) {
                    executeFileSystems();
                }
                addMetricsToCommand(collectOS);
                if (haveWindowsDataOrNotRequired) {
                    command.setValid(true);
                }
            }
        } catch (ADKException adkException) {
            command.setErrorCode(ExitStatus.EXECUTION_FAILURE.getExitValue());
            command.setErrorText(ADKException.getUserFriendlyMessage(adkException));
        }
    }

    /**
     * Sorting by disk name fixes the row order, and each disk appends one value to every column it
     * writes, so each row stays aligned across the columns.
     */
    private void addMetricsToCommand(boolean collectOS) throws ADKException {
        List<DiskMetrics> diskMetricsList = new ArrayList<>(diskMetricsMap.values());
        Collections.sort(diskMetricsList);
        for (DiskMetrics diskMetrics : diskMetricsList) {
            diskMetrics.addToCommand(command, collectOS);
        }
    }

    private boolean executeSQLFiles() throws ADKException {
        Argument dbListArgument = command.getArgument("DBList");
        // A blank or missing DBList leaves an empty array, which isRequiredId treats as no filter;
        // entries are split on commas and trimmed only when compared.
        if (dbListArgument != null && dbListArgument.getValue().trim().length() != 0) {
            dbList = dbListArgument.getValue().split(",");
        } else {
            dbList = new String[0];
        }

        ProcedureResult sqlFilesResult = JavaCollector.executeChildProcedure(command, me, "sqlserver_spotlight", "SQLFiles", overridingTimeStamp);
        // A failed child procedure becomes DEPENDENCIES_NOT_AVAILABLE on the command, with the
        // failing collection's name and its error in the text.
        if (sqlFilesResult.hasFailed()) {
            command.setErrorCode(ExitStatus.DEPENDENCIES_NOT_AVAILABLE.getExitValue());
            command.setErrorText(MessageFormat.format("Collection '{0}' failed : {1}", sqlFilesResult.getQueryOwnerDisplayName(), sqlFilesResult.getErrorAsLocalizedString()));
            return false;
        }

        final Column pathColumn = JavaCollector.getColumn(sqlFilesResult, "Path");
        final Column dbIdColumn = JavaCollector.getColumn(sqlFilesResult, "DBId");
        final Column diskPathColumn = JavaCollector.getColumn(sqlFilesResult, "DiskPath");
        final Column totalMBColumn = JavaCollector.getColumn(sqlFilesResult, "TotalMB");
        final Column fileUsedColumn = JavaCollector.getColumn(sqlFilesResult, "FileUsedMB");
        final Column fileFreeColumn = JavaCollector.getColumn(sqlFilesResult, "FileFreeMB");
        final Column typeColumn = JavaCollector.getColumn(sqlFilesResult, "Type");

        // The Path column sets the row count; rows filtered out by DBId or lacking a DiskPath add
        // nothing. Example: two data files of TotalMB 500 and a log file of 200 on one DiskPath
        // sum into one DiskMetrics with sqlTotalMb 1200.
        for (int row = 0; row < pathColumn.size(); row++) {
            if (isRequiredId(dbIdColumn.getStringValue(row))) {
                final String diskPath = diskPathColumn.getStringValue(row);
                if (diskPath != null) {
                    DiskMetrics diskMetrics = diskMetricsMap.get(diskPath);
                    if (diskMetrics == null) {
                        diskMetrics = new DiskMetrics(diskPath);
                        diskMetricsMap.put(diskPath, diskMetrics);
                    }
                    diskMetrics.addSQLServerValues(totalMBColumn.getDoubleValue(row),
                            fileUsedColumn.getDoubleValue(row),
                            fileFreeColumn.getDoubleValue(row),
                            typeColumn.getStringValue(row));
                }
            }
        }

        return true;
    }

    private void executeFileSystems() throws ADKException {
        DefinitionPath path = JavaCollector.createChildProcedurePath(hostME, "windows", "FileSystems");
        // Runs the host's windows FileSystems procedure through the host's queue, with no
        // arguments and the same overriding timestamp.
        ProcedureResult fileSystemsResult = hostME.executeProcedureViaQueue(path, Arguments.EMPTY_ARGUMENTS, overridingTimeStamp, Boolean.TRUE, Failure.IS_NOISY, true);

        final Column nameColumn = JavaCollector.getColumn(fileSystemsResult, "Name");
        final Column usedColumn = JavaCollector.getColumn(fileSystemsResult, "UsedMB");
        final Column total = JavaCollector.getColumn(fileSystemsResult, "TotalMB");
        final Column freeColumn = JavaCollector.getColumn(fileSystemsResult, "FreeMB");

        // Only file systems whose Name equals a SQLFiles DiskPath, ignoring case, get values;
        // other file systems are dropped.
        for (int row = 0; row < nameColumn.size(); row++) {
            DiskMetrics diskMetrics = diskMetricsMap.get(nameColumn.getStringValue(row));
            if (diskMetrics != null) {
                diskMetrics.addWindowsValues(usedColumn.getDoubleValue(row),
                        total.getDoubleValue(row),
                        freeColumn.getDoubleValue(row));
            }
        }
    }

    /**
     * Example: DBList "5, 7" splits into "5" and " 7", and trimming lets dbId "7" match. Once a
     * filter is set, a null dbId never matches.
     */
    private boolean isRequiredId(final String dbId) {

        if (dbList == null || dbList.length == 0) {
            return true;
        }

        if (dbId == null) {
            return false;
        }

        for (String requiredID : dbList) {
            if (requiredID.trim().equalsIgnoreCase(dbId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Totals for one disk: SQL sums come from SQLFiles rows and Windows sums from FileSystems
     * rows, and addToCommand turns them into one output row.
     */
    private static class DiskMetrics implements Comparable<DiskMetrics> {

        private double sqlTotalMb = 0;

        private double dataUsedMb = 0;

        private double dataFreeMb = 0;

        private double logUsedMb = 0;

        private double logFreeMb = 0;

        private double nonSQLUsedMb = 0;

        private double winTotalMb = 0;

        private double winUsedMb = 0;

        private double winFreeMb = 0;

        private final String name;

        private boolean windowsDataAvailable = false;

        public DiskMetrics(String pName) {
            name = pName;
        }

        /**
         * Every file's total counts toward sqlTotalMb, but used and free go to the data or log
         * buckets only for type Data or Log in any case; other types add to the total alone.
         */
        public void addSQLServerValues(double total, double fileUsed, double fileFree, String type) {
            sqlTotalMb += total;
            if ("Data".equalsIgnoreCase(type)) {
                dataUsedMb += fileUsed;
                dataFreeMb += fileFree;
            } else if ("Log".equalsIgnoreCase(type)) {
                logUsedMb += fileUsed;
                logFreeMb += fileFree;
            }
        }

        /**
         * Needs the SQL values first, since nonSQLUsedMb is the used size minus the SQL total at
         * this moment. Example: used 5000 and sqlTotalMb 1200 give 3800. Unlike the Windows sums,
         * nonSQLUsedMb is replaced on each call rather than added to.
         */
        public void addWindowsValues(double used, double total, double free) {
            nonSQLUsedMb = used - sqlTotalMb;
            winTotalMb += total;
            winUsedMb += used;
            winFreeMb += free;
            windowsDataAvailable = true;
        }

        /**
         * Disk, the Data and Log columns and SQLTotalMB are always written; the Win and NonSQL
         * columns are written only when Windows data arrived, or as nulls when collectOS asked for
         * them.
         */
        public void addToCommand(Command command, boolean collectOS) throws ADKException {
            command.getMandatoryColumn("Disk").addValue(name);
            command.getMandatoryColumn("DataFreeMB").addDoubleValue(dataFreeMb);
            command.getMandatoryColumn("DataUsedMB").addDoubleValue(dataUsedMb);
            command.getMandatoryColumn("LogFreeMB").addDoubleValue(logFreeMb);
            command.getMandatoryColumn("LogUsedMB").addDoubleValue(logUsedMb);
            command.getMandatoryColumn("SQLTotalMB").addDoubleValue(sqlTotalMb);

            if (windowsDataAvailable) {
                command.getMandatoryColumn("NonSQLUsedMB").addDoubleValue(nonSQLUsedMb);
                command.getMandatoryColumn("WinFreeMB").addDoubleValue(winFreeMb);
                command.getMandatoryColumn("WinTotalMB").addDoubleValue(winTotalMb);
                command.getMandatoryColumn("WinUsedMB").addDoubleValue(winUsedMb);

                // Percentages use the Windows disk size as the base, so dataUsedMb 300 on
                // winTotalMb 2000 gives 15.0. A zero total would make the double division give
                // Infinity or NaN, so that case gets nulls instead.
                if (winTotalMb > 0) {
                    command.getMandatoryColumn("DataUsedPct").addDoubleValue(dataUsedMb * 100.0 / winTotalMb);
                    command.getMandatoryColumn("DataFreePct").addDoubleValue(dataFreeMb * 100.0 / winTotalMb);
                    command.getMandatoryColumn("LogUsedPct").addDoubleValue(logUsedMb * 100.0 / winTotalMb);
                    command.getMandatoryColumn("LogFreePct").addDoubleValue(logFreeMb * 100.0 / winTotalMb);
                    command.getMandatoryColumn("NonSQLUsedPct").addDoubleValue(nonSQLUsedMb * 100.0 / winTotalMb);
                    command.getMandatoryColumn("WinFreePct").addDoubleValue(winFreeMb * 100.0 / winTotalMb);
                } else {
                    // Every column gets one value per row, so a null keeps later disks' values
                    // on their own rows.
                    for (String column : new String[] {"DataUsedPct", "DataFreePct", "LogUsedPct", "LogFreePct", "NonSQLUsedPct", "WinFreePct"}) {
                        command.getMandatoryColumn(column).addValue(null);
                    }
                }
            } else {
                // Without Windows data, the SQL file total is the base. Example: dataUsedMb 300 of
                // sqlTotalMb 1000 gives 30.0. No NonSQL or Win values are produced; where Windows
                // data was wanted they are null for this disk, so the columns stay aligned.
                if (collectOS) {
                    for (String column : new String[] {"NonSQLUsedMB", "WinFreeMB", "WinTotalMB", "WinUsedMB", "NonSQLUsedPct", "WinFreePct"}) {
                        command.getMandatoryColumn(column).addValue(null);
                    }
                }
                // The same zero guard applies when the SQL total is the base.
                if (sqlTotalMb > 0) {
                    command.getMandatoryColumn("DataUsedPct").addDoubleValue(dataUsedMb * 100.0 / sqlTotalMb);
                    command.getMandatoryColumn("DataFreePct").addDoubleValue(dataFreeMb * 100.0 / sqlTotalMb);
                    command.getMandatoryColumn("LogUsedPct").addDoubleValue(logUsedMb * 100.0 / sqlTotalMb);
                    command.getMandatoryColumn("LogFreePct").addDoubleValue(logFreeMb * 100.0 / sqlTotalMb);
                } else {
                    for (String column : new String[] {"DataUsedPct", "DataFreePct", "LogUsedPct", "LogFreePct"}) {
                        command.getMandatoryColumn(column).addValue(null);
                    }
                }
            }
        }

        @Override
        public int compareTo(final DiskMetrics other) {
            return name.compareTo(other.name);
        }
    }
}
