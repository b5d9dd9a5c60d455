/*
 * Buffers transactions in a memory-and-file queue and drains them into a database over a pooled
 * write connection on each scheduled run. Producers call queueTransaction, which raises a queue
 * error once when the queue refuses an item and clears it once an item is accepted or a commit
 * succeeds. runJob locks the write connection and runs the maintenance procedure first if
 * startMaintenance flagged it. It then hands this object to queue.process as the handler, so
 * handle, getPreparedStatement and commit use the connection field that runJob sets and clears.
 * stop sets a flag that turns later queueing and runs into no-ops.
 */
package com.raldaro.adk.data.store.playback;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.data.AbstractTransaction;
import com.raldaro.adk.data.StorableHandler;
import com.raldaro.adk.data.StorableQueue;
import com.raldaro.adk.data.store.CloseConnectionException;
import com.raldaro.adk.data.store.EnhancedConnection;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.jdbc.JDBCUtils;
import com.raldaro.adk.util.log.Log;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class PlaybackWriterJob extends Job implements StorableHandler<AbstractTransaction>
{
	
	/**
	 * Defaults for the queue's memory and file limits, used when the matching system property is
	 * absent or parses to a negative number.
	 */
	private static final int DEFAULT_MEMORY_MAX_QUEUE_SIZE = 100;
	private static final int DEFAULT_FILE_MAX_QUEUE_SIZE = 500;

	public static final String MAINTENANCE_PROCEDURE_STATEMENT = "exec dbo.spotlight_daily_pb_maintenance;";
	public static final String STORAGE_DIR = "playback";

	private static final Log log = new Log(PlaybackWriterJob.class);

	private final StorableQueue<AbstractTransaction> queue;                                 // asynchronous queue for inserting playback data

	/**
	 * compareAndSet on this flag makes each error call fire once per transition: false-to-true
	 * raises the queue error, true-to-false clears it.
	 */
	private final AtomicBoolean queueOverflow = new AtomicBoolean(false);                     // use to ensure queue error is raised only once per overflow.
	private final AtomicBoolean runMaintenance = new AtomicBoolean(false);                    // use to signal maintenance job has been called.
	/**
	 * Acts as a re-entry guard: runJob claims it with getAndSet and releases it in its finally
	 * block.
	 */
	private final AtomicBoolean running = new AtomicBoolean(false);                           // set while a write is in progress
	private final AtomicBoolean stopped = new AtomicBoolean(false);                           // set true to stop this after agent is stopped

	private final PlaybackConnectionPool connectionPool;                                 // connection pool for getting connection to playback server
	private final CommunicationsService commsService;
	/**
	 * Non-null only between lockConnection and the finally block of runJob; the handler methods
	 * and the error path of doRunMaintenance read it.
	 */
	private EnhancedConnection connection;                                               // enhanced connection

	private final AtomicLong totalRuns = new AtomicLong();                                    // count number of runs
	private final AtomicLong skippedRuns = new AtomicLong();                                  // count number of skipped runs
	private final AtomicLong totalWrites = new AtomicLong();                                  // total count of stored transactions
	private final AtomicLong lastWrites = new AtomicLong();                                   // count of last store call
	private final AtomicLong handleCount = new AtomicLong();                              // count of time handle called
	private final AtomicLong commitCount = new AtomicLong();                              // count of time we committed

	public PlaybackWriterJob(PlaybackConnectionPool connectionPool, CommunicationsService commsService)
	{
		super(PlaybackWriterJob.class.getSimpleName());
		this.connectionPool = connectionPool;
		this.commsService = commsService;

		int maxMemoryQueueSize = DEFAULT_MEMORY_MAX_QUEUE_SIZE;
		// for command line overrides
		final String maxMemoryQueueSizePropertyName = getClass().getName() + ".maxMemoryQueueSize";
		// The property name is the runtime class name plus a suffix, e.g.
		// -Dcom.raldaro.adk.data.store.playback.PlaybackWriterJob.maxMemoryQueueSize=200.
		final String maxMemoryQueueSizeProperty = System.getProperty(maxMemoryQueueSizePropertyName);

		if (!Strings.isNullOrEmpty(maxMemoryQueueSizeProperty))
		{
			// Unparseable text falls back to -1 and so takes the negative branch below; zero is
			// accepted as given.
			maxMemoryQueueSize = NumberUtils.parseInt(maxMemoryQueueSizeProperty, -1);

			if (maxMemoryQueueSize < 0)
			{
				log.warn("invalid value for max memory queue size property: [" + maxMemoryQueueSizeProperty + "]: using default value of [" + DEFAULT_MEMORY_MAX_QUEUE_SIZE + "]");
				maxMemoryQueueSize = DEFAULT_MEMORY_MAX_QUEUE_SIZE;
			}
		}

		int maxFileQueueSize = DEFAULT_FILE_MAX_QUEUE_SIZE;
		// for command line overrides
		final String maxFileQueueSizePropertyName = getClass().getName() + ".maxFileQueueSize";
		final String maxFileQueueSizeProperty = System.getProperty(maxFileQueueSizePropertyName);

		if (!Strings.isNullOrEmpty(maxFileQueueSizeProperty))
		{
			maxFileQueueSize = NumberUtils.parseInt(maxFileQueueSizeProperty, -1);

			if (maxFileQueueSize < 0)
			{
				log.warn("invalid value for max file queue size property: [" + maxFileQueueSizeProperty + "]: using default value of [" + DEFAULT_FILE_MAX_QUEUE_SIZE + "]");
				maxFileQueueSize = DEFAULT_FILE_MAX_QUEUE_SIZE;
			}
		}

		// The queue gets the storage directory, the factory it uses to rebuild stored
		// transactions, and the two limits resolved above.
		this.queue = new StorableQueue<AbstractTransaction>(STORAGE_DIR, AbstractTransaction.getStorableFactory(), maxMemoryQueueSize, maxFileQueueSize);
	}

	public void stop(boolean clearQueue)
	{
		try
		{
			// The stopped flag is set before the queue is touched, so concurrent queueTransaction
			// calls and new runs back off.
			this.stopped.set(true);
			this.queue.interrupt();

			// With clearQueue false, the queue is asked to dump its memory entries to file instead
			// of discarding them.
			if (clearQueue)
			{
				this.queue.clear();
			}
			else
			{
				this.queue.dumpMemoryQueueToFile();
			}

			// An overflow error raised earlier is cleared here so it does not stay raised after
			// the job stops.
			if (queueOverflow.compareAndSet(true, false))
				clearQueueError();
		}
		finally
		{
			// cancel runs in finally, so the job is cancelled even if clearing or dumping the
			// queue throws.
			super.cancel();
		}
	}

	private void clearQueueError()
	{
		if (log.isDebug())
			log.debug("clearQueueError()");

		PlaybackError.QUEUE_ERROR.clearError();
	}

	private void raiseQueueError(String errorMessage)
	{
		if (log.isDebug())
			log.debug("raiseQueueError(" + errorMessage + ")");

		PlaybackError.QUEUE_ERROR.raiseError(errorMessage);
	}

	public void startMaintenance()
	{
		// Only sets a flag: the procedure runs at the start of the next runJob that obtains a
		// connection, after which doRunMaintenance resets the flag.
		runMaintenance.set(true);
		this.queue.interrupt();
	}

	public void queueTransaction(AbstractTransaction transaction)
	{
		boolean added = false;
		// Once stopped, transactions are dropped without any error being raised.
		if (!this.stopped.get())
		{
			try
			{
				added = this.queue.add(transaction);

				// Example: the queue is full, add returns false, the flag flips from false to true
				// and the error is raised; a second refused add finds the flag already true and
				// raises nothing; the next accepted add flips it back and clears the error.
				if (added && queueOverflow.compareAndSet(true, false))
					clearQueueError();
				else if (!added && queueOverflow.compareAndSet(false, true))
				{
					String errorMessage = "Data was being written to disk because the database connection is not available. "
									+ "However writing to disk has now been stopped to prevent filling the disk and data is being discarded.";
					raiseQueueError(errorMessage);
				}
			}
			catch (IOException ioe)
			{
				// An IOException from the queue is handled like an overflow: it is logged and
				// raised only on the first failure of a run of failures.
				if (queueOverflow.compareAndSet(false, true))
				{
					log.error("queue.add() failed", ioe);
					raiseQueueError(ADKException.getUserFriendlyMessage(ioe));
				}
			}
		}
	}

	@Override
	public void runJob()
	{
		// Every attempt is counted, including skipped ones, so totalRuns minus skippedRuns is the
		// number of runs that went on to lock a connection.
		this.totalRuns.incrementAndGet();
		int writeCount = 0;

		// getAndSet both tests and claims the running flag; it is evaluated only when the job is
		// not stopped, so a stopped job never claims it.
		if (this.stopped.get() || running.getAndSet(true))
		{
			if (log.isDebug())
				log.debug("aborting playback write - last write still running");

			this.skippedRuns.incrementAndGet();
			return;
		}

		try
		{
			// Waits up to 30 seconds for the write connection; a null result means none was handed
			// out.
			this.connection = this.connectionPool.lockConnection(PlaybackDataTable.DatabaseAction.WRITE, getClass().getSimpleName(), TimeUtils.seconds(30L));
			
			if (log.isTrace())
				log.trace("got connection: [" + this.connection + "]");

			if (this.connection != null)
			{
				// Maintenance runs before the writes, on the same locked connection.
				if (this.runMaintenance.get())
				{
					doRunMaintenance(this.connection);
				}

				// process calls back into handle and commit on this object; its return value
				// becomes the write count recorded in finally.
				writeCount = this.queue.process(this);
			}
			else
			{
				// Without a connection nothing is processed, so queued entries stay for a later
				// run, and the update error is cleared rather than raised.
				PlaybackError.UPDATE_ERROR.clearError();
			}
		}
		catch (SQLException sqlException)
		{
			if (log.isDebug())
			{
				log.debug("Failed to write to Playback: " + this.connectionPool.toString(), sqlException);
			}

			if (this.connection != null)
			{
				if (this.connection.isAlarmToBeRaised(sqlException, this.connectionPool))
					PlaybackError.UPDATE_ERROR.raiseError(ADKException.getUserFriendlyMessage(sqlException));

				// The connection is dropped from the pool only when it is already closed or the
				// pool classes the error as fatal; otherwise it is unlocked in finally and reused
				// on later runs.
				if (this.isConnectionClosed() || this.connectionPool.isFatalError(sqlException))
				{
					this.connectionPool.clearConnection(PlaybackDataTable.DatabaseAction.WRITE);
					this.connection = null;
				}
			}
		}
		catch (CloseConnectionException e)
		{
			// This exception comes from doRunMaintenance; nulling the field means the finally
			// block does not unlock a connection the pool has just cleared.
			this.connectionPool.clearConnection(PlaybackDataTable.DatabaseAction.WRITE);
			this.connection = null;
		}
		catch (Exception e)
		{
			if (log.isDebug())
				log.debug("Failed to write to Playback: " + this.connectionPool.toString(), e);

			if (this.connection != null && this.connection.isAlarmToBeRaised(e, this.connectionPool))
				PlaybackError.UPDATE_ERROR.raiseError(ADKException.getUserFriendlyMessage(e));
		}
		finally
		{
			// writeCount is set only when process returns, so a run that throws records 0 writes;
			// running is reset last so the next run can proceed.
			if (this.connection != null)
			{
				this.connectionPool.unlockConnection(PlaybackDataTable.DatabaseAction.WRITE);
				this.connection = null;
			}
			this.lastWrites.set(writeCount);
			this.totalWrites.addAndGet(writeCount);

			if (log.isTrace())
				log.trace("Wrote " + writeCount + " playback records");

			this.running.set(false);
		}
	}

	/**
	 * A SQLException from the check counts as not closed, leaving the decision to isFatalError in
	 * the callers.
	 */
	private boolean isConnectionClosed()
	{
		try
		{
			return this.connection.isClosed();
		}
		catch (SQLException e)
		{
			return false;
		}
	}

	/**
	 * Runs the maintenance statement with auto-commit on, then restores auto-commit and the
	 * isolation level even if it fails. Start time and duration are recorded whatever the outcome,
	 * and the flag is reset in finally, so a failed maintenance is not retried until
	 * startMaintenance is called again.
	 */
	private void doRunMaintenance(EnhancedConnection connection) throws CloseConnectionException
	{
		assert connection != null : "Connection was null";

		final long start = System.currentTimeMillis();
		PlaybackMaintenanceStatistic.RUN_COUNT.increment();
		PlaybackMaintenanceStatistic.LAST_START_TIME.set(start);

		try
		{
			if (log.isDebug())
				log.debug("Starting playback maintenance: " + MAINTENANCE_PROCEDURE_STATEMENT);

			// run the procedure in auto-commit mode, restoring the connection settings afterwards
			boolean oldAutoCommit = connection.getAutoCommit();
			int oldTransactionIsolation = connection.getTransactionIsolation();

			connection.setAutoCommit(true);
			try
			{
				Statement statement = connection.createStatement();
				JDBCUtils.executeAndDiscardResultSets(statement, MAINTENANCE_PROCEDURE_STATEMENT);
				statement.close();
			}
			finally
			{
				connection.setAutoCommit(oldAutoCommit);
				connection.setTransactionIsolation(oldTransactionIsolation);
			}

			PlaybackError.MAINTENANCE_ERROR.clearError();
			if (log.isDebug())
				log.debug("Finished playback maintenance");
		}
		catch (SQLException exception)
		{
			PlaybackMaintenanceStatistic.EXCEPTIONS_COUNT.increment();

			if (this.connection.isAlarmToBeRaised(exception, connectionPool))
			{
				log.error("Playback maintenance failed", exception);
				PlaybackError.MAINTENANCE_ERROR.raiseError(ADKException.getUserFriendlyMessage(exception));
			}

			// Only a closed connection or a fatal error escapes as CloseConnectionException; other
			// SQL failures end here, so runJob still goes on to process the queue.
			if (this.isConnectionClosed() || this.connectionPool.isFatalError(exception))
			{
				// throw exception so the connection is cleared by outer code
				throw new CloseConnectionException(exception);
			}
		}
		finally
		{
			final long duration = System.currentTimeMillis() - start;
			PlaybackMaintenanceStatistic.LAST_EXECUTION_DURATION.set(duration);
			PlaybackMaintenanceStatistic.TOTAL_EXECUTION_DURATION.add(duration);
			runMaintenance.set(false);
		}
	}

	/**
	 * Keys are the class simple name, a bullet character, then the entry name, e.g.
	 * PlaybackWriterJob•totalRuns; counters go in as strings, while the four flags, marked with a
	 * leading dash, go in as the live AtomicBoolean objects.
	 */
	public void addRuntimeStatistics(Map<String, Object> statistics)
	{
		final String prefix = this.getClass().getSimpleName();
		final String special = "\u2022";

		statistics.put(prefix + special + "totalRuns", this.totalRuns.toString());
		statistics.put(prefix + special + "skippedRuns", this.skippedRuns.toString());
		statistics.put(prefix + special + "lastWrites", this.lastWrites.toString());
		statistics.put(prefix + special + "totalWrites", this.totalWrites.toString());
		statistics.put(prefix + special + "handleCount", this.handleCount.toString());
		statistics.put(prefix + special + "commitCount", this.commitCount.toString());
		statistics.put(prefix + special + "-queueOverflow", this.queueOverflow);
		statistics.put(prefix + special + "-runMaintenance", this.runMaintenance);
		statistics.put(prefix + special + "-running", this.running);
		statistics.put(prefix + special + "-stopped", this.stopped);

		this.queue.addRuntimeStatistics(prefix, statistics);

		PlaybackMaintenanceStatistic.addRuntimeStatistics(prefix, statistics);
	}

	//////////////////////////////////////////////////////////////////////////////////
	// Implement StorableHandler interface
	//
	@Override
	public void commit() throws SQLException
	{
		// A successful commit clears both the update error and any pending overflow error, so both
		// error states end once data reaches the database again.
		this.commitCount.incrementAndGet();
		assert connection != null : "Connection was null";

		this.connection.commit();
		PlaybackError.UPDATE_ERROR.clearError();
		if (queueOverflow.compareAndSet(true, false))
			clearQueueError();
	}

	@Override
	public PreparedStatement getPreparedStatement(String sql) throws SQLException
	{
		// Valid only while runJob holds the connection; outside a run the field is null.
		return connection.prepareStatement(sql);
	}

	@Override
	public void handle(AbstractTransaction abstractTransaction) throws SQLException, IOException
	{
		this.handleCount.incrementAndGet();
		// Prepares the transaction's own insert SQL on the locked connection and lets the
		// transaction perform the insert, passing this handler, the agent ID and the database
		// major version.
		PreparedStatement statement = connection.prepareStatement(abstractTransaction.getInsertSQL());

		abstractTransaction.insert(this, statement, commsService.getUniqueAgentID(), connectionPool.getDatabaseMajorVersion());

		if (log.isTrace())
			log.trace("wrote playback data: " + abstractTransaction);
	}
	//
	// end of StorableHandler interface
	/////////////////////////////////////////////////////////////////////////

	/**
	 * Get an instance of the PlaybackWriterJobTestAccessor - this allows access to some
	 * of the internal state of this job.
	 * 
	 * @return a new instance of the test accessor.
	 */
	public PlaybackWriterJobTestAccessor getPlaybackWriterTestAccessor()
	{
		return new PlaybackWriterJobTestAccessor();
	}

	public class PlaybackWriterJobTestAccessor
	{

		public boolean isStopped()
		{
			return stopped.get();
		}

		public int getMaxQueueSize()
		{
			StorableQueue<AbstractTransaction>.TestAccessor testAccessor = queue.getTestAccessor();
			// Counts each file-queue entry as a full memory batch plus one for the memory queue
			// itself: with the default limits, (500 + 1) * 100 = 50100 transactions.
			return (testAccessor.getFileQueueLimit() + 1) * testAccessor.getMemoryQueueLimit();
		}

		public long getMissedTransactions()
		{
			return queue.getTestAccessor().getMissedStorables();
		}

		public boolean isQueueOverflow()
		{
			return queueOverflow.get();
		}

		public int getTransactionCount()
		{
			StorableQueue<AbstractTransaction>.TestAccessor testAccessor = queue.getTestAccessor();
			// Same batch arithmetic for the current contents: 3 file entries, a memory limit of
			// 100 and 40 in memory give 3 * 100 + 40 = 340.
			return testAccessor.getFileQueueSize() * testAccessor.getMemoryQueueLimit() + testAccessor.getMemoryQueueSize();
		}

		/**
		 * Delete all queued transactions. This does not close or dispose of the transaction queue.
		 */
		public void clearTransactions()
		{
			queue.clear();
		}
	}
}
