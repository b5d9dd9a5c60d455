/*
 * Runs one procedure with fixed arguments repeatedly in the background for its job owner and feeds
 * the results to that owner's subscribers. Each doJob first checks the owner's state. It then
 * either replays a recent stored result or executes the procedure, counting consecutive timeouts.
 * Finally it requeues itself at getNextExecutionTime or cancels. The next time merges the
 * procedure's own background schedule with the shortest subscription interval, and repeated
 * timeouts can push it later. Cancelling writes a stopped record and forwards it to any
 * subscribers. Across runs the job keeps the time of the last run, a flag that forces a fresh
 * execution after reschedule(long), and the timeout count.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.ErrorInformation;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureExecutionKey;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.RateReExecution;
import com.raldaro.adk.runtime.procedure.RuleEvaluation;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

import java.util.Date;

public class NonInteractiveProcedureJob extends AuxiliaryCapableJob {
    private static final Log log = new Log(NonInteractiveProcedureJob.class);
    /**
     * Passed straight to Procedure.execute; the public four-argument constructor always supplies
     * TRUE.
     */
    private final Boolean persistenceOverride;
    private final Arguments arguments;
    private final ProcedureExecutionKey procedureExecutionKey;
    /**
     * Zero until the first doJob sets it, so reschedule() before any run computes the next time
     * from epoch zero.
     */
    private long lastTimeJobRan = 0L;
    /**
     * Set by reschedule(long) so the next doJob executes the procedure instead of replaying a
     * recent stored result; cleared at the end of any doJob that does not end with a client
     * disconnect.
     */
    private boolean firstExecutionSinceReschedule = false;
    /**
     * Counts consecutive executions that failed with timeout text; any success or any other
     * failure resets it to zero, and so does getNextExecutionTime once the count passes the
     * maximum.
     */
    private int timeoutCount = 0;

    public NonInteractiveProcedureJob(JobOwner jobOwner, Procedure pProcedure, Boolean pPersistenceOverride) {
        // The execution key is built from Arguments.EMPTY_ARGUMENTS, while the job itself holds
        // the Arguments returned by createEmptyArguments.
        this(jobOwner, pProcedure, Arguments.createEmptyArguments(), new ProcedureExecutionKey(pProcedure, Arguments.EMPTY_ARGUMENTS), pPersistenceOverride);
    }

    public NonInteractiveProcedureJob(JobOwner jobOwner, Procedure pProcedure, Arguments pArguments, ProcedureExecutionKey pProcedureExecutionKey) {
        this(jobOwner, pProcedure, pArguments, pProcedureExecutionKey, Boolean.TRUE);
    }

    private NonInteractiveProcedureJob(JobOwner jobOwner, Procedure pProcedure, Arguments pArguments, ProcedureExecutionKey pProcedureExecutionKey, Boolean pPersistenceOverride) {
        // The first delay is computed by a static helper because no instance state exists before
        // super returns.
        super(jobOwner, pProcedure, getTimeUntilFirstExecution(jobOwner, pProcedure, pProcedureExecutionKey));
        procedureExecutionKey = pProcedureExecutionKey;
        setName(getJobOwner().getShortName() + ".NonIProcJob(" + pProcedure.getProcedureName() + ")");
        arguments = pArguments;
        // The auxiliary-connection flag is written into the Arguments object the caller passed in,
        // because the field holds that same reference.
        if (isRunOnAuxiliary()) {
            arguments.putArgument("_useAuxiliaryConnection", "true");
        }
        persistenceOverride = pPersistenceOverride;
        if (log.isDebug()) {
            log.debug(this);
        }
    }

    public ProcedureExecutionKey getProcedureExecutionKey() {
        return procedureExecutionKey;
    }

    /**
     * Reschedules relative to the start time of the last run, using the same calculation that
     * doJob uses.
     */
    public boolean reschedule() {
        return reschedule(getNextExecutionTime(lastTimeJobRan));
    }

    @Override
    boolean isProcedureEnabledForJobType() {
        // The job stays enabled for a procedure that is not enabled for background use as long as
        // someone subscribes to this exact key.
        return getProcedure().isEnabledForBackground() || getJobOwner().findProcedureSubscriptions(procedureExecutionKey) != null;
    }

    /**
     * Long.MAX_VALUE is the sentinel for "no further run": nothing is queued and false is
     * returned. Otherwise the job is requeued and its next run is forced to execute afresh.
     */
    public synchronized boolean reschedule(long nextRunTime) {//NOSONAR
        if (nextRunTime == Long.MAX_VALUE) {
            if (log.isDebug()) {
                log.debug(this + " finished running; no background schedule or disabled");
            }
            return false;
        }

        firstExecutionSinceReschedule = true;
        rescheduleJob(nextRunTime);
        if (log.isDebug()) {
            log.debug(this + " rescheduled to run at " + TimeUtils.toDeveloperDateTimeString(nextRunTime));
        }
        return true;
    }

    @Override
    public void doJob() {//NOSONAR
        // Auxiliary jobs run only when the owner is CONNECTED. Other jobs skip only in a planned
        // outage and otherwise assert CONNECTED; the assertion is checked only when assertions are
        // enabled.
        if (isRunOnAuxiliary()) {
            if (getJobOwner().getState() != MonitoredEntityState.CONNECTED) {
                if (log.isDebug()) {
                    log.debug(this + " skip execution because ME is not connected");
                }
                return;
            }
        } else {
            if (getJobOwner().getState() == MonitoredEntityState.PLANNED_OUTAGE) {
                if (log.isDebug()) {
                    log.debug(this + " skip execution because ME is in planned outage");
                }
                return;
            }
            assert getJobOwner().getState() == MonitoredEntityState.CONNECTED : "Job " + this + " can only run when MonitoredEntity is in available state but now is " + getJobOwner().getState();
        }

        final MonitoredEntity.ProcedureSubscriptions procedureSubscriptions = getJobOwner().findProcedureSubscriptions(procedureExecutionKey);

        // With no subscribers and no background schedule there is nobody to run for, so the job
        // cancels itself, which also writes an "unsubscribed" stopped record.
        if (procedureSubscriptions == null && !getProcedure().isRunInBackground()) {
            wasCancelled("unsubscribed");
            return;
        }

        // The start time, not the finish time, is stored, so the next run time is measured from
        // when this run began.
        lastTimeJobRan = System.currentTimeMillis();
        boolean clientDisconnected = false;
        ProcedureResult ret = getJobOwner().getRecentProcedureResult(procedureExecutionKey);

        // A recent stored result is replayed to subscribers instead of executing again, unless
        // this is the first run after reschedule(long). If replaying leaves the subscription set
        // empty, the client is treated as disconnected.
        if (ret != null && !firstExecutionSinceReschedule) {
            if (log.isDebug()) {
                log.debug(this + " return recent result from " + new Date(ret.getFinishTime()));
            }
            if (procedureSubscriptions != null) {
                procedureSubscriptions.handleProcedureResult(getProcedure().getDefinitionPath(), ret, arguments, getProcedure());
                if (procedureSubscriptions.isEmpty()) {
                    clientDisconnected = true;
                }
            }
        } else {
            if (log.isDebug()) {
                log.debug(this + " execute");
            }

            // The job itself is passed as the result handler, so results come back through
            // doHandleProcedureResult. Background procedures disallow rate re-execution and
            // subscription-only ones allow it.
            ret = getProcedure().execute(arguments, persistenceOverride, this, 0L, procedureSubscriptions, RuleEvaluation.DONE, Failure.IS_NOISY,
                    getProcedure().isRunInBackground() ? RateReExecution.DISALLOWED : RateReExecution.ALLOWED, getTimeWaiting(), getOverrideTimeout());
            // A cancel during execution ends the run here: there is no timeout bookkeeping,
            // history cleanup or requeue.
            if (isCancelled()) {
                return;
            }

            if (ret.getErrorInformation().getExitStatus() == ExitStatus.EXECUTION_FAILURE) {
                ErrorInformation errorInformation = ret.getErrorInformation();
                // Timeouts are recognised by text: a failure whose localized message reads, for
                // example, "Query Timed Out" becomes "query timed out", matches, and increments
                // the count.
                String errorText = errorInformation.toLocalizedString(null, true).toLowerCase();
                if (errorText.contains("timed out") || errorText.contains("timeout")) {
                    if (log.isDebug()) {
                        log.debug(getJobOwner().getShortName() + " collection '" + getProcedure().getDisplayName() + "' timed out");
                    }
                    timeoutCount++;
                } else {
                    if (log.isDebug()) {
                        log.debug(this + " execution failed");
                    }
                    timeoutCount = 0;
                }
            } else {
                if (log.isDebug()) {
                    log.debug(this + " execution succeeded");
                }
                timeoutCount = 0;
            }

            // Expired history is pruned only after a real execution, not after a replayed result.
            getJobOwner().clearExpiredProcedureHistoryMemoryData();
        }

        // The outcome picks one of four endings: a client disconnect cancels the job; a finite
        // next time on a reschedulable job requeues it; a Long.MAX_VALUE next time cancels it as
        // "descheduled"; anything else cancels it as "ME unavailable".
        if (clientDisconnected) {
            wasCancelled("client disconnected");
        } else {
            firstExecutionSinceReschedule = false;
            long nextExecutionTime = getNextExecutionTime(lastTimeJobRan);
            if (isReschedulable() && nextExecutionTime != Long.MAX_VALUE) {
                requeueJob(nextExecutionTime);
                if (log.isDebug()) {
                    log.debug(this + " queued to run @ " + TimeUtils.toDeveloperDateTimeString(nextExecutionTime));
                }
            } else if (nextExecutionTime == Long.MAX_VALUE) {
                wasCancelled("descheduled");
            } else {
                wasCancelled("ME unavailable");
            }
        }
    }

    /**
     * Returns a relative delay in milliseconds, unlike getNextExecutionTime, which returns an
     * absolute timestamp.
     */
    public long timeUntilNextExecution() {
        final MonitoredEntity.ProcedureSubscriptions procedureSubscriptions = getJobOwner().findProcedureSubscriptions(procedureExecutionKey);

        if (procedureSubscriptions != null && getProcedure().isRescheduledDueToSubscription()) {
            long shortestExecutionInterval = procedureSubscriptions.getShortestExecutionInterval();
            long executionInterval = getProcedure().timeUntilNextBackgroundExecution();
            // The shorter of the two wins: a 30000 ms subscription interval against a 60000 ms
            // background interval gives 30000.
            long calculatedExecutionInterval = Math.min(shortestExecutionInterval, executionInterval);

            if (log.isDebug()) {
                log.debug(this + ".calculatedExecutionInterval shortest subs=" + shortestExecutionInterval + ", execution=" + executionInterval + ", calculated=" + calculatedExecutionInterval);
            }
            return calculatedExecutionInterval;
        }

        if (log.isDebug()) {
            log.debug(this + ".calculateExecutionInterval - no subscriptions; " + getProcedure().timeUntilNextBackgroundExecution());
        }

        return getProcedure().timeUntilNextBackgroundExecution();
    }

    /**
     * This call has a side effect: it can reset timeoutCount, and reschedule() calls it as well as
     * doJob. With the default maximum of 5, a count of 5 changes nothing. A count of 6 resets the
     * count and, with the default of 3600000 ms, returns now plus one hour if that is later than
     * the normal time.
     */
    public long getNextExecutionTime(long prevTime) {
        long nextTime = doGetNextExecutionTime(prevTime);
        // after too many consecutive timeouts, push the next run out by the configured reschedule time
        if (timeoutCount > 0) {
            long timeoutMax = getPropertyAsLong("timeoutMaximum", 5);
            if (timeoutCount > timeoutMax) {
                timeoutCount = 0;
                long nowPlusTimeout = System.currentTimeMillis() + getPropertyAsLong("timeoutRescheduleTime", 3600000);
                // The timeout delay only ever postpones a run. If the normal time is
                // Long.MAX_VALUE it stays larger, so the sentinel still deschedules the job.
                if (nowPlusTimeout > nextTime) {
                    return nowPlusTimeout;
                }
            }
        }
        return nextTime;
    }

    private long doGetNextExecutionTime(long prevTime) {
        final MonitoredEntity.ProcedureSubscriptions procedureSubscriptions = getJobOwner().findProcedureSubscriptions(procedureExecutionKey);
        // The subscription interval is relative, so it is shifted by now, unless it is
        // Long.MAX_VALUE, which is left alone so the addition cannot overflow. For example, 60000
        // ms becomes now + 60000 and is compared with the procedure's own absolute next time.
        if (procedureSubscriptions != null && getProcedure().isRescheduledDueToSubscription()) {
            long now = System.currentTimeMillis();
            long shortestExecutionIntervalTime = procedureSubscriptions.getShortestExecutionInterval();
            long executionIntervalTime = getProcedure().getNextBackgroundExecutionTime(prevTime);
            if (shortestExecutionIntervalTime != Long.MAX_VALUE) {
                shortestExecutionIntervalTime += now;
            }

            long calculatedExecutionTime = Math.min(shortestExecutionIntervalTime, executionIntervalTime);

            if (log.isDebug()) {
                log.debug(this + ".calculatedExecutionIntervalTime shortest subs=" + TimeUtils.toDeveloperDateTimeString(shortestExecutionIntervalTime) + ", execution=" + TimeUtils.toDeveloperDateTimeString(executionIntervalTime) + ", calculated=" + TimeUtils.toDeveloperDateTimeString(calculatedExecutionTime));
            }

            return calculatedExecutionTime;
        }

        if (log.isDebug()) {
            log.debug(this + ".calculateExecutionInterval - no subscriptions; " + getProcedure().timeUntilNextBackgroundExecution());
        }

        return getProcedure().getNextBackgroundExecutionTime(prevTime);
    }

    /**
     * A missing property and a non-numeric property both yield the default; only the non-numeric
     * case logs a warning.
     */
    private long getPropertyAsLong(String name, long defaultValue) {
        final String propertyString = getJobOwner().getProperty(name);
        if (propertyString == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(propertyString);
        } catch (NumberFormatException nfe) {
            log.warn(this + " : expected property " + name + " to be numeric but got '" + propertyString + "'");
            return defaultValue;
        }
    }

    @Override
    public boolean doHandleProcedureResult(DefinitionPath procedurePath, ProcedureResult procedureResult, Arguments arguments, Procedure procedure) {
        if (log.isDebug()) {
            log.debug(this + ".handleProcedureResult(" + procedureResult + ")");
        }
        boolean ret = getJobOwner().saveResultToAll(procedurePath, procedureResult, arguments, procedure);
        MonitoredEntity.ProcedureSubscriptions procedureSubscriptions = getJobOwner().findProcedureSubscriptions(procedureExecutionKey);
        if (procedureSubscriptions != null) {
            procedureSubscriptions.handleProcedureResult(procedurePath, procedureResult, arguments, procedure);
        }
        return ret;
    }

    /**
     * Pushes the latest stored result for this key to current subscribers; it does nothing if
     * there are no subscribers or no stored result.
     */
    public void sendRecentProcedureResultToSubscribers() {
        final MonitoredEntity.ProcedureSubscriptions procedureSubscriptions = getJobOwner().findProcedureSubscriptions(procedureExecutionKey);
        if (procedureSubscriptions != null) {
            ProcedureResult procedureResult = getJobOwner().getLatestProcedureResult(procedureExecutionKey);
            if (procedureResult != null) {
                procedureSubscriptions.handleProcedureResult(getProcedure().getDefinitionPath(), procedureResult, arguments, getProcedure());
            }
        }
    }

    public Arguments getArguments() {
        return arguments;
    }

    @Override
    public void wasCancelled(String reason) {
        super.wasCancelled(reason);

        ProcedureResult stoppedRecord = getJobOwner().writeStoppedRecord(getProcedure(), arguments, System.currentTimeMillis(), reason);
        MonitoredEntity.ProcedureSubscriptions procedureSubscriptions = getJobOwner().findProcedureSubscriptions(procedureExecutionKey);
        if (procedureSubscriptions != null) {
            procedureSubscriptions.handleProcedureResult(getProcedure().getDefinitionPath(), stoppedRecord, arguments, getProcedure());
        }
    }

    /**
     * Returns the procedure's own first delay, shortened to the shortest subscription interval
     * only when the procedure reschedules on subscription and subscribers already exist.
     */
    private static long getTimeUntilFirstExecution(JobOwner jobOwner, Procedure procedure, ProcedureExecutionKey procedureExecutionKey) {
        long backgroundTime = procedure.getTimeUntilFirstExecution();
        if (!procedure.isRescheduledDueToSubscription()) {
            return backgroundTime;
        }
        MonitoredEntity.ProcedureSubscriptions procedureSubscriptions = jobOwner.findProcedureSubscriptions(procedureExecutionKey);
        return procedureSubscriptions != null ? Math.min(backgroundTime, procedureSubscriptions.getShortestExecutionInterval()) : backgroundTime;
    }

    /**
     * Returns false for null and for any other job type; otherwise it compares execution keys with
     * equals.
     */
    public static boolean isProcedureJobWithKey(Job job, ProcedureExecutionKey procedureExecutionKey) {
        if (job != null && job instanceof NonInteractiveProcedureJob) {
            return ((NonInteractiveProcedureJob) job).getProcedureExecutionKey().equals(procedureExecutionKey);
        }
        return false;
    }
}
