/*
 * Models a technology node as a tree. load reads a persistent definition's content and properties
 * components and builds child technologies recursively. toPersistentDefinition writes the same
 * shape back, nesting each child's definition under this one. Each child gets this object as its
 * parent, and its definition path is built beneath this one's. Validation checks the name, the
 * type and rules tied to the type; for BRAND technologies it also looks at the root agent's
 * packages and technologies. getInheritedProperties merges properties down the chain of technology
 * parents.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ConnectionType;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.component.TechnologyContentComponent;
import com.raldaro.adk.configuration.component.TechnologyDefinitionType;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

public class DMTechnology extends DMTechnologyPropertiesObject {
  private static final Log log = new Log(DMTechnology.class);
  private String name;
  private TechnologyDefinitionType type;
  private double version;
  private String hostTechnology;

  /**
   * Child technologies in load or add order; addTechnologyChild also makes this object each
   * child's parent.
   */
  private final List<DMTechnology> children = new ArrayList<DMTechnology>();

  public DMTechnology() {

  }

  /**
   * All state comes from load, so any failure there propagates out of the constructor.
   */
  public DMTechnology(PersistentDefinition technologyDefinition) throws DataModelException {
    load(technologyDefinition);
    if (log.isDebug()) {
      log.debug("DMTechnology created from: " + technologyDefinition);
    }
  }

  public Icon getIcon() {
    return ImageFinder.getImage("adk-icn-technology.gif");
  }

  public String getShortText() {
    // A null or zero-length name shows a placeholder label instead of an empty one.
    if (getName() == null || getName().length() <= 0) {
      return "<New Technology>";
    }
    return getName();
  }

  public char getCategoryMnemonic() {
    return 't';
  }

  public String getCategory() {
    return "technology";
  }

  public String getName() {
    return name;
  }

  /**
   * The superclass setter runs first, so if it throws a ValidationException the local name stays
   * unchanged.
   */
  public void setName(String name) throws ValidationException {
    super.setName(name);
    this.name = name;
  }

  public TechnologyDefinitionType getType() {
    return type;
  }

  public void setType(TechnologyDefinitionType type) {
    this.type = type;
  }

  public double getVersion() {
    return version;
  }

  public void setVersion(double version) {
    this.version = version;
  }

  public String getHostTechnology() {
    return hostTechnology;
  }

  public void setHostTechnology(String pHostTechnology) {
    hostTechnology = pHostTechnology;
  }

  public void addTechnologyChild(DMTechnology child) {
    children.add(child);
    // Setting the parent lets the child's getDefinitionPath build on this technology's path.
    child.setParent(this);
  }

  public void removeTechnologyChild(DMTechnology child) {
    children.remove(child);
  }

  public Collection<DMTechnology> getTechnologyChildren() {
    // Read-only view; callers change the list only through addTechnologyChild and
    // removeTechnologyChild.
    return Collections.unmodifiableCollection(children);
  }

  public List<DMObject> getChildren() {
    List<DMObject> ret = new ArrayList<DMObject>();
    // Superclass children come first, followed by technology children in list order.
    ret.addAll(super.getChildren());
    ret.addAll(children);

    return ret;
  }

  public void load(PersistentDefinition technologyDefinition) throws DataModelException {
    try {
      name = technologyDefinition.getName();
      // Version, type and host technology all come from this one component, so loading cannot go
      // on without it.
      TechnologyContentComponent content = (TechnologyContentComponent) technologyDefinition.getComponent(ComponentType.TECHNOLOGY_CONTENT);
      if (content == null) {
        throw new DataModelException("technology definition has not content component: " + technologyDefinition);
      }
      version = content.getVersion();
      type = content.getTechnologyDefinitionType();
      hostTechnology = content.getHostTechnology();
      // type is dereferenced here, so the content component must supply a non-null definition
      // type.
      setFileRoot(type.isPersistenceRoot());
      PropertiesComponent properties = (PropertiesComponent) technologyDefinition.getComponent(ComponentType.PROPERTIES);
      loadProperties(properties);

      // Clearing first makes a repeated load replace the children rather than append to them.
      children.clear();
      for (PersistentDefinition childDefinition : technologyDefinition.getChildren()) {
        if (childDefinition.getDefinitionType() == DefinitionType.TECHNOLOGY) {
          // If the child is a technology, add it.
          DMTechnology childTechnology = new DMTechnology();
          // Each child loads its own subtree recursively before it is attached to this node.
          childTechnology.load(childDefinition);
          addTechnologyChild(childTechnology);
        } else {
          // This is a runtime exception, so the ADKException handler below does not wrap it and it
          // reaches the caller unchanged.
          throw new UnsupportedOperationException("technology definition has non-technology child type: " + childDefinition.getDefinitionType());
        }
      }
    } catch (ADKException exception) {
      // Component lookup failures are rethrown as DataModelException with the original as cause.
      throw new DataModelException("Error getting component", exception);
    }
    if (log.isDebug()) {
      log.debug("Loaded DMTechnology from definition: " + this);
    }
  }

  public DefinitionPath getDefinitionPath() throws DataModelException {
    // Requires a parent; the path is the parent's path plus a TECHNOLOGY segment named after this
    // technology.
    return new DefinitionPath(getParent().getDefinitionPath(), DefinitionType.TECHNOLOGY, name);
  }

  public PersistentDefinition toPersistentDefinition() throws DataModelException {
    // The definition is placed under the parent's path, matching getDefinitionPath.
    PersistentDefinition definition = new PersistentDefinition(getParent().getDefinitionPath(), DefinitionType.TECHNOLOGY, name);

    try {
      definition.setComponent(new TechnologyContentComponent(type, version, hostTechnology));
      saveProperties(definition);

      for (DMTechnology child : children) {
        // Children serialize recursively, so the whole subtree is written inside this definition.
        definition.addDefinition(child.toPersistentDefinition());
      }
    } catch (ADKException e) {
      throw new DataModelException("failed to save technology: " + this, e);
    }
    if (log.isDebug()) {
      log.debug("Saved DMTechnology to definition: " + this);
    }
    return definition;
  }

  /**
   * Checks run in a fixed order: name, inherited property checks, type, BRAND-only rules or the
   * host ban, the VERSION version check, then the children. The first failure stops the rest.
   */
  protected void doValidate() throws ValidationException {
    // Validate the TECHNOLOGY name
    if (Strings.isNullOrEmpty(name)) {
      throw new ValidationException(this, "Technology name must be defined");
    }

    // Validate the TECHNOLOGY properties
    super.doValidate();

    // Validate the TECHNOLOGY type property exists
    if (type == null) {
      throw new ValidationException(this, "Technology [" + name + "]: type must be defined");
    }

    // Validate the properties according to the TECHNOLOGY type
    if (type == TechnologyDefinitionType.BRAND) {
      // BRAND
      // Validate that the nameFormat property exists
      if (Strings.isNullOrEmpty(getPropertyValue("nameFormat"))) {
        throw new ValidationException(this,
            "Technology [" + name + "]: " + "nameFormat" + " property must be defined");
      }

      // Validate that the displayNameFormat property exists
      if (Strings.isNullOrEmpty(getPropertyValue("displayNameFormat"))) {
        throw new ValidationException(this,
            "Technology [" + name + "]: " + "displayNameFormat" + " property must be defined");
      }

      try {
        // Validate that there is exactly one Version Detect Connection across all technology packages.
        int count = 0;
        for (DMPackage pkg : ((DMAgent) getRoot()).getPackagesByTechnology(getDefinitionPath())) {
          for (DMConnection conn : pkg.getConnections()) {
            if (conn.getType() == ConnectionType.VERSION_DETECT) {
              count++;
            }
          }
        }
        if (count != 1) {
          throw new ValidationException(this, "Technology [" + name + "]: there should be exactly one version-detection connection across technology packages");
        }

        if (!Strings.isNullOrEmpty(hostTechnology)) {
          // Validate that the host technology is not this technology.
          DefinitionPath hostPath = TechnologyComponent.toDefinitionPath(hostTechnology);
          // Compares the parsed host path with this technology's own path to reject self-hosting.
          if (hostPath.equals(getDefinitionPath())) {
            throw new ValidationException(this, "Technology [" + name + "]: host technology cannot be this technology");
          }

          // Validate that the host technology is an existing technology.
          boolean found = false;
          // Only the direct technology children of the agent's top-level technologies are
          // searched, so a valid host must sit exactly one level below a root technology.
          for (DMTechnology dmTechnology : ((DMAgent) getRoot()).getTechnologies()) {
            for (DMTechnology dmTechnologyChild : dmTechnology.getTechnologyChildren()) {
              if (dmTechnologyChild.getDefinitionPath().equals(hostPath)) {
                found = true;
                break;
              }
            }
            if (found) {
              break;
            }
          }

          if (!found) {
            throw new ValidationException(this, "Technology [" + name + "]: unknown host technology " + hostTechnology);
          }
        }
      } catch (ValidationException ve) {
        // ValidationExceptions pass through unchanged; the next handler turns path or lookup
        // errors into a ValidationException with the same message.
        throw ve;
      } catch (DataModelException dme) {
        throw new ValidationException(this, dme.getMessage());
      }
    } else if (!Strings.isNullOrEmpty(hostTechnology)) {
      // Any non-BRAND type with a non-empty host technology is rejected.
      throw new ValidationException(this, "Technology [" + name + "]: host technology only allowed at BRAND level");
    }

    // If type of TECHNOLOGY is VERSION, Validate the version property exists
    if (type == TechnologyDefinitionType.VERSION && version == 0) {
      throw new ValidationException(this, "Technology [" + name + "]: " + "version" + " must be defined for technology of type VERSION");
    }

    // Children are validated only after this technology passes all of its own checks.
    validateChildren();
  }

  /**
   * Returns the list of <code>DMTechnologyProperties</code> defined in this <code>DMTechnology</code>
   * or in an inherited <code>DMTechnology</code> definition. Properties defined in this definition
   * take priority over props with same name in the parent definition.
   *
   * @return the merged properties
   */
  public Collection<DMTechnologyProperty> getInheritedProperties() {
    // local name to prop map.
    Map<String, DMTechnologyProperty> props = new HashMap<String, DMTechnologyProperty>();

    // Recurses up through technology parents only; a parent that is not a DMTechnology ends the
    // chain.
    if (getParent() instanceof DMTechnology) {
      // load props from parent
      for (DMTechnologyProperty prop : ((DMTechnology) getParent()).getInheritedProperties()) {
        props.put(prop.getName(), prop);
      }
    }

    // load props from this technology.
    for (DMTechnologyProperty prop : getPropertyValues()) {
      // Local entries are put last, so they replace inherited ones with the same name. Example:
      // the parent has a=1 and b=2 and this node has a=3, which gives a=3 and b=2.
      props.put(prop.getName(), prop);
    }
    // Values come from a HashMap, so the result has no defined order.
    return props.values();
  }
}
