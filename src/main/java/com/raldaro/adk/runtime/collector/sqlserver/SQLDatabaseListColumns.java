/*
 * Names the input columns read from the child procedures and the output columns written to the
 * command by the database-list and file-group collectors. Several output names here are also
 * written as matching string literals in those collectors, so a constant and its literal must
 * change together.
 */
package com.raldaro.adk.runtime.collector.sqlserver;

/**
 * Constant-only interface; each field is implicitly public static final, so it can be referenced
 * through the interface name without an instance.
 */
public interface SQLDatabaseListColumns
{
	/**
	 * Used to read database names from both the database list and the file list, and written out
	 * under the literal "dbname".
	 */
	public static final String DbName = "dbname";
	public static final String DbId = "DbId";
	public static final String Status = "Status";
	public static final String MirroringRole = "MirroringRole";
	public static final String HoursSinceLastFullBackup = "HoursSinceLastFullBackup";
	public static final String LastFullBackupTime = "LastFullBackupTime";
	public static final String HoursSinceLastDifferentialBackup = "HoursSinceLastDifferentialBackup";
	public static final String LastDifferentialBackupTime = "LastDifferentialBackupTime";
	public static final String MinutesSinceLastLogBackup = "MinutesSinceLastLogBackup";
	public static final String LastLogBackupTime = "LastLogBackupTime";
	public static final String TableCnt = "TableCnt";
	// Output names and their input counterparts for the oldest open transaction
	public static final String OldestTransactionStartTime = "OldestTransactionStartTime";
	public static final String OldestXactStartTime = "OldestXactStartTime";
	public static final String OldestTransactionSpid = "OldestTransactionSpid";
	public static final String OldestXactSpid = "OldestXactSpid";

	// File information
	public static final String DBAndFile = "DBAndFile";
	/**
	 * The file-list names below are read per file row, then summed or collected per database or
	 * per file group by the collectors.
	 */
	public static final String DiskPath = "DiskPath";
	public static final String Type = "Type";
	public static final String TotalMB = "TotalMB";
	public static final String FileFreeMB = "FileFreeMB";
	public static final String AutoGrow = "AutoGrow";
	public static final String FileGroup = "FileGroup";

	// New output columns
	public static final String Disks = "Disks";
	// Data
	public static final String DataMB = "DataMB";
	public static final String DataFreeMB = "DataFreeMB";
	public static final String DataUsedMB = "DataUsedMB";
	public static final String DataUsedPct = "DataUsedPct";
	public static final String DataFreePct = "DataFreePct";
	// Log
	public static final String LogMB = "LogMB";
	public static final String LogFreePct = "LogFreePct";
	public static final String LogUsedPct = "LogUsedPct";
	public static final String LogFreeMB = "LogFreeMB";
	public static final String LogUsedMB = "LogUsedMB";

	/**
	 * Counts only data files in the database list, but every matched file in the file-group
	 * collector.
	 */
	public static final String FileCnt = "FileCnt";
	public static final String DataCanGrow = "DataCanGrow";
	public static final String LogCanGrow = "LogCanGrow";
	public static final String FileGroupCnt = "FileGroupCnt";
	public static final String Unavailable = "Unavailable";
	/**
	 * Derived output: full-backup hours divided by 24, or -1 passed through unchanged.
	 */
	public static final String DaysSinceLastFullBackup = "DaysSinceLastFullBackup";
	/**
	 * Derived output in the form name [id], built from the database name and id cells.
	 */
	public static final String DBNameAndID = "DBNameAndID";
	
	// Recovery model
	public static final String Recovery = "Recovery";
	
	// Backup required
	public static final String BackupNotRequired = "BackupNotRequired";
	
	// Reason the log cannot be reused
	public static final String LogReuseWaitDesc = "LogReuseWaitDesc";
}
