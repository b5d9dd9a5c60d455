/*
 * Lists Oracle command types; the only constant declared is DIAGNOSE_CONNECTION.
 */
package com.raldaro.adk.runtime.collector.oracle;

public enum OracleCommandType {
    DIAGNOSE_CONNECTION
}
