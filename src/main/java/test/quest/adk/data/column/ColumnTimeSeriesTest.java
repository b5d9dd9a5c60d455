/*
 * Tests ColumnHistory, a store of timestamped Column objects for one column, identified by a
 * FixedIdentifier built from four names. Each test starts from the empty history that before()
 * creates, adds MutableColumnImpl or LongColumnImpl columns, and checks ordering, lookups, how
 * many older columns are kept, and store/read round trips. Several tests call getColumnsInRange,
 * getNColumns or findPreviousColumn before adding columns, because those calls change how many
 * older columns the history keeps. Without such a call, adding a newer column leaves only the
 * newest one. After clearMemoryData the tests expect addColumn, the lookups, size and populateFrom
 * to throw ADKRuntimeException, while clear only empties the store. jMock mocks of
 * ProcedureHistory and ProcedureResult, set up through MockBaseClass's checking, supply what those
 * collaborators return.
 */
package test.quest.adk.data.column;

import com.raldaro.adk.ADKRuntimeException;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.ColumnHistoryOwner;
import com.raldaro.adk.data.column.DuplicateTimestampException;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.LongColumnImpl;
import com.raldaro.adk.data.column.MutableColumnImpl;
import com.raldaro.adk.runtime.procedure.ProcedureHistory;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.util.io.DataInputter;
import com.raldaro.adk.util.io.DataOutputter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jmock.Expectations;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class ColumnTimeSeriesTest extends MockBaseClass {
    /**
     * Rebuilt by before() for every test, so no columns or retention settings carry over between
     * tests. Its four identifier names are the values testGetters reads back.
     */
    private ColumnHistory columnHistory;

    /**
     * Runs before every test: calls makeTestThreadSafe from MockBaseClass, then creates a history
     * with no ProcedureHistory. Tests rely on this empty start, with no columns and both timestamp
     * bounds at -1.
     */
    @Before
    public final void before() {
        makeTestThreadSafe();
        columnHistory = new ColumnHistory(new FixedIdentifier("me", "pack", "table", "column"));
    }

    /**
     * Only checks that the one-argument constructor produced an object; the history itself comes
     * from before().
     */
    @Test
    public final void testColumnTimeSeriesIdentifierString() {
        assertNotNull("Constructor failed", columnHistory);
    }

    /**
     * Uses a local history built with a ProcedureHistory that has empty arguments, so only
     * construction with a procedure history is checked; the field is not involved.
     */
    @Test
    public final void testColumnTimeSeriesIdentifierProcedureOutcomeString() {
        ProcedureHistory procedureHistory = new ProcedureHistory("me", "pack", "proc", "key", Arguments.EMPTY_ARGUMENTS);
        ColumnHistory columnHistory = new ColumnHistory(new FixedIdentifier("me", "pack", "table", "column"), procedureHistory);
        assertNotNull("Constructor failed", columnHistory);
    }

    /**
     * Each getter returns the matching name from the identifier given in before(). getID is
     * compared with a newly built FixedIdentifier through assertEquals, so two identifiers with
     * the same four names must be equal, not just the same instance.
     */
    @Test
    public final void testGetters() {
        assertNotNull("Constructor failed to store monitored entity name", columnHistory.getMonitoredEntityName());
        assertEquals("Wrong monitored entity name; ", "me", columnHistory.getMonitoredEntityName());

        assertNotNull("Constructor failed to store package name", columnHistory.getPackageName());
        assertEquals("Wrong package name; ", "pack", columnHistory.getPackageName());

        assertNotNull("Constructor failed to store table name", columnHistory.getTableName());
        assertEquals("Wrong table name; ", "table", columnHistory.getTableName());

        assertNotNull("getID failed", columnHistory.getID());
        assertEquals("Wrong ID; ", new FixedIdentifier("me", "pack", "table", "column"), columnHistory.getID());
    }

    @Test
    public final void testGetHistorySize() throws DuplicateTimestampException {
        Column col1 = new MutableColumnImpl("column", DataType.getDefault(), 2000, "a");
        columnHistory.addColumn(col1);
        assertEquals("Wrong history size; ", 1, columnHistory.getHistorySize());

        // With no range or count requested, the history keeps only the newest column (see
        // testAddColumn). Asking for col1's predecessor here is what lets col2 join instead of
        // replacing col1, so the size reaches 2.
        columnHistory.findPreviousColumn(col1);

        Column col2 = new MutableColumnImpl("column", DataType.getDefault(), 4000, "a");
        columnHistory.addColumn(col2);
        assertEquals("Wrong history size; ", 2, columnHistory.getHistorySize());
    }

    @Test
    public final void testGetHistoryPeriod() {
        // A range request from 0 to 4000 must leave the history period at 4000, even though no
        // column has been added yet.
        columnHistory.getColumnsInRange(0, 4000);

        assertEquals("Wrong history period; ", 4000, columnHistory.getHistoryPeriod());
    }

    @Test
    public final void testHasHistory() throws DuplicateTimestampException {
        // A fresh history reports no history.
        assertFalse("hasHistory failed; expected no history yet", columnHistory.hasHistory());

        Column col1 = new MutableColumnImpl("column", DataType.getDefault(), 2000, "a");
        columnHistory.addColumn(col1);

        // The test expects hasHistory to be true once a column has been added and its predecessor
        // has been asked for.
        columnHistory.findPreviousColumn(col1);

        assertTrue("hasHistory failed; expected history now", columnHistory.hasHistory());
    }

    @Test
    public final void testAddColumnDuplicate() throws DuplicateTimestampException {
        // A period of 4000 keeps the 1000 column while the 2000 columns arrive.
        columnHistory.getColumnsInRange(0, 4000);

        Column col0 = new MutableColumnImpl("column", DataType.getDefault(), 1000, "a");
        columnHistory.addColumn(col0);

        Column col1 = new MutableColumnImpl("column", DataType.getDefault(), 2000, "a");
        columnHistory.addColumn(col1);
        // A second column at 2000, equal to the newest stamp, replaces the first instead of
        // raising DuplicateTimestampException, so getLastColumn must be the "b" column.
        Column col2 = new MutableColumnImpl("column", DataType.getDefault(), 2000, "b");
        columnHistory.addColumn(col2);
        Column lastColumn = columnHistory.getLastColumn();
        assertSame("Wrong column stored", col2, lastColumn);

        // A repeat of 1000, older than the newest stamp 2000, must fail. The catch accepts any
        // Exception, not only DuplicateTimestampException.
        Column col3 = new MutableColumnImpl("column", DataType.getDefault(), 1000, "c");
        try {
            columnHistory.addColumn(col3);
            fail("Adding a column with a duplicate time stamp not at the end of the series should have thrown an exception");
        } catch (Exception e) {
            //we want this exception to be thrown in this case.
        }
    }

    @Test
    public final void testAddColumn() throws DuplicateTimestampException {
        Column col1 = new MutableColumnImpl("column", DataType.getDefault(), 2000, "a");
        columnHistory.addColumn(col1);

        // With no range requested, adding 3000 after 2000 leaves col2 as both the first and the
        // last column, so only one column is held.
        Column col2 = new MutableColumnImpl("column", DataType.getDefault(), 3000, "b");
        columnHistory.addColumn(col2);
        Column lastColumn = columnHistory.getLastColumn();
        assertSame("Expected col2 to be stored", lastColumn, col2);
        Column firstColumn = columnHistory.getFirstColumn();
        assertSame("Expected col2 to be only column stored", firstColumn, col2);

        // Asking for col2's predecessor makes the history keep older columns, so col3 at 4000
        // joins col2 instead of replacing it.
        columnHistory.findPreviousColumn(col2);

        Column col3 = new MutableColumnImpl("column", DataType.getDefault(), 4000, "b");
        columnHistory.addColumn(col3);
        lastColumn = columnHistory.getLastColumn();
        assertSame("Expected col3 to be stored", lastColumn, col3);
        firstColumn = columnHistory.getFirstColumn();
        assertSame("Expected col2 to be stored strill", firstColumn, col2);
    }

    @Test
    public final void testAddColumn3() throws DuplicateTimestampException 
    {
        // A period of 2900 keeps all three stamps: the newest is 4000, and 4000 - 2900 = 1100 lies
        // below 2000.
        columnHistory.getColumnsInRange(0, 2900);

        Column col1 = new MutableColumnImpl("column", DataType.getDefault(), 2000, "a");
        Column col2 = new MutableColumnImpl("column", DataType.getDefault(), 3000, "b");
        Column col3 = new MutableColumnImpl("column", DataType.getDefault(), 4000, "c");

        // The columns are added out of order (4000, 2000, 3000). The iterator must still return
        // them in ascending time order, so the stored order follows timestamps, not insertion
        // order.
        columnHistory.addColumn(col3);
        columnHistory.addColumn(col1);
        columnHistory.addColumn(col2);
        assertEquals("Wrong size;", 3, columnHistory.size());
        Iterator<Column> iterator = columnHistory.getColumns().iterator();

        assertTrue("Expected some columns now", iterator.hasNext());
        Column iteratorCol1 = iterator.next();
        assertNotNull("Expected one oe more columns now", iteratorCol1);
        assertSame("Wrong column ", col1, iteratorCol1);

        assertTrue("Expected three columns now", iterator.hasNext());
        Column iteratorCol2 = iterator.next();
        assertNotNull("Expected two columns now", iteratorCol2);
        assertSame("Wrong column ", col2, iteratorCol2);

        assertTrue("Expected three columns now", iterator.hasNext());
        Column iteratorCol3 = iterator.next();
        assertNotNull("Expected three columns now", iteratorCol3);
        assertSame("Wrong column ", col3, iteratorCol3);
    }

    @Test
    public final void testGetColumns() throws DuplicateTimestampException {
        // A wide range request so both later columns are kept.
        columnHistory.getColumnsInRange(0, 10000);

        Iterable<Column> columns = columnHistory.getColumns();
        // getColumns on an empty history yields an empty iterable, not null.
        assertFalse("Expected no columns yet", columns.iterator().hasNext());

        Column col1 = new MutableColumnImpl("column", DataType.getDefault(), 2000, "a");
        columnHistory.addColumn(col1);

        Column col2 = new MutableColumnImpl("column", DataType.getDefault(), 4000, "a");
        columnHistory.addColumn(col2);

        columns = columnHistory.getColumns();
        Iterator<Column> iterator = columns.iterator();

        assertTrue("Expected some columns now", iterator.hasNext());
        Column iteratorCol1 = iterator.next();
        assertNotNull("Expected one oe more columns now", iteratorCol1);
        assertSame("Wrong column ", col1, iteratorCol1);

        assertTrue("Expected two columns now", iterator.hasNext());
        Column iteratorCol2 = iterator.next();
        assertNotNull("Expected two columns now", iteratorCol2);
        assertSame("Wrong column ", col2, iteratorCol2);
    }

    /**
     * With no range requested, the second add leaves only the 4000 column, as in testAddColumn.
     * The iterator taken before that add must still yield the 2000 column without failing, so
     * getColumns is expected to iterate the columns present when it was called.
     */
    @Test
    public final void testGetColumnsIteratesWhileColumnAdded() throws DuplicateTimestampException {
        columnHistory.addColumn(new MutableColumnImpl("column", DataType.getDefault(), 2000, "a"));
        Iterator<Column> iterator = columnHistory.getColumns().iterator();
        columnHistory.addColumn(new MutableColumnImpl("column", DataType.getDefault(), 4000, "b"));
        assertEquals("Wrong column ", 2000, iterator.next().getTimeStamp());
    }

    @Test
    public final void testGetLastColumn() throws DuplicateTimestampException {
        // getLastColumn returns null on an empty history.
        Column lastColumn = columnHistory.getLastColumn();
        assertNull("getLastColumn should return null", lastColumn);

        Column col1 = new MutableColumnImpl("column", DataType.getDefault(), 2000, "a");
        columnHistory.addColumn(col1);
        lastColumn = columnHistory.getLastColumn();
        assertNotNull("getLastColumn should return a column", lastColumn);
        assertSame("Wrong column ", col1, lastColumn);

        Column col2 = new MutableColumnImpl("column", DataType.getDefault(), 3000, "b");
        columnHistory.addColumn(col2);
        lastColumn = columnHistory.getLastColumn();
        assertNotNull("getLastColumn should return a column", lastColumn);
        assertSame("Wrong column ", col2, lastColumn);

        // After this range request older columns are kept; only the newest is checked here.
        columnHistory.getColumnsInRange(0, 10000);

        Column col3 = new MutableColumnImpl("column", DataType.getDefault(), 4000, "c");
        columnHistory.addColumn(col3);
        lastColumn = columnHistory.getLastColumn();
        assertNotNull("getLastColumn should return a column", lastColumn);
        assertSame("Wrong column ", col3, lastColumn);
    }

    @Test
    public final void testGetFirstColumn() throws DuplicateTimestampException {
        Column firstColumn = columnHistory.getFirstColumn();
        assertNull("getFirstColumn should return null", firstColumn);

        Column col1 = new MutableColumnImpl("column", DataType.getDefault(), 2000, "a");
        columnHistory.addColumn(col1);
        firstColumn = columnHistory.getFirstColumn();
        assertNotNull("getFirstColumn should return a column", firstColumn);
        assertSame("Wrong column ", col1, firstColumn);

        // Without a range request, adding 3000 drops 2000, so the first column moves to col2.
        Column col2 = new MutableColumnImpl("column", DataType.getDefault(), 3000, "b");
        columnHistory.addColumn(col2);
        firstColumn = columnHistory.getFirstColumn();
        assertNotNull("getFirstColumn should return a column", firstColumn);
        assertSame("Wrong column ", col2, firstColumn);

        // After the 10000 range request col2 is kept when col3 arrives, so the first column stays
        // col2.
        columnHistory.getColumnsInRange(0, 10000);

        Column col3 = new MutableColumnImpl("column", DataType.getDefault(), 4000, "c");
        columnHistory.addColumn(col3);
        firstColumn = columnHistory.getFirstColumn();
        assertNotNull("getFirstColumn should return a column", firstColumn);
        assertSame("Wrong column ", col2, firstColumn);
    }

    @Test
    public final void testFindNearestColumn() throws DuplicateTimestampException {
        // A range of 300000 keeps all 199 columns, whose stamps run from 100 to 19900 in steps of
        // 100.
        columnHistory.getColumnsInRange(0, 300000);

        for (int ci = 1; ci < 200; ci++) {
            // Each LongColumnImpl holds three values: ci, 2*ci and 3*ci. Its stamp is 100*ci, so
            // ci = 3 gives the column at 300.
            Column col = new LongColumnImpl("column", 100 * ci, new Integer[] { new Integer(ci),
                    new Integer(2 * ci), new Integer(3 * ci) });
            columnHistory.addColumn(col);
        }

        Column found = columnHistory.findNearestColumn(300);
        assertNotNull("Could find column @ time 300", found);
        assertEquals("Found wrong column", 300, found.getTimeStamp());

        // 100 is the earliest stamp; only a non-null result is checked.
        found = columnHistory.findNearestColumn(100);
        assertNotNull("Could find column @ time 100", found);

        // 101 falls between 100 and 200 and resolves to the column at 100.
        found = columnHistory.findNearestColumn(101);
        assertNotNull("Could find column near time 101", found);
        assertEquals("Found wrong column", 100, found.getTimeStamp());

        // 51 comes before the earliest stamp 100. Null is expected even though 100 is only 49
        // away, so the lookup neither picks by absolute distance nor returns a later column.
        found = columnHistory.findNearestColumn(51);
        assertNull("Unexpectantly found column near time 51", found);
    }

    @Test
    public final void testFindPreviousColumn() throws DuplicateTimestampException {
        // With a period of 2900 and a newest stamp of 4000, the cut-off is 4000 - 2900 = 1100, so
        // all three columns stay.
        columnHistory.getColumnsInRange(0, 2900);
        Column col1 = new MutableColumnImpl("column", DataType.getDefault(), 2000, "a");
        columnHistory.addColumn(col1);
        Column col2 = new MutableColumnImpl("column", DataType.getDefault(), 3000, "b");
        columnHistory.addColumn(col2);
        Column col3 = new MutableColumnImpl("column", DataType.getDefault(), 4000, "c");
        columnHistory.addColumn(col3);

        // The oldest stored column has no predecessor, so the result is null.
        Column prevOfCol1 = columnHistory.findPreviousColumn(col1);
        assertNull("col1 should have no previous column", prevOfCol1);
        Column prevOfCol2 = columnHistory.findPreviousColumn(col2);
        assertNotNull("col2 should have a previous column", prevOfCol2);
        assertSame("Wrong previous column for col2", col1, prevOfCol2);
        Column prevOfCol3 = columnHistory.findPreviousColumn(col3);
        assertNotNull("col3 should have a previous column", prevOfCol3);
        assertSame("Wrong previous column for col2", col2, prevOfCol3);

        // Adding 5000 moves the cut-off to 5000 - 2900 = 2100, which drops the 2000 column, so
        // col2 loses its predecessor.
        Column col4 = new MutableColumnImpl("column", DataType.getDefault(), 5000, "d");
        columnHistory.addColumn(col4);

        prevOfCol2 = columnHistory.findPreviousColumn(col2);
        assertNull("col2 should have no previous column now", prevOfCol2);

    }

    @Test
    public final void testGetColumnsInRange() throws DuplicateTimestampException {
        // The range query returns an empty list, not null, when nothing is stored.
        List<Column> columnsInRange = columnHistory.getColumnsInRange(0, 2900);
        assertNotNull("columnsInRange should have a list", columnsInRange);
        assertEquals("Wrong number in range; ", 0, columnsInRange.size());

        Column col1 = new MutableColumnImpl("column", DataType.getDefault(), 2000, "a");
        columnHistory.addColumn(col1);

        columnsInRange = columnHistory.getColumnsInRange(0, 2900);
        assertNotNull("columnsInRange should have a list", columnsInRange);
        assertEquals("Wrong number in range; ", 1, columnsInRange.size());
        assertTrue("Wrong range", columnsInRange.contains(col1));

        Column col2 = new MutableColumnImpl("column", DataType.getDefault(), 3000, "b");
        columnHistory.addColumn(col2);

        // The start is inclusive: 2000 to 2900 includes the 2000 column but not the one at 3000.
        columnsInRange = columnHistory.getColumnsInRange(2000, 2900);
        assertNotNull("columnsInRange should have a list", columnsInRange);
        assertEquals("Wrong number in range; ", 1, columnsInRange.size());
        assertTrue("Wrong range", columnsInRange.contains(col1));

        columnsInRange = columnHistory.getColumnsInRange(2000, 4000);
        assertNotNull("columnsInRange should have a list", columnsInRange);
        assertEquals("Wrong number in range; ", 2, columnsInRange.size());
        assertTrue("Wrong range", columnsInRange.contains(col1));
        assertTrue("Wrong range", columnsInRange.contains(col2));

        // 3000 to 4000 includes col2 at 3000 and nothing else, since only two columns exist yet.
        columnsInRange = columnHistory.getColumnsInRange(3000, 4000);
        assertNotNull("columnsInRange should have a list", columnsInRange);
        assertEquals("Wrong number in range; ", 1, columnsInRange.size());
        assertTrue("Wrong range", columnsInRange.contains(col2));

        Column col3 = new MutableColumnImpl("column", DataType.getDefault(), 4000, "c");
        columnHistory.addColumn(col3);

        // 3000 to 4500 includes both col2 and col3 at 4000.
        columnsInRange = columnHistory.getColumnsInRange(3000, 4500);
        assertNotNull("columnsInRange should have a list", columnsInRange);
        assertEquals("Wrong number in range; ", 2, columnsInRange.size());
        assertTrue("Wrong range", columnsInRange.contains(col2));
        assertTrue("Wrong range", columnsInRange.contains(col3));

        // The end is exclusive: 3000 to 4000 leaves out col3 at 4000, so ranges are half-open,
        // [start, end).
        columnsInRange = columnHistory.getColumnsInRange(3000, 4000);
        assertNotNull("columnsInRange should have a list", columnsInRange);
        assertEquals("Wrong number in range; ", 1, columnsInRange.size());
        assertTrue("Wrong range", columnsInRange.contains(col2));

    }

    @Test
    public final void testGetColumnByIndex() throws DuplicateTimestampException {
        // An index lookup on an empty history returns null instead of throwing.
        Column columnByIndex = columnHistory.getColumnByIndex(0);
        assertNull("columnByIndex should return no column", columnByIndex);

        // A period of 2900 keeps all three columns added next (4000 - 2900 = 1100).
        columnHistory.getColumnsInRange(0, 2900);
        Column col1 = new MutableColumnImpl("column", DataType.getDefault(), 2000, "a");
        columnHistory.addColumn(col1);

        Column col2 = new MutableColumnImpl("column", DataType.getDefault(), 3000, "b");
        columnHistory.addColumn(col2);

        Column col3 = new MutableColumnImpl("column", DataType.getDefault(), 4000, "c");
        columnHistory.addColumn(col3);

        // Indexes count from the oldest column: 0 is 2000, 1 is 3000, 2 is 4000.
        columnByIndex = columnHistory.getColumnByIndex(0);
        assertNotNull("columnByIndex(0) should return a column", columnByIndex);
        assertSame("Wrong column", col1, columnByIndex);

        columnByIndex = columnHistory.getColumnByIndex(1);
        assertNotNull("columnByIndex(1) should return a column", columnByIndex);
        assertSame("Wrong column", col2, columnByIndex);

        columnByIndex = columnHistory.getColumnByIndex(2);
        assertNotNull("columnByIndex(3) should return a column", columnByIndex);
        assertSame("Wrong column", col3, columnByIndex);

        // Index 3 is one past the end with three columns and also yields null.
        columnByIndex = columnHistory.getColumnByIndex(3);
        assertNull("columnByIndex(4) should return no column", columnByIndex);

    }

    @Test
    public final void testGetColumnByTimestamp() throws DuplicateTimestampException {
        // getTestAccessor exposes an exact-timestamp lookup, which returns null on an empty
        // series.
        Column columnByTimestamp = columnHistory.getTestAccessor().getColumnByTimestamp(2000);
        assertNull("columnByTimestamp(2000) should return no column when series is empty", columnByTimestamp);

        // A period of 2000 still keeps 2000 while the newest stamp is 4000: 4000 - 2000 = 2000, so
        // the cut-off itself is kept.
        columnHistory.getColumnsInRange(0, 2000);

        Column col1 = new MutableColumnImpl("column", DataType.getDefault(), 2000, "a");
        columnHistory.addColumn(col1);

        Column col2 = new MutableColumnImpl("column", DataType.getDefault(), 3000, "b");
        columnHistory.addColumn(col2);

        Column col3 = new MutableColumnImpl("column", DataType.getDefault(), 4000, "c");
        columnHistory.addColumn(col3);

        // Only an exact match counts: 2001 here and 3300 below return null rather than a nearby
        // column.
        columnByTimestamp = columnHistory.getTestAccessor().getColumnByTimestamp(2001);
        assertNull("columnByTimestamp(2001) should return no column", columnByTimestamp);

        columnByTimestamp = columnHistory.getTestAccessor().getColumnByTimestamp(2000);
        assertNotNull("columnByTimestamp(2000) should return a column", columnByTimestamp);
        assertSame("columnByTimestamp(2000) returned wrong column", col1, columnByTimestamp);

        columnByTimestamp = columnHistory.getTestAccessor().getColumnByTimestamp(3000);
        assertNotNull("columnByTimestamp(3000) should return a column", columnByTimestamp);
        assertSame("columnByTimestamp(3000) returned wrong column", col2, columnByTimestamp);

        columnByTimestamp = columnHistory.getTestAccessor().getColumnByTimestamp(3300);
        assertNull("columnByTimestamp(3300) should return no column", columnByTimestamp);

        // After 5000 arrives the cut-off becomes 5000 - 2000 = 3000, so the 2000 column is gone.
        Column col4 = new MutableColumnImpl("column", DataType.getDefault(), 5000, "d");
        columnHistory.addColumn(col4);

        columnByTimestamp = columnHistory.getTestAccessor().getColumnByTimestamp(2000);
        assertNull("columnByTimestamp(2000) should return no column now", columnByTimestamp);

    }

    @Test
    public final void testGetKeyColumnTimeSeries() {
        // Both histories below share this mocked procedure history.
        final ProcedureHistory procedureHistory = mock(ProcedureHistory.class);
        ColumnHistory columnTimeSeries = new ColumnHistory(new FixedIdentifier("me", "pack", "table", "column"), procedureHistory);
        final ColumnHistory keyColumnTimeSeries = new ColumnHistory(new FixedIdentifier("me", "pack", "table", "key"), procedureHistory);

        // allowing lets each stub be called any number of times, including none, so the test does
        // not fix which of these calls the history makes.
        checking(new Expectations()
        {{
                allowing(procedureHistory).getColumnHistory("key"); will(returnValue(keyColumnTimeSeries));
                allowing(procedureHistory).getKeyColumnHistory();   will(returnValue(keyColumnTimeSeries));
                allowing(procedureHistory).getKeyColumnName();      will(returnValue("key"));
                allowing(procedureHistory).isKeyed();               will(returnValue(true));
        }});

        // The data column's history must hand back exactly the keyColumnTimeSeries instance the
        // mock returns.
        ColumnHistory keyColumnTimeSeries1 = columnTimeSeries.getKeyColumnHistory();
        assertNotNull("getKeyColumnTimeSeries should return a column", keyColumnTimeSeries1);
        assertSame("getKeyColumnTimeSeries returned wrong column", keyColumnTimeSeries, keyColumnTimeSeries1);

        // The history whose column name is "key", matching getKeyColumnName, must return null
        // rather than itself.
        assertNull("getKeyColumnTimeSeries should return no column on key column itself", keyColumnTimeSeries
                .getKeyColumnHistory());
    }

    @Test
    public final void testGetMinimumAndMaximumTimeStamp() throws DuplicateTimestampException {
        // -1 marks an empty history for both bounds.
        assertEquals("Wrong minimum time stamp", -1L, columnHistory.getMinimumTimeStamp());
        assertEquals("Wrong maximum time stamp", -1L, columnHistory.getMaximumTimeStamp());

        // A period of 2000 decides which columns survive as newer ones arrive.
        columnHistory.getColumnsInRange(0, 2000);

        Column col1 = new MutableColumnImpl("column", DataType.getDefault(), 2000, "a");
        columnHistory.addColumn(col1);
        assertEquals("Wrong minimum time stamp", 2000, columnHistory.getMinimumTimeStamp());
        assertEquals("Wrong maximum time stamp", 2000, columnHistory.getMaximumTimeStamp());

        Column col2 = new MutableColumnImpl("column", DataType.getDefault(), 3000, "b");
        columnHistory.addColumn(col2);
        assertEquals("Wrong minimum time stamp", 2000, columnHistory.getMinimumTimeStamp());
        assertEquals("Wrong maximum time stamp", 3000, columnHistory.getMaximumTimeStamp());

        Column col3 = new MutableColumnImpl("column", DataType.getDefault(), 4000, "c");
        columnHistory.addColumn(col3);
        assertEquals("Wrong minimum time stamp", 2000, columnHistory.getMinimumTimeStamp());
        assertEquals("Wrong maximum time stamp", 4000, columnHistory.getMaximumTimeStamp());

        // At 4000 the cut-off was 4000 - 2000 = 2000 and col1 stayed. At 5000 it becomes 3000, so
        // col1 leaves and the minimum rises to 3000.
        Column col4 = new MutableColumnImpl("column", DataType.getDefault(), 5000, "d");
        columnHistory.addColumn(col4);
        assertEquals("Wrong minimum time stamp", 3000, columnHistory.getMinimumTimeStamp());
        assertEquals("Wrong maximum time stamp", 5000, columnHistory.getMaximumTimeStamp());
    }

    @Test
    public final void testClear() throws DuplicateTimestampException {
        columnHistory.getColumnsInRange(0, 2000);

        Column col1 = new MutableColumnImpl("column", DataType.getDefault(), 2000, "a");
        columnHistory.addColumn(col1);

        Column col2 = new MutableColumnImpl("column", DataType.getDefault(), 3000, "b");
        columnHistory.addColumn(col2);

        Column col3 = new MutableColumnImpl("column", DataType.getDefault(), 4000, "c");
        columnHistory.addColumn(col3);

        // clear empties the columns and resets both bounds to -1. Unlike clearMemoryData, size,
        // getFirstColumn and getLastColumn still work afterwards and return 0 or null.
        columnHistory.clear();
        assertEquals("Wrong size;", 0, columnHistory.size());
        assertEquals("Wrong minimum time stamp", -1L, columnHistory.getMinimumTimeStamp());
        assertEquals("Wrong maximum time stamp", -1L, columnHistory.getMaximumTimeStamp());

        Column firstColumn = columnHistory.getFirstColumn();
        assertNull("getFirstColumn should return null", firstColumn);

        Column lastColumn = columnHistory.getLastColumn();
        assertNull("getLastColumn should return null", lastColumn);
    }

    @Test
    public final void testPopulateFrom() {
        final ProcedureResult procedureResult1 = mock(ProcedureResult.class, "procedureResult1");
        final ProcedureResult procedureResult2 = mock(ProcedureResult.class, "procedureResult2");
        final Column col1 = new MutableColumnImpl("column", DataType.getDefault(), 2000, "a");
        final Column col2 = new MutableColumnImpl("column", DataType.getDefault(), 3000, "b");

        // oneOf requires exactly one call on each result, passing the history's own column name
        // "column", so populateFrom must ask each result once for its column.
        checking(new Expectations()
        {{
                oneOf(procedureResult1).getProcedureOutputColumn("column");     will(returnValue(col1));
                oneOf(procedureResult2).getProcedureOutputColumn("column");     will(returnValue(col2));
        }});

        columnHistory.populateFrom(procedureResult1);

        Column firstColumn = columnHistory.getFirstColumn();
        assertNotNull("getFirstColumn should return a column", firstColumn);
        assertSame("Wrong column", col1, firstColumn);

        // With no range requested, the second result's column replaces the first, so the first
        // column becomes col2.
        columnHistory.populateFrom(procedureResult2);

        firstColumn = columnHistory.getFirstColumn();
        assertNotNull("getFirstColumn should return a column", firstColumn);
        assertSame("Wrong column", col2, firstColumn);
    }

    @Test
    public void testGetNColumns() throws DuplicateTimestampException {
        // Called on the empty history before anything is added, with a count of 7; afterwards all
        // four added columns are kept.
        columnHistory.getNColumns(0, 7);

        Column col1 = new MutableColumnImpl("column", DataType.getDefault(), 1000, "a");
        Column col2 = new MutableColumnImpl("column", DataType.getDefault(), 2000, "b");
        Column col3 = new MutableColumnImpl("column", DataType.getDefault(), 3000, "c");
        Column col4 = new MutableColumnImpl("column", DataType.getDefault(), 4000, "d");

        columnHistory.addColumn(col1);
        columnHistory.addColumn(col2);
        columnHistory.addColumn(col3);
        columnHistory.addColumn(col4);

        // Returns the columns strictly before 3000, oldest first: 1000 and 2000. The 3000 column
        // itself is not included.
        List<Column> columns = columnHistory.getNColumns(col3.getTimeStamp(), 7);
        assertNotNull("getNColumns should return a column list", columns);
        assertEquals("getNColumns returned the wrong number of columns;", 2, columns.size());
        assertEquals("getNColumns returned the wrong columns;", col1, columns.get(0));
        assertEquals("getNColumns returned the wrong columns;", col2, columns.get(1));

        // From 4001 with a count of 2, the two newest columns before that time come back, 3000
        // then 4000, still in ascending order.
        columns = columnHistory.getNColumns(col4.getTimeStamp() + 1, 2);
        assertNotNull("getNColumns should return a column list", columns);
        assertEquals("getNColumns returned the wrong number of columns;", 2, columns.size());
        assertEquals("getNColumns returned the wrong columns;", col3, columns.get(0));
        assertEquals("getNColumns returned the wrong columns;", col4, columns.get(1));

        // Nothing lies before 1000, so even a count of 12 gives no columns.
        columns = columnHistory.getNColumns(col1.getTimeStamp(), 12);
        assertNotNull("getNColumns should return a column list", columns);
        // TODO, is this actually expected to return 0 columns?
        assertEquals("getNColumns returned the wrong number of columns;", 0, columns.size());

    }

    @Test
    public void testWriteAndRead() throws IOException, DuplicateTimestampException {

        // Reuses testGetNColumns to leave four columns, 1000 to 4000, in the shared field.
        testGetNColumns();

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputter dataOutputStream = new DataOutputter(byteArrayOutputStream);
        // Copied into a new list so the comparison after clearMemoryData uses the contents as they
        // were, whatever getColumns returns.
        List<Column> columnsBeforeWrite = new ArrayList<Column>(columnHistory.getTestAccessor().getColumns());
        // store writes into an in-memory byte stream; clearMemoryData then drops the columns held
        // in memory.
        columnHistory.store(dataOutputStream);
        columnHistory.clearMemoryData();

        // is memory clear?
        List<Column> columns = columnHistory.getTestAccessor().getColumns();
        assertEquals("clearMemoryData did not clear the columns;", 0, columns.size());

        // can I read correctly?
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        DataInputter dataInputStream = new DataInputter(byteArrayInputStream);
        // read must restore an equal list in the same order. assertEquals on lists compares each
        // element with equals, position by position.
        columnHistory.read(dataInputStream);
        columns = columnHistory.getTestAccessor().getColumns();
        assertEquals("read did reload the columns;", columnsBeforeWrite.size(), columns.size());
        assertEquals("read did reload the columns;", columnsBeforeWrite, columns);
    }

    @Test
    public void testAddColumnAfterRead() throws IOException, DuplicateTimestampException {
        // Leaves columns 1000 to 4000 read back from a stream.
        testWriteAndRead();
        // The newest stamp must survive the round trip, because the replace-on-duplicate behaviour
        // from testAddColumnDuplicate is decided against it.
        assertEquals("read lost the newest timestamp;", 4000, columnHistory.getMaximumTimeStamp());
        // A repeat of the newest timestamp replaces that column instead of being appended.
        int held = columnHistory.getTestAccessor().getColumns().size();
        columnHistory.addColumn(new MutableColumnImpl("column", DataType.getDefault(), 4000, "e"));
        // The count is unchanged: the 4000 "e" column takes the place of the read-back 4000
        // column.
        assertEquals("Wrong number of columns;", held, columnHistory.getTestAccessor().getColumns().size());
    }

    /**
     * With no owner, addColumn after clearMemoryData is expected to throw ADKRuntimeException.
     * JUnit passes the test only if that exception escapes.
     */
    @Test(expected = ADKRuntimeException.class)
    public void testClearMemoryData() throws DuplicateTimestampException {
        setupColumnsAndThenClear(null);
        columnHistory.addColumn(new MutableColumnImpl("column", DataType.getDefault(), 8000, "f"));
    }

    @Test(expected = ADKRuntimeException.class)
    public void testClearMemoryData2() throws DuplicateTimestampException {
        setupColumnsAndThenClear(null);
        // findNearestColumn must throw in the cleared state, even for a time before every stored
        // stamp.
        columnHistory.findNearestColumn(88);
    }

    @Test(expected = ADKRuntimeException.class)
    public void testClearMemoryData3() throws DuplicateTimestampException {
        // The helper returns the 4000 column, which exists only in the cleared data, to ask for
        // its predecessor.
        Column column = setupColumnsAndThenClear(null);
        columnHistory.findPreviousColumn(column);
    }

    @Test(expected = ADKRuntimeException.class)
    public void testClearMemoryData4() throws DuplicateTimestampException {
        setupColumnsAndThenClear(null);
        // Index 2 was valid before clearing; it must now throw instead of returning null.
        columnHistory.getColumnByIndex(2);
    }

    @Test(expected = ADKRuntimeException.class)
    public void testClearMemoryData5() throws DuplicateTimestampException {
        setupColumnsAndThenClear(null);
        // Even obtaining the iterable throws; iteration is never reached.
        columnHistory.getColumns();
    }

    @Test(expected = ADKRuntimeException.class)
    public void testClearMemoryData6() throws DuplicateTimestampException {
        setupColumnsAndThenClear(null);
        columnHistory.getColumnsInRange(0, 44);
    }

    @Test(expected = ADKRuntimeException.class)
    public void testClearMemoryData7() throws DuplicateTimestampException {
        setupColumnsAndThenClear(null);
        columnHistory.getFirstColumn();
    }

    @Test(expected = ADKRuntimeException.class)
    public void testClearMemoryData8() throws DuplicateTimestampException {
        setupColumnsAndThenClear(null);
        columnHistory.getLastColumn();
    }

    @Test(expected = ADKRuntimeException.class)
    public void testClearMemoryData9() throws DuplicateTimestampException {
        setupColumnsAndThenClear(null);
        // Even a zero count throws in the cleared state.
        columnHistory.getNColumns(0, 0);
    }

    @Test(expected = ADKRuntimeException.class)
    public void testClearMemoryData10() throws DuplicateTimestampException {
        setupColumnsAndThenClear(null);
        // The cleared state must raise ADKRuntimeException even when the result passed in is null.
        columnHistory.populateFrom(null);
    }

    @Test(expected = ADKRuntimeException.class)
    public void testClearMemoryData11() throws DuplicateTimestampException {
        setupColumnsAndThenClear(null);
        // size also throws, unlike after clear, where it returns 0.
        columnHistory.size();
    }

    @Test(expected = ADKRuntimeException.class)
    public void testClearMemoryDataAndReload() throws DuplicateTimestampException {
        // The owner is given the history only through its constructor and writeColumnsToDisk; the
        // test still expects addColumn to throw after clearing.
        ColumnTimeSeriesOwnerImpl ctso = new ColumnTimeSeriesOwnerImpl(columnHistory);
        // Passing the owner makes the helper capture the four columns into it before clearing.
        setupColumnsAndThenClear(ctso);
        columnHistory.addColumn(new MutableColumnImpl("column", DataType.getDefault(), 8000, "f")); // throws ADK Runtime Exception
        assertEquals("Wrong number of columns", Integer.valueOf(5), columnHistory.getTestAccessor().getColumns());
    }

    @Test(expected = ADKRuntimeException.class)
    public void testClearMemoryDataAndReload2() throws DuplicateTimestampException {
        ColumnTimeSeriesOwnerImpl ctso = new ColumnTimeSeriesOwnerImpl(columnHistory);
        setupColumnsAndThenClear(ctso);
        // Same check as testClearMemoryData2, with the owner holding the columns captured before
        // clearing.
        Column column1 = columnHistory.findNearestColumn(88);  // throws ADK Runtime Exception
        assertEquals("Wrong number of columns", Integer.valueOf(4), columnHistory.getTestAccessor().getColumns());
        assertNotNull("Column is null", column1);

    }

    @Test(expected = ADKRuntimeException.class)
    public void testClearMemoryDataAndReload3() throws DuplicateTimestampException {
        ColumnTimeSeriesOwnerImpl ctso = new ColumnTimeSeriesOwnerImpl(columnHistory);
        Column column = setupColumnsAndThenClear(ctso);
        // Same check as testClearMemoryData3, with the owner present.
        columnHistory.findPreviousColumn(column);
        assertEquals("Wrong number of columns", Integer.valueOf(4), columnHistory.getTestAccessor().getColumns());
    }

    @Test(expected = ADKRuntimeException.class)
    public void testClearMemoryDataAndReload4() throws DuplicateTimestampException {
        ColumnTimeSeriesOwnerImpl ctso = new ColumnTimeSeriesOwnerImpl(columnHistory);
        setupColumnsAndThenClear(ctso);
        // Same check as testClearMemoryData4, with the owner present.
        columnHistory.getColumnByIndex(2);
        assertEquals("Wrong number of columns", Integer.valueOf(4), columnHistory.getTestAccessor().getColumns());
    }

    @Test(expected = ADKRuntimeException.class)
    public void testClearMemoryDataAndReload5() throws DuplicateTimestampException {
        ColumnTimeSeriesOwnerImpl ctso = new ColumnTimeSeriesOwnerImpl(columnHistory);
        setupColumnsAndThenClear(ctso);
        // Same check as testClearMemoryData5, with the owner present.
        columnHistory.getColumns();
        assertEquals("Wrong number of columns", Integer.valueOf(4), columnHistory.getTestAccessor().getColumns());
    }

    @Test(expected = ADKRuntimeException.class)
    public void testClearMemoryDataAndReload6() throws DuplicateTimestampException {
        ColumnTimeSeriesOwnerImpl ctso = new ColumnTimeSeriesOwnerImpl(columnHistory);
        setupColumnsAndThenClear(ctso);
        // Same check as testClearMemoryData6, with the owner present.
        columnHistory.getColumnsInRange(0, 44);
        assertEquals("Wrong number of columns", Integer.valueOf(4), columnHistory.getTestAccessor().getColumns());
    }

    @Test(expected = ADKRuntimeException.class)
    public void testClearMemoryDataAndReload7() throws DuplicateTimestampException {
        ColumnTimeSeriesOwnerImpl ctso = new ColumnTimeSeriesOwnerImpl(columnHistory);
        setupColumnsAndThenClear(ctso);
        // Same check as testClearMemoryData7, with the owner present.
        columnHistory.getFirstColumn();
        assertEquals("Wrong number of columns", Integer.valueOf(4), columnHistory.getTestAccessor().getColumns());
    }

    @Test(expected = ADKRuntimeException.class)
    public void testClearMemoryDataAndReload8() throws DuplicateTimestampException {
        ColumnTimeSeriesOwnerImpl ctso = new ColumnTimeSeriesOwnerImpl(columnHistory);
        setupColumnsAndThenClear(ctso);
        // Same check as testClearMemoryData8, with the owner present.
        columnHistory.getLastColumn();
        assertEquals("Wrong number of columns", Integer.valueOf(4), columnHistory.getTestAccessor().getColumns());
    }

    @Test(expected = ADKRuntimeException.class)
    public void testClearMemoryDataAndReload9() throws DuplicateTimestampException {
        ColumnTimeSeriesOwnerImpl ctso = new ColumnTimeSeriesOwnerImpl(columnHistory);
        setupColumnsAndThenClear(ctso);
        // Same check as testClearMemoryData9, with the owner present.
        columnHistory.getNColumns(0, 0);
        assertEquals("Wrong number of columns", Integer.valueOf(4), columnHistory.getTestAccessor().getColumns());
    }

    @Test(expected = ADKRuntimeException.class)
    public void testClearMemoryDataAndReload10() throws DuplicateTimestampException {
        ColumnTimeSeriesOwnerImpl ctso = new ColumnTimeSeriesOwnerImpl(columnHistory);
        setupColumnsAndThenClear(ctso);
        // Same check as testClearMemoryData10, with the owner present.
        columnHistory.populateFrom(null);
        assertEquals("Wrong number of columns", Integer.valueOf(4), columnHistory.getTestAccessor().getColumns());
    }

    @Test(expected = ADKRuntimeException.class)
    public void testClearMemoryDataAndReload11() throws DuplicateTimestampException {
        ColumnTimeSeriesOwnerImpl ctso = new ColumnTimeSeriesOwnerImpl(columnHistory);
        setupColumnsAndThenClear(ctso);
        // Same check as testClearMemoryData11, with the owner present.
        columnHistory.size();
        assertEquals("Wrong number of columns", Integer.valueOf(4), columnHistory.getTestAccessor().getColumns());
    }

    /**
     * Fills the shared history with four columns at 1000 to 4000 and then calls clearMemoryData.
     * The count request of 7 comes first so none of the four is dropped. It returns the 4000
     * column so callers can look up its predecessor.
     */
    private Column setupColumnsAndThenClear(ColumnTimeSeriesOwnerImpl ctso) throws DuplicateTimestampException {
        columnHistory.getNColumns(0, 7);

        Column col1 = new MutableColumnImpl("column", DataType.getDefault(), 1000, "a");
        Column col2 = new MutableColumnImpl("column", DataType.getDefault(), 2000, "b");
        Column col3 = new MutableColumnImpl("column", DataType.getDefault(), 3000, "c");
        Column col4 = new MutableColumnImpl("column", DataType.getDefault(), 4000, "d");

        columnHistory.addColumn(col1);
        columnHistory.addColumn(col2);
        columnHistory.addColumn(col3);
        columnHistory.addColumn(col4);

        List<Column> columns = columnHistory.getTestAccessor().getColumns();
        // All four columns must be held before clearing; otherwise the later empty check would
        // prove nothing.
        assertEquals("Wrong number of columns;", 4, columns.size());

        if (ctso != null) {
            // Must run before clearMemoryData, since afterwards the accessor lists no columns.
            ctso.writeColumnsToDisk(columnHistory);
        }
        columnHistory.clearMemoryData();
        // is memory clear?
        columns = columnHistory.getTestAccessor().getColumns();
        // clearMemoryData must leave the accessor's column list empty.
        assertEquals("clearMemoryData did not clear the columns;", 0, columns.size());
        return col4;
    }

    /**
     * A small ColumnHistoryOwner that reports no key column and keeps the columns taken by
     * writeColumnsToDisk. readColumnsFromDisk adds them back into the history.
     */
    private static class ColumnTimeSeriesOwnerImpl implements ColumnHistoryOwner {
        /**
         * Null until writeColumnsToDisk runs. readColumnsFromDisk loops over it, so it needs
         * writeColumnsToDisk to have been called first.
         */
        private List<Column> columns;
        /**
         * The history that readColumnsFromDisk adds columns to, fixed at construction.
         */
        private final ColumnHistory columnHistory;

        protected ColumnTimeSeriesOwnerImpl(ColumnHistory cts) {
            columnHistory = cts;
        }

        /**
         * The owner is unkeyed: key name and key history are null, and isKeyed is false.
         */
        @Override
        public String getKeyColumnName() {
            return null;
        }

        @Override
        public ColumnHistory getKeyColumnHistory() {
            return null;
        }

        @Override
        public boolean isKeyed() {
            return false;
        }

        /**
         * Adds the saved columns back in list order. A DuplicateTimestampException is printed and
         * ends the loop at that column, so the columns before it stay added.
         */
        @Override
        public void readColumnsFromDisk() {
            try {
                for (Column column : columns) {
                    columnHistory.addColumn(column);
                }
            } catch (DuplicateTimestampException dte) {
                dte.printStackTrace();
            }
        }

        /**
         * Takes the column list from the given history's test accessor, which need not be the
         * history given to the constructor; the tests pass the same one.
         */
        public void writeColumnsToDisk(ColumnHistory cts) {
            columns = cts.getTestAccessor().getColumns();
        }

    }

}
