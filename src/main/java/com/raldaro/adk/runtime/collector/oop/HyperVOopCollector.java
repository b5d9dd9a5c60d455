package com.raldaro.adk.runtime.collector.oop;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.util.log.Log;

import java.text.MessageFormat;

/**
 * A class responsible for out-of-process collections of Hyper-V commands.
 */
public class HyperVOopCollector extends OutOfProcessCollectorHandler {

	/**
	 * A string template used to build the connection request for use with Windows authentication.
	 */
	private final String WIN_AUTH_CONNECT_STRING =
			INTERFACE_NAME + "/Connect?stateIdentifier={0}&servername={1}&namespace={2}&winauth=true";

	/**
	 * A string template used to build the connection request for use with username and password authentication.
	 */
	private final String CONNECT_STRING =
			INTERFACE_NAME + "/Connect?stateIdentifier={0}&servername={1}&namespace={2}&winauth=false&username={3}&password={4}";

	/**
	 * A string used to formulate the disconnect request.
	 */
	private final String DISCONNECT_STRING =
			INTERFACE_NAME + "/Disconnect?stateIdentifier={0}";

	/**
	 * The name of the application interface used by this OOP collector.
	 */
	public static final String INTERFACE_NAME = "HyperV";

	private static final Log log = new Log(HyperVOopCollector.class);

	/*=========================================================================
	 * Constructors
	 *========================================================================*/
	public HyperVOopCollector(Factory factory) {
		super(factory);
	}

	/*=========================================================================
	 * Overridden interface methods
	 *========================================================================*/
	@Override
	protected String getConnectRequest(Connection connection) {
		// parseBoolean is true only for "true" in any letter case; a missing or other value
		// selects username and password authentication.
		boolean winAuth = Boolean.parseBoolean(connection.getProperty("winAuth"));
		String connectRequest = null;

		if (winAuth) {
			// Connect string is formatted as follows:
			// "HyperV/Connect?stateIdentifier={0}&servername={1}&namespace={2}&winauth=true";
			// Using {@link MessageFormat}, we substitute (1) the stateIdentifier, (2) the server name,
			//  and (3) the namespace.
			connectRequest = MessageFormat.format(
					WIN_AUTH_CONNECT_STRING,
					getStateIdentifier(connection),
					connection.getProperty("address"),
					connection.getProperty("namespace"));
		} else {
			// Connect string is formatted as follows:
			// "HyperV/Connect?stateIdentifier={0}&servername={1}&namespace={2}&winauth=false&username={3}&password={4}";
			// Using {@link MessageFormat}, we substitute (1) the stateIdentifier, (2) the server name,
			//  (3) the namespace (4) the username, and (5) the password.
			connectRequest = MessageFormat.format(
					CONNECT_STRING,
					getStateIdentifier(connection),
					connection.getProperty("address"),
					connection.getProperty("namespace"),
					connection.getProperty("username"),
					connection.getEncryptedProperty("password"));
		}

		return connectRequest;
	}

	/*=========================================================================
	 * Overridden interface methods
	 *========================================================================*/
	@Override
	protected String getDisconnectRequest(Connection connection) {
		// Calls the overridden getStateIdentifier, so the namespace suffix is included here just
		// as in the connect request.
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

		// The command text is passed through unchanged apart from the byte conversion.
		return Utils.toBytes(command.getCommandText());
	}

	@Override
	protected String getInterfaceName() {
		return INTERFACE_NAME;
	}


	/**
	 * Appends the namespace after a comma, e.g. base "host1" and namespace "ns1" give "host1,ns1",
	 * so connections differing only in namespace get distinct identifiers. A missing namespace
	 * appends "null".
	 */
	@Override
	protected String getStateIdentifier(Connection connection) {
		return super.getStateIdentifier(connection)
						+ ","
						+ connection.getProperty("namespace");
	}
}
