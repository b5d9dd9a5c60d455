package com.raldaro.adk.data.column;

import com.raldaro.adk.ErrorInformation;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.util.io.DataInputter;
import com.raldaro.adk.util.io.DataOutputter;

import java.io.IOException;
import java.util.Arrays;

/**
 * A column of primitive longs. Null rows are tracked by position through setNull/isNull, apart
 * from the array. So a null row still holds a number, 0 unless one was copied in.
 */
public class LongColumnImpl extends FixedColumn
{
	private static final long[] EMPTY_LONG_ARRAY = new long[0];
	/**
	 * Starts empty rather than null, so size() is 0 and bounds checks work before any rows exist.
	 */
	private long[] values = EMPTY_LONG_ARRAY;

	LongColumnImpl()
	{
		super(DataType.LONG);
	}

	/**
	 * Constructor related to copy.
	 * @param basis the column to be copied
	 * @param timestamp The UTC timestamp for the column.
	 */
	public LongColumnImpl(Column basis, long timestamp)
	{
		this(basis, basis.getName(), timestamp);
	}

	/**
	 * Constructor related to copy.
	 * @param basis the column to be copied
	 * @param name The name of the column.
	 * @param timestamp The UTC timestamp for the column.
	 */
	public LongColumnImpl(Column basis, String name, long timestamp)
	{
		super(name, DataType.LONG, timestamp);
		// Sized before any setNull call, because null marks are set by row position.
		values = new long[basis.size()];
		if (basis.size() > 0)
		{
			if (basis instanceof LongColumnImpl)
			{
				// Same type: a bulk copy plus the null marks. Without copyNullValues, null rows
				// would read back as numbers.
				System.arraycopy(((LongColumnImpl)basis).values, 0, values, 0, values.length);
				copyNullValues((LongColumnImpl)basis);
			}
			else if (basis.getDataType() == DataType.BOOLEAN)
			{
				for (int pos = 0; pos < basis.size(); pos++)
				{
					Object value = basis.getValue(pos);
					if (value == null)
					{
						setNull(pos);
					}
					else
					{
						// Case and surrounding spaces are ignored. Only "true" or "1" give 1;
						// anything else, e.g. "yes", gives 0.
						String booleanString = value.toString().toLowerCase().trim();
						values[pos] = booleanString.equals("true") || booleanString.equals("1") ? 1 : 0;
					}
				}
			}
			else
			{
				for (int pos = 0; pos < basis.size(); pos++)
				{
					// The number is copied even for a null row. The mark then hides it from
					// getValue, but getLongValue still returns it.
					values[pos] = basis.getLongValue(pos);
					if (basis.isNull(pos))
					{
						setNull(pos);
					}
				}
			}
		}
	}

	/**
	 * Creates a column with a single value.
	 * @param name Column name
	 * @param time UTC timestamp
	 * @param value value
	 */
	public LongColumnImpl(String name, long time, long value)
	{
		super(name, DataType.LONG, time);
		values = new long[] {value};
	}

	/**
	 * Creates a column and sets values from an error list
	 * @param name Column name
	 * @param time UTC timestamp of the column
	 * @param pError ErrorInformation
	 * @param maxDepth The max number of errors to save.
	 */
	public LongColumnImpl(String name, long time, ErrorInformation pError, int maxDepth)
	{
		super(name, DataType.LONG, time);
		ErrorInformation error = pError;
		if (error.getCauseDepth() > 0)
		{
			// One row per error in the chain, capped at maxDepth. E.g. cause depth 4 (five errors)
			// with maxDepth 3 gives 3 rows. The loop also stops early if the chain ends.
			values = new long[Math.min(maxDepth, error.getCauseDepth() + 1)];
			int pos = 0;
			while (pos < values.length && error != null)
			{
				if (error.isErrorCodeSet())
				{
					values[pos++] = error.getErrorCode();
				}
				else
				{
					// pos still advances, so each later error code stays on its own row.
					setNull(pos++);
				}
				error = error.getCause();
			}
		}
		else
		{
			// No causes: a single row holding the error code as returned.
			values = new long[] {error.getErrorCode()};
		}
	}

	/**
	 * Creates a column from an array of values; null entries are marked as null.
	 * @param name Column name
	 * @param time UTC timestamp
	 * @param valueArray array of values
	 */
	public LongColumnImpl(String name, long time, Object[] valueArray)
	{
		super(name, DataType.LONG, time);
		values = new long[valueArray.length];

		for (int i=0; i<valueArray.length; i++)
		{
			// Converted even when the entry is null; the null mark set next is what makes getValue
			// return null.
			values[i] = DataConverter.getLongValue(name, valueArray[i]);
			if (valueArray[i] == null)
			{
				setNull(i);
			}
		}
	}

	/**
	 * Creates a column with no values.
	 * @param name Column name
	 * @param time UTC timestamp
	 */
	public LongColumnImpl(String name, long time)
	{
		super(name, DataType.LONG, time);
	}

	/**
	 * Constructor for columns with single value
	 * @param name column name
	 * @param time UTC timestamp
	 * @param value value associated with this column
	 */
	public LongColumnImpl(String name, long time, Object value)
	{
		super(name, DataType.LONG, time);
		values = new long[] {DataConverter.getLongValue(name, value)};
		if (value == null)
		{
			setNull(0);
		}
	}

	@Override
	public int size()
	{
		if (values == null)
		{
			return 0;
		}
		return values.length;
	}

	@Override
	public Object getValue(int row)
	{
		// Out-of-range rows give null here, 0 from getLongValue and null from getStringValue. Only
		// getValue and getStringValue consult the null marks.
		if (row < 0 || row >= values.length)
		{
			return null;
		}
		else if (isNull(row))
		{
			return null;
		}
		else
		{
			return values[row];
		}
	}

	@Override
	public long getLongValue(int row)
	{
		if (row < 0 || row >= values.length)
		{
			return 0;
		}
		else
		{
			return values[row];
		}
	}

	@Override
	public double getDoubleValue(int row)
	{
		return getLongValue(row);
	}

	@Override
	public String getStringValue(int row)
	{
		if (row < 0 || row >= values.length)
		{
			return null;
		}
		else if (isNull(row))
		{
			return null;
		}
		else
		{
			return Long.toString(values[row]);
		}
	}

    @Override
    public boolean getBooleanValue(int row)
    {
        return getLongValue(row) != 0;
    }

	@Override
	protected String getValuesString()
	{
		return Arrays.toString(values);
	}

	@Override
	public long getRawDataSize()
	{
		// 8 bytes per long, e.g. 10 rows gives 80.
		return 8 * size();
	}

	@Override
	public String getXMLCompatibleStringValue(int row)
	{
		// No bounds check: row must be within 0..size()-1, or the array access throws.
		return Long.toString(values[row]);
	}

	@Override
	protected void storeRow(DataOutputter dataOutputStream, int row) throws IOException
	{
		dataOutputStream.writeLong(values[row]);
	}

	@Override
	protected void readRow(DataInputter dataInputStream, int row) throws IOException
	{
		// The array must already have been sized by createRows.
		values[row] = dataInputStream.readLong();
	}

	@Override
	protected void createRows(int size)
	{
		values = new long[size];
	}
}
