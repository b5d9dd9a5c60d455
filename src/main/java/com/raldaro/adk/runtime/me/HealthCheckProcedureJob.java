/*
 * Runs one procedure on its health-check schedule and stores each result in the owner's
 * health-check data. The constructor builds fixed health-check arguments and an execution key
 * once. doJob then executes the procedure, unless the owner is not connected or SSR collection
 * already supplies the data. Unless the job is cancelled, the finally block works out the next
 * time and requeues the job. nextScheduledTime carries the schedule between runs: each run asks
 * the procedure for the time that follows the previous planned time. If that time is under one
 * second away, it is replaced by one interval, or one hour, counted from the start of the run.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.LucyScheduleComponent;
import com.raldaro.adk.configuration.component.schedule.IntervalScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.ScheduleType;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureExecutionKey;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.RateReExecution;
import com.raldaro.adk.runtime.procedure.RuleEvaluation;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

public class HealthCheckProcedureJob extends AuxiliaryCapableJob
{

	private static final Log log = new Log(HealthCheckProcedureJob.class);

	protected final Arguments arguments;
	/**
	 * Built once from the procedure and the final arguments. isSSRJobScheduled is queried with
	 * this key.
	 */
	protected final ProcedureExecutionKey procedureExecutionKey;

	/**
	 * Absolute time in milliseconds of the next planned run. Long.MAX_VALUE from the procedure
	 * means there is no further run.
	 */
	private long nextScheduledTime = 0;


	/**
	 * Construct HealthCheckProcedureJob
	 * 
	 * @param jobOwner
	 * @param pProcedure
	 */
	public HealthCheckProcedureJob(JobOwner jobOwner, Procedure pProcedure)
	{
		// The first delay comes from the procedure's own health-check timing.
		this(jobOwner, pProcedure, pProcedure.timeUntilNextHealthCheckExecution());
	}


	/**
	 * Construct HealthCheckProcedureJob
	 * 
	 * @param jobOwner
	 * @param pProcedure
	 * @param timeUntilJobCanRun
	 */
	HealthCheckProcedureJob(JobOwner jobOwner, Procedure pProcedure, long timeUntilJobCanRun)
	{
		super(jobOwner, pProcedure, timeUntilJobCanRun);

		this.arguments = new Arguments(Arguments.EMPTY_ARGUMENTS);
		this.arguments.putHealthCheckArgument();

		// Because the override below always returns true, _useAuxiliaryConnection is always added.
		if (isRunOnAuxiliary())
		{
			arguments.putArgument("_useAuxiliaryConnection", "true");
		}

		// For example, a delay of 30000 at clock T gives T+30000. This becomes the base for the
		// first getNextExecutionTime call.
		this.nextScheduledTime = System.currentTimeMillis() + timeUntilJobCanRun;
		// Built after all arguments are in place, so the key includes the health-check and
		// auxiliary arguments.
		this.procedureExecutionKey = new ProcedureExecutionKey(getProcedure(), arguments);

		setName(getJobOwner().getShortName() + ".HealthCheckProcJob" + "(" + getProcedure().getProcedureName() + ")");

		if (log.isDebug())
			log.debug(this);
	}


	public ProcedureExecutionKey getProcedureExecutionKey()
	{
		return procedureExecutionKey;
	}


	/**
	 * All health check jobs are run on the auxiliary pool - override this method
	 * so that job cannot go on normal pool.
	 * 
	 * @return
	 */
	@Override
	public boolean isRunOnAuxiliary()
	{
		// This also makes getOverrideTimeout always return the owner's auxiliary timeout for this
		// job.
		return true;
	}


	@Override
	boolean isProcedureEnabledForJobType()
	{
		return getProcedure().isRunForHealthCheck();
	}


	public void reschedule()
	{
		reschedule(getNextExecutionTime(nextScheduledTime));
	}


	/**
	 * Long.MAX_VALUE leaves the job unqueued and nextScheduledTime unchanged. A zero time only
	 * triggers a warning and is still rescheduled.
	 */
	void reschedule(long executionTime)
	{
		// a zero execution time is unexpected; warn about it
		if (executionTime == 0)
		{
			if (log.isWarn())
				log.warn("attempted to reschedule " + this + " with zero execution time.");
		}

		if (executionTime == Long.MAX_VALUE)
		{
			if (log.isDebug())
				log.debug(this + " finished running; no background schedule or disabled");
		}
		else
		{
			nextScheduledTime = executionTime;
			rescheduleJob(nextScheduledTime);

			if (log.isDebug())
				log.debug(this + " rescheduled to run at " + TimeUtils.toDeveloperDateTimeString(nextScheduledTime));
		}
	}


	@Override
	public void doJob()
	{
		// do not allow the job to run if ME is not connected
		if (getJobOwner().getState() != MonitoredEntityState.CONNECTED)
		{
			if (log.isDebug())
				log.debug(this + " skip execution because ME is not connected");
			return;
		}

		final long now = System.currentTimeMillis();

		// Execution is skipped when SSR data is saved to Lucy, the procedure runs for SSR, and SSR
		// is enabled on the owner. Beyond that, either the procedure is not limited to cases where
		// SSR did not collect, or an SSR job is scheduled for this key.
		try
		{
			// don't save if SSR copy is enabled and this is supplied by SSR collection 
			if	(	getProcedure().isSSRDataSavedToLucy() && 
					getProcedure().isRunForSSR() && 
					getJobOwner().isSSREnabled() && 
						(	(	getProcedure().isOnlyCollectedIfSSRNotCollected() && 
								getJobOwner().isSSRJobScheduled(procedureExecutionKey)) ||
							(	!getProcedure().isOnlyCollectedIfSSRNotCollected()) ) )
			{
				if (log.isDebug())
					log.debug(this + " execution skipped; data will be supplied by SSR collection");
			}
			else
			{
				if (log.isDebug())
					log.debug(this + " execute");
				// For example, now = 125400 gives 125400/60000 = 2, so the timestamp is 120000.
				final long timestamp = ((now/60000) * 60000); // round down to the nearest minute
				// This job, which implements ProcedureResultHandler, is passed in along with the
				// minute-rounded timestamp and the auxiliary override timeout.
				getProcedure().execute(	arguments, null, this, timestamp, null, RuleEvaluation.SKIPPED, Failure.IS_NOISY, RateReExecution.ALLOWED, 
						getTimeWaiting(), getOverrideTimeout());
	
				getJobOwner().clearExpiredProcedureHistoryMemoryData();
			}
		}
		finally
		{
			// we need to check if we got cancelled - i.e. ME deleted - if we don't do this we will reschedule even if cancelled!
			if (isCancelled())
			{
				return;
			}

			// The next time is derived from the previous planned time, not from now.
			nextScheduledTime = getNextExecutionTime(nextScheduledTime);
			final boolean healthCheckEnabled = getJobOwner().isHealthCheckEnabled() && this.getProcedure().isRunForHealthCheck();

			// Requeues only when the job is reschedulable, a next time exists, and health checks
			// are enabled on both the owner and the procedure. Otherwise the cancellation reason
			// tells descheduled (Long.MAX_VALUE) apart from every other case.
			if (isReschedulable() && (nextScheduledTime != Long.MAX_VALUE) && getJobOwner().isHealthCheckEnabled() && this.getProcedure().isRunForHealthCheck())
			{

				// For example, with now = T and an INTERVAL schedule of 300000, a too-early time
				// becomes T+300000. Without a LUCY_SCHEDULE component or an interval schedule, it
				// becomes T+3600000.
				if (nextScheduledTime < (System.currentTimeMillis() + 1000))
				{
					long wrongTime = nextScheduledTime;
					nextScheduledTime = now + (1000 * 60 * 60); // run an hour later
					// guess the schedule from the def file - try to reschedule it intelligently
					LucyScheduleComponent lucyScheduleComponent = (LucyScheduleComponent)this.getProcedure().getRuntimeDefinition()
							.getComponent(ComponentType.LUCY_SCHEDULE);
					if (lucyScheduleComponent != null)
					{
						ScheduleConfiguration scheduleConfiguration = lucyScheduleComponent.getSchedule();
						if (scheduleConfiguration != null && scheduleConfiguration.getScheduleType() == ScheduleType.INTERVAL)
						{
							nextScheduledTime = now + ((IntervalScheduleConfiguration)scheduleConfiguration).getInterval();
						}
					}

					log.warn("Procedure " + this.getProcedure().getProcedureName() + " scheduled to run too soon ("
							+ TimeUtils.toDeveloperDateTimeString(wrongTime) + ") ; rescheduled to "
							+ TimeUtils.toDeveloperDateTimeString(nextScheduledTime));
				}
				requeueJob(nextScheduledTime);
				if (log.isDebug())
					log.debug(this + " queued to run @ " + TimeUtils.toDeveloperDateTimeString(nextScheduledTime));
			}
			else
			{
				if (nextScheduledTime == Long.MAX_VALUE)
					wasCancelled("descheduled");
				else
					wasCancelled("ME unavailable");
			}
		}
	}


	private long getNextExecutionTime(long prevTime)
	{
		return getProcedure().getNextHealthCheckExecutionTime(prevTime);
	}


	@Override
	public boolean doHandleProcedureResult(DefinitionPath procedurePath, ProcedureResult procedureResult, Arguments arguments, Procedure procedure)
	{
		if (log.isDebug())
			log.debug(this + ".handleProcedureResult(" + procedureResult + ") - persisted");

		// Saves the result to the owner's health-check data, then returns true to report the
		// result as handled.
		getJobOwner().saveResultToHealthCheck(procedureResult, procedure, arguments, true);
		
		return true;
	}


}
