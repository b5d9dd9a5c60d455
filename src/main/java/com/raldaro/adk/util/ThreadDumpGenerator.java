/*
 * Builds one ADKThreadInfo per thread returned by Thread.getAllStackTraces, joining each thread's
 * Thread object and stack with the ThreadMXBean's ThreadInfo and optional CPU time.
 * getThreadDumpText renders that list through ADKThreadInfo.toText.
 */
package com.raldaro.adk.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Takes a dump of all live threads of this JVM.
 */
public final class ThreadDumpGenerator
{
    private ThreadDumpGenerator()
    {
    }

    /**
     * @return one entry per live thread, with its lock, stack, CPU time (when measured) and group
     */
    public static List<ADKThreadInfo> getThreadDump()
    {
        final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        // CPU time is read only when the JVM both supports and has enabled it; otherwise 0.0 is
        // passed along with false.
        final boolean cpuTimeSupported = threadMXBean.isThreadCpuTimeSupported() && threadMXBean.isThreadCpuTimeEnabled();
        final List<ADKThreadInfo> threads = new ArrayList<ADKThreadInfo>();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet())
        {
            final Thread thread = entry.getKey();
            // getThreadInfo(long) carries no stack trace, so the stack is taken from the
            // getAllStackTraces map instead.
            final ThreadInfo info = threadMXBean.getThreadInfo(thread.getId());
            if (info == null)
            {
                continue; // ended meanwhile
            }
            // getThreadCpuTime is in nanoseconds, and dividing by 1e9 gives seconds, so 2500000000
            // becomes 2.5.
            final double cpuSeconds = cpuTimeSupported ? threadMXBean.getThreadCpuTime(thread.getId()) / 1e9 : 0.0;
            // A thread that has ended has no group, hence the null check.
            final ThreadGroup group = thread.getThreadGroup();
            threads.add(new ADKThreadInfo(info, thread.isAlive(), thread.getPriority(), thread.isDaemon(), cpuTimeSupported,
                cpuSeconds, (group == null) ? null : group.getName(), entry.getValue()));
        }
        return threads;
    }

    /**
     * @return the text form of {@link #getThreadDump()}
     */
    public static String getThreadDumpText(boolean includeGroup)
    {
        return ADKThreadInfo.toText(getThreadDump(), includeGroup);
    }
}
