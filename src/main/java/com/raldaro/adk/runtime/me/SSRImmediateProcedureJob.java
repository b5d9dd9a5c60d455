package com.raldaro.adk.runtime.me;

import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.RateReExecution;
import com.raldaro.adk.runtime.procedure.RuleEvaluation;
import com.raldaro.adk.util.log.Log;

/**
 * Immediate-running background job for SSR.
 * 
 * <P>
 * After creating an SSR Procedure job, it is possible to run it immediately in the job queue, instead of executing right away
 * in the client thread invoking it.
 * 
 *
 * @see SSRProcedureJob 
 */
public class SSRImmediateProcedureJob extends SSRProcedureJob
{
    /**
     * Runs once on the job queue instead of in the caller's thread; the zero delay makes it
     * eligible to run at once.
     */
    private static final Log log = new Log(SSRProcedureJob.class);
    
    public SSRImmediateProcedureJob(JobOwner jobOwner, Procedure procedure) {
        super(jobOwner, procedure, 0);
        setName(getJobOwner().getShortName() + ".SSRImmProcJob(" + procedure.getDefinitionPath().getDefinitionName() + ")");
        // Cleared so the job is not requeued after it runs; reschedule() below is also a no-op.
        clearRequeueJobFlag();
    }
    @Override
    public void doJob() {
        assert(getJobOwner().getState() == MonitoredEntityState.CONNECTED ) : "Job " + this + " can only run when MonitoredEntity is in available state";
        try {
            if (log.isDebug())
                log.debug(this + ".doJob()");
            
            
            // The key is built the same way as the scheduled SSR job's key, so a result it
            // recently produced suppresses this extra run.
            final ProcedureResult recentResult = getJobOwner().getRecentProcedureResult(procedureExecutionKey);
            if (recentResult == null) {
                // Passes zero as execution time and wait time and -1 as timeout, unlike the
                // scheduled job's minute-aligned time.
                getProcedure().execute(arguments, null, this, 0, null, RuleEvaluation.SKIPPED, 
                        Failure.IS_NOISY, RateReExecution.ALLOWED, 0, Procedure.DONT_OVERRIDE_TIMEOUT);

                getJobOwner().clearExpiredProcedureHistoryMemoryData();
            }
        } finally {
            // In finally so the job ends cancelled even when execute throws.
            wasCancelled("SSR immediate job completed");
        }
    }    
    @Override
    public void reschedule() {
        // runs only once; never rescheduled
    }
}
