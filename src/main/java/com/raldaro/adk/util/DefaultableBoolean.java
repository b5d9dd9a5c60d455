package com.raldaro.adk.util;

/**
 * Class to handle a triple value: TRUE, FALSE and DEFAULT
 *
 */
public enum DefaultableBoolean {

	TRUE,
	FALSE,
	DEFAULT;

	/**
	 * DEFAULT never matches either value.
	 */
	public boolean matches(final boolean value) {
		return (value && (this == TRUE)) || (!value && (this == FALSE));
	}
}
