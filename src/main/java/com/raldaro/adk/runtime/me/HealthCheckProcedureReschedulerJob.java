/*
 * Has the job owner update its health-check procedures, queued at medium priority and cancelled by
 * an outage.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.runtime.service.concurrency.JobPriority;

public class HealthCheckProcedureReschedulerJob extends MonitoredEntityJob
{

	public HealthCheckProcedureReschedulerJob(JobOwner jobOwner)
	{
		super(jobOwner, MonitoredEntity.JobDurability.CANCELLED_BY_OUTAGE, JobPriority.MEDIUM);
	}


	@Override
	protected void doJob()
	{
		getJobOwner().updateHealthCheckProcedures();
	}

}
