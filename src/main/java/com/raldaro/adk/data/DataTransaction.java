/*
 * Carries the output columns of one table for one timestamp, converts them to and from a binary
 * stream, and writes them as one playback row through JDBC. insert builds an XML data set from the
 * columns with DataSetMessageContent, marking the key column, and stores it either as text in
 * pb_data or compressed in pb_data_compressed. Any long string values that the XML replaced with
 * hashes are then written to a separate strings table. store writes the class simple name first
 * and then the same fields, in the same order, that read consumes.
 */
package com.raldaro.adk.data;

import com.raldaro.adk.ADKRuntimeException;
import com.raldaro.adk.data.column.AbstractColumn;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CaseInsensitiveLinkedHashMap;
import com.raldaro.adk.util.io.DataInputter;
import com.raldaro.adk.util.io.DataOutputter;
import com.raldaro.adk.util.log.Log;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Represents a bunch of data received from a table
 * 
 * 
 */
public class DataTransaction extends AbstractTransaction {
    /**
     * Default 1 * 1024 * 1024 * 20 = 20,971,520 characters. It can be overridden with the system
     * property com.raldaro.adk.XMLDataLimit.
     */
    private static final int XML_DATA_SIZE_LIMIT = Integer.getInteger("com.raldaro.adk.XMLDataLimit",
            1 * 1024 * 1024 * 20);

    /**
     * Max length of a string to be written to the pb_data column. Longer strings are written to the pb_data_compressed
     * column
     */
    private static final int MAX_STRING_SIZE_WRITTEN_TO_PB_DATA = 512;

    /**
     * The seven positional parameters are bound in this column order by insert, so adding or
     * reordering a column here means changing the binding sequence there too.
     */
    private static final String INSERT_PLAYBACK_DATA_SQL = "insert into spotlight_playback_data "
            + "(pb_timestamp, pb_me_name, pb_domain_name, pb_package_name, pb_table_name, pb_data, pb_data_compressed) "
            + "values (?, ?, ?, ?, ?, ?, ?)";
    /**
     * Parameters 1, 3 and 4 all take the hash and 2 and 6 the last-used time, with 5 the
     * compressed string; a hash already present only gets its last-used time refreshed, so each
     * distinct string is stored once however many rows refer to it.
     */
    private static final String INSERT_STRING_SQL = "if exists (select 1 from spotlight_playback_strings where pb_hash_key = ?)\n"
            + "   update spotlight_playback_strings set pb_last_used = ? where pb_hash_key = ?\n"
            + "else\n"
            + "insert into spotlight_playback_strings (pb_hash_key, pb_string_compressed, pb_last_used) values (?, ?, ?)\n";
    @SuppressWarnings("hiding")
    private static final Log log = new Log(DataTransaction.class);
    private FixedIdentifier tableId;
    private String keyColumnName;
    /**
     * Keyed by column name in insertion order, which is the order store and insert write the
     * columns.
     */
    private final Map<String, Column> columns = new CaseInsensitiveLinkedHashMap<>(32);

    /**
     * Default constructor used for reading a message.
     */
    public DataTransaction() {
    }

    /**
     * Creates a new data transaction for the table of the given identifier
     * 
     * @param id
     *            the table identifier for this transaction
     * @param time
     *            the transaction time
     */
    public DataTransaction(Identifier id, long time) {
        // Only the table part of the given identifier is kept, as a fixed identifier.
        tableId = id.getTableIdentifier().toFixedIdentifier();
    }

    /**
     * Create a data transaction from a procedure result
     * 
     * @param result
     *            results from procedure execution
     */
    public DataTransaction(ProcedureResult result) {
        setTimestamp(result.getFinishTime());
        tableId = result.getTableIdentifier().toFixedIdentifier();
        // Only the persistent output columns are copied; the transaction timestamp is the
        // procedure's finish time.
        for (Column c : result.getPersistentOutputColumns()) {
            columns.put(c.getName(), c);
        }
        // The key name is matched against column names in insert, so it must be unqualified, which
        // the assertion checks when assertions are enabled.
        keyColumnName = result.getUnqualifiedKeyColumnName();
        assert keyColumnName == null || keyColumnName.indexOf('.') < 0 : "key column name cannot contain a .";
    }

    /**
     * Reachable only through TestAccessor, to build a transaction with every field given directly.
     */
    private DataTransaction(FixedIdentifier pTableId, long pTimestamp, String pDomainName, String pKeyColumnName,
            Column[] pColumns) {
        this.tableId = pTableId;
        setTimestamp(pTimestamp);
        setDomainName(pDomainName);
        this.keyColumnName = pKeyColumnName;
        for (Column c : pColumns) {
            columns.put(c.getName(), c);
        }
    }

    /**
     * @see com.raldaro.adk.data.AbstractTransaction#close()
     */
    @Override
    void close() {
        // Drops the column references so the transaction holds no data after closing.
        columns.clear();
    }

    /**
     * @see com.raldaro.adk.data.AbstractTransaction#read(com.raldaro.adk.util.io.DataInputter)
     */
    @Override
    public void read(DataInputter dataInputStream) throws IOException {
        super.read(dataInputStream);
        // Fields are read in exactly the order store writes them after the superclass fields; the
        // leading class name written by store is not read here, so the caller must consume it
        // first.
        this.tableId = new FixedIdentifier(dataInputStream.readString());
        this.keyColumnName = dataInputStream.readString();
        int columnCount = dataInputStream.readInt();
        for (int col = 0; col < columnCount; col++) {
            Column c = AbstractColumn.readColumn(dataInputStream);
            columns.put(c.getName(), c);
        }
    }

    /**
     * @see com.raldaro.adk.data.AbstractTransaction#store(com.raldaro.adk.util.io.DataOutputter)
     */
    @Override
    public void store(DataOutputter dataOutputter) throws IOException {
        // The simple class name goes first so a reader of the stream can tell which transaction
        // type follows.
        dataOutputter.writeString(getClass().getSimpleName());
        super.store(dataOutputter);
        dataOutputter.writeObjectAsString(tableId);
        dataOutputter.writeString(keyColumnName);
        dataOutputter.writeInt(columns.size());
        for (Column column : columns.values()) {
            column.store(dataOutputter);
        }
    }

    /**
     * @see com.raldaro.adk.data.AbstractTransaction#getInsertSQL()
     */
    @Override
    public String getInsertSQL() {
        return INSERT_PLAYBACK_DATA_SQL;
    }

    /**
     * @see com.raldaro.adk.data.AbstractTransaction#insert(com.raldaro.adk.data.StorableHandler, java.sql.PreparedStatement,
     *      java.lang.String, int)
     */
    @Override
    public <T extends Storable> void insert(StorableHandler<T> storableHandler, PreparedStatement insertStatement,
            String domainName, int databaseMajorVersion) throws SQLException, IOException {
        assert insertStatement != null : "Insert statement cannot be null";
        setDomainName(domainName);
        if (log.isTrace()) {
            log.trace("writing playback data: " + this);
        }
        // A null locale is passed and normalisation is allowed, so long STRING values in
        // normalised columns become hashes collected in columnData.
        DataSetMessageContent columnData = new DataSetMessageContent(null, true);
        for (Column column : columns.values()) {
            // Case-insensitive match; with no key column name every column is written as a non-key
            // column.
            boolean isKey = column.getName().equalsIgnoreCase(keyColumnName);
            columnData.addColumn(column.getName(), column, getTimestamp(), isKey);
        }
        String xmlAsString = "";
        try {
            // Serialisation is bounded by XML_DATA_SIZE_LIMIT; a runtime exception from the
            // bounded conversion is treated as the data being too large, and in both failure cases
            // nothing is inserted and no exception reaches the caller.
            xmlAsString = columnData.getXMLAsString(XML_DATA_SIZE_LIMIT);
        } catch (ADKRuntimeException adkRuntimeException) {
            log.error("Data discarded; XML too large for " + tableId);
            return;
        } catch (IOException ioException) {
            log.error("Creating XML for " + tableId + " failed : " + ioException.getMessage(), ioException);
            return;
        }

        // For a database version 9 and above if String's length >= 512 then store in the pb_data_compressed column
        boolean useDataColumn = databaseMajorVersion <= 8 || xmlAsString.length() < MAX_STRING_SIZE_WRITTEN_TO_PB_DATA;

        // The statement is reused across transactions, so earlier bindings are cleared before
        // binding the seven parameters.
        insertStatement.clearParameters();
        int parameterNumber = 1;
        insertStatement.setTimestamp(parameterNumber++, new Timestamp(getTimestamp()));
        insertStatement.setString(parameterNumber++, tableId.getMonitoredEntityName());
        insertStatement.setString(parameterNumber++, domainName);
        insertStatement.setString(parameterNumber++, tableId.getPackageName());
        insertStatement.setString(parameterNumber++, tableId.getTableName());
        // For example, version 8 with a 10,000-character XML string binds it to pb_data and null
        // to pb_data_compressed; version 9 with 600 characters binds an empty pb_data and a
        // compressed stream; version 9 with 511 characters uses pb_data.
        if (useDataColumn) {
            insertStatement.setString(parameterNumber++, xmlAsString);
            insertStatement.setNull(parameterNumber++, Types.VARBINARY);
        } else {
            insertStatement.setString(parameterNumber++, "");
            insertStatement.setBinaryStream(parameterNumber++, Strings.toCompressedStream(xmlAsString));
        }
        // Allows the insert up to 120 seconds before the driver aborts it.
        insertStatement.setQueryTimeout(120);
        insertStatement.executeUpdate();

        insertStatement.clearParameters();

        // Insert any hashed strings
        Map<String, String> hashedStrings = columnData.getHashedStrings();
        // The map stays null when no value exceeded the normalised length limit, because
        // DataSetMessageContent creates it only on the first hashed value; the strings are written
        // after the data row has been executed.
        if (hashedStrings != null) {
            insertStringData(storableHandler, hashedStrings);
        }
    }

    /**
     * Insert any hashed strings
     * 
     * @param storableHandler
     *            the current storable handler
     * @param hashedStrings
     *            map of hashed strings
     * @throws SQLException
     *             SQL exception
     * @throws IOException
     *             IO Exception writing to database
     */
    private <T extends Storable> void insertStringData(StorableHandler<T> storableHandler,
            Map<String, String> hashedStrings) throws SQLException, IOException {
        // One timestamp is used as the last-used time for every string in this batch.
        Timestamp date = new Timestamp(System.currentTimeMillis());
        for (Map.Entry<String, String> hashEntry : hashedStrings.entrySet()) {
            // A statement for the string SQL is obtained from the handler on each entry and its
            // earlier bindings cleared.
            PreparedStatement insertStringStatement = storableHandler.getPreparedStatement(INSERT_STRING_SQL);
            insertStringStatement.clearParameters();
            String hash = hashEntry.getKey();
            insertStringStatement.setNString(1, hash); // pb_hash_key
            insertStringStatement.setTimestamp(2, date); // pb_last_used
            insertStringStatement.setNString(3, hash); // pb_hash_key
            insertStringStatement.setNString(4, hash); // pb_hash_key
            insertStringStatement.setBinaryStream(5, Strings.toCompressedStream(hashEntry.getValue())); // pb_string_compressed
            insertStringStatement.setTimestamp(6, date); // pb_last_used
            insertStringStatement.setQueryTimeout(120);
            // Either branch of the SQL touches exactly one row, so any other count is treated as a
            // failure and stops the remaining entries.
            final int rowsInserted = insertStringStatement.executeUpdate();
            if (rowsInserted != 1) {
                throw new SQLException("Insert into spotlight_playback_strings failed");
            }
        }
    }

    public FixedIdentifier getTableIdentifier() {
        return tableId;
    }

    public void addColumn(Column col) {
        if (col == null) {
            return;
        }
        if (col.getName() == null) {
            return;
        }
        // Only when no positive timestamp has been set does the column's timestamp become the
        // transaction's; later columns leave it unchanged.
        if (getTimestamp() <= 0) {
            // assume this is the first column... ensure the timestamp is set.
            setTimestamp(col.getTimeStamp());
        }
        // A column with the same name as an existing one replaces it, keeping the map's key
        // position.
        columns.put(col.getName(), col);
    }

    /**
     * Get the names of the columns contained in this transaction
     * 
     * @return columns in this transaction
     */
    public Iterator<String> getColumnNames() {
        if (columns == null) {
            return null;
        }
        return columns.keySet().iterator();
    }

    public Collection<String> getAllColumnNames() {
        if (columns == null) {
            return null;
        }
        return columns.keySet();
    }

    public Collection<Column> getColumns() {
        if (columns == null) {
            return null;
        }
        return columns.values();
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The superclass compares its own fields first; then columns, key column name and table id
        // are compared here.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        DataTransaction other = (DataTransaction) obj;

        if (columns == null) {
            if (other.columns != null) {
                return false;
            }
        } else if (!columns.equals(other.columns)) {
            return false;
        }
        if (keyColumnName == null) {
            if (other.keyColumnName != null) {
                return false;
            }
        } else if (!keyColumnName.equals(other.keyColumnName)) {
            return false;
        }
        if (tableId == null) {
            if (other.tableId != null) {
                return false;
            }
        } else if (!tableId.equals(other.tableId)) {
            return false;
        }

        return true;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Combines the same fields equals compares, so equal transactions get equal hash codes.
        int result = super.hashCode();
        result = 31 * result + (columns == null ? 0 : columns.hashCode());
        result = 31 * result + (keyColumnName == null ? 0 : keyColumnName.hashCode());
        result = 31 * result + (tableId == null ? 0 : tableId.hashCode());

        return result;
    }

    /**
     * @see com.raldaro.adk.data.AbstractTransaction#toString()
     */
    @Override
    public String toString() {
        // Includes the full column map, so the text grows with the data; insert logs it only at
        // trace level.
        return this.getClass().getSimpleName() + "_" + tableId + " : "
                + TimeUtils.toDeveloperDateTimeString(getTimestamp()) + ", " + getDomainName() + ", " + keyColumnName
                + " : " + String.valueOf(columns);
    }

    public TestAccessor getTestAccessor() {
        return new TestAccessor();
    }

    /**
     * An inner class, so setKeyColumnName changes the enclosing transaction directly.
     */
    public class TestAccessor {
        public void setKeyColumnName(String pKeyColumnName) {
            DataTransaction.this.keyColumnName = pKeyColumnName;
        }

        /**
         * Returns a new transaction built from the arguments; the enclosing instance is not used
         * or changed.
         */
        public AbstractTransaction createDataTransaction(FixedIdentifier pTableId, long pTimestamp, String pDomainName,
                String pKeyColumnName, Column[] pColumns) {
            return new DataTransaction(pTableId, pTimestamp, pDomainName, pKeyColumnName, pColumns);
        }
    }
}
