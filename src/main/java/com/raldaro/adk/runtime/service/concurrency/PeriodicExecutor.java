package com.raldaro.adk.runtime.service.concurrency;

/**
 *         PeriodicExecutor has one method executeIfTime(). If the time since the
 *         last time it executed the Runnable object exceeds a configured
 *         interval, it then executes the Runnable
 */
public class PeriodicExecutor
  {
  private long intervalMS;
  private long lastTime = 0l;
  private Runnable runnable;

  /**
   * Creates a PeriodicExecutor to run a Runnable object at a regular interval.
   * 
   * @param intervalMS interval in between executions in milliseconds
   * @param runnable the runnable to execute at the interval
   */
  public PeriodicExecutor(long intervalMS, Runnable runnable)
    {
    this.intervalMS = intervalMS;
    this.runnable = runnable;
    }

  /**
   * Conditionally executes the Runnable.
   * 
   * If the interval time has passed since the last execution, the Runnable will
   * be executed. Otherwise, this method will do nothing.
   */
  public void executeIfTime()
    {
    long now = System.currentTimeMillis();
    // Runs on the first call, since lastTime starts at 0. lastTime is set before run(), so a
    // runnable that throws still waits a full interval.
    if (now >= lastTime + intervalMS )
      {
      lastTime = now;
      runnable.run();
      }
      
    }
  }
