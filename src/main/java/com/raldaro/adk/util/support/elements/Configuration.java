package com.raldaro.adk.util.support.elements;

import com.raldaro.adk.util.support.SnapshotLogger;
import com.raldaro.adk.util.support.SupportBundle;

/**
 * Create a support bundle directory for the conf directory files
 */
public class Configuration implements SnapshotElement
{
   public static final String DESCRIPTION = "Configuration";

   public String getSnapshotElementDescription()
   {
      return DESCRIPTION;
   }

   /**
    * Copies the directory named by the com.raldaro.adk.conf property into the installation folder,
    * under the same "PreviousVersionConf" label that Backup uses. A failure while adding is
    * recorded under the property name. A failure in setCurrentDir propagates.
    */
   public void produceSnapshotElement(SupportBundle bundle, SnapshotLogger logger)
   {
      logger.logTrace(getSnapshotElementDescription(), "started");
      try
      {
         bundle.setCurrentDir(SupportBundle.ZIP_INSTALLATION_DIR);
         try
         {
            bundle.addDir(System.getProperty("com.raldaro.adk.conf"), true, "PreviousVersionConf");
         }
         catch (Exception e)
         {
            try
            {
               bundle.addException("com.raldaro.adk.conf", e);
            }
            catch (Exception dontIgnore)
            {
               logger.logErrorException(getSnapshotElementDescription(), "Error adding exception info", dontIgnore);
            }
         }
      }
      finally
      {
         logger.logTrace(getSnapshotElementDescription(), "finished");
      }
   }
}
