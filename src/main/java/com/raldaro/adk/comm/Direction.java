package com.raldaro.adk.comm;

/**
 * Directionality of messages or message logs
 */
public enum Direction
{
    INCOMING, // A normal incoming message from a client
    OUTGOING, // A normal outgoing message to a client
    /**
     * Lets logs separate synchronous replies from independently sent outgoing messages.
     */
    INTERNAL, // An outgoing response triggered by an incoming message on the same thread
}
