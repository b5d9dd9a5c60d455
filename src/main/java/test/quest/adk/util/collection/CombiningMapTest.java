/*
 * Checks CombiningMap, a Map that answers lookups from a backing map first and otherwise from a
 * CombiningMapSupplier. containsKey and get are checked against a mocked supplier whose expected
 * calls are declared through checking. keySet, clear, containsValue, isEmpty, put, putAll, remove,
 * size and values must throw UnsupportedOperationException, while entrySet must not. The lookup
 * tests clear and refill the field map before building the CombiningMap over it.
 */
package test.quest.adk.util.collection;

import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.collection.CombiningMap;
import com.raldaro.adk.util.collection.CombiningMapSupplier;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class CombiningMapTest extends MockBaseClass
{
    /**
     * Passed to the CombiningMap constructors; the lookup tests put two entries in it first.
     */
    private final Map<String, String> map = new HashMap<>();

    @Test
    public final void testCombiningMapCombiningMapSupplierMapOfStringString()
    {
        // The mock has no expectations set, so only construction is checked here.
        CombiningMap combiningMap = new CombiningMap(mock(CombiningMapSupplier.class), map);
        assertNotNull("Expected a CombiningMap to be created", combiningMap);
    }

    @Test
    public final void testCombiningMapCombiningMapSupplier()
    {
        // Built with the supplier alone, with no backing map.
        CombiningMap combiningMap = new CombiningMap(mock(CombiningMapSupplier.class));
        assertNotNull("Expected a CombiningMap to be created", combiningMap);
    }

    @Test
    @SuppressWarnings("unchecked")
    public final void testContainsKey()
    {
        // Declared final so the anonymous expectations block can refer to it.
        final CombiningMapSupplier combiningMapSupplier = mock(CombiningMapSupplier.class);

        map.clear();
        map.put("map1", "1 from map");
        map.put("map2", "2 from map");

        // The supplier is expected to be asked exactly once for each of "not", "supplier1" and
        // "supplier2", answering null for the first. No call is expected for "map1" or "map2",
        // which the backing map holds.
        checking(new EnhancedExpectations()
        {
            {
                oneOf(combiningMapSupplier).getValueForCombiningMap("not");
                retNull();
                oneOf(combiningMapSupplier).getValueForCombiningMap("supplier1");
                ret("1 from supplier");
                oneOf(combiningMapSupplier).getValueForCombiningMap("supplier2");
                ret("2 from supplier");
            }
        });

        CombiningMap combiningMap = new CombiningMap(combiningMapSupplier, map);

        assertTrue("Expected CombiningMap to contain key", combiningMap.containsKey("map1"));
        assertTrue("Expected CombiningMap to contain key", combiningMap.containsKey("map2"));
        // The supplier answers null for "not", and a null answer counts as an absent key.
        assertFalse("Expected CombiningMap to NOT contain key", combiningMap.containsKey("not"));
        assertTrue("Expected CombiningMap to contain key", combiningMap.containsKey("supplier1"));
        assertTrue("Expected CombiningMap to contain key", combiningMap.containsKey("supplier2"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public final void testGet()
    {
        final CombiningMapSupplier combiningMapSupplier = mock(CombiningMapSupplier.class);

        map.clear();
        map.put("map1", "1 from map");
        map.put("map2", "2 from map");

        // Same expectations as testContainsKey, now checked through get instead.
        checking(new EnhancedExpectations()
        {
            {
                oneOf(combiningMapSupplier).getValueForCombiningMap("not");
                retNull();
                oneOf(combiningMapSupplier).getValueForCombiningMap("supplier1");
                ret("1 from supplier");
                oneOf(combiningMapSupplier).getValueForCombiningMap("supplier2");
                ret("2 from supplier");
            }
        });

        // Built after checking, so the declared calls are in place before any lookup reaches the
        // supplier.
        CombiningMap combiningMap = new CombiningMap(combiningMapSupplier, map);

        assertEquals("Expected CombiningMap to contain value", "1 from map", combiningMap.get("map1"));
        assertEquals("Expected CombiningMap to contain value", "2 from map", combiningMap.get("map2"));
        // A null from the supplier comes back as the value itself.
        assertNull("Expected CombiningMap to NOT contain value", combiningMap.get("not"));
        assertEquals("Expected CombiningMap to contain value", "1 from supplier", combiningMap.get("supplier1"));
        assertEquals("Expected CombiningMap to contain value", "2 from supplier", combiningMap.get("supplier2"));
    }

    @Test
    public final void testEntrySet()
    {
        CombiningMap combiningMap = new CombiningMap(mock(CombiningMapSupplier.class), map);
        // No exception is expected, so the test passes as long as entrySet returns normally.
        combiningMap.entrySet();
    }

    @Test(expected=UnsupportedOperationException.class)
    public final void testKeySet()
    {
        CombiningMap combiningMap = new CombiningMap(mock(CombiningMapSupplier.class), map);
        // Lookups by key are supported, but listing or changing the map is not; each such test
        // passes only when the exception is thrown.
        combiningMap.keySet();
    }

    @Test(expected=UnsupportedOperationException.class)
    public final void testClear()
    {
        CombiningMap combiningMap = new CombiningMap(mock(CombiningMapSupplier.class), map);
        combiningMap.clear();
    }


    @Test(expected=UnsupportedOperationException.class)
    public final void testContainsValue()
    {
        CombiningMap combiningMap = new CombiningMap(mock(CombiningMapSupplier.class), map);
        combiningMap.containsValue("cat");
    }

    @Test(expected=UnsupportedOperationException.class)
    public final void testIsEmpty()
    {
        CombiningMap combiningMap = new CombiningMap(mock(CombiningMapSupplier.class), map);
        combiningMap.isEmpty();
    }

    @Test(expected=UnsupportedOperationException.class)
    public final void testPut()
    {
        CombiningMap combiningMap = new CombiningMap(mock(CombiningMapSupplier.class), map);
        combiningMap.put("5", "555");
    }

    @Test(expected=UnsupportedOperationException.class)
    public final void testPutAll()
    {
        CombiningMap combiningMap = new CombiningMap(mock(CombiningMapSupplier.class), map);
        // The map to copy has one entry, "a" -> "b", yet putAll must still throw.
        combiningMap.putAll(CollectionUtils.createMap("a", "b"));
    }

    @Test(expected=UnsupportedOperationException.class)
    public final void testRemove()
    {
        CombiningMap combiningMap = new CombiningMap(mock(CombiningMapSupplier.class), map);
        combiningMap.remove("fox");
    }

    @Test(expected=UnsupportedOperationException.class)
    public final void testSize()
    {
        CombiningMap combiningMap = new CombiningMap(mock(CombiningMapSupplier.class), map);
        combiningMap.size();
    }

    @Test(expected=UnsupportedOperationException.class)
    public final void testValues()
    {
        CombiningMap combiningMap = new CombiningMap(mock(CombiningMapSupplier.class), map);
        combiningMap.values();
    }
}
