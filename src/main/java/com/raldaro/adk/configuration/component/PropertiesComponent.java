/*
 * Holds named Property objects in a map keyed by each property's name, which Simple XML reads and
 * writes as an element map. Constructors fill the map in argument order, so when two sources share
 * a name the later one replaces the earlier. Readers get single values, unmodifiable views, or
 * fresh name-to-value maps with or without encrypted entries. getOverlaidProperties builds a new
 * component from the stored definitions of the owner and its ancestors below the agent. The
 * comparison methods check containment, single values, or the names that differ between two
 * components.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;
import com.raldaro.adk.util.collection.CaseInsensitiveLinkedHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.ElementMap;

public class PropertiesComponent extends Component {
	
    /**
     * Holds each property under the key from its getName. Putting a property whose key is already
     * present replaces the stored one.
     */
    @ElementMap(keyType=String.class, valueType=Property.class)
    private CaseInsensitiveLinkedHashMap<Property> properties = new CaseInsensitiveLinkedHashMap<Property>(4, .5f);
    
    public PropertiesComponent() {}
    
    public PropertiesComponent(Property ...props) {
        assert props != null : "props must not be null";
        for (Property property : props) {
            // A later element of props with the same key replaces an earlier one.
            properties.put(property.getName(), property);
        }
    }
    
    /**
     * existingPropertiesComponent must not be null. Its properties go in first, so an entry in
     * props with the same key replaces the existing one: existing timeout=10 plus props timeout=20
     * yields timeout=20.
     */
    public PropertiesComponent(PropertiesComponent existingPropertiesComponent, Property ...props){
    	assert props != null : "props must not be null";
        for (Property property : existingPropertiesComponent.getProperties()) {
            properties.put(property.getName(), property);
        }
        for (Property property : props) {
            properties.put(property.getName(), property);
        }
    }
    
    public PropertiesComponent(Collection<? extends Property> props) {
        assert props != null : "props must not be null";
        for (Property property : props) {
            properties.put(property.getName(), property);
        }
    }
    
    public PropertiesComponent(PropertiesComponent firstPropertiesComponent, PropertiesComponent secondPropertiesComponent) {
        assert firstPropertiesComponent != null : "firstPropertiesComponent is a required parameter";
        assert secondPropertiesComponent != null : "secondPropertiesComponent is a required parameter";
        for (Property property : firstPropertiesComponent.getProperties()) {
            properties.put(property.getName(), property);
        }
        // The second component's properties are put last, so they win on shared keys.
        for (Property property : secondPropertiesComponent.getProperties()) {
            properties.put(property.getName(), property);
        }
    }
    
    public Property getProperty(String propertyName) {
        assert propertyName != null : "propertyName must not be null";
        // Returns null when no property is stored under the name.
        return properties.get(propertyName);
    }
    
    public String getPropertyValue(String propertyName) {
        Property prop = getProperty(propertyName);
        if (prop != null) return prop.getValue();
        return null;
    }
    
    public String getEncryptedPropertyValue(String propertyName) {
        Property prop = getProperty(propertyName);
        if (prop != null) return prop.getEncryptedValue();
        return null;
    }
    
    public String getPropertyValue(String propertyName, String defaultValue) {
        Property prop = getProperty(propertyName);
        // Falls back to defaultValue both when the property is absent and when it exists with a
        // null value. The one-argument form returns null in either case.
        if (prop != null && prop.getValue() != null) return prop.getValue();
        return defaultValue;
    }
    
    public Collection<Property> getProperties() {
        // A read-only view, not a copy: later changes to the map, such as through the test
        // accessor, show through it.
        return Collections.unmodifiableCollection(properties.values());
    }
    
    public Collection<String> getPropertyNames() {
        return Collections.unmodifiableSet(properties.keySet());
    }

    @Override
    public ComponentType getComponentType() {
        return ComponentType.PROPERTIES;
    }
    
    public Map<String, String> asMap() {
        // Builds a new map on each call, so later changes to this component do not reach a map
        // already returned.
        Map<String, String> map = new CaseInsensitiveHashMap<String>(properties.size());
        for (Property prop : properties.values()) {
            map.put(prop.getName(), prop.getValue());
        }
        return Collections.unmodifiableMap(map);
    }
    
    /** Return a map of the properties, excluding encrypted properties. */
    public Map<String, String> asMapWithoutEncryptedProperties() {
        Map<String, String> map = new CaseInsensitiveHashMap<String>(properties.size());
        for (Property prop : properties.values()) {
            // Whether a property is left out depends on its encrypt style alone.
            if (!prop.getEncryptStyle().isEncrypted()) {
                map.put(prop.getName(), prop.getValue());
            }
        }
        return Collections.unmodifiableMap(map);
    }
    
    public CaseInsensitiveHashMap<Property> asPropertiesMap() {
        // Returns a new map holding the same Property objects, so changing the map does not affect
        // this component.
        return new CaseInsensitiveHashMap<Property>(properties);
    }
    
    /**
     * Returns this unchanged when there is no owner. Otherwise it reads the owner's definition
     * from the store, not this object's own map, and walks up through its parents. For each name
     * it keeps the first property found, so the nearest definition wins: a procedure with a=1
     * under a package with a=2 and b=3 yields a=1 and b=3. A null path, or a definition missing
     * from the store, yields an empty component.
     */
    public PropertiesComponent getOverlaidProperties(ConfigurationStore configurationStore) {
    	if (getOwner() == null) {
    		return this;
    	}
    	
    	PersistentDefinition persistentDefinition = null;
        DefinitionPath parentDefinitionPath = getOwner().getDefinitionPath();
        if (parentDefinitionPath != null) {
            persistentDefinition = configurationStore.findDefinitionByPath(parentDefinitionPath);
        }
        
        // A plain HashMap, so names are matched here by exact String equality before the result is
        // rebuilt through the collection constructor.
        final Map<String, Property> properties = new HashMap<String, Property>();
        // The walk stops at the first agent definition, whose properties are never included, or
        // when the parents run out.
        while (persistentDefinition != null && persistentDefinition.getDefinitionType() != DefinitionType.AGENT) {
            final PropertiesComponent propertiesComponent = (PropertiesComponent) persistentDefinition.getComponent(ComponentType.PROPERTIES);
            
            if (propertiesComponent != null) {
                for (final Property property : propertiesComponent.getProperties()) {
                	if (!properties.containsKey(property.getName())) {
                		properties.put(property.getName(), property);
                	}
                }
            }
            
            persistentDefinition = persistentDefinition.getParent();
        }
        
        return new PropertiesComponent(properties.values());
        
    }

    public PropertiesComponentTestAccessor getTestAccessor() {
        return new PropertiesComponentTestAccessor();
    }
    
    /**
     * Lets tests read and replace the backing map directly, bypassing the constructors.
     */
    public class PropertiesComponentTestAccessor {
        
        public Collection<Property> getPropertyList() {
            return properties.values();
        }
        
        public void setProperty(Property property) {
            properties.put(property.getName(), property);
        }
        
        public void setPropertyList(List<Property> propsList) {
            // Clears first, so the map ends up holding only the given list.
            properties.clear();
            for (Property property : propsList) {
                properties.put(property.getName(), property);
            }
        }
    }

   @Override
    protected boolean isContentSameImpl(Component other) {
        // Casts without a type check, so other must be a PropertiesComponent. Equality then rests
        // on the map's equals and so on Property.equals.
        return properties.equals(((PropertiesComponent) other).properties);
    }

    public int size() {
        return properties.size();
    }
    
    /**
     * True when every property in propertiesToMatch exists here with a value that matches under
     * Strings.isSame with false as its flag. Extra properties here are allowed, and an empty
     * propertiesToMatch gives true.
     */
    public boolean containsAllProperties(PropertiesComponent propertiesToMatch) {
        for (Property property : propertiesToMatch.getProperties()) {
            Property propertyInThis = properties.get(property.getName());
            if (propertyInThis == null ||
                    !Strings.isSame(propertyInThis.getValue(), property.getValue(), false)) {
                return false;
            }
        }
        
        return true;
    }
    
    public boolean hasPropertyWithValue(Property property) {
        // A missing name gives false before any value is compared.
        Property propertyInComponent = properties.get(property.getName());
        if (propertyInComponent == null) {
            return false;
        }
        
        return Strings.isSame(propertyInComponent.getValue(), property.getValue(), false);
    }
    
    /** Find any properties that are different between {@code this} and {@code otherPropertiesComponent}
     * 
     * This is the inverse of containsAllProperties.
     * In containsAll we test that this component contains all the properties of otherPropertiesComponent,
     * in findDifferences we look for the properties where this does not contain a matching property vs otherPropertiesComponent.
     * 
     * @return {@code List<String>} of the names of properties on which this and {@code otherPropertiesComponent} are different.
     */
    public List<String> findNamesOfDifferingProperties(PropertiesComponent otherPropertiesComponent) {
        // Works in two passes. The first adds names from the other component that are missing here
        // or whose values Strings.isChanged reports as changed. The second adds names here that
        // the other lacks. With this {a=1, b=2, d=5} and other {a=1, b=3, c=4}, the result is [b,
        // c, d].
        List<String> nameList = new ArrayList<String>();
        for (Property otherProperty : otherPropertiesComponent.getProperties()) {
            Property thisProperty = getProperty(otherProperty.getName());
            if (thisProperty == null || Strings.isChanged(thisProperty.getValue(), otherProperty.getValue())) {
                nameList.add(otherProperty.getName());
            }
        }
        for (Property thisProperty : getProperties()) {
            if (otherPropertiesComponent.getProperty(thisProperty.getName()) == null) {
                nameList.add(thisProperty.getName());
            }
        }

        return nameList;
    }
}
