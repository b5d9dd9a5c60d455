/*
 * Hands a child definition and its path to the job owner's addChild on a job thread. It is queued
 * at high priority and marked to survive outages, unlike the entity jobs that an outage cancels.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.runtime.service.concurrency.JobPriority;

class AddChildJob extends MonitoredEntityJob
{

	private final DefinitionPath childPath;
	private final Definition childDefinition;


	public AddChildJob( JobOwner jobOwner, Definition pChildDefinition, DefinitionPath pChildPath )
	{
		super(jobOwner, MonitoredEntity.JobDurability.SURVIVES_OUTAGE, JobPriority.HIGH);

		this.childDefinition = pChildDefinition;
		this.childPath = pChildPath;
	}


	@Override
	public void doJob()
	{
		getJobOwner().addChild(childDefinition, childPath);
	}

}
