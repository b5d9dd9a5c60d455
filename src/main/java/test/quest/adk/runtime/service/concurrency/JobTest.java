/*
 * Drives small Job subclasses through a shared UnitTestEnvironment thread service, a mocked
 * QueueManager or a fresh thread, and checks the running, cancelled, queued-or-running and
 * finished flags at each stage. Waits are polls with TimeUtils.deepSleep or
 * UnitTestUtilities.waitForCondition under fixed limits, so a stuck job fails an assertion instead
 * of hanging the run. PausingJob holds its thread inside runJob on a zero-permit semaphore until
 * the test calls allowToFinish, which lets a test observe the job mid-run.
 */
package test.quest.adk.runtime.service.concurrency;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.ADKRuntimeException;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.JobPriority;
import com.raldaro.adk.runtime.service.concurrency.QueueFullException;
import com.raldaro.adk.runtime.service.concurrency.QueueManager;
import com.raldaro.adk.util.Condition;
import com.raldaro.adk.util.TimeUtils;

import java.util.concurrent.Semaphore;

import org.junit.AfterClass;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;
import test.quest.fixtures.UnitTestEnvironment;
import test.quest.fixtures.UnitTestUtilities;

@SuppressWarnings("deprecation")
public class JobTest extends MockBaseClass
{

   /**
    * Static so one environment and its thread service outlive the per-test instances JUnit
    * creates; stopEnvironment shuts it down once after the class.
    */
   private static UnitTestEnvironment env = new UnitTestEnvironment();

   // ========
   // Tests
   @AfterClass
   public static void stopEnvironment()
   {
      if( env != null ) {
         env.stop();
      }
   }

   @Test
   public void testInterrupt()
   {
      final TestJob job = new TestJob(false);
      assertFalse("Job is cancelled unexpectedly", job.isCancelled());
      startJob(job, 1000);

      int waited = 0;

      // The same waited counter feeds both loops, so their combined wait is capped at about 100
      // polls of 10 ms, roughly one second, not one second each.
      while( !job.isRunning() && waited++ < 100 ) {
         TimeUtils.deepSleep(10);
      }

      // Interrrupt the job, this should make the cancelled flag go to true
      job.cancel();

      // TestJob sleeps 1000 ms, so without the cap this loop could spin until that sleep ends.
      while( job.isRunning() && waited++ < 100 ) {
         TimeUtils.deepSleep(10);
      }

      assertTrue("Job is not cancelled as expected", job.isCancelled());
   }

   /**
    * Starts the job on a new thread, then polls every 10 ms until isRunning is true or timetoWait
    * ms have passed; with 1000 that is at most about 100 polls before the assertion decides.
    */
   private void startJob(Job job, long timetoWait)
   {
      job.getTestAccessor().runInNewThread();
      final long time = System.currentTimeMillis();
      while( !job.isRunning() && (System.currentTimeMillis() - time < timetoWait) ) {
         TimeUtils.deepSleep(10);
      }
      assertTrue("Job did not start as expected", job.isRunning());

   }

   @Test
   public void testCancel()
   {
      TestJob job = new TestJob(false);
      assertFalse("Job is cancelled unexpectedly", job.isCancelled());
      // The job was never started, so this checks that cancel sets the flag on its own.
      job.cancel();
      assertTrue("Job is not cancelled as expected", job.isCancelled());
   }

   @Test
   public void testCancelledJobDoesNotRun() throws Exception
   {
      final FutureJob job = new FutureJob();

      assertFalse("Job is cancelled unexpectedly", job.isCancelled());

      // FutureJob's default timeTilCanRun of 1000 ms keeps it from running at once, which gives
      // cancel time to land before runJob.
      env.getThreadService().queue(job, "*default*");
      job.cancel();

      final long time = System.currentTimeMillis();

      // Wait up to 5 seconds for job to indicate it is finished
      while( job.isQueuedOrRunning() && (System.currentTimeMillis() - time < 5000) ) {
         TimeUtils.deepSleep(10);
      }

      assertTrue("Job is unexpectedly no longer cancelled", job.isCancelled());
      // finished is set only in runJob, so false here means runJob never executed.
      assertFalse("Job ran unexpectedly", job.isFinished());
   }

   @Test
   public void testWaitForJob() throws QueueFullException, ADKException
   {
      FutureJob job = new FutureJob(60000);
      env.getThreadService().queue(job, "*default*");
      // A 60000 ms delay cannot pass within the 1000 ms wait, so the call must return false and
      // the start time stays 0.
      assertFalse("waitForJobToFinish() did not time out", job.waitForJobToFinish(1 * 1000));
      assertTrue("job ran unexpectedly", job.getStartTime() == 0);

      // Second job can run after 1 second, and waitForJobToFinish() should wait long enough for it
      FutureJob job1 = new FutureJob(1000);
      env.getThreadService().queue(job1, "*default*");

      // A 1000 ms delay fits inside the 3000 ms wait, leaving about 2 seconds of margin for the
      // thread service.
      assertTrue("waitForJobToFinish() failed", job1.waitForJobToFinish(3 * 1000));
      assertTrue("job did not run", job1.getStartTime() > 0);

   }

   @Test
   public void testToString()
   {
      Job job = new TestToStringJob();
      // Only the prefix is checked, namely the name passed to the Job constructor.
      assertTrue("Wrong value from toString", job.toString().startsWith("TestToStringJob"));
   }

   @Test
   public void testIsQueuedOrRunning() throws ADKException
   {
      final PausingJob job = new PausingJob();

      assertFalse("Expected isQueuedOrRunning() to be false", job.isQueuedOrRunning());

      final QueueManager queueManager = mock(QueueManager.class);

      checking(new EnhancedExpectations() {
         {
            // allowing permits addToQueue with these arguments without requiring it, so no real
            // queue is involved.
            allowing(queueManager).addToQueue("queue", job);
         }
      });

      job.getTestAccessor().queue(queueManager, "queue", JobPriority.LOW);
      assertTrue("Expected isQueuedOrRunning() to be true", job.isQueuedOrRunning());

      // Runs the job directly on a new thread while it is still marked as queued.
      job.runInNewThread();

      // Waits up to 500 ms for runJob to set its flag, after which it is parked on the semaphore.
      UnitTestUtilities.waitForCondition(new Condition() {
         @Override
         public boolean isTrue()
         {
            return job.isInRunJob();
         }
      }, 500, "Job did not go into running state");

      assertTrue("Expected isQueuedOrRunning() to be true", job.isQueuedOrRunning());

      // Releasing the permit lets runJob return, so isQueuedOrRunning should then drop to false.
      job.allowToFinish();

      UnitTestUtilities.waitForCondition(new Condition() {
         @Override
         public boolean isTrue()
         {
            return !job.isQueuedOrRunning();
         }
      }, 500, "Job.isQueuedOrRunning() failed to return false");

   }

   // ================
   // Inner Classes

   private class PausingJob extends Job
   {
      /**
       * Zero permits means acquire blocks until allowToFinish releases one.
       */
      private Semaphore semaphore = new Semaphore(0);
      /**
       * Volatile because the job thread writes it while the test thread polls it.
       */
      private volatile boolean isInRunJob = false;

      public PausingJob()
      {
         super("PausingJob");
      }

      @Override
      public void runJob()
      {
         try {
            isInRunJob = true;
            semaphore.acquire();
         }
         catch( InterruptedException e ) {
            // Wraps the checked InterruptedException in ADKRuntimeException so runJob keeps its
            // signature without a throws clause.
            throw new ADKRuntimeException("Job was interrupted", e);
         }
      }

      public boolean isInRunJob()
      {
         return isInRunJob;
      }

      public void allowToFinish()
      {
         semaphore.release();
      }
   }

   private class TestJob extends Job
   {
      public TestJob(boolean timeoutMonitoringSuspensionAllowed)
      {
         super("TestJob");
      }

      /**
       * Sleep for 1 second.
       */
      @Override
      public void runJob()
      {
         // The one-second sleep gives testInterrupt a window in which the job reports running.
         TimeUtils.deepSleep(1000);
      }
   }

   private class TestToStringJob extends Job
   {
      public TestToStringJob()
      {
         super("TestToStringJob");
      }

      /**
       * Sleep for 1 second.
       */
      @Override
      public void runJob()
      {
         TimeUtils.deepSleep(1000);
      }
   }

   private class FutureJob extends Job
   {

      private boolean finished = false;

      /**
       * Creates Future job with default wait to next run time 1 second
       */
      public FutureJob()
      {
         super("FutureJob", 1000L);
      }

      /**
       * Creates Future job with the specified wait to next run time
       * 
       * @param timeTilCanRun time til can run
       */
      public FutureJob(long timeTilCanRun)
      {
         super("FutureJob", timeTilCanRun);
      }

      @Override
      public void runJob()
      {
         finished = true;
      }

      public boolean isFinished()
      {
         return finished;
      }

   }
}
