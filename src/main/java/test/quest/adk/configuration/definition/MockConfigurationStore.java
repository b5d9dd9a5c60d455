/*
 * In-memory ConfigurationStore for tests, built around a single DefinitionProvider root. Lookups
 * by path or by type search that root's hierarchy. Methods that write, register listeners, load or
 * run jobs do nothing, and most other queries return null or an empty list. The root's contents
 * therefore change only through the constructors or by changing the object returned from
 * getRootDefinition.
 */
package test.quest.adk.configuration.definition;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.StartupAction;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.ConfigurationStoreImpl;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistenceListener;
import com.raldaro.adk.configuration.definition.PersistentDefinition;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MockConfigurationStore implements ConfigurationStore {
    
    /**
     * Default root with a null parent, type AGENT and the name "AGENT" from the enum constant's
     * name. The constructor that takes a DefinitionProvider replaces it.
     */
    private DefinitionProvider rootDefinition = new DefinitionProvider(null, DefinitionType.AGENT, DefinitionType.AGENT.name());

    /**
     * Adds the given definition under the default AGENT root. Any ADKException from addDefinition
     * is passed on to the caller.
     */
    public MockConfigurationStore(PersistentDefinition pPersistentDefinition) throws ADKException {
        rootDefinition.addDefinition(pPersistentDefinition);
    }

    public MockConfigurationStore(DefinitionProvider definitionProvider) {
       // Replaces the default root outright, so the provider built at field initialisation is
       // discarded and the given one is used as it is.
       rootDefinition = definitionProvider;
    }

    public MockConfigurationStore() throws ADKException {
        
        // Gives the default root a properties component whose displayName property is set, and
        // adds no child definitions.
        rootDefinition.setComponent(new PropertiesComponent(new Property("displayName", "Diagnostic Server")));
    }

	@Override
	public PersistentDefinition findDefinitionByPath(DefinitionPath path) {
		// Delegates the path search to the root's own hierarchy lookup, so only definitions
		// reachable from the root can be found.
		return rootDefinition.findDefinitionInHierarchy(path);
	}

	@Override
	public String getApplicationProperty(String pPropName) {
		return null;
	}

	@Override
	public ConfigurationStoreImpl.ConfigurationStoreTestAccessor getTestAccessor() {
		// Returns null, so code run against this store gets no test accessor.
		return null;
	}

	@Override
	public DefinitionProvider getRootDefinition() {
		return rootDefinition;
	}

	@Override
	public List<StartupAction> getStartupActions(Class<?> pClass) {
		// Returns an empty list rather than null. Callers can iterate it, but the list from
		// Collections.emptyList cannot be added to.
		return Collections.emptyList();
	}

	@Override
	public void runPostStartJobs() {
	}

	@Override
	public void loadRootDefinition() throws ADKException {
		
	}

	@Override
	public void setPersistentDefinitionDirectory(File pPersistentDefinitionFile) {
		
	}
	
	/**
	 * Returns the direct children of the definition at the given path that
	 * have the specified definition type.
	 */
	@Override
	public List<PersistentDefinition> findDefinitionsByType(DefinitionPath path, DefinitionType type) {
		 assert rootDefinition != null:"rootDefinition must not be null"; 
		 List<PersistentDefinition> foundDefinitions = new ArrayList<PersistentDefinition>(); 
		 PersistentDefinition definition = rootDefinition.findDefinitionInHierarchy(path);
		 // Only the direct children of the matched definition are examined; deeper descendants are
		 // not searched.
		 Collection<PersistentDefinition> definitions = definition.getChildren();
		 
		 // A definition with no children yields an empty list rather than null.
		 if (definitions == null)  {
			 return foundDefinitions;
		 } else {
			 for (PersistentDefinition childDefinition : definitions) {
				 // Enum constants are singletons, so comparing types by reference is enough here.
				 if (childDefinition.getDefinitionType() == type) {
					 foundDefinitions.add(childDefinition);
				 } 
			 }
		 }	
		 return foundDefinitions;
	}
	
	/** 
	 * Convenience method that calls the more general method using the
	 * root definition's path.
	 *
	 * @param type the definition type to look for
	 * @return a list of matching definitions, empty if none exist
	 */
	@Override 
	public List<PersistentDefinition> findDefinitionsByType(DefinitionType type) {
		// With the default root, this lists the AGENT root's direct children of the given type.
		return findDefinitionsByType(rootDefinition.getDefinitionPath(), type); 
	}
	
	@Override
	public void addDefinition(PersistentDefinition pDefinition) throws ADKException {
		
	}
	
	@Override
	public PersistentDefinition updateDefinition(PersistentDefinition pDefinition) throws ADKException {
		return null;
	}
	
	@Override
	public PersistentDefinition addOrUpdateDefinition(PersistentDefinition definition) throws ADKException {
		return null;
	}
	
	@Override
	public void deregisterPersistenceListener(PersistenceListener persistenceListener) {
		
	}
	
	@Override
	public void registerPersistenceListener(PersistenceListener persistenceListener) {
		
	}
	
	@Override
	public void removeDefinition(DefinitionPath pDefinitionPath) throws ADKException {
		
	}

	@Override
	public PersistentDefinition findTemplateByTechnology(DefinitionPath technologyPath) {
		return null;
	}

	@Override
	public List<String> findTechnologyVersions(DefinitionPath technologyPath) {
		// Returns null rather than an empty list, unlike findDefinitionsByType, so callers must
		// check for null before iterating.
		return null;
	}

	@Override
	public PersistentDefinition updateDefinition(PersistentDefinition pExistingDefinition, PersistentDefinition pChangedDefinition) throws ADKException {
		return null;
	}

	@Override
	public String findTemplateNameForPackageName(String pPackageName) {
		return null;
	}

	@Override
	public List<DefinitionPath> getEnabledPackagePaths(String productNumber) {
		// Like the other list-returning stubs except findDefinitionsByType and getStartupActions,
		// this returns null rather than an empty list.
		return null;
	}
	
	@Override
	public void addTestDefinition(PersistentDefinition pDefinition) throws ADKException {
		
	}

	@Override
	public void setAgentID(String agentID) {
		// Not needed for this mock.
		
	}
}
