/*
 * Checks that StatisticDouble keeps its name and type and starts at 0.0. It also checks that
 * setValueObject, setValue and clear each change the value seen through both the primitive getter
 * and the object getter.
 */
package test.quest.adk.util.stat;

import com.raldaro.adk.util.stat.StatisticDouble;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class StatisticDoubleTest extends MockBaseClass
{

    /**
     * {@link StatisticDouble#StatisticDouble(String, String)}, {@link StatisticDouble#getName()} and
     * {@link StatisticDouble#getType()} and
     * {@link StatisticDouble#getValue()} {@link StatisticDouble#getValueObject()} {@link StatisticDouble#clear()}
     * {@link StatisticDouble#getValue()} and {@link StatisticDouble#getValueObject()}.
     *
     */
    @Test
    public final void testCreate()
    {
        StatisticDouble sDouble = new StatisticDouble("name", "myType");
        assertTrue("", sDouble.getName().equals("name"));
        assertTrue("", sDouble.getType().equals("myType"));
        // A delta of 0.0 demands an exact match with zero.
        assertEquals("default value is false", 0.0, sDouble.getValue(), 0.0);
        // getValueObject must return a Double, since the cast throws ClassCastException for any
        // other type.
        assertTrue("default value is false", ((Double)sDouble.getValueObject()).doubleValue() == 0.0);
    }

    /**
     * Test method for {@link StatisticDouble#getValue()} and {@link StatisticDouble#getValueObject()}.
     */
    @Test
    public final void testGetValue()
    {
        StatisticDouble sDouble = new StatisticDouble("name", "myType");
        // 10D is autoboxed to Double before it reaches setValueObject.
        sDouble.setValueObject(10D);
        assertTrue("value is now 10", ((Double)sDouble.getValueObject()).doubleValue() == 10.0);
        assertTrue("value is now 10", sDouble.getValue() == 10D);

        // setValue takes the primitive directly, and the object view must follow it.
        sDouble.setValue(20.0);
        assertTrue("value is now 20", ((Double)sDouble.getValueObject()).doubleValue() == 20.0);
        assertTrue("value is now 20", sDouble.getValue() == 20D);

        // clear brings the value back to 0.0 rather than leaving it at 20.0.
        sDouble.clear();
        assertEquals("default value is false", 0.0, sDouble.getValue(), 0.0);
        assertTrue("default value is false", ((Double)sDouble.getValueObject()).doubleValue() == 0.0);
    }

}
