/*
 * Checks that StatisticString keeps its name and type and reports the text "<not set>" before any
 * value is set and again after clear. setValueObject, setValue and concat must each show through
 * both getters. Unlike its sibling tests, it does not extend MockBaseClass and calls Assert
 * directly.
 */
package test.quest.adk.util.stat;

import com.raldaro.adk.util.stat.StatisticString;

import org.junit.Assert;
import org.junit.Test;

public class StatisticStringTest
{

    /**
     * {@link StatisticString#StatisticString(String, String)}, {@link StatisticString#getName()} and
     * {@link StatisticString#getType()} and
     * {@link StatisticString#getValue()} {@link StatisticString#getValueObject()} {@link StatisticString#clear()}
     * {@link StatisticString#getValue()} and {@link StatisticString#getValueObject()}.
     *
     */
    @Test
    public final void testCreate()
    {
        StatisticString sString = new StatisticString("name", "myType");
        Assert.assertTrue("", sString.getName().equals("name"));
        Assert.assertTrue("", sString.getType().equals("myType"));
        // An unset value reads as the literal text "<not set>", so getValue returns a non-null
        // string here.
        Assert.assertTrue("default value is <not set>", sString.getValue().equals("<not set>"));
        Assert.assertTrue("default value is false", ((String)sString.getValueObject()).equals("<not set>"));
    }

    /**
     * Test method for {@link StatisticString#getValue()} and {@link StatisticString#getValueObject()}.
     */
    @Test
    public final void testGetValue()
    {
        StatisticString sString = new StatisticString("name", "myType");
        // setValueObject takes an Object, and the cast in the next check requires it to come back
        // as a String.
        sString.setValueObject("test");
        Assert.assertTrue("value is now 'test'", ((String)sString.getValueObject()).equals("test"));
        Assert.assertTrue("value is now 'test'", sString.getValue().equals("test"));

        sString.setValue("test2");
        Assert.assertTrue("value is now 'test2'", ((String)sString.getValueObject()).equals("test2"));
        Assert.assertTrue("value is now 'test2'", sString.getValue().equals("test2"));

        // concat appends to the current text, turning "test2" into "test2 test3"; the space comes
        // from the argument.
        sString.concat(" test3");
        Assert.assertTrue("value is now 'test2 test3'", ((String)sString.getValueObject()).equals("test2 test3"));
        Assert.assertTrue("value is now 'test2 test3'", sString.getValue().equals("test2 test3"));

        // clear restores the "<not set>" text rather than an empty string or null.
        sString.clear();
        Assert.assertTrue("default value is <not set>", sString.getValue().equals("<not set>"));
        Assert.assertTrue("default value is false", ((String)sString.getValueObject()).equals("<not set>"));
    }

}
