/*
 * Exercises SSRWriterJob's fact queue and its run against a mocked FactWriter, ScheduleService and
 * Agent, reading internal counters through the job's test accessor. Each test starts from reset
 * SSRError static state, a max queue size system property, and a newly built job whose constructor
 * must schedule exactly one job. The repository folder under the storage directory is also emptied
 * before each test and again after it. The queue tests show that facts are appended on every call
 * without de-duplication and that a full queue counts missed facts. The run tests show runJob
 * turning queued facts into write calls plus a single commit.
 */
package test.quest.adk.data.store.ssr;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.store.ssr.Fact;
import com.raldaro.adk.data.store.ssr.FactWriter;
import com.raldaro.adk.data.store.ssr.SSRError;
import com.raldaro.adk.data.store.ssr.SSRWriterJob;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.service.concurrency.IntervalSchedule;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.Schedule;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.jmock.Expectations;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class SSRWriterJobTest extends MockBaseClass
{
	private SSRWriterJob ssrWriter;
	private FactWriter mockFactWriter;
	private SSRWriterJob.SSRWriterTestAccessor testAccessor;
	private Agent mockAgent;
	private ScheduleService mockScheduleService;
	
	@Before
	public void initialiseSSRWriterJob() throws Exception
	{
		// SSRError holds static state shared across tests, so its errors and agent are cleared
		// before each one.
		SSRError.clearAllErrors();
		SSRError.setAgent(null);
		
		mockFactWriter = context.mock(FactWriter.class);
		mockAgent = context.mock(Agent.class);
		mockScheduleService = context.mock(ScheduleService.class);
		context.checking(new Expectations()
		{{
			// The constructor must schedule exactly one job on an interval schedule; any other
			// number of schedule calls fails under jMock.
			oneOf(mockScheduleService).schedule((Schedule) with(any(IntervalSchedule.class)), with(any(Job.class)), with(any(String.class)));
		}});
		
		// Set before the job is constructed, under a key prefixed with the job's class name.
		System.setProperty(SSRWriterJob.class.getName() + ".maxFileQueueSize", "25");
		ssrWriter = new SSRWriterJob(mockFactWriter, mockScheduleService, mockAgent);
		testAccessor = ssrWriter.getSSRWriterTestAccessor();
		assertNotNull("Test accessor was null", testAccessor);
		
		// Emptied both before and after each test, so repository files from one test cannot reach
		// another.
		FileUtils.deleteContents(new File(AgentProperties.getStorageDirectory(), "repository"));
	}
	
	@After
	public void after()
	{
		FileUtils.deleteContents(new File(AgentProperties.getStorageDirectory(), "repository"));
	}
	
	@Test
	public void testInitialise()
	{
		// A new job has an empty queue, no missed facts, no overflow, and is not stopped.
		assertEquals("Invalid facts count", 0, testAccessor.getFactsCount());
		assertEquals("Invalid missed facts count", 0L, testAccessor.getMissedFactsCount());
		assertFalse("Queue was overflowed", testAccessor.isQueueOverflow());
		assertFalse("SSRWriter was stopped", testAccessor.isStopped());
	}
	
	@Test
	public void testQueueFacts()
	{
		Collection<Fact> factList = new ArrayList<Fact>();
		
		context.checking(new Expectations()
		{{
			// The connection check is allowed any number of times, so the test doesn't depend on
			// how often queueing calls it.
			allowing(mockFactWriter).isConnected(); will(returnValue(Boolean.TRUE));
		}});

		assertTrue("", testAccessor.getFactsCount() == 0);

		// No change - null list
		ssrWriter.queueFacts(null);
		assertTrue("", testAccessor.getFactsCount() == 0);

		// No change - empty list
		ssrWriter.queueFacts(factList);
		assertTrue("", testAccessor.getFactsCount() == 0);
		
		// Create a single fact
		final Fact fact = new Fact(new FixedIdentifier("meName", "packageName", "tableName"), "columnName", DataType.STRING, "value", 7L, "keyColumnName", DataType.STRING, "keyValueObject", 0, false);
		factList = new ArrayList<Fact>()
		{{
			add(fact);
		}};
		
		// Queue single fact
		ssrWriter.queueFacts(factList);
		assertTrue("", testAccessor.getFactsCount() == 1);
		
		// Queue same fact - add, not replace
		ssrWriter.queueFacts(factList);
		assertTrue("", testAccessor.getFactsCount() == 2);

		ssrWriter.queueFacts(factList);
		assertTrue("", testAccessor.getFactsCount() == 3);
	}
	
	/**
	 * Tests that queueing too many facts overflows the queue.
	 */
	@Test
	public void testOverrunQueue()
	{
		Collection<Fact> factList = new ArrayList<Fact>();
		
		context.checking(new Expectations()
		{{
			allowing(mockFactWriter).isConnected(); will(returnValue(Boolean.TRUE));
			allowing(mockFactWriter).getConnectString(false); will(returnValue("connectionString"));
		}});

		assertTrue("", testAccessor.getFactsCount() == 0);
		assertFalse("", testAccessor.isQueueOverflow());

		// No change - null list
		ssrWriter.queueFacts(null);
		
		final Fact fact = new Fact(new FixedIdentifier("meName", "packageName", "tableName"), "columnName", DataType.STRING, "value", 7L, "keyColumnName", DataType.STRING, "keyValueObject", 0, false);
		factList = new ArrayList<Fact>()
		{{
			add(fact);
		}};
		
		// Queue facts
		for (int i = 0; i < testAccessor.getMaxQueueSize() + 1; i++)
		{
			ssrWriter.queueFacts(factList);
		}
		assertTrue("Queue was not overflowed", testAccessor.isQueueOverflow());

		// Add single fact
		ssrWriter.queueFacts(factList);
		// The extra call adds a second missed fact, while the count stays at N and overflow stays
		// set.
		assertEquals("Invalid missed facts count", 2L, testAccessor.getMissedFactsCount());
		assertEquals("Invalid facts count", testAccessor.getMaxQueueSize(), testAccessor.getFactsCount());
		assertTrue("Queue was not overflowed", testAccessor.isQueueOverflow());
	}
	
	@Test
	public void testRunJobNoFacts() throws ADKException
	{
		assertTrue("", testAccessor.getTotalRuns() == 0);
		
		// No facts are queued, so only upgrade, maintenance and open are allowed. A write or
		// commit call would fail the test, yet the run still counts.
		checking(new Expectations()
		{{
			// FactWriter
			allowing(mockFactWriter).runUpgradeIfRequired();
			allowing(mockFactWriter).runMaintenance();
			allowing(mockFactWriter).open(); will(returnValue(Boolean.TRUE));
		}});
		
		ssrWriter.runJob();
		assertTrue("", testAccessor.getTotalRuns() == 1);
	}
	
	/**
	 * Tests the SSRWriter when the FactWriter is connected.
	 */
	@Test
	public void testRunJobConnected()
	{
		final Fact fact = new Fact(new FixedIdentifier("meName", "packageName", "tableName"), "columnName", DataType.STRING, "value", 0L, "keyColumnName", DataType.STRING, "keyValueObject", 0, false);
		Collection<Fact> factList = new ArrayList<Fact>()
		{{
			add(fact);
		}};

		assertTrue("", testAccessor.getTotalRuns() == 0);

		try
		{
			context.checking(new EnhancedExpectations()
			{{
				// FactWriter
				allowing(mockFactWriter).isConnected(); will(returnValue(Boolean.TRUE));
				allowing(mockFactWriter).open(); will(returnValue(Boolean.TRUE));
				allowing(mockFactWriter).runUpgradeIfRequired(); will(returnValue(Boolean.TRUE));
				// initialised is expected once. The three write expectations match the three
				// queued copies of the same fact, and one commit is expected for the batch.
				oneOf(mockFactWriter).initialised(); retTrue();
				allowing(mockFactWriter).runMaintenance();
				oneOf(mockFactWriter).write(fact);
				oneOf(mockFactWriter).write(fact);
				oneOf(mockFactWriter).write(fact);
				oneOf(mockFactWriter).commitInsertedFacts();
			}});
			
			// Queue same fact - will add, not replace
			ssrWriter.queueFacts(factList);
			ssrWriter.queueFacts(factList);
			ssrWriter.queueFacts(factList);

			// Write queued facts
			ssrWriter.runJob();
			assertTrue("", testAccessor.getTotalRuns() == 1);
		}
		catch (Exception e)
		{
			// Any exception from the expectations or the run becomes a test failure carrying its
			// text.
			fail(e.toString());
		}
	}
}
