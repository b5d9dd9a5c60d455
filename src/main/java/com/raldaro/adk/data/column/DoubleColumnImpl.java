package com.raldaro.adk.data.column;

import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.util.io.DataInputter;
import com.raldaro.adk.util.io.DataOutputter;

import java.io.IOException;
import java.util.Arrays;

/**
 * DoubleColumnImpl implementation of the Column interface 
 *
 */
public class DoubleColumnImpl extends FixedColumn
{
	private double values[];

	DoubleColumnImpl() {
		super(DataType.DOUBLE);
	}

	public DoubleColumnImpl(Column basis, long timeStamp) {
		this(basis, basis.getName(), timeStamp);
	}
	/**
	 * A source of the same class copies values and null flags directly; other columns are
	 * converted row by row through getDoubleValue.
	 */
	public DoubleColumnImpl(Column basis, String name, long timeStamp) {
		super(name, DataType.DOUBLE, timeStamp);
		values = new double[basis.size()];
		if (basis.size() > 0) {
    		if (basis instanceof DoubleColumnImpl) {
    			System.arraycopy(((DoubleColumnImpl)basis).values, 0, this.values, 0, this.values.length);
    			super.copyNullValues((DoubleColumnImpl)basis);
    		}
    		else {
    			for (int pos=0; pos < basis.size(); pos++) {
    				values[pos] = basis.getDoubleValue(pos);
    				if (basis.isNull(pos)) {
    					super.setNull(pos);
    				}
    			}
    		}
		}
	}
	
	/**
	 * Constructs a DoubleColumnImpl object with the supplied name, timestamp, and value
	 *
	 * @param name		The name of the column
	 * @param time		The (base) timestamp of the column
	 * @param value		The double value to create the column with
	 */
	public DoubleColumnImpl(String name, long time, double value) {
		super(name, DataType.DOUBLE, time);
		values = new double[] { value };
	}

	/**
	 * Constructs a DoubleColumnImpl with the supplied name, base timestamp, and array of values
	 * @param name The name of the column
	 * @param time The base timestamp of the column
	 * @param valueArray An object array containing the values
	 */
	public DoubleColumnImpl(String name, long time, Object[] valueArray) {
		super(name, DataType.DOUBLE, time);
		this.values = new double[valueArray.length];
		for (int i = 0; i < valueArray.length; i++) {
			// Null entries store 0.0 and are flagged null; entries that cannot be parsed throw
			// IllegalArgumentException.
			this.values[i] = DataConverter.getDoubleValue(name, valueArray[i]);
			
			// If the value in the object array is null, we will mark the
			// null value position in the parent object.
			if (valueArray[i] == null) {
				super.setNull(i);
			}
		}
	}


	/**
	 * Constructs a DoubleColumnImpl with the supplied name, base timestamp, and array of values
	 * @param name The name of the column
	 * @param time The base timestamp of the column
	 * @param valueArray A double array containing the values
	 */
	public DoubleColumnImpl(String name, long time, double[] valueArray) {
		super(name, DataType.DOUBLE, time);
		this.values = new double[valueArray.length];
		// Copies the array, so later changes by the caller do not reach the column. No rows are
		// flagged null.
		System.arraycopy(valueArray, 0, this.values, 0, valueArray.length);
	}

	
	
	public int size() {
		if (values == null) return 0;
		return values.length;
	}


	public Object getValue(int row) {
		if (row < 0 || row >= values.length) {
			return null;
		}
		
		if (isNull(row)) {
			return null;
		}

		return values[row];
	}

	public boolean getBooleanValue(int row) {
		// Goes through getLongValue, so fractions are truncated first: 0.5 is false, and values
		// outside the long range throw.
		return (getLongValue(row) != 0); 
	}

	public double getDoubleValue(int row) {
		if (row < 0 || row >= values.length) {
			return 0.0;
		}
		
		return this.values[row];
	}

	public long getLongValue(int row) {
		// The cast truncates toward zero, so -2.7 gives -2. NaN fails both comparisons and casts
		// to 0.
		double value = getDoubleValue(row);
		if (value < Long.MIN_VALUE || value > Long.MAX_VALUE) {
			throw new UnsupportedOperationException("double value '" + value + "' does not fit into long in column " + getName());
		}
		return (long)value;
	}

	public String getStringValue(int row) {
		if (row < 0 || row >= values.length) {
			return null;
		}
		
		if (isNull(row)) {
			return null;
		}

		// Whole numbers print without a fraction: 3.0 gives "3", while 3.5 gives "3.5".
		if (values[row] == Math.round(values[row])) {
			return Long.toString(Math.round(values[row]));
		}
		else {
			return Double.toString(values[row]);
		}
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
		// Eight bytes per double, e.g. 100 rows give 800.
		return 8 * size();
	}

	/**
	 * Retrieves a string version of the value suitable for XML output
	 * 
	 * @param row	The row on which to obtain the value
	 * 
	 * @return		A string value suitable for XML output
	 */
	public String getXMLCompatibleStringValue(int row) {
		return Double.toString(values[row]);
	}

	protected void storeRow(DataOutputter dataOutputStream, int row) throws IOException {
		dataOutputStream.writeDouble(values[row]);
	}

	protected void readRow(DataInputter dataInputStream, int row) throws IOException {
		// createRows must run first; the row index is used without a bounds check.
		values[row] = dataInputStream.readDouble();
	}

	@Override
	protected void createRows(int size) {
		values = new double[size];
	}
	
}
