/*
 * Reads stored playback rows for one specific table, either across a start-to-end time window in
 * ascending or descending timestamp order, or as the rows at the latest timestamp at or before the
 * end time. It extends AbstractCursor and supplies the mode-specific pieces: getSQL picks the
 * query text for the cursor mode, setParameters binds that query's placeholders, and createRow
 * turns each result row into a DataRow. The query chosen by getSQL and the bindings in
 * setParameters must match placeholder for placeholder, so a change to either must change both.
 */
package com.raldaro.adk.data.store.playback;

import com.raldaro.adk.data.DataRow;
import com.raldaro.adk.data.column.Identifier;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class DataCursor extends AbstractCursor<DataRow>
{
    /**
     * Six placeholders, in order: domain, monitored entity, package, table, window start, window
     * end; SQL BETWEEN includes both ends of the window.
     */
    private static final String ASCENDING_SQL = "select pb_id, pb_domain_name, pb_timestamp, pb_me_name, pb_package_name, pb_table_name, " +
        " pb_data, pb_data_compressed " +
        " from " + PlaybackDataTable.getName() +
        " where pb_domain_name = ? and pb_me_name = ? " +
        " and pb_package_name = ? " +
        " and pb_table_name = ? and pb_timestamp between ? and ? " +
        " order by " + PlaybackDataTable.PlaybackDataColumn.TIMESTAMP;

    /**
     * Same filter and placeholders as the ascending query, with the newest rows first.
     */
    private static final String DESCENDING_SQL = "select pb_id, pb_domain_name, pb_timestamp, pb_me_name, pb_package_name, pb_table_name, " +
        " pb_data, pb_data_compressed " +
        " from " + PlaybackDataTable.getName() +
        " where pb_domain_name = ? and pb_me_name = ? " +
        " and pb_package_name = ? " +
        " and pb_table_name = ? and pb_timestamp between ? and ? " +
        " order by " + PlaybackDataTable.PlaybackDataColumn.TIMESTAMP + " desc";

    /**
     * Finds the newest timestamp not later than the bound time for the same four keys; it is used
     * only as the subquery inside LATEST_SQL.
     */
    private static final String MAX_TIMESTAMP_SQL = "select max(pb_timestamp) from " + PlaybackDataTable.getName() +
        " where pb_domain_name = ? and pb_me_name = ? and pb_package_name = ? and pb_table_name = ?" +
        " and pb_timestamp <= ?";

    /**
     * Nine placeholders: four for the outer keys, then the subquery's four keys and upper time
     * bound. If no row exists at or before that bound, max() gives null, the equality never holds
     * and no rows come back.
     */
    private static final String LATEST_SQL = "select pb_id, pb_domain_name, pb_timestamp, pb_me_name, pb_package_name, pb_table_name, " +
        " pb_data, pb_data_compressed " +
        " from " + PlaybackDataTable.getName() +
        " where pb_domain_name = ? and pb_me_name = ? and pb_package_name = ? and pb_table_name = ?" +
        " and pb_timestamp = (" + MAX_TIMESTAMP_SQL + ")";

    /**
     * Filled once in the static block below; a cursor mode with no entry makes getSQL return null.
     */
    private static final Map<CursorMode, String> sqls = new HashMap<CursorMode, String>();

    static
    {
        sqls.put(CursorMode.LATEST, LATEST_SQL);
        sqls.put(CursorMode.ASCENDING, ASCENDING_SQL);
        sqls.put(CursorMode.DESCENDING, DESCENDING_SQL);
    }

    private final Identifier tableID;

    public DataCursor(String agentID, PlaybackConnectionPool connectionPool, Identifier tableID, long startTime,
        long endTime, CursorMode cursorMode, String purpose)
    {
        super(agentID, connectionPool, startTime, endTime, cursorMode, purpose);

        // Only checked when assertions are enabled; a wildcard table ID would otherwise be bound
        // as literal key values.
        assert !tableID.isTableWild() : "tableID must refer to a specific table: " + tableID;
        this.tableID = tableID;
    }

    @Override
    protected void setParameters(PreparedStatement stmt) throws SQLException
    {
        switch (getCursorMode())
        {
            case ASCENDING:
            case DESCENDING:
                // The domain column is matched against the unique agent ID.
                stmt.setString(1, getUniqueAgentID());
                stmt.setString(2, tableID.getMonitoredEntityName());
                stmt.setString(3, tableID.getPackageName());
                stmt.setString(4, tableID.getTableName());
                stmt.setTimestamp(5, new Timestamp(getStartTime()));
                stmt.setTimestamp(6, new Timestamp(getEndTime()));
                break;
            // Positions 1-4 bind the outer keys and 5-8 repeat them for the subquery, so both
            // refer to the same table; 9 is the end time used as the upper bound, and the start
            // time is not used in this mode.
            case LATEST:
                stmt.setString(1, getUniqueAgentID());
                stmt.setString(2, tableID.getMonitoredEntityName());
                stmt.setString(3, tableID.getPackageName());
                stmt.setString(4, tableID.getTableName());
                stmt.setString(5, getUniqueAgentID());
                stmt.setString(6, tableID.getMonitoredEntityName());
                stmt.setString(7, tableID.getPackageName());
                stmt.setString(8, tableID.getTableName());
                stmt.setTimestamp(9, new Timestamp(getEndTime()));
                break;
            default:
                throw new IllegalArgumentException("Unsupported cursor mode: " + getCursorMode());
        }
    }

    @Override
    public DataCursor open() throws SQLException
    {
        // Narrows the return type so callers get a DataCursor back without casting.
        return (DataCursor) super.open();
    }

    @Override
    protected DataRow createRow(ResultSet resultSet) throws SQLException, IOException
    {
        return new DataRow(resultSet);
    }

    @Override
    protected String getSQL()
    {
        // Lookup is by the cursor mode fixed in the constructor, so the text matches the bindings
        // chosen in setParameters.
        return sqls.get(getCursorMode());
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + tableID + ", " + super.toString() + "]";
    }

    /**
     * Gives tests the raw query text without widening the constants' access.
     */
    public static DataCursorTestAccessor getDataTestAccessor()
    {
        return new DataCursorTestAccessor();
    }

    public static class DataCursorTestAccessor
    {
        public String getAscendingSQL()
        {
            return ASCENDING_SQL;
        }

        public String getDescendingSQL()
        {
            return DESCENDING_SQL;
        }

        public String getLatestSQL()
        {
            return LATEST_SQL;
        }
    }
}
