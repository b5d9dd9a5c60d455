/*
 * Finds SQL Server database files that sit on busy disks of the Windows host that hosts the
 * monitored entity. It runs the host's pagingdiskactivity procedure. For each physical disk whose
 * busy figure including paging exceeds 0.05, it asks the host for that disk's logical drives and
 * matches each drive against the DiskPath values of the entity's sqlfiles result. Every match
 * appends one row across seven command columns, with Activity carrying that disk's busy figure. A
 * missing entity or host gets the not-found exit status, and any exception gets error code 300
 * with the exception text.
 */
package com.raldaro.adk.runtime.collector.sqlserver;

import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.JavaCollector;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

import java.util.HashMap;
import java.util.Map;

public class DiagnoseIOPagingInfo {

   private static final Log log = new Log(DiagnoseIOPagingInfo.class);

   public DiagnoseIOPagingInfo() {
   }
   public void
   execute( Command command,
            Agent agent,
            long overridingTimeStamp )
   {
      if( log.isDebug() ) log.debug( "execute(" + command + ", " + overridingTimeStamp + ")" );

      MonitoredEntity me = agent.getMonitoredEntity( command.getMonitoredEntityName() );

      // An unknown entity is reported with the not-found status before any procedure runs, and
      // outside the try block, so it never reaches the error-300 path.
      if( me == null ) {
         command.setErrorCode( ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitValue() );
         command.setErrorText( ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitMessage() );
         command.setValid( false );
         return;
      }
     String hostName = me.getHostedByName();
     // A null or empty hosted-by name leaves hostME null, which the else branch at the end reports
     // as not found rather than as an error.
     MonitoredEntity hostME = Strings.isNullOrEmpty(hostName) ? null : agent.getMonitoredEntity(hostName);
      try {
         if(hostME != null){

            ProcedureResult sqlFilesResult = null;

            //get pagingActivity
            final DefinitionPath pagingActivityPath = JavaCollector.createChildProcedurePath( hostME,
                                                                               "windows",
                                                                               "pagingdiskactivity");

            //get getLogicalDrivesForPhysicalDisk
            final DefinitionPath logicalDisksPath = JavaCollector.createChildProcedurePath( hostME,
                                                                                "windows",
                                                                                "getlogicaldrivesforphysicaldisk");

            // Both procedure paths are resolved against the host's windows definitions before any
            // call. The paging query runs through the host's queue with no arguments and the
            // caller's timestamp.
            final ProcedureResult pagingActivityResult = hostME.executeProcedureViaQueue( pagingActivityPath,
                                                                            Arguments.EMPTY_ARGUMENTS,
                                                                            overridingTimeStamp,
                                                                            Boolean.TRUE,
                                                                            Failure.IS_NOISY,
                                                                            true );
            // DiskID and PctBusyIncludingPaging are read by the same row index, so the loop relies
            // on both columns holding one value per disk row.
            final Column colID = JavaCollector.getColumn(pagingActivityResult, "DiskID");
            final Column colBusy = JavaCollector.getColumn(pagingActivityResult, "PctBusyIncludingPaging");
            for(int i=0;i<colID.size();i++) {
               final long id = colID.getLongValue(i);
               final double busy = colBusy.getDoubleValue(i);
               // The test is strictly greater than 0.05, so a disk at 0.05 is skipped and one at
               // 0.06 goes on to the logical-drive lookup.
               if(busy > .05) {
                  // The disk id is passed as its decimal string, so disk 2 becomes the argument
                  // "2".
                  final Map<String, String> argumentMap = new HashMap<String, String>(1);
                  argumentMap.put("DiskID", Long.toString(id));

                  final ProcedureResult logicalDisksResult = hostME.executeProcedureViaQueue( logicalDisksPath,
                                                Arguments.createArguments(argumentMap),
                                                overridingTimeStamp,
                                                Boolean.TRUE,
                                                Failure.IS_NOISY,
                                                true );
                  // Each DeviceID row is one logical drive on this physical disk, and a disk with
                  // no drives adds nothing.
                  final Column colDisk = JavaCollector.getColumn(logicalDisksResult, "DeviceID");
                  for(int count =0;count< colDisk.size();count++){
                     // sqlfiles is fetched only here, when a busy disk's first logical drive comes
                     // up, and its result is reused for every later drive. While it is still null,
                     // because it has not run or its last attempt threw, the next drive tries
                     // again.
                     if(sqlFilesResult == null) {
                        try {
                           sqlFilesResult = JavaCollector.executeChildProcedure( command,
                                                                                 me,
                                                                                 "sqlserver_spotlight",
                                                                                 "sqlfiles",
                                                                                 overridingTimeStamp);
                        } catch(Exception ex){
                           // A sqlfiles failure is only traced, so the command can still end valid
                           // with no rows.
                           if(log.isTrace()) log.trace("Failed to execute sqlfiles procedure", ex);
                        }
                     }
                     if(sqlFilesResult != null) {
                        final Column colDiskPath = JavaCollector.getColumn( sqlFilesResult, "DiskPath");
                     for(int index = 0;index<colDiskPath.size();index++){
                          // Values that differ only in letter case still count as the same drive.
                          if(colDisk.getStringValue(count).equalsIgnoreCase(colDiskPath.getStringValue(index))){
                           // Each match adds one value to each of the seven columns, which keeps
                           // them aligned as rows. A drive that belongs to two busy disks yields
                           // its files twice, once with each disk's figure.
                           command.getMandatoryColumn("DBAndFile")
                                                    .addValue(JavaCollector.getColumn(sqlFilesResult, "DBAndFile")
                                                          .getStringValue(index));
                           command.getMandatoryColumn("dbname")
                                    .addValue(JavaCollector.getColumn(sqlFilesResult, "dbname")
                                          .getStringValue(index));
                              command.getMandatoryColumn("File")
                                      .addValue(JavaCollector.getColumn(sqlFilesResult, "File")
                                          .getStringValue(index));
                              command.getMandatoryColumn("Disk")
                                        .addValue(JavaCollector.getColumn(sqlFilesResult, "DiskPath")
                                          .getStringValue(index));
                              command.getMandatoryColumn("Path")
                                       .addValue(JavaCollector.getColumn(sqlFilesResult, "Path")
                                          .getStringValue(index));
                              command.getMandatoryColumn("Type")
                                      .addValue(JavaCollector.getColumn(sqlFilesResult, "Type")
                                          .getStringValue(index));
                           // Activity repeats the physical disk's busy figure for every file
                           // matched on any of its drives.
                           command.getMandatoryColumn("Activity")
                               .addDoubleValue(busy);
                       }
                  }
               }
            }
         }
         }
         // The command is valid even when no disk was busy or nothing matched; the columns then
         // stay empty.
         command.setValid( true );
         } else {
            command.setErrorCode( ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitValue() );
            command.setErrorText( ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitMessage() );
            command.setValid( false );
         }
      }
      catch( Exception ex ) {
         if( log.isDebug() )
            log.debug( "Command execution failure: " + command, ex );
         command.setErrorCode( 300 );
         command.setErrorText( ex.toString() );
         command.setValid( false );
      }
   }
  }
