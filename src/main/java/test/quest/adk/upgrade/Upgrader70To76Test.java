/*
 * Tests the 7.0 to 7.6 upgrade step against jMock expectations and real files. setup creates
 * SERVICE and ServiceDefaults under ./UpgradeTest, with an "old" and a "new" licenseservice.xml.
 * The test checks three results of the step: the default file is copied over the live one, the
 * upgrade manager is asked for a configuration reload, and the Windows template gets a new
 * properties component. That component copies FileLocations and FileSizes from the SQL Server
 * template. tearDown deletes the conf tree.
 */
package test.quest.adk.upgrade;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.upgrade.AgentReport;
import com.raldaro.adk.upgrade.UpgradeManager;
import com.raldaro.adk.upgrade.Upgrader70To76;
import com.raldaro.adk.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class Upgrader70To76Test extends MockBaseClass {

    private ConfigurationStore configurationStore = mock(ConfigurationStore.class);

    private AgentReport agentReport = new AgentReport();

    private UpgradeManager upgradeManager = mock(UpgradeManager.class);

    private File confDir;

    private File serviceDir;

    private File file;

    @Before
    public void setup() throws IOException {
        File current = new File(".");
        confDir = new File(current, "UpgradeTest");
        System.setProperty("com.raldaro.adk.conf", confDir.getCanonicalPath());

        serviceDir = new File(confDir, "SERVICE");
        File serviceDefaultsDir = new File(confDir, "ServiceDefaults");

        // Both directories must be newly created; a leftover tree from an earlier run fails these
        // assertions.
        assertTrue("Failed to create directory", serviceDir.mkdirs());
        assertTrue("Failed to create directory", serviceDefaultsDir.mkdirs());

        FileUtils.writeFile(new File(serviceDefaultsDir, "licenseservice.xml"), "new");

        file = new File(serviceDir, "licenseservice.xml");
        FileUtils.writeFile(file, "old");
    }

    @After
    public void tearDown() {
        FileUtils.deleteDirectoryAndContents(confDir);
    }

    @Test
    public final void testDoUpgrade() throws IOException, ADKException {

        final PersistentDefinition sqlServerTemplate = mock(PersistentDefinition.class, "sqlServerTemplate");
        final PersistentDefinition windowsTemplate = mock(PersistentDefinition.class, "windowsTemplate");
        final PropertiesComponent sqlServerProperties = mock(PropertiesComponent.class);
        final Property fileLocations = new Property("FileLocations", "location");
        final Property fileSizes = new Property("FileSizes", "size");

        final AtomicReference<PropertiesComponent> propertiesRef = new AtomicReference<>();

        // Each oneOf must happen exactly once. Any call not listed here, such as an update of the
        // SQL Server template, fails the test.
        context.checking(new EnhancedExpectations() {
            {
                oneOf(upgradeManager).setConfigurationReloadRequired(true);

                oneOf(configurationStore).findDefinitionByPath(DefinitionPathConstants.DATABASE_SQLSERVER_TEMPLATE);
                ret(sqlServerTemplate);
                oneOf(sqlServerTemplate).getComponent(ComponentType.PROPERTIES);
                ret(sqlServerProperties);
                oneOf(sqlServerProperties).getProperty("FileLocations");
                ret(fileLocations);
                oneOf(sqlServerProperties).getProperty("FileSizes");
                ret(fileSizes);

                oneOf(configurationStore).findDefinitionByPath(DefinitionPathConstants.OS_WINDOWS_TEMPLATE);
                ret(windowsTemplate);
                oneOf(windowsTemplate).getComponent(ComponentType.PROPERTIES);
                // A null PROPERTIES component on the Windows template is the case where the step
                // must create a component and attach it.
                retNull();
                // Whatever component is passed to setComponent is stored in propertiesRef, so the
                // assertions below can inspect it after the run.
                oneOf(windowsTemplate).setComponent((Component) with(capture(any(PropertiesComponent.class), propertiesRef)));
                oneOf(configurationStore).updateDefinition(windowsTemplate);

            }
        });

        new Upgrader70To76(agentReport, configurationStore, upgradeManager).upgradeAfterConfigLoaded();

        String fileContents = FileUtils.readFileContents(file, true);

        assertNotNull("Expected the LicenseService.xml to contain something", fileContents);
        // "new" is the ServiceDefaults content written in setup, so the live file was replaced
        // rather than left as "old".
        assertEquals("Expected the LicenseService.xml to be upgraded", "new", fileContents);

        PropertiesComponent propertiesComponent = propertiesRef.get();
        assertNotNull("Expected a properties component", propertiesComponent);
        // The component must be a new object, not the SQL Server one shared between templates. Its
        // two properties must still carry "location" and "size", the values returned from the SQL
        // Server properties above.
        assertNotSame("Wrong properties component", propertiesComponent, sqlServerProperties);
        assertNotNull("Expected properties component to contain file locations", propertiesComponent.getProperty("FileLocations"));
        assertNotNull("Expected properties component to contain file sizes", propertiesComponent.getProperty("FileSizes"));
        assertEquals("Wrong file locations", "location", propertiesComponent.getProperty("FileLocations").getValue());
        assertEquals("Wrong file sizes", "size", propertiesComponent.getProperty("FileSizes").getValue());

    }
}
