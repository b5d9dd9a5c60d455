package com.raldaro.adk.data.expression;

import com.raldaro.adk.data.expression.jython.JythonFunctions;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Utility functions for expression handling */
public class ExpressionUtils
{
	/**
	 * Dot, quote and '#' are not delimiters. Dotted names such as proc.col stay one token, so
	 * string constants and comments must be removed before tokenising.
	 */
	private static final String DELIMS = "&|!/*-+()[]=<>,\t\n ";

	/**
	 * <p>Logs an ExpressionException with detailed diagnostic information.</p>
	 *
	 * @param pLogger    Log instance to write to.
	 * @param pHeadingText  any text to display before the stack trace.
	 * @param pEx the ExpressionException object.
	 */
	public static void logExpressionException(final Log pLogger, final String pHeadingText, final ExpressionException pEx)
	{
		// getExpressionName() never returns null, so the "name = " prefix is always written, with
		// the placeholder when the expression is unnamed.
		String name = pEx.getExpressionName();
		String msg = pHeadingText + '\n' +
			"Expression Text: " + ((name != null) ? name + " = " : "") + pEx.getExpressionText() + '\n' +
			"Error Message: " + pEx.getErrorMessage();
		// The cause's stack trace is logged only when the cause differs from the exception itself.
		if (pEx.getCause() != null && pEx.getCause() != pEx)
		{
			pLogger.error(msg, pEx.getCause());
		}
		else
		{
			pLogger.error(msg);
		}
	}

	/**
	 * <p>Upgrades the expression text to Jython syntax.</p>
	 *
	 * @param pExpressionText the expression text.
	 * @return the modified text.
	 */
	public static String upgradeExpressionText(String pExpressionText) 
	{
		// The ".." clean-up runs before the "{{" and modifier passes, which match single-dot
		// suffixes.
		String expressionText = pExpressionText;

		// Remove any .. at the end of the expression
		expressionText = expressionText.replaceAll("\\.\\.$", "");

		// Drop any .. that precedes a non-word character
		Matcher m = Pattern.compile("\\.\\.\\W").matcher(expressionText);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			String str = m.group();
			str = str.substring(str.length() - 1);
			m.appendReplacement(sb, str);
		}
		m.appendTail(sb);
		expressionText = sb.toString();

		// Collapse the remaining .. into .
		expressionText = expressionText.replaceAll("\\.\\.", ".");

		// convert old extensions
		int startIdx = expressionText.indexOf("{{");
		int endIdx = expressionText.indexOf("}}");
		// Each pass uses the first "{{" and the first "}}". The loop ends when no "}}" follows the
		// first "{{".
		while (startIdx >= 0 && endIdx > startIdx) 
		{
			String newExpressionText = "";
			String keyValue = expressionText.substring(startIdx + 2, endIdx);
			int startTable;
			// Walks back over letters, digits, '.', '_' and '$' to find where the dotted name
			// starts. If it reaches index 0 without a break, the whole prefix is kept.
			for (startTable = startIdx - 1; startTable > 0; startTable--)
			{
				char c = expressionText.charAt(startTable);
				if (c != '.' && c != '_' && c != '$' && (c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9'))
				{
					startTable++;
					break;
				}
			}
			String extension = expressionText.substring(endIdx + 2);

			boolean isDeltaPercent = extension.toLowerCase().startsWith(".dp");
			boolean isRatePercent = extension.toLowerCase().startsWith(".rp");
			boolean isDeltaSum = extension.toLowerCase().startsWith(".sd");
			// The one-letter suffixes count only when the third character is not a letter or
			// digit, so ".rate" or ".dp" is not read as ".r" or ".d".
			boolean charAt2IsValid = extension.length() >= 3 && Character.isLetterOrDigit(extension.charAt(2));
			boolean isRate = !isRatePercent && extension.toLowerCase().startsWith(".r") && !charAt2IsValid;
			boolean isDelta = !isDeltaPercent && extension.toLowerCase().startsWith(".d") && !charAt2IsValid;
			boolean isPercent = extension.toLowerCase().startsWith(".p") && !charAt2IsValid;
			boolean isSum = !isDeltaSum && extension.toLowerCase().startsWith(".s") && !charAt2IsValid;
			boolean isAverage = extension.toLowerCase().startsWith(".a") && !charAt2IsValid;
			boolean isMax = extension.toLowerCase().startsWith(".max");
			// Covers any other dotted suffix; below, only the "}}" and the dot are dropped.
			boolean isDot = !isRate && !isDelta && !isPercent && !isSum && !isDeltaPercent && !isAverage && !isRatePercent && !isDeltaSum && !isMax
				&& extension.toLowerCase().startsWith(".");

			if (startTable > 0)
			{
				newExpressionText = expressionText.substring(0, startTable);
			}

			if (isRate)
			{
				newExpressionText += "rate(";
			}
			else if (isDelta)
			{
				newExpressionText += "delta(";
			}
			else if (isPercent)
			{
				newExpressionText += "pct(";
			}
			else if (isSum)
			{
				newExpressionText += "sum(";
			}
			else if (isDeltaPercent)
			{
				newExpressionText += "deltapct(";
			}
			else if (isAverage)
			{
				newExpressionText += "avg(";
			}
			else if (isRatePercent)
			{
				newExpressionText += "ratepct(";
			}
			else if (isDeltaSum)
			{
				newExpressionText += "deltasum(";
			}
			else if (isMax)
			{
				newExpressionText += "max(";
			}

			// Fixed at 1, so the subscript form is always produced.
			int lookupStyle = 1; // 0 = lookupkey() call, otherwise subscript
			if (lookupStyle == 0) 
			{
				newExpressionText += "lookupkey(" + expressionText.substring(startTable, startIdx - 1) + ",\"" + keyValue + "\")";
			}
			else 
			{
				// startIdx - 1 drops the character just before "{{", which is taken to be the
				// separating dot.
				newExpressionText += expressionText.substring(startTable, startIdx - 1) + "[\"" + keyValue + "\"]";
			}

			// Each skip count is "}}" plus the suffix length: 4 for ".d", 5 for ".rp", 6 for
			// ".max", 3 for a bare dot. E.g. x+t.c.{{k}}.d*2 becomes x+delta(t.c["k"])*2.
			if (isRate || isDelta || isSum || isAverage || isPercent) 
			{
				newExpressionText += ")" + expressionText.substring(endIdx + 4);
			}
			else if (isRatePercent || isDeltaSum || isDeltaPercent) 
			{
				newExpressionText += ")" + expressionText.substring(endIdx + 5);
			}
			else if (isMax) 
			{
				newExpressionText += ")" + expressionText.substring(endIdx + 6);
			}
			else if (isDot) 
			{
				newExpressionText += expressionText.substring(endIdx + 3);
			}
			else 
			{
				newExpressionText += expressionText.substring(endIdx + 2);
			}

			expressionText = newExpressionText;
			startIdx = expressionText.indexOf("{{");
			endIdx = expressionText.indexOf("}}");
		}

		// Now, traverse the set of potential functions
		String[] modifiers = { "..r", "..d", "..s", "..p", "..a", "..dp", "..rp", "..sd", "..max", ".r", ".d", ".s", ".p", ".a", ".dp", ".rp", ".sd", ".max" };
		String[] functions = { "rate", "delta", "sum", "pct", "avg", "deltapct", "ratepct", "deltasum", "max", "rate", "delta", "sum", "pct", "avg", "deltapct", "ratepct", "deltasum",
			"max" };
		for (int i = 0; i < modifiers.length; i++) 
		{
			boolean modified;
			do 
			{
				modified = false;
				startIdx = expressionText.indexOf(modifiers[i]);
				// Applies to the one-dot modifiers only. If the first match runs into a letter or
				// digit (as ".r" does in "t.rows"), the search jumps forward until it finds a
				// match not followed by a letter or digit, or none, which leaves startIdx at -1.
				if (modifiers[i].length() == 2 && expressionText.length() > startIdx + 2 && Character.isLetterOrDigit(expressionText.charAt(expressionText.indexOf(modifiers[i]) + 2)))
				{
					// This is a single dot that is being compare and the followup character is a letter or digit
					while (startIdx > 0 && expressionText.length() > startIdx + 2 && Character.isLetterOrDigit(expressionText.charAt(startIdx + 2)))
						startIdx = expressionText.indexOf(modifiers[i], startIdx + 2);
				}

				// A modifier at index 0 has no name before it and is left alone. Each rewrite
				// removes one occurrence, so the do-while always ends.
				if (startIdx > 0)
				{
					int startTable;
					for (startTable = startIdx - 1; startTable > 0; startTable--)
					{
						char c = expressionText.charAt(startTable);
						if (c != '.' && c != '_' && c != '$' && (c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9'))
						{
							startTable++;
							break;
						}
					}

					// Wraps the preceding name in the function, e.g. x+t.c.r*2 becomes
					// x+rate(t.c)*2.
					expressionText = expressionText.substring(0, startTable) + functions[i] + "(" + expressionText.substring(startTable, startIdx) + ")"
						+ expressionText.substring(startIdx + modifiers[i].length());
					modified = true;
				}
			}
			while (modified);
		}

		return expressionText;
	}

	private static final String[] ADK_FUNCTIONS = { "_arguments", "_errorcode", "_errortext", "_executetime", "_exit", "double", "int", "rowCount", "executeTime" };
	private static final String AS = " as ";
	private static final String[] ADK_KEYWORDS = { "null", "not", "and", "or", "xor", "true", "false" };

	private static final List<String> adkFunctions = new ArrayList<String>(ADK_FUNCTIONS.length);
	private static final List<String> adkKeywords;

	/**
	 * ADK_FUNCTIONS and ADK_KEYWORDS are declared above this block, so they are initialised before
	 * it reads them.
	 */
	static
	{
		populateADKFunctions(adkFunctions);

		for (int i = 0; i < ADK_FUNCTIONS.length; i++)
		{
			adkFunctions.add(ADK_FUNCTIONS[i].toLowerCase());
		}

		adkKeywords = new ArrayList<String>(ADK_KEYWORDS.length);

		for (int i = 0; i < ADK_KEYWORDS.length; i++)
		{
			adkKeywords.add(ADK_KEYWORDS[i].toLowerCase());
		}
	}

	/**
	 * Takes in a Collection of columns and an expression and adds any columns in the expression to the collection
	 *
	 * @param pExpressionText the expression to search
	 * @param columns the set of columns to add to
	 * @param pProcedureName the procedure name prefix to strip from column names
	 */
	public static void extractColumns(String pExpressionText, Set<String> columns, String pProcedureName)
	{
		String expressionText = pExpressionText;
		String procedureName = pProcedureName;

		if (Strings.isNullOrEmpty(expressionText)) 
		{
			return;
		}

		// Strip out any string constants 
		expressionText = expressionText.replaceAll("\".*?\"", "");

		// Strip out any comments
		expressionText = expressionText.replaceAll("#.*", "");

		boolean procDefined = false;

		int procLen = 0;

		// Prepare the expression procedureName, if it was provided and isn't empty
		if (!Strings.isNullOrEmpty(procedureName)) 
		{
			procDefined = true;
			// Lowercased with a trailing dot to match the lowercased tokens, e.g. "Proc " becomes
			// "proc." and the token PROC.cpu yields cpu.
			procedureName = procedureName.trim().toLowerCase() + ".";
			procLen = procedureName.length();
		}

		StringTokenizer st = new StringTokenizer(expressionText, DELIMS);

		while (st.hasMoreTokens())
		{
			String column = st.nextToken().toLowerCase();

			// Check for procedureName.column and chop off the procedure name, if it was provided
			if (procDefined && column.startsWith(procedureName))
			{
				column = column.substring(procLen);
			}

			if (!adkFunctions.contains(column) && !adkKeywords.contains(column))
			{
				try
				{
					// skip column names which are actually numbers
					Double.parseDouble(column);
				}
				catch (NumberFormatException nfe)
				{
					// filter out ones with suffixes (ie, '3L/3l/3F/3f/3D/3d')
					if (!isTypedNumber(column))
					{
						columns.add(column);
					}
				}
			}
		}
	}

	private static boolean isTypedNumber(String s)
	{
		if (Strings.isNullOrEmpty(s))
		{
			return false;
		}

		// The empty-string guard above is needed because every part of this pattern is optional.
		// The pattern matches forms like 3L or 10f.
		return s.matches("-?\\d*[lLfFdD]?");
	}

	/**
	 * Populate the list with the list of jython specific functions.
	 *
	 * @param list List to fill
	 */
	private static void populateADKFunctions(List<String> list)
	{
		Class<?> cls = JythonFunctions.class;
		// getMethods() returns only public members, including inherited ones. Overloads add
		// duplicate names, which contains() tolerates.
		Method[] functions = cls.getMethods();

		for (int i = 0; i < functions.length; i++)
		{
			if (Modifier.isStatic(functions[i].getModifiers()) && Modifier.isPublic(functions[i].getModifiers()))
			{
				list.add(functions[i].getName().toLowerCase());
			}

		}

		// Add the alias of every import declared with " as "
		for (String function : JythonFunctions.IMPORT_STRINGS)
		{
			// Adds the alias after " as ", e.g. "import m as g" adds "g". A string that starts
			// with " as " is skipped.
			if (function.indexOf(AS) > 0)
			{
				list.add(function.substring(function.indexOf(AS) + AS.length()));
			}
		}
	}
}
