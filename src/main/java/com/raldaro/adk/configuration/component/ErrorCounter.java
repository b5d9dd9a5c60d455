/*
 * Counts errors through increment, read and reset-to-zero operations.
 */
package com.raldaro.adk.configuration.component;

public interface ErrorCounter
{
	void incrementErrorCount();

	int getErrorCount();

	void resetErrorCount();
}
