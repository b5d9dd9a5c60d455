/*
 * Names path segments and the "/" separator, and joins some of them into two-level paths such as
 * "database/sqlserver", all as compile-time constants.
 */
package com.raldaro.adk.constants;

public interface TechnologyNames {
    public static final String DELIMITER = "/";
    public static final String APPLICATION = "application";
    public static final String ANALYSIS_SERVICES = "analysisservices";
    public static final String DATABASE = "database";
    public static final String OS = "os";
    public static final String DS = "ds";
    public static final String HIGH_AVAILABILITY = "highavailability";
    public static final String REPORTING_SERVICES = "reportingservices";
    public static final String SQL_SERVER = "sqlserver";
    public static final String SQL_AZURE = "sqlazure";
    public static final String SQL_SERVER_REPLICATION = "replication";
    public static final String VM_WARE = "vmware";
    public static final String WINDOWS = "windows";
    public static final String ORACLE = "oracle";
    public static final String HYPER_V = "hyperv";

    /**
     * Each composite is a constant expression, so the compiler folds it into one string; for
     * example, OS + DELIMITER + WINDOWS becomes "os/windows", which changes only when its operands
     * do.
     */
    public static final String OS_WINDOWS = OS + DELIMITER + WINDOWS;
    public static final String DATABASE_SQLSERVER = DATABASE + DELIMITER + SQL_SERVER;
    public static final String DATABASE_ORACLE = DATABASE + DELIMITER + ORACLE;
    public static final String DATABASE_ANALYSIS_SERVICES = DATABASE + DELIMITER + ANALYSIS_SERVICES;
}
