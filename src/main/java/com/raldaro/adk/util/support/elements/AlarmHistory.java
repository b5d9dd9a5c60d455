/*
 * Collects alarm rows raised in the last day from the playback history, groups them into one XML
 * element per monitored entity, and writes them with the alarm statistics into the bundle's
 * runtime directory. produceSnapshotElement writes start and finish trace lines around
 * addAlarmHistory. The rows are sorted by entity name and then by raise time, so a single pass can
 * open a new entity element each time the name changes. Any exception while building or adding
 * either document is recorded in the bundle rather than thrown. A null playback history produces
 * two empty documents.
 */
package com.raldaro.adk.util.support.elements;

import com.raldaro.adk.data.AlarmRow;
import com.raldaro.adk.data.store.playback.PlaybackHistory;
import com.raldaro.adk.util.support.SnapshotLogger;
import com.raldaro.adk.util.support.SupportBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Clients pass in a concrete implementation of this class to the SnapshotAgent
 * to create a snapshot element
 */
public class AlarmHistory implements SnapshotElement
{
   public static final String ALARM_HISTORY = "AlarmHistory";
   /**
    * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; it is computed in int arithmetic and fits
    * within the int range.
    */
   public static final long HISTORY_PERIOD = 1000 * 60 * 60 * 24; // we will collect 24 hours worth of data
 
   public String getSnapshotElementDescription()
   {
      return ALARM_HISTORY;
   }
   
   public void produceSnapshotElement(SupportBundle bundle, SnapshotLogger snapshotLogger)
   {
      try
      {
         snapshotLogger.logTrace(getSnapshotElementDescription(), " started");
         addAlarmHistory(bundle, snapshotLogger);
      }
      finally
      {
         snapshotLogger.logTrace(getSnapshotElementDescription(), "finished");
      }
   }

   private void addAlarmHistory(SupportBundle bundle, SnapshotLogger snapshotLogger)
   {
      long now = System.currentTimeMillis();
      // Start of the lookback window, one day before the current time.
      long startTime = System.currentTimeMillis() - HISTORY_PERIOD;
      PlaybackHistory playbackHistory = bundle.getEnvironment().getDataService().getPlaybackHistory();
      try
      {
         Element statusesElement = new Element("statuses");
         List<AlarmRow> alarmRows = new ArrayList<AlarmRow>();
         if (playbackHistory != null)
         {
            alarmRows.addAll(playbackHistory.getLatest1000AlarmsForAllMEs(startTime, now));
         }
         // Guard needed because the first trendIterator.next() below would throw
         // NoSuchElementException on an empty list.
         if (alarmRows.size() > 0)
         {
            // The grouping loop depends on this sort putting equal entity names next to each
            // other; unsorted rows A, B, A would give two separate A elements.
            Collections.sort(alarmRows, alarmComparator);
            Iterator<AlarmRow> trendIterator = alarmRows.iterator();
            AlarmRow alarmRow;
            // The for statement has no update part; the inner while advances alarmRow and leaves
            // it either on the first row of the next entity or null once the rows run out.
            for (alarmRow = trendIterator.next(); alarmRow != null;)
            {
               String meName = alarmRow.getMonitoredEntityName();
               Element monitoredEntityElement = new Element("monitoredEntity");
               monitoredEntityElement.setAttribute("name", meName);
               statusesElement.addContent(monitoredEntityElement);
               // Example: sorted rows A(t1), A(t2), B(t1) append two rows under A, stop at B, and
               // the outer loop then creates the B element.
               while (alarmRow != null && meName.equals(alarmRow.getMonitoredEntityName()))
               {
                  monitoredEntityElement.addContent(alarmRow.toXML());
                  if (trendIterator.hasNext())
                  {
                     alarmRow = trendIterator.next();
                  }
                  else
                  {
                     alarmRow = null;
                  }
               }
            }
         }
         // The directory is set once before both addElement calls, so both XML files land in the
         // runtime directory.
         bundle.setCurrentDir(SupportBundle.ZIP_RUNTIME_DIR);
         bundle.addElement("AlarmHistory.xml", statusesElement);

         Element alarmStatisticsElement = new Element("AlarmStatistics");
         if (playbackHistory != null)
         {
            // Statistics are added whether or not any alarm rows were found in the window.
            for (PlaybackHistory.AlarmStatistic alarmStatistic : playbackHistory.getAlarmStatistics())
            {
                alarmStatisticsElement.addContent(alarmStatistic.toXML());
            }
         }

         bundle.addElement("AlarmStatistics.xml", alarmStatisticsElement);
      }
      catch (Exception e)
      {
         // Nested try so that a failure to record the exception is logged with the original
         // exception rather than thrown out of the element.
         try
         {
            bundle.addException("addAlarmHistory", e);
         }
         catch (Exception dontIgnore)
         {
            snapshotLogger.logErrorException(getSnapshotElementDescription(),
                                             "Error adding exception info: " + dontIgnore.getMessage(),
                                             e);
         }
      }
   }
   
   /**
    * Orders by entity name using case-sensitive String.compareTo, then by last-raised time
    * ascending; the times are compared rather than subtracted, so the long values cannot overflow.
    */
   private static class AlarmComparator implements Comparator<AlarmRow>
   {
      public int compare(AlarmRow row1, AlarmRow row2)
      {
         int meCompare = row1.getMonitoredEntityName().compareTo(row2.getMonitoredEntityName());
         if (meCompare == 0)
         {
            long time1 = row1.getLastRaised();
            long time2 = row2.getLastRaised();
            if (time1 == time2)
               return 0;
            else if (time1 < time2)
               return -1;
            else
               return 1;
         }
         else
         {
            return meCompare;
         }
      }
   }
   
   /**
    * One shared comparator instance serves every sort; it keeps no state.
    */
   private static AlarmComparator alarmComparator = new AlarmComparator();

}
