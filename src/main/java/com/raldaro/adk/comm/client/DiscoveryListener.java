/*
 * Callback that receives one text description for each agent found by local discovery.
 */
package com.raldaro.adk.comm.client;

public interface DiscoveryListener
{
    public void discoveredAgent(String info);
}
