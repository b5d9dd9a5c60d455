package com.raldaro.adk.data.column;

import com.raldaro.adk.constants.GeneralConstants;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.util.SharedObjectDispenser;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.i18n.LocaleManager;
import com.raldaro.adk.util.log.Log;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * Converts data from one form to another.
 * <p>This class provides consistent methods across the ADK for converting from native types
 * to the internal formats (longs, double, date, string) and vice versa.
 */
public class DataConverter {
	/**
	 * Only written under the level checks below, so disabled levels cost nothing to build.
	 */
	private static final Log log = new Log(DataConverter.class.getName());

	/**
	 * NumberFormat instances are not thread-safe, so sixteen are created up front and handed out
	 * by the dispenser. All use the native default locale read once at class load, so later locale
	 * changes do not reach them.
	 */
	private static final SharedObjectDispenser<NumberFormat> localizedParserDispenser = 
		new SharedObjectDispenser<NumberFormat>(new NumberFormat[] {
				NumberFormat.getInstance(LocaleManager.getNativeDefaultLocale()),
    			NumberFormat.getInstance(LocaleManager.getNativeDefaultLocale()),
    			NumberFormat.getInstance(LocaleManager.getNativeDefaultLocale()),
    			NumberFormat.getInstance(LocaleManager.getNativeDefaultLocale()),
    			NumberFormat.getInstance(LocaleManager.getNativeDefaultLocale()),
    			NumberFormat.getInstance(LocaleManager.getNativeDefaultLocale()),
    			NumberFormat.getInstance(LocaleManager.getNativeDefaultLocale()),
    			NumberFormat.getInstance(LocaleManager.getNativeDefaultLocale()),
    			NumberFormat.getInstance(LocaleManager.getNativeDefaultLocale()),
    			NumberFormat.getInstance(LocaleManager.getNativeDefaultLocale()),
    			NumberFormat.getInstance(LocaleManager.getNativeDefaultLocale()),
    			NumberFormat.getInstance(LocaleManager.getNativeDefaultLocale()),
    			NumberFormat.getInstance(LocaleManager.getNativeDefaultLocale()),
				NumberFormat.getInstance(LocaleManager.getNativeDefaultLocale()),
    			NumberFormat.getInstance(LocaleManager.getNativeDefaultLocale()),
    			NumberFormat.getInstance(LocaleManager.getNativeDefaultLocale())
    		});
	
	/**
	 * Converts the value into a long value. Column name is used only for error tracking.
	 * @param columnName The name of the column the value is associated with (use for logging errors)
	 * @param value The value to convert into a long
	 * @return a long value that represents the value passed in
	 */
	public static long getLongValue(String columnName, Object value) {
		// Null and blank input give 0, numbers are truncated toward zero and dates give epoch
		// milliseconds. Any failure, including one from the localized parser, ends as
		// IllegalArgumentException.
		try {
			if (value == null) return 0;
			if (value instanceof Number) return ((Number)value).longValue();
			if (value instanceof java.util.Date) return ((java.util.Date)value).getTime();
			
			String valueAsString = value.toString();
			if (valueAsString.trim().length() == 0) {
				return 0;
			}
			else  {
				// Plain integer text is parsed exactly; other text is parsed as double, which lets
				// "12.7" and "1e3" convert; the cast then truncates them to 12 and 1000. Values
				// beyond the long range saturate at Long.MIN_VALUE or Long.MAX_VALUE.
				try {
					// Try using regular non localized parser.
					try {
						return Long.parseLong(valueAsString);
					}
					catch (NumberFormatException notPlainLong) {
						return (long) Double.parseDouble(valueAsString);
					}
				}
				catch (NumberFormatException ex) {
					// This warning is written even when the localized parse below then succeeds,
					// e.g. "1,234" in a locale that groups digits with commas.
					if (log.isWarn()) {
						log.warn("Failed to convert '" + value + "' into long for column '" + columnName + "'", ex);
					}

					// Not a number using regular parsing rules.  Let's try using the
					// Local specific rules for the number parsing.
					return parseIntoLongUsingLocalizedParser(valueAsString);
				}
			}
		}
		catch (Exception ex) {
			if (log.isDebug()) {
				logDebugInfo("LONG", columnName, value, ex);
			}
			
			throw new IllegalArgumentException("Failed to convert value '" + value + "' from column '" + columnName + "' into long");
		}
	}
	
	/**
	 * Converts the value into a double value. Column name is used only for error tracking.
	 * @param columnName The name of the column the value is associated with (use for logging errors)
	 * @param value The value to convert into a double
	 * @return a double value that represents the value passed in
	 */
	public static double getDoubleValue(String columnName, Object value) {
		// Same rules as getLongValue without truncation: null and blank give 0, a Number uses
		// doubleValue. Dates are not special-cased, so a Date goes through its toString text and
		// fails with IllegalArgumentException.
		try {
			if (value == null) return 0;
			if (value instanceof Number) return ((Number)value).doubleValue();
	
			String valueAsString = value.toString();
			if (valueAsString.trim().length() == 0) {
				return 0;
			}
			else {
				try {
					// Try using regular non localized parser
					return Double.parseDouble(value.toString());
				}
				catch (NumberFormatException ex) {
					if (log.isWarn()) {
						log.warn("Failed to convert '" + value + "' into double for column '" + columnName + "'", ex);
					}
					
					// Not a number using regular parsing rules.  Let's try using the
					// Local specific rules for the number parsing.
					return parseIntoDoubleUsingLocalizedParser(valueAsString);
				}
			}
		}
		catch (Exception ex) {
			// Log an error if we landed here
			if (log.isDebug()) {
				logDebugInfo("DOUBLE", columnName, value, ex);
			}

			throw new IllegalArgumentException("Failed to convert value '" + value + "' from column '" + columnName + "' into double - " + ex.getClass().getName());
		}		
	}
	
	/**
	 * Converts the value into a boolean value. Column name is used only for error tracking.
	 * @param columnName The name of the column the value is associated with (use for logging errors)
	 * @param value The value to convert into a boolean
	 * @return a boolean value that represents the value passed in
	 */
	public static boolean getBooleanValue(String columnName, Object value) {
		// Number values are truncated to int before the test, so 0.5 is false. Strings are trimmed
		// and lower-cased, and "true"/"1" and "false"/"0" are matched before any numeric parsing.
		if (value == null) return false;
		if (value instanceof Boolean) return ((Boolean)value).booleanValue();
		if (value instanceof Number) return (((Number)value).intValue() != 0);
		
		String valueAsString = value.toString().toLowerCase().trim();
		if (valueAsString.length() == 0)               						return false;
		if (valueAsString.equals("true") || valueAsString.equals("1"))      return true;
		if (valueAsString.equals("false") || valueAsString.equals("0"))     return false;

		// Any other string is true only if the localized parser reads a nonzero number;
		// unparseable text gives false rather than an exception.
		try {
			return (parseIntoDoubleUsingLocalizedParser(valueAsString) != 0.0);
		}
		catch (Exception ex) {
			if (log.isDebug()) {
				logDebugInfo("BOOLEAN", columnName, value, ex);
			}
			
			return false;
		}
	}

	/**
	 * Converts the value into a long value, representing the data as time in milliseconds. Column name is used only for error tracking.
	 * @param columnName The name of the column the value is associated with (use for logging errors)
	 * @param value The value to convert into a long
	 * @return a long value that represents the value passed in in time in milliseconds
	 */
	public static long getDateValue(String columnName, Object value) {
		// Accepts epoch milliseconds as a Number, Date, Calendar or string. Null and blank give 0.
		if (value == null) return 0;
		if (value instanceof Number) return ((Number)value).longValue();
		if (value instanceof java.util.Date) return ((java.util.Date)value).getTime();
		if (value instanceof Calendar) return ((Calendar)value).getTimeInMillis();
		
		// Now try converting back to a date and then convert to
		// the numeric string representation.
        String valueAsString = value.toString().trim();
		if (valueAsString.length() == 0)
			return 0;
		
		try {
			// Strings of 19 or more characters are tried as date-time text first. Shorter strings,
			// and longer ones that fail, must be plain integer millisecond counts, so "1.5" throws
			// IllegalArgumentException.
			if (valueAsString.length() > 18) {
				// If the length of the string is greater than 18 then, chances are, we have a date/time string
				// variant.  Attempt to parse it into a date and return the time representation.
				Date d = new Date(TimeUtils.fromDateTimeString(valueAsString));
				return d.getTime();
			}
		}
		catch (Exception ex) {
			// Ignore and continue to attempt the long based conversion
		}
		
		try {
			return Long.parseLong(valueAsString);
		}
		catch (NumberFormatException ex) {
			if (log.isDebug()) {
				logDebugInfo("DATE", columnName, value, ex);
			}

			throw new IllegalArgumentException("Failed to convert value " + value + " from column " + columnName + " into date");
		}
	}
	
	/**
	 * Produces a standard string representation of the value passed in based on the data type
	 * specified.  Column name is used only for error tracking.
	 * <p>If the value is null, an empty string will be returned.
	 * @param columnName The name of the column the value is associated with (use for logging errors)
	 * @param dataType The data type in which to convert the value.
	 * @param value The value to convert
	 * @return string a standard string representation of the value
	 */
	public static String getStringRepresentation(String columnName, DataType dataType, Object value) {
		// Null gives "" for every type. LONG, DOUBLE and DATE pass on IllegalArgumentException
		// from the converters; unlisted types use toString unchanged.
		if (value == null) return "";
		
		switch (dataType) {
		case LONG:
			return Long.toString(getLongValue(columnName, value));
		case DOUBLE:
			return Double.toString(getDoubleValue(columnName, value));
		case BOOLEAN:
			return getBooleanValue(columnName, value) ? GeneralConstants.BOOLEAN_TRUE : GeneralConstants.BOOLEAN_FALSE;
		case DATE:
			return Long.toString(getDateValue(columnName, value));
		default:
			return value.toString();
		}
	}
	
	/**
	 * Parses the string into a long value using a {@link NumberFormat} parser rule that is
	 * specific to the default locale.
	 * @param value The value to parse
	 * @return a long value parsed from the string
	 * @throws ParseException if the parser cannot parse this value
	 */
	private static long parseIntoLongUsingLocalizedParser(String value) throws ParseException {
		NumberFormat parser = getParser();
		// Locked on the instance as well, so one parser is never used by two threads at once
		// whatever the dispenser hands out.
		synchronized (parser) {
			return parser.parse(value).longValue();
		}
	}

	/**
	 * Parses the string into a double value using a {@link NumberFormat} parser rule that is
	 * specific to the default locale.
	 * @param value The value to parse
	 * @return a double value parsed from the string 
	 * @throws ParseException if the parser cannot parse this value
	 */
	private static double parseIntoDoubleUsingLocalizedParser(String value) throws ParseException {
		NumberFormat parser = getParser();
		synchronized (parser) {
			return parser.parse(value).doubleValue();
		}
	}

	private static NumberFormat getParser() {
		return localizedParserDispenser.get();
	}
	
	/**
	 * Callers check log.isDebug first, so this message is only built when it will be written.
	 */
	private static void logDebugInfo(String type, String columnName, Object value, Exception exception) {
		StringBuilder buffer = new StringBuilder("Exception occurred while converting column ");
		buffer.append(columnName);
		buffer.append(" to type ").append(type);
		
		if (value == null) {
			buffer.append(".  value is null");
		}
		else {
			buffer.append(".  value class is ").append(value.getClass().getName());
			buffer.append("  value.toString() gives ").append(value.toString());
		}
		
		buffer.append("  Error was ").append(exception.getMessage());
		
		log.debug(buffer.toString(), exception);
	}
}
