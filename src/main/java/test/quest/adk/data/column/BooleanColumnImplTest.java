/*
 * Unit tests for the boolean column type. They check how one column answers as long, double,
 * boolean, string, XML string and boxed value, and what each constructor sets as name, size and
 * timestamp. They also check that a column survives a store-and-read round trip. Each test works
 * on the inherited column field: setup fills it with three values, and constructor tests replace
 * it before asserting, so checkValues and the base-class round trip see the column the test built
 * last. The mutable basis column gives the copying constructors a five-value source with a known
 * name and timestamp.
 */
package test.quest.adk.data.column;

import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.BooleanColumnImpl;
import com.raldaro.adk.data.column.MutableColumnImpl;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

public class BooleanColumnImplTest extends ColumnTstBase
{
    /**
     * Source column for the copying constructors: named "basis", timestamp 6666, holding false,
     * false, false, true, false, so every copy is expected to report size 5 with only index 3
     * true.
     */
    private MutableColumnImpl basis;
    
    @Override
    public DataType getDataType() {
        return DataType.BOOLEAN;
    }

    @Before
    public void setup() {
        // Three stored values at indexes 0 to 2; the getter tests also read index 3, one past the
        // end, and expect 0, 0.0, false, null and isNull there.
        column = new BooleanColumnImpl("name", 8000, new boolean[]{true, false, true});
        basis = new MutableColumnImpl("basis", DataType.BOOLEAN, -1);
        // 6666 is also the timestamp passed in testBooleanColumnImplColumn, so that test alone
        // cannot tell whether the copy's timestamp comes from the argument or from basis;
        // testBooleanColumnImplColumnLong with 707 settles it.
        basis.setTimeStamp(6666);
        basis.addValue(Boolean.FALSE);
        basis.addValue(Boolean.FALSE);
        basis.addValue(Boolean.FALSE);
        basis.addValue(Boolean.TRUE);
        basis.addValue(Boolean.FALSE);
    }

    @Test
    public final void testGetDataType() {
        assertEquals("Wrong column type", DataType.BOOLEAN, column.getDataType());
    }

    @Test
    public final void testGetLongValue() {
        // true maps to 1 and false to 0; index 3 lies past the three stored values and is expected
        // to read as 0.
        assertEquals("Wrong column value", 1, column.getLongValue(0));
        assertEquals("Wrong column value", 0, column.getLongValue(1));
        assertEquals("Wrong column value", 1, column.getLongValue(2));
        assertEquals("Wrong column value", 0, column.getLongValue(3));
    }

    @Test
    public final void testGetDoubleValue() {
        // Same 1/0 mapping as the long getter, compared within a tolerance of 0.001.
        assertEquals("Wrong column value", 1, column.getDoubleValue(0), .001);
        assertEquals("Wrong column value", 0, column.getDoubleValue(1), .001);
        assertEquals("Wrong column value", 1, column.getDoubleValue(2), .001);
        assertEquals("Wrong column value", 0, column.getDoubleValue(3), .001);
    }

    @Test
    public final void testGetBooleanValue() {
        // Index 3 is expected to read false as a boolean, even though the string getters report
        // null there.
        checkValues(true, false, true, false);
    }
    
    /**
     * Asserts getBooleanValue for indexes 0 to values.length - 1 only, one check per argument;
     * rows beyond the arguments, such as a null row, need their own isNull check.
     */
    private void checkValues(boolean ... values) {
        for(int vi = 0; vi < values.length; vi++) {
            if(values[vi]) {
                assertTrue("Wrong column value in column " + vi, 
                            column.getBooleanValue(vi));
            }
            else {
                assertFalse("Wrong column value in column " + vi, 
                             column.getBooleanValue(vi));
            }
        }
    }

    @Test
    public final void testGetStringValue() {
        assertEquals("Wrong column value", "true", column.getStringValue(0));
        assertEquals("Wrong column value", "false", column.getStringValue(1));
        assertEquals("Wrong column value", "true", column.getStringValue(2));
        // Past the stored values the string form is null rather than "false", unlike the boolean
        // getter.
        assertEquals("Wrong column value", null, column.getStringValue(3));
    }

    @Test
    public final void testGetXMLCompatibleStringValue() {
        // Boolean text needs no escaping, so the XML form is expected to match getStringValue,
        // including null at index 3.
        assertEquals("Wrong column value", "true",
                     column.getXMLCompatibleStringValue(0));
        assertEquals("Wrong column value", "false",
                     column.getXMLCompatibleStringValue(1));
        assertEquals("Wrong column value", "true",
                     column.getXMLCompatibleStringValue(2));
        assertEquals("Wrong column value", null,
                     column.getXMLCompatibleStringValue(3));
    }

    @Test
    public final void testWriteAndReadRow() throws IOException {

        // First round trip uses the three-value column built in setup.
        writeAndReadColumn();
        // Calling this test method replaces column with its four-value column whose last entry is
        // null, so the next round trip also carries a null row.
        testBooleanColumnImplStringLongObjectArray();
        
        Column columnRead = writeAndReadColumn();

        // Index 3 must be null both in the column written and in the one read back, so the stored
        // form keeps null distinct from false.
        assertTrue("isNull should be true ", column.isNull(3));
        assertTrue("isNull should be true ", columnRead.isNull(3));
    }

    @Test
    public final void testBooleanColumnImpl() {
        // The no-argument constructor is expected to give no name, size 0 and timestamp -1.
        column = new BooleanColumnImpl();
        assertEquals("Wrong column type", DataType.BOOLEAN,
                     column.getDataType());
        assertNull("Wrong column name", column.getName());
        assertEquals("Wrong column size", 0, column.size());
        assertEquals("Wrong column timestamp", -1, column.getTimeStamp());
    }

    @Test
    public final void testBooleanColumnImplColumn() {
        // Without a name argument the copy takes the basis name "basis"; size and values come from
        // basis.
        column = new BooleanColumnImpl(basis, 6666);
        assertEquals("Wrong column type", DataType.BOOLEAN,
                     column.getDataType());
        assertEquals("Wrong column name", "basis", column.getName());
        assertEquals("Wrong column size", 5, column.size());
        assertEquals("Wrong column timestamp", 6666, column.getTimeStamp());
        checkValues(false, false, false, true, false);
    }

    @Test
    public final void testBooleanColumnImplColumnIdentifier() {
        // With a name argument the copy is renamed, while size and values still come from basis.
        column = new BooleanColumnImpl(basis, "column", 6666);
        assertEquals("Wrong column type", DataType.BOOLEAN, column.getDataType());
        assertEquals("Wrong column name", "column", column.getName());
        assertEquals("Wrong column size", 5, column.size());
        assertEquals("Wrong column timestamp", 6666, column.getTimeStamp());
        checkValues(false, false, false, true, false);
    }

    @Test
    public final void testBooleanColumnImplColumnLong() {
        // 707 differs from the basis timestamp 6666, showing that the argument, not the source
        // column, sets the copy's timestamp.
        column = new BooleanColumnImpl(basis, 707);
        assertEquals("Wrong column type", DataType.BOOLEAN, column.getDataType());
        assertEquals("Wrong column name", "basis", column.getName());
        assertEquals("Wrong column size", 5, column.size());
        assertEquals("Wrong column timestamp", 707, column.getTimeStamp());
        checkValues(false, false, false, true, false);
    }

    @Test
    public final void testBooleanColumnImplColumnIdentifierLong() {
        column = new BooleanColumnImpl(basis, "column", 1234546);
        assertEquals("Wrong column type", DataType.BOOLEAN, column.getDataType());
        assertEquals("Wrong column name", "column", column.getName());
        assertEquals("Wrong column size", 5, column.size());
        assertEquals("Wrong column timestamp", 1234546, column.getTimeStamp());
        checkValues(false, false, false, true, false);
    }

    @Test
    public final void testBooleanColumnImplColumnStringLong() {
        column = new BooleanColumnImpl(basis, "sheep", 321);
        assertEquals("Wrong column type", DataType.BOOLEAN, column.getDataType());
        assertEquals("Wrong column name", "sheep", column.getName());
        assertEquals("Wrong column size", 5, column.size());
        assertEquals("Wrong column timestamp", 321, column.getTimeStamp());
        checkValues(false, false, false, true, false);
    }

    @Test
    public final void testBooleanColumnImplStringLongObject() {
        // A single Boolean value gives a one-row column.
        column = new BooleanColumnImpl("glass", 44444, Boolean.TRUE);
        assertEquals("Wrong column type", DataType.BOOLEAN,
                     column.getDataType());
        assertEquals("Wrong column name", "glass", column.getName());
        assertEquals("Wrong column size", 1, column.size());
        assertEquals("Wrong column timestamp", 44444, column.getTimeStamp());
        checkValues(true);
    }

    @Test
    public final void testBooleanColumnImplStringLongBoolean() {
        column = new BooleanColumnImpl("fish", 5, Boolean.FALSE);
        assertEquals("Wrong column type", DataType.BOOLEAN,
                     column.getDataType());
        assertEquals("Wrong column name", "fish", column.getName());
        assertEquals("Wrong column size", 1, column.size());
        assertEquals("Wrong column timestamp", 5, column.getTimeStamp());
        checkValues(false);
    }

    @Test
    public final void testBooleanColumnImplStringLong() {
        // The cast selects the single-Object constructor, since a bare null would also match the
        // array-parameter constructors; a null value still yields one row, which isNull reports.
        column = new BooleanColumnImpl("data", 10000, (Object)null);
        assertEquals("Wrong column type", DataType.BOOLEAN, column.getDataType());
        assertEquals("Wrong column name", "data", column.getName());
        assertEquals("Wrong column size", 1, column.size());
        assertEquals("Wrong column timestamp", 10000, column.getTimeStamp());
        assertTrue("isNull should be true ", column.isNull(0));
    }

    @Test
    public final void testBooleanColumnImplStringLongObjectArray() {
        // The Object array mixes Boolean values and null; the size counts the null row, so it is
        // 4.
        column = new BooleanColumnImpl("boris", 9000, new Object[]{Boolean.TRUE,
                                                      Boolean.TRUE,
                                                      Boolean.FALSE, null});
        assertEquals("Wrong column type", DataType.BOOLEAN, column.getDataType());
        assertEquals("Wrong column name", "boris", column.getName());
        assertEquals("Wrong column size", 4, column.size());
        assertEquals("Wrong column timestamp", 9000, column.getTimeStamp());
        // Only the three non-null rows are checked as booleans; index 3 is checked with isNull
        // instead.
        checkValues(true, true, false);
        assertTrue("isNull should be true ", column.isNull(3));
    }

    @Test
    public final void testBooleanColumnImplStringLongBooleanArray() {
        column = new BooleanColumnImpl("doris", 19000, new boolean[]{true, true});
        assertEquals("Wrong column type", DataType.BOOLEAN, column.getDataType());
        assertEquals("Wrong column name", "doris", column.getName());
        assertEquals("Wrong column size", 2, column.size());
        assertEquals("Wrong column timestamp", 19000, column.getTimeStamp());
        checkValues(true, true);
    }

    @Test
    public final void testBooleanColumnImplStringLongBooleanArrayBitSet() {
        column = new BooleanColumnImpl("morris", 737, new boolean[]{true,
                                                         true, false,
                                                         false});
        assertEquals("Wrong column type", DataType.BOOLEAN, column.getDataType());
        assertEquals("Wrong column name", "morris", column.getName());
        assertEquals("Wrong column size", 4, column.size());
        assertEquals("Wrong column timestamp", 737, column.getTimeStamp());
        checkValues(true, true, false, false);
    }

    @Test
    public final void testGetValue() {
        // getValue is expected to box each stored boolean as Boolean.TRUE or Boolean.FALSE, which
        // assertEquals compares with equals.
        column = new BooleanColumnImpl("goose", 8888888, 
                                  new boolean[]{false, true, false, false, true});
        
        assertEquals("Wrong column size", 5, column.size());
        
        assertEquals("Wrong column value", Boolean.FALSE, column.getValue(0));
        assertEquals("Wrong column value", Boolean.TRUE, column.getValue(1));
        assertEquals("Wrong column value", Boolean.FALSE, column.getValue(2));
        assertEquals("Wrong column value", Boolean.FALSE, column.getValue(3));
        assertEquals("Wrong column value", Boolean.TRUE, column.getValue(4));
        
    }

}
