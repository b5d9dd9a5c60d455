/*
 * Enumerates three alarm update kinds; the constants carry no data or behaviour.
 */
package com.raldaro.adk.data.alarm;

public enum AlarmUpdateType
{
  INSIGNIFICANT_UPDATE,
  PUBLISHABLE_UPDATE,
  PUBLISHABLE_AND_COMMITABLE_UPDATE;
}
