package com.raldaro.adk.data;

import com.raldaro.adk.runtime.rule.Severity;

import org.jdom.Element;

/**
 * Common read view of a stored status: severity, timestamp, clear-alarms flag, database id and XML
 * form.
 */
public interface Status
{
	/**
	 * 
	 * @return the XML representation
	 */
	public abstract Element toXML();
	/**
	 * 
	 * @return the severity
	 */
	public abstract Severity getSeverity();
	/**
	 * 
	 * @return the timestamp
	 */
	public abstract long getTimestamp();
	/**
	 * 
	 * @return the clear alarms flag
	 */
	public abstract boolean isClearAlarms();
	/**
	 * @param clearAlarms the clear alarms flag
	 */
	public abstract void setClearAlarms(boolean clearAlarms);
	/**
	 * 
	 * @return the id from the database
	 */
	public abstract long getId();
}
