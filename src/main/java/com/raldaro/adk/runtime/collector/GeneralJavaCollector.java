/*
 * Handles COPY_ROW commands. It finds the monitored entity named in the command, checks that the
 * entity's host is connected, and reads the host's latest successful result for a given package
 * and procedure. It then finds the row whose named column holds a given value and appends that
 * row's values to the command's output columns that have the same names. Setup failures put an
 * error code and text on the command and mark it invalid. Any other command text gets error code
 * 300 and is not run.
 */
package com.raldaro.adk.runtime.collector;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.sqlserver.SQLServerCollector;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.ProcedureException;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

/**
 * Generic Java Collector
 * It fetches data from procedures of the hosting monitored entity.
 */
public class GeneralJavaCollector extends JavaCollector
{   
    private static final Log log = new Log(SQLServerCollector.class);
    
    public GeneralJavaCollector(ConfigurationStore configurationStore, Agent agent) throws ADKException
    {
        super(configurationStore, agent, "GeneralJavaCollector");
    }
    
    @Override
    public void execute(Connection connection, Command command, long overridingTimeStamp)
            throws ADKException
    {
        if (log.isDebug())
        {
            log.debug(getName() + ".execute(" + connection + ", " + command + ", " + overridingTimeStamp + ")");
        }

        if (!isStarted())
        {
            throw new ADKException(getName() + " not running");
        }

        // The assert is checked only when assertions are enabled; otherwise a null command fails
        // on the next line.
        assert (command != null) : "Command must be specified";

        if (command.getCommandText().trim().startsWith("COPY_ROW"))
        {
            copyRow(command);
        }
        else
        {
            String errorText = getName() + ": Unsupported command: " + command.getCommandText();
            log.error(getName() + ".execute(): " + errorText);
            command.setErrorCode(300);
            command.setErrorText(errorText);
        }
    }
    
    /*
     * Implement COPY_ROW Command
     * Syntax: COPY_ROW PackageName ProcedureName ColumnName ColumnValue
     * Copies the row of the host's procedure result whose ColumnName equals ColumnValue into the command's columns.
     */
    private void copyRow(Command command) throws ADKException {
    	Agent agent = getAgent();
    	MonitoredEntity me = agent.getMonitoredEntity(command.getMonitoredEntityName());
        if (null == me)
        {
            log.error(getName() + ".copyRow(command): " + ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitMessage());
            command.setErrorCode(ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitValue());
            command.setErrorText(ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitMessage());
            command.setValid(false);
            return;
        }

        String hostedByName = me.getHostedByName();
        // A null or empty host name gives a null host, which checkHostState reports as an
        // undefined linked OS connection.
        MonitoredEntity hostedByME = Strings.isNullOrEmpty(hostedByName) ? null : agent.getMonitoredEntity(hostedByName);
        // checkHostState returns an empty string only for a host that is enabled, not in unplanned
        // outage and published as CONNECTED.
        String hostState = checkHostState(hostedByME);
        if (!hostState.equals(""))
        {
            String errorText = getName() + ": Invalid host state: " + hostState;
            log.error(getName() + ".copyRow(command): " + errorText);
            command.setErrorCode(300);
            command.setErrorText(errorText);
            command.setValid(false);
            return;
        }
        
        //COPY_ROW PackageName ProcedureName ColumnName ColumnValue
        String[] commandAndArguments = command.getCommandText().trim().split(" ", 5);
        // Because split uses a limit of 5, the last token keeps any spaces: "COPY_ROW windows cpu
        // name Total Load" yields a value of "Total Load". Fewer than five tokens is rejected.
        if(commandAndArguments.length != 5) {
        	String errorText = getName() + ": command(CommandName PackageName ProcedureName ColumnName ColumnValue) format error: " + command.getCommandText();
            log.error(getName() + ".copyRow(command): " + errorText);
            command.setErrorCode(300);
            command.setErrorText(errorText);
            command.setValid(false);
            return;
        }
        
        try
        {   
            
            // getChildProcedure never runs the procedure. It returns the host's latest stored
            // result, or null if there is none or it failed; in that case nothing is copied but
            // the command is still marked valid below.
            ProcedureResult procedureResult = getChildProcedure(command, hostedByME, commandAndArguments[1], commandAndArguments[2]);
            if(null != procedureResult)	{
            	String searchColumnName = commandAndArguments[3];
            	String searchColumnValue = commandAndArguments[4];
            	Column column = procedureResult.getColumn(searchColumnName);
            	if(null == column) {
	            	String errorText = "Column " + searchColumnName + " doesn't existed in procedure " + commandAndArguments[1] + "/" + commandAndArguments[2];
	                log.error(getName() + " copyRow(command): " + errorText);
	                // This ADKException is not a ProcedureException, so the catch below skips it
	                // and it propagates out of execute.
	                throw new ADKException(errorText);
            	}
            	int foundRowNumber = -1;
            	int size = column.size();
            	// The loop does not stop at a match, so the last matching row wins: for values [a,
            	// b, a] and search value a, row 2 is copied. Null cells are skipped and the
            	// comparison is exact and case-sensitive.
            	for (int rowNumber = 0; rowNumber < size; rowNumber++) {
            		String columnValue = column.getStringValue(rowNumber);
            		if(null != columnValue && columnValue.equals(searchColumnValue)) {
            			foundRowNumber = rowNumber;
            		}
            	}
            	
            	if(foundRowNumber != -1) {
            		// Output columns with no same-named result column get no value, while the
            		// others each get one value appended.
            		for (Column outputColumn : command.getColumns()) {
            			Column resultColumn = procedureResult.getColumn(outputColumn.getName());
            			if(null != resultColumn) {
            				outputColumn.addValue(resultColumn.getValue(foundRowNumber));        				
            			}
            		}
            	}
            }
            
            // Reached also when there was no result or no row matched, leaving the output columns
            // unchanged.
            command.setValid(true);
            
        }
        catch (ProcedureException e)
        {
        	String errorText = getName()
	                + " executes procedure " + commandAndArguments[1] + "/" 
        			+ commandAndArguments[2] + " on ME " + hostedByName + " failed.";

            log.error(getName() + ".copyRow(command): " + errorText);

            command.setErrorCode(300);
            command.setErrorText(errorText);
            command.setValid(false);
            return;
        }
        
    	
    }

}
