package com.raldaro.adk.data.column;

import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.io.DataInputter;
import com.raldaro.adk.util.io.DataOutputter;

import java.io.IOException;
import java.util.Arrays;

/**
 * Immutable column of epoch-millisecond values. Null rows are flagged in FixedColumn; the long
 * stored for a null row is still kept and returned by getLongValue.
 */
public class DateColumnImpl extends FixedColumn {
	private long[] values;
	
	/**
	 * Leaves values unset; size() reports 0 until createRows allocates storage.
	 */
	DateColumnImpl() {
		super(DataType.DATE);
	}
	
	public DateColumnImpl(Column basis, long timeStamp) {
		this(basis, basis.getName(), timeStamp);
	}
	public DateColumnImpl(Column basis, String name, long timeStamp) {
		super(name, DataType.DATE, timeStamp);
		values = new long[basis.size()];
		if (basis.size() > 0) {
    		// A source of the same class is copied wholesale, null flags included; any other
    		// column is converted row by row through getLongValue.
    		if (basis instanceof DateColumnImpl) {
    			System.arraycopy(((DateColumnImpl)basis).values, 0, this.values, 0, this.values.length);
    			super.copyNullValues((DateColumnImpl)basis);
    		}
    		else {
    			for (int pos=0; pos < basis.size(); pos++) {
    				values[pos] = basis.getLongValue(pos);
    				if (basis.isNull(pos)) {
    					super.setNull(pos);
    				}
    			}
    		}
		}
	}
	
	/**
	 * Constructs a DateColumnImpl object with the supplied name, timestamp, and value
	 *
	 * @param name		The name of the column
	 * @param time		The (base) timestamp of the column
	 * @param value		The long value to represent in this column
	 */
	public DateColumnImpl(String name, long time, long value) {
		super(name, DataType.DATE, time);
		this.values = new long[] { value };
	}
	
	/**
	 * Constructs a DateColumnImpl object with the supplied name, timestamp, and values
	 *
	 * @param name			The name of the column
	 * @param time			The (base) timestamp of the column
	 * @param valueArray	The array of values to create the column with
	 */
	public DateColumnImpl(String name, long time, Object[] valueArray) {
		super(name, DataType.DATE, time);
		this.values = new long[valueArray.length];
		for (int i = 0; i < valueArray.length; i++) {
			// A null entry stores 0 from getDateValue and is flagged null; entries that cannot be
			// converted throw IllegalArgumentException.
			this.values[i] = DataConverter.getDateValue(name, valueArray[i]);
			
			// If the value in the object array is null, we will mark the
			// null value position in the parent object.
			if (valueArray[i] == null) {
				super.setNull(i);
			}
		}
	}
	
	public int size() {
		if (values == null) return 0;
		return values.length;
	}
	
	/**
	 * Returns the object representation of the value in the specified row.  The long value of the
	 * cell is converted into a Long object and returned.  If the value is null, null is returned.
	 * 
	 * @param row The row index position for the value
	 * @return The Long item representing the item in the column's specified row.  If the value is null
	 * or the row is out of bounds, null is returned.
	 */
	public Object getValue(int row) {
		if (row < 0 || row >= size()) {
			return null;
		}
		
		if (isNull(row)) {
			return null;
		}

		return new Long(values[row]);
	}

	public long getLongValue(int row) {
		if (row < 0 || row >= values.length) {
			return 0L;
		}
		
		return this.values[row];
	}
	
	public double getDoubleValue(int row) {
		return getLongValue(row);
	}	
	
	public String getStringValue(int row) {
		if (row < 0 || row >= values.length) {
			return null;
		}
		
		if (isNull(row)) {
			return null;
		}
		
		return String.valueOf(getLongValue(row));
	}

	public boolean getBooleanValue(int row) {
		return (getLongValue(row) != 0); 
	}

	protected String getValuesString() {
		return Arrays.toString(values);
	}

	/**
	 * Retrieves an estimate of the raw amount of space used to represent the data within 
	 * this column (in memory or on disk).
	 * 
	 * @return	An estimate of the amount of disk space needed to store the data within the column
	 */
	public long getRawDataSize() {
		// Eight bytes per long, e.g. 100 rows give 800.
		return 8 * size();
	}

	protected void storeRow(DataOutputter dataOutputStream, int row) throws IOException {
		dataOutputStream.writeLong(values[row]);
	}

	/**
	 * createRows must run first; the row index is used without a bounds check.
	 */
	protected void readRow(DataInputter dataInputStream, int row) throws IOException {
		values[row] = dataInputStream.readLong();
	}

	@Override
	protected void createRows(int size) {
		values = new long[size];
	}

	@Override
	public String getJSONValue(int row) {
		// isNull also covers out-of-range rows, so those return null before any formatting.
		if (isNull(row)) return null;
		return TimeUtils.toISO8601UTCString(getLongValue(row));
	}
}
