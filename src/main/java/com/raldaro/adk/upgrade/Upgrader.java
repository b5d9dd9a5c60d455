/*
 * Base for one upgrade step that acts on a shared report and configuration store. Subclasses must
 * implement the after-load hook and may override the before-load hook, which does nothing by
 * default. The public upgradeBeforeConfigLoaded and upgradeAfterConfigLoaded wrappers run a hook
 * and turn any exception into a false result. The error goes as a comment into the agent report
 * and is kept as the last exception. Helpers find report sections by package or template display
 * name and delete storage subdirectories.
 */
package com.raldaro.adk.upgrade;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.log.Log;

import java.io.File;

abstract public class Upgrader
	{
	//============================================================================
	//
	//	CLASS MEMBERS
	//
	//============================================================================
	
	private static final Log log = new Log(Upgrader.class);
	
	//============================================================================
	//
	//	INSTANCE MEMBERS
	//
	//============================================================================

	private AgentReport agentReport;
	private ConfigurationStore cfgStore;
	/**
	 * Holds the most recent failure from either wrapper. A later success does not clear it.
	 */
	private Exception lastException;

	//============================================================================
	//
	//	PUBLIC METHODS
	//
	//============================================================================

	public Upgrader(AgentReport pAgentReport, ConfigurationStore pCfgStore)
		{
		if (log.isDebug())
			{
			log.debug("upgrade(" + getAgentReport() + getCfgStore() + ", " + ")");
			}
		agentReport = pAgentReport;
		cfgStore = pCfgStore;
		}
	
	//----------------------------------------------------------------------------

	public boolean upgradeAfterConfigLoaded()
		{
		if (log.isDebug())
			{
			log.debug("upgradeAfterConfigLoaded(" + getAgentReport() + getCfgStore() + ", " + ")");
			}
		// The result stays false unless the hook returns normally. Any exception, checked or not,
		// is caught and reported instead of propagating.
		boolean success = false;
		
		try
			{
			doUpgradeAfterConfigLoaded();
			success = true;
			}
		catch (Exception e)
			{
			getAgentReport().addComments("Upgrade failed with error: " + ADKException.getUserFriendlyMessage(e));
			log.error("Upgrade failed with error", e);
			// Kept so callers can inspect the cause after the wrapper has returned false.
			this.lastException = e;
			}
		return success;
		}

	//----------------------------------------------------------------------------

	public boolean upgradeBeforeConfigLoaded()
		{
		if (log.isDebug())
			{
			log.debug("upgradeBeforeConfigLoaded(" + getAgentReport() + getCfgStore() + ", " + ")");
			}
		boolean success = false;
		
		try
			{
			doUpgradeBeforeConfigLoaded();
			success = true;
			}
		catch (Exception e)
			{
			// Before-load failures go into the same agent report as after-load ones.
			getAgentReport().addComments("Upgrade failed with error: " + ADKException.getUserFriendlyMessage(e));
			log.error("Upgrade failed with error", e);
			this.lastException = e;
			}
		return success;
		}
	
	//----------------------------------------------------------------------------
	
	protected void doUpgradeBeforeConfigLoaded() throws ADKException
		{
		// By default, do nothing
		}

	//============================================================================
	//
	//	PROTECTED METHODS
	//
	//============================================================================

	protected abstract void doUpgradeAfterConfigLoaded() throws ADKException;
	
	//----------------------------------------------------------------------------
	
	public Exception getLastException()
		{
		return this.lastException;
		}
	
	//----------------------------------------------------------------------------
	
	protected PackageUpgradeReport findOrCreatePackageReport(DefinitionPath path, DefinitionType definitionType, MEorTemplateUpgradeReport report) throws ADKException
		{
		// Cuts the path down to its package level and then removes the given type's part, giving
		// the package definition's own path for the lookup.
		DefinitionPath packagePath = path.toPathEndingAtType(DefinitionType.PACKAGE).toPathWithoutType(definitionType);
		
		PersistentDefinition packageDefinition = getCfgStore().findDefinitionByPath(packagePath);
		String packageName = null;
		
		// When no package definition is stored at that path, the name is taken from the path's
		// package segment instead of a display name.
		if (packageDefinition == null)
			{
			packageName = path.getDefinitionNameForType(DefinitionType.PACKAGE);
			}
		else
			{
			packageName = packageDefinition.getDisplayName();
			}
		
		// Package sections are looked up by name, so definitions in the same package share one
		// section.
		return report.findOrCreatePackageReport(packageName);
		}
	
	//----------------------------------------------------------------------------
	
	protected MEorTemplateUpgradeReport findOrCreateTemplateReport(String templateName)
		{
		// If no package matches, the raw template name is used as the section name.
		String templateDisplayName = templateName;
		DefinitionPath technologyPath = TechnologyComponent.toDefinitionPath(templateName);
		
		// The first package whose technology component path starts with the template's technology
		// path supplies the display name. Packages without a technology component are skipped.
		for (PersistentDefinition packageDefinition : getCfgStore().findDefinitionsByType(DefinitionType.PACKAGE))
			{
			TechnologyComponent technologyComponent = (TechnologyComponent) packageDefinition
								.getComponent(ComponentType.TECHNOLOGY);
			
			if (technologyComponent != null && technologyComponent.getPath().startsWith(technologyPath))
				{
				templateDisplayName = packageDefinition.getDisplayName();
				break;
				}
			}
	
		return this.getAgentReport().findOrCreateTemplateReport(templateDisplayName);
		}
	
	//----------------------------------------------------------------------------
	
	protected void reportException(AbstractUpgradeReport report, ADKException exception)
		{
		// Unlike the wrappers, which only comment on the agent report, this also finishes the
		// given section as failed.
		report.addComments("Upgrade failed with error: " + ADKException.getUserFriendlyMessage(exception));
		log.error("Upgrade failed with error", exception);
		report.finish(false);
		}
	
	//----------------------------------------------------------------------------

	public AgentReport getAgentReport()
		{
		return agentReport;
		}

	//----------------------------------------------------------------------------

	public ConfigurationStore getCfgStore()
		{
		return cfgStore;
		}

	//----------------------------------------------------------------------------
	
	protected void deletePlaybackDiskData()
		{
		if (log.isDebug())
			{
			log.debug("deleting playback disk data");
			}
		// Targets the "playback" folder under the storage directory and deletes it only when it
		// exists, so a missing folder is not an error.
		String dir = AgentProperties.getStorageDirectory() + File.separator + "playback";
		File f = new File(dir);
		if ( f.exists() )
			{
			FileUtils.deleteDirectoryAndContents(f);
			}
		}

	//----------------------------------------------------------------------------
	
	protected void deleteSSRDiskData()
		{
		if (log.isDebug())
			{
			log.debug("deleting SSR disk data");
			}
		// Same as the playback case, for the "repository" folder under the storage directory.
		String dir = AgentProperties.getStorageDirectory() + File.separator + "repository";
		File f = new File(dir);
		if ( f.exists() )
			{
			FileUtils.deleteDirectoryAndContents(f);
			}
		}
	}
