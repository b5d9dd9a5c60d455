/*
 * Gives each error case the web service reports a fixed HTTP status number, which WebException
 * passes on to the servlet response.
 */
package com.raldaro.adk.runtime.service.web;

/**
 * The HTTP error statuses the web service answers with. Each constant carries its status code.
 */
public enum HTTPError
{
	HTTP_BAD_REQUEST(400),
	HTTP_UNAUTHORIZED(401),
	HTTP_FORBIDDEN(403),
	HTTP_NOT_FOUND(404),
	HTTP_CLIENT_TIMEOUT(408),
	HTTP_INTERNAL_ERROR(500);

	private final int errorNumber;

	HTTPError(int pErrorNumber)
	{
		errorNumber = pErrorNumber;
	}

	public int getErrorNumber()
	{
		return errorNumber;
	}
}
