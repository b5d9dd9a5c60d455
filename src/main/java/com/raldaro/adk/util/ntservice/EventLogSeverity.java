/*
 * Lists the three event-log severities, each carrying the numeric code that
 * SCMEventManager.logSystemEvent passes to native logging.
 */
package com.raldaro.adk.util.ntservice;

public enum EventLogSeverity
{
    EVENTLOG_ERROR_TYPE(1),
    EVENTLOG_WARNING_TYPE(2),
    EVENTLOG_INFORMATION_TYPE(4);
    
    private int winValue; // the win32 counterpart

    EventLogSeverity(int pWinValue) {
        winValue = pWinValue;
    }

    public int getWinValue() {
        return winValue;
    }

}
