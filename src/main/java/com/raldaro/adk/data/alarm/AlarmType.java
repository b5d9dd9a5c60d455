package com.raldaro.adk.data.alarm;

import com.raldaro.adk.configuration.definition.DefinitionType;

/** The types of alarms that can occur for MEs and Agents */
public enum AlarmType {
  /**
   * AGENT and MONITORED_ENTITY share a definition type, and so do RULE and ALARM, so mapping by
   * definition type is not one-to-one.
   */
  AGENT("agent", DefinitionType.MONITORED_ENTITY, true),
  MONITORED_ENTITY("monitoredEntity", DefinitionType.MONITORED_ENTITY, true),
  CONNECTION("connection", DefinitionType.CONNECTION, false),
  PROCEDURE("procedure", DefinitionType.PROCEDURE, false),
  RULE("rule", DefinitionType.RULE, false),
  ALARM("alarm", DefinitionType.RULE, false);

  private String elementName;
  private final DefinitionType definitionType;

  private final boolean meOrAgentAlarm;

  AlarmType(final String elementName, final DefinitionType definitionType, final boolean meOrAgentAlarm) {
    this.elementName = elementName;
    this.definitionType = definitionType;
    this.meOrAgentAlarm = meOrAgentAlarm;
  }

  /** @return the element name used for this alarm type */
  public String getElementName() {
    return elementName;
  }

  /**
   * @param elementName The element name
   *
   * @return the alarm type with the given element name, or null if there is none
   */
  public static AlarmType findByElementName(final String elementName) {

    // This exact, case-sensitive match is checked before the case-insensitive scan. A null name
    // throws NullPointerException here.
    if (elementName.equals("customer-object")) {
      return AlarmType.MONITORED_ENTITY;
    }

    for (final AlarmType alarmType : values()) {
      if (alarmType.elementName.equalsIgnoreCase(elementName)) {
        return alarmType;
      }
    }

    return null;
  }

  public DefinitionType getDefinitionType() {
    return definitionType;
  }

  public boolean isMeOrAgentAlarm() {
    return meOrAgentAlarm;
  }
}
