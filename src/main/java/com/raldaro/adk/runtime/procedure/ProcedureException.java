/*
 * An ADKException that also carries the DefinitionPath of the procedure involved, so a handler can
 * report which definition failed; each constructor mirrors a superclass constructor and stores the
 * path unchecked, so it may be null.
 */
package com.raldaro.adk.runtime.procedure;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.definition.DefinitionPath;

public class ProcedureException extends ADKException
{
    private final DefinitionPath definitionPath;
    
    public ProcedureException( DefinitionPath pDefinitionPath )
    {
        super();
        definitionPath = pDefinitionPath;
    }

    public ProcedureException( DefinitionPath pDefinitionPath, String message )
    {
        super(message);
        definitionPath = pDefinitionPath;
    }

    public ProcedureException( DefinitionPath pDefinitionPath, String message, Throwable cause )
    {
        super(message, cause);
        definitionPath = pDefinitionPath;
    }

    /**
     * Returns the path exactly as given to the constructor.
     */
    public DefinitionPath getDefinitionPath()
    {
        return definitionPath;
    }
}
