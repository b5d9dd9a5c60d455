/*
 * Checks that FileFinder locates files by bare name in the plugin directory. setUp registers that
 * directory as a text path and creates two uniquely named XML files in it. testFindFile looks one
 * up with findFile and testPluginDir looks up the other with findTextFile, and tearDown deletes
 * both.
 */
package test.quest.adk.util;

import com.raldaro.adk.util.FileFinder;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class FileFinderTest extends MockBaseClass {

    private String tempFileName;
    private String tempPluginName;

    @Before 
    public void setUp() throws Exception {
        // Plugin directory comes from com.raldaro.adk.plugin, falling back to user.dir when unset or
        // empty.
        String pluginDirName = System.getProperty("com.raldaro.adk.plugin");
        if( (pluginDirName == null) || (pluginDirName.length() == 0) ){
            pluginDirName = System.getProperty("user.dir");
        }
        File pluginDir = new File(pluginDirName);
       
        if( !pluginDir.isDirectory() )
        {
            // If file specified get containing directory
            pluginDir = pluginDir.getParentFile();
        }
        FileFinder.addTextPath(pluginDir.getCanonicalPath());
        
        // createTempFile inserts a unique part between prefix and suffix, so repeated runs never
        // clash.
        File tempFile = File.createTempFile("FilePluginTest",".xml", pluginDir);
        
        // Only the name is kept; the lookups below must resolve it through the registered path.
        tempPluginName = tempFile.getName();

        tempFile = File.createTempFile("FileFinderTest",".xml", pluginDir);
        tempFileName = tempFile.getName();

    }

    @After
    public void tearDown() {
        File tempFile = new File(tempFileName);
        tempFile.delete();
        
        // The plugin directory is worked out again the same way as in setUp, since it is not kept
        // in a field.
        String pluginDirName = System.getProperty("com.raldaro.adk.plugin");
        if( (pluginDirName == null) || (pluginDirName.length() == 0) ){
            pluginDirName = System.getProperty("user.dir");
        }
        File pluginDir = new File(pluginDirName);
       
        if( !pluginDir.isDirectory() )
        {
            // If file specified get containing directory
            pluginDir = pluginDir.getParentFile();
        }
        
        tempFile =  new File(pluginDir, tempPluginName);
        tempFile.delete();

    }

    /**
     * Test method for {@link com.raldaro.adk.util.FileFinder#findFile(java.lang.String)}.
     */
    @Test
    public void testFindFile() {
        assertNotNull("Failed to find temp file",FileFinder.findFile(tempFileName));
    }
    
    @Test
    public void testPluginDir() {
        // findTextFile has to search the path that addTextPath registered in setUp.
        assertNotNull("Failed to find file in Plugin Dir",FileFinder.findTextFile(tempPluginName));
    }

}
