package com.raldaro.adk.util;

/**
 * Interface to determine if a <code>Condition</code> has been met
 *
 */
public interface Condition {
	/**
	 * Implementations report whether the condition holds at the time of the call.
	 */
	boolean isTrue();
}
