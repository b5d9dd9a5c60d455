/*
 * Builds one output row per database on the parent command by running two child procedures, a
 * database list and a per-file list, and merging them. For each database it copies the list fields
 * and adjusts backup ages and times, so a differential is not reported older than the full backup
 * and a log backup not older than the differential. It then scans the file rows whose database
 * name matches and totals data and log sizes, free space, distinct disks and file groups. The
 * command is stored in a field before any value is added, because the add helpers write to its
 * columns. An exception during the merge marks the command invalid with error code 300 and the
 * exception text.
 */
package com.raldaro.adk.runtime.collector.sqlserver;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.JavaCollector;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds per-call state: execute stores the command that the add helpers write into, so the helpers
 * only work after execute has set it.
 */
public class SQLDatabaseList
{
	
	private static final Log log = new Log(SQLDatabaseList.class);

	// The column wrapper of the parent command
	private Command command;
	
	
	/**
	 * Appends a primitive double to the named column of the stored command; an ADKException
	 * propagates to the catch in execute, which reports error 300.
	 */
	private void addDoubleValue(final String name, final double a_value) throws ADKException
	{
		command.getMandatoryColumn(name).addValue(a_value);
	}

	/**
	 * Same as addDoubleValue but for an int; it is used for file counts and for the zeroed backup
	 * ages of unavailable databases.
	 */
	private void addIntegerValue(final String name, final int a_value) throws ADKException
	{
		command.getMandatoryColumn(name).addValue(a_value);
	}

	/**
	 * Will add a value to the command column.
	 * @param name Name of the column
	 * @param a_value The value to add
	 */
	private void addValue(final String name, final Object a_value) throws ADKException
	{
		// Callers pass null here for cells with no input value, so each output column still gets
		// exactly one entry per database row.
		command.getMandatoryColumn(name).addValue(a_value);
	}
	
	/**
	 * Reports failures inside the try block through the command's error code, error text and valid
	 * flag rather than by throwing.
	 */
	public void execute(final Command command, final Agent agent, final long overridingTimeStamp)
	{
		if (log.isDebug())
		{
			log.debug("execute(" + command + ", " + overridingTimeStamp + ")");
		}
		// Must be set before any add helper runs, since they all read this field.
		this.command = command;

		// Find the node we are investigating
		MonitoredEntity me = agent.getMonitoredEntity(command.getMonitoredEntityName());
		// An unknown entity name ends the call with the not-found exit status and no rows added.
		if (me == null)
		{
			command.setErrorCode(ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitValue());
			command.setErrorText(ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitMessage());
			command.setValid(false);
			return;
		}

		try
		{

			// Get the database list
			ProcedureResult databaselist = JavaCollector.executeChildProcedure(command, me, "sqlserver_spotlight",
					"databaselist", overridingTimeStamp);
			// Input columns
			Column dbname = JavaCollector.getColumn(databaselist, SQLDatabaseListColumns.DbName);
			Column dbid = JavaCollector.getColumn(databaselist, SQLDatabaseListColumns.DbId);
			Column status = JavaCollector.getColumn(databaselist, SQLDatabaseListColumns.Status);
			Column mirroringRole = JavaCollector.getColumn(databaselist, SQLDatabaseListColumns.MirroringRole);
			Column hoursSinceLastFullBackup = JavaCollector.getColumn(databaselist,
					SQLDatabaseListColumns.HoursSinceLastFullBackup);
			Column lastFullBackupTime = JavaCollector.getColumn(databaselist, SQLDatabaseListColumns.LastFullBackupTime);
			Column hoursSinceLastDifferentialBackup = JavaCollector.getColumn(databaselist,
					SQLDatabaseListColumns.HoursSinceLastDifferentialBackup);
			Column lastDifferentialBackupTime = JavaCollector.getColumn(databaselist,
					SQLDatabaseListColumns.LastDifferentialBackupTime);
			Column minutesSinceLastLogBackup = JavaCollector.getColumn(databaselist,
					SQLDatabaseListColumns.MinutesSinceLastLogBackup);
			Column lastLogBackupTime = JavaCollector.getColumn(databaselist, SQLDatabaseListColumns.LastLogBackupTime);
			Column tableCnt = JavaCollector.getColumn(databaselist, SQLDatabaseListColumns.TableCnt);
			Column oldestXactStartTime = JavaCollector.getColumn(databaselist,
					SQLDatabaseListColumns.OldestXactStartTime);
			Column oldestXactSpid = JavaCollector.getColumn(databaselist, SQLDatabaseListColumns.OldestXactSpid);
			Column recovery = JavaCollector.getColumn(databaselist, SQLDatabaseListColumns.Recovery);
			Column backupNotRequired = JavaCollector.getColumn(databaselist, SQLDatabaseListColumns.BackupNotRequired);
			Column logReuseWaitDesc = JavaCollector.getColumn(databaselist, SQLDatabaseListColumns.LogReuseWaitDesc);

			// Get Files
			ProcedureResult files = JavaCollector.executeChildProcedure(command, me, "sqlserver_spotlight", "sqlfiles",
					overridingTimeStamp);
			// Input columns
			Column filedbname = JavaCollector.getColumn(files, SQLDatabaseListColumns.DbName);
			Column diskPath = JavaCollector.getColumn(files, SQLDatabaseListColumns.DiskPath);
			Column type = JavaCollector.getColumn(files, SQLDatabaseListColumns.Type);
			Column totalMB = JavaCollector.getColumn(files, SQLDatabaseListColumns.TotalMB);
			Column fileFreeMB = JavaCollector.getColumn(files, SQLDatabaseListColumns.FileFreeMB);
			Column autoGrow = JavaCollector.getColumn(files, SQLDatabaseListColumns.AutoGrow);
			Column fileGroup = JavaCollector.getColumn(files, SQLDatabaseListColumns.FileGroup);

			// The database name column sets the row count; DbId, Status, MirroringRole and the
			// backup-age columns are checked against their own size and give a null cell when they
			// are shorter.
			for (int currRow = 0; currRow < dbname.size(); currRow++)
			{

				// Copy Data to Database List
				addValue("dbname", dbname.getValue(currRow));
				// Combined label, e.g. name master and id 1 give "master [1]".
				addValue("DBNameAndID", dbname.getStringValue(currRow) + " [" + dbid.getStringValue(currRow) + "]");
				if (currRow < dbid.size())
				{
					addValue("DbId", dbid.getValue(currRow));
				}
				else
				{
					addValue("DbId", null);
				}
				if (currRow < status.size())
				{
					addValue("Status", status.getValue(currRow));
				}
				else
				{
					addValue("Status", null);
				}
				if (currRow < mirroringRole.size())
				{
					addValue("MirroringRole", mirroringRole.getValue(currRow));
				}
				else
				{
					addValue("MirroringRole", null);
				}
				// An Unavailable status, matched in any case, replaces all four backup ages with
				// zero; the size check keeps a short status column from being read past its end.
				if ((currRow < status.size()) && (status.getStringValue(currRow).equalsIgnoreCase("Unavailable")))
				{
					addIntegerValue("HoursSinceLastFullBackup", 0);
					addIntegerValue("HoursSinceLastDifferentialBackup", 0);
					addIntegerValue("MinutesSinceLastLogBackup", 0);
					addIntegerValue("DaysSinceLastFullBackup", 0);
				}
				else
				{
					// These start at zero and carry into the later checks, so a missing
					// full-backup age leaves backup at 0 and the differential age is then capped
					// to 0.
					double backup = 0, diffBackup = 0, logBackup = 0;
					if (currRow < hoursSinceLastFullBackup.size())
					{
						backup = hoursSinceLastFullBackup.getDoubleValue(currRow);
						addDoubleValue("HoursSinceLastFullBackup", backup);
						// -1 is passed through unchanged as the days value; any other value is
						// hours divided by 24, e.g. 36 hours gives 1.5 days.
						if (backup == -1)
						{
							addDoubleValue("DaysSinceLastFullBackup", -1);
						}
						else
						{
							addDoubleValue("DaysSinceLastFullBackup", backup / 24);
						}
					}
					else
					{
						addValue("HoursSinceLastFullBackup", null);
						addValue("DaysSinceLastFullBackup", null);
					}
					if (currRow < hoursSinceLastDifferentialBackup.size())
					{
						// With a known, non-negative full-backup age, the differential age is
						// capped by it: a 30 hour differential with a 10 hour full backup reports
						// 10, and a negative differential age becomes the full age.
						if (backup >= 0)
						{
							diffBackup = hoursSinceLastDifferentialBackup.getDoubleValue(currRow);
							if (diffBackup >= 0)
							{
								diffBackup = Math.min(diffBackup, backup);
							}
							else
							{
								diffBackup = backup;
							}
							addDoubleValue("HoursSinceLastDifferentialBackup", diffBackup);
						}
						else
						{
							// With a negative full-backup age the differential age is reported as
							// read; if it is negative too, the log cap below is skipped.
							diffBackup = hoursSinceLastDifferentialBackup.getDoubleValue(currRow);
							addDoubleValue("HoursSinceLastDifferentialBackup", diffBackup);
						}
					}
					else
					{
						addValue("HoursSinceLastDifferentialBackup", null);
					}
					if (currRow < minutesSinceLastLogBackup.size())
					{
						// Log age is in minutes, so the differential hours are scaled by 60 for
						// the cap: 2 hours and 500 minutes give min(500, 120) = 120, and a
						// negative log age also becomes 120; the result is truncated to int.
						if (diffBackup >= 0)
						{
							logBackup = minutesSinceLastLogBackup.getDoubleValue(currRow);
							if (logBackup >= 0)
							{
								logBackup = Math.min(logBackup, diffBackup * 60);
							}
							else
							{
								logBackup = diffBackup * 60;
							}
							addIntegerValue("MinutesSinceLastLogBackup", (int) logBackup);
						}
						else
						{
							// A negative differential age leaves the log age uncapped and reported
							// in its original type.
							addValue("MinutesSinceLastLogBackup", minutesSinceLastLogBackup.getValue(currRow));
						}
					}
					else
					{
						addValue("MinutesSinceLastLogBackup", null);
					}
				}

				addValue("LastFullBackupTime", lastFullBackupTime.getValue(currRow));
				// A differential backup is never reported as older than the last full backup
				Object diffTime = lastDifferentialBackupTime.getValue(currRow);
				// The floor only applies when a full-backup time exists; the two times are
				// compared by their long values, e.g. differential 1000 and full 2000 report 2000.
				if (lastFullBackupTime.getValue(currRow) != null)
				{
					if (diffTime == null)
					{
						diffTime = lastFullBackupTime.getValue(currRow);
					}
					else if (lastDifferentialBackupTime.getLongValue(currRow) < lastFullBackupTime.getLongValue(currRow))
					{
						diffTime = lastFullBackupTime.getValue(currRow);
					}
				}
				addValue("LastDifferentialBackupTime", diffTime);
				// The log time gets the same floor against the resulting differential time,
				// compared as a Long; with no differential time the log time is copied unchanged.
				if (diffTime != null)
				{
					if (lastLogBackupTime.getValue(currRow) == null)
					{
						addValue("LastLogBackupTime", diffTime);
					}
					else if (lastLogBackupTime.getLongValue(currRow) < (Long) diffTime)
					{
						addValue("LastLogBackupTime", diffTime);
					}
					else
					{
						addValue("LastLogBackupTime", lastLogBackupTime.getValue(currRow));
					}
				}
				else
				{
					addValue("LastLogBackupTime", lastLogBackupTime.getValue(currRow));
				}
				addValue("TableCnt", tableCnt.getValue(currRow));
				addValue("OldestTransactionStartTime", oldestXactStartTime.getValue(currRow));
				addValue("OldestTransactionSpid", oldestXactSpid.getValue(currRow));
				addValue("Recovery", recovery.getValue(currRow));
				addValue("BackupNotRequired", backupNotRequired.getValue(currRow));
				addValue("LogReuseWaitDesc", logReuseWaitDesc.getValue(currRow));
				// Only ONLINE and RESTORING, in any case, count as available; any other status
				// sets Unavailable to true.
				boolean available = status.getStringValue(currRow).equalsIgnoreCase("ONLINE")
						|| status.getStringValue(currRow).equalsIgnoreCase("RESTORING");
				addValue("Unavailable", !available);

				// Add File Data
				double dataMB = 0;
				double logMB = 0;
				double dataFreeMB = 0;
				double logFreeMB = 0;
				int fileCount = 0;
				String dataCanGrow = "No";
				String logCanGrow = "No";
				List<String> fileGroups = new ArrayList<String>();
				List<String> disks = new ArrayList<String>();

				// File rows are matched to this database by exact, case-sensitive name, and every
				// database pass rescans the whole file list.
				for (int tmpCount = 0; tmpCount < filedbname.size(); tmpCount++)
				{
					// Files belonging to this database
					if (filedbname.getStringValue(tmpCount).equals(dbname.getStringValue(currRow)))
					{
						// Track disks
						if (!disks.contains(diskPath.getStringValue(tmpCount)))
						{
							// The list keeps first-seen order without duplicates, so each disk
							// path appears once in file order.
							disks.add(diskPath.getStringValue(tmpCount));
						}
						// Data type only
						if (type.getStringValue(tmpCount).equalsIgnoreCase("Data"))
						{
							dataMB = dataMB + totalMB.getDoubleValue(tmpCount);
							dataFreeMB = dataFreeMB + fileFreeMB.getDoubleValue(tmpCount);
							// Only Data files count towards FileCnt; Log files add to the log size
							// but not to the count.
							fileCount++;
							// One auto-growing file is enough to mark the whole data side as able
							// to grow.
							if (autoGrow.getStringValue(tmpCount).equalsIgnoreCase("Yes"))
							{
								dataCanGrow = "Yes";
							}
						}
						else if (type.getStringValue(tmpCount).equalsIgnoreCase("Log"))
						{
							logMB = logMB + totalMB.getDoubleValue(tmpCount);
							logFreeMB = logFreeMB + fileFreeMB.getDoubleValue(tmpCount);
							if (autoGrow.getStringValue(tmpCount).equalsIgnoreCase("Yes"))
							{
								logCanGrow = "Yes";
							}
						}
						// Only non-log files count towards file groups
						if (!type.getStringValue(tmpCount).equalsIgnoreCase("Log"))
						{
							// Types other than Data and Log add no size but still add their file
							// group.
							if (!fileGroups.contains(fileGroup.getStringValue(tmpCount)))
							{
								fileGroups.add(fileGroup.getStringValue(tmpCount));
							}
						}
					}
				}
				// Joins the paths with ", ", e.g. C: then D: gives "C:, D:"; a database with no
				// matched files gets an empty string.
				String diskstr = "";
				for (int i = 0; i < disks.size(); i++)
				{
					if (i == 0)
					{
						diskstr = disks.get(i);
					}
					else
					{
						diskstr = diskstr + ", " + disks.get(i);
					}
				}
				addValue("Disks", diskstr);
				// A zero data size means no sized data files, so every data figure becomes null
				// instead of dividing by zero; e.g. 200 MB with 50 MB free gives 150 MB used, 75
				// percent used and 25 percent free.
				if (dataMB > 0)
				{
					addDoubleValue("DataMB", dataMB);
					addDoubleValue("DataFreeMB", dataFreeMB);
					addDoubleValue("DataUsedMB", (dataMB - dataFreeMB));
					addDoubleValue("DataUsedPct", 100 * (dataMB - dataFreeMB) / dataMB);
					addDoubleValue("DataFreePct", 100 * dataFreeMB / dataMB);
				}
				else
				{
					addValue("DataMB", null);
					addValue("DataFreeMB", null);
					addValue("DataUsedMB", null);
					addValue("DataUsedPct", null);
					addValue("DataFreePct", null);
				}
				// Log figures follow the same zero guard; each value goes to its own named column,
				// so the order of these calls does not change the output.
				if (logMB > 0)
				{
					addDoubleValue("LogMB", logMB);
					addDoubleValue("LogFreePct", 100 * logFreeMB / logMB);
					addDoubleValue("LogUsedPct", 100 * (logMB - logFreeMB) / logMB);
					addDoubleValue("LogFreeMB", logFreeMB);
					addDoubleValue("LogUsedMB", logMB - logFreeMB);
				}
				else
				{
					addValue("LogMB", null);
					addValue("LogUsedPct", null);
					addValue("LogFreePct", null);
					addValue("LogFreeMB", null);
					addValue("LogUsedMB", null);
				}
				addIntegerValue("FileCnt", fileCount);
				addValue("DataCanGrow", dataCanGrow);
				addValue("LogCanGrow", logCanGrow);
				// Counts distinct non-log file groups found for this database.
				addIntegerValue("FileGroupCnt", fileGroups.size());
			}
			// Reached only when every database row was written without an exception.
			command.setValid(true);

		}
		catch (Exception e)
		{

			// Failures are reported as code 300 with the exception's text; values added before the
			// failure are not removed here.
			command.setErrorCode(300);
			command.setErrorText(e.toString());
			command.setValid(false);
		}


	}
	

}
