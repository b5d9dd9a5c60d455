package com.raldaro.adk.runtime.service.concurrency;

/**
 * Receives notification that a JobRunner has been dequeued.
 */
public interface QueueListener
  {
  /**
   * Sent to the implementing entity when a JobRunner has been removed from the
   * queue for processing.
   *
   * @param runner The JobRunner that has been removed from the queue for
   *               processing.
   */
  void jobRunnerDequeued( JobRunner runner );
  }
