package com.raldaro.adk.data.store;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.jdbc.JDBCUtils;
import com.raldaro.adk.util.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Checks the schema version of a database and upgrades it if required, either by running the
 * upgrade SQL script named by the {@link UpgradableDatabaseManager} or by an advanced upgrade.
 *
 */
public class DatabaseUpgrader {
	/**
	 * Switch the database used by the current connection from multi-user to single-user
	 */
	public static final String SET_DB_SINGLE_USER_SQL = "USE [master]\n" + "GO\n"
			+ "ALTER DATABASE [{{DATABASE_NAME}}] SET SINGLE_USER WITH ROLLBACK IMMEDIATE\n" + "GO\n";

	/**
	 * Switch the database used by the current connection from single-user to mulit-user
	 */
	public static final String SET_DB_MULTI_USER_SQL = "USE [master]\n" + "GO\n"
			+ "ALTER DATABASE [{{DATABASE_NAME}}] SET MULTI_USER WITH ROLLBACK IMMEDIATE\n" + "GO\n" + "USE [{{DATABASE_NAME}}]\n" + "GO\n";

	/**
	 * Check if the existing database is at the correct vesion. If not then do upgrade.
	 * @param upgrader Database version manager.
	 * @return true if the DB is now at the correct version.
	 */
	public synchronized static boolean checkVersionAndUpgradeIfRequired(UpgradableDatabaseManager upgrader) {
		// Synchronized on the class, so only one check or upgrade runs at a time across all
		// managers in this JVM.
		Log log = upgrader.getLog();
		Connection connection = upgrader.getConnection();

		if(log.isDebug()) {
			log.debug("checkVersionAndUpgradeIfRequired(" + connection + ")");
		}
		int databaseVersion;
		try {
			Statement statement = connection.createStatement();
			// The version SQL must produce a result set first; an update count is treated as a
			// failed check.
			if(!statement.execute( upgrader.getVersionCheckSQL())) {
				throw new ADKException("No result set for statement: " + upgrader.getVersionCheckSQL());
			}
			// Should be only one result set and one row
			ResultSet resultSet = statement.getResultSet();
			resultSet.next();
			databaseVersion = resultSet.getInt( 1 );
			statement.close();
		} catch(Exception pException) {
			if(log.isDebug()) {
				log.debug("checkVersionAndUpgradeIfRequired() - find db version failed " + pException, pException );
			}
			upgrader.versionCheckSQLFailed( pException );
			return false;
		}
		if(log.isDebug()) {
			log.debug("checkVersionAndUpgradeIfRequired() - database version is: " + databaseVersion);
		}

		// Recorded before the range checks, so a version that is too new or too old is still
		// reported.
		upgrader.setCurrentSchemaVersion( databaseVersion );

		// Order matters: too new is checked first, then too old; a version equal to the expected
		// one skips the upgrade and returns true.
		if(databaseVersion > upgrader.getExpectedVersion()) {
			// Newer than expected
			if(log.isDebug()) {
				log.debug("checkVersionAndUpgradeIfRequired() - version too new; expected " + upgrader.getExpectedVersion());
			}
			upgrader.versionTooNew( databaseVersion );
			return false;
		} else if(databaseVersion < upgrader.getMinimumVersion()) {
			// Version too old
			if(log.isDebug()) {
				log.debug("checkVersionAndUpgradeIfRequired() - version too old; minimum " + upgrader.getMinimumVersion());
			}
			upgrader.versionTooOld( databaseVersion );
			return false;
		} else if(databaseVersion < upgrader.getExpectedVersion()) {
			if(log.isDebug()) {
				log.debug("Upgrading " + upgrader.getDatabaseName() + " database from version " + databaseVersion + " to " + upgrader.getExpectedVersion());
			}
			upgrader.upgradeStarted();
			if(!upgrader.isSimpleUpgrade()) {
				try {
					// A false result returns without calling upgradeFailed; only a thrown
					// exception reports the failure here.
					if(!upgrader.runAdvancedUpgrade( databaseVersion )) {
						return false;
					}
				} catch(Exception e) {
					log.error("Advance upgrade failed",e);
					upgrader.upgradeFailed( ADKException.getUserFriendlyMessage( e ) );
					return false;
				}
			} else {
				if(!executeUpgradeScript( upgrader ) ) {
					return false;
				}
			}
			
			// Re-test version
			try {
				Statement statement = connection.createStatement();
				if(!statement.execute( upgrader.getVersionCheckSQL())) {
					throw new ADKException("No result set for statement: " + upgrader.getVersionCheckSQL());
				}
				// Should be only one result set and one row
				ResultSet resultSet = statement.getResultSet();
				resultSet.next();
				databaseVersion = resultSet.getInt( 1 );
				statement.close();
			} catch(Exception pException) {
				if(log.isDebug()) {
					log.debug("checkVersionAndUpgradeIfRequired() - re-check db version failed " + pException, pException );
				}
				upgrader.versionCheckSQLFailed( pException );
				return false;
			}
			if(log.isDebug()) {
				log.debug("after upgrade database schema version is: " + databaseVersion);
			}				
			// The upgrade must land exactly on the expected version; stopping short counts as
			// failure.
			if(databaseVersion != upgrader.getExpectedVersion()) {
				if(log.isDebug()) {
					log.debug("checkVersionAndUpgradeIfRequired() - re-check db version got wrong version; expected " + upgrader.getExpectedVersion());
				}
				upgrader.upgradeFailed( "database does not have expected version" );
				return false;				
			}
			if(log.isDebug()) {
				log.debug("checkVersionAndUpgradeIfRequired() - finished upgrade" );
			}
			upgrader.upgradeSucceeded();
			upgrader.setCurrentSchemaVersion( databaseVersion );
		}
		return true;
	}
	
	/**
	 * Upgrade the database using the script with the file name fileName. The file is located in
	 * the <code>{agent}/conf</code> directory
	 * 
	 * @param upgrader  utility to manage database version.
	 * @return true if upgrade succeeds, false if it fails.
	 */
	public static boolean executeUpgradeScript(UpgradableDatabaseManager upgrader) {
		// The manager decides single-user mode for the plain script path.
		return executeUpgradeScript( upgrader, upgrader.useSingleUserMode() );
	}

	/**
	 * Upgrade the database using the script with the file name fileName. The file is located in
	 * the <code>{agent}/conf</code> directory
	 * 
	 * @param upgrader  utility to manage database version.
	 * @param useSingleUserMode If true the database is switched to single user mode for the update.
	 * @return true if upgrade succeeds, false if it fails.
	 */
	public static boolean executeUpgradeScript(UpgradableDatabaseManager upgrader, boolean useSingleUserMode) {
		Connection connection = upgrader.getConnection();
		Log log = upgrader.getLog();
		String databaseName = upgrader.getDatabaseName();
		String shortFileName = upgrader.getUpgradeSQLFileName();
		
		if(log.isWarn()) {
			log.warn("Upgrading database: " + databaseName + " using " + shortFileName );
		}
		Statement statement = null;
		boolean oldAutoCommit = false;
		int oldTransactionIsolationLevel = Connection.TRANSACTION_READ_COMMITTED;
		try {
			String fullFileName = AgentProperties.getConfDirectory() + File.separator + shortFileName; 
			String upgradeSQL = readFileContents(new File(fullFileName)); 

			if(Strings.isNullOrEmpty( upgradeSQL )) {
				throw new ADKException("Failed to read upgrade SQL from file " + fullFileName );
			}

			// Saved before any change so the finally block can restore them; the finally block
			// restores only once the statement exists.
			oldAutoCommit = connection.getAutoCommit();
			oldTransactionIsolationLevel = connection.getTransactionIsolation();
			if(log.isDebug()) {
				log.debug("executeUpgradeScript(" + shortFileName + ") - set auto commit to true");
			}
			// With auto commit on, each GO batch commits as it runs, so a later failure does not
			// roll back earlier batches.
			connection.setAutoCommit( true );
			statement = connection.createStatement();
			if(useSingleUserMode) {
				if(log.isDebug()) {
					log.debug("executeUpgradeScript(" + shortFileName + ") - set single user mode");
				}
				executeMultiPartSQL( statement, SET_DB_SINGLE_USER_SQL, upgrader );
			}
			executeMultiPartSQL( statement, upgradeSQL, upgrader );
			
		} catch (SQLException pException) {
			log.error("Failed to upgrade database " + upgrader.getDatabaseName(), pException);
			upgrader.upgradeFailed( ADKException.getUserFriendlyMessage( pException ) );
			return false;
		}catch (Exception pException) {
			log.error("Failed to upgrade database " + upgrader.getDatabaseName(), pException);
			upgrader.upgradeFailed(ADKException.getUserFriendlyMessage( pException ));
			return false;
		}  finally {
			// Runs on success and failure alike, so the database is put back into multi-user mode
			// even when the script fails.
			if(statement != null) {
				try {
					if(!connection.isClosed()) {
						if(useSingleUserMode) {
							// Five attempts with a 10 s pause before each retry gives up to about
							// 40 s of waiting. If every attempt fails, the SQLException skips the
							// remaining restores and is only logged.
							executeMultiPartSQL( statement, SET_DB_MULTI_USER_SQL, upgrader, 5, true );
						}
						statement.close();
						if(log.isDebug()) {
							log.debug("executeUpgradeScript(" + shortFileName + ") - set auto commit to " + oldAutoCommit);
						}
						connection.setAutoCommit( oldAutoCommit );
						connection.setTransactionIsolation( oldTransactionIsolationLevel );
						if(log.isWarn()) {
							log.warn("Upgrading database: " + databaseName + " finished" );
						}
					} else {
						if(useSingleUserMode) {
							// Can't fix as the connection is closed!
							log.error( "Unable to put database [" + databaseName + "] back into multi user mode: connection was lost" );
						}
					}
				} catch (SQLException sqlException) {
					log.error( "Failed to restore " + databaseName + " database settings", sqlException );
				}
			}
		}
		if(log.isDebug()) {
			log.debug("executeUpgradeScript(" + shortFileName + ") - finished");
		}
		return true;
	}

	/**
	 * Read the contents of the file and return as a string.
	 * @param file File to read
	 * @return Contents of file as a string
	 * @throws IOException If something goes wrong.
	 */
	private static String readFileContents(File file) throws IOException {
		// Lines are joined with the platform separator and no trailing separator; an empty file
		// gives "", which the caller rejects.
		String lineSeparator = System.getProperty( "line.separator", "\n" );
		StringBuilder contents = new StringBuilder( 1024 * 16 );
		BufferedReader bIn = new BufferedReader(new FileReader(file));
		String sIn = bIn.readLine();
		while (sIn != null) {
			contents.append( sIn );
			sIn = bIn.readLine();
			if(sIn != null) {
				contents.append( lineSeparator );
			}
		}
		bIn.close();
		return contents.toString();
	}

	/**
	 * Execute SQL made up of parts separated by GO, trying each part up to twice without pausing.
	 * @param statement Run SQL with this
	 * @param pSQL SQL to execute - contains statements separated by GO (SQL Server batch indicator)
	 * @param upgrader upgrader Database version manager.
	 * @throws SQLException If something goes wrong
	 */
	private static void executeMultiPartSQL(Statement statement, String pSQL, UpgradableDatabaseManager upgrader) throws SQLException {
		// The count includes the first try, so 2 means one retry.
		executeMultiPartSQL( statement, pSQL, upgrader, 2, false );
	}
	
	/**
	 * Execute some SQL
	 * @param statement Use this
	 * @param pSQL Execute this
	 * @param upgrader upgrader Database version manager.
	 * @param maximumNumberOfRetries How many times before we give up.
	 * @param sleepBetweenRetries Should we pause before each retry
	 * @throws SQLException If a statement fails
	 */
	private static void executeMultiPartSQL(Statement statement, String pSQL, UpgradableDatabaseManager upgrader, int maximumNumberOfRetries, boolean sleepBetweenRetries) throws SQLException {
		Log log = upgrader.getLog();
		if(log.isDebug()) {
			log.debug("executeMultiPartSQL(" + shortenString( pSQL,300 ) + ")" );
		}
		// Replace any variables
		String sql = pSQL;
		// Each {{KEY}} in the SQL is replaced with its value; tokens with no map entry stay as
		// written.
		Map<String, String> vars = upgrader.getReplaceableVariables();
		if(vars != null) {
			for(Map.Entry<String, String> var : vars.entrySet()) {
				 sql = sql.replace( "{{" + var.getKey() + "}}", var.getValue() );
			}
		}		
		// Line in the file where the current part starts, used only in error messages.
		int offset = 1;
		// A batch break is a line holding only GO, in any case, with optional spaces or tabs and a
		// following newline. For example, "A\nGO\nB" gives the parts "A" and "B".
		String[] ss = sql.split("[\r]?\n[ \t]*[Gg][Oo][ \t]*([\r]?\n)|$");  
		for(String sqlPart : ss) {
			try {
				for(int attempts = 0; attempts<maximumNumberOfRetries; attempts++) {
					if(log.isDebug()) {
						log.debug("executeMultiPartSQL() - do part \n----------------" + shortenString(sqlPart,300) + "\n----------------");
					}
					try {
						JDBCUtils.executeAndDiscardResultSets( statement, sqlPart);
						break; // Exit for if execute didn't throw
					} catch(SQLException sqlException) {
						// The last failure is rethrown; earlier ones are only logged.
						if(attempts == maximumNumberOfRetries-1) {
							// Must always propogate the exception on the last attempt
							throw sqlException;
						}
						// Otherwise suppress the error and retry
						if(sleepBetweenRetries) {
							TimeUtils.deepSleep( 10000L );
						}
						if(log.isDebug()) {
							log.debug("executeMultiPartSQL() - do part - retrying after failure " + sqlException);
						}
					}
				}
				// Adds the part's lines plus one for the GO line. For example, a 3-line part
				// starting at line 1 puts the next part at line 5.
				offset += (sqlPart.split("\n").length + 1);
			} catch(SQLException sqlException) {
				if(log.isDebug()) {
					log.debug("executeMultiPartSQL() - failed " + sqlException, sqlException);
				}
				// Keeps the SQL state and error code, and chains the original error through
				// setNextException.
				SQLException exception = new SQLException( sqlException.getMessage() + " (any error line number is relative to the contents of the file " + upgrader.getUpgradeSQLFileName() + " starting at line " + offset + ")", sqlException.getSQLState(), sqlException.getErrorCode() );
				exception.setNextException( sqlException );
				throw exception;
			}
		}
	}

	/**
	 * Return a shorten version of string
	 * @param orginal Orginal string
	 * @param maximumLength new, shorter, length.
	 * @return shortened
	 */
	private static String shortenString(String orginal, int maximumLength) {
		// The result can be maximumLength + 3 characters long because of the appended "...".
		if(orginal.length() <= maximumLength) {
			return orginal;
		} else {
			return orginal.substring(0,maximumLength) + "...";
		}
	}
	
	/**
	 * Execute some SQL and retrieve the named columns of data.
	 * @param connection Execute against this
	 * @param sql SQL to run
	 * @param outData Where to store the data, keyed by column name.
	 * @param upgrader Use this for context - provides the log.
	 * @throws SQLException If a statement fails
	 */
	public static void executeSQL(Connection connection, String sql, Map<String, List<String>>outData, UpgradableDatabaseManager upgrader) throws SQLException {
		if(upgrader.getLog().isDebug()) {
			upgrader.getLog().debug("DatabaseUpgrader.executeSQL(" + shortenString( sql, 300 ) + ")");
		}
		// The statement is closed even if execution or reading fails.
		Statement stmt = connection.createStatement();
		try  {
			if(stmt.execute( sql )) {
				ResultSet rs = stmt.getResultSet();
				while(rs.next()) {
					// Callers choose columns by putting their names as keys in outData. Each row
					// appends one value to every key's list, and a null list is replaced by a new
					// one. Only the first result set is read.
					for(Map.Entry<String, List<String>> entry : outData.entrySet()) {
						List<String> data = entry.getValue();
						if(data == null) {
							data = new ArrayList<String>();
							entry.setValue( data );
						}
						data.add( rs.getString( entry.getKey() ) );
					}
				}
			}
		} finally {
			stmt.close();	
		}
		if(upgrader.getLog().isDebug()) {
			upgrader.getLog().debug("DatabaseUpgrader.executeSQL() - returned " + outData );
		}
	}
}
