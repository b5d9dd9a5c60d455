package com.raldaro.adk.data.expression;

import com.raldaro.adk.ErrorInformation;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.service.concurrency.Cancellable;

import java.util.Iterator;
import java.util.Map;

/**
 * <p>
 * A Script Processor allows the user to execute a set of commands, generally for data generation or modification. This is
 * written first to support JythonScriptProcessor and could be extended to cover other script languages as well.</p>
 */
public interface ScriptProcessor 
{
	/** Execute the given set of commands
	 *
	 * @param pScriptText The script text.
	 * @param pArguments any arguments to be passed to the script processor
	 * @param pColumns any internally used or produced columns
	 * @param pConnection the connection to use
	 * @param pCancellable The running job to cancel
	 * @exception com.raldaro.adk.data.expression.ExpressionException if an error occurs.
	 * @return any error information that was produced by the script
	 */
	public ErrorInformation execute(String pScriptText, Map<String, String> pArguments, Map<String, Argument> pColumns, 
		Connection pConnection, Cancellable pCancellable) throws ExpressionException;

	/**
	 * Get any column names out of script
	 * @return Iterator over the column names.
	 */
	public Iterator<String> getColumnNames();

	/**
	 * Get any column values out of script
	 * @param pName The column name to get the value for.
	 * @return Returns the column for the name being passed in.
	 */
	public Column getColumnValue(String pName);

}
