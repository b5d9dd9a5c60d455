package com.raldaro.adk.runtime.collector.oracle;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.ConnectionException;
import com.raldaro.adk.runtime.collector.ConnectionState;
import com.raldaro.adk.runtime.collector.InvalidCredentialsException;
import com.raldaro.adk.runtime.collector.JavaCollector;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.security.Encryptor;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPTZ;

/**
 * ADK Collector for an Oracle server
 * 
 */
public class OracleCollector extends JavaCollector {

    private static final Log log = new Log(OracleCollector.class);
    /**
     * Kept for the UPDATE_RAC_CONNECTION command, which needs the agent to look up and create
     * monitored entities.
     */
    private Agent agent;

    public OracleCollector(ConfigurationStore configurationStore, Agent pAgent) throws ADKException {
        super(configurationStore, pAgent, "OracleCollector");
        agent = pAgent;
    }

    @Override
    protected void doStart() throws ADKException {
        // Fails start with an ADKException when the Oracle JDBC driver class cannot be loaded.
        // reload only logs the same failure.
        super.doStart();
        try {
            // Attempt to load the Oracle jdbc driver to determine
            // if jar is available
            Class.forName("oracle.jdbc.OracleDriver");
        } catch (ClassNotFoundException e) {
            throw new ADKException("Could not load Oracle driver", e);
        }
    }

    @Override
    public void connect(Connection connection) throws ConnectionException {
        super.connect(connection);

        // Build the parameters and construct the connection string.
        // Attempts to connect using a SERVICE_NAME and if the service
        // is unknown will attempt to connect using a SID.
        String username = connection.getProperty("username");
        // A decrypt failure aborts connect with a ConnectionException before any JDBC attempt.
        String password = "";

        try {
            password = Encryptor.getInstance().decrypt(connection.getProperty("password"));
        } catch (ADKException adkException) {
            log.error("Decrypt password error. ", adkException);
            throw new ConnectionException("Decrypt password error. ", adkException);
        }

        Properties props = new Properties();
        props.put("user", username);
        props.put("password", password);

        connectToOracle(connection, props);

    }

    /**
     * Attempt to connect to an Oracle database using a SERVICE_NAME parameter.
     * If that fails with an ORA-12514 error (listener does not currently know
     * of service requested in connect descriptor), then try to connect using a
     * SID parameter.
     * 
     * @param connection
     * @param props
     * @throws ConnectionException
     *             when we get another type of Oracle connection error.
     */
    private void connectToOracle(Connection connection, Properties props) throws ConnectionException {
        String host = connection.getProperty("host");
        String port = connection.getProperty("port");
        String service_name = connection.getProperty("service_name");
        String instance_name = connection.getProperty("instance_name");
        
        // Example: host db1, port 1521, service orcl gives
        // jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=db1)(PORT=1521))(CONNECT_DATA=(SERVER=DEDICATED)(SERVICE_NAME=orcl))).
        String url = "jdbc:oracle:thin:@(" + "DESCRIPTION=(" + "ADDRESS=(" +
                     "PROTOCOL=TCP)" + "(HOST=" + host + ")" + 
                     "(PORT=" + port + "))" + "(CONNECT_DATA=(" +
                     "SERVER=DEDICATED)";

        // service_name is optional
        if (!Strings.isNullOrEmpty(service_name )) {
            url = url + "(SERVICE_NAME="+ service_name + ")";
        }
        // instance_name is optional
        if (!Strings.isNullOrEmpty(instance_name)){
            url = url + "(INSTANCE_NAME=" + instance_name + ")";
        }
        
        // Closes CONNECT_DATA and then DESCRIPTION, so it must follow both optional parts.
        url = url + "))";

        try {
            java.sql.Connection conn = DriverManager.getConnection(url, props);
            // The JDBC connection is stored as the context. getOracleConnection reads it back for
            // execute and disconnect.
            connection.setContext(conn);
        } catch (SQLException e) {
            // Attempt to handle ORA-12514 error by switching to using SID instead of
            // SERVICE_NAME in the connection string
            if (e.getErrorCode() == OracleErrorCodes.UNKNOW_SERVICE_NAME) {
                // The retry uses the same descriptor, but the service_name property value goes
                // into SID instead of SERVICE_NAME.
                url = "jdbc:oracle:thin:@(" + "DESCRIPTION=(" + "ADDRESS=(" +
                      "PROTOCOL=TCP)" + "(HOST=" + host + ")" + "(PORT=" +
                      port + "))" + "(CONNECT_DATA=(" + "SERVER=DEDICATED)";
                if (!Strings.isNullOrEmpty(service_name)) {
                    url = url + "(SID="+ service_name + ")";
                }

                if (!Strings.isNullOrEmpty(instance_name)) {
                    url = url + "(INSTANCE_NAME=" + instance_name + ")";
                }
                url = url + "))";
                try {
                    java.sql.Connection conn = DriverManager.getConnection(url, props);
                    connection.setContext(conn);
                } catch (SQLException e1) {
                    // Invalid or expired credentials on the SID attempt
                    if ((e1.getErrorCode() == OracleErrorCodes.INVALID_CREDENTIALS) 
                            || (e1.getErrorCode() == OracleErrorCodes.PASSWORD_EXPIRED)) {
                        // Credential failures get a distinct exception type from other connection
                        // errors, on both attempts.
                        throw new InvalidCredentialsException(e1.getErrorCode(), e1.getMessage());
                    }
                    throw new ConnectionException(e1.getErrorCode(), e1.getMessage());
                }
            } else if ((e.getErrorCode() == OracleErrorCodes.INVALID_CREDENTIALS) 
                        || (e.getErrorCode() == OracleErrorCodes.PASSWORD_EXPIRED)) {
                // Invalid or expired credentials
                throw new InvalidCredentialsException(e.getErrorCode(), e.getMessage());
            } else {
                // Handle any other type of Oracle connection error
                throw new ConnectionException(e.getErrorCode(), e.getMessage());
            }

        }

    }

    @Override
    public void disconnect(Connection connection) throws ConnectionException {
        // The base disconnect runs first. A failure to close the JDBC connection is rethrown as a
        // ConnectionException.
        super.disconnect(connection);

        java.sql.Connection conn = getOracleConnection(connection);
        if (null != conn) {
            try {
                conn.close();
            } catch (SQLException e) {
                throw new ConnectionException("Could not close connection." + e.getMessage(), e);
            }
        }
    }

    private java.sql.Connection getOracleConnection(Connection connection) {
        java.sql.Connection result = null;

        Object context = connection.getContext();
        // Returns null when there is no context or it is not a JDBC connection.
        if (context != null && context instanceof java.sql.Connection) {
            result = (java.sql.Connection) context;
        }

        return result;
    }

    @Override
    public void execute(Connection connection, Command command, long overridingTimeStamp) throws ADKException {

        // This command text never reaches JDBC. It runs with the current time, not
        // overridingTimeStamp.
        if (command.getCommandText().equals("UPDATE_RAC_CONNECTION")) {
            new UpdateRACConnection().execute(command, agent, System.currentTimeMillis());
            return;
        }
        
        // Execute a simple query against an Oracle server instance
        try {
            int numCols = command.getColumnCount();

            java.sql.Connection conn = getOracleConnection(connection);
            PreparedStatement stmt = conn.prepareStatement(command.getCommandText());

            // Milliseconds are truncated to seconds: 1500 ms gives 1 s. Values under 1000 give 0,
            // so no query timeout is set.
            int timeout = (int) (command.getTimeout() / 1000);
            if (timeout > 0) {
                stmt.setQueryTimeout(timeout);
            }

            try {
                stmt.execute();
                ResultSet result = stmt.getResultSet();
                try {
                    // JDBC columns are 1-based and command columns are 0-based. Only
                    // getColumnCount columns are read from each row.
                    while (result.next()) {
                        for (int i = 0; i < numCols; i++) {

                            Object obj = result.getObject(i + 1);
                            // Oracle TIMESTAMP and TIMESTAMPTZ values are stored as
                            // java.sql.Timestamp rather than driver-specific objects.
                            if (obj instanceof TIMESTAMPTZ || obj instanceof TIMESTAMP) {
                                command.getColumn(i).addValue(result.getTimestamp(i + 1));
                            } else {
                                command.getColumn(i).addValue(obj);
                            }
                        }
                    }

                    // The command is marked valid only after every row has been read.
                    command.setValid(true);

                } finally {
                    result.close();
                }
            } finally {
                stmt.close();
            }

        } catch (SQLException e) {
            log.error("OracleCollector execute failure for command: " + command.getName(), e);
            // A killed session is checked first. It switches the connection to manual reconnect,
            // raises error 28 and returns, leaving the command's valid flag and error fields
            // untouched.
            if (sessionHasBeenKill(e)) {
                connection.setState(ConnectionState.DISCONNECTED_RECONNECT_MANUALLY);
                connection.raiseError(OracleErrorCodes.KILLED_SESSION, e.getMessage());
                return;
            }
            // We need to check if the exception is a connection exception
            if (isConnectionError(e)  && (!connection.isInErrorState())) {
                connection.raiseError(e.getErrorCode(), e.getMessage());
            }

            // Every other SQL failure marks the command invalid with the driver's error code and
            // message.
            command.setValid(false);
            command.setErrorCode(e.getErrorCode());
            command.setErrorText(e.getMessage());
        }
    }

    /**
     * Check whether the error code is one of the known connection error codes.
     * If yes, this is considered as a connection problem.
     * 
     * @param e
     *            the SQLException
     * @return true if the SQLException is coming from a connection problem.
     */
    private boolean isConnectionError(SQLException e) {
        // The int error code is boxed to Integer for the List lookup.
        if (OracleErrorCodes.CONNECTION_ERROR_CODES.contains(e.getErrorCode())) {
         return true;
     }
        
        return false;
    }
    
    /**
     * Check whether the exception reports a killed DB session.
     * 
     * This is the case if the return error code is ORA-0028.
     * 
     * @param e
     *            the SQLException thrown
     * @return true if the error code matches a killed DB session.
     */
    private boolean sessionHasBeenKill(SQLException e) {

        if (e.getErrorCode() == OracleErrorCodes.KILLED_SESSION) {
            
            return true;
        }

        return false;

    }

    @Override
    public void reload() {
        // Unlike doStart, a missing driver is only logged here.
        try {
            // Attempt to load the Oracle jdbc driver to determine
            // if jar is available
            Class.forName("oracle.jdbc.OracleDriver");
        } catch (ClassNotFoundException e) {
            log.error("Could not load Oracle driver", e);
        }
    }
}
