/*
 * High-priority job, kept across outages, that tells its owner to resume monitoring when it runs.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.runtime.service.concurrency.JobPriority;

public class ResumeMonitoringJob extends MonitoredEntityJob {
    public ResumeMonitoringJob(JobOwner jobOwner) {
        super(jobOwner, MonitoredEntity.JobDurability.SURVIVES_OUTAGE, JobPriority.HIGH);
    }

    @Override
    protected void doJob() {
        getJobOwner().resumeMonitoring();
    }
}
