package com.raldaro.adk.data.store;

import com.raldaro.adk.data.store.playback.ConnectionLock;
import com.raldaro.adk.data.store.playback.PlaybackConnectionPool;
import com.raldaro.adk.data.store.playback.PlaybackDataTable;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * Connection and associated data.
 *
 */
public class EnhancedConnection implements Closeable {
	/** Log */
	private static final Log log = new Log(EnhancedConnection.class.getName());
	
	/** Real connection */
	private Connection connection;
	
	/** Prepared statements */
	private Map<String, PreparedStatement> preparedStatementMap = new HashMap<String, PreparedStatement>();
	
	/** Connection lock */
	private ConnectionLock connectionLock;
	
	/** What's it for? */
	private PlaybackDataTable.DatabaseAction databaseAction;

	/** True if this connection has been closed by an external agent */ 
	private boolean closedExternally;	
	
	/**
	 * c-tor.
	 * @param pConnection Underlying connection
	 * @param pDatabaseAction What it's for
	 */
	public EnhancedConnection(Connection pConnection, PlaybackDataTable.DatabaseAction pDatabaseAction) {
		// Wraps one connection with a cache of prepared statements keyed by SQL text, plus a
		// ConnectionLock labelled with the connection's purpose.
		if(log.isDebug()) {
			log.debug("EnhancedConnection - created " + pDatabaseAction );
		}
		connection = pConnection;
		databaseAction = pDatabaseAction;
		connectionLock = new ConnectionLock(pDatabaseAction);
	}

	/**
	 * Prevent anyone else playing with the connection.
	 * @param label State what it's for.
	 * @return True if locked.
	 */
	public boolean lock(String label) {
		// The default wait is 30 seconds.
		return lock( label, TimeUtils.seconds( 30) );
	}

	/**
	 * Prevent anyone else playing with the connection.
	 * @param label State what it's for.
	 * @param waitTime How long to wait for the lock
	 * @return True if locked.
	 */
	public boolean lock(String label, long waitTime) {
		return connectionLock.lock( label, waitTime );
	}
	
	
	/**
	 * Unblock the connection
	 */
	public void unlock() {
		// Does nothing when the current thread does not hold the lock.
		if( connectionLock.isHeldByCurrentThread() ) {
			connectionLock.unlock();
		}
	}

	/**
	 * See java.sql.Connection#prepareStatement(String sql); statements are cached per SQL text.
	 * @param sql SQL
	 * @return See java.sql.Connection#prepareStatement(String sql)
	 * @throws SQLException See java.sql.Connection#prepareStatement(String sql)
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		if(log.isDebug()) {
			log.debug(this + ".prepareStatement " + Strings.shortenedString( sql, 80));
		}
		// Checked before the cache, so a cached statement is not handed out once the connection
		// reports itself closed.
		if(connection.isClosed()) {
			throw new SQLException("Connection is closed; cannot prepare statement");
		} 
		PreparedStatement preparedStatement = null;
		synchronized (preparedStatementMap) {
			// Keyed by the exact SQL text, so differently spaced but equal SQL gets separate
			// statements.
			if(preparedStatementMap.containsKey( sql )) {
				preparedStatement = preparedStatementMap.get( sql );
			} else {
				preparedStatement = connection.prepareStatement( sql );
				preparedStatementMap.put( sql, preparedStatement );
			}
		}
		// Every caller of the same SQL gets the same PreparedStatement object; clearing here drops
		// values left by earlier use.
		preparedStatement.clearParameters();
		return preparedStatement;
	}
	
	/**
	 * @return Returns the connection.
	 */
	public Connection getConnection() {
		return connection;
	}
	
	/**
	 * Release any resources held.
	 */
	@Override
	public void close() throws IOException {
		if(log.isDebug()) {
			log.debug(this + ".close()");
		}
		if(connection != null) {
			// Statements are closed before the connection. Their errors are ignored, since the
			// connection may already be dead.
			synchronized (preparedStatementMap) {
				// Close all pepared statements
				for(PreparedStatement preparedStatement : preparedStatementMap.values()) {
					try {
						preparedStatement.close();
					} catch(SQLException ex) {
						// Connection maybe dead
					}
				}
				preparedStatementMap.clear();
			}
			try {
				connection.close();
			} catch (SQLException e) {
				throw new IOException( e );
			}
		}
		if(isLockHeldByCurrentThread() ) {
			unlock();
		}
	}

	/**
	 * See #com.raldaro.adk.data.store.playback.ConnectionLock isHeldByCurrentThread()
	 * @return See #com.raldaro.adk.data.store.playback.ConnectionLock isHeldByCurrentThread()
	 */
	public boolean isLockHeldByCurrentThread() {
		return connectionLock.isHeldByCurrentThread();
	}
	
	/**
	 * Add connection specific stuff
	 * @param pPrefix Prefix
	 * @param stats Where to store stats.
	 */
	public void addRuntimeStatistics(String pPrefix, Map<String, Object> stats) {
		// Example key: the prefix, then "•", the action name in lower case, "•", and "Purpose".
		String prefix = 	pPrefix + "\u2022" + databaseAction.name().toLowerCase() + "\u2022";
		stats.put( prefix + "Purpose", connectionLock.getPurpose() );
		stats.put( prefix + "Holder", connectionLock.getHolderName() );
	}

	/**
	 * See java.sql.Connection#isClosed()
	 * @return See java.sql.Connection#isClosed()
	 * @throws SQLException See java.sql.Connection#isClosed()
	 */
	public boolean isClosed() throws SQLException {
		return connection.isClosed();
	}

	/**
	 * See java.sql.Connection#getWarnings()
	 * @return See java.sql.Connection#getWarnings()
	 * @throws SQLException See java.sql.Connection#getWarnings()
	 */
	public Object getWarnings() throws SQLException {
		return connection.getWarnings();
	}

	/**
	 * See java.sql.Connection#setAutoCommit(boolean autoCommit)
	 * @param autoCommit See java.sql.Connection#setAutoCommit(boolean autoCommit)
	 * @throws SQLException See java.sql.Connection#setAutoCommit(boolean autoCommit)
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		connection.setAutoCommit( autoCommit );
	}

	/**
	 * See java.sql.Connection#createStatement()
	 * @return See java.sql.Connection#createStatement()
	 * @throws SQLException See java.sql.Connection#createStatement()
	 */
	public Statement createStatement() throws SQLException {
		return connection.createStatement();
	}
	
	/**
	 * Is this connection for a particular purpose (dataStore or domainKey).
	 * @param threadName Check this thread name
	 * @param purpose Check the purpose is this
	 * @return True if it is.
	 */
	public boolean isConnectionLocked(String threadName, String purpose ) {
		// The holder name must match exactly, while the purpose is compared ignoring case;
		// threadName must not be null.
		return threadName.equals( connectionLock.getHolderName() ) && purpose.equalsIgnoreCase(connectionLock.getPurpose()); 
	}

	/**
	 * See java.sql.Connection#commit()
	 * @throws SQLException See java.sql.Connection#commit()
	 */
	public void commit() throws SQLException {
		connection.commit();
	}

	/**
	 * See java.sql.Connection#getAutoCommit()
	 * @return See java.sql.Connection#getAutoCommit()
	 * @throws SQLException See java.sql.Connection#getAutoCommit()
	 */
	public boolean getAutoCommit() throws SQLException {
		return connection.getAutoCommit();
	}

	/**
	 * See java.sql.Connection#getTransactionIsolation()
	 * @return See java.sql.Connection#getTransactionIsolation()
	 * @throws SQLException See java.sql.Connection#getTransactionIsolation()
	 */
	public int getTransactionIsolation() throws SQLException {
		return connection.getTransactionIsolation();
	}

	/**
	 * See java.sql.Connection#setTransactionIsolation(int transactionIsolation)
	 * @param transactionIsolation See java.sql.Connection#setTransactionIsolation(int transactionIsolation)
	 * @throws SQLException See java.sql.Connection#setTransactionIsolation(int transactionIsolation)
	 */
	public void setTransactionIsolation(int transactionIsolation) throws SQLException {
		connection.setTransactionIsolation( transactionIsolation );
	}
	
	/**
	 * Describe the connection by what it's for.
	 */	
	public String toString() {
		return "EnhancedConnection(" + databaseAction + ")";
	}

	/**
	 * See #isClosed
	 * @param pClosedExternally See #isClosed
	 */
	public void setClosedExternally(boolean pClosedExternally) {
		closedExternally = pClosedExternally;
	}

	/**
	 * We need to know if an exception reported by the JDBC driver is bogus, generated by the fact that 
	 * the connection has been closed externally, so we don't raise a false alarm. 
	 * @return True if the connection is closed.
	 */
	public boolean isClosedExternally() {
		// A failure from isClosed is treated as not closed, leaving the answer to the external
		// flag.
		boolean answer = false;
		try {
			if(connection.isClosed()) {
				answer = true;
			}
		} catch(SQLException exception) {
			// Suppress this exception
		}
		return answer || closedExternally;
	}
	
	/**
	 * Determine if a fatal error has occured that should result in data source go offline.
	 * @param pException Exception to check
	 * @param pool Pool we are dealing with, for error messages
	 * @return True if an alarm should be raised.
	 */
	public boolean isAlarmToBeRaised(Exception pException, PlaybackConnectionPool pool) {
		// Errors on a connection closed from outside, or errors the pool marks as fatal but
		// ignorable, raise no alarm; every other exception does.
		if(isClosedExternally() 
			|| pool.isFatalButIgnorableError( pException )) {
			return false;
		} else {
			// Other error, alarm
			return true;
		}
	}	
}
