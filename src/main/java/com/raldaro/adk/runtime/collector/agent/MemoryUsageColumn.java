package com.raldaro.adk.runtime.collector.agent;

/**
 * Enumeration of columns that results of the "memory" command produces
 */
public enum MemoryUsageColumn
{
	/**
	 * Names of the columns the memory command must define.
	 */
	TOTAL_MEMORY("totalMemory"),
	FREE_MEMORY("freeMemory"),
	MAX_MEMORY("maxMemory");

	private String columnName;

	private MemoryUsageColumn(final String columnName)
	{
		this.columnName = columnName;
	}

	public String getColumnName()
	{
		return columnName;
	}
}
