package com.raldaro.adk.aardvark.tools.playback;

import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.data.store.EnhancedConnection;
import com.raldaro.adk.data.store.playback.PlaybackAlarmTable;
import com.raldaro.adk.data.store.playback.PlaybackDataTable;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Table model for the list of available playback tables.
 */
public class TableSummaryTableModel extends AbstractTableModel {

	/**
	 * Static log.
	 */
	private static final Log log = new Log(TableSummaryTableModel.class);

	/** Column titles. */
	public enum Column {
		/**
		 * Declaration order defines the column index used by getColumnClass, getColumnName and
		 * getValueAt, so reordering the constants reorders the displayed columns.
		 */
		DOMAIN_NAME("Domain", String.class),
		ME_NAME("Monitored Entity", String.class),
		PACKAGE_NAME("Package", String.class),
		TYPE("Type", PlaybackDataType.class),
		TABLE_NAME("Table", String.class),
		ROW_COUNT("Count", Integer.class),
		FIRST_TIME("First", String.class),
		LAST_TIME("Last", String.class),
		SIZE_KB("Size (KB)", Long.class);

		/** Title. */
		private final String title;

		/** Data class. */
		private final Class<?> dataClass;

		/**
		 * @param title the column title.
		 * @param dataClass the column data class.
		 */
		private Column(final String title, final Class<?> dataClass) {
			this.title = title;
			this.dataClass = dataClass;
		}

		/**
		 * @return the title
		 */
		public String getTitle() {
			return title;
		}

		/**
		 * @return the dataClass
		 */
		public Class<?> getDataClass() {
			return dataClass;
		}
	}

	/** Cached array of columns. */
	private static final Column[] COLUMNS = Column.values();

	/** List of playback data tables. */
	private volatile List<PlaybackTable> tables = new ArrayList<PlaybackTable>();

	/** Summary of the playback entity names. */
	private String[] meNameSummary;

	/** Summary of the playback package names. */
	private String[] packageNameSummary;

	/** Summary of the playback table names. */
	private String[] tableNameSummary;

	/**
	 * Construct a table model to load data from the given connection. When the data has been loaded the
	 * given table model owner is notified.
	 * @param progressListener the progress listener.
	 * @param connection the connection from which the data should be loaded.
	 * @param startTime the start time that defines the search interval.
	 * @param endTime the end time that defines the search interval.
	 * @param owner the table model owner to notify.
	 */
	public TableSummaryTableModel(final ProgressListener progressListener, final EnhancedConnection connection,
			final long startTime, final long endTime, final TableModelOwner owner) {
		loadPlaybackData(progressListener, connection, startTime, endTime, owner);
	}

	/**
	 * Trigger a refresh of all data.
	 * @param progressListener the progress listener.
	 * @param connection the connection from which the data should be loaded.
	 * @param startTime the start time that defines the search interval.
	 * @param endTime the end time that defines the search interval.
	 * @param owner the table model owner to notify.
	 */
	public void refreshData(final PlaybackBrowser progressListener, final EnhancedConnection connection,
			final long startTime, final long endTime, final TableModelOwner owner) {
		loadPlaybackData(progressListener, connection, startTime, endTime, owner);
	}

	/**
	 * @return the meNameSummary
	 */
	public String[] getMonitoredEntityNameSummary() {
		return meNameSummary;
	}

	/**
	 * @return the packageNameSummary
	 */
	public String[] getPackageNameSummary() {
		return packageNameSummary;
	}

	/**
	 * @return the tableNameSummary
	 */
	public String[] getTableNameSummary() {
		return tableNameSummary;
	}

	/**
	 * Returns the PlaybackTable data stored in the table model row-wise.
	 * @param rowIndex
	 *            the row index
	 * @return the playback table at this row
	 */
	public PlaybackTable getTable(final int rowIndex) {
		// This throws IndexOutOfBoundsException for a row outside the current list.
		return tables.get(rowIndex);
	}

	/**
	 * Returns the PlaybackTable data stored in the table.
	 * @return the tables
	 */
	public List<PlaybackTable> getTables() {
		return getAllTables();
	}

	/**
	 * Return a list of this model's tables.
	 * @return the list of tables.
	 */
	public List<PlaybackTable> getAllTables() {
		// This returns the model's own list, not a copy. A later load swaps in a new list instead
		// of changing this one.
		return tables;
	}

	/**
	 * Get the table index for the given domain identifier. Just a linear search.
	 * @param domainIdentifier the domain identifier.
	 * @return the table index or -1 if the domain could not be found.
	 */
	public int getTableIndex(final DomainIdentifier domainIdentifier) {
		// This returns the first matching row, or -1 when no row matches or the model is still
		// empty.
		int index = 0;
		for (PlaybackTable table : tables) {
			if (table.getDomainIdentifier().equals(domainIdentifier)) {
				return index;
			}
			++index;
		}
		return -1;
	}

	@Override
	public int getColumnCount() {
		return COLUMNS.length;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return COLUMNS[columnIndex].getDataClass();
	}

	@Override
	public String getColumnName(int columnIndex) {
		return COLUMNS[columnIndex].getTitle();
	}

	@Override
	public int getRowCount() {
		return tables.size();
	}

	@Override
	public boolean isCellEditable(final int rowIndex, final int columnIndex) {
		// Every cell is read-only; the model is only changed by reloading.
		return false;
	}

	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex) {
		// Rows are checked explicitly. An out-of-range column fails earlier, on the COLUMNS array
		// lookup.
		if (rowIndex >= tables.size()) {
			throw new IndexOutOfBoundsException("attempted to access row " + rowIndex);
		}
		final PlaybackTable table = tables.get(rowIndex);
		switch (COLUMNS[columnIndex]) {
			case DOMAIN_NAME:
				return table.getDomainName();
			case ME_NAME:
				return table.getMonitoredEntityName();
			case PACKAGE_NAME:
				return table.getPackageName();
			case TYPE:
				return table.getType();
			case TABLE_NAME:
				return table.getTableName();
			case ROW_COUNT:
				return (long) table.getCount();
			case FIRST_TIME:
				return PlaybackBrowser.formatDate(table.getFirstTime());
			case LAST_TIME:
				return PlaybackBrowser.formatDate(table.getLastTime());
			case SIZE_KB:
				// Integer division truncates toward zero; for example, 1536 bytes shows as 1 and
				// anything under 1024 bytes shows as 0.
				return table.getDataSize() / 1024L;
			default:
				throw new IndexOutOfBoundsException("attempted to access column " + columnIndex);
		}
	}

	/**
	 * Load the playback tables for the given connection and then notify the given owner.
	 * @param progressListener the progress listener.
	 * @param pConnection the DB connection.
	 * @param startTime start time from which tables are to be loaded. A table is loaded if the load interval of a table
	 *        falls within the given start and end time.
	 * @param endTime end time up to which tables are to be loaded.
	 * @param owner the table model owner.
	 */
	private void loadPlaybackData(final ProgressListener progressListener, final EnhancedConnection pConnection,
			final long startTime, final long endTime, final TableModelOwner owner) {
		// With no connection, nothing is loaded, progress is not reported and the current rows and
		// summaries are kept.
		if (pConnection == null) {
			return;
		}
		final Runnable dataLoader = new Runnable() {
			public void run() {
				// The loaders report steps 1 to 6 against this maximum of 7, and the finally block
				// reports step 7 even when a query fails.
				progressListener.setMaximum(7, "Table Summary");
				final List<PlaybackTable> loadedTables = new ArrayList<PlaybackTable>();
				// The TreeSets sort the names and merge duplicates across all three loaders, so
				// each summary lists every name once in natural order.
				final Set<String> meNames = new TreeSet<String>();
				final Set<String> packageNames = new TreeSet<String>();
				final Set<String> tableNames = new TreeSet<String>();
				try {
					// The loaders add rows in this order: data, then alarm, then status. An
					// SQLException in one skips the loaders after it.
					loadDataTables(progressListener, pConnection, startTime, endTime, loadedTables, meNames,
							packageNames, tableNames);
					loadAlarmTables(progressListener, pConnection, startTime, endTime, loadedTables, meNames,
							packageNames, tableNames);
					loadStatusTables(progressListener, pConnection, startTime, endTime, loadedTables, meNames,
							packageNames, tableNames);
				} catch (SQLException e) {
					log.error("failed to load a list of tables", e);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							Dialogs.showErrorDialog("failed to load a list of tables", e);
						}
					});
				} finally {
					progressListener.complete(7, "Playback Tables");
				}
				// The list is replaced as a whole rather than filled in place, so callers holding
				// the list from getAllTables keep the old rows. After an SQLException this still
				// publishes whatever the earlier loaders added; for example, a failing alarm query
				// leaves only the data rows.
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							tables = loadedTables;
							fireTableDataChanged();
						}
					});
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				} catch (InvocationTargetException e) {
					log.error("failed to publish the list of tables", e);
				}
				// The summaries are assigned after fireTableDataChanged, so listeners reacting to
				// that event still see the previous summaries, or null on the first load.
				meNameSummary = meNames.toArray(new String[meNames.size()]);
				packageNameSummary = packageNames.toArray(new String[packageNames.size()]);
				tableNameSummary = tableNames.toArray(new String[tableNames.size()]);
				if (owner != null) {
					// This runs on the loader thread, not the event thread, and only after the
					// summaries are set. A null connection returns early, so the owner is never
					// called.
					owner.dataLoaded();
				}
			}
		};
		// The load runs on its own thread, so the constructor and refreshData return before any
		// rows exist; until then the model is empty and the summaries are null.
		new Thread(dataLoader, "Load table summary").start();
	}

	/**
	 * Load all data tables in the given SQL connection.
	 * @param progressListener the progress listener.
	 * @param pConnection the SQL connection.
	 * @param startTime start time from which tables are to be loaded. A table is loaded if the loaded interval of a
	 *        table falls within the given start and end time.
	 * @param endTime end time up to which tables are to be loaded.
	 * @param loadedTables the loaded table list.
	 * @param meNames the list to populate with loaded entity names.
	 * @param packageNames the list to populate with loaded package names.
	 * @param tableNames the list to populate with table names.
	 * @throws SQLException on error.
	 */
	private void loadDataTables(final ProgressListener progressListener, final EnhancedConnection pConnection,
			final long startTime, final long endTime, final List<PlaybackTable> loadedTables,
			final Set<String> meNames, final Set<String> packageNames, final Set<String> tableNames)
			throws SQLException {

		progressListener.setProgress(1, "Executing data table summary query...");
		// The datalength values are cast to bigint before summing so that large totals do not
		// overflow an int. If either sum is NULL, the addition is NULL and getLong then reads 0.
		// Both ends of between are inclusive.
		String sql = "select "
				+ PlaybackDataTable.PlaybackDataColumn.DOMAIN_NAME + ", "
				+ PlaybackDataTable.PlaybackDataColumn.ME_NAME + ", "
				+ PlaybackDataTable.PlaybackDataColumn.PACKAGE_NAME + ", "
				+ PlaybackDataTable.PlaybackDataColumn.TABLE_NAME
				+ ", min("
				+ PlaybackDataTable.PlaybackDataColumn.TIMESTAMP
				+ ")"
				+ ", max("
				+ PlaybackDataTable.PlaybackDataColumn.TIMESTAMP
				+ ")"
				+ ", count(*)"
				+ ", sum(cast(datalength(pb_data) as bigint)) + sum(cast(datalength(pb_data_compressed) as bigint))"
				+ " from "
				+ PlaybackDataTable.getName()
				+ " where "
				+ PlaybackDataTable.PlaybackDataColumn.TIMESTAMP
				+ " between '"
				+ TimeUtils.toISO8601String(startTime)
				+ "' and '"
				+ TimeUtils.toISO8601String(endTime)
				+ "'"
				+ " group by "
				+ PlaybackDataTable.PlaybackDataColumn.DOMAIN_NAME
				+ ", "
				+ PlaybackDataTable.PlaybackDataColumn.ME_NAME
				+ ", "
				+ PlaybackDataTable.PlaybackDataColumn.PACKAGE_NAME
				+ ", "
				+ PlaybackDataTable.PlaybackDataColumn.TABLE_NAME;
		Statement statement = pConnection.createStatement();
		ResultSet results = statement.executeQuery(sql);
		progressListener.setProgress(2, "Loading data table summary...");
		while (results.next()) {
			// Result columns are read by position, so this order must match the select list
			// exactly: domain, entity, package, table, min, max, count, size.
			int paramNo = 0;
			String domainName = results.getString(++paramNo);
			String meName = results.getString(++paramNo);
			String packageName = results.getString(++paramNo);
			String tableName = results.getString(++paramNo);
			long earliestTime = results.getTimestamp(++paramNo).getTime();
			long latestTime = results.getTimestamp(++paramNo).getTime();
			int count = results.getInt(++paramNo);
			long dataSize = results.getLong(++paramNo);
			PlaybackTable table = new PlaybackTable(PlaybackDataType.DATA, domainName, meName, packageName, tableName,
					earliestTime, latestTime, count, dataSize);
			loadedTables.add(table);
			meNames.add(meName);
			packageNames.add(packageName);
			tableNames.add(tableName);
		}
		statement.close();
	}

	/**
	 * Load all alarm tables in the given SQL connection.
	 * @param progressListener the progress listener.
	 * @param pConnection the SQL connection.
	 * @param startTime start time from which tables are to be loaded. A table is loaded if the loaded interval of a
	 *        table falls within the given start and end time.
	 * @param endTime end time up to which tables are to be loaded.
	 * @param loadedTables the loaded table list.
	 * @param meNames the list to populate with loaded entity names.
	 * @param packageNames the list to populate with loaded package names.
	 * @param tableNames the list to populate with table names.
	 * @throws SQLException on error.
	 */
	private void loadAlarmTables(final ProgressListener progressListener, final EnhancedConnection pConnection,
			final long startTime, final long endTime, final List<PlaybackTable> loadedTables,
			final Set<String> meNames, final Set<String> packageNames, final Set<String> tableNames)
					throws SQLException {

		progressListener.setProgress(3, "Executing alarm table summary query...");
		String sql = "select "
				+ PlaybackAlarmTable.PlaybackAlarmColumn.DOMAIN_NAME + ", "
				+ PlaybackAlarmTable.PlaybackAlarmColumn.ME_NAME + ", "
				+ PlaybackAlarmTable.PlaybackAlarmColumn.PACKAGE_NAME
				+ ", min("
				+ PlaybackAlarmTable.PlaybackAlarmColumn.TIMESTAMP
				+ ")"
				+ ", max("
				+ PlaybackAlarmTable.PlaybackAlarmColumn.TIMESTAMP
				+ ")"
				+ ", count(*)"
				+ " from "
				+ PlaybackAlarmTable.getName()
				+ " where "
				+ PlaybackAlarmTable.PlaybackAlarmColumn.TIMESTAMP
				+ " between '"
				+ TimeUtils.toISO8601String(startTime)
				+ "' and '"
				+ TimeUtils.toISO8601String(endTime)
				+ "'"
				+ " group by "
				+ PlaybackAlarmTable.PlaybackAlarmColumn.DOMAIN_NAME
				+ ", "
				+ PlaybackAlarmTable.PlaybackAlarmColumn.ME_NAME
				+ ", "
				+ PlaybackAlarmTable.PlaybackAlarmColumn.PACKAGE_NAME;
		Statement statement = pConnection.createStatement();
		ResultSet results = statement.executeQuery(sql);
		progressListener.setProgress(4, "Loading alarm table summary...");
		while (results.next()) {
			int paramNo = 0;
			String domainName = results.getString(++paramNo);
			String meName = results.getString(++paramNo);
			String packageName = results.getString(++paramNo);
			long earliestTime = results.getTimestamp(++paramNo).getTime();
			long latestTime = results.getTimestamp(++paramNo).getTime();
			int count = results.getInt(++paramNo);
			// Alarms produce one row per domain, entity and package, with the fixed table name
			// "_alarm". They have no size query, so the size is 0.
			PlaybackTable table = new PlaybackTable(PlaybackDataType.ALARM, domainName, meName, packageName,
					"_alarm",
					earliestTime, latestTime, count, 0L);
			loadedTables.add(table);
			meNames.add(meName);
			packageNames.add(packageName);
			tableNames.add("_alarm");
		}
		statement.close();
	}

	/**
	 * Load all state tables in the given SQL connection.
	 * @param progressListener the progress listener.
	 * @param pConnection the SQL connection.
	 * @param startTime start time from which tables are to be loaded. A table is loaded if the loaded interval of a
	 *        table falls within the given start and end time.
	 * @param endTime end time up to which tables are to be loaded.
	 * @param loadedTables the loaded table list.
	 * @param meNames the list to populate with loaded entity names.
	 * @param packageNames the list to populate with loaded package names.
	 * @param tableNames the list to populate with table names.
	 * @throws SQLException on error.
	 */
	private void loadStatusTables(final ProgressListener progressListener, final EnhancedConnection pConnection,
			final long startTime, final long endTime, final List<PlaybackTable> loadedTables,
			final Set<String> meNames, final Set<String> packageNames, final Set<String> tableNames)
					throws SQLException {

		progressListener.setProgress(5, "Executing status table summary query...");
		// states within the interval plus, per entity, the latest alarm-clearing state before the interval
		String sql = "select pb_domain_name, pb_me_name, min(pb_timestamp), max(pb_timestamp), count (*) FROM spotlight_playback_states   WHERE pb_timestamp between '"
				+ TimeUtils.toISO8601String(startTime)
				+ "' and '"
				+ TimeUtils.toISO8601String(endTime)
				+ "' or pb_state_id in  "
				+ " (SELECT B.pb_state_id from  "
				+ " (SELECT max(pb_state_id) as pb_state_id, pb_me_name, pb_timestamp FROM spotlight_playback_states "
				+ " WHERE pb_timestamp < '"
				+ TimeUtils.toISO8601String(startTime)
				+ "' and pb_clear_alarms = 1 "
				+ " group by pb_me_name, pb_timestamp) B  "
				+ " INNER JOIN  "
				+ " (SELECT pb_me_name, MAX(pb_timestamp) as pb_timestamp FROM spotlight_playback_states "
				+ " WHERE pb_timestamp < '"
				+ TimeUtils.toISO8601String(startTime)
				+ "' and pb_clear_alarms = 1 GROUP BY pb_me_name) FO  "
				+ " ON FO.pb_me_name = B.pb_me_name and FO.pb_timestamp = B.pb_timestamp)"
				+ " group by pb_domain_name, pb_me_name";
		Statement statement = pConnection.createStatement();
		ResultSet results = statement.executeQuery(sql);
		progressListener.setProgress(6, "Loading status table summary...");
		while (results.next()) {
			int paramNo = 0;
			String domainName = results.getString(++paramNo);
			String meName = results.getString(++paramNo);
			// A state row picked up from before the interval can make the earliest time fall
			// before startTime. For example, a clearing state one hour before the interval starts
			// makes First one hour earlier than the search start.
			long earliestTime = results.getTimestamp(++paramNo).getTime();
			long latestTime = results.getTimestamp(++paramNo).getTime();
			int count = results.getInt(++paramNo);
			// State rows have no package, so the package is null and no name is added to
			// packageNames. All of them share the table name "_state".
			PlaybackTable table = new PlaybackTable(PlaybackDataType.STATE,
					domainName, meName, null,
					"_state",
					earliestTime, latestTime, count, 0L);
			loadedTables.add(table);
			meNames.add(meName);
			tableNames.add("_state");
		}
		statement.close();
	}
}
