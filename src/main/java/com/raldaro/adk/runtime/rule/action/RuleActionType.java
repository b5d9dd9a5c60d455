package com.raldaro.adk.runtime.rule.action;

/**
 * Defines the type of rule action
 * 
 */
public enum RuleActionType
{
    /**
     * A RuleAction that executes a commandline command.
     */
    COMMAND_LINE("CommandLine"),

    /**
     * A RuleAction that sends an email.
     */
    EMAIL("Email"),

    /**
     * A RuleAction that calls a procedure.
     */
    PROCEDURE_CALL("ProcedureCall");

    private final String label;

    private RuleActionType(final String label)
    {
        // The label is a mixed-case form apart from the constant name, e.g. PROCEDURE_CALL has
        // "ProcedureCall".
        this.label = label;
    }

    /**
     * @return returns the label
     */
    public String getLabel()
    {
        return this.label;
    }

}
