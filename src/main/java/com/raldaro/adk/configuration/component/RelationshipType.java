package com.raldaro.adk.configuration.component;

/**
 * The relationship type indicates how the related monitored entity actually is related to the
 * current monitored entity.
 * The naming of the relationship type matches the direct relationship of the current monitored entity. Thus,
 * the relationship type is the related monitored entity.
 *
 *
 */
public enum RelationshipType
{
    /**
     * Many ME artifacts are hosting one Host. E.g. Many Oracle Instances are running on the host, RAC instances may be on different hosts.
     */
    HOST_TO(true, false),

    /**
     * Many ME artifacts are hosted by or related to one Host. A RAC Cluster might be relevant for many hosts, an Oracle Instance always has one host.
     */
    HOSTED_BY(false, true),

    /**
     * Used by the RAC Cluster object to indicate its member relationships
     */
    RAC_CLUSTER_CONTAINING(true, true),

    /**
     * Used by the DB Instance to indicate a parent relationship.
     */
    RAC_MEMBER_OF_CLUSTER(false, false);

    /**
     * Whether this relationship is of a one-to-many kind (<code>true</code>) or a many-to-one kind (<code>false</code>)
     */
    private final boolean oneToMany;

    /**
     * Whether this relationship might be the source of a status changed propagating quality status. It might either be
     * the status source or the dependent in a status source/dependent pair.
     */
    private final boolean statusSource;

    /**
     * Argument order is oneToMany first, then statusSource.
     */
    RelationshipType(boolean pOneToMany, boolean pStatusSource)
    {
        oneToMany = pOneToMany;
        statusSource = pStatusSource;
    }


    /**
     * @return <code>true</code> if this relationship is of a type that spans one to many monitored entities.
     * If not, it is <code>false</code>. They can come as a pair, where one is one-to-many (like Host and Database), and the other
     * is many-to-one (Database to Host).
     * @see #isManyToOne()
     */
    public boolean isOneToMany()
    {
        return oneToMany;
    }

    /**
     * @return <code>true</code> if this relationship is of a type that spans from many to one monitored entities.
     * They can come as a pair, where one is one-to-many (like Host and Database), and the other
     * is many-to-one (Database to Host).
     * @see #isOneToMany()
     */
    public boolean isManyToOne()
    {
        // Exactly one of isOneToMany() and isManyToOne() is true.
        return !oneToMany;
    }

    /**
     *
     * @return whether this relationship might be the source of a status changed propagating quality status. It might either be
     * the status source or the dependent in a status source/dependent pair.
     */
    public boolean isStatusSource()
    {
        return statusSource;
    }

    /**
     * @return The relationship type that corresponds to this relationship type in the related monitored entity
     */
    public RelationshipType getCorrespondingRelationShipType()
    {
        // Each pair joins a one-to-many type with a many-to-one type. Applying this twice returns
        // the original type, and exactly one member of each pair is a status source.
        switch(this)
        {
            case HOST_TO:
                return HOSTED_BY;
            case HOSTED_BY:
                return HOST_TO;
            case RAC_CLUSTER_CONTAINING:
                return RAC_MEMBER_OF_CLUSTER;
            case RAC_MEMBER_OF_CLUSTER:
                return RAC_CLUSTER_CONTAINING;
            default:
        }

        // Reached only for a constant that has no case above.
        return null;
    }
}
