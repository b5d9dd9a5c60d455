package com.raldaro.adk.data.column;

import com.raldaro.adk.data.DataType;
import com.raldaro.adk.util.io.DataInputter;
import com.raldaro.adk.util.io.DataOutputter;

import java.io.IOException;
import java.util.BitSet;

/**
 * Represents a fixed data column.  That is to say immutable once loaded.
 */
public abstract class FixedColumn extends AbstractColumn {
	/**
	 * Marks null rows by index; an unset bit means the row holds a real value, as long as the row
	 * is within size().
	 */
	private final BitSet nullValues = new BitSet();
	
	FixedColumn(DataType dataType) {
		super(dataType);
	}
	
	FixedColumn(String name, DataType dataType, long time) {
		super(name, dataType, time);
	}
	
	/**
	 * The column is immutable, so this method is not supported.
	 * @param name The name of the column
	 */
	public void setName(String name) {
		// Name, type and timestamp are fixed at construction; every mutator in this class throws
		// UnsupportedOperationException.
		throw new UnsupportedOperationException("Column is immutable");
	}

	/**
	 * Fixed column does not support this method.
	 *  
	 * @param value The value being added
	 * @throws UnsupportedOperationException
	 */
	public void addValueAndCoerce(String value) {
		throw new UnsupportedOperationException("Column is immutable");
	}

	/**
	 * Fixed column does not support this method.
	 *  
	 * @param value The value being added
	 * @throws UnsupportedOperationException
	 */
	public void addValue(Object value) {
		throw new UnsupportedOperationException("Column is immutable");
	}

	
	/**
	 * Fixed column does not support this method.
	 *  
	 * @param value The value being added
	 * @throws UnsupportedOperationException
	 */
	public void addDoubleValue(double value) {
		throw new UnsupportedOperationException("Column is immutable");
	}
	
	/**
	 * The column is immutable, so this method is not supported.
	 * @param dataType The data type of the column
	 */
	public void setDataType(DataType dataType) {
		throw new UnsupportedOperationException("Column is immutable");
	}
	
	/**
	 * The column is immutable, so this method is not supported.
	 * @param timeStamp The time stamp of the column
	 */
	public void setTimeStamp(long timeStamp) {
		throw new UnsupportedOperationException("Column is immutable");
	}
	
	/**
	 * Returns true if the value at the ith row in the column is null.  This can
	 * either be directly specified or indirectly through the fact that there currently
	 * are no values.
	 * 
	 * @param row The row position of the value to check.
	 */
	public boolean isNull(int row) {
		// Rows outside 0..size()-1 report null, so getters that check isNull first return null for
		// them.
		if (row < 0 || row >= size()) {
			return true;
		}

		return nullValues.get(row);
	}

	/**
	 * Returns a string representation of the object.
	 * @return a string representation of the object.
	 */
	public String toString() {
		return super.toString() + "[" + nullValues + "]";
	}
	
	/**
	 * Returns false since this column does not allow modification.
	 * @return false, the column is immutable
	 */
	public boolean isMutable() {
		return false;
	}
	
	/**
	 * Allow subclasses the chance to store additional state information.  Stores the 
	 * null values.
	 * @param dataOutputStream The data output stream used to store the additional member data.
	 * @throws IOException if error occurs storing the additional data
	 */
	protected void storeAdditionalData(DataOutputter dataOutputStream) throws IOException {
		// Layout is -1 when no row is null; otherwise BitSet.size(), the allocated bit capacity (a
		// multiple of 64), then one boolean per bit. readAdditionalData must read exactly this
		// layout.
		if (nullValues.isEmpty()) {
			dataOutputStream.writeInt(-1);
		}
		else {
			dataOutputStream.writeInt(nullValues.size());
			for (int bi=0; bi < nullValues.size(); bi++) {
				dataOutputStream.writeBoolean(nullValues.get(bi));
			}
		}
	}

	/**
	 * Allow subclasses the chance to read additional state information.  Reads the 
	 * null values collection.
	 * @param dataInputStream The data input stream used to read the additional member data.
	 * @throws IOException if error occurs reading the additional data
	 */
	protected void readAdditionalData(DataInputter dataInputStream) throws IOException {
		// Clearing first keeps flags from an earlier read out of this column. A count of -1 or 0
		// leaves no row null.
		nullValues.clear();
		int nullSize = dataInputStream.readInt();
		if (nullSize > 0) {
    		for (int bi=0; bi < nullSize; bi++) {
    			nullValues.set(bi, dataInputStream.readBoolean());
    		}
		}
	}

	/**
	 * Marks the element in the specified index as null.
	 * @param ndx The index to mark as a null value
	 */
	protected void setNull(int ndx) {
		nullValues.set(ndx);
	}

	/**
	 * Copies the null values collection from the source column into the target column 
	 * @param source The source column capable of holding null values
	 */
	protected void copyNullValues(FixedColumn source) {
		// Clear then OR makes this an exact copy of the source flags rather than a union with
		// existing ones.
		nullValues.clear();
		nullValues.or(source.nullValues);
	}

}
