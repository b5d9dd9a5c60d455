package com.raldaro.adk.comm;

import com.raldaro.adk.ADKException;

/**
 * Thrown when a message needs to be sent to a client that
 * is no longer connected.
 */
public class ClientNotConnectedException extends ADKException
{
    /**
     * Carries only a message; no cause is attached.
     */
    public ClientNotConnectedException(String message)
    {
        super(message);
    }
}
