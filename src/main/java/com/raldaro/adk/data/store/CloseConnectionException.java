package com.raldaro.adk.data.store;

import com.raldaro.adk.ADKException;

import java.sql.SQLException;

/** Connection needs to be closed */
public class CloseConnectionException extends ADKException {
	/**
	 * c-tor.
	 * @param exception Caused by
	 */
	public CloseConnectionException(SQLException exception) {
		// Signals that the connection must be closed and carries the SQLException that led to it.
		super(exception);
	}
}
