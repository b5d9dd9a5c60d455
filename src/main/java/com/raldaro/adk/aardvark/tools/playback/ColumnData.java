package com.raldaro.adk.aardvark.tools.playback;

import com.raldaro.adk.data.DataType;

/**
 * Represents a column of data within {@link RowData}.
 */
public interface ColumnData {

    String getName();

    boolean isKeyColumn();

    DataType getDataType();

    /**
     * Number of values; getValue takes a row from 0 to size() - 1.
     */
    int size();

    Object getValue(int row);

}
