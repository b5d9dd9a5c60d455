/*
 * Two-valued flag for whether rate alone allows re-execution, built from a boolean.
 */
package com.raldaro.adk.runtime.procedure;

public enum RateReExecution
{
    ALLOWED,
    DISALLOWED;

    public static RateReExecution toRateReExecution(boolean reExecute)
    {
        return reExecute ? ALLOWED : DISALLOWED;
    }

    public boolean isAllowed()
    {
        return this == ALLOWED;
    }
}
