/*
 * Runs a fixed series of upgrade passes over the loaded configuration store. It prunes
 * alarm-action name criteria whose "package$rule" names no longer match an agent-level rule, then
 * deletes or rewrites the rule overrides of each monitored entity and template. It also deletes or
 * trims their procedure overrides and finally removes AutoUpdateVersion.txt from the conf
 * directory. The rule and procedure passes record each change as comments in per-entity,
 * per-package item reports. They catch ADKException for each item, so one failure is reported and
 * the pass continues; an exception in the alarm-action pass propagates instead.
 */
package com.raldaro.adk.upgrade;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.alarmaction.AbstractCriterion;
import com.raldaro.adk.configuration.alarmaction.AlarmNameCriterion;
import com.raldaro.adk.configuration.component.ActionComponent;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.component.RuleActionConfiguration;
import com.raldaro.adk.configuration.component.RuleActionsComponent;
import com.raldaro.adk.configuration.component.RuleThresholdsComponent;
import com.raldaro.adk.configuration.component.Threshold;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.runtime.rule.action.RuleActionType;
import com.raldaro.adk.util.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UpgraderCommon extends Upgrader {

    static private final Log log = new Log( UpgraderCommon.class );
    /**
     * Used only to copy the "sqlblocking" procedure override before it is deleted.
     */
    private UpgradeManager upgradeManager;

    public UpgraderCommon( UpgradeManager pUpgradeManager, AgentReport pAgentReport, ConfigurationStore pCfgStore ) {
        super( pAgentReport, pCfgStore );
        upgradeManager = pUpgradeManager;
    }

    /**
     * Runs the four passes in this order. An ADKException from the alarm-action pass ends the
     * upgrade before the rule and procedure passes run.
     */
    protected void doUpgradeAfterConfigLoaded() throws ADKException {
        upgradeOrDeleteAlarmActions();
        upgradeOrDeleteRules();
        upgradeOrDeleteProcedures();
        deleteAutoUpdateVersion();
    }

    //-------------------------------- alarm actions

    private void upgradeOrDeleteAlarmActions() throws ADKException {
        // Only AlarmNameCriterion entries are examined; other criterion types are carried over
        // unchanged into the rebuilt component.
        for ( PersistentDefinition actionDefn : getCfgStore().findDefinitionsByType( DefinitionType.ACTION ) ) {
            ActionComponent ac = (ActionComponent) actionDefn.getComponent( ComponentType.ACTION );
            if ( ac != null ) {
                //only AlarmNameCriteria affect rules so filter those
                boolean modified = false;
                // Works on a copy, so criteria can be removed and added while the loop still
                // iterates the component's own list.
                List<AbstractCriterion> criteria = new ArrayList<AbstractCriterion>( ac.getCriteria() );
                for ( AbstractCriterion criterion : ac.getCriteria() ) {
                    if ( criterion instanceof AlarmNameCriterion ) {
                        AlarmNameCriterion anc = (AlarmNameCriterion) criterion;
                        //check the names one by one
                        List<String> names = new ArrayList<String>( anc.getNames() );
                        for ( String name : anc.getNames() ) {
                            boolean ruleFound = true;
                            // Splits on a literal dollar sign into package and rule names, e.g.
                            // "Pkg$CpuRule" gives ["Pkg", "CpuRule"].
                            String[] namePart = name.split( "\\$" ); //must escape to avoid regex
                            // The package is looked up at agent level, so a name survives only if
                            // the agent-level package still has a child rule with that name.
                            PersistentDefinition pkgDefn = getCfgStore().findDefinitionByPath(
                                    new DefinitionPath( DefinitionPath.AGENT, DefinitionType.PACKAGE, namePart[0] ) );
                            if ( pkgDefn == null ) {
                                ruleFound = false;
                            } else {
                                PersistentDefinition ruleDefn = pkgDefn.getChild( DefinitionType.RULE, namePart[1] );
                                if ( ruleDefn == null )
                                    ruleFound = false;
                            }
                            if ( !ruleFound )
                                names.remove( name );
                        }
                        // A size difference means at least one name was stale. The old criterion
                        // is replaced by one with the same comparison and only the surviving
                        // names. For example, names "A$x" and "B$y" with package B gone become a
                        // criterion with just "A$x". If no names survive, the criterion is dropped
                        // entirely.
                        if ( names.size() != anc.getNames().size() ) {
                            criteria.remove( criterion );
                            if ( names.size() > 0 )
                                criteria.add( new AlarmNameCriterion( anc.getComparison(), names.toArray( new String[0] ) ) );
                            modified = true;
                        }
                    }
                }
                if ( modified ) {
                    // An action left with no criteria at all is removed from the store rather than
                    // saved empty.
                    if ( criteria.size() == 0 ) {
                        getCfgStore().removeDefinition( actionDefn.getDefinitionPath() );
                    } else {
                        // Rebuilds the component with the same id, name, order and operations, and
                        // only the criteria list changed.
                        actionDefn.setComponent( new ActionComponent( ac.getId(), ac.getName(), ac.getOrder(),
                                criteria, ac.getOperations() ) );
                        getCfgStore().updateDefinition( actionDefn );
                    }
                }
            }
        }
    }

    //-------------------------------- rules

    private void upgradeOrDeleteRules() {
        // For each monitored entity, each package rule override is checked against its agent-level
        // counterpart: the path with the monitored-entity segment stripped. If that rule is gone
        // the override is deleted, otherwise it is upgraded.
        for ( PersistentDefinition meDefn : getCfgStore().findDefinitionsByType( DefinitionType.MONITORED_ENTITY ) ) {
            MEorTemplateUpgradeReport report = getAgentReport().findOrCreateMEReport( meDefn.getDisplayName() );
            for ( PersistentDefinition pkgDefn : meDefn.getChildren( DefinitionType.PACKAGE ) ) {
                for ( PersistentDefinition ruleDefn : pkgDefn.getChildren( DefinitionType.RULE ) ) {
                    DefinitionPath ruleInPkgDefnPath = ruleDefn.getDefinitionPath().toPathWithoutType( DefinitionType.MONITORED_ENTITY );
                    if ( getCfgStore().findDefinitionByPath( ruleInPkgDefnPath ) == null ) {
                        deleteRule( ruleDefn, DefinitionType.MONITORED_ENTITY, report );
                    } else {
                        upgradeRule( ruleDefn, DefinitionType.MONITORED_ENTITY, report );
                    }
                }
            }
        }
        // Same pass for templates, with reports filed under the template report instead of the
        // monitored-entity report.
        for ( PersistentDefinition meDefn : getCfgStore().findDefinitionsByType( DefinitionType.TEMPLATE ) ) {
            MEorTemplateUpgradeReport report = findOrCreateTemplateReport( meDefn.getDisplayName() );
            for ( PersistentDefinition pkgDefn : meDefn.getChildren( DefinitionType.PACKAGE ) ) {
                for ( PersistentDefinition ruleDefn : pkgDefn.getChildren( DefinitionType.RULE ) ) {
                    DefinitionPath ruleInPkgDefnPath = ruleDefn.getDefinitionPath().toPathWithoutType( DefinitionType.TEMPLATE );
                    if ( getCfgStore().findDefinitionByPath( ruleInPkgDefnPath ) == null ) {
                        deleteRule( ruleDefn, DefinitionType.TEMPLATE, report );
                    } else {
                        upgradeRule( ruleDefn, DefinitionType.TEMPLATE, report );
                    }
                }
            }
        }
    }

    /**
     * Remove the given rule
     */
    private void deleteRule( final PersistentDefinition ruleDefn,
                             final DefinitionType definitionType,
                             final MEorTemplateUpgradeReport report ) {

        // Removal and reporting share one try, so a failure is recorded on the entity report and
        // the caller's loop moves on to the next rule.
        try {

            getCfgStore().removeDefinition( ruleDefn.getDefinitionPath() );
            final PackageUpgradeReport pkgReport = findOrCreatePackageReport( ruleDefn.getDefinitionPath(),
                                                                              definitionType,
                                                                              report );
            final String ruleName = ruleDefn.getName();
            final ItemUpgradeReport ruleReport = pkgReport.findOrCreateReport( ruleName, ReportType.RULE );
            ruleReport.addComments( "Rule deleted" );

        } catch ( ADKException e ) {
            reportException( report, e );
        }
    }

    /**
     * Combines procedure-call action removal with threshold message rewriting and writes the
     * definition back once, only if either step changed it.
     */
    private void upgradeRule( PersistentDefinition ruleInMEOrTemplateDefn,
                              DefinitionType definitionTypeMEorTemplate,
                              MEorTemplateUpgradeReport report ) {
        String ruleName = ruleInMEOrTemplateDefn.getName();
        // The base package rule, found through the package-only form of this override's path.
        // Procedure-call actions are removed only when this is non-null.
        PersistentDefinition ruleInPkgDefn = getCfgStore().findDefinitionByPath( ruleInMEOrTemplateDefn.getDefinitionPath().createPackageOnlyPath() );
        RuleThresholdsComponent thresholdsComp = (RuleThresholdsComponent) ruleInMEOrTemplateDefn.getComponent( ComponentType.RULE_THRESHOLDS );
        boolean updatedCollection = false;
        boolean updatedThresh = false;
        // Default report text; the agentstatus special case below overwrites it.
        String threshReason = "Threshold text updated";

        //remove procedure call actions
        boolean updatedActions = removeProcedureCallActions( report, ruleName, ruleInPkgDefn, ruleInMEOrTemplateDefn, definitionTypeMEorTemplate );

        //update thresholds
        if ( thresholdsComp != null ) {

            // Both unkeyed and keyed threshold lists are rebuilt from scratch into new
            // collections; the existing component is replaced, not edited in place.
            List<Threshold> unkeyedThresholds = new ArrayList<Threshold>();
            updatedThresh = checkThresholds( thresholdsComp.getThresholds(), unkeyedThresholds );

            Map<String, List<Threshold>> keyedThresholds = new HashMap<String, List<Threshold>>();
            Map<String, List<Threshold>> existingKeyed = thresholdsComp.getKeyedThresholds();
            if ( existingKeyed != null && existingKeyed.size() > 0 ) {
                // Each key's list is rebuilt separately. The flag is ORed, so a rewrite under any
                // key marks the whole component as updated.
                Set<Map.Entry<String, List<Threshold>>> keyedEntrySet = new HashSet<Map.Entry<String, List<Threshold>>>( existingKeyed.entrySet() );
                for ( Map.Entry<String, List<Threshold>> keyedEntry : keyedEntrySet ) {
                    List<Threshold> existingKeyedList = keyedEntry.getValue();
                    List<Threshold> keyList = new ArrayList<Threshold>();
                    updatedThresh |= checkThresholds( existingKeyedList, keyList );
                    keyedThresholds.put( keyedEntry.getKey(), keyList );
                }
            }

            //special case. change agentstatus rule thresholds to be the same as package rule
            if ( ruleName.equalsIgnoreCase( "agentstatus" ) && thresholdsComp.getThresholds().size() == 1 ) {
                RuleThresholdsComponent pkgRuleThreshs = (RuleThresholdsComponent) ruleInPkgDefn.getComponent( ComponentType.RULE_THRESHOLDS );
                //leave keyed threshold alone

                if ( pkgRuleThreshs != null ) {
                    // Clearing discards any message rewrites checkThresholds made to the unkeyed
                    // list; the keyed map built above is kept as is.
                    unkeyedThresholds.clear();
                    for ( Threshold threshold : pkgRuleThreshs.getThresholds() ) {
                        unkeyedThresholds.add( new Threshold( threshold ) );
                    }
                    updatedThresh = true;
                    threshReason = "Thresholds replaced";
                }
            }

            // The component is set inside the try. If the package report lookup throws, the
            // definition keeps its old thresholds and updatedCollection stays false.
            if ( updatedThresh ) {
                try {
                    PackageUpgradeReport pkgReport = findOrCreatePackageReport( ruleInMEOrTemplateDefn.getDefinitionPath(),
                                                                                definitionTypeMEorTemplate,
                                                                                report );
                    ItemUpgradeReport ruleReport = pkgReport.findOrCreateReport( ruleName, ReportType.RULE );
                    ruleInMEOrTemplateDefn.setComponent( new RuleThresholdsComponent( unkeyedThresholds, keyedThresholds ) );
                    ruleReport.addComments( threshReason );
                    updatedCollection = true;
                } catch ( ADKException e ) {
                    reportException( report, e );
                }
            }
        }

        // A single store write covers both the threshold and action changes.
        if ( updatedCollection || updatedActions ) {
            try {
                getCfgStore().updateDefinition( ruleInMEOrTemplateDefn );
            } catch ( ADKException e ) {
                reportException( report, e );
            }
        }
    }

    /**
     * Remove procedure call rule actions.
     *
     * @param pkgRuleDefn this should be non-null to know whether to remove or not
     * @return true if modified
     */
    private boolean removeProcedureCallActions( MEorTemplateUpgradeReport report, String ruleName,
                                                PersistentDefinition pkgRuleDefn,
                                                PersistentDefinition meOrTemplateRuleDefn,
                                                DefinitionType definitionTypeMEorTemplate ) {

        // Without a base package rule, actions are left untouched and no change is reported.
        if ( pkgRuleDefn == null ) {
            return false;
        }
        boolean modified = false;

        RuleActionsComponent actionsComp = (RuleActionsComponent) meOrTemplateRuleDefn.getComponent( ComponentType.RULE_ACTIONS );
        // A missing actions component becomes an empty one, so the loop below finds nothing and
        // the method returns false.
        if ( actionsComp == null )
            actionsComp = new RuleActionsComponent();

        if ( actionsComp != null ) {
            // Filters a copy, so the existing component is not altered unless a replacement is set
            // below.
            List<RuleActionConfiguration> actions = new ArrayList<RuleActionConfiguration>( actionsComp.getActions() );
            Iterator<RuleActionConfiguration> iterator = actions.iterator();
            while ( iterator.hasNext() ) {
                RuleActionConfiguration action = iterator.next();
                if ( action.getRuleActionType() == RuleActionType.PROCEDURE_CALL ) {
                    iterator.remove();
                    modified = true;
                }
            }
            if ( modified ) {
                try {
                    PackageUpgradeReport pkgReport = findOrCreatePackageReport( pkgRuleDefn.getDefinitionPath(),
                                                                                definitionTypeMEorTemplate,
                                                                                report );
                    ItemUpgradeReport ruleReport = pkgReport.findOrCreateReport( ruleName, ReportType.RULE );
                    // If every action was a procedure call, the component is removed rather than
                    // stored with an empty list.
                    if ( actions.isEmpty() ) {
                        meOrTemplateRuleDefn.removeComponent( ComponentType.RULE_ACTIONS );
                    } else {
                        meOrTemplateRuleDefn.setComponent( new RuleActionsComponent( actions ) );
                    }
                    ruleReport.addComments( "Collection call actions removed" );
                } catch ( ADKException e ) {
                    reportException( report, e );
                    // Reset so upgradeRule does not count this as a change to write back when
                    // reporting failed.
                    modified = false;
                }
            }
        }
        return modified;
    }

    /**
     * Copies each threshold into modifiedThresholds, rewriting its message by the first pattern in
     * the chain that matches, and returns true if any message was rewritten. A threshold with a
     * null message is not added to the output list and does not set the flag.
     */
    private boolean checkThresholds( Collection<Threshold> existingThresholds, List<Threshold> modifiedThresholds ) {

        boolean modified = false;
        for ( Threshold thresh : existingThresholds ) {
            String message = thresh.getMessage();
            if ( message != null ) {
                if ( message.indexOf( "Action for rule '" ) >= 0 ) {

                    // String.replace substitutes every occurrence, e.g. "Action for rule 'X' on
                    // rule 'Y'" becomes "Action for alarm 'X' on rule 'Y'", because only the exact
                    // prefix text matches.
                    modifiedThresholds.add( new Threshold( thresh, message.replace( "Action for rule '", "Action for alarm '" ) ) );
                    modified = true;

                } else if ( message.indexOf( "Rule '" ) >= 0 ) {

                    modifiedThresholds.add( new Threshold( thresh, message.replace( "Rule '", "Alarm '" ) ) );
                    modified = true;

                } else if ( message.indexOf( "Procedure '" ) >= 0 ) {

                    modifiedThresholds.add( new Threshold( thresh, message.replace( "Procedure '", "Collection '" ) ) );
                    modified = true;

                } else if ( message.indexOf( "{{value}} deadlocks per second." ) >= 0 ) {

                    modifiedThresholds.add( new Threshold( thresh, message.replace( "{{value}} deadlocks per second.", "{{value}} deadlocks have occurred." ) ) );
                    modified = true;

                } else if ( message.indexOf( "{{choose(SQLErrorLogScan.ErrorCount" ) >= 0 ) {

                    //special threshold for SQL Server Error Logs
                    modifiedThresholds.add( new Threshold( thresh, "The error log contains {{SQLErrorLogScan.ErrorCount}} recent error(s)." ) );
                    // Here and in the next case the whole message is replaced by a fixed template,
                    // not just the matched fragment.
                    modified = true;

                } else if ( message.indexOf( "The SQL Agent Job \"{{KEY_VALUE}}\" has failed with the message \"{{SQLAgentJobList.LastRunMessage}}\"" ) >= 0 ) {

                    //updated sql server agent job fail threshold
                    modifiedThresholds.add( new Threshold( thresh, "The SQL Agent Job \"{{SQLAgentJobsFailed.JobName}}\" failed at {{toDate(SQLAgentJobsFailed.RunFinished)}} with the error \"{{SQLAgentJobsFailed.Message}}\"" ) );
                    modified = true;

                } else {
                    // Unmatched thresholds are passed through as the same instance, not copied.
                    modifiedThresholds.add( thresh );
                }
            }
        }
        return modified;
    }

    //-------------------------------- procedures

    /**
     * Check all procedure definitions to see if they are deleted and remove them if so.
     */
    private void upgradeOrDeleteProcedures() {

        // For each monitored-entity package procedure override, the matching package-level
        // procedure is looked up and passed as the base. A null base means the procedure no longer
        // exists.
        for ( final PersistentDefinition defn : getCfgStore().findDefinitionsByType( DefinitionType.MONITORED_ENTITY ) ) {

            final MEorTemplateUpgradeReport report = getAgentReport().findOrCreateMEReport( defn.getDisplayName() );

            for ( final PersistentDefinition pkgDefn : defn.getChildren( DefinitionType.PACKAGE ) ) {
                for ( final PersistentDefinition procDefn : pkgDefn.getChildren( DefinitionType.PROCEDURE ) ) {
                    upgradeOrDeleteProcedure( procDefn, DefinitionType.MONITORED_ENTITY,
                                              getCfgStore().findDefinitionByPath( procDefn.getDefinitionPath().createPackageOnlyPath() ),
                                              report );
                }
            }
        }

        // Same pass for template procedure overrides.
        for ( final PersistentDefinition defn : getCfgStore().findDefinitionsByType( DefinitionType.TEMPLATE ) ) {

            final MEorTemplateUpgradeReport report = findOrCreateTemplateReport( defn.getDisplayName() );

            for ( final PersistentDefinition pkgDefn : defn.getChildren( DefinitionType.PACKAGE ) ) {
                for ( final PersistentDefinition procDefn : pkgDefn.getChildren( DefinitionType.PROCEDURE ) ) {
                    upgradeOrDeleteProcedure( procDefn, DefinitionType.TEMPLATE,
                                              getCfgStore().findDefinitionByPath( procDefn.getDefinitionPath().createPackageOnlyPath() ),
                                              report );
                }
            }
        }
    }

    /**
     * If the base procedure is gone, the override is deleted; a "sqlblocking" override is first
     * handed to the upgrade manager to copy. If the base has neither the background nor the LTH
     * flag editable, the whole override is removed. If only one flag is not editable, the matching
     * component is stripped and the override saved. If both are editable, nothing changes.
     */
    private void upgradeOrDeleteProcedure( final PersistentDefinition procedureDefn,
                                           final DefinitionType definitionType,
                                           final PersistentDefinition baseProcDefn,
                                           final MEorTemplateUpgradeReport report ) {

        try {
            // The report item is created before branching, so it exists even when the override is
            // left unchanged.
            final PackageUpgradeReport pkgReport = findOrCreatePackageReport( procedureDefn.getDefinitionPath(), definitionType, report );
            final String procName = procedureDefn.getName();
            final ItemUpgradeReport procReport = pkgReport.findOrCreateReport( procName, ReportType.PROCEDURE );
            if ( baseProcDefn == null ) {
                // The name comparison is case-insensitive, so "SQLBlocking" also matches.
                if ( procedureDefn.getDefinitionPath().getDefinitionName().equalsIgnoreCase( "sqlblocking" ) ) {
                    upgradeManager.copyDefinition( procedureDefn );
                }
                getCfgStore().removeDefinition( procedureDefn.getDefinitionPath() );
                procReport.addComments( "Collection deleted" );
            } else {
                final ProcedureContentComponent procContentComp = (ProcedureContentComponent) baseProcDefn.getComponent( ComponentType.PROCEDURE_CONTENT );
                if ( !procContentComp.isBackgroundEditable() && !procContentComp.isLthEditable() ) {
                    getCfgStore().removeDefinition( procedureDefn.getDefinitionPath() );
                    procReport.addComments( "Overrides: PROCEDURE_SCHEDULE and PROCEDURE_SSR removed" );
                } else {
                    // Reached only when at least one flag is editable, so exactly one of these two
                    // branches can apply.
                    if ( !procContentComp.isBackgroundEditable() ) {
                        procedureDefn.removeComponent( ComponentType.PROCEDURE_SCHEDULE );
                        getCfgStore().updateDefinition( procedureDefn );
                        procReport.addComments( "Overrides: PROCEDURE_SCHEDULE removed" );
                    } else if ( !procContentComp.isLthEditable() ) {
                        procedureDefn.removeComponent( ComponentType.PROCEDURE_SSR );
                        getCfgStore().updateDefinition( procedureDefn );
                        procReport.addComments( "Overrides: PROCEDURE_SSR removed" );
                    }
                }

            }
        } catch ( ADKException e ) {
            reportException( report, e );
        }
    }

    /**
     * A missing file is a no-op, and a failed delete is only logged, so it never interrupts the
     * upgrade.
     */
    private void deleteAutoUpdateVersion() {
        log.debug( "deleteAutoUpdateVersion(): enter." );
        final File autoUpdateVersionFile;
        autoUpdateVersionFile = new File( AgentProperties.getConfDirectory(), "AutoUpdateVersion.txt" );
        if ( autoUpdateVersionFile.exists() ) {
            log.debug( "deleteAutoUpdateVersion(): start to delete AutoUpdateVersion.txt." );
            if ( autoUpdateVersionFile.delete() ) {
                log.debug( "deleteAutoUpdateVersion(): delete AutoUpdateVersion.txt successfully." );
            } else {
                log.error( "deleteAutoUpdateVersion(): delete AutoUpdateVersion.txt failed." );
            }
        }
    }

}
