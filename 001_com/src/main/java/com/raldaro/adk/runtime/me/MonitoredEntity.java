package com.raldaro.adk.runtime.me;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.alarmaction.AlarmActionExecutor;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.MEConnectionPropertiesComponent;
import com.raldaro.adk.configuration.component.MERelationshipsComponent;
import com.raldaro.adk.configuration.component.Outage;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.StateTransaction;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmAndState;
import com.raldaro.adk.data.alarm.AlarmOwner;
import com.raldaro.adk.data.alarm.DataPersister;
import com.raldaro.adk.data.alarm.MEAlarms;
import com.raldaro.adk.data.store.ssr.SSRService;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.runtime.collector.ConnectionException;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.connection.ConnectionOwner;
import com.raldaro.adk.runtime.procedure.NullQueryOwner;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureExecutionKey;
import com.raldaro.adk.runtime.procedure.ProcedureHistory;
import com.raldaro.adk.runtime.procedure.ProcedureOwner;
import com.raldaro.adk.runtime.procedure.ProcedureResultHandler;
import com.raldaro.adk.runtime.procedure.QueryOwner;
import com.raldaro.adk.runtime.rule.OperationalRule;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.service.concurrency.ADKQueue;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.runtime.service.email.EmailService;
import com.raldaro.adk.runtime.service.event.ADKEvent;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.runtime.service.event.EventType;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.runtime.service.lucy.LucyService;
import com.raldaro.adk.runtime.service.snmp.SnmpService;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.collection.CombiningMapSupplier;
import com.raldaro.adk.util.log.AgentLogManager;
import com.raldaro.adk.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class MonitoredEntity extends RuntimeObject implements ConnectionOwner, ProcedureOwner, RuleOwner,
        AlarmOwner, CombiningMapSupplier, ProcedureResultHandler {
    /**
     * Name for the verify connections job.
     */
    private static final String VERIFY_CONNECTIONS_JOB_NAME = "verify connections";

    /**
     * Name for the check expirations job.
     */
    private static final String CHECK_EXPIRATIONS_JOB_NAME = "check expirations";

    /**
     * These keys, which are added into the Lucy MEs, must not be output in the
     * config files.
     */
    private static final Set<String> IGNORE_KEYS = CollectionUtils.createSet(new String[]{"SSR_ARG", "HEALTH_CHECK_ARG",
            "MOBILE_MONITORING_ARG", "_useAuxiliaryConnection"});

    /**
     * Overridable through the system property. Integer.getInteger falls back to 1000 when the
     * property is absent or not an integer.
     */
    private static final int TOP_SQL_TOTAL_ROW_LIMIT = Integer.getInteger("com.raldaro.adk.topSQLTotalRowLimit", 1000)
            .intValue();

    /**
     * Overridable through the system property, with a default of 200 when it is absent or not an
     * integer.
     */
    private static final int TOP_SQL_CONNECTION_ROW_LIMIT = Integer.getInteger(
            "com.raldaro.adk.topSQLConnectionRowLimit", 200).intValue();

    private static final QueryOwner NULL_QUERY_OWNER = new NullQueryOwner();

    /**
     * Sorts connections by their connection type.
     */
    private static final Comparator<Connection> ORDER_BY_CONNECTION_TYPE = new Comparator<Connection>() {
        @Override
        public int compare(final Connection c1, final Connection c2) {
            return c1.getConnectionType().compareTo(c2.getConnectionType());
        }
    };

    /**
     * Sorts procedures so that the highest re-execution priority comes first.
     */
    private static final Comparator<Procedure> ORDER_BY_RE_EXECUTE_PRIORITY = new Comparator<Procedure>() {
        @Override
        public int compare(final Procedure p1, final Procedure p2) {
            return p2.getReExecutionPriority() - p1.getReExecutionPriority();
        }
    };

    /**
     * Reference to the log instance to use for monitored entities.
     */
    private static final Log log = new Log(MonitoredEntity.class);

    /**
     * Reference to the log instance to use for admin audit messages.
     */
    private static Log adminAuditLog;

    /**
     * Static, so this one value is shared by every MonitoredEntity in the JVM.
     */
    private static AtomicReference<String> safeDomain = new AtomicReference<>();

    /**
     * Queue on which the monitored entity jobs are processed.
     */
    private ADKQueue jobQueue;

    /**
     * Queue on which the auxiliary jobs are processed.
     */
    private ADKQueue auxiliaryJobQueue;

    /**
     * This method formats and returns the ME name according to nameFormat
     *
     * @param nameFormat
     *            ME naming format
     * @param propertiesComponent
     *            properties component to extract EL elements of the format from
     * @param path
     *            technology path, used for exception message
     * @return The derived ME name or null if it could not be derived
     * @throws ADKException
     */
    public static final String deriveMonitoredEntityName(final String nameFormat,
            final PropertiesComponent propertiesComponent, final String path) throws ADKException {
        // The first comma-separated element is the MessageFormat pattern and the rest are property
        // names, so neither the pattern nor a property name can contain a comma. Slot 0 of values
        // is never filled, so patterns should refer to the properties as {1}, {2} and so on.
        final String[] formatElements = nameFormat.split(",");
        final Object[] values = new String[formatElements.length];

        for (int n = 1; n < formatElements.length; n++) {
            final String value = propertiesComponent.getPropertyValue(formatElements[n]);
            if (value == null) {
                // A missing property is fatal here. deriveDisplayName instead puts "<undefined>"
                // in its place and carries on.
                throw new ADKException("Property '" + formatElements[n] + "' is required to derive the name for technology path '" + path + "'");
            }
            values[n] = value.trim();
        }

        // Worked example: a format "{1}:{2},host,port" with host " My Host " and port "1521" gives
        // "My Host:1521". The cleanup below then turns this into "myhost_1521".
        String name = MessageFormat.format(formatElements[0], values);

        if(name != null) {
            // The first regex matches one literal backslash. Backslashes, colons and commas become
            // underscores, spaces are removed, and the result is lower-cased, so names that differ
            // only in these characters or in case end up the same.
            name =	name.replaceAll("\\\\", "_").replaceAll(":", "_").replaceAll(",", "_").replaceAll(" ", "");
            name = name.toLowerCase();
        }
        return name;
    }

    public static void logConnectionFailure(final String meName, final Connection connection,
            final ConnectionException connectionException) {
        final Log collectionLog = AgentLogManager.getCollectionLog();
        // Nothing is logged when no collection log is set up.
        if (collectionLog != null) {
            collectionLog.warn("Connection " + meName + "." + connection.getName() + " failed to connect : "
                    + connectionException.getUserFriendlyMessage());
        }
    }

    /**
     * Derives the display name from the technology's display name format and
     * the ME connection properties. If deriving fails, the definition's
     * display name is returned.
     *
     * @return String containing the display name.
     */
    public static String deriveDisplayName(final ConfigurationStore configurationStore, final Definition meDefinition) {
        // The display name stored in the definition is the fallback when the technology or
        // connection components cannot be used.
        try {
            final String meName = meDefinition.getName();
            final TechnologyComponent techComp = (TechnologyComponent) meDefinition
                    .getComponent(ComponentType.TECHNOLOGY);
            final MEConnectionPropertiesComponent connProps = (MEConnectionPropertiesComponent) meDefinition
                    .getComponent(ComponentType.ME_CONNECTION_PROPERTIES);
            return deriveDisplayName(configurationStore, meName, techComp, connProps);
        } catch (final Exception exception) {
            log.error("Deriving the display name for " + meDefinition.getName() + " failed : " + exception, exception);
            return meDefinition.getDisplayName();
        }
    }

    /**
     * This never throws. Any failure, including a null argument when assertions are disabled, is
     * logged and the ME name is returned as the display name.
     */
    public static String deriveDisplayName(final ConfigurationStore configurationStore, final String meName,
            final TechnologyComponent techComp, final MEConnectionPropertiesComponent connProps) {
        try {
            assert techComp != null : "Monitored entity technology component must be defined: " + meName;
            final PersistentDefinition techDefinition = configurationStore.findDefinitionByPath(techComp.getPath());
            assert techDefinition != null : "Technology definition not found: " + techComp.getPath();
            PropertiesComponent techProps = (PropertiesComponent) techDefinition
                    .getComponent(ComponentType.PROPERTIES);
            assert techProps != null : "Technology properties not found: " + techDefinition;

            // The format is read from the overlaid technology properties, not from the raw
            // definition.
            techProps = techProps.getOverlaidProperties(configurationStore);
            // The ME name is used as the pattern when the technology has no displayNameFormat.
            // Like any pattern here, it is split on commas.
            final String displayNameFormat = techProps.getPropertyValue("displayNameFormat", meName);

            assert connProps != null : "Connection properties must be defined";
            final String[] formatElements = displayNameFormat.split(",");
            final Object[] values = new String[formatElements.length];

            for (int n = 1; n < formatElements.length; n++) {
                final String value = connProps.getPropertyValue(formatElements[n]);
                if (value == null) {
                    log.warn("Property '" + formatElements[n] + "' is required to derive the display name for: "
                            + meName);
                    // A missing connection property is shown as "<undefined>", so a display name
                    // is still produced.
                    values[n] = "<undefined>";
                } else {
                    values[n] = value.trim();
                }
            }

            return MessageFormat.format(formatElements[0], values);
        } catch (final Exception exception) {
            log.error("Deriving the display name for " + meName + " failed : " + exception, exception);
            return meName;
        }
    }

    /**
     * Returns a new component only when clusterHostIsDynamic is "true" and retriesBeforeOutage is
     * missing or below 4. Otherwise it returns null, which callers must read as "no change".
     */
    public static MEConnectionPropertiesComponent addRetriesPropIfDynamic(final PersistentDefinition meDefn) {
        final MEConnectionPropertiesComponent meConnPropComp = (MEConnectionPropertiesComponent) meDefn
                .getComponent(ComponentType.ME_CONNECTION_PROPERTIES);
        if (meConnPropComp != null) {
            final Property dynamicHostProperty = meConnPropComp.getProperty("clusterHostIsDynamic");
            if ((dynamicHostProperty != null) && (Strings.isSame(dynamicHostProperty.getValue(), "true"))) {
                final Property retries = meConnPropComp.getProperty("retriesBeforeOutage");
                // Worked example: a dynamic cluster host with retriesBeforeOutage "2" gets "4",
                // while one with "6" is left alone and null is returned.
                if ((retries == null) || retries.getValueAsint(0) < 4) {
                    // The properties are copied so the existing component is never modified. The
                    // first retriesBeforeOutage entry is removed and replaced with "4".
                    final Collection<Property> properties = new ArrayList<Property>(meConnPropComp.getProperties());
                    Iterator<Property> i = properties.iterator();
                    while (i.hasNext()) {
                        final Property property = i.next();
                        if (property.getName().equals("retriesBeforeOutage")) {
                            i.remove();
                            break;
                        }
                    }
                    properties.add(new Property("retriesBeforeOutage", "4"));
                    return new MEConnectionPropertiesComponent(properties);
                }
            }
        }

        return null;
    }

    /**
     * Only DELETED marks the ME as deleted. The other stop types leave it in place.
     */
    public enum MEStopType {
        DELETED("deleted", true), DISABLED("disabled", false), AGENT_STOPPED("stopped because Diagnostic Server stopped", false), LAST_CLIENT_DISCONNECTED(
                "stopped because last client disconnected", false);

        private final String logMessage;

        private final boolean isMEDeleted;

        MEStopType(final String pLogMessage, final boolean pIsMEDeleted) {
            this.logMessage = pLogMessage;
            this.isMEDeleted = pIsMEDeleted;
        }

        public String getLogMessage() {
            return this.logMessage;
        }

        public boolean isMEDeleted() {
            return this.isMEDeleted;
        }
    }

    /**
     * Used to control how a Job behaves in certain circumstances.
     */
    enum JobDurability {

        /**
         * constant used to state that Job will wait until the next connect to
         * resume
         */
        SURVIVES_OUTAGE,

        /**
         * constant used to state that Job will wait to be resumed at the end of
         * an outage, BUT it will be destroyed if the ME is deleted
         */
        SURVIVES_OUTAGE_AND_DESTRUCTION,

        /**
         * constant used to state that job will be cancelled should the ME
         * suffer an outage
         */
        CANCELLED_BY_OUTAGE;
    }

    /**
     * reference to the current status of the monitored entity. This is NOT
     * guaranteed to be in sync with the state (e.g. it might be transitioned
     * too early or too late)
     */
    private volatile MonitoredEntityState monitoredEntityState = MonitoredEntityState.INITIALISING;

    /**
     * reference to the current state of the monitored entity.
     */
    private volatile State state;

    /**
     * reference to the monitored entity alarms.
     */
    private final MEAlarms meAlarms;

    /**
     * map of the connections to the monitored entity from their definition
     * paths.
     */
    private final Map<DefinitionPath, Connection> connections = new HashMap<>(16);

    /**
     * map of the procedures against the monitored entity.
     */
    private final Map<DefinitionPath, Procedure> procedures = new HashMap<>(64, 0.5F);

    /**
     * map of the outages created and live against the monitored entity, by
     * component ID.
     */
    private final Map<String, Outage> outages = new HashMap<>(16);

    /**
     * map of the operational rules associated with the monitored entity (by
     * definition path).
     */
    private final Map<DefinitionPath, OperationalRule> operationalRules = new HashMap<>(8, 0.5F);

    /**
     * map of the rules associated with the monitored entity (by definition
     * path).
     */
    private final Map<DefinitionPath, Rule> rules = new HashMap<>(64, 0.5F);

    /**
     * map of the procedure subscriptions by procedure execution key.
     */
    private final Map<ProcedureExecutionKey, ProcedureSubscriptions> procedureSubscriptionsMap = new HashMap<>(64,
            0.5F);

    /**
     * map of the Procedure executions which have occurred against a Monitored
     * Entity, and the history for them.
     */
    private final ConcurrentMap<ProcedureExecutionKey, ProcedureHistory> procedureHistories = new ConcurrentHashMap<>(
            64, 0.5F);

    /**
     * map of the first time back in play of each procedure
     */
    private final ConcurrentMap<ProcedureExecutionKey, Long> procedurePlaybackTimes = new ConcurrentHashMap<>(64, 0.5F);

    /**
     * map of the persistent properties by lower-cased property name.
     */
    private final ConcurrentHashMap<String, Property> persistentProperties = new ConcurrentHashMap<>(64, 0.5F);

    /**
     * Object used as a monitor for reading / writing to the ProcedureHistories
     * and log related calls.
     */
    private final Object procedureHistoriesMonitor = new Object();

    /**
     * Reference to the Monitored Entity Owner to which this Monitored Entity is
     * assigned.
     */
    private final MonitoredEntityOwner meOwner;

    /**
     * Reference to the event service for the Monitored Entity.
     */
    private final EventService eventService;

    /**
     * Reference to the data service into which state is committed.
     */
    private final DataService dataService;

    /**
     * Reference to the Super Slow Response check service for the Agent.
     */
    private final SSRService ssrService;

    /**
     * flag to indicate if hosted by has had a value cached into hostedByName.
     */
    private volatile boolean haveCachedHostedBy = false;

    /**
     * name (ME name) of the Monitored Entity for which this one is hosted.
     */
    private volatile String hostedByName;

    /**
     * name in the format for humans
     */
    private volatile String displayName;

    /**
     * Reference to the communications service in use by the Agent for
     * communication with Diagnostic Server.
     */
    private final CommunicationsService communicationsService;

    /**
     * Reference to the Email outbound service for the Agent
     */
    private final EmailService emailService;

    /**
     * Reference to the SNMP service for the Agent
     */
    private final SnmpService snmpService;

    /**
     * Reference to the ConfigurationStore for the Agent
     */
    private final ConfigurationStore configurationStore;

    /**
     * Reference to the thread service
     */
    private final ThreadService threadService;

    private volatile Map<OnSubscribeConnectionKey, Connection> onSubscribeConnections;

    /**
     * Flag to indicate whether the ME has been started.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Cached properties component used when processing the PropertySubstitutorJob.
     */
    private volatile PropertiesComponent oldPropertiesComponent;

    /**
     * Cached template properties component used when processing the
     * PropertySubstitutorJob.
     */
    private volatile PropertiesComponent oldTemplatePropertiesComponent;

    private volatile TechnologyComponent.TechnologyVersionComparator technologyVersionComparator;

    /**
     * Job owner for the jobs of this MonitoredEntity.
     */
    private final JobOwner jobOwner = new MonitoredEntityJobOwner();

    /**
     * Reference to the license service.
     */
    private final LicenseService licenseService;

    /**
     * Published highest severity of MEs that have a collection effect on this
     * ME.
     */
    private volatile Severity highestRelatedSeverity = null;

    /**
     * Overall severity (own and related) that is published to our front-end via event.
     */
    private volatile Severity overallSeverity = Severity.NORMAL;

    /**
     * Reference to the Lucy health check service.
     */
    private final LucyService lucyService;

    /**
     * Package directory unique to this ME instance.
     */
    private File packageDir;

    private long timeLastConnected;
    private boolean loadedAlarms = false;
    private boolean justReloadedAlarms = false;
    private String unplannedOutageReason;
    private volatile boolean clusterHostFound;
    private AtomicReference<String> clusterHostName = new AtomicReference<>();
    private boolean readNonAckPersistedAlarms;

    private int connectionAttempts;

    private AlarmActionExecutor alarmActionExecutor;

    /** The auxiliary job timeout or -1 if not meant to be used for this ME */
    private long auxiliaryTimeout = -1;

    private String latestAlarmMessage;
    private boolean usingExtendedEvents = false;

    public MonitoredEntity(final ConfigurationStore cfgStore, final MonitoredEntityOwner meOwner, final String meName,
            final ADKQueue jobQueue, final ADKQueue auxiliaryJobQueue, final EventService pEventService,
            final DataService pDataService, final CommunicationsService pCommunicationsPlugin,
            final EmailService pEmailService, final SnmpService pSnmpService, final ThreadService pThreadService,
            final SSRService pSSRService, final LicenseService pLicenseService, final LucyService pLucyService,
            final DataPersister pAlarmPersistor) throws ADKException {
        super(new MonitoredEntityDefinition(cfgStore, new DefinitionPath(DefinitionPathConstants.AGENT,
                DefinitionType.MONITORED_ENTITY, meName)));

        this.configurationStore = cfgStore;
        this.meOwner = meOwner;

        if (log.isDebug())
            log.debug(this.toDebugString() + ".init");

        eventService = pEventService;

        this.communicationsService = pCommunicationsPlugin;
        this.emailService = pEmailService;
        this.snmpService = pSnmpService;

        this.threadService = pThreadService;

        this.ssrService = pSSRService;

        this.licenseService = pLicenseService;

        this.lucyService = pLucyService;

        // These asserts are only checked when assertions are enabled.
        assert pDataService != null : "monitored entity cannot be initialised without the data service";
        this.dataService = pDataService;

        this.meAlarms = new MEAlarms(pEventService, this.dataService, this.ssrService, this, pAlarmPersistor);

        this.alarmActionExecutor = new AlarmActionExecutor(this, cfgStore);

        assert jobQueue != null : "monitored entity cannot be initialised without a processing queue";
        this.jobQueue = jobQueue;

        this.auxiliaryJobQueue = auxiliaryJobQueue;

        // The initial state is DISABLED with the clear flag set, so the first real state published
        // replaces whatever the front-end showed before.
        this.state = new State(Boolean.valueOf(true), getMonitoredEntityName(), PublishedState.DISABLED,
                Severity.DISABLED, System.currentTimeMillis());

        // Persisted properties are keyed by lower-cased name to match lookups. If reading them
        // fails, the error is logged and the ME is still built without them.
        try {
            final Collection<Property> readPersistedProperties = meOwner.readPersistedProperties(meName);

            for (final Property property : readPersistedProperties) {
                this.persistentProperties.put(property.getName().toLowerCase(), property);
            }
        } catch (final IOException exception) {
            log.error(meName + " - reading persisted properties failed : " + exception, exception);
        }
    }


    @Override
    public boolean isSSREnabled() {
        final MonitoredEntityDefinition defn = (MonitoredEntityDefinition) getRuntimeDefinition();
        // SSR checks need both the agent-wide SSR service and this ME's definition to enable them.
        return this.ssrService.isSSREnabled() && defn.isSSREnabled();
    }


    public boolean isTestME() {
        final MonitoredEntityDefinition defn = (MonitoredEntityDefinition) getRuntimeDefinition();
        return defn.isTestME();
    }


    public boolean isHealthCheckEnabled() {
        return this.lucyService.isHealthCheckEnabled();
    }


    public boolean isMobileMonitoringEnabled() {
        return this.lucyService.isMobileMonitoringEnabled();
    }

    @Override
    public void alarmCleared(final Alarm pAlarm) {
        this.alarmActionExecutor.alarmCleared(pAlarm);
    }

    @Override
    public void alarmDeleted(final Alarm pAlarm) {
        this.alarmActionExecutor.alarmDeleted(pAlarm);
    }

    @Override
    public void alarmConditionCleared(final Alarm pAlarm) {
        this.alarmActionExecutor.alarmConditionCleared(pAlarm);
    }

    /**
     * @return true if this ME is disabled.
     */
    public boolean isDisabled() {
        // INITIALISING and all other non-DISABLED statuses count as enabled, and isEnabled is
        // always the exact negation of this.
        return this.monitoredEntityState == MonitoredEntityState.DISABLED;
    }

    /**
     * @return true if this ME is enabled.
     */
    public boolean isEnabled() {
        return this.monitoredEntityState != MonitoredEntityState.DISABLED;
    }

    /**
     * Starts the monitored entity by queueing its initialisation job. Only the
     * first call has an effect.
     */
    public void start() {
        // Both start overloads share this flag, so only one InitJob is ever queued even if start
        // is called concurrently or more than once.
        if (this.started.compareAndSet(false, true)) {
            if (log.isDebug()) {
                log.debug(this.toDebugString() + ".start()");
            }
            queueJob(new InitJob(this.jobOwner), "Initialize");
        }
    }

    /**
     * Starts the monitored entity by queueing its initialisation job with the
     * supplied start delay. Only the first call has an effect.
     *
     * @param timeUntilCanStart
     *            the time in milliseconds to wait from now until the start.
     */
    public void start(final long timeUntilCanStart) {
        if (this.started.compareAndSet(false, true)) {
            if (log.isDebug()) {
                log.debug(this.toDebugString() + ".start()");
            }
            queueJob(new InitJob(this.jobOwner, timeUntilCanStart), "Initialize");
        }
    }

    /**
     * @return monitoredEntityState current status of the monitored entity.
     */
    public synchronized MonitoredEntityState getMonitoredEntityState() {
        return this.monitoredEntityState;
    }

    /**
     * @return state current state of the monitored entity.
     */
    @Override
    public State getState() {
        return this.state;
    }

    /**
     * @return the value of the unplannedOutageReason field when the monitored
     *         entity is in an unplanned outage, otherwise an empty string.
     */
    public String getUnplannedOutageReason() {
        // The reason is only returned while the ME is in an unplanned outage. Otherwise the field
        // may hold an old reason, and an empty string is returned instead.
        if (getMonitoredEntityState() == MonitoredEntityState.UNPLANNED_OUTAGE) {
            return this.unplannedOutageReason;
        }
        return "";
    }

    /**
     * Sets the monitored entity status to the status supplied and, if the
     * status is storable, commits and publishes the state.
     *
     * @param monitoredEntityState
     *            the status to change the monitored entity to.
     * @param severity
     *            the severity at which this state is to be set.
     */
    private synchronized void setMonitoredEntityStateAndState(final MonitoredEntityState monitoredEntityState,
            final Severity severity) {
        // The status must be set before committing, because commitAndFireStateChange reads the
        // published state from monitoredEntityState.
        this.monitoredEntityState = monitoredEntityState;

        // Non-storable statuses only change the status field, and the last committed state stays
        // in place.
        if (monitoredEntityState.isStorableState()) {
            commitAndFireStateChange(severity, System.currentTimeMillis());
        }
    }

    /**
     * Sets the monitored entity status to the status supplied without
     * changing the state.
     *
     * @param pMonitoredEntityState
     *            the status to change the monitored entity to.
     */
    private synchronized void setMonitoredEntityStateOnly(final MonitoredEntityState pMonitoredEntityState) {
        this.monitoredEntityState = pMonitoredEntityState;
    }


    /**
     * Builds a state with the supplied severity and timestamp and, if it
     * differs from the current state, commits it to the data service and fires
     * a status event.
     *
     * @param severity
     *            the current severity of the monitored entity.
     * @param timestamp
     *            the timestamp of the current severity.
     */
    private void commitAndFireStateChange(final Severity severity, final long timestamp) {
        if (log.isDebug())
            log.debug(this + ".commitAndFireStateChange(" + severity + ", " + timestamp + ")");

        // clear the state on the front-end if the published state has
        // changed or if we know that we just reloaded existing alarms on the
        // back-end
        boolean clearAlarms = ((this.state == null) || (this.state.getPublishedState() != this.monitoredEntityState
                .getPublishedState()));
        // Right after alarms are reloaded, the front-end is cleared unless the ME is connected.
        // The flag is consumed here, so only the next state change applies this rule.
        if (this.justReloadedAlarms) {
            // we will always want to clear the state on the front-end except
            // when the monitored entity is connected
            clearAlarms = (this.monitoredEntityState.getPublishedState() != PublishedState.CONNECTED);
            // resetting the flag
            this.justReloadedAlarms = false;
        }

        final State newState = new State(Boolean.valueOf(clearAlarms), getMonitoredEntityName(),
                this.monitoredEntityState.getPublishedState(), severity, timestamp);

        // A state that differs only in its timestamp is neither committed nor published, which
        // avoids duplicate transactions and status events.
        if (!newState.equalsIgnoringTimestamp(this.state)) {
            this.state = newState;

            // Commit the state to the data service:
            this.dataService.commitTransaction(new StateTransaction(this.state, meOwner.getDomain()));

            this.eventService.fireEvent(new ADKEvent(getMonitoredEntityName(), EventType.STATUS_EVENT,
                    new AlarmAndState(this.state)));
        }
    }


    /**
     * Obtains the highest overall severity of all status source MEs of this
     * ME.
     */
    private void obtainHighestRelatedSeverity() {
        // Reset to null first so that related MEs which no longer exist, or which are no longer
        // status sources, do not keep contributing.
        this.highestRelatedSeverity = null;

        // Null names and MEs the owner no longer knows are skipped.
        for (final String hostName : getStatusSourceMEs()) {
            if (hostName != null) {
                final MonitoredEntity hostME = this.meOwner.getMonitoredEntity(hostName);
                if (hostME != null)
                    this.highestRelatedSeverity = Severity.max(this.highestRelatedSeverity, hostME
                            .getOverallSeverity());
            }
        }
        if (log.isDebug())
            log.debug(this + ".obtainHighestRelatedSeverity() " + this.highestRelatedSeverity);
    }


    /**
     * @return the overall severity the ME publishes to the front-end,
     *         accounting for both own severity and the severity of related MEs.
     */
    public Severity getOverallSeverity() {
        return this.overallSeverity;
    }


    /**
     * Queues a re-evaluation of the overall severity after the severity of a
     * related ME changed.
     *
     * @param timestamp
     *            the timestamp of the change
     */
    public void relatedSeverityChanged(final long timestamp) {
        if (log.isDebug())
            log.debug(this + ".relatedSeverityChanged(" + timestamp + ")");

        // Related severity changes are queued on this ME's job queue rather than evaluated in the
        // caller's thread.
        queueJob(new ReevaluateSeverityJob(this.jobOwner, timestamp), "relatedSeverityChanged");
    }


    @Override
    public void severityChanged(final Severity severity, final long timestamp, final boolean commitState) {
        if (log.isDebug())
            log.debug(this + ".severityChanged(" + severity + ", " + timestamp + ")");

        reevaluateOverallSeverity(severity, timestamp, commitState);
    }


    public boolean isProcedureExecuted(final DefinitionPath procedurePath) {
        final Procedure procedure = getProcedure(procedurePath);
        return procedure != null && procedure.queryExistsForVersion();
    }


    /**
     * Evaluates the current published overall severity of ME and related MEs.
     * If it has changed, then publish through all the methods required.
     */
    private void reevaluateOverallSeverity(final Severity ownSeverity, final long timestamp,
            final boolean commitState) {
        assert ownSeverity != null : "ownSeverity must not be null";
        obtainHighestRelatedSeverity();

        // A DISABLED ME keeps DISABLED whatever its related MEs report. With no related severity,
        // the overall severity is simply the ME's own.
        final Severity newOverallSeverity = this.highestRelatedSeverity == null || ownSeverity == Severity.DISABLED ? ownSeverity
                : Severity.max(ownSeverity, this.highestRelatedSeverity);

        if (log.isDebug())
            log.debug(this + ".reevaluateOverallSeverity(" + ownSeverity + ", " + this.highestRelatedSeverity + ", "
                    + timestamp + "): " + newOverallSeverity);

        // Status sinks are notified only when the overall severity actually changes, so
        // propagation through chains of related MEs stops at the first ME whose value stays the
        // same.
        if (newOverallSeverity != this.overallSeverity) {
            this.overallSeverity = newOverallSeverity;
            // The overall severity is updated and passed on to sink MEs even when the state is not
            // committed, meaning commitState is false or the ME is destroyed.
            if (commitState && this.monitoredEntityState != MonitoredEntityState.DESTROYED) {
                commitAndFireStateChange(this.overallSeverity, timestamp);
            }
            publishOverallSeverityChange(timestamp);
        }
    }


    /**
     * Notifies all status sink monitored entities that the overall severity of
     * this ME changed.
     *
     * @param timestamp
     */
    private void publishOverallSeverityChange(final long timestamp) {
        if (log.isDebug())
            log.debug(this + ".publishOverallSeverityChange(" + timestamp + ")");

        final MERelationshipsComponent mERelationshipsComponent = (MERelationshipsComponent) getRuntimeDefinition()
                .getComponent(ComponentType.ME_RELATIONSHIPS);

        // An ME without a relationships component has no status sinks to notify.
        if (mERelationshipsComponent != null) {
            for (final String meName : mERelationshipsComponent.getStatusSinkMEs()) {
                final MonitoredEntity me = this.meOwner.getMonitoredEntity(meName);
                if (me != null)
                    me.relatedSeverityChanged(timestamp);
            }
        }
    }
}
