/*
 * Checks that StatisticTimestamp holds a time both as a formatted string (getValueObject) and as a
 * long (getValue), and that setting either form updates the other. TimeUtils.fromDateTimeString
 * supplies the expected long for each string.
 */
package test.quest.adk.util.stat;

import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.stat.StatisticTimestamp;

import java.util.Date;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class StatisticTimestampTest extends MockBaseClass
{

    /**
     * Written in the layout TimeUtils.fromDateTimeString reads; getValueObject must return this
     * exact text, so the statistic formats times in the same layout.
     */
    private static final String DATE_TIME_1 = "01/01/99 10:10:10.100";
    private static final String DATE_TIME_2 = "02/02/22 20:20:20.200";

    /**
     * {@link StatisticTimestamp#StatisticTimestamp(String, String)}, {@link StatisticTimestamp#getName()} and
     * {@link StatisticTimestamp#getType()} and
     * {@link StatisticTimestamp#getValue()} {@link StatisticTimestamp#getValueObject()}
     * {@link StatisticTimestamp#clear()}
     * {@link StatisticTimestamp#getValue()} and {@link StatisticTimestamp#getValueObject()}.
     *
     */
    @Test
    public final void testCreate()
    {
        StatisticTimestamp sLong = new StatisticTimestamp("name", "myType");
        assertTrue("", sLong.getName().equals("name"));
        assertTrue("", sLong.getType().equals("myType"));
        // Unlike the numeric statistics, an unset timestamp has a null object while getValue reads
        // 0.
        assertNull("default value object is null", sLong.getValueObject());
        assertTrue("default value is 0", sLong.getValue() == 0L);
    }

    /**
     * Test method for {@link StatisticTimestamp#getValue()} and {@link StatisticTimestamp#getValueObject()}.
     */
    @Test
    public final void testGetValue()
    {
        StatisticTimestamp sLong = new StatisticTimestamp("name", "myType");
        sLong.setValueObject(DATE_TIME_1);
        assertTrue("value is now " + DATE_TIME_1, sLong.getValueObject().equals(DATE_TIME_1));
        // Wrapping in a Date and calling getTime yields the same millisecond count, so this
        // compares the parsed string directly with getValue.
        assertTrue("value is now " + DATE_TIME_1, sLong.getValue() == new Date(TimeUtils.fromDateTimeString(DATE_TIME_1)).getTime());

        sLong.setValue(new Date(TimeUtils.fromDateTimeString(DATE_TIME_2)).getTime());
        // Setting the long must render back to exactly DATE_TIME_2, so formatting and parsing must
        // round-trip, milliseconds included.
        assertTrue("value is now " + DATE_TIME_2, sLong.getValueObject().equals(DATE_TIME_2));
        assertTrue("value is now " + DATE_TIME_2, sLong.getValue() == new Date(TimeUtils.fromDateTimeString(DATE_TIME_2)).getTime());

        sLong.clear();
        assertNull("default value object is null", sLong.getValueObject());
        assertTrue("default value is 0", sLong.getValue() == 0L);
    }

}
