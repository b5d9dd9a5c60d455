/*
 * Unit tests for the per-type rules of DefinitionType: which definitions persist to their own
 * file, which component types each type allows and reports, which types are definition providers
 * and what class they create, and which have a runtime object. Most test methods pass a table of
 * type and expected-value pairs to a private helper that runs the assertions for one type. The
 * assert methods are inherited from MockBaseClass, since none are statically imported here.
 */
package test.quest.adk.configuration.definition;

import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;

import java.util.Set;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class DefinitionTypeTest extends MockBaseClass {
	
	////////////////////////////////////////////////////////////////////////////////
    //// Test Methods 
    ////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Test {@link DefinitionType#isPersistedToOwnFile(PersistentDefinition)}
	 */
    @Test
    public void testIsPersistedToOwnFile() {
        // The root path is built as a DefinitionProvider, and the type checked comes from the
        // definition itself rather than being named by the test.
        DefinitionProvider agentDefinition = new DefinitionProvider(new DefinitionPath("/AGENT"));
        assertTrue("Agent should persist to own file", agentDefinition.getDefinitionType().isPersistedToOwnFile(agentDefinition));
        
        // Each further case is one path segment deeper than the last, each written as TYPE=name
        // under the AGENT root.
        PersistentDefinition packageDefinition = new PersistentDefinition(new DefinitionPath("/AGENT/PACKAGE=Zoom"));
        assertTrue("Package should persist to own file", packageDefinition.getDefinitionType().isPersistedToOwnFile(packageDefinition));
        
        PersistentDefinition ruleDefinition = new PersistentDefinition(new DefinitionPath("/AGENT/PACKAGE=Zoom/RULE=Cool"));
        assertTrue("Rule should persist to its own file", ruleDefinition.getDefinitionType().isPersistedToOwnFile(ruleDefinition));
        
        PersistentDefinition techRootDefinition = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=Windows"));
        assertTrue("Technology root should persist to own file", techRootDefinition.getDefinitionType().isPersistedToOwnFile(techRootDefinition));

        // This path and the one above both end in a TECHNOLOGY segment, yet their expected results
        // differ, so the answer depends on more than the last segment's type. That is why
        // isPersistedToOwnFile takes the definition as its argument.
        PersistentDefinition techChildDefinition = new PersistentDefinition(new DefinitionPath("/AGENT/TECHNOLOGY=Windows/TECHNOLOGY=2003"));
        assertFalse("Technology child should persist to its parent's file", techChildDefinition.getDefinitionType().isPersistedToOwnFile(techChildDefinition));
    }
    
    /**
     * Pairs each DefinitionType with the ComponentType set constant that should hold exactly its
     * allowed component types.
     */
    @Test
    public void testIsAllowedType() {
    	
    	testAllowedForType(DefinitionType.AGENT, ComponentType.AGENT_TYPES);
    	testAllowedForType(DefinitionType.COLLECTOR, ComponentType.COLLECTOR_TYPES);
    	testAllowedForType(DefinitionType.CONNECTION, ComponentType.CONNECTION_TYPES);
    	testAllowedForType(DefinitionType.MONITORED_ENTITY, ComponentType.MONITORED_ENTITY_TYPES);
    	testAllowedForType(DefinitionType.PACKAGE, ComponentType.PACKAGE_TYPES);
    	testAllowedForType(DefinitionType.SERVICE, ComponentType.SERVICE_TYPES);
    	testAllowedForType(DefinitionType.PROCEDURE, ComponentType.PROCEDURE_TYPES);
    	testAllowedForType(DefinitionType.RULE, ComponentType.RULE_TYPES);
    	testAllowedForType(DefinitionType.TECHNOLOGY, ComponentType.TECHNOLOGY_TYPES);
    	testAllowedForType(DefinitionType.TEMPLATE, ComponentType.TEMPLATE_TYPES);
    }
    
    /**
     * Walks every ComponentType value, so both directions are checked: each member of the set must
     * be allowed and every other value must be rejected. If a set held only one value, every other
     * value would have to return false.
     */
    private void testAllowedForType(DefinitionType definitionType, Set<ComponentType> allowedComponentTypes) {
		for (ComponentType componentType : ComponentType.values()) {
			if (allowedComponentTypes.contains(componentType)) {
				assertTrue("Component type should be allowed", definitionType.isAllowedComponentType(componentType));
			} else {
				assertFalse("Component type should not be allowed", definitionType.isAllowedComponentType(componentType));
			}
		}
    }
    
    /**
     * Covers the same ten types as testIsAllowedType, but compares the whole returned set rather
     * than asking about one member at a time.
     */
    @Test
    public void testGetDefinitionComponentTypes() {
    	testGetComponentTypesForType(DefinitionType.AGENT, ComponentType.AGENT_TYPES);
    	testGetComponentTypesForType(DefinitionType.COLLECTOR, ComponentType.COLLECTOR_TYPES);
    	testGetComponentTypesForType(DefinitionType.CONNECTION, ComponentType.CONNECTION_TYPES);
    	testGetComponentTypesForType(DefinitionType.MONITORED_ENTITY, ComponentType.MONITORED_ENTITY_TYPES);
    	testGetComponentTypesForType(DefinitionType.PACKAGE, ComponentType.PACKAGE_TYPES);
    	testGetComponentTypesForType(DefinitionType.SERVICE, ComponentType.SERVICE_TYPES);
    	testGetComponentTypesForType(DefinitionType.PROCEDURE, ComponentType.PROCEDURE_TYPES);
    	testGetComponentTypesForType(DefinitionType.RULE, ComponentType.RULE_TYPES);
    	testGetComponentTypesForType(DefinitionType.TECHNOLOGY, ComponentType.TECHNOLOGY_TYPES);
    	testGetComponentTypesForType(DefinitionType.TEMPLATE, ComponentType.TEMPLATE_TYPES);
    }
    
    private void testGetComponentTypesForType(DefinitionType definitionType, Set<ComponentType> expectedComponentTypes) {
    	Set<ComponentType> actualComponentTypes = definitionType.getComponentTypes();
    	// assertEquals on two Sets uses Set equality, so the order of elements does not matter,
    	// but an extra or a missing component type fails the test.
    	assertEquals("Wrong component types for " + definitionType, expectedComponentTypes, actualComponentTypes);
    }
    
    @Test
    public void testIsDefinitionProvider() {
    	
    	// A package path directly under the agent path, used as the parent for CONNECTION,
    	// PROCEDURE and RULE, which are created under a package in these cases.
    	DefinitionPath packagePath = new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.PACKAGE, "package");

    	testDefinitionProviderForType(DefinitionType.COLLECTOR, DefinitionPathConstants.AGENT, false);
    	testDefinitionProviderForType(DefinitionType.CONNECTION, packagePath, false);
    	testDefinitionProviderForType(DefinitionType.MONITORED_ENTITY, DefinitionPathConstants.AGENT, true);
    	testDefinitionProviderForType(DefinitionType.PACKAGE, DefinitionPathConstants.AGENT, false);
    	testDefinitionProviderForType(DefinitionType.SERVICE, DefinitionPathConstants.AGENT, false);
    	testDefinitionProviderForType(DefinitionType.PROCEDURE, packagePath, false);
    	testDefinitionProviderForType(DefinitionType.RULE, packagePath, false);
    	testDefinitionProviderForType(DefinitionType.TECHNOLOGY, DefinitionPathConstants.AGENT, false);
    	testDefinitionProviderForType(DefinitionType.TEMPLATE, DefinitionPathConstants.AGENT, true);
    	
    }
    
    /**
     * Checks three things in turn: the flag itself, the class reported by getPersistentClass, and
     * the class of a freshly created definition. All three must agree.
     */
    private void testDefinitionProviderForType(DefinitionType definitionType, DefinitionPath parentPath, boolean expected) {

    	assertEquals("isDefinitionProvider() is incorrect for " + definitionType, expected, definitionType.isDefinitionProvider());
    	
    	// The name passed here is never checked; only the class of the result matters.
    	PersistentDefinition persistentDefinition = definitionType.createPersistentDefinition(parentPath, "name");
    	
    	if (definitionType.isDefinitionProvider()) {
        	assertEquals("isDefinitionProvider() is incorrect for " + definitionType, DefinitionProvider.class, definitionType.getPersistentClass());
        	// getClass is compared exactly because DefinitionProvider can be passed where a
        	// PersistentDefinition is expected, as in testIsPersistedToOwnFile. An instanceof
        	// check would therefore not tell the two classes apart.
        	assertEquals("createPersistentDefinition created wrong type for " + definitionType, DefinitionProvider.class, persistentDefinition.getClass());
    	} else {
        	assertEquals("isDefinitionProvider() is incorrect for " + definitionType, PersistentDefinition.class, definitionType.getPersistentClass());
        	assertEquals("createPersistentDefinition created wrong type for " + definitionType, PersistentDefinition.class, persistentDefinition.getClass());
    	}

    }

    /**
     * Only PACKAGE, TECHNOLOGY and TEMPLATE are expected to have no runtime object; the other
     * seven are expected to have one.
     */
    @Test
    public void testHasRuntimeObject() {
    	
    	testHasRuntimeObjectForType(DefinitionType.AGENT, true);
    	testHasRuntimeObjectForType(DefinitionType.COLLECTOR, true);
    	testHasRuntimeObjectForType(DefinitionType.CONNECTION, true);
    	testHasRuntimeObjectForType(DefinitionType.MONITORED_ENTITY, true);
    	testHasRuntimeObjectForType(DefinitionType.PACKAGE, false);
    	testHasRuntimeObjectForType(DefinitionType.SERVICE, true);
    	testHasRuntimeObjectForType(DefinitionType.PROCEDURE, true);
    	testHasRuntimeObjectForType(DefinitionType.RULE, true);
    	testHasRuntimeObjectForType(DefinitionType.TECHNOLOGY, false);
    	testHasRuntimeObjectForType(DefinitionType.TEMPLATE, false);
    }
    
    private void testHasRuntimeObjectForType(DefinitionType definitionType, boolean hasRuntimeObject) {

    	assertEquals("hasRuntimeObject() is incorrect for " + definitionType, hasRuntimeObject, definitionType.hasRuntimeObject());
    	
    }

}
