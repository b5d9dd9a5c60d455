package com.raldaro.adk.runtime.collector.oop;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.ConnectionException;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

import java.text.MessageFormat;

/**
 * A "generic" OOP collector whose connect and disconnect requests are
 * built from templates defined in the connection's properties.
 */

public class GenericOOPCollectorHandler extends OutOfProcessCollectorHandler {

    private static final Log log = new Log(GenericOOPCollectorHandler.class);

    /**
     * A string used to formulate the disconnect request when no disconnect template is defined.
     */
    public static final String DISCONNECT_STRING = "/Disconnect?stateIdentifier={0}";

    /*=======================================================================*
     * Constructors
     *========================================================================*/
	public GenericOOPCollectorHandler(Factory pFactory, String pName, Connection pConnection) throws ConnectionException{
		// connectTemplate is required and checked here, so a missing property fails at
		// construction rather than at connect time.
		super(pFactory);
		name = pName;		

		// Get the two connection-related parameters from the saved properties.
		connectTemplate = pConnection.getProperty("connectTemplate");
		if (connectTemplate == null) {
			throw new ConnectionException("Connection "
									+ pConnection.getName()
									+ " must define a property named "
									+ "connectTemplate");
		}
		// May be null or empty; getDisconnectRequest then falls back to DISCONNECT_STRING.
		disconnectTemplate = pConnection.getProperty("disconnectTemplate");

	}

	
	/*=======================================================================*
	 * Interface methods
	 *========================================================================*/
	
	@Override
	protected String getConnectRequest(Connection pConnection) throws ADKException {
		if (log.isDebug()) {
			log.debug(this + ".");
		}
		return formatRequest(
							"/Connect",
							connectTemplate,
							pConnection,
							"connect");

	}
	@Override
	protected String getDisconnectRequest(Connection pConnection)
												throws ADKException{
		// If this interface has no disconnectTemplate, we just use
		// DISCONNECT_STRING. It reads:
		//		"/Disconnect?stateIdentifier={0}"
		if (Strings.isNullOrEmpty(disconnectTemplate)) {
			// Fallback gives "<name>/Disconnect?stateIdentifier=<entity>", using the monitored
			// entity name like formatRequest does, with no further parameters.
			return MessageFormat.format(
					getInterfaceName()
												+ DISCONNECT_STRING,
					pConnection.getMonitoredEntityName());
		}

		// Otherwise, we look up the parameters defined. The first parameter
		// is always handled the same way - we use the monitored entity
		// name as the stateIdentifier parameter -	but the remaining
		// parameters are assumed to be properties contained in pConnection
		return formatRequest(
						"/Disconnect",
						disconnectTemplate,
						pConnection,
						"disconnect");
	}
	
	@Override
	protected String getInterfaceName(){
		return name;
	}


	@Override
	protected byte[] getQuery(Command pCommand) throws ADKException {
			return Utils.toBytes(pCommand.getCommandText());
	}


   /*=========================================================================
     * Helper methods
     *========================================================================*/
	/**
	 * Builds a request from cmdTemplate using properties defined in pConnection.
	 * The first element of the comma-separated template is the query-string
	 * pattern appended after the state identifier; the remaining elements name
	 * the connection properties substituted for {1}, {2}, ... as per
	 * MessageFormat.format. The monitored entity name is substituted for {0}.
	 * For example, with
	 * 		connectTemplate=user={1}&pwd={2},user,pwd
	 * the connect request is
	 * 		"&lt;interface&gt;/Connect?stateIdentifier=&lt;entity&gt;&user=&lt;user&gt;&pwd=&lt;pwd&gt;"
	 */
	
	private String formatRequest(
						String cmdPrefix,
						String cmdTemplate,
						Connection pConnection,
						String errorContext)throws ADKException{
		// split drops trailing empty strings, so "a={1},x," yields two elements. Element 0 always
		// exists, even for an empty template.
		String requestParameters[] = cmdTemplate.split(",");
		// Index 0 takes the entity name and index n the nth named property, matching {0}..{n} in
		// the pattern.
		Object params[] = new String[requestParameters.length];
		params[0] = pConnection.getMonitoredEntityName();
		for (int paramNo = 1; paramNo < requestParameters.length; paramNo++) {
			String propertyName = requestParameters[paramNo];
			// Names are used exactly as split, so a space after a comma becomes part of the
			// property name.
			String property = pConnection.getProperty(propertyName);
			if (property == null) {
				throw new ADKException("Connection "
									+ pConnection.getName()
									+ " must have a property named '"
									+ propertyName
									+ "' to use in the "
									+ errorContext
									+ " request");
			}
			
			// Values are trimmed before substitution; names are not.
			params[paramNo] = property.trim();
		}
		
		// The "&" is always appended, so an empty pattern leaves a trailing "&". Example: name
		// "Svc", entity "E1", template "user={1}&pwd={2},user,pwd" with user "u" and pwd "p" give
		// "Svc/Connect?stateIdentifier=E1&user=u&pwd=p". MessageFormat treats single quotes in the
		// pattern as quoting.
		return  MessageFormat.format(
					getInterfaceName()
					+ cmdPrefix
					+ "?stateIdentifier={0}" + "&"
					+ requestParameters[0],
				  params);

	}


	@Override
	public String toString() {
		return "GenericOOPCollectorHandler(" + name + ")";
	}
	

	/*=========================================================================
	 * Fields
	 *========================================================================*/
	 private String name;
	 private String connectTemplate;
	 private String disconnectTemplate;
}
