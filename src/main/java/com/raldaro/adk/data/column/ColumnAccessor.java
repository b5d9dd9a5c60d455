package com.raldaro.adk.data.column;

import com.raldaro.adk.data.Column;

/**
 * <p>Generic interface for classes that need to use Column objects to access other columns.</p>
 */
public interface ColumnAccessor {

    public Identifier getTableIdentifier();

    /**
     * Columns are looked up by name within the table given by getTableIdentifier.
     */
    public Column getColumn(String name);

    public String getKeyColumnName();
}
