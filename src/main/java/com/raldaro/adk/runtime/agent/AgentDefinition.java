package com.raldaro.adk.runtime.agent;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.runtime.RuntimeDefinition;

/**
 * Represents the agent instance.
 */
public class AgentDefinition extends RuntimeDefinition
{
    /**
     * Constructs a definition of the root definition.
     */
    public AgentDefinition(DefinitionProvider provider) throws ADKException
    {
        // The agent definition is the root, so its path is the fixed agent constant.
        super(provider, DefinitionPathConstants.AGENT);
    }

    /**
     * Returns the name of the Agent.
     *
     * @return the agent name
     */
    @Override
    public String getName()
    {
        // Fixed name, independent of what the provider stores.
        return "_agent";
    }
}
