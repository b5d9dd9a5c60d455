package com.raldaro.adk.comm.client;

import com.raldaro.adk.ADKRuntimeException;

/**
 * The Class StopDispatchingException.
 */
public class StopDispatchingException extends ADKRuntimeException
{

	/**
	 * Instantiates a new stop dispatching exception.
	 * 
	 * @param reason the reason
	 */
	public StopDispatchingException(String reason)
	{
		// Passes the reason unchanged to the base exception constructor.
		super(reason);
	}
}
