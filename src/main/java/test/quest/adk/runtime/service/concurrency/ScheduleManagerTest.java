/*
 * Tests ScheduleFactory schedule types and the ScheduleService. The type test checks start time,
 * end time, interval and resubmission directly on schedules. The service tests schedule
 * RunnableTest jobs on the service from the shared UnitTestEnvironment, then poll either the
 * schedule count or the shared timesRun counter, which every RunnableTest run increments. The
 * queue-overflow test builds ScheduleServiceImpl over mocks, captures its manager job and runs one
 * scheduling pass by hand to show that a full thread queue leaves the schedule active.
 */
package test.quest.adk.runtime.service.concurrency;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.MaintenanceScheduleComponent;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.runtime.service.concurrency.IntervalSchedule;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.QueueFullException;
import com.raldaro.adk.runtime.service.concurrency.Schedule;
import com.raldaro.adk.runtime.service.concurrency.ScheduleFactory;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.runtime.service.concurrency.ScheduleServiceImpl;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.util.Condition;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;
import test.quest.fixtures.UnitTestEnvironment;
import test.quest.fixtures.UnitTestUtilities;

public class ScheduleManagerTest extends MockBaseClass
{
	/**
	 * Shared by all tests in the class and stopped once in stopEnvironment; each test takes its
	 * service from it in setUp.
	 */
	private static UnitTestEnvironment env = new UnitTestEnvironment();

	private ScheduleService scheduleService;

	/**
	 * Counter that RunnableTest.runJob increments; the timing tests reset it to 0 before
	 * scheduling and poll it from the test thread.
	 */
	protected int timesRun = 0;

	@Before
	public void setUp()
	{
		scheduleService = env.getScheduleService();
	}

	@After
	public void tearDown()
	{
		// Stopping after each test keeps jobs scheduled by one test from firing during the next.
		scheduleService.stop();
	}

	@AfterClass
	public static void stopEnvironment()
	{
		if (env != null)
		{
			env.stop();
		}
	}

	@Test
	public void testScheduleTypes()
	{
		long tTime = System.currentTimeMillis();

		// The start is about a million ms ahead so nothing is near due, and the end is 1 ms after
		// the start, so any interval pushes the next run past the end: for an hourly schedule
		// start + 3600000 > start + 1, which is why the bounded schedules below stop resubmitting
		// after one scheduleFired.
		long tStartTime = tTime + 1000007L;
		long tEndTime   = tTime + 1000008L;

		Schedule tTest = ScheduleFactory.createHourlySchedule(tStartTime);

		assertEquals(tStartTime , tTest.getNextRunTime());
		assertEquals(Long.MAX_VALUE , tTest.getEndTime());
		// 3600000 ms is one hour; an unbounded schedule reports Long.MAX_VALUE as its end.
		assertEquals(3600000L , ((IntervalSchedule) tTest).getInterval());
		assertEquals(true , tTest.shouldResubmit());

		tTest = ScheduleFactory.createHourlySchedule(tStartTime , tEndTime);

		assertEquals(tStartTime , tTest.getNextRunTime());
		assertEquals(tEndTime , tTest.getEndTime());
		assertEquals(3600000L , ((IntervalSchedule) tTest).getInterval());
		assertEquals(true , tTest.shouldResubmit());
		tTest.scheduleFired();
		assertEquals(false , tTest.shouldResubmit());

		tTest = ScheduleFactory.createDailySchedule(tStartTime);

		assertEquals(tStartTime , tTest.getNextRunTime());
		assertEquals(Long.MAX_VALUE , tTest.getEndTime());
		// 86400000 ms is 24 hours.
		assertEquals(86400000L , ((IntervalSchedule) tTest).getInterval());
		assertEquals(true , tTest.shouldResubmit());

		tTest = ScheduleFactory.createTwiceDailySchedule(tStartTime);

		assertEquals(tStartTime , tTest.getNextRunTime());
		assertEquals(Long.MAX_VALUE , tTest.getEndTime());
		// 43200000 ms is 12 hours.
		assertEquals(43200000L , ((IntervalSchedule) tTest).getInterval());
		assertEquals(true , tTest.shouldResubmit());

		tTest = ScheduleFactory.createTwiceDailySchedule(tStartTime , tEndTime);

		assertEquals(tStartTime , tTest.getNextRunTime());
		assertEquals(tEndTime , tTest.getEndTime());
		assertEquals(43200000L , ((IntervalSchedule) tTest).getInterval());
		assertEquals(true , tTest.shouldResubmit());
		tTest.scheduleFired();
		assertEquals(false , tTest.shouldResubmit());

		tTest = ScheduleFactory.createOnceOnlySchedule(tStartTime);

		assertEquals(tStartTime , tTest.getNextRunTime());
		assertEquals(Long.MAX_VALUE , tTest.getEndTime());
		// A once-only schedule reports Long.MAX_VALUE as its interval and stops resubmitting after
		// firing once, with no end time needed.
		assertEquals(Long.MAX_VALUE , ((IntervalSchedule) tTest).getInterval());
		assertEquals(true , tTest.shouldResubmit());
		tTest.scheduleFired();
		assertEquals(false , tTest.shouldResubmit());

		// Arguments are start, a 976 ms interval, a name and the end; the 1 ms window again allows
		// a single firing.
		tTest = ScheduleFactory.createIntervalSchedule(tStartTime, 976L, "MyName", tEndTime);
		assertEquals(tStartTime, tTest.getNextRunTime());
		assertEquals(tEndTime, tTest.getEndTime());
		assertEquals(976L, ((IntervalSchedule)tTest).getInterval());
		assertEquals(true, tTest.shouldResubmit());
		tTest.scheduleFired();
		assertEquals(false , tTest.shouldResubmit());
	}

	@Test
	public void testAddRemoveSchedule() throws Exception
	{
		Job[] runnables = new Job[5];

		// The service is never started in this test, so the count only reflects schedule and
		// removeJob calls.
		Schedule tSchedule = ScheduleFactory.createOnceOnlySchedule(System.currentTimeMillis() + 5000);

		Job runnable = new RunnableTest();
		scheduleService.schedule(tSchedule , runnable);

		assertEquals(1 , scheduleService.getScheduleCount());

		scheduleService.removeJob(runnable);
		assertEquals(0 , scheduleService.getScheduleCount());

		for (int i = 0; i < runnables.length; i++)
		{
			tSchedule = ScheduleFactory.createOnceOnlySchedule(System.currentTimeMillis() + 10000);

			runnables[i] = new RunnableTest();

			scheduleService.schedule(tSchedule , runnables[i]);
		}

		// Waits up to 5000 ms for all five schedules to be counted before asserting.
		UnitTestUtilities.waitForCondition(new Condition() {
			@Override
			public boolean isTrue() {
				return runnables.length == scheduleService.getScheduleCount();
			}
		}, 5000);

		assertEquals(runnables.length , scheduleService.getScheduleCount());

		// Removing in reverse leaves i schedules after each removal, for example 4 after removing
		// runnables[4].
		for (int i= runnables.length-1; i >= 0; i--)
		{
			scheduleService.removeJob(runnables[i]);
			assertEquals(i , scheduleService.getScheduleCount());
		}
	}

	@Test
	public void testScheduleAtSpecificTimes() throws Exception
	{
		Schedule[] tSchedules = new Schedule[5];
		RunnableTest[] tTests = new RunnableTest[5];
		timesRun = 0;
		// Runs are due 200, 500, 800, 1100 and 1400 ms from now; each sleeps 100 ms, so all five
		// should finish well inside the 5000 ms wait.
		long tStart = System.currentTimeMillis() + 200;

		for (int i = 0; i < 5; i++)
		{
			tTests[i] = new RunnableTest();
			tSchedules[i] = ScheduleFactory.createOnceOnlySchedule(tStart + (i * 300));

			scheduleService.schedule(tSchedules[i], tTests[i]);
		}

		// All five are counted before start(), since scheduling does not depend on the service
		// running.
		assertEquals(5 , scheduleService.getScheduleCount());

		scheduleService.start();

		UnitTestUtilities.waitForCondition(new Condition() {
			@Override
			public boolean isTrue() {
				return timesRun == 5;
			}
		}, 5000);

		assertEquals(5 , timesRun);

		for (int i = 0; i < 5; i++)
		{
			// Once-only schedules that have fired still count until removed, as the zero count
			// below requires.
			scheduleService.removeJob(tTests[i]);
		}

		assertEquals(0 , scheduleService.getScheduleCount());

		for (int i = 0; i < 5; i++)
		{
			assertEquals(true , tTests[i].hasRun());
		}
	}

	@Test
	public void testRepeatingSchedule() throws Exception
	{
		timesRun = 0;
		final int count = 10;

		// The assertions expect exactly count runs, 250 ms apart, starting now, after which the
		// schedule no longer resubmits; ten runs take about 2.5 s.
		Schedule tSchedule = ScheduleFactory.createIntervalSchedule(count , 250 , System.currentTimeMillis());
		Job runnable = new RunnableTest();
		scheduleService.schedule(tSchedule , runnable);

		scheduleService.start();

		UnitTestUtilities.waitForCondition(new Condition() {
			@Override
			public boolean isTrue() {
				return count == timesRun;
			}
		}, 5000);

		// The schedule's toString is the failure message, so a failed assertion shows its state.
		assertEquals(tSchedule.toString(), count, timesRun);
		assertFalse(tSchedule.toString(), tSchedule.shouldResubmit());

		scheduleService.removeJob(runnable);
	}

	@Test
	public void testQueueOverflow() throws ADKException {
		// ScheduleServiceImpl is built over a mocked configuration store and thread service, so
		// the expectations below list each call the constructor and start() make.
		ConfigurationStore configurationStore = mock(ConfigurationStore.class);
		ThreadService threadService = mock(ThreadService.class);
		final DefinitionProvider rootDefinition = mock(DefinitionProvider.class);
		final PersistentDefinition schServDef = mock(PersistentDefinition.class);
		final AtomicReference<Job> jobRef = new AtomicReference<Job>();

		checking(new EnhancedExpectations() {{
			oneOf(configurationStore).getRootDefinition(); ret(rootDefinition);
			// The service's definition is looked up under /AGENT/SERVICE=scheduleservice; empty
			// properties and maintenance components are returned and the other two component
			// lookups get null.
			oneOf(rootDefinition).findDefinitionInHierarchy(new DefinitionPath("/AGENT/SERVICE=scheduleservice")); ret(schServDef);
			oneOf(schServDef).getDisplayName(); ret("Schedule Service");
			oneOf(rootDefinition).findDefinitionComponent(new DefinitionPath("/AGENT/SERVICE=scheduleservice"), ComponentType.PROPERTIES); ret(new PropertiesComponent());
			oneOf(rootDefinition).findDefinitionComponent(new DefinitionPath("/AGENT/SERVICE=scheduleservice"), ComponentType.MAINTENANCE_SCHEDULE); ret(new MaintenanceScheduleComponent());
			oneOf(rootDefinition).findDefinitionComponent(new DefinitionPath("/AGENT/SERVICE=scheduleservice"), ComponentType.LUCY); retNull();
			oneOf(rootDefinition).findDefinitionComponent(new DefinitionPath("/AGENT/SERVICE=scheduleservice"), ComponentType.AUTO_UPDATE); retNull();
			oneOf(configurationStore).getStartupActions(with(any(Class.class))); ret(Collections.EMPTY_LIST);
			// Instead of starting a thread, the mock captures the manager job in jobRef so the
			// test can drive it directly.
			oneOf(threadService).runInNewThread(with(capture(any(Job.class), jobRef)));
			// Every queue attempt fails with QueueFullException, simulating a full thread pool.
			oneOf(threadService).queue(with(any(Job.class)), with(any(String.class))); will(throwException(new QueueFullException()));
		}});

		ScheduleServiceImpl scheduleService = new ScheduleServiceImpl(configurationStore, threadService);

		// Due immediately with a 1 ms interval, so the manual pass below finds it ready to queue.
		Schedule schedule = ScheduleFactory.createIntervalSchedule(3, 1, System.currentTimeMillis());
		scheduleService.schedule(schedule, new RunnableTest());
		List<Schedule> activeSchedules = scheduleService.getActiveSchedules();
		assertNotNull("Expected some schedules", activeSchedules);
		assertEquals("Wrong number of schedules;", 1, activeSchedules.size());

		// start() hands the manager job to the mocked runInNewThread, which only records it.
		scheduleService.start();

		assertNotNull("Expected a job to be queued", jobRef.get());

		ScheduleServiceImpl.ScheduleManagerJob scheduleManagerJob = (ScheduleServiceImpl.ScheduleManagerJob) jobRef.get();
		ScheduleServiceImpl.ScheduleManagerJob.ScheduleManagerJobTestAccessor scheduleManagerJobTestAccessor = scheduleManagerJob.getScheduleManagerJobTestAccessor();

		// Runs one scheduling pass on the test thread; queuing the due job hits the
		// QueueFullException.
		scheduleManagerJobTestAccessor.checkSchedules();

		activeSchedules = scheduleService.getActiveSchedules();
		assertNotNull("Expected some schedules", activeSchedules);
		// The schedule is still active after the failed queue attempt rather than being dropped.
		assertEquals("Wrong number of schedules;", 1, activeSchedules.size());
	}

	/**
	 * Interruptions and other exceptions during the sleep are swallowed, so a job simply resumes
	 * early.
	 */
	protected void sleep(long tSleep)
	{
		try
		{
			Thread.sleep(tSleep);
		}
		catch (Exception ignore)
		{
			// ignore
		}
	}

	/**
	 * Sleeps 100 ms, then bumps the shared timesRun counter and records that it ran.
	 */
	class RunnableTest extends Job
	{
		private boolean m_HasRun = false;

		public RunnableTest()
		{
			super("RunnableTest");
		}

		public boolean hasRun()
		{
			return (m_HasRun);
		}

		@Override
		public void runJob()
		{
			sleep(100);

			timesRun++;
			m_HasRun = true;
		}
	}

	/**
	 * Sleeps 1,000,000 ms, about 16.7 minutes, before counting a run.
	 */
	class LongSleep extends Job
	{
		private boolean m_HasRun = false;

		public LongSleep()
		{
			super("LongSleep");
		}

		public boolean hasRun()
		{
			return (m_HasRun);
		}

		@Override
		public void runJob()
		{
			sleep(1000000);
			timesRun++;
			m_HasRun = true;
		}
	}

}
