/*
 * Runs one procedure on demand for a job owner and hands the outcome back through a result
 * reference and a chain of result handlers. doJob first tries to reuse a recent result keyed by
 * procedure and arguments. Otherwise it executes the procedure with this job as its handler, so
 * doHandleProcedureResult saves the result to history and forwards it to procedureResultHandler. A
 * caller collects the outcome with getAndClearProcedureResult, which also empties the reference,
 * and wasCancelled stores a stopped result there instead. Admin-role procedures run with a known
 * principal also get an audit log entry.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureExecutionKey;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.ProcedureResultHandler;
import com.raldaro.adk.runtime.procedure.RateReExecution;
import com.raldaro.adk.runtime.procedure.RuleEvaluation;
import com.raldaro.adk.runtime.service.concurrency.JobPriority;
import com.raldaro.adk.util.security.Principal;
import com.raldaro.adk.util.security.Role;

import java.util.concurrent.atomic.AtomicReference;

public class InteractiveProcedureJob extends AuxiliaryCapableJob implements ProcedureResultHandler {

	private final Procedure                      procedure;
	private final Boolean                        persistResult;
	/**
	 * Holds the latest result for a single pickup: doJob or wasCancelled set it, and
	 * getAndClearProcedureResult empties it.
	 */
	private final AtomicReference<ProcedureResult> procedureResultReference = new AtomicReference<ProcedureResult>();
	private final Arguments                      arguments;
	private final ProcedureExecutionKey          procedureExecutionKey;
	/**
	 * Defaults to a handler that does nothing and returns false, so it can be called without a
	 * null check; persistence or the handler-taking constructor replaces it.
	 */
	private ProcedureResultHandler               procedureResultHandler     = NULL_RESULT_HANDLER;
	/**
	 * Zero lets any recent result be reused; a non-zero value only matches a recent result that
	 * finished at exactly this time, and it is also passed to execute.
	 */
	private long overridingTimestamp = 0L;
	private Principal principal;

	public InteractiveProcedureJob(JobOwner jobOwner, Procedure pProcedure, Arguments pArguments, Boolean pPersistResult) {
		super(jobOwner, MonitoredEntity.JobDurability.CANCELLED_BY_OUTAGE, JobPriority.LOWER, pProcedure);

		setName(jobOwner.getShortName() + ".InterProcJob(" + pProcedure.getProcedureName() + ")");

        procedure = pProcedure;
		arguments = pArguments;

		// The flag is added before the execution key is built below, so the key covers it.
		if (isRunOnAuxiliary())
		    arguments.putArgument("_useAuxiliaryConnection", "true");

		procedureExecutionKey = new ProcedureExecutionKey(pProcedure, pArguments);
		persistResult = pPersistResult;

		// The Boolean may be null; only a true value routes results to the owner's data service.
		if (persistResult != null && persistResult)
			procedureResultHandler = jobOwner.getDataService();
	}
	
	public InteractiveProcedureJob(JobOwner jobOwner, Procedure pProcedure, Arguments pArguments, 
            ProcedureResultHandler pProcedureResultHandler, Principal pPrincipal){
	    // Passing null for persistence keeps the data service handler out, so the given handler
	    // then replaces the no-op default.
	    this(jobOwner, pProcedure, pArguments, (Boolean)null);
	    this.procedureResultHandler = pProcedureResultHandler;
	    this.principal = pPrincipal;
	}
	
    public InteractiveProcedureJob(JobOwner jobOwner, Procedure pProcedure, long pOverridingTimestamp){
        // Persistence follows whether the procedure is saved to playback.
        this(jobOwner, pProcedure, Arguments.createEmptyArguments(), pProcedure.isSavedToPlayback());
        overridingTimestamp = pOverridingTimestamp;
    }
	

	public ProcedureResult getAndClearProcedureResult() {
		// Returns null when nothing has been stored since the previous call.
		return procedureResultReference.getAndSet(null);
	}

	@Override
	public void wasCancelled(String reason) {
		// Overwrites any stored result, so the caller sees EXECUTION_STOPPED with the reason.
		procedureResultReference.set(new ProcedureResult(
				procedure,
				ExitStatus.EXECUTION_STOPPED,
				reason,
				Failure.IS_NOISY));
	}

	@Override
	public void doJob() {
		if(getJobOwner().getState() != MonitoredEntityState.CONNECTED)
			return;

		// reuse a recent result for the same procedure and arguments, if there is one
		ProcedureResult procedureResult = getJobOwner().getRecentProcedureResult(procedureExecutionKey);

		// With overridingTimestamp 0, any recent result is reused; with a timestamp T, only a
		// recent result that finished at T is reused, and any other case runs the procedure again.
		if (procedureResult != null && (overridingTimestamp == 0 || overridingTimestamp == procedureResult.getFinishTime())) {
			procedureResultReference.set(procedureResult);
			// A reused result goes straight to the handler without being saved to history again.
			procedureResultHandler.handleProcedureResult(procedure.getDefinitionPath(), procedureResult, arguments, procedure);
		} else {

			// Re-execution is rated from whether the arguments carry SSR, health-check or mobile
			// monitoring marks, or whether the procedure runs in the foreground.
			RateReExecution rateReExecution = RateReExecution.toRateReExecution(arguments.hasSSR() || arguments.hasHealthCheck() || arguments.hasMobileMonitoring() || !procedure.isRunInBackground());

			procedureResult = procedure.execute(arguments, persistResult, this, overridingTimestamp,
			        null, RuleEvaluation.DONE, Failure.IS_NOISY, rateReExecution, getTimeWaiting(), getOverrideTimeout());

			// A cancelled job keeps the stopped result from wasCancelled and also skips the audit,
			// the handler call and the history cleanup.
			if (isCancelled())
				return;

			procedureResultReference.set(procedureResult);

			// Only the handler-taking constructor sets principal, so only those jobs are audited.
			if(procedure.getRequiredRole() == Role.ADMIN && principal != null){
			    if(procedureResult.getExitStatus() == ExitStatus.EXECUTION_SUCCESS)
		            getJobOwner().logToAdminAuditLog(principal, procedure, arguments, "Execution succeeded.");
		        else
		            getJobOwner().logToAdminAuditLog(principal, procedure, arguments, "Execution failed : " + procedureResult.getErrorAsLocalizedString());
			}
			// now that the result has been stored in the procedure result reference, pass failures to the handler
			if (procedureResult.getExitStatus() != ExitStatus.EXECUTION_SUCCESS)
				procedureResultHandler.handleProcedureResult(procedure.getDefinitionPath(), procedureResult, arguments, procedure);
		}
        
        // clean up expired procedure history data held in memory
        getJobOwner().clearExpiredProcedureHistoryMemoryData();
	}

	@Override
	public boolean doHandleProcedureResult(DefinitionPath procedurePath, ProcedureResult procedureResult,
			com.raldaro.adk.data.Arguments arguments, Procedure procedure) {

		// Reached because this job is passed to execute as the handler; it returns whatever the
		// forwarded handler answers, which is false with the default.
		getJobOwner().saveResultToHistory(procedureResult, procedure, arguments);
		return procedureResultHandler.handleProcedureResult(procedurePath, procedureResult, arguments, procedure);
	}
	
	@Override
	public DefinitionPath getDefinitionPath(){
        return procedure.getDefinitionPath();
    }
	

	@Override
	boolean isProcedureEnabledForJobType() {
		return true;
	}

	private static final ProcedureResultHandler NULL_RESULT_HANDLER = new ProcedureResultHandler() {
		@Override
		public boolean handleProcedureResult(DefinitionPath procedurePath, ProcedureResult procedureResult,
				com.raldaro.adk.data.Arguments arguments, Procedure procedure) {
			return false;
		}
	};

}
