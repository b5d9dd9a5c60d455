/*
 * Holds regional date and time settings as seven string columns behind the Command interface, and
 * rewrites the full date-time pattern into Java pattern letters for TimeUtils. The single instance
 * builds its columns in the constructor. replaceFormat reads the FullDateTimePattern column, so it
 * has no effect until that column holds a value. Apart from the column accessors and the names,
 * the Command methods return null, zero or false, or do nothing.
 */
package com.raldaro.adk.util.i18n;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.MutableColumnImpl;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RegionalDateTimeCommand implements Command
{
	private static final Log log = new Log(RegionalDateTimeCommand.class);

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking and every caller
	 * shares the same columns.
	 */
	private static final RegionalDateTimeCommand instance = new RegionalDateTimeCommand();

	public static RegionalDateTimeCommand getInstance()
	{
		return instance;
	}

	private final Map<String, Column> columns = new HashMap<String, Column>();

	/**
	 * Set only after a non-null pattern has been handed to TimeUtils, so the conversion runs at
	 * most once.
	 */
	private volatile boolean replaced = false;

	private RegionalDateTimeCommand()
	{
		columns.put("DateSeparator", new MutableColumnImpl("DateSeparator", DataType.STRING)); //$NON-NLS-1$ //$NON-NLS-2$
		columns.put("FullDateTimePattern", new MutableColumnImpl("FullDateTimePattern", DataType.STRING)); //$NON-NLS-1$ //$NON-NLS-2$
		columns.put("LongDatePattern", new MutableColumnImpl("LongDatePattern", DataType.STRING)); //$NON-NLS-1$ //$NON-NLS-2$
		columns.put("LongTimePattern", new MutableColumnImpl("LongTimePattern", DataType.STRING)); //$NON-NLS-1$ //$NON-NLS-2$
		columns.put("ShortDatePattern", new MutableColumnImpl("ShortDatePattern", DataType.STRING)); //$NON-NLS-1$ //$NON-NLS-2$
		columns.put("ShortTimePattern", new MutableColumnImpl("ShortTimePattern", DataType.STRING)); //$NON-NLS-1$ //$NON-NLS-2$
		columns.put("TimeSeparator", new MutableColumnImpl("TimeSeparator", DataType.STRING)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * This replaces the .NET formatters with Java formatters.
	 */
	public synchronized void replaceFormat()
	{
		if (!replaced)
		{
			Column column = columns.get("FullDateTimePattern"); //$NON-NLS-1$
			// Uses the column's first value. While that value is null nothing changes and replaced
			// stays false, so a later call tries again.
			String pattern = column.getStringValue(0);

			if (pattern != null)
			{
				// Order matters here: "dddd" must become "EEEE" before "ddd" is replaced, or it
				// would turn into "Ed". For example, "dddd, d MMMM yyyy h:mm:ss tt" becomes "EEEE,
				// d MMMM yyyy h:mm:ss aa".
				pattern = pattern.replace("dddd", "EEEE"); //$NON-NLS-1$ //$NON-NLS-2$
				pattern = pattern.replace("ddd", "E"); //$NON-NLS-1$ //$NON-NLS-2$
				pattern = pattern.replace("gg", "G"); //$NON-NLS-1$ //$NON-NLS-2$
				pattern = pattern.replace("tt", "aa"); //$NON-NLS-1$ //$NON-NLS-2$
				pattern = pattern.replace("t", "a"); //$NON-NLS-1$ //$NON-NLS-2$

				TimeUtils.replaceDateTimeFormatters(pattern);

				replaced = true;

				if (log.isDebug())
				{
					log.debug(this + ".createFormat() " + pattern);
				}
			}

		}

	}

	/**
	 * Does nothing: this command cannot be cancelled, and isCancelled always reports false.
	 */
	public void cancel()
	{
	}

	public boolean isCancelled()
	{
		return false;
	}

	public Argument getArgument(String pName)
	{
		return null;
	}

	public Map<String, Argument> getArguments()
	{
		return null;
	}

	/**
	 * Lookups by name or by index return null; the columns are reached only through getColumns and
	 * counted by getColumnCount.
	 */
	public Column getColumn(String pName)
	{
		return null;
	}

	public Column getMandatoryColumn(String pColumnName) throws ADKException
	{
		return null;
	}

	public Collection<Column> getColumns()
	{
		// Returns a live view of the map values, which are the same column objects that
		// replaceFormat reads.
		return columns.values();
	}

	public int getColumnCount()
	{
		return columns.size();
	}

	/**
	 * The error code and text are not stored; the getters return 0 and null whatever was set.
	 */
	public void setErrorCode(int pErrorCode)
	{
	}

	public int getErrorCode()
	{
		return 0;
	}

	public String[] getErrorText()
	{
		return null;
	}

	public void setErrorText(String[] pErrorText)
	{
	}

	public void setErrorText(String pErrorText)
	{
	}

	public String getCommandText()
	{
		return null;
	}

	public String getName()
	{
		return "RegionalDateTimeFormatter"; //$NON-NLS-1$
	}

	public String getFullName()
	{
		return getName();
	}

	public String getProperty(String pKey)
	{
		return null;
	}

	/**
	 * Property lookups ignore both the key and the default, and return null or 0.
	 */
	public int getIntegerProperty(String pKey, int pDefaultValue)
	{
		return 0;
	}

	public long getLongProperty(String pKey, long pDefaultValue)
	{
		return 0;
	}

	public String getMonitoredEntityName()
	{
		return null;
	}

	public String getPackageName()
	{
		return null;
	}

	public boolean isInteractive()
	{
		return false;
	}

	public boolean isCollection()
	{
		return false;
	}

	public Column getColumn(int pIndex)
	{
		return null;
	}

	public void setFurtherRowsAvailable(int pFurtherRowsAvailable)
	{
	}

	public int getFurtherRowsAvailable()
	{
		return 0;
	}

	public Connection getConnection()
	{
		return null;
	}

	public boolean isInterrupted()
	{
		return false;
	}

	public boolean isSetup()
	{
		return false;
	}

	public boolean isTearDown()
	{
		return false;
	}

	public void setValid(boolean pValid)
	{
	}

	public boolean isValid()
	{
		return false;
	}

	public String getRequestCustomerObjectName()
	{
		return null;
	}

	public void setUseLastResults(boolean pUseLastResults)
	{
	}

	public boolean hasArgument(String pArgument)
	{
		return false;
	}

	public long getTimeout()
	{
		return 0;
	}

	public String getDisplayName()
	{
		return null;
	}

	public boolean isColumnCreationEnabled()
	{
		return false;
	}

	/**
	 * Creating a column does nothing; the seven columns are fixed at construction, which matches
	 * isColumnCreationEnabled returning false.
	 */
	public void createColumn(String pName, DataType pDataType)
	{
	}

	public String getCollectorWritingXMLInfo()
	{
		return null;
	}

}
