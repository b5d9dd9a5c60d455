/*
 * Copies conf/ServiceDefaults/webservice.xml over conf/SERVICE/webservice.xml once the
 * configuration is loaded, then marks the upgrade manager as needing a configuration reload. The
 * single after-load step either completes both actions or throws an ADKException.
 */
package com.raldaro.adk.upgrade;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.log.Log;

import java.io.File;
import java.io.IOException;

public class UpgraderTo22 extends Upgrader {

    static final Log log = new Log(UpgraderTo22.class);

    /**
     * Held only so the reload flag can be raised after the web service file has been replaced.
     */
    private final UpgradeManager upgradeManager;
    
    public UpgraderTo22(AgentReport pAgentReport, ConfigurationStore pCfgStore, UpgradeManager pUpgradeManager) {
        super(pAgentReport, pCfgStore);
        this.upgradeManager = pUpgradeManager;
    }

    @Override
    protected void doUpgradeAfterConfigLoaded() throws ADKException {
        upgradeWebService();
    }

    /**
     * Unlike the 20/21 step, the existing service file is not deleted first. A missing defaults
     * file aborts the upgrade before the reload flag is set.
     */
    private void upgradeWebService() throws ADKException {
        File serviceDefaultsWebService =
                new File(new File(AgentProperties.getConfDirectory(), "ServiceDefaults"), "webservice.xml");

        File serviceWebService = new File(new File(AgentProperties.getConfDirectory(), "SERVICE"), "webservice.xml");
        // Only the defaults file is checked, so the copy runs whether or not the service file
        // exists yet.
        if (!serviceDefaultsWebService.exists()) {
            log.error("upgradeWebService(): missing conf/ServiceDefaults/webservice.xml.");
            throw new ADKException("Missing conf/ServiceDefaults/webservice.xml.");
        } else {
            try {
                FileUtils.copyFile(serviceDefaultsWebService, serviceWebService);
            } catch (IOException exception) {
                // The IOException is logged with its stack trace, while the thrown ADKException
                // carries only the message text.
                log.error("upgradeWebService(): Failed to update WebService " + exception, exception);
                throw new ADKException("Failed to update WebService");
            }
        }
        // Reached only after the copy succeeded.
        upgradeManager.setConfigurationReloadRequired(true);
    }
}
