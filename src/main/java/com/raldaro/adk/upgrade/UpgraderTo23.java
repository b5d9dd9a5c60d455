/*
 * Performs upgrades in two phases. Before configuration loads, it deletes cloudservice.xml from
 * both the ServiceDefaults and SERVICE folders. After loading, it copies the defaults
 * communicationsservice.xml over the service copy, gives the os/hyperv template an SSR component
 * matching the database/sqlserver template's enabled state, and rebuilds the Lucy service
 * component. The file steps set the upgrade manager's reload flag, while the Hyper-V step logs its
 * ADKExceptions instead of propagating them. TestAccessor runs the after-load phase directly.
 */
package com.raldaro.adk.upgrade;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.Singleton;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.LongTermHistoryComponent;
import com.raldaro.adk.configuration.component.LucyComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.log.Log;

import java.io.File;
import java.io.IOException;

public class UpgraderTo23 extends Upgrader {
    static final Log log = new Log(UpgraderTo23.class);

    /**
     * Receives the reload-required flag from both file-handling steps.
     */
    private final UpgradeManager upgradeManager;
    
    public UpgraderTo23(AgentReport pAgentReport,
                       ConfigurationStore pCfgStore,
                       UpgradeManager pUpgradeManager) {
        super(pAgentReport, pCfgStore);
        this.upgradeManager = pUpgradeManager;
    }

    @Override
    protected void doUpgradeBeforeConfigLoaded() throws ADKException {
        upgradeCloudService();
    }

    @Override
    protected void doUpgradeAfterConfigLoaded() throws ADKException {
        // A throw from the comms step skips the Hyper-V and Lucy steps. The Hyper-V step never
        // throws an ADKException outward, so the Lucy step always runs after it.
        upgradeCommsService();
        upgradeHyperVTemplateSSREnableFlagFromSQLServerTemplate();
        upgradeLucyService();
    }

    /**
     * Replaces the Lucy component with one built only from the existing component, then persists
     * it. Unlike the 2.0/2.1 step, no schedule is passed and exceptions are not wrapped.
     */
    private void upgradeLucyService() throws ADKException {
        final DefinitionPath lucyServicePath = new DefinitionPath("/AGENT/SERVICE=" + Singleton.LUCY_SERVICE.getInterfaceClass().getSimpleName());
        final PersistentDefinition serviceDefinition = getCfgStore().findDefinitionByPath(lucyServicePath);
        // Like the other assertions here, this check is active only under -ea.
        assert serviceDefinition != null : "missing definition for Lucy service";
        final LucyComponent lucyComponent = (LucyComponent)serviceDefinition.getComponent(ComponentType.LUCY);
        serviceDefinition.setComponent(new LucyComponent(lucyComponent));
        getCfgStore().updateDefinition(serviceDefinition);
    }

    /**
     * Scans all templates once, then rewrites the Hyper-V template's SSR component. If there is no
     * Hyper-V template, nothing is written.
     */
    private void upgradeHyperVTemplateSSREnableFlagFromSQLServerTemplate() {
        try {
            // Defaults to true, so Hyper-V ends up enabled when no SQL Server template exists or
            // that template has no SSR component.
            boolean sqlserverSSRflat = true;
            PersistentDefinition hyperVTemplateDefinition = null;
            // When two templates match the same name, the last one iterated wins for both the flag
            // and the Hyper-V definition.
            for (PersistentDefinition templateDefinition : getCfgStore().findDefinitionsByType(
                    DefinitionType.TEMPLATE)) {
                final String templateName = templateDefinition.getName();
                // Names are compared ignoring case, so "Database/SQLServer" also matches.
                if (templateName.equalsIgnoreCase("database/sqlserver")) {
                    final LongTermHistoryComponent sqlServerLTHComponent =
                        (LongTermHistoryComponent)templateDefinition.getComponent(
                                ComponentType.SSR);
                    if (sqlServerLTHComponent != null) {
                        sqlserverSSRflat = sqlServerLTHComponent.isEnabled();
                    }
                }
                if (templateName.equalsIgnoreCase("os/hyperv")) {
                    hyperVTemplateDefinition = templateDefinition;
                }
            }
            if (hyperVTemplateDefinition != null) {
                final LongTermHistoryComponent lthComponent = new LongTermHistoryComponent(sqlserverSSRflat);
                // The old SSR component is removed before the new one is set.
                hyperVTemplateDefinition.removeComponent(ComponentType.SSR);
                hyperVTemplateDefinition.setComponent(lthComponent);
                getCfgStore().updateDefinition(hyperVTemplateDefinition);
            }
        } catch (ADKException exception) {
            // The failure is logged only, so the remaining after-load steps still run.
            log.error("Upgrade failed with error", exception);
        }
    }

    /**
     * Copies the defaults communicationsservice.xml over the service copy without deleting it
     * first. The reload flag is set only after the copy succeeds.
     */
    private void upgradeCommsService() throws ADKException {
        File serviceDefaultsComms =
            new File(new File(AgentProperties.getConfDirectory(),
                              "ServiceDefaults"), "communicationsservice.xml");
        File serviceComms =
            new File(new File(AgentProperties.getConfDirectory(),
                              "SERVICE"), "communicationsservice.xml");
        // Unlike the 2.0/2.1 version, the service copy is not deleted first, so a missing defaults
        // file leaves the existing service file in place.
        if (!serviceDefaultsComms.exists()) {
            log.error("upgradeWebService(): missing conf/ServiceDefaults/communicationsservice.xml.");
            throw new ADKException("Missing conf/ServiceDefaults/communicationsservice.xml.");
        } else {
            try {
                FileUtils.copyFile(serviceDefaultsComms,
                                   serviceComms);
            } catch (IOException exception) {
                log.error("upgradeCommsService(): Failed to update CommunicationsService " + exception,
                          exception);
                throw new ADKException("Failed to update CommunicationsService",
                                       exception);
            }
        }
        upgradeManager.setConfigurationReloadRequired(true);
    }

    /**
     * Removes cloudservice.xml from both ServiceDefaults and SERVICE. The reload flag is set even
     * when neither file existed.
     */
    private void upgradeCloudService() throws ADKException {
        File serviceDefaultsCloud =
            new File(new File(AgentProperties.getConfDirectory(),
                              "ServiceDefaults"), "cloudservice.xml");
        File serviceCloud =
            new File(new File(AgentProperties.getConfDirectory(),
                              "SERVICE"), "cloudservice.xml");
        // Each file is checked and removed on its own; the absence of either file is not an error.
        if (serviceDefaultsCloud.exists()) {
            try {
                serviceDefaultsCloud.delete();
            } catch (Exception e) {
                log.error("upgradeCloudService(): delete conf/ServiceDefaults/cloudservice.xml failed.");
                throw new ADKException("Delete conf/ServiceDefaults/cloudservice.xml failed.");
            }
        }
        if (serviceCloud.exists()) {
            try {
                serviceCloud.delete();
            } catch (Exception e) {
                log.error("upgradeCloudService(): delete conf/SERVICE/cloudservice.xml failed.");
                throw new ADKException("Delete conf/SERVICE/cloudservice.xml failed.");
            }
        }
        upgradeManager.setConfigurationReloadRequired(true);
    }



    /**
     * Returns a new inner-class instance bound to this upgrader on each call.
     */
    public TestAccessor getTestAccessor() {
        return new TestAccessor();                
    }

    public class TestAccessor {
        /**
         * Runs only the after-load steps; cloudservice.xml removal is not performed.
         */
        public void doUpgrade() throws ADKException {
            doUpgradeAfterConfigLoaded();
        }
    }
}
