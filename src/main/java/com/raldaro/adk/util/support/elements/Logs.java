/*
 * Copies entries from the directory named by the com.raldaro.adk.logdir property into the bundle's
 * logs directory, keeping only names that match a list of wildcard patterns. The default list
 * matches any name containing a dot, any name containing "Upgrade Report", and the clients folder.
 * A caller can pass its own list, plus a qualifier that is appended to the element description.
 * Matching directories are added whole, except one named snapshots in any letter case. An error on
 * one entry is recorded and the loop continues with the next.
 */
package com.raldaro.adk.util.support.elements;

import com.raldaro.adk.util.support.SnapshotLogger;
import com.raldaro.adk.util.support.SupportBundle;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Pattern;

/**
 * Clients pass in a concrete implementation of this class to the SnapshotAgent
 * to create a snapshot element for logs.
 */
public class Logs implements SnapshotElement
{
   public static final String DESCRIPTION = "Logs";
   public static final String SNAPSHOTS_DIR = "snapshots";
   public static final String CLIENTS_DIR = "clients";

   /**
    * A null collection makes isGoodFile accept every entry in the directory.
    */
   private final Collection<String> logsToCollect; //Patterns for client log file names
   /**
    * The pattern "*.*" only matches names that contain a dot, so the dotless clients folder needs
    * its own entry.
    */
   private static final String[] LOGS_TO_COLLECT = {"*.*", "*Upgrade Report*", CLIENTS_DIR};
   private final String elementDescription;

   /**
    * Example: a null or empty qualifier gives "Logs", and "agent" gives "Logs_agent".
    */
   public static String createElementDescription(String qualifier)
   {
      if (qualifier == null || qualifier.length() == 0)
      {
         return Logs.DESCRIPTION;
      }

      return Logs.DESCRIPTION + "_" + qualifier;
   }

   public Logs()
   {
      this(Arrays.asList(LOGS_TO_COLLECT), null);
   }

   public Logs(Collection<String> collectLogs, String qualifier)
   {
      logsToCollect = collectLogs;
      // The qualifier only affects the description; it does not change which files are collected.
      elementDescription = createElementDescription(qualifier);
   }

   public String getSnapshotElementDescription()
   {
      return elementDescription;
   }

   public void produceSnapshotElement(SupportBundle bundle, SnapshotLogger logger)
   {
      try
      {
         logger.logTrace(getSnapshotElementDescription(), " started");
         //Our logs directory
         bundle.setCurrentDir(SupportBundle.ZIP_LOGS_DIR);
         //Add the main log files
         addLogs(bundle, null, logsToCollect, logger);
      }
      finally
      {
         logger.logTrace(getSnapshotElementDescription(), "finished");
      }
   }


   protected void addLogs(SupportBundle bundle, String relativeDirectory, Collection<String> collectLogs, SnapshotLogger logger)
   {
      String sourceLogDirPath = System.getProperty("com.raldaro.adk.logdir");
      /**
       * Either it is the main log directory or a subdirectory appended to it
       */
      if (relativeDirectory != null && relativeDirectory.trim().length() > 0)
      {
         // Example: a log directory of logs with relativeDirectory clients reads logs, then the
         // separator, then clients.
         sourceLogDirPath += File.separator + relativeDirectory;
      }
      File sourceLoggingDirectory = new File(sourceLogDirPath);
      // listFiles returns null when the path is not a readable directory, for instance if the
      // property is unset; the method then adds nothing.
      File[] files = sourceLoggingDirectory.listFiles();
      if (files == null)
      {
         return;
      }

      for (int i = 0; i< files.length; i++)
      {
         if (isGoodFile(files[i].getName(), collectLogs))
         {
            try
            {
               if (files[i].isDirectory())
               {
                  // The name is lowercased, so Snapshots or SNAPSHOTS are skipped as well.
                  if (!files[i].getName().toLowerCase().equals(SNAPSHOTS_DIR))
                  {
                     bundle.addDir(files[i], false);
                  }
               }
               else
               {
                  bundle.addFile(files[i]);
               }
            }
            catch (Exception dontIgnore)
            {
               try
               {
                  bundle.addException(files[i].getName(), dontIgnore);
               }
               catch (Exception e)
               {
                  logger.logErrorException(getSnapshotElementDescription(), "Error adding file: " + files[i].getAbsolutePath(), dontIgnore);
               }
            }
         }
      }
   }


   private boolean isGoodFile(String fileName, Collection<String> collectLogs)
   {
      if (collectLogs == null)
         return true;

      for (String fileToCollect : collectLogs)
      {
         //Convert the wildcard pattern to a regex
         fileToCollect = fileToCollect.replace(".", "\\.");
         fileToCollect = fileToCollect.replace("*", ".*");
         // matches() must cover the whole name, and case is ignored, so app.LOG matches "*.*"
         // while a dotless name does not.
         Pattern pat = Pattern.compile(fileToCollect, Pattern.CASE_INSENSITIVE);
         if (pat.matcher(fileName).matches())
            return true;
      }
      return false;
   }
}
