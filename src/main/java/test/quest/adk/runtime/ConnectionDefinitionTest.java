/*
 * Runs the shared RuntimeDefinition checks against a connection definition whose provider is a
 * jMock mock, and checks which component types a connection declares and what its content getters
 * return. setUp first tells the mock how to answer lookups for the fixed connection path, then
 * builds the definition, which the inherited tests reach through getRuntimeDefinition. stop shuts
 * the test environment down after each test.
 */
package test.quest.adk.runtime;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ConnectionContentComponent;
import com.raldaro.adk.configuration.component.ConnectionType;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.connection.ConnectionDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import test.quest.fixtures.EnhancedExpectations;
import test.quest.fixtures.UnitTestEnvironment;

/**
 * Test the behavior of <code>ConnectionDefinition</code>.
 */
public class ConnectionDefinitionTest extends RuntimeDefinitionAbstractCase {
    private UnitTestEnvironment env = new UnitTestEnvironment();

    /**
     * Built from the inherited jMock context while fields initialise; superclass fields are set
     * first, so context is ready here.
     */
    private DefinitionProvider mockDefinitionProvider =
        context.mock(DefinitionProvider.class);

    private final DefinitionPath connectionPath =
        new DefinitionPath("/AGENT/PACKAGE=test/CONNECTION=test");

    private ConnectionDefinition connDefinition;



    @Before
    @SuppressWarnings("synthetic-access")
    public void setUp() throws Exception {
        // allowing lets each stubbed lookup happen any number of times, including none, so the
        // tests do not depend on which components the definition asks for.
        context.checking(new EnhancedExpectations() {{
            allowing(mockDefinitionProvider).
                findDefinitionComponent(connectionPath,
                                        ComponentType.CONNECTION_CONTENT);
            will(returnValue(new ConnectionContentComponent()));

            allowing(mockDefinitionProvider).
                findDefinitionComponent(connectionPath, ComponentType.PROPERTIES);
            retNull();

            allowing(mockDefinitionProvider).
                findDefinitionInHierarchy(connectionPath);
            will(returnValue(connDefinition));
        }});

        // Built after the expectations are recorded, so any provider lookup the constructor makes
        // gets the stubbed answers.
        connDefinition = new ConnectionDefinition(mockDefinitionProvider,
                                                  connectionPath);
    }

    @After
    public void stop()
    {
        env.stop();
    }

    @Override
    protected RuntimeDefinition getRuntimeDefinition() throws ADKException {
        return connDefinition;
    }

    @Test
    public void testGetDefinitionComponentTypes()
    {
        // Copied into a HashSet so the expected types can be struck out; a type left over means
        // the connection declares a type this test does not cover.
        Set<ComponentType> types = new HashSet<ComponentType>(connDefinition.getDefinitionComponentTypes());
        assertTrue("Not a CONNECTION type: " + ComponentType.CONNECTION_CONTENT,
                types.remove(ComponentType.CONNECTION_CONTENT));
        assertTrue("Not a CONNECTION type: " + ComponentType.PROPERTIES,
                types.remove(ComponentType.PROPERTIES));
        assertTrue("Failed to cover types: " + types, types.isEmpty());
    }

    @Test
    public void testContent() throws ADKException
    {
        String COLLECTOR_NAME = "collectorNameTest";

        // Replacing the content component sets the values read back below: AVAILABILITY type, a 10
        // ms idle timeout and a collector name.
        connDefinition.setComponent(new ConnectionContentComponent(
            ConnectionType.AVAILABILITY,
            10L,
            COLLECTOR_NAME,
            new ArrayList<>(),
            new ArrayList<>(),
            new DefinitionPath()
        ));

        assertEquals("getter returned incorrect value",
                     connDefinition.getConnectionType(),
                     ConnectionType.AVAILABILITY);

        assertTrue("getter returned incorrect value",
                   connDefinition.getIdleTimeoutMS()==10L);

        // The getter must return the name in lower case, so "collectorNameTest" comes back as
        // "collectornametest".
        assertEquals("getter returned incorrect value",
                     connDefinition.getCollectorName(),
                     COLLECTOR_NAME.toLowerCase());
    }
}
