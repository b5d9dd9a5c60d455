/*
 * Builds one output row per file group by running the file-group and per-file child procedures and
 * summing each file whose database name and file group, joined with a dot, equal the group's
 * DBAndFileGroup key. For each group it totals size, free and used space, growth room, dynamic
 * growths left, file count and distinct disks, then derives percentages guarded against zero
 * totals. Each file's growth room is capped by the free space left on its disk, tracked in a map
 * so files sharing a disk do not count the same space twice. execute stores the command first, and
 * any exception sets error 300.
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
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SQLFileGroups {

	private static final Log log = new Log(DiagnoseCPU.class);
	
	private Command command;
	
	
	private void addDoubleValue(final String name, final double a_value) throws ADKException
	{
		command.getMandatoryColumn(name).addValue(a_value);
	}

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
		command.getMandatoryColumn(name).addValue(a_value);
	}
	
	public void execute(final Command command, final Agent agent, final long overridingTimeStamp)
	{
		if (log.isDebug())
		{
			log.debug("execute(" + command + ", " + overridingTimeStamp + ")");
		}
		this.command = command;

		// Find the node we are investigating
		MonitoredEntity me = agent.getMonitoredEntity(command.getMonitoredEntityName());
		if (me == null)
		{
			command.setErrorCode(ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitValue());
			command.setErrorText(ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitMessage());
			command.setValid(false);
			return;
		}

		try
		{
			// The file-group list sets the output row count, and its four columns are read at each
			// group's index.
			ProcedureResult filegroups = JavaCollector.executeChildProcedure(command, me, "sqlserver_spotlight",
					"filegroups", overridingTimeStamp);
			// Input columns
			Column fileGroup = JavaCollector.getColumn(filegroups, "FileGroup");
			Column dBName = JavaCollector.getColumn(filegroups, "DBName");
			Column dBAndFileGroup = JavaCollector.getColumn(filegroups, "DBAndFileGroup");
			Column dbid = JavaCollector.getColumn(filegroups, "dbid");

			// Get Files
			ProcedureResult sqlfiles = JavaCollector.executeChildProcedure(command, me, "sqlserver_spotlight", "sqlfiles",
					overridingTimeStamp);
			Column dbandfile = JavaCollector.getColumn(sqlfiles, SQLDatabaseListColumns.DBAndFile);
			Column filesDBName = JavaCollector.getColumn(sqlfiles, "DBName");
			Column filesFileGroup = JavaCollector.getColumn(sqlfiles, SQLDatabaseListColumns.FileGroup);
			Column type = JavaCollector.getColumn(sqlfiles, SQLDatabaseListColumns.Type);
			Column totalMBCol = JavaCollector.getColumn(sqlfiles, SQLDatabaseListColumns.TotalMB);
			Column fileFreeMB = JavaCollector.getColumn(sqlfiles, SQLDatabaseListColumns.FileFreeMB);
			Column fileUsedMB = JavaCollector.getColumn(sqlfiles, "FileUsedMB");
			Column autoGrow = JavaCollector.getColumn(sqlfiles, SQLDatabaseListColumns.AutoGrow);
			Column diskPath = JavaCollector.getColumn(sqlfiles, SQLDatabaseListColumns.DiskPath);
				// For max growth available
			Column diskFreeKB = JavaCollector.getColumn(sqlfiles, "DiskFreeKB");
			Column dynamicGrowthsRemaining = JavaCollector.getColumn(sqlfiles, "DynamicGrowthsRemaining");
				// For max size
			Column maxGrowthAvailable = JavaCollector.getColumn(sqlfiles, "MaxGrowthAvailable");
			Column fileInfoAvailable = JavaCollector.getColumn(sqlfiles, "FileInfoAvailable");
			Column fileInfoMissingReasonCol = JavaCollector.getColumn(sqlfiles, "FileInfoMissingReason");			
			// Only the first file row's reason is used, and it is written on the first output row
			// only.
			String fileInfoMissingReason = "";
			if( fileInfoMissingReasonCol.size() > 0 ) {
				fileInfoMissingReason = fileInfoMissingReasonCol.getStringValue(0);
			}

			// Kept across groups and overwritten by each matched file, so a row reports the flag
			// of the latest matched file so far.
			boolean fileinfoavailable = false;
			for (int currRow = 0; currRow < fileGroup.size(); currRow++) {
				addValue("DBName",  dBName.getValue(currRow));
				addValue("FileGroup", fileGroup.getValue(currRow));
				addValue("DBAndFileGroup",  dBAndFileGroup.getValue(currRow));
				addValue("dbid",  dbid.getValue(currRow));

				// Add File Data
				String fileType = "";
				double totalMB = 0;
				double freeMB = 0;
				double usedMB = 0;
				double grown = 0;
				long dynamicgrowthsremaining = 0;
				int fileCount = 0;
				String canGrow = "No";
				// Remaining free MB per disk, shared by files on the same disk
				Map<String, Double> disks = new HashMap<String, Double>();
				// Scans every file row for every group; dbandfile only provides the row count.
				for (int tmpCount = 0; tmpCount < dbandfile.size(); tmpCount++) {

					// Files belonging to this file group
					if ((filesDBName.getStringValue(tmpCount) + "." + filesFileGroup.getStringValue(tmpCount))
							.equals(dBAndFileGroup.getStringValue(currRow)) ) {
						// Positive means available; the last matching file decides the value.
						fileinfoavailable = fileInfoAvailable.getLongValue(tmpCount) > 0;
						// Type comes from the last matching file, so a group reports a single
						// type.
						fileType = type.getStringValue(tmpCount);
						double availabledisk;
						// The first file on a disk starts from the disk's free KB converted to MB;
						// later files on that disk start from what earlier files left.
						if (disks.containsKey(diskPath.getStringValue(tmpCount))) {
							availabledisk = disks.get(diskPath.getStringValue(tmpCount)).doubleValue();
						}
						else {
							availabledisk = diskFreeKB.getDoubleValue(tmpCount) / 1024;
						}
						// A file can grow by the smaller of the disk room and its maximum size
						// less its current size: 500 MB free, 1000 MB max and 800 MB total give
						// 200 MB, leaving 300 MB for the next file on that disk.
						double maxfilegrow = Math.min(availabledisk,
								maxGrowthAvailable.getDoubleValue(tmpCount) - totalMBCol.getDoubleValue(tmpCount));
						grown = grown + maxfilegrow;
						disks.put(diskPath.getStringValue(tmpCount), availabledisk - maxfilegrow);
						totalMB = totalMB + totalMBCol.getDoubleValue(tmpCount);

						if( dynamicGrowthsRemaining.getValue(tmpCount) != null )
						{
							// Null counts are skipped; others are floored and added, e.g. 3.7 adds
							// 3.
							dynamicgrowthsremaining += Math.round(Math.floor( dynamicGrowthsRemaining.getDoubleValue(tmpCount) ) );
						}

						freeMB = freeMB + fileFreeMB.getDoubleValue(tmpCount);
						usedMB = usedMB + fileUsedMB.getDoubleValue(tmpCount);
						fileCount++;
						if (autoGrow.getStringValue(tmpCount).equalsIgnoreCase("Yes")) {
							canGrow = "Yes";
						}
					}
				}
				String diskstr = "";
				// HashMap keys are not guaranteed to follow file order, so the disk list order can
				// differ from the file order.
				Iterator<String> diskit = disks.keySet().iterator();
				boolean first = true;
				while (diskit.hasNext()) {
					if (!first) {
						diskstr = diskstr + ", ";
					}
					else {
						first = false;
					}
					diskstr = diskstr + diskit.next();
				}
				addValue("Disks", diskstr);

				addValue("FileInfoAvailable", fileinfoavailable);
				// Written only on the first row and only when non-empty, so later rows add nothing
				// to this column.
				if( currRow == 0 && !Strings.isNullOrEmpty(fileInfoMissingReason ) ) {
					addValue("FileInfoMissingReason", fileInfoMissingReason);
					}
				
				addValue("Type", fileType);
				addDoubleValue("TotalMB", totalMB);
				addDoubleValue("MaxSize", grown);
				addDoubleValue("FreeMB", freeMB);
				addDoubleValue("UsedMB", usedMB);
				// The growth count is reported only when at least one matched file auto-grows;
				// otherwise the cell is null.
				if (canGrow.equalsIgnoreCase("Yes")) {
					addValue("DynamicGrowthsRemaining", dynamicgrowthsremaining);
				}
				else {
					addValue("DynamicGrowthsRemaining", null);
				}
				// A group with no size reports 0 percent rather than null.
				if (totalMB > 0) {
					addDoubleValue("FreePct", 100 * freeMB / totalMB);
					addDoubleValue("UsedPct", 100 * usedMB / totalMB);
				}
				else {
					addDoubleValue("FreePct", 0);
					addDoubleValue("UsedPct", 0);
				}
				// Percentages against the size the group could reach: 300 MB used, 800 MB total
				// and 200 MB growth room give 30 percent in both columns.
				if ((grown + totalMB) > 0) {
					addDoubleValue("MaxUsedPct", 100 * usedMB / (grown + totalMB));
					addDoubleValue("MaxSizePct", 100 * (usedMB / (grown + totalMB)));
				}
				else {
					addDoubleValue("MaxUsedPct", 0);
					addDoubleValue("MaxSizePct", 0);
				}
				addIntegerValue("FileCnt", fileCount);
				addValue("CanGrow", canGrow);
				addValue("DBNameAndID", dBName.getStringValue(currRow) + " [" + dbid.getStringValue(currRow) + "]");
			}
			command.setValid(true);

		} catch (Exception e) {
			// Failures are reported as code 300 with the exception's text.
			command.setErrorCode(300);
			command.setErrorText(e.toString());
			command.setValid(false);
		}
	}

}
