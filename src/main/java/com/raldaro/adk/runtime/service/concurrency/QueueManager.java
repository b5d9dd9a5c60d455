package com.raldaro.adk.runtime.service.concurrency;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Manage queues.
 */
public class QueueManager implements Runnable {
    private static final String QUEUE_MANAGER_NAME = "QueueManager";

    public static final int DEFAULT_INCREMENTAL_MAX_JOBS = -1;
    public static final int CALCULATE_INCREMENTAL_MAX_JOBS = -2;
    public static final String DEFAULT_QUEUE_NAME = "*default*";
    private static final int DEFAULT_DEFAULT_QUEUE_ACTIVE_ITEMS = 40;
    public static final int DEFAULT_QUEUE_LENGTH = 200;

    private final static Log log = new Log(QueueManager.class.getName());

    private ADKQueue defaultQueue = null;
    private final ConcurrentMap<String, NamedQueue> queues = new ConcurrentHashMap<String, NamedQueue>(64);
    private final AtomicBoolean queuesModified = new AtomicBoolean(false);
    private final Object queuesMonitor = new Object(); // Monitor to prevent race conditions

    private final QueueListener queueListener;
    private volatile boolean stopped = false;
    private Thread queueManagerThread;

    /**
     * Constructor for QueueManager
     *
     * @param queueListener the 'QueueListener' for events that occur on queues managed by this queue manager
     */
    public QueueManager(final QueueListener queueListener) {
        // The listener is stored before the default queue is created below, because every new
        // NamedQueue receives it. While that default queue is created, defaultQueue is still null,
        // so the lookup in findOrCreateQueue returns null and a new queue is made.
        this.queueListener = queueListener;

        //create default queue so we don't have to keep checking for it everywhere
        //so we ask for non-existent queue and get default so no problems there-
        //current limit is 40 threads checking to run these jobs
        defaultQueue = findOrCreateQueue(DEFAULT_QUEUE_NAME, DEFAULT_QUEUE_LENGTH, DEFAULT_DEFAULT_QUEUE_ACTIVE_ITEMS, CALCULATE_INCREMENTAL_MAX_JOBS);
    }

    public void start() {
        queueManagerThread = new Thread(this);
        queueManagerThread.setName("Queue Manager");
        queueManagerThread.setDaemon(true);
        queueManagerThread.start();
    }

    /**
     * This only sets the flag. The manager thread sees it after its current wait times out or
     * after queueModified wakes it.
     */
    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }


    /**
     * Return the named queue, or create a new on if the queue has not been defined.
     * An existing queue is updated with the given settings.
     *
     * @param newQueueName
     *            is the name of the queue to return or create
     * @param queueLength
     *            is the maximum number of jobs the queue will hold
     * @param maximumActiveJobs
     *            is the number of jobs the queue may process simultaneously
     * @param incrementalQueueSize
     *            is the rate that queue capacity will increase; CALCULATE_INCREMENTAL_MAX_JOBS
     *            will calculate a reasonable value.
     * @return the Queue created or found
     */
    public final ADKQueue findOrCreateQueue(final String newQueueName, final int queueLength, final int maximumActiveJobs, final int incrementalQueueSize) {
        // These checks run only when assertions are enabled. Without them, a null name fails with
        // a NullPointerException at toLowerCase.
        assert newQueueName != null : "Queue name must be defined";
        assert newQueueName.length() > 0 : "Queue name cannot be empty";
        assert queueLength >= 0 : "Queue length cannot be negative";
        assert maximumActiveJobs >= 1 : "Maximun active jobs cannot be less than one";

        // Names are case-insensitive: every lookup, clear and destroy lowercases the name the same
        // way.
        final String queueName = newQueueName.toLowerCase();

        if (log.isDebug()) {
            log.debug("Creating named Queue " + queueName + " to use up to " + maximumActiveJobs + " threads and queue up to " + queueLength + " jobs");
        }

        // findQueue falls back to the default queue for an unknown name, so getting defaultQueue
        // back means "not found". Asking for DEFAULT_QUEUE_NAME itself also lands here, and
        // putIfAbsent then returns the existing default queue, whose settings get updated.
        ADKQueue queue = findQueue(queueName, false);
        boolean usingExistingQueue = true;
        if (queue == null || queue == defaultQueue) {
            final NamedQueue newQueue = new NamedQueue(this, queueName, queueLength, maximumActiveJobs, incrementalQueueSize, queueListener);

            // Try to put the new queue in the map
            NamedQueue oldQueue = queues.putIfAbsent(queueName, newQueue);
            if (oldQueue == null) {
                // Placing the new queue in the map was successful
                queue = newQueue;
                usingExistingQueue = false;
            } else {
                queue = oldQueue;
            }
        }

        // An existing queue always has its increment, capacity and maximum active jobs
        // overwritten, so the last caller's values win.
        if (usingExistingQueue) {
            if (log.isDebug()) {
                log.debug("Queue " + queueName + " already exists and will be modified");
            }
            queue.setDynamicActiveJobsIncrement(incrementalQueueSize);
            queue.setQueueCapacity(queueLength);
            queue.setMaximumActiveJobs(maximumActiveJobs);
        }
        return queue;
    }

    /**
     * a service for checking which queues are free to run.
     */
    @Override
    public void run() {
        // Starting true makes the first pass scan the queues at once, without waiting.
        boolean jobsFound = true;
        // This holder is passed to each queue during a scan. Its value after the scan is how long
        // the next wait lasts.
        AtomicLong timeUntilNextQueueCheck = new AtomicLong(1000L); // Start with a retry interval of 1 second
        while (!Thread.currentThread().isInterrupted() && !isStopped()) {
            try {
                if (!jobsFound) {
                    // We are not here because new jobs have been submitted but because
                    // we are waiting for the jobs that cannot run now to start running.
                    boolean firstTrace = true;
                    // Consuming the flag here means a change reported since the last scan skips
                    // the wait entirely and goes straight to a rescan.
                    while (!queuesModified.compareAndSet(true, false)) { //Reset the queue modified flag if true
                        try {
                            // Taking the value and leaving 0 lets the thread wait at most once per
                            // scan. After a timed-out wait, or an early wake-up, the next pass
                            // reads 0 and breaks out to rescan. For example, 2000 gives one wait
                            // of up to 2000 ms, then a rescan.
                            long timeToWait = timeUntilNextQueueCheck.getAndSet(0);
                            if (timeToWait <= 0) {
                                // This if a defense against the unexpected. It should always be non-zero when used locally.
                                // Otherwise, the len of wait time might have been inadvertently adjust to zero by another thread.
                                if (log.isTrace()) {
                                    log.trace("run() : time to check a queue");
                                }
                                break;
                            }
                            if (firstTrace && log.isTrace()) {
                                log.trace("run() : No jobs are ready to run; waiting for " + timeToWait);
                                firstTrace = false;
                            }
                            synchronized (queuesMonitor) {
                                queuesMonitor.wait(timeToWait); // Wait until something changes in the list of queues or time expires
                            }
                        } catch (InterruptedException interruptedException) {
                            log.warn("QueueManager thread was interrupted", interruptedException);
                            // The interrupt status is restored so the check just below ends the
                            // thread.
                            Thread.currentThread().interrupt();
                        }

                        if (Thread.currentThread().isInterrupted() || isStopped()) {
                            // Queue management is stopping
                            return;
                        }
                    }
                }
                if (log.isTrace()) {
                    log.trace("run() : checking queues");
                }

                // Scan all queues for a job that is ready to run. Wait until one of the following occurs:
                // 1. A job is running
                // OR
                // 2. The time until the next queue check elapses.
                // NOTE: Waiting for a queue object's monitor would not work because the queue may have
                // been removed from the active list and no longer accessed.
                //todo We should keep track of that's currently active so we don't have to go through the hash list every time.
                jobsFound = false;// Change this value inside of loop if we find a job that can run
                // The interval is reset before every scan, so a value set during one scan does not
                // carry into the next.
                timeUntilNextQueueCheck.set(2000L); // Check again (in two seconds?) even if no jobs could be run
                for (ADKQueue q : queues.values()) {
                    // The call comes before || so that every queue gets a chance to run a job.
                    // With the operands swapped, the scan would stop calling queues once one had
                    // reported a job.
                    jobsFound = q.hasRunFirstAvailableJob(timeUntilNextQueueCheck) || jobsFound;
                }
                if (log.isTrace()) {
                    log.trace("run() : next queue check in " + timeUntilNextQueueCheck.get());
                }
            }
            // Handles exception so we keep running
            catch (Exception e) {
                // jobsFound is set to true below so the next pass rescans immediately instead of
                // waiting.
                log.error("Exception occurred while processing queued jobs: " + e.getMessage(), e);
                //run again immediately in case their is more left to process
                jobsFound = true;
            }
        }
    }

    /**
     * add a job to a certain queue
     *
     * @param queueName
     *            name of the queue to add a job
     * @param jobToQueue
     *            the job you want to add
     * @throws ADKException if the job cannot be added
     */
    public void addToQueue(final String queueName, final Job jobToQueue) throws ADKException {
         /* The default queue will always exist so you don't have to worry about a check there. */
        final ADKQueue aDKQueue = findQueue(queueName); // Leaves jobs for non-existent queues on default
        // A null or empty name goes to the default queue silently. An unknown name logs an error
        // and also goes to the default queue, so the job is never dropped for a bad name.
        if (log.isDebug()) {
            log.debug("Queue:" + aDKQueue.getQueueName() + ": add job " + jobToQueue);
        }
        aDKQueue.add(jobToQueue);
    }

    /**
     * Indicate that there is now at least one job in one queue that is ready to run
     */
    final void queueModified() {
        // The flag is set before notifying. If the manager thread is not waiting yet, its
        // compareAndSet still sees the change and skips the wait.
        queuesModified.set(true);
        synchronized (queuesMonitor) {
            queuesMonitor.notifyAll();
        }
    }

    /**
     *
     * @param existQueueName
     *            - name of queue in question
     * @return true if queue exists
     */
    public boolean queueExists(final String existQueueName) {
        // The default queue sits in the map under DEFAULT_QUEUE_NAME, so that name reports true. A
        // null name throws a NullPointerException.
        return queues.containsKey(existQueueName.toLowerCase());
    }

    /**
     * find queue with givin name
     *
     * @param findQueueName
     *            - name of queue to find
     * @return Queue with given name - could return the default queue if no named queue exists
     */
    public ADKQueue findQueue(final String findQueueName) {
        return findQueue(findQueueName, true);
    }

    /**
     * find queue with given name
     *
     * @param findQueueName
     *            - name of queue to find
     * @param reportError
     *            - specifies if error message should be reported when queue does not exist
     * @return Queue with given name - could return the default queue if no named queue exists
     */
    private ADKQueue findQueue(final String findQueueName, final boolean reportError) {
        // Null or empty names map to the default queue without logging.
        if (Strings.isNullOrEmpty(findQueueName)) {
            return defaultQueue;
        }

        String queueName = findQueueName.toLowerCase();

        ADKQueue aDKQueue = queues.get(queueName);
        if (aDKQueue == null) {
            if (reportError) {
                log.error("Named queue <" + queueName + "> not found.", new Exception("Queue " + queueName + " not found"));
            }
            aDKQueue = defaultQueue;
        }

        return aDKQueue;
    }

    public void clearQueue(final String clearQueueName) {
        String queueName = clearQueueName.toLowerCase();
        // The default queue can never be cleared here. An unknown name resolves to the default
        // queue and is skipped as well.
        ADKQueue q = findQueue(queueName, false); // Not an error to clear a non-existing queue.
        /* We could find a way to handle this in the class construct but that's to constrictive
         so we have to check for a named queue here. */
        if (q != null && q != defaultQueue) {
            if (log.isTrace()) {
                log.trace("DESTROY QUEUE: " + q.getQueueName());
            }
            q.clear();
        }
    }

    /**
     * @return the number of queues, including the default queue
     */
    public int getNumberOfQueues() {
        return queues.size();
    }

    /**
     * For an unknown name this returns the default queue, not null, because the lookup falls back
     * to it. The default queue itself is never removed.
     */
    public ADKQueue destroyQueue(final String destroyQueueName) {
        String queueName = destroyQueueName.toLowerCase();
        ADKQueue q = findQueue(queueName, false); // Not an error to delete a non-existing queue
        /* We could find a way to handle this in the class construct but that's to constrictive
         so we have to check for a named queue here. */
        if (q != null && q != defaultQueue) {
            if (log.isDebug()) {
                log.debug("DESTROY QUEUE: " + q.getQueueName());
            }
            // The queue is removed from the map before it is cleared, so later scans and lookups
            // stop finding it. A scan already iterating may still visit it once.
            queues.remove(q.getQueueName());
            q.clear(); // Make sure another process still using the queue does not add another job
        }
        return q;
    }

    public void putRuntimeStats(final Map<String, Object> stats) {
        if (log.isTrace()) {
            log.trace("putRuntimeStats");
        }
        if (log.isTrace()) {
            log.trace("putRuntimeStats: " + queues.size() + " queues");
        }
        int queuedQueues = 0;
        for (ADKQueue aDKQueue : queues.values()) {
            // Statistics from all queues go into one map, so equal keys from different queues
            // overwrite each other.
            stats.putAll(aDKQueue.getQueueStatistics());
            if (aDKQueue.hasQueuedJobs()) {
                ++queuedQueues;
            }
        }
        // This counts every queue holding queued jobs, including the default queue.
        stats.put("QueuesWithAQueue", queuedQueues);

        if (log.isTrace()) {
            log.trace("putRuntimeStats - returning");
        }
    }

    @Override
    public String toString() {
        return QUEUE_MANAGER_NAME;
    }

    /**
     * @return an accessor to the internals of this queue manager for tests
     */
    public QueueManagerTestAccessor getTestAccessor() {
        return new QueueManagerTestAccessor();
    }

    /**
     * A wrapper class which provides access to test needed private fields of the outer class
     */
    public final class QueueManagerTestAccessor {

        public List<ADKQueue> getQueueList() {
            // This returns a snapshot copy; later changes to the map do not show in it.
            return new ArrayList<ADKQueue>(queues.values());
        }
    }
}
