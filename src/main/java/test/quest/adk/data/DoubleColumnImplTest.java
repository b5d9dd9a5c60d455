/*
 * Checks that DoubleColumnImpl returns its stored doubles unchanged and converts them to long only
 * when they fit.
 */
package test.quest.adk.data;

import com.raldaro.adk.data.column.DoubleColumnImpl;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class DoubleColumnImplTest extends MockBaseClass {

    @Test
    public void testColumn() {
        final DoubleColumnImpl dci = new DoubleColumnImpl("x", System.currentTimeMillis(), new double[] { 3.33E300, -2.2E299, 307, -20123 });
        assertEquals("wrong value", Double.valueOf(3.33E300), Double.valueOf(dci.getDoubleValue(0)));
        assertEquals("wrong value", Double.valueOf(-2.2E299), Double.valueOf(dci.getDoubleValue(1)));
        // 3.33E300 and -2.2E299 lie far outside the long range of about ±9.2E18, so getLongValue
        // is expected to throw.
        try {
            dci.getLongValue(0);
            fail("Converting double value 3.33e300 to a long should throw an exception");
        } catch (Exception x) {
            // OK
        }
        try {
            dci.getLongValue(1);
            fail("Converting double value -2.2e299 to a long should throw an exception");
        } catch (Exception x) {
            // OK
        }
        // Whole values inside the long range convert exactly.
        assertEquals("wrong value", 307, dci.getLongValue(2));
        assertEquals("wrong value", -20123, dci.getLongValue(3));
    }
}
