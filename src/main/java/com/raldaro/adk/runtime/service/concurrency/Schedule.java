package com.raldaro.adk.runtime.service.concurrency;

/**
 * an interface for a schedule
 */
public interface Schedule {
    /**
     * @return the name of the schedule for debugging, it may have to be unique
     */
    String getName();

    /**
     * is it time to run this schedule ?
     *
     * @param currentTime
     *            the time to check if this is the time to run
     * @return true if we should run now
     */
    boolean isTimeToRun(long currentTime);

    /**
     * get the time of next run
     *
     * @return the next run time
     */
    long getNextRunTime();

    /**
     * Get the time that this schedule most recently submitted its last job to the queue.
     */
    long getLastRunTime();

    /**
     * Get the time when this schedule will stop running.<br>
     * No job will be submitted at or after this time. If the schedule does not have a limited duration then it will return the maximum value.
     *
     * @return the time in millis since the epoch.
     */
    long getEndTime();

    /**
     * The schedule is notified of the time of the most recent job submission.
     */
    void scheduleFired();

    /**
     * Does this schedule need to be requeued for another run after the last one. If there are no further times to fire then return false
     */
    boolean shouldResubmit();

    /**
     * Set the first time that this schedule should fire.
     * <p>
     * If the time is before the current time these will be reset to the first one on or after the current time.
     *
     * @param runTime
     *            millisecond time of first fire, a negative indicates current time
     */
    void setFirstRunTime(long runTime);

    /**
     * Records if this job should be ran in the background, jobs are run in the background by default
     *
     * @param isBackground
     */
    void setBackground(boolean isBackground);

    /**
     * Returns if this job should be ran in the background, jobs are run in the background by default
     *
     * @return true to run in the background
     */
    boolean isBackground();

    /**
     * This is redeclared so the contract lists toString. Implementations that do not override it
     * still compile, using the version from Object.
     */
    @Override
    String toString();
}
