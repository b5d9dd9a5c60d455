/*
 * Holds the result column names that executeThreadBlockCheck requires and fills with deadlock,
 * blocked-thread and thread counts.
 */
package com.raldaro.adk.runtime.collector.agent;

public enum ThreadCheckColumn
{
	NUM_DEADLOCKS("numDeadlocks"),
	NUM_BLOCKED_THREADS("numBlockedThreads"),
	NUM_THREADS("numThreads");

	private String columnName;

	private ThreadCheckColumn(final String columnName)
	{
		this.columnName = columnName;
	}

	public String getColumnName()
	{
		return columnName;
	}
}
