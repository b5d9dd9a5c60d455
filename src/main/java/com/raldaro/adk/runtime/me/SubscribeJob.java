/*
 * Medium-priority job that subscribes a procedure subscription on its owner. It retries every five
 * seconds while the owner is initialising and does nothing once the owner is destroyed.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.runtime.procedure.ProcedureSubscription;
import com.raldaro.adk.runtime.service.concurrency.JobPriority;

class SubscribeJob extends MonitoredEntityJob
{
    private final ProcedureSubscription procedureSubscription;

    public SubscribeJob(JobOwner jobOwner, ProcedureSubscription pProcedureSubscription) {
        super(jobOwner, MonitoredEntity.JobDurability.SURVIVES_OUTAGE, JobPriority.MEDIUM);
        this.procedureSubscription = pProcedureSubscription;
    }
    @Override
    public void doJob() {
    	final MonitoredEntityState state = getJobOwner().getState();
    	// While initialising, the job is requeued 5,000 ms from now instead of running; any other
    	// state that is not destroyed goes on to subscribe.
    	if (state == MonitoredEntityState.INITIALISING)
    		requeueJob(System.currentTimeMillis() + 5000L);
    	else if (!state.isDestroyed())
    	    getJobOwner().subscribe(procedureSubscription);
    }
    /*
     * Subscription jobs are not logged if the queue is full.
     */
    @Override
    public boolean isLoggedIfQueueFull() {
    	return false;
    }
	public boolean isForProcedureSubscription(
			ProcedureSubscription pProcedureSubscription) {
		// Matches only a non-null argument that equals the held subscription and also has an equal
		// subject; the subject check applies on top of equals.
		return (pProcedureSubscription != null && pProcedureSubscription.equals(procedureSubscription) && pProcedureSubscription.getSubject().equals(procedureSubscription.getSubject()));
	}
}
