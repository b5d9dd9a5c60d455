/*
 * Collects, for one package name, the procedure schedules that a product overrides, with the
 * owning product as parent. Built from a PACKAGE definition by keeping only its PROCEDURE
 * children, it writes each schedule back as a child of a given package definition through
 * saveToDefinition. Adding or removing a schedule fires a properties-changed event on the parent,
 * when one is set.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.util.Strings;

import java.util.ArrayList;
import java.util.List;

public class DMProductPackageProcedures extends DMObject
{
   private String name;
   private final List<DMProductProcedureSchedule> productProcedureSchedules= new ArrayList<DMProductProcedureSchedule>();

   public DMProductPackageProcedures() { }
   public DMProductPackageProcedures(String name) { this.name= name; }
   /**
    * While the wrapper is being constructed it has no parent, so adding schedules here fires no
    * change events; children of other types are ignored.
    */
   public DMProductPackageProcedures(PersistentDefinition defn)
   {
      this.name= defn.getName();
      for(PersistentDefinition childDefn : defn.getChildren())
      {
         if (childDefn.getDefinitionType() == DefinitionType.PROCEDURE)
            addProductProcedureSchedule(new DMProductProcedureSchedule(childDefn));
      }
   }

   public String getCategory()
   {
      // A null or blank name falls back to the category "procedure".
      if (getName() != null && getName().trim().length() > 0) return getName();
      else return "procedure";
   }

   protected boolean isValidateNameUniqueness() { return false; }
   public String getName() { return this.name; }
   /**
    * super.setName runs first; if it throws ValidationException, the local name is left unchanged.
    */
   public void setName(String name) throws ValidationException { super.setName(name); this.name= name; }

   public void addProductProcedureSchedule(DMProductProcedureSchedule productProcedureSchedule)
   {
      this.productProcedureSchedules.add(productProcedureSchedule);
      productProcedureSchedule.setParent(this);
      if (getParent() != null) getParent().firePropertiesChanged(false);
   }

   public void removeProductProcedureSchedule(DMProductProcedureSchedule productProcedureSchedule)
   {
      // Removal uses the list's equals matching, and the parent is notified even if the schedule
      // was not present.
      this.productProcedureSchedules.remove(productProcedureSchedule);
      if (getParent() != null) getParent().firePropertiesChanged(false);
   }

   public DMProductProcedureSchedule findProductProcedureSchedule( String procedureName )
   {
      // Matching is case-insensitive and returns the first schedule in list order; a null
      // procedureName matches nothing.
      for( DMProductProcedureSchedule productProcedureSchedule : productProcedureSchedules )
      {
         if( productProcedureSchedule.getName() != null && productProcedureSchedule.getName().equalsIgnoreCase( procedureName ) )
            return productProcedureSchedule;
      }

      return null;
   }

   public List<DMProductProcedureSchedule> getChildren()
   {
      return this.productProcedureSchedules;
   }

   public boolean hasActions() { return false; }

   /**
    * A null argument or one of another type gets -1, placing this wrapper first; a null name sorts
    * before a set name, and names otherwise compare case-insensitively, so "alpha" comes before
    * "Beta".
    */
   public int compareTo(DMObject o)
   {
      if( this == o) { return 0; }
      if (o == null || (o instanceof DMProductPackageProcedures) == false) return -1;
      DMProductPackageProcedures comp= (DMProductPackageProcedures)o;
      if (this.name == null && comp.name == null) return 0;
      if (this.name == null) return -1;
      if (comp.name == null) return 1;

      return this.name.compareToIgnoreCase(comp.name);
   }

   protected void doValidate() throws ValidationException
   {
      // The name check runs before the superclass and child checks, so a nameless wrapper fails
      // without validating its schedules.
      if( Strings.isNullOrEmpty( this.name ) )
         throw new ValidationException( this, "Package name must be defined" );

      super.doValidate();

      validateChildren();
   }

   public DMProductPackageProcedures copy() throws DataModelException
   {
      // The copy has no parent while schedules are added, so no events fire; the caller attaches
      // it, as DMProduct.copy does through addProductPackageProcedures.
      DMProductPackageProcedures copy= new DMProductPackageProcedures();
      copy.name= this.name;
      for(DMProductProcedureSchedule schedule : productProcedureSchedules)
         copy.addProductProcedureSchedule(schedule.copy());
      return copy;
   }

   public void saveToDefinition(PersistentDefinition pkgDefn) throws ADKException
   {
      for(DMProductProcedureSchedule procSchedule : productProcedureSchedules)
         pkgDefn.addDefinition(procSchedule.toPersistentDefinition());
   }

   public PersistentDefinition toPersistentDefinition() throws DataModelException
   {
      // Requires a parent, whose path is extended here with a PACKAGE element named after this
      // wrapper.
      PersistentDefinition defn= new PersistentDefinition(getParent().getDefinitionPath(), DefinitionType.PACKAGE, getName());
      defn.setDisplayName(this.name);

      try
      {
         saveToDefinition(defn);
         return defn;
      }
      catch(ADKException adke)
      {
         throw new DataModelException("Failed to save: " + defn, adke);
      }
   }
   public DefinitionPath getDefinitionPath() throws DataModelException
   {
      return new DefinitionPath(getParent().getDefinitionPath(),DefinitionType.PACKAGE,this.getName());
   }
}
