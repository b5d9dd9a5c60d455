/*
 * Immutable description of one stored playback table, holding its data type, domain, monitored
 * entity, package and table names, first and last times, row count and data size. The constructor
 * derives a DomainIdentifier from the domain name and a FixedIdentifier built from the entity,
 * package and table names. toString returns that identifier's text, which the data panel shows in
 * its title.
 */
package com.raldaro.adk.aardvark.tools.playback;

import com.raldaro.adk.data.column.FixedIdentifier;

public class PlaybackTable
{
    private final String domainName;
    private final String meName;
    private final String packageName;
    private final String tableName;
    private final long firstTime;
    private final long lastTime;
    private final int count;
    private final long dataSize;
    private final PlaybackDataType playbackDataType;
    private final DomainIdentifier identifier;

    public PlaybackTable( final PlaybackDataType playbackDataType, final String domainName, final String meName, final String packageName, final String tableName, final long firstTime, final long lastTime, final int count, final long dataSize )
    {
        this.playbackDataType = playbackDataType;
        this.domainName = domainName;
        this.meName = meName;
        this.packageName = packageName;
        this.tableName = tableName;
        this.firstTime = firstTime;
        this.lastTime = lastTime;
        this.count = count;
        this.dataSize = dataSize;
        // Built once from the same values the getters return, so the identifier always matches the
        // stored names.
        this.identifier = new DomainIdentifier( domainName, new FixedIdentifier( meName, packageName, tableName ) );
    }

    public String getDomainName()
    {
        return this.domainName;
    }

    public String getMonitoredEntityName()
    {
        return this.meName;
    }

    public String getPackageName()
    {
        return this.packageName;
    }

    public String getTableName()
    {
        return this.tableName;
    }

    public long getFirstTime()
    {
        return this.firstTime;
    }

    public long getLastTime()
    {
        return this.lastTime;
    }

    public int getCount()
    {
        return this.count;
    }

    public long getDataSize()
    {
        return this.dataSize;
    }

    public DomainIdentifier getDomainIdentifier()
    {
        return this.identifier;
    }

    @Override
    public String toString()
    {
        // Because the identifier is built only from the domain, entity, package and table names,
        // two tables that share those names print the same text even when their times, counts or
        // types differ.
        return this.identifier.toString();
    }

    public PlaybackDataType getType()
    {
        return this.playbackDataType;
    }
}
