/*
 * Medium-priority job that asks its owner to verify its connections; its first run waits 60,000
 * ms, and an outage cancels it.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.runtime.service.concurrency.JobPriority;
import com.raldaro.adk.util.log.Log;

class VerifyConnectionsJob extends MonitoredEntityJob
{
    private static final Log log = new Log(VerifyConnectionsJob.class);
    
    public VerifyConnectionsJob(JobOwner jobOwner) {
        super(jobOwner, MonitoredEntity.JobDurability.CANCELLED_BY_OUTAGE, JobPriority.MEDIUM, 60000L);
        
        // The debug line reports how long the job must still wait before it may run, measured
        // against the current time.
        if (log.isDebug())
            log.debug(getJobOwner() +  " VerifyConnectionsJob("  + getTimeUntilJobCanRun(System.currentTimeMillis()) + ")");
    }

    @Override
    public void doJob()
    {
        getJobOwner().verifyConnections();
    }
}
