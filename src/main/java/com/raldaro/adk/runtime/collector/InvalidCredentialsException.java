/*
 * A connection exception for rejected credentials, with an error code and an optional message
 * defaulting to a logon-denied text.
 */
package com.raldaro.adk.runtime.collector;

public class InvalidCredentialsException extends ConnectionException
{
    public InvalidCredentialsException(int errorCode, String message)
    {
        super(errorCode, message);
    }

    public InvalidCredentialsException(int errorCode)
    {
        super(errorCode, "Invalid credentials,logon denied.");
    }
}
