/*
 * Reads an InputStream to its end on one thread while another thread waits for the complete text.
 * run appends each decoded chunk under the object's monitor. Its finally block then sets finished
 * and calls notifyAll. toString holds the same monitor, and its wait releases it so that run can
 * keep appending.
 */
package com.raldaro.adk.util.io;

import com.raldaro.adk.util.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Drains a stream, typically a child process's output, on a thread of its own so that the
 * process cannot stall on a full pipe. Run it on a new Thread, then call {@link #toString()} for
 * the text read.
 */
public class AsynchronousStreamReader implements Runnable {

	private final InputStream inputStream;
	private final Log log;
	private final StringBuilder text = new StringBuilder();
	/**
	 * Guarded by this object's monitor. It is set once, in run's finally block, and never reset,
	 * so an instance serves a single stream.
	 */
	private boolean finished = false;

	/**
	 * @param inputStream the stream to read; it is closed when the end is reached
	 * @param log where read failures are reported
	 */
	public AsynchronousStreamReader(InputStream inputStream, Log log) {
		this.inputStream = inputStream;
		this.log = log;
	}

	/**
	 * Reads the stream to its end, in the platform's default encoding.
	 */
	@Override
	public void run() {
		char[] buffer = new char[4096];
		try (Reader reader = new InputStreamReader(inputStream)) {
			int count;
			while ((count = reader.read(buffer)) != -1) {
				synchronized (this) {
					text.append(buffer, 0, count);
				}
			}
		} catch (IOException ioException) {
			log.error("Reading stream failed : " + ioException, ioException);
		} finally {
			synchronized (this) {
				finished = true;
				// Runs after a failure too, so a thread waiting in toString is always woken. After
				// an IOException, toString returns whatever was read before the failure.
				notifyAll();
			}
		}
	}

	/**
	 * Waits until the whole stream has been read, then returns its text. When the waiting thread
	 * is interrupted, the text read so far is returned.
	 */
	@Override
	public synchronized String toString() {
		try {
			while (!finished) {
				wait();
			}
		} catch (InterruptedException interruptedException) {
			// wait clears the interrupt flag when it throws, so the flag is set again here for the
			// caller to see.
			Thread.currentThread().interrupt();
		}
		return text.toString();
	}
}
