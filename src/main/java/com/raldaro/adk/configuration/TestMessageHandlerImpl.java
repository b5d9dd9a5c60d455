package com.raldaro.adk.configuration;

import com.raldaro.adk.comm.Client;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles TEST_CLIENT messages by marking the sending client as a test client.
 */
public class TestMessageHandlerImpl implements TestMessageHandler
{
    private static final Log log = new Log(TestMessageHandlerImpl.class);


    @Override
    public List<MessageType> getMessageTypes() {
        // TEST_CLIENT is the only type registered, so processMessage normally handles only that
        // type.
        List<MessageType> messageTypes = new ArrayList<MessageType>(1);
        messageTypes.add(MessageType.TEST_CLIENT);
        return messageTypes;
    }

    @Override
    public Message processMessage(Message message) throws ProcessMessageException {
        switch (message.getMessageType()) {
            case TEST_CLIENT:
                return processTestClientMessage(message);

            default:
                // Ignore other message types.
        }

        // Other message types get no reply.
        return null;
    }

    /**
     * Process the TEST_CLIENT message.
     *
     * @throws com.raldaro.adk.comm.ProcessMessageException
     */
    private Message processTestClientMessage(Message message) throws ProcessMessageException {
        // Get the client.
        Client client = message.getClient();
        // Without a client reference there is nothing to mark, so the message fails instead of
        // being answered.
        if (client == null) {
            throw new ProcessMessageException("Missing client", "The message does not contain a client reference");
        }
        client.setIsTestCLient(true);
        log.warn("Test client connected : " + client);

        // Reply with simple response message.
        return new Message(MessageType.SIMPLE_RESPONSE);
    }

    /**
     * Called when the application is being started.
     */
    @Override
    public void start() {
    }

    /**
     * Called when the application is being stopped.
     */
    @Override
    public void stop() {
    }
}
