package com.raldaro.adk.runtime.me;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.alarmaction.AlarmActionExecutor;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ConnectionType;
import com.raldaro.adk.configuration.component.MERelationshipsComponent;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.Relationship;
import com.raldaro.adk.configuration.component.RelationshipType;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmOwner;
import com.raldaro.adk.data.alarm.MEAlarms;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.connection.ConnectionOwner;
import com.raldaro.adk.runtime.connection.OnSubscribeConnectionProvider;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureExecutionKey;
import com.raldaro.adk.runtime.procedure.ProcedureOwner;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.ProcedureResultHandler;
import com.raldaro.adk.runtime.procedure.ProcedureStatisticType;
import com.raldaro.adk.runtime.procedure.ProcedureSubscription;
import com.raldaro.adk.runtime.rule.OperationalRule;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.RemovalJobFilter;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CombiningMapSupplier;
import com.raldaro.adk.util.log.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class MonitoredEntity extends RuntimeObject implements ConnectionOwner, ProcedureOwner, RuleOwner,
    AlarmOwner, CombiningMapSupplier, ProcedureResultHandler {
  private static final Log log = new Log(MonitoredEntity.class);

  private final MEAlarms meAlarms;
  private final Map<DefinitionPath, Connection> connections = new HashMap<>(16);
  private final Map<DefinitionPath, Procedure> procedures = new HashMap<>(64, .5f);
  private final Map<DefinitionPath, OperationalRule> operationalRules = new HashMap<>(8, .5f);

  private final MonitoredEntityOwner meOwner;
  private volatile boolean haveCachedHostedBy = false;
  private volatile String hostedByName;
  private final ConfigurationStore configurationStore;
  private volatile Map<OnSubscribeConnectionKey, Connection> onSubscribeConnections;
  private volatile TechnologyComponent.TechnologyVersionComparator technologyVersionComparator;
  private final JobOwner jobOwner = new MonitoredEntityJobOwner();
  private long timeLastConnected;
  private AtomicReference<String> clusterHostName = new AtomicReference<>();
  private AlarmActionExecutor alarmActionExecutor;

  @Override
  public void clearAllAlarms(DefinitionPath pDefinitionPath) {
    // The check runs only when assertions are enabled, and the path must name a monitored entity.
    assert pDefinitionPath.containsType(DefinitionType.MONITORED_ENTITY) : "Alarm path (" + pDefinitionPath
        + ") must contain a monitored entity type";

    meAlarms.clearAllAlarms(pDefinitionPath);
  }

  @Override
  public Object getPackageProperty(DefinitionPath procedureDefinitionPath, String name) {
    // Dropping the monitored-entity part and taking the parent turns a procedure path into its
    // package path. The result is null if that package or its properties component is missing.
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
    // Returns an empty list, never null, when the definition has no relationships component.
    if (comp != null) {
      return comp.getRelationshipsByType(relationshipType);
    }
    return Collections.emptyList();
  }

  /**
   * @return the name of the host of this Monitored Entity, or null if no host.
   * The host is determined by the HOSTED_BY relationship, falling back to the cluster host name.
   */
  public String getHostedByName() {
    // The flag is set before the lookup runs, and the result is kept even when it is null. Once
    // cached, a later HOSTED_BY relationship or cluster host name is not picked up here.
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
      // The cluster host name is only a fallback when no HOSTED_BY relationship names a host. A
      // null or empty cluster name counts as no host.
      if (hostedByName == null && !Strings.isNullOrEmpty(clusterHostName.get())) {
        hostedByName = clusterHostName.get();
      }
    }
    return hostedByName;
  }

  /**
   * Counts HOSTED_BY hops upward, such as A hosted by B hosted by C, where C has no HOSTED_BY,
   * giving 2. The walk stops at the first entity without that relationship, or at a host name that
   * meOwner does not know.
   */
  public int getAncestorCount() {
    int ancestorCount = 0;
    MERelationshipsComponent meRelationshipsComponent = (MERelationshipsComponent) getRuntimeDefinition()
        .getComponent(ComponentType.ME_RELATIONSHIPS);
    // Each pass moves to the parent's relationships component, so a parent without that component
    // also ends the walk.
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

    removeMatchingJobs(new RemovalJobFilter() {
      @Override
      public boolean matches(Job pJob) {
        // This uses an exact class comparison, so subclasses of NonInteractiveProcedureJob are not
        // removed. Only jobs for this exact procedure path match.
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
    // dotPos > 0 keeps the whole name when it has no dot or starts with a dot. For example, ".X"
    // stays ".X" and "ORANODE1" stays "ORANODE1".
    int dotPos = meName.indexOf(".");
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
        // Returns null when the template, its properties component or the property is missing.
        value = properties.getPropertyValue(name, null);
      }
    }
    if (log.isTrace()) {
      log.trace("getTemplateProperty(" + name + "): " + value);
    }

    return value;
  }

  private DefinitionProvider getTemplateDefinition() {
    return (DefinitionProvider) configurationStore.findTemplateByTechnology(getTechnologyPath());
  }

  public String getMEPropertyOnly(String name) {
    return getProperty(name, false);
  }

  @Override
  public List<ProcedureResult> getLatestProcedureResults() {
    // Always null here, not an empty list.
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
    // The path is built from this entity's procedure-owner path and package name, so only
    // procedures in the same package are found.
    DefinitionPath path = new DefinitionPath(getProcedureOwnersPath(), DefinitionType.PACKAGE, getPackagePath()
        .getDefinitionNameForType(DefinitionType.PACKAGE), DefinitionType.PROCEDURE, procedureName);
    Procedure procedure = getProcedure(path);
    if (procedure != null) {
      return procedure.getDisplayName();
    }

    // Falls back to the raw procedure name when no procedure exists at the built path.
    return procedureName;
  }

  @Override
  public Alarm findLatestAlarm(Alarm pAlarm) {
    return meAlarms.getLatestAlarm(pAlarm.getRuleRuntimeDefnPath(), pAlarm.getKey());
  }

  @Override
  public Alarm findExistingAlarm(Alarm pAlarm) {
    return meAlarms.getAlarm(pAlarm.getRuleRuntimeDefnPath(), pAlarm.getKey(), pAlarm.getTimeFirstRaised());
  }

  @Override
  public void executeAlarmActions(Rule rule, List<Alarm> pAlarmList, boolean pRaiseAlarms,
      boolean pSnoozeStateChanged, long pTimeStamp) {
    alarmActionExecutor.executeIfMatched(rule, pAlarmList, pRaiseAlarms, pSnoozeStateChanged, pTimeStamp);
  }

  public void causeUnplannedOutage(String reason) {
    queueJob(new StartUnplannedOutageJob(jobOwner, reason), "causeUnplannedOutage");
  }

  private void doStartUnplannedOutage(String reason) {
    if (log.isDebug()) {
      log.debug(toDebugString() + ".doStartUnplannedOutage()");
    }

    // A disabled entity is left untouched, and its connections are not closed.
    if (isDisabled()) {
      if (log.isDebug()) {
        log.debug(toDebugString() + ".doStartUnplannedOutage() - ME disabled; do nothing");
      }

      return;
    }

    // All connections are dropped before the entity is put into the unplanned-outage state.
    disconnectAllConnections(false);

    putIntoUnplannedOutageState(reason, true);
  }

  /**
   * Holds in memory the running procedure subscriptions for one procedure execution key
   */
  class ProcedureSubscriptions implements ProcedureResultHandler, OnSubscribeConnectionProvider {

    private final Procedure procedure;
    private final Arguments arguments;
    private final Map<String, ProcedureSubscription> procedureSubscriptions;
    private final ProcedureExecutionKey procedureExecutionKey;

    /**
     * The arguments and execution key come from the first subscription only. Later subscriptions
     * added to this group share them.
     */
    ProcedureSubscriptions(ProcedureSubscription pProcedureSubscription, Procedure pProcedure) {
      procedureSubscriptions = new HashMap<>(256);
      arguments = pProcedureSubscription.getArguments();
      procedure = pProcedure;
      procedureExecutionKey = pProcedureSubscription.getProcedureExecutionKey();
      addSubscription(pProcedureSubscription);
    }

    public Collection<ProcedureSubscription> getProcedureSubscriptions() {
      // Returns a copy, so callers can iterate while subscriptions are added or removed.
      return new ArrayList<>(procedureSubscriptions.values());
    }

    DefinitionPath getDefinitionPath() {
      return procedure.getDefinitionPath();
    }

    long getShortestExecutionInterval() {
      // With no subscriptions the result stays Long.MAX_VALUE.
      long shortestExecutionInterval = Long.MAX_VALUE;

      for (ProcedureSubscription procedureSubscription : procedureSubscriptions.values()) {
        shortestExecutionInterval = procedureSubscription.shorterExecutionInterval(shortestExecutionInterval);
      }

      return shortestExecutionInterval;
    }

    NonInteractiveProcedureJob createAndQueueProcedureJob() {
      NonInteractiveProcedureJob nonInteractiveProcedureJob = new NonInteractiveProcedureJob(jobOwner,
          procedure, arguments, procedureExecutionKey);
      queueJob(nonInteractiveProcedureJob, "subscribed procedure");

      return nonInteractiveProcedureJob;
    }

    void addSubscription(ProcedureSubscription procedureSubscription) {
      // Subscriptions are keyed by subject, so a second subscription with the same subject
      // replaces the first.
      procedureSubscriptions.put(procedureSubscription.getSubject(), procedureSubscription);
    }

    /**
     * remove Subscription if it exists
     * 
     * @return true if there are no more subscriptions remaining
     */
    boolean removeSubscription(ProcedureSubscription procedureSubscription) {
      // Removing an absent subject is harmless. The true result tells the caller the group is now
      // empty.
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

      // Results go to every subscription first. Disconnected ones are then dropped through the
      // iterator, so the map is not modified behind the loop.
      Iterator<ProcedureSubscription> procedureSubscriptionIterator = procedureSubscriptions.values()
          .iterator();
      while (procedureSubscriptionIterator.hasNext()) {
        ProcedureSubscription procedureSubscription = procedureSubscriptionIterator.next();

        procedureSubscription.handleProcedureResult(procedurePath, procedureResult, arguments, procedure);

        if (procedureSubscription.isDisconnected()) {
          procedureSubscriptionIterator.remove();

          if (log.isDebug()) {
            log.debug(MonitoredEntity.this + " no client to receive result for procedure " + procedurePath);
          }
        }
      }

      // Always false, whether or not subscriptions were removed.
      return false;
    }

    /**
     * This matches by equals, not by subject. A different subscription with the same subject is
     * not found here even though it would replace this one in the map.
     */
    boolean containsSubscription(ProcedureSubscription pProcedureSubscription) {
      for (ProcedureSubscription procedureSubscription : procedureSubscriptions.values()) {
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

    /**
     * Each procedure execution key gets its own Connection per connection path. It is built lazily
     * from the entity's ON_SUBSCRIBE connection and reused for later calls with the same key.
     */
    @Override
    public Connection findConnection(DefinitionPath connectionPath) throws ADKException {
      assert !isDisabled() : "attempt to find connection for the disabled monitored entity : " + this;

      if (onSubscribeConnections == null) {
        onSubscribeConnections = new HashMap<>(32);
      }

      OnSubscribeConnectionKey onSubscribeConnectionKey = new OnSubscribeConnectionKey(procedureExecutionKey,
          connectionPath);

      Connection connection = onSubscribeConnections.get(onSubscribeConnectionKey);
      if (connection == null) {
        // The entity must already hold a connection at this path, and it must be ON_SUBSCRIBE.
        // Otherwise the error is logged and null is returned rather than thrown.
        Connection connectionFromME = connections.get(connectionPath);
        if (connectionFromME == null) {
          log.error("Cannot find ON_SUBSCRIBE connection " + connectionPath);
          return null;
        }
        if (connectionFromME.getConnectionType() != ConnectionType.ON_SUBSCRIBE) {
          log.error("Wrong connection type for " + connectionPath + "; must be an ON_SUBSCRIBE type");
          return null;
        }

        // The copy is addressed under this entity's agent and monitored-entity path. It carries
        // the subscription's arguments, so two subscription groups with different arguments never
        // share a connection.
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

  /**
   * Rule names are matched case-insensitively against the name derived from this entity's
   * technology and brand. The first match in map iteration order is returned.
   */
  private OperationalRule findOperationalRule(OperationalRuleType ruleType) {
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

    // Properties are read after overlaying through the configuration store. Any missing step along
    // the way yields null rather than an exception.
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
    // Created on first use from the configuration store. Callers racing here may each build one,
    // and the last assignment is kept.
    if (technologyVersionComparator == null) {
      technologyVersionComparator = new TechnologyComponent.TechnologyVersionComparator(configurationStore);
    }

    return technologyVersionComparator;
  }

  public void addRuntimeStatistics(String pPrefix, Map<String, Object> stats) {
    String prefix = pPrefix + getMonitoredEntityName();
    // Statistic keys are path segments joined by the bullet character, for example prefix + name +
    // bullet + "Status".
    stats.put(prefix + "\u2022" + "Status", getMonitoredEntityState());
    stats.put(prefix + "\u2022" + "SSR enabled", isSSREnabled());
    stats.put(prefix + "\u2022" + "Technology", getTechnologyAndBrand());
    stats.put(prefix + "\u2022" + "Version", getMonitoredEntityVersionName());

    // Up Time is only reported after a connection time has been recorded. It is measured in
    // milliseconds from that time to now.
    if (timeLastConnected > 0) {
      stats.put(prefix + "\u2022" + "Up Time", TimeUtils.toPrettyDuration(
          System.currentTimeMillis() - timeLastConnected, false));
    }

    // for each procedure statistic type, find the procedures with the longest average execution time,
    // the highest failure percentage and the largest average row count.
    int length = ProcedureStatisticType.values().length;
    String[] longestProcedureName = createStringArray(length);
    double[] longestProcedureTime = createdoubleArray(length);
    String[] failedProcedureName = createStringArray(length);
    double[] failedProcedureMax = createdoubleArray(length);
    String[] largestRowCountProcedureName = createStringArray(length);
    double[] largestAverageRowCount = createdoubleArray(length);

    // Per statistic type, keeps the procedure with the highest value. The maxima start at 0 and
    // use a strict greater-than. A procedure whose value is 0 is therefore never named, and on a
    // tie the first one seen in HashMap iteration order wins.
    for (Procedure procedure : procedures.values()) {
      procedure.addRuntimeStatistics(prefix, stats);

      for (ProcedureStatisticType procedureStatisticType : ProcedureStatisticType.values()) {
        // The arrays are indexed by enum ordinal, so they are sized from
        // ProcedureStatisticType.values().length.
        int index = procedureStatisticType.ordinal();

        double averageExectionTime = procedure.getAverageExectionTime(procedureStatisticType);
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

      // A null name means no procedure exceeded 0 for that type, and its name and value entries
      // are omitted.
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
    Arrays.fill(array, null);
    return array;
  }

  private double[] createdoubleArray(int length) {
    double array[] = new double[length];
    Arrays.fill(array, 0.0);
    return array;
  }

}
