/*
 * Removes the child at the given path through the job owner. Like AddChildJob, it runs at high
 * priority and survives outages.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.runtime.service.concurrency.JobPriority;

class DeleteChildJob extends MonitoredEntityJob
{

	private final DefinitionPath childPath;


	public DeleteChildJob( JobOwner jobOwner, DefinitionPath pChildPath )
	{
		super(jobOwner, MonitoredEntity.JobDurability.SURVIVES_OUTAGE, JobPriority.HIGH);

		this.childPath = pChildPath;
	}


	@Override
	public void doJob()
	{
		getJobOwner().deleteChild(childPath);
	}

}
