/*
 * Delayed, medium-priority job that asks its owner to return to the available state after the
 * given delay; an outage cancels it.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.runtime.service.concurrency.JobPriority;

class ReconnectJob extends MonitoredEntityJob {
    public ReconnectJob(JobOwner jobOwner, long pTimeTilRun) {
        super(jobOwner, MonitoredEntity.JobDurability.CANCELLED_BY_OUTAGE, JobPriority.MEDIUM, pTimeTilRun);
    }

    @Override
    public void doJob() {
        getJobOwner().putIntoAvailableState();
    }
}
