/*
 * Exercises PropertiesColumnImpl, a column holding string key/value properties, through the shared
 * checks of ColumnTstBase. setup builds a four-entry column before each test and also stores it in
 * the inherited column field, which the base helpers checkDetails and writeAndReadColumn act on
 * since they take no column argument. Each constructor test replaces column, then checks keys
 * through checkValues. The remaining tests cover property lookup, exact and subset comparison
 * against maps and other columns, and the flat value view in which each property takes three
 * slots: key, "1", value.
 */
package test.quest.adk.data.column;

import com.raldaro.adk.configuration.component.ProcedureArgument;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.MutableColumnImpl;
import com.raldaro.adk.data.column.PropertiesColumnImpl;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

@SuppressWarnings({"PMD.AvoidDuplicateLiterals","PMD.UseConcurrentHashMap","PMD.SignatureDeclareThrowsException","PMD.JUnitTestsShouldIncludeAssert","PMD.AvoidAccessibilityAlteration","PMD.SystemPrintln","PMD.AvoidUsingOctalValues"})
public class PropertiesColumnImplTest extends ColumnTstBase
{
    // Fixture with a=cat, one=dog, is=null and not="null"; the literal text "null" under not keeps
    // a real null value distinguishable from the word null.
    private PropertiesColumnImpl propertiesColumnImpl;

    @Before
    public void setup()
    {
        // createMap reads its arguments as alternating key and value, so this yields four
        // properties, one of them with a null value.
        propertiesColumnImpl = new PropertiesColumnImpl("name", 8000L, CollectionUtils.createMap("a", "cat", "one", "dog", "is", null, "not", "null"));
        column = propertiesColumnImpl;
    }

    @Override
    public DataType getDataType()
    {
        return DataType.PROPERTIES;
    }

    @Test
    public final void testWriteAndRead() throws IOException
    {
        // Round-trips the fixture through the base serialization helper and keeps the result, so
        // testGetProperties then checks the four entries on the re-read column rather than the
        // original; the cast requires the read column to come back as a PropertiesColumnImpl.
        propertiesColumnImpl = (PropertiesColumnImpl) writeAndReadColumn();
        testGetProperties();
    }

    @Test
    public final void testPropertiesColumnImpl()
    {
        // The no-argument constructor is expected to leave the name null and the timestamp -1.
        column = new PropertiesColumnImpl();
        checkDetails(null, 0, -1);
    }

    @Test
    public final void testPropertiesColumnImplStringLongMapOfStringString()
    {
        column = new PropertiesColumnImpl("goose", 70707L, CollectionUtils.createMap("boot", "does", "fool", null, "sky", "green"));
        checkDetails("goose", 9, 70707L);
        // fool maps to null here, so getProperty must return null for a key that is present with a
        // null value.
        checkValues("boot", "does", "fool", null, "sky", "green");

    }

    @Test
    public final void testPropertiesColumnImplStringLongCollectionOfArgument()
    {
        Collection<Argument> arguments = new ArrayList<Argument>();
        // Double-brace initialisation: an anonymous ProcedureArgument subclass whose instance
        // initializer calls setValue right after construction.
        arguments.add(new ProcedureArgument("ice", DataType.STRING, null, true, false) {{
            setValue("cold");
        }});
        arguments.add(new ProcedureArgument("fools", DataType.STRING, null, true, false) {{
            setValue("gold");
        }});
        arguments.add(new ProcedureArgument("cheese", DataType.STRING, null, true, false) {{
            setValue("bold");
        }});
        column = new PropertiesColumnImpl("tree", 555L, arguments);
        checkDetails("tree", 9, 555L);
        // Each argument's name becomes a key and its value becomes that key's property value.
        checkValues("ice", "cold", "fools", "gold", "cheese", "bold");
    }

    @Test
    public final void testPropertiesColumnImplStringLongStringArray()
    {
        // The array is read in triples of key, "1", value, so this yields over=unit and
        // testing=now.
        column = new PropertiesColumnImpl("sorry", 22L, new String[] {"over", "1", "unit", "testing", "1", "now"});
        checkDetails("sorry", 6, 22L);
        checkValues("over", "unit", "testing", "now");
    }

    @Test
    public final void testPropertiesColumnImplColumnLong()
    {
        // A plain string column laid out in the same key, "1", value triples that getValue
        // returns, which the constructor turns back into properties.
        Column basis = new MutableColumnImpl("brick", DataType.STRING, -1L);
        basis.addValue("somewhere");
        basis.addValue("1");
        basis.addValue("over");
        basis.addValue("the");
        basis.addValue("1");
        basis.addValue("rainbow");
        column = new PropertiesColumnImpl(basis, 100000L);
        // With no name passed, the basis name brick is kept.
        checkDetails("brick", 6, 100000L);
        checkValues("somewhere", "over", "the", "rainbow");
    }

    @Test
    public final void testPropertiesColumnImplColumnStringLong()
    {
        Column basis = new MutableColumnImpl("brick", DataType.STRING, -1L);
        basis.addValue("kansas");
        basis.addValue("1");
        basis.addValue("any");
        basis.addValue("more");
        basis.addValue("1");
        basis.addValue("straw");
        column = new PropertiesColumnImpl(basis, "toto", 1000001L);
        // Here the passed name toto replaces the basis name brick.
        checkDetails("toto", 6, 1000001L);
        checkValues("kansas", "any", "more", "straw");
    }

    @Test
    public final void testGetPropertyCount()
    {
        // Counts properties, not values: 4 here against the 12 that size() reports.
        assertEquals("wrong value returned by getPropertyCount()", 4, propertiesColumnImpl.getPropertyCount());
    }

    @Test
    public final void testGetProperty()
    {
        checkValues("a", "cat", "one", "dog", "is", null, "not", "null");
    }

    // Takes alternating key and expected value; the assert runs only with assertions enabled, and
    // an odd count would otherwise fail at value[vi+1] on the last pass.
    private void checkValues(String... value)
    {
        PropertiesColumnImpl columnToTest = (PropertiesColumnImpl) column;
        assert value.length % 2 == 0 :  "Must pass an array whose length is even";
        for(int vi = 0; vi < value.length; vi += 2)
        {
            Object property = columnToTest.getProperty(value[vi]);
            assertEquals("Wrong property value for key " + value[vi], value[vi+1], property);
        }
    }

    @Test
    public final void testGetProperties()
    {
        Map<String, String> properties = propertiesColumnImpl.getProperties();
        assertEquals("wrong properties size", 4, properties.size());
        assertEquals("wrong property value", "cat", properties.get("a"));
        assertEquals("wrong property value", "dog", properties.get("one"));
        // get returns null for an absent key as well as a null value, so this line alone does not
        // show that is is present; the size of 4 above does.
        assertEquals("wrong property value", null, properties.get("is"));
        assertEquals("wrong property value", "null", properties.get("not"));
    }

    @Test
    public final void testMatchesMapOfStringString()
    {
        assertTrue("Expected to match", propertiesColumnImpl.matches(CollectionUtils.createMap("a", "cat", "one", "dog", "is", null, "not", "null")));
        // matches needs equal entries, and this map differs in one key (bee) and one value
        // (panther).
        assertFalse("Expected to not match", propertiesColumnImpl.matches(CollectionUtils.createMap("bee", "cat", "one", "dog", "is", "panther", "not", "null")));
    }

    @Test
    public final void testMatchesPropertiesColumnImpl()
    {
        assertTrue("Expected to match", propertiesColumnImpl.matches(new PropertiesColumnImpl("bald", 2L, CollectionUtils.createMap("a", "cat", "one", "dog", "is", null, "not", "null"))));
        assertFalse("Expected to match", propertiesColumnImpl.matches(new PropertiesColumnImpl("man", 12L, CollectionUtils.createMap("a", "cat", "one", "dog", "is", "here", "not", "null"))));
    }

    @Test
    public final void testContainsMapOfStringQ()
    {
        // contains(Map) is true for the same four entries but false once the map adds a key, zoom,
        // that the column lacks.
        assertTrue("Expected to match", propertiesColumnImpl.contains(CollectionUtils.createMap("a", "cat", "one", "dog", "is", null, "not", "null")));
        assertFalse("Expected to match", propertiesColumnImpl.contains(CollectionUtils.createMap("zoom", "zoom", "a", "cat", "one", "dog", "is", null, "not", "null")));
    }

    @Test
    public final void testContainsPropertiesColumnImpl()
    {
        // A column argument counts as contained when each of its entries, is=null included,
        // appears in the fixture with an equal value; a differing value (not=mule, is=here) or an
        // extra key (extra) makes it false.
        assertTrue(      "Expected to be contained",     propertiesColumnImpl.contains(new PropertiesColumnImpl("bald", 2L, CollectionUtils.createMap("a", "cat", "is", null, "not", "null"))));
        assertFalse(     "Expected to not be contained", propertiesColumnImpl.contains(new PropertiesColumnImpl("man", 12L, CollectionUtils.createMap("not", "mule"))));
        assertFalse(     "Expected to not be contained", propertiesColumnImpl.contains(new PropertiesColumnImpl("folder", 42L, CollectionUtils.createMap("is", "here"))));
        assertFalse(     "Expected to not be contained", propertiesColumnImpl.contains(new PropertiesColumnImpl("folder", 42L, CollectionUtils.createMap("a", "cat", "one", "dog", "is", null, "not", "null", "extra", "stuff"))));
    }

    @Test
    public final void testSize()
    {
        // Each property takes three values, key, "1" and value, so 4 properties give 12.
        assertEquals("wrong properties size", 12, propertiesColumnImpl.size());
    }

    @Test
    public final void testGetValue()
    {
        // The expected order not, a, one, is differs from the insertion order a, one, is, not, so
        // this test pins the order in which the column lays out its entries; col steps by 3 to the
        // start of each triple.
        int col = 0;
        assertEquals("wrong property value", "not",   propertiesColumnImpl.getValue(col));
        assertEquals("wrong property value", "1",     propertiesColumnImpl.getValue(col+1));
        assertEquals("wrong property value", "null",  propertiesColumnImpl.getValue(col+2));
        col = 3;
        assertEquals("wrong property value", "a",     propertiesColumnImpl.getValue(col));
        assertEquals("wrong property value", "1",     propertiesColumnImpl.getValue(col+1));
        assertEquals("wrong property value", "cat",   propertiesColumnImpl.getValue(col+2));
        col = 6;
        assertEquals("wrong property value", "one",   propertiesColumnImpl.getValue(col));
        assertEquals("wrong property value", "1",     propertiesColumnImpl.getValue(col+1));
        assertEquals("wrong property value", "dog",   propertiesColumnImpl.getValue(col+2));
        col = 9;
        assertEquals("wrong property value", "is",    propertiesColumnImpl.getValue(col));
        assertEquals("wrong property value", "1",     propertiesColumnImpl.getValue(col+1));
        // The is property still fills its value slot, with null, rather than being left out.
        assertEquals("wrong property value", null,    propertiesColumnImpl.getValue(col+2));
    }

}
