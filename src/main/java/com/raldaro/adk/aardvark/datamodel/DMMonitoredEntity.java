/*
 * Models a monitored entity tied to a technology through DMTemplate: a name, an enabled flag,
 * connection properties, relationships to other entities and tags. load pulls each part from its
 * own component. toPersistentDefinition writes the parts back into a DefinitionProvider that
 * points at the agent's template for the same technology, so saving needs a DMAgent root and a
 * matching template. setTechnology seeds the connection properties from the technology's inherited
 * properties, and copy duplicates every part into a new instance.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.MEConnectionPropertiesComponent;
import com.raldaro.adk.configuration.component.MEEnabledComponent;
import com.raldaro.adk.configuration.component.MERelationshipsComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.Relationship;
import com.raldaro.adk.configuration.component.TagsComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;

/**
 * Data Model object corresponding to the definition: DefinitionType.MONITORED_ENTITY
 * 
 */
public class DMMonitoredEntity extends DMTemplate
{
  private static final Log log = new Log(DMMonitoredEntity.class);

  /**
   * Kept alongside the base-class name. setName updates both, load sets this field directly, and
   * getName reads only this field.
   */
  private String name;

  private List<Relationship> relationships = new ArrayList<Relationship>();

  private List<String> tags = new ArrayList<String>();

  /**
   * Final and created with the entity. load, setTechnology and copy change its contents but never
   * replace it.
   */
  private final DMPropertiesObject connProps = new DMPropertiesObject()
  {
    // No further customisation necessary.
  };

  /**
   * True for a new entity. load sets it to false whenever the definition has no ME_ENABLED
   * component.
   */
  private boolean enabled = true;

  public DMMonitoredEntity()
  {
    setFileRoot(true);
  }

  @Override
  public void setTechnology(DefinitionPath techPath)
  {
    super.setTechnology(techPath);
    try
    { // populate the connect properties based on the technology
      // Needs the root to be a DMAgent that knows techPath. Only properties whose name is not
      // already present are added, so existing values survive a technology change, and properties
      // from an earlier technology are not removed.
      DMTechnology technology = ((DMAgent) getRoot()).findTechnology(techPath);
      for (DMTechnologyProperty techProp : technology.getInheritedProperties())
      {
        DMProperty prop = connProps.getProperty(techProp.getName());
        if (prop == null) // Don't replace any existing props
        {
          prop = techProp.copy().toProperty();
          connProps.addProperty(prop);
        }
      }
    }
    catch (DataModelException e)
    {
      // Failures are shown in an error dialog instead of being thrown, and the technology already
      // set by super stays in place.
      Dialogs.showErrorDialog("Failed to set technology", e);
    }

  }

  @Override
  public Icon getNewInstanceIcon()
  {
    return ImageFinder.getImage("adk-icn-new-cobejcts.gif");
  }

  @Override
  public Icon getIcon()
  {
    // Enabled and disabled entities use the same image file; the disabled one is fetched through
    // getDisabledImage.
    if (getEnabled())
    {
      return ImageFinder.getImage("adk-icn-c-obejcts-generic.gif");
    }
    else
    {
      return ImageFinder.getDisabledImage("adk-icn-c-obejcts-generic.gif");
    }
  }

  @Override
  public char getCategoryMnemonic()
  {
    return 'm';
  }

  @Override
  public String getCategory()
  {
    return "monitored entity";
  }

  @Override
  public String getShortText()
  {
    // A null name or a whitespace-only one such as "  " shows the placeholder text instead.
    if (getName() != null && getName().trim().length() > 0)
      return getName();
    return "<New Monitored Entity>";
  }

  public DMPropertiesObject getConnectionProperties()
  {
    return connProps;
  }

  @Override
  public void setName(String s) throws ValidationException
  {
    // super runs first, so if the base rejects the name with ValidationException, this field keeps
    // its old value.
    super.setName(s);
    this.name = s;
  }

  @Override
  protected boolean isRenamingForbidden()
  {
    return true;
  }

  @Override
  public String getName()
  {
    return name;
  }

  public void setEnabled(boolean b)
  {
    this.enabled = b;
  }

  public boolean getEnabled()
  {
    return enabled;
  }

  public List<Relationship> getRelationships()
  {
    // Returns the live list, so a caller's changes alter what gets saved. setRelationships stores
    // the given list itself, whereas setTags copies its argument.
    return relationships;
  }
  
  public void setRelationships(List<Relationship> relationships)
  {
    this.relationships = relationships;
  }

  public void setTags(List<String> tags)
  {
    this.tags = new ArrayList<String>(tags);
  }

  public boolean canConnect(DMConnection pkgConn)
  {
    // The connection's parent must be a DMPackage. The entity can connect when the package's
    // technology is a prefix of the entity's own technology.
    DMPackage dmPackage = (DMPackage) pkgConn.getParent();
    return this.getTechnology().startsWith(dmPackage.getTechnology());
  }

  @Override
  protected void doValidate() throws ValidationException
  {
    // The name is checked before the base validation, so an unnamed entity fails with this
    // message.
    if (Strings.isNullOrEmpty(name))
      throw new ValidationException(this, "Monitored entity name must be defined");
    super.doValidate();
    if (connProps == null)
      throw new ValidationException(this, "Monitored entity [" + name + "]: address must be defined");
    validateChildren();
  }

  @Override
  public void load(PersistentDefinition defn) throws DataModelException
  {
    if (log.isDebug())
      log.debug("load(" + defn + ")");
    // Set before super.load because getName() returns this field, so anything in the base load
    // that calls getName() already sees the loaded name.
    this.name = defn.getName();
    super.load(defn);
    MEEnabledComponent enComp = (MEEnabledComponent) defn.getComponent(ComponentType.ME_ENABLED);
    // A missing ME_ENABLED component yields false, so the entity loads as disabled.
    this.enabled = enComp != null && enComp.isEnabled();
    MEConnectionPropertiesComponent connPropsComp = (MEConnectionPropertiesComponent) defn.getComponent(ComponentType.ME_CONNECTION_PROPERTIES);
    connProps.loadProperties(connPropsComp);
    // Relationships and tags are cleared before being refilled, so a reload replaces rather than
    // appends, and a missing component leaves the list empty.
    relationships.clear();
    MERelationshipsComponent relComp = (MERelationshipsComponent) defn.getComponent(ComponentType.ME_RELATIONSHIPS);
    if (relComp != null)
    {
      relationships.addAll(relComp.getRelationships());
    }
    tags.clear();
    TagsComponent tagsComponent = (TagsComponent) defn.getComponent(ComponentType.TAGS);
    if (tagsComponent != null)
    {
      tags.addAll(tagsComponent.getTags());
    }    
  }

  @Override
  public PersistentDefinition toPersistentDefinition() throws DataModelException
  {
    // The definition is keyed by name under the agent path and, through the provider path set
    // below, linked to the template for this technology.
    DefinitionProvider defn = new DefinitionProvider(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY,
        name);
    DMAgent agent = (DMAgent) getRoot();
    if (agent == null)
      throw new DataModelException("Unable to find agent");

    DMTemplate template = agent.findTemplateByTechnology(getTechnology());
    if (template == null)
      throw new DataModelException("Unable to find template for technology: " + getTechnology());

    defn.setDefinitionProviderPath(template.getDefinitionPath());

    try
    {
      // The base template data is written first, then the components. The relationships component
      // is written even when the list is empty.
      super.saveToDefinition(defn);
      defn.setComponent(new MEEnabledComponent(enabled));
      Collection<Property> addressProps = new ArrayList<Property>();
      for (DMProperty prop : connProps.getPropertyValues())
      {
        addressProps.add(new Property(prop));
      }
      defn.setComponent(new MEConnectionPropertiesComponent(addressProps));
      defn.setComponent(new MERelationshipsComponent(relationships));
      // Tags are written only when there is at least one, so an entity without tags saves no TAGS
      // component.
      if (!tags.isEmpty())
      {
        defn.setComponent(new TagsComponent(tags));
      }
    }
    catch (ADKException adke)
    {
      throw new DataModelException("Failed to save definition for: " + this, adke);
    }
    return defn;
  }

  @Override
  public DMObject copy() throws DataModelException
  {
    DMMonitoredEntity copy = new DMMonitoredEntity();
    super.copy(copy);
    copy.name = this.name;
    copy.enabled = enabled;
    connProps.copyProperties(copy.connProps);
    // Each relationship is rebuilt from its entity name and type, so the copy's list and its
    // elements are separate from this entity's.
    List<Relationship> rels = new ArrayList<Relationship>(this.relationships.size());
    for(Relationship rel : this.relationships)
    {
      rels.add(new Relationship(rel.getMonitoredEntityName(), rel.getRelationshipType()));
    }
    copy.setRelationships(rels); 
    copy.setTags(new ArrayList<String>(tags));
    
    return copy;
  }

  @Override
  public DefinitionPath getDefinitionPath() throws DataModelException
  {
    // Built from the parent's path, so the entity must have a parent when this is called.
    return new DefinitionPath(getParent().getDefinitionPath(), DefinitionType.MONITORED_ENTITY, getName());
  }

  public List<String> getTags()
  {
    // Returns the live list; changes made through it are saved by toPersistentDefinition.
    return tags;
  }
}
