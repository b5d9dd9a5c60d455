package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.PersistableResolver;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.configuration.definition.PersistentDefinitionProxy;
import com.raldaro.adk.constants.AgentProperties;

import java.io.File;

/**
 * File management for configuration files.
 * <p>
 * Reads definitions from and writes definitions to directories.
 * 
 */
public class DefinitionHandler
{
    private final File configurationDirectory;

    /**
     * Construct a <code>DefinitionHandler</code> for {@link AgentProperties#USER_DIR_NAME}
     */
    public DefinitionHandler()
    {
        this(new File(AgentProperties.USER_DIR_NAME));
    }

    /**
     * 
     * Construct a <code>DefinitionHandler</code> with a configuration path
     * 
     * @param pConfigurationDirectory
     */
    public DefinitionHandler(File pConfigurationDirectory)
    {
        configurationDirectory = pConfigurationDirectory;
        // Installs a static resolver, so the most recently constructed handler sets it for the
        // whole process. Overrides of getPersistableResolver run before subclass fields are
        // initialised.
        PersistentDefinitionProxy.setPersistableResolver(getPersistableResolver());
    }

    /**
     * Load a configuration from the file system
     * 
     * @return <code>PersistentDefinition</code> loaded
     * @throws DataModelException
     */
    public PersistentDefinition loadDefinition() throws DataModelException
    {
        try
        {
            // Any ADKException is rethrown as DataModelException naming the directory.
            return DefinitionProvider.createAndLoadRootDefinition(configurationDirectory, true);
        }
        catch (ADKException exception)
        {
            throw new DataModelException("Error loading configuration from " + configurationDirectory, exception);
        }
    }

    /**
     * Saves a configuration to the file system
     * 
     * @param persistentDefinition The definition to save
     * @param useDefaultDirectoryName whether to save using the default directory name
     * @throws DataModelException
     */
    public void save(PersistentDefinition persistentDefinition, boolean useDefaultDirectoryName) throws DataModelException
    {
        try
        {
            persistentDefinition.save(configurationDirectory, true, false, useDefaultDirectoryName);
        }
        catch (ADKException exception)
        {
            throw new DataModelException("Error saving configuration to " + configurationDirectory, exception);
        }
    }

    /**
     * Get the configuration directory
     * 
     * @return configurationDirectory
     */
    public File getDirectory()
    {
        return configurationDirectory;
    }

    /**
     * Close
     */
    public void close()
    {
    }
    
    /**
     * Returns the default resolver; this is the hook used by the constructor.
     */
    public PersistableResolver getPersistableResolver()
    {
        return PersistentDefinitionProxy.getDefaultPersistableResolver();
    }

}
