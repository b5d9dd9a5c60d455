/*
 * Checks the SQL Server template and each monitored entity for the Deadlocks rule of the
 * sqlserver_spotlight package. Any of that rule's actions that run on severity change are
 * rewritten to run on severity match. Each change is recorded in the agent report under the SQL
 * Server package with the rule's name. The owning definition is then saved through the
 * ConfigurationStore.
 */
package com.raldaro.adk.upgrade;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.RuleActionConfiguration;
import com.raldaro.adk.configuration.component.RuleActionsComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.List;

public class Upgrader80To81 extends Upgrader
{
  private final static Log log = new Log(Upgrader80To81.class);

   public Upgrader80To81(AgentReport pAgentReport, ConfigurationStore pCfgStore)
   {
      super(pAgentReport,pCfgStore);
   }

   @Override
   protected void doUpgradeAfterConfigLoaded() throws ADKException
   {
      upgradeDeadlockRule();
   }

   private void upgradeDeadlockRule() throws ADKException
   {
      if (log.isDebug())
      {
         log.debug(this + ".copyDefaultFilesStuff()");
      }
      PersistentDefinition sqlServerTemplateDefinition = getCfgStore().findDefinitionByPath(DefinitionPathConstants.DATABASE_SQLSERVER_TEMPLATE);
      assert sqlServerTemplateDefinition != null : "Missing template: " + DefinitionPathConstants.DATABASE_SQLSERVER_TEMPLATE;
      // The template is handled first, with its rule path built under the database/sqlserver
      // template; each monitored entity's path below uses that entity's own name instead.
      upgradeDeadlockRuleIfRequired(true,sqlServerTemplateDefinition,new DefinitionPath(DefinitionPathConstants.AGENT,DefinitionType.TEMPLATE,"database/sqlserver",DefinitionType.PACKAGE,"sqlserver_spotlight",DefinitionType.RULE,"Deadlocks"));
      // Every monitored entity is tried; entities that lack this Deadlocks rule drop out inside
      // upgradeDeadlockRuleIfRequired without changes.
      for (PersistentDefinition meDefinition : getCfgStore().findDefinitionsByType(DefinitionType.MONITORED_ENTITY))
      {
         upgradeDeadlockRuleIfRequired(false,meDefinition,new DefinitionPath(DefinitionPathConstants.AGENT,DefinitionType.MONITORED_ENTITY,meDefinition.getName(),DefinitionType.PACKAGE,"sqlserver_spotlight",DefinitionType.RULE,"Deadlocks"));
      }
   }

   /**
    * isTemplate only chooses which report the change is logged to; the lookup and the rewrite are
    * the same for templates and entities.
    */
   private void upgradeDeadlockRuleIfRequired(boolean isTemplate,PersistentDefinition persistentDefinition, DefinitionPath deadlockDefinitionPath) throws ADKException
   {
      // The path is searched for below the given definition; a null result means this definition
      // has no Deadlocks rule, and nothing happens.
      PersistentDefinition deadlockDefinition = persistentDefinition.findDescendantDefinition(deadlockDefinitionPath);
      if (deadlockDefinition != null)
      {
         RuleActionsComponent ruleActionsComponent = (RuleActionsComponent)deadlockDefinition.getComponent(ComponentType.RULE_ACTIONS);
         if (ruleActionsComponent != null)
         {
            boolean needsUpgrade = false;
            // The method works on a copy of the action list, so the rule's component is replaced,
            // through setComponent, only when some action actually changed.
            List<RuleActionConfiguration> actions = new ArrayList<RuleActionConfiguration>(ruleActionsComponent.getActions());
            for (int ai=0;ai<actions.size();ai++)
            {
               RuleActionConfiguration ruleActionConfiguration = actions.get(ai);
               // Example: actions [A on severity change, B on severity match] become [A' on
               // severity match, B]. Order and the other actions are kept, and needsUpgrade turns
               // true.
               if (ruleActionConfiguration.getExecuteMode() == ExecuteMode.ON_SEVERITY_CHANGE)
               {
                  needsUpgrade = true;
                  actions.set(ai,ruleActionConfiguration.createRuleActionConfiguration(ExecuteMode.ON_SEVERITY_MATCH));
               }
            }
            if (needsUpgrade)
            {
               MEorTemplateUpgradeReport report = null;
               if (isTemplate)
               {
                  report = findOrCreateTemplateReport(persistentDefinition.getDisplayName());
               }
               else
               {
                  report = getAgentReport().findOrCreateMEReport(persistentDefinition.getDisplayName());
               }
               PackageUpgradeReport packageUpgradeReport = report.findOrCreatePackageReport("SQL Server");
               ItemUpgradeReport ruleReport = packageUpgradeReport.findOrCreateReport(deadlockDefinition.getName(),ReportType.RULE);
               ruleReport.addComments("Rule actions upgraded");
               // The new component is set on the rule definition, but it is the owning template or
               // entity that is passed to updateDefinition, so the change is saved as part of its
               // parent.
               deadlockDefinition.setComponent(new RuleActionsComponent(actions));
               getCfgStore().updateDefinition(persistentDefinition);
            }
         }
      }
   }

}
