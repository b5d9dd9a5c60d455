/*
 * Tracks whether each kind of license error is raised, along with its text and the time it was
 * last raised. Raising and clearing are forwarded to one shared agent as license operational
 * alarms keyed by the display name. Until setAgent is called with a non-null agent, only the local
 * state changes. The static helpers clear every error, report whether any error is raised, and
 * copy each error's state into a statistics map.
 */
package com.raldaro.adk.runtime.service.license;

import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.util.Displayable;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

import java.util.Map;

/**
 * Represents a license error.
 */
public enum LicenseError implements Displayable {

    INVALID_LICENSE_ERROR("Invalid License", "The license is invalid."),
    EXPIRED_LICENSE_ERROR("Expired License", "The license has expired.");

    private static final Log log = new Log(LicenseError.class);

    /**
     * Shared by both constants and replaced on each setAgent call. While it is null, raises and
     * clears send no alarms.
     */
    private static Agent agent = null;

    public static void setAgent(Agent pAgent) {
        agent = pAgent;
    }

    /**
     * Locks on the enum class, not on each constant, so it does not exclude a concurrent
     * raiseError call on a constant.
     */
    public static synchronized void clearAllErrors() {
        if (log.isDebug()) {
            log.debug("clearAllErrors()");
        }

        for (LicenseError licenseError : LicenseError.values()) {
            licenseError.clearError();
        }
    }

    public static void addRuntimeStatistics(Map<String, Object> stats) {
        for (LicenseError error : LicenseError.values()) {
            // Keys join the class name, a bullet character and the constant name, for example
            // "LicenseError•EXPIRED_LICENSE_ERROR"; each value comes from toString.
            stats.put(LicenseError.class.getSimpleName() + "\u2022" + error.name(), error.toString());
        }

    }

    /**
     * Returns false at the first raised error and true only when neither constant is raised.
     */
    public synchronized static boolean isErrorFree() {

        for (LicenseError licenseError : LicenseError.values()) {

            if (licenseError.isRaised()) {
                return false;
            }

        }

        return true;
    }

    private final String standardErrorText;
    private final String displayName;
    /**
     * Set only when an inactive error is raised, and left unchanged by clearError.
     */
    private long lastRaisedTime;
    private String currentErrorText;
    /**
     * Volatile so that isRaised, which reads it without a lock, sees the latest raise or clear.
     */
    private volatile boolean active;

    LicenseError(String displayName, String pStandardErrorText) {
        this.displayName = displayName;
        this.standardErrorText = pStandardErrorText;
    }

    public String getStandardErrorText() {
        return standardErrorText;
    }

    public long getLastRaisedTime() {
        return lastRaisedTime;
    }

    public String getErrorText() {
        return currentErrorText;
    }

    public boolean isRaised() {
        return active;
    }

    public void raiseError() {
        raiseError(standardErrorText);
    }

    public synchronized void raiseError(String message) {
        if (log.isDebug()) {
            log.debug(this + ".raiseError(" + message + ")", new Exception("StackTrace"));
        }

        // A raise on an already active error is ignored. The first message, time and alarm stay in
        // place until clearError, so a new message cannot replace the current one.
        if (!isRaised()) {
            currentErrorText = message;
            lastRaisedTime = System.currentTimeMillis();
            active = true;

            // Checked only with assertions enabled; a null or empty message fails here.
            assert !Strings.isNullOrEmpty(currentErrorText) : "No error text on raise: " + this;

            if (agent != null) {
                agent.raiseOperationalAlarm(OperationalRuleType.LICENSE, new KeyPair(getDisplayName()), null, currentErrorText, true);
            }
        }
    }

    /**
     * Does nothing when the error is not raised, so repeated clears send only one clear to the
     * agent.
     */
    public void clearError() {
        if (log.isDebug()) {
            log.debug(this + ".clearError()", new Exception("StackTrace"));
        }

        if (isRaised()) {
            active = false;
            currentErrorText = null;

            if (agent != null) {
                agent.clearOperationalAlarm(OperationalRuleType.LICENSE, new KeyPair(getDisplayName()));
            }
        }
    }

    @Override
    public String toString() {
        // For example, an inactive constant gives "EXPIRED_LICENSE_ERROR:inactive", and a raised
        // one gives "INVALID_LICENSE_ERROR::" followed by the time, a colon and the text. There
        // are two colons because another one is appended after the first.
        StringBuilder sb = new StringBuilder(name()).append(":");

        if (active) {
            sb.append(':').append(TimeUtils.toDeveloperDateTimeString(lastRaisedTime)).append(':').append(currentErrorText);
        } else {
            sb.append("inactive");
        }

        return sb.toString();
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

}
