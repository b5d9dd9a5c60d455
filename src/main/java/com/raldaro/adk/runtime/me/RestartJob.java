/*
 * Highest-priority job, kept across outages, that restarts its owner when it runs.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.runtime.service.concurrency.JobPriority;

class RestartJob extends MonitoredEntityJob {
    public RestartJob(JobOwner jobOwner) {
        super(jobOwner, MonitoredEntity.JobDurability.SURVIVES_OUTAGE, JobPriority.HIGHEST);
    }

    @Override
    public void doJob() {
        getJobOwner().restart();
    }
}
