package test.quest.adk.data.column;

import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.LongColumnImpl;
import com.raldaro.adk.data.column.MutableColumnImpl;

import java.io.IOException;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

public class MutableColumnImplTest extends ColumnTstBase
{
    
    @Before
    public final void before() {
        column = new MutableColumnImpl("name", DataType.getDefault(), -1);
    }
    
    @Override
    public DataType getDataType() {
        return DataType.getDefault();
    }

    @Test
    public final void testGetXMLCompatibleStringValue() {
        putStrings();
        
        assertEquals("Wrong value returned by getXMLCompatibleStringValue()",
                     "&lt;tag&gt;", column.getXMLCompatibleStringValue(0));
        assertEquals("Wrong value returned by getXMLCompatibleStringValue()",
                     null, column.getXMLCompatibleStringValue(1));
        assertEquals("Wrong value returned by getXMLCompatibleStringValue()",
                     "Nothing to change; hey", column.getXMLCompatibleStringValue(2));
        
        putDoubles();
        
        assertEquals("Wrong value returned by getXMLCompatibleStringValue()",
                     "-606.777", column.getXMLCompatibleStringValue(0));
        assertEquals("Wrong value returned by getXMLCompatibleStringValue()",
                     "33.0", column.getXMLCompatibleStringValue(1));
        assertEquals("Wrong value returned by getXMLCompatibleStringValue()",
                     "90909.7703", column.getXMLCompatibleStringValue(2));
        
        putBooleans();
        
        assertEquals("Wrong value returned by getXMLCompatibleStringValue()",
                     "true", column.getXMLCompatibleStringValue(0));
        assertEquals("Wrong value returned by getXMLCompatibleStringValue()",
                     "false", column.getXMLCompatibleStringValue(1));
        assertEquals("Wrong value returned by getXMLCompatibleStringValue()",
                     null, column.getXMLCompatibleStringValue(2));
        
        Date now = new Date();
        
        putDates(now);
        
        assertEquals("Wrong value returned by getXMLCompatibleStringValue()",
                     Long.toString(now.getTime()), column.getXMLCompatibleStringValue(0));
        assertEquals("Wrong value returned by getXMLCompatibleStringValue()",
                     Long.toString(0), column.getXMLCompatibleStringValue(1));
        assertEquals("Wrong value returned by getXMLCompatibleStringValue()",
                     null, column.getXMLCompatibleStringValue(2));
        
        putLongs();
        
        assertEquals("Wrong value returned by getXMLCompatibleStringValue()",
                     "888888888888", column.getXMLCompatibleStringValue(0));
        assertEquals("Wrong value returned by getXMLCompatibleStringValue()",
                     Long.toString(Long.MIN_VALUE), column.getXMLCompatibleStringValue(1));
        assertEquals("Wrong value returned by getXMLCompatibleStringValue()",
                     null, column.getXMLCompatibleStringValue(2));
        
        putI18NCompressedStrings();
        
        assertEquals("Wrong value returned by getXMLCompatibleStringValue()",
                     "Some text", column.getXMLCompatibleStringValue(0));
        assertEquals("Wrong value returned by getXMLCompatibleStringValue()",
                     "Don&apos;t know what&amp;", column.getXMLCompatibleStringValue(1));
        assertEquals("Wrong value returned by getXMLCompatibleStringValue()",
                     null, column.getXMLCompatibleStringValue(2));
        
        
        putI18NStrings();
        
        assertEquals("Wrong value returned by getXMLCompatibleStringValue()",
                     "Some more text", column.getXMLCompatibleStringValue(0));
        assertEquals("Wrong value returned by getXMLCompatibleStringValue()",
                     "&quot;&#x9;&quot;", column.getXMLCompatibleStringValue(1));
        assertEquals("Wrong value returned by getXMLCompatibleStringValue()",
                     null, column.getXMLCompatibleStringValue(2));
    }

    private MutableColumnImplTest putI18NStrings() {
        column = new MutableColumnImpl(DataType.I18N_STRING);
        column.addValue("Some more text");
        column.addValue("\"\u0009\"");
        return this;
    }

    private MutableColumnImplTest putI18NCompressedStrings() {
        column = new MutableColumnImpl(DataType.I18N_COMPRESSED_STRING);
        column.addValue("Some text");
        column.addValue("Don't know what&");
        return this;
    }

    private MutableColumnImplTest putLongs() {
        column = new MutableColumnImpl("longs", DataType.LONG);
        column.addValue(new Long(888888888888L));
        column.addValue(new Long(Long.MIN_VALUE));
        return this;
    }

    private MutableColumnImplTest putDates(Date date) {
        column = new MutableColumnImpl("dates", DataType.DATE);
        column.addValue(date.getTime());
        column.addValue(new Date(0).getTime());
        return this;
    }

    private MutableColumnImplTest putBooleans() {
        column = new MutableColumnImpl(DataType.BOOLEAN);
        column.addValue(true);
        column.addValue(false);
        return this;
    }

    private MutableColumnImplTest putDoubles() {
        column = new MutableColumnImpl("doubles", DataType.DOUBLE);
        column.addValue(-606.777);
        column.addValue(33.0);
        column.addValue(90909.7703);
        return this;
    }

    private MutableColumnImplTest putStrings() {
        column = new MutableColumnImpl("strings", DataType.STRING);
        column.addValue("<tag>");
        column.addValue(null);
        column.addValue("Nothing to change; hey");
        return this;
    }

    @Test
    public final void testWriteAndReadRow() throws IOException {
        putStrings().writeAndReadColumn();
        putBooleans().writeAndReadColumn();
        putDates(new Date()).writeAndReadColumn();
        putDoubles().writeAndReadColumn();
        putI18NStrings().writeAndReadColumn();
        putLongs().writeAndReadColumn();
    }

    @Test
    public final void testMutableColumnImpl() {
        MutableColumnImpl mutableColumnImpl =
            new MutableColumnImpl(DataType.STRING);
        assertEquals("Wrong column type", DataType.STRING,
                     mutableColumnImpl.getDataType());
        assertNull("Wrong column name", mutableColumnImpl.getName());
        assertEquals("Wrong column size", 0, mutableColumnImpl.size());
        assertEquals("Wrong column timestamp", -1,
                     mutableColumnImpl.getTimeStamp());
    }

    @Test
    public final void testMutableColumnImplDataType() {
        MutableColumnImpl mutableColumnImpl =
            new MutableColumnImpl(DataType.DOUBLE, -1);
        assertEquals("Wrong column type", DataType.DOUBLE,
                     mutableColumnImpl.getDataType());
        assertNull("Wrong column name", mutableColumnImpl.getName());
        assertEquals("Wrong column size", 0, mutableColumnImpl.size());
        assertEquals("Wrong column timestamp", -1,
                     mutableColumnImpl.getTimeStamp());
    }

    @Test
    public final void testMutableColumnImplString() {
        MutableColumnImpl mutableColumnImpl =
            new MutableColumnImpl("what", DataType.STRING, -1);
        assertEquals("Wrong column type", DataType.STRING,
                     mutableColumnImpl.getDataType());
        assertEquals("Wrong column name", "what",
                     mutableColumnImpl.getName());
        assertEquals("Wrong column size", 0, mutableColumnImpl.size());
        assertEquals("Wrong column timestamp", -1,
                     mutableColumnImpl.getTimeStamp());
    }

    @Test
    public final void testMutableColumnImplLongObject() {
        Object value = "-666";
        MutableColumnImpl mutableColumnImpl =
            new MutableColumnImpl(DataType.STRING, 77, value);
        assertEquals("Wrong column type", DataType.STRING,
                     mutableColumnImpl.getDataType());
        assertNull("Wrong column name", mutableColumnImpl.getName());
        assertEquals("Wrong column size", 1, mutableColumnImpl.size());
        assertEquals("Wrong column value", "-666",
                     mutableColumnImpl.getValue(0));
        assertEquals("Wrong column timestamp", 77,
                     mutableColumnImpl.getTimeStamp());
    }

    @Test
    public final void testMutableColumnImplStringLongObject() {
        Object value = "1000.0001";
        MutableColumnImpl mutableColumnImpl =
            new MutableColumnImpl("good", DataType.STRING, 900000, value);
        assertEquals("Wrong column type", DataType.STRING,
                     mutableColumnImpl.getDataType());
        assertEquals("Wrong column name", "good",
                     mutableColumnImpl.getName());
        assertEquals("Wrong column size", 1, mutableColumnImpl.size());
        assertEquals("Wrong column value", "1000.0001",
                     mutableColumnImpl.getValue(0));
        assertEquals("Wrong column timestamp", 900000,
                     mutableColumnImpl.getTimeStamp());
    }

    @Test
    public final void testMutableColumnImplLong() {
        MutableColumnImpl mutableColumnImpl =
            new MutableColumnImpl(DataType.STRING, 606060606);
        assertEquals("Wrong column type", DataType.STRING,
                     mutableColumnImpl.getDataType());
        assertNull("Wrong column name", mutableColumnImpl.getName());
        assertEquals("Wrong column size", 0, mutableColumnImpl.size());
        assertEquals("Wrong column timestamp", 606060606,
                     mutableColumnImpl.getTimeStamp());
    }

    @Test
    public final void testMutableColumnImplStringLongColumn() {
        Column basis =
            new LongColumnImpl("fred", 404,
                               new Integer[]{10, 12, 33});
        MutableColumnImpl mutableColumnImpl =
            new MutableColumnImpl("jack", 5555, basis);
        assertEquals("Wrong column type", DataType.LONG,
                     mutableColumnImpl.getDataType());
        assertEquals("Wrong column name", "jack",
                     mutableColumnImpl.getName());
        assertEquals("Wrong column size", 3, mutableColumnImpl.size());
        assertEquals("Wrong column timestamp", 5555,
                     mutableColumnImpl.getTimeStamp());
        assertEquals("Wrong column value", 10,
                     mutableColumnImpl.getLongValue(0));
        assertEquals("Wrong column value", 12,
                     mutableColumnImpl.getLongValue(1));
        assertEquals("Wrong column value", 33,
                     mutableColumnImpl.getLongValue(2));
    }

    @Test
    public final void testAddValue() {
        column.addValue("4");
        column.addValue("fox");
        column.addValue("303d");
        assertEquals("Wrong column size", 3, column.size());
        assertEquals("Wrong column value", 4, column.getLongValue(0));
        assertEquals("Wrong column value", "fox", column.getValue(1));
        assertEquals("Wrong column value", 303d,
                     column.getDoubleValue(2), 0.001);
    }

    @Test
    public final void testSize() {
        assertEquals("Wrong column size", 0, column.size());
        column.addValue("4");
        assertEquals("Wrong column size", 1, column.size());
        column.addValue("fox");
        assertEquals("Wrong column size", 2, column.size());
    }

    @Test
    public final void testGetValue() {
        assertNull("Wrong column value", column.getValue(0));
        assertNull("Wrong column value", column.getValue(99));
        column.addValue("4");
        assertEquals("Wrong column value", "4", column.getValue(0));
        assertEquals("Wrong column value", null, column.getValue(1));
        column.addValue("baby");
        assertEquals("Wrong column value", "baby", column.getValue(1));
    }

    @Test
    public final void testSetTimeStamp() {
        assertEquals("Wrong column timestamp", -1,
                     column.getTimeStamp());
        ((MutableColumnImpl)column).setTimeStamp(8888);
        assertEquals("Wrong column timestamp", 8888,
                     column.getTimeStamp());
    }

    @Test
    public final void testFindRowAfterValuesChange() {
        // Nine rows make findRow build its lookup map; later changes must show in the next find.
        for (int row = 0; row < 9; row++) {
            column.addValue("v" + row);
        }
        assertEquals("Wrong row found", 3, column.findRow("v3"));
        column.addValue("v9");
        ((MutableColumnImpl) column).setValueAtIndex(0, "changed");
        assertEquals("Added value not found", 9, column.findRow("v9"));
        assertEquals("Changed value not found", 0, column.findRow("changed"));
    }

    @Test
    public final void testIsMutable() {
        assertTrue("MutableColumnImpl should be mutable", column.isMutable());

    }

}
