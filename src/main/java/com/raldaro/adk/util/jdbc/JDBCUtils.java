/*
 * Runs statements so that every result they produce is consumed, and classifies failures as query
 * timeouts or not for logging. Both execute helpers end in discardResults. getLogLevel relies on
 * isTimeOut, which walks the whole cause chain.
 */
package com.raldaro.adk.util.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;

import org.apache.log4j.Level;

/**
 * Helpers for working with JDBC statements and their failures.
 */
public class JDBCUtils {

	/** SQL state of a statement cancelled by its query timeout. */
	private static final String SQL_STATE_TIMEOUT = "HY008";

	/**
	 * Executes the SQL and steps through every result it gives, closing each result set. An error
	 * raised by a later part of a batch or procedure is reported only when its result is reached,
	 * so this makes sure such an error is thrown rather than lost.
	 */
	public static void executeAndDiscardResultSets(Statement statement, String sql) throws SQLException {
		// execute returns true when the first result is a result set, and false when it is an
		// update count or there is no result.
		discardResults(statement, statement.execute(sql));
	}

	/**
	 * As {@link #executeAndDiscardResultSets(Statement, String)}, for a prepared statement.
	 */
	public static void executeAndDiscardResultSets(PreparedStatement statement) throws SQLException {
		discardResults(statement, statement.execute());
	}

	private static void discardResults(Statement statement, boolean isResultSet) throws SQLException {
		// The loop ends only when the current result is not a result set and getUpdateCount is -1,
		// which is JDBC's signal that no results remain. An update count of 0 still counts as a
		// result and keeps the loop going.
		while (isResultSet || statement.getUpdateCount() != -1) {
			if (isResultSet) {
				ResultSet resultSet = statement.getResultSet();
				if (resultSet != null) {
					// Rows are read through, as an error raised between rows only surfaces then.
					while (resultSet.next()) {
					}
					resultSet.close();
				}
			}
			// getMoreResults moves to the next result and, by default, closes the current result
			// set. The loop condition is then tested against that next result.
			isResultSet = statement.getMoreResults();
		}
	}

	/**
	 * True when the exception, or any cause of it, is a JDBC query timeout.
	 */
	public static boolean isTimeOut(Throwable exception) {
		// A timeout wrapped inside another exception is still found, because every cause is
		// checked in turn until getCause returns null.
		for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
			if (cause instanceof SQLTimeoutException) {
				return true;
			}
			if (cause instanceof SQLException) {
				String message = cause.getMessage();
				// Either the SQL state or a message containing "query has timed out", in any
				// letter case, counts as a timeout.
				if (SQL_STATE_TIMEOUT.equals(((SQLException) cause).getSQLState())
						|| (message != null && message.toLowerCase().contains("query has timed out"))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The level to log a failed database call at: DEBUG for a timeout, which is expected under
	 * load, and ERROR for anything else.
	 */
	public static Level getLogLevel(Throwable exception) {
		return isTimeOut(exception) ? Level.DEBUG : Level.ERROR;
	}
}
