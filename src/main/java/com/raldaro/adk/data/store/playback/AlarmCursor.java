package com.raldaro.adk.data.store.playback;

import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.data.AlarmRow;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/**
 * An {@code AlarmCursor} is an unmodifiable iterator which returns alarms which
 * have been raised on a specific managed entity.  This iterator only scans for alarms
 * between the {@code startTime} and {@code endTime} values.  Both ends of the range
 * are included.
 *
 * @see PlaybackDataTable
 * @see PlaybackConnectionPool
 * @see AlarmRow
 */
public class AlarmCursor extends AbstractCursor<AlarmRow> {
   /**
    * This query is used for the ASCENDING mode. "top 5000" caps the rows.
    * "between" includes both ends, which matches the inclusive end time.
    */
   public final static String ASCENDING_SQL =
       "select top 5000 pb_alarm_id, pb_domain_name, pb_timestamp, pb_package_name, pb_me_name, " +
           " pb_alarm_name, pb_type, pb_key, pb_pretty_key, pb_severity, pb_error_text, pb_error_code, " +
           " pb_snoozed, pb_snoozed_by, pb_snoozed_until, pb_first_raised, pb_last_raised, pb_occurences, " +
           " pb_acknowledged, pb_acknowledged_by, pb_acknowledged_comment, pb_requires_acknowledgement, pb_time_acknowledged, pb_time_condition_cleared " +
           " from spotlight_playback_alarms where pb_domain_name = ? and pb_me_name = ? " +
           "and pb_timestamp between ? and ? order by pb_timestamp";
   /**
    * Newest first, so over a wide range only the latest 5000 alarms come back.
    */
   public final static String DESCENDING_SQL =
       "select top 5000 pb_alarm_id, pb_domain_name, pb_timestamp, pb_package_name, pb_me_name, " +
           " pb_alarm_name, pb_type, pb_key, pb_pretty_key, pb_severity, pb_error_text, pb_error_code, " +
           " pb_snoozed, pb_snoozed_by, pb_snoozed_until, pb_first_raised, pb_last_raised, pb_occurences, " +
           " pb_acknowledged, pb_acknowledged_by, pb_acknowledged_comment, pb_requires_acknowledgement, pb_time_acknowledged, pb_time_condition_cleared " +
           " from spotlight_playback_alarms where pb_domain_name = ? and pb_me_name = ? " +
           "and pb_timestamp between ? and ? order by pb_timestamp desc";
   // Alarms with a given name, in ascending time order.
   private final static String ASCENDING_NAMED_ALARMS_SQL =
       "select pb_alarm_id, pb_domain_name, pb_timestamp, pb_package_name, pb_me_name, " +
           " pb_alarm_name, pb_type, pb_key, pb_pretty_key, pb_severity, pb_error_text, pb_error_code, " +
           " pb_snoozed, pb_snoozed_by, pb_snoozed_until, pb_first_raised, pb_last_raised, pb_occurences, " +
           " pb_acknowledged, pb_acknowledged_by, pb_acknowledged_comment, pb_requires_acknowledgement, pb_time_acknowledged, pb_time_condition_cleared " +
           " from spotlight_playback_alarms where pb_domain_name = ? and pb_me_name = ? " +
           "and pb_alarm_name = ? and pb_timestamp between ? and ? order by pb_timestamp";
   // Get the max time from spotlight_playback_alarms for which an alarm was created
   private final static String MAX_TIMESTAMP_SQL =
       "select max(pb_timestamp) from spotlight_playback_alarms " +
           "where pb_domain_name = ? and pb_me_name = ? and pb_timestamp <= ?";
   /**
    * The subquery finds the newest timestamp at or before the end time. All alarms stamped exactly
    * then are returned. The start time is not used. Its three ? come after the outer two, so
    * setParameters binds the agent ID and ME name twice.
    */
   private final static String LATEST_SQL =
       "select pb_alarm_id, pb_domain_name, pb_timestamp, pb_package_name, pb_me_name, " +
           " pb_alarm_name, pb_type, pb_key, pb_pretty_key, pb_severity, pb_error_text, pb_error_code, " +
           " pb_snoozed, pb_snoozed_by, pb_snoozed_until, pb_first_raised, pb_last_raised, pb_occurences, " +
           " pb_acknowledged, pb_acknowledged_by, pb_acknowledged_comment, pb_requires_acknowledgement, pb_time_acknowledged, pb_time_condition_cleared " +
           " from spotlight_playback_alarms where pb_domain_name = ? and pb_me_name = ? " +
           "and pb_timestamp = (" + MAX_TIMESTAMP_SQL + ")";

   /**
    * No pb_me_name filter, so meName is ignored. This returns the newest 1000 alarms of every
    * managed entity in the domain.
    */
   private final static String LATEST_1000_ALL_MES_SQL =
       "select top 1000 pb_alarm_id, pb_domain_name, pb_timestamp, pb_package_name, pb_me_name, " +
           " pb_alarm_name, pb_type, pb_key, pb_pretty_key, pb_severity, pb_error_text, pb_error_code, " +
           " pb_snoozed, pb_snoozed_by, pb_snoozed_until, pb_first_raised, pb_last_raised, pb_occurences, " +
           " pb_acknowledged, pb_acknowledged_by, pb_acknowledged_comment, pb_requires_acknowledgement, pb_time_acknowledged, pb_time_condition_cleared " +
           " from spotlight_playback_alarms where pb_domain_name = ? and pb_timestamp between ? and ? order by pb_timestamp desc";

   /**
    * Same as DESCENDING_SQL except that only rows with pb_type 1, 2 or 3 are kept.
    */
   public final static String DESCENDING_OUTAGES_SQL =
       "select top 5000 pb_alarm_id, pb_domain_name, pb_timestamp, pb_package_name, pb_me_name, " +
           " pb_alarm_name, pb_type, pb_key, pb_pretty_key, pb_severity, pb_error_text, pb_error_code, " +
           " pb_snoozed, pb_snoozed_by, pb_snoozed_until, pb_first_raised, pb_last_raised, pb_occurences, " +
           " pb_acknowledged, pb_acknowledged_by, pb_acknowledged_comment, pb_requires_acknowledgement, pb_time_acknowledged, pb_time_condition_cleared " +
           " from spotlight_playback_alarms where pb_domain_name = ? and pb_me_name = ? " +
           "and pb_timestamp between ? and ? and pb_type in (1,2,3) " +
           " order by pb_timestamp desc";

   /**
    * Filled once in the static block and only read afterwards. For a mode with no entry, such as
    * DESCENDING_STATE_CHANGE, getSQL() returns null.
    */
   private static final Map<CursorMode, String> sqls = new HashMap<CursorMode, String>();

   static {
      sqls.put(CursorMode.ASCENDING, ASCENDING_SQL);
      sqls.put(CursorMode.ASCENDING_NAMED_ALARMS, ASCENDING_NAMED_ALARMS_SQL);
      sqls.put(CursorMode.DESCENDING, DESCENDING_SQL);
      sqls.put(CursorMode.LATEST, LATEST_SQL);
      sqls.put(CursorMode.LATEST_1000_ALL_MES, LATEST_1000_ALL_MES_SQL);
      sqls.put(CursorMode.DESCENDING_OUTAGES, DESCENDING_OUTAGES_SQL);
   }

   private final ConfigurationStore cfgStore;
   private final String meName;
   private final String alarmName;


   /**
    * Constructs a new alarm cursor with the given parameters.
    */
   public AlarmCursor(ConfigurationStore cfgStore, String agentID,
                      PlaybackConnectionPool connectionPool, String meName, long startTime, long endTime, CursorMode cursorMode, String purpose) {
      super(agentID, connectionPool, startTime, endTime, cursorMode, purpose);
      this.cfgStore = cfgStore;
      this.meName = meName;
      // Only ASCENDING_NAMED_ALARMS binds alarmName, so with this constructor that mode would bind
      // a null name.
      this.alarmName = null;
   }

   /**
    * Constructs a new alarm cursor with the given parameters that can return alarms on the given named
    * alarm. The {@link CursorMode#ASCENDING} cursor mode is not supported.
    *
    * @param alarmName The name of the alarm for which alarms should be returned. This is used only
    *                  for {@link CursorMode#ASCENDING_NAMED_ALARMS} cursor modes.
    */
   public AlarmCursor(ConfigurationStore cfgStore, String agentID, PlaybackConnectionPool connectionPool,
                      String meName, String alarmName, long startTime, long endTime, CursorMode cursorMode, String purpose) {
      super(agentID, connectionPool, startTime, endTime, cursorMode, purpose);
      // Checked only when assertions are enabled.
      assert getCursorMode() != CursorMode.ASCENDING :
          "ASCENDING mode not supported";
      this.cfgStore = cfgStore;
      this.meName = meName;
      this.alarmName = alarmName;
   }

   /**
    * {@inheritDoc}
    */
   public String toString() {
      return getClass().getSimpleName() + "[" + meName + ", " + super.toString() + "]";
   }

   /**
    * Creates a alarm row from the given result set row.
    *
    * @param resultRow The result set from which this alarm is created.
    * @return A new AlarmRow containing the data in the resultRow.
    * @throws SQLException If there was an error selecting data.
    */
   protected AlarmRow createRow(ResultSet resultRow)
       throws SQLException {
      // AlarmRow reads the row the result set is positioned on. The cursor moves it forward only
      // after this returns.
      return new AlarmRow(cfgStore, resultRow);
   }

   protected String getSQL() {
      return sqls.get(getCursorMode());
   }

   /**
    * Sets parameters on the incoming statement according to the cursor mode.  The agent ID is
    * always the first parameter.
    *
    * @param stmt The statement to set parameters on.
    * @throws SQLException If there was an error setting parameters.
    */
   protected void setParameters(PreparedStatement stmt)
       throws SQLException {
      // Each case must set exactly the ? of its SQL, in order. For example LATEST has five: agent,
      // ME, then agent, ME and end time for the subquery.
      switch (getCursorMode()) {
         case ASCENDING:
         case DESCENDING:
            stmt.setString(1, getUniqueAgentID());
            stmt.setString(2, meName);
            stmt.setTimestamp(3, new Timestamp(getStartTime()));
            stmt.setTimestamp(4, new Timestamp(getEndTime()));
            break;

         case ASCENDING_NAMED_ALARMS:
            stmt.setString(1, getUniqueAgentID());
            stmt.setString(2, meName);
            stmt.setString(3, alarmName);
            stmt.setTimestamp(4, new Timestamp(getStartTime()));
            stmt.setTimestamp(5, new Timestamp(getEndTime()));
            break;

         case LATEST:
            stmt.setString(1, getUniqueAgentID());
            stmt.setString(2, meName);
            stmt.setString(3, getUniqueAgentID());
            stmt.setString(4, meName);
            stmt.setTimestamp(5, new Timestamp(getEndTime()));
            break;

         case LATEST_1000_ALL_MES:
            stmt.setString(1, getUniqueAgentID());
            stmt.setTimestamp(2, new Timestamp(getStartTime()));
            stmt.setTimestamp(3, new Timestamp(getEndTime()));
            break;

         case DESCENDING_OUTAGES:
            stmt.setString(1, getUniqueAgentID());
            stmt.setString(2, meName);
            stmt.setTimestamp(3, new Timestamp(getStartTime()));
            stmt.setTimestamp(4, new Timestamp(getEndTime()));
            break;

         default:
            // Reached for DESCENDING_STATE_CHANGE, which has no case here.
            throw new IllegalArgumentException("Unsupported cursor mode: " + getCursorMode());
      }
   }

}
