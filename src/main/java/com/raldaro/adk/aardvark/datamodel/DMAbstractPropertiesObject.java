package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CaseInsensitiveLinkedHashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Base class for DMObjects which have DMProperty objects as children.
 */
public abstract class DMAbstractPropertiesObject<T extends DMProperty> extends DMObject
{
    /**
     * Keys follow property names in insertion order. A property added under an existing key
     * replaces the earlier one.
     */
    private final Map<String, T> properties = new CaseInsensitiveLinkedHashMap();

    public void clearProperties()
    {
        properties.clear();
    }

    public T getProperty(String name)
    {
        return properties.get(name);
    }

    public String getPropertyValue(String name)
    {
        T prop = properties.get(name);
        return (prop != null ? prop.getValue() : null);
    }

    public Map<String, T> getProperties()
    {
        return Collections.unmodifiableMap(properties);
    }

    public void removeProperty(String name)
    {
        properties.remove(name);
    }

    /**
     * Null is ignored. The property is re-parented to this object.
     */
    public void addProperty(T property)
    {
        if (property != null)
        {
            properties.put(property.getName(), property);
            property.setParent(this);
        }
    }

    public Collection<? extends DMObject> getChildren()
    {
        // Unlike the other accessors, this returns the live values view rather than an
        // unmodifiable wrapper.
        return properties.values();
    }

    public int getPropertyCount()
    {
        return properties.size();
    }

    public Collection<String> getPropertyNames()
    {
        return Collections.unmodifiableCollection(properties.keySet());
    }

    public Collection<T> getPropertyValues()
    {
        return Collections.unmodifiableCollection(properties.values());
    }

    protected void doValidate() throws ValidationException
    {
        super.doValidate();

        validateChildren();

        // Only the first property whose name matches "timeout" ignoring case is checked, because
        // of the break below. A null value passes.
        for (T prop : properties.values())
        {
            if (prop.getName().equalsIgnoreCase("timeout"))
            {
                String value = prop.getValue();
                // validate the timeout property value in pretty duration format if there's any
                if (value != null)
                {
                    try
                    {
                        TimeUtils.fromPrettyDuration(value);
                    }
                    catch (ADKException exception)
                    {
                        throw new ValidationException(this,
                                "timeout property must be numeric or convertible from a 'pretty' format (e.g. 10s, 5min, 17hour)");
                    }
                }
                break;
            }
        }
    }

    /**
     * Override this method to specify for a particular subclass whether its children are worth seeking into.
     *
     * @return false if seeking into children of this object is not needed
     */
    protected boolean getSeekChild()
    {
        return true;
    }

    protected boolean saveFullProperties()
    {
        return true;
    }

    /**
     * Copy property objects into target.
     *
     * @param target target of copy.
     */
    protected void copyProperties(DMAbstractPropertiesObject<T> target)
    {
        // Existing properties of the target are discarded first. Each copy is re-parented to
        // target through addProperty.
        target.clearProperties();
        for (T prop : properties.values())
        {
            target.addProperty((T) prop.copy());
        }
    }

    /**
     * Save "properties" component to defn.
     *
     * @param defn definition to receive properties.
     * @throws DataModelException if the component cannot be set on the definition
     */
    protected void saveProperties(Definition defn) throws DataModelException
    {
        // Checked only when assertions are enabled.
        assert defn != null : "defn must not be null";
        try
        {
            defn.setComponent(toPropertiesComponent());
        }
        catch (ADKException e)
        {
            throw new DataModelException("Failed to set properties component on definition: " + defn, e);
        }
    }

    /**
     * Load Properties from Definition.
     *
     * @param defn definition which contains properties to load.
     */
    protected void loadProperties(Definition defn)
    {
        assert defn != null : "defn must not be null";
        PropertiesComponent pc = (PropertiesComponent) defn.getComponent(ComponentType.PROPERTIES);
        loadProperties(pc);
    }

    protected abstract void loadProperties(PropertiesComponent pc);

    protected abstract PropertiesComponent toPropertiesComponent();

}
