package com.raldaro.adk.runtime.rule.action;

import java.util.ArrayList;
import java.util.List;

/**
 * When a rule action is executed.
 */
public enum ExecuteMode
{
    /**
     * The RuleAction is executed every time the severity of the rule changes.
     */
    ON_SEVERITY_CHANGE,
    /**
     * The RuleAction is executed every time the rule generates the desired severity
     */
    ON_SEVERITY_MATCH;

    /**
     * @param type the rule action type
     * @return  an array of ExecuteMode that apply to the given RuleActionType
     */
    public static ExecuteMode[] getModes(final RuleActionType type)
    {
        final List<ExecuteMode> modes = new ArrayList<ExecuteMode>();
        for (ExecuteMode mode : values()) {
            if (mode.appliesToRuleActionType(type)) {
                modes.add(mode);
            }
        }
        // Modes come back in declaration order.
        return modes.toArray(new ExecuteMode[modes.size()]);
    }
    
    private RuleActionType[] filterActionTypes;
    
    /**
     * Configures which Rule Action Types does this mode apply to, 
     * otherwise by default it applies to all.
     * 
     * @param actionTypes the rule action types this mode applies to
     */
    private ExecuteMode(final RuleActionType... actionTypes)
    {
        // Neither constant passes arguments, so the varargs array is empty, not null, and both
        // modes apply to every action type.
        filterActionTypes = actionTypes;
    }
    
    /**
     * @param actionType the rule action type
     * @return true if this mode applies to the given rule action type
     */
    public boolean appliesToRuleActionType(final RuleActionType actionType)
    {
        // A null or empty filter means the mode is unrestricted.
        if (filterActionTypes == null || filterActionTypes.length == 0) {
            return true;
        }
        for (RuleActionType type : filterActionTypes) {
            if (actionType == type) {
                return true;
            }
        }
        return false;
    }
}
