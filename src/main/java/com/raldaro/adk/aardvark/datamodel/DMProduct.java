/*
 * Models a product in the agent's data model: the package paths it includes, held in a
 * ProductComponent, plus per-package override wrappers for procedure schedules and for rules. load
 * builds the object from a PersistentDefinition, turning each PACKAGE child into one procedures
 * wrapper and one rules wrapper under the same name. toPersistentDefinition and saveToDefinition
 * write it back, merging both wrappers into one package child. doValidate first rebuilds the
 * shared affectedProcedures and affectedRules lookups from the agent's packages, then rejects a
 * product that leaves out a procedure that something else still needs. Several methods cast the
 * parent to DMAgent, so the product must be attached to an agent before validating, saving or
 * removing packages.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ProductComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DMProduct extends DMPropertiesObject
{
   private final static Log log = new Log(DMProduct.class);

   /**
    * Keyed by package name; addChild fills this map and overrideRules with the same key for every
    * package definition, so the two maps usually share their key sets.
    */
   private final Map<String,DMProductPackageProcedures> overrideProcedures= new HashMap<String,DMProductPackageProcedures>();
   private final Map<String,DMProductPackageRules> overrideRules= new HashMap<String,DMProductPackageRules>();

    /**
     * Rebuilt on each doValidate call by initAffectedProcedures: the lower-case package name of a
     * depended-on procedure, then that procedure's name, maps to the procedures that depend on it.
     */
    private final Map<String, Map<String, Set<DMProcedure>>> affectedProcedures = new HashMap<String, Map<String, Set<DMProcedure>>>();
    /**
     * Also rebuilt on each validation: the lower-case package name, then a procedure's name, maps
     * to the rules that depend on that procedure; every agent package gets an entry, even an empty
     * one.
     */
    private final Map<String, Map<String, Set<DMRule>>> affectedRules = new HashMap<String, Map<String, Set<DMRule>>>();

   private String displayName= null;
   private String name= null;
   private ProductComponent productComponent= null;

   /**
    * A new product starts with the DiagnosticServer agent package already in its package paths and
    * is marked as a file root.
    */
   public DMProduct()
   {
      this.productComponent= new ProductComponent();
      this.productComponent.getPackagePaths().add(new DefinitionPath(DefinitionPath.AGENT,DefinitionType.PACKAGE,"DiagnosticServer"));
      setFileRoot(true);
   }

   /**
    * load runs first and leaves productComponent null when the definition has no PRODUCT
    * component; the fallback matches the no-argument constructor's default, except that
    * setFileRoot is not called here.
    */
   public DMProduct(PersistentDefinition defn) throws DataModelException
   {
      load(defn);

      if (null == productComponent)
      {
         this.productComponent= new ProductComponent();
         this.productComponent.getPackagePaths().add(new DefinitionPath(DefinitionPath.AGENT,DefinitionType.PACKAGE,"DiagnosticServer"));
      }
   }

   public String getCategory() { return "product"; }

   public String getDisplayName()
   {
      return this.displayName;
   }

   public void setDisplayName(String pLongName)
   {
      this.displayName= pLongName;
   }

   public void setName(String pName) throws ValidationException
   {
      // pName must not be null, since trim is called on it; the trimmed value is what both this
      // class and the superclass store, so " 12 " becomes "12".
      this.name= pName.trim();
      super.setName(this.name);
   }

   public String getName()
   {
      return this.name;
   }

   public List<DMObject> getChildren()
   {
      // Superclass children come first, then all procedure wrappers, then all rule wrappers, each
      // group in HashMap order.
      List<DMObject> ret= new ArrayList<DMObject>();
      ret.addAll(super.getChildren());
      ret.addAll(this.overrideProcedures.values());
      ret.addAll(this.overrideRules.values());
      return ret;
   }

   public DMObject copy() throws DataModelException
   {
      // The new product's default DiagnosticServer path does not survive, because copy(DMProduct)
      // replaces the whole ProductComponent.
      DMProduct copy= new DMProduct();
      copy(copy);
      return copy;
   }

   protected void copy(DMProduct copy) throws DataModelException
   {
      copyProperties(copy);
      // Each wrapper is copied and re-added through the add methods, so every copy gets the new
      // product as its parent instead of sharing the originals.
      copy.productComponent= new ProductComponent(this.productComponent);

      for(DMProductPackageProcedures pkgProcs : this.overrideProcedures.values())
         copy.addProductPackageProcedures(pkgProcs.copy());
      for(DMProductPackageRules pkgRules : this.overrideRules.values())
         copy.addProductPackageRules(pkgRules.copy());
   }

   public void load(PersistentDefinition defn) throws DataModelException
   {
      this.displayName= defn.getDisplayName();
      // The name is taken directly from the definition, without the trimming that setName applies.
      this.name= defn.getName();
      loadProperties(defn);
      // This is the step that can leave productComponent null, which the PersistentDefinition
      // constructor then fills in.
      this.productComponent= (ProductComponent)defn.getComponent(ComponentType.PRODUCT);
      if (log.isDebug()) { log.debug("load("+defn+")"); }
      for(PersistentDefinition childDefn : defn.getChildren())
         addChild(childDefn);
   }

   private void addChild(PersistentDefinition defn) throws DataModelException
   {
      if (log.isDebug()) { log.debug(this+": Adding child: "+defn); }
      // Only PACKAGE children are accepted, and each one yields both a procedures wrapper and a
      // rules wrapper named after the package. Any other child type aborts the load with
      // DataModelException, leaving the children added before it in place.
      switch(defn.getDefinitionType())
      {
         case PACKAGE:
            addProductPackageProcedures(new DMProductPackageProcedures(defn));
            addProductPackageRules(new DMProductPackageRules(defn));
            break;
         default: throw new DataModelException("Unsupported child type: "+defn.getDefinitionType());
      }
   }

   public void addProductPackageProcedures(DMProductPackageProcedures p)
   {
      // A wrapper with the same name replaces the earlier one; the parent link is what lets the
      // wrapper's getDefinitionPath resolve under this product.
      this.overrideProcedures.put(p.getName(), p);
      p.setParent(this);
   }

   public void removeProductPackageProcedures(DMProductPackageProcedures p)
   {
      // Removal is by name: whatever wrapper is stored under p's name is removed, whether or not
      // it is p itself.
      this.overrideProcedures.remove(p.getName());
   }

   public void addProductPackageRules(DMProductPackageRules p)
   {
      this.overrideRules.put(p.getName(), p);
      p.setParent(this);
   }

   public void removeProductPackageRules(DMProductPackageRules p)
   {
      this.overrideRules.remove(p.getName());
   }

   public DefinitionPath getDefinitionPath() throws DataModelException
   {
      // Requires a parent; the product's path is the parent's path extended with a PRODUCT element
      // named after the product.
      return new DefinitionPath(this.getParent().getDefinitionPath(),DefinitionType.PRODUCT,this.getName());
   }

   public PersistentDefinition toPersistentDefinition() throws DataModelException
   {
      // The definition is rooted at the fixed AGENT path, but saveToDefinition still calls
      // getDefinitionPath for the package children, so a parent is needed here too.
      DefinitionProvider defn= new DefinitionProvider(DefinitionPathConstants.AGENT, DefinitionType.PRODUCT, this.getName());
      defn.setDisplayName(getDisplayName());
      defn.setDefinitionProviderPath(DefinitionPathConstants.AGENT);
      try
      {
         saveToDefinition(defn);
         return defn;
      }
      catch(ADKException exception)
      {
         // An ADKException from saving is wrapped so that callers only deal with
         // DataModelException.
         throw new DataModelException("Unable to save DMProduct",exception);
      }
   }

   protected void saveToDefinition(PersistentDefinition defn) throws ADKException
   {
      saveProperties(defn);
      defn.setComponent(this.productComponent);

      // Taking the union of both key sets means a package with only procedure overrides, or only
      // rule overrides, is still written.
      Set<String> pkgNames= new HashSet<String>();
      pkgNames.addAll(this.overrideProcedures.keySet());
      pkgNames.addAll(this.overrideRules.keySet());
      for(String pkgName : pkgNames)
      {
         // Null or empty names are reported to the user in a dialog and skipped instead of
         // aborting the save.
         if (Strings.isNullOrEmpty(pkgName)) { Dialogs.showErrorDialog("Came across null package name); skipping..."); continue; }
         PersistentDefinition pkgDefn= new PersistentDefinition(this.getDefinitionPath(), DefinitionType.PACKAGE, pkgName);
         pkgDefn.setDisplayName(pkgName);


         // Both wrappers write into the same package definition, procedures first; a wrapper with
         // no children adds nothing.
         DMProductPackageProcedures pkgProcs= this.overrideProcedures.get(pkgName);
         if (pkgProcs != null && pkgProcs.getChildren().isEmpty() == false)
            pkgProcs.saveToDefinition(pkgDefn);

         DMProductPackageRules pkgRules= this.overrideRules.get(pkgName);
         if (pkgRules != null && pkgRules.getChildren().isEmpty() == false)
            pkgRules.saveToDefinition(pkgDefn);

         // A package with no overrides at all leaves no trace in the saved product definition.
         if (!pkgDefn.getChildren().isEmpty())
            defn.addDefinition(pkgDefn);
      }
   }

   public String getShortText()
   {
      // A null or blank name shows as a placeholder, so a name of "  " displays as "<New
      // Product>".
      if (this.getName() != null && this.getName().trim().length() > 0) return this.getName();
      else return "<New Product>";
   }

   protected void doValidate() throws ValidationException
   {
      try {
         // Product names are product numbers: "42" passes, while "4a" or a null name fails here,
         // since parseInt throws NumberFormatException for null too; values beyond int range such
         // as "99999999999" also fail.
         Integer.parseInt(getName());
      }catch(NumberFormatException exception)
      {
         throw new ValidationException(this,"Product ["+getName()+"]: product number must be numeric");
      }

      //Product Packages Procedures validation
      initAffectedProcedures();
      // Example: procedure Report in package Core depends on procedure Collect in package Stats,
      // so affectedProcedures maps "stats" to "Collect" to {Report}. If this product's Stats
      // wrapper marks Collect as ignored, Report is searched for in all override packages; unless
      // it is found and marked ignored too, validation fails. A procedure with no override
      // schedule counts as used.
      for(DMProductPackageProcedures procedures : this.overrideProcedures.values())
      {
         for(DMProductProcedureSchedule procedure : procedures.getChildren())
         {
            //If the procedure is not used in this product
            if(procedure.isProcedureIgnored())
            {
               String packageName = procedures.getName();

               // Does there exist a procedure that is using this procedure
               Map<String, Set<DMProcedure>> affectedPackageProcedures = affectedProcedures.get(packageName.toLowerCase());
               if(null != affectedPackageProcedures)
               {
                  String procedureName = procedure.getName();
                  // This lookup matches the schedule's name exactly, whereas findOverrideProcedure
                  // below matches case-insensitively.
                  Set<DMProcedure> affectedProcedureSet = affectedPackageProcedures.get(procedureName);
                  if(null != affectedProcedureSet)
                  {
                     //Yes, so now go through each affected procedure
                     for(DMProcedure affectedProcedure : affectedProcedureSet)
                     {
                        //Get affected procedure name
                        String affectedProcedureName = affectedProcedure.getName();
                        //Find ProductProcedureSchedule for the affected procedure
                        DMProductProcedureSchedule affectedProductProcedure = findOverrideProcedure(affectedProcedureName);

                        // Checks if affected product procedure is ignored by another DMProductProcedureSchedule
                        boolean affectedProcedureIgnored = null != affectedProductProcedure ? affectedProductProcedure.isProcedureIgnored() : false;

                        //There exist a affected procedures that is not ignored.
                        if(!affectedProcedureIgnored)
                           throw new ValidationException(this,"Procedure ["+ affectedProcedure.getName()+"] depends on Procedure [" + procedure.getName()+ "] which is not used in this product. Please either set procedure ["+ affectedProcedure.getName()+"] to not used or set procedure ["+procedure.getName()+"] to used.");
                     }
                  }
               }

               // Does there exist a rule that is using this procedure
               Map<String, Set<DMRule>> affectedPackageRules = affectedRules.get(packageName.toLowerCase());
               if(null != affectedPackageRules)
               {
                  String procedureName = procedure.getName();
                  // Rules follow the same pattern, keyed by the ignored procedure's name and
                  // checked against the rules wrappers' ignore flags.
                  Set<DMRule> affectedRuleSet = affectedPackageRules.get(procedureName);
                  if(null != affectedRuleSet)
                  {
                     //Yes, so now go through each affected rule
                     for(DMRule affectedRule : affectedRuleSet)
                     {
                        //Get affected rule name
                        String affectedRuleName = affectedRule.getName();
                        //Find ProductPackageRule for the affected rule
                        DMProductPackageRule affectedProductPackageRule = findOverrideRule(affectedRuleName);

                        // Checks if affected rule is ignored by a DMProductPackageRule
                        boolean affectedProcedureIgnored = null != affectedProductPackageRule ? affectedProductPackageRule.isIgnored() : false;

                        //There exist a affected rule that is not ignored.
                        if(!affectedProcedureIgnored)
                           throw new ValidationException(this,"Rule ["+ affectedRule.getName()+"] depends on Procedure [" + procedure.getName()+ "] which is not used in this product. Please either set rule ["+ affectedRule.getName()+"] to not used or set procedure ["+procedure.getName()+"] to used.");
                     }
                  }
               }
            }
         }
      }

      //We should make sure that product name is unique

      DMAgent agent = (DMAgent) getParent();
      // The cast requires the parent to be a DMAgent; products with a null name are skipped, and
      // the comparison is case-sensitive on the exact string, so "12" and "012" count as
      // different.
      Collection<DMProduct> products = agent.getProducts();
      //Check uniqueness of the product name
      for(DMProduct product : products)
      {
         if(product!=this)
         {
            if(product.getName()!=null)
            {
               if(product.getName().equals(getName())) {
                  throw new ValidationException(this,"Product ["+getName()+"]: product number must be unique");
               }
            }
         }
      }
   }

    /**
     * Find a override procedure for procedure name
     * @param procedureName
     * @return If there is a procedures that uses an overriden procedure schedule return it. Otherwise null.
     */
    private DMProductProcedureSchedule findOverrideProcedure(String procedureName){
        // Searches the package wrappers in HashMap order and returns the first case-insensitive
        // name match, so a name present in two packages resolves to whichever wrapper is met
        // first.
        DMProductProcedureSchedule overrideProcedure = null;
        for(DMProductPackageProcedures procedures : this.overrideProcedures.values())
        {
            overrideProcedure = procedures.findProductProcedureSchedule(procedureName);
            if(null!=overrideProcedure)
                return overrideProcedure;
        }

        return overrideProcedure;
    }

    /**
     * Find a override rule for rule name
     * @param ruleName
     * @return If there is a rule that uses an overriden rule schedule return it. Otherwise null.
     */
    private DMProductPackageRule findOverrideRule(String ruleName){
        // Same search over the rules wrappers, returning the first match from
        // findProductPackageRule, or null.
        DMProductPackageRule overrideRule = null;
        for(DMProductPackageRules rules : this.overrideRules.values())
        {
            overrideRule = rules.findProductPackageRule(ruleName);
            if(null!=overrideRule)
                return overrideRule;
        }

        return overrideRule;
    }

    /**
     * Initializes lookup maps that know which procedures and rules depend on another procedure,
     * keyed by lower-case package name and then by procedure name.
     */
    private void initAffectedProcedures(){
        // Should invoke reset prior initializing the affected procedures and rules.
        // Otherwise, it will double the value of the collections
        affectedProcedures.clear();
        affectedRules.clear();

        DMAgent agent = getAgent();

        for(DMPackage pkg : agent.getPackages()){
            Map<String, Set<DMRule>> affectedRulesMap = new HashMap<String, Set<DMRule>>();
            // A package with a null name is filed under the empty-string key.
            String lowerName = pkg.getName()==null?"":pkg.getName().toLowerCase();
            affectedRules.put(lowerName,affectedRulesMap);

            //Go through all the procedures in the package
            for(DMProcedure procedure : pkg.getProcedures())
            {
                //Get dependencies of the procedure
                for(DMDependency dependency : procedure.getDependencies())
                {
                    // Every dependency must resolve to a procedure here, since the result is
                    // dereferenced without a null check. The map is keyed by the depended-on
                    // procedure's name and holds the procedures that depend on it. It is filed
                    // under the depended-on procedure's package; a name of the form
                    // <package>$<procedure> is looked up in that package.
                    Identifier id = new FixedIdentifier(dependency.getName());
                    // For a package-wild identifier, the procedure is found through the agent
                    // alone by its table name.
                    DMProcedure dependentProcedure = id.isPackageWild() ? agent.findProcedure(id.getTableName())
                            : agent.findPackage(id.getPackageName()).findProcedure(id.getTableName());
                    String dependentKey = dependentProcedure.getPackage().getName();
                    Map<String, Set<DMProcedure>> targetMap = affectedProcedures.computeIfAbsent(
                            dependentKey==null?"":dependentKey.toLowerCase(), k -> new HashMap<String, Set<DMProcedure>>());

                    // Get-or-create; a procedure that lists the same dependency twice still
                    // appears once, because the value is a set.
                    Set<DMProcedure> affectedProceduresSet = targetMap.get(dependentProcedure.getName());
                    if(null == affectedProceduresSet){
                        affectedProceduresSet = new HashSet<DMProcedure>();
                        targetMap.put(dependentProcedure.getName(),affectedProceduresSet);
                    }
                    affectedProceduresSet.add(procedure);
                }

                //Get dependent rules of the procedure
                for(DefinitionPath definitionPath : procedure.getDependentRules())
                {
                    // Rules are filed under the procedure itself within its own package's map;
                    // each dependent rule path is reduced to its RULE element name and resolved
                    // through the agent.
                    Set<DMRule> affectedRulesSet = affectedRulesMap.get(procedure.getName());
                    if(null == affectedRulesSet){
                        affectedRulesSet = new HashSet<DMRule>();
                        affectedRulesMap.put(procedure.getName(),affectedRulesSet);
                    }
                    DMRule affectedRule = agent.findRule(definitionPath.getDefinitionNameForType(DefinitionType.RULE));
                    affectedRulesSet.add(affectedRule);

                }
            }
        }
    }

    /**
     * Without a component the product contains no packages; otherwise membership uses
     * DefinitionPath equality.
     */
    public boolean hasProductPakage(DefinitionPath packageDefinitionPath)
   {
      if (null != this.productComponent)
        return this.productComponent.getPackagePaths().contains(packageDefinitionPath);
      return false;
   }
   /**
    * The empty list returned when there is no component is created on each call, so adding to it
    * does not change the product.
    */
   public List<DefinitionPath> getPackagePaths()
   {
      if (null != this.productComponent)
         return productComponent.getPackagePaths();

      return new ArrayList<DefinitionPath>();
   }

   /**
    * Replaces the whole component, discarding the package paths it held before.
    */
   public void setPackagePaths(List<DefinitionPath> newPackagePaths)
   {
      this.productComponent= new ProductComponent( newPackagePaths );
   }

   public DMProductPackageProcedures getProductPackageProcedures(String packageName)
   {
         return this.overrideProcedures.get(packageName);
   }

   public Map<String,DMProductPackageProcedures> getProductPackageProcedures()
   {
      return this.overrideProcedures;
   }

   public DMProductPackageRules getProductPackageRules(String packageName)
   {
      return this.overrideRules.get(packageName);
   }

   public Map<String,DMProductPackageRules> getProductPackageRules()
   {
      return this.overrideRules;
   }

   public void addPackagePath( DefinitionPath packageDefinitionPath )
   {
      // Requires a non-null productComponent; a path that is already present is ignored, otherwise
      // it is appended and the component is rebuilt from the same list.
      List<DefinitionPath> packagePaths = productComponent.getPackagePaths();
      if( !packagePaths.contains( packageDefinitionPath ) )
      {
         packagePaths.add( packageDefinitionPath );
         productComponent = new ProductComponent( packagePaths );
   }
  }

   /**
    * Besides dropping the path, the package's override wrappers are looked up by the path's
    * PACKAGE name, removed, and each removal is announced through the agent's data model, which
    * requires the parent to be a DMAgent whenever a wrapper exists.
    */
   public void removePackagePath(DefinitionPath packageDefinitionPath)
   {
      List<DefinitionPath> packagePaths = productComponent.getPackagePaths();
      if(packagePaths.contains(packageDefinitionPath)){
         packagePaths.remove( packageDefinitionPath );
         productComponent = new ProductComponent( packagePaths );
     }
       DMProductPackageProcedures productPackageProcedures = getProductPackageProcedures(packageDefinitionPath.getDefinitionNameForType(DefinitionType.PACKAGE));
       if(null!=productPackageProcedures){
           removeProductPackageProcedures(productPackageProcedures);
           ((DMAgent)getParent()).getDataModel().fireDataModelObjectRemoved(this,productPackageProcedures);
       }
       DMProductPackageRules productPackageRules = getProductPackageRules(packageDefinitionPath.getDefinitionNameForType(DefinitionType.PACKAGE));
       if(null!=productPackageRules){
           removeProductPackageRules(productPackageRules);
           ((DMAgent)getParent()).getDataModel().fireDataModelObjectRemoved(this,productPackageRules);
       }
   }

    /**
     * Checks each DMProductProcedureSchedule that has a lucy collection name. If lucy is enabled for the
     * underlying procedure and its collection name differs from the schedule's, the schedule's collection
     * name is updated.
     * If lucy is not enabled for the underlying procedure, the schedule's lucy will be disabled
     * and its collection name, schedule will be set to null.
     */
    @Override
    public void fixSENames() {

        // The map key is the package name used to find the DMPackage; a schedule whose package or
        // procedure the agent no longer has is left unchanged.
        for(Map.Entry<String, DMProductPackageProcedures> entry:overrideProcedures.entrySet()){
            List<DMProductProcedureSchedule> children = entry.getValue().getChildren();
            for (DMProductProcedureSchedule dmProductProcedureSchedule : children) {
               String collectionName = dmProductProcedureSchedule.getLucyCollectionName();
               if(collectionName!=null){
                   DMPackage dmPackage = getAgent().findPackage(entry.getKey());
                   if(dmPackage!=null)
                   {
                      DMProcedure dmProcedure = dmPackage.findProcedure(dmProductProcedureSchedule.getName());
                      if(dmProcedure!=null)
                      {
                          if(dmProcedure.isLucyEnabled())
                          {
                             // The collection name of an enabled procedure is dereferenced, so it
                             // must not be null here; each change fires a properties-changed event
                             // on this product.
                             String lucyCollectionName = dmProcedure.getLucyCollectionName();
                             if(!lucyCollectionName.equals(collectionName)){
                                dmProductProcedureSchedule.setLucyCollectionName(lucyCollectionName);
                                firePropertiesChanged(false);
                             }
                          }
                          else{
                              if(dmProductProcedureSchedule.isLucyEnabled()){
                                  dmProductProcedureSchedule.setLucyEnabled(false);
                                  dmProductProcedureSchedule.setLucyCollectionName(null);
                                  dmProductProcedureSchedule.setLucySchedule(null);
                                  firePropertiesChanged(false);
                              }
                          }
                      }
                   }
               }
            }
        }
   }

}
