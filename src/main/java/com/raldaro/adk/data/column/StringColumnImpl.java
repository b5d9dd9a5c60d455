package com.raldaro.adk.data.column;

import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;

/**
 * A column of string values.
 */
public class StringColumnImpl extends AbstractStringColumnImpl
{
	/**
	 * Only the type is set; name and timestamp are left to the superclass defaults.
	 */
	StringColumnImpl()
	{
		super(DataType.STRING);
	}

	/**
	 * Creates a column based on the given column.
	 * @param basis the column on which to base this column.
	 */
	public StringColumnImpl(Column basis)
	{
		// Every constructor passes DataType.STRING, so this column's declared type is STRING
		// whatever the basis column's type is.
		super(DataType.STRING, basis);
	}

	/**
	 * Creates a column based on the given column.
	 * @param basis the column on which to base this column.
	 * @param timeStamp the utc timestamp of the column
	 */
	public StringColumnImpl(Column basis, long timeStamp)
	{
		super(DataType.STRING, basis, timeStamp);
	}

	/**
	 * Creates a column based on the given column.
	 * @param basis the column on which to base this column.
	 * @param name the column name
	 * @param timeStamp the utc timestamp of the column
	 */
	public StringColumnImpl(Column basis, String name, long timeStamp)
	{
		super(DataType.STRING, basis, name, timeStamp);
	}
	
	/**
	 * Creates a column with the given name and timestamp.
	 * @param name Column name
	 * @param time UTC timestamp
	 */
	public StringColumnImpl(String name, long time)
	{
		super(DataType.STRING, name, time);
	}

	/**
	 * Creates a column with a single value
	 * @param name Column name
	 * @param time UTC timestamp
	 * @param value value associated with this column
	 */
	public StringColumnImpl(String name, long time, String value)
	{
		super(DataType.STRING, name, time, value);
	}

	/**
	 * Creates a column from an array of values.
	 * @param name column name
	 * @param time UTC timestamp
	 * @param valueArray value array associated with this column
	 */
	public StringColumnImpl(String name, long time, String[] valueArray)
	{
		// The array is handed to the superclass along with the STRING type.
		super(DataType.STRING, name, time, valueArray);
	}
}
