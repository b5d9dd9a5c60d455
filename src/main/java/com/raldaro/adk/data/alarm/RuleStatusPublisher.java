/*
 * Reports, for each rule, the highest error severity among that rule's alarms across all monitored
 * entities, with alarms of one rule on different entities pooled into one tracker. The constructor
 * registers for alarm, alarm-deleted and status events and seeds the trackers from the alarms of
 * every enabled monitored entity, without sending anything. publishCurrentData sends one element
 * per known tracker. publishNewData drains the event queue, feeds each alarm to its tracker, and
 * sends only the trackers whose highest severity changed. The methods that touch the tracker map
 * are synchronized on the publisher.
 */
package com.raldaro.adk.data.alarm;

import com.raldaro.adk.comm.MessageSender;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.runtime.service.event.ADKEvent;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.runtime.service.event.EventType;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.EnhancedElement;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class RuleStatusPublisher extends StatusPublisher {
    static private final Log log = new Log(RuleStatusPublisher.class);

    // fields

    private Map<DefinitionPath, RuleSeverityTracker> severityTrackerMap;

    // constructors

    public RuleStatusPublisher(String pSubscriberID, Agent pAgent, MessageSender pMessageSender,
            EventService pEventService, StatusSubscriptionRequest pStatusSubscriptionRequest,
            ScheduleService pScheduleManager, int pSequenceNumber, boolean pPublishCurrentOnStart) {
        super(pSubscriberID, pAgent, pMessageSender, pEventService, pStatusSubscriptionRequest, pScheduleManager,
                pSequenceNumber, pPublishCurrentOnStart);
        // Load factor 0.5 keeps the table half empty, so it first grows after 512 trackers.
        this.severityTrackerMap = new HashMap<DefinitionPath, RuleSeverityTracker>(1024, 0.5f);

        if (log.isDebug()) {
            log.debug(this + ".AlarmPublisher()");
        }
        // Events that arrive during the seeding below are queued and replayed later; replaying an
        // alarm already seeded is harmless, because the tracker first subtracts the alarm's
        // earlier severity before adding the new one.
        pEventService.registerEventHandler(this, EventType.ALARM_EVENT);
        pEventService.registerEventHandler(this, EventType.ALARM_DELETED_EVENT);
        pEventService.registerEventHandler(this, EventType.STATUS_EVENT);

        // The changed-tracker result of updateSeverity is ignored while seeding; the first send
        // happens through publishCurrentData or publishNewData.
        Collection<MonitoredEntity> monitoredEntities = getAgent().getEnabledMonitoredEntities();
        for (MonitoredEntity monitoredEntity : monitoredEntities) {
            for (Alarm alarm : monitoredEntity.getAllAlarms()) {
                updateSeverity(alarm);
            }
        }

    }

    // methods

    @Override
    public synchronized void publishCurrentData() {
        if (log.isDebug()) {
            log.debug(this + ".publishCurrentData()");
        }
        // A tracker whose alarms have all cleared stays in the map and is reported as NORMAL.
        org.jdom.Element statusesElement = new org.jdom.Element("statuses");
        for (RuleSeverityTracker ruleSeverityTracker : severityTrackerMap.values()) {
            statusesElement.addContent(ruleSeverityTracker.toXML());
        }
        sendStatusMessage(statusesElement);
    }

    /**
     * Finds or creates the tracker for the alarm's rule, naming a new tracker after that first
     * alarm's display name, and returns it only when the update changed its highest severity (or
     * was its first update), otherwise null.
     */
    private synchronized RuleSeverityTracker updateSeverity(Alarm alarm) {
        DefinitionPath path = alarm.getRuleRuntimeDefnPath().toPathWithoutType(DefinitionType.MONITORED_ENTITY);
        RuleSeverityTracker ruleSeverityTracker = severityTrackerMap.get(path);
        if (ruleSeverityTracker == null) {
            ruleSeverityTracker = new RuleSeverityTracker(path, alarm.getDisplayName());
            severityTrackerMap.put(path, ruleSeverityTracker);
        }
        if (ruleSeverityTracker.updateSeverity(alarm)) {
            return ruleSeverityTracker;
        } else {
            return null;
        }
    }

    @Override
    protected synchronized void publishNewData() {
        if (log.isDebug()) {
            log.debug(this + ".publishNewData()");
        }
        // check for alarms
        ADKEvent adkEvent = this.getEventQueue().poll();
        // Stays null until some tracker changes, which is how an event batch with no severity
        // change sends no message.
        Set<RuleSeverityTracker> trackerSet = null;
        while (adkEvent != null) {
            if (adkEvent.getEventType() == EventType.ALARM_EVENT
                    || adkEvent.getEventType() == EventType.ALARM_DELETED_EVENT) {
                Alarm alarm = (Alarm) adkEvent.getEventData();
                trackerSet = processAlarm(trackerSet, alarm);
            } else if (adkEvent.getEventType() == EventType.STATUS_EVENT) {
                AlarmAndState alarmAndState = (AlarmAndState) adkEvent.getEventData();
                // A status event's payload may carry no alarm, in which case it has no effect on
                // rule severities.
                if (alarmAndState.getAlarm() != null) {
                    trackerSet = processAlarm(trackerSet, alarmAndState.getAlarm());
                }
            }
            adkEvent = getEventQueue().poll();
        } // while (adkEvent != null)
        if (trackerSet != null) {
            EnhancedElement statusesElement = new EnhancedElement("statuses");
            for (RuleSeverityTracker ruleSeverityTracker : trackerSet) {
                statusesElement.addContent(ruleSeverityTracker.toXML());
            }
            sendStatusMessage(statusesElement);
        }
    }

    /**
     * Creates the result set lazily; since trackers compare by rule path, a rule that changes
     * several times in one batch is sent once, with its latest severity.
     */
    private Set<RuleSeverityTracker> processAlarm(Set<RuleSeverityTracker> pTrackerSet, Alarm alarm) {
        Set<RuleSeverityTracker> trackerSet = pTrackerSet;
        RuleSeverityTracker ruleSeverityTracker = updateSeverity(alarm);
        if (ruleSeverityTracker != null) {
            if (trackerSet == null) {
                trackerSet = new HashSet<RuleSeverityTracker>(256, 0.5f);
            }
            trackerSet.add(ruleSeverityTracker);
        }
        return trackerSet;
    }

    /**
     * Tracks one rule: severityMap holds the current non-NORMAL severity of each live alarm, and
     * severityCounts counts the error-severity alarms per Severity ordinal so the highest one can
     * be found without scanning every alarm.
     */
    private static class RuleSeverityTracker {

        private final Map<String, Severity> severityMap;
        private final String name;
        private final DefinitionPath rulePath;
        private final String displayName;
        private final int[] severityCounts;
        private Severity highestSeverity = null;

        public RuleSeverityTracker(DefinitionPath pRulePath, String pDisplayName) {
            this.severityMap = new HashMap<String, Severity>(64, 0.5f);
            rulePath = pRulePath;
            displayName = pDisplayName;
            // Builds the PackageName$RuleName form that StatusCurrentRequest later splits at the
            // '$'.
            this.name = pRulePath.getDefinitionNameForType(DefinitionType.PACKAGE) + '$'
                    + pRulePath.getDefinitionNameForType(DefinitionType.RULE);
            // One counter per Severity constant, indexed by ordinal.
            severityCounts = new int[Severity.values().length];
            Arrays.fill(severityCounts, 0);
        }

        public org.jdom.Element toXML() {

            org.jdom.Element elem = new EnhancedElement("highestAlarmSeverity").setAttribute("name", this.name)
                    .setAttribute("severity", this.getHighestSeverity().getDisplayName())
                    .setAttribute("displayName", this.displayName);
            return elem;
        }

        /**
         * Applies one alarm's new severity to the counts and reports whether the rule's highest
         * severity changed; the assert requires the alarm to belong to this tracker's package and
         * rule.
         */
        public synchronized boolean updateSeverity(Alarm alarm) {
            assert this.rulePath.hasSameNamesForTypes(alarm.getRuleRuntimeDefnPath(), DefinitionType.PACKAGE,
                    DefinitionType.RULE) : ("can't update from alarm " + alarm);
            String meName = alarm.getRuleRuntimeDefnPath().getDefinitionNameForType(DefinitionType.MONITORED_ENTITY);
            Severity severity = alarm.getSeverity();
            if (alarm.isSnoozed()) {
                // treat a snoozed error like a Normal
                severity = Severity.NORMAL;
            }
            // The first-raised time is part of the key, so an alarm raised again after clearing is
            // tracked as a new entry rather than the old one.
            String key = meName + "/" + alarm.getRuleRuntimeDefnPath() + "/" + alarm.getKey() + "/"
                    + alarm.getTimeFirstRaised();

            Severity existingSeverity = this.severityMap.get(key);
            // Removing the alarm's previous contribution first lets the same alarm be reported
            // repeatedly without being double counted; only error severities were ever counted, so
            // only they are subtracted.
            if (existingSeverity != null && existingSeverity.isError()) {
                severityCounts[existingSeverity.ordinal()]--;
            }
            // Non-error severities other than NORMAL stay in the map but never reach the counts,
            // so they cannot raise the highest severity.
            if (severity == Severity.NORMAL) {
                this.severityMap.remove(key);
            } else {
                this.severityMap.put(key, severity);
            }
            if (severity.isError()) {
                severityCounts[severity.ordinal()]++;
            }

            Severity previousHighestSeverity = highestSeverity;
            highestSeverity = Severity.NORMAL;
            // Scans from the last ordinal down to just above NORMAL and takes the first non-zero
            // count; e.g. when the only alarm at the top ordinal clears, its count drops to 0 and
            // the scan falls to the next ordinal with alarms, or to NORMAL if none has any.
            for (int ci = severityCounts.length - 1; ci > Severity.NORMAL.ordinal(); ci--) {
                if (severityCounts[ci] > 0) {
                    highestSeverity = Severity.values()[ci];
                    break;
                }
            }
            // Null only before the first update, so a tracker's first update always counts as a
            // change.
            if (previousHighestSeverity == null) {
                return true; // sending the first one is always an update
            } else {
                return !previousHighestSeverity.equals(highestSeverity); // only update if the highest severity changed
            }
        }

        public synchronized Severity getHighestSeverity() {
            // Before any update the rule is reported as NORMAL.
            if (highestSeverity == null) {
                return Severity.NORMAL;
            }
            return highestSeverity;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Hash and equality use only rulePath, matching the key under which the publisher
            // stores the tracker.
            result = prime * result + ((rulePath == null) ? 0 : rulePath.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            RuleSeverityTracker other = (RuleSeverityTracker) obj;
            if (rulePath == null) {
                if (other.rulePath != null) {
                    return false;
                }
            } else if (!rulePath.equals(other.rulePath)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "RuleSeverityTracker(" + this.rulePath + ", highest=" + this.highestSeverity + ")";
        }
    }

}
