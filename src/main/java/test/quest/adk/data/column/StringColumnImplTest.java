/*
 * Checks StringColumnImpl's constructors against ColumnTstBase: setup builds a seven-value STRING
 * MutableColumnImpl basis with equal but separate "two" instances and a null, and the copying
 * constructors must reproduce it value for value while taking name and timestamp from the basis
 * unless given. Each test stores the new column in the inherited column field so the base helpers
 * act on it. testWriteAndReadRow chains constructor tests with serialization round trips of
 * whichever column each one left in column.
 */
package test.quest.adk.data.column;

import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.MutableColumnImpl;
import com.raldaro.adk.data.column.StringColumnImpl;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

@SuppressWarnings({"PMD.AvoidDuplicateLiterals","PMD.UseConcurrentHashMap","PMD.SignatureDeclareThrowsException","PMD.JUnitTestsShouldIncludeAssert","PMD.AvoidAccessibilityAlteration"})
public class StringColumnImplTest extends ColumnTstBase
{

    // Column built by the current test; checkValues reads it, so it must be set first.
    private Column objectColumnImpl;
    // Rebuilt before every test so each constructor copies a fresh seven-value column.
    private Column basis;

    @Override
    public DataType getDataType()
    {
        return DataType.STRING;
    }

    @Before
    public void setup()
    {
        basis = new MutableColumnImpl("x", DataType.STRING, -1L);
        // new String makes the three "two" values equal but distinct objects, so the copies are
        // checked by equality, not identity.
        basis.addValue(new String("two"));
        basis.addValue("three");
        basis.addValue("four");
        basis.addValue(new String("two"));
        basis.addValue(new String("two"));
        // A null in the middle checks that copying keeps null entries at their position.
        basis.addValue(null);
        basis.addValue("one");
        // verify assumptions
        assertFalse("Strings should not have same identity hash code", System.identityHashCode(basis.getValue(0)) == System.identityHashCode(basis.getValue(3)));
    }

    @Test
    public final void testGetValuesString()
    {}

    @Test
    public final void testObjectColumnImplColumn()
    {
        objectColumnImpl = new StringColumnImpl(basis);
        // column is the base-class field the shared helpers act on.
        column = objectColumnImpl;
        assertEquals("Wrong column name", "x", objectColumnImpl.getName());
        // The single-argument copy keeps the basis timestamp of -1.
        assertEquals("Wrong timestamp", -1L, objectColumnImpl.getTimeStamp());
        checkValues();
    }

    private void checkValues()
    {
        // Seven values in basis order, the duplicates and the null at 5 included.
        assertEquals("Wrong column size",  7, objectColumnImpl.size());
        assertEquals("Wrong column value @ 0", "two", objectColumnImpl.getValue(0));
        assertEquals("Wrong column value @ 1", "three",  objectColumnImpl.getValue(1));
        assertEquals("Wrong column value @ 2", "four",  objectColumnImpl.getValue(2));
        assertEquals("Wrong column value @ 3", "two",  objectColumnImpl.getValue(3));
        assertEquals("Wrong column value @ 4", "two",  objectColumnImpl.getValue(4));
        assertNull("Wrong column value @ 5", objectColumnImpl.getValue(5));
        assertEquals("Wrong column value @ 6", "one",  objectColumnImpl.getValue(6));
    }

    @Test
    public final void testObjectColumnImplColumnLong()
    {
        objectColumnImpl = new StringColumnImpl(basis, 6000L);
        column = objectColumnImpl;
        assertEquals("Wrong column name", "x", objectColumnImpl.getName());
        assertEquals("Wrong timestamp", 6000L, objectColumnImpl.getTimeStamp());
        checkValues();
    }

    @Test
    public final void testObjectColumnImplColumnStringLong()
    {
        objectColumnImpl = new StringColumnImpl(basis, "other", 54321L);
        column = objectColumnImpl;
        assertEquals("Wrong column name", "other", objectColumnImpl.getName());
        assertEquals("Wrong timestamp", 54321L, objectColumnImpl.getTimeStamp());
        checkValues();
    }

    @Test
    public final void testObjectColumnImplStringLong()
    {
        // Name and timestamp only, so the column starts empty.
        objectColumnImpl = new StringColumnImpl("empty", 44L);
        column = objectColumnImpl;
        assertEquals("Wrong column name", "empty", objectColumnImpl.getName());
        assertEquals("Wrong timestamp", 44L, objectColumnImpl.getTimeStamp());
        assertEquals("Wrong column size",  0, objectColumnImpl.size());
    }

    @Test
    public final void testObjectColumnImplStringLongObject()
    {
        // A single value gives a one-element column.
        objectColumnImpl = new StringColumnImpl("east", 5555L, "richly");
        column = objectColumnImpl;
        assertEquals("Wrong column name", "east", objectColumnImpl.getName());
        assertEquals("Wrong timestamp", 5555L, objectColumnImpl.getTimeStamp());
        assertEquals("Wrong column size", 1, objectColumnImpl.size());
        assertEquals("Wrong column value", "richly", objectColumnImpl.getValue(0));
    }

    @Test
    public final void testObjectColumnImplStringLongObjectArray()
    {
        // Nulls in the array, the last element included, are kept, so size stays 4.
        objectColumnImpl = new StringColumnImpl("moon", 666L, new String[] {"boot", null, "foot", null});
        column = objectColumnImpl;
        assertEquals("Wrong column name", "moon", objectColumnImpl.getName());
        assertEquals("Wrong timestamp", 666L, objectColumnImpl.getTimeStamp());
        assertEquals("Wrong column size",  4, objectColumnImpl.size());
        assertEquals("Wrong column value", "boot", objectColumnImpl.getValue(0));
        assertEquals("Wrong column value", null, objectColumnImpl.getValue(1));
        assertEquals("Wrong column value", "foot", objectColumnImpl.getValue(2));
        assertEquals("Wrong column value", null, objectColumnImpl.getValue(3));
    }

    @Test
    public final void testWriteAndReadRow() throws IOException
    {
        // Builds the basis copy, which sets column, then round-trips it twice in a row; the
        // returned columns are discarded.
        testObjectColumnImplColumn();
        writeAndReadColumn();
        writeAndReadColumn();
        // Switches column to the array-built column with its trailing null before one more round
        // trip.
        testObjectColumnImplStringLongObjectArray();
        writeAndReadColumn();
    }
}
