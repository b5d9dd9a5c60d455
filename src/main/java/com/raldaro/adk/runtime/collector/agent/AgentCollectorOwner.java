package com.raldaro.adk.runtime.collector.agent;

import com.raldaro.adk.AgentExitState;
import com.raldaro.adk.runtime.agent.Agent;

/**
 * The interface class used for the AgentCollector to control Agent shutdown
 */
public interface AgentCollectorOwner
{
	/**
	 * Shuts down the agent.
	 * 
	 * @param exitState the exit state of the agent
	 * @param cause the cause of termination
	 * @param restartRequired - restart of the Diagnostic Server is requested
	 */
	public void shutdown(AgentExitState exitState, Throwable cause, boolean restartRequired);

	/**
	 * Aborts the agent
	 * @param exitState
	 * @param cause
	 */
	public void abortDueToSomethingWrong(AgentExitState exitState, Throwable cause);

	/**
	 * Gets the ADK agent
	 * @return The agent
	 */
	public Agent getAgent();

	/**
	 * Whether or not we have playback disabled for this agent
	 * @return if we have disabled playback
	 */
	public boolean isPlaybackDisabled();
}
