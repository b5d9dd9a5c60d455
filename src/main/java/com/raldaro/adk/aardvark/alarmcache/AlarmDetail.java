/*
 * Holds one alarm parsed from an XML alarm element. It keeps all the element's attributes in a
 * map, plus a timestamp, a severity and a display name taken from them when built. Snoozed alarms
 * report NORMAL through getSeverity, while getRealSeverity keeps the parsed value. Equality,
 * hashing and ordering rest on the alarm key, which is built from the display name, the name and
 * firstRaised. Ordering puts higher severities first, then sorts keys alphabetically ignoring
 * case.
 */
package com.raldaro.adk.aardvark.alarmcache;

import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.xml.XMLHelper;

import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class AlarmDetail implements Comparable<AlarmDetail>
{
    private final Map<String, String> attributes;
    private final long timeStamp;
    private final Severity severity;
    private final String displayName;

    /**
     * A missing or empty severity attribute leaves severity null; any other text must match a
     * Severity constant name exactly, or Severity.valueOf throws IllegalArgumentException.
     */
    public AlarmDetail(final long pTimestamp, final Element alarmElement)
    {
        attributes = XMLHelper.extractAttributes(alarmElement);
        timeStamp = pTimestamp;
        final String sevS = attributes.get("severity");
        if (Strings.isNullOrEmpty(sevS))
        {
            severity = null;
        }
        else
        {
            severity = Severity.valueOf(sevS);
        }
        // Falls back to the name attribute when displayName is absent or empty; displayName can
        // still end up null if both are missing.
        String name = attributes.get("displayName");
        if (Strings.isNullOrEmpty(name))
        {
            name = attributes.get("name");
        }

        displayName = name;

    }

    public long getTimestamp()
    {
        return timeStamp;
    }

    /**
     * Only the text "true", in any letter case, counts as snoozed; a missing attribute or any
     * other text means not snoozed.
     */
    public boolean isSnoozed()
    {
        final String snoozed = attributes.get("snoozed");
        return snoozed != null && Boolean.parseBoolean(snoozed);
    }

    @SuppressWarnings("unused")
    public Set<String> getAttributeNames()
    {
        return attributes.keySet();
    }

    public String getAttributeValue(final String attributeName)
    {
        return attributes.get(attributeName);
    }

    /**
     * A snoozed alarm reports NORMAL here, which AlarmGroup.addOrRemoveAlarm treats as removal
     * from the current group; getRealSeverity bypasses this.
     */
    public Severity getSeverity()
    {
        if (isSnoozed())
        {
            return Severity.NORMAL;
        }
        return severity;
    }

    public Severity getRealSeverity()
    {
        return severity;
    }

    /**
     * Missing parts appear as the text "null", e.g. displayName "Pump", name "P1" and no
     * firstRaised give "Pump/P1/null".
     */
    public String getAlarmKey()
    {
        return displayName + "/" + getAttributeValue("name") + "/" + getAttributeValue("firstRaised");
    }

    @Override
    public String toString()
    {
        return displayName + "[" + getRealSeverity() + "]";
    }

    @Override
    public int compareTo(final AlarmDetail other)
    {
        // Alarm Ordering is based on the following (in order):
        // - Severity (highest first)
        // - Display-Name+Name+Raised (alpha, case-insensitive)
        final int severityDiff = (other.getSeverity() == null ? -1 : other.getSeverity().ordinal())
                                 - (getSeverity() == null ? -1 : getSeverity().ordinal());
        // severityDiff is other minus this by ordinal, with null counted as -1, so a higher
        // ordinal sorts first and alarms without a severity sort last; e.g. this ordinal 3 and
        // other 1 give -2, placing this before other.
        if (severityDiff == 0)
        {
            return getAlarmKey().toLowerCase()
                                .compareTo(other.getAlarmKey()
                                                .toLowerCase());
        }
        return severityDiff;
    }

    @Override
    public int hashCode()
    {
        return getAlarmKey().hashCode();
    }

    /**
     * Uses only the exact, case-sensitive alarm key, so two details of the same alarm with
     * different severities or attributes are equal, which lets AlarmGroup's map replace one with
     * the other.
     */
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
        final AlarmDetail other = (AlarmDetail) obj;
        return other.getAlarmKey()
                    .equals(getAlarmKey());
    }

    /**
     * An alarm is kept by AlarmGroup.clearExceptAck only when requiresAcknowledgement is exactly
     * "true" and acknowledged is not exactly "true"; every other alarm returns true here.
     */
    public boolean isClearableOrDeletable()
    {
        return !"true".equals(getAttributeValue("requiresAcknowledgement")) || "true".equals(getAttributeValue("acknowledged"));
    }
}
