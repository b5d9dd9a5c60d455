/*
 * Callback for error messages that the client routes away from its ordinary message listeners.
 */
package com.raldaro.adk.comm.client;

import com.raldaro.adk.comm.Message;

public interface ErrorMessageListener
{
    void errorMessageReceived(Message message);
}
