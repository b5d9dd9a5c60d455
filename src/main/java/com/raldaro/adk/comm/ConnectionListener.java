package com.raldaro.adk.comm;

/**
 * Top level listener for connect and disconnect events
 */
public interface ConnectionListener
{
    /**
     * Called when a client connects.
     * 
     * @param handle
     */
    public void clientConnected(String handle);

    /**
     * Called when a client disconnects.
     * 
     * @param handle
     */
    public void clientDisconnected(String handle);
}
