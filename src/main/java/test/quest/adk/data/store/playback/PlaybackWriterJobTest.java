/*
 * Drives PlaybackWriterJob against mocked pool, connection, statement and communications service.
 * queueTransaction fills the writer's queue, and runJob drains it by locking a WRITE connection,
 * preparing each transaction's insert SQL, inserting, committing and unlocking. Failure tests show
 * what stays queued: a failed commit empties the queue and raises UPDATE_ERROR, while a failed
 * lock keeps the transaction and leaves CONNECTION_ERROR. Other tests cover overflow counting,
 * stopping with and without clearing, and the maintenance procedure run. PlaybackError state is
 * global, so it is cleared before each test, and the playback storage folder is deleted after
 * each.
 */
package test.quest.adk.data.store.playback;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.data.AbstractTransaction;
import com.raldaro.adk.data.DataTransaction;
import com.raldaro.adk.data.StorableHandler;
import com.raldaro.adk.data.store.EnhancedConnection;
import com.raldaro.adk.data.store.playback.PlaybackConnectionPool;
import com.raldaro.adk.data.store.playback.PlaybackDataTable.DatabaseAction;
import com.raldaro.adk.data.store.playback.PlaybackError;
import com.raldaro.adk.data.store.playback.PlaybackWriterJob;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.io.DataOutputter;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.hamcrest.Description;
import org.jmock.Expectations;
import org.jmock.api.Action;
import org.jmock.api.Invocation;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class PlaybackWriterJobTest extends MockBaseClass {

	/**
	 * Returned by the mocked getUniqueAgentID; the insert expectation accepts any string, so this
	 * exact value is never checked.
	 */
	private static final String DOMAIN_NAME = "DOMAIN_NAME";
	/**
	 * Links getInsertSQL's return value to prepareStatement's expected argument, so the writer
	 * must prepare exactly the SQL the transaction supplies.
	 */
	private static final String INSERT_SQL_TEXT = "insert SQL text";

	private PlaybackConnectionPool mockPool;
	private CommunicationsService mockCommsService;
	private EnhancedConnection mockConnection;
	private PreparedStatement mockStatement;

	private PlaybackWriterJob playbackWriter;
	/**
	 * Lets the tests read the writer's queue length, overflow flag, missed count and stopped
	 * state.
	 */
	private PlaybackWriterJob.PlaybackWriterJobTestAccessor testAccessor;

	@Before
	public void initialisePlaybackWriter() {
		makeTestThreadSafe();

		// PlaybackError constants keep their active state between tests, so clearing here makes
		// isErrorFree and isActive reflect only the current test.
		PlaybackError.clearAllErrors();
		mockPool = context.mock(PlaybackConnectionPool.class);
		mockConnection = context.mock(EnhancedConnection.class);
		mockStatement = context.mock(PreparedStatement.class);
		mockCommsService = context.mock(CommunicationsService.class);
		playbackWriter = new PlaybackWriterJob(mockPool, mockCommsService);
		testAccessor = playbackWriter.getPlaybackWriterTestAccessor();
		// Empties the writer's queue so each count assertion starts from zero.
		testAccessor.clearTransactions();

		// getDatabaseMajorVersion may be called any number of times and always returns 10, so a
		// version lookup during a test is never an unexpected call.
		checking(new EnhancedExpectations() {
			{
				allowing(mockPool).getDatabaseMajorVersion();
				ret(10);
			}

		});

	}

	@After
	public void after() {
		// Removes what a test leaves in the playback storage folder so the next test starts
		// without it.
		FileUtils.deleteContents(new File(AgentProperties.getStorageDirectory(), "playback"));
	}

	@Test
	public void testSuccessfulWrite() throws Exception {
		final DataTransaction mockTransaction = context.mock(DataTransaction.class);

		// The happy path: one lock, one prepare, one insert, one commit and one unlock, after
		// which the queue drops from 1 to 0.
		context.checking(new Expectations() {
			{
				allowing(mockPool).isAvailable();
				will(returnValue(Boolean.TRUE));

				// Every test expects the same lock request: WRITE action, the job's simple class
				// name as holder, and the value 30000L.
				oneOf(mockPool).lockConnection(DatabaseAction.WRITE, PlaybackWriterJob.class.getSimpleName(), 30000L);
				will(returnValue(mockConnection));

				oneOf(mockPool).unlockConnection(DatabaseAction.WRITE);

				oneOf(mockConnection).prepareStatement(INSERT_SQL_TEXT);
				will(returnValue(mockStatement));

				oneOf(mockConnection).commit();

				oneOf(mockTransaction).getInsertSQL();
				will(returnValue(INSERT_SQL_TEXT));

				// Only the insert call itself is checked; its handler, statement, string and
				// integer arguments may be anything.
				oneOf(mockTransaction).insert(with(any(StorableHandler.class)), with(any(PreparedStatement.class)), with(any(String.class)),
						with(any(Integer.class)));

				oneOf(mockCommsService).getUniqueAgentID();
				will(returnValue(DOMAIN_NAME));
			}
		});

		playbackWriter.queueTransaction(mockTransaction);
		assertEquals("pre-run transaction queue length is wrong:", 1, testAccessor.getTransactionCount());

		playbackWriter.runJob();
		assertEquals("post-run transaction queue length is wrong:", 0, testAccessor.getTransactionCount());
	}

	@Test
	public void testFailedCommit() throws Exception {
		final DataTransaction mockTransaction = context.mock(DataTransaction.class);

		// commit throws, and the writer then consults isFatalError (false), isClosed (false) and
		// isAlarmToBeRaised (true); with these answers the transaction must not stay queued and
		// UPDATE_ERROR must become active.
		context.checking(new EnhancedExpectations() {
			{
				oneOf(mockPool).lockConnection(DatabaseAction.WRITE, PlaybackWriterJob.class.getSimpleName(), 30000L);
				will(returnValue(mockConnection));

				// The unlock is still expected exactly once, so the connection must be released
				// even when commit fails.
				oneOf(mockPool).unlockConnection(DatabaseAction.WRITE);

				oneOf(mockPool).isFatalError(with(any(Exception.class)));
				retFalse();

				oneOf(mockConnection).prepareStatement(INSERT_SQL_TEXT);
				will(returnValue(mockStatement));

				oneOf(mockConnection).commit();
				will(throwException(new SQLException("test commit failure")));

				oneOf(mockConnection).isClosed();
				retFalse();

				oneOf(mockConnection).isAlarmToBeRaised(withAny(Exception.class), withAny(PlaybackConnectionPool.class));
				retTrue();

				oneOf(mockTransaction).getInsertSQL();
				will(returnValue(INSERT_SQL_TEXT));

				oneOf(mockTransaction).insert(with(any(StorableHandler.class)), with(any(PreparedStatement.class)), with(any(String.class)),
						with(any(Integer.class)));

				oneOf(mockCommsService).getUniqueAgentID();
				will(returnValue(DOMAIN_NAME));
			}
		});

		playbackWriter.queueTransaction(mockTransaction);
		assertEquals("pre-run transaction queue length is wrong:", 1, testAccessor.getTransactionCount());

		playbackWriter.runJob();
		assertEquals("post-run transaction queue length is wrong:", 0, testAccessor.getTransactionCount());
		assertFalse("Expected PlaybackError to be raised", PlaybackError.isErrorFree());
		assertTrue("Wrong PlaybackError", PlaybackError.UPDATE_ERROR.isActive());
	}

	@Test
	public void testFailedConnection() {
		final AbstractTransaction mockTransaction = context.mock(AbstractTransaction.class);

		// No expectation is set for prepare, commit or unlock, so after the lock fails the writer
		// must make none of those calls.
		context.checking(new Expectations() {
			{
				oneOf(mockPool).lockConnection(DatabaseAction.WRITE, PlaybackWriterJob.class.getSimpleName(),
						30000L);
				// doAll runs its actions in order, so CONNECTION_ERROR is raised before the
				// ADKException is thrown, imitating a pool that records the failure itself.
				will(doAll(new RaisePlaybackErrorAction(PlaybackError.CONNECTION_ERROR, "Failed to get connection"), throwException(new ADKException(
						"test connection failure"))));
			}
		});

		playbackWriter.queueTransaction(mockTransaction);
		assertEquals("pre-run transaction queue length is wrong:", 1, testAccessor.getTransactionCount());

		playbackWriter.runJob();
		// A failed lock must leave the transaction queued (count stays 1) and must not mark
		// UPDATE_ERROR.
		assertEquals("post-run transaction queue length is wrong:", 1, testAccessor.getTransactionCount());
		assertFalse("Expected PlaybackError to be raised", PlaybackError.isErrorFree());
		assertFalse("Wrong PlaybackError", PlaybackError.UPDATE_ERROR.isActive());
		assertTrue("Wrong PlaybackError", PlaybackError.CONNECTION_ERROR.isActive());
	}

	@Test
	public void testGetName() {
		assertEquals("getName() returned wrong value:", PlaybackWriterJob.class.getSimpleName(), playbackWriter.getName());
	}

	@Test
	public void testWriterStop() {
		assertEquals("queued transaction count should be zero:", 0, testAccessor.getTransactionCount());

		context.checking(new Expectations() {
			{
				// stop(false) must neither lock nor unlock a connection when the queue is empty.
				never(mockPool).lockConnection(DatabaseAction.WRITE, PlaybackWriterJob.class.getSimpleName(), 30000L);
				never(mockPool).unlockConnection(DatabaseAction.WRITE);
			}
		});

		playbackWriter.stop(false);
		assertTrue("playback writer should be stopped", testAccessor.isStopped());

		final AbstractTransaction mockTransaction = context.mock(AbstractTransaction.class);
		// Once stopped, the writer ignores new transactions, so the count stays 0.
		playbackWriter.queueTransaction(mockTransaction);
		assertEquals("queued transaction count should be zero:", 0, testAccessor.getTransactionCount());
	}

	@Test
	public void testResetInsertStatement() throws Exception {
		final DataTransaction mockTransaction = context.mock(DataTransaction.class);

		// Same call pattern as the successful write but with no isAvailable allowance and no queue
		// assertions; the test passes only if each expectation, including exactly one
		// prepareStatement, is met.
		context.checking(new Expectations() {
			{
				oneOf(mockPool).lockConnection(DatabaseAction.WRITE, PlaybackWriterJob.class.getSimpleName(), 30000L);
				will(returnValue(mockConnection));

				oneOf(mockPool).unlockConnection(DatabaseAction.WRITE);

				oneOf(mockConnection).prepareStatement(INSERT_SQL_TEXT);
				will(returnValue(mockStatement));

				oneOf(mockConnection).commit();

				oneOf(mockTransaction).getInsertSQL();
				will(returnValue(INSERT_SQL_TEXT));

				oneOf(mockTransaction).insert(with(any(StorableHandler.class)), with(any(PreparedStatement.class)), with(any(String.class)),
						with(any(Integer.class)));

				oneOf(mockCommsService).getUniqueAgentID();
				will(returnValue(DOMAIN_NAME));
			}
		});

		playbackWriter.queueTransaction(mockTransaction);
		playbackWriter.runJob();
	}

	@Test
	public void testQueueOverflow() throws SQLException, IOException {
		final DataTransaction mockTransaction = context.mock(DataTransaction.class);

		try {
			context.checking(new Expectations() {
				{
					// The writer may call store with a DataOutputter while the queue fills;
					// allowing it any number of times keeps those calls from failing the test.
					allowing(mockTransaction).store(with(any(DataOutputter.class)));
				}
			});
		} catch (Exception e) {
			fail(e.toString());
		}

		// Queues maximum plus two: the assertions expect the flag to be set and exactly the two
		// beyond the maximum to be counted as missed.
		for (int i = 0; i < testAccessor.getMaxQueueSize() + 2; i++) {
			playbackWriter.queueTransaction(mockTransaction);
		}

		assertTrue("Queue overflow wasn't set:", testAccessor.isQueueOverflow());
		assertEquals("Wrong number of missed transactions:", 2, testAccessor.getMissedTransactions());

		// A single run with one lock and one unlock must write the whole full queue, leaving 0
		// queued and the overflow flag cleared.
		context.checking(new Expectations() {
			{
				oneOf(mockPool).lockConnection(DatabaseAction.WRITE, PlaybackWriterJob.class.getSimpleName(), 30000L);
				will(returnValue(mockConnection));

				allowing(mockConnection).prepareStatement(INSERT_SQL_TEXT);
				will(returnValue(mockStatement));

				allowing(mockTransaction).getInsertSQL();
				will(returnValue(INSERT_SQL_TEXT));

				allowing(mockTransaction).insert(with(any(StorableHandler.class)), with(any(PreparedStatement.class)), with(any(String.class)),
						with(any(Integer.class)));

				// getConnection on the statement may be called and returns a separate plain
				// Connection mock.
				allowing(mockStatement).getConnection();
				will(returnValue(mock(Connection.class)));

				allowing(mockCommsService).getUniqueAgentID();
				will(returnValue(DOMAIN_NAME));

				allowing(mockConnection).commit();

				oneOf(mockPool).unlockConnection(DatabaseAction.WRITE);
			}
		});

		playbackWriter.runJob();
		assertFalse("Queue overflow should be set to false:", testAccessor.isQueueOverflow());
		assertEquals("Wrong number of transactions:", 0, testAccessor.getTransactionCount());
	}

	@Test
	public void testStopWithQueueOverflow() {
		// stop(false) after overflow must clear the flag and stop the writer; the queue length is
		// not asserted here.
		final AbstractTransaction mockTransaction = context.mock(AbstractTransaction.class);

		try {
			context.checking(new Expectations() {
				{
					allowing(mockTransaction).store(with(any(DataOutputter.class)));
				}
			});
		} catch (Exception e) {
			fail(e.toString());
		}

		for (int i = 0; i < testAccessor.getMaxQueueSize() + 2; i++) {
			playbackWriter.queueTransaction(mockTransaction);
		}

		assertTrue("Queue overflow wasn't set:", testAccessor.isQueueOverflow());
		assertEquals("Wrong number of missed transactions:", 2, testAccessor.getMissedTransactions());

		try {
			playbackWriter.stop(false);
			assertFalse("Queue overflow should be set to false:", testAccessor.isQueueOverflow());
			assertTrue("Playback writer should be stopped:", testAccessor.isStopped());
		} catch (Exception e) {
			fail(e.toString());
		}

	}

	@Test
	public void testStopWithQueueOverflowAndClear() {
		// With stop(true) the writer must also empty the queue, unlike stop(false) above.
		final AbstractTransaction mockTransaction = context.mock(AbstractTransaction.class);

		try {
			context.checking(new Expectations() {
				{
					allowing(mockTransaction).store(with(any(DataOutputter.class)));
				}
			});
		} catch (Exception e) {
			fail(e.toString());
		}

		for (int i = 0; i < testAccessor.getMaxQueueSize() + 2; i++) {
			playbackWriter.queueTransaction(mockTransaction);
		}

		assertTrue("Queue overflow wasn't set:", testAccessor.isQueueOverflow());
		assertEquals("Wrong number of missed transactions:", 2, testAccessor.getMissedTransactions());

		try {
			playbackWriter.stop(true);
			assertTrue("Playback writer should be stopped:", testAccessor.isStopped());
			assertFalse("Queue overflow should be set to false:", testAccessor.isQueueOverflow());
			assertEquals("Wrong number of transactions:", 0, testAccessor.getTransactionCount());
		} catch (Exception e) {
			fail(e.toString());
		}
	}

	@Test
	public void testMaintenance() throws SQLException {
		// Flags maintenance before the run, so runJob with an empty queue executes the daily
		// stored procedure on a locked WRITE connection.
		playbackWriter.startMaintenance();

		checking(new EnhancedExpectations() {
			{
				oneOf(mockPool).lockConnection(DatabaseAction.WRITE, PlaybackWriterJob.class.getSimpleName(), 30000L);
				will(returnValue(mockConnection));

				// The current auto-commit (false) and isolation (READ_COMMITTED) are read so that
				// setAutoCommit(false) and setTransactionIsolation(READ_COMMITTED) below can
				// restore them after the procedure runs with auto-commit on.
				oneOf(mockConnection).getAutoCommit();
				will(returnValue(false));

				oneOf(mockConnection).getTransactionIsolation();
				ret(Connection.TRANSACTION_READ_COMMITTED);

				oneOf(mockConnection).setAutoCommit(true);

				oneOf(mockConnection).createStatement();
				will(returnValue(mockStatement));

				oneOf(mockStatement).execute("exec dbo.spotlight_daily_pb_maintenance;");

				// By JDBC convention an update count of -1 together with getMoreResults false
				// means the procedure has no more results, so the writer's result loop ends on the
				// first pass.
				allowing(mockStatement).getUpdateCount();
				ret(-1);

				allowing(mockStatement).getMoreResults();
				retFalse();

				// jMock checks no call order here without a sequence, so these expectations prove
				// each call happens once, not the order of unlock, close and restore.
				oneOf(mockPool).unlockConnection(DatabaseAction.WRITE);

				oneOf(mockStatement).close();

				oneOf(mockConnection).setAutoCommit(false);

				oneOf(mockConnection).setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			}
		});

		playbackWriter.runJob();
	}

	/**
	 * Custom jMock action that raises the given PlaybackError with its text when the mocked call
	 * is invoked; combined with doAll it simulates a pool that records an error before failing.
	 */
	private static class RaisePlaybackErrorAction implements Action {

		private PlaybackError playbackError;
		private String errorText;

		public RaisePlaybackErrorAction(PlaybackError playbackError, String errorText) {
			super();
			this.playbackError = playbackError;
			this.errorText = errorText;
		}

		/**
		 * Used by jMock in failure messages to describe this action.
		 */
		public void describeTo(Description description) {
			description.appendText("raises ");
			description.appendValue(playbackError);
		}

		/**
		 * Raises the error and returns null, which is the mocked call's return value only when
		 * this action runs alone.
		 */
		public Object invoke(Invocation invocation) throws Throwable {
			playbackError.raiseError(errorText);
			return null;
		}

	}
}
