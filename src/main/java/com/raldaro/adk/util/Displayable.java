package com.raldaro.adk.util;

/**
 * Interface to return the display name of an object
 *
 */
public interface Displayable {

	/**
	 * Returns the name shown for this object.
	 */
	String getDisplayName();

}
