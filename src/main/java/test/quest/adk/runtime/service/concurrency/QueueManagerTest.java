/*
 * Unit tests for a queue manager and its named queues. They cover argument checks on queue
 * creation, lookup, counting, adding and removing jobs, priority order on dequeue, destroying
 * queues, and a full run of the manager's worker. Before each test a fresh manager is built with
 * this test object as its listener. jobRunnerDequeued counts every runner it receives in a shared
 * atomic counter and at once marks that runner finished on its own queue. testRun watches that
 * counter to know when all jobs have been handed out. The jobs are instances of the inner
 * BasicJob, whose runJob does nothing.
 */
package test.quest.adk.runtime.service.concurrency;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.runtime.service.concurrency.ADKQueue;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.JobPriority;
import com.raldaro.adk.runtime.service.concurrency.JobRunner;
import com.raldaro.adk.runtime.service.concurrency.QueueFullException;
import com.raldaro.adk.runtime.service.concurrency.QueueListener;
import com.raldaro.adk.runtime.service.concurrency.QueueManager;
import com.raldaro.adk.util.TimeUtils;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class QueueManagerTest extends MockBaseClass implements QueueListener {
	/**
	 * Used only in testRun's queue count: 100 + 2 - 1 gives 101, which is the 100 test queues plus
	 * the one default queue a new manager already holds.
	 */
	public static final int		NULL_QUEUE_COUNT	= 2;

	private QueueManager	queueManager	= null;

	/**
	 * Atomic because jobRunnerDequeued may run on the manager's own thread while testRun polls it.
	 * JUnit makes a new test instance per test method, so the counter starts at zero in each one.
	 */
	private AtomicInteger	notifyCounter	= new AtomicInteger();


	@Before
	public void setUp() {
		// A new manager per test keeps queues and jobs from one test out of the next.
		queueManager = new QueueManager(this);
	}

	@Test
	public void testCreateNamedQueue() {
		ADKQueue namedQueue = null;

		// A new manager already holds exactly one queue, the default one.
		assertEquals("We have more than the default queue", 1, queueManager.getNumberOfQueues());

		// fail() also throws AssertionError, so if no exception is raised the catch still sees
		// one, and the message comparison then fails the test.
		try {
			queueManager.findOrCreateQueue(null, 1, 5, 1);
			fail("Expected null name to throw an exception");
		} catch (AssertionError assertionError) {
			assertEquals("Wrong exception", "Queue name must be defined", assertionError.getMessage());
		}

		try {
			queueManager.findOrCreateQueue("", 1, 5, 1);
			fail("Expected empty name to throw an exception");
		} catch (AssertionError assertionError) {
			assertEquals("Wrong exception", "Queue name cannot be empty", assertionError.getMessage());
		}

		try {
			// The name "zzz" is valid, so only the negative length can cause the error.
			queueManager.findOrCreateQueue("zzz", -1, 5, 1);
			fail("Expected negative queue length to throw an exception");
		} catch (AssertionError assertionError) {
			assertEquals("Wrong exception", "Queue length cannot be negative", assertionError.getMessage());
		}

		try {
			// The message says "less than one", so zero would be rejected here as well, not just
			// negative values.
			queueManager.findOrCreateQueue("zzz", 1, -5, 1);
			fail("Expected negative maximum active jobs to throw an exception");
		} catch (AssertionError assertionError) {
			assertEquals("Wrong exception", "Maximun active jobs cannot be less than one", assertionError.getMessage());
		}

		// An increment of -1 is accepted; only the length and the maximum active jobs are
		// range-checked.
		namedQueue = queueManager.findOrCreateQueue("TEST_QUEUE", 200, 5, -1);
		assertNotNull("NamedQueue was null", namedQueue);
		assertEquals("NamedQueue has wrong capacity", 200, namedQueue.getQueueCapacity());
		assertEquals("NamedQueue has wrong dynamic active item increment", -1, namedQueue.getDynamicActiveJobsIncrement());

		// Asking again for an existing name returns the same instance, and its capacity and
		// increment are overwritten with the new values (200 to 300, -1 to 20).
		ADKQueue namedQueue2 = queueManager.findOrCreateQueue("TEST_QUEUE", 300, 15, 20);
		assertNotNull("NamedQueue 2 was null", namedQueue2);

		assertTrue("Different queues returned", namedQueue2 == namedQueue);

		assertEquals("NamedQueue has wrong capacity", 300, namedQueue.getQueueCapacity());
		assertEquals("NamedQueue has wrong dynamic active item increment", 20, namedQueue.getDynamicActiveJobsIncrement());
	}

	@Test
	public void testFindQueue() {
		for (int ic = 0; ic < 20; ic++) {
			queueManager.findOrCreateQueue("TEST_QUEUE_" + ic, 200, 5, -1);
		}

		// The default queue is registered under the name "*default*".
		ADKQueue aDKQueue = queueManager.findQueue("*default*");
		assertNotNull("Default queue not found", aDKQueue);
		assertEquals("Default queue name incorrect", "*default*", aDKQueue.getQueueName());

		// Looking the queues up in reverse shows that lookup does not depend on creation order.
		for (int ic = 19; ic >= 0; ic--) {
			String name = "TEST_QUEUE_" + ic;
			aDKQueue = queueManager.findQueue(name);
			assertNotNull("Queue " + name + " was not found", aDKQueue);
			// Stored names come back lower-cased, yet findQueue with the upper-case name still
			// finds each queue.
			assertEquals("Queue " + name + " - name was incorrect", name.toLowerCase(), aDKQueue.getQueueName());
		}
	}

	@Test
	public void testGetNumberOfQueues() {
		for (int ic = 0; ic < 20; ic++) {
			queueManager.findOrCreateQueue("TEST_QUEUE_" + ic, 200, 5, -1);
		}
		// 20 created queues plus the default queue gives 21.
		assertEquals("Wrong number of queues", 21, queueManager.getNumberOfQueues());
	}

	@Test
	public void testAddToQueue() throws ADKException {
		ADKQueue queueWeWant = null;
		Job itemWeWant = null;

		for (int ic = 0; ic < 20; ic++) {
			ADKQueue aDKQueue = queueManager.findOrCreateQueue("TEST_QUEUE_" + ic, 200, 5, -1);

			if (ic == 11) {
				queueWeWant = aDKQueue;
			}

			for (int jc = 0; jc < 20; jc++) {
				try {
					// Only job (11,11) is MEDIUM, so it is the one job that differs from the
					// others in queue 11. Twenty jobs stay well under the capacity of 200, so a
					// full-queue exception is a failure.
					Job queueItem = ((ic == 11) && (jc == 11)) ? new BasicJob(99999999L, JobPriority.MEDIUM) : new BasicJob(99999999L, JobPriority.LOW);

					if ((ic == 11) && (jc == 11)) {
						itemWeWant = queueItem;
					}
					aDKQueue.add(queueItem);
				} catch (QueueFullException qfe) {
					fail("QueueFullException was thrown");
				}
			}
		}

		assertNotNull("Queue we want was null", queueWeWant);
		assertNotNull("Item we want was null", itemWeWant);

		if (queueWeWant != null) {
			// positionOfJob returns -1 when the job is absent and a position of 0 or more when it
			// is present.
			assertFalse("Item not in queue", queueWeWant.positionOfJob(itemWeWant) == -1);
			assertTrue("Item still not in queue", queueWeWant.positionOfJob(itemWeWant) >= 0);
		}
	}

	@Test
	public void testAddToQueueWithPriority() throws ADKException {
		// Stop the queue manager so we can add jobs to the queue and factor out the affects of it just running the job
		queueManager.stop();

		ADKQueue aDKQueue = queueManager.findOrCreateQueue("TEST_QUEUE", 200, 5, -1);

		Job[] jobs = new Job[100];

		JobPriority[] priorities = JobPriority.values();

		Random random = new Random();

		for (int i = 0; i < jobs.length; i++) {
			// Picks one of the first three JobPriority constants at random, so the order check
			// sees mixed priorities.
			jobs[i] = new BasicJob(priorities[Math.abs(random.nextInt()) % 3]);
			aDKQueue.add(jobs[i]);
		}

		int count = 0;

		long previousId = -1L;
		JobPriority previousPriority = null;
		AtomicLong timeNext = new AtomicLong(0L);
		// Each call hands out the next runner, or null when none is available, and that null ends
		// the loop.
		JobRunner next = aDKQueue.getNextJobRunner(timeNext, System.currentTimeMillis());
		while (next != null) {
			count++;
			// Check that the previous job has a priority greater than or equal to this one
			if (previousPriority != null) {
				// Enum compareTo follows declaration order. Jobs must come out with non-increasing
				// ordinal, so later-declared priorities are dequeued first.
				if (next.getJob().getPriority().compareTo(previousPriority) > 0) {
					fail("Job is out of priority order - " + next);
				}
				if (next.getJob().getPriority().compareTo(previousPriority) != 0) {
					// Ids only need to rise within one priority band, so the id check restarts
					// when the priority changes.
					previousId = -1;
				}
			}

			// Check that the previous job has a job id less than this one
			if (next.getJob().getId() < previousId) {
				// The check assumes job ids grow in creation order, so first-in first-out holds
				// within a priority.
				fail("Job is out of id order - " + next);
			}

			previousId = next.getJob().getId();
			previousPriority = next.getJob().getPriority();

			// Finish the job
			aDKQueue.jobRunnerFinished(next);
			// The runner is marked finished before the next request, so active jobs never build up
			// while the queue is drained.
			next = aDKQueue.getNextJobRunner(timeNext, System.currentTimeMillis());
		}

		// Remove all jobs from the queue - just so the queue is empty at the end of the test
		aDKQueue.clear();

		// All 100 added jobs must have been handed out, none lost or repeated before null.
		assertEquals("Wrong number of jobs", 100, count);
	}

	@Test
	public void testRemoveFromQueue() throws ADKException {
		ADKQueue queueWeWant = null;
		Job itemWeWant = null;

		for (int ic = 0; ic < 20; ic++) {
			ADKQueue aDKQueue = queueManager.findOrCreateQueue("TEST_QUEUE_" + ic, 200, 5, -1);

			if (ic == 11) {
				queueWeWant = aDKQueue;
			}

			for (int jc = 0; jc < 20; jc++) {
				try {
					Job queueItem = ((ic == 11) && (jc == 11)) ? new BasicJob(99999999L, JobPriority.MEDIUM) : new BasicJob(99999999L, JobPriority.LOW);

					aDKQueue.add(queueItem);

					if ((ic == 11) && (jc == 11)) {
						itemWeWant = queueItem;
					}
				} catch (QueueFullException qfe) {
					// assertFalse(true) always fails, so any full-queue exception fails the test.
					assertFalse("QueueFullException was thrown", true);
				}
			}
		}

		assertNotNull("Queue we want was null", queueWeWant);
		assertNotNull("Item we want was null", itemWeWant);

		if ((queueWeWant != null) && (itemWeWant != null)) {
			assertFalse("Item not in queue", queueWeWant.positionOfJob(itemWeWant) == -1);
			assertTrue("Item still not in queue", queueWeWant.positionOfJob(itemWeWant) >= 0);
			// After removal, positionOfJob must report -1 for the same job object.
			queueWeWant.remove(itemWeWant);
			assertTrue("Item still in queue", queueWeWant.positionOfJob(itemWeWant) == -1);
		}
	}

	@Test
	public void testQueueExists() {
		for (int ic = 0; ic < 20; ic++) {
			queueManager.findOrCreateQueue("TEST_QUEUE_" + ic, 200, 5, -1);
		}

		assertTrue("Queue TEST_QUEUE_3 doesn't exist", queueManager.queueExists("TEST_QUEUE_3"));
		assertTrue("Queue TEST_QUEUE_7 doesn't exist", queueManager.queueExists("TEST_QUEUE_7"));
		// Index 27 lies outside the created range 0 to 19, and "Blah" was never created.
		assertFalse("Queue TEST_QUEUE_27 exists", queueManager.queueExists("TEST_QUEUE_27"));
		assertFalse("Queue Blah exists", queueManager.queueExists("Blah"));
	}

	@Test
	public void testDestroyQueue() {
		for (int ic = 0; ic < 20; ic++) {
			queueManager.findOrCreateQueue("TEST_QUEUE_" + ic, 200, 5, -1);
		}

		assertEquals("Wrong number of queues", 21, queueManager.getNumberOfQueues());

		assertTrue("Queue TEST_QUEUE_3 doesn't exist", queueManager.queueExists("TEST_QUEUE_3"));
		assertTrue("Queue TEST_QUEUE_7 doesn't exist", queueManager.queueExists("TEST_QUEUE_7"));

		queueManager.destroyQueue("TEST_QUEUE_3");

		assertFalse("Queue TEST_QUEUE_3 still exists", queueManager.queueExists("TEST_QUEUE_3"));
		assertEquals("Wrong number of queues", 20, queueManager.getNumberOfQueues());

		queueManager.destroyQueue("TEST_QUEUE_7");

		assertFalse("Queue TEST_QUEUE_7 still exists", queueManager.queueExists("TEST_QUEUE_7"));
		assertEquals("Wrong number of queues", 19, queueManager.getNumberOfQueues());

		assertFalse("Queue Blah exists", queueManager.queueExists("Blah"));

		// Destroying a name that does not exist is a no-op: the count stays at 19 and no queue is
		// created.
		queueManager.destroyQueue("Blah");

		assertFalse("Queue Blah now exists", queueManager.queueExists("Blah"));
		assertEquals("Wrong number of queues", 19, queueManager.getNumberOfQueues());
	}

	@Test
	public void testRun() throws ADKException {
		// Guards the count below: notifies must come only from this test's jobs.
		assertTrue("notifyCounter is not zero", notifyCounter.get() == 0);

		int numberOfQueues = 100;
		int numberOfJobsPerQueue = 10;
		int expectedNotifies = 0;

		for (int ic = 0; ic < numberOfQueues; ic++) {
			ADKQueue aDKQueue = queueManager.findOrCreateQueue("TEST_QUEUE_" + ic, 200, 5, -1);

			for (int jc = 0; jc < numberOfJobsPerQueue; jc++) {
				try {
					Job job = new BasicJob();
					// 100 queues of 10 jobs each gives 1000 expected notifies.
					expectedNotifies++;

					// Jobs go in through the manager by queue name, here the lower-cased name the
					// queue reports.
					queueManager.addToQueue(aDKQueue.getQueueName(), job);
				} catch (QueueFullException qfe) {
					assertFalse("QueueFullException was thrown", true);
				}
			}
		}

		assertEquals("Wrong number of queues", numberOfQueues + NULL_QUEUE_COUNT - 1, queueManager.getNumberOfQueues());

		for (int ic = 0; ic < numberOfQueues; ic++) {
			String name = "TEST_QUEUE_" + ic;

			assertTrue("Queue " + name + " doesn't exist", queueManager.queueExists(name));
			assertEquals("Wrong number of items in queue " + name, numberOfJobsPerQueue, queueManager.findQueue(name).size());
		}

		// The jobs are queued before start, so the worker begins with 1000 waiting jobs.
		queueManager.start();

		// Let the job manager thread start the jobs
		long finishTime = System.currentTimeMillis() + 20 * 1000;
		// Polls every 100 ms for up to 20 seconds, leaving early once every job has been reported.
		while (System.currentTimeMillis() < finishTime) {
			int number = notifyCounter.get();

			if (number >= expectedNotifies) {
				break;
			}

			TimeUtils.deepSleep(100);
		}

		queueManager.stop();

		finishTime = System.currentTimeMillis() + 10 * 1000;
		// stop() may return before the worker ends, so the test waits up to 10 seconds for
		// isStopped.
		while (!queueManager.isStopped() && (System.currentTimeMillis() < finishTime)) {
			TimeUtils.deepSleep(250);
		}

		assertTrue("QueueManager thread is still running", queueManager.isStopped());

		// The match must be exact, so a job reported twice fails the test as surely as one never
		// reported.
		assertEquals("Wrong number of job notifies received", expectedNotifies, notifyCounter.get());

		// Now check the queues to make sure they are empty
		for (int ic = 0; ic < numberOfQueues; ic++) {
			String name = "TEST_QUEUE_" + ic;

			ADKQueue aDKQueue = queueManager.findQueue(name);
			// The listener finishes each runner at once, so every queue is expected to be empty.
			assertEquals("Wrong number of items left in queue " + name, 0, aDKQueue.size());
		}
	}

	@Override
	public void jobRunnerDequeued(JobRunner pJobRunner) {
		// Each call is one dequeued job, which testRun compares with the number of jobs it queued.
		notifyCounter.incrementAndGet();
		// Handing the runner back as finished to the queue it came from releases its place in that
		// queue.
		pJobRunner.getQueue().jobRunnerFinished(pJobRunner);
	}

	/**
	 * Inner job with a fixed name "BasicJob". The constructors pass an optional time and priority
	 * on to Job unchanged, and runJob does nothing.
	 */
	class BasicJob extends Job {
		public BasicJob() {
			super("BasicJob");
		}

		public BasicJob(long pTimeWhenCanRun) {
			super("BasicJob", pTimeWhenCanRun);
		}

		public BasicJob(long pTimeWhenCanRun, JobPriority pJobPriority) {
			super("BasicJob", pTimeWhenCanRun, pJobPriority);
		}

		public BasicJob(JobPriority pJobPriority) {
			super("BasicJob", pJobPriority);
		}

		@Override
		public void runJob() {
		}
	}

}
