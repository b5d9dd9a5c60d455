/*
 * Exercises the static helpers of JythonUtils on fixed inputs: SQL literal normalization, column
 * lookup in a mocked ColumnHistory, per-row delta and rate between current and previous data
 * columns, and concatenation of a Jython list with a scalar string. The Jython system state is
 * initialized once before any test builds Py objects. Mocks come from the inherited mock() and
 * checking() helpers, and each jMock expectation must be met exactly as declared. Each case builds
 * its own inputs and a fresh result column.
 */
package test.quest.adk.data.expression.jython;

import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.MutableColumnImpl;
import com.raldaro.adk.data.expression.jython.JythonColumn;
import com.raldaro.adk.data.expression.jython.JythonUtils;

import org.jmock.Expectations;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.python.core.Py;
import org.python.core.PyList;
import org.python.core.PyLong;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PySystemState;

import test.quest.adk.MockBaseClass;

/**
 * The unqualified mock, checking, assertNull, assertSame, assertTrue and assertEquals calls
 * resolve to members inherited from MockBaseClass, since none of them is statically imported.
 */
public class JythonUtilsTest extends MockBaseClass {

    @BeforeClass
    public static void beforeCLass() {
        // Runs once per class before any test, so the Py.None, PyList, PyString and PyLong values
        // used below are created only after the Jython system state has been set up.
        PySystemState.initialize();
    }

    @Test
    public void testNormalizeSQL() {
        // A statement with no literal comes back unchanged.
        String sql = "select * from the_table";
        String expectedSql = sql;
        String normalizedSql = JythonUtils.normalizeSQL(sql);
        Assert.assertEquals("Invalid normalized sql:", expectedSql, normalizedSql);

        // Digits that belong to an identifier such as the_table_21 are not treated as a number.
        sql = "select * from the_table_21";
        expectedSql = sql;
        normalizedSql = JythonUtils.normalizeSQL(sql);
        Assert.assertEquals("Invalid normalized sql:", expectedSql, normalizedSql);

        // A quoted string literal, quotes included, becomes the marker !VAL, while the surrounding
        // spacing stays as written.
        sql = "select * from the_table_21 where key like 'blabla'";
        expectedSql = "select * from the_table_21 where key like !VAL";
        normalizedSql = JythonUtils.normalizeSQL(sql);
        Assert.assertEquals("Invalid normalized sql:", expectedSql, normalizedSql);

        // Every literal is replaced, not only the first: two strings give two markers.
        sql = "select * from the_table_21 where key1 like 'blabla' and key2 like 'bla'";
        expectedSql = "select * from the_table_21 where key1 like !VAL and key2 like !VAL";
        normalizedSql = JythonUtils.normalizeSQL(sql);
        Assert.assertEquals("Invalid normalized sql:", expectedSql, normalizedSql);

        // Colons inside the quotes do not split the literal.
        sql = "select * from the_table_21 where date like '01:01:01'";
        expectedSql = "select * from the_table_21 where date like !VAL";
        normalizedSql = JythonUtils.normalizeSQL(sql);
        Assert.assertEquals("Invalid normalized sql:", expectedSql, normalizedSql);

        // A doubled single quote inside a string is an escaped quote, so 'blabla''bla' counts as
        // one literal and yields one !VAL.
        sql = "select * from the_table_21 where key like 'blabla''bla'";
        expectedSql = "select * from the_table_21 where key like !VAL";
        normalizedSql = JythonUtils.normalizeSQL(sql);
        Assert.assertEquals("Invalid normalized sql:", expectedSql, normalizedSql);

        // A number with a leading minus or plus sign, with or without a decimal part, is replaced
        // together with its sign, as the -3, -3.456 and +3.456 cases show.
        sql = "select * from the_table_21 where sum > -3";
        expectedSql = "select * from the_table_21 where sum > !VAL";
        normalizedSql = JythonUtils.normalizeSQL(sql);
        Assert.assertEquals("Invalid normalized sql:", expectedSql, normalizedSql);

        sql = "select * from the_table_21 where sum > -3.456";
        expectedSql = "select * from the_table_21 where sum > !VAL";
        normalizedSql = JythonUtils.normalizeSQL(sql);
        Assert.assertEquals("Invalid normalized sql:", expectedSql, normalizedSql);

        sql = "select * from the_table_21 where sum > +3.456";
        expectedSql = "select * from the_table_21 where sum > !VAL";
        normalizedSql = JythonUtils.normalizeSQL(sql);
        Assert.assertEquals("Invalid normalized sql:", expectedSql, normalizedSql);

        // No space is needed before the number: in !=3 only the 3 is replaced, leaving !=!VAL.
        sql = "select * from the_table_21 where sum !=3";
        expectedSql = "select * from the_table_21 where sum !=!VAL";
        normalizedSql = JythonUtils.normalizeSQL(sql);
        Assert.assertEquals("Invalid normalized sql:", expectedSql, normalizedSql);

        // A hexadecimal literal with mixed-case digits is replaced as a whole.
        sql = "select * from the_table_21 where age != 0xABcdf1";
        expectedSql = "select * from the_table_21 where age != !VAL";
        normalizedSql = JythonUtils.normalizeSQL(sql);
        Assert.assertEquals("Invalid normalized sql:", expectedSql, normalizedSql);

        // Exponent forms with lower or upper case E and a signed or unsigned exponent are replaced
        // whole, while sum12 keeps its digits because they belong to the identifier.
        sql = "select * from the_table_21 where sum > 32.1e7";
        expectedSql = "select * from the_table_21 where sum > !VAL";
        normalizedSql = JythonUtils.normalizeSQL(sql);
        Assert.assertEquals("Invalid normalized sql:", expectedSql, normalizedSql);

        sql = "select * from the_table_21 where sum12 !=32.1E7";
        expectedSql = "select * from the_table_21 where sum12 !=!VAL";
        normalizedSql = JythonUtils.normalizeSQL(sql);
        Assert.assertEquals("Invalid normalized sql:", expectedSql, normalizedSql);

        sql = "select * from the_table_21 where sum12!= 32.1E+7";
        expectedSql = "select * from the_table_21 where sum12!= !VAL";
        normalizedSql = JythonUtils.normalizeSQL(sql);
        Assert.assertEquals("Invalid normalized sql:", expectedSql, normalizedSql);

        // A newline inside the statement is kept as it is in the output.
        sql = "select * from the_table_21 \nwhere sum > -32.1E-7";
        expectedSql = "select * from the_table_21 \nwhere sum > !VAL";
        normalizedSql = JythonUtils.normalizeSQL(sql);
        Assert.assertEquals("Invalid normalized sql:", expectedSql, normalizedSql);

        sql = "select * from the_table_21 \nwhere sum > -32.1E7";
        expectedSql = "select * from the_table_21 \nwhere sum > !VAL";
        normalizedSql = JythonUtils.normalizeSQL(sql);
        Assert.assertEquals("Invalid normalized sql:", expectedSql, normalizedSql);

        sql = "select * from the_table_21 \nwhere sum > 32E-7";
        expectedSql = "select * from the_table_21 \nwhere sum > !VAL";
        normalizedSql = JythonUtils.normalizeSQL(sql);
        Assert.assertEquals("Invalid normalized sql:", expectedSql, normalizedSql);

        sql = "select * from the_table_21 \nwhere sum > 32E7";
        expectedSql = "select * from the_table_21 \nwhere sum > !VAL";
        normalizedSql = JythonUtils.normalizeSQL(sql);
        Assert.assertEquals("Invalid normalized sql:", expectedSql, normalizedSql);

        sql = "select * from the_table_21 \nwhere sum > -32E-7";
        expectedSql = "select * from the_table_21 \nwhere sum > !VAL";
        normalizedSql = JythonUtils.normalizeSQL(sql);
        Assert.assertEquals("Invalid normalized sql:", expectedSql, normalizedSql);

        // A function call such as isNull(key) holds no literal, so the statement is unchanged.
        sql = "select * from the_table_21 \nwhere isNull(key)";
        expectedSql = sql;
        normalizedSql = JythonUtils.normalizeSQL(sql);
        Assert.assertEquals("Invalid normalized sql:", expectedSql, normalizedSql);

        // The NULL keyword counts as a value whatever its case, so NuLL becomes !VAL.
        sql = "update the_table_21 set key =NuLL";
        expectedSql = "update the_table_21 set key =!VAL";
        normalizedSql = JythonUtils.normalizeSQL(sql);
        Assert.assertEquals("Invalid normalized sql:", expectedSql, normalizedSql);

        // An N-prefixed string is one literal even when it contains a newline.
        sql = "exec sp_execute N'\nSELECT 1'";
        expectedSql = "exec sp_execute !VAL";
        normalizedSql = JythonUtils.normalizeSQL(sql);
        Assert.assertEquals("Invalid normalized sql:", expectedSql, normalizedSql);

        // The N'' literal here spans many lines and holds doubled quotes and a block comment;
        // everything from N' to its closing quote becomes one !VAL, and only the comment outside
        // the quotes survives.
        sql = "exec sp_execute 2,8,29,451,395788,'Oct 17 2008 12:00:00:000PM',N'\n" +
                "\n" +
                "\n" +
                "SELECT\n" +
                "dtb.recovery_model AS [RecoveryModel]\n" +
                "FROM\n" +
                "master.sys.databases AS dtb\n" +
                "\n" +
                "WHERE\n" +
                "(dtb.name=N''perfdata'')\n" +
                "\n" +
                "               drop table #tmp_sp_db_vardecimal_storage_format\n" +
                "\n" +
                "\n" +
                "/* Representative */',1,NULL,NULL,NULL,NULL /* Representative */";

        // Twelve values: five integers, the quoted string, the N'' literal, the 1 and four NULLs,
        // still separated by the original commas.
        expectedSql = "exec sp_execute !VAL,!VAL,!VAL,!VAL,!VAL,!VAL,!VAL,!VAL,!VAL,!VAL,!VAL,!VAL /* Representative */";
        normalizedSql = JythonUtils.normalizeSQL(sql);
        Assert.assertEquals("Invalid normalized sql:", expectedSql, normalizedSql);

        // An empty string literal, plain or N-prefixed, still produces a marker.
        sql = "exec sp_execute '' /* Representative */";
        expectedSql = "exec sp_execute !VAL /* Representative */";
        normalizedSql = JythonUtils.normalizeSQL(sql);
        Assert.assertEquals("Invalid normalized sql:", expectedSql, normalizedSql);

        sql = "exec sp_execute N'' /* Representative */";
        expectedSql = "exec sp_execute !VAL /* Representative */";
        normalizedSql = JythonUtils.normalizeSQL(sql);
        Assert.assertEquals("Invalid normalized sql:", expectedSql, normalizedSql);

        // Same shape as the long case but with an empty N'' and the integer 26, again giving
        // twelve markers.
        sql = "exec sp_execute 2,6,27,254,366202,'Oct 17 2008 10:00:00:000AM',N'',26,NULL,NULL,NULL,NULL /* Representative */";
        expectedSql = "exec sp_execute !VAL,!VAL,!VAL,!VAL,!VAL,!VAL,!VAL,!VAL,!VAL,!VAL,!VAL,!VAL /* Representative */";
        normalizedSql = JythonUtils.normalizeSQL(sql);
        Assert.assertEquals("Invalid normalized sql:", expectedSql, normalizedSql);
    }

    @Test
    public void testGetColumn() {
        final ColumnHistory columnHistory = mock(ColumnHistory.class);
        // The two mocks carry different names so assertSame can tell which lookup produced the
        // result.
        final Column columnToReturn = mock(Column.class, "Column");
        final Column lastColumn = mock(Column.class, "LastColumn");

        // Each oneOf allows exactly one call with the given argument, so a second lookup, or a
        // findNearestColumn call with -1, is an unexpected invocation.
        checking(new Expectations() {{
            oneOf(columnHistory).findNearestColumn(0L); will(returnValue(columnToReturn));
            oneOf(columnHistory).getLastColumn(); will(returnValue(lastColumn));
        }});

        // A null history returns null rather than throwing.
        assertNull("getColumn failed", JythonUtils.getColumn(null, 0L));

        // A non-negative index goes to findNearestColumn, and the mock it returns is handed back
        // as the same instance.
        Column column = JythonUtils.getColumn(columnHistory, 0L);
        assertSame("getColumn failed", columnToReturn, column);

        // An index of -1 is served by getLastColumn instead of findNearestColumn.
        column = JythonUtils.getColumn(columnHistory, -1L);
        assertSame("getColumn failed", lastColumn, column);
    }

    @Test
    public void testGetDelta() {
        // test delta
        JythonColumn result = new JythonColumn(DataType.DOUBLE);
        Column dataColumn = new MutableColumnImpl(DataType.LONG);
        Column previousDataColumn =  new MutableColumnImpl(DataType.LONG);
        Column keyColumn =  new MutableColumnImpl(DataType.STRING);
        Column previousKeyColumn =  new MutableColumnImpl(DataType.STRING);

        // all empty
        JythonUtils.computeDeltaColumn(false, result, null, null, keyColumn, previousKeyColumn);
        // When both data columns are null, no row is written.
        assertTrue("no values in result expected", result.__len__() == 0);

        // A new result column is made before each call, so each assertion sees only the rows
        // written by its own call.
        result = new JythonColumn(DataType.DOUBLE);
        // Arguments are a flag (false in every call here), the result to fill, current data,
        // previous data, current keys and previous keys; empty but non-null data columns also give
        // zero rows.
        JythonUtils.computeDeltaColumn(false, result, dataColumn, previousDataColumn, keyColumn, previousKeyColumn);
        assertTrue("no values in result expected", result.__len__() == 0);

        // empty current values
        previousDataColumn = new MutableColumnImpl(DataType.LONG);
        previousDataColumn.addValue(1L);
        previousDataColumn.addValue(2L);
        previousDataColumn.addValue(3L);

        result = new JythonColumn(DataType.DOUBLE);
        // The key columns are still the empty ones from above, yet the result gets one Py.None per
        // previous row, three in all.
        JythonUtils.computeDeltaColumn(false, result, null, previousDataColumn, keyColumn, previousKeyColumn);
        assertTrue("values in result expected", result.__len__() == 3);
        for (int i = 0; i < result.__len__(); i++) {
            // assertSame checks identity with the shared Py.None object, not just equality.
            assertSame("results should contain nulls", Py.None, result.get(i));
        }

        // empty previous values
        dataColumn = new MutableColumnImpl(DataType.LONG);
        dataColumn.addValue(1L);
        dataColumn.addValue(2L);
        dataColumn.addValue(3L);

        result = new JythonColumn(DataType.DOUBLE);
        // With the previous data missing instead, the row count follows the current column and
        // every row is again Py.None.
        JythonUtils.computeDeltaColumn(false, result, dataColumn, null, keyColumn, previousKeyColumn);
        assertTrue("values in result expected", result.__len__() == 3);
        for (int i = 0; i < result.__len__(); i++) {
            assertSame("results should contain nulls", Py.None, result.get(i));
        }

        // normal values
        dataColumn = new MutableColumnImpl(DataType.LONG);
        dataColumn.addValue(10L);
        dataColumn.addValue(20L);
        dataColumn.addValue(30L);

        previousDataColumn = new MutableColumnImpl(DataType.LONG);
        previousDataColumn.addValue(10L);
        previousDataColumn.addValue(10L);
        previousDataColumn.addValue(55L);

        keyColumn =  new MutableColumnImpl(DataType.STRING);
        keyColumn.addValue("a");
        keyColumn.addValue("b");
        keyColumn.addValue("c");

        previousKeyColumn =  new MutableColumnImpl(DataType.STRING);
        previousKeyColumn.addValue("a");
        previousKeyColumn.addValue("b");
        previousKeyColumn.addValue("c");

        result = new JythonColumn(DataType.DOUBLE);
        // With keys a, b and c matching row for row, each result is current minus previous:
        // 10-10=0, 20-10=10 and 30-55=-25.
        JythonUtils.computeDeltaColumn(false, result, dataColumn, previousDataColumn, keyColumn, previousKeyColumn);
        assertTrue("values in result expected", result.__len__() == 3);
        assertEquals(new PyLong(0L), result.get(0));
        assertEquals(new PyLong(10L), result.get(1));
        assertEquals(new PyLong(-25L), result.get(2));
    }

    @Test
    public void testGetRate()  {
        // test rate
        JythonColumn result = new JythonColumn(DataType.DOUBLE);
        Column dataColumn = new MutableColumnImpl(DataType.LONG);
        Column previousDataColumn =  new MutableColumnImpl(DataType.LONG);
        Column keyColumn =  new MutableColumnImpl(DataType.STRING);
        Column previousKeyColumn =  new MutableColumnImpl(DataType.STRING);

        // all empty
        JythonUtils.computeRateColumn(false, result, null, null, keyColumn, previousKeyColumn);
        // Same cases as the delta test, passed to computeRateColumn in the same argument order;
        // both data columns null gives zero rows.
        assertTrue("no values in result expected", result.__len__() == 0);

        result = new JythonColumn(DataType.DOUBLE);
        // Empty but non-null data columns also give zero rows.
        JythonUtils.computeRateColumn(false, result, dataColumn, previousDataColumn, keyColumn, previousKeyColumn);
        assertTrue("no values in result expected", result.__len__() == 0);

        // empty current values
        previousDataColumn = new MutableColumnImpl(DataType.LONG);
        previousDataColumn.addValue(1L);
        previousDataColumn.addValue(2L);
        previousDataColumn.addValue(3L);

        result = new JythonColumn(DataType.DOUBLE);
        // Null current data with three previous rows gives three Py.None results.
        JythonUtils.computeRateColumn(false, result, null, previousDataColumn, keyColumn, previousKeyColumn);
        assertTrue("values in result expected", result.__len__() == 3);
        for (int i = 0; i < result.__len__(); i++) {
            assertSame("results should contain nulls", Py.None, result.get(i));
        }

        // empty previous values
        dataColumn = new MutableColumnImpl(DataType.LONG);
        dataColumn.addValue(1L);
        dataColumn.addValue(2L);
        dataColumn.addValue(3L);

        result = new JythonColumn(DataType.DOUBLE);
        // Null previous data gives one Py.None per current row.
        JythonUtils.computeRateColumn(false, result, dataColumn, null, keyColumn, previousKeyColumn);
        assertTrue("values in result expected", result.__len__() == 3);
        for (int i = 0; i < result.__len__(); i++) {
            assertSame("results should contain nulls", Py.None, result.get(i));
        }

        // normal values
        dataColumn = new MutableColumnImpl(DataType.LONG);
        dataColumn.addValue(10L);
        dataColumn.addValue(20L);
        dataColumn.addValue(30L);

        previousDataColumn = new MutableColumnImpl(DataType.LONG);
        previousDataColumn.addValue(10L);
        previousDataColumn.addValue(10L);
        previousDataColumn.addValue(55L);

        keyColumn =  new MutableColumnImpl(DataType.STRING);
        keyColumn.addValue("a");
        keyColumn.addValue("b");
        keyColumn.addValue("c");

        previousKeyColumn =  new MutableColumnImpl(DataType.STRING);
        previousKeyColumn.addValue("a");
        previousKeyColumn.addValue("b");
        previousKeyColumn.addValue("c");

        result = new JythonColumn(DataType.DOUBLE);
        // With matching keys the asserted results are 0, 10 and -25, the same
        // current-minus-previous differences traced in the delta test.
        JythonUtils.computeRateColumn(false, result, dataColumn, previousDataColumn, keyColumn, previousKeyColumn);
        assertTrue("values in result expected", result.__len__() == 3);
        assertEquals(new PyLong(0L), result.get(0));
        assertEquals(new PyLong(10L), result.get(1));
        assertEquals(new PyLong(-25L), result.get(2));
    }

    @Test
    public void testConcatListAndString() {
        // A plain list sets the row count even when no column is passed.
        PyObject list = new PyList(new PyObject[] { new PyString("a"), new PyString("b") });
        // concat takes an array of Jython objects plus a false flag; the two-item list fixes the
        // row count at two and the scalar string is joined onto each row.
        JythonColumn result = (JythonColumn) JythonUtils.concat(new PyObject[] { list, new PyString("x") }, false);
        assertEquals(2, result.__len__());
        // Row 1 holds b followed by x, so the list value comes first, in argument order.
        assertEquals("bx", result.getValues().getStringValue(1));
    }
}
