package com.raldaro.adk.util;

/**
 * An optional listener used in the ProcessReader to provide more control over what is done with 
 * console messages. 
 * 
 *
 */
public interface ProcessMessageListener {

	/**
	 * Called for each line read from the process.
	 * 
	 * @param processName the name of the reader that read the line
	 * @param message the line that was read
	 */
	public void messageRead(String processName, String message);
}
