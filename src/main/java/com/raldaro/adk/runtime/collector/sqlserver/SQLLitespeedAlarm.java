/*
 * Reports LiteSpeed activity rows that finished after a cutoff time and remembers how far it got.
 * It runs the "LitespeedActivity" child procedure and, for each row whose FinishTime is greater
 * than the cutoff, copies all thirty named columns into the command output. The cutoff is read
 * from a property on the monitored entity. When that property is absent, the cutoff is one hour
 * before the current clock time. After the scan, the largest FinishTime seen is stored back into
 * the property, so on the next run only rows finishing strictly later are reported.
 */
package com.raldaro.adk.runtime.collector.sqlserver;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.JavaCollector;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.util.log.Log;

public class SQLLitespeedAlarm extends CommandExecutor{

	/**
	 * Key of the entity property that holds the cutoff; it is stored as a decimal string written
	 * by Long.toString and read back with Long.parseLong.
	 */
	private static final String MAX_RUN_FINISHED = "!SQLLiteSpeedAlarm.MaxRunFinished";

	private static final Log log = new Log(SQLLitespeedAlarm.class);

    /**
     * Each name serves as both the column read from the child result and the output column
     * written, so a row is copied under identical names.
     */
    private static final String KeyColumn="KeyColumn";
    private static final String ServerName="ServerName";
    private static final String ActivityID="ActivityID";
    private static final String DatabaseName="DatabaseName";
    private static final String Deleted="Deleted";
    private static final String LastBackupActivityID="LastBackupActivityID";
    private static final String LastBackupTime="LastBackupTime";
    private static final String ActivityTypeName="ActivityTypeName";
    private static final String ActivityTypeDesc="ActivityTypeDesc";
    private static final String StartTime="StartTime";
    private static final String FinishTime="FinishTime";
    private static final String StatusTypeID="StatusTypeID";
    private static final String StatusName="StatusName";
    private static final String DatabaseSize="DatabaseSize";
    private static final String PercentCompleted="PercentCompleted";
    private static final String ActivityDetail="ActivityDetail";
    private static final String ErrorMessage="ErrorMessage";
    private static final String WarningMessage="WarningMessage";
    private static final String ResultMessage="ResultMessage";
    private static final String ReplicateID="ReplicateID";
    private static final String LS="LS";
    private static final String PID="PID";
    private static final String NativeSize="NativeSize";
    private static final String BackupSize="BackupSize";
    private static final String BackupTime="BackupTime";
    private static final String AttachedNativeSize="AttachedNativeSize";
    private static final String AttachedBackupSize="AttachedBackupSize";
    private static final String AttachedBackupTime="AttachedBackupTime";
    private static final String UserName="UserName";
    private static final String Repository="Repository";

    /**
     * Every output value comes from one child result run at overridingTimeStamp, and the only
     * state carried between runs is the persisted property.
     */
    @Override
    public void doExecute(Command command, Agent agent, long overridingTimeStamp, MonitoredEntity monitoredEntity) throws ADKException
    {

      if (log.isDebug())
        log.debug("execute(" + command + ", " + overridingTimeStamp + ")");

      // Every row of this result is examined once, whether or not it gets reported.
      ProcedureResult litespeedActivity = JavaCollector.executeChildProcedure(command, monitoredEntity, "sqlserver_spotlight", "LitespeedActivity",
              overridingTimeStamp);
      Column KeyColumnColumn = JavaCollector.getColumn(litespeedActivity, SQLLitespeedAlarm.KeyColumn);
      Column ServerNameColumn = JavaCollector.getColumn(litespeedActivity, SQLLitespeedAlarm.ServerName);
      Column ActivityIDColumn = JavaCollector.getColumn(litespeedActivity, SQLLitespeedAlarm.ActivityID);
      Column DatabaseNameColumn = JavaCollector.getColumn(litespeedActivity, SQLLitespeedAlarm.DatabaseName);
      Column DeletedColumn = JavaCollector.getColumn(litespeedActivity, SQLLitespeedAlarm.Deleted);
      Column LastBackupActivityIDColumn = JavaCollector.getColumn(litespeedActivity, SQLLitespeedAlarm.LastBackupActivityID);
      Column LastBackupTimeColumn = JavaCollector.getColumn(litespeedActivity, SQLLitespeedAlarm.LastBackupTime);
      Column ActivityTypeNameColumn = JavaCollector.getColumn(litespeedActivity, SQLLitespeedAlarm.ActivityTypeName);
      Column ActivityTypeDescColumn = JavaCollector.getColumn(litespeedActivity, SQLLitespeedAlarm.ActivityTypeDesc);
      Column StartTimeColumn = JavaCollector.getColumn(litespeedActivity, SQLLitespeedAlarm.StartTime);
      Column FinishTimeColumn = JavaCollector.getColumn(litespeedActivity, SQLLitespeedAlarm.FinishTime);
      Column StatusTypeIDColumn = JavaCollector.getColumn(litespeedActivity, SQLLitespeedAlarm.StatusTypeID);
      Column StatusNameColumn = JavaCollector.getColumn(litespeedActivity, SQLLitespeedAlarm.StatusName);
      Column DatabaseSizeColumn = JavaCollector.getColumn(litespeedActivity, SQLLitespeedAlarm.DatabaseSize);
      Column PercentCompletedColumn = JavaCollector.getColumn(litespeedActivity, SQLLitespeedAlarm.PercentCompleted);
      Column ActivityDetailColumn = JavaCollector.getColumn(litespeedActivity, SQLLitespeedAlarm.ActivityDetail);
      Column ErrorMessageColumn = JavaCollector.getColumn(litespeedActivity, SQLLitespeedAlarm.ErrorMessage);
      Column WarningMessageColumn = JavaCollector.getColumn(litespeedActivity, SQLLitespeedAlarm.WarningMessage);
      Column ResultMessageColumn = JavaCollector.getColumn(litespeedActivity, SQLLitespeedAlarm.ResultMessage);
      Column ReplicateIDColumn = JavaCollector.getColumn(litespeedActivity, SQLLitespeedAlarm.ReplicateID);
      Column LSColumn = JavaCollector.getColumn(litespeedActivity, SQLLitespeedAlarm.LS);
      Column PIDColumn = JavaCollector.getColumn(litespeedActivity, SQLLitespeedAlarm.PID);
      Column NativeSizeColumn = JavaCollector.getColumn(litespeedActivity, SQLLitespeedAlarm.NativeSize);
      Column BackupSizeColumn = JavaCollector.getColumn(litespeedActivity, SQLLitespeedAlarm.BackupSize);
      Column BackupTimeColumn = JavaCollector.getColumn(litespeedActivity, SQLLitespeedAlarm.BackupTime);
      Column AttachedNativeSizeColumn = JavaCollector.getColumn(litespeedActivity, SQLLitespeedAlarm.AttachedNativeSize);
      Column AttachedBackupSizeColumn = JavaCollector.getColumn(litespeedActivity, SQLLitespeedAlarm.AttachedBackupSize);
      Column AttachedBackupTimeColumn = JavaCollector.getColumn(litespeedActivity, SQLLitespeedAlarm.AttachedBackupTime);
      Column UserNameColumn = JavaCollector.getColumn(litespeedActivity, SQLLitespeedAlarm.UserName);
      Column RepositoryColumn = JavaCollector.getColumn(litespeedActivity, SQLLitespeedAlarm.Repository);

      // The cutoff is compared with FinishTime values, and the first-run window is built from
      // System.currentTimeMillis, so FinishTime is treated as milliseconds.
      long cutoffDate = 0L;
      // Look up the MaxRunFinished persistent property on the ME to see whether we've run before
      String property = monitoredEntity.getProperty(MAX_RUN_FINISHED);
      if (property == null)
      {
          // No MaxRunFinished property yet, so this is the first run: only report the last hour
          cutoffDate = System.currentTimeMillis() - (60*60*1000); // 1 hour ago...
      }
      else
        {
        // We have a max run finished property so we'll set our cutoffDate to this value
        cutoffDate = Long.parseLong(property);
        }

      // Walk through the activities, reporting those finished after the cutoff and tracking the latest finish time
      long maxrunfinished=0;
      // The row count comes from KeyColumn, and every other column is read at the same index.
      for (int row = 0; row < KeyColumnColumn.size(); row++)
      {
          long finishedAt=FinishTimeColumn.getLongValue(row);
          // The test is strictly greater than the cutoff. With a cutoff of 1000, a row finishing
          // at 1000 is skipped and one finishing at 1001 is reported.
          if (finishedAt>cutoffDate)
          {
              // All thirty columns get exactly one value per reported row, which keeps the output
              // columns the same length.
              addValue(KeyColumn, KeyColumnColumn.getValue(row));
              addValue(ServerName, ServerNameColumn.getValue(row));
              addValue(ActivityID, ActivityIDColumn.getValue(row));
              addValue(DatabaseName, DatabaseNameColumn.getValue(row));
              addValue(Deleted, DeletedColumn.getValue(row));
              addValue(LastBackupActivityID, LastBackupActivityIDColumn.getValue(row));
              addValue(LastBackupTime, LastBackupTimeColumn.getValue(row));
              addValue(ActivityTypeName, ActivityTypeNameColumn.getValue(row));
              addValue(ActivityTypeDesc, ActivityTypeDescColumn.getValue(row));
              addValue(StartTime, StartTimeColumn.getValue(row));
              addValue(FinishTime, FinishTimeColumn.getValue(row));
              addValue(StatusTypeID, StatusTypeIDColumn.getValue(row));
              addValue(StatusName, StatusNameColumn.getValue(row));
              addValue(DatabaseSize, DatabaseSizeColumn.getValue(row));
              addValue(PercentCompleted, PercentCompletedColumn.getValue(row));
              addValue(ActivityDetail, ActivityDetailColumn.getValue(row));
              addValue(ErrorMessage, ErrorMessageColumn.getValue(row));
              addValue(WarningMessage, WarningMessageColumn.getValue(row));
              addValue(ResultMessage, ResultMessageColumn.getValue(row));
              addValue(ReplicateID, ReplicateIDColumn.getValue(row));
              addValue(LS, LSColumn.getValue(row));
              addValue(PID, PIDColumn.getValue(row));
              addValue(NativeSize, NativeSizeColumn.getValue(row));
              addValue(BackupSize, BackupSizeColumn.getValue(row));
              addValue(BackupTime, BackupTimeColumn.getValue(row));
              addValue(AttachedNativeSize, AttachedNativeSizeColumn.getValue(row));
              addValue(AttachedBackupSize, AttachedBackupSizeColumn.getValue(row));
              addValue(AttachedBackupTime, AttachedBackupTimeColumn.getValue(row));
              addValue(UserName, UserNameColumn.getValue(row));
              addValue(Repository, RepositoryColumn.getValue(row));
          }
          // The maximum is taken over every row, reported or not, and starts from 0.
          if (finishedAt>maxrunfinished)
          {
              maxrunfinished=finishedAt;
          }
      }

      // When there are no rows, or no finish time above 0, nothing is written, so the property
      // keeps its previous value; if it never existed, the next run again uses the one-hour
      // window.
      if (maxrunfinished > 0)
      {
          // Persist max finished on this SQL MonitoredEntity so the next run only reports activities that finished later
          monitoredEntity.persistProperty(MAX_RUN_FINISHED, Long.toString(maxrunfinished));
      }
    }
}
