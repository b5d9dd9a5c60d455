package com.raldaro.adk.configuration;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.StartupAction;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistenceListener;
import com.raldaro.adk.configuration.definition.PersistentDefinition;

import java.io.File;
import java.util.List;

/**
 * Describes the store for all of the Agent's configuration data.
 */
public interface ConfigurationStore
{

    /**
     * Get the root of the definition tree.
     * @return the root of the definition tree
     * @see DefinitionProvider
     */
    public abstract DefinitionProvider getRootDefinition();

    /**
     * Load the root definition from non-volatile storage.
     * @throws ADKException if loading was not successful
     */
    public abstract void loadRootDefinition() throws ADKException;

    /**
     * Set the directory where the runtime loads and stores XML files.
     * @param configDir The directory where the XML files are stored.
     */
    public abstract void setPersistentDefinitionDirectory(File configDir);

    /**
     * Gets an application property.
     * @param key The key for which the value is required.
     * @return The property value if this is defined.
     */
    public abstract String getApplicationProperty(final String key);

    /**
     * Get all startup actions of the given type that have been defined in the agent configuration.
     * @param pActionType the type of action
     * @return a list containing all of the pActionType startup actions, or an empty list if there are no such actions
     */
    public abstract List<StartupAction> getStartupActions(Class<?> pActionType);

    /**
     * Runs the jobs kept for after the definitions have been started, such as marking the startup
     * actions file as consumed.
     */
    public abstract void runPostStartJobs();

    /**
     * Finds the definition identified by an absolute path.
     * @param path The path to the definition (where the AGENT is at the root)
     * @return Returns a PersistentDefintion of the type requested, or null if the definition cannot be found.
     */
    public abstract PersistentDefinition findDefinitionByPath(DefinitionPath path);

    /**
     * Finds definitions of the requested type referred to by a path. <p/> For example, suppose
     * the looked for type is RULE and the path is a package. This means the requested rules would
     * be enumerated under this package.
     * @param path the path to the definition
     * @param definitionType the lookedfor definition type
     * @return a persistent definition list (empty if none found) of the requested DefinitionType
     */
    public abstract List<PersistentDefinition> findDefinitionsByType(DefinitionPath path, DefinitionType definitionType);

    /**
     * Find the definitions of the requested type from the root definition.
     * @param type the lookedfor definition type
     * @return a persistent definition list (empty if none found) of the requested DefinitionType
     */
    public abstract List<PersistentDefinition> findDefinitionsByType(DefinitionType type);

    /**
     * Get the reference to the configuration store for unit test access.
     * @return the test accessor for the configuration store.
     */
    public abstract ConfigurationStoreImpl.ConfigurationStoreTestAccessor getTestAccessor();

    /**
     * Creates and persists a new definition.
     * @param definition The definition that needs to be added.
     * @throws ADKException if the add fails
     */
    public abstract void addDefinition(PersistentDefinition definition) throws ADKException;

    /**
     * Adds a test definition to the Root Definition.
     * @param definition The definition to add.
     * @throws ADKException if the definition cannot be added
     */
    public abstract void addTestDefinition(PersistentDefinition definition) throws ADKException;

    /**
     * Updates a definition and synchronises this with the rest of the runtime.
     * @param definition the deifinition to update
     * @return the new definition
     * @throws com.raldaro.adk.ADKException if the definition could not be updated
     */
    public abstract PersistentDefinition updateDefinition(PersistentDefinition definition) throws ADKException;

    /**
     * Updates a definition and synchronises this with the rest of the runtime.
     * @param oldDefinition definition to copy attributes from
     * @param newDefinition definition to update
     * @return the updated definition
     * @throws com.raldaro.adk.ADKException if the definition could not be updated
     */
    public abstract PersistentDefinition updateDefinition(PersistentDefinition oldDefinition, PersistentDefinition newDefinition)
        throws ADKException;

    /**
     * Adds or updates the given definition.
     * @param def the new or updated definition.
     * @return the actual definition used based on the name and path of the given definition.
     * @throws ADKException if the definition cannot be added
     */
    public abstract PersistentDefinition addOrUpdateDefinition(PersistentDefinition def) throws ADKException;

    /**
     * Removes a definition from the configuration and the configuration store.
     * @param path the path to the definition to remove
     * @throws ADKException if the definition cannot be deleted
     */
    public abstract void removeDefinition(DefinitionPath path) throws ADKException;

    /**
     * Register a listener which will be notified when certain persistence events occur.
     * @param listener The listener to register.
     */
    public abstract void registerPersistenceListener(PersistenceListener listener);

    /**
     * DeRegister a listener which will be notified when certain persistence events occur.
     * @param listener The listener.
     */
    public abstract void deregisterPersistenceListener(PersistenceListener listener);

    /**
     * Finds a template by the matching technology.
     * @param environmentPath Used to determine the owning instance associated with this definition
     * @return the matching template or null if no template can be found
     */
    public abstract PersistentDefinition findTemplateByTechnology(DefinitionPath environmentPath);

    /**
     * Return the version numbers for the templates found.
     * @param environmentPath used to determine the branch used
     * @return a list of versions (empty list if none are found)
     */
    public abstract List<String> findTechnologyVersions(DefinitionPath environmentPath);

    /**
     * Find the template used by the named technology package - if defined.
     * @param techPackageName the TECHNOLOGY package name
     * @return the Template name (null if none found)
     */
    public abstract String findTemplateNameForPackageName(String techPackageName);

    /**
     * Find a list of all enabled package paths for the given technology
     * @param technology the technology
     * @return a list which might be empty
     */
    public abstract List<DefinitionPath> getEnabledPackagePaths(String technology);

    /**
     * Sets the agent id.
     * @param agentId the agent id to use
     */
    public abstract void setAgentID(String agentId);

}
