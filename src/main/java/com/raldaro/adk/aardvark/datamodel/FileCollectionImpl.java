/*
 * Keeps an in-memory, insertion-ordered map of file names to descriptions, tagged with a parent
 * and child name that the two factory methods preset. Adding an existing file name replaces its
 * description but keeps its place in the order, and load and save do nothing.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.configuration.definition.PersistentDefinition;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileCollectionImpl
    implements FileCollection
{
    private String parentName, childName;
    private final Map<String, String> files = new LinkedHashMap<String, String>();
    
    public static FileCollection createLocaleFiles()
    {
        return new FileCollectionImpl("localization-files", "locale-file");
    }
    
    public static FileCollection createSupportFiles()
    {
        return new FileCollectionImpl("supportFiles", "fileReference");
    }
    
    public FileCollectionImpl(String parentName, String childName)
    {
        super();
        this.parentName = parentName;
        this.childName = childName;
    }
    
    /**
     * Returns a new collection with the same names and entries; later changes to either map do not
     * affect the other.
     */
    public FileCollection copy()
    {
        FileCollectionImpl other = new FileCollectionImpl(parentName, childName);
        other.files.putAll(files);
        return other;
    }

    public void load(PersistentDefinition defn) 
    {
        // Loading is not implemented.
    }
    
    public void save(PersistentDefinition defn)
    {
        // Saving is not implemented.
    }
    
    /**
     * Read-only live view: it reflects later addFile and clear calls but cannot change the map.
     */
    public Collection<Map.Entry<String, String>> getFiles()
    {
        return Collections.unmodifiableCollection(files.entrySet());
    }
    
    public void addFile(String filename, String description)
    {
        files.put(filename, description);
    }
    
    public void clear()
    {
        files.clear();
    }
    

}
