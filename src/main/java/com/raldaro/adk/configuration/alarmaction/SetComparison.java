package com.raldaro.adk.configuration.alarmaction;

/** Comparison used for criteria comparing strings with a set of string. */
public enum SetComparison {
    /** value is in the set. */
    IN,

    /** value is not in the set. */
    NOT_IN;

}
