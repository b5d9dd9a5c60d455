/*
 * Runs an external command on a separate thread, waits up to a time limit for it to exit, and then
 * adds the file named by outputFileName to the bundle's "agent host" directory. The process's own
 * output streams are never read, so the command itself must write that file.
 * produceSnapshotElement starts a ProcessRunner, using either the environment's thread service or,
 * in unit tests or when no service is returned, the runner's own runInNewThread. It then polls the
 * runner's success flag. Both threads share a private lock object: the runner sets the flag and
 * notifies under it, and the waiter checks the deadline and waits on it in 250 ms steps. A timeout
 * or a failed run becomes an exception that is recorded under the output file's name.
 */
package com.raldaro.adk.util.support.elements;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.Environment;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.util.support.SnapshotLogger;
import com.raldaro.adk.util.support.SupportBundle;

import java.io.File;

/**
 * Runs given command (executable and its arguments)
 * and adds its output file to the SnapShot.
 */
public class RunCommand implements SnapshotElement
{
   public static final String DESCRIPTION = "RunCommand";

   /**
    * Passed unchanged to Runtime.exec, so the first element is the executable and the rest are its
    * arguments.
    */
   private final String[] command;
   private final String outputFileName;
   private final String description;
   /**
    * Deadline in milliseconds, measured from just after the runner is started.
    */
   private final long waitTime;

   /**
    *
    * @param outputFileName name of the file holding the command's output; it is added to the snapshot
    * @param command to be run; the array is passed directly to {@link Runtime#exec(String[])}
    * @param reportDescription to be used as the part of the snapshot element description
    * @param maxWaitTime maximum time in milliseconds that is allowed for given command to execute.
    *  0 or less means use the default time of 5000 miliseconds
    *
    * the snapshot element description will be "RunCommand_"+reportDescription
    */
   public RunCommand(String outputFileName, String[] command, String reportDescription, long maxWaitTime)
   {
      this.command = command;
      this.outputFileName = outputFileName;
      // Example: reportDescription netstat gives "RunCommand_netstat"; a null value gives
      // "RunCommand_null".
      this.description = DESCRIPTION + "_" + reportDescription;

      // Example: 0 or -1 becomes 5000, while 2000 is kept as given.
      if (maxWaitTime <= 0)
         maxWaitTime = 5000;
      this.waitTime = maxWaitTime;
   }

   public String getSnapshotElementDescription()
   {
      return description;
   }

   public void produceSnapshotElement(SupportBundle bundle, SnapshotLogger snapshotLogger)
   {
      snapshotLogger.logTrace(getSnapshotElementDescription(), "starting");
      try
      {
         bundle.setCurrentDir("agent host");
         Environment env = bundle.getEnvironment();
         // A fresh lock for each call, so separate runs never wake each other's waiters.
         Object mutex = new Object();
         ThreadService threadService = null;
         ProcessRunner processRunner = new ProcessRunner(mutex, command);
         if(!env.isUnitTest())
         {
            threadService = env.getThreadService();
         }
         if(threadService==null)
         {
            processRunner.runInNewThread();
         }
         else
         {
            threadService.runInNewThread(processRunner);
         }
         long startTime = System.currentTimeMillis();
         boolean loggedInterruptedException = false;
         while (true)
         {
            // The flag is volatile, so this unlocked read sees the runner's write; it is checked
            // before the deadline, so a run that finishes just as time expires still counts as
            // success.
            if (processRunner.hasRunSuccessfully())
               break;

            synchronized (mutex)
            {
               // With the default 5000 ms, this allows about twenty 250 ms waits before
               // cancelling, or fewer if notify wakes the waiter early.
               if (System.currentTimeMillis() - startTime > waitTime)
               {
                  processRunner.cancel();
                  break;
               }

               try
               {
                  // wait releases the lock so the runner can enter its synchronized block and
                  // notify. The 250 ms limit makes the loop recheck even if the notify came before
                  // this wait began.
                  mutex.wait(250);
               }
               catch (InterruptedException ie)
               {
                  // The interrupt is swallowed and waiting continues; it is logged only once, so
                  // repeated interrupts do not add a log line on every pass.
                  if (!loggedInterruptedException)
                  {
                     snapshotLogger.logError(getSnapshotElementDescription(), "wait was interrupted");
                     loggedInterruptedException = true;
                  }
               }
            }
         }
         // The loop ends only on success or at the deadline, so a run that failed early is
         // reported once the deadline passes. A null message means the runner never finished,
         // which is reported as a timeout.
         if (!processRunner.hasRunSuccessfully())
         {
            String message = processRunner.getErrorMessage();
            if (message == null)
            {
               message = "command (" + ProcessRunner.toString(command) + ") has timed out.";
            }
            throw new ADKException("Error processing command (" + ProcessRunner.toString(command) + "): " + message);
         }
         // processRunner has finished running successfully
         bundle.addFile(outputFileName);
      }
      catch (Exception e)
      {
         try
         {
            // Only the file's base name labels the recorded exception, not its full path.
            File file = new File(outputFileName);
            bundle.addException(file.getName(), e);
         }
         catch (Exception ignore)
         {
            snapshotLogger.logErrorException(getSnapshotElementDescription(), "Error adding exception info", e);
         }
      }
      finally
      {
         snapshotLogger.logTrace(getSnapshotElementDescription(), "finished");
      }
   }

   /**
    * Runs given command as a new process
    */
   private static class ProcessRunner extends Job
   {
      /**
       * The same lock object that produceSnapshotElement waits on.
       */
      private final Object waitingObject;
      private final String[] command;
      private String errorMessage;
      /**
       * Volatile because the waiting thread reads it without holding the lock.
       */
      private volatile boolean hasRunSuccessfully = false;

      protected ProcessRunner(Object notifyOnChange, String[] command)
      {
         // The job name uses command[0], so an empty command array throws here, inside
         // produceSnapshotElement's try block.
         super("ProcessRunner for " + command[0]);
         waitingObject = notifyOnChange;
         this.command = command;
      }

      protected boolean hasRunSuccessfully() { return hasRunSuccessfully; }

      protected String getErrorMessage() { return errorMessage; }

      public void runJob()
      {
         boolean successful = false;
         try
         {
            try
            {
               Process process = Runtime.getRuntime().exec(this.command);
               // waitFor blocks until the process exits; the exit code is not checked, so any exit
               // counts as success.
               process.waitFor();
               successful = true;
            }
            catch (InterruptedException e)
            {
               // Reached when the runner thread is interrupted while it blocks in waitFor.
               errorMessage = "Process (" + toString(this.command) + ") was interrupted, possibly due to timeout.";
               successful = false;
            }
            catch (Exception e)
            {
               errorMessage = "Error running command (" + toString(this.command) + "): " + e.getMessage();
               successful = false;
            }
         }
         finally
         {
            // The finally block notifies on every outcome; doing it under the lock means the
            // waiter is either woken from wait or sees the flag on its next check.
            synchronized (waitingObject)
            {
               this.hasRunSuccessfully = successful;
               this.waitingObject.notify();
            }
         }
      }

      /**
       * Joins the elements with a trailing space after each one; for example, {"ls", "-l"} gives
       * "ls -l ". The outer class uses it to build its error messages.
       */
      private static String toString(String[] array)
      {
         StringBuilder sb = new StringBuilder();
         for (String string : array)
         {
            sb.append(string);
            sb.append(' ');
         }
         return sb.toString();
      }
   }
}
