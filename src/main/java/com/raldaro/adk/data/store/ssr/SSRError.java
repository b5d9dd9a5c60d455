package com.raldaro.adk.data.store.ssr;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.util.Displayable;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

import java.util.Map;

/**
 * Defines a list of errors which can be raised / cleared, and maintains the status (raised/cleared) of each error so
 * that the status can be retrieved when the agent sends runtime stats to the product.
 */
public enum SSRError implements Displayable
{
   /**
    * Each constant pairs a display name, used as the alarm key, with standard text that is
    * prefixed to any extra text when the error is raised.
    */
   CONNECTION_ERROR("Connection Error",
                    "Connecting to the Spotlight Statistics Repository failed"), MAINTENANCE_ERROR("Maintenance Error",
                                                                                                   "Running maintenance on the Spotlight Statistics Repository failed"),
   SS_2000_NOT_SUPPORTED_ERROR(
                               "Not Supported Error",
                               "Using a SQL Server 2000 instance for the Spotlight Statistics Repository is no longer supported"),
   QUEUE_ERROR("Queue Error",
               "Queueing data prior to insertion in the Spotlight Statistics Repository failed"), UPDATE_ERROR(
                                                                                                               "Update Error",
                                                                                                               "Updating the Spotlight Statistics Repository failed"),
   UPGRADE_ERROR("Upgrade Error",
                 "Unable to upgrade the Spotlight Statistics Repository"), UPGRADE_IN_PROGRESS("Upgrade in Progress",
                                                                                     "The Spotlight Statistics Repository is being upgraded by Diagnostic Server"),
   /**
    * The standard text is empty, so a raise shows only the extra text, without the " : "
    * separator.
    */
   VERSION_ERROR("Version Error","");

   private static final Log log          = new Log(SSRError.class);

   /** Reference to an agent instance. */
   private static Agent     agent;

   public static void setAgent(Agent pAgent)
   {
      agent = pAgent;
   }

   private final String standardErrorText;
   private final String displayName;
   private long        lastRaisedTime;
   private String      currentErrorText;
   /**
    * Only this flag is volatile. The text and time are written under the constant's lock but read
    * without it, so an unsynchronized reader may see them out of step with each other.
    */
   private volatile boolean   active;

   /**
    * This method holds the class lock, while each clearError takes the lock of its own constant.
    */
   public static synchronized void clearAllErrors()
   {
      if (log.isDebug())
      {
         log.debug("clearAllErrors()");
      }

      for (final SSRError ssrError : values())
      {
         ssrError.clearError();
      }
   }

   public static void addRuntimeStatistics(final Map<String, Object> stats)
   {
      for (final SSRError error : values())
      {
         // Each key has the form "SSRError•QUEUE_ERROR" and its value comes from toString, e.g.
         // "QUEUE_ERROR:inactive".
         stats.put(SSRError.class.getSimpleName() + "\u2022" + error.name(), error.toString());
      }
   }

   /**
    * Each error is set up with the text that will be used whenever this error is raised.
    * 
    * @param displayName the name shown for this error
    * @param pStandardErrorText the text used whenever this error is raised
    */
   SSRError(final String displayName, final String pStandardErrorText)
   {
      this.displayName = displayName;
      this.standardErrorText = pStandardErrorText;
   }

   /** @return this error's default error text, which is used whenever this error is raised. */
   public String getStandardErrorText()
   {
      return standardErrorText;
   }

   /**
    * Returns this error's current error text, which is the text for the current error raised, or <code>null</code> if
    * this error has been cleared.<br>
    * <em>Note: <b>not synchronized</b>.</em>
    */
   public String getErrorText()
   {
      return currentErrorText;
   }

   private boolean isActive()
   {
      return active;
   }

   public synchronized void raiseError(final Exception exception)
   {
      raiseError(ADKException.getUserFriendlyMessage(exception));
   }

   public synchronized void raiseError(final String extraText)
   {
      if (log.isDebug())
      {
         log.debug(this + "\n.raiseError(" + extraText + ")", new Exception("StackTrace"));
      }

      // For example, UPDATE_ERROR raised with "timeout" gives "Updating the Spotlight Statistics
      // Repository failed : timeout". Null or empty extra text leaves the standard text alone.
      String newErrorText = standardErrorText;
      if (!Strings.isNullOrEmpty(extraText))
      {
         if (!Strings.isNullOrEmpty(newErrorText))
         {
            newErrorText = newErrorText + " : ";
         }

         newErrorText = newErrorText + extraText;
      }

      this.currentErrorText = newErrorText;
      // A repeat raise overwrites the time and text and sends the alarm again, even when the error
      // is already active.
      this.lastRaisedTime = System.currentTimeMillis();
      this.active = true;

      // Raising/clearing agent alarms should only be done if there is an agent available.
      if (agent != null)
      {
         // The alarm is keyed by display name, so a repeat raise of the same error targets the
         // same alarm.
         agent.raiseOperationalAlarm(OperationalRuleType.SSR, new KeyPair(getDisplayName()), null,
                                     currentErrorText, false);
      }
   }

   public synchronized void clearError()
   {
      if (log.isDebug())
      {
         log.debug(this + "\n.clearError()", new Exception("StackTrace"));
      }

      // Clearing the alarm is only allowed if this error was already active.
      if (this.isActive())
      {
         this.active = false;
         this.currentErrorText = null;
         // Raising/clearing agent alarms should only be done if there is an agent available.
         if (agent != null)
         {
            agent.clearOperationalAlarm(OperationalRuleType.SSR, new KeyPair(getDisplayName()));
         }
      }
   }

   @Override
   public String toString()
   {
      final StringBuilder sb = new StringBuilder(name()).append(":");
      if (active)
      {
         // The second ':' gives a double colon, e.g. "QUEUE_ERROR::<time>:<text>".
         sb.append(':').append(TimeUtils.toDeveloperDateTimeString(this.lastRaisedTime)).append(':')
           .append(this.currentErrorText);
      }
      else
      {
         sb.append("inactive");
      }
      return sb.toString();
   }

   @Override
   public String getDisplayName()
   {
      return displayName;
   }
}
