/*
 * Shared string and numeric constants. BOOLEAN_TRUE and BOOLEAN_FALSE come from
 * Boolean.toString(), giving "true" and "false". Because a method call is not a constant
 * expression, those two are set when the interface initializes rather than being inlined.
 */
package com.raldaro.adk.constants;

public interface GeneralConstants 
{
	public static final String SLASH = "/";
	
	public static final String WILDCARD = "*";
	
	/**
	 * The Unicode escape is the bullet character U+2022, written as an escape so the source file's
	 * encoding does not affect it.
	 */
	public static final String STATISTICS_DELIMITER = "\u2022"; 
	
	public static final String BOOLEAN_TRUE = Boolean.TRUE.toString();
	
	public static final String BOOLEAN_FALSE = Boolean.FALSE.toString();
	
	public static final String NEGATIVE_INFINITY = "-infinity";
	
	public static final String POSITIVE_INFINITY = "infinity";
	
	public static final long DESKTOP_PLAYBACK_CUTOFF_TIME = 14400000;

	//
	// Product Ids
	//

	public static final String SOSSE_PRODUCT_ID = "44";

	public static final String SOSS_PRODUCT_ID = "176";

	public static final String SSMS_PLUGIN_PRODUCT_ID = "2000";

	public static final String SSMS_PLUGIN_LICENSE_ID = "201";

	public static final String SOO_PRODUCT_ID = "1111";

	public static final String TSS_PRODUCT_ID = "2500";
	
	public static final int SQL_SERVER_2000_MAJOR_VERSION = 8;
	
	public static final int SQL_SERVER_2005_MAJOR_VERSION = 9;
	
	public static final int SQL_SERVER_2008_MAJOR_VERSION = 10;
	
	public static final int SQL_SERVER_2012_MAJOR_VERSION = 11;
}
