package test.quest.adk.util;

import com.raldaro.adk.util.collection.BoundedListIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * Unit test for {@link BoundedListIterator}
 */
public class BoundedListIteratorTest extends MockBaseClass {
    /**
     * Test list.
     */
    protected List<Object> list;
    /** test list elements. Just anything. */
    protected Object[] elements = new Object[] {"Value1", "Value2", "Value3", "Value4", "Value5"};
    
    /** configure test */
    @Before
    public void setUp() { 
        list = new ArrayList<Object>();
        for(int i=0; i<elements.length; i++) {
            list.add(elements[i]);
        }
    }
    
    /** release */
    @After
    public void tearDown() {
        list.clear();
        list = null;
    }
    
    /**
     * Bounds are element values, not indexes, and both are inclusive. The elements must therefore
     * stay distinct. The iterator must yield exactly elements[startIdx..endIdx] and then report no
     * more.
     */
    private void testRange(int startIdx, int endIdx) {
        Iterator<Object> it = new BoundedListIterator<Object>(list.iterator(), elements[startIdx], elements[endIdx]);
        for(int i=startIdx; i<=endIdx; i++) {
            assertTrue(it.hasNext());
            assertEquals(elements[i], it.next());
        }
        assertFalse(it.hasNext());
    }
    
    /**
     * Tests retrieving a subset of the original list with start and end elements.
     */
    @Test
    public void test() {
        // Covers the whole list, an inner range, and single-element ranges at each end.
        testRange(0, 4); // just the same
        testRange(1, 3); // range
        testRange(0, 0); // one elem range
        testRange(4, 4); // one elem range
        testRange(0, 2); // end exclude
        testRange(2, 4); // start exclude
    }
}
