package com.raldaro.adk.configuration.definition;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.ChangeComponentAction;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentTransaction;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.MalformedInputException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persist;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

import test.quest.fixtures.UnitTestUtilities;

/**
 *         <p/> Class that represents an element in the graph of child
 *         definitions. This may be written to persistent storage. A definition
 *         has at most one parent and zero or more child definitions.
 */
@Root
public class PersistentDefinition extends Definition implements Persistable {

	// --- STATIC ---------------------------------------------------------------

	private static final Log log = new Log(PersistentDefinition.class);

	/**
	 * Orders children by full definition path, so persist() writes childrenList in the same order
	 * every time. A stable order lets writeToDisk's text comparison skip rewriting a file whose
	 * definitions have not changed.
	 */
	private static final Comparator<Definition> DEFINITION_COMPARATOR = new Comparator<Definition>() {
		@Override
		public int compare(Definition pFirst, Definition pSecond) {
			return pFirst.getDefinitionPath().compareTo(pSecond.getDefinitionPath());
		}
	};

	/**
	 * Loads one definition and its children from its XML file. Directory and type are required,
	 * and name is required unless the type is AGENT. makePersistentFile rejects AGENT with an
	 * ADKException.
	 */
	public static PersistentDefinition deserializeFromFile(File directory, DefinitionPath parentPath,
			DefinitionType type, String name, boolean useDefaultDirectoryName) throws ADKException {
		assert directory != null : "directory is a required parameter";
		assert type != null : "type is a required parameter";
		assert type == DefinitionType.AGENT || name != null : "name is a required parameter for type " + type;
		if (log.isDebug()) {
			log.debug("deserializeFromFile(" + directory + ", " + type + ", " + name + ")");
		}
		final File diskFile = makePersistentFile(directory, type, new DefinitionPath(parentPath, type, name), name,
				useDefaultDirectoryName);
		if (!diskFile.exists()) {
			throw new ADKException("Configuration file '" + diskFile + "' does not exist");
		}
		try {
			final Serializer serializer = new Persister();
			Reader definitionReader = FileUtils.createUTF8Reader(diskFile);
			PersistentDefinition persistentDefinition = null;

			// The file is first read as UTF-8. If that fails with a MalformedInputException as the
			// cause, the file is re-read with the platform default encoding.
			boolean hasHighOrderASCII = false;
			boolean childrenResolved = false;
			try {
				try {
					persistentDefinition = serializer.read(type.getPersistentClass(), definitionReader);
				} catch (Exception e) {
					final Throwable cause = e.getCause();
					// Only a UTF-8 decoding failure triggers the fallback read with the platform
					// default encoding. Any other failure is rethrown and wrapped below.
					if (cause instanceof MalformedInputException) {
						// Re-read with the default encoding to accept high-order ASCII characters
				        definitionReader.close();
				        definitionReader = new BufferedReader(new FileReader(diskFile));
				        persistentDefinition = serializer.read(type.getPersistentClass(), definitionReader);
				        hasHighOrderASCII = true;
					} else {
						throw e;
					}
				}
				// The directory must be set before resolveChildren, because each child takes its
				// directory from getPersistenceDirectory, which falls back to the parent.
				persistentDefinition.setPersistenceDirectory(directory);
				persistentDefinition.resolveChildren(useDefaultDirectoryName);
				childrenResolved = true;
				return persistentDefinition;
			} finally {
				definitionReader.close();
				// This runs in finally, after the reader is closed, so the file is no longer open
				// when save() rewrites it through writeToDisk's UTF-8 writer. It runs only when
				// the fallback read produced a definition whose children all resolved.
				if ((hasHighOrderASCII) && childrenResolved) { // A definition read with the fallback encoding
																											// is rewritten as UTF-8
					persistentDefinition.save();
				}
			}
		} catch (final ADKException adkException) {
			// Rethrown unchanged, so it is not wrapped twice.
			throw adkException;
		} catch (final Exception exception) {
			throw new ADKException("Error loading configuration from " + diskFile, exception);
		}
	}

	/**
	 * Given the root directory, return a file handle to the proper name of the
	 * proper file, given the definition type.
	 */
	public static File makePersistentFile(File directory, DefinitionType type, DefinitionPath definitionPath,
			String definitionName, boolean useDefaultDirectoryName) throws ADKException {
		assert directory != null : "directory is a required parameter";
		assert type != null : "type is a required parameter";
		if (log.isDebug()) {
			log.debug("getPersistentFile(" + directory + ", " + type + ", " + definitionPath + ")");
		}
		if (type == DefinitionType.AGENT) {
			throw new ADKException("DefinitionType AGENT is not persistent");
		}
		final File subDirectory = new File(directory, FileUtils.convertToSafeFileName(type
				.getDirectoryName(useDefaultDirectoryName), true));
		// The exists check comes first because mkdirs returns false for a directory that already
		// exists.
		if (!subDirectory.exists() && !subDirectory.mkdirs()) {
			throw new ADKException("Unable to create directory " + subDirectory);
		}
		return new File(subDirectory, FileUtils.convertToSafeFileName(type.getFileName(definitionPath, definitionName),
				true)
				+ ".xml");
	}

	// --- MEMBERS --------------------------------------------------------------

	@ElementList(name = "childrenList")
	private ArrayList<Persistable> persistentChildren = new ArrayList<Persistable>();

	// This is the hydrated Definition tree, never a list of proxies.
	private final ConcurrentHashMap<DefinitionPathFragment, PersistentDefinition> childMap = new ConcurrentHashMap<DefinitionPathFragment, PersistentDefinition>(
			128);

	/**
	 * Not annotated, so it is not written to XML; addDefinition and resolveChildren restore it
	 * after a load.
	 */
	private PersistentDefinition parent;

	/**
	 * If present, this is the directory where files should reside; otherwise
	 * the parent's directory is used.
	 */
	private File persistenceDirectory;

	private PersistenceListener persistenceListener;

	/**
	 * Set when a child is added or removed, and cleared by saveIfChildrenChanged after this
	 * definition is saved.
	 */
	private boolean childrenChanged = false;

	private String cachedDisplayName;

	/**
	 * Constructs a new PersistentDefinition of the given type with the given
	 * name below the given parent path.
	 * 
	 * @param parentPath
	 *          The path to the parent definition.
	 * @param type
	 *          The type of the Definition.
	 * @param name
	 *          The name of the Definition.
	 */
	public PersistentDefinition(DefinitionPath parentPath, DefinitionType type, String name) {
		super(parentPath, type, name);
		assert type != null : "type is a required parameter";
		assert type == DefinitionType.AGENT || parentPath != null : "parentPath is a required parameter for type "
				+ type;
		assert type == DefinitionType.AGENT || name != null : "name is a required parameter for type " + type;
		assert assertCorrectDefinitionType(type);
		populateComponents();
		if (log.isTrace()) {
			log.trace("PersistentDefinition(" + parentPath + ", " + type + ", " + name + ")");
		}
	}

	/**
	 * This constructor is for unit tests only.
	 */
	public PersistentDefinition(DefinitionPath path) {
		super(path);
		assert UnitTestUtilities.isUnitTest() : "This constructor - PersistentDefinition(DefinitionPath) - can only be used in unit tests";
		assert assertCorrectDefinitionType(path.getDefinitionType());
		populateComponents();
		if (log.isTrace()) {
			log.trace("PersistentDefinition(" + path + ")");
		}
	}

	/**
	 * Creates a new PersistentDefinition below the given parent's path. The
	 * definition is not added to the parent; call addDefinition for that.
	 */
	public PersistentDefinition(PersistentDefinition parent, DefinitionType type, String name) {
		super(parent.getDefinitionPath(), type, name);
		assert type != null : "type is a required parameter";
		assert type == DefinitionType.AGENT || name != null : "name is a required parameter for type " + type;
		assert assertCorrectDefinitionType(type);
		populateComponents();
		if (log.isTrace()) {
			log.trace("PersistentDefinition(" + parent + ", " + type + ", " + name + ")");
		}
	}

	/**
	 * Construct a new PersistentDefinition for creation from the Simple Framework.
	 * The Framework will attempt to set the fields of this instance; if this
	 * succeeds then the deserialized object will be returned as the
	 * definition. Important: do not do initialization here.
	 */
	public PersistentDefinition() {
		if (log.isTrace()) {
			log.trace("PersistentDefinition()");
		}
	}

	/**
	 * Constructs a new PersistentDefinition of a given path, and populates it
	 * with a variable-length number of components.
	 * 
	 * @param pDefinitionPath
	 *          The path of the definition you are constructing.
	 * @param components
	 *          The components you want to initialize the definition with.
	 * @throws ADKException
	 */
	public PersistentDefinition(DefinitionPath pDefinitionPath, Component... components) throws ADKException {
		// Delegates to the unit-test constructor, so the same assertion applies. The given
		// components are set after the mandatory ones and replace defaults of the same type.
		this(pDefinitionPath);
		assert pDefinitionPath != null : "pDefinitionPath is a required parameter";
		assert assertCorrectDefinitionType(pDefinitionPath.getDefinitionType());
		populateComponents();
		for (final Component component : components) {
			setComponent(component);
		}
	}

	// --- METHODS (Persistence) -----------------------------------------------

	@Persist
	public synchronized void persist() {
		// Simple calls this before writing. It rebuilds persistentChildren from childMap so the
		// XML reflects the current tree, and clearing it first keeps earlier writes from leaving
		// duplicates. Children persisted to their own file go in as proxies.
		persistentChildren.clear();
		final List<PersistentDefinition> sortedChildren = new ArrayList<PersistentDefinition>(childMap.values());
		Collections.sort(sortedChildren, DEFINITION_COMPARATOR);
		for (final Iterator<PersistentDefinition> it = sortedChildren.iterator(); it.hasNext();) {
			final PersistentDefinition child = it.next();
			// Only save what the child wants to save.
			final Persistable persistable = child.getPersistentDefinitionToSave();
			persistentChildren.add(persistable);
		}
	}

	/**
	 * Assert this PersistentDefinition is of the correct DefinitionType. This can
	 * be overridden so subclasses may indicate what type of PersistentDefinition
	 * they are.
	 * 
	 * @param type
	 * @return
	 * @throws AssertionError
	 */
	protected boolean assertCorrectDefinitionType(DefinitionType type) throws AssertionError {
		// Always returns true, so it can sit inside an assert statement and costs nothing when
		// assertions are off.
		assert !type.isDefinitionProvider() : "Cannot create a PersistentDefinition with DefinitionType " + type
				+ "; use DefinitionProvider instead";
		return true;
	}

	/**
	 * Creates the mandatory components of the definition type that are not
	 * obtainable from the parent definition.
	 */
	protected void populateComponents() {
		assert getDefinitionType() != null;
		// Inherited components come from an ancestor and are skipped. A mandatory component that
		// fails to build is logged, and construction continues without it.
		for (final ComponentType componentType : getDefinitionType().getComponentTypes()) {
			if (!componentType.isObtainableFromParent()) {
				if (componentType.isMandatory()) {
					try {
						setComponent(componentType.createDefinitionComponent());
					} catch (final Exception exception) {
						log.error(this + " - unable to set component of type " + componentType, exception);
					}
				}
			}
		}
	}

	void setParent(PersistentDefinition persistentDefinition) {
		if (log.isDebug()) {
			log.debug(this + ".setParent(" + persistentDefinition + ")");
		}
		parent = persistentDefinition;
	}

	public void setPersistenceDirectory(File dir) {
		assert dir != null : "dir is a required parameter";
		if (log.isDebug()) {
			log.debug(this + ".setPersistenceDirectory(" + dir + ")");
		}
		persistenceDirectory = dir;
	}

	public void setPersistenceListener(PersistenceListener pPersistenceListener) {
		// Recurses, so the whole subtree shares one listener; passing null clears it throughout.
		persistenceListener = pPersistenceListener;
		// Pass the listener on to all children.
		for (final PersistentDefinition child : childMap.values()) {
			child.setPersistenceListener(pPersistenceListener);
		}
	}

	/**
	 * Walks up the parents to the first explicit directory; returns null if none is set in the
	 * chain.
	 */
	public File getPersistenceDirectory() {
		File dir = null;
		if (persistenceDirectory == null) {
			if (parent != null) {
				dir = parent.getPersistenceDirectory();
			}
		} else {
			dir = persistenceDirectory;
		}
		if (log.isDebug()) {
			log.debug(this + ".getPersistenceDirectory() - returned " + dir);
		}
		return dir;
	}

	public Collection<PersistentDefinition> getChildren() {
		// A read-only live view of childMap; its iteration does not throw if children change
		// concurrently.
		return Collections.unmodifiableCollection(childMap.values());
	}

	public Collection<PersistentDefinition> getChildren(DefinitionType filterType) {
		List<PersistentDefinition> filteredChildren = new ArrayList<PersistentDefinition>();
		for (PersistentDefinition child : childMap.values()) {
			if (child.getDefinitionType() == filterType) {
				filteredChildren.add(child);
			}
		}
		return Collections.unmodifiableCollection(filteredChildren);
	}

	public PersistentDefinition getChild(DefinitionPathFragment childKey) {
		return childMap.get(childKey);
	}

	public PersistentDefinition getChild(DefinitionType type, String name) {
		return getChild(new DefinitionPathFragment(type, name));
	}

	public PersistentDefinition getParent() {
		return parent;
	}

	/**
	 * Adds the given PersistentDefinition to the hierarchy below this
	 * definition, notifying the persistenceListener if one has been registered.
	 */
	public synchronized void addDefinition(PersistentDefinition definition) throws ADKException {
		addDefinition(definition, true);
	}

	/**
	 * Placement follows the path. If the definition's path ends with the first fragment past this
	 * path, it becomes a direct child. Otherwise the call recurses into the child owning that
	 * fragment, which must already exist. Example: this at A, definition at A/B/C, fragment B; the
	 * path does not end with B, so child B receives it and adds C.
	 */
	public synchronized void addDefinition(PersistentDefinition definition, boolean notifyListener) throws ADKException {
		assert definition != null : "definition is a required parameter";
		if (log.isDebug()) {
			log.debug(this + ".addDefinition(" + definition + ")");
		}
		final DefinitionPathFragment childFragment = getDefinitionPath().getFirstNonCommonFragment(
				definition.getDefinitionPath());
		if (definition.getDefinitionPath().endsWith(childFragment)) {
			// An existing child with the same fragment is replaced, with no removal notification.
			childMap.put(childFragment, definition);
			definition.setParent(this);
			definition.setPersistenceListener(persistenceListener);
			childrenChanged = true;
			if (notifyListener && persistenceListener != null) {
				persistenceListener.persistentDefinitionAdded(definition);
			}

			// Now that the child is attached, clear its components before they are updated.
			definition.clearComponentsBeforeUpdate();
		} else {
			PersistentDefinition child = childMap.get(childFragment);
			if (child == null) {
				throw new ADKException("Unable to add definition [" + definition.getDefinitionPath() + "] to ["
						+ getDefinitionPath() + "] since parent [" + childFragment + "] can not be found");
			} else {
				child.addDefinition(definition);
			}
		}
	}

	/**
	 * The method determines if this PersistentDefinition contains the definition
	 * at a specified DefinitionPath.
	 */
	public boolean containsDefinition(DefinitionPath path) throws ADKException {
		final DefinitionPathFragment childFragment = getDefinitionPath().getFirstNonCommonFragment(path);
		// A missing direct child falls through to the same lookup below, which then returns false.
		if (path.endsWith(childFragment)) {
			final PersistentDefinition found = childMap.get(childFragment);
			if (found != null) {
				return true;
			}
		}
		final PersistentDefinition child = childMap.get(childFragment);
		if (child == null) {
			return false;
		}
		return child.containsDefinition(path);
	}

	/**
	 * Removes the given PersistentDefinition from the
	 * PersistentDefinition hierarchy, notifying the persistenceListener if one
	 * has been registered.
	 */
	public synchronized PersistentDefinition removeDefinition(PersistentDefinition definition) throws ADKException {
		assert definition != null : "definition is a required parameter";
		return removeDefinition(definition.getDefinitionPath());
	}

	/**
	 * Removes the PersistentDefinition at the given path from the
	 * PersistentDefinition hierarchy, notifying the persistenceListener if one
	 * has been registered.
	 */
	public synchronized PersistentDefinition removeDefinition(DefinitionPath path) throws ADKException {
		assert path != null : "path is a required parameter";
		if (log.isDebug()) {
			log.debug(this + ".removeDefinition(" + path + ")");
		}
		final DefinitionPathFragment childFragment = getDefinitionPath().getFirstNonCommonFragment(path);
		if (path.endsWith(childFragment)) {
			final PersistentDefinition removed = childMap.remove(childFragment);
			if (removed != null) {
				// Order matters: delete the file, detach from the parent, drop inherited
				// components, mark children changed, notify the listener, then clear the
				// components.
				removed.deleteFileIfExists();
				removed.setParent(null);
				removed.removeAllComponentsObtainableFromParent();
				childrenChanged = true;
				if (persistenceListener != null) {
					persistenceListener.persistentDefinitionRemoved(removed);
				}

				// Done after notifying the listener so the components are still available until then.
				removed.clearComponentsBeforeUpdate();
			}
			// Returns this, the former parent, not the removed definition. It does so even when no
			// child existed at that fragment.
			return this;
		} else {
			final PersistentDefinition child = childMap.get(childFragment);
			if (child == null) {
				throw new ADKException("Unable to remove definition [" + path + "] from [" + getDefinitionPath()
						+ "] since parent [" + childFragment + "] can not be found");
			} else {
				return child.removeDefinition(path);
			}
		}
	}

	/**
	 * Finds a definition of the given path within the hierarchy. First, if the
	 * definition of the given path is contained in a hierarchy below this
	 * PersistentDefinition, that definition is returned. If not found on a sub
	 * path from this PersistentDefinition, the definition will be found from
	 * other PersistentDefinition instances in the hierarchy above this Persistent
	 * Definition.
	 * 
	 * @param pathToFind
	 *          The path of the definition to find.
	 * @return The PersistentDefinition for the given path or null if no
	 *         definition can be found.
	 */
	public PersistentDefinition findDefinitionInHierarchy(DefinitionPath pathToFind) {
		// Search order: this, then a direct child when the path lies below this. Otherwise the
		// path is retried with this type inserted after AGENT, then ancestors are searched, with
		// this type removed when it is removable.
		assert pathToFind != null : "path is a required parameter";
		if (pathToFind.equals(getDefinitionPath())) {
			if (log.isDebug()) {
				log.debug(this + ".findDefinitionInHierarchy(" + pathToFind + ") - found " + this);
			}
			return this;
		}

		// If the definition is contained in our child hierarchy...
		DefinitionPathFragment childFragment = null;
		if (getDefinitionPath().isChild(pathToFind)) {
			try {
				childFragment = getDefinitionPath().getFirstNonCommonFragment(pathToFind);
				if (pathToFind.endsWith(childFragment)) {
					PersistentDefinition child = childMap.get(childFragment);
					if (log.isDebug()) {
						log.debug(this + ".findDefinitionInHierarchy(" + pathToFind + ") - found " + child);
					}
					// May return null: a missing direct child does not trigger a search higher up.
					return child;
				}
			} catch (ADKException adkException) {
				// isChild returned true but getting the fragment failed, log an error
				// and continue.
				log.error("getFirstNonCommonFragment failed when isChild returned true", adkException);
			}
		} else {
			// If the path doesn't contain our type, try the path with our type
			// inserted after the AGENT type.
			if (!pathToFind.containsType(getDefinitionType())) {
				try {
					PersistentDefinition definition = findDefinitionInHierarchy(pathToFind.toPathWithType(DefinitionType.AGENT,
							getDefinitionType(), getName()));
					if (definition != null) {
						return definition;
					}
				} catch (ADKException adkException) {
					// The path could not be built, so continue with the searchable definition.
				}
			}

			// Search higher in the hierarchy, removing our type from the path if it is removable.
			if (getSearchableDefinition() != null) {
				if (getDefinitionType().isRemovableFromSearchPath()) {
					return getSearchableDefinition().findDefinitionInHierarchy(pathToFind.toPathWithoutType(getDefinitionType()));
				} else {
					return getSearchableDefinition().findDefinitionInHierarchy(pathToFind);
				}
			}
		}

		// The path lies below a child that is not the direct parent, so look
		// into that child.
		if (childFragment != null) {
			PersistentDefinition childAsParent = childMap.get(childFragment);
			if (childAsParent == null) {
				if (getSearchableDefinition() != null) {
					return getSearchableDefinition().findDefinitionInHierarchy(pathToFind.toPathWithoutType(getDefinitionType()));
				} else {
					return null;
				}
			}
			// If the subtree has no match, ancestors are searched only when this type is removable
			// from the search path.
			PersistentDefinition child = childAsParent.findDefinitionInHierarchy(pathToFind);

			if ((child == null) && (getSearchableDefinition() != null)) {
				DefinitionType definitionType = getDefinitionType();
				if (definitionType.isRemovableFromSearchPath()) {
					return getSearchableDefinition().findDefinitionInHierarchy(pathToFind.toPathWithoutType(definitionType));
				}
				return null;
			}
			return child;
		}
		return null;
	}

	/**
	 * Returns the higher PersistentDefinition in the given search path. Allows
	 * other Definitions to ignore the Definition types in their search path.
	 * 
	 * @return The Parent PersistentDefinition or null if there is no parent.
	 */
	protected PersistentDefinition getSearchableDefinition() {
		return parent;
	}

	/**
	 * Finds a PersistentDefinition higher in the hierarchy from this
	 * PersistentDefinition. This method only follows the first type in the
	 * parent path that is removable from the search path.
	 */
	public PersistentDefinition findDefinitionHigherinHierarchy() {
		// Only the first removable fragment in the parent path is considered. Its ancestor of that
		// type is located, and the search starts one level above it, with that type stripped from
		// this path. Example: this at A/T/X with T removable searches for A/X above the T
		// ancestor. Returns null if there is no removable type or the chain ends.
		final DefinitionPath parentPath = getDefinitionPath().getParentPath();
		if (parentPath != null) {
			// Check all remaining fragments in the path for removability.
			final Iterator iterator = parentPath.getFragments().iterator();
			while (iterator.hasNext()) {
				final DefinitionPathFragment fragment = (DefinitionPathFragment) iterator.next();
				if (fragment.getType().isRemovableFromSearchPath()) {
					// We can remove this type from the path.
					final DefinitionPath pathToSearch = getDefinitionPath().toPathWithoutType(fragment.getType());
					// Find the first Definition in the hierarchy that has the type of the fragment.
					PersistentDefinition searchableDefinition = getSearchableDefinition();
					while ((searchableDefinition != null) && (searchableDefinition.getDefinitionType() != fragment.getType())) {
						searchableDefinition = searchableDefinition.getSearchableDefinition();
					}
					// Then use the definition above it.
					if (searchableDefinition != null) {
						searchableDefinition = searchableDefinition.getSearchableDefinition();
					}
					if (searchableDefinition != null) {
						final PersistentDefinition foundDefinition = searchableDefinition.findDefinitionInHierarchy(pathToSearch);
						assert (foundDefinition == null) || (foundDefinition != this) : "Expected to find Definition other than this";
						return foundDefinition;
					}
					// Stop searching once a removable type was handled.
					return null;
				}
			}
		}
		return null;
	}

	@Override
	public String getDisplayName() {
		// Computed once and never reset here, so later tree changes do not alter it. A display
		// name equal to the plain name is replaced by the one found higher in the hierarchy.
		if (cachedDisplayName == null) {
			cachedDisplayName = super.getDisplayName();
			//Look higher in the hierarchy for the name.
			if (Strings.isSame(cachedDisplayName, getName())) {
				PersistentDefinition definitionFromHierarchy = findDefinitionHigherinHierarchy();
				//If we do get a value from the hierarchy information
				if (definitionFromHierarchy != null) {
					cachedDisplayName = definitionFromHierarchy.getDisplayName();
				}
			}
		}
		return cachedDisplayName;
	}

	/**
	 * Looks downward in the hierarchy to find a matching definition.
	 */
	public PersistentDefinition findDescendantDefinition(DefinitionPath pathToFind) {
		assert pathToFind != null : "path is a required parameter";
		if (pathToFind.equals(getDefinitionPath())) {
			if (log.isDebug()) {
				log.debug(this + ".findDescendantDefinition(" + pathToFind + ") - found " + this);
			}
			return this;
		}

		DefinitionPathFragment childFragment = null;
		try {
			childFragment = getDefinitionPath().getFirstNonCommonFragment(pathToFind);
			// Returns null rather than throwing when the path is not below this; this method never
			// searches upward.
			if (pathToFind.endsWith(childFragment)) {
				PersistentDefinition child = childMap.get(childFragment);
				if (log.isDebug()) {
					log.debug(this + ".findDescendantDefinition(" + pathToFind + ") - found " + child);
				}
				return child;
			}
		} catch (ADKException adkException) {
			return null;
		}

		// The path lies below the child for the first non-common fragment, so
		// continue the search there.
		final PersistentDefinition childAsParent = childMap.get(childFragment);
		if (childAsParent == null) {
			return null;
		}
		return childAsParent.findDescendantDefinition(pathToFind);
	}

	@Override
	public synchronized void resolveChildren(final boolean useDefaultDirectoryName) throws ADKException {
		// An empty persistentChildren leaves childMap untouched; otherwise childMap is rebuilt
		// from the list. Types that use the default directory resolve to a sibling of this
		// directory. Example: persistence directory /base/defs and type directory name d give
		// /base/d.
		if (persistentChildren.size() > 0) {
			childMap.clear();
			for (final Persistable persistable : persistentChildren) {
				File directory = getPersistenceDirectory();
				if ((directory != null) && useDefaultDirectoryName && persistable.getDefinitionType().isUsingDefaultDirectory()) {
				  final File parentFile = directory.getParentFile();
          directory = new File(parentFile, persistable.getDefinitionType().getDirectoryName(useDefaultDirectoryName));
				}
				final PersistentDefinition child = persistable.resolvePersistentDefinition(directory, getDefinitionPath(),
						persistable.getDefinitionType(), persistable.getName());
				// addDefinition sets childrenChanged and notifies the listener here too. After a
				// load, the next save of a child therefore also rewrites this definition.
				addDefinition(child);
				child.setParent(this);
				child.resolveChildren(useDefaultDirectoryName);
			}
		}
	}

	public synchronized void save(final File directory, final boolean saveChildren, final boolean stripClasses, final boolean useDefaultDirectoryName)
			throws ADKException {
		assert directory != null : "directory is a required parameter";
		if (log.isDebug()) {
			log.debug(this + ".save(" + directory + ")");
		}
		if (!getDefinitionType().isPersistedToOwnFile(this)) {
			throw new ADKException(getClass().getSimpleName() + " " + getDefinitionPath()
					+ " is not allowed to have a persistence directory set");
		}
		setPersistenceDirectory(directory);
		save(saveChildren, stripClasses, useDefaultDirectoryName);
	}

	/**
	 * Save this PersistentDefinition without its children.
	 * @throws ADKException 
	 * @see com.raldaro.adk.configuration.definition.PersistentDefinition#save(boolean, boolean, boolean)
	 */
	public synchronized void save() throws ADKException {
		save(false, false, false);
	}

	/**
	 * Save the PersistentDefinition, then update the Component information.
	 * @throws ADKException
	 */
	public void saveAndUpdateComponents() throws ADKException {
		// Components are updated only after the save succeeds.
		save();
		updateComponents();
	}

	/**
	 * Saves this definition. If it is persisted to its own file (see
	 * DefinitionType.isPersistedToOwnFile) it is written to disk, otherwise the
	 * parent is saved. Children are saved too if requested.
	 */
	public synchronized void save(boolean saveChildren, boolean stripClasses, boolean useDefaultDirectoryName) throws ADKException {
		// Never-persisted types write nothing, but their children may still be saved. An inline
		// definition saves its parent instead, unless a children walk is running. Its content is
		// written as part of whichever ancestor file contains it.
		if (log.isDebug()) {
			log.debug(this + ".save()");
		}
		if (!getDefinitionType().isNeverPersisted()) {
			if (getDefinitionType().isPersistedToOwnFile(this)) {
				writeToDisk(stripClasses, useDefaultDirectoryName);
			} else {
				if (!saveChildren) {
					// An inline definition without a parent has nowhere to be written.
					if (parent == null) {
						throw new ADKException(getClass().getSimpleName() + " named " + getDefinitionPath()
								+ " has no parent and cannot be saved");
					}
					parent.save(saveChildren, stripClasses, useDefaultDirectoryName);
				}
			}
		}
		if (saveChildren) {
			for (PersistentDefinition child : getChildren()) {
				child.save(saveChildren, stripClasses, useDefaultDirectoryName);
			}
		}
	}

	/**
	 * Writes this definition to its file in the persistence directory. Throws
	 * ADKException if there is no persistence directory, or if the
	 * serialization fails, or other io error occurs.
	 */
	private void writeToDisk(boolean stripClasses, final boolean useDefaultDirectoryName) throws ADKException {
		// The XML is built in memory first, so a failed serialization leaves the existing file
		// untouched. If the file exists, the new content goes to a ".new" file beside it and
		// replaces the original only when the text differs. Unchanged definitions therefore keep
		// their file as it was.
		Writer definitionWriter = null;
		File saveToDir = getPersistenceDirectory();
		if (saveToDir == null) {
			throw new ADKException(getClass().getSimpleName() + " " + getDefinitionPath()
					+ " has no persistence directory set and cannot be saved");
		}
		File saveToFile = makePersistentFile(saveToDir, getDefinitionType(), getDefinitionPath(), getName(), useDefaultDirectoryName);
		try {
			definitionWriter = new StringWriter(1000);
			serializeToWriter(definitionWriter, saveToFile.toString());
			definitionWriter.close();

			// If the file exists, write to a ".new" file first so the existing file is
			// only replaced when the content has actually changed.
			File newSaveFile = null;
			File fileToWrite = null;
			if (saveToFile.exists()) {
			  // Canonical paths keep the ".new" file in the same directory as the file it
			  // replaces.
			  newSaveFile = new File(saveToFile.getCanonicalPath() + ".new");
			  saveToFile = new File(saveToFile.getCanonicalPath());
			  fileToWrite = newSaveFile;
			} else {
			  fileToWrite = saveToFile;
			}
			Writer writer = FileUtils.createUTF8Writer(fileToWrite);
			// Removes the class attribute Simple writes for ArrayList elements.
			if (stripClasses) {
				// Strip the class attribute of ArrayList elements.
				writer.write(definitionWriter.toString().replace(" class=\"java.util.ArrayList\"", ""));
			} else {
				writer.write(definitionWriter.toString());
			}
			writer.flush();
			writer.close();
			// Only replace the existing file if the content differs.
			if (newSaveFile != null) {
			  if (FileUtils.areTextFilesDifferent(newSaveFile, saveToFile)) {
			    saveToFile.delete();
			    newSaveFile.renameTo(saveToFile);
			  } else {
			    // The new save file is not needed, so delete it.
			    newSaveFile.delete();
			  }
			}
		} catch (final IOException ioException) {
			throw new ADKException("Error writing file " + saveToFile, ioException);
		} finally {
			if (definitionWriter != null) {
				try {
					definitionWriter.close();
				} catch (final IOException ioException) {
					throw new ADKException("Error closing file " + saveToFile, ioException);
				}
			}
		}

		// If we have a parent its children may have changed,
		// so trigger a save of that parent instance if needed.
		if (parent != null) {
			// After this file is written, the parent is rewritten only if its set of children
			// changed, since the parent's file lists its children.
			parent.saveIfChildrenChanged();
		}
	}

	/**
	 * If children have been added or removed then save the instance.
	 * @throws ADKException
	 */
	private void saveIfChildrenChanged() throws ADKException {
		if (log.isDebug()) {
			log.debug(this + ".saveIfChildrenChanged()");
		}
		// The flag is cleared only after a successful save; if save throws, it stays set and the
		// save is retried on the next child write.
		if (childrenChanged) {
			// A child has changed so we have to make sure that this instance is saved.
			save(false, false, false);
			childrenChanged = false;
		}
	}

	private void deleteFileIfExists() throws ADKException {
		if (log.isDebug()) {
			log.debug(this + ".deleteFileIfExists()");
		}
		if (getDefinitionType().isPersistedToOwnFile(this)) {
			File saveToDir = getPersistenceDirectory();
			if (saveToDir == null) {
				return;
			}
			File saveToFile = makePersistentFile(saveToDir, getDefinitionType(), getDefinitionPath(), getDefinitionPath()
					.getDefinitionName(), false);
			// A failed delete, including an already absent file, is only logged, so removal
			// continues.
			if (!saveToFile.delete()) {
				log.error("Unable to delete " + saveToFile);
			}
		}
	}

	/**
	 * Serializes this definition as XML with a UTF-8 header to the given writer.
	 * @throws ADKException 
	 */
	public synchronized void serializeToWriter(Writer writer, String writerLocation) throws ADKException {
		assert writer != null : "writer is a required parameter";
		// The header declares UTF-8, which matches the UTF-8 writer used by writeToDisk.
		final Serializer serializer = new Persister(new Format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
		try {
			serializer.write(this, writer);
		} catch (final Exception exception) {
			throw new ADKException("Error writing agent definition to " + writerLocation, exception);
		}
	}

	/**
	 * Serializes this definition as XML without a header to the given writer.
	 * @throws ADKException 
	 */
	public synchronized void serializeToWriterWithNoHeader(Writer writer, String writerLocation) throws ADKException {
		assert writer != null : "writer is a required parameter";
		final Serializer serializer = new Persister();
		try {
			serializer.write(this, writer);
		} catch (final Exception exception) {
			throw new ADKException("Error writing agent definition to " + writerLocation, exception);
		}
	}

	// --- METHODS (Equality) ---------------------------------------------------

	/**
	 * @see com.raldaro.adk.configuration.definition.Definition#deepEquals(Object)
	 */
	@Override
	public boolean deepEquals(Object o) {
		if (log.isDebug()) {
			log.debug(this + ".deepEquals(" + o + ")");
		}
		// Classes must match exactly. Children are matched by fragment key, so order is
		// irrelevant, and the size check ensures every key of the other map is covered.
		if (o == null) {
			return false;
		}
		if (o == this) {
			return true;
		}
		if (!getClass().equals(o.getClass())) {
			return false;
		}
		if (!super.deepEquals(o)) {
			return false;
		}
		final PersistentDefinition other = (PersistentDefinition) o;

		if (childMap.size() != other.childMap.size()) {
			return false;
		}

		// Work on shallow copies of the child maps.
		final Map<DefinitionPathFragment, PersistentDefinition> thisChildrenCopy = new HashMap<DefinitionPathFragment, PersistentDefinition>(
				childMap);
		final Map<DefinitionPathFragment, PersistentDefinition> otherChildrenCopy = new HashMap<DefinitionPathFragment, PersistentDefinition>(
				other.childMap);

		// Each child must have a deeply equal counterpart in the other map.
		for (final Iterator<Map.Entry<DefinitionPathFragment, PersistentDefinition>> iter = thisChildrenCopy.entrySet()
				.iterator(); iter.hasNext();) {
			final Map.Entry<DefinitionPathFragment, PersistentDefinition> thisMapping = iter.next();
			final PersistentDefinition otherChild = otherChildrenCopy.get(thisMapping.getKey());
			if ((otherChild == null) || !thisMapping.getValue().deepEquals(otherChild)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Called when serializing a Persistable. This method will return either a
	 * proxy of this instance, if this PersistentDefinition is actually persisted
	 * to its own file (see DefinitionType.isPersistedToOwnFile), or else this
	 * instance.
	 * 
	 * @return Either a proxy of this or this
	 */
	@Override
	public Persistable getPersistentDefinitionToSave() {
		// A definition with its own file appears in the parent's XML only as a proxy, so the
		// parent file references it rather than embedding it.
		if (!getDefinitionType().isPersistedToOwnFile(this)) {
			if (log.isDebug()) {
				log.debug(this + ".getPersistentDefinitionToSave() - return this");
			}
			return this;
		}
		if (log.isDebug()) {
			log.debug(this + ".getPersistentDefinitionToSave() - return proxy");
		}
		return new PersistentDefinitionProxy(this);
	}

	/**
	 * Returns this. If any further serialization is necessary, it's the
	 * responsibility of the caller to handle it.
	 * 
	 * @see com.raldaro.adk.configuration.definition.Persistable#resolvePersistentDefinition(File,
	 *      DefinitionPath, DefinitionType, String)
	 * 
	 * @param loadFromDir
	 *          The directory that this definition should be loaded from.
	 * @param parentPath
	 *          The parent path of this definition.
	 */
	@Override
	public PersistentDefinition resolvePersistentDefinition(File loadFromDir, DefinitionPath parentPath,
			DefinitionType definitionType, String name) throws ADKException {
		if (log.isDebug()) {
			log.debug(this + ".resolvePersistentDefinition(" + loadFromDir + ", " + definitionType + ", " + name
					+ ") - return this");
		}
		// Inline definitions are already fully deserialized with their parent; proxies do the file
		// loading instead.
		return this;
	}

	/**
	 * Convert this PersistentDefinition to a DefinitionProvider. Subclasses
	 * that can be represented as a DefinitionProvider override this.
	 * 
	 * @return The PersistentDefinition represented as a DefinitionProvider.
	 * @throws ADKException always here, since this is not a DefinitionProvider.
	 */
	public DefinitionProvider toDefinitionProvider() throws ADKException {
		throw new ADKException("PersistentDefinition at " + getDefinitionPath() + " is not a DefinitionProvider");
	}

	@Override
	public void setComponent(Component pComponent) throws ADKException {
		// The listener hears of a change only after the superclass applied it without throwing.
		super.setComponent(pComponent);
		if (persistenceListener != null) {
			persistenceListener.persistentDefinitionChanged(this, new ComponentTransaction(pComponent.getComponentType()));
		}
	}

	@Override
	public void applyChanges(Collection<ChangeComponentAction> pActions) throws ADKException {
		super.applyChanges(pActions);
		if (persistenceListener != null) {
			persistenceListener.persistentDefinitionChanged(this, new ComponentTransaction(pActions));
		}
	}

	@Override
	public void removeComponent(ComponentType pComponentType) throws ADKException {
		super.removeComponent(pComponentType);
		if (persistenceListener != null) {
			persistenceListener.persistentDefinitionChanged(this, new ComponentTransaction(pComponentType));
		}
	}

	/**
	 * This does nothing here. Child objects which have dependencies are expected
	 * to declare them here.
	 * 
	 * @param cfgStore
	 * @throws ADKException
	 */
	public void resolveDependencies(ConfigurationStore cfgStore) throws ADKException {
	}

	@Override
	public boolean isRemote() {
		return false;
	}

	/**
	 * @param pComponent
	 * @return true if set, false otherwise
	 * @throws ADKException
	 */
	public boolean setComponentIfDifferent(Component pComponent) throws ADKException {
		assert pComponent != null : "component is a required parameter";
		if (isComponentDifferent(pComponent)) {
			setComponentWithoutPropagating(pComponent);
			return true;
		}
		return false;
	}

	public boolean isComponentDifferent(Component pComponent) {
		assert pComponent != null : "component is a required parameter";
		// Different if the content has changed, or if an existing component would be removed.
		final Component existingComponent = getComponent(pComponent.getComponentType());
		// Not different when the content is the same, or when there is no existing component and
		// the new one is empty.
		if (((existingComponent != null) && existingComponent.isContentSame(pComponent))
				|| ((existingComponent == null) && pComponent.isEmpty())) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Checks this definition first, then each one returned by findDefinitionHigherinHierarchy;
	 * returns null if none has the component.
	 */
	public <T extends Component> T findComponentInHeirarchy(ComponentType type) {

		T component = null;
		PersistentDefinition definitionToExamine = this;
		while (definitionToExamine != null) {
			component = definitionToExamine.getComponent(type);
			if (component != null) {
				break;
			}
			definitionToExamine = definitionToExamine.findDefinitionHigherinHierarchy();
		}
		return component;

	}

	/**
	 * Same as findComponentInHeirarchy, but starts above this definition.
	 */
	public <T extends Component> T findComponentHigherInHierarchy(ComponentType type) {

		PersistentDefinition definitionToExamine = findDefinitionHigherinHierarchy();
		T component = null;
		while (definitionToExamine != null) {
			component = definitionToExamine.getComponent(type);
			if (component != null) {
				break;
			}
			definitionToExamine = definitionToExamine.findDefinitionHigherinHierarchy();
		}
		return component;

	}

}
