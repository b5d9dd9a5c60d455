/*
 * Supplies request strings for the out-of-process Windows registry handler. The connect request
 * takes a Windows-authentication form or a username-and-password form, chosen by the winAuth
 * property. The class also provides a disconnect request and passes the command text through as
 * the query bytes. Unlike the WMI handler, the interface name is fixed and the templates are
 * public constants. They carry no namespace, and the base handler's state identifier is used
 * unchanged.
 */
package com.raldaro.adk.runtime.collector.oop;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.util.log.Log;

import java.text.MessageFormat;

public class WinRegistryOopCollector extends OutOfProcessCollectorHandler {

    public static final String INTERFACE_NAME = "WindowsRegistryConnection";
    public static final String WIN_AUTH_CONNECT_STRING = INTERFACE_NAME + "/Connect?stateIdentifier={0}&servername={1}&" +
    "winauth=true";
    /**
     * Placeholders are {0} state identifier, {1} address, {2} username and {3} password.
     */
    public static final String CONNECT_STRING = INTERFACE_NAME + "/Connect?stateIdentifier={0}&servername={1}&winauth=false&" +
    "username={2}&password={3}";
    public static final String DISCONNECT_STRING = INTERFACE_NAME + "/Disconnect?stateIdentifier={0}";
    
    private static final Log log = new Log(WinRegistryOopCollector.class);

    public WinRegistryOopCollector(Factory factory) {
        super(factory);
    }

    @Override
    protected String getConnectRequest(Connection connection) {
        // Any winAuth value other than a case-insensitive "true", including a missing one, selects
        // the credential form.
        boolean winAuth = Boolean.parseBoolean(connection.getProperty("winAuth"));
        String connectRequest = null;
        if (winAuth) {
            connectRequest = MessageFormat.format(WIN_AUTH_CONNECT_STRING, 
                    getStateIdentifier(connection),
                    connection.getProperty("address"));
        } else {
            connectRequest = MessageFormat.format(CONNECT_STRING, 
                    getStateIdentifier(connection),
                    connection.getProperty("address"),
                    connection.getProperty("username"),
                    connection.getEncryptedProperty("password"));
        }
         
        return connectRequest;
    }

    @Override
    protected String getDisconnectRequest(Connection connection) {
        // Matches the identifier used in the connect request, so the disconnect targets the same
        // state.
        return MessageFormat.format(DISCONNECT_STRING, getStateIdentifier(connection));
    }

    @Override
    protected byte[] getQuery(Command command) throws ADKException {
        if (log.isTrace()) {
            log.trace("getQuery(" + command.getFullName() + "):\n" + command.getCommandText());
        }
        
        return Utils.toBytes(command.getCommandText());
    }

    @Override
    protected String getInterfaceName() {
        return INTERFACE_NAME;
    }

}
