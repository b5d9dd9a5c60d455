package com.raldaro.adk.runtime.collector;

/**
 * An interface that represents a source of properties.
 * <p>
 * Typically in the ADK, properties are sourced from the configuration file,
 * at the appropriate level:
 * <ul>
 * <li>Connection properties are stored under the "agent/me/connection" node of the configuration
 * </li>
 * <li>Collector properties are stored under the "agent/dictionaries/entityType/collector" node of the configuration
 * </li>
 * <li>Query properties are stored under the "agent/dictionaries/entityType/package/procedure" node of the configuration
 * </li>
 * </ul>
 * </p>
 */
public interface PropertySource
{
    /*
     * Get the connection properties. The returned keys (property name) must be unique.
     */
    String[] getConnectionProperties(boolean isMandatory);

    /**
     * Get properties that may be used as query properties. The returned keys (property name)
     * are not required to be unique.
     */
    String[] getQueryProperties(boolean isMandatory);

    /**
     * Get collector properties. The returned keys (property name) must be unique.
     */
    String[] getCollectorProperties(boolean isMandatory);
}
