/*
 * Delayed job that switches its owner into planned outage for one configured Outage. The job is
 * scheduled to fire after that outage's time-until-next-outage and is itself cancelled by an
 * outage.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.configuration.component.Outage;
import com.raldaro.adk.runtime.service.concurrency.JobPriority;

class OutageJob extends MonitoredEntityJob {
    private final Outage outage;

    public OutageJob(JobOwner jobOwner, Outage pOutage) {
        super(jobOwner, MonitoredEntity.JobDurability.CANCELLED_BY_OUTAGE, JobPriority.MEDIUM, pOutage.getTimeUntilNextOutage());
        outage = pOutage;
    }

    @Override
    public void doJob() {
        getJobOwner().putIntoPlannedOutageState(outage);
    }

    public String getOutageId() {
        return outage.getId();
    }
}
