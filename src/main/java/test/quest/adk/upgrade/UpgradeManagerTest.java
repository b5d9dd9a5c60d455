/*
 * Tests that UpgradeManager backs up the SERVICE configuration files into a version-named backup
 * directory and leaves an existing backup untouched. setup builds a conf tree under
 * ./UpgraderManagerTest with two old files in SERVICE and three files in ServiceDefaults. It
 * points the conf property at that tree and the install-dir property at the working directory. The
 * test runs the SoSS upgrade twice through the test accessor and changes the live license file
 * between the runs. tearDown deletes both the conf tree and ./backup.
 */
package test.quest.adk.upgrade;

import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.upgrade.AgentReport;
import com.raldaro.adk.upgrade.UpgradeManager;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.Version;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class UpgradeManagerTest extends MockBaseClass {

    private ConfigurationStore configurationStore = mock(ConfigurationStore.class);

    /**
     * Its toString gives the name of the backup subdirectory that the test inspects.
     */
    private Version latestVersion = new Version("20.0.0.1");

    private AgentReport agentReport = mock(AgentReport.class);

    private File confDir;
    private File oldLicenseFile;
    private File backupDir;
    private File oldCommsFile;

    @Before
    public void setup() throws IOException {
        File current = new File(".");
        confDir = new File(current, "UpgraderManagerTest");
        backupDir = new File(current, "backup");
        System.setProperty("com.raldaro.adk.conf", confDir.getCanonicalPath());
        System.setProperty("com.raldaro.adk.install.dir", current.getCanonicalPath());
        File serviceDir = new File(confDir, "SERVICE");
        if(!serviceDir.exists()) {
            assertTrue("Failed to create directory", serviceDir.mkdirs());
        }
        oldLicenseFile = new File(serviceDir, "licenseservice.xml");
        FileUtils.writeFile(oldLicenseFile, "old");

        oldCommsFile = new File(serviceDir, "communicationsservice.xml");
        FileUtils.writeFile(oldCommsFile, "old comms");

        File serviceDefaultsDir = new File(confDir, "ServiceDefaults");
        // Unlike SERVICE, this directory must not exist yet, so a leftover conf tree from an
        // earlier run fails setup.
        assertTrue("Failed to create ServiceDefaults directory", serviceDefaultsDir.mkdirs());

        FileUtils.writeFile(new File(serviceDefaultsDir, "cloudservice.xml"), "Cloud Service");
        FileUtils.writeFile(new File(serviceDefaultsDir, "webservice.xml"), "Web Service");
        FileUtils.writeFile(new File(serviceDefaultsDir, "communicationsservice.xml"), "Comms Service");
    }


    @Test
    public final void testUpgradeSoSS() throws Exception {
        UpgradeManager upgradeManager = new UpgradeManager(configurationStore);
        File backUpDirWithVersion = new File(backupDir, latestVersion.toString());
        // A leftover backup from a previous run would make the no-overwrite check meaningless, so
        // the test refuses to start with one.
        assertFalse("BackUp dir already exist!", backUpDirWithVersion.exists());

        upgradeManager.getTestAccessor().setConfDir(confDir);

        // The store is queried by definition type during the upgrade. allowing lets each of these
        // three lookups happen any number of times, including zero, and each returns retList's
        // result.
        context.checking(new EnhancedExpectations() {
            {
                allowing(configurationStore).findDefinitionsByType(DefinitionType.MONITORED_ENTITY);
                retList();
                allowing(configurationStore).findDefinitionsByType(DefinitionType.TEMPLATE);
                retList();
                allowing(configurationStore).findDefinitionsByType(DefinitionType.ACTION);
                retList();
            }
        });

        upgradeManager.getTestAccessor().TestUpgradeSoSS(latestVersion, agentReport);

        File backedUpFile = new File(new File(backUpDirWithVersion, "SERVICE"), "licenseservice.xml");
        assertTrue("Previous file backup failed.", backedUpFile.exists());
        assertEquals("Expected the LicenseService.xml to be backup", "old", FileUtils.readFileContents(backedUpFile, true));

        // The live file becomes "new" before the second run. If the backup were overwritten, the
        // check below would read "new" instead of "old".
        FileUtils.writeFile(oldLicenseFile,"new");
        //Items already exist in the backup directory so don't overwrite.
        upgradeManager.getTestAccessor().TestUpgradeSoSS(latestVersion,agentReport);
        assertEquals("Expected the LicenseService.xml to be backup", "old", FileUtils.readFileContents(backedUpFile, true));
        backedUpFile = new File(new File(backUpDirWithVersion, "SERVICE"), "communicationsservice.xml");
        // The communications file was never changed, so its backup must still hold the content
        // written in setup.
        assertEquals("Expected the CommunicationsService.xml to be backup", "old comms", FileUtils.readFileContents(backedUpFile, true));
    }

    @After
    public void tearDown() {
        FileUtils.deleteDirectoryAndContents(confDir);
        FileUtils.deleteDirectoryAndContents(backupDir);
    }

}
