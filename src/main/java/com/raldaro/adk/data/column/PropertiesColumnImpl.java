package com.raldaro.adk.data.column;

import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CaseInsensitiveLinkedHashMap;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.io.DataInputter;
import com.raldaro.adk.util.io.DataOutputter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * Properties are stored as rows: name, value count, then that many values. E.g. {a=x} gives [a, 1,
 * x]; a two-value property b gives [b, 2, p, q]. The map is rebuilt from these rows.
 */
public class PropertiesColumnImpl extends FixedColumn
{
	private String[] rawValues;
	private Map<String,String> properties;

	public PropertiesColumnImpl()
	{
		// No name and timestamp -1; properties stay null until readComplete builds them.
		super(null, DataType.PROPERTIES, -1);
	}

	/**
	 * Creates a column with a single value.
	 * @param name Column name
	 * @param time UTC timestamp
	 * @param valueMap Property name/value pairs.
	 */
	public PropertiesColumnImpl(String name, long time, Map<String, String> valueMap)
	{
		super(name, DataType.PROPERTIES, time);
		properties = new CaseInsensitiveLinkedHashMap<String>(valueMap.size());
		properties.putAll(valueMap);
		setRawValues();
	}

	/**
	 * Creates a column with a single value.
	 * @param name Column name
	 * @param time UTC timestamp
	 * @param arguments the Arguments to set 
	 */
	public PropertiesColumnImpl(String name, long time, Collection<Argument> arguments)
	{
		super(name, DataType.PROPERTIES, time);
		properties = new CaseInsensitiveLinkedHashMap<String>(arguments.size());
		for (Argument arg : arguments)
		{
			properties.put(arg.getName(), arg.getValue());
		}

		setRawValues();
	}

	/**
	 * Creates a column from an array of raw values.
	 * @param name column name
	 * @param time UTC timestamp
	 * @param valueArray value array associated with this column
	 */
	public PropertiesColumnImpl(String name, long time, String[] valueArray)
	{
		super(name, DataType.PROPERTIES, time);
		rawValues = new String[valueArray.length];
		for (int i=0; i<rawValues.length; i++)
		{
			if (valueArray[i] == null)
			{
				rawValues[i] = null;
				// The row is marked null and stays null in rawValues, which the map parsing reads
				// as is.
				setNull(i);
			}
			else
			{
				rawValues[i] = valueArray[i];
			}
		}
		populatePropertiesMap();
	}
	
	/**
	 * Constructor related to copy.
	 * @param basis the original column to be copied
	 * @param timestamp The UTC timestamp for the column.
	 */
	public PropertiesColumnImpl(Column basis, long timestamp)
	{
		this(basis, basis.getName(), timestamp);
	}

	public PropertiesColumnImpl(Column original, String name, long time)
	{
		super(name, DataType.PROPERTIES, time);
		rawValues = new String[original.size()];
		for (int i=0; i<rawValues.length; i++)
		{
			// Only string values are copied, not null marks; the parsing below repeats
			// populatePropertiesMap.
			rawValues[i] = original.getStringValue(i);
		}
		properties = new CaseInsensitiveLinkedHashMap<String>(original.size());
		int i=0;
		while (i < rawValues.length)
		{	
			String vname = rawValues[i++];
			if (i >= rawValues.length)
			{
				break;
			}

			// A count that is not a number is treated as 1, and that row is still consumed.
			int length = 1;
			try
			{
				length = Integer.parseInt(rawValues[i++]);
			}
			catch (NumberFormatException e)
			{
				// keep the default length of 1
			}
			
			// A trailing name, or a name and count with no value, is dropped.
			if (i >= rawValues.length)
			{
				break;
			}
			
			if (length == 1)
			{
				properties.put(vname, rawValues[i++]);

			}
			else
			{
				// If rows run out, the rest of the array stays null; e.g. count 3 with 2 rows left
				// leaves the last value null.
				String[] val = new String[length];
				for (int j=0; j<length; j++)
				{
					val[j] = rawValues[i++];
					if (i >= rawValues.length)
					{
						break;
					}
				}
				properties.put(vname, Strings.toString(val));
			}
		}
	}

	private void populatePropertiesMap()
	{
		properties = new CaseInsensitiveLinkedHashMap<String>(rawValues.length);
		int i=0;
		while (i < rawValues.length)
		{	
			String vname = rawValues[i++];
			if (i >= rawValues.length)
			{
				break;
			}

			// A count that is not a number is treated as 1, and that row is still consumed.
			int length = 1;
			try
			{
				length = Integer.parseInt(rawValues[i++]);
			}
			catch (NumberFormatException e)
			{
				// keep the default length of 1
			}
			
			// A trailing name, or a name and count with no value, is dropped.
			if (i >= rawValues.length)
			{
				break;
			}
			
			if (length == 1)
			{
				properties.put(vname, rawValues[i++]);

			}
			else
			{
				// Count 0 reads no values, so the next row is taken as the next property name. If
				// rows run out, the remaining values are null.
				String[] val = new String[length];
				for (int j=0; j<length; j++)
				{
					val[j] = rawValues[i++];
					if (i >= rawValues.length)
					{
						break;
					}
				}
				properties.put(vname, Strings.toString(val));
			}
		}
	}

	/**
	 * Returns the number of properties in this column.
	 * @return number of properties
	 */
	public int getPropertyCount()
	{
		return properties.size();
	}

	/**
	 * Returns the value of the given property
	 * @param propertyName the name of the property
	 * @return the value associated with the property name, or null if the property doesn't exist.
	 */
	public Object getProperty(String propertyName)
	{
		return properties.get(propertyName);
	}

	/**
	 * Returns the properties as an unmodifiable map.
	 * @return the properties
	 */
	public Map<String,String> getProperties()
	{
		return Collections.unmodifiableMap(properties);
	}

	/**
	 * Returns whether or not these property definitions exactly match the ones
	 * in the given map.
	 * @param otherProperties the map containing properties to check against
	 * @return <code>true</code> if the given map has identical data to this map.
	 */
	public boolean matches(Map<String,String> otherProperties)
	{
		// Containment plus equal size. E.g. this {a=1, b=2} contains {a=1}, but the two do not
		// match.
		return contains(otherProperties) && otherProperties.size() == properties.size();
	}

	/**
	 * Returns whether or not these property definitions exactly match the ones
	 * in the given map.
	 * @param other the map containing properties to check against
	 * @return <code>true</code> if the given map has identical data to this map.
	 */
	public boolean matches(PropertiesColumnImpl other)
	{
		return matches(other.properties);
	}

	/**
	 * Returns whether or not these property definitions contain the properties in the given map.
	 * This method returns true if the properties in the given map all exist in this map, and if all of
	 * the values contained in those properties are equivalent in this map and in the given map.  The
	 * given map may not have any extra properties in the map that aren't present in this map.
	 * @param otherProperties the map containing properties to check against
	 * @return <code>true</code> if the properties in the given map mirror the properties in this map.
	 */
	public boolean contains(Map<String,?> otherProperties)
	{
		return CollectionUtils.contains(properties, otherProperties);
	}

	/**
	 * Returns whether or not these property definitions contain the properties in the given map.
	 * This method returns true if the properties in the given map all exist in this map, and if all of
	 * the values contained in those properties are equivalent in this map and in the given map.  The
	 * given map may not have any extra properties in the map that aren't present in this map.
	 * @param other the map containing properties to check against
	 * @return <code>true</code> if the properties in the given map mirror the properties in this map.
	 */
	public boolean contains(PropertiesColumnImpl other)
	{
		return contains(other.properties);
	}

	@Override
	public int size()
	{
		// Counts raw rows, not properties: one single-valued property is 3 rows. See
		// getPropertyCount.
		if (rawValues == null)
		{
			return 0;
		}
		return rawValues.length;
	}

	@Override
	public Object getValue(int row)
	{
		if (row < 0 || row >= rawValues.length)
		{
			return null;
		}
		else if (isNull(row))
		{
			return null;
		}
		else
		{
			// Returns one raw row (a name, count or value), not a property.
			return rawValues[row];
		}
	}

	@Override
	public long getRawDataSize()
	{
		int size = 0;
		for (int i=0; i<rawValues.length; i++)
		{
			if (rawValues[i] != null)
			{
				// 2 bytes per char; null rows count nothing.
				size += 2 * rawValues[i].length();
			}
		}
		return size;
	}

	@Override
	protected String getValuesString()
	{
		return Arrays.toString(rawValues);
	}

	private void setRawValues()
	{
		// First pass sizes the array: 2 rows per property (name and count) plus one per value.
		int length = 0;
		for (Iterator<?> it = properties.values().iterator(); it.hasNext();)
		{
			Object val = it.next();
			length += 2;// Property name and the length
			if (val instanceof String[])
			{
				length += ((String[])val).length;
			}
			else
			{
				length++;
			}
		}
		rawValues = new String[length];
		int i = 0;
		for (Iterator<String> it = properties.keySet().iterator(); it.hasNext();)
		{
			String key = it.next();
			rawValues[i++] = key;
			Object val = properties.get(key);
			if (val instanceof String[])
			{
				rawValues[i++] = Integer.toString(((String[])val).length);
				for (int j=0; j<((String[])val).length; j++)
				{
					rawValues[i++] = ((String[])val)[j];
				}
			}
			else
			{
				rawValues[i++] = Integer.toString(1);
				if (val == null)
				{
					// A null value leaves its row null and marks it, so each property still takes
					// 3 rows.
					setNull(i++);
				}
				else
				{
					rawValues[i++] = val.toString();
				}
			}

		}
	}

	@Override
	protected void storeRow(DataOutputter dataOutputStream, int row) throws IOException
	{
		dataOutputStream.writeString(rawValues[row]);
	}

	@Override
	protected void storeAdditionalData(DataOutputter dataOutputStream) throws IOException
	{
		super.storeAdditionalData(dataOutputStream);
		// The raw row count follows the superclass data; readAdditionalData reads it in the same
		// order and allocates the array.
		dataOutputStream.writeInt(rawValues.length);
	}

	@Override
	protected void readRow(DataInputter dataInputStream, int row) throws IOException
	{
		rawValues[row] = dataInputStream.readString();
	}

	@Override
	protected void readAdditionalData(DataInputter dataInputStream) throws IOException
	{
		super.readAdditionalData(dataInputStream);
		int rawSize = dataInputStream.readInt();
		rawValues = new String[rawSize];
	}

	@Override
	protected void createRows(int size)
	{
		//Do nothing
	}

	@Override
	protected void readComplete()
	{
		// The map is rebuilt only once all raw rows have been read.
		populatePropertiesMap();
	}
}
