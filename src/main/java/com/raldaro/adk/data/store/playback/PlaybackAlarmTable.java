/*
 * Holds the name of the alarm playback table and the database name of each of its columns. Each
 * constant stores its column name, and toString returns that name rather than the constant's name,
 * so a constant concatenated into SQL text inserts the column name directly, for example KEY
 * becomes "pb_key".
 */
package com.raldaro.adk.data.store.playback;

public class PlaybackAlarmTable
{
    public enum PlaybackAlarmColumn
    {
        ALARM_ID("pb_alarm_id"),
        DOMAIN_NAME("pb_domain_name"),
        TIMESTAMP("pb_timestamp"),
        PACKAGE_NAME("pb_package_name"),
        ME_NAME("pb_me_name"),
        ALARM_NAME("pb_alarm_name"),
        TYPE("pb_type"),
        KEY("pb_key"),
        PRETTY_KEY("pb_pretty_key"),
        SEVERITY("pb_severity"),
        ERROR_TEXT("pb_error_text"),
        ERROR_CODE("pb_error_code"),
        SNOOZED("pb_snoozed"),
        SNOOZED_BY("pb_snoozed_by"),
        SNOOZED_UNTIL("pb_snoozed_until"),
        FIRST_RAISED("pb_first_raised"),
        LAST_RAISED("pb_last_raised"),
        OCCURENCES("pb_occurences"),
        ACKNOWLEDGED("pb_acknowledged"),
        ACKNOWLEDGED_BY("pb_acknowledged_by"),
        ACKNOWLEDGED_COMMENT("pb_acknowledged_comment"),
        REQUIRES_ACKNOWLEDGEMENT("pb_requires_acknowledgement"),
        TIME_ACKNOWLEDGED("pb_time_acknowledged"),
        TIME_CONDITION_CLEARED("pb_time_condition_cleared");

        private String columnName;

        PlaybackAlarmColumn(String columnName)
        {
            this.columnName = columnName;
        }

        public String getColumnName()
        {
            return columnName;
        }

        /**
         * Overriding toString is what lets constants be used directly in string concatenation for
         * SQL; name() still gives the Java constant name.
         */
        @Override
        public String toString()
        {
            return getColumnName();
        }
    }

    /**
     * Table name used when building SQL against the alarm playback table.
     */
    public static String getName()
    {
        return "spotlight_playback_alarms";
    }
}
