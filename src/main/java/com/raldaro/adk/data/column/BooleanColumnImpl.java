/*
 * Holds a boolean column in a primitive array and keeps null-ness apart from the values, through
 * the inherited setNull, isNull and copyNullValues calls. The constructors fill the array from
 * another column, from one value, or from an array of objects or booleans; object inputs pass
 * through DataConverter. The typed getters check the row range, and the long and double views are
 * derived from getBooleanValue. For storage, createRows must allocate the array before readRow
 * fills it row by row, while storeRow writes one value per row.
 */
package com.raldaro.adk.data.column;

import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.util.io.DataInputter;
import com.raldaro.adk.util.io.DataOutputter;

import java.io.IOException;

/**
 * <p>Implementation of a column that stores its data in a boolean[] vector.</p>
 */
public class BooleanColumnImpl extends FixedColumn {

    /**
     * A row marked null still occupies a slot here, so the stored boolean and the null mark must
     * be read together.
     */
    private boolean[] values;

    /**
     * <p>Constructor used in the creation of a new column.</p>
     */
    public BooleanColumnImpl() {
        super(DataType.BOOLEAN);
    }

    // General conversion constructor
    public BooleanColumnImpl(final Column basis, final long timeStamp) {
        this(basis, basis.getName(), timeStamp);
    }

    /**
     * <p>Constructor; this is used to emulate an existing column using another column of any type.</p>
     */
    public BooleanColumnImpl(final Column basis, final String name, final long timeStamp) {
        super(name, DataType.BOOLEAN, timeStamp);
        int pos;
        values = new boolean[basis.size()];
        if (basis.size() > 0) {
            // Same-type source: the array and its null marks are copied directly; any other type
            // is converted one row at a time, carrying over each null flag.
            if (basis instanceof BooleanColumnImpl) {
                System.arraycopy(((BooleanColumnImpl) basis).values, 0, values, 0, values.length);
                copyNullValues((BooleanColumnImpl) basis);
            } else {
                for (pos = 0; pos < basis.size(); pos++) {
                    values[pos] = basis.getBooleanValue(pos);
                    if (basis.isNull(pos)) {
                        setNull(pos);
                    }
                }
            }
        }
    }

    public BooleanColumnImpl(final String name, final long time, final boolean value) {
        super(name, DataType.BOOLEAN, time);
        values = new boolean[]{value};
    }

    public BooleanColumnImpl(final String name, final long time, final Object value) {
        super(name, DataType.BOOLEAN, time);
        values = new boolean[]{DataConverter.getBooleanValue(name, value)};
        // A null input still leaves DataConverter's result in slot 0, so the null mark is what
        // hides that value.
        if (value == null) setNull(0);
    }

    public BooleanColumnImpl(final String name, final long time, final Object[] valueArray) {
        super(name, DataType.BOOLEAN, time);
        values = new boolean[valueArray.length];
        for (int i = 0; i < valueArray.length; i++) {
            values[i] = DataConverter.getBooleanValue(name, valueArray[i]);
            if (valueArray[i] == null) setNull(i);
        }
    }

    /**
     * A primitive array cannot hold nulls, so no null marks are set.
     */
    public BooleanColumnImpl(final String name, final long time, final boolean[] valueArray) {
        super(name, DataType.BOOLEAN, time);
        values = new boolean[valueArray.length];
        System.arraycopy(valueArray, 0, values, 0, valueArray.length);
    }


    @Override
    public int size() {
        // Only the no-argument constructor leaves the array unset until createRows runs, so size
        // reports 0 in that state.
        if (values == null) return 0;
        return values.length;
    }

    @Override
    public Object getValue(final int row) {
        if ((0 <= row) && (row < values.length)) {
            if (isNull(row)) {
                return null;
            } else {
                return values[row] ? Boolean.TRUE : Boolean.FALSE;
            }
        } else {
            return null;
        }
    }

    @Override
    public boolean getBooleanValue(final int row) {
        // Null marks are ignored here: a null row returns its stored slot, and an out-of-range row
        // returns false.
        if ((0 <= row) && (row < values.length)) {
            return values[row];
        } else {
            return false;
        }
    }

    @Override
    public long getLongValue(final int row) {
        // A null or out-of-range row reads as false, so it yields 0; true yields 1.
        return getBooleanValue(row) ? 1 : 0;
    }

    @Override
    public double getDoubleValue(final int row) {
        return getBooleanValue(row) ? 1.0 : 0.0;
    }

    @Override
    public String getStringValue(final int row) {
        if ((0 <= row) && (row < values.length) && !isNull(row)) {
            return Boolean.toString(values[row]);
        } else {
            return null;
        }
    }

    @Override
    public long getRawDataSize() {
        // For example, three rows count as 3 bytes.
        return 1 * size(); // one byte per boolean
    }

    @Override
    public String getXMLCompatibleStringValue(final int row) {
        // Unlike getStringValue, this ignores null marks, so a null row prints its stored boolean.
        if ((0 <= row) && (row < values.length)) {
            return Boolean.toString(values[row]);
        } else {
            return null;
        }
    }

    @Override
    protected String getValuesString() {

        StringBuilder sBuf = new StringBuilder(200);

        if (values != null) {
            // For example, values {true, false} with row 1 marked null produce "true,null".
            for (int row = 0; row < values.length; row++) {
                if (row > 0) {
                    sBuf.append(",");
                }
                if (isNull(row)) {
                    sBuf.append("null");
                } else {
                    sBuf.append(values[row]);
                }
            }
        }

        return sBuf.toString();
    }

    // For conversion of data into bytes for storage
    @Override
    protected void storeRow(final DataOutputter dataOutputStream, final int row) throws IOException {
        // Only the raw boolean is written, with no null mark; the row index is not range-checked.
        dataOutputStream.writeBoolean(values[row]);
    }

    // For re-instantiation of the column from a stored byte sequence
    @Override
    protected void readRow(final DataInputter dataInputStream, final int row) throws IOException {
        values[row] = dataInputStream.readBoolean();
    }

    @Override
    protected void createRows(final int size) {
        // The new array starts with every slot false, and readRow then overwrites each row.
        values = new boolean[size];
    }
}
