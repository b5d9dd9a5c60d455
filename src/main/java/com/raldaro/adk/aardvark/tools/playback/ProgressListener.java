package com.raldaro.adk.aardvark.tools.playback;

/**
 * Used to report progress on a long-running task.
 */
public interface ProgressListener {
	/**
	 * Set the range of values for the progress.
	 * 
	 * @param max		(integer) maximum value
	 * @param caption	(string) caption to show on the dialog, which should identify what is being worked on.
	 */
	public void setMaximum(final int max, final String caption);

	/**
	 * Sets the current progress value.
	 * 
	 * @param value					(integer) new progress value; should not exceed value passed to setMaximum()
	 * @param progressDescription	(string) description of current progress, typically showing count of records processed.
	 * @return true if processing should continue, false if it should terminate (e.g., due to user clicking 'Cancel' button)
	 */
	public boolean setProgress(final int value, final String progressDescription);

	/**
	 * Called when processing is complete.
	 * 
	 * @param totalCount			(integer) this can differ from the max value. If equal, then all data has been processed. If less than max, the processing has been halted (probably by user clicking 'Cancel').
	 * @param progressDescription
	 */
	public void complete(final int totalCount, final String progressDescription);
}
