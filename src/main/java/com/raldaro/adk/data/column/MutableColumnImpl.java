package com.raldaro.adk.data.column;

import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.util.io.DataInputter;
import com.raldaro.adk.util.io.DataOutputter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Values are kept as objects in a growing list, and null values are stored as list elements. Rows
 * are added through addValue or addValueAndCoerce.
 */
public class MutableColumnImpl extends AbstractColumn
{
	private List<Object> values = new ArrayList<Object>();

	MutableColumnImpl()
	{
		super(DataType.getDefault());
	}

	/**
	 * Creates a mutable column whose elements will be added by the <code>addValue</code>
	 * method.
	 * @param dataType the column's datatype
	 */
	public MutableColumnImpl(DataType dataType)
	{
		super(dataType);
	}

	/**
	 * Creates a mutable column whose elements will be added by the <code>addValue</code>
	 * method.
	 * @param dataType the column's datatype
	 * @param timeStamp The UTC timestamp for the column
	 */
	public MutableColumnImpl(DataType dataType, long timeStamp)
	{
		super(dataType);
		setTimeStamp(timeStamp);
	}

	/**
	 * Creates a mutable column whose elements will be added by the <code>addValue</code>
	 * method.
	 * @param nm Name of the column
	 * @param dataType the column's datatype
	 */
	public MutableColumnImpl(String nm, DataType dataType)
	{
		super(nm, dataType);
	}

	/**
	 * Creates a mutable column whose elements will be added by the <code>addValue</code> method.
	 * @param nm Name of the column
	 * @param dataType the column's datatype
	 * @param timeStamp The UTC timeStamp for the column
	 */
	public MutableColumnImpl(String nm, DataType dataType, long timeStamp)
	{
		super(nm, dataType, timeStamp);
	}

	/**
	 * Creates a mutable column with a single value.
	 * @param dataType the column's datatype
	 * @param timeStamp The UTC timeStamp for the column
	 * @param value The value set for the column.
	 */
	public MutableColumnImpl(DataType dataType, long timeStamp, Object value)
	{
		super(dataType);
		setTimeStamp(timeStamp);
		addValue(value);
	}

	/**
	 * Creates a mutable column with a single value.
	 * @param nm Name of the column
	 * @param dataType the column's datatype
	 * @param timeStamp The UTC timeStamp for the column
	 * @param value The value set for the column.
	 */
	public MutableColumnImpl(String nm, DataType dataType, long timeStamp, Object value)
	{
		super(nm, dataType, timeStamp);
		addValue(value);
	}

	/**
	 * Creates a mutable column by copying a different column.  The new column's data type is the
	 * same as the data type of the copied column.
	 * @param nm Name to set for the new column
	 * @param timeStamp The timestamp for the column.
	 * @param otherColumn the column to copy
	 */
	public MutableColumnImpl(String nm, long timeStamp, Column otherColumn)
	{
		super(nm, otherColumn.getDataType(), timeStamp);
		// Presized to the source size; each row takes whatever the source's getValue returns,
		// including null.
		values = new ArrayList<Object>(otherColumn.size());
		for (int row=0; row<otherColumn.size(); ++row)
		{
			addValue(otherColumn.getValue(row));
		}
	}

	@Override
	public void addValueAndCoerce(String value)
	{
		// Stores the value converted to this column's data type, not the raw string.
		values.add(getDataType().coerce(getName(), value));
		lookupMap = null;
	}

	@Override
	public void addValue(Object value)
	{
		// The type check runs only with assertions enabled; otherwise any object is stored.
		assert (getDataType().isSupported(value)) : "Column [" + getName() + "]: unsupported class '"+value.getClass()+
			"' for data type '"+getDataType()+"': "+value;
		values.add(value);
		lookupMap = null;
	}
	
    public void setValueAtIndex(int index, Object value)
    {
        assert (getDataType().isSupported(value)) : "Column [" + getName() + "]: unsupported class '" + value.getClass() + "' for data type '" + getDataType() + "': " + value;
        // Replaces an existing row only: index must be below size(), or List.set throws.
        values.set(index, value);
        lookupMap = null;
    }

    @Override
    public void addDoubleValue(double pValue)
    {
        // Stored as a boxed Double.
        addValue(pValue);
    }

	@Override
	public int size()
	{
		return values.size();
	}

	@Override
	public Object getValue(int row)
	{
		if (row < 0 || row >= values.size())
		{
			return null;
		}
		else
		{
			return values.get(row);
		}
	}

	@Override
	public String getXMLCompatibleStringValue(int row)
	{
		if (row < 0 || row >= values.size())
		{
			return null;
		}
		else
		{
			Object value = values.get(row);
			// LONG and DATE columns may hold objects of other classes, e.g. from the copy
			// constructor. Long or Date values use the superclass formatting; anything else is
			// first converted to a long.
			switch (getDataType())
			{
				case LONG:
					if (value instanceof Long)
					{
						return super.getXMLCompatibleStringValue(row);
					}
					return Long.toString(DataConverter.getLongValue(getName(), value));
				case DATE:
                    if (value instanceof Date)
                    {
                        return super.getXMLCompatibleStringValue(row);
                    }
                    if (value instanceof Long)
                    {
                    	return super.getXMLCompatibleStringValue(row);
                    }
                    return Long.toString(DataConverter.getLongValue(getName(), value));
				default:
					break;
			}
			return super.getXMLCompatibleStringValue(row);
		}
	}

	@Override
	protected String getValuesString()
	{
		return values.toString();
	}

	@Override
	public long getRawDataSize()
	{
		// Rows are keyed by identity hash, so an object stored in many rows counts once in the
		// estimate.
		Map<Long,Object> uniqueObjects = new HashMap<Long,Object>(256);
		for (int row=0; row<values.size(); row++)
		{
			Object value = values.get(row);
			Long address = new Long(System.identityHashCode(value));
			uniqueObjects.put(address, value);
		}

		long dataSize = 0;
		for (Object value : uniqueObjects.values())
		{
			// Estimates: a String costs 20 plus 2 per char, e.g. "abc" gives 26. Long and Double
			// cost 8, Integer and Float 4. Anything else, null included, costs 8.
			if (value instanceof String)
			{
				dataSize += 20 + 2 * ((String)value).length();
			}
			else if (value instanceof Long)
			{
				dataSize += 8;
			}
			else if (value instanceof Integer)
			{
				dataSize += 4;
			}
			else if (value instanceof Double)
			{
				dataSize += 8;
			}
			else if (value instanceof Float)
			{
				dataSize += 4;
			}
			else
			{
				dataSize += 8;
			}
		}
		return dataSize;
	}

	@Override
	public boolean isMutable()
	{
		return true;
	}

	@Override
	protected void storeRow(DataOutputter dataOutputStream, int row) throws IOException
	{
		// Written as text; readRow reads it back through coerce, so the column's type must accept
		// the written form.
		dataOutputStream.writeObjectAsString(values.get(row));
	}

	@Override
	protected void readRow(DataInputter dataInputStream, int row) throws IOException
	{
		addValueAndCoerce(dataInputStream.readString());
	}

	@Override
	protected void createRows(int size)
	{
		// Leaves the list empty with spare capacity; readRow appends, so rows must be read in
		// order.
		values = new ArrayList<Object>(size);
	}
}
