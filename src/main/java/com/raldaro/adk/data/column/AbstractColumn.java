package com.raldaro.adk.data.column;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.util.JSONUtil;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.io.DataInputter;
import com.raldaro.adk.util.io.DataOutputter;
import com.raldaro.adk.util.xml.XMLHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Common implementation of the column interface, shared by the various column types.
 */
public abstract class AbstractColumn implements Column
{
    /**
     * Standard column names mapped to their types. The keys are lowercase and the lookup below is
     * case-sensitive, unlike isStandardColumn.
     */
    private static final Map<String, DataType> standardColumnDataTypes = new HashMap<String, DataType>(32);

    static
    {
        standardColumnDataTypes.put("_errorcode", DataType.LONG);
        standardColumnDataTypes.put("_errortext", DataType.STRING);
        standardColumnDataTypes.put("_executetime", DataType.LONG);
        standardColumnDataTypes.put("_exit", DataType.LONG);
        standardColumnDataTypes.put("_arguments", DataType.PROPERTIES);
    }

    /**
     * Gets a standard column data type as defined in {@link Column#STANDARD_COLUMNS}.
     *
     * @param columnName The column name
     * @return The data type if column is a standard column, or null
     */
    public static DataType getStandardColumnDataType(String columnName)
    {
        // Returns null for any name that is not a key, including an upper-case form of a standard
        // name. Names set through setNameImpl are already lowercase, so they match.
        return standardColumnDataTypes.get(columnName);
    }

    /**
     * -1 means no time stamp has been given.
     */
    private long timeStamp = -1L;

    /**
     * The name of this column
     */
    private String name;

    /**
     * The data type
     */
    private DataType dataType;

    /**
     * Built lazily by findRow for string columns larger than 8 rows. read and the value-changing
     * methods of MutableColumnImpl reset it, so the next findRow builds it again.
     */
    transient Map<String, Integer> lookupMap = null;

    private boolean keyColumn;

    private boolean normalised;

    /**
     * Constructor
     *
     * @param dataType The data type for this column
     */
    AbstractColumn(DataType dataType)
    {
        this.dataType = dataType;
    }

    /**
     * Constructor
     *
     * @param columnName The column name
     * @param dataType   The column data type
     */
    AbstractColumn(String columnName, DataType dataType)
    {
        this.dataType = dataType;
        setNameImpl(columnName);
    }

    /**
     * Constructor
     *
     * @param columnName The column name
     * @param dataType   The column data type
     * @param timeMillis The time of this data
     */
    AbstractColumn(String columnName, DataType dataType, long timeMillis)
    {
        this.dataType = dataType;
        setNameImpl(columnName);
        timeStamp = timeMillis;
    }

    @Override
    public long getTimeStamp()
    {
        return timeStamp;
    }

    @Override
    public void setName(String name)
    {
        setNameImpl(name);
    }

    /**
     * Implementation of setName()
     *
     * @param columnName The name to set
     */
    private void setNameImpl(String columnName)
    {
        if (columnName == null)
        {
            name = null;
        }
        else
        {
            // Lowercased and interned, so names compare case-insensitively and equal names share
            // one String instance.
            name = columnName.toLowerCase().intern();
        }
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setDataType(DataType dataType)
    {
        this.dataType = dataType;
    }

    @Override
    public void setTimeStamp(long timeStamp)
    {
        this.timeStamp = timeStamp;
    }

    @Override
    public DataType getDataType()
    {
        return dataType;
    }

    @Override
    public int getDataTypeAsInt()
    {
        DataType dt = getDataType();
        // A null data type still yields a number, the default type's, rather than throwing.
        return dt != null ? dt.getNumber() : DataType.getDefault().getNumber();
    }

    @Override
    public boolean isKeyColumn()
    {
        return this.keyColumn;
    }

    public void setKeyColumn(boolean keyColumn)
    {
        this.keyColumn = keyColumn;
    }

    @Override
    public boolean isNormalised()
    {
        return this.normalised;
    }

    @Override
    public void setNormalised(boolean isNormalised)
    {
        this.normalised = isNormalised;
    }

    @Override
    public long getLongValue(int row)
    {
        // Rows outside 0..size()-1 give 0 instead of throwing. The double and boolean getters
        // below do the same with 0.0 and false.
        if (row >= 0 && row < size())
        {
            return DataConverter.getLongValue(name, getValue(row));
        }
        else
        {
            return 0;
        }
    }

    @Override
    public double getDoubleValue(int row)
    {
        if (row >= 0 && row < size())
        {
            return DataConverter.getDoubleValue(name, getValue(row));
        }
        else
        {
            return 0.0;
        }
    }

    @Override
    public boolean getBooleanValue(int row)
    {
        if (row >= 0 && row < size())
        {
            return DataConverter.getBooleanValue(name, getValue(row));
        }
        else
        {
            return false;
        }
    }

    @Override
    public String getStringValue(int row)
    {
        Object value = getValue(row);
        if (value != null)
        {
            return value.toString();
        }
        else
        {
            return null;
        }
    }

    @Override
    public boolean isNull(int row)
    {
        if (row >= 0 && row < size())
        {
            return (getValue(row) == null);
        }
        else
        {
            // Rows outside 0..size()-1 count as null.
            return true;
        }
    }

    /**
     * Determines if this column is of a numeric type, {@link DataType#LONG}, {@link DataType#DOUBLE} or {@link DataType#DATE}.
     *
     * @return True if the column type is {@link DataType#LONG}, {@link DataType#DOUBLE} or {@link DataType#DATE}.
     */
    @Override
    public boolean isNumericColumnType()
    {
        // Switching on a null dataType throws NullPointerException, so the type must be set before
        // this is called.
        switch (dataType)
        {
            case DOUBLE:
            case LONG:
            case DATE:
                return true;

            default:
                return false;
        }
    }

    /**
     * Determines if this column is of an integer type, {@link DataType#LONG} or{@link DataType#DATE}.
     *
     * @return True if the column type is {@link DataType#LONG} or{@link DataType#DATE}.
     */
    @Override
    public boolean isIntegerColumnType()
    {
        switch (dataType)
        {
            case LONG:
            case DATE:
                return true;

            default:
                return false;
        }
    }

    @Override
    public int findRow(String value)
    {
        // generic find for numeric columns
        if (isNumericColumnType())
        {
            // A null or unparseable value searches for 0.0. For example, "abc" finds the first row
            // whose value is 0.
            double dValue = 0.0;
            try
            {
                if (value == null)
                {
                    dValue = 0.0;
                }
                else
                {
                    dValue = Double.parseDouble(value);
                }
            }
            catch (Exception e)
            {
                dValue = 0.0;
            }

            for (int rowNum = 0; rowNum < size(); rowNum++)
            {
                // Exact double equality, so "1" and "1.0" both match a stored 1. Values that
                // differ only by rounding do not match.
                if (getDoubleValue(rowNum) == dValue)
                {
                    return rowNum;
                }
            }

            return -1;
        }
        else
        {
            // generic string matching
            // build the lookup map once the column is large enough
            synchronized (this)
            {
                // The map is built only for more than 8 rows; smaller columns use the linear scan
                // below. Holding the lock means only one thread builds it.
                if (size() > 8 && lookupMap == null)
                {
                    // A capacity of twice the row count with load factor 0.5 keeps the map from
                    // rehashing while it is filled.
                    lookupMap = new HashMap<String, Integer>(size() * 2, 0.5f);

                    for (int rowNum = 0; rowNum < size(); rowNum++)
                    {
                        String valueAtRow = getStringValue(rowNum);
                        if (valueAtRow != null)
                        {
                            // Null rows are left out. A later duplicate overwrites an earlier one,
                            // so the map returns the last matching row.
                            lookupMap.put(valueAtRow, rowNum);
                        }
                    }
                }

                // lookup in lookupMap
                if (lookupMap != null)
                {
                    // Map lookup is exact and case-sensitive. A null value finds nothing and
                    // returns -1.
                    Integer intVal = lookupMap.get(value);
                    if (intVal == null)
                    {
                        return -1;
                    }
                    else
                    {
                        return intVal;
                    }
                }
            }

            // Linear scan, used only while no map exists. It matches case-insensitively, returns
            // the first match, and never matches a null value.
            for (int rowNum = 0; rowNum < size(); rowNum++)
            {
                String valueAtRow = getStringValue(rowNum);
                if (valueAtRow != null && valueAtRow.equalsIgnoreCase(value))
                {
                    return rowNum;
                }
            }

            return -1;
        }
    }

    /**
     * Gets a value at the given row that is safe to put into XML without escape.
     *
     * @param row The row to query
     * @return The (possibly encoded) string value
     */
    @Override
    public String getXMLCompatibleStringValue(int row)
    {
        return XMLHelper.encodeXMLEntities(getStringValue(row));
    }

    /**
     * Compares the values of this column to the given object, ignoring name, data type and time stamp.
     *
     * @param o the object to compare with
     * @return true if the column values are equivalent, false otherwise.
     */
    public boolean compareWith(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null)
        {
            return false;
        }
        if (!(o instanceof Column))
        {
            return false;
        }

        // Only values are compared here. Numbers compare by doubleValue, so a Long 5 and a Double
        // 5.0 are equivalent.
        Column col = (Column) o;

        int size1 = size();
        int size2 = col.size();
        if (size1 != size2)
        {
            return false;
        }

        for (int i = 0; i < size1; i++)
        {
            // Null-ness is checked through isNull first, so a null cell never reaches the value
            // comparison against a non-null one.
            if (isNull(i) != col.isNull(i))
            {
                return false;
            }
            Object val1 = getValue(i);
            Object val2 = col.getValue(i);

            if ((val1 == null) && (val2 != null))
            {
                return false;
            }
            if (val1 instanceof Number)
            {
                if (!(val2 instanceof Number))
                {
                    return false;
                }
                if (((Number) val1).doubleValue() != ((Number) val2).doubleValue())
                {
                    return false;
                }
            }
            else
            {
                if (val1 != null && !val1.equals(val2))
                {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder(256).append(getClass().getSimpleName()).append("(").append(getName())
                .append(", ").append(TimeUtils.toDeveloperDateTimeString(getTimeStamp())).append(", ").append(getDataType())
                .append(", size=").append(size()).append("): ").append(getValuesString());

        return result.toString();
    }

    /**
     * Returns the values as a String.
     *
     * @return the values as a String.
     */
    protected abstract String getValuesString();

    /**
     * Stores all the data to the output.
     * 0 - String: column simple class name
     * 1 - String: column name followed by the version marker
     * 2 - int: data type number
     * 3 - long: time stamp
     * 4 - int: size
     * ... additional data, rows, normalised and key column flags ...
     *
     * @param dataOutputStream the output stream for the data.
     */
    @Override
    public void store(DataOutputter dataOutputStream) throws IOException
    {
        //store class simple name, used during object creation
        String simpleName = getClass().getSimpleName();
        // A class name containing "ColumnImpl" is cut there and marked with "~". For example,
        // "LongColumnImpl" is written as "Long~", and readColumn reverses this. At position 0 the
        // name is written in full.
        int colPos = simpleName.indexOf("ColumnImpl");
        if (colPos > 0)
        {
            simpleName = simpleName.substring(0, colPos) + "~";
        }
        dataOutputStream.writeString(simpleName);

        // *** version 2+
        if (name == null)
        {
            // The version marker follows the name. A null name is written as the bare marker "^2",
            // which read treats as a version with no name.
            dataOutputStream.writeString(VERSION);
        }
        else
        {
            dataOutputStream.writeString(name + VERSION);
        }

        // dataType must be non-null here.
        dataOutputStream.writeInt(dataType.getNumber());
        dataOutputStream.writeLong(timeStamp);
        dataOutputStream.writeInt(size());

        // The write order must match read: header, then additional data, then rows, then flags.
        storeAdditionalData(dataOutputStream);

        for (int row = 0; row < size(); row++)
        {
            storeRow(dataOutputStream, row);
        }
        // *** version 2+
        dataOutputStream.writeBoolean(this.normalised);
        dataOutputStream.writeBoolean(this.keyColumn);
    }

    /**
     * Stores additional data for {@link #store(DataOutputter)}.
     *
     * @param dataOutputStream The stream to write to
     */
    protected void storeAdditionalData(DataOutputter dataOutputStream) throws IOException
    {
    }

    /**
     * Store one row of data.
     *
     * @param dataOutputStream the output stream for the data.
     * @param row              the row being written
     */
    protected abstract void storeRow(DataOutputter dataOutputStream, int row) throws IOException;

    @Override
    public final void read(DataInputter dataInputStream) throws IOException
    {
        // Streams whose name has no separator are version 1 and carry no trailing flags.
        int dataVersion = 1;

        String columnName = dataInputStream.readString();
        int index = columnName.lastIndexOf(VERSION_SEPARATOR);
        if (index >= 0)
        {
            // An index of 0 means the name was null when stored, so the name is left unset.
            if (index > 0)
            {
                setNameImpl(columnName.substring(0, index));
            }
            // The text after the separator is the version number; "^2" gives 2.
            dataVersion = NumberUtils.parseInt(columnName.substring(index + 1), 1);
        }
        else
        {
            setNameImpl(columnName);
        }

        int dataTypeNumber = dataInputStream.readInt();
        dataType = DataType.findByNumber(dataTypeNumber);
        timeStamp = dataInputStream.readLong();
        int size = dataInputStream.readInt();
        // Subclass header data is read before createRows, so the subclass can use it when sizing
        // its storage.
        readAdditionalData(dataInputStream);

        // initialise data using size
        createRows(size);
        lookupMap = null;

        for (int row = 0; row < size; row++)
        {
            readRow(dataInputStream, row);
        }

        if (dataVersion > 1)
        {
            this.normalised = dataInputStream.readBoolean();
            this.keyColumn = dataInputStream.readBoolean();
        }

        // Reached only when every read succeeded. An IOException part-way skips this hook.
        readComplete();
    }

    /**
     * Reads one row of data.
     *
     * @param dataInputStream the input stream containing the data
     * @param row             The row to set value to
     */
    protected abstract void readRow(DataInputter dataInputStream, int row) throws IOException;

    /**
     * Reads additional data (fixed, not in a loop), before the rows are created and read.
     *
     * @param dataInputStream The stream to get data from
     */
    protected void readAdditionalData(DataInputter dataInputStream) throws IOException
    {
    }

    /**
     * Data size is now known from stream. Allow subclass to initialise values for columns keeping track of their values via a list or array.
     *
     * @param size The size of the data
     */
    protected abstract void createRows(int size);

    /**
     * Method called when read is completed for client side processing when data has been read normally - not broken in the middle.
     */
    protected void readComplete()
    {
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals; the normalised flag and null rows are left out. The hash
        // changes whenever a value changes.
        int result = dataType == null ? 0 : dataType.hashCode();
        result = 31 * result + ((name == null) ? 0 : name.hashCode());
        result = 31 * result + (int) (timeStamp ^ (timeStamp >>> 32));
        result = 31 * result + (keyColumn ? 1 : 0);
        for (int row = 0; row < size(); row++)
        {
            if (!isNull(row))
            {
                result = 31 * result + getValue(row).hashCode();
            }
        }

        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Exact class match, so different column subclasses are never equal. compareWith compares
        // values only.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final AbstractColumn other = (AbstractColumn) obj;
        if (dataType == null)
        {
            if (other.dataType != null)
            {
                return false;
            }
        }
        else if (!dataType.equals(other.dataType))
        {
            return false;
        }
        if (name == null)
        {
            if (other.name != null)
            {
                return false;
            }
        }
        else if (!name.equals(other.name))
        {
            return false;
        }
        if (timeStamp != other.timeStamp)
        {
            return false;
        }
        if (keyColumn != other.keyColumn)
        {
            return false;
        }

        // check size
        if (size() != other.size())
        {
            return false;
        }

        for (int row = 0; row < size(); row++)
        {
            if (this.isNull(row))
            {
                if (!other.isNull(row))
                {
                    return false;
                }
            }
            else
            {
                if (other.isNull(row))
                {
                    return false;
                }
                // Uses equals, so unlike compareWith, a Long 5 and a Double 5.0 differ.
                if (!getValue(row).equals(other.getValue(row)))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Determines if the given name matches a standard column name, using {@link String#equalsIgnoreCase(String)}.
     *
     * @param name The name to test for inclusion in the standard column names
     * @return True if name matches (using ignoreCase) one of the standard column names
     */
    public static boolean isStandardColumn(String name)
    {
        if (name == null)
        {
            return false;
        }

        // Case-insensitive, unlike getStandardColumnDataType.
        for (int i = 0; i < STANDARD_COLUMNS.length; i++)
        {
            if (name.equalsIgnoreCase(STANDARD_COLUMNS[i]))
            {
                return true;
            }
        }

        return false;
    }

    private static final String VERSION_SEPARATOR = "^";
    /**
     * Marker "^2", appended to the column name by store.
     */
    private static final String VERSION = VERSION_SEPARATOR + "2";

    /**
     * Read a column from the input stream.
     * 0 - String: column simple class name
     * ... column data...
     *
     * @param dataInputStream the input stream.
     * @return the column.
     * @throws IOException if an IO problem occurs.
     */
    public static Column readColumn(DataInputter dataInputStream) throws IOException
    {
        String simpleClassName = dataInputStream.readString();
        // Every "~" is replaced. For example, "Long~" becomes "LongColumnImpl". The class must be
        // in this package and have an accessible no-argument constructor.
        if (simpleClassName.contains("~"))
        {
            simpleClassName = simpleClassName.replace("~", "ColumnImpl");
        }
        try
        {
            Class<?> clazz = Class.forName("com.raldaro.adk.data.column." + simpleClassName);
            Column column = (Column) clazz.newInstance();

            column.read(dataInputStream);

            return column;
        }
        catch (IOException ioException)
        {
            // I/O failures pass through unchanged. Reflection and cast failures are wrapped as
            // IOException.
            throw ioException;
        }
        catch (Exception exception)
        {
            throw new IOException(exception);
        }
    }

    @Override
    public ObjectNode toJSON() throws JsonProcessingException, IOException
    {
        // Serialising through Jackson and re-parsing gives an ObjectNode holding the bean
        // properties. Name and DataType are then overwritten.
        ObjectNode columnJSON = (ObjectNode) JSONUtil.mapper.readTree(JSONUtil.mapper.writeValueAsString(this));
        if (getDataType() == DataType.DATE)
        {
            // DATE columns get their name prefixed with "ISO8601".
            columnJSON.put("Name", "ISO8601" + getName());
        }
        else
        {
            columnJSON.put("Name", getName());
        }

        columnJSON.put("DataType", getDataTypeAsInt());

        for (int row = 0; row < size(); row++)
        {
            // withArray creates "Values" on first use. A column with no rows adds no array here.
            columnJSON.withArray("Values").add(getJSONValue(row));
        }
        return columnJSON;
    }

    @Override
    public String getJSONValue(int row)
    {
        return getStringValue(row);
    }
}
