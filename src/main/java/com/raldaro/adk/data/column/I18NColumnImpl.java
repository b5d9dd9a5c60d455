package com.raldaro.adk.data.column;

import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;

/**
 * Represents a column which contains I18N string data.
 *
 */
public class I18NColumnImpl extends AbstractStringColumnImpl
{
	I18NColumnImpl() {
		super(DataType.I18N_STRING);
	}

	/**
	 * Construct a column impl object with the supplied name, timestamp, value
	 *
	 * @param name	The name of the column
	 * @param time	The timestamp of the column
	 * @param value	The value to create the column with
	 */
	public I18NColumnImpl(String name, long time, String value) {
		// This class adds only the I18N_STRING data type; storage and conversion come from
		// AbstractStringColumnImpl.
		super(DataType.I18N_STRING, name, time, value);
	}
	
	/**
	 * Construct a column impl object with the supplied name, timestamp, and array of values
	 *
	 * @param name		The name of the column
	 * @param time		The timestamp of the column
	 * @param valueArray	The array of values to create the column with
	 */
	public I18NColumnImpl(String name, long time, String[] valueArray) {
		super(DataType.I18N_STRING, name, time, valueArray);
	}
	
	/**
	 * Constructs a i18n string column with the data from the basis column and a new time stamp.
	 * @param basis The basis i18n string column
	 * @param timeStamp The new timestamp for this column
	 */
	public I18NColumnImpl(Column basis, long timeStamp) {
		// The basis may be any column type; how its rows become strings is decided by
		// AbstractStringColumnImpl.
		super(DataType.I18N_STRING, basis, timeStamp);
	}
	
	public I18NColumnImpl(Column basis, String name, long timeStamp) {
		super(DataType.I18N_STRING, basis, name, timeStamp);
	}

}
