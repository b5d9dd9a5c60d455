package com.raldaro.adk.util.oracle;

/**
 * Enumeration for the type of aggregation specified for statements targeted to a view.
 */
public enum AggregationType
{
    /************************************************************************
     * The SQL statement needs to have a prefix UNION 
     */
    UNION,

    /************************************************************************
     * The SQL statement needs to have a suffix GROUP BY
     */
    GROUP_BY,
}
