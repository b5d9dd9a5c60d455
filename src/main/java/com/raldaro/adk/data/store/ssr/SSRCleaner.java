/*
 * Deletes aged facts from the SSR perfdata and timestamps tables so the store keeps only data
 * inside each retention window. clean() first walks every monitored entity of the agent, then the
 * monitored entity dimensions that factWriter reports as unknown, then statistic classes whose
 * procedure no longer exists in the configuration store. Each pass builds a cutoff date, formats a
 * delete template and hands it to deleteInChunks, which commits after every bounded chunk on the
 * single connection obtained from factWriter. The running and stopped flags keep runs from
 * overlapping and let stop() end a run between units of work. Each run's outcome is recorded in
 * the process-wide SSRCleanerStatistic counters.
 */
package com.raldaro.adk.data.store.ssr;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ProcedureLTHComponent;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.me.MonitoredEntityDefinition;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureDefinition;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class SSRCleaner {

    /**
     * Upper bound on rows removed by one delete statement; deleteInChunks keeps looping only while
     * a statement removes exactly this many rows.
     */
    public final static int DELETES_PER_TRANSACTION = 50000;

    /**
     * Becomes " TOP(50000) " and is put in the {0} slot of the delete templates; clean() puts an
     * empty string there instead when the database major version is 8.
     */
    public final static String TOP_CLAUSE = " TOP(" + DELETES_PER_TRANSACTION + ") ";

    /**
     * Slots: {0} the optional TOP clause, {1} the monitored entity dimension id, {2} the statistic
     * class id, {3} the ISO-8601 cutoff; rows collected at or before the cutoff are removed.
     */
    public final static String DELETE_PERFDATA_SQL = "delete {0} from spotlight_perfdata where monitored_object_id = {1} and statistic_class_id = {2} and timecollected <= '{3}'";

    /**
     * Same slots as the perfdata template; it is always run after it for the same entity, class
     * and cutoff.
     */
    public final static String DELETE_TIMESTAMPS_SQL = "delete {0} from spotlight_timestamps where monitored_object_id = {1} and statistic_class_id = {2} and timecollected <= '{3}'";

    /**
     * Retention used for disabled procedures on the daily pass and for every statistic class of
     * unknown monitored entities.
     */
    public final static int RETENTION_DAYS_FOR_ORPHAN_DATA = 61;

    /**
     * Returns at most one row; an empty result means no perfdata is left for the entity under any
     * statistic class with a positive id. The readpast hints skip rows locked by other
     * transactions instead of waiting on them.
     */
    public final static String ANY_PERFDATA_LEFT_SQL = "select top 1 statistic_key_id from dbo.spotlight_perfdata with (readpast) left join dbo.spotlight_stat_classes with (readpast) on spotlight_perfdata.statistic_class_id = spotlight_stat_classes.statistic_class_id where monitored_object_id = {0} and spotlight_stat_classes.statistic_class_id > 0";

    public final static String ALL_STATISTIC_CLASSES_SQL = "select statistic_class_id from spotlight_stat_classes with (readpast)";

    /**
     * Column order is relied on by deleteFactsForRedundantProcedure: class id, class name,
     * datasource id, datasource name.
     */
    public static final String ALL_STATISTIC_CLASSES_AND_DATA_SOURCE = "select class.statistic_class_id,class.statistic_class_name,class.datasource_id, source.datasource_name from spotlight_stat_classes class with (readpast)  join spotlight_datasources source with (readpast) on class.datasource_id = source.datasource_id";

    private final static Log log = new Log(SSRCleaner.class.getName());

    private final Agent agent;

    private final FactWriter factWriter;

    /**
     * Claimed with compareAndSet at the start of clean() and cleared in its finally block, so a
     * call made while another run is active is counted as skipped.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Set by stop() and never cleared in this class, so once stopped every later clean() is
     * skipped.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);

    /**
     * When positive it replaces the clock as the reference time for cutoffs and the run start; -1
     * means use the current time.
     */
    private long testDeleteTime = -1;

    /**
     * Start time of the last run that did the disabled-data pass; it starts at 0, so the first run
     * with a real clock time qualifies.
     */
    private long lastTimeDisabledThingsDeleted;

    /**
     * Recomputed at the start of each run; true when at least one day has passed since
     * lastTimeDisabledThingsDeleted.
     */
    private boolean deleteDataForDisabledThings;

    /**
     * Last failure caught by clean(); nothing here resets it, and the test accessor rethrows it.
     */
    private Throwable latestThrowable;

    /**
     * Chosen per run from the database major version and read by every delete that run formats.
     */
    private String topClause = "";

    public SSRCleaner(Agent agent, FactWriter factWriter) {
        this.agent = agent;
        this.factWriter = factWriter;
    }

    /**
     * Keys are the class's simple name joined to each statistic's label.
     */
    public void addRuntimeStatistics(Map<String, Object> runtimeStatistics) {
        SSRCleanerStatistic.addRuntimeStatistics(getClass().getSimpleName(), runtimeStatistics);
    }

    private String getName() {
        return getClass().getSimpleName();
    }

    public void stop() {
        stopped.set(true);
    }

    public void clean() {
        if (log.isDebug()) {
            log.debug("clean()");
        }
        SSRCleanerStatistic.RUN_COUNT.increment();
        // Run count is incremented before this check, so skipped calls are counted both as runs
        // and as skipped runs.
        if (!stopped.get() && running.compareAndSet(false, true)) {
            long deleteCount = 0;
            // A positive test time is kept as the start time; otherwise the clock is read inside
            // the try block below.
            long startTime = testDeleteTime;
            try {
                if (startTime <= 0) {
                    startTime = System.currentTimeMillis();
                }
                // Stored before the connection check, so skipped runs also update the last start
                // time.
                SSRCleanerStatistic.LAST_START_TIME.set(startTime);
                // data of disabled things is cleaned at most once a day
                deleteDataForDisabledThings = ((startTime - lastTimeDisabledThingsDeleted) >= TimeUtils.DAY_MS);

                // check connection
                if (!factWriter.isConnected()) {
                    if (log.isDebug()) {
                        log.debug(getName() + ": dataWriter can't delete, skipping...");
                    }
                    SSRCleanerStatistic.SKIPPED_RUN_COUNT.increment();
                    // Returning from inside the try still runs the finally block, which records
                    // zero deleted facts and releases the running flag.
                    return;
                }

                // initialize database-version-dependent stuff
                if (factWriter.getDatabaseMajorVersion() == 8) {
                    // With an empty clause each delete removes every matching row in one
                    // statement, so the chunk loop usually ends after one pass.
                    topClause = "";
                } else {
                    topClause = TOP_CLAUSE;
                }

                // The one connection used for every delete in this run; deleteInChunks commits on
                // it after each chunk, which JDBC allows only when auto-commit is off.
                Connection connection = factWriter.getConnection();

                for (MonitoredEntity me : agent.getAllMonitoredEntities()) {
                    if (stopped.get()) {
                        break;
                    }

                    MonitoredEntityDefinition meDefinition = (MonitoredEntityDefinition) me.getRuntimeDefinition();
                    // Enabled entities are cleaned on every run; disabled ones only on the daily
                    // pass.
                    if (meDefinition.isSSREnabled() || deleteDataForDisabledThings) {
                        deleteCount += deleteOldFacts(connection, me);
                    }
                }

                if (log.isDebug()) {
                    log.debug("clean() - cleaning SSR for deleted MEs");
                }
                // The statistic class ids are loaded only when there is at least one such entity
                // to clean.
                Collection<Dimension> unknownMonitoredEntiites = factWriter.getUnknownMonitoredEntiites();
                if (unknownMonitoredEntiites.size() > 0) {
                    Statement statement = connection.createStatement();
                    // All class ids are read into memory and the statement is closed before any
                    // delete runs on the same connection.
                    ResultSet resultSet = statement.executeQuery(ALL_STATISTIC_CLASSES_SQL);
                    List<Long> statisticClassIds = new ArrayList<Long>(1000);
                    while (resultSet.next()) {
                        statisticClassIds.add(new Long(resultSet.getLong(1)));
                    }
                    statement.close();

                    for (Dimension meDimension : unknownMonitoredEntiites) {
                        if (stopped.get()) {
                            break;
                        }
                        deleteCount += deleteFactsForDeletedMonitoredEntities(statisticClassIds, meDimension, connection);
                    }
                }

                if (deleteDataForDisabledThings) {
                    // Recorded even if stop() broke the loops early, but not when an exception
                    // skips this line, so a failed disabled pass is retried on the next run.
                    lastTimeDisabledThingsDeleted = startTime;
                }

                // Runs on every run, not only on the daily pass, and its deletions add to the
                // run's total.
                deleteCount += deleteFactsForRedundantProcedure(factWriter.getAllMonitoredEntities(), connection);
            } catch (Throwable throwable) {
                SSRCleanerStatistic.EXCEPTIONS_COUNT.increment();
                log.error(getName() + ": failed to run", throwable);
                latestThrowable = throwable;
            } finally {
                // Measured against startTime, so when a test time is set the duration is measured
                // from that test time.
                final long duration = System.currentTimeMillis() - startTime;
                SSRCleanerStatistic.LAST_EXECUTION_DURATION.set(duration);
                SSRCleanerStatistic.TOTAL_EXECUTION_DURATION.add(duration);
                SSRCleanerStatistic.LAST_DELETED_FACTS.set(deleteCount);
                SSRCleanerStatistic.TOTAL_DELETED_FACTS.add(deleteCount);
                // Must be released last so the next clean() can claim the run.
                running.set(false);
            }
        } else {// end if(!stopped.get()
            log.warn(getName() + " is stopped or still running from last execution");
            SSRCleanerStatistic.SKIPPED_RUN_COUNT.increment();
        }
    }

    /**
     * Resolves the entity's dimension from its technology and the agent's domain, removes its
     * alarms older than 30 days, then removes each procedure's facts using that procedure's
     * retention. Procedures that are neither SSR-enabled nor always-saved are cleaned with the
     * 61-day orphan retention, and only on the daily pass. It returns the sum of rows removed from
     * both tables.
     */
    private long deleteOldFacts(Connection connection, MonitoredEntity me) throws SQLException, ADKException {
        if (log.isDebug()) {
            log.debug("deleteOldFacts(" + connection + ", " + me + ")");
        }

        long deletionCount = 0;

        MonitoredEntityDefinition meDefinition = (MonitoredEntityDefinition) me.getRuntimeDefinition();
        TechnologyComponent technologyComponent = (TechnologyComponent) meDefinition.getComponent(ComponentType.TECHNOLOGY);
        String technologyAndBrand = technologyComponent.getTechnologyAndBrand();
        // I can't imagine that these dimensions don't already exist, but ensure that they do.
        Dimension technologyDimension = factWriter.getDimension(DimensionType.TECHNOLOGY, technologyAndBrand);
        // The alarms statistic class belongs to the availability datasource, which carries -1
        // instead of a technology id.
        Dimension datasourceDimension = factWriter.getDimensionWithExtras(DimensionType.DATASOURCE, "availability", -1);
        Dimension domainDimension = factWriter.getDimension(DimensionType.DOMAIN, agent.getAgentID());
        Dimension statClassDimension = factWriter.getDimension(DimensionType.STAT_CLASS, "alarms", datasourceDimension.getId());

        // The entity dimension is keyed by both the domain and the technology ids resolved above,
        // so those lookups must come first.
        Dimension meDimension = factWriter.getDimension(meDefinition, null, domainDimension.getId(), technologyDimension.getId());

        // delete all alarms
        deletionCount += deleteFactsForOneDimension(30, meDimension.getId(), statClassDimension.getId(), me.getMonitoredEntityName(),
                "alarms", connection);

        // delete all other procedures, don't let one large delete starve/block another.
        for (Procedure procedure : me.getProcedures()) {
            // Checked between procedures so that stop() takes effect without finishing the whole
            // entity.
            if (stopped.get()) {
                break;
            }

            ProcedureDefinition procedureDefinition = (ProcedureDefinition) procedure.getRuntimeDefinition();
            if (procedureDefinition.isSSREnabled() || procedureDefinition.isAlwaysSaveToSSR()) {
                ProcedureLTHComponent ssrComponent = (ProcedureLTHComponent) procedureDefinition.getComponent(ComponentType.PROCEDURE_SSR);
                assert (ssrComponent != null) : "SSR enabled procedure has no SSR component: " + procedure;

                String packageName = procedureDefinition.getDefinitionPath().getDefinitionNameForType(DefinitionType.PACKAGE);
                // Availability procedures resolve their datasource with -1, like alarms; all other
                // packages use the entity's technology id.
                if (packageName.equals("availability")) {
                    // special case: the availability package datasource is not tied to a technology
                    datasourceDimension = factWriter.getDimensionWithExtras(DimensionType.DATASOURCE, packageName, -1);
                } else {
                    datasourceDimension = factWriter.getDimensionWithExtras(DimensionType.DATASOURCE, packageName, (int) technologyDimension.getId());
                }

                statClassDimension = factWriter.getDimension(DimensionType.STAT_CLASS, procedureDefinition.getName(), datasourceDimension.getId());
                deletionCount += deleteFactsForOneDimension(ssrComponent.getRetentionDays(), meDimension.getId(), statClassDimension.getId(), me.getMonitoredEntityName(),
                        procedureDefinition.getDisplayName(), connection);

            } else {
                // Each branch resolves the datasource and statistic class the same way; only the
                // retention differs.
                if (deleteDataForDisabledThings) {
                    String packageName = procedureDefinition.getDefinitionPath().getDefinitionNameForType(DefinitionType.PACKAGE);
                    if (packageName.equals("availability")) {
                        // special case: the availability package datasource is not tied to a technology
                        datasourceDimension = factWriter.getDimensionWithExtras(DimensionType.DATASOURCE, packageName, -1);
                    } else {
                        datasourceDimension = factWriter.getDimensionWithExtras(DimensionType.DATASOURCE, packageName, (int) technologyDimension.getId());
                    }

                    statClassDimension = factWriter.getDimension(DimensionType.STAT_CLASS, procedureDefinition.getName(), datasourceDimension.getId());
                    deletionCount += deleteFactsForOneDimension(RETENTION_DAYS_FOR_ORPHAN_DATA, meDimension.getId(), statClassDimension.getId(), me.getMonitoredEntityName(),
                            procedureDefinition.getDisplayName(), connection);
                }
            }
        }
        return deletionCount;
    }

    /**
     * Builds the cutoff as the reference time minus the retention in whole days and deletes
     * perfdata and then timestamps rows for one entity and class. For example, 30 days gives a
     * cutoff 2,592,000,000 ms before the reference time. A retention of -1, used for redundant
     * procedures, puts the cutoff one day after the reference time, so all rows collected up to
     * then are removed.
     */
    private long deleteFactsForOneDimension(int retentionDays, long meId, long statClassDimensionId, String meName, String procName, Connection connection) throws ADKException {
        long startTime = (testDeleteTime > 0) ? testDeleteTime : System.currentTimeMillis();
        final String deletionDate = TimeUtils.toISO8601String(startTime - (retentionDays * TimeUtils.DAY_MS));
        long count = 0;
        try {
            // One statement is reused for both tables and closed only when both deletes succeed.
            Statement statement = connection.createStatement();

            // Delete the perfdata table
            String sql = Strings.format(DELETE_PERFDATA_SQL, topClause, new Long(meId), new Long(statClassDimensionId), deletionDate);
            count += deleteInChunks(connection, statement, sql, meName, " facts from perfdata table for " + procName);

            // Now delete the timestamps table
            sql = Strings.format(DELETE_TIMESTAMPS_SQL, topClause, new Long(meId), new Long(statClassDimensionId), deletionDate);
            count += deleteInChunks(connection, statement, sql, meName, " facts from timestamps table for " + procName);

            statement.close();
            return count;
        } catch (SQLException e) {
            try {
                // Only the current uncommitted chunk is undone; chunks that were already committed
                // stay deleted.
                connection.rollback();
            } catch (SQLException e2) {
                log.error("failed to rollback after delete failed", e2);
            }
            // The SQL failure is wrapped and propagates up to clean(), which logs it and ends the
            // run.
            throw new ADKException("failed to execute delete", e);
        }
    }

    /**
     * Repeats the delete, committing after each execution, until one removes fewer than
     * DELETES_PER_TRANSACTION rows. For example, 120,000 matching rows are removed as 50,000,
     * 50,000 and 20,000 with three commits, returning 120,000; exactly 100,000 rows need a third
     * execution that removes none.
     */
    private int deleteInChunks(Connection connection, Statement statement, String sql, String meName, String message) throws SQLException {
        assert (connection != null) : "connection is a required argument";
        assert (statement != null) : "statement is a required argument";
        assert (sql != null) : "sql is a required argument";
        assert (meName != null) : "meName is a required argument";
        assert (message != null) : "message is a required argument";

        int deletedInTransaction = 0;
        int totalDeleted = 0;
        do {
            deletedInTransaction = statement.executeUpdate(sql);
            totalDeleted += deletedInTransaction;

            if (log.isTrace()) {
                log.trace(meName + ": deleted " + deletedInTransaction + message);
            }

            // This allows blocking transactions to get started.
            connection.commit();
            // When there is less than the max number deleted there is nothing left
        } while (deletedInTransaction == DELETES_PER_TRANSACTION);
        return totalDeleted;
    }

    /**
     * Applies the 61-day orphan cutoff to every known statistic class for an entity dimension that
     * factWriter reports as unknown. When this call removes nothing, it checks for remaining
     * perfdata and may remove the entity dimension. Rows newer than the cutoff therefore keep the
     * dimension alive until they age out.
     */
    private long deleteFactsForDeletedMonitoredEntities(List<Long> statisticClassIds, Dimension meDimension, Connection connection) throws ADKException {
        long startTime = (testDeleteTime > 0) ? testDeleteTime : System.currentTimeMillis();
        final String deletionDate = TimeUtils.toISO8601String(startTime - (RETENTION_DAYS_FOR_ORPHAN_DATA * TimeUtils.DAY_MS));

        if (log.isDebug()) {
            log.debug("deleteFactsForDeletedMonitoredEntities(" + meDimension + ", " + connection + ") before " + deletionDate);
        }

        long count = 0;
        // Boxed once and reused in every formatted statement.
        Long meID = new Long(meDimension.getId());

        try {
            Statement statement = connection.createStatement();

            for (Long statisticClassId : statisticClassIds) {
                // Delete the perfdata table
                String sql = Strings.format(DELETE_PERFDATA_SQL, topClause, meID, statisticClassId, deletionDate);
                // The dimension's value text is used only as the label in trace logging.
                count += deleteInChunks(connection, statement, sql, meDimension.getValue().toString(), " facts from perfdata table");

                // Now delete the timestamps table
                sql = Strings.format(DELETE_TIMESTAMPS_SQL, topClause, meID, statisticClassId, deletionDate);
                count += deleteInChunks(connection, statement, sql, meDimension.getValue().toString(), " facts from timestamps table");
            }

            // A zero count covers both "nothing left" and "rows remain but are newer than the
            // cutoff"; deleteSSRMonitoredEntity tells the two apart.
            if (count == 0) {
                deleteSSRMonitoredEntity(meDimension, connection);
            }

            statement.close();
            return count;
        } catch (SQLException e) {
            try {
                connection.rollback();
            } catch (SQLException e2) {
                log.error("failed to rollback after delete failed", e2);
            }
            throw new ADKException("failed to execute delete", e);
        }

    }

    /**
     * Removes the facts and the statistic class dimension of every procedure that no longer has a definition in the
     * configuration store, except for procedures of the availability package.
     *
     * @param allME all monitored entity dimensions
     * @param connection the SSR database connection
     * @return the number of deleted facts
     * @throws SQLException
     * @throws ADKException
     */
    private long deleteFactsForRedundantProcedure(Collection<Dimension> allME, Connection connection) throws SQLException, ADKException {
        Statement statement = connection.createStatement();
        // Rows are read one at a time while the deletes for each row run through other statements
        // on the same connection.
        ResultSet resultSet = statement.executeQuery(ALL_STATISTIC_CLASSES_AND_DATA_SOURCE);

        long deletionCount = 0;

        // next() is evaluated before the stopped check, so a stop request is noticed only after
        // the cursor has already moved.
        while (resultSet.next() && !stopped.get()) {
            long statClassId = resultSet.getLong(1);
            String procedureName = resultSet.getString(2);
            long packageId = resultSet.getLong(3);
            String packageName = resultSet.getString(4);
            // The procedure's definition path is rebuilt from the datasource name as the package
            // and the class name as the procedure.
            DefinitionPath path = new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.PACKAGE, packageName, DefinitionType.PROCEDURE, procedureName);
            PersistentDefinition procedureDefinition = agent.getEnvironment().getConfigurationStore().findDefinitionByPath(path);
            if (procedureDefinition == null) {
                // The package name is compared without regard to case here, while deleteOldFacts
                // compares it exactly.
                if (!"availability".equalsIgnoreCase(packageName)) {
                    // if procedure is missing and is not belonging to availability package, we need to remove the statistics
                    // for this procedure
                    for (Dimension meDimension : allME) {
                        // A retention of -1 removes facts collected up to one day after the
                        // reference time, for this class under every entity dimension factWriter
                        // knows.
                        deletionCount += deleteFactsForOneDimension(-1, meDimension.getId(), statClassId, meDimension.getValue().toString(), procedureName, connection);
                    }
                    // The class dimension is removed only after its facts are removed for all
                    // entities.
                    factWriter.deleteStatClassesDimension(statClassId, packageId);
                }
            }
        }
        // This allows blocking transactions to get started.
        connection.commit();
        // Closing the statement also closes its result set.
        statement.close();
        return deletionCount;
    }

    /**
     * Checks whether any data is left for a removed monitored entity and, if there is none, removes its monitored
     * entity dimension so that SSR no longer has any reference to it.
     */
    private void deleteSSRMonitoredEntity(Dimension meDimension, Connection connection) throws SQLException, ADKException {
        if (log.isDebug()) {
            log.debug("deleteSSRMonitoredEntity(" + meDimension + ", " + connection + ")");
        }
        Statement statement = connection.createStatement();
        // The entity id is put in the {0} slot of the query; one returned row is enough to keep
        // the dimension.
        ResultSet resultSet = statement.executeQuery(Strings.format(ANY_PERFDATA_LEFT_SQL, new Long(meDimension.getId())));

        // There are not any facts left for this monitored entity so
        // delete it from the parent dimension table for SSR
        if (!resultSet.next()) {
            // there are no more perfdata records for this monitored entity
            if (log.isDebug()) {
                log.debug("Deleting monitored entity [" + meDimension + "] from SSR - it has no data left");
            }
            // Delete the monitored entity
            factWriter.deleteMonitoredEntityDimension(meDimension);
        }

        // This allows blocking transactions to get started.
        connection.commit();
        // The commit above also covers the dimension removal done through factWriter, if it uses
        // this same connection.
        statement.close();
    }

    public SSRCleanerTestAccessor getSSRCleanerTestAccessor() {
        return new SSRCleanerTestAccessor();
    }

    /**
     * An inner class, so it reads and writes this cleaner's private state directly.
     */
    public class SSRCleanerTestAccessor {
        public void deleteOldFacts(Connection connection, MonitoredEntity me) throws SQLException, ADKException {
            SSRCleaner.this.deleteOldFacts(connection, me);
        }

        /**
         * Forcing the disabled-data flag matters when deleteOldFacts is called directly; clean()
         * recomputes the flag at the start of each run.
         */
        public void setDeleteTime(long time) {
            testDeleteTime = time;
            deleteDataForDisabledThings = true;
        }

        public long getStatExceptionsCount() {
            return SSRCleanerStatistic.EXCEPTIONS_COUNT.getTestAccessor().getRawValue();
        }

        public long getStatRunCount() {
            return SSRCleanerStatistic.RUN_COUNT.getTestAccessor().getRawValue();
        }

        public long getStatSkippedRunCount() {
            return SSRCleanerStatistic.SKIPPED_RUN_COUNT.getTestAccessor().getRawValue();
        }

        public long getStatLastStartTime() {
            return SSRCleanerStatistic.LAST_START_TIME.getTestAccessor().getRawValue();
        }

        public long getStatLastExecutionDuration() {
            return SSRCleanerStatistic.LAST_EXECUTION_DURATION.getTestAccessor().getRawValue();
        }

        public long getStatTotalExecutionDuration() {
            return SSRCleanerStatistic.TOTAL_EXECUTION_DURATION.getTestAccessor().getRawValue();
        }

        public long getStatLastDeletedFacts() {
            return SSRCleanerStatistic.LAST_DELETED_FACTS.getTestAccessor().getRawValue();
        }

        public long getStatTotalDeletedFacts() {
            return SSRCleanerStatistic.TOTAL_DELETED_FACTS.getTestAccessor().getRawValue();
        }

        /**
         * The statistics are enum constants, so this resets the counters for every cleaner in the
         * JVM.
         */
        public void resetStatistics() {
            for (SSRCleanerStatistic statistic : SSRCleanerStatistic.values()) {
                statistic.getTestAccessor().clear();
            }
        }

        /**
         * Setting true makes the next clean() take the skipped branch, as if a run were still
         * active.
         */
        public void setRunning(boolean _running) {
            running.set(_running);
        }

        public boolean isRunning() {
            return running.get();
        }

        /**
         * Rethrows the last stored failure, which stays set across later successful runs.
         */
        public void checkLatestThrowable() throws Throwable {
            if (latestThrowable != null) {
                throw latestThrowable;
            }
        }
    }
}
