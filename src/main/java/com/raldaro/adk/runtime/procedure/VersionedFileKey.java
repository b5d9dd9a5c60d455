/*
 * Identifies a file by technology path and file name together, for use as a map or set key.
 */
package com.raldaro.adk.runtime.procedure;

import com.raldaro.adk.configuration.definition.DefinitionPath;

import java.util.Objects;

/**
 * Key of a file resolved for a technology version: the technology path and the file name.
 */
public class VersionedFileKey
{
    private final DefinitionPath technologyPath;
    private final String fileName;

    public VersionedFileKey(DefinitionPath technologyPath, String fileName)
    {
        this.technologyPath = technologyPath;
        this.fileName = fileName;
    }

    @Override
    public int hashCode()
    {
        // Objects.hash and Objects.equals accept null fields, so a key with a null path or name
        // still hashes and compares. equals uses the same two fields.
        return Objects.hash(technologyPath, fileName);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof VersionedFileKey))
        {
            return false;
        }
        VersionedFileKey other = (VersionedFileKey) obj;
        return Objects.equals(technologyPath, other.technologyPath) && Objects.equals(fileName, other.fileName);
    }

    @Override
    public String toString()
    {
        // Prints as path:name, with null for a missing part.
        return technologyPath + ":" + fileName;
    }
}
