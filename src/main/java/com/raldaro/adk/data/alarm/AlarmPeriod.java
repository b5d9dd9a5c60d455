/*
 * Records one interval during which a definition held an alarm severity, from a start time to an
 * end time that stays at Long.MAX_VALUE while the interval is open. Every field is fixed at
 * construction except the end time and the severity that followed, which terminate sets. AlarmSet
 * builds these periods from alarm rows and closes them as later rows or states arrive. toXML and
 * toEndXML render the opening and closing as alarm elements through Alarm.createAlarmElement.
 * Periods order newest start first, then by definition name.
 */
package com.raldaro.adk.data.alarm;

import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.Status;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.ObjectUtil;
import com.raldaro.adk.util.TimeUtils;

import org.jdom.Element;

/**
 * Class to summarise alarm events from a definition
 */
public class AlarmPeriod implements Comparable<AlarmPeriod>, Status {

  /**
   * Sentinel end time of an open period. isActive and toString compare against Long.MAX_VALUE
   * directly, which is the same value.
   */
  public static final long NO_END_TIME_MS = Long.MAX_VALUE;

  private final Definition definition;

  private final long startTime;
  private final Severity severity;
  private final String errorText;
  private final String errorCode;
  private final PersistentDefinition cause;

  /**
   * Stays null until terminate records the severity that replaced this one, and is passed as the
   * next severity to both XML builders.
   */
  private Severity nextSeverity;
  private long endTime = Long.MAX_VALUE;

  private final AlarmType alarmType;

  private final boolean snoozed;
  private final String snoozedBy;
  private final long snoozedUntil;

  private final KeyPair keyPair;

  private final boolean acknowledged;
  private final String acknowledgedBy;
  private final long timeAcknowledged;
  private final String acknowledgedComment;

  private final boolean requiringAcknowledgement;

  private final long timeConditionCleared;

  public AlarmPeriod(Definition definition, long startTime, Severity severity, String errorCode, String errorText,
      PersistentDefinition cause, AlarmType alarmType, boolean snoozed, String snoozedBy, long snoozedUntil, KeyPair keyPair,
      boolean requiringAcknowledgement, boolean acknowledged, String acknowledgedBy, long timeAcknowledged,
      String acknowledgedComment, long timeConditionCleared) {
    assert definition != null : "definition must be specified to create an alarm period";
    // Only NORMAL periods may lack a cause, and the check runs only when assertions are enabled.
    assert cause != null || (severity == Severity.NORMAL) : "non-normal alarm period must have a status cause";
    this.definition = definition;
    this.startTime = startTime;
    this.severity = severity;
    this.errorCode = errorCode;
    this.errorText = errorText;
    this.cause = cause;
    this.alarmType = alarmType;
    this.snoozed = snoozed;
    this.snoozedBy = snoozedBy;
    this.snoozedUntil = snoozedUntil;
    // A null key pair becomes EMPTY_KEY_PAIR, so callers such as AlarmSet can call
    // getKeyPair().equals without a null check.
    this.keyPair = keyPair != null ? keyPair : KeyPair.EMPTY_KEY_PAIR;

    this.requiringAcknowledgement = requiringAcknowledgement;
    this.acknowledged = acknowledged;
    this.acknowledgedBy = acknowledgedBy;
    this.timeAcknowledged = timeAcknowledged;
    this.acknowledgedComment = acknowledgedComment;
    this.timeConditionCleared = timeConditionCleared;
  }

  public Definition getDefinition() {
    return definition;
  }

  public Severity getSeverity() {
    return severity;
  }

  /**
   * Periods never carry the clear-alarms flag, and setClearAlarms below rejects any attempt to set
   * it.
   */
  public boolean isClearAlarms() {
    return false;
  }

  public void setClearAlarms(boolean clearAlarms) {
    throw new UnsupportedOperationException("setClearAlarms not supported in class" + getClass());
  }

  public String getErrorCode() {
    return errorCode;
  }

  public PersistentDefinition getCause() {
    return cause;
  }

  public String getErrorText() {
    return errorText;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public boolean isSnoozed() {
    return snoozed;
  }

  public boolean isRequiringAcknowledgement() {
    return requiringAcknowledgement;
  }

  public String getSnoozedBy() {
    return snoozedBy;
  }

  public long getSnoozedUntil() {
    return snoozedUntil;
  }

  public KeyPair getKeyPair() {
    return keyPair;
  }

  public boolean includesTime(long timeMS) {
    // A single instant is treated as the zero-length range [timeMS, timeMS].
    return overlapsRange(timeMS, timeMS);
  }

  public boolean overlapsRange(long rangeStartMS, long rangeEndMS) {
    // True if the start lies inside the inclusive range, or if the period began earlier and has
    // not ended before rangeStartMS. For example, a period from 100 to 200 against a range from
    // 150 to 160 starts before 150 and ends at 200, which is at least 150, so it overlaps. An open
    // period that started earlier always passes the second test.
    return (((this.startTime >= rangeStartMS) && (this.startTime <= rangeEndMS)) || ((this.startTime < rangeStartMS) && (this.endTime >= rangeStartMS)));
  }

  public boolean isActive() {
    return (endTime == Long.MAX_VALUE);
  }

  /**
   * Only ever moves the end earlier: a time at or after the current end leaves endTime alone,
   * though nextSeverity is still overwritten.
   */
  public void terminate(long time, Severity severity) {
    if (time < endTime) {
      // A time at or before the start clamps the end to start plus 1. For example, start 1000 and
      // terminate(900) gives an end of 1001.
      if (time <= startTime) {
        // Keep the end time after the start time
        endTime = startTime + 1L;
      } else {
        endTime = time;
      }
    }
    nextSeverity = severity;
  }

  /** @see java.lang.Comparable#compareTo(Object) */
  public int compareTo(AlarmPeriod other) {

    // Compare identical
    if (other == this) {
      return 0;
    }

    // Otherwise compare by start time
    int result = 0;

    // The signs are reversed so that later starts sort first. For example, this at 200 and other
    // at 100 give a delta of 100, so the result is -1 and this comes first.
    final long timeDelta = (this.startTime - other.startTime);

    if (timeDelta > 0) {
      result = -1;
    } else if (timeDelta < 0) {
      result = 1;
    }

    // If start times match then compare by name
    else {
      // Equal start times fall back to definition name order, so two periods only compare as 0
      // when their definitions have the same name.
      result = this.definition.getName().compareTo(other.definition.getName());
    }

    return result;
  }

  public boolean equals(Object object) {

    if (object == this) {
      return true;
    }

    if ((object != null) && (object instanceof AlarmPeriod)) {

      final AlarmPeriod other = (AlarmPeriod) object;

      // Severity, cause and text are ignored. Because terminate can change endTime, both equality
      // and hashCode can change after a period is closed.
      return (startTime == other.startTime) &&
             (endTime == other.endTime) &&
             definition.equals(other.definition) &&
             ObjectUtil.equal(keyPair, other.keyPair);
    }

    return false;
  }

  public int hashCode() {
    return (int) startTime ^ (int) endTime ^ definition.hashCode() ^ (keyPair != null ? keyPair.hashCode() : 1);
  }

  public String toString() {

    final String endTimeString = (endTime == Long.MAX_VALUE)
                                 ? "**OPEN**"
                                 : TimeUtils.toDeveloperDateTimeString(endTime);

    StringBuilder sb = new StringBuilder(definition.getDefinitionPath().toString());
    sb.append(" : ").append(TimeUtils.toDeveloperDateTimeString(startTime)).append(" - ").append(endTimeString);
    sb.append(" : ").append(severity);
    sb.append(" : ").append(errorText);
    // This is a reference comparison: the cause is printed unless it is null or the very same
    // definition object.
    if (cause != null && cause != definition) {
      sb.append(" (from ").append(cause.getDefinitionPath().toString()).append(")");
    }

    return sb.toString();
  }

  public Element toXML() {
    // The start element uses this period's own severity, error text and code, with startTime in
    // both time positions.
    return Alarm.createAlarmElement(definition, keyPair, alarmType,
                                    severity, nextSeverity,
                                    startTime,
                                    errorText, errorCode,
                                    startTime, 1,
                                    null, null,
                                    snoozed, snoozedBy, snoozedUntil,
                                    requiringAcknowledgement,
                                    acknowledged, acknowledgedBy, timeAcknowledged,
                                    acknowledgedComment,
                                    timeConditionCleared);
  }

  public long getTimestamp() {
    // Returns the end time, not the start, so an open period reports Long.MAX_VALUE.
    return this.endTime;
  }

  public long getId() {
    return 0l;
  }

  public Element toEndXML() {

    // An open period has no end yet, so there is no closing element.
    if (this.endTime == NO_END_TIME_MS) {
      return null;
    }

    // The closing element reports NORMAL at the end time with no error text or code.
    return Alarm.createAlarmElement(definition, keyPair, alarmType,
                                    Severity.NORMAL, nextSeverity,
                                    this.endTime,
                                    null, null,
                                    this.endTime, 1,
                                    null, null,
                                    snoozed, snoozedBy, snoozedUntil,
                                    requiringAcknowledgement,
                                    acknowledged, acknowledgedBy, timeAcknowledged,
                                    acknowledgedComment,
                                    timeConditionCleared);
  }

}
