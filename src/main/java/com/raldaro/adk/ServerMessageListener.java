package com.raldaro.adk;

import com.raldaro.adk.comm.MessageListener;
import com.raldaro.adk.comm.MessageType;

import java.util.Collection;

/**
 * This interface is the sub interface for all listeners from Server to ADK.
 */
public interface ServerMessageListener extends MessageListener{
  /**
   * Returns the message types this listener handles.
   *
   * @return the message types of interest
   */
  public Collection<MessageType> getMessageTypes();
}
