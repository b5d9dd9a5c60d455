/*
 * High-priority job that passes a component transaction to its owner's updateConfig; its
 * durability lets it survive an outage.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.configuration.component.ComponentTransaction;
import com.raldaro.adk.runtime.service.concurrency.JobPriority;

class UpdateConfigJob extends MonitoredEntityJob
{
    private final ComponentTransaction componentTransaction;

    public UpdateConfigJob(JobOwner jobOwner, ComponentTransaction pComponentTransaction) {
        super(jobOwner, MonitoredEntity.JobDurability.SURVIVES_OUTAGE, JobPriority.HIGH);
        this.componentTransaction = pComponentTransaction;
    }
    @Override
    public void doJob() {
        getJobOwner().updateConfig(componentTransaction);
    }

    /**
     * Returning false means disabling the entity does not cancel a pending configuration update.
     */
    @Override
    public boolean isCancelledByDisablement() {
        return false;
    }
}
