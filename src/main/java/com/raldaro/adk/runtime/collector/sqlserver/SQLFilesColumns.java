/*
 * Holds the column names that SQLFiles reads from the Files and filesystems results and writes to
 * its output. These include the KB source sizes, the MB conversions, the free and used
 * percentages, the disk match and the growth estimates. Each constant's value equals its name
 * except Totalkb, Diskfreekb and Disktotalkb, whose casing differs from their KB-named siblings.
 */
package com.raldaro.adk.runtime.collector.sqlserver;

public interface SQLFilesColumns
{

  /****************************************************** Columns ******************************************************/

  String DBAndFile = "DBAndFile";
  String DBID = "DBID";
  String DBName = "DBName";
  String File = "File";
  String FileGroup = "FileGroup";
  String Type = "Type";
  String TotalKB = "TotalKB";
  String TotalMB = "TotalMB";
  String AutoGrow = "AutoGrow";
  String MaxSize = "MaxSize";
  String MaxSizeValue = "MaxSizeValue";
  String GrowthIncrement = "GrowthIncrement";
  String GrowthByPct = "GrowthByPct";
  String GrowthIncrementValue = "GrowthIncrementValue";
  String Path = "Path";
  String FileUsedKB = "FileUsedKB";
  String FileUsedMB = "FileUsedMB";
  String Name = "Name";
  /**
   * Differs from TotalKB only in letter case, so the two name different columns wherever matching
   * is case-sensitive.
   */
  String Totalkb = "Totalkb";
  String Freekb = "Freekb";
  String FileInfoAvailable = "FileInfoAvailable";
  String DiskPath = "DiskPath";
  String Diskfreekb = "Diskfreekb";
  String Disktotalkb = "Disktotalkb";
  String FileFreeMB = "FileFreeMB";
  String FileFreePct = "FileFreePct";
  String FileUsedPct="FileUsedPct";
  String DBNameAndID = "DBNameAndID";
  String DBAndFileGroup = "DBAndFileGroup";
  String FileFreeKB = "FileFreeKB";
  String DiskFreeMB = "DiskFreeMB";
  String DiskTotalMB = "DiskTotalMB";
  String FixedDataUsed = "FixedDataUsed";
  String FixedLogUsed = "FixedLogUsed";
  String MaxSizeMB = "MaxSizeMB";
  String DynamicGrowthsRemaining="DynamicGrowthsRemaining";
  String MaxGrowthAvailable = "MaxGrowthAvailable";

  String FileInfoMissingReason="FileInfoMissingReason";

}
