package com.raldaro.adk.runtime.service.concurrency;

import com.raldaro.adk.ADKException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A queue of jobs waiting to run. ImmediateExecutionQueue runs each job inside add, and
 * DeferredExecutionQueue holds jobs until asked to run them.
 */
public interface ADKQueue
{
    String DYNAMIC_STR           = " (dynamic)";
    String MAXIMUM_JOBS_ACTIVE   = "Maximum no. of jobs are active";
    String ADDITIONAL_JOBS_CAN_RUN = "Additional jobs can run when ready";

    /**
     * Position value meaning the job is not in the queue. It is negative so it can't be mistaken
     * for a real position.
     */
    int JOB_NOT_FOUND = -1;

    int getActiveJobCount();

    int getMaximumActiveJobs();

    int getDynamicActiveJobsIncrement();
	
	int getQueueCapacity();

	int size();

	/**
	 *  removes this job and removes its runner from the queue (doesn't cancel the runner)
	 */
	void remove(Job pJobToRemove);

	int positionOfJob(Job pJob);

	void add(Job pJob) throws QueueFullException, ADKException;

	/**
	 * pTimeUntilNextCheck is used as an out-parameter, as in hasRunFirstAvailableJob. pNow is the
	 * caller's current time in millis.
	 */
	JobRunner getNextJobRunner(AtomicLong pTimeUntilNextCheck, long pNow);

	/**
	 *  Cancels remaining jobs (both active and queued). Doesn't shutdown executors etc.
	 */
	void clear();
	
	/**
	 *  Cancels remaining jobs (both active and queued). Doesn't shutdown executors etc.
	 */
	void clear(String reason);


	/** 
	 * Runs the first available job and returns 'true' if a job ran and 'false' if not
	 * 
	 * This creates a runner for the job and immediately runs it. 
	 * So, it doesn't check the executor's capacity or the no. of simultaneous jobs.
	 * 
	 * @param pTimeUntilNextCheck a time in millis, set to the amount of time that can elapse before next check
	 */
	boolean hasRunFirstAvailableJob(AtomicLong pTimeUntilNextCheck);

	/**
	 *  Used to track jobs running and allocated threads.
	 */
	void jobRunnerFinished(JobRunner pJobRunner);

	int getAllowedActiveJobs();

	String[] getStatisticNames();

	boolean hasQueuedJobs();

    Map<String,?> getQueueStatistics();

	String getQueueName();

	void setMaximumActiveJobs(int pMaxActiveJobs);

	void setQueueCapacity(int pCapacity);

	void setDynamicActiveJobsIncrement(int pNewIncrement);

	/**
	 * Returns how many jobs were removed. cancelActive says whether jobs that are already running
	 * are also cancelled.
	 */
	int removeMatchingJobs(RemovalJobFilter pJobFilter, boolean cancelActive);
	/** 
	 *  Returns a list of all jobs from the queue that match the job filter.
	 *  The filter is responsible for retrieving the jobs.
	 *  This method returns the array list that has the matched jobs returned by the filter.
	 */
	List<Job> findMatchingJobs(JobFilter jobFilter);

    /**
     * Like findMatchingJobs, but jobs that are already running are searched as well.
     */
    List<Job> findMatchingJobsIncludingActive(JobFilter pJobFilter);

	/**
	 *  Looks for a job in the queue that matches the filter and returns true if it finds one
	 */
	boolean isMatchingJobPresent(JobFilter pJobFilter);
	
	/**
	 *  Cleanly removes this queue from the system. Cancels and removes all remaining jobs.
	 *  Shuts down the executor and deregisters this queue as a queue.
	 */
	void dispose();

	/** Cancels all active jobs (breaking out of long-running jobs is not guaranteed) */
	void cancelActiveJobs();

	/**
	 * Remove old, and add new.
	 *
	 * Must both be JobRunners, and old must exist
	 * @param old
	 * @param newRunner
	 */
	void removeAndAdd(JobRunner old, JobRunner newRunner);
}
