package com.raldaro.adk.util;

/**
 * Utilities to handle methods of the {@link java.lang.Boolean} class and some additional methods regarding booleans.
 *
 */
public class BooleanUtils {
	private static final String booleanFalse = Boolean.FALSE.toString();
	private static final String booleanTrue = Boolean.TRUE.toString();

	/**
	 * Convert a string into boolean. <code>true</code> and <code>false</code> are accepted (in any case), any
	 * other value results in a result equal to <code>defaultValue</code>.
	 *
	 * @param value string value to handle
	 * @param defaultValue returned if value is not in {<code>true</code>, <code>false</code>}
	 * @return <code>true</code> or <code>false</code> matching <code>value</code>, or <code>defaultValue</code> if
	 * <code>value</code> did not match.
	 * @see {@link #compare(boolean, boolean)}
	 */
	public static boolean getBooleanValue(final String value, final boolean defaultValue) {
		// The match ignores case: "TRUE" gives true, while "yes" or null give defaultValue.
		if (value != null) {
			final String valueLowerCase = value.toLowerCase();

			if (valueLowerCase.equals(booleanFalse)) {
				return false;
			} else if (valueLowerCase.equals(booleanTrue)) {
				return true;
			}
		}
		return defaultValue;
	}

	/**
	 * Compares two boolean values. The value <code>false</code> is smaller than <code>true</code>. The result value
	 * returned is <br>
	 * < 0 if <tt>b1</tt> < <tt>b2</tt> <br>
	 * 0 if <tt>b1</tt> == <tt>b2</tt> <br>
	 * > 0 if <tt>b1</tt> > <tt>b2</tt>
	 *
	 * @param b1 first booelan value
	 * @param b2 second boolean value
	 */
	public static int compare(boolean b1, boolean b2) {
		// Uses Boolean ordering, where false is less than true, so compare(false, true) < 0.
		return Boolean.valueOf(b1).compareTo(Boolean.valueOf(b2));
	}

}
