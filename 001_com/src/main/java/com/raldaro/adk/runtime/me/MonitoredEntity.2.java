package com.raldaro.adk.runtime.me;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.EnvironmentalException;
import com.raldaro.adk.configuration.Acknowledgement;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.LongTermHistoryComponent;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.Relationship;
import com.raldaro.adk.configuration.component.RelationshipType;
import com.raldaro.adk.configuration.component.RuleExclusionsComponent;
import com.raldaro.adk.configuration.component.RuleSnoozeComponent;
import com.raldaro.adk.configuration.component.TagsComponent;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.component.TechnologyDefinitionType;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmOwner;
import com.raldaro.adk.data.alarm.AlarmType;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.data.alarm.MEAlarms;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.runtime.connection.ConnectionOwner;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureOwner;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.ProcedureResultHandler;
import com.raldaro.adk.runtime.procedure.RateReExecution;
import com.raldaro.adk.runtime.product.Product;
import com.raldaro.adk.runtime.rule.OperationalRule;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.service.lucy.LucyService;
import com.raldaro.adk.util.Filter;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.collection.CombiningMapSupplier;
import com.raldaro.adk.util.log.Log;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runtime side of one monitored entity. It owns the entity's procedures, alarms (through meAlarms)
 * and case-insensitive persistent properties. Alarm calls are dropped or redirected for test and
 * destroyed entities.
 */
public class MonitoredEntity extends RuntimeObject implements ConnectionOwner, ProcedureOwner, RuleOwner, AlarmOwner, CombiningMapSupplier, ProcedureResultHandler
{
    private static final Log log = new Log(MonitoredEntity.class);

    private volatile MonitoredEntityState monitoredEntityState = MonitoredEntityState.INITIALISING;

    private final MEAlarms meAlarms;

    /**
     * Sized 64 with load factor 0.5, so it resizes only after 32 entries (64 × 0.5).
     */
    private final Map<DefinitionPath, Procedure> procedures = new HashMap<>(64, 0.5f);

    /**
     * Keyed by the lower-cased name and holding the Property with its original case. Names
     * differing only in case overwrite each other, last write wins.
     */
    private final ConcurrentHashMap<String, Property> persistentProperties = new ConcurrentHashMap<>(64, 0.5f);

    private final MonitoredEntityOwner meOwner;
    private volatile boolean haveCachedHostedBy = false;

    private volatile String displayName;

    private volatile PropertiesComponent oldPropertiesComponent;
    private volatile PropertiesComponent oldTemplatePropertiesComponent;

    private final JobOwner jobOwner = new MonitoredEntityJobOwner();

    /**
     * Null until a related severity has been obtained. It is passed as is to every operational
     * alarm raised.
     */
    private volatile Severity highestRelatedSeverity = null;

    private final LucyService lucyService;

    /**
     * Set only on the test-entity paths, which raise no alarm.
     */
    private String latestAlarmMessage;

    /**
     * Persists only when something changed: the version is missing from the technology path,
     * differs ignoring case, or FullVersion differs. Procedures are reset on every call that
     * reaches the try block, whether or not anything was persisted.
     */
    public void setVersion(String version, String fullVersion)
    {
        assert version != null : "version is a required parameter";
        if (log.isDebug()) { log.debug(this + ".setVersion(" + version + ")"); }

        TechnologyComponent technologyComponent = getTechnologyComponent();
        if (technologyComponent == null)
        {
            log.warn(this + " has no technology defined; cannot update version");
            return;
        }

        // Starts true, so a missing PROPERTIES component or a missing FullVersion property counts
        // as a change and gets persisted.
        boolean fullVersionDiffers = true;
        Property fullVersionProperty = new Property("FullVersion", fullVersion);

        PropertiesComponent propertiesComponent = (PropertiesComponent) getRuntimeDefinition().getComponent(ComponentType.PROPERTIES);
        if (propertiesComponent == null)
        {
            propertiesComponent = new PropertiesComponent(fullVersionProperty);
        }
        else
        {
            Property existingFullVersionProperty = propertiesComponent.getProperty("FullVersion");
            if (existingFullVersionProperty != null)
            {
                fullVersionDiffers = !Strings.isSame(fullVersion, existingFullVersionProperty.getValue());
            }

            // The merged properties are only handed to persistence below; only the technology
            // component is set on the runtime definition here.
            propertiesComponent =
                    new PropertiesComponent(propertiesComponent, fullVersionProperty);
        }

        try
        {
            // A null result means the technology path carries no version yet, so the version is
            // appended to the path as is.
            String existingVersion = TechnologyDefinitionType.VERSION.extractNameForTypeFromPath(technologyComponent.getPath());

            if (existingVersion == null)
            {
                technologyComponent = new TechnologyComponent(new DefinitionPath(technologyComponent.getPath(), DefinitionType.TECHNOLOGY, version));
                // The component is set before persisting, so if persistence throws, the in-memory
                // technology already holds the new version while procedures are not reset.
                getRuntimeDefinition().setComponent(technologyComponent);

                meOwner.persistMonitoredEntityVersion(getDefinitionPath(), technologyComponent, propertiesComponent);
            }
            else if (!existingVersion.equalsIgnoreCase(version))
            {
                // The parent path drops the old version element, so the new version replaces it
                // instead of nesting under it.
                technologyComponent = new TechnologyComponent(new DefinitionPath(technologyComponent.getPath().getParentPath(), DefinitionType.TECHNOLOGY, version));
                getRuntimeDefinition().setComponent(technologyComponent);

                meOwner.persistMonitoredEntityVersion(getDefinitionPath(), technologyComponent, propertiesComponent);
            }
            else if (fullVersionDiffers)
            {
                meOwner.persistMonitoredEntityVersion(getDefinitionPath(), technologyComponent, propertiesComponent);
            }

            for (Procedure procedure : procedures.values())
            {
                procedure.reset();
            }
        }
        catch (ADKException adkException)
        {
            // Failures are logged, not rethrown; the caller cannot tell whether the version was
            // stored.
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
        assert alarm.getRuleRuntimeDefnPath().containsType(DefinitionType.MONITORED_ENTITY) : "Alarm path (" + alarm.getRuleRuntimeDefnPath() + ") must contain a monitored entity type";
        assert !isDisabled() : "attempt to raise alarm for the disabled monitored entity : " + this;

        // Test entities raise nothing; they only keep the last error text for inspection.
        if (isTestME())
        {
            latestAlarmMessage = alarm.getErrorText();
            return;
        }

        // Once destroyed, only MONITORED_ENTITY alarms still get through; other alarm types are
        // silently dropped.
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
            meAlarms.raiseOutageAlarm(rule, alarm, state, snoozeStateChanged);
        }
    }

    /**
     * Returns null for a test entity or when no operational rule of this type exists.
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
            // Holds the meAlarms lock so this raise is serialised with any other code that
            // synchronises on meAlarms.
            synchronized (meAlarms)
            {
                alarm = operationalRule.raiseAlarm(AlarmType.MONITORED_ENTITY, null, errorCode, errorText, publishedState, highestRelatedSeverity, false, true);
            }
            return alarm;
        }
        else if (monitoredEntityState.isDestroyed())
        {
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
            // Skips raising when the failing rule is this same operational rule instance, so a
            // failure inside the operational rule cannot re-raise through itself.
            if (failingRule == null || failingRule != operationalRule)
            {
                // Non-ME operational alarms carry no published state; persistence is left to the
                // caller's flag.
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
            if (log.isDebug()) { log.warn(this + ": Operational rule was null for rule type: " + ruleType, new Exception()); }
        }
    }

    @Override
    public void clearAlarm(DefinitionPath definitionPath, String key)
    {
        assert definitionPath.containsType(DefinitionType.MONITORED_ENTITY) : "Alarm path (" + definitionPath + ") must contain a monitored entity type";
        assert !isDisabled() : "attempt to clear alarm for the disabled monitored entity : " + this;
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
        for (Procedure procedure : procedures.values())
        {
            // The first procedure named RunSQL, ignoring case, is used. With none found, an
            // EnvironmentalException is thrown before anything executes.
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

        // The statement and key go in as the "sql" and "key_value" arguments.
        Arguments arguments = Arguments.createArguments(CollectionUtils.createMap("sql", sql, "key_value", key));
        ProcedureResult result = executeProcedure(definitionPath, arguments, 0L, Boolean.FALSE, false, Failure.IS_SILENT, RateReExecution.DISALLOWED, true);
        // A failed result is turned into an EnvironmentalException carrying its localized error.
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
        // Any state other than CONNECTED counts as unavailable.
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
        Property property = persistentProperties.get(name.toLowerCase());
        if (property != null)
        {
            return property.getValue();
        }
        return null;
    }

    public void persistProperty(String name, String value)
    {
        persistentProperties.put(name.toLowerCase(), new Property(name, value));
        // The owner is notified on every put, including overwrites.
        meOwner.havePersistentProperty(getMonitoredEntityName());
    }

    public Collection<Property> getPersistentProperties()
    {
        // Returns the map's live values view, not a copy; later puts show through it.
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
            // Returns placeholder text rather than null when the entity has no TAGS component.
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
        if (tagsComponent == null) return Collections.emptyList();

        return tagsComponent.getTags();
    }

    @Override
    public void clearAlarm(DefinitionPath definitionPath)
    {
        assert definitionPath.containsType(DefinitionType.MONITORED_ENTITY) : "Alarm path (" + definitionPath + ") must contain a monitored entity type";
        assert !isDisabled() : "attempt to clear alarm for the disabled monitored entity : " + this;
        meAlarms.clear(definitionPath, null);
    }

    public void acknowledge(Acknowledgement acknowledgement)
    {
        // Acknowledgement is queued as a job and applied later, not before this returns.
        queueJob(new AcknowledgeAlarmsJob(jobOwner, acknowledgement), "acknowledgeAlarms");
    }

    @Override
    public void applyConfiguration(Map<ComponentType, Component> components) throws ADKException
    {
        // Disabled state is re-checked for every entry, so entries handled before ME_ENABLED in
        // iteration order are skipped while the entity is still disabled.
        for (ComponentType componentType : components.keySet())
        {
            if (isDisabled() && componentType != ComponentType.ME_ENABLED)
            {
                if (log.isDebug()) { log.debug("Ignore component change for disabled monitored entity : " + this); }
                continue;
            }

            switch(componentType)
            {
                case ME_CONNECTION_PROPERTIES:
                    // Clear the cached display name
                    displayName = null;

                    // The connection properties have changed: restart hosted monitored entities that restart on relationship change
                    Collection<Relationship> relationships = getRelationships(RelationshipType.HOST_TO);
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
                    restart();
                    break;

                case OUTAGES:
                    applyOutages();
                    break;

                case PROPERTIES:
                    // Re-execute procedures affected by the property change
                    checkForProcedureReExecution();
                    break;

                case SSR:
                    updateSSRProcedures();
                    break;

                case ME_ENABLED:
                    applyEnabled();
                    break;

                case ME_RELATIONSHIPS:
                    // The cached hosted-by flag is invalid once relationships change.
                    haveCachedHostedBy = false; // recalculate this
                    if (isRestartedByRelationshipChange())
                    {
                        restart();
                        // A restart leaves this switch, so trigger alarms are not reloaded and
                        // related severity is not recalculated on that path.
                        break;
                    }
                    else
                    {
                        for (Procedure procedure : procedures.values())
                        {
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
                    // Throwing here abandons any component types not yet processed in this map.
                    throw new IllegalArgumentException("Unsupported component type: " + componentType);
            }
        }
    }

    public void rescheduleSSRProcedures()
    {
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
        if (Product.getProduct().isUsingSSR())
        {
            // Update SSR schedules
            LongTermHistoryComponent lthComponent = (LongTermHistoryComponent) getRuntimeDefinition().getComponent(ComponentType.SSR);
            for (Procedure procedure : procedures.values())
            {
                if (procedure.isRunForSSR())
                {
                    // isSSREnabled() is evaluated first, so lthComponent is only read when SSR is
                    // enabled.
                    updateSSRProcedureSchedule(procedure, isSSREnabled() && lthComponent.isEnabled());
                }
            }
        }
    }

    private void updateHealthCheckProcedures()
    {
        // The flag is read once, so every health-check procedure gets the same setting in this
        // pass.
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
        // The flag is read once, so every mobile-monitoring procedure gets the same setting in
        // this pass.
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
     * Returns true only if at least one job was queued. Returns false when SSR is disabled, the
     * product does not use SSR, or nothing matches.
     */
    public boolean doImediateSSRExecutions(String procedureName)
    {
        if (log.isDebug()) { log.debug(this + ".doImmediateSSRProcedureExecutions(" + procedureName + ")"); }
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
                // A null or empty procedure name matches every SSR procedure; otherwise names are
                // compared ignoring case.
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
        // Only a connected entity re-executes. The old snapshots are not updated meanwhile, so the
        // first check after reconnecting compares against the last snapshot taken while connected.
        if (getMonitoredEntityState() != MonitoredEntityState.CONNECTED) return;

        PropertiesComponent propertiesComponent = (PropertiesComponent) getRuntimeDefinition().getComponent(ComponentType.PROPERTIES);
        // On the first call the old component is null.
        checkForProcedureReExecution(oldPropertiesComponent, propertiesComponent);
        oldPropertiesComponent = propertiesComponent;

        DefinitionProvider templateDefinition = getTemplateDefinition();
        if (templateDefinition != null)
        {
            PropertiesComponent templatePropertiesComponent = (PropertiesComponent) templateDefinition.getComponent(ComponentType.PROPERTIES);
            // Reference comparison. It skips a second check when the template shares the same
            // component object as the entity.
            if (templatePropertiesComponent != propertiesComponent)
            {
                checkForProcedureReExecution(oldTemplatePropertiesComponent, templatePropertiesComponent);
                oldTemplatePropertiesComponent = templatePropertiesComponent;
            }
        }
    }

}
