/*
 * Runs a procedure as a recurring SSR background job for its owner. The constructor builds one
 * argument set, holding the SSR marker and, because isRunOnAuxiliary returns true, the
 * auxiliary-connection flag, and derives the execution key from it. Each doJob run executes the
 * procedure at a minute-aligned time. It then asks the procedure for the next SSR time after
 * nextScheduledTime and either requeues itself or cancels itself. Results come back through
 * doHandleProcedureResult, which writes them to SSR storage and, when the procedure asks for it,
 * to health check data.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ProcedureLTHComponent;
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

/**
 * Background job type specific to SSR executions of a {@link Procedure}
 *
 *
 */
public class SSRProcedureJob extends AuxiliaryCapableJob
{
    private static final Log log = new Log(SSRProcedureJob.class);

    /**
     * Built once in the constructor and passed to every execution, so each run of this job uses
     * the same SSR arguments.
     */
    protected final Arguments arguments;
    /**
     * Derived from the finished arguments; the immediate subclass uses it to look up a recent
     * result for the same procedure and arguments before deciding to execute.
     */
    protected final ProcedureExecutionKey procedureExecutionKey;
    /**
     * Epoch milliseconds of the run this job was last scheduled for; the procedure computes the
     * following SSR time from this value, and doJob may store Long.MAX_VALUE here when no further
     * run exists.
     */
    private long nextScheduledTime = 0;
    
    /**
     * Delays the first run until the procedure's next SSR execution; the package-private
     * constructor lets the immediate subclass pass a delay of zero instead.
     */
    public SSRProcedureJob(JobOwner jobOwner, Procedure pProcedure) {
        this(jobOwner, pProcedure, pProcedure.timeUntilNextSSRExecution());
    }

    SSRProcedureJob(JobOwner jobOwner, Procedure pProcedure, long executionDelay) {
        super(jobOwner, pProcedure, executionDelay);

        // set the SSR argument as this is SSR.
        arguments  = Arguments.createEmptyArguments();
        arguments. putSSRArgument();
        if (isRunOnAuxiliary())
            arguments.putArgument("_useAuxiliaryConnection", Boolean.TRUE.toString());

        // Example: created at 1,000,000 ms with a delay of 30,000 ms gives a first scheduled time
        // of 1,030,000 ms.
        nextScheduledTime = System.currentTimeMillis() + executionDelay;
        // Must follow the argument setup, because the key is built from the arguments as they
        // stand at this point.
        procedureExecutionKey = new ProcedureExecutionKey(getProcedure(), arguments);

        setName(getJobOwner().getShortName() + ".SSRProcJob(" + pProcedure.getProcedureName() + ")");
        if (log.isDebug())
            log.debug(this);
    }
    
    /**
     * Always true here, so every instance carries the _useAuxiliaryConnection argument; the
     * constructor calls this method, so an override must not rely on subclass fields that are not
     * yet set.
     */
    @Override
    public boolean isRunOnAuxiliary()
    {
        return true;
    }

    public ProcedureExecutionKey getProcedureExecutionKey() {
        return procedureExecutionKey;
    }

    /**
     * Indicates Procedure is enabled for SSR.
     */
    @Override
    boolean isProcedureEnabledForJobType() {
        return getProcedure().isRunForSSR();
    }
    /**
     * Reschedule this job in the background at the procedure's next SSR execution time.
     */
    public void reschedule() {
        // The next time is computed from the last scheduled time, not from the clock, so the
        // schedule stays anchored to its previous slot.
        reschedule(getNextExecutionTime(nextScheduledTime));
    }
    
    void reschedule(long executionTime) {
    	// A zero time is only warned about; it still falls through and gets scheduled.
    	if (executionTime == 0 && log.isWarn()) 
    		log.warn("attempted to reschedule " + this + " with zero execution time.");
    		
        // Long.MAX_VALUE is the procedure's signal that no further SSR run exists, so the job
        // stays unscheduled and nextScheduledTime keeps its old value.
        if (executionTime == Long.MAX_VALUE) {
            if (log.isDebug())
                log.debug(this + " finished running; no background schedule or disabled");
        } else {
            nextScheduledTime = executionTime;
            rescheduleJob(nextScheduledTime);
            if (log.isDebug())
                log.debug(this + " rescheduled to run at " + TimeUtils.toDeveloperDateTimeString(nextScheduledTime));
        }    	
    }

    /**
     * Execute (internally) a Procedure
     */
    @Override
    public void doJob() {
        // first check connection state
        if (getJobOwner().getState() != MonitoredEntityState.CONNECTED)
        {
            // When the owner is not connected, nothing runs and the job is neither requeued nor
            // cancelled, because the try and finally belong only to the connected branch.
            if (log.isDebug())
                log.debug(this + " skip execution because ME is not connected");
        }
        else {
            final long now = System.currentTimeMillis();
            try {

                if (log.isDebug())
                    log.debug(this + " execute");

                // When SSR is disabled the procedure is skipped, but the finally block still runs
                // and cancels the job. The execution time is floored to the minute: a now of
                // 125,400 ms gives 120,000 ms.
                if (getJobOwner().isSSREnabled()) {

                    // run procedure at minute boundary to ensure expected start times
                    long executionTimeMs = (now / 60000L) * 60000L;

                    // Execute this Procedure
                    getProcedure().execute(arguments, null, this, executionTimeMs, null, RuleEvaluation.SKIPPED,
                            Failure.IS_NOISY, RateReExecution.ALLOWED, getTimeWaiting(), getOverrideTimeout());

                    getJobOwner().clearExpiredProcedureHistoryMemoryData();
                }
            } finally {
                // A cancelled job stops here without computing a new time; returning from finally
                // also ends the method without rethrowing anything the try block threw.
                if (isCancelled())
                    return;

                // Computed whether or not the procedure ran, and stored even when it is
                // Long.MAX_VALUE.
                nextScheduledTime = getNextExecutionTime(nextScheduledTime);
                
                // Read again after the run, so SSR disabled during execution cancels the job
                // instead of requeuing it.
                boolean isEnabled = getJobOwner().isSSREnabled();
                
                // Requeues only when the job is reschedulable, a next time exists and SSR is still
                // enabled. Otherwise the job cancels itself, giving SSR disablement as the reason
                // first and an unavailable entity for the other failed conditions.
                if (isReschedulable() && nextScheduledTime != Long.MAX_VALUE
                        && isEnabled) {
                    // requeue the procedure, but with some checks
                    if (nextScheduledTime < System.currentTimeMillis() + 1000L) {
                        // A next time less than one second away is replaced, by default with one
                        // hour after this run started. An INTERVAL schedule uses now plus its
                        // interval instead: an interval of 300,000 ms at now 10,000,000 ms gives
                        // 10,300,000 ms.
                        final long wrongTime = nextScheduledTime;
                        nextScheduledTime = now + 3600000L;

                        // if the schedule is interval, use the configured time
                        final ProcedureLTHComponent procedureSSRComponent = (ProcedureLTHComponent) getProcedure().getRuntimeDefinition().getComponent(ComponentType.PROCEDURE_SSR);
                        if (procedureSSRComponent != null) {
                            final ScheduleConfiguration schedule = procedureSSRComponent.getSchedule();
                            if (schedule != null && schedule.getScheduleType() == ScheduleType.INTERVAL) {
                                final IntervalScheduleConfiguration intervalSchedule = (IntervalScheduleConfiguration) schedule;
                                nextScheduledTime = now + intervalSchedule.getInterval();
                            }
                        }

                        log.warn("Procedure " + getProcedure().getProcedureName() + " scheduled to run too soon (" + TimeUtils.toDeveloperDateTimeString(wrongTime)
                                + ") ; rescheduled to " + TimeUtils.toDeveloperDateTimeString(nextScheduledTime));
                    }
                    requeueJob(nextScheduledTime);
                    if (log.isDebug())
                        log.debug(this + " queued to run @ " + TimeUtils.toDeveloperDateTimeString(nextScheduledTime));
                }
                else if (!isEnabled)
                	wasCancelled("SSR disabled");
                else
                	wasCancelled("SSR job: ME unavailable");
            }
        }
    }
    private long getNextExecutionTime(long prevTime) {
        // Delegates to the procedure, which decides the SSR slot that follows prevTime.
        return getProcedure().getNextSSRExecutionTime(prevTime);

    }

    /**
     *
     * Allow persistence of Smart Data state when inside MonitoredEntity
     */
    @Override
    public boolean doHandleProcedureResult(DefinitionPath procedurePath, ProcedureResult procedureResult,
            Arguments arguments, Procedure procedure) {
        if (log.isDebug())
            log.debug(this + ".handleProcedureResult(" + procedureResult + ") - persisted");

        // The SSR store is always written with the flag true; the health check store is written,
        // with false, only when the procedure asks for it, and the method returns true in both
        // cases.
        getJobOwner().saveResultToSSR(procedureResult, procedure, arguments, true);

        if (procedure.isSSRDataSavedToLucy()) {
            // also save result to Lucy
            getJobOwner().saveResultToHealthCheck(procedureResult, procedure, arguments, false);
        }

        return true;
    }
}
