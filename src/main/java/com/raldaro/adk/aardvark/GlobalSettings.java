/*
 * Persists the tool's settings as a Properties file named adk.properties in the user's home
 * directory. The static block loads it once when the class is first used; a missing or unreadable
 * file is logged and leaves the settings empty. Each setValue call rewrites the whole file.
 */
package com.raldaro.adk.aardvark;

import com.raldaro.adk.util.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class GlobalSettings {
	private static final Log log = new Log(GlobalSettings.class.getName());
	
	public final static String PROPERTY_BOOKMARK = "Bookmark";
	public final static String PROPERTY_SHOW_UPDATES_COMPLETED = "ShowUpdatesCompletedMessage";
	public final static String PROPERTY_TRANSPOSE_RESULT_OUTPUT = "TransposeResultOutput";
	public final static String PROPERTY_STARTUP_ACTION = "StartupAction";
	public final static String PROPERTY_LAST_PLAYBACK_CONNECTION = "LastPlaybackConnection";
	
	private static final Properties props = new Properties();
	
	protected static final String FILE_NAME = System.getProperty("user.home") + File.separator + "adk.properties";
	
	
	static {
		try {
			FileInputStream properties = new FileInputStream(FILE_NAME);
			props.load(properties);
			properties.close();
		} catch (IOException ex) {
			log.error("Failed to load global settings", ex);
		}
	}
	
	
	public static String getValue(String name) {
		return props.getProperty(name);
	}
	
	public static void setValue(String name, String value) {
		// The value is set in memory first, so getValue returns it even if writing the file fails.
		props.setProperty(name, value);
		
		try {
			FileOutputStream store = new FileOutputStream(FILE_NAME);
			props.store(store, "ADK Developer tool properties");
			store.close();
		} catch (IOException ex) {
			log.error("Failed to store global settings", ex);
		}
	}
}
