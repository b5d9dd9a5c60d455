/*
 * Holds the agent's fixed names: display names, build values, subdirectory names, and the system
 * property keys that can override directory locations. Directory getters resolve a location from
 * its override property, falling back to a subdirectory of the install directory, which itself
 * falls back to ".". The product version is the only mutable state, and it can be set once.
 */
package com.raldaro.adk.constants;

import com.raldaro.adk.Build;
import com.raldaro.adk.util.Strings;

import java.io.File;

public final class AgentProperties {

	public static final String AGENT_DISPLAY_NAME = "Diagnostic Server";
	public static final String QUEST_AGENT_DISPLAY_NAME = "Spotlight Diagnostic Server";
	/**
	 * These build values are read once, when the class is initialised, and do not change
	 * afterward.
	 */
	public static final String AGENT_API_VERSION = Build.getBuildVersion();
	public static final int AGENT_API_BUILD_NUMBER = Build.getBuildNumber();
	public static final String AGENT_API_BUILD_DATE = Build.getBuildDate();
	public static final String AGENT_API_SSR_VERSION = Build.getSSRVersion();
	public static final String AGENT_API_SOSSE_VERSION = Build.getBuildVersion();
	/**
	 * The build number again, as text.
	 */
	public static final String AGENT_API_SOSSE_BUILD = Integer.toString(Build.getBuildNumber());
	public static final int AGENT_API_PLAYBACK_VERSION = Build.getPlaybackVersion();

	public static final String CONF_DIR_NAME = "conf";
	public static final String LOG_DIR_NAME = "log";
	public static final String STORAGE_DIR_NAME = "data";
	public static final String LOCALE_DIR_NAME = "locale";
	public static final String BIN_DIR_NAME = "bin";
	public static final String EXT_DIR_NAME = "ext";
	public static final String STAGING_DIR_NAME = "staging";
	public static final String BACKUP_DIR_NAME = "backup";
	/**
	 * Unlike the other names, this holds the JVM's working directory as read at class
	 * initialisation.
	 */
	public static final String USER_DIR_NAME = System.getProperty("user.dir");

	/**
	 * Keys of system properties, not directory paths; the getters below read them with
	 * System.getProperty.
	 */
	public static final String INSTALL_DIR = "com.raldaro.adk.install.dir";
	public static final String CONF_DIR = "com.raldaro.adk.conf";
	public static final String LOG_DIR = "com.raldaro.adk.logdir";
	public static final String STORAGE_DIR = "com.raldaro.adk.storagedir";
	public static final String STAGING_DIR = "com.raldaro.adk.stagingdir";
	public static final String BIN_DIR = "com.raldaro.adk.bindir";
	public static final String EXTENSIONS_DIR = "com.raldaro.adk.extdir";
	public static final String DEVELOPER_MODE = "com.raldaro.adk.developerMode";
	public static final String USE_TRAY_ICON = "com.raldaro.adk.useTrayIcon";
	public static final String REDIRECT_STREAMS = "com.raldaro.adk.redirectStreams";
	public static final String MEMORY_EATER = "com.raldaro.adk.memoryEater";
	public static final String REGISTRY = "com.raldaro.adk.registry";
	public static final String EMAIL_ATTACHMENT_SIZE_LIMIT = "com.raldaro.adk.emailAttachmentLimit";
	public static final String XML_DATA_SIZE_LIMIT = "com.raldaro.adk.XMLDataLimit";
	public static final String TOP_SQL_TOTAL_ROW_LIMIT = "com.raldaro.adk.topSQLTotalRowLimit";
	public static final String TOP_SQL_CONNECTION_ROW_LIMIT = "com.raldaro.adk.topSQLConnectionRowLimit";
	public static final String PRODUCT_INIT_MODE = "com.raldaro.adk.productInitMode";

	public static final String CHARSET_UTF8 = "UTF-8";

	public static final String DEFAULT_CHARSET_NAME = CHARSET_UTF8;

	public static final String PRODUCT_VERSION_FILE_NAME = "ProductVersion.txt";

	/**
	 * Holds "Unknown" until setProductVersion accepts a value.
	 */
	private static String productVersion = "Unknown";

	public static String getProductVersion()
	{
		return productVersion;
	}

	/*
	 * The version must not be changed after it has been set once.
	 */
	public static void setProductVersion(String pProductVersion)
	{
		// The first real value wins. From "Unknown", setting "1.2" takes effect and a later "1.3"
		// is ignored. Setting null leaves the field null, so the next call is accepted.
		if (null == productVersion || productVersion.equals("Unknown"))
		{
			productVersion = pProductVersion;
		}
	}

	public static String getInstallDirectory()
	{
		// An empty install-dir property is returned as is here, whereas getDirectory treats an
		// empty override as unset.
		String installDir = System.getProperty(INSTALL_DIR);
		if (installDir != null)
		{
			return installDir;
		}
		return ".";
	}

	/**
	 * Returns the override property when it is non-empty. Otherwise it builds install dir plus
	 * separator plus default name: with CONF_DIR unset and no install-dir property this gives
	 * "./conf" on Unix-like systems.
	 */
	private static String getDirectory(String property, String defaultDir)
	{
		String dir = System.getProperty(property);

		if (!Strings.isNullOrEmpty(dir))
		{
			return dir;
		}
		return getInstallDirectory() + File.separator + defaultDir;
	}

	public static String getConfDirectory()
	{
		return getDirectory(CONF_DIR, CONF_DIR_NAME);
	}

	public static String getLogDirectory()
	{
		return getDirectory(LOG_DIR, LOG_DIR_NAME);
	}

	public static String getStorageDirectory()
	{
		return getDirectory(STORAGE_DIR, STORAGE_DIR_NAME);
	}

	public static String getBinDirectory()
	{
		return getDirectory(BIN_DIR, BIN_DIR_NAME);
	}

	public static String getExtDirectory()
	{
		return getDirectory(EXTENSIONS_DIR, EXT_DIR_NAME);
	}

	public static String getStagingDirectory()
	{
		return getDirectory(STAGING_DIR, STAGING_DIR_NAME);
	}

	public static String getLucyDirectory()
	{
		// A fixed "lucy" subdirectory of whatever the storage directory resolves to, so the
		// STORAGE_DIR override moves it too.
		return getStorageDirectory() + File.separatorChar + "lucy";
	}

	/*
	 * This class should not be instantiated
	 */
	private AgentProperties()
	{

	}
}
