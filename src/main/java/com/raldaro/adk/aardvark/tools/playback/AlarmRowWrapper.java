/*
 * Adapts one AlarmRow to the RowData interface, exposing chosen alarm fields as single-row
 * ColumnData objects. The constructor builds one AlarmColumn for each PlaybackAlarmColumn value
 * except five excluded ones and keys them by column name, ignoring case. Each AlarmColumn is an
 * inner class that reads from the enclosing alarmRow on every call. Its getDataType and getValue
 * switch over the same enum, so the declared type matches the returned object. The row's timestamp
 * is served by getTimestamp rather than as a column.
 */
package com.raldaro.adk.aardvark.tools.playback;

import com.raldaro.adk.data.AlarmRow;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.store.playback.PlaybackAlarmTable;
import com.raldaro.adk.data.store.playback.PlaybackAlarmTable.PlaybackAlarmColumn;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * A wrapper around {@link AlarmRow}.
 */
public class AlarmRowWrapper implements RowData {


    private final AlarmRow alarmRow;

    /**
     * CASE_INSENSITIVE_ORDER makes lookups ignore case, so "alarm_name" and "ALARM_NAME" find the
     * same entry. getColumns iterates in case-insensitive name order.
     */
    private final Map<String, ColumnData> columns = new TreeMap<String, ColumnData>(String.CASE_INSENSITIVE_ORDER);


    public AlarmRowWrapper(AlarmRow rowData) {
        alarmRow = rowData;

        // Wrap each of the columns specified by the alarm table.
        for (PlaybackAlarmColumn column : PlaybackAlarmColumn.values()) {
            // Every enum value not listed here reaches default and is wrapped. A new enum value
            // must therefore be handled in both switches of AlarmColumn, or getDataType and
            // getValue will throw for it.
            switch (column) {
                // Alarm id, managed entity name, domain name, package name and timestamp columns
                // are not played back.
                case ALARM_ID:
                case ME_NAME:
                case DOMAIN_NAME:
                case PACKAGE_NAME:
                case TIMESTAMP:
                    break;
                default:
                    columns.put(column.getColumnName(), new AlarmColumn(column));
                    break;
            }
        }
    }

    public ColumnData getColumnByName(String columnName) {
        // Returns null for an excluded or unknown column name.
        return columns.get(columnName);
    }


    public Collection<ColumnData> getColumns() {
        // Returns the map's values view rather than a copy.
        return columns.values();
    }

    public long getTimestamp() {
        // Read directly from the wrapped row. The TIMESTAMP column is kept out of the map, so this
        // is the only way to reach the timestamp.
        return alarmRow.getTimestamp();
    }


    /**
     * Wrapper around the {@link PlaybackAlarmTable.PlaybackAlarmColumn columns} of
     * {@link PlaybackAlarmTable}.
     */
    private class AlarmColumn implements ColumnData {

        /**
         * The enum value selects which AlarmRow field this column reads and which DataType it
         * reports.
         */
        private final PlaybackAlarmColumn column;


        public AlarmColumn(PlaybackAlarmColumn column) {
            this.column = column;
        }


        public DataType getDataType() {
            // We are able to determine the datatype in a type-safe manner from the column of the
            // table's schema.

            switch (column) {
                case ALARM_NAME:
                    return DataType.STRING;
                case TYPE:
                    return DataType.STRING;
                case KEY:
                    return DataType.STRING;
                case PRETTY_KEY:
                    return DataType.STRING;
                case SEVERITY:
                    return DataType.STRING;
                case ERROR_TEXT:
                    return DataType.STRING;
                case ERROR_CODE:
                    return DataType.STRING;
                case SNOOZED:
                    return DataType.BOOLEAN;
                case SNOOZED_BY:
                    return DataType.STRING;
                case SNOOZED_UNTIL:
                    return DataType.DATE;
                case FIRST_RAISED:
                    return DataType.DATE;
                case LAST_RAISED:
                    return DataType.DATE;
                case OCCURENCES:
                    return DataType.LONG; // NB. long occurrences not int.
                case REQUIRES_ACKNOWLEDGEMENT:
                    return DataType.BOOLEAN;
                case ACKNOWLEDGED:
                    return DataType.BOOLEAN;
                case ACKNOWLEDGED_BY:
                    return DataType.STRING;
                case ACKNOWLEDGED_COMMENT:
                    return DataType.STRING;
                case TIME_ACKNOWLEDGED:
                    return DataType.DATE;
                case TIME_CONDITION_CLEARED:
                    return DataType.DATE;

                //
                // Remaining alarm data is not required.
                //
                default:
                    throw new IllegalArgumentException("Unsupported column: " + column);
            }
        }


        public boolean isKeyColumn() {
            // No alarm column is reported as a key column.
            return false;
        }


        public String getName() {
            return column.getColumnName();
        }


        public int size() {
            // One alarm is one row, so size is 1 and getValue ignores its row argument.
            return 1;
        }


        public Object getValue(int row) {
            switch (column) {
                case ALARM_NAME:
                    return alarmRow.getAlarmName();
                case TYPE:
                    // Type and severity are converted with String.valueOf so the returned value
                    // matches the STRING type declared for these columns.
                    return String.valueOf(alarmRow.getAlarmType());
                case KEY:
                    return alarmRow.getKey();
                case PRETTY_KEY:
                    return alarmRow.getPrettyKey();
                case SEVERITY:
                    return String.valueOf(alarmRow.getSeverity());
                case ERROR_TEXT:
                    return alarmRow.getErrorText();
                case ERROR_CODE:
                    return alarmRow.getErrorCode();
                case SNOOZED:
                    return alarmRow.isSnoozed();
                case SNOOZED_BY:
                    return alarmRow.getSnoozedBy();
                case SNOOZED_UNTIL:
                    // Time fields go through toDate, so an unset time of 0 is returned as null
                    // rather than as the epoch.
                    return toDate(alarmRow.getSnoozedUntil());
                case FIRST_RAISED:
                    return toDate(alarmRow.getFirstRaised());
                case LAST_RAISED:
                    return toDate(alarmRow.getLastRaised());
                case OCCURENCES:
                    // The cast makes the boxed value a Long, matching the LONG type getDataType
                    // reports for this column.
                    return (long) alarmRow.getOccurences();
                case REQUIRES_ACKNOWLEDGEMENT:
                    return alarmRow.isRequiringAcknowledgement();
                case ACKNOWLEDGED:
                    return alarmRow.isAcknowledged();
                case ACKNOWLEDGED_BY:
                    return alarmRow.getAcknowledgedBy();
                case ACKNOWLEDGED_COMMENT:
                    return alarmRow.getAcknowledgedComment();
                case TIME_ACKNOWLEDGED:
                    return toDate(alarmRow.getTimeAcknowledged());
                case TIME_CONDITION_CLEARED:
                    return toDate(alarmRow.getTimeConditionCleared());

                // AlarmColumn is private and is created only in the constructor, which never wraps
                // these columns or TIMESTAMP. This throw is therefore not reached for them through
                // this class.
                case ALARM_ID:
                case ME_NAME:
                case DOMAIN_NAME:
                case PACKAGE_NAME:
                default:
                    throw new IllegalArgumentException("Unsupported column: " + column);
            }
        }


        /**
         * Time values in {@link AlarmRow} are milliseconds, thus they may be directly converted
         * to {@link Date} objects. A value of <tt>0L</tt> indicates that the time hasn't been set, which is
         * represented by a <tt>null</tt> value.
         *
         * @param value The date in long format to map to a Date instance.
         * @return The corresponding {@link Date}.
         */
        private Date toDate(long value) {
            // Only exactly 0 counts as unset. A negative value becomes a Date before the epoch.
            if (value == 0L) {
                return null;
            }
            return new Date(value);
        }

    }

}
