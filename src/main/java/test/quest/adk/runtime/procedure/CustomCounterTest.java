/*
 * Checks how CustomCounter turns a delimited counter string into CustomCounter objects and how it
 * resolves the counters for a monitored entity found by name. setup installs a mock Agent in the
 * ExpressionFactory singleton and makes the mocked entity "test" return TEMPLATE_COUNTERS as its
 * template property. The two parsing tests feed that string straight to the map and list
 * converters. The entity tests then script the entity's own property with jMock and expect the
 * results merged onto the template entries.
 */
package test.quest.adk.runtime.procedure;

import com.raldaro.adk.data.expression.ExpressionFactory;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.procedure.CustomCounter;

import java.util.List;
import java.util.Map;

import org.jmock.Expectations;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class CustomCounterTest extends MockBaseClass
{
	/**
	 * Entries are split by "~_0O0_~" and each entry holds name~enabled~query, so this string gives
	 * "One" (enabled, "select one from one") and "Two" (disabled, "select two from two").
	 */
	private final static String TEMPLATE_COUNTERS = "One~true~select one from one~_0O0_~Two~false~select two from two";
	/**
	 * Built in a field initializer, so the mock exists before setup registers expectations on it
	 * and before the test methods add their own.
	 */
	private MonitoredEntity customerObject = context.mock(MonitoredEntity.class);

	@Before
	public void setup()
	{
		final Agent mockAgent = context.mock(Agent.class);
		// Lookups that go through the factory's agent now reach mockAgent, so name "test" resolves
		// to customerObject in the entity tests below.
		ExpressionFactory.getInstance().setAgent(mockAgent);
		context.checking(new Expectations()
		{
			{
				// allowing lets these stubs be called any number of times, including zero, so the
				// pure parsing tests do not break on calls they never make.
				allowing(mockAgent).getMonitoredEntity("test");will(returnValue(customerObject));
				allowing(customerObject).getTemplateProperty("customCounters");
				will(returnValue(TEMPLATE_COUNTERS));
			}
		});
	}

	@SuppressWarnings("deprecation")
	@Test
	public final void testToMapOfStringCustomCounter()
	{
		Map<String, CustomCounter> ccMap = CustomCounter.toMapOfStringCustomCounter(TEMPLATE_COUNTERS);
		assertNotNull("Expected a map to be created", ccMap);
		// Two entries are expected because the template string holds exactly two
		// name~enabled~query groups.
		assertEquals("Expected two CustomCounter objects", 2, ccMap.size());
		CustomCounter customCounter = ccMap.get("One");
		assertNotNull("Expected CustomCounter 'One' to be created", customCounter);
		assertTrue("Expected CustomCounter 'One' to be enabled", customCounter.isEnabled());
		assertEquals("Wrong query", "select one from one", customCounter.getQuery());
		customCounter = ccMap.get("Two");
		assertNotNull("Expected CustomCounter 'Two' to be created", customCounter);
		assertFalse("Expected CustomCounter 'Two' to be disabled", customCounter.isEnabled());
		assertEquals("Wrong query", "select two from two", customCounter.getQuery());
	}

	@Test
	public final void testToListCustomCounter()
	{
		// Same input as the map test; the list form is checked by name because the assertions do
		// not depend on entry order.
		List<CustomCounter> ccMap = CustomCounter.toListCustomCounter(TEMPLATE_COUNTERS);
		assertNotNull("Expected a map to be created", ccMap);
		assertEquals("Expected two CustomCounter objects", 2, ccMap.size());
		for (CustomCounter customCounter : ccMap)
		{
			if (customCounter.getName().equals("One"))
			{
				assertTrue("Expected CustomCounter 'One' to be enabled", customCounter.isEnabled());
				assertEquals("Wrong query", "select one from one", customCounter.getQuery());
			}
			else if (customCounter.getName().equals("Two"))
			{
				assertFalse("Expected CustomCounter 'Two' to be disabled", customCounter.isEnabled());
				assertEquals("Wrong query", "select two from two", customCounter.getQuery());
			}
			else
			{
				// Any name other than the two in TEMPLATE_COUNTERS means the parser produced an
				// entry that is not in the input.
				fail("Unexpected CustomCounter " + customCounter);
			}
		}
	}

	@Test
	public final void testGetCustomerObjectCustomCounters()
	{
		context.checking(new Expectations()
		{
			{
				// oneOf expects exactly one call to getProperty for this block; returning null
				// models an entity with no counters of its own.
				oneOf(customerObject).getProperty("customCounters");
				will(returnValue(null));
			}
		});
		String customerObjectCustomCounters = CustomCounter.getMonitoredEntityCustomCounters("test");
		// With no entity property the result is still non-null, and the assertions below expect it
		// to parse to the template's two counters unchanged.
		assertNotNull("Expected a custom counter string to be created", customerObjectCustomCounters);

		Map<String, CustomCounter> ccMap = CustomCounter.toMapOfStringCustomCounter(customerObjectCustomCounters);
		assertNotNull("Expected a map to be created", ccMap);
		assertEquals("Expected two CustomCounter objects", 2, ccMap.size());
		CustomCounter customCounter = ccMap.get("One");
		assertNotNull("Expected CustomCounter 'One' to be created", customCounter);
		assertTrue("Expected CustomCounter 'One' to be enabled", customCounter.isEnabled());
		assertEquals("Wrong query", "select one from one", customCounter.getQuery());
		customCounter = ccMap.get("Two");
		assertNotNull("Expected CustomCounter 'Two' to be created", customCounter);
		assertFalse("Expected CustomCounter 'Two' to be disabled", customCounter.isEnabled());
		assertEquals("Wrong query", "select two from two", customCounter.getQuery());

		context.checking(new Expectations()
		{
			{
				oneOf(customerObject).getProperty("customCounters");
				// This entity value turns "One" and "Two" off, gives no queries, and names
				// "Three", which the template lacks.
				will(returnValue("One~false~_0O0_~Two~false~_0O0_~Three~true"));
			}
		});
		customerObjectCustomCounters = CustomCounter.getMonitoredEntityCustomCounters("test");
		assertNotNull("Expected a custom counter string to be created", customerObjectCustomCounters);

		ccMap = CustomCounter.toMapOfStringCustomCounter(customerObjectCustomCounters);
		assertNotNull("Expected a map to be created", ccMap);
		// Only two entries come back, so "Three" is dropped because the template has no such
		// counter, while "One" and "Two" survive.
		assertEquals("Expected two CustomCounter objects", 2, ccMap.size());
		customCounter = ccMap.get("One");
		assertNotNull("Expected CustomCounter 'One' to be created", customCounter);
		assertFalse("Expected CustomCounter 'One' to be disabled", customCounter.isEnabled());
		// "One" takes the entity's false flag but keeps the template query, because the override
		// entry carried no query of its own.
		assertEquals("Wrong query", "select one from one", customCounter.getQuery());
		customCounter = ccMap.get("Two");
		assertNotNull("Expected CustomCounter 'Two' to be created", customCounter);
		assertFalse("Expected CustomCounter 'Two' to be disabled", customCounter.isEnabled());
		assertEquals("Wrong query", "select two from two", customCounter.getQuery());
	}

	@Test
	public final void testGetCustomerObjectCustomCounterOverrides()
	{
		context.checking(new Expectations()
		{
			{
				// getMEPropertyOnly is scripted here instead of getProperty; null means the entity
				// sets no counter overrides.
				oneOf(customerObject).getMEPropertyOnly("customCounters");
				will(returnValue(null));
			}
		});
		String customerObjectCustomCounters = CustomCounter.getMonitoredEntityCustomCounterOverrides("test");
		// Unlike getMonitoredEntityCustomCounters, the overrides lookup returns null rather than
		// falling back to the template when the entity has nothing.
		assertNull("Expected no custom counter string to be created", customerObjectCustomCounters);
		
		context.checking(new Expectations()
		{
			{
				oneOf(customerObject).getMEPropertyOnly("customCounters");
				// Only "One" and an unknown "Three" are overridden; "Two" is absent from this
				// value.
				will(returnValue("One~false~_0O0_~Three~true"));
			}
		});
		customerObjectCustomCounters = CustomCounter.getMonitoredEntityCustomCounterOverrides("test");
		assertNotNull("Expected a custom counter string to be created", customerObjectCustomCounters);

		Map<String, CustomCounter> ccMap = CustomCounter.toMapOfStringCustomCounter(customerObjectCustomCounters);
		assertNotNull("Expected a map to be created", ccMap);
		// The result still holds both template counters: "Two" comes from the template as it is
		// and "Three" is dropped, so the returned string is the template merged with the
		// overrides.
		assertEquals("Expected two CustomCounter objects", 2, ccMap.size());
		CustomCounter customCounter = ccMap.get("One");
		assertNotNull("Expected CustomCounter 'One' to be created", customCounter);
		assertFalse("Expected CustomCounter 'One' to be disabled", customCounter.isEnabled());
		assertEquals("Wrong query", "select one from one", customCounter.getQuery());
		customCounter = ccMap.get("Two");
		assertNotNull("Expected CustomCounter 'Two' to be created", customCounter);
		assertFalse("Expected CustomCounter 'Two' to be disabled", customCounter.isEnabled());
		assertEquals("Wrong query", "select two from two", customCounter.getQuery());
	}

}
