/*
 * Declares string constants used as column names; interface fields are implicitly public static
 * final, so any class can read them as shared names without implementing the interface.
 */
package com.raldaro.adk.runtime.collector.sqlserver;

public interface SQLFileGroupsColumns {

    String DBAndFile = "DBAndFile";
    String FileGroup = "FileGroup";
    String DBName = "DBName";
    String DBAndFileGroup = "DBAndFileGroup";
    /**
     * The stored value is lower-case "dbid" although the constant is DbId, so any lookup against a
     * column must use that exact spelling.
     */
    String DbId = "dbid";
    String Disks = "Disks";
    String Type = "Type";
    String TotalMB = "TotalMB";
    String FreeMB = "FreeMB";
    String UsedMB = "UsedMB";
    String FreePct = "FreePct";
    String UsedPct = "UsedPct";
    /**
     * FileCnt, CanGrow and the names below are plain strings; nothing here checks that a result
     * actually carries a column with each name.
     */
    String FileCnt = "FileCnt";
    String CanGrow = "CanGrow";

    String FileFreeMB = "FileFreeMB";
    String FileUsedMB = "FileUsedMB";
    String AutoGrow = "AutoGrow";
    String DiskPath = "DiskPath";
    String DBNameAndID = "DBNameAndID";

    String DynamicGrowthsRemaining = "DynamicGrowthsRemaining";
    String DiskFreeKB = "DiskFreeKB";
    
    String MaxSize = "MaxSize";
    String MaxSizePct = "MaxSizePct";
    String MaxGrowthAvailable = "MaxGrowthAvailable";
    String FileInfoAvailable = "FileInfoAvailable";
    String FileInfoMissingReason = "FileInfoMissingReason";

    String MaxUsedPct = "MaxUsedPct";

}
