/*
 * Names the three schedule kinds that the ScheduleConfiguration subclasses return from
 * getScheduleType.
 */
package com.raldaro.adk.configuration.component.schedule;

/**
 * The kinds of schedule configuration. INTERVAL runs every fixed period, DAILY at a time of day on
 * chosen days of the week, MONTHLY at a time of day on a chosen day every so many months.
 */
public enum ScheduleType
{
    INTERVAL,
    DAILY,
    MONTHLY;
}
