/*
 * Enumerates the kinds of definition and the rules for each: persistence policy, whether it is a
 * DefinitionProvider, whether it has a runtime object, and which component types it may hold. The
 * static block wires the parent-child tree, for example AGENT to PACKAGE to RULE. It also marks
 * which types can be removed from the search path and gives TEMPLATE and SERVICE default directory
 * names. Loading and saving code uses these rules to choose the class, directory and file name for
 * a definition.
 */
package com.raldaro.adk.configuration.definition;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.util.FileUtils;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public enum DefinitionType {

  /**
   * Arguments: persistence policy, is a DefinitionProvider, has a runtime object, allowed
   * component types. AGENT alone is never persisted.
   */
  AGENT(PersistencePolicy.NEVER, true, true, ComponentType.AGENT_TYPES),
  ACTION(PersistencePolicy.OWN_FILE, false, false, ComponentType.ACTION_TYPES),
  COLLECTOR(PersistencePolicy.OWN_FILE, false, true, ComponentType.COLLECTOR_TYPES),
  CONNECTION(PersistencePolicy.PARENT_FILE, false, true, ComponentType.CONNECTION_TYPES),
  MONITORED_ENTITY(PersistencePolicy.OWN_FILE, true, true, ComponentType.MONITORED_ENTITY_TYPES),
  PACKAGE(PersistencePolicy.OWN_FILE_IF_UNDER_AGENT, false, false, ComponentType.PACKAGE_TYPES),
  SERVICE(PersistencePolicy.OWN_FILE, false, true, ComponentType.SERVICE_TYPES),
  PROCEDURE(PersistencePolicy.OWN_FILE_IF_IN_PACKAGE, false, true, ComponentType.PROCEDURE_TYPES),
  PRODUCT(PersistencePolicy.OWN_FILE, true, true, ComponentType.PRODUCT_TYPES),
  RULE(PersistencePolicy.OWN_FILE_IF_IN_PACKAGE, false, true, ComponentType.RULE_TYPES),
  TECHNOLOGY(PersistencePolicy.OWN_FILE_IF_TOP, false, false, ComponentType.TECHNOLOGY_TYPES),
  TEMPLATE(PersistencePolicy.OWN_FILE, true, false, ComponentType.TEMPLATE_TYPES),
  USER(PersistencePolicy.OWN_FILE, false, false, ComponentType.USER_TYPES);

  private final Set<ComponentType> allowedComponents;

  private final PersistencePolicy persistencePolicy;

  private final boolean isDefinitionProvider;

  private final boolean hasRuntimeObject;

  /**
   * True unless the static block clears it, which it does for AGENT and SERVICE.
   */
  private boolean dynamicRuntimeObject = true;

  /**
   * Filled only in the static block.
   */
  private final Set<DefinitionType> childTypes = new HashSet<DefinitionType>();

  private boolean removableFromSearchPath = false;

  /**
   * Set only for TEMPLATE and SERVICE; null otherwise.
   */
  private String defaultDirectoryName;

  static {
    // Relations between constants are set here, after every constant exists, because a constructor
    // cannot reference constants declared later. TECHNOLOGY is made a child of itself, allowing
    // nested technology paths.
    AGENT.addChild(ACTION);
    AGENT.addChild(COLLECTOR);
    AGENT.addChild(MONITORED_ENTITY);
    AGENT.addChild(PACKAGE);
    AGENT.addChild(PRODUCT);
    AGENT.addChild(SERVICE);
    AGENT.addChild(TECHNOLOGY);
    AGENT.addChild(TEMPLATE);
    AGENT.addChild(USER);

    MONITORED_ENTITY.addChild(PACKAGE);
    MONITORED_ENTITY.setRemovableFromSearchPath(true);

    PACKAGE.addChild(CONNECTION);
    PACKAGE.addChild(PROCEDURE);
    PACKAGE.addChild(RULE);

    PRODUCT.addChild(PACKAGE);
    PRODUCT.setRemovableFromSearchPath(true);

    TEMPLATE.addChild(PACKAGE);
    TEMPLATE.setRemovableFromSearchPath(true);
    TEMPLATE.setDefaultDirectoryName("TemplateDefaults");

    TECHNOLOGY.addChild(TECHNOLOGY);

    AGENT.setDynamicRuntimeObject(false);

    SERVICE.setDynamicRuntimeObject(false);
    SERVICE.setDefaultDirectoryName("ServiceDefaults");
  }

  private DefinitionType(PersistencePolicy pPersistencePolicy,
                         boolean pIsDefinitionProvider,
                         boolean pHasRuntimeObject,
                         Set<ComponentType> pAllowedComponents) {
    this.persistencePolicy = pPersistencePolicy;
    this.isDefinitionProvider = pIsDefinitionProvider;
    this.hasRuntimeObject = pHasRuntimeObject;
    this.allowedComponents = pAllowedComponents;
  }

  private void addChild(DefinitionType definitionType) {
    childTypes.add(definitionType);
  }

  private void setRemovableFromSearchPath(boolean canBeRemovedFromSearchPath) {
    removableFromSearchPath = canBeRemovedFromSearchPath;
  }

  private void setDynamicRuntimeObject(boolean pDynamicRuntimeObject) {
    dynamicRuntimeObject = pDynamicRuntimeObject;
  }

  public boolean isDynamicRuntimeObject() {
    return dynamicRuntimeObject;
  }

  /**
   * Monitored entities, products and templates can be removed from the search path.
   *
   * @return true if this type can be removed from the search path, false otherwise.
   */
  public boolean isRemovableFromSearchPath() {
    return removableFromSearchPath;
  }

  public boolean isNeverPersisted() {
    return this.persistencePolicy == PersistencePolicy.NEVER;
  }

  /**
   * TEMPLATE gives "TemplateDefaults" when asked for the default and "TEMPLATE" otherwise; types
   * without a default give name() either way.
   */
  public String getDirectoryName(boolean useDefaultDirectoryName) {
    if (useDefaultDirectoryName && defaultDirectoryName != null) {
      return defaultDirectoryName;
    }
    return name();
  }

  private void setDefaultDirectoryName(String pDirectoryName) {
    this.defaultDirectoryName = pDirectoryName;
  }

  /**
   * OWN_FILE and PARENT_FILE are decided without the definition; the other policies inspect its
   * path. OWN_FILE_IF_UNDER_AGENT needs the parent path to equal the AGENT constant, and
   * OWN_FILE_IF_IN_PACKAGE needs PACKAGE as the second type. Any other policy gets its own file
   * when there is no parent or the parent's type differs. A TECHNOLOGY under a TECHNOLOGY
   * therefore shares its parent's file, while a top-level one gets its own.
   */
  public boolean isPersistedToOwnFile(final PersistentDefinition persistentDefinition) {
    if (this.persistencePolicy == PersistencePolicy.OWN_FILE) {
      return true;
    } else if (this.persistencePolicy == PersistencePolicy.PARENT_FILE) {
      return false;
    }

    assert persistentDefinition
        != null : "persistentDefinition is a required parameter";
    final DefinitionPath definitionPath = persistentDefinition.getDefinitionPath();
    assert definitionPath
        != null : "PersistentDefinition must have a DefinitionPath";
    if (this.persistencePolicy == PersistencePolicy.OWN_FILE_IF_UNDER_AGENT) {
      return definitionPath.getParentPath().equals(DefinitionPathConstants.AGENT);
    } else if (this.persistencePolicy == PersistencePolicy.OWN_FILE_IF_IN_PACKAGE) {
      return PACKAGE.equals(definitionPath.getSecondDefinitionType());
    }
    return definitionPath.getParentPath() == null
        || definitionPath.getParentPath().getDefinitionType()
        != definitionPath.getDefinitionType();
  }

  public boolean isLoadedDirectly() {
    // Rules and procedures are not loaded from a directory of their own.
    return !(this == RULE || this == PROCEDURE);
  }

  public boolean isAllowedComponentType(ComponentType componentType) {
    return allowedComponents.contains(componentType);
  }

  public Set<ComponentType> getComponentTypes() {
    return allowedComponents;
  }

  public boolean isDefinitionProvider() {
    return isDefinitionProvider;
  }

  /**
   * DefinitionProvider for AGENT, MONITORED_ENTITY, PRODUCT and TEMPLATE; PersistentDefinition for
   * every other type.
   */
  public Class<? extends PersistentDefinition> getPersistentClass() {
    if (isDefinitionProvider) {
      return DefinitionProvider.class;
    }
    return PersistentDefinition.class;
  }

  /**
   * Unchecked cast; the caller's T must match the class chosen here.
   */
  public <T extends PersistentDefinition> T createPersistentDefinition(
      DefinitionPath parentDefinitionPath, String name) {
    PersistentDefinition persistentDefinition = isDefinitionProvider() ?
        new DefinitionProvider(parentDefinitionPath, this, name)
        : new PersistentDefinition(parentDefinitionPath, this, name);
    return (T) persistentDefinition;
  }

  public boolean hasRuntimeObject() {
    return hasRuntimeObject;
  }

  public boolean canBeParentOf(DefinitionType otherDefinitionType) {
    return childTypes.contains(otherDefinitionType);
  }

  public Collection<DefinitionType> getChildren() {
    return childTypes;
  }

  /**
   * Mirror of canBeParentOf, read from the other type's child set.
   */
  public boolean canBeChildOf(DefinitionType otherDefinitionType) {
    return otherDefinitionType.childTypes.contains(this);
  }

  public boolean isUsingDefaultDirectory() {
    return defaultDirectoryName != null;
  }

  /**
   * Reuses an existing directory; throws only when the directory is missing and mkdirs fails.
   */
  public File createDirectory(final File parentDirectory, boolean useDefaultDirectoryName)
      throws ADKException {
    final File subDirectory = new File(parentDirectory,
                                       FileUtils.convertToSafeFileName(
                                           getDirectoryName(useDefaultDirectoryName), true));
    if (!subDirectory.exists() && !subDirectory.mkdirs()) {
      throw new ADKException("Unable to create directory " + subDirectory);
    }

    return subDirectory;
  }

  /**
   * RULE and PROCEDURE files are prefixed with their package name, so rule "r" in package "p"
   * becomes "p-r". Other types use the path's definition name and ignore the name argument.
   */
  public String getFileName(DefinitionPath definitionPath, String name) {
    if (this == RULE || this == PROCEDURE) {
      return definitionPath.getDefinitionNameForType(PACKAGE) + "-" + name;
    }
    return definitionPath.getDefinitionName();
  }
}
