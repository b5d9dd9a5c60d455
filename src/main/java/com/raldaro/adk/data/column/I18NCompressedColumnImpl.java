package com.raldaro.adk.data.column;

import com.raldaro.adk.ErrorInformation;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.util.i18n.I18n;

/**
 * Represents a column which contains compressed I18N string data.
 *
 */
public class I18NCompressedColumnImpl extends AbstractStringColumnImpl {

	I18NCompressedColumnImpl() {
		super(DataType.I18N_COMPRESSED_STRING);
	}
	
	public I18NCompressedColumnImpl(String name, long time) {
		super(DataType.I18N_COMPRESSED_STRING, name, time);
	}

	/**
	 * Construct a column impl object with the supplied name, timestamp, value
	 *
	 * @param name		The name of the column
	 * @param time		The timestamp of the column
	 * @param value		The value to create the column with
	 */
	public I18NCompressedColumnImpl(String name, long time, String value) {
		super(DataType.I18N_COMPRESSED_STRING, name, time, value);
	}

	/**
	 * Construct a column impl object with the supplied name, timestamp and the error texts
	 * of the error and its causes
	 *
	 * @param name		The name of the column
	 * @param time		The timestamp of the column
	 * @param pError	The error whose texts fill the column
	 * @param maxDepth	The maximum number of values to create when the error has causes
	 */
	public I18NCompressedColumnImpl(String name, long time, ErrorInformation pError, int maxDepth) {
		// One row per error text, starting with pError itself and following its causes;
		// toStringArray sets the row count.
		super(DataType.I18N_COMPRESSED_STRING, name, time, toStringArray(pError, maxDepth));
	}

	/**
	 * Construct a column impl object with the supplied name, timestamp, and array of values
	 *
	 * @param name		The name of the column
	 * @param time		The timestamp of the column
	 * @param valueArray	The array of values to create the column with
	 */
	public I18NCompressedColumnImpl(String name, long time, String[] valueArray) {
		super(DataType.I18N_COMPRESSED_STRING, name, time, valueArray);
	}
	
	/**
	 * Constructs a i18n string column with the data from the basis column and a new time stamp.
	 * @param basis The basis i18n string column
	 * @param timeStamp The new timestamp for this column
	 */
	public I18NCompressedColumnImpl(Column basis, long timeStamp) {
		super(DataType.I18N_COMPRESSED_STRING, basis, timeStamp);
	}
	
	public I18NCompressedColumnImpl(Column basis, String name, long timeStamp) {
		super(DataType.I18N_COMPRESSED_STRING, basis, name, timeStamp);
	}

	/**
	 * pError must not be null. With causes the length is min(maxDepth, causeDepth + 1): causeDepth
	 * 3 and maxDepth 2 give the error and its first cause. maxDepth 0 gives no rows, and a
	 * negative one makes the array allocation throw.
	 */
	private static String[] toStringArray(ErrorInformation pError, int maxDepth) {
		String[] values = null;
		ErrorInformation error = pError; // loop control variable
		if (error.getCauseDepth() > 0) {
			values = new String[Math.min(maxDepth, error.getCauseDepth() + 1)];
			// Stops early if the cause chain ends before the array is full, leaving the remaining
			// rows null. An error without text also yields a null row.
			for (int pos=0; pos < values.length && error != null; pos++, error = error.getCause()) {
				String[] errorText = error.getErrorText();
				if (errorText != null && errorText.length > 0) {
					values[pos] = I18n.toDelimitedString(errorText);
				} else {
					values[pos] = null;
				}
			}
		} else {
			// Without causes there is one row, or none when the error has no text.
			String[] errorText = error.getErrorText();
			if (errorText != null && errorText.length > 0) {
				values = new String[] {  I18n.toDelimitedString(errorText) };
			} else {
				values = EMPTY_STRING_ARRAY;
			}
		}
		return values;
	}
}
