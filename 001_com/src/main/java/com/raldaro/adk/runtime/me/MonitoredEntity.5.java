package com.raldaro.adk.runtime.me;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.alarmaction.AlarmActionExecutor;
import com.raldaro.adk.configuration.component.ComponentTransaction;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.RuleSnoozeComponent;
import com.raldaro.adk.configuration.component.RuleThresholdsComponent;
import com.raldaro.adk.configuration.component.Snooze;
import com.raldaro.adk.configuration.component.Threshold;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.StateTransaction;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmOwner;
import com.raldaro.adk.data.alarm.MEAlarms;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.runtime.collector.ConnectionException;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.connection.ConnectionOwner;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureExecutionKey;
import com.raldaro.adk.runtime.procedure.ProcedureHistory;
import com.raldaro.adk.runtime.procedure.ProcedureOwner;
import com.raldaro.adk.runtime.procedure.ProcedureResultHandler;
import com.raldaro.adk.runtime.rule.OperationalRule;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.service.concurrency.ADKQueue;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.JobFilter;
import com.raldaro.adk.runtime.service.concurrency.QueueFullException;
import com.raldaro.adk.util.Filter;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.collection.CombiningMapSupplier;
import com.raldaro.adk.util.log.Log;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class MonitoredEntity extends RuntimeObject
    implements ConnectionOwner, ProcedureOwner, RuleOwner, AlarmOwner, CombiningMapSupplier, ProcedureResultHandler {

    private static final Log log = new Log(MonitoredEntity.class);
    // Jobs
    private ADKQueue jobQueue;
    private ADKQueue auxiliaryJobQueue;
    // Enum for types of stops

    public enum MEStopType {
        /**
         * Only DELETED counts as deletion. That flag decides whether stopping disposes the job
         * queues and discards the properties, rules and subscriptions.
         */
        DELETED("deleted", true),
        DISABLED("disabled", false),
        AGENT_STOPPED("stopped because Diagnostic Server stopped", false),
        LAST_CLIENT_DISCONNECTED("stopped because last client disconnected", false);

        private final String logMessage;
        private final boolean isMEDeleted;

        MEStopType(String pLogMessage, boolean pIsMEDeleted) {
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

    // State
    private volatile MonitoredEntityState monitoredEntityState = MonitoredEntityState.INITIALISING;
    private final MEAlarms meAlarms;
    // Child objects
    private final Map<DefinitionPath, Connection> connections = new HashMap<>(16);
    private final Map<DefinitionPath, Procedure> procedures = new HashMap<>(64, 0.5f);
    private final Map<DefinitionPath, OperationalRule> operationalRules = new HashMap<>(8, 0.5f);
    private final Map<ProcedureExecutionKey, ProcedureSubscriptions> procedureSubscriptionsMap = new HashMap<>(64, 0.5f);
    private final ConcurrentMap<ProcedureExecutionKey, ProcedureHistory> procedureHistories = new ConcurrentHashMap<>(64, 0.5f);
    private final Object procedureHistoriesMonitor = new Object();

    // Various
    private final MonitoredEntityOwner meOwner;
    private final DataService dataService;
    private final ConfigurationStore configurationStore;
    /**
     * This is null until on-subscribe connections exist, and it is reset to null after they are
     * all disconnected.
     */
    private volatile Map<OnSubscribeConnectionKey, Connection> onSubscribeConnections;
    private final AtomicBoolean started = new AtomicBoolean(false);

    private volatile PropertiesComponent oldPropertiesComponent;
    private volatile PropertiesComponent oldTemplatePropertiesComponent;

    private final JobOwner jobOwner = new MonitoredEntityJobOwner();

    /**
     * This is null until a related severity is known, and it is passed unchanged to operational
     * rule re-evaluation.
     */
    private volatile Severity highestRelatedSeverity = null;

    private AlarmActionExecutor alarmActionExecutor;

    public Threshold getHighestThreshold(String ruleName) {
        MonitoredEntityDefinition monitoredEntityDefinition = (MonitoredEntityDefinition) getRuntimeDefinition();
        DefinitionPath technologyPath = monitoredEntityDefinition.getTechnologyPath();

        Collection<PersistentDefinition> packagesByTechnology = meOwner.getPackagesByTechnology(technologyPath);
        if (packagesByTechnology.size() > 0) {
            assert packagesByTechnology.size() == 1 : "Expected only one package";
            PersistentDefinition packageDefinition = packagesByTechnology.iterator().next();
            String packageName = packageDefinition.getName();
            DefinitionPath rulePath = new DefinitionPath(DefinitionPathConstants.AGENT,
                DefinitionType.PACKAGE, packageName,
                DefinitionType.RULE, ruleName);
            // The template is consulted only when the ME hierarchy has the rule but no thresholds
            // component. If the rule is not found at all, or there is no package, this returns
            // null.
            PersistentDefinition definition = monitoredEntityDefinition.getDefinitionProvider().findDefinitionInHierarchy(rulePath);
            if (definition != null) {
                RuleThresholdsComponent ruleThresholdsComponent = (RuleThresholdsComponent) definition.getComponent(ComponentType.RULE_THRESHOLDS);
                if (ruleThresholdsComponent == null) {
                    definition = getTemplateDefinition().findDefinitionInHierarchy(rulePath);
                    if (definition != null) {
                        ruleThresholdsComponent = (RuleThresholdsComponent) definition.getComponent(ComponentType.RULE_THRESHOLDS);
                    }
                }
                if (ruleThresholdsComponent != null) {
                    return ruleThresholdsComponent.getHighestThreshold();
                }
            }
        }
        return null;
    }

    public boolean isHighestThresholdAlarmRaised(final String ruleName) {
        Threshold highestThreshold = getHighestThreshold(ruleName);
        List<Alarm> alarms = meAlarms.getMatchingAlarms(new Filter<Alarm>() {
            @Override
            public boolean matches(Alarm alarm) {
                // Alarms are matched to the rule by definition name, ignoring case.
                return alarm.getRuleRuntimeDefnPath().getDefinitionName().equalsIgnoreCase(ruleName);
            }
        });
        for (Alarm alarm : alarms) {
            if (alarm.getSeverity() == highestThreshold.getSeverity()) {
                return true;
            }
        }
        return false;
    }

    public DefinitionPath getPackagePath() {
        MonitoredEntityDefinition monitoredEntityDefinition = (MonitoredEntityDefinition) getRuntimeDefinition();
        DefinitionPath technologyPath = monitoredEntityDefinition.getTechnologyPath();
        Collection<PersistentDefinition> packagesByTechnology
            = meOwner.getPackagesByTechnology(technologyPath);
        // With assertions disabled, the first package is used. With no package, iterator().next()
        // throws NoSuchElementException.
        assert packagesByTechnology.size() == 1 : "Expected one and only one package";
        return packagesByTechnology.iterator().next().getDefinitionPath();
    }

    private void doAddRule(Definition ruleDefinition, DefinitionPath pRulePath) throws ADKException {
        DefinitionPath rulePath = toPathWithME(pRulePath);

        // A rule is attached only if a procedure already declares it. Otherwise adding it has no
        // effect.
        Procedure procedureThatOwnsRule = findProcedureWithRule(rulePath);
        if (procedureThatOwnsRule != null) {
            procedureThatOwnsRule.addRule(rulePath);
        }
    }

    private Procedure findProcedureWithRule(DefinitionPath rulePath) {
        // Callers must pass the path through toPathWithME first. The scan is linear and the first
        // procedure that has the rule wins.
        assert rulePath.containsType(DefinitionType.MONITORED_ENTITY) : "Rule path (" + rulePath + ") must contain a monitored entity type";

        for (Procedure procedure : procedures.values()) {
            if (procedure.hasRule(rulePath)) {
                return procedure;
            }
        }
        return null;
    }

    @Override
    public RuntimeDefinition findRuleRuntimeDefinition(DefinitionPath rulePath) {
        // A rule owned by a procedure takes precedence over an operational rule at the same path.
        // The operational lookup uses the path exactly as given.
        Procedure procedureWithRule = findProcedureWithRule(rulePath);
        if (procedureWithRule == null) {
            OperationalRule operationalRule = operationalRules.get(rulePath);
            if (operationalRule == null) {
                return null;
            }
            return operationalRule.getRuntimeDefinition();
        } else {
            Rule rule = procedureWithRule.getRule(rulePath);
            assert rule != null : "Expected a rule";
            return rule.getRuntimeDefinition();
        }
    }

    private void doDeleteProcedure(DefinitionPath pProcedurePath) {
        if (log.isDebug()) {
            log.debug(toDebugString() + ".doDeleteProcedure(" + pProcedurePath + ")");
        }

        DefinitionPath procedurePath = toPathWithME(pProcedurePath);

        // Jobs are removed before the subscriptions and the map entry, so no queued job refers to
        // a procedure that is already gone.
        removeProcedureJobs(procedurePath);

        // remove subscriptions to this procedure
        Iterator<ProcedureSubscriptions> iterator = procedureSubscriptionsMap.values().iterator();
        while (iterator.hasNext()) {
            ProcedureSubscriptions procedureSubscriptions = iterator.next();
            if (procedureSubscriptions.getDefinitionPath().equals(procedurePath)) {
                iterator.remove();
            }
        }
        procedures.remove(procedurePath);
    }

    private void doDeleteRule(DefinitionPath pRulePath) {
        DefinitionPath rulePath = toPathWithME(pRulePath);
        Procedure procedureThatOwnsRule = findProcedureWithRule(rulePath);

        if (procedureThatOwnsRule != null) {
            procedureThatOwnsRule.deleteRule(rulePath);
        }
    }

    @Override
    public DefinitionPath toPathWithME(DefinitionPath definitionPath) {
        // make sure path has MonitoredEntity type
        if (definitionPath.containsType(DefinitionType.MONITORED_ENTITY)) {
            return definitionPath;
        }
        // else add MonitoredEntity type
        try {
            // On failure the path is returned unchanged. Lookups keyed by ME paths then simply
            // find nothing.
            return definitionPath.toPathWithType(DefinitionType.AGENT, DefinitionType.MONITORED_ENTITY,
                getMonitoredEntityName());
        } catch (ADKException exception) {
            log.error("toPathWithType failed when it should have worked", exception);
            return definitionPath;
        }
    }

    private void doUpdateProcedure(DefinitionPath procedurePath, ComponentTransaction componentTransaction) {
        Procedure procedure = procedures.get(toPathWithME(procedurePath));
        if (procedure == null) {
            if (log.isDebug()) {
                log.debug(toDebugString() + ".doUpdateProcedure(" + procedurePath + ") - no procedure");
            }
        } else {
            if (log.isDebug()) {
                log.debug(toDebugString() + ".doUpdateProcedure(" + procedurePath + ")");
            }
            try {
                // The procedure is reset before its new definition is applied. Failures are
                // logged, not rethrown.
                procedure.reset();
                procedure.updateRuntimeDefinition(componentTransaction);
            } catch (ADKException adkException) {
                log.error("Error updating procedure " + procedurePath, adkException);
            }
        }
    }

    private void doUpdateRule(DefinitionPath pRulePath, ComponentTransaction componentTransaction) {
        DefinitionPath rulePath = toPathWithME(pRulePath);

        // find procedure
        // then call UpdateRule
        Procedure procedureThatOwnsRule = findProcedureWithRule(rulePath);

        // Procedure-owned rules are looked up first, then operational rules. Every exception is
        // caught so that one bad rule update does not escape the caller.
        try {
            if (procedureThatOwnsRule == null) {
                OperationalRule operationalRule = operationalRules.get(rulePath);
                if (operationalRule == null) {
                    if (log.isDebug()) {
                        log.debug(this + ".doUpdateRule(" + pRulePath + ") - no rule found");
                    }
                } else {
                    operationalRule.updateRuntimeDefinition(componentTransaction);
                }
            } else {
                procedureThatOwnsRule.updateRule(rulePath, componentTransaction);
            }
        } catch (Exception exception) {
            log.error("Error updating rule " + rulePath, exception);
        }
    }

    // Flow

    public void restart() {
        // A test ME is never restarted. The restart runs later as a queued job, not on the calling
        // thread.
        if (!isTestME()) {
            queueJob(new RestartJob(jobOwner), "restart");
        }
    }

    private void doStop(MEStopType meStopType, boolean sendMessage) {
        if (log.isDebug()) {
            log.debug(toDebugString() + ".doStop()");
        }

        // Connections are closed first, and without raising alarms, so that stopping does not add
        // connection alarms while the alarms below are being cleared or kept.
        disconnectAllConnections(false);

        // Only DELETED reaches this branch: both queues are emptied and disposed, so no job can
        // run afterwards. Any other stop type keeps the queues alive and drops only the jobs that
        // disablement cancels.
        if (meStopType.isMEDeleted()) {
            jobQueue.clear("ME deleted");
            jobQueue.dispose();
            auxiliaryJobQueue.clear("ME deleted");
            auxiliaryJobQueue.dispose();
        } else {
            // remove all jobs cancelled by disablement
            removeJobsCancelledByDisablement();
        }

        // The history map is concurrent, but bulk operations on it are serialised on
        // procedureHistoriesMonitor, the same lock used by the clear methods below.
        synchronized (procedureHistoriesMonitor) {
            procedureHistories.clear();
        }

        ProcedureHistory.deleteStorageForMonitoredEntity(getMonitoredEntityName());

        started.set(false);

        // delete all alarms and reset state and state
        if (meStopType.isMEDeleted()) {
            oldPropertiesComponent = null;
            oldTemplatePropertiesComponent = null;
            operationalRules.clear();
            procedureSubscriptionsMap.clear();
            alarmActionExecutor.deletePersistedData();
        } else {
            // AGENT_STOPPED keeps its alarms. DISABLED and LAST_CLIENT_DISCONNECTED delete them
            // together with the persisted alarm-action data.
            if (meStopType != MEStopType.AGENT_STOPPED) {
                // When the agent stopped (but we are not deleted), the alarms are left in place.
                meAlarms.deleteAllAlarms();
                alarmActionExecutor.deletePersistedData();

            }
            // DISABLED skips this step because its state is set to DISABLED further down.
            // AGENT_STOPPED and LAST_CLIENT_DISCONNECTED only get their overall severity forced to
            // DISABLED here, and the action data is persisted afterwards.
            if (meStopType != MEStopType.DISABLED) {

                reevaluateOverallSeverity(Severity.DISABLED, System.currentTimeMillis(), true);
                alarmActionExecutor.persistData();
            }
        }

        // A deleted ME passes through DELETED and then DESTROYED. LAST_CLIENT_DISCONNECTED and
        // AGENT_STOPPED leave the MonitoredEntityState unchanged.
        if (meStopType == MEStopType.DELETED) {
            setMonitoredEntityStateAndState(MonitoredEntityState.DELETED, Severity.DISABLED);
        } else if (meStopType == MEStopType.DISABLED) {
            setMonitoredEntityStateAndState(MonitoredEntityState.DISABLED, Severity.DISABLED);
            // clean up for dynamic host
            if (isDynamicHost()) {
                setProperty("OldHostName", null);
            }
        }

        if (meStopType.isMEDeleted()) {
            setMonitoredEntityStateAndState(MonitoredEntityState.DESTROYED, Severity.DISABLED);
        }

        // if we are the Agent and we are being destroyed,
        // commit a disabled state transaction.
        if (isAgentME()) {
            // DESTROYED is reached only through DELETED, so this disabled state is published only
            // when the agent ME itself is deleted.
            if (monitoredEntityState == MonitoredEntityState.DESTROYED) {

                dataService.commitTransaction(new StateTransaction(
                    new State(true, getMonitoredEntityName(),
                        PublishedState.DISABLED, Severity.DISABLED, System.currentTimeMillis()),
                    meOwner.getDomain()));

            }
        }
    }

    /**
     * Passing null as propertyValue is how the OldHostName property is cleared when a dynamic host
     * is disabled.
     */
    public void setProperty(String propertyName, String propertyValue) {
        PersistentDefinition meDefinition = configurationStore.findDefinitionByPath(getDefinitionPath());
        assert meDefinition != null : "PersistentDefinition missing for " + getMonitoredEntityName();

        try {
            updateProperty(propertyName, propertyValue, meDefinition);
            // The in-memory definition is changed first and then stored. On failure the error is
            // only logged, and its message names the old host property whatever propertyName is.
            configurationStore.updateDefinition(meDefinition);
        } catch (ADKException exception) {
            log.error(
                "Updating old host property failed : " + ADKException.getUserFriendlyMessage(exception), exception);
        }
    }

    private void clearProcedureHistory() {
        synchronized (procedureHistoriesMonitor) {
            for (ProcedureHistory procedureHistory : procedureHistories.values()) {
                procedureHistory.clearData();
            }
        }
    }

    private void clearExpiredProcedureHistoryMemoryData() {
        synchronized (procedureHistoriesMonitor) {
            for (ProcedureHistory procedureHistory : procedureHistories.values()) {
                procedureHistory.clearExpiredMemoryData();
            }
        }
    }

    private void disconnectAllConnections(boolean raiseAlarmOnError) {
        for (Connection connection : connections.values()) {
            try {
                if (raiseAlarmOnError) {
                    connection.disconnect();
                } else {
                    connection.disconnectWithoutRaisingAlarm();
                }
            } catch (ConnectionException e) {
                log.error("Failed to disconnect connection " + connection + " on " + getMonitoredEntityName(), e);
            }
        }
        // A failure on one connection is logged and the loop continues. The on-subscribe
        // connections are discarded afterwards even if some disconnects failed.
        if (onSubscribeConnections != null) {
            for (Connection connection : onSubscribeConnections.values()) {
                try {
                    if (raiseAlarmOnError) {
                        connection.disconnect();
                    } else {
                        connection.disconnectWithoutRaisingAlarm();
                    }
                } catch (ConnectionException e) {
                    log.error("Failed to disconnect connection " + connection + " on " + getMonitoredEntityName(), e);
                }
            }
            onSubscribeConnections = null;
        }
    }

    private void doRestart() {
        if (log.isDebug()) {
            log.debug(toDebugString() + ".doRestart()");
        }

        // Clear all the alarms, as the entity goes back to initialising state.
        meAlarms.clearAllWithoutSeverityCheck();

        // Set the state of the monitored entity before disconnecting
        setMonitoredEntityStateAndState(MonitoredEntityState.INITIALISING, Severity.DISABLED);

        // This time the disconnects may raise alarms, unlike a stop.
        disconnectAllConnections(true);

        putIntoInitialisingState();
    }

    private void verifyConnections() {
        if (log.isDebug()) {
            log.debug(toDebugString() + ".doVerifyConnections()");
        }
        // this Monitored Entity must be enabled
        assert !isDisabled()
            : "attempt to verify connection for disabled monitored entity : " + this;

        for (Connection connection : connections.values()) {
            connection.verify();
            // The first availability connection that is still disconnected after verify hands over
            // to outage handling. In that case no new verify job is queued, which ends the
            // periodic verification.
            if (connection.isAvailabilityAndDisconnected()) {
                possiblyPutIntoUnplannedOutageState(connection, new ConnectionException("connection verify failed"));
                return;
            }
        }

        // write a VerifyConnectionsJob to the queue
        queueJob(new VerifyConnectionsJob(jobOwner), "verify connections");
    }

    private void checkExpirations() {
        if (log.isDebug()) {
            log.debug(toDebugString() + ".doCheckExpiredStuff()");
        }
        if (onSubscribeConnections != null) {
            Iterator<Connection> iterator = onSubscribeConnections.values().iterator();
            while (iterator.hasNext()) {
                Connection connection = iterator.next();
                if (connection.isTimedOut()) {
                    // disconnect and drop the timed out connection
                    try {
                        connection.disconnect();
                    } catch (ConnectionException exception) {
                        // A failed idle disconnect is logged only at debug level, and the
                        // connection is dropped anyway.
                        if (log.isDebug()) {
                            log.debug(this + ": attempted idle timeout disconnection failed", exception);
                        }
                    }
                    iterator.remove();
                }
            }
        }

        // Re-evaluate the rules of alarms whose snooze is over
        checkForExpiredSnoozes();

        alarmActionExecutor.possiblyExecuteDeferredStuff(true);

        // now write a message into the queue for the next time we want to be called
        queueJob(new CheckExpirationsJob(jobOwner), "check expirations");
    }

    private void checkForExpiredSnoozes() {
        // The time is captured once, so all alarms in this pass are judged against the same
        // instant.
        final long now = System.currentTimeMillis();
        List<Alarm> snoozeOverAlarms = meAlarms.getMatchingAlarms(new Filter<Alarm>() {
            @Override
            public boolean matches(Alarm alarm) {
                return alarm.isSnoozeOver(now);
            }
        });
        if (snoozeOverAlarms.size() > 0) {
            RuleSnoozeComponent ruleSnoozeComponent = null;
            for (Alarm snoozeOverAlarm : snoozeOverAlarms) {
                // Find the Rule, and call reevaluate so that the state is re-evaluated
                DefinitionPath rulePath = snoozeOverAlarm.getRuleRuntimeDefnPath();
                // An operational rule at the alarm's path wins. Otherwise the first procedure that
                // holds the rule re-evaluates it.
                OperationalRule operationalRule = operationalRules.get(rulePath);
                if (operationalRule == null) {
                    for (Procedure procedure : procedures.values()) {
                        Rule rule = procedure.getRule(rulePath);
                        if (rule != null) {
                            rule.reEvaluate(false, true);
                            break;
                        }
                    }
                } else {
                    operationalRule.reEvaluate(false, highestRelatedSeverity, true);
                }

                // Apply an empty snooze to the rule's alarms that require acknowledgement.
                if (snoozeOverAlarm.isRequiringAcknowledgement()) {
                    if (ruleSnoozeComponent == null) {
                        // The empty snooze component is created lazily, once per pass, and shared
                        // by every alarm that requires acknowledgement.
                        ruleSnoozeComponent = new RuleSnoozeComponent(CollectionUtils.createList(new Snooze(null, false, "", 0L)));
                    }
                    meAlarms.applySnoozeToAlarmsRequiringAck(rulePath, ruleSnoozeComponent);
                }
            }
        }
    }

    private void queueJob(MonitoredEntityJob job, String description) {
        try {
            if (job.isRunOnAuxiliary()) {
                auxiliaryJobQueue.add(job);
            } else {
                jobQueue.add(job);
            }
            if (log.isDebug()) {
                log.debug(toDebugString() + ".queueJob(" + job + ", " + description + ")");
            }
            // Report duplicate procedure jobs with the same key
            if (job instanceof NonInteractiveProcedureJob) {
                final ProcedureExecutionKey procedureExecutionKey = ((NonInteractiveProcedureJob) job).getProcedureExecutionKey();
                List<Job> matchingJobs = findMatchingJobs(new JobFilter() {
                    @Override
                    public boolean matches(Job job) {
                        return NonInteractiveProcedureJob.isProcedureJobWithKey(job, procedureExecutionKey);
                    }
                });
                if (matchingJobs.size() > 1) {
                    log.error(this + " found more than one NonInteractiveProcedureJob with key " + procedureExecutionKey);
                }
            }
        } catch (QueueFullException queueFullException) {
            // only log that the queue is full if the job was going to be logged.
            if (job.isLoggedIfQueueFull()) {
                log.error("Unable to add " + description + " job for " + this, queueFullException);
            }
        } catch (Exception exception) {
            log.error("Unable to add " + description + " job for " + this, exception);
        }
    }
}
