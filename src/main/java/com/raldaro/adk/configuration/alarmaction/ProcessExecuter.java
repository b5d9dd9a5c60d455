/*
 * Runs a script for an alarm action as a queued job. It writes the script text to a temporary
 * file, builds a command line of interpreter arguments, file path and trailing arguments, and
 * starts the process. Two consumer threads collect stdout and stderr into one buffer. An optional
 * timer job on a separate queue cancels the executer when the time out passes, and wasCancelled
 * destroys the process. Success clears the operation's operational alarm, and a non-zero exit or
 * time out raises one with the collected output.
 */
package com.raldaro.adk.configuration.alarmaction;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.service.concurrency.ADKQueue;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.JobPriority;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.AgentLogManager;
import com.raldaro.adk.util.log.Log;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Manager for executing a program. It starts a program running and then manages the process, starting the threads
 * consuming the output streams and providing cancel for them. On successful execution it clears the operation's operational alarm. If the process
 * fails, raises an operational alarm for the operation.
 */
@SuppressWarnings({ "JavaDoc" }) class ProcessExecuter extends Job
   {
   /**
    * On a windows command line call out to cmd.exe to run .bat and .cmd files.
    */
   private static final String[] CMD = new String[] { "cmd", "/c" };

   // The alarm key is captured at construction and used to raise or clear the operational alarm.
   private final String key;
   // Shared between the job thread, which sets and clears it, and wasCancelled, which may run on
   // the timer's thread.
   private AtomicReference<Process> processRef = new AtomicReference<Process>();
   private Log log;
   private ThreadService threadService;
   private ADKQueue queue;
   private ActionInterface actionInterface;
   private AbstractOperation operation;
   private Rule rule;
   private Alarm alarm;
   private String command;
   private String extension;
   private String[] exeNameAndParams;
   private String[] postFileParameters;
   private long timeOut;


   /**
    * Construct the process executer.
    * 
    * @param pLog         log
    * @param pThreadService the thread service to use
    * @param pQueue         the queue to put the process on
    * @param pActionInterface        action api for the rule - this is implemented by the rule engine
    * @param pAbstractOperation        generating action - only needed to support alarm raising/clearing
    * @param pRule          rule that has been invoked
    * @param pAlarm         alarm that was matched by the rule
    * @param pCommand       script text to write to a temporary file and execute
    */
   public ProcessExecuter(Log pLog, ThreadService pThreadService, ADKQueue pQueue, ActionInterface pActionInterface, AbstractOperation pAbstractOperation, Rule pRule,
                          Alarm pAlarm, String pCommand)
     {
     // The defaults run the script as a .bat file through "cmd /c", with no trailing arguments.
     this(pLog, pThreadService, pQueue, pActionInterface, pAbstractOperation, pRule, pAlarm, pCommand, ".bat", CMD, null);
     }

   
   public ProcessExecuter(Log pLog, ThreadService pThreadService, ADKQueue pQueue, ActionInterface pActionInterface, AbstractOperation pAbstractOperation, Rule pRule,
                          Alarm pAlarm, String pCommand, String pExtension, String[] pExeNameAndParams, String pPostFileParameters[])
     {
     // The job name, built from the action name, entity name and rule name, also names the timer
     // and the consumer threads.
     super(pActionInterface.getName() + "." + pRule.getMonitoredEntityName() + "." + pRule.getName());
     log = pLog;
     threadService = pThreadService;
     queue = pQueue;
     actionInterface = pActionInterface;
     operation = pAbstractOperation;
     rule = pRule;
     alarm = pAlarm;
     exeNameAndParams = pExeNameAndParams;
     if (pPostFileParameters == null)
       {
       // A null array becomes empty, so the length arithmetic in runJob can rely on a non-null
       // array.
       postFileParameters = new String[0];
       }
     else
       {
       postFileParameters = pPostFileParameters;
       }
     key = pAlarm.getKey();
     command = pCommand;
     extension = pExtension;
     }


    /**
     * Run a process with an optional time out.
     * @param pTimeOut the time out. 0 means none
     * @throws ADKException
     */
    public void start(long pTimeOut) throws ADKException
    {
        // Stored before queueing, so runJob sees it. Zero or less means no timer.
        timeOut = pTimeOut;
        queue.add(this);
    }

   @Override
   public void runJob()
     {
      AgentLogManager.logAction(AgentLogManager.LogLevel.INFO, rule, alarm, actionInterface.getActionComponent(), operation, Strings.shortenedString(command, 50));
      
      ProcessOutputConsumer pr1 = null;
      ProcessOutputConsumer pr2 = null;
      boolean succeeded = false;
      File tempFile = null;
      TimeoutJob timeoutJob = null;
      try
         {
         if (timeOut > 0)
            { // set up a timer to cancel this job on time
            // The timer becomes able to run after timeOut and runs at the highest priority, so it
            // can cancel this job while the process is still running.
            timeoutJob = new TimeoutJob(getName() + ".Timer", timeOut, JobPriority.HIGHEST);
            ADKQueue queue = threadService.findOrCreateQueue("ActionTimers", 1000, 50);
            queue.add(timeoutJob);
            }
         tempFile = File.createTempFile("Spotlight", extension);
         FileUtils.writeFile(tempFile, command);
         // Builds the command as interpreter arguments, then the file, then the trailing
         // arguments. With cmd, /c and no trailing arguments the length is 3 and the path goes at
         // index 2. With one trailing argument the length is 4 and that argument is copied to
         // index 3.
         String[] execCmd = Arrays.copyOf(exeNameAndParams, exeNameAndParams.length + postFileParameters.length + 1);
         if (postFileParameters.length > 0)
           {
           System.arraycopy(postFileParameters, 0, execCmd, exeNameAndParams.length + 1, postFileParameters.length);
           }
         execCmd[exeNameAndParams.length] = tempFile.getCanonicalPath();
         // A null part is logged along with every part, then thrown. The generic catch below only
         // logs it, so no operational alarm is raised.
         for (String cmdPart: execCmd)
           {
           if (cmdPart == null)
             {
             log.error("Command argument is null");
             for (String cmdPartAgain: execCmd)
               {
               if (cmdPartAgain == null)
                 {
                 log.error("** null argument **");
                 }
               else
                 {
                 log.error(cmdPartAgain);
                 }
               }
             throw new ADKException("Command argument is null");
             }
           }
         processRef.set(Runtime.getRuntime().exec(execCmd));
         StringBuffer outputBuffer = new StringBuffer();
         // Both streams feed the same buffer and are drained at the same time, so the process is
         // not held up by an unread pipe.
         pr1 = new ProcessOutputConsumer(log, getName() + ".stdout", processRef.get().getInputStream(), outputBuffer);
         pr1.start();
         pr2 = new ProcessOutputConsumer(log, getName() + ".stderr", processRef.get().getErrorStream(), outputBuffer);
         pr2.start();
         int exitCode = processRef.get().waitFor();
          
         if (timeoutJob != null)
            { // we're done, so kill the timeout job
            // The process has ended, so the timer is cancelled and cannot fire against a later
            // run.
            timeoutJob.cancel();
            }
         
         if (exitCode == 0)
           {
           succeeded = true;
           }
         else
            { // non-zero exit, including when the process was destroyed by the time out
            // The pause gives the consumer threads time to append the last output before it is
            // read. An interrupt here is also reported as a time out.
            Thread.sleep(500);
            // The failure text is the collected output followed by the exit code, for example
            // "file not found [1]".
            failed(outputBuffer.toString() + " [" + exitCode + "]");
           }
         }
      catch (InterruptedException eTimeout)
        {
        // An interrupt while waiting is treated as the time out: it is logged and an operational
        // alarm is raised.
        failed("Command timed out");
        return;
        }
      catch (Exception e)
         {
         // Any other failure is only logged. The operational alarm is neither raised nor cleared.
         log.error("" + ADKException.getUserFriendlyMessage(e), e);
         return;
         }
      finally
        {
         if (tempFile != null)
            {
            // The temporary script is removed whatever the outcome.
            tempFile.delete();
            }
        // Cleared so that a late cancel finds no process to destroy.
        processRef.set(null);
        
        if (pr1 != null)
          {
          // Interrupting the consumers makes them close their readers and end.
          pr1.interrupt();
          pr1 = null;
          }
        if (pr2 != null)
          {
          pr2.interrupt();
          pr2 = null;
          }

        if (succeeded)
           {
           // Clearing only after success leaves any alarm raised by an earlier failure in place
           // until a run succeeds.
           actionInterface.clearOperationalAlarm(operation, key);
           }
        }
      }
   

   /**
    * Cancels the job and destroys the process
    * @param pReason   Why this job was cancelled
    */
   @Override
   public void wasCancelled(String pReason)
      {
      if (processRef.get() != null) 
         {
         // Destroying the process ends waitFor in runJob, and the non-zero exit path then reports
         // the failure.
         processRef.get().destroy();
         }
      }
   
   
   /**
    * Log the message and raise an operational alarm.
    * 
    * @param message         the message describing the error
    */
   private void failed(String message)
     {
     AgentLogManager.logAction(AgentLogManager.LogLevel.ERROR, rule, alarm, actionInterface.getActionComponent(), operation, message);
     // The failure is written to the action log and raised against this operation and alarm key.
     actionInterface.raiseOperationalAlarm(operation, key, message);
     }

   // Timer job that fires once after the configured delay.
   class TimeoutJob extends Job
   {
   public TimeoutJob(String pName, long pTimeUntilCanRun, JobPriority pJobPriority)
      {
      super(pName, pTimeUntilCanRun, pJobPriority);
      }

   @Override
   public void runJob()
   {
   // Cancels the owning executer, not this timer job.
   ProcessExecuter.this.cancelWithReason("timed out");
   }
   
   }
   }
