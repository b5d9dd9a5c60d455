/*
 * Adapts the generic properties holder to technology properties. loadProperties rebuilds the
 * property set from a PropertiesComponent and keeps only TechnologyProperty entries.
 * toPropertiesComponent converts the current values back for saving.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.TechnologyProperty;

import java.util.ArrayList;
import java.util.Collection;

public abstract class DMTechnologyPropertiesObject extends DMAbstractPropertiesObject<DMTechnologyProperty> {
  public void setProperty(String name, String value) {
    // An error dialog naming the call is shown, then the value is still applied: an existing
    // property is updated, otherwise a new one is added.
    Dialogs.showErrorDialog(this + ".setProperty(" + name + ", " + value + ")\nUnexpected method invocation");
    DMProperty property = getProperty(name);
    if (property != null) {
      property.setValue(value);

    } else {
      addProperty(new DMTechnologyProperty(name, value));
    }
  }

  protected void loadProperties(PropertiesComponent component) {
    // Clearing first means a null component leaves the object with no properties.
    clearProperties();
    try {
      if (component != null) {
        for (Property property : component.getProperties()) {
          // Properties of other types are silently skipped.
          if (property instanceof TechnologyProperty) {
            addProperty(new DMTechnologyProperty((TechnologyProperty) property));

          }
        }
      }
    } catch (RuntimeException e) {
      // A runtime failure is only reported in a dialog; properties added before it stay loaded and
      // nothing is rethrown.
      Dialogs.showErrorDialog("Failed to load properties for: " + component, e);
    }
  }

  protected PropertiesComponent toPropertiesComponent() {
    Collection<Property> props = new ArrayList<Property>();
    for (DMTechnologyProperty dmProp : getPropertyValues()) {
      // Each model property is wrapped back into a TechnologyProperty for persistence.
      props.add(new TechnologyProperty(dmProp));
    }
    return new PropertiesComponent(props);
  }
}
