/*
 * Unit tests for EventServiceImpl, which keeps a map from event type to a list of handlers and
 * passes each fired event to the handlers registered for that event's type. Each test builds a
 * fresh service in before(), where mocks of the configuration store and definition provider answer
 * the lookups the constructor makes, and the thread service mock is given no expectations. The
 * tests fetch the service's handler map once through its test accessor and read it after every
 * register or deregister call, so they rely on that map being the one the service updates.
 * Delivery is driven by calling fireEvent on the service and then the accessor's fireEvent on the
 * test thread, and TestEventHandler keeps the last event it received so each test can check which
 * handlers were reached.
 */
package test.quest.adk.runtime.service.event;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.RuleContentComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmAndState;
import com.raldaro.adk.data.alarm.AlarmType;
import com.raldaro.adk.runtime.me.PublishedState;
import com.raldaro.adk.runtime.me.State;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.runtime.service.event.ADKEvent;
import com.raldaro.adk.runtime.service.event.ADKEventException;
import com.raldaro.adk.runtime.service.event.ADKEventHandler;
import com.raldaro.adk.runtime.service.event.EventServiceImpl;
import com.raldaro.adk.runtime.service.event.EventType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * Extends MockBaseClass for the mock context and for the mock, checking and assertion helpers used
 * throughout.
 */
public class EventServiceImplTest extends MockBaseClass {
	/**
	 * Gives the constructor its root definition provider; its only expectation is set in before().
	 */
	private ConfigurationStore mockConfigStore;
	/**
	 * Handed to the constructor but given no expectations anywhere in this class, so no test here
	 * allows a call on it.
	 */
	private ThreadService mockThreadService;
	/**
	 * Returned both as the root definition and as the definition found in the hierarchy, so this
	 * one mock answers every lookup the constructor makes.
	 */
	private DefinitionProvider mockDefinitionProvider ;
	/**
	 * Rebuilt before every test, so each test starts with an empty handler map and counters that
	 * reflect only its own calls.
	 */
	private EventServiceImpl eventService;

	@Before
	public void before() throws ADKException {
		mockConfigStore = context.mock(ConfigurationStore.class);
		mockThreadService = context.mock(ThreadService.class);
        mockDefinitionProvider = context.mock(DefinitionProvider.class);

		// Mock arguments are matched by equality, so the constructor must look up a path equal to
		// this one for the expectations to match.
		final DefinitionPath path = new DefinitionPath("AGENT/SERVICE=eventservice");
		context.checking(new EnhancedExpectations() {
			{
                // Declared with oneOf, so each lookup in this block is expected once; the root
                // definition returned here is the mock on which the later lookups are made.
                oneOf(mockConfigStore).getRootDefinition();
                will(returnValue(mockDefinitionProvider));
                // All four component lookups answer null, so the constructor receives no component
                // for any of these types.
                oneOf(mockDefinitionProvider).findDefinitionComponent(path,
                    ComponentType.PROPERTIES);
                will(returnValue(null));
                oneOf(mockDefinitionProvider).findDefinitionComponent(path,
                    ComponentType.MAINTENANCE_SCHEDULE);
                will(returnValue(null));
                oneOf(mockDefinitionProvider).findDefinitionComponent(path,
                    ComponentType.LUCY);
                will(returnValue(null));
                oneOf(mockDefinitionProvider).findDefinitionComponent(path,
                    ComponentType.AUTO_UPDATE);
                will(returnValue(null));
                // The hierarchy lookup returns the same provider, whose display name is then read
                // once.
                oneOf(mockDefinitionProvider).findDefinitionInHierarchy(path);
                will(returnValue(mockDefinitionProvider));
                oneOf(mockDefinitionProvider).getDisplayName();
                will(returnValue("eventservice"));
			}
		});
        
		// Must come after checking(), because the constructor makes the calls that the
		// expectations above describe.
		eventService = new EventServiceImpl(mockConfigStore, mockThreadService);
	}

	@Test
	public void testRegisterAction() {
		// The same map object is read after every call below, so the size checks only work if it
		// reflects registrations made later.
		Map<EventType, List<ADKEventHandler>> listeners = eventService.getTestAccessor().getEventHandlers();
		
		EventType eventType1 = EventType.ALARM_EVENT;
		EventType eventType2 = EventType.STATUS_EVENT;
		
		TestEventHandler handler1 = new TestEventHandler();
		TestEventHandler handler2 = new TestEventHandler();
		TestEventHandler handler3 = new TestEventHandler();
		TestEventHandler handler4 = new TestEventHandler();

		// ensure no existing handlers
		assertEquals("no listeners expected", 0, listeners.size());
		
		// negative tests, confirm assertions thrown when EventHandler or Event are null
		try {
			// The empty catch lets the test continue whether or not an AssertionError is raised;
			// what is checked is that the map is still empty afterwards.
			eventService.registerEventHandler(null, eventType1);
		} catch (AssertionError ae) {}
		assertEquals("no listeners expected", 0, listeners.size());

		try {
			// The cast picks the single-type overload; a bare null would match the List overload
			// too and would not compile.
			eventService.registerEventHandler(handler1, (EventType)null);
		} catch (AssertionError ae) {}
		assertEquals("no listeners expected", 0, listeners.size());
		
		// register an action
		eventService.registerEventHandler(handler1, eventType1);
		// The first registration for a type creates its key with a one-element list.
		assertEquals("a listener expected", 1, listeners.size());
		assertTrue("should contain this key", listeners.containsKey(eventType1));
		assertNotNull("should not be null", listeners.get(eventType1));
		assertEquals("should not be empty", 1, listeners.get(eventType1).size());
		assertEquals("should be same as entered", handler1, listeners.get(eventType1).get(0));
		
		// try to register the same one again
		eventService.registerEventHandler(handler1, eventType1);
		// Registering the same handler for the same type a second time leaves the list at one
		// entry, so duplicates are not added.
		assertEquals("a listener expected", 1, listeners.size());
		assertTrue("should contain this key", listeners.containsKey(eventType1));
		assertNotNull("should not be null", listeners.get(eventType1));
		assertEquals("should not be empty", 1, listeners.get(eventType1).size());
		assertEquals("should be same as entered", handler1, listeners.get(eventType1).get(0));

		// Register second, different action for same action type
		eventService.registerEventHandler(handler2, eventType1);
		// A different handler for an existing type is added to that type's list: still one key,
		// now two handlers.
		assertEquals("a listener expected", 1, listeners.size());
		assertTrue("should contain this key", listeners.containsKey(eventType1));
		assertNotNull("should not be null", listeners.get(eventType1));
		assertEquals("should not be empty", 2, listeners.get(eventType1).size());
		assertTrue("should be same as entered", listeners.get(eventType1).contains(handler1));
		assertTrue("should be same as entered", listeners.get(eventType1).contains(handler2));

		// Register actions for different action type
		assertNull("should be null", listeners.get(eventType2));
		// A type not yet in the map gets its own key, taking the map from one key to two.
		eventService.registerEventHandler(handler3, eventType2);
		eventService.registerEventHandler(handler4, eventType2);
		// Final state: ALARM_EVENT holds handler1 and handler2, STATUS_EVENT holds handler3 and
		// handler4.
		assertEquals("a listener expected", 2, listeners.size());
		assertTrue("should contain this key", listeners.containsKey(eventType2));
		assertNotNull("should not be null", listeners.get(eventType2));
		assertEquals("should not be empty", 2, listeners.get(eventType2).size());
		assertTrue("should be same as entered", listeners.get(eventType2).contains(handler3));
		assertTrue("should be same as entered", listeners.get(eventType2).contains(handler4));
	}
	
	/**
	 * Covers deregistration by handler alone, which must remove the handler from the list of every
	 * type it was registered for.
	 */
	@Test
	// de-registering by handler only
	public void testDeregisterEventHandler1() {
		Map<EventType, List<ADKEventHandler>> listeners = eventService.getTestAccessor().getEventHandlers();
		
		EventType eventType1 = EventType.ALARM_DELETED_EVENT;
		EventType eventType2 = EventType.ALARM_EVENT;
		
		TestEventHandler handler1 = new TestEventHandler();
		TestEventHandler handler2 = new TestEventHandler();
		TestEventHandler handler3 = new TestEventHandler();
		
		// ensure no existing handlers
		assertEquals("no listeners expected", 0, listeners.size());

		// negative tests, confirm assertions thrown when handler is null
		try {
			// A null handler must leave the map untouched whether or not the call throws.
			eventService.deregisterEventHandler(null);
		} catch (AssertionError ae) {}
		assertEquals("no listeners expected", 0, listeners.size());
		
		// remove handler when list is empty
		eventService.deregisterEventHandler(handler1);
		// Removing a handler that was never registered adds no key and does not throw.
		assertEquals("no listeners expected", 0, listeners.size());
	
		// register a handler
		eventService.registerEventHandler(handler1, eventType1);
		assertEquals("a listener expected", 1, listeners.size());
		assertTrue("should contain this key", listeners.containsKey(eventType1));
		assertNotNull("should not be null", listeners.get(eventType1));
		assertEquals("should not be empty", 1, listeners.get(eventType1).size());
		
		// deregister the first handler, expect empty list
		eventService.deregisterEventHandler(handler1);
		// Removing the last handler for a type keeps the key with an empty list, so the map size
		// stays at 1 rather than dropping to 0.
		assertEquals("one listener expected", 1, listeners.size());
		assertTrue("should not contain this key", listeners.containsKey(eventType1));
		assertNotNull("should not be null", listeners.get(eventType1));
		assertEquals("should be empty", 0, listeners.get(eventType1).size());
		
		// Register three handlers for each of two event types
		eventService.registerEventHandler(handler1, eventType1);
		// Registration into a key whose list is now empty works like a first registration; each
		// type ends with three handlers.
		eventService.registerEventHandler(handler2, eventType1);
		eventService.registerEventHandler(handler3, eventType1);
		eventService.registerEventHandler(handler1, eventType2);
		eventService.registerEventHandler(handler2, eventType2);
		eventService.registerEventHandler(handler3, eventType2);
		assertEquals("listeners expected", 2, listeners.size());
		assertTrue("should contain this key", listeners.containsKey(eventType1));
		assertTrue("should contain this key", listeners.containsKey(eventType2));
		assertNotNull("should not be null", listeners.get(eventType1));
		assertNotNull("should not be null", listeners.get(eventType2));
		assertEquals("should not be empty", 3, listeners.get(eventType1).size());
		assertEquals("should not be empty", 3, listeners.get(eventType2).size());
		
		// de-register second handler and confirm it is removed from all appropriate list
		eventService.deregisterEventHandler(handler2);
		// handler2 is removed from both lists in one call: 3 - 1 = 2 for each type.
		assertEquals("should not be empty", 2, listeners.get(eventType1).size());
		assertEquals("should not be empty", 2, listeners.get(eventType2).size());
	}
	
	/**
	 * Covers deregistration of a single handler and type pair, which must touch only that type's
	 * list.
	 */
	@Test
	// de-registering pairs [action, type]
	public void testDeregisterEventHandler2() {
		Map<EventType, List<ADKEventHandler>> listeners = eventService.getTestAccessor().getEventHandlers();
		
		EventType eventType1 = EventType.ALARM_DELETED_EVENT;
		EventType eventType2 = EventType.ALARM_EVENT;
		
		TestEventHandler handler1 = new TestEventHandler();
		TestEventHandler handler2 = new TestEventHandler();
		TestEventHandler handler3 = new TestEventHandler();
		
		// ensure no existing handlers
		assertEquals("no listeners expected", 0, listeners.size());

		// negative tests, confirm assertions thrown when handler or type is null
		try {
			// Both arguments null; only the empty map is checked afterwards.
			eventService.deregisterEventHandler(null, null);
		} catch (AssertionError ae) {}
		assertEquals("no listeners expected", 0, listeners.size());
	
		// Not wrapped in try, so this call must return normally: a non-null handler with a null
		// type leaves the empty map as it was.
		eventService.deregisterEventHandler(handler1, null);
		assertEquals("no listeners expected", 0, listeners.size());

		try {
			eventService.deregisterEventHandler(null, eventType1);
		} catch (AssertionError ae) {}
		assertEquals("no listeners expected", 0, listeners.size());

		// remove handler when list is empty
		eventService.deregisterEventHandler(handler1, eventType1);
		// Removing a pair from an empty map creates no key for eventType1.
		assertEquals("no listeners expected", 0, listeners.size());
		
		// Register three handlers for each of two event types
		eventService.registerEventHandler(handler1, eventType1);
		eventService.registerEventHandler(handler2, eventType1);
		eventService.registerEventHandler(handler3, eventType1);
		eventService.registerEventHandler(handler1, eventType2);
		eventService.registerEventHandler(handler2, eventType2);
		eventService.registerEventHandler(handler3, eventType2);
		assertEquals("listeners expected", 2, listeners.size());
		assertTrue("should contain this key", listeners.containsKey(eventType1));
		assertTrue("should contain this key", listeners.containsKey(eventType2));
		assertNotNull("should not be null", listeners.get(eventType1));
		assertNotNull("should not be null", listeners.get(eventType2));
		assertEquals("should not be empty", 3, listeners.get(eventType1).size());
		assertEquals("should not be empty", 3, listeners.get(eventType2).size());
		
		// de-register first handler for the first event type only
		eventService.deregisterEventHandler(handler1, eventType1);
		// Only the named type's list shrinks: eventType1 goes from 3 to 2 while eventType2 stays
		// at 3.
		assertEquals("listeners expected", 2, listeners.size());
		assertTrue("should contain this key", listeners.containsKey(eventType1));
		assertTrue("should contain this key", listeners.containsKey(eventType2));
		assertNotNull("should not be null", listeners.get(eventType1));
		assertNotNull("should not be null", listeners.get(eventType2));
		assertEquals("should not be empty", 2, listeners.get(eventType1).size());
		assertEquals("should not be empty", 3, listeners.get(eventType2).size());
		
		// eventType1 goes from 2 to 1; eventType2 is still untouched at 3.
		eventService.deregisterEventHandler(handler2, eventType1);
		assertEquals("listeners expected", 2, listeners.size());
		assertTrue("should contain this key", listeners.containsKey(eventType1));
		assertTrue("should contain this key", listeners.containsKey(eventType2));
		assertNotNull("should not be null", listeners.get(eventType1));
		assertNotNull("should not be null", listeners.get(eventType2));
		assertEquals("should not be empty", 1, listeners.get(eventType1).size());
		assertEquals("should not be empty", 3, listeners.get(eventType2).size());

		// de-register second handler for the second event type
		eventService.deregisterEventHandler(handler2, eventType2);
		// Now eventType2 loses handler2 (3 to 2) while eventType1 keeps its single handler.
		assertEquals("listeners expected", 2, listeners.size());
		assertTrue("should contain this key", listeners.containsKey(eventType1));
		assertTrue("should contain this key", listeners.containsKey(eventType2));
		assertNotNull("should not be null", listeners.get(eventType1));
		assertNotNull("should not be null", listeners.get(eventType2));
		assertEquals("should not be empty", 1, listeners.get(eventType1).size());
		assertEquals("should not be empty", 2, listeners.get(eventType2).size());

		// handler3 is the last handler for eventType1, so its list empties but the key stays, as
		// with handler-only removal.
		eventService.deregisterEventHandler(handler3, eventType1);
		assertEquals("listeners expected", 2, listeners.size());
		assertTrue("should contain this key", listeners.containsKey(eventType1));
		assertTrue("should contain this key", listeners.containsKey(eventType2));
		assertNotNull("should not be null", listeners.get(eventType1));
		assertNotNull("should not be null", listeners.get(eventType2));
		assertEquals("should be empty", 0, listeners.get(eventType1).size());
		assertEquals("should not be empty", 2, listeners.get(eventType2).size());
	}
	
	/**
	 * Covers the overload that takes a list of event types and registers the handler for each one.
	 */
	@Test
	// Register sets of [event handler, event types]
	public void testRegisterActions() {
		Map<EventType, List<ADKEventHandler>> listeners = eventService.getTestAccessor().getEventHandlers();
		
		EventType eventType1 = EventType.ALARM_DELETED_EVENT;
		EventType eventType2 = EventType.ALARM_EVENT;
		EventType eventType3 = EventType.STATUS_EVENT;
		// Used to check that an empty type list registers nothing.
		List<EventType> emptyList = new ArrayList<>();
		List<EventType>  fullList;
		
		TestEventHandler handler1 = new TestEventHandler();
		TestEventHandler handler2 = new TestEventHandler();
		
		// ensure no existing listeners
		assertEquals("no listeners expected", 0, listeners.size());

		// Three distinct types, so a successful list registration must produce three keys.
		fullList = new ArrayList<>();
		fullList.add(eventType1);
		fullList.add(eventType2);
		fullList.add(eventType3);
		
		// Register handlers and lists for handler with null handler, confirm no event listener registered
		try {
			eventService.registerEventHandler(null, (EventType)null);
		} catch (AssertionError ae) {}
		assertEquals("no listeners expected", 0, listeners.size());
		
		try {
			// A null handler with a non-empty list must add no key.
			eventService.registerEventHandler(null, fullList);
		} catch (AssertionError ae) {}
		assertEquals("no listeners expected", 0, listeners.size());
		
		// Register handlers and lists for handler with null/empty actions
		try {
			eventService.registerEventHandler(handler1, (EventType)null);
		} catch (AssertionError ae) {}
		assertEquals("no listeners expected", 0, listeners.size());

		try {
			// An empty list has nothing to register; whether the call throws or returns, the map
			// must stay empty.
			eventService.registerEventHandler(handler1, emptyList);
		} catch (AssertionError ae) {}
		assertEquals("no listeners expected", 0, listeners.size());
		
		// register full list of event types for first handler
		eventService.registerEventHandler(handler1, fullList);
		// Each type in the list gets its own key holding handler1: 3 keys with one handler each.
		assertEquals("", 3, listeners.size());
		assertTrue("should contain this key", listeners.containsKey(eventType1));
		assertNotNull("should not be null", listeners.get(eventType1));
		assertEquals("should not be empty", 1, listeners.get(eventType1).size());
		assertTrue("should contain this key", listeners.containsKey(eventType2));
		assertNotNull("should not be null", listeners.get(eventType2));
		assertEquals("should not be empty", 1, listeners.get(eventType2).size());
		assertTrue("should contain this key", listeners.containsKey(eventType3));
		assertNotNull("should not be null", listeners.get(eventType3));
		assertEquals("should not be empty", 1, listeners.get(eventType3).size());
				
		// The same list for a second handler appends to each existing list: still 3 keys, now 2
		// handlers each.
		eventService.registerEventHandler(handler2, fullList);
		assertEquals("", 3, listeners.size());
		assertTrue("should contain this key", listeners.containsKey(eventType1));
		assertNotNull("should not be null", listeners.get(eventType1));
		assertEquals("should not be empty", 2, listeners.get(eventType1).size());
		assertTrue("should contain this key", listeners.containsKey(eventType2));
		assertNotNull("should not be null", listeners.get(eventType2));
		assertEquals("should not be empty", 2, listeners.get(eventType2).size());
		assertTrue("should contain this key", listeners.containsKey(eventType3));
		assertNotNull("should not be null", listeners.get(eventType3));
		assertEquals("should not be empty", 2, listeners.get(eventType3).size());
	}
	
	/**
	 * Checks that a fired event reaches exactly the handlers registered for its type and no
	 * others.
	 */
	@Test
	//Fire events
	public void testNotifyEvent() {
		EventType eventType1 = EventType.ALARM_DELETED_EVENT;
		EventType eventType2 = EventType.ALARM_EVENT;
		EventType eventType3 = EventType.STATUS_EVENT;

		// The definition is passed to each Alarm below; the allowing expectations let it answer
		// its type, rule content, path and display name any number of times.
		final PersistentDefinition ruleDefinition = mock(PersistentDefinition.class);
	    checking(new EnhancedExpectations() {{
		       allowing(ruleDefinition).getDefinitionType(); ret(DefinitionType.RULE);
		       allowing(ruleDefinition).getComponent(ComponentType.RULE_CONTENT); ret(new RuleContentComponent());
		       allowing(ruleDefinition).getDefinitionPath(); ret(new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=x/RULE=y"));
		       allowing(ruleDefinition).getDisplayName(); ret("y");
			   // Paired with the retNull() after the blank line, as are the next three lookups, so
			   // these four optional rule components come back null.
			   allowing(ruleDefinition).getComponent(ComponentType.RULE_OPERATIONAL_CONTENT);

			   retNull();
			   allowing(ruleDefinition).getComponent(ComponentType.RULE_PROCEDURE_CALL_OVERRIDE);
			   retNull();
			   allowing(ruleDefinition).getComponent(ComponentType.RULE_ACKNOWLEDGEMENT);
			   retNull();
			   allowing(ruleDefinition).getComponent(ComponentType.RULE_SNOOZES);
			   retNull();
	       }});

		
		// event1 and event2 share the same rule definition but differ in type: ALARM_DELETED_EVENT
		// and ALARM_EVENT.
		ADKEvent event1 = new ADKEvent("notifierName1", eventType1, new Alarm (ruleDefinition, AlarmType.ALARM, null));
		ADKEvent event2 = new ADKEvent("notifierName2", eventType2, new Alarm (ruleDefinition, AlarmType.ALARM, null));

		// event3 is a STATUS_EVENT carrying an AlarmAndState built from a State instead of an
		// Alarm.
		ADKEvent event3 = new ADKEvent("notifierName3", eventType3, new AlarmAndState(new State(false, "", PublishedState.CONNECTED, Severity.LOW, 60606L)));

		
		TestEventHandler handler1 = new TestEventHandler();
		TestEventHandler handler2 = new TestEventHandler();
		TestEventHandler handler3 = new TestEventHandler();
		
		// negative test, ensure assertion thrown when event is null
		try {
			// A null event must be handled without failing the test; the empty catch lets it go on
			// either way.
			eventService.fireEvent(null);
		} catch (AssertionError ae) {}

		// no listeners (no mock thread service execute)
		eventService.fireEvent(event1);

		// register handlers
		eventService.registerEventHandler(handler1, eventType1);
		// Resulting handlers: ALARM_DELETED_EVENT has handler1 and handler2, ALARM_EVENT has all
		// three, STATUS_EVENT has none.
		eventService.registerEventHandler(handler2, eventType1);
		eventService.registerEventHandler(handler1, eventType2);
		eventService.registerEventHandler(handler2, eventType2);
		eventService.registerEventHandler(handler3, eventType2);

		// Event 1
		eventService.fireEvent(event1);
		// The accessor's fireEvent does the delivery on the test thread, so the handler fields are
		// already set when it returns.
		eventService.getTestAccessor().fireEvent();
		
		assertNotNull("Expected an event", handler1.getEvent());
		assertNotNull("Expected an event", handler2.getEvent());
		// handler3 is registered only for ALARM_EVENT, so it gets nothing for ALARM_DELETED_EVENT.
		assertNull("Expected no event", handler3.getEvent());
		assertEquals("Wrong event", handler1.getEvent(), event1);
		assertEquals("Wrong event", handler2.getEvent(), event1);

		// Handlers keep only the last event, so each is cleared to keep the next checks from
		// seeing event1.
		handler1.clear();
		handler2.clear();
		handler3.clear();
		
		// Event 2
		eventService.fireEvent(event2);
		eventService.getTestAccessor().fireEvent();
		
		assertNotNull("Expected an event", handler1.getEvent());
		assertNotNull("Expected an event", handler2.getEvent());
		// All three handlers are registered for ALARM_EVENT, so each receives event2.
		assertNotNull("Expected an event", handler3.getEvent());
		assertEquals("Wrong event", handler1.getEvent(), event2);
		assertEquals("Wrong event", handler2.getEvent(), event2);
		assertEquals("Wrong event", handler3.getEvent(), event2);
		
		handler1.clear();
		handler2.clear();
		handler3.clear();
		
		// Event 3
		eventService.fireEvent(event3);
		eventService.getTestAccessor().fireEvent();
		
		// Nothing is registered for STATUS_EVENT, so after the clears every handler field is still
		// null.
		assertNull("Expected no event", handler1.getEvent());
		assertNull("Expected no event", handler2.getEvent());
		assertNull("Expected no event", handler3.getEvent());
	}

	/**
	 * The only handler for STATUS_EVENT throws a NullPointerException; with no assertions, the
	 * test passes only if that exception does not escape the accessor's fireEvent.
	 */
	@Test
	public void testHandlerRuntimeExceptionDoesNotEndFirer() {
		eventService.registerEventHandler(new ADKEventHandler() {
			@Override
			public void handleEvent(ADKEvent event) {
				throw new NullPointerException("handler fault");
			}
		}, EventType.STATUS_EVENT);
		// The event type matches the handler's type, so firing it reaches the throwing handler.
		eventService.fireEvent(new ADKEvent("notifier", EventType.STATUS_EVENT, new AlarmAndState(new State(false, "", PublishedState.CONNECTED, Severity.LOW, 60606L))));
		// The firer job loops on this call, so an escaping exception would end event delivery.
		eventService.getTestAccessor().fireEvent();
	}

	@Test
	public void testGetRuntimeStatistics() {
		// Runs the registration test against this test's own fresh service, so the counters below
		// reflect only those calls.
		testRegisterAction();
		
		assertNotNull("should have values", eventService.getRuntimeStatistics());
		Map<String,?> stats = eventService.getRuntimeStatistics();
        // testRegisterAction makes seven register calls, two with a null argument; 5 equals the
        // calls with both arguments non-null, repeated handler1 included. The == check relies on
        // Long.valueOf returning cached instances for values from -128 to 127, so the map must
        // hold a Long boxed the same way.
        assertTrue("", stats.get("Registrations") == Long.valueOf(5));
        // No deregister or fire call was made, so both counters are expected at 0.
        assertTrue("", stats.get("Deregistrations") == Long.valueOf(0));
        assertTrue("", stats.get("Fired Events") == Long.valueOf(0));
        // 2 matches the two event-type keys left in the map, not the four handlers registered.
        assertTrue("", stats.get("Event Handler Count") == Long.valueOf(2));
	}
	
	/**
	 * Records the event it is given so a test can check whether and with what it was called.
	 */
	private static class TestEventHandler implements ADKEventHandler {
		/**
		 * Null until handleEvent runs, and again after clear().
		 */
		private ADKEvent event;
		
		public TestEventHandler() {
		}
		
		/**
		 * Overwrites rather than collects, so a second delivery before clear() hides the first; it
		 * never throws the declared exception.
		 */
		@Override
		public void handleEvent(ADKEvent event) throws ADKEventException {
			this.event = event;
		}
		
		public ADKEvent getEvent() {
			return event;
		}
		
		/**
		 * Lets one handler be reused across several fire-and-check steps in a single test.
		 */
		public void clear() {
			this.event = null;
		}
	}
}
