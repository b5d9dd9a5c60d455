package com.raldaro.adk.runtime.collector.agent;

/**
 * An enumeration of commands that the AgentCollector can execute
 */
public enum AgentCommandType
{
	/**
	 * Constant names are matched against the command text by execute.
	 */
	CAUSE_DEADLOCK,
	DEADLOCK,
	DISK_USAGE,
	MEMORY,
	AVAILABILITY,
	STOP_DIAGNOSTIC_SERVER,
	VERSION,
	IS_DOTNET_AVAILABLE,
	LICENSE_USAGE,
	CLEAR_PLANNED_OUTAGE
}
