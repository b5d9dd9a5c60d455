/*
 * Declares what an alarm's owner supplies: the SSR flag, the monitored entity name, rule
 * definition lookup by path, and notifications for severity changes, previous rule severity, and
 * alarm clearing, deletion and condition clearing.
 */
package com.raldaro.adk.data.alarm;

import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.rule.Severity;

public interface AlarmOwner {
  public boolean isSSREnabled();

  public String getMonitoredEntityName();

  public void severityChanged(Severity newSeverity, long time, boolean isTermination);

  public RuntimeDefinition findRuleRuntimeDefinition(DefinitionPath definitionPath);

  public void setPreviousSeverityForRule(Alarm ruleAlarm);

  public void alarmCleared(Alarm clearedAlarm);

  public void alarmDeleted(Alarm deletedAlarm);

  public void alarmConditionCleared(Alarm alarm);
}
