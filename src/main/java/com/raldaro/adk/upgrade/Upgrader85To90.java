/*
 * Migrates a loaded configuration store in four passes, run in a fixed order by
 * doUpgradeAfterConfigLoaded. Dynamic monitored entities gain a retries connection property. The
 * four SQL Server space rules, on the template and on each monitored entity, have file-level
 * threshold messages replaced by file-group messages. Threshold messages and e-mail or
 * command-line action texts in package rules then have old substitution variable names rewritten
 * to new ones. Each pass reads definitions through getCfgStore(), builds replacement components
 * instead of editing existing ones, writes back with updateDefinition, and records changes in the
 * shared agent report under the owning monitored entity or template.
 */
package com.raldaro.adk.upgrade;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.CommandLineActionConfiguration;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.EmailActionConfiguration;
import com.raldaro.adk.configuration.component.MEConnectionPropertiesComponent;
import com.raldaro.adk.configuration.component.RuleActionConfiguration;
import com.raldaro.adk.configuration.component.RuleActionsComponent;
import com.raldaro.adk.configuration.component.RuleThresholdsComponent;
import com.raldaro.adk.configuration.component.Threshold;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.rule.MessageVariableType;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class Upgrader85To90 extends Upgrader
{
    private static final Log log           = new Log(Upgrader85To90.class);

    /**
     * Replacement threshold messages for the four SQL Server space rules. upgradeSpaceRules pairs
     * each one with a single rule name, and the {{...}} placeholders name the file group and
     * database instead of an individual file.
     */
    public final static String DATA_GROWTHS_MESSAGE = "The file group {{SQLFileGroups.Filegroup}} "
            + "in database {{SQLFileGroups.DBName}} has {{value}} growths remaining.";

    public final static String DATA_SPACE_MESSAGE = "The file group {{SQLFileGroups.Filegroup}} "
            + "in database {{SQLFileGroups.DBName}} is {{value}}% full.";

    public final static String LOG_GROWTHS_MESSAGE = "The log in database {{SQLFileGroups.DBName}} "
                                                            + "has {{value}} growths remaining.";

    public final static String LOG_SPACE_MESSAGE = "The log in database {{SQLFileGroups.DBName}} "
                                                            + "is {{value}}% full.";

    /**
     * Parallel to NEW_VARIABLE_NAMES: the entry at index i is rewritten to the entry at the same
     * index, so both arrays must keep the same length and order. Each old variable appears twice,
     * in its toString form and in lower case, and both map to the same new name. For example, a
     * text holding the lower-case rule-name placeholder ends up holding the alarm-name
     * placeholder.
     */
    private final static String[] OLD_VARIABLE_NAMES = {
            "{{" + MessageVariableType.CUSTOMER_OBJECT_NAME + "}}",
            "{{" + MessageVariableType.RULE_NAME + "}}",
            "{{" + MessageVariableType.KEY + "}}",
            "{{" + MessageVariableType.CUSTOMER_OBJECT_NAME.toString().toLowerCase() + "}}",
            "{{" + MessageVariableType.RULE_NAME.toString().toLowerCase() + "}}",
            "{{" + MessageVariableType.KEY.toString().toLowerCase() + "}}",
    };
    
    private final static String[] NEW_VARIABLE_NAMES = {
            "{{" + MessageVariableType.CONNECTION_NAME + "}}",
            "{{" + MessageVariableType.ALARM_NAME + "}}",
            "{{" + MessageVariableType.KEY_VALUE + "}}",
            "{{" + MessageVariableType.CONNECTION_NAME + "}}",
            "{{" + MessageVariableType.ALARM_NAME + "}}",
            "{{" + MessageVariableType.KEY_VALUE + "}}",
    };
    
    public Upgrader85To90(final AgentReport agentReport, final ConfigurationStore configurationStore)
    {
        super(agentReport, configurationStore);
    }


    /**
     * Space rules are rewritten before variable renaming, so a rule touched by both is first given
     * its new whole message and is then scanned for old variable names.
     */
    @Override
    protected void doUpgradeAfterConfigLoaded() throws ADKException
    {
        deleteSSRDiskData();
        addRetriesPropertyToDynamicME();
        upgradeSpaceRules();
        upgradeSubstitutionVariables();
    }

    /**
     * Upgrade MEs that have dynamic connection strings so that they have the
     * retry count in the connection properties component.
     */
    private void addRetriesPropertyToDynamicME() throws ADKException
    {
        // Only monitored entities under the agent path are visited here. A null result from
        // addRetriesPropIfDynamic is treated as nothing to change, so that entity is neither
        // modified nor reported.
        for (PersistentDefinition mePersistentDefinition : getCfgStore().findDefinitionsByType(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY))
        {
            final MEConnectionPropertiesComponent meConnectionPropertiesComponent = MonitoredEntity.addRetriesPropIfDynamic(mePersistentDefinition);

            if (meConnectionPropertiesComponent != null )
            {
                final MEorTemplateUpgradeReport meReport = getAgentReport().findOrCreateMEReport(mePersistentDefinition.getDisplayName());
                meReport.addComments("Added outage retry property");
                // The returned component replaces the existing one on the in-memory definition,
                // and updateDefinition then writes it back; without that call the change would not
                // reach the store.
                mePersistentDefinition.setComponent(meConnectionPropertiesComponent);
                getCfgStore().updateDefinition(mePersistentDefinition);
            }
        }
    }

    /**
     * Handles the SQL Server template first, then every monitored entity in the store, trying the
     * same four rule names under the sqlserver_spotlight package for each. When a rule is absent
     * from a definition, upgradeDiskSpaceRuleIfRequired finds nothing, so entities without that
     * package produce no change and no report entry.
     */
    private void upgradeSpaceRules() throws ADKException
    {
        if (log.isDebug())
        {
            log.debug(this + ".upgradeSpaceRules()");
        }

        // first, upgrade the sqlserver template
        final PersistentDefinition sqlServerTemplateDefinition = getCfgStore().findDefinitionByPath(DefinitionPathConstants.DATABASE_SQLSERVER_TEMPLATE);
        assert sqlServerTemplateDefinition != null : "Missing template: "+DefinitionPathConstants.DATABASE_SQLSERVER_TEMPLATE;

        // The true flag files any resulting report under the template report instead of a
        // monitored-entity report.
        upgradeDiskSpaceRuleIfRequired(true, sqlServerTemplateDefinition,
                new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.TEMPLATE, "database/sqlserver", DefinitionType.PACKAGE, "sqlserver_spotlight", DefinitionType.RULE, "SpaceDynamicGrowthDataFileUsed"),
                DATA_GROWTHS_MESSAGE);

        upgradeDiskSpaceRuleIfRequired(true, sqlServerTemplateDefinition,
                new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.TEMPLATE, "database/sqlserver", DefinitionType.PACKAGE, "sqlserver_spotlight", DefinitionType.RULE, "SpaceDynamicGrowthLogFileUsed"),
                LOG_GROWTHS_MESSAGE);

        upgradeDiskSpaceRuleIfRequired(true, sqlServerTemplateDefinition,
                new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.TEMPLATE, "database/sqlserver", DefinitionType.PACKAGE, "sqlserver_spotlight", DefinitionType.RULE, "SpaceFixedDataFileUsed"),
                DATA_SPACE_MESSAGE);

        upgradeDiskSpaceRuleIfRequired(true, sqlServerTemplateDefinition,
                new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.TEMPLATE, "database/sqlserver", DefinitionType.PACKAGE, "sqlserver_spotlight", DefinitionType.RULE, "SpaceFixedLogFileUsed"),
                LOG_SPACE_MESSAGE);


        // Unlike addRetriesPropertyToDynamicME, this lookup is by type alone, with no agent parent
        // path; each rule path is built from the entity's own name.
        for (PersistentDefinition meDefinition : getCfgStore().findDefinitionsByType(DefinitionType.MONITORED_ENTITY))
        {
            upgradeDiskSpaceRuleIfRequired(false, meDefinition,
                    new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, meDefinition.getName(), DefinitionType.PACKAGE, "sqlserver_spotlight", DefinitionType.RULE, "SpaceDynamicGrowthDataFileUsed"),
                    DATA_GROWTHS_MESSAGE);

            upgradeDiskSpaceRuleIfRequired(false, meDefinition,
                    new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, meDefinition.getName(), DefinitionType.PACKAGE, "sqlserver_spotlight", DefinitionType.RULE, "SpaceDynamicGrowthLogFileUsed"),
                    LOG_GROWTHS_MESSAGE);

            upgradeDiskSpaceRuleIfRequired(false, meDefinition,
                    new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, meDefinition.getName(), DefinitionType.PACKAGE, "sqlserver_spotlight", DefinitionType.RULE, "SpaceFixedDataFileUsed"),
                    DATA_SPACE_MESSAGE);

            upgradeDiskSpaceRuleIfRequired(false, meDefinition,
                    new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, meDefinition.getName(), DefinitionType.PACKAGE, "sqlserver_spotlight", DefinitionType.RULE, "SpaceFixedLogFileUsed"),
                    LOG_SPACE_MESSAGE);

        }

    }
    
    /**
     * Rewrites one rule's thresholds. Any threshold whose message mentions {{SQLFiles.File}} is
     * replaced by a copy carrying newMessage in full, and the others are kept as they are, in the
     * same order. Nothing is written or reported unless at least one threshold changed. Example:
     * messages "x {{SQLFiles.File}}", null and "y" become newMessage, null and "y".
     */
    private void upgradeDiskSpaceRuleIfRequired(final boolean isTemplate, final PersistentDefinition persistentDefinition, final DefinitionPath ruleDefinitionPath, final String newMessage)
            throws ADKException
    {
        // ruleDefinitionPath is a full path from the agent, so it has to lie under
        // persistentDefinition for this lookup to find it; a null result means the rule is not
        // there.
        final PersistentDefinition ruleDefinition =  persistentDefinition.findDescendantDefinition(ruleDefinitionPath);
        
        if (ruleDefinition != null)
        {
            final RuleThresholdsComponent ruleThresholdsComponent = (RuleThresholdsComponent) ruleDefinition.getComponent(ComponentType.RULE_THRESHOLDS);
            
            // Rules without a thresholds component are left alone.
            if (ruleThresholdsComponent != null)
            {
                boolean changed = false;
                final List<Threshold> thresholdList = new ArrayList<Threshold>();
                
                for (final Threshold threshold : ruleThresholdsComponent.getThresholds())
                {
                    final String message = threshold.getMessage();
                    
                    // Null messages, and messages without the file placeholder, are copied
                    // unchanged.
                    if (message != null && message.contains("{{SQLFiles.File}}"))
                    {
                        thresholdList.add(new Threshold(threshold, newMessage));
                        changed = true;
                    }
                    else
                    {
                        thresholdList.add(threshold);
                    }
                }
                
                if (changed)
                {
                    // Template and monitored-entity reports come from different sources, but both
                    // yield the same report type, so the package and rule entries below are added
                    // the same way.
                    MEorTemplateUpgradeReport report = null;

                    if (isTemplate)
                    {
                        report = findOrCreateTemplateReport(persistentDefinition.getDisplayName());
                    }
                    else
                    {
                        report = getAgentReport().findOrCreateMEReport(persistentDefinition.getDisplayName());
                    }

                    final PackageUpgradeReport packageUpgradeReport = report.findOrCreatePackageReport("SQL Server");
                    final ItemUpgradeReport ruleReport = packageUpgradeReport.findOrCreateReport(ruleDefinition.getName(), ReportType.RULE);
                    ruleReport.addComments("Rule thresholds upgraded");

                    // Keyed thresholds are carried over untouched. A null map becomes an empty one
                    // because the new component is always given a map.
                    final Map<String, List<Threshold>> keyedThresholds = ruleThresholdsComponent.getKeyedThresholds();
                    ruleDefinition.setComponent(new RuleThresholdsComponent(thresholdList,
                            keyedThresholds != null ? keyedThresholds : new HashMap<String, List<Threshold>>()));
                    // The owning template or entity is what is passed to updateDefinition, not the
                    // rule definition whose component was replaced.
                    getCfgStore().updateDefinition(persistentDefinition);
                }
            }
        }
    }
    
    /**
     * Renames old substitution variables in every rule of every package, first under each
     * monitored entity and then under each template. A rule is processed only when its path, with
     * the entity or template segment removed, also resolves in the store; rules without such a
     * counterpart are skipped.
     */
    private void upgradeSubstitutionVariables()
    {
        for (final PersistentDefinition meDefinition : getCfgStore().findDefinitionsByType(DefinitionType.MONITORED_ENTITY))
        {
            // The report is found or created for every entity, even one whose rules all end up
            // unchanged.
            final MEorTemplateUpgradeReport report = getAgentReport().findOrCreateMEReport(meDefinition.getDisplayName());
            
            for (final PersistentDefinition packageDefinition : meDefinition.getChildren(DefinitionType.PACKAGE))
            {
                for (final PersistentDefinition ruleDefinition : packageDefinition.getChildren(DefinitionType.RULE))
                {
                    final DefinitionPath ruleInPackagePath = ruleDefinition.getDefinitionPath().toPathWithoutType(DefinitionType.MONITORED_ENTITY);
                    
                    if (getCfgStore().findDefinitionByPath(ruleInPackagePath) != null)
                    {
                        upgradeSubstitutionVariablesInRule(ruleDefinition, DefinitionType.MONITORED_ENTITY, report);
                    }
                }
            }
        }
        
        for (final PersistentDefinition templateDefinition : getCfgStore().findDefinitionsByType(DefinitionType.TEMPLATE))
        {
            // As in the entity loop, the template report is found or created before any rule is
            // known to change.
            final MEorTemplateUpgradeReport report = findOrCreateTemplateReport(templateDefinition.getDisplayName());
            
            for (final PersistentDefinition packageDefinition : templateDefinition.getChildren(DefinitionType.PACKAGE))
            {
                for (final PersistentDefinition ruleDefinition : packageDefinition.getChildren(DefinitionType.RULE))
                {
                    final DefinitionPath ruleInPackagePath = ruleDefinition.getDefinitionPath().toPathWithoutType(DefinitionType.TEMPLATE);
                    
                    if (getCfgStore().findDefinitionByPath(ruleInPackagePath) != null)
                    {
                        upgradeSubstitutionVariablesInRule(ruleDefinition, DefinitionType.TEMPLATE, report);
                    }
                }
            }
        }
    }
    
    /**
     * Rebuilds the thresholds component and the actions component of one rule independently, each
     * only if some text changed, and writes the rule once at the end if either did. Errors from
     * setting components, reporting or saving go to reportException against the owning report
     * instead of being thrown, so one failing rule does not stop the remaining rules from being
     * upgraded.
     */
    private void upgradeSubstitutionVariablesInRule(final PersistentDefinition ruleDefinition, final DefinitionType definitionType, final MEorTemplateUpgradeReport report)
    {
        final String ruleName = ruleDefinition.getName();
        @SuppressWarnings("unused")
        final PersistentDefinition packageDefinition = getCfgStore().findDefinitionByPath(ruleDefinition.getDefinitionPath().createPackageOnlyPath());
        final RuleThresholdsComponent ruleThresholdsComponent = (RuleThresholdsComponent) ruleDefinition.getComponent(ComponentType.RULE_THRESHOLDS);
        boolean upgradedRule = false;
        
        if (ruleThresholdsComponent != null)
        {
            final List<Threshold> newUnkeyedThresholds = new ArrayList<Threshold>();
            // Unkeyed thresholds are copied into newUnkeyedThresholds in their original order; the
            // return value says whether any message was rewritten.
            boolean upgradedThresholds = upgradedSubstitutionVariablesInThresholds(ruleThresholdsComponent.getThresholds(), newUnkeyedThresholds);
            final Map<String, List<Threshold>> newKeyedThresholds = new HashMap<String, List<Threshold>>();
            final Map<String, List<Threshold>> existingKeyedThresholds = ruleThresholdsComponent.getKeyedThresholds();
            final String reason = "Threshold text updated";
            
            // With a null or empty keyed map, newKeyedThresholds stays empty, and that empty map
            // is what the rebuilt component receives.
            if (existingKeyedThresholds != null && existingKeyedThresholds.size() > 0)
            {
                // Iterates over a copy of the entry set. Every key gets a rebuilt list whether or
                // not it changed, so no keyed thresholds are dropped when the component is
                // replaced.
                final Set<Map.Entry<String, List<Threshold>>> entrySet = new HashSet<Map.Entry<String, List<Threshold>>>(existingKeyedThresholds.entrySet());
                
                for (final Map.Entry<String, List<Threshold>> keyedThresholdEntry : entrySet)
                {
                    final List<Threshold> existingThresholds = keyedThresholdEntry.getValue();
                    final List<Threshold> newThresholds = new ArrayList<Threshold>();
                    // The |= keeps the flag true once any list, keyed or unkeyed, has changed.
                    upgradedThresholds |= upgradedSubstitutionVariablesInThresholds(existingThresholds, newThresholds);
                    newKeyedThresholds.put(keyedThresholdEntry.getKey(), newThresholds);
                }
            }
            
            if (upgradedThresholds)
            {
                try
                {
                    // If setComponent throws, upgradedRule stays false for the thresholds and no
                    // rule report entry is made for them.
                    ruleDefinition.setComponent(new RuleThresholdsComponent(newUnkeyedThresholds, newKeyedThresholds));
                    final PackageUpgradeReport packageReport = findOrCreatePackageReport(ruleDefinition.getDefinitionPath(), definitionType, report);
                    final ItemUpgradeReport ruleReport = packageReport.findOrCreateReport(ruleName, ReportType.RULE);
                    ruleReport.addComments(reason);
                    upgradedRule = true;
                }
                catch (ADKException exception)
                {
                    reportException(report, exception);
                }
            }
        }
        
        // Actions are handled whether or not the thresholds were upgraded or failed.
        final RuleActionsComponent ruleActionsComponent = (RuleActionsComponent) ruleDefinition.getComponent(ComponentType.RULE_ACTIONS);
        
        if (ruleActionsComponent != null)
        {
            boolean upgradedActions = false;
            final List<RuleActionConfiguration> modifiedActions = new ArrayList<RuleActionConfiguration>();
            
            for (final RuleActionConfiguration ruleActionConfiguration : ruleActionsComponent.getActions())
            {
                if (ruleActionConfiguration instanceof EmailActionConfiguration)
                {
                    final EmailActionConfiguration emailActionConfiguration = (EmailActionConfiguration) ruleActionConfiguration;
                    // One flag is shared by the three conversion calls. A change in any of
                    // recipient, message or subject therefore rebuilds the whole action from all
                    // three returned strings, and unchanged strings come back as the same object
                    // that was passed in.
                    final AtomicBoolean upgraded = new AtomicBoolean(false);
                    final String newRecipient = upgradeSubstitutionVariablesInString(emailActionConfiguration.getRecipient(), upgraded);
                    final String newMessage = upgradeSubstitutionVariablesInString(emailActionConfiguration.getMessage(), upgraded);
                    final String newSubject = upgradeSubstitutionVariablesInString(emailActionConfiguration.getSubject(), upgraded);
                    upgradedActions |= upgraded.get();
                    
                    if (upgraded.get())
                    {
                        modifiedActions.add(new EmailActionConfiguration(emailActionConfiguration, newRecipient, newMessage, newSubject));
                    }
                    else
                    {
                        modifiedActions.add(emailActionConfiguration);
                    }
                }
                else if (ruleActionConfiguration instanceof CommandLineActionConfiguration)
                {
                    final CommandLineActionConfiguration commandLineActionConfiguration = (CommandLineActionConfiguration) ruleActionConfiguration;
                    // A fresh flag for each action, so one action's change does not force a
                    // rebuild of the next.
                    final AtomicBoolean upgraded = new AtomicBoolean(false);
                    final String newCommandLineText = upgradeSubstitutionVariablesInString(commandLineActionConfiguration.getCommandLineText(), upgraded);
                    upgradedActions |= upgraded.get();
                    
                    if (upgraded.get())
                    {
                        modifiedActions.add(new CommandLineActionConfiguration(commandLineActionConfiguration, newCommandLineText));
                    }
                    else
                    {
                        modifiedActions.add(commandLineActionConfiguration);
                    }
                }
                else
                {
                    // Other action types are kept unchanged, in their original position.
                    modifiedActions.add(ruleActionConfiguration);
                }
            }
            
            if (upgradedActions)
            {
                try
                {
                    // The new component lists the actions in their original order, mixing rebuilt
                    // and untouched ones.
                    ruleDefinition.setComponent(new RuleActionsComponent(modifiedActions));
                    final PackageUpgradeReport packageReport = findOrCreatePackageReport(ruleDefinition.getDefinitionPath(), definitionType, report);
                    final ItemUpgradeReport ruleReport = packageReport.findOrCreateReport(ruleName, ReportType.RULE);
                    ruleReport.addComments("Action text upgraded");
                    upgradedRule = true;
                }
                catch (ADKException exception)
                {
                    reportException(report, exception);
                }
            }
        }

        // One save per rule, covering both component changes; it is skipped when neither component
        // was replaced.
        if (upgradedRule)
        {
            try
            {
                getCfgStore().updateDefinition(ruleDefinition);
            }
            catch (ADKException exception)
            {
                reportException(report, exception);
            }
        }
    }

    /**
     * Copies every threshold into modifiedThresholds in order, putting in a rebuilt Threshold with
     * the renamed message wherever the message changed. Thresholds with null messages are copied
     * as they are. Returns true if any message changed; the caller supplies the output list and
     * must pass an empty one to get a one-to-one copy.
     */
    private boolean upgradedSubstitutionVariablesInThresholds(final Collection<Threshold> existingThresholds, final List<Threshold> modifiedThresholds)
    {
        boolean modified = false;
        
        for (final Threshold threshold : existingThresholds)
        {
            final String message = threshold.getMessage();
            
            if (message != null)
            {
                final AtomicBoolean changed = new AtomicBoolean(false);
                final String newMessage = upgradeSubstitutionVariablesInString(message, changed);
                
                if (changed.get())
                {
                    modifiedThresholds.add(new Threshold(threshold, newMessage));
                    modified = true;
                }
                else
                {
                    modifiedThresholds.add(threshold);
                }
            }
            else
            {
                modifiedThresholds.add(threshold);
            }
        }
        
        return modified;
    }
    
    /**
     * Applies each old-to-new pair with String.replace, so every occurrence is renamed. It sets
     * upgraded to true when any old name is present and never sets it back to false, which lets
     * callers accumulate the flag across several strings. The presence test looks at the original
     * text while replacements build on newText. Example: "Rule {{A}} on {{A}}", where {{A}} is
     * OLD_VARIABLE_NAMES[1], becomes "Rule {{B}} on {{B}}", where {{B}} is NEW_VARIABLE_NAMES[1].
     */
    private String upgradeSubstitutionVariablesInString(final String text, final AtomicBoolean upgraded)
    {
        boolean modified = false;
        String newText = text;
        
        for (int vi = 0; vi < OLD_VARIABLE_NAMES.length; vi++)
        {
            if (text.indexOf(OLD_VARIABLE_NAMES[vi]) >= 0)
            {
                newText = newText.replace(OLD_VARIABLE_NAMES[vi], NEW_VARIABLE_NAMES[vi]);
                upgraded.set(true);
            }
        }

        return newText;
    }
    
    ////// Test Accessor stuff below
    
    public TestAccessor getTestAccessor()
    {
        return new TestAccessor();
    }

    /**
     * An inner class, so it can call the protected doUpgradeAfterConfigLoaded on this upgrader
     * instance and let tests run all four passes directly.
     */
    public class TestAccessor
    {
        public void doUpgrade() throws ADKException
        {
            doUpgradeAfterConfigLoaded();
        }
    }
}
