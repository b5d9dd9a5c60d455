/*
 * Holds the name of the state playback table and the database name of each of its columns; each
 * constant prints as its column name, so it can be concatenated into SQL text directly.
 */
package com.raldaro.adk.data.store.playback;

public class PlaybackStateTable
{
    public enum PlaybackStateColumn
    {
        STATE_ID("pb_state_id"),
        DOMAIN_NAME("pb_domain_name"),
        TIMESTAMP("pb_timestamp"),
        ME_NAME("pb_me_name"),
        STATE("pb_state"),
        SEVERITY("pb_severity"),
        CLEAR_ALARMS("pb_clear_alarms");

        private String columnName;

        PlaybackStateColumn(String columnName)
        {
            this.columnName = columnName;
        }

        public String getColumnName()
        {
            return columnName;
        }

        /**
         * Returns the column name, for example "pb_clear_alarms" for CLEAR_ALARMS, rather than the
         * constant's name.
         */
        @Override
        public String toString()
        {
            return getColumnName();
        }
    };

    public static String getName()
    {
        return "spotlight_playback_states";
    }

}
