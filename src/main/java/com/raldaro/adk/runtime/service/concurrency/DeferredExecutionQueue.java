/*
 * Holds each added job, wrapped in a JobRunner bound to this queue, in a sorted list until a
 * caller runs the jobs on its own thread with runAllQueuedJobs or runFirstJob. Only add,
 * removeAndAdd, the run methods and the matching methods touch that list. Most other ADKQueue
 * methods return fixed values or do nothing. clear and dispose only count their calls so callers
 * can read the counts back, and a job's failure is rethrown to whoever triggered the run.
 */
package com.raldaro.adk.runtime.service.concurrency;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.ADKRuntimeException;
import com.raldaro.adk.util.collection.SortedLinkedList;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Defers the execution of the job until called upon to run all the jobs
 */
public class DeferredExecutionQueue implements ADKQueue
{
	private static final Log log = new Log(DeferredExecutionQueue.class.getName());

	private int jobsActive = 0;
	private int numDisposeCalls = 0;
	private int numClearCalls = 0;
	/**
	 * Pending runners, kept in SortedLinkedList order; that order decides which runner runFirstJob
	 * takes.
	 */
	private final SortedLinkedList<JobRunner> queue = new SortedLinkedList<JobRunner>();

	public void add(Job pJob) throws QueueFullException, ADKException
	{
		log.debug("Add "+pJob);
		queue.add(new JobRunner(pJob, this));
	}

	public void runAllQueuedJobs()
	{
		// Snapshot then clear, so jobs added while this loop runs wait for a later call instead of
		// joining this pass. If a job fails, the thrown exception ends the loop, and the rest of
		// the snapshot is neither run nor left in the queue.
		List<JobRunner> jobRunnerList = new ArrayList<JobRunner>(queue);
		queue.clear();
		for (JobRunner jobRunner : jobRunnerList)
		{
			// Cancelled runners are skipped and so simply dropped.
			if (jobRunner.getJobState() != Job.JobState.CANCELLED)
			{
				jobRunner.run();

				//jobs are run on the calling thread and failures
				//propagate back to the caller
				if (jobRunner.getThrowable() != null)
					throw new ADKRuntimeException("Job failed", jobRunner.getThrowable());
			}
		}
	}

	public void runFirstJob()
	{
		if (queue.size() > 0)
		{
			// Takes the head of the sorted list; unlike runAllQueuedJobs, this does not skip a
			// cancelled runner.
			JobRunner jobRunner = queue.remove(0);

			jobRunner.run();

			//jobs are run on the calling thread and failures
			//propagate back to the caller
			if (jobRunner.getThrowable() != null)
				throw new ADKRuntimeException("Job failed", jobRunner.getThrowable());
		}
	}

	public List<Job> getJobs()
	{
		List<Job> jobList = new ArrayList<Job>();
		for (JobRunner jobRunner : queue)
		{
			jobList.add(jobRunner.getJob());
		}
		return jobList;
	}

	public void clear()
	{
		// Only counts the call; queued runners stay in the list.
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

	public int removeMatchingJobs(RemovalJobFilter jobFilter, boolean cancelActive)
	{
		// Removes every queued runner whose job matches and returns how many went; cancelActive is
		// not read, as nothing here is active.
		int count =0;
		synchronized(queue)
		{
			for (Iterator<JobRunner> jobIterator = queue.iterator(); jobIterator.hasNext(); )
			{
				JobRunner element = jobIterator.next();

				if (jobFilter.matches(element.getJob()))
				{
					jobIterator.remove();
					count++;
				}
			}
		}
		return count;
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
		return queue.size();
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

	public List<Job> findMatchingJobs(JobFilter jobFilter)
	{
		List<Job> matchingJobs = new ArrayList<Job>();

		for (Iterator<JobRunner> jobIterator = queue.iterator(); jobIterator.hasNext(); )
		{
			JobRunner jobRunner = jobIterator.next();
			Job job = jobRunner.getJob();

			// Runners without a job are skipped rather than passed to the filter.
			if ((job != null) && jobFilter.matches(job))
				matchingJobs.add(job);
		}
		return matchingJobs;
	}

	public List<Job> findMatchingJobsIncludingActive(JobFilter pJobFilter)
	{
		return findMatchingJobs(pJobFilter);
	}

	public boolean isMatchingJobPresent(JobFilter jobFilter)
	{
		synchronized(queue)
		{
			for (Iterator<JobRunner> jobIterator = queue.iterator(); jobIterator.hasNext();)
			{
				JobRunner jobRunner = jobIterator.next();
				Job job = jobRunner.getJob();

				// Stops at the first match instead of scanning the rest.
				if ((job != null) && (jobFilter.matches(job)))
					return true;
			}
			return false;
		}
	}

	public void cancelActiveJobs()
	{
	}

	public String toString()
	{
		return queue.toString();
	}

	public void removeAndAdd(JobRunner remove, JobRunner add)
	{
		// Removing and then re-adding places the new runner at its own sorted position.
		queue.remove(remove);
		queue.add(add);
	}
}
