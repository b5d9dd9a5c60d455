package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Version of DataModelObject with an assumption it has a PropertiesComponent.
 */
public abstract class DMPropertiesObject extends DMAbstractPropertiesObject<DMProperty> {

	/**
	 * Adds or updates the existing property with the name and value.
	 * 
	 * @param name
	 *            The name of the property. Cannot be <code>null</code> or empty.
	 * @param value
	 *            The value for the property.
	 */
	public void setProperty(final String name, final String value) {
		// An existing property is updated in place, so its type, display name, description and
		// encryption are kept. Only a missing one is created with defaults.
		final DMProperty property = this.getProperty(name);
		if (property != null) {
			property.setValue(value);
		} else {
			this.addProperty(new DMProperty(name, value));
		}
	}

	@Override
	protected void loadProperties(final PropertiesComponent component) {
		// Clearing first makes loading a replacement rather than a merge. A null component leaves
		// no properties.
		clearProperties();
		if (component != null) {
			for (final Property property : component.getProperties()) {
				addProperty(new DMProperty(property));
			}
		}
	}

	@Override
	protected PropertiesComponent toPropertiesComponent() {
		// A fresh component is built from the current values on every call.
		Collection<Property> props = new ArrayList<Property>();
		for (DMProperty dmProp : getPropertyValues()) {
			props.add(new Property(dmProp));
		}
		return new PropertiesComponent(props);
	}

}
