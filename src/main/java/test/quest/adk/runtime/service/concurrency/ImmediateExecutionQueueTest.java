package test.quest.adk.runtime.service.concurrency;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.runtime.service.concurrency.ImmediateExecutionQueue;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.QueueFullException;

import org.junit.Assert;
import org.junit.Test;

/**
 * The test is itself the job, so runJob can record its thread. The assertions need add() to have
 * run the job before it returns.
 */
public class ImmediateExecutionQueueTest extends Job
{
   /**
    * The thread in which the job ran.  Test will verify this
    * is the same thread in which the queue job was called.
    */
   private Thread jobsThread;

   public ImmediateExecutionQueueTest()
   {
      super("PassThroughQueueTest");
   }

   @Test
   public void testQueue() throws QueueFullException, ADKException
   {
      final ImmediateExecutionQueue immediateExecutionQueue = new ImmediateExecutionQueue();

      immediateExecutionQueue.add(this);

      Assert.assertNotNull("Expected job to be run by add call", jobsThread);
      Assert.assertSame("Expected job to be run in current thread", Thread.currentThread(), jobsThread);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void runJob()
   {
      // Left null unless the queue runs the job.
      jobsThread = Thread.currentThread();
   }
}
