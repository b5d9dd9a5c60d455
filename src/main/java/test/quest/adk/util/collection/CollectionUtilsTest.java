/*
 * Checks the CollectionUtils helpers: display names read from a Displayable enum, maps built from
 * alternating keys and values, map containment, list appending, sorting from an iterator, and
 * grouping through a GroupingListener. The tests share no state; each builds its inputs with
 * createMap or createList and checks the result entry by entry. testGroup counts members per group
 * in listener callbacks and checks each group as it ends.
 */
package test.quest.adk.util.collection;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.util.Displayable;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.collection.GroupingListener;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * Tests for the CollectionUtils utility class.
 */
public class CollectionUtilsTest extends MockBaseClass
{
    /**
     * Three constants with distinct display names, giving getDisplayNames a known order to match.
     */
    private enum DispTest implements Displayable
    {
        oneOf("One"),
        TWO("Two"),
        THREE("Three");

        private String dispName;

        private DispTest(String dispName)
        {
            this.dispName = dispName;
        }

        @Override
        public String getDisplayName()
        {
            return this.dispName;
        }

    }

    @Test
    public void testGetDisplayNames()
    {
        DispTest[] values = DispTest.values();
        String[] dispNames = CollectionUtils.getDisplayNames(DispTest.class);
        // Boxed so the Object form of assertEquals is used; the name array must be as long as the
        // constant list.
        assertEquals(Integer.valueOf(dispNames.length), Integer.valueOf(values.length));
        int i = 0;
        // Names must come back in declaration order: "One", "Two", "Three".
        for (DispTest dt : values)
        {
            assertEquals(dt.getDisplayName(), dispNames[i++]);
        }
    }

    @Test
    public void createMapTest()
    {
        // Ten arguments read as five key/value pairs. A null key (mapped to "who") and a null
        // value (under "goo") must both be kept, giving size 5.
        Map<String, String> map = CollectionUtils.createMap("a", "aardvark", "b", "bat", "k", "kangaroo", null, "who", "goo", null);
        assertEquals("createMap failed to create map of correct size", 5, map.size());
        //key
        assertTrue("createMap failed to populate map correctly", map.containsKey("a"));
        assertTrue("createMap failed to populate map correctly", map.containsKey("b"));
        assertTrue("createMap failed to populate map correctly", map.containsKey("k"));
        assertTrue("createMap failed to populate map correctly", map.containsKey(null));
        assertTrue("createMap failed to populate map correctly", map.containsKey("goo"));
        //value
        assertEquals("createMap failed to populate map correctly", "aardvark", map.get("a"));
        assertEquals("createMap failed to populate map correctly", "bat", map.get("b"));
        assertEquals("createMap failed to populate map correctly", "kangaroo", map.get("k"));
        assertEquals("createMap failed to populate map correctly", "who", map.get(null));
        assertEquals("createMap failed to populate map correctly", null, map.get("goo"));

        //values
        assertTrue("createMap failed to populate map correctly", map.containsValue("aardvark"));
        assertTrue("createMap failed to populate map correctly", map.containsValue("bat"));
        assertTrue("createMap failed to populate map correctly", map.containsValue("kangaroo"));
        assertTrue("createMap failed to populate map correctly", map.containsValue("who"));
        assertTrue("createMap failed to populate map correctly", map.containsValue(null));
    }

    @Test
    public void testContains()
    {
        // The key "null" here is the four-letter string, not a null reference, and it maps to a
        // null value.
        Map<String, String> a = CollectionUtils.createMap("a", "aardvark", "b", "bat", "k", "kangaroo", "null", null);
        Map<String, String> b = CollectionUtils.createMap("a", "aardvark", "k", "kangaroo");
        // contains(x, y) holds when every entry of y appears in x with an equal value. b lacks the
        // keys "b" and "null", so the reverse check fails.
        assertTrue("contains failed", CollectionUtils.contains(a, b));
        assertFalse("contains failed", CollectionUtils.contains(b, a));

        Map<String, String> c = CollectionUtils.createMap("a", "aardvark", "k", "kangaroo", "null", null);
        assertTrue("contains failed", CollectionUtils.contains(a, c));

        // Same keys as c, but "null" maps to "no" instead of null, so a value mismatch alone makes
        // this false.
        Map<String, String> d = CollectionUtils.createMap("a", "aardvark", "k", "kangaroo", "null", "no");
        assertFalse("contains failed", CollectionUtils.contains(a, d));

        Map<String, String> e = CollectionUtils.createMap("null", null);
        assertTrue("contains failed", CollectionUtils.contains(a, e));

        Map<String, String> f = CollectionUtils.createMap("null", null, "more", "stuff");
        // f has the extra key "more", which e lacks.
        assertFalse("contains failed", CollectionUtils.contains(e, f));
    }

    @Test
    public void testAddAll()
    {
        List<String> listA = CollectionUtils.createList(new String[] { "a", "b", "c" });
        List<String> listB = CollectionUtils.createList(new String[] { "e", "z", "w" });
        // Appends listB to listA: listA grows to six, while listB keeps its three elements
        // unchanged.
        CollectionUtils.addAll(listA, listB);
        assertEquals("addAll failed", 6, listA.size());
        assertTrue("addAll failed", listA.contains("a"));
        assertTrue("addAll failed", listA.contains("b"));
        assertTrue("addAll failed", listA.contains("c"));
        assertTrue("addAll failed", listA.contains("e"));
        assertTrue("addAll failed", listA.contains("z"));
        assertTrue("addAll failed", listA.contains("w"));

        assertEquals("addAll failed", 3, listB.size());
        assertTrue("addAll failed", listB.contains("e"));
        assertTrue("addAll failed", listB.contains("z"));
        assertTrue("addAll failed", listB.contains("w"));
    }

    @Test
    public void testCreateSortedList()
    {
        List<String> unorderedList = CollectionUtils.createList(new String[] { "cat", "ape", "bat", "monkey", "dog" });
        // Natural String order, so the five animals come back as ape, bat, cat, dog, monkey.
        List<String> orderedList = CollectionUtils.createSortedList(unorderedList.iterator(), new Comparator<String>()
        {
            @Override
            public int compare(String s1, String s2)
            {
                return s1.compareTo(s2);
            }
        });

        assertEquals("createSortedList failed", 5, orderedList.size());
        Iterator<String> iterator = orderedList.iterator();
        assertEquals("createSortedList failed", "ape", iterator.next());
        assertEquals("createSortedList failed", "bat", iterator.next());
        assertEquals("createSortedList failed", "cat", iterator.next());
        assertEquals("createSortedList failed", "dog", iterator.next());
        assertEquals("createSortedList failed", "monkey", iterator.next());
    }

    @Test
    public void testGroup() throws ADKException
    {
        // AtomicInteger holders let the anonymous listener change counters that must be final to
        // be captured.
        final AtomicInteger groupSize = new AtomicInteger();
        final AtomicInteger groupCount = new AtomicInteger();
        // The input is unordered: cat has three members, bat and dog two each, and ape one, eight
        // in all.
        List<String> unorderedList = CollectionUtils.createList(new String[] { "cat.1",  "ape.1",  "bat.1",  "dog.2", "cat.2", "cat.3", "bat.2", "dog.1" });
        CollectionUtils.group(unorderedList, new GroupingListener<String, String>()
        {
            @Override
            public String getGroupId(String pCurrent)
            {
                // The first three letters are the group id, so "cat.2" belongs to group "cat".
                return pCurrent.substring(0, 3);
            }

            @Override
            public void memberOfGroup(String pCurrent)
            {
                groupSize.incrementAndGet();
            }

            @Override
            public void endOfGroup(String groupId)
            {
                // Groups are expected in sorted id order whatever the input order, each with the
                // member count gathered since the previous end.
                switch(groupCount.incrementAndGet())
                {
                case 1:
                    assertEquals("grouping failed", "ape", groupId);
                    assertEquals("grouping failed", 1, groupSize.get());
                    break;
                case 2:
                    assertEquals("grouping failed", "bat", groupId);
                    assertEquals("grouping failed", 2, groupSize.get());
                    break;
                case 3:
                    assertEquals("grouping failed", "cat", groupId);
                    assertEquals("grouping failed", 3, groupSize.get());
                    break;
                case 4:
                    assertEquals("grouping failed", "dog", groupId);
                    assertEquals("grouping failed", 2, groupSize.get());
                    break;
                }
                // Reset so the next group's count starts from zero.
                groupSize.set(0);
            }
        });

        // The switch has no default, so a fifth group would pass through the listener unchecked;
        // this count catches it.
        assertEquals("Group count wrong; ", 4, groupCount.get());
    }
}
