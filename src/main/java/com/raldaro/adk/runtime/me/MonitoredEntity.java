/*
 * Runs one monitored entity: from the packages of its technology it builds connections, procedures
 * and operational rules, connects, schedules procedure jobs and publishes state and severity.
 * Public calls such as start, restart, subscribe and addChild mostly queue jobs on a main or
 * auxiliary ADKQueue, each built with jobOwner, whose methods forward to the private do* and
 * putInto*State methods. The state moves from INITIALISING through INTERNALLY_CONNECTED to
 * CONNECTED, or into outage, DISABLED or DESTROYED, and much scheduling acts only while CONNECTED.
 * Overall severity joins the highest alarm severity with that of status-source entities and is
 * pushed to status sinks.
 */
package com.raldaro.adk.runtime.me;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.EnvironmentalException;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageDispatchListener;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.configuration.Acknowledgement;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.alarmaction.AlarmActionExecutor;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentTransaction;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ConnectionType;
import com.raldaro.adk.configuration.component.LongTermHistoryComponent;
import com.raldaro.adk.configuration.component.LucyProcedureComponent;
import com.raldaro.adk.configuration.component.LucyScheduleComponent;
import com.raldaro.adk.configuration.component.MEConnectionPropertiesComponent;
import com.raldaro.adk.configuration.component.MEEnabledComponent;
import com.raldaro.adk.configuration.component.MERelationshipsComponent;
import com.raldaro.adk.configuration.component.Outage;
import com.raldaro.adk.configuration.component.OutagesComponent;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.component.ProcedureLTHComponent;
import com.raldaro.adk.configuration.component.ProcedureMobileMonitoringComponent;
import com.raldaro.adk.configuration.component.ProcedureScheduleComponent;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.Relationship;
import com.raldaro.adk.configuration.component.RelationshipType;
import com.raldaro.adk.configuration.component.RuleContentComponent;
import com.raldaro.adk.configuration.component.RuleExclusionsComponent;
import com.raldaro.adk.configuration.component.RuleSnoozeComponent;
import com.raldaro.adk.configuration.component.RuleThresholdsComponent;
import com.raldaro.adk.configuration.component.Snooze;
import com.raldaro.adk.configuration.component.TagsComponent;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.component.TechnologyDefinitionType;
import com.raldaro.adk.configuration.component.Threshold;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataMgmtException;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.StateTransaction;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmAndState;
import com.raldaro.adk.data.alarm.AlarmOwner;
import com.raldaro.adk.data.alarm.AlarmType;
import com.raldaro.adk.data.alarm.DataPersister;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.data.alarm.MEAlarms;
import com.raldaro.adk.data.column.AbstractColumn;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.DuplicateTimestampException;
import com.raldaro.adk.data.column.FixedColumnFactory;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.store.ssr.SSRService;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.runtime.collector.Collector;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.ConnectionException;
import com.raldaro.adk.runtime.collector.ConnectionState;
import com.raldaro.adk.runtime.collector.JavaCollector;
import com.raldaro.adk.runtime.collector.oop.Utils;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.connection.ConnectionOwner;
import com.raldaro.adk.runtime.connection.OnSubscribeConnectionProvider;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.NullQueryOwner;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureDefinition;
import com.raldaro.adk.runtime.procedure.ProcedureException;
import com.raldaro.adk.runtime.procedure.ProcedureExecutionKey;
import com.raldaro.adk.runtime.procedure.ProcedureHistory;
import com.raldaro.adk.runtime.procedure.ProcedureOwner;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.ProcedureResultHandler;
import com.raldaro.adk.runtime.procedure.ProcedureStatisticType;
import com.raldaro.adk.runtime.procedure.ProcedureSubscription;
import com.raldaro.adk.runtime.procedure.QueryOwner;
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
import com.raldaro.adk.runtime.service.concurrency.ADKQueue;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.JobFilter;
import com.raldaro.adk.runtime.service.concurrency.QueueFullException;
import com.raldaro.adk.runtime.service.concurrency.RemovalJobFilter;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.runtime.service.email.EmailService;
import com.raldaro.adk.runtime.service.event.ADKEvent;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.runtime.service.event.EventType;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.runtime.service.lucy.LucyService;
import com.raldaro.adk.runtime.service.snmp.SnmpService;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.Filter;
import com.raldaro.adk.util.JSONUtil;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUnits;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.collection.CombiningMapSupplier;
import com.raldaro.adk.util.log.AgentLogManager;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.security.Principal;
import org.apache.log4j.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class models Monitored Entities. Instances of this class are associated with TechnologyComponents
 * and contain Connections, Rules and Procedures.
 */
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
     * Upper bound on Top SQL rows shared by all entities of one technology, read once at class
     * load from the system property com.raldaro.adk.topSQLTotalRowLimit with a default of 1000.
     * getProperty("topsqlrowlimit") divides it by the number of entities with the same technology.
     */
    private static final int TOP_SQL_TOTAL_ROW_LIMIT = Integer.getInteger("com.raldaro.adk.topSQLTotalRowLimit", 1000)
            .intValue();

    /**
     * Per-entity cap on Top SQL rows, read once from com.raldaro.adk.topSQLConnectionRowLimit with
     * a default of 200; the share derived from the total limit is never allowed to exceed it, and
     * it is used as is when the count of entities is zero.
     */
    private static final int TOP_SQL_CONNECTION_ROW_LIMIT = Integer.getInteger(
            "com.raldaro.adk.topSQLConnectionRowLimit", 200).intValue();

    /**
     * Shared owner for results of procedures that cannot be found on this entity or any related
     * one, so those results still carry a non-null query owner.
     */
    private static final QueryOwner NULL_QUERY_OWNER = new NullQueryOwner();

    /**
     * Orders connections by the natural order of their connection type; putIntoAvailableState
     * sorts with it so connections are opened in a fixed type order rather than in HashMap order.
     */
    private static final Comparator<Connection> ORDER_BY_CONNECTION_TYPE = new Comparator<Connection>() {
        @Override
        public int compare(final Connection c1, final Connection c2) {
            // Relies on getConnectionType() being non-null for every connection; a null type would
            // throw here and abort the sort.
            return c1.getConnectionType().compareTo(c2.getConnectionType());
        }
    };

    /**
     * Sorts by descending re-execution priority because p2 is subtracted from p1's counterpart:
     * priorities 5 and 2 give 2 - 5 = -3 for (5, 2), so the priority-5 procedure is re-executed
     * first.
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
     * Shared by every instance: the SQL-friendly domain name is computed once, on the first
     * "diagnostic_server_for_SQL" lookup, and then reused; an encoding failure stores an empty
     * string, which is also kept from then on.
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
        // Element 0 is a MessageFormat pattern and each following element names the property that
        // fills placeholder {n}; for "{1}_{2},host,port" the host property fills {1} and port
        // fills {2}.
        final String[] formatElements = nameFormat.split(",");
        // Sized like the element array so index n lines up with placeholder {n}; index 0 stays
        // null, so a {0} in the pattern would be rendered by MessageFormat as "null".
        final Object[] values = new String[formatElements.length];

        // Starts at 1 because element 0 is the pattern itself, not a property name.
        for (int n = 1; n < formatElements.length; n++) {
            final String value = propertiesComponent.getPropertyValue(formatElements[n]);
            if (value == null) {
                // Unlike the display-name derivation, a missing property is fatal here: the name
                // cannot be built, so the caller gets an ADKException naming the property and
                // technology path.
                throw new ADKException("Property '" + formatElements[n] + "' is required to derive the name for technology path '" + path + "'");
            }
            values[n] = value.trim();
        }

        // With pattern "{1}_{2}", host "DB1" and port "1521", MessageFormat yields "DB1_1521";
        // values are trimmed first, so " DB1 " contributes "DB1".
        String name = MessageFormat.format(formatElements[0], values);

        if(name != null) {
            // Backslashes, colons and commas become underscores and spaces are dropped before
            // lower-casing, so "Srv\Inst: A" becomes "srv_inst_a".
            name =	name.replaceAll("\\\\", "_").replaceAll(":", "_").replaceAll(",", "_").replaceAll(" ", "");
            name = name.toLowerCase();
        }
        return name;
    }

    /**
     * Writes only to the collection log and only when one is configured; a null collection log
     * makes this a no-op, and the exception is reduced to its user-friendly message.
     */
    public static void logConnectionFailure(final String meName, final Connection connection,
            final ConnectionException connectionException) {
        final Log collectionLog = AgentLogManager.getCollectionLog();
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
        // Any failure, including a missing or wrongly typed component, is caught and the
        // definition's stored display name is returned instead, so callers always get a string.
        try {
            final String meName = meDefinition.getName();
            final TechnologyComponent techComp = (TechnologyComponent) meDefinition
                    .getComponent(ComponentType.TECHNOLOGY);
            final MEConnectionPropertiesComponent connProps = (MEConnectionPropertiesComponent) meDefinition
                    .getComponent(ComponentType.ME_CONNECTION_PROPERTIES);
            // The component lookups happen here so the overload below can also be used by callers
            // that already hold the technology and connection property components.
            return deriveDisplayName(configurationStore, meName, techComp, connProps);
        } catch (final Exception exception) {
            log.error("Deriving the display name for " + meDefinition.getName() + " failed : " + exception, exception);
            return meDefinition.getDisplayName();
        }
    }

    /**
     * Asserts only fire when assertions are enabled; otherwise a missing component leads to an
     * exception that the catch below turns into the plain entity name.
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

            // The format is read from the overlaid technology properties and defaults to the
            // entity name, so a technology without displayNameFormat shows the name unchanged.
            techProps = techProps.getOverlaidProperties(configurationStore);
            final String displayNameFormat = techProps.getPropertyValue("displayNameFormat", meName);

            assert connProps != null : "Connection properties must be defined";
            // Same split as deriveMonitoredEntityName: element 0 is the pattern and elements 1..n
            // name connection properties for placeholders {1}..{n}.
            final String[] formatElements = displayNameFormat.split(",");
            final Object[] values = new String[formatElements.length];

            for (int n = 1; n < formatElements.length; n++) {
                final String value = connProps.getPropertyValue(formatElements[n]);
                // A missing property does not fail the derivation; it is logged and rendered as
                // "<undefined>", so "{1} on {2},instance,host" with no host gives "PROD on
                // <undefined>".
                if (value == null) {
                    log.warn("Property '" + formatElements[n] + "' is required to derive the display name for: "
                            + meName);
                    values[n] = "<undefined>";
                } else {
                    values[n] = value.trim();
                }
            }

            // No lower-casing or character replacement here, unlike ME names, because the result
            // is meant for display.
            return MessageFormat.format(formatElements[0], values);
        } catch (final Exception exception) {
            log.error("Deriving the display name for " + meName + " failed : " + exception, exception);
            return meName;
        }
    }

    /**
     * Returns a replacement connection-properties component when the host is dynamic and
     * retriesBeforeOutage is absent or below 4; returns null when nothing needs to change,
     * including when the component itself is missing.
     */
    public static MEConnectionPropertiesComponent addRetriesPropIfDynamic(final PersistentDefinition meDefn) {
        final MEConnectionPropertiesComponent meConnPropComp = (MEConnectionPropertiesComponent) meDefn
                .getComponent(ComponentType.ME_CONNECTION_PROPERTIES);
        if (meConnPropComp != null) {
            final Property dynamicHostProperty = meConnPropComp.getProperty("clusterHostIsDynamic");
            // Strings.isSame compares against "true", so only that value marks the host as
            // dynamic.
            if ((dynamicHostProperty != null) && (Strings.isSame(dynamicHostProperty.getValue(), "true"))) {
                final Property retries = meConnPropComp.getProperty("retriesBeforeOutage");
                // A retries value of "2" gives 2 < 4 and is replaced; a missing value or one read
                // as the fallback 0 is also replaced, while "6" is kept and null is returned.
                if ((retries == null) || retries.getValueAsint(0) < 4) {
                    // Works on a copy so the existing component is left untouched; only the first
                    // retriesBeforeOutage entry is removed before the value "4" is appended.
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
                    // A new component is built rather than modified in place; the caller is
                    // responsible for storing it on the definition.
                    return new MEConnectionPropertiesComponent(properties);
                }
            }
        }

        return null;
    }

    /**
     * Reason for stopping an entity: the log text plus whether the stop deletes it. Only DELETED
     * reports isMEDeleted, which makes doStop dispose both job queues and drop rules,
     * subscriptions and persisted action data.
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

    /**
     * Per-subscription connections, created lazily by ProcedureSubscriptions.findConnection and
     * keyed by execution key plus connection path so each subscribed argument set gets its own
     * connection. checkExpirations drops timed-out entries and disconnectAllConnections sets the
     * map back to null.
     */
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

    /**
     * Created lazily by getTechnologyVersionComparator without locking; two threads may each
     * create one, and the later write wins.
     */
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

    /**
     * Set when connections succeed and zeroed by outages and retries; the "Up Time" statistic is
     * only reported while it is above zero.
     */
    private long timeLastConnected;
    /**
     * Persisted alarms are read from disk only on the first successful putIntoAvailableState;
     * later connections only run deferred alarm actions.
     */
    private boolean loadedAlarms = false;
    /**
     * Set after alarms are reloaded; the next commitAndFireStateChange consumes it to decide
     * whether the front end must clear its alarms, and an unplanned outage resets it.
     */
    private boolean justReloadedAlarms = false;
    /**
     * Only reported by getUnplannedOutageReason while the entity is in UNPLANNED_OUTAGE; reset to
     * an empty string when connections succeed.
     */
    private String unplannedOutageReason;
    /**
     * True when the physical host reported by setPhysicalHost matched an existing os/windows
     * entity; it decides whether a HOSTED_BY relationship is written and whether the HOST_MISSING
     * alarm is raised or cleared.
     */
    private volatile boolean clusterHostFound;
    /**
     * Lower-cased physical host name from setPhysicalHost, replaced by the matching entity's name
     * once one is found; getHostedByName falls back to it, and an unplanned outage sets it to an
     * empty string.
     */
    private AtomicReference<String> clusterHostName = new AtomicReference<>();
    /**
     * True when the current putIntoAvailableState loaded persisted alarms; the job owner's
     * makeAvailable then also reads persisted outage alarms and reapplies persisted action data.
     */
    private boolean readNonAckPersistedAlarms;

    /**
     * Counted by retryConnection against retriesBeforeOutage; reset to zero when the entity is
     * initialised and when connections succeed.
     */
    private int connectionAttempts;

    /**
     * Receives alarm clear and delete callbacks, child action definitions and the deferred-action
     * checks run by checkExpirations.
     */
    private AlarmActionExecutor alarmActionExecutor;

    /** The auxiliary job timeout or -1 if not meant to be used for this ME */
    private long auxiliaryTimeout = -1;

    /**
     * For test entities alarms are not raised; their text is kept here instead, along with
     * failures of the quick connection test, and it is reset to null on each successful connect.
     */
    private String latestAlarmMessage;
    /**
     * Captured from the product settings each time the entity connects, so a setting change takes
     * effect at the next connect.
     */
    private boolean usingExtendedEvents = false;

    /**
     * Builds the runtime definition for AGENT/MONITORED_ENTITY/meName and wires the services, but
     * does not connect; start() queues the InitJob that does. The initial state is DISABLED with
     * severity DISABLED until initialisation commits a new one.
     */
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

        assert pDataService != null : "monitored entity cannot be initialised without the data service";
        this.dataService = pDataService;

        // MEAlarms is given this entity as its alarm owner, so alarm callbacks such as
        // alarmCleared come back here and are forwarded to the action executor.
        this.meAlarms = new MEAlarms(pEventService, this.dataService, this.ssrService, this, pAlarmPersistor);

        this.alarmActionExecutor = new AlarmActionExecutor(this, cfgStore);

        assert jobQueue != null : "monitored entity cannot be initialised without a processing queue";
        this.jobQueue = jobQueue;

        this.auxiliaryJobQueue = auxiliaryJobQueue;

        // The first state asks the front end to clear alarms; it is held in memory only and not
        // committed to the data service here.
        this.state = new State(Boolean.valueOf(true), getMonitoredEntityName(), PublishedState.DISABLED,
                Severity.DISABLED, System.currentTimeMillis());

        try {
            // Keys are lower-cased so later lookups through getPersistedProperty are
            // case-insensitive; a read failure is logged and leaves the map with whatever was read
            // before it.
            final Collection<Property> readPersistedProperties = meOwner.readPersistedProperties(meName);

            for (final Property property : readPersistedProperties) {
                this.persistentProperties.put(property.getName().toLowerCase(), property);
            }
        } catch (final IOException exception) {
            log.error(meName + " - reading persisted properties failed : " + exception, exception);
        }
    }


    /**
     * SSR applies only when both the agent-wide SSR service and this entity's definition enable
     * it.
     */
    @Override
    public boolean isSSREnabled() {
        final MonitoredEntityDefinition defn = (MonitoredEntityDefinition) getRuntimeDefinition();
        return this.ssrService.isSSREnabled() && defn.isSSREnabled();
    }


    /**
     * Test entities capture alarm text instead of raising alarms and run a short synchronous
     * connection check when they become available.
     */
    public boolean isTestME() {
        final MonitoredEntityDefinition defn = (MonitoredEntityDefinition) getRuntimeDefinition();
        return defn.isTestME();
    }


    /**
     * Health check and mobile monitoring are switched agent-wide by the Lucy service, not per
     * entity.
     */
    public boolean isHealthCheckEnabled() {
        return this.lucyService.isHealthCheckEnabled();
    }


    public boolean isMobileMonitoringEnabled() {
        return this.lucyService.isMobileMonitoringEnabled();
    }

    /**
     * Alarm lifecycle callbacks from MEAlarms are passed to the alarm action executor so
     * configured actions can react.
     */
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
        // Reads the volatile state without locking; only DISABLED counts, so DELETED and DESTROYED
        // entities are not reported as disabled.
        return this.monitoredEntityState == MonitoredEntityState.DISABLED;
    }

    /**
     * @return true if this ME is enabled.
     */
    public boolean isEnabled() {
        // Exact negation of isDisabled, so INITIALISING, outage and DESTROYED states all count as
        // enabled.
        return this.monitoredEntityState != MonitoredEntityState.DISABLED;
    }

    /**
     * Starts the monitored entity by queueing its initialisation job. Only the
     * first call has an effect.
     */
    public void start() {
        // compareAndSet lets only the first caller queue an InitJob; doStop and a disabled
        // initialisation reset the flag to false, so a later start() can queue another.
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
            // Same one-shot guard as start(), but the InitJob is given the delay before the entity
            // may begin initialising.
            queueJob(new InitJob(this.jobOwner, timeUntilCanStart), "Initialize");
        }
    }

    /**
     * @return monitoredEntityState current status of the monitored entity.
     */
    public synchronized MonitoredEntityState getMonitoredEntityState() {
        // Synchronized so readers see the status in step with the synchronized setters; other code
        // reads the volatile field directly.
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
        // The stored reason may be stale after the outage ends, so it is only exposed while the
        // state is UNPLANNED_OUTAGE.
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
        // Only states reporting isStorableState are committed and published; the others change the
        // in-memory status only.
        this.monitoredEntityState = monitoredEntityState;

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
        // Changes the status without committing or publishing a state, for transient steps such as
        // INTERNALLY_CONNECTED or TRYING_TO_RECONNECT.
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
        // Builds the published state from the current status and the given severity; the committed
        // and fired state is also stored in this.state.
        if (log.isDebug())
            log.debug(this + ".commitAndFireStateChange(" + severity + ", " + timestamp + ")");

        // clear the state on the front-end if the published state has
        // changed or if we know that we just reloaded existing alarms on the
        // back-end
        boolean clearAlarms = ((this.state == null) || (this.state.getPublishedState() != this.monitoredEntityState
                .getPublishedState()));
        // After a reload of persisted alarms, the front end is told to clear its alarms unless the
        // entity is connected, and the flag is consumed so this happens once.
        if (this.justReloadedAlarms) {
            // we will always want to clear the state on the front-end except
            // when the monitored entity is connected
            clearAlarms = (this.monitoredEntityState.getPublishedState() != PublishedState.CONNECTED);
            // resetting the flag
            this.justReloadedAlarms = false;
        }

        // clearAlarms is true whenever the published state changed, for example from OUTAGE to
        // CONNECTED, so stale front-end alarms from the old state are removed.
        final State newState = new State(Boolean.valueOf(clearAlarms), getMonitoredEntityName(),
                this.monitoredEntityState.getPublishedState(), severity, timestamp);

        // A state equal to the current one apart from its timestamp is neither committed nor
        // fired, so repeated calls with NORMAL at new times produce one event only.
        if (!newState.equalsIgnoringTimestamp(this.state)) {
            this.state = newState;

            // Commit the state to the data service:
            this.dataService.commitTransaction(new StateTransaction(this.state, meOwner.getDomain()));

            // The event carries only the state wrapped in an AlarmAndState, so listeners see
            // status changes separately from individual alarms.
            this.eventService.fireEvent(new ADKEvent(getMonitoredEntityName(), EventType.STATUS_EVENT,
                    new AlarmAndState(this.state)));
        }
    }


    /**
     * Obtains the highest overall severity of all status source MEs of this
     * ME.
     */
    private void obtainHighestRelatedSeverity() {
        // Starts from null so that, with no status-source entities or none that exist, the related
        // severity stays null and reevaluateOverallSeverity uses this entity's own severity alone.
        this.highestRelatedSeverity = null;

        for (final String hostName : getStatusSourceMEs()) {
            if (hostName != null) {
                // Source entities are looked up by name on every call; names with no running
                // entity are skipped.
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
        // Read by related entities while they compute their own overall severity; set to null
        // while connecting so the next reevaluation always publishes.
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

        // Queued rather than computed inline so the reevaluation runs on this entity's own job
        // queue; the job owner's reevaluateOverallSeverity uses the highest current alarm severity
        // as the entity's own severity.
        queueJob(new ReevaluateSeverityJob(this.jobOwner, timestamp), "relatedSeverityChanged");
    }


    @Override
    public void severityChanged(final Severity severity, final long timestamp, final boolean commitState) {
        if (log.isDebug())
            log.debug(this + ".severityChanged(" + severity + ", " + timestamp + ")");

        // Called by alarm handling with the new own severity; commitState=false updates and
        // publishes the overall severity without storing a state.
        reevaluateOverallSeverity(severity, timestamp, commitState);
    }


    public boolean isProcedureExecuted(final DefinitionPath procedurePath) {
        final Procedure procedure = getProcedure(procedurePath);
        // True only when the procedure exists and its query is defined for the current technology
        // version.
        return procedure != null && procedure.queryExistsForVersion();
    }


    /**
     * Evaluates the current published overall severity of ME and related MEs.
     * If it has changed, then publish through all the methods required.
     */
    private void reevaluateOverallSeverity(final Severity ownSeverity, final long timestamp,
            final boolean commitState) {
        // Refreshes the related severity first so the combination below uses current values from
        // the status-source entities.
        assert ownSeverity != null : "ownSeverity must not be null";
        obtainHighestRelatedSeverity();

        // Own HIGH with related NORMAL gives HIGH; own NORMAL with related HIGH gives HIGH; own
        // DISABLED always stays DISABLED so a disabled entity is never shown with a related
        // entity's severity.
        final Severity newOverallSeverity = this.highestRelatedSeverity == null || ownSeverity == Severity.DISABLED ? ownSeverity
                : Severity.max(ownSeverity, this.highestRelatedSeverity);

        if (log.isDebug())
            log.debug(this + ".reevaluateOverallSeverity(" + ownSeverity + ", " + this.highestRelatedSeverity + ", "
                    + timestamp + "): " + newOverallSeverity);

        // Only a change is committed and published, so repeated reevaluations at the same severity
        // produce no events and no further propagation.
        if (newOverallSeverity != this.overallSeverity) {
            this.overallSeverity = newOverallSeverity;
            // A DESTROYED entity never commits a new state, but sinks are still told about the
            // change below.
            if (commitState && this.monitoredEntityState != MonitoredEntityState.DESTROYED) {
                commitAndFireStateChange(this.overallSeverity, timestamp);
            }
            // Propagation stops once an entity's overall severity no longer changes, because
            // unchanged severities are not republished.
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

        if (mERelationshipsComponent != null) {
            // Each sink queues its own ReevaluateSeverityJob, so the change spreads through the
            // relationship graph job by job rather than recursively on this thread.
            for (final String meName : mERelationshipsComponent.getStatusSinkMEs()) {
                final MonitoredEntity me = this.meOwner.getMonitoredEntity(meName);
                if (me != null)
                    me.relatedSeverityChanged(timestamp);
            }
        }
    }

    public void setVersion(String version, String fullVersion)
    {
        // Records a detected technology version on the technology path and a FullVersion property,
        // persisting only when something differs; all procedures are reset afterwards.
        assert version != null : "version is a required parameter";
        if (log.isDebug()) { log.debug(this + ".setVersion(" + version + ")"); }

        TechnologyComponent technologyComponent = getTechnologyComponent();
        if (technologyComponent == null)
        {
            log.warn(this + " has no technology defined; cannot update version");
            return;
        }

        // Starts as true so an entity without an existing FullVersion property always has one
        // persisted.
        boolean fullVersionDiffers = true;
        Property fullVersionProperty = new Property("FullVersion", fullVersion);

        PropertiesComponent propertiesComponent = (PropertiesComponent) getRuntimeDefinition().getComponent(ComponentType.PROPERTIES);
        if (propertiesComponent == null)
        {
            // The new properties component is only handed to meOwner for persistence; the runtime
            // definition's properties are not replaced here.
            propertiesComponent = new PropertiesComponent(fullVersionProperty);
        }
        else
        {
            Property existingFullVersionProperty = propertiesComponent.getProperty("FullVersion");
            if (existingFullVersionProperty != null)
            {
                fullVersionDiffers = !Strings.isSame(fullVersion, existingFullVersionProperty.getValue());
            }

            propertiesComponent =
                    new PropertiesComponent(propertiesComponent, fullVersionProperty);
        }

        try
        {
            // Null means the technology path has no version segment yet.
            String existingVersion = TechnologyDefinitionType.VERSION.extractNameForTypeFromPath(technologyComponent.getPath());

            if (existingVersion == null)
            {
                // No version yet, so the version is appended as a child of the current technology
                // path, e.g. os/windows becomes os/windows/<version>.
                technologyComponent = new TechnologyComponent(new DefinitionPath(technologyComponent.getPath(), DefinitionType.TECHNOLOGY, version));
                getRuntimeDefinition().setComponent(technologyComponent);

                meOwner.persistMonitoredEntityVersion(getDefinitionPath(), technologyComponent, propertiesComponent);
            }
            else if (!existingVersion.equalsIgnoreCase(version))
            {
                // A different version replaces the last segment by building from the parent path,
                // e.g. .../11 becomes .../12; the comparison ignores case.
                technologyComponent = new TechnologyComponent(new DefinitionPath(technologyComponent.getPath().getParentPath(), DefinitionType.TECHNOLOGY, version));
                getRuntimeDefinition().setComponent(technologyComponent);

                meOwner.persistMonitoredEntityVersion(getDefinitionPath(), technologyComponent, propertiesComponent);
            }
            else if (fullVersionDiffers)
            {
                // Same version but a changed FullVersion: only the properties are persisted and
                // the technology component is left as it is.
                meOwner.persistMonitoredEntityVersion(getDefinitionPath(), technologyComponent, propertiesComponent);
            }

            // Runs in all three branches and also when nothing was persisted, so every procedure
            // is reset after any version report.
            for (Procedure procedure : procedures.values())
            {
                procedure.reset();
            }
        }
        catch (ADKException adkException)
        {
            log.error(this + " unable to set version", adkException);
        }
    }


    @Override
    public void raiseAlarm(Rule rule, Alarm alarm)
    {
        raiseAlarm(rule, alarm, false);
    }

    @Override
    public void raiseAlarm(Rule rule, Alarm alarm, boolean snoozeStateChanged)
    {
        // Assertions require the alarm's rule path to contain an entity segment and the entity to
        // be enabled.
        assert alarm.getRuleRuntimeDefnPath().containsType(DefinitionType.MONITORED_ENTITY) : "Alarm path (" + alarm.getRuleRuntimeDefnPath() + ") must contain a monitored entity type";
        assert !isDisabled() : "attempt to raise alarm for the disabled monitored entity : " + this;

        // Test entities keep only the latest alarm text and raise nothing, so a connection test
        // leaves no alarms behind.
        if (isTestME())
        {
            latestAlarmMessage = alarm.getErrorText();
            return;
        }

        // Once the entity is destroyed only MONITORED_ENTITY alarms, such as outage alarms, are
        // still raised; alarms of other types are dropped.
        if (!getMonitoredEntityState().isDestroyed() || alarm.getType() == AlarmType.MONITORED_ENTITY)
        {
            meAlarms.raise(rule, alarm, snoozeStateChanged);
        }
    }

    @Override
    public void raiseOutageAlarm(Rule rule, Alarm alarm, State state, boolean snoozeStateChanged)
    {
        assert alarm.getRuleRuntimeDefnPath().containsType(DefinitionType.MONITORED_ENTITY) : "Alarm path (" + alarm.getRuleRuntimeDefnPath() + ") must contain a monitored entity type";
        assert state.getPublishedState().isOutage() : "state must have a PublishedState that is an outage";
        assert !isDisabled() : "attempt to raise alarm for the disabled monitored entity : " + this;

        if (isTestME())
        {
            latestAlarmMessage = alarm.getErrorText();
            return;
        }

        if (!getMonitoredEntityState().isDestroyed() || alarm.getType() == AlarmType.MONITORED_ENTITY)
        {
            // Outage alarms also carry the outage state so MEAlarms can publish them together.
            meAlarms.raiseOutageAlarm(rule, alarm, state, snoozeStateChanged);
        }
    }

    /**
     * Raises the entity-level alarm of an operational rule and returns it, or null for test
     * entities and when no such rule exists; callers such as doOutageTasks read the returned
     * alarm's severity.
     */
    private Alarm raiseOperationalMEAlarm(OperationalRuleType ruleType, String errorCode, String errorText, PublishedState publishedState)
    {
        assert ruleType.getAlarmType() == AlarmType.MONITORED_ENTITY : "ruleType must have an alarm type of MONITORED_ENTITY";
        assert !isDisabled() : "attempt to raise alarm for the disabled monitored entity : " + this;

        if (isTestME())
        {
            latestAlarmMessage = errorText;
            return null;
        }

        OperationalRule operationalRule = findOperationalRule(ruleType);
        if (operationalRule != null)
        {
            Alarm alarm;
            // Raised while holding the MEAlarms monitor so the rule's raise does not interleave
            // with other alarm changes synchronized on the same object.
            synchronized (meAlarms)
            {
                alarm = operationalRule.raiseAlarm(AlarmType.MONITORED_ENTITY, null, errorCode, errorText, publishedState, highestRelatedSeverity, false, true);
            }
            return alarm;
        }
        else if (monitoredEntityState.isDestroyed())
        {
            // A destroyed entity has had its operational rules cleared by doStop, so a missing
            // rule is expected and only logged at debug level.
            if (log.isDebug()) { log.debug(this + ": Operational rule was null for rule type: " + ruleType, new Exception()); }
        }
        else
        {
            log.warn(this + ": Operational rule was null for rule type: " + ruleType, new Exception());
        }

        return null;
    }

    @Override
    public void raiseOperationalAlarm(OperationalRuleType ruleType, KeyPair keyPair, String errorCode, String errorText, Rule failingRule, boolean persistent)
    {
        assert ruleType != null : "ruleType must be specified";
        assert ruleType.getAlarmType() != AlarmType.MONITORED_ENTITY : "ruleType must not have an alarm type of MONITORED_ENTITY";
        assert !isDisabled() : "attempt to raise alarm for the disabled monitored entity : " + this;
        assert !Strings.isNullOrEmpty(errorText) : "errorText is a required argument";

        if (isTestME())
        {
            latestAlarmMessage = errorText;
            return;
        }

        OperationalRule operationalRule = findOperationalRule(ruleType);
        if (operationalRule != null)
        {
            // When the failing rule is the operational rule that would report the failure, the
            // alarm is skipped so a rule's own failure does not raise an alarm through itself
            // again.
            if (failingRule == null || failingRule != operationalRule)
            {
                // Rule-level operational alarms pass a null published state, unlike
                // raiseOperationalMEAlarm, and persistent decides whether the alarm is kept across
                // restarts.
                operationalRule.raiseAlarm(ruleType.getAlarmType(), keyPair, errorCode, errorText, null, highestRelatedSeverity, false, persistent);
            }
            else
            {
                if (log.isDebug()) { log.debug(this + ":Recursive failure - skipped raising alarm for " + operationalRule); }
            }
        }
        else
        {
            log.warn(this + ": Operational rule was null for rule type: " + ruleType, new Exception());
        }
    }

    @Override
    public void clearOperationalAlarm(OperationalRuleType ruleType, KeyPair keyPair)
    {
        assert !isDisabled() : "attempt to clear alarm for the disabled monitored entity : " + this;

        OperationalRule operationalRule = findOperationalRule(ruleType);
        if (operationalRule != null)
        {
            operationalRule.clearAlarm(keyPair);
        }
        else
        {
            // A missing rule is reported only when debug logging is on.
            if (log.isDebug()) { log.warn(this + ": Operational rule was null for rule type: " + ruleType, new Exception()); }
        }
    }

    @Override
    public void clearAlarm(DefinitionPath definitionPath, String key)
    {
        assert definitionPath.containsType(DefinitionType.MONITORED_ENTITY) : "Alarm path (" + definitionPath + ") must contain a monitored entity type";
        assert !isDisabled() : "attempt to clear alarm for the disabled monitored entity : " + this;
        // A null key is passed on by clearAlarm(DefinitionPath); here a specific key is cleared.
        meAlarms.clear(definitionPath, key);
    }

    @Override
    public Alarm getLatestAlarm(DefinitionPath pDefinitionPath, String key)
    {
        return meAlarms.getLatestAlarm(pDefinitionPath, key);
    }

    @Override
    public Alarm getAlarm(DefinitionPath pDefinitionPath, String pKey, long pTimeFirstRaised)
    {
        return meAlarms.getAlarm(pDefinitionPath, pKey, pTimeFirstRaised);
    }

    @Override
    public File getPersistedAlarmsDir()
    {
        return meOwner.getPersistedAlarmsDir();
    }

    @Override
    public void executeSQL(String sql, String key) throws ADKException
    {
        // execute the RunSQL procedure : we don't know which procedure that is, so look through the full list
        DefinitionPath definitionPath = null;
        // The RunSQL procedure is found by a case-insensitive name scan because its package is not
        // known; the first match is used.
        for (Procedure procedure : procedures.values())
        {
            if (procedure.getProcedureName().equalsIgnoreCase("RunSQL"))
            {
                definitionPath = procedure.getDefinitionPath();
                break;
            }
        }

        if (definitionPath == null)
        {
            throw new EnvironmentalException("SQL execution failed : Connection " + getMonitoredEntityDisplayName() + " cannot execute SQL");
        }

        // The SQL text goes in argument "sql" and the key in "key_value".
        Arguments arguments = Arguments.createArguments(CollectionUtils.createMap("sql", sql, "key_value", key));
        // Not persisted, not from another entity, silent on failure, no rate-based re-execution,
        // and recent results are ignored so every call runs the SQL again.
        ProcedureResult result = executeProcedure(definitionPath, arguments, 0L, Boolean.FALSE, false, Failure.IS_SILENT, RateReExecution.DISALLOWED, true);
        if (result.hasFailed())
        {
            throw new EnvironmentalException("SQL execution failed : " + result.getErrorAsLocalizedString());
        }
    }

    @Override
    public void applyAcknowledgementChange(DefinitionPath definitionPath, boolean requiresAcknowledgement)
    {
        meAlarms.applyAcknowledgementChange(definitionPath, requiresAcknowledgement);
    }

    @Override
    public void applySnoozeToAlarmsRequiringAck(DefinitionPath definitionPath, RuleSnoozeComponent ruleSnoozeComponent)
    {
        meAlarms.applySnoozeToAlarmsRequiringAck(definitionPath, ruleSnoozeComponent);
    }

    @Override
    public void applyExclusionsToAlarmsRequiringAck(DefinitionPath definitionPath, RuleExclusionsComponent ruleExclusionsComponent)
    {
        meAlarms.applyExclusionsToAlarmsRequiringAck(definitionPath, ruleExclusionsComponent);
    }

    @Override
    public boolean isMonitoredEntityAvailable()
    {
        return getMonitoredEntityState() == MonitoredEntityState.CONNECTED;
    }

    @Override
    public void clearMatchingAlarms(DefinitionPath definitionPath, Filter<Alarm> filter)
    {
        assert !isDisabled() : "attempt to clear alarms for the disabled monitored entity : " + this;
        meAlarms.clearMatchingAlarms(definitionPath, filter);
    }

    private String getPersistedProperty(String name)
    {
        // Looks up the lower-cased name, matching the keys written by the constructor and
        // persistProperty.
        Property property = persistentProperties.get(name.toLowerCase());
        if (property != null)
        {
            return property.getValue();
        }
        return null;
    }

    public void persistProperty(String name, String value)
    {
        // Keyed by the lower-cased name while the Property keeps the original spelling; meOwner is
        // told so it can write the persistent properties.
        persistentProperties.put(name.toLowerCase(), new Property(name, value));
        meOwner.havePersistentProperty(getMonitoredEntityName());
    }

    public Collection<Property> getPersistentProperties()
    {
        // Returns the live values view of the concurrent map, so later persistProperty calls are
        // visible to the caller.
        return persistentProperties.values();
    }

    @Override
    public String getTagValue(String pTagName)
    {
        TagsComponent tagsComponent = (TagsComponent) getRuntimeDefinition().getComponent(ComponentType.TAGS);
        if (tagsComponent != null)
        {
            return tagsComponent.getTagValue(pTagName);
        }
        else
        {
            // The "<name> not found" text is returned only when the entity has no tags component
            // at all; otherwise the component decides the result.
            return pTagName + " not found";
        }
    }

    /**
     * Gets a list of tags
     *
     * @return List of tags
     */
    @Override
    public Collection<? extends String> getTags()
    {
        TagsComponent tagsComponent = (TagsComponent) getRuntimeDefinition().getComponent(ComponentType.TAGS);
        // An empty list rather than null, so callers can iterate without a check.
        if (tagsComponent == null) return Collections.emptyList();

        return tagsComponent.getTags();
    }

    @Override
    public void clearAlarm(DefinitionPath definitionPath)
    {
        assert definitionPath.containsType(DefinitionType.MONITORED_ENTITY) : "Alarm path (" + definitionPath + ") must contain a monitored entity type";
        assert !isDisabled() : "attempt to clear alarm for the disabled monitored entity : " + this;
        // Passes a null key to MEAlarms for the alarm at this path.
        meAlarms.clear(definitionPath, null);
    }

    public void acknowledge(Acknowledgement acknowledgement)
    {
        // Acknowledgements are applied on the job queue so they are ordered with the entity's
        // other alarm work.
        queueJob(new AcknowledgeAlarmsJob(jobOwner, acknowledgement), "acknowledgeAlarms");
    }

    @Override
    public void applyConfiguration(Map<ComponentType, Component> components) throws ADKException
    {
        // Component types are handled in the map's iteration order; an unsupported type throws and
        // leaves later types unapplied.
        for (ComponentType componentType : components.keySet())
        {
            // A disabled entity ignores every change except ME_ENABLED, which is the only change
            // that can bring it back.
            if (isDisabled() && componentType != ComponentType.ME_ENABLED)
            {
                if (log.isDebug()) { log.debug("Ignore component change for disabled monitored entity : " + this); }
                continue;
            }

            switch(componentType)
            {
                // Clearing the cached display name forces getMonitoredEntityDisplayName to rebuild
                // it from the new connection properties.
                case ME_CONNECTION_PROPERTIES:
                    // Clear the cached display name
                    displayName = null;

                    // The connection properties have changed: restart hosted monitored entities that restart on relationship change
                    Collection<Relationship> relationships = getRelationships(RelationshipType.HOST_TO);
                    // Hosted entities are restarted only when their technology asks to be
                    // restarted by relationship changes; they are restarted before this entity.
                    for (Relationship relationship : relationships)
                    {
                        String relatedMonitoredEntityName = relationship.getMonitoredEntityName();
                        MonitoredEntity relatedMonitoredEntity = meOwner.getMonitoredEntity(relatedMonitoredEntityName);

                        if (relatedMonitoredEntity != null)
                        {
                            if (relatedMonitoredEntity.isRestartedByRelationshipChange())
                            {
                                // We must restart the hosted monitored entity since this host is changing
                                relatedMonitoredEntity.restart();
                            }
                        }
                    }

                    // Restart this monitored entity
                    restart();

                    break;

                case TECHNOLOGY:
                    // A technology change restarts the entity so packages, connections and
                    // procedures are rebuilt for the new technology.
                    restart();
                    break;

                case OUTAGES:
                    // Rebuilds the outage map and outage jobs from the updated component.
                    applyOutages();
                    break;

                case PROPERTIES:
                    // Re-execute procedures affected by the property change
                    checkForProcedureReExecution();
                    break;

                // SSR schedules follow the SSR component and the agent-wide switch.
                case SSR:
                    updateSSRProcedures();
                    break;

                case ME_ENABLED:
                    // Enabling starts the entity, disabling stops it; see applyEnabled.
                    applyEnabled();
                    break;

                case ME_RELATIONSHIPS:
                    // The host name cache is invalidated so getHostedByName recomputes it from the
                    // new relationships.
                    haveCachedHostedBy = false; // recalculate this
                    if (isRestartedByRelationshipChange())
                    {
                        restart();
                        // A restart rebuilds everything, so the break skips the severity
                        // reevaluation below.
                        break;
                    }
                    else
                    {
                        for (Procedure procedure : procedures.values())
                        {
                            // Without a restart, procedures only reload the alarms that trigger
                            // them, since the related entities may have changed.
                            procedure.reloadTriggerAlarms();
                        }
                    }

                    // Just recalculate the highest severity of related alarms
                    obtainHighestRelatedSeverityAndReEvaluate();
                    break;

                case TAGS:
                    // Nothing needs doing here
                    break;

                default:
                    // Any other component type aborts the remaining ones in this call with an
                    // IllegalArgumentException.
                    throw new IllegalArgumentException("Unsupported component type: " + componentType);
            }
        }
    }

    public void rescheduleSSRProcedures()
    {
        // The rescheduler jobs run the corresponding update*Procedures method through the job
        // owner on the job queue.
        queueJob(new SSRProcedureReschedulerJob(jobOwner), "SSR procedure rescheduler");
    }

    public void rescheduleHealthCheckProcedures()
    {
        queueJob(new HealthCheckProcedureReschedulerJob(jobOwner), "Health check procedure rescheduler");
    }

    public void rescheduleMobileMonitoringProcedures()
    {
        queueJob(new MobileMonitoringProcedureReschedulerJob(jobOwner), "Mobile monitoring procedure rescheduler");
    }

    private void updateSSRProcedures()
    {
        // Only products that use SSR have SSR procedures scheduled or removed.
        if (Product.getProduct().isUsingSSR())
        {
            // Update SSR schedules
            LongTermHistoryComponent lthComponent = (LongTermHistoryComponent) getRuntimeDefinition().getComponent(ComponentType.SSR);
            for (Procedure procedure : procedures.values())
            {
                if (procedure.isRunForSSR())
                {
                    // A procedure's SSR job is kept only when both the entity's SSR switch and the
                    // SSR component are enabled; otherwise it is removed from the queues.
                    updateSSRProcedureSchedule(procedure, isSSREnabled() && lthComponent.isEnabled());
                }
            }
        }
    }

    private void updateHealthCheckProcedures()
    {
        // Read once so every procedure in this pass sees the same switch value.
        boolean healthCheckEnabled = lucyService.isHealthCheckEnabled();
        for (Procedure procedure : procedures.values())
        {
            if (procedure.isRunForHealthCheck())
            {
                updateHealthCheckProcedureSchedule(procedure, healthCheckEnabled);
            }
        }
    }

    private void updateMobileMonitoringProcedures()
    {
        boolean mobileMonitoringEnabled = lucyService.isMobileMonitoringEnabled();
        for (Procedure procedure : procedures.values())
        {
            if (procedure.isRunForMobileMonitoring())
            {
                updateMobileMonitoringProcedureSchedule(procedure, mobileMonitoringEnabled);
            }
        }
    }

    /**
     * Queues one immediate SSR run for each SSR procedure whose name matches case-insensitively; a
     * null or empty name matches all of them. Returns true if at least one job was queued.
     */
    public boolean doImediateSSRExecutions(String procedureName)
    {
        if (log.isDebug()) { log.debug(this + ".doImmediateSSRProcedureExecutions(" + procedureName + ")"); }
        // Disabled SSR returns false before the product check, so nothing is queued.
        if (!isSSREnabled())
        {
            return false;
        }

        boolean success = false;
        if (Product.getProduct().isUsingSSR())
        {
            // Queue immediate executions of the matching SSR procedures
            for (Procedure procedure : procedures.values())
            {
                if (procedure.isRunForSSR() && (Strings.isNullOrEmpty(procedureName) || procedureName.equalsIgnoreCase(procedure.getProcedureName())))
                {
                    queueJob(new SSRImmediateProcedureJob(jobOwner, procedure), "SSR immediate procedure");
                    success = true;
                }
            }
        }

        return success;
    }

    private void checkForProcedureReExecution()
    {
        // Property-driven re-execution only applies while connected; on the next connect
        // putIntoInitialisingState records a fresh baseline instead.
        if (getMonitoredEntityState() != MonitoredEntityState.CONNECTED) return;

        PropertiesComponent propertiesComponent = (PropertiesComponent) getRuntimeDefinition().getComponent(ComponentType.PROPERTIES);
        // The cached component from the previous check is the baseline, and the current component
        // becomes the baseline for the next check.
        checkForProcedureReExecution(oldPropertiesComponent, propertiesComponent);
        oldPropertiesComponent = propertiesComponent;

        DefinitionProvider templateDefinition = getTemplateDefinition();
        if (templateDefinition != null)
        {
            PropertiesComponent templatePropertiesComponent = (PropertiesComponent) templateDefinition.getComponent(ComponentType.PROPERTIES);
            // The template properties are only compared when they are a different object from the
            // entity's own properties, so the same change is not handled twice.
            if (templatePropertiesComponent != propertiesComponent)
            {
                checkForProcedureReExecution(oldTemplatePropertiesComponent, templatePropertiesComponent);
                oldTemplatePropertiesComponent = templatePropertiesComponent;
            }
        }
    }

	/**
	 * Examine the old and new PropertiesComponents. Reschedule or spawn the procedures that require re-execution
	 * because of properties that differ between the two components.
	 */
	private void checkForProcedureReExecution(final PropertiesComponent pOldPropertiesComponent,
							final PropertiesComponent pPropertiesComponent) {
		// Null components are replaced by empty ones so an added or removed component compares as
		// a component with no properties.
		PropertiesComponent oldPropertiesComponent = pOldPropertiesComponent;
		if (oldPropertiesComponent == null) {
			oldPropertiesComponent = new PropertiesComponent();
		}
		PropertiesComponent propertiesComponent = pPropertiesComponent;
		if (propertiesComponent == null) {
			propertiesComponent = new PropertiesComponent();
		}
		// Only procedures that depend on at least one changed property name are re-executed.
		final List<String> namesOfDifferingProperties = oldPropertiesComponent.findNamesOfDifferingProperties(propertiesComponent);
		if (namesOfDifferingProperties.size() == 0) {
			//no changes
			return;
		}

		// apply changes
		final List<Procedure> reexecuteList = new ArrayList<Procedure>();
		for (final Procedure procedure : procedures.values()) {
			// Each procedure decides from the changed names whether its results depend on them.
			if (procedure.requiresReExecution(namesOfDifferingProperties)) {
				reexecuteList.add(procedure);
			}
		}

		if (reexecuteList.size() == 0) {
			//no changes
			return;
		}

		// Higher re-execution priority runs first, so the most important procedures refresh before
		// the rest.
		Collections.sort(reexecuteList, ORDER_BY_RE_EXECUTE_PRIORITY);

		//Execute procedures. Ensure we handle procedures with higher re-execute priorities first
		for (final Procedure procedure : reexecuteList) {
			final DefinitionPath procedureDefinitionPath = procedure.getDefinitionPath();

			// Find queued jobs that would execute the procedure and reschedule them.
			// If there are no such jobs then schedule execution now.
			final List<Job> matchingJobs = findMatchingJobs(new JobFilter() {
				// Exact class checks are used, so subclasses of these four job types are not
				// matched.
				@Override
				public boolean matches(final Job pJob) {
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
				// A fresh run is spawned only when nothing is queued, the procedure is not a
				// background procedure and its name is not SQLAnalysis; background procedures
				// without a queued job are left to their schedules.
				spawnProcedure(procedure, 0);
			}

			// Queued jobs for the procedure are moved to run now, so existing schedules are reused
			// instead of duplicated.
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
	 * Searches queued jobs only, in both the main and the auxiliary queue; running jobs are not
	 * included.
	 */
	private List<Job> findMatchingJobs(final JobFilter filter) {
		final List<Job> matchingJobs = new ArrayList<Job>();
		matchingJobs.addAll(jobQueue.findMatchingJobs(filter));
		matchingJobs.addAll(auxiliaryJobQueue.findMatchingJobs(filter));
		return matchingJobs;
	}

	/**
	 * Same as findMatchingJobs but also returns jobs that are currently running.
	 */
	private List<Job> findMatchingJobsIncludingActive(final JobFilter filter) {
		final List<Job> matchingJobs = new ArrayList<Job>();
		matchingJobs.addAll(jobQueue.findMatchingJobsIncludingActive(filter));
		matchingJobs.addAll(auxiliaryJobQueue.findMatchingJobsIncludingActive(filter));
		return matchingJobs;
	}


	private void applyEnabled() {
		// Reads the enabled switch from the runtime definition after the configuration change was
		// applied.
		final MEEnabledComponent meEnabledComponent = (MEEnabledComponent) getRuntimeDefinition().getComponent(
																							ComponentType.ME_ENABLED);
		assert meEnabledComponent != null: toDebugString() + "MEEnabledComponent was not defined";
		if (meEnabledComponent.isEnabled()) {
			// The status leaves DISABLED first so start() and the InitJob do not treat the entity
			// as disabled; start() does nothing if the entity is already started.
			setMonitoredEntityStateOnly(MonitoredEntityState.INITIALISING);
			start();
		} else {
			// doStop already commits the DISABLED state; the status is set again afterwards so it
			// stays DISABLED once the stop finishes.
			doStop(MEStopType.DISABLED, true);
			setMonitoredEntityStateOnly(MonitoredEntityState.DISABLED);
		}
	}

	private void applyOutages() {
		// The outage map is rebuilt first, then every queued OutageJob is removed so only the
		// updated outages are scheduled.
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
		// Order matters: the disabled check comes first because scheduledPlannedOutageAndIsActive
		// has side effects. An entity still in PLANNED_OUTAGE whose outages no longer cover the
		// current time is re-initialised.
		if (!isDisabled() && !scheduledPlannedOutageAndIsActive()
		        && getMonitoredEntityState() == MonitoredEntityState.PLANNED_OUTAGE) {
			queueJob(new InitJob(jobOwner), "initialise");
		}
	}

	// Check if we have a scheduled outage
	private boolean scheduledPlannedOutageAndIsActive() {
		// Looks only at the next outage from the component; a later outage is scheduled once this
		// one has been handled.
		final OutagesComponent outages = (OutagesComponent) getRuntimeDefinition().getComponent(ComponentType.OUTAGES);
		if (outages != null) {
			final Outage nextOutage = outages.getNextOutage();
			if (nextOutage != null) {
				// Check if we are potentially still in an outage
				if (nextOutage.isActive(System.currentTimeMillis())) {
					// An outage that covers the current time puts the entity into planned outage
					// at once and reports true.
					putIntoPlannedOutageState(nextOutage);
					return true;
				} else {
					// An outage that has not started yet is scheduled through an OutageJob, and
					// false is returned so callers continue as normal.
					queueJob(new OutageJob(jobOwner, nextOutage), "outage");
				}
			}
		}
		return false;
	}

	/**
	 * Removes queued jobs whose exact class is in the list; StopJob is never removed, even when
	 * listed, so a pending stop always runs.
	 */
	private void removeJobsOfTypes(final Class<?>... jobTypesToRemoveFromQueue) {
		assert jobTypesToRemoveFromQueue != null: "jobTypesToRemoveFromQueue must be non-null";
		removeMatchingJobs(new RemovalJobFilter() {
			@Override
			public boolean matches(final Job pJob) {
				final Class<? extends Job> jobType = pJob.getClass();
				for (final Class<?> jobTypeToRemove: jobTypesToRemoveFromQueue) {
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
		// Returns the combined count from both queues; the two queues are called with different
		// flag values.
		int removed = jobQueue.removeMatchingJobs(filter, false);
		removed += auxiliaryJobQueue.removeMatchingJobs(filter, true);
		return removed;
	}

	/**
	 * Each job decides through isCancelledByOutage whether it should go when the entity becomes
	 * unavailable.
	 */
	private void removeJobsCancelledByOutage() {
		this.removeMatchingJobs(new RemovalJobFilter() {
			@Override
			public boolean matches(final Job pJob) {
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

	/**
	 * Used when the entity is stopped but not deleted; jobs that should survive disablement stay
	 * queued.
	 */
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

	/**
	 * Serialized as "ConnectionName" when toJSON writes this object through Jackson.
	 */
	@Override
	@JsonProperty("ConnectionName")
	public String getMonitoredEntityName() {
		return getRuntimeDefinition().getName();
	}

	@Override
	public String resolveFileVersion(final String packageName, final String fileName) throws FileNotFoundException {
		// The package directory is built lazily under the configuration directory's Package folder
		// with a backslash separator and then reused by both resolve methods.
		if (packageDir == null) {
			packageDir = new File(FileUtils.getConfigurationDirectory().getAbsolutePath() + "\\Package\\" + packageName);
		}
		// The technology path lets the owner choose the file matching this entity's technology.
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
			// Null when no technology component is defined.
			return technologyComponent.getVersionName();
		} else {
			return null;
		}
	}


	/**
	 * Marks this monitored entity as destroyed.
	 */
	public void markAsDestroyed() {
		// Commits DESTROYED with severity DISABLED, which also makes raiseAlarm drop alarms other
		// than entity-level ones.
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
		// Running jobs in both queues are cancelled first; the StopJob is only queued, and the
		// real stop happens when it runs doStop.
		try {
			// cancel the currently running jobs in both queues
			jobQueue.cancelActiveJobs();
			auxiliaryJobQueue.cancelActiveJobs();
			// this just gets added to the queue, the actual stop happens when the job runs
			jobQueue.add(new StopJob(jobOwner, meStopType, sendMessage));
		} catch (final QueueFullException e) {
			// discard queued jobs so the stop can be queued
			jobQueue.clear("queue full while stopping ME");
			// When the main queue is full, all queued jobs of both queues are discarded so that
			// the StopJob can be added.
			auxiliaryJobQueue.clear("queue full while stopping ME");

			jobQueue.add(new StopJob(jobOwner, meStopType, sendMessage));
		}
	}

	public boolean isAgentME() {
		// The agent itself is modelled as an entity named "_agent", compared case-insensitively.
		return getMonitoredEntityName().equalsIgnoreCase("_agent");
	}

	public boolean isDynamicHost() {
		// Only the exact value "true" marks the host as dynamic.
		final String dynamicHost = getProperty("clusterHostIsDynamic");
		return Strings.isSame(dynamicHost, "true");
	}

	@Override
	public void propagateComponentChanges(final ComponentTransaction componentTransaction) throws ADKException {
		if (log.isDebug()) {
            log.debug(toDebugString() + ": propagateComponentChanges(" + componentTransaction + ")");
        }
		// The transaction is applied later on the job queue so it is ordered with other work.
		queueJob(new UpdateConfigJob(jobOwner, componentTransaction), "Config update");
	}

	private void updateConfig(final ComponentTransaction componentTransaction) {
		if (log.isDebug()) {
			log.debug(toDebugString() + ".doConfigUpdate(" + componentTransaction + ")");
		}
		try {
			// Updating the runtime definition is what applies the changed component types;
			// failures are logged and not rethrown.
			getRuntimeDefinition().updateTypes(componentTransaction);
		} catch (final ADKException adkException) {
			log.error("Failed to update " + MonitoredEntity.class.getSimpleName() + ": " + getMonitoredEntityName(), adkException);
		}
	}

	private void doAddChild(final Definition childDefinition, final DefinitionPath childPath) {
		try {
			switch (childPath.getDefinitionType()) {
				case CONNECTION:
					// A connection change needs a full restart to rebuild connections, except
					// during a planned outage, where initialisation after the outage rebuilds
					// them.
					if (getMonitoredEntityState() != MonitoredEntityState.PLANNED_OUTAGE) {
						doRestart();
					}
					break;

				case PROCEDURE:
					// Procedures and rules are added in place without a restart.
					doAddProcedure(childDefinition, childPath);
					break;

				case RULE:
					doAddRule(childDefinition, childPath);
					break;

				case ACTION:
					// Action definitions go to the alarm action executor.
					alarmActionExecutor.addAction(childDefinition);
					break;

				default:
					// Any other child type is logged and ignored.
					log.error("Unable to update" + " " + childPath + " for " + MonitoredEntity.class.getSimpleName() + ": " +  getMonitoredEntityName());
			}
		} catch (final ADKException adkException) {
			log.error("Failed to update " + MonitoredEntity.class.getSimpleName() + " " + getMonitoredEntityName() + " child " +  childPath, adkException);
		}
	}

	private void setOrUpdateResumeUntilToAllPlannedOutageAndResumeCurrentME() {
		// Only valid from PLANNED_OUTAGE; resuming moves every outage's resumeUntil to the end of
		// the current outage and then re-initialises the entity.
		assert monitoredEntityState == MonitoredEntityState.PLANNED_OUTAGE : "attempt to resume monitoring for the monitored entity:" + this
																				+ " that is not in planned outage state";

		final OutagesComponent outagesComponent =
				(OutagesComponent) getRuntimeDefinition().getComponent(ComponentType.OUTAGES);
		if (outagesComponent != null) {
			final Outage nextOutage = outagesComponent.getNextOutage();
			// Without a next outage there is nothing to resume from and the method returns before
			// re-initialising.
			if (nextOutage == null) {
				return;
			}
			// we are here while getting out from outage
			long remainder = nextOutage.getDurationRemainder();
			if (remainder > 0) {
				// The remaining outage time is added to the current time in milliseconds: with
				// 3600000 left at time T, every outage gets resumeUntil T+3600000.
				long resumeUntil = System.currentTimeMillis() + remainder;
				for (final Outage outage : outagesComponent.getOutages()) {
				    outage.setResumeUntil(resumeUntil);
				}
				// The updated outages are stored in the persistent definition so the resume
				// survives restarts; a failure is logged and resumption continues.
				PersistentDefinition meDefinition = getDefinitionProvider();
				try {
					meDefinition.setComponent(outagesComponent);
					getConfigurationStore().updateDefinition(meDefinition);
				} catch (ADKException exception) {
					log.error("Error set up attribute resumeUntil to outages." + exception, exception);
				}
			}
		}
		// Pending StartJobs, which would end the outage after the full remainder, are removed so
		// only the InitJob below restarts monitoring.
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
					// A restart rebuilds connections from the changed definition unless the entity
					// is in a planned outage.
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
					// A failed action update is logged without the exception and the switch
					// continues.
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
					// A deleted connection also needs a restart so the connection map is rebuilt.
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

		// The latest cached result is delivered at once so the new subscriber sees data before the
		// next execution.
		final ProcedureResult latestResult = getLatestProcedureResult(procedureSubscription.getProcedureExecutionKey());
		if (latestResult != null) {
			procedureSubscription.handleProcedureResult(procedureSubscription.getDefinitionPath(), latestResult, null, null);
		}
		// A subscriber that disconnected while handling that result is not registered.
		if (!procedureSubscription.isDisconnected()) {
			queueJob(new SubscribeJob(jobOwner, procedureSubscription), "subscription");
		}
	}

    private void doSubscribe( ProcedureSubscription procedureSubscription ) {
        if ( log.isDebug() ) {
            log.debug( toDebugString() + ".doSubscribe(" + procedureSubscription + ")" );
        }
        // Subscriptions are keyed by the exact path given, which must already contain the entity
        // segment.
        Procedure procedure = procedures.get( procedureSubscription.getDefinitionPath() );
        if ( procedure == null ) {
            log.error( "Subscription error; procedure " + procedureSubscription.getDefinitionPath() + " not found" );
            return;
        }
        // If not connected then feed back an empty result so that the subscriber knows the current state
        if ( getMonitoredEntityState() != MonitoredEntityState.CONNECTED ) {
            // The empty result carries the exit status of the current entity state, for example an
            // outage status, and registration then continues.
            procedureSubscription.handleProcedureResult(
                    procedure.getDefinitionPath(), createEmptyProcedureResult( procedure ), null, null );
        }
        else {
            // don't allow subscriptions to be made to procedures that are disabled.
            if ( procedure.isDisabledByOnErrorAction() ) {
                // Subscriptions are refused only when the entity is connected and the procedure
                // was disabled by its on-error action.
                log.debug( procedure + " is disabled by on error action; subscriptions not allowed" );
                return;
            }
        }
        // All subscriptions with the same execution key share one ProcedureSubscriptions and so
        // one procedure job.
        ProcedureSubscriptions procedureSubscriptions =
                procedureSubscriptionsMap.get( procedureSubscription.getProcedureExecutionKey() );
        if ( procedureSubscriptions == null ) {
            if ( log.isDebug() ) {
                log.debug( toDebugString() + ".doSubscribe(" + procedureSubscription + ") - create new ProcedureSubscriptions" );
            }
            procedureSubscriptions = new ProcedureSubscriptions( procedureSubscription, procedure );
            procedureSubscriptionsMap.put( procedureSubscription.getProcedureExecutionKey(), procedureSubscriptions );
            // The first subscription only gets a job when the entity is enabled, not destroyed and
            // not in an outage; otherwise putIntoAvailableState creates it on the next connect.
            if ( !isDisabled() && !getMonitoredEntityState().isDestroyed() && !getMonitoredEntityState()
                    .inOutage() ) {
                findOrCreateJobForSubscriptions( procedure, procedureSubscriptions );
            }
        }
        else {
            if ( log.isDebug() ) {
                log.debug( toDebugString() + ".doSubscribe(" + procedureSubscription + ") - found existing ProcedureSubscriptions" );
            }
            // if not available queue up subscription so that when we get back to available
            // then the subscription will be taken care of
            if ( getMonitoredEntityState() == MonitoredEntityState.CONNECTED ) {
                // Running jobs count too, so an execution in progress is reused rather than
                // duplicated.
                NonInteractiveProcedureJob job = findJobForSubscriptions( procedureSubscriptions );
                if ( job == null ) {
                    if ( log.isDebug() ) {
                        log.debug( toDebugString() + ".doSubscribe(" + procedureSubscription +
                                ") - created new Job for first subscription " + job );
                    }
                    // With no job present, the subscription is recorded and a job is queued only
                    // when the procedure allows rescheduling for subscriptions.
                    procedureSubscriptions.addSubscription( procedureSubscription );
                    if ( procedure.isRescheduledDueToSubscription() ) {
                        procedureSubscriptions.createAndQueueProcedureJob();
                    }
                    else if ( log.isDebug() ) {
                        log.debug( toDebugString() + ".doSubscribe(" + procedureSubscription + ") - procedure too heavy to start" );
                    }
                }
                else {
                    // we may either be able to reschedule
                    long oldExecutionInterval = job.timeUntilNextExecution();
                    // The job's time until its next execution is read before and after adding the
                    // subscriber; only a change leads to a reschedule, and only for a job that is
                    // neither running nor cancelled.
                    procedureSubscriptions.addSubscription( procedureSubscription );
                    if ( procedure.isRescheduledDueToSubscription() ) {
                        long newInterval = job.timeUntilNextExecution();
                        if ( oldExecutionInterval == newInterval ) {
                            if ( log.isDebug() ) {
                                log.debug( toDebugString() + ".doSubscribe(" + procedureSubscription +
                                        ") - Job already has required interval " + newInterval + " " + job );
                            }
                        }
                        else {
                            if ( log.isDebug() ) {
                                log.debug( toDebugString() + ".doSubscribe(" + procedureSubscription +
                                        ") - reschedule Job with interval " + newInterval + " " + job );
                            }
                            if ( !job.isRunning() && !job.isCancelled() ) {
                                job.reschedule();
                            }
                        }
                    }
                    else if ( log.isDebug() ) {
                        log.debug( toDebugString() + ".doSubscribe(" + procedureSubscription +
                                ") - job is too heavy to reschedule" + job );
                    }
                }
            }
            else // queue up until it becomes available
            {
                if ( log.isDebug() ) {
                    log.debug( toDebugString() + ".doSubscribe(" + procedureSubscription + ") - ME not available" );
                }
                // While the entity is unavailable the subscription is only recorded;
                // putIntoAvailableState creates its job on the next connect.
                procedureSubscriptions.addSubscription( procedureSubscription );
            }
        }
    }

    private void findOrCreateJobForSubscriptions( Procedure pProcedure, ProcedureSubscriptions procedureSubscriptions ) {
        // Called with null from putIntoAvailableState, in which case the procedure is looked up
        // from the subscriptions' path and a missing one ends the call.
        Procedure procedure = pProcedure;
        if ( procedure == null ) {
            procedure = getProcedure( procedureSubscriptions.getDefinitionPath() );
            if ( procedure == null ) { return; }
        }

        // procedures that may be rescheduled reuse an existing job or get a new one
        if ( procedure.isRescheduledDueToSubscription() ) {
            // Reuses a queued or running job for the same key, moving a waiting one to its new
            // schedule, or queues a new one.
            NonInteractiveProcedureJob job = findJobForSubscriptions( procedureSubscriptions );
            if ( job == null ) {
                if ( log.isDebug() ) {
                    log.debug( toDebugString() + ".doSubscribe(" + procedureSubscriptions +
                            ") - created new Job for subsequent subscription" );
                }
                job = procedureSubscriptions.createAndQueueProcedureJob();
            }
            else {
                if ( !job.isRunning() && !job.isCancelled() ) {
                    job.reschedule();
                }
                if ( log.isDebug() ) {
                    log.debug( toDebugString() + ".findJobForSubscriptions(" + procedureSubscriptions +
                            ") - rescheduled Job for subsequent subscription" );
                }
            }
        }
        else {
            if ( log.isDebug() ) {
                log.debug( toDebugString() + ".doSubscribe(" + procedureSubscriptions + ") - heavy procedure cannot be rescheduled" );
            }
            // We can't reschedule heavy procedures therefore prepare the feedback of the current/latest status
            ProcedureResult procedureResult = getLatestProcedureResult( procedureSubscriptions.getProcedureExecutionKey() );
            // If not currently available then build a new report otherwise return status that we have cached.
            if ( procedureResult == null ) {
                // Without a cached result an empty placeholder result with a zero time is sent, so
                // subscribers still receive something for a procedure that is not rescheduled for
                // them.
                procedureResult = new ProcedureResult( procedure, 0L );
            }
            // Heavy procedures are not executed for subscribers; they receive the latest result
            // with the subscription arguments.
            procedureSubscriptions.handleProcedureResult( procedureSubscriptions.getDefinitionPath(), procedureResult,
                    procedureSubscriptions.getProcedureExecutionKey().getArguments(), procedure );
        }
    }

    private NonInteractiveProcedureJob findJobForSubscriptions( ProcedureSubscriptions procedureSubscriptions ) {
        final ProcedureExecutionKey procedureExecutionKey = procedureSubscriptions.getProcedureExecutionKey();
        // Cancelled jobs are ignored so a cancelled job is never returned for reuse.
        List<Job> matchingJobs = findMatchingJobsIncludingActive( new JobFilter() {
            public boolean matches( Job job ) {
                return !job.isCancelled() && NonInteractiveProcedureJob.isProcedureJobWithKey( job, procedureExecutionKey );
            }
        } );
        if ( matchingJobs.isEmpty() ) { return null; }
        // More than one live job per key is logged as an error; the first one found is returned.
        if ( matchingJobs.size() > 1 ) {
            log.error( this + " found more than one NonInteractiveProcedureJob with key " +
                    procedureSubscriptions.getProcedureExecutionKey() );
        }
        return (NonInteractiveProcedureJob) matchingJobs.get( 0 );
    }

    // Writes a stopped result for the procedure and returns it
    private ProcedureResult writeStoppedRecord( Procedure procedure, Arguments arguments, long timeStamp, String reason ) {
        // Builds the stopped result from the procedure and stores it through the data service,
        // which handles the result like any other.
        ProcedureResult stoppedResult = procedure.createStoppedResult( arguments, timeStamp, reason );
        dataService.handleProcedureResult( procedure.getDefinitionPath(), stoppedResult, arguments, procedure );
        return stoppedResult;
    }

    public void procedureStopped( DefinitionPath pProcedurePath, final Arguments arguments,
                                  long timeStamp, String reason ) {
        // Callers may pass a path without the entity segment; it is added so it matches job and
        // procedure keys.
        DefinitionPath procedurePath = toPathWithME( pProcedurePath );
        final DefinitionPath procedurePathFinal = procedurePath;

        // If we can't find a running job for this data then we will write a stopped record to the SSR
        List<Job> procedureJobs = findMatchingJobs( new JobFilter() {
            public boolean matches( Job job ) {
                return job instanceof NonInteractiveProcedureJob && ((NonInteractiveProcedureJob) job).getDefinitionPath()
                        .equals( procedurePathFinal ) && ((NonInteractiveProcedureJob) job).getArguments()
                        .equals( arguments );
            }
        } );
        if ( procedureJobs.isEmpty() ) {
            Procedure procedure = procedures.get( procedurePath );
            if ( procedure != null ) {
                writeStoppedRecord( procedure, arguments, timeStamp, reason );
            }
        }
    }

    private ProcedureSubscriptions findProcedureSubscriptions( ProcedureExecutionKey procedureSubscriptionKey ) {
        return procedureSubscriptionsMap.get( procedureSubscriptionKey );
    }

    // Called when we want to turn off a particular subscription collection
    public void unsubscribe( final ProcedureSubscription procedureSubscription ) {
        if ( log.isDebug() ) {
            log.debug( toDebugString() + ".unsubscribe(" + procedureSubscription + ")" );
        }
        assert procedureSubscription.getDefinitionPath()
                .containsType( DefinitionType.MONITORED_ENTITY ) : "Procedure subscription path (" +
                procedureSubscription.getDefinitionPath() + ") must contain a monitored entity type";

        // A destroyed entity has nothing to unsubscribe from, so the call is ignored.
        if ( !getMonitoredEntityState().isDestroyed() ) {
            // remove all SubscribeJobs for this subscription
            int removedJobCount = removeMatchingJobs( new RemovalJobFilter() {
                // A SubscribeJob for this subscription that has not run yet is removed, which
                // cancels the subscription before it was made.
                public boolean matches( Job job ) {
                    boolean matches = job instanceof SubscribeJob && ((SubscribeJob) job)
                            .isForProcedureSubscription( procedureSubscription );
                    if ( log.isDebug() && matches ) {
                        log.debug( MonitoredEntity.this.toDebugString() + ".unsubscribe() - removed job " + job );
                    }
                    return matches;
                }

                public String getRemovalReason() {
                    return "unsubscribed";
                }
            } );
            // Only when no pending SubscribeJob was removed is the subscription already
            // registered, so an UnsubscribeJob is queued to remove it.
            if ( removedJobCount == 0 ) {
                queueJob( new UnsubscribeJob( jobOwner, procedureSubscription ), "unsubscribe" );
            }
        }
    }

    private void doUnsubscribe( ProcedureSubscription procedureSubscription ) {
        if ( log.isDebug() ) {
            log.debug( toDebugString() + ".doUnsubscribe(" + procedureSubscription + ")" );
        }
        ProcedureSubscriptions procedureSubscriptions =
                procedureSubscriptionsMap.get( procedureSubscription.getProcedureExecutionKey() );
        if ( procedureSubscriptions == null ) {
            if ( log.isDebug() ) {
                log.debug( toDebugString() + ".doUnsubscribe(" + procedureSubscription + ") - no subscriptions found" );
            }
            return;
        }
        // The job is found before removal so it can still be adjusted after the subscription has
        // gone.
        NonInteractiveProcedureJob job = findJobForSubscriptions( procedureSubscriptions );
        // The entry for the key is dropped once its last subscriber is removed.
        if ( procedureSubscriptions.removeSubscription( procedureSubscription ) ) {
            procedureSubscriptionsMap.remove( procedureSubscription.getProcedureExecutionKey() );
            if ( log.isDebug() ) {
                log.debug( toDebugString() + ".doUnsubscribe(" + procedureSubscription + ") - removed last subscription from " + job );
            }
        }
        if ( log.isDebug() ) {
            log.debug( toDebugString() + ".doUnsubscribe(" + procedureSubscription + ") - reschedule job " + job );
        }
        // Job adjustments only happen while connected; in other states the jobs have been removed
        // by the outage handling.
        if ( getMonitoredEntityState() == MonitoredEntityState.CONNECTED ) {
            if ( job != null ) {
                Procedure procedure = getProcedure( procedureSubscription.getDefinitionPath() );
                if ( procedure.isRescheduledDueToSubscription() ) {
                    // The procedure's default arguments are compared with the job's, with defaults
                    // applied on both sides.
                    Arguments procedureArguments = Arguments.createArguments( procedure.getArguments(), true );
                    procedureArguments = procedureArguments.toArgumentsWithDefaults( procedure );
                    Arguments jobArguments = job.getArguments().toArgumentsWithDefaults( procedure );
                    // A running job is left alone; it will be handled when it reschedules itself.
                    if ( job.isRunning() ) {
                        if ( log.isDebug() ) {
                            log.debug( toDebugString() + ".doUnsubscribe(" + procedureSubscription + ") - job still running " + job );
                        }
                    }
                    else if ( jobArguments.equals( procedureArguments ) ) {
                        // Equal arguments mean the job also serves the procedure's regular
                        // schedule, so it is moved back to it rather than cancelled.
                        job.reschedule();
                    }
                    else // arguments have changed therefore cancel the job
                    {
                        // Different arguments mean the job exists only for subscriptions with
                        // those arguments, so it is cancelled.
                        job.cancelWithReason( "unsubscribed" );
                    }
                }
            }
        }
    }

    private void doAddProcedure( Definition procedureDefinition, DefinitionPath procedurePath )
            throws ADKException {
        if ( log.isDebug() ) {
            log.debug( toDebugString() + ".doAddProcedure(" + procedurePath + ")" );
        }
        // The new procedure is keyed by the entity-qualified path like all others.
        DefinitionPath meRelativePath = toPathWithME( procedurePath );
        Procedure procedure = new Procedure(
                new ProcedureDefinition( getDefinitionProvider(), meRelativePath ), this,
                getRuntimeDefinition().getDefinitionProvider() );
        putProcedure( procedure );

        // A background procedure added while connected is queued at once; otherwise it is
        // scheduled on the next connect.
        if ( getMonitoredEntityState() == MonitoredEntityState.CONNECTED ) {
            if ( procedure.isRunInBackground() ) {
                queueJob( new NonInteractiveProcedureJob( jobOwner, procedure,
                        Boolean.TRUE ), getMonitoredEntityName() );
                if ( log.isDebug() ) {
                    log.debug( toDebugString() + ".doAddProcedure(" + procedure + ") - queued" );
                }
            }
            else {
                if ( log.isDebug() ) {
                    log.debug( toDebugString() + ".doAddProcedure(" + procedure + ") - not background job" );
                }
            }
        }
    }

    private void saveResultToSSR( ProcedureResult procedureResult, Procedure procedure, Arguments pArguments,
                                  boolean updateProcedureHistory ) {
        // Failed results are never written to SSR, and nothing happens when SSR is not available.
        if ( procedureResult != null && ssrService != null ) {

            if ( procedureResult.hasFailed() ) {
                return;
            }

            ssrService.addFacts( procedureResult.toFacts() );
            // With updateProcedureHistory false only the current state is sent to SSR and the
            // local history is not touched.
            if ( !updateProcedureHistory ) { return; } // only persist the 'current state' to the SSR
            saveResultToHistory( procedureResult, procedure, pArguments );
        }
    }

    private void saveResultToHealthCheck( ProcedureResult procedureResult, Procedure procedure, Arguments arguments,
                                          boolean saveToHistory ) {
        if ( procedureResult != null && lucyService != null ) {
            if ( procedureResult.hasFailed() ) {
                return;
            }

            // The health-check component names the collection the result belongs to.
            LucyProcedureComponent procedureLucyComponent =
                    (LucyProcedureComponent) procedure.getRuntimeDefinition().getComponent(
                            ComponentType.LUCY_PROCEDURE );
            assert procedureLucyComponent != null : "Lucy component is missing";
            // When the collector writes its own XML, the result is not added again through the
            // Lucy service.
            if ( !procedureLucyComponent.isCollectorWritingXML() ) {
                lucyService.addProcedureResultToHealthCheck( procedureResult, procedureLucyComponent
                        .getCollectionName() );
            }
            // History is updated unless the procedure's retention mode is NEVER.
            if ( procedure.getDataRetentionMode() != Procedure.DataRetentionMode.NEVER ) {
                saveResultToHistory( procedureResult, procedure, arguments );
            }
        }
    }

    private void saveResultToMobileMonitoring( final ProcedureResult procedureResult, final Procedure procedure,
                                               final Arguments arguments, final boolean saveToHistory ) {

        if ( null != procedureResult && null != lucyService ) {
            // Failed results are not forwarded to mobile monitoring.
            if ( procedureResult.hasFailed() ) { return; }

            lucyService.addProcedureResultToMobileMonitoring( procedureResult, procedure );

            // History is only written when the caller asks for it.
            if ( saveToHistory ) {
                saveResultToHistory( procedureResult, procedure, arguments );
            }
        }
    }

    private boolean savedToPlayback( Procedure procedure, ProcedureResult procedureResult,
                                     ProcedureExecutionKey procedureExecutionKey ) {
        boolean persistNow;
        // With no earlier record the last time is 0, so the first result for a key is persisted.
        Long lastTimeDataWasPersisted = procedurePlaybackTimes.get( procedureExecutionKey );
        if ( lastTimeDataWasPersisted == null ) {
            lastTimeDataWasPersisted = 0L;
        }

        // The 1000 added to the elapsed time lets results arriving slightly early still count:
        // last 10000, finish 69500 and minimum period 60000 give 69500 - 10000 + 1000 = 60500 >=
        // 60000, so it persists.
        persistNow = procedureResult.getFinishTime() - lastTimeDataWasPersisted + 1000L >= procedure
                .getMinimumPersistencePeriod();
        if ( !persistNow ) {
            // Even inside the minimum period a result is persisted when its exit status differs
            // from the latest cached one, so status changes are never lost.
            ProcedureResult latestProcedureResult = getLatestProcedureResult( procedureExecutionKey );
            // persist anyway when the exit status has changed since the latest result
            if ( latestProcedureResult != null
                    && latestProcedureResult.getExitStatus() != procedureResult.getExitStatus() ) {
                persistNow = true;
            }
        }

        if ( persistNow ) { // has minPeriod elapsed since last time we recorded this
            // The owner's playback handler is optional; without one only the timestamp is
            // recorded.
            if ( meOwner.getProcedureResultHandler() != null ) {
                meOwner.getProcedureResultHandler().handleProcedureResult( procedure.getDefinitionPath(),
                        procedureResult, null, null );
            }
            // The finish time of the persisted result starts the next minimum period for this key.
            procedurePlaybackTimes.put( procedureExecutionKey, new Long( procedureResult.getFinishTime() ) );
            if ( log.isDebug() ) {
                log.debug( this + ".possiblySaveToPlayback(" + procedureExecutionKey + ") - persisted" );
            }
        }
        else {
            if ( log.isDebug() ) {
                log.debug( this + ".possiblySaveToPlayback(" + procedureExecutionKey + ") - skipped" );
            }
        }
        return persistNow;
    }

    public Collection<Procedure> getProcedures() {
        // An unmodifiable live view; procedures added or removed later are visible through it.
        return Collections.unmodifiableCollection( procedures.values() );
    }

    public Map<String, Outage> getOutages() {
        // Returns the live map keyed by outage id; it is rebuilt in place by initOutages.
        return outages;
    }

    private void initOutages() {
        // get outages from me definition, readd to outages map.
        OutagesComponent outageComponent = (OutagesComponent) getRuntimeDefinition()
                .getComponent( ComponentType.OUTAGES );

        // Without an outages component the map is left as it was.
        if ( outageComponent != null ) {
            // get the outages from the component and then build map
            // first clear out all existing outages.
            Collection<Outage> outageCollection = outageComponent.getOutages();
            // The map is cleared only after the component was found, then filled with each outage
            // tagged with this entity's name.
            outages.clear();

            for ( Outage outage : outageCollection ) {
                // set the monitored entity for the outage
                outage.setMonitoredEntityName( getMonitoredEntityName() );
                // put into outage map.
                outages.put( outage.getId(), outage );
            }
        }
    }

    private void putProcedure( Procedure procedure ) {
        // Only entity-qualified paths may be stored, so lookups through getProcedure, which adds
        // the entity segment, always match.
        assert procedure.getDefinitionPath()
                .containsType( DefinitionType.MONITORED_ENTITY ) : "Procedure path (" +
                procedure.getDefinitionPath() + ") must contain a monitored entity type";
        // Ignored procedures are neither stored nor have their rules added.
        if ( procedure.isIgnored() ) {
            if ( log.isDebug() ) {
                log.debug( this + ".putProcedure - skipped ignored procedure " +
                        procedure.getDefinitionPath() );
            }
        }
        else {
            procedures.put( procedure.getDefinitionPath(), procedure );
            // The procedure's rules are added to the shared rules map used by
            // setPreviousSeverityForRule.
            procedure.addRulesToMap( rules );
        }
    }

    public Procedure getProcedure( DefinitionPath procedurePath ) {
        // The path is qualified with this entity first, so callers may pass package-relative
        // paths.
        return procedures.get( toPathWithME( procedurePath ) );
    }

    public double getHighestThresholdValue( String ruleName ) {
        // if no threshold found for this rule return maximum value to ensure that
        // any value will be under required threshold.
        double highestThresholdValue = Double.MAX_VALUE;
        MonitoredEntityDefinition monitoredEntityDefinition = (MonitoredEntityDefinition) getRuntimeDefinition();

        // use the technology to find the package holding the rule
        DefinitionPath technologyPath = monitoredEntityDefinition.getTechnologyPath();

        // The rule is looked up in this technology's package; more than one package breaks the
        // assertion.
        Collection<PersistentDefinition> packagesByTechnology = meOwner.getPackagesByTechnology( technologyPath );
        if ( packagesByTechnology.size() > 0 ) {
            assert packagesByTechnology.size() == 1 : "Expected only one package";
            PersistentDefinition packageDefinition = packagesByTechnology.iterator().next();
            String packageName = packageDefinition.getName();
            DefinitionPath rulePath = new DefinitionPath( DefinitionPathConstants.AGENT, DefinitionType.PACKAGE,
                    packageName, DefinitionType.RULE, ruleName );
            PersistentDefinition definition = monitoredEntityDefinition.getDefinitionProvider()
                    .findDefinitionInHierarchy( rulePath );
            // When the entity's definition of the rule has no thresholds, the template's
            // definition is tried next.
            if ( definition != null ) {
                RuleThresholdsComponent ruleThresholdsComponent =
                        (RuleThresholdsComponent) definition.getComponent( ComponentType.RULE_THRESHOLDS );
                if ( ruleThresholdsComponent == null ) {
                    definition = getTemplateDefinition().findDefinitionInHierarchy( rulePath );
                    if ( definition != null ) {
                        ruleThresholdsComponent =
                                (RuleThresholdsComponent) definition.getComponent( ComponentType.RULE_THRESHOLDS );
                    }
                }
                if ( ruleThresholdsComponent != null ) {
                    highestThresholdValue = ruleThresholdsComponent.getHighestThresholdValue();
                }
            }
        }
        return highestThresholdValue;
    }

    /**
     * Same lookup as getHighestThresholdValue but returns the threshold itself, or null when none
     * is found.
     */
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
        if (highestThreshold == null) {
            return false;
        }
        // Alarms are matched by rule name only, case-insensitively, so alarms of that rule for
        // every key are checked.
        List<Alarm> alarms = meAlarms.getMatchingAlarms(new Filter<Alarm>() {
            @Override
            public boolean matches(Alarm alarm) {
                return alarm.getRuleRuntimeDefnPath().getDefinitionName().equalsIgnoreCase(ruleName);
            }
        });
        for (Alarm alarm : alarms) {
            // True when any of them has the severity of the highest threshold.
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
        // Exactly one package is expected; with none, iterator().next() throws
        // NoSuchElementException.
        assert packagesByTechnology.size() == 1 : "Expected one and only one package";
        return packagesByTechnology.iterator().next().getDefinitionPath();
    }

    private void doAddRule(Definition ruleDefinition, DefinitionPath pRulePath) throws ADKException {
        DefinitionPath rulePath = toPathWithME(pRulePath);

        // A rule is added only to the procedure that already lists it; otherwise the add is
        // ignored.
        Procedure procedureThatOwnsRule = findProcedureWithRule(rulePath);
        if (procedureThatOwnsRule != null) {
            procedureThatOwnsRule.addRule(rulePath);
        }
    }

    private Procedure findProcedureWithRule(DefinitionPath rulePath) {
        assert rulePath.containsType(DefinitionType.MONITORED_ENTITY) : "Rule path (" + rulePath + ") must contain a monitored entity type";

        // Linear scan; the first procedure that has the rule wins.
        for (Procedure procedure : procedures.values()) {
            if (procedure.hasRule(rulePath)) {
                return procedure;
            }
        }
        return null;
    }

    @Override
    public RuntimeDefinition findRuleRuntimeDefinition(DefinitionPath rulePath) {
        Procedure procedureWithRule = findProcedureWithRule(rulePath);
        // Rules outside procedures are looked up among operational rules; null means the rule is
        // unknown.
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

        // Queued jobs go first, then subscriptions, then the procedure itself, so no job or
        // subscriber is left pointing at a removed procedure.
        removeProcedureJobs(procedurePath);

        // remove subscriptions to this procedure
        Iterator<ProcedureSubscriptions> iterator = procedureSubscriptionsMap.values().iterator();
        while (iterator.hasNext()) {
            ProcedureSubscriptions procedureSubscriptions = iterator.next();
            // The iterator's remove is used to drop entries while walking the map.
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
            // Rules not owned by any procedure are ignored on delete.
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
            // A package path such as AGENT/PACKAGE/p/PROCEDURE/x gets AGENT/MONITORED_ENTITY/<this
            // name> added; a failure is logged and the original path returned.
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
                // The procedure is reset before its definition changes so no state from the old
                // definition is kept.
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

        try {
            // Rules not owned by a procedure may be operational rules; if neither exists the
            // update is only logged.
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
        // Test entities are never restarted.
        if (!isTestME()) {
            queueJob(new RestartJob(jobOwner), "restart");
        }
    }

    private void doStop(MEStopType meStopType, boolean sendMessage) {
        if (log.isDebug()) {
            log.debug(toDebugString() + ".doStop()");
        }

        // Connections are closed without raising connection alarms, since the entity is going away
        // or being disabled.
        disconnectAllConnections(false);

        // Deletion empties and disposes both queues so no more jobs run; other stops only remove
        // jobs that are cancelled by disablement.
        if (meStopType.isMEDeleted()) {
            jobQueue.clear("ME deleted");
            jobQueue.dispose();
            auxiliaryJobQueue.clear("ME deleted");
            auxiliaryJobQueue.dispose();
        } else {
            // remove all jobs cancelled by disablement
            removeJobsCancelledByDisablement();
        }

        // The history map is cleared under its monitor, and its on-disk storage is deleted by
        // entity name afterwards.
        synchronized (procedureHistoriesMonitor) {
            procedureHistories.clear();
        }

        ProcedureHistory.deleteStorageForMonitoredEntity(getMonitoredEntityName());

        // Lets start() queue a new InitJob when the entity is enabled again.
        started.set(false);

        // delete all alarms and reset state and state
        if (meStopType.isMEDeleted()) {
            oldPropertiesComponent = null;
            oldTemplatePropertiesComponent = null;
            operationalRules.clear();
            procedureSubscriptionsMap.clear();
            alarmActionExecutor.deletePersistedData();
        } else {
            // Alarms are deleted for DISABLED and LAST_CLIENT_DISCONNECTED stops; an agent stop
            // leaves them in place for the next start.
            if (meStopType != MEStopType.AGENT_STOPPED) {
                // When the agent stopped (but we are not deleted), the alarms are left in place.
                meAlarms.deleteAllAlarms();
                alarmActionExecutor.deletePersistedData();

            }
            // For stops other than DISABLED, the DISABLED severity is published and committed and
            // alarm-action data is persisted.
            if (meStopType != MEStopType.DISABLED) {

                reevaluateOverallSeverity(Severity.DISABLED, System.currentTimeMillis(), true);
                alarmActionExecutor.persistData();
            }
        }

        if (meStopType == MEStopType.DELETED) {
            // DELETED is committed here and then replaced by DESTROYED below, since deleted stops
            // always end destroyed.
            setMonitoredEntityStateAndState(MonitoredEntityState.DELETED, Severity.DISABLED);
        } else if (meStopType == MEStopType.DISABLED) {
            setMonitoredEntityStateAndState(MonitoredEntityState.DISABLED, Severity.DISABLED);
            // clean up for dynamic host
            if (isDynamicHost()) {
                // A disabled dynamic-host entity loses its OldHostName property, since a null
                // value removes it in updateProperty.
                setProperty("OldHostName", null);
            }
        }

        if (meStopType.isMEDeleted()) {
            setMonitoredEntityStateAndState(MonitoredEntityState.DESTROYED, Severity.DISABLED);
        }

        // if we are the Agent and we are being destroyed,
        // commit a disabled state transaction.
        if (isAgentME()) {
            // The agent entity also commits a plain DISABLED state when destroyed, bypassing the
            // equality check in commitAndFireStateChange.
            if (monitoredEntityState == MonitoredEntityState.DESTROYED) {

                dataService.commitTransaction(new StateTransaction(
                    new State(true, getMonitoredEntityName(),
                        PublishedState.DISABLED, Severity.DISABLED, System.currentTimeMillis()),
                    meOwner.getDomain()));

            }
        }
    }

    public void setProperty(String propertyName, String propertyValue) {
        // Works on the stored definition, not the runtime copy, so the change is persisted through
        // the configuration store.
        PersistentDefinition meDefinition = configurationStore.findDefinitionByPath(getDefinitionPath());
        assert meDefinition != null : "PersistentDefinition missing for " + getMonitoredEntityName();

        try {
            // An empty value removes the property; any other value is appended to the properties
            // component.
            updateProperty(propertyName, propertyValue, meDefinition);
            configurationStore.updateDefinition(meDefinition);
        } catch (ADKException exception) {
            log.error(
                "Updating old host property failed : " + ADKException.getUserFriendlyMessage(exception), exception);
        }
    }

    private void clearProcedureHistory() {
        synchronized (procedureHistoriesMonitor) {
            // Keeps the history objects but clears their data, unlike doStop, which drops the map
            // entries.
            for (ProcedureHistory procedureHistory : procedureHistories.values()) {
                procedureHistory.clearData();
            }
        }
    }

    private void clearExpiredProcedureHistoryMemoryData() {
        synchronized (procedureHistoriesMonitor) {
            // Only data past its in-memory expiry is dropped; the job owner exposes this for
            // periodic cleanup.
            for (ProcedureHistory procedureHistory : procedureHistories.values()) {
                procedureHistory.clearExpiredMemoryData();
            }
        }
    }

    private void disconnectAllConnections(boolean raiseAlarmOnError) {
        for (Connection connection : connections.values()) {
            try {
                // Restarts disconnect with alarms, stops and outages without; a failing disconnect
                // is logged and the loop continues.
                if (raiseAlarmOnError) {
                    connection.disconnect();
                } else {
                    connection.disconnectWithoutRaisingAlarm();
                }
            } catch (ConnectionException e) {
                log.error("Failed to disconnect connection " + connection + " on " + getMonitoredEntityName(), e);
            }
        }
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
            // The subscription connections are dropped; findConnection creates new ones on demand.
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

        // Alarms are raised on failure here because a restart is not an expected outage.
        disconnectAllConnections(true);

        // Rebuilds connections, procedures and rules from the current packages and reconnects.
        putIntoInitialisingState();
    }

    private void verifyConnections() {
        if (log.isDebug()) {
            log.debug(toDebugString() + ".doVerifyConnections()");
        }
        // this Monitored Entity must be enabled
        assert !isDisabled()
            : "attempt to verify connection for disabled monitored entity : " + this;

        // The first availability connection found disconnected after verify starts the outage
        // handling and ends this round without queuing another verification.
        for (Connection connection : connections.values()) {
            connection.verify();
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
                // Timed-out subscription connections are disconnected and removed; findConnection
                // recreates them on the next use.
                if (connection.isTimedOut()) {
                    // disconnect and drop the timed out connection
                    try {
                        connection.disconnect();
                    } catch (ConnectionException exception) {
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

        // Lets the alarm action executor run actions whose delay has passed.
        alarmActionExecutor.possiblyExecuteDeferredStuff(true);

        // now write a message into the queue for the next time we want to be called
        queueJob(new CheckExpirationsJob(jobOwner), "check expirations");
    }

    private void checkForExpiredSnoozes() {
        final long now = System.currentTimeMillis();
        // Collects alarms whose snooze has ended at the same instant, now.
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
                // Operational rules are checked first; otherwise the first procedure owning the
                // rule re-evaluates it.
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
                    // One empty snooze component, a single Snooze with no expiry and an empty
                    // text, is built per call and reused for every alarm that still needs
                    // acknowledgement.
                    if (ruleSnoozeComponent == null) {
                        ruleSnoozeComponent = new RuleSnoozeComponent(CollectionUtils.createList(new Snooze(null, false, "", 0L)));
                    }
                    meAlarms.applySnoozeToAlarmsRequiringAck(rulePath, ruleSnoozeComponent);
                }
            }
        }
    }

    private void queueJob(MonitoredEntityJob job, String description) {
        try {
            // The job itself decides whether it runs on the auxiliary queue.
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
                // After queuing a procedure job, more than one queued job with the same key is
                // logged as an error; the new job stays queued.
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
                // Jobs can choose whether a full queue is worth logging; the job is dropped either
                // way.
                log.error("Unable to add " + description + " job for " + this, queueFullException);
            }
        } catch (Exception exception) {
            // All failures are logged rather than thrown, so callers never see queueing errors.
            log.error("Unable to add " + description + " job for " + this, exception);
        }
    }

    protected void putIntoInitialisingState()
    {
        // Destroyed and disabled entities are never re-initialised; both checks come before any
        // state change.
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
        // Only enabled definitions commit INITIALISING with NORMAL severity.
        if (monitoredEntityDefinition.isEnabled())
            setMonitoredEntityStateAndState(MonitoredEntityState.INITIALISING, Severity.NORMAL);

        // Retry counting restarts and the rule map is rebuilt from scratch; jobs that do not
        // survive an outage are removed.
        connectionAttempts = 0;
        rules.clear();
        removeJobsCancelledByOutage();

        // The current properties become the baseline for later property-change re-execution
        // checks.
        oldPropertiesComponent = (PropertiesComponent) monitoredEntityDefinition.getComponent(ComponentType.PROPERTIES);
        final DefinitionProvider templateDefinition = getTemplateDefinition();
        if (templateDefinition != null)
            oldTemplatePropertiesComponent = (PropertiesComponent) templateDefinition.getComponent(ComponentType.PROPERTIES);

        assert meOwner != null : "MonitoredEntityOwner must be non-null";

        // Errors are collected per package; a failure stops the rest of that package while the
        // other packages are still built.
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
                        // Only OPERATIONAL rules become entity rules here; procedure rules are
                        // added through putProcedure.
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
                    // The auxiliary timeout is reset to -1 for each package, so the last package
                    // with an on-demand auxiliary connection decides the value.
                    for (PersistentDefinition connectionDefinition : packageDefinition.getChildren(DefinitionType.CONNECTION))
                    {
                        Connection connection = new Connection(this, toPathWithME(connectionDefinition.getDefinitionPath()));
                        if (connection.getConnectionType() == ConnectionType.ON_DEMAND_AUXILIARY)
                        {
                            String auxiliaryTimeoutProperty = connection.getProperty("timeout");
                            // The timeout property is a duration text parsed with
                            // TimeUtils.fromPrettyDuration.
                            if (auxiliaryTimeoutProperty != null)
                                auxiliaryTimeout = TimeUtils.fromPrettyDuration(auxiliaryTimeoutProperty);
                        }
                        // Connections are keyed by the package path without the entity segment,
                        // while the connection itself uses the qualified path; lookups such as
                        // findRuntimeObject use the package path.
                        connections.put(connectionDefinition.getDefinitionPath(), connection);
                    }

                    for (PersistentDefinition procedureDefinition : packageDefinition.getChildren(DefinitionType.PROCEDURE))
                    {
                        // Each procedure gets an entity-qualified definition path; ignored ones
                        // are skipped by putProcedure.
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

        // Initialisation errors raise one UNPLANNED_OUTAGE alarm with a text such as
        // "Initialization errors:" followed by one indented line per error, and the entity does
        // not try to connect.
        if (!errors.isEmpty())
        {
            final StringBuilder errorText = new StringBuilder("Initialization errors:\n");
            for (String error : errors)
            {
                errorText.append("   ").append(error).append('\n');
            }
            raiseOperationalMEAlarm(OperationalRuleType.UNPLANNED_OUTAGE, null, errorText.toString(), PublishedState.OUTAGE);
            return;
        }

        synchronized (procedureHistoriesMonitor)
        {
            // History from before the restart is discarded so results from the old configuration
            // are not reused.
            procedureHistories.clear();
        }

        if (monitoredEntityDefinition.isEnabled())
        {
            // An enabled entity goes straight on to connecting.
            putIntoAvailableState();
            return;
        }

        if (log.isDebug())
            log.debug("MonitoredEntity [" + getMonitoredEntityName() + "] is disabled");
        // A disabled definition leaves the entity DISABLED with a fresh DISABLED state and clears
        // started so a later start() can proceed.
        setMonitoredEntityStateOnly(MonitoredEntityState.DISABLED);
        state = new State(true, getMonitoredEntityName(), PublishedState.DISABLED, Severity.DISABLED, System.currentTimeMillis());
        started.set(false);
    }

    public Properties testConnection()
    {
        // Builds the same connections and procedures as initialisation, opens every connection
        // once and reports success or the first failure in a Properties object with keys "success"
        // and "Message".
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
                        // Subscription and dynamic connections are left out because they are not
                        // opened as part of a plain connection test.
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
            // After a failure every connection is closed without alarms, and disconnect errors are
            // ignored.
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

    @Override
    public void setPreviousSeverityForRule(final Alarm alarm)
    {
        final DefinitionPath ruleRuntimeDefnPath = alarm.getRuleRuntimeDefnPath();
        // The rules map holds both procedure and operational rules keyed by entity-qualified path.
        final Rule rule = rules.get(ruleRuntimeDefnPath);
        if (rule == null)
        {
            log.warn("No rule found when setting previous severity for " + ruleRuntimeDefnPath);
        }
        else
        {
            // Restores the rule's previous severity for the alarm's key, so re-evaluation after a
            // reload compares against it.
            rule.setPreviousSeverity(alarm.getKeyPair(), alarm.getSeverity());
        }
    }

    @Override
    public void setState(State pState)
    {
        // Stores and commits the given state directly, without the equality check and without
        // firing an event.
        this.state = pState;
        dataService.commitTransaction(new StateTransaction(state, meOwner.getDomain()));
    }

    protected void putIntoAvailableState()
    {
        // Forces getHostedByName to recompute, since relationships may have changed since the last
        // connection.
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

        // Later connections only run deferred actions; persisted alarms are loaded just once.
        if (loadedAlarms)
        {
            alarmActionExecutor.possiblyExecuteDeferredStuff(true);
        }
        else
        {
            // The first load reads persisted alarms, restores each rule's previous severity and
            // reapplies persisted alarm-action data.
            meAlarms.readPersistedAlarms(true, null);
            loadedAlarms = true;
            justReloadedAlarms = true;
            readNonAckPersistedAlarms = true;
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

        // An active planned outage stops the connection here; an upcoming one is queued and
        // connecting continues.
        if (scheduledPlannedOutageAndIsActive())
        {
            return;
        }
        usingExtendedEvents = Product.getProduct().isUsingExtendedEvents();

        final List<Connection> connectionList = new ArrayList<Connection>();
        for (Connection connection : connections.values())
        {
            // Subscription connections are created per subscription by findConnection and are not
            // opened here.
            if (connection.getConnectionType() != ConnectionType.ON_SUBSCRIBE)
                connectionList.add(connection);
        }

        Collections.sort(connectionList, ORDER_BY_CONNECTION_TYPE);

        for (Connection connection : connectionList)
        {
            try
            {
                // Dynamic connections are not opened here.
                if (!connection.getConnectionType().isDynamicConnection())
                {
                    connection.connect();
                    // A successful connection clears any alarm still held for it.
                    clearAlarm(connection.getDefinitionPath());
                }
            }
            catch (ConnectionException connectionException)
            {
                // A failed availability connection sends the entity down the outage path and stops
                // connecting; other failures raise a persistent CONNECTION_FAILURE alarm keyed by
                // the connection's name and display name.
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
        // Setting the overall severity to null guarantees that the reevaluation below sees a
        // change and publishes a state.
        this.overallSeverity = null;
        timeLastConnected = System.currentTimeMillis();
        connectionAttempts = 0;

        procedurePlaybackTimes.clear();
        // INTERNALLY_CONNECTED is not CONNECTED: methods that require CONNECTED do nothing until
        // makeAvailable in the job owner sets it.
        setMonitoredEntityStateOnly(MonitoredEntityState.INTERNALLY_CONNECTED);
        clearOperationalAlarm(OperationalRuleType.PLANNED_OUTAGE, null);
        clearOperationalAlarm(OperationalRuleType.UNPLANNED_OUTAGE, null);
        // The entity's own severity after connecting is the highest severity among its current
        // alarms.
        reevaluateOverallSeverity(meAlarms.getMaxSeverity(), System.currentTimeMillis(), true);
        unplannedOutageReason = "";
        latestAlarmMessage = null;

        // scheduled procedures time to run is based on next execution
        List<Procedure> sortedProcedures = new ArrayList<Procedure>(procedures.values());
        // Sorted by time until the next background execution, then by name, so procedures due
        // soonest are queued first: 0 comes before 5000, and ties are ordered alphabetically.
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

        if (!isTestME())
        {
            // Connection verification and expiry checks start with every connection; each job
            // queues its successor.
            queueJob(new VerifyConnectionsJob(jobOwner), "verify connections");
            queueJob(new CheckExpirationsJob(jobOwner), "check expirations");

            for (Procedure procedure : sortedProcedures)
            {
                // Check trigger based alarms right after the connection succeeded
                procedure.checkTriggerAlarms();

                // Background procedures get regular jobs, and SSR, health-check and mobile
                // procedures get their own jobs when the matching switches are on.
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
            // Subscriptions made while the entity was unavailable get their jobs now.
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
                // Test entities for Windows run their quick procedures inline with a 90-second
                // budget across all of them.
                long timeToWaitTil = System.currentTimeMillis() + TimeUnits.seconds(90L);

                for (Procedure procedure : sortedProcedures)
                {
                    // Running out of the budget marks the test entity DESTROYED with a message
                    // explaining the slow WMI response.
                    if (System.currentTimeMillis() >= timeToWaitTil)
                    {
                        latestAlarmMessage = "Connecting to the Windows host succeeded but not all WMI queries could be executed within a short time. " +
                                "The host may just be too busy to respond in a timely manner or there may be a problem with " +
                                "WMI on that host. If this situation persists after the connection is created then alarms will be raised " +
                                "containing details about each WMI query that failed.";
                        setMonitoredEntityStateOnly(MonitoredEntityState.DESTROYED);
                        return;
                    }
                    // Only background procedures that can run interactively and run on an interval
                    // are tried; rules are not evaluated and failures are noisy.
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
                        // The first failing procedure ends the test with its error text and the
                        // DESTROYED status.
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
        // Queued for normal and test entities alike unless an earlier step returned.
        queueJob(new AvailableJob(jobOwner), "available");
    }

    /**
     * @return true if retry scheduled.
     */
    private boolean retryConnection(final String pRetriesProperty)
    {
        // The attempt is counted before the comparison: with retriesBeforeOutage "4", attempts 1
        // to 4 retry and the fifth gives up; a value that does not parse counts as 0, so the first
        // attempt gives up.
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

        // A retry drops the up time, history, outage-cancelled jobs and all alarms before queuing
        // the reconnect.
        timeLastConnected = 0;
        clearProcedureHistory();
        removeJobsCancelledByOutage();
        meAlarms.clearAll();

        // Reconnects are scheduled with 30000, half the 60000 used after a full unplanned outage.
        queueJob(new ReconnectJob(jobOwner, 30000L), "reconnect");
        return true;
    }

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

        // Connections are closed without alarms because the outage is expected.
        disconnectAll(connections.values());

        if (onSubscribeConnections != null)
            disconnectAll(onSubscribeConnections.values());

        // Rule data is cleared only on entering the outage, not when a later outage follows an
        // earlier one.
        if (monitoredEntityState != MonitoredEntityState.PLANNED_OUTAGE)
            clearRuleData();

        // The planned-outage alarm's severity becomes the severity of the committed state.
        final Severity severity = doOutageTasks(OperationalRuleType.PLANNED_OUTAGE,
                ExitStatus.CUSTOMER_OBJECT_OUT.getExitValueAsString(),
                outage.getMessageForAlarm(),
                PublishedState.PLANNED_OUTAGE);

        setMonitoredEntityStateAndState(MonitoredEntityState.PLANNED_OUTAGE, severity);

        // Existing StartJobs are removed so that only one StartJob ends the outage.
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
        // The StartJob waits for the remaining outage duration before monitoring resumes.
        queueJob(new StartJob(jobOwner, outage.getDurationRemainder()), "start");
    }

    private void disconnectAll(final Collection<Connection> connections)
    {
        for (final Connection connection : connections)
        {
            try
            {
                // Disconnect errors during an outage are only logged at debug level.
                connection.disconnectWithoutRaisingAlarm();
            }
            catch (ConnectionException connectionException)
            {
                log.debug("Planned outage; error disconnecting " + connection, connectionException);
            }
        }
    }

    public void resumeMonitoringFromPlannedOutage()
    {
        // Resuming runs on the job queue through the job owner's resumeMonitoring.
        queueJob(new ResumeMonitoringJob(jobOwner), "resume monitoring job");
    }


    private void possiblyPutIntoUnplannedOutageState( Connection connectionCausingOutage,
                                                      ConnectionException pConnectionException )
    {
        if ( log.isDebug() )
        {
            log.debug( this.toDebugString() + ".putIntoUnplannedOutageState(" + connectionCausingOutage + ")" );
        }
        // A disabled entity ignores connection failures.
        if ( isDisabled() )
        {
            if ( log.isDebug() )
            {
                log.debug( this.toDebugString() + ".putIntoUnplannedOutageState() - ME disabled; do nothing" );
            }
            return;
        }

        // Every other connection is closed without alarms; the failing one is handled below.
        for ( Connection connection : connections.values() )
        {
            if ( connection != connectionCausingOutage )
            {
                try
                {
                    connection.disconnectWithoutRaisingAlarm();
                }
                catch ( ConnectionException connectionException )
                {
                    log.debug( "Unplanned outage; error disconnecting " + connection, connectionException );
                }
            }
        }

        // TRYING_TO_RECONNECT is set without committing a state, so the front end keeps the
        // previous state while retries are attempted.
        setMonitoredEntityStateOnly( MonitoredEntityState.TRYING_TO_RECONNECT );

        // Connection properties, with the host fallback, come first, then the entity's general
        // properties.
        String retriesProperty = getConnectionProperty( "retriesBeforeOutage" );
        if ( retriesProperty == null )
        {
            retriesProperty = getProperty( "retriesBeforeOutage" );
        }
        // Without a retries setting there is no retry and the outage starts at once.
        if ( retriesProperty != null && retryConnection( retriesProperty ) )
        {
            try
            {
                connectionCausingOutage.disconnectWithoutRaisingAlarm();
            }
            catch ( ConnectionException connectionException )
            {
                log.debug( "Unplanned outage; error disconnecting " + connectionCausingOutage, connectionException );
            }
            return;
        }

        // Retries are exhausted, so the failure is logged and the outage begins.
        logConnectionFailure( getMonitoredEntityName(), connectionCausingOutage, pConnectionException );

        // A connection that needs a manual reconnect does not get an automatic ReconnectJob.
        if ( connectionCausingOutage.getState() == ConnectionState.DISCONNECTED_RECONNECT_MANUALLY )
        {
            putIntoUnplannedOutageState( connectionCausingOutage.getErrorInformation().toLocalizedString( null, false ),
                                         false );
        }
        else
        {
            putIntoUnplannedOutageState( connectionCausingOutage.getErrorInformation().toLocalizedString( null, false ),
                                         true );
        }
    }

    private void putIntoUnplannedOutageState( String reason, boolean reconnect )
    {
        // Outages never ask the front end to clear alarms because of a reload.
        justReloadedAlarms = false;
        if ( monitoredEntityState != MonitoredEntityState.UNPLANNED_OUTAGE )
        {
            clearRuleData();
        }
        setMonitoredEntityStateOnly( MonitoredEntityState.UNPLANNED_OUTAGE );
        unplannedOutageReason = reason;
        // Dropping the cluster host name stops it being used as the host fallback.
        clusterHostName.set( "" );
        // Snoozes that ended are re-evaluated before the outage alarm is raised.
        checkForExpiredSnoozes();
        doOutageTasks( OperationalRuleType.UNPLANNED_OUTAGE,
                       ExitStatus.CUSTOMER_OBJECT_NOT_AVAILABLE.getExitValueAsString(), reason, PublishedState.OUTAGE );
        if ( reconnect )
        {
            // Automatic reconnection after an outage is scheduled with 60000.
            queueJob( new ReconnectJob( jobOwner, 60000L ), "reconnect" );
        }
    }

    private Severity doOutageTasks( OperationalRuleType ruleType,
                                    String errorCode,
                                    String errorText,
                                    PublishedState publishedState )
    {
        assert !isDisabled() : "attempt to do outage tasks for the disabled monitored entity : " + this;
        // The entity is no longer up, so the Up Time statistic stops.
        timeLastConnected = 0L;
        Alarm outageAlarm = raiseOperationalMEAlarm( ruleType, errorCode, errorText, publishedState );
        // The outage alarm's severities are cleared in the action executor and its persisted data
        // dropped, so actions start fresh after the outage.
        alarmActionExecutor.clearAlarmSeverities( outageAlarm, meAlarms );
        alarmActionExecutor.clearPersistedData();
        clearProcedureHistory();
        removeJobsCancelledByOutage();
        // Test entities raise no alarm, so a fixed HIGH is returned instead of reading a severity.
        if ( isTestME() )
        {
            return Severity.HIGH;
        }
        return outageAlarm.getSeverity();
    }

    private void clearRuleData()
    {
        // Drops stored rule evaluation data in every procedure and operational rule.
        for ( Procedure procedure : procedures.values() )
        {
            procedure.clearRuleData();
        }
        for ( OperationalRule opRule : operationalRules.values() )
        {
            opRule.clearData();
        }
    }

    // The technology's displayNameFormat is a MessageFormat pattern followed by the
    // names of the connection properties that fill its {1}, {2}, ... placeholders.
    @Override
    @JsonProperty( "DisplayName" )
    public String getMonitoredEntityDisplayName()
    {
        // The display name is cached until ME_CONNECTION_PROPERTIES changes; unlike the static
        // deriveDisplayName, exceptions here reach the caller.
        if ( Strings.isNullOrEmpty( displayName ) )
        {
            TechnologyComponent techComp = getTechnologyComponent();
            assert techComp != null : "Monitored entity technology component must be defined: "
                + getMonitoredEntityName();
            PersistentDefinition techDefinition = configurationStore.findDefinitionByPath( techComp.getPath() );
            assert techDefinition != null : "Technology definition not found: " + techComp.getPath();
            PropertiesComponent techProps = (PropertiesComponent) techDefinition.getComponent( ComponentType.PROPERTIES );
            assert techProps != null : "Technology properties not found: " + techDefinition;
            techProps = techProps.getOverlaidProperties( configurationStore );
            String displayNameFormat = techProps.getPropertyValue( "displayNameFormat", getMonitoredEntityName() );
            MEConnectionPropertiesComponent connProps = (MEConnectionPropertiesComponent) getRuntimeDefinition()
                .getComponent( ComponentType.ME_CONNECTION_PROPERTIES );
            assert connProps != null : "Connection properties must be defined";
            // Same format layout as the static method: a pattern followed by the connection
            // property names for {1}, {2} and so on.
            String[] formatElements = displayNameFormat.split( "," );
            Object[] values = new String[formatElements.length];
            for ( int n = 1; n < formatElements.length; n++ )
            {
                String value = connProps.getPropertyValue( formatElements[n] );
                if ( value == null )
                {
                    log.warn( "Property '" + formatElements[n] + "' is required to derive the display name for: "
                              + getMonitoredEntityName() );
                    // A missing property is logged and shown as "<undefined>".
                    value = "<undefined>";
                }
                values[n] = value.trim();
            }
            displayName = MessageFormat.format( formatElements[0], values );
        }
        return displayName;
    }

    public List<Alarm> getPersistentAlarms()
    {
        List<Alarm> persistentAlarms = new ArrayList<Alarm>();
        // Fills a new list with the alarms MEAlarms holds as persistent.
        meAlarms.collectPersistentAlarms( persistentAlarms );
        return persistentAlarms;
    }

    public List<Alarm> getAllAlarms()
    {
        return meAlarms.getAlarms();
    }

    public String getLatestAlarmMessage()
    {
        return latestAlarmMessage;
    }

    public void getAlarmSeverityCounts( int[] alarmSeverityCounts )
    {
        // Fills the caller's array; its layout is defined by MEAlarms.
        meAlarms.getAlarmSeverityCounts( alarmSeverityCounts );
    }

    @Override
    public String toString()
    {
        // Used in log messages; toDebugString adds the current status.
        return getClass().getSimpleName() + "[" + getMonitoredEntityName() + "]";
    }

    private String toDebugString()
    {
        return "[" + getMonitoredEntityName() + ":" + monitoredEntityState + "]";
    }

    @Override
    public Collector findCollector( String collectorName )
    {
        // Collectors are owned by the entity owner and shared between entities.
        return meOwner.findCollector( collectorName );
    }

    @Override
    public DefinitionProvider getDefinitionProvider()
    {
        return getRuntimeDefinition().getDefinitionProvider();
    }

    @Override
    public DefinitionPath getDefinitionPath()
    {
        return getRuntimeDefinition().getDefinitionPath();
    }

    @Override
    public void startUnplannedOutage( Connection connection, ConnectionException connectionException )
    {
        // Runs directly on the caller's thread, not through the job queue.
        possiblyPutIntoUnplannedOutageState( connection, connectionException );
    }

    public void addChild( Definition childDefinition, DefinitionPath childPath )
    {
        // Child additions are applied on the job queue through doAddChild.
        queueJob( new AddChildJob( jobOwner, childDefinition, childPath ), "child add job" );
    }

    public void updateChild( DefinitionPath childPath, ComponentTransaction componentTransaction )
    {
        if ( log.isDebug() )
        {
            log.debug( this.toDebugString() + ": propagateChildChanges(" + childPath + ")" );
        }
        // Package paths are refused with a warning and a stack trace, since children are expected
        // to be connections, procedures, rules or actions.
        if ( childPath.getDefinitionType() == DefinitionType.PACKAGE )
        {
            log.warn( getMonitoredEntityName() + " updateChild() called with an unexpected path " + childPath,
                      new Exception( "Debug stack trace" ) );
        }
        else
        {
            queueJob( new UpdateChildJob( jobOwner, childPath, componentTransaction ), "child update job" );
        }
    }

    public void deleteChild( DefinitionPath childPath )
    {
        if ( log.isDebug() )
        {
            log.debug( this.toDebugString() + ": propagateChildChanges(" + childPath + ")" );
        }
        // Child deletions are applied on the job queue through doDeleteChild.
        queueJob( new DeleteChildJob( jobOwner, childPath ), "child delete job" );
    }

    // Falls back to the hosting monitored entity when the property is not set here.
    @Override
    public String getConnectionProperty( String propertyName )
    {
        String name = propertyName;
        // "authentication" is stored as "winAuth" and "name" as "address".
        if ( propertyName.equals( "authentication" ) )
        {
            name = "winAuth";
        }
        else if ( propertyName.equals( "name" ) )
        {
            name = "address".toLowerCase();
        }
        PropertiesComponent component = (PropertiesComponent) getRuntimeDefinition()
            .getComponent( ComponentType.ME_CONNECTION_PROPERTIES );
        String value = component != null ? component.getEncryptedPropertyValue( name ) : null;
        // When this entity has no value, the hosting entity is asked with the original name, so a
        // chain of hosts is followed until one has a value.
        if ( value == null )
        {
            String hostedByName = getHostedByName();
            if ( hostedByName != null )
            {
                MonitoredEntity monitoredEntity = meOwner.getMonitoredEntity( hostedByName );
                if ( monitoredEntity != null )
                {
                    value = monitoredEntity.getConnectionProperty( propertyName );
                }
            }
        }
        if ( log.isDebug() )
        {
            log.debug( this + ".getConnectionProperty(" + propertyName + "): " + value );
        }
        return value;
    }

    private ProcedureResult createEmptyProcedureResult( Procedure procedure )
    {
        // The result carries the exit status of the current entity state, so callers see why
        // nothing ran.
        return new ProcedureResult( procedure, getMonitoredEntityState().getExitStatus(),
                                    getMonitoredEntityState().getExitStatus().getExitMessage(),
                                    System.currentTimeMillis(), Failure.IS_NOISY );
    }

    public ProcedureResult executeProcedure( Command command, String procedureName, long overridingTimeStamp )
                    throws ProcedureException
    {
        // The procedure is found in this entity's package; system arguments are copied from the
        // command.
        DefinitionPath path = new DefinitionPath( getPackagePath(), DefinitionType.PROCEDURE, procedureName );
        return executeProcedure( path, Arguments.copySystemArguments( command.getArguments() ), overridingTimeStamp,
                                 Boolean.TRUE, false, Failure.IS_NOISY, RateReExecution.ALLOWED, false );
    }

    @Override
    public ProcedureResult executeProcedure( DefinitionPath procedureDefinitionPath,
                                             Arguments pArguments,
                                             long overridingFinishTime,
                                             Boolean persistResult,
                                             boolean calledFromAnotherME,
                                             Failure failure,
                                             RateReExecution rateReExecution,
                                             boolean ignoreRecentResults )
                    throws ProcedureException
    {
        assert procedureDefinitionPath != null : "Parameter procedureDefinitionPath is a required parameter";
        assert pArguments != null : "Parameter arguments is a required parameter";

        String procedureName = procedureDefinitionPath.getDefinitionNameForType( DefinitionType.PROCEDURE );
        // The lookup qualifies the path with this entity.
        Procedure procedure = getProcedure( procedureDefinitionPath );
        // Not defined here: the first related entity that has the procedure runs it on its own
        // queue; a lookup failure becomes a ProcedureException, and if no related entity has it a
        // CUSTOMER_OBJECT_NOT_FOUND result is returned.
        if ( procedure == null )
        {
            // Not defined here: delegate to the first related monitored entity that has it.
            MERelationshipsComponent meRelationshipsComponent = (MERelationshipsComponent) getRuntimeDefinition()
                .getComponent( ComponentType.ME_RELATIONSHIPS );
            if ( meRelationshipsComponent != null )
            {
                for ( Relationship relationship : meRelationshipsComponent.getRelationships() )
                {
                    MonitoredEntity relatedME = null;
                    try
                    {
                        relatedME = (MonitoredEntity) meOwner.getRuntimeObject( relationship.getDefinitionPath() );
                    }
                    catch ( ADKException adkException )
                    {
                        throw new ProcedureException( procedureDefinitionPath,
                                                      "Collection '" + procedureName + "' failed : "
                                                          + adkException.getMessage(),
                                                      adkException );
                    }
                    if ( relatedME == null )
                    {
                        if ( log.isDebug() )
                        {
                            log.debug( this.toDebugString() + " has a relationship to non-existent monitored entity "
                                       + relationship.getMonitoredEntityName() );
                        }
                        // Relationships to entities that are not running are skipped.
                        continue;
                    }
                    if ( relatedME.hasProcedure( procedureDefinitionPath ) )
                    {
                        ProcedureResult procedureResult = relatedME.executeProcedureViaQueue( procedureDefinitionPath,
                                                                                              pArguments,
                                                                                              overridingFinishTime,
                                                                                              persistResult,
                                                                                              failure,
                                                                                              ignoreRecentResults );
                        if ( procedureResult == null )
                        {
                            throw new ProcedureException( procedureDefinitionPath,
                                                          "Collection " + procedureName
                                                              + " failed : no result was returned" );
                        }
                        return procedureResult;
                    }
                }
            }
            String message = "Collection " + procedureName + "(" + procedureDefinitionPath
                + ") failed : there is no related instance that can execute it";
            log.debug( message );
            return new ProcedureResult( NULL_QUERY_OWNER, ExitStatus.CUSTOMER_OBJECT_NOT_FOUND, message,
                                        overridingFinishTime, failure );
        }

        if ( isDisabled() )
        {
            return createEmptyProcedureResult( procedure );
        }

        // Defaults are applied before the cache key is built, so an omitted argument and its
        // default value share one cached result.
        Arguments arguments = pArguments.toArgumentsWithDefaults( procedure );
        if ( !ignoreRecentResults )
        {
            // A result collected within the minimum refresh interval is returned instead of
            // running again.
            ProcedureResult recentProcedureResult =
                getRecentProcedureResult( new ProcedureExecutionKey( procedure, arguments ) );
            if ( recentProcedureResult != null )
            {
                return recentProcedureResult;
            }
        }

        // Calls from another entity run on this entity's job queue and block until the result is
        // ready.
        if ( calledFromAnotherME )
        {
            return executeProcedureViaQueue( procedureDefinitionPath, arguments, overridingFinishTime, persistResult,
                                             failure, ignoreRecentResults );
        }

        // Without an explicit choice, results are persisted for playback procedures or when the
        // product always persists; rules are evaluated only for persisted results.
        Boolean persist = persistResult != null ? persistResult
            : Boolean.valueOf( procedure.isSavedToPlayback()
                               || Product.getProduct().isAlwaysPersistsProcedureResults() );
        RuleEvaluation ruleEvaluation = persist.booleanValue() ? RuleEvaluation.DONE : RuleEvaluation.SKIPPED;
        // Runs on the caller's thread.
        return procedure.execute( arguments, persist, this, overridingFinishTime, null,
                                  ruleEvaluation, failure, rateReExecution, 0L, Procedure.DONT_OVERRIDE_TIMEOUT );
    }

    @Override
    public boolean handleProcedureResult( DefinitionPath procedurePath,
                                          ProcedureResult procedureResult,
                                          Arguments arguments,
                                          Procedure procedure )
    {
        return saveResultToAll( procedurePath, procedureResult, arguments, procedure );
    }

    public boolean saveResultToAll( DefinitionPath procedurePath,
                                    ProcedureResult procedureResult,
                                    Arguments arguments,
                                    Procedure procedure )
    {
        // History comes first; SSR, health check and mobile monitoring get the current result
        // only, and the return value tells whether playback persisted it.
        saveResultToHistory(procedureResult,procedure, arguments );

        if ( procedure.isAlwaysSaveToSSR() )
        {
            saveResultToSSR( procedureResult, procedure, arguments, false );
        }
        if ( procedure.isAlwaysSaveToHealthCheck() )
        {
            saveResultToHealthCheck( procedureResult, procedure, arguments, false );
        }

        if ( procedure.isCopyBackgroundToMobileMonitoring() )
        {
            saveResultToMobileMonitoring( procedureResult, procedure, arguments, false );
        }
        boolean persisted = false;
        if ( procedure.isSavedToPlayback() )
        {
            persisted = savedToPlayback(procedure,procedureResult,new ProcedureExecutionKey( procedure, arguments ));
        }

        return persisted;
    }

    public ProcedureResult executeCallableQuery( DefinitionPath procedureDefinitionPath,
                                                 String callableQueryName,
                                                 Arguments pArguments,
                                                 long overridingFinishTime,
                                                 RateReExecution rateReExecution )
                    throws ProcedureException
    {
        assert procedureDefinitionPath != null : "Parameter procedureDefinitionPath is a required parameter";
        assert callableQueryName != null : "Parameter callableQueryName is a required parameter";
        assert pArguments != null : "Parameter arguments is a required parameter";


        // Callable queries must exist on this entity; there is no delegation to related entities.
        Procedure procedure = getProcedure( procedureDefinitionPath );
        if ( procedure == null )
        {
            throw new ProcedureException( procedureDefinitionPath,
                                          "Collection " + procedureDefinitionPath.getDefinitionNameForType( DefinitionType.PROCEDURE ) + " not found" );
        }

        if ( isDisabled() )
        {
            return createEmptyProcedureResult( procedure );
        }
        // Defaults are applied before the query runs.
        return procedure.executeCallableQuery( callableQueryName, pArguments.toArgumentsWithDefaults( procedure ),
                                               overridingFinishTime, rateReExecution, Procedure.DONT_OVERRIDE_TIMEOUT );
    }

    private boolean hasProcedure( DefinitionPath pProcedureDefinitionPath )
    {
        // Qualifies the path with this entity before the lookup.
        return getProcedure( pProcedureDefinitionPath ) != null;
    }

    public boolean hasProcedure( String procName )
    {
        // Case-insensitive match on the procedure name alone, in any package.
        Iterator<Procedure> iProcedures = procedures.values().iterator();
        while ( iProcedures.hasNext() )
        {
            Procedure proc = iProcedures.next();
            if ( procName.equalsIgnoreCase( proc.getProcedureName() ) )
            {
                return true;
            }
        }
        return false;
    }

    public ProcedureResult executeProcedureViaQueue( Procedure procedure, Arguments passedArguments )
    {
        assert procedure != null : "procedure is a required parameter";
        assert procedure.getDefinitionPath().containsType( DefinitionType.MONITORED_ENTITY ) :
            "Procedure path (" + procedure.getDefinitionPath() + ") must contain a monitored entity type";
             if ( log.isDebug() )
             {
                 log.debug( this.toDebugString() + ".executeProcedureInteractively(" + procedure + ")" );
             }
         if ( isDisabled() )
         {
             return createEmptyProcedureResult( procedure );
         }
         // The arguments are used as given for the cache key, without defaults applied.
         ProcedureResult procedureResult =
             getRecentProcedureResult( new ProcedureExecutionKey( procedure, passedArguments ) );

         if ( procedureResult != null )
         {
             return procedureResult;
         }
         else
         {
             return blockingProcedureExecution( procedure, passedArguments, 0L, Boolean.FALSE, Failure.IS_NOISY );
         }


    }


    @Override
    public void spawnProcedure( Procedure procedure, long overridingFinishTime )
    {
        assert procedure != null : "procedure is a required parameter";
        assert procedure.getDefinitionPath().containsType( DefinitionType.MONITORED_ENTITY ) :
            "Procedure path (" + procedure.getDefinitionPath() + ") must contain a monitored entity type";

        // Queues the procedure as a non-blocking job, only while connected.


        if ( log.isDebug() )
        {
            log.debug( this.toDebugString() + ".spawnProcedure(" + procedure + ")" );
        }

        // Only a connected entity queues the run; otherwise the request is dropped.
        if ( monitoredEntityState == MonitoredEntityState.CONNECTED )
        {
            queueJob( new InteractiveProcedureJob( jobOwner, procedure, overridingFinishTime ),
                      "non-blocking interactive procedure" );
        }
    }

    public ProcedureResult executeProcedureViaQueue( DefinitionPath pProcedureDefinitionPath,
                                                     Arguments arguments,
                                                     long overridingFinishTime,
                                                     Boolean persistenceOverride,
                                                     Failure failure,
                                                     boolean ignoreRecentResults )
    {
        if ( log.isDebug() )
        {
            log.debug( this.toDebugString() + ".executeProcedureViaQueue(" + pProcedureDefinitionPath + ")" );
        }
        DefinitionPath procedureDefinitionPath =
            toPathWithME( pProcedureDefinitionPath );
        Procedure procedure =
            getProcedure( procedureDefinitionPath );

        // An unknown procedure yields an INTERNAL_ERROR result rather than an exception.
        if ( procedure == null )
        {

            return new ProcedureResult( NULL_QUERY_OWNER,
                                        ExitStatus.INTERNAL_ERROR,
                                        new ProcedureException( procedureDefinitionPath,
                                                                "Collection not found" ), failure );

        }
        else if ( isDisabled() )
        {
            return createEmptyProcedureResult( procedure );
        }

        ProcedureResult procedureResult = null;

        if ( !ignoreRecentResults )
        {
            procedureResult = getRecentProcedureResult( new ProcedureExecutionKey( procedure, arguments ) );
        }

        if ( procedureResult == null )
        {
            procedureResult = blockingProcedureExecution( procedure, arguments, overridingFinishTime,
                                                          persistenceOverride, failure );
        }
        else
        {
            // A cached result is wrapped with the caller's finish time so it looks like a new
            // collection.
            procedureResult = new ProcedureResult( procedureResult, overridingFinishTime );
        }

        return procedureResult;
    }
	
	/**
	 * Collects results of one procedure across RAC nodes: each node's result is tagged with its
	 * instance number, added to the shared queue and counted down on the shared latch.
	 */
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
			// Results reach this handler through handle(), not through this method.
			return true;
		}

		public boolean handle(ProcedureResult procedureResult) {
			procedureResult.setAttachObject(this.racInstanceNum);
			this.queue.add(procedureResult);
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
		DefinitionPath procedureDefinitionPath = toPathWithME(pProcedureDefinitionPath);
		Procedure procedure = getProcedure(procedureDefinitionPath);
		// Only a connected entity runs the procedure; other states return a listener that reports
		// the state's exit status.
		if (getMonitoredEntityState() == MonitoredEntityState.CONNECTED) {

			if (log.isDebug()) {
				log.debug(toDebugString() + ".executeProcedureInteractively(" + pProcedureDefinitionPath + ") - ME is available");
			}
			if (procedure == null) {
				throw new ProcedureException(procedureDefinitionPath, "Collection " + pProcedureDefinitionPath + " not found");
			}
			try {
				// A refused role is written to the admin audit log before the exception is
				// rethrown.
				procedure.checkAllowedToRunWithRole(principal.getRole());
			} catch (ProcessMessageException processMessageException) {
				logToAdminAuditLog(principal, procedure, arguments, "Execution failed : " + ADKException.getUserFriendlyMessage(processMessageException));
				throw processMessageException;
			}

			// Procedures that neither reschedule for subscriptions nor run interactively only have
			// their latest result sent.
			if (!procedure.isRescheduledDueToSubscription() && !procedure.isExecutableInteractively()) {
				return sendResultForHeavyProcedure(pProcedureDefinitionPath, arguments, procedureResultHandler, procedure);
			}
			try {
				// A missing argument only fails the request if the procedure's query exists for this version
				arguments.checkRequiredArgumentsSupplied(procedure.getArguments());
				return new InteractiveProcedureMessageDispatchListener(procedure, pProcedureDefinitionPath, arguments, procedureResultHandler, principal);
			}
			catch ( DataMgmtException dataMgmtException ) {
					// Missing arguments are only fatal when the query exists for this version;
					// otherwise the failed-result listener below is returned.
					if (procedure.queryExistsForVersion() ) {
						throw dataMgmtException;
					}
			}
		}

		// Without a procedure a NullQueryOwner stands in as the result owner.
		QueryOwner queryOwner = procedure;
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
		// The latest result is read when the listener is created and sent once the request message
		// has been dispatched.
		ProcedureExecutionKey procedureExecutionKey = new ProcedureExecutionKey(procedure, arguments);
		ProcedureResult latest = getLatestProcedureResult(procedureExecutionKey);
		if (latest == null) {
			return new MessageDispatchListener() {
				@Override
				public void messageDispatchError(Message msg, String target, boolean isSubject) {
				}
				@Override
				public void messageDispatched(Message msg, String target, boolean isSubject) {
					// With no result yet, an empty result with zero time is sent.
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

		// The audit logger is created once under the class lock and shared by every entity.
		synchronized(MonitoredEntity.class) {
			if( adminAuditLog == null){
				adminAuditLog = new Log(Logger.getLogger("adminaudittrail"));
			}
		}
		adminAuditLog.info("User " + principal.getOrigin() + ", Role " + principal.getRole() + " executed '" + procedure.getDisplayName() + "' with arguments " + arguments.toUserFriendlyString() + "; " + message);
	}

	public ProcedureHistory getProcedureHistory(ProcedureExecutionKey procedureExecutionKey) {
		return procedureHistories.get(procedureExecutionKey);
	}

	private ProcedureResult getRecentProcedureResult(ProcedureExecutionKey procedureExecutionKey) {
		ProcedureHistory procedureHistory = getProcedureHistory(procedureExecutionKey);
		// Only results collected within the procedure's minimum refresh interval are returned;
		// older ones count as absent.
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
		// Unlike getRecentProcedureResult, this returns the latest result of any age.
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

		for (ProcedureHistory procedureHistory: procedureHistories.values()) {
			// Matches by table name equal to the procedure name and leaves out SSR, health-check
			// and mobile-monitoring histories, so only regular results are returned.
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
		// Nothing is kept for procedures whose retention mode is NEVER.
		if (procedure.getDataRetentionMode() != Procedure.DataRetentionMode.NEVER) {
			Arguments arguments = pArguments.toArgumentsWithDefaults(procedure);
			ProcedureExecutionKey procedureExecutionKey = new ProcedureExecutionKey(procedure, arguments);
			// History entries are created and updated under the monitor so two results for one key
			// cannot create two entries.
			synchronized (procedureHistoriesMonitor) {
				ProcedureHistory procedureHistory = getProcedureHistory(procedureExecutionKey);
				if (procedureHistory == null) {
					procedureHistory = new ProcedureHistory(getMonitoredEntityName(), procedure.getPackageName(), procedure.getProcedureName(), procedure.getKeyColumnName(), arguments);
					procedureHistories.put(procedureExecutionKey, procedureHistory);
				} 
				// Non-historic data is cleared before the new result is stored.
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

		// Qualifies the path and blocks on the job queue for up to the given timeout.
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
		// Only a connected entity queues the job; otherwise the empty state result is returned.
		if (getMonitoredEntityState() == MonitoredEntityState.CONNECTED) {
			InteractiveProcedureJob interactiveProcedureJob = new InteractiveProcedureJob(jobOwner, procedure, arguments, persistenceOverride);
			queueJob(interactiveProcedureJob, "procedure");
			if (log.isDebug()) {
				log.debug(toDebugString() + " wait for job " + interactiveProcedureJob);
			}
			long time = System.currentTimeMillis();
			// A wait that ends without completion returns an EXECUTION_TIMEOUT result rather than
			// throwing.
			if (!interactiveProcedureJob.waitForJobToFinish(timeout)) {
				if (log.isDebug()) {
					log.debug(toDebugString() + " timed out waiting for job " + interactiveProcedureJob);
				}

				// Return a time out result which is a valid result but empty.
				return new ProcedureResult(procedure, ExitStatus.EXECUTION_TIMEOUT, new ProcedureException(procedure.getDefinitionPath(), "Collection timed out"), overridingFinishTime, failure);
			}
			// The result is taken from the job so it is handed over once; a missing result is
			// reported as a timeout too.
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
		return createEmptyProcedureResult(procedure);
	}

	private ProcedureResult blockingProcedureExecution(Procedure procedure, Arguments arguments, long overridingFinishTime, Boolean persistenceOverride, Failure failure) {
		// The default wait passed to the timed overload is 300000.
		return blockingProcedureExecution(procedure, arguments, overridingFinishTime, persistenceOverride, failure, 300000L);
	}

	/**
	 * Schedule a procedure for execution with its default arguments.
	 *
	 * @param procedure the procedure to schedule
	 */
	private void scheduleProcedure(Procedure procedure) {
		assert !isDisabled(): "attempt to schedule procedure for the disabled monitored entity : " + this;
		// RAC procedures are not scheduled on entities that carry a RACInstanceNumber.
		if (procedure.isRACProcedure() && isRACNodeMonitoredEntity()) {
			return;
		}
		// The job's execution key is built from the procedure's default arguments.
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
		// Entities whose "rac" property is "true" get no health-check jobs.
		if ( isRACMonitoredEntity()) {
			return;
		}
		queueJob(new HealthCheckProcedureJob(jobOwner, procedure), "Health check procedure");
	}

	private void scheduleMobileMonitoringProcedure(Procedure procedure) {
		assert !isDisabled(): "attempt to schedule mobile monitoring procedure for the disabled monitored entity : " + this;
		// Entities whose "rac" property is "true" get no mobile-monitoring jobs.
		if ( isRACMonitoredEntity()) {
			return;
		}
		queueJob(new MobileMonitroingProcedureJob(jobOwner, procedure), "Mobile monitoring procedure");
	}

	public void executeAggregatedProcedure(DefinitionPath pPath, Arguments agruments, CountDownLatch latch, ConcurrentLinkedQueue<ProcedureResult> queue ) throws ADKException {
		DefinitionPath path = pPath.toPathWithType(DefinitionType.AGENT, DefinitionType.MONITORED_ENTITY, getMonitoredEntityName());
		// A disconnected node counts down at once so a caller waiting on the latch is not held up
		// by it.
		if (getMonitoredEntityState() != MonitoredEntityState.CONNECTED) {
			latch.countDown();
			return;
		}
		Procedure procedure = getProcedure(path);
		// The node's instance number tags every result this node adds to the queue.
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
			// The comparison is case-sensitive; only "true" counts.
			if (rac.equals("true")) {
				return true;
			}
		}
		return false;
	}

	private boolean isRACNodeMonitoredEntity() {
		String racNode = getProperty("RACInstanceNumber");
		// Any non-empty RACInstanceNumber marks the entity as a RAC node.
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
		switch (runtimeObjectDefinitionPath.getDefinitionType()) {

			case CONNECTION:
				// Connections are looked up by the path as given; they are stored under package
				// paths without the entity segment.
				return (T) connections.get(runtimeObjectDefinitionPath);

			case PROCEDURE:
				return (T) procedures.get(runtimeObjectDefinitionPath);

			case RULE:
				// Procedure rules are searched first, then operational rules.
				for (Procedure procedure: procedures.values()) {
					if (procedure.hasRule(runtimeObjectDefinitionPath)) {
						return (T) procedure.getRule(runtimeObjectDefinitionPath);
					}
				}
				return (T) operationalRules.get(runtimeObjectDefinitionPath);

			default:
				try {
					// Other types are resolved by the owner; lookup failures give null.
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
		// SSR scheduling changes only apply while connected.
		if (getMonitoredEntityState() != MonitoredEntityState.CONNECTED) {
			return;
		}
		// The schedule is enabled only when both the component and the agent-wide SSR service
		// enable it.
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
		// Enabled: schedule when nothing is queued, otherwise reschedule the queued jobs;
		// disabled: remove the queued jobs.
		if (enabled) {
			List<Job> matchingJobs = findMatchingJobs(jobFilter);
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
			removeMatchingJobs(jobFilter);
			if (log.isDebug()) {
				log.debug("Stopping SSR procedure " + procedureDefinitionPath);
			}
		}
	}

	private void updateHealthCheckProcedureSchedule(Procedure procedure, boolean enabled) {
		updateHealthCheckProcedureSchedule(procedure, procedure.getDefinitionPath(), enabled);
	}

   private void updateHealthCheckProcedureSchedule(Procedure procedure,
                                                   DefinitionPath procedureDefinitionPath,
                                                   boolean enabled)
   {
      if (procedure == null)
      {
         log.warn("Attempt to update the Health check schedule of a non-existent procedure.");
         return;
      }

      if (procedureDefinitionPath == null)
      {
         log.warn("Attempt to update the Health check schedule of a procedure without a definition path.");
         return;
      }

      RemovalJobFilter jobFilter = new RemovalJobFilter()
      {
         @Override
         public boolean matches(Job job)
         {
            return job instanceof HealthCheckProcedureJob &&
               ((HealthCheckProcedureJob)job).getDefinitionPath().equals(procedureDefinitionPath);
         }

         @Override
         public String getRemovalReason()
         {
            return "Health check procedure disabled";
         }
      };

      // Same handling as SSR: schedule when nothing is queued, reschedule queued jobs, or remove
      // them when disabled.
      if (enabled)
      {
         List<Job> matchingJobs = findMatchingJobs(jobFilter);
         if (matchingJobs.size() == 0)
         {
            scheduleHealthCheckProcedure(procedure);

            if (log.isDebug())
            {
               log.debug("Starting Health check procedure " + procedureDefinitionPath);
            }
         }
         else
         {
            for (Job job : matchingJobs)
            {
               ((HealthCheckProcedureJob)job).reschedule();
            }

            if (log.isDebug())
            {
               log.debug("Rescheduling Health check procedure " + procedureDefinitionPath);
            }
         }
      }
      else
      {
         removeMatchingJobs(jobFilter);

         if (log.isDebug())
         {
            log.debug("Stopping Health check procedure " + procedureDefinitionPath);
         }
      }
   }

   private void updateMobileMonitoringProcedureSchedule(Procedure procedure, boolean enabled)
   {
      // A null procedure is passed on so the overload below can log it.
      updateMobileMonitoringProcedureSchedule(procedure, procedure == null ? null : procedure.getDefinitionPath(), enabled);
   }

   private void updateMobileMonitoringProcedureSchedule(Procedure procedure,
                                                        DefinitionPath procedureDefinitionPath,
                                                        boolean enabled)
   {
      if (procedure == null)
      {
         log.warn("Attempt to update the mobile monitoring schedule of a non-existent procedure.");
         return;
      }

      if (procedureDefinitionPath == null)
      {
         log.warn("Attempt to update the mobile monitoring schedule of a procedure without a definition path.");
         return;
      }

      RemovalJobFilter jobFilter = new RemovalJobFilter()
      {
         @Override
         public boolean matches(Job job)
         {
            return job instanceof MobileMonitroingProcedureJob &&
               ((MobileMonitroingProcedureJob)job).getDefinitionPath().equals(procedureDefinitionPath);
         }

         @Override
         public String getRemovalReason()
         {
            return "mobile monitoring procedure disabled";
         }
      };

      // Same handling as SSR and health check, using the mobile-monitoring job type.
      if (enabled)
      {
         List<Job> matchingJobs = findMatchingJobs(jobFilter);
         if (matchingJobs.size() == 0)
         {
            scheduleMobileMonitoringProcedure(procedure);

            if (log.isDebug())
            {
               log.debug("Starting mobile monitoring procedure " + procedureDefinitionPath);
            }
         }
         else
         {
            for (Job job : matchingJobs)
            {
               ((MobileMonitroingProcedureJob)job).reschedule();
            }

            if (log.isDebug())
            {
               log.debug("Rescheduling mobile monitoring procedure " + procedureDefinitionPath);
            }
         }
      }
      else
      {
         removeMatchingJobs(jobFilter);

         if (log.isDebug())
         {
            log.debug("Stopping mobile monitoring procedure " + procedureDefinitionPath);
         }
      }
   }

   @Override
   public void updateProcedureScheduling(
      final DefinitionPath procedureDefinitionPath,
      ProcedureScheduleComponent procedureScheduleComponent)
   {
      assert procedureDefinitionPath.containsType(DefinitionType.MONITORED_ENTITY) : "Procedure path (" +
         procedureDefinitionPath + ") must contain a monitored entity type";

      // Scheduling only applies while the ME is connected.
      if (getMonitoredEntityState() != MonitoredEntityState.CONNECTED)
      {
         return;
      }

      List<Job> matchingJobs = findMatchingJobs(new JobFilter()
      {
         @Override
         public boolean matches(Job job)
         {
            return job instanceof NonInteractiveProcedureJob
               && ((NonInteractiveProcedureJob)job).getDefinitionPath().equals(procedureDefinitionPath);
         }
      });

      if (procedureScheduleComponent.isEnabled())
      {
         if (matchingJobs.size() == 0)
         {
            // A new schedule is only created for a known procedure.
            Procedure procedure = getProcedure(procedureDefinitionPath);
            if (procedure == null)
            {
               log.warn("Attempt to update the schedule of a non-existent procedure " + procedureDefinitionPath);
               return;
            }

            if (log.isDebug())
            {
               log.debug("Starting procedure " + procedureDefinitionPath);
            }
            scheduleProcedure(procedure);
         }
         else
         {
            if (log.isDebug())
            {
               log.debug("Rescheduling procedure " + procedureDefinitionPath);
            }
            for (Job job : matchingJobs)
            {
               ((NonInteractiveProcedureJob)job).reschedule();
            }
         }
      }
      else
      {
         if (log.isDebug())
         {
            log.debug("Stopping procedure " + procedureDefinitionPath);
         }

         for (Job job : matchingJobs)
         {
            // Disabled schedules cancel the queued jobs with a reason instead of removing them.
            job.cancelWithReason("procedure disabled");
         }
      }
   }

   @Override
   public void updateHealthCheckProcedureScheduling(
      final DefinitionPath procedureDefinitionPath,
      LucyScheduleComponent lucyScheduleComponent)
   {
      assert procedureDefinitionPath != null : "required argument procedureDefinitionPath is missing";
      assert lucyScheduleComponent != null : "required argument procedureLucyComponent is missing";

      // First, check to ensure this Procedure exists in this ME.
      Procedure procedure = getProcedure(procedureDefinitionPath);
      if (procedure == null)
      {
         log.error("Attempt to update the Health check schedule of a non-existent procedure " + procedureDefinitionPath);
         return;
      }

      // Now, retrieve any Health check jobs matching this Procedure.
      List<Job> matchingJobs = findMatchingJobs(new JobFilter()
      {
         @Override
         public boolean matches(Job job)
         {
            return job instanceof HealthCheckProcedureJob
               && ((HealthCheckProcedureJob)job).getDefinitionPath().equals(procedureDefinitionPath);
         }
      });

      // Requires both the procedure's Lucy schedule and the agent-wide health-check switch.
      if (lucyScheduleComponent.isEnabled() && lucyService.isHealthCheckEnabled())
      {
         // If there were no matching jobs, then this is a 'new' Health check procedure, so schedule it.
         if (matchingJobs.size() == 0)
         {
            scheduleHealthCheckProcedure(procedure);

            if (log.isDebug())
            {
               log.debug("Starting Health check procedure " + procedureDefinitionPath);
            }
         }

         // However, if a job was found, then the schedule must have changed in some way, so re-schedule it.
         else
         {
            for (Job job : matchingJobs)
            {
               ((HealthCheckProcedureJob)job).reschedule();
            }

            if (log.isDebug())
            {
               log.debug("Rescheduling Health check procedure " + procedureDefinitionPath);
            }
         }
      }
      else
      {
         for (Job job : matchingJobs)
         {
            // Disabling cancels the queued jobs with a reason.
            job.cancelWithReason("Health check disabled");
         }

         if (log.isDebug())
         {
            log.debug("Stopping Health check procedure " + procedureDefinitionPath);
         }
      }
   }

   @Override
   public void updateMobileMonitoringProcedureScheduling(final DefinitionPath procedureDefinitionPath,
                                                         ProcedureMobileMonitoringComponent procedureCloudComponent)
   {
      assert procedureDefinitionPath != null : "required argument procedureDefinitionPath is missing";
      assert procedureCloudComponent != null : "required argument procedureCloudComponent is missing";

      // First, check to ensure this Procedure exists in this ME.
      Procedure procedure = getProcedure(procedureDefinitionPath);
      if (procedure == null)
      {
         log.error("Attempt to update the Cloud schedule of a non-existent procedure " + procedureDefinitionPath);
         return;
      }

      // Now, retrieve any Cloud jobs matching this Procedure.
      List<Job> matchingJobs = findMatchingJobs(new JobFilter()
      {
         @Override
         public boolean matches(Job job)
         {
            return job instanceof MobileMonitroingProcedureJob
               && ((MobileMonitroingProcedureJob)job).getDefinitionPath().equals(procedureDefinitionPath);
         }
      });

      // Requires both the procedure's mobile-monitoring component and the agent-wide switch.
      if (procedureCloudComponent.isEnabled() && lucyService.isMobileMonitoringEnabled())
      {
         // If there were no matching jobs, then this is a 'new' Cloud procedure, so schedule it.
         if (matchingJobs.size() == 0)
         {
            scheduleMobileMonitoringProcedure(procedure);

            if (log.isDebug())
            {
               log.debug("Starting Cloud procedure " + procedureDefinitionPath);
            }
         }

         // However, if a job was found, then the schedule must have changed in some way, so re-schedule it.
         else
         {
            for (Job job : matchingJobs)
            {
               ((MobileMonitroingProcedureJob)job).reschedule();
            }

            if (log.isDebug())
            {
               log.debug("Rescheduling Cloud procedure " + procedureDefinitionPath);
            }
         }
      }
      else
      {
         for (Job job : matchingJobs)
         {
            job.cancelWithReason("Cloud disabled");
         }

         if (log.isDebug())
         {
            log.debug("Stopping Cloud procedure " + procedureDefinitionPath);
         }
      }
   }

   @Override
   public DefinitionPath getTechnologyPath()
   {
      TechnologyComponent technologyComponent = getTechnologyComponent();

      if (technologyComponent != null)
      {
         return technologyComponent.getPath();
      }
      else
      {
         // Entities without a technology report UNDEFINED_TECHNOLOGY.
         return DefinitionPathConstants.UNDEFINED_TECHNOLOGY;
      }
   }

   @Override
   public double getTechnologyVersion()
   {
      TechnologyComponent technologyComponent = getTechnologyComponent();

      if (technologyComponent != null)
      {
         return technologyComponent.getVersion(configurationStore);
      }
      else
      {
         // Entities without a technology report version 0.
         return 0;
      }
   }

   @Override
   @JsonProperty("Technology")
   public String getTechnologyAndBrand()
   {
      // Serialized as "Technology"; entities without a technology give an empty string.
      TechnologyComponent technologyComponent = getTechnologyComponent();

      if (technologyComponent != null)
      {
         return technologyComponent.getTechnologyAndBrand();
      }
      else
      {
         return "";
      }
   }

   public TechnologyComponent getTechnologyComponent()
   {
      return ((TechnologyComponent)getRuntimeDefinition().getComponent(ComponentType.TECHNOLOGY));
   }

   @Override
   public ColumnHistory getColumnHistory(Identifier identifier, Arguments arguments)
   {
      if (log.isDebug())
      {
         log.debug(toDebugString() + ".getColumnHistory(" + identifier + "," + arguments + ")");
      }

      ColumnHistory columnHistory = null;
      // The procedure path is built from the column identifier.
      DefinitionPath procedurePath = new DefinitionPath(identifier);
      Procedure procedure = procedures.get(procedurePath);

      if (procedure == null)
      {
         if (log.isDebug())
         {
            log.debug("No ColumnHistory for " + identifier + "; no such procedure");
         }
      }
      else if (arguments == Arguments.ANY_ARGUMENTS)
      {
         // Go through the ProcedureHistories and pull out
         // all that contain the specific Identifier
         // required by the calling client.

         columnHistory = new ColumnHistory(identifier);

         // With ANY_ARGUMENTS every history containing the identifier is merged into one
         // ColumnHistory.
         for (ProcedureHistory procedureHistory : procedureHistories.values())
         {
            if (procedureHistory.getIdentifier().contains(identifier))
            {
               ColumnHistory oneCTS = procedureHistory.getColumnHistory(identifier);

               // Copy the columns to the one being returned.
               for (Column column : oneCTS.getColumns())
               {
                  boolean added = false;
                  while (!added)
                  {
                     try
                     {
                        columnHistory.addColumn(column);
                        added = true;
                     }
                     catch (DuplicateTimestampException exception)
                     {
                        // A duplicate timestamp is moved on by one until it is free: two columns
                        // at T end up at T and T+1, and a third at T+2.
                        column = FixedColumnFactory.createFixedColumn(column, column.getTimeStamp() + 1);
                     }
                  }
               }
            }
         }
      }
      else
      {
         // Just return the ColumnHistory for the
         // given MonitoredEntity, Table name, and
         // Arguments.

         // Try to find ProcedureHistory for the
         // specified Arguments if it exists.

         synchronized (procedureHistoriesMonitor)
         {
            // A specific argument set is read under the monitor; no history means an empty
            // ColumnHistory.
            ProcedureHistory procedureHistory =
               getProcedureHistory(new ProcedureExecutionKey(procedure, arguments));

            if (procedureHistory == null)
            {
               columnHistory = new ColumnHistory(identifier);
            }
            else
            {
               if (log.isDebug())
               {
                  log.debug(this + ".getProcedureHistory - found " + procedureHistory);
               }

               columnHistory = procedureHistory.getColumnHistory(identifier);
            }
         }
      }

      if (log.isDebug())
      {
         log.debug(toDebugString() + ".getColumnHistory(" + identifier + "," + arguments + ")" + " - returned " + columnHistory);
      }
      return columnHistory;
   }

   /**
    * Returns all {@link Identifier} objects corresponding to all known columns this monitored entity supports.
    * <p>
    * @return a list containing all columns defined for this monitored entity.
    */
   public Collection<? extends Identifier> getDefinedColumns()
   {
      // Every column of every procedure in this technology's packages becomes one identifier.
      List<Identifier> columnIDList = new ArrayList<Identifier>(2000);

      MonitoredEntityDefinition meDefn = ((MonitoredEntityDefinition)getRuntimeDefinition());

      // Collect the packages assigned to this ME's technology.
      DefinitionPath technologyPath = meDefn.getTechnologyPath();
      Collection<PersistentDefinition> packagesByTechnology =
         meOwner.getPackagesByTechnology(technologyPath);
      if (packagesByTechnology != null)
      {
         // Build an identifier from each package/procedure/column name combination.
         for (PersistentDefinition packageDefinition : packagesByTechnology)
         {
            String packageName = packageDefinition.getDefinitionPath().getDefinitionNameForType(DefinitionType.PACKAGE);

            for (PersistentDefinition procedureDefinition : packageDefinition.getChildren(DefinitionType.PROCEDURE))
            {
               ProcedureContentComponent procedureContentComponent = (ProcedureContentComponent)procedureDefinition.getComponent(ComponentType.PROCEDURE_CONTENT);
               String procedureName = procedureDefinition.getDefinitionPath().getDefinitionNameForType(DefinitionType.PROCEDURE);
               List<String> columnNames = procedureContentComponent.getColumnNames();
               for (String columnName : columnNames)
               {
                  columnIDList.add(new FixedIdentifier(getMonitoredEntityName(), packageName, procedureName, columnName));
               }
            }
         }
      }

      return columnIDList;
   }

   public boolean containsTable(Identifier identifier)
   {
      assert identifier != null : "identifier is a required parameter";
      assert identifier.getMonitoredEntityName().equals(getMonitoredEntityName()) : "wrong MonitoredEntity";

      // True when any history's table name matches, whatever the arguments.
      for (ProcedureHistory procedureHistory : procedureHistories.values())
      {
         if (procedureHistory.getIdentifier().getTableName().equals(identifier.getTableName()))
         {
            return true;
         }
      }
      return false;
   }

   @Override
   public String getProperty(String pName)
   {
      // Searches the full hierarchy, including template and package.
      return getProperty(pName, true);
   }

   @Override
   public String getPropertyForTechnology(String name, DefinitionPath pTechnologyPath)
   {
      // Technology prefixes match, so asking for os/windows matches an entity on
      // os/windows/<version>; otherwise the chain of hosts is searched.
      if (getTechnologyPath().startsWith(pTechnologyPath))
      {
         return getProperty(name);
      }

      MonitoredEntity hostME = getHostME();

      if (hostME != null)
      {
         return hostME.getPropertyForTechnology(name, pTechnologyPath);
      }

      return null;
   }

   public MonitoredEntity getHostME()
   {
      String hostName = getHostedByName();

      if (hostName != null)
      {
         // Null when there is no host name or no running entity with that name.
         return meOwner.getMonitoredEntity(hostName);
      }

      return null;
   }

   @Override
   public String getValueForCombiningMap(String key)
   {
      // Property values are what the combining map reads.
      return getProperty(key);
   }

   private String getProperty(String pName, boolean searchHeirarchy)
   {
      String value = null;

      if (pName != null)
      {
         // Names starting with "!" are read only from the persisted properties.
         if (pName.startsWith("!"))
         {
            value = getPersistedProperty(pName);
         }
         else if (pName.equalsIgnoreCase("monitoredEntityVersion"))
         {
            MonitoredEntityDefinition monitoredEntityDefinition = (MonitoredEntityDefinition)getRuntimeDefinition();
            DefinitionPath technologyPath = monitoredEntityDefinition.getTechnologyPath();
            // The version is the version segment of the technology path.
            value = TechnologyDefinitionType.VERSION.extractNameForTypeFromPath(technologyPath);
         }
         else if (pName.equalsIgnoreCase("monitoredEntityName"))
         {
            value = getRuntimeDefinition().getName();
         }
         else if (pName.equalsIgnoreCase("monitoredEntityDisplayName"))
         {
            value = getRuntimeDefinition().getDisplayName();
         }
         else if (pName.equalsIgnoreCase("topsqlrowlimit"))
         {
            // The total row limit is shared by entities of the same technology: with 3 of them,
            // min(1000 / 3, 200) = min(333, 200) = 200; with 10, 100.
            int sqlServerCount = meOwner.countMEsWithTechnology(getTechnologyAndBrand());
            int limit = TOP_SQL_CONNECTION_ROW_LIMIT;
            if (sqlServerCount > 0)
            {
               limit = Math.min(TOP_SQL_TOTAL_ROW_LIMIT / sqlServerCount,
                                TOP_SQL_CONNECTION_ROW_LIMIT);
            }
            value = Integer.toString(limit);
         }
         else if (pName.equalsIgnoreCase("diagnostic_server"))
         {
            value = meOwner.getDomain();
         }
         else if (pName.equalsIgnoreCase("diagnostic_server_for_SQL"))
         {
            try
            {
               // Computed once for all entities: colons become underscores, the result is encoded,
               // then "%" becomes "_" and "+" is removed.
               if (safeDomain.get() == null)
               {
                  safeDomain.set(Utils.encode(meOwner.getDomain().replaceAll(":", "_"))
                                         .replaceAll("%", "_")
                                         .replaceAll("\\+", ""));
               }
            }
            catch (ADKException exception)
            {
               safeDomain.set("");
            }
            value = safeDomain.get();
         }
         else if (pName.equalsIgnoreCase("essentialDisplayName"))
         {
            value = getMonitoredEntityDisplayName();
         }
      }

      // Order after the special names: entity properties, then connection properties, then
      // template and package properties.
      if (value == null)
      {
         PropertiesComponent propertiesComponent =
            ((PropertiesComponent)getRuntimeDefinition().getComponent(ComponentType.PROPERTIES));
         if (propertiesComponent != null)
         {
            Property property = propertiesComponent.getProperty(pName);
            if (property != null)
            {
               value = property.getValue();
            }
         }
      }

      if (value == null)
      {
         // Connection properties are read plainly here, without the encrypted getter or host
         // fallback of getConnectionProperty.
         PropertiesComponent connectionPropertiesComponent =
            ((PropertiesComponent)getRuntimeDefinition().getComponent(ComponentType.ME_CONNECTION_PROPERTIES));
         if (connectionPropertiesComponent != null)
         {
            Property property = connectionPropertiesComponent.getProperty(pName);
            if (property != null)
            {
               value = property.getValue();
            }
         }
      }

      if (searchHeirarchy && value == null)
      {
         // Fall back to the template property, then to the package property.

         value = getTemplateProperty(pName);

         if (value == null)
         {
            // The package lookup relies on getPackagePath, which expects exactly one package for
            // the technology.
            PersistentDefinition packageDefinition = configurationStore.findDefinitionByPath(getPackagePath());
            if (packageDefinition != null)
            {
               PropertiesComponent propertiesComponent =
                  (PropertiesComponent)packageDefinition.getComponent(ComponentType.PROPERTIES);
               if (propertiesComponent != null)
               {
                  value = propertiesComponent.getPropertyValue(pName);
               }
            }
         }
      }

      if (log.isDebug())
      {
         log.debug(this + ".getProperty(" + pName + ") = " + value);
      }

      return value;
   }

   // SERVICES IMPLEMENTATION

   @Override
   public DataService getDataService()
   {
      return dataService;
   }

   @Override
   public EventService getEventService()
   {
      return eventService;
   }

   @Override
   public CommunicationsService getCommunicationsService()
   {
      return communicationsService;
   }

   @Override
   public EmailService getEmailService()
   {
      return emailService;
   }

   @Override
   public SnmpService getSnmpService()
   {
      return snmpService;
   }

   @Override
   public ThreadService getThreadService()
   {
      return threadService;
   }

   @Override
   public void raiseAlarms(Rule rule, List<Alarm> alarmList, boolean snoozeStateChanged, long timeStamp)
   {
      meAlarms.raiseAlarms(rule, alarmList, snoozeStateChanged, timeStamp);
   }

  @Override
  public void clearAllAlarms(DefinitionPath pDefinitionPath) {
    assert pDefinitionPath.containsType(DefinitionType.MONITORED_ENTITY) : "Alarm path (" + pDefinitionPath
        + ") must contain a monitored entity type";

    meAlarms.clearAllAlarms(pDefinitionPath);
  }

  @Override
  public Object getPackageProperty(DefinitionPath procedureDefinitionPath, String name) {
    // The entity segment is removed and the procedure level dropped:
    // AGENT/MONITORED_ENTITY/m/PACKAGE/p/PROCEDURE/x becomes AGENT/PACKAGE/p.
    DefinitionPath packagePath = procedureDefinitionPath.toPathWithoutType(DefinitionType.MONITORED_ENTITY).getParentPath();
    PersistentDefinition packageDefinition = configurationStore.findDefinitionByPath(packagePath);
    if (packageDefinition != null) {
      PropertiesComponent propertiesComponent = (PropertiesComponent) packageDefinition
          .getComponent(ComponentType.PROPERTIES);
      if (propertiesComponent != null) {
        return propertiesComponent.getPropertyValue(name);
      }
    }
    return null;
  }

  /**
   * This method returns a collection of {@link Relationship} objects
   */
  @Override
  public Collection<Relationship> getRelationships(RelationshipType relationshipType) {
    MonitoredEntityDefinition meDefn = (MonitoredEntityDefinition) getRuntimeDefinition();
    MERelationshipsComponent comp = (MERelationshipsComponent) meDefn
        .getComponent(ComponentType.ME_RELATIONSHIPS);
    if (comp != null) {
      return comp.getRelationshipsByType(relationshipType);
    }
    // Entities without relationships return an empty list.
    return Collections.emptyList();
  }

  /**
   * @return the name of the host of this Monitored Entity, or null if no host.
   * The host is determined by the HOSTED_BY relationship, falling back to the cluster host name.
   */
  public String getHostedByName() {
    // The host name is computed once and cached until an event resets haveCachedHostedBy.
    if (!haveCachedHostedBy) {
      // The value is computed once and cached.
      haveCachedHostedBy = true;
      hostedByName = null;

      MERelationshipsComponent mERelationshipsComponent = (MERelationshipsComponent) getRuntimeDefinition()
          .getComponent(ComponentType.ME_RELATIONSHIPS);
      if (mERelationshipsComponent != null) {
        Relationship relationship = mERelationshipsComponent
            .getManyToOneRelationshipByType(RelationshipType.HOSTED_BY);
        if (relationship != null) {
          hostedByName = relationship.getMonitoredEntityName();
        }
      }
      // Without a HOSTED_BY relationship, a non-empty cluster host name is used.
      if (hostedByName == null && !Strings.isNullOrEmpty(clusterHostName.get())) {
        hostedByName = clusterHostName.get();
      }
    }
    return hostedByName;
  }

  public int getAncestorCount() {
    int ancestorCount = 0;
    // Counts HOSTED_BY links upward: A hosted by B hosted by C gives 2; a link to an entity that
    // is not running ends the count.
    MERelationshipsComponent meRelationshipsComponent = (MERelationshipsComponent) getRuntimeDefinition()
        .getComponent(ComponentType.ME_RELATIONSHIPS);
    while (meRelationshipsComponent != null) {
      Relationship relationship = meRelationshipsComponent
          .getManyToOneRelationshipByType(RelationshipType.HOSTED_BY);
      if (relationship == null) {
        meRelationshipsComponent = null;
      } else {
        MonitoredEntity parent = meOwner.getMonitoredEntity(relationship.getMonitoredEntityName());
        if (parent == null) {
          meRelationshipsComponent = null;
        } else {
          ancestorCount++;
          meRelationshipsComponent = (MERelationshipsComponent) parent.getRuntimeDefinition()
              .getComponent(ComponentType.ME_RELATIONSHIPS);
        }
      }
    }
    while (meRelationshipsComponent != null) {
      Relationship relationship = meRelationshipsComponent
          .getManyToOneRelationshipByType(RelationshipType.RAC_MEMBER_OF_CLUSTER);
      if (relationship == null) {
        meRelationshipsComponent = null;
      } else {
        MonitoredEntity parent = meOwner.getMonitoredEntity(relationship.getMonitoredEntityName());
        if (parent == null) {
          meRelationshipsComponent = null;
        } else {
          ancestorCount++;
          meRelationshipsComponent = (MERelationshipsComponent) parent.getRuntimeDefinition()
              .getComponent(ComponentType.ME_RELATIONSHIPS);
        }
      }
    }
    return ancestorCount;
  }

  public void removeProcedureJobs(final DefinitionPath procedureDefinitionPath) {
    assert procedureDefinitionPath.containsType(DefinitionType.MONITORED_ENTITY) : "Procedure path ("
        + procedureDefinitionPath + ") must contain a monitored entity type";

    // Only exact NonInteractiveProcedureJob instances are removed; SSR, health-check and mobile
    // jobs stay.
    removeMatchingJobs(new RemovalJobFilter() {
      @Override
      public boolean matches(Job pJob) {
        return pJob.getClass() == NonInteractiveProcedureJob.class
            && ((NonInteractiveProcedureJob) pJob).getDefinitionPath().equals(procedureDefinitionPath);
      }

      @Override
      public String getRemovalReason() {
        return "procedure removed";
      }
    });
  }

  /**
   * @return the first part of the name of the Monitored Entity.
   * e.g. for ORANODE1.ORA.host.example returns ORANODE1
   */
  private String getShortName() {
    String meName = getMonitoredEntityName();
    int dotPos = meName.indexOf(".");
    // A name starting with a dot is returned whole.
    if (dotPos > 0) {
      meName = meName.substring(0, dotPos);
    }
    return meName;
  }

  public String getTemplateProperty(String name) {
    String value = null;
    DefinitionProvider templateDefn = getTemplateDefinition();
    if (templateDefn != null) {
      PropertiesComponent properties = (PropertiesComponent) templateDefn
          .getComponent(ComponentType.PROPERTIES);
      if (properties != null) {
        // A template without the property gives null.
        value = properties.getPropertyValue(name, null);
      }
    }
    if (log.isTrace()) {
      log.trace("getTemplateProperty(" + name + "): " + value);
    }

    return value;
  }

  private DefinitionProvider getTemplateDefinition() {
    // May be null when the technology has no template.
    return (DefinitionProvider) configurationStore.findTemplateByTechnology(getTechnologyPath());
  }

  public String getMEPropertyOnly(String name) {
    // Entity and connection properties only, without template or package fallbacks.
    return getProperty(name, false);
  }

  @Override
  public List<ProcedureResult> getLatestProcedureResults() {
    return null;
  }

  @Override
  public DefinitionPath getMEDefinitionPath() {
    return getDefinitionPath();
  }

  @Override
  public Identifier getTableIdentifier() {
    return null;
  }

  @Override
  public String getKeyColumnName() {
    return null;
  }

  @Override
  public String getPrettyKeyColumnName() {
    return null;
  }

  @Override
  public String getProcedureDisplayName(String procedureName) {
    // Built from this entity, its single package and the procedure name; an unknown procedure
    // shows its plain name.
    DefinitionPath path = new DefinitionPath(getProcedureOwnersPath(), DefinitionType.PACKAGE, getPackagePath()
        .getDefinitionNameForType(DefinitionType.PACKAGE), DefinitionType.PROCEDURE, procedureName);
    Procedure procedure = getProcedure(path);
    if (procedure != null) {
      return procedure.getDisplayName();
    }

    return procedureName;
  }

  @Override
  public Alarm findLatestAlarm(Alarm pAlarm) {
    // Looks up by the alarm's rule path and key.
    return meAlarms.getLatestAlarm(pAlarm.getRuleRuntimeDefnPath(), pAlarm.getKey());
  }

  @Override
  public Alarm findExistingAlarm(Alarm pAlarm) {
    return meAlarms.getAlarm(pAlarm.getRuleRuntimeDefnPath(), pAlarm.getKey(), pAlarm.getTimeFirstRaised());
  }

  @Override
  public void executeAlarmActions(Rule rule, List<Alarm> pAlarmList, boolean pRaiseAlarms,
      boolean pSnoozeStateChanged, long pTimeStamp) {
    // Actions run only when configured for the rule's alarms.
    alarmActionExecutor.executeIfMatched(rule, pAlarmList, pRaiseAlarms, pSnoozeStateChanged, pTimeStamp);
  }

  public void causeUnplannedOutage(String reason) {
    // The outage starts on the job queue.
    queueJob(new StartUnplannedOutageJob(jobOwner, reason), "causeUnplannedOutage");
  }

  private void doStartUnplannedOutage(String reason) {
    if (log.isDebug()) {
      log.debug(toDebugString() + ".doStartUnplannedOutage()");
    }

    // A disabled entity does not start outages.
    if (isDisabled()) {
      if (log.isDebug()) {
        log.debug(toDebugString() + ".doStartUnplannedOutage() - ME disabled; do nothing");
      }

      return;
    }

    // All connections, including subscription ones, are closed without alarms before the outage is
    // entered.
    disconnectAllConnections(false);

    putIntoUnplannedOutageState(reason, true);
  }

  /**
   * Holds in memory the running procedure subscriptions for one procedure execution key
   */
  class ProcedureSubscriptions implements ProcedureResultHandler, OnSubscribeConnectionProvider {

    /**
     * The procedure is fixed for every subscription that shares the execution key.
     */
    private final Procedure procedure;
    /**
     * Arguments come from the first subscription; later ones have the same key and so the same
     * arguments.
     */
    private final Arguments arguments;
    /**
     * Keyed by subject, so a second subscription with the same subject replaces the first.
     */
    private final Map<String, ProcedureSubscription> procedureSubscriptions;
    private final ProcedureExecutionKey procedureExecutionKey;

    ProcedureSubscriptions(ProcedureSubscription pProcedureSubscription, Procedure pProcedure) {
      // Initial capacity for up to 256 subscribers before resizing.
      procedureSubscriptions = new HashMap<>(256);
      arguments = pProcedureSubscription.getArguments();
      procedure = pProcedure;
      procedureExecutionKey = pProcedureSubscription.getProcedureExecutionKey();
      addSubscription(pProcedureSubscription);
    }

    public Collection<ProcedureSubscription> getProcedureSubscriptions() {
      // Returns a copy, so callers can iterate while subscriptions change.
      return new ArrayList<>(procedureSubscriptions.values());
    }

    DefinitionPath getDefinitionPath() {
      return procedure.getDefinitionPath();
    }

    long getShortestExecutionInterval() {
      // Long.MAX_VALUE means no subscribers; each subscription may lower it: intervals 60000 and
      // 15000 give 15000.
      long shortestExecutionInterval = Long.MAX_VALUE;

      for (ProcedureSubscription procedureSubscription : procedureSubscriptions.values()) {
        shortestExecutionInterval = procedureSubscription.shorterExecutionInterval(shortestExecutionInterval);
      }

      return shortestExecutionInterval;
    }

    NonInteractiveProcedureJob createAndQueueProcedureJob() {
      NonInteractiveProcedureJob nonInteractiveProcedureJob = new NonInteractiveProcedureJob(jobOwner,
          procedure, arguments, procedureExecutionKey);
      // Queued through the entity so duplicate-key checks apply.
      queueJob(nonInteractiveProcedureJob, "subscribed procedure");

      return nonInteractiveProcedureJob;
    }

    void addSubscription(ProcedureSubscription procedureSubscription) {
      procedureSubscriptions.put(procedureSubscription.getSubject(), procedureSubscription);
    }

    /**
     * remove Subscription if it exists
     * 
     * @return true if there are no more subscriptions remaining
     */
    boolean removeSubscription(ProcedureSubscription procedureSubscription) {
      // Returns true once nothing is left, so the caller can drop the whole entry.
      procedureSubscriptions.remove(procedureSubscription.getSubject());

      return procedureSubscriptions.size() == 0;
    }

    /**
     * Call each procedure subscription and remove the subscription if it is disconnected
     */
    @Override
    public boolean handleProcedureResult(DefinitionPath procedurePath, ProcedureResult procedureResult,
        Arguments arguments, com.raldaro.adk.runtime.procedure.Procedure procedure) {
      if (log.isDebug()) {
        log.debug(this + ".handleProcedureResult()");
      }

      Iterator<ProcedureSubscription> procedureSubscriptionIterator = procedureSubscriptions.values()
          .iterator();
      while (procedureSubscriptionIterator.hasNext()) {
        ProcedureSubscription procedureSubscription = procedureSubscriptionIterator.next();

        // Each subscriber gets the result; disconnected ones are removed after delivery through
        // the iterator.
        procedureSubscription.handleProcedureResult(procedurePath, procedureResult, arguments, procedure);

        if (procedureSubscription.isDisconnected()) {
          procedureSubscriptionIterator.remove();

          if (log.isDebug()) {
            log.debug(MonitoredEntity.this + " no client to receive result for procedure " + procedurePath);
          }
        }
      }

      // Always false; the return value is not used as a persisted flag here.
      return false;
    }

    boolean containsSubscription(ProcedureSubscription pProcedureSubscription) {
      for (ProcedureSubscription procedureSubscription : procedureSubscriptions.values()) {
        // Matches by equals across all subscribers.
        if (procedureSubscription.equals(pProcedureSubscription)) {
          return true;
        }
      }

      return false;
    }

    public ProcedureExecutionKey getProcedureExecutionKey() {
      return procedureExecutionKey;
    }

    @Override
    public String toString() {
      return "ProcedureSubscriptions(" + procedureExecutionKey + ")";
    }

    @Override
    public Connection findConnection(DefinitionPath connectionPath) throws ADKException {
      assert !isDisabled() : "attempt to find connection for the disabled monitored entity : " + this;

      // Created lazily without locking.
      if (onSubscribeConnections == null) {
        onSubscribeConnections = new HashMap<>(32);
      }

      // Each execution key gets its own connection to the same connection path.
      OnSubscribeConnectionKey onSubscribeConnectionKey = new OnSubscribeConnectionKey(procedureExecutionKey,
          connectionPath);

      Connection connection = onSubscribeConnections.get(onSubscribeConnectionKey);
      if (connection == null) {
        Connection connectionFromME = connections.get(connectionPath);
        if (connectionFromME == null) {
          log.error("Cannot find ON_SUBSCRIBE connection " + connectionPath);
          return null;
        }
        // Only ON_SUBSCRIBE connections may be used per subscription; errors return null.
        if (connectionFromME.getConnectionType() != ConnectionType.ON_SUBSCRIBE) {
          log.error("Wrong connection type for " + connectionPath + "; must be an ON_SUBSCRIBE type");
          return null;
        }

        // A new connection is built with the entity-qualified path and configured with the
        // subscription arguments.
        connection = new Connection(MonitoredEntity.this, connectionPath.toPathWithType(DefinitionType.AGENT,
            DefinitionType.MONITORED_ENTITY, getMonitoredEntityName()));
        connection.setArguments(arguments);
        onSubscribeConnections.put(onSubscribeConnectionKey, connection);
      }

      return connection;
    }

    public boolean isEmpty() {
      return procedureSubscriptions.isEmpty();
    }
  }

  private OperationalRule findOperationalRule(OperationalRuleType ruleType) {
    // The rule name depends on the technology; the first rule matching case-insensitively wins.
    String ruleName = ruleType.getRuleName(getMETechnologyAndBrand());
    for (OperationalRule rule : operationalRules.values()) {
      if (rule.getName().equalsIgnoreCase(ruleName)) {
        return rule;
      }
    }

    return null;
  }

  @Override
  public String getMETechnologyAndBrand() {
    TechnologyComponent techComp = getTechnologyComponent();
    if (techComp != null) {
      return techComp.getTechnologyAndBrand();
    }

    // Null when there is no technology.
    return null;
  }

  @Override
  public String getTechnologyProperty(String name) {
    PersistentDefinition techDefinition = configurationStore.findDefinitionByPath(getTechnologyPath());
    if (techDefinition == null) {
      return null;
    }

    PropertiesComponent techProps = (PropertiesComponent) techDefinition
        .getComponent(ComponentType.PROPERTIES);
    if (techProps == null) {
      return null;
    }

    // Overlaid technology properties are searched; any missing step gives null.
    techProps = techProps.getOverlaidProperties(configurationStore);
    if (techProps == null) {
      return null;
    }

    Property prop = techProps.getProperty(name);
    if (prop == null) {
      return null;
    }

    return prop.getValue();
  }

  @Override
  public TechnologyComponent.TechnologyVersionComparator getTechnologyVersionComparator() {
    // Created lazily; concurrent callers may each create one.
    if (technologyVersionComparator == null) {
      technologyVersionComparator = new TechnologyComponent.TechnologyVersionComparator(configurationStore);
    }

    return technologyVersionComparator;
  }

  public void addRuntimeStatistics(String pPrefix, Map<String, Object> stats) {
    String prefix = pPrefix + getMonitoredEntityName();
    // Keys are joined with a bullet character, forming paths such as <prefix><name>•Status.
    stats.put(prefix + "\u2022" + "Status", getMonitoredEntityState());
    stats.put(prefix + "\u2022" + "SSR enabled", isSSREnabled());
    stats.put(prefix + "\u2022" + "Technology", getTechnologyAndBrand());
    stats.put(prefix + "\u2022" + "Version", getMonitoredEntityVersionName());

    if (timeLastConnected > 0) {
      stats.put(prefix + "\u2022" + "Up Time", TimeUtils.toPrettyDuration(
          System.currentTimeMillis() - timeLastConnected, false));
    }

    // for each procedure statistic type, find the procedures with the longest average execution time,
    // the highest failure percentage and the largest average row count.
    int length = ProcedureStatisticType.values().length;
    // One slot per ProcedureStatisticType, indexed by ordinal.
    String[] longestProcedureName = createStringArray(length);
    double[] longestProcedureTime = createdoubleArray(length);
    String[] failedProcedureName = createStringArray(length);
    double[] failedProcedureMax = createdoubleArray(length);
    String[] largestRowCountProcedureName = createStringArray(length);
    double[] largestAverageRowCount = createdoubleArray(length);

    for (Procedure procedure : procedures.values()) {
      procedure.addRuntimeStatistics(prefix, stats);

      for (ProcedureStatisticType procedureStatisticType : ProcedureStatisticType.values()) {
        int index = procedureStatisticType.ordinal();

        double averageExectionTime = procedure.getAverageExectionTime(procedureStatisticType);
        // Strict greater-than keeps the first procedure on ties, and zero values are never
        // reported since the arrays start at 0.
        if (averageExectionTime > longestProcedureTime[index]) {
          longestProcedureTime[index] = averageExectionTime;
          longestProcedureName[index] = procedure.getProcedureName();
        }

        double percentageFailure = procedure.getPercentageFailure(procedureStatisticType);
        if (percentageFailure > failedProcedureMax[index]) {
          failedProcedureMax[index] = percentageFailure;
          failedProcedureName[index] = procedure.getProcedureName();
        }

        double averageRowCount = procedure.getAverageRowCount(procedureStatisticType);
        if (averageRowCount > largestAverageRowCount[index]) {
          largestAverageRowCount[index] = averageRowCount;
          largestRowCountProcedureName[index] = procedure.getProcedureName();
        }
      }
    }

    for (ProcedureStatisticType procedureStatisticType : ProcedureStatisticType.values()) {
      int index = procedureStatisticType.ordinal();
      String procedurePrefix = prefix + "\u2022" + "Procedures" + "\u2022"
          + procedureStatisticType.getDescription();

      // Only statistics with a winning procedure are reported.
      if (longestProcedureName[index] != null) {
        stats.put(procedurePrefix + "\u2022" + "Longest execution - Name", longestProcedureName[index]);
        stats.put(procedurePrefix + "\u2022" + "Longest execution - Time (average)",
            longestProcedureTime[index]);
      }
      if (failedProcedureName[index] != null) {
        stats.put(procedurePrefix + "\u2022" + "Most failures - Name", failedProcedureName[index]);
        stats.put(procedurePrefix + "\u2022" + "Most failures - Percent", failedProcedureMax[index]);
      }
      if (largestRowCountProcedureName[index] != null) {
        stats.put(procedurePrefix + "\u2022" + "Largest average row count - Name",
            largestRowCountProcedureName[index]);
        stats.put(procedurePrefix + "\u2022" + "Largest average row count - Row Count",
            largestAverageRowCount[index]);
      }
    }

    addPlannedOutageState(prefix, stats);
    addConnectionSummary(prefix, stats);
  }

  private String[] createStringArray(int length) {
    String array[] = new String[length];
    // Fills with the values Java already uses for new arrays.
    Arrays.fill(array, null);
    return array;
  }

  private double[] createdoubleArray(int length) {
    double array[] = new double[length];
    Arrays.fill(array, 0.0);
    return array;
  }

   private void addPlannedOutageState(String prefix, Map<String, Object> stats) {
      String newPrefix = prefix + "•" + "OutageState" + "•";
		for (Outage outage : getOutages().values()) {
			// One entry per outage id with its state.
			stats.put(newPrefix + outage.getId(), outage.getState());
		}
	}

   private void addConnectionSummary(String pPrefix, Map<String, Object> stats) {
	   String curMETechAndBrand = getTechnologyAndBrand();

      // Only these two technologies get a connection summary, from a fixed set of collector
      // procedures.
      if (curMETechAndBrand.equals("os/windows") ||
            curMETechAndBrand.equals("database/sqlserver")) {

			Map<String, String[]> connectionMap = new HashMap<String, String[]>();

			if (curMETechAndBrand.equals("os/windows")) {
				connectionMap.put("windows", new String[] { "Memory", "OperatingSystem", "PhysicalDiskDrive" });
			} else {
				connectionMap.put("sqlserver_spotlight", new String[] { "GeneralDBStats", "SQLConnections", "SQLVersionInfo" });
			}

			for (Map.Entry<String, String[]> entrySet : connectionMap.entrySet()) {
				for (String procedureName : entrySet.getValue()) {
					// The key uses empty arguments, so only results of runs without arguments are
					// found.
					ProcedureExecutionKey procedureKey = new ProcedureExecutionKey(JavaCollector.createChildProcedurePath(this, entrySet.getKey(), procedureName), new HashMap<>(), Arguments.EMPTY_ARGUMENTS);

					ProcedureResult windowsResult = getLatestProcedureResult(procedureKey);
					if (windowsResult != null) {
						for (Column column : windowsResult.getOutputColumns()) {
							// Exclude standard columns
							if (!AbstractColumn.isStandardColumn(column.getName())) {
								for (int i = 0; i < column.size(); i++) {
									stats.put(pPrefix + "•" + "Info" + "•" + procedureName + "•" +i + "•" + column.getName(), column.getStringValue(i));
								}
							}
						}
					}
				}
			}
		}
	}
	
	
	public void setPhysicalHost(String pPhysicalHostName) {
		// Only dynamic hosts track their physical host; null names are ignored.
		if (!isDynamicHost() || pPhysicalHostName == null) {
			return;
		}
		
		// Stored lower-cased before comparison with the current HOSTED_BY relationship.
		clusterHostName.set(pPhysicalHostName.toLowerCase());
		
		MERelationshipsComponent meRelationshipsComponent = (MERelationshipsComponent)getRuntimeDefinition().getComponent(ComponentType.ME_RELATIONSHIPS);
		if (meRelationshipsComponent == null) {
			meRelationshipsComponent = new MERelationshipsComponent();
		}
		
		String oldHostName = "";
		Relationship hostedByRelationship = meRelationshipsComponent.getManyToOneRelationshipByType(RelationshipType.HOSTED_BY);
		if (hostedByRelationship != null) {
			oldHostName = hostedByRelationship.getMonitoredEntityName();
		}
		
		// Nothing happens when the host has not changed.
		if (Strings.isChanged(clusterHostName.get(), oldHostName)) {
			// The cache is marked valid so getHostedByName does not rebuild it while the
			// relationship is updated.
			haveCachedHostedBy = true;	// Don't query the DB yet
			hostedByName  = null;	// ... so ensure the new cache is valid.

			boolean foundHost = false;
			// Only os/windows entities are candidates; names match on the part before the first
			// dot, compared case-sensitively, so "node1.corp" matches an entity named
			// "node1.example".
			for (PersistentDefinition anMEDefinition : configurationStore.findDefinitionsByType(DefinitionType.MONITORED_ENTITY)) {
				TechnologyComponent techComp = (TechnologyComponent)anMEDefinition.getComponent(ComponentType.TECHNOLOGY);
				if (techComp == null ||
						!techComp.getTechnologyAndBrand().equals("os/windows")) {
					continue;
				}
				
				String name = anMEDefinition.getName();
				if (toUnqualifiedHostName(clusterHostName.get()).equals(toUnqualifiedHostName(name))) {
					// The entity's own name replaces the reported host name once a match is found.
					clusterHostName.set(name);
					foundHost = true;
					break;
				}
			}
			
			//Flag if Host was found
			clusterHostFound = foundHost;

			updateHostedByRelationship(meRelationshipsComponent);
			// A found host clears HOST_MISSING; otherwise a persistent HOST_MISSING alarm names
			// the physical host.
			if (clusterHostFound) {
				clearOperationalAlarm(OperationalRuleType.HOST_MISSING, null);
			}
			else {
				raiseOperationalAlarm(
					OperationalRuleType.HOST_MISSING,
					null,
					"",
					"The SQL Server cluster connection '" + getMonitoredEntityDisplayName()
                  + "' is running on physical host '" + pPhysicalHostName
                  + "' but an OS connection for that host cannot be found.",
					null,
					true);
			}
			
			// Severities are recalculated since the status-source entities may have changed.
			obtainHighestRelatedSeverityAndReEvaluate();
		}
	}
	
	private String toUnqualifiedHostName(String name) {
		int dotIndex = name.indexOf(".");
		// A dot at index 0 does not count, so such names are kept whole.
		if (dotIndex > 0) {
			return name.substring(0, dotIndex);
		}
		else {
			return name;
		}
	}
	
	/**
	 * Updates the relationship ensuring that MEs around that host are known about the relationship.
	 * This will also set/clear the OldHostName property. If the host is now known then the hosted by
	 * will be set.
	 */
	private void updateHostedByRelationship(MERelationshipsComponent meRelationshipsComponent) {
		
		/*
		 * Get the definition and check it is available - fail if it is not
		 */
		PersistentDefinition meDefinition = configurationStore.findDefinitionByPath(getDefinitionPath());
		assert meDefinition != null : "PersistentDefinition missing for " + getMonitoredEntityName();
		
		try {
			
			/*
			 * Retrieve the old hostname, working on a copy of the relationships list
			 */
			String oldHostName = null;
			// Works on a copy; only the first HOSTED_BY relationship is removed.
			List<Relationship> relationships = new ArrayList<Relationship>(meRelationshipsComponent.getRelationships());
			
			Iterator<Relationship> iterator = relationships.iterator();
			while (iterator.hasNext()) {
				Relationship existingRelationship = iterator.next();
				
				if (existingRelationship.getRelationshipType() == RelationshipType.HOSTED_BY) {
					oldHostName = existingRelationship.getMonitoredEntityName();
					iterator.remove();
					break;
				}
			}
	
			/*
			 * Add the new relationship if the host is available
			 */
			if (clusterHostFound) {
				// The new relationship is added only when the host is known.
				relationships.add(new Relationship(clusterHostName.get(), RelationshipType.HOSTED_BY));
			}
	
			// Update the ME Definition's component (discarding the old one)
			meDefinition.setComponent(new MERelationshipsComponent(relationships));
			
			// The previous host name becomes OldHostName, or the property is removed when there
			// was none.
			updateProperty("OldHostName", oldHostName, meDefinition);
	
			// Store the updated definition
			configurationStore.updateDefinition(meDefinition);

			// Get, modify, and put the relationship component for the old host (if known) to the store so to break its set link.
			if (oldHostName != null) {
				// The old host loses its link to this entity.
				PersistentDefinition oldHostDefinition = configurationStore.findDefinitionByPath(DefinitionPath.createMEPath(oldHostName));
				if (oldHostDefinition != null) {
					MERelationshipsComponent oldRelationshipsComponent = (MERelationshipsComponent)oldHostDefinition.getComponent(ComponentType.ME_RELATIONSHIPS);
					if (oldRelationshipsComponent != null) {
						oldHostDefinition.setComponent(oldRelationshipsComponent.toMERelationshipsComponentWithout(getMonitoredEntityName()));
						configurationStore.updateDefinition(oldHostDefinition);
					}
				}
			}

			// Now handle the new host
			if (clusterHostFound) {
				PersistentDefinition newHostDefinition = configurationStore.findDefinitionByPath(DefinitionPath.createMEPath(clusterHostName.get()));
				if (newHostDefinition != null) {
					MERelationshipsComponent newRelationshipsComponent = (MERelationshipsComponent)newHostDefinition.getComponent(ComponentType.ME_RELATIONSHIPS);
					if (newRelationshipsComponent == null) {
						newRelationshipsComponent = new MERelationshipsComponent();
					}
		
					// The new host gains a HOST_TO link to this entity.
					newHostDefinition.setComponent(newRelationshipsComponent.toMERelationshipsComponentWith(getMonitoredEntityName(), RelationshipType.HOST_TO));
		
					// Store the updated host definition
					configurationStore.updateDefinition(newHostDefinition);
				}
	
				// Broadcast the relationship change
				meOwner.broadcastMEConfigurationChange(Relationship.createRelationshipChangedMessage(getMonitoredEntityName(), oldHostName, clusterHostName.get(), RelationshipType.HOSTED_BY));
				
				hostedByName = clusterHostName.get();
			} else {
				// Broadcast the relationship change
				meOwner.broadcastMEConfigurationChange(Relationship.createRelationshipChangedMessage(getMonitoredEntityName(), oldHostName, "", RelationshipType.HOSTED_BY));
				hostedByName = null;
			}
			// The cache stays valid with the value just set.
			haveCachedHostedBy  = true;
		} catch (ADKException exception) {
			log.error("Updating the hosted by relationship for " + getMonitoredEntityName() + " failed : " + exception, exception);
		}
	}

	private void updateProperty(String propertyName, String propertyValue, PersistentDefinition meDefinition) throws ADKException {
		PropertiesComponent propertiesComponent = (PropertiesComponent) meDefinition.getComponent(ComponentType.PROPERTIES);
		// Empty values remove the first property of that name and drop the component when it
		// becomes empty.
		if (Strings.isNullOrEmpty(propertyValue)) {
			if (propertiesComponent != null) {
				List<Property> propertyList = new ArrayList<Property>(propertiesComponent.getProperties());
				Iterator<Property> iterator = propertyList.iterator();
				while (iterator.hasNext()) {
					Property property = iterator.next();
					if (property.getName().equals(propertyName)) {
						iterator.remove();
						break;
					}
				}
				if (propertyList.isEmpty()) {
					meDefinition.removeComponent(ComponentType.PROPERTIES);
				}
				else {
					meDefinition.setComponent(new PropertiesComponent(propertyList));
				}
			}
		} 
		else {
			// Other values are appended to a copy of the properties.
			Property oldHostProperty = new Property(propertyName, propertyValue);
			if (propertiesComponent == null) {
				propertiesComponent = new PropertiesComponent(oldHostProperty);
			} 
			else {
				List<Property> propertyList = new ArrayList<Property>(propertiesComponent.getProperties());
				propertyList.add(oldHostProperty);
				propertiesComponent = new PropertiesComponent(propertyList);
			}
			meDefinition.setComponent(propertiesComponent);
		}
	}
	
	public String getAndUpdateOldHost() {
		// Only entity and connection properties are read; a missing value counts as "".
		String oldHostName = getProperty("OldHostName", false);
		if (oldHostName == null) {
			oldHostName = "";
		}
		String currentHostName = getHostedByName();
		// With OldHostName "a" and current host "b", "a" is returned and "b" is stored.
		if (Strings.isChanged(oldHostName, currentHostName)) {
			this.setProperty("OldHostName",  currentHostName);
		}
		
		return oldHostName;
	}
	
	public void meCreated(String pMeName) {
		// Reacts only while a cluster host name is pending and not yet found, matching on the part
		// before the first dot.
		if (clusterHostName.get() != null && !clusterHostFound &&
			toUnqualifiedHostName(pMeName).equals(toUnqualifiedHostName(clusterHostName.get()))) {
			clusterHostName.set(pMeName);
			queueJob(new ClusterHostCreatedJob(jobOwner), "cluster host");
		}
	}
	
	private void clusterHostCreated() {
		MERelationshipsComponent meRelationshipsComponent = (MERelationshipsComponent)getRuntimeDefinition().getComponent(ComponentType.ME_RELATIONSHIPS);
		if (meRelationshipsComponent == null) {
			meRelationshipsComponent = new MERelationshipsComponent();
		}

		// The host is now known: the alarm is cleared, relationships are written and severities
		// recalculated.
		clusterHostFound = true;
		clearOperationalAlarm(OperationalRuleType.HOST_MISSING, null);
		updateHostedByRelationship(meRelationshipsComponent);
		obtainHighestRelatedSeverityAndReEvaluate();
	}
	
	private void obtainHighestRelatedSeverityAndReEvaluate() {
		obtainHighestRelatedSeverity();
		// Re-evaluates with the current overall severity as the own severity.
		reevaluateOverallSeverity(overallSeverity, System.currentTimeMillis(), true);
	}
	
	public Collection<String> getStatusSinkMEs() {
		MonitoredEntityDefinition meDefn = (MonitoredEntityDefinition)getRuntimeDefinition();
		MERelationshipsComponent comp = (MERelationshipsComponent)meDefn.getComponent(ComponentType.ME_RELATIONSHIPS);
		if (comp != null) {
			// Names of entities that receive this entity's severity changes.
			return comp.getStatusSinkMEs();
		}
		
		return Collections.emptyList();
	}
	
	public Collection<String> getStatusSourceMEs() {
		MonitoredEntityDefinition meDefn = (MonitoredEntityDefinition)getRuntimeDefinition();
		MERelationshipsComponent comp = (MERelationshipsComponent)meDefn.getComponent(ComponentType.ME_RELATIONSHIPS);
		if (comp != null) {
			// Names of entities whose severity feeds into this one.
			return comp.getStatusSourceMEs();
		}
		
		return Collections.emptyList();
	}

	public ObjectNode toJSON() throws JsonProcessingException, IOException {
		// Jackson serializes the annotated getters first; the extra fields below are then added to
		// the tree.
		ObjectNode me = (ObjectNode) JSONUtil.mapper.readTree(JSONUtil.mapper.writeValueAsString(this));
		me.put("Enabled", !isDisabled());
		// winAuth defaults to "false" when no value is found through getConnectionProperty.
		String property = getConnectionProperty("winAuth");
		if (property == null) {
			me.put("winAuth", "false");
		}
		else {
			me.put("winAuth", property);
		}

		TechnologyComponent technologyComponent = getTechnologyComponent();
		if (technologyComponent != null) {
			me.put("TechnologyDisplayName", technologyComponent.getTechnologyDisplayName());
		}
		
		String user = getConnectionProperty("username");
		if (user != null) {
			me.put("UserName", user);
		}

		PropertiesComponent component = (PropertiesComponent)getRuntimeDefinition().getComponent(ComponentType.ME_CONNECTION_PROPERTIES);
		// Every other connection property is copied; password is written in its encrypted form and
		// null values are left out.
		for (Property otherProperty : component.getProperties()) {
			// Windows authentication and user name are already added above.
			if (otherProperty.getName().equals("winAuth")) continue;
			if (otherProperty.getName().equals("username")) continue;

			if (otherProperty.getName().equals("password")) {
				me.put(otherProperty.getName(), otherProperty.getEncryptedValue());
			} else {
				if (otherProperty.getValue() != null) {
					me.put(otherProperty.getName(), otherProperty.getValue());
				}
			}
		}
		
		TagsComponent tagComponent = (TagsComponent)getRuntimeDefinition().getComponent(ComponentType.TAGS);
		if (tagComponent != null) {
			// Tags and non-empty relationships are written as POJOs.
			me.putPOJO("Tags", tagComponent.getTags());
		}
		
		MERelationshipsComponent meRelationshipsComponent = (MERelationshipsComponent)getRuntimeDefinition().getComponent(ComponentType.ME_RELATIONSHIPS);
		if (meRelationshipsComponent != null && meRelationshipsComponent.getRelationships().size() > 0) {
			me.putPOJO("Relationships", meRelationshipsComponent.getRelationships());
		}

		return me;
	}

	@Override
	public void clearMatchingAlarms(Filter<Alarm> filter) {
		// Clears alarms of any path that match the filter.
		meAlarms.clearMatchingAlarms(filter);
	}

	@Override
	public String getDomain() {
		return meOwner.getDomain();
	}


	public long getAuxiliaryTimeout() {
		// -1 means no on-demand auxiliary connection timeout applies.
		return auxiliaryTimeout;
	}

	@Override
	public Connection getAuxiliaryConnection() {
		// Only return the first found.
		for (Connection connection : connections.values()) {
			if (connection.getConnectionType() == ConnectionType.ON_DEMAND_AUXILIARY) {
				return connection;
			}
		}
		return null;
	}

	@Override
	public boolean isProcedureScheduledForSSR(DefinitionPath definitionPath) {
		Procedure procedure = getProcedure(definitionPath);
		if (null != procedure) {
			return procedure.isRunForSSR();
		}
		return false;
	}
	@Override
	public boolean isProcedureScheduledForHealthCheck(DefinitionPath definitionPath) {
		Procedure procedure = getProcedure(definitionPath);
		if (null != procedure) {
			return procedure.isRunForHealthCheck();
		}
		return false;
	}

	@Override
	public boolean isProcedureScheduledForMobileMonitoring(DefinitionPath definitionPath) {
		Procedure procedure = getProcedure(definitionPath);
		if (null != procedure) {
			return procedure.isRunForMobileMonitoring();
		}
		return false;
	}

	@Override
	public boolean isProcedureIgnored(DefinitionPath definitionPath) {
		Procedure procedure = getProcedure(definitionPath);
		if (null != procedure) {
			return procedure.isIgnored();
		}
		// Unknown procedures count as ignored.
		return true;
	}

	public boolean isUsingExtendedEvents() {
		// Set from the product settings at the latest connection.
		return usingExtendedEvents;
	}

	private class InteractiveProcedureMessageDispatchListener implements MessageDispatchListener {

		private final Procedure procedure;
		private final DefinitionPath procedureDefinitionPath;
		private final Arguments arguments;
		private final ProcedureResultHandler procedureResultHandler;
		private final Principal principal;

		public InteractiveProcedureMessageDispatchListener(final Procedure pProcedure, final DefinitionPath pProcedureDefinitionPath, final Arguments pArguments, final ProcedureResultHandler pProcedureResultHandler, final Principal pPrincipal) {
			procedure = pProcedure;
			procedureDefinitionPath = pProcedureDefinitionPath;
			arguments = pArguments;
			procedureResultHandler = pProcedureResultHandler;
			principal = pPrincipal;
		}

		@Override
		public void messageDispatchError(Message pMsg, String pTarget, boolean pIsSubject) {
			return;
		}

		@Override
		public void messageDispatched(Message pMsg, String pTarget, boolean pIsSubject) {
			// A recent result is sent straight back; a disabled entity sends nothing; otherwise
			// the procedure is queued with the handler and principal.
			ProcedureResult recentProcedureResult = getRecentProcedureResult(new ProcedureExecutionKey(procedure, arguments));
			if (recentProcedureResult != null) {
				procedureResultHandler.handleProcedureResult(procedureDefinitionPath, recentProcedureResult, arguments, procedure);
			} else if (isDisabled()) {
				// Do nothing silently
			} else {
				queueJob(new InteractiveProcedureJob(jobOwner, procedure, arguments, procedureResultHandler, principal), "interactive procedure");
			}
		}

	}

	private class InteractiveProcedureFailedResultListener implements MessageDispatchListener {

		private final QueryOwner queryOwner;
		private final DefinitionPath procedureDefinitionPath;
		private final ProcedureResultHandler procedureResultHandler;

		public InteractiveProcedureFailedResultListener(final QueryOwner pQueryOwner, final DefinitionPath pProcedureDefinitionPath, final ProcedureResultHandler pProcedureResultHandler) {
			queryOwner = pQueryOwner;
			procedureDefinitionPath = pProcedureDefinitionPath;
			procedureResultHandler = pProcedureResultHandler;
		}

		@Override
		public void messageDispatchError(Message pMsg, String pTarget, boolean pIsSubject) {
		}

		@Override
		public void messageDispatched(Message pMsg, String pTarget, boolean pIsSubject) {
			// The result is built at dispatch time from the entity state's exit status.
			ProcedureResult procedureResult = new ProcedureResult(queryOwner, getMonitoredEntityState().getExitStatus(), getMonitoredEntityState().getExitStatus().getExitMessage(), System.currentTimeMillis(), Failure.IS_NOISY);
			procedureResultHandler.handleProcedureResult(procedureDefinitionPath, procedureResult, null, null);
		}

	}


    /**
     * Map key for per-subscription connections; two keys are equal when both the execution key and
     * the connection path are equal, with nulls allowed.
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
            // Combines both fields with the usual prime 31 so equal keys hash equally.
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
     * Jobs are constructed with this owner; its methods forward to private members of the
     * enclosing entity so jobs run them on the queue thread.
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
            // Uses the highest current alarm severity as the entity's own severity.
            MonitoredEntity.this.reevaluateOverallSeverity(meAlarms.getMaxSeverity(), timestamp, true);
        }
        @Override
        public void makeAvailable() {
            // Only here does the entity become CONNECTED.
            MonitoredEntity.this.setMonitoredEntityStateOnly(MonitoredEntityState.CONNECTED);

            if (readNonAckPersistedAlarms) {
                // When persisted alarms were loaded this cycle, persisted outage alarms are read
                // too and the previous severity of rules is restored for alarms that need no
                // acknowledgement.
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
                // Persisted action data is applied once and then cleared.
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
            // Exposes savedToPlayback under the job-facing name.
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
            // The "Cloud" operation maps to mobile monitoring.
            MonitoredEntity.this.saveResultToMobileMonitoring(procedureResult, procedure, pArguments, updateProcedureHistory);
        }
    }

    /**
     * Returns the name of the ME hosting this one, if there is exactly one HOSTED_BY relationship.
     *
     * @return the name of the parent ME, or null
     */
    public String getParentMeName() {
        Collection<Relationship> relationships = getRelationships(RelationshipType.HOSTED_BY);
        // Exactly one HOSTED_BY relationship is required; zero or several give null.
        if (relationships != null && relationships.size() == 1) {
            Relationship relationship = (Relationship) relationships.toArray()[0];
            return relationship.getMonitoredEntityName();
        }
        return null;
    }

    public boolean isSSRJobScheduled(final ProcedureExecutionKey pProcedureExecutionKey) {
        final Arguments arguments = pProcedureExecutionKey.getArguments();
        // Only the main queue is searched; arguments are compared ignoring the keys in
        // IGNORE_KEYS.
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
        if (technologyComponent != null) {
            return technologyComponent.isRestartedByRelationshipChange(configurationStore);
        }
        // Entities without a technology restart on relationship changes.
        return true;
    }

    public Arguments createDefaultArguments(DefinitionPath procedurePath) {
        Procedure procedure = getProcedure(procedurePath);
        assert (procedure != null): "Procedure must exist " + procedurePath;
        // Only defaults are filled in; the procedure must exist.
        return Arguments.createArguments(new HashMap<>()).toArgumentsWithDefaults(procedure);
    }

    public int licensedValue(){
        String instanceLicensed = getTechnologyProperty("InstanceLicensed");
        // Boolean.parseBoolean accepts "true" in any case; anything else gives 0.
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
     * Exposes internals to tests; its setters write fields directly without the synchronized
     * setters or state commits.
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
            // Stores under the entity-qualified path, unlike setOperationalRule below, which uses
            // the path as given.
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
            throw new IllegalArgumentException("Expected a NonInteractiveProcedureJob but got a " + job.getClass().getName());
        }

        public long calculateExecutionInterval(Job job) {
            if (job instanceof NonInteractiveProcedureJob) {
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
        public void removeMEMonitorConnectionJobs() {
            removeJobsOfTypes(VerifyConnectionsJob.class);
            removeJobsOfTypes(CheckExpirationsJob.class);
        }
        public void replaceAllConnections(Connection withConnection){
            // Replacing values of existing keys is not a structural change, so the iteration
            // continues while connections are swapped.
            for (Map.Entry<DefinitionPath, Connection> connectionEntry : connections.entrySet()) {
                DefinitionPath path = connectionEntry.getKey();
                Connection connection = connectionEntry.getValue();
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    // Do nothing on failed disconnect to allow fake connection to be put in.
                }
                connections.put(path, withConnection);
            }
        }

        public NonInteractiveProcedureJob createNonInteractiveProcedureJob(Procedure procedure) {
            return new NonInteractiveProcedureJob(jobOwner, procedure, Boolean.TRUE);
        }

        public NonInteractiveProcedureJob createNonInteractiveProcedureJob(Procedure procedure, Arguments arguments) {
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

        public void setMonitoredEntityState(MonitoredEntityState meState) {
            // Bypasses the synchronized setter, so no state is committed or published.
            monitoredEntityState = meState;
        }
    }
}
