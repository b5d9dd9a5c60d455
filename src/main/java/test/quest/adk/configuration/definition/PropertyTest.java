/*
 * Tests Property's equals, hashCode, clone and getters, and a store/read round trip through a
 * DataOutputter and DataInputter. In that round trip, one property is written into an in-memory
 * byte buffer and a second, default-constructed property is filled back from those bytes. Fields
 * that the two-argument constructor does not take are set through getTestAccessor() before the
 * getters are checked.
 */
package test.quest.adk.configuration.definition;

import com.raldaro.adk.configuration.component.EncryptStyle;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.util.io.DataInputter;
import com.raldaro.adk.util.io.DataOutputter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * Test class for Property.
 */
public class PropertyTest extends MockBaseClass
{
    /**
     * Test to check to see if the equals method is being performed properly for Property class.
     */
    @Test
    public void testEquals()
    {
        // Two properties built from the same name and value must be equal. The next line expects
        // two default-constructed properties to be equal as well.
        assertEquals("properties should be equal", new Property("name1", "value1"), new Property("name1", "value1"));
        assertEquals("properties should  be equal", new Property(), new Property());

        // A difference in value alone, in name alone, or in both must each break equality.
        assertFalse("properties should not be equal", new Property("name1", "value1").equals(new Property("name1", "value2")));
        assertFalse("properties should not be equal", new Property("name1", "value1").equals(new Property("name2", "value1")));
        assertFalse("properties should not be equal", new Property("name1", "value1").equals(new Property("name2", "value2")));
        // A named property must not equal a default-constructed one. The two null cases that
        // follow cover null on the argument side, for both a populated and a default receiver.
        assertFalse("properties should not be equal", new Property("name1", "value1").equals(new Property()));
        assertFalse("properties should not be equal", new Property("name1", "value1").equals(null));
        assertFalse("properties should not be equal", new Property().equals(null));
    }

    /**
     * Tests the hash code method.
     */
    @Test
    public void testHashCode()
    {
        // Default-constructed properties must hash alike, which matches them being equal above.
        assertEquals("hashcodes should be equal", new Property().hashCode(), new Property().hashCode());
        assertEquals("hashcodes should be equal", new Property("name1", "value1").hashCode(), new Property("name1", "value1").hashCode());

        // Differing names or values are expected to give different hash codes for these exact
        // strings. This is stricter than the hashCode contract requires.
        assertFalse("hashcodes should not be equal", new Property("name1", "value1").hashCode() == new Property("name2", "value2").hashCode());
        assertFalse("hashcodes should not be equal", new Property("name1", "value1").hashCode() == new Property("name1", "value2").hashCode());
        assertFalse("hashcodes should not be equal", new Property("name1", "value1").hashCode() == new Property("name2", "value1").hashCode());
    }

    /**
     * Tests that the getter methods are returning the values correctly
     */
    @Test
    public void testGetters()
    {
        // Only the name and value come from the constructor. The data type, display name,
        // description, encrypt style and hidden flag are written through the test accessor before
        // any getter is read.
        Property prop = new Property("name", "value");
        prop.getTestAccessor().setDataType(DataType.STRING);
        prop.getTestAccessor().setDisplayName("displayName");
        prop.getTestAccessor().setDescription("desc");
        prop.getTestAccessor().setEncryptStyle(EncryptStyle.DISK);
        // Hidden is set to false explicitly so that the isHidden assertion below checks a value
        // this test set itself.
        prop.getTestAccessor().setHidden(false);

        // Each getter is asserted separately, so a failure message names the exact field that was
        // not kept.
        assertEquals("property name not set properly.", "name", prop.getName());
        assertEquals("property description not set properly.", "desc", prop.getDescription());
        assertEquals("property display name not set properly.", "displayName", prop.getDisplayName());
        assertEquals("property encrypt style not set properly.", EncryptStyle.DISK, prop.getEncryptStyle());
        assertEquals("property data type not set properly.", DataType.STRING, prop.getDataType());
        assertFalse("property visibility not set properly.", prop.isHidden());
        assertEquals("property value not set properly.", "value", prop.getValue());
    }

    /**
     * Tests the cloning functionality of the Property class.
     *
     * @throws CloneNotSupportedException the clone not supported exception
     */
    @Test
    public void testClone() throws CloneNotSupportedException
    {
        // Every field is filled through the seven-argument constructor. The clone is then judged
        // only through equals, so any field that equals ignores is not covered by this check.
        Property property = new Property("name", DataType.LONG, "display", "description", EncryptStyle.DISK, true, "value");
        Property clone = property.clone();
        assertTrue("Clone should contains same data", clone.equals(property));
    }

    /**
     * Tests the store functionality of the Property class.
     *
     * @throws IOException the io exception
     */
    @Test
    public void testStore() throws IOException
    {
        // A fully populated property is used so that every field goes through the stream.
        Property p1 = new Property("name", DataType.DOUBLE, "display", "description", EncryptStyle.DISK, true, "value");

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputter dataOutputter = new DataOutputter(baos);

        // store writes the property's fields into the byte buffer behind the outputter.
        p1.store(dataOutputter);

        // The buffer is read back as a snapshot after store returns. read must consume the fields
        // in the same order and format that store wrote them.
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        DataInputter dataInputter = new DataInputter(bais);

        // p2 starts from the default constructor, so every value compared below can only have come
        // from the stream.
        Property p2 = new Property();
        p2.read(dataInputter);

        // Each field is compared separately, so a failure points at the one field whose
        // serialization is out of step.
        assertEquals("property name not stored properly.", p1.getName(), p2.getName());
        assertEquals("property description not stored properly.", p1.getDescription(), p2.getDescription());
        assertEquals("property display name not stored properly.", p1.getDisplayName(), p2.getDisplayName());
        assertEquals("property encrypt style not stored properly.", p1.getEncryptStyle(), p2.getEncryptStyle());
        assertEquals("property data type not stored properly.", p1.getDataType(), p2.getDataType());
        assertEquals("property visibility not stored properly.", p1.isHidden(), p2.isHidden());
        assertEquals("property value not stored properly.", p1.getValue(), p2.getValue());
    }
}
