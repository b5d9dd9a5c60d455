/*
 * Checks CaseInsensitiveHashMap: keys that differ only in case address one entry, and a null key
 * is accepted. setUp builds a fresh map before each test. main runs the class through the JUnit
 * text runner.
 */
package test.quest.adk.util.collection;

import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;

import java.util.Map;

import junit.textui.TestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class CaseInsensitiveHashMapTest extends MockBaseClass
{
    protected Map<String, String> map;

    @Before
    public void setUp()
    {
        map = new CaseInsensitiveHashMap<>();
        map.put("AAA", "AAA");
        map.put("BBB", "BBB");
        // Same key as "AAA" apart from case, so this replaces its value. The map then holds
        // AAA/aaa -> CCC, BBB -> BBB and CCC -> DDD.
        map.put("aaa", "CCC");
        map.put("CCC", "DDD");
    }

    @After
    public void tearDown()
    {
        map = null;
    }

    /**
     * Test case for containsKey(Object).
     */
    @Test
    public void testContainsKey()
    {
        assertTrue(map.containsKey("bbb"));
    }

    /**
     * Test case for get(Object).
     */
    @Test
    public void testGet()
    {
        assertEquals(map.get("AAA"), map.get("aaa"));
    }

    /**
     * Test case for put(Object,Object).
     */
    @Test
    public void testPut()
    {
        assertNull(map.get(null));
        map.put(null, "EEE");
        assertEquals("EEE", map.get(null));

        // Found under "CCC" from setUp, so oldValue is "DDD". After the put, both spellings give
        // "FFF", which differs from it.
        Object oldValue = map.get("ccc");
        map.put("ccc", "FFF");
        assertEquals(map.get("CCC"), map.get("ccc"));
        assertFalse(oldValue.equals(map.get("ccc")));
    }

    /**
     * Test case for remove(Object).
     */
    @Test
    public void testRemove()
    {
        Object oldValue = map.get("AAA");
        assertNotNull(oldValue);
        // A single remove must clear the key for every spelling.
        map.remove("AAA");
        assertNull(map.get("AAA"));
        assertNull(map.get("aaa"));
    }

    /**
     * Run the test cases.
     */
    public static void main(String[] argv)
    {
        String[] testCaseList = {CaseInsensitiveHashMapTest.class.getName()};
        TestRunner.main(testCaseList);
    }

}
