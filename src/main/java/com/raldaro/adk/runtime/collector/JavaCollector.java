package com.raldaro.adk.runtime.collector;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.me.MonitoredEntityState;
import com.raldaro.adk.runtime.me.PublishedState;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureException;
import com.raldaro.adk.runtime.procedure.ProcedureExecutionKey;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.RateReExecution;

import java.util.Map;

/**
 * A collector that is designed to be used as a "child" collector for another
 * collector. When issued a command, instead of communicating via external
 * mechanisms it attempts to obtain data from properties from a connected
 * monitored entity, such as an operating system monitored entity.
 */
public abstract class JavaCollector extends Collector
{
    private final Agent agent;

    // /////////////////////////////////////////////////////////////////////////
    // Constant attributes
    // /////////////////////////////////////////////////////////////////////////
    public static final String WINDOWS_PACKAGE_NAME = "windows";
    public static final String SQLSERVER_PACKAGE_NAME = "sqlserver_spotlight";
    public static final String ORACLE_PACKAGE_NAME = "oracle";
    public static final String HIGH_AVAILABILITY_PACKAGE_NAME = "HighAvailability";
    public static final String DIAGNOSTIC_SERVER_PACKAGE_NAME = "DiagnosticServer";

    // /////////////////////////////////////////////////////////////////////////
    // Constructor
    // /////////////////////////////////////////////////////////////////////////
    /**
     * Construct a {@link JavaCollector}. This should not be invoked directly.
     * 
     * @param agent the agent that this collector will be associated with
     * @param collectorName the name of this collector
     * 
     * @throws ADKException
     */
    public JavaCollector(ConfigurationStore configurationStore, Agent agent, String collectorName) throws ADKException
    {
        super(configurationStore, collectorName);
        
        // This is checked only when assertions are enabled; otherwise a null agent is stored as
        // given.
        assert agent != null : "Agent is a required argument";
        
        this.agent = agent;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Collector implementation
    // /////////////////////////////////////////////////////////////////////////

    @Override
    protected void doStart() throws ADKException
    {
    }

    /**
     * Nothing to start or stop, because data comes from procedures of other monitored entities,
     * not from a connection held here.
     */
    @Override
    protected void doStop() throws ADKException
    {
    }

    /**
     * Components are ignored because this collector keeps no configuration-driven state.
     */
    @Override
    public void applyConfiguration(Map<ComponentType, Component> components)
    {
    }

    @Override
    abstract public void execute(Connection connection, Command command, long overridingTimeStamp)
            throws ADKException;

    // /////////////////////////////////////////////////////////////////////////
    // JavaCollector specific methods
    // /////////////////////////////////////////////////////////////////////////
    protected Agent getAgent()
    {
        return agent;
    }

    /**
     * Looks up a procedure output column. When it is missing, the first value of a non-empty
     * "_errortext" column replaces the generic reason in the exception.
     */
    public static Column getColumn(ProcedureResult procResult, String columnName) throws ADKException
    {
        Column column = procResult.getProcedureOutputColumn(columnName);

        if (column == null)
        {
            String reason = "There is no column named " + columnName;
            Column errorTextColumn = procResult.getProcedureOutputColumn("_errortext");
            if (errorTextColumn != null && errorTextColumn.size() > 0)
            {
                reason = errorTextColumn.getStringValue(0);
            }
            throw new ADKException("Table " + procResult.getTableIdentifier() + " data failed : " + reason);
        }

        return column;
    }

    /**
     * Create a registry path that points at a procedure in another package owned by the same monitored entity.
     */
    public static DefinitionPath createChildProcedurePath(MonitoredEntity me, String packageName,
            String procedureName)
    {
        // The path is the entity's own definition path extended by PACKAGE packageName and then
        // PROCEDURE procedureName, so the procedure must belong to the same entity.
        return new DefinitionPath(me.getDefinitionPath(), DefinitionType.PACKAGE, packageName,
                DefinitionType.PROCEDURE, procedureName);
    }

    /**
     * Get procedure result. If it's not available/success, execute the
     * procedure and return result.
     * 
     * @param command command
     * @param me monitored entity
     * @param packageName package name
     * @param procedureName procedure name
     * @param ageOfData age of data
     * @return procedure result
     * @throws ProcedureException procedure exception
     */
    public static ProcedureResult getOrExecuteChildProcedure(Command command, MonitoredEntity me, String packageName,
            String procedureName, long ageOfData) throws ProcedureException
    {
        // Passes 0 as the overriding timestamp.
        return getOrExecuteChildProcedure(command, me, packageName, procedureName, ageOfData, 0);
    }

    /**
     * Get procedure result. If it's not available/success, execute the
     * procedure and return result.
     * 
     * @param command command
     * @param me monitored entity
     * @param packageName package name
     * @param procedureName procedure name
     * @param ageOfData age of data
     * @return procedure result
     * @throws ProcedureException
     */
    public static ProcedureResult getOrExecuteChildProcedure(Command command, MonitoredEntity me, String packageName,
            String procedureName, long ageOfData, long overridingTimeStamp) throws ProcedureException
    {
        DefinitionPath path = createChildProcedurePath(me, packageName, procedureName);
        Procedure procedure = me.getProcedure(path);
        // This is checked only when assertions are enabled.
        assert procedure != null : "No procedure found for " + path;

        // Only system arguments are copied from the command. The cache lookup and any re-execution
        // use this same set, so both address the same execution key.
        Arguments arguments = Arguments.copySystemArguments(command.getArguments());
        ProcedureResult result = me.getLatestProcedureResult(new ProcedureExecutionKey(procedure, arguments));
        // A cached result is reused only if it succeeded and finished within the last ageOfData
        // milliseconds. With ageOfData 60000, a result finished 90000 ms ago is stale and the
        // procedure runs again.
        if (result == null || result.hasFailed()
                || result.getFinishTime() < System.currentTimeMillis() - ageOfData)
        {
            result = executeChildProcedure(arguments, me, packageName, procedureName,
                    overridingTimeStamp);
        }

        return result;
    }

    public static ProcedureResult executeChildProcedure(Arguments arguments, MonitoredEntity me,
            String packageName, String procedureName, long overridingTimeStamp) throws ProcedureException
    {
        DefinitionPath path = createChildProcedurePath(me, packageName, procedureName);

        // Both executeChildProcedure overloads pass the same execution flags, so keep them in
        // step.
        return me.executeProcedure(path, arguments, overridingTimeStamp,
                Boolean.TRUE, false, Failure.IS_NOISY, RateReExecution.ALLOWED, false);
    }

    /**
     * Get procedure result. If it's not available/success, return null.
     * 
     * @param command command
     * @param me monitored entity
     * @param packageName package name
     * @param procedureName procedure name
     * @return procedure result
     * @throws ProcedureException procedure exception
     */
    public static ProcedureResult getChildProcedure(Command command, MonitoredEntity me, String packageName,
            String procedureName) throws ProcedureException
    {
        DefinitionPath path = createChildProcedurePath(me, packageName, procedureName);
        Procedure procedure = me.getProcedure(path);
        assert procedure != null : "No procedure found for " + path;

        Arguments arguments = Arguments.copySystemArguments(command.getArguments());
        ProcedureResult result = me.getLatestProcedureResult(new ProcedureExecutionKey(procedure, arguments));
        // Unlike getOrExecuteChildProcedure, this never executes and ignores the result's age.
        // Failed results are returned as null.
        if (result == null || result.hasFailed())
        {
            result = null;
        }

        return result;
    }

    /**
     * Execute procedure and return result.
     * 
     * @param command command
     * @param me monitored entity
     * @param packageName package name
     * @param procedureName procedure name
     * @param overridingTimeStamp time to execut procedure
     * @return procedure result
     * @throws ProcedureException procedure exception
     */
    public static ProcedureResult executeChildProcedure(Command command, MonitoredEntity me,
            String packageName, String procedureName, long overridingTimeStamp) throws ProcedureException
    {
        DefinitionPath path = createChildProcedurePath(me, packageName, procedureName);

        // Same as the Arguments overload, but the command's system arguments are copied first.
        return me.executeProcedure(path, Arguments.copySystemArguments(command.getArguments()),
                overridingTimeStamp, Boolean.TRUE, false, Failure.IS_NOISY, RateReExecution.ALLOWED, false);
    }

    /**
     * Check if the monitored entity is correctly configured and connected.
     * @param hostME monitored entity to check
     * @return empty String if me is correctly configured and connected, or a String representing the error
     */
    public static String checkHostState(MonitoredEntity hostME) {
        // Checks run in order and report only the first problem. Callers treat the empty string as
        // the only success value.
        if (hostME == null)
        {
            return "a linked OS connection is not defined";
        }
        else if (hostME.isDisabled())
        {
            return "the linked OS connection is disabled";
        }
        else if (hostME.getMonitoredEntityState() == MonitoredEntityState.UNPLANNED_OUTAGE)
        {
            return "the linked OS connection cannot connect : " + hostME.getUnplannedOutageReason();
        }
        else if (hostME.getState().getPublishedState() != PublishedState.CONNECTED)
        {
            return "the linked OS connection is not ready";
        }

        return "";
    }
}
