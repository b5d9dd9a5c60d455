/*
 * Medium-priority job that removes a procedure subscription from its owner. It handles state the
 * same way as the subscribe job: retried every five seconds while initialising, skipped once
 * destroyed.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.runtime.procedure.ProcedureSubscription;
import com.raldaro.adk.runtime.service.concurrency.JobPriority;

class UnsubscribeJob extends MonitoredEntityJob
{
    private final ProcedureSubscription procedureSubscription;

    public UnsubscribeJob(JobOwner jobOwner, ProcedureSubscription pProcedureSubscription) {
        super(jobOwner, MonitoredEntity.JobDurability.SURVIVES_OUTAGE, JobPriority.MEDIUM);
        this.procedureSubscription = pProcedureSubscription;
    }
    @Override
    public void doJob()
    {
    	MonitoredEntityState state = getJobOwner().getState();
    	if (state == MonitoredEntityState.INITIALISING)
    		requeueJob(System.currentTimeMillis() + 5000L);
    	else if (!state.isDestroyed())
    		getJobOwner().unsubscribe(procedureSubscription);
    }
    /*
     * Unsubscription jobs are not logged if the queue is full.
     */
    @Override
    public boolean isLoggedIfQueueFull() {
    	// Returning false keeps this job out of the log when the queue is full.
    	return false;
    }
}
