/*
 * Tracks the alarm state of one monitored entity, identified by name, as a timestamp-ordered map
 * of AlarmGroups. Long.MAX_VALUE holds the live current group, and each other timestamp holds a
 * snapshot of the alarms that arrived then. subscribe sends a status subscription over the
 * ConnectManager connection, after which processAlarmsXML feeds incoming alarm elements into both
 * the snapshot and the current group. While unsubscribed, the reported severity comes from the
 * last State instead. unsubscribe drops all groups, so the next subscribe starts from a new
 * current group.
 */
package com.raldaro.adk.aardvark.alarmcache;

import com.raldaro.adk.aardvark.ConnectManager;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.comm.CommsException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.runtime.me.State;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.UniqueIdGenerator;
import com.raldaro.adk.util.xml.XMLHelper;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.Icon;

import org.jdom.Element;

public class MEAlarms implements Comparable<MEAlarms>
{
    /**
     * Largest long value, so in the TreeMap the current group sorts after every real timestamp.
     */
    protected static final long CURRENT_TIMESTAMP = Long.MAX_VALUE;
    private final String meName;
    private final String sortName;
    private final String iconName;
    private AlarmGroup currentAlarmGroup;
    private State state;
    /**
     * volatile, so a change made on one thread is seen by readers on other threads, such as
     * getCurrentHighestSeverity.
     */
    private volatile boolean subscribed = false;
    private final SortedMap<Long, AlarmGroup> alarmGroupMap = new TreeMap<Long, AlarmGroup>();
    /**
     * Subject of the active subscription; unsubscribe needs it to address its request.
     */
    private String subject;

    public MEAlarms(final String name, final String pSortName, final String icn)
    {
        meName = name;
        sortName = pSortName;
        iconName = icn;
        // Puts the current group into the map at once, which fires a group-created event during
        // construction.
        currentAlarmGroup = getAlarmGroup(CURRENT_TIMESTAMP);
    }

    public String getName()
    {
        return meName;
    }

    public String getSortName()
    {
        return sortName;
    }

    /**
     * Alarms are cleared only when the state asks for it and the subscription status differs from
     * the global flag, e.g. subscribed false with globalStateSubscription true. A severity-changed
     * event for the current group fires in every case.
     */
    public void setState(final State state, final boolean globalStateSubscription)
    {
        this.state = state;
        if (state.isClearAlarms() && subscribed != globalStateSubscription)
        {
            currentAlarmGroup.clearExceptAck();
        }
        AlarmCache.getInstance()
                  .fireSeverityChanged(currentAlarmGroup, this);
    }

    public void processAlarmsXML(final Element meElement, final long timestamp)
    {
        // Makes sure a current-timestamp entry is in the map, e.g. after unsubscribe cleared it;
        // the returned group is not used here.
        getAlarmGroup(CURRENT_TIMESTAMP);
        final List<Element> alarmElementList = XMLHelper.cast(meElement.getChildren("alarm"));
        for (final Element alarmElement : alarmElementList)
        {
            final AlarmDetail alarmDetail = new AlarmDetail(timestamp, alarmElement);
            // Each alarm goes unchanged into the snapshot for its message timestamp and is also
            // applied to the current group, where NORMAL or snoozed details remove the alarm.
            getAlarmGroup(timestamp).addAlarm(alarmDetail);
            currentAlarmGroup.addOrRemoveAlarm(alarmDetail);
        }
    }

    public AlarmGroup getCurrentAlarmGroup()
    {
        return getAlarmGroup(CURRENT_TIMESTAMP);
    }

    /**
     * Looks up the group for a timestamp or lazily creates it; creation fires a group-created
     * event, so repeated calls with the same timestamp return one instance and fire once.
     */
    public AlarmGroup getAlarmGroup(final long timestamp)
    {
        Long timestampAsLong = timestamp;
        AlarmGroup alarms = alarmGroupMap.get(timestampAsLong);
        if (alarms == null)
        {
            alarms = new AlarmGroup(this, timestamp);
            alarmGroupMap.put(timestampAsLong, alarms);
            AlarmCache.getInstance()
                      .fireAlarmGroupCreated(alarms, this);
        }
        return alarms;
    }

    public Icon getIcon()
    {
        return ImageFinder.getImage(iconName);
    }

    public AlarmDetail getCurrentHighestSeverityAlarm()
    {
        return currentAlarmGroup.getHighestSeverityAlarm();
    }

    /**
     * A subscribed entity reports from its live alarms; otherwise it reports the last State's
     * severity, or NORMAL before any state arrives.
     */
    public Severity getCurrentHighestSeverity()
    {
        if (subscribed)
        {
            return currentAlarmGroup.getHighestSeverity();
        }
        if (state == null)
        {
            return Severity.NORMAL;
        }
        return state.getSeverity();
    }

    /**
     * Ordering uses sortName ignoring case, while equals and hashCode use meName, so two entries
     * can compare as 0 without being equal.
     */
    @Override
    public int compareTo(final MEAlarms other)
    {
        return getSortName().compareToIgnoreCase(other.getSortName());
    }

    @Override
    public String toString()
    {
        String currentHighAlarmText = "No current Alarms";
        if (getCurrentHighestSeverityAlarm() != null)
        {
            currentHighAlarmText =
                    "[" + getCurrentHighestSeverityAlarm().getSeverity()
                                                          .toString() + "] " + getCurrentHighestSeverityAlarm().toString();
        }
        return getName() + " " + currentHighAlarmText;
    }

    public void subscribe()
    {
        if (!subscribed)
        {
            // After unsubscribe cleared the map, this creates a new current group, so the field
            // stops pointing at the discarded one.
            currentAlarmGroup = getAlarmGroup(CURRENT_TIMESTAMP);
            final Message request = new Message(MessageType.STATUS_SUBSCRIBE);
            request.setProperty("monitoredEntity", meName);
            request.setProperty("includeAlarms", "true");
            // The subject is the entity name, '#' and the next unique id, so each subscription
            // gets a distinct subject.
            subject = meName + "#" + UniqueIdGenerator.getInstance().getNextIdAsString();
            request.setProperty("subject", subject);
            sendMessage(request, false);
            // Set even when sending failed or no connection existed, since sendMessage reports
            // errors itself and does not throw.
            subscribed = true;
        }
    }

    /**
     * With no connection the request is dropped silently. When ignoreNotConnected is true, only a
     * CommsException whose message is exactly "Not connected to agent" is swallowed; every other
     * failure shows an error dialog.
     */
    private void sendMessage(final Message request, final boolean ignoreNotConnected)
    {
        if (ConnectManager.getConnection()!=null) {
            try
            {
                ConnectManager.getConnection().sendMessage(request);
            }
            catch (final CommsException commsException)
            {
                if (ignoreNotConnected && "Not connected to agent".equals(commsException.getMessage()))
                {
                    return;
                }
                Dialogs.showErrorDialog("Failed to send subscription request", commsException);
            }
        }
    }

    public void unsubscribe()
    {
        if (subscribed)
        {
            final Message request = new Message(MessageType.STATUS_UNSUBSCRIBE);
            request.setProperty("subject", subject);
            sendMessage(request, true);
            // Drops every group, the current one included; currentAlarmGroup keeps referring to
            // the old group until subscribe replaces it.
            alarmGroupMap.clear();
            subscribed = false;
        }
    }

    @Override
    public int hashCode()
    {
        // The hash depends only on meName, giving 31 for a null name.
        final int prime = 31;
        int result = 1;
        result = prime * result + (meName == null ? 0 : meName.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final MEAlarms other = (MEAlarms) obj;
        // Two instances whose names are both null count as equal.
        if (meName == null)
        {
            if (other.meName != null)
            {
                return false;
            }
        }
        else if (!meName.equals(other.meName))
        {
            return false;
        }
        return true;
    }
}
