/*
 * Checks that Upgrader81To85 clears the playback directory under the storage directory once
 * configuration is loaded. beforeTest points the com.raldaro.adk.storagedir system property at
 * ./test and creates ./test/playback. The test seeds two files there, stubs the lucy service
 * definition lookup, runs the upgrader, and expects the directory listing to be gone. afterTest
 * puts back the earlier property value.
 */
package test.quest.adk.upgrade;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.LucyComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.runtime.service.lucy.LucyService;
import com.raldaro.adk.upgrade.AgentReport;
import com.raldaro.adk.upgrade.Upgrader81To85;
import com.raldaro.adk.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class Upgrader80To85Test extends MockBaseClass
{
    /**
     * Holds the storage directory property value from before the test so that afterTest can
     * restore it.
     */
    private String storageDirName;
    private File playbackDir;


    @Before
    public void beforeTest()
    {
        storageDirName = System.getProperty("com.raldaro.adk.storagedir");
        final File currentDir = new File(".");
        final File testDir = new File(currentDir, "test");
        playbackDir = new File(testDir, "playback");
        playbackDir.mkdirs();
        // The upgrader runs with this property pointing at the test directory, whose playback
        // subdirectory holds the seeded files.
        System.setProperty("com.raldaro.adk.storagedir", testDir.getAbsolutePath());
    }


    @After
    public void afterTest()
    {
        // Only a non-null earlier value is put back.
        if (storageDirName != null)
        {
            System.setProperty("com.raldaro.adk.storagedir", storageDirName);
        }
    }


    @Test
    public void testUpgrade()
    throws FileNotFoundException, ADKException
    {
        FileUtils.writeFile(new File(playbackDir, "file1"), "hello");
        FileUtils.writeFile(new File(playbackDir, "file2"), "world");
        // Confirming the seed before the upgrade makes sure the later check reflects the
        // upgrader's work.
        assertEquals("Expected 2 files in the test directory", 2, playbackDir.listFiles().length);

        final AgentReport       agentReport = mock(AgentReport.class);
        final ConfigurationStore configurationStore = mock(ConfigurationStore.class);
        final PersistentDefinition lucyServiceDefn = mock(PersistentDefinition.class);
        final LucyComponent lucyComponent = mock(LucyComponent.class);
        final LucyService lucyService = mock(LucyService.class);

        checking(new EnhancedExpectations()
        {{
            one(configurationStore).findDefinitionByPath(new DefinitionPath("/AGENT/SERVICE=lucyservice")); ret(lucyServiceDefn);
            oneOf(lucyServiceDefn); ret(lucyComponent);
            one(lucyComponent).getUserToken(); ret("token");
        }});

        assertTrue("Upgrader81To85 failed", new Upgrader81To85(agentReport, configurationStore).upgradeAfterConfigLoaded());
        // File.listFiles returns null when the path is not an existing directory, so this passes
        // only if the playback directory itself has been removed, not just emptied.
        assertNull("Expected no files in the test directory", playbackDir.listFiles());
    }
}
