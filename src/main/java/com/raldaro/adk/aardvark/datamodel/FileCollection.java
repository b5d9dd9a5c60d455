package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.configuration.definition.PersistentDefinition;

import java.util.Collection;
import java.util.Map;

/**
 * A collection of files.  Usually used for support files,
 * and includes a description as well as a file name.
 */
public interface FileCollection
{
    /**
     * Each entry pairs a file name (key) with its description (value).
     */
    public Collection<Map.Entry<String, String>> getFiles();
    public void addFile(String filename, String description);
    public void clear();
    public void save(PersistentDefinition defn);
    public void load(PersistentDefinition defn);
    public FileCollection copy();
}
