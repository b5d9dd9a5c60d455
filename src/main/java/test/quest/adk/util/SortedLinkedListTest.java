/*
 * Checks SortedLinkedList through the plain LinkedList API. Elements added in any order must come
 * back ascending by natural order, descending when the list is built with true, or in the order a
 * supplied comparator gives, whether read through get, iteration, getFirst or getLast. setUp
 * builds fresh empty lists before each test, and testRemove reuses testAdd to fill its list.
 * Inserts that name a position are expected to throw UnsupportedOperationException. shakeItBaby
 * supplies a random permutation of 0 to 9 for the tests that add many values at once.
 */
package test.quest.adk.util;

import com.raldaro.adk.util.collection.SortedLinkedList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

/** 
 * Test for SortedLinkedList.
 * 
 */
public class SortedLinkedListTest extends MockBaseClass
{
    private static final int NUMBER_COUNT = 10;
    /**
     * A shared static array that setUp refills so that NUMBERS[n] holds n, which lets each test
     * compare a list position directly against the same index here.
     */
    private static final Integer[] NUMBERS = new Integer[NUMBER_COUNT];
    /**
     * Mixed-case words with one duplicate, so the expected order only comes out if every
     * comparison ignores case.
     */
    private static final String[] STRINGS = { "one", "Two", "THREE", "fOUr", "fOUr", "FiVe", "SIX", "seven", "eighT", "Nine" };
    private LinkedList<Integer> intList;
    private LinkedList<String> strList;

    @Before
    public void setUp()
    {
        for (int n = 0; n < NUMBER_COUNT; n++)
        {
            NUMBERS[n] = n;
        }
        // Held through the LinkedList type so every call goes through the LinkedList API; the
        // no-argument list is expected to order by natural order.
        intList = new SortedLinkedList<Integer>();
        strList = new SortedLinkedList<String>(String.CASE_INSENSITIVE_ORDER);
    }

    @Test
    public void testAdd()
    {
        // Adds 5, 3 and 1, then 2, 4 and 0, all out of order; the size is then 6, so the next loop
        // starts at 6 and adds 6 to 9, giving each of 0 to 9 exactly once.
        for (int n = NUMBER_COUNT / 2; n >= 0; n -= 2)
        {
            intList.add(NUMBERS[n]);
        }
        intList.add(NUMBERS[2]);
        intList.add(NUMBERS[4]);
        intList.add(NUMBERS[0]);
        for (int n = intList.size(); n < NUMBER_COUNT; n++)
        {
            intList.add(NUMBERS[n]);
        }
        int listSize = intList.size();
        Assert.assertEquals("list is wrong size:", NUMBER_COUNT, listSize);
        for (int n = 0; n < NUMBER_COUNT; n++)
        {
            // get(n) must return n, so positional order has to match sorted order and not
            // insertion order.
            assertEquals("indexed list element [" + n + "] is wrong:", NUMBERS[n], intList.get(n));
        }
        int n = 0;
        for (Integer item : intList)
        {
            assertEquals("iterator list element [" + n + "] is wrong:", NUMBERS[n++], item);
        }
        assertEquals("first list element is wrong:", NUMBERS[0], intList.getFirst());
        assertEquals("first list element is wrong:", NUMBERS[NUMBER_COUNT - 1], intList.getLast());
    }

    @Test
    public void testRemove()
    {
        // Fills the list with 0 to 9 and checks it before anything is removed.
        testAdd();
        // Passing an Integer selects remove(Object), so these calls remove by value rather than by
        // index.
        intList.remove(NUMBERS[4]);
        intList.remove(NUMBERS[0]);
        intList.remove(NUMBERS[NUMBER_COUNT - 1]);
        for (int n = 0; n < NUMBER_COUNT; n++)
        {
            if (n != 0 && n != 4 && n != NUMBER_COUNT - 1)
            {
                assertTrue("Expected indexed list element [" + n + "] to remain", intList.contains(NUMBERS[n]));
            }
            else
            {
                assertFalse("Expected indexed list element [" + n + "] to be removed", intList.contains(NUMBERS[n]));
            }
        }
        assertEquals("Wrong size after 3 removes:", NUMBER_COUNT - 3, intList.size());
        // Removes all ten values again, including the three already gone, so removing a missing
        // value must not throw or drop any other element.
        for (int n = 0; n < NUMBER_COUNT; n++)
        {
            intList.remove(NUMBERS[n]);
        }
        assertEquals("Wrong size after " + NUMBER_COUNT + " removes:", 0, intList.size());
    }

    @Test
    public void testSortOrderConstructor()
    {
        // The true flag is expected to reverse the order, so iteration must start at 9 while n
        // counts down to 0.
        intList = new SortedLinkedList<Integer>(true);
        List<Integer> randomizedList = shakeItBaby();
        for (Integer item : randomizedList)
        {
            intList.add(item);
        }
        Assert.assertEquals("descending list is wrong size:", randomizedList.size(), intList.size());
        int n = intList.size() - 1;
        for (Integer item : intList)
        {
            assertEquals("descending list element [" + n + "] is wrong:", NUMBERS[n--], item);
        }
    }

    @Test
    public void testAddAll()
    {
        List<Integer> randomizedList = shakeItBaby();
        intList.addAll(randomizedList);
        Assert.assertEquals("add all list is wrong size:", randomizedList.size(), intList.size());
        int n = 0;
        for (Integer item : intList)
        {
            assertEquals("add all list element [" + n + "] is wrong:", NUMBERS[n++], item);
        }
    }

    /**
     * Each of these four tests tries an insert at a chosen place, which could break the sort
     * order, and expects the list to refuse it.
     */
    @Test(expected = UnsupportedOperationException.class)
    public void testIndexedAdd()
    {
        intList.add(0, NUMBERS[0]);
    }

    @Test(expected = UnsupportedOperationException.class)
    public void testIndexedAddAll()
    {
        intList.addAll(0, Arrays.asList(NUMBERS));
    }

    @Test(expected = UnsupportedOperationException.class)
    public void testAddFirstT()
    {
        intList.addFirst(NUMBERS[0]);
    }

    @Test(expected = UnsupportedOperationException.class)
    public void testAddLastT()
    {
        intList.addLast(NUMBERS[0]);
    }

    @Test
    public void testComparator()
    {
        for (String s : STRINGS)
        {
            strList.add(s);
        }
        String[] strClone = STRINGS.clone();
        // Sorting a copy with the same comparator gives the expected sequence, for example "eighT"
        // before "FiVe" before "fOUr", which a case-sensitive order would not give.
        Arrays.sort(strClone, String.CASE_INSENSITIVE_ORDER);
        int ndx = 0;
        for (String s : strList)
        {
            assertEquals("Wrong string", strClone[ndx++], s);
        }
    }

    @Test
    public void testIndexOfDuplicate()
    {
        // The second equal item goes after the first, and indexOf must still give the first.
        intList.add(NUMBERS[1]);
        intList.add(NUMBERS[1]);
        assertEquals("indexOf did not give the first occurrence:", 0, intList.indexOf(NUMBERS[1]));
    }

    private List<Integer> shakeItBaby()
    {
        // Each pass draws a random element from the remaining ones; Math.random() is below 1, so
        // the index stays in 0 to size-1, and each number lands exactly once in the result.
        final ArrayList<Integer> orderedList = new ArrayList<Integer>(Arrays.asList(NUMBERS));
        final List<Integer> randomizedList = new ArrayList<Integer>(orderedList.size());
        while (orderedList.size() > 0)
        {
            int index = (int)(Math.random() * orderedList.size());
            Integer item = orderedList.remove(index);
            randomizedList.add(item);
        }
        return randomizedList;
    }
}
