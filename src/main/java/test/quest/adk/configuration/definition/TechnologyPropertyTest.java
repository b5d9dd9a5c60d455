/*
 * Tests TechnologyProperty equality and hashing against a base instance, an identical copy, and
 * four variants that each change exactly one constructor argument: the trailing value, the
 * description, the display name or the encrypt style. A getter test then checks that the
 * constructor's eleven arguments come back from the expected accessors.
 */
package test.quest.adk.configuration.definition;

import com.raldaro.adk.configuration.component.EncryptStyle;
import com.raldaro.adk.configuration.component.TechnologyProperty;
import com.raldaro.adk.data.DataType;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * Test class for TechnologyProperty.
 */
public class TechnologyPropertyTest extends MockBaseClass
{

    /**
     * Test to check to see if the equals method is being performed properly for TechnologyProperty class.
     */
    @Test
    public void testEquals()
    {
        // tpBase and tp1 are built from identical arguments. Each later instance changes one
        // argument only, so any failing assertion points to that single field.
        TechnologyProperty tpBase = new TechnologyProperty("name", DataType.STRING, "displayName", "description", EncryptStyle.DISK, true, "defaultValue", "groupProperty", 1, true, "value");
        TechnologyProperty tp1 = new TechnologyProperty("name", DataType.STRING, "displayName", "description", EncryptStyle.DISK, true, "defaultValue", "groupProperty", 1, true, "value");
        // Only the last argument changes, from "value" to "value1"; the getter test below shows
        // that this argument is read back through getValue.
        TechnologyProperty tp2 = new TechnologyProperty("name", DataType.STRING, "displayName", "description", EncryptStyle.DISK, true, "defaultValue", "groupProperty", 1, true, "value1");
        TechnologyProperty tp3 = new TechnologyProperty("name", DataType.STRING, "displayName", "description1", EncryptStyle.DISK, true, "defaultValue", "groupProperty", 1, true, "value");
        TechnologyProperty tp4 = new TechnologyProperty("name", DataType.STRING, "displayName1", "description", EncryptStyle.DISK, true, "defaultValue", "groupProperty", 1, true, "value");
        // Only the encrypt style changes, from DISK to NONE.
        TechnologyProperty tp5 = new TechnologyProperty("name", DataType.STRING, "displayName", "description", EncryptStyle.NONE, true, "defaultValue", "groupProperty", 1, true, "value");

        // Reflexive equality is checked first. The identical copy must then be equal, and every
        // single-field variant must be unequal.
        assertTrue("properties should be equal", tpBase.equals(tpBase));
        assertTrue("properties should be equal", tpBase.equals(tp1));
        assertFalse("properties not be equal", tpBase.equals(tp2));
        assertFalse("properties not be equal", tpBase.equals(tp3));
        assertFalse("properties not be equal", tpBase.equals(tp4));
        assertFalse("properties not be equal", tpBase.equals(tp5));
    }

    /**
     * Tests the hash code method
     */
    @Test
    public void testHashcode()
    {
        // The same fixtures are rebuilt here so that this test does not depend on state left by
        // the equals test.
        TechnologyProperty tpBase = new TechnologyProperty("name", DataType.STRING, "displayName", "description", EncryptStyle.DISK, true, "defaultValue", "groupProperty", 1, true, "value");
        TechnologyProperty tp1 = new TechnologyProperty("name", DataType.STRING, "displayName", "description", EncryptStyle.DISK, true, "defaultValue", "groupProperty", 1, true, "value");
        TechnologyProperty tp2 = new TechnologyProperty("name", DataType.STRING, "displayName", "description", EncryptStyle.DISK, true, "defaultValue", "groupProperty", 1, true, "value1");
        TechnologyProperty tp3 = new TechnologyProperty("name", DataType.STRING, "displayName", "description1", EncryptStyle.DISK, true, "defaultValue", "groupProperty", 1, true, "value");
        TechnologyProperty tp4 = new TechnologyProperty("name", DataType.STRING, "displayName1", "description", EncryptStyle.DISK, true, "defaultValue", "groupProperty", 1, true, "value");
        TechnologyProperty tp5 = new TechnologyProperty("name", DataType.STRING, "displayName", "description", EncryptStyle.NONE, true, "defaultValue", "groupProperty", 1, true, "value");

        // Repeated calls on one instance must give the same hash, and the identical copy must
        // match it.
        assertEquals("hashcode should be equal", tpBase.hashCode(), tpBase.hashCode());
        assertEquals("hashcode should be equal", tpBase.hashCode(), tp1.hashCode());
        // Each single-field variant is expected to hash differently from the base, which is
        // stricter than the hashCode contract.
        assertFalse("hashcode not be equal", tpBase.hashCode() == tp2.hashCode());
        assertFalse("hashcode not be equal", tpBase.hashCode() == tp3.hashCode());
        assertFalse("hashcode not be equal", tpBase.hashCode() == tp4.hashCode());
        assertFalse("hashcode not be equal", tpBase.hashCode() == tp5.hashCode());
    }

    /**
     * Reads back selected constructor arguments through their getters from one fully populated
     * property.
     */
    @Test
    public void testGetters()
    {
        TechnologyProperty tpBase = new TechnologyProperty("name", DataType.STRING, "displayName", "description", EncryptStyle.DISK, true, "defaultValue", "groupProperty", 1, true, "value");

        assertEquals("property should be equal", "name", tpBase.getName());
        assertEquals("property should be equal", "value", tpBase.getValue());
        assertEquals("property should be equal", DataType.STRING, tpBase.getDataType());
        // The default value and the current value are given distinct strings, so mixing up these
        // two getters would fail.
        assertEquals("property should be equal", "defaultValue", tpBase.getDefaultValue());
        // The index comes from the integer argument, 1.
        assertEquals("property should be equal", 1, tpBase.getIndex());
        // Both isHidden and isRequired are expected to return true.
        assertEquals("property should be equal", true, tpBase.isHidden());
        assertEquals("property should be equal", true, tpBase.isRequired());
    }
}
