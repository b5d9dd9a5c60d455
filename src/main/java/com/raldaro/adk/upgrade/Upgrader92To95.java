/*
 * Makes the JobsFailed rule in the sqlserver_spotlight package require acknowledgement, first on
 * the database/sqlserver template and then on every monitored entity in the store. Wherever the
 * rule exists, a missing acknowledgement component, or one that does not require acknowledgement,
 * is replaced by a new component that does. The change is noted in the template or entity report
 * under SQL Server, and the enclosing definition is marked updated.
 */
package com.raldaro.adk.upgrade;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.RuleAcknowledgementComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.util.log.Log;

/**
 * Centralized code for all upgrades from ADK 9.2.x to ADK 9.5
 */
public class Upgrader92To95 extends Upgrader {
    private static final Log log = new Log(Upgrader92To95.class);
    public Upgrader92To95(UpgradeManager pUpgradeManager, AgentReport agentReport, ConfigurationStore configurationStore) {
        super(agentReport, configurationStore);
    }

    @Override
    protected void doUpgradeAfterConfigLoaded() throws ADKException {
        upgradeAgentJobsFailedRule();
    }
    
    private void upgradeAgentJobsFailedRule() throws ADKException {
        if (log.isDebug()) {
            log.debug(this + ".upgradeAgentJobsFailedRule()");
        }
        // Get Definition from Store
        PersistentDefinition sqlServerTemplateDefinition = getCfgStore().findDefinitionByPath(DefinitionPathConstants.DATABASE_SQLSERVER_TEMPLATE);
        assert sqlServerTemplateDefinition != null : ("Missing template: " + DefinitionPathConstants.DATABASE_SQLSERVER_TEMPLATE);

        // upgrade the sql server template
        upgradeAgentJobsFailedRuleIfRequired(true,
                sqlServerTemplateDefinition,
                new DefinitionPath(DefinitionPathConstants.AGENT,
                        DefinitionType.TEMPLATE, "database/sqlserver",
                        DefinitionType.PACKAGE, "sqlserver_spotlight",
                        DefinitionType.RULE, "JobsFailed"));

        // Each entity uses its own name in the rule path; entities without this rule fall through
        // the helper's null check unchanged.
        for(PersistentDefinition meDefinition : getCfgStore().findDefinitionsByType(DefinitionType.MONITORED_ENTITY)) {
            upgradeAgentJobsFailedRuleIfRequired(false,
                    meDefinition,
                    new DefinitionPath(DefinitionPathConstants.AGENT,
                            DefinitionType.MONITORED_ENTITY, meDefinition.getName(),
                            DefinitionType.PACKAGE, "sqlserver_spotlight",
                            DefinitionType.RULE, "JobsFailed"));
        }
    }
    
    /**
     * Case table: no acknowledgement component, or one not requiring acknowledgement, leads to an
     * upgrade; a component already requiring acknowledgement is left alone and nothing is
     * reported, so a second run makes no changes.
     */
    private void upgradeAgentJobsFailedRuleIfRequired(boolean isTemplate, PersistentDefinition persistentDefinition,
            DefinitionPath ruleDefinitionPath) throws ADKException {
        PersistentDefinition ruleDefinition = persistentDefinition.findDescendantDefinition(ruleDefinitionPath);
        if (ruleDefinition != null) {
            boolean needsUpgrade = false;
            RuleAcknowledgementComponent ruleAcknowledgementComponent =
                    (RuleAcknowledgementComponent)ruleDefinition.getComponent(ComponentType.RULE_ACKNOWLEDGEMENT);
            if (ruleAcknowledgementComponent == null) {
                needsUpgrade = true;
            } else if (!ruleAcknowledgementComponent.isRequiringAcknowledgement()) {
                needsUpgrade = true;
            }
            if (needsUpgrade) {
                MEorTemplateUpgradeReport report = null;
                if (isTemplate) {
                    report = findOrCreateTemplateReport(persistentDefinition.getDisplayName());
                } else {
                    report = getAgentReport().findOrCreateMEReport(persistentDefinition.getDisplayName());
                }
                PackageUpgradeReport packageUpgradeReport = report.findOrCreatePackageReport("SQL Server");
                ItemUpgradeReport ruleReport = packageUpgradeReport.findOrCreateReport(ruleDefinition.getName(), ReportType.RULE);
                ruleReport.addComments("Rule acknowledgement set");
                // The new component is set in place of whatever was read above, and the update
                // goes to the enclosing template or entity definition rather than to the rule.
                ruleDefinition.setComponent(new RuleAcknowledgementComponent(true));
                getCfgStore().updateDefinition(persistentDefinition);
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
         * Calls the protected upgrade step directly so tests can run it.
         */
        public void doUpgrade() throws ADKException {
             doUpgradeAfterConfigLoaded();
        }
    }

}
