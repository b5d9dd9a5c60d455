package com.raldaro.adk.util.support;

/**
 * Used to produce a diagnostic SupportBundle.
 * 
 */
public interface SnapshotLogger {

	/**
	 * Log an error from a specific snapshot element.
	 * 
	 * @param snapshotElementName -
	 *            the name of the element producing the error.
	 * @param errorText -
	 *            the text of the error.
	 */
	public void logError(String snapshotElementName, String errorText);

	/**
	 * Log an exception error from a specific snapshot element.
	 * 
	 * @param snapshotElementName -
	 *            the name of the element producing the error.
	 * @param errorText -
	 *            the text of the error.
	 * @param t -
	 *            the Throwable (runtime exception) that was the cause.
	 */
	public void logErrorException(String snapshotElementName, String errorText, Throwable t);

	/**
	 * Log an warning from a specific snapshot element.
	 * 
	 * @param snapshotElementName -
	 *            the name of the element producing the warning.
	 * @param errorText -
	 *            the text of the warning.
	 */
	public void logWarning(String snapshotElementName, String errorText);

	/**
	 * Log an information message from a specific snapshot element.
	 * 
	 * @param snapshotElementName -
	 *            the name of the snapshot producing the message.
	 * @param infoText -
	 *            the text of the message.
	 */
	public void logInfo(String snapshotElementName, String infoText);

	/**
	 * Log an debug message from a specific snapshot element.
	 * 
	 * @param snapshotElementName -
	 *            the name of the snapshot producing the message.
	 * @param debugText -
	 *            the text of the message.
	 */
	public void logDebug(String snapshotElementName, String debugText);

	/**
	 * Log an trace entry message from a specific snapshot element.
	 * 
	 * @param snapshotElementName -
	 *            the name of the snapshot producing the message.
	 * @param traceText -
	 *            the text of the message.
	 */
	public void logTrace(String snapshotElementName, String traceText);

}
