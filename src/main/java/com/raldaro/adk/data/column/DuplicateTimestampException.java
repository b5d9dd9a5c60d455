package com.raldaro.adk.data.column;

/**
 * Exception thrown when an attempt is made to insert a duplicate column timestamp into a  
 * column data manipulation class.
 */
public class DuplicateTimestampException extends Exception
{
	/**
	 * Checked, so callers that insert timestamps must catch or declare it.
	 */
	public DuplicateTimestampException() {
		super();
	}

	public DuplicateTimestampException(String msg) {
		super(msg);
	}

}
