package com.raldaro.adk.data.column;

import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.util.io.DataInputter;
import com.raldaro.adk.util.io.DataOutputter;

import java.io.IOException;
import java.util.Arrays;

/**
 * <p>Implementation of a column that stores its data in a String[] vector.</p>
 */
class AbstractStringColumnImpl extends FixedColumn {

    /**
     * Shared by every empty column; it has no slots, so sharing it cannot leak writes between
     * columns.
     */
    static final String[] EMPTY_STRING_ARRAY = new String[]{};
    private String[] values;

    /**
     * <p>Constructor used in the creation of a new column.</p>
     */
    AbstractStringColumnImpl(final DataType dataType) {
        // Values stay null here until createRows allocates them.
        super(dataType);
    }

    AbstractStringColumnImpl(final DataType dataType, final Column basis) {
        this(dataType, basis, basis.getName(), basis.getTimeStamp());
    }

    AbstractStringColumnImpl(final DataType dataType, final Column basis, final long timeStamp) {
        this(dataType, basis, basis.getName(), timeStamp);
    }

    /**
     * <p>Constructor; this is used to emulate an existing column using another column of any type.</p>
     */
    AbstractStringColumnImpl(final DataType dataType, final Column basis, final String name, final long timeStamp) {
        super(name, dataType, timeStamp);
        int pos;
        values = new String[basis.size()];
        if (basis.size() > 0) {
            if (basis instanceof AbstractStringColumnImpl) {
                // Copies only the references, and then the null marks, so rows that are null in
                // the basis stay null here.
                System.arraycopy(((AbstractStringColumnImpl) basis).values, 0, values, 0, values.length);
                copyNullValues((AbstractStringColumnImpl) basis);
            } else {
                for (pos = 0; pos < basis.size(); pos++) {
                    // Each row is read through the basis's string conversion, and its null mark is
                    // copied separately.
                    values[pos] = basis.getStringValue(pos);
                    if (basis.isNull(pos)) {
                        setNull(pos);
                    }
                }
            }
        }
    }

    /**
     * <p>Constructor used in creating an empty column.</p>
     */
    AbstractStringColumnImpl(final DataType dataType, final String name, final long time) {
        super(name, dataType, time);
        values = EMPTY_STRING_ARRAY;
    }

    /**
     * <p>Constructor; this is used to create a column of a single value.</p>
     */
    AbstractStringColumnImpl(final DataType dataType, final String name, final long time, final String value) {
        super(name, dataType, time);
        values = new String[] {value};
        // A null value is both stored and marked, so getValue returns null for it.
        if (null == value) {
            setNull(0);
        }
    }

    /**
     * <p>Constructor; this is used to create a column of multiple values.</p>
     */
    AbstractStringColumnImpl(final DataType dataType, final String name, final long time, final String[] valueArray) {
        super(name, dataType, time);
        int pos;
        values = new String[valueArray.length];
        if (valueArray.length > 0) {
            // Copied so that later changes to the caller's array don't reach this column.
            System.arraycopy(valueArray, 0, values, 0, values.length);
            for (pos = 0; pos < values.length; pos++) {
                if (values[pos] == null) {
                    setNull(pos);
                }
            }
        }
    }

    @Override
    public int size() {
        return values.length;
    }

    @Override
    public Object getValue(final int row) {
        // An out-of-range row gives null instead of throwing.
        if ((0 <= row) && (row < values.length)) {
            if (isNull(row)) {
                return null;
            } else {
                return values[row];
            }
        } else {
            return null;
        }
    }

    @Override
    protected String getValuesString() {
        return Arrays.toString(values);
    }

    @Override
    public long getRawDataSize() {
        int size = 0;
        for (int i = 0; i < values.length; i++) {
            String columnValue = values[i];
            if (columnValue != null) {
                // Nulls add nothing; for example, "abc" and null together count 6 bytes.
                size += 2 * columnValue.length();  // String has 2 bytes per character
            }
        }
        return size;
    }

    // For conversion of data into bytes for storage
    @Override
    protected void storeRow(final DataOutputter dataOutputStream, final int row) throws IOException {
        // Writes the stored slot whether or not the row is marked null.
        dataOutputStream.writeObjectAsString(values[row]);
    }

    // For re-instantiation of the column from a stored byte sequence
    @Override
    protected void readRow(final DataInputter dataInputStream, final int row) throws IOException {
        values[row] = dataInputStream.readString();
    }

    @Override
    protected void createRows(final int size) {
        // Replaces all current values; every slot is null until readRow fills it.
        values = new String[size];
    }
}
