package com.raldaro.adk.aardvark.tools.playback;

/**
 * Called on the loader thread once loading ends, even after failure or cancel.
 */
public interface TableModelOwner {
	/**
	 * Called to inform the owner that the data in the table has been loaded.
	 */
	public void dataLoaded();

}
