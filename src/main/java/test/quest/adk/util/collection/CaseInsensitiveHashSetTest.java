/*
 * Checks CaseInsensitiveHashSet: membership ignores case, null may be added, and removing one
 * spelling removes every spelling. setUp refills the set before each test.
 */
package test.quest.adk.util.collection;

import com.raldaro.adk.util.collection.CaseInsensitiveHashSet;

import java.util.Set;

import junit.textui.TestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class CaseInsensitiveHashSetTest extends MockBaseClass
{
    protected Set<String> map;

    @Before
    public void setUp()
    {
        map = new CaseInsensitiveHashSet();
        map.add("AAA");
        map.add("BBB");
        // Matches "AAA" regardless of case, so it adds no new member and the set keeps three.
        map.add("aaa");
        map.add("CCC");
    }

    @After
    public void tearDown()
    {
        map = null;
    }

    /**
     * Test case for contains(Object).
     */
    @Test
    public void testContainsKey()
    {
        assertTrue(map.contains("bbb"));
    }

    /**
     * Test case for add(Object).
     */
    @Test
    public void testPut()
    {
        assertFalse(map.contains(null));
        map.add(null);
        assertTrue(map.contains(null));

        assertTrue(map.contains("ccc"));
        // "CCC" is already present, so adding "ccc" must leave it contained; "eee" below is the
        // genuinely new element.
        map.add("ccc");
        assertTrue(map.contains("ccc"));

        assertFalse(map.contains("eee"));
        map.add("eee");
        assertTrue(map.contains("eee"));
    }

    /**
     * Test case for remove(Object).
     */
    @Test
    public void testRemove()
    {
        assertTrue(map.contains("AAA"));
        // Removing "AAA" must also make "aaa" absent, since both name one member.
        map.remove("AAA");
        assertFalse(map.contains("AAA"));
        assertFalse(map.contains("aaa"));
    }

    /**
     * Run the test cases.
     */
    public static void main(String[] argv)
    {
        String[] testCaseList = {CaseInsensitiveHashSetTest.class.getName()};
        TestRunner.main(testCaseList);
    }

}
