package com.raldaro.adk.comm;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.constants.ErrorCodes;

/**
 * The Class ProcessMessageException.
 */
public class ProcessMessageException extends ADKException
{

    /** The additional information text. */
    private String additionalInformationText = null;

    /** The error code internal. */
    protected int errorCodeInternal = ErrorCodes.ERROR_CODE_INTERNAL;

    /** The error category. */
    protected String errorCategory = "Internal";

    /** The parameterized message. */
    protected String[] parameterizedMessage = null;
 
    /**
     * Instantiates a new process message exception.
     * 
     * @param keyMessageText
     *                the key message text
     */
    public ProcessMessageException(String keyMessageText)
    {
        // The additional information stays null with this constructor.
        super(keyMessageText);
    }
    
    
    
    /**
     * Instantiates a new process message exception.
     * 
     * @param keyMessageText
     *                the key message text
     * @param exception
     *                the exception
     */
    public ProcessMessageException(String keyMessageText, Throwable exception)
    {
        // The exception must not be null, because its message is read on the next line.
        super(keyMessageText, exception);
        // This may still be null if the cause carries no message.
        additionalInformationText = exception.getMessage();
    }
    
    
    /**
     * Instantiates a new process message exception.
     * 
     * @param keyMessageText
     *                the key message text
     * @param exception
     *                the exception
     * @param category
     *                the category
     * @param errorCode
     *                the error code
     */
    public ProcessMessageException(String keyMessageText,
            Throwable exception, String category, int errorCode)
    {
        // Category and code override the defaults of "Internal" and 100.
        this(keyMessageText, exception);
        errorCodeInternal = errorCode;
        errorCategory = category;
    }

    

    /**
     * Instantiates a new process message exception.
     * 
     * @param keyMessageText
     *                the key message text
     * @param additionalInformation
     *                the additional information
     */
    public ProcessMessageException(String keyMessageText,
            String additionalInformation)
    {
        super(keyMessageText);
        additionalInformationText = additionalInformation;
    }

    /**
     * Instantiates a new process message exception.
     * 
     * @param keyMessageText
     *                the key message text
     * @param additionalInformation
     *                the additional information
     * @param category
     *                the category
     * @param errorCode
     *                the error code
     */
    public ProcessMessageException(String keyMessageText,
            String additionalInformation, String category, int errorCode)
    {
        this(keyMessageText, additionalInformation);
        errorCodeInternal = errorCode;
        errorCategory = category;
    }

    /**
     * Instantiates a new process message exception.
     * 
     * @param parameterizedMessageText
     *                the parameterized message text
     * @param additionalInformation
     *                the additional information
     * @param category
     *                the category
     * @param errorCode
     *                the error code
     */
    public ProcessMessageException(String[] parameterizedMessageText,
            String additionalInformation, String category, int errorCode)
    {
        // The first element becomes the key text, so the array must contain at least one element.
        this(parameterizedMessageText[0], additionalInformation, category,
                errorCode);
        // The clone means that later changes to the caller's array do not affect this exception.
        this.parameterizedMessage = parameterizedMessageText.clone();
    }

    /**
     * 'Factory' for {@code invalidRequestException}; the message is also used as additional information.
     *
     * @param pMessage
     *            the message
     * @return the process message exception
     */
    public static ProcessMessageException invalidRequestException(final String pMessage)
    {
        // Invalid-request errors use category "Messaging" with code 501.
        return new ProcessMessageException(pMessage, pMessage, "Messaging", ErrorCodes.ERROR_CODE_INVALID_REQUEST);
    }
	
    /**
     * 'Factory' for {@code invalidRequestException} with additional information.
     *
     * @param pMessage
     *            the message
     * @param pAdditionalInfo
     *            the additional information
     * @return the process message exception
     */
    public static ProcessMessageException invalidRequestException(final String pMessage, String pAdditionalInfo) 
    {
        return new ProcessMessageException(pMessage, pAdditionalInfo, "Messaging", ErrorCodes.ERROR_CODE_INVALID_REQUEST);
    }

    /**
     * 'Factory' for {@code invalidRequestException} with a root cause.
     *
     * @param pMessage
     *            the message
     * @param pErrorCause
     *            the error cause
     * @return the process message exception
     */
    public static ProcessMessageException invalidRequestException(final String pMessage, Exception pErrorCause)
    {
        return new ProcessMessageException(pMessage, pErrorCause, "Messaging", ErrorCodes.ERROR_CODE_INVALID_REQUEST);
    }

    /**
     * 'Factory' for {@code genericProcessMessageException} with a root cause.
     *
     * @param pMessage
     *            the message
     * @param pErrorCause
     *            the error cause
     * @return the process message exception
     */
    public static ProcessMessageException genericProcessMessageException(final String pMessage, Exception pErrorCause)
    {
        // Generic processing errors use category "Messaging" with code 500.
        return new ProcessMessageException(pMessage, pErrorCause, "Messaging", ErrorCodes.ERROR_CODE_MESSAGING);
    }

    /**
     * 'Factory' for {@code genericProcessMessageException}; the message is also used as additional information.
     *
     * @param pMessage
     *            the message
     * @return the process message exception
     */
    public static ProcessMessageException genericProcessMessageException(final String pMessage)
    {
        return new ProcessMessageException(pMessage, pMessage, "Messaging", ErrorCodes.ERROR_CODE_MESSAGING);
    }

    /**
     * Gets the additional information text.
     * 
     * @return the additional information text
     */
    public String getAdditionalInformationText()
    {
        return additionalInformationText;
    }

    /**
     * Gets the internal error code.
     * 
     * @return the internal error code
     */
    public int getInternalErrorCode()
    {
        // Returns 100 unless a constructor that takes a category set it.
        return errorCodeInternal;
    }

    /**
     * Gets the error category.
     * 
     * @return the error category
     */
    public String getErrorCategory()
    {
        return errorCategory;
    }

    /**
     * Gets the parameterized message.
     * 
     * @return the parameterized message
     */
    public String[] getParameterizedMessage()
    {
        // Returns the internal array itself, and null unless the String[] constructor was used.
        return parameterizedMessage;
    }
}
