package com.raldaro.adk.constants;

/**
 * A collection of <code>int</code> constants used as error codes. If errors are presented to the user as a unique code,
 * these codes allow anyone to search documentation quickly and reference additional information about the issue.
 */
public interface ErrorCodes
{
	/**
	 * By their names, codes with the same leading digit share a theme: 200 and 202 are
	 * communications codes, and 500 to 502 are messaging codes. Keep each value unique and
	 * unchanged.
	 */
	public static final int ERROR_CODE_INTERNAL = 100;
	public static final int ERROR_CODE_COMMUNICATIONS = 200;
	public static final int ERROR_CODE_NO_LISTENERS_REGISTERED = 202;
	public static final int ERROR_CODE_PROCEDURE_EXECUTION = 300;
	public static final int ERROR_CODE_DATASET_INITIALIZATION = 402;
	public static final int ERROR_CODE_MESSAGING = 500;
	public static final int ERROR_CODE_INVALID_REQUEST = 501;	
	public static final int ERROR_CODE_INSUFFICIENT_PRIVILEGES = 502;
	public static final int ERROR_CODE_SEAT_COUNT_EXCEEDED = 610;
	public static final int ERROR_CODE_DISALLOWED_BY_LICENSE = 620;
}
