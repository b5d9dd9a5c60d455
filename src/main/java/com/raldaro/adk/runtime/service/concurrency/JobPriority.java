package com.raldaro.adk.runtime.service.concurrency;

/**
 * The representation of priority of a job.
 */
public enum JobPriority {
    /** lowest */
    LOWEST,
    /** lower */
    LOWER,
    /** low */
    LOW,
    /** medium; the default */
    MEDIUM,
    /** high */
    HIGH,
    /** highest */
    HIGHEST
}
