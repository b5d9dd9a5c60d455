package com.raldaro.adk.util;

import java.lang.management.LockInfo;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for {@link ThreadInfo} that adds some fields and methods
 *
 */
public class ADKThreadInfo {

	private final Thread.State threadState;
	private final String threadName;
	private final long threadId;
	private final boolean daemon;
	private final boolean alive;
	private final boolean suspended;
	private final boolean inNative;
	private final List<StackTraceElement> stackTrace;
	private final LockInfo lock;
	private final String lockName;
	private final int priority;
	private final boolean threadCpuTimeSupported;
	private final double cpuSeconds;
	private final String group;

	/**
	 * Copies the relevant information out of the given {@link ThreadInfo} and adds the extra values.
	 */
	public ADKThreadInfo(final ThreadInfo threadInfo, final boolean alive, final int priority,
	                     final boolean daemon, final boolean threadCpuTimeSupported, final double cpuSeconds,
	                     final String group, final StackTraceElement[] stackTrace) {
		// The constructor requires a non-null ThreadInfo and stack trace array; the array is
		// copied, so later changes to it do not alter this object.
		this.threadName = threadInfo.getThreadName();
		this.threadId = threadInfo.getThreadId();
		this.lock = threadInfo.getLockInfo();
		this.lockName = threadInfo.getLockName();
		this.inNative = threadInfo.isInNative();
		this.suspended = threadInfo.isSuspended();
		this.threadState = threadInfo.getThreadState();

		this.alive = alive;
		this.priority = priority;
		this.daemon = daemon;
		this.threadCpuTimeSupported = threadCpuTimeSupported;
		this.cpuSeconds = cpuSeconds;
		this.group = group;
		this.stackTrace = new ArrayList<StackTraceElement>();
		for (final StackTraceElement elm : stackTrace) {
			this.stackTrace.add(elm);
		}
	}

	/**
	 * HTML line break; it takes the place of the newlines used by toString(boolean).
	 */
	private static final String BR = "<br>";

	/**
	 * Convert into an HTML fragment coloured by the thread state: a bold header line with the thread details,
	 * followed by the lock waited on and the stack trace inside a blockquote.
	 *
	 * @param includeGroup whether to append the thread group to the header
	 */
	public Object toHTML(final boolean includeGroup) {
		// The header fields are the same, in the same order, as in toString(boolean), so both
		// forms read alike.
		final StringBuilder sb = new StringBuilder(256);
		sb.append("<font color ='" + getColourByState(threadState) + "'>");
		sb.append(bold(this.threadName)).append(" [tid=").append(this.threadId);
		sb.append(", prio=").append(this.priority);
		sb.append(", daemon=").append(this.daemon);
		sb.append(", alive=").append(this.alive);
		sb.append(", suspended=").append(this.suspended);
		sb.append(", native=").append(this.inNative);
		sb.append(", state=").append(this.threadState);
		// CPU time is shown only when it was measured; otherwise the cpuSeconds value is left out
		// entirely.
		if (this.threadCpuTimeSupported) {
			sb.append(", cpu time=").append(this.cpuSeconds).append("s");
		}
		// The group is added only when asked for and when it is non-empty.
		if (includeGroup && !Strings.isNullOrEmpty(this.group)) {
			sb.append(", group=").append(this.group);
		}
		sb.append("]");
		sb.append(BR);
		// The opening and closing Blockquote tags use the same test, so the tags always balance.
		if (this.lockName != null || (stackTrace != null && stackTrace.size() > 0)) {
			sb.append("<Blockquote color='" + getColourByState(threadState) + "'>");
		}
		if (lock != null) {
			// The identity hash is zero-padded to at least 8 hex digits, as in 0x2491b830.
			final String s = String.format(WAITING_ON_FORMAT, (long) lock.getIdentityHashCode(), lock.getClassName());
			sb.append(bold(s)).append(BR);
		}

		for (final StackTraceElement e : this.stackTrace) {
			sb.append("\tat ").append(e).append(BR);
		}
		if (this.lockName != null || (stackTrace != null && stackTrace.size() > 0)) {
			sb.append("</Blockquote>");
		}
		sb.append("</font>");
		return sb.toString();
	}

	/**
	 * Shared by the HTML and text forms, so the lock line is worded the same in both.
	 */
	private static final String WAITING_ON_FORMAT = "- waiting on [0x%08x] (a %s)";

	/**
	 * Convert into text:
	 * <pre>
	 * Reference Handler [tid=2, prio=10, daemon=true, alive=true, suspended=false, native=false, state=TIMED_WAITING]
	 *    - waiting on [0x2491b830] (a java.lang.ref.Reference$Lock)
	 *    at java.lang.Object.wait(Native Method)
	 *    at java.lang.ref.Reference$ReferenceHandler.run(Reference.java:111)
	 * </pre>
	 * @param includeGroup whether to append the thread group to the header line
	 */
	public String toString(boolean includeGroup) {
		final StringBuilder sb = new StringBuilder(256);
		sb.append(this.threadName).append(" [tid=").append(this.threadId);
		sb.append(", prio=").append(this.priority);
		sb.append(", daemon=").append(this.daemon);
		sb.append(", alive=").append(this.alive);
		sb.append(", suspended=").append(this.suspended);
		sb.append(", native=").append(this.inNative);
		sb.append(", state=").append(this.threadState);
		if (this.threadCpuTimeSupported) {
			sb.append(", cpu time=").append(this.cpuSeconds).append("s");
		}
		if (includeGroup && !Strings.isNullOrEmpty(this.group)) {
			sb.append(", group=").append(this.group);
		}
		// The lock line and each stack frame are indented with a tab under this header.
		sb.append("]\n");

		if (lock != null) {
			final String s = String.format(WAITING_ON_FORMAT, (long) lock.getIdentityHashCode(), lock.getClassName());
			sb.append("\t").append(s).append("\n");
		}

		for (final StackTraceElement e : this.stackTrace) {
			sb.append("\tat ").append(e).append("\n");
		}

		return sb.toString();
	}

	private static String bold(String in) {
		return "<b>" + in + "</b>";
	}

	/**
	 * A null state would throw here; any state not listed falls through to black.
	 */
	private static String getColourByState(Thread.State state) {
		switch (state) {
		case NEW:
			return "green";
		case RUNNABLE:
			return "blue";

		case BLOCKED:
			return "red";

		case WAITING:
		case TIMED_WAITING:
			return "gray";

		case TERMINATED:
			return "black";

		default:
			return "black";
		}
	}

	/**
	 * Convert the threads into an HTML page, one fragment per thread as produced by {@link #toHTML(boolean)}.
	 *
	 * @param threads
	 * @param includeGroup  whether to include the thread group of each thread
	 * @return HTML page
	 */
	public static String toHTML(List<ADKThreadInfo> threads, boolean includeGroup) {
		// One buffer for the whole page; each thread fragment is followed by an extra line break.
		final StringBuilder sb = new StringBuilder(64*1024);
		sb.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
		sb.append("<head></head>");
		sb.append("<body>");

		for (final ADKThreadInfo threadInfo : threads) {
			sb.append(threadInfo.toHTML(includeGroup)).append(BR);
		}
		sb.append("</body>");
		sb.append("</html>");
		return sb.toString();
	}

	/**
	 * A blank line separates the threads.
	 */
	public static String toText(List<ADKThreadInfo> threads, boolean includeGroup) {
		final StringBuilder sb = new StringBuilder(64*1024);

		for (final ADKThreadInfo threadInfo : threads) {
			sb.append(threadInfo.toString(includeGroup)).append("\n");
		}

		return sb.toString();
	}
}
