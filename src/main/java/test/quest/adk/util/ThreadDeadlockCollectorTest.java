/*
 * Checks that ThreadDeadlockCollector detects deadlocks on both object monitors and ReentrantLock
 * locks. worker starts one thread in f and one in g. The two methods take the same two locks in
 * opposite order and meet at a two-party CyclicBarrier, so each thread holds its first lock before
 * reaching for the other's, and both then block forever. The collector must report the two new
 * threads on top of any threads already deadlocked.
 */
package test.quest.adk.util;

import com.raldaro.adk.util.ThreadDeadlockCollector;
import com.raldaro.adk.util.TimeUtils;

import java.lang.management.ManagementFactory;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class ThreadDeadlockCollectorTest extends MockBaseClass
{
    /**
     * Implementations must make f and g, run on two threads at once, deadlock against each other.
     */
    public interface DeadlockingCode
    {
        void f() throws Exception;
        void g() throws Exception;
    }

    public class DeadlockingCodeSynchronized implements DeadlockingCode
    {
        private final Object lock = new Object();
        private CyclicBarrier barrier = new CyclicBarrier(2);

        @Override
        public synchronized void f() throws Exception
        {
            barrier.await(); // wait until both threads hold their first lock
            // This thread already owns the monitor of this object through the synchronized f, and
            // now waits for lock, which the thread in g owns.
            synchronized(lock)
            {
                TimeUtils.deepSleep(5);
            }
        }

        @Override
        public void g() throws Exception
        {
            synchronized(lock)
            {
                barrier.await(); // wait until both threads hold their first lock
                // f is synchronized, so this call needs the monitor held by the other thread while
                // this thread keeps lock.
                f();
            }
        }
    }

    public class DeadlockingCodeNewLocksBasic implements DeadlockingCode
    {
        private final Lock lock1 = new ReentrantLock();
        private final Lock lock2 = new ReentrantLock();
        private CyclicBarrier barrier = new CyclicBarrier(2);

        @Override
        public void f() throws Exception
        {
            // f takes lock1 then lock2, while g takes lock2 and then lock1 through f, so each
            // thread ends up waiting on the other.
            lock1.lock();
            barrier.await(); // wait until both threads hold their first lock
            try
            {
                lock2.lock();
                try
                {
                    TimeUtils.deepSleep(5);
                }
                finally
                {
                    lock2.unlock();
                }
            }
            finally
            {
                lock1.unlock();
            }
        }

        @Override
        public void g() throws Exception
        {
            lock2.lock();
            barrier.await(); // wait until both threads hold their first lock
            try
            {
                f();
            }
            finally
            {
                lock2.unlock();
            }
        }
    }

    @Test
    public void testOwnedDeadlock()
    {
        worker(new DeadlockingCodeNewLocksBasic(), "Failed to detect owned deadlock (OK for Java 5)");
    }

    @Test
    public void testSynchronizedDeadlock()
    {
        worker(new DeadlockingCodeSynchronized(), "Failed to detect synchronized deadlock");
    }

    protected void worker(final DeadlockingCode dc, String errorMsg)
    {
        // findDeadlockedThreads returns null when no threads are deadlocked. Threads deadlocked by
        // an earlier test never end and stay counted, so the baseline is taken before starting new
        // ones.
        long[] deadlockedThreads = ManagementFactory.getThreadMXBean().findDeadlockedThreads();
        if (deadlockedThreads == null)
        {
            deadlockedThreads = new long[0];
        }
        int preexistingDeadlocks = deadlockedThreads.length;

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    dc.f();
                }
                catch(Exception e)
                {
                    MockBaseClass.fail(e.toString());
                }
            }
        }).start();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    dc.g();
                }
                catch(Exception e)
                {
                    MockBaseClass.fail(e.toString());
                }
            }
        }).start();

        ThreadDeadlockCollector tdd = new ThreadDeadlockCollector();

        try
        {
            // Gives both threads time to pass the barrier and block on their second lock before
            // the check.
            Thread.sleep(5 * 1000);
        }
        catch(InterruptedException ie)
        {
            fail(ie.toString());
        }

        tdd.checkLockState();

        // Each test adds two deadlocked threads, so after one earlier test the expected count is 2
        // + 2 = 4.
        assertEquals(errorMsg, 2 + preexistingDeadlocks, tdd.getNumDeadlocks());
    }
}
