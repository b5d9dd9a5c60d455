/*
 * Holds one package's entry in a product: its path, name, description and an enabled flag paired
 * with the value it started from, so that hasChanged and reset can compare or restore an edit.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.configuration.definition.DefinitionPath;

/**
 * Represents a product package.
 */
public class DMProductPackage extends DMObject
{

   public DMProductPackage()
   {
   }

   /**
    * Copies only the five fields declared here; state inherited from DMObject is not copied.
    */
   public DMProductPackage(DMProductPackage productPackage)
   {
      this.packageDefinitionPath = productPackage.packageDefinitionPath;
      this.packageEnabled = productPackage.packageEnabled;
      this.originalPackageEnabled = productPackage.originalPackageEnabled;
      this.packageName = productPackage.packageName;
      this.packageDescription = productPackage.packageDescription;
   }

   private DefinitionPath packageDefinitionPath;
   private boolean originalPackageEnabled = false;
   private boolean packageEnabled = false;
   private String packageDescription;
   private String packageName;

   public boolean isPackageEnabled()
   {
      return packageEnabled;
   }

   public void setPackageEnabled(boolean packageEnabled)
   {
      this.packageEnabled = packageEnabled;
   }

   public DefinitionPath getPackageDefinitionPath()
   {
      return packageDefinitionPath;
   }

   public void setPackageDefinitionPath(DefinitionPath packageDefinitionPath)
   {
      this.packageDefinitionPath = packageDefinitionPath;
   }

   public String getPackageDescription()
   {
      return packageDescription;
   }

   public void setPackageDescription(String packageDescription)
   {
      this.packageDescription = packageDescription;
   }

   /**
    * Only the enabled flag counts: with an original of false and a current value of true this
    * returns true, and after reset it returns false again.
    */
   public boolean hasChanged()
   {
      return originalPackageEnabled != packageEnabled;
   }

   public void reset()
   {
      // Leaves originalPackageEnabled untouched, so a later hasChanged returns false.
      packageEnabled = originalPackageEnabled;
   }

   public boolean isOriginalPackageEnabled()
   {
      return originalPackageEnabled;
   }

   public void setOriginalPackageEnabled(boolean originalPackageEnabled)
   {
      this.originalPackageEnabled = originalPackageEnabled;
   }

   public String getPackageName()
   {
      return packageName;
   }

   public void setPackageName(String packageName)
   {
      this.packageName = packageName;
   }
}
