package com.raldaro.adk.runtime.me;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.alarmaction.AlarmActionExecutor;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ConnectionType;
import com.raldaro.adk.configuration.component.Outage;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.RuleContentComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.StateTransaction;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmOwner;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.data.alarm.MEAlarms;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.runtime.collector.ConnectionException;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.connection.ConnectionOwner;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureDefinition;
import com.raldaro.adk.runtime.procedure.ProcedureExecutionKey;
import com.raldaro.adk.runtime.procedure.ProcedureHistory;
import com.raldaro.adk.runtime.procedure.ProcedureOwner;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.ProcedureResultHandler;
import com.raldaro.adk.runtime.procedure.RateReExecution;
import com.raldaro.adk.runtime.procedure.RuleEvaluation;
import com.raldaro.adk.runtime.product.Product;
import com.raldaro.adk.runtime.rule.OperationalRule;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleDefinition;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.rule.RuleType;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.RemovalJobFilter;
import com.raldaro.adk.runtime.service.lucy.LucyService;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.TimeUnits;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CombiningMapSupplier;
import com.raldaro.adk.util.log.AgentLogManager;
import com.raldaro.adk.util.log.Log;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class MonitoredEntity extends RuntimeObject implements ConnectionOwner, ProcedureOwner, RuleOwner, AlarmOwner, CombiningMapSupplier, ProcedureResultHandler
{
    private static final Log log = new Log(MonitoredEntity.class);

    // Variables
    private volatile MonitoredEntityState monitoredEntityState = MonitoredEntityState.INITIALISING;
    private volatile State state;
    private final MEAlarms meAlarms;

    private final Map<DefinitionPath, Connection> connections = new HashMap<DefinitionPath, Connection>(16);
    private final Map<DefinitionPath, Procedure> procedures = new HashMap<DefinitionPath, Procedure>(64, 0.5f);
    private final Map<DefinitionPath, OperationalRule> operationalRules = new HashMap<DefinitionPath, OperationalRule>(8, 0.5f);

    private final Map<DefinitionPath, Rule> rules = new HashMap<DefinitionPath, Rule>(64, 0.5f);

    private final Map<ProcedureExecutionKey, ProcedureSubscriptions> procedureSubscriptionsMap = new HashMap<ProcedureExecutionKey, ProcedureSubscriptions>(64, 0.5f);

    // On Demand Procedure Execution History
    private final ConcurrentMap<ProcedureExecutionKey, ProcedureHistory> procedureHistories = new ConcurrentHashMap<ProcedureExecutionKey, ProcedureHistory>(64, 0.5f);

    private final ConcurrentMap<ProcedureExecutionKey, Long> procedurePlaybackTimes = new ConcurrentHashMap<ProcedureExecutionKey, Long>(64, 0.5f);

    private final Object procedureHistoriesMonitor = new Object();

    // Passed-In Objects
    private final MonitoredEntityOwner meOwner;
    private final DataService dataService;

    private volatile boolean haveCachedHostedBy = false;
    private volatile Map<OnSubscribeConnectionKey, Connection> onSubscribeConnections;

    private final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * This is here for us to be able to detect what properties have changed.
     */
    private volatile PropertiesComponent oldPropertiesComponent;

    /**
     * This is here for us to be able to detect what properties have changed.
     */
    private volatile PropertiesComponent oldTemplatePropertiesComponent;

    // Workflow Tasks
    private final JobOwner jobOwner = new MonitoredEntityJobOwner();

    // Overall Severity Calculations
    private volatile Severity overallSeverity = Severity.NORMAL;

    private final LucyService lucyService;

    private long timeLastConnected;

    /**
     * Set once persisted alarms have been read. Later passes through putIntoAvailableState do not
     * read them again.
     */
    private boolean loadedAlarms = false;
    private boolean justReloadedAlarms = false;
    private String unplannedOutageReason;
    private boolean readNonAckPersistedAlarms;
    private int connectionAttempts;
    private AlarmActionExecutor alarmActionExecutor;

    /**
     * -1 means no on-demand auxiliary connection timeout is configured.
     */
    private long auxiliaryTimeout = -1;
    private String latestAlarmMessage;
    private boolean usingExtendedEvents = false;

    protected void putIntoInitialisingState()
    {
        if (monitoredEntityState.isDestroyed())
        {
            if (log.isDebug())
                log.debug(toDebugString() + ".putIntoInitialisingState() - ME destroyed; do nothing");
            return;
        }
        if (isDisabled()) // safety net
        {
            if (log.isDebug())
                log.debug(toDebugString() + ".putIntoInitialisingState() - ME disabled; do nothing");
            return;
        }
        if (log.isDebug())
            log.debug(toDebugString() + ".putIntoInitialisingState()");

        final MonitoredEntityDefinition monitoredEntityDefinition = (MonitoredEntityDefinition) getRuntimeDefinition();
        // Only an enabled ME is reset to INITIALISING. A disabled one is switched to DISABLED at
        // the end, after outages are initialised.
        if (monitoredEntityDefinition.isEnabled())
            setMonitoredEntityStateAndState(MonitoredEntityState.INITIALISING, Severity.NORMAL);

        connectionAttempts = 0;
        // Only rules is cleared here. operationalRules, connections and procedures keep their
        // entries, and each is replaced only when a definition with the same key is put again.
        rules.clear();
        removeJobsCancelledByOutage();

        oldPropertiesComponent = (PropertiesComponent) monitoredEntityDefinition.getComponent(ComponentType.PROPERTIES);
        final DefinitionProvider templateDefinition = getTemplateDefinition();
        if (templateDefinition != null)
            oldTemplatePropertiesComponent = (PropertiesComponent) templateDefinition.getComponent(ComponentType.PROPERTIES);

        assert meOwner != null : "MonitoredEntityOwner must be non-null";

        final List<String> errors = new ArrayList<String>();
        DefinitionPath technologyPath = monitoredEntityDefinition.getTechnologyPath();
        Collection<PersistentDefinition> packagesByTechnology = meOwner.getPackagesByTechnology(technologyPath);

        if (packagesByTechnology != null)
        {
            for (PersistentDefinition packageDefinition : packagesByTechnology)
            {
                try
                {
                    for (PersistentDefinition ruleDefinition : packageDefinition.getChildren(DefinitionType.RULE))
                    {
                        RuleContentComponent ruleContentComponent = (RuleContentComponent) ruleDefinition.getComponent(ComponentType.RULE_CONTENT);
                        if (ruleContentComponent != null && ruleContentComponent.getRuleType() == RuleType.OPERATIONAL)
                        {
                            DefinitionPath pathWithME = toPathWithME(ruleDefinition.getDefinitionPath());
                            OperationalRule operationalRule = new OperationalRule(new RuleDefinition(getDefinitionProvider(), pathWithME), this);
                            operationalRules.put(pathWithME, operationalRule);
                            rules.put(pathWithME, operationalRule);
                        }
                    }

                    // timeout of the on-demand auxiliary connection, if one is configured
                    auxiliaryTimeout = -1;
                    // auxiliaryTimeout is reset to -1 for each package, so after the loop it holds
                    // the timeout from the last package processed. Within a package, the last
                    // ON_DEMAND_AUXILIARY connection with a "timeout" property wins. -1 means none
                    // is configured.
                    for (PersistentDefinition connectionDefinition : packageDefinition.getChildren(DefinitionType.CONNECTION))
                    {
                        Connection connection = new Connection(this, toPathWithME(connectionDefinition.getDefinitionPath()));
                        if (connection.getConnectionType() == ConnectionType.ON_DEMAND_AUXILIARY)
                        {
                            String auxiliaryTimeoutProperty = connection.getProperty("timeout");
                            if (auxiliaryTimeoutProperty != null)
                                auxiliaryTimeout = TimeUtils.fromPrettyDuration(auxiliaryTimeoutProperty);
                        }
                        // Connections are keyed by the package's definition path, not the
                        // ME-qualified path used for the connection itself, rules and procedures.
                        // A second definition with the same path replaces the first.
                        connections.put(connectionDefinition.getDefinitionPath(), connection);
                    }

                    for (PersistentDefinition procedureDefinition : packageDefinition.getChildren(DefinitionType.PROCEDURE))
                    {
                        putProcedure(new Procedure(new ProcedureDefinition(getDefinitionProvider(),
                                toPathWithME(procedureDefinition.getDefinitionPath())),
                                this, getDefinitionProvider()));
                    }
                }
                catch (ADKException adkException)
                {
                    if (log.isDebug())
                        log.debug(toDebugString() + " - error initialising", adkException);
                    errors.add(ADKException.getUserFriendlyMessage(adkException));
                }
            }
        }

        initOutages();

        if (!errors.isEmpty())
        {
            final StringBuilder errorText = new StringBuilder("Initialization errors:\n");
            for (String error : errors)
            {
                errorText.append("   ").append(error).append('\n');
            }
            // Any collected error leaves the ME in an unplanned outage. It returns before
            // procedure histories are cleared and before the available path is tried.
            raiseOperationalMEAlarm(OperationalRuleType.UNPLANNED_OUTAGE, null, errorText.toString(), PublishedState.OUTAGE);
            return;
        }

        // Clears under procedureHistoriesMonitor, so code holding that monitor never sees the map
        // emptied part way through its own work.
        synchronized (procedureHistoriesMonitor)
        {
            procedureHistories.clear();
        }

        if (monitoredEntityDefinition.isEnabled())
        {
            putIntoAvailableState();
            return;
        }

        if (log.isDebug())
            log.debug("MonitoredEntity [" + getMonitoredEntityName() + "] is disabled");
        // The disabled path publishes a DISABLED state directly and clears started, so no
        // connection is attempted.
        setMonitoredEntityStateOnly(MonitoredEntityState.DISABLED);
        state = new State(true, getMonitoredEntityName(), PublishedState.DISABLED, Severity.DISABLED, System.currentTimeMillis());
        started.set(false);
    }

    /**
     * Builds connections and procedures into this ME's own maps, skipping ON_SUBSCRIBE and dynamic
     * connection types, then connects every connection in the map. The result always has "success"
     * ("true"/"false") and "Message".
     */
    public Properties testConnection()
    {
        boolean success = false;
        Properties resultProperty = new Properties();
        try
        {
            MonitoredEntityDefinition monitoredEntityDef = (MonitoredEntityDefinition) getRuntimeDefinition();
            DefinitionPath techPath = monitoredEntityDef.getTechnologyPath();
            Collection<PersistentDefinition> connAndProcPackages = this.meOwner.getPackagesByTechnology(techPath);

            if (connAndProcPackages != null)
            {
                for (PersistentDefinition connAndProcPackage : connAndProcPackages)
                {
                    for (PersistentDefinition connectionDefinition : connAndProcPackage.getChildren(DefinitionType.CONNECTION))
                    {
                        Connection connection = new Connection(this, toPathWithME(connectionDefinition.getDefinitionPath()));
                        if (connection.getConnectionType() != ConnectionType.ON_SUBSCRIBE
                                && !connection.getConnectionType().isDynamicConnection())
                        {
                            connections.put(connectionDefinition.getDefinitionPath(), connection);
                        }
                    }

                    for (PersistentDefinition procedureDefinition : connAndProcPackage.getChildren(DefinitionType.PROCEDURE))
                    {
                        putProcedure(new Procedure(new ProcedureDefinition(getDefinitionProvider(),
                                toPathWithME(procedureDefinition.getDefinitionPath())),
                                this, getDefinitionProvider()));
                    }
                }
            }

            for (Connection connection : connections.values())
            {
                connection.connect();
            }
        }
        catch (ADKException adkException)
        {
            // On any failure every connection in the map is disconnected without an alarm,
            // including ones that were already there before this call. Disconnect errors are
            // ignored so the rest are still tried.
            for (Connection connection : connections.values())
            {
                try
                {
                    connection.disconnectWithoutRaisingAlarm();
                }
                catch (ConnectionException e)
                {
                    // do nothing
                }
            }
            resultProperty.setProperty("success", String.valueOf(success));
            resultProperty.setProperty("Message", ADKException.getUserFriendlyMessage(adkException));
            return resultProperty;
        }

        success = true;
        resultProperty.setProperty("success", String.valueOf(success));
        resultProperty.setProperty("Message", "Connection established successfully.");
        return resultProperty;
    }

    /**
     * The rule is found by the alarm's rule runtime path. It only matches once
     * putIntoInitialisingState has filled rules; otherwise the alarm is just logged.
     */
    @Override
    public void setPreviousSeverityForRule(final Alarm alarm)
    {
        final DefinitionPath ruleRuntimeDefnPath = alarm.getRuleRuntimeDefnPath();
        final Rule rule = rules.get(ruleRuntimeDefnPath);
        if (rule == null)
        {
            log.warn("No rule found when setting previous severity for " + ruleRuntimeDefnPath);
        }
        else
        {
            rule.setPreviousSeverity(alarm.getKeyPair(), alarm.getSeverity());
        }
    }

    /**
     * The new state is committed to the data service under the owner's domain every time, even if
     * it equals the old one.
     */
    @Override
    public void setState(State pState)
    {
        this.state = pState;
        dataService.commitTransaction(new StateTransaction(state, meOwner.getDomain()));
    }

    protected void putIntoAvailableState()
    {
        // Reset before the destroyed and disabled checks, so it is cleared even when this method
        // returns early.
        haveCachedHostedBy = false;
        if (monitoredEntityState.isDestroyed())
        {
            if (log.isDebug())
                log.debug(toDebugString() + ".putIntoAvailableState() - ME destroyed; do nothing");
            return;
        }
        if (isDisabled()) // safety net
        {
            if (log.isDebug())
                log.debug(toDebugString() + ".putIntoAvailableState() - ME disabled; do nothing");
            return;
        }

        readNonAckPersistedAlarms = false;

        // Persisted alarms are read only on the first pass. Later passes only run deferred alarm
        // actions, with true instead of the false used after a fresh load.
        if (loadedAlarms)
        {
            alarmActionExecutor.possiblyExecuteDeferredStuff(true);
        }
        else
        {
            meAlarms.readPersistedAlarms(true, null);
            loadedAlarms = true;
            justReloadedAlarms = true;
            readNonAckPersistedAlarms = true;
            // Runs after readPersistedAlarms so each rule starts from the severity of its
            // persisted alarm and does not re-raise it as new.
            for (Alarm alarm : meAlarms.getAlarms())
            {
                setPreviousSeverityForRule(alarm);
            }
            alarmActionExecutor.loadPersistedData();
            alarmActionExecutor.applyPersistedData(true);
            alarmActionExecutor.possiblyExecuteDeferredStuff(false);
        }
        if (log.isDebug())
            log.debug(toDebugString() + ".putIntoAvailableState()");

        // An active planned outage returns here, after alarms are loaded but before any connection
        // is made.
        if (scheduledPlannedOutageAndIsActive())
        {
            return;
        }
        usingExtendedEvents = Product.getProduct().isUsingExtendedEvents();

        final List<Connection> connectionList = new ArrayList<Connection>();
        for (Connection connection : connections.values())
        {
            if (connection.getConnectionType() != ConnectionType.ON_SUBSCRIBE)
                connectionList.add(connection);
        }

        // Connections are opened in the natural order of ConnectionType, so that order decides
        // which connections are tried before an availability failure ends the loop.
        Collections.sort(connectionList, ORDER_BY_CONNECTION_TYPE);

        for (Connection connection : connectionList)
        {
            try
            {
                if (!connection.getConnectionType().isDynamicConnection())
                {
                    connection.connect();
                    clearAlarm(connection.getDefinitionPath());
                }
            }
            catch (ConnectionException connectionException)
            {
                // Only a failed availability connection ends the attempt: the later connections
                // are not tried and the outage or retry path takes over. Any other failure raises
                // a CONNECTION_FAILURE alarm and the loop goes on.
                if (connection.getConnectionType().isAvailabilityConnection())
                {
                    possiblyPutIntoUnplannedOutageState(connection, connectionException);
                    return;
                }
                logConnectionFailure(getMonitoredEntityName(), connection, connectionException);
                raiseOperationalAlarm(OperationalRuleType.CONNECTION_FAILURE,
                        new KeyPair(connection.getRuntimeDefinition().getName(), connection.getRuntimeDefinition().getDisplayName()),
                        connection.getErrorInformation().getErrorCodeAsString(),
                        connection.getErrorInformation().toLocalizedString(null, true),
                        null,
                        true);
            }
        }
        obtainHighestRelatedSeverity();
        // Set to null after obtainHighestRelatedSeverity and before reevaluateOverallSeverity runs
        // below.
        this.overallSeverity = null;
        timeLastConnected = System.currentTimeMillis();
        // A successful pass resets the retry counter used by retryConnection.
        connectionAttempts = 0;

        procedurePlaybackTimes.clear();
        setMonitoredEntityStateOnly(MonitoredEntityState.INTERNALLY_CONNECTED);
        clearOperationalAlarm(OperationalRuleType.PLANNED_OUTAGE, null);
        clearOperationalAlarm(OperationalRuleType.UNPLANNED_OUTAGE, null);
        reevaluateOverallSeverity(meAlarms.getMaxSeverity(), System.currentTimeMillis(), true);
        unplannedOutageReason = "";
        latestAlarmMessage = null;

        // scheduled procedures time to run is based on next execution
        List<Procedure> sortedProcedures = new ArrayList<Procedure>(procedures.values());
        // Procedures due soonest run first. Equal times are ordered by name, so the order is
        // always the same.
        Collections.sort(sortedProcedures, new Comparator<Procedure>()
        {
            public int compare(Procedure procedure1, Procedure procedure2)
            {
                if (procedure1.timeUntilNextBackgroundExecution() < procedure2.timeUntilNextBackgroundExecution())
                    return -1;
                if (procedure1.timeUntilNextBackgroundExecution() > procedure2.timeUntilNextBackgroundExecution())
                    return 1;
                return procedure1.getProcedureName().compareTo(procedure2.getProcedureName());
            }
        });

        // A test ME schedules no background, SSR, health-check, mobile or subscription jobs.
        if (!isTestME())
        {
            queueJob(new VerifyConnectionsJob(jobOwner), "verify connections");
            queueJob(new CheckExpirationsJob(jobOwner), "check expirations");

            for (Procedure procedure : sortedProcedures)
            {
                // Check trigger based alarms right after the connection succeeded
                procedure.checkTriggerAlarms();

                if (procedure.isRunInBackground())
                {
                    scheduleProcedure(procedure);
                }
                if (Product.getProduct().isUsingSSR() && isSSREnabled() && procedure.isRunForSSR())
                {
                    scheduleSSRProcedure(procedure);
                }
                if (lucyService.isHealthCheckEnabled() && procedure.isRunForHealthCheck())
                {
                    scheduleHealthCheckProcedure(procedure);
                }
                if (lucyService.isMobileMonitoringEnabled() && procedure.isRunForMobileMonitoring())
                {
                    scheduleMobileMonitoringProcedure(procedure);
                }
            }
            // Subscriptions registered earlier get their jobs found or rebuilt on every successful
            // connect.
            for (ProcedureSubscriptions procedureSubscriptions : procedureSubscriptionsMap.values())
            {
                findOrCreateJobForSubscriptions(null, procedureSubscriptions);
            }
        }
        else
        {
            // To fail fast and raise an error along the lines of "WMI is not working on the host" in case of WMI problem
            if (getTechnologyComponent().isWindows())
            {
                // The 90-second budget covers the whole loop but is only checked before each
                // procedure. With 90000L also passed to each execute call, one slow procedure can
                // push the total past 90 s.
                long timeToWaitTil = System.currentTimeMillis() + TimeUnits.seconds(90L);

                for (Procedure procedure : sortedProcedures)
                {
                    if (System.currentTimeMillis() >= timeToWaitTil)
                    {
                        latestAlarmMessage = "Connecting to the Windows host succeeded but not all WMI queries could be executed within a short time. " +
                                "The host may just be too busy to respond in a timely manner or there may be a problem with " +
                                "WMI on that host. If this situation persists after the connection is created then alarms will be raised " +
                                "containing details about each WMI query that failed.";
                        // Running out of time or a failed procedure marks the ME DESTROYED and
                        // skips AvailableJob. latestAlarmMessage carries the reason.
                        setMonitoredEntityStateOnly(MonitoredEntityState.DESTROYED);
                        return;
                    }
                    // Only procedures that are background, interactive and interval-scheduled are
                    // used in the quick check.
                    if (procedure.isRunInBackground() && procedure.isExecutableInteractively() && procedure.isRunningOnIntervalSchedule())
                    {
                        Arguments arguments = Arguments.createArguments(procedure.getArguments(), true);
                        ProcedureResult procedureResult = procedure.execute(arguments,
                                Boolean.FALSE,
                                this,
                                0L,
                                null,
                                RuleEvaluation.SKIPPED,
                                Failure.IS_NOISY,
                                RateReExecution.ALLOWED,
                                0L,
                                90000L);
                        if (procedureResult.hasFailed())
                        {
                            latestAlarmMessage = procedureResult.getErrorAsLocalizedString();
                            setMonitoredEntityStateOnly(MonitoredEntityState.DESTROYED);
                            return;
                        }
                    }
                }
            }
        }
        queueJob(new AvailableJob(jobOwner), "available");
    }

    /**
     * @return true if retry scheduled.
     */
    private boolean retryConnection(final String pRetriesProperty)
    {
        connectionAttempts++;
        if ((connectionAttempts > NumberUtils.parseInt(pRetriesProperty, 0)))
        {
            if (log.isDebug())
                log.debug(this + ".retryConnection() - will not retry ");
            return false;
        }

        if (log.isDebug())
            log.debug(this + ".retryConnection() - will retry ");

        final Log collectionLog = AgentLogManager.getCollectionLog();
        if (collectionLog != null)
            collectionLog.warn("Monitored Entity " + getMonitoredEntityName() + " connection failed - retrying");

        // Before the retry, timeLastConnected, procedure history, outage-cancelled jobs and all
        // alarms are cleared, so the reconnect starts from empty state.
        timeLastConnected = 0;
        clearProcedureHistory();
        removeJobsCancelledByOutage();
        meAlarms.clearAll();

        queueJob(new ReconnectJob(jobOwner, 30000L), "reconnect");
        return true;
    }

    /**
     * Every connection is dropped, including on-subscribe ones, before the outage alarm and state
     * are set.
     */
    private void putIntoPlannedOutageState(final Outage outage)
    {
        if (log.isDebug())
            log.debug(toDebugString() + ".putIntoPlannedOutageState(" + outage + ")");

        if (isDisabled()) // safety net
        {
            if (log.isDebug())
                log.debug(toDebugString() + ".putIntoPlannedOutageState() - ME disabled; do nothing");
            return;
        }

        disconnectAll(connections.values());

        if (onSubscribeConnections != null)
            disconnectAll(onSubscribeConnections.values());

        // Rule data is cleared only when entering planned outage from another state. A repeated
        // call during the same outage keeps it.
        if (monitoredEntityState != MonitoredEntityState.PLANNED_OUTAGE)
            clearRuleData();

        final Severity severity = doOutageTasks(OperationalRuleType.PLANNED_OUTAGE,
                ExitStatus.CUSTOMER_OBJECT_OUT.getExitValueAsString(),
                outage.getMessageForAlarm(),
                PublishedState.PLANNED_OUTAGE);

        setMonitoredEntityStateAndState(MonitoredEntityState.PLANNED_OUTAGE, severity);

        // Any pending StartJob is removed first, so only one is ever queued, timed by the
        // remaining outage duration.
        removeMatchingJobs(new RemovalJobFilter()
        {
            public boolean matches(final Job job)
            {
                return job instanceof StartJob;
            }

            public String getRemovalReason()
            {
                return "In case there are multiple start jobs";
            }
        });
        queueJob(new StartJob(jobOwner, outage.getDurationRemainder()), "start");
    }

    /**
     * A failed disconnect is logged and the loop goes on, so one bad connection does not leave the
     * others open.
     */
    private void disconnectAll(final Collection<Connection> connections)
    {
        for (final Connection connection : connections)
        {
            try
            {
                connection.disconnectWithoutRaisingAlarm();
            }
            catch (ConnectionException connectionException)
            {
                log.debug("Planned outage; error disconnecting " + connection, connectionException);
            }
        }
    }

    /**
     * Resuming is queued as a job rather than done on the caller's thread.
     */
    public void resumeMonitoringFromPlannedOutage()
    {
        queueJob(new ResumeMonitoringJob(jobOwner), "resume monitoring job");
    }

    /**
     * Sorts by the natural order of ConnectionType. It is used only to order connection attempts
     * in putIntoAvailableState.
     */
    private static final Comparator<Connection> ORDER_BY_CONNECTION_TYPE = new Comparator<Connection>()
    {
        public int compare(final Connection c1, final Connection c2)
        {
            return c1.getConnectionType().compareTo(c2.getConnectionType());
        }
    };

}
