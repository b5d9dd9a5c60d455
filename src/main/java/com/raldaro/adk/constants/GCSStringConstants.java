/*
 * Supplies name fragments and fixed paths as String constants; the paths use PATH_SEPARATOR and
 * nest under ADK_PATH, so PROPERTIES_PATH equals ADK_PATH plus "/properties".
 */
package com.raldaro.adk.constants;

import com.raldaro.adk.constants.generation.CSharpCommonFileGenerator;

/**
 * A list of string constants that serve as part of names and/or paths.
 */
@CSharpCommonFileGenerator.CommonSeperateFile
public interface GCSStringConstants
{
	public static final String TYPE_BRAND = "brand";
	public static final String PRODUCT_WINDOWS = "CWA";
	public static final String PRODUCT_SQL_SERVER = "CSSA";
	public static final String PRODUCT_ANALYSIS_SERVICES = "CASA";

	public static final String PATH_SEPARATOR = "/";
	public static final String ADK_PRODUCT = "adk";
	/**
	 * The leading and trailing slashes let an entity name be appended directly:
	 * "/monitoredEntities/" plus "x" gives "/monitoredEntities/x".
	 */
	public static final String CO_PATH_PREFIX = "/monitoredEntities/";
	public static final String ADK_PATH = "/applications/adk";
	/**
	 * Written out in full rather than built from ADK_PATH, so changing ADK_PATH leaves this path
	 * and the three below unchanged.
	 */
	public static final String PROPERTIES_PATH = "/applications/adk/properties";
	public static final String AGENTS_PATH = "/applications/adk/agents";
	public static final String COLLECTORS_PATH = "/applications/adk/collectors";
	public static final String PLUGINS_PATH = "/applications/adk/plugins";
	public static final String ADK_CONST_XPATH_AGENT_MONITORED_ENTITIES = "./agent/monitoredEntities";
}
