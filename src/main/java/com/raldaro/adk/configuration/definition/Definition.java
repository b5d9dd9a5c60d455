package com.raldaro.adk.configuration.definition;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.ADKRuntimeException;
import com.raldaro.adk.configuration.component.ChangeComponentAction;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.RemoveComponentAction;
import com.raldaro.adk.configuration.component.SetComponentAction;
import com.raldaro.adk.runtime.service.concurrency.LockToken;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.locks.ReentrantLock;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

/**
 * Base of the XML-serialized definition tree. It holds at most one component per ComponentType in
 * a sorted concurrent map. Changes are staged against a pre-update snapshot and applied by
 * updateComponents.
 */
@Root
public abstract class Definition {
    /** The logger for this component */
    private static final Log log = new Log(Definition.class);

    /** Timeout for components lock */
    public static final long LOCK_TIMEOUT = 60000;
    /** Error message when commit is not called by simple framework */
    public static final String COMMIT_ERROR_MESSAGE =
            "commit method may only be called by simple framework";

    /** A task to be run while the definition components are locked */
    public interface DefinitionTask {
        /**
         * A task to be performed with the updated definition, and with definition components locked
         * @throws ADKException on an error performing the task
         */
        void doTask() throws ADKException;
    }

    /** The type of this Definition. */
    @Attribute
    private DefinitionType definitionType;
    /** The name of this Definition. */
    @Attribute(required = false)
    private String name;
    /** The optional display name of this Definition; if null, use getName() instead. */
    @Attribute(required = false)
    private String displayName;
    /** The path to this Definition. */
    @Element
    private DefinitionPath definitionPath;
    /**
     * A map of components.
     */
    @ElementMap(keyType = ComponentType.class, valueType = Component.class)
    private ConcurrentSkipListMap<ComponentType, Component> components =
            new ConcurrentSkipListMap<ComponentType, Component>();

    /**
     * The components as they were before the current update began. This is used as an
     * intermediate cache while the update is in progress, so is not serialized to XML
     */
    private Map<ComponentType, Component> componentsBeforeUpdate = null;

    /**
     * A token to provide locking control over the components list and the componentsBeforeUpdate
     * list
     */
    private final LockToken componentsLock = new LockToken(new ReentrantLock());

    /**
     * Constructs the Definition superclass with the given information.
     * @param parentPath The path supplying the context for this definition.  If this is an Agent, this
     * should be null; otherwise, a reference to its parent.
     * @param type The specific type of the Definition subclass
     * @param name The name of the Definition; may be null if this is an AgentDefinition.
     */
    protected Definition(DefinitionPath parentPath, DefinitionType type, String name) {
        // An agent needs only a type. Every other type needs both a name and a parent path.
        assert type != null : "type is a required parameter";
        assert type == DefinitionType.AGENT || name != null : "name is a required parameter for type "
                + type;
        assert type == DefinitionType.AGENT || parentPath != null : "parentPath is a required parameter for path "
                + type + "=" + name;
        // An agent never keeps a name, even if one is passed. The path below is still built from
        // the given name.
        if (type == DefinitionType.AGENT) {
            this.name = null;
        } else {
            this.name = name;
        }
        this.definitionType = type;
        this.definitionPath = new DefinitionPath(parentPath, type, name);

        if (log.isTrace()) {
            log.trace("Definition(" + parentPath + ", " + type + ", " + name + ")");
        }
    }

    /**
     * Constructs the Definition superclass with the given information.
     * @param path The definition path for this Definition. This shall point to this Definition, not
     * to the parent of this definition.
     */
    protected Definition(DefinitionPath path) {
        assert path != null : "path is a required parameter";

        this.name = path.getDefinitionName();
        this.definitionType = path.getDefinitionType();
        this.definitionPath = path;

        if (log.isTrace()) {
            log.trace("Definition(" + path + ")");
        }
    }

    /**
     * Empty Constructor
     */
    public Definition() {
    }

    /** Copy Constructor */
    public Definition(Definition other) {
        this.name = other.name;
        this.displayName = other.displayName;
        this.definitionType = other.definitionType;
        this.definitionPath = new DefinitionPath(other.definitionPath);
        // putAll copies references, so both definitions share the same Component instances, and
        // their owner stays as it was. The snapshot and lock are not copied; the copy starts with
        // a null baseline and its own lock.
        this.components.putAll(other.components);
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return The display name of this definition; this is the optional display name if the
     * optional display name is not null or empty,
     * otherwise the name
     */
    public String getDisplayName() {
        // An empty display name counts as unset and falls back to name, which is null for an
        // agent.
        return Strings.isNullOrEmpty(displayName) ? name : displayName;
    }

    /**
     * @param displayName The optional display name of this definition, if different from the actual definition name
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * @return the definitionType, which represents the place in the overall definition data in which
     *   this definition resides.
     */
    public DefinitionType getDefinitionType() {
        return definitionType;
    }

    /** @return the definitionPath */
    public DefinitionPath getDefinitionPath() {
        return definitionPath;
    }

    /** @return the list of components contained herein. */
    public Collection<Component> getComponents() {
        // Read-only view backed by the live map, so it reflects later sets and removes and is not
        // a snapshot.
        return Collections.unmodifiableCollection(components.values());
    }

    /**
     * @return all the components that were in use before ChangeComponentActions began to be performed
     */
    private Map<ComponentType, Component> getComponentsBeforeUpdate() {
        // Lazily copies the live map on first use after a clear, so the baseline is the state
        // before the first set or remove of the current update cycle. It stays until
        // updateComponents or clearComponentsBeforeUpdate resets it to null.
        if (componentsBeforeUpdate == null) {
            componentsBeforeUpdate = new HashMap<ComponentType, Component>();
            componentsBeforeUpdate.putAll(components);
        }
        return componentsBeforeUpdate;
    }

    /**
     * @return the changed components for this definition
     */
    public Collection<ChangeComponentAction> getChangeComponentActions() {
        boolean locked = false;
        try {
            List<ChangeComponentAction> changes = new ArrayList<ChangeComponentAction>();
            componentsLock.tryLock(LOCK_TIMEOUT);
            locked = true;
            // Diff of the live map against the snapshot, with all sets before all removes. For
            // example, with snapshot {A:a1, B:b1} and live {A:a2, C:c1}: Set A if a2's content
            // differs from a1, Set C, then Remove B. If nothing changed since the last update, the
            // snapshot created here equals the map, so the result is empty. The snapshot is also
            // left in place afterwards.
            Collection<Component> componentCollection = components.values();
            for (Component component : componentCollection) {
                Component beforeUpdateComponent =
                        getComponentsBeforeUpdate().get(component.getComponentType());
                if (beforeUpdateComponent == null || !component.isContentSame(beforeUpdateComponent)) {
                    changes.add(new SetComponentAction(component));
                }
            }
            for (ComponentType componentType : getComponentsBeforeUpdate().keySet()) {
                if (!components.keySet().contains(componentType)) {
                    changes.add(new RemoveComponentAction(componentType));
                }
            }
            return changes;
        } catch (ADKException exception) {
            log.error("Failed to lock components in getComponentType for " + this, exception);
        } finally {
            if (locked) {
                componentsLock.unlock();
            }
        }
        // Reached only when the catch ran, so a lock failure looks to the caller like an empty
        // change list.
        return Collections.emptyList();
    }

    /**
     * Applies the changes made to the components since the last update.
     */
    public void updateComponents() throws ADKException {
        if (log.isDebug()) {
            log.debug(this + ".updateComponents()");
        }
        boolean locked = false;
        try {
            // The nested calls below lock componentsLock again while this method already holds it,
            // so they rely on the token's ReentrantLock letting the same thread lock more than
            // once.
            componentsLock.tryLock(LOCK_TIMEOUT);
            locked = true;
            Collection<ChangeComponentAction> changes = getChangeComponentActions();
            if (log.isDebug()) {
                log.debug("Changed components: " + changes);
            }
            if (changes.size() > 0) {
                applyChanges(changes);
            }
            // Resets the baseline so the next set or remove starts a new snapshot from the
            // components as they are now.
            this.componentsBeforeUpdate = null; // clear list after components have been used
        } catch (ADKException exception) {
            if (locked) {
                throw exception;
            }
            log.error("Failed to lock components in updateComponents for " + this, exception);
        } finally {
            if (locked) {
                componentsLock.unlock();
            }
        }
    }

    /**
     * @param changes the set of changes that will be applied to this definition
     * @throws ADKException on an error applying the changes
     */
    public void applyChanges(Collection<ChangeComponentAction> changes) throws ADKException {
        boolean locked = false;
        try {
            componentsLock.tryLock(LOCK_TIMEOUT);
            locked = true;
            for (ChangeComponentAction changeComponentAction : changes) {
                changeComponentAction.updateDefinition(this);
            }
        } catch (ADKException exception) {
            if (locked) {
                throw exception;
            }
            log.error("Failed to lock components in applyChanges for " + this, exception);
        } finally {
            if (locked) {
                componentsLock.unlock();
            }
        }
    }

    /**
     * Updates or adds the given component to the list of content in this definition.
     * @throws ADKException for an invalid component type set on the wrong place within the tree
     */
    public void setComponent(Component component) throws ADKException {
        setComponentWithoutPropagating(component);
    }

    /**
     * Updates or adds the given component to the list of content in this definition. This version
     * does not cause propagation to children or persistent storage. To propagate, use
     * {@link #updateComponents()}
     * @param component the component to set into a component list for this definition
     * @throws ADKException If the component is not a valid type to be stored here.
     */
    public void setComponentWithoutPropagating(Component component) throws ADKException {
        if (log.isDebug()) {
            log.debug(this + ".setComponentWithoutPropagating(" + component + ")");
        }
        assert component != null : "component is a required parameter";
        assert definitionType != null : "cannot set a component; definitionType must be non-null first";

        // Type check runs before locking. A disallowed type throws ADKException and the map stays
        // untouched.
        if (!definitionType.isAllowedComponentType(component.getComponentType())) {
            throw new ADKException(this + " cannot contain a component of type "
                    + component.getComponentType());
        }
        boolean locked = false;
        try {
            componentsLock.tryLock(LOCK_TIMEOUT);
            locked = true;
            // Takes the pre-change snapshot before the map is touched. Without it, the first set
            // since the last update would land in the baseline, and getChangeComponentActions
            // would report no change for it.
            getComponentsBeforeUpdate();
            Component componentBeingUpdated = components.get(component.getComponentType());

            // Skip set if already set
            if (componentBeingUpdated == component) {
                component.setOwner(this);
                return;
            }
            components.put(component.getComponentType(), component);
            // The replaced component is detached only after the new one is in the map. At most one
            // component per type has this definition as owner.
            if (componentBeingUpdated != null) {
                componentBeingUpdated.setOwner(null);
            }
            component.setOwner(this);
        } catch (ADKException exception) {
            log.error("Failed to lock components in setComponentWithoutPropagating for " + this,
                    exception);
        } finally {
            if (locked) {
                componentsLock.unlock();
            }
        }
    }

    /** Removes a component from this definition. */
    public void removeComponent(ComponentType type) throws ADKException {
        removeComponentWithoutPropagating(type);
    }

    /**
     * Removes the component from that definition with no propagation to children or storage.
     * @param type the type of component to remove
     */
    public void removeComponentWithoutPropagating(ComponentType type) {
        if (log.isDebug()) {
            log.debug(this + ".removeComponentWithoutPropagating(" + type + ")");
        }
        assert type != null : "type is a required parameter";

        boolean locked = false;
        try {
            componentsLock.tryLock(LOCK_TIMEOUT);
            locked = true;
            // Snapshot first for the same reason as in setComponentWithoutPropagating; otherwise
            // the removed type would be missing from the baseline and no RemoveComponentAction
            // would be produced.
            getComponentsBeforeUpdate();
            Component removedComponent = components.remove(type);
            if (removedComponent != null) {
                removedComponent.setOwner(null);
            }
        } catch (ADKException exception) {
            log.error("Failed to lock components in removeComponentWithoutPropagating for " + this,
                    exception);
        } finally {
            if (locked) {
                componentsLock.unlock();
            }
        }
    }

    /**
     * Clear components before update list
     */
    protected void clearComponentsBeforeUpdate() {
        if (log.isDebug()) {
            log.debug(this + ".clearComponentsBeforeUpdate()");
        }
        boolean locked = false;
        try {
            componentsLock.tryLock(LOCK_TIMEOUT);
            locked = true;
            this.componentsBeforeUpdate = null;
        } catch (ADKException exception) {
            log.error("Failed to lock components in clearComponentsBeforeUpdate for " + this,
                    exception);
        } finally {
            if (locked) {
                componentsLock.unlock();
            }
        }
    }

    /**
     * Runs the given task with the definition components locked
     * @param definitionTask the task to perform
     * @throws ADKException on an error running the task
     */
    public void runWithComponentsLocked(DefinitionTask definitionTask) throws ADKException {
        if (log.isDebug()) {
            log.debug(this + ".runWithComponentsLocked(" + definitionTask + ")");
        }
        assert definitionTask != null : "definitionTask is a required parameter";
        boolean locked = false;
        try {
            componentsLock.tryLock(LOCK_TIMEOUT);
            locked = true;
            // Unlike the other locked methods, an ADKException from tryLock or from the task
            // propagates to the caller instead of being logged.
            definitionTask.doTask();
        } finally {
            if (locked) {
                componentsLock.unlock();
            }
        }
    }

    /** Returns the component of the given type from the component list, if any. */
    @SuppressWarnings("unchecked")
    public <T extends Component> T getComponent(ComponentType type) {
        assert type != null : "type is a required parameter";
        // An agent may be asked for any component type. Other definitions may only be asked for
        // types their DefinitionType allows.
        assert getDefinitionType() == DefinitionType.AGENT
                || getDefinitionType().isAllowedComponentType(type) : "Type " + type
                + " is not available in " + this;

        T component = (T) components.get(type);
        // The unchecked cast is not checked at runtime here. This assertion catches a stored
        // component whose class does not match the type's implementing class.
        assert component == null
                || type.getImplementingClass().isAssignableFrom(component.getClass()) : "Wrong component type; The return value from getComponent("
                + type
                + ") must be assignable to type "
                + type.getImplementingClass()
                + " but is "
                + component.getClass();
        return component;
    }

    /** Indicates whether this definition has a component of the given type. */
    public boolean hasComponent(ComponentType type) {
        assert type != null : "type is a required parameter";

        Component component = components.get(type);
        return component != null;
    }

    /** Returns whether or not this site may contain a component of the given type. */
    public boolean isAllowedType(final ComponentType type) {
        return definitionType.isAllowedComponentType(type);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + definitionPath + ")";
    }

    /**
     * Completes initialization of this definition once the simple framework is finished setting the
     * fields on this component. Sets this as the owner of each of its components. This is called by
     * the Simple Framework by means of a Commit attribute.
     */
    @Commit
    public void commit() {
        try {
            for (Component definitionComponent : components.values()) {
                // Each component is already mapped under its own type, so this goes through the
                // same-instance branch and sets the owner. As a side effect it creates a snapshot
                // equal to the deserialized contents. A checked failure becomes an
                // ADKRuntimeException, because a @Commit method here declares no checked
                // exception.
                setComponent(definitionComponent);
            }
        } catch (ADKException exception) {
            throw new ADKRuntimeException(exception);
        }
    }

    /**
     * Compares the content for this definition object with another of its type.
     * Compares to see if two of the same type of definition are the same, providing that the type, path,
     * name and component contents are the same.  This is not the same thing as being the same object; just
     * the contents.
     *
     * Subclasses of Definition should override this as required.
     *
     * @param object The other definition to compare to, which must be of the same type as the definition containing
     *               this method
     *
     * @return True if the definitions appear to be the same; false otherwise.
     */
    public boolean deepEquals(Object object) {
        if (log.isDebug()) {
            log.debug(this + ".deepEquals(" + object + ")");
        }
        if (object == null) {
            return false;
        }
        if (object == this) {
            return true;
        }
        // Exact class match is required, so a subclass instance never deep-equals its superclass.
        if (!getClass().equals(object.getClass())) {
            return false;
        }

        Definition other = (Definition) object;
        if (definitionType != other.definitionType) {
            return false;
        }
        if (!definitionPath.equals(other.definitionPath)) {
            return false;
        }
        // Do not compare names for AgentDefinition, because there is no name property for
        // AgentDefinition
        if (definitionType != DefinitionType.AGENT) {
            if (!Strings.isSame(name, other.name, false)) {
                return false;
            }
        }
        // Works on copies of both maps. Every component here must have a content-equal component
        // of the same type in the other definition.
        Map<ComponentType, Component> thisComponentsCopy = new HashMap<ComponentType, Component>(components);
        Map<ComponentType, Component> otherComponentsCopy = new HashMap<ComponentType, Component>(other.components);
        if (thisComponentsCopy.size() != otherComponentsCopy.size()) {
            return false;
        }
        for (Iterator<Map.Entry<ComponentType, Component>> iter = thisComponentsCopy.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<ComponentType, Component> thisMapping = iter.next();
            Component otherComponent = otherComponentsCopy.get(thisMapping.getKey());
            if ((otherComponent == null) || (!thisMapping.getValue().isContentSame(otherComponent))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Verifies that the correct list of components for this definition is available.  
     * An incorrect list of components would be a missing mandatory component
     * 
     * @return true if the component list is correct and false otherwise.
     */
    public boolean isComponentListCorrect() {
        
        // With no definition type there is no list of mandatory types to check, so the list counts
        // as correct.
        if ( getDefinitionType() == null ) {
            return true;
        }

        // Make sure all the mandatory components are present.
        for ( ComponentType componentType : getDefinitionType().getComponentTypes() ) {
            
            // Types obtainable from the parent are skipped, because their absence here is allowed.
            // Only mandatory, non-inherited types must be present.
            if(!componentType.isObtainableFromParent() && componentType.isMandatory()) {
                // If a mandatory component is not present then return false.
                if ( getComponent(componentType) == null ) {
                    if ( log.isDebug() ) {
                        log.debug(this + " missing component of type " + componentType);
                    }
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Removes all the components whose type is obtainable from the parent definition.
     */
    protected void removeAllComponentsObtainableFromParent() {
        // Removes through the snapshot-taking path, so the removals appear as
        // RemoveComponentActions at the next updateComponents.
        for ( ComponentType componentType : getDefinitionType().getComponentTypes() ) {
            if ( componentType.isObtainableFromParent() ) {
                this.removeComponentWithoutPropagating(componentType);
            }
        }
    }
    
    /**
     * Returns true if all the components for this definition are removable, and false otherwise.
     * Subclasses should override as required to validate removability.
     */
    public boolean isRemovable() {
        // A definition is removable only if every one of its components is removable. With no
        // components it is removable.
        for( Component component : components.values() ) {
            if ( component.isRemovable() == false ) 
                return false;
        }
        return true;
    }
    
    /**
     * For testing only, returns a test accessor. DO NOT USE OUTSIDE OF TEST CASES.
     * @return a test accessor for this definition
     */
    public DefinitionTestAccessor getTestAccessor(){
        return this.new DefinitionTestAccessor();
    }

    /** Nested test class to access private details of Definition, separating anything that is not
     * needed in normal operations.
     */
    public class DefinitionTestAccessor {

        /**
         * Get list of components in this definition. This provides a simple way to retrieve a list
         * without requiring the caller to know anything about ComponentTypes.
         *
         * @return a list of components in this definition.
         */
        public Collection<Component> getComponentsList() {
            // Copies the values, so the returned list does not change with later updates.
            return new ArrayList<Component>(components.values());
        }

        public void setDefinitionType(DefinitionType type){
            definitionType = type;
        }

        public final Collection<ChangeComponentAction> getChangeComponentActions(){
            return Definition.this.getChangeComponentActions();
        }

        public void setName(String pName){
            name = pName;
        }
        
        public void setComponent(Component component){
            // Writes straight into the map: no lock, no allowed-type check, no owner, and no
            // snapshot. The change therefore never shows up in getChangeComponentActions.
            components.put(component.getComponentType(), component);
        }
        
    }
}
