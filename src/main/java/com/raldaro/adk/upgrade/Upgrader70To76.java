/*
 * Runs two configuration changes after the configuration has been loaded. First it replaces
 * licenseservice.xml in the SERVICE directory with the ServiceDefaults copy, and when that file is
 * moved it asks the UpgradeManager for a configuration reload. Then it copies the SQL Server
 * template's FileLocations and FileSizes properties onto the Windows OS template. That copy works
 * through the ConfigurationStore and saves the Windows template with updateDefinition.
 */
package com.raldaro.adk.upgrade;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;
import com.raldaro.adk.util.log.Log;

import java.io.File;

public class Upgrader70To76 extends Upgrader
{

   private static final Log log = new Log(Upgrader70To76.class);
   /**
    * Kept only so deleteLicenseServiceConfig can flag that the configuration must be reloaded
    * after the file on disk changes.
    */
   private final UpgradeManager upgradeManager;

   public Upgrader70To76(AgentReport pAgentReport, ConfigurationStore pCfgStore,UpgradeManager pUpgradeManager)
   {
      super(pAgentReport,pCfgStore);
      upgradeManager = pUpgradeManager;
   }

   @Override
   protected void doUpgradeAfterConfigLoaded() throws ADKException
   {

      // The file swap runs before the template copy, so if the swap throws, the template copy is
      // not attempted.
      deleteLicenseServiceConfig();
      copyDefaultFilesStuff();
      
   }

   private void copyDefaultFilesStuff() throws ADKException
   {
      if (log.isDebug())
      {
         log.debug(this + ".copyDefaultFilesStuff()");
      }
      PersistentDefinition sqlServerTemplateDefinition = getCfgStore().findDefinitionByPath(DefinitionPathConstants.DATABASE_SQLSERVER_TEMPLATE);
      // The assertion is checked only when the JVM runs with assertions enabled; the template is
      // expected to be in the store.
      assert sqlServerTemplateDefinition != null : "Missing template: " + DefinitionPathConstants.DATABASE_SQLSERVER_TEMPLATE;
      // The cast assumes the PROPERTIES component is a PropertiesComponent; a template without one
      // takes the logging-only branch below.
      PropertiesComponent sqlServerPropertiesComponent = (PropertiesComponent)sqlServerTemplateDefinition.getComponent(ComponentType.PROPERTIES);
      if (sqlServerPropertiesComponent == null)
      {
         if (log.isDebug())
         {
            log.debug(this + ".copyDefaultFilesStuff() - SQL Server template has no properties");
         }
      }
      else
      {
         Property fileLocationsProperty = sqlServerPropertiesComponent.getProperty("FileLocations");
         Property fileSizesProperty = sqlServerPropertiesComponent.getProperty("FileSizes");
         // Both properties are needed: if either is missing on the SQL Server template, nothing is
         // copied and the Windows template is left as it is.
         if (fileLocationsProperty == null || fileSizesProperty == null)
         {
            if (log.isDebug())
            {
               log.debug(this + ".copyDefaultFilesStuff() - SQL Server template has no file monitoring config");
            }
         }
         else
         {
            PropertiesComponent windowsPropertiesComponent = null;
            
            PersistentDefinition osWindowsTemplateDefinition = getCfgStore().findDefinitionByPath(DefinitionPathConstants.OS_WINDOWS_TEMPLATE);
            assert osWindowsTemplateDefinition != null : "Missing template: " + DefinitionPathConstants.OS_WINDOWS_TEMPLATE;
            windowsPropertiesComponent = (PropertiesComponent)osWindowsTemplateDefinition.getComponent(ComponentType.PROPERTIES);
            // If the Windows template has no properties, an empty component is used, so the copied
            // pair becomes its only content.
            if (windowsPropertiesComponent == null)
            {
               windowsPropertiesComponent = new PropertiesComponent();
            }
            CaseInsensitiveHashMap<Property> propertiesMap = windowsPropertiesComponent.asPropertiesMap();
            // Only FileLocations is tested. If it exists, the Windows template is left alone; if
            // it is absent, both keys are written, replacing any FileSizes already there.
            if (propertiesMap.containsKey("FileLocations"))
            {
               if (log.isDebug())
               {
                  log.debug(this + ".copyDefaultFilesStuff() - Windows template already had file monitoring config");
               }
            }
            else
            {
               // The same Property instances read from the SQL Server template are put in the map,
               // whose keys are matched case-insensitively.
               propertiesMap.put("FileLocations",fileLocationsProperty);
               propertiesMap.put("FileSizes",fileSizesProperty);
               // A new PropertiesComponent built from the map's values replaces the Windows
               // component, and the template is then written back through the store.
               osWindowsTemplateDefinition.setComponent(new PropertiesComponent(propertiesMap.values()));
               getCfgStore().updateDefinition(osWindowsTemplateDefinition);
               if (log.isDebug())
               {
                  log.debug(this + ".copyDefaultFilesStuff() - copied file monitoring config to Windows template");
               }
            }
         }
      }
   }

   /**
    * Replaces SERVICE/licenseservice.xml with the one from ServiceDefaults. Nothing is done unless
    * both directories and the service file exist.
    */
   private void deleteLicenseServiceConfig() throws ADKException
   {
      if (log.isDebug())
      {
         log.debug(this + ".deleteLicenseServiceConfig()");
      }
      // The com.raldaro.adk.conf system property must be set, since File rejects a null path.
      File confDir = new File(System.getProperty("com.raldaro.adk.conf"));
      File serviceDir = new File(confDir,"SERVICE");
      File serviceDefaultsDir = new File(confDir,"ServiceDefaults");
      if (serviceDir.exists() && serviceDefaultsDir.exists())
      {
         File licenseServiceFile = new File(serviceDir,"licenseservice.xml");
         File licenseServiceDefaultFile = new File(serviceDefaultsDir,"licenseservice.xml");
         if (licenseServiceFile.exists())
         {
            // File.delete reports failure by returning false instead of throwing, so the result is
            // turned into an ADKException here and the rename is never tried.
            if (licenseServiceFile.delete() == false)
            {
               String errorMessage = "Failed to delete " + licenseServiceFile;
               log.error(errorMessage);
               throw new ADKException(errorMessage);
            }
            // At this point the service file is already deleted, so a failed move throws with no
            // licenseservice.xml left in SERVICE.
            if (licenseServiceDefaultFile.renameTo(licenseServiceFile) == false)
            {
               String errorMessage = "Failed to move " + licenseServiceDefaultFile + " to " + licenseServiceFile;
               log.error(errorMessage);
               throw new ADKException(errorMessage);
            }
            // This is set only after both the delete and the move succeed, telling the manager
            // that the configuration loaded before this step is out of date.
            upgradeManager.setConfigurationReloadRequired(true);
         }
      }
   }

}
