/*
 * Runs three configuration upgrades once configuration has loaded. It replaces the service copy of
 * communicationsservice.xml with the defaults copy, rebuilds the Lucy service component with a
 * one-hour interval schedule, and adds a retriesBeforeOutage connection property to monitored
 * entity definitions. The upgrade manager is told that a configuration reload is required before
 * any step runs. Each step reads definitions from the configuration store inherited from Upgrader,
 * builds replacement components and writes the definitions back with updateDefinition. An
 * ADKException from one step stops the steps after it.
 */
package com.raldaro.adk.upgrade;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.Singleton;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.EncryptStyle;
import com.raldaro.adk.configuration.component.LucyComponent;
import com.raldaro.adk.configuration.component.MEConnectionPropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.component.schedule.IntervalScheduleConfiguration;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.TimeUnits;
import com.raldaro.adk.util.log.Log;

import java.io.File;
import java.io.IOException;

/*
 * Upgrades regarding
 * (i)   Replacing the communications service configuration with its defaults
 * (ii)  Change of the Lucy upload interval to one hour
 * (iii) Adding the retries property to ME connection properties
 */
public class UpgraderTo20Or21 extends Upgrader {
    static final Log log = new Log(UpgraderTo20Or21.class);

    /**
     * Used only to raise the reload-required flag at the start of the upgrade.
     */
    private final UpgradeManager upgradeManager;
    
    /**
     * The report and configuration store go to Upgrader, which exposes them through getAgentReport
     * and getCfgStore.
     */
    public UpgraderTo20Or21(AgentReport pAgentReport, ConfigurationStore pCfgStore, UpgradeManager pUpgradeManager) {
        super(pAgentReport, pCfgStore);
        this.upgradeManager = pUpgradeManager;
    }

    @Override
    protected void doUpgradeAfterConfigLoaded() throws ADKException {
        // Set first, so a reload is still requested when one of the steps below throws.
        upgradeManager.setConfigurationReloadRequired(true);
        // Order matters only for failures: if the file step throws, the Lucy and connection steps
        // are not reached.
        upgradeCommunicationService();
        changeLucyUploadToHourly();
        upgradeConnections();
    }

    /**
     * Replaces conf/SERVICE/communicationsservice.xml with the copy from conf/ServiceDefaults. The
     * existing file is deleted before the defaults are checked. If the defaults file is absent,
     * the method throws with the service file already gone.
     */
    private void upgradeCommunicationService() throws ADKException {
        File serviceDefaultsCommunicationsService =
                new File(new File(AgentProperties.getConfDirectory(),
                                  "ServiceDefaults"),
                         "communicationsservice.xml");

        File serviceCommunicationsService =
                new File(new File(AgentProperties.getConfDirectory(),
                                  "SERVICE"),
                         "communicationsservice.xml");
        // A missing service file is not an error here, but a file that exists and cannot be
        // deleted aborts the step.
        if (serviceCommunicationsService.exists()) {
            if (!serviceCommunicationsService.delete()) {
                log.error("upgradeCommunicationService(): Failed to delete conf/SERVICE/communicationsservice.xml.");
                throw new ADKException("Failed to delete conf/SERVICE/communicationsservice.xml.");
            }
        }
        if (!serviceDefaultsCommunicationsService.exists()) {
            log.error("upgradeCommunicationService(): missing conf/ServiceDefaults/communicationsservice.xml.");
            throw new ADKException("Missing conf/ServiceDefaults/communicationsservice.xml.");
        } else {
            try {
                // The target path no longer holds a file at this point. An IOException is logged
                // with its stack trace and rethrown as an ADKException.
                FileUtils.copyFile(serviceDefaultsCommunicationsService,
                                   serviceCommunicationsService);
            } catch (IOException exception) {
                log.error("upgradeCommunicationService(): Failed to update CommunicationsService " + exception,
                          exception);
                throw new ADKException("Failed to update CommunicationsService");
            }
          }
    }

    /**
     * Finds the Lucy service definition, wraps its existing LucyComponent together with a one-hour
     * IntervalScheduleConfiguration, and stores the definition back. ADKExceptions pass through
     * unchanged. Any other exception, such as a ClassCastException from the component cast, is
     * wrapped in an ADKException that carries the cause.
     */
    private void changeLucyUploadToHourly() throws ADKException {
        try {
            // The path is "/AGENT/SERVICE=" followed by the simple name of the Lucy singleton's
            // interface class; an interface named Foo gives "/AGENT/SERVICE=Foo".
            final DefinitionPath lucyServicePath = new DefinitionPath("/AGENT/SERVICE=" + Singleton.LUCY_SERVICE.getInterfaceClass().getSimpleName());
            final PersistentDefinition serviceDefinition = getCfgStore().findDefinitionByPath(lucyServicePath);
            // Assertions act only when the JVM runs with -ea. Without that flag, a missing
            // definition fails at getComponent with a NullPointerException, which the generic
            // catch below wraps.
            assert serviceDefinition != null : "missing definition for Lucy service";
            final LucyComponent lucyComponent = (LucyComponent)serviceDefinition.getComponent(ComponentType.LUCY);
            assert lucyComponent != null : "LucyComponent is missing";

            final IntervalScheduleConfiguration schedule = new IntervalScheduleConfiguration(
                    TimeUnits.hours(1L));
            // The new component is built from the old one plus the schedule, then replaces the old
            // one on the definition.
            final LucyComponent newLucyComponent = new LucyComponent(lucyComponent, schedule);
            serviceDefinition.setComponent(newLucyComponent);
            getCfgStore().updateDefinition(serviceDefinition);
        } catch (ADKException adkException) {
            throw adkException;
        } catch (Exception exception) {
            throw new ADKException("Change Lucy Upload Time failed : " + exception, exception);
        }
    }

    /*
     * Find and upgrade ME connection info.
     */
    private void upgradeConnections() throws ADKException {
        // The guard skips building the message string when debug logging is off.
        if (log.isDebug()) {
            log.debug(this + ".upgradeConnections()");
        }

        //  For every monitored entity definition ...
        for (PersistentDefinition meDefinition : getCfgStore().findDefinitionsByType(
                DefinitionType.MONITORED_ENTITY)) {

            // Records whether this definition changed; only changed definitions are reported and
            // written back.
            boolean upgrade = false;
            // Definitions without a technology component get null here and are skipped entirely.
            final TechnologyComponent technologyComponent =
                (TechnologyComponent)meDefinition.getComponent(ComponentType.TECHNOLOGY);

            //  If the technology component is not null, check to see if the connections
            //  properties need upgrading.
            if(technologyComponent != null) {
                //  For windows OS, use retries=3, else zero.
                final boolean isWindows = technologyComponent.getBrand().equalsIgnoreCase("windows");
                // The brand is compared ignoring case, so "Windows" gives "3" and "Linux" gives
                // "0".
                String value = "0";
                if (isWindows)
                    value = "3";

                // A non-null result is a component to install as is. A null result falls through
                // to building the property by hand below.
                MEConnectionPropertiesComponent meConnProp = MonitoredEntity.addRetriesPropIfDynamic(meDefinition);
                if (meConnProp==null) {
                    meConnProp =
                        (MEConnectionPropertiesComponent)meDefinition.getComponent(ComponentType.ME_CONNECTION_PROPERTIES);
                    // The name and both labels are "retriesBeforeOutage", stored as an unencrypted
                    // STRING whose value is the brand-based retry count.
                    final Property property =
                        new Property(
                                "retriesBeforeOutage",
                                DataType.STRING,
                                "retriesBeforeOutage",
                                "retriesBeforeOutage",
                                EncryptStyle.NONE,
                                true,
                                value);
                    // The definition has no connection properties component yet, so it gets a new
                    // one holding only this property.
                    if (meConnProp == null) {
                        meDefinition.setComponentWithoutPropagating(new MEConnectionPropertiesComponent(property));
                        upgrade = true;
                    } else {
                        //  The component exists; add the property if it is missing, and always for windows.
                        if (meConnProp.getProperty("retriesBeforeOutage")==null || isWindows) {
                            //  Upgrade the definition ...
                            meDefinition.setComponentWithoutPropagating(new MEConnectionPropertiesComponent(meConnProp, property));
                            upgrade = true;
                        }
                    }
                } else {
                    // The component from addRetriesPropIfDynamic replaces whatever connection
                    // properties component was there.
                    meDefinition.setComponentWithoutPropagating(meConnProp);
                    upgrade = true;
                }

            }
            // Left untouched are definitions without a technology component and non-Windows ones
            // that already hold the property on the manual path.
            if (upgrade) {
                //  Log the upgrade ...
                final MEorTemplateUpgradeReport report =
                    getAgentReport().findOrCreateMEReport(meDefinition.getDisplayName());
                report.addComments("retries property upgraded");

                //  ... and commit ...
                getCfgStore().updateDefinition(meDefinition);
            }
        }
    }
}
