package com.raldaro.adk;

/**
 * Exception for environmental rather than code related issues.
 */
public class EnvironmentalException extends ADKException {
	/**
	 * With no message, ADKException.getMessage() falls back to this class's name.
	 */
	public EnvironmentalException() {
	}

	public EnvironmentalException(String message) {
		super(message);
	}

	public EnvironmentalException(String message, Throwable cause) {
		super(message, cause);
	}
}
