/*
 * Base for jobs that run one procedure and may borrow an auxiliary connection. Results pass
 * through the final handleProcedureResult, which reaches the subclass's doHandleProcedureResult
 * only while the owner is CONNECTED, the procedure is enabled for this job type, and the job is
 * not cancelled. isReschedulable applies the same checks and also requires that the procedure is
 * not disabled by its on-error action. Whether a job uses an auxiliary connection comes from the
 * procedure, and in that case getOverrideTimeout supplies the owner's auxiliary timeout instead of
 * -1.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.ProcedureResultHandler;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.JobFilter;
import com.raldaro.adk.runtime.service.concurrency.JobPriority;
import com.raldaro.adk.util.log.Log;

/**
 * This class will be inherited by jobs that may or may not need a auxiliary connection.
 */
public abstract class AuxiliaryCapableJob extends MonitoredEntityJob implements ProcedureResultHandler, JobFilter
{

	private static final Log	log	= new Log(AuxiliaryCapableJob.class);

	private Procedure			procedure;


	/**
	 * Defaults to lowest priority, cancelled by an outage. The next constructor adds a delay
	 * before the first run.
	 */
	public AuxiliaryCapableJob(JobOwner jobOwner, Procedure procedure)
	{
		super(jobOwner, MonitoredEntity.JobDurability.CANCELLED_BY_OUTAGE, JobPriority.LOWEST);
		this.procedure = procedure;
	}


	public AuxiliaryCapableJob(JobOwner jobOwner, Procedure procedure, long pTimeUntilCanRun)
	{
		super(jobOwner, MonitoredEntity.JobDurability.CANCELLED_BY_OUTAGE, JobPriority.LOWEST, pTimeUntilCanRun);
		this.procedure = procedure;
	}


	public AuxiliaryCapableJob(JobOwner jobOwner, MonitoredEntity.JobDurability pJobDurability, JobPriority pJobPriority, Procedure procedure)
	{
		super(jobOwner, pJobDurability, pJobPriority);
		this.procedure = procedure;
	}


	/**
	 * This will return the procedure for this auxiliary job
	 * 
	 * @return
	 */
	public Procedure getProcedure()
	{
		return procedure;
	}


	@Override
	abstract protected void doJob();


	/**
	 * @return true if the procedure is enabled for the polling interval/schedule of this job type.
	 */
	abstract boolean isProcedureEnabledForJobType();


	/**
	 * Final so no subclass can bypass the gating. If any check fails, it returns false and the
	 * subclass is never called.
	 */
	@Override
	public final boolean handleProcedureResult(DefinitionPath procedurePath, ProcedureResult procedureResult, Arguments arguments, Procedure procedure)
	{
		if (log.isDebug())
			log.debug(this + ".handleProcedureResult(" + procedureResult + ") - persisted");

		if (getJobOwner().getState() == MonitoredEntityState.CONNECTED && isProcedureEnabledForJobType() && !isCancelled())
		{
			return doHandleProcedureResult(procedurePath, procedureResult, arguments, procedure);
		}
		else
		{
			if (log.isDebug()) log.debug(this + ".handleProcedureResult - skipped ");
			return false;
		}
	}


	abstract public boolean doHandleProcedureResult(DefinitionPath procedurePath, ProcedureResult procedureResult, Arguments arguments, Procedure procedure);


	/**
	 * Returns true if this is to be an auxiliary job borrowed from the auxiliary pool,
	 * as configured on the procedure.
	 */
	@Override
	public boolean isRunOnAuxiliary()
	{
		return procedure.isUsingAuxiliaryConnection();
	}


	/**
	 * Returns the owner's auxiliary timeout when the job runs on an auxiliary connection, and -1
	 * otherwise. HealthCheckProcedureJob passes this value to Procedure.execute.
	 */
	long getOverrideTimeout()
	{
		if (isRunOnAuxiliary())
		{
			return getJobOwner().getAuxiliaryTimeout();
		}
		else
		{
			return -1;
		}
	}


	@Override
	public void wasCancelled(String reason)
	{
		if (log.isDebug())
		{
			log.debug(this + ".wasCancelled(" + reason + ")");
		}
	}


	public DefinitionPath getDefinitionPath()
	{
		return getProcedure().getDefinitionPath();
	}


	/**
	 * Matches by identity only, so a filter built from this job selects this instance and no other
	 * job.
	 */
	@Override
	public boolean matches(Job job)
	{
		return (job == this);
	}


	/**
	 * Differs from the handleProcedureResult gate only by also requiring that the procedure is not
	 * disabled by its on-error action.
	 */
	boolean isReschedulable()
	{
		return (getJobOwner().getState() == MonitoredEntityState.CONNECTED) && !getProcedure().isDisabledByOnErrorAction()
				&& isProcedureEnabledForJobType() && !isCancelled();
	}
}
