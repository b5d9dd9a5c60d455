/*
 * Checks DataRow, a record built from a timestamp, a monitored entity name, package and table
 * names, and an XML string of columns. setUp builds a fresh row before each test, so a test that
 * reads the columns does not affect a test that reads the raw column data. The XML in COLUMN_DATA
 * holds seven c elements, and DataColumn lists the name, type and value count of each one. The
 * column tests check the parsed row against that table. Other tests expect the constructor to
 * reject null names and out-of-range timestamps with AssertionError, and expect malformed XML to
 * fail.
 */
package test.quest.adk.data;

import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataRow;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.PropertiesColumnImpl;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class DataRowTest extends MockBaseClass {

    /**
     * Two times a minute apart. The first is written into the XML as raw milliseconds and the
     * second as an ISO 8601 string, so testDateColumn checks that both forms read back to the same
     * long.
     */
    private static final long[] TIMESTAMPS = { System.currentTimeMillis(), System.currentTimeMillis() + 60 * 1000L };
    /**
     * Row timestamp, taken when the class loads, so it is close to the current time;
     * testOldTimestamp and testFutureTimestamp move it far from that value.
     */
    private static final long TIME = System.currentTimeMillis();
    private static final String CO_NAME = "testME";
    private static final String PACKAGE_NAME = "testPackage";
    private static final String TABLE_NAME = "testTable";
    /**
     * Each c element gives a name n, a type number tn and a time t, with one v element per value.
     * An empty c element gives a column with no values, and the single vn element in _arguments
     * counts as one of that column's six entries.
     */
    private static final String COLUMN_DATA = "<ADKMessage>"
            + "  <c n='_exit' tn='8' t='1203909250581'>"
            + "    <v>0</v>"
            + "  </c>"
            + "  <c n='_executetime' tn='8' t='1203909250581'>"
            + "    <v>31</v>"
            + "  </c>"
            + "  <c n='_errorcode' tn='8' t='1203909250581' />"
            + "  <c n='_errortext' tn='9' t='1203909250581' />"
            + "  <c n='stringcolumn' tn='1' t='1203909250581'>"
            + "    <v>value 1</v>"
            + "    <v>value 2</v>"
            + "  </c>"
            + "  <c n='timecolumn' tn='5' t='1203909250581'>"
            + "    <v>" + TIMESTAMPS[0] + "</v>"
            + "    <v>" + TimeUtils.toISO8601String(TIMESTAMPS[1]) + "</v>"
            + "  </c>"
            + "  <c n='_arguments' tn='7' t='1203909250581'>"
            + "    <v>argument1</v>"
            + "    <v>1</v>"
            + "    <vn />"
            + "    <v>argument2</v>"
            + "    <v>1</v>"
            + "    <v>N</v>"
            + "  </c>"
            + "</ADKMessage>";

    /**
     * Replaced before every test by setUp.
     */
    private DataRow data;

    /** Expected name, data type and value count of each column in the test data. */
    private enum DataColumn {

        /**
         * The tests expect tn 8 in the XML to read as LONG, 9 and 1 as STRING, 5 as DATE and 7 as
         * PROPERTIES; the count includes both v and vn entries.
         */
        EXIT_CODE("_exit", DataType.LONG, 1),
        EXECUTE_TIME("_executetime", DataType.LONG, 1),
        ERROR_CODE("_errorcode", DataType.LONG, 0),
        ERROR_TEXT("_errortext", DataType.STRING, 0),
        STRING_COLUMN("stringcolumn", DataType.STRING, 2),
        TIME_COLUMN("timecolumn", DataType.DATE, 2),
        ARGUMENTS("_arguments", DataType.PROPERTIES, 6);

        private String columnName;
        private DataType dataType;
        private int valueCount;

        private DataColumn(String columnName, DataType dataType, int valueCount) {
            this.columnName = columnName;
            this.dataType = dataType;
            this.valueCount = valueCount;
        }

        /**
         * Gets the column name.
         *
         * @return the column name
         */
        public String getColumnName() {
            return columnName;
        }

        /**
         * Gets the data type.
         *
         * @return the data type
         */
        public DataType getDataType() {
            return dataType;
        }

        /**
         * Gets the value count.
         *
         * @return the value count
         */
        public int getValueCount() {
            return valueCount;
        }
    }

    @Before
    public void setUp() {
        data = new DataRow(TIME, CO_NAME, PACKAGE_NAME, TABLE_NAME, COLUMN_DATA);
    }

    @Test
    public void testGetTimestamp() {
        assertEquals("timestamp is wrong:", TIME, data.getTimestamp());
    }

    @Test
    public void testGetCustomerObjectName() {
        assertEquals("customer object name is wrong:", CO_NAME, data.getMonitoredEntityName());
    }

    @Test
    public void testGetPackageName() {
        assertEquals("package name is wrong:", PACKAGE_NAME, data.getPackageName());
    }

    @Test
    public void testGetTableName() {
        assertEquals("table name is wrong:", TABLE_NAME, data.getTableName());
    }

    @Test
    public void testGetColumnData() {
        // This passes only because setUp built a fresh row whose columns have not yet been read;
        // see testColumnsExtracted.
        assertEquals("column data is wrong:", COLUMN_DATA, data.getColumnData());
    }

    @Test
    public void testGetColumns() {
        Collection<Column> columns = data.getColumns();
        // Seven columns, one for each DataColumn constant.
        assertEquals("test data has wrong number of columns:", DataColumn.values().length, columns.size());
    }

    @Test
    public void testGetColumnByName() {
        for (DataColumn dataColumn : DataColumn.values()) {
            Column column = data.getColumnByName(dataColumn.getColumnName());
            assertNotNull("data column is null: " + dataColumn, column);
            assertEquals("column [" + dataColumn + "] has wrong name:", dataColumn.getColumnName(), column.getName());
            assertEquals("column [" + dataColumn + "] has wrong data type:", dataColumn.getDataType(),
                         column.getDataType());
            // size() counts values, so the empty _errorcode and _errortext elements must give 0.
            assertEquals("column [" + dataColumn + "] has wrong value count:", dataColumn.getValueCount(),
                         column.size());
        }
    }

    @Test
    public void testGetStringColumnValue() {
        // _errortext has no values, yet the row is expected to return an empty string rather than
        // null.
        final String errorText = data.getStringColumnValue(DataColumn.ERROR_TEXT.getColumnName());
        assertNotNull("error text should not be null", errorText);
        assertEquals("error text is wrong length", 0, errorText.length());
        // For a column with two values, this call is expected to return the first one.
        final String value1 = data.getStringColumnValue(DataColumn.STRING_COLUMN.getColumnName());
        assertEquals("value 1 is wrong:", "value 1", value1);
    }

    @Test
    public void testDateColumn() {
        final Column dateColumn = data.getColumnByName(DataColumn.TIME_COLUMN.getColumnName());
        assertNotNull("date column is null", dateColumn);
        for (int n = 0; n < TIMESTAMPS.length; n++) {
            // DATE values come back as Long milliseconds, whether the XML wrote them as a number
            // or as ISO 8601 text.
            assertEquals("date value " + n + " is wrong:", new Long(TIMESTAMPS[n]), dateColumn.getValue(n));
        }
    }

    @Test
    public void testArgumentsColumn() {
        final Column argumentsColumn = data.getColumnByName(DataColumn.ARGUMENTS.getColumnName());
        assertNotNull("arguments column is null", argumentsColumn);
        // The cast below depends on the row having built a PropertiesColumnImpl for the PROPERTIES
        // column.
        assertTrue("arguments column should be a property column: " + argumentsColumn.getClass(),
                   argumentsColumn instanceof PropertiesColumnImpl);
        final PropertiesColumnImpl arguments = (PropertiesColumnImpl) argumentsColumn;
        final Object argument1 = arguments.getProperty("argument1");
        assertNotNull("argument 1 should not be null", argument1);
        // The empty vn element sits among argument1's entries in the XML, and the property is
        // expected to be an empty string, not null.
        assertEquals("argument 1 is wrong:", "", arguments.getProperty("argument1"));
        assertEquals("argument 2 is wrong:", "N", arguments.getProperty("argument2"));
    }

    @Test
    public void testToString() {
        assertFalse("toString() method is null or empty", Strings.isNullOrEmpty(data.toString()));
    }

    @Test(expected = AssertionError.class)
    public void testCustomerObjectName() {
        // The four-argument constructor takes no column data; a null monitored entity name is
        // expected to fail with AssertionError straight away.
        new DataRow(TIME, null, PACKAGE_NAME, TABLE_NAME);
    }

    @Test(expected = AssertionError.class)
    public void testPackageName() {
        new DataRow(TIME, CO_NAME, null, TABLE_NAME);
    }

    @Test(expected = AssertionError.class)
    public void testTableName() {
        new DataRow(TIME, CO_NAME, PACKAGE_NAME, null);
    }

    @Test(expected = AssertionError.class)
    public void testOldTimestamp() {
        // A timestamp of zero is far older than TIME, and the next test adds a large offset to
        // TIME; both are expected to be refused.
        new DataRow(0, CO_NAME, PACKAGE_NAME, TABLE_NAME);
    }

    @Test(expected = AssertionError.class)
    public void testFutureTimestamp() {
        new DataRow(TIME + 631411200000L, CO_NAME, PACKAGE_NAME, TABLE_NAME);
    }

    @Test(expected = Exception.class)
    public void testBadXML() throws Exception {
        // The expected Exception may come from either the constructor or parseColumnXML, so this
        // test only shows that the malformed text fails somewhere before the method ends.
        final DataRow dataSet = new DataRow(TIME, CO_NAME, PACKAGE_NAME, TABLE_NAME, "badly");
        dataSet.parseColumnXML();
    }

    @Test
    public void testHashCodeAndEqualsAfterColumnsRead() {
        // Reading the columns must not change how the row hashes or compares.
        final Set<DataRow> rows = new HashSet<DataRow>();
        rows.add(data);
        data.getColumns();
        assertTrue("row not found after its columns were read", rows.contains(data));
        // The new row has never been parsed, while data has been, so equals must not depend on
        // that state.
        assertEquals("rows with the same data compare unequal",
                     new DataRow(TIME, CO_NAME, PACKAGE_NAME, TABLE_NAME, COLUMN_DATA), data);
    }

    /**
     * Once the columns have been extracted, the raw column data is no longer available.
     */
    @Test(expected = IllegalStateException.class)
    public void testColumnsExtracted() {
        // Reuses that test to read every column by name before asking for the raw data.
        testGetColumnByName();
        data.getColumnData();
    }
}
