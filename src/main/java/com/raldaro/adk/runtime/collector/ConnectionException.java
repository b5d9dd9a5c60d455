package com.raldaro.adk.runtime.collector;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.ErrorInformation;
import com.raldaro.adk.runtime.procedure.ExitStatus;

/**
 * Thrown when connections fail
 */
public class ConnectionException extends ADKException
{

    public static final int ALREADY_EXISTS_DISCONNECTED_ERRORCODE = 7654320;
    public static final int ALREADY_EXISTS_CONNECTED_ERRORCODE = 7654321;
    /**
     * Null only when a constructor is given a null ErrorInformation; the getters below fall back
     * when it is null.
     */
    protected ErrorInformation errorInformation;
	
    /**
     * Constructs a new instance with the specified detail message.
     *
     * @param message The detail message.
     */
    public ConnectionException(String message)
    {
        super(message);
        assert message != null : "message is a required parameter";
        // The message becomes the single text entry of a CONNECTION_ERROR.
        this.errorInformation = new ErrorInformation(ExitStatus.CONNECTION_ERROR, new String[]{message});
    }

    /**
     * Constructs a new instance with the specified ErrorInformation.  The exitStatus code is determined by the errorInformation.
     * To retrieve the exit status code, use getExitStatus() of the returned ConnectionException.
     *
     * @param errorInformation - an object which contains specific error information, see ExitStatus
     */
    public ConnectionException(ErrorInformation errorInformation)
    {
        // No cause is passed; getMessage then comes from errorInformation.
        this(null, errorInformation);
    }

    /**
     * Constructs a new instance with the specified detail message and cause.
     *
     * @param message The detail message.
     * @param cause   The causing exception.
     */
    public ConnectionException(String message, Throwable cause)
    {
        super(message, cause);
        assert message != null : "message is a required parameter";
        assert cause != null : "cause is a required parameter";

        // A wrapped ConnectionException passes on its error information, so exit status and error
        // code survive wrapping and the outer message does not appear in getMessage.
        if (cause instanceof ConnectionException)
        {
            this.errorInformation = ((ConnectionException)cause).getErrorInformation();
        }
        else
        {
            this.errorInformation = new ErrorInformation(ExitStatus.CONNECTION_ERROR, new String[]{message});
        }
    }

    /**
     * Constructs a new instance with the specified exception. The
     * error information is taken from the passed exception if it is a
     * ConnectionException, otherwise it is built from its message.
     *
     * @param ex to encapsulate and coerce into an adkexception.
     */
    public ConnectionException(Exception ex)
    {
        super(ex);
        if (ex instanceof ConnectionException)
        {
            // Same carry-over as above; other exceptions are turned into a CONNECTION_ERROR with a
            // user-friendly message.
            this.errorInformation = ((ConnectionException)ex).getErrorInformation();
        }
        else
        {
            this.errorInformation =
                    new ErrorInformation(ExitStatus.CONNECTION_ERROR, new String[]{ADKException.getUserFriendlyMessage(ex)});
        }
    }

    /**
     * Constructs a new instance with the specified cause and error object.
     *
     * @param ex the original thrown exception, may be null
     * @param error an object which contains specific error information, see ExitStatus
     */
    public ConnectionException(Exception ex, ErrorInformation error)
    {
        super(ex);
        assert error != null : "error is a required parameter";
        this.errorInformation = error;
    }

    /**
     * Constructs a new instance with the specified error code and message.
     *
     * @param errCode the error code
     * @param message The detail message.
     */
    public ConnectionException(int errCode, String message)
    {
        super(message);
        assert message != null : "message is a required parameter";
        this.errorInformation = new ErrorInformation(ExitStatus.CONNECTION_ERROR, errCode, new String[]{message});
    }

    /**
     * @return the error information
     */
    public ErrorInformation getErrorInformation()
    {
        return errorInformation;
    }

    /**
     * @return the error message
     */
    @Override
    public String getMessage()
    {
        // Error information takes precedence over the plain message passed to super.
        if (errorInformation != null)
        {
            return errorInformation.toLocalizedString(null, true);
        }

        return super.getMessage();
    }

    /**
     * @return the error code
     */
    public int getErrorCode()
    {
        if (errorInformation == null)
        {
            // Zero when no error information is present.
            return 0;
        }
        else
        {
            return errorInformation.getErrorCode();
        }
    }

    /**
     * @return the exit status
     */
    public ExitStatus getExitStatus()
    {
        if (errorInformation == null)
        {
            return ExitStatus.CONNECTION_ERROR;
        }
        else
        {
            return errorInformation.getExitStatus();
        }
    }
}
