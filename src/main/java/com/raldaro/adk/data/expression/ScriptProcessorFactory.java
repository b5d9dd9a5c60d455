package com.raldaro.adk.data.expression;

import com.raldaro.adk.data.expression.jython.JythonScriptProcessor;

/**
 * <p>
 * Factory to create Script Processors.</p>
 */
public class ScriptProcessorFactory
{
	/** Script Processor language : Python */
	public static final int SCRIPT_LANGUAGE_PYTHON = 0;

	/**
	 * Get a Script Processor for the given language type.
	 *
	 * @param pScriptLanguage the script language ID.
	 * @param pScriptName the script name.
	 * @param pCustomerObjectName the default customer object name.
	 * @param pPackageName the default package name.
	 * @return the new processor
	 */
	public static ScriptProcessor getScriptProcessor(final int pScriptLanguage, String pScriptName, String pCustomerObjectName, 
		String pPackageName)
	{
		// Only Python is supported, so the language is ignored.
		return new JythonScriptProcessor(pScriptName, pCustomerObjectName, pPackageName);
	}

	/**
	 * Get a Python Script Processor.
	 *
	 * @param pScriptName the script name.
	 * @param pCustomerObjectName the default customer object name.
	 * @param pPackageName the default package name.
	 * @return the new processor
	 */
	public static ScriptProcessor getScriptProcessor(String pScriptName, String pCustomerObjectName, String pPackageName)
	{
		// Passes the only defined id, 0. Each call builds a fresh processor.
		return getScriptProcessor(SCRIPT_LANGUAGE_PYTHON, pScriptName, pCustomerObjectName, pPackageName);
	}

	/**
	 * Get a Script Processor for the given language type.
	 *
	 * @param pScriptLanguage the script language to use.
	 * @param pScriptName the script name.
	 * @param pCustomerObjectName the default customer object name.
	 * @param pPackageName the default package name.
	 * @return the new processor
	 */
	public static ScriptProcessor getScriptProcessor(String pScriptLanguage, String pScriptName, String pCustomerObjectName, 
			String pPackageName)
	{
		// Always yields a new JythonScriptProcessor, since getLanguageId has a single result and
		// the int overload ignores it anyway.
		return getScriptProcessor(getLanguageId(pScriptLanguage), pScriptName, pCustomerObjectName, pPackageName);
	}

	/**
	 * Convert a language name into a language id.
	 *
	 * @param pLanguage the language name.
	 * @return the language id.
	 */
	public static int getLanguageId(String pLanguage)
	{
		// Every name, including null or unknown ones, maps to Python, so the String overload never
		// fails on the language.
		return SCRIPT_LANGUAGE_PYTHON;
	}
}
