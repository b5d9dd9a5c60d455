package com.raldaro.adk.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A class used for measuring execution time in milliseconds.
 * 
 * Test with java com.raldaro.adk.util.MillisecondTimer
 */
public class MillisecondTimer {
	/**
	 * Columns are name, run count, total ms, percent of the timer's lifetime spent running, then
	 * minimum, average and maximum ms. HEADER_STRING uses the same widths with %s so the headings
	 * line up.
	 */
	private static final String FORMAT_STRING = "%20s : %7d %11.3f %3d %9.3f %9.3f %9.3f\n";
	private static final String HEADER_STRING = "%20s : %7s %11s %3s %9s %9s %9s\n";

	/**
	 * print a heading that lines up with the format of print() and
	 * toString()
	 */
	public static final void printHeader() {
		System.out.printf(HEADER_STRING, "Timer Name", "Count", "Total", "%",
				"Minimum", "Average", "Maximum");
		System.out.printf(HEADER_STRING, "--------------------", "------",
				"---------", "---", "---------", "---------", "---------");
	}

	/**
	 * the name given the class instance that identifies the data
	 * collected for this object in the print() and toString()
	 */
	private String name;

	/** count of how many times the object has been run */
	private volatile int executions = 0;

	/** accumulation of total runtime of the object in milliseconds */
	private volatile double totalTime = 0.0;
	
	/**
	 * the shortest time spent executing in a single run
	 */
	private volatile double minimumTime = Double.POSITIVE_INFINITY;

	/**
	 * the longest time spent executing in a single run
	 */
	private volatile double maximumTime = Double.NEGATIVE_INFINITY;

	/**
	 * the time when the timer was constructed in nanos
	 */
	private volatile long startTimer;

	/**
	 * the current start execution time in nanos
	 */
	private volatile long startExecutingNS = -1;

	/**
	 * the time to use for the next split
	 */
	private volatile long splitNS = -1;

	/**
	 * Creates a new MillisecondTimer
	 *
	 * @param name identifies the timer in the toString()
	 */
	public MillisecondTimer(String name) {
		this.name = name;
		startTimer = System.nanoTime();
	}

	/**
	 * Start the timer
	 */
	public void start() {
		// A running timer holds a start time above zero; stop() sets it back to -1, so calling
		// start() twice without stop() throws.
		if (startExecutingNS > 0) {
			throw new UnsupportedOperationException("timer was already started: " + name);
		}
		startExecutingNS = System.nanoTime();
	}

	/**
	 * Stop the timer and add the time to this object
	 */
	public double stop() {
		if (startExecutingNS < 0) {
			throw new UnsupportedOperationException("timer was not started: " + name);
		}
		// The long division by 1000 drops sub-microsecond digits before converting to ms. For
		// example, 1,234,567 ns becomes 1234 us, then 1.234 ms.
		double elapsedMS = (System.nanoTime() - startExecutingNS) / 1000 / 1000.0d;
		// Clearing the start lets start() be called again and makes a second stop() throw.
		startExecutingNS = -1;
		executions++;
		totalTime += elapsedMS;
		// The minimum starts at +infinity and the maximum at -infinity, so the first run sets
		// both.
		if (elapsedMS < minimumTime) {
			minimumTime = elapsedMS;
		}
		if (elapsedMS > maximumTime) {
			maximumTime = elapsedMS;
		}
		return elapsedMS;
	}

	/**
	 * Split the timer: return the time since the last split or the start
	 */
	public double split() {
		// The first split is measured from start(); later splits are measured from the previous
		// split. stop() and start() leave splitNS as it is.
		double previous = splitNS;
		if (splitNS < 0) {
			previous = startExecutingNS;
		}
		long now = System.nanoTime();
		double thisSplitNS = (now-previous)/1000 / 1000.0d;
		splitNS = now;
		return thisSplitNS;
	}

	/**
	 * How many times the object has been run.
	 */
	public int getExecutions() {
		return executions;
	}

	/**
	 * Get the highest run time for a single execution
	 */
	public double getMaximumTime() {
		return maximumTime;
	}

	/**
	 * Get the lowest run time for a single execution
	 */
	public double getMinimumTime() {
		return minimumTime;
	}

	/**
	 * Get the accumulated run time of the object
	 */
	public double getTotalTime() {
		return totalTime;
	}

	/**
	 * Print this timer all by itself.  The column header is not
	 * printed.
	 */
	public void print() {
		// With no runs, zeros are printed in place of the infinite minimum and maximum and the NaN
		// average.
		if (executions == 0) {
			System.out.printf(FORMAT_STRING, name, 0,  0.0, 0,  0.0, 0.0, 0.0);
		} else {
			// Lifetime is truncated to whole ms. For example, a total of 500 ms over a 2000 ms
			// lifetime prints 25.
			double timerDurationMS = (System.nanoTime() - startTimer) / TimeUtils.MILLISECOND_NS;
			int pctTotal = (int) ((totalTime/timerDurationMS) * 100);
			System.out.printf(FORMAT_STRING, name, executions, totalTime, pctTotal, minimumTime, (totalTime / executions), maximumTime);
		}
	}

	/**
	 * A simple description of the object.  Typically formatted to be
	 * aligned by print().
	 */
	public String toString() {
		// This builds the same line print() writes. The flush must come before reading the buffer.
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		if (executions == 0) {
			printWriter.printf(FORMAT_STRING, name, 0,  0.0, 0,  0.0, 0.0, 0.0);
		} else {
			double timerDurationMS = (System.nanoTime() - startTimer) / TimeUtils.MILLISECOND_NS;
			int pctTotal = (int) ((totalTime/timerDurationMS) * 100);
			printWriter.printf(FORMAT_STRING, name, executions, totalTime, pctTotal, minimumTime, (totalTime / executions), maximumTime);
		}
		printWriter.flush();
		return stringWriter.toString();
	}

	/**
	 * Demo: the outer timer covers ten runs of about 50 ms each, and "Not Used" prints the zero
	 * row.
	 */
	public static void main(String[] args) {
		MillisecondTimer t1 = new MillisecondTimer("Outside the loop");
		MillisecondTimer t2 = new MillisecondTimer("Inside the loop");
		MillisecondTimer t3 = new MillisecondTimer("Not Used");
		t1.start();
		for (int n = 0; n< 10; n++) {
			t2.start();
			try { Thread.sleep(50); } catch (InterruptedException ignore) { }
			t2.stop();
		}
		t1.stop();
		printHeader();
		t1.print();
		t2.print();
		t3.print();
	}
	
}
