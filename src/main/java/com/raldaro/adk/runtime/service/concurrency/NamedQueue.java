package com.raldaro.adk.runtime.service.concurrency;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.Launcher;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>
 * A named queue implementation. This queue can be used within a service to
 * store jobs that need to be executed.
 */
public final class NamedQueue
  implements ADKQueue
  {
  /**
   * getQueueStatistics looks these up by position (0 is active count, 11 is active time), so the
   * order must match the puts there. Entries 9 to 11 get a row counter appended.
   */
  private static final String [] STATISTIC_NAMES = { "\u2022jobs active", "\u2022jobs queued","\u2022largest queue length","\u2022jobs rejected",
                                                          "\u2022jobs submitted", "\u2022state", "\u2022now","\u2022maximum size", "\u2022maximum active jobs",
                                                          "\u2022queue active #","\u2022queue entry #","\u2022queue active time #"}; 
  private static final Log log = new Log(NamedQueue.class.getName());
  /**
   * Pads row counters to five digits, e.g. 7 becomes "00007", so keys of one kind have equal width
   * and sort as text in numeric order.
   */
  private static final Format NUMBER_FORMATTER = new DecimalFormat("00000");
  private static final String REASON_QFULL = "job queue is full";
  private static final String REASON_CANCELACTIVE = "cancelling all active jobs";
  private static final String REASON_CLEAR = "clearing job queue";
  private String [] queueStatisticNames;
  private Log namedQueueLog;
  private final String queueName;
  private final QueueListener queueListener;
  private final String statisticPrefix;
  private int maximumQueueLength;
  private int maximumActiveJobs;
  private int largestQueueLengthToDate = 0;
  private final AtomicInteger noOfJobsActive = new AtomicInteger();
  private int noOfJobsSubmitted = 0;
  private int noOfJobsRejected = 0;
  private int incrementalQueueSize = -1;
  /**
   * Ordered by JobRunner's natural ordering. first() is always the next candidate to start, and
   * every change to the set happens under its lock.
   */
  private final ConcurrentSkipListSet<JobRunner> queue = new ConcurrentSkipListSet<JobRunner>();
  /**
   * Keyed by runner id string. An entry is added when a runner leaves the queue in
   * getNextJobRunner and removed in jobRunnerFinished.
   */
  private final ConcurrentMap<String, JobRunner> activeJobs = new ConcurrentHashMap<String, JobRunner>(64);
  private boolean calculateIncrement = false;
  private final QueueManager queueManager;
  private volatile boolean disposed = false;
  /**
   * Lets the developer-mode order check in add log an error once per out-of-order episode instead
   * of on every add.
   */
  private volatile boolean outOfOrder = false;

  /**
   * <p>
   * Constructor for the NamedQueue.
   * </p>
   *
   * @param pQueueManager a {@link QueueManager} object.
   * @param name a {@link java.lang.String} object.
   * @param capacity a int.
   * @param maxActiveJobs a int.
   * @param dynamicActiveJobs a int.
   * @param listener a {@link QueueListener}
   */
  public NamedQueue(
    final QueueManager pQueueManager, 
    final String name, 
    final int capacity,
    final int maxActiveJobs, 
    final int dynamicActiveJobs,
    final QueueListener listener)
    {
    queueManager =pQueueManager;
    queueName = name;
    namedQueueLog = new Log(NamedQueue.class.getName() + "." + queueName);
    // Falls back to the class-wide log when its level value is lower than the per-queue log's.
    if( log.getLevel() < namedQueueLog.getLevel() )
      {
      namedQueueLog = log;
      }
    maximumQueueLength = capacity;
    maximumActiveJobs = maxActiveJobs;
    if( maximumActiveJobs > maximumQueueLength )
      {
      // No point having maximum active jobs greater than the maximum queue
      // length
      maximumActiveJobs = maximumQueueLength;
      }
    // -2 derives the increment from the limits. Capacity 100 with 4 active jobs gives one more
    // allowed job per 25 queued. Any other value is used as given, and -1 turns scaling off in
    // getAllowedActiveJobs.
    if( dynamicActiveJobs == -2 )
      {
      // Calculate incremental queue length
      incrementalQueueSize = maximumQueueLength / maximumActiveJobs;
      calculateIncrement = true;
      }
    else
      {
      incrementalQueueSize = dynamicActiveJobs;
      calculateIncrement = false;
      }
    // Uses the same bullet separator as the statistic names, e.g. "Queue•main•jobs active".
    statisticPrefix = "Queue\u2022" + name;
    queueListener = listener;
    if( log.isDebug() || namedQueueLog.isDebug() )
      {
      namedQueueLog.debug( this + ".NamedQueue() (" + name + ", " + capacity + ", " + maxActiveJobs + ", " + dynamicActiveJobs + ")" );
      }
    }
  
  @Override
  public String toString()
    {
    return getClass().getSimpleName() + "[" + getQueueName() + "]";
    }

    /**
     * <p>
     * Returns the number of active jobs.
     * </p>
     *
     * @return an int.
     */
  @Override
  public final int getActiveJobCount()
    {
    return noOfJobsActive.get();
    }

    /**
     * <p>
     * Returns the queue capacity.
     * </p>
     *
     * @return an int.
     */
  @Override
  public final int getQueueCapacity()
    {
    return maximumQueueLength;
    }

    /**
     * <p>
     * Getter for the field <code>maximumActiveJobs</code>.
     * </p>
     *
     * @return an int.
     */
  @Override
  public final int getMaximumActiveJobs()
    {
    return maximumActiveJobs;
    }

    /**
     * <p>
     * Returns the dynamic active jobs increment.
     * </p>
     *
     * @return an int.
     */
  @Override
  public final int getDynamicActiveJobsIncrement()
    {
    return incrementalQueueSize;
    }

    /**
     * <p>
     * Returns the number of queued jobs.
     * </p>
     *
     * @return an int.
     */
  @Override
  public final int size()
    {
    if( queue == null )
      {
      return 0;
      }
    return queue.size();
    }

    /**
     * <p>
     * remove.
     * </p>
     *
     * @param jobToRemove a {@link com.raldaro.adk.runtime.service.concurrency.Job} object.
     */
  @Override
  public final void remove(
    final Job jobToRemove)
    {
    if( log.isDebug() || namedQueueLog.isDebug() )
      {
      namedQueueLog.debug( "Removing job from Queue " + queueName + ": " + jobToRemove );
      }
    JobRunner jobRunner = jobToRemove.getJobRunner();
    // A job without a runner leaves the queue untouched and signals no modification.
    if( jobRunner != null )
      {
      // Removal happens under the queue lock like every other change, so the scans below see a
      // consistent set.
      synchronized( queue )
        {
        queue.remove( jobRunner );
        jobRunner.updateJobWaitTime();
        }
      // Adjust incremental queue size after job has been removed
      queueManager.queueModified();
      }
    }

  /**
   * Removes jobRunner1 and adds jobRunner2 in atomic operation.
   * 
   * @param remove JobRunner to remove
   * @param add JobRunner to add
   */
  @Override
  public final void removeAndAdd(final JobRunner remove,
                                 final JobRunner add)
    {
    if( log.isDebug() || namedQueueLog.isDebug() )
      {
      namedQueueLog.debug( "Removing job from Queue " + queueName + ": " + remove + " and adding " + add );
      }
    // Both steps share one lock, so no scan or getNextJobRunner sees the queue between the removal
    // and the insert.
    synchronized( queue )
      {
      if (remove != null)
        {	
        queue.remove(remove);
        remove.updateJobWaitTime();
        }
      queue.add(add);
      }
    // Adjust incremental queue size after job has been added
    queueManager.queueModified();
    }

    /**
     * <p>
     * removeMatchingJobs.
     * </p>
     *
     * @param jobFilter a {@link com.raldaro.adk.runtime.service.concurrency.RemovalJobFilter} object.
     * @param cancelActive a boolean.
     * @return an int.
     */
  @Override
  public final int removeMatchingJobs(
    final RemovalJobFilter jobFilter,
    final boolean cancelActive)
    {
    int count = 0;
    // Queued matches are cancelled and removed, and only these are counted. Active matches are
    // only cancelled and stay in activeJobs until their runner finishes.
    synchronized( queue )
      {
      // Remove from queue first
      Iterator<JobRunner> jobIterator = queue.iterator();
      while( jobIterator.hasNext() )
        {
        JobRunner jobRunner = jobIterator.next();
        Job job = jobRunner.getJob();
        // Runners whose job is null are never matched.
        if (job != null)
          {
          if( jobFilter.matches( job ) )
            {
            jobRunner.cancel( jobFilter.getRemovalReason() );
            jobIterator.remove();
            ++count;
            if( log.isDebug() || namedQueueLog.isDebug() )
              {
              namedQueueLog.debug( this + ".removeMatchingJobs() - removed " + jobRunner );
              }
            }
          }
        }
      // Now cancel all active jobs
      if( cancelActive )
        {
        for( JobRunner jobRunner : activeJobs.values() )
          {
          Job job = jobRunner.getJob();
          if (job != null)
            {
            if( jobFilter.matches( job ) )
              {
              jobRunner.cancel( jobFilter.getRemovalReason() );
              }
            }
          }
        }
      }
    // Adjust incremental queue size after job has been removed
    queueManager.queueModified();
    return count;
    }

    /** {@inheritDoc} */
  @Override
  public final List<Job> findMatchingJobs(
    final JobFilter jobFilter)
    {
    // The list is created on the first match. With no match the shared immutable empty list is
    // returned, so callers must not add to the result.
    List<Job> matchingJobs = null;
    synchronized( queue )
      {
      // Search the queue
      Iterator<JobRunner> jobIterator = queue.iterator();
      while( jobIterator.hasNext() )
        {
        JobRunner jobRunner = jobIterator.next();
        Job job = jobRunner.getJob();
        if (job != null)
          {
          if( jobFilter.matches( job ) )
            {
            if( matchingJobs == null )
              {
              matchingJobs = new ArrayList<Job>();
              }
            matchingJobs.add( job );
            if( log.isDebug() || namedQueueLog.isDebug() )
              {
              namedQueueLog.debug( this + ".findMatchingJobs() - added to list " + job );
              }
            }
          }
        }
      }
    if( matchingJobs == null )
      {
      return Collections.emptyList();
      }
    return matchingJobs;
    }

    /** {@inheritDoc} */
  @Override
  public List<Job> findMatchingJobsIncludingActive(
      final JobFilter jobFilter)
    {
    List<Job> matchingJobs = null;
    synchronized( queue )
      {
      // Iterate over queue first
      Iterator<JobRunner> jobIterator = queue.iterator();
      while( jobIterator.hasNext() )
        {
        JobRunner jobRunner = jobIterator.next();
        Job job = jobRunner.getJob();
        if (job != null)
          {
          if( jobFilter.matches( job ) )
            {
            if( matchingJobs == null )
              {
              matchingJobs = new ArrayList<Job>();
              }
            matchingJobs.add( job );
            if( log.isDebug() || namedQueueLog.isDebug() )
              {
              namedQueueLog.debug( this + ".findMatchingJobs() - added to list " + job );
              }
            }
          }
        }
      // check active jobs
      if( !activeJobs.isEmpty() )
        {
        for( JobRunner jobRunner : activeJobs.values() )
          {
          Job job = jobRunner.getJob();
          if (job != null)
            {
            if( jobFilter.matches( job ) )
              {
              if( matchingJobs == null )
                {
                matchingJobs = new ArrayList<Job>();
                }
              matchingJobs.add( job );
              if( log.isDebug() || namedQueueLog.isDebug() )
                {
                namedQueueLog.debug( this + ".findMatchingJobs() - added to list " + job );
                }
              }
            }
          }
        }
      }
    if( matchingJobs == null )
      {
      return Collections.emptyList();
      }
    return matchingJobs;
    }

    /** {@inheritDoc} */
  @Override
  public boolean isMatchingJobPresent(
      final JobFilter jobFilter)
    {
    // Only queued jobs are searched. Running jobs are not.
    synchronized( queue )
      {
      // Search the queue
      Iterator<JobRunner> jobIterator = queue.iterator();
      while( jobIterator.hasNext() )
        {
        JobRunner jobRunner = jobIterator.next();
        Job job = jobRunner.getJob();
        if (job != null)
          {
          if( jobFilter.matches( job ) )
            {
            return true;
            }
          }
        }
      }
    return false;
    }

    /**
     * <p>
     * add.
     * </p>
     *
     * @param job a {@link com.raldaro.adk.runtime.service.concurrency.Job} object.
     * @throws com.raldaro.adk.ADKException if any.
     */
  @Override
  public final void add(
    final Job job)
    throws ADKException
    {
    if( log.isDebug() || namedQueueLog.isDebug() )
      {
      namedQueueLog.debug( this + ".add(" + job + ")" );
      }
    // Checked before taking the lock. dispose sets this only after the manager has destroyed the
    // queue.
    if( disposed )
      {
      throw new ADKException( "Queue " + this + " has been disposed and cannot accept job " + job );
      }
    synchronized( queue )
      {
      // Check and insert share the lock, so add never grows the queue past maximumQueueLength. A
      // rejected job is cancelled before the exception and counted in noOfJobsRejected.
      if( queue.size() >= maximumQueueLength )
        {
        // Job rejected
        job.cancelWithReason( REASON_QFULL, false );
        ++noOfJobsRejected;
        throw new QueueFullException( queueName + " queue length exceeded (" + maximumQueueLength + "). Job rejected is " + job );
        }
      queue.add( new JobRunner( job, this ) );
      if( queue.size() > largestQueueLengthToDate )
        {
        largestQueueLengthToDate = queue.size();
        }
      if( log.isDebug() || namedQueueLog.isDebug() )
        {
        namedQueueLog.debug( this + ".add(" + job + ")" );
        }
      // Developer-mode check: the set's iteration order should agree with compareTo. If the head
      // two disagree, it logs once with a stack trace, then re-arms when the head is back in
      // order.
      if (Launcher.isDeveloperMode() && queue.size() > 1) {
        final Iterator<JobRunner> iterator = queue.iterator();
        final JobRunner one = iterator.next();
        final JobRunner two = iterator.next();
        if (one.compareTo(two) > 0) {
          if (!outOfOrder) {
            log.error(this + " has jobs out of order; " + one + " is before " + two, new Exception("caller traceback"));
            outOfOrder = true;
          }
        } else {
          outOfOrder = false;
        }
      }
      }
    // Counts only accepted jobs, because a rejection throws before reaching here.
    ++noOfJobsSubmitted;
    // Adjust incremental queue size after job has been added
    queueManager.queueModified();
    }

    /**
     * <p>
     * positionOfJob.
     * </p>
     *
     * @param jobToFind a {@link com.raldaro.adk.runtime.service.concurrency.Job} object.
     * @return a int.
     */
  @Override
  public int positionOfJob(
    final Job jobToFind)
    {
    synchronized( queue )
      {
      // Position zero based
      int index = 0;
      // Zero-based in queue order. Returns -1 when the job is not queued, including when it is
      // already active.
      for( JobRunner jobRunner : queue )
        {
        Job job = jobRunner.getJob();
        if (job != null)
          {
          if( job.equals( jobToFind ) )
            {
            return index;
            }
          }
        ++index;
        }
      return -1;
      }
    }

  public boolean isOutOfOrder() {
    return outOfOrder;
  }

    /**
     * <p>
     * getNextJobRunner.
     * </p>
     *
     * @return a {@link com.raldaro.adk.runtime.service.concurrency.JobRunner}
     * object.
     */
  @Override
  public final JobRunner getNextJobRunner(final AtomicLong timeUntilNextCheck, final long now)
    {
    synchronized( queue )
      {
      if( log.isTrace() || namedQueueLog.isTrace() )
        {
        namedQueueLog.trace( this + ".getNextJobRunner() Active : " + getActiveJobCount() + " Allowed : " + getAllowedActiveJobs() );
        }
      // Only the head is examined. A head that cannot run yet holds back every later entry, even
      // ones that could run now.
      if( getActiveJobCount() < getAllowedActiveJobs() && !queue.isEmpty()) 
        {
        final JobRunner jobRunner = queue.first();
        final long timeUntilJobCanRun = jobRunner.getTimeUntilJobCanRun(now);
        if (timeUntilJobCanRun <= 0L)
          {
          if( log.isDebug() || namedQueueLog.isDebug() ){
            namedQueueLog.debug( this + ".getNextJobRunner() - returned " + jobRunner );
          }
          // Zero tells the caller to check again at once.
          timeUntilNextCheck.set(0L);
          // Removes the same runner first() returned, since both happen under the lock. It is
          // counted as active before being returned.
          queue.pollFirst();
          activeJobs.put( jobRunner.getIdAsString(), jobRunner );
          noOfJobsActive.incrementAndGet();
          jobRunner.updateJobWaitTime();
          return jobRunner;
        }
        // Only ever lowers the caller's wait, so across several queues it ends up as the shortest
        // wait. Head due in 300 ms with 1000 already set gives 300.
        if (timeUntilJobCanRun < timeUntilNextCheck.get()) {
          timeUntilNextCheck.set(timeUntilJobCanRun);
        }
      }
      if( log.isTrace() || namedQueueLog.isTrace() ){
        namedQueueLog.trace( this + ".getNextJobRunner() - returned null" );
      }
      return null;
      }
    }

    /**
     * <p>
     * clear.
     * </p>
     */
  @Override
  public final void clear()
    {
    clear(REASON_CLEAR);
    }

    /**
     * <p>
     * clear.
     * </p>
     *
     * @param reason a {@link java.lang.String} object.
     */
  @Override
  public final void clear(final String reason)
    {
    if( log.isDebug() || namedQueueLog.isDebug() )
      {
      namedQueueLog.debug( this + ".clear()" );
      }
    List<JobRunner> copyOfQueue;
    // Cancelling happens on a copy outside the lock, so cancel callbacks never run while it is
    // held. Active jobs keep running.
    synchronized( queue )
      {
      // Copy the queue then clear it
      copyOfQueue = new ArrayList<JobRunner>( queue );
      queue.clear();
      }
    for( JobRunner jobRunner : copyOfQueue )
      {
      jobRunner.cancel( reason );
      }
    }

    /** {@inheritDoc} */
  @Override
  public boolean hasRunFirstAvailableJob(AtomicLong timeUntilNextCheck)
    {
    // Wall-clock time is used as "now" when checking whether the head may run.
    JobRunner jobRunner = getNextJobRunner(timeUntilNextCheck, System.currentTimeMillis());
    if (jobRunner == null) {
      return false;
    }

    if (log.isDebug() || namedQueueLog.isDebug()) {
      namedQueueLog.debug(this + ".hasRunFirstAvailableJob(" + jobRunner +") Active : " 
        + getActiveJobCount() + " Allowed : " + getAllowedActiveJobs());
    }

    // The listener is told only after the runner has left the queue and been counted active.
    if (queueListener != null) {
      jobRunner.dequeued(queueListener);
    }

    return true;
    }

    /**
     * <p>
     * jobRunnerFinished.
     * </p>
     *
     * @param jobRunner a {@link com.raldaro.adk.runtime.service.concurrency.JobRunner}
     * object.
     */
  @Override
  public void jobRunnerFinished(
    final JobRunner jobRunner)
    {
    // Counter and map change together under the lock, so scans see them agree.
    synchronized( queue ){
      noOfJobsActive.decrementAndGet();
      activeJobs.remove( jobRunner.getIdAsString() );
    }
    queueManager.queueModified();
    if( log.isDebug() || namedQueueLog.isDebug() ){
      namedQueueLog.debug( this + ".jobRunnerFinished(" + jobRunner + ") Active : " 
        + getActiveJobCount() + " Allowed : " + getAllowedActiveJobs() );
    }
    }

    /**
     * <p>
     * Returns the number of jobs currently allowed to be active.
     * </p>
     *
     * @return a int.
     */
  @Override
  public final int getAllowedActiveJobs()
    {
    // -1 means the fixed maximum applies. Otherwise it allows one job plus one per full increment
    // queued, capped at the maximum. Increment 25 with 60 queued gives 1 + 2 = 3.
    if( incrementalQueueSize == -1 )
      {
      return maximumActiveJobs;
      }
    int allowableActiveJobs = 1 + (queue.size() / incrementalQueueSize);
    if( allowableActiveJobs > maximumActiveJobs )
      {
      allowableActiveJobs = maximumActiveJobs;
      }
    return allowableActiveJobs;
    }

    /**
     * <p>
     * Returns the statistic names prefixed with this queue's name.
     * </p>
     *
     * @return an array of {@link java.lang.String} objects.
     */
  @Override
  public final String [] getStatisticNames()
    {
    // Built once on first use. The same array is returned to every caller.
    if( queueStatisticNames == null )
      {
      queueStatisticNames = new String[ STATISTIC_NAMES.length ];
      for(int i=0;i<STATISTIC_NAMES.length;i++){
        queueStatisticNames[i] = statisticPrefix+STATISTIC_NAMES[i];
      }
      }
    return queueStatisticNames;
    }

    /**
     * <p>
     * hasQueuedJobs.
     * </p>
     *
     * @return a boolean.
     */
  @Override
  public final boolean hasQueuedJobs()
    {
    return queue != null && queue.size() > 0;
    }

    /**
     * <p>
     * getQueueStatistics.
     * </p>
     *
     * @return a {@link java.util.Map} object.
     */
  @Override
  public final Map<String,?> getQueueStatistics()
    {
    if( log.isDebug() )
      {
      log.debug( "getQueueStatistics: " + getQueueName() );
      }
    // Check whether jobs are queued
    boolean hasQueuedJobs = hasQueuedJobs();
    String [] qStatisticNames = getStatisticNames();
    Map<String,Object> statistics = new HashMap<String,Object>();
    int activeJobCount = getActiveJobCount();
    statistics.put( qStatisticNames[0], activeJobCount);
    statistics.put( qStatisticNames[1], hasQueuedJobs() ? queue.size() : 0 );
    statistics.put( qStatisticNames[2], largestQueueLengthToDate );
    statistics.put( qStatisticNames[3], noOfJobsRejected );
    statistics.put( qStatisticNames[4], noOfJobsSubmitted );
    // Compares against the fixed maximum, not the dynamic allowance.
    statistics.put( qStatisticNames[5], activeJobCount >= maximumActiveJobs ? MAXIMUM_JOBS_ACTIVE : ADDITIONAL_JOBS_CAN_RUN );
    statistics.put( qStatisticNames[6], TimeUtils.toDeveloperDateTimeString( System.currentTimeMillis() ) );
    statistics.put( qStatisticNames[7], maximumQueueLength);
    // Stored as a string, unlike the other numeric values.
    statistics.put( qStatisticNames[8], Integer.toString( getAllowedActiveJobs() ));
    // Add active jobs
    int i = 0;
    for( JobRunner jobRunner : activeJobs.values() )
      {
      // Key example: "Queue•main•queue active #00000". Active and queued rows are numbered
      // separately, each from 0.
      statistics.put( qStatisticNames[9] + NUMBER_FORMATTER.format( i++ ), jobRunner.toString());
      }
    // Add queued jobs
    if( hasQueuedJobs )
      {
      synchronized( queue )
        {
        i = 0;
        Iterator<JobRunner> it = queue.iterator();
        while( it.hasNext() )
          {
          statistics.put( qStatisticNames[10] + NUMBER_FORMATTER.format( i++ ), it.next().toString() );
          }
        }
      }
      
    synchronized(queue)
      {
      i = 0;
      // Add active job statistics - time active
      Iterator<JobRunner> it = activeJobs.values().iterator();
      while( it.hasNext() )
        {
        JobRunner job = it.next();
        // Calculate time elapsed since job started
        long time = System.currentTimeMillis() - job.getStartTime();
        statistics.put( qStatisticNames[11] + NUMBER_FORMATTER.format(i++), Long.valueOf( time) );
        }
      }
    if( log.isDebug() )
      {
      log.debug( "getQueueStatistics: " + getQueueName() + " - returning" );
      }
    return statistics;
    }

  /**
   * Returns the name of this queue.
   * 
   * @return the queue's name
   */
  @Override
  public final String getQueueName()
    {
    return queueName;
    }

    /** {@inheritDoc} */
  @Override
  public final void setMaximumActiveJobs(
    final int maxActiveJobs)
    {
    // Non-positive values are ignored. The new maximum is capped at capacity, and in derived mode
    // the increment is recomputed.
    if( maxActiveJobs > 0)
      {
      maximumActiveJobs = maxActiveJobs;
      if( maximumActiveJobs > maximumQueueLength)
        {
        maximumActiveJobs = maximumQueueLength;
        }
      if( calculateIncrement )
        {
        // Calculate incremental queue length
        incrementalQueueSize = maximumQueueLength / maximumActiveJobs;
        }
      }
    }

    /** {@inheritDoc} */
  @Override
  public final void setQueueCapacity(
    final int capacity)
    {
    // Non-positive values are ignored. Shrinking capacity also lowers the active maximum to fit,
    // then re-derives the increment when -2 was chosen.
    if( capacity > 0 )
      {
      maximumQueueLength = capacity;
      if( maximumActiveJobs > maximumQueueLength )
        {
        maximumActiveJobs = maximumQueueLength;
        }
      if( calculateIncrement )
        {
        // Calculate incremental queue length
        incrementalQueueSize = maximumQueueLength / maximumActiveJobs;
        }
      }
    }

    /** {@inheritDoc} */
  @Override
  public final void setDynamicActiveJobsIncrement(
    final int newIncrement)
    {
    // -2 switches to a derived increment. Any other value fixes it, and -1 turns scaling off.
    if( newIncrement == -2 )
      {
      // Incremental dynamic queue
      calculateIncrement = true;
      incrementalQueueSize = maximumQueueLength / maximumActiveJobs;
      }
    else
      {
      calculateIncrement = false;
      incrementalQueueSize = (newIncrement);
      }
    }

  /**
   * Each call returns a new accessor bound to this queue.
   */
  public NamedQueue.QueueTestAccessor getTestAccessor()
    {
    return new NamedQueue.QueueTestAccessor();
    }

  /**
   * Testing support for the NamedQueue.
   */
  public final class QueueTestAccessor
    {
    public boolean isOutOfOrder()
      {
      return false;
      }

    /**
     * Returns an iterator over the JobRunners in the queue.
     */
    public Iterator<JobRunner> getJobRunnerIterator()
      {
      // Live iterator over the concurrent set, read without the queue lock.
      return queue.iterator();
      }

    /**
     * Returns the reason string used to cancel jobs when the queue is full.
     */
    public String reasonFull()
      {
      return REASON_QFULL;
      }

    /**
     * Returns the reason string used to cancel active jobs.
     */
    public String reasonCancelActive()
      {
      return REASON_CANCELACTIVE;
      }

    /**
     * Returns the reason string used when clearing the queue.
     */
    public String reasonClear()
      {
      return REASON_CLEAR;
      }
    }

    /** {@inheritDoc} */
  @Override
  public void dispose()
    {
    // The manager is told first. add calls arriving before disposed is set are still accepted.
    queueManager.destroyQueue(getQueueName());
    disposed = true;
    }

  /** {@inheritDoc} */
  @Override
  public void cancelActiveJobs() {
    // Now cancel all active jobs
    for( JobRunner jobRunner : activeJobs.values() )
      {
      jobRunner.cancel( REASON_CANCELACTIVE );
      }
  }
}
