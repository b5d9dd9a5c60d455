package com.raldaro.adk.runtime.agent;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.ADKRuntimeException;
import com.raldaro.adk.AgentExitState;
import com.raldaro.adk.Launcher;
import com.raldaro.adk.RuntimeStatisticsProvider;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.Environment;
import com.raldaro.adk.configuration.EnvironmentEventHandler;
import com.raldaro.adk.configuration.MessageHandler;
import com.raldaro.adk.configuration.alarmaction.AbstractCriterion;
import com.raldaro.adk.configuration.alarmaction.MonitoredEntityCriterion;
import com.raldaro.adk.configuration.component.ActionComponent;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentTransaction;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.MEConnectionPropertiesComponent;
import com.raldaro.adk.configuration.component.MEEnabledComponent;
import com.raldaro.adk.configuration.component.MERelationshipsComponent;
import com.raldaro.adk.configuration.component.ProcedureColumn;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.QueryConfiguration;
import com.raldaro.adk.configuration.component.Relationship;
import com.raldaro.adk.configuration.component.RelationshipType;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.component.TechnologyDefinitionType;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistenceListener;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.ColumnDataTypeLocator;
import com.raldaro.adk.data.DataMgmtException;
import com.raldaro.adk.data.DataTransaction;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmAndState;
import com.raldaro.adk.data.alarm.AlarmOwner;
import com.raldaro.adk.data.alarm.AlarmType;
import com.raldaro.adk.data.alarm.DataPersister;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.data.column.AbstractColumn;
import com.raldaro.adk.data.column.AbstractIdentifier;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.column.MutableColumnImpl;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.runtime.collector.Collector;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.me.MonitoredEntityDefinition;
import com.raldaro.adk.runtime.me.MonitoredEntityOwner;
import com.raldaro.adk.runtime.me.MonitoredEntityState;
import com.raldaro.adk.runtime.me.State;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.NullQueryOwner;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureException;
import com.raldaro.adk.runtime.procedure.ProcedureHistory;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.ProcedureResultHandler;
import com.raldaro.adk.runtime.procedure.QueryOwner;
import com.raldaro.adk.runtime.procedure.RateReExecution;
import com.raldaro.adk.runtime.procedure.VersionedFileKey;
import com.raldaro.adk.runtime.product.Product;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.service.Service;
import com.raldaro.adk.runtime.service.concurrency.IntervalSchedule;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.event.ADKEvent;
import com.raldaro.adk.runtime.service.event.ADKEventException;
import com.raldaro.adk.runtime.service.event.ADKEventHandler;
import com.raldaro.adk.runtime.service.event.EventType;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.Filter;
import com.raldaro.adk.util.MemoryDumpCleaner;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.io.DataInputter;
import com.raldaro.adk.util.io.DataOutputter;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.security.Encryptor;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.picocontainer.Startable;

/**
 * Acts as the root runtime object and fills several roles at once: a lifecycle component for the
 * container (start and stop), a listener on configuration-store persistence, the owner of
 * monitored entities, the sink for procedure results, a provider of runtime statistics, the
 * locator of column data types, the persister of alarms and properties, and a handler of alarm and
 * status events.
 */
public class Agent extends RuntimeObject implements Startable,
        PersistenceListener, MonitoredEntityOwner, ProcedureResultHandler,
        RuntimeStatisticsProvider, ColumnDataTypeLocator, DataPersister, ADKEventHandler {

    /**
     * Definition name of the entity that represents this process. It is started apart from the
     * others, skipped by alarm persistence, and left out of the started-count check in
     * createAndStartMEs.
     */
    public static final String ME_NAME = "_agent";
    /**
     * Package that holds the availability procedure, which stop() uses to report this process as
     * unavailable.
     */
    public static final String PACKAGE_NAME = "DiagnosticServer";
    /**
     * Column of the availability procedure that commitAgentIsUnavailable overwrites with 0.
     */
    public static final String COLUMN_AVAILABLE = "available";
    /**
     * Shutdown period in milliseconds. stop() waits half of it, 15000 ms with this value, for
     * entities to reach a destroyed state.
     */
    private static final int DEFAULT_AGENT_TIMEOUT = 30000;
    /**
     * Owner given to the synthetic failure results built here when no entity can run a request.
     */
    private static final QueryOwner NULL_QUERY_OWNER = new NullQueryOwner();
    /**
     * Captured once when the class loads, not when start() runs, and returned unchanged by
     * getAgentStartTime.
     */
    private static final long AGENT_START_TIME = System.currentTimeMillis();
    private static final String MONITORED_ENTITIES = "Monitored Entities";  // prefix of the runtime statistics names; the '•' is used to indicate nesting
    /**
     * Accepts an entity only while it is not disabled. getEnabledMonitoredEntities uses it.
     */
    private static final Filter<MonitoredEntity> ENABLED_MONITORED_ENTITY_FILTER = new Filter<MonitoredEntity>() {
        @Override
        public boolean matches(final MonitoredEntity monitoredEntity) {
            return !monitoredEntity.isDisabled();
        }
    };

    /**
     * Tells handleDefinitionAddedOrRemoved whether a definition is arriving or leaving.
     */
    enum AddRemoveAction {ADD, REMOVE}

    private static final Log log = new Log(Agent.class.getName());

    /**
     * Only read, in stop(), and never assigned anywhere in this class, so shutdown always uses the
     * default.
     */
    private int agentShutdownPeriod = DEFAULT_AGENT_TIMEOUT;
    private final Environment environment;
    /**
     * Running entities keyed by name. getMonitoredEntity lowercases the name it looks up, while
     * getRuntimeObject, getColumnHistory and containsTable use the name exactly as given.
     */
    private final ConcurrentMap<String, MonitoredEntity> monitoredEntities = new ConcurrentHashMap<>(512);
    /**
     * Maps each deleted entity's lowercased name to the time, in milliseconds, it was removed.
     * executeProcedure and executeCallableQuery use it to fail calls to that name silently.
     * cleanRemovedNames drops entries older than an hour.
     */
    private final ConcurrentMap<String, Long> removedMonitoredEntityNames = new ConcurrentHashMap<>(512);
    /**
     * Starts at 0, so the first call to cleanRemovedNames always runs a sweep.
     */
    private final AtomicLong timeRemovedNamesLastCleaned = new AtomicLong();
    /**
     * Set to STOP at the end of stop(). It stays null before that unless the test accessor sets
     * it.
     */
    private AgentExitState exitState;
    /**
     * Filled lazily from the communications service the first time getAgentID is called.
     */
    private volatile String agentID;
    private volatile String agentGUID;  // guid intended to permanently (unless deleted) stay allocated to an agent
    /**
     * Holds operational alarms raised while the agent entity is unavailable. Ordering and equality
     * come from OperationalAlarmDetails, so only one entry is kept per rule type and key pair.
     * start() replays the entries and then sets this field to null; after that, queuing attempts
     * fail with a logged error.
     */
    private Set<OperationalAlarmDetails> operationalAlarmsToBeRaised = new ConcurrentSkipListSet<>();

    /**
     * The `_agent` entity. It is set in start(), cleared in stopMonitoredEntity and read by alarm
     * calls, and the volatile modifier makes changes visible across those threads.
     */
    private volatile MonitoredEntity agentME;
    /**
     * One counter feeds both queue names of every entity, so each name is unique even when an
     * entity with the same name is created again.
     */
    private AtomicInteger meQueueNameNumber = new AtomicInteger();
    /**
     * Receivers of every procedure result. start() adds the data service, and
     * handleProcedureResult calls each handler in list order.
     */
    private final List<ProcedureResultHandler> dataHandlers = new ArrayList<>();
    /**
     * Maps a column identifier, with its entity part made wild, to its data type. All entities
     * therefore share one entry per package, table and column.
     */
    private ConcurrentHashMap<Identifier, DataType> columnDataTypeCache;
    /**
     * Maps a technology path plus file name to the resolved file path. resolveFileVersion fills it
     * and clearResolvedFilenames empties it.
     */
    private final ConcurrentMap<VersionedFileKey, String> versionedFiles = new ConcurrentHashMap<>(2048);
    /**
     * Maps a technology path plus file name to the decrypted content. resolveAndDecryptSql fills
     * it, and clearResolvedFilenames does not empty it.
     */
    private final ConcurrentMap<VersionedFileKey, String> decyptedSqls = new ConcurrentHashMap<>(1000);
    /**
     * Names of entities whose alarms changed since the last persistAlarms run. Every access is
     * guarded by this set's own monitor.
     */
    private final Set<String> mesWithAlarmsToPersistSet = new HashSet<>();
    /**
     * Names of entities reported through havePersistentProperty since the last persistProperties
     * run. Every access is guarded by this set's own monitor.
     */
    private final Set<String> mesWithPropertiesToPersistSet = new HashSet<>();
    /**
     * Set in start() to a directory under the storage directory; it is null before that.
     */
    private File persistedAlarmsDir;
    private File persistedPropertiesDir;

/**
 * The persistence listener is registered here, before start, so definition changes reach this
 * agent. The environment event handler is registered by the code that builds the environment
 * (Launcher), also before start, so service start-up reaches this agent.
 */
public Agent(final Environment environment) throws ADKException {
    // The root definition of the configuration store backs this runtime object.
    super(new AgentDefinition(environment.getConfigurationStore().getRootDefinition()));
    // Initial capacity is 1024 with a load factor of 0.5, so the table resizes once it is half
    // full.
    columnDataTypeCache = new ConcurrentHashMap<>(1024, 0.5f);
    this.environment = environment;
    // Registering here means definition changes reach this object from construction on, including
    // changes made while start() is running.
    environment.getConfigurationStore().registerPersistenceListener(this);
    if (log.isDebug()) {
        log.debug("New Agent instance created");
    }
}

/**
 * Brings the process up in a fixed order: services first, then the `_agent` entity, then every
 * other entity, then the replay of queued operational alarms, the periodic persistence job and the
 * relationship upload. It blocks until the agent entity is connected or 99 seconds pass. Checked
 * exceptions are wrapped in ADKRuntimeException, while runtime exceptions pass through unchanged.
 */
@Override
public final void start() {
    if (log.isDebug()) {
        log.debug("start()");
    }
    try {
        // the agent is the ColumnDataTypeLocator
        AbstractIdentifier.setColumnDataTypeLocator(this);
        // Service start-up happens here, and DSEnvironmentEventHandler reacts to it by making sure
        // the `_agent` definition looked up below exists.
        environment.start();
        environment.getCommunicationsService().setLicenseService(environment.getLicenseService());
        // From this point on, handleProcedureResult passes every procedure result to the data
        // service.
        dataHandlers.add(environment.getDataService());
        //the first time we start the agent need to delete history dir which
        //could have left behind incase of agent exit abruptly
       ProcedureHistory.deleteStorageDir();
        // Looks up the `_agent` entity definition at the agent root. Without it no agent entity
        // can be created, so start fails.
        final PersistentDefinition agentDefinition = environment.getConfigurationStore().findDefinitionByPath(
                new DefinitionPath(
                        DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY,
                        ME_NAME));
        if (agentDefinition == null) {
            throw new ADKException("The Diagnostic Server configuration is missing");
        }
        // Alarm files and property files live in sibling directories under the storage directory.
        // mkdirs leaves directories that already exist as they are.
        persistedAlarmsDir = new File(AgentProperties.getStorageDirectory(), "alarms");
        persistedAlarmsDir.mkdirs();
        persistedPropertiesDir = new File(AgentProperties.getStorageDirectory(), "properties");
        persistedPropertiesDir.mkdirs();
        // Alarm, alarm-deleted and status events mark their entity for the next alarm persistence
        // run, through handleEvent.
        environment.getEventService().registerEventHandler(this, CollectionUtils.createList(EventType.ALARM_EVENT, EventType.ALARM_DELETED_EVENT, EventType.STATUS_EVENT));
        //set the version so that it can be fetched by others at the time of monitored entity being available.
        AgentProperties.setProductVersion(getProductVersion());
        // The agent entity is created and started on its own, ahead of all others, so the loop
        // below can wait for it.
        agentME = createAndStartMonitoredEntity(agentDefinition);
        if (agentME == null) {
            throw new ADKException("The Diagnostic Server was not created");
        }
        final long startTime = System.currentTimeMillis();
        // Polls every 100 ms. If the entity has not reached CONNECTED within 99000 ms, start
        // aborts with an ADKException, which the catch below wraps.
        while (agentME.getMonitoredEntityState() != MonitoredEntityState.CONNECTED) {
            if ((System.currentTimeMillis() - startTime) > 99000L) {
                throw new ADKException(
                        "The Diagnostic Server failed to start within the expected time period");
            }
            TimeUtils.deepSleep(100);
        }
        if (log.isDebug()) {
            log.debug("Agent started");
        }
        // All other entities are created and started only after the agent entity is connected.
        createAndStartMEs();
        // Replays the queued alarms through the now-available agent entity, passing null for the
        // fifth argument, then sets the set to null under this object's lock. Later raise or clear
        // calls go straight to the agent entity while it is available.
        synchronized (this) {
            for (final OperationalAlarmDetails oAD : operationalAlarmsToBeRaised) {
                agentME.raiseOperationalAlarm(oAD.getOperationalRuleType(),
                        oAD.getKeyPair(), oAD.getErrorCode(), oAD.getErrorText(),
                        null, oAD.isPersistent());
            }
            operationalAlarmsToBeRaised = null; // no more add
        }
        // Hands the schedule service to a MemoryDumpCleaner and runs its clean-up once, after the
        // entities have started.
        new MemoryDumpCleaner(environment.getScheduleService()).cleanUp();

        // Start a job to persist alarms and properties
        environment.getScheduleService().schedule(
                new IntervalSchedule("DataPersister", 60000), new Job("DataPersister") {
                    @Override
                    public void runJob() {
                        persistAlarms();
                        persistProperties();
                    }
                });
        // Runs last, once every entity has been created and started.
        uploadMERelationshipsToSpotlightEssentials();
    }
    catch (final RuntimeException runtimeException) {
        // Runtime exceptions are rethrown unchanged so they are not wrapped a second time.
        throw runtimeException;
    }
    catch (final Exception exception) {
        // Checked failures, such as a missing definition or the connection timeout, become
        // unchecked because start() declares no exceptions.
        throw new ADKRuntimeException("failed to start Diagnostic Server",
                exception);
    }
}

/**
 * Delegates the upload of entity relationships to a service of the environment. start() calls it
 * once, at the end.
 */
public void uploadMERelationshipsToSpotlightEssentials() {
    environment.getLucyService().uploadMERelationshipsToSpotlightEssentials();
}

/**
 * Creates an entity for every MONITORED_ENTITY definition except `_agent`, then starts them
 * parents first with staggered delays. In developer mode it also cross-checks host relationships
 * and logs any mismatch.
 */
private void createAndStartMEs() throws ADKException {
    // createMonitoredEntity only builds each entity. Starting happens in the loop below so that
    // parents can go first.
    for (final PersistentDefinition definition : environment.getConfigurationStore().findDefinitionsByType(DefinitionType.MONITORED_ENTITY)) {
        if (!definition.getDefinitionPath().getDefinitionName().equals(ME_NAME)) {
            createMonitoredEntity(definition);
        }
    }
    // Delay in milliseconds passed to each start call. It grows by 600 for each entity and by a
    // further 2000 after each level.
    long timeUntilCanStart = 0;
    int startedCount = 0;
    // This is a live view of the map, not a copy, so its size reflects the map at the time it is
    // read.
    final Collection<MonitoredEntity> mes = monitoredEntities.values();
    // MEs are added to monitoredEntities in random order;
    // We cater for MEs that have a parent ME specified (the top-most parent MEs haven't) - these parent MEs need to be started before any of their children
    for (int ancestorCount = 0; ancestorCount < 10; ancestorCount++) {      // this allows us to support up to 9 levels of parent hierarchy
        boolean startedAtLeastOne = false;
        for (final MonitoredEntity monitoredEntity : mes) {
            // The agent entity is skipped because start() has already started it.
            if (!monitoredEntity.isAgentME() && monitoredEntity.getAncestorCount() == ancestorCount) {
                monitoredEntity.start(timeUntilCanStart);
                timeUntilCanStart += 600;
                startedCount++;
                startedAtLeastOne = true;
            }
        }
        // This is added even after an empty level, but the loop then ends, so that value is never
        // used.
        timeUntilCanStart += 2000;          // make sure all MEs that were just started have had a change to start before we fire up some more
        if (!startedAtLeastOne) {
            break;                          // no more MEs left; escape now
        }
    }
    // The agent entity is in the map but is never counted, hence the minus one. Entities deeper
    // than nine ancestors, or at any level after the first empty one, are never started and show
    // up here.
    if (startedCount != mes.size() - 1) {
        log.error("Failed to start all connections; only " + startedCount + " of " + mes.size());
    }
    // Some additional consistency checks of the MERelationships, only executed in developer mode
    if (Launcher.isDeveloperMode()) {
        // For every HOST_TO relationship, checks that the hosted entity exists and has exactly one
        // HOSTED_BY relationship pointing back. Problems are only logged.
        for (final MonitoredEntity hostME : monitoredEntities.values()) {
            for (final Relationship hostToRelationship : hostME
                    .getRelationships(RelationshipType.HOST_TO)) {
                final String hostName = hostME.getMonitoredEntityName();
                final MonitoredEntity hostedME = monitoredEntities.get(hostToRelationship.getMonitoredEntityName());
                if (hostedME == null) {
                    log.error("MonitoredEntity " + hostName + " is host to non-existent ME " + hostToRelationship.getMonitoredEntityName());
                    continue;
                }
                final String hostedName = hostedME.getMonitoredEntityName();
                int count = 0;
                for (final Relationship hostedByRelationship : hostedME
                        .getRelationships(RelationshipType.HOSTED_BY)) {
                    count++;
                    if (!hostedByRelationship.getMonitoredEntityName().equals(
                            hostME.getMonitoredEntityName())) {
                        log.error("MonitoredEntity " + hostName
                                + " is host to ME " + hostedName
                                + " but that ME has a different hosted by ME ("
                                + hostedByRelationship
                                .getMonitoredEntityName() + ")");
                    }
                }
                if (count == 0) {
                    log.error("MonitoredEntity " + hostName
                            + " is host to ME " + hostedName
                            + " but that ME has no hosted by relationship");
                } else if (count > 1) {
                    log.error("MonitoredEntity " + hostName
                            + " is host to ME " + hostedName
                            + " but that ME has more than one hosted by relationship");
                }
            }
        }
        // Reverse check: every HOSTED_BY target must exist and must list this entity in one of its
        // HOST_TO relationships.
        for (final MonitoredEntity monitoredEntity : monitoredEntities.values()) {
            for (final Relationship hostedByRelationship : monitoredEntity
                    .getRelationships(RelationshipType.HOSTED_BY)) {
                final String hostedName = monitoredEntity
                        .getMonitoredEntityName();
                final MonitoredEntity hostME = monitoredEntities.get(hostedByRelationship.getMonitoredEntityName());
                if (hostME == null) {
                    log.error("MonitoredEntity "
                            + hostedName
                            + " is hosted by non-existent ME "
                            + hostedByRelationship
                            .getMonitoredEntityName());
                    continue;
                }
                final String hostName = hostME.getMonitoredEntityName();
                boolean found = false;
                for (final Relationship hostToRelationship : hostME
                        .getRelationships(RelationshipType.HOST_TO)) {
                    if (hostToRelationship.getMonitoredEntityName().equals(
                            monitoredEntity.getMonitoredEntityName())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    log.error("MonitoredEntity " + hostedName
                            + " is hosted by ME " + hostName
                            + " but that ME has no host to relationship");
                }
            }
        }
    }
}

/**
 * Fetched lazily. The field is volatile, so other threads see the value once it is set.
 */
public String getAgentID() {
    if (agentID == null) {
        agentID = environment.getCommunicationsService().getUniqueAgentID();
    }
    return agentID;
}

/**
 * Set by DSEnvironmentEventHandler or by updateAgentGUID; it is null until one of them runs.
 */
public String getAgentGUID() {
    return agentGUID;
}

/**
 * Ensure that the agentGUID stored in the Agent's _agent MonitoredEntity propertiesComponent is always set to the specified guid.
 * @param guid
 * @throws ADKException 
 */
public void updateAgentGUID(final String guid) throws ADKException {
    // Null, empty or unchanged values are ignored, so repeated calls with the same GUID write
    // nothing.
    if (!Strings.isNullOrEmpty(guid) && !guid.equals(agentGUID)) {
        agentGUID = guid;
        final DefinitionPath agentMEPath = new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, Agent.ME_NAME);
        final DefinitionProvider agentDefinition = (DefinitionProvider) environment.getConfigurationStore().findDefinitionByPath(agentMEPath);
        PropertiesComponent propertiesComponent = null;
        // The existing properties component is read only when the definition allows that type.
        // Otherwise a new component holding just the GUID is built.
        if (agentDefinition.isAllowedType(ComponentType.PROPERTIES)) {
            propertiesComponent = (PropertiesComponent) agentDefinition.getComponent(ComponentType.PROPERTIES);
        }
        if (propertiesComponent != null) {
            // The new component copies the existing properties and adds the GUID property, so no
            // other property is lost.
            agentDefinition.setComponentWithoutPropagating(new PropertiesComponent(propertiesComponent, new Property("agentGUID", agentGUID)));
        }
        else {
            agentDefinition.setComponentWithoutPropagating(new PropertiesComponent(new Property("agentGUID", agentGUID)));
        }
        // The components were set without propagating, and this single update applies the change
        // through the configuration store.
        getEnvironment().getConfigurationStore().updateDefinition(agentDefinition);
    }
}

public MonitoredEntity getAgentMonitoredEntity() {
    return agentME;
}

/**
 * False both before start() creates the agent entity and after stopMonitoredEntity clears it.
 * Operational alarm calls then take the queue path instead.
 */
private boolean isAgentMEAvailable() {
    return agentME != null && agentME.isMonitoredEntityAvailable();
}

@Override
public long getAgentStartTime() {
    return AGENT_START_TIME;
}

public Environment getEnvironment() {
    return environment;
}

/**
 * The environment builds and registers the collector.
 */
private Collector createCollector(final PersistentDefinition defn) throws ADKException {
    if (log.isDebug()) {
        log.debug("createCollector(" + defn + ")");
    }
    return environment.addCollector(defn);
}

/**
 * Builds an entity with two fresh queues and the environment's services, then registers it under
 * the definition's name. Any earlier entity with that name is replaced and stopped, and every
 * entity is told about the new name. The new entity is not started here.
 */
private MonitoredEntity createMonitoredEntity(final PersistentDefinition definition) throws ADKException {
    if (log.isDebug()) {
        log.debug("createMonitoredEntity(" + definition + ")");
    }
    assert definition != null : "definition must not be null";
    assert definition.getDefinitionType() == DefinitionType.MONITORED_ENTITY : "definition must be of type MONITORED_ENTITY";
    final String meName = definition.getName();
    // Both names draw from one counter. For example, the first entity gets /std/0 and /aux/1, and
    // the next gets /std/2 and /aux/3.
    final String meQueueName = "monitoring." + meName + "/std/" + meQueueNameNumber.getAndIncrement();
    final String meAuxiliaryQueueName = "monitoring." + meName + "/aux/" + meQueueNameNumber.getAndIncrement();

    final MonitoredEntity me = new MonitoredEntity(
            environment.getConfigurationStore(), this, meName,
            environment.getThreadService().findOrCreateQueue(meQueueName, 200, 1),
            environment.getThreadService().findOrCreateQueue(meAuxiliaryQueueName, 200, 1),
            environment.getEventService(), environment.getDataService(),
            environment.getCommunicationsService(),
            environment.getEmailService(), environment.getSnmpService(),
            environment.getThreadService(), environment.getSSRService(),
            environment.getLicenseService(), environment.getLucyService(),
            this);

    // put returns the previous entity with this name, if any. It is stopped as DELETED and waited
    // for, so two entities never run under one name.
    final MonitoredEntity oldME = monitoredEntities.put(meName, me);
    if (oldME != null) {
        log.warn("Old monitored entity was there when new one was added; stopping...: " + oldME);
        oldME.stop(MonitoredEntity.MEStopType.DELETED, true);
    }

    // Now inform the other monitored entities of the new ME, so that they can update their procedure component's triggers/executelist to include it (if necessary)
    for (final MonitoredEntity monitoredEntity : getAllMonitoredEntities()) {
        monitoredEntity.meCreated(meName);
    }

    return me;
}

/**
 * Creates the entity and starts it at once, without the staggered delay that createAndStartMEs
 * applies.
 */
private MonitoredEntity createAndStartMonitoredEntity(final PersistentDefinition definition) throws ADKException {
    final MonitoredEntity monitoredEntity = createMonitoredEntity(definition);
    if (monitoredEntity != null) {
        monitoredEntity.start();
    }
    return monitoredEntity;
}

/**
 * For a deleted entity, this removes it from the map, records the removal time and strips its name
 * from alarm-action criteria before stopping it. Other stop types stop the entity but leave it in
 * the map.
 */
@Override
public void stopMonitoredEntity(final String pMEName, final MonitoredEntity.MEStopType meStopType) throws ADKException {
    // The name is lowercased before the lookup and before it is recorded as removed.
    final String meName = pMEName.toLowerCase(); // ensure in lowercase to
    // match createME
    if (log.isDebug()) {
        log.debug("stopMonitoredEntity(" + meName + ")");
    }
    MonitoredEntity me = monitoredEntities.get(meName);
    if (me == null) {
        if (log.isDebug()) {
            log.debug("Unable to find monitored entity to stop: " + meName);
        }
        return;
    }
    if (meStopType.isMEDeleted()) {
        me.markAsDestroyed();
        // This ensures that calls to executeProcedure for the ME do not get
        // logged as errors
        // and that they get marked as Failure.IS_SILENT
        removedMonitoredEntityNames.put(meName, new Long(System.currentTimeMillis()));
        // Removal happens before the alarm actions are edited, so lookups by this name already
        // fail while the criteria are being updated.
        monitoredEntities.remove(meName);
        final List<PersistentDefinition> alarmActionsDefinitions = environment.getConfigurationStore().findDefinitionsByType(DefinitionType.ACTION);
        // Only the first MonitoredEntityCriterion in each action is examined, because the inner
        // loop breaks after it whether or not it names this entity.
        for (final PersistentDefinition alarmActionsDefinition : alarmActionsDefinitions) {
            ActionComponent actionComponent = (ActionComponent) alarmActionsDefinition.getComponent(ComponentType.ACTION);

            List<AbstractCriterion> criteria = actionComponent.getCriteria();
            Iterator<AbstractCriterion> criteriaIterator = criteria.iterator();
            while (criteriaIterator.hasNext()) {
                AbstractCriterion criterian = criteriaIterator.next();
                if (criterian instanceof MonitoredEntityCriterion) {

                    MonitoredEntityCriterion meCriterian = (MonitoredEntityCriterion) criterian;

                    ArrayList<String> meNames = meCriterian
                            .getMonitorEntityNames();
                    if (meNames.contains(meName)) {

                        // Example: a criterion naming only this entity causes the whole action
                        // definition to be removed. A criterion naming this entity and two others
                        // is replaced by one naming just the two others, and the action is then
                        // updated.
                        if (meNames.size() == 1) {
                            // single me, so remove the criteria instead of
                            // updating
                            environment.getConfigurationStore().removeDefinition(alarmActionsDefinition.getDefinitionPath());
                            // Leaves the criteria loop at once, because the action definition no
                            // longer exists.
                            break;
                        } else {
                            // remove the ME from criteria
                            meNames.remove(meName);
                            // remove the old criterian
                            criteriaIterator.remove();
                            // Need to add with modified names
                            criteria.add(new MonitoredEntityCriterion(
                                    meCriterian.getComparison(), meNames
                                    .toArray(new String[0])));
                            // update alarm action definition so that its
                            // consistent
                            environment.getConfigurationStore().updateDefinition(
                                    alarmActionsDefinition);
                        }

                    }
                    // Ends the loop after the first entity criterion. The list may just have been
                    // changed by add, so no further iteration runs over it.
                    break;
                }
            }
        }
    }
    // If the last client disconnected, don't wait for the stop to complete
    me.stop(meStopType, meStopType != MonitoredEntity.MEStopType.LAST_CLIENT_DISCONNECTED);
    // Clearing the reference sends later operational alarms to the queue path.
    if (agentME == me) {
        agentME = null;
    }
}

/**
 * Builds a result from the availability procedure with empty arguments, overwrites its available
 * column with 0 at the given timestamp, and commits it to the data service. If the result has no
 * such column, it only logs an error.
 */
public void commitAgentIsUnavailable(final Procedure availabilityProcedure, final long timestamp) {
    final ProcedureResult procedureResult = availabilityProcedure.createProcedureResult(Arguments.EMPTY_ARGUMENTS.toArgumentMapWithoutDefaults(), null, timestamp);
    final Column column = procedureResult.getColumn(COLUMN_AVAILABLE);
    if (column == null) {
        log.error("Cannot find available column in availability procedure '" + availabilityProcedure.getDefinitionPath() + "'");
    } else {
        // Replaces the column with a LONG value of 0, stamped with the same timestamp as the
        // result.
        procedureResult.setColumn(new MutableColumnImpl(COLUMN_AVAILABLE,
                DataType.LONG, timestamp, Long.valueOf(0L)));
        environment.getDataService().commitTransaction(
                new DataTransaction(procedureResult));
    }
}

/**
 * Shuts down in this order: stop accepting connections, ask every entity to stop without waiting,
 * poll until all are destroyed or half the shutdown period passes, record unavailability, persist
 * alarms and properties a last time, stop the environment, delete the procedure history and set
 * the exit state.
 */
@Override
public void stop() {
    if (log.isDebug()) {
        log.debug("stop()");
    }
    // Done first, so no new clients arrive while entities are stopping.
    environment.getCommunicationsService().stopAcceptingConnections();
    for (final MonitoredEntity me : monitoredEntities.values()) {
        try {
            // false means the call does not wait, so all entities stop in parallel and the loop
            // below does the waiting.
            me.stop(MonitoredEntity.MEStopType.AGENT_STOPPED, false);
        } catch (final ADKException adke) {
            log.error("Failed to stop monitored entity: " + me, adke);
        }
    }
    // With the default of 30000, the wait ends after 15000 ms, polling once a second.
    final long waitUntil = System.currentTimeMillis()
            + (long) (agentShutdownPeriod * 0.5d);
    // Entities stopped this way stay in the map, so each pass counts all of them.
    while (true) {
        int meCount = 0;
        int meShutDownCount = 0;
        for (final MonitoredEntity me : monitoredEntities.values()) {
            meCount++;
            if (me.getMonitoredEntityState().isDestroyed()) {
                meShutDownCount++;
            }
        }
        if (meCount == meShutDownCount) {
            break;
        }
        if (System.currentTimeMillis() > waitUntil) {
            log.warn("Not all instances were shut down; only "
                    + meShutDownCount + " of " + meCount);
            break;
        }
        TimeUtils.deepSleep(1000);
    }
    // agentME is null if start() never created it, or if it was stopped as a deleted entity.
    if (agentME == null) {
        log.error("The Diagnostic Server's Monitored Entity was not created");
    } else {
        final DefinitionPath availabilityProcedurePath = new DefinitionPath(
                DefinitionPathConstants.AGENT, DefinitionType.PACKAGE,
                PACKAGE_NAME, DefinitionType.PROCEDURE,
                "availability");
        final Procedure availabilityProcedure = agentME
                .getProcedure(availabilityProcedurePath);
        if (availabilityProcedure == null) {
            log.error("Cannot find availability procedure with path '"
                    + availabilityProcedurePath + "'");
        } else {
            // pretend the agent is unavailable by sending a timestamped data
            // transaction
            commitAgentIsUnavailable(availabilityProcedure,
                    System.currentTimeMillis());
        }
    }
    // Runs before environment.stop, while the entities are still reachable through the map.
    persistAlarms();
    persistProperties();
    environment.stop();
    // History storage is also deleted at start(), so none survives from one run to the next.
    ProcedureHistory.deleteStorageDir();
    exitState = AgentExitState.STOP;
}

public AgentExitState getExitState() {
    return exitState;
}

/**
 * A PROPERTIES component is only logged. Any other component type throws IllegalArgumentException,
 * so entries visited earlier in the map have already been handled when that happens.
 */
@Override
public void applyConfiguration(final Map<ComponentType, Component> components) {
    if (log.isDebug()) {
        log.debug("applyConfiguration(" + components + ")");
    }

    for (final ComponentType type : components.keySet()) {
        switch (type) {
            case PROPERTIES:
                final PropertiesComponent agentPropertiesComponent = (PropertiesComponent) components
                        .get(type);
                //TODO: Handle Properties..
                log.debug("applyConfiguration : " + agentPropertiesComponent);
                break;
            default:
                throw new IllegalArgumentException("Unsupported component type: " + type);
        }
    }
}

/**
 * Unknown names are ignored, apart from a debug message.
 */
public void updateMonitoredEntityVersion(final String monitoredEntityName, final String version, final String fullVersion) {
    final MonitoredEntity monitoredEntity = getMonitoredEntity(monitoredEntityName);
    if (monitoredEntity == null) {
        if (log.isDebug()) {
            log.debug("updateMonitoredEntityVersion() - failed to find "
                    + monitoredEntityName);
        }
    } else {
        monitoredEntity.setVersion(version, fullVersion);
    }
}

/**
 * Only the requested name is lowercased, so this finds only entries whose key is lowercase.
 */
@Override
// All ME names are stored in lowercase to ensure they are case insensitive
public MonitoredEntity getMonitoredEntity(final String meName) {
    return monitoredEntities.get(meName.toLowerCase());
}

/**
 * The agent ID doubles as the domain.
 */
@Override
public String getDomain() {
    return getAgentID();
}

/**
 * Marks the entity for the next persistProperties run. Adding a name that is already marked has no
 * effect.
 */
@Override
public void havePersistentProperty(final String pMeName) {
    synchronized (mesWithPropertiesToPersistSet) {
        mesWithPropertiesToPersistSet.add(pMeName);
    }
}

/**
 * Checks the configuration store, not the running entities, so the result is true for an entity
 * that is defined but not running.
 */
public boolean monitoredEntityExists(final String meName) {
    final DefinitionPath mePath = new DefinitionPath(
            DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY,
            meName);
    final PersistentDefinition meDefinition = environment
            .getConfigurationStore().findDefinitionByPath(mePath);
    if (meDefinition == null) {
        return false;
    }
    return true;
}

/**
 * @return a Collection (unmodifiable) of all MonitoredEntities.
 */
public Collection<MonitoredEntity> getAllMonitoredEntities() {
    // Returns a live read-only view that reflects later additions and removals.
    return Collections.unmodifiableCollection(monitoredEntities.values());
}

/**
 * @return a Collection of all MonitoredEntities that are enabled.
 */
public Collection<MonitoredEntity> getEnabledMonitoredEntities() {
    // Filters the map's values through ENABLED_MONITORED_ENTITY_FILTER.
    return CollectionUtils.filterCollection(monitoredEntities.values(), ENABLED_MONITORED_ENTITY_FILTER);
}

/**
 * Reads the definition's HOSTED_BY many-to-one relationship. Returns null when the definition, its
 * relationships component or the relationship is absent.
 */
public String getHostMonitoredEntityName(final String meName) {
    final DefinitionPath mePath = new DefinitionPath(
            DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY,
            meName);
    final PersistentDefinition meDefinition = environment
            .getConfigurationStore().findDefinitionByPath(mePath);
    if (meDefinition == null) {
        return null;
    }
    final MERelationshipsComponent relationshipsComponent = (MERelationshipsComponent) meDefinition
            .getComponent(ComponentType.ME_RELATIONSHIPS);
    if (relationshipsComponent != null) {
        final Relationship relationship = relationshipsComponent
                .getManyToOneRelationshipByType(RelationshipType.HOSTED_BY);
        if (relationship != null) {
            return relationship.getMonitoredEntityName();
        }
    }
    return null;
}

/**
 *
 * Retrieves from the monitored entities list these instances matching provided technology path.
 *
 * @param technologyPath the technology path
 * @return list of monitored entities with matching technology
 */
public Collection<MonitoredEntity> getMonitoredEntitiesByType(final DefinitionPath technologyPath) {
    // Prefix match: an entity is included when its technology path starts with the given path. The
    // result is a snapshot copy wrapped as read-only.
    final List<MonitoredEntity> typedMonitoredEntities = new ArrayList<>();
    synchronized (monitoredEntities) {
        for (final MonitoredEntity me : monitoredEntities.values()) {
            if (me.getTechnologyPath().startsWith(technologyPath)) {
                typedMonitoredEntities.add(me);
            }
        }
    }
    return Collections.unmodifiableCollection(typedMonitoredEntities);
}

/**
 * Definitions handled by path go to the entities. Otherwise, a definition whose type has a dynamic
 * runtime object gets one created, and anything else is only logged.
 */
@Override
public void persistentDefinitionAdded(final PersistentDefinition persistentDefinition) throws ADKException {
    if (log.isDebug()) {
        log.debug("persistentDefinitionAdded(" + persistentDefinition + ")");
    }
    if (!handleDefinitionAddedOrRemoved(persistentDefinition, AddRemoveAction.ADD)) {
        if (persistentDefinition.getDefinitionType().hasRuntimeObject()
                && persistentDefinition.getDefinitionType().isDynamicRuntimeObject()) {
            createRuntimeObject(persistentDefinition);
        } else {
            if (log.isDebug()) {
                log.debug("Persistent definition added but nothing was done: " + persistentDefinition);
            }
        }
    }
}

/**
 * Returns true when the path falls into one of the handled families, so callers skip creating or
 * removing runtime objects. Children of a product count as handled even though nothing is done for
 * them. The checks run in order, so an ACTION path never reaches the package branches.
 */
private boolean handleDefinitionAddedOrRemoved(final Definition defn, final AddRemoveAction addRemoveAction)
        throws ADKException {
    if (log.isDebug()) {
        log.debug("handleDefinitionAddedOrRemoved(" + defn + ")");
    }
    final DefinitionPath path = defn.getDefinitionPath();
    // Actions go to every entity, under their full path rather than a package-only path.
    if (path.getDefinitionType() == DefinitionType.ACTION) {
        // currently, we simply inform all MonitoredEntities
        switch (addRemoveAction) {
            case ADD:
                for (final MonitoredEntity monitoredEntity : monitoredEntities.values()) {
                    monitoredEntity.addChild(defn, path);
                }
                break;
            case REMOVE:
                for (final MonitoredEntity monitoredEntity : monitoredEntities.values()) {
                    monitoredEntity.deleteChild(path);
                }
                break;
            default:
                break;
        }
    } else if (path.getSecondDefinitionType() == DefinitionType.PACKAGE
            && path.isChildPathOfType(DefinitionType.PACKAGE)) {
        // Package children go only to entities whose technology matches the package, under the
        // path cut down to its package part.
        final DefinitionPath packageOnlyPath = path.createPackageOnlyPath();
        for (final MonitoredEntity me : findMonitoredEntitiesToUpdate(defn)) {
            if (addRemoveAction == AddRemoveAction.ADD) {
                me.addChild(defn, packageOnlyPath);
            } else {
                me.deleteChild(packageOnlyPath);
            }
        }
    } else if (path.getSecondDefinitionType() == DefinitionType.TEMPLATE
            && path.isChildPathOfType(DefinitionType.TEMPLATE)
            && path.getDefinitionType() != DefinitionType.PACKAGE) {
        // Template children: both adding and removing become an update built from the definition's
        // change actions, sent to the entities with matching technology.
        final DefinitionPath packageOnlyPath = path.createPackageOnlyPath();
        if (packageOnlyPath.getDefinitionType() == DefinitionType.PACKAGE) {
            log.error("Failed to convert " + path
                    + " to a package only path " + packageOnlyPath);
        }
        final ComponentTransaction componentTransaction = new ComponentTransaction(
                defn.getChangeComponentActions());
        for (final MonitoredEntity me : findMonitoredEntitiesToUpdate(defn)) {
            me.updateChild(packageOnlyPath, componentTransaction);
        }
    } else if (path.getSecondDefinitionType() == DefinitionType.PRODUCT
            && path.isChildPathOfType(DefinitionType.PRODUCT)
            && path.getDefinitionType() != DefinitionType.PACKAGE) {
        // Reported as handled so the caller does not try to create or remove a runtime object for
        // it.
        return true; // children of a product are currently ignored (hence the return)
    } else if (path.isChildPathOfType(DefinitionType.MONITORED_ENTITY)
            && path.getDefinitionType() != DefinitionType.PACKAGE) {
        // Children of an entity definition go only to that entity, found by the entity name in the
        // path. A missing entity is only logged.
        final DefinitionPath packageOnlyPath = path.createPackageOnlyPath();
        final MonitoredEntity me = getMonitoredEntity(defn
                .getDefinitionPath().getDefinitionNameForType(
                DefinitionType.MONITORED_ENTITY));
        if (me != null) {
            me
                    .updateChild(packageOnlyPath,
                            new ComponentTransaction(defn
                                    .getChangeComponentActions()));
        } else {
            log.warn("Unable to find monitored entity for updated definition: "
                    + defn);
        }
    } else {
        // Not handled here; callers fall back to runtime objects.
        return false; // Not handled
    }
    return true; // added or removed and handled
}

/**
 *
 * Obtains the matching technology definition; then, the technology path of the package included in the
 * definition. Searches through the existing monitored entities upon findings matching technology paths.
 * If found, these are added to the result list and returned.
 *
 * @param changedDefinition
 * @return a collection of matching monitored entities
 * @throws ADKException
 */
private Collection<MonitoredEntity> findMonitoredEntitiesToUpdate(final Definition changedDefinition) throws ADKException {
    final Definition defnWithTechnology;
    // A two-element path is a root-plus-package definition, which carries the technology itself.
    // Longer paths use their first two elements to find it, and this throws if that definition or
    // its technology component is missing.
    if (changedDefinition.getDefinitionPath().size() == 2) { // Root - Package
        defnWithTechnology = changedDefinition;
    } else {
        defnWithTechnology = environment.getConfigurationStore()
                .findDefinitionByPath(
                        changedDefinition.getDefinitionPath().subPath(0, 2));
        if (defnWithTechnology == null) {
            throw new ADKException(
                    "Unable to find definition with technology for: "
                            + changedDefinition);
        }
    }
    final TechnologyComponent techComp = (TechnologyComponent) defnWithTechnology.getComponent(ComponentType.TECHNOLOGY);
    if (techComp == null) {
        throw new ADKException(
                "Definition must include technology component: "
                        + defnWithTechnology);
    }
    final DefinitionPath techPath = techComp.getPath();
    final List<MonitoredEntity> mes = new ArrayList<>();
    for (final MonitoredEntity me : monitoredEntities.values()) {
        final MonitoredEntityDefinition med = (MonitoredEntityDefinition) me
                .getRuntimeDefinition();
        final DefinitionPath meTechPath = med.getTechnologyPath();
        // Example: a package with technology /AGENT/TECHNOLOGY=x matches an entity with
        // /AGENT/TECHNOLOGY=x/TECHNOLOGY=y, but not the other way round. Entities without a
        // technology path never match.
        if (meTechPath != null && meTechPath.startsWith(techPath)) {
            mes.add(me);
        }
    }
    return mes;
}

/**
 * Routes a component transaction by path, checking in this order: actions go to every entity;
 * package or template definitions outside any entity go to entities with matching technology; an
 * entity definition goes to that entity, or the entity is created if none is running; descendants
 * of packages or templates outside entities and products go to matching entities; descendants of
 * an entity go to it; any other type with a runtime object goes to that object.
 */
@Override
public void persistentDefinitionChanged(final PersistentDefinition defn,
                                        final ComponentTransaction componentTransaction)
        throws ADKException {
    if (log.isDebug()) {
        log.debug("persistentDefinitionChanged(" + defn + ", "
                + componentTransaction + ")");
    }
    final DefinitionPath path = defn.getDefinitionPath();
    if (path.getDefinitionType() == DefinitionType.ACTION) {
        // inform all MonitoredEntities of the changed action
        for (final MonitoredEntity monitoredEntity : monitoredEntities.values()) {
            monitoredEntity.updateChild(path, componentTransaction);
        }
    } else if (!path.containsType(DefinitionType.MONITORED_ENTITY)
            && (path.getDefinitionType() == DefinitionType.PACKAGE || path.getDefinitionType() == DefinitionType.TEMPLATE)) {
        // if path contains ME, then MonitoredEntity definitions have changed and these are treated differently
        for (final MonitoredEntity me : findMonitoredEntitiesToUpdate(defn)) {
            me.propagateComponentChanges(componentTransaction);
        }
    } else if (path.getDefinitionType() == DefinitionType.MONITORED_ENTITY) {
        final MonitoredEntity me = getMonitoredEntity(defn.getName());
        if (me != null) {
            me.propagateComponentChanges(componentTransaction);
        } else {
            // A change to an entity definition with no running entity creates and starts one, so
            // an update can bring an entity into being just as an addition does.
            createAndStartMonitoredEntity(defn);
        }
    } else if (!path.containsType(DefinitionType.MONITORED_ENTITY) && path.isChildPathOfAnyType(DefinitionType.PACKAGE,
            DefinitionType.TEMPLATE) && !path.containsType(DefinitionType.PRODUCT)) {
        final DefinitionPath packageOnlyPath = path.createPackageOnlyPath();
        for (final MonitoredEntity me : findMonitoredEntitiesToUpdate(defn)) {
            me.updateChild(packageOnlyPath, componentTransaction);
        }
    } else if (path.isChildPathOfType(DefinitionType.MONITORED_ENTITY)) {
        final DefinitionPath packageOnlyPath = path.createPackageOnlyPath();
        // Element 1 of the path names the entity, since the root comes first.
        final MonitoredEntity me = getMonitoredEntity(path.get(1).getName());
        if (me != null) {
            me.updateChild(packageOnlyPath, componentTransaction);
        } else {
            log.warn("Unable to find monitored entity for updated definition: " + defn);
        }
    } else if (defn.getDefinitionType().hasRuntimeObject()) {
        // A missing runtime object is an error here, unlike the log-only handling of a missing
        // entity above.
        final RuntimeObject runtimeObject = getRuntimeObject(path);
        if (runtimeObject == null) {
            throw new ADKException(
                    "Unable to find runtime object for changed definition: " + defn);
        }
        runtimeObject.propagateComponentChanges(componentTransaction);
    } else {
        if (log.isDebug()) {
            log.debug("Persistent definition changed but nothing was done: " + defn);
        }
    }
}

/**
 * Uses the same path routing as additions. An unhandled definition with a runtime object is
 * removed through removeRuntimeObject; unlike additions, this does not check
 * isDynamicRuntimeObject.
 */
@Override
public void persistentDefinitionRemoved(final PersistentDefinition persistentDefinition) throws ADKException {
    if (log.isDebug()) {
        log.debug("persistentDefinitionRemoved(" + persistentDefinition + ")");
    }
    if (!handleDefinitionAddedOrRemoved(persistentDefinition,
            AddRemoveAction.REMOVE)) {
        if (persistentDefinition.getDefinitionType().hasRuntimeObject()) {
            removeRuntimeObject(persistentDefinition);
        } else {
            if (log.isDebug()) {
                log.debug("Persistent definition removed but nothing was done: "
                                + persistentDefinition);
            }
        }
    }
}

/**
 * Agents and services cannot be removed and throw. An entity is stopped as DELETED, a collector is
 * left as it is, and any other type throws.
 */
private void removeRuntimeObject(final PersistentDefinition defn) throws ADKException {
    switch (defn.getDefinitionType()) {
        case AGENT:
            throw new ADKException("Cannot remove permanent runtime object: " + defn);
        case MONITORED_ENTITY:
            stopMonitoredEntity(defn.getName(), MonitoredEntity.MEStopType.DELETED);
            break;
        case COLLECTOR:
            // TODO - should probably destroy/release local buffer here
            break;
        case SERVICE:
            throw new ADKException("Cannot remove permanent runtime object: " + defn);
        default:
            throw new ADKException("Cannot remove unsupported type of runtime object: " + defn);
    }
}

/**
 * Agents and services are permanent and throw. Entities are created and started at once,
 * collectors are handed to the environment, and any other type throws.
 */
private RuntimeObject createRuntimeObject(final PersistentDefinition persistentDefinition) throws ADKException {
    if (log.isDebug()) {
        log.debug("createRuntimeObject(" + persistentDefinition + ")");
    }
    switch (persistentDefinition.getDefinitionType()) {
        case AGENT:
            throw new ADKException("Cannot create permanent runtime object: " + persistentDefinition);
        case SERVICE:
            throw new ADKException("Cannot create permanent runtime object: " + persistentDefinition);
        case MONITORED_ENTITY:
            return createAndStartMonitoredEntity(persistentDefinition);
        case COLLECTOR:
            return createCollector(persistentDefinition);
        default:
            throw new ADKException("Cannot create unsupported type of runtime object: " + persistentDefinition);
    }
}

public Collection<Service> getServices() {
    return environment.getServices();
}

/**
 * AGENT returns this object and PRODUCT returns the single product instance. Entity names are used
 * as given, so they must match the map key exactly.
 */
@Override
public RuntimeObject getRuntimeObject(final DefinitionPath definitionPath) throws ADKException {
    if (log.isDebug()) {
        log.debug("getRuntimeObject(" + definitionPath + ")");
    }
    switch (definitionPath.getDefinitionType()) {
        case AGENT:
            return this;
        case SERVICE:
            return environment.findService(definitionPath.getDefinitionName());
        case MONITORED_ENTITY:
            return monitoredEntities.get(definitionPath.getDefinitionName());
        case COLLECTOR:
            return environment.findCollector(definitionPath.getDefinitionName());
        case PRODUCT:
            return Product.getProduct();
        default:
            throw new ADKException(
                    "Attempting to look up a runtime object that the agent cannot access: "
                            + definitionPath);
    }
}

/**
 * Collector names are lowercased before the lookup.
 */
@Override
public Collector findCollector(final String collectorName) {
    return environment.findCollector(collectorName.toLowerCase());
}

/**
 * Only packages enabled for this product number are considered. A package matches when the given
 * technology path starts with the package's technology path, the opposite direction to
 * findMonitoredEntitiesToUpdate.
 */
@Override
public Collection<PersistentDefinition> getPackagesByTechnology(final DefinitionPath technologyPath) {
    final List<DefinitionPath> enabledPackagePaths = environment.getConfigurationStore().getEnabledPackagePaths(Product.getProductNumber());
    final List<PersistentDefinition> packages = new ArrayList<>();
    for (final PersistentDefinition packageDefinition : environment.getConfigurationStore().getRootDefinition().getChildren(DefinitionType.PACKAGE)) {
        if (enabledPackagePaths.contains(packageDefinition.getDefinitionPath())) {
            final TechnologyComponent technologyComponent = (TechnologyComponent) packageDefinition.getComponent(ComponentType.TECHNOLOGY);
            if (technologyPath.startsWith(technologyComponent.getPath())) {
                packages.add(packageDefinition);
            }
        }
    }
    return packages;
}

/**
 * Does nothing when no MessageHandler singleton is registered under its simple class name. Data
 * errors are logged, not thrown.
 */
@Override
public void broadcastMEConfigurationChange(final Message message) {
    final MessageHandler messageHandler = (MessageHandler) environment.findSingleton(MessageHandler.class.getSimpleName());
    if (messageHandler != null) {
        try {
            messageHandler.fireMEConfigurationChange(message);
        } catch (final DataMgmtException exception) {
            log.error("broadcastMEConfigurationChange failed : " + exception, exception);
        }
    }
}

/**
 * Throws when there is no definition at the path. Both components are set without propagating and
 * then applied in one updateDefinition call.
 */
@Override
public void persistMonitoredEntityVersion(final DefinitionPath mePath, final TechnologyComponent technologyComponent,
                                          final PropertiesComponent propertiesComponent) throws ADKException {
    final PersistentDefinition meDefinition = environment.getConfigurationStore().findDefinitionByPath(mePath);
    if (meDefinition == null) {
        throw new ADKException("Failed to update version of entity with path " + mePath);
    }
    // swap the old technology component and properties components for new ones (NB: changing a version might change which procedures are in the ME definition)
    meDefinition.setComponentWithoutPropagating(technologyComponent);
    meDefinition.setComponentWithoutPropagating(propertiesComponent);
    environment.getConfigurationStore().updateDefinition(meDefinition);
}

@Override
public String toString() {
    return getClass().getSimpleName();
}

/**
 * Builds the procedure path under the named package at the agent root, then delegates to the
 * path-based overload.
 */
public ProcedureResult executeProcedure(final String callingMonitoredEntityName, final String calledMonitoredEntityName, final String packageName, final String procedureName,
                                        final Arguments passedArguments,
                                        final long overridingFinishTime,
                                        final Boolean persistResult,
                                        final Failure failure,
                                        final RateReExecution rateReExecution) {
    assert callingMonitoredEntityName != null : "Parameter callingMonitoredEntityName is a required parameter";
    assert calledMonitoredEntityName != null : "Parameter calledMonitoredEntityName is a required parameter";
    assert packageName != null : "Parameter packageName is a required parameter";
    assert procedureName != null : "Parameter procedureName is a required parameter";
    if (log.isDebug()) {
        log.debug("executeProcedure(" + calledMonitoredEntityName + ", " + packageName + ", " + procedureName + ")");
    }
    final DefinitionPath procedurePath = new DefinitionPath(new DefinitionPath(
            DefinitionPathConstants.AGENT, DefinitionType.PACKAGE,
            packageName), DefinitionType.PROCEDURE, procedureName);
    return executeProcedure(callingMonitoredEntityName, calledMonitoredEntityName, procedurePath, passedArguments,
            overridingFinishTime, persistResult,
            failure, rateReExecution);
}

/**
 * Never throws. An unknown entity yields a CUSTOMER_OBJECT_NOT_FOUND result, a recently deleted
 * one yields a silent CUSTOMER_OBJECT_DELETED failure, and any exception yields an
 * EXECUTION_FAILURE result.
 */
public ProcedureResult executeProcedure(final String callingMonitoredEntityName,
                                        final String calledMonitoredEntityName,
                                        final DefinitionPath procedurePath,
                                        final Arguments passedArguments,
                                        final long overridingFinishTime,
                                        final Boolean persistResult,
                                        final Failure failure,
                                        final RateReExecution rateReExecution) {
    assert callingMonitoredEntityName != null : "Parameter callingMonitoredEntityName is a required parameter";
    assert calledMonitoredEntityName != null : "Parameter calledMonitoredEntityName is a required parameter";
    assert procedurePath != null : "Parameter procedurePath is a required parameter";
    try {
        // Sweeps out old removed names, at most once an hour, before checking the name against
        // them.
        cleanRemovedNames();
        final MonitoredEntity monitoredEntity = getMonitoredEntity(calledMonitoredEntityName);
        if (monitoredEntity == null) {
            if (removedMonitoredEntityNames.containsKey(calledMonitoredEntityName)) {
                if (log.isDebug()) {
                    log.debug("executeProcedure("
                            + calledMonitoredEntityName + ", "
                            + procedurePath + ") failed silently : just removed ME " + calledMonitoredEntityName);
                }
                final ProcedureResult procedureResult = new ProcedureResult(NULL_QUERY_OWNER, overridingFinishTime);
                // The failure is forced to be silent whatever the failure argument says, so calls
                // to deleted entities do not produce noisy errors.
                procedureResult.fail(passedArguments.toArgumentMapWithoutDefaults(), Failure.IS_SILENT, ExitStatus.CUSTOMER_OBJECT_DELETED, null, ExitStatus.CUSTOMER_OBJECT_DELETED.getExitMessage());
                return procedureResult;
            }
            if (log.isDebug()) {
                log.debug("executeProcedure("
                        + calledMonitoredEntityName + ", "
                        + procedurePath + ") failed : no ME named " + calledMonitoredEntityName);
            }
            return new ProcedureResult(
                    NULL_QUERY_OWNER,
                    ExitStatus.CUSTOMER_OBJECT_NOT_FOUND,
                    new ProcedureException(procedurePath,
                            "Collection failed : '"
                                    + calledMonitoredEntityName + "' does not exist"), overridingFinishTime, failure);
        }
        // The flag after persistResult is true when Strings.isSame reports that the calling and
        // called names differ. The failure mode passed on is always IS_NOISY; the failure argument
        // is used only for the local error results.
        return monitoredEntity.executeProcedure(procedurePath, passedArguments, overridingFinishTime,
                persistResult,
                !Strings.isSame(callingMonitoredEntityName, calledMonitoredEntityName, false), Failure.IS_NOISY, rateReExecution, false);
    } catch (final Exception procedureException) {
        if (log.isDebug()) {
            log.debug("executeProcedure(" + calledMonitoredEntityName + ", " + procedurePath + ") failed : " + procedureException.getMessage(), procedureException);
        }
        return new ProcedureResult(
                NULL_QUERY_OWNER,
                ExitStatus.EXECUTION_FAILURE,
                procedureException, overridingFinishTime, failure);
    }
}

/**
 * Example: with the last sweep at 0, a call at 3600001 ms sweeps and drops every entry recorded at
 * or before 1 ms. A call at 3600002 ms then skips, because only 1 ms has passed since that sweep.
 */
private void cleanRemovedNames() {
    final long now = System.currentTimeMillis();
    // Ensure reasonable size of removedMonitoredEntityNames - old entries are cleared out every hour
    if (now - timeRemovedNamesLastCleaned.get() > 3600000L) {
        timeRemovedNamesLastCleaned.set(now);
        final Iterator<Long> iterator = removedMonitoredEntityNames.values().iterator();
        while (iterator.hasNext()) {
            final Long timeAddedToMap = iterator.next();
            if (now - timeAddedToMap >= 3600000L) {
                iterator.remove();
            }
        }
    }
}

/**
 * Follows the same fallback rules as executeProcedure, except that the not-found and exception
 * results are always silent and carry no finish time.
 */
public ProcedureResult executeCallableQuery(final String monitoredEntityName,
                                            final String packageName, final String procedureName,
                                            final String callableQueryName,
                                            final Arguments passedArguments,
                                            final long overridingFinishTime,
                                            final RateReExecution rateReExecution) {
    assert monitoredEntityName != null : "Parameter monitoredEntityName is a required parameter";
    assert packageName != null : "Parameter packageName is a required parameter";
    assert procedureName != null : "Parameter procedureName is a required parameter";
    assert callableQueryName != null : "Parameter callableQueryName is a required parameter";
    if (log.isDebug()) {
        log.debug("executeCallableQuery("
                + monitoredEntityName + ", " + packageName + ", "
                + procedureName + ", " + callableQueryName + ")");
    }
    // Ensure reasonable size of removedMonitoredEntityNames - old entries are cleared out every hour
    cleanRemovedNames();
    try {
        final DefinitionPath procedurePath = new DefinitionPath(
                new DefinitionPath(DefinitionPathConstants.AGENT,
                        DefinitionType.PACKAGE, packageName),
                DefinitionType.PROCEDURE, procedureName);
        final MonitoredEntity monitoredEntity = getMonitoredEntity(monitoredEntityName);
        if (monitoredEntity == null) {
            if (removedMonitoredEntityNames.containsKey(monitoredEntityName)) {
                if (log.isDebug()) {
                    log.debug("executeCallableQuery("
                            + monitoredEntityName + ", " + packageName + ", "
                            + procedureName + ", " + callableQueryName + ") failed silently : just removed ME " + monitoredEntityName);
                }
                final ProcedureResult procedureResult = new ProcedureResult(NULL_QUERY_OWNER, overridingFinishTime);
                procedureResult.fail(passedArguments.toArgumentMapWithoutDefaults(), Failure.IS_SILENT, ExitStatus.CUSTOMER_OBJECT_DELETED, null, ExitStatus.CUSTOMER_OBJECT_DELETED.getExitMessage());
                return procedureResult;
            }
            if (log.isDebug()) {
                log.debug("executeCallableQuery("
                        + monitoredEntityName + ", " + packageName + ", "
                        + procedureName + ", " + callableQueryName + ") failed : no ME named " + monitoredEntityName);
            }
            return new ProcedureResult(
                    NULL_QUERY_OWNER,
                    ExitStatus.CUSTOMER_OBJECT_NOT_FOUND,
                    new ProcedureException(procedurePath,
                            "Collection failed : instance '"
                                    + monitoredEntityName
                                    + "' does not exist"), Failure.IS_SILENT);
        }
        return monitoredEntity.executeCallableQuery(procedurePath, callableQueryName, passedArguments, overridingFinishTime, rateReExecution);
    } catch (final Exception procedureException) {
        if (log.isDebug()) {
            log.debug("executeCallableQuery("
                    + monitoredEntityName + ", " + packageName + ", "
                    + procedureName + ", " + callableQueryName + ") failed : " + procedureException.getMessage(), procedureException);
        }
        return new ProcedureResult(
                NULL_QUERY_OWNER,
                ExitStatus.EXECUTION_FAILURE,
                procedureException, Failure.IS_SILENT);
    }
}

/**
 * This object dispatches results itself.
 */
@Override
public ProcedureResultHandler getProcedureResultHandler() {
    return this;
}

/**
 * Dispatches the procedure result to all registered data handlers.
 *
 * @return always <code>true</code>
 */
@Override
public boolean handleProcedureResult(final DefinitionPath procedurePath, final ProcedureResult procedureResult,
                                     final Arguments arguments, final Procedure procedure) {
    // Handlers run in list order on the caller's thread. An exception from one propagates and
    // skips the handlers after it.
    for (final ProcedureResultHandler handler : dataHandlers) {
        handler.handleProcedureResult(procedurePath, procedureResult,
                arguments, procedure);
    }
    return true;
}

/**
 * An unknown name, looked up as given, gets an empty history for the identifier rather than null.
 */
public ColumnHistory getColumnHistory(final Identifier identifier, final Arguments arguments) {
    assert identifier != null : "identifier is a required parameter";
    final MonitoredEntity monitoredEntity = monitoredEntities.get(
            identifier.getMonitoredEntityName());
    if (monitoredEntity == null) {
        log.debug("getColumnHistory called for non-existent or disabled MonitoredEntity " + identifier);
        return new ColumnHistory(identifier);
    }
    return monitoredEntity.getColumnHistory(identifier, arguments);
}

/**
 * Returns false for an unknown entity.
 */
public boolean containsTable(final Identifier identifier) {
    assert identifier != null : "identifier is a required parameter";
    final MonitoredEntity monitoredEntity = monitoredEntities.get(identifier.getMonitoredEntityName());
    if (monitoredEntity == null) {
        log.debug("containsTable called for non-existent or disabled MonitoredEntity " + identifier);
        return false;
    }
    return monitoredEntity.containsTable(identifier);
}

/**
 * Only enabled entities contribute. The result is a new list on every call.
 */
public List<Identifier> getDefinedColumns() {
    final List<Identifier> columnList = new ArrayList<>(2000);
    for (final MonitoredEntity monitoredEntity : monitoredEntities.values()) {
        if (monitoredEntity.isEnabled()) {
            columnList.addAll(monitoredEntity.getDefinedColumns());
        }
    }
    return columnList;
}

/**
 * While the agent entity is unavailable the alarm is queued; otherwise it is raised at once.
 * Errors, including a queue already removed after start(), are logged and not thrown.
 */
public void raiseOperationalAlarm(final OperationalRuleType operationalRuleType, final KeyPair keyPair,
                                  final String errorCode, final String errorText, final boolean persistent) {
    try {
        if (!isAgentMEAvailable()) {
            if (operationalAlarmsToBeRaised == null) {
                throw new ADKException("operational alarms set has been removed unexpectedly");
            }
            // Equal entries are not added again, so the first queued error code and text for a
            // rule type and key pair are the ones replayed.
            operationalAlarmsToBeRaised.add(new OperationalAlarmDetails(operationalRuleType, keyPair, errorCode, errorText, persistent));
        } else {
            agentME.raiseOperationalAlarm(operationalRuleType, keyPair,
                    errorCode, errorText, null, persistent);
        }
    } catch (final ADKException exception) {
        log.error("Error raising operational alarm " + operationalRuleType
                + " with key = " + keyPair + ", errorCode=" + errorCode
                + ", errorText=" + errorText);
    }
}

/**
 * While the agent entity is unavailable, this removes the queued entry with the same rule type and
 * key pair. The empty code and text do not matter, since they take no part in equality or
 * ordering.
 */
public void clearOperationalAlarm(final OperationalRuleType operationalRuleType, final KeyPair keyPair) {
    try {
        if (!isAgentMEAvailable()) {
            if (operationalAlarmsToBeRaised == null) {
                throw new ADKException("operational alarms set has been removed unexpectedly");
            }
            operationalAlarmsToBeRaised.remove(new OperationalAlarmDetails(operationalRuleType, keyPair, "", "", true));
        } else {
            agentME.clearOperationalAlarm(operationalRuleType, keyPair);
        }
    } catch (final ADKException exception) {
        log.error("Error clearing operational alarm " + operationalRuleType
                + " with keys = " + keyPair);
    }
}

/**
 * Synchronized on this object. A null or empty meName selects every entity, and a null or empty
 * procName skips the procedure check. Returns true if any execution reported success.
 */
public synchronized boolean doImmediateSSRProcedureExecutions(final String meName, final String procName) {
    if (log.isDebug()) {
        log.debug(this + ".doImmediateSSRProcedureExecutions(" + meName + ", " + procName + ")");
    }
    boolean success = false;
    for (final MonitoredEntity me : monitoredEntities.values()) {
        if (Strings.isNullOrEmpty(meName) || meName.equalsIgnoreCase(me.getMonitoredEntityName())) {
            if (Strings.isNullOrEmpty(procName) || me.hasProcedure(procName)) {
                success |= me.doImediateSSRExecutions(procName);
            } else {
                // This procedure is not defined for this ME, but perhaps it is for its parent ME
                final MonitoredEntity parentME = getMonitoredEntity(me.getParentMeName());
                // TODO - recurse up to the top-most parent ME before doing anything!?
                if (parentME != null && parentME.hasProcedure(procName)) {
                    // Only the direct parent is tried, and only when it defines the procedure.
                    success |= parentME.doImediateSSRExecutions(procName);
                }
            }
        }
    }
    return success;
}

/**
 * Returns null when the procedure, its content or the column cannot be found. Null results are not
 * cached, so such lookups repeat on every call.
 */
@Override
public DataType findColumnDataType(final Identifier columnIdentifier) {
    assert !columnIdentifier.isPackageWild() : "Cannot get data type when package is wildcard for column "
            + columnIdentifier;
    assert !columnIdentifier.isTableWild() : "Cannot get data type when table is wildcard for column "
            + columnIdentifier;
    assert !columnIdentifier.isColumnWild() : "Cannot get data type when column is wildcard for column "
            + columnIdentifier;
    // Avoiding repeated lookups down to MEDefinition, ProcedureDefinition, ProcedureContentComponent ...
    final Identifier wildMEColumnIdentifer = columnIdentifier.toWildMEIdentifier();
    // Example: column x in the same package and table on entities a and b shares one cache key, so
    // the lookup for b hits the entry stored for a.
    DataType dataType = columnDataTypeCache.get(wildMEColumnIdentifer);
    if (dataType != null) {
        return dataType;
    }
    final String columnName = columnIdentifier.getColumnName();
    // Standard columns are answered without the store and are not cached.
    if (AbstractColumn.isStandardColumn(columnName)) {
        // Found it
        return AbstractColumn.getStandardColumnDataType(columnName);
    }
    final ConfigurationStore configurationStore = environment.getConfigurationStore();
    assert configurationStore != null : "Configuration store is not set; cannot get column data type for " + columnIdentifier;
    final DefinitionPath procedurePath = columnIdentifier.toDefinitionPath();
    final PersistentDefinition procedureDefinition = configurationStore.findDefinitionByPath(procedurePath);
    if (procedureDefinition == null) {
        return null;
    }
    final ProcedureContentComponent procedureContentComponent = (ProcedureContentComponent) procedureDefinition.getComponent(ComponentType.PROCEDURE_CONTENT);
    if (procedureContentComponent == null) {
        return null;
    }
    final ProcedureColumn procedureColumn = procedureContentComponent.getColumn(columnName);
    // Push columns are checked first. Queries are then searched in order, and the first one that
    // defines the column wins.
    if (procedureColumn == null) {
        // Might be a query column rather than a push column
        final List<QueryConfiguration> queries = procedureContentComponent.getQueries();
        for (final QueryConfiguration queryConfiguration : queries) {
            dataType = queryConfiguration.getDataType(columnName);
            if (dataType != null) {
                columnDataTypeCache.put(wildMEColumnIdentifer, dataType);
                return dataType;
            }
        }
        return null; // it's not defined as a pushed column, nor as a query column
    } else {
        // Cache it to be efficient
        dataType = procedureColumn.getDataType();
        columnDataTypeCache.put(wildMEColumnIdentifer, dataType);
        return dataType;
    }
}

/**
 * Entries are never removed otherwise.
 */
public void clearColumnDataTypeCache() {
    columnDataTypeCache.clear();
}

@Override
public String getName() {
    return getClass().getSimpleName();
}

/**
 * Example keys: "Monitored Entities•Count" holds the map size, and each entity adds its own
 * entries under the prefix "Monitored Entities•".
 */
@Override
public Map<String, ?> getRuntimeStatistics() {
    final Map<String, Object> stats = new HashMap<>();
    stats.put(MONITORED_ENTITIES + '•' + "Count", monitoredEntities.size());
    final String prefix = MONITORED_ENTITIES + '•';
    for (final MonitoredEntity monitoredEntity : monitoredEntities.values()) {
        monitoredEntity.addRuntimeStatistics(prefix, stats);
    }
    return stats;
}

/**
 * Attempts to resolve the versioned file name, from a provided technology path and file name. When found,
 * checks whether the file exists under the given package directory path.
 *
 *
 * @param packageDir the package directory in the file system.
 * @param technologyPath definition path including the file name
 * @param fileName file name
 * @return the versioned file name
 * @throws FileNotFoundException if no versioned file is found
 */
@Override
public String resolveFileVersion(final File packageDir, final DefinitionPath technologyPath, final String fileName) throws FileNotFoundException {
    String resolvedFileName = null;
    final VersionedFileKey key = new VersionedFileKey(technologyPath, fileName);
    // A cache hit skips the file system. Otherwise versions come from the store in the order it
    // returns them, and the first version folder holding the file wins. Example: with versions [a,
    // b] and the file only under b, the result is packageDir\b\fileName.
    resolvedFileName = versionedFiles.get(key);
    if (resolvedFileName == null) {
        String version = TechnologyDefinitionType.VERSION.extractNameForTypeFromPath(technologyPath);
        if (version == null) {
            version = "";
        }
        final ConfigurationStore configurationStore = environment.getConfigurationStore();
        List<String> versions = configurationStore.findTechnologyVersions(technologyPath);
        for (final String versionFromStore : versions) {
            File versionedFile = new File(new File(packageDir, versionFromStore), fileName);
            if (versionedFile.exists()) {
                resolvedFileName = packageDir.getPath() + "\\" + versionFromStore + "\\" + fileName;
                // Interned so repeated paths share one string. Only successful lookups are cached.
                versionedFiles.put(key, resolvedFileName.intern());
                break;
            }
        }
        if (resolvedFileName == null) {
            // Reached only when no version folder holds the file.
            throw new FileNotFoundException("Cannot find file " + fileName + " for technology "
                    + technologyPath.getDefinitionName() + " in " + packageDir);
        }
    }
    return resolvedFileName;
}

/**
 *
 * Retrieves the decrypted sql content for a file based on the technology path provided.
 * The file name is constructed and searched for under the package directory folder;
 * when found, the content is read and decrypted.
 *
 * @param packageDir the package directory in the file system.
 * @param technologyPath definition path including the file name
 * @param fileName file name
 * @return decrypted sql
 * @throws FileNotFoundException
 * @throws IOException
 * @throws ADKException
 */
@Override
public String resolveAndDecryptSql(final File packageDir, final DefinitionPath technologyPath, final String fileName) throws IOException, ADKException {
    String decyptedSql = null;
    final VersionedFileKey key = new VersionedFileKey(technologyPath, fileName);
    // Uses the same version search as resolveFileVersion. The first existing file is read,
    // decrypted with the shared Encryptor and cached.
    decyptedSql = decyptedSqls.get(key);
    if (decyptedSql == null) {
        String version = TechnologyDefinitionType.VERSION.extractNameForTypeFromPath(technologyPath);
        if (version == null) {
            version = "";
        }
        final ConfigurationStore configurationStore = environment.getConfigurationStore();
        final List<String> versions = configurationStore.findTechnologyVersions(technologyPath);
        for (final String versionFromStore : versions) {
            File versionedFile = new File(new File(packageDir, versionFromStore), fileName);
            if (versionedFile.exists()) {
                final String encryptSql = FileUtils.readFileContents(versionedFile, true);
                decyptedSql = Encryptor.getInstance().decrypt(encryptSql);
                // A null decryption is not cached and ends in the FileNotFoundException below,
                // even though the file exists.
                if (decyptedSql != null) {
                    decyptedSqls.put(key, decyptedSql.intern());
                }
                break;
            }
        }
        if (decyptedSql == null) {
            throw new FileNotFoundException("Cannot find file " + fileName + " for technology "
                    + technologyPath.getDefinitionName() + " in " + packageDir);
        }
    }
    return decyptedSql;
}

/**
 * Records the monitored entity of ALARM_EVENT, ALARM_DELETED_EVENT and STATUS_EVENT events
 * so that its alarms get persisted.
 *
 * @param event the ADK event
 */
@Override
public void handleEvent(final ADKEvent event) throws ADKEventException {
    if (log.isDebug()) {
        log.debug(this + ".handleEvent(" + event + ")");
    }
    // Alarm events give the owning entity, and alarm-and-state or status events give the state's
    // entity. Any other payload marks nothing.
    String meName = null;
    if (event.getEventData() instanceof Alarm) {
        final Alarm alarm = (Alarm) event.getEventData();
        meName = alarm.getOwningMeName();
    } else if (event.getEventData() instanceof AlarmAndState) {
        final AlarmAndState alarmAndState = (AlarmAndState) event.getEventData();
        meName = alarmAndState.getState().getMonitoredEntityName();
    } else if (event.getEventData() instanceof State) {
        final State state = (State) event.getEventData();
        meName = state.getMonitoredEntityName();
    }
    if (meName != null) {
        synchronized (mesWithAlarmsToPersistSet) {
            mesWithAlarmsToPersistSet.add(meName);
        }
    }
}

// -----------------------------------------------------------------------------------
// --------- Unique to Diagnostic Server
// ---------------------------------------------------------------------------------
private String toPropertiesFileName(final String meName) {
    return FileUtils.convertToSafeFileName(meName, true) + ".prop";
}

/**
 * Takes a copy of the marked names and clears the set under its lock, so events arriving while
 * files are written are kept for the next run. For each running entity other than the agent
 * entity, it writes the alarms or deletes the file when there are none. Names of entities no
 * longer in the map are dropped.
 */
private void persistAlarms() {
    if (log.isDebug()) {
        log.debug(this + ".persistAlarms()");
    }
    List<String> meNames = null;
    synchronized (mesWithAlarmsToPersistSet) {
        meNames = new ArrayList<>(mesWithAlarmsToPersistSet);
        mesWithAlarmsToPersistSet.clear();
    }
    for (final String meName : meNames) {
        List<Alarm> alarms = null;
        final MonitoredEntity me = getMonitoredEntity(meName);
        if (me != null && !me.isAgentME()) {
            alarms = me.getPersistentAlarms();
            try {
                if (alarms != null && !alarms.isEmpty()) {
                    if (log.isDebug()) {
                        log.debug(this + ".persistAlarms() - write alarms for " + meName);
                    }
                    // Overwrites the file with an int count followed by each alarm's stored form,
                    // the layout readPersistedAlarms expects.
                    final FileOutputStream fileOutputStream = new FileOutputStream(new File(persistedAlarmsDir, toAlarmsFileName(meName)));
                    final DataOutputter dataOutputter = new DataOutputter(fileOutputStream);
                    dataOutputter.writeInt(alarms.size());
                    for (final Alarm alarm : alarms) {
                        alarm.store(dataOutputter);
                    }
                    fileOutputStream.close();
                } else {
                    final File file = new File(persistedAlarmsDir, toAlarmsFileName(meName));
                    if (file.exists()) {
                        if (log.isDebug()) {
                            log.debug(this + ".persistAlarms() - delete file for " + meName);
                        }
                        file.delete();
                    }
                }
            } catch (final IOException ioException) {
                // A failure is logged for that entity and the loop goes on to the next one.
                log.error("Persisting alarms for " + meName + " failed : " + ioException, ioException);
            }
        }
    }
}

/**
 * The entity name made safe for a file name, plus the ".alarms" suffix.
 */
private String toAlarmsFileName(final String meName) {
    return FileUtils.convertToSafeFileName(meName, true) + ".alarms";
}

@Override
public File getPersistedAlarmsDir() {
    return persistedAlarmsDir;
}

/**
 * @param meName
 * @param alarmOwner
 * @throws IOException
 */
@Override
public List<Alarm> readPersistedAlarms(final String meName, final AlarmOwner alarmOwner) throws IOException {
    if (log.isDebug()) {
        log.debug(this + ".readAlarms(" + meName + ")");
    }
    // Returns an empty list when there is no file. Alarms whose rule cannot be resolved for the
    // owner are skipped. A truncated file throws EOFException, and any other non-IO error is
    // wrapped in an IOException.
    final ArrayList<Alarm> list = new ArrayList<>();
    final File file = new File(persistedAlarmsDir, toAlarmsFileName(meName));
    if (file.exists()) {
        // The comparison ignores case, so the agent entity's file is deleted under any casing of
        // its name.
        if (meName.equalsIgnoreCase("_agent")) {
            // Don't persist alarms for the agent ME, so delete any that are hang around from before this behaviour
            file.delete();
        } else {
            final FileInputStream fileInputStream = new FileInputStream(file);
            final DataInputter dataInputter = new DataInputter(fileInputStream);
            // The count written by persistAlarms drives the loop.
            final int alarmCount = dataInputter.readInt();
            for (int ai = 0; ai < alarmCount; ai++) {
                try {
                    final Alarm alarm = new Alarm();
                    alarm.read(dataInputter);
                    if (alarm.resolvedRule(alarmOwner)) {
                        list.add(alarm);
                    } else {
                        if (log.isDebug()) {
                            log.debug(this + ".readAlarms(" + meName + ") - no rule for alarm " + alarm);
                        }
                    }
                } catch (final EOFException eofException) {
                    log.error("Unexpected EOF in file " + file);
                    throw eofException;
                } catch (final IOException ioException) {
                    throw ioException;
                } catch (final Exception exception) {
                    // Shouldn't happen, but nothing we can do if it does
                    throw new IOException(exception);
                }
            }
            try {
                // Failures while closing are ignored.
                fileInputStream.close();
            } catch (final Exception exception) {
            }
        }
    }
    return list;
}

/**
 * Writes the persistent properties of the monitored entities that have changed properties,
 * or deletes their file when they have none.
 */
private void persistProperties() {
    if (log.isDebug()) {
        log.debug(this + ".persistProperties()");
    }
    List<String> meNames = null;
    // Takes a copy of the marked names and clears the set under its lock, as persistAlarms does.
    // Unlike alarms, the agent entity's properties are included.
    synchronized (mesWithPropertiesToPersistSet) {
        meNames = new ArrayList<>(mesWithPropertiesToPersistSet);
        mesWithPropertiesToPersistSet.clear();
    }
    for (final String meName : meNames) {
        Collection<Property> properties = null;
        final MonitoredEntity me = getMonitoredEntity(meName);
        if (me == null) {
            continue;
        }
        properties = me.getPersistentProperties();
        try {
            if (properties != null && !properties.isEmpty()) {
                if (log.isDebug()) {
                    log.debug(this + ".persistProperties() - write properties for " + meName);
                }
                final FileOutputStream fileOutputStream = new FileOutputStream(
                        new File(persistedPropertiesDir,
                                toPropertiesFileName(meName)));
                final DataOutputter dataOutputter = new DataOutputter(
                        fileOutputStream);
                dataOutputter.writeInt(properties.size());
                for (final Property property : properties) {
                    property.store(dataOutputter);
                }
                fileOutputStream.close();
            } else {
                final File file = new File(persistedPropertiesDir, toPropertiesFileName(meName));
                if (file.exists()) {
                    if (log.isDebug()) {
                        log.debug(this + ".persistProperties() - delete file for "
                                + meName);
                    }
                    file.delete();
                }
            }
        } catch (final IOException ioException) {
            log.error("Persisting properties for " + meName + " failed : "
                    + ioException, ioException);
        }
    }
}

/**
 * Mirrors readPersistedAlarms, but without the rule check and without special handling of the
 * agent entity.
 */
@Override
public Collection<Property> readPersistedProperties(final String meName) throws IOException {
    if (log.isDebug()) {
        log.debug(this + ".readPersistedPeroperties(" + meName + ")");
    }
    final ArrayList<Property> list = new ArrayList<>();
    final File file = new File(persistedPropertiesDir, toPropertiesFileName(meName));
    if (file.exists()) {
        final FileInputStream fileInputStream = new FileInputStream(file);
        final DataInputter dataInputter = new DataInputter(fileInputStream);
        // The count written by persistProperties drives the loop.
        final int PropertyCount = dataInputter.readInt();
        for (int ai = 0; ai < PropertyCount; ai++) {
            try {
                final Property property = new Property();
                property.read(dataInputter);
                list.add(property);
            } catch (final EOFException eofException) {
                log.error("Unexpected EOF in file " + file);
                throw eofException;
            } catch (final IOException ioException) {
                throw ioException;
            } catch (final Exception exception) {
                // Shouldn't happen, but nothing we can do if it does
                throw new IOException(exception);
            }
        }
        try {
            fileInputStream.close();
        } catch (final Exception exception) {
        }
    }
    return list;
}

/**
 * Counts enabled entities whose technology-and-brand string matches, ignoring case.
 */
@Override
public int countMEsWithTechnology(final String technologyAndBrand) {
    int meCount = 0;
    for (final MonitoredEntity me : monitoredEntities.values()) {
        if (me.getTechnologyAndBrand().equalsIgnoreCase(technologyAndBrand) && !me.isDisabled()) {
            meCount++;
        }
    }
    return meCount;
}

/**
 * Only the file path cache is emptied; decrypted content stays cached.
 */
public void clearResolvedFilenames() {
    versionedFiles.clear();
}

/**
 *
 * @return the product version, read from the ProductVersion.txt file
 */
private String getProductVersion() {
    // Returns the trimmed contents of ProductVersion.txt in the conf directory, or "Unknown" if
    // the read returns null or fails.
    try {
        String productVersion = FileUtils.readFileContents(AgentProperties.getConfDirectory() +
                File.separator + "ProductVersion.txt");
        if (null == productVersion) {
            return "Unknown";
        }
        return productVersion.trim();
    } catch (final IOException e) {
        if (log.isDebug()) {
            log.debug("getProductVersion failed", e);
        }
        return "Unknown";
    }
}

/**
 * Each call returns a new accessor bound to this agent.
 */
public AgentTestAccessor getTestAccessor() {
    return new AgentTestAccessor();
}

/**
 * This class should only be used by unit tests.
 */
public class AgentTestAccessor {
    public RuntimeObject createRuntimeObject(final PersistentDefinition definition) throws ADKException {
        return Agent.this.createRuntimeObject(definition);
    }

    /**
     * Keys the entity by its lowercased name, matching what getMonitoredEntity expects. An entity
     * named exactly "_agent" also becomes the agent entity.
     */
    public void addMonitoredEntity(final MonitoredEntity me) {
        monitoredEntities.put(me.getMonitoredEntityName().toLowerCase(), me);
        if (me.getMonitoredEntityName().equals("_agent")) {
            agentME = me;
        }
    }

    public void setExitState(final AgentExitState state) {
        exitState = state;
    }

    public Collection<MonitoredEntity> findMonitoredEntitiesToUpdate(final Definition changedDefinition) throws ADKException {
        return Agent.this.findMonitoredEntitiesToUpdate(changedDefinition);
    }

    /**
     * Clears only the map; agentME keeps its value.
     */
    public void clearMonitoredEntities() {
        monitoredEntities.clear();
    }
}

/**
 * A queued operational alarm. Equality, hash and ordering use only the rule type and key pair, so
 * the error code, text and persistence flag never tell two entries apart.
 */
private static class OperationalAlarmDetails implements
        Comparable<OperationalAlarmDetails> {
    private final KeyPair keyPair;
    private final String errorCode;
    private final String errorText;
    private final OperationalRuleType operationalRuleType;
    private final boolean persistent;

    public OperationalAlarmDetails(final OperationalRuleType pOperationalRuleType,
                                   final KeyPair pKeyPair,
                                   final String pErrorCode,
                                   final String pErrorText,
                                   final boolean pPersistent) {
        // Only AGENT alarm types may be queued; an assertion checks this.
        assert pOperationalRuleType != null : "pOperationalRuleType is a required parameter";
        assert pOperationalRuleType.getAlarmType() == AlarmType.AGENT : "OperationalRuleType must have an alarm type of AGENT";
        operationalRuleType = pOperationalRuleType;
        keyPair = pKeyPair;
        errorCode = pErrorCode;
        errorText = pErrorText;
        persistent = pPersistent;
    }

    KeyPair getKeyPair() {
        return keyPair;
    }

    String getErrorCode() {
        return errorCode;
    }

    String getErrorText() {
        return errorText;
    }

    public OperationalRuleType getOperationalRuleType() {
        return operationalRuleType;
    }

    public boolean isPersistent() {
        return persistent;
    }

    @Override
    public int hashCode() {
        // Example: a null key pair contributes 0, so the hash is 31 times the rule type's hash.
        int result = keyPair == null ? 0 : keyPair.hashCode();
        result = 31 * result + operationalRuleType.hashCode();
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final OperationalAlarmDetails other = (OperationalAlarmDetails) obj;
        if (keyPair == null) {
            if (other.keyPair != null) {
                return false;
            }
        } else if (!keyPair.equals(other.keyPair)) {
            return false;
        }
        if (!operationalRuleType.equals(other.operationalRuleType)) {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(final OperationalAlarmDetails other) {
        // Orders by rule type first, then by key pair with null first. The skip-list set uses this
        // order to detect duplicates.
        final int ortCompare = operationalRuleType.compareTo(other.operationalRuleType);
        if (ortCompare != 0) {
            return ortCompare;
        }
        if (keyPair == null) {
            if (other.keyPair == null) {
                return 0;
            }
            return -1;
        }
        return keyPair.compareTo(other.keyPair);
    }
}

/**
 * Runs once the environment's services have started. It stores the agent ID in the configuration
 * store and makes sure the `_agent` definition exists with an agentGUID property, creating or
 * updating the definition as needed. Any failure aborts start-up with an ADKRuntimeException.
 */
public class DSEnvironmentEventHandler extends EnvironmentEventHandler {
    @Override
    public void onServicesStarted(final Environment environment) {
        try {
            // The agent ID comes from getAgentID, which caches it in the outer object.
            environment.getConfigurationStore().setAgentID(getAgentID());
            final DefinitionPath agentMEPath = new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, ME_NAME);
            DefinitionProvider agentDefinition = (DefinitionProvider) environment.getConfigurationStore().findDefinitionByPath(agentMEPath);
            // When no definition exists, a new one is built with a fixed technology path, an
            // enabled flag, the connection property nameFormat=agent and a new random GUID. It is
            // then registered as the entity definition provider and added to the store.
            if (agentDefinition == null) {
                agentDefinition = new DefinitionProvider(agentMEPath);
                agentDefinition.setComponentWithoutPropagating(new TechnologyComponent(new DefinitionPath("/AGENT/TECHNOLOGY=application/TECHNOLOGY=ds")));
                agentDefinition.setComponentWithoutPropagating(new MEEnabledComponent(true));

                final MEConnectionPropertiesComponent connectionPropertiesComponent = new MEConnectionPropertiesComponent(new Property("nameFormat", "agent"));
                agentDefinition.setComponentWithoutPropagating(connectionPropertiesComponent);
                agentGUID = UUID.randomUUID().toString();
                final PropertiesComponent propertiesComponent = new PropertiesComponent(new Property("agentGUID", agentGUID));
                agentDefinition.setComponentWithoutPropagating(propertiesComponent);
                DefinitionProvider.setMonitoredEntityDefinitionProvider(environment.getConfigurationStore(), agentDefinition);
                environment.getConfigurationStore().addDefinition(agentDefinition);
            } else {
                // Check that agentDefinition includes an agentGUID propertiesComponent
                PropertiesComponent propertiesComponent = null;
                // An existing definition keeps its GUID. A null or empty GUID is replaced by a
                // fresh random UUID, stored through a copied or new properties component, and
                // written with updateDefinition.
                if (agentDefinition.isAllowedType(ComponentType.PROPERTIES)) {
                    propertiesComponent = (PropertiesComponent) agentDefinition.getComponent(ComponentType.PROPERTIES);
                    if (propertiesComponent != null) {
                        agentGUID = propertiesComponent.getPropertyValue("agentGUID");
                    }
                }
                if (Strings.isNullOrEmpty(agentGUID)) {
                    agentGUID = UUID.randomUUID().toString();
                    if (propertiesComponent != null) {
                        agentDefinition.setComponentWithoutPropagating(new PropertiesComponent(propertiesComponent, new Property("agentGUID", agentGUID)));
                    } else {
                        agentDefinition.setComponentWithoutPropagating(new PropertiesComponent(new Property("agentGUID", agentGUID)));
                    }
                    environment.getConfigurationStore().updateDefinition(agentDefinition);
                }
            }
        }
        catch (final Exception e) {
            throw new ADKRuntimeException("Failed to start Diagnostic Server", e);
        }
    }
}
}
