package com.raldaro.adk.runtime.service.concurrency;

import org.picocontainer.Startable;

/**
 * ScheduleService controls the running of schedules managing them on a background thread, submitting queues to the active transaction server
 */
public interface ScheduleService extends Startable {

    /**
     * Add a new schedule to run a job
     *
     * @param schedule
     *            add a schedule to run at
     * @param job
     *            add a job to run according to schedule
     * @param queueName
     *            the name of the queue to place the job on when it is submitted
     * @throws QueueFullException
     *             in case there are too many schedules
     */
    void schedule(Schedule schedule, Job job, String queueName) throws QueueFullException;

    /**
     * Add a new schedule to run a job<br>
     * Use the default queue for running this job
     *
     * @param schedule
     *            add a schedule to run at
     * @param job
     *            add a job to run according to schedule
     * @throws QueueFullException
     *             in case there are too many schedules
     */
    void schedule(Schedule schedule, Job job) throws QueueFullException;

    /** Remove the job from any schedules */
    void removeJob(Job job);

    /**
     * get the maximum number of schedules
     */
    int getMaximumSchedules();

    /**
     * get the current number of schedules
     */
    int getScheduleCount();
}
