/*
 * Adds the text returned by FileFinder.dump() as an entry named "FileFinder" in the bundle's agent
 * directory. An exception from dumping or adding is recorded in the bundle under that name, and a
 * failure to record it is logged. Start and finish trace lines surround the work, and a failure in
 * setCurrentDir is not caught.
 */
package com.raldaro.adk.util.support.elements;

import com.raldaro.adk.util.FileFinder;
import com.raldaro.adk.util.support.SnapshotLogger;
import com.raldaro.adk.util.support.SupportBundle;

/**
 * Writes out FileFinder info
 */
public class FileFinderInfo implements SnapshotElement
{
   public static final String DESCRIPTION = "FileFinderInfo";
   /**
    * Entry name inside the bundle, kept separate from DESCRIPTION, which labels the trace and
    * error log lines.
    */
   public static final String FILE_FINDER_FILE_NAME = "FileFinder";
   
   public String getSnapshotElementDescription()
   {
      return DESCRIPTION;
   }

   public void produceSnapshotElement(SupportBundle bundle, SnapshotLogger snapshotLogger)
   {
      snapshotLogger.logTrace(getSnapshotElementDescription(), "started");
      try
      {
         bundle.setCurrentDir("agent");
         try
         {
            bundle.addText(FILE_FINDER_FILE_NAME, FileFinder.dump());
         }
         catch (Exception e)
         {
            try
            {
               bundle.addException(FILE_FINDER_FILE_NAME, e);
            }
            catch (Exception dontIgnore)
            {
               snapshotLogger.logErrorException(getSnapshotElementDescription(), "Error adding exception info", dontIgnore);
            }
         }
      }
      finally
      {
         snapshotLogger.logTrace(getSnapshotElementDescription(), "finished");
      }
   }
}
