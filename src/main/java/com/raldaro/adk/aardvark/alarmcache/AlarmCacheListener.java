/*
 * Receives AlarmCache events for new entities, alarm groups, added, changed and removed alarms and
 * severity changes, each with its owning MEAlarms.
 */
package com.raldaro.adk.aardvark.alarmcache;

public interface AlarmCacheListener {
	void alarmGroupCreated(AlarmGroup alarms, MEAlarms meAlarms);
	void alarmGroupModified(AlarmGroup alarmGroup, MEAlarms meAlarms);
	
	void alarmAdded(AlarmDetail alarmDetail, MEAlarms meAlarms);
	void alarmChanged(AlarmDetail alarmDetail, MEAlarms meAlarms);
	void alarmRemoved(AlarmDetail alarmDetail, MEAlarms meAlarms);
	void severityChanged(AlarmGroup alarmGroup, MEAlarms meAlarms);

	void meAlarmsCreated(MEAlarms meAlarms);
}
