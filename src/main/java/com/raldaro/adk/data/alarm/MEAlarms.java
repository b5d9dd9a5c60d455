/*
 * Keeps one monitored entity's alarms grouped by rule definition path, with one RuleAlarms per
 * path in a concurrent map, plus a cached maximum severity. Raise, clear, acknowledge and delete
 * calls hand off to the RuleAlarms for a path, and most of them drop that map entry when the
 * RuleAlarms reports it is empty. After a change that can move the severity, checkMaxSeverity
 * rescans every alarm and tells the AlarmOwner only when the result differs from the cached value.
 * Status events go out through the EventService, and readPersistedAlarms reloads stored alarms
 * through the DataPersister.
 */
package com.raldaro.adk.data.alarm;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.Acknowledgement;
import com.raldaro.adk.configuration.component.RuleExclusionsComponent;
import com.raldaro.adk.configuration.component.RuleSnoozeComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.store.ssr.SSRService;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.me.State;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.service.event.ADKEvent;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.runtime.service.event.EventType;
import com.raldaro.adk.util.Filter;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Alarms of a monitored entity, kept per rule definition path.
 */
public class MEAlarms
{
    /**
     * Shared logger; every method tests isDebug before logging, so the string concatenation is
     * skipped when debug output is off.
     */
    private static final Log log = new Log(MEAlarms.class);

    /**
     * Entries are created lazily by getOrCreateRuleAlarms and removed when a delegated call
     * reports its RuleAlarms empty. Read-only methods use get, so a lookup of an unknown path
     * never adds an entry.
     */
    private final ConcurrentMap<DefinitionPath, RuleAlarms> ruleAlarmsMap = new ConcurrentHashMap<DefinitionPath, RuleAlarms>(32, 0.5f);
    private final EventService eventService;
    private final AlarmOwner alarmOwner;
    private final DataService dataService;
    private final SSRService ssrService;
    /**
     * Highest error severity among non-snoozed alarms as of the last checkMaxSeverity, starting at
     * NORMAL; only checkMaxSeverity writes it.
     */
    private Severity currMaxSeverity = Severity.NORMAL;
    /**
     * Supplies the stored alarms that readPersistedAlarms loads for this owner.
     */
    private final DataPersister alarmPersister;

    /**
     * Construct a new instance of MEAlarms.
     */
    public MEAlarms(EventService pEventService, DataService pDataService, SSRService ssrService, AlarmOwner alarmOwner, DataPersister pAlarmPersister)
    {
        this.eventService = pEventService;
        this.dataService = pDataService;
        this.ssrService = ssrService;
        this.alarmOwner = alarmOwner;
        this.alarmPersister = pAlarmPersister;
        if (log.isDebug()) log.debug(this + " constructed");
    }

    /**
     * Loads one of two subsets per call. When acknowledgeable is true it keeps only alarms
     * requiring acknowledgement and ignores the filter. When false it keeps only alarms not
     * requiring acknowledgement that the filter does not match; a null filter drops nothing.
     * Alarms whose rule definition can no longer be found are skipped.
     */
    public void readPersistedAlarms(boolean acknowledgeable, Filter<Alarm> filter)
    {
        if (log.isDebug()) log.debug(this + ".readPersistedAlarms()");

        boolean readSome = false;
        try
        {
            long highestSeqNumber = 0;
            for (Alarm alarm : alarmPersister.readPersistedAlarms(getOwnerName(), alarmOwner))
            {
                // Example: acknowledgeable false, an alarm not requiring acknowledgement that the
                // filter matches gives true == false? no, false == false, then (false || false ||
                // !true) is false, so the alarm is dropped.
                if (alarm.isRequiringAcknowledgement() == acknowledgeable && (acknowledgeable || filter == null || !filter.matches(alarm)))
                {
                    // A null definition means the rule is gone, so the alarm is not added anywhere
                    // and does not count toward readSome.
                    RuntimeDefinition ruleDefinition = alarmOwner.findRuleRuntimeDefinition(alarm.getRuleRuntimeDefnPath());
                    if (ruleDefinition != null)
                    {
                        readSome = true;
                        RuleAlarms ruleAlarms = getOrCreateRuleAlarms(alarm.getRuleRuntimeDefnPath());
                        ruleAlarms.addPersistedAlarm(alarm);

                        // Only the non-acknowledgeable pass resets the time last raised to now and
                        // commits the alarm through the data and SSR services. Acknowledgeable
                        // alarms keep their stored times.
                        if (!acknowledgeable)
                        {
                            alarm.setTimeLastRaised(System.currentTimeMillis());
                            alarm.commit(dataService, ssrService, alarmOwner);
                        }

                        // Tracks the largest sequence number among kept alarms. For example, kept
                        // numbers 3, 9 and 5 leave 9.
                        if (alarm.getSequenceNumber() > highestSeqNumber)
                        {
                            highestSeqNumber = alarm.getSequenceNumber();
                        }
                    }
                }
            }

            // Runs only when the loop finishes without an IOException, and passes 0 when nothing
            // was kept.
            Alarm.possiblySetNextSequenceNumber(highestSeqNumber);
        }
        catch (IOException e)
        {
            log.error("Reading persisted alarms failed", e);
        }

        // Severity is recomputed only if something was kept. The state is committed only for the
        // non-acknowledgeable pass, and a null cause makes the reported time "now".
        if (readSome)
        {
            checkMaxSeverity(!acknowledgeable, null);
        }
    }

    /**
     * @return the name of the instance whose alarms comprise this collection.
     */
    public String getOwnerName()
    {
        return alarmOwner.getMonitoredEntityName();
    }

    /**
     * Fire a status event on the event bus.
     *
     * @param state that reports the severity of, and cause for, this status change. Also details the current level of
     *              severity. Must be non-null.
     */
    public void fireStatusEvent(State state)
    {
        if (log.isDebug()) log.debug(this + ".fireStatusEvent(" + state + ")");

        // Passes a null alarm, so the event payload carries only the state.
        fireStatusEvent(null, state);
    }

    /**
     * Fire a status event on the event bus.
     *
     * @param state that reports the severity of, and cause for, this status change. Also details the current level of
     *              severity. Must be non-null.
     */
    private void fireStatusEvent(final Alarm alarm, final State state)
    {
        if (log.isDebug()) log.debug(this + ".fireStatusEvent(" + alarm + "," + state);

        assert state != null : "state is a required parameter";

        // The event is tagged with the monitored entity name and pairs the possibly null alarm
        // with the state.
        eventService.fireEvent(new ADKEvent(alarmOwner.getMonitoredEntityName(), EventType.STATUS_EVENT, new AlarmAndState(alarm, state)));
    }

    /**
     * Returns the existing RuleAlarms for the path, or builds one wired to this instance's
     * services and owner and stores it. Callers that may leave it empty must remove the entry
     * again themselves.
     */
    private RuleAlarms getOrCreateRuleAlarms(DefinitionPath alarmDefinitionPath)
    {
        if (log.isDebug()) log.debug(this + ".getOrCreateRuleAlarms(" + alarmDefinitionPath + ")");

        RuleAlarms ruleAlarms = ruleAlarmsMap.get(alarmDefinitionPath);
        if (ruleAlarms == null)
        {
            if (log.isDebug()) log.debug(this + ".getOrCreateRuleAlarms() - created RuleAlarms");
            ruleAlarms = new RuleAlarms(alarmDefinitionPath, dataService, ssrService, eventService, alarmOwner);
            ruleAlarmsMap.put(alarmDefinitionPath, ruleAlarms);
        }

        return ruleAlarms;
    }

    /**
     * Each RuleAlarms deletes everything except alarmToKeep. Groups that report true are dropped
     * through the iterator, which removes the mapping from the ConcurrentHashMap.
     */
    private void deleteAllAlarmsExcept(Alarm alarmToKeep)
    {
        if (log.isDebug()) log.debug(this + ".deleteAllAlarmsExcept(" + alarmToKeep + ")");
        for (Iterator<RuleAlarms> iterator = ruleAlarmsMap.values().iterator(); iterator.hasNext(); )
        {
            RuleAlarms ruleAlarms = iterator.next();
            if (ruleAlarms.deleteAllAlarmsExcept(alarmToKeep))
            {
                if (log.isDebug()) log.debug(this + ".deleteAllAlarmsExcept() - removed " + ruleAlarms);
                iterator.remove();
            }
        }
    }

    /**
     * Delete all persisted and non-persisted alarms for the MonitoredEntity.
     */
    public void deleteAllAlarms()
    {
        if (log.isDebug()) log.debug(this + ".deleteAllAlarms()");

        // No severity check follows, so currMaxSeverity keeps its old value until some later call
        // recomputes it.
        for (Iterator<RuleAlarms> iterator = ruleAlarmsMap.values().iterator(); iterator.hasNext(); )
        {
            RuleAlarms ruleAlarms = iterator.next();
            if (ruleAlarms.deleteAllAlarms())
            {
                if (log.isDebug()) log.debug(this + ".deleteAllAlarms() - removed " + ruleAlarms);
                iterator.remove();
            }
        }
    }

    /**
     * Clear all alarms and re-check the maximum severity.
     */
    public void clearAll()
    {
        if (log.isDebug()) log.debug(this + ".clearAll()");

        // The clearing must come first so that the rescan sees the emptied groups; a null cause
        // makes the reported time "now".
        clearAllWithoutSeverityCheck();
        checkMaxSeverity(null);
    }

    /**
     * Same loop as clearAll without the rescan. Callers must trigger checkMaxSeverity later, or
     * the cached severity and the owner stay at the pre-clear value.
     */
    public void clearAllWithoutSeverityCheck()
    {
        if (log.isDebug()) log.debug(this + ".clearAllWithoutSeverityCheck()");

        for (Iterator<RuleAlarms> iterator = ruleAlarmsMap.values().iterator(); iterator.hasNext(); )
        {
            RuleAlarms ruleAlarms = iterator.next();
            if (ruleAlarms.clearAll())
            {
                if (log.isDebug()) log.debug(this + ".clearAllWithoutSeverityCheck() - removed " + ruleAlarms);
                iterator.remove();
            }
        }
    }

    /**
     * Acts on a single path. RuleAlarms sets the shared flag when it clears anything and returns
     * true when the group can be dropped. The severity is rechecked only when the flag is set.
     */
    public void clearMatchingAlarms(DefinitionPath definitionPath, Filter<Alarm> filter)
    {
        if (log.isDebug()) log.debug(this + ".clearMatchingAlarms(" + definitionPath + ", " + filter + ")");

        // if one or more alarm(s) was cleared then will have to check Max Severity
        AtomicBoolean clearedSome = new AtomicBoolean(false);

        // Uses get rather than getOrCreateRuleAlarms, so an unknown path does nothing and triggers
        // no check.
        RuleAlarms ruleAlarms = ruleAlarmsMap.get(definitionPath);
        if (ruleAlarms != null)
        {
            if (ruleAlarms.clearMatchingAlarms(filter, clearedSome))
            {
                if (log.isDebug()) log.debug(this + ".clearMatchingAlarms() - removed " + definitionPath);
                ruleAlarmsMap.remove(definitionPath);
            }
        }

        if (clearedSome.get())
        {
            checkMaxSeverity(null);
            if (log.isDebug()) log.debug(this + ".clearMatchingAlarms() - cleared some alarms");
        }
    }

    public void clearMatchingAlarms(Filter<Alarm> filter)
    {
        if (log.isDebug()) log.debug(this + ".clearMatchingAlarms(" + filter + ")");

        // if one or more alarm(s) was cleared then will have to check Max Severity
        AtomicBoolean clearedSome = new AtomicBoolean(false);

        // One AtomicBoolean is shared across all groups, so a single severity rescan covers every
        // path that cleared something.
        for (Iterator<RuleAlarms> iterator = ruleAlarmsMap.values().iterator(); iterator.hasNext(); )
        {
            RuleAlarms ruleAlarms = iterator.next();
            if (ruleAlarms.clearMatchingAlarms(filter, clearedSome))
            {
                if (log.isDebug()) log.debug(this + ".clearMatchingAlarms() - removed " + ruleAlarms);
                iterator.remove();
            }
        }

        if (clearedSome.get())
        {
            checkMaxSeverity(null);
            if (log.isDebug()) log.debug(this + ".clearMatchingAlarms() - cleared some alarms");
        }
    }

    /**
     * Sums the sizes of all groups; an empty map gives 0.
     */
    public int getAlarmCount()
    {
        int count = 0;
        for (RuleAlarms ruleAlarms : ruleAlarmsMap.values())
        {
            count += ruleAlarms.size();
        }
        if (log.isDebug()) log.debug(this + ".getAlarmCount() - returned " + count);
        return count;
    }

    public void clear(Alarm alarm)
    {
        if (log.isDebug()) log.debug(this + ".clear(" + alarm + ")");
        // Only the alarm's path and key are used, so whatever alarm RuleAlarms holds under that
        // key is cleared, not necessarily this instance.
        clear(alarm.getRuleRuntimeDefnPath(), alarm.getKey());
    }

    public void clear(DefinitionPath definitionPath, String key)
    {
        if (log.isDebug()) log.debug(this + ".clear(" + definitionPath + "," + key + ")");

        // getOrCreateRuleAlarms creates a group even for an unknown path. The size check below
        // removes it again when it ends up empty, so the map keeps no empty entry.
        RuleAlarms ruleAlarms = getOrCreateRuleAlarms(definitionPath);
        Alarm clearedAlarm = ruleAlarms.clear(key);
        if (ruleAlarms.size() == 0)
        {
            if (log.isDebug()) log.debug(this + ".clear() - removed " + definitionPath);
            ruleAlarmsMap.remove(definitionPath);
        }

        // Rechecks only when something was actually cleared. The cleared alarm's time last raised
        // becomes the time reported to the owner if the severity changes.
        if (clearedAlarm != null)
        {
            checkMaxSeverity(clearedAlarm);
        }
    }

    public List<Alarm> getAlarms()
    {
        if (log.isDebug()) log.debug(this + ".getAlarms()");
        // Returns a new list, pre-sized for 500, holding references to the alarms of every path.
        List<Alarm> alarmList = new ArrayList<Alarm>(500);
        for (RuleAlarms ruleAlarms : ruleAlarmsMap.values())
        {
            alarmList.addAll(ruleAlarms.getAlarms());
        }
        return alarmList;
    }

    /**
     * Adds the persistent alarms of every rule to the given list.
     */
    public void collectPersistentAlarms(List<Alarm> alarmList)
    {
        if (log.isDebug()) log.debug(this + ".collectPersistentAlarms()");

        for (RuleAlarms ruleAlarms : ruleAlarmsMap.values())
        {
            // Appends to the caller's list and never clears it, so results from several calls
            // accumulate.
            ruleAlarms.collectPersistentAlarms(alarmList);
        }
    }

    /**
     * @see RuleAlarms#markAllAlarmsAsInactive()
     */
    public void markAllAlarmsAsInactive(DefinitionPath pDefinitionPath)
    {
        if (log.isDebug()) log.debug(this + ".markAllAlarmsAsInactive(" + pDefinitionPath + ")");

        // An unknown path is a no-op. The entry is never removed here, and no severity check
        // follows.
        RuleAlarms ruleAlarms = ruleAlarmsMap.get(pDefinitionPath);
        if (ruleAlarms != null)
        {
            ruleAlarms.markAllAlarmsAsInactive();
        }
    }

    public void raise(final Rule rule, final Alarm alarm, boolean snoozeStateChanged)
    {
        if (log.isDebug()) log.debug(this + ".raise(" + rule + ", " + alarm + ")");

        // These checks run only when assertions are enabled. The path equality ties the alarm to
        // the rule's own RuleAlarms group.
        assert alarm != null : "alarm is a required parameter";
        assert rule != null : "rule is a required parameter";
        assert rule.getDefinitionPath().equals(alarm.getRuleRuntimeDefnPath()) : "Rule definition path not equal to path from alarm";

        // Internal alarms leave both the map and the severity untouched.
        if (alarm.isInternal())
        {
            return; // don't act on internal alarms
        }

        RuleAlarms ruleAlarms = getOrCreateRuleAlarms(alarm.getRuleRuntimeDefnPath());
        // Passes true as the third argument, where raiseOutageAlarm passes false.
        ruleAlarms.raise(rule, alarm, true, snoozeStateChanged);
        // If the group holds no alarms after the raise, its entry is dropped so empty groups do
        // not linger.
        if (ruleAlarms.isEmpty())
        {
            if (log.isDebug()) log.debug(this + ".raise() - removed " + rule.getDefinitionPath());
            ruleAlarmsMap.remove(rule.getDefinitionPath());
        }

        // Commits the state and uses this alarm's time last raised as the change time.
        checkMaxSeverity(alarm);
    }

    /**
     * @param rule the rule raising the alarm
     * @param alarm a non-null parameter
     * @param state a non-null parameter
     */
    public void raiseOutageAlarm(Rule rule, Alarm alarm, State state, boolean snoozeStateChanged)
    {
        if (log.isDebug()) log.debug(this + ".raiseOutageAlarm(" + rule + ", " + alarm + ", " + state + ")");

        assert alarm != null : "alarm is a required parameter";
        assert state != null : "state is a required parameter";

        if (alarm.isInternal())
        {
            return; // don't act on internal alarms
        }

        // Every other alarm across all paths is deleted before the outage alarm is raised, and
        // emptied groups are dropped.
        deleteAllAlarmsExcept(alarm);

        // Unlike raise, there is no emptiness check afterward.
        getOrCreateRuleAlarms(alarm.getRuleRuntimeDefnPath()).raise(rule, alarm, false, snoozeStateChanged);

        // commitState is false here. The severity is updated before the status event fires, so
        // listeners see the new maximum.
        checkMaxSeverity(false, alarm);
        fireStatusEvent(alarm, state);
    }

    /**
     * Raises a batch for one rule with a shared timestamp, then does one rescan with a null cause,
     * so any change is reported as "now".
     */
    public void raiseAlarms(Rule rule, List<Alarm> alarms, boolean snoozeStateChanged, long timeStamp)
    {
        if (log.isDebug()) log.debug(this + ".raiseAlarms(" + rule + "," + alarms.size());

        RuleAlarms ruleAlarms = getOrCreateRuleAlarms(rule.getDefinitionPath());
        ruleAlarms.raiseAlarms(rule, alarms, snoozeStateChanged, timeStamp);
        if (ruleAlarms.isEmpty())
        {
            if (log.isDebug()) log.debug(this + ".raiseAlarms() - removed " + rule.getDefinitionPath());
            ruleAlarmsMap.remove(rule.getDefinitionPath());
        }

        checkMaxSeverity(null);
    }

    /**
     * The severity is rechecked even when the path has no group.
     */
    public void clearAllInactiveAlarms(DefinitionPath pDefinitionPath)
    {
        if (log.isDebug()) log.debug(this + ".clearAllInactiveAlarms(" + pDefinitionPath + ")");

        RuleAlarms ruleAlarms = ruleAlarmsMap.get(pDefinitionPath);
        if (ruleAlarms != null)
        {
            if (ruleAlarms.clearAllInactiveAlarms())
            {
                if (log.isDebug()) log.debug(this + ".clearAllInactiveAlarms() - removed " + pDefinitionPath);
                ruleAlarmsMap.remove(pDefinitionPath);
            }
        }

        checkMaxSeverity(null);
    }

    /**
     * Unlike the other clearing methods, the entry stays in the map whatever clearAll returns; the
     * severity is always rechecked.
     */
    public void clearAllAlarms(DefinitionPath definitionPath)
    {
        if (log.isDebug()) log.debug(this + ".clearAllAlarms(" + definitionPath + ")");

        RuleAlarms ruleAlarms = ruleAlarmsMap.get(definitionPath);
        if (ruleAlarms != null)
        {
            if (log.isDebug()) log.debug(this + ".clearAllAlarms() - found RuleAlarms");
            ruleAlarms.clearAll();
        }

        checkMaxSeverity(null);
    }

    @Override
    public String toString()
    {
        return "MEAlarms(" + alarmOwner.getMonitoredEntityName() + ")";
    }

    /**
     * Collects the alarms of all rules that match the given filter.
     */
    public List<Alarm> getMatchingAlarms(Filter<Alarm> filter)
    {
        if (log.isDebug()) log.debug(this + ".getMatchingAlarms(" + filter + ")");

        // Each RuleAlarms appends its matches to the same list, so the result spans all paths in
        // map iteration order.
        List<Alarm> alarms = new ArrayList<Alarm>();
        for (RuleAlarms ruleAlarms : ruleAlarmsMap.values())
        {
            ruleAlarms.getMatchingAlarms(alarms, filter);
        }

        return alarms;
    }

    // Accessor methods for Max Severity

    private void checkMaxSeverity(final Alarm cause)
    {
        if (log.isDebug()) log.debug(this + ".checkMaxSeverityAndPersist(" + cause + ")");
        // The single-argument form always commits the state when the severity changes.
        checkMaxSeverity(true, cause);
    }

    /**
     * Rescans every alarm from NORMAL upward. Only error severities on non-snoozed alarms count.
     * The change time is the cause's time last raised, or the current time when cause is null.
     * Example: if the only error alarms left are snoozed and the cache held an error level, the
     * result is NORMAL and the owner is notified.
     */
    private void checkMaxSeverity(boolean commitState, final Alarm cause)
    {
        if (log.isDebug())
            log.debug(this + ".checkMaxSeverity(" + commitState + ", " + cause + ")");

        Severity maxSeverity = Severity.NORMAL;
        long timeMaxSeverity = System.currentTimeMillis();
        if (cause != null)
        {
            timeMaxSeverity = cause.getTimeLastRaised();
        }

        for (RuleAlarms ruleAlarms : ruleAlarmsMap.values())
        {
            for (Alarm alarm : ruleAlarms.getAlarms())
            {
                if (alarm.getSeverity().isError() && !alarm.isSnoozed())
                {
                    maxSeverity = Severity.max(maxSeverity, alarm.getSeverity());
                }
            }
        }

        // Equal results make no owner call, so repeated rescans after no-op changes stay silent.
        if (!currMaxSeverity.equals(maxSeverity))
        {
            if (log.isDebug())
                log.debug(this + ".checkMaxSeverity() - changed from " + currMaxSeverity + " to " + maxSeverity);

            currMaxSeverity = maxSeverity;
            alarmOwner.severityChanged(currMaxSeverity, timeMaxSeverity, commitState);
        }
    }

    public Severity getMaxSeverity()
    {
        // Returns the cached value from the last rescan; no rescan happens here.
        return currMaxSeverity;
    }

    /**
     * Returns null when the path has no group or RuleAlarms has nothing under the key.
     */
    public Alarm getLatestAlarm(DefinitionPath pDefinitionPath, String key)
    {
        if (log.isDebug()) log.debug(this + ".getLatestAlarm(" + pDefinitionPath + ", " + key);

        Alarm alarm = null;
        RuleAlarms ruleAlarms = ruleAlarmsMap.get(pDefinitionPath);
        if (ruleAlarms != null)
        {
            alarm = ruleAlarms.getLatestAlarm(key);
        }

        if (log.isDebug()) log.debug(this + ".getLatestAlarm() - returned " + alarm);
        return alarm;
    }

    /**
     * Identifies one occurrence by key and first-raised time; returns null when the path has no
     * group or no such occurrence exists.
     */
    public Alarm getAlarm(DefinitionPath pDefinitionPath, String key, long timeFirstRaised)
    {
        if (log.isDebug()) log.debug(this + ".getAlarm(" + pDefinitionPath + ", " + key + ", " + TimeUtils.toDeveloperDateTimeString(timeFirstRaised));

        Alarm alarm = null;
        RuleAlarms ruleAlarms = ruleAlarmsMap.get(pDefinitionPath);
        if (ruleAlarms != null)
        {
            alarm = ruleAlarms.getAlarm(key, timeFirstRaised);
        }

        if (log.isDebug()) log.debug(this + ".getAlarm() - returned " + alarm);
        return alarm;
    }

    /**
     * Drops the group when RuleAlarms reports it empty after the change. No severity check
     * follows.
     */
    public void applyAcknowledgementChange(DefinitionPath definitionPath, boolean requiresAcknowledgement)
    {
        if (log.isDebug()) log.debug(this + ".applyAcknowledgementChange(" + definitionPath + ", " + requiresAcknowledgement);

        RuleAlarms ruleAlarms = ruleAlarmsMap.get(definitionPath);
        if (ruleAlarms != null)
        {
            if (ruleAlarms.applyAcknowledgementChange(requiresAcknowledgement))
            {
                if (log.isDebug()) log.debug(this + ".applyAcknowledgementChange() - removed " + definitionPath);
                ruleAlarmsMap.remove(definitionPath);
            }
        }
    }

    /**
     * The Acknowledgement drives the work by calling back into this instance. An ADKException is
     * logged and swallowed, so the caller is not told of the failure.
     */
    public void acknowledgeAlarms(Acknowledgement acknowledgement)
    {
        if (log.isDebug()) log.debug(this + ".acknowledgeAlarms - " + acknowledgement);

        try
        {
            acknowledgement.acknowledge(this);
        }
        catch (ADKException e)
        {
            log.error("Acknowledgement of alarms failed : " + e, e);
        }
    }

    /**
     * Groups reporting true after acknowledging are removed. A single rescan follows, since
     * acknowledged alarms may have left the map.
     */
    public void acknowledgeAll(String acknowledgedBy, String acknowledgedComment)
    {
        if (log.isDebug()) log.debug(this + ".acknowledgeAll(" + acknowledgedBy + ", " + acknowledgedComment + ")");

        for (Iterator<RuleAlarms> iterator = ruleAlarmsMap.values().iterator(); iterator.hasNext(); )
        {
            RuleAlarms ruleAlarms = iterator.next();
            if (ruleAlarms.acknowledgeAll(acknowledgedBy, acknowledgedComment))
            {
                iterator.remove();
            }
        }

        checkMaxSeverity(null);
    }

    /**
     * Unlike acknowledgeAlarm, the severity is rechecked only when the path has a group.
     */
    public void acknowledgeRule(DefinitionPath rulePath, String acknowledgedBy, String acknowledgedComment)
    {
        if (log.isDebug()) log.debug(this + ".acknowledgeRule(" + rulePath + "," + acknowledgedBy + ", " + acknowledgedComment + ")");

        RuleAlarms ruleAlarms = ruleAlarmsMap.get(rulePath);
        if (ruleAlarms != null)
        {
            if (ruleAlarms.acknowledgeAll(acknowledgedBy, acknowledgedComment))
            {
                ruleAlarmsMap.remove(rulePath);
            }

            checkMaxSeverity(null);
        }
    }

    /**
     * Selects one occurrence by key and first-raised time; the group is dropped if it becomes
     * empty.
     */
    public void acknowledgeAlarm(DefinitionPath rulePath, String key, long timeFirstRaised, String acknowledgedBy, String acknowledgedComment)
    {
        if (log.isDebug()) log.debug(this + ".acknowledgeAlarm(" + rulePath + "," + key + "," + TimeUtils.toDeveloperDateTimeString(timeFirstRaised) + ", " + acknowledgedBy + ", " + acknowledgedComment + ")");

        RuleAlarms ruleAlarms = ruleAlarmsMap.get(rulePath);
        if (ruleAlarms == null)
        {
            if (log.isDebug()) log.debug(this + ".acknowledgeAlarm - no alarms for rule " + rulePath);
        }
        else
        {
            if (ruleAlarms.acknowledgeAlarm(key, timeFirstRaised, acknowledgedBy, acknowledgedComment))
            {
                ruleAlarmsMap.remove(rulePath);
                if (log.isDebug()) log.debug(this + ".acknowledgeAlarms - removed " + rulePath);
            }
        }

        // Runs even when the path had no group, so the cache is always refreshed.
        checkMaxSeverity(null);
    }

    /**
     * @param alarmSeverityCounts an array the size of AlarmSeverity.
     */
    public void getAlarmSeverityCounts(int[] alarmSeverityCounts)
    {
        if (log.isDebug()) log.debug(this + ".getAlarmSeverityCounts()");

        for (RuleAlarms ruleAlarms : ruleAlarmsMap.values())
        {
            ruleAlarms.getAlarmSeverityCounts(alarmSeverityCounts);
        }
    }

    /**
     * Neither removes the entry nor rechecks the severity. Because snoozed alarms are skipped by
     * checkMaxSeverity, the cache reflects the snooze only after a later rescan.
     */
    public void applySnoozeToAlarmsRequiringAck(DefinitionPath definitionPath, RuleSnoozeComponent ruleSnoozeComponent)
    {
        if (log.isDebug()) log.debug(this + ".applySnoozeToAlarmsRequiringAck(" + definitionPath + ", " + ruleSnoozeComponent);

        RuleAlarms ruleAlarms = ruleAlarmsMap.get(definitionPath);
        if (ruleAlarms != null)
        {
            ruleAlarms.applySnoozeToAlarmsRequiringAck(ruleSnoozeComponent);
        }
    }

    /**
     * Drops the group when RuleAlarms reports it empty; no severity check follows.
     */
    public void applyExclusionsToAlarmsRequiringAck(DefinitionPath definitionPath, RuleExclusionsComponent ruleExclusionsComponent)
    {
        if (log.isDebug()) log.debug(this + ".applyExclusionsToAlarmsRequiringAck(" + definitionPath + ", " + ruleExclusionsComponent);

        RuleAlarms ruleAlarms = ruleAlarmsMap.get(definitionPath);
        if (ruleAlarms != null)
        {
            if (ruleAlarms.applyExclusionsToAlarmsRequiringAck(ruleExclusionsComponent))
            {
                ruleAlarmsMap.remove(definitionPath);
            }
        }
    }

    /**
     * Accessor for tests.
     */
    public AlarmsTestAccessor getTestAccessor()
    {
        // Each call returns a new accessor bound to this instance.
        return new AlarmsTestAccessor();
    }

    /**
     * Inner class that exposes private operations of the enclosing MEAlarms to tests.
     */
    public class AlarmsTestAccessor
    {
        public Alarm getAlarm(DefinitionPath definitionPath, String key)
        {
            // Uses getOrCreateRuleAlarms, so looking up an unknown path leaves an empty group in
            // the map.
            return getOrCreateRuleAlarms(definitionPath).getLatestAlarm(key);
        }

        public void deleteAllAlarmsExcept(final Alarm alarmToKeep)
        {
            MEAlarms.this.deleteAllAlarmsExcept(alarmToKeep);
        }

        public void checkMaxSeverity(final Alarm alarm)
        {
            // Goes through the single-argument form, so any severity change is committed.
            MEAlarms.this.checkMaxSeverity(alarm);
        }
    }
}
