package com.raldaro.adk.runtime.service.concurrency;

import com.raldaro.adk.runtime.service.concurrency.Job.JobState;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs a Job.
 */
public class JobRunner implements Comparable<JobRunner>, Runnable {
    /**
     * Logs under Job's logger name.
     */
    private static final Log log = new Log(Job.class.getName());
    private static final String JOB_ID_PREFIX = "Job#";
    /**
     * A separate counter from Job ids, using the same "Job#" prefix. Each new runner for a job
     * gets a new id.
     */
    private static final AtomicLong nextIdNumber = new AtomicLong(1);

    /**
     * runAtTime and priority are snapshots taken at construction. Later changes on the Job do not
     * reorder this runner, which is why rescheduling builds a new one.
     */
    private final long runAtTime;
    private final JobPriority priority;
    private final long id;

    private final AtomicReference<Job> jobReference = new AtomicReference<>();

    private final String idAsString;

    private final String name; // formatted name for this Job

    private final AtomicReference<Thread> threadReference = new AtomicReference<>();

    private final ADKQueue queue;

    private final AtomicReference<JobState> jobStateReference = new AtomicReference<>(JobState.READY);

    private Throwable throwable; // latest throwable caught
    private volatile long startTime; // time this job started

    public JobRunner(final Job pJob, final ADKQueue pQueue) {
        id = nextIdNumber.getAndIncrement();

        assert pJob != null : "pJob is a required argument";
        assert pQueue != null : "pQueue is a required argument";

        queue = pQueue;
        jobReference.set(pJob);

        runAtTime = pJob.getRunAtTime();
        priority = pJob.getPriority();
        name = pJob.getName();
        idAsString = JOB_ID_PREFIX + Long.toString(id);
        pJob.setJobRunner(this);
    }

    /**
     * Compare-and-set on the runner's own state. The new state reaches the job only while this
     * runner is still attached.
     */
    private boolean setState(final JobState expectedState, final JobState newJobState) {
        boolean stateSet = false;

        if (jobStateReference.compareAndSet(expectedState, newJobState)) {
            final Job job = jobReference.get();

            if (job != null) {
                job.setJobState(newJobState, this);
            }
            stateSet = true;
        }

        return stateSet;
    }

    JobState getJobState() {
        return jobStateReference.get();
    }

    /**
     * This Runnable is given to the Executor framework to run this Job.
     */
    public void run() {

        // run() skips the job in two cases: its job was cleared by replacement or cancellation, or
        // another runner holds the execution token.
        try {
            final Job job = jobReference.get();
            if (job == null) {
                if (log.isTrace()) {
                    log.trace(this + ".runJob() - skipped calling job; no job");
                }
            } else {
                final Job.ExecutionToken executionToken = job.takeExecutionToken();
                if (executionToken == null) {
                    if (log.isTrace()) {
                        log.trace(this + ".runJob() - skipped calling job; no token");
                    }
                } else {
                    runJob(job, executionToken);
                }
            }
        } finally {
            // Clears any interrupt so it does not carry into the pool thread's next task. The
            // queue is told the runner finished in every case.
            Thread.interrupted();
            queue.jobRunnerFinished(this);
        }
    }

    protected void runJob(final Job job, final Job.ExecutionToken executionToken) {
        boolean gotVME = false;
        final Thread currentThread = Thread.currentThread();
        final String oldThreadName = currentThread.getName();

        try {
            throwable = null;
            threadReference.set(currentThread);
            String newThreadName = job.getName();
            // Appends the runner id unless the name already contains "Job#". For example, "poll"
            // becomes "poll(Job#7)".
            if (newThreadName.indexOf(JOB_ID_PREFIX) < 0) {
                newThreadName += "(" + getIdAsString() + ")";
            }
            currentThread.setName(newThreadName);
            startTime = System.currentTimeMillis();
            job.setStartTime(startTime);

            if (log.isTrace()) {
                log.trace(this + ".runJob() - started @ " + TimeUtils.toDeveloperDateTimeString(startTime));
            }

            // An interrupt before the start skips the job body.
            if (!Thread.currentThread().isInterrupted()) {
                // READY covers direct runs and QUEUED covers queued runs. Both fail if the state
                // is already CANCELLED, so a cancelled job does not run.
                if (setState(JobState.READY, JobState.RUNNING)
                        || setState(JobState.QUEUED, JobState.RUNNING)) {
                    executionToken.run();
                }
            }

            // An interrupt raised during the run counts as cancellation.
            if (Thread.currentThread().isInterrupted()) {
                setState(JobState.RUNNING, JobState.CANCELLED);
            } else {
                setState(JobState.RUNNING, JobState.FINISHED);
            }

            job.notifyWaiters(); // make sure some interested party gets this

        } catch (VirtualMachineError vme) {
            // must also rethrow the VirtualMachineError
            gotVME = true;
            throw vme;

        } catch (Throwable t) {
            if (log.isWarn()) {
                log.warn(this + ".runJob() threw " + t, t);
            }
            throwable = t;
            setState(JobState.RUNNING, JobState.CANCELLED);

        } finally {
            if (!gotVME) {
                if (log.isTrace()) {
                    log.trace(this + ".runJob() - finished " + jobStateReference.get() + " @ " +
                            TimeUtils.toDeveloperDateTimeString(System.currentTimeMillis()));
                }
                threadReference.set(null);
                currentThread.setName(oldThreadName);

                // Return the execution token to the job so that it can re-run itself
                job.returnExecutionToken(executionToken);

                if (jobStateReference.get() != JobState.CANCELLED) {
                    if (job.isToBeRequeued()) {
                        job.clearRequeueJobFlag();
                        try {
                            // Failures from the add are logged rather than thrown, so the runner
                            // still finishes.
                            queue.add(job);
                        } catch (Exception e) {
                            // this isn't expected and so logging an error
                            log.error(this + " : " + e, e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets the name of this Job.
     *
     * @return this Job's name
     */
    public String getName() {
        return toString();
    }

    /**
     * Gets this Job's id.
     *
     * @return a unique (for the VM) number greater than zero, formatted
     *         similar to toString()
     */
    public final String getIdAsString() {
        return idAsString;
    }

    /**
     * Cancel the job
     *
     * @param reason the reason for the job being cancelled
     */
    public void cancel(final String reason) {
        // Interrupts first. The job is then cancelled only if this runner is still attached.
        interruptForCancellation();

        final Job job = jobReference.get();
        if (job != null) {
            job.cancel(this, reason);
        }
    }

    /**
     * Remove job from queue
     */
    void removeJobFromQueue() {
        final Job job = jobReference.get();

        if (job != null) {
            queue.remove(job);
        }
    }

    /**
     * Interrupt the thread for cancellation
     */
    void interruptForCancellation() {
        final Thread thread = threadReference.get();
        if (thread != null) {
            thread.interrupt();
        }

        // If the state is just READY it means the job is not queue at the moment but
        // it can be queued later on. If the state is READY it needs to be change to
        // CANCELLED in order to avoid this job being queued and executed later on.
        setState(JobState.READY, JobState.CANCELLED);

        // Marking a running job CANCELLED makes runJob() skip the requeue.
        setState(JobState.RUNNING, JobState.CANCELLED);
    }

    /**
     * The time remaining until the job can be considered to run.
     *
     * @param time the current time
     * @return the time until this job can run
     */
    public final long getTimeUntilJobCanRun(final long time) {
        return runAtTime - time;
    }

    public void updateJobWaitTime() {
        final Job job = jobReference.get();
        if (job != null) {
            job.updateWaitTime();
        }
    }

    /**
     * Compares the given JobRunner to this JobRunner based on:
     * 1. the scheduled time (i.e. a job run at an earlier time is scheduled earlier)
     * 2. priority (i.e. a higher priority job is scheduled earlier if the scheduled times
     * are the same
     * 3. id (i.e. a job which is put in the queue earlier will be scheduled earlier if
     * the scheduled time and priorities are the same.
     *
     * @param pJob a job runner to check the ordering with this job runner
     * @return a number representing the order of this job runner and provided
     * job runner
     */
    public int compareTo(final JobRunner pJob) {
        // Order: an earlier runAtTime comes first, then a higher priority ordinal, then a lower
        // runner id. A runAtTime of 0 sorts before any scheduled time. At equal times, HIGH
        // against MEDIUM gives a difference of 1 and returns -1, so HIGH comes first.
        if (pJob == null) {
            return 1;
        }
        if (pJob == this) {
            return 0;
        }

        if (runAtTime < pJob.runAtTime) {
            if (log.isTrace()) {
                log.trace(this + ".compareTo(" + pJob + ") time is before; returned 1");
            }
            return -1;
        }

        if (runAtTime > pJob.runAtTime) {
            if (log.isTrace()) {
                log.trace(this + ".compareTo(" + pJob + ") time is after; returned -1");
            }
            return 1;
        }

        final int priorityDiff = priority.ordinal() - pJob.priority.ordinal();
        if (priorityDiff == 0) {
            if (pJob.id == id) {
                if (log.isTrace()) {
                    log.trace(this + ".compareTo(" + pJob + ") - same time, priority & id ; returned 0");
                }

                return 0;
            }

            if (id > pJob.id) {
                if (log.isTrace()) {
                    log.trace(this + ".compareTo(" + pJob + ") - same time & priority, greater id ; returned -1");
                }
                return 1;
            }
            if (log.isTrace()) {
                log.trace(this + ".compareTo(" + pJob + ") - same time & priority, lesser id ; returned 1");
            }
            return -1;
        }

        if (log.isTrace()) {
            log.trace(this + ".compareTo(" + pJob + ") - same time, differing priority ; returned " + priorityDiff);
        }
        return -priorityDiff;
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder(500);
        sb.append(name).append("[").append(id);
        sb.append(",").append(priority);

        final JobState jobState = getJobState();
        sb.append(",").append(jobState);

        if (jobState == JobState.READY) {
            if (runAtTime <= 0) {
                sb.append(",run ASAP");
            } else {
                sb.append(",run @ ").append(TimeUtils.toDeveloperDateTimeString(runAtTime));
            }
        }
        sb.append("]");

        return sb.toString();
    }

    public Job getJob() {
        return jobReference.get();
    }

    public long getStartTime() {
        return startTime;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    void rescheduleJob(final Job job) {
        // The new runner reads the job's current runAtTime, and its constructor detaches this
        // runner.
        queue.removeAndAdd(this, new JobRunner(job, queue));
    }

    public void clearJob() {

        // After this, run() finds no job and skips it.
        jobReference.set(null);
    }

    public ADKQueue getQueue() {
        return queue;
    }

    public void dequeued(final QueueListener queueListener) {
        queueListener.jobRunnerDequeued(this);
    }

}
