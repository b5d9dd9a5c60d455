/*
 * Holds an agent's in-memory model: one list each for technologies, services, collectors,
 * products, alarm actions, packages, templates, monitored entities and users, plus locale and
 * support file collections. load rebuilds every list from a PersistentDefinition. It creates the
 * children in a fixed type order and records each child's failure in loadErrors instead of
 * stopping. toPersistentDefinition walks getChildren to write the model back. The add methods
 * attach a child by making this agent its parent, and the getters hand out read-only views. The
 * find and by-technology methods search the lists by case-insensitive name or by technology path
 * prefix.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.util.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.Icon;

public class DMAgent extends DMPropertiesObject implements DMLocalizationObject, DMSupportFilesObject {

  private static final Log log = new Log(DMAgent.class);

  /**
   * Set only through the package-private setDataModel, so it stays null until the owning model
   * assigns it.
   */
  private DataModel dataModel;
  private final List<DMService> services = new ArrayList<DMService>();
  private final List<DMTechnology> technologies = new ArrayList<DMTechnology>();
  private List<DMAlarmAction> alarmActions = new ArrayList<DMAlarmAction>();
  private final List<DMMonitoredEntity> monitoredEntities = new ArrayList<DMMonitoredEntity>();
  private final List<DMTemplate> templates = new ArrayList<DMTemplate>();
  private final List<DMCollector> collectors = new ArrayList<DMCollector>();
  private final List<DMProduct> products = new ArrayList<DMProduct>();
  private final List<DMUser> users = new ArrayList<DMUser>();
  private final List<DMPackage> packages = new ArrayList<DMPackage>();
  /**
   * Both collections start empty, are refilled at the end of load and are written by
   * toPersistentDefinition.
   */
  private FileCollection localeFiles = FileCollectionImpl.createLocaleFiles();
  private FileCollection supportFiles = FileCollectionImpl.createSupportFiles();
  /**
   * Null until the first load. Each load replaces it with a new builder, so it only describes the
   * failed children of the most recent load.
   */
  protected StringBuilder loadErrors;
  private boolean isRemote = false;
  /**
   * Absolute path of the loaded definition's persistence directory, which save writes back. A
   * definition with no directory leaves the previous value in place.
   */
  private String agentDirectoryName;
  // The order of these types controls the order that 
  // Definitions are read in on an agent.
  private final static List<DefinitionType> definitionTypeLoadOrder = new ArrayList<DefinitionType>() {{
    add(DefinitionType.PRODUCT);
    add(DefinitionType.TECHNOLOGY);
    add(DefinitionType.SERVICE);
    add(DefinitionType.COLLECTOR);
    add(DefinitionType.PACKAGE);
    add(DefinitionType.TEMPLATE);
    add(DefinitionType.MONITORED_ENTITY);
    add(DefinitionType.ACTION);
    add(DefinitionType.USER);
  }};

  private final static Comparator<PersistentDefinition> definitionComparator = new Comparator<PersistentDefinition>() {
    @Override
    public int compare(PersistentDefinition o1, PersistentDefinition o2) {
      // Orders by position in definitionTypeLoadOrder, e.g. PRODUCT (index 0) sorts before
      // TECHNOLOGY (index 1). A type missing from the list has index -1 and sorts ahead of
      // PRODUCT. The indices are tiny, so the subtraction cannot overflow.
      return definitionTypeLoadOrder.indexOf(o1.getDefinitionType()) - definitionTypeLoadOrder.indexOf(o2.getDefinitionType());
    }
  };

  public DMAgent() {
    setFileRoot(true);
  }

  public DMAgent(PersistentDefinition definition) throws DataModelException {
    this();
    // Per-child failures during this load end up in getLoadErrors instead of being thrown; only
    // failures outside the child loop reach the caller.
    load(definition);
    if (log.isDebug()) {
      log.debug(getClass().getSimpleName() + " created from: " + definition);
    }
  }

  @Override
  public Icon getIcon() {
    return ImageFinder.getImage("adk-icn-agent.gif");
  }

  @Override
  public String getShortText() {
    // getName is overridden below to always return "Agent", so this branch is the one taken.
    if (getName() != null)
      return getName();
    return "Agent";
  }

  @Override
  public char getCategoryMnemonic() {
    return 'a';
  }

  @Override
  public String getCategory() {
    return "agent";
  }

  void setDataModel(DataModel dm) {
    dataModel = dm;
  }

  public DataModel getDataModel() {
    return dataModel;
  }

  public void addService(DMService service) {
    // Each add method sets this agent as the child's parent after adding it to the list. The
    // matching remove methods only take the child out of the list.
    services.add(service);
    service.setParent(this);
  }

  public void removeService(DMService service) {
    services.remove(service);
  }

  public Collection<DMService> getPlugins() {
    // The view reflects later adds and removes, but callers cannot change the list through it.
    return Collections.unmodifiableCollection(services);
  }

  public void addCollector(DMCollector collector) {
    collectors.add(collector);
    collector.setParent(this);
  }

  public void removeCollector(DMCollector collector) {
    collectors.remove(collector);
  }

  public Collection<DMCollector> getCollectors() {
    return Collections.unmodifiableCollection(collectors);
  }

  public void addProduct(DMProduct product) {
    products.add(product);
    product.setParent(this);
  }

  public void removeProduct(DMProduct product) {
    products.remove(product);
  }

  public Collection<DMProduct> getProducts() {
    return Collections.unmodifiableCollection(products);
  }

  public void addUser(DMUser user) {
    users.add(user);
    user.setParent(this);
  }

  public void removeUser(DMUser user) {
    users.remove(user);
  }

  public Collection<DMUser> getUsers() {
    return Collections.unmodifiableCollection(users);
  }

  public String getAgentDirectoryName() {
    return agentDirectoryName;
  }
  
  public void setAgentDirectoryName(String directoryName) {
    agentDirectoryName = directoryName;
  }

  public boolean isRemote() {
    return isRemote;
  }

  public void setRemote(boolean remote) {
    isRemote = remote;
  }

  public Collection<DMPackage> getPackages() {
    return Collections.unmodifiableCollection(packages);
  }

  public void addPackage(DMPackage pkg) {
    packages.add(pkg);
    pkg.setParent(this);
  }

  public void removePackage(DMPackage pkg) {
    packages.remove(pkg);
  }

  public void removeAllPackages() {
    packages.clear();
  }

  @Override
  public String getName() {
    return "Agent";
  }

  public Collection<DMAlarmAction> getAlarmActions() {
    return Collections.unmodifiableCollection(alarmActions);
  }

  public Collection<DMTechnology> getTechnologies() {
    return Collections.unmodifiableCollection(technologies);
  }

  public void addTechnology(DMTechnology technology) {
    technologies.add(technology);
    technology.setParent(this);
  }

  public void removeTechnology(DMTechnology technology) {
    technologies.remove(technology);
  }

  public Collection<DMMonitoredEntity> getMonitoredEntities() {
    return Collections.unmodifiableCollection(monitoredEntities);
  }

  public void addMonitoredEntity(DMMonitoredEntity me) {
    monitoredEntities.add(me);
    me.setParent(this);
  }

  public void removeMonitoredEntity(DMMonitoredEntity me) {
    monitoredEntities.remove(me);
  }

  public Collection<DMTemplate> getTemplates() {
    return Collections.unmodifiableCollection(templates);
  }

  public void addTemplate(DMTemplate template) {
    templates.add(template);
    template.setParent(this);
  }

  public void removeTemplate(DMTemplate template) {
    templates.remove(template);
  }

  public DMPackage findPackage(String pkgName) {
    // Like the other name lookups, this returns null for a null name and otherwise returns the
    // first case-insensitive match in list order, or null when none matches.
    if (pkgName == null)
      return null;
    for (DMPackage pkg : getPackages()) {
      if (pkgName.equalsIgnoreCase(pkg.getName()))
        return pkg;
    }
    return null;
  }

  public DMMonitoredEntity findMonitoredEntity(String meName) {
    if (meName == null)
      return null;
    for (DMMonitoredEntity me : getMonitoredEntities()) {
      if (meName.equalsIgnoreCase(me.getName()))
        return me;
    }
    return null;
  }

  public DMTemplate findTemplate(String templateName) {
    if (templateName == null)
      return null;
    for (DMTemplate template : getTemplates()) {
      if (templateName.equalsIgnoreCase(template.getName()))
        return template;
    }
    return null;
  }

  public DMTechnology findTechnology(DefinitionPath techPath) throws DataModelException {
    if (techPath == null)
      return null;
    return findTechnology(technologies, techPath);
  }

  private static DMTechnology findTechnology(Collection<DMTechnology> targetTechs, DefinitionPath techPath) throws DataModelException {
    for (DMTechnology tech : targetTechs) {
      // An exact path match returns the technology. Otherwise, when the searched path lies under
      // this technology's path, the search goes down into its children and returns whatever that
      // subtree gives, without looking at later siblings. E.g. for A/B/C, A matches by prefix,
      // then B among A's children, then C exactly.
      if (tech.getDefinitionPath().equals(techPath))
        return tech;
      if (techPath.startsWith(tech.getDefinitionPath()))
        return findTechnology(tech.getTechnologyChildren(), techPath);
    }
    return null;
  }

  public DMTemplate findTemplateByTechnology(DefinitionPath technologyPath) {
    // The set holds each template whose technology path is a prefix of the query path. A TreeSet
    // treats items its comparator calls equal as duplicates, so among matching templates whose
    // paths have the same length only the first one in list order is kept.
    SortedSet<DMTemplate> matchingTemplates = new TreeSet<DMTemplate>(templateComparator);
    for (DMTemplate template : templates) {
      if (technologyPath.startsWith(template.getTechnology()))
        matchingTemplates.add(template);
    }
    // first() is the template with the longest matching path. E.g. templates on paths of length 2
    // and 4 that both prefix a length-5 path give the length-4 one.
    return matchingTemplates.isEmpty() ? null : matchingTemplates.first();
  }

  // Construct a comparator that returns the templates in the order from most specific to most general
  // That is, the order can be used to select the first (ie best) matching template for an ME.
  private static final Comparator<DMTemplate> templateComparator =
          Collections.reverseOrder(new Comparator<DMTemplate>() {
            @Override
            public int compare(DMTemplate o1, DMTemplate o2) {
              // we are effectively comparing ancestors, so compare the length of the technology path
              int size1 = o1.getTechnology().size();
              int size2 = o2.getTechnology().size();
              // Compares by path length only. Reversing this puts longer paths, which are deeper
              // technologies, first.
              return size1 < size2 ? -1 : size1 > size2 ? 1 : 0;
            }
          });

  public DMService findPlugin(String pluginName) {
    if (pluginName == null)
      return null;
    for (DMService plugin : getPlugins()) {
      if (pluginName.equalsIgnoreCase(plugin.getName()))
        return plugin;
    }
    return null;
  }

  public DMCollector findCollector(String collectorName) {
    if (collectorName == null)
      return null;
    for (DMCollector collector : getCollectors()) {
      if (collectorName.equalsIgnoreCase(collector.getName()))
        return collector;
    }
    return null;
  }

  @Override
  public void load(PersistentDefinition defn) throws DataModelException {

    // A fresh builder per load, so errors from an earlier load are dropped.
    loadErrors = new StringBuilder();

    File dir = defn.getPersistenceDirectory();
    if (dir != null) {
      agentDirectoryName = dir.getAbsolutePath();
    }

    try {
      // Children are resolved before anything else. A failure here stops the whole load before
      // properties are read or the lists are cleared.
      defn.resolveChildren(true);
    } catch (ADKException exception) {
      throw new DataModelException("Error resolving children " + exception, exception);
    }

    // load agent properties
    loadProperties(defn);

    // clear existing ones
    technologies.clear();
    services.clear();
    collectors.clear();
    products.clear();
    alarmActions.clear();
    packages.clear();
    templates.clear();
    monitoredEntities.clear();
    users.clear();

    // Create a sorted list of child definitions so they can be processed in the correct order. 
    List<PersistentDefinition> sortedChildren = new ArrayList<PersistentDefinition>(defn.getChildren());
    // Sorting a copy leaves the definition's own child list alone. Collections.sort is stable, so
    // children of one type keep their original order. Products and technologies are therefore
    // created before the services, templates and monitored entities that follow them.
    Collections.sort(sortedChildren, definitionComparator);

    for (PersistentDefinition childDefn : sortedChildren) {
      try {
        // A failing child is recorded and skipped so the rest still load, which can leave the
        // agent with only some of its children.
        addChild(childDefn);
      } catch (DataModelException ex) {
        appendToLoadErrors(childDefn, ex);
      }
    }

    // Locale and support files are loaded only after all children have been processed.
    localeFiles.load(defn);
    supportFiles.load(defn);
  }

  @SuppressWarnings({"IfStatementWithTooManyBranches", "deprecation"})
  private void addChild(PersistentDefinition childDef) throws DataModelException
  {
    // Any type without a case here reaches default and throws, and load records that as a load
    // error for that child.
    switch (childDef.getDefinitionType())
    {
      case ACTION:
        addAlarmAction(new DMAlarmAction(this, childDef));
        break;
      case TECHNOLOGY:
        addTechnology(new DMTechnology(childDef));
        break;
      case SERVICE:
        // The service name is matched without regard to case to pick a subclass; any other name
        // gets a plain DMService.
        if (childDef.getName().equalsIgnoreCase("MaintenanceService"))
          addService(new DMMaintenanceService(childDef));
        else if (childDef.getName().equalsIgnoreCase("LucyService"))
          addService(new DMLucyService(childDef));
        else if (childDef.getName().equalsIgnoreCase("AutoUpdateService"))
          addService(new DMAutoUpdateService(childDef));
        else
          addService(new DMService(childDef));
        break;
      case COLLECTOR:
        addCollector(new DMCollector(childDef));
        break;
      case PACKAGE:
        addPackage(new DMPackage(childDef));
        break;
      case PRODUCT:
        addProduct(new DMProduct(childDef));
        break;
      case TEMPLATE:
        // The template is attached before load runs, so its parent is already set while it loads
        // its definition.
        DMTemplate template = new DMTemplate();
        addTemplate(template);
        template.load(childDef);
        break;
      case MONITORED_ENTITY:
        // Attached before load for the same reason as templates: the parent is set when load runs.
        DMMonitoredEntity me = new DMMonitoredEntity();
        addMonitoredEntity(me);
        me.load(childDef);
        break;
      case USER:
        addUser(new DMUser(childDef));
        break;
      default:
        throw new DataModelException("Unsupported child type: " + childDef.getDefinitionType());
    }
  }

  public void addAlarmAction(DMAlarmAction dmAlarmAction) {
    alarmActions.add(dmAlarmAction);
    dmAlarmAction.setParent(this);
  }

  public void removeAlarmAction(DMAlarmAction dmAlarmAction) {
    alarmActions.remove(dmAlarmAction);
  }

  @Override
  public void save(DefinitionHandler definitionHandler) throws DataModelException {
    // Converts the whole agent tree into one definition and hands it to the handler.
    definitionHandler.save(this.toPersistentDefinition(), true);
  }

  private void appendToLoadErrors(PersistentDefinition persistenDefinition, DataModelException dataModelException) {
    // Entries are kept apart by a blank gap, so the first failure has no leading separator.
    if (loadErrors.length() > 0)
      loadErrors.append("\n\n\n");
    loadErrors.append("-----------> Failed to load '").append(persistenDefinition).append("'\n");
    loadErrors.append("Stack Trace:\n").append(dataModelException.toString()).append("\n");
    // Arrays.toString joins the frames with ", "; replacing that with newlines puts one frame on
    // each line.
    loadErrors.append(Arrays.toString(dataModelException.getStackTrace()).replaceAll(", ", "\n"));
  }

  @Override
  public PersistentDefinition toPersistentDefinition() throws DataModelException {

    // Built fresh on every call, so saving does not depend on the definition that was loaded.
    DefinitionProvider defn = new DefinitionProvider(null, DefinitionType.AGENT, null);
    if (agentDirectoryName != null) {
      defn.setPersistenceDirectory(new File(agentDirectoryName));
    }

    // set component properties
    saveProperties(defn);
    // getChildren includes the inherited children as well as every typed list. Children that are
    // not persistable are skipped, and any ADKException stops the save wrapped as
    // DataModelException.
    for (DMObject child : getChildren()) {
      try {
        if (child.isPersistable())
          defn.addDefinition(child.toPersistentDefinition());
      }
      catch (ADKException e) {
        throw new DataModelException("Failed to add child [" + child + "] to agent definition [" + defn + "]", e);
      }
    }

    localeFiles.save(defn);
    supportFiles.save(defn);

    return defn;
  }

  @Override
  public DefinitionPath getDefinitionPath() {
    return DefinitionPathConstants.AGENT;
  }

  /**
   * Returns the live builder rather than a copy; it is null before the first load.
   */
  public StringBuilder getLoadErrors() {
    return loadErrors;
  }

  @Override
  public List<DMObject> getChildren() {
    List<DMObject> ret = new ArrayList<DMObject>();
    // Inherited children come first, then the typed lists in a fixed order that differs from the
    // load order.
    ret.addAll(super.getChildren());

    ret.addAll(technologies);
    ret.addAll(services);
    ret.addAll(collectors);
    ret.addAll(products);
    ret.addAll(alarmActions);
    ret.addAll(packages);
    ret.addAll(templates);
    ret.addAll(monitoredEntities);
    ret.addAll(users);

    return ret;
  }

  @Override
  public FileCollection getLocaleFiles() {
    return localeFiles;
  }

  @Override
  public FileCollection getSupportFiles() {
    return supportFiles;
  }

  @Override
  protected void doValidate() throws ValidationException {
    validateChildren();
  }

  public Collection<DMPackage> getPackagesByTechnology(DefinitionPath technologyPath) {
    // Only checked when assertions are enabled; otherwise a null path fails on the first package
    // that has a technology.
    assert technologyPath != null : "getPackagesByTechnology - technologyPath can't be null";
    Collection<DMPackage> pkgs = new ArrayList<DMPackage>();
    for (DMPackage pkg : packages) {
      if (pkg.getTechnology() != null) {
        // A package matches when the query path starts with the package's technology, so a package
        // on A/B is returned for A/B and for A/B/C. Packages with no technology are skipped.
        if (technologyPath.startsWith(pkg.getTechnology()))
          pkgs.add(pkg);
      }
    }
    return pkgs;
  }

  public Collection<DMMonitoredEntity> getMonitoredEntitiesByTechnology(DefinitionPath technologyPath) {
    assert technologyPath != null : "getMonitoredEntitiesByTechnology - technologyPath can't be null";
    Collection<DMMonitoredEntity> mes = new ArrayList<DMMonitoredEntity>();
    for (DMMonitoredEntity me : monitoredEntities) {
      // Same prefix rule as for packages: an entity on an ancestor of the query path, or on the
      // path itself, is included.
      if (technologyPath.startsWith(me.getTechnology()))
        mes.add(me);
    }
    return mes;
  }

  public Collection<DMCollector> getCollectorsByTechnology(DefinitionPath technologyPath) {
    assert technologyPath != null : "getCollectorsByTechnology - technologyPath can't be null";
    return new ArrayList<DMCollector>();
  }

  public DMProcedure findProcedure(String pProcedureName) {
    // Packages are searched in list order, and the first package that can resolve the name wins.
    for (DMPackage dmPackage : packages) {
      DMProcedure procedure = dmPackage.findProcedure(pProcedureName);
      if (procedure != null) {
        return procedure;
      }
    }
    return null;
  }

  public DMRule findRule(String pRuleName) {
    for (DMPackage dmPackage : packages) {
      DMRule rule = dmPackage.findRule(pRuleName);
      if (rule != null) {
        return rule;
      }
    }
    return null;
  }
}
