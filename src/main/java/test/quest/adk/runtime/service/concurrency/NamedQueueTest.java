/*
 * Unit tests for the named job queue, exercised through the ADKQueue interface and a test
 * accessor. setUp builds three queues on one unstarted QueueManager, and they differ only in their
 * dynamic increment argument (-1, 20, -2). Most tests pull runners straight from a queue with
 * getNextJobRunner instead of letting a manager dispatch them. Helper methods add jobs and turn
 * any QueueFullException or ADKException into a test failure, and checkStatistic compares one
 * entry of the statistics map by its string form. Inner Job subclasses supply jobs that are ready
 * at once, held back, scheduled at fixed times, or that requeue themselves when run.
 */
package test.quest.adk.runtime.service.concurrency;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.runtime.service.concurrency.ADKQueue;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.JobFilter;
import com.raldaro.adk.runtime.service.concurrency.JobPriority;
import com.raldaro.adk.runtime.service.concurrency.JobRunner;
import com.raldaro.adk.runtime.service.concurrency.NamedQueue;
import com.raldaro.adk.runtime.service.concurrency.QueueFullException;
import com.raldaro.adk.runtime.service.concurrency.QueueListener;
import com.raldaro.adk.runtime.service.concurrency.QueueManager;
import com.raldaro.adk.runtime.service.concurrency.RemovalJobFilter;
import com.raldaro.adk.util.Condition;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.UnitTestEnvironment;
import test.quest.fixtures.UnitTestUtilities;

public class NamedQueueTest extends MockBaseClass {
  private static final Log log = new Log(NamedQueueTest.class.getName());

  /**
   * Capacity of each setUp queue; adding a 201st job to queue1 is expected to raise
   * QueueFullException.
   */
  private static final int TEST_QUEUE_LENGTH = 200;
  /**
   * Starting maximum of active jobs; testMaxActiveItems expects the 21st runner request on queue1
   * to return null.
   */
  private static final int TEST_QUEUE_MAX_ACTIVE_ITEMS = 20;
  /**
   * Fixed increment for queue2; testDynamicActivity expects the allowed active count to match 1 +
   * size / 20 with integer division.
   */
  private static final int TEST_QUEUE_DYNAMIC_INCREMENT = 20;

  /**
   * Built with increment -1, which the tests expect to leave both the increment and the maximum
   * unchanged when capacity or maximum is set.
   */
  private ADKQueue queue1;
  /**
   * Gives access to the cancellation reason strings that queue1 passes to wasCancelled, so tests
   * compare against those values instead of literal text.
   */
  private NamedQueue.QueueTestAccessor accessor1;
  private static final String TEST_NAME_QUEUE_1 = "TestNameDefaultDynamic";

  private ADKQueue queue2;
  private static final String TEST_NAME_QUEUE_2 = "TestNameDynamic";

  /**
   * Built with -2, which makes the queue derive its increment; the tests expect capacity divided
   * by maximum active jobs, 200 / 20 = 10.
   */
  private ADKQueue queue3;
  private static final String TEST_NAME_QUEUE_3 = "TestNameCalculateDynamic";

  /**
   * Shared by the three setUp queues; it has a null listener and is never started, so no runner is
   * handed out unless a test asks for one.
   */
  private QueueManager queueManager;

  /**
   * Feeds random priorities and delays to RunAgainJob and testRequeueJob2; it is unseeded, so
   * those runs differ each time.
   */
  private final Random random = new Random();

  /**
   * Runs before every test, so each test gets fresh queues and no queued jobs, capacity changes or
   * active counts carry over.
   */
  @Before
  public void setUp() {
    queueManager = new QueueManager(null);
    // Arguments are manager, name, capacity, maximum active jobs, dynamic increment and a trailing
    // null; only the increment differs between the three queues.
    NamedQueue q = new NamedQueue(queueManager, TEST_NAME_QUEUE_1, TEST_QUEUE_LENGTH, TEST_QUEUE_MAX_ACTIVE_ITEMS, -1, null);
    this.queue1 = q;
    // The accessor is taken for queue1 alone, so every reason check is written against that queue.
    this.accessor1 = q.getTestAccessor();
    this.queue2 = new NamedQueue(queueManager, TEST_NAME_QUEUE_2, TEST_QUEUE_LENGTH, TEST_QUEUE_MAX_ACTIVE_ITEMS, TEST_QUEUE_DYNAMIC_INCREMENT, null);
    this.queue3 = new NamedQueue(queueManager, TEST_NAME_QUEUE_3, TEST_QUEUE_LENGTH, TEST_QUEUE_MAX_ACTIVE_ITEMS, -2, null);
    // Intentionally not starting the queue manager.
  }

  /**
   * Adds one job and fails the test on either checked exception, so callers need no handling of
   * their own; QueueFullException is reported with its own message ahead of the broader
   * ADKException case.
   */
  private void addItemToQueueCheckQueueFull(ADKQueue aDKQueue, Job item) {
    try {
      aDKQueue.add(item);
    }
    catch (QueueFullException qfe) {
      assertFalse("Queue full exception was thrown", true);
    }
    catch (ADKException adkException) {
      fail("Unexpected exception " + adkException);
    }
  }

  /**
   * Adds jobs built with the no-argument BasicJob constructor, which the tests expect
   * getNextJobRunner to hand out even when the time passed is 0.
   */
  private void addBasicItemsToQueue(ADKQueue aDKQueue, int numberOfItemsToAdd) {
    for (int ic = 0; ic < numberOfItemsToAdd; ic++) {
      addItemToQueueCheckQueueFull(aDKQueue, new BasicJob());
    }
  }

  /**
   * Adds jobs built with the 9999999L argument, which the tests expect to stay queued when
   * getNextJobRunner is called with a time of 0.
   */
  private void addNonReadyItemsToQueue(ADKQueue aDKQueue, int numberOfItemsToAdd) {
    for (int ic = 0; ic < numberOfItemsToAdd; ic++) {
      addItemToQueueCheckQueueFull(aDKQueue, new BasicJob(9999999L));
    }
  }

  /**
   * Checks one statistic by its toString form; count only appears in the failure message and has
   * no effect on the check itself.
   */
  private void checkStatistic(Map<String, ?> stats, int count, String statName, String expectedResult) {
    assertNotNull("Stats map was null", stats);
    assertFalse("Stats map was empty", stats.size() == 0);
    Object stat = stats.get(statName);
    assertNotNull("No stat found for " + statName, stat);
    assertEquals( "Stat (" + count + ") not as expected for " + statName, expectedResult, stat.toString());
  }

  /**
   * Test to make sure the properties of a queue are set up by the constructor.
   */
  @Test
  public void testBasicSetup() {
    // Constructor values must come back unchanged, and a new queue must hold no jobs and no active
    // jobs; queue3 is covered by the increment tests instead.
    log.debug("----- testBasicSetup -----");
    assertEquals("Invalid name for test queue 1", TEST_NAME_QUEUE_1, this.queue1.getQueueName());
    assertEquals("Invalid queue length for test queue 1", TEST_QUEUE_LENGTH, this.queue1.getQueueCapacity());
    assertEquals("Invalid dynamic increment for test queue 1", -1, this.queue1.getDynamicActiveJobsIncrement());
    assertEquals("Invalid queue size for test queue 1", 0, this.queue1.size());
    assertEquals("Wrong number of active items for test queue 1", 0, this.queue1.getActiveJobCount());

    assertEquals("Invalid name for test queue 2", TEST_NAME_QUEUE_2, this.queue2.getQueueName());
    assertEquals("Invalid queue length for test queue 2", TEST_QUEUE_LENGTH, this.queue2.getQueueCapacity());
    assertEquals("Invalid dynamic increment for test queue 2", TEST_QUEUE_DYNAMIC_INCREMENT, this.queue2.getDynamicActiveJobsIncrement());
    assertEquals("Invalid queue size for test queue 2", 0, this.queue2.size());
    assertEquals("Wrong number of active items for test queue 2", 0, this.queue1.getActiveJobCount());
    log.debug("----- End testBasicSetup -----");
  }

  /**
   * Test to make sure the maximum number of active items can be updated.
   */
  @Test
  public void testSetMaximumActiveItems() {
    log.debug("----- testSetMaximumActiveItems -----");
    // Covers both a fixed queue and the derived-increment queue; on queue3 the new maximum also
    // changes the increment, which testSetDynamicActiveItemsIncrement3A checks.
    assertEquals("Wrong number of active items for test queue 1", TEST_QUEUE_MAX_ACTIVE_ITEMS, this.queue1.getMaximumActiveJobs());
    this.queue1.setMaximumActiveJobs(TEST_QUEUE_MAX_ACTIVE_ITEMS+5);
    assertEquals("Wrong number of active items for test queue 1 after set", TEST_QUEUE_MAX_ACTIVE_ITEMS+5, this.queue1.getMaximumActiveJobs());

    assertEquals("Wrong number of active items for test queue 3", TEST_QUEUE_MAX_ACTIVE_ITEMS, this.queue3.getMaximumActiveJobs());
    this.queue3.setMaximumActiveJobs(TEST_QUEUE_MAX_ACTIVE_ITEMS+5);
    assertEquals("Wrong number of active items for test queue 3 after set", TEST_QUEUE_MAX_ACTIVE_ITEMS+5, this.queue3.getMaximumActiveJobs());

    log.debug("----- End testSetMaximumActiveItems -----");
  }

  /**
   * Test to make sure the queue capacity can be updated.
   */
  @Test
  public void testSetQueueCapacity() {
    log.debug("----- testSetQueueCapacity -----");
    // Capacity raised from 200 to 205 must read back exactly on both kinds of queue.
    assertEquals("Wrong capacity for test queue 1", TEST_QUEUE_LENGTH, this.queue1.getQueueCapacity());
    this.queue1.setQueueCapacity(TEST_QUEUE_LENGTH+5);
    assertEquals("Wrong capacity for test queue 1 after set", TEST_QUEUE_LENGTH+5, this.queue1.getQueueCapacity());

    assertEquals("Wrong capacity for test queue 3", TEST_QUEUE_LENGTH, this.queue3.getQueueCapacity());
    this.queue3.setQueueCapacity(TEST_QUEUE_LENGTH+5);
    assertEquals("Wrong capacity for test queue 3 after set", TEST_QUEUE_LENGTH+5, this.queue3.getQueueCapacity());

    log.debug("----- End testSetQueueCapacity -----");
  }

  /**
   * Test to make sure the dynamic increment is unchanged and the maximum is correct when the queue capacity is changed,
   * when maximum is set to "fixed".
   */
  @Test
  public void testSetDynamicActiveItemsIncrement1() {
    log.debug("----- testSetDynamicActiveItemsIncrement1 -----");
    // With increment -1, raising capacity to 205 must leave the increment at -1 and the maximum at
    // 20.
    assertEquals("Wrong dynamic increment for test queue 1", -1, this.queue1.getDynamicActiveJobsIncrement());
    assertEquals("Wrong capacity for test queue 1", TEST_QUEUE_LENGTH, this.queue1.getQueueCapacity());
    assertEquals("Wrong number of active items for test queue 1", TEST_QUEUE_MAX_ACTIVE_ITEMS, this.queue1.getMaximumActiveJobs());
    this.queue1.setQueueCapacity(TEST_QUEUE_LENGTH+5);
    assertEquals("Wrong dynamic increment for test queue 1", -1, this.queue1.getDynamicActiveJobsIncrement());
    assertEquals("Wrong capacity for test queue 1", TEST_QUEUE_LENGTH+5, this.queue1.getQueueCapacity());
    assertEquals("Wrong number of active items for test queue 1", TEST_QUEUE_MAX_ACTIVE_ITEMS, this.queue1.getMaximumActiveJobs());
    log.debug("----- End testSetDynamicActiveItemsIncrement1 -----");
  }

  /**
   * Test to make sure the dynamic increment is unchanged and the maximum is correct when the maximum is changed,
   * when maximum is set to "fixed".
   */
  @Test
  public void testSetDynamicActiveItemsIncrement1A() {
    log.debug("----- testSetDynamicActiveItemsIncrement1A -----");
    // Same fixed queue, but here the maximum changes to 25 and the capacity must stay at 200.
    assertEquals("Wrong dynamic increment for test queue 1", -1, this.queue1.getDynamicActiveJobsIncrement());
    assertEquals("Wrong capacity for test queue 1", TEST_QUEUE_LENGTH, this.queue1.getQueueCapacity());
    assertEquals("Wrong number of active items for test queue 1", TEST_QUEUE_MAX_ACTIVE_ITEMS, this.queue1.getMaximumActiveJobs());
    this.queue1.setMaximumActiveJobs(TEST_QUEUE_MAX_ACTIVE_ITEMS+5);
    assertEquals("Wrong dynamic increment for test queue 1", -1, this.queue1.getDynamicActiveJobsIncrement());
    assertEquals("Wrong capacity for test queue 1", TEST_QUEUE_LENGTH, this.queue1.getQueueCapacity());
    assertEquals("Wrong number of active items for test queue 1", TEST_QUEUE_MAX_ACTIVE_ITEMS+5, this.queue1.getMaximumActiveJobs());
    log.debug("----- End testSetDynamicActiveItemsIncrement1A -----");
  }

  /**
   * Test to make sure the dynamic increment is unchanged and the maximum is correct when the queue capacity is changed,
   * when the increment is a fixed value.
   */
  @Test
  public void testSetDynamicActiveItemsIncrement2() {
    log.debug("----- testSetDynamicActiveItemsIncrement2 -----");
    // A positive increment is kept as given: capacity 205 leaves it at 20 and the maximum at 20.
    assertEquals("Wrong dynamic increment for test queue 2", TEST_QUEUE_DYNAMIC_INCREMENT, this.queue2.getDynamicActiveJobsIncrement());
    assertEquals("Wrong capacity for test queue 2", TEST_QUEUE_LENGTH, this.queue2.getQueueCapacity());
    assertEquals("Wrong number of active items for test queue 2", TEST_QUEUE_MAX_ACTIVE_ITEMS, this.queue2.getMaximumActiveJobs());
    this.queue2.setQueueCapacity(TEST_QUEUE_LENGTH+5);
    assertEquals("Wrong dynamic increment for test queue 2", TEST_QUEUE_DYNAMIC_INCREMENT, this.queue2.getDynamicActiveJobsIncrement());
    assertEquals("Wrong capacity for test queue 2", TEST_QUEUE_LENGTH+5, this.queue2.getQueueCapacity());
    assertEquals("Wrong number of active items for test queue 2", TEST_QUEUE_MAX_ACTIVE_ITEMS, this.queue2.getMaximumActiveJobs());
    log.debug("----- End testSetDynamicActiveItemsIncrement2 -----");
  }

  /**
   * Test to make sure the dynamic increment is unchanged and the maximum is correct when the maximum is changed,
   * when the increment is a fixed value.
   */
  @Test
  public void testSetDynamicActiveItemsIncrement2A() {
    log.debug("----- testSetDynamicActiveItemsIncrement2A -----");
    // Raising the maximum to 25 on the fixed-increment queue changes neither the increment nor the
    // capacity.
    assertEquals("Wrong dynamic increment for test queue 2", TEST_QUEUE_DYNAMIC_INCREMENT, this.queue2.getDynamicActiveJobsIncrement());
    assertEquals("Wrong capacity for test queue 2", TEST_QUEUE_LENGTH, this.queue2.getQueueCapacity());
    assertEquals("Wrong number of active items for test queue 2", TEST_QUEUE_MAX_ACTIVE_ITEMS, this.queue2.getMaximumActiveJobs());
    this.queue2.setMaximumActiveJobs(TEST_QUEUE_MAX_ACTIVE_ITEMS+5);
    assertEquals("Wrong dynamic increment for test queue 2", TEST_QUEUE_DYNAMIC_INCREMENT, this.queue2.getDynamicActiveJobsIncrement());
    assertEquals("Wrong capacity for test queue 2", TEST_QUEUE_LENGTH, this.queue2.getQueueCapacity());
    assertEquals("Wrong number of active items for test queue 2", TEST_QUEUE_MAX_ACTIVE_ITEMS+5, this.queue2.getMaximumActiveJobs());
    log.debug("----- End testSetDynamicActiveItemsIncrement2A -----");
  }

  /**
   * Test to make sure the dynamic increment is changed and the maximum is correct when the queue capacity is changed,
   * when maximum is set to "dynamic".
   */
  @Test
  public void testSetDynamicActiveItemsIncrement3() {
    log.debug("----- testSetDynamicActiveItemsIncrement3 -----");
    assertEquals("Wrong capacity for test queue 3", TEST_QUEUE_LENGTH, this.queue3.getQueueCapacity());
    assertEquals("Wrong number of active items for test queue 3", TEST_QUEUE_MAX_ACTIVE_ITEMS, this.queue3.getMaximumActiveJobs());
    // With the -2 setting the expected increment is capacity over maximum: 200 / 20 = 10 here,
    // then 220 / 20 = 11 after the capacity change, while the maximum stays at 20.
    assertEquals("Wrong dynamic increment for test queue 3", 10, this.queue3.getDynamicActiveJobsIncrement());
    this.queue3.setQueueCapacity(220);
    assertEquals("Wrong dynamic increment for test queue 3", 11, this.queue3.getDynamicActiveJobsIncrement());
    assertEquals("Wrong capacity for test queue 3", 220, this.queue3.getQueueCapacity());
    assertEquals("Wrong number of active items for test queue 3", TEST_QUEUE_MAX_ACTIVE_ITEMS, this.queue3.getMaximumActiveJobs());
    log.debug("----- End testSetDynamicActiveItemsIncrement3 -----");
  }

  /**
   * Test to make sure the dynamic increment and the maximum is changed when the maximum is changed,
   * when maximum is set to "dynamic".
   */
  @Test
  public void testSetDynamicActiveItemsIncrement3A() {
    log.debug("----- testSetDynamicActiveItemsIncrement3A -----");
    assertEquals("Wrong capacity for test queue 3", TEST_QUEUE_LENGTH, this.queue3.getQueueCapacity());
    assertEquals("Wrong number of active items for test queue 3", TEST_QUEUE_MAX_ACTIVE_ITEMS, this.queue3.getMaximumActiveJobs());
    assertEquals("Wrong dynamic increment for test queue 3", 10, this.queue3.getDynamicActiveJobsIncrement());
    // Lowering the maximum to 10 recomputes the increment as 200 / 10 = 20, so here a smaller
    // maximum gives a larger increment.
    this.queue3.setMaximumActiveJobs(10);
    assertEquals("Wrong dynamic increment for test queue 3", 20, this.queue3.getDynamicActiveJobsIncrement());
    assertEquals("Wrong capacity for test queue 3", TEST_QUEUE_LENGTH, this.queue3.getQueueCapacity());
    assertEquals("Wrong number of active items for test queue 3", 10, this.queue3.getMaximumActiveJobs());
    log.debug("----- End testSetDynamicActiveItemsIncrement3A -----");
  }

  /**
   * Test to make sure that the items get added into the queue
   */
  @Test
  public void testAddingItems() {
    log.debug("----- testAddingItems -----");
    // Jobs are only queued and never pulled, so the size grows to 20 while the active count stays
    // 0.
    addBasicItemsToQueue( this.queue1, 20);
    assertEquals("Wrong number of items in test queue 1", 20, this.queue1.size());
    assertEquals("Wrong number of active items for test queue 1", 0, this.queue1.getActiveJobCount());
    log.debug("----- End testAddingItems -----");
  }

  /**
   * Test to make sure that the items are ordered correctly in the queue
   */
  @Test
  public void testOrdering() throws QueueFullException, ADKException {
    long now = System.currentTimeMillis();
    // The first six jobs share one run time, so priority alone decides the order: HIGHEST, HIGH,
    // MEDIUM, LOW, LOWER, LOWEST.
    queue1.add(new OrderedJob("*01*", now, JobPriority.HIGHEST));
    queue1.add(new OrderedJob("*02*", now, JobPriority.LOWEST));
    queue1.add(new OrderedJob("*03*", now, JobPriority.MEDIUM));
    queue1.add(new OrderedJob("*04*", now, JobPriority.LOW));
    queue1.add(new OrderedJob("*05*", now, JobPriority.HIGH));
    queue1.add(new OrderedJob("*06*", now, JobPriority.LOWER));
    assertEquals("Wrong number of items in test queue 1", 6, this.queue1.size());
    // One hour past now, so every job in this test counts as due when runners are requested.
    long later = System.currentTimeMillis()+3600000;
    // Ten runners are taken in all, fewer than queue1's maximum of 20 active jobs, so the active
    // limit never refuses a request; nextCheck is passed to each call but the test never reads it.
    AtomicLong nextCheck = new AtomicLong();
    // Only the first four characters are compared, so any text after the four-character tag is
    // ignored.
    assertEquals("Jobs in wrong order; expected ", "*01*", queue1.getNextJobRunner(nextCheck, later).getName().substring(0,4));
    assertEquals("Jobs in wrong order; expected ", "*05*", queue1.getNextJobRunner(nextCheck, later).getName().substring(0,4));
    assertEquals("Jobs in wrong order; expected ", "*03*", queue1.getNextJobRunner(nextCheck, later).getName().substring(0, 4));
    assertEquals("Jobs in wrong order; expected ", "*04*", queue1.getNextJobRunner(nextCheck, later).getName().substring(0, 4));
    assertEquals("Jobs in wrong order; expected ", "*06*", queue1.getNextJobRunner(nextCheck, later).getName().substring(0, 4));
    assertEquals("Jobs in wrong order; expected ", "*02*", queue1.getNextJobRunner(nextCheck, later).getName().substring(0, 4));
    // Both later jobs share now + 200 and nothing else is queued, so MEDIUM (*08*) comes before
    // LOW (*07*).
    queue1.add(new OrderedJob("*07*", now+200, JobPriority.LOW));
    queue1.add(new OrderedJob("*08*", now+200, JobPriority.MEDIUM));
    assertEquals("Jobs in wrong order; expected ", "*08*", queue1.getNextJobRunner(nextCheck, later).getName().substring(0, 4));
    assertEquals("Jobs in wrong order; expected ", "*07*", queue1.getNextJobRunner(nextCheck, later).getName().substring(0, 4));
    // Run time outranks priority: the two now + 200 jobs come first (*12* MEDIUM, then *09* LOW),
    // then *11* at now + 300 despite being HIGHEST, then *10* at now + 400.
    queue1.add(new OrderedJob("*09*", now+200, JobPriority.LOW));
    queue1.add(new OrderedJob("*10*", now+400, JobPriority.HIGH));
    queue1.add(new OrderedJob("*11*", now+300, JobPriority.HIGHEST));
    queue1.add(new OrderedJob("*12*", now+200, JobPriority.MEDIUM));
    assertEquals("Jobs in wrong order; expected ", "*12*", queue1.getNextJobRunner(nextCheck, later).getName().substring(0, 4));
    assertEquals("Jobs in wrong order; expected ", "*09*", queue1.getNextJobRunner(nextCheck, later).getName().substring(0, 4));
    assertEquals("Jobs in wrong order; expected ", "*11*", queue1.getNextJobRunner(nextCheck, later).getName().substring(0, 4));
    assertEquals("Jobs in wrong order; expected ", "*10*", queue1.getNextJobRunner(nextCheck, later).getName().substring(0, 4));
  }

  /**
   * Test to make sure that the queue gets cleared properly
   */
  @Test
  public void testClearQueue() {
    log.debug("----- testClearQueue -----");
    addBasicItemsToQueue( this.queue1, 20);
    // After clear, the size and the active count are both expected to be back at 0.
    this.queue1.clear();
    assertEquals("Wrong number of items in test queue 1", 0, this.queue1.size());
    assertEquals("Wrong number of active items for test queue 1", 0, this.queue1.getActiveJobCount());
    log.debug("----- End testClearQueue -----");
  }

  /**
   * Test to make sure that a job gets cancelled properly with the correct reason.
   */
  @Test
  public void testClearReason() throws Exception {
    // The flag is set inside wasCancelled and read right after clear returns, so the cancellation
    // callback is expected to happen before clear returns.
    final AtomicBoolean hadCorrectReason = new AtomicBoolean(false);
    final BasicJob basicJob = new BasicJob() {
      @Override
      public void wasCancelled(String reason) {
        hadCorrectReason.set(reason.equals(accessor1.reasonClear()));
      }
    };
    queue1.add(basicJob);
    queue1.clear();
    assertTrue("Incorrect cancellation reason", hadCorrectReason.get());
  }

  /**
   * Test to make sure that a job that is currently active gets cancelled properly with the correct reason.
   */
  @Test
  public void testCancelActiveReason() throws Exception {
    // Called and reason are tracked separately, so a missing callback and a wrong reason fail with
    // different messages.
    final AtomicBoolean wasCancelled = new AtomicBoolean(false);
    final AtomicBoolean hadCorrectReason = new AtomicBoolean(false);
    BasicJob basicJob = new BasicJob() {
      @Override
      public void runJob() {
        // Sleeps until interrupted, so the job is still active when cancelActiveJobs runs, and the
        // loop only ends through an InterruptedException.
        try {
          while (true) {
            Thread.sleep(1000);
          }
        }
        catch (InterruptedException ignored) {
        }
      }

      @Override
      public void wasCancelled(String reason) {
        wasCancelled.set(true);
        hadCorrectReason.set(reason.equals(accessor1.reasonCancelActive()));
      }
    };
    queue1.add(basicJob);
    // With a nextCheck of 0, hasRunFirstAvailableJob is expected to start the one queued job; a
    // false result means nothing was activated, and the test stops there.
    AtomicLong nextCheck = new AtomicLong(0);
    if (!queue1.hasRunFirstAvailableJob(nextCheck)) {
      fail("failed to activate job");
    }
    // Both flags are read right after this call, so the cancel callback is expected before
    // cancelActiveJobs returns.
    queue1.cancelActiveJobs();
    assertTrue("Job was not cancelled", wasCancelled.get());
    assertTrue("Incorrect cancellation reason", hadCorrectReason.get());
  }

  /**
   * Test to make sure that an existing item can be removed from the queue, and no other items are impacted
   */
  @Test
  public void testRemoveItem() {
    log.debug("----- testRemoveItem -----");
    addBasicItemsToQueue( this.queue1, 20);
    // The target job sits between two blocks of 20, so the removal is checked in the middle of the
    // queue rather than at either end.
    Job item = new BasicJob();
    try {
      this.queue1.add(item);
    }
    catch (ADKException adkException ) {
      fail("Unexpected exception was thrown " + adkException);
    }
    addBasicItemsToQueue( this.queue1, 20);
    assertEquals("Wrong number of items in test queue 1", 41, this.queue1.size());
    this.queue1.remove(item);
    assertEquals("Wrong number of items in test queue 1", 40, this.queue1.size());
    // positionOfJob returns -1 for a job that is no longer queued; other tests use < 0 for the
    // same check.
    assertEquals("Added item is still in the queue", -1, this.queue1.positionOfJob(item));
    assertEquals("Wrong number of active items for test queue 1", 0, this.queue1.getActiveJobCount());
    log.debug("----- End testRemoveItem -----");
  }

  /**
   * With no runner to remove, removeAndAdd still queues the new runner.
   */
  @Test
  public void testRemoveAndAddWithoutRemoval() {
    Job item = new BasicJob();
    // A null runner to remove is accepted; on the empty queue the new runner ends up at position
    // 0.
    this.queue1.removeAndAdd(null, new JobRunner(item, this.queue1));
    assertEquals("New runner was not queued", 0, this.queue1.positionOfJob(item));
  }

  /**
   * Test to make sure that an exception is thrown when using a full queue
   */
  @Test(expected = QueueFullException.class)
  public void testQueueFull() throws Exception {
    log.debug("----- testQueueFull -----");
    // Fills queue1 to exactly its capacity of 200 without error, so the next add must throw, as
    // the expected attribute demands.
    addBasicItemsToQueue( this.queue1, 200);
    this.queue1.add(new BasicJob());
    log.debug("----- End testQueueFull -----");
  }

  /**
   * Test to make sure that an exception is thrown when using a full queue and any jobs added are cancelled
   * with the correct reason, and any waits for the job are notified.
   */
  @Test
  public void testQueueFull2() throws Exception {
    // Three flags record whether the rejected job was cancelled, with which reason, and whether a
    // thread waiting on it was released.
    final AtomicBoolean finishedWaiting = new AtomicBoolean(false);
    final AtomicBoolean wasCancelledWasCalled = new AtomicBoolean(false);
    final AtomicBoolean hadCorrectReason = new AtomicBoolean(false);
    addBasicItemsToQueue(queue1, 200);
    // Only cancellation is observed here; the add is rejected, so the job's work never runs.
    final BasicJob basicJob = new BasicJob() {
      @Override
      public void wasCancelled(String reason) {
        hadCorrectReason.set(reason.equals(accessor1.reasonFull()));
        wasCancelledWasCalled.set(true);
      }
    };

    // Waits up to 2000 ms on the job from another thread; a true result means the rejection
    // released the waiter before the wait timed out.
    Thread waiter = new Thread(new Runnable() {
      public void run() {
        if (basicJob.waitForJobToFinish(2000)) {
          finishedWaiting.set(true);
        }
      }
    }, "Job Waiter");
    waiter.start();
    try {
      // The queue already holds 200 jobs, so this add is expected to throw; any exception is
      // accepted, and the cancellation flags are checked after it.
      queue1.add(basicJob);
      fail("Queue failed to fill up");
    }
    catch (Exception e) {
      // Expected
    }
    assertTrue("Expected job that couldn't be added to be cancelled", wasCancelledWasCalled.get());
    assertTrue("Incorrect cancellation reason", hadCorrectReason.get());
    // Up to 3000 ms, longer than the waiter's own 2000 ms limit, so the waiter has finished one
    // way or the other before its flag is read.
    waiter.join(3000);
    assertTrue("Expected job waiting on job that couldn't be added to be notified", finishedWaiting.get());
  }

  /**
   * Test to make sure that null is returned when trying to get the next item in a queue which has only items that can't run
   */
  @Test
  public void testNullGetNextItem() {
    log.debug("----- testNullGetNextItem -----");
    int itemsInQueue = 50;
    addNonReadyItemsToQueue(this.queue1, itemsInQueue);
    assertEquals("Wrong number of items in the queue before Get", itemsInQueue, this.queue1.size());
    // With only held-back jobs and a time of 0 the result is null, and the failed request must
    // neither remove a job nor count one as active.
    JobRunner nextItem = this.queue1.getNextJobRunner(new AtomicLong(), 0);
    assertNull("A job was returned unexpectedly", nextItem);
    assertEquals("Wrong number of items in the queue after Get", itemsInQueue, this.queue1.size());
    assertEquals("Wrong number of active items for test queue 1", 0, this.queue1.getActiveJobCount());
    log.debug("----- End testNullGetNextItem -----");
  }

  /**
   * Test to make sure that the correct job gets removed and returned.
   */
  @Test
  public void testGetNextItem() {
    log.debug("----- testGetNextItem -----");
    // The ready job is added first among jobs built the same way, so it is expected ahead of the
    // 20 added after it.
    Job item = new BasicJob();
    addItemToQueueCheckQueueFull(this.queue1, item);
    addBasicItemsToQueue(this.queue1, 20);
    assertEquals("Wrong number of items in the queue", 21, this.queue1.size());
    // A returned runner leaves the queue and counts as active: the size drops from 21 to 20 and
    // the active count rises to 1.
    JobRunner nextItem = this.queue1.getNextJobRunner(new AtomicLong(), 0);
    assertNotNull("No item was returned", nextItem);
    assertEquals("Wrong item returned", item, nextItem.getJob());
    assertEquals("Wrong number of items in the queue", 20, this.queue1.size());
    assertEquals("Wrong number of active items for test queue 1", 1, this.queue1.getActiveJobCount());
    log.debug("----- End testGetNextItem -----");
  }

  /**
   * Test to make sure that the correct job gets removed and returned when the top item can't be activated,
   * but another item can be activated behind it.
   */
  @Test
  public void testGetNextItem2() {
    log.debug("----- testGetNextItem2 -----");

    // Three held-back jobs come first, so the request must look past them to reach the first ready
    // job.
    for (int ic = 0; ic < 3; ic++) {
      addItemToQueueCheckQueueFull(this.queue1, new BasicJob(9999999L));
    }
    Job nextItemToActivate = new BasicJob();
    addItemToQueueCheckQueueFull(this.queue1, nextItemToActivate);
    addBasicItemsToQueue(this.queue1, 20);
    assertEquals("Wrong number of items in the queue", 24, this.queue1.size());
    // Only the ready job is taken and the three held-back jobs stay queued, so the size drops from
    // 24 to 23.
    JobRunner nextItem = this.queue1.getNextJobRunner(new AtomicLong(), 0);
    assertNotNull("No item was returned", nextItem);
    assertEquals("Wrong item returned", nextItemToActivate, nextItem.getJob());
    assertEquals("Wrong number of items in the queue", 23, this.queue1.size());
    assertEquals("Wrong number of active items for test queue 1", 1, this.queue1.getActiveJobCount());
    log.debug("----- End testGetNextItem2 -----");
  }
  
  /**
   * Test to make sure that when you get jobs from the queue they're being added to the active job value
   */
  @Test
  public void testMaxActiveItems() {
    log.debug("----- testMaxActiveItems -----");
    int itemsInQueue = 50;
    // Fifty ready jobs is more than the maximum of 20 active, so the active limit, not an empty
    // queue, ends the requests.
    addBasicItemsToQueue(this.queue1, itemsInQueue);
    assertEquals("Wrong number of items in the queue", itemsInQueue, this.queue1.size());
    JobRunner nextItem;
    int activeItems = 0;
    // Runners are never run or released in this test, so each one stays active and the count
    // climbs by one per request.
    for (int ic = 0; ic < TEST_QUEUE_MAX_ACTIVE_ITEMS; ic++) {
      nextItem = this.queue1.getNextJobRunner(new AtomicLong(), 0);
      assertNotNull("No item was returned", nextItem);
      assertEquals("Wrong number of items in the queue", --itemsInQueue, this.queue1.size());
      assertEquals("Wrong number of active items for test queue 1", ++activeItems, this.queue1.getActiveJobCount());
    }
    // The 21st request returns null although 30 ready jobs remain, because queue1's fixed maximum
    // of 20 has been reached.
    nextItem = this.queue1.getNextJobRunner(new AtomicLong(), 0);
    assertNull("Got an unexpected active item", nextItem);
    log.debug("----- End testMaxActiveItems -----");
  }

  /**
   * Test to make sure that when using dynamic activity ranges the number of allowed active items changes 
   * when an item gets added to the queue, determined by % full capacity.
   */
  @Test
  public void testDynamicActivity() {
    log.debug("----- testDynamicActivity -----");
    int itemsInQueue = 15;
    // queue2 grows in steps of 15, and the expected allowed counts match 1 + size / 20 with
    // integer division: 15 gives 1, 30 gives 2, 45 gives 3 and 60 gives 4.
    addBasicItemsToQueue(this.queue2, itemsInQueue);
    assertEquals("Wrong number of items in the queue", itemsInQueue, this.queue2.size());
    assertEquals("Wrong number of allowed active items for test queue 2", 1, this.queue2.getAllowedActiveJobs());
    addBasicItemsToQueue(this.queue2, itemsInQueue);
    assertEquals("Wrong number of allowed active items for test queue 2", 2, this.queue2.getAllowedActiveJobs());
    addBasicItemsToQueue(this.queue2, itemsInQueue);
    assertEquals("Wrong number of allowed active items for test queue 2", 3, this.queue2.getAllowedActiveJobs());
    addBasicItemsToQueue(this.queue2, itemsInQueue);
    assertEquals("Wrong number of allowed active items for test queue 2", 4, this.queue2.getAllowedActiveJobs());
    // At 75 jobs, 75 / 20 is 3, the same as at 60, so the allowed count stays at 4 until 90 jobs
    // lift it to 5.
    addBasicItemsToQueue(this.queue2, itemsInQueue);
    assertEquals("Wrong number of allowed active items for test queue 2", 4, this.queue2.getAllowedActiveJobs());
    addBasicItemsToQueue(this.queue2, itemsInQueue);
    assertEquals("Wrong number of allowed active items for test queue 2", 5, this.queue2.getAllowedActiveJobs());
    log.debug("----- End testDynamicActivity -----");
  }

  /**
   * Test to make sure that all statistics are at their initial values for an empty queue.
   */
  @Test
  public void testInitialStatistics() {
    log.debug("----- testInitialStatistics -----");
    // Statistic names are read by index from getStatisticNames, so these checks depend on that
    // array's order; index 6 is never checked.
    Map<String, ?> stats = this.queue1.getQueueStatistics();
    String[] qStatNames = this.queue1.getStatisticNames();
    checkStatistic(stats, 0, qStatNames[0], "0");
    checkStatistic(stats, 1, qStatNames[1], "0");
    checkStatistic(stats, 2, qStatNames[2], "0");
    checkStatistic(stats, 3, qStatNames[3], "0");
    checkStatistic(stats, 4, qStatNames[4], "0");
    checkStatistic(stats, 5, qStatNames[5], "Additional jobs can run when ready");
    // Indexes 7 and 8 match queue1's capacity of 200 and its maximum of 20 active jobs.
    checkStatistic(stats, 7, qStatNames[7], "200");
    checkStatistic(stats, 8, qStatNames[8], "20");
    log.debug("----- End testInitialStatistics -----");
  }

  /**
   * Test to make sure that statistics are set for a queue with jobs added and removed.
   */
  @Test
  public void testStatistics() {
    log.debug("----- testStatistics -----");
    // Builds 25 jobs: three held back, then two ready ones that are expected to be taken in order,
    // then 20 more ready jobs.
    for (int ic = 0; ic < 3; ic++) {
      addItemToQueueCheckQueueFull(this.queue1, new BasicJob(9999999L));
    }
    Job nextItemToActivate1 = new BasicJob();
    addItemToQueueCheckQueueFull(this.queue1, nextItemToActivate1);
    Job nextItemToActivate2 = new BasicJob();
    addItemToQueueCheckQueueFull(this.queue1, nextItemToActivate2);
    addBasicItemsToQueue(this.queue1, 20);
    assertEquals("Wrong number of items in the queue", 25, this.queue1.size());
    JobRunner nextItem = this.queue1.getNextJobRunner(new AtomicLong(), 0);
    assertNotNull("No item was returned", nextItem);
    assertEquals("Wrong first item returned", nextItemToActivate1, nextItem.getJob());
    assertEquals("Wrong number of items in the queue", 24, this.queue1.size());
    assertEquals("Wrong number of active items for test queue 1", 1, this.queue1.getActiveJobCount());
    // Adding 20 more brings the size to 44, the largest it reaches in this test.
    addBasicItemsToQueue(this.queue1, 20);
    assertEquals("Wrong number of items in the queue", 44, this.queue1.size());
    nextItem = this.queue1.getNextJobRunner(new AtomicLong(), 0);
    assertNotNull("No item was returned", nextItem);
    assertEquals("Wrong second item returned", nextItemToActivate2, nextItem.getJob());
    assertEquals("Wrong number of items in the queue", 43, this.queue1.size());
    assertEquals("Wrong number of active items for test queue 1", 2, this.queue1.getActiveJobCount());
    Map<String, ?> stats = this.queue1.getQueueStatistics();
    String[] qStatNames = this.queue1.getStatisticNames();
    // The expected figures line up with the counts traced above: 2 active, 43 queued, 44 as the
    // largest size reached, and 45 as all jobs added (25 + 20).
    checkStatistic(stats, 0, qStatNames[0], "2");
    checkStatistic(stats, 1, qStatNames[1], "43");
    checkStatistic(stats, 2, qStatNames[2], "44");
    checkStatistic(stats, 3, qStatNames[3], "0");
    checkStatistic(stats, 4, qStatNames[4], "45");
    checkStatistic(stats, 5, qStatNames[5], "Additional jobs can run when ready");
    checkStatistic(stats, 7, qStatNames[7], "200");
    checkStatistic(stats, 8, qStatNames[8], "20");
    log.debug("----- End testStatistics -----");
  }
  
  @Test
  public void testJobsThatRunAtTimes() throws QueueFullException, ADKException {
    // Separate queue with capacity 100, maximum 10 and the -1 setting, so the active limit stays
    // clear of the four jobs.
    ADKQueue tq = new NamedQueue(queueManager, "Temp", 100, 10, -1, null);
    AtomicLong dummy = new AtomicLong(0);
    // An empty queue is expected to yield null.
    JobRunner jobRunner = tq.getNextJobRunner(dummy, System.currentTimeMillis());
    assertNull("Empty queue should return null job", jobRunner);
    // TestJob's first argument is a delay: the first two jobs can run at once, the last two only
    // after about 3000 ms.
    TestJob job1 = new TestJob(0, JobPriority.LOW, "Apple");
    tq.add(job1);
    TestJob job2 = new TestJob(0, JobPriority.HIGH, "Banana");
    tq.add(job2);
    // Each submission time is captured just before its job is added, so each delay is measured
    // from when that job was queued.
    long timeOFJob3 = System.currentTimeMillis();
    TestJob job3 = new TestJob(3000, JobPriority.HIGH, "Carrot");
    tq.add(job3);
    long timeOFJob4 = System.currentTimeMillis();
    TestJob job4 = new TestJob(3000, JobPriority.MEDIUM, "Dog");
    tq.add(job4);
    
    // Of the two jobs due now, HIGH (Banana) comes before LOW (Apple); Carrot is also HIGH but is
    // not offered yet because it is not due.
    jobRunner = tq.getNextJobRunner(dummy, System.currentTimeMillis());
    assertNotNull("First job should have been released from queue ASAP", jobRunner);
    assertEquals("First job should have been Banana", "Banana", jobRunner.getJob().getName());
    jobRunner = tq.getNextJobRunner(dummy, System.currentTimeMillis());
    assertNotNull("Second job should have been released from queue ASAP", jobRunner);
    assertEquals("Second job should have been Apple", "Apple", jobRunner.getJob().getName());
    jobRunner = tq.getNextJobRunner(dummy, System.currentTimeMillis());
    assertNull("Third job was released from queue too soon", jobRunner);
    int attempts = 0;
    // Polls every 100 ms for at most 100 tries, about 10 seconds, until the delayed job becomes
    // available.
    while((attempts < 100) && (jobRunner == null) ) {
      TimeUtils.deepSleep(100);
      jobRunner = tq.getNextJobRunner(dummy, System.currentTimeMillis());
      attempts++;
    }
    assertNotNull("Third job should have been released from queue after 3 seconds", jobRunner);
    // The runner is run directly so that TestJob records ranAt, which is then compared with the
    // submission time.
    jobRunner.run();
    assertEquals("Third job should have been Carrot", "Carrot", jobRunner.getJob().getName());
    long timeInQueue = ((TestJob)jobRunner.getJob()).getRanAt() - timeOFJob3;
    // The accepted window is 2500 to 3500 ms, 500 ms either side of the 3000 ms delay.
    assertTrue("Third job should have run 3 seconds after it was submitted but took "+timeInQueue, (2500 < timeInQueue) && (timeInQueue < 3500));
    // Dog has the same delay as Carrot but MEDIUM priority, so it is expected second; this poll
    // loop starts only after Carrot has been handled.
    jobRunner = tq.getNextJobRunner(dummy, System.currentTimeMillis());
    int attempts1 = 0;
    while((attempts1 < 100) && (jobRunner == null) ) {
      TimeUtils.deepSleep(100);
      jobRunner = tq.getNextJobRunner(dummy, System.currentTimeMillis());
      attempts1++;
    }
    assertNotNull("Fourth job should have been released from queue after 3 seconds", jobRunner);
    jobRunner.run();
    assertEquals("Fourth job should have been Dog", "Dog", jobRunner.getJob().getName());
    timeInQueue = ((TestJob)jobRunner.getJob()).getRanAt() - timeOFJob4;
    assertTrue("Fourth job should have run 3 seconds after it was submitted but took "+timeInQueue, (2500 < timeInQueue) && (timeInQueue < 3500));
  }
  
  @Test
  public void testRemoveByFilter() throws QueueFullException, ADKException {
    // Jobs 1 and 2 are due at once and jobs 3 and 4 after 3000 ms; the filter removes the two HIGH
    // jobs whatever their timing.
    ADKQueue tq = new NamedQueue(queueManager, "Temp", 100, 10, -1, null);
    TestJob job1 = new TestJob(0, JobPriority.LOW, "1");
    tq.add(job1);
    TestJob job2 = new TestJob(0, JobPriority.HIGH, "2");
    tq.add(job2);
    TestJob job3 = new TestJob(3000, JobPriority.HIGH, "3");
    tq.add(job3);
    TestJob job4 = new TestJob(3000, JobPriority.MEDIUM, "4");
    tq.add(job4);

    int numberRemoved = tq.removeMatchingJobs(new RemovalJobFilter() {
      @Override
      public boolean matches(Job job) {
        return job.getPriority() == JobPriority.HIGH;
      }
      @Override
      public String getRemovalReason() {
        return "test";
      }
    }, false);
    // removeMatchingJobs returns the number of jobs it removed.
    assertEquals("2 jobs should have been removed", 2, numberRemoved);
    assertEquals("Queue should have been 2 long", 2, tq.size());
    assertTrue("Job 2 should have been removed", tq.positionOfJob(job2) < 0);
    assertTrue("Job 3 should have been removed", tq.positionOfJob(job3) < 0);
    // The remaining positions follow run time: job1, due now, is at 0 and job4, delayed, is at 1,
    // even though job4 has the higher priority.
    assertEquals("Job 1 should not have been removed", 0, tq.positionOfJob(job1));
    assertEquals("Job 4 should not have been removed", 1, tq.positionOfJob(job4));
  }
  
  @Test
  public void testMatchByFilter() throws QueueFullException, ADKException {
    ADKQueue tq = new NamedQueue(queueManager, "Temp", 100, 10, -1, null);
    TestJob job1 = new TestJob(0, JobPriority.LOW, "1");
    tq.add(job1);
    TestJob job2 = new TestJob(0, JobPriority.HIGH, "2");
    tq.add(job2);
    TestJob job3 = new TestJob(3000, JobPriority.HIGH, "3");
    tq.add(job3);
    TestJob job4 = new TestJob(3000, JobPriority.MEDIUM, "4");
    tq.add(job4);

    // findMatchingJobs only reads: both HIGH jobs are listed and the queue keeps all four.
    List<Job> matchedJobs = tq.findMatchingJobs(new JobFilter() {
      @Override
      public boolean matches(Job job) {
        return job.getPriority() == JobPriority.HIGH;
      }
    });
    assertEquals("2 jobs should have been matched", 2, matchedJobs.size());
    assertEquals("Queue should still be 4 long", 4, tq.size());
    assertTrue("Job 2 should have been listed", matchedJobs.contains(job2));
    assertTrue("Job 3 should have been listed", matchedJobs.contains(job3));
    
    // A filter that matches nothing gives an empty list rather than null, since size is called on
    // the result.
    matchedJobs = tq.findMatchingJobs(new JobFilter() {
      @Override
      public boolean matches(Job job) {
        return false;
      }
    });
    assertEquals("No jobs should have been matched", 0, matchedJobs.size());
  }

  @Test
  public void testRequeueJob() throws QueueFullException, ADKException {
    // This manager's listener runs each dequeued runner on whatever thread delivers it, so jobs
    // actually execute once the manager is started.
    QueueManager qm = new QueueManager(new QueueListener() {
      @Override
      public void jobRunnerDequeued(JobRunner jobRunner) {
        jobRunner.run();
      }
    });
    qm.start();
    // Unlike the other tests, this queue comes from a started manager, so jobs are dispatched
    // without the test calling getNextJobRunner.
    ADKQueue tq = qm.findOrCreateQueue("testRequeueJob", 100, 10, 10);
    try {
      final ReQueueingJob reQueueingJob = new ReQueueingJob();
      tq.add(reQueueingJob);
      // Polls until the first run is seen; runCount is volatile because the manager's thread
      // writes it and the test thread reads it.
      UnitTestUtilities.waitForCondition(new Condition() {
        @Override
        public boolean isTrue() {
          return reQueueingJob.runCount == 1;
        }
      }, 2000000);
      // An accept-all filter lists every queued job, so a size of 1 shows that the job put itself
      // back after running.
      List<Job> matchedJobs = tq.findMatchingJobs(new JobFilter() {
        @Override
        public boolean matches(Job job) {
          return true;
        }
      });
      assertEquals("job should have run once",1, reQueueingJob.runCount);
      assertEquals("job should still be in queue",1, matchedJobs.size());
      // requeueJob(Long.MAX_VALUE) set the job's run time to that value, so it stays queued but is
      // not due again, which the runCount of 1 also reflects.
      assertEquals("job should be scheduled to run long time away",Long.MAX_VALUE, reQueueingJob.getRunAtTime());
    }
    finally {
      // Stopping in finally shuts the started manager down even when an assertion fails.
      qm.stop();
      
    }
  }

  /**
   * Stress check: 70 self-requeueing jobs plus a steady stream of new and rescheduled jobs,
   * failing if the queue reports itself out of order within the wait.
   */
  @Ignore
  @Test
  public void testRequeueJob2() throws QueueFullException, ADKException {
    UnitTestEnvironment ute = new UnitTestEnvironment();
    // The cast on null selects the getOrCreateThreadService overload that takes a Property.
    final NamedQueue queue = (NamedQueue) ute.getOrCreateThreadService((Property) null).findOrCreateQueue("Test", 200, 80);        
    final RunAgainJob [] job = new RunAgainJob[70];
    for( int i = 0; i < job.length; i++ ) {
      job[i] = new RunAgainJob("Job "+i);
      queue.add(job[i]);
    }
    // Each condition check adds two random jobs, reschedules one random RunAgainJob and then asks
    // isOutOfOrder; the condition turning true means disorder was seen, which fails the test.
    if(UnitTestUtilities.waitForCondition( new Condition() {
      @Override
      public boolean isTrue() {
        try {
          queue.add(new TestJob(random.nextInt(17), JobPriority.values()[random.nextInt(JobPriority.values().length)], "test"));
          queue.add(new TestJob(random.nextInt(7), JobPriority.values()[random.nextInt(JobPriority.values().length)], "test2"));
          job[random.nextInt(job.length)].rescheduleJob(System.currentTimeMillis()+random.nextInt(7));
        } catch (ADKException e) {
          e.printStackTrace();
        }
        return queue.isOutOfOrder();
    }}, 600000)) {
      fail("Queue is out of order");
    }
  }

  /**
   * Gets a random priority from the outer test's Random, and each run requeues itself 0 to 6 ms
   * ahead, so it keeps cycling through the queue.
   */
  class RunAgainJob extends Job {
    public RunAgainJob(String pName) {
      super(pName, JobPriority.values()[random.nextInt(JobPriority.values().length)]);
    }
    @Override
    public void runJob() {
      requeueJob(System.currentTimeMillis()+random.nextInt(7));
    }
  }

  

  /**
   * Its first constructor argument is passed as the delay before it can run, and runJob records
   * the wall-clock time at which it ran.
   */
  class TestJob extends Job {
    private long ranAt;
    public TestJob(long pTimeUntilCanRun, JobPriority pJobPriority, String pName) {
      super(pName, pTimeUntilCanRun, pJobPriority);
    }

    @Override
    public void runJob() {
      this.ranAt = System.currentTimeMillis();
    }

    /**
     * Return the time job ran at
     */
    public long getRanAt() {
      // Stays 0 until runJob has executed.
      return this.ranAt;
    }

  }

  /**
   * No-op job; the tests treat the no-argument form as ready at once, while the long form passes a
   * time before which the job is held back.
   */
  class BasicJob extends Job {
    public BasicJob() {
      super("BasicJob");
    }

    public BasicJob(long timeWhenCanRun) {
      super("BasicJob", timeWhenCanRun);
    }

    @Override
    public void runJob() {
    }
  }

  /**
   * Each run puts the job back with a run time of Long.MAX_VALUE before counting the run, so after
   * one run it stays queued but is never due again.
   */
  class ReQueueingJob extends Job {
    public volatile int runCount = 0;
    public ReQueueingJob() {
      super("ReQueueingJob");
    }

    @Override
    public void runJob() {
      requeueJob(Long.MAX_VALUE);
      runCount++;
    }
  }

  /**
   * Created with no delay, then its run time is overwritten through the Job test accessor, so
   * tests can give several jobs exactly the same run time and order them by priority alone.
   */
  class OrderedJob extends Job {
    public OrderedJob(String name, long runAtTime, JobPriority jobPriority) {
      super(name, 0, jobPriority);
      getTestAccessor().setRunAtTime(runAtTime);
    }

    @Override
    public void runJob() {
    }
    
  }

}
