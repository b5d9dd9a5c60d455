/*
 * Checks that columns built by FixedColumnFactory and PropertiesColumnImpl convert mixed-type
 * inputs to the column's declared type, and that every accessor (long, double, string, boolean,
 * object) reads each row back consistently. Each test builds a column, either from a raw Object
 * array or by copying a MutableColumnImpl. It then reads back size, name, timestamp, type and
 * per-row values. Property columns are checked as flat rows of key, count, value, as well as
 * through map-style lookup and the matches and contains comparisons. The tests share no state.
 */
package test.quest.adk.data;

import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.DoubleColumnImpl;
import com.raldaro.adk.data.column.FixedColumnFactory;
import com.raldaro.adk.data.column.LongColumnImpl;
import com.raldaro.adk.data.column.MutableColumnImpl;
import com.raldaro.adk.data.column.PropertiesColumnImpl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * <p>
 *  Test cases for the Fixed*Column implementations of AbstractColumn.
 * </p>
 */

public class FixedColumnTest extends MockBaseClass {

    /**
     * Constructor for test class.
     */
    public FixedColumnTest() {
        super();
    }

    /**
     * Test a FixedIntColumn. 5 values added in 5 different ways; test data type translation as well as
     * building string and float values from int.
     */
    @Test
    public void testIntegerColumn() {
        Object[] data;

        // Five inputs of different kinds (String, Integer, Float, String, Double) each encode
        // their own index, so row i should read back as i in every form.
        data = new Object[]{ "0", 1, 2.0f, "3", 4.0d };

        Column col = FixedColumnFactory.createFixedColumn(DataType.LONG,
                                                          "MyColumn",
                                                          0,
                                                          data);
        assertTrue("Column not an instance of LongColumnImpl", col instanceof LongColumnImpl);
        assertEquals("Wrong column size", 5, col.size());
        // The name is compared case-insensitively, so the column may store it with different case.
        assertTrue("Wrong column name", "MyColumn".equalsIgnoreCase(col.getName()));

        for (int i = 0; i < 5; i++) {
            assertEquals("Wrong column value", i, col.getLongValue(i));
            // Exact == comparison is sound here because the integers 0 to 4 are exactly
            // representable as doubles.
            assertTrue("Wrong column float value", col.getDoubleValue(i) == i);
            assertEquals("Wrong column Long value", Long.valueOf(i), col.getValue(i));
            // "" + i yields "0" to "4", so a LONG row converted from 2.0f is expected to print as
            // "2" with no decimal part.
            assertEquals("Wrong column String value", "" + i, col.getStringValue(i));
        }
    }

    /**
     * Test a FixedBooleanColumn.
     */
    @Test
    public void testBooleanColumn() {
        Column test1;

        // The same true value is supplied three ways (Boolean.TRUE, the string "TRUE" and the
        // Double 1). Each is expected to read as true, as 1 from getLongValue and as 1.0 from
        // getDoubleValue.
        test1 = FixedColumnFactory.createFixedColumn(DataType.BOOLEAN, "BoolCol", 0, new Object[]{Boolean.TRUE});
        assertTrue(test1.size() == 1);
        assertTrue(test1.getBooleanValue(0));
        assertEquals("Wrong int value", 1L, test1.getLongValue(0));
        assertTrue("Wrong float value", 1.0 == test1.getDoubleValue(0));
        assertTrue("Wrong String value", "BoolCol".equalsIgnoreCase(test1.getName()));

        test1 = FixedColumnFactory.createFixedColumn(DataType.BOOLEAN, "BoolCol", 0, new Object[]{"TRUE"});
        assertTrue("Wrong size", test1.size() == 1);
        assertTrue("Wrong Boolean value", test1.getBooleanValue(0));
        assertEquals("Wrong int value", 1, test1.getLongValue(0));
        assertTrue("Wrong String value", "BoolCol".equalsIgnoreCase(test1.getName()));
        assertTrue("Wrong float value", 1.0d == test1.getDoubleValue(0));

        test1 = FixedColumnFactory.createFixedColumn(DataType.BOOLEAN, "BoolCol", 0, new Object[]{Double.valueOf(1)});
        assertTrue("Wrong size", test1.size() == 1);
        assertTrue("Wrong boolean value", test1.getBooleanValue(0));
        assertEquals("Wrong int value", 1, test1.getLongValue(0));
        assertTrue("Wrong float value", 1.0d == test1.getDoubleValue(0));
        assertTrue("Wrong String value", "BoolCol".equalsIgnoreCase(test1.getName()));
    }

    /**
     * Only rows 0 and 1 are read, so callers must pass a column holding at least two rows.
     */
    private void checkValue(Column fixed, String name, long timestamp, int size, DataType type, String value1, String value2) {
        assertTrue("Wrong column name", fixed.getName().equalsIgnoreCase(name));
        assertEquals("Wrong timestamp", timestamp, fixed.getTimeStamp());
        assertEquals("Wrong column size", size, fixed.size());
        assertEquals("Wrong type", type, fixed.getDataType());
        assertEquals("Wrong value 1", value1, fixed.getStringValue(0));
        assertEquals("Wrong value 2", value2, fixed.getStringValue(1));
    }

    @Test
    public void testConstructionMethods() {
        MutableColumnImpl col;
        Column fixed;

        col = new MutableColumnImpl("ColumnName", DataType.STRING);
        col.addValue("Value1");
        col.addValue("Value2");
        // The source timestamp 12345 is set only to show it is not carried over: the copied column
        // is expected to report the 54321 passed to the factory.
        col.setTimeStamp(12345);
        fixed = FixedColumnFactory.createFixedColumn(col, 54321);
        checkValue(fixed, "ColumnName", 54321, 2, DataType.STRING, "Value1", "Value2");

        fixed = FixedColumnFactory.createFixedColumn(DataType.STRING, "name", 1000, new Object[]{"one", "two"});
        checkValue(fixed, "name", 1000, 2, DataType.STRING, "one", "two");

        // This overload keeps the source's values but relabels the copy, giving it the name
        // "other" and type I18N_STRING while "Value1" and "Value2" stay unchanged.
        fixed = FixedColumnFactory.createFixedColumn(col, DataType.I18N_STRING, "other", 707);
        checkValue(fixed, "other", 707, 2, DataType.I18N_STRING, "Value1", "Value2");
    }

    @Test
    public void testPropertiesColumn() {
        Map<String, String> values;
        PropertiesColumnImpl col;

        // LinkedHashMap keeps insertion order, which the index checks below depend on: Name1 fills
        // rows 0 to 2, Array1 rows 3 to 5, and Name2 rows 6 to 8.
        values = new LinkedHashMap<String, String>();
        values.put("Name1", "Value1");
        values.put("Array1", "Array1_Value1");
        values.put("Name2", "Value2");
        col = new PropertiesColumnImpl("Bob", 0, values);

        // Three entries, each flattened to key, value count and value, give 3 × 3 = 9 rows.
        assertEquals(9, col.size());
        assertEquals("name1", col.getStringValue(0));       // keys will be lower cased
        assertEquals("1", col.getStringValue(1));          // single value object has key, # of values, value
        assertEquals("Value1", col.getStringValue(2));

        assertEquals("array1", col.getStringValue(3));
        assertEquals("1", col.getStringValue(4));          // array will only have Array1_Value
        assertEquals("Array1_Value1", col.getStringValue(5));

        assertEquals("name2", col.getStringValue(6));
        assertEquals("1", col.getStringValue(7));
        assertEquals("Value2", col.getStringValue(8));
        
        assertEquals(3, col.getPropertyCount());
        assertEquals("Value1", col.getProperty("name1"));
        assertEquals("Value2", col.getProperty("name2"));
        assertEquals("Array1_Value1", col.getProperty("array1"));

                // This array is already in the key, count, value layout. The loop expects the keys
                // back exactly as given ("Ugly", "Bob"), yet getProperty("UGLY") still finds
                // "Gerry", so lookup ignores key case.
                String data[] = { "Ugly", "1", "Gerry", "ADK", "1", "ADK", "Bob", "1", "Boink"};
                col = new PropertiesColumnImpl("Fred",  0, data);
                assertEquals(9, col.size());
                for (int i = 0; i < data.length; i++) {
                        assertEquals(data[i], col.getStringValue(i));
                }
                assertEquals(3, col.getPropertyCount());
                assertEquals("Gerry", col.getProperty("UGLY"));
                assertEquals("Boink", col.getProperty("Bob"));
                assertEquals("ADK", col.getProperty("ADK"));
                
                // Test match/contains
                assertTrue(col.matches(col));
                
                // A one-entry map fails matches but passes contains. Matches therefore requires
                // the whole property set, while contains requires only a subset with equal values.
                // Adding an unknown key (Zig) or changing Bob's value to "Bonk" makes contains
                // false.
                Map<String, String> test1 = new HashMap<String, String>();
                test1.put("Ugly", "Gerry");
                assertFalse(col.matches(test1));
                assertTrue(col.contains(test1));
                test1.put("Bob", "Boink");
                test1.put("ADK", "ADK");
                assertTrue(col.contains(test1));
                test1.put("Zig", "Zag");
                assertFalse(col.contains(test1));
                test1.put("Bob", "Bonk");
                assertFalse(col.contains(test1));
    }
        
    @Test
    public void testDoubleColumn() {
        Column fixed;
        String expected, actual;
        
        // 0.1 is given as a String, 0.2 as a float and 0.3 as a float widened to double. Neither
        // float is exactly 0.2 or 0.3, hence the 1e-7 tolerance below.
        Column test1 = new MutableColumnImpl(DataType.DOUBLE);
        test1.addValue("0.1");
        test1.addValue(0.2f);
        test1.addValue((double) 0.3f);
        
        fixed = FixedColumnFactory.createFixedColumn(test1, 11111L);
        assertEquals(test1.size(), fixed.size());
        assertTrue(fixed instanceof DoubleColumnImpl);
        
        for (int i = 0; i < 3; i++) {
            assertEquals("Wrong double value: ", (i + 1) / 10d, fixed.getDoubleValue(i), 1.0e-07);
            // Each value from 0.1 to 0.3 is expected to read as long 0, that is, with its fraction
            // dropped.
            assertEquals("Wrong int value", 0, fixed.getLongValue(i));
            expected = Double.toString((i + 1) / 10d);
            actual = fixed.getStringValue(i);
            
            // This counts positions where the characters agree. For expected "0.3" and an actual
            // string starting "0.3", three positions match, which equals the expected length, so
            // the check passes. A longer string that agrees in more than five positions is also
            // accepted.
            int charsThatMatch = 0;
        
            for (int ci = 0; ci < expected.length() && ci < actual.length(); ci++) {
                if(expected.charAt(ci) == actual.charAt(ci)) {
                    charsThatMatch++;
                }
            }
            assertTrue("Wrong String value", charsThatMatch == expected.length() || charsThatMatch > 5); //some precision lost due to conversion to/from double
        }
    }

}
