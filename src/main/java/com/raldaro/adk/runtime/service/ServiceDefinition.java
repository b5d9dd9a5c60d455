package com.raldaro.adk.runtime.service;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.util.log.Log;

/**
 * The runtime definition of a service.
 */
public class ServiceDefinition extends RuntimeDefinition
{
	/** A Log object for this ServiceDefinition. */
	private static final Log log = new Log(ServiceDefinition.class);
	
	/**
	 * Creates a new service definition from a ADK class
	 * 
	 * @param provider
	 *            the DefinitionProvider that has this Definition configured.
	 * @param pluginClass
	 *            the class for the service
	 * @throws ADKException
	 *             if unable to access the definition
	 */
	public ServiceDefinition(final DefinitionProvider provider, final Class<?> pluginClass) throws ADKException
	{
		// The path is AGENT / SERVICE / simple class name, so a class named MailService maps to a
		// service named "MailService". Classes with the same simple name in different packages get
		// the same path.
		super(provider, new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.SERVICE, pluginClass.getSimpleName()));
		// The guard skips building the message when debug is off.
		if (log.isDebug()) log.debug("Created service with class " + pluginClass.getSimpleName());
	}

	/**
	 * Initialize the service.
	 * 
	 * @param provider
	 *            the DefinitionProvider that has this Definition configured.
	 * @param defnPath
	 *            the DefinitionPath of this Definition.
	 * @throws ADKException
	 *             throws ADKException if unable to access the configuration DefinitionProvider or the definition is missing
	 *             in the configuration DefinitionProvider.
	 */
	public ServiceDefinition(final DefinitionProvider provider, final DefinitionPath defnPath) throws ADKException
	{
	    // The given path is used as it is, without deriving it from a class.
	    super(provider, defnPath);
		if (log.isDebug()) {
			log.debug("Created service with path " + defnPath.toString()); 
		}
	}

}
