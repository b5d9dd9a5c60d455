/*
 * Detects database mirroring failovers on a SQL Server instance by comparing the current
 * "mirroring" result with a JSON snapshot kept in the monitored entity's "MirroringData" property.
 * doExecute builds a MirroringData snapshot from the result rows and reads back the stored one. It
 * reports FailedOver, DatabaseName, Principal and Mirror for each database whose old detail
 * signals a failover. The property is rewritten only when the snapshot is new or its content has
 * changed.
 */
package com.raldaro.adk.runtime.collector.sqlserver;

import com.google.common.base.Strings;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.JavaCollector;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.procedure.ProcedureException;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.util.JSONUtil;
import com.raldaro.adk.util.TimeUnits;

import java.io.IOException;

/**
 * Compares the "mirroring" result set with the content stored in the monitored
 * entity property from a previous run, and updates that property.
 * If the principal and mirror database roles
 * switch then a failover has occurred.
 */
public class MirroringFailoverDetection extends CommandExecutor
{
    private static final String DATABASE_NAME = "database_name";
    private static final String ROLE = "role";
    private static final String MIRRORING_PARTNER = "mirroring_partner_instance";
    private static final String MIRRORING_STATE = "mirroring_state";

    @Override
    public void doExecute(Command pCommand, Agent agent, long overridingTimeStamp, MonitoredEntity monitoredEntity) throws ProcedureException, ADKException
    {
        ProcedureResult mirroring = JavaCollector.getOrExecuteChildProcedure(pCommand, monitoredEntity,
            "sqlserver_spotlight",
            "mirroring",
            TimeUnits.seconds(60),
            overridingTimeStamp);
        Column databaseNameColumn = JavaCollector.getColumn(mirroring, DATABASE_NAME);
        Column roleColumn = JavaCollector.getColumn(mirroring, ROLE);
        Column mirroringPartnerColumn = JavaCollector.getColumn(mirroring, MIRRORING_PARTNER);
        JavaCollector.getColumn(mirroring, MIRRORING_STATE);
        String meName = monitoredEntity.getMonitoredEntityDisplayName();
        // An instance with no mirroring rows makes the command invalid with error code 500, and
        // the stored snapshot is left untouched, so the next non-empty run compares against the
        // last saved state.
        if (databaseNameColumn.size() == 0)
        {
            command.setErrorCode(500);
            command.setErrorText("No mirroring databases on instance " + meName);
            command.setValid(false);
        }
        else
        {
            // Holds the JSON snapshot written by an earlier run; null or empty means nothing has
            // been stored yet.
            String mirrorDataStr = monitoredEntity.getProperty("MirroringData");
            MirroringData dataObject = new MirroringData(meName);
            for (int i = 0; i < databaseNameColumn.size(); i++)
            {
                String databaseName = databaseNameColumn.getStringValue(i);
                String partnerInstance = mirroringPartnerColumn.getStringValue(i);
                MirroringDetail detail = new MirroringDetail(databaseName, (int)roleColumn.getLongValue(i), partnerInstance);
                dataObject.addDetail(databaseName, detail);
            }
            try
            {
                boolean requirePersist = false;
                if (Strings.isNullOrEmpty(mirrorDataStr))
                {
                    // first time we have seen mirroring data
                    this.addNullValue("FailedOver");
                    this.addNullValue("DatabaseName");
                    this.addNullValue("Principal");
                    this.addNullValue("Mirror");
                    command.setValid(true);
                    // The current snapshot becomes the baseline; no failover can be reported until
                    // a later run has an older snapshot to compare with.
                    requirePersist = true;
                }
                else
                {
                    // Parsing the stored JSON can throw IOException, which is handled below with
                    // error code 300 and leaves the property unchanged.
                    MirroringData oldDataObject = JSONUtil.mapper.readValue(mirrorDataStr, MirroringData.class);
                    if (!oldDataObject.isContentSame(dataObject))
                    {
                        // mirroring data changed since the last run
                        requirePersist = true;
                    }
                    // Only databases present in both snapshots are compared: a database new this
                    // run has no old detail and is skipped, and one missing from this run is never
                    // visited.
                    for (MirroringDetail newDetail : dataObject.getMirroringDatabases().values())
                    {
                        MirroringDetail oldDetail = oldDataObject.getMirroringDetail(newDetail.getDatabaseName());
                        if (oldDetail != null)
                        {
                            if (oldDetail.failover(newDetail))
                            {
                                this.addValue("FailedOver", true);
                                this.addValue("DatabaseName", oldDetail.getDatabaseName());
                                // The old role decides which side held which part before the
                                // switch: with role 1 this instance was principal and its partner
                                // the mirror, and with role 2 the reverse. Any other role gets
                                // FailedOver and DatabaseName but no Principal or Mirror.
                                if (oldDetail.getRole() == 1)
                                {
                                    this.addValue("Principal", oldDataObject.getInstanceName());
                                    this.addValue("Mirror", oldDetail.getPartnerInstance());
                                }
                                else if (oldDetail.getRole() == 2)
                                {
                                    this.addValue("Principal", oldDetail.getPartnerInstance());
                                    this.addValue("Mirror", oldDataObject.getInstanceName());
                                }
                            }
                        }
                    }
                    // The command is valid even when no database failed over, and in that case
                    // this branch adds no values.
                    command.setValid(true);
                }
                if (requirePersist)
                {
                    // The property is written only on the first run or when the content differs,
                    // so an unchanged snapshot causes no write.
                    monitoredEntity.setProperty("MirroringData", JSONUtil.mapper.writeValueAsString(dataObject));
                }
            }
            catch (IOException exception)
            {
                // Reached when reading or writing the JSON snapshot fails; the command is marked
                // invalid and the new snapshot is not stored.
                command.setErrorCode(300);
                command.setErrorText(exception.toString());
                command.setValid(false);
            }
        }
    }
}
