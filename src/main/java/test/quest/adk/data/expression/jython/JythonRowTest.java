/*
 * Checks how JythonRow reads values across a column's stored history: the samples returned by
 * getRowHistoryForSamples, and the delta and rate between consecutive samples, for plain and keyed
 * histories. Each test builds a ColumnHistory and makes the mocked DataService return it from
 * getColumnHistory. It fills the history either directly or from a mocked ProcedureResult, then
 * refreshes a JythonColumn with the newest column and builds a JythonRow at that timestamp. Order
 * matters: the history must hold the earlier samples before the row is built, and the delta and
 * rate tests add another sample before asking a second time.
 */
package test.quest.adk.data.expression.jython;

import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.ColumnHistoryOwner;
import com.raldaro.adk.data.column.DoubleColumnImpl;
import com.raldaro.adk.data.column.DuplicateTimestampException;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.expression.ExpressionFactory;
import com.raldaro.adk.data.expression.jython.JythonColumn;
import com.raldaro.adk.data.expression.jython.JythonDictionary;
import com.raldaro.adk.data.expression.jython.JythonInterpreter;
import com.raldaro.adk.data.expression.jython.JythonNumber;
import com.raldaro.adk.data.expression.jython.JythonRow;
import com.raldaro.adk.runtime.procedure.ProcedureResult;

import org.jmock.Expectations;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class JythonRowTest extends MockBaseClass {

    /**
     * Created when the field is initialised, so that before can install it as the data source for
     * every test.
     */
    private DataService dataService = mock(DataService.class);
    private JythonInterpreter jythonInterpreter;

    @Before
    public void before() {
        // Puts the mock on the ExpressionFactory singleton; the getColumnHistory expectations in
        // each test count on the history being looked up through this service.
        ExpressionFactory.getInstance().setDataService(dataService);
        jythonInterpreter = new JythonInterpreter();
        assertNotNull("JythonInterpreter was null", jythonInterpreter);
    }
    
    @Test
    public final void testGetRowHistoryForSamples() throws DuplicateTimestampException {
        JythonDictionary jythonDictionary = new JythonDictionary("me", "package");
        // This id, built from me, package, table and column, is the argument every
        // getColumnHistory expectation matches, so the lookup returns this test's ColumnHistory.
        final Identifier id = new FixedIdentifier("me", "package", "table", "column");
        final ColumnHistory columnHistory = new ColumnHistory(id);
        columnHistory.getNColumns(0L, 4);
        // Three stored samples at 1000, 2000 and 3000 ms; read at index 0 they give 3.0, -1.0 and
        // 4.4.
        columnHistory.addColumn(new DoubleColumnImpl("column", 1000L, new double[] { 3.0, 200.0 }));
        columnHistory.addColumn(new DoubleColumnImpl("column", 2000L, new double[] { -1.0, 77.77 }));
        columnHistory.addColumn(new DoubleColumnImpl("column", 3000L, new double[] { 4.4, 18.5 }));
        checking(new Expectations() {{
            // allowing sets no limit on how many times the history may be fetched.
            allowing(dataService).getColumnHistory(id, Arguments.EMPTY_ARGUMENTS);
            will(returnValue(columnHistory));
        }});
        JythonColumn jythonColumn = new JythonColumn(jythonDictionary, id, DataType.DOUBLE);
        // The current column at 4000 ms holds 1.0 at index 0 and is the newest sample.
        jythonColumn.refresh(new DoubleColumnImpl("column", 4000L, new double[] { 1.0, -2.0 }));
        JythonRow jythonRow = new JythonRow(jythonColumn, 4000L, 0);
        // Asking the 4000 ms row for 3 samples should give the stored samples at 2000 and 3000 ms
        // followed by the current one, oldest first, so the 1000 ms sample with value 3.0 is left
        // out.
        JythonRow rowHistory[] = jythonRow.getRowHistoryForSamples(-1L, 3);
        assertNotNull("jythonRow.getRowHistoryForSamples() failed to create row history", rowHistory);
        assertEquals("jythonRow.getRowHistoryForSamples returned wrong number of rows;", 3, rowHistory.length);
        JythonRow row0 = rowHistory[0];
        assertNotNull("jythonRow.getRowHistoryForSamples() failed to create a row", row0);
        assertEquals("jythonRow.getRowHistoryForSamples returned wrong row value;", -1.0, row0.getValue(), 0.0001);
        JythonRow row1 = rowHistory[1];
        assertNotNull("jythonRow.getRowHistoryForSamples() failed to create a row", row1);
        assertEquals("jythonRow.getRowHistoryForSamples returned wrong row value;", 4.4, row1.getValue(), 0.0001);
        JythonRow row2 = rowHistory[2];
        assertNotNull("jythonRow.getRowHistoryForSamples() failed to create a row", row2);
        assertEquals("jythonRow.getRowHistoryForSamples returned wrong row value;", 1.0, row2.getValue(), 0.0001);
    }

    @Test
    public void testDelta() {
        JythonDictionary jythonDictionary = new JythonDictionary("me", "package");
        final Identifier id = new FixedIdentifier("me", "package", "table", "column");
        final ColumnHistory columnHistory = new ColumnHistory(id);
        final ProcedureResult procedureResult = mock(ProcedureResult.class);
        checking(new EnhancedExpectations() {{
            one(dataService).getColumnHistory(id, Arguments.EMPTY_ARGUMENTS);
                will(returnValue(columnHistory));
            // jMock matches consecutive one(...) expectations on the same method in the order they
            // are declared, so the three getProcedureOutputColumn calls return the 3000, 4000 and
            // 5000 ms columns in turn.
            one(procedureResult).getProcedureOutputColumn("column");
                // The 3000 ms column is empty, so the oldest stored sample has no value at index
                // 0.
                ret(new DoubleColumnImpl("column", 3000L, new double[] { }));
            one(procedureResult).getProcedureOutputColumn("column");
                ret(new DoubleColumnImpl("column", 4000L, new double[] { 1.0 }));
            one(procedureResult).getProcedureOutputColumn("column");
                ret(new DoubleColumnImpl("column", 5000L, new double[] { 3.3 }));
            three(dataService).getColumnHistory(id, Arguments.EMPTY_ARGUMENTS);
                will(returnValue(columnHistory));
        }});
        // Two populates store the 3000 and 4000 ms columns; the 5000 ms one is held back until
        // after the first delta check.
        columnHistory.populateFrom(procedureResult);
        columnHistory.populateFrom(procedureResult);
        JythonColumn jythonColumn = new JythonColumn(jythonDictionary, id, DataType.DOUBLE);
        jythonColumn.refresh(new DoubleColumnImpl("column", 4000L, new double[] { 1.0 }));
        JythonRow jythonRow = new JythonRow(jythonColumn, 4000L, 0);
        // The sample before 4000 ms is the empty 3000 ms column, so there is nothing to subtract
        // and the delta is expected to be null.
        JythonNumber delta = jythonRow.getDelta();
        assertNull("jythonRow.getDelta returned wrong value;", delta);
        // Adds the 5000 ms sample, so the row built at 5000 ms has the 4000 ms sample, value 1.0,
        // as its predecessor.
        columnHistory.populateFrom(procedureResult);
        jythonColumn.refresh(new DoubleColumnImpl("column", 5000L, new double[] { 3.3 }));
        jythonRow = new JythonRow(jythonColumn, 5000L, 0);
        delta = jythonRow.getDelta();
        assertNotNull("jythonRow.getDelta returned wrong value;", delta);
        // 3.3 - 1.0 = 2.3.
        assertEquals("jythonRow.getDelta returned wrong value;", 2.3, delta.getValue(), 0.0001);
    }

    @Test
    public void testDeltaKeyed() {
        JythonDictionary jythonDictionary = new JythonDictionary("me", "package");
        final Identifier id = new FixedIdentifier("me", "package", "table", "column");
        // The owner reports the history as keyed by a column named key and hands out a mocked key
        // history.
        final ColumnHistoryOwner columnHistoryOwner = mock(ColumnHistoryOwner.class, "ColumnHistoryOwner");
        final ColumnHistory keyColumnHistory = mock(ColumnHistory.class, "keyColumnHistory");
        final Column keyColumn = mock(Column.class, "keyColumn");
        final Column prevKeyColumn = mock(Column.class, "prevKeyColumn");
        checking(new EnhancedExpectations() {{
            allowing(columnHistoryOwner).getKeyColumnName();
                ret("key");
            allowing(columnHistoryOwner).isKeyed();
                retTrue();
            allowing(columnHistoryOwner).getKeyColumnHistory();
                ret(keyColumnHistory);
            // Each key-history lookup is expected exactly once, at 4000 ms. No expectations are
            // set on keyColumn or prevKeyColumn, so jMock fails the test if any of their methods
            // is invoked.
            one(keyColumnHistory).findNearestColumn(4000L);
                ret(keyColumn);
            one(keyColumnHistory).findPreviousColumn(keyColumn);
                ret(prevKeyColumn);
        }});
        // Passing the owner is what sets this history apart from the plain one in testDelta; the
        // data samples and expected values are the same.
        final ColumnHistory columnHistory = new ColumnHistory(id, columnHistoryOwner);
        final ProcedureResult procedureResult = mock(ProcedureResult.class);
        checking(new EnhancedExpectations() {{
            one(dataService).getColumnHistory(id, Arguments.EMPTY_ARGUMENTS);
                will(returnValue(columnHistory));
            one(procedureResult).getProcedureOutputColumn("column");
                ret(new DoubleColumnImpl("column", 3000L, new double[] { }));
            one(procedureResult).getProcedureOutputColumn("column");
                ret(new DoubleColumnImpl("column", 4000L, new double[] { 1.0 }));
            one(procedureResult).getProcedureOutputColumn("column");
                ret(new DoubleColumnImpl("column", 5000L, new double[] { 3.3 }));
            // Four further fetches are expected here, one more than in testDelta.
            four(dataService).getColumnHistory(id, Arguments.EMPTY_ARGUMENTS);
                will(returnValue(columnHistory));
        }});
        columnHistory.populateFrom(procedureResult);
        columnHistory.populateFrom(procedureResult);
        JythonColumn jythonColumn = new JythonColumn(jythonDictionary, id, DataType.DOUBLE);
        jythonColumn.refresh(new DoubleColumnImpl("column", 4000L, new double[] { 1.0 }));
        // The row is keyed by the string one rather than an index, and its delta is still expected
        // to be null, as in the unkeyed case.
        JythonRow jythonRow = new JythonRow(jythonColumn, 4000L, "one");
        JythonNumber delta = jythonRow.getDelta();
        assertNull("jythonRow.getDelta returned wrong value;", delta);
        columnHistory.populateFrom(procedureResult);
        jythonColumn.refresh(new DoubleColumnImpl("column", 5000L, new double[] { 3.3 }));
        // The second row uses index 0 and no further key-history lookups are declared, yet it
        // expects the same 2.3 as the unkeyed test.
        jythonRow = new JythonRow(jythonColumn, 5000L, 0);
        delta = jythonRow.getDelta();
        assertNotNull("jythonRow.getDelta returned null", delta);
        assertEquals("jythonRow.getDelta returned wrong value;", 2.3, delta.getValue(), 0.0001);
    }

    @Test
    public void testRate() {
        JythonDictionary jythonDictionary = new JythonDictionary("me", "package");
        final Identifier id = new FixedIdentifier("me", "package", "table", "column");
        // Same flow as testDelta, with the values scaled to 1000 and 3300.
        final ColumnHistory columnHistory = new ColumnHistory(id);
        final ProcedureResult procedureResult = mock(ProcedureResult.class);
        checking(new EnhancedExpectations() {{
            one(dataService).getColumnHistory(id, Arguments.EMPTY_ARGUMENTS);
                will(returnValue(columnHistory));
            one(procedureResult).getProcedureOutputColumn("column");
                ret(new DoubleColumnImpl("column", 3000L, new double[] { }));
            one(procedureResult).getProcedureOutputColumn("column");
                ret(new DoubleColumnImpl("column", 4000L, new double[] { 1000.0 }));
            one(procedureResult).getProcedureOutputColumn("column");
                ret(new DoubleColumnImpl("column", 5000L, new double[] { 3300.0 }));
            three(dataService).getColumnHistory(id, Arguments.EMPTY_ARGUMENTS);
                will(returnValue(columnHistory));
        }});
        columnHistory.populateFrom(procedureResult);
        columnHistory.populateFrom(procedureResult);
        JythonColumn jythonColumn = new JythonColumn(jythonDictionary, id, DataType.DOUBLE);
        jythonColumn.refresh(new DoubleColumnImpl("column", 4000L, new double[] { 1000.0 }));
        JythonRow jythonRow = new JythonRow(jythonColumn, 4000L, 0);
        // The rate at 4000 ms is expected to be null because the sample before it, at 3000 ms,
        // holds no value.
        JythonNumber delta = jythonRow.getRate();
        assertNull("jythonRow.getRate returned wrong value;", delta);
        columnHistory.populateFrom(procedureResult);
        jythonColumn.refresh(new DoubleColumnImpl("column", 5000L, new double[] { 3300.0 }));
        jythonRow = new JythonRow(jythonColumn, 5000L, 0);
        delta = jythonRow.getRate();
        assertNotNull("jythonRow.getRate returned wrong value;", delta);
        // The expected 2300 equals the value difference 3300 - 1000; the samples are 1000 ms
        // apart, so it also matches a change per second.
        assertEquals("jythonRow.getRate returned wrong value;", 2300.0, delta.getValue(), 0.0001);       
    }

    @Test
    public void testRateKeyed() {
        JythonDictionary jythonDictionary = new JythonDictionary("me", "package");
        final Identifier id = new FixedIdentifier("me", "package", "table", "column");
        final ColumnHistoryOwner columnHistoryOwner = mock(ColumnHistoryOwner.class, "ColumnHistoryOwner");
        final ColumnHistory keyColumnHistory = mock(ColumnHistory.class, "keyColumnHistory");
        final Column keyColumn = mock(Column.class, "keyColumn");
        final Column prevKeyColumn = mock(Column.class, "prevKeyColumn");
        checking(new EnhancedExpectations() {{
            allowing(columnHistoryOwner).getKeyColumnName();
                ret("key");
            allowing(columnHistoryOwner).isKeyed();
                retTrue();
            allowing(columnHistoryOwner).getKeyColumnHistory();
                ret(keyColumnHistory);
            one(keyColumnHistory).findNearestColumn(4000L);
                ret(keyColumn);
            one(keyColumnHistory).findPreviousColumn(keyColumn);
                ret(prevKeyColumn);
        }});
        final ColumnHistory columnHistory = new ColumnHistory(id, columnHistoryOwner);
        final ProcedureResult procedureResult = mock(ProcedureResult.class);
        checking(new EnhancedExpectations() {{
            one(dataService).getColumnHistory(id, Arguments.EMPTY_ARGUMENTS);
                will(returnValue(columnHistory));
            one(procedureResult).getProcedureOutputColumn("column");
                ret(new DoubleColumnImpl("column", 3000L, new double[] { }));
            one(procedureResult).getProcedureOutputColumn("column");
                ret(new DoubleColumnImpl("column", 4000L, new double[] { 1000.0 }));
            one(procedureResult).getProcedureOutputColumn("column");
                ret(new DoubleColumnImpl("column", 5000L, new double[] { 3300.0 }));
            four(dataService).getColumnHistory(id, Arguments.EMPTY_ARGUMENTS);
                will(returnValue(columnHistory));
        }});
        columnHistory.populateFrom(procedureResult);
        columnHistory.populateFrom(procedureResult);
        JythonColumn jythonColumn = new JythonColumn(jythonDictionary, id, DataType.DOUBLE);
        jythonColumn.refresh(new DoubleColumnImpl("column", 4000L, new double[] { 1000.0 }));
        // Same setup as testDeltaKeyed, with the row keyed by the string two and rate in place of
        // delta; the key-history lookups are again expected once, at 4000 ms.
        JythonRow jythonRow = new JythonRow(jythonColumn, 4000L, "two");
        JythonNumber delta = jythonRow.getRate();
        assertNull("jythonRow.getRate returned wrong value;", delta);
        columnHistory.populateFrom(procedureResult);
        jythonColumn.refresh(new DoubleColumnImpl("column", 5000L, new double[] { 3300.0 }));
        jythonRow = new JythonRow(jythonColumn, 5000L, 0);
        delta = jythonRow.getRate();
        assertNotNull("jythonRow.getRate returned null", delta);
        // 2300 as in testRate: keying the history does not change the expected rate between the
        // 4000 and 5000 ms samples.
        assertEquals("jythonRow.getRate returned wrong value;", 2300.0, delta.getValue(), 0.0001);       
    }
}
