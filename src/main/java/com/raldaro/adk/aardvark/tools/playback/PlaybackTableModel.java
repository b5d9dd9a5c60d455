package com.raldaro.adk.aardvark.tools.playback;

import com.raldaro.adk.data.AlarmRow;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.StateRow;
import com.raldaro.adk.data.column.AbstractColumn;
import com.raldaro.adk.data.column.MutableIdentifier;
import com.raldaro.adk.data.store.EnhancedConnection;
import com.raldaro.adk.data.store.playback.AbstractCursor;
import com.raldaro.adk.data.store.playback.AlarmCursor;
import com.raldaro.adk.data.store.playback.CursorMode;
import com.raldaro.adk.data.store.playback.DataCursor;
import com.raldaro.adk.data.store.playback.PlaybackAlarmTable;
import com.raldaro.adk.data.store.playback.PlaybackConnectionPool;
import com.raldaro.adk.data.store.playback.StateCursor;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import org.jdesktop.swingx.table.TableColumnModelExt;

/*
 * The model for the playback table currently being displayed by a tableView object.
 */
public class PlaybackTableModel extends AbstractTableModel {

	////
	//// constants
 	
	protected static final String HIGHLIGHT_MARKER = "\t";
	private static final Log log = new Log(PlaybackTableModel.class);

	////
	//// the underlying data (rows and columns)
		
	private final List<Object[]> tableData = new ArrayList<>();				// each item in tableData ArrayList is an array for a record. e.g., STATE is array of string: timestamp, state, severity
	private String[] columnNames = new String[] { "Loading playback data for table..." };
	private String[] columnDataTypes = new String[] { null };
	private Class<?>[] columnDataClasses = new Class[] { String.class };
	private boolean initialiseColumns = true;
	
	// if removed from tableData, remove the following
	private final int timestampColumnIndex = 0;
	private int keyColumnIndex = -1; 
	
	private final String idText;											// used for toString() display and error messages
	
	////
	//// sync status
	
	private final AtomicBoolean initialised = new AtomicBoolean(false);
	
	/////////////////////////////////////////////////////////////////////////////////////
	//
	// constructor
	//
	
	public PlaybackTableModel(final ProgressListener progressListener, final PlaybackTable table, final EnhancedConnection connection, final long startTime, final long endTime, final TableColumnModelExt columnModel, final TableModelOwner owner) {
				
		this.idText = table.getDomainIdentifier() + ":" + TimeUtils.toISO8601String(startTime) + "-" + TimeUtils.toISO8601String(endTime);
		
		////
		//// launch a thread to populate the table data
		
		final Runnable dataLoader = new Runnable() {
			@Override
			public void run() {
				int rowsToLoad = table.getCount();
				progressListener.setMaximum(rowsToLoad, table.getDomainIdentifier().toString());
				// Rows per megabyte of data, capped at 100, so progress is reported about once per
				// MB. Example: 20,000 rows in 50 MB gives 400, capped to 100; 30 rows in 50 MB
				// gives 0.
				int progressInterval = (int)Math.min(100, rowsToLoad / Math.max((table.getDataSize()/(1024*1024)), 1));		 // set progess in increments of 1 MB of data, up to max of 100 records
				// Zero happens when there are fewer rows than megabytes, and would cause a
				// division by zero in the modulus below.
				if(progressInterval == 0) {
					progressInterval = 1;
				}
				int rowCount = 0;
				boolean descending = false;
				RowData data = null;
				final List<Object[]> loadedRows = new ArrayList<>();
				try {
					progressListener.setProgress(progressInterval, "Executing query to fetch data...");
					long lastProgressUpdate = System.currentTimeMillis();
					Iterator<?> rowIterator = null;
					switch(table.getType()) {
					case ALARM:
						// Alarms and states are read newest first, then re-sorted below so that
						// every table type is shown oldest first.
						AlarmCursor alarmCursor = new AlarmCursor(null, table.getDomainName(), (PlaybackConnectionPool)null, table.getMonitoredEntityName(), startTime, endTime, CursorMode.DESCENDING, null);
						rowIterator = alarmCursor;
						descending = true;
						break;
					case DATA:
						new MutableIdentifier(table.getMonitoredEntityName(), table.getPackageName(), table.getTableName());
						DataCursor dataCursor = new DataCursor(table.getDomainName(), (PlaybackConnectionPool)null, table.getDomainIdentifier().getIdentifier(), startTime, endTime, CursorMode.ASCENDING, null);
						rowIterator = dataCursor;
						break;
					case STATE:
						StateCursor stateCursor = new StateCursor(table.getDomainName(), (PlaybackConnectionPool)null, table.getMonitoredEntityName(), startTime, endTime, CursorMode.DESCENDING, null);
						rowIterator = stateCursor;
						descending = true;
						break;
					default:
						throw new IllegalArgumentException("Unsupported playback data type: " + table.getType());
					}
					// This assumes all three cursor types are AbstractCursor, so a single open and
					// close covers every case.
					AbstractCursor cursor = (AbstractCursor)rowIterator;
					cursor.open(connection);
					if(descending) {
						if(table.getType() == PlaybackDataType.ALARM) {
							List<AlarmRow> alarmTable = CollectionUtils.createSortedList((AlarmCursor)rowIterator, AlarmRow.getTimestampComparator());	// sort into ascending order based on timestamp, smallest first
							rowIterator = alarmTable.iterator();
						}
						else {
							List<StateRow> stateTable = CollectionUtils.createSortedList((StateCursor)rowIterator, StateRow.getTimestampComparator());			// sort into ascending order based on timestamp, smallest first
							rowIterator = stateTable.iterator();
						}
					}
					int count = 0;									// record count, used to determine whether to use highlight marker
					while(rowIterator.hasNext()) {
						data = table.getType().toRowData(rowIterator.next());
						rowCount++;
						long progressUpdateElapsed = System.currentTimeMillis() - lastProgressUpdate;
						// Progress is reported every progressInterval rows, or after 3 seconds
						// without an update. A false return from the listener stops loading and
						// keeps the rows read so far.
						if((rowCount % progressInterval == 0) || (progressUpdateElapsed > 3000)) {
							if(!progressListener.setProgress(rowCount, rowCount + " of " + rowsToLoad)) {
								log.warn("*** Table index loading cancelled by user ***");
								break;
							}
							lastProgressUpdate = System.currentTimeMillis();
						}
						
						////
						//// add the top level columns
						
						if(initialiseColumns) {
							// Columns are taken from the first record only. A later record without
							// one of these columns shows "<null>" there.
							setColumns(columnModel, data);
						}
						String timeLabel = PlaybackBrowser.formatDate(data.getTimestamp());
						Long timestamp = data.getTimestamp();
						int valueCount = 1;
						// One record spans as many table rows as its longest column. For example,
						// column sizes 1, 3 and 2 give 3 rows.
						for(String columnName : columnNames) {
							ColumnData column = data.getColumnByName(columnName);
							if(column != null) {
								valueCount = Math.max(valueCount, column.size());
							}
						}
						// use a highlight (tab character) in timestamp column for every other row
						count++;
						String marker = "";
						if(count % 2 == 0) {		
							marker = HIGHLIGHT_MARKER;
						}
						////
						//// add each value (more than one if this is an array)
						
						for(int n = 0; n < valueCount; n++) {
							Object columnValues[] = new Object[columnNames.length];
							int columnIndex = 0;
							// Column 0 is "Time" and column 1 is "Timestamp", matching the order
							// set in setColumns. Data columns therefore start at index 2.
							if(n == 0) {									// time label only on first row of this block
								columnValues[columnIndex++] = timeLabel + marker;
							}
							else {											// otherwise just put the highlight marker, if this is a highlighted row, or simple glue to keep the values together (they're separated by null entries)
								columnValues[columnIndex++] = marker;
							}
							ColumnData argumentsColumn = data.getColumnByName("_arguments");
							int argumentsColumnSize = 0;
							// Without an "_arguments" column the size is set high enough that a
							// short non-standard column shows "<no value>" rather than "<null>".
							if(argumentsColumn == null) {
								argumentsColumnSize = 1000000;
							}
							else {
								argumentsColumnSize = argumentsColumn.size();
							}
							columnValues[columnIndex++] = timestamp;
							for(; columnIndex < columnNames.length; columnIndex++) {
								ColumnData column = data.getColumnByName(columnNames[columnIndex]);
								if(column == null) {
									columnValues[columnIndex] = "<null>";
								}
								else {
									// Past the end of this column, the filler depends on whether
									// it is a standard column and on the row within the block.
									if(n >= column.size()) {				// fill in with null for the remaining columns, until the maximum for this block has been reached.
										if(AbstractColumn.isStandardColumn(columnNames[columnIndex])) {		// value here is being distributed across multiple rows (e.g., input events or args names)
											if(n > 0) {
												columnValues[columnIndex] = " ";								// guard against this being flagged as a blank, as we need to keep the columns aligned so the values are in the correct columns
											}
											else {
												columnValues[columnIndex] = "<null>";
											}
										}
										else {																// value could just be an array, so show strange value of "<no value>"
											if(argumentsColumnSize > n) {
												columnValues[columnIndex] = "<no value>";
											}
											else {
												columnValues[columnIndex] = "<null>";
											}
										}
										continue;
									}
									Object value = column.getValue(n);	
									Object displayValue = value;
									columnValues[columnIndex] = value;

									// take alarm number and describe / map to severity
									if(columnNames[columnIndex].equalsIgnoreCase(PlaybackAlarmTable.PlaybackAlarmColumn.SEVERITY.getColumnName()) && (value instanceof Number)) {
										int severityValue = ((Number)value).intValue();
										Severity[] values = Severity.values();
										for(Severity severity : values) {
											if(severity.ordinal() == severityValue) {
												displayValue = severity.toString() + "(" + value + ")";
												columnValues[columnIndex] = displayValue;
												break;
											}
										}
									}

								}
							}
							loadedRows.add(columnValues);
						}
					}
					cursor.close();
				}
				catch (Exception e) {
					log.error("failed to load data for table: " + table, e);
				}
				finally {
					// This always runs, so the listener sees completion even after a failure or a
					// cancel.
					progressListener.complete(rowCount, "playback records");
				}
				// Listeners are told about the new columns and all rows only once, after loading
				// has ended.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						tableData.addAll(loadedRows);
						PlaybackTableModel.this.fireTableStructureChanged();
						if(owner != null) {
							owner.dataLoaded();
						}
						// This is set last, after the owner has been told, and it is set even when loading
						// failed or was cancelled.
						initialised.set(true);
					}
				});
			}
		};
		// Loading starts as soon as the model is built. Until it ends, the placeholder column
		// above is what gets shown.
		new Thread(dataLoader, "Load table data:" + idText).start();
	}
	
	/**
	 * Builds the column layout: "Time", "Timestamp", then the data columns in name order. A column
	 * already present in columnModel keeps its position.
	 */
	private void setColumns(TableColumnModelExt columnModel, RowData data) {
		Collection<ColumnData> columns = data.getColumns();
		// Two fixed leading columns, plus one for each data column.
		columnNames = new String[2 + columns.size()];
		columnDataTypes = new String[2 + columns.size()];
		columnDataClasses = new Class[2 + columns.size()];
		int columnIndex = 0;
		columnNames[columnIndex] = "Time";
		columnDataTypes[columnIndex] = DataType.STRING.name();
		columnDataClasses[columnIndex] = DataType.STRING.getDataClass();
		columnIndex++;
		columnNames[columnIndex] = "Timestamp";
		columnDataTypes[columnIndex] = DataType.LONG.name();
		columnDataClasses[columnIndex] = DataType.LONG.getDataClass();
		columnIndex++;
		List<ColumnData> sortedColumns;
		Map<String, Integer> existingIndexes = null;
		// for data rows, check if there's an active column set, so you can check which columns should be shown
		if(columnModel != null) {
			// Identifiers are numbered from 2 here, and the 2 is subtracted again below. A reused
			// index therefore equals the column's position in columnModel, hidden columns
			// included.
			int index = columnIndex;
			existingIndexes = new HashMap<String, Integer>();
			for (TableColumn column : columnModel.getColumns(true)) {
				existingIndexes.put(column.getIdentifier().toString(), index++);
			}			
		}
		sortedColumns = new ArrayList<ColumnData>(columns);
		Collections.sort(sortedColumns, new Comparator<ColumnData>() {
			@Override
			public int compare(ColumnData o1, ColumnData o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
		int[] targetIndexes = new int[sortedColumns.size()];
		boolean[] usedIndexes = new boolean[columnNames.length];
		for(int i = 0; i < sortedColumns.size(); i++) {
			ColumnData column = sortedColumns.get(i);
			targetIndexes[i] = -1;
			if(existingIndexes != null) {
				// check if this column existed earlier - if so, reuse the same column index, so each column keeps the same index after navigation
				Integer existingIndex = existingIndexes.get((column.isKeyColumn() ? "*" : "") + column.getName());
				if(existingIndex != null && existingIndex - 2 >= columnIndex && existingIndex - 2 < columnNames.length && !usedIndexes[existingIndex - 2]) {
					targetIndexes[i] = existingIndex - 2;
					usedIndexes[existingIndex - 2] = true;
				}
			}
		}
		for(int i = 0; i < sortedColumns.size(); i++) {
			ColumnData column = sortedColumns.get(i);
			if(targetIndexes[i] < 0) {
				while(usedIndexes[columnIndex]) {
					columnIndex++;
				}
				targetIndexes[i] = columnIndex;
				usedIndexes[columnIndex] = true;
			}
			int index = targetIndexes[i];
			columnNames[index] = column.getName(); 
			if(column.isKeyColumn()) {
				// If several columns are key columns, the last one in name order wins.
				keyColumnIndex = index;
			}
			columnDataTypes[index] = column.getDataType().name();
			columnDataClasses[index] = column.getDataType().getDataClass();
		}
		initialiseColumns = false;		// clear initialiseColumns so we don't set the columns again for subsequent rows
	}
	
	/**
	 * True only once loading has ended, whatever the outcome.
	 */
	public boolean isInitialised() {
		return initialised.get();
	}
	
	public int getKeyColumnIndex() {
		return keyColumnIndex;
	}
	
	public int getTimestampColumnIndex() {
		return timestampColumnIndex;
	}
	
	////
	//// TableModel implementation
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return columnDataClasses[columnIndex];
	}

	@Override
	public String getColumnName(int columnIndex) {
		// The "*" prefix marks the key column. setColumns relies on this form when matching
		// existing columns.
		return (columnIndex == keyColumnIndex ? "*" : "") + columnNames[columnIndex];
	}
		
	public String getColumnDataType(int columnIndex) {
		return columnDataTypes[columnIndex];
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;		// can't edit any cell contents
	}

	@Override
	public int getColumnCount() {
		return (columnNames == null) ? 0 : columnNames.length;
	}

	@Override
	public int getRowCount() {
		return (tableData == null) ? 0 : tableData.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// A negative index is rejected by the list itself.
		if(rowIndex >= tableData.size()) {
			throw new IllegalArgumentException("tried to get row " + rowIndex + " of " + tableData.size());
		}
		Object[] columnValues = tableData.get(rowIndex);
		if(columnIndex >= columnValues.length) {
			throw new IllegalArgumentException("tried to get column " + columnIndex + " of " + columnValues.length + " at row " + rowIndex);
		}
		return columnValues[columnIndex];
	}
	
	@Override
	public String toString() {
		return idText;
	}

}
