package com.raldaro.adk.configuration.alarmaction;

/** Comparisons used by Integer and Double criteria. */
public enum ValueComparison {
    /** Equal. */
    EQ,

    /** Not equal. */
    NE,

    /** Less than or equal to. */
    LE,

    /** Greater than or equal to. */
    GE,

    /** Value is in range of given values. */
    IN_RANGE,

    /** Value is not in range of given values. */
    NOT_IN_RANGE;
}
