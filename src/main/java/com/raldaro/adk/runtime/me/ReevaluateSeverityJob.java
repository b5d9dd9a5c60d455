/*
 * Medium-priority job, kept across outages, that asks its owner to recompute overall severity as
 * of a timestamp fixed when the job is created.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.runtime.service.concurrency.JobPriority;

class ReevaluateSeverityJob extends MonitoredEntityJob {
    private final long timestamp;

    public ReevaluateSeverityJob(JobOwner jobOwner, long timestamp) {
        super(jobOwner, MonitoredEntity.JobDurability.SURVIVES_OUTAGE, JobPriority.MEDIUM);
        this.timestamp = timestamp;
    }

    @Override
    public void doJob() {
        getJobOwner().reevaluateOverallSeverity(timestamp);
    }
}
