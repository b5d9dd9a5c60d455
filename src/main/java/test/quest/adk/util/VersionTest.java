/*
 * Checks Version equality and ordering. Empty and null parse alike, missing or trailing zero parts
 * compare equal, a fourth part is ignored, and parts compare as numbers.
 */
package test.quest.adk.util;

import com.raldaro.adk.util.Version;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class VersionTest extends MockBaseClass
{
    /**
     * Simple test version
     */
    @Test
    public void testVersion()
    {
        assertEquals("version empty is equal to null", new Version(""), new Version(null));
        assertEquals("version 10 is equal to 10.0", new Version("10"), new Version("10.0"));
        assertEquals("version 10.0 is equal to 10.0.0", new Version("10.0"), new Version("10.0.0"));
        assertEquals("version 8.0.5.6022 is equal to 8.0.5 (ignore the build number) ", new Version("8.0.5.6022"), new Version("8.0.5"));
        // Numeric comparison matters here: as text "10.0.0" would sort before "9.0", but 10 > 9
        // makes the result positive.
        assertTrue("version 10.0.0 is greater than 9.0", new Version("10.0.0").compareTo( new Version("9.0")) > 0);
        assertTrue("version 9.0.1 is greater than 9.0", new Version("9.0.1").compareTo( new Version("9.0")) > 0);
    }

}
