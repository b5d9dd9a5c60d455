/*
 * Exposes the thread service's settings, each read from a named configuration property with a
 * class constant passed as its default, and ties this definition to ThreadService through the
 * superclass constructor.
 */
package com.raldaro.adk.runtime.service.concurrency;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.runtime.service.ServiceDefinition;

public class ThreadServiceDefinition extends ServiceDefinition {

    public static final int DEFAULT_CORE_THREADS = 5;
    public static final long DEFAULT_KEEP_ALIVE_TIME = 60000L;
    public static final long DEFAULT_IDLE_WAIT_PERIOD = 10000L;


    public ThreadServiceDefinition(DefinitionProvider provider) throws ADKException {
        super(provider, ThreadService.class);
    }

    public int getMinThreads() {
        // The minimum thread count is read from the "coreThreads" property, not from a key named
        // after this method.
        return getIntPropertyValue("coreThreads", DEFAULT_CORE_THREADS);
    }

    public long getKeepAliveTime() {
        // The keep-alive time is stored under the "maximumIdleTime" key.
        return getLongPropertyValue("maximumIdleTime", DEFAULT_KEEP_ALIVE_TIME);
    }

    public long getIdleWaitPeriod() {
        return getLongPropertyValue("idleSleepTime", DEFAULT_IDLE_WAIT_PERIOD);
    }
}
