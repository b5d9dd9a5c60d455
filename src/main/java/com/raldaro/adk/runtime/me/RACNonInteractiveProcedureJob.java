/*
 * Job, cancelled by an outage, that executes one procedure with fixed arguments once at medium
 * priority and passes the result to a RAC result handler. The same handler receives results during
 * execution.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.RateReExecution;
import com.raldaro.adk.runtime.procedure.RuleEvaluation;
import com.raldaro.adk.runtime.service.concurrency.JobPriority;

public class RACNonInteractiveProcedureJob extends MonitoredEntityJob {
    private MonitoredEntity.RacProcedureResultHandler resultHandler;
    private Procedure procedure;
    private Arguments arguments;

    public RACNonInteractiveProcedureJob(JobOwner jobOwner, Procedure pProcedure, Arguments pArguments, MonitoredEntity.RacProcedureResultHandler handler) {
        super(jobOwner, MonitoredEntity.JobDurability.CANCELLED_BY_OUTAGE, JobPriority.MEDIUM);
        resultHandler = handler;
        procedure = pProcedure;
        arguments = pArguments;
    }

    @Override
    public void doJob() {
        // A null persistence override is passed, and unlike RACLucyProcedureJob this job calls the
        // handler without checking for cancellation.
        ProcedureResult ret = procedure.execute(arguments, null, resultHandler, 0, null, RuleEvaluation.DONE, Failure.IS_NOISY, RateReExecution.ALLOWED, getTimeWaiting(), Procedure.DONT_OVERRIDE_TIMEOUT);
        resultHandler.handle(ret);
    }
}
