/*
 * Tells the job owner that a cluster host was created, as a medium-priority job that an outage
 * cancels.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.runtime.service.concurrency.JobPriority;

public class ClusterHostCreatedJob extends MonitoredEntityJob
{

	ClusterHostCreatedJob(JobOwner pJobOwner)
	{
		super(pJobOwner, MonitoredEntity.JobDurability.CANCELLED_BY_OUTAGE, JobPriority.MEDIUM);
	}


	@Override
	protected void doJob()
	{
		getJobOwner().clusterHostCreated();
	}
	
	
}
