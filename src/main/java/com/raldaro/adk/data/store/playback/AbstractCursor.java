package com.raldaro.adk.data.store.playback;

import com.raldaro.adk.ADKRuntimeException;
import com.raldaro.adk.data.store.EnhancedConnection;
import com.raldaro.adk.util.TimeUnits;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An abstract iterator which iterates over playback data.  Subclasses
 * are provided to allow iterating over different types of data.  The
 * general model is that the cursor opened, has {@link #next()} called
 * any number of times before finishing its usefulness when {@link #hasNext()}
 * returns <code>false</code> or when {@link #close()} is called.
 * <p/>
 * <b>Note:</b> that just construction of an {@code AbstractCursor} does <b>not</b>
 * acquire the playback database connection or construct the SQL call for the
 * call.  Calling {@link #open()} or {@link #open(EnhancedConnection)} will
 * return either an exception or the cursor opened and ready to iterate.  In
 * order to iterate over full playback data, call {@link #next()} until
 * {@link #hasNext()} returns <code>false</code>.
 * <p/>
 * <b>NOTE:</b> that there are no per object read locks implemented.  Nothing
 * prevents a cursor from being next()'ed through completely while the playback
 * database is being closed.
 *
 * @param <T> The type of data which is being iterated over.
 * @see EnhancedConnection
 * @see PlaybackDataTable
 * @see PlaybackConnectionPool
 */
public abstract class AbstractCursor<T> implements Iterator<T> {
   private final static Log log = new Log(AbstractCursor.class);
   /**
    * Every cursor locks, unlocks and clears the connection for this one action, so the connection
    * released in doClose is the one that open() locked.
    */
   private final static PlaybackDataTable.DatabaseAction databaseAction = PlaybackDataTable.DatabaseAction.READ;
   private final String agentID;
   /**
    * The input connection pool which is set to null when the cursor is closed.  The locked
    * connection must be released when close is called.
    */
   private PlaybackConnectionPool connectionPool;
   private final long startTime;
   private final long endTime;
   private final String purpose;
   private final CursorMode cursorMode;
   private ResultSet resultSet;
   /**
    * Indicates whether or not next() may be called (resultSet.next() will
    * be <code>true</code>).
    */
   private boolean hasNext = false;

   /**
    * @param agentID        The agent owning the cursor.
    * @param connectionPool An open connection pool from which a new read only connection will be
    *                       locked on the call to {@link #open()}.
    * @param startTime      The Streams time from which to retrieve data.
    * @param endTime        The inclusive Streams time up to which to retrieve data.
    * @param cursorMode     The mode which indicates the desired view of playback data to return.
    * @param purpose        The purpose of this cursor to display in diagnostic information.
    */
   public AbstractCursor(String agentID, PlaybackConnectionPool connectionPool, long startTime, long endTime,
                         CursorMode cursorMode, String purpose) {
      this.agentID = agentID;
      this.connectionPool = connectionPool;
      this.startTime = startTime;
      this.endTime = endTime;
      this.cursorMode = cursorMode;
      this.purpose = purpose;
   }

   /**
    * Closes the result set of this cursor and releases its connection.  Errors
    * closing the result set are logged.
    *
    * @see Iterator#hasNext()
    */
   public void close() {
      doClose(null);
   }

   /**
    * Safe to call more than once: connectionPool is nulled after the first release, so later calls
    * only reset hasNext. A non-null exception lets the pool discard the connection instead of
    * returning it.
    */
   protected void doClose(Exception exception) {
      hasNext = false;
      if (connectionPool != null) {
         try {
            // resultSet is still null when open failed before the query ran, for example in
            // prepareStatement.
            if (resultSet != null) {
               resultSet.close();
            }
         } catch (SQLException sqlException) {
            log.warn("Failed to close resultSet", sqlException);
         }
         // A plain close() passes null here, so it always unlocks rather than clears.
         if (exception != null && connectionPool.isFatalError(exception)) {
            connectionPool.clearConnection(databaseAction);
         } else {
            connectionPool.unlockConnection(databaseAction);
         }
         // After this a closed cursor cannot be reopened with open(), whose assert needs a pool.
         connectionPool = null;
      }
   }

   /**
    * @see Iterator#hasNext()
    */
   public boolean hasNext() {
      return this.hasNext;
   }

   /**
    * Creates an instance of T from a row in a playback database.
    *
    * @throws NoSuchElementException If there are no more rows.
    * @throws ADKRuntimeException    If there was an error retrieving the object.
    * @see Iterator#next()
    */
   public T next() {
      // resultSet is only positioned on a valid row while hasNext is true.
      if (!hasNext) throw new NoSuchElementException("next() called on finished iterator");
      /*
       * First get the object from the row.
       */
      T result;
      try {
         // open() already moved to the first row, so the current row is read before advancing.
         // Advancing first would skip a row.
         result = createRow(resultSet);
      } catch (Exception e) {
         // The exception is passed on so a fatal connection error clears the connection instead of
         // unlocking it.
         doClose(e);
         throw new ADKRuntimeException("Failed to get playback data from row", e);
      }
      /*
       * Figure out whether or not we have a next row or not.
       */
      try {
         hasNext = resultSet.next();
         if (!hasNext) {
            // The connection is released as soon as the last row is read, so a caller that stops
            // when hasNext() is false need not call close().
            close();
         }
         return result;
      } catch (SQLException e) {
         doClose(e);
         throw new ADKRuntimeException("Failed to get next row of playback data", e);
      }
   }

   /**
    * <code>AbstractCursor</code> does not support {@link #remove()}.
    *
    * @throws UnsupportedOperationException always.
    * @see Iterator#remove(), #next(), #close()
    */
   public void remove() {
      throw new UnsupportedOperationException("AbstractCursor does not support remove");
   }

   /**
    * Creates a row of type <code>T</code> from the row in resultRow
    *
    * @param resultRow The result set from which to construct the data.
    * @return A row of type {@code T} of the data extracted from the result row.
    * @throws SQLException If there was an error extracting the {@code T} from resultRow.
    */
   protected abstract T createRow(ResultSet resultRow)
       throws SQLException, IOException;

   /**
    * Sets the agent id and/or times for the prepared statement.  Additional parameters may be set, but it's
    * up to subclasses to decide when they are set in any overridden versions of this method.
    *
    * @param stmt The statement to set parameters on.
    * @throws SQLException If there was an error setting parameters.
    */
   protected abstract void setParameters(PreparedStatement stmt)
       throws SQLException;

   /**
    * The SQL for getCursorMode(). Its ? positions must match the indexes set in setParameters.
    */
   protected abstract String getSQL();

   public String toString() {
      return "[" + TimeUtils.toISO8601String(startTime) + " to " + TimeUtils.toISO8601String(endTime) + "]";
   }

   public long getStartTime() {
      return startTime;
   }

   public long getEndTime() {
      return endTime;
   }

   public CursorMode getCursorMode() {
      return cursorMode;
   }

   /**
    * Gets the unique agent ID of the associated agent.
    *
    * @return The unique agent ID of the associated agent.
    */
   protected String getUniqueAgentID() {
      return agentID;
   }


   /**
    * Opens a connection to the playback database and retrieves the first
    * result.  If more data is available, {@link #hasNext()} will return
    * <code>true</code>.  A connection is locked from the connection pool
    * and will be unlocked on either a call <code>close()</code> or a
    * call to {@link #hasNext()} which returns <code>false</code>.
    *
    * @return This object.
    * @throws SQLException If there was an error opening the connection.
    * @see #hasNext()
    * @see #close()
    */
   public AbstractCursor<T> open()
       throws SQLException {
      assert connectionPool != null : "Connection pool must not be null or explicit connection must be specified";
      // Waits up to 30 seconds. If the pool is unavailable or the wait runs out, connection is
      // null and the cursor comes back unopened, with hasNext() false.
      EnhancedConnection connection = connectionPool.isAvailable() ? connectionPool.lockConnection(databaseAction, purpose, TimeUnits.seconds(30L)) : null;
      if (connection == null && log.isDebug()) {
         log.debug(this + " open failed to lock connection");
      }
      return open(connection);
   }

   /**
    * Opens a cursor of type {@code T} on the given connection.  If the
    * connection is <code>null</code>, the cursor is returned unopened.
    *
    * @param connection The connection on which to run the query.
    * @return This object.
    * @throws SQLException If there was an error opening the connection.
    * @see #hasNext()
    * @see #close()
    */
   public AbstractCursor<T> open(EnhancedConnection connection)
       throws SQLException {
      if (log.isTrace()) {
         log.trace(this + ".open(" + connection + ")");
      }

      // With no connection no query runs and hasNext stays false, so iterating yields nothing.
      if (connection == null) return this;

      PreparedStatement statement;
      try {
         statement = connection.prepareStatement(getSQL());
         setParameters(statement);
         // The JDBC query timeout is in seconds, so this is 90 s.
         statement.setQueryTimeout(90);
         long startNS = System.nanoTime();
         statement.execute();
         resultSet = statement.getResultSet();
         // Moving to the first row makes hasNext() report whether the result has any rows at all.
         hasNext = resultSet.next();
         if (!hasNext) {
            // An empty result releases the connection right away.
            close();
         }
         if (log.isDebug()) {
            // Nanoseconds to milliseconds, truncated. For example 2,500,000 ns logs as 2 ms.
            long execMS = (System.nanoTime() - startNS) / TimeUtils.MILLISECOND_NS;
            log.debug(this + " executed playback state cursor in " + execMS + " ms");
         }
         return this;
      } catch (SQLException sqlException) {
         // The original SQLException is rethrown unchanged after the connection is released or
         // cleared.
         doClose(sqlException);
         throw sqlException;
      }
   }

   /**
    * Gets the above abstract methods wrapped into a test accessor object.
    *
    * @return An instance of {@code AbstractCursorTestAccessor} for this class.
    */
   public AbstractCursorTestAccessor getAbstractTestAccessor() {
      return new AbstractCursorTestAccessor();
   }

   /**
    * Test accessor for few methods in this class.
    */
   public class AbstractCursorTestAccessor {
      /**
       * Exposes the protected getSQL() so tests can check the query chosen for a mode.
       */
      public String getSQL() {
         return AbstractCursor.this.getSQL();
      }
   }
}
