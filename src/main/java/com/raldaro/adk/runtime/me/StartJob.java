/*
 * High-priority job that puts its owner into the available state once timeUntilCanRun has passed;
 * its durability lets it survive an outage.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.runtime.service.concurrency.JobPriority;

class StartJob extends MonitoredEntityJob
{
    public StartJob(JobOwner jobOwner, long timeUntilCanRun) {
        super(jobOwner, MonitoredEntity.JobDurability.SURVIVES_OUTAGE, JobPriority.HIGH, timeUntilCanRun);
    }

    @Override
    public void doJob()
    {
        getJobOwner().putIntoAvailableState();
    }
}
