/*
 * Key for a playback table seen across domains, combining a domain name with the table's
 * Identifier. Two keys are equal when both parts are equal; null parts are allowed and compare as
 * equal to null, so the type works as a map key or set entry.
 */
package com.raldaro.adk.aardvark.tools.playback;

import com.raldaro.adk.data.column.Identifier;

import java.util.Objects;

/**
 * Identifies a playback table across domains: the domain (agent) name and the table's identifier.
 */
public class DomainIdentifier
{
    private final String domainName;
    private final Identifier identifier;

    public DomainIdentifier( final String domainName, final Identifier identifier )
    {
        this.domainName = domainName;
        this.identifier = identifier;
    }

    public Identifier getIdentifier()
    {
        return this.identifier;
    }

    @Override
    public boolean equals( final Object obj )
    {
        // instanceof also rejects null, and lets a subclass instance compare equal on the same two
        // fields.
        if ( !( obj instanceof DomainIdentifier ) )
        {
            return false;
        }
        final DomainIdentifier other = (DomainIdentifier) obj;
        return Objects.equals( this.domainName, other.domainName ) && Objects.equals( this.identifier, other.identifier );
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields equals compares, so equal keys always land in the same
        // bucket.
        return Objects.hash( this.domainName, this.identifier );
    }

    @Override
    public String toString()
    {
        // A null part is printed as "null", for example "null/" followed by the identifier.
        return this.domainName + "/" + this.identifier;
    }
}
