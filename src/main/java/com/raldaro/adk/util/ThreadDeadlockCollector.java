/*
 * Samples thread health from the platform ThreadMXBean. checkLockState takes three counts and
 * stores them, and the getters return what the last call stored, or 0 before any call. The counts
 * come from separate calls, so they are not one consistent snapshot. causeDeadlock sets up a known
 * deadlock so the check can be tried.
 */
package com.raldaro.adk.util;

import com.raldaro.adk.util.log.Log;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Counts the JVM's threads, its blocked threads and the threads caught in deadlocks (on monitors
 * or ownable synchronizers), as of the last {@link #checkLockState()}.
 */
public class ThreadDeadlockCollector
{
    private static final Log log = new Log(ThreadDeadlockCollector.class);

    private final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

    private int numDeadlocks;
    private int numBlockedThreads;
    private int numThreads;

    /**
     * Takes the counts.
     */
    public void checkLockState()
    {
        // findDeadlockedThreads returns null when no thread is deadlocked; the count is of
        // threads, so two threads waiting on each other give 2.
        long[] deadlocked = threadMXBean.findDeadlockedThreads();
        numDeadlocks = (deadlocked == null) ? 0 : deadlocked.length;

        int blocked = 0;
        // getThreadInfo gives null for a thread that ended after its id was listed, so those
        // entries are skipped.
        for (ThreadInfo info : threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds()))
        {
            if (info != null && info.getThreadState() == Thread.State.BLOCKED)
            {
                blocked++;
            }
        }
        numBlockedThreads = blocked;
        numThreads = threadMXBean.getThreadCount();
    }

    /**
     * @return the number of deadlocked threads
     */
    public int getNumDeadlocks()
    {
        return numDeadlocks;
    }

    public int getNumBlockedThreads()
    {
        return numBlockedThreads;
    }

    public int getNumThreads()
    {
        return numThreads;
    }

    /**
     * Starts two daemon threads that deadlock on each other's monitor, for testing the check. They
     * never end.
     */
    public static void causeDeadlock()
    {
        final Object lock1 = new Object();
        final Object lock2 = new Object();
        // The two lockers take the same locks in opposite order, which makes each wait for the
        // other.
        startLocker("Deadlock-1", lock1, lock2);
        startLocker("Deadlock-2", lock2, lock1);
    }

    private static void startLocker(String name, final Object first, final Object second)
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (first)
                {
                    TimeUtils.deepSleep(1000);
                    synchronized (second)
                    {
                        log.error("Deadlock was not caused");
                    }
                }
            }
        }, name);
        // Daemon threads, so the stuck pair does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }
}
