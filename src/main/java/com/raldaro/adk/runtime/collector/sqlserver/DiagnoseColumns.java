/*
 * Names the column strings used by the SQL Server diagnostics. The Check entries label the
 * per-check result fields, and the rest repeat column names found in child procedure results,
 * several of which DiagnoseCPU reads as literals.
 */
package com.raldaro.adk.runtime.collector.sqlserver;

/**
 * Interface fields are implicitly public static final, so these names are compile-time constants.
 */
public interface DiagnoseColumns {

    /**
     * The five CHECK_ names here form the fields of one diagnostic result entry.
     */
    String CHECK_CONFIDENCE = "CheckConfidence";
    String CHECK_DESCRIPTION = "CheckDescription";
    String CHECK_ERROR = "CheckError";
    String CHECK_ERROR_MESSAGE = "CheckErrorMessage";
    String CHECK_ID = "CheckID";
    String DB_NAME = "dbname";
    String INDEX_NAME = "indexname";
    String TABLE_NAME = "tablename";
    String PARTITION_NUMBER = "partition_number";
    String WAIT_COUNT = "waitcount";
    String WAIT_COUNT_RATE = "waitcountrate";
    String WAIT_MS = "waitms";
    String WAIT_MS_RATE = "waitmsrate";
    String DELETES = "deletes";
    String DELETES_RATE = "deletesRate";
    String INSERTS = "inserts";
    String INSERTS_RATE = "insertsRate";
    String UPDATES = "updates";
    String UPDATES_RATE = "updatesRate";
    String ACTIVITY = "Activity";
    String DB_AND_FILE = "DBAndFile";
    String DEVICE_ID = "DeviceID";
    String DISK = "Disk";
    String DISK_ID = "DiskID";
    String DISK_PATH = "DiskPath";
    String FILE = "File";
    String PATH = "Path";
    String PCT_BUSY = "PctBusy";
    String PCT_BUSY_INCLUDING_PAGING = "PctBusyIncludingPaging";
    String TYPE = "Type";
    /**
     * COUNTER through PID match the literals read by the optimization and non-SQL Server CPU
     * checks.
     */
    String COUNTER = "counter";
    String CPU_COUNT = "cpucount";
    String RATE_VALUE = "ratevalue";
    String INSTANCE = "Instance";
    String PCT_PROCESSOR = "PctProcessor";
    String PID = "PID";
    String IO_READ_BYTES_PER_SEC = "IOReadBytesPerSec";
    String IO_WRITE_BYTES_PER_SEC = "IOWriteBytesPerSec";
    /**
     * KEY_COLUMN through CPU_TIME_RATE match the literals read by the query-execution checks.
     */
    String KEY_COLUMN = "key_column";
    String LAST_WORKER_TIME = "last_worker_time";
    String LAST_EXECUTION_TIME = "last_execution_time";
    String CPU_TIME_RATE = "cpu_time_rate";
    String WAIT_TYPE = "WaitType";
    String WAIT_TIME_MS_RATE = "WaitTimeMSRate";
}
