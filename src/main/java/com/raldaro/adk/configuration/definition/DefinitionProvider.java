/*
 * Extends a persistent definition so it can delegate component lookups to another
 * DefinitionProvider named by a stored path. Static helpers build the root AGENT definition from
 * per-type XML directories and pick, for a monitored entity, the template whose technology path
 * matches best. resolveDependencies must run after loading to turn the stored path into a live
 * reference. Until it does, findDefinitionComponent searches only this definition's own hierarchy
 * and its own components.
 */
package com.raldaro.adk.configuration.definition;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.xml.XMLHelper;

import java.io.File;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class DefinitionProvider extends PersistentDefinition {

  /**
   * Creates the unnamed AGENT root, then for each type loads XML files from the directory
   * getDirectoryName gives. With useDefaultDirectoryName true and that directory missing, it
   * retries the plain enum name with the flag false: TEMPLATE tries "TemplateDefaults", then
   * "TEMPLATE". RULE and PROCEDURE are skipped on both tries because isLoadedDirectly is false for
   * them.
   */
  public static DefinitionProvider createAndLoadRootDefinition(final File persistentDefinitionDirectory,
                                                               boolean useDefaultDirectoryName) throws ADKException {
    DefinitionProvider rootDefinition = new DefinitionProvider(null, DefinitionType.AGENT, null);
    rootDefinition.setPersistenceDirectory(persistentDefinitionDirectory);

    for (DefinitionType definitionType : DefinitionType.values()) {
      File typeDir = new File(persistentDefinitionDirectory, definitionType.getDirectoryName(useDefaultDirectoryName));

      if (typeDir.exists() && definitionType.isLoadedDirectly()) {
        loadXMLFiles(persistentDefinitionDirectory, useDefaultDirectoryName,
                     rootDefinition, definitionType, typeDir);
      } else if (useDefaultDirectoryName) {
        typeDir = new File(persistentDefinitionDirectory, definitionType.getDirectoryName(false));
        if (typeDir.exists() && definitionType.isLoadedDirectly()) {
          // fall back to the type's regular directory name
          loadXMLFiles(persistentDefinitionDirectory, false, rootDefinition, definitionType, typeDir);
        }
      }
    }

    return rootDefinition;
  }

  /**
   * The file name minus its last four characters (the ".xml" suffix) becomes the definition name,
   * so "orders.xml" loads as "orders".
   */
  private static void loadXMLFiles(File persistentDefinitionDirectory, boolean useDefaultDirectoryName,
                                   DefinitionProvider rootDefinition, DefinitionType definitionType, File typeDir)
      throws ADKException {
    for (File xmlFile : typeDir.listFiles(XMLHelper.XML_FILE_FILTER)) {
      PersistentDefinition definition = PersistentDefinition.deserializeFromFile(
          persistentDefinitionDirectory, rootDefinition.getDefinitionPath(),
          definitionType, xmlFile.getName().substring(0, xmlFile.getName().length() - 4),
          useDefaultDirectoryName);

      // A null result from deserialization is skipped without error.
      if (definition != null) {
        PersistentDefinition existingChild = rootDefinition.getChild(definition.getDefinitionType(),
                                                                     definition.getName());
        // A second definition with the same type and name aborts the whole load with ADKException;
        // definitions added before it remain in the root.
        if (existingChild != null) {
          throw new ADKException("Attempt to load duplicate configuration for "
                                     + Strings.toProperCase(definition.getDefinitionType().toString())
                                     + " "
                                     + definition.getName());
        }

        rootDefinition.addDefinition(definition, false);
      }
    }
  }

  /**
   * Points the monitored entity at the template whose technology path has the most matching
   * fragments. Only a strictly greater count replaces the choice, so ties keep the earlier
   * template: counts 2, 3, 3 pick the second. A count of zero for every template throws.
   * resolveDependencies then sets the live provider reference.
   */
  public static void setMonitoredEntityDefinitionProvider(
      final ConfigurationStore configurationStore, final DefinitionProvider meDefinition)
      throws ADKException {
    final TechnologyComponent meTechnologyComponent = (TechnologyComponent) meDefinition.getComponent(
        ComponentType.TECHNOLOGY);

    if (meTechnologyComponent == null) {
      throw new ADKException(meDefinition.getName() + " is missing a technology component");
    }

    // Use the template whose technology path has the highest match count
    //  against the monitored entity's technology path.
    int pathFragmentsMatched = 0;
    final List<PersistentDefinition> templates =
        configurationStore.findDefinitionsByType(
            DefinitionType.TEMPLATE);

    for (PersistentDefinition templateDefinition : templates) {
      final TechnologyComponent templateTechnologyComponent =
          (TechnologyComponent) templateDefinition.getComponent(
              ComponentType.TECHNOLOGY);
      if (templateTechnologyComponent != null) {
        final int matches = meTechnologyComponent.getPath().getMatchCount(
            templateTechnologyComponent.getPath());
        if (matches > pathFragmentsMatched) {
          meDefinition.setDefinitionProviderPath(templateDefinition.getDefinitionPath());
          pathFragmentsMatched = matches;
        }
      }
    }

    if (pathFragmentsMatched == 0) {
      throw new ADKException(meDefinition.getName() + " has a technology '"
                                 + meTechnologyComponent.toTechnologyPath()
                                 + "' which has no matching template");
    }

    meDefinition.resolveDependencies(configurationStore);
  }


  /**
   * Path of the provider to delegate to; optional in XML.
   */
  @Element(required = false)
  private DefinitionPath definitionProviderPath;

  /**
   * Live provider filled by resolveDependencies from definitionProviderPath; null before that or
   * when no path is set.
   */
  private transient DefinitionProvider definitionProvider;

  public DefinitionProvider(final DefinitionPath parentPath,
                            final DefinitionType type,
                            final String name) {
    super(parentPath, type, name);
  }

  public DefinitionProvider(final DefinitionPath definitionPath) {
    super(definitionPath);
  }

  public DefinitionProvider() {
  }

  /**
   * Under assertions, rejects types whose isDefinitionProvider is false; AGENT, MONITORED_ENTITY,
   * PRODUCT and TEMPLATE pass. Returns true.
   */
  @Override
  protected boolean assertCorrectDefinitionType(final DefinitionType type) {
    assert type.isDefinitionProvider() :
        "Cannot create a DefinitionProvider with DefinitionType "
            + type
            + "; use PersistentDefinition instead";
    return true;
  }

  public void setDefinitionProviderPath(final DefinitionPath path) {
    assert path != null : "path is a required parameter";

    definitionProviderPath = path;
  }

  public DefinitionPath getDefinitionProviderPath() {
    return definitionProviderPath;
  }

  @Override
  public void resolveDependencies(final ConfigurationStore configurationStore)
      throws ADKException {
    assert configurationStore != null : "configurationStore is a required parameter";

    // With no provider path, the existing reference is left unchanged.
    if (definitionProviderPath != null) {
      final PersistentDefinition provider =
          configurationStore.findDefinitionByPath(definitionProviderPath);
      assert provider != null : "Unable to find DefinitionProvider " + definitionProviderPath;

      definitionProvider = provider.toDefinitionProvider();
    }
  }

  /**
   * Finds the Component within the hierarchy of DefinitionProviders, first within the hierarchy of
   * PersistentDefinitions and then continuing within the hierarchy of DefinitionProviders. Each
   * PersistentDefinition can prevent contributing its components during the search by excluding
   * a ComponentType.
   *
   * @param path A DefinitionPath used to start searching the hierarchy of PersistentDefinitions.
   * @param type The ComponentType to search for within the hierarchy.
   * @param <T>  A subclass of Component or Component itself.
   * @return The component, if found. Null otherwise.
   */
  public <T extends Component> T findDefinitionComponent(final DefinitionPath path,
                                                         final ComponentType type) {
    DefinitionPath searchPath = path;
    // A package-relative path is rebased under this definition's own path before searching.
    final DefinitionPath packagePath = path.createPackageRelativePath();
    if (packagePath != null) {
      // package relative path
      searchPath = new DefinitionPath(getDefinitionPath(), packagePath);
    }

    Component component = null;
    final PersistentDefinition definition = findDefinitionInHierarchy(searchPath);

    if (definition != null && definition.isAllowedType(type)) {
      component = definition.getComponent(type);
    }

    // The part of searchPath past this definition's own length is appended to the provider path,
    // and the search recurses into the provider; when subPath returns null, the provider path
    // alone is searched. Each provider in the chain repeats this step.
    if (component == null && definitionProvider != null) {
      DefinitionPath providerSearchPath = definitionProviderPath;

      final DefinitionPath subPath = searchPath.subPath(getDefinitionPath().size());
      if (subPath != null) {
        providerSearchPath = new DefinitionPath(definitionProviderPath, subPath);
      }

      component = definitionProvider.findDefinitionComponent(providerSearchPath, type);
    }

    // This definition's own components are checked last, only for non-package searches and only if
    // its type allows the component type.
    if (component == null
        && packagePath == null
        && getDefinitionType().isAllowedComponentType(type)) {
      // search the DefinitionProvider itself
      component = getComponent(type);
    }

    // Unchecked cast: the caller's T must match the component found, or a ClassCastException
    // arises at the call site.
    return (T) component;
  }

  @Override
  public DefinitionProvider toDefinitionProvider() throws ADKException {
    return this;
  }

  public DefinitionProvider getDefinitionProvider() {
    return definitionProvider;
  }

  /**
   * Searches continue in the provider, which is null until resolveDependencies sets it.
   */
  @Override
  protected PersistentDefinition getSearchableDefinition() {
    return definitionProvider;
  }
}
