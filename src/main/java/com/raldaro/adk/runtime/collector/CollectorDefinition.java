package com.raldaro.adk.runtime.collector;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.runtime.service.ServiceDefinition;

/**
 * Definition of a collector, located below the agent definition.
 */
public class CollectorDefinition extends ServiceDefinition
{
    /**
     * Creates a new instance of CollectorDefinition.
     *
     * @param definitionProvider The provider which stores the collector definition
     * @param name               The name of the collector (definition)
     * @throws ADKException Thrown if the collector definition cannot be created
     */
    public CollectorDefinition(DefinitionProvider definitionProvider, String name) throws ADKException
    {
        // The path is the agent path plus the collector type and name. Construction loads all
        // components and throws if a mandatory one is missing.
        super(definitionProvider, new DefinitionPath(DefinitionPathConstants.AGENT,
                DefinitionType.COLLECTOR, name));
    }
}
