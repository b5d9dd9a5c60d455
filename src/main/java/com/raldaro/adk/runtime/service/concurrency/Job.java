package com.raldaro.adk.runtime.service.concurrency;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.ADKRuntimeException;
import com.raldaro.adk.util.ReflectLib;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A Job represents some kind of work irrespective of how it is to be performed.
 * The caller can queue or run the Job in any of a variety of ways that may be
 * available, and never need worry about calling details of a given way.
 */
public abstract class Job implements Cancellable {
    /**
     * Logger shared by every Job instance.
     */
    private static final Log log = new Log(Job.class.getName());

    private static final String JOB_ID_PREFIX = "Job#";

    /**
     * State of the job with respect to being scheduled and completion or
     * cancellation.
     */
    public enum JobState {
        /** ready to run */
        READY, /** queued and waiting to run */
        QUEUED, /** currently running */
        RUNNING, /** aborted */
        CANCELLED, /** finished running */
        FINISHED
    }

    /**
     * Ids start at 1, so getId() is greater than zero.
     */
    private static final AtomicLong nextIdNumber = new AtomicLong(1); // next id number;

    /**
     * Taken once at construction. Ids are unique per VM and increase in creation order.
     */
    private final long id = nextIdNumber.getAndIncrement(); // this instance's id

    private String idAsString; /** this instance's id as String */

    private volatile long startTime;

    private volatile JobPriority priority = JobPriority.MEDIUM;

    private final ReadWriteLock jobLock = new ReentrantReadWriteLock();

    private String name; /** formatted name for this Job */

    private volatile long runAtTime = 0; /** time to run this job; 0 == run ASAP */

    private final Object jobWaiter = new Object(); /** for others to wait on */

    private volatile boolean requeueJob = false;

    /**
     * Queue handed to JobRunner when the job runs outside a QueueManager. JobRunner asserts its
     * queue is non-null, so runInNewThread() and runInThreadPool() pass this shared instance.
     */
    private final static ADKQueue nullQueue = ReflectLib
            .createNullObject(ADKQueue.class);

    /**
     * At most one runner is attached at a time. Runners check this reference before pushing state
     * into the job, so a detached runner cannot change the job's state.
     */
    private AtomicReference<JobRunner> jobRunnerReference = new AtomicReference<JobRunner>();

    private final AtomicReference<JobState> jobStateReference = new AtomicReference<JobState>(
            JobState.READY);

    /**
     * The job body runs only through this token. While a runner holds it, the reference is null,
     * so a second runner finds no token and skips the run.
     */
    private final AtomicReference<ExecutionToken> executionTokenReference = new AtomicReference<ExecutionToken>();

    /**
     * Holds the creation time until updateWaitTime() turns it into an elapsed duration.
     */
    private long timeWaiting;

    public Job(String pName) {
        this(pName, 0L, JobPriority.MEDIUM);
    }

    public Job(String pName, long timeUntilCanRun) {
        this(pName, timeUntilCanRun, JobPriority.MEDIUM);
    }

    public Job(String pName, JobPriority pJobPriority) {
        this(pName, 0L, pJobPriority);
    }

    /**
     * A delay of 0 leaves runAtTime at 0, meaning run as soon as possible, and records the
     * creation time for wait tracking. Any other delay becomes an absolute time: created at 1000
     * with a delay of 500 gives runAtTime 1500.
     */
    public Job(String pName, long timeUntilCanRun, JobPriority pJobPriority) {
        name = pName;
        if (timeUntilCanRun == 0) {
            timeWaiting = System.currentTimeMillis();
        } else {
            runAtTime = System.currentTimeMillis() + timeUntilCanRun;
        }
        priority = pJobPriority;
        // ExecutionToken is an inner class, so it needs this instance as its outer reference.
        executionTokenReference.set(this.new ExecutionToken());

        if (log.isTrace()) {
            log.trace(this);
        }
    }

    /**
     * Replacing the runner clears the previous runner's job reference. Its run() then finds no job
     * and returns without calling runJob().
     */
    final void setJobRunner(final JobRunner jobRunner) {
        lockJob();
        try {
            final JobRunner existingJobRunner = jobRunnerReference.getAndSet(jobRunner);
            if (existingJobRunner != null) {
                existingJobRunner.clearJob();
            }
        } finally {
            unlockJob();
        }
    }

    class ExecutionToken implements Runnable {
        @Override
        public void run() {
            runJob();
        }
    }

    /**
     * getAndSet makes the take atomic. Only one caller gets the token; the others see null.
     */
    final ExecutionToken takeExecutionToken() {
        return executionTokenReference.getAndSet(null);
    }

    /**
     * Only the token taken earlier may be returned. The assertion catches a return while a token
     * is already present.
     */
    final void returnExecutionToken(final ExecutionToken executionToken) {
        assert executionToken != null : "executionToken is a mandatory argument";
        final ExecutionToken existingJobCaller = executionTokenReference.getAndSet(executionToken);
        assert existingJobCaller == null : "cannot set executionToken if already set";
    }

    /**
     * Gets the name of this Job.
     * 
     * @return this Job's name
     */
    public final String getName() {
        return name;
    }

    /**
     * Sets the name of this Job.
     * 
     * @param pName the new name
     */
    public final void setName(String pName) {
        name = pName;
    }

    /**
     * Gets the time this Job started running. CAUTION: this time only has
     * meaning to the internals of this Job.
     * 
     * @return time Job started; initial value is 0
     */
    public final long getStartTime() {
        return startTime;
    }

    /**
     * Gets whether this Job has been cancelled.
     * 
     * @return true if cancelled, false otherwise
     */
    public final boolean isCancelled() {
        return (jobStateReference.get() == JobState.CANCELLED);
    }

    /**
     * this job has been aborted
     */
    public final void cancel() {
        cancelWithReason("cancelled");
    }

    /**
     * this job has been aborted
     */
    public final void cancelWithReason(final String reason) {
        cancelWithReason(reason, true);

    }

    /**
     * this job has been aborted, and maybe removed from the queue
     */
    public final void cancelWithReason(final String reason, final boolean removeFromQueue) {
        if (log.isDebug()) {
            log.debug(this + ".cancel()");
        }

        lockJob();
        try {
            final JobRunner jobRunner = jobRunnerReference.get();
            if (jobRunner != null) {
                if (removeFromQueue) {
                    jobRunner.removeJobFromQueue();
                }

                jobRunnerReference.compareAndSet(jobRunner, null);

                // The runner is already detached here. Its setState() therefore cannot write
                // through to the job's state, which is set directly below.
                jobRunner.interruptForCancellation();
            }
            jobStateReference.set(JobState.CANCELLED);
            notifyWaiters();
        } finally {
            unlockJob();
        }

        this.wasCancelled(reason);
    }

    /**
     * This Job has been cancelled. It can perform clean-up operations here.
     *
     * @param reason the reason for this job being cancelled
     */
    public void wasCancelled(String reason) {
        assert reason != null : "wasCancelled() called without reason.\n" + new Throwable().getStackTrace();
    }

    /**
     * Will perform its work.
     */
    public abstract void runJob();

    /**
     * Returns this Job's id.
     * 
     * @return a unique (for the VM) number greater than zero
     */
    public final long getId() {
        return id;
    }

    /**
     * Gets this Job's id.
     * 
     * @return a unique (for the VM) number greater than zero, formatted
     *         similar to toString()
     */
    public final String getIdAsString() {
        // Built lazily without synchronization. Concurrent first calls each build an equal string.
        if (idAsString == null) {
            idAsString = JOB_ID_PREFIX + Long.toString(id);
        }
        return idAsString;
    }

    /**
     * Gets the time this Job is to run at.
     * 
     * @return run at time; 0 means no specific time
     */
    public final long getRunAtTime() {
        return runAtTime;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(500);
        sb.append(name).append("[").append(id);
        sb.append(",").append(priority);

        final JobState jobState = getJobState();
        sb.append(",").append(jobState);

        if (jobState == JobState.READY) {
            if (runAtTime <= 0L) {
                sb.append(",run ASAP");
            } else {
                sb.append(",run @ ").append(TimeUtils.toDeveloperDateTimeString(runAtTime));
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Keeps retrying until the write lock is held, so every caller reaches unlockJob() in its
     * finally block. Each caught InterruptedException clears the thread's interrupt flag, and the
     * flag is not restored. The lock is reentrant, so runner callbacks made while the lock is held
     * do not block.
     */
    private final void lockJob() {
        while (true) {
            try {
                jobLock.writeLock().lockInterruptibly();
                return;
            } catch (InterruptedException ignore) {
            }
        }
    }

    private final void unlockJob() {
        jobLock.writeLock().unlock();
    }

    public final boolean isRunning() {
        return (getJobState() == JobState.RUNNING);
    }

    public final boolean isQueuedOrRunning() {
        final JobState jobState = getJobState();
        return (jobState == JobState.QUEUED) || (jobState == JobState.RUNNING);
    }

    public final boolean isFinishedOrCancelled() {
        final JobState jobState = getJobState();
        return (jobState == JobState.FINISHED) || (jobState == JobState.CANCELLED);
    }

    public final JobState getJobState() {
        return jobStateReference.get();
    }

    /**
     * Sets the state of this job if the calling runner is this job's current runner.
     *
     * @param newJobState the new state this job is to be in
     */
    final void setJobState(final JobState newJobState, final JobRunner callingJobRunner) {
        lockJob();
        try {
            final JobRunner jobRunner = jobRunnerReference.get();
            if (jobRunner == callingJobRunner) {
                jobStateReference.set(newJobState);
            }
        } finally {
            unlockJob();
        }
    }

    /**
     * Sets the state of this job.
     *
     * @param newJobState the new state this job is to be in
     */
    private final void setJobState(final JobState newJobState) {
        lockJob();
        try {
            jobStateReference.set(newJobState);
        } finally {
            unlockJob();
        }
    }

    /**
     * This job is to be run in a new Thread.
     * 
     * @return the newly created and started Thread
     */
    public final Thread runInNewThread() {
        if (log.isDebug()) {
            log.debug(this + ".runInNewThread()");
        }

        // The JobRunner constructor attaches itself to this job. The thread is a daemon, so it
        // does not keep the JVM alive.
        final Thread thread = new Thread(new JobRunner(this, nullQueue));
        thread.setDaemon(true);
        thread.start();

        return thread;
    }

    /**
     * This job is to be run in the given thread pool.
     * 
     * @param pooledExecutor the Executor to run this Job in
     * @throws ADKException when the underlying system call experiences failures
     */
    final void runInThreadPool(final ThreadPoolExecutor pooledExecutor)
            throws ADKException {
        if (log.isDebug()) {
            log.debug(this + ".runInThreadPool()");
        }

        try {
            pooledExecutor.execute(new JobRunner(this, nullQueue));
        } catch (Throwable t) {
            throw new ADKException(this + ": Execute failed : " + t, t);
        }
    }

    /**
     * This job is to be queued to be run at the appropriate time.
     * 
     * @param queueName the queue to queue this job
     * @param pPriority the priority of this job when ADKQueue on the queue
     * @throws ADKException when the underlying system call experiences failures
     */
    final void queue(final QueueManager queueManager, final String queueName,
            final JobPriority pPriority) throws ADKException {
        if (log.isDebug()) {
            log.debug(this + ".queue(" + queueName + ", " + pPriority + ")");
        }

        try {
            // The state becomes QUEUED before the add, so a runner that picks the job up
            // immediately can move it from QUEUED to RUNNING. On failure the state reverts to
            // READY, but the new priority stays.
            priority = pPriority;
            setJobState(JobState.QUEUED);
            queueManager.addToQueue(queueName, this);
        } catch (Throwable t) {
            setJobState(JobState.READY);
            throw new ADKException(this + ": Queue failed : " + t, t);
        }
    }

    /**
     * Gets this job's priority.
     * 
     * @return the JobPriority passed to the constructor or to queue()
     */
    public final JobPriority getPriority() {
        return priority;
    }

    /**
     * Waits for this Job to finish for a maximum of the given number of
     * milliseconds for this Job to finish
     * 
     * @param maximumTimeToWait the maximum number of milliseconds to wait for
     *                          Job to finish
     * @return true if the Job finished in time, false otherwise
     */
    public final boolean waitForJobToFinish(final long maximumTimeToWait) {
        // Waits in slices of at most 5000 ms, so a notify missed between the state check and
        // wait() costs at most one slice. Each slice is cut short at the limit, so the wait never
        // runs past maximumTimeToWait. Interrupts are swallowed.
        final long timeWaitingStarted = System.currentTimeMillis();
        Thread.interrupted(); // clear any prior/stale interrupts

        while (!isFinishedOrCancelled()) {
            final long remaining = maximumTimeToWait - (System.currentTimeMillis() - timeWaitingStarted);
            if (remaining <= 0) {
                return false;
            }
            try {
                synchronized (jobWaiter) {
                    jobWaiter.wait(Math.min(5000, remaining));
                }
            } catch (InterruptedException ignore) {
            }

            if ((System.currentTimeMillis() - timeWaitingStarted) > maximumTimeToWait) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gets the Throwable causing this Job to fail, if any.
     * 
     * @return null if no Throwable was thrown, else the Throwable thrown
     */
    public final Throwable getLatestThrowable() {
        // Returns null once the runner has been detached, for example after cancellation.
        final JobRunner jobRunner = jobRunnerReference.get();
        if (jobRunner != null) {
            return jobRunner.getThrowable();
        }
        return null;
    }

    /**
     * Always throws. Work runs through runJob(), invoked by a JobRunner.
     */
    public final void run() {
        throw new ADKRuntimeException(
                "Wrong method called; either call runJob() or create a JobRunner");
    }

    /**
     * The time remaining until the job can be considered to run.
     *
     * @param time the current time
     * @return the time until this job can run
     */
    public final long getTimeUntilJobCanRun(final long time) {
        // Negative once runAtTime has passed. When runAtTime is 0 it is negative for any current
        // time.
        return runAtTime - time;
    }

    /////////////////////////////////////
    ///////////// Rescheduling //////////
    /////////////////////////////////////

    /**
     * Re-schedule this Job, causing it to be queued again when this Job returns
     * from runJob().
     * 
     * @param pRunAtTime time when this Job is to re-run
     */
    public final void requeueJob(final long pRunAtTime) {
        // Accepts times up to 60000 ms before now. The check runs only when assertions are
        // enabled.
        assert pRunAtTime >= System.currentTimeMillis() - 60000 : "run at time must be in the future; got "
                + TimeUtils.toDeveloperDateTimeString(pRunAtTime);
        if (log.isDebug()) {
            log.debug(this + ".requeueJob(" + new Date(pRunAtTime) + ")");
        }

        lockJob();
        try {
            // The flag is read in JobRunner.runJob()'s finally block after runJob() returns. No
            // requeue happens if the runner ended CANCELLED.
            runAtTime = pRunAtTime;
            requeueJob = true;
        } finally {
            unlockJob();
        }
    }

    /**
     * This will clear the job's requeue status.
     */
    public final void clearRequeueJobFlag() {
        // see finally block in JobRunner.runJob()

        requeueJob = false;
    }

    /**
     * Gets whether this Job is to be re-queued the next time runJob() returns.
     * 
     * @return true if Job is to re-run
     */
    final boolean isToBeRequeued() {
        // see finally block in JobRunner.runJob()

        return requeueJob;
    }

    /**
     * Reschedules the job. The job is correctly rescheduled only if the job is
     * currently queued.
     * 
     * @param pRunAtTime time when this Job is to run
     */
    public final void rescheduleJob(final long pRunAtTime) {
        if (log.isDebug()) {
            log.debug(this + ".rescheduleJob(" + new Date(pRunAtTime) + ")");
        }

        lockJob();
        try {
            // JobRunner copies runAtTime when constructed, so the queued runner is swapped for a
            // new one carrying the new time. The new runner's constructor re-enters this lock and
            // detaches the old runner.
            runAtTime = pRunAtTime;

            final JobRunner jobRunner = jobRunnerReference.get();
            if (jobRunner != null) {
                jobRunner.rescheduleJob(this);
            }
        } finally {
            unlockJob();
        }
    }

    /////////////////////////////////////
    ///////////// Non-public stuff //////
    /////////////////////////////////////

    /**
     * Set the job start time
     *
     * @param pStartTime the start time of this job
     */
    final void setStartTime(final long pStartTime) {
        startTime = pStartTime;
    }

    /**
     * Cancels this job because of another failure. This DOES NOT remove the job
     * from the queue. This must only be called from the JobRunner.
     *
     * @param reason the reason this job was cancelled
     */
    final void cancel(final JobRunner jobRunner, final String reason) {
        // Acts only if the caller is still the attached runner, and detaches it first.
        // cancelWithReason() then finds no runner, so it neither removes the job from the queue
        // nor interrupts.
        if (jobRunnerReference.compareAndSet(jobRunner, null)) {
            cancelWithReason(reason);
        }
    }

    /**
     * Gets this job's runner.
     *
     * @return the job's runner
     */
    JobRunner getJobRunner() {
        return jobRunnerReference.get();
    }

    /**
     * Notify all threads waiting for this job to finish, such as those in
     * waitForJobToFinish().
     */
    final void notifyWaiters() {
        synchronized (jobWaiter) {
            jobWaiter.notifyAll();
        }
    }

    /**
     * With runAtTime 0, this is the time elapsed since creation: created at 1000 and called at
     * 1600 gives 600. Otherwise it is the time elapsed since the scheduled run time.
     */
    void updateWaitTime() {
        final long time = System.currentTimeMillis();
        if (runAtTime == 0) {
            timeWaiting = time - timeWaiting;
        } else {
            timeWaiting = time - runAtTime;
        }
    }

    public long getTimeWaiting() {
        return timeWaiting;
    }

    final public JobTestAccessor getTestAccessor() {
        return new JobTestAccessor();
    }

    public final class JobTestAccessor {

        public void runInNewThread() {
            Job.this.runInNewThread();
        }

        public void setRunAtTime(final long pRunAtTime) {
            runAtTime = pRunAtTime;
        }

        public ADKQueue getQueue() {
            return Job.this.getJobRunner().getQueue();
        }

        public final void queue(QueueManager queueManager, String queueName, JobPriority pPriority)
                throws ADKException {
            Job.this.queue(queueManager, queueName, pPriority);
        }
    }
}
