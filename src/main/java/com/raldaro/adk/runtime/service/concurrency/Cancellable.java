package com.raldaro.adk.runtime.service.concurrency;

/**
 * Implemented by anything that can be stopped. isCancelled reports whether cancel took effect.
 */
public interface Cancellable
{
	/**
	 * Cancels the job.
	 */
	void cancel();

	/**
	 * @return true if the job is canceled.
	 */
	boolean isCancelled();
}
