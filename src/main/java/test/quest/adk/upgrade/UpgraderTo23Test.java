/*
 * Runs UpgraderTo23's upgrade against mocked configuration objects inside a throwaway copy of the
 * configuration directory, then checks what it changed. setup copies the directory and repoints
 * the conf property before each test. tearDown deletes the copy and restores the property
 * afterwards, so files the test writes never reach the real directory. The test declares the
 * store, definition and component calls the upgrade is expected to make and runs it once. It then
 * checks the rewritten service file and the Lucy component the upgrade passed back.
 */
package test.quest.adk.upgrade;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.Singleton;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.LongTermHistoryComponent;
import com.raldaro.adk.configuration.component.LucyComponent;
import com.raldaro.adk.configuration.component.schedule.IntervalScheduleConfiguration;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.upgrade.AgentReport;
import com.raldaro.adk.upgrade.UpgradeManager;
import com.raldaro.adk.upgrade.UpgraderTo23;
import com.raldaro.adk.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class UpgraderTo23Test extends MockBaseClass {

    private File confDir;
    /**
     * Conf directory in force before setup, put back by tearDown.
     */
    private String oldConfDir;

    @Before
    public void setup() throws IllegalArgumentException, IOException {
        // Copies the current conf directory into ./confTest, then points com.raldaro.adk.conf at the
        // copy.
        confDir = new File(new File("."), "confTest");
        // Captured before the property is changed two lines below, so tearDown can restore the
        // original value.
        oldConfDir = AgentProperties.getConfDirectory();
        FileUtils.copyFiles(new File(AgentProperties.getConfDirectory()), confDir, true);
        System.setProperty("com.raldaro.adk.conf", confDir.toString());
    }

    @After
    public void tearDown() {
        // Deletes the copy first, then restores the property, undoing setup in reverse order.
        FileUtils.deleteDirectoryAndContents(confDir);
        System.setProperty("com.raldaro.adk.conf", oldConfDir);
    }

    /**
     * Test method for {@link com.raldaro.adk.upgrade.UpgraderTo23#doUpgrade()}.
     */
    @Test
    @SuppressWarnings({ "deprecation", "javadoc" })
    public void testDoUpgrade() throws ADKException, IOException {
        AgentReport agentReport = new AgentReport();
        final ConfigurationStore configurationStore = mock(ConfigurationStore.class);
        final UpgradeManager upgradeManager = mock(UpgradeManager.class);
        final PersistentDefinition sqlserverDefinition = mock(PersistentDefinition.class, "SQL Server Template definition");
        final PersistentDefinition hyperVDefinition = mock(PersistentDefinition.class, "Hyper-V Template definition");
        final LongTermHistoryComponent sqlServerLTHComponent = mock(LongTermHistoryComponent.class, "sqlServerLTHComponent");
        final PersistentDefinition lucyDefinition = mock(PersistentDefinition.class, "Lucy definition");
        // A real component rather than a mock, so the one the upgrade builds can be compared field
        // by field; its last two schedules, 200 and 400, are the values the asserts below expect
        // to be replaced.
        final LucyComponent lucyComponent = new LucyComponent(true, new IntervalScheduleConfiguration(3000), "proxy", false, 4000,
                "token", false, true, new IntervalScheduleConfiguration(200), new IntervalScheduleConfiguration(400));
        // Receives the component the upgrade passes to setComponent on the Lucy definition.
        final AtomicReference<Component> componentRef = new AtomicReference<>();
        // Both directories are created inside the copy, since setup pointed the conf property
        // there.
        new File(AgentProperties.getConfDirectory(), "ServiceDefaults").mkdirs();
        new File(AgentProperties.getConfDirectory(), "SERVICE").mkdirs();
        File serviceDefaultsComms = new File(new File(AgentProperties.getConfDirectory(), "ServiceDefaults"),
                "communicationsservice.xml");
        // The defaults file holds "default" and the service file holds "comms", so the final file
        // assert can tell whether the upgrade overwrote the service file with the default.
        FileUtils.writeFile(serviceDefaultsComms, "default");
        FileUtils.writeFile(new File(new File(AgentProperties.getConfDirectory(), "SERVICE"), "communicationsservice.xml"), "comms");
        // Each oneOf expects exactly one call; ret and retList set the value returned by the call
        // just before them.
        checking(new EnhancedExpectations() {{
            oneOf(upgradeManager).setConfigurationReloadRequired(true);

            // Two templates come back: the SQL Server one is only inspected, while the Hyper-V one
            // has its SSR component swapped out.
            oneOf(configurationStore).findDefinitionsByType(DefinitionType.TEMPLATE); retList(sqlserverDefinition, hyperVDefinition);

            oneOf(sqlserverDefinition).getName(); ret("database/sqlserver");
            oneOf(sqlserverDefinition).getComponent(ComponentType.SSR); ret(sqlServerLTHComponent);
            // No return value is set for isEnabled, and no update of the SQL Server definition is
            // expected, so the upgrade must leave that definition unsaved.
            oneOf(sqlServerLTHComponent).isEnabled();

            oneOf(hyperVDefinition).getName(); ret("os/hyperv");
            // Hyper-V's SSR component is removed, a new LongTermHistoryComponent is set in its
            // place, and the definition is saved through the store.
            oneOf(hyperVDefinition).removeComponent(ComponentType.SSR);
            oneOf(hyperVDefinition).setComponent(with(any(LongTermHistoryComponent.class)));
            oneOf(configurationStore).updateDefinition(hyperVDefinition);

            // The Lucy service definition is looked up by a path built from the service
            // interface's simple name.
            oneOf(configurationStore).findDefinitionByPath(new DefinitionPath("/AGENT/SERVICE=" + Singleton.LUCY_SERVICE.getInterfaceClass().getSimpleName()));
            ret(lucyDefinition);
            one(lucyDefinition).getComponent(ComponentType.LUCY);
            ret(lucyComponent);
            // capture stores whatever component the upgrade sets, so its fields can be checked
            // after the run.
            one(lucyDefinition).setComponent(with(capture(any(Component.class), componentRef)));
            oneOf(configurationStore).updateDefinition(lucyDefinition);
        }});

        UpgraderTo23 upgraderTo23 = new UpgraderTo23(agentReport, configurationStore, upgradeManager);
        // doUpgrade is reached through the test accessor rather than called on the upgrader
        // directly.
        upgraderTo23.getTestAccessor().doUpgrade();
        
        // The service's file must now hold the defaults copy's text instead of "comms".
        assertEquals("Wrong contents", "default", FileUtils.readFileContents(new File(new File(AgentProperties.getConfDirectory(), "SERVICE"),
                "communicationsservice.xml"), true));
        assertNotNull("Missing Lucy component", componentRef.get());
        LucyComponent updatedComponent = (LucyComponent) componentRef.get();
        // Every value given to the constructor above must come through unchanged, except the
        // mobile schedules checked last.
        assertTrue("Wrong enabled setting", updatedComponent.isEnabled());
        assertEquals("Wrong health check schedule", new IntervalScheduleConfiguration(3000), updatedComponent.getHealthCheckUploadSchedule());
        assertEquals("Wrong proxy", "proxy", updatedComponent.getProxyHostName());
        assertFalse("Wrong landing page displayed", updatedComponent.isLandingPageDisplayed());
        assertEquals("Wrong landing page date", 4000, updatedComponent.getLandingPageDate());
        assertEquals("Wrong user token", "token", updatedComponent.getUserToken());
        assertFalse("Wrong test server", updatedComponent.isTestServer());
        assertTrue("Wrong mobile monitoring enabled", updatedComponent.isMobileMonitoringEnabled());
        // Both mobile schedules, 200 and 400 before the upgrade, are expected back as 60000.
        assertEquals("Wrong mobile download schedule", new IntervalScheduleConfiguration(60000L), updatedComponent.getMobileMonitoringDownloadSchedule());
        assertEquals("Wrong mobile upload schedule", new IntervalScheduleConfiguration(60000L), updatedComponent.getMobileMonitoringUploadSchedule());
    }

}
