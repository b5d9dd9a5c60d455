package com.raldaro.adk.data.store;

import com.raldaro.adk.util.log.Log;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * <p>Implementations of this interface provide information on a database that the 
 * <code>DatabaseUpgrader</code> uses to check for version and to upgrade the database if
 * necessary.
 *
 */
public interface UpgradableDatabaseManager {
	
	/** A token to be replaces with the agent ID */
	public static final String AGENT_ID = "AGENT_ID";
	
	/** A token to be replaces with the database name */
	public static final String DATABASE_NAME = "DATABASE_NAME";
	
	/** A token to be replaced with the domain ID */
	public static final String DOMAIN_ID = "DOMAIN_NAME";
	
	/** A token to be replaced with the update status */
	public static final String UPGRADE_STATE = "UPGRADE_STATE";

	/** Log to use */
	public Log getLog();

	/**
	 * Return the SQL that will return a single row that describes the version fo the scheme. 
	 * This should only return one row and one column. The value of the column is the version. E.g.
	 * <blockquote>
	 *   select MAX(VERSION) FROM [NxDSPlayHistory].[dbo].[ADK_DATABASE_VERSION]
	 * </blockquote> 
	 * @return SQL to get version.
	 */
	public String getVersionCheckSQL();

	/**
	 * A short description of the database we are managing. E.g. "NxDSAudit store"
	 * @return A short description of the database we are managing.
	 */
	public String getDatabaseDescription();

	/**
	 * Called if checking the version fails for some reason.
	 * @param pException What went wrong.
	 */
	public void versionCheckSQLFailed(Exception pException);

	/**
	 * @return expected version of the schema 
	 */
	public int getExpectedVersion();

	/**
	 * @return minimum version that will be upgraded
	 */
	public int getMinimumVersion();

	/** Version is too new. 
	 * @param pDatabaseVersion Version found in the database
	 */
	public void versionTooNew(int pDatabaseVersion);

	/** Version is too old. 
	 * @param pDatabaseVersion Version found in the database
	 */
	public void versionTooOld(int pDatabaseVersion);
	
	/**
	 * @return The file containing the upgrade SQL. This is relative to {agent}/conf
	 */
	public String getUpgradeSQLFileName();

	/**
	 * @return The name of the database.
	 */
	public String getDatabaseName();

	/**
	 * Called if upgrading the database fails.
	 * @param pReason Why upgrading failed.
	 */
	public void upgradeFailed(String pReason);

	/**
	 * Upgrading worked.
	 */
	public void upgradeSucceeded();

	/**
	 * @return Connection to use
	 */
	public Connection getConnection();

	/**
	 * When upgrading the DB should we switch it to single use mode first.
	 * @return true to use single user mode for the upgrade
	 */
	public boolean useSingleUserMode();

	/**
	 * A simple upgrade uses a script file, an advanced upgrade is some code.
	 * @return true if this is an simple upgrader.
	 */
	public boolean isSimpleUpgrade();

	/**
	 * Run an advanced upgrade.
	 * @return true if works
	 * @param pCurrentVersion What is the version of the database now?
	 * @throws SQLException If something goes wrong
	 * @throws IOException  If something goes wrong
	 */
	public boolean runAdvancedUpgrade(int pCurrentVersion) throws SQLException, IOException;

	/**
	 * Allows some fields in the upgrade script to be replaced.
	 * @return Current values to use for the tokens listed in the upgrade script
	 */
	public Map<String, String> getReplaceableVariables();

	/**
	 * Called when we are about to start upgrading the database
	 */
	public void upgradeStarted();

	/**
	 * Set what is the current version of the schema.
	 * @param pVersion Version
	 */
	public void setCurrentSchemaVersion(int pVersion);
}
