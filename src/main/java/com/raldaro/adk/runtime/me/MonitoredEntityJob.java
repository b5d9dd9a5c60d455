/*
 * Base for jobs bound to a job owner: it names each job after the owner and class and records its
 * durability. runJob calls the subclass's doJob only when the owner's state allows it. When the
 * owner is destroyed, every job is skipped except those with SURVIVES_OUTAGE_AND_DESTRUCTION. When
 * the owner is disabled, jobs whose isCancelledByDisablement returns true are skipped, which is
 * the default.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.JobPriority;

abstract class MonitoredEntityJob extends Job {

    private final JobOwner jobOwner;
    private final MonitoredEntity.JobDurability jobDurability;

    MonitoredEntityJob(JobOwner jobOwner, MonitoredEntity.JobDurability jobDurability, JobPriority jobPriority) {
        this(jobOwner, jobDurability, jobPriority, 0);
    }
    
    MonitoredEntityJob(JobOwner jobOwner, MonitoredEntity.JobDurability jobDurability, JobPriority jobPriority, long timeUntilCanRun) {
        // The empty name is replaced below once the owner is known.
        super("", timeUntilCanRun, jobPriority);

		assert jobOwner != null : "jobOwner must be specified";

        this.jobOwner = jobOwner;
        this.jobDurability = jobDurability;

        setName(jobOwner.getShortName() + "." + getClass().getSimpleName());
    }

    JobOwner getJobOwner() {
        return jobOwner;
    }

    boolean isLoggedIfQueueFull() {
        return true;
    }

    boolean isCancelledByOutage() {
        return jobDurability == MonitoredEntity.JobDurability.CANCELLED_BY_OUTAGE;
    }

    boolean isRunOnAuxiliary() {
        return false;
    }

    @Override
    public final void runJob() {
        if (( jobOwner.getState().isDestroyed() && jobDurability != MonitoredEntity.JobDurability.SURVIVES_OUTAGE_AND_DESTRUCTION )
        	|| ( jobOwner.getState() == MonitoredEntityState.DISABLED && isCancelledByDisablement() ) )
            return;

        doJob();
    }

    protected abstract void doJob();

    /**
     * Subclasses return false to keep running while the owner is disabled.
     */
    public boolean isCancelledByDisablement() {
    	return true;
    }

}
