/*
 * Runs each added job at once on the caller's thread, so nothing is ever held: size is always 0,
 * and the queue-management methods return fixed values or do nothing. jobsActive shows whether a
 * job is in progress. clear and dispose only count their calls for callers to read back.
 */
package com.raldaro.adk.runtime.service.concurrency;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.ADKRuntimeException;
import com.raldaro.adk.util.log.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 *  Runs the job immediately
 */
public class ImmediateExecutionQueue implements ADKQueue
{
	private static final Log log = new Log(ImmediateExecutionQueue.class.getName());

	private int jobsActive = 0;
	private int numDisposeCalls = 0;
	private int numClearCalls = 0;

	public void add(Job pJob) throws QueueFullException, ADKException
	{
		// The count is raised before running and lowered in finally, so it returns to its earlier
		// value even when runJob throws; the exception still reaches the caller.
		jobsActive ++;
		try
		{
			log.debug("About to run "+pJob);
			pJob.runJob();
		}
		finally
		{
			log.debug("Finished running "+pJob);
			jobsActive --;
		}
	}

	public void clear()
	{
		numClearCalls++;
	}

	public void clear(String reason)
	{
		this.clear();
	}	

	public int getActiveJobCount()
	{
		return jobsActive;
	}

	public int getAllowedActiveJobs()
	{
		return 1;
	}

	public int getDynamicActiveJobsIncrement()
	{
		return 0;
	}

	public int getMaximumActiveJobs()
	{
		return 1;
	}

	public JobRunner getNextJobRunner(AtomicLong pTimeUntilNextCheck, long pNow)
	{
		return null;
	}

	public int getQueueCapacity()
	{
		return 1;
	}

	public String getQueueName()
	{
		return null;
	}

	public Map<String,?> getQueueStatistics()
	{
		return null;
	}

	public String[] getStatisticNames()
	{
		return null;
	}

	public boolean hasQueuedJobs()
	{
		return false;
	}

	public boolean hasRunFirstAvailableJob(AtomicLong pTimeUntilNextCheck)
	{
		return false;
	}

	public void jobRunnerFinished(JobRunner pJobRunner)
	{
	}

	public int positionOfJob(Job pJob)
	{
		return 0;
	}

	public void remove(Job pJobToRemove)
	{
	}

	public int removeMatchingJobs(RemovalJobFilter pJobFilter, boolean cancelActive)
	{
		return 0;
	}

	public void setDynamicActiveJobsIncrement(int pNewIncrement)
	{
	}

	public void setMaximumActiveJobs(int pMaxActiveJobs)
	{
	}

	public void setQueueCapacity(int pCapacity)
	{
	}

	public int size()
	{
		// Jobs finish inside add, so none are ever waiting.
		return 0;
	}

	public void dispose()
	{
		numDisposeCalls++;
	}

	public int getNumDisposeCalls()
	{
		return numDisposeCalls;
	}

	public int getNumClearCalls()
	{
		return numClearCalls;
	}

	public List<Job> findMatchingJobs(JobFilter pJobFilter)
	{
		return null;
	}

	public List<Job> findMatchingJobsIncludingActive(JobFilter pJobFilter)
	{
		return null;
	}

	public boolean isMatchingJobPresent(JobFilter pJobFilter)
	{
		return false;
	}

	public void cancelActiveJobs()
	{
	}

	public void removeAndAdd(JobRunner remove, JobRunner add)
	{
		// The runner to remove is ignored, since nothing is held; the new runner's job runs
		// immediately, and any exception it throws is wrapped in ADKRuntimeException.
		try
		{
			add(add.getJob());
		}
		catch (Exception e)
		{
			throw new ADKRuntimeException("removeAndAdd failed", e);
		}
	}
}
