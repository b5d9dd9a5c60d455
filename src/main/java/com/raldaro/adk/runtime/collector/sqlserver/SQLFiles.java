/*
 * Builds one output row per database file on the given command. It runs the entity's "Files" child
 * procedure and, when the hosting entity is usable, the host's "filesystems" procedure. For each
 * file it copies the source columns, converts KB to MB, and computes free and used percentages. It
 * then matches the file path to the longest filesystem name prefix to attach disk sizes, and
 * estimates how many auto-growths remain. The command field is set first in execute and the two
 * add helpers write into whatever it holds, so they only work after that assignment.
 */
package com.raldaro.adk.runtime.collector.sqlserver;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.JavaCollector;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.me.MonitoredEntityState;
import com.raldaro.adk.runtime.me.PublishedState;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

public class SQLFiles{
  private static final Log log = new Log(DiagnoseCPU.class);

  

  /**
   * Output target shared by both helpers; execute stores it before any value is added, and later
   * calls overwrite it.
   */
  private Command command;

  
  /**
   * Appends to the end of the named output column; rows stay aligned only because the loop gives
   * every per-file column exactly one value per file in every branch.
   */
  private void addDoubleValue(String name, double value) throws ADKException
  {
    
    command.getMandatoryColumn(name).addValue(value);
  }

  private void addValue(String name, Object value) throws ADKException
  {
    
    command.getMandatoryColumn(name).addValue(value);
  }

  /**
   * A null cell stays null instead of turning into 0; otherwise it divides by 1024, so 2048 KB
   * gives 2.0 MB.
   */
  private Object kbToMB(Column column,int row){
    if(column.getValue(row)==null) return null;
    return column.getDoubleValue(row)/1024.0;
  }
  
  public void execute(Command command, Agent agent, long overridingTimeStamp)
  {
    
    
    if (log.isDebug())
      log.debug("execute(" + command + ", " + overridingTimeStamp + ")");

    
    this.command = command;

    MonitoredEntity me = agent.getMonitoredEntity(command.getMonitoredEntityName());

    // With no entity of that name, the not-found status is reported and no column is touched.
    if (me == null)
    {
      command.setErrorCode(ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitValue());
      command.setErrorText(ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitMessage());
      command.setValid(false);
      return;
    }

    try
    {
      Column name=null;
      Column disktotalkb=null;
      Column freekb=null;
      MonitoredEntity hostME=null;

      // Each row of this result is one file and drives one pass of the loop below.
      ProcedureResult files = JavaCollector.executeChildProcedure(command, me, "sqlserver_spotlight", "Files",
              overridingTimeStamp);
      Column  dBAndFile = JavaCollector.getColumn(files, SQLFilesColumns.DBAndFile);
      Column  dBID = JavaCollector.getColumn(files, SQLFilesColumns.DBID);
      Column  dBName = JavaCollector.getColumn(files, SQLFilesColumns.DBName);
      Column  file = JavaCollector.getColumn(files, SQLFilesColumns.File);
      Column  fileGroup = JavaCollector.getColumn(files, SQLFilesColumns.FileGroup);
      Column  type = JavaCollector.getColumn(files, SQLFilesColumns.Type);
      Column  totalKB = JavaCollector.getColumn(files, SQLFilesColumns.TotalKB);
      Column  autoGrow = JavaCollector.getColumn(files, SQLFilesColumns.AutoGrow);
      Column  maxSize = JavaCollector.getColumn(files, SQLFilesColumns.MaxSize);
      Column  maxSizeValue = JavaCollector.getColumn(files, SQLFilesColumns.MaxSizeValue);
      Column  growthIncrement = JavaCollector.getColumn(files, SQLFilesColumns.GrowthIncrement);
      Column  growthIncrementValue = JavaCollector.getColumn(files, SQLFilesColumns.GrowthIncrementValue);
      Column  growthByPct=JavaCollector.getColumn(files, SQLFilesColumns.GrowthByPct);
      Column  path = JavaCollector.getColumn(files, SQLFilesColumns.Path);
      Column  fileUsedKB = JavaCollector.getColumn(files, SQLFilesColumns.FileUsedKB);

      int filesystemindex;
      String hostName=me.getHostedByName();
      
      String fileInfoMissingReason="";
      // A null or empty host name leaves hostME null, which the next test sends down the
      // no-filesystems path.
      hostME=Strings.isNullOrEmpty(hostName)?null:agent.getMonitoredEntity(hostName);
      
      ProcedureResult filesystems;
      // Disk data is fetched only from a host that exists, is enabled, is not in unplanned outage
      // and is published as connected; otherwise the reason text comes from checkHostState.
      if(hostME==null || hostME.isDisabled() || hostME.getMonitoredEntityState()==MonitoredEntityState.UNPLANNED_OUTAGE || hostME.getState().getPublishedState()!=PublishedState.CONNECTED){
          filesystems = null;
          fileInfoMissingReason=JavaCollector.checkHostState(hostME);
        }else{
          DefinitionPath fsDefPath=JavaCollector.createChildProcedurePath(hostME, "windows", "filesystems");
          filesystems = hostME.executeProcedureViaQueue(fsDefPath, Arguments.EMPTY_ARGUMENTS,overridingTimeStamp,Boolean.TRUE,Failure.IS_NOISY,true);
          name = JavaCollector.getColumn(filesystems, SQLFilesColumns.Name);
          disktotalkb = JavaCollector.getColumn(filesystems, "TotalKB");
          freekb = JavaCollector.getColumn(filesystems, "Freekb");
        }

      int currfile;
      // The loop length is taken from DBAndFile, so every other source column is read at the same
      // row index up to that size.
      for(currfile=0;currfile<dBAndFile.size();currfile++)
        {
          addValue(SQLFilesColumns.DBAndFile, dBAndFile.getValue(currfile));
          addValue(SQLFilesColumns.DBID, dBID.getValue(currfile));
          addValue(SQLFilesColumns.DBName, dBName.getValue(currfile));
          addValue(SQLFilesColumns.File, file.getValue(currfile));
          addValue(SQLFilesColumns.FileGroup, fileGroup.getValue(currfile));
          addValue(SQLFilesColumns.Type, type.getValue(currfile));
          addValue(SQLFilesColumns.TotalMB, kbToMB(totalKB,currfile));
          addValue(SQLFilesColumns.AutoGrow, autoGrow.getValue(currfile));
          addValue(SQLFilesColumns.MaxSize, maxSize.getValue(currfile));
          addValue(SQLFilesColumns.MaxSizeValue, maxSizeValue.getValue(currfile));
          addValue(SQLFilesColumns.GrowthIncrement, growthIncrement.getValue(currfile));
          addValue(SQLFilesColumns.GrowthByPct,growthByPct.getValue(currfile));
          addValue(SQLFilesColumns.GrowthIncrementValue, growthIncrementValue.getValue(currfile));
          addValue(SQLFilesColumns.Path, path.getValue(currfile));
          addValue(SQLFilesColumns.FileUsedMB, kbToMB(fileUsedKB,currfile));

          double totalkbval=totalKB.getDoubleValue(currfile);
          double FileUsedKBval=fileUsedKB.getDoubleValue(currfile);

          double maxsizeval=0;
          double fileusedpct=0;

          // For example, TotalKB 10240 with FileUsedKB 4096 gives 6144 KB free, which is 6.0 MB.
          addDoubleValue(SQLFilesColumns.FileFreeMB,(totalkbval-FileUsedKBval)/1024.0);

          // A zero total would divide by zero, so both percentages become null and fileusedpct
          // stays 0 for the Fixed*Used columns below.
          if(totalkbval==0){
              addValue(SQLFilesColumns.FileFreePct,null);
              addValue(SQLFilesColumns.FileUsedPct,null);
            }else{
              // With the same 10240 and 4096, free is 60 and used is 40.
              addDoubleValue(SQLFilesColumns.FileFreePct,100*(totalkbval-FileUsedKBval)/totalkbval);
              fileusedpct=100*FileUsedKBval/totalkbval;
              addDoubleValue(SQLFilesColumns.FileUsedPct,fileusedpct);
            }
          
          // Yields text such as "Sales [5]" from the name and the id.
          addValue(SQLFilesColumns.DBNameAndID,dBName.getStringValue(currfile)+" ["+dBID.getStringValue(currfile)+"]");

          addValue(SQLFilesColumns.DBAndFileGroup, dBName.getStringValue(currfile)+"."+fileGroup.getStringValue(currfile));

          String diskname="";
          int maxlen=0;


          // Stays true unless a matching filesystem is found while both size columns exist, which
          // decides whether the disk MB columns are null.
          boolean disksizesarenull=true;
          double freedisksize=0;
          double totaldisksize=0;

          
          
          if(filesystems!=null && name!=null && name.size()!=0){

              String pathitem;
              String dbPath;
              // pick the longest filesystem name that prefixes the file path
              for(filesystemindex=0;filesystemindex<name.size();filesystemindex++){
                  pathitem=name.getStringValue(filesystemindex);
                  dbPath=path.getStringValue(currfile);

                  // A name matches when the path is at least as long and starts with it, ignoring
                  // case, and the name is strictly longer than the best so far. With "C:\" and
                  // "C:\Data\" and a path of "C:\Data\x.mdf", the 8-character name wins. On equal
                  // lengths the first one is kept.
                  if(dbPath.length()>=pathitem.length() &&
                      pathitem.equalsIgnoreCase(dbPath.substring(0,pathitem.length())) &&
                      maxlen<pathitem.length()){
                      maxlen=pathitem.length();
                      diskname=pathitem;

                      // Sizes come from the same filesystem row as the winning name, so each
                      // later, longer match replaces them.
                      if(disktotalkb!=null && freekb!=null){
                          disksizesarenull=false;
                          totaldisksize=disktotalkb.getDoubleValue(filesystemindex);
                          freedisksize=freekb.getDoubleValue(filesystemindex);
                        }
                    }
                }
              if(maxlen>0)
                addValue(SQLFilesColumns.FileInfoAvailable,Boolean.TRUE);
              else{
                  addValue(SQLFilesColumns.FileInfoAvailable,Boolean.FALSE);
                  // The reason is one value shared by all files, so only the first one set is
                  // kept, including any host-state reason from before the loop.
                  if(Strings.isNullOrEmpty(fileInfoMissingReason))
                    fileInfoMissingReason="disk data cannot be found";
                }
            }
          else{
              // Without disk data, the disk falls back to the path up to and including its first
              // colon, so "D:\SQL\a.ldf" gives "D:"; with no colon, or one only at position 0, the
              // whole path is kept.
              diskname=path.getStringValue(currfile);
              int colonPos=diskname.indexOf(":");
              if(colonPos>0)
                diskname=diskname.substring(0,colonPos+1);
              addValue(SQLFilesColumns.FileInfoAvailable,Boolean.FALSE);
              if(Strings.isNullOrEmpty(fileInfoMissingReason))
                fileInfoMissingReason="disk data is not available";
            }

          addValue(SQLFilesColumns.DiskPath,diskname);

          // These are 0 when no filesystem matched, while the MB columns below are null in that
          // case.
          addDoubleValue(SQLFilesColumns.Diskfreekb, freedisksize);
          addDoubleValue(SQLFilesColumns.Disktotalkb, totaldisksize);

          // Adds the raw KB difference as a boxed value, unlike FileFreeMB, which is converted.
          addValue(SQLFilesColumns.FileFreeKB, (totalkbval-FileUsedKBval));

          if(disksizesarenull){
              addValue(SQLFilesColumns.DiskFreeMB, null);
              addValue(SQLFilesColumns.DiskTotalMB, null);
              addValue(SQLFilesColumns.MaxSizeMB, null);
            }else{
              addDoubleValue(SQLFilesColumns.DiskFreeMB, freedisksize/1024.0);
              addDoubleValue(SQLFilesColumns.DiskTotalMB, totaldisksize/1024.0);
              // MaxSizeValue is treated as MB here. The headroom is max(MaxSizeValue, current MB)
              // minus current MB, capped by free disk MB. With 5000, a current size of 2000 MB and
              // 1000 MB free, the result is min(3000, 1000) = 1000. A limit below the current size
              // gives 0.
              if(maxSizeValue.getDoubleValue(currfile)>0){
                  maxsizeval=Math.min(Math.max(maxSizeValue.getDoubleValue(currfile), totalkbval / 1024.0) - totalkbval / 1024.0, freedisksize/1024.0);
                }
              else{
                  // Without a positive size limit, the free disk space is the whole headroom.
                  maxsizeval=(freedisksize/1024.0);
                }
              addDoubleValue(SQLFilesColumns.MaxSizeMB, maxsizeval);
            }

          // The type match ignores case; -1 marks the column that does not apply, and a used value
          // of 0 here can also come from a zero total.
          if(type.getStringValue(currfile).equalsIgnoreCase("Data"))
            {
              addDoubleValue(SQLFilesColumns.FixedDataUsed, fileusedpct);
              addDoubleValue(SQLFilesColumns.FixedLogUsed, -1);
            }
          else if(type.getStringValue(currfile).equalsIgnoreCase("Log"))
            {
              addDoubleValue(SQLFilesColumns.FixedDataUsed, -1);
              addDoubleValue(SQLFilesColumns.FixedLogUsed, fileusedpct);
            }
          else
            {
              addDoubleValue(SQLFilesColumns.FixedDataUsed, -1);
              addDoubleValue(SQLFilesColumns.FixedLogUsed, -1);
            }


          // Growth figures need a matched disk, because maxsizeval is only set in that case;
          // otherwise both columns are null.
          if(maxlen>0){
              double growthbypct=growthByPct.getDoubleValue(currfile);
              double growthinc=growthIncrementValue.getDoubleValue(currfile);
              if(autoGrow.getStringValue(currfile).equalsIgnoreCase("Yes"))
                {
                  if(totalkbval>0){
                      // Growth counts as percentage-based when GrowthByPct exceeds .5, and
                      // growthinc is used as a fraction. With 1000 MB current, 1000 MB headroom
                      // and 0.1, log(2)/log(1.1) = 7.27, floored to 7 growths. The maximum then
                      // becomes 1000 × 1.1^7 ≈ 1948.7 MB.
                      if(growthbypct>.5){
                          double growths=Math.floor(Math.log10((maxsizeval+totalkbval/1024.0)/(totalkbval/1024.0))/Math.log10(1+growthinc));
                          addDoubleValue(SQLFilesColumns.DynamicGrowthsRemaining,growths);
                          addDoubleValue(SQLFilesColumns.MaxGrowthAvailable,totalkbval*Math.pow((1+growthinc),growths)/1024.0);
                        }
                      else{
                          // Fixed growth divides headroom by the increment without flooring. With
                          // 1000 MB headroom and 64, this gives 15.625 growths, and the maximum is
                          // 1000 + floor(1000) = 2000 MB.
                          double growths=(maxsizeval/growthinc);
                          addDoubleValue(SQLFilesColumns.DynamicGrowthsRemaining,growths);
                          addDoubleValue(SQLFilesColumns.MaxGrowthAvailable,(totalkbval/1024.0)+Math.floor(growths*growthinc));
                        }
                    }
                  else{
                      // A zero-size file gets the fixed count 999999999 and the headroom as its
                      // maximum.
                      addDoubleValue(SQLFilesColumns.DynamicGrowthsRemaining,999999999.0);
                      addDoubleValue(SQLFilesColumns.MaxGrowthAvailable, maxsizeval);
                    }
                }
              else{
                  // Without auto-grow, no growths remain and the maximum is the current size in
                  // MB.
                  addDoubleValue(SQLFilesColumns.DynamicGrowthsRemaining,0);
                  addDoubleValue(SQLFilesColumns.MaxGrowthAvailable,totalkbval/1024.0);
                }
            }
          else{
              addValue(SQLFilesColumns.DynamicGrowthsRemaining,null);
              addValue(SQLFilesColumns.MaxGrowthAvailable, null);
            }
        }

      // Added once after the loop rather than once per file, and only when some file set a reason.
      if(!Strings.isNullOrEmpty(fileInfoMissingReason))
          addValue(SQLFilesColumns.FileInfoMissingReason,fileInfoMissingReason);

      command.setValid(true);
    }
    catch (Exception e)
    {
      // Any exception in the block marks the command invalid with code 300 and the exception text;
      // values already appended are not removed here.
      command.setErrorCode(300);
      command.setErrorText(e.toString());
      command.setValid(false);
    }
  }
}
