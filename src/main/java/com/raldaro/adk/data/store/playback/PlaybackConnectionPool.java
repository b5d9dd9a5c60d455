package com.raldaro.adk.data.store.playback;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.Build;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.data.AlarmRow;
import com.raldaro.adk.data.StateTransaction;
import com.raldaro.adk.data.store.DatabaseUpgrader;
import com.raldaro.adk.data.store.EnhancedConnection;
import com.raldaro.adk.data.store.UpgradableDatabaseManager;
import com.raldaro.adk.data.store.playback.PlaybackDataTable.DatabaseAction;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntityState;
import com.raldaro.adk.runtime.me.State;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.log.Log;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public abstract class PlaybackConnectionPool {
	
	public static final int ALARM_TABLES_VERSION = 7;
	
	static final String VERSION_SQL = "declare @x int exec @x = [dbo].[spotlight_playback_version] select @x Version";
	
	// used in SQL upgrade for alarm tables version 7
	private static final String SELECT_ALARMS_SQL =
			"select pb_id, pb_domain_name, pb_timestamp, pb_me_name, pb_package_name, pb_table_name, " +
			" pb_data, pb_data_compressed " +
			" from spotlight_playback_data where pb_table_name = '_status'";
	private static final String SELECT_ALARM_MES_SQL =
			"select distinct pb_me_name from dbo.spotlight_playback_alarms";
	private static final String SELECT_ME_ALARMS_SQL =
			"select pb_alarm_id, pb_domain_name, pb_timestamp, pb_package_name, pb_me_name, " +
			" pb_alarm_name, pb_type, pb_key, pb_pretty_key, pb_severity, pb_error_text, pb_error_code, " +
			" pb_snoozed, pb_snoozed_by, pb_snoozed_until, pb_first_raised, pb_last_raised, pb_occurences, " +
			" pb_acknowledged, pb_acknowledged_by, pb_acknowledged_comment, pb_requires_acknowledgement, pb_time_acknowledged, pb_time_condition_cleared " +
			" from dbo.spotlight_playback_alarms where pb_me_name = '?'";
	private static final String DELETE_STATES_SQL =
			"truncate table dbo.spotlight_playback_states";
	public static final String UPGRADE_PLAYBACK_FILE = "UpgradePlaybackDatabaseObjects.sql";
	public static final String SETUP_PLAYBACK_UPGRADE_FILE = "SetupPlaybackUpgrade.sql";
	public static final String CREATE_TABLES_FILE = "CreateAlarmAndStateTables.sql";
	public static final String PLAYBACK_DATABASE_IN_USE_ERROR_MSG = "Another Diagnostic Server is using this Spotlight playback database.";
	private static final String UPGRADE_INFO_SP = "[dbo].[spotlight_playback_upgrade_info]";
	private static final String UPGRADE_INFO_SP_EXISTS_SQL =
			"IF EXISTS (select name from sysobjects where id = object_id(N'" + UPGRADE_INFO_SP + "') and type = 'P') "+
			"select 'true' as 'Exists' else select 'false' as 'Exists'";

	private static final Log log = new Log(PlaybackConnectionPool.class);
		
	private final Map<DatabaseAction, EnhancedConnection> connections = new ConcurrentHashMap<DatabaseAction, EnhancedConnection>();
	private long lastFailedConnectionAttempt;

	private boolean driverLoaded = false;
	
	private final Agent agent;
	private final ConfigurationStore cfgStore;
	private volatile boolean upgradeInProgress = false;
	private final Semaphore getConnectionSemaphore = new Semaphore(1);
    private int databaseMajorVersion = 0;
    private String driverVersion;
    private String databaseProductVersion;
    private int schemaVersion;
	
	public PlaybackConnectionPool(Agent pAgent, Map<String, String> playbackConnectionProperties) {
		agent = pAgent;
		cfgStore = (pAgent != null) ? pAgent.getEnvironment().getConfigurationStore() : null;
		setProperties(playbackConnectionProperties);
	}
	
	
	/**
	 * Ensure the required JDBC driver is loaded for connecting to the database.
	 * 
	 * @throws SQLException - if the driver class could not be loaded
	 */
	private void loadJDBCDriver() throws SQLException {
		// Loads the driver once per pool. After a failure driverLoaded stays false, so the next
		// connect tries again.
		if(driverLoaded) {
			return;
		}
		
		try {
			Class.forName(getDriverName());
			driverLoaded = true;
		} catch(ClassNotFoundException e) {
			throw new SQLException("failed to load JDBC driver class: " + getDriverName());
		}
	}


	/**
	 * Return the name of the JDBC driver.
	 * 
	 * @return the name of the JDBC driver class
	 */
	protected abstract String getDriverName();
	
	
	/**
	 * Return the name of the database being used. 
	 * @return the database name
	 */
	protected abstract String getDatabaseName();

	
	public abstract boolean isFatalError(Exception e);


    public abstract boolean isFatalButIgnorableError(Exception e);
	

	/**
	 * Connect to the database. A new connection is created on each call. 
	 * 
	 * @return a connection to use for playback.
	 * @throws SQLException - if connecting failed.
	 */
	private EnhancedConnection connect(DatabaseAction pAction,String connectionLabel) throws SQLException {
		
		if(!isConfigured()) {
			if(log.isDebug()) { log.debug("cannot connect: playback database is not configured"); }
			return null;
		}

		if(log.isDebug()) { log.debug("Connecting to playback database: " + getConnectString()); }
		
		if(!driverLoaded) {
			loadJDBCDriver();
		}
		
		Connection connection = null;
		try{
			// A new physical connection is opened on every call. doGetConnection decides when to
			// call this and stores the result per action.
			connection = DriverManager.getConnection(getConnectString(false,connectionLabel));
			// READ connections use READ_UNCOMMITTED, so reads neither wait for nor block writers.
			// All other actions use READ_COMMITTED.
			if (pAction == DatabaseAction.READ) {
				connection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			} else {
				connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			}
			Statement statement = connection.createStatement();
			// The 60 second timeout applies only to this setup statement, not to statements
			// created later on the connection.
			statement.setQueryTimeout(60);	// query timeout is 60 seconds
			statement.execute("set nocount off");
			statement.close();
		} catch (SQLException e) {
			if (connection!=null) {
				connection.close();
			}
			throw e;
		}

		// log some details of the JDBC driver and connection
		try {
			final DatabaseMetaData metaData = connection.getMetaData();
			
			if(log.isDebug()){
				final String driverDetails = metaData.getDriverName() + " version " + metaData.getDriverVersion();
				log.debug(connectionLabel + ": connected using JDBC driver: " + driverDetails);
			}
			
			// These fields are shared by the whole pool and hold the values from the most recent
			// successful connect, whatever the action.
			driverVersion = metaData.getDriverVersion();
			databaseProductVersion = metaData.getDatabaseProductVersion();
            databaseMajorVersion = metaData.getDatabaseMajorVersion();
		} catch	(SQLException sqle) {
			log.warn(connectionLabel + ": connected but unable to get JDBC driver details for " + getConnectString(), sqle);
		}
			
					
		return new EnhancedConnection(connection,pAction);
	}

    public int getDatabaseMajorVersion() {
        return databaseMajorVersion;
    }

    public String getDatabaseProductVersion() {
        return databaseProductVersion;
    }

    public String getDriverVersion() {
        return driverVersion;
    }

    public int getSchemaVersion() {
        return schemaVersion;
    }


    /**
	 * Closes the connections to the Playback database. May need to wait for an opportunity to do so without damaging or interrupting any current write operations.
	 */
	public void close() {
		// Clearing the flag means the next lockConnection call is not blocked by an upgrade that
		// was running when the pool closed.
		upgradeInProgress = false;
		
        for (Iterator<Map.Entry<DatabaseAction, EnhancedConnection>> i = connections.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<DatabaseAction,EnhancedConnection> temp  = i.next();
            DatabaseAction action = temp.getKey();
            EnhancedConnection connection = temp.getValue();
            try {
                // Waits up to 3 seconds for the current user of the connection to finish before
                // the connection is removed and closed.
                connection.lock("close()",3000);
                i.remove();

                connection.setClosedExternally(true);
                connection.close();
                if (log.isDebug()) {
                    log.debug("closed connection for playback " + action);
                }
            } catch (Exception e) {
                log.warn("failed to close " + action + " connection for " + getConnectString(), e);
            }

            // -1 makes isAvailable() false while still allowing an immediate reconnect, because
            // only a positive value starts the back-off.
            lastFailedConnectionAttempt = -1;
        }
    }

	/**
	 * Return true if the Playback database can be or is currently being used.
	 * 
	 * @return true if the database is configured, active and a connection was made to it.
	 */
	public boolean isAvailable() {
		// Reports true only while lastFailedConnectionAttempt is 0, which means the last attempt
		// succeeded and close() has not run since.
		return isConfigured()
				&& isEnabled()
				&& (lastFailedConnectionAttempt == 0);
	}
	
	
	
	/**
	 * If connected to the Playback Database, lock access to the database connection.
	 * If not connected and connection attempt was made more than 60 seconds ago, attempt to connect.
	 * 
	 * If this function returns a non-null connection, users of that connection MUST ensure that 
	 * the finally block calls unlockConnection(), otherwise, deadlocks may result.
	 * 
	 * @param pAction which connection to be locked for
	 * @param  purpose String describing the purpose of the lock.
	 * @param  waitTime in milliseconds
	 * 
	 * @return a connection to use for the database, or null if not connected, unable to connect, or unlocked.
	 */
	public EnhancedConnection lockConnection(DatabaseAction pAction, String purpose, long waitTime) {
		// WRITE connections may only be requested where canUpgradeOrWrite() is true; the assert
		// checks this only when assertions are enabled.
		assert pAction != DatabaseAction.WRITE || canUpgradeOrWrite() : "Not allowed to create WRITE connections";
		EnhancedConnection connection = null;
		
		// No connection is handed out while an upgrade is running, or when the database is
		// unconfigured or disabled. Callers must treat null as "try later".
		if (!upgradeInProgress && isConfigured() && isEnabled()) {
	        connection = getConnection(pAction);
	        if(connection != null ) {
	            if (log.isTrace()) log.trace("Attempt to lock connection for: " + pAction,new Exception("backtrace to caller"));
	            // The connection's own lock is separate from getConnectionSemaphore. The semaphore
	            // only serialises finding or creating the connection, so two callers can get the
	            // same instance, but only one holds its lock at a time.
	            if(!connection.lock(purpose,waitTime)) {
                    if (log.isTrace()) log.trace("Did not lock connection for: " + pAction,new Exception("backtrace to caller"));
                    return null;
                }
	            if (log.isTrace()) log.trace("Locked connection for: " + pAction,new Exception("backtrace to caller"));
	        }
	    }
		
       return connection;
	}
	
	/**
	 * Unlock connection.
	 * @param pAction Database connection to be unlocked.
	 */
	public void unlockConnection(DatabaseAction pAction) {
		EnhancedConnection connection = connections.get(pAction);
		// Only the thread that holds the lock may release it, so a stray or repeated call from
		// another thread does nothing.
		if (connection != null && connection.isLockHeldByCurrentThread()) {
			if (log.isDebug()) log.debug("Attempt to unlock connection for: " + pAction,new Exception("backtrace to caller"));
			connection.unlock();
			if (log.isDebug()) log.debug("Unlocked connection for: " + pAction,new Exception("backtrace to caller"));
		}
	}

	private EnhancedConnection getConnection(DatabaseAction pAction) {
		// The semaphore has one permit and is released in the finally block even when
		// doGetConnection returns null, so a failed attempt cannot leave later callers waiting.
		if(isLockGranted(pAction)) {
			try {
			    return doGetConnection(pAction);
			    } finally {
                    getConnectionSemaphore.release();
                }
		}
		return null;
	}


	private boolean isLockGranted(DatabaseAction pAction) {
		try {
            // Waits at most 30 seconds for the single permit. On timeout or interrupt the caller
            // gets false and no permit is held, so it must not release one.
            if (getConnectionSemaphore.tryAcquire(30, TimeUnit.SECONDS)) return true;
        } catch (InterruptedException e) { 
            if (log.isDebug())  log.debug(this + ".isLocked(" + pAction + ") - timed out");
            return false;
        }
        if (log.isDebug())  log.debug(this + ".isLocked(" + pAction + ") - failed to get lock");
        return false;
	}


	private EnhancedConnection doGetConnection(DatabaseAction pAction) {
		long now = System.currentTimeMillis();
		String connectionLabel="Playback "+pAction.name();
		EnhancedConnection connection = connections.get(pAction);

		try{
			// A connection that is closed or reports SQL warnings is treated as unusable and is
			// replaced by a new one.
			if (connection==null || connection.isClosed() || connection.getWarnings()!=null) {
				if (log.isTrace()) log.trace("Connection was null or closed or had warnings: " + connection);
				// lastFailedConnectionAttempt is 0 while connected, a timestamp after an attempt
				// starts, and -1 after close(). Only a positive value starts the 60 second
				// back-off. For example, an attempt at t=1,000,000 ms makes every call before
				// t=1,060,000 return null, while -1 allows an immediate retry.
				if (lastFailedConnectionAttempt > 0 
						&& ((now - lastFailedConnectionAttempt) < TimeUtils.MINUTE_MS)) {
					if (log.isTrace()) log.trace("waiting 1 minute since last connection attempt (" + ((now - lastFailedConnectionAttempt)/TimeUtils.SECOND_MS) + " seconds ago)");
					return null;
				} else {
					// The attempt time is recorded before connecting, so a failure thrown from
					// connect() leaves the back-off in place without updating this field again.
					lastFailedConnectionAttempt = now;
					// Don't let multiple connections be created 
	                if ((connection = connections.get(pAction)) != null  &&  connection.isClosed() == false) {
	                    return connection;
	                }
	                
					connection = connect(pAction,connectionLabel);
       				if(connection != null) {
                        pAction.initialiseConnection(connection);
                        // Only pools allowed to write check for other servers and the schema
                        // version. A failure in either leaves the new connection out of the map,
                        // so the next call retries after the back-off.
                        if (canUpgradeOrWrite()) {
							checkForOtherDiagnosticServers(connection, pAction);
                            if (!validatePlaybackVersion(connection,pAction)) {
                                connection.close();
                                return null;
                            }
                            PlaybackError.clearAllErrors();
                        }
                        // Every check has passed, so reset time of the last failed connection to zero to signal active connection.
                        lastFailedConnectionAttempt = 0;
                        // The connection is stored only after every check has passed. Readers of
                        // the map therefore never see a connection whose version check failed.
                        connections.put(pAction,connection);
                        PlaybackError.CONNECTION_ERROR.clearError();
                        return connection;
                    } else {
                    	throw new ADKException("The playback connection is not available for playback data.");
                    }
				} 
			} else {
				return connection;
			}

		}catch (Exception e) {
			// Any failure, including the "in use" and "not available" exceptions, raises
			// CONNECTION_ERROR and drops the stored connection for this action, so the next call
			// after the back-off reconnects.
			String errMsg = getUserConnectString(true) + " failed : " +ADKException.getUserFriendlyMessage(e);
			PlaybackError.CONNECTION_ERROR.raiseError(errMsg,false);
			connections.remove(pAction);
			if(connection != null) {
				try {
					connection.close();
				} catch(Exception ce) {
					log.error("Failed to close the connection: " + connection, ce);
				}
			}
			return null;
		}
	}
	
	
	private boolean validatePlaybackVersion(EnhancedConnection pConnection, DatabaseAction pAction) {
		assert agent != null : "agent must not be null";
		// Returns false when the version is too new, too old, or could not be checked or upgraded.
		// doGetConnection then closes the connection.
		return DatabaseUpgrader.checkVersionAndUpgradeIfRequired(new UpgradeRunner(pConnection.getConnection(), agent.getAgentID(), getDatabaseName(), pAction));
	}
	
	
	private void checkForOtherDiagnosticServers(EnhancedConnection pConnection, DatabaseAction pAction) throws SQLException, ADKException {
		if (log.isDebug()) log.debug(this + ".checkForOtherDiagnosticServers()");

		int diagServerCount = 0;
		Statement checkStatement  = pConnection.createStatement();

		try{
			String sql = getCountDSSQL(pAction);
			checkStatement.setQueryTimeout(60);
			java.sql.ResultSet checkResultSet = checkStatement.executeQuery(sql);
			if (log.isDebug()) log.debug(this + ".checkForOtherDiagnosticServers() - executed " + sql);

			if (checkResultSet.next()) {
				diagServerCount = checkResultSet.getInt(1);
				if (log.isDebug()) log.debug(this + ".checkForOtherDiagnosticServers() - server count = " + diagServerCount);
			} else {
				if (log.isDebug()) log.debug(this + ".checkForOtherDiagnosticServers() - empty resultSet");
			}

		} finally {
			if(checkStatement!=null){
				try {
					checkStatement.close();
				} catch (SQLException ignore) {
					if(log.isTrace()) { log.trace(this + ".checkForOtherDiagnosticServers() - error closing statement", ignore); }
				} 
			}
		}

		// A count other than one means another Diagnostic Server is using this database.
		if (diagServerCount != 1) {
			try {
				pConnection.close();
			} catch (Exception ignore) {
				if(log.isTrace()) log.trace(this + ".checkForOtherDiagnosticServers() - error closing connection", ignore);
			}
			throw new ADKException(PLAYBACK_DATABASE_IN_USE_ERROR_MSG);
		}
	}
	

	protected abstract String getCountDSSQL(DatabaseAction pAction);


	/**
	 * Drop a database connection which may be broken.
	 */
	public void clearConnection(DatabaseAction pAction) {
		if(isLockGranted(pAction)) {
			try {
			EnhancedConnection connection = connections.get(pAction);
			if (connection!=null && connection.isLockHeldByCurrentThread()) {
					connection = connections.remove(pAction);
					try {
						if (connection!=null && connection.isClosed()==false) {
		                    connection.setClosedExternally(true);
		                    connection.close();
		                }
					} catch (Exception e) {
						log.warn("failed to close playback " + pAction + " connection", e);
					} finally {
		                EnhancedConnection enhancedConnection = connections.get(pAction);
		                if (enhancedConnection != null) {
						enhancedConnection.unlock();
		                }
					}
			}
			} finally {
			    this.getConnectionSemaphore.release();
			}
		}
	}


	
	/**
	 * Returns true if the specified property name is used for the database connection.
	 * 
	 * @param name - the name of the property
	 * @return - true if the property name belongs to this connection
	 */
	public abstract boolean isConnectionProperty(String name);
	
	
	/**
	 * Initialises the connection with the parameters supplied in the specified map. Values must be Strings
	 * 
	 * @param properties - properties to use to configure the connection
	 */
	public abstract void setProperties(Map<String, String> properties);
	
	
	/**
	 * Returns the enabled state of the Playback Database
	 * 
	 * @return - true if the database connection is enabled
	 */
	public abstract boolean isEnabled();
	
	
	/**
	 * Returns the configuration state of the Playback Database
	 * 
	 * @return - true if the database connection is configured.
	 */
	public abstract boolean isConfigured();
	
	
	/**
	 * Updates the configuration property for this connection with the supplied value
	 * 
	 * @param pName name of the property to update
	 * @param pValue new value
	 */
	public abstract void setConnectionProperty(String pName, String pValue);

	
	public void setProperty(String name, String value) {
        setConnectionProperty(name, value);
	}


    public String getConnectString() {
        return getConnectString(true,null);
    }

	
	protected void resetLastConnectAttemptTime() {
		lastFailedConnectionAttempt = 0L;
	}
	
	
	protected abstract String getConnectString(boolean evaluate,String label);
	
	/**
	 * Returns the user connection string.
	 */
	public abstract String getUserConnectString(boolean evaluate);
	

	public abstract boolean isDuplicateKeyException(SQLException exception);


	protected abstract boolean canUpgradeOrWrite();


    public String toString() {
        return getClass().getSimpleName() + "[" + getConnectString() + "]";
    }

	private enum UpgradeState { START, ALARMS, STATES, STORED_PROCS };

	private class UpgradeRunner implements UpgradableDatabaseManager {

		private final Connection connection;
		private final String databaseName;
		private final String agentID;
		private final String domainName;
		private String upgradeFilename = SETUP_PLAYBACK_UPGRADE_FILE;
		private boolean singleUserMode = true;
		private final Map<String, String> replaceableVariables = new HashMap<String, String>();

		
		/**
		 * Create a new <code>UpgradeRunner</code> for the specified connection.
		 * 
		 * @param pConnection - the connection to use for database operations
		 * @param pDatabaseName - the name of the database
		 */
		public UpgradeRunner(Connection pConnection, String pAgentID, String pDatabaseName, DatabaseAction action) {
			connection = pConnection;
			// The ID written to the upgrade record includes the action, for example "A1 (WRITE)".
			// Upgrade ownership is therefore tied to the agent and action together, while
			// domainName keeps the bare ID.
			agentID = pAgentID + " (" + action + ")";
			databaseName = pDatabaseName;
			domainName = pAgentID;
			replaceableVariables.put("AGENT_ID", agentID);
			replaceableVariables.put("DATABASE_NAME", databaseName);
			replaceableVariables.put("DOMAIN_NAME", pAgentID);
			
		}
		
		
		@Override
		public String getDatabaseDescription() {
			return "playback";
		}

		
		@Override
		public String getDatabaseName() {
			return databaseName;
		}

		
		@Override
		public int getExpectedVersion() {
			return Build.getPlaybackVersion();
		}

		
		@Override
		public int getMinimumVersion() {
			// Databases below version 3 are reported through versionTooOld and are not upgraded.
			return 3;
		}

		
		@Override
		public Log getLog() {
			return log;
		}

		
		@Override
		public String getUpgradeSQLFileName() {
			return upgradeFilename;
		}

		
		@Override
		public String getVersionCheckSQL() {
			return VERSION_SQL;
		}
		
		
		@Override
		public void upgradeStarted() {
			upgradeInProgress = true;
		}
		
		
		@Override
		public void upgradeFailed(String pMessage) {
			PlaybackError.UPGRADE_ERROR.raiseError(pMessage);
			upgradeInProgress = false;
		}


		@Override
		public void upgradeSucceeded() {
			PlaybackError.UPGRADE_ERROR.clearError();
			PlaybackError.UPGRADE_IN_PROGRESS.clearError();
			upgradeInProgress = false;
		}

		
		@Override
		public void versionCheckSQLFailed(Exception pException) {
			String errMssg = "Verifying version of playback database failed : " + ADKException.getUserFriendlyMessage(pException);
			log.error(errMssg, pException);
			PlaybackError.VERSION_ERROR.raiseError(errMssg);
			upgradeInProgress = false;
		}


		@Override
		public void versionTooNew(int databaseVersion) {
			PlaybackError.VERSION_ERROR.raiseError("Playback database version is newer than expected : expected version " + getExpectedVersion() +
												   ", actual version is " + databaseVersion + ".");
		}
		
		
		@Override
		public void versionTooOld(int databaseVersion) {
			PlaybackError.VERSION_ERROR.raiseError("Playback database version is older than can be upgraded : expected at least version "
												   + getMinimumVersion() + ", actual version is " + databaseVersion + ".");
		}

		
		@Override
		public boolean useSingleUserMode() {
			return singleUserMode;
		}

		
		@Override
		public Connection getConnection() {
			return connection;
		}


		@Override
		public boolean isSimpleUpgrade() {
			return false;
		}


		@Override
		public boolean runAdvancedUpgrade(int currentVersion) throws SQLException, IOException {
			
			// Databases already at version 7 or later only need the stored-object script. Older
			// ones go through the resumable table migration first.
			if(currentVersion >= ALARM_TABLES_VERSION) {
				return upgradeUsingScript();
			
			} 
			return upgradeFromBeforeVersion7(currentVersion);
		}
		
		
		public boolean upgradeFromBeforeVersion7(int currentVersion) throws SQLException, IOException {
			UpgradeState state;
			String agentName;
			
			// The stored procedure may not be present. We need to deal with older playback databases that have
			// never been upgraded to version 7 and new playback databases that haven't been initialised yet.
			Map<String, List<String>> outData = new HashMap<String, List<String>>();
			outData.put("Exists", null);
			DatabaseUpgrader.executeSQL(connection, UPGRADE_INFO_SP_EXISTS_SQL, outData, this);
			// The existence check returns the text 'true' or 'false', which parseBoolean turns
			// into the flag.
			if(Boolean.parseBoolean(outData.get("Exists").get(0))) {
				outData.clear();
				outData.put("AgentID", null);
				outData.put("UpgradeState", null);
				DatabaseUpgrader.executeSQL(connection, "exec " + UPGRADE_INFO_SP, outData, this);
				agentName = outData.get("AgentID").get(0);
				state = CollectionUtils.findEnum(UpgradeState.class, outData.get("UpgradeState").get(0));
				// A missing owner or an unknown state name means no upgrade was recorded, so this
				// agent claims it from START.
				if(Strings.isNullOrEmpty(agentName) || (state == null)) {
					agentName = agentID;
					state = UpgradeState.START;
					if(!populateUpgradeInfo(agentName, state)) {
						return false;
					}
				} else if(Strings.isChanged(agentName, agentID, false)) {
					PlaybackError.UPGRADE_IN_PROGRESS.raiseError(toAgentName(agentName));
					return false;
				}
				
			} else {
				agentName = agentID;
				state = UpgradeState.START;
				if(!populateUpgradeInfo(agentName, state)) {
					return false;
				}
			}
			
			// Raised before the steps run so that users see which agent is upgrading.
			// upgradeSucceeded() clears it.
			PlaybackError.UPGRADE_IN_PROGRESS.raiseError(toAgentName(agentName));
			
			// Each step saves the next state only after it finishes. A crash between a step and
			// the save repeats that step, so each step must tolerate being rerun.
			if(state == UpgradeState.START) {
				// Table creation runs without single-user mode. populateUpgradeInfo and
				// upgradeUsingScript switch it back on.
				singleUserMode = false;
				upgradeFilename = CREATE_TABLES_FILE;
				if(!DatabaseUpgrader.executeUpgradeScript(this)) { 
					return false;
				}
				state = UpgradeState.ALARMS;
				if(!populateUpgradeInfo(agentName, state)) {
					return false;
				}
			}
			
			if(state == UpgradeState.ALARMS) {
				upgradeAlarms();
				state = UpgradeState.STATES;
				if(!populateUpgradeInfo(agentName, state)) {
					return false;
				}
			}
			
			if(state == UpgradeState.STATES) {
				upgradeStates();
				state = UpgradeState.STORED_PROCS;
				if(!populateUpgradeInfo(agentName, state)) {
					return false;
				}
			}
			
			if(state == UpgradeState.STORED_PROCS) {
				return upgradeUsingScript();
			}
			
			
			return true;
		}
		
		
		private boolean upgradeUsingScript() {
			singleUserMode = true;
			upgradeFilename = UPGRADE_PLAYBACK_FILE;
			if(!DatabaseUpgrader.executeUpgradeScript(this)) { 
				return false;
			}
			
			return true;
		}
		
		
		private String toAgentName(String s) {
			String agentName = s;
			// Keeps the text before the first ':' only when that colon is not the first character.
			// For example, "abc:1 (WRITE)" becomes "abc", while ":x" and "abc" are unchanged.
			int n = agentName.indexOf(':');
			if(n > 0) {
				agentName = agentName.substring(0, n);
			}
			
			return agentName;
		}

		
		private void upgradeAlarms() throws SQLException, IOException {
			
			if(log.isDebug()) {log.debug("upgradeAlarms()"); }
			
			// Remember the connection state so it can be restored afterwards.
			boolean oldAutoCommit = connection.getAutoCommit();
			int oldTransactionIsolation = connection.getTransactionIsolation();
			
			// The cursor must be updatable for rs.deleteRow() and must be held over commits,
			// because commits happen every 100 rows while it is still being read.
			Statement stmtSelect = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE, ResultSet.HOLD_CURSORS_OVER_COMMIT);
			PreparedStatement stmtInsert = null;
			
			try {
				connection.setAutoCommit(false);
							
				int cnt = 0;
				ResultSet rs = stmtSelect.executeQuery(SELECT_ALARMS_SQL);
				while(rs.next()) {
					// Each old '_status' row is inserted into the alarm table and deleted from the
					// source in the same transaction. Rows committed before a failure are
					// therefore not migrated twice on a rerun.
					AlarmRow alarm = AlarmRow.fromObsoletePlaybackData(cfgStore, rs);
					
					// Populate the PreparedStatement once per instance.
					if(stmtInsert == null) {
						// The insert SQL is taken from the first alarm and reused for every row,
						// so all AlarmRows are assumed to produce the same SQL.
						stmtInsert = connection.prepareStatement(alarm.getInsertSQL());
					}
					
					alarm.insert(null, stmtInsert, domainName, 0);
					
					// As the result set is updatable, we can delete from the result set.
					rs.deleteRow();
					
					cnt++;
					
					// Commit every 100.
					if((cnt % 100) == 0) {
						connection.commit();
					}
				}
				
				// Commit any remaining data.
				if((cnt % 100) != 0) {
					connection.commit();
				}
				
				if(log.isDebug()) {log.debug("upgradeAlarms(): " + cnt + " alarms processed"); }
			} finally {
				if(stmtSelect != null) {
					stmtSelect.close();
				}
				
				if(stmtInsert != null) {
					stmtInsert.close();
				}
			
				// Reset autoCommit to state on function entry.
				connection.setAutoCommit(oldAutoCommit);
				connection.setTransactionIsolation(oldTransactionIsolation);
			}
		}
		
		
		private void upgradeStates() throws SQLException, IOException {
			if(log.isDebug()) {log.debug("upgradeStates()"); }
			
			// Remember the connection state so it can be restored afterwards.
			boolean oldAutoCommit = connection.getAutoCommit();
			int oldTransactionIsolation = connection.getTransactionIsolation();
			
			Statement stmt = connection.createStatement();
			try {
				// The states table is emptied first so that a rerun of the STATES step rebuilds
				// all states from the alarms without duplicates.
				stmt.executeUpdate(DELETE_STATES_SQL);
				connection.commit();
				
				connection.setAutoCommit(false);
							
				ResultSet rs = stmt.executeQuery(SELECT_ALARM_MES_SQL);
				while(rs.next()) {
					String meName = rs.getString(1);
					createStates(meName);
				}
			} finally {
				if(stmt != null) {
					stmt.close();
				}
			
				// Reset autoCommit to state on function entry.
				connection.setAutoCommit(oldAutoCommit);
				connection.setTransactionIsolation(oldTransactionIsolation);
			}
		}
		
		
		private void createStates(String pMEName) throws SQLException, IOException {
			
			if(log.isDebug()) { log.debug("createStates(" + pMEName + ")"); }
			
			// Select alarms for the ME, grouped by timestamp.
			// A map by timestamp is required to process them in timestamp sequence.
			Map<Long, List<AlarmRow>> alarmMap = new TreeMap<Long, List<AlarmRow>>();
			Statement stmtSelectAlarms = connection.createStatement();
			PreparedStatement stmtInsertState = null;
			try {
				// The placeholder is filled by text replacement, not a bound parameter. Single
				// quotes in the ME name are doubled, so O'Brien becomes O''Brien inside the quoted
				// literal.
				ResultSet rs = stmtSelectAlarms.executeQuery(SELECT_ME_ALARMS_SQL.replace("?", pMEName.replace("'", "''")));
				while(rs.next()) {
					AlarmRow alarm = new AlarmRow(cfgStore, rs);
					Long timestamp = alarm.getTimestamp();
					List<AlarmRow> alarms = alarmMap.get(timestamp);
					if(alarms == null) {
						alarms = new ArrayList<AlarmRow>();
						alarmMap.put(timestamp, alarms);
					}
					alarms.add(alarm);
				}
				
				for(List<AlarmRow> alarms: alarmMap.values()) {
					// If more than one alarm at a timestamp, filter out all but the ones that should remain after processing.
					if(alarms.size() <= 1) {
						continue;
					}
					
					// After sorting, index 0 holds the highest-ranked alarm in
					// alarmsByStateComparator's order.
					Collections.sort(alarms, alarmsByStateComparator);
					AlarmRow alarm = alarms.get(0);
					
					// 1 alarm only is applicable if the highest priority alarm is 'disabled' or a high 'unplanned outage'.
					if((alarm.isMEDisabled() && (alarm.getSeverity() == Severity.DISABLED)) ||
					   (alarm.isUnplannedOutage() && (alarm.getSeverity() == Severity.HIGH))) {
						alarms.clear();
						alarms.add(alarm);
						
					} else if(alarms.size() > 1) {
						AlarmRow alarm2 = alarms.get(1);
						
						// If 'disabled' is normal and 'unplanned outage' is also normal, remove the 'unplanned outage' alarm.
						if((alarm.isMEDisabled() && (alarm.getSeverity() == Severity.NORMAL)) &&
						   (alarm2.isUnplannedOutage() && (alarm2.getSeverity() == Severity.NORMAL))) {
							alarms.remove(1);
						}
					}
				}
				
				// Process an alarm map at a time.
				int cnt = 0;
				// lastWorstSeverity holds the most recent worst-severity state written for this
				// ME. A new state row is written only when the worst severity changes.
				Severity lastWorstSeverity = Severity.NORMAL;
				// Open conditions are keyed by definition path plus alarm key. A later alarm for
				// the same condition replaces the earlier severity, and a NORMAL alarm for it
				// removes the entry.
				Map<String, Severity> severities = new HashMap<String, Severity>();
				for(Map.Entry<Long, List<AlarmRow>> alarms: alarmMap.entrySet()) {
					
					// Create states based on remaining top priority alarms.
					// Each alarm represents an individual state/severity combination.
					for(AlarmRow alarm: alarms.getValue()) {
						// A disabled or unplanned-outage alarm writes its own state row and then
						// clears all open conditions. The next timestamp therefore starts again
						// from NORMAL.
						if(alarm.isMEDisabled() || alarm.isUnplannedOutage()) { 
							MonitoredEntityState meState;
							if(alarm.getSeverity() == Severity.NORMAL) {
								meState = MonitoredEntityState.CONNECTED;
							} else if(alarm.getSeverity() == Severity.DISABLED) {
								meState = MonitoredEntityState.DISABLED;
							} else {
								meState = MonitoredEntityState.UNPLANNED_OUTAGE;
							}
							StateTransaction state =
									new StateTransaction(
											new State(true, alarm.getMonitoredEntityName(), meState.getPublishedState(),
													  alarm.getSeverity(), alarm.getTimestamp()),
													  agentID);
							// Populate the PreparedStatement once per instance.
							if(stmtInsertState == null) {
								stmtInsertState = connection.prepareStatement(state.getInsertSQL());
							}
							
							state.insert(null, stmtInsertState, domainName, 0);
							
							cnt++;
							
							// Commit every 100.
							if((cnt % 100) == 0) {
								connection.commit();
							}
							
							// Disabled or unplanned outage will override any normal/alarm conditions.
							severities.clear();
							lastWorstSeverity = Severity.NORMAL;
							
						} else if(alarm.getSeverity() == Severity.NORMAL) {
							// Remove a condition at normal severity.
							severities.remove(alarm.getDefinitionPath() + alarm.getKey());
							
						} else {
							// Put the alarm severity, mapped by configuration path and key.
							severities.put(alarm.getDefinitionPath() + alarm.getKey(), alarm.getSeverity());
						}
					}
					
					// Find the highest severity.
					Severity severity = Severity.NORMAL;
					// Picks the maximum by Severity.compareTo. The loop stops early on HIGH
					// because nothing ranks above it.
					for(Severity sev: severities.values()) {
						if(sev.compareTo(severity) > 0) {
							severity = sev;
							
							// HIGH is highest priority anyhow.
							if(severity == Severity.HIGH) {
								break;
							}
						}
					}
					
					// Create a state for the remaining worst alarm.
					if(severity != lastWorstSeverity) {
						StateTransaction state = new StateTransaction(
								new State(false, pMEName, MonitoredEntityState.CONNECTED.getPublishedState(),
										  severity, alarms.getKey()),
										  agentID);
						
						// Populate the PreparedStatement once per instance.
						if(stmtInsertState == null) {
							stmtInsertState = connection.prepareStatement(state.getInsertSQL());
						}
						
						state.insert(null, stmtInsertState, domainName, 0);
						
						cnt++;
						
						// Commit every 100.
						if((cnt % 100) == 0) {
							connection.commit();
						}
						
						lastWorstSeverity = severity;
					}
				}
				
				// Commit any remaining data.
				if((cnt % 100) != 0) {
					connection.commit();
				}
				
				if(log.isDebug()) {log.debug("upgradeStates(" + pMEName + "): " + cnt + " states processed");}
			} finally {
				if(stmtSelectAlarms != null) {
					stmtSelectAlarms.close();
				}
				
				if(stmtInsertState != null) {
					stmtInsertState.close();
				}
			}
		}

		
		/**
		 * Saves the owner and the state through the setup script with single-user mode on. Callers
		 * stop the upgrade if this returns false, so progress is never run past a state that was
		 * not saved.
		 */
		private boolean populateUpgradeInfo(String paramAgentName, UpgradeState paramState) {
			singleUserMode = true;
			upgradeFilename = SETUP_PLAYBACK_UPGRADE_FILE;
			replaceableVariables.put("AGENT_ID", paramAgentName);
			replaceableVariables.put("UPGRADE_STATE", paramState.toString());
			return DatabaseUpgrader.executeUpgradeScript(this);
		}
		
		
		@Override
		public Map<String, String> getReplaceableVariables() {
			return replaceableVariables;
		}

		@Override
		public void setCurrentSchemaVersion(int pSchemaVersion) {
            schemaVersion = pSchemaVersion;
		}

		/**
		 * The order is reversed so the sort puts the highest rank first: DISABLED 'disabled', then
		 * HIGH 'unplanned outage', then NORMAL 'disabled', then NORMAL 'unplanned outage', then
		 * the rest by descending severity. Null sorts last.
		 */
		private final Comparator<AlarmRow> alarmsByStateComparator = Collections.reverseOrder(
				new Comparator<AlarmRow>() {
					@Override
					public int compare(AlarmRow a1, AlarmRow a2) {
						if(a1 == a2) {return 0;}
						if(a1 == null || a2 == null) {return (a1 == null) ? -1 : 1;}

						if(a1.isMEDisabled() && (a1.getSeverity() == Severity.DISABLED)) {return  5;}
						if(a2.isMEDisabled() && (a2.getSeverity() == Severity.DISABLED)) {return -5;}
						if(a1.isUnplannedOutage() && (a1.getSeverity() == Severity.HIGH)) {return  4;}
						if(a2.isUnplannedOutage() && (a2.getSeverity() == Severity.HIGH)) {return -4;}
						if(a1.isMEDisabled() && (a1.getSeverity() == Severity.NORMAL)) {return  3;}
						if(a2.isMEDisabled() && (a2.getSeverity() == Severity.NORMAL)) {return -3;}
						if(a1.isUnplannedOutage() && (a1.getSeverity() == Severity.NORMAL)) {return  2;}
						if(a2.isUnplannedOutage() && (a2.getSeverity() == Severity.NORMAL)) {return -2;}
						
						return a1.getSeverity().compareTo(a2.getSeverity());
					}
				}
			);
	}
	
	

	
	public void addRuntimeStatistics(String pName, Map<String, Object> pData) {

		// Keys are the given name and the label joined by U+2022, for example "Playback•Database
		// Version".
		pData.put(pName + "\u2022" + "Database Version", getDatabaseProductVersion());
        pData.put(pName + "\u2022" + "Database Driver Version", getDriverVersion());
        // The schema version is stored as a long and is 0 until setCurrentSchemaVersion has been
        // called.
        pData.put(pName + "\u2022" + "Database Schema Version", (long)getSchemaVersion());

        for (EnhancedConnection lConnection : connections.values()) {
            lConnection.addRuntimeStatistics(pName, pData);
        }

	}

	
	// Test Accessor
	
	public PlaybackConnectionPoolTestAccessor getPlaybackConnectionPoolTestAccessor() {
		return new PlaybackConnectionPoolTestAccessor();
	}

	
	public class PlaybackConnectionPoolTestAccessor {
		
		public void lockConnection(DatabaseAction action, String purpose, EnhancedConnection conn) {
			connections.put(action, conn);
			conn.lock(purpose);
		}
		
		
		public boolean isConnectionLocked(DatabaseAction action, String threadName, String purpose) {
			EnhancedConnection connection = connections.get(action);
			return (connection != null) && connection.isConnectionLocked(threadName, purpose);
		}
		
		
		public boolean validatePlaybackVersion(EnhancedConnection connection, DatabaseAction action) {
			return PlaybackConnectionPool.this.validatePlaybackVersion(connection, action);
		}
		
		
		public String getVersionSQL() {
			return VERSION_SQL;
		}
		
		
		public String getUpgradeInfoSPExistsSQL() {
			return UPGRADE_INFO_SP_EXISTS_SQL;
		}
		
		
		public String getUpgradeInfoSPSQL() {
			return UPGRADE_INFO_SP;
		}
		
		
		public String getSelectAlarmsSQL() {
			return SELECT_ALARMS_SQL;
		}
		
		
		public String getDeleteStatesSQL() {
			return DELETE_STATES_SQL;
		}
		
		
		public String getSelectAlarmMEsSQL() {
			return SELECT_ALARM_MES_SQL;
		}
		
		
		public String getSelectMEAlrmsSQL() {
			return SELECT_ME_ALARMS_SQL;
		}
	}	
	

}
