package com.raldaro.adk.runtime.me;
import com.raldaro.adk.configuration.Acknowledgement;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.alarmaction.AlarmActionExecutor;
import com.raldaro.adk.configuration.component.ComponentTransaction;
import com.raldaro.adk.configuration.component.Outage;
import com.raldaro.adk.configuration.component.Relationship;
import com.raldaro.adk.configuration.component.RelationshipType;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmOwner;
import com.raldaro.adk.data.alarm.MEAlarms;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.connection.ConnectionOwner;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureExecutionKey;
import com.raldaro.adk.runtime.procedure.ProcedureOwner;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.ProcedureResultHandler;
import com.raldaro.adk.runtime.procedure.ProcedureSubscription;
import com.raldaro.adk.runtime.rule.OperationalRule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.service.concurrency.ADKQueue;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.JobFilter;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.util.Filter;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.collection.CombiningMapSupplier;
import com.raldaro.adk.util.security.Principal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class models Monitored Entities. Instances of this class are associated with TechnologyComponents
 * and contain Connections, Rules and Procedures.
 */
public class MonitoredEntity extends RuntimeObject implements ConnectionOwner, ProcedureOwner, RuleOwner, AlarmOwner, CombiningMapSupplier, ProcedureResultHandler {

    /**
     * Argument keys left out when isSSRJobScheduled compares a queued SSR job's arguments with a
     * requested key, so two argument sets that differ only in these entries count as the same job.
     */
    private static final Set<String> IGNORE_KEYS = CollectionUtils.createSet(new String[]{
            "SSR_ARG",
            "HEALTH_CHECK_ARG",
            "MOBILE_MONITORING_ARG",
            "_useAuxiliaryConnection"});

    /**
     * Why a monitored entity was stopped, plus the message logged for it. Only DELETED reports
     * isMEDeleted() as true; every other reason leaves the entity in place so it can be started
     * again.
     */
    public enum MEStopType {
        DELETED("deleted", true), DISABLED("disabled", false), AGENT_STOPPED("stopped because Diagnostic Server stopped", false), LAST_CLIENT_DISCONNECTED("stopped because last client disconnected", false);

        private final String logMessage;
        private final boolean isMEDeleted;

        private MEStopType(String pLogMessage, boolean pIsMEDeleted){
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

    private ADKQueue jobQueue;

    /**
     * Volatile because the state is read through the job owner's getState() and written by
     * state-change methods, which may run on other threads; each read sees the latest write.
     */
    private volatile MonitoredEntityState monitoredEntityState = MonitoredEntityState.INITIALISING;
    private final MEAlarms meAlarms;
    private final Map<DefinitionPath, Connection> connections = new HashMap<DefinitionPath, Connection>(16);
    /**
     * A load factor of 0.5 resizes sooner than the 0.75 default, trading memory for shorter bucket
     * chains. With capacity 64 the table grows once it holds more than 32 procedures.
     */
    private final Map<DefinitionPath, Procedure> procedures = new HashMap<DefinitionPath, Procedure>(64, (float) 0.5);
    /**
     * Same trade-off as procedures: with capacity 8 and load factor 0.5, the table grows after 4
     * rules.
     */
    private final Map<DefinitionPath, OperationalRule> operationalRules = new HashMap<DefinitionPath, OperationalRule>(8, (float) 0.5);
    private final MonitoredEntityOwner meOwner;
    private final EventService eventService;
    private final DataService dataService;
    private final ConfigurationStore configurationStore;
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final JobOwner jobOwner = new MonitoredEntityJobOwner();
    private final LicenseService licenseService;
    private boolean readNonAckPersistedAlarms;
    private AlarmActionExecutor alarmActionExecutor;


    /**
     * Map key that pairs a procedure execution with a connection path. Either field may be null,
     * and equals and hashCode both treat null as a value, so they must keep comparing the same two
     * fields.
     */
    private static class OnSubscribeConnectionKey {
        private final ProcedureExecutionKey procedureExecutionKey;
        private final DefinitionPath connectionPath;
        public OnSubscribeConnectionKey(ProcedureExecutionKey pProcedureExecutionKey, DefinitionPath pConnectionPath){
            procedureExecutionKey = pProcedureExecutionKey;
            connectionPath = pConnectionPath;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((connectionPath == null) ? 0 : connectionPath.hashCode());
            result = prime * result + ((procedureExecutionKey == null) ? 0 : procedureExecutionKey.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // The exact class comparison is enough here because this private nested class has no
            // subclasses.
            if (getClass() != obj.getClass())
                return false;
            final OnSubscribeConnectionKey other = (OnSubscribeConnectionKey) obj;
            if (connectionPath == null) {
                if (other.connectionPath != null)
                    return false;
            } else if (!connectionPath.equals(other.connectionPath))
                return false;
            if (procedureExecutionKey == null) {
                if (other.procedureExecutionKey != null)
                    return false;
            } else if (!procedureExecutionKey.equals(other.procedureExecutionKey))
                return false;
            return true;
        }
    }

    /**
     * The job owner that queued jobs use to act on this entity. Most methods forward one to one,
     * but several map to differently named members: restart goes to doRestart, doStartOutage
     * starts an unplanned outage, and saveResultToCloud saves to mobile monitoring.
     */
    private class MonitoredEntityJobOwner implements JobOwner {
        @Override
        public void checkExpirations() {
            MonitoredEntity.this.checkExpirations();
        }
        @Override
        public String getShortName() {
            return MonitoredEntity.this.getShortName();
        }
        @Override
        public MonitoredEntityState getState() {
            return MonitoredEntity.this.getMonitoredEntityState();
        }
        @Override
        public void addChild(Definition childDefinition, DefinitionPath childPath) {
            MonitoredEntity.this.doAddChild(childDefinition, childPath);
        }
        @Override
        public void resumeMonitoring() {
            MonitoredEntity.this.setOrUpdateResumeUntilToAllPlannedOutageAndResumeCurrentME();
        }
        @Override
        public void deleteChild(DefinitionPath childPath) {
            MonitoredEntity.this.doDeleteChild(childPath);
        }
        @Override
        public void updateChild(DefinitionPath childPath, ComponentTransaction componentTransaction) {
            MonitoredEntity.this.doUpdateChild(childPath, componentTransaction);
        }
        @Override
        public void updateConfig(ComponentTransaction componentTransaction) {
            MonitoredEntity.this.updateConfig(componentTransaction);
        }
        @Override
        public void putIntoInitialisingState() {
            MonitoredEntity.this.putIntoInitialisingState();
        }
        @Override
        public ProcedureResultHandler getDataService() {
            return MonitoredEntity.this.dataService;
        }
        @Override
        public void logToAdminAuditLog(Principal principal, Procedure procedure, Arguments arguments, String message) {
            MonitoredEntity.this.logToAdminAuditLog(principal, procedure, arguments, message);
        }
        @Override
        public void clearExpiredProcedureHistoryMemoryData() {
            MonitoredEntity.this.clearExpiredProcedureHistoryMemoryData();
        }
        @Override
        public void saveResultToHistory(ProcedureResult procedureResult, Procedure procedure, Arguments arguments) {
            MonitoredEntity.this.saveResultToHistory(procedureResult, procedure, arguments);
        }
        @Override
        public void verifyConnections() {
            MonitoredEntity.this.verifyConnections();
        }
        @Override
        public ProcedureSubscriptions findProcedureSubscriptions(ProcedureExecutionKey procedureExecutionKey) {
            return MonitoredEntity.this.findProcedureSubscriptions(procedureExecutionKey);
        }
        @Override
        public ProcedureResult getRecentProcedureResult(ProcedureExecutionKey procedureExecutionKey) {
            return MonitoredEntity.this.getRecentProcedureResult(procedureExecutionKey);
        }
        @Override
        public ProcedureResult getLatestProcedureResult(ProcedureExecutionKey pProcedureExecutionKey) {
            return MonitoredEntity.this.getLatestProcedureResult(pProcedureExecutionKey);
        }
        @Override
        public MonitoredEntityOwner getMonitoredEntityOwner() {
            return MonitoredEntity.this.meOwner;
        }
        @Override
        public ProcedureResult writeStoppedRecord(Procedure procedure, Arguments arguments, long timeStamp, String reason) {
            return MonitoredEntity.this.writeStoppedRecord(procedure, arguments, timeStamp, reason);
        }
        @Override
        public void putIntoPlannedOutageState(Outage outage) {
            MonitoredEntity.this.putIntoPlannedOutageState(outage);
        }
        @Override
        public void putIntoAvailableState() {
            MonitoredEntity.this.putIntoAvailableState();
        }
        @Override
        public void restart() {
            MonitoredEntity.this.doRestart();
        }
        @Override
        public void stop(MEStopType meStopType, boolean sendMessage) {
            MonitoredEntity.this.doStop(meStopType, sendMessage);
        }
        @Override
        public void subscribe(ProcedureSubscription procedureSubscription) {
            MonitoredEntity.this.doSubscribe(procedureSubscription);
        }
        @Override
        public void unsubscribe(ProcedureSubscription procedureSubscription) {
            MonitoredEntity.this.doUnsubscribe(procedureSubscription);
        }
        @Override
        public void saveResultToSSR(ProcedureResult procedureResult, Procedure procedure, Arguments pArguments, boolean updateProcedureHistory) {
            MonitoredEntity.this.saveResultToSSR(procedureResult, procedure, pArguments, updateProcedureHistory);
        }
        @Override
        public String toString() {
            return MonitoredEntity.this.toString();
        }
        @Override
        public void reevaluateOverallSeverity(long timestamp) {
            // The entity's current maximum alarm severity is passed in, so the result depends only
            // on meAlarms at this moment.
            MonitoredEntity.this.reevaluateOverallSeverity(meAlarms.getMaxSeverity(), timestamp, true);
        }
        /**
         * The state is set to CONNECTED directly, without a full transition, before any persisted
         * alarms are restored. Restoring happens only when readNonAckPersistedAlarms is set.
         */
        @Override
        public void makeAvailable() {
            MonitoredEntity.this.setMonitoredEntityStateOnly(MonitoredEntityState.CONNECTED);

            if (readNonAckPersistedAlarms) {
                // The filter matches outage alarms only. What happens to matching and non-matching
                // alarms is decided by readPersistedAlarms.
                meAlarms.readPersistedAlarms(false, new Filter<Alarm>() {
                    @Override
                    public boolean matches(Alarm alarm) {
                        if (alarm.isOutageAlarm()) {
                            return true;
                        }
                        return false;
                    }
                });
                // restore the previous rule severity for alarms that need no acknowledgement
                for (Alarm alarm : meAlarms.getAlarms()) {
                    if (!alarm.isRequiringAcknowledgement()) {
                        setPreviousSeverityForRule(alarm);
                    }
                }
                // Persisted alarm action data is applied first and cleared after, so the same data
                // is not applied again the next time the entity becomes available.
                alarmActionExecutor.applyPersistedData(false);
                alarmActionExecutor.clearPersistedData();
            }
        }

        @Override
        public String getProperty(String name) {
            return MonitoredEntity.this.getProperty(name);
        }
        @Override
        public void doStartOutage(String reason) {
            MonitoredEntity.this.doStartUnplannedOutage(reason);
        }
        @Override
        public void saveResultToHealthCheck(ProcedureResult procedureResult, Procedure procedure, Arguments pArguments, boolean saveToHistory) {
            MonitoredEntity.this.saveResultToHealthCheck(procedureResult, procedure, pArguments, saveToHistory);
        }
        @Override
        public boolean possiblySaveToPlayback(Procedure procedure, ProcedureResult procedureResult, ProcedureExecutionKey procedureExecutionKey) {
            return savedToPlayback(procedure, procedureResult, procedureExecutionKey);
        }
        @Override
        public boolean isSSREnabled() {
            return MonitoredEntity.this.isSSREnabled();
        }
        @Override
        public boolean isHealthCheckEnabled() {
            return MonitoredEntity.this.isHealthCheckEnabled();
        }
        @Override
        public boolean isMobileMonitoringEnabled() {
            return MonitoredEntity.this.isMobileMonitoringEnabled();
        }
        @Override
        public void updateSSRProcedures() {
            MonitoredEntity.this.updateSSRProcedures();
        }
        @Override
        public void updateHealthCheckProcedures() {
            MonitoredEntity.this.updateHealthCheckProcedures();
        }
        @Override
        public void updateMobileMonitoringProcedures() {
            MonitoredEntity.this.updateMobileMonitoringProcedures();
        }
        @Override
        public void acknowledgeAlarms(Acknowledgement acknowledgement) {
            meAlarms.acknowledgeAlarms(acknowledgement);
        }
        @Override
        public void clusterHostCreated() {
            MonitoredEntity.this.clusterHostCreated();
        }
        @Override
        public boolean isSSRJobScheduled(ProcedureExecutionKey pProcedureExecutionKey) {
            return MonitoredEntity.this.isSSRJobScheduled(pProcedureExecutionKey);
        }
        @Override
        public boolean saveResultToAll(DefinitionPath pProcedurePath, ProcedureResult pProcedureResult, Arguments pArguments, Procedure pProcedure) {
            return MonitoredEntity.this.saveResultToAll(pProcedurePath, pProcedureResult, pArguments, pProcedure);
        }
        @Override
        public long getAuxiliaryTimeout() {
            return MonitoredEntity.this.getAuxiliaryTimeout();
        }
        @Override
        public void saveResultToCloud(ProcedureResult procedureResult, Procedure procedure, Arguments pArguments, boolean updateProcedureHistory) {
            MonitoredEntity.this.saveResultToMobileMonitoring(procedureResult, procedure, pArguments, updateProcedureHistory);
        }
    }

    /**
     * Returns the name of the ME hosting this one, if there is exactly one HOSTED_BY relationship.
     *
     * @return the name of the parent ME, or null
     */
    public String getParentMeName() {
        // Zero HOSTED_BY relationships, several of them, or a null collection all give null. Only
        // a single host yields a name.
        Collection<Relationship> relationships = getRelationships(RelationshipType.HOSTED_BY);
        if (relationships != null && relationships.size() == 1) {
            // Collection has no indexed access, so the single element is taken through toArray().
            Relationship relationship = (Relationship) relationships.toArray()[0];
            return relationship.getMonitoredEntityName();
        }
        return null;
    }

    /**
     * True only when a queued job's class is exactly SSRProcedureJob, so subclasses never match.
     * The job must also have the same definition path, and arguments equal once IGNORE_KEYS are
     * left out. jobQueue must be set before this is called.
     */
    public boolean isSSRJobScheduled(final ProcedureExecutionKey pProcedureExecutionKey) {
        final Arguments arguments = pProcedureExecutionKey.getArguments();
        return jobQueue.isMatchingJobPresent(new JobFilter() {
            public boolean matches(Job pJob) {
                if (pJob.getClass() == SSRProcedureJob.class && ((SSRProcedureJob)pJob).getDefinitionPath().equals(pProcedureExecutionKey.getDefinitionPath())) {
                    return ((SSRProcedureJob)pJob).getProcedureExecutionKey().getArguments().equalsIgnoring(arguments, IGNORE_KEYS);
                }
                return false;
            }
        });
    }

    @Override
    public ConfigurationStore getConfigurationStore() {
        return configurationStore;
    }

    @Override
    public LicenseService getLicenseService() {
        return licenseService;
    }

    public boolean isRestartedByRelationshipChange() {
        TechnologyComponent technologyComponent = getTechnologyComponent();
        // With no technology component, the entity is treated as restarted by relationship
        // changes.
        if (technologyComponent != null) {
            return technologyComponent.isRestartedByRelationshipChange(configurationStore);
        }
        return true;
    }

    public Arguments createDefaultArguments(DefinitionPath procedurePath) {
        Procedure procedure = getProcedure(procedurePath);
        // Precondition: a procedure must exist at procedurePath. The assert is checked only when
        // assertions are enabled; otherwise a missing procedure reaches toArgumentsWithDefaults
        // unchecked.
        assert (procedure != null): "Procedure must exist " + procedurePath;
        // Starts from an empty argument map, so every value comes from the procedure's defaults.
        return Arguments.createArguments(new HashMap<>()).toArgumentsWithDefaults(procedure);
    }

    public int licensedValue(){
        String instanceLicensed = getTechnologyProperty("InstanceLicensed");
        // Boolean.parseBoolean accepts "true" in any letter case. A missing property, or any other
        // text such as "yes" or "1", gives 0.
        if(null != instanceLicensed && Boolean.parseBoolean(instanceLicensed)) {
            return 1;
        }
        return 0;
    }

    /**
     * returns an accessor for this class; TEST CODE ONLY.
     *
     * @return accessor.
     */
    public MonitoredEntityTestAccessor getTestAccessor() {
        return new MonitoredEntityTestAccessor();
    }

    /**
     * Gives tests direct access to private state and jobs. Writes made through it bypass the
     * normal job and state-change paths.
     */
    public class MonitoredEntityTestAccessor {
        public void processOutage(Outage outage) {
            putIntoPlannedOutageState(outage);
        }

        public MonitoredEntityOwner getMonitoredEntityStopper() {
            return meOwner;
        }

        public ADKQueue getQueue() {
            return jobQueue;
        }

        public EventService getEventManager() {
            return eventService;
        }

        public MEAlarms getAlarms() {
            return meAlarms;
        }

        public Map<DefinitionPath, Procedure> getProcedures() {
            return procedures;
        }

        public void putProcedure(Procedure procedure) {
            MonitoredEntity.this.putProcedure(procedure);
        }

        public void putOperationalRule(OperationalRule operationalRule) {
            // The rule is stored under its path with the ME added. setOperationalRule below stores
            // it under the raw definition path instead, so the two can put the same rule under
            // different keys.
            operationalRules.put(toPathWithME(operationalRule.getDefinitionPath()), operationalRule);
        }

        public boolean isInitJob(Job job) { return job instanceof InitJob; }
        public boolean isStopJob(Job job) { return job instanceof StopJob; }
        public boolean isUpdateConfigJob(Job job) { return job instanceof UpdateConfigJob; }
        public boolean isVerifyConnectionsJob(Job job) { return job instanceof VerifyConnectionsJob; }
        public boolean isSubscribeConnectionJob(Job job) { return job instanceof CheckExpirationsJob; }
        public boolean isBackgroundProcedureJob(Job job) { return job instanceof NonInteractiveProcedureJob; }
        public boolean isReconnectJob(Job job) { return job instanceof ReconnectJob; }
        public boolean isNonInteractiveProcedureJob(Job job) { return job instanceof NonInteractiveProcedureJob; }

        public ProcedureExecutionKey getProcedureJobKey(Job job) {
            if (job instanceof NonInteractiveProcedureJob) {
                return ((NonInteractiveProcedureJob)job).getProcedureExecutionKey();
            }
            // Only NonInteractiveProcedureJob carries an execution key here. Any other job type is
            // rejected.
            throw new IllegalArgumentException("Expected a NonInteractiveProcedureJob but got a " + job.getClass().getName());
        }

        public long calculateExecutionInterval(Job job) {
            if (job instanceof NonInteractiveProcedureJob) {
                // Returns the job's own time until its next run, not a fixed interval.
                return ((NonInteractiveProcedureJob)job).timeUntilNextExecution();
            }
            throw new IllegalArgumentException("Expected a NonInteractiveProcedureJob but got a " + job.getClass().getName());
        }

        public boolean isSubscriptionJob(Job job) {
            return job instanceof SubscribeJob;
        }

        public boolean isUnsubscriptionJob(Job job) {
            return job instanceof UnsubscribeJob;
        }
        /**
         * Removes both job types that monitor connections, so neither verification nor expiry
         * checks run afterwards.
         */
        public void removeMEMonitorConnectionJobs() {
            removeJobsOfTypes(VerifyConnectionsJob.class);
            removeJobsOfTypes(CheckExpirationsJob.class);
        }
        /**
         * Every existing connection is disconnected and then replaced by the same shared instance.
         * An empty map leaves nothing to replace.
         */
        public void replaceAllConnections(Connection withConnection){
            for (Map.Entry<DefinitionPath, Connection> connectionEntry : connections.entrySet()) {
                DefinitionPath path = connectionEntry.getKey();
                Connection connection = connectionEntry.getValue();
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    // Do nothing on failed disconnect to allow fake connection to be put in.
                }
                // Putting a new value under a key already present is not a structural change, so
                // the entry-set loop does not throw ConcurrentModificationException.
                connections.put(path, withConnection);
            }
        }

        public NonInteractiveProcedureJob createNonInteractiveProcedureJob(Procedure procedure) {
            return new NonInteractiveProcedureJob(jobOwner, procedure, Boolean.TRUE);
        }

        public NonInteractiveProcedureJob createNonInteractiveProcedureJob(Procedure procedure, Arguments arguments) {
            // The execution key is built from the same procedure and arguments that are given to
            // the job.
            return new NonInteractiveProcedureJob(jobOwner, procedure, arguments, new ProcedureExecutionKey(procedure, arguments));
        }

        public boolean doesProcedureSubscriptionsExist(ProcedureExecutionKey procedureExecutionKey) {
            ProcedureSubscriptions ps = findProcedureSubscriptions(procedureExecutionKey);
            return ps  != null;
        }

        public boolean doesProcedureSubscriptionsContain(ProcedureSubscription procedureSubscription) {
            ProcedureSubscriptions ps = findProcedureSubscriptions(procedureSubscription.getProcedureExecutionKey());
            return ps  != null && ps.containsSubscription(procedureSubscription);
        }

        public void scheduleProcedure(Procedure procedure) {
            MonitoredEntity.this.scheduleProcedure(procedure);
        }
        public void setOperationalRule(OperationalRule operationalRule){
            operationalRules.put(operationalRule.getDefinitionPath(), operationalRule);
        }

        public boolean isStartCalled() {
            return started.get();
        }

        /**
         * Writes the volatile field directly and skips every side effect of a real state
         * transition.
         */
        public void setMonitoredEntityState(MonitoredEntityState meState) {
            monitoredEntityState = meState;
        }
    }
}
