package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.LongTermHistoryComponent;
import com.raldaro.adk.configuration.component.Outage;
import com.raldaro.adk.configuration.component.OutagesComponent;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.runtime.product.Product;
import com.raldaro.adk.util.DefaultableBoolean;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

public class DMTemplate extends DMPropertiesObject {
  private static final Log log = new Log(DMTemplate.class);

  /**
   * DEFAULT means no SSR component is written, so collection is left to the default.
   */
  private DefaultableBoolean collectSSR = DefaultableBoolean.DEFAULT;
  /**
   * Left at DEFAULT_TECHNOLOGY, the template fails validation.
   */
  private DefinitionPath technology = DefinitionPathConstants.DEFAULT_TECHNOLOGY;
  private final List<DMOutage> outages = new ArrayList<DMOutage>();
  /**
   * Override maps are keyed by the object's name at the time it is added; removal looks up by the
   * current name.
   */
  private final Map<String, DMPackageProcedures> procOverrides = new HashMap<String, DMPackageProcedures>();
  private final Map<String, DMPackageRules> ruleOverrides = new HashMap<String, DMPackageRules>();
  private String name = null;

  public DMTemplate() {
    // Templates are always their own persistence file root.
    setFileRoot(true);
  }

  public Icon getNewInstanceIcon() {
    return ImageFinder.getImage("adk-icn-new-default-obejcts.gif");
  }

  public Icon getIcon() {
    return ImageFinder.getImage("adk-icn-co-template.gif");
  }

  public String getShortText() {
    if ( (getName() == null) || (getName().trim().length() <= 0)) {
      return "<New Template>";
    }

    return getName();
  }

  public char getCategoryMnemonic() {
    return 't';
  }

  public String getCategory() {
    return "template";
  }

  public DefinitionPath getDefinitionPath() throws DataModelException {
    return new DefinitionPath(getParent().getDefinitionPath(), DefinitionType.TEMPLATE, getName());
  }

  public String getName() {
    if (name == null) {
      // The name is computed lazily from the technology path and cached; setTechnology and load
      // reset it to null so it is recomputed.
      name = TechnologyComponent.toTechnologyPath(technology);
    }
    return name;
  }

  protected boolean isRenamingForbidden() {
    // The name is fixed by the technology, so renaming is refused.
    return true;
  }

  public List<DMObject> getChildren() {
    List<DMObject> ret = new ArrayList<DMObject>();
    ret.addAll(super.getChildren());
    ret.addAll(outages);
    ret.addAll(procOverrides.values());
    ret.addAll(ruleOverrides.values());
    return ret;
  }

  public DMObject copy() throws DataModelException {
    DMTemplate copy = new DMTemplate();
    // The name is not copied; the copy derives it from the copied technology path.
    copy(copy);
    return copy;
  }

  protected void copy(DMTemplate copy) throws DataModelException {
    copy.technology = technology;
    copy.collectSSR = collectSSR;

    copyProperties(copy);

    for (DMOutage outage : outages) {
      // Outages and overrides are deep-copied through their own copy methods and reattached to the
      // new template.
      copy.addOutage(outage.copy());
    }
    for (DMPackageProcedures pkgProcs : procOverrides.values()) {
      copy.addPackageProcedures(pkgProcs.copy());
    }
    for (DMPackageRules pkgRules : ruleOverrides.values()) {
      copy.addPackageRules(pkgRules.copy());
    }
  }

  public void load(PersistentDefinition defn) throws DataModelException {
    if (log.isDebug()) {
      log.debug("load(" + defn + ")");
    }

    TechnologyComponent techComp = (TechnologyComponent) defn.getComponent(ComponentType.TECHNOLOGY);
    if (techComp != null) {
      this.technology = techComp.getPath();
      // The cached name is dropped only when the definition supplies a technology.
      this.name = null;
    }
    LongTermHistoryComponent ssrComp = (LongTermHistoryComponent) defn.getComponent(ComponentType.SSR);
    // Three-way mapping: no SSR component gives DEFAULT; otherwise its enabled flag gives TRUE or
    // FALSE.
    this.collectSSR = ssrComp != null ?
        ssrComp.isEnabled() ? DefaultableBoolean.TRUE : DefaultableBoolean.FALSE : DefaultableBoolean.DEFAULT;

    loadProperties(defn);

    // Outages are cleared, but the override maps are not; a loaded package replaces an entry with
    // the same name and other entries stay.
    this.outages.clear();
    OutagesComponent outComp = (OutagesComponent) defn.getComponent(ComponentType.OUTAGES);
    if (outComp != null) {
      for (Outage outage : outComp.getOutages()) {
        addOutage(new DMOutage(outage));
      }
    }

    // load children
    for (PersistentDefinition childDefn : defn.getChildren()) {
      // Explicit package children load before the placeholder pass, so their overrides win.
      addChild(childDefn);
    }

    // add DMPackageProcedures and DMPackageRules for any technology packages that aren't explicitly defined.
    for (DMPackage pkg : ((DMAgent) getRoot()).getPackagesByTechnology(getTechnology())) {
      // package procedures
      if (!procOverrides.containsKey(pkg.getName())) {
        DMPackageProcedures pkgProcs = new DMPackageProcedures(true);
        pkgProcs.setName(pkg.getName());
        addPackageProcedures(pkgProcs);
      }

      // package rules
      if (!ruleOverrides.containsKey(pkg.getName())) {
        DMPackageRules pkgRules = new DMPackageRules(true);
        pkgRules.setName(pkg.getName());
        addPackageRules(pkgRules);
      }
    }
  }

  private void addChild(PersistentDefinition defn) throws DataModelException {
    if (log.isDebug()) {
      log.debug(this + ": Adding child: " + defn);
    }

    switch (defn.getDefinitionType()) {
      case PACKAGE:
        // One PACKAGE definition feeds both maps: the same definition is read once as procedures
        // and once as rules.
        addPackageProcedures(new DMPackageProcedures(defn));
        addPackageRules(new DMPackageRules(defn));
        break;
      default:
        // Any child type other than PACKAGE aborts the load.
        throw new DataModelException("Unsupported child type: " + defn.getDefinitionType());
    }
  }

  public PersistentDefinition toPersistentDefinition() throws DataModelException {
    // Rooted at the agent path rather than the parent's path, with the product definition path set
    // as the provider path.
    DefinitionProvider persistentDefinition = new DefinitionProvider(DefinitionPathConstants.AGENT, DefinitionType.TEMPLATE, getName());

    try {
      persistentDefinition.setDefinitionProviderPath(Product.getProductDefinitionPath());
      saveToDefinition(persistentDefinition);
      return persistentDefinition;
    } catch (ADKException exception) {
      throw new DataModelException("Unable to save DMTemplate", exception);
    }
  }

  protected void saveToDefinition(PersistentDefinition defn) throws ADKException {
    // Properties
    saveProperties(defn);

    // Component: Technology Path
    defn.setComponent(new TechnologyComponent(this.technology));

    // Component: collectSSR
    if (collectSSR != DefaultableBoolean.DEFAULT) {
      defn.setComponent(new LongTermHistoryComponent(collectSSR == DefaultableBoolean.TRUE));
    }

    // Component: Outages
    Collection<Outage> outages = new ArrayList<Outage>();
    for (DMOutage out : this.outages) {
      outages.add(out.save());
    }
    OutagesComponent outComp = new OutagesComponent(outages);
    defn.setComponent(outComp);

    // get all packages involved
    Set<String> pkgNames = new HashSet<String>();
    // The union of both maps' keys, so a package with only procedures or only rules is still
    // handled.
    pkgNames.addAll(procOverrides.keySet());
    pkgNames.addAll(ruleOverrides.keySet());

    for (String pkgName : pkgNames) {
      if (Strings.isNullOrEmpty(pkgName)) {
        // Null or empty package names are reported in a dialog and skipped rather than written.
        Dialogs.showErrorDialog("Came across null package name); skipping...");
        continue;
      }

      PersistentDefinition pkgDefn = new PersistentDefinition(getDefinitionPath(), DefinitionType.PACKAGE, pkgName);
      pkgDefn.setDisplayName(pkgName);

      boolean autoGenerated = true;

      // package procedures
      DMPackageProcedures pkgProcs = procOverrides.get(pkgName);
      if (pkgProcs != null) {
        if (!pkgProcs.isAutoGenerated()) {
          autoGenerated = false;
        }
        pkgProcs.saveToDefinition(pkgDefn);
      }

      // package rules
      DMPackageRules pkgRules = ruleOverrides.get(pkgName);
      if (pkgRules != null) {
        if (autoGenerated) {
          if (!pkgRules.isAutoGenerated()) {
            autoGenerated = false;
          }
        }
        pkgRules.saveToDefinition(pkgDefn);
      }

      if (!autoGenerated || !pkgDefn.getChildren().isEmpty()) {
        defn.addDefinition(pkgDefn);
      }
    }
  }

  public DMPackageProcedures findPackageProcedures(String pkgName) {
    return procOverrides.get(pkgName);
  }

  public DMPackageRules findPackageRules(String pkgName) {
    return ruleOverrides.get(pkgName);
  }

  public Collection<DMOutage> getOutages() {
    return Collections.unmodifiableCollection(outages);
  }

  public void addOutage(DMOutage out) {
    outages.add(out);
    out.setParent(this);
  }

  public void removeOutage(DMOutage out) {
    outages.remove(out);
  }

  protected void clearOutages() {
    outages.clear();
  }

  public Collection<DMPackageRules> getPackageRules() {
    return Collections.unmodifiableCollection(ruleOverrides.values());
  }

  public void addPackageRules(DMPackageRules d) {
    ruleOverrides.put(d.getName(), d);
    d.setParent(this);
  }

  public void removePackageRules(DMPackageRules d) {
    ruleOverrides.remove(d.getName());
  }

  protected void clearPackageRules() {
    ruleOverrides.clear();
  }

  protected void clearPackageProcedure() {
    procOverrides.clear();
  }

  public Collection<DMPackageProcedures> getPackageProcedures() {
    return Collections.unmodifiableCollection(procOverrides.values());
  }

  public void addPackageProcedures(DMPackageProcedures p) {
    procOverrides.put(p.getName(), p);
    p.setParent(this);
  }

  public void removePackageProcedures(DMPackageProcedures p) {
    procOverrides.remove(p.getName());
  }

  public void setTechnology(DefinitionPath technology) {
    this.technology = technology;
    this.name = null;
  }

  public DefinitionPath getTechnology() {
    return technology;
  }

  public DefaultableBoolean getCollectSSR() {
    return collectSSR;
  }

  public void setCollectSSR(DefaultableBoolean collectSSR) {
    this.collectSSR = collectSSR;
  }

  protected void doValidate() throws ValidationException {
    super.doValidate();

    // The placeholder DEFAULT_TECHNOLOGY counts as undefined, just like null.
    if ( (technology == null) || (technology.equals(DefinitionPathConstants.DEFAULT_TECHNOLOGY)))
      throw new ValidationException(this, getCategory(true) + " [" + getName() + "]: technology must be defined");

    // Children are validated only after the template's own checks pass.
    validateChildren();
  }
}
