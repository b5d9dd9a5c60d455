/*
 * Copies the backup folder under the directory named by the com.raldaro.adk.install.dir property
 * into the bundle's installation directory, with the label PreviousVersionConf. A failure while
 * adding the folder is recorded in the bundle under the folder path, and only a failure to record
 * it is logged. A failure in setCurrentDir is not caught and propagates after the finish trace is
 * written.
 */
package com.raldaro.adk.util.support.elements;

import com.raldaro.adk.util.support.SnapshotLogger;
import com.raldaro.adk.util.support.SupportBundle;

import java.io.File;

/**
 * Create a support bundle with any previous version backed up conf
 */
public class Backup implements SnapshotElement
{
   public static final String DESCRIPTION = "Backup";

   public String getSnapshotElementDescription()
   {
      return DESCRIPTION;
   }

   public void produceSnapshotElement(SupportBundle bundle, SnapshotLogger logger)
   {
      logger.logTrace(getSnapshotElementDescription(), "started");
      try
      {
         bundle.setCurrentDir(SupportBundle.ZIP_INSTALLATION_DIR);
         try
         {
            // If the property is unset, System.getProperty returns null and the concatenation
            // produces a path beginning with the text "null".
            String dirName = System.getProperty("com.raldaro.adk.install.dir") + File.separator + "backup"; 
            bundle.addDir(dirName, true, "PreviousVersionConf");
         }
         catch (Exception e)
         {
            try
            {
               bundle.addException(System.getProperty("com.raldaro.adk.install.dir") + File.separator + "backup", e);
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
