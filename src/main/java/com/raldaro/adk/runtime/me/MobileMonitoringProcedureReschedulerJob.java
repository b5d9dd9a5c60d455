/*
 * Medium-priority job, cancelled by outage, whose run asks its owner to update the mobile
 * monitoring procedures.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.runtime.service.concurrency.JobPriority;

public class MobileMonitoringProcedureReschedulerJob extends MonitoredEntityJob {

	public MobileMonitoringProcedureReschedulerJob(JobOwner pJobOwner) {
		super(pJobOwner, MonitoredEntity.JobDurability.CANCELLED_BY_OUTAGE, JobPriority.MEDIUM);
	}

	@Override
	protected void doJob() {
		getJobOwner().updateMobileMonitoringProcedures();
	}
}
