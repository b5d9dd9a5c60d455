/*
 * Runs the owner's expiration check as a medium-priority job that an outage cancels.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.runtime.service.concurrency.JobPriority;
import com.raldaro.adk.util.log.Log;

/**
 * Asks the job owner to check for and handle expired data.
 */
class CheckExpirationsJob extends MonitoredEntityJob
{


	private static final Log log = new Log(CheckExpirationsJob.class);
	

	public CheckExpirationsJob( JobOwner jobOwner )
	{
		// The 10000 is passed as the time until the job can run. The debug line reports the
		// remaining wait measured against the current clock.
		super(jobOwner, MonitoredEntity.JobDurability.CANCELLED_BY_OUTAGE, JobPriority.MEDIUM, 10000);
		
		if ( log.isDebug() ) log.debug(getJobOwner() + " CheckExpiredStuffJob(" + getTimeUntilJobCanRun(System.currentTimeMillis()) + ")" );
	}


	@Override
	public void doJob()
	{
		getJobOwner().checkExpirations();
	}
}
