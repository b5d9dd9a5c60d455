/*
 * Signals a communications failure, carrying a message and optionally the underlying cause, both
 * passed straight to ADKException.
 */
package com.raldaro.adk.comm;

import com.raldaro.adk.ADKException;

/**
 * Thrown on communications failures.
 */
public class CommsException extends ADKException
{
    public CommsException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public CommsException(String message)
    {
        super(message);
    }
}
