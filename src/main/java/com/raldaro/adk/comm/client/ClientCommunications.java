/*
 * Defines the client's view of an agent connection: connecting by address, sending messages,
 * registering listeners for incoming, error and outgoing messages, local discovery, and reading
 * the disconnect reason, network ID and login token.
 */
package com.raldaro.adk.comm.client;

import com.raldaro.adk.comm.CommsException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageListener;

public interface ClientCommunications
{
    void disconnect(String reason);
    
    boolean isConnected();
    
    int sendMessage(Message message) throws CommsException;
    
    void addMessageListener(MessageListener listener);

    void addErrorMessageListener(ErrorMessageListener errorMessageListener);

    void setSendMessageListener(SendMessageListener listener);
    
    void removeMessageListener(MessageListener listener);
    
    String getNetworkID();

    void discoverLocalAgents(int discoveryPort, DiscoveryListener listener);

    String getDisconnectReason();

    void connect(String address) throws CommsException;

    byte[] getLoginToken();

}
