/*
 * Builds the text requests that the out-of-process handler sends for WMI queries written in WQL.
 * The connect request has two forms, chosen by the connection's winAuth property: Windows
 * authentication, or username and password. The disconnect request uses the same state identifier
 * as the connect request. The query body is the command text. Every template is prefixed with the
 * interface name passed to the constructor. The state identifier adds the connection's WMI
 * namespace to the base handler's identifier.
 */
package com.raldaro.adk.runtime.collector.oop;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.util.log.Log;

import java.text.MessageFormat;

/**
 * Out-of-process collector handler for WMI queries written in WQL.
 */

public class WMIWQLOopCollector extends OutOfProcessCollectorHandler {
    public static final String WINDOWS_WMI_WQL_INTERFACE_NAME = "WindowsWMIWQL";
    private static final Log log = new Log(WMIWQLOopCollector.class);
    /** common text prefix to all requests (command/connection) for this collector */  
    private final String INTERFACE_NAME;
    //pre-built connection strings are stored and use format replacement ({0}) with appropriate parameters when necessary. 
    private final String WIN_AUTH_CONNECT_STRING;
    /**
     * Placeholders are {0} state identifier, {1} address, {2} namespace, {3} username and {4}
     * password; the Windows-authentication form ends after {2}.
     */
    private final String CONNECT_STRING;
    private final String DISCONNECT_STRING;
    

    
    public WMIWQLOopCollector(String interfaceName, Factory factory) {
        super(factory);
        this.INTERFACE_NAME = interfaceName;
        WIN_AUTH_CONNECT_STRING = INTERFACE_NAME + "/Connect?stateIdentifier={0}&servername={1}&namespace={2}&" +
        		"winauth=true";
        CONNECT_STRING = INTERFACE_NAME + "/Connect?stateIdentifier={0}&servername={1}&namespace={2}&winauth=false&" +
        		"username={3}&password={4}";
        DISCONNECT_STRING = INTERFACE_NAME + "/Disconnect?stateIdentifier={0}";
    }


    @Override
    protected String getConnectRequest(Connection connection) {
        // parseBoolean gives true only for "true" in any letter case, so a missing or different
        // winAuth value selects the username and password form.
        boolean winAuth = Boolean.parseBoolean(connection.getProperty("winAuth"));
        String connectRequest = null;
        
        if (winAuth) {
            connectRequest = MessageFormat.format(WIN_AUTH_CONNECT_STRING, 
                    getStateIdentifier(connection),
                    connection.getProperty("address"),
                    connection.getProperty("namespace"));
        } else {
            // The password slot receives the value returned by getEncryptedProperty, with no
            // further change in this class.
            connectRequest = MessageFormat.format(CONNECT_STRING, 
                    getStateIdentifier(connection),
                    connection.getProperty("address"),
                    connection.getProperty("namespace"),
                    connection.getProperty("username"),
                    connection.getEncryptedProperty("password"));
        }
         
        return connectRequest;
    }


    @Override
    protected String getDisconnectRequest(Connection connection) {
        // Uses the same state identifier as the connect request, so both requests name the same
        // state.
        return MessageFormat.format(DISCONNECT_STRING, getStateIdentifier(connection));
    }

    @Override
    protected byte[] getQuery(Command command) throws ADKException {
        // The guard avoids building the trace string when trace logging is off.
        if (log.isTrace()) {
            log.trace("getQuery(" + command.getFullName() + "):\n" + command.getCommandText());
        }
        
        return Utils.toBytes(command.getCommandText());
    }


    @Override
    protected String getInterfaceName() {
        return INTERFACE_NAME;
    }

    /**
     * Extends the identifier of {@link OutOfProcessCollectorHandler#getStateIdentifier(Connection)}
     * with the WMI namespace of the connection.
     */
    @Override
    protected String getStateIdentifier(Connection connection) {
        // For a base identifier X and namespace root\cimv2 this gives X,root\cimv2, so two
        // connections with equal base identifiers but different namespaces get different
        // identifiers.
        return super.getStateIdentifier(connection) + "," + connection.getProperty("namespace");
    }
    
}
