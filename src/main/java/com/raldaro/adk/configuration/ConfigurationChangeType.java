package com.raldaro.adk.configuration;

import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CollectionUtils;

/**
 * Defines an enum for the different types of configuration changes that can be received.
 */
public enum ConfigurationChangeType
{
    /**
     * The numerical value of ADD is 1
     */
    ADD(1),
    /**
     * The numerical value of CHANGE is 0. This is also the type used when no action is specified.
     */
    CHANGE(0),
    /**
     * The numerical value of DELETE is -1 
     */
    DELETE(-1);

    /** 
     * The numeric type
     */
    private int numericType;
    
    /**
     * Numeric values must stay distinct, because fromNumericType returns the first match.
     */
    ConfigurationChangeType(int numericType)
    {
        this.numericType = numericType;
    }
    
    /**
     * Look for an enum with the corresponding numeric value.
     * Throws IllegalArgumentException if no value is found.
     * @param numericType the numeric value
     * @return the first change type that matches the numeric type
     */
    public static ConfigurationChangeType fromNumericType(int numericType)
    {
        // Only 1, 0 and -1 match. Any other value, for example 2, throws.
        for (ConfigurationChangeType change : values())
        {
            if (change.numericType == numericType)
            {
                return change;
            }
        }
        throw new IllegalArgumentException("Invalid numeric type: " + numericType);
    }

    /**
     * Translates the string value of the configuration change action into an enum.
     * If the action string is null/empty then the CHANGE enum is returned.
     * If the action string does not match any enum then the CHANGE enum is returned.
     * @param actionString the action type
     * @return The corresponding ConfigurationChangeType
     */
    public static ConfigurationChangeType parseAction(String actionString)
    {
        // Both null and "" map to CHANGE.
        if (Strings.isNullOrEmpty(actionString))
        {
            return CHANGE;
        }
        // An unrecognised action string also falls back to CHANGE instead of failing.
        return CollectionUtils.findEnum(ConfigurationChangeType.class, actionString, CHANGE);
    }
}
