/*
 * Checks that the 6.0 to 7.0 upgrade step removes the playback and repository data on disk. setup
 * points the storage-dir system property at ./UpgradeTest. The test puts two files into each of
 * the two subdirectories of the storage directory, runs upgradeAfterConfigLoaded with a mock
 * store, and then checks that both directories are gone. tearDown deletes the whole tree.
 */
package test.quest.adk.upgrade;

import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.upgrade.AgentReport;
import com.raldaro.adk.upgrade.Upgrader60To70;
import com.raldaro.adk.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class Upgrade60To70Test extends MockBaseClass {

    private ConfigurationStore configurationStore = mock(ConfigurationStore.class);

    private AgentReport agentReport = new AgentReport();

    private File testDir;

    @Before
    public void setup() throws IOException {
        File current = new File(".");
        testDir = new File(current, "UpgradeTest");
        // Set before each test so that the storage directory read in the test resolves under
        // testDir, which tearDown removes.
        System.setProperty("com.raldaro.adk.storagedir", testDir.getCanonicalPath());
    }

    @After
    public void tearDown() {
        FileUtils.deleteDirectoryAndContents(testDir);
    }

    @Test
    public void testDiskDataRemoved() throws FileNotFoundException {

        File playbackDir = new File(AgentProperties.getStorageDirectory() + File.separator + "playback");
        // mkdirs returns false if the directory already exists, so leftovers from an interrupted
        // run fail here.
        assertTrue("Failed to create playback storage directories", playbackDir.mkdirs());

        File playbackFile1 = new File(playbackDir, "pb1");
        FileUtils.writeFile(playbackFile1, "Patch");

        File playbackFile2 = new File(playbackDir, "pb2");
        FileUtils.writeFile(playbackFile2, "Cabbage");

        assertNotNull("Wrong number of playback files prior to upgrade", playbackDir.listFiles());
        assertEquals("Wrong number of playback files prior to upgrade", 2, playbackDir.listFiles().length);

        File ssrDir = new File(AgentProperties.getStorageDirectory() + File.separator + "repository");
        assertTrue("Failed to create SSR storage directories", ssrDir.mkdirs());

        File ssrFile1 = new File(ssrDir, "SSR1");
        FileUtils.writeFile(ssrFile1, "SSR1");

        File ssrFile2 = new File(ssrDir, "SSR2");
        FileUtils.writeFile(ssrFile2, "SSR2");

        assertNotNull("Wrong number of SSR files prior to upgrade", ssrDir.listFiles());
        assertEquals("Wrong number of SSR files prior to upgrade", 2, ssrDir.listFiles().length);

        new Upgrader60To70(agentReport, configurationStore).upgradeAfterConfigLoaded();

        // File.listFiles returns null when the path is not an existing directory, so null means
        // the upgrade deleted the directories themselves. An empty but still present directory
        // would give an empty array and fail these checks.
        assertNull("Wrong number of playback files after upgrade", playbackDir.listFiles());
        assertNull("Wrong number of SSR files after upgrade", ssrDir.listFiles());

    }
}
