/*
 * Each constant is one kind of playback fault and carries its own active flag, current text and
 * time last raised. Raising builds the text from the standard text plus optional extra text,
 * records the time, marks the constant active and, when an agent has been set, raises an
 * operational alarm keyed by the display name; clearing an active constant undoes this and clears
 * that alarm. The agent is static and shared by every constant, so setAgent must be called before
 * raises and clears are forwarded as alarms. Static helpers clear, test or report all constants at
 * once.
 */
package com.raldaro.adk.data.store.playback;

import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.util.Displayable;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

import java.util.Map;

public enum PlaybackError implements Displayable
{
    CONNECTION_ERROR("Connection Error","Connecting to the instance"),
    MAINTENANCE_ERROR("Maintenance Error", "Maintaining the playback database failed"),
    NOT_CONFIGURED("Not Configured", "Spotlight is not configured to store playback data. Spotlight will not show data from the recent past in its displays."),
    QUEUE_ERROR("Queue Error", "Queueing playback data prior to insertion in the database failed"),
    READ_ERROR("Read Error", "Reading the playback database failed"),
    UPDATE_ERROR("Update Error", "Updating the playback database failed"),
    UPGRADE_ERROR("Upgrade Error", "Upgrading the playback database failed"),
    UPGRADE_IN_PROGRESS("Upgrade in Progress", "The playback database is being upgraded by Diagnostic Server"),
    VERSION_ERROR("Version Error", "");

    private final static Log log = new Log(PlaybackError.class);

    /**
     * Shared by all constants; while null, errors are tracked here but no operational alarms are
     * raised or cleared.
     */
    private static Agent agent;

    public static void setAgent(Agent pAgent)
    {
        agent = pAgent;
    }

    /**
     * Unconditionally clears all playback errors.
     */
    public static synchronized void clearAllErrors()
    {
        if (log.isDebug())
        {
            // The stack trace is logged only to show which caller cleared the errors.
            log.debug("clearAllErrors()", new Exception("StackTrace"));
        }
        for (PlaybackError playbackError : PlaybackError.values())
        {
            playbackError.clearError();
        }
    }

    public static void addRuntimeStatistics(Map<String, Object> stats)
    {
        for (PlaybackError error : values())
        {
            // The key joins the class name and constant name with a bullet, for example
            // "PlaybackError•READ_ERROR", and the value is the toString form.
            stats.put(PlaybackError.class.getSimpleName() + "\u2022" + error.name(), error.toString());
        }
    }

    /**
     * Returns false at the first active constant; true only when none is active.
     */
    public static synchronized boolean isErrorFree()
    {
        for (PlaybackError playbackError : PlaybackError.values())
        {
            if (playbackError.isActive())
            {
                return false;
            }
        }
        return true;
    }

    private final String standardErrorText;
    private final String displayName;

    /**
     * Kept after clearError and replaced only by the next raise.
     */
    private long lastRaisedTime;

    private String currentErrorText;

    /**
     * Volatile so isActive, which is not synchronized, sees the latest value.
     */
    private volatile boolean active;

    private PlaybackError(String displayName, String pStandardErrorText)
    {
        this.displayName = displayName;
        this.standardErrorText = pStandardErrorText;
    }

    public String getStandardErrorText()
    {
        return standardErrorText;
    }

    public long getLastRaisedTime()
    {
        return lastRaisedTime;
    }

    public String getErrorText()
    {
        return currentErrorText;
    }

    public boolean isActive()
    {
        return active;
    }

    public void raiseError()
    {
        raiseError(null);
    }

    public synchronized void raiseError(String extraText)
    {
        raiseError(extraText, true);
    }

    /**
     * With READ_ERROR and extra text "timeout", the text becomes "Reading the playback database
     * failed : timeout", or with a single space instead of " : " when includeColon is false.
     * VERSION_ERROR has empty standard text, so its text is just the extra text with no separator.
     */
    public synchronized void raiseError(String extraText, boolean includeColon)
    {
        if (log.isDebug())
        {
            log.debug(this + ".raiseError(" + extraText + ")", new Exception("StackTrace"));
        }

        String newErrorText = standardErrorText;
        if (!Strings.isNullOrEmpty(extraText))
        {
            if (!Strings.isNullOrEmpty(newErrorText))
            {
                newErrorText += (includeColon ? " : " : " ");
            }
            newErrorText += extraText;
        }

        currentErrorText = newErrorText;
        lastRaisedTime = System.currentTimeMillis();
        active = true;

        // Raising VERSION_ERROR with no extra text leaves empty text and trips this assertion when
        // assertions are enabled.
        assert !Strings.isNullOrEmpty(currentErrorText) : "No error text on raise: " + this;

        if (agent != null)
        {
            agent.raiseOperationalAlarm(OperationalRuleType.PLAYBACK, new KeyPair(getDisplayName()), null,
                currentErrorText, false);
        }
    }

    public void clearError()
    {
        if (log.isDebug())
        {
            log.debug(this + ".clearError()", new Exception("StackTrace"));
        }

        // Clearing an inactive error does nothing, so no clear alarm is sent for an error that was
        // never raised.
        if (isActive())
        {
            active = false;
            currentErrorText = null;
            if (agent != null)
            {
                agent.clearOperationalAlarm(OperationalRuleType.PLAYBACK, new KeyPair(getDisplayName()));
            }
        }
    }

    @Override
    public String toString()
    {
        // Active errors print as name, two colons, the raise time, a colon and the text; inactive
        // ones print as, for example, "READ_ERROR:inactive".
        StringBuilder sb = new StringBuilder(name()).append(":");

        if (active)
        {
            sb.append(':').append(TimeUtils.toDeveloperDateTimeString(lastRaisedTime)).append(':').append(currentErrorText);
        }
        else
        {
            sb.append("inactive");
        }
        return sb.toString();
    }

    @Override
    public String getDisplayName()
    {
        return this.displayName;
    }
}
