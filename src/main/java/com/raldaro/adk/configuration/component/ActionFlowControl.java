/*
 * Lists the choices for handling a query error, each carrying the label that Displayable shows to
 * users.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.util.Displayable;

/**
 * What a query does after an error with a given code: stop (the default), ignore the error and
 * carry on, or disable the procedure.
 */
public enum ActionFlowControl implements Displayable
{
    STOP("Stop"),
    IGNORE("Ignore"),
    DISABLE_PROCEDURE("Disable procedure");

    /**
     * Display text only; code compares the enum constants themselves.
     */
    private final String displayName;

    private ActionFlowControl(final String pDisplayName)
    {
        displayName = pDisplayName;
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }
}
