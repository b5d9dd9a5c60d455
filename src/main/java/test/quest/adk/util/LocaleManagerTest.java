package test.quest.adk.util;

import com.raldaro.adk.util.FileFinder;
import com.raldaro.adk.util.i18n.LocaleManager;
import com.raldaro.adk.util.log.AgentLogManager;
import com.raldaro.adk.util.log.Log;

import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Nothing is asserted. A null result fails only because getDisplayName() is then called on it.
 */
public class LocaleManagerTest {
	
	private static final Log log = new Log(LocaleManagerTest.class.getName());

	/**
	 * Logging is configured once for the class, before any test writes to the log.
	 */
	@BeforeClass
	public static void staticInitializer() {
		String log4jCfg = FileFinder.findTextFile("log4j.properties");
		AgentLogManager.initialise(log4jCfg);
	}
	
	@Test
	public void testGetLocale(){
		
		// a two letter language code.
		String key = "en";
		log.info("Locale key: " + key);
		Locale localeRet = LocaleManager.getLocale(key);
		log.info("Result: " + localeRet.getDisplayName());
		
		// a two letter language code, followed by an underscore, and then a two letter ISO3166 country code
		key = "en_US";
		log.info("Locale key: " + key);
		localeRet = LocaleManager.getLocale(key);
		log.info("Result: " + localeRet.getDisplayName());
	
		// a two letter language code, followed by an underscore, a two letter ISO3166 country code, followed by an underscore, and then a Java variant code. 
		// The variant code is platform-specific, e.g., UNIX or WINDOWS. 
		key = "en_US_UNIX";
		log.info("Locale key: " + key);
		localeRet = LocaleManager.getLocale(key);
		log.info("Result: " + localeRet.getDisplayName());
		
		// Bad values. Nothing after the separator
		key = "en_";
		LocaleManagerTest.log.info("Locale key: " + key);
		localeRet = LocaleManager.getLocale(key);
		log.info("Result: " + localeRet.getDisplayName());
		
		// A leading separator leaves the language field empty.
		key = "_en";
		log.info("Locale key: " + key);
		localeRet = LocaleManager.getLocale(key);
		log.info("Result: " + localeRet.getDisplayName());
		
		// Doubled separators leave an empty field between the parts.
		key = "en__US";
		log.info("Locale key: " + key);
		localeRet = LocaleManager.getLocale(key);
		log.info("Result: " + localeRet.getDisplayName());
		
		key = "en_US__UNIX";
		log.info("Locale key: " + key);
		localeRet = LocaleManager.getLocale(key);
		log.info("Result: " + localeRet.getDisplayName());
		
		// this should give the default locale
		key = "";
		log.info("Locale key: " + key);
		localeRet = LocaleManager.getLocale(key);
		log.info("Result: " + localeRet.getDisplayName());
	}
}
