/*
 * Answers a request for current status with a STATUS_DATASET message, either for one monitored
 * entity plus its chain of hosts or for one rule across all enabled entities. The constructor
 * reads and validates the request properties and fixes the request type; createReply then branches
 * on that type. In both branches alarms are counted per severity, snoozed alarms are counted
 * separately, the remaining error alarms are sorted by severity and then recency, and at most top
 * of them are listed.
 */
package com.raldaro.adk.data.alarm;

import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.data.DataMgmtException;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.me.PublishedState;
import com.raldaro.adk.runtime.me.State;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.xml.EnhancedElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class StatusCurrentRequest {

    private static enum StatusCurrentRequestType {
        ME, ALARM;
    }

    // =========================================================================
    // Constants
    // =========================================================================

    private static final Comparator<Alarm> severityThenTimeComparator = new Comparator<Alarm>() {
        public int compare(final Alarm a1, final Alarm a2) {
            int res = a2.getSeverity().compareTo(a1.getSeverity());
            if (res != 0) {
                return res;
            }
            long a1LastTimeRaised = a1.getTimeLastRaised();
            long a2LastTimeRaised = a2.getTimeLastRaised();
            if (a1LastTimeRaised == a2LastTimeRaised) {
                return 0;
            } else if (a1LastTimeRaised < a2LastTimeRaised) {
                return 1;
            } else {
                return -1;
            }
        }
    };

    private final StatusCurrentRequestType requestType;
    private final int top;

    // Request for an Alarm
    private final String meName;
    private final String packageName;
    private final String ruleName;
    /**
     * Set only for rule requests; stays null for entity requests.
     */
    private String fullRuleName;

    public StatusCurrentRequest(final Message request) throws DataMgmtException {
        assert request != null : "request must not be null";

        meName = request.getProperty("monitoredEntity");

        // A non-empty monitoredEntity property wins; ruleName is then not read at all.
        if (Strings.isNullOrEmpty(meName)) {
            this.requestType = StatusCurrentRequestType.ALARM;
            this.fullRuleName = request.getProperty("ruleName");
            if (fullRuleName == null) {
                throw new DataMgmtException("Mandatory property missing: monitoredEntity or ruleName");
            }

            // Splits at the first '$': "Pkg$Rule" gives package "Pkg" and rule "Rule", and "A$B$C"
            // gives "A" and "B$C".
            int delimiterPos = this.fullRuleName.indexOf('$');
            if (delimiterPos == -1) {
                throw new DataMgmtException(
                        "Expected rule name property to be in the format PackageName$RuleName but got : "
                                + this.fullRuleName);
            }
            this.packageName = this.fullRuleName.substring(0, delimiterPos);
            this.ruleName = this.fullRuleName.substring(delimiterPos + 1);
        } else {
            this.requestType = StatusCurrentRequestType.ME;
            this.packageName = null;
            this.ruleName = null;
        }

        // -1 marks the property as absent, so an explicit -1 is rejected as well; 0 is accepted
        // and yields counts with no listed alarms.
        top = request.getIntProperty("top", -1);
        if (top == -1) {
            throw new DataMgmtException("Mandatory property missing: top");
        }
    }

    /**
     * Builds one entity element holding its state, its top alarms and severity-count attributes;
     * counts also include the alarms of the host entity when one is given.
     */
    private Element createMEAlarmsElement(Agent agent, String meName, String hostName) {

        EnhancedElement meElement = new EnhancedElement("monitoredEntity");

        meElement.setAttribute("name", meName);

        // A missing entity and a disabled entity are reported the same way: a DELETED state with
        // DISABLED severity, stamped with the current time.
        if (!agent.monitoredEntityExists(meName)) {
            meElement.addContent(new State(true, meName, PublishedState.DELETED, Severity.DISABLED, System
                    .currentTimeMillis()).toXML());
            return meElement;
        } else {
            MonitoredEntity me = agent.getMonitoredEntity(meName);
            if (me != null) {
                if (me.isDisabled()) {
                    meElement.addContent(new State(true, meName, PublishedState.DELETED, Severity.DISABLED, System
                            .currentTimeMillis()).toXML());
                    return meElement;
                }
                int snoozedCount = 0;
                int[] alarmSeverityCounts = new int[Severity.values().length];
                Arrays.fill(alarmSeverityCounts, 0);

                // The host's alarms only feed the severity counts; they are not listed and do not
                // enter totalAlarms or snoozedAlarms.
                if (hostName != null) {
                    MonitoredEntity hostME = agent.getMonitoredEntity(hostName);
                    if ((hostME != null) && !hostME.isDisabled()) {
                        for (Alarm alarm : hostME.getAllAlarms()) {
                            if (alarm.isSnoozed()) {
                                alarmSeverityCounts[Severity.NORMAL.ordinal()]++;
                            } else {
                                alarmSeverityCounts[alarm.getSeverity().ordinal()]++;
                            }
                        }
                    }
                }

                List<Alarm> alarms = me.getAllAlarms();
                // Prunes the list down to unsnoozed error alarms, the only ones listed; snoozed
                // alarms are counted as NORMAL and in snoozedCount.
                for (Iterator<Alarm> iter = alarms.iterator(); iter.hasNext();) {
                    Alarm alarm = iter.next();
                    if (alarm.isSnoozed()) {
                        alarmSeverityCounts[Severity.NORMAL.ordinal()]++;
                        snoozedCount++;
                        iter.remove();
                    } else {
                        alarmSeverityCounts[alarm.getSeverity().ordinal()]++;
                        if (!alarm.getSeverity().isError()) {
                            // don't return alarm states
                            iter.remove();
                        }
                    }
                }
                Collections.sort(alarms, severityThenTimeComparator);

                meElement.addContent(me.getState().toXML());
                // Stops at whichever comes first, top or the number of remaining alarms.
                for (int i = 0; top > i && alarms.size() > i; i++) {
                    meElement.addContent(alarms.get(i).toXML());
                }
                // The total counts unsnoozed error alarms plus snoozed alarms; unsnoozed non-error
                // alarms are left out.
                meElement.setAttribute("totalAlarms", (alarms.size() + snoozedCount));
                meElement.setAttribute("snoozedAlarms", snoozedCount);
                MEStatusPublisher.addSeverityCountAttributes(meElement, alarmSeverityCounts);
            }
            return meElement;
        }
    }

    public Message createReply(final Agent agent) {
        assert agent != null : "agent must not be null";

        Message reply = new Message(MessageType.STATUS_DATASET);
        EnhancedElement statusElement = new EnhancedElement("statuses");

        switch (requestType) {
        case ME:
            // Walks the host chain, the entity, then its host, then that host's host, until no
            // host name comes back, adding one element per level.
            String name = meName;
            while (name != null) {
                String hostName = agent.getHostMonitoredEntityName(name);
                statusElement.addContent(createMEAlarmsElement(agent, name, hostName));
                name = hostName;
            }
            break;
        case ALARM:
            int[] alarmSeverityCounts = new int[Severity.values().length];
            Arrays.fill(alarmSeverityCounts, 0);
            int snoozedCount = 0;
            List<Alarm> allAlarms = new ArrayList<Alarm>();
            for (MonitoredEntity me : agent.getEnabledMonitoredEntities()) {
                for (Alarm alarm : me.getAllAlarms()) {
                    // Only error alarms are considered, and package and rule names are matched
                    // ignoring case.
                    if (alarm.getSeverity().isError()) {
                        final DefinitionPath alarmPath = alarm.getRuleRuntimeDefnPath();
                        if (alarmPath.getDefinitionNameForType(DefinitionType.RULE).equalsIgnoreCase(this.ruleName)
                                && alarmPath.getDefinitionNameForType(DefinitionType.PACKAGE).equalsIgnoreCase(
                                        this.packageName)) {
                            if (alarm.isSnoozed()) {
                                snoozedCount++;
                            } else {
                                allAlarms.add(alarm);
                            }
                            // Counted by effective severity, including snoozed alarms, whereas the
                            // entity branch counts snoozed alarms as NORMAL.
                            alarmSeverityCounts[alarm.getEffectiveSeverity().ordinal()]++;
                        }
                    }
                }
            }
            Collections.sort(allAlarms, severityThenTimeComparator);

            int alarmCount = allAlarms.size() + snoozedCount;
            int i = 0;
            EnhancedElement ruleElement = statusElement.createChildElement("rule");
            ruleElement.setAttribute("name", this.fullRuleName);
            ruleElement.setAttribute("totalAlarms", alarmCount);
            ruleElement.setAttribute("snoozedAlarms", snoozedCount);
            MEStatusPublisher.addSeverityCountAttributes(ruleElement, alarmSeverityCounts);

            // i is incremented before the check, so exactly top alarms are added when enough
            // exist, and none when top is 0.
            for (Alarm alarm : allAlarms) {
                i++;
                if (i > top) {
                    break;
                }
                ruleElement.addContent(alarm.toXML());
            }
        }

        reply.setXMLData(statusElement);
        return reply;
    }
}
