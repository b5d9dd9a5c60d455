/*
 * Callback that observes each outgoing message just before the client sends it.
 */
package com.raldaro.adk.comm.client;

import com.raldaro.adk.comm.Message;

public interface SendMessageListener
{
    /**
     * fired when a message is about to be sent
     * @param message message in question being sent
     */
    void sendingMessage(Message message);

}
