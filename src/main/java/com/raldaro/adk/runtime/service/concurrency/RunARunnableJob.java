package com.raldaro.adk.runtime.service.concurrency;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.runtime.service.concurrency.visitor.JobVisitor;
import com.raldaro.adk.util.log.Log;

/**
 * This class runs a Runnable
 */
public class RunARunnableJob extends Job {
	/**
	 * This logger is protected, so subclasses share it.
	 */
	protected static final Log log = new Log(RunARunnableJob.class);

	private Runnable runnable;

	/**
	 * Constructor for RunARunnableJob
	 *
	 * @param pName
	 *            Name of the job
	 */
	public RunARunnableJob(String pName, Runnable pRunnable) {
		// The defaults are no delay and MEDIUM priority.
		this(pName, 0, JobPriority.MEDIUM, pRunnable);
	}

	/**
	 * Constructor for RunARunnableJob
	 *
	 * @param pName
	 *            Name of the job
	 * @param pTimeUntilCanRun
	 *            Time until this job can run
	 */
	public RunARunnableJob(String pName, long pTimeUntilCanRun, Runnable pRunnable) {
		this(pName, pTimeUntilCanRun, JobPriority.MEDIUM, pRunnable);
	}

	/**
	 * Constructor for RunARunnableJob
	 *
	 * @param pName
	 *            Name of the job
	 * @param pJobPriority
	 *            prioity of job
	 */
	public RunARunnableJob(String pName, JobPriority pJobPriority, Runnable pRunnable) {
		this(pName, 0, pJobPriority, pRunnable);
	}

	/**
	 * Constructor for RunARunnableJob
	 *
	 * @param pName
	 *            Name of the job
	 * @param pJobPriority
	 *            prioity of job
	 */
	public RunARunnableJob(String pName, long pTimeUntilCanRun, JobPriority pJobPriority, Runnable pRunnable) {
		super(pName, pTimeUntilCanRun, pJobPriority);
		// The runnable is not checked here. A null one fails only when the job runs, and that
		// failure is logged by runJob.
		runnable = pRunnable;
	}

	@Override
	public void runJob() {
		try {
			runnable.run();
		}
		// Runnable catchall
		catch (Exception exception) {
			// Any Exception from the runnable is logged and swallowed, so the job ends normally
			// from the caller's view. Errors are not caught and still propagate.
			log.error(this + " run failed " + ADKException.getUserFriendlyMessage(exception), exception);
		}
	}

    public <R> R accept(JobVisitor<R> visitor) {
        R result = null;
        // A null visitor yields null.
        if (visitor != null) {
            result = visitor.visit(this);
        }
        return result;
    }
}
