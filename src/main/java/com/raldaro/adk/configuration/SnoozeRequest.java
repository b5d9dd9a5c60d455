/*
 * Turns a snooze request into a list of pending snooze settings and then writes them into the
 * configuration store as rule snooze components. An XML message can name rules, monitored entities
 * or single alarms, and a JSON array can name entity and alarm pairs; each constructor resolves
 * these against the store (and the agent for XML) into SnoozeConfig entries. process() then
 * applies each entry in turn. It finds the entity on the hosted-by chain whose technology fits the
 * rule's package, creates the rule and package definitions when snoozing, merges the new per-key
 * snoozes with the stored ones, drops those that are off or expired, and then updates or removes
 * the rule definition.
 */
package com.raldaro.adk.configuration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.MERelationshipsComponent;
import com.raldaro.adk.configuration.component.Relationship;
import com.raldaro.adk.configuration.component.RelationshipType;
import com.raldaro.adk.configuration.component.RuleSnoozeComponent;
import com.raldaro.adk.configuration.component.Snooze;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.collection.GroupingListener;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.EnhancedElement;
import com.raldaro.adk.util.xml.XMLHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

/**
 * Process a snooze request.
 */
public class SnoozeRequest {
    private static final Log log = new Log(SnoozeRequest.class);

    /**
     * Used both while parsing, to resolve entity and package definitions, and in process(), to
     * read and write rule definitions.
     */
    private final ConfigurationStore configurationStore;
    /**
     * Filled only by the constructors and read by process(); each entry pairs one entity
     * definition with one rule and the alarm keys to set.
     */
    private List<SnoozeConfig> snoozeConfigs = new ArrayList<SnoozeConfig> ();

    /**
     * Constructs a SnoozeRequest to parse a request delivered as a Message.
     *
     * @throws com.raldaro.adk.ADKException
     */
    public SnoozeRequest ( Message message, Agent agent, ConfigurationStore configurationStore ) throws ADKException {
        this.configurationStore = configurationStore;
        String snoozedBy = message.getProperty("username");
        // Boolean.parseBoolean gives false for a missing property or any text other than "true"
        // (ignoring case), so a request without the flag acts as an un-snooze.
        boolean snoozed = Boolean.parseBoolean(message.getProperty("snoozed"));
        // Stays 0 when SnoozedUntil is absent or empty; a snoozed entry with 0 is earlier than the
        // current time, so applySnoozeConfig prunes it as expired.
        long snoozedUntil = 0;
        try {
            final String snoozedUntilText = message.getProperty("SnoozedUntil");
            if ( !Strings.isNullOrEmpty(snoozedUntilText) ) {
                snoozedUntil = Long.parseLong(snoozedUntilText);
            }
        } catch ( Exception ex ) {
            // Any parse failure, such as text "abc", is reported with the raw property text rather
            // than the NumberFormatException.
            throw new ADKException("Invalid snoozedUntil time: " + message.getProperty("SnoozedUntil"));
        }
        // parse all snooze configurations from XML
        Element dataElement = message.getXMLData();
        assert null != dataElement : "Request details must be specified";

        // Rule elements are collected first, then monitoredEntity, then alarm elements, and
        // process() applies the entries in that same order.
        for ( EnhancedElement ruleElement : XMLHelper.castEnhanced(dataElement.getChildren("rule"))) {
            buildSnoozeConfigsFromRules ( agent, snoozedBy, snoozed, snoozedUntil, ruleElement );
        }
        for ( EnhancedElement meElement : XMLHelper.castEnhanced ( dataElement.getChildren("monitoredEntity"))) {
            buildSnoozeConfigsFromMes ( agent, snoozedBy, snoozed, snoozedUntil, meElement );
        }
        for ( Element alarmElement : XMLHelper.cast ( dataElement.getChildren ("alarm"))) {
            buildSnoozeConfigsFromAlarms ( snoozedBy, snoozed, snoozedUntil, alarmElement );
        }
    }

    /**
     * Constructs a SnoozeRequest to parse snooze items delivered as a JSON array.
     *
     * @throws com.raldaro.adk.ADKException
     */
    public SnoozeRequest ( ArrayNode snoozeItems,
                           ConfigurationStore configurationStore,
                           String snoozedBy ) throws ADKException {
        // No agent is needed here because each JSON item names its entity directly and every
        // lookup goes through the store.
        this.configurationStore = configurationStore;
        buildSnoozeConfigsFromJson ( snoozeItems, snoozedBy );
    }

    /**
     * The first ADKException ends the loop, so entries before it stay applied and those after it
     * are never applied.
     */
    public void process() throws ADKException {
        for ( SnoozeConfig sc : snoozeConfigs ) {
            applySnoozeConfig( sc.getMeDefinition(), sc.getRulePath(), sc.getPackageName(), sc.getRuleName(), sc.isSnoozed(), sc.getSnoozedBy(), sc.getSnoozedUntil(), sc.getKeySet() );
        }
    }

    /**
     * An item missing MonitoredEntity, AlarmName, SnoozeFlag or SnoozeUntilDate, or naming an
     * entity absent from the store, is skipped with a log line instead of failing the batch.
     */
    private void buildSnoozeConfigsFromJson ( ArrayNode snoozeItems, String snoozedBy ) {
        // Translate the snooze items into snooze configurations, one per ME/Rule pair.
        for ( JsonNode snoozeItem : snoozeItems ) {
            if ( !snoozeItem.has("MonitoredEntity")) {
                log.warn ( this + ".buildSnoozeConfigsFromJson() - skipped missing " + "MonitoredEntity" );
                continue;
            }
            String meName = snoozeItem.get("MonitoredEntity").asText();
            if ( !snoozeItem.has("AlarmName")) {
                log.warn ( this + ".buildSnoozeConfigsFromJson() - skipped missing " + "AlarmName" );
                continue;
            }
            final String alarmName = snoozeItem.get("AlarmName").asText();
            // Index 0 holds the package, 1 the rule and 2 the alarm key; a null package or rule
            // marks a name that could not be parsed.
            String[] alarmNames = Alarm.parseAlarmName(alarmName);
            String packageName = alarmNames[0];
            String ruleName = alarmNames[1];
            String key = alarmNames[2];
            if ( null == packageName || null == ruleName ) {
                log.warn ( this + ".buildSnoozeConfigsFromJson() - skipped " + "AlarmName" + " is invalid." );
                continue;
            }
            DefinitionPath meDefinitionPath = new DefinitionPath( DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, meName );
            DefinitionPath rulePath = DefinitionPath.createRulePath(packageName, ruleName);
            // The entity lookup happens before the SnoozeFlag check, so an item for a deleted
            // entity is skipped at debug level even when its flag is missing.
            PersistentDefinition meDefinition = configurationStore.findDefinitionByPath(meDefinitionPath);
            if (meDefinition == null) {
                if ( log.isDebug()) {
                    log.debug( this + ".buildSnoozeConfigsFromJson() - skipped missing/deleted ME " + meName );
                }
                continue;
            }
            if ( !snoozeItem.has("SnoozeFlag")) {
                log.warn ( this + ".buildSnoozeConfigsFromJson() - skipped missing " + "SnoozeFlag" );
                continue;
            }
            boolean snoozed = Boolean.parseBoolean(snoozeItem.get("SnoozeFlag").asText());
            if ( !snoozeItem.has("SnoozeUntilDate")) {
                if ( log.isDebug()) {
                    log.debug( this + ".buildSnoozeConfigs() - skipped missing " + "SnoozeUntilDate" );
                }
                continue;
            }
            // asLong(-1) yields -1 for a value that is not a number; -1 is earlier than the
            // current time, so that key is pruned as expired when applied.
            long snoozedUntil = snoozeItem.get("SnoozeUntilDate").asLong(-1);
            Set<String> keySet = new HashSet();
            // Add the Snooze to the list of all Snoozes for the rule:
            SnoozeConfig sc = new SnoozeConfig ( meDefinition, rulePath, packageName, ruleName, snoozed, snoozedBy, snoozedUntil, keySet );
            // The key is added through the getter after construction; this reaches the config
            // because SnoozeConfig keeps the set it was given rather than a new one.
            sc.getKeySet().add(key);
            snoozeConfigs.add( sc );
        }
    }
    /**
     * Reads the rule, package and monitoredEntity attributes without checking them; alarm keys
     * come from the key attribute of each snooze child. With no snooze children the key set is
     * empty, and applying it still prunes and rewrites the rule's existing snoozes.
     */
    private void buildSnoozeConfigsFromAlarms ( String snoozedBy, boolean snoozed, long snoozedUntil, Element alarmElement ) {
        String ruleName = alarmElement.getAttributeValue ("rule");
        String packageName = alarmElement.getAttributeValue ("package");
        String meName = alarmElement.getAttributeValue ("monitoredEntity");
        DefinitionPath meDefinitionPath = new DefinitionPath( DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, meName );
        DefinitionPath rulePath = DefinitionPath.createRulePath(packageName, ruleName);
        PersistentDefinition meDefinition = configurationStore.findDefinitionByPath(meDefinitionPath);
        if (meDefinition == null) {
            if (log.isDebug()) {
                log.debug( this + ".buildSnoozeConfigsFromAlarms() - skipped missing/deleted ME " + meName );
            }
            return;
        }
        Set<String> keySet = new HashSet();
        for ( Element elmSnooze : XMLHelper.cast( alarmElement.getChildren ("snooze") )) {
            keySet.add(elmSnooze.getAttributeValue("key"));
        }
        // Add the Snooze to the list of all Snoozes for the rule:
        SnoozeConfig sc = new SnoozeConfig ( meDefinition, rulePath, packageName, ruleName, snoozed, snoozedBy, snoozedUntil, keySet );
        snoozeConfigs.add( sc );
    }

    /**
     * Fans one rule out to every agent entity of the package's technology and collects the keys of
     * that entity's current alarms raised by the rule. Entities with no such alarm produce no
     * entry, and a missing package only logs a warning.
     */
    private void buildSnoozeConfigsFromRules ( Agent agent, String snoozedBy, boolean snoozed, long snoozedUntil, EnhancedElement ruleElement ) {
        String packageName = ruleElement.getAttributeValue("package");
        String ruleName = ruleElement.getAttributeValue("rule");
        assert packageName != null : "package attribute is missing";
        assert ruleName != null : "rule attribute is missing";
        DefinitionPath rulePath = DefinitionPath.createRulePath(packageName, ruleName);
        PersistentDefinition packageDefinition = configurationStore.findDefinitionByPath(new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.PACKAGE, packageName));
        if (packageDefinition == null) {
            log.warn("Snooze failed : missing package for " + packageName);
        } else {
            TechnologyComponent packageTechnologyComponent = (TechnologyComponent) packageDefinition.getComponent(ComponentType.TECHNOLOGY);
            // consider only monitored entities whose technology matches the package
            for (MonitoredEntity monitoredEntity : agent.getAllMonitoredEntities()) {
                // Only the first three segments of the entity's technology path are compared with
                // the package's technology path.
                if (monitoredEntity.getTechnologyPath().subPath(0, 3).equals(packageTechnologyComponent.getPath())) {
                    PersistentDefinition meDefinition = configurationStore.findDefinitionByPath(monitoredEntity.getDefinitionPath());
                    if (meDefinition == null) {
                           if (log.isDebug()) {
                               log.debug( this + ".buildSnoozeConfigsFromRules() - skipped missing/deleted ME " + monitoredEntity.getMonitoredEntityName() );
                           }
                           continue;
                    }
                    Set<String> keySet = new HashSet();
                    // Find the alarms which match the rule:
                    for (final Alarm alarm : monitoredEntity.getAllAlarms()) {
                        // The alarm's runtime rule path includes the entity segment; stripping it
                        // gives a package and rule path comparable with rulePath.
                        if (alarm.getRuleRuntimeDefnPath().toPathWithoutType(DefinitionType.MONITORED_ENTITY).equals(rulePath)) {
                            keySet.add(alarm.getKey());
                        }
                    }
                    if (!keySet.isEmpty()) {
                           // Add the Snooze to the list of all Snoozes for the rule:
                           SnoozeConfig sc = new SnoozeConfig ( meDefinition, rulePath, packageName, ruleName, snoozed, snoozedBy, snoozedUntil, keySet );
                           snoozeConfigs.add( sc );
                    }
                }
            }
        }
    }
    /**
     * The element text is lowercased before the agent lookup. One entry is created for each
     * distinct rule among the entity's current alarms, holding the keys of that rule's alarms.
     */
    private void buildSnoozeConfigsFromMes(Agent agent, String snoozedBy, boolean snoozed, long snoozedUntil, Element meElement ) throws ADKException {
        String monitoredEntityName = meElement.getText();
        assert monitoredEntityName != null : "monitoredEntity element must have text";
        monitoredEntityName = monitoredEntityName.toLowerCase();
        MonitoredEntity monitoredEntity = agent.getMonitoredEntity(monitoredEntityName);
        if (monitoredEntity == null) {
            if (log.isDebug()) {
                log.debug( this + ".buildSnoozeConfigsFromMes() - skipped missing/deleted ME " + monitoredEntityName );
            }
            return;
        }
        PersistentDefinition meDefinition = configurationStore.findDefinitionByPath(monitoredEntity.getDefinitionPath());
        if (meDefinition == null) {
            if (log.isDebug()) {
                log.debug( this + ".buildSnoozeConfigsFromMes() - skipped missing/deleted ME " + monitoredEntity.getMonitoredEntityName() );
            }
            return;
        }
        Set<String> keySet = new HashSet();
        monitoredEntity.getAllAlarms();
        // CollectionUtils.group calls getGroupId per alarm, memberOfGroup for each member and
        // endOfGroup once per group, so keySet collects one rule's keys at a time.
        CollectionUtils.group(monitoredEntity.getAllAlarms(), new GroupingListener<Alarm, DefinitionPath>() {
            @Override
            public DefinitionPath getGroupId(Alarm alarm) {
                return alarm.getRuleRuntimeDefnPath();
            }

            @Override
            public void memberOfGroup(Alarm alarm) {
                keySet.add(alarm.getKey());
            }

            @Override
            public void endOfGroup(DefinitionPath rulePath) throws ADKException {
                // Add the Snooze to the list of all Snoozes for the rule:
                SnoozeConfig sc = new SnoozeConfig ( meDefinition, rulePath.toPathWithoutType(DefinitionType.MONITORED_ENTITY), rulePath.getDefinitionNameForType(DefinitionType.PACKAGE),
                                                rulePath.getDefinitionNameForType(DefinitionType.RULE), snoozed, snoozedBy, snoozedUntil, new HashSet<String> (keySet) );
                snoozeConfigs.add( sc );
                // Clearing here keeps keys from one rule out of the next group.
                keySet.clear();
            }
        });
    }

    private void applySnoozeConfig ( PersistentDefinition meDefinition, DefinitionPath rulePath, String packageName, String ruleName, boolean snoozed, String snoozedBy, long snoozedUntil, Set<String> keySet ) throws ADKException {
        // choose the appropriate monitored entity for the specified snooze alarm
        PersistentDefinition meDefnToUse = findMEDefinitionForPackage(meDefinition, rulePath.getParentPath());
        if (meDefnToUse == null) {
            // No entity on the hosted-by chain supports the package, so the whole process() call
            // stops here.
            throw new ADKException("Alarm [" + rulePath.getDefinitionName() + "] belongs to the package [" + rulePath.getParentPath().getDefinitionName() + "] not supported by [" + meDefinition.getDisplayName() + "]");
        }
        // Gives the rule path below the chosen entity: entity path, then package, then rule.
        DefinitionPath meRulePath = meDefnToUse.getDefinitionPath().createChildPath(rulePath);

        //Find the matching Rule Definition
        PersistentDefinition ruleDefinition = meDefnToUse.findDescendantDefinition(meRulePath);

        // The snooze path does not match an existing rule, so create the rule definition (and its package if needed).
        if (ruleDefinition == null) {
            // Un-snoozing does not need a rule definition
            if (!snoozed) {
                // Un-snoozing a rule that has no definition leaves nothing to clear, so nothing is
                // created.
                return;
            }

            // The new rule definition is not added to the store here; it is stored later only if
            // it ends up with a component and a change.
            ruleDefinition = DefinitionType.RULE.createPersistentDefinition(meRulePath.getParentPath(), ruleName);

            PersistentDefinition pkgDefinition = meDefnToUse.findDescendantDefinition(ruleDefinition.getDefinitionPath().getParentPath());
            // The package definition is created and stored only when the chosen entity does not
            // already have one for this package.
            if (pkgDefinition == null) {
                pkgDefinition = DefinitionType.PACKAGE.createPersistentDefinition(meDefnToUse.getDefinitionPath(), packageName);
                configurationStore.addDefinition(pkgDefinition);
            }
        }

        // Update the component
        RuleSnoozeComponent snoozeComponent = (RuleSnoozeComponent) ruleDefinition.getComponent(ComponentType.RULE_SNOOZES);
        // Keys are matched ignoring case, so a request key differing only in case replaces the
        // stored snooze for that key.
        Map<String, Snooze> allSnoozes = (snoozeComponent != null ? new CaseInsensitiveHashMap<Snooze>(snoozeComponent.getSnoozes()) : new CaseInsensitiveHashMap<Snooze>());
        for ( String key: keySet ) {
            // Every key in this entry gets the same flag, user and end time, replacing any earlier
            // snooze for that key.
            Snooze snooze = new Snooze ( key, snoozed, snoozedBy, snoozedUntil );
            allSnoozes.put(key, snooze);
        }

        for (Iterator<Snooze> iter = allSnoozes.values().iterator(); iter.hasNext(); ) {
            Snooze snooze = iter.next();
            // Removes un-snoozed entries and those already past their end. For example, an
            // un-snooze for key k1 stores snoozed=false, which is removed here, so k1 disappears
            // from the component; an end of 1000 ms with a current time of 2000 ms is removed as
            // well.
            if (!snooze.isSnoozed() || (snooze.getSnoozedUntil() < System.currentTimeMillis())) {
                iter.remove();
            }
        }

        // Decides whether the rule definition must be written back to the store.
        boolean changed = false;
        if ( allSnoozes.isEmpty() ) {
            // When no snoozes remain and the rule had no snooze component, nothing has changed.
            if ( null != snoozeComponent ) {
                // Any existing snoozes for this rule have expired or been removed.
                ruleDefinition.removeComponentWithoutPropagating(ComponentType.RULE_SNOOZES);
                changed = true;
            }
        } else {
            // The result of setComponentIfDifferent decides whether the store is written.
            changed = ruleDefinition.setComponentIfDifferent(new RuleSnoozeComponent( allSnoozes));
        }

        // Remove rule definition if no components remain
        if ( ruleDefinition.getComponents().isEmpty()) {
            // A rule left with no components is removed from the store by its path instead of
            // being kept empty.
            configurationStore.removeDefinition( ruleDefinition.getDefinitionPath());
        } else if ( changed ) {
            // Writes to the store only when the snooze component was actually replaced or removed.
            configurationStore.addOrUpdateDefinition( ruleDefinition );
        }
    }

    @Override
    public String toString() {
        // Used as the prefix of this class's log messages and lists the collected entries.
        return this.getClass().getSimpleName() + "[" + snoozeConfigs + "]";
    }

    /**
     * Finds the definition of the monitored entity that supports the package's technology, following the hosted-by chain up.
     * A return value of null indicates that the input monitored entity definition doesn't support the technology.
     */
    private PersistentDefinition findMEDefinitionForPackage(PersistentDefinition monitoredEntityDefinition, DefinitionPath pkgPath) throws ADKException {
        // An unknown package raises ADKException, which stops process().
        PersistentDefinition pkgDefinition = configurationStore.findDefinitionByPath(pkgPath);
        if (pkgDefinition == null) {
            throw new ADKException("Unknown package: " + pkgPath);
        }

        TechnologyComponent pkgTechnologyComponent = (TechnologyComponent) pkgDefinition.getComponent(ComponentType.TECHNOLOGY);
        assert pkgTechnologyComponent != null : "Mandatory component [" + ComponentType.TECHNOLOGY + "] missing on: " + pkgDefinition;

        // Walks from the given entity up through hosted-by parents until one matches or the chain
        // ends. If the entity's technology path does not start with the package's technology path
        // but its host's does, the host definition is returned and the snooze is stored under the
        // host.
        for (PersistentDefinition meDefinition = monitoredEntityDefinition; meDefinition != null; meDefinition = findHostedBy(meDefinition)) {
            TechnologyComponent meTechnologyComponent = (TechnologyComponent) meDefinition.getComponent(ComponentType.TECHNOLOGY);
            assert meTechnologyComponent != null : "ME technology component was null on: " + meDefinition;
            if (meTechnologyComponent.getPath().startsWith(pkgTechnologyComponent.getPath())) {
                return meDefinition;
            }
        }

        return null;
    }

    /**
     * Follows only the first HOSTED_BY relationship. Returns null when there is no relationships
     * component, no such relationship, or its target is not in the store.
     */
    private PersistentDefinition findHostedBy(PersistentDefinition meDefinition) {
        MERelationshipsComponent comp = (MERelationshipsComponent) meDefinition.getComponent(ComponentType.ME_RELATIONSHIPS);
        if (comp != null) {
            Iterator<?> hostedBy = comp.getRelationshipsByType(RelationshipType.HOSTED_BY).iterator();
            if (hostedBy.hasNext()) {
                Relationship relationship = (Relationship) hostedBy.next();
                return configurationStore.findDefinitionByPath(relationship.getDefinitionPath());
            }
        }
        return null;
    }

    /**
     * Holds one pending snooze: the entity definition, the rule as a package and rule path, the
     * flag, user and end time, and the alarm keys it applies to.
     */
    private class SnoozeConfig {
        private PersistentDefinition meDefinition;
        private DefinitionPath rulePath;
        private String packageName;
        private String ruleName;
        private boolean snoozed;
        private String snoozedBy;
        private long snoozedUntil;
        private Set<String> keySet;

        public SnoozeConfig (PersistentDefinition meDefinition, DefinitionPath rulePath, String packageName, String ruleName, boolean snoozed, String snoozedBy, long snoozedUntil, Set<String> keySet) {
            // Every builder looks up the entity definition and skips the item first when it is
            // null, so process() always receives a definition.
            assert meDefinition != null : "meDefinition must not be null";
            this.meDefinition = meDefinition;
            this.rulePath = rulePath;
            this.packageName = packageName;
            this.ruleName = ruleName;
            this.snoozed = snoozed;
            this.snoozedBy = snoozedBy;
            this.snoozedUntil = snoozedUntil;
            // The set is stored as given, so the caller may keep adding keys through getKeySet().
            this.keySet = keySet;
        }

        public PersistentDefinition getMeDefinition() {
            return meDefinition;
        }

        public DefinitionPath getRulePath() {
            return rulePath;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getRuleName() {
            return ruleName;
        }

        public boolean isSnoozed() {
            return snoozed;
        }

        public String getSnoozedBy() {
            return snoozedBy;
        }

        public long getSnoozedUntil() {
            return snoozedUntil;
        }

        public Set<String> getKeySet() {
            return keySet;
        }
    }
}
