package com.raldaro.adk.runtime.rule;

/**
 * The variables that alarm messages, action texts and procedure call arguments can hold as
 * {{NAME}}; Alarm.substituteVariablesInText replaces each with its value. Names are matched
 * ignoring case.
 */
public enum MessageVariableType
{
    /** Who acknowledged the alarm, when, and the comment given. */
    ACK_DETAILS,
    /** Display name of the monitored entity (connection). */
    CONNECTION_NAME,
    /** Former name of CONNECTION_NAME. */
    CUSTOMER_OBJECT_NAME,
    /** Display value of the alarm key. */
    KEY,
    /** Display value of the alarm key; KEY under its current name. */
    KEY_VALUE,
    /** The alarm's own text, with its variables replaced. */
    MESSAGE,
    /** Display name of the rule that raised the alarm. */
    ALARM_NAME,
    /** Former name of ALARM_NAME. */
    RULE_NAME,
    /** Time the alarm was first raised. */
    RAISED,
    /** Time the alarm was last raised. */
    TIME,
    /** Severity of the alarm. */
    SEVERITY,
    /** The value that raised the alarm. */
    VALUE,
    /** "raised", or "cleared" / "acknowledged" for a normal alarm. */
    STATE_CHANGE,
    /** Value of a tag: TAG_VALUE#tagName. */
    TAG_VALUE
}
