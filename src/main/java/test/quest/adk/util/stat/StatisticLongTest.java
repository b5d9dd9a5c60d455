/*
 * Checks StatisticLong the way the double statistic is checked: name and type kept, and a value
 * that starts at 0. Changes from setValueObject, setValue and clear must show through both
 * getValue and getValueObject.
 */
package test.quest.adk.util.stat;

import com.raldaro.adk.util.stat.StatisticLong;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class StatisticLongTest extends MockBaseClass
{

    /**
     * {@link StatisticLong#StatisticLong(String, String)}, {@link StatisticLong#getName()} and
     * {@link StatisticLong#getType()} and
     * {@link StatisticLong#getValue()} {@link StatisticLong#getValueObject()} {@link StatisticLong#clear()}
     * {@link StatisticLong#getValue()} and {@link StatisticLong#getValueObject()}.
     *
     */
    @Test
    public final void testCreate()
    {
        StatisticLong sLong = new StatisticLong("name", "myType");
        assertTrue("", sLong.getName().equals("name"));
        assertTrue("", sLong.getType().equals("myType"));
        // The long from getValue is widened to double so it can be compared with 0.0 at zero
        // tolerance.
        assertEquals("default value is false", 0.0, sLong.getValue(), 0.0);
        // The cast requires getValueObject to return a Long.
        assertTrue("default value is false", ((Long)sLong.getValueObject()).longValue() == 0L);
    }

    /**
     * Test method for {@link StatisticLong#getValue()} and {@link StatisticLong#getValueObject()}.
     */
    @Test
    public final void testGetValue()
    {
        StatisticLong sLong = new StatisticLong("name", "myType");
        // 10L is autoboxed to Long for setValueObject.
        sLong.setValueObject(10L);
        assertTrue("value is now 10", ((Long)sLong.getValueObject()).longValue() == 10L);
        assertTrue("value is now 10", sLong.getValue() == 10L);

        // A primitive passed to setValue must also show through the boxed getter.
        sLong.setValue(20L);
        assertTrue("value is now 20", ((Long)sLong.getValueObject()).longValue() == 20L);
        assertTrue("value is now 20", sLong.getValue() == 20L);

        // After clear both views read 0 again.
        sLong.clear();
        assertEquals("default value is false", 0.0, sLong.getValue(), 0.0);
        assertTrue("default value is false", ((Long)sLong.getValueObject()).longValue() == 0L);
    }

}
