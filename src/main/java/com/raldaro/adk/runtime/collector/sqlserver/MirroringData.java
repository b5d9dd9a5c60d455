/*
 * Holds, for one instance name, a map from database name to MirroringDetail, with
 * Jackson-annotated fields for serialization. The map is created on the first addDetail, so an
 * instance with no details has a null map. isContentSame compares instance names exactly and the
 * maps entry by entry, delegating each value to MirroringDetail.isContentSame.
 */
package com.raldaro.adk.runtime.collector.sqlserver;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class MirroringData
{
    @JsonProperty
    private String instanceName;
    @JsonProperty
    private Map<String, MirroringDetail> mirroringDatabases;

    public MirroringData()
    {
    }

    public MirroringData( String instanceName )
    {
        this.instanceName = instanceName;
    }

    String getInstanceName()
    {
        return instanceName;
    }

    Map<String, MirroringDetail> getMirroringDatabases()
    {
        return mirroringDatabases;
    }

    /**
     * Needs at least one earlier addDetail, since the map is null until then.
     */
    MirroringDetail getMirroringDetail( String databaseName )
    {
        return mirroringDatabases.get( databaseName );
    }

    void addDetail( String databaseName, MirroringDetail detail )
    {
        if( mirroringDatabases == null ) {
            mirroringDatabases = new HashMap<>();
        }
        // A repeated database name replaces the earlier detail.
        mirroringDatabases.put( databaseName, detail );
    }

    boolean isContentSame( MirroringData other )
    {
        if( other == null)
            return false;

        if ( !instanceName.equals(other.instanceName) )
            return false;

        if( mirroringDatabases == null ) {
            if( other.mirroringDatabases != null )
                return false;
        } else {
            if( other.mirroringDatabases == null )
                return false;

            if( mirroringDatabases.size() != other.mirroringDatabases.size() )
                return false;

            // Equal sizes plus every key present means both maps hold the same key set. Keys match
            // exactly here, while each detail's own comparison ignores case.
            for( Map.Entry<String, MirroringDetail> me : mirroringDatabases.entrySet())
            {
                String currentKey = me.getKey();
                
                if(!other.mirroringDatabases.containsKey(currentKey))
                    return false;
                else if(!me.getValue().isContentSame( other.getMirroringDatabases().get(currentKey)))
                    return false;
                
            }
        }
       
        return true;
    }
}
