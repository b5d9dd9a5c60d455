package com.raldaro.adk.runtime.service.concurrency;

import com.raldaro.adk.ADKException;

import org.picocontainer.Startable;

/**
 * Startable ties the service to the container's start and stop lifecycle. ScheduleServiceImpl uses
 * runInNewThread for its manager loop and queue(job, name) for each firing. The name passed to
 * queue is null when the job was scheduled without a queue name.
 */
public interface ThreadService extends Startable {

    /**
     * Runs a job inside a common thread pool.  We expect a moderate number of <i>quick</i> tasks to be run
     * inside this thread pool and you shouldn't expect that this job will be run at any given time.
     *
     * @param job to be executed
     * @throws ADKException if there is a general failure
     */
    void runInThreadPool(Job job) throws ADKException;

    /**
     * Runs a job inside a new thread. The thread will not be pooled. Use this only for long running tasks,
     * for example listening for incoming connections or asynchronous events such as Queue processing.
     *
     * @param job to be executed
     * @return the Thread instance that the job was run in
     * @throws ADKException if there is a general failure
     */
    Thread runInNewThread(Job job) throws ADKException;


    /**
     * Queue a unit of work to a specific queue to be executed at some point in time.  Jobs placed on a queue should be short running.
     * This call will return immediately however the job may not run until some point in the future.
     *
     * @param job       to be queued for execution
     * @param queueName identifies the queue that this job should be a part of.
     * @throws ADKException       if there is a general failure
     * @throws QueueFullException if the jobs cannot be added to a queue because the maximum size of the queue has been reached
     */
    void queue(Job job, String queueName) throws ADKException, QueueFullException;

    /**
     * Queue a unit of work to a specific queue to be executed at some point in time. Jobs placed on a queue should be short running.
     * This call will return immediately however the job may not run until some point in the future.
     *
     * @param job         to be queued for execution
     * @param queueName   identifies the queue that this job should be a part of.
     * @param requestedPrioroity job priority to be used for this job
     * @throws ADKException       if there is a general failure
     * @throws QueueFullException if the jobs cannot be added to a queue because the maximum size of the queue has been reached
     */
    void queue(Job job, String queueName, JobPriority requestedPrioroity) throws ADKException, QueueFullException;

        /**
         * Returns an existing or new queue instance with the given name.
         *
         * @param queueName identifies the queue
         * @param maxSize maximum size of the queue
         * @param minThreads minimum number of threads serving the queue
         * @return a queue instance
         */
        ADKQueue findOrCreateQueue(String queueName, int maxSize, int minThreads);

        /**
         * Deletes the queue and prevents any more items from being added to that queue.
         *
         * @param queueName the name of the queue to delete
         */
        void deleteQueue(String queueName);

        /**
         * Removes a job that has been queued but not yet dequeued so that it won't run at all.
         *
         * @param job       to be removed from the queue
         * @param queueName identifies the queue that the job was placed on
         */
        void removeJobFromQueue(Job job, String queueName);

}
