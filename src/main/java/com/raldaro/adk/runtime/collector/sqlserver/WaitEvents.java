/*
 * Reads raw extended-event XML from the target_data column of a child procedure result, turns each
 * event element into a WaitSample, and merges samples that share a key before emitting one row per
 * key. doExecute drives the flow: it runs the raw-wait procedure, builds a database id-to-name map
 * only when the server flag is set and raw rows exist, parses every event, drops wait types found
 * in ignoredWaitSet, and merges durations in a map keyed by WaitSample itself. It then calls
 * addValues on each merged sample that has a positive duration or signal duration. WaitSample's
 * equals and hashCode define the merge key, and parseDate turns event timestamps into epoch
 * milliseconds using a small pool of shared formatters.
 */
package com.raldaro.adk.runtime.collector.sqlserver;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.JavaCollector;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.SharedObjectDispenser;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.XMLHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

/**
 * Collects wait events from the target_data column of the raw wait event data
 */
public class WaitEvents extends CommandExecutor {

    private static final String TARGET_DATA = "target_data";
    private static final String EVENT_NAME = "event";
    /**
     * Upper bound, in characters, on the sql_text kept per sample; longer text is cut to its first
     * 65536 characters.
     */
    private static final int SIZE_64K = 65536;
    /**
     * Multiplier used when WaitSample folds its key fields into a single hash code.
     */
    static final int PRIME = 31;

    /**
     * Pattern for collect_system_time values; parseDate rewrites a literal Z as GMT before
     * parsing, so the Z pattern letter reads it as a time zone.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    /**
     * SimpleDateFormat instances keep mutable state, so parseDate takes one instance from this
     * pool of five and synchronizes on it while parsing.
     */
    private static final SharedObjectDispenser<DateFormat> formatterDispenser =
            new SharedObjectDispenser<DateFormat>(
            new DateFormat[] { new SimpleDateFormat(DATE_FORMAT),
                               new SimpleDateFormat(DATE_FORMAT),
                               new SimpleDateFormat(DATE_FORMAT),
                               new SimpleDateFormat(DATE_FORMAT),
                               new SimpleDateFormat(DATE_FORMAT) });

    /**
     * Wait types whose events are discarded before merging; the check upper-cases the event's
     * wait_type, so entries must be stored in upper case to match.
     */
    private static final Set<String> ignoredWaitSet = new HashSet<String>();
    static {
        //Ignore idle waits
        ignoredWaitSet.add("BROKER_EVENTHANDLER");
        ignoredWaitSet.add("BROKER_RECEIVE_WAITFOR");
        ignoredWaitSet.add("BROKER_TASK_SHUTDOWN");
        ignoredWaitSet.add("BROKER_TASK_STOP");
        ignoredWaitSet.add("BROKER_TO_FLUSH");
        ignoredWaitSet.add("BROKER_TRANSMITTER");
        ignoredWaitSet.add("CHECKPOINT_QUEUE");
        ignoredWaitSet.add("CLR_AUTO_EVENT");
        ignoredWaitSet.add("CLR_MANUAL_EVENT");
        ignoredWaitSet.add("CLR_SEMAPHORE");
        ignoredWaitSet.add("CXPACKET");
        ignoredWaitSet.add("DBMIRROR_EVENTS_QUEUE");
        ignoredWaitSet.add("DBMIRRORING_CMD");
        ignoredWaitSet.add("DIRTY_PAGE_POLL");
        ignoredWaitSet.add("DISPATCHER_QUEUE_SEMAPHORE");
        ignoredWaitSet.add("FT_IFTS_SCHEDULER_IDLE_WAIT");
        ignoredWaitSet.add("HADR_CLUSAPI_CALL");
        ignoredWaitSet.add("HADR_FILESTREAM_IOMGR_IOCOMPLETION");
        ignoredWaitSet.add("HADR_NOTIFICATION_DEQUEUE");
        ignoredWaitSet.add("HADR_TIMER_TASK");
        ignoredWaitSet.add("HADR_WORK_QUEUE");
        ignoredWaitSet.add("KSOURCE_WAKEUP");
        ignoredWaitSet.add("LAZYWRITER_SLEEP");
        ignoredWaitSet.add("LOGMGR_QUEUE");
        ignoredWaitSet.add("OLEDB");
        ignoredWaitSet.add("ONDEMAND_TASK_QUEUE");
        ignoredWaitSet.add("QDS_CLEANUP_STALE_QUERIES_TASK_MAIN_LOOP_SLEEP");
        ignoredWaitSet.add("QDS_PERSIST_TASK_MAIN_LOOP_SLEEP");
        ignoredWaitSet.add("QDS_SHUTDOWN_QUEUE");
        ignoredWaitSet.add("QDS_TASK_SHUTDOWN");
        ignoredWaitSet.add("REQUEST_FOR_DEADLOCK_SEARCH");
        ignoredWaitSet.add("SLEEP_BPOOL_FLUSH");
        ignoredWaitSet.add("SLEEP_TASK");
        ignoredWaitSet.add("SP_SERVER_DIAGNOSTICS_SLEEP");
        ignoredWaitSet.add("SQLTRACE_BUFFER_FLUSH");
        ignoredWaitSet.add("SQLTRACE_FILE_BUFFER");
        ignoredWaitSet.add("SQLTRACE_FILE_READ_IO_COMPLETION");
        ignoredWaitSet.add("SQLTRACE_FILE_WRITE_IO_COMPLETION");
        ignoredWaitSet.add("SQLTRACE_INCREMENTAL_FLUSH_SLEEP");
        ignoredWaitSet.add("SQLTRACE_LOCK");
        ignoredWaitSet.add("SQLTRACE_PENDING_BUFFER_WRITERS");
        ignoredWaitSet.add("SQLTRACE_SHUTDOWN");
        ignoredWaitSet.add("SQLTRACE_WAIT_ENTRIES");
        ignoredWaitSet.add("TERMINATE_LISTENER");
        ignoredWaitSet.add("TOTAL");
        ignoredWaitSet.add("TRACE_EVTNOTIF");
        ignoredWaitSet.add("TRACEWRITE");
        ignoredWaitSet.add("WAITFOR");
        ignoredWaitSet.add("XE_BUFFERMGR_ALLPROCESSED_EVENT");
        ignoredWaitSet.add("XE_BUFFERMGR_FREEBUF_EVENT");
        ignoredWaitSet.add("XE_CALLBACK_LIST");
        ignoredWaitSet.add("XE_DISPATCHER_CONFIG_SESSION_LIST");
        ignoredWaitSet.add("XE_DISPATCHER_JOIN");
        ignoredWaitSet.add("XE_DISPATCHER_WAIT");
        ignoredWaitSet.add("XE_LIVE_TARGET_TVF");
        ignoredWaitSet.add("XE_MODULEMGR_SYNC");
        ignoredWaitSet.add("XE_OLS_LOCK");
        ignoredWaitSet.add("XE_PACKAGE_LOCK_BACKOFF");
        ignoredWaitSet.add("XE_SERVICES_EVENTMANUAL");
        ignoredWaitSet.add("XE_SERVICES_MUTEX");
        ignoredWaitSet.add("XE_SERVICES_RWLOCK");
        ignoredWaitSet.add("XE_SESSION_CREATE_SYNC");
        ignoredWaitSet.add("XE_SESSION_FLUSH");
        ignoredWaitSet.add("XE_SESSION_SYNC");
        ignoredWaitSet.add("XE_STM_CREATE");
        ignoredWaitSet.add("XE_TIMER_EVENT");
        ignoredWaitSet.add("XE_TIMER_MUTEX");
        ignoredWaitSet.add("XE_TIMER_TASK_DONE");
    }

    private static final Log log = new Log(WaitEvents.class);
    /**
     * Set once by the constructor; when true, the database list is fetched and database names are
     * taken from a lookup of database_id in that list.
     */
    private boolean sqlServer2008Or2008R2;

    public WaitEvents(boolean psqlServer2008Or2008R2) {
        sqlServer2008Or2008R2 = psqlServer2008Or2008R2;
    }

    /**
     * Each row of target_data is parsed as XML, every event child of its root becomes a candidate
     * sample, and samples are merged in sampleMap, so the output has one row per distinct key
     * rather than one per event.
     */
    public void doExecute(Command command, Agent agent, long overridingTimeStamp, MonitoredEntity monitoredEntity) throws ADKException {
        // Stays null unless the flag is set and at least one raw row exists; addValues reads it
        // only under the same flag, and with no raw rows no sample reaches addValues.
        Map<Object, Object> dbNameMap = null;
        ProcedureResult WaitEventsRaw = JavaCollector.executeChildProcedure(command, monitoredEntity, "sqlserver_spotlight",
                "WaitEventsRaw", overridingTimeStamp);
        Column targetdatacol = JavaCollector.getColumn(WaitEventsRaw, TARGET_DATA);

        //Get the database list for looking up the DB name
        if (sqlServer2008Or2008R2 && targetdatacol.size() > 0) {
             ProcedureResult sqlDatabaseList = JavaCollector.getOrExecuteChildProcedure(command, monitoredEntity, "sqlserver_spotlight",
                     "SQLDatabaseList", 1800000L);
             Column dbIdColumn = JavaCollector.getColumn(sqlDatabaseList, "dbid");
             Column dbNameColumn = JavaCollector.getColumn(sqlDatabaseList, "dbname");
             dbNameMap = new HashMap<Object, Object>();
             for (int row=0;row<dbIdColumn.size();row++) {
                 // Keys are stored as strings because addValues looks them up with the trimmed
                 // database_id string taken from the event XML.
                 dbNameMap.put(dbIdColumn.getValue(row).toString(), dbNameColumn.getValue(row).toString());
             }
        }

        //We'll save our results in a map.
        //The Waitsample has a hash algorithm that will be used to aggregate waits.
        Map<WaitSample, WaitSample> sampleMap = new HashMap<WaitSample, WaitSample>();
        // Read once, so every event without a parseable collect_system_time shares the same
        // fallback timestamp.
        long now = System.currentTimeMillis();

        //Parse and save the XML data
        for (int row = 0; row<targetdatacol.size(); row++) {
            String xmldata = targetdatacol.getStringValue(row);
            // Characters the XML parser would reject are stripped first; the root element of the
            // result holds the event children.
            Element rootElement = XMLHelper.parse(XMLHelper.stripBadXMLChars(xmldata));

            for (Element columnElement: XMLHelper.cast(rootElement.getChildren("event"))) {
                String wait_type = null;
                long duration = 0;
                long signal_duration = 0;
                String sql_text = null;
                String username = null;
                Long session_id = null;
                String query_plan_hash = null;
                String query_hash = null;
                String plan_handle = null;
                String database_id = null;
                String database_name = null;
                String client_hostname = null;
                String client_app_name = null;
                long timestamp = now; //If it's not parseable, use the "now" time

                for (Element item: XMLHelper.cast(columnElement.getChildren())) {
                    // Only data and action children carry named fields; any other child element is
                    // skipped.
                    if (!(item.getName().equals("data") || item.getName().equals("action"))) {
                        continue;
                    }

                    // Names not matched by the switch below are ignored, so a new event field has
                    // no effect until a case is added for it.
                    String name = item.getAttributeValue("name").toString();
                    String value = item.getChild("value").getValue();

                    //Prefer the child tag <text> over value when it has content.
                    if (item.getChild("text") != null && item.getChild("text").getValue().trim().length() > 0) {
                        value = item.getChild("text").getValue();
                    }

                    switch (name) {
                    case "wait_type":
                        wait_type = value;
                        break;
                    case "duration":
                        // An unparseable number falls back to 0, which adds nothing when samples
                        // are merged.
                        duration = NumberUtils.parseLong(value, 0L);
                        break;
                    case "signal_duration":
                        signal_duration = NumberUtils.parseLong(value, 0L);
                        break;
                    case "sql_text":
                        // Example: a 70000-character statement is stored as its first 65536
                        // characters, and that truncated text becomes the identifier when neither
                        // the plan handle nor the plan hash is used.
                        if (value.length() > SIZE_64K) {
                            sql_text = value.substring(0, SIZE_64K);
                        } else {
                            sql_text = value;
                        }
                        break;
                    case "username":
                        username = value;
                        break;
                    case "session_id":
                        // Not part of the merge key, so a merged sample keeps the session_id of
                        // the first event seen with that key.
                        session_id = NumberUtils.parseLongObject(value, 0L);
                        break;
                    case "query_plan_hash":
                        query_plan_hash = value;
                        break;
                    case "query_hash":
                        query_hash = value;
                        break;
                    case "plan_handle":
                        plan_handle = WorkloadAnalysis.extractPlanHandle(value);
                        break;
                    case "database_id":
                        database_id = value;
                        break;
                    case "database_name":
                        database_name = value;
                        break;
                    case "client_hostname":
                        client_hostname = value;
                        break;
                    case "client_app_name":
                        client_app_name = value;
                        break;
                    case "collect_system_time":
                        // On a parse failure the error is logged and timestamp keeps the now
                        // value; the continue only moves on to the next item.
                        try {
                            timestamp = parseDate(value);
                        }
                        catch (Exception exception) {
                             log.error("WaitEvents - unable to parse date " + value);
                             continue;
                        }
                        break;
                    } //switch
                } //for item

                // Matching is on the upper-cased wait type, so an ignored wait also matches when
                // it is written in lower case.
                if (!ignoredWaitSet.contains(wait_type.toUpperCase())) {
                    if (Strings.isNullOrEmpty(sql_text)) {
                        // Set before the sample is built, so events that lack SQL text and also
                        // lack a usable plan handle and plan hash all share this placeholder as
                        // their identifier and merge together.
                        sql_text = "<No SQL statement>";
                    }

                    WaitSample waitSample = new WaitSample(wait_type, duration, signal_duration,
                            sql_text, username, session_id, query_plan_hash, query_hash, plan_handle,
                            database_id, database_name, client_hostname, client_app_name, timestamp);

                    // The lookup uses only the key fields in equals and hashCode; durations and
                    // timestamp play no part in the match.
                    WaitSample existingWaitSample = sampleMap.get(waitSample);

                    if (existingWaitSample == null) {
                        sampleMap.put(waitSample, waitSample);
                    }
                    else {
                        // Example: two events with the same key and durations 10 and 5 leave one
                        // sample with duration 15 and the earlier of the two timestamps; the newly
                        // built sample is discarded.
                        existingWaitSample.addWaits(duration, signal_duration, timestamp);
                    }
                }
            } //for event
        } //for row

        //Send all data to the target container
        for (WaitSample waitSample: sampleMap.values()) {
            // A sample whose summed duration and signal_duration are both zero or less produces no
            // row.
            if (waitSample.isDataPresent()) {
                waitSample.addValues(dbNameMap);
            }
        }
    }

    /**
     * One merged wait row, keyed on client_app_name, client_hostname, database_id, identifier,
     * username and wait_type. Fields outside the key keep the values of the first event seen with
     * that key. It is an inner (non-static) class, so addValues can read the server flag and call
     * the executor's addValue.
     */
    class WaitSample {
        private String wait_type = null;
        private long duration;
        private long signal_duration;
        private String sql_text = null;
        private String username = null;
        private Long session_id = null;
        private String query_plan_hash = null;
        private String query_hash = null;
        private String plan_handle = null;
        private String database_id = null;
        private String database_name = null;
        private String client_hostname = null;
        private String client_app_name = null;
        private long timestamp;
        /**
         * Holds the value of whichever of plan_handle, sql_text or query_plan_hash the constructor
         * picked; identifierColumn records the name of that field.
         */
        private String identifier;
        private String identifierColumn;

        /**
         * Computed once from the key fields, which are not reassigned after construction, so it
         * stays consistent with equals while the sample sits in a HashMap.
         */
        private int hashCode;

        public WaitSample(String wait_type, long duration, long signal_duration, String sql_text, String username,
                Long session_id, String query_plan_hash, String query_hash, String plan_handle, String database_id,
                String database_name, String client_hostname, String client_app_name, long timestamp) {
            this.wait_type = wait_type;
            this.duration = duration;
            this.signal_duration = signal_duration;
            this.sql_text = sql_text;
            this.username = username;
            this.session_id = session_id;
            this.query_plan_hash = query_plan_hash;
            this.query_hash = query_hash;
            this.plan_handle = plan_handle;
            this.database_id = database_id;
            this.database_name = database_name;
            this.client_hostname = client_hostname;
            this.client_app_name = client_app_name;
            this.timestamp = timestamp;

            // Identifier precedence: a plan_handle that is set and differs from this fixed string
            // wins. Otherwise sql_text is used when query_plan_hash is null, else query_plan_hash.
            // Example: a null plan_handle with query_plan_hash set gives identifierColumn
            // query_plan_hash.
            if (plan_handle != null && !plan_handle.equals("000000000000000000000000000000000000000000000000")) {
                identifier = plan_handle;
                identifierColumn = "plan_handle";
            }
            else if (query_plan_hash == null) {
                identifier = sql_text;
                identifierColumn = "sql_text";
            }
            else {
                identifier = query_plan_hash;
                identifierColumn = "query_plan_hash";
            }
            // Uses the same fields as equals and counts a null as zero, so equal samples always
            // get equal hash codes.
            hashCode = (client_app_name == null ? 0 : client_app_name.hashCode());
            hashCode = PRIME * hashCode + (client_hostname == null ? 0 : client_hostname.hashCode());
            hashCode = PRIME * hashCode + (database_id == null ? 0 : database_id.hashCode());
            hashCode = PRIME * hashCode + (identifier == null ? 0 : identifier.hashCode());
            hashCode = PRIME * hashCode + (username == null ? 0 : username.hashCode());
            hashCode = PRIME * hashCode + (wait_type == null ? 0 : wait_type.hashCode());
        }

        /**
         * Called for each later event that matches this sample's key; it sums both durations and
         * keeps the earliest timestamp, so time_stamp reports the first occurrence in the batch.
         */
        public void addWaits(long duration, long signal_duration, long pTimestamp) {
            this.duration += duration;
            this.signal_duration += signal_duration;
            if (pTimestamp < timestamp) {
                 timestamp = pTimestamp;
            }
        }

        public boolean isDataPresent() {
            return duration > 0 || signal_duration > 0;
        }

        /**
         * Emits one row of column values through the enclosing executor. database_name is
         * overwritten only when the flag is set and the trimmed database_id is found in the map;
         * otherwise the name from the event stays.
         */
        public void addValues(Map<Object, Object> dbNameMap) throws ADKException {
            //Replace the database name by the one looked up from the DB id
            if (sqlServer2008Or2008R2 && database_id != null) {
                Object name = dbNameMap.get(database_id.trim());
                if (name != null) {
                    database_name = name.toString();
                }
            }
            addValue("client_app_name", client_app_name);
            addValue("client_hostname", client_hostname);
            addValue("database_name", database_name);
            addValue("duration", new Long(duration));
            addValue("plan_handle", plan_handle);
            addValue("query_hash", query_hash);
            addValue("query_plan_hash", query_plan_hash);
            addValue("session_id", session_id);
            addValue("signal_duration", new Long(signal_duration));
            addValue("sql_text", sql_text);
            addValue("time_stamp", new Long(timestamp));
            addValue("username", username);
            addValue("wait_type", wait_type);
            // This column carries the name of the chosen field (plan_handle, sql_text or
            // query_plan_hash), not the identifier value itself.
            addValue("identifier", identifierColumn);
        }

        @Override
        public int hashCode() {
            return hashCode;
        }

        /**
         * Compares exactly the six key fields used by hashCode and treats two nulls as equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof WaitSample)) {
                return false;
            }
            WaitSample other = (WaitSample) obj;
            if (client_app_name == null) {
                if (other.client_app_name != null) {
                    return false;
                }
            } else if (!client_app_name.equals(other.client_app_name)) {
                return false;
            }
            if (client_hostname == null) {
                if (other.client_hostname != null) {
                    return false;
                }
            } else if (!client_hostname.equals(other.client_hostname)) {
                return false;
            }
            if (database_id == null) {
                if (other.database_id != null) {
                    return false;
                }
            } else if (!database_id.equals(other.database_id)) {
                return false;
            }
            if (identifier == null) {
                if (other.identifier != null) {
                    return false;
                }
            } else if (!identifier.equals(other.identifier)) {
                return false;
            }
            if (username == null) {
                if (other.username != null) {
                    return false;
                }
            } else if (!username.equals(other.username)) {
                return false;
            }
            if (wait_type == null) {
                if (other.wait_type != null) {
                    return false;
                }
            } else if (!wait_type.equals(other.wait_type)) {
                return false;
            }
            return true;
        }

        @Override public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("WaitSample(");
            sb.append(",DB=");
            sb.append(database_id == null ? "" : database_id);
            sb.append(",User=");
            sb.append(username == null ? "" : username);
            sb.append(",Host=");
            sb.append(client_hostname == null ? "" : client_hostname);
            sb.append(",Wait=");
            sb.append(wait_type == null ? "" : wait_type);
            sb.append(",SQL=");
            // The SQL text is shortened to its first 25 characters.
            sb.append(sql_text.length() < 25 ? sql_text : sql_text.substring(0, 25));
            sb.append(")");
            return sb.toString();
        }
    }

    /**
     * Convert SQL date to time stamp
     * @param value - SQL date
     * @return - time stamp
     * @throws ParseException - parsing error
     */
    public static long parseDate(String value) throws ParseException {
        // Borrowing a formatter from the pool and locking that instance keeps two threads from
        // parsing with the same SimpleDateFormat at once.
        DateFormat formatter = formatterDispenser.get();
        synchronized(formatter) {
            // replace acts on every Z in the string; the epoch milliseconds of the parsed date
            // become the sample timestamp.
            return formatter.parse(value.replace("Z", "GMT")).getTime();
        }
    }
}
