/*
 * Upgrades the agent's configuration in two phases, one before and one after the configuration is
 * loaded from disk. Each phase reads the newest conf version recorded by "ConfVersion" files in
 * the conf directory and chooses a routine by product number. That routine runs each step upgrader
 * whose version threshold is above the recorded version. Both phases share one report, one
 * combined success flag and the conf directory. The after phase writes the report and then records
 * the current build as the new conf version. Step upgraders can store and fetch definition copies
 * and set a reload flag through the public methods.
 */
package com.raldaro.adk.upgrade;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.Build;
import com.raldaro.adk.Launcher;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.runtime.product.Product;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.Version;
import com.raldaro.adk.util.log.AgentLogManager;
import com.raldaro.adk.util.log.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instance state lives across both phases, so the before and after calls are expected on the same
 * manager.
 */
public class UpgradeManager
	{		
	//============================================================================
	//
	//	CONSTANTS
	//
	//============================================================================

	public static final String UPGRADE_REPORT = "Upgrade Report";

	//============================================================================
	//
	//	CLASS MEMBERS
	//
	//============================================================================

	private static final Log log = new Log(UpgradeManager.class);
	
	//============================================================================
	//
	//	INSTANCE MEMBERS
	//
	//============================================================================

	private final ConfigurationStore configurationStore;
	
	/**
	 * Set from the "com.raldaro.adk.conf" system property. The before phase always overwrites it;
	 * the after phase sets it only when it is still null.
	 */
	private File confDir;
	
	/**
	 * Nothing in this class sets it to true; it changes only through
	 * setConfigurationReloadRequired, which step upgraders can call on the manager passed to them.
	 */
	private boolean configurationReloadRequired = false;
	
	/**
	 * Keyed by definition path, so a second copyDefinition for the same path replaces the first.
	 * The map is never cleared here.
	 */
	private Map<DefinitionPath, PersistentDefinition> definitionMap = new HashMap<DefinitionPath, PersistentDefinition>();
	
	/**
	 * Created by whichever phase first runs with an upgrade required, so both phases add to the
	 * same report.
	 */
	private AgentReport agentReport = null;
	
	/**
	 * Reset to true by the before phase, then ANDed with each routine's result in both phases and
	 * handed to the report's finish call.
	 */
	private boolean upgradeSuccess = true;

	//============================================================================
	//
	//	PUBLIC METHODS
	//
	//============================================================================

	//----------------------------------------------------------------------------
	/**
	*	Creates a new UpgradeManager.
	*/

	public UpgradeManager(ConfigurationStore pConfigurationStore)
		{
		this.configurationStore = pConfigurationStore;
		}

	//----------------------------------------------------------------------------
	
	public boolean isConfigurationReloadRequired()
		{
		return this.configurationReloadRequired;
		}

	//----------------------------------------------------------------------------
	/**
	*	Perform any upgrade steps required before the configuration is
	*	loaded from disk.
	*/

	public void upgradeBeforeConfigLoaded(boolean upgradeRequired) throws ADKException
		{
		// Always overwritten here, even when no upgrade is required. An unset property gives null,
		// and the File constructor then throws NullPointerException.
		confDir = new File(System.getProperty("com.raldaro.adk.conf"));
		
		if (upgradeRequired)
			{
			// The ConfVersion file for the current build is written only at the end of the after
			// phase, so both phases read the same starting version.
			Version latestVersion = getLatestConfVersion();
			
			if(null == agentReport)
				{
				agentReport = new AgentReport("Spotlight Diagnostic Server");
				}
			
			// Each before-phase call starts a fresh success result, so a failure from an earlier
			// run on this manager is not carried over.
			upgradeSuccess = true;
			
			// "44" and "176" share the SoSS routine. Any other number throws, so an unknown
			// product fails the upgrade rather than skipping it.
			switch (Product.getProductNumber())
				{
				case "44":
				case "176":
					upgradeSuccess &= this.upgradeSoSSBeforeConfigLoaded(latestVersion, agentReport);
					break;
				case "1111":
					upgradeSuccess &= this.upgradeSoOBeforeConfigLoaded(latestVersion, agentReport);
					break;
				case "2500":
					upgradeSuccess &= this.upgradeTSSBeforeConfigLoaded(latestVersion, agentReport);
					break;
				case "2000":
					upgradeSuccess &= this.upgradePluginBeforeConfigLoaded(latestVersion, agentReport);
					break;
				default:
					throw new ADKException("Upgrade is not defined for product number " + Product.getProductNumber());
				}
			}
		}
	
	//----------------------------------------------------------------------------
	//
	//	Control the upgrade process based on the starting version of conf, the
	//	version we are upgrading to, and any other specific upgrade requirements.
	//
	
	private boolean upgradeSoSSBeforeConfigLoaded(Version latestVersion, AgentReport agentReport) throws ADKException
		{
		// A conf older than 9.0 is refused before any backup is taken, and the exception leaves
		// upgradeBeforeConfigLoaded.
		if (latestVersion.compareTo(new Version("9.0")) < 0)
			{
			throw new ADKException("Upgrading from this version is not supported");
			}

		boolean success = true;

		// The backup is taken before any step changes conf, so it holds the conf as it was before
		// the upgrade.
		backupConfDir(latestVersion);
		
		// For example, a recorded 22.1 is below 23.0, so the 23 step runs; a recorded 23.0 skips
		// it.
		if (latestVersion.compareTo(new Version("23.0")) < 0)
			{
			success &= this.upgradeTo23BeforeConfigLoaded(agentReport, this);
			}
 		
		return success;
		}	

	//----------------------------------------------------------------------------
	//
	//	SoO upgrade code
	//
		
	private boolean upgradeSoOBeforeConfigLoaded(Version latestVersion, AgentReport agentReport) throws ADKException
		{
		// SoO accepts conf versions from 20.0 upward.
		if (latestVersion.compareTo(new Version("20.0")) < 0)
			{
			throw new ADKException("Upgrading from this version is not supported");
			}
		
		boolean success = true;

		backupConfDir(latestVersion);
		
		if (latestVersion.compareTo(new Version("23.0")) < 0)
			{
			success &= this.upgradeTo23BeforeConfigLoaded(agentReport, this);
			}
 		
		return success;
		}	

	//----------------------------------------------------------------------------
	
	private boolean upgradePluginBeforeConfigLoaded(Version latestVersion, AgentReport agentReport) throws ADKException
		{
		// The plugin product accepts conf versions from 4.1 upward.
		if (latestVersion.compareTo(new Version("4.1")) < 0)
			{
			throw new ADKException("Upgrading from this version is not supported");
			}
		
		boolean success = true;

		backupConfDir(latestVersion);
		
		if (latestVersion.compareTo(new Version("23.0")) < 0)
			{
			success &= this.upgradeTo23BeforeConfigLoaded(agentReport, this);
			}
 		
		return success;
		}	

	//----------------------------------------------------------------------------
	
	private boolean upgradeTSSBeforeConfigLoaded(Version latestVersion, AgentReport agentReport) throws ADKException
		{
		// TSS has no minimum version, so any recorded version goes on to the backup and the 23
		// step.
		boolean success = true;

		backupConfDir(latestVersion);
		
		if (latestVersion.compareTo(new Version("23.0")) < 0)
			{
			success &= this.upgradeTo23BeforeConfigLoaded(agentReport, this);
			}
 		
		return success;
		}	
		
	//----------------------------------------------------------------------------
	/**
	 * Upgrade the configuration after it has been loaded from disk.
	 */

	public void upgradeAfterConfigLoaded(boolean upgradeRequired) throws ADKException
		{
		if (upgradeRequired)
			{
			// This is the same version the before phase saw, because the new ConfVersion file is
			// not written until this method ends.
			Version latestVersion = getLatestConfVersion();
			
			if(null == agentReport)
				{
				agentReport = new AgentReport("Spotlight Diagnostic Server");
				}
			
			if (null == confDir)
				{
				confDir = new File(System.getProperty("com.raldaro.adk.conf"));
				}
			
			// The dispatch is the same as in the before phase, and results are ANDed into the flag
			// that phase left.
			switch (Product.getProductNumber())
				{
				case "44":
				case "176":
					upgradeSuccess &= this.upgradeSoSSAfterConfigLoaded(latestVersion, agentReport);
					break;
				case "1111":
					upgradeSuccess &= this.upgradeSoOAfterConfigLoaded(latestVersion, agentReport);
					break;
				case "2500":
					upgradeSuccess &= this.upgradeTSSAfterConfigLoaded(latestVersion, agentReport);
					break;
				case "2000":
					upgradeSuccess &= this.upgradePluginAfterConfigLoaded(latestVersion, agentReport);
					break;
				default:
					throw new ADKException("Upgrade is not defined for product number " + Product.getProductNumber());
				}
			
			// A report is written only when some step recorded content. It is finished with the
			// success flag combined from both phases.
			if (agentReport.isSomethingToReport())
				{
				agentReport.finish(upgradeSuccess);

				try {
					// Produces a name like "SoSSE <build> Upgrade Report - yyyyMMdd - HHmmss", so
					// each run gets its own directory, timed to the second.
					SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMdd - HHmmss");
					String dirName = "SoSSE " + Build.getBuildVersion() + " " + UPGRADE_REPORT + " - " + SDF.format(new Date());
					File reportDir = new File(AgentLogManager.getLogDir(), dirName);
					// The mkdirs result is not checked. A failure shows up when printHTMLReport
					// tries to write into the directory.
					reportDir.mkdirs();
					agentReport.printHTMLReport(reportDir);
					}
				catch (Exception e)
					{
					log.error("Failed to create agent upgrade report", e);
					// Throwing here exits before writeConfVersionFile, so the old version stays
					// recorded and the next start runs the upgrade again.
					throw new ADKException("Failed to upgrade customer objects and/or templates",e);
					}
				}
			}
		
		// Runs whether or not an upgrade was required. From then on getLatestConfVersion returns
		// the current build version, so the same steps are not repeated.
		writeConfVersionFile();
		}

	//----------------------------------------------------------------------------
	//
	//	Control the upgrade process based on the starting version of conf, the
	//	version we are upgrading to, and any other specific upgrade requirements.
	//
	
	private boolean upgradeSoSSAfterConfigLoaded(Version latestVersion, AgentReport agentReport) throws ADKException
		{
		if (latestVersion.compareTo(new Version("9.0")) < 0)
			{
			throw new ADKException("Upgrading from this version is not supported");
			}

		boolean success = true;
		
		// Common features run only when the recorded conf is older than the running build. It is
		// the first step, so plain assignment and &= give the same result here.
		if (latestVersion.compareTo(new Version(Build.getBuildVersion())) < 0)
			{
			success = this.upgradeCommonFeaturesAfterConfigLoaded(agentReport);
			}
		
		// Steps are checked in ascending order of threshold, and each runs only when the recorded
		// version is below it. For example, recorded 9.2 skips the 9.1 and 9.2 steps and runs the
		// 9.5, 9.5.1, 10, 20, 22 and 23 steps. Because &= always evaluates its right side, a
		// failed step does not stop later ones.
		if (latestVersion.compareTo(new Version("9.1")) < 0)
			{
			success &= this.upgrade90to91AfterConfigLoaded(agentReport, this);
			}
		
		if (latestVersion.compareTo(new Version("9.2")) < 0)
			{
			success &= this.upgrade91to92AfterConfigLoaded(agentReport, this);
			}
		
		if (latestVersion.compareTo(new Version("9.5")) < 0)
			{
			success &= this.upgrade92to95AfterConfigLoaded(agentReport, this);
			}
		
		if (latestVersion.compareTo(new Version("9.5.1")) < 0)
			{
			success &= this.upgrade95to951AfterConfigLoaded(agentReport, this);
			}

		// The 10 step also runs whenever Launcher reports the bad 10 version, whatever version is
		// recorded.
		if (latestVersion.compareTo(new Version("10.0")) < 0 || Launcher.isBad10VersionDetected())
			{
			success &= this.upgrade951to10AfterConfigLoaded(agentReport, this);
			}
		
		if (latestVersion.compareTo(new Version("20.0")) < 0)
			{
			success &= this.upgradeTo20Or21AfterConfigLoaded(agentReport, this);
			}
		
		if (latestVersion.compareTo(new Version("22.0")) < 0)
			{
			success &= this.upgradeTo22AfterConfigLoaded(agentReport, this);
			}

		if (latestVersion.compareTo(new Version("23.0")) < 0)
			{
			success &= this.upgradeTo23AfterConfigLoaded(agentReport, this);
			}
		
		return success;
		}

	//----------------------------------------------------------------------------
	//
	//	SoO upgrade code
	//
	
	private boolean upgradeSoOAfterConfigLoaded(Version latestVersion, AgentReport agentReport) throws ADKException
		{
		if (latestVersion.compareTo(new Version("20.0")) < 0)
			{
			throw new ADKException("Upgrading from this version is not supported");
			}

		boolean success = true;
		
		if (latestVersion.compareTo(new Version(Build.getBuildVersion())) < 0)
			{
			success = this.upgradeCommonFeaturesAfterConfigLoaded(agentReport);
			}
		
		// SoO uses a 21.0 threshold for the shared 20/21 step, unlike SoSS, which uses 20.0.
		if (latestVersion.compareTo(new Version("21.0")) < 0)
			{
			success &= this.upgradeTo20Or21AfterConfigLoaded(agentReport, this);
			}
		
		if (latestVersion.compareTo(new Version("22.0")) < 0)
			{
			success &= this.upgradeTo22AfterConfigLoaded(agentReport, this);
			}

		if (latestVersion.compareTo(new Version("23.0")) < 0)
			{
			success &= this.upgradeTo23AfterConfigLoaded(agentReport, this);
			}
		
		return success;
		}
	
	//----------------------------------------------------------------------------
	
	private boolean upgradePluginAfterConfigLoaded(Version latestVersion, AgentReport agentReport) throws ADKException
		{
		if (latestVersion.compareTo(new Version("4.1")) < 0)
			{
			throw new ADKException("Upgrading from this version is not supported");
			}

		boolean success = true;
		
		if (latestVersion.compareTo(new Version(Build.getBuildVersion())) < 0)
			{
			success = this.upgradeCommonFeaturesAfterConfigLoaded(agentReport);
			}

		// The plugin product's own 4.1 to 4.2 step runs before the shared steps, whose thresholds
		// then jump to 21.0 and above.
		if (latestVersion.compareTo(new Version("4.2")) < 0)
			{
			success &= this.upgradePlugin41To42(agentReport, this);
			}
		
		if (latestVersion.compareTo(new Version("21.0")) < 0)
			{
			success &= this.upgradeTo20Or21AfterConfigLoaded(agentReport, this);
			}
		
		if (latestVersion.compareTo(new Version("22.0")) < 0)
			{
			success &= this.upgradeTo22AfterConfigLoaded(agentReport, this);
			}

		if (latestVersion.compareTo(new Version("23.0")) < 0)
			{
			success &= this.upgradeTo23AfterConfigLoaded(agentReport, this);
			}
		
		return success;
		}
	
	//----------------------------------------------------------------------------
	
	private boolean upgradeTSSAfterConfigLoaded(Version latestVersion, AgentReport agentReport) throws ADKException
		{
		// TSS has no after-load steps, so it never lowers the success flag in this phase.
		return true;
		}
	
	//----------------------------------------------------------------------------
	//
	//	Save a copy of conf in backup/<old_version>/.
	//	If we've already backed up this version before, do nothing. I.e., don't
	//	recreate the backup, since more changes may have already been applied to
	//	the previously upgraded conf. Delete the old backup directory to remake it.
	//
	
	private void backupConfDir(Version latestVersion)
		{
		try
			{
			// The backup folder is named after the recorded conf version, for example backup/22.1
			// under the install directory.
			String backingUpVersion = latestVersion.toString();
			
			if (Launcher.isBad10VersionDetected())
				{
				// When the bad 10 version is detected, every such backup goes to one shared
				// "pre-10.0" folder instead.
				backingUpVersion = "pre-10.0";
				}
			
			File backupDir = new File(new File(AgentProperties.getInstallDirectory(), "backup"), backingUpVersion);
			// Copying only when the folder is missing keeps the first backup of a version. A rerun
			// after a partial upgrade therefore does not overwrite it with already-changed conf.
			if (!backupDir.exists())
				{
				FileUtils.deleteDirectoryAndContents(backupDir);
				FileUtils.copyFiles(confDir, backupDir, true);
				}
			}
		catch (IOException exception)
			{
			// A failed backup is logged, and the upgrade goes on without it.
			log.error("Backing up conf failed : " + exception, exception);
			}
		}	
	
	//----------------------------------------------------------------------------
	
	private boolean upgradeCommonFeaturesAfterConfigLoaded(AgentReport agentReport)
		{
		try {
			// Each step wrapper turns any exception into a logged false result, so one failing
			// step lowers the success flag without aborting the chain.
			return new UpgraderCommon(this, agentReport, this.configurationStore).upgradeAfterConfigLoaded();
			}
		catch (Exception e)
			{
			log.error("Failed to upgrade common features", e);
			return false;
			}
		}
	
	//----------------------------------------------------------------------------
	
	private boolean upgrade90to91AfterConfigLoaded(AgentReport agentReport, UpgradeManager upgradeManager) 
		{
		try {
			// This upgrader is given only the report and store, not the manager.
			return new Upgrader90To91(agentReport, this.configurationStore).upgradeAfterConfigLoaded();
			}
		catch (Exception e)
			{
			log.error("Failed to upgrade 9.0 to 9.1", e);
			return false;
			}
		}
	
	//----------------------------------------------------------------------------
	
	private boolean upgrade91to92AfterConfigLoaded(AgentReport agentReport, UpgradeManager upgradeManager)
		{
		try {
			// This upgrader also gets the manager, so it can reach the definition store and reload
			// flag.
			return new Upgrader91To92(this, agentReport, this.configurationStore).upgradeAfterConfigLoaded();
			}
		catch (Exception e)
			{
			log.error("Failed to upgrade 9.1 to 9.2", e);
			return false;
			}
		}
	
	//----------------------------------------------------------------------------
	
	private boolean upgrade92to95AfterConfigLoaded(AgentReport agentReport, UpgradeManager upgradeManager)
		{
		try {
			return new Upgrader92To95(this, agentReport, this.configurationStore).upgradeAfterConfigLoaded();
			}
		catch (Exception e)
			{
			log.error("Failed to upgrade 9.2 to 9.5", e);
			return false;
			}
		}

	//----------------------------------------------------------------------------
	
	private boolean upgrade95to951AfterConfigLoaded(AgentReport agentReport, UpgradeManager upgradeManager)
		{
		try {
			return new Upgrader95To951(agentReport, this.configurationStore).upgradeAfterConfigLoaded();
			}
		catch (Exception e)
			{
			log.error("Failed to upgrade 9.5 to 9.5.1", e);
			return false;
			}
		}

	//----------------------------------------------------------------------------
	
	private boolean upgrade951to10AfterConfigLoaded(AgentReport agentReport, UpgradeManager upgradeManager)
		{
		try {
			return new Upgrader951To10(agentReport, this.configurationStore).upgradeAfterConfigLoaded();
			}
		catch (Exception e)
			{
			log.error("Failed to upgrade 9.5.1 to 10", e);
			return false;
			}
		}

	//----------------------------------------------------------------------------
	// Upgrade steps shared by several products
	//----------------------------------------------------------------------------
	
	private boolean upgradeTo20Or21AfterConfigLoaded(AgentReport agentReport, UpgradeManager upgradeManager)
		{
		try {
			// The manager passed in is always this instance at the call sites.
			return new UpgraderTo20Or21(agentReport, this.configurationStore, upgradeManager).upgradeAfterConfigLoaded();
			}
		catch (Exception e)
			{
			log.error("Failed to upgrade version to 20 or 21", e);
			return false;
			}
		}
	
	//----------------------------------------------------------------------------
	
	private boolean upgradeTo22AfterConfigLoaded(AgentReport agentReport, UpgradeManager upgradeManager)
		{
		try {
			return new UpgraderTo22(agentReport, this.configurationStore, upgradeManager).upgradeAfterConfigLoaded();
			}
		catch (Exception e)
			{
			log.error("Failed to upgrade version 22.0", e);
			return false;
			}
		}
	
	//----------------------------------------------------------------------------

	private boolean upgradeTo23AfterConfigLoaded(AgentReport agentReport, UpgradeManager upgradeManager)
		{
		try {
			return new UpgraderTo23(agentReport, this.configurationStore, upgradeManager).upgradeAfterConfigLoaded();
			}
		catch (Exception e)
			{
			log.error("Failed to upgrade version 23.0", e);
			return false;
			}
		}

	//----------------------------------------------------------------------------

	private boolean upgradeTo23BeforeConfigLoaded(AgentReport agentReport, UpgradeManager upgradeManager)
		{
		try {
			// A new UpgraderTo23 is built for each phase, so nothing held in the upgrader carries
			// from the before phase to the after phase.
			return new UpgraderTo23(agentReport, this.configurationStore, upgradeManager).upgradeBeforeConfigLoaded();
			}
		catch (Exception e)
			{
			log.error("Failed to upgrade version 23.0 before config loaded.", e);
			return false;
			}
		}

	//----------------------------------------------------------------------------
	
	private boolean upgradePlugin41To42(AgentReport agentReport, UpgradeManager upgradeManager)
		{
		try {
			return new PluginUpgrader41To42(agentReport, this.configurationStore).upgradeAfterConfigLoaded();
			}
		catch (Exception e)
			{
			log.error("Failed to upgrade plugin 4.1 to 4.2", e);
			return false;
			}
		}
	
	//----------------------------------------------------------------------------
	
	private Version getLatestConfVersion()
		{	
		// If confDir does not name a readable directory, listFiles returns null and the next line
		// throws NullPointerException.
		File[] confVersionFiles = confDir.listFiles(new FileFilter()
			{
			@Override
			public boolean accept(File file)
				{
				// Only plain files count; a directory whose name starts with ConfVersion is
				// ignored.
				return !file.isDirectory() && file.getName().startsWith("ConfVersion");
				}
			});
		
		List<Version> versions = new ArrayList<Version>(confVersionFiles.length);
		
		for (File file : confVersionFiles)
			{
			// The version is the text after the first dot, so "ConfVersion.9.5.1" yields "9.5.1".
			// A name with no dot is skipped.
			int dotIndex = file.getName().indexOf('.');
			
			if (dotIndex >= 0)
				{
				String versionText = file.getName().substring(dotIndex + 1); 
				versions.add(new Version(versionText));
				}
			}
		
		if (versions.size() > 0)
			{
			// Sorts by Version's ordering, so the last element is the highest version, for example
			// 22.0 over 9.5.1.
			Collections.sort(versions);

			return versions.get(versions.size() - 1);
			}
		else
			{
			// With no version files, conf is treated as already at the running build. The product
			// minimum-version checks still apply.
			return new Version(Build.getBuildVersion());
			}
		}
	
	//----------------------------------------------------------------------------
	
	private void writeConfVersionFile()
		{
		// For example, build version 23.1 gives the file "ConfVersion.23.1", containing
		// "23.1.<build number>". The name omits the build number, so a later build number of the
		// same version overwrites the file.
		File confVersionFile = new File(confDir, "ConfVersion" + "." + Build.getBuildVersion());
		
		try
			{
			FileUtils.writeFile(confVersionFile, Build.getBuildVersion() + "." + Build.getBuildNumber());
			}
		catch (FileNotFoundException exception)
			{
			// A write failure is only logged, so the next start finds no file for this build and
			// recomputes the version from older files.
			log.error("Error writing ConfVersion file " + confVersionFile, exception);
			}
		}
	
	//----------------------------------------------------------------------------
	
	public void setConfigurationReloadRequired(boolean pReloadRequired)
		{
		this.configurationReloadRequired = pReloadRequired;
		}
	
	//----------------------------------------------------------------------------
	/**
	 * Creates a copy of the given procedure definition and keeps it for later
	 * retrieval through getDefinition.
	 */
	
	public void copyDefinition(PersistentDefinition pProcedureDefinition) throws ADKException
		{
		// The stored entry is a new definition object with the same path, filled with the
		// original's components. Later calls on the caller's definition object do not change it.
		PersistentDefinition copy = new PersistentDefinition(pProcedureDefinition.getDefinitionPath());
		
		Collection<Component> components = pProcedureDefinition.getComponents();
		
		for (Component component : components)
			{
			copy.setComponent(component);
			}

		// Keyed by the source path, so getDefinition with that path returns this copy.
		this.definitionMap.put(pProcedureDefinition.getDefinitionPath(),
							   copy);
		}
	
	//----------------------------------------------------------------------------
	
	/**
	 * Retrieves a procedure definition which was previously stored using copyDefinition.
	 */
	
	public PersistentDefinition getDefinition(DefinitionPath definitionPath)
		{
		// Returns null when nothing was copied for the path.
		return this.definitionMap.get(definitionPath);
		}

	//----------------------------------------------------------------------------
	
	public UpgradeManagerTestAccessor getTestAccessor()
		{
		// Each accessor is an inner instance bound to this manager, so its calls act on this
		// manager's fields.
		return new UpgradeManagerTestAccessor();
		}

	//============================================================================
	//
	//	INNER CLASSES
	//
	//============================================================================
	
	//----------------------------------------------------------------------------
	/**
	 * UpgradeManagerTestAccessor is used to access private methods and fields of
	 * UpgradeManager, so as to enable white-box unit tests to be written for them.
	 */
	
	@SuppressWarnings("unused")
	public class UpgradeManagerTestAccessor
		{
		/**
		 * Runs the SoSS before and after routines directly, skipping the product dispatch, the
		 * report writing and the ConfVersion file. The after routine is skipped when the before
		 * routine fails.
		 */
		public boolean TestUpgradeSoSS(Version latestVersion,
				   					   AgentReport agentReport) throws ADKException
			{
			if (!upgradeSoSSBeforeConfigLoaded(latestVersion, agentReport))
				{
				return false;
				}
			return upgradeSoSSAfterConfigLoaded(latestVersion, agentReport);
			}
		
		/**
		 * Sets the outer manager's conf directory, which backupConfDir needs when the before phase
		 * has not been run.
		 */
		public void setConfDir(File confDir)
			{
			UpgradeManager.this.confDir = confDir;
			}
		}
	
	}
