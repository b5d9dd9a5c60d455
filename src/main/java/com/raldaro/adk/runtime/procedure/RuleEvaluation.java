package com.raldaro.adk.runtime.procedure;

/**
 * Enumeration represents whether or not rule evaluation
 * took place for a particular procedure. The value SKIPPED
 * implies that it was known in advance that no matter
 * what the result of the rule evaluation was, the result
 * would be discarded.
 */

public enum RuleEvaluation
{
    /**
     * The rule was evaluated.
     */
    DONE,
    SKIPPED
}
