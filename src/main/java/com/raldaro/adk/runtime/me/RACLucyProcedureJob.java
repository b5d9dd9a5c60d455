/*
 * Health-check job that executes one procedure with fixed arguments a single time and passes the
 * result to a RAC result handler. It keeps its own references to the procedure and arguments, and
 * its reschedule does nothing, so each instance runs at most once through this path.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.RateReExecution;
import com.raldaro.adk.runtime.procedure.RuleEvaluation;

public class RACLucyProcedureJob extends HealthCheckProcedureJob {
    private MonitoredEntity.RacProcedureResultHandler resultHandler;
    private Procedure racProcedure;
    private Arguments racAguments;

    public RACLucyProcedureJob(JobOwner jobOwner, Procedure pProcedure, Arguments pArguments, MonitoredEntity.RacProcedureResultHandler pResultHandler) {
        super(jobOwner, pProcedure);
        resultHandler = pResultHandler;
        racProcedure = pProcedure;
        racAguments = pArguments;
    }

    /**
     * Intentionally empty: the inherited rescheduling is suppressed so that this job never
     * requeues itself.
     */
    @Override
    void reschedule(long executionTime) {

    }

    @Override
    public void doJob() {
        // Runs with persistence switched off and no subscriptions; if the job was cancelled during
        // execution, the handler is not called.
        ProcedureResult ret = racProcedure.execute(racAguments, new Boolean(false), resultHandler, 0, null, RuleEvaluation.DONE, Failure.IS_NOISY, RateReExecution.ALLOWED, getTimeWaiting(), Procedure.DONT_OVERRIDE_TIMEOUT);
        if (isCancelled()) {
            return;
        }
        resultHandler.handle(ret);
    }
}
