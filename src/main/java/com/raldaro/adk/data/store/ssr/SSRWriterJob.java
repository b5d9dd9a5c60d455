/*
 * Buffers facts in a queue that overflows from memory to disk and, on each scheduled run, writes
 * them to the repository through a fact writer. Producers call queueFacts, which adds to the queue
 * and raises or clears a queue error as adds fail or succeed. runJob opens the writer, runs any
 * upgrade and any requested maintenance or cleaning, then drains the queue by passing itself as
 * the StorableHandler, whose handle writes each fact and whose commit commits inserted facts and
 * clears errors. Atomic flags are shared between producer threads, the cleaner starter job and the
 * run. stop marks the job stopped and either discards or saves the in-memory facts.
 */
package com.raldaro.adk.data.store.ssr;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.Launcher;
import com.raldaro.adk.data.StorableHandler;
import com.raldaro.adk.data.StorableQueue;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.service.concurrency.IntervalSchedule;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.QueueFullException;
import com.raldaro.adk.runtime.service.concurrency.Schedule;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Writes queued facts to the repository.
 */
public class SSRWriterJob extends Job implements StorableHandler<Fact>
{
    private static final Log log = new Log(SSRWriterJob.class);

    /** default maximum number of facts held in memory before overflowing to disk */
    private static final int DEFAULT_MEMORY_MAX_QUEUE_SIZE = 1000;
    /** default maximum size of the file queue */
    private static final int DEFAULT_FILE_MAX_QUEUE_SIZE = 10000;

    public static final String NAME = "SSR Writer";
    public static final String JOB_NAME = "* " + NAME + " *";
    /**
     * Directory name handed to the queue for the facts it stores on disk.
     */
    public static final String STORAGE_DIR = "repository";

    private final FactWriter factWriter;
    private final StorableQueue<Fact> queue;
    private final SSRCleaner ssrCleaner;

    /**
     * True while a queue error is raised; compareAndSet transitions make the error raise once when
     * adds start failing and clear once when they recover.
     */
    private final AtomicBoolean queueOverflow = new AtomicBoolean(false);
    /**
     * Set by cleanerStarterJob on its schedule and consumed by the next runJob, so cleaning
     * happens on the run's thread after the writer is open.
     */
    private final AtomicBoolean runCleaner = new AtomicBoolean(false);
    /** set when SSR maintenance has been requested */
    private final AtomicBoolean runMaintenance = new AtomicBoolean(false);
    /**
     * Claimed at the start of runJob so two runs never write at once.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Once set, queueFacts drops incoming facts and runJob skips; nothing in this class resets it.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);

    /**
     * These counters are reported only through addRuntimeStatistics.
     */
    private final AtomicLong totalRuns = new AtomicLong();
    private final AtomicLong skippedRuns = new AtomicLong();
    private final AtomicLong totalWrites = new AtomicLong();
    private final AtomicLong lastWrites = new AtomicLong();
    private final AtomicLong handleCount = new AtomicLong();
    private final AtomicLong commitCount = new AtomicLong();
    private final ScheduleService scheduleService;
    private Job cleanerStarterJob;

    public SSRWriterJob(FactWriter factWriter, ScheduleService pScheduleService, Agent agent) throws QueueFullException
    {
        super(SSRWriterJob.class.getSimpleName());

        scheduleService = pScheduleService;
        assert factWriter != null : "Fact writer must not be null";
        this.factWriter = factWriter;

        int maxMemoryQueueSize = DEFAULT_MEMORY_MAX_QUEUE_SIZE;
        // The property key is the fully qualified class name plus ".maxMemoryQueueSize"; a value
        // that parses below zero, including the -1 fallback for unparseable text, reverts to the
        // default, while zero is accepted.
        String maxMemoryQueueSizeProperty = System.getProperty(this.getClass().getName() + ".maxMemoryQueueSize");
        if (!Strings.isNullOrEmpty(maxMemoryQueueSizeProperty))
        {
            maxMemoryQueueSize = NumberUtils.parseInt(maxMemoryQueueSizeProperty, -1);
            if (maxMemoryQueueSize < 0)
            {
                log.warn("invalid value for max memory queue size property: [" + maxMemoryQueueSizeProperty + "]: using default value of [" + DEFAULT_MEMORY_MAX_QUEUE_SIZE + "]");
                maxMemoryQueueSize = DEFAULT_MEMORY_MAX_QUEUE_SIZE;
            }
        }
        int maxFileQueueSize = DEFAULT_FILE_MAX_QUEUE_SIZE;
        // Same handling as the memory limit, under the ".maxFileQueueSize" key.
        String maxFileQueueSizeProperty = System.getProperty(this.getClass().getName() + ".maxFileQueueSize");
        if (!Strings.isNullOrEmpty(maxFileQueueSizeProperty))
        {
            maxFileQueueSize = NumberUtils.parseInt(maxFileQueueSizeProperty, -1);
            if (maxFileQueueSize < 0)
            {
                log.warn("invalid value for max file queue size property: [" + maxFileQueueSizeProperty + "]: using default value of [" + DEFAULT_FILE_MAX_QUEUE_SIZE + "]");
                maxFileQueueSize = DEFAULT_FILE_MAX_QUEUE_SIZE;
            }
        }
        queue = new StorableQueue<>(STORAGE_DIR, Fact.getStorableFactory(), maxMemoryQueueSize, maxFileQueueSize);

        this.ssrCleaner = new SSRCleaner(agent, factWriter);

        // This job only sets a flag rather than cleaning directly, so cleaning is serialised with
        // writes inside runJob instead of running alongside them.
        cleanerStarterJob = new Job("SSRCleanerStarter") {
            @Override
            public void runJob()
            {
                runCleaner.set(true);
            }
        };

        Schedule cleanerSchedule = null;
        if (Launcher.isDeveloperMode())
        {
            // every ten minutes, starting after one minute
            cleanerSchedule = new IntervalSchedule(cleanerStarterJob.getName(), 600000L);
            cleanerSchedule.setFirstRunTime(System.currentTimeMillis() + TimeUtils.MINUTE_MS);
        }
        else
        {
            // every hour, starting after one hour
            cleanerSchedule = new IntervalSchedule(cleanerStarterJob.getName(), TimeUtils.HOUR_MS);
            cleanerSchedule.setFirstRunTime(System.currentTimeMillis() + TimeUtils.HOUR_MS);
        }

        // The schedule is removed again in stop so the flag is not set after the writer has
        // stopped.
        scheduleService.schedule(cleanerSchedule, cleanerStarterJob, "*default*");
    }

    /**
     * Stop SSRWriter. Flush or Clear the in-memory queue (depending on the parameter) to prevent filling up the disk.
     * @param clearQueue If true, the in-memory queue is cleared. Otherwise it is first dumped to disk.
     */
    public void stop(boolean clearQueue)
    {
        try
        {
            // Set before touching the queue so queueFacts stops adding facts while the queue is
            // being cleared or dumped.
            stopped.set(true);

            queue.interrupt();

            if (clearQueue)
            {
                queue.clear();
            }
            else
            {
                queue.dumpMemoryQueueToFile();
            }

            scheduleService.removeJob(cleanerStarterJob);
            ssrCleaner.stop();

            // A stopped writer no longer queues facts, so any outstanding queue error is
            // withdrawn.
            if (queueOverflow.compareAndSet(true, false))
            {
                clearQueueError();
            }
        }
        finally
        {
            // In finally so the job is cancelled even if dumping the queue to file throws.
            super.cancel();
        }
    }

    private void clearQueueError()
    {
        if (log.isDebug()) log.debug("clearQueueError()");

        SSRError.QUEUE_ERROR.clearError();
    }

    private void raiseQueueError(String errorMessage)
    {
        if (log.isDebug()) log.debug("raiseQueueError(" + errorMessage + ")");

        SSRError.QUEUE_ERROR.raiseError(errorMessage);
    }

    /**
     * Requests that repository maintenance runs on the next job run
     */
    public void startMaintenance()
    {
        // Only a request: the maintenance itself runs at the start of the next runJob, before the
        // queue is processed.
        runMaintenance.set(true);
        queue.interrupt();
    }

    public void queueFacts(Collection<Fact> facts)
    {
        if (log.isDebug()) log.debug("queueFacts(" + facts + ")");

        // Returning early also means an empty batch can neither raise nor clear the queue error.
        if (facts == null || facts.isEmpty())
        {
            return;
        }

        if (!stopped.get())
        {
            try
            {
                // Holds the result of the last add; the loop stops at the first rejected fact, so
                // the rest of the batch is dropped.
                boolean added = false;
                for (Fact fact: facts)
                {
                    added = queue.add(fact);
                    if (!added)
                    {
                        // break out so that the error only gets updated once
                        break;
                    }
                }
                // Example: with an error raised, a batch that adds fully clears it; with no error
                // raised, the first rejected add raises it, and further rejections leave it raised
                // without repeating.
                if (added && queueOverflow.compareAndSet(true, false))
                {
                    clearQueueError();
                }
                else if (!added && queueOverflow.compareAndSet(false, true))
                {
                    raiseQueueError("Data was being written to disk because the database connection is not available. " +
                            "However writing to disk has now been stopped to prevent filling the disk and data is being discarded.");
                }
            }
            catch (IOException ioe)
            {
                // Logs and raises only on the transition into overflow, so repeated IO failures do
                // not flood the log.
                if (queueOverflow.compareAndSet(false, true))
                {
                    log.error("queue.add() failed", ioe);
                    raiseQueueError(ADKException.getUserFriendlyMessage(ioe));
                }
            }
        }
    }


    @Override
    public void runJob()
    {
        totalRuns.incrementAndGet();

        // getAndSet claims the running flag atomically; an overlapping call gets true and falls to
        // the else branch, which also counts runs made after stop.
        if (!stopped.get() && !running.getAndSet(true))
        {
            int writeCount = 0;

            try
            {
                // Even on this early return the finally block resets running, so later runs are
                // not blocked.
                if (factWriter == null)
                {
                    return;
                }

                if (!factWriter.open())
                {
                    if (factWriter.isUnsupportedDatabaseVersion())
                    {
                        log.error("Using a SQL Server 2000 instance for the Spotlight Statistics Repository is no longer supported");
                        // Discards all queued facts and cancels the job; the stopped flag then
                        // blocks every later run.
                        stop(true);
                    }
                    if (log.isDebug()) log.debug("aborting SSR write - can't open fact writer");
                    return;
                }

                if (!factWriter.runUpgradeIfRequired())
                {
                    if (log.isDebug()) log.debug("aborting SSR write - the upgrade has failed");
                    return;
                }

                if (factWriter.initialised())
                {
                    // Maintenance and cleaning happen once per run, before the queue is processed.
                    if (runMaintenance.get())
                    {
                        try
                        {
                            factWriter.runMaintenance();
                        }
                        finally
                        {
                            // Cleared in finally so a failing maintenance run is not retried on
                            // each run until it is requested again.
                            runMaintenance.set(false);
                        }
                    }
                    
                    if (runCleaner.get())
                    {
                        try
                        {
                            ssrCleaner.clean();
                            factWriter.cleanOutDimensionCaches();
                        }
                        finally
                        {
                            // Likewise, a failing clean waits for the next scheduled request
                            // instead of repeating every run.
                            runCleaner.set(false);
                        }
                    }

                    // The queue calls back handle for each fact and commit to finish, and returns
                    // the number written.
                    writeCount = queue.process(this);
                    if (log.isTrace()) log.trace("committed SSR data to database");
                }
                else if (log.isDebug())
                {
                    log.debug("aborting SSR write - initialise failed");
                }

            }
            catch (Exception e)
            {
                // Any failure, including one from the queue, becomes an update error that the next
                // successful commit clears.
                SSRError.UPDATE_ERROR.raiseError(e);
                if (log.isDebug()) log.debug("runJob()", e);
            }
            finally
            {
                // If processing threw, writeCount is still zero, so lastWrites reports no writes
                // for that run.
                lastWrites.set(writeCount);
                totalWrites.addAndGet(writeCount);
                if (log.isDebug()) log.debug("wrote " + writeCount + " SSR records");
                running.set(false);
            }
        }
        else
        {
            if (log.isDebug()) log.debug("aborting SSR write - last write still running");
            skippedRuns.incrementAndGet();
        }
    }

    public void addRuntimeStatistics(Map<String, Object> statistics)
    {
        // Keys take the form "SSRWriterJob•totalRuns", using a bullet as separator.
        String prefix = this.getClass().getSimpleName();

        // Counters are stored as string snapshots taken at this call.
        statistics.put(prefix + "\u2022" + "totalRuns", totalRuns.toString());
        statistics.put(prefix + "\u2022" + "skippedRuns", skippedRuns.toString());
        statistics.put(prefix + "\u2022" + "lastWrites", lastWrites.toString());
        statistics.put(prefix + "\u2022" + "totalWrites", totalWrites.toString());
        statistics.put(prefix + "\u2022" + "handleCount", handleCount.toString());
        statistics.put(prefix + "\u2022" + "commitCount", commitCount.toString());

        // Flags are stored as the live AtomicBoolean objects, so the map shows later changes; the
        // "-runDeleter" key reports runCleaner.
        statistics.put(prefix + "\u2022" + "-queueOverflow", queueOverflow);
        statistics.put(prefix + "\u2022" + "-runDeleter", runCleaner);
        statistics.put(prefix + "\u2022" + "-runMaintenance", runMaintenance);
        statistics.put(prefix + "\u2022" + "-running", running);
        statistics.put(prefix + "\u2022" + "-stopped", stopped);

        queue.addRuntimeStatistics(prefix, statistics);
        SSRMaintenanceStatistic.addRuntimeStatistics(prefix, statistics);
        ssrCleaner.addRuntimeStatistics(statistics);
    }

    @Override
    public void commit() throws SQLException, ADKException
    {
        // Reached only after the fact writer was opened in runJob, since the queue is processed
        // only there.
        commitCount.incrementAndGet();
        factWriter.commitInsertedFacts();

        // clear the write error when data is successfully written to the SSR
        SSRError.UPDATE_ERROR.clearError();

        if (queueOverflow.compareAndSet(true, false))
        {
            clearQueueError();
        }
    }

    @Override
    public PreparedStatement getPreparedStatement(String pSql) throws SQLException
    {
        // This handler writes through factWriter, so no prepared statements are handed out.
        throw new UnsupportedOperationException("getPreparedStatement() is not implemented");
    }

    @Override
    public void handle(Fact fact) throws SQLException, ADKException
    {
        // Counts every fact the queue hands back, whether or not it is later committed.
        handleCount.incrementAndGet();

        factWriter.write(fact);
    }

    public SSRWriterTestAccessor getSSRWriterTestAccessor()
    {
        return new SSRWriterTestAccessor();
    }

    public class SSRWriterTestAccessor
    {
        public long getTotalRuns()
        {
            return totalRuns.get();
        }

        public int getFactsCount()
        {
            StorableQueue<Fact>.TestAccessor testAccessor = queue.getTestAccessor();
            // Estimates the number of queued facts by counting each file-queue entry as a full
            // memory-sized batch; for example 3 file entries, a limit of 1000 and 250 in memory
            // give 3250.
            int count = testAccessor.getFileQueueSize() * testAccessor.getMemoryQueueLimit()
                    + testAccessor.getMemoryQueueSize();
            return count;
        }

        public long getMissedFactsCount()
        {
            return queue.getTestAccessor().getMissedStorables();
        }

        public boolean isStopped()
        {
            return stopped.get();
        }

        public int getMaxQueueSize()
        {
            StorableQueue<Fact>.TestAccessor testAccessor = queue.getTestAccessor();
            // The capacity is one memory batch plus one per file entry; with the default limits of
            // 10000 and 1000 this gives (10000 + 1) * 1000 = 10,001,000.
            return (testAccessor.getFileQueueLimit() + 1) * testAccessor.getMemoryQueueLimit();
        }

        public boolean isQueueOverflow()
        {
            return queueOverflow.get();
        }
    }
}
