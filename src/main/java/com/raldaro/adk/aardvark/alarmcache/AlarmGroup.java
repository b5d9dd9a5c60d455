/*
 * Collects the alarms of one monitored entity at one timestamp, keyed by alarm key so a newer
 * detail for the same alarm replaces the older one. MEAlarms owns the groups: the group at
 * Long.MAX_VALUE is the live current group, and the others are snapshots of what arrived at a
 * given time. Every change recomputes the highest-severity alarm. Only the current group reports
 * additions, changes and removals to the AlarmCache singleton, but severity-changed events can
 * come from any group.
 */
package com.raldaro.adk.aardvark.alarmcache;

import com.raldaro.adk.runtime.rule.Severity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

public class AlarmGroup
{
    /**
     * Day/month/two-digit year followed by 24-hour time with milliseconds; one instance is shared
     * by every group.
     */
    private static final DateFormat timestampFormatter = new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSS");
    private final Map<String, AlarmDetail> alarmDetailMap = new HashMap<String, AlarmDetail>();
    private final long timestamp;
    /**
     * Recomputed after each change; it is null when no held alarm has a severity.
     */
    private AlarmDetail highestSeverityAlarm;
    private final MEAlarms meAlarms;
    private final boolean isToFireEvents;

    public AlarmGroup(final MEAlarms pMeAlarms, final long pTimestamp)
    {
        meAlarms = pMeAlarms;
        timestamp = pTimestamp;
        // Fixed at construction, so only the group whose timestamp is Long.MAX_VALUE fires added,
        // changed and removed events.
        isToFireEvents = isCurrent();
    }

    /**
     * Used for snapshot groups: it always stores the detail, replacing any with the same key
     * whatever its severity, so NORMAL details are kept here too.
     */
    public void addAlarm(final AlarmDetail meAlarm)
    {
        alarmDetailMap.put(meAlarm.getAlarmKey(), meAlarm);
        calculateHighestSeverity();
        if (isToFireEvents)
        {
            AlarmCache.getInstance()
                      .fireAlarmAdded(meAlarm, meAlarms);
        }

    }

    public void addOrRemoveAlarm(final AlarmDetail alarmDetail)
    {
        // NORMAL, including any snoozed alarm, means the alarm has cleared. The key is removed,
        // and in the current group a removed event fires whether or not the key was present.
        if (alarmDetail.getSeverity() == Severity.NORMAL)
        {
            alarmDetailMap.remove(alarmDetail.getAlarmKey());
            if (isToFireEvents)
            {
                AlarmCache.getInstance()
                          .fireAlarmRemoved(alarmDetail, meAlarms);
            }
        }
        else
        {
            // put returns the replaced detail, and that choice between null and an old value
            // decides between an added event for a new key and a changed event for an existing
            // one.
            final AlarmDetail oldAlarmDetail = alarmDetailMap.put(alarmDetail.getAlarmKey(), alarmDetail);
            if (isToFireEvents)
            {
                if (oldAlarmDetail == null)
                {
                    AlarmCache.getInstance()
                              .fireAlarmAdded(alarmDetail, meAlarms);
                }
                else
                {
                    AlarmCache.getInstance()
                              .fireAlarmChanged(alarmDetail, meAlarms);
                }
            }
        }
        calculateHighestSeverity();
    }

    /**
     * Scans all alarms for the largest severity ordinal; with strict greater-than the first one
     * met wins a tie, and HashMap iteration order decides which that is. The previous severity is
     * read through the old alarm's getSeverity, so it reflects that alarm's current snooze state.
     */
    private void calculateHighestSeverity()
    {
        Severity previousSeverity = null;
        if (highestSeverityAlarm != null)
        {
            previousSeverity = highestSeverityAlarm.getSeverity();
        }
        AlarmDetail highAlarm = null;

        for (final AlarmDetail alarmDetail : alarmDetailMap.values())
        {
            // An alarm without a severity never counts as the highest.
            if (alarmDetail.getSeverity() == null)
            {
                continue;
            }
            if (highAlarm == null)
            {
                highAlarm = alarmDetail;
                continue;
            }
            if (alarmDetail.getSeverity()
                           .ordinal() > highAlarm.getSeverity()
                                                 .ordinal())
            {
                highAlarm = alarmDetail;
            }
        }
        highestSeverityAlarm = highAlarm;
        // Fires only when some alarm has a severity that differs from the previous one. A first
        // alarm entering an empty group fires, since previous is null; emptying the group fires
        // nothing, because highestSeverityAlarm becomes null.
        if (highestSeverityAlarm != null && !highestSeverityAlarm.getSeverity()
                                                                 .equals(previousSeverity))
        {
            AlarmCache.getInstance()
                      .fireSeverityChanged(this, meAlarms);
        }
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public boolean isCurrent()
    {
        return timestamp == Long.MAX_VALUE;
    }

    /**
     * An empty group, or one whose alarms all lack a severity, reports NORMAL instead of null.
     */
    public Severity getHighestSeverity()
    {
        if (highestSeverityAlarm == null)
        {
            return Severity.NORMAL;
        }
        return highestSeverityAlarm.getSeverity();
    }

    public AlarmDetail getHighestSeverityAlarm()
    {
        return highestSeverityAlarm;
    }

    /**
     * Returns a new list sorted by AlarmDetail.compareTo, highest severity first and then by key
     * ignoring case; changing it does not touch the group.
     */
    public List<AlarmDetail> getAlarms()
    {
        final List<AlarmDetail> sortedAlarms = new ArrayList<AlarmDetail>(alarmDetailMap.values());
        Collections.sort(sortedAlarms);

        return sortedAlarms;
    }

    @Override
    public String toString()
    {
        String highAlarmString = "Empty";
        if (highestSeverityAlarm != null)
        {
            highAlarmString = "[" + highestSeverityAlarm.getSeverity()
                                                        .toString() + "] " + highestSeverityAlarm.toString();
        }
        return meAlarms.getName() + "@" + (isCurrent() ? "Current" : new Date(timestamp)) + " - " + highAlarmString;
    }

    public ImageIcon getIcon()
    {
        // The cast throws ClassCastException if MEAlarms.getIcon returns an Icon that is not an
        // ImageIcon.
        return (ImageIcon) meAlarms.getIcon();
    }

    /**
     * Removing through the values iterator deletes entries from the backing map, keeping only
     * alarms that require acknowledgement and are not yet acknowledged. No per-alarm removed
     * events fire; a single group-modified event follows the recomputation.
     */
    public void clearExceptAck()
    {
        final Collection<AlarmDetail> values = alarmDetailMap.values();
        final Iterator<AlarmDetail> iterator = values.iterator();
        while (iterator.hasNext())
        {
            final AlarmDetail alarmDetail = iterator.next();
            if (alarmDetail.isClearableOrDeletable())
            {
                iterator.remove();
            }
        }
        calculateHighestSeverity();
        AlarmCache.getInstance().fireAlarmGroupModified(this, meAlarms);
    }

    /**
     * The current group reads "Current"; every other group formats its timestamp with the shared
     * pattern.
     */
    public String getDescription()
    {
        if (isCurrent())
        {
            return "Current";
        }
        return timestampFormatter.format(new Date(getTimestamp()));
    }
}
