/*
 * Reads the SNMP service settings from the definition properties, one getter per key. Port,
 * version, community, timeout and retries pass a default to the property lookup. Host,
 * credentials, protocols, engine and context values pass none.
 */
package com.raldaro.adk.runtime.service.snmp;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.runtime.service.ServiceDefinition;

/**
 * Property values for the snmp service
 *
 */

public class SnmpServiceDefinition extends ServiceDefinition {

    /**
     * 162 is the standard SNMP trap port.
     */
    public static final int DEFAULT_SNMP_PORT = 162;

    /**
     * Passed as the default for "snmp-timeout" in getTimeOut.
     */
    public static final int DEFAULT_TIMEOUT = 300000;
    public static final String DEFAULT_COMMUNITY = "public";

    /**
     * Constructor
     *
     * @param pDefinitionProvider DefinitionProvider
     * @throws ADKException If the definition cannot be created
     */
    public SnmpServiceDefinition(DefinitionProvider pDefinitionProvider) throws ADKException {
        super(pDefinitionProvider, SnmpService.class);
    }
    
    public String getHost() {
        return  getStringPropertyValue("snmp-host");
    }

    public int getPort() {
        return getIntPropertyValue("snmp-port", DEFAULT_SNMP_PORT);
    }

    public int getVersion() {
        // When "snmp-version" is not configured, version 1 is the value passed as the default.
        return getIntPropertyValue("snmp-version", 1);
    }

    public String getCommunity() {
        return getStringPropertyValue("snmp-community", DEFAULT_COMMUNITY );
    }

    public int getTimeOut() {
        return getIntPropertyValue("snmp-timeout", DEFAULT_TIMEOUT);
    }

    public int getRetries() {
        // Retries default to 0.
        return getIntPropertyValue("snmp-retries", 0);
    }

    public String getAuthProtocal() {
        // The key is looked up exactly as spelled, "auth-protocal", so configuration must use that
        // spelling.
        return getStringPropertyValue("auth-protocal");
    }

    public String getAuthPassword() {
        return getStringPropertyValue("auth-password");
    }

    public String getPrivProtocol() {
        return getStringPropertyValue("priv-protocol");
    }

    public String getPrivPassword() {
        return getStringPropertyValue("priv-password");
    }

    public String getUserName() {
        return getStringPropertyValue("user-name");
    }

    public String getEngineID() {
        return  getStringPropertyValue("engine-id");
    }

    public String getContextID() {
        return  getStringPropertyValue("context-id");
    }

    public String getContextName() {
        return  getStringPropertyValue("context-name");
    }
}
