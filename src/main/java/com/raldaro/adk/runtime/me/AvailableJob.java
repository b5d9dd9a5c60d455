/*
 * Asks the job owner to make the entity available. It runs at low priority and an outage cancels
 * it.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.runtime.service.concurrency.JobPriority;

class AvailableJob extends MonitoredEntityJob
{

	
	public AvailableJob( JobOwner jobOwner )
	{
		super(jobOwner, MonitoredEntity.JobDurability.CANCELLED_BY_OUTAGE, JobPriority.LOW);
	}


	@Override
	public void doJob()
	{
		getJobOwner().makeAvailable();
	}

}
