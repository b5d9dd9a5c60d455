package com.raldaro.adk;

/**
 * Single callback through which services ask the agent to stop or restart. The exit state carries
 * the exit code and the event log severity.
 */
public interface ApplicationController {
  /**
   * Agent services should use this method to notify the server that it is not possible to continue running.
   *
   * @param exitState state to associate with the shutdown. i.e: AgentExitState.RESTART
   * @param waitForPluginsToDie true if some effort for a clean exit from plugins (startupActions, plugins, etc) is to be made
   */
  public void shutdown(AgentExitState exitState, boolean waitForPluginsToDie);

}
