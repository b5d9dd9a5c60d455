package com.raldaro.adk.util;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.util.i18n.LocaleManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeUtils
{
	// Constants
	public static final long MILLISECOND_NS = 1000000;
	public static final long SECOND_MS = 1000;
	public static final int SECONDS_PER_MINUTE = 60;
	public static final long MINUTE_MS = SECONDS_PER_MINUTE * SECOND_MS;
	public static final int MINUTES_PER_HOUR = 60;
	public static final int SECONDS_PER_HOUR = SECONDS_PER_MINUTE * MINUTES_PER_HOUR;
	public static final int HOURS_PER_DAY = 24;
	public static final long HOUR_MS = SECONDS_PER_HOUR * SECOND_MS;
	/**
	 * HOUR_MS is long, so 24 * 3600000 = 86400000 is computed in long.
	 */
	public static final long DAY_MS = HOURS_PER_DAY * HOUR_MS;

	// 3654 days
	public static final long TEN_YEARS_APPROX_MS = 3654L * 24L * 60L * 60L * 1000L;

	// Date formats
	private static final String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
	private static final String RFC3339_FORMAT_WITH_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	private static final String DAY_MONTH_YEAR_FORMAT = "dd/MM/yy";
	private static final String TIME_FORMAT = "HH:mm:ss.SSS";
	private static final String DATE_TIME_FORMAT = DAY_MONTH_YEAR_FORMAT + " " + TIME_FORMAT;
	/**
	 * DateTimeFormatter is immutable, so this one instance is shared without a lock. The 'Z' is
	 * literal text, so the value must already be in UTC; see toZonedDateTimeUTC.
	 */
	private static final DateTimeFormatter iso8601UTCFormatter = DateTimeFormatter.ofPattern(RFC3339_FORMAT_WITH_TIMEZONE);

	// Day and Date Time regular expressions
	private static final Pattern dayPattern = Pattern.compile("\\b(sun|mon|tue|wed|thu|fri|sat)\\b",
			Pattern.CASE_INSENSITIVE);
	/**
	 * Matches "9:30:00" or "02/03/10". Separators may be mixed, so "12/34:56" also matches.
	 */
	private static final Pattern dateTimePattern = Pattern.compile("\\d?\\d[/:]\\d\\d[/:]\\d\\d");

	// Thread safe helpers
	private static final SharedObjectDispenser<Calendar> calendarDispenser = new SharedObjectDispenser<>(
			Calendar.getInstance(),
			Calendar.getInstance(),
			Calendar.getInstance(),
			Calendar.getInstance(),
			Calendar.getInstance());

	/**
	 * The Calendar and DateFormat instances in these dispensers hold mutable state, so every use
	 * below locks the instance it is given before touching it.
	 */
	private static final SharedObjectDispenser<DateFormat> dateTimeFormatterDispenser = new SharedObjectDispenser<>(
			new SimpleDateFormat(DATE_TIME_FORMAT),
			new SimpleDateFormat(DATE_TIME_FORMAT),
			new SimpleDateFormat(DATE_TIME_FORMAT),
			new SimpleDateFormat(DATE_TIME_FORMAT),
			new SimpleDateFormat(DATE_TIME_FORMAT));

	private static final SharedObjectDispenser<DateFormat> dateTimeLocalisedFormatterDispenser = new SharedObjectDispenser<>(
			DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT),
			DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT),
			DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT),
			DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT),
			DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT));

	private static final SharedObjectDispenser<DateFormat> timeOnlyFormatterDispenser = new SharedObjectDispenser<>(
			new SimpleDateFormat(TIME_FORMAT),
			new SimpleDateFormat(TIME_FORMAT),
			new SimpleDateFormat(TIME_FORMAT),
			new SimpleDateFormat(TIME_FORMAT),
			new SimpleDateFormat(TIME_FORMAT));

	private static final SharedObjectDispenser<DateFormat> dateOnlyFormatterDispenser = new SharedObjectDispenser<>(
			new SimpleDateFormat(DAY_MONTH_YEAR_FORMAT),
			new SimpleDateFormat(DAY_MONTH_YEAR_FORMAT),
			new SimpleDateFormat(DAY_MONTH_YEAR_FORMAT),
			new SimpleDateFormat(DAY_MONTH_YEAR_FORMAT),
			new SimpleDateFormat(DAY_MONTH_YEAR_FORMAT));

	private static final SharedObjectDispenser<DateFormat> iso8601FormatterDispenser = new SharedObjectDispenser<>(
			new SimpleDateFormat(ISO8601_FORMAT),
			new SimpleDateFormat(ISO8601_FORMAT),
			new SimpleDateFormat(ISO8601_FORMAT),
			new SimpleDateFormat(ISO8601_FORMAT),
			new SimpleDateFormat(ISO8601_FORMAT));

	private static final SharedObjectDispenser<DateFormat> rfc3339ZoneFormatterDispenser;
	/**
	 * Exactly 13 digits between =" and "; shorter or longer numbers are left alone.
	 */
	private static final Pattern quotedTimePattern = Pattern.compile("=\"" + "([0-9]{13})" + "\"");
	private static final String TIME_EXPR = "([0-9]{13})";

	static
	{
		DateFormat[] formats = new DateFormat[]{
				new SimpleDateFormat(RFC3339_FORMAT_WITH_TIMEZONE),
				new SimpleDateFormat(RFC3339_FORMAT_WITH_TIMEZONE),
				new SimpleDateFormat(RFC3339_FORMAT_WITH_TIMEZONE),
				new SimpleDateFormat(RFC3339_FORMAT_WITH_TIMEZONE),
				new SimpleDateFormat(RFC3339_FORMAT_WITH_TIMEZONE)};
		// The 'Z' in this pattern is literal text, not a zone, so these formatters are set to GMT
		// for the suffix to hold.
		TimeZone zone = TimeZone.getTimeZone("GMT");
		for (DateFormat dateFormat : formats) {
			dateFormat.setTimeZone(zone);
		}
		rfc3339ZoneFormatterDispenser = new SharedObjectDispenser<>(formats);
	}

	/**
	 * Given a timestamp, outputs the time of day.
	 *
	 * @param time
	 * @return
	 */
	public static String toDeveloperTimeString(long time)
	{
		DateFormat formatter = timeOnlyFormatterDispenser.get();
		String result;
		synchronized (formatter)
		{
			result = formatter.format(new Date(time));
		}
		return result;
	}

	/**
	 * Given a timestamp, outputs the date (dd/MM/yy) that the timestamp occurred on.
	 *
	 * @param time
	 * @return
	 */
	public static String toDeveloperDateOnlyString(long time)
	{
		DateFormat formatter = dateOnlyFormatterDispenser.get();
		String result;
		synchronized (formatter)
		{
			result = formatter.format(new Date(time));
		}
		return result;
	}

	public static String toDeveloperDateTimeString(Long time)
	{
		// Unboxing a null Long throws NullPointerException.
		return toDeveloperDateTimeString(time.longValue());
	}

	/**
	 * Given a timestamp, outputs the time that it occurred in human readable form.
	 *
	 * @param time
	 * @return
	 */
	public static String toDebugString(long time)
	{
		// Uses the same formatters as toDeveloperDateTimeString, so both give the same output.
		DateFormat formatter = dateTimeFormatterDispenser.get();
		String result;
		synchronized (formatter)
		{
			result = formatter.format(new Date(time));
		}
		return result;
	}

	public static String toDeveloperDateTimeString(long time)
	{
		DateFormat formatter = dateTimeFormatterDispenser.get();
		String result;
		synchronized (formatter)
		{
			result = formatter.format(new Date(time));
		}
		return result;
	}

	public static String toDateTimeString(long time)
	{
		DateFormat formatter = dateTimeLocalisedFormatterDispenser.get();
		String result;
		synchronized (formatter)
		{
			result = formatter.format(new Date(time));
		}
		return result;
	}

	/**
	 * Builds one replacement per existing slot so the dispenser keeps its size. An invalid pattern
	 * throws from SimpleDateFormat before replaceAll, leaving the old formatters in place. Only
	 * toDateTimeString uses them.
	 */
	public static void replaceDateTimeFormatters(String pattern)
	{
		DateFormat[] newFormatters = new DateFormat[dateTimeLocalisedFormatterDispenser.size()];

		for (int fi = 0; fi < newFormatters.length; fi++)
			newFormatters[fi] = new SimpleDateFormat(pattern, LocaleManager.getNativeDefaultLocale());

		dateTimeLocalisedFormatterDispenser.replaceAll(newFormatters);
	}

	/**
	 * Generates a string representation of the specified time in the local time zone,
	 * in the format yyyy-MM-dd'T'HH:mm:ss.SSS.
	 *
	 * Example output : '"2014-05-01T08:36:14.093"'
	 *
	 * @param date milliseconds timestamp.
	 * @return
	 */
	public static String toISO8601String(long date)
	{
		DateFormat formatter = iso8601FormatterDispenser.get();
		String result;
		synchronized (formatter)
		{
			result = formatter.format(new Date(date));
		}
		return result;
	}

	/**
	 * Generates a string representation of the specified time in UTC, using the RFC 3339 time format in ISO 8601.
	 * Example output : '"2014-05-01T08:36:14.093Z"'
	 *
	 * @param date milliseconds timestamp.
	 * @return the time in YYYY-MM-DD-T-hh:mm:ss.msZ format, where Z is the UTC zone.
	 */
	public static String toISO8601UTCString(long date)
	{
		return iso8601UTCFormatter.format(toZonedDateTimeUTC(date));
	}

	/**
	 * Generates a string representation of the specified time in UTC, using the RFC 3339 time format in ISO 8601.
	 * Example output : '"2014-05-01T08:36:14.093Z"'
	 *
	 * @param date milliseconds timestamp.
	 * @return the time in YYYY-MM-DD-T-hh:mm:ss.msZ format, where Z is the UTC zone.
	 */
	public static String toRFC3339WithTimeZoneString(long date)
	{
		DateFormat formatter = rfc3339ZoneFormatterDispenser.get();
		String result;
		synchronized (formatter)
		{
			result = formatter.format(new Date(date));
		}
		return result;
	}

	public static long fromISO8601String(String dateString) throws ParseException
	{
		DateFormat formatter = iso8601FormatterDispenser.get();
		long time;
		synchronized (formatter)
		{
			// Parsed in the default time zone. DateFormat.parse may stop before the end of the
			// string, so trailing text is not rejected; an unparseable start throws
			// ParseException.
			time = formatter.parse(dateString).getTime();
		}
		return time;
	}


	/**
	 * Parses the given day string (year followed by MMdd, e.g. "20100302") and returns
	 * the timestamp of the start of that day.
	 */
	public static long fromDayString(String dayString)
	{
		Calendar calendar = calendarDispenser.get();
		long timeInMillis;
		synchronized (calendar)
		{
			// The year is every character but the last four. "20100302" gives year 2010, month
			// index 2 (Calendar months start at 0) and day 2. Strings of four characters or fewer
			// throw. The result is midnight in the default zone.
			calendar.set(Calendar.YEAR, Integer.parseInt(dayString.substring(0, dayString.length() - 4)));
			calendar.set(Calendar.MONTH, Integer.parseInt(
					dayString.substring(dayString.length() - 4, dayString.length() - 2)) - 1);
			calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dayString.substring(dayString.length() - 2)));
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			timeInMillis = calendar.getTimeInMillis();
		}
		return timeInMillis;
	}

	/**
	 * Parse the given date time string and returns the timestamp it represents. e.g.
	 * "02/03/10 08:45:00.000"
	 */
	public static long fromDateTimeString(String dateString)
	{
		Calendar calendar = calendarDispenser.get();
		long timeInMillis;
		synchronized (calendar)
		{
			// Reads fixed positions of "dd/MM/yy HH:mm:ss.SSS". A two-digit year always lands in
			// 2000 to 2099.
			calendar.set(Calendar.YEAR, 2000 + Integer.parseInt(dateString.substring(6, 8)));
			calendar.set(Calendar.MONTH, Integer.parseInt(dateString.substring(3, 5)) - 1);
			calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateString.substring(0, 2)));
			calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateString.substring(9, 11)));
			calendar.set(Calendar.MINUTE, Integer.parseInt(dateString.substring(12, 14)));
			calendar.set(Calendar.SECOND, Integer.parseInt(dateString.substring(15, 17)));
			// Milliseconds are read from position 18 to the end as a plain number, so ".5" gives 5
			// ms, not 500.
			calendar.set(Calendar.MILLISECOND, Integer.parseInt(dateString.substring(18)));
			timeInMillis = calendar.getTimeInMillis();
		}
		return timeInMillis;
	}

	/*
	 * Returns the start of the hour. For example, if the current time is
	 * 23:26.00, returns 23:00.00msec
	 */
	public static long hourStartTime(long timestamp)
	{

		Calendar calendar = calendarDispenser.get();
		long timeInMillis;
		synchronized (calendar)
		{
			calendar.setTimeInMillis(timestamp);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			timeInMillis = calendar.getTimeInMillis();
		}
		return timeInMillis;
	}

	/*
	 * Returns the end hour time.
	 */
	public static long hourEndTime(long timestamp)
	{

		Calendar calendar = calendarDispenser.get();
		long timeInMillis;
		synchronized (calendar)
		{
			calendar.setTimeInMillis(timestamp);
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.SECOND, 59);
			calendar.set(Calendar.MILLISECOND, 999);
			timeInMillis = calendar.getTimeInMillis();
		}
		return timeInMillis;
	}

	/*
	 * Returns the start (00:00:00.000) of the day containing the timestamp.
	 */
	public static long dayStartTime(long timestamp)
	{

		Calendar calendar = calendarDispenser.get();
		long timeInMillis;
		synchronized (calendar)
		{
			calendar.setTimeInMillis(timestamp);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			timeInMillis = calendar.getTimeInMillis();
		}
		return timeInMillis;
	}

	/**
	 * Calendar fields are ints but the unit constants are long, so the sum is computed in long.
	 * 13:05:07.250 gives 46800000 + 300000 + 7000 + 250 = 47107250.
	 */
	public static long getTimeOfDay(Calendar dateTime)
	{
		// get the time of day in milliseconds
		return dateTime.get(Calendar.HOUR_OF_DAY) * HOUR_MS + dateTime.get(Calendar.MINUTE) * MINUTE_MS + dateTime.get(
				Calendar.SECOND) * SECOND_MS + dateTime.get(Calendar.MILLISECOND);
	}

	public static long dayStartTime(Calendar dateTime)
	{
		// Subtracts the wall-clock time of day from the instant. This equals local midnight only
		// if the zone offset did not change earlier that day.
		return (dateTime.getTimeInMillis() - getTimeOfDay(dateTime));
	}

	/*
	 * Returns the last millisecond of the day containing the timestamp, in epoch milliseconds.
	 */
	public static long dayEndTime(long timestamp)
	{

		Calendar calendar = calendarDispenser.get();
		long timeInMillis;
		synchronized (calendar)
		{
			calendar.setTimeInMillis(timestamp);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// Adding a calendar day rather than DAY_MS keeps local midnight on days that are 23 or
			// 25 hours long. Subtracting 1 gives the last millisecond of the current day.
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			timeInMillis = calendar.getTimeInMillis() - 1;
		}
		return timeInMillis;
	}

	/*
	 * Returns the given timestamp's hour.
	 */
	public static int getHour(long timeStamp)
	{

		Calendar calendar = calendarDispenser.get();
		int hour;
		synchronized (calendar)
		{
			calendar.setTimeInMillis(timeStamp);
			hour = calendar.get(Calendar.HOUR_OF_DAY);
		}
		return hour;
	}

	/**
	 * This sleep method is supposed to wait for the desired period of time no matter what.
	 * So, a sleep of 5000 ms will take exactly 5 seconds, regardless of whatever interruptions occur.
	 *
	 * @param pMillisToSleep
	 */
	public static void deepSleep(long pMillisToSleep)
	{
		long millisToSleep = pMillisToSleep;
		long returnTime = System.currentTimeMillis() + millisToSleep;
		// Each time round, the remaining time is recomputed from the fixed returnTime, so
		// interruptions do not lengthen the total. The interrupt flag cleared by
		// InterruptedException is not set again. Zero or negative input returns at once.
		while (millisToSleep > 0)
		{
			try
			{
				Thread.sleep(millisToSleep);
				millisToSleep = 0;
			}
			catch (InterruptedException e)
			{
				// ignore interruption
				millisToSleep = returnTime - System.currentTimeMillis();
			}
		}
	}

	/**
	 * Returns true if woken before the deadline and false once the full time has passed. Only an
	 * interruption loops back to wait out the remainder. The monitor is taken here, so the caller
	 * need not hold it.
	 */
	public static boolean deepWait(Object waiter, long pMillisToSleep)
	{
		long millisToSleep = pMillisToSleep;
		long returnTime = System.currentTimeMillis() + millisToSleep;
		while (millisToSleep > 0)
		{
			try
			{
				synchronized (waiter)
				{
					waiter.wait(millisToSleep);
				}
				millisToSleep = returnTime - System.currentTimeMillis();
				return (millisToSleep > 0);
			}
			catch (InterruptedException e)
			{
				//ignore interruption
				millisToSleep = returnTime - System.currentTimeMillis();
			}
		}
		return false;
	}

	/**
	 * This is like deep sleep, except that it's designed for shorter times.
	 * So, a shallowWait returns immediately if the current thread has been interrupted.
	 *
	 * @param pMillisToSleep
	 */
	public static void shallowWait(long pMillisToSleep)
	{
		long millisToSleep = pMillisToSleep;
		// The wait is cut into 100 slices so the interrupt check runs often: 5000 ms sleeps in 50
		// ms steps. Below 100 ms the slice is 0, and the loop calls Thread.sleep(0) until the end
		// time.
		long timeNibbleSize = millisToSleep / 100;

		long endTime = System.currentTimeMillis() + millisToSleep;
		while (endTime > System.currentTimeMillis())
		{
			if (Thread.currentThread().isInterrupted())
				return;
			try
			{
				Thread.sleep(timeNibbleSize);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	/**
	 * Checks for the existence of a pattern within a string which indicates it's a date/time value.
	 *
	 * @param string the string to be checked
	 * @return true if a date/time value has been found within the string
	 */
	public static boolean isDateTimeString(String string)
	{
		// Matches whole-word, case-insensitive day abbreviations. "Mon 3" matches but "Monday"
		// does not, because \b needs a boundary after the three letters. A null string throws
		// NullPointerException.
		Matcher mDay = dayPattern.matcher(string);
		if (mDay.find())
		{
			return true;
		}

		Matcher mDateTime = dateTimePattern.matcher(string);
		if (mDateTime.find())
		{
			return true;
		}

		return false;
	}

	/**
	 * Returns a human readable string representing a given number of milliseconds.
	 * e.g.<br/>
	 * 100000 would produce "1 min 40 secs"<br/>
	 * 1234567 would produce "20 mins 34 secs"<br/>
	 *
	 * @param pDuration the duration in milliseconds
	 * @param showMSecs true if you always want ms to be shown
	 * @return a string representing the time interval in a human readable form
	 */
	public static String toPrettyDuration(long pDuration, boolean showMSecs)
	{
		return toPrettyDuration(pDuration, showMSecs, false);
	}

	/**
	 * Returns a human readable string representing a given number of milliseconds.
	 * e.g.<br/>
	 * 100000 would produce "1 min 40 secs"<br/>
	 * 1234567 would produce "20 mins 34 secs"<br/>
	 *
	 * @param pDuration the duration in milliseconds
	 * @param showMSecs true if you always want ms to be shown
	 * @param fullText  true if you want full text representation e.g. minute(s) instead of min.
	 * @return a string representing the time interval in a human readable form
	 */
	public static String toPrettyDuration(long pDuration, boolean showMSecs, boolean fullText)
	{
		// Check for negative values
		long duration = (pDuration < 0 ? 0 : pDuration);

		// Get the different units from the milliseconds.
		long ms = duration % SECOND_MS;
		duration = duration / SECOND_MS;
		long secs = duration % SECONDS_PER_MINUTE;
		duration = duration / SECONDS_PER_MINUTE;
		long mins = duration % MINUTES_PER_HOUR;
		duration = duration / MINUTES_PER_HOUR;
		long hours = duration % HOURS_PER_DAY;
		long days = duration / HOURS_PER_DAY;

		// Larger units suppress the smaller ones. Milliseconds are shown if showMSecs is true,
		// or if nothing else has been written.
		StringBuilder sb = new StringBuilder();

		// Days suppress minutes, seconds and ms but not hours; hours suppress seconds and ms.
		// 90061001 ms (1 day 1 h 1 min 1 s 1 ms) gives "1 day 1 hour".
		if (days > 0)
		{
			mins = 0;
			ms = 0;
			secs = 0;
			sb.append(days);
			sb.append(" day");
			if (days > 1)
			{
				sb.append('s');
			}
		}

		if (hours > 0)
		{
			ms = 0;
			secs = 0;
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(hours);
			sb.append(" hour");
			if (hours > 1)
			{
				sb.append('s');
			}
		}

		if (mins > 0)
		{
			ms = 0;
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(mins);
			sb.append(fullText ? " minute" : " min");
			if (mins > 1)
			{
				sb.append('s');
			}
		}

		if (secs > 0)
		{
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(secs);
			sb.append(fullText ? " second" : " sec");
			if (secs > 1)
			{
				sb.append('s');
			}
		}

		if (ms > 0)
		{
			// Milliseconds always show when nothing else was written, so 250 gives "250 ms" even
			// without showMSecs.
			if (showMSecs || (!showMSecs && sb.length() == 0))
			{
				if (sb.length() > 0)
					sb.append(' ');
				sb.append(ms);
				sb.append(" ms");
			}
		}

		// Only zero, including negative input clamped to zero, reaches here.
		if (sb.length() == 0)
		{
			sb.append("0 ms");
		}

		return sb.toString();
	}

	/**
	 * returns the duration value represented by the supplied pretty string.
	 *
	 * @param pDuration - pretty formatted string
	 * @return long - value
	 * @throws ADKException
	 */
	public static long fromPrettyDuration(String pDuration) throws ADKException
	{
		// remove whitespace
		String duration = pDuration.trim();
		// check for units
		int pos = -1;
		boolean foundUnit = false;
		// Finds the first character that is neither a digit nor a space. The number comes before
		// it and the unit starts there. A minus sign counts as a unit, so "-5" fails as an unknown
		// unit.
		for (int ci = 0; ci < duration.length(); ci++)
		{
			char c = duration.charAt(ci);
			pos = ci;
			if ((c < '0' || c > '9') && (c != ' '))
			{
				foundUnit = true;
				break;
			}
		}
		// get multiplier
		long multiplier = 1;
		long value = 0;
		if (foundUnit)
		{
			String unit = duration.substring(pos);
			unit = unit.trim().toLowerCase();

			// Anything after the first space in the unit is parsed recursively and added: "1 min
			// 40 secs" gives 60000 + 40000 = 100000, the inverse of toPrettyDuration.
			int space = unit.indexOf(' ');
			if (space > 0)
			{
				// Parse the remainder.
				value = fromPrettyDuration(unit.substring(space));
				unit = unit.substring(0, space);
			}
			duration = duration.substring(0, pos);
			// Units are lower-cased and matched by prefix in this order. "m" and "mi" mean
			// minutes; "ms" and "mil" mean milliseconds; "s" means seconds; "h" means hours; "d"
			// means days.
			if (unit.equals("ms") || (unit.length() > 2 && "milliseconds".startsWith(unit)))
			{
				multiplier = 1;
			}
			else if ("seconds".startsWith(unit) || unit.equals("secs"))
			{
				multiplier = SECOND_MS;
			}
			else if ("minutes".startsWith(unit) || unit.equals("mins"))
			{
				multiplier = MINUTE_MS;
			}
			else if ("hours".startsWith(unit) || "hrs".startsWith(unit))
			{
				multiplier = HOUR_MS;
			}
			else if ("days".startsWith(unit))
			{
				multiplier = DAY_MS;
			}
			else
			{
				throw new ADKException("Unknown unit of time : " + unit);
			}
		}

		try
		{
			// The number must fit an int and is widened to long when multiplied. A missing number,
			// as in "secs", or an empty string ends in ADKException.
			value += Integer.parseInt(duration.trim()) * multiplier;
		}
		catch (NumberFormatException exception)
		{
			throw new ADKException("Invalid number format: " + pDuration);
		}
		return value;
	}

	/**
	 * returns a duration in milliseconds obtained by specifying the time in parts
	 * (which is handy sometimes, for example, when specifying a duration of 3 hours and 50 minutes).
	 *
	 * @param days
	 * @param hours
	 * @param mins
	 * @param secs
	 * @param ms
	 * @return long - duration in milliseconds
	 */
	public static long getDuration(int days, int hours, int mins, int secs, int ms)
	{
		long result = 0;
		// Each int is multiplied by a long constant, so the products are long. 3 hours 50 mins
		// gives 10800000 + 3000000 = 13800000.
		result += days * DAY_MS;
		result += hours * HOUR_MS;
		result += mins * MINUTE_MS;
		result += secs * SECOND_MS;
		result += ms;

		return result;
	}

	/*
	 * Given a timestamp, and period (in milliseconds), this function return the end time of the
	 * period measured relative to the epoch time in the time zone defined by this machine.
	 */
	public static long getPeriodEndTime(long time, long period)
	{
		long offset = TimeZone.getDefault().getOffset(time);
		// Shifts into local wall-clock time, rounds down to a whole period, adds one period and
		// shifts back. With a period of DAY_MS and an offset of 3600000 this gives the next local
		// midnight; a time exactly on a boundary gives the following one.
		return (((time + offset) / period) * period + period - offset);
	}

	/*
	 * This function accepts a time period as a parameter (0..24hr, in ms) - e.g. to run a task at
	 * 11:00PM, one would call this function with 11*3600*1000. If it is already past 11PM it will
	 * return the number of ms until 11PM tomorrow.
	 */
	public static long howLongUntil(long timeOfDay)
	{
		long now = System.currentTimeMillis();
		long thisMorning = dayStartTime(now);
		// timeOfDay is ms after local midnight. When now equals the target the result is 0. Once
		// now is past the target, the result aims at the same time one DAY_MS later.
		if (now > (thisMorning + timeOfDay))
		{
			return (thisMorning + DAY_MS + timeOfDay - now);
		}
		else
		{
			return (thisMorning + timeOfDay - now);
		}
	}

	/**
	 * Given an interval measured relative to the epoch, this function computes the closest time in the future
	 * that this interval will recur and returns it as the number of milliseconds until that time
	 *
	 * @param interval in milliseconds
	 * @return number of milliseconds until next recurrence of the interval
	 */
	public static long calculateExecutionDelay(long interval)
	{
		return calculateExecutionDelay(System.currentTimeMillis(), interval);
	}

	/**
	 * Given a defined interval and a previous execution time, this function computes the closest time in the future
	 * that this interval will recur and returns it as the number of milliseconds until that time.
	 *
	 * @param pPrevious          the previous execution time (in milliseconds relative to the epoch. not day of week or time of day)
	 * @param pExecutionInterval the actual interval (in milliseconds) to wait.
	 * @return the number of ms until the day/hour/minute specified by the current period end time (relative to the epoch).
	 *         e.g. for a period of 7 minutes, the execution times could be 02:14:00, 02:21:00 ... etc
	 */
	public static long calculateExecutionDelay(long pPrevious, long pExecutionInterval)
	{
		long previous = pPrevious;
		// Zero means there was no previous run and is taken as now.
		if (previous == 0)  previous = System.currentTimeMillis();
		// Extract days and the whole hours and mins from the execution interval
		long executionInterval = pExecutionInterval;
		if (executionInterval == 0)
			return timeUntilNextMinute(previous);
		executionInterval = executionInterval / MINUTE_MS;
		long mins = executionInterval;
		executionInterval = executionInterval / MINUTES_PER_HOUR;
		long hours = executionInterval;
		long days = executionInterval / HOURS_PER_DAY;

		long periodEndTime = 0;
		// Only whole minutes of the interval count; seconds and milliseconds are dropped. Days are
		// used only when they are the whole interval, so 1 day 6 hours is scheduled as 30
		// hours.
		if (days > 0 && hours % HOURS_PER_DAY == 0 && mins % MINUTES_PER_HOUR == 0)
		{
			periodEndTime = getPeriodEndTime(previous, DAY_MS * days);
			return (periodEndTime - previous);
		}
		else if (hours > 0 && mins % MINUTES_PER_HOUR == 0)
		{
			if ((HOURS_PER_DAY / hours) * hours != HOURS_PER_DAY)
			{
				// period does not divide into 24 hours cleanly
				return (timeUntilNextHour(previous) + HOUR_MS * (hours - 1));
			}
			else
			{
				periodEndTime = getPeriodEndTime(previous, HOUR_MS * hours);
				return (periodEndTime - previous);
			}
		}
		else if (mins > 0)
		{
			// For 7 minutes, 60 / 7 * 7 = 56, not 60, so the delay is the time to the next minute
			// plus 6 minutes. 15 minutes divides 60 and is aligned by getPeriodEndTime instead.
			if ((MINUTES_PER_HOUR / mins) * mins != MINUTES_PER_HOUR)
			{
				// period does not divide into 60 minutes cleanly
				return (timeUntilNextMinute(previous) + MINUTE_MS * (mins - 1));
			}
			else
			{
				periodEndTime = getPeriodEndTime(previous, MINUTE_MS * mins);
				return (periodEndTime - previous);
			}
		}
		else
		{
			// Reached only for intervals under one minute. The result is the interval plus the
			// time already elapsed since previous.
			return (System.currentTimeMillis() - previous + pExecutionInterval);
		}
	}

	/**
	 * Returns the time (as a period measured from the epoch) until the beginning
	 * of the next hour in the epoch. For value x this method will return (3600000 - (x % 3600000))
	 *
	 * @param time
	 * @return the number of milliseconds until the next hour
	 */
	private static long timeUntilNextHour(long time)
	{
		// Boundaries are counted from the epoch, not in local time. For non-negative time this
		// equals HOUR_MS - time % HOUR_MS, so a time exactly on the hour gives a full HOUR_MS.
		return (time / HOUR_MS + 1) * HOUR_MS - time;
	}


	/**
	 * Returns the time (as a period measured from the epoch) until the beginning
	 * of the next minute in the epoch. For value x this method will return (60000 - (x % 60000))
	 *
	 * @param time
	 * @return the number of milliseconds until the next minute
	 */
	private static long timeUntilNextMinute(long time)
	{
		return (time / MINUTE_MS + 1) * MINUTE_MS - time;
	}

	/**
	 * Converts a time of day to a human readable string, e.g.
	 * 0 = 12:00 am
	 * 3600000 = 1:00 am
	 *
	 * @param pTime time of day in ms
	 * @return time of day as a string
	 */
	public static String toTimeOfDay(long pTime)
	{
		assert pTime <= DAY_MS : "time is too large to be a time of day";

		// DAY_MS passes the assert and wraps to 0, which gives "12:00 am". 47100000 (13:05) gives
		// "1:05 pm".
		long time = pTime % DAY_MS;
		// Convert the ms to minutes.
		int minutes = (int) (time / MINUTE_MS);

		// Convert the minutes to hours.
		int hours = minutes / MINUTES_PER_HOUR;

		minutes -= (hours * 60);

		// Check if we're into the afternoon.
		boolean pm = (hours >= 12);

		if (hours == 0 || hours == 24)
			hours = 12;
		else if (hours > 12)
			hours -= 12;

		String minString = String.format("%d", minutes);
		// Pads single-digit minutes, so 5 becomes "05".
		minString = (minString.length() == 2 ? minString : "0" + minString);

		return hours + ":" + minString + " " + (pm ? "pm" : "am");
	}

	/**
	 * Finds any quoted 13 digit numbers following '=' (representing millisecond times in UTC) in the "in"
	 * string and replaces them with the current time zone representation of the time.
	 *
	 * @param in - value to convert
	 * @return String - converted value
	 */
	public static String replaceTimes(String in)
	{
		if (Strings.isNullOrEmpty(in))
			return in;

		Matcher m = quotedTimePattern.matcher(in);

		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			String date = toDeveloperDateTimeString(Long.parseLong(m.group(1)));
			// The formatted date holds only digits, '/', ':', '.' and a space. It needs no
			// escaping for appendReplacement, which treats '$' and '\' specially.
			m.appendReplacement(sb, "=\"" + date + "\"");
		}
		m.appendTail(sb);
		return sb.toString();
	}


	/**
	 * Replaces 13 digit millisecond times held in the given attributes and elements
	 * with their current time zone representation.
	 *
	 * @param in
	 * @param attributes
	 * @param elements
	 * @return String
	 */
	public static String replaceTimes(String in, List<String> attributes, List<String> elements)
	{
		if (Strings.isNullOrEmpty(in))
			return in;

		if ((attributes == null || attributes.size() == 0) && (elements == null || elements.size() == 0))
			return in;

		String res = in;
		if (attributes != null && attributes.size() > 0)
		{
			String regExp = "\\s(";

			// Names are put into the alternation unescaped, so regex characters in them act as
			// regex. A capturing group in a name would shift the group numbers read below.
			for (String attrib : attributes)
			{
				if (regExp.length() > "\\s(".length())
					regExp += "|";

				regExp += attrib;
			}
			// The attribute must follow whitespace and may have one optional space on each side of
			// '='. The replacement always writes one space, the name, and '=' with no spaces.
			regExp += ")" + "\\s?=\\s?\"" + TIME_EXPR + "\"";

			Pattern p = Pattern.compile(regExp);
			Matcher m = p.matcher(res);

			StringBuffer sb = new StringBuffer();
			while (m.find())
			{
				String date = toDeveloperDateTimeString(Long.parseLong(m.group(2)));
				m.appendReplacement(sb, " " + m.group(1) + "=\"" + date + "\"");
			}
			m.appendTail(sb);
			res = sb.toString();
		}

		if (elements != null && elements.size() > 0)
		{
			String regExp = "<(";

			for (String element : elements)
			{
				if (regExp.length() > "<(".length())
					regExp += "|";

				regExp += element;
			}
			// Only an element written exactly as <name>digits< matches. A tag with attributes, or
			// whitespace around the number, is left unchanged.
			regExp += ")>" + TIME_EXPR + "<";

			Pattern p = Pattern.compile(regExp);
			Matcher m = p.matcher(res);

			StringBuffer sb = new StringBuffer();
			while (m.find())
			{
				String date = toDeveloperDateTimeString(Long.parseLong(m.group(2)));
				m.appendReplacement(sb, "<" + m.group(1) + ">" + date + "<");
			}
			m.appendTail(sb);
			res = sb.toString();
		}
		return res;
	}

	/**
	 * Waits for a given maximum amount of time until a given condition on an object becomes true.
	 *
	 * @param condition
	 * @param timeToWait
	 * @return true if the condition did become true within the specified maximum time.
	 */
	public static boolean waitFor(Condition condition, long timeToWait)
	{
		long start = System.currentTimeMillis();
		// Checked once before the loop, so a condition that is already true returns without
		// sleeping. After that it is polled every 10 ms, so the wait can exceed timeToWait by
		// about one poll.
		boolean result = condition.isTrue();

		while (!result && System.currentTimeMillis() - start <= timeToWait)
		{
			deepSleep(10);
			result = condition.isTrue();
		}
		return result;
	}

	public static long seconds(long n)
	{
		return n * SECOND_MS;
	}

	public static long minutes(long n)
	{
		return n * MINUTE_MS;
	}

	public static long hours(long n)
	{
		return n * HOUR_MS;
	}

	public static long days(long n)
	{
		return n * DAY_MS;
	}

	private static ZonedDateTime toZonedDateTimeUTC(long milliseconds)
	{
		// ZoneId.of("Z") is the UTC offset, matching the literal 'Z' in the pattern.
		return ZonedDateTime.ofInstant(Instant.ofEpochMilli(milliseconds), ZoneId.of("Z"));
	}

}
