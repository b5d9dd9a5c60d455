/*
 * Checked exception for data-model failures that can carry the DMObject the error concerns,
 * alongside a message and an optional cause.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.ADKException;

public class DataModelException extends ADKException
{
    /**
     * Null when built by either constructor that takes no object.
     */
    protected DMObject errorObject;

    public DataModelException(String pMessage)
    {
        super(pMessage);
    }

    public DataModelException(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }

    public DataModelException(DMObject pErrorObject, String pMessage)
    {
        super(pMessage);
        errorObject = pErrorObject;
    }

    public DataModelException(DMObject pErrorObject, String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
        errorObject = pErrorObject;
    }
    
    public DMObject getErrorObject()
    {
        return errorObject;
    }
}
