/*
 * Unit tests for DataCursor that drive it against jMock mocks of the playback connection pool, a
 * JDBC connection, a prepared statement and a result set. Each test builds a cursor through
 * initCursor, declares the exact calls that open(), next(), hasNext() or close() must make, and
 * then runs the cursor, so the mockery rejects any call that was not declared. Opening locks a
 * READ connection from the pool, prepares mode-specific SQL taken from the cursor's test accessor,
 * binds the domain, the lowercased names and the time bounds, executes, and advances the result
 * set once. Later tests call the open tests as their first step and add further expectations to
 * the same mocks, so the state left by that first open carries into them.
 */
package test.quest.adk.data.store.playback;

import com.raldaro.adk.ADKRuntimeException;
import com.raldaro.adk.data.DataRow;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.column.MutableIdentifier;
import com.raldaro.adk.data.store.EnhancedConnection;
import com.raldaro.adk.data.store.playback.AbstractCursor;
import com.raldaro.adk.data.store.playback.CursorMode;
import com.raldaro.adk.data.store.playback.DataCursor;
import com.raldaro.adk.data.store.playback.PlaybackConnectionPool;
import com.raldaro.adk.data.store.playback.PlaybackDataTable.DatabaseAction;
import com.raldaro.adk.data.store.playback.PlaybackDataTable.PlaybackDataColumn;
import com.raldaro.adk.util.Strings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.NoSuchElementException;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * The context mockery and the unqualified assert and fail methods are not declared here and come
 * through MockBaseClass.
 */
public class DataCursorTest extends MockBaseClass {
    private static final String DOMAIN_ID = "DOMAIN_ID";
    private static final String ME_NAME = "testME";
    private static final String PACKAGE_NAME = "testPackage";
    private static final String TABLE_NAME = "testTable";
    private static final String COLUMN_DATA = "testData";
    /**
     * Epoch zero. It is bound as the lower time bound in ascending and descending queries, while
     * LATEST mode never binds a start time.
     */
    private static final long START_TIME = 0;
    /**
     * Captured once when the class loads, so the cursor and every expectation build equal
     * Timestamps from the same millisecond value. It is also the row timestamp returned by the
     * mocked result set in testNext.
     */
    private static final long END_TIME = System.currentTimeMillis();
    /**
     * Passed to the cursor and expected again as the purpose argument of every lockConnection
     * call; a different string would not match.
     */
    private static final String PURPOSE = "testPurpose";
    /**
     * Names a single table. The cursor lowercases each of its three parts when binding them, as
     * the setString expectations show, so "testME" is bound as "testme".
     */
    private static final Identifier TABLE_ID = new FixedIdentifier(ME_NAME, PACKAGE_NAME, TABLE_NAME);

    // Objects mocked to test against
    private PlaybackConnectionPool mockConnectionPool;
    /**
     * The underlying connection wrapped by enhancedConnection; the isClosed and prepareStatement
     * expectations are placed on it directly.
     */
    private Connection mockConnection;
    /**
     * One statement mock serves every open, including opens on a replacement connection. Reuse and
     * re-preparation are therefore told apart only by whether a prepareStatement call is expected.
     */
    private PreparedStatement mockStatement;
    /**
     * Returned by getResultSet on each execution; its next() results decide what hasNext() reports
     * and when the cursor closes itself.
     */
    private ResultSet mockResultSet;

    // Enhanced connection for read lock after the open
    private EnhancedConnection enhancedConnection;

    // Cursor to test against
    private DataCursor cursor;

    // test accessors
    private DataCursor.DataCursorTestAccessor testAccessor;
    /**
     * Filled in from each newly built cursor inside initCursor and stays null until then.
     */
    private AbstractCursor<?>.AbstractCursorTestAccessor abstractTestAccessor;

    /**
     * Runs before each test, so every test starts with fresh mocks and no expectations left over
     * from another test.
     */
    @Before
    public void setupPlaybackCursor() {
        makeTestThreadSafe();
        mockConnectionPool = context.mock(PlaybackConnectionPool.class);
        mockConnection = context.mock(Connection.class);
        mockStatement = context.mock(PreparedStatement.class);
        mockResultSet = context.mock(ResultSet.class);
        // The wrapper is built with READ to match the lock type the cursor requests. Returning it
        // from lockConnection routes the cursor's JDBC calls to mockConnection.
        enhancedConnection = new EnhancedConnection(mockConnection, DatabaseAction.READ);
        // Exposes the SQL text each mode prepares, so the prepareStatement expectations match the
        // generated query without copying it into this class.
        testAccessor = DataCursor.getDataTestAccessor();
        assertNotNull("Data cursor test accessor was null", testAccessor);
    }

    /**
     * Builds the cursor under test with the fixed domain ID and stores both the cursor and its
     * abstract accessor in fields. The constructor makes no mock calls, because callers declare
     * expectations only after this returns. It can throw, which testWildcardTableError relies on.
     */
    private void initCursor(final PlaybackConnectionPool connectionPool,
            final Identifier tableID, final long startTime, final long endTime,
            final CursorMode cursorMode, final String purpose) {
        cursor = new DataCursor(DOMAIN_ID, connectionPool, tableID, startTime, endTime,
                cursorMode, purpose);
        abstractTestAccessor = cursor.getAbstractTestAccessor();
        assertNotNull("Abstract cursor test accessor was null", abstractTestAccessor);
    }

    /**
     * Opens an ascending cursor over the range 0 to END_TIME and checks that open() returns the
     * same cursor with a row waiting. Several other tests call it as their setup step.
     */
    @Test
    public void testOpenAscending() throws Exception {
        initCursor(mockConnectionPool, TABLE_ID, START_TIME, END_TIME, CursorMode.ASCENDING,
                PURPOSE);

        // Simulate a DoNothingAction from preparing a simple statement
        context.checking(new EnhancedExpectations() {
            {
                // Setup init
                oneOf(mockConnectionPool).isAvailable();
                will(returnValue(true));
                // The cursor asks for a READ lock with a 30000 ms wait, tagged with the purpose
                // string. A different action, purpose or timeout would not match and would fail
                // the test.
                oneOf(mockConnectionPool).lockConnection(DatabaseAction.READ, PURPOSE,
                        30000L);
                will(returnValue(enhancedConnection));
                // oneOf allows exactly one isClosed check in this open. jMock counts calls but,
                // since no sequence is declared, it does not enforce their order.
                oneOf(mockConnection).isClosed();
                retFalse();
                // The first open on a connection prepares the ascending SQL on that connection.
                oneOf(mockConnection).prepareStatement(testAccessor.getAscendingSQL());
                will(returnValue(mockStatement));
                // Clearing first means no value bound by an earlier execution of the same
                // statement can carry into this one.
                oneOf(mockStatement).clearParameters();
                // Ascending binding order: index 1 is the domain ID, indexes 2 to 4 are the
                // lowercased entity, package and table names, and indexes 5 and 6 are the start
                // and end bounds.
                oneOf(mockStatement).setString(1, DOMAIN_ID);
                oneOf(mockStatement).setString(2, ME_NAME.toLowerCase());
                oneOf(mockStatement).setString(3, PACKAGE_NAME.toLowerCase());
                oneOf(mockStatement).setString(4, TABLE_NAME.toLowerCase());
                oneOf(mockStatement).setTimestamp(5, new Timestamp(START_TIME));
                oneOf(mockStatement).setTimestamp(6, new Timestamp(END_TIME));
                // A 90-second query timeout is set on every execution, including executions of a
                // reused statement.
                oneOf(mockStatement).setQueryTimeout(
                        90);
                oneOf(mockStatement).execute();
                // The cursor calls execute and then fetches the result set separately, so both
                // calls must be declared.
                oneOf(mockStatement).getResultSet();
                will(returnValue(mockResultSet));
                // open advances the result set once. This true is what the later hasNext()
                // reports, and hasNext() makes no further mock call because none is declared.
                oneOf(mockResultSet).next();
                will(returnValue(true));
            }
        });

        DataCursor openValue = cursor.open();
        assertEquals("open() did not return the cursor instance", cursor, openValue);
        assertTrue("cursor should have data", cursor.hasNext());
    }

    @Test
    public void testOpenDescending() throws Exception {
        // An end time of -1 is passed in descending mode. The cursor still binds a Timestamp at
        // index 6, but this test accepts any value there, so the value -1 is converted to is not
        // checked.
        initCursor(mockConnectionPool, TABLE_ID, START_TIME, -1L,
                CursorMode.DESCENDING, PURPOSE);

        // Simulate a DoNothingAction from preparing a simple statement
        context.checking(new EnhancedExpectations() {
            {
                // Setup init
                oneOf(mockConnectionPool).isAvailable();
                will(returnValue(true));
                oneOf(mockConnectionPool).lockConnection(DatabaseAction.READ, PURPOSE,
                        30000L);
                will(returnValue(enhancedConnection));
                // allowing accepts any number of isClosed checks, unlike the ascending open, which
                // allows exactly one.
                allowing(mockConnection).isClosed();
                retFalse();
                oneOf(mockConnection).prepareStatement(testAccessor.getDescendingSQL());
                will(returnValue(mockStatement));
                oneOf(mockStatement).clearParameters();
                oneOf(mockStatement).setString(1, DOMAIN_ID);
                oneOf(mockStatement).setString(2, ME_NAME.toLowerCase());
                oneOf(mockStatement).setString(3, PACKAGE_NAME.toLowerCase());
                oneOf(mockStatement).setString(4, TABLE_NAME.toLowerCase());
                oneOf(mockStatement).setTimestamp(5, new Timestamp(START_TIME));
                // Index 6 is matched by type only, using the equal and any matchers, because of
                // the -1 end time.
                oneOf(mockStatement).setTimestamp(with(equal(6)), with(any(Timestamp.class)));
                oneOf(mockStatement).setQueryTimeout(
                        90);
                oneOf(mockStatement).execute();
                oneOf(mockStatement).getResultSet();
                will(returnValue(mockResultSet));
                oneOf(mockResultSet).next();
                will(returnValue(true));
            }
        });

        DataCursor openValue = cursor.open();
        assertEquals("open() did not return the cursor instance", cursor, openValue);
        assertTrue("cursor should have data", cursor.hasNext());
    }

    @Test
    public void testOpenLatest() throws Exception {
        initCursor(mockConnectionPool, TABLE_ID, START_TIME, END_TIME, CursorMode.LATEST,
                PURPOSE);

        // Simulate a DoNothingAction from preparing a simple statement
        context.checking(new EnhancedExpectations() {
            {
                // Setup init
                oneOf(mockConnectionPool).isAvailable();
                will(returnValue(true));
                oneOf(mockConnectionPool).lockConnection(DatabaseAction.READ, PURPOSE,
                        30000L);
                will(returnValue(enhancedConnection));
                allowing(mockConnection).isClosed();
                retFalse();
                // LATEST mode has its own SQL, prepared on the first open like the other modes.
                oneOf(mockConnection).prepareStatement(testAccessor.getLatestSQL());
                will(returnValue(mockStatement));
                oneOf(mockStatement).clearParameters();
                oneOf(mockStatement).setString(1, DOMAIN_ID);
                oneOf(mockStatement).setString(2, ME_NAME.toLowerCase());
                oneOf(mockStatement).setString(3, PACKAGE_NAME.toLowerCase());
                oneOf(mockStatement).setString(4, TABLE_NAME.toLowerCase());
                // LATEST binds the domain and the three lowercased names twice, at indexes 1 to 4
                // and again at 5 to 8. It then binds only END_TIME at index 9 and never binds
                // START_TIME.
                oneOf(mockStatement).setString(5, DOMAIN_ID);
                oneOf(mockStatement).setString(6, ME_NAME.toLowerCase());
                oneOf(mockStatement).setString(7, PACKAGE_NAME.toLowerCase());
                oneOf(mockStatement).setString(8, TABLE_NAME.toLowerCase());
                oneOf(mockStatement).setTimestamp(9, new Timestamp(END_TIME));
                oneOf(mockStatement).setQueryTimeout(
                        90);
                oneOf(mockStatement).execute();
                oneOf(mockStatement).getResultSet();
                will(returnValue(mockResultSet));
                oneOf(mockResultSet).next();
                will(returnValue(true));
            }
        });

        DataCursor openValue = cursor.open();
        assertEquals("open() did not return the cursor instance", cursor, openValue);
        assertTrue("cursor should have data", cursor.hasNext());
    }

    /**
     * Tracks statement caching across three opens. A second open on the same connection reuses the
     * statement, a different connection forces re-preparation, and a further open on that new
     * connection reuses the statement again.
     */
    @Test
    public void testAscendingStatementPreparation() throws Exception {
        // Get a cursor working first
        testOpenAscending();

        // Now prove that a second open gets everything it needs from the cached instances
        context.checking(new EnhancedExpectations() {
            {
                // Setup init
                oneOf(mockConnectionPool).isAvailable();
                will(returnValue(true));
                oneOf(mockConnectionPool).lockConnection(DatabaseAction.READ, PURPOSE,
                        30000L);
                will(returnValue(enhancedConnection));
                // No prepareStatement call is expected in this block, so this second open on the
                // same connection must reuse the statement prepared by testOpenAscending.
                // Preparing again would be an unexpected call.
                allowing(mockConnection).isClosed();
                retFalse();

                // Prepare the statement once again
                oneOf(mockStatement).clearParameters();
                oneOf(mockStatement).setString(1, DOMAIN_ID);
                oneOf(mockStatement).setString(2, ME_NAME.toLowerCase());
                oneOf(mockStatement).setString(3, PACKAGE_NAME.toLowerCase());
                oneOf(mockStatement).setString(4, TABLE_NAME.toLowerCase());
                oneOf(mockStatement).setTimestamp(5, new Timestamp(START_TIME));
                oneOf(mockStatement).setTimestamp(6, new Timestamp(END_TIME));
                oneOf(mockStatement).setQueryTimeout(
                        90);
                oneOf(mockStatement).execute();
                oneOf(mockStatement).getResultSet();
                will(returnValue(mockResultSet));
                oneOf(mockResultSet).next();
                will(returnValue(true));
            }
        });

        DataCursor openValue = cursor.open();
        assertEquals("open() did not return the cursor instance", cursor, openValue);

        // Now prove that a second open with a different connection goes to the sql
        // generator again
        final Connection newMockConnection = context.mock(Connection.class, "newMockConnection");
        // Wrapped as WRITE even though the cursor asks the pool for READ. The pool mock returns it
        // anyway, and the expectations only check that the new underlying connection prepares the
        // ascending SQL.
        EnhancedConnection newEnhancedConnection = new EnhancedConnection(newMockConnection,
                DatabaseAction.WRITE);
        context.checking(new EnhancedExpectations() {
            {
                // Setup init
                oneOf(mockConnectionPool).isAvailable();
                will(returnValue(true));
                oneOf(mockConnectionPool).lockConnection(DatabaseAction.READ, PURPOSE,
                        30000L);
                will(returnValue(newEnhancedConnection));
                allowing(newMockConnection).isClosed();
                retFalse();
                // Because the connection has changed, the cursor prepares again, this time on
                // newMockConnection. The returned statement is the same mock object as before.
                oneOf(newMockConnection).prepareStatement(testAccessor.getAscendingSQL());
                will(returnValue(mockStatement));
                oneOf(mockStatement).clearParameters();
                oneOf(mockStatement).setString(1, DOMAIN_ID);
                oneOf(mockStatement).setString(2, ME_NAME.toLowerCase());
                oneOf(mockStatement).setString(3, PACKAGE_NAME.toLowerCase());
                oneOf(mockStatement).setString(4, TABLE_NAME.toLowerCase());
                oneOf(mockStatement).setTimestamp(5, new Timestamp(START_TIME));
                oneOf(mockStatement).setTimestamp(6, new Timestamp(END_TIME));
                oneOf(mockStatement).setQueryTimeout(
                        90);
                oneOf(mockStatement).execute();
                oneOf(mockStatement).getResultSet();
                will(returnValue(mockResultSet));
                oneOf(mockResultSet).next();
                will(returnValue(true));
            }
        });

        openValue = cursor.open();
        assertEquals("open() did not return the cursor instance", cursor, openValue);

        // Now prove that a further open with the same connection reuses the prepared
        // statement
        context.checking(new EnhancedExpectations() {
            {
                // Setup init
                oneOf(mockConnectionPool).isAvailable();
                will(returnValue(true));
                oneOf(mockConnectionPool).lockConnection(DatabaseAction.READ, PURPOSE,
                        30000L);
                // This block declares no isClosed call. The allowing on newMockConnection from the
                // previous block stays registered in the mockery, so isClosed checks are still
                // accepted, and the absence of prepareStatement again shows that the statement is
                // reused.
                will(returnValue(newEnhancedConnection));

                // Prepare the statement once again
                oneOf(mockStatement).clearParameters();
                oneOf(mockStatement).setString(1, DOMAIN_ID);
                oneOf(mockStatement).setString(2, ME_NAME.toLowerCase());
                oneOf(mockStatement).setString(3, PACKAGE_NAME.toLowerCase());
                oneOf(mockStatement).setString(4, TABLE_NAME.toLowerCase());
                oneOf(mockStatement).setTimestamp(5, new Timestamp(START_TIME));
                oneOf(mockStatement).setTimestamp(6, new Timestamp(END_TIME));
                oneOf(mockStatement).setQueryTimeout(
                        90);
                oneOf(mockStatement).execute();
                oneOf(mockStatement).getResultSet();
                will(returnValue(mockResultSet));
                oneOf(mockResultSet).next();
                will(returnValue(true));
            }
        });

        openValue = cursor.open();
        assertEquals("open() did not return the cursor instance", cursor, openValue);
    }

    @Test
    public void testDescendingStatementPreparation() throws Exception {
        // Opens in descending mode with the -1 end time, which the cursor keeps for both later
        // opens.
        testOpenDescending();

        // Now prove that a second open gets everything it needs from the cached instances
        context.checking(new EnhancedExpectations() {
            {
                // Setup init
                oneOf(mockConnectionPool).isAvailable();
                will(returnValue(true));
                oneOf(mockConnectionPool).lockConnection(DatabaseAction.READ, PURPOSE,
                        30000L);
                // No isClosed call is declared here either; the allowing on mockConnection from
                // testOpenDescending still covers it.
                will(returnValue(enhancedConnection));

                // Prepare the statement once again
                oneOf(mockStatement).clearParameters();
                oneOf(mockStatement).setString(1, DOMAIN_ID);
                oneOf(mockStatement).setString(2, ME_NAME.toLowerCase());
                oneOf(mockStatement).setString(3, PACKAGE_NAME.toLowerCase());
                oneOf(mockStatement).setString(4, TABLE_NAME.toLowerCase());
                oneOf(mockStatement).setTimestamp(5, new Timestamp(START_TIME));
                // Index 6 is again matched by type only, because the cursor still holds the -1 end
                // time.
                oneOf(mockStatement).setTimestamp(with(equal(6)), with(any(Timestamp.class)));
                oneOf(mockStatement).setQueryTimeout(
                        90);
                oneOf(mockStatement).execute();
                oneOf(mockStatement).getResultSet();
                will(returnValue(mockResultSet));
                oneOf(mockResultSet).next();
                will(returnValue(true));
            }
        });

        DataCursor openValue = cursor.open();
        assertEquals("open() did not return the cursor instance", cursor, openValue);

        // Now prove that a second open with a different connection goes to the sql
        // generator again
        final Connection newMockConnection = context.mock(Connection.class, "newMockConnection");
        EnhancedConnection newEnhancedConnection = new EnhancedConnection(newMockConnection,
                DatabaseAction.WRITE);
        context.checking(new EnhancedExpectations() {
            {
                // Setup init
                oneOf(mockConnectionPool).isAvailable();
                will(returnValue(true));
                oneOf(mockConnectionPool).lockConnection(DatabaseAction.READ, PURPOSE,
                        30000L);
                will(returnValue(newEnhancedConnection));
                allowing(newMockConnection).isClosed();
                retFalse();
                // The new connection makes the cursor prepare the descending SQL again.
                oneOf(newMockConnection).prepareStatement(testAccessor.getDescendingSQL());
                will(returnValue(mockStatement));
                oneOf(mockStatement).clearParameters();
                oneOf(mockStatement).setString(1, DOMAIN_ID);
                oneOf(mockStatement).setString(2, ME_NAME.toLowerCase());
                oneOf(mockStatement).setString(3, PACKAGE_NAME.toLowerCase());
                oneOf(mockStatement).setString(4, TABLE_NAME.toLowerCase());
                oneOf(mockStatement).setTimestamp(5, new Timestamp(START_TIME));
                oneOf(mockStatement).setTimestamp(with(equal(6)), with(any(Timestamp.class)));
                oneOf(mockStatement).setQueryTimeout(
                        90);
                oneOf(mockStatement).execute();
                oneOf(mockStatement).getResultSet();
                will(returnValue(mockResultSet));
                oneOf(mockResultSet).next();
                will(returnValue(true));
            }
        });

        openValue = cursor.open();
        assertEquals("open() did not return the cursor instance", cursor, openValue);
    }

    @Test
    public void testLatestStatementPreparation() throws Exception {
        // Opens the LATEST cursor inline rather than calling testOpenLatest, so the first open
        // allows exactly one isClosed check.
        initCursor(mockConnectionPool, TABLE_ID, START_TIME, END_TIME, CursorMode.LATEST,
                PURPOSE);

        // Simulate a DoNothingAction from preparing a simple statement
        context.checking(new EnhancedExpectations() {
            {
                // Setup init
                oneOf(mockConnectionPool).isAvailable();
                will(returnValue(true));
                oneOf(mockConnectionPool).lockConnection(DatabaseAction.READ, PURPOSE,
                        30000L);
                will(returnValue(enhancedConnection));
                // Exactly one check is allowed. Later opens use newMockConnection, so any further
                // isClosed call on this mock would fail the test.
                oneOf(mockConnection).isClosed();
                retFalse();
                oneOf(mockConnection).prepareStatement(testAccessor.getLatestSQL());
                will(returnValue(mockStatement));
                oneOf(mockStatement).clearParameters();
                oneOf(mockStatement).setString(1, DOMAIN_ID);
                oneOf(mockStatement).setString(2, ME_NAME.toLowerCase());
                oneOf(mockStatement).setString(3, PACKAGE_NAME.toLowerCase());
                oneOf(mockStatement).setString(4, TABLE_NAME.toLowerCase());
                oneOf(mockStatement).setString(5, DOMAIN_ID);
                oneOf(mockStatement).setString(6, ME_NAME.toLowerCase());
                oneOf(mockStatement).setString(7, PACKAGE_NAME.toLowerCase());
                oneOf(mockStatement).setString(8, TABLE_NAME.toLowerCase());
                oneOf(mockStatement).setTimestamp(9, new Timestamp(END_TIME));
                oneOf(mockStatement).setQueryTimeout(
                        90);
                oneOf(mockStatement).execute();
                oneOf(mockStatement).getResultSet();
                will(returnValue(mockResultSet));
                oneOf(mockResultSet).next();
                will(returnValue(true));
            }
        });

        DataCursor openValue = cursor.open();
        assertSame("open() did not return the cursor instance", cursor, openValue);

        // Now prove that a second open with a different connection goes to the sql
        // generator again
        final Connection newMockConnection = context.mock(Connection.class, "newMockConnection");
        EnhancedConnection newEnhancedConnection = new EnhancedConnection(newMockConnection,
                DatabaseAction.WRITE);
        context.checking(new EnhancedExpectations() {
            {
                // Setup init
                oneOf(mockConnectionPool).isAvailable();
                will(returnValue(true));
                oneOf(mockConnectionPool).lockConnection(DatabaseAction.READ, PURPOSE,
                        30000L);
                will(returnValue(newEnhancedConnection));
                allowing(newMockConnection).isClosed();
                retFalse();
                // As in the other modes, a changed connection makes the cursor prepare the LATEST
                // SQL again.
                oneOf(newMockConnection).prepareStatement(testAccessor.getLatestSQL());
                will(returnValue(mockStatement));
                oneOf(mockStatement).clearParameters();
                oneOf(mockStatement).setString(1, DOMAIN_ID);
                oneOf(mockStatement).setString(2, ME_NAME.toLowerCase());
                oneOf(mockStatement).setString(3, PACKAGE_NAME.toLowerCase());
                oneOf(mockStatement).setString(4, TABLE_NAME.toLowerCase());
                oneOf(mockStatement).setString(5, DOMAIN_ID);
                oneOf(mockStatement).setString(6, ME_NAME.toLowerCase());
                oneOf(mockStatement).setString(7, PACKAGE_NAME.toLowerCase());
                oneOf(mockStatement).setString(8, TABLE_NAME.toLowerCase());
                oneOf(mockStatement).setTimestamp(9, new Timestamp(END_TIME));
                oneOf(mockStatement).setQueryTimeout(
                        90);
                oneOf(mockStatement).execute();
                oneOf(mockStatement).getResultSet();
                will(returnValue(mockResultSet));
                oneOf(mockResultSet).next();
                will(returnValue(true));
            }
        });

        openValue = cursor.open();
        assertEquals("open() did not return the cursor instance", cursor, openValue);

        // Now prove that a further open with the same connection reuses the prepared
        // statement
        context.checking(new EnhancedExpectations() {
            {
                // Setup init
                oneOf(mockConnectionPool).isAvailable();
                will(returnValue(true));
                oneOf(mockConnectionPool).lockConnection(DatabaseAction.READ, PURPOSE,
                        30000L);
                // No prepareStatement call is expected, so the third open on the same new
                // connection must reuse the LATEST statement, while still binding all nine
                // parameters.
                will(returnValue(newEnhancedConnection));

                // Prepare the statement once again
                oneOf(mockStatement).clearParameters();
                oneOf(mockStatement).setString(1, DOMAIN_ID);
                oneOf(mockStatement).setString(2, ME_NAME.toLowerCase());
                oneOf(mockStatement).setString(3, PACKAGE_NAME.toLowerCase());
                oneOf(mockStatement).setString(4, TABLE_NAME.toLowerCase());
                oneOf(mockStatement).setString(5, DOMAIN_ID);
                oneOf(mockStatement).setString(6, ME_NAME.toLowerCase());
                oneOf(mockStatement).setString(7, PACKAGE_NAME.toLowerCase());
                oneOf(mockStatement).setString(8, TABLE_NAME.toLowerCase());
                oneOf(mockStatement).setTimestamp(9, new Timestamp(END_TIME));
                oneOf(mockStatement).setQueryTimeout(
                        90);
                oneOf(mockStatement).execute();
                oneOf(mockStatement).getResultSet();
                will(returnValue(mockResultSet));
                oneOf(mockResultSet).next();
                will(returnValue(true));
            }
        });

        openValue = cursor.open();
        assertEquals("open() did not return the cursor instance", cursor, openValue);
    }

    @Test
    public void testWildcardTableError() {
        // A "*" table name does not identify one specific table, and the constructor rejects it
        // with an AssertionError.
        MutableIdentifier wildID = new MutableIdentifier(ME_NAME, PACKAGE_NAME, "*");
        try {
            initCursor(mockConnectionPool, wildID, START_TIME, END_TIME, CursorMode.ASCENDING,
                    PURPOSE);
            // fail() itself throws AssertionError. If construction succeeded, the catch below
            // would still run, and the message comparison would then fail the test.
            fail("Expected assertion error wasn't thrown");
        } catch (AssertionError ae) {
            // The expected text ends with the identifier's toString, so a change to how
            // MutableIdentifier prints itself also changes this message.
            assertEquals("Invalid error message: ",
                    "tableID must refer to a specific table: " + wildID, ae.getMessage());
        }
    }

    @Test
    public void testClose() throws Exception {
        testOpenAscending();

        context.checking(new EnhancedExpectations() {
            {
                // A normal close releases the result set and returns the READ lock through
                // unlockConnection rather than clearConnection.
                oneOf(mockResultSet).close();
                oneOf(mockConnectionPool).unlockConnection(DatabaseAction.READ);
            }
        });
        // The second close that follows declares no expectations, so it must make no call on the
        // mocks. Closing the result set or unlocking again would be an unexpected invocation.
        cursor.close();

        // Simulate a second close doesn't cause a failure
        cursor.close();
    }

    @Test
    public void testNext() throws Exception {
        testOpenAscending();

        context.checking(new EnhancedExpectations() {
            {
                // Fetch the data
                oneOf(mockResultSet).getTimestamp(PlaybackDataColumn.TIMESTAMP.getColumnName());
                // next() reads the row by the column names PlaybackDataColumn defines: the
                // timestamp first, then the entity, package and table names and the data.
                will(returnValue(new Timestamp(END_TIME)));
                oneOf(mockResultSet).getString(PlaybackDataColumn.ME_NAME.getColumnName());
                will(returnValue(ME_NAME));
                oneOf(mockResultSet).getString(PlaybackDataColumn.PACKAGE_NAME.getColumnName());
                will(returnValue(PACKAGE_NAME));
                oneOf(mockResultSet).getString(PlaybackDataColumn.TABLE_NAME.getColumnName());
                will(returnValue(TABLE_NAME));
                oneOf(mockResultSet).getString(PlaybackDataColumn.DATA.getColumnName());
                will(returnValue(COLUMN_DATA));
                // After building the row, next() advances the result set to look ahead. Returning
                // false here marks the end of the data.
                oneOf(mockResultSet).next();
                will(returnValue(false));

                // This was the last fetch, so close it up
                oneOf(mockResultSet).close();
                // Reaching the end inside next() closes the result set and unlocks the READ lock,
                // without any explicit close().
                oneOf(mockConnectionPool).unlockConnection(DatabaseAction.READ);
            }
        });

        DataRow data = cursor.next();
        // The row's timestamp comes back as milliseconds, so it compares directly with END_TIME,
        // which the mock returned wrapped in a Timestamp.
        assertEquals("playback data timestamp is wrong:", END_TIME, data.getTimestamp());
        assertEquals("playback data customer object name is wrong:", ME_NAME,
                data.getMonitoredEntityName());
        assertEquals("playback data package name is wrong:", PACKAGE_NAME, data.getPackageName());
        assertEquals("playback data table name is wrong:", TABLE_NAME, data.getTableName());
        assertEquals("playback data column data is wrong:", COLUMN_DATA, data.getColumnData());
        // hasNext() reflects the false from the look-ahead and makes no further mock call.
        assertFalse("hasNext() was true for empty result set", cursor.hasNext());
    }

    @Test(expected = ADKRuntimeException.class)
    public void testFetchFailure() throws Exception {
        testOpenAscending();

        context.checking(new EnhancedExpectations() {
            {
                // Fetch the failure
                oneOf(mockResultSet).getTimestamp(PlaybackDataColumn.TIMESTAMP.getColumnName());
                // A SQLException is thrown while reading the first column of the current row.
                will(throwException(new SQLException("test column fetch failure")));
                // The pool decides whether the error is fatal. With true, the cursor clears the
                // connection instead of unlocking it.
                oneOf(mockConnectionPool).isFatalError(with(any(Exception.class)));
                retTrue();

                // This was the last fetch, so close it up
                oneOf(mockResultSet).close();
                // clearConnection appears in place of the unlockConnection seen in a normal close,
                // and the result set is still closed.
                oneOf(mockConnectionPool).clearConnection(DatabaseAction.READ);
            }
        });

        // The SQL failure surfaces from next() as ADKRuntimeException, the type the test expects.
        cursor.next();
    }

    @Test(expected = ADKRuntimeException.class)
    public void testHasNextFailure() throws Exception {
        // The row reads succeed, but the look-ahead advance inside next() fails. The failure is
        // reported by that same next() call rather than by a later hasNext().
        testOpenAscending();

        context.checking(new EnhancedExpectations() {
            {
                // Fetch the data just fine
                oneOf(mockResultSet).getTimestamp(PlaybackDataColumn.TIMESTAMP.getColumnName());
                will(returnValue(new Timestamp(END_TIME)));
                oneOf(mockResultSet).getString(PlaybackDataColumn.ME_NAME.getColumnName());
                will(returnValue(ME_NAME));
                oneOf(mockResultSet).getString(PlaybackDataColumn.PACKAGE_NAME.getColumnName());
                will(returnValue(PACKAGE_NAME));
                oneOf(mockResultSet).getString(PlaybackDataColumn.TABLE_NAME.getColumnName());
                will(returnValue(TABLE_NAME));
                oneOf(mockResultSet).getString(PlaybackDataColumn.DATA.getColumnName());
                will(returnValue(COLUMN_DATA));
                oneOf(mockResultSet).next();
                // Because this failure comes from the look-ahead, the row already read is never
                // returned; the exception replaces it.
                will(throwException(new SQLException("test hasNext() failure")));
                oneOf(mockConnectionPool).isFatalError(with(any(Exception.class)));
                retTrue();

                // This was the last fetch, so close it up
                oneOf(mockResultSet).close();
                oneOf(mockConnectionPool).clearConnection(DatabaseAction.READ);
            }
        });

        cursor.next();
    }

    /**
     * testNext leaves the cursor past its only row and already closed. Calling next() again throws
     * NoSuchElementException without touching the mocks, since any mock call would raise a jMock
     * error instead.
     */
    @Test(expected = NoSuchElementException.class)
    public void testExhaustedCursor() throws Exception {
        // Do a real fetch first
        testNext();

        // Now verify that iterating the cursor past its end throws a runtime exception
        cursor.next();
    }

    /**
     * An unopened cursor still produces a non-empty description. No expectations are declared, so
     * toString makes no mock calls.
     */
    @Test
    public void testToString() {
        initCursor(mockConnectionPool, TABLE_ID, START_TIME, END_TIME, CursorMode.ASCENDING,
                PURPOSE);
        assertFalse("toString() returned a null or empty value",
                Strings.isNullOrEmpty(cursor.toString()));
    }
}
