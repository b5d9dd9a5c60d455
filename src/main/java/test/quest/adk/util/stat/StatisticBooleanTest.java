/*
 * Checks that StatisticBoolean keeps the given name, uses the type "default" when none is given,
 * starts false, and returns to false after clear.
 */
package test.quest.adk.util.stat;

import com.raldaro.adk.util.stat.StatisticBoolean;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class StatisticBooleanTest extends MockBaseClass
{

    /**
     * {@link StatisticBoolean#StatisticBoolean(String)}, {@link StatisticBoolean#StatisticBoolean(String, String)},
     * {@link StatisticBoolean#getName()} and {@link StatisticBoolean#getType()} and
     * {@link StatisticBoolean#getValue()} {@link StatisticBoolean#getValueObject()} {@link StatisticBoolean#clear()}
     * {@link StatisticBoolean#getValue()} and {@link StatisticBoolean#getValueObject()}.
     *
     */
    @Test
    public final void testCreate()
    {
        // The one-argument constructor supplies the type "default".
        StatisticBoolean sb = new StatisticBoolean("name");
        assertTrue("", sb.getName().equals("name"));
        assertTrue("", sb.getType().equals("default"));
        assertFalse("default value is false", sb.getValue());
        // The boxed form from getValueObject must equal the primitive from getValue.
        assertEquals("default value is false", sb.getValueObject(), Boolean.valueOf(false));

        sb = new StatisticBoolean("name", "myType");
        assertTrue("", sb.getName().equals("name"));
        assertTrue("", sb.getType().equals("myType"));
        assertFalse("default value is false", sb.getValue());
        assertEquals("default value is false", sb.getValueObject(), Boolean.valueOf(false));
    }


    /**
     * Test method for {@link StatisticBoolean#getValue()} and {@link StatisticBoolean#getValueObject()}.
     */
    @Test
    public final void testGetValue()
    {
        StatisticBoolean sb = new StatisticBoolean("name");
        // The primitive true is autoboxed to a Boolean for setValueObject, and both getters must
        // then report true.
        sb.setValueObject(true);

        assertEquals("value is now true", Boolean.valueOf(true), sb.getValueObject());
        assertTrue("value is now true", sb.getValue());

        // clear resets to the starting value false; getValue returns a primitive, so the reset
        // state cannot read as null.
        sb.clear();
        assertFalse("value is now false", sb.getValue());
    }

}
