/*
 * Checks that the SQLFileGroups collector, run against mocked agent, command and monitored-entity
 * objects, looks up the entity named by the command and runs the filegroups and sqlfiles
 * procedures under that entity's definition path. It also checks that the collector asks each
 * procedure result for its named output columns once and then marks the command valid. All
 * expectations are declared in three checking blocks before execute is called. one(...) calls must
 * happen exactly once, and allowing(...) calls may happen any number of times.
 */
package test.quest.adk.runtime.collector.sqlserver;

import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.MutableColumnImpl;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.sqlserver.SQLFileGroups;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.RateReExecution;

import java.util.Collections;

import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class SQLFileGroupsTest extends MockBaseClass {


    /**
     * These mocks are shared by every checking block and by the execute call at the end; the
     * collector reaches the monitored entity through agent, keyed by the name that command
     * returns.
     */
    private Agent agent = mock(Agent.class);
    private Command command = mock(Command.class);
    private MonitoredEntity monitoredEntity = mock(MonitoredEntity.class);

    @Test
    public void test() throws Exception{


        checking(new EnhancedExpectations(){{
            ProcedureResult fileGroupResult=  mock(ProcedureResult.class,"FileGroups");
            Column fileGroupColumn = new MutableColumnImpl(DataType.STRING);
            Column databaseColumn = new MutableColumnImpl(DataType.STRING);
            Column databaseAndFileGroupColumn = new MutableColumnImpl(DataType.STRING);
            Column filegroupsColumn = new MutableColumnImpl(DataType.STRING);
            Column dbidColumn = new MutableColumnImpl(DataType.STRING);

            // The name "me" returned here is the key the agent lookup on the next line must
            // receive, so the two literals have to change together.
            allowing(command).getMonitoredEntityName();ret("me");
            allowing(agent).getMonitoredEntity("me");ret(monitoredEntity);
            // The expected procedure paths below extend this base path with PACKAGE and PROCEDURE
            // segments, though their agent and entity segments are written in upper case.
            allowing(monitoredEntity).getDefinitionPath();ret(new DefinitionPath("/agent/monitored_entity=me"));
            // The command supplies an empty argument map, and both procedure calls are expected
            // with Arguments.EMPTY_ARGUMENTS.
            allowing(command).getArguments();ret(Collections.emptyMap());




            // This call is expected exactly once with these exact arguments, so changing any flag,
            // the package name or the procedure name in the collector makes the call unexpected
            // and fails the test.
            one(monitoredEntity).executeProcedure(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver_spotlight/PROCEDURE=filegroups"),Arguments.EMPTY_ARGUMENTS,0l,true,false,Failure.IS_NOISY, RateReExecution.ALLOWED,false);ret(fileGroupResult);

            // Each column is requested once by its exact, case-sensitive name and comes back as a
            // freshly built STRING column holding no data.
            one(fileGroupResult).getProcedureOutputColumn("FileGroup");ret(fileGroupColumn);
            one(fileGroupResult).getProcedureOutputColumn("DBName");ret(databaseColumn);
            one(fileGroupResult).getProcedureOutputColumn("DBAndFileGroup");ret(databaseAndFileGroupColumn);
            one(fileGroupResult).getProcedureOutputColumn("dbid");ret(dbidColumn);
        }});


        checking(new EnhancedExpectations(){{

            ProcedureResult sqlFilesResult = mock(ProcedureResult.class,"SQLFiles");
            Column SQLFilesFileGroupColumn = new MutableColumnImpl(DataType.STRING);
            Column SQLFilesDBNameColumn = new MutableColumnImpl(DataType.STRING);
            Column SQLFilesDatabaseAndFileNameColumn = new MutableColumnImpl(DataType.STRING);
            Column SQLFilesFileNameColumn = new MutableColumnImpl(DataType.STRING);
            Column SQLFilesTypeColumn = new MutableColumnImpl(DataType.STRING);
            // Column types are set per output: sizes and growth figures are DOUBLE, AutoGrow is
            // BOOLEAN, and the rest are STRING.
            Column SQLFilesTotalMBColumn = new MutableColumnImpl(DataType.DOUBLE);
            Column SQLFilesFileFreeMBColumn = new MutableColumnImpl(DataType.DOUBLE);
            Column SQLFilesFileUsedMB = new MutableColumnImpl(DataType.DOUBLE);
            Column SQLFilesAutoGrowColumn = new MutableColumnImpl(DataType.BOOLEAN);
            Column SQLFilesDiskPathColumn = new MutableColumnImpl(DataType.STRING);
            Column SQLFilesDiskFreeColumn=new MutableColumnImpl(DataType.STRING);
            Column SQLFilesDynamicGrowthsRemainingColumn=new MutableColumnImpl(DataType.DOUBLE);
            Column SQLFilesMaxGrowthAvailableColumn=new MutableColumnImpl(DataType.DOUBLE);
            Column SQLFilesFileInfoAvailableColumn=new MutableColumnImpl(DataType.DOUBLE);
            Column SQLFilesFileInfoMissingColumn=new MutableColumnImpl(DataType.STRING);


            // The sqlfiles procedure is expected with the same flags as filegroups and under the
            // same entity path, differing only in the PROCEDURE segment.
            one(monitoredEntity).executeProcedure(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=sqlserver_spotlight/PROCEDURE=sqlfiles"),Arguments.EMPTY_ARGUMENTS,0l,true,false,Failure.IS_NOISY, RateReExecution.ALLOWED,false);ret(sqlFilesResult);

            // Fourteen output names are expected here, each requested exactly once.
            one(sqlFilesResult).getProcedureOutputColumn("DBAndFile");ret(SQLFilesDatabaseAndFileNameColumn);
            one(sqlFilesResult).getProcedureOutputColumn("DBName");ret(SQLFilesDBNameColumn);
            one(sqlFilesResult).getProcedureOutputColumn("FileGroup");ret(SQLFilesDBNameColumn);
            one(sqlFilesResult).getProcedureOutputColumn("Type");ret(SQLFilesTypeColumn);
            one(sqlFilesResult).getProcedureOutputColumn("TotalMB");ret(SQLFilesTotalMBColumn);
            one(sqlFilesResult).getProcedureOutputColumn("FileFreeMB");ret(SQLFilesFileFreeMBColumn);
            one(sqlFilesResult).getProcedureOutputColumn("FileUsedMB");ret(SQLFilesFileUsedMB );
            one(sqlFilesResult).getProcedureOutputColumn("AutoGrow");ret(SQLFilesAutoGrowColumn);
            one(sqlFilesResult).getProcedureOutputColumn("DiskPath");ret(SQLFilesDiskPathColumn);
            one(sqlFilesResult).getProcedureOutputColumn("DiskFreeKB");ret(SQLFilesDiskFreeColumn);
            one(sqlFilesResult).getProcedureOutputColumn("DynamicGrowthsRemaining");ret(SQLFilesDynamicGrowthsRemainingColumn);
            one(sqlFilesResult).getProcedureOutputColumn("MaxGrowthAvailable");ret(SQLFilesMaxGrowthAvailableColumn);
            one(sqlFilesResult).getProcedureOutputColumn("FileInfoAvailable");ret(SQLFilesFileInfoAvailableColumn);
            one(sqlFilesResult).getProcedureOutputColumn("FileInfoMissingReason");ret(SQLFilesFileInfoMissingColumn);



        }});


        checking(new EnhancedExpectations(){{

            // The collector must call setValid(true) exactly once; a call with false or a second
            // call does not match.
            one(command).setValid(true);

        }});



        SQLFileGroups sqlFileGroupsCollector = new SQLFileGroups();
        // Runs the collector against the mocks with zero as its third argument, and each call it
        // makes is checked against the expectations declared above.
        sqlFileGroupsCollector.execute(command,agent,0l);
    }

}
