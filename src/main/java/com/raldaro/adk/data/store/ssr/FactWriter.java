/*
 * Writes monitoring facts into a statistics repository database over JDBC, keeping one connection,
 * a per-type dimension cache and one prepared insert statement per data type. Callers must run
 * open() and then initialised() before write(): open() connects, rejects database major version 8,
 * checks and possibly upgrades the schema and detects an upgrade in progress, while initialised()
 * builds the DimensionMaps and prepares the inserts. write() resolves a chain of dimension ids for
 * a fact and inserts one row, which stays pending until commitInsertedFacts() commits it.
 * runMaintenance() and runUpgradeIfRequired() switch the writer into their own state while they
 * run procedures or scripts. The state field, guarded by stateLock, decides which calls are
 * allowed; problems surface through SSRError flags and DWStatistic counters, and subclasses supply
 * the driver, the connect string and the error-code classification.
 */
package com.raldaro.adk.data.store.ssr;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.ADKRuntimeException;
import com.raldaro.adk.Build;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.MERelationshipsComponent;
import com.raldaro.adk.configuration.component.Relationship;
import com.raldaro.adk.configuration.component.RelationshipType;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.data.store.DatabaseUpgrader;
import com.raldaro.adk.data.store.UpgradableDatabaseManager;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.me.MonitoredEntityDefinition;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.jdbc.JDBCUtils;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.stat.AbstractStatistic;
import com.raldaro.adk.util.stat.StatisticBoolean;
import com.raldaro.adk.util.stat.StatisticLong;
import com.raldaro.adk.util.stat.StatisticString;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Subclasses provide the connection details and the rules for which SQL error codes mean duplicate
 * rows or a lost connection; everything else about the connection lifecycle lives here.
 */
public abstract class FactWriter implements JDBCConnectionProvider {
	public static final String REPOSITORY_FULLNAME = "Spotlight Statistics Repository";
	/**
	 * Run by runMaintenance on a separate auto-commit connection, so whatever the procedure
	 * changes is committed as it goes.
	 */
	public static final String MAINTENANCE_PROCEDURE_STATEMENT = "exec dbo.spotlight_daily_ssr_maintenance;";
	/**
	 * getUpgradingAgentID reads the first column of the first row this returns; an empty or null
	 * value means no upgrade is in progress.
	 */
	public static final String UPGRADING_AGENT_ID_STATEMENT = "exec dbo.spotlight_ssr_upgrade_info";

	/**
	 * The six placeholders are bound in this order by write(): monitored object id, stat class id,
	 * stat name id, stat key id (or NULL), timestamp and raw value.
	 */
	private static final String INSERT_SQL = "insert into spotlight_perfdata (monitored_object_id, "
			+ "statistic_class_id, statistic_name_id, statistic_key_id, timecollected, raw_value) "
			+ "values (?, ?, ?, ?, ?, ?)";
	/**
	 * Keeps the same six placeholders as INSERT_SQL but sends the value to wide_string and writes
	 * an empty raw_value, so write() binds both statements identically.
	 */
	private static final String INSERT_WIDE_STRING_SQL = "insert into spotlight_perfdata (monitored_object_id, "
			+ "statistic_class_id, statistic_name_id, statistic_key_id, timecollected, wide_string, raw_value) "
			+ "values (?, ?, ?, ?, ?, ?, '')";
	/**
	 * Captures the return code of the version procedure into a one-column result named Version;
	 * validateLTHVersion hands it to DatabaseUpgrader as the version check.
	 */
	public static final String FETCH_VERSION_SQL = 
			"declare @x int\n" +
			"exec @x = [dbo].[spotlight_ssr_version]\n" +
			"select @x Version";
	/**
	 * Script used by UpgradeRunner for the deferred upgrade that runUpgradeIfRequired performs.
	 */
	public static final String UPGRADE_SQL_FILE_NAME = "UpgradeSSRDatabaseObjects.sql";
	/**
	 * Script used by the version check in open(), through validateLTHVersion.
	 */
	public static final String SETUP_UPGRADE_FILE = "SetupSSRUpgrade.sql";


	/**
	 * The logger.
	 */
	private static final Log log = new Log(FactWriter.class.getName());

	/**
	 * Supplies the agent ID used as the domain dimension and the monitored entities that facts are
	 * checked against.
	 */
	private final Agent agent;

	/** the SSR */
	private final SSRService ssrService;

	/**
	 * Volatile so that once one thread has loaded the driver class, others skip Class.forName.
	 */
	private volatile boolean driverLoaded = false;
	/**
	 * Replaced by every open() and runMaintenance(); closeAndNullConnection sets it to null once
	 * it has been closed.
	 */
	private Connection databaseConnection;
	/**
	 * When set through TestAccessor, createConnection returns this object instead of asking
	 * DriverManager for a new connection.
	 */
	private Connection testConnection;

	/**
	 * The six insert statements belong to databaseConnection; initialised() creates them and
	 * close() drops them, so they are null whenever the writer is closed.
	 */
	private PreparedStatement insertBooleanStatement;
	private PreparedStatement insertLongStatement;
	private PreparedStatement insertDoubleStatement;
	private PreparedStatement insertStringStatement;
	private PreparedStatement insertWideStringStatement;

	private PreparedStatement insertDateStatement;

	/**
	 * Filled by initialised() with one map per DimensionType and emptied by close(); while it is
	 * empty, every getDimension call throws ADKException.
	 */
	private final Map<DimensionType, DimensionMap> dimensions = new HashMap<DimensionType, DimensionMap>();
	/**
	 * Set by open() only when this agent is the one named as upgrading; cleared by close() or a
	 * successful upgrade.
	 */
	private volatile boolean shouldRunUpgrade = false;
	private volatile boolean unsupportedDatabaseVersion = false;
	/**
	 * Counts rows inserted since the last commit; commitInsertedFacts adds it to FACTS_INSERTED
	 * and resets it to zero.
	 */
	private final AtomicLong insertCount = new AtomicLong();
	private final AtomicReference<FactWriterState> state = new AtomicReference<FactWriterState>(
			FactWriterState.DISCONNECTED);
	/**
	 * Reentrant, because commitInsertedFacts and runUpgradeIfRequired call isConnected while
	 * already holding it.
	 */
	private final Lock stateLock = new ReentrantLock();

	/**
	 * The database major version and the product and driver version strings are refreshed from
	 * connection metadata in createConnection; schemaVersion comes from the upgrade callbacks.
	 */
	private int databaseMajorVersion;
	private int schemaVersion;
	private String databaseProductVersion = "";
	private String driverVersion = "";

	/**
	 * isConnected treats every state except DISCONNECTED as connected, but write() and the
	 * getDimension methods accept only CONNECTED, so facts are refused during maintenance or an
	 * upgrade.
	 */
	private enum FactWriterState {
		CONNECTED, DISCONNECTED, RUNNING_MAINTENANCE, RUNNING_UPGRADE
	}

	/**
	 * Each constant owns one statistic held in the enum, so the counters are shared by every
	 * FactWriter instance in the process.
	 */
	public enum DWStatistic {
		STATUS(
			"status",
			StatisticString.class
			),
		FACTS_INSERTED(
			"factsInserted",
			StatisticLong.class
			),
		COMMITS(
			"commitOperations",
			StatisticLong.class
			),
		DUPLICATE_ERRORS(
			"duplicateErrors",
			StatisticLong.class
			),
		INSERT_ERRORS(
			"insertErrors",
			StatisticLong.class
			),
		DATA_ERRORS(
			"dataErrors",
			StatisticLong.class
			),
			;
		private final AbstractStatistic statistic;

		/**
		 * The statistic name is prefixed with the class name, so FACTS_INSERTED becomes a
		 * StatisticLong named "FactWriter.factsInserted" with key "default"; any class other than
		 * the three handled fails enum initialisation with IllegalArgumentException.
		 */
		DWStatistic(String name, Class<? extends AbstractStatistic> statisticClass) {
			final String longName = FactWriter.class.getSimpleName() + "." + name;
			if (statisticClass == StatisticLong.class) {
				statistic = new StatisticLong(longName, "default");
			} else if (statisticClass == StatisticString.class) {
				statistic = new StatisticString(longName, "default");
			} else if (statisticClass == StatisticBoolean.class) {
				statistic = new StatisticBoolean(longName, "default");
			} else {
				throw new IllegalArgumentException("Unsupported class: " + statisticClass);
			}
		}
		
		public void setValue(Object value) {
			statistic.setValueObject(value);
		}
		
		public void increment() {
			statistic.increment();
		}
		
		public void increment(long value) {
			statistic.increment(value);
		}

		/**
		 * Adds one entry per constant, keyed by the statistic's full name.
		 */
		public static void addRuntimeStatistics(Map<String, Object> statistics) {
			for (DWStatistic dwStat : values()) {
				statistics.put(dwStat.statistic.getName(), dwStat.statistic.getValueObject());
			}
		}
	}
	
	/**
	 * Initialises a new instance of the {@link FactWriter} class.
	 * 
	 * @param agent		An Agent object (must not be null)
	 * @param ssrService	An SSR object (must not be null)
	 */
	public FactWriter(final Agent agent, final SSRService ssrService) {
		// These checks run only when assertions are enabled; otherwise a null agent or service
		// fails later, when it is first used.
		assert (agent != null) : "Fact Writer must have a non-null agent";
		assert (ssrService != null) : "Fact Writer must have a non-null SSR";

		this.agent = agent;
		this.ssrService = ssrService;
		SSRError.clearAllErrors();
	}

	/**
	 * Perform daily maintenance.
	 * <p>
	 * 
	 * @throws ADKException
	 */
	public void runMaintenance() throws ADKException {
		// Maintenance runs on its own auto-commit connection, and the regular connection,
		// statements and caches are rebuilt afterwards.
		if (log.isDebug()) {
			log.debug("runMaintenance()");
		}

		// Maintenance needs an existing connection; a writer that is not connected gets an
		// ADKException and no statistics are touched.
		if (!isConnected()) {
			throw new ADKException("Not connected to " + REPOSITORY_FULLNAME);
		}

		final long start = System.currentTimeMillis();
		SSRMaintenanceStatistic.RUN_COUNT.increment();
		SSRMaintenanceStatistic.LAST_START_TIME.set(start);
		// Closing first drops the prepared statements, the dimension caches and the regular
		// connection, and leaves the state DISCONNECTED before the lock is taken.
		close();
		Statement statement;

		try {
			stateLock.lock();
			try {
				setState(FactWriterState.RUNNING_MAINTENANCE);
				// createConnection turns auto-commit off, so it is switched back on here to make
				// each statement of the procedure commit by itself.
				databaseConnection = createConnection(getConnectString(false));
				databaseConnection.setAutoCommit(true);

				statement = databaseConnection.createStatement();
			} finally {
				stateLock.unlock();
			}

			if (log.isDebug()) {
				log.debug("Before running SSR maintenance procedure");
			}
			// The procedure runs without the lock held, so close() can still run meanwhile; if it
			// does, the state is no longer RUNNING_MAINTENANCE and the later checks skip clearing
			// errors, raising errors and reopening.
			JDBCUtils.executeAndDiscardResultSets(statement, MAINTENANCE_PROCEDURE_STATEMENT);

			stateLock.lock();
			try {
				if (state.get() == FactWriterState.RUNNING_MAINTENANCE) {
					SSRError.MAINTENANCE_ERROR.clearError();
				}
			} finally {
				stateLock.unlock();
			}

			if (log.isDebug()) {
				log.debug("After running SSR maintenance procedure");
			}
		} catch (final SQLException e) {
			// A failure is counted and reported only if no close() happened during the run.
			if (state.get() == FactWriterState.RUNNING_MAINTENANCE) {
				SSRMaintenanceStatistic.EXCEPTIONS_COUNT.increment();
				if (log.isError()) {
					log.error("SSR Maintenance failed", e);
				}
				SSRError.MAINTENANCE_ERROR.raiseError(e);
			}
		} finally {
			// The duration is recorded even when the procedure fails; for example, a start at 1000
			// ms and a finish at 4500 ms store 3500 ms as the last run and add it to the total.
			final long duration = System.currentTimeMillis() - start;
			SSRMaintenanceStatistic.LAST_EXECUTION_DURATION.set(duration);
			SSRMaintenanceStatistic.TOTAL_EXECUTION_DURATION.add(duration);
			// Reconnecting requires close() first, because open() returns straight away only in
			// the CONNECTED state; initialised() then rebuilds the statements and caches on the
			// new connection.
			if (state.get() == FactWriterState.RUNNING_MAINTENANCE) {
				close();
				if (open()) {
					initialised();
				}
			}
		}
	}

	/**
	 * Run an upgrade if required.
	 * 
	 * @return returns true upgraded succeeded or wasn't required
	 * @throws ADKException
	 */
	public boolean runUpgradeIfRequired() throws ADKException {
		if (log.isDebug()) {
			log.debug("runUpgradeIfRequired()");
		}

		// Nothing to do unless open() found this agent named as the upgrading agent, so this
		// returns true for a normal connection.
		if (!shouldRunUpgrade) {
			return true;
		}

		final Connection connection;
		stateLock.lock();
		try {
			if (!isConnected()) {
				throw new ADKException("Not connected to " + REPOSITORY_FULLNAME);
			}
	
			// While RUNNING_UPGRADE, write() and the getDimension methods refuse to work, so no
			// facts are inserted while the script changes the schema.
			setState(FactWriterState.RUNNING_UPGRADE);
			connection = databaseConnection;
		} finally {
			stateLock.unlock();
		}

		// The script runs on the current connection with the lock released; UpgradeRunner supplies
		// UPGRADE_SQL_FILE_NAME and the AGENT_ID and DATABASE_NAME substitutions.
		final boolean upgraded = DatabaseUpgrader.executeUpgradeScript(new UpgradeRunner(connection, agent.getAgentID(),
			getDatabaseName()));

		if (upgraded) {
			shouldRunUpgrade = false;
			SSRError.UPGRADE_ERROR.clearError();
			SSRError.UPGRADE_IN_PROGRESS.clearError();
			stateLock.lock();
			try {
				// Return to CONNECTED only if no close() happened while the script ran.
				if (state.get() == FactWriterState.RUNNING_UPGRADE) {
					setState(FactWriterState.CONNECTED);
				}
			} finally {
				stateLock.unlock();
			}
		} else {
			// close() also clears shouldRunUpgrade, so a later call returns true at once unless
			// open() detects the pending upgrade again.
			close();
		}
		return upgraded;
	}
	
	public void addRuntimeStatistics(Map<String, Object> statistics) {
		DWStatistic.addRuntimeStatistics(statistics);
		// Keys use a bullet separator, for example "FactWriter•Database Version"; the version
		// strings stay empty until a connection has read its metadata.
		statistics.put(FactWriter.class.getSimpleName() + "\u2022" +"Should run upgrade",shouldRunUpgrade);
		statistics.put(FactWriter.class.getSimpleName() + "\u2022" + "Database Version",databaseProductVersion);
		statistics.put(FactWriter.class.getSimpleName() + "\u2022" + "Database Driver Version",driverVersion);
		statistics.put(FactWriter.class.getSimpleName() + "\u2022" + "Database Schema Version",schemaVersion);
		final String prefix = FactWriter.class.getSimpleName() + "\u2022Dimensions";
		// No dimension entries are added while the writer is closed, because close() empties the
		// map.
		for (DimensionMap dimensionMap : dimensions.values()) {
			dimensionMap.addRuntimeStatistics(prefix, statistics);
		}
	}

	public abstract void setProperties(Map<String, String> properties);

	/**
	 * This class passes true only when logging and connects with the string returned for false.
	 */
	public abstract String getConnectString(boolean forDisplay);

	protected abstract String getDriverName();

	protected abstract String getDatabaseName();

	public boolean isUnsupportedDatabaseVersion() {
		return unsupportedDatabaseVersion;
	}

	public int getDatabaseMajorVersion() {
		return databaseMajorVersion;
	}

	public int getSchemaVersion() {
		return schemaVersion;
	}

	private String getInsertSQL() {
		return INSERT_SQL;
	}

	private String getInsertWideStringSQL() {
		return INSERT_WIDE_STRING_SQL;
	}

	/**
	 * Every state change goes through here so that the STATUS statistic always shows the current
	 * state name.
	 */
	private void setState(final FactWriterState state) {
		this.state.set(state);
		DWStatistic.STATUS.setValue(state.toString());
	}

	/**
	 * Open a connection to the repository.
	 * <p>
	 * If this FactWriter is already connected, then nothing is done. Connection parameters will not be re-read (to
	 * change connection parameters, close the FactWriter, change the parameters and then re-open the FactWriter).
	 * 
	 * @return true if the connection was successfully opened, false otherwise
	 */
	public boolean open() {
		// open() leaves the insert statements and dimension maps unprepared; initialised() must
		// follow a true result.
		if (log.isDebug()) {
			log.debug("open()");
		}

		stateLock.lock();
		try {
			// Only CONNECTED returns early; every other state, including maintenance and upgrade,
			// goes on to make a fresh connection.
			if (state.get() == FactWriterState.CONNECTED) {
				if (log.isDebug()) {
					log.debug("Repository is already connected");
				}
				return true;
			}
			setState(FactWriterState.DISCONNECTED);
			// An unconfigured connection raises CONNECTION_ERROR only while the SSR service is
			// enabled, so a disabled repository fails quietly.
			if (!isConnectionConfigured()) {
				if (ssrService.isSSREnabled()) {
					SSRError.CONNECTION_ERROR.raiseError("The database connection is not configured correctly.");
				}
				return false;
			}

			// A missing driver class throws an unchecked ADKRuntimeException out of open(); the
			// finally block still releases the lock.
			loadJDBCDriver();

			try {
				databaseConnection = createConnection(getConnectString(false));
				// createConnection has just stored the major version from metadata; for version 8
				// every other error is cleared, so only the unsupported-version error remains, and
				// the connection is closed.
				if (databaseMajorVersion == 8) {
					unsupportedDatabaseVersion = true;
					SSRError.clearAllErrors();
					SSRError.SS_2000_NOT_SUPPORTED_ERROR.raiseError("");
					closeAndNullConnection();
					return false;
				}

				SSRError.SS_2000_NOT_SUPPORTED_ERROR.clearError();
				unsupportedDatabaseVersion = false;
				
				// The version check may run the setup upgrade script on this connection; any
				// failure has already raised its own SSRError, so the connection is simply closed.
				if (!validateLTHVersion(databaseConnection)) {
					closeAndNullConnection();
					return false;
				}
				SSRError.VERSION_ERROR.clearError();
		
				// An upgrade started by another agent blocks the connection and leaves only
				// UPGRADE_IN_PROGRESS visible; if it names this agent, the connection stays open
				// with shouldRunUpgrade set, so the caller must still call runUpgradeIfRequired.
				final String upgradingAgentID = getUpgradingAgentID(databaseConnection);
				if (!Strings.isNullOrEmpty(upgradingAgentID)) {
					SSRError.UPGRADE_IN_PROGRESS.raiseError(upgradingAgentID);
					if (!Strings.isSame(upgradingAgentID, agent.getAgentID(), false)) {
						closeAndNullConnection();
						SSRError.CONNECTION_ERROR.clearError();
						return false;
					}
		
					shouldRunUpgrade = true;
				} else {
					SSRError.UPGRADE_IN_PROGRESS.clearError();
					SSRError.UPGRADE_ERROR.clearError();
				}
		
				SSRError.CONNECTION_ERROR.clearError();
				setState(FactWriterState.CONNECTED);
				return true;
			} catch (final SQLException sqlException) {
				try {
					closeAndNullConnection();
				} catch (final SQLException sqle2) {
					if (log.isDebug()) {
						log.debug("Failed to close connection nicely",sqle2);
					}
				}
				SSRError.CONNECTION_ERROR.raiseError(sqlException);
				return false;
			}
		} finally {
			stateLock.unlock();
		}
	}
	
	public boolean initialised() {
		// Precondition: open() has returned true, because the statements are prepared on
		// databaseConnection; each call replaces the previous maps and statements.
		try {
			for (DimensionType type : DimensionType.values()) {
				// Each DimensionMap receives this writer as its JDBCConnectionProvider, so its
				// lookups go through getConnection().
				dimensions.put(type, new DimensionMap(this, type));
			}

			// Five statements share INSERT_SQL but each data type gets its own object; only the
			// wide-string one uses the separate SQL.
			insertBooleanStatement = databaseConnection.prepareStatement(getInsertSQL());
			insertLongStatement = databaseConnection.prepareStatement(getInsertSQL());
			insertDoubleStatement = databaseConnection.prepareStatement(getInsertSQL());
			insertStringStatement = databaseConnection.prepareStatement(getInsertSQL());
			insertWideStringStatement = databaseConnection.prepareStatement(getInsertWideStringSQL());
			insertDateStatement = databaseConnection.prepareStatement(getInsertSQL());
			return true;
		} catch (final SQLException sqlException) {
			try {
				closeAndNullConnection();
			} catch (final SQLException sqle2) {
				if (log.isDebug()) {
					log.debug("Failed to close connection nicely",sqle2);
				}
			}
			SSRError.CONNECTION_ERROR.raiseError(sqlException);
			setState(FactWriterState.DISCONNECTED);
			return false;
		}
	}

	private String getUpgradingAgentID(final Connection connection) throws SQLException {
		final Statement statement = connection.createStatement();
		ResultSet resultSet = statement.executeQuery(UPGRADING_AGENT_ID_STATEMENT);
		// Reads only the first column of the first row; an SQL NULL comes back as null, which
		// open() treats as no upgrade in progress.
		resultSet.next();
		final String agentId = resultSet.getString(1);
		// Closing the statement also closes its result set under JDBC rules.
		statement.close();
		return agentId;
	}

	private void closeAndNullConnection() throws SQLException {
		// Does nothing when there is no connection; the field is cleared only after close()
		// succeeds, so on an exception it still references the connection.
		if (databaseConnection != null) {
			databaseConnection.close();
			databaseConnection = null;
		}
	}

	/**
	 * Verify the LTH version is acceptable for use
	 *
	 * @param conn
	 * @return true if version is correct (or changed and upgrade was successful else false
	 */
	private boolean validateLTHVersion(final Connection conn) {
		// Version outcomes are turned into SSRError flags here: a failed check, a database newer
		// than expected or older than the minimum raises VERSION_ERROR, a failed setup upgrade
		// raises UPGRADE_ERROR, and the schema version found is stored in schemaVersion.
		return DatabaseUpgrader.checkVersionAndUpgradeIfRequired(new UpgradableDatabaseManager() {
			@Override
			public String getDatabaseDescription() {
				return REPOSITORY_FULLNAME;
			}

			@Override
			public String getDatabaseName() {
				return FactWriter.this.getDatabaseName();
			}

			@Override
			public int getExpectedVersion() {
				// The build's SSR version string must be a plain integer, or parseInt throws
				// NumberFormatException during the check.
				return Integer.parseInt(Build.getSSRVersion());
			}

			@Override
			public int getMinimumVersion() {
				return 52;
			}

			@Override
			public Log getLog() {
				return log;
			}

			@Override
			public String getUpgradeSQLFileName() {
				return SETUP_UPGRADE_FILE;
			}

			@Override
			public String getVersionCheckSQL() {
				return FETCH_VERSION_SQL;
			}

			@Override
			public void upgradeStarted() {
			}

			@Override
			public void upgradeFailed(final String errorMessage) {
				SSRError.UPGRADE_ERROR.raiseError(errorMessage);
			}

			@Override
			public void upgradeSucceeded() {
				SSRError.UPGRADE_ERROR.clearError();
			}

			@Override
			public void versionCheckSQLFailed(final Exception exception) {
				SSRError.VERSION_ERROR.raiseError("Verifying version of " + REPOSITORY_FULLNAME + " failed : "
						+ ADKException.getUserFriendlyMessage(exception));
			}

			@Override
			public void versionTooNew(final int databaseVersion) {
				SSRError.VERSION_ERROR.raiseError(REPOSITORY_FULLNAME + " version is newer than expected : expected version "
						+ getExpectedVersion() + ", actual version is " + databaseVersion + ".");
			}

			@Override
			public void versionTooOld(final int databaseVersion) {
				SSRError.VERSION_ERROR.raiseError(REPOSITORY_FULLNAME + " version is older than can be upgraded : expected at least version "
						+ getMinimumVersion() + ", actual version is " + databaseVersion + ".");
			}

			@Override
			public boolean useSingleUserMode() {
				// The setup upgrade asks for single-user mode, unlike UpgradeRunner, which does
				// not.
				return true;
			}

			@Override
			public Connection getConnection() {
				return conn;
			}

			@Override
			public boolean isSimpleUpgrade() {
				return true;
			}

			@Override
			public boolean runAdvancedUpgrade(final int version) {
				// Never expected, since isSimpleUpgrade returns true.
				throw new UnsupportedOperationException("Advanced upgrade not supported");
			}

			@Override
			public Map<String, String> getReplaceableVariables() {
				// The setup script receives this agent's ID and the subclass's database name as
				// substitution variables.
				final Map<String, String> vars = new HashMap<String, String>();
				vars.put("AGENT_ID", agent.getAgentID());
				vars.put("DATABASE_NAME", getDatabaseName());
				return vars;
			}

			@Override
			public void setCurrentSchemaVersion(final int version) {
				schemaVersion = version;
			}
		});
	}

	/**
	 * Update the connection properties. If this FactWriter is currently connected, then the connection will be closed
	 * before the new connection properties are set.
	 * 
	 * @param newProperties
	 *            The list of connection properties
	 */
	public void updateProperties(final Map<String, String> newProperties) {
		// Closing first matters because open() does not reread properties while the writer is
		// connected.
		if (isConnected()) {
			close();
		}
		setProperties(newProperties);
	}

	protected abstract boolean isConnectionConfigured();

	@Override
	public Connection getConnection() {
		return databaseConnection;
	}

	public Dimension getDimension(final DimensionType type, final Object value, final long... qualifiers) throws SQLException,
			ADKException {
		
		// Fails with ADKException whenever the state is not exactly CONNECTED or initialised() has
		// not built a map for the type.
		if (state.get() == FactWriterState.CONNECTED) {
			final DimensionMap dimensionMap = dimensions.get(type);
			if (dimensionMap != null) {
				return dimensionMap.getDimension(value, qualifiers);
			}
		}
		throw new ADKException("Failed to get " + type + " dimension for " + value + ", " + Arrays.toString(qualifiers));
	}

	public Dimension getDimensionWithExtras(final DimensionType type, final Object value, final Object... extraColumnValues)
			throws SQLException, ADKException {
		
		if (state.get() == FactWriterState.CONNECTED) {
			final DimensionMap dimensionMap = dimensions.get(type);
			if (dimensionMap != null) {
				// Passes the extra column values with an empty qualifier array, for example the
				// technology id, or -1, that write() gives the DATASOURCE lookup.
				return dimensionMap.getDimension(value, extraColumnValues, new long[0]);
			}
		}
		throw new ADKException("Failed to get " + type + " dimension for " + value + ", " + Arrays.toString(extraColumnValues));
	}

	private Dimension getDimension(final String statName, final String dataTypeGuide, final boolean wideString,
			final long... qualifiers) throws SQLException, ADKException {
		
		if (state.get() == FactWriterState.CONNECTED) {
			// Statistic names always come from the STAT_NAME map, with the data type guide and the
			// wide-string flag as well as the qualifiers.
			final DimensionMap dimensionMap = dimensions.get(DimensionType.STAT_NAME);
			if (dimensionMap != null) {
				return dimensionMap.getDimension(statName, dataTypeGuide, wideString, qualifiers);
			}
		}
		throw new ADKException("Failed to get " + DimensionType.STAT_NAME + " dimension for " + statName + ", " + dataTypeGuide
				+ ", " + Arrays.toString(qualifiers));
	}

	/**
	 * Gets the monitored object dimension for the given meDefn, parent dimension, domain ID and technology ID.
	 * 
	 * @param meDefn
	 *            The MonitoredEntityDefinition
	 * @param meParent
	 * @param domainId
	 * @param technologyId
	 */
	public Dimension getDimension(final MonitoredEntityDefinition meDefn, final Dimension meParent, final long domainId,
			final long technologyId) throws SQLException, ADKException {
		
		if (state.get() == FactWriterState.CONNECTED) {
			final DimensionMap dimensionMap = dimensions.get(DimensionType.MONITORED_OBJECT);
			if (dimensionMap != null) {
				return dimensionMap.getDimension(meDefn, meParent, domainId, technologyId);
			}
		}
		throw new ADKException("Failed to get " + DimensionType.MONITORED_OBJECT + " dimension for " + meDefn.getName() + ", "
				+ domainId + ", " + technologyId);
	}

	/**
	 * Get a collection of Dimensions for Monitored Entities that exist in the database but not in the agent.
	 */
	public Collection<Dimension> getUnknownMonitoredEntiites() throws SQLException, ADKException {
		// The agent's domain dimension id is the qualifier that ties monitored-object dimensions
		// to this agent.
		final Dimension agentDimension = getDimension(DimensionType.DOMAIN, agent.getAgentID());
		if (agentDimension == null) {
			throw new ADKException("Unable to find agent dimension for agent: " + agent.getAgentID());
		}

		final DimensionMap meDimensionMap = dimensions.get(DimensionType.MONITORED_OBJECT);
		if (meDimensionMap == null) {
			throw new ADKException("Unable to find " + DimensionType.MONITORED_OBJECT + " dimension map");
		}

		final Collection<Dimension> results = new ArrayList<Dimension>();
		// Keeps keys for which containsQualifier(0, domain id) holds, then reports each name in
		// them that the agent no longer knows as a monitored entity.
		for (Map.Entry<DimensionMap.DimensionKey, Map<String, Dimension>> o : meDimensionMap.getAllDimensions().entrySet()) {
			if (o.getKey().containsQualifier(0, agentDimension.getId())) {
				for (Map.Entry<String, Dimension> meEntry : o.getValue().entrySet()) {
					if (agent.getMonitoredEntity(meEntry.getKey()) == null) {
						results.add(meEntry.getValue());
					}
				}
			}
		}
		return results;
	}

	/**
	 * Get All Monitored Entities
	 */
	public Collection<Dimension> getAllMonitoredEntities() throws SQLException, ADKException {
		final Dimension agentDimension = getDimension(DimensionType.DOMAIN, agent.getAgentID());
		if (agentDimension == null) {
			throw new ADKException("Unable to find agent dimension for agent: " + agent.getAgentID());
		}

		final DimensionMap meDimensionMap = dimensions.get(DimensionType.MONITORED_OBJECT);
		if (meDimensionMap == null) {
			throw new ADKException("Unable to find " + DimensionType.MONITORED_OBJECT + " dimension map");
		}

		final Collection<Dimension> results = new ArrayList<Dimension>();
		// Same filter as getUnknownMonitoredEntiites, but every matching dimension is returned
		// whether or not the agent still knows it.
		for (Map.Entry<DimensionMap.DimensionKey, Map<String, Dimension>> allMEDimensions : meDimensionMap.getAllDimensions().entrySet()) {
			if (allMEDimensions.getKey().containsQualifier(0, agentDimension.getId())) {
				for (Map.Entry<String, Dimension> meEntry : allMEDimensions.getValue().entrySet()) {
					results.add(meEntry.getValue());
				}
			}
		}
		return results;
	}

	public void deleteMonitoredEntityDimension(Dimension meDimension) throws SQLException, ADKException {
		final Dimension agentDimension = getDimension(DimensionType.DOMAIN, agent.getAgentID());
		if (agentDimension == null) {
			throw new ADKException("Unable to find agent dimension for agent: " + agent.getAgentID());
		}

		final DimensionMap meDimensionMap = dimensions.get(DimensionType.MONITORED_OBJECT);
		if (meDimensionMap == null) {
			throw new ADKException("Unable to find " + DimensionType.MONITORED_OBJECT + " dimension map");
		}

		// The deletion is scoped by both the entity's id and this agent's domain id.
		meDimensionMap.deleteMonitoredEntityDimension(meDimension.getId(), agentDimension.getId());
	}

	public void deleteStatClassesDimension(long procedureId, long packageId) throws SQLException, ADKException {
		final DimensionMap meDimensionMap = dimensions.get(DimensionType.STAT_CLASS);
		if (meDimensionMap == null) {
			throw new ADKException("Unable to find " + DimensionType.STAT_CLASS + " dimension map");
		}

		meDimensionMap.deleteProcedureDimension(procedureId, packageId);
	}

	public void cleanOutDimensionCaches() {
		// Does nothing while the writer is closed, because the map of DimensionMaps is empty then.
		for (DimensionMap dimensionMap : dimensions.values()) {
			dimensionMap.cleanOutDimensionCache();
		}
	}

	/**
	 * Close the connection to the Spotlight Statistics Repository
	 */
	public void close() {
		if (log.isDebug()) {
			log.debug("close()");
		}

		stateLock.lock();
		try {
			// Calling close() twice is harmless, since the second call returns here.
			if (state.get() == FactWriterState.DISCONNECTED) {
				return;
			}

			// The state becomes DISCONNECTED before the connection closes, so a maintenance run or
			// upgrade in progress sees the change and skips its own follow-up steps.
			shouldRunUpgrade = false;
			setState(FactWriterState.DISCONNECTED);
			closeAndNullConnection();

			SSRError.CONNECTION_ERROR.clearError();

			insertBooleanStatement = null;
			insertLongStatement = null;
			insertDoubleStatement = null;
			insertStringStatement = null;
			insertWideStringStatement = null;
			insertDateStatement = null;

			dimensions.clear();
		} catch (final SQLException se) {
			SSRError.CONNECTION_ERROR.raiseError("The " + REPOSITORY_FULLNAME + " connection did not close correctly : "
					+ ADKException.getUserFriendlyMessage(se));
		} finally {
			stateLock.unlock();
		}
	}
	
	public boolean isConnected() {
		stateLock.lock();
		try {
			// Any state except DISCONNECTED also needs a live connection object; a null or closed
			// one flips the state to DISCONNECTED and raises CONNECTION_ERROR as a side effect.
			boolean connected = state.get() != FactWriterState.DISCONNECTED;
			if (connected) {
				try {
					connected = databaseConnection != null && !databaseConnection.isClosed();
				} catch (final SQLException e) {
					connected = false;
				}
	
				if (!connected) {
					setState(FactWriterState.DISCONNECTED);
					SSRError.CONNECTION_ERROR.raiseError("The database connection was lost.");
				}
			}
	
			return connected;
		} finally {
			stateLock.unlock();
		}
	}

	private void loadJDBCDriver() {
		// Loading the driver class lets DriverManager find the driver for the connect string; it
		// is tried again after a failure, because the flag is set only on success.
		if (driverLoaded) {
			return;
		}

		final String driverName = getDriverName();
		assert !Strings.isNullOrEmpty(driverName) : "Driver must not be null";

		try {
			Class.forName(driverName);
			driverLoaded = true;
		} catch (final ClassNotFoundException e) {
			throw new ADKRuntimeException("failed to load JDBC driver class: " + driverName, e);
		}
	}

	public void write(final Fact fact) throws SQLException, ADKException {
		// Facts are accepted only in the CONNECTED state, which also implies initialised() has
		// built the maps and statements.
		if (state.get() != FactWriterState.CONNECTED) {
			throw new ADKException("Not connected to " + REPOSITORY_FULLNAME);
		}

		if (fact.getValue() == null) {
			if (log.isDebug()) {
				log.debug("attempted to insert NULL fact into SSR: " + fact.toString());
			}
			return;
		}

		Dimension domain = null;
		Dimension monitoredObject = null;
		Dimension technology = null;
		Dimension datasource = null;
		Dimension statClass = null;
		Dimension keyStatName = null;
		Dimension statName = null;
		Dimension statKey = null;

		try {
			final MonitoredEntity me = agent.getMonitoredEntity(fact.getIdentifier().getMonitoredEntityName());
			MonitoredEntityDefinition meDefinition = null;
			if (me != null) {
				meDefinition = (MonitoredEntityDefinition) me.getRuntimeDefinition();
			}

			// Facts for unknown entities, or for entities whose definition has SSR disabled, are
			// dropped without an error.
			if (me == null || meDefinition == null || !meDefinition.isSSREnabled()) {
				if (log.isDebug()) {
					log.debug("Ignoring fact [" + fact.getIdentifier() + "]: monitored entity does not exist");
				}
				return;
			}

			// Dimensions are resolved in dependency order: domain, technology, optional host,
			// monitored object, datasource, stat class, stat name, optional key and timestamp,
			// each later lookup qualified by earlier ids.
			domain = getDimension(DimensionType.DOMAIN, agent.getAgentID());
			technology = getDimension(DimensionType.TECHNOLOGY, me.getMETechnologyAndBrand());
			Dimension parentMonitoredObject = null;
			final MERelationshipsComponent relationships = (MERelationshipsComponent) meDefinition
					.getComponent(ComponentType.ME_RELATIONSHIPS);
			Relationship hostRelationship = null;
			if (relationships != null) {
				hostRelationship = relationships.getManyToOneRelationshipByType(RelationshipType.HOSTED_BY);
			}
			// A hosted entity gets its host's monitored-object dimension as parent, built from the
			// host's technology component with a null parent of its own.
			if (hostRelationship != null) {
				final MonitoredEntity hostME = agent.getMonitoredEntity(hostRelationship.getMonitoredEntityName());
				if (hostME != null) {
					final MonitoredEntityDefinition hostDefinition = (MonitoredEntityDefinition) hostME.getRuntimeDefinition();
					TechnologyComponent hostTechnologyComponent = (TechnologyComponent)hostDefinition.getComponent(ComponentType.TECHNOLOGY);
					String hostTechnologyAndBrand = hostTechnologyComponent.getTechnologyAndBrand();
					Dimension hostTechnology = getDimension(DimensionType.TECHNOLOGY, hostTechnologyAndBrand);
					parentMonitoredObject = getDimension(hostDefinition, null, domain.getId(), hostTechnology.getId());
				}
			}

			monitoredObject = getDimension(meDefinition, parentMonitoredObject, domain.getId(), technology.getId());

			// The "availability" package is looked up with -1 instead of a technology id; any
			// other package uses the technology id cast to int, so a technology id of 12 passes
			// 12.
			if (fact.getIdentifier().getPackageName().equals("availability")) {
				datasource = getDimensionWithExtras(DimensionType.DATASOURCE, fact.getIdentifier().getPackageName(), -1);
			} else {
				datasource = getDimensionWithExtras(DimensionType.DATASOURCE, fact.getIdentifier().getPackageName(),
						(int) technology.getId());
			}
			statClass = getDimension(DimensionType.STAT_CLASS, fact.getIdentifier().getTableName(), datasource.getId());

			statName = getDimension(fact.getColumnName(), fact.getDataType().getGuide(), fact.isWideStringInSSR(),
					datasource.getId(), statClass.getId());

			// A key dimension is made only when both the key column name and the key value are
			// present; the key's own name dimension is never wide.
			if (fact.getKeyColumnName() != null && fact.getKeyValue() != null) {
				keyStatName = getDimension(fact.getKeyColumnName(), fact.getKeyDataType().getGuide(), false, datasource.getId(),
					statClass.getId());

				statKey = getDimension(DimensionType.STAT_KEY, fact.getKeyValue(), datasource.getId(), statClass.getId(),
					keyStatName.getId());
			}
			// The result of this lookup is not used; the insert binds the fact's timestamp
			// directly.
			getDimension(DimensionType.TIMESTAMP, new Timestamp(fact.getTimestamp()), domain.getId(),
					monitoredObject.getId(), statClass.getId());

		} catch (final SQLException e) {
			close();
			DWStatistic.INSERT_ERRORS.increment();
			throw e;
		}

		try {
			if (log.isTrace()) {
				log.trace("Batching Fact: " + fact.toString() + "\n   Parameters: " + ", monitored object: "
						+ monitoredObject.getId() + ", " + "statClass: " + statClass.getId() + ", " + "statName: "
						+ statName.getId() + (statKey == null ? "" : ", key: " + statKey.getId()));
			}

			PreparedStatement insertStatement = null;
			// Every data type not listed, including plain strings, falls to the default branch,
			// where the wide-string flag picks the statement.
			switch (fact.getDataType()) {
				case LONG:
					insertStatement = insertLongStatement;
					break;
				case DOUBLE:
					insertStatement = insertDoubleStatement;
					break;
				case DATE:
					insertStatement = insertDateStatement;
					break;
				case BOOLEAN:
					insertStatement = insertBooleanStatement;
					break;
				default:
					if (fact.isWideStringInSSR()) {
						insertStatement = insertWideStringStatement;
					} else {
						insertStatement = insertStringStatement;
					}
					break;
			}

			// Bindings follow the INSERT_SQL column order; a fact with no key binds an SQL NULL
			// integer for the key id.
			insertStatement.clearParameters();
			int paramNo = 1;
			insertStatement.setInt(paramNo++, monitoredObject.getIdAsInt());
			insertStatement.setInt(paramNo++, statClass.getIdAsInt());
			insertStatement.setInt(paramNo++, statName.getIdAsInt());
			if (statKey != null) {
				insertStatement.setInt(paramNo++, statKey.getIdAsInt());
			} else {
				insertStatement.setNull(paramNo++, Types.INTEGER);
			}
			insertStatement.setTimestamp(paramNo++, new Timestamp(fact.getTimestamp()));

			switch (fact.getDataType()) {
				case LONG:
					// LONG and DOUBLE values must be Numbers; anything else fails with an
					// unchecked ClassCastException that is not handled here.
					insertStatement.setLong(paramNo++, ((Number) fact.getValue()).longValue());
					break;

				case DOUBLE:
					insertStatement.setDouble(paramNo++, ((Number) fact.getValue()).doubleValue());
					break;

				case DATE:
					try {
						// DATE values must be Long milliseconds; any other type is rethrown as
						// ADKRuntimeException, naming the value.
						insertStatement.setTimestamp(paramNo++, new Timestamp((Long) fact.getValue()));
					} catch (final ClassCastException cce) {
						throw new ADKRuntimeException("Fact's raw value is not really a date: " + fact.getValue(), cce);
					}
					break;

				case BOOLEAN:
					// Boolean.parseBoolean ignores case, so "True" stores 1, while any other text,
					// such as "yes", stores 0.
					insertStatement.setShort(paramNo++, (short)(Boolean.parseBoolean(fact.getValue().toString()) ? 1 : 0));
					break;

				default:
					if (fact.isWideStringInSSR()) {
						insertStatement.setObject(paramNo++, fact.getValue().toString(), Types.NVARCHAR);
						
					} else {
						String value = fact.getValue().toString();
						// A 5000-character value is stored as its first 3995 characters plus
						// "...", 3998 characters in all; wide strings are not truncated.
						if (value.length() > 3995) {// insert a truncated value
							value = value.substring(0, 3995) + "...";
						}
						insertStatement.setObject(paramNo++, value, Types.NVARCHAR);
					}
			}

			// Auto-commit is off on connections from createConnection, so the row stays pending
			// until commitInsertedFacts.
			insertStatement.execute();
			insertCount.incrementAndGet();
			if (log.isTrace()) {
				log.trace("Fact inserted: " + fact.toString());
			}
		} catch (final SQLException sqlException) {
			// Duplicates and other data errors skip only this fact and return normally; a
			// connection error rolls back every uncommitted insert, closes the writer and
			// rethrows.
			if (isDuplicateRowErrorCode(sqlException.getErrorCode())) {
				DWStatistic.DUPLICATE_ERRORS.increment();
				if (log.isDebug()) {
					log.debug("Skipping duplicate fact: " + fact.toString());
				}
			} else if (isConnectionError(sqlException)) {
				rollback();
				close();
				DWStatistic.INSERT_ERRORS.increment();
				throw sqlException;
			} else {
				DWStatistic.DATA_ERRORS.increment();
				log.error("Skipping fact with invalid data: '" + fact + "' Message: '" + sqlException.getMessage() + "' SQL State: '"
						+ sqlException.getSQLState() + "' Error code: " + sqlException.getErrorCode());
			}
		}
	}

	private void rollback() {
		try {
			// A failed rollback is only logged, so the caller still goes on to close().
			databaseConnection.rollback();
		} catch (final SQLException sqlException) {
			if (log.isDebug()) {
				log.debug("Rollback failed: " + sqlException, sqlException);
			}
		}
	}

	public void commitInsertedFacts() throws SQLException, ADKException {
		// isConnected runs inside the held lock, which works because stateLock is reentrant.
		stateLock.lock();
		try {
			if (!isConnected()) {
				throw new ADKException("Not connected to " + REPOSITORY_FULLNAME);
			}
			databaseConnection.commit();
		} finally {
			stateLock.unlock();
		}
		DWStatistic.COMMITS.increment();
		// For example, 40 inserts since the last commit add 40 to FACTS_INSERTED and reset the
		// pending count to zero.
		DWStatistic.FACTS_INSERTED.increment(insertCount.get());
		insertCount.set(0);

		if (log.isDebug()) {
			log.debug("Total " + DWStatistic.FACTS_INSERTED);
		}
	}

	private Connection createConnection(final String connectString) throws SQLException {
		if (log.isDebug()) {
			log.debug("Connecting to " + REPOSITORY_FULLNAME + ": " + getConnectString(true));
		}

		Connection connection = null;

		// New connections get auto-commit off, read-committed isolation and a "set nocount off"
		// statement; a test connection is returned as it is, with none of these applied.
		if (testConnection == null) {
			connection = DriverManager.getConnection(connectString);

			connection.setAutoCommit(false);

			// use "read committed" isolation
			connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

			final Statement statement = connection.createStatement();
			statement.execute("set nocount off");
			statement.close();
		} else {
			connection = testConnection;
		}

		try {
			final DatabaseMetaData databaseMetaData = connection.getMetaData();
			if (log.isDebug()) {
				final String driverDetails = databaseMetaData.getDriverName() + " version " + databaseMetaData.getDriverVersion();
				log.debug("Connected using JDBC driver: " + driverDetails);
			}
			// If metadata cannot be read, only a warning is logged and the previous values remain,
			// including the major version that open() checks next.
			databaseMajorVersion = databaseMetaData.getDatabaseMajorVersion();
			databaseProductVersion = databaseMetaData.getDatabaseProductVersion();
			driverVersion = databaseMetaData.getDriverVersion();
		} catch (final SQLException e) {
			log.warn("Connected but unable to get JDBC driver details for " + getConnectString(true), e);
		}
		return connection;
	}

	/**
	 * write() uses this to tell a duplicate row, which is skipped, from other insert failures.
	 */
	@Override
	public abstract boolean isDuplicateRowErrorCode(int code);

	/**
	 * A true result makes write() roll back, close the writer and rethrow instead of skipping the
	 * fact.
	 */
	public abstract boolean isConnectionError(SQLException exception);

	/**
	 * Runs only the deferred upgrade script; version checking is not part of that path, so the
	 * version callbacks throw UnsupportedOperationException, and single-user mode is not
	 * requested.
	 */
	private class UpgradeRunner implements UpgradableDatabaseManager {
		private final Connection connection;
		private final String databaseName;
		private final Map<String, String> replaceableVariables = new HashMap<String, String>();

		public UpgradeRunner(final Connection connection, final String agentID, final String databaseName) {
			this.connection = connection;
			this.databaseName = databaseName;
			replaceableVariables.put("AGENT_ID", agentID);
			replaceableVariables.put("DATABASE_NAME", databaseName);
		}

		@Override
		public void versionTooNew(final int databaseVersion) {
			throw new UnsupportedOperationException("Unexpected method invocation");
		}

		@Override
		public void versionTooOld(final int databaseVersion) {
			throw new UnsupportedOperationException("Unexpected method invocation");
		}

		@Override
		public void versionCheckSQLFailed(final Exception exception) {
			throw new UnsupportedOperationException("Unexpected method invocation");
		}

		@Override
		public boolean useSingleUserMode() {
			return false;
		}

		@Override
		public void upgradeStarted() {
		}

		@Override
		public void upgradeSucceeded() {
			throw new UnsupportedOperationException("Unexpected method invocation");
		}

		@Override
		public void upgradeFailed(final String errorMessage) {
			// The failure is reported only while the upgrade is still pending; after a concurrent
			// close() clears shouldRunUpgrade, it is not reported.
			if (shouldRunUpgrade) {
				SSRError.UPGRADE_ERROR.raiseError(errorMessage);
			}
		}

		@Override
		public String getVersionCheckSQL() {
			throw new UnsupportedOperationException("Unexpected method invocation");
		}

		@Override
		public String getUpgradeSQLFileName() {
			return UPGRADE_SQL_FILE_NAME;
		}

		@Override
		public Log getLog() {
			return log;
		}

		@Override
		public int getExpectedVersion() {
			throw new UnsupportedOperationException("Unexpected method invocation");
		}

		@Override
		public int getMinimumVersion() {
			throw new UnsupportedOperationException("Unexpected method invocation");
		}

		@Override
		public String getDatabaseDescription() {
			return REPOSITORY_FULLNAME;
		}

		@Override
		public String getDatabaseName() {
			return databaseName;
		}

		@Override
		public Connection getConnection() {
			return connection;
		}

		@Override
		public boolean isSimpleUpgrade() {
			return true;
		}

		@Override
		public boolean runAdvancedUpgrade(final int currentVersion) {
			throw new UnsupportedOperationException("Advanced upgrade not supported");
		}

		@Override
		public Map<String, String> getReplaceableVariables() {
			return replaceableVariables;
		}

		@Override
		public void setCurrentSchemaVersion(final int version) {
			// The outer writer's schemaVersion is updated so addRuntimeStatistics reports the
			// version the script reached.
			schemaVersion = version;
		}
	}

	/**
	 * Accessor for use only by tests.
	 */
	public TestAccessor getTestAccessor() {
		return new TestAccessor();
	}

	public class TestAccessor {
		public void setConnection(final Connection connection) {
			// Setting both fields makes every later createConnection, including reconnects after
			// maintenance, reuse this connection without DriverManager or session settings; the
			// state itself is not changed.
			testConnection = connection;
			databaseConnection = connection;
		}
	}
}
