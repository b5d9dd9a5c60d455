package com.raldaro.adk.comm;

/**
 * Defines the API for sending messages to connected downstream ADK clients.
 *
 */
public interface MessageSender {

    /** 
     * Send a Message to the specified destination.
     * @param destination Instance name of client to which the message should be sent.
     * @param message Message object to be delivered to destination.
     * @throws ClientNotConnectedException
     */
    public abstract void sendTo(String destination, Message message) throws ClientNotConnectedException;
    
}
