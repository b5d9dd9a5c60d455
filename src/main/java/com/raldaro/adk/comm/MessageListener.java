package com.raldaro.adk.comm;

/**
 * Callback interface.  Classes receiving request messages (Message objects) must implement this interface.  The processMessage() method of the MessageListener will be called by the ADK to process received messages.
 *
 */
public interface MessageListener
{
    /**
     * Process a single received message.
     * @param receivedMessage Message objects to be processed.
     * @return Response message
     * @throws ProcessMessageException
     */
    public Message processMessage(Message receivedMessage) throws ProcessMessageException;
}
