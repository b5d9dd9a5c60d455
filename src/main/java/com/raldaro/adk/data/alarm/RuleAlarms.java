package com.raldaro.adk.data.alarm;

import com.raldaro.adk.configuration.component.RuleExclusionsComponent;
import com.raldaro.adk.configuration.component.RuleSnoozeComponent;
import com.raldaro.adk.configuration.component.Snooze;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.store.ssr.SSRService;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.util.Filter;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the alarms of one rule instance, grouped per data key into DataKeyAlarms. Keys are
 * case-insensitive, and a null key is stored under NULL_KEY. Most mutating methods drop a key's
 * entry once its DataKeyAlarms reports that it is empty.
 */
public class RuleAlarms {
    /**
     * A <code>String</code> that is used when the alarm key is
     * <code>null</code>: this is required as a <code>ConcurrentMap</code>
     * does not allow <code>null</code> in either a key or value.
     */
    private final static String NULL_KEY = "null key !! @@ ++ ~~ ==";

    /**
     * The <code>DataKeyAlarms</code>'s in this collection, each of which has
     * one or more <code>Alarm</code>'s.
     */
    private final ConcurrentMap<String, DataKeyAlarms> dataKeyAlarmsMap
        = new ConcurrentHashMap<String, DataKeyAlarms>(32, 0.5f);

    /**
     * Appropriate for logging in English.
     */
    private String ruleAlarmsName;

    /**
     * The definition path of the parent rule instance.
     */
    private final DefinitionPath definitionPath;

    /**
     * String version of definition path; avoid having to repeatedly create.
     */
    private final String definitionPathAsString;

    /**
     * The <code>DataService</code>.
     */
    private final DataService dataService;

    /**
     * The <code>SSRService</code>.
     */
    private final SSRService ssrService;

    /**
     * An <code>AlarmOwner</code> to be passed to the <code>Alarm</code>
     * objects when raised.
     */
    private final AlarmOwner alarmOwner;

    /**
     * The <code>EventService</code>.
     */
    private final EventService eventService;
    
    /**
     * Constructs a new, empty <code>RuleAlarms</code>'s with specified
     * <code>definitionPath</code> and service references.
     *
     * @param pDefinitionPath the non-<code>null</code> defn path of parent rule instance.
     * @param pDataService        the <code>DataService</code>.
     * @param pSSRService      the <code>SSRService</code>.
     * @param pEventService       the <code>EventService</code>.
     * @param pAlarmOwner         the <code>AlarmOwner</code>.
     */
    public RuleAlarms(final DefinitionPath pDefinitionPath,
                      final DataService pDataService,
                      final SSRService pSSRService,
                      final EventService pEventService,
                      final AlarmOwner pAlarmOwner) {
        // Checked only when assertions are enabled. Without them, a null path fails with a
        // NullPointerException at definitionPath.toString() below.
        assert pDefinitionPath != null : "definitionPath is a required parameter";

        this.eventService = pEventService;
        this.dataService = pDataService;
        this.ssrService = pSSRService;
        this.alarmOwner = pAlarmOwner;
        this.definitionPath = pDefinitionPath;

        // Built once, so that toString, used in every debug line, does not rebuild the name each
        // time.
        definitionPathAsString = definitionPath.toString();

        ruleAlarmsName = "RuleAlarms(" + definitionPathAsString + ")";

        if (log.isDebug()) {
            log.debug(this + " constructed");
        }
    }

    /**
     * Finds or creates (i.e. if it doesn't already exist) a
     * <code>DataKeyAlarms</code> object that stores alarms for the specified
     * <code>dataKey</code>.
     *
     * @param dataKey the alarm data key.
     * @return the existing or newly created <code>DataKeyAlarms</code> object
     *         for the data key.
     */
    private DataKeyAlarms getOrCreateDataKeyAlarms(final String dataKey) {
        if (log.isDebug()) {
            log.debug(this + ".getOrCreateDataKeyAlarms(" + dataKey + ")");
        }

        // Both the lookup and the insert go through convertKey, so "CpuLoad" and "cpuload" share
        // one entry. The new DataKeyAlarms still receives dataKey as passed, in its original case.
        DataKeyAlarms dataKeyAlarms = dataKeyAlarmsMap.get(convertKey(dataKey));

        if (dataKeyAlarms == null) {
            dataKeyAlarms = new DataKeyAlarms(definitionPath,
                                              dataKey,
                                              dataService,
                                              ssrService,
                                              eventService,
                                              alarmOwner);

            dataKeyAlarmsMap.put(convertKey(dataKey), dataKeyAlarms);
            if (log.isDebug()) {
                log.debug(this + ".getOrCreateDataKeyAlarms() - created DataKeyAlarms");
            }
        }

        return dataKeyAlarms;
    }

    /**
     * Converts keys to avoid <code>null</code> as per the requirements of
     * having a <code>java.util.concurrent.ConcurrentMap</code>.
     *
     * @param dataKey the key for an alarm.
     * @return a non-<code>null</code> key, using {@link #NULL_KEY} as the
     *         final result when a <code>null</code> key is presented.
     */
    private String convertKey(final String dataKey) {
        if (dataKey == null) {
            return NULL_KEY;
        } else if (dataKey == NULL_KEY) {
            return NULL_KEY;
        } else {
            return dataKey.toLowerCase(); // lower case to allow for case-insensitive data keys
        }
    }

    /**
     * Gets a specific <code>Alarm</code> for a specific <code>dataKey</code>
     * and <code>timeFirstRaised</code>.
     *
     * @param dataKey        the alarm key.
     * @param timeFirstRaised the <code>Alarm</code>'s <code>timeFirstRaised</code>.
     * @return the matching alarm, or <code>null</code> if no alarm.
     *
     * @see Alarm
     */
    public Alarm getAlarm(final String dataKey, final long timeFirstRaised) {
        if (log.isDebug()) {
            log.debug(this + ".getAlarm(" + dataKey + ", " +
                      TimeUtils.toDeveloperDateTimeString(timeFirstRaised) + ")");
        }

        // A null result covers both an unknown key and a key with no alarm raised at that time.
        Alarm alarm = null;
        final DataKeyAlarms dataKeyAlarms = dataKeyAlarmsMap.get(convertKey(dataKey));
        if (dataKeyAlarms != null) {
            alarm = dataKeyAlarms.getAlarm(timeFirstRaised);
        }

        if (log.isDebug()) {
            log.debug(this + ".getAlarm() - returned " + alarm);
        }

        return alarm;
    }

    /**
     * Gets the latest <code>Alarm</code> for this specific <code>dataKey</code>.
     *
     * @param dataKey the alarm key.
     * @return the latest alarm that matches the alarm key, or <code>null</code>
     *         if there is no latest alarm.
     */
    public Alarm getLatestAlarm(final String dataKey) {
        if (log.isDebug()) {
            log.debug(this + ".getLatestAlarm(" + dataKey + ")");
        }

        // Null when the key has no entry or the entry has no latest alarm.
        Alarm alarm = null;
        final DataKeyAlarms dataKeyAlarms = dataKeyAlarmsMap.get(convertKey(dataKey));
        if (dataKeyAlarms != null) {
            alarm = dataKeyAlarms.getLatestAlarm();
        }

        if (log.isDebug()) {
            log.debug(this + ".getLatestAlarm() - returned " + alarm);
        }

        return alarm;
    }

    /**
     * Gets all the <code>Alarm</code>'s represented by this
     * <code>RuleAlarms</code> object.
     *
     * @return a <code>Collection</code> that contains all of the
     *         <code>Alarm</code>'s represented by this object.
     */
    public Collection<Alarm> getAlarms() {
        if (log.isDebug()) {
            log.debug(this + ".getAlarms()");
        }

        // A new list is built on each call. Its order follows ConcurrentHashMap iteration and is
        // not fixed.
        final ArrayList<Alarm> alarmList = new ArrayList<Alarm>();

        for (DataKeyAlarms dataKeyAlarms : dataKeyAlarmsMap.values()) {
            dataKeyAlarms.getAlarms(alarmList);
        }

        return alarmList;
    }

    /**
     * Collects the <code>Alarm</code>'s intended for persistence.
     *
     * @param alarmList the <code>List&lt;Alarm&gt;</code> to add to.
     */
    public void collectPersistentAlarms(final List<Alarm> alarmList) {
        if (log.isDebug()) {
            log.debug(this + ".collectPersistentAlarms()");
        }

        // The caller's list goes to each key as is. This method neither clears nor allocates it.
        for (DataKeyAlarms dataKeyAlarms : dataKeyAlarmsMap.values()) {
            dataKeyAlarms.collectPersistentAlarms(alarmList);
        }
    }

    /**
     * Indicates whether the child <code>Alarm</code>'s are currently empty.
     *
     * @return <code>true</code> if there are no child alarms, else
     *         <code>false</code>.
     */
    public boolean isEmpty() {
        // Counts key entries, not alarms. An entry holding no alarms still counts until one of the
        // removing methods drops it.
        final boolean empty = dataKeyAlarmsMap.isEmpty();
        if (log.isDebug()) {
            log.debug(this + ".isEmpty() - returned " + empty);
        }
        return empty;
    }

    /**
     * Adds a persisted <code>Alarm</code>.
     *
     * @param alarm the <code>Alarm</code> to add.
     */
    public void addPersistedAlarm(final Alarm alarm) {
        if (log.isDebug()) {
            log.debug(this + ".add(" + alarm + ")");
        }

        // Persisted alarms are grouped under their own key, so a key seen for the first time gets
        // a new entry.
        final DataKeyAlarms dataKeyAlarms = getOrCreateDataKeyAlarms(alarm.getKey());
        dataKeyAlarms.addPersistedAlarm(alarm);
    }

    /**
     * Clears the latest alarm for the <code>dataKey</code>.
     *
     * @param dataKey the key in question.
     *
     * @return the cleared <code>Alarm</code>, or <code>null</code> if there
     *         are no alarms for the key.
     */
    public Alarm clear(final String dataKey) {
        if (log.isDebug()) {
            log.debug(this + ".clear(" + dataKey + ")");
        }

        // When the key has no entry, nothing is cleared and null is returned.
        final DataKeyAlarms dataKeyAlarms = dataKeyAlarmsMap.get(convertKey(dataKey));
        if (dataKeyAlarms == null) {
            return null;
        }

        final Alarm clearedAlarm = dataKeyAlarms.getLatestAlarm();
        if (clearedAlarm == null) {
            // The entry exists but has no latest alarm, so it is dropped and null is returned.
            dataKeyAlarmsMap.remove(convertKey(dataKey));
            if (log.isDebug()) {
                log.debug(this + ".clear() - no latest;  removed " + dataKey);
            }
        } else {
            // Only the latest alarm is cleared. Older alarms for the key stay, and the entry is
            // kept until none remain.
            dataKeyAlarms.clear(clearedAlarm);
            if (dataKeyAlarms.isEmpty()) {
                dataKeyAlarmsMap.remove(convertKey(dataKey));
                if (log.isDebug()) {
                    log.debug(this + ".clear() - now empty; removed " + dataKey);
                }
            }
        }
        return clearedAlarm;
    }

    /**
     * Clears all alarms.
     *
     * @return <code>true</code> if this <code>RuleAlarms</code> object is now
     *         empty, otherwise false.
     */
    public boolean clearAll() {
        if (log.isDebug()) {
            log.debug(this + ".clearAll()");
        }

        // Removing through the values iterator also removes the mapping from the
        // ConcurrentHashMap. A key is dropped only when its own clearAll returns true.
        final Iterator<DataKeyAlarms> iterator = dataKeyAlarmsMap.values().iterator();
        while (iterator.hasNext()) {
            final DataKeyAlarms dataKeyAlarms = iterator.next();
            if (dataKeyAlarms.clearAll()) {
                if (log.isDebug()) {
                    log.debug(this + ".clearAll() - removed " + dataKeyAlarms);
                }
                iterator.remove();
            }
        }

        if (log.isDebug()) {
            log.debug(this + ".clearAll() - size = " + dataKeyAlarmsMap.size());
        }

        // True when no key entries remain, whether they were emptied now or before.
        return dataKeyAlarmsMap.size() == 0;
    }

    /**
     * Clears all <code>Alarm</code>'s that match the supplied filter.
     *
     * @param filter      the <code>Filter</code>.
     * @param clearedSome set to <code>true</code> if some <code>Alarm</code>'s
     *                    cleared.
     *
     * @return <code>true</code> if all Alarms for this Rule are clear
     *         otherwise <code>false</code>
     */
    public boolean clearMatchingAlarms(final Filter<Alarm> filter, final AtomicBoolean clearedSome) {
        if (log.isDebug()) {
            log.debug(this + ".clearMatchingAlarms(" + filter + ")");
        }

        // clearedSome is handed to every key and never reset here, so the caller must set it to
        // false before the call if a fresh result is wanted.
        final Iterator<DataKeyAlarms> iterator = dataKeyAlarmsMap.values().iterator();
        while (iterator.hasNext()) {
            final DataKeyAlarms dataKeyAlarms = iterator.next();
            if (dataKeyAlarms.clearMatchingAlarms(filter, clearedSome)) {
                if (log.isDebug()) {
                    log.debug(this + ".clearMatchingAlarms() - removed " + dataKeyAlarms);
                }
                iterator.remove();
            }
        }

        if (log.isDebug()) {
            log.debug(this + ".clearMatchingAlarms() - size = " + dataKeyAlarmsMap.size());
        }

        return dataKeyAlarmsMap.size() == 0;
    }

    /**
     * Gets all <code>Alarm</code>'s for this <code>RuleAlarms</code> that
     * satisfy a filter.
     *
     * @param pAlarms the <code>List</code> previously allocated.
     * @param filter  the <code>Filter</code>.
     */
    public void getMatchingAlarms(final List<Alarm> pAlarms, final Filter<Alarm> filter) {
        if (log.isDebug()) {
            log.debug(this + ".getMatchingAlarms()");
        }

        // Matches from all keys go into the same caller-supplied list, which is not cleared first.
        for (DataKeyAlarms dataKeyAlarms : dataKeyAlarmsMap.values()) {
            dataKeyAlarms.getMatchingAlarms(pAlarms, filter);
        }
    }

    /**
     * Gets the <code>DefinitionPath</code> of the rule runtime definition
     * path for the <code>Rule</code> associated with this object.
     *
     * @return the rule runtime definition path.
     */
    public DefinitionPath getDefinitionPath() {
        return definitionPath;
    }

    /**
     * Gets the total number of alarms for all alarm keys.
     *
     * @return the total number of alarms.
     */
    public int size() {
        // A sum over all keys. Concurrent changes to the map may or may not be reflected, because
        // ConcurrentHashMap iteration is weakly consistent.
        int size = 0;
        for (DataKeyAlarms dataKeyAlarms : dataKeyAlarmsMap.values()) {
            size += dataKeyAlarms.size();
        }
        if (log.isDebug()) {
            log.debug(this + ".size() - returned " + size);
        }
        return size;
    }

    /**
     * Marks all <code>DataKeyAlarms</code>'s as inactive as part of an alarm
     * 'sweep'; those alarms that are still marked as inactive afterwards are
     * cleared by {@link #clearAllInactiveAlarms()}.
     */
    public void markAllAlarmsAsInactive() {
        if (log.isDebug()) {
            log.debug(this + ".markAllAlarmsAsInactive()");
        }

        // Keys created after this loop starts may or may not be marked.
        for (DataKeyAlarms dataKeyAlarms : dataKeyAlarmsMap.values()) {
            dataKeyAlarms.markAllAlarmsAsInactive();
        }
    }

    /**
     * Clears all inactive alarms as part of an alarm 'sweep'.
     *
     * @return <code>true</code> if this <code>RuleAlarms</code> object is now
     *         empty, otherwise false.
     */
    public boolean clearAllInactiveAlarms() {
        if (log.isDebug()) {
            log.debug(this + ".clearAllInactiveAlarms()");
        }

        // A true result from a key means it holds no alarms after the sweep.
        final Iterator<DataKeyAlarms> iterator = dataKeyAlarmsMap.values().iterator();
        while (iterator.hasNext()) {
            final DataKeyAlarms dataKeyAlarms = iterator.next();
            if (dataKeyAlarms.clearAllInactiveAlarms()) {
                iterator.remove();
            }
        }

        if (log.isDebug()) {
            log.debug(this + ".clearAllInactiveAlarms() - size = " + dataKeyAlarmsMap.size());
        }

        return dataKeyAlarmsMap.size() == 0;
    }

    /**
     * Deletes all but the alarm specified by the parameters.
     *
     * @param alarmToKeep the <code>Alarm</code> to keep.
     *
     * @return <code>true</code> if this <code>RuleAlarms</code> object is now
     *         empty, otherwise false.
     */
    public boolean deleteAllAlarmsExcept(final Alarm alarmToKeep) {
        if (log.isDebug()) {
            log.debug(this + ".deleteAllAlarmsExcept(" + alarmToKeep + ")");
        }

        // alarmToKeep is offered to every key. Each key decides whether it holds that alarm, and
        // any key left empty is dropped.
        final Iterator<DataKeyAlarms> iterator = dataKeyAlarmsMap.values().iterator();
        while (iterator.hasNext()) {
            final DataKeyAlarms dataKeyAlarms = iterator.next();
            if (dataKeyAlarms.deleteAllAlarmsExcept(alarmToKeep)) {
                iterator.remove();
            }
        }

        if (log.isDebug()) {
            log.debug(this + ".deleteAllAlarmsExcept() - size = " + dataKeyAlarmsMap.size());
        }

        return dataKeyAlarmsMap.size() == 0;
    }

    /**
     * Deletes all the alarms being handled by this <code>RuleAlarms</code>.
     *
     * @return <code>true</code> if this <code>RuleAlarms</code> object is now
     *         empty, otherwise false.
     */
    public boolean deleteAllAlarms() {
        if (log.isDebug()) {
            log.debug(this + ".deleteAllAlarms()");
        }

        final Iterator<DataKeyAlarms> iterator = dataKeyAlarmsMap.values().iterator();
        while (iterator.hasNext()) {
            final DataKeyAlarms dataKeyAlarms = iterator.next();
            if (dataKeyAlarms.deleteAllAlarms()) {
                iterator.remove();
            }
        }

        if (log.isDebug()) {
            log.debug(this + ".deleteAllAlarms() - size = " + dataKeyAlarmsMap.size());
        }

        return dataKeyAlarmsMap.size() == 0;
    }

    @Override
    public String toString() {
        return ruleAlarmsName;
    }

    /**
     * Raises, where possible, a single alarm for an <code>Alarm</code>.
     *
     * @param rule         the <code>Rule</code>.
     * @param alarm        the <code>Alarm</code>.
     * @param fireEvent    <code>true</code> if an alarm event should be fired.
     * @param isSnoozeStateChange <code>true</code> if the snooze state changed
     */
    public void raise(final Rule rule, final Alarm alarm, final boolean fireEvent, final boolean isSnoozeStateChange) {
        // Both checks run only with assertions enabled. Otherwise a null alarm fails at
        // alarm.getKey() or inside raiseAlarmForEventRule.
        assert alarm != null : "alarm is a required parameter";
        assert definitionPath.equals(alarm.getRuleRuntimeDefnPath()) :
          // should be impossible
          "Alarm " + alarm + " cannot be added; wrong path";

        if (log.isDebug()) {
            log.debug(this + ".raise(" + rule + ", " + alarm + "," + fireEvent + ")");
        }

        if (rule.isEventRule()) {
            if (log.isDebug()) {
                log.debug(this + ".raise() - is event rule");
            }

            raiseAlarmForEventRule(rule, alarm, fireEvent, isSnoozeStateChange);
        } else {
            if (log.isDebug()) {
                log.debug(this + ".raise() - not event rule");
            }

            // The entry may be created here only to be removed again below when the raise leaves
            // it empty.
            final DataKeyAlarms dataKeyAlarms = getOrCreateDataKeyAlarms(alarm.getKey());
            dataKeyAlarms.raise(alarm, fireEvent, isSnoozeStateChange);

            // the raise may have left no alarms for this key; in that case
            // the dataKeyAlarms is removed

            if (dataKeyAlarms.isEmpty()) {
                if (log.isDebug()) {
                    log.debug(this + ".raise() - removed " + alarm.getKey());
                }
                dataKeyAlarmsMap.remove(convertKey(alarm.getKey()));
            }
        }
    }

    /**
     * Raises, where possible, all of the alarms generated for a <code>Rule</code>
     * for a single script run. Event rules, rules requiring acknowledgement
     * and other rules are each handled differently.
     *
     * @param rule          the <code>Rule</code>.
     * @param alarmList     the <code>List</code>.
     * @param isSnoozeStateChange <code>true</code> if the snooze state changed
     * @param timestamp     the timestamp of the current run
     */
    public void raiseAlarms(final Rule rule, final List<Alarm> alarmList,
                            final boolean isSnoozeStateChange, final long timestamp) {
        if (log.isDebug()) {
            log.debug(this + ".raiseAlarms(" + rule + ", " + alarmList.size() + ")");
        }

        if (rule.isEventRule()) {
            if (log.isDebug()) {
                log.debug(this + ".raiseAlarms() - is event rule");
            }

            // Event-rule alarms in a run always fire an event, unlike a single raise, where
            // fireEvent is supplied by the caller.
            for (Alarm alarm : alarmList) {
                raiseAlarmForEventRule(rule, alarm, true, isSnoozeStateChange);
            }
        } else if (rule.isRequiringAcknowledgement()) {
            if (log.isDebug()) {
                log.debug(this + ".raiseAlarms() - requires acknowledgement");
            }

            // Alarms that need acknowledgement are not swept: earlier alarms stay until
            // acknowledged. Once every alarm of the run has been raised, each key is given the
            // whole run list to set the condition cleared on its older alarms. This branch does
            // not drop entries that end up empty.
            for (Alarm alarm : alarmList) {
                final DataKeyAlarms dataKeyAlarms = getOrCreateDataKeyAlarms(alarm.getKey());
                dataKeyAlarms.raise(alarm, true, isSnoozeStateChange);
            }
            possiblySetConditionClearedOnOldAlarms(alarmList, timestamp);
        } else {
            if (log.isDebug()) {
                log.debug(this + ".raiseAlarms() - does not require acknowledgement");
            }

            // Mark-and-sweep: every stored alarm is marked inactive first, the alarms of this run
            // are raised, and whatever is still inactive is then cleared. For example, with alarms
            // held for keys a and b and a run that yields only a, the alarm for b is cleared. An
            // empty alarmList clears every alarm. Raising before marking would clear the alarms
            // just raised.
            markAllAlarmsAsInactive();
            for (Alarm alarm : alarmList) {
                final DataKeyAlarms dataKeyAlarms = getOrCreateDataKeyAlarms(alarm.getKey());
                dataKeyAlarms.raise(alarm, true, isSnoozeStateChange);
            }
            clearAllInactiveAlarms();
        }
    }

    /**
     * Lets each <code>DataKeyAlarms</code> set the condition cleared on its
     * older alarms, given the alarms of the current run.
     *
     * @param pAlarmList    the <code>List</code> of alarms
     * @param pTimeStamp    the <code>long</code> timeStamp of the current run
     */
    private void possiblySetConditionClearedOnOldAlarms(final List<Alarm> pAlarmList, final long pTimeStamp) {
        for (DataKeyAlarms dataKeyAlarms : dataKeyAlarmsMap.values()) {
            dataKeyAlarms.possiblySetConditionClearedOnOldAlarms(pAlarmList, pTimeStamp);
        }
    }

    /**
     * Raises a specific alarm for an event rule.
     *
     * @param rule the <code>Rule</code>.
     * @param alarm the alarm to raise
     * @param fireEvent should an alarm event be fired
     * @param isSnoozeStateChange <code>true</code> if the snooze state changed
     */
    private void raiseAlarmForEventRule(final Rule rule, final Alarm alarm, final boolean fireEvent,
                                        final boolean isSnoozeStateChange) {
        if (log.isDebug()) {
            log.debug(this + ".raiseAlarmForEventRule(" + rule + ", " + alarm + "," + fireEvent + ")");
        }

        DataKeyAlarms dataKeyAlarms = dataKeyAlarmsMap.get(convertKey(alarm.getKey()));

        // For a rule without acknowledgement, each event replaces the key's earlier alarms. With
        // acknowledgement, earlier alarms are kept and the new one is added beside them.
        if ((dataKeyAlarms != null) && !dataKeyAlarms.isEmpty() && !rule.isRequiringAcknowledgement()) {
            // we have some alarms and this rule is not ack required
            dataKeyAlarms.clearAll();
        }

        // A NORMAL event raises nothing, so it can only clear. When the key had no entry,
        // dataKeyAlarms is still null here, and the removal check below has to allow for that.
        if (alarm.getSeverity() != Severity.NORMAL) {
            dataKeyAlarms = getOrCreateDataKeyAlarms(alarm.getKey());
            dataKeyAlarms.raise(alarm, fireEvent, isSnoozeStateChange);
        }

        // no alarms may be left for this key; in that case the
        // dataKeyAlarms is removed

        if ((dataKeyAlarms != null) && dataKeyAlarms.isEmpty()) {
            if (log.isDebug()) {
                log.debug(this + ".raiseAlarmForEventRule - removed " + alarm.getKey());
            }

            dataKeyAlarmsMap.remove(convertKey(alarm.getKey()));
        }
    }

    /**
     * Applies a change to whether the <code>Alarm</code>'s in this
     * <code>RuleAlarms</code> require acknowledgement.
     *
     * @param requiresAcknowledgement whether an acknowledgement is required.
     *
     * @return <code>true</code> if this <code>RuleAlarms</code> object is now
     *         empty, otherwise false.
     */
    public boolean applyAcknowledgementChange(final boolean requiresAcknowledgement) {
        if (log.isDebug()) {
            log.debug(this + ".applyAcknowledgementChange(" + requiresAcknowledgement + ")");
        }

        // Each key applies the change itself. A true result means the key is now empty, and its
        // entry is removed.
        final Iterator<DataKeyAlarms> iterator = dataKeyAlarmsMap.values().iterator();
        while (iterator.hasNext()) {
            final DataKeyAlarms dataKeyAlarms = iterator.next();
            if (dataKeyAlarms.applyAcknowledgementChange(requiresAcknowledgement)) {
                iterator.remove();
            }
        }

        if (log.isDebug()) {
            log.debug(this + ".applyAcknowledgementChange() - size = " + dataKeyAlarmsMap.size());
        }

        return dataKeyAlarmsMap.size() == 0;
    }

    /**
     * Acknowledges a particular alarm for an alarm key. The acknowledgement is
     * for an alarm, not the key, so the specific alarm must be identified via
     * its <code>timeFirstRaised</code>.
     *
     * @param key           the alarm key.
     * @param timeFirstRaised the <code>Alarm</code>'s <code>timeFirstRaised</code>.
     * @param acknowledgedBy        the user signalling the acknowledgement.
     * @param message       an acknowledgement note about why the acknowledgement has been performed.
     *
     * @return <code>true</code> if this <code>RuleAlarms</code> object is now
     *         empty, otherwise false.
     */
    public boolean acknowledgeAlarm(final String key, final long timeFirstRaised,
                                    final String acknowledgedBy, final String message) {
        if (log.isDebug()) {
            log.debug(this + ".acknowledgeAlarm(" + key + ", " +
                      TimeUtils.toDeveloperDateTimeString(timeFirstRaised) + ", " +
                      acknowledgedBy + ", " + message + ")");
        }

        // An unknown key is not an error. The result still reports whether the whole map is empty,
        // so it can be true with nothing acknowledged.
        final DataKeyAlarms dataKeyAlarms = dataKeyAlarmsMap.get(convertKey(key));
        if (dataKeyAlarms == null) {
            if (log.isDebug()) {
                log.debug(this + ".acknowledgeAlarm: no alarms for key=" + key);
            }
            // no alarms for this key;  nothing to do
        } else {
            if (dataKeyAlarms.acknowledgeAlarm(timeFirstRaised, acknowledgedBy, message)) {
                if (log.isDebug()) {
                    log.debug(this + ".acknowledgeAlarm() - removed " + key);
                }
                // now empty so purge key

                dataKeyAlarmsMap.remove(convertKey(key));
            }
        }

        if (log.isDebug()) {
            log.debug(this + ".acknowledgeAlarm() - size = " + dataKeyAlarmsMap.size());
        }

        return dataKeyAlarmsMap.size() == 0;
    }

    /**
     * Acknowledges all alarms for this <code>RuleAlarms</code>.
     *
     * @param acknowledgedBy  the user signalling the acknowledgement.
     * @param message the acknowledgement note about why the acknowledgement has been performed.
     *
     * @return <code>true</code> if this <code>RuleAlarms</code> object is now
     *         empty, otherwise false.
     */
    public boolean acknowledgeAll(final String acknowledgedBy, final String message) {
        if (log.isDebug()) {
            log.debug(this + ".acknowledgeAll(" + acknowledgedBy + ", " + message + ")");
        }

        // Every key is acknowledged. Keys that report empty afterwards are dropped.
        final Iterator<DataKeyAlarms> iterator = dataKeyAlarmsMap.values().iterator();
        while (iterator.hasNext()) {
            final DataKeyAlarms dataKeyAlarms = iterator.next();
            if (dataKeyAlarms.acknowledgeAll(acknowledgedBy, message)) {
                iterator.remove();
            }
        }

        if (log.isDebug()) {
            log.debug(this + ".acknowledgeAll() - size = " + dataKeyAlarmsMap.size());
        }

        return dataKeyAlarmsMap.size() == 0;
    }

    /**
     * Gets the number of alarms in this store for each <code>severity</code>.
     *
     * @param alarmSeverityCounts a pre-allocated array of counts per severity.
     */
    public void getAlarmSeverityCounts(final int[] alarmSeverityCounts) {
        if (log.isDebug()) {
            log.debug(this + ".getAlarmSeverityCounts()");
        }

        // The same array is passed to every key, so all keys write into one set of counts.
        for (DataKeyAlarms dataKeyAlarms : dataKeyAlarmsMap.values()) {
            dataKeyAlarms.getAlarmSeverityCounts(alarmSeverityCounts);
        }
    }


    /**
     * Applies the specific snooze to any alarm for the applicable alarm
     * key.
     *
     * @param ruleSnoozeComponent Contains any snoozes for this rule. Snoozes may be
     *        nothing (null) or may be zero or more snoozes.
     */
    public void applySnoozeToAlarmsRequiringAck(final RuleSnoozeComponent ruleSnoozeComponent) {
        if (log.isDebug()) {
            log.debug(this + ".applySnoozeToAlarmsRequiringAck(" + ruleSnoozeComponent+")");
        }

        Map<String, Snooze> snoozes = null;

        if (ruleSnoozeComponent != null) {
            snoozes = ruleSnoozeComponent.getSnoozes();
        }

        // With no component, or no snooze map, every existing key gets a Snooze with the flag
        // false, which disables its snoozes.
        if (snoozes == null) {
            // there are no snoozes so we clear all existing
            // snooze flags from alarms that exist
            for (String key : dataKeyAlarmsMap.keySet()) {
                // Keys from keySet are already converted. Converting again returns the same entry,
                // and the disabling Snooze is built with the converted key, not the original case.
                final DataKeyAlarms dataKeyAlarms = dataKeyAlarmsMap.get(convertKey(key));
                if (dataKeyAlarms != null) {
                    //snooze of false to disable all snoozes
                    dataKeyAlarms.applySnoozeToAlarmsRequiringAck(new Snooze(key, false, "", 0L));
                }
            }
        } else {
            // now process the snoozes already in the map

            Collection<Snooze> values = snoozes.values();
            // Enabling snoozes runs before the pass that disables keys without a snooze. The
            // second pass skips keys that have a snooze entry, so the order only decides which
            // keys are touched.
            for (Snooze snooze : values) {
                String key = snooze.getKey();
                final DataKeyAlarms dataKeyAlarms = dataKeyAlarmsMap.get(convertKey(key));

                if (dataKeyAlarms != null) {
                    // a key that is not in the dataKeyAlarms Map (i.e. it has
                    // not yet been raised) is ignored
                     dataKeyAlarms.applySnoozeToAlarmsRequiringAck(snooze);
                }
            }

            // finally iterate over the datakeyAlarms collection and remove snoozes 
            // for any alarms where the snooze map does not contain an entry relating
            // to a particular key

            for ( DataKeyAlarms dataKeyAlarms : dataKeyAlarmsMap.values() ) {
                // This lookup uses the exact key the DataKeyAlarms was created with, without
                // conversion. A key not present in that exact form gets a disabling snooze, even
                // if the loop above applied one.
                Snooze snooze = snoozes.get(dataKeyAlarms.getDataKey());
                if (snooze == null) {
                    //snooze of false to disable all snoozes for this key
                    dataKeyAlarms.applySnoozeToAlarmsRequiringAck(new Snooze(dataKeyAlarms.getDataKey(), false, "", 0L));
                }
            }
        }
    }

    /**
     * Applies any exclusions to existing alarms that require acknowledgement
     * and subsequently removes any that match the exclusions from the
     * <code>dataKeyAlarmsMap</code>.
     *
     * @param ruleExclusionsComponent Contains any exclusions for this rule. Exclusions may be
     *        nothing (null) or may be zero or more excluded keys.
     * @return true if the <code>dataKeyAlarmsMap</code> is empty;
     *              false if it is <b>NOT</b> empty.
     */
    public boolean applyExclusionsToAlarmsRequiringAck(final RuleExclusionsComponent ruleExclusionsComponent) {
        if (log.isDebug()) {
            log.debug(this + ".applyExclusionsToAlarmsRequiringAck(" + ruleExclusionsComponent+")");
        }

        Collection<String> exclusions = null;

        if (ruleExclusionsComponent != null) {
            exclusions = ruleExclusionsComponent.getExclusions();
        }

        // A null component or null exclusions leaves all alarms as they are, and the method still
        // reports emptiness.
        if (exclusions != null) {
            // there are exclusions; iterate over them and remove any alarm that
            // matches any of the exclusions.
            for (String excludedKey : exclusions) {
                // Excluded keys go through convertKey, so exclusions match case-insensitively. An
                // entry is dropped when the key reports that it is now empty.
                final DataKeyAlarms dataKeyAlarms = dataKeyAlarmsMap.get(convertKey(excludedKey));
                if (dataKeyAlarms != null) {
                    // a key that is not in the dataKeyAlarms Map (i.e. it
                    // has not yet been raised) is ignored
                    if (dataKeyAlarms.applyExclusionsToAlarmsRequiringAck()) {
                        dataKeyAlarmsMap.remove(convertKey(excludedKey));
                    }
                }
            }
        }

        //Return emptyness of the dataKeyAlarmsMap
        return dataKeyAlarmsMap.isEmpty();
    }


    // -----------------------------------------------------------------------
    //
    //    NOT API
    //
    // -----------------------------------------------------------------------

    /**
     * Gets a non-API accessor for testing support.
     *
     * @return a <code>TestAccessor</code>.
     */
    public TestAccessor getTestAccessor() {
        // A new accessor on each call. It reads the live map, not a copy.
        return new TestAccessor();
    }

    /**
     * NOT API; gives tests access to the RuleAlarms dataKey map.
     */
    public class TestAccessor {
        public boolean isMapEmpty() {
            return dataKeyAlarmsMap.isEmpty();
        }
    }

    private static final Log log = new Log(RuleAlarms.class);
}
