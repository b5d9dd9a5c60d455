/*
 * Highest-priority job that stops its owner with the stop type and message flag given at
 * construction; its durability survives both outage and destruction.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.runtime.service.concurrency.JobPriority;

class StopJob extends MonitoredEntityJob
{
    private final MonitoredEntity.MEStopType meStopType;
    private final boolean sendMessage;

    public StopJob(JobOwner jobOwner, MonitoredEntity.MEStopType pMEStopType, boolean pSendMessage) {
        super(jobOwner, MonitoredEntity.JobDurability.SURVIVES_OUTAGE_AND_DESTRUCTION, JobPriority.HIGHEST);
        this.meStopType = pMEStopType;
        this.sendMessage = pSendMessage;
    }
    @Override
    public void doJob()
    {
        getJobOwner().stop(meStopType, sendMessage);
    }
    /**
     * Returning false means disabling the entity does not cancel a pending stop.
     */
    @Override
    public boolean isCancelledByDisablement() {
        return false;
    }
}
