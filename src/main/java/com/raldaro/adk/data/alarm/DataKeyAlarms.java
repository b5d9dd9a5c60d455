/*
 * Keeps the alarms for one data key in a concurrent map keyed by each alarm's first-raised time,
 * so the last entry is treated as the latest alarm. New alarms go through raise, which takes an
 * acknowledgement or a non-acknowledgement path; each path edits the map and returns an
 * AlarmUpdateType. commitAndFireEvent then turns that type into an Alarm.commit call and an
 * ALARM_EVENT. Clearing, deleting, acknowledging, snooze and exclusion changes also edit the map,
 * commit, fire events and notify the AlarmOwner. Most bulk operations return whether the map is
 * empty afterwards, so the caller can tell when this key holds no alarms.
 */
package com.raldaro.adk.data.alarm;

import com.raldaro.adk.configuration.component.Snooze;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.store.ssr.SSRService;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.service.event.ADKEvent;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.runtime.service.event.EventType;
import com.raldaro.adk.util.Filter;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class DataKeyAlarms
{
  private static final Log log = new Log(DataKeyAlarms.class);

  /**
   * Compares keys by their long values through NumberUtils, which fixes the order that
   * getLatestAlarm relies on when it takes lastEntry.
   */
  private static Comparator<Long> longComparator = new Comparator<Long>()
  {
    @Override
    public int compare(Long pFirst, Long pSecond)
    {
      return NumberUtils.compare(pFirst.longValue(), pSecond.longValue());
    }
  };

  /**
   * Keyed by first-raised time, so putting an alarm with the same time replaces the one stored.
   * The skip-list map lets loops below put or remove entries while they iterate over values()
   * without a ConcurrentModificationException.
   */
  private final ConcurrentNavigableMap<Long, Alarm> alarmMap = new ConcurrentSkipListMap<Long, Alarm>(longComparator);

  private final DataService dataService;
  private final SSRService ssrService;
  private final AlarmOwner alarmOwner;
  private final EventService eventService;
  private final DefinitionPath definitionPath;
  private final String dataKey;

  public DataKeyAlarms(DefinitionPath pDefinitionPath, String pDataKey, DataService pDataService, SSRService pSSRService, EventService pEventService, AlarmOwner pAlarmOwner)
  {
    definitionPath = pDefinitionPath;
    dataKey = pDataKey;
    dataService = pDataService;
    ssrService = pSSRService;
    eventService = pEventService;
    alarmOwner = pAlarmOwner;
    if (log.isDebug())
      log.debug(this + " constructed");
  }

  /**
   * Returns true unless the chosen path reports INSIGNIFICANT_UPDATE, in which case nothing is
   * committed and no event is fired; pSnoozeStateChanged is only consulted on the acknowledgement
   * path.
   */
  public boolean raise(Alarm pNewAlarm, boolean pFireEvent, boolean pSnoozeStateChanged)
  {
    if (log.isDebug())
      log.debug(this + ".raise(" + pNewAlarm + ", " + pFireEvent + ")");
    // Marking the alarm active lets clearAllInactiveAlarms spare alarms that are raised again
    // after markAllAlarmsAsInactive.
    pNewAlarm.setActive(true);
    // The latest alarm is read before either path removes or adds entries, so both paths compare
    // against the state from before this raise.
    Alarm latestAlarm = getLatestAlarm();
    AlarmUpdateType alarmUpdateType = null;
    if (pNewAlarm.isRequiringAcknowledgement())
      alarmUpdateType = raiseRequiringAcknowledgement(latestAlarm, pNewAlarm, pFireEvent, pSnoozeStateChanged);
    else
      alarmUpdateType = raiseNotRequiringAcknowledgement(latestAlarm, pNewAlarm);
    return commitAndFireEvent(pNewAlarm, pFireEvent, alarmUpdateType);
  }

  public void addPersistedAlarm(Alarm pAlarm)
  {
    if (log.isDebug())
      log.debug(this + ".add(" + pAlarm + ")");
    // The alarm is stored and announced but not committed, because it was read back from persisted
    // data.
    alarmMap.put(pAlarm.getTimeFirstRaisedAsLong(), pAlarm);
    fireAlarmEvent("read persisted", pAlarm);
  }

  public String getDataKey()
  {
    return dataKey;
  }

  /**
   * Handles four cases: a snooze change, a NORMAL severity, no open predecessor (or an event
   * alarm), and an open predecessor that is either replaced or left in place with its condition
   * marked cleared.
   */
  private AlarmUpdateType raiseRequiringAcknowledgement(Alarm pLatestAlarm, Alarm pNewAlarm, boolean pFireEvent, boolean pSnoozeStateChanged)
  {
    if (log.isDebug())
      log.debug(this + ".raiseRequiringAcknowledgement(" + pLatestAlarm + ", " + pNewAlarm + ", " + pFireEvent + ")");
    AlarmUpdateType alarmUpdateType = AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE;
    if (pSnoozeStateChanged)
    {
      // With no latest alarm the default PUBLISHABLE_AND_COMMITABLE_UPDATE is kept, so the first
      // snoozed alarm is still committed.
      if (pLatestAlarm != null)
        alarmUpdateType = pNewAlarm.getUpdateType();
    }
    else if (pNewAlarm.getSeverity() == Severity.NORMAL)
    {
      // A NORMAL reading only stamps the open predecessor's condition-cleared time and commits it;
      // the NORMAL alarm itself is never stored, because the method returns before the put.
      if (pLatestAlarm != null && !pLatestAlarm.isConditionCleared() && !pNewAlarm.isSnoozed())
      {
        if (log.isDebug())
          log.debug(this + ".raiseRequiringAcknowledgement() - set condition cleared on " + pLatestAlarm);
        pLatestAlarm.setTimeConditionCleared(pNewAlarm.getTimeLastRaised());
        commitAndFireEvent(pLatestAlarm, pFireEvent, AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE);
      }
      if (log.isDebug())
        log.debug(this + ".raiseRequiringAcknowledgement() - returned INSIGNIFICANT_UPDATE");
      return AlarmUpdateType.INSIGNIFICANT_UPDATE;
    }
    else if (pLatestAlarm == null || pLatestAlarm.isConditionCleared() || pNewAlarm.isEventAlarm())
    {
      //do nothing
    }
    else
    {
      // Same severity or a change in snooze state means the stored alarm is replaced by the new
      // one; a different severity keeps the old alarm, which still needs acknowledgement, next to
      // the new one.
      if (pLatestAlarm.getSeverity().equals(pNewAlarm.getSeverity()) || pLatestAlarm.isSnoozedChanged(pNewAlarm))
      {
        if (log.isDebug())
          log.debug(this + ".raiseRequiringAcknowledgement() - removed " + pLatestAlarm);
        alarmMap.remove(pLatestAlarm.getTimeFirstRaisedAsLong());
        alarmUpdateType = determineUpdateType(pLatestAlarm, pNewAlarm);
        // Called after the map removal so the old alarm learns it is no longer held here.
        pLatestAlarm.wasRemovedFromStorage();
      }
      else
      {
        if (log.isDebug())
          log.debug(this + ".raiseRequiringAcknowledgement() - set condition cleared on " + pLatestAlarm);
        pLatestAlarm.setTimeConditionCleared(pNewAlarm.getTimeLastRaised());
        commitAndFireEvent(pLatestAlarm, pFireEvent, AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE);
      }
    }
    // Reached in every case except NORMAL; if the new alarm shares the predecessor's first-raised
    // time, this put overwrites it.
    alarmMap.put(pNewAlarm.getTimeFirstRaisedAsLong(), pNewAlarm);
    if (log.isDebug())
      log.debug(this + ".raiseRequiringAcknowledgement() - returned " + alarmUpdateType);
    return alarmUpdateType;
  }

  /**
   * Keeps at most one alarm for the key: any predecessor is dropped and the new alarm is stored
   * only when its severity is not NORMAL.
   */
  private AlarmUpdateType raiseNotRequiringAcknowledgement(Alarm pLatestAlarm, Alarm pNewAlarm)
  {
    if (log.isDebug())
      log.debug(this + ".raiseNotRequiringAcknowledgement(" + pLatestAlarm + ", " + pNewAlarm + ")");
    if (pLatestAlarm != null)
    {
      if (log.isDebug())
        log.debug(this + ".raiseNotRequiringAcknowledgement() - removed " + pLatestAlarm);
      alarmMap.remove(pLatestAlarm.getTimeFirstRaisedAsLong());
      pLatestAlarm.wasRemovedFromStorage();
    }
    // Uses the predecessor captured before removal, so the update type still reflects whether an
    // uncleared alarm existed.
    AlarmUpdateType alarmUpdateType = determineUpdateType(pLatestAlarm, pNewAlarm);
    if (pNewAlarm.getSeverity() == Severity.NORMAL)
    {
      //this is a cleared alarm (which isn't stored)
      if (log.isDebug())
        log.debug(this + ".raiseNotRequiringAcknowledgement() - not storing");
      // The owner is told of a clearance only when a predecessor existed, the NORMAL update is
      // significant, and the predecessor was not an event alarm.
      if (pLatestAlarm != null && pNewAlarm.getUpdateType() != AlarmUpdateType.INSIGNIFICANT_UPDATE && !pLatestAlarm.isEventAlarm())
        alarmOwner.alarmCleared(pLatestAlarm);
    }
    else
    {
      //this is an alarm that will be stored
      if (log.isDebug())
        log.debug(this + ".raiseNotRequiringAcknowledgement() - storing");
      alarmMap.put(pNewAlarm.getTimeFirstRaisedAsLong(), pNewAlarm);
    }
    //in case there were some other alarms stored somehow...
    if (alarmMap.size() > 1)
    {
      //not expected
      log.warn(this + " unexpected alarms found");
      // Iterator removal is used because the loop deletes from the map it walks; when the new
      // alarm is NORMAL it is absent from the map, so every entry found here is removed.
      for (Iterator<Alarm> iterator = alarmMap.values().iterator(); iterator.hasNext();)
      {
        Alarm alarm = iterator.next();
        if (alarm != pNewAlarm)
        {
          log.warn(" - removed unexpected alarm " + alarm);
          iterator.remove();
        }
      }
    }
    return alarmUpdateType;
  }

  /**
   * An existing uncleared alarm makes the new alarm's own update type decide. Otherwise the result
   * is PUBLISHABLE_AND_COMMITABLE_UPDATE if the alarm is published when first raised, else
   * INSIGNIFICANT_UPDATE. For example, no predecessor and not published when first raised gives
   * INSIGNIFICANT_UPDATE, so raise returns false.
   */
  private AlarmUpdateType determineUpdateType(Alarm pLatestAlarm, Alarm pNewAlarm)
  {
    if (log.isDebug())
      log.debug(this + ".determineUpdateType(" + pLatestAlarm + ", " + pNewAlarm + ")");
    AlarmUpdateType alarmUpdateType = AlarmUpdateType.INSIGNIFICANT_UPDATE;
    if (pLatestAlarm != null && !pLatestAlarm.isCleared())
    {
      // has an alarm and does not have an existing cleared alarm
      alarmUpdateType = pNewAlarm.getUpdateType();
      if (log.isDebug())
        log.debug(this + ".determineUpdateType() publish update " + pNewAlarm);
    }
    // flow through if no alarm or it has a cleared alarm
    else if (pNewAlarm.isPublishedWhenFirstRaised())
    {
      alarmUpdateType = AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE;
      if (log.isDebug())
        log.debug(this + ".determineUpdateType() publish new " + pNewAlarm);
    }
    if (log.isDebug())
      log.debug(this + ".determineUpdateType() - returned " + alarmUpdateType);
    return alarmUpdateType;
  }

  /**
   * INSIGNIFICANT_UPDATE returns false with no side effects. PUBLISHABLE_AND_COMMITABLE_UPDATE
   * commits, and any other type skips the commit. Every type except INSIGNIFICANT_UPDATE fires an
   * event when pFireEvent is set and returns true.
   */
  private boolean commitAndFireEvent(Alarm pAlarm, boolean pFireEvent, AlarmUpdateType pAlarmUpdateType)
  {
    if (log.isDebug())
      log.debug(this + ".commitAndFireEvent(" + pAlarm + ", " + pFireEvent + ", " + pAlarmUpdateType + ")");
    if (pAlarmUpdateType == AlarmUpdateType.INSIGNIFICANT_UPDATE)
      // don't fire event for update
      return false;
    if (pAlarmUpdateType == AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE)
      commitAlarm(pAlarm);
    if (pFireEvent)
      fireAlarmEvent("raise", pAlarm);
    return true;
  }

  /**
   * Returns null for an empty map; otherwise the entry with the greatest first-raised key under
   * longComparator.
   */
  Alarm getLatestAlarm()
  {
    Alarm latestAlarm = null;
    if (alarmMap.size() > 0)
      latestAlarm = alarmMap.lastEntry().getValue();
    if (log.isDebug())
      log.debug(this + ".getLatestAlarm() - returned " + latestAlarm);
    return latestAlarm;
  }

  private void commitAlarm(Alarm pAlarm)
  {
    if (log.isDebug())
      log.debug(this + ".commitAlarm(" + pAlarm + ")");
    // Persistence is delegated to the alarm, which is handed this key's data, SSR and owner
    // services.
    pAlarm.commit(dataService, ssrService, alarmOwner);
  }

  private void fireAlarmEvent(String pCause, Alarm pAlarm)
  {
    if (log.isDebug())
      log.debug(this + ".fireAlarmEvent(" + pCause + ", " + pAlarm + ")");
    // pCause is only logged; the event carries the owner's monitored entity name and the alarm
    // itself.
    eventService.fireEvent(new ADKEvent(alarmOwner.getMonitoredEntityName(), EventType.ALARM_EVENT, pAlarm));
  }

  @Override
  public String toString()
  {
    return "DataKeyAlarms(" + definitionPath + "," + dataKey + ")";
  }

  public Alarm getAlarm(long pTimeFirstRaised)
  {
    // The primitive time is boxed so it can be looked up against the Long keys.
    Alarm alarm = alarmMap.get(new Long(pTimeFirstRaised));
    if (log.isDebug())
      log.debug(this + ".getAlarm(" + TimeUtils.toDeveloperDateTimeString(pTimeFirstRaised) + ") returned " + alarm);
    return alarm;
  }

  public Alarm getAlarm(Long pTimeFirstRaised)
  {
    Alarm alarm = alarmMap.get(pTimeFirstRaised);
    if (log.isDebug())
      log.debug(this + ".getAlarm(" + TimeUtils.toDeveloperDateTimeString(pTimeFirstRaised) + ") returned " + alarm);
    return alarm;
  }

  public List<Alarm> getAlarms()
  {
    return getAlarms(new ArrayList<Alarm>());
  }

  /**
   * Appends a snapshot of the current alarms to the caller's list. The clear loops iterate this
   * copy so that their removals do not disturb the iteration.
   */
  public List<Alarm> getAlarms(List<Alarm> pAlarms)
  {
    if (log.isDebug())
      log.debug(this + ".getAlarms()");
    pAlarms.addAll(alarmMap.values());
    return pAlarms;
  }

  public void collectPersistentAlarms(List<Alarm> pAlarms)
  {
    if (log.isDebug())
      log.debug(this + ".collectPersistentAlarms()");
    for (Iterator<Alarm> i = alarmMap.values().iterator(); i.hasNext();)
    {
      Alarm alarm = i.next();
      // Only alarms reporting isPersistent are added; the map itself is left unchanged.
      if (alarm.isPersistent())
        pAlarms.add(alarm);
    }
  }

  public Alarm clear(long pTimeFirstRaised)
  {
    return clear(new Long(pTimeFirstRaised));
  }

  public Alarm clear(Alarm pAlarm)
  {
    return clear(pAlarm.getTimeFirstRaisedAsLong());
  }

  /**
   * Returns the alarm only when it was actually cleared and removed. A missing or already cleared
   * alarm is returned or skipped unchanged. A non-clearable alarm yields null and stays in the
   * map, with its condition marked cleared if it requires acknowledgement.
   */
  public Alarm clear(Long pTimeFirstRaised)
  {
    if (log.isDebug())
      log.debug(this + ".clear(" + TimeUtils.toDeveloperDateTimeString(pTimeFirstRaised) + ")");
    Alarm alarmToClear = alarmMap.get(pTimeFirstRaised);
    if (alarmToClear != null && !alarmToClear.isCleared())
    {
      if (alarmToClear.isClearableOrDeletable())
      {
        if (log.isDebug())
          log.debug(this + ".clear() - cleared " + alarmToClear);
        // The alarm is cleared and committed before the event, and removed from the map before the
        // owner is told. Event alarms do not trigger alarmCleared.
        alarmToClear.clear();
        commitAlarm(alarmToClear);
        fireAlarmEvent("clear", alarmToClear);
        alarmMap.remove(pTimeFirstRaised);
        if (!alarmToClear.isEventAlarm())
          alarmOwner.alarmCleared(alarmToClear);
        alarmToClear.wasRemovedFromStorage();
      }
      else
      {
        if (alarmToClear.isRequiringAcknowledgement())
        {
          if (log.isDebug())
            log.debug(this + ".clear() - updateConditionCleared on " + alarmToClear);
          updateConditionCleared(alarmToClear);
        }
        else
          if (log.isDebug())
            log.debug(this + ".clear() - do nothing");
        // Nulled so callers can tell that the alarm was kept in the map.
        alarmToClear = null;
      }
    }
    else
    {
      if (log.isDebug())
      {
        if (alarmToClear == null)
          log.debug(this + ".clear() - no alarm");
        else
          log.debug(this + ".clear() - already cleared");
      }
    }
    return alarmToClear;
  }

  /**
   * Acts only once per alarm: a condition-cleared time already set blocks a second stamp, commit,
   * event and owner callback.
   */
  void updateConditionCleared(Alarm pAlarmToUpdate)
  {
    if (log.isDebug())
      log.debug(this + ".updateConditionCleared(" + pAlarmToUpdate + ")");
    if (!pAlarmToUpdate.isConditionCleared())
    {
      pAlarmToUpdate.setTimeConditionCleared(System.currentTimeMillis());
      commitAlarm(pAlarmToUpdate);
      fireAlarmEvent("condition cleared", pAlarmToUpdate);
      alarmOwner.alarmConditionCleared(pAlarmToUpdate);
    }
  }

  public boolean isEmpty()
  {
    boolean empty = alarmMap.isEmpty();
    if (log.isDebug())
      log.debug(this + ".isEmpty() - returned " + empty);
    return empty;
  }

  /**
   * Clears every alarm held for this data key.
   * 
   * @return true if Map is empty
   */
  public boolean clearAll()
  {
    if (log.isDebug())
      log.debug(this + ".clearAll()");
    // Iterates a copy because clear removes entries; the return is false if non-clearable alarms
    // remain.
    for (Alarm alarm : getAlarms())
      clear(alarm);
    if (log.isDebug())
      log.debug(this + ".clearAll() - empty = " + (alarmMap.size() == 0));
    return alarmMap.size() == 0;
  }

  public boolean clearMatchingAlarms(Filter<Alarm> pFilter, AtomicBoolean pClearedSome)
  {
    if (log.isDebug())
      log.debug(this + ".clearMatchingAlarms(" + pFilter + ", " + pClearedSome + ")");
    for (Alarm alarm : getAlarms())
    {
      if (pFilter.matches(alarm))
      {
        // The flag is set for every match, even one that clear leaves in the map because it is not
        // clearable.
        pClearedSome.set(true);
        clear(alarm);
      }
    }
    if (log.isDebug())
      log.debug(this + ".clearMatchingAlarms() - empty = " + (alarmMap.size() == 0));
    return alarmMap.size() == 0;
  }

  public void getMatchingAlarms(List<Alarm> pAlarms, Filter<Alarm> pFilter)
  {
    if (log.isDebug())
      log.debug(this + ".getMatchingAlarms(" + pAlarms.size() + ", " + pFilter + ")");
    for (Alarm alarm : alarmMap.values())
    {
      // Cleared alarms are skipped before the filter is consulted.
      if (!alarm.isCleared() && pFilter.matches(alarm))
        pAlarms.add(alarm);
    }
  }

  /**
   * Works together with raise and clearAllInactiveAlarms: alarms marked inactive here and not
   * raised again before clearAllInactiveAlarms get cleared.
   */
  public void markAllAlarmsAsInactive()
  {
    if (log.isDebug())
      log.debug(this + ".markAllAlarmsAsInactive()");
    for (Alarm alarm : alarmMap.values())
    {
      //the following check must match the one in clearAllInactiveAlarms()
      if (alarm.isClearableOrDeletable())
        alarm.setActive(false);
    }
  }

  /**
   * Only alarms still inactive are cleared; alarms that were never marked inactive, because they
   * were not clearable, are left alone.
   */
  public boolean clearAllInactiveAlarms()
  {
    if (log.isDebug())
      log.debug(this + ".clearAllInactiveAlarms()");
    for (Alarm alarm : getAlarms())
    {
      if (!alarm.isActive())
        clear(alarm);
    }
    if (log.isDebug())
      log.debug(this + ".clearAllInactiveAlarms() - empty = " + (alarmMap.size() == 0));
    return alarmMap.size() == 0;
  }

  /**
   * A null argument deletes everything deletable. Deletable alarms are cleared, announced with
   * ALARM_DELETED_EVENT and removed without a commit; undeletable ones requiring acknowledgement
   * only get their condition marked cleared.
   */
  public boolean deleteAllAlarmsExcept(Alarm pAlarmToKeep)
  {
    if (log.isDebug())
      log.debug(this + ".deleteAllAlarmsExcept(" + pAlarmToKeep + ")");
    for (Iterator<Alarm> i = alarmMap.values().iterator(); i.hasNext();)
    {
      Alarm alarm = i.next();
      // Matching uses equals, so a different instance equal to pAlarmToKeep is also kept.
      if (pAlarmToKeep == null || !alarm.equals(pAlarmToKeep))
      {
        if (alarm.isClearableOrDeletable())
        {
          if (log.isDebug())
            log.debug(this + ".deleteAllAlarmsExcept() - cleared " + alarm);
          alarm.clear();
          eventService.fireEvent(new ADKEvent(alarmOwner.getMonitoredEntityName(), EventType.ALARM_DELETED_EVENT, alarm));
          alarmOwner.alarmDeleted(alarm);
          alarm.wasRemovedFromStorage();
          i.remove();
        }
        else if (alarm.isRequiringAcknowledgement())
          updateConditionCleared(alarm);
      }
    }
    if (log.isDebug())
      log.debug(this + ".deleteAllAlarmsExcept() - empty = " + (alarmMap.size() == 0));
    return alarmMap.size() == 0;
  }

  public boolean deleteAllAlarms()
  {
    if (log.isDebug())
      log.debug(this + ".deleteAllAlarms()");
    return deleteAllAlarmsExcept(null);
  }

  public int size()
  {
    return alarmMap.size();
  }

  /**
   * When acknowledgement becomes required, every alarm is swapped for a replacement under the same
   * key. When it is no longer required, condition-cleared alarms are cleared and removed, and the
   * remaining alarm is swapped for a replacement.
   */
  public boolean applyAcknowledgementChange(boolean pRequiresAcknowledgement)
  {
    if (log.isDebug())
      log.debug(this + ".applyAcknowledgementChange(" + pRequiresAcknowledgement + ")");
    if (pRequiresAcknowledgement)
    {
      for (Alarm alarm : alarmMap.values())
      {
        Alarm replacementAlarm = new Alarm(alarm, true);
        // Putting under the existing key while iterating is allowed by the skip-list map and
        // replaces the entry in place.
        alarmMap.put(alarm.getTimeFirstRaisedAsLong(), replacementAlarm);
        commitAlarm(replacementAlarm);
        fireAlarmEvent("requires acknowledgement", replacementAlarm);
        alarm.wasRemovedFromStorage();
      }
    }
    else
    {
      Alarm replacementAlarm = null;
      for (Iterator<Alarm> i = alarmMap.values().iterator(); i.hasNext();)
      {
        Alarm alarm = i.next();
        if (alarm.isConditionCleared())
        {
          alarm.clear();
          commitAlarm(alarm);
          i.remove();
          fireAlarmEvent("no longer requires acknowledgement", alarm);
          alarm.wasRemovedFromStorage();
        }
        else
          replacementAlarm = new Alarm(alarm, false);
      }
      //should be only one at most
      if (replacementAlarm != null)
      {
        alarmMap.put(replacementAlarm.getTimeFirstRaisedAsLong(), replacementAlarm);
        commitAlarm(replacementAlarm);
        fireAlarmEvent("no longer requires acknowledgement", replacementAlarm);
      }
    }
    if (log.isDebug())
      log.debug(this + ".applyAcknowledgementChange() - empty = " + (alarmMap.size() == 0));
    return alarmMap.size() == 0;
  }

  public boolean acknowledgeAlarm(long pTimeFirstRaised, String pAcknowledgedBy, String pAcknowledgedComment)
  {
    if (log.isDebug())
      log.debug(this + ".acknowledgeAlarm(" + TimeUtils.toDeveloperDateTimeString(pTimeFirstRaised) + ", " + pAcknowledgedBy + ", " + pAcknowledgedComment + ")");
    Long key = new Long(pTimeFirstRaised);
    // The alarm is removed before its state is checked, so an already acknowledged alarm also
    // leaves the map, with no commit or event.
    Alarm alarm = alarmMap.remove(key);
    if (alarm == null)
    {
      if (log.isDebug())
        log.debug(this + ".acknowledgeAlarm() - no alarm");
    }
    else if (alarm.isAcknowledged())
    {
      if (log.isDebug())
        log.debug(this + ".acknowledgeAlarm() - already acknowledged");
    }
    else
    {
      alarm.acknowledge(pAcknowledgedBy, pAcknowledgedComment);
      // The owner records the previous severity before the commit and the event.
      alarmOwner.setPreviousSeverityForRule(alarm);
      commitAlarm(alarm);
      fireAlarmEvent("acknowledged", alarm);
      alarmOwner.alarmCleared(alarm);
      if (log.isDebug())
        log.debug(this + ".acknowledgeAlarm() - acknowledged");
    }
    if (log.isDebug())
      log.debug(this + ".acknowledgeAlarm() - empty = " + (alarmMap.size() == 0));
    return alarmMap.size() == 0;
  }

  public boolean acknowledgeAll(String pAcknowledgedBy, String pAcknowledgedComment)
  {
    // A copy is iterated because acknowledgeAlarm removes each entry.
    for (Alarm alarm : new ArrayList<Alarm>(alarmMap.values()))
      acknowledgeAlarm(alarm.getTimeFirstRaised(), pAcknowledgedBy, pAcknowledgedComment);
    if (log.isDebug())
      log.debug(this + ".acknowledgeAll() - empty = " + (alarmMap.size() == 0));
    return alarmMap.size() == 0;
  }

  public void getAlarmSeverityCounts(int[] pAlarmSeverityCounts)
  {
    if (log.isDebug())
      log.debug(this + ".getAlarmSeverityCounts()");
    // The counts are indexed by Severity ordinal, so the array needs one slot per Severity
    // constant; existing counts are added to, not reset.
    for (Alarm alarm : alarmMap.values())
      pAlarmSeverityCounts[alarm.getSeverity().ordinal()]++;
  }

  public void applySnoozeToAlarmsRequiringAck(Snooze pSnooze)
  {
    if (log.isDebug())
      log.debug(this + ".applySnoozeToAlarmsRequiringAck(" + pSnooze + ")");
    for (Alarm alarm : alarmMap.values())
    {
      // Only alarms requiring acknowledgement whose snooze differs from pSnooze are replaced,
      // under the same key, then committed and announced.
      if (alarm.isRequiringAcknowledgement() && alarm.isSnoozeChanged(pSnooze))
      {
        Alarm replacement = new Alarm(alarm, pSnooze);
        alarmMap.put(alarm.getTimeFirstRaisedAsLong(), replacement);
        commitAndFireEvent(replacement, true, AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE);
      }
    }
  }

  public boolean applyExclusionsToAlarmsRequiringAck()
  {
    if (log.isDebug())
      log.debug(this + ".applyExclusionsToAlarmsRequiringAck()");
    for (Iterator<Alarm> i = alarmMap.values().iterator(); i.hasNext();)
    {
      Alarm alarm = i.next();
      // Condition-cleared alarms that require acknowledgement are committed and announced through
      // a NORMAL copy, which is not stored, and the original is removed from the map.
      if (alarm.isRequiringAcknowledgement() && alarm.isConditionCleared())
      {
        //Write the change with a Alarm Event and commit the change
        Alarm normalAlarm = new Alarm(alarm, Severity.NORMAL);
        commitAndFireEvent(normalAlarm, true, AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE);
        //Remove the alarm from the collection of alarms
        i.remove();
      }
    }
    return alarmMap.isEmpty();
  }

  /**
   * For each alarm requiring acknowledgement with no condition-cleared time (0), an equal alarm is
   * searched for in the latest check results. A missing match or a NORMAL match stamps pTimeStamp
   * as the condition-cleared time, commits it and fires an event.
   */
  public void possiblySetConditionClearedOnOldAlarms(List<Alarm> pAlarmList, long pTimeStamp)
  {
    for (Alarm existingAlarm : alarmMap.values())
    {
      if (existingAlarm.isRequiringAcknowledgement() && existingAlarm.getTimeConditionCleared() == 0)
      {
        //Search for old alarm in list of alarms from most recent check run.  If the alarm is not there it
        //therefore must not be active
        Alarm newAlarm = null;
        // A linear search per stored alarm, so the cost grows with stored alarms times list size.
        for (Alarm alarm:pAlarmList)
        {
          if (alarm.equals(existingAlarm))
          {
            newAlarm = alarm;
            break;
          }
        }
        if ( (null == newAlarm) || newAlarm.getSeverity().equals(Severity.NORMAL))
        {
          existingAlarm.setTimeConditionCleared(pTimeStamp);
          commitAndFireEvent(existingAlarm, true, AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE);
        }
      }
    }
  }

  public TestAccessor getTestAccessor()
  {
    // A new accessor is created on each call and reaches the enclosing instance's private
    // commitAlarm.
    return new TestAccessor();
  }

  @SuppressWarnings("unused")
  public class TestAccessor
  {
    public void commitAlarm(Alarm pAlarm)
    {
      DataKeyAlarms.this.commitAlarm(pAlarm);
    }
  }
}
