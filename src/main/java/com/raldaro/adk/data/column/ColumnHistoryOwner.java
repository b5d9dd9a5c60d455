package com.raldaro.adk.data.column;

/**
 * Interface for any object that owns a table history.
 */
public interface ColumnHistoryOwner {

    /**
     * Check if this column history is keyed by a key column. The key column is set by this history
     * owner.
     * 
     * @return the TRUE if there is a key column, otherwise FALSE
     */
    public boolean isKeyed();

    /**
     * Get key column history for this owner.
     * 
     * @return the The key column history or null
     */
    public ColumnHistory getKeyColumnHistory();

    /**
     * Get the key column name for this history (if known) or null.
     * 
     * @return the The key column name or null
     */
    public String getKeyColumnName();

    /**
     * Read the columns from disk.
     */
    public void readColumnsFromDisk();

}
