/*
 * Runs the shared RuntimeDefinition checks against an agent definition built from the agent
 * fixture configuration with a new properties component, and adds one check that such a definition
 * reports no display name.
 */
package test.quest.adk.runtime;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.agent.AgentDefinition;

import org.junit.Test;

import test.quest.fixtures.runtime.AgentFixtures;

/**
 * Test the behavior of <code>AgentDefinition</code>.
 */
public class AgentDefinitionTest extends RuntimeDefinitionAbstractCase {
    private AgentDefinition agentDefinition;

    @Override
    protected RuntimeDefinition getRuntimeDefinition() throws ADKException {
        // Each call builds a new definition and stores it in the field that testGetDisplayName
        // reads.
        agentDefinition = new AgentDefinition(AgentFixtures.CONF_AGENT);
        agentDefinition.setComponent(new PropertiesComponent());
        return agentDefinition;
    }

    @Test
    public void testGetDisplayName()
    {
        try {
            // Called only to fill agentDefinition; a construction failure becomes a test failure.
            getRuntimeDefinition();
        } catch (ADKException e) {
            fail(e.getMessage());
        }
        assertNull("display name is wrong:",
                   agentDefinition.getDisplayName());
    }
}
