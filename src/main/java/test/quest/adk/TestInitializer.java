package test.quest.adk;

import com.raldaro.adk.ServiceClassLoader;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.util.FileFinder;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.log.AgentLogManager;

import java.io.File;

import org.jdom.Element;

/**
 * 
 * Allow us to initialise unit test resources in one place.
 * 
 */
public class TestInitializer
{
	/**
	 * Set lazily by getConfigDir only; initTest calls initConfigPath but discards its result, so
	 * this stays null until getConfigDir is first called.
	 */
	protected static String confDir = null;

	/**
	 * Initialise all test paths and resources. 
	 */
	public static void initTest()
	{
		initConfigPath();
		initLog();
		initLibsPath();
	}
	
	/**
	 * Will get the configuration detail for the test agent XML file. This is {@link #initConfigPath()}.
	 */
	public static String getConfigDir()
	{
		if (confDir == null) confDir = initConfigPath();
		
		return confDir;
	}

	/**
	 * Initialise the unit tests with a valid configuration path. Required for the FileFinder class.
	 *
	 * @return the configuration directory.
	 */
	private static String initConfigPath()
	{
		String configDir = FileUtils.getConfigurationDirectory().getAbsolutePath();
		// Runs after the directory is resolved. Every call resets the FileFinder paths, including
		// the lazy call made from getConfigDir.
		FileFinder.resetPaths();
		return configDir;
	}

	private static void initLog()
	{
		AgentLogManager.initialise(null);
	}

	/**
	 * The PI only licensed libs folder is not on a standard path when unit testing. This method adds the
	 * folder to the library path. 
	 */
	private static void initLibsPath()
	{
		String extSubDir = System.getProperty("com.raldaro.adk.extdir");
		// A missing or blank property falls back to ./ext, which is resolved against
		// AgentProperties.USER_DIR_NAME.
		if (extSubDir == null || extSubDir.trim().length() == 0)
		{
			extSubDir = "./ext";
		}
		File extDir = new File(AgentProperties.USER_DIR_NAME, extSubDir);
		// When the directory is absent, no search path of any kind is changed.
		if (extDir.exists())
		{
			// Update the externals library path
			ServiceClassLoader.addPluginLibrarySearchPath(extDir.getAbsolutePath());

			// Update the Java library path
			String path = System.getProperty("java.library.path");
			// Appends rather than replaces, so each call adds the directory again; e.g. "/usr/lib"
			// becomes "/usr/lib:/abs/ext" on Unix.
			path = path + File.pathSeparator + extDir.getAbsolutePath();

			System.setProperty("java.library.path", path);

			// Add PI provided jar files on external directory to unit test class path
			ServiceClassLoader.addPluginClassPathDirectory(extDir);
		}
	}

	/**
	 * Add property with attributes and string value to a mock agent PI.
	 * 
	 * @param parentElement this element is added with property.
	 * @param name property name. 
	 * @param value string value.
	 */
	public static void addPropertyAttribute(Element parentElement, String name, String value)
	{
		Element propertyElement = new Element("property");
		parentElement.addContent(propertyElement);
		propertyElement.setAttribute("name", name);
		// Every property built here is marked unencrypted and unprotected, so the value is stored
		// as plain text.
		propertyElement.setAttribute("encrypted", "FALSE");
		propertyElement.setAttribute("protected", "FALSE");
		propertyElement.setText(value);
	}
}
