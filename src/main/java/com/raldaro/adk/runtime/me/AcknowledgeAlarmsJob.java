/*
 * Queues an acknowledgement so the job owner applies it to its alarms on a job thread. The job
 * runs at medium priority and survives outages. Its override below also keeps it from being
 * cancelled when the entity is disabled.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.configuration.Acknowledgement;
import com.raldaro.adk.runtime.service.concurrency.JobPriority;

public class AcknowledgeAlarmsJob extends MonitoredEntityJob
{

	private final Acknowledgement acknowledgement;


	public AcknowledgeAlarmsJob( JobOwner jobOwner, Acknowledgement acknowledgement )
	{
		super(jobOwner, MonitoredEntity.JobDurability.SURVIVES_OUTAGE, JobPriority.MEDIUM);
		this.acknowledgement = acknowledgement;
	}


	@Override
	protected void doJob()
	{
		getJobOwner().acknowledgeAlarms(acknowledgement);
	}


	@Override
	public boolean isCancelledByDisablement()
	{
		// acknowledgements are still processed while the entity is disabled
		return false;
	}

}
