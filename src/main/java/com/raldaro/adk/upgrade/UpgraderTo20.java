/*
 * Upgrade step run after configuration load. It first overwrites
 * conf/SERVICE/communicationsservice.xml with the copy from conf/ServiceDefaults and flags the
 * upgrade manager that configuration must be reloaded. It then rebuilds the agent's LucyService
 * component with a one-hour interval schedule and saves it. Any failure in the first step throws
 * ADKException, so the Lucy step is skipped.
 */
package com.raldaro.adk.upgrade;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.LucyComponent;
import com.raldaro.adk.configuration.component.schedule.IntervalScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

import java.io.File;
import java.io.IOException;

public class UpgraderTo20 extends Upgrader {

    static final Log log = new Log( UpgraderTo20.class );
    /**
     * Receives the reload-required flag once the communications file has been replaced.
     */
    private final UpgradeManager upgradeManager;

    public UpgraderTo20( AgentReport pAgentReport, ConfigurationStore pCfgStore, UpgradeManager pUpgradeManager ) {
        super( pAgentReport, pCfgStore );
        upgradeManager = pUpgradeManager;
    }

    protected void doUpgradeAfterConfigLoaded() throws ADKException {
        upgradeCommunicationService();
        upgradeLucyService();
    }

    /**
     * Replaces conf/SERVICE/communicationsservice.xml with the ServiceDefaults copy, discarding
     * its current content. The old file is deleted before the default is checked, so a missing
     * default ends with no file in conf/SERVICE.
     */
    private void upgradeCommunicationService() throws ADKException {
        //copy from ServiceDefaults folder
        File serviceDefaultsCommunicationsService = new File( new File( AgentProperties.getConfDirectory(), "ServiceDefaults" ), "communicationsservice.xml" );
        File serviceCommunicationsService = new File( new File( AgentProperties.getConfDirectory(), "SERVICE" ), "communicationsservice.xml" );
        // A delete failure aborts the upgrade before the default is checked, so the old file is
        // left in place in that case.
        if ( serviceCommunicationsService.exists() && !serviceCommunicationsService.delete() ) {
            log.error( "upgradeCommunicationService(): Failed to delete conf/SERVICE/communicationsservice.xml." );
            throw new ADKException( "Failed to delete conf/SERVICE/communicationsservice.xml." );
        }
        if ( !serviceDefaultsCommunicationsService.exists() ) {
            log.error( "upgradeCommunicationService(): missing conf/ServiceDefaults/communicationsservice.xml." );
            throw new ADKException( "Missing conf/ServiceDefaults/communicationsservice.xml." );
        } else {
            try {
                // Any IOException from the copy is rethrown as ADKException, so the reload flag
                // below is not set.
                FileUtils.copyFile( serviceDefaultsCommunicationsService, serviceCommunicationsService );
            } catch (IOException exception) {
                log.error( "upgradeCommunicationService(): Failed to update CommunicationsService " + exception, exception );
                throw new ADKException( "Failed to update CommunicationsService" );
            }
        }
        // Set only after the copy succeeds, since the new file takes effect only on reload.
        upgradeManager.setConfigurationReloadRequired( true );
    }

    private void upgradeLucyService() throws ADKException {
        // Looks up the service definition at agent level by its fixed name.
        PersistentDefinition lucyServiceDefn = getCfgStore().findDefinitionByPath(
                new DefinitionPath( DefinitionPathConstants.AGENT, DefinitionType.SERVICE, "LucyService" ) );

        LucyComponent oldLucyComp = (LucyComponent) lucyServiceDefn.getComponent( ComponentType.LUCY );
        ScheduleConfiguration schedConf = new IntervalScheduleConfiguration( TimeUtils.HOUR_MS ); //one hour polling

        // Builds a new component from the old one with only the schedule replaced; HOUR_MS is the
        // one-hour interval in milliseconds.
        LucyComponent lucyComp = new LucyComponent( oldLucyComp, schedConf );
        lucyServiceDefn.setComponent( lucyComp );
        // Persists the change; the in-memory definition alone does not update the store.
        getCfgStore().updateDefinition( lucyServiceDefn );
    }
}
