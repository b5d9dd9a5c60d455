package com.raldaro.adk.runtime.collector.oop;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.util.log.Log;

import java.text.MessageFormat;

/**
 * Out-of-process collector for the OracleConnection interface. Every connect request carries
 * username, password and datasource; there is no Windows-authentication form.
 */
public class OracleOopCollector extends OutOfProcessCollectorHandler {
    /**
     * The name of the application interface used by this OOP collector
     */
    public static final String INTERFACE_NAME = "OracleConnection";

    /**
     * A string used to formulate the connect request.
     */
    public static final String CONNECT_STRING =
            INTERFACE_NAME + "/Connect?stateIdentifier={0}&username={1}&password={2}&datasource={3}";

    /**
     * A string used to formulate the disconnect request.
     */
    public static final String DISCONNECT_STRING =
            INTERFACE_NAME + "/Disconnect?stateIdentifier={0}";

    private static final Log log = new Log(TSQLOopCollector.class);

    public OracleOopCollector(Factory factory) {
        super(factory);
    }

    @Override
    protected String getConnectRequest(Connection connection) {
        // Connect string is formatted as follows:
        // OracleConnection/Connect?stateIdentifier={0}&username={1}&password={2}&datasource={3}
        // Using MessageFormat we substitute (1) the state identifier, (2) the username, (3) the password,
        // and (4) the datasource.

        String connectString = MessageFormat.format(
                CONNECT_STRING, getStateIdentifier(connection),
                connection.getProperty("username"),
                connection.getEncryptedProperty("password"),
                connection.getProperty("datasource"));

        if (log.isDebug()) {
            // The connect string carries the password, so it is not logged
            log.debug("getConnectRequest(" + connection + ") returned a connect request");
        }

        return connectString;
    }

    @Override
    protected String getDisconnectRequest(Connection connection) {
        // Uses the same getStateIdentifier value as the connect request, so both name the same
        // state.
        return MessageFormat.format(
                DISCONNECT_STRING,
                getStateIdentifier(connection));
    }

    @Override
    protected String getInterfaceName() {
        return INTERFACE_NAME;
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
}
