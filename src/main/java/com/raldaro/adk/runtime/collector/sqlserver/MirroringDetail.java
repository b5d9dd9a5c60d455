/*
 * Records one mirrored database as Jackson-annotated fields: its name, an integer role and the
 * partner instance. failover decides whether another snapshot of the same database and partner
 * shows a role change, and isContentSame tests equality with names compared ignoring case. Guava's
 * Strings.isNullOrEmpty treats null and empty names alike in both checks.
 */
package com.raldaro.adk.runtime.collector.sqlserver;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;

class MirroringDetail
{
    @JsonProperty
    private String databaseName;
    @JsonProperty
    private int role;
    @JsonProperty
    private String partnerInstance;

    public MirroringDetail()
    {
    }

    public MirroringDetail( String databaseName, int role, String partnerInstance )
    {
        this.databaseName = databaseName;
        this.role = role;
        this.partnerInstance = partnerInstance;

    }

    String getDatabaseName()
    {
        return databaseName;
    }

    int getRole()
    {
        return role;
    }

    String getPartnerInstance()
    {
        return partnerInstance;
    }

    /**
     * True only when this detail's database name and partner instance are non-empty and equal the
     * other's ignoring case, the roles differ, and this role is not 0. For example, role 1 here
     * against role 2 in the other gives true, while role 0 here against role 1 gives false.
     */
    boolean failover( MirroringDetail other )
    {
        if( Strings.isNullOrEmpty( databaseName ) )
            return false;

        if( !databaseName.equalsIgnoreCase(other.databaseName) )
            return false;

        if( Strings.isNullOrEmpty( partnerInstance ) )
            return false;

        if( !partnerInstance.equalsIgnoreCase(other.partnerInstance) )
            return false;
        
        if( role == other.role ) 
            return false;
        
        if( role == 0 )
            return false;
        
        return true;

    }

    /**
     * Null and empty names count as equal here, whereas in failover either one makes the result
     * false.
     */
    boolean isContentSame( MirroringDetail other )
    {       
        if( other == null)
            return false;
        
        if( Strings.isNullOrEmpty( databaseName ) )
        {
            if( !Strings.isNullOrEmpty( other.databaseName ) )
                return false;
        }
        else if( !databaseName.equalsIgnoreCase(other.databaseName) )
            return false;


        
        if( role != other.role ) 
            return false;
        
        
        if( Strings.isNullOrEmpty( partnerInstance) )
        {
            if(!Strings.isNullOrEmpty( other.partnerInstance) )
                return false;
        }
        else if( !partnerInstance.equalsIgnoreCase(other.partnerInstance) )
            return false;
 
        return true;
        
    }
}
