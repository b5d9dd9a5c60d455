package com.raldaro.adk.runtime.me;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageDispatchListener;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.configuration.component.ProcedureLTHComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.DataMgmtException;
import com.raldaro.adk.data.alarm.AlarmOwner;
import com.raldaro.adk.data.store.ssr.SSRService;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.connection.ConnectionOwner;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.NullQueryOwner;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureException;
import com.raldaro.adk.runtime.procedure.ProcedureExecutionKey;
import com.raldaro.adk.runtime.procedure.ProcedureHistory;
import com.raldaro.adk.runtime.procedure.ProcedureOwner;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.ProcedureResultHandler;
import com.raldaro.adk.runtime.procedure.QueryOwner;
import com.raldaro.adk.runtime.rule.OperationalRule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.RemovalJobFilter;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CombiningMapSupplier;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

public class MonitoredEntity extends RuntimeObject implements ConnectionOwner, ProcedureOwner, RuleOwner, AlarmOwner, CombiningMapSupplier, ProcedureResultHandler {

	private static final QueryOwner NULL_QUERY_OWNER = new NullQueryOwner();
	private static final Log log = new Log(MonitoredEntity.class);
	private static Log adminAuditLog;

	private final Map<DefinitionPath, Connection> connections = new HashMap<DefinitionPath, Connection>(16);
	/**
	 * A load factor of 0.5 makes the map resize once it is half full.
	 */
	private final Map<DefinitionPath, Procedure> procedures = new HashMap<DefinitionPath, Procedure>(64, 0.5f);
	private final Map<DefinitionPath, OperationalRule> operationalRules = new HashMap<DefinitionPath, OperationalRule>(8, 0.5f);

	/**
	 * The currently retained procedure results, keyed by procedure and arguments.
	 */
	private final ConcurrentMap<ProcedureExecutionKey, ProcedureHistory> procedureHistories = new ConcurrentHashMap<ProcedureExecutionKey, ProcedureHistory>(64, 0.5f);
	/**
	 * Guards the get-or-create in saveResultToHistory so two threads saving under the same key
	 * cannot each create and store their own history. Plain reads through getProcedureHistory do
	 * not take this lock.
	 */
	private final Object procedureHistoriesMonitor = new Object();

	private final MonitoredEntityOwner meOwner;
	private final SSRService ssrService;
	private final JobOwner jobOwner = new MonitoredEntityJobOwner();
	
	class RacProcedureResultHandler implements ProcedureResultHandler {

		private ConcurrentLinkedQueue<ProcedureResult> queue;
		private CountDownLatch latch;
		private String racInstanceNum;

		public RacProcedureResultHandler(String pRacInstanceNum, ConcurrentLinkedQueue<ProcedureResult> pQueue, CountDownLatch pLatch) {
			this.racInstanceNum = pRacInstanceNum;
			this.queue = pQueue;
			this.latch = pLatch;
		}

		@Override
		public boolean handleProcedureResult(DefinitionPath procedurePath, ProcedureResult procedureResult, Arguments arguments, Procedure procedure) {
			return true;
		}

		public boolean handle(ProcedureResult procedureResult) {
			// Tags the result with the RAC instance number so entries in the shared queue can be
			// told apart by node. The number is null when the property is unset.
			procedureResult.setAttachObject(this.racInstanceNum);
			this.queue.add(procedureResult);
			// Counts down only after the add, so a thread released from await on the latch will
			// find this result in the queue. Each handled result releases exactly one count.
			this.latch.countDown();
			return true;
		}

	}

	/**
	 * Execute a procedure interactively. The role of the principal and the supplied arguments are checked before
	 * the procedure is run.
	 *
	 * @param pProcedureDefinitionPath The definition path of the procedure to run
	 * @param arguments The Arguments to supply to that procedure
	 * @param procedureResultHandler listener that will receive the procedure result
	 * @param principal The principal that is executing the procedure.
	 * @return a MessageDispatchListener that supplies the result, or the failure, to procedureResultHandler.
	 * @exception ADKException if the procedure is not found while connected, the principal may not run it, or the
	 * required arguments are missing
	 */
	public MessageDispatchListener executeProcedureInteractively(DefinitionPath pProcedureDefinitionPath, Arguments arguments, ProcedureResultHandler procedureResultHandler, Principal principal) throws ADKException {
		assert pProcedureDefinitionPath != null : "pProcedureDefinitionPath is a required parameter";
		assert arguments != null : "arguments is a required parameter";
		assert procedureResultHandler != null : "procedureResultHandler is a required parameter";
		assert principal != null : "principal is a required parameter";

		if (log.isDebug()) {
			log.debug(toDebugString() + ".executeProcedureInteractively(" + pProcedureDefinitionPath + ", " + arguments + ")");
		}
		// Paths are qualified with this monitored entity before lookup, so callers may pass
		// unqualified paths.
		DefinitionPath procedureDefinitionPath = toPathWithME(pProcedureDefinitionPath);
		Procedure procedure = getProcedure(procedureDefinitionPath);
		if (getMonitoredEntityState() == MonitoredEntityState.CONNECTED) {

			if (log.isDebug()) {
				log.debug(toDebugString() + ".executeProcedureInteractively(" + pProcedureDefinitionPath + ") - ME is available");
			}
			if (procedure == null) {
				throw new ProcedureException(procedureDefinitionPath, "Collection " + pProcedureDefinitionPath + " not found");
			}
			try {
				procedure.checkAllowedToRunWithRole(principal.getRole());
			} catch (ProcessMessageException processMessageException) {
				// A role rejection is written to the audit trail before it is rethrown. Successful
				// runs are not logged here.
				logToAdminAuditLog(principal, procedure, arguments, "Execution failed : " + ADKException.getUserFriendlyMessage(processMessageException));
				throw processMessageException;
			}

			// A procedure that is not executable interactively is not run unless it was
			// rescheduled due to a subscription. The caller gets its latest stored result instead.
			if (!procedure.isRescheduledDueToSubscription() && !procedure.isExecutableInteractively()) {
				return sendResultForHeavyProcedure(pProcedureDefinitionPath, arguments, procedureResultHandler, procedure);
			}
			try {
				// A missing argument only fails the request if the procedure's query exists for this version
				arguments.checkRequiredArgumentsSupplied(procedure.getArguments());
				return new InteractiveProcedureMessageDispatchListener(procedure, pProcedureDefinitionPath, arguments, procedureResultHandler, principal);
			}
			catch ( DataMgmtException dataMgmtException ) {
					if (procedure.queryExistsForVersion() ) {
						throw dataMgmtException;
					}
			}
		}

		// Reached when the entity is not connected, or when required arguments are missing and the
		// procedure's query does not exist for this version. The caller then gets a failed-result
		// listener instead of an exception.
		QueryOwner queryOwner = procedure;
		// Procedure is null only when it was not found while disconnected. A found procedure is
		// used as the query owner of the failure.
		if (queryOwner == null) {
			queryOwner = new NullQueryOwner();
		}
		return new InteractiveProcedureFailedResultListener(queryOwner, pProcedureDefinitionPath, procedureResultHandler);
	}

	/**
	 * Skips the execution of a procedure that is not executable interactively. Only the latest existing result is
	 * sent, or an empty result if none exists.
	 */
	private MessageDispatchListener sendResultForHeavyProcedure(DefinitionPath pProcedureDefinitionPath, Arguments arguments, ProcedureResultHandler procedureResultHandler, Procedure procedure) {
		if ( log.isDebug() ) {
			log.debug("Procedure too heavy so skipped execution of " + pProcedureDefinitionPath);
		}
		ProcedureExecutionKey procedureExecutionKey = new ProcedureExecutionKey(procedure, arguments);
		// The result is captured now. The listener sends this snapshot even if a newer result is
		// saved before the message is dispatched.
		ProcedureResult latest = getLatestProcedureResult(procedureExecutionKey);
		if (latest == null) {
			return new MessageDispatchListener() {
				// Dispatch errors are dropped, so the handler receives nothing in that case.
				@Override
				public void messageDispatchError(Message msg, String target, boolean isSubject) {
				}
				@Override
				public void messageDispatched(Message msg, String target, boolean isSubject) {
					ProcedureResult procedureResult = new ProcedureResult(procedure, 0L);
					procedureResultHandler.handleProcedureResult(procedure.getDefinitionPath(), procedureResult, null, null);
				}
			};
		}
		else {
			return new MessageDispatchListener() {
				@Override
				public void messageDispatchError(Message msg, String target, boolean isSubject) {
				}
				@Override
				public void messageDispatched(Message msg, String target, boolean isSubject) {
					procedureResultHandler.handleProcedureResult(procedure.getDefinitionPath(), latest, null, null);
				}
			};
		}
	}

	/**
	 * Log to the admin audit trail whenever a procedure is executed.
	 */
	private void logToAdminAuditLog(Principal principal, Procedure procedure, Arguments arguments, String message) {
		assert principal != null : "principal is a required parameter";
		assert procedure != null : "procedure is a required parameter";
		assert message != null : "message is a required parameter";

		// Lazy creation happens under the class lock, shared by all entities. Every caller passes
		// through the lock before the read below, so the assigned logger is visible to it.
		synchronized(MonitoredEntity.class) {
			if( adminAuditLog == null){
				adminAuditLog = new Log(Logger.getLogger("adminaudittrail"));
			}
		}
		// Arguments is not asserted, but it is dereferenced here and must be non-null.
		adminAuditLog.info("User " + principal.getOrigin() + ", Role " + principal.getRole() + " executed '" + procedure.getDisplayName() + "' with arguments " + arguments.toUserFriendlyString() + "; " + message);
	}

	public ProcedureHistory getProcedureHistory(ProcedureExecutionKey procedureExecutionKey) {
		return procedureHistories.get(procedureExecutionKey);
	}

	private ProcedureResult getRecentProcedureResult(ProcedureExecutionKey procedureExecutionKey) {
		ProcedureHistory procedureHistory = getProcedureHistory(procedureExecutionKey);
		// A result is returned only if it was collected within the minimum refresh interval. An
		// older result gives null.
		if( procedureHistory != null &&  procedureHistory.isCollectedWithinMiniumRefreshInterval()){
			ProcedureResult procedureResult = procedureHistory.getProcedureResult();
			if (procedureResult != null) {
				return procedureResult;
			}
		}

		return null;

	}

	/**
	 * Get the most recent procedure result for a given procedure execution key
	 *
	 * @param procedureExecutionKey
	 * @return a ProcedureResult if one can be found or null if not.
	 */
	@Override
	public ProcedureResult getLatestProcedureResult(ProcedureExecutionKey procedureExecutionKey) {
		ProcedureHistory procedureHistory = getProcedureHistory(procedureExecutionKey);
		if (procedureHistory != null) {
			ProcedureResult procedureResult = procedureHistory.getProcedureResult();
			if (procedureResult != null) {
				if (log.isDebug()) {
					log.debug(toDebugString() + ".getCachedProcedureResult for " + procedureExecutionKey + " - return result from cache");
				}
				return procedureResult;
			}
			if (log.isDebug()) {
				log.debug(toDebugString() + ".getCachedProcedureResult for " + procedureExecutionKey + ") - no result in outcome");
			}
		}
		else {
			if (log.isDebug()) {
				log.debug(toDebugString() + ".getCachedProcedureResult for " + procedureExecutionKey + ") - no outcome stored");
			}
		}
		return null;
	}

	@Override
	public List<ProcedureResult> getLatestProcedureResults(DefinitionPath procedurePath) {
		assert procedurePath != null : "procedurePath is a required parameter";
		assert procedurePath.getDefinitionType() == DefinitionType.PROCEDURE : "procedurePath must be a path to a procedure";

		String procedureName = procedurePath.getDefinitionName();
		List<ProcedureResult> result = new ArrayList<ProcedureResult>();

		// Scans every stored history without locking. The iteration is weakly consistent, so
		// histories added during the scan may or may not appear.
		for (ProcedureHistory procedureHistory: procedureHistories.values()) {
			// Matches on table name equal to the procedure's definition name. SSR, health-check
			// and mobile-monitoring histories are excluded.
			if ((procedureHistory.getIdentifier().getTableName().equals(procedureName)) && !procedureHistory.isForSSR() && !procedureHistory.isForHealthCheck() && !procedureHistory.isForMobileMonitoring()) {
				if (procedureHistory.getProcedureResult() != null) {
					result.add(procedureHistory.getProcedureResult());
				}
			}
		}
		return result;
	}

	/**
	 * Store a procedure result in the local outcome.
	 *
	 * @param procedureResult the procedure result to be cached.
	 */
	@Override
	public void saveResultToHistory(ProcedureResult procedureResult, Procedure procedure, Arguments pArguments) {
		// With retention mode NEVER nothing is stored, and later lookups for this key return null.
		if (procedure.getDataRetentionMode() != Procedure.DataRetentionMode.NEVER) {
			// Defaults are filled in before building the key, so calls that omit default-valued
			// arguments and calls that pass them explicitly share one history.
			Arguments arguments = pArguments.toArgumentsWithDefaults(procedure);
			ProcedureExecutionKey procedureExecutionKey = new ProcedureExecutionKey(procedure, arguments);
			synchronized (procedureHistoriesMonitor) {
				ProcedureHistory procedureHistory = getProcedureHistory(procedureExecutionKey);
				if (procedureHistory == null) {
					procedureHistory = new ProcedureHistory(getMonitoredEntityName(), procedure.getPackageName(), procedure.getProcedureName(), procedure.getKeyColumnName(), arguments);
					procedureHistories.put(procedureExecutionKey, procedureHistory);
				} 
				// Non-historic data from the previous result is cleared before the new result
				// replaces it.
				procedureHistory.clearNonHistoricData();
				if (log.isDebug()) {
					log.debug(toDebugString() + ".storeProcedureResult: storing" + procedureResult + " with key " + procedureExecutionKey);
				}
				procedureHistory.setProcedureResult(procedureResult);
			}
		}
	}

	/**
	 * Execute a procedure and block until it is complete or times out.
	 *
	 */
	public ProcedureResult executeProcedureInteractivelyAndBlock(DefinitionPath procedureDefinitionPath, Arguments arguments, long overridingFinishTime, Boolean persistenceOverride, Failure failure, long timeout) {
		assert procedureDefinitionPath != null : "procedureDefinitionPath is a required parameter";
		assert arguments != null : "arguments is a required parameter";

		Procedure procedure = getProcedure(procedureDefinitionPath);
		if (procedure == null) {
			return new ProcedureResult(NULL_QUERY_OWNER, ExitStatus.INTERNAL_ERROR, new ProcedureException(procedureDefinitionPath, "Collection not found"), failure);
		}

		return blockingProcedureExecution(procedure, arguments, overridingFinishTime, persistenceOverride, failure, timeout);
	}

	/**
	 * Execute a procedure and block until it is complete or times out.
	 *
	 */
	private ProcedureResult blockingProcedureExecution(Procedure procedure, Arguments arguments, long overridingFinishTime, Boolean persistenceOverride, Failure failure, long timeout) {
		assert procedure != null : "procedure is a required parameter";
		assert arguments != null : "arguments is a required parameter";

		if (log.isDebug()) {
			log.debug(toDebugString() + ".blockingProcedureExecution(" + procedure + ", " + arguments + ", " + persistenceOverride);
		}
		if (getMonitoredEntityState() == MonitoredEntityState.CONNECTED) {
			InteractiveProcedureJob interactiveProcedureJob = new InteractiveProcedureJob(jobOwner, procedure, arguments, persistenceOverride);
			queueJob(interactiveProcedureJob, "procedure");
			if (log.isDebug()) {
				log.debug(toDebugString() + " wait for job " + interactiveProcedureJob);
			}
			long time = System.currentTimeMillis();
			if (!interactiveProcedureJob.waitForJobToFinish(timeout)) {
				if (log.isDebug()) {
					log.debug(toDebugString() + " timed out waiting for job " + interactiveProcedureJob);
				}

				// Return a time out result which is a valid result but empty.
				return new ProcedureResult(procedure, ExitStatus.EXECUTION_TIMEOUT, new ProcedureException(procedure.getDefinitionPath(), "Collection timed out"), overridingFinishTime, failure);
			}
			// The result is taken out of the job, so a second call would return null.
			ProcedureResult procedureResult = interactiveProcedureJob.getAndClearProcedureResult();

			// The job may have finished without leaving a procedure result.
			if (procedureResult == null) {
				if (log.isDebug()) {
					log.debug(toDebugString() + " timed out waiting for job " + interactiveProcedureJob);
				}
				return new ProcedureResult(procedure, ExitStatus.EXECUTION_TIMEOUT, new ProcedureException(procedure.getDefinitionPath(), "Collection timed out"), overridingFinishTime, failure);
			}

			time = System.currentTimeMillis() - time;
			if (log.isDebug()) {
				log.debug(toDebugString() + " job " + interactiveProcedureJob + " took " + time);
			}

			// Override the finish time of the procedure result
			return new ProcedureResult(procedureResult, overridingFinishTime);
		}

		if (log.isDebug()) {
			log.debug(toDebugString() + " ME is not available");
		}
		// When disconnected, the caller gets an empty result rather than a timeout, and the
		// failure argument is not used.
		return createEmptyProcedureResult(procedure);
	}

	private ProcedureResult blockingProcedureExecution(Procedure procedure, Arguments arguments, long overridingFinishTime, Boolean persistenceOverride, Failure failure) {
		// The default timeout is 300000 ms, which is 5 minutes.
		return blockingProcedureExecution(procedure, arguments, overridingFinishTime, persistenceOverride, failure, 300000L);
	}

	/**
	 * Schedule a procedure for execution with its default arguments.
	 *
	 * @param procedure the procedure to schedule
	 */
	private void scheduleProcedure(Procedure procedure) {
		assert !isDisabled(): "attempt to schedule procedure for the disabled monitored entity : " + this;
		// RAC procedures are not scheduled on an entity that has a RACInstanceNumber, whatever its
		// value, as long as it is non-empty.
		if (procedure.isRACProcedure() && isRACNodeMonitoredEntity()) {
			return;
		}
		Arguments arguments = Arguments.createArguments(procedure.getArguments(), true);
		ProcedureExecutionKey pek = new ProcedureExecutionKey(procedure, arguments);
		queueJob(new NonInteractiveProcedureJob(jobOwner, procedure, arguments, pek), "procedure");
	}

	private void scheduleSSRProcedure(Procedure procedure) {
		assert !isDisabled(): "attempt to schedule SSR procedure for the disabled monitored entity : " + this;
		if (procedure.isRACProcedure() && isRACNodeMonitoredEntity()) {
			return;
		}
		queueJob(new SSRProcedureJob(jobOwner, procedure), "SSR procedure");
	}

	private void scheduleHealthCheckProcedure(Procedure procedure) {
		assert !isDisabled(): "attempt to schedule health check procedure for the disabled monitored entity : " + this;
		// Health-check and mobile-monitoring jobs are skipped for any entity whose "rac" property
		// is "true". This is a different test from the RAC-node check used for ordinary and SSR
		// procedures.
		if ( isRACMonitoredEntity()) {
			return;
		}
		queueJob(new HealthCheckProcedureJob(jobOwner, procedure), "Health check procedure");
	}

	private void scheduleMobileMonitoringProcedure(Procedure procedure) {
		assert !isDisabled(): "attempt to schedule mobile monitoring procedure for the disabled monitored entity : " + this;
		if ( isRACMonitoredEntity()) {
			return;
		}
		queueJob(new MobileMonitroingProcedureJob(jobOwner, procedure), "Mobile monitoring procedure");
	}

	public void executeAggregatedProcedure(DefinitionPath pPath, Arguments agruments, CountDownLatch latch, ConcurrentLinkedQueue<ProcedureResult> queue ) throws ADKException {
		// The path is rewritten to this entity's name before lookup.
		DefinitionPath path = pPath.toPathWithType(DefinitionType.AGENT, DefinitionType.MONITORED_ENTITY, getMonitoredEntityName());
		// When not connected, this still releases one count so a caller waiting on the latch is
		// not held up by this entity. When connected, the handler releases it once the job's
		// result arrives.
		if (getMonitoredEntityState() != MonitoredEntityState.CONNECTED) {
			latch.countDown();
			return;
		}
		Procedure procedure = getProcedure(path);
		String racInstanceNum = getProperty("RACInstanceNumber");
		RacProcedureResultHandler handler = new RacProcedureResultHandler(racInstanceNum, queue, latch);
		RACNonInteractiveProcedureJob racJob = new RACNonInteractiveProcedureJob(jobOwner, procedure, agruments, handler);
		queueJob(racJob, "RAC NonInteractiveProcedureJob");
	}

	public boolean isRACMonitoredEntity() {
		String rac = getProperty("rac");
		if (Strings.isNullOrEmpty(rac)) {
			return false;
		}
		else {
			// Only the exact lowercase "true" counts. "TRUE", "yes" or a missing property all give
			// false.
			if (rac.equals("true")) {
				return true;
			}
		}
		return false;
	}

	private boolean isRACNodeMonitoredEntity() {
		String racNode = getProperty("RACInstanceNumber");
		if (Strings.isNullOrEmpty(racNode)) {
			return false;
		}

		return true;
	}

	/**
	 * RuleOwner implementation.
	 */
	@Override
	public <T extends RuntimeObject> T findRuntimeObject(DefinitionPath runtimeObjectDefinitionPath) {
		// The cast to T is unchecked. A caller expecting the wrong type fails with
		// ClassCastException at its own assignment, not here.
		switch (runtimeObjectDefinitionPath.getDefinitionType()) {

			case CONNECTION:
				return (T) connections.get(runtimeObjectDefinitionPath);

			case PROCEDURE:
				return (T) procedures.get(runtimeObjectDefinitionPath);

			case RULE:
				// Rules owned by procedures are searched before operational rules. The first
				// procedure that has the rule wins.
				for (Procedure procedure: procedures.values()) {
					if (procedure.hasRule(runtimeObjectDefinitionPath)) {
						return (T) procedure.getRule(runtimeObjectDefinitionPath);
					}
				}
				return (T) operationalRules.get(runtimeObjectDefinitionPath);

			default:
				try {
					// Lookup failures from the owner are turned into null, so callers cannot tell
					// "missing" from "failed".
					return (T) meOwner.getRuntimeObject(runtimeObjectDefinitionPath);
				}
				catch (ADKException exception) {
					return null;
				}
		}
	}

	/**
	 * ProcedureOwner implementation
	 */
	@Override
	public DefinitionPath getProcedureOwnersPath() {
		return getDefinitionPath();
	}

	// Updates the SSR schedule on a change of procedure
	@Override
	public void updateSSRProcedureScheduling(DefinitionPath procedureDefinitionPath, ProcedureLTHComponent procedureLTHComponent) {
		assert procedureDefinitionPath.containsType(DefinitionType.MONITORED_ENTITY) : "Procedure path (" + procedureDefinitionPath + ") must contain a monitored entity type";
		// Changes arriving while disconnected are dropped. Nothing here replays them on reconnect.
		if (getMonitoredEntityState() != MonitoredEntityState.CONNECTED) {
			return;
		}
		// SSR runs only when both the component and the SSR service are enabled.
		updateSSRProcedureSchedule (procedureDefinitionPath, procedureLTHComponent.isEnabled() && ssrService.isSSREnabled());
	}

	private void updateSSRProcedureSchedule(Procedure procedure, boolean enabled) {
		updateSSRProcedureSchedule(procedure, procedure.getDefinitionPath(), enabled);
	}

	private void updateSSRProcedureSchedule(DefinitionPath procedureDefinitionPath, boolean enabled) {
		updateSSRProcedureSchedule(getProcedure(procedureDefinitionPath), procedureDefinitionPath, enabled);
	}

	private void updateSSRProcedureSchedule(Procedure procedure, final DefinitionPath procedureDefinitionPath, boolean enabled) {
		if(procedure == null) {
			log.warn("Attempt to update the SSR schedule of a non-existent procedure.");
			return;
		}
		if(procedureDefinitionPath == null) {
			log.warn("Attempt to update the SSR schedule of a procedure without a definition path.");
			return;
		}
		// One filter serves both the lookup and the removal. It matches SSR jobs by definition
		// path only.
		RemovalJobFilter jobFilter = new RemovalJobFilter() {
			@Override
			public boolean matches(Job job) {
				return (job instanceof SSRProcedureJob && ((SSRProcedureJob)job).getDefinitionPath().equals(procedureDefinitionPath));
			}
			@Override
			public String getRemovalReason() {
				return "SSR procedure disabled";
			}
		};
		if (enabled) {
			List<Job> matchingJobs = findMatchingJobs(jobFilter);
			// Existing jobs are rescheduled rather than queuing another job, so at most one new
			// SSR job is added per call.
			if (matchingJobs.size()==0) {
				scheduleSSRProcedure(procedure);
				if (log.isDebug()) {
					log.debug("Starting SSR procedure " + procedureDefinitionPath);
				}
			} else {
				for (Job job : matchingJobs) {
					SSRProcedureJob ssrProcedureJob = (SSRProcedureJob) job;
					ssrProcedureJob.reschedule();
				}
				if (log.isDebug()) {
					log.debug("Rescheduling SSR procedure " + procedureDefinitionPath);
				}
			}
		} else {
			// Disabling removes every matching SSR job, using the filter's removal reason.
			removeMatchingJobs(jobFilter);
			if (log.isDebug()) {
				log.debug("Stopping SSR procedure " + procedureDefinitionPath);
			}
		}
	}

	private void updateHealthCheckProcedureSchedule(Procedure procedure, boolean enabled) {
		updateHealthCheckProcedureSchedule(procedure, procedure.getDefinitionPath(), enabled);
	}

}
