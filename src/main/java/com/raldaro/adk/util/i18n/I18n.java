package com.raldaro.adk.util.i18n;

import com.raldaro.adk.ServiceClassLoader;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.util.log.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * This class is a utility class that allows for the 'localisation' of a text message. A localised message is sent through the ADK as the delimited string as
 * defined in this class. Translation files are the properties files in the locale directory of the agent config directory. I18n allows the use of a default, country and variant locales,
 * and will try to find the closest fit to the locale requested. {@link Locale} provides more information on this
 */
public class I18n
{
	public static final String LOCALE_FILES_XPATH = "/localization-files/locale-file";

	/**
	 * Separates the message text from each parameter; toArray splits on every occurrence, so text
	 * and parameters must not contain it.
	 */
	public static final String PARAM_DELIMITER = "/**DELIMITER**/";

	private static final Log log = new Log(I18n.class.getName());

	/*
	 * Map of sets of bundle base names (without the appended locale info) keyed by Locale. Only used while loading.
	 */
	private Map<Locale, Set<String>> localeFiles;

	/*
	 * Map of sets of bundles keyed by the locale id built with toLocaleId.
	 */
	private Map<String, Set<ResourceBundle>> localeBundles;

	private static I18n theInstance = null;

	private final Object initializingLock = new Object();

	private volatile boolean initialized = false;

	private I18n()
	{
	}

	public static I18n getInstance()
	{
		if (theInstance == null)
		{
			theInstance = new I18n();
		}
		return theInstance;
	}

	/**
	 * Throws unless initialize, or the test accessor, has set the flag.
	 */
	private void checkInitializing() throws RuntimeException
	{
		synchronized (initializingLock)
		{
			if (!initialized)
			{
				throw new RuntimeException("I18n is not initialised"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Initialize I18n. Reads all properties files found in the agent config directory
	 */
	public void initialize()
	{
		synchronized (initializingLock)
		{
			if (initialized)
			{
				return;
			}
			// Must run before readAgentConfig: files without a locale in their name are filed
			// under Locale.getDefault(), which LocaleManager sets to "en".
			LocaleManager.initialize();

			/* populate list */
			localeFiles = new HashMap<Locale, Set<String>>(8);

			readAgentConfig();

			/* Now create the bundles */
			localeBundles = new HashMap<String, Set<ResourceBundle>>(localeFiles.size());
			createBundles();
			localeFiles.clear();
			localeFiles = null;

			if (log.isDebug())
			{
				log.debug("I18n initialized." + " Locales: " + localeBundles.size());
			}

			// Set last, so a caller that passes checkInitializing sees the complete bundle map.
			initialized = true;
		}
	}

	/**
	 * Returns a quest specific delimited string representation of the specified array.
	 * 
	 * @param pMsgParams
	 *            the array to be turned into a delimited string.
	 * @return the quest specific delimited string representation of the specified array.
	 */
	public static String toDelimitedString(Object[] pMsgParams)
	{
		// Null or empty input gives "", and null elements become empty strings. For example,
		// {"Disk {0}", 5} gives "Disk {0}" + PARAM_DELIMITER + "5".
		if ((pMsgParams == null) || (pMsgParams.length == 0))
		{
			return ""; //$NON-NLS-1$
		}

		if (pMsgParams.length == 1)
		{
			return objectToString(pMsgParams[0]);
		}

		StringBuilder sb = new StringBuilder(128);
		sb.append(objectToString(pMsgParams[0]));

		for (int i = 1; i < pMsgParams.length; i++)
		{
			sb.append(PARAM_DELIMITER);
			sb.append(objectToString(pMsgParams[i]));
		}

		return sb.toString();
	}

	/**
	 * Remove the data type prefix from the start of each argument after the first.
	 * 
	 * @param params
	 * @return
	 */
	private static Object[] stripDataTypes(Object[] params)
	{
		/* Remove data type from start of args */
		for (int i = 1; i < params.length; i++)
		{
			// Element 0 is the message text and is never stripped. The array is changed in place,
			// and elements without a matching "shortName:" prefix keep their original object.
			String param = objectToString(params[i]);
			/* Brute force way. Cheap since there will only be a few */
			for (DataType dataType : DataType.values())
			{
				if (param.startsWith(dataType.getShortName() + ":"))
				{
					params[i] = param.substring((dataType.getShortName() + ":").length());
				}
			}
		}
		return params;
	}

	/**
	 * Returns the specified Localized string as an array.
	 * 
	 * @param pMsg
	 *            delimited string representation of the text and its parameters.
	 * @return array containing the specified string as an array.
	 */
	public static Object[] toArray(final String pMsg)
	{
		// Null or blank input gives an empty array, not a one-element array.
		if ((pMsg == null) || (pMsg.trim().length() == 0))
		{
			return new Object[0];
		}

		List<String> params = new ArrayList<String>();

		int prevNdx = 0;
		int ndx;
		while ((ndx = pMsg.indexOf(PARAM_DELIMITER, prevNdx)) != -1)
		{
			params.add(pMsg.substring(prevNdx, ndx));
			prevNdx = ndx + PARAM_DELIMITER.length();
		}

		// A segment after the last delimiter is added only if non-empty, so "a" + PARAM_DELIMITER
		// yields {"a"}. Empty segments between delimiters are kept.
		if (prevNdx < pMsg.length())
		{
			params.add(pMsg.substring(prevNdx));
		}

		return params.toArray();
	}

	/**
	 * Returns the localized string from the delimited string, using the default locale. Strips DataTypes from the start of args
	 * 
	 * @param pDelimitedMessage
	 *            the delimited string
	 * @return the localised String.
	 */
	public static String toLocalizedString(final String pDelimitedMessage)
	{
		return toLocalizedString(null, pDelimitedMessage);
	}

	/**
	 * This returns the localized string from the delimited string. The data types of the params in the delimited string are stripped.
	 * 
	 * @param pLocale
	 *            the locale required, if NULL uses the default
	 * @param pDelimitedMessage
	 *            the delimited string
	 * @return the localised String.
	 */
	public static String toLocalizedString(final Locale pLocale, final String pDelimitedMessage)
	{
		Object[] array = toArray(pDelimitedMessage);
		/* Remove data type from start of args */
		stripDataTypes(array);
		return toLocalizedString(pLocale, array);
	}

	private static String objectToString(Object pObject)
	{
		return (pObject == null) ? "" : pObject.toString(); //$NON-NLS-1$
	}

	/**
	 * Returns the message associated with the first element for the specified locale. The remaining elements are placed into the message if required.
	 * 
	 * @param pLocale
	 *            the locale required, if NULL uses the default
	 * @param pMessageParams
	 *            the message text followed by the parameters for the message
	 * @return the localized string
	 */
	public static String toLocalizedString(final Locale pLocale, final Object[] pMessageParams)
	{
		return getInstance().localizeStrings(pLocale, pMessageParams);
	}

	private String localizeStrings(final Locale pLocale, final Object[] pMessageParams)
	{
		checkInitializing();

		// A null array, an empty array and null text all give null rather than an empty string.
		if (pMessageParams == null)
		{
			return null;
		}

		if (pMessageParams.length == 0)
		{
			return null;
		}

		if (pMessageParams[0] == null)
		{
			return null;
		}

		String text = pMessageParams[0].toString();

		// After initialize this default is the one LocaleManager installed, not the machine's own.
		Locale locale = ((pLocale == null) ? Locale.getDefault() : pLocale);

		String localizedText = findLocalizedText(locale, text);

		if (pMessageParams.length > 1)
		{
			Object[] params = new Object[pMessageParams.length - 1];
			System.arraycopy(pMessageParams, 1, params, 0, params.length);
			try
			{
				// MessageFormat treats ' as a quote, so "Can't read {0}" is passed on as "Can''t
				// read {0}".
				return MessageFormat.format(doubleUpQuotes(localizedText), params);
			}
			catch (Exception e)
			{
				log.error("Failed to format message", e);
				// If formatting fails, the unformatted text and parameters are joined with no
				// separator.
				String message = ""; //$NON-NLS-1$
				for (Object object : pMessageParams)
				{
					message += object.toString();
				}
				return message;
			}
		}
		return localizedText;
	}

	/**
	 * Creates a fully qualified delimited String required by the ADK framework to deliver messages to the user
	 * 
	 * @param pLocale
	 *            the locale, a locale like 'en' or 'en_AU' can be used
	 * @param pMessageParams
	 *            the message parameters
	 * @return the delimited string
	 */
	public static String toLocalizedDelimitedString(final Locale pLocale, final Object[] pMessageParams)
	{
		return getInstance().toLocalizedDelimitedStringImpl(pLocale, pMessageParams);
	}

	private String toLocalizedDelimitedStringImpl(final Locale pLocale, final Object[] pMessageParams)
	{
		checkInitializing();

		if (pMessageParams == null)
		{
			return null;
		}

		if (pMessageParams.length == 0)
		{
			return null;
		}

		if (pMessageParams[0] == null)
		{
			return null;
		}

		String text = pMessageParams[0].toString();

		Locale locale = ((pLocale == null) ? Locale.getDefault() : pLocale);

		String localizedText = findLocalizedText(locale, text);
		// The caller's array is modified here. Parameters keep any data type prefixes.
		pMessageParams[0] = localizedText;
		return toDelimitedString(pMessageParams);
	}

	/**
	 * Find the string.
	 * 
	 * @param pLoc
	 *            the locale
	 * @param pText
	 *            the string to get
	 * @return the string that has been requested
	 */
	private String findLocalizedText(final Locale pLoc, final String pText)
	{
		String key = toKey(pText);

		if (key == null)
		{
			return pText;
		}

		// For en_CA_Linux the ids tried are "en_CA_Linux", then "en_CA", then "en".
		int specificity = getSpecificity(pLoc);

		/*
		 * Look at all possible files, from the most specific locale id to the least specific.
		 */
		for (int spec = specificity; spec >= 1; spec--)
		{
			Set<ResourceBundle> bundles = localeBundles.get(toLocaleId(pLoc, spec));
			if (bundles != null)
			{
				for (ResourceBundle bundle : bundles)
				{
					try
					{
						// getString throws when a bundle lacks the key; that is caught so the next
						// bundle is tried. A set has no fixed order, so a key present in two
						// bundles of one id may resolve to either.
						String localizedText = bundle.getString(key);
						if (localizedText == null)
						{
							continue;
						}
						return localizedText;
					}
					catch (Exception pex)
					{
					}
				}
			}
		}

		/*
		 * Sorry, didn't find it. Try every locale id that starts with this one instead.
		 */
		if (specificity < 3)
		{
			String id = toLocaleId(pLoc);
			for (String locId : localeBundles.keySet())
			{
				// The prefix match lets "en" find "en_GB" or "en_US_x"; which one wins depends on
				// map order.
				if (locId.startsWith(id))
				{
					Set<ResourceBundle> bundles = localeBundles.get(locId);
					for (ResourceBundle bundle : bundles)
					{
						try
						{
							String localizedText = bundle.getString(key);
							if (localizedText == null)
							{
								continue;
							}
							return localizedText;
						}
						catch (Exception pex)
						{
						}
					}
				}
			}
		}

		/* No luck, return the original text */
		return pText;
	}

	/**
	 * Convert text to key. This is re-used everywhere that the text is searched for and placed. So if the message is re-used, it only needs to be translated once.
	 * Spaces, colons and equals signs are replaced with underscores.
	 * 
	 * @param pOriginal
	 * @return
	 */
	public static String toKey(String pOriginal)
	{
		if (pOriginal == null)
		{
			return null;
		}

		StringBuilder stringBuffer = new StringBuilder(pOriginal);
		int bufferLength = stringBuffer.length();

		for (int ci = 0; ci < bufferLength; ci++)
		{
			char c = stringBuffer.charAt(ci);
			// In a properties file these characters end a key, so "Disk full: {0}" is looked up as
			// Disk_full__{0}.
			if ((c == ' ') || (c == ':') || (c == '='))
			{
				stringBuffer.setCharAt(ci, '_');
			}
		}

		return stringBuffer.toString();
	}

	/**
	 * Produces "<display name> [ en_CA ]"; toLocaleId(String) recovers the part between the
	 * brackets.
	 */
	public static String toDisplayString(Locale pLoc)
	{
		StringBuilder ret = new StringBuilder(64);
		ret.append(pLoc.getDisplayName());
		ret.append(" [ "); //$NON-NLS-1$
		ret.append(pLoc.getLanguage());
		if (pLoc.getCountry().length() > 0)
		{
			ret.append("_" + pLoc.getCountry()); //$NON-NLS-1$
		}
		if (pLoc.getVariant().length() > 0)
		{
			ret.append("_" + pLoc.getVariant()); //$NON-NLS-1$
		}
		ret.append(" ]"); //$NON-NLS-1$
		return ret.toString();
	}

	/**
	 * A string that identifies the locale, built from the language, country and variant.
	 * 
	 * @param loc
	 *            Locale
	 * @return String like "de_DE" or "en_GB" or "en_AU" or "en_CA_Linux" or "en"
	 */
	public static String toLocaleId(Locale loc)
	{
		return toLocaleId(loc, 3);
	}

	/**
	 * Level 1 gives the language, 2 adds the country and 3 adds the variant. Empty parts are
	 * skipped.
	 */
	private static String toLocaleId(Locale loc, int specificity)
	{
		StringBuilder sb = new StringBuilder(10);
		sb.append(loc.getLanguage());
		if ((loc.getCountry().length() > 0) && (specificity >= 2))
		{
			sb.append("_" + loc.getCountry()); //$NON-NLS-1$
		}

		if ((loc.getVariant().length() > 0) && (specificity >= 3))
		{
			sb.append("_" + loc.getVariant()); //$NON-NLS-1$
		}
		return sb.toString();
	}

	private static int getSpecificity(Locale loc)
	{
		int specificity = 1;
		// A variant only counts when a country is present.
		if (loc.getCountry().length() > 0)
		{
			if (loc.getVariant().length() > 0)
			{
				specificity = 3;
			}
			else
			{
				specificity = 2;
			}
		}
		return specificity;
	}

	/**
	 * This extracts the keyed language string from the display string.
	 * 
	 * @param displayString
	 *            the string generated by toDisplayString
	 * @return the locale string used as a key and in the file name perhaps like 'en_US'
	 */
	public static String toLocaleId(String displayString)
	{
		int iStart = displayString.indexOf(" [ "); //$NON-NLS-1$
		int iEnd = displayString.indexOf(" ]"); //$NON-NLS-1$
		// A string without " [ " followed by " ]" is returned unchanged, so a bare id such as
		// "en_GB" passes through.
		if ((iStart > -1) && (iEnd > iStart))
		{
			return displayString.substring(iStart + " [ ".length(), iEnd); //$NON-NLS-1$
		}
		else
		{
			return displayString;
		}
	}

	private static String doubleUpQuotes(String pMessage)
	{
		int quotePos = pMessage.indexOf('\'');
		int backQuotePos = pMessage.indexOf('`');
		if ((quotePos < 0) && (backQuotePos < 0))
		{
			return pMessage;
		}

		StringBuilder result = new StringBuilder(pMessage.length() * 2);
		int lastPos = 0;
		while (quotePos >= 0)
		{
			// Apostrophes are doubled before back quotes become quotes, so only back quotes act as
			// MessageFormat quotes. For example, "it's `{0}`" becomes "it''s '{0}'", which prints
			// "it's {0}".
			result.append(pMessage.substring(lastPos, quotePos)).append("''"); //$NON-NLS-1$
			lastPos = quotePos + 1;
			quotePos = pMessage.indexOf('\'', lastPos);
		}

		result.append(pMessage.substring(lastPos));
		return result.toString().replace('`', '\'');
	}

	private void readAgentConfig()
	{
		String dir = System.getProperty("com.raldaro.adk.conf") + File.separator + "locale"; //$NON-NLS-1$ //$NON-NLS-2$
		File localeDir = new File(dir);
		// With no locale directory nothing is loaded, and every message comes back untranslated.
		if (!localeDir.exists())
		{
			return;
		}

		File[] list = localeDir.listFiles(new FilenameFilter()
		{
			public boolean accept(File pDir, String name)
			{
				// This test ignores case, but populateLocaleFiles strips ".properties" only in
				// lower case.
				return name.toLowerCase().endsWith(".properties"); //$NON-NLS-1$
			}
		});

		populateLocaleFiles(list);
	}

	public void populateLocaleFiles(File[] files)
	{
		if ((files == null) || (files.length == 0))
		{
			return;
		}

		for (File localeFile : files)
		{
			String filename = localeFile.getName();
			if ((filename == null) || (filename.trim().length() == 0))
			{
				continue;
			}
			/*
			 * base filename only, no extension, no _en_DE locale information if adding to localeFiles
			 */
			int baseIndex = filename.indexOf("_"); //$NON-NLS-1$
			// The base name ends at the first underscore. For example, "messages_en_GB.properties"
			// gives base "messages" and locale key "en_GB", so base names cannot contain
			// underscores.
			int extIndex = filename.indexOf(".properties"); //$NON-NLS-1$
			Locale locale;
			String baseName;
			if (baseIndex == -1)
			{
				// Without an underscore the file belongs to the current default locale.
				locale = Locale.getDefault();
				if (extIndex == -1)
				{
					baseName = filename;
				}
				else
				{
					baseName = filename.substring(0, extIndex);
				}
			}
			else
			{
				baseName = filename.substring(0, baseIndex);

				String localeKey;
				if (extIndex == -1)
				{
					localeKey = filename.substring(baseIndex + 1);
				}
				else
				{
					localeKey = filename.substring(baseIndex + 1, extIndex);
				}
				locale = LocaleManager.getLocale(localeKey);
			}

			Set<String> foundFiles = localeFiles.get(locale);
			if (foundFiles == null)
			{
				foundFiles = new HashSet<String>();
				localeFiles.put(locale, foundFiles);
			}

			foundFiles.add(baseName);
		}
	}

	private void createBundles()
	{
		for (Map.Entry<Locale, Set<String>> entry : localeFiles.entrySet())
		{
			/* Get the locale and its base names */
			Locale locale = entry.getKey();
			Set<String> files = entry.getValue();

			/* Set of bundles per locale id */
			Set<ResourceBundle> bundles = localeBundles.get(toLocaleId(locale));
			if (bundles == null)
			{
				bundles = new HashSet<ResourceBundle>(files.size());
				localeBundles.put(toLocaleId(locale), bundles);
			}

			/*
			 * Load each bundle through a service class loader whose parent is the I18n class loader, and add it to the set for the locale.
			 */
			ServiceClassLoader loader = new ServiceClassLoader(I18n.class.getClassLoader(), null);
			for (String baseName : files)
			{
				try
				{
					// If the exact bundle is absent, getBundle may return a less specific or base
					// bundle of the same name.
					ResourceBundle bundle = ResourceBundle.getBundle(baseName, locale, loader);
					bundles.add(bundle);
				}
				catch (MissingResourceException mre)
				{
					// A missing bundle is logged and skipped; loading continues.
					if (log.isError())
					{
						log.error("Unable to find bundle " + baseName + " for locale " + locale.getDisplayName()); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
		}
	}

	/**
	 * This provides access to the internal state for testing.
	 * 
	 * @return
	 */
	public I18nTestAccessor getTestAccessor()
	{
		return new I18nTestAccessor();
	}

	public class I18nTestAccessor
	{
		public void setInitialised()
		{
			/*
			 * Note that this is for testing ONLY. The instance is flagged as initialised, and the internal structures are initialised
			 */
			localeFiles = new HashMap<Locale, Set<String>>();
			localeBundles = new HashMap<String, Set<ResourceBundle>>();
			initialized = true;
		}

		/**
		 * This adds a locale bundle to the set of bundles used by the I18n class. There is no way of removing what has been added.
		 * 
		 * @param locale
		 * @param resourceBundle
		 */
		public void addLocaleBundle(Locale locale, ResourceBundle resourceBundle)
		{
			if (localeBundles == null)
			{
				localeBundles = new HashMap<String, Set<ResourceBundle>>(67);
			}

			Set<ResourceBundle> bundles = localeBundles.get(toLocaleId(locale));
			if (bundles == null)
			{
				bundles = new HashSet<ResourceBundle>();
				localeBundles.put(toLocaleId(locale), bundles);
			}
			bundles.add(resourceBundle);
			// Marks the instance as initialised without calling initialize, so LocaleManager and
			// the default locale are left as they are.
			initialized = true;
		}

	}

}
