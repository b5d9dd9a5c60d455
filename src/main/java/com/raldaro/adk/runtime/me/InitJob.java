/*
 * Moves the job owner into its initialising state on a high-priority job that survives outages.
 * Its override means disablement does not cancel it. The first constructor also delays the start.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.runtime.service.concurrency.JobPriority;

class InitJob extends MonitoredEntityJob
{

	
	public InitJob( JobOwner jobOwner, long timeUntilCanStart )
	{
		super(jobOwner, MonitoredEntity.JobDurability.SURVIVES_OUTAGE, JobPriority.HIGH, timeUntilCanStart);
	}

	
	public InitJob( JobOwner jobOwner )
	{
		super(jobOwner, MonitoredEntity.JobDurability.SURVIVES_OUTAGE, JobPriority.HIGH);
	}



	@Override
	public void doJob()
	{
		getJobOwner().putIntoInitialisingState();
	}
	
	/**
	 * If we are disabled, we can continue running this job.
	 */
	@Override
	public boolean isCancelledByDisablement()
	{
		return false;
	}
}
