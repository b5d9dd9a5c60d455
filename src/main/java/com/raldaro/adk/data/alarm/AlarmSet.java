/*
 * Builds the alarm periods for one monitored entity definition and identifier by replaying alarm
 * rows and state rows in time order. addAlarmData resolves each row's definition and cause within
 * the entity's hierarchy and filters the rows. processAlarm then opens a new period and closes or
 * removes the open periods it supersedes. addStateData closes periods whenever the published state
 * changes. Both entry points widen the covered range, and the periods list they mutate is the same
 * list exposed by getPeriods, the iterator and the test accessor.
 */
package com.raldaro.adk.data.alarm;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.component.ProcedureDependency;
import com.raldaro.adk.configuration.component.QueryConfiguration;
import com.raldaro.adk.configuration.component.RuleContentComponent;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.AlarmRow;
import com.raldaro.adk.data.StateRow;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.store.playback.AbstractCursor;
import com.raldaro.adk.runtime.me.PublishedState;
import com.raldaro.adk.runtime.me.State;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.collection.SortedLinkedList;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AlarmSet implements Iterable<AlarmPeriod> {

  private static final Log log = new Log(AlarmSet.class);

  private final PersistentDefinition meDefinition;
  private final Identifier identifier;
  /**
   * When true, only procedure and connection alarms tied to the identifier's table are kept, and
   * rule alarms are dropped.
   */
  private final boolean outagesOnly;

  /**
   * The range starts inverted so the first data call sets both ends, and includesTime is false
   * until then.
   */
  private long startTime = Long.MAX_VALUE;
  private long endTime = Long.MIN_VALUE;

  private final List<AlarmPeriod> periods = new SortedLinkedList<AlarmPeriod>();

  public AlarmSet(PersistentDefinition meDefinition, Identifier identifier, boolean outagesOnly) {
    this.meDefinition = meDefinition;
    this.identifier = identifier;
    this.outagesOnly = outagesOnly;
  }

  /** @return the alarm periods represented by this set */
  public List<AlarmPeriod> getPeriods() {
    return periods;
  }

  public void addAlarmData(AbstractCursor<AlarmRow> cursor, boolean showDisabledProcedures, boolean onlyInactive) {

    if (cursor.getStartTime() < startTime) {
      startTime = cursor.getStartTime();
    }

    if (cursor.getEndTime() > endTime) {
      endTime = cursor.getEndTime();
    }

    // tableName stays null for wildcard or status-table identifiers. In outagesOnly mode that
    // skips every procedure and connection row.
    String tableName = null;
    if (!identifier.isTableWild() && !identifier.isStatusTable()) {
      tableName = identifier.getTableName();
    }
    // Rows are processed in timestamp order, so each row sees the periods opened by earlier rows.
    for (AlarmRow alarm : CollectionUtils.createSortedList(cursor, AlarmRow.getTimestampComparator())) {

      try {

        PersistentDefinition definition = meDefinition.findDefinitionInHierarchy(alarm.getDefinitionPath());

        PersistentDefinition causeDefinition = null;
        switch (alarm.getDefinitionType()) {
          case MONITORED_ENTITY:
            // A monitored entity alarm is caused by the entity itself.
            causeDefinition = meDefinition;
            break;
          case PROCEDURE:
          case CONNECTION:
            causeDefinition = meDefinition.findDefinitionInHierarchy(alarm.getCausedDefinitionPath());
            // The continue statements below skip the whole row, while break only leaves the switch
            // and keeps the row.
            if (outagesOnly) {
              if (tableName == null || causeDefinition == null) {
                continue;
              }
              // A row whose key names the identifier's table, compared case-insensitively, is kept
              // directly.
              if (identifier.getTableName().equalsIgnoreCase(alarm.getKey())) {
                break;
              }
              // Otherwise the row is kept only if a procedure named after the table, under the
              // cause's parent path, depends on the cause. For example, a connection cause db1 is
              // kept for table sales when that sales procedure queries db1.
              DefinitionPath iStatTable = new DefinitionPath(alarm.getCausedDefinitionPath().getParentPath(), DefinitionType.PROCEDURE, tableName);
              PersistentDefinition iStatTableDefinition = meDefinition.findDefinitionInHierarchy(iStatTable);
              if (iStatTableDefinition == null || !isDependency(iStatTableDefinition, causeDefinition)) {
                continue;
              }
            }
            break;

          case RULE:
            if (outagesOnly) {
              continue;
            }
            // A rule alarm is its own cause.
            causeDefinition = definition;
            break;

          default:
            // This exception is not an ADKException, so it escapes the loop and abandons the
            // remaining rows.
            throw new IllegalArgumentException("Unexpected alarm type: " + alarm.getDefinitionType());
        }

        // Rows whose definition or cause is missing from the hierarchy are logged and skipped.
        if (definition == null) {
          if (log.isDebug()) {
            log.debug("No definition for alarm with path " + alarm.getDefinitionPath());
          }
        } else if (causeDefinition == null) {
          if (log.isDebug()) {
            log.debug("No definition for alarm with cause of " + alarm.getCausedDefinitionPath());
          }
        } else {
          processAlarm(alarm, definition, causeDefinition, showDisabledProcedures, onlyInactive);
        }

      } catch (ADKException e) {
        // A failed lookup only loses this row, and the loop goes on.
        log.error("Unable to get definition path from " + alarm);
      }
    }
  }

  /**
   * Decides whether alarmDefinition relies on causeDefinition, either through hierarchy, a
   * connection used by its queries, a procedure it depends on, or a rule's trigger procedure. All
   * name checks ignore case.
   */
  private boolean isDependency(PersistentDefinition alarmDefinition, Definition causeDefinition) {
    if (alarmDefinition == null || causeDefinition == null) {
      return false;
    }

    // The alarm definition must lie strictly below the cause. For example, A/B/C under A/B is
    // true, while A/B against A/B fails the size test.
    if (alarmDefinition.getDefinitionPath().startsWith(causeDefinition.getDefinitionPath())
        && alarmDefinition.getDefinitionPath().size() != causeDefinition.getDefinitionPath().size()) {
      return true;
    }

    if (alarmDefinition.getDefinitionType() == DefinitionType.PROCEDURE) {
      ProcedureContentComponent pcc = (ProcedureContentComponent) alarmDefinition.findComponentInHeirarchy(ComponentType.PROCEDURE_CONTENT);
      assert pcc != null : "procedure definition has no content component [" + alarmDefinition + "]";

      if (causeDefinition.getDefinitionType() == DefinitionType.CONNECTION) {
        for (QueryConfiguration query : pcc.getQueries()) {
          if (causeDefinition.getName().equalsIgnoreCase(query.getConnectionName())) {
            return true;
          }
        }
      }
      if (causeDefinition.getDefinitionType() == DefinitionType.PROCEDURE) {
        for (ProcedureDependency procedureDependency : pcc.getDependentOnProcedures()) {
          if (causeDefinition.getName().equalsIgnoreCase(procedureDependency.getProcedureName())) {
            return true;
          }
        }
      }
    }

    if (alarmDefinition.getDefinitionType() == DefinitionType.RULE
        && causeDefinition.getDefinitionType() == DefinitionType.PROCEDURE) {

      RuleContentComponent rcc = (RuleContentComponent) alarmDefinition.findComponentInHeirarchy(ComponentType.RULE_CONTENT);
      assert rcc != null : "rule definition has no content component [" + alarmDefinition + "]";

      DefinitionPath triggerProcedurePath = rcc.getTriggerProcedurePath();
      // Only the last element of the trigger path is compared, by name.
      if (triggerProcedurePath != null && causeDefinition.getName().equalsIgnoreCase(triggerProcedurePath.getLastElement().getName())) {
        return true;
      }
    }

    return false;
  }

  /**
   * stateExcludeNormals receives addAlarmData's onlyInactive. When it is true, superseded periods
   * are removed from the set instead of being closed.
   */
  private void processAlarm(AlarmRow alarm, PersistentDefinition definition, PersistentDefinition cause, boolean showDisabledProcedures, boolean stateExcludeNormals) {
    if (log.isDebug()) {
      log.debug(this + ".processAlarm(" + alarm + ", " + definition + ")");
    }

    long timestamp = alarm.getTimestamp();
    Severity severity = alarm.getSeverity();

    // Now lets see what started/ended
    List<AlarmPeriod> termList = new ArrayList<AlarmPeriod>();
    // Matches are collected first so that periods is not modified while it is being iterated. A
    // period is superseded if its cause is this row's definition or path with the same key pair
    // but a different severity, or if its cause depends on this row's cause.
    for (AlarmPeriod alarmPeriod : periods) {
      if (alarmPeriod.includesTime(timestamp)) {
        // Periods created here always have a cause, because processAlarm only runs with a non-null
        // one.
        PersistentDefinition alarmPeriodCause = alarmPeriod.getCause();
        // alarm that's in effect and was set by this definition with a different severity
        if (alarmPeriodCause.equals(definition)
            && alarmPeriod.getKeyPair().equals(alarm.getKeyPair())
            && alarmPeriod.getSeverity() != severity) {
          termList.add(alarmPeriod);
        } else if (isDependency(alarmPeriodCause, cause)) {
          termList.add(alarmPeriod);
        } else if (alarmPeriodCause.getDefinitionPath().equals(cause.getDefinitionPath())
                   && alarmPeriod.getKeyPair().equals(alarm.getKeyPair())
                   && alarmPeriod.getSeverity() != severity) {
          termList.add(alarmPeriod);
        }
      }
    }

    // A NORMAL row opens nothing and only ends the matched periods.
    if (severity == Severity.NORMAL) {

      if (!termList.isEmpty()) {
        for (AlarmPeriod alarmPeriod : termList) {
          if (stateExcludeNormals == false) {
            if (log.isDebug()) {
              log.debug(this + " terminate " + alarmPeriod + " @ " + TimeUtils.toDeveloperDateTimeString(timestamp - 1) + " to " + severity);
            }
            // Ends at timestamp - 1, so a row at 5000 closes the period at 4999, just before the
            // change.
            alarmPeriod.terminate(timestamp - 1, Severity.NORMAL);
          } else {
            if (log.isDebug()) {
              log.debug(this + " remove " + alarmPeriod);
            }
            periods.remove(alarmPeriod);
          }
        }
      }
    }

    else {

      // A DISABLED row is ignored unless disabled procedures are shown. In that case, matched
      // periods are also left open.
      if ((showDisabledProcedures) || (severity != Severity.DISABLED)) {

        AlarmPeriod newAlarm = new AlarmPeriod(definition, alarm.getTimestamp(), alarm.getSeverity(), alarm.getErrorCode(),
                                               alarm.getErrorText(), cause, alarm.getAlarmType(),
                                               alarm.isSnoozed(), alarm.getSnoozedBy(), alarm.getSnoozedUntil(), alarm
                                                   .getKeyPair(),
                                               alarm.isRequiringAcknowledgement(), alarm.isAcknowledged(), alarm
                                                   .getAcknowledgedBy(),
                                               alarm.getTimeAcknowledged(), alarm.getAcknowledgedComment(), alarm
                                                   .getTimeConditionCleared());
        // The new period is not in termList, which was built before it was added, so it stays
        // open.
        periods.add(newAlarm);
        if (log.isDebug()) {
          log.debug(this + " added " + newAlarm);
        }

        if (!termList.isEmpty()) {
          for (AlarmPeriod alarmPeriod : termList) {
            if (stateExcludeNormals == false) {
              if (log.isDebug()) {
                log.debug(this + " terminate " + alarmPeriod + " @ " + TimeUtils.toDeveloperDateTimeString(timestamp - 1) + " to " + severity);
              }
              // The superseded period records the new severity as the one that followed it.
              alarmPeriod.terminate(timestamp - 1, severity);
            } else {
              if (log.isDebug()) {
                log.debug(this + " remove " + alarmPeriod);
              }
              periods.remove(alarmPeriod);
            }
          }
        }
      }

    }

  }

  public void addStateData(long stateStartTime, long stateEndTime, List<StateRow> stateRows, List<State> states, boolean stateExcludeNormals) {
    if (stateStartTime < startTime) {
      startTime = stateStartTime;
    }

    if (stateEndTime > endTime) {
      endTime = stateEndTime;
    }

    // Only process a state row when its published state changes
    PublishedState lastPublishedState = null;
    for (final StateRow stateRow : stateRows) {
      if (states != null) {
        // Every row's state is collected, including repeats that are not processed.
        states.add(stateRow.getState());
      }
      final PublishedState publishedState = stateRow.getPublishedState();
      // This is a reference comparison. The first row is always processed, and later rows only
      // when their published state object changes.
      if (lastPublishedState == null || lastPublishedState != publishedState) {
        processState(stateRow, stateExcludeNormals);
      }
      lastPublishedState = publishedState;
    }
  }

  private void processState(StateRow state, boolean stateExcludeNormals) {
    if (log.isDebug()) {
      log.debug(this + ".processState(" + state + ")");
    }

    long stateTimeStamp = state.getTimestamp();

    // Now lets see what started/ended
    List<AlarmPeriod> terminateList = new ArrayList<AlarmPeriod>();
    for (AlarmPeriod alarmPeriod : periods) {
      // A state change closes every period covering its time, whatever the definition, except
      // periods that still require acknowledgement.
      if (alarmPeriod.includesTime(stateTimeStamp) && !alarmPeriod.isRequiringAcknowledgement()) {
        terminateList.add(alarmPeriod);
      }
    }

    for (AlarmPeriod alarmPeriod : terminateList) {
      if (stateExcludeNormals == false) {
        if (log.isDebug()) {
          log.debug(this + " terminate " + alarmPeriod + " @ " + TimeUtils.toDeveloperDateTimeString(stateTimeStamp - 1) + " to " + Severity.NORMAL);
        }
        // Ends at stateTimeStamp - 1, just before the state took effect.
        alarmPeriod.terminate(stateTimeStamp - 1, Severity.NORMAL);
      } else {
        if (log.isDebug()) {
          log.debug(this + " remove " + alarmPeriod);
        }
        periods.remove(alarmPeriod);
      }
    }
  }

  public boolean includesTime(long timestamp) {
    // Both ends are inclusive, and this is false before any data is added because the range starts
    // inverted.
    return (timestamp >= startTime &&
            timestamp <= endTime);
  }

  /** @return the first time included those data represented by this set */
  public long getStartTime() {
    return startTime;
  }

  /** @return the last time included those data represented by this set */
  public long getEndTime() {
    return endTime;
  }

  public String toString() {
    return getClass().getSimpleName() + '[' + identifier + ':' + TimeUtils.toDeveloperDateTimeString(startTime) + '-' + TimeUtils.toDeveloperDateTimeString(endTime)
           + ']';
  }

  public Iterator<AlarmPeriod> iterator() {
    return periods.iterator();
  }

  public StatusSetTestAccessor getStatusSetTestAccessor() {
    return new StatusSetTestAccessor();
  }

  @SuppressWarnings("unused")
  public class StatusSetTestAccessor {

    public Identifier getIdentifier() {
      return identifier;
    }

    public List<AlarmPeriod> getAlarms() {
      return periods;
    }
  }
}
