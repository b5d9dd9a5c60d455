package com.raldaro.adk.util.log;

/**
 * Interface implemented by objects which register with AgentLogManager to be notified of logging level changes
 */
public interface LogLevelChangeListener
{
	/**
	 * Give them a chance to change their log levels
	 * called when a change in of the log levels has been detected
	 */
	void notifyLogLevelChange();
}
