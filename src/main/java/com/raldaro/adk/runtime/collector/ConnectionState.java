package com.raldaro.adk.runtime.collector;

/**
 * State of a connection to a target.
 */
public enum ConnectionState
{
    /**
     * Disconnected state for the connection.
     */
    DISCONNECTED,
    /**
     * Connected state for the connection. Indicates that the connection can be used successfully to execute commands.
     */
    CONNECTED,
    /**
     * Disconnected state for the connection following an error.
     */
    IN_ERROR,
    /**
     * Disconnected state for the connection requiring a manual reconnect.
     */
    DISCONNECTED_RECONNECT_MANUALLY
}
