/*
 * Keeps an in-memory tree of persistent definitions rooted at an agent definition and offers
 * lookup, add, update and remove over it, saving changed definitions to disk while autoSave is on.
 * The constructor builds an empty root and reads startup actions from an XML file in the directory
 * named by the com.raldaro.adk.conf system property. setPersistentDefinitionDirectory must be
 * called before loadRootDefinition, which replaces the root with one loaded from that directory,
 * resolves dependencies and creates any missing technology templates. The job that renames a
 * consumed startup actions file runs only when runPostStartJobs is called. Persistence listeners
 * are fanned out through one composite listener attached to the root.
 */
package com.raldaro.adk.configuration;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.Build;
import com.raldaro.adk.StartupAction;
import com.raldaro.adk.StartupActions;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentTransaction;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ProductComponent;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.component.TechnologyContentComponent;
import com.raldaro.adk.configuration.component.TechnologyDefinitionType;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistenceListener;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.runtime.product.Product;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.log.Log;

import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * This class provides access to, and manages the Diagnostic definitions (configurations).
 */
public class ConfigurationStoreImpl implements ConfigurationStore {
	/**
	 * The build version is part of the base name, so each build reads its own file; ".xml" is
	 * appended when loading and "_Completed_" plus a timestamp when the file is renamed.
	 */
	private static final String STARTUP_ACTIONS_FILENAME = "StartupActions_" + Build.getBuildVersion();

	private static final Log log = new Log(ConfigurationStoreImpl.class.getName());

	/**
	 * Starts as the empty in-memory root made by the constructor and is replaced by
	 * loadRootDefinition; every lookup and change goes through whichever root is current.
	 */
	private DefinitionProvider rootDefinition;

	/**
	 * Location of the folder where to stored all the configuration information
	 */
	private File persistentDefinitionDirectory;

	/**
	 * Set of jobs to carry out after definitions have been started
	 */
	private List<Job> postStartJobs = new ArrayList<Job>();

	/**
	 * Set of startup actions which can be performed by definitions
	 */
	private StartupActions startupActions = new StartupActions();

	/**
	 * Used to combine and manage all the persistence listeners that have been added.
	 */
	private final AllListeners allListeners = new AllListeners();

	/**
	 * Setting that only exists for testing
	 */
	private boolean autoSave = true;

	/**
	 * Id assigned to this agent
	 */
	private String agentID;

	/**
	 * Creates an instance of the Configuration Store Impl
	 * @throws ADKException
	 */
	public ConfigurationStoreImpl() throws ADKException {
		// The root is created before the startup actions are read, and any failure reading them
		// propagates out of the constructor as an ADKException.
		rootDefinition = createNewRootDefinition();
		loadStartupActions();
	}

	/**
	 * Get root definition
	 * @return The Root Definition
	 */
	@Override
	public DefinitionProvider getRootDefinition() {
		if (log.isDebug()) {
			log.debug(this + ".getRootDefinition()");
		}
		return rootDefinition;
	}

	@Override
	public void setAgentID(String pAgentID) {
		this.agentID = pAgentID;
	}


	/**
	 * Load the root definition from the configuration file.
	 * 
	 * If it can't be found, throw an exception.
	 * @throws ADKException
	 */
	@Override
	public void loadRootDefinition() throws ADKException {
		// We only want to load from the persistent store if it exists
		if (persistentDefinitionDirectory.exists()) {
			if (log.isDebug()) {
				log.debug(this + ".loadRootDefinition() - from " + persistentDefinitionDirectory);
			}

			// Discards the constructor's in-memory root and builds a new tree from the directory
			// contents.
			rootDefinition = DefinitionProvider.createAndLoadRootDefinition(persistentDefinitionDirectory, false);
			
			// Dependencies are resolved only after the whole tree is loaded, so each top-level
			// child can look up other definitions through this store.
			for (PersistentDefinition defn : rootDefinition.getChildren()) {
				defn.resolveDependencies(this);
			}

			// Runs last because it relies on the technology and product definitions already being
			// loaded and resolved.
			ensureTemplatesExist();

		} else {
			// A missing directory is treated as an error rather than as an empty configuration.
			throw new ADKException("Configuration file '" + persistentDefinitionDirectory + "' does not exist");
		}
	}

	/**
	 * Collects the path of every brand-level technology, drops those already covered by an
	 * existing template, and creates and adds a template for each remaining one. For example, if
	 * technologies yield brand paths P1 and P2 and one template holds a TechnologyComponent with
	 * path P1, only a template for P2 is created.
	 */
	private void ensureTemplatesExist() throws ADKException {
		if (log.isDebug()) {
			log.debug("ensureTemplatesExist()");
		}

		Collection<DefinitionPath> techPaths = new ArrayList<DefinitionPath>();
		// Only direct children of the root with type TECHNOLOGY are starting points; findTopBrands
		// walks down from each.
		for(PersistentDefinition techDefn : findDefinitionsByType(DefinitionType.TECHNOLOGY)) {
			findTopBrands(techDefn, techPaths);
		}

		if (log.isDebug()) {
			log.debug("techPaths identified: " + techPaths);
		}
		
		DefinitionProvider productDefinition = findProductDefinition();
		if(productDefinition == null) {
			// Templates are bound to the product definition, so without it no template can be
			// resolved.
			throw new ADKException("Missing product definition for product " + Product.getProductNumber());
		}
		
		// The provider path is set before resolving dependencies so the product resolves against
		// the agent.
		productDefinition.setDefinitionProviderPath(DefinitionPathConstants.AGENT);
		productDefinition.resolveDependencies(this);
		
		// find existing templates to see which technologies already have a template
		for(PersistentDefinition templateDefn : findDefinitionsByType(DefinitionType.TEMPLATE)) {
			((DefinitionProvider) templateDefn).setDefinitionProviderPath(productDefinition.getDefinitionPath());
			// Existing templates get the product's path as their provider path, so they resolve
			// against the product definition.
			templateDefn.resolveDependencies(this);
			TechnologyComponent comp = (TechnologyComponent) templateDefn.getComponent(ComponentType.TECHNOLOGY);
			if(comp != null) {
				// Removal relies on DefinitionPath equality, so a template only covers a
				// technology whose path matches its own exactly.
				techPaths.remove(comp.getPath());
			}
			
			
		}

		if (log.isDebug()) {
			log.debug("techPaths without templates: " + techPaths);
		}

		// now add definitions for the technologies without a template
		for (DefinitionPath techPath : techPaths) {
			String templateName = TechnologyComponent.toTechnologyPath(techPath);
			// The template is created under the agent, named from the technology path.
			DefinitionProvider templateDefn = (DefinitionProvider) DefinitionType.TEMPLATE.createPersistentDefinition(DefinitionPathConstants.AGENT, templateName);
			templateDefn.setComponent(new TechnologyComponent(techPath));
			templateDefn.setDefinitionProviderPath(productDefinition.getDefinitionPath());
			templateDefn.resolveDependencies(this);
			// addDefinition resolves dependencies again, attaches the template to the root and
			// saves it when autoSave is on.
			addDefinition(templateDefn);
		}
	}


	/**
	 * Finds Product definition 
	 */
	public DefinitionProvider findProductDefinition() {
		// Builds the path agent / PRODUCT / current product number; the result is null when no
		// such definition is in the tree.
		DefinitionPath productPath = new DefinitionPath(DefinitionPath.AGENT, DefinitionType.PRODUCT, Product.getProductNumber());
		return (DefinitionProvider)findDefinitionByPath(productPath);
	}
	
	/**
	 * Depth-first search that stops at the first definition whose technology content is of type
	 * BRAND and records its path; brands nested below a recorded brand are not visited. A
	 * definition without a TechnologyContentComponent counts as non-brand and is descended into,
	 * and only children of type TECHNOLOGY are followed.
	 */
	private static void findTopBrands(PersistentDefinition technology, Collection<DefinitionPath> techPaths) {
		TechnologyContentComponent comp = (TechnologyContentComponent) technology.getComponent(ComponentType.TECHNOLOGY_CONTENT);
		if(comp == null || comp.getTechnologyDefinitionType() != TechnologyDefinitionType.BRAND) {
			for(PersistentDefinition childDefinition : technology.getChildren()) {
				if(childDefinition.getDefinitionType() == DefinitionType.TECHNOLOGY) {
					findTopBrands(childDefinition, techPaths);
				}
			}
		} else {
			techPaths.add(technology.getDefinitionPath());
		}
	}

	/**
	 * Creates a new in-memory root agent definition.
	 */
	private DefinitionProvider createNewRootDefinition() throws ADKException {
		DefinitionProvider defProv = new DefinitionProvider(null, DefinitionType.AGENT, null);
		// The fresh root holds only a properties component carrying its display name.
		defProv.setComponent(new PropertiesComponent(new Property("displayName", "Diagnostic Server")));
		return defProv;
	}

	/**
	 * Sets the persistent definition directory and passes it on to the root definition.
	 * 
	 * @param pPersistentDefinitionDirectory
	 *            - The path to it
	 */
	@Override
	public void setPersistentDefinitionDirectory(File pPersistentDefinitionDirectory) {
		// The assertion is checked only when assertions are enabled at runtime.
		assert pPersistentDefinitionDirectory != null : "pPersistentDefinitionDirectory must not be null";

		if (log.isDebug()) {
			log.debug(this + ".setPersistentDefinitionFile(" + pPersistentDefinitionDirectory + ")");
		}

		persistentDefinitionDirectory = pPersistentDefinitionDirectory;
		// Applies to the current root; loadRootDefinition later builds its root directly from this
		// directory.
		rootDefinition.setPersistenceDirectory(persistentDefinitionDirectory);
	}

	/**
	 * Get application property
	 * @param propName - Property name
	 * @return Property Value
	 */
	@Override
	public String getApplicationProperty(String propName) {
		if (log.isDebug()) {
			log.debug(this + ".getApplicationProperty(" + propName + ")");
		}
		return null;
	}

	/**
	 * Returns a list of startup actions for a class.
	 * 
	 * @param pClass
	 * @return a list of startup actions
	 */
	@Override
	public List<StartupAction> getStartupActions(Class<?> pClass) {
		if (log.isDebug()) {
			log.debug(this + ".getStartupActions(" + pClass + ")");
		}
		// When no startup actions file was found this queries the default, empty StartupActions.
		return startupActions.getStartupActionsForClass(pClass);
	}

	/**
	 * Finds diagnostic definition (configuration) by its definition path.
	 * 
	 * Returns <code>null</code> if one doesn't exist.
	 * 
	 * @param path
	 *            - definition path
	 * @return diagnostic definition
	 */
	@Override
	public PersistentDefinition findDefinitionByPath(DefinitionPath path) {
		assert rootDefinition != null : "Root definition must not be null";
		// The search starts at the root, so the path must lie inside the current tree.
		PersistentDefinition definition = rootDefinition.findDescendantDefinition(path);

		if (log.isDebug()) {
			log.debug(this + ".findDefinitionByPath(" + path + ") - found " + definition);
		}

		return definition;
	}

	@Override
	public List<PersistentDefinition> findDefinitionsByType(DefinitionPath path, DefinitionType type) {
		assert rootDefinition != null : "Root definition must not be null";
		List<PersistentDefinition> foundDefinitions = new ArrayList<PersistentDefinition>();
		// Only direct children of the definition at the given path are compared, not deeper
		// descendants, and the result keeps getChildren order.
		PersistentDefinition definition = rootDefinition.findDescendantDefinition(path);

		for (PersistentDefinition childDefinition : definition.getChildren()) {
			if (childDefinition.getDefinitionType() == type) {
				foundDefinitions.add(childDefinition);
			}
		}

		return foundDefinitions;
	}
	
	@Override
	public List<PersistentDefinition> findDefinitionsByType(DefinitionType type) {
		// Searches the root's direct children only.
		return findDefinitionsByType(rootDefinition.getDefinitionPath(), type);
	}



	/**
	 * Returns this object as a string.
	 * @return this object as a string
	 */
	@Override
	public String toString() {
		// Every instance prints the interface's simple name, which prefixes the debug messages in
		// this class.
		return ConfigurationStore.class.getSimpleName();
	}

	/**
	 * Find template for a given technology
	 * @param technologyPath Technology path
	 * @return Technology template
	 */
	@Override
	public PersistentDefinition findTemplateByTechnology(DefinitionPath technologyPath) {
		assert technologyPath != null : "technologyPath is a required argument";
		// The first match in child order wins; startsWith lets a template for a shorter path match
		// any technology path that begins with it.
		for (PersistentDefinition templateDefn : getRootDefinition().getChildren(DefinitionType.TEMPLATE)) {
			TechnologyComponent techComp = (TechnologyComponent) templateDefn.getComponent(ComponentType.TECHNOLOGY);
			if (techComp != null && technologyPath.startsWith(techComp.getPath())) {
				return templateDefn;
			}
		}

		log.warn("No technology template found for technology component " + technologyPath);
		return null;
	}

	@Override
	public String findTemplateNameForPackageName(String packageName) {
		assert packageName != null : "package name is a required argument";

		for (PersistentDefinition templateDefn : getRootDefinition().getChildren(DefinitionType.TEMPLATE)) {
			TechnologyComponent techComp = (TechnologyComponent) templateDefn.getComponent(ComponentType.TECHNOLOGY);
			// Only the package name is lower-cased and the brand is matched as a substring of it,
			// so the first template whose brand appears anywhere in the name is returned.
			if (techComp != null && packageName.toLowerCase().contains(techComp.getBrand())) {
				return templateDefn.getName();
			}
		}

		log.warn("No template found for package name " + packageName);
		return null;
	}

	@Override
	public List<String> findTechnologyVersions(DefinitionPath technologyPath) {
		assert technologyPath != null : "technologyPath is a required argument";
		assert technologyPath.getDefinitionNameForType(DefinitionType.TECHNOLOGY) != null : "path must be a TECHNOLOGY path";

		List<String> versions = new ArrayList<String>(10);

		// strip out the version by cutting the path down to at most three levels
		DefinitionPath pathWithoutVersion = technologyPath;
		// Drops trailing segments until at most three remain; a four-segment path loses its last
		// segment, while a path of three or fewer stays as it is.
		while (pathWithoutVersion.size() > 3) {
			pathWithoutVersion = pathWithoutVersion.getParentPath();
		}

		// The upper bound is taken from the full path; if it has no version segment, an immutable
		// empty list is returned.
		String highestVersion = TechnologyDefinitionType.VERSION.extractNameForTypeFromPath(technologyPath);
		if (highestVersion == null) {
			return Collections.emptyList();
		}

		PersistentDefinition techAndBrandDef = findDefinitionByPath(pathWithoutVersion);
		if (techAndBrandDef != null) {

			for (PersistentDefinition versionDefn : techAndBrandDef.getChildren(DefinitionType.TECHNOLOGY)) {
				// Keeps child names not greater than the upper bound under String.compareTo, which
				// compares character by character: with bound "2.0", "1.5" and "2.0" are kept and
				// "3.0" is dropped.
				if (versionDefn.getName().compareTo(highestVersion) <= 0) {
					versions.add(versionDefn.getName());
				}
			}
		}

		// Returns a new mutable list ordered from highest to lowest by the same string ordering.
		Collections.sort(versions, CollectionUtils.DESCENDING_STRING_COMPARATOR);

		return versions;
	}

	@Override
	public void addDefinition(PersistentDefinition definition) throws ADKException {
		assert definition != null : "definition must not be null";
		// Dependencies are resolved before the definition joins the tree.
		definition.resolveDependencies(this);
		getRootDefinition().addDefinition(definition);
		if (autoSave) {
			definition.save(false, false, false);
		}
	}

	@Override
	public void addTestDefinition(PersistentDefinition definition) throws ADKException {
		assert definition != null : "definition must not be null";
		definition.resolveDependencies(this);
		// Unlike addDefinition, this never saves, whatever autoSave holds.
		getRootDefinition().addDefinition(definition, true);
	}

	@Override
	public PersistentDefinition updateDefinition(PersistentDefinition definition) throws ADKException {
		assert definition != null : "definition must not be null";
		PersistentDefinition existingDefinition = getRootDefinition().findDescendantDefinition(definition.getDefinitionPath());
		if (existingDefinition == null) {
			throw new ADKException("Failed to find requested configuration with path " + definition.getDefinitionPath());
		} else {
			// Identity check: the caller must pass the instance already stored in the tree, so a
			// separately built copy with the same path is rejected even if equal.
			if (existingDefinition != definition) {
				throw new ADKException("Must update existing definition from itself for path " + definition.getDefinitionPath());
			}
		}

		// Locking the definition keeps updateComponents and the save from interleaving with other
		// code that synchronizes on the same object.
		synchronized (existingDefinition) {
			existingDefinition.updateComponents();

			if (autoSave) {
				existingDefinition.save(false, false, false);
			}
		}
		return existingDefinition;
	}

	/**
	 * Update a definition with changes made to a new version of same definition Doesn't do a full save. Doesn't assume that the definitions
	 * are the same.
	 */
	@Override
	public PersistentDefinition updateDefinition(PersistentDefinition existingDefinition, PersistentDefinition changedDefinition) throws ADKException {
		// Makes existingDefinition mirror changedDefinition: copies the display name, removes
		// components the changed one lacks, then sets each of its components without propagating.
		// The final single-argument call passes its identity check only if existingDefinition is
		// the instance stored in the tree.
		existingDefinition.setDisplayName(changedDefinition.getDisplayName());
		for (Component component : existingDefinition.getComponents()) {
			if (!changedDefinition.hasComponent(component.getComponentType())) {
				existingDefinition.removeComponentWithoutPropagating(component.getComponentType());
			}
		}

		for (Component component : changedDefinition.getComponents()) {
			existingDefinition.setComponentWithoutPropagating(component);
		}

		return updateDefinition(existingDefinition);
	}

	/**
	 * Add new definition or updates an existing one
	 */
	@Override
	public PersistentDefinition addOrUpdateDefinition(PersistentDefinition definition) throws ADKException {
		// A path lookup chooses between adding and updating; in the update branch the passed
		// object itself goes to updateDefinition, which throws unless it is the stored instance.
		PersistentDefinition existingDefinition = getRootDefinition().findDescendantDefinition(definition.getDefinitionPath());
		if (existingDefinition == null) {
			addDefinition(definition);
			return definition;
		} else {
			assert definition.getDefinitionPath().equals(existingDefinition.getDefinitionPath()) : "Definition found for definition path [" + definition.getDefinitionPath() + "] has invalid definition path: " + existingDefinition.getDefinitionPath();

			return updateDefinition(definition);
		}
	}

	/**
	 * Remove persistent definition
	 * @param definitionPath Definition path
	 */
	@Override
	public void removeDefinition(DefinitionPath definitionPath) throws ADKException {
		assert definitionPath != null : "definitionPath must not be null";
		PersistentDefinition existingDefinition =  getRootDefinition().findDescendantDefinition(definitionPath);
		if (existingDefinition == null) {
			throw new ADKException("Failed to find configuration with path " + definitionPath);
		} else {
			PersistentDefinition parentDefinition = existingDefinition.getParent();
			// Locks the parent because removal changes its list of children, which is what the
			// following save records.
			synchronized (parentDefinition) {
				getRootDefinition().removeDefinition(definitionPath);

				// After removing the definition re-save the parent so that its
				// children info is updated, but only if autoSave is true.
				if (autoSave) {
					parentDefinition.save(false, false, false);
				}
			}
		}
	}

	/**
	 * Load startup actions from XML file
	 * @throws ADKException Load startup action failed
	 */
	private void loadStartupActions() throws ADKException {
		if (log.isDebug()) {
			log.debug("loadStartupActions()");
		}

		try {
			// If the property is unset the file name is resolved against the working directory.
			File actionsFile = new File(System.getProperty("com.raldaro.adk.conf"), STARTUP_ACTIONS_FILENAME + ".xml");
			if (!actionsFile.exists()) {
				if (log.isDebug()) {
					log.debug("StartupActions file not found: " + actionsFile.getCanonicalPath());
				}
				// A missing file is not an error; the default empty StartupActions stays in place
				// and no rename job is queued.
				return;
			}

			FileReader startupActionsReader = new FileReader(actionsFile);
			try {

				Serializer serializer = new Persister();
				// Deserializes the whole file with the Simple XML framework, replacing the default
				// empty StartupActions.
				startupActions = serializer.read(StartupActions.class, startupActionsReader);

				if (!startupActions.isEmpty()) {
					// Rename the file (as if its been consumed)
					addPostStartJob(new Job("Renaming startup actions file") {
						@Override
						public void runJob() {
							if (log.isDebug()) {
								log.debug("Renaming startup actions file");
							}

							// The timestamp has one-second resolution and is taken when the job
							// runs, not when the file was read.
							SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");

							File newFile = new File(actionsFile.getParentFile(), STARTUP_ACTIONS_FILENAME + "_Completed_" + format.format(new Date()) + ".xml");
							actionsFile.renameTo(newFile);
						}
					});
				}

				if (log.isDebug()) {
					log.debug("Startup actions: " + startupActions);
				}
			} catch (Exception exception) {
				// Failures while parsing are wrapped with the file's path; the outer handler then
				// wraps this exception again.
				throw new ADKException("Can't open startup actions file: [" + actionsFile.getCanonicalPath() + "]", exception);
			} finally {
				// Closes the reader whether or not parsing succeeded.
				startupActionsReader.close();
			}
		} catch (Exception exception) {
			// Catches everything from the block above, including failures to open or close the
			// file, so every error leaves as an ADKException.
			throw new ADKException("Can't open startup actions", exception);
		}
	}

	/**
	 * Add a new job to be executed post-start
	 * @param job Configuration job
	 */
	private void addPostStartJob(Job job) {
		postStartJobs.add(job);
	}

	@Override
	public void runPostStartJobs() {
		// Jobs run in the order they were added, on the calling thread; the list is not cleared,
		// so a second call runs them all again.
		for (Job job : postStartJobs) {
			job.runJob();
		}
	}

	@Override
	public void registerPersistenceListener(PersistenceListener persistenceListener) {
		allListeners.registerPersistenceListener(persistenceListener);
		// The same composite is set on the root at every registration, so listeners added later
		// need no further wiring.
		getRootDefinition().setPersistenceListener(allListeners);
	}

	@Override
	public void deregisterPersistenceListener(PersistenceListener persistenceListener) {
		// The composite stays attached to the root; only its member list changes.
		allListeners.deregisterPersistenceListener(persistenceListener);
	}

    /**
     * Composite listener that passes each persistence event on to every registered listener in
     * registration order.
     */
    static class AllListeners implements PersistenceListener {

        /**
         * Copy-on-write lets listeners register or deregister while an event is being dispatched;
         * each dispatch iterates over a snapshot.
         */
        private final List<PersistenceListener> listenerList = new CopyOnWriteArrayList<PersistenceListener>();

        public void registerPersistenceListener(PersistenceListener persistenceListener) {
            listenerList.add(persistenceListener);
        }

        public void deregisterPersistenceListener(PersistenceListener persistenceListener) {
            listenerList.remove(persistenceListener);
        }

        @Override
        public void persistentDefinitionAdded(PersistentDefinition persistentDefinition) throws ADKException {
            for (PersistenceListener persistenceListener : listenerList) {
                // An exception from one listener stops delivery to the listeners after it and
                // propagates to the caller.
                persistenceListener.persistentDefinitionAdded(persistentDefinition);
            }
        }

        @Override
        public void persistentDefinitionChanged(PersistentDefinition persistentDefinition, ComponentTransaction componentTransaction) throws ADKException {
            for (PersistenceListener persistenceListener : listenerList) {
                persistenceListener.persistentDefinitionChanged(persistentDefinition, componentTransaction);
            }
        }

        @Override
        public void persistentDefinitionRemoved(PersistentDefinition persistentDefinition) throws ADKException {
            for (PersistenceListener persistenceListener : listenerList) {
                persistenceListener.persistentDefinitionRemoved(persistentDefinition);
            }
        }
    }

	@Override
	public ConfigurationStoreTestAccessor getTestAccessor() {
		// Each call returns a new accessor bound to this store instance.
		return new ConfigurationStoreTestAccessor();
	}

	/**
	 * This extension of the Configuration Store provides access to an internal method that needs testing
	 */
	public class ConfigurationStoreTestAccessor {
		/**
		 * Exposes the method that is marked for testing
		 * @throws ADKException
		 */
		public void createNewRootDefinition() throws ADKException {
			ConfigurationStoreImpl.this.createNewRootDefinition();
		}

		/**
		 * We don't want automatic saving for testing to avoid destroying the diagnoses directory.
		 * @param pAutoSave value to set persistency property for testing case
		 */
		public void setAutoSave(boolean pAutoSave) {
			// With autoSave off, addDefinition, updateDefinition and removeDefinition change only
			// the in-memory tree, including templates added by ensureTemplatesExist.
			autoSave = pAutoSave;
		}
	}

	@Override
	public List<DefinitionPath> getEnabledPackagePaths(String productNumber) {
		List<DefinitionPath> enabledPackagePaths = new ArrayList<DefinitionPath>();
		// Uses the product number passed in, not the current product's number as
		// findProductDefinition does.
		DefinitionPath productDefinitionPath    = new DefinitionPath(DefinitionPath.AGENT, DefinitionType.PRODUCT, productNumber);
		PersistentDefinition productPersistentDefinition = findDefinitionByPath(productDefinitionPath);

		// If the product definition or its PRODUCT component is missing, the error is logged and
		// the new empty list is returned instead of null.
		if (null != productPersistentDefinition) {
			ProductComponent productCompoent = (ProductComponent)productPersistentDefinition.getComponent(ComponentType.PRODUCT);
			if (null != productCompoent) {
				enabledPackagePaths = productCompoent.getPackagePaths();
			} else {
				log.error(this + ".getEnabledPackagePaths() Product " + productNumber + " missing PRODUCT component.");
			}
		} else {
			log.error(this + ".getEnabledPackagePaths() missing PRODUCT " + productNumber);
		}

		return enabledPackagePaths;
	}
}
