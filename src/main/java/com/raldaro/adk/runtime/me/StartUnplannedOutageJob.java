/*
 * High-priority job that starts an outage on its owner, using the reason captured at construction;
 * its durability lets it survive an outage.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.runtime.service.concurrency.JobPriority;

/**
 * Starts an unplanned monitored entity outage.
 * 
 * @see MonitoredEntityJob
 *
 */
public class StartUnplannedOutageJob extends MonitoredEntityJob
{
    /**
     * Kept as given and handed unchanged to doStartOutage when the job runs.
     */
    private final String reason;

    public StartUnplannedOutageJob(JobOwner jobOwner, String pReason)
    {
        super(jobOwner, MonitoredEntity.JobDurability.SURVIVES_OUTAGE, JobPriority.HIGH);
        reason = pReason;
    }

    @Override
    protected void doJob()
    {
        getJobOwner().doStartOutage(reason);
    }
}
