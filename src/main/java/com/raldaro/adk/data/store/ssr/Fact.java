/*
 * Holds one metric column value together with its identifier, timestamp, optional key column and
 * value, their data types and a wide-string flag, and can write itself to a stream and be read
 * back. The constructor lower-cases the column name and passes the value through makeSSRValue,
 * which shortens long non-wide strings and turns a DATE's Date into epoch milliseconds. store
 * writes the fields in a fixed order, using null markers before each data type, and FactFactory
 * reads them back in that same order. equals and hashCode compare every field, so a reloaded Fact
 * equals the one stored when every field compares equal.
 */
package com.raldaro.adk.data.store.ssr;

import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.Storable;
import com.raldaro.adk.data.StorableFactory;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.io.DataInputter;
import com.raldaro.adk.util.io.DataOutputter;

import java.io.EOFException;
import java.io.IOException;
import java.util.Date;

/**
 * A Fact represents a column value for a metric.
 */
public class Fact implements Storable
{
  /**
   * Used when textLimit is 0. A shortened string also gets "..." appended, so a stored value can
   * be up to the limit plus three characters long.
   */
  public static final int MAX_STRING_LENGTH = 2000;

  /**
   * One shared factory instance, handed out by getStorableFactory.
   */
  private static final StorableFactory<Fact> storableFactory = new FactFactory();

  /**
   * Written as the first int of each stored record, and readStorable consumes it before any other
   * field.
   */
  private static final int FACT_VERSION = 1;
  
  private final String columnName;
  private final DataType dataType;
  private final Identifier identifier;
  private final String keyColumnName;
  private final DataType keyDataType;
  private final Object keyValue; 
  private final long timestamp;
  private final Object value;
  /**
   * Stored so that a reloaded Fact records whether its string value was allowed to stay at full
   * length.
   */
  private boolean wideStringInSSR = false;

  /**
   * A Fact represents a value of a column for a metric.
   * 
   * @param columnName the DataBase SS column name of the fact
   * @param keyColumnName the DataBase SS key column name of the fact
   * @param textLimit maximum length of non-wide string values; 0 means the default limit
   * @param wideStringInSSR does this metric/statName allow wide string values in the repository
   */
  public Fact(Identifier identifier,
              String columnName,
              DataType dataType,
              Object value,
              long timestamp,
              String keyColumnName,
              DataType keyDataType,
              Object keyValue,
              int textLimit,
              boolean wideStringInSSR)
  {
    this.identifier = identifier;
    // Lower-casing means "CPU" and "cpu" give equal column names in equals and hashCode.
    this.columnName = columnName == null ? null : columnName.toLowerCase();
    this.dataType = dataType;
    this.timestamp = timestamp;
    this.keyColumnName = keyColumnName;
    this.keyDataType = keyDataType;
    this.keyValue = keyValue;
    this.wideStringInSSR = wideStringInSSR;
    this.value = makeSSRValue(dataType, value, textLimit, wideStringInSSR);
  }

  public Identifier getIdentifier()
  {
    return identifier;
  }

  public DataType getDataType()
  {
    return dataType;
  }
  
  public DataType getKeyDataType()
  {
    return keyDataType;
  }

  public String getColumnName()
  {
    return columnName;
  }

  public long getTimestamp()
  {
    return timestamp;
  }
  
  public String getKeyColumnName()
  {
    return keyColumnName;
  }
  
  public Object getKeyValue()
  {
    return keyValue;
  }
  
  public Object getValue()
  {
    return value;
  }
  
  public boolean isWideStringInSSR()
  {
    return wideStringInSSR;
  }
  
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('[');
  
    sb.append("identifier: ").append(identifier);
    sb.append(", column: ").append(columnName);
    // The timestamp is shown both as raw milliseconds and in ISO 8601 form.
    sb.append(", timestamp: ").append(timestamp).append(" (").append(TimeUtils.toISO8601String(timestamp)).append(")");
    sb.append(", key data type: ").append(keyDataType);
    sb.append(", key: ").append(keyValue);
    sb.append(", data type: ").append(dataType);
    sb.append(", wide : ").append(wideStringInSSR);
    sb.append(", value: ").append(value);

    sb.append(']');
    
    return sb.toString();
  }
  
  /**
   * Uses the same fields as equals, so equal Facts get equal hashes.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((columnName == null) ? 0 : columnName.hashCode());
    result = prime * result + ((dataType == null) ? 0 : dataType.hashCode());
    result = prime * result + ((identifier == null) ? 0 : identifier.hashCode());
    result = prime * result + ((keyColumnName == null) ? 0 : keyColumnName.hashCode());
    result = prime * result + ((keyDataType == null) ? 0 : keyDataType.hashCode());
    result = prime * result + ((keyValue == null) ? 0 : keyValue.hashCode());
    // A true flag adds 0 and a false flag adds 1. Either way the two cases hash differently.
    result = prime * result + (wideStringInSSR ? 0 : 1);
    // Folds the 64-bit timestamp into an int by XORing its high and low halves.
    result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
    result = prime * result + ((value == null) ? 0 : value.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Requires the exact same runtime class, so an instance of a subclass is never equal to a
    // plain Fact.
    if (getClass() != obj.getClass())
      return false;
    Fact other = (Fact) obj;
    if (columnName == null)
    {
      if (other.columnName != null)
        return false;
    }
    else
      if (!columnName.equals(other.columnName))
        return false;
    if (wideStringInSSR != other.wideStringInSSR)
      return false;
    if (dataType == null)
    {
      if (other.dataType != null)
        return false;
    }
    else
      if (!dataType.equals(other.dataType))
        return false;
    if (identifier == null)
    {
      if (other.identifier != null)
        return false;
    }
    else
      if (!identifier.equals(other.identifier))
        return false;
    if (keyColumnName == null)
    {
      if (other.keyColumnName != null)
        return false;
    }
    else
      if (!keyColumnName.equals(other.keyColumnName))
        return false;
    if (keyDataType == null)
    {
      if (other.keyDataType != null)
        return false;
    }
    else
      if (!keyDataType.equals(other.keyDataType))
        return false;
    if (keyValue == null)
    {
      if (other.keyValue != null)
        return false;
    }
    else
      if (!keyValue.equals(other.keyValue))
        return false;
    if (timestamp != other.timestamp)
      return false;
    if (value == null)
    {
      if (other.value != null)
        return false;
    }
    else
      if (!value.equals(other.value))
        return false;
    return true;
  }

  /**
   * The write order here must match the read order in FactFactory.readStorable field for field, or
   * every later field is misread.
   */
  @Override
  public void store(DataOutputter dataOutputter) throws IOException
  {
    dataOutputter.writeInt(FACT_VERSION);
    dataOutputter.writeString(columnName);
    dataOutputter.writeObjectAsString(identifier);
    dataOutputter.writeLong(timestamp);
    dataOutputter.writeString(keyColumnName);
    // Writes a presence marker for dataType. The type and value follow only when the type is
    // non-null, which the reader detects with isNextObjectNotNull.
    if (dataOutputter.nullMarkerWrittenWasNotNull(dataType))
    {
      dataType.write(dataOutputter);
      // The value goes out as a string and is turned back into a typed value on read by
      // dataType.coerce.
      dataOutputter.writeObjectAsString(value);
    }
    if (dataOutputter.nullMarkerWrittenWasNotNull(keyDataType))
    {
      keyDataType.write(dataOutputter);
      dataOutputter.writeObjectAsString(keyValue);
    }
    dataOutputter.writeBoolean(wideStringInSSR);
  }
  
  public static StorableFactory<Fact> getStorableFactory()
  {
    return storableFactory;
  }

  /**
   * Example: a non-wide 2500-character string with textLimit 0 is cut to its first 2000 characters
   * plus "...", giving 2003 characters. With textLimit 10, "abcdefghijkl" becomes "abcdefghij...".
   * Wide strings, a null value and non-DATE types pass through unchanged.
   */
  private static Object makeSSRValue(DataType dataType,
                                     Object value,
                                     int textLimit,
                                     boolean wideStringInSSR)
  {
    Object ssrValue = value;
    assert !dataType.isObsolete() : "datatype " + dataType + " should never be used to create a Fact.";
    
    if (dataType.isString() && ssrValue != null)
    {
      if (!wideStringInSSR)
      {
        String string = ssrValue.toString();
        int limit = (textLimit == 0) ? MAX_STRING_LENGTH : textLimit;
        if (string.length() > limit)
        {
          ssrValue = string.substring(0, limit) + "...";
        }
      }
    }
    else
      if (dataType == DataType.DATE && ssrValue instanceof Date)
    {
      ssrValue = ((Date)ssrValue).getTime();
    }
    
    return ssrValue;
  }

  private static class FactFactory implements StorableFactory<Fact>
  {
    @Override
    public Fact readStorable(DataInputter dataInputter) throws IOException
    {
      int factVersion = 1;
      try 
      {
        factVersion = dataInputter.readInt();
      } 
      catch (EOFException eofException)
      {
        return null;
      }
      String columnName = dataInputter.readString();
      
      // The identifier is always rebuilt as a FixedIdentifier from the string form that store
      // wrote.
      Identifier identifier = new FixedIdentifier(dataInputter.readString());
      long timestamp = dataInputter.readLong();
      String keyColumnName = dataInputter.readString();
      
      Object value = null;
      DataType dataType = null;
      if (dataInputter.isNextObjectNotNull())
      {
        dataType = DataType.read(dataInputter);
        if (dataType == null)
        {
          throw new IOException("readStorable failed to read DataType from stream");
        }
       
        // The value is coerced with an empty column name, while the key value below uses
        // keyColumnName.
        value = dataType.coerce("", dataInputter.readString());
      }
      
      Object keyValue = null;
      DataType keyDataType = null;
      if (dataInputter.isNextObjectNotNull())
      {
        keyDataType = DataType.read(dataInputter);
        assert keyDataType != null : "readStorable failed to read keyDataType from stream";
        keyValue = keyDataType.coerce(keyColumnName, dataInputter.readString());
      }
      // Read last, matching the final write in store.
      boolean wideStringInSSR = dataInputter.readBoolean();
      // The stored value was already limited when the Fact was created, so no limit is applied
      // again on read.
      return new Fact(identifier, columnName, dataType, value, timestamp, keyColumnName, keyDataType, keyValue, Integer.MAX_VALUE, wideStringInSSR);
    }
  }
}
