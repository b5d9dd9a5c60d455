package com.raldaro.adk.runtime.me;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.alarmaction.AlarmActionExecutor;
import com.raldaro.adk.configuration.component.ComponentTransaction;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.MEEnabledComponent;
import com.raldaro.adk.configuration.component.Outage;
import com.raldaro.adk.configuration.component.OutagesComponent;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.alarm.AlarmOwner;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.runtime.connection.ConnectionOwner;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureOwner;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.ProcedureResultHandler;
import com.raldaro.adk.runtime.procedure.ProcedureSubscription;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.service.concurrency.ADKQueue;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.JobFilter;
import com.raldaro.adk.runtime.service.concurrency.QueueFullException;
import com.raldaro.adk.runtime.service.concurrency.RemovalJobFilter;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CombiningMapSupplier;
import com.raldaro.adk.util.log.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonitoredEntity extends RuntimeObject implements ConnectionOwner,
													ProcedureOwner,
													RuleOwner,
													AlarmOwner,
													CombiningMapSupplier,
													ProcedureResultHandler {
	/**
	 * Sorts in descending re-execution priority. For priorities 2 (p1) and 5 (p2) the result is 5
	 * - 2 = 3, so the priority-5 procedure comes first.
	 */
	private static final Comparator<Procedure> ORDER_BY_RE_EXECUTE_PRIORITY = new Comparator<Procedure>() {
		public int compare(Procedure p1, Procedure p2) {
			//higher re-execute priority take precedence
			return p2.getReExecutionPriority() - p1.getReExecutionPriority();
		}
	};

	/**
	 * Why the entity stopped. Only DELETED reports the entity as deleted; the other types are
	 * stops from which it may start again.
	 */
	public enum MEStopType {
		DELETED("deleted", true),
		DISABLED("disabled", false),
		AGENT_STOPPED("stopped because Diagnostic Server stopped", false),
		LAST_CLIENT_DISCONNECTED("stopped because last client disconnected", false);

		private final String logMessage;
		private final boolean isMEDeleted;

		private MEStopType(final String pLogMessage, final boolean pIsMEDeleted) {
			logMessage = pLogMessage;
			isMEDeleted = pIsMEDeleted;
		}

		public String getLogMessage() {
			return logMessage;
		}

		public boolean isMEDeleted() {
			return isMEDeleted;
		}

	}

	private static final Log log = new Log(MonitoredEntity.class);
	private ADKQueue jobQueue;
	private ADKQueue auxiliaryJobQueue;
	private volatile MonitoredEntityState monitoredEntityState = MonitoredEntityState.INITIALISING;
	private final Map<DefinitionPath, Procedure> procedures = new HashMap<DefinitionPath, Procedure>(64, 0.5f);
	private final MonitoredEntityOwner meOwner;
	private final JobOwner jobOwner = new MonitoredEntityJobOwner();
	private File packageDir;
	private AlarmActionExecutor alarmActionExecutor;

	/**
	 * Examine the old and new PropertiesComponents. Reschedule or spawn the procedures that require re-execution
	 * because of properties that differ between the two components.
	 */
	private void checkForProcedureReExecution(final PropertiesComponent pOldPropertiesComponent,
							final PropertiesComponent pPropertiesComponent) {
		// A missing old or new component counts as empty. This way, adding or removing the whole
		// component still shows up as differing property names.
		PropertiesComponent oldPropertiesComponent = pOldPropertiesComponent;
		if (oldPropertiesComponent == null) {
			oldPropertiesComponent = new PropertiesComponent();
		}
		PropertiesComponent propertiesComponent = pPropertiesComponent;
		if (propertiesComponent == null) {
			propertiesComponent = new PropertiesComponent();
		}
		final List<String> namesOfDifferingProperties = oldPropertiesComponent.findNamesOfDifferingProperties(propertiesComponent);
		if (namesOfDifferingProperties.size() == 0) {
			//no changes
			return;
		}

		// apply changes
		final List<Procedure> reexecuteList = new ArrayList<Procedure>();
		for (final Procedure procedure : procedures.values()) {
			// Only procedures that depend on at least one of the changed property names are
			// re-executed.
			if (procedure.requiresReExecution(namesOfDifferingProperties)) {
				reexecuteList.add(procedure);
			}
		}

		if (reexecuteList.size() == 0) {
			//no changes
			return;
		}

		// The list is sorted first so that higher-priority procedures are rescheduled or spawned
		// before lower-priority ones.
		Collections.sort(reexecuteList, ORDER_BY_RE_EXECUTE_PRIORITY);

		//Execute procedures. Ensure we handle procedures with higher re-execute priorities first
		for (final Procedure procedure : reexecuteList) {
			final DefinitionPath procedureDefinitionPath = procedure.getDefinitionPath();

			// Find queued jobs that would execute the procedure and reschedule them.
			// If there are no such jobs then schedule execution now.
			final List<Job> matchingJobs = findMatchingJobs(new JobFilter() {
				@Override
				public boolean matches(final Job pJob) {
					// The filter compares exact classes, not instanceof. A subclass of these job
					// types does not match and is not rescheduled.
					if (pJob.getClass() == NonInteractiveProcedureJob.class
						&& ((NonInteractiveProcedureJob) pJob).getDefinitionPath().equals(procedureDefinitionPath)) {
						return true;

					} else if (pJob.getClass() == SSRProcedureJob.class
						&& ((SSRProcedureJob)pJob).getDefinitionPath().equals(procedureDefinitionPath)) {
						return true;

					} else if(pJob.getClass() == HealthCheckProcedureJob.class
							&& ((HealthCheckProcedureJob)pJob).getDefinitionPath().equals(procedureDefinitionPath)) {
						return true;

					}else if(pJob.getClass() == MobileMonitroingProcedureJob.class
							&& ((MobileMonitroingProcedureJob)pJob).getDefinitionPath().equals(procedureDefinitionPath)) {
						return true;

					}

					return false;
				}
			});

			//If the procedure already has a queued job don't start another
			if (matchingJobs.size() == 0 && !procedure.isRunInBackground()
					&& !(procedureDefinitionPath.getDefinitionName().equalsIgnoreCase("SQLAnalysis")) ) {
				// A procedure is spawned immediately only when none of its jobs is queued, it does
				// not run in the background, and its definition name is not "SQLAnalysis"
				// (compared ignoring case).
				spawnProcedure(procedure, 0);
			}

			// Every queued job for this definition path, in either queue, is moved to run now
			// rather than at its scheduled time.
			for (final Job job : matchingJobs) {
				//reschedule all queued jobs of this procedure definition path to run now
				if (job.getClass() == NonInteractiveProcedureJob.class
						&& ((NonInteractiveProcedureJob) job).getDefinitionPath().equals(procedureDefinitionPath)) {
					((NonInteractiveProcedureJob) job).reschedule(System.currentTimeMillis());

				} else if (job.getClass() == SSRProcedureJob.class && ((SSRProcedureJob) job).getDefinitionPath()
							.equals(procedureDefinitionPath)) {
					((SSRProcedureJob) job).reschedule(System.currentTimeMillis());
				}else if (job.getClass() == HealthCheckProcedureJob.class && ((HealthCheckProcedureJob) job).getDefinitionPath()
						.equals(procedureDefinitionPath)) {
					((HealthCheckProcedureJob) job).reschedule(System.currentTimeMillis());
				}else if (job.getClass() == MobileMonitroingProcedureJob.class && ((MobileMonitroingProcedureJob) job).getDefinitionPath()
						.equals(procedureDefinitionPath)) {
					((MobileMonitroingProcedureJob) job).reschedule(System.currentTimeMillis());
				}
			}

		}
	}

	/**
	 * Looks only at queued jobs in both queues, main queue first. Jobs that are already running
	 * are left out; findMatchingJobsIncludingActive covers those.
	 */
	private List<Job> findMatchingJobs(final JobFilter filter) {
		final List<Job> matchingJobs = new ArrayList<Job>();
		matchingJobs.addAll(jobQueue.findMatchingJobs(filter));
		matchingJobs.addAll(auxiliaryJobQueue.findMatchingJobs(filter));
		return matchingJobs;
	}

	private List<Job> findMatchingJobsIncludingActive(final JobFilter filter) {
		final List<Job> matchingJobs = new ArrayList<Job>();
		matchingJobs.addAll(jobQueue.findMatchingJobsIncludingActive(filter));
		matchingJobs.addAll(auxiliaryJobQueue.findMatchingJobsIncludingActive(filter));
		return matchingJobs;
	}


	/**
	 * When enabling, the state is reset to INITIALISING before start(). When disabling, the state
	 * is set after doStop, so DISABLED is always the final state.
	 */
	private void applyEnabled() {
		final MEEnabledComponent meEnabledComponent = (MEEnabledComponent) getRuntimeDefinition().getComponent(
																							ComponentType.ME_ENABLED);
		assert meEnabledComponent != null: toDebugString() + "MEEnabledComponent was not defined";
		if (meEnabledComponent.isEnabled()) {
			setMonitoredEntityStateOnly(MonitoredEntityState.INITIALISING);
			start();
		} else {
			doStop(MEStopType.DISABLED, true);
			setMonitoredEntityStateOnly(MonitoredEntityState.DISABLED);
		}
	}

	/**
	 * Old OutageJobs are removed before scheduledPlannedOutageAndIsActive runs. That check can
	 * queue a fresh OutageJob, and it must survive this removal.
	 */
	private void applyOutages() {
		initOutages();
		removeMatchingJobs(new RemovalJobFilter() {
			@Override
			public boolean matches(final Job job) {
				return job instanceof OutageJob;
			}

			@Override
			public String getRemovalReason() {
				return "Planned outage updated";
			}
		});

		if (log.isDebug()) {
            log.debug(toDebugString() + ".applyOutages()");
        }
		// If the entity is disabled, the check short-circuits, so no OutageJob is queued.
		// Initialisation is queued only when leaving an outage that is no longer active.
		if (!isDisabled() && !scheduledPlannedOutageAndIsActive()
		        && getMonitoredEntityState() == MonitoredEntityState.PLANNED_OUTAGE) {
			queueJob(new InitJob(jobOwner), "initialise");
		}
	}

	// Check if we have a scheduled outage
	private boolean scheduledPlannedOutageAndIsActive() {
		// This check has side effects. If the next outage is active it puts the entity into
		// planned outage; otherwise it queues an OutageJob for that outage.
		final OutagesComponent outages = (OutagesComponent) getRuntimeDefinition().getComponent(ComponentType.OUTAGES);
		if (outages != null) {
			final Outage nextOutage = outages.getNextOutage();
			if (nextOutage != null) {
				// Check if we are potentially still in an outage
				if (nextOutage.isActive(System.currentTimeMillis())) {
					putIntoPlannedOutageState(nextOutage);
					return true;
				} else {
					queueJob(new OutageJob(jobOwner, nextOutage), "outage");
				}
			}
		}
		return false;
	}

	private void removeJobsOfTypes(final Class<?>... jobTypesToRemoveFromQueue) {
		assert jobTypesToRemoveFromQueue != null: "jobTypesToRemoveFromQueue must be non-null";
		removeMatchingJobs(new RemovalJobFilter() {
			@Override
			public boolean matches(final Job pJob) {
				final Class<? extends Job> jobType = pJob.getClass();
				for (final Class<?> jobTypeToRemove: jobTypesToRemoveFromQueue) {
					// A StopJob is never removed, even when its class is listed.
					if (jobType == jobTypeToRemove && jobType != StopJob.class) {
						return true;
					}
				}
				return false;
			}

			@Override
			public String getRemovalReason() {
				return "removed by type";
			}
		});
	}

	/**
	 * Remove jobs from the main and auxiliary job queues that match the specified filter.
	 * @param filter Only jobs that match the filter will be removed.
	 * @return the number of removed jobs
	 */
	private int removeMatchingJobs(final RemovalJobFilter filter) {
		int removed = jobQueue.removeMatchingJobs(filter, false);
		removed += auxiliaryJobQueue.removeMatchingJobs(filter, true);
		return removed;
	}

	private void removeJobsCancelledByOutage() {
		this.removeMatchingJobs(new RemovalJobFilter() {
			@Override
			public boolean matches(final Job pJob) {
				// Jobs that are not MonitoredEntityJobs are always kept.
				if (pJob instanceof MonitoredEntityJob) {
					final MonitoredEntityJob monitoredEntityJob = (MonitoredEntityJob) pJob;
					if (monitoredEntityJob.isCancelledByOutage()) {
						if (log.isDebug()) {
							log.debug(monitoredEntityJob + " cancelled by outage");
						}
						return true;
					}
				}
				return false;
			}

			@Override
			public String getRemovalReason() {
				return "ME unavailable";
			}
		});
	}

	private void removeJobsCancelledByDisablement() {
		this.removeMatchingJobs(new RemovalJobFilter() {
			@Override
			public boolean matches(final Job pJob) {
				if (pJob instanceof MonitoredEntityJob) {
					final MonitoredEntityJob monitoredEntityJob = (MonitoredEntityJob) pJob;
					if (monitoredEntityJob.isCancelledByDisablement()) {
						if (log.isDebug()) {
							log.debug(monitoredEntityJob + " cancelled by disablement");
						}
						return true;
					}
				}
				return false;
			}

			@Override
			public String getRemovalReason() {
				return "ME disabled";
			}
		});
	}

	@Override
	@JsonProperty("ConnectionName")
	public String getMonitoredEntityName() {
		return getRuntimeDefinition().getName();
	}

	@Override
	public String resolveFileVersion(final String packageName, final String fileName) throws FileNotFoundException {
		// packageDir is cached on the first call. Later calls reuse it even when they pass a
		// different packageName.
		if (packageDir == null) {
			packageDir = new File(FileUtils.getConfigurationDirectory().getAbsolutePath() + "\\Package\\" + packageName);
		}
		return meOwner.resolveFileVersion(packageDir, getTechnologyPath(), fileName);
	}

	@Override
	public String resolveAndDecryptSql(final String packageName, final String fileName) throws IOException, ADKException {
		if (packageDir == null) {
			packageDir = new File(FileUtils.getConfigurationDirectory().getAbsolutePath() + "\\Package\\" + packageName);
		}
		return meOwner.resolveAndDecryptSql(packageDir, getTechnologyPath(), fileName);
	}

	public String getMonitoredEntityVersionName() {
		final TechnologyComponent technologyComponent = getTechnologyComponent();
		if (technologyComponent != null) {
			return technologyComponent.getVersionName();
		} else {
			return null;
		}
	}


	/**
	 * Marks this monitored entity as destroyed.
	 */
	public void markAsDestroyed() {
		setMonitoredEntityStateAndState(MonitoredEntityState.DESTROYED, Severity.DISABLED);
	}
	/**
	 * Stop asynchronously
	 * @param meStopType type/reason for stopping
	 * @throws ADKException if unable to stop
	 */
	public void stop(final MEStopType meStopType, final boolean sendMessage) throws ADKException {
		if (log.isDebug()) {
            log.debug(toDebugString() + ".stop()");
        }
		try {
			// cancel the currently running jobs in both queues
			jobQueue.cancelActiveJobs();
			auxiliaryJobQueue.cancelActiveJobs();
			// this just gets added to the queue, the actual stop happens when the job runs
			jobQueue.add(new StopJob(jobOwner, meStopType, sendMessage));
		} catch (final QueueFullException e) {
			// discard queued jobs so the stop can be queued
			jobQueue.clear("queue full while stopping ME");
			auxiliaryJobQueue.clear("queue full while stopping ME");

			jobQueue.add(new StopJob(jobOwner, meStopType, sendMessage));
		}
	}

	public boolean isAgentME() {
		// Compared ignoring case, so "_AGENT" also counts as the agent entity.
		return getMonitoredEntityName().equalsIgnoreCase("_agent");
	}

	public boolean isDynamicHost() {
		final String dynamicHost = getProperty("clusterHostIsDynamic");
		return Strings.isSame(dynamicHost, "true");
	}

	@Override
	public void propagateComponentChanges(final ComponentTransaction componentTransaction) throws ADKException {
		if (log.isDebug()) {
            log.debug(toDebugString() + ": propagateComponentChanges(" + componentTransaction + ")");
        }
		// The change is only queued here. updateConfig applies it later on the job queue, in order
		// with the other jobs of this entity.
		queueJob(new UpdateConfigJob(jobOwner, componentTransaction), "Config update");
	}

	private void updateConfig(final ComponentTransaction componentTransaction) {
		if (log.isDebug()) {
			log.debug(toDebugString() + ".doConfigUpdate(" + componentTransaction + ")");
		}
		try {
			getRuntimeDefinition().updateTypes(componentTransaction);
		} catch (final ADKException adkException) {
			// A failed update is logged and not rethrown, so the job continues.
			log.error("Failed to update " + MonitoredEntity.class.getSimpleName() + ": " + getMonitoredEntityName(), adkException);
		}
	}

	private void doAddChild(final Definition childDefinition, final DefinitionPath childPath) {
		try {
			switch (childPath.getDefinitionType()) {
				case CONNECTION:
					// A connection change restarts the entity, except during a planned outage,
					// where the restart is skipped.
					if (getMonitoredEntityState() != MonitoredEntityState.PLANNED_OUTAGE) {
						doRestart();
					}
					break;

				case PROCEDURE:
					doAddProcedure(childDefinition, childPath);
					break;

				case RULE:
					doAddRule(childDefinition, childPath);
					break;

				case ACTION:
					alarmActionExecutor.addAction(childDefinition);
					break;

				default:
					log.error("Unable to update" + " " + childPath + " for " + MonitoredEntity.class.getSimpleName() + ": " +  getMonitoredEntityName());
			}
		} catch (final ADKException adkException) {
			log.error("Failed to update " + MonitoredEntity.class.getSimpleName() + " " + getMonitoredEntityName() + " child " +  childPath, adkException);
		}
	}

	private void setOrUpdateResumeUntilToAllPlannedOutageAndResumeCurrentME() {
		// May only be called while in planned outage.
		assert monitoredEntityState == MonitoredEntityState.PLANNED_OUTAGE : "attempt to resume monitoring for the monitored entity:" + this
																				+ " that is not in planned outage state";

		final OutagesComponent outagesComponent =
				(OutagesComponent) getRuntimeDefinition().getComponent(ComponentType.OUTAGES);
		if (outagesComponent != null) {
			final Outage nextOutage = outagesComponent.getNextOutage();
			// With no next outage this returns early. No InitJob is queued and the state does not
			// change here.
			if (nextOutage == null) {
				return;
			}
			// we are here while getting out from outage
			long remainder = nextOutage.getDurationRemainder();
			if (remainder > 0) {
				// The rest of the current outage is pushed onto every outage as its resume-until
				// time. For example, a remainder of 600000 ms at time T gives resumeUntil T +
				// 600000 for all of them.
				long resumeUntil = System.currentTimeMillis() + remainder;
				for (final Outage outage : outagesComponent.getOutages()) {
				    outage.setResumeUntil(resumeUntil);
				}
				PersistentDefinition meDefinition = getDefinitionProvider();
				// The updated outages are persisted to the configuration store. A failure is only
				// logged, and monitoring still resumes.
				try {
					meDefinition.setComponent(outagesComponent);
					getConfigurationStore().updateDefinition(meDefinition);
				} catch (ADKException exception) {
					log.error("Error set up attribute resumeUntil to outages." + exception, exception);
				}
			}
		}
		// Pending StartJobs are dropped so that the InitJob queued below is the only start path.
		removeMatchingJobs(new RemovalJobFilter() {
			@Override
			public boolean matches(final Job job) {
				return job instanceof StartJob;
			}

			@Override
			public String getRemovalReason() {
				return "Connection is being resume";
			}
		});
		queueJob(new InitJob(jobOwner), "initialise");
	}

	private void doUpdateChild(final DefinitionPath childPath, final ComponentTransaction componentTransaction) {
		switch (childPath.getDefinitionType()) {
			case CONNECTION:
				if (getMonitoredEntityState() != MonitoredEntityState.PLANNED_OUTAGE) {
					doRestart();
				}
				break;

			case PROCEDURE:
				doUpdateProcedure(childPath, componentTransaction);
				break;

			case RULE:
				doUpdateRule(childPath, componentTransaction);
				break;

			case ACTION:
				try {
					// Failures are logged and the switch carries on with no exception thrown.
					alarmActionExecutor.updateActions(childPath, componentTransaction);
				} catch (ADKException exception) {
					log.error("Unable to update" + " " + childPath + " for " + MonitoredEntity.class.getSimpleName()
							+ ": " + getMonitoredEntityName());
				}
				break;

			default:
				log.error("Unable to update" + " " + childPath + " for " + MonitoredEntity.class.getSimpleName() + ": " +  getMonitoredEntityName());
		}
	}

	private void doDeleteChild(final DefinitionPath childPath) {
		switch (childPath.getDefinitionType()) {
			case CONNECTION:
				if (getMonitoredEntityState() != MonitoredEntityState.PLANNED_OUTAGE) {
					doRestart();
				}
				break;

			case PROCEDURE:
				doDeleteProcedure(childPath);
				break;

			case RULE:
				doDeleteRule(childPath);
				break;

			case ACTION:
				alarmActionExecutor.deleteAction(childPath);
				break;

			default:
				log.error("Unable to update" + " " + childPath + " for " + MonitoredEntity.class.getSimpleName() + ": " +  getMonitoredEntityName());
		}
	}

	public void subscribe(final ProcedureSubscription procedureSubscription) {
		if (log.isDebug()) {
            log.debug(toDebugString() + ".subscribe(" + procedureSubscription + ")");
        }
		assert procedureSubscription.getDefinitionPath().containsType(DefinitionType.MONITORED_ENTITY)
				: "Procedure subscription path (" + procedureSubscription.getDefinitionPath()
				+ ") must contain a monitored entity type";

		// A new subscriber gets the latest result at once, if there is one, before any further
		// execution.
		final ProcedureResult latestResult = getLatestProcedureResult(procedureSubscription.getProcedureExecutionKey());
		if (latestResult != null) {
			procedureSubscription.handleProcedureResult(procedureSubscription.getDefinitionPath(), latestResult, null, null);
		}
		// Handling that result may disconnect the subscription. In that case no SubscribeJob is
		// queued.
		if (!procedureSubscription.isDisconnected()) {
			queueJob(new SubscribeJob(jobOwner, procedureSubscription), "subscription");
		}
	}
}
