/*
 * Writes a text entry named "build details" to the bundle's agent directory. Under a heading, it
 * lists the build version, number and date, plus the SSR and playback versions, each on a
 * CRLF-terminated line. A failure while assembling or adding the text is recorded in the bundle
 * under the same name, and a failure to record it is logged.
 */
package com.raldaro.adk.util.support.elements;

import com.raldaro.adk.Build;
import com.raldaro.adk.util.support.SnapshotLogger;
import com.raldaro.adk.util.support.SupportBundle;

/**
 * Clients pass in a concrete implementation of this class to the SnapshotAgent
 * to create a snapshot element for the build details.
 */
public class BuildDetails implements SnapshotElement
{
   public static final String DESCRIPTION = "build details";
   public static final String HEADING = "***************** Build Information *****************\r\n";

   public String getSnapshotElementDescription()
   {
      return DESCRIPTION;
   }

   public void produceSnapshotElement(SupportBundle bundle, SnapshotLogger snapshotLogger)
   {
      snapshotLogger.logTrace(getSnapshotElementDescription(), "started");
      try
      {
         // This call sits outside the inner try, so a failure here reaches the caller, though the
         // finally block still writes the finish trace.
         bundle.setCurrentDir("agent");
         // 256 is only the initial capacity; the builder grows if the version strings are longer.
         StringBuilder details = new StringBuilder(256);
         try
         {
            details.append(HEADING);
            details.append("Build version = ").append(Build.getBuildVersion()).append("\r\n");
            details.append("Build number = ").append(Build.getBuildNumber()).append("\r\n");
            details.append("Build date = ").append(Build.getBuildDate()).append("\r\n");
            details.append("SSR version = ").append(Build.getSSRVersion()).append("\r\n");
            details.append("Playback version = ").append(Build.getPlaybackVersion()).append("\r\n");
            // The text is added only after all five lines are built, so if any Build getter
            // throws, addText is never called and only the exception is recorded.
            bundle.addText(DESCRIPTION, details.toString());
         }
         catch (Exception e)
         {
            try
            {
               bundle.addException(DESCRIPTION, e);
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
