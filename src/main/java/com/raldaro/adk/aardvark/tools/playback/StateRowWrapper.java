/*
 * Wraps a single state row so it can be read as named columns. The constructor makes one column
 * object per state-table column except the four it skips, and each column reads its value from the
 * wrapped row only when asked. Every column reports exactly one value.
 */
package com.raldaro.adk.aardvark.tools.playback;

import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.StateRow;
import com.raldaro.adk.data.store.playback.PlaybackStateTable;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/*
 * Presents a state row as a set of named columns.
 */
public class StateRowWrapper implements RowData {
	
	private final StateRow stateRow;
	/**
	 * Lookups by name ignore case, and values() comes back sorted by name, ignoring case.
	 */
	private final Map<String, ColumnData> columns = new TreeMap<String, ColumnData>(String.CASE_INSENSITIVE_ORDER);		// columns, indexed by name (case-insensitive), for this state row
	
	public StateRowWrapper(StateRow rowData) {
		this.stateRow = rowData;
		for(PlaybackStateTable.PlaybackStateColumn column : PlaybackStateTable.PlaybackStateColumn.values()) {			// add the standard columns
			switch(column) {
				case STATE_ID:
				case ME_NAME:
				case DOMAIN_NAME:
				case TIMESTAMP:
					// Left out as columns; the time is served by getTimestamp() instead.
					break;
				default:
					// getDataType and getValue only handle STATE, SEVERITY and CLEAR_ALARMS and
					// throw for anything else, so any other constant reaching here needs a case in
					// both.
					columns.put(column.getColumnName(), new StateColumn(column));
					break;
			}
		}
	}
	
	@Override
	public ColumnData getColumnByName(String columnName) {
		// Gives null for a name that is not one of the columns.
		return columns.get(columnName);
	}

	@Override
	public Collection<ColumnData> getColumns() {
		return columns.values();
	}

	@Override
	public long getTimestamp() {
		return stateRow.getTimestamp();
	}

	private class StateColumn implements ColumnData {

		private final PlaybackStateTable.PlaybackStateColumn column;

		public StateColumn(PlaybackStateTable.PlaybackStateColumn column) {
			this.column = column;
		}

		@Override
		public DataType getDataType() {
			switch(column) {
			case STATE:
				return DataType.STRING;
			case SEVERITY:
				return DataType.STRING;
			case CLEAR_ALARMS:
				return DataType.BOOLEAN;
			default:
				throw new IllegalArgumentException("Unsupported column: " + column);
			}
		}

		@Override
		public String getName() {
			return column.getColumnName();
		}

		@Override
		public Object getValue(int row) {
			switch(column) {
			case STATE:
				// String.valueOf turns a null state into the text "null" instead of returning
				// null.
				return String.valueOf(stateRow.getPublishedState());
			case SEVERITY:
				return String.valueOf(stateRow.getSeverity());
			case CLEAR_ALARMS:
				return stateRow.isClearAlarms();
			default:
				throw new IllegalArgumentException("Unsupported column: " + column);
			}
		}

		@Override
		public boolean isKeyColumn() {
			return false;
		}

		@Override
		public int size() {
			// The row index passed to getValue is ignored, since there is only one value.
			return 1;
		}
		
	}

}
