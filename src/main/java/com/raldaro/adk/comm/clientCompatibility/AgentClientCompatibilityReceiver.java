package com.raldaro.adk.comm.clientCompatibility;

/**
 * Provides an interface that can be implemented for different sources of client
 * compatibility data.
 */
public interface AgentClientCompatibilityReceiver {

	/**
	 * Obtains the data from a supplied component.
	 * 
	 * @return the result of checking the compatibility data.
	 */
	public AgentClientCompatibilityResult receiveCompatibilityData();

}
