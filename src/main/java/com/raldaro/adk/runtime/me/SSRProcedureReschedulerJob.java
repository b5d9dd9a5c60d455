/*
 * Queued job that asks its owner to update its SSR procedures; it is built with medium priority
 * and is cancelled by an outage.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.runtime.service.concurrency.JobPriority;

/**
 * Monitored Entity Job to reschedule SSR Procedure executions.
 * 
 * 
 */
public class SSRProcedureReschedulerJob extends MonitoredEntityJob
{
    public SSRProcedureReschedulerJob(JobOwner jobOwner) {
        super(jobOwner, MonitoredEntity.JobDurability.CANCELLED_BY_OUTAGE, JobPriority.MEDIUM);
    }
    @Override
	protected void doJob() {
        getJobOwner().updateSSRProcedures();
	}
}
