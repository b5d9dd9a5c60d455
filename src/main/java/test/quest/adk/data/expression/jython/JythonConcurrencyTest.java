/*
 * Starts ten threads that wait at a shared barrier and then build PyProperties objects at the same
 * time, and checks that all of them end within one minute. A second test builds many instances of
 * a subclass whose name comes from a lazily cached static value. The Jython runtime is initialised
 * once before any test runs. Each factory thread adds its count to the static propsCount after its
 * loop ends, and testPyProperties resets that counter before it starts any thread.
 */
package test.quest.adk.data.expression.jython;

import com.raldaro.adk.data.expression.jython.PyProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;
import org.python.core.PySystemState;

import test.quest.adk.MockBaseClass;

/**
 * Test concurrency issues
 */
public class JythonConcurrencyTest extends MockBaseClass {
    /**
     * Sets both the barrier's party count and the number of threads, so no thread gets past await
     * until all ten have reached it.
     */
    private static int THREAD_COUNT = 10;

    /**
     * A Runnable implementation that generates <code>count</code> of PyProperties objects.
     */
    private static class PyPropertiesFactory implements Runnable {

        private Collection<PyProperties> propsCollection;
        private int count;
        private CyclicBarrier barrier;


        /**
         * Presizes the list to count; a count of zero still runs and adds zero to the shared
         * total.
         */
        public PyPropertiesFactory(int count, CyclicBarrier barrier) {
            this.count = count;
            this.barrier = barrier;
            propsCollection = new ArrayList<PyProperties>(count);
        }

        /**
         * Wait on barrier, then generate count PyProperties
         */
        public void run() {
            try {
                // Blocks until all THREAD_COUNT threads arrive, so the PyProperties constructions
                // overlap instead of running one after another.
                barrier.await();
                for (int i = 0; i < count; i++) {
                    propsCollection.add(new PyProperties(new HashMap<String, String>()));
                }
                propsCount.addAndGet(count);
            }
            catch (Exception e) {
                // An interrupted or broken barrier only prints a trace, and the thread then ends
                // without adding its count to propsCount.
                e.printStackTrace();
            }
        }
    }

    static AtomicLong propsCount = new AtomicLong();

    @BeforeClass
    public static void setupClass() {
        // Initialises Jython's system state once for the class, before any PyProperties is built.
        PySystemState.initialize();
    }

    @Test
    public void testPyProperties() {
        CyclicBarrier barrier = new CyclicBarrier(THREAD_COUNT);
        List<Thread> threads = new ArrayList<Thread>(THREAD_COUNT);
        propsCount.set(0); // reset

        // The higher the i index below, the more PyProperties the thread creates
        for (int i = 0; i < THREAD_COUNT; i++) {
            // Thread i creates 10000 * i objects, so counts run from 0 for the first thread to
            // 90000 for the last, 450000 in all.
            Thread t = new Thread(new PyPropertiesFactory(10000 * i, barrier));
            threads.add(t);
            t.start();
        }
        //-- wait for all threads to finish. Will timeout in 60 secs
        try {
            // One deadline covers all joins: each join waits only for the time left, and once the
            // deadline has passed the loop stops joining, leaving the alive check below to report
            // any thread still running.
            long finishTime = System.currentTimeMillis() + 60000;
            for (Thread t : threads){
                long now = System.currentTimeMillis();
                if (now >= finishTime) {
                    break;
                }
                long waitTime = finishTime - now;
                t.join(waitTime);
            }
        } catch (InterruptedException ie) {
            fail(ie.toString());
        }

        for (Thread t : threads){
            if (t.isAlive()) {
                fail("Found alive thread: " + t);
            }
        }
    }

    @Test
    public void testPolymorphism() {
        int count = 1000;
        Set<B> listB = new HashSet<B>();
        // Every B shares one cached name, so all the objects added are equal to each other and the
        // set keeps a single element.
        for (int i=0; i< count; i++) {
            listB.add(new B());
        }
    }

    public static abstract class A {
        public transient String name = null;
        private static AtomicInteger expensiveA = new AtomicInteger();
        private static AtomicInteger expensiveB = new AtomicInteger();

        /**
         * getName runs inside the constructor, so a subclass override executes before that
         * subclass's instance fields are set, and B reads only a static field. When the override
         * returns null, the synchronized A generator supplies a fresh Date string instead.
         */
        public A() {
            String n = getName();
            if (n == null) {
                n = expensiveGenerateNameA();
            }
            name = n;
        }

        protected String getName() {return null;}
        public static final synchronized String expensiveGenerateNameA() {
            expensiveA.incrementAndGet();
            return generateName();
        }
        public static final synchronized String expensiveGenerateNameB() {
            expensiveB.incrementAndGet();
            return generateName();
        }

        private static String generateName() {
            return new Date().toString();
        }

        public static int getExpensiveA() {
            return expensiveA.get();
        }

        public static int getExpensiveB() {
            return expensiveB.get();
        }

        public String toString() {
            return getClass().getSimpleName() + "[" + name + "]";
        }

        /**
         * Equality and hashCode both use toString, which is the simple class name plus name, so
         * two objects of the same class with the same name are equal.
         */
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof A))
                return false;
            A other = (A)o;
            return this.toString().equals(other.toString());
        }

        public int hashCode() {
            return toString().hashCode();
        }
    }

    public static class B extends A {
        public final static AtomicReference<String> myName = new AtomicReference<String>();

        protected String getName() {
            if (myName.get() == null) {
                // compareAndSet keeps only the first stored name. If two threads both see null,
                // both call the B generator and bump its counter, but the losing value is
                // discarded and both return the winner's.
                myName.compareAndSet(null, expensiveGenerateNameB());
            }
            return myName.get();
        }
    }
}
