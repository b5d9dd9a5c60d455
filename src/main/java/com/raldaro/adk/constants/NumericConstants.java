/*
 * Size and hashing constants; the char, int, long, float and double sizes equal those types'
 * widths in bytes in Java.
 */
package com.raldaro.adk.constants;

public interface NumericConstants 
{
	public static final int MAX_ERROR_TRACE_DEPTH = 5;
	
	public static final int BOOL_SIZE = 1;
	
	public static final int CHAR_SIZE = 2;
	
	public static final int INT_SIZE = 4;
	
	public static final int LONG_SIZE = 8;
	
	public static final int OBJECT_SIZE = 8;
	
	public static final int FLOAT_SIZE = 4;
	
	public static final int DOUBLE_SIZE = 8;
	
	public static final int BASE_HASH_CODE = 629;
	
	public static final int PRIME = 31;
}
