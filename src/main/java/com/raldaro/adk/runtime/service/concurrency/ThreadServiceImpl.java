package com.raldaro.adk.runtime.service.concurrency;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.runtime.service.Service;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.support.SupportBundle;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A Thread manager for an adapter.
 */
public class ThreadServiceImpl extends Service implements ThreadService, QueueListener {

    /**
     * The Absolute Minimum number of core pooled threads.
     */
    private static final int ABS_MIN_CORE_THREADS = 1;

    /**
     * Default number of Pooled threads. Used if Queued or pooled values are not
     * provided.
     */
    private static final int DEFAULT_POOLED_THREADS = 1;

    /**
     * Default stop timeout, in ms, used to ensure thread manager is stopped
     * with ADK.
     */
    private static final long STOP_TIMEOUT_MS = 2 * 60 * 1000L; // (2 minutes)

    /**
     * handle to the log.
     */
    private static final Log log = new Log(ThreadServiceImpl.class.getName());

    /**
     * Pool of Threads used for ad-hoc jobs.
     */
    private final ThreadPoolExecutor pooledExecutor;

    /**
     * Pool of Threads used for queued jobs.
     */
    private final ThreadPoolExecutor queuedExecutor;

    /**
     * The minimum (core size) number of threads in the pool.
     */
    private int minThreads;

    /**
     * The Time in milliseconds that threads with jobs beyond the core size are
     * allowed to extend their life.
     */
    private long keepAliveTime;

    /**
     * Time in millis between checks of inactivity.
     */
    private long timeoutIdleWaitPeriod = ThreadServiceDefinition.DEFAULT_IDLE_WAIT_PERIOD;

    /**
     * The single Queue Manager for the Service.
     */
    private final QueueManager queueManager;

    /**
     * Counter of the number of pooled executions.
     */
    private long counterPooledExecutes = 0L;

    /**
     * Counter of the number of queued executions.
     */
    private long counterQueuedExecutes = 0L;
    
    /**
     * Counter of the number of new thread executions.
     */
    private long counterRunInNewThreadExecutes = 0L;

    /**
     * Counter of the number of interrupts sent to threads (when they are
     * running).
     */
    private long counterInterrupts = 0L;

    /**
     * Counter of the number of interrupts blocks (when the queue is empty).
     */
    private long counterInterruptBlocks = 0L;

    /**
     * Rolling Average calculator - used for Jobs (not threads).
     */
    private final RollingAverage jobsRollingAverage;

    /**
     * Timeout thread executor - used to decide when a pooled thread is timed
     * out for a queue.
     */
    private final ScheduledThreadPoolExecutor timeoutExecutor =
            new ScheduledThreadPoolExecutor(1);

    /**
     * The maximum number of threads ever used for the queuedexecutor.
     */
    private int maxQueuedExecutorSize = 0;

    /**
     * The maximum number of threads ever used for the pooledexecutor.
     */
    private int maxPooledExecutorSize = 0;

    /**
     * Create a ThreadServiceManager and initializes accordingly.
     * acts as ad-hoc thread pool for Callables and Runnables and also as QueueListener.
     *
     * @param configStore
     *            The configuration store for this service.
     * @throws ADKException
     *             If there are configuration issues.
     */
    public ThreadServiceImpl(ConfigurationStore configStore) throws ADKException {
        // Executors.newCachedThreadPool builds a ThreadPoolExecutor with a SynchronousQueue and a
        // maximum of Integer.MAX_VALUE threads, so this cast holds and a task never waits in a
        // queue: an idle thread takes it or a new thread is started.
        super(configStore, new ThreadServiceDefinition(configStore.getRootDefinition()));
        pooledExecutor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        // With one core thread, the first pooled thread stays alive once started; only threads
        // beyond it expire after keepAliveTime.
        pooledExecutor.setCorePoolSize(ABS_MIN_CORE_THREADS);
        // Both executors must exist before initialize() runs, because it sets keep-alive and core
        // size on them.
        queuedExecutor = (ThreadPoolExecutor) Executors.newCachedThreadPool();

        // Time to initialize myself after my Service Super initializes my config.
        // Get my properties from my XML and set properties accordingly
        initialize();

        // create the queue manager and start it up
        queueManager = new QueueManager(this);
        // The queue manager is started only after initialize(), so queued jobs it hands back
        // through jobRunnerDequeued run on an executor already sized from config.
        queueManager.start();

        jobsRollingAverage = new RollingAverage();
        if (log.isDebug()) {
            log.debug(this + " created");
        }
    }

    /**
     * Non-public method for (re)initializing myself when I get new config. Called in constructor
     * and at runtime by applyConfiguration.
     */
    private final void initialize() {
        ThreadServiceDefinition defn = (ThreadServiceDefinition) getRuntimeDefinition();

        // Get my minimum- thread size if not specified then it is the abs
        // minimum.
        this.minThreads = defn.getMinThreads();
        // Zero or negative configured values are raised to ABS_MIN_CORE_THREADS, so the queued
        // pool always keeps at least one core thread.
        if (this.minThreads < ABS_MIN_CORE_THREADS) {
            this.minThreads = ABS_MIN_CORE_THREADS;
        }

        if (log.isDebug()) {
            log.debug("Core Threads = " + minThreads);
        }

        this.keepAliveTime = defn.getKeepAliveTime();
        if (log.isDebug()) {
            log.debug("Thread keep alive time = " + keepAliveTime + "ms");
        }

        this.timeoutIdleWaitPeriod = defn.getIdleWaitPeriod();
        if (log.isDebug()) {
            log.debug("initialize(): minThreads=" + minThreads + ", keepAliveTime="
                    + keepAliveTime + ", timeoutIdleWaitPeriod=" + timeoutIdleWaitPeriod);
        }

        // Setup the keep alive time for both the Pooled and queued executors.
        pooledExecutor.setKeepAliveTime(keepAliveTime, TimeUnit.MILLISECONDS);
        // ThreadPoolExecutor.setKeepAliveTime throws IllegalArgumentException for a negative time,
        // so a negative configured value fails here.
        queuedExecutor.setKeepAliveTime(keepAliveTime, TimeUnit.MILLISECONDS);

        // set the core pool size, which will be the minimum number of queued threads
        queuedExecutor.setCorePoolSize(minThreads);

    }

    /**
     * Get the actual maximum pool size. This value is the effective maximum
     * pool size we are operating with.
     *
     * @return the actual maximum pool size.
     */
    public final int getActualMaxPoolSize() {
        // The queued executor comes from newCachedThreadPool and its maximum is never changed, so
        // this is Integer.MAX_VALUE.
        return queuedExecutor.getMaximumPoolSize();
    }


    /**
     * Get the queue capacity of the thread pool. This is always Integer.MAX_VALUE.
     *
     * @return The maximum of the queue of the thread pool.
     */
    public final int getQueuedExecutorQueueCapacity() {
        return Integer.MAX_VALUE;
    }

    /**
     * Get the minimum number of threads in the thread pool.
     *
     * @return The min number of threads.
     */
    public final int getMinimumThreads() {
        return minThreads;
    }

    /**
     * Retrieve the idle wait (in ms).
     *
     * @return The idle wait (in ms).
     */
    public final long getIdleWaitPeriod() {
        return timeoutIdleWaitPeriod;
    }

    /**
     * Returns the number of ms by which a thread can linger beyond a job run.
     *
     * @return the maximum number of milliseconds an idle thread is kept alive waiting for
     *         another job.
     */
    public long getKeepAliveTime() {
        return keepAliveTime;
    }

    /*
     * ############################ LifeCycle Management
     * #########################
     */
    /**
     * Start the manager. Nothing needs to be done here; the executors are
     * set up in the constructor.
     */
    @Override
    protected void doStart() {
        // do nothing.
    }

    /**
     * Calculate the maximum Pool sizes (pooled and queued).
     */
    protected void calculateMaxPoolSizes() {
        // High-water marks are sampled only when this runs, that is, after a pooled or queued
        // submission, and again in getRuntimeStatistics.
        int pSize = pooledExecutor.getPoolSize();
        if (maxPooledExecutorSize < pSize) {
            // a new max, remember it.
            maxPooledExecutorSize = pSize;
        }
        int qSize = queuedExecutor.getPoolSize();
        if (maxQueuedExecutorSize < qSize) {
            maxQueuedExecutorSize = qSize;
        }
    }

    @Override
    public Thread runInNewThread(Job job) throws ADKException {
        // A null job starts nothing, returns null and is not counted.
        if (job == null) {
            return null;
        }
        counterRunInNewThreadExecutes++;
        return job.runInNewThread();
    }

    @Override
    public void runInThreadPool(Job job) throws ADKException {
        if (job == null) {
            return;
        }
        // Counted before submission, so a job whose runInThreadPool throws is still included in
        // the count.
        counterPooledExecutes++;
        job.runInThreadPool(pooledExecutor);
        calculateMaxPoolSizes();
    }

    /**
     * Queue a SabJob to be run on a queue using a thread from the Queued thread pool when
     * available. The caller relinquishes all control of the SabJob.
     * The SabJob must notify when it is completed (doneBlocking() or done()).
     *
     * @param job  The SAB Job being executed
     * @param queueName The name of the queue to re-queue the incomplete job on
     * @throws QueueFullException if the queue is full and the job cannot be added.
     * @throws ADKException  if something bad happened and
     *                           the caller should shutdown (exception is propagated from the Job being run).
     */
    @Override
    public void queue(Job job, String queueName) throws QueueFullException, ADKException {
        queue(job, queueName, JobPriority.MEDIUM);
    }

    /**
     * Queue a SabJob at a priority to be run on a queue using a thread from the Queued thread pool when
     * available. The caller relinquishes all control of the SabJob.
     * The SabJob must notify when it is completed (doneBlocking() or done()).
     *
     * @param job      The SAB Job being executed.
     * @param queueName The name of the queue to re-queue the incomplete job on.
     * @param priority The priority of the job.
     * @throws ADKException  if something bad happened and
     *                           the caller should shutdown (exception is propagated from the Job being run).
     */
    @Override
    public void queue(Job job, String queueName, JobPriority priority) throws ADKException, QueueFullException {
        if (job == null) {
            // job is null, do nothing.
            return;
        }
        // Counted before queuing, so a job rejected with QueueFullException is still included in
        // the count.
        counterQueuedExecutes++;

        //we need to save the Job before we free the thread (allowing Queues to be deleted)
        job.queue(queueManager, queueName, priority);
        calculateMaxPoolSizes();
    }

    /**
     * This method is called by the Queue manager
     * to indicate that a new SabJob is runnable on one of its Threads.
     *
     * @param jobRunner The Job Runner that dequeued the job.
     */
    @Override
    public void jobRunnerDequeued(JobRunner jobRunner) {
        try {
            // After doStop the executor rejects new work with RejectedExecutionException; it is
            // logged here and not passed back to the queue manager, so that runner does not run.
            queuedExecutor.execute(jobRunner);
        } catch (Exception exception) {
            log.error("Failed to execute " + jobRunner, exception);
        }
    }

    /**
     * Stop the service. This shuts down the executors, allowing running
     * jobs to complete, and waits up to the stop timeout for the shutdown.
     */
    @Override
    protected void doStop() {
        // ExecutorService.shutdown() only stops new submissions and returns at once; running tasks
        // are not awaited, so the join below waits for these three calls, not for jobs to finish.
        Thread runStop = new Thread(new Runnable() {
            @Override
            public void run() {
                timeoutExecutor.shutdown();
                pooledExecutor.shutdown();
                queuedExecutor.shutdown();
            }
        });

        // start the stopper.
        runStop.start();

        // try joining for up to the stop timeout.
        try {
            // Bounded by STOP_TIMEOUT_MS, 2 * 60 * 1000 = 120000 ms.
            runStop.join(STOP_TIMEOUT_MS);
        } catch (InterruptedException e) {
            if (log.isWarn()) {
                log.warn("failed to stop  " + this, e);
            }
        }

        if (log.isDebug()) {
            log.debug("ThreadManager stopped");
        }
    }


    /*
     * ############################ Service Stuff
     * ##############################
     */

    /**
     * Get Current statistics for the service. Those unique interesting
     * statistics related to this service are added to the map returned.
     *
     * @return The Map containing key/object values of the statistics added by
     *         this object.
     */
    @Override
    public Map<String, ?> getRuntimeStatistics() {
        Map<String, Object> stats = new HashMap<String, Object>();

        // getPoolSize counts every live thread, idle ones included, so the "Active" figures below
        // are thread counts, not busy threads.
        int pSize = pooledExecutor.getPoolSize();
        if (maxPooledExecutorSize < pSize) {
            // a new max, remember it.
            maxPooledExecutorSize = pSize;
        }
        int qSize = queuedExecutor.getPoolSize();
        if (maxQueuedExecutorSize < qSize) {
            maxQueuedExecutorSize = qSize;
        }

        stats.put("Active Pooled Threads (current)", pSize);
        stats.put("Active Queued Threads (current)", qSize);
        stats.put("Active Pooled Threads (max)", maxPooledExecutorSize);
        stats.put("Active Queued Threads (max)", maxQueuedExecutorSize);

        stats.put("Execute Count (non-queued)", counterPooledExecutes);
        stats.put("Execute Count (queued)", counterQueuedExecutes);
        stats.put("Execute Count (new thread)", counterRunInNewThreadExecutes);
        stats.put("5 Minute Rolling Average Executed Tasks per Second",
                jobsRollingAverage.calculateAverage());
        stats.put("5 Minute Rolling Average Execution Time per Task (secs)",
                jobsRollingAverage.calculateAverageExecTime());

        stats.put("Thread Interrupts", counterInterrupts);
        stats.put("Thread Interrupt & Blocks", counterInterruptBlocks);


        // In milliseconds, the same value given to both executors' keep-alive.
        stats.put("Thread Max Idle Time", keepAliveTime);

        // The queue manager writes its own entries into this same map.
        queueManager.putRuntimeStats(stats);
        return stats;
    }

    /**
     * We override the addSupportEntry method so that we can include specific information about
     * the thread manager's configuration.
     *
     * @param bundle The Support Bundle to add the SupportEntry.
     */
    @Override
    public void addSupportEntry(SupportBundle bundle) {

        // Superclass entries are added first; a failure building the state text below is only
        // logged, so those entries stay in the bundle.
        super.addSupportEntry(bundle);
        try {

            StringBuilder sb = new StringBuilder(1024);
            sb.append("\n\tThreadManager state\n\n");
            sb.append("Minimum threads = ").append(minThreads).append('\n');
            sb.append("Keep alive time = ").append(keepAliveTime).append('\n');
            sb.append("Idle wait time  = ").append(timeoutIdleWaitPeriod).append('\n');
            sb.append('\n');

            bundle.addText("State", sb.toString());
        } catch (Exception e) {
            log.error("Failed to add state SupportEntry ", e);
        }
    }

    /**
     * Implement the QueueService Interface.
     *
     * @param queueName         The name of the queue to create or find
     * @param queueLength       The maximum length of the queue
     * @param maximumActiveThreads The maximum number of active threads on the thread pool.
     * @return A handle to the queue.
     */
    @Override
    public ADKQueue findOrCreateQueue(String queueName, int queueLength, int maximumActiveThreads) {
        return queueManager.findOrCreateQueue(queueName, queueLength, maximumActiveThreads, -1);
    }

    /**
     * Delete a queue from the queue manager.
     *
     * @param queueName The name of the queue to delete.
     */
    @Override
    public void deleteQueue(String queueName) {
        if (log.isDebug()) {
            log.debug("destroyNamedQueue " + queueName);
        }
        queueManager.destroyQueue(queueName);
    }

    /**
     * Clear the named queue.
     *
     * @param queueName the name of the queue to clear.
     */
    public void clearQueue(String queueName) {
        if (log.isDebug()) {
            log.debug("clearNamedQueue " + queueName);
        }
        queueManager.clearQueue(queueName);
    }

    @Override
    public void removeJobFromQueue(Job job, String queueName) {

        ADKQueue namedQueue = queueManager.findQueue(queueName);
        // remove it.
        if ((namedQueue != null) && namedQueue.getQueueName().equalsIgnoreCase(queueName)) {
            namedQueue.remove(job);
        }
    }

    /**
     * RollingAverage
     * <p/>
     * Contains logic for 5 minutes rolling average execution time
     * calculations.
     */
    private static class RollingAverage {

        /**
         * One slot per second over five minutes: 300 slots.
         */
        private static final int NUM_SECONDS = 300;

        private int[] secondTotals;

        private long[] executionTotals;

        private long total;

        private long totExec;

        protected RollingAverage() {
            this.secondTotals = new int[NUM_SECONDS];
            this.executionTotals = new long[NUM_SECONDS];
            this.total = 0;
            this.totExec = 0;
            for (int ic = 0; ic < RollingAverage.NUM_SECONDS; ic++) {
                secondTotals[ic] = 0;
                executionTotals[ic] = 0;
            }
        }

        protected String calculateAverage() {
            double dTotal = total;
            // Example: total = 450 gives 450 / 300 = 1.5 jobs per second, formatted in the default
            // locale with at most two fraction digits.
            double avg = dTotal / (double) NUM_SECONDS;
            NumberFormat format = NumberFormat.getInstance();
            format.setMaximumFractionDigits(2);
            return format.format(avg);
        }

        protected String calculateAverageExecTime() {

            double dTotalExec = totExec;
            double dTotal = total;
            // totExec is in milliseconds; example: totExec = 3000 and total = 2 give 3000 / 2 /
            // 1000 = 1.5 seconds per job. With total = 0 and totExec = 0 the double division
            // yields NaN, which is formatted as the locale's NaN symbol.
            double avg = dTotalExec / dTotal / 1000.0;
            NumberFormat.getInstance().setMaximumFractionDigits(3);
            return NumberFormat.getInstance().format(avg);
        }
    }

    /**
     * Apply the provided configuration and set the state of this adapter runtime.
     *
     * @param components The set of modified/modifying components.
     */
    @Override
    public void applyConfiguration(Map<ComponentType, Component> components) {
        // Only a PROPERTIES change re-reads the settings; the executors are resized in place,
        // never recreated, and other component types are ignored.
        if (components.containsKey(ComponentType.PROPERTIES)) {
            initialize();
        }

    }


}
