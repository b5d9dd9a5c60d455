package com.raldaro.adk.data;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.ADKRuntimeException;
import com.raldaro.adk.data.column.MutableColumnImpl;
import com.raldaro.adk.data.column.PropertiesColumnImpl;
import com.raldaro.adk.data.store.playback.PlaybackDataTable;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CaseInsensitiveLinkedHashMap;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.XMLHelper;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * Class that represents a single row of data within a table
 *
 * @see XMLHelper an important static helper class for XML parsing
 * @see #extractColumns() the workhorse method in this class
 */
public class DataRow {

	private static final Log log = new Log(DataRow.class);

	/**
	 * Used as a sanity check when asserting on the timestamps in the class constructors (about ten years in ms)
	 */
	private static final long PLUS_TEN_YEARS = System.currentTimeMillis() + 315705600000L;

	/**
	 * Used as a sanity check when asserting on the timestamps in the class constructors (about ten years in ms)
	 */
	private static final long MINUS_TEN_YEARS = System.currentTimeMillis() - 315705600000L;

	public static final String XML_DATA_STRING = "<ADK.Data>";

	public static final String END_XML_DATA_STRING = "</ADK.Data>";

	private long timestamp;

	private String monitoredEntityName;

	private String packageName;

	private String tableName;

	private String columnData;

	/**
	 * The extracted columns from the columnData
	 *
	 * @see #extractColumns()
	 */
	private Map<String, Column> columns;

	/**
	 * The key column of the extracted columns
	 *
	 * @see #extractColumns()
	 */
	private Column keyColumn;

	/**
	 * Set once the columns have been extracted and the columnData has been cleared
	 */
	private boolean columnsExtracted = false;

	/**
	 * Creates a data row
	 *
	 * @param timestamp          The timestamp for this data row
	 * @param monitoredEntityName The name used for the ME
	 * @param packageName        The name of the package
	 * @param tableName          The name of the table
	 * @param columnData         The data
	 */
	public DataRow(long timestamp, String monitoredEntityName, String packageName,
				   String tableName, String columnData) {
		// Bounds are fixed once when the class loads, so the window is ten years around load time,
		// not around the call time.
		assert timestamp > MINUS_TEN_YEARS && timestamp < PLUS_TEN_YEARS
				: "timestamp is not within ten years of current time";
		assert monitoredEntityName != null : "customer object name is a required parameter"; //$NON-NLS-1$
		assert packageName != null : "package name is a required parameter"; //$NON-NLS-1$
		assert tableName != null : "table name is a required parameter"; //$NON-NLS-1$

		this.timestamp = timestamp;
		this.monitoredEntityName = monitoredEntityName;
		this.packageName = packageName;
		this.tableName = tableName;
		this.columnData = columnData;
	}

	/**
	 * Creates a data row without any column data
	 *
	 * @param timestamp          The timestamp for this data row
	 * @param monitoredEntityName The name used for the ME
	 * @param packageName        The name of the package
	 * @param tableName          The name of the table
	 */
	public DataRow(long timestamp, String monitoredEntityName, String packageName, String tableName) {
		this(timestamp, monitoredEntityName, packageName, tableName, null);
	}

	/**
	 * Creates a data row, fetching data from the result set
	 *
	 * @param results ResultSet from which to create the row, it is expected to contain the columns
	 *                TIMESTAMP, ME_NAME, PACKAGE_NAME, TABLE_NAME and DATA or DATA_COMPRESSED
	 * @throws java.sql.SQLException Delegated call from ResultSet
	 */
	public DataRow(ResultSet results) throws SQLException, IOException {
		this.timestamp = results.getTimestamp(PlaybackDataTable.PlaybackDataColumn.TIMESTAMP.getColumnName())
				.getTime();
		this.monitoredEntityName = results.getString(PlaybackDataTable.PlaybackDataColumn.ME_NAME.getColumnName());
		this.packageName = results.getString(PlaybackDataTable.PlaybackDataColumn.PACKAGE_NAME.getColumnName());
		this.tableName = results.getString(PlaybackDataTable.PlaybackDataColumn.TABLE_NAME.getColumnName());

		String xmlData = results.getString(PlaybackDataTable.PlaybackDataColumn.DATA.getColumnName());
		// A null or empty DATA column means the payload is read from DATA_COMPRESSED instead.
		if (Strings.isNullOrEmpty(xmlData)) {
			this.columnData = Strings.toString(results.getBinaryStream(
					PlaybackDataTable.PlaybackDataColumn.DATA_COMPRESSED.getColumnName()));
		} else {
			this.columnData = xmlData;
		}

		// Legacy tags are rewritten here, so parsing only ever sees the ADK.Data root.
		if (this.columnData.contains("<ADKMessage>")) {
			convertColumnData();
		}
	}

	/**
	 * Replaces the legacy <code>ADKMessage</code> tags in <code>columnData</code> with <code>ADK.Data</code> tags
	 */
	private void convertColumnData() {
		this.columnData = this.columnData.replace("<ADKMessage>", XML_DATA_STRING)
				.replace("</ADKMessage>", END_XML_DATA_STRING);
	}


	/**
	 * Gets the timestamp for this data row
	 *
	 * @return The timestamp in ms
	 */
	public long getTimestamp() {
		return this.timestamp;
	}

	/**
	 * Gets the ME name for this data row
	 *
	 * @return ME Name
	 */
	public String getMonitoredEntityName() {
		return this.monitoredEntityName;
	}

	/**
	 * Gets the package name for this data row
	 *
	 * @return Package name
	 */
	public String getPackageName() {
		return this.packageName;
	}

	/**
	 * Gets the table name for this data row
	 *
	 * @return Table name
	 */
	public String getTableName() {
		return this.tableName;
	}

	/**
	 * Gets the raw column data as read from persistence or the socket, this data should not be used
	 * directly, use {@link #getColumns()} instead
	 *
	 * @return The raw column information as contained in the stored XML format
	 * @throws IllegalStateException The data row has already had it's columns extracted
	 * @see #getColumns()
	 */
	public String getColumnData() {
		if (this.columnsExtracted) {
			throw new IllegalStateException(
					"Column data was already set to null after extracting the columns");
		}
		return this.columnData;
	}

	/**
	 * Gets the columns for this data row
	 *
	 * @return The columns for this dataset
	 * @see #extractColumns()
	 */
	public synchronized Collection<Column> getColumns() {
		if (this.columns == null) {
			extractColumns();
		}
		return this.columns.values();
	}

	/**
	 * Gets a named column
	 *
	 * @param columnName Name of column to fetch
	 * @return The named column
	 * @see Column#getName()
	 * @see #extractColumns()
	 */
	public synchronized Column getColumnByName(String columnName) {
		if (this.columns == null) {
			extractColumns();
		}
		return this.columns.get(columnName);
	}

	/**
	 * Gets the value of a string column
	 *
	 * @param columnName Name of column to fetch the value of
	 * @return The value of the column as a string
	 */
	public String getStringColumnValue(String columnName) {
		Column c = getColumnByName(columnName);
		// Only the first value is used. A missing or empty column gives "".
		return (c == null || c.size() == 0) ? "" : c.getStringValue(0); //$NON-NLS-1$
	}

	/**
	 * Gets the value of a boolean column
	 *
	 * @param columnName    Name of column to fetch the value of
	 * @param defaultValue  Default value as boolean value
	 * @return The value of the column as a boolean
	 */
	public boolean getBooleanColumnValue(String columnName, boolean defaultValue) {
		Column c = getColumnByName(columnName);
		// Only the first value is read. Text other than "true" gives false, not the default.
		return (c == null || c.size() == 0) ? defaultValue
				: Boolean.parseBoolean(c.getStringValue(0));
	}

	/**
	 * Gets the value of a long column
	 *
	 * @param columnName Name of column to fetch the value of
	 * @return The value of the column as a long
	 */
	public long getLongColumnValue(String columnName) {
		Column c = getColumnByName(columnName);
		// A missing or empty column gives 0. Non-integral text throws NumberFormatException.
		return (c == null || c.size() == 0) ? 0 : Long.parseLong(c.getStringValue(0));
	}

	/**
	 * Gets the key column from the extracted columns
	 *
	 * @return The found key column, or null if one could not be found
	 */
	public synchronized Column getKeyColumn() {
		if (this.columns == null) {
			extractColumns();
		}
		return this.keyColumn;
	}

	/**
	 * Will parse the XML for columns without exception catching
	 *
	 * @throws Exception Generic handler for any type of error that can occur from parsing XML etc.
	 */
	public synchronized void parseColumnXML() throws Exception {
		// Unlike extractColumns(), this lets parse errors escape and leaves columnData and
		// columnsExtracted untouched.
		if (this.columns == null) {
			doExtractColumns();
		}
	}

	/**
	 * Extracts the columns into <code>columns</code> from the <code>columnData</code>, logging any failure
	 */
	private synchronized void extractColumns() {
		try {
			doExtractColumns();
		} catch (Exception exception) {
			log.warn("failed to load columns for dataset: " + this, exception);
		} finally {
			// Runs even when parsing fails. getColumnData() then throws, and columnData is gone,
			// so a failed extraction cannot be retried.
			this.columnsExtracted = true;
			// clear column data once the columns have been extracted
			this.columnData = null;
		}
	}

	private synchronized void doExtractColumns() throws Exception {
		long timeStarted = 0;

		if (log.isDebug()) {
			timeStarted = System.currentTimeMillis();
		}

		// Re-checked so that the columns are never parsed twice.
		if (this.columns != null) {
			// if already extracted then don't re-extract
			return;
		}

		// The map is assigned before parsing starts. If parsing throws, the row keeps an empty or
		// partly filled map, and later calls return it without parsing again.
		this.columns = new CaseInsensitiveLinkedHashMap<Column>(32);

		// With null or empty data the row ends up with an empty map and a null key column.
		if (!Strings.isNullOrEmpty(this.columnData)) {

			Element rootElement = XMLHelper.parse(this.columnData);

			for (Element columnElement : XMLHelper.cast(rootElement.getChildren("c"))) {
				String name = columnElement.getAttributeValue("n");
				assert !Strings.isNullOrEmpty(name) : "column element has no name: " + this; //$NON-NLS-1$
				Column column = createColumn(columnElement);

				// A repeated column name replaces the earlier column. If several columns are
				// flagged as key, the last one becomes keyColumn.
				this.columns.put(name, column);

				if (column.isKeyColumn()) {
					this.keyColumn = column;
				}
			}
		}

		if (log.isDebug()) {
			log.debug(this + ".extractColumns() took " + (System.currentTimeMillis() - timeStarted));
		}
	}

	/**
	 * Create a Column object based on a JDOM column element.
	 *
	 * @param columnElement JDOM column element
	 * @return A column object
	 */
	private Column createColumn(Element columnElement) {
		if (columnElement == null) {
			return null;
		}

		String columnName = columnElement.getAttributeValue("n");
		String columnLabel = this + ":" + columnName;
		String typeNumber = columnElement.getAttributeValue("tn");
		// A missing or non-numeric "tn" falls back to the default data type.
		DataType type = DataType.findByNumber(NumberUtils.parseInt(typeNumber, DataType.getDefault().getNumber()));

		String normalised = columnElement.getAttributeValue("z");
		if (normalised != null && Boolean.parseBoolean(normalised)) {
		}

		// A missing or unparseable "t" gives a column timestamp of -1.
		long colTimestamp = NumberUtils.parseLong(columnElement.getAttributeValue("t"), -1L);

		/*
		 * Do we have a properties object column?
		 */
		if (type == DataType.PROPERTIES && columnName.equals("_arguments")) {
			Map<String, String> arguments = new HashMap<String, String>();
			XMLHelper.extractArgumentsFromColumn(arguments, columnElement);
			return new PropertiesColumnImpl(columnName, this.timestamp, arguments);
		}

		MutableColumnImpl column = new MutableColumnImpl(columnName, type, colTimestamp);

		column.setKeyColumn(Boolean.parseBoolean(columnElement.getAttributeValue("kc")));

		for (Element valueElement : XMLHelper.cast(columnElement.getChildren())) {
			if (valueElement.getName().equals("v")) {
				String value = valueElement.getText();
				/*
				 * Value types and detection.
				 */
				switch (type) {
					case DATE:
						long timestamp = 0;
						// A positive double in exponent form is truncated to a long, for example
						// "1.2345E12" becomes 1234500000000.
						if (value != null && value.indexOf('.') >= 0 && value.indexOf('E') >= 0) {
							// +ve double stored in exponential format
							timestamp = (long) NumberUtils.parseDouble(value, -1);
						} else {
							timestamp = NumberUtils.parseLong(value, -1);
						}

						// -1 marks an unparseable number, so a literal -1 also goes to the ISO
						// 8601 path.
						if (timestamp == -1) {
							try {
								column.addValue(new Long(TimeUtils.fromISO8601String(valueElement.getText())));
							} catch (Exception e) {
								throw new ADKRuntimeException(columnLabel
										+ ": date column has non-timestamp/non-date content: " + value, e);
							}
						} else {
							column.addValue(new Long(timestamp));
						}
						break;
					case DOUBLE:
						// Rejected before parsing so that an empty value reports the column label.
						if (value == null || value.length() == 0) {
							throw new ADKRuntimeException(columnLabel
									+ ": double or float column has non-numeric content: " + value);
						}
						try {
							column.addValue(Double.parseDouble(value));
						} catch (Exception e) {
							throw new ADKRuntimeException(columnLabel
									+ ": double or float column has non-numeric content: " + value);
						}
						break;
					case BOOLEAN:
						// Any text other than a case-insensitive "true", including null, becomes
						// false.
						column.addValue(Boolean.valueOf(value));
						break;
					case LONG:
						Long longValue = null;
						try {
							// A null value also raises NumberFormatException here.
							longValue = Long.valueOf(value);
						} catch (NumberFormatException e) {
							throw new ADKRuntimeException(columnLabel
									+ ": integer or long column has non-integral content: " + value);
						}
						column.addValue(longValue);
						break;
					default:
						column.addValue(value);
				}
			} else if (valueElement.getName().equals("vn")) {
				// Adds a null value so later values keep their positions. Child elements other
				// than "v", "vn" and "h" are ignored.
				column.addValue(null);
			} else if (valueElement.getName().equals("h")) {
				/*
				 * Normalised string references are not supported, so they always fail.
				 */
				try {
					throw new ADKException("Lookup of normalised strings is not implemented yet");
				} catch (ADKException adkException) {
					throw new ADKRuntimeException(columnLabel + ": error retrieving normalised string",
							adkException);
				}
			}
		}
		return column;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// Also used as the label prefix in column errors and in log messages.
		return this.getClass().getSimpleName() + "[" + //$NON-NLS-1$
				this.monitoredEntityName + ":" + //$NON-NLS-1$
				this.packageName + "." + this.tableName + "(" + TimeUtils.toISO8601String(this.timestamp) + ")]"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The columns are extracted first and hashed in place of the raw columnData, which the
		// extraction clears, so the result stays the same when the columns are read later.
		getColumns();
		result = prime * result + this.columns.hashCode();
		result = prime * result
				+ ((this.monitoredEntityName == null) ? 0 : this.monitoredEntityName.hashCode());
		result = prime * result + ((this.keyColumn == null) ? 0 : this.keyColumn.hashCode());
		result = prime * result + ((this.packageName == null) ? 0 : this.packageName.hashCode());
		result = prime * result + ((this.tableName == null) ? 0 : this.tableName.hashCode());
		result = prime * result + (int) (this.timestamp ^ (this.timestamp >>> 32));
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		// Rows are compared by their extracted columns, not by the raw columnData that the
		// extraction clears, so rows compare the same before and after their columns are read.
		DataRow other = (DataRow) obj;
		getColumns();
		other.getColumns();

		if (!this.columns.equals(other.columns)) {
			return false;
		}

		if (this.monitoredEntityName == null) {
			if (other.monitoredEntityName != null) {
				return false;
			}
		} else {
			if (!this.monitoredEntityName.equals(other.monitoredEntityName)) {
				return false;
			}
		}

		if (this.keyColumn == null) {
			if (other.keyColumn != null) {
				return false;
			}
		} else {
			if (!this.keyColumn.equals(other.keyColumn)) {
				return false;
			}
		}

		if (this.packageName == null) {
			if (other.packageName != null) {
				return false;
			}
		} else {
			if (!this.packageName.equals(other.packageName)) {
				return false;
			}
		}

		if (this.tableName == null) {
			if (other.tableName != null) {
				return false;
			}
		} else {
			if (!this.tableName.equals(other.tableName)) {
				return false;
			}
		}

		if (this.timestamp != other.timestamp) {
			return false;
		}

		return true;
	}
}
