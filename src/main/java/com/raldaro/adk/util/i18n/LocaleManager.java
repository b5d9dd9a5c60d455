package com.raldaro.adk.util.i18n;

import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * LOCALE UTILITY CLASS<br>
 * 
 * This class is a utility class that fetches the locales that are going to be used by the Adk.
 * 
 * @see java.util.Locale
 */
public class LocaleManager
{
    private static final Log log = new Log(LocaleManager.class.getName());
    
    public static final String DEFAULT_LOCALE = "en";
    
    public static final String LOCALE_SEPARATOR = "_";
    
    /** Cache of locale key to Locale. **/
    private static Map<String, Locale> locales = Collections.synchronizedMap(new HashMap<String, Locale>());

    /** The native default locale when the adk loads. */
    private static Locale nativeDefaultLocale;

    /** To prevent re-initialising the LocaleManager. */
    private static volatile boolean initialized = false;

    public static synchronized void initialize()
    {
    	// Runs once; later calls return at once.
    	if (initialized)
    	{
    		return;
    	}
        
        // Captured before the default is overwritten, so getNativeDefaultLocale reports the
        // machine's locale.
        nativeDefaultLocale = Locale.getDefault();
        if (log.isDebug())
        {
        	log.debug("Default locale was: " + nativeDefaultLocale.getDisplayName());
        }
        
        /* Load TimeUtils, then set the default locale to English */
        new TimeUtils();
        // This changes Locale.getDefault() for the whole JVM, so every later default-locale lookup
        // or formatting uses English.
        Locale.setDefault(getLocale(DEFAULT_LOCALE));
        if (log.isDebug())
        {
            log.debug("Default locale set to: " + Locale.getDefault().getDisplayName());
        }
    	initialized = true;
    }

    /**
     * Native default locale that was on the machine when the Adk was loaded.
     * 
     * @return
     */
    public static Locale getNativeDefaultLocale()
    {
    	initialize();
        return nativeDefaultLocale;
    }
    
    /**
     * Returns a Locale based on its string representation. If locales contains no mapping a new Locale based on the string is created, loaded into locales
     * and returned. The locale name must conform to {@link java.util.Locale#toString()}, so actually doing a parse of the String to extract the correct language, country and variant.
     * Consequently, if the string format doesn't conform exactly to the language_COUNTRY_variant convention, you may NOT get what you expect.
     * <p>
     * This will never return null. If null is supplied it uses the default locale via Locale.getDefault().
     * 
     * @param pName
     *            the displayed name of the Locale, in the format described above, null will use the default Locale via Locale.getDefault();
     * @return the Locale for the specified name.
     */
    public static Locale getLocale(String pName)
    {
    	// Null or empty gives the current default, and that result is not cached.
    	if (Strings.isNullOrEmpty(pName))
    	{
    		return Locale.getDefault();
    	}
    	
        Locale result = locales.get(pName);
        if (result == null)
        {
        	// For example, "en" gives language en, "en_GB" gives en and GB, and "en_US_a_b" takes
        	// everything after the second underscore, "a_b", as the variant.
        	int ndx = pName.indexOf(LOCALE_SEPARATOR);
            if (ndx == -1)
        	{
            	/* No _ */
            	result = new Locale(pName);
            }
        	else if (ndx == 0)
        	{
        		/* Starts with _, probably invalid */ 
            	result = Locale.getDefault();
        		log.error("Invalid locale key: " + pName + ", using default locale " + result.getDisplayName());
        	}
        	else
        	{
        		String language = pName.substring(0, ndx);
        		int ndx2 = pName.indexOf(LOCALE_SEPARATOR, ndx + 1);
        		if (ndx2 == -1)
        		{
        			/* Only one _, finishes here */
        			String country = pName.substring(ndx + 1);
        			result = new Locale(language, country);
        		}
        		else if (ndx2 == 0)
        		{
        			/* No country, language then _, probably invalid */
        			result = new Locale(language);
        			log.error("Invalid locale key: " + pName + ", using locale " + result.getDisplayName());
        		}
        		else
        		{
        			/* Got 2 _s */
        			String country = pName.substring(ndx + 1, ndx2);
        			int ndx3 = pName.indexOf(LOCALE_SEPARATOR, ndx2 + 1);
        			if (ndx3 == 0)
        			{
        				/* _ at start of variant, probably invalid */
        				result = new Locale(language, country);
            			log.error("Invalid locale key: " + pName + ", using locale " + result.getDisplayName());
        			}
        			else
        			{
        				/* Must be a valid locale with variant */
        				String variant = pName.substring(ndx2 + 1);
        				result = new Locale(language, country, variant);
        			}
        		}
        	}
        	// Results, including fallbacks for bad keys, are cached by the exact string given.
        	locales.put(pName, result);
        }

        return result;
    }
    
    /**
     * Executable to print out the default locale before and after ADK installation.
     * 
     * @param pParameters
     */
    public static void main(String[] pParameters)
    {
    	initialize();
    	System.out.println("Original default locale was " + LocaleManager.getNativeDefaultLocale());
    	System.out.println("Locale is now " + Locale.getDefault());
    }
}
