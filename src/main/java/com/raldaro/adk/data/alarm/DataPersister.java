package com.raldaro.adk.data.alarm;

import java.io.IOException;
import java.util.List;

/**
 * Implementations decide where saved alarms come from; callers only see a list for each alarm
 * container.
 */
public interface DataPersister
{
  /**
   * Reads the persisted alarms for an alarm container.
   * @param pAlarmContainerID - the ID of the alarm container
   * @param pAlarmOwner - the owner of the alarm container
   * @return a list of alarms
   * @throws IOException if the alarms cannot be read
   */
  List<Alarm> readPersistedAlarms(String pAlarmContainerID, AlarmOwner pAlarmOwner) throws IOException;
}
