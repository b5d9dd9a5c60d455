/*
 * Upgrades SQL Server monitoring configuration in two passes, each run first on the
 * database/sqlserver template and then on every monitored entity the store returns. The first pass
 * rewrites any BlockedProcesses rule threshold message that mentions SQLBlocking to a fixed
 * session-blocked text. The second copies the schedule and SSR components of the SQLBlocking
 * procedure onto the SQLBlockingList procedure, creating, updating or removing the SQLBlockingList
 * definition as needed. Every change is noted under a SQL Server package entry in the template or
 * monitored entity report before the store is told about it.
 */
package com.raldaro.adk.upgrade;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ProcedureLTHComponent;
import com.raldaro.adk.configuration.component.ProcedureScheduleComponent;
import com.raldaro.adk.configuration.component.RuleThresholdsComponent;
import com.raldaro.adk.configuration.component.Threshold;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Centralized code for all upgrades from ADK 9.1.x to ADK 9.2
 */
public class Upgrader91To92 extends Upgrader {
    private static final Log log = new Log(Upgrader91To92.class);
    /**
     * Used only to fetch the SQLBlocking procedure by its full path, whereas the SQLBlockingList
     * and BlockedProcesses definitions are searched for under the template or monitored entity
     * being upgraded.
     */
    private UpgradeManager upgradeManager; // helper for other upgrades relating to retrieving definitions, which should go via the UpgradeManager.

    public Upgrader91To92(UpgradeManager pUpgradeManager, AgentReport agentReport, ConfigurationStore configurationStore) {
        super(agentReport, configurationStore);
        upgradeManager = pUpgradeManager;
    }

    @Override
    protected void doUpgradeAfterConfigLoaded() throws ADKException {
        // The rule pass runs before the procedure pass; they change different child definitions,
        // BlockedProcesses and SQLBlockingList.
        upgradeBlockingRule();
        upgradeBlockingListProcedure();
    }

    private void upgradeBlockingRule() throws ADKException {
        if (log.isDebug()) {
            log.debug(this + ".upgradeBlockingRule()");
        }
        // Get Definition from Store
        PersistentDefinition sqlServerTemplateDefinition = getCfgStore().findDefinitionByPath(DefinitionPathConstants.DATABASE_SQLSERVER_TEMPLATE);
        assert sqlServerTemplateDefinition != null : ("Missing template: " + DefinitionPathConstants.DATABASE_SQLSERVER_TEMPLATE);

        // upgrade the sql server template
        upgradeBlockingRuleIfRequired(true,
                sqlServerTemplateDefinition,
                new DefinitionPath(DefinitionPathConstants.AGENT,
                        DefinitionType.TEMPLATE, "database/sqlserver",
                        DefinitionType.PACKAGE, "sqlserver_spotlight",
                        DefinitionType.RULE, "BlockedProcesses"));

        // Each monitored entity gets the same rule path with its own name in place of the template
        // segment; entities with no such rule are skipped by the helper's null check on the
        // lookup.
        for(PersistentDefinition meDefinition : getCfgStore().findDefinitionsByType(DefinitionType.MONITORED_ENTITY)) {
            upgradeBlockingRuleIfRequired(false,
                    meDefinition,
                    new DefinitionPath(DefinitionPathConstants.AGENT,
                            DefinitionType.MONITORED_ENTITY, meDefinition.getName(),
                            DefinitionType.PACKAGE, "sqlserver_spotlight",
                            DefinitionType.RULE, "BlockedProcesses"));
        }
    }

    /**
     * Rebuilds the rule's threshold list in its original order, replacing each threshold whose
     * message contains SQLBlocking with one built from it plus the new message, and keeping every
     * other threshold unchanged. Nothing is reported or written unless at least one message
     * matched.
     */
    private void upgradeBlockingRuleIfRequired(boolean isTemplate, PersistentDefinition persistentDefinition,
            DefinitionPath ruleDefinitionPath) throws ADKException {
        PersistentDefinition blockingDefinition = persistentDefinition.findDescendantDefinition(ruleDefinitionPath);
        if (blockingDefinition != null) {
            boolean needsUpgrade = false;
            RuleThresholdsComponent ruleThresholdsComponent =
                    (RuleThresholdsComponent)blockingDefinition.getComponent(ComponentType.RULE_THRESHOLDS);
            if (ruleThresholdsComponent != null) {
                List<Threshold> modifiedThresholds = new ArrayList<Threshold>();
                for(Threshold threshold : ruleThresholdsComponent.getThresholds()) {
                    String message = threshold.getMessage();
                    // A plain substring test, so the replacement text matches too, because
                    // SQLBlockingList contains SQLBlocking; a second run therefore rewrites those
                    // thresholds to the same text and notes the rule again.
                    if (message != null && message.contains("SQLBlocking")) {
                       modifiedThresholds.add(new Threshold(threshold,
                               "Session {{KEY_VALUE}} has been blocked by session {{SQLBlockingList.BlockedBySPID}} for the last {{value}} seconds."));
                        needsUpgrade = true;
                    } else {
                        modifiedThresholds.add(threshold);
                    }
                }
                // The report is found by the display name of the template or entity, then by the
                // fixed package label SQL Server and the rule name, so repeated changes to one
                // rule share one report entry.
                if (needsUpgrade) {
                    MEorTemplateUpgradeReport report = null;
                    if (isTemplate) {
                        report = findOrCreateTemplateReport(persistentDefinition.getDisplayName());
                    } else {
                        report = getAgentReport().findOrCreateMEReport(persistentDefinition.getDisplayName());
                    }
                    PackageUpgradeReport packageUpgradeReport = report.findOrCreatePackageReport("SQL Server");
                    ItemUpgradeReport ruleReport = packageUpgradeReport.findOrCreateReport(blockingDefinition.getName(), ReportType.RULE);
                    ruleReport.addComments("Rule actions upgraded");
                    // Set the updated component
                    blockingDefinition.setComponent(new RuleThresholdsComponent(modifiedThresholds));
                    getCfgStore().updateDefinition(persistentDefinition);
                }
            }
        }
    }

    /**
     * Same template-then-entities order as the rule pass, but each call takes two paths: the
     * SQLBlocking procedure that supplies the components and the SQLBlockingList procedure that
     * receives them.
     */
    private void upgradeBlockingListProcedure() throws ADKException {
        if (log.isDebug()) {
            log.debug(this + ".upgradeBlockingListProcedure()");
        }
        // Get Definition from Store, as we'll need that later.
        PersistentDefinition sqlServerTemplateDefinition = getCfgStore().findDefinitionByPath(DefinitionPathConstants.DATABASE_SQLSERVER_TEMPLATE);
        assert sqlServerTemplateDefinition != null : ("Missing template: " + DefinitionPathConstants.DATABASE_SQLSERVER_TEMPLATE);

        // upgrade the sql server template
        upgradeBlockingListProcedureIfRequired(true,
                sqlServerTemplateDefinition,
                new DefinitionPath(DefinitionPathConstants.AGENT,
                        DefinitionType.TEMPLATE, "database/sqlserver",
                        DefinitionType.PACKAGE, "sqlserver_spotlight",
                        DefinitionType.PROCEDURE, "SQLBlocking"),
                new DefinitionPath(DefinitionPathConstants.AGENT,
                        DefinitionType.TEMPLATE, "database/sqlserver",
                        DefinitionType.PACKAGE, "sqlserver_spotlight",
                        DefinitionType.PROCEDURE, "SQLBlockingList"));

        // upgrade all Monitored Entities, based on the package and procedure values from the template, if applicable.
        for(PersistentDefinition meDefinition : getCfgStore().findDefinitionsByType(DefinitionType.MONITORED_ENTITY)) {
            upgradeBlockingListProcedureIfRequired(false,
                    meDefinition,
                    new DefinitionPath(DefinitionPathConstants.AGENT,
                            DefinitionType.MONITORED_ENTITY, meDefinition.getName(),
                            DefinitionType.PACKAGE, "sqlserver_spotlight",
                            DefinitionType.PROCEDURE, "SQLBlocking"),
                    new DefinitionPath(DefinitionPathConstants.AGENT,
                            DefinitionType.MONITORED_ENTITY, meDefinition.getName(),
                            DefinitionType.PACKAGE, "sqlserver_spotlight",
                            DefinitionType.PROCEDURE, "SQLBlockingList"));
        }
    }

    /**
     * Derives the SQLBlockingList components from SQLBlocking: the PROCEDURE_SCHEDULE component is
     * copied with its enabled state and schedule, and the PROCEDURE_SSR component also with its
     * retention days, in both cases with the second constructor flag set to true. When SQLBlocking
     * lacks a component, or is absent, the matching component on SQLBlockingList is removed only
     * if it reports itself as not editable.
     */
    private void upgradeBlockingListProcedureIfRequired(boolean isTemplate, PersistentDefinition persistentDefinition,
            DefinitionPath blockingPath, DefinitionPath blockingListPath) throws ADKException {
        // create a ProcedureScheduleComponent for the BlockingList procedure
        ProcedureScheduleComponent modifiedBackgroundScheduleComponent = null;
        ProcedureLTHComponent modifiedSSRComponent = null;

        // A null result leaves both modified components null, so the rest of the method can only
        // remove components, never add them.
        PersistentDefinition blockingDefinition = upgradeManager.getDefinition(blockingPath);

        if (blockingDefinition != null) {
            ProcedureScheduleComponent blockingScheduleComponent =
                    (ProcedureScheduleComponent)blockingDefinition.getComponent(ComponentType.PROCEDURE_SCHEDULE);
            if (blockingScheduleComponent != null) {
                modifiedBackgroundScheduleComponent = new ProcedureScheduleComponent(blockingScheduleComponent.isEnabled(),
                         true, blockingScheduleComponent.getSchedule());
            }
            ProcedureLTHComponent ssrC = (ProcedureLTHComponent)blockingDefinition.getComponent(ComponentType.PROCEDURE_SSR);

            if (ssrC != null) {
                modifiedSSRComponent = new ProcedureLTHComponent(ssrC.isEnabled(), true,
                     ssrC.getSchedule(), ssrC.getRetentionDays());
            }
        }

        boolean createdDefinition = false;
        PersistentDefinition blockingListDefinition = persistentDefinition.findDescendantDefinition(blockingListPath);
        // A missing SQLBlockingList is only created when a background schedule exists to put on
        // it; an SSR component alone does not create it, and in that case the method ends without
        // changes.
        if (blockingListDefinition == null && modifiedBackgroundScheduleComponent != null) {
            //ensure we have a schedule on the background procedure for this monitored entity, before we create a procedure definition.
            blockingListDefinition =  new PersistentDefinition(blockingListPath);
            // The new definition is not yet in the store; createdDefinition decides below whether
            // it is added or updated.
            createdDefinition = true;
        }
        if (blockingListDefinition != null) {
            boolean removeBackgroundSchedule = false;
            // Removal is only considered when SQLBlocking supplied no schedule; an existing
            // editable schedule is left in place.
            if (modifiedBackgroundScheduleComponent == null) {
                ProcedureScheduleComponent schedule = (ProcedureScheduleComponent)blockingListDefinition.getComponent(ComponentType.PROCEDURE_SCHEDULE);
                if (schedule != null && !schedule.isEditable()) {
                    removeBackgroundSchedule = true;
                }
            }
            boolean removeSSRSchedule = false;
            if (modifiedSSRComponent == null) {
                ProcedureLTHComponent ssrC = (ProcedureLTHComponent)blockingListDefinition.getComponent(ComponentType.PROCEDURE_SSR);
                if (ssrC != null && !ssrC.isEditable()) {
                   removeSSRSchedule = true;
                }
            }
            // Worked example: SQLBlocking has a schedule but no SSR and SQLBlockingList does not
            // exist, so a definition is created, the schedule is set, the SSR check finds nothing
            // to remove, one component remains and the definition is added to the store.
            if (modifiedBackgroundScheduleComponent != null || modifiedSSRComponent != null || removeBackgroundSchedule || removeSSRSchedule) {
                MEorTemplateUpgradeReport report = null;
                if (isTemplate) {
                    report = findOrCreateTemplateReport(persistentDefinition.getDisplayName());
                } else {
                    report = getAgentReport().findOrCreateMEReport(persistentDefinition.getDisplayName());
                }
                PackageUpgradeReport packageUpgradeReport = report.findOrCreatePackageReport("SQL Server");
                ItemUpgradeReport procedureReport = packageUpgradeReport.findOrCreateReport(blockingListDefinition.getName(), ReportType.PROCEDURE);
                procedureReport.addComments("Procedure schedules upgraded");
                
                if (modifiedBackgroundScheduleComponent != null) {
                    blockingListDefinition.setComponent(modifiedBackgroundScheduleComponent);
                } else if (removeBackgroundSchedule) {
                    blockingListDefinition.removeComponent(ComponentType.PROCEDURE_SCHEDULE);
                }
                if (modifiedSSRComponent != null) {
                    blockingListDefinition.setComponent(modifiedSSRComponent);
                } else if (removeSSRSchedule) {
                    blockingListDefinition.removeComponent(ComponentType.PROCEDURE_SSR);
                }
                // Example: SQLBlocking is absent and an existing SQLBlockingList holds only a
                // non-editable schedule; that schedule is removed, zero components remain and the
                // definition is deleted from the store.
                if (blockingListDefinition.getComponents().size() == 0){
                    //we have added no components, so don't really need the definition at all.
                    if (!createdDefinition) { //only remove definition it if we didn't create it.
                        getCfgStore().removeDefinition(blockingListDefinition.getDefinitionPath());
                    }
                } else if (createdDefinition) {
                    getCfgStore().addDefinition(blockingListDefinition); //add definition to the store
                } else {
                    getCfgStore().updateDefinition(blockingListDefinition); // Mark as definition as updated
                }
            }
        }
    }
    /**
     * Get diagnostics accessor.
     */
    public TestAccessor getTestAccessor() {
        return new TestAccessor();
    }

    /**
     * A test accessor so that we can test internal methods.
     */
    public class TestAccessor {
        /**
         * Runs the protected upgrade step directly, so tests can drive both passes against the
         * configured store.
         */
        public void doUpgrade() throws ADKException {
             doUpgradeAfterConfigLoaded();
        }
    }

}
