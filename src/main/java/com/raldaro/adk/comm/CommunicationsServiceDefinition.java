/*
 * Reads the communications service's settings from a definition provider, with each getter passing
 * its argument as the fallback for the base-class property lookup. getPort also checks the
 * configured port against a range and falls back to the default when it is out of range.
 */
package com.raldaro.adk.comm;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.runtime.service.ServiceDefinition;
import com.raldaro.adk.util.log.Log;

public class CommunicationsServiceDefinition extends ServiceDefinition
{
    /**
     * Shared logger, used only by getPort to report the result of its range check.
     */
    private final static Log log = new Log(CommunicationsServiceDefinition.class.getName());

    public CommunicationsServiceDefinition(DefinitionProvider provider) throws ADKException
    {
        super(provider, CommunicationsService.class);
    }

    public int getQueueSize(int defaultSubjectEventQueueSize)
    {
        return getIntPropertyValue("SubjectChangeEventQueueSize", defaultSubjectEventQueueSize);
    }

    public int getMaxActiveThreads(int defaultSubjectEventMaxThreads)
    {
        return getIntPropertyValue("SubjectChangeEventQueueMaxThreads", defaultSubjectEventMaxThreads);
    }

    public String getCompatibilityVersion(String agentApiVersion)
    {
        return getStringPropertyValue("compatibilityVersion", agentApiVersion);
    }

    public long getWaitForCompatibilityTimeout(long defaultWaitForCompatibilityTimeout)
    {
        return getLongPropertyValue("waitForCompatibilityTimeout", defaultWaitForCompatibilityTimeout);
    }

    public long getCompatibilityDisconnectTime(long defaultWaitForCompatibilityDisconnect)
    {
        return getLongPropertyValue("waitForCompatibilityDisconnect", defaultWaitForCompatibilityDisconnect);
    }

    public long getKeepAliveSeconds(long defaultKeepAliveSeconds)
    {
        return getLongPropertyValue("keepAliveSeconds", defaultKeepAliveSeconds);
    }

    public int getPort(int minPort, int maxPort, int defaultCommsPort)
    {
        int port = getIntPropertyValue("port", defaultCommsPort);

        // Both bounds are exclusive. With minPort 1024 and maxPort 65535, the values 1024 and
        // 65535 are rejected and 1025 through 65534 are accepted.
        if (port > minPort && port < maxPort)
        {
            log.debug("Socket Communications Plugin port number changed to " + port);
        } else
        {
            // An out-of-range value is logged and replaced. The result is therefore either the
            // in-range configured port or defaultCommsPort, which is itself not range-checked.
            log.warn("Port number not in a valid range: [" + port + "] - defaulting to " + defaultCommsPort);
            port = defaultCommsPort;
        }
        return port;
    }

    public int getBlockSize(int defaultSendBlockSize)
    {
        // The block size comes from the property named mtu.
        return getIntPropertyValue("mtu", defaultSendBlockSize);
    }

    public String getAuthType()
    {
        // Unlike the other getters, this one supplies no default.
        return getStringPropertyValue("authenticationType");
    }

    public boolean isAuthenticationEnforced(boolean defaultAuthEnforced)
    {
        return getBooleanPropertyValue("enforceAuthentication", defaultAuthEnforced);
    }

}
