/*
 * Names the playback data table and its columns, and sets up connections for reading or writing
 * it. Column constants print as their database names, which DataCursor relies on when it appends
 * TIMESTAMP to its ORDER BY clause.
 */
package com.raldaro.adk.data.store.playback;

import com.raldaro.adk.data.store.EnhancedConnection;

import java.sql.SQLException;

public class PlaybackDataTable
{
    public enum PlaybackDataColumn
    {
        ID("pb_id"),
        TIMESTAMP("pb_timestamp"),
        ME_NAME("pb_me_name"),
        DOMAIN_NAME("pb_domain_name"),
        PACKAGE_NAME("pb_package_name"),
        TABLE_NAME("pb_table_name"),
        DATA("pb_data"),
        DATA_COMPRESSED("pb_data_compressed");

        private String columnName;

        PlaybackDataColumn(String columnName)
        {
            this.columnName = columnName;
        }

        public String getColumnName()
        {
            return columnName;
        }

        /**
         * Returns the column name, so concatenation yields "pb_timestamp" for TIMESTAMP rather
         * than "TIMESTAMP".
         */
        @Override
        public String toString()
        {
            return getColumnName();
        }
    };

    public static String getName()
    {
        return "spotlight_playback_data";
    }

    public enum DatabaseAction
    {
        READ, WRITE;

        /**
         * WRITE turns auto-commit off, so the caller must commit or roll back its changes; READ
         * leaves the connection as it is.
         */
        public void initialiseConnection(EnhancedConnection connection) throws SQLException
        {
            if (this == WRITE)
            {
                connection.setAutoCommit(false);
            }
        }
    };

}
