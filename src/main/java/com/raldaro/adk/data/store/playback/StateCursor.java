/*
 * Reads playback state rows for one ME from spotlight_playback_states in one of three descending
 * or latest-only modes. The mode picks the SQL text from a static map, and setParameters binds
 * values in the order that text expects. Rows for the '_agent' ME in the DISABLED state are also
 * returned. Each returned row reports the requested ME name, and the abstract cursor base class
 * turns each row into a StateRow.
 */
package com.raldaro.adk.data.store.playback;

import com.raldaro.adk.data.StateRow;
import com.raldaro.adk.runtime.me.PublishedState;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class StateCursor extends AbstractCursor<StateRow> {
    /**
     * The outer parentheses keep the OR inside this clause, so the domain and time conditions that
     * are ANDed around it still apply to the '_agent' rows.
     */
    private static final String ME_AND_AGENT_ME = "("

            + "    pb_me_name  = ? "

            // if we're searching for a specific ME, we need to always load records for the
            // broken _agent ME because that's the MEs where broken MEs get their state and
            // it must always accompany the other records
            + " or (pb_me_name = '_agent'"
            + "  AND pb_state = " + PublishedState.DISABLED.getValue()
            + "     ))";

    /**
     * The first column is a bind placeholder, not the stored pb_me_name. Each row, including
     * '_agent' rows, therefore comes back labelled with the requested ME, and this is why meName
     * is the first parameter bound in every mode.
     */
    private static final String SELECT_LIST =
            " ? as pb_me_name, "
                    + "pb_severity, "
                    + "pb_state, "
                    + "pb_state_id, "
                    + "pb_timestamp, "
                    + "pb_clear_alarms ";

    /**
     * Returns at most 5000 rows, newest first; pb_state_id desc gives a fixed order among rows
     * that share a timestamp.
     */
    public static final String DESCENDING_SQL =
            "select top 5000"
                    + " " + SELECT_LIST
                    + "from spotlight_playback_states"
                    + " where pb_domain_name = ?"
                    + " and " + ME_AND_AGENT_ME
                    + " and pb_timestamp between ? and ?"
                    + " order by " +
                    "pb_timestamp desc, " +
                    "pb_state_id desc";

    /**
     * Finds the newest timestamp at or before the bound time, using the same domain and ME filter
     * as the outer query.
     */
    private static final String MAX_TIMESTAMP_SQL =
            "select max(pb_timestamp)"
                    + " from spotlight_playback_states"
                    + " where pb_domain_name = ?"
                    + " and " + ME_AND_AGENT_ME
                    + " and pb_timestamp <= ?";

    /**
     * Every row stamped with that maximum timestamp is returned, so several rows can come back. If
     * no row qualifies, max is null and the equality matches nothing.
     */
    public static final String LATEST_SQL =
            "select " + SELECT_LIST
                    + " from spotlight_playback_states"
                    + " where pb_domain_name = ?"
                    + " and " + ME_AND_AGENT_ME
                    + " and pb_timestamp = "
                    + "(" + MAX_TIMESTAMP_SQL + ")";

    private static final String DESCENDING_STATE_CHANGE_SQL =
            "select top 5000"
                    + " " + SELECT_LIST
                    + " from spotlight_playback_states"
                    + " where pb_domain_name = ?"
                    + " and " + ME_AND_AGENT_ME
                    + " and pb_timestamp between ? and ?"
                    + " and pb_clear_alarms = 1"
                    + " order by " +
                    "pb_timestamp desc, " +
                    "pb_state_id desc";

    /**
     * ASCENDING has no entry, so getSQL returns null for that mode.
     */
    private static final Map<CursorMode,String> sqls = new HashMap<CursorMode,String>();
    static {
        sqls.put(CursorMode.DESCENDING_STATE_CHANGE, DESCENDING_STATE_CHANGE_SQL);
        sqls.put(CursorMode.DESCENDING, DESCENDING_SQL);
        sqls.put(CursorMode.LATEST, LATEST_SQL);
    }

    private final String meName;

    /**
     * If you're reading state then use this
     */
    public StateCursor(String agentID,
                       PlaybackConnectionPool connectionPool,
                       String meName,
                       long startTime,
                       long endTime,
                       CursorMode cursorMode,
                       String purpose) {
        super(agentID, connectionPool, startTime, endTime, cursorMode, purpose);
        // The assertion only runs when assertions are enabled; otherwise an ASCENDING cursor fails
        // later in setParameters.
        assert getCursorMode() != CursorMode.ASCENDING : "ASCENDING mode not supported";
        this.meName = meName;
    }

    @Override
    protected StateRow createRow(ResultSet resultRow) throws SQLException {
        return new StateRow(resultRow);
    }

    /**
     * Set the statement parameters.
     * Note that if you add a parameter to the sql you MUST add it here too, in the right order.
     */
    @Override
    protected void setParameters(PreparedStatement stmt) throws SQLException {
        int pos = 1;
        switch (getCursorMode()) {
            // Both descending queries bind five values: the select-list name, the domain, the ME
            // filter, then the start and end of the between range.
            case DESCENDING: // intentional fall-through
            case DESCENDING_STATE_CHANGE:
                stmt.setString(pos++, meName);
                stmt.setString(pos++, getUniqueAgentID());
                stmt.setString(pos++, meName);
                stmt.setTimestamp(pos++, new Timestamp(getStartTime()));
                stmt.setTimestamp(pos++, new Timestamp(getEndTime()));
                break;
            // Binds six values: the select-list name, the outer domain and ME filter, then the
            // subquery's domain, ME filter and upper time bound. No start time is used.
            case LATEST:
                stmt.setString(pos++, meName);
                stmt.setString(pos++, getUniqueAgentID());
                stmt.setString(pos++, meName);
                stmt.setString(pos++, getUniqueAgentID());
                stmt.setString(pos++, meName);
                stmt.setTimestamp(pos++, new Timestamp(getEndTime()));
                break;
             default:
                throw new IllegalArgumentException("Unsupported cursor mode: " + getCursorMode());
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + meName + ", " + super.toString() + "]";
    }

    @Override
    protected String getSQL() {
        return sqls.get(getCursorMode());
    }
}
