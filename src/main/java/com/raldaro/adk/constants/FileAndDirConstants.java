package com.raldaro.adk.constants;

/**
 * A collection of <code>String</code> constants used as file or directory names.
 */
public class FileAndDirConstants
{
	/**
	 * Values are bare names with no separators, so join them onto a parent directory.
	 */
	public static final String SERVICE_DIR = "Service";
	public static final String SERVICE_DEFAULTS_DIR = "ServiceDefaults";
	public static final String TEMPLATE_DEFAULTS_DIR = "TemplateDefaults";

	public static final String CONF_VERSION_FILE = "ConfVersion";
	public static final String PREVIOUS_VERSION_CONF_DIR = "PreviousVersionConf";
}
