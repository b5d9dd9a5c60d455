package com.raldaro.adk.util;

import com.raldaro.adk.util.log.AgentLogManager;

/**
 * A special structure to hold and log errors (LastErrorMessage.java)
 * 
 */
public class LastErrorMessage {
    private String lastErrorMessage;
    private boolean wasLogged = false;
    private long loggedTime = 0;

    /**
     * Creates a new LastErrorMessage
     * 
     * @param eMsg Error message (ignore case)
     */
    public LastErrorMessage(String eMsg) {
        lastErrorMessage = eMsg;
    }

    /**
     * Returns true if this error message equals another
     * (ignores case)
     * 
     * @param obj  Object to compare
     * 
     * @return true if matching errors
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ( !(obj instanceof LastErrorMessage)) {
            return false;
        }
        LastErrorMessage other = (LastErrorMessage)obj;
        return Strings.isSame(lastErrorMessage, other.lastErrorMessage, true);
    }

    /**
     * Generates a hash
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = result * 37 + (lastErrorMessage == null ? 0 : lastErrorMessage.hashCode());
        return result;
    }

    /**
     * Determines if this message should be logged
     * 
     * @return true, if this message should be logged
     */
    public boolean shouldLog() {
        // Returns true the first time, then again only when AgentLogManager.filesChanged reports a
        // change since the last logging. Each true result moves loggedTime forward.
        if (wasLogged && !AgentLogManager.filesChanged(loggedTime)) {
            return false;
        }
        wasLogged = true;
        loggedTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Clears the wasLogged flag
     */
    public void clear() {
        // After clear, the next shouldLog returns true.
        wasLogged = false;
    }

    /**
     * Converts to a string
     */
    @Override
    public String toString() {
        return lastErrorMessage;
    }
}
