/*
 * Enumerates the ways the agent can end, pairing each with a numeric exit code, an event-log
 * severity and descriptive text. ApplicationController.shutdown takes one of these values.
 */
package com.raldaro.adk;

import com.raldaro.adk.util.ntservice.EventLogSeverity;

import static com.raldaro.adk.util.ntservice.EventLogSeverity.EVENTLOG_ERROR_TYPE;
import static com.raldaro.adk.util.ntservice.EventLogSeverity.EVENTLOG_INFORMATION_TYPE;

/**
 * Enum representing the acceptable states for exiting the agent.
 */
public enum AgentExitState {
  /**
   * Codes of 0 and above belong to the first four constants, and negative codes to the rest. Every
   * negative code carries error severity, as does CRASH (1001).
   */
  STOP(0, EVENTLOG_INFORMATION_TYPE, "normal exit"),
  RESTART(2, EVENTLOG_INFORMATION_TYPE, "Then restarting Diagnostic Server"),
  ABORT(1000, EVENTLOG_INFORMATION_TYPE, "abort called. not necessarily an error"),
  CRASH(1001, EVENTLOG_ERROR_TYPE, "abort called, some plugins still running"),
  CATASTROPHE(-1, EVENTLOG_ERROR_TYPE, "catastrophic error occurred"),
  OUT_OF_MEMORY(-2, EVENTLOG_ERROR_TYPE, "out of memory"),
  THREAD_DEADLOCK(-3, EVENTLOG_ERROR_TYPE, "abort due to deadlock detection"),
  ILLEGAL_MONITOR_STATE(-4, EVENTLOG_ERROR_TYPE, "abort due to illegal monitor state"),
  TOO_MANY_BLOCKED_THREADS(-5, EVENTLOG_ERROR_TYPE, "excessive number of blocked threads detected"),
  /**
   * This is the only constant with empty text, so getText returns "" for it.
   */
  SHUTDOWN_TOOK_TOO_LONG(-6, EVENTLOG_ERROR_TYPE, "");

  private final int code;
  private final EventLogSeverity eventLogSeverity;
  private final String text;

  private AgentExitState(final int code, final EventLogSeverity eventLogSeverity, final String text) {
    this.code = code;
    this.eventLogSeverity = eventLogSeverity;
    this.text = text;
  }

  public int getCode() {
    return code;
  }

  public EventLogSeverity getEventLogSeverity() {
    return eventLogSeverity;
  }

  public String getText() {
    return text;
  }
}
