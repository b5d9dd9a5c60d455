/*
 * Checks that ReverseIterator walks a list from its last element to its first, and that an
 * iterator over an empty list reports no elements at all.
 */
package test.quest.adk.util.collection;

import com.raldaro.adk.util.collection.ReverseIterator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class ReverseIteratorTest extends MockBaseClass {

    @Test
    public void test() {
        List<String> emptyList = new ArrayList<String>();
        ReverseIterator<String> reverseIterator = new ReverseIterator<String>(emptyList);
        assertFalse("Expected hasNext() to return false", reverseIterator.hasNext());
        List<String> fullList = new ArrayList<String>();
        fullList.add("apple");
        fullList.add("banana");
        fullList.add("kiwifruit");
        // A three-element list must come back as kiwifruit, banana, apple, with hasNext() true
        // before each call to next().
        reverseIterator = new ReverseIterator<String>(fullList);
        assertTrue("Expected hasNext() to return true", reverseIterator.hasNext());
        assertEquals("Wrong item:", "kiwifruit", reverseIterator.next());
        assertTrue("Expected hasNext() to return true", reverseIterator.hasNext());
        assertEquals("Wrong item:", "banana", reverseIterator.next());
        assertTrue("Expected hasNext() to return true", reverseIterator.hasNext());
        assertEquals("Wrong item:", "apple", reverseIterator.next());
        // Once the first element has been returned, the iterator is exhausted.
        assertFalse("Expected hasNext() to return false", reverseIterator.hasNext());
    }
}
