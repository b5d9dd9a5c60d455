/*
 * High-priority job that applies a component transaction, through its owner, to the child at the
 * given definition path. It survives an outage and holds both values unchanged until it runs.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.configuration.component.ComponentTransaction;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.runtime.service.concurrency.JobPriority;

class UpdateChildJob extends MonitoredEntityJob
{
    private final DefinitionPath childPath;
    private final ComponentTransaction componentTransaction;

    public UpdateChildJob(JobOwner jobOwner, DefinitionPath pChildPath, ComponentTransaction pComponentTransaction) {
        super(jobOwner, MonitoredEntity.JobDurability.SURVIVES_OUTAGE, JobPriority.HIGH);
        this.childPath = pChildPath;
        this.componentTransaction = pComponentTransaction;
    }

    @Override
    public void doJob()
    {
        getJobOwner().updateChild(childPath, componentTransaction);
    }
}
