/*
 * Holds two final tests that every subclass inherits, each getting its definition through the
 * abstract getRuntimeDefinition. The construction test checks that the definition has a non-null
 * component list that covers every mandatory declared type. It also checks that the test accessor
 * starts with no types marked for update. The update test attaches a mock runtime object, marks
 * one type, runs updateFromDefinition and checks that the marked set is empty again.
 */
package test.quest.adk.runtime;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.RuntimeObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.jmock.Expectations;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.runtime.AgentFixtures;

/**
 *  Test the behavior of RuntimeDefinition.
 *
 *  Test subclasses override <code>getRuntimeDefinition()</code> to prevent
 *  duplicating identical tests in multiple places.
 */
public abstract class RuntimeDefinitionAbstractCase extends MockBaseClass {

    /**
     * ConnectionDefinitionTest returns the definition prepared in setUp, while AgentDefinitionTest
     * builds a new one on each call.
     */
    protected abstract RuntimeDefinition getRuntimeDefinition()
        throws ADKException;

    @Test
    @SuppressWarnings("synthetic-access")
    public final void testRuntimeDefinitionConstruction() throws ADKException
    {
        RuntimeDefinition  runtimeDefinition = getRuntimeDefinition();
        assertNotNull("runtime definition was null", runtimeDefinition);
        Collection<Component> components = runtimeDefinition.getComponents();
        assertNotNull("runtime definition has null component list",
                      components);

        // Starts from every declared type and strikes out the type of each component present; what
        // remains are declared types with no component.
        Set<ComponentType> types =
            new HashSet<>(runtimeDefinition.
                                              getDefinitionComponentTypes());

        for (Component component : components)
            types.remove(component.getComponentType());

        // Removal goes through the iterator, because removing from the set inside a for-each loop
        // would throw ConcurrentModificationException.
        Iterator<ComponentType> iterator = types.iterator();
        while (iterator.hasNext())
        {
            ComponentType componentType = iterator.next();
            // A leftover type is dropped when isMandatory returns false, so only mandatory types
            // without a component fail the test.
            if (!componentType.isMandatory())
            {
                iterator.remove();
            }
        }
        assertTrue("definition is missing component types: " + types,
                   types.isEmpty());

        // Test the accessor
        RuntimeDefinition.RuntimeDefinitionTestAccessor accessor =
            runtimeDefinition.getTestAccessorForRuntimeDefinition();
        assertNotNull("Accessor was null", accessor);

        Set<ComponentType> updateTypes = accessor.getTypesRequiringUpdate();
        // A newly obtained definition must have an empty set of types requiring update.
        assertTrue("no types should be marked for update: ",
                   updateTypes.size()==0);
    }

    @Test
    @SuppressWarnings("synthetic-access")
    public final void testRuntimeDefinitionUpdate() throws Exception
    {
        final RuntimeObject mockRuntimeObject =
            context.mock(RuntimeObject.class);

        context.checking(new Expectations() {{
            // exactly(0) forbids applyConfiguration with the agent fixture properties during the
            // update; assertIsSatisfied below checks this.
            exactly(0).of (mockRuntimeObject)
                .applyConfiguration(AgentFixtures.CONF_AGENT_PROPERTIES);
        }});

        RuntimeDefinition runtimeDefinition =
            getRuntimeDefinition();
        assertNotNull("runtime definition was null", runtimeDefinition);

        runtimeDefinition.setRuntimeObject(mockRuntimeObject);

        // Use the accessor to indicate the update needs to be applied
        RuntimeDefinition.RuntimeDefinitionTestAccessor accessor =
            runtimeDefinition.getTestAccessorForRuntimeDefinition();
        assertNotNull("Accessor was null", accessor);

        // Marks the first declared type, so getDefinitionComponentTypes must not be empty or
        // next() throws NoSuchElementException.
        accessor.setTypeRequiringUpdate(
            runtimeDefinition.getDefinitionComponentTypes().iterator().next());

        // Running the update must consume the mark; the check at the end expects no type left
        // marked.
        accessor.updateFromDefinition();

        // Verifies the mock's expectations before the accessor state is inspected.
        context.assertIsSatisfied();

        Set<ComponentType> updateTypes = accessor.getTypesRequiringUpdate();
        assertTrue("component types for update should be empty after update",
                   updateTypes.isEmpty());
    }
}
