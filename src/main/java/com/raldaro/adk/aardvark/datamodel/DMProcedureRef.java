/*
 * Holds a definition path that names a procedure and compares references by that path, so
 * references to the same path are equal and can be matched against a DMProcedure.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.configuration.definition.DefinitionPath;

/**
 * A reference to a procedure, identified by its definition path
 */
public class DMProcedureRef
    extends DMObject
{
    protected DefinitionPath definitionPath;

    public DMProcedureRef(DefinitionPath procedureDefnPath)
    {
        definitionPath = procedureDefnPath;
    }

    @Override
    public DefinitionPath getDefinitionPath()
    {
        return definitionPath;
    }

    @Override
    public String getName()
    {
        return definitionPath.getDefinitionName();
    }

    @Override
    public DMProcedureRef copy()
    {
        DefinitionPath newDefnPath = new DefinitionPath(new DefinitionPath[] {definitionPath});
        return new DMProcedureRef(newDefnPath);
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }

        if (!(o instanceof DMProcedureRef))
        {
            return false;
        }

        DMProcedureRef other = (DMProcedureRef)o;

        return (other.getDefinitionPath().equals(definitionPath));
    }
    
    /**
     * Checks whether this reference points to the specified procedure
     * @param proc a procedure
     * @return true if the definition paths match
     */
    public boolean matchesProcedure(DMProcedure proc)
    {
        if (proc == null)
        {
            return false;
        }
        
        try
        {
            // A null path, or a procedure whose path cannot be resolved, yields false instead of
            // an exception.
            return ((definitionPath != null) && definitionPath.equals(proc.getDefinitionPath()));
        }
        catch (DataModelException e)
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        int result = 17;

        // The hash uses the lowercased path string, so paths that differ only in case get the same
        // hash, and a null path gives 17 * 37 = 629.
        result = result * 37 + (definitionPath == null ? 0 : definitionPath.toString().toLowerCase().hashCode());

        return result;
    }

}
