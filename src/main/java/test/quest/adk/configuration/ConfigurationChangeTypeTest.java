/*
 * Checks the two ways ConfigurationChangeType is built from raw input. fromNumericType should map
 * 1, 0 and -1 to ADD, CHANGE and DELETE, and throw a RuntimeException for any other number.
 * parseAction should read action names in any letter case and fall back to CHANGE when the text is
 * null or empty.
 */
package test.quest.adk.configuration;

import com.raldaro.adk.configuration.ConfigurationChangeType;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class ConfigurationChangeTypeTest extends MockBaseClass
{
    @Test
    public void testFromNumericType()
    {
        assertEquals(
                "Types should be the same",
                ConfigurationChangeType.ADD,
                ConfigurationChangeType.fromNumericType(1));
        assertEquals(
                "Types should be the same",
                ConfigurationChangeType.CHANGE,
                ConfigurationChangeType.fromNumericType(0));
        assertEquals(
                "Types should be the same",
                ConfigurationChangeType.DELETE,
                ConfigurationChangeType.fromNumericType(-1));

        // A flag is used instead of calling fail() inside the try, so any RuntimeException subtype
        // counts as success. 99 is just a value outside the three mapped numbers.
        boolean failed = false;
        try
        {
            ConfigurationChangeType.fromNumericType(99);
        }
        catch (RuntimeException e)
        {
            failed = true;
        }
        assertTrue(
                "did not raise exception when parsing unmappable int",
                failed);
    }

    @Test
    public void testParseAction()
    {
        // Null and empty text are both expected to give CHANGE rather than throw, so a missing
        // action is read as a change.
        assertEquals(
                "Types should be the same",
                ConfigurationChangeType.CHANGE,
                ConfigurationChangeType.parseAction(null));
        assertEquals(
                "Types should be the same",
                ConfigurationChangeType.CHANGE,
                ConfigurationChangeType.parseAction(""));

        assertEquals(
                "Types should be the same",
                ConfigurationChangeType.ADD,
                ConfigurationChangeType.parseAction("ADD"));
        assertEquals(
                "Types should be the same",
                ConfigurationChangeType.ADD,
                ConfigurationChangeType.parseAction("Add"));
        assertEquals("Types should be the same", ConfigurationChangeType.ADD, ConfigurationChangeType.parseAction("add"));

        // "ADDX" checks that the whole name must match, not just a prefix. For enum constants,
        // assertNotSame's identity check means the same as inequality.
        assertNotSame(
                "Types should be the same",
                ConfigurationChangeType.ADD,
                ConfigurationChangeType.parseAction("ADDX"));

        assertEquals(
                "Types should be the same",
                ConfigurationChangeType.DELETE,
                ConfigurationChangeType.parseAction("DELETE"));
        assertEquals(
                "Types should be the same",
                ConfigurationChangeType.DELETE,
                ConfigurationChangeType.parseAction("Delete"));
        assertEquals(
                "Types should be the same",
                ConfigurationChangeType.DELETE,
                ConfigurationChangeType.parseAction("delete"));

        assertNotSame(
                "Types should be the same",
                ConfigurationChangeType.DELETE,
                ConfigurationChangeType.parseAction("DELETEX"));
    }
}
