/*
 * Enumerates three recurrence periods a value can take: daily, weekly or monthly.
 */
package com.raldaro.adk.configuration.component;

public enum ReoccurenceType
{
    DAILY,
    WEEKLY,
    MONTHLY;
}
