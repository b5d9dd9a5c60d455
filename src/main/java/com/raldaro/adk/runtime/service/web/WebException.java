/*
 * Binds a failure message to one HTTPError, so the request handler can answer the thrown failure
 * with exactly that HTTP status.
 */
package com.raldaro.adk.runtime.service.web;

import com.raldaro.adk.ADKException;

/**
 * A failure of a web request that is answered with a particular HTTP error status.
 */
@SuppressWarnings("serial")
public class WebException extends ADKException
{
	private final HTTPError httpError;

	public WebException(HTTPError pHttpError, String pMessage)
	{
		super(pMessage);
		httpError = pHttpError;
	}

	public int getHttpErrorNumber()
	{
		return httpError.getErrorNumber();
	}
}
