package com.raldaro.adk.runtime.collector;

import com.raldaro.adk.data.DataType;

/**
 * A named, typed argument of a Command. getDefaultValue may return null.
 * possiblyCheckForSQLInjection returns the value unchanged when no check is needed.
 */
public interface Argument
{
    /**
     * Indicates whether this argument is required or optional.
     *
     * @return Required status of this argument
     */
    public boolean isRequired();

    /**
     * Get data type for this argument.
     *
     * @return data type
     */
    public DataType getDataType();

    /**
     * Get data type for this argument.
     *
     * @return data type
     */
    public int getDataTypeAsInt();

    /**
     * Get name of this argument.
     *
     * @return argument name
     */
    public String getName();

    /**
     * Get the value of this argument.
     *
     * @return argument value
     */
    public String getValue();

    /**
     * Get the default value of this argument.
     *
     * @return argument default value or null if it has not been set.
     */
    public String getDefaultValue();

    /**
     * Set the value of this argument.
     *
     * @param char_value The new value of this argument
     */
    public void setValue(final String char_value);

    /**
     * Return true if the argument has been checked for SQL injection
     *
     * @return true if argument has been checked for SQL injection
     */
    public boolean isCheckedForSQLInjection();

    /**
     * Checks value for SQLInjectable phrases
     *
     * @param value
     * @return value if checkForSQLInjection is false otherwise returns value if it is valid.
     */
    String possiblyCheckForSQLInjection(String value);
}
