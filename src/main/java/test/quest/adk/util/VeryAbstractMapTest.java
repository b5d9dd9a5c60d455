/*
 * Checks that VeryAbstractMap, used with no overrides, throws UnsupportedOperationException from
 * every Map method tested. setup builds a fresh instance before each test and tearDown drops it
 * afterwards. Each test passes only if its single call throws that exception.
 */
package test.quest.adk.util;

import com.raldaro.adk.util.collection.VeryAbstractMap;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class VeryAbstractMapTest
{

    /**
     * Typed as Map so the methods are exercised through the Map interface.
     */
    private Map<Object, Object> map;

    @Before
    public void setup()
    {
        // The empty braces make an anonymous subclass, which is what lets the abstract class be
        // instantiated without overriding anything.
        this.map = new VeryAbstractMap<Object, Object>(){};
    }

    @After
    public void tearDown()
    {
        this.map = null;
    }

    @Test(expected=UnsupportedOperationException.class)
    public void testGet()
    {
        this.map.get(new Object());
    }

    @Test(expected=UnsupportedOperationException.class)
    public void testContainsKey()
    {
        this.map.containsKey(new Object());
    }

    @Test(expected=UnsupportedOperationException.class)
    public void testContainsValue()
    {
        this.map.containsValue(new Object());
    }

    @Test(expected=UnsupportedOperationException.class)
    public void testClear()
    {
        this.map.clear();
    }

    @Test(expected=UnsupportedOperationException.class)
    public void testEntrySet()
    {
        this.map.entrySet();
    }

    @Test(expected=UnsupportedOperationException.class)
    public void testIsEmpty()
    {
        this.map.isEmpty();
    }

    @Test(expected=UnsupportedOperationException.class)
    public void testKeySet()
    {
        this.map.keySet();
    }

    @Test(expected=UnsupportedOperationException.class)
    public void testPut()
    {
        this.map.put(new Object(), new Object());
    }


    @Test(expected=UnsupportedOperationException.class)
    public void testPutAll()
    {
        // Even an empty map to copy must throw, so the exception does not depend on the argument
        // having entries.
        this.map.putAll(new HashMap<Object, Object>());
    }

    @Test(expected=UnsupportedOperationException.class)
    public void testRemove()
    {
        this.map.remove(new Object());
    }

    @Test(expected=UnsupportedOperationException.class)
    public void testSize()
    {
        this.map.size();
    }

    @Test(expected=UnsupportedOperationException.class)
    public void testValues()
    {
        this.map.values();
    }
}
