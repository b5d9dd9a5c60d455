package com.raldaro.adk.runtime;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentTransaction;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.definition.DefinitionPath;

import java.util.HashMap;
import java.util.Map;

/**
 * Conceptually any item which takes Configuration changes that originate in a DefinitionProvider requires implementation of a RuntimeObject class.
 * <p/>
 * <p>Each RuntimeObject class has a single RuntimeDefinition class which is used to manage updates to Configuration objects at runtime.
 * A RuntimeDefinition retains a reference to a provider and can identify updated Components.</p>
 * <p/>
 * <p>In Java terms, a RuntimeObject is a class that is responsible for acting on changes in Configuration objects at runtime whereas
 * a RuntimeDefinition is a class that is responsible for being notified of those changes and making them available to a RuntimeObject class.
 */
public abstract class RuntimeObject
{

    private RuntimeDefinition runtimeDefinition;
    private DefinitionPath definitionPath;

    /**
     * Constructor should only be called by sub classes.
     *
     * @param runtimeDefinition The runtimeDefinition relevant to this object
     */
    protected RuntimeObject(RuntimeDefinition runtimeDefinition)
    {
        // The assignment runs before the assertion. With assertions disabled, a null definition
        // fails on the next line with NullPointerException.
        this.runtimeDefinition = runtimeDefinition;
        assert runtimeDefinition != null :"runtimeDefinition cannot be null.";
        this.definitionPath = runtimeDefinition.getDefinitionPath();
        // The back-link gives updateComponentsFromProviderAndApply its target. The definition
        // holds this reference before any subclass constructor has run.
        runtimeDefinition.setRuntimeObject(this);
    }

    /**
     * Returns this RuntimeObject's RuntimeDefinition.
     *
     * @return The RuntimeDefinition that this RuntimeObject represents.
     */
    public <T extends RuntimeDefinition> T getRuntimeDefinition()
    {
        // Unchecked cast chosen by the caller's target type; a wrong type surfaces as
        // ClassCastException at the call site.
        return (T)runtimeDefinition;
    }


    /**
     * Used to update the in-memory definition object.
     * <p/>
     * This default implementation will set the types on the underlying runtime definition and apply the updated components.
     * <p/>
     * This method may be overridden to make sanity checks as to whether certain parameters can actually be
     * changed, whilst still calling this implementation to copy the actual definition into memory.
     *
     * @param componentTransaction the relevant types in a data object
     * @throws ADKException if an error occurs during the update process.
     */
    public void propagateComponentChanges(ComponentTransaction componentTransaction) throws ADKException
    {
        assert runtimeDefinition != null :"runtime objects must have a runtime definition for dynamic configuration updates";
        // Queues the transaction's types and triggers refresh plus applyConfiguration on this
        // object; overriders must call this to copy the definition.
        runtimeDefinition.updateTypes(componentTransaction);
    }

    /**
     * <b>MUST BE OVERRIDDEN</b> This method will be called when there are Components to apply to the RuntimeObject.
     * <p/>
     * Once all of the updated Components have been applied, the RuntimeObject should do any necessary work to insure all of the potential Configuration
     * changes are put into action for the RuntimeObject. For example, if the RuntimeDefinition passes an updated Component that is specifically about
     * PropertiesComponent changes and a RuntimeObject cares about property changes, the method should do any work necessary to perform updated
     * properties.
     * <p/>
     * <p>Typically, this method is invoked when a {@link ComponentTransaction} is handled from a DefinitionProvider
     *
     * @param componentMap The components to apply to the RuntimeObject.
     * @throws ADKException thrown when an exception happens during the handling of the components
     */
    public abstract void applyConfiguration(Map<ComponentType, Component> componentMap) throws ADKException;


    /**
     * Invokes the applyConfiguration method with a map with only 1 component.
     *
     * @param component The component to apply.
     * @throws ADKException Thrown when an exception happens during the handling of the components
     */
    public final void applyConfiguration(Component component) throws ADKException
    {
        Map<ComponentType, Component> componentMap = new HashMap<ComponentType, Component>(1);
        // Keyed by the component's own type, so the map holds exactly one entry.
        componentMap.put(component.getComponentType(), component);
        this.applyConfiguration(componentMap);
    }

    /**
     * This returns the DefinitionPath for this RuntimeObject.
     *
     * @return The DefinitionPath that identifies this RuntimeObject.
     */
    public DefinitionPath getDefinitionPath()
    {
        return this.definitionPath;
    }

    /**
     * This can be used to tell the object's underlying RuntimeDefinition that Components in the transaction have been updated
     */
    public void updateRuntimeDefinition(ComponentTransaction componentTransaction) throws ADKException
    {
        getRuntimeDefinition().updateTypes(componentTransaction);
    }

    public RuntimeObjectTestAccessor getTestAccessorForRuntimeObject()
    {
        return new RuntimeObjectTestAccessor();
    }

    /**
     * Lets tests put a component directly into the definition without going through the provider.
     */
    public class RuntimeObjectTestAccessor
    {
        public void setComponent(Component component) throws ADKException
        {
            getRuntimeDefinition().setComponent(component);
        }
    }


    @Override
    public String toString()
    {
        return this.getClass().getSimpleName() +
                "[" + getDefinitionPath() + "]";
    }
}
