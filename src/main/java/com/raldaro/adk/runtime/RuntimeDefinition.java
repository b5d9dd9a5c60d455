package com.raldaro.adk.runtime;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentTransaction;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.util.BooleanUtils;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import test.quest.fixtures.UnitTestUtilities;

/**
 * RuntimeDefinition represents a Definition at runtime. It retains references to the DefinitionProvider that informed it, the RuntimeObject that represents
 * it, and a set of ComponentTypes that potentially require updating at runtime.
 */
public abstract class RuntimeDefinition extends Definition
{
    private static final Log log = new Log(RuntimeDefinition.class.getName());

    private DefinitionProvider definitionProvider;
    /**
     * Types whose components must be fetched again from the provider. setTypeRequiringUpdate adds
     * to it, and updateComponentsFromProvider empties it only after every queued type has been
     * handled.
     */
    private final Set<ComponentType> componentTypesRequiringUpdate = new HashSet<ComponentType>();
    private RuntimeObject runtimeObject;
    /**
     * Null means no component has been refreshed since the last apply. It is created lazily during
     * a refresh and set back to null after each apply, so each applyConfiguration call sees only
     * that round's changes.
     */
    private Map<ComponentType, Component> componentsUpdated = null;

    /**
     * Creates an instance of RuntimeDefinition for an existing definition.
     *
     * @param definitionProvider The provider which stores the definition
     * @param definitionPath     The path of the definition
     * @throws ADKException Thrown if any problems are encountered creating the definition.
     */
    public RuntimeDefinition(DefinitionProvider definitionProvider, DefinitionPath definitionPath) throws ADKException
    {
        super(definitionPath);

        assert definitionProvider != null :"provider is a required parameter";
        this.definitionProvider = definitionProvider;

        // The lookup may return null. Outside unit tests the assertion below then fails when
        // assertions are enabled; otherwise construction goes on without a display name.
        PersistentDefinition persistentDefinition =
                definitionProvider.findDefinitionInHierarchy(definitionPath);
        if (persistentDefinition == null)
        {
            assert (UnitTestUtilities.isUnitTest()) : "Persistent definition must exist in provider";
        }
        else
        {
            setDisplayName(persistentDefinition.getDisplayName());
        }
        // Queues every component type of this definition type, so construction loads the complete
        // component set from the provider.
        componentTypesRequiringUpdate.addAll(definitionPath.getDefinitionType().getComponentTypes());
        updateComponentsFromProvider();
        // The record made by the initial load is dropped because no RuntimeObject is attached yet.
        // If it were kept, the first apply would also pass these components again.
        componentsUpdated = null;

        if (log.isDebug())
        {
            log.debug("RuntimeDefinition(" + definitionPath+ ", " + componentTypesRequiringUpdate + ")");
        }

    }

   

    /**
     * Initialise a runtime definition with its persistent definition. No other property will be explicitly set.
     *
     * @param definition the persistent definition for this runtime definition.
     */
    public RuntimeDefinition(PersistentDefinition definition)
    {
        super(definition);
        // No provider is set and no types are queued. Refreshes return at once until
        // setDefinitionProvider is called.
        this.definitionProvider = null;
    }


    /**
     * Marks the component type as requiring an update from the definition provider.
     */
    void setTypeRequiringUpdate(ComponentType cType)
    {
        componentTypesRequiringUpdate.add(cType);
    }

    /**
     * Sets a reference to the RuntimeObject that uses this RuntimeDefinition.
     *
     * @param pRuntimeObject The RuntimeObject that uses this definition.
     */
    public void setRuntimeObject(RuntimeObject pRuntimeObject)
    {
        this.runtimeObject = pRuntimeObject;
    }

    /**
     * This returns the {@link DefinitionProvider} that provides the Definitions to the RuntimeObject.
     *
     * @return The DefinitionProvider that provides the definitions to a RuntimeObject.
     */
    public DefinitionProvider getDefinitionProvider()
    {
        return definitionProvider;
    }




    /**
     * Sets the provider of definitions for the RuntimeObject.
     *
     * @param provider the provider of definitions for the RuntimeObject.
     */
    public void setDefinitionProvider(DefinitionProvider provider)
    {
        assert provider != null :"provider is a required parameter";
        this.definitionProvider = provider;
    }

    /**
     * Queues every type in the transaction, then refreshes and applies them. A RuntimeObject must
     * already be attached, as updateComponentsFromProviderAndApply asserts.
     */
    public void updateTypes(ComponentTransaction pTypeTransaction) throws ADKException
    {
        for (ComponentType componentType : pTypeTransaction)
        {
            setTypeRequiringUpdate(componentType);
        }
        updateComponentsFromProviderAndApply();
    }

    /**
     * Update components with latest data from provider. After invocation, componentTypesRequiringUpdate will be empty as all of the relevant components
     * will be updated. However, part of this method will also update the componentsUpdated map. This map is required by the
     * {@link RuntimeObject#applyConfiguration(java.util.Map)} method which is invoked by the {@link #updateComponentsFromProviderAndApply()}
     * method which calls this method.
     * <p/>
     * A caller should always insure that the componentsUpdated map is null before calling this method. After the method has completed, the caller may need
     * to invoke applyConfiguration if the definition is part of a RuntimeObject tree, see {@link #updateComponentsFromProviderAndApply()}.
     *
     * @throws ADKException the definitionProvider returns a null component of the specified type but the compoenent type is listed as mandatory.
     */
    private void updateComponentsFromProvider() throws ADKException
    {
        // Without a provider nothing is fetched and queued types stay queued.
        if (definitionProvider == null)
        {
            return;
        }
        for (ComponentType componentType : componentTypesRequiringUpdate)
        {
            Component component = definitionProvider.findDefinitionComponent(getDefinitionPath(), componentType);
            if (component == null)
            {
                // A missing mandatory component stops the loop with an exception. Types handled
                // before it remain updated and recorded, and the queue is not cleared, so the next
                // refresh fetches all queued types again.
                if (componentType.isMandatory())
                {
                    throw new ADKException("Provider has no component for " + this + ":" +
                            componentType.getClass().getSimpleName() + "." + componentType.toString());
                }
                // An optional component that is absent is removed locally and recorded with a null
                // value, so the RuntimeObject learns that it went away.
                removeComponent(componentType);
            }
            else
            {
                setComponent(component);
            }
            if (componentsUpdated == null)
            {
                componentsUpdated = new HashMap<ComponentType, Component>();
            }
            componentsUpdated.put(componentType, component);
        }
        // Reached only when every queued type was fetched without error.
        componentTypesRequiringUpdate.clear();
    }


    /**
     * <p>For each Component type requiring an update, the DefinitionProvider is asked for the Component matching the same Component type. The current
     * Component is then updated and the corresponding RuntimeObject is invoked to apply the updated Components.</p>
     */
    public void updateComponentsFromProviderAndApply() throws ADKException
    {
        // Applying needs a target; setRuntimeObject is called by the RuntimeObject constructor.
        assert runtimeObject != null :"runtimeObject must not be null";
        updateComponentsFromProvider();

        // Still null when nothing was queued, so an empty change set is never applied.
        if (componentsUpdated != null)
        {
            runtimeObject.applyConfiguration(Collections.unmodifiableMap(componentsUpdated));
        }
        // The record is reset so the next refresh starts empty, as updateComponentsFromProvider
        // requires.
        componentsUpdated = null;
    }

    /**
     * Gets the definition types of  the components associated with this definition type
     *
     * @return Valid ComponentTypes for this DefinitionType
     */
    public final Set<ComponentType> getDefinitionComponentTypes()
    {
        return getDefinitionType().getComponentTypes();
    }

    /**
     * Refreshes every component type without applying. The record is left filled, so the next
     * updateComponentsFromProviderAndApply also passes these components.
     */
    public void updateAllComponentsFromProvider() throws ADKException
    {
        Set<ComponentType> compTypes = getDefinitionComponentTypes();

        for (ComponentType type : compTypes)
        {
            RuntimeDefinition.this.setTypeRequiringUpdate(type);
        }

        RuntimeDefinition.this.updateComponentsFromProvider();

    }

    public RuntimeDefinitionTestAccessor getTestAccessorForRuntimeDefinition()
    {
        return new RuntimeDefinitionTestAccessor();
    }

    /**
     * Gives tests access to the private refresh state. getTypesRequiringUpdate returns the live
     * set, so changes made through it affect the next refresh.
     */
    public final class RuntimeDefinitionTestAccessor
    {
        
        public void updateFromDefinition() throws ADKException
        {
            RuntimeDefinition.this.updateComponentsFromProvider();
        }

        public Set<ComponentType> getTypesRequiringUpdate()
        {
            return componentTypesRequiringUpdate;
        }

        public void setTypeRequiringUpdate(ComponentType componentType)
        {
            RuntimeDefinition.this.setTypeRequiringUpdate(componentType);
        }

        public void setDefinitionProvider(DefinitionProvider pDefinitionProvider)
        {
            RuntimeDefinition.this.setDefinitionProvider(pDefinitionProvider);
        }
    }
    /**
     * <b>NOT THREAD SAFE</b> get a string property by name
     *
     * @param propName the name of the property
     * @return the String value of the property from its name or null if not found
     */
    public String getStringPropertyValue(String propName)
    {
        // The PROPERTIES component is cast to PropertiesComponent; any other class there fails
        // with ClassCastException.
        PropertiesComponent pc = (PropertiesComponent)getComponent(ComponentType.PROPERTIES);
        if (pc == null)
        {
            if (log.isDebug())
            {
                log.debug("Failed to find properties component for property [" + propName + "]");
            }
            return null;
        }
        Property prop = pc.getProperty(propName);
        if (prop == null)
        {
            if (log.isDebug())
            {
                log.debug("Failed to find property [" + propName + "]");
            }
            return null;
        }
        return prop.getValue();
    }

    /**
     * <b>NOT THREAD SAFE</b> get the encrypted value of a string property by name
     *
     * @param propName the name of the property
     * @return the encrypted String value of the property from its name or null if not found
     */
    public String getEncryptedStringPropertyValue(String propName)
    {
        PropertiesComponent pc = (PropertiesComponent)getComponent(ComponentType.PROPERTIES);
        if (pc == null)
        {
            if (log.isDebug())
            {
                log.debug("Failed to find properties component for property [" + propName + "]");
            }
            return null;
        }
        Property prop = pc.getProperty(propName);
        if (prop == null)
        {
            if (log.isDebug())
            {
                log.debug("Failed to find property [" + propName + "]");
            }
            return null;
        }
        return prop.getEncryptedValue();
    }

    /**
     * <b>NOT THREAD SAFE</b> get a string property by name
     *
     * @param propName the name of the property
     * @param defaultValue the default value to use if the property does not exist or is empty
     * @return the String value of the property from its name or defaultValue if not found
     */
    public String getStringPropertyValue(String propName, String defaultValue)
    {
        // An empty value also yields defaultValue, while the one-argument form returns ""
        // unchanged.
        String res = getStringPropertyValue(propName);
        if (Strings.isNullOrEmpty(res))
        {
            return defaultValue;
        }
        return res;
    }

    /**
     * Retrieves the value of the specified property as an integer value.<br/><br/><b>NOT THREAD SAFE</b>
     *
     * @param propName The name of the property
     * @param pDefault The default value to be used if the property cannot be found
     * @return The value of the property as an integer value, or the default value if the property cannot be found or its value cannot be parsed into an
     *         integer value.
     */
    public int getIntPropertyValue(String propName, int pDefault)
    {
        PropertiesComponent pc = (PropertiesComponent)getComponent(ComponentType.PROPERTIES);
        if (pc == null)
        {
            if (log.isDebug())
            {
                log.debug("Failed to find properties component for property [" + propName + "]");
            }
            return pDefault;
        }
        Property prop = pc.getProperty(propName);
        if (prop != null)
        {
            try
            {
                // A null value, surrounding spaces or an out-of-range number such as "2147483648"
                // all throw NumberFormatException and give pDefault.
                return Integer.parseInt(prop.getValue());
            }
            catch (NumberFormatException nfe)
            {
                log.warn("Failed to parse value [" + prop.getValue() + "] for property [" + propName +
                        "]; will use default value [" + pDefault + "] instead");
                return pDefault;
            }
        }
        else
        {
            if (log.isDebug())
            {
                log.debug("Failed to find property [" + propName + "]; will use default value [" + pDefault + "]");
            }
            return pDefault;
        }
    }

    /**
     * Retrieves the value of the specified property as a long value.<br/><br/><b>NOT THREAD SAFE</b>
     *
     * @param propName The name of the property
     * @param pDefault The default value to be used if the property cannot be found
     * @return The value of the property as a long value, or the default value if the property cannot be found or its value cannot be parsed into a
     *         long value.
     */
    public long getLongPropertyValue(String propName, long pDefault)
    {
        PropertiesComponent pc = (PropertiesComponent)getComponent(ComponentType.PROPERTIES);
        if (pc == null)
        {
            if (log.isDebug())
            {
                log.debug("Failed to find properties component for property [" + propName + "]");
            }
            return pDefault;
        }
        Property prop = pc.getProperty(propName);
        if (prop != null)
        {
            try
            {
                // Same rules as the int form, within the long range; for example
                // "9223372036854775808" gives pDefault.
                return Long.parseLong(prop.getValue());
            }
            catch (NumberFormatException nfe)
            {
                log.warn("Failed to parse value [" + prop.getValue() + "] for property [" + propName +
                        "]; will use default value [" + pDefault + "] instead");
                return pDefault;
            }
        }
        else
        {
            if (log.isDebug())
            {
                log.debug("Failed to find property [" + propName + "]; will use default value [" + pDefault + "]");
            }
            return pDefault;
        }
    }

    

    /**
     * Retrieves the value of the specified property as a boolean value.<br/><br/><b>NOT THREAD SAFE</b>
     *
     * @param propName The name of the property
     * @param pDefault The default value to be used if the property cannot be found
     * @return The value of the property as a boolean value, or the default value if the property cannot be found, or its value cannot be parsed into a
     *         boolean value.
     */
    public boolean getBooleanPropertyValue(String propName, boolean pDefault)
    {
        PropertiesComponent pc = (PropertiesComponent)getComponent(ComponentType.PROPERTIES);
        if (pc == null)
        {
            if (log.isDebug())
            {
                log.debug("Failed to find properties component for property [" + propName + "]");
            }
            return pDefault;
        }
        Property prop = pc.getProperty(propName);
        if (prop != null)
        {
            // pDefault is passed through to BooleanUtils. The missing-component and
            // missing-property branches return it directly.
            return BooleanUtils.getBooleanValue(prop.getValue(), pDefault);
        }
        else
        {
            if (log.isDebug())
            {
                log.debug("Failed to find property [" + propName + "]; will use default value [" + pDefault + "]");
            }
            return pDefault;
        }
    }

    /**
     * <b>NOT THREAD SAFE</b> Get the map of all properties.  If you need all the properties this is much more efficient than getting property by
     * name
     *
     * @return your map of properties (names and values), or null if there is no properties component
     */
    public Map<String, String> getProperties()
    {
        PropertiesComponent pc = (PropertiesComponent)getComponent(ComponentType.PROPERTIES);
        if (pc == null)
        {
            if (log.isDebug())
            {
                log.debug("Failed to find properties component.");
            }
            return null;
        }
        return pc.asMap();
    }


}
