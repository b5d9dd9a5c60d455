package com.raldaro.adk.runtime.service.concurrency;

import com.raldaro.adk.ADKException;

/**
 * <p>
 * Thrown when a job is rejected because the queue is full.
 * </p>
 */
public class QueueFullException extends ADKException
  {

  /**
   * <p>
   * Constructor for QueueFullException.
   * </p>
   */
  public QueueFullException() {
    super();
  }

  /**
   * <p>
   * Constructor for QueueFullException.
   * </p>
   *
   * @param message a {@link java.lang.String} object.
   */
  public QueueFullException(String message) {
    // NamedQueue.add throws this after cancelling the rejected job with the queue-full reason.
    super( message );
  }
  }
