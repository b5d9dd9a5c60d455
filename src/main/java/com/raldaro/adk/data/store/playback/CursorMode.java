package com.raldaro.adk.data.store.playback;

/**
 * {@code CursorMode} is an enumerated type which indicates
 * what kind of results should be returned from a query.
 * <p>
 * <table>
 *   <thead><td colspan="3">Fields and Descriptions</td></thead>
 *   <tr><td>ASCENDING</td><td>indicates that the cursor should query results in
 *   ascending time order.</td></tr>
 *   <tr><td>DESCENDING</td><td>indicates that the cursor should query results in
 *   descending time order.</td></tr>
 *   <tr><td>LATEST</td><td>indicates that the cursor should query the results at
 *   the latest time less than or equal to the queried end time.</td></tr>
 *   <tr><td>ASCENDING_NAMED_ALARMS</td><td>This is used only for alarms and indicates
 *   that the cursor should query results only for the given named alarm in ascending
 *   time order.</td></tr>
 *   </table>
 *
 * @see AbstractCursor
 * @see AlarmCursor
 */
public enum CursorMode {
   ASCENDING,
   DESCENDING,
   LATEST,
   ASCENDING_NAMED_ALARMS,
   /**
    * Not in the table above. AlarmCursor has no SQL or parameters for this mode.
    */
   DESCENDING_STATE_CHANGE,
   /**
    * For alarms, the newest 1000 across all managed entities of the domain, newest first.
    */
   LATEST_1000_ALL_MES,
   /**
    * For alarms, descending order limited to pb_type 1, 2 and 3.
    */
   DESCENDING_OUTAGES;
}
