package com.raldaro.adk.runtime.service.concurrency;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.runtime.service.ServiceDefinition;

/**
 * Defines the schedule service.
 */
public class ScheduleServiceDefinition extends ServiceDefinition {

    /**
     * This is in milliseconds: 10000 is 10 seconds.
     */
    public static final int DEFAULT_IDLE_SLEEP = 10000;

    /**
     * -1 means the maximum was not configured.
     */
    public static final int DEFAULT_MAX_SCHEDULES = -1;

    public ScheduleServiceDefinition(final DefinitionProvider provider) throws ADKException {
        super(provider, ScheduleService.class);
    }

    /**
     * Get maximum number of schedules or -1 if not configured.
     */
    public int getMaximumSchedules() {
        // This is read from the "maximumSchedules" property, falling back to
        // DEFAULT_MAX_SCHEDULES.
        return getIntPropertyValue("maximumSchedules", DEFAULT_MAX_SCHEDULES);
    }

    /**
     * Get the amount of time to sleep when the scheduler is idle.
     *
     * @return the amount of time to sleep in milliseconds.
     */
    public int getIdleSleepTime() {
        // This is read from the "idleSleepTime" property in milliseconds, falling back to 10000.
        return getIntPropertyValue("idleSleepTime", DEFAULT_IDLE_SLEEP);
    }
    
}
