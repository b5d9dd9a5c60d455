package com.raldaro.adk.runtime.collector.oop;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.util.log.Log;

import java.text.MessageFormat;

/**
 * A class responsible for out-of-process collections of Analysis Services commands.
 */
public class AnalysisServicesOopCollector extends OutOfProcessCollectorHandler {

	/**
	 * The name of the application interface used by this OOP collector.
	 */
	public static final String INTERFACE_NAME = "AnalysisServices";
	
	/**
	 * A string template used to build the connection request for use with Windows authentication.
	 */
	public static final String WIN_AUTH_CONNECT_STRING =
			INTERFACE_NAME + "/Connect?stateIdentifier={0}&servername={1}&winauth=true";
	
	/**
	 * A string used to formulate the disconnect request.
	 */
	public static final String DISCONNECT_STRING =
			INTERFACE_NAME + "/Disconnect?stateIdentifier={0}";
	
	private static final Log log = new Log(AnalysisServicesOopCollector.class);
	
	/*=========================================================================
	 * Constructors
	 *========================================================================*/
	public AnalysisServicesOopCollector(Factory factory) {
		super(factory);
	}
	
	/*=========================================================================
	 * Overridden interface methods
	 *========================================================================*/
	@Override
	protected String getConnectRequest(Connection connection) {
		
		// Only Windows authentication is built here: the template fixes winauth=true and no
		// credentials are read. MessageFormat renders a missing dbaddress as the text "null".
		String connectRequest = null;
		
		// Connect string is formatted as follows:
		// "AnalysisServices/Connect?stateIdentifier={0}&servername={1}&winauth=true";
		// Using MessageFormat we substitute (1) the stateIdentifier and (2) the server name.
		
		connectRequest = MessageFormat.format(
				WIN_AUTH_CONNECT_STRING,
				getStateIdentifier(connection),
				connection.getProperty("dbaddress"));
		
		return connectRequest;
	}
	
	/*=========================================================================
	 * Overridden interface methods
	 *========================================================================*/

	@Override
	protected String getDisconnectRequest(Connection connection) {
		// Uses the same getStateIdentifier value as the connect request, so the disconnect names
		// the same state that was connected.
		return MessageFormat.format(
				DISCONNECT_STRING,
				getStateIdentifier(connection));
	}
	
	@Override
	protected byte[] getQuery(Command command) throws ADKException {
		
		// The guard keeps the concatenation of the full command text from running unless trace
		// logging is on.
		if (log.isTrace()) {
			log.trace("getQuery(" + command.getFullName() + "):\n" + command.getCommandText());
		}
		
		// The command text is passed through unchanged apart from the byte conversion; no
		// substitution is applied.
		return Utils.toBytes(command.getCommandText());
	}
	
	@Override
	protected String getInterfaceName() {
		return INTERFACE_NAME;
	}
	
}
