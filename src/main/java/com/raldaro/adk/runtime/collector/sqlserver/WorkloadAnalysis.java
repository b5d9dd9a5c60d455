/*
 * Turns captured extended-event XML into aggregated workload rows. doExecute runs the collect
 * procedure and parses each target_data value into event elements, reading their data and action
 * children into one WorkloadSample per event that has statement text. Samples that match on
 * application, host, database name, identifier, type and user are merged in a map, adding up their
 * counters. Once every row has been parsed, each merged sample writes one result row, with the
 * database-id-to-name map used only in SQL Server 2008 mode.
 */
package com.raldaro.adk.runtime.collector.sqlserver;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.JavaCollector;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.procedure.ProcedureException;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.TimeUnits;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.XMLHelper;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class WorkloadAnalysis extends CommandExecutor {
	private static final String TARGET_DATA = "target_data";
	private static final String EVENT_NAME = "event";
	private static final int SIZE_64K = 64 * 1024;
    static final int PRIME = 31;

	private static final Log log = new Log(WorkloadAnalysis.class);
	
	/**
	 * Set once by the constructor and read both here and by WorkloadSample: it chooses the
	 * duration scale, whether reads is reported directly or as logical plus physical, and whether
	 * database ids are turned into names.
	 */
	private boolean sqlServer2008Or2008R2;		// flag SQL Server 2008 data, in which case use reads instead of log+phys
	
	public WorkloadAnalysis(boolean pSqlServer2008Or2008R2) {
	    sqlServer2008Or2008R2 = pSqlServer2008Or2008R2;
	}
	
	@Override
	public void doExecute(Command command, Agent pAgent, 
			long overridingTimeStamp, MonitoredEntity monitoredEntity) throws ProcedureException, ADKException {
		// Stays null unless the 2008 flag is set and there is target data; addValuesToResult only
		// reads it under the same flag, and with no target data there are no samples to read it.
		Map<Object, Object> dbNameMap = null;

		// get the source for the workload statements
		ProcedureResult workloadAnalysisCollect = monitoredEntity.executeProcedure(
				command, "WorkloadAnalysisCollect", overridingTimeStamp);
		
		Column targetdatacol = JavaCollector.getColumn(workloadAnalysisCollect, TARGET_DATA);
		
        if (sqlServer2008Or2008R2 && targetdatacol.size() > 0) {
            ProcedureResult sqlDatabaseList = JavaCollector.getOrExecuteChildProcedure(
                    command, monitoredEntity, "sqlserver_spotlight", "SQLDatabaseList", 1800000L);
            // Keys are stored through toString, and addValuesToResult looks them up with a trimmed
            // database_id string, so both sides must match as text.
            Column dbIdColumn = JavaCollector.getColumn(sqlDatabaseList, "dbid");
            Column dbNameColumn = JavaCollector.getColumn(sqlDatabaseList, "dbname");
            dbNameMap = new HashMap<Object, Object>();
            for (int row = 0; row < dbIdColumn.size(); row++) {
                dbNameMap.put(dbIdColumn.getValue(row).toString(), dbNameColumn.getValue(row).toString());
            }
        }

		// Keyed by the sample itself, so get with a new sample returns the first equal sample,
		// into which later matching events are merged.
		Map<WorkloadSample, WorkloadSample> sampleMap = new HashMap<WorkloadSample, WorkloadSample>();
		// Taken once, so every event without a usable timestamp gets the same time, and the
		// two-day age check uses one reference point for the whole run.
		long now = System.currentTimeMillis();
    	for (int row=0; row < targetdatacol.size(); row++) {
    	    String xmldata = targetdatacol.getStringValue(row);
    	    Element rootElement = XMLHelper.parse(XMLHelper.stripBadXMLChars(xmldata));
    	    for (Element eventElement : XMLHelper.cast(rootElement.getChildren(EVENT_NAME))) {
        		long duration=0, cpu_time = 0;
        		String sql_text = null;
        		String username = null;
        		long session_id = 0;
        		String query_plan_hash = null;
        		String query_hash = null;
        		String plan_handle = null;
        		String database_id = null;
        		String database_name = null, client_hostname = null, client_app_name = null;
        		// The read counters start at -1 and keep that value when the event reports none;
        		// in non-2008 mode reads is later emitted as logical_reads plus physical_reads.
        		long timestamp = now, reads=-1, logical_reads=-1, physical_reads=-1, writes=0;
        		long row_count=0;
        		
        		String type = eventElement.getAttributeValue("name");
        		String timeString = eventElement.getAttributeValue("timestamp");
        		if (timeString != null) {
        		    try {
                        timestamp = WaitEvents.parseDate(timeString);
                        // An event stamped three days ago fails this check and is stamped with
                        // now; if parsing throws, timestamp also stays at now.
                        if (timestamp < now - TimeUnits.days(2)) {
                            // sanity check - timestamps older than two days are replaced by the current time
                            timestamp = now;
                        }
        		    } catch (Exception e) {
                        log.error("WorkloadAnalysis - unable to parse date " + timeString);
        		    }
        		}
        		// Only data and action children are read. Each must carry a name attribute and a
        		// value child, otherwise the call throws and the whole execution ends.
        		for (Element childElement : XMLHelper.cast(eventElement.getChildren())) {
        		    if (childElement.getName().equals("data") || childElement.getName().equals("action")) {
            		    String name = childElement.getAttributeValue("name").toString();
            		    String value = childElement.getChild("value").getValue();
            		    // A non-blank text child takes priority over the value child as the
            		    // field's value.
            		    if (childElement.getChild("text") != null && childElement.getChild("text").getValue().trim().length() > 0) {
            		        value = childElement.getChild("text").getValue();
            		    }
            		    switch (name) {
            		    // cpu_time is divided by 1000 while cpu is taken as is; whichever appears
            		    // last wins, and a warning is logged when the second one arrives after a
            		    // non-zero first.
            		    case "cpu_time":
                            if (cpu_time != 0) 
                                log.warn("cpu_time and cpu both non-zero");
            		        cpu_time = NumberUtils.parseLong(value, 0) / 1000;
            		        break;
            		    case "cpu":
                            if (cpu_time != 0) 
                                log.warn("cpu_time and cpu both non-zero");
            		        cpu_time = NumberUtils.parseLong(value, 0);
            		        break;
            		    case "duration":
            		        // In 2008 mode the value is kept as reported; otherwise it is divided
            		        // by 1000, so 2500000 becomes 2500.
            		        if (sqlServer2008Or2008R2) {
            		            duration = NumberUtils.parseLong(value, 0);
            		        } else {
            		            duration = NumberUtils.parseLong(value, 0) / 1000;
            		        }
            		        break;
            		    case "sql_text":
            		    // Both names fill sql_text, and the later child overwrites the earlier
            		    // one.
            		    case "batch_text":
            		        sql_text = value;
            		        break;
            		    case "username":
            		        username = value;
            		        break;
            		    case "session_id":
            		        session_id = NumberUtils.parseLong(value, 0);
            		        break;
            		    case "query_plan_hash":
                            query_plan_hash = value;
            		        break;
            		    case "query_hash":
            		        query_hash = value;
            		        break;
            		    case "plan_handle":
            		        // Stores the bare handle with quotes and any 0x prefix removed, so
            		        // handles compare as plain text in the sample key.
            		        plan_handle = extractPlanHandle(value);
            		        break;
            		    case "source_database_id":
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
            		    // The event's timestamp attribute is read before the children, so this
            		    // value replaces it and skips the two-day check; a parse failure leaves
            		    // the earlier timestamp in place.
            		    case "collect_system_time":
            		        try {
                                timestamp = WaitEvents.parseDate(value);
            		        } catch (Exception e) {
                                log.error("WorkloadAnalysis - unable to parse date " + value);
            		        }
            		        break;
            		    case "reads":
            		        reads = NumberUtils.parseLong(value, 0);
            		        break;
            		    case "logical_reads":
            		        logical_reads = NumberUtils.parseLong(value, 0);
            		        break;
            		    case "physical_reads":
            		        physical_reads = NumberUtils.parseLong(value, 0);
            		        break;
            		    case "writes":
            		        writes = NumberUtils.parseLong(value, 0);
            		        break;
            		    case "row_count":
            		        row_count = NumberUtils.parseLong(value, 0);
            		        break;
            		    }
        		    }
        		}
        		
        		// Events without statement text produce no sample at all.
        		if (sql_text != null) {
        		    // The text is cut to 65536 characters before the sample is built, so when
        		    // sql_text is the identifier, two statements that share their first 65536
        		    // characters fall into one sample.
        		    if (sql_text.length() > SIZE_64K) {
        		        sql_text = sql_text.substring(0, SIZE_64K);
        		    }
                    WorkloadSample sample = new WorkloadSample(client_app_name, client_hostname, cpu_time, database_id, database_name, duration, 
                            logical_reads, physical_reads, plan_handle, query_hash, query_plan_hash, reads, row_count, session_id, 
                            sql_text, timestamp, type, username, writes);
                    WorkloadSample existingSample = sampleMap.get(sample);
                    if (existingSample == null) {
                        sampleMap.put(sample, sample);
                    } else {
                        // Only the counters and count change; the stored sample keeps the
                        // session_id, timestamp and text fields of the first event it was built
                        // from.
                        existingSample.accumulateWorkload(cpu_time, duration, logical_reads, physical_reads, reads, row_count, writes);
                    }
        		}
    	    }
    	}
    	
        for (WorkloadSample sample : sampleMap.values()) {
            sample.addValuesToResult(dbNameMap);
        }
	}

    /**
     * An inner class, so it reads the outer sqlServer2008Or2008R2 flag and writes through the
     * enclosing executor's addValue helpers.
     */
    class WorkloadSample {
        private String client_app_name;
        private String client_hostname;
        private String database_name;
        private long duration;
        private long logical_reads;
        private long physical_reads;
        private String plan_handle;
        private String query_hash;
        private String query_plan_hash;
        private long reads;
        private long row_count;
        private long session_id;
        private String sql_text;
        private long timestamp;
        private String type;
        private String username;
        private long writes;
        
        /**
         * Computed once in the constructor over the same fields equals compares. addValuesToResult
         * may change database_name, so it must run only after all map lookups are done.
         */
        private int hashCode;
        private String database_id;
        private long cpu_time;
        /**
         * Starts at 1 for the event that created the sample; each merge adds one.
         */
        private long count = 1;
        private String identifier;
        private String identifierColumn;
        
        public WorkloadSample(String client_app_name, String client_hostname, long cpu_time, String database_id, String database_name, long duration, long logical_reads, long physical_reads, String plan_handle,
                String query_hash, String query_plan_hash, long reads, long row_count, long session_id, String sql_text, long timestamp, String type, String username, long writes) {
            super();
            this.client_app_name = client_app_name;
            this.client_hostname = client_hostname;
            this.cpu_time = cpu_time;
            this.database_id = database_id;
            this.database_name = database_name;
            this.duration = duration;
            this.logical_reads = logical_reads;
            this.physical_reads = physical_reads;
            this.plan_handle = plan_handle;
            this.query_hash = query_hash;
            this.query_plan_hash = query_plan_hash;
            this.reads = reads;
            this.row_count = row_count;
            this.session_id = session_id;
            this.sql_text = sql_text;
            this.timestamp = timestamp;
            this.type = type;
            this.username = username;
            this.writes = writes;
            
            // Identifier priority: a plan handle that is non-null and differs from this fixed
            // string comes first, then sql_text when there is no query_plan_hash, and otherwise
            // query_plan_hash.
            if (plan_handle != null && !plan_handle.equals("000000000000000000000000000000000000000000000000")) {
                identifier = plan_handle;
                identifierColumn = "plan_handle";
            } else if (query_plan_hash == null) {
                identifier = sql_text;
                identifierColumn = "sql_text";
            } else {
                identifier = query_plan_hash;
                identifierColumn = "query_plan_hash";
            }
            
            // Combines client_app_name, client_hostname, database_name, identifier, type and
            // username, in that order, with null counting as 0. session_id, timestamp and
            // database_id are not part of the key.
            hashCode = (client_app_name == null) ? 0 : client_app_name.hashCode();
            hashCode = PRIME * hashCode + ((client_hostname == null) ? 0 : client_hostname.hashCode());
            hashCode = PRIME * hashCode + ((database_name == null) ? 0 : database_name.hashCode());
            hashCode = PRIME * hashCode + ((identifier == null) ? 0 : identifier.hashCode());
            hashCode = PRIME * hashCode + ((type == null) ? 0 : type.hashCode());
            hashCode = PRIME * hashCode + ((username == null) ? 0 : username.hashCode());
        }

        public void addValuesToResult(Map<Object, Object> dbNameMap) throws ADKException {
            // With the 2008 flag set, a database_id found in the map replaces any database_name
            // the event reported; an id not found leaves it unchanged.
            if (sqlServer2008Or2008R2 && database_id != null) {
                Object name = dbNameMap.get(database_id.trim());
                if (name != null) {
                    database_name = name.toString();
                }
            }
            
            addValue("client_app_name", client_app_name);
            addValue("client_hostname", client_hostname);
            addLongValue("count", count);
            addLongValue("cpu_time", cpu_time);
            addValue("database_name", database_name);
            addLongValue("duration", duration);
            addValue("plan_handle", plan_handle);
            addValue("query_hash", query_hash);
            addValue("query_plan_hash", query_plan_hash);
            addLongValue("row_count", row_count);
            addLongValue("session_id", session_id);
            addValue("sql_text", sql_text);
            addValue("time_stamp", new Long(timestamp));
            addValue("type", type);
            addValue("username", username);
            // Writes the name of the column used as the identifier, such as plan_handle, not the
            // identifier value.
            addValue("identifier", identifierColumn);
            addLongValue("writes", writes);
            // In 2008 mode reads is written directly and the two split counters are written as
            // null. Otherwise reads is their sum, so logical 40 and physical 2 give reads 42.
            if (sqlServer2008Or2008R2) {
                addLongValue("reads", reads);
                
                // from SQL Server 2008, logical_reads and physical_reads don't apply
                addNullValue("logical_reads");
                addNullValue("physical_reads");
            } else {
                addLongValue("reads", logical_reads + physical_reads);
                addLongValue("logical_reads", logical_reads);
                addLongValue("physical_reads", physical_reads);
            }
        }
        
        /**
         * Adds one event's counters into this sample. With several events merged, a counter left
         * at -1 adds -1 per event.
         */
        public void accumulateWorkload(long cpu_time, long duration, long logical_reads, long physical_reads, long reads, long row_count,
                long writes) {
            this.cpu_time += cpu_time;
            this.duration += duration;
            this.logical_reads += logical_reads;
            this.physical_reads += physical_reads;
            this.reads += reads;
            this.row_count += row_count;
            this.writes += writes;
            this.count++;
        }

        @Override
        public int hashCode() {
            return hashCode;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            WorkloadSample other = (WorkloadSample)obj;
            if (identifier == null) {
                if (other.identifier != null)
                    return false;
            } else if (!identifier.equals(other.identifier))
                return false;
            if (client_app_name == null) {
                if (other.client_app_name != null)
                    return false;
            } else if (!client_app_name.equals(other.client_app_name))
                return false;
            if (client_hostname == null) {
                if (other.client_hostname != null)
                    return false;
            } else if (!client_hostname.equals(other.client_hostname))
                return false;
            if (database_name == null) {
                if (other.database_name != null)
                    return false;
            } else if (!database_name.equals(other.database_name))
                return false;
            if (type == null) {
                if (other.type != null)
                    return false;
            } else if (!type.equals(other.type))
                return false;
            if (username == null) {
                if (other.username != null)
                    return false;
            } else if (!username.equals(other.username))
                return false;
            return true;
        }
    }

	/**
	 * Returns null for null input. Text in single quotes is unwrapped only when splitting gives
	 * exactly three parts, then the same is done for double quotes, and finally a leading 0x is
	 * removed. For example, handle='0x06AB' x splits into handle=, 0x06AB and x, giving 0x06AB and
	 * then 06AB.
	 */
	public static String extractPlanHandle(String pText) {
	    String text = pText;
	    if (text != null) {
	        if (text.contains("'")) {
	            String[] parts = text.split("'");
	            // With zero or several quoted sections the part count is not three, so the text
	            // passes on unchanged to the next step.
	            if (parts.length == 3) {
	                text = parts[1];
	            }
	        }
	        if (text.contains("\"")) {
	            String[] parts = text.split("\"");
	            if (parts.length == 3) {
	                text = parts[1];
	            }
	        }
	        if (text.startsWith("0x")) {
	            text = text.substring(2);
	        }
	    }
        return text;
    }

}
