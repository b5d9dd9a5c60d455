package com.raldaro.adk.runtime.collector.oop;

/**
 * Errors that can occur from the out-of-process collector.
 * 
 */
public enum OutOfProcessCollectorErrorType {
    /** No error */
    NONE,
    /** The <code>Collector</code> returned an error */
    COLLECTOR_ERROR,
    /** Collector did not understand the request (for example, unknown connection handle method) */
    INTERFACE_ERROR,
    /** The <code>Connection</code> to the collector failed */
    CONNECTION_ERROR,
    /** An error occurred when executing the command */
    EXECUTION_ERROR,
    /** The <code>Connection</code> to the collector was disconnected */
    CONNECTION_DISCONNECTED
}
