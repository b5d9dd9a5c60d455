/*
 * Tests Dimension: string values are trimmed, non-string values keep their boxed type, ids narrow
 * to int only when they fit, and extra values are stored by position, with later writes visible
 * through an array that was already returned.
 */
package test.quest.adk.data.store.ssr;

import com.raldaro.adk.ADKRuntimeException;
import com.raldaro.adk.data.store.ssr.Dimension;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class DimensionTest extends MockBaseClass {

    @Test
    public void testCreate() {
        
        Dimension dim1 = new Dimension(1, "test");
        Dimension dim2 = new Dimension(2, "test ");
        Dimension dim3 = new Dimension(3, " test");
        
        // Each of the three strings trims to "test", so padding on either side is expected to be
        // stripped.
        assertTrue(dim1.getValue().equals("test"));
        assertTrue(dim2.getValue().equals("test"));
        assertTrue(dim3.getValue().equals("test"));
        
        assertEquals("should be same", 1L, dim1.getId());
        assertEquals("should be same", 2L, dim2.getId());
        assertEquals("should be same", 3L, dim3.getId());
        
        // Non-string values come back unchanged: Integer 1 stays an Integer and 100L stays a Long,
        // because assertEquals compares the boxed objects.
        Dimension dim4 = new Dimension(1, 1);
        assertEquals("should be same", 1, dim4.getValue());
        
        dim4 = new Dimension(1, 100L);
        assertEquals("should be same", 100L, dim4.getValue());
        
        assertNotNull("should not be null", dim1.getExtraValues());
        assertEquals("should not empty", 0, dim1.getExtraValues().length);
        
        dim1 = new Dimension(99L, "test");
        // 0x80000000L is 2147483648, one above Integer.MAX_VALUE.
        dim2 = new Dimension(0x80000000L, "test ");
        assertEquals("should be the same", 99, dim1.getIdAsInt());
        
        boolean failed = false;
        try {
            dim2.getIdAsInt(); // will be 0x80000000 which is a min -ve (2^31)
        }
        catch (ADKRuntimeException e) {
            failed = true;
        }
        assertTrue("should have failed", failed);
    }
    
    @Test
    public void testExtraValues() {
 
        Dimension dim1 = new Dimension(1, "test", 11L, 22L, 33L);
        Object[] extraValues = dim1.getExtraValues();
        assertEquals("should be the same", 3, extraValues.length);
        assertEquals("should be the same", 11L, extraValues[0]);
        assertEquals("should be the same", 22L, extraValues[1]);
        assertEquals("should be the same", 33L, extraValues[2]);

        boolean failed = false;
        try {
            // Three extras give indexes 0 to 2, so index 4 is expected to throw; any Exception
            // type counts.
            dim1.setExtraValue(4, 44L); 
        }
        catch (Exception e) {
            failed = true;
        }
        assertTrue("should have failed", failed);
        
        dim1.setExtraValue(0, 111L); 
        dim1.setExtraValue(1, 222L); 
        dim1.setExtraValue(2, 333L); 
        // These read the array fetched before the writes, so the test needs getExtraValues to
        // return the stored array and not a copy.
        assertEquals("should be the same", 111L, extraValues[0]);
        assertEquals("should be the same", 222L, extraValues[1]);
        assertEquals("should be the same", 333L, extraValues[2]);
    }
}
