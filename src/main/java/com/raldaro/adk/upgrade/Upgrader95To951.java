/*
 * Adds or sets a retriesBeforeOutage connection property on each monitored entity that has a
 * technology component, using 3 when the technology brand is windows in any letter case and 0
 * otherwise. Entities whose connection component already has the property keep it unless they are
 * Windows, in which case it is rewritten to 3. Each changed entity gets a note in its own report
 * and is marked updated in the store.
 */
package com.raldaro.adk.upgrade;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.EncryptStyle;
import com.raldaro.adk.configuration.component.MEConnectionPropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.util.log.Log;

/**
 * Centralized code for all upgrades from ADK 9.5.x to ADK 9.5.1
 */
public class Upgrader95To951 extends Upgrader {
    private static final Log log = new Log(Upgrader95To951.class);

    public Upgrader95To951(AgentReport agentReport, ConfigurationStore configurationStore) {
        super(agentReport, configurationStore);
    }

    @Override
    protected void doUpgradeAfterConfigLoaded() throws ADKException {
        upgradeConnections();
    }

    /**
     * Sets the retriesBeforeOutage connection property on the monitored entities.
     */
    private void upgradeConnections() throws ADKException {
        if (log.isDebug()) {
            log.debug(this + ".upgradeConnections()");
        }
        for (PersistentDefinition meDefinition : getCfgStore().findDefinitionsByType(DefinitionType.MONITORED_ENTITY)) {
            boolean upgrade = false;
            TechnologyComponent technologyComponent = (TechnologyComponent) meDefinition.getComponent(ComponentType.TECHNOLOGY);
            if (technologyComponent != null) {// No need to handle technology ifs, as any technology component will do
                // Example: brand "Windows" gives value 3, brand "linux" gives value 0.
                boolean isWindows = technologyComponent.getBrand().equalsIgnoreCase("windows");
                String value = "0"; //set 0 for everything else other than windows
                if (isWindows) {
                    value = "3"; //set it to 3 for windows
                }
                MEConnectionPropertiesComponent meConnProp = (MEConnectionPropertiesComponent) meDefinition.getComponent(ComponentType.ME_CONNECTION_PROPERTIES);
                // Built before it is known whether it is needed; it is dropped when neither branch
                // below applies.
                Property property = new Property("retriesBeforeOutage", DataType.STRING, "retriesBeforeOutage", "retriesBeforeOutage", EncryptStyle.NONE, true, value);
                if (meConnProp == null) { //ensure there has still been a connection component created, so that the new property can be set.
                    // Both branches use the non-propagating setter, and the store is updated once,
                    // after the branches, only when one of them ran.
                    meDefinition.setComponentWithoutPropagating(new MEConnectionPropertiesComponent(property));
                    upgrade = true;
                } else if (meConnProp.getProperty("retriesBeforeOutage") == null || isWindows) { //upgrade the component
                    meDefinition.setComponentWithoutPropagating(new MEConnectionPropertiesComponent(meConnProp, property));
                    upgrade = true;
                }
            }
            if (upgrade) {
                MEorTemplateUpgradeReport report = getAgentReport().findOrCreateMEReport(meDefinition.getDisplayName());
                // Unlike the SQL Server upgrades, the note goes straight on the entity report,
                // with no package entry.
                report.addComments("retries property upgraded");
                getCfgStore().updateDefinition(meDefinition);
            }
        }
    }

    public TestAccessor getTestAccessor() {
        return new TestAccessor();
    }

    public class TestAccessor {
        public void doUpgrade() throws ADKException {
            doUpgradeAfterConfigLoaded();
        }
    }
}
