/*
 * Records an ancestor as an "ancestor" element with three required attributes: path, display name
 * and read-only flag. The constructor sets them once, and only the path can be read back.
 */
package com.raldaro.adk.configuration.client;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="ancestor")
public class ClientAncestorDetail
{
    @Attribute(name="path")
    private String path;
    
    @Attribute(name="displayName")
    private String displayName;
    
    @Attribute(name="readOnly")
    private boolean readOnly;
    
    public ClientAncestorDetail(String path, String displayName, boolean readOnly)
    {
        this.path = path;
        this.displayName = displayName;
        this.readOnly = readOnly;
    }
    
    public String getPath()
    {
        return path;
    }
    
    @Override
    public String toString()
    {
        // Lists the three fields in declaration order; for example path "/a", name "A" and
        // readOnly true give ClientAncestorDetail[/a, A, true].
        return getClass().getSimpleName() +
               "["+
               this.path + ", " +
               this.displayName + ", " +
               this.readOnly +
               "]";
    }
}
