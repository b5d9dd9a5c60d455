/*
 * Exercises SharedObjectDispenser, built here with three strings that it hands out in turn, the
 * fourth get returning the first again. The threaded tests start many Task runnables. Each task
 * takes an object, locks on it while sleeping, then records END, or FAILED if get returned null.
 * The test waits until no task is still at BEGIN, then fails on any FAILED. The single-threaded
 * tests check that order and check that replaceAll swaps in a pool of the same size.
 */
package test.quest.adk.util;

import com.raldaro.adk.util.Condition;
import com.raldaro.adk.util.SharedObjectDispenser;
import com.raldaro.adk.util.TimeUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.UnitTestUtilities;

public class SharedObjectDispenserTest extends MockBaseClass {

	/**
	 * JUnit builds a new test instance per test method, so every test starts with cat, dog and
	 * bird.
	 */
	private SharedObjectDispenser<String> dispenser = new SharedObjectDispenser<String>(new String[] {"cat", "dog", "bird"});
	
	/**
	 * A task stays at BEGIN until its run finishes, then moves to END or FAILED.
	 */
	public static enum State {BEGIN, END, FAILED};
	
	@Test
	public void testGet() {
		final Thread[] threads = new Thread[30];
		final Task[] tasks = new Task[threads.length];
		
		for (int i = 0; i < threads.length; i++){
			// Sleep times fall between 50 and 149 after truncation, and with 30 threads sharing
			// three objects several tasks queue on each object's lock.
			tasks[i] = new Task((long)(50 + Math.random() * 100));
			threads[i] = new Thread(tasks[i]);
		}
		
		for (int i = 0; i < threads.length; i++){
			threads[i].start();
		}
		
		// Waits, with a limit of 10000, until every task has left BEGIN; tasks sharing an object
		// finish one after another because each holds the lock for its whole sleep.
		UnitTestUtilities.waitForCondition(new Condition() {
			@Override
			public boolean isTrue() {
				for (int i = 0; i < tasks.length; i++){
					if (tasks[i].getState() == State.BEGIN){
						return false;
					}
				}
				return true;
			}
			
		}, 10000);
		
		for (int i = 0; i < tasks.length; i++) {
			if (tasks[i].getState() == State.FAILED){
				fail("Not all threads were dispensed an object");
			}
		}
	}

	
	@Test
	public void testGet2() {
		final Thread[] threads = new Thread[70];
		final Task[] tasks = new Task[threads.length];
		
		for (int i = 0; i < threads.length; i++){
			// Sleeps of 0 to 4 across 70 threads stress frequent concurrent calls to get rather
			// than long lock holds.
			tasks[i] = new Task((long)(Math.random() * 5));
			threads[i] = new Thread(tasks[i]);
		}
		
		for (int i = 0; i < threads.length; i++){
			threads[i].start();
		}
		
		UnitTestUtilities.waitForCondition(new Condition() {
			@Override
			public boolean isTrue() {
				for (int i = 0; i < tasks.length; i++){
					if (tasks[i].getState() == State.BEGIN){
						return false;
					}
				}
				return true;
			}
			
		}, 10000);
		
		for (int i = 0; i < tasks.length; i++) {
			if (tasks[i].getState() == State.FAILED){
				fail("Not all threads were dispensed an object");
			}
		}
	}

	@Test
	public void testGet3() {
		final String first = dispenser.get();
		final String second = dispenser.get();
		final String third = dispenser.get();
		final String fourth = dispenser.get();
		
		assertNotNull("Expected first get to return a string", first);
		assertNotNull("Expected second get to return a string", second);
		assertNotNull("Expected third get to return a string", third);
		assertNotNull("Expected fourth get to return a string", fourth);
		
		// assertNotSame compares references, so these checks need distinct objects, not just
		// distinct text.
		assertNotSame("Expected second get to return different string", first, second);
		assertNotSame("Expected third get to return different string", first, third);
		assertNotSame("Expected third get to return different string", second, third);
		// After three gets the dispenser wraps round to the first object.
		assertSame("Expected fourth get to return same string as first", first, fourth);
	}
	
	/**
	 * A replacement array whose length differs from the current three is expected to raise
	 * AssertionError.
	 */
	@Test (expected=AssertionError.class)
	public void testReplaceAll() {
		dispenser.replaceAll(new String[]{"x"});
	}

	@Test
	public void testReplaceAll2() {
		dispenser.replaceAll(new String[]{"x", "y", "z"});
		final String first = dispenser.get();
		final String second = dispenser.get();
		final String third = dispenser.get();
		
		Set<String> expected = new HashSet<String>();
		expected.add("x");
		expected.add("y");
		expected.add("z"); 
		
		// The set ends up empty only if the three gets returned x, y and z in some order, with no
		// old value and no repeat.
		expected.remove(first);
		expected.remove(second);
		expected.remove(third);
		
		assertEquals("Not all objects were replaced", 0, expected.size());
	}

	
	@Test
	public void testReplaceAllKeepingAnObject() {
		// "cat" is already held, so it must stay and "dog" and "bird" give way to "x" and "y".
		dispenser.replaceAll(new String[]{"cat", "x", "y"});
		Set<String> got = new HashSet<String>();
		got.add(dispenser.get());
		got.add(dispenser.get());
		got.add(dispenser.get());
		assertEquals("Wrong objects after replaceAll", new HashSet<String>(Arrays.asList("cat", "x", "y")), got);
	}

	@Test
	public void testReplaceAll3() {
		final Thread[] threads = new Thread[70];
		final Task[] tasks = new Task[threads.length];
		
		for (int i = 0; i < threads.length; i++){
			tasks[i] = new Task((long)(Math.random() * 5));
			threads[i] = new Thread(tasks[i]);
		}
		
		for (int i = 0; i < threads.length; i++){
			threads[i].start();
		}
		
		// Replaces the objects while the 70 tasks may still hold or request the old ones; the gets
		// that follow must already see only the new three.
		TimeUtils.deepSleep(100);
		dispenser.replaceAll(new String[]{"x", "y", "z"});
		final String first = dispenser.get();
		final String second = dispenser.get();
		final String third = dispenser.get();
		Set<String> expected = new HashSet<String>();
		expected.add("x");
		expected.add("y");
		expected.add("z"); 
		
		expected.remove(first);
		expected.remove(second);
		expected.remove(third);
		
		assertEquals("Not all objects were replaced", 0, expected.size());
	}

	
	/**
	 * An inner class, so each task reads the dispenser of the test instance that created it.
	 */
	public class Task implements Runnable {

		private volatile State state = State.BEGIN;
		private long sleepTime;
		
		public Task(final long pSleepTime) {
			sleepTime = pSleepTime;
		}
		
		public synchronized State getState() {
			return state;
		}
		
		@Override
		public void run() {
			String string = dispenser.get();
			if (string == null){
				state = State.FAILED;
			} else {
				// Locking on the dispensed object makes tasks that got the same object run their
				// sleeps one at a time.
				synchronized(string){
					TimeUtils.deepSleep(sleepTime);
					state = State.END;
				}
			}
		}
	}
	
}
