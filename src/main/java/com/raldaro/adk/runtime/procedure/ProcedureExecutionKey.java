/*
 * Pairs a procedure's definition path with its completed argument values. Equality and hashing
 * rest on exactly those two fields, so a key finds the queued execution or stored result of the
 * same call.
 */
package com.raldaro.adk.runtime.procedure;

import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.runtime.collector.Argument;

import java.util.Map;

/**
 * The key under which a procedure execution is queued and its results are found: the procedure's
 * definition path and the argument values, completed with the defaults of the arguments the
 * procedure declares. Values the procedure does not declare are kept aside by
 * Arguments.toArgumentsWithDefaults and, like system arguments starting with _, do not tell two
 * keys apart.
 */
public class ProcedureExecutionKey
{
    private final DefinitionPath definitionPath;
    private final Arguments arguments;

    public ProcedureExecutionKey(Procedure procedure, Arguments arguments)
    {
        // Both convenience constructors end in the three-argument one, which takes the path and
        // the declared arguments from the procedure.
        this(procedure.getDefinitionPath(), procedure.getArguments(), arguments);
    }

    public ProcedureExecutionKey(Procedure procedure, Map<String, String> arguments)
    {
        this(procedure, Arguments.createArguments(arguments));
    }

    /**
     * @param definitionPath the path of the procedure
     * @param argumentDefinitions the arguments the procedure declares
     * @param arguments the argument values
     */
    public ProcedureExecutionKey(DefinitionPath definitionPath, Map<String, Argument> argumentDefinitions, Arguments arguments)
    {
        this.definitionPath = definitionPath;
        // Only the completed arguments are kept, and getArguments returns them, not the object
        // passed in.
        this.arguments = arguments.toArgumentsWithDefaults(argumentDefinitions);
    }

    public DefinitionPath getDefinitionPath()
    {
        return definitionPath;
    }

    public Arguments getArguments()
    {
        return arguments;
    }

    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals, so equal keys hash alike.
        return 31 * definitionPath.hashCode() + arguments.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof ProcedureExecutionKey))
        {
            return false;
        }
        ProcedureExecutionKey other = (ProcedureExecutionKey) obj;
        // The same path with different argument values gives different keys.
        return definitionPath.equals(other.definitionPath) && arguments.equals(other.arguments);
    }

    @Override
    public String toString()
    {
        return "ProcedureExecutionKey(" + definitionPath + ", " + arguments + ")";
    }
}
