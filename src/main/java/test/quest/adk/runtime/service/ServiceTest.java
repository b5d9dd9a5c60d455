/*
 * Exercises the abstract Service base class through DummyService, a minimal subclass whose doStart
 * and doStop only count calls and whose doStop can be made to throw. Each test starts from a
 * service built in before(), whose constructor consumes jMock expectations on the
 * RuntimeDefinition mock: one definition-path lookup, one setRuntimeObject and one Properties
 * component lookup. Tests that build more services, or drive start, stop or support bundles, queue
 * further oneOf expectations. jMock hands out the returns of repeated expectations on the same
 * call in the order they were declared, so each expectation block doubles as a script of the calls
 * Service makes.
 */
package test.quest.adk.runtime.service;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.ADKRuntimeException;
import com.raldaro.adk.StartupAction;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.runtime.service.Service;
import com.raldaro.adk.util.support.SupportBundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jmock.Expectations;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class ServiceTest extends MockBaseClass {
	/**
	 * Mocks are created in before(); each test adds its own expectations on them in a checking
	 * block.
	 */
	ConfigurationStore mockConfigStore;
	RuntimeDefinition mockRuntimeDefinition;
	
	/**
	 * Rebuilt before each test; testOverrideProperties overwrites it several times.
	 */
	DummyService service;
	
	private class DummyService extends Service {
		
		/**
		 * Stays null until setSupportedStartupActions is called, and the getter returns it as is.
		 * testRegisterStartupActions relies on this null state to make registration fail.
		 */
		private Collection<String> supportedStartupActions;
		private int doStopCalled;
		private int doStartCalled;

		public DummyService(ConfigurationStore pConfigurationStore, RuntimeDefinition runtimeDefinition) {
			super(pConfigurationStore, runtimeDefinition);
		}
				
		// defaults to false
		private boolean throwDoStopException = false;
		
		/**
		 * Replaces the list rather than appending, so each call sets the whole supported set.
		 */
		public void setSupportedStartupActions(String... actionNames) {
			supportedStartupActions = new ArrayList<String>();
			
			for (int i= 0; i < actionNames.length; i++) {
				supportedStartupActions.add(actionNames[i]);
			}
		}
		
		@Override
		public Collection<String> getSupportedStartupActions() {
			return supportedStartupActions;
		}

		@Override
		protected void doStart() throws ADKException {
			doStartCalled++;
		}

		@Override
		protected void doStop() throws ADKException {
			// Counted before the throw, so a failing stop still increments the counter.
			doStopCalled++;
			if (throwDoStopException) {
				throw new ADKException("failed!");
			}
		}
		
		public int getDoStopCalled() {
			return doStopCalled;
		}
		
		public int getDoStartCalled() {
			return doStartCalled;
		}

		@Override
		public void applyConfiguration(Map<ComponentType, Component> components) {
		}

		@Override
		public Map<String, ?> getRuntimeStatistics() {
			return null;
		}
		
		public void setThrowDoStopException(boolean throwDoStopException) {
			this.throwDoStopException = throwDoStopException;
		}
		
	}

	@Before
	public void before() {
		mockConfigStore = context.mock(ConfigurationStore.class);
		mockRuntimeDefinition = context.mock(RuntimeDefinition.class);		
		
		// Returned by the single getDefinitionPath call the constructor makes.
		final DefinitionPath path = new DefinitionPath("AGENT/SERVICE=service");
		
		context.checking(new Expectations() {
			{
				oneOf(mockRuntimeDefinition).getDefinitionPath();
				will(returnValue(path));
				oneOf(mockRuntimeDefinition).setRuntimeObject(with(any(RuntimeObject.class)));
				
				// for the Properties component
				oneOf(mockRuntimeDefinition).getComponent(ComponentType.PROPERTIES);
				// A null component means the constructor expects no getProperties or setComponent
				// calls here, unlike the non-null cases in testOverrideProperties.
				will(returnValue(null));
			}
		});
		
		// Must come after the checking block, because the constructor makes the calls listed
		// there.
		service = new DummyService(mockConfigStore, mockRuntimeDefinition);
	}

	@Test
	public void testRegisterStartupActions() throws ADKException {
		// Three phases: with no supported list, any registration throws
		// UnsupportedOperationException and leaves the flag false; with a list, a listed name sets
		// the flag; unlisted names then throw ADKException.
		assertFalse("should not have registered startup actions", service.isStartupActionsRegistered());

		boolean failed = false;
		
		try {
			service.registerStartupActions();
		}
		catch (UnsupportedOperationException e) {
			failed = true;
		}
		
		assertTrue("no supported startup actions, should fail", failed);
		assertFalse("should not have registered startup actions", service.isStartupActionsRegistered());
		
		failed = false;
		
		try {
			service.registerStartupActions("oneStartupAction");
		}
		catch (UnsupportedOperationException e) {
			failed = true;
		}
		
		assertTrue("no supported startup actions, should fail", failed);
		assertFalse("should not have registered startup actions", service.isStartupActionsRegistered());
		
		failed = false;

		try {
			service.registerStartupActions("oneStartupAction", "twoStartupAction");
		}
		catch (UnsupportedOperationException e) {
			failed = true;
		}
		
		assertTrue("no supported startup actions, should fail", failed);
		assertFalse("should not have registered startup actions", service.isStartupActionsRegistered());
		
		service.setSupportedStartupActions("supportedAction");
		
		service.registerStartupActions("supportedAction");
		
		assertTrue("should have registered startup actions", service.isStartupActionsRegistered());
		
		failed = false;
		
		try {
			service.registerStartupActions("unsupportedAction");
		}
		catch (ADKException e) {
			failed = true;
		}
		
		assertTrue("action not supported, should fail", failed);
		
		failed = false;
		
		try {
			service.registerStartupActions("unsupportedAction1", "unsupportedAction2", "unsupportedAction3");
		}
		catch (ADKException e) {
			failed = true;
		}
		
		assertTrue("action not supported, should fail", failed);

		// Reset to the same single name before the case check.
		service.setSupportedStartupActions("supportedAction");
		
		failed = false;
		
		try {
			// Name matching is case sensitive: the uppercase form of a supported name is rejected.
			service.registerStartupActions("SUPPORTEDACTION");
		}
		catch (ADKException e) {
			failed = true;
		}
		
		assertTrue("case insensitive action not supported, should fail", failed);}

	@Test
	public void testAddSupportEntry() throws Exception {
		final SupportBundle mockBundle = context.mock(SupportBundle.class);

		final PropertiesComponent propsCompEmpty = new PropertiesComponent();
		final PropertiesComponent propsCompFull = new PropertiesComponent(new Property("prop2", "propValue2"), new Property("prop1", "propValue1"), new Property("prop3", "propValue3")); 
		
		final Map<String, String> emptyMap = new HashMap<String, String>();
		
		// Built from getProperties, so it matches whatever the component holds. HashMap equality
		// ignores the prop2, prop1, prop3 insertion order.
		final Map<String, String> fullMap = new HashMap<String, String>();
		
		for (Property prop : propsCompFull.getProperties()) {
			fullMap.put(prop.getName(), prop.getValue());
		}
		
		// Four calls run four scenarios in order. A null Properties component writes nothing to
		// the bundle, an empty one writes an empty map, and the full one writes its three pairs
		// under Properties.txt. When addMap throws, the fourth call has no try block, so the test
		// passes only if addSupportEntry keeps that exception from escaping.
		context.checking(new Expectations() {
			{
				// null
				oneOf(mockRuntimeDefinition).getComponent(ComponentType.PROPERTIES);
				will(returnValue(null));
				// empty
				oneOf(mockRuntimeDefinition).getComponent(ComponentType.PROPERTIES);
				will(returnValue(propsCompEmpty));
				
				oneOf(mockBundle).addMap("Properties.txt", emptyMap);
				
				// full
				oneOf(mockRuntimeDefinition).getComponent(ComponentType.PROPERTIES);
				will(returnValue(propsCompFull));
				
				oneOf(mockBundle).addMap("Properties.txt", fullMap);
				
				// exception test
				oneOf(mockRuntimeDefinition).getComponent(ComponentType.PROPERTIES);
				will(returnValue(propsCompEmpty));

				oneOf(mockBundle).addMap("Properties.txt", emptyMap);
				will(throwException(new Exception("failed")));
			}
		});
		
		service.addSupportEntry(mockBundle);
		service.addSupportEntry(mockBundle);
		service.addSupportEntry(mockBundle);
		service.addSupportEntry(mockBundle);
	}

	@Test
	public void testOverrideProperties() throws ADKException {
		final DefinitionPath path = new DefinitionPath("AGENT/SERVICE=service");
		
		final PropertiesComponent mockPropertiesComponent = context.mock(PropertiesComponent.class);
		
		final Collection<Property> emptyProperties = new ArrayList<Property>(); 
		final Collection<Property> someProperties = new ArrayList<Property>();
		someProperties.add(new Property("prop2", "propValue2"));
		someProperties.add(new Property("prop1", "propValue1"));
		someProperties.add(new Property("prop3", "propValue3"));
		
		// Five constructor runs in order. The expectations show that getProperties is read once
		// when it returns null and twice otherwise, and that setComponent is called in every run.
		context.checking(new Expectations() {
			{
				//null
				oneOf(mockRuntimeDefinition).getDefinitionPath();
				will(returnValue(path));
				
				oneOf(mockRuntimeDefinition).setRuntimeObject(with(any(RuntimeObject.class)));
				
				oneOf(mockRuntimeDefinition).getComponent(ComponentType.PROPERTIES);
				will(returnValue(mockPropertiesComponent));

				oneOf(mockPropertiesComponent).getProperties();
				will(returnValue(null));
				
				// Even with null properties, a PropertiesComponent is written back to the
				// definition.
				oneOf(mockRuntimeDefinition).setComponent(with(any(PropertiesComponent.class)));

				oneOf(mockRuntimeDefinition).getDefinitionPath();
				will(returnValue(path));
				
				oneOf(mockRuntimeDefinition).setRuntimeObject(with(any(RuntimeObject.class)));
				
				oneOf(mockRuntimeDefinition).getComponent(ComponentType.PROPERTIES);
				will(returnValue(mockPropertiesComponent));

				oneOf(mockPropertiesComponent).getProperties();
				will(returnValue(emptyProperties));

				oneOf(mockPropertiesComponent).getProperties();
				will(returnValue(emptyProperties));
				
				oneOf(mockRuntimeDefinition).setComponent(with(any(PropertiesComponent.class)));

				// full
				oneOf(mockRuntimeDefinition).getDefinitionPath();
				will(returnValue(path));
				
				oneOf(mockRuntimeDefinition).setRuntimeObject(with(any(RuntimeObject.class)));
				oneOf(mockRuntimeDefinition).getComponent(ComponentType.PROPERTIES);
				will(returnValue(mockPropertiesComponent));

				oneOf(mockPropertiesComponent).getProperties();
				will(returnValue(someProperties));

				oneOf(mockPropertiesComponent).getProperties();
				will(returnValue(someProperties));
				
				oneOf(mockRuntimeDefinition).setComponent(with(any(PropertiesComponent.class)));
				
				oneOf(mockRuntimeDefinition).getDefinitionPath();
				will(returnValue(path));
				
				oneOf(mockRuntimeDefinition).setRuntimeObject(with(any(RuntimeObject.class)));
				oneOf(mockRuntimeDefinition).getComponent(ComponentType.PROPERTIES);
				will(returnValue(mockPropertiesComponent));

				oneOf(mockPropertiesComponent).getProperties();
				will(returnValue(someProperties));

				oneOf(mockPropertiesComponent).getProperties();
				will(returnValue(someProperties));
				
				oneOf(mockRuntimeDefinition).setComponent(with(any(PropertiesComponent.class)));

				/*
				 * test an exception.
				 */
				// exception
				oneOf(mockRuntimeDefinition).getDefinitionPath();
				will(returnValue(path));

				oneOf(mockRuntimeDefinition).setRuntimeObject(with(any(RuntimeObject.class)));
				oneOf(mockRuntimeDefinition).getComponent(ComponentType.PROPERTIES);
				will(returnValue(mockPropertiesComponent));

				oneOf(mockPropertiesComponent).getProperties();
				will(returnValue(someProperties));

				oneOf(mockPropertiesComponent).getProperties();
				will(returnValue(someProperties));
				
				// The last setComponent throws ADKException, and the fifth construction is not
				// wrapped in a try block. The test therefore passes only if the constructor does
				// not let that exception out.
				oneOf(mockRuntimeDefinition).setComponent(with(any(PropertiesComponent.class)));
				will(throwException(
						new ADKException("failed")));
			}
		});
		
		// Each new DummyService consumes the next group of expectations above; earlier instances
		// are simply dropped.
		service = new DummyService(mockConfigStore, mockRuntimeDefinition);
		
		service = new DummyService(mockConfigStore, mockRuntimeDefinition);
		
		service = new DummyService(mockConfigStore, mockRuntimeDefinition);
		
		// test system property
		System.setProperty("dummyservice.test", "overrideValue");
		
		service = new DummyService(mockConfigStore, mockRuntimeDefinition);

		// test exception
		service = new DummyService(mockConfigStore, mockRuntimeDefinition);
	}

	@Test
	public void testGetConfigurationStore() {
		// Service hands back the store it was constructed with.
		assertEquals("should be the same", mockConfigStore, service.getConfigurationStore());
	}

	@Test
	public void testStart() {

		final ArrayList<StartupAction> listWithOne = new ArrayList<StartupAction>();
		listWithOne.add(new StartupAction());
		
		// The first start sees one pending StartupAction and throws ADKRuntimeException before
		// doStart runs. The second start sees an empty list and calls doStart once.
		context.checking(new Expectations() {
			{
				// any(Class.class) accepts whatever class Service passes as the lookup key.
				oneOf(mockConfigStore).getStartupActions(with(any(Class.class)));
				will(returnValue(listWithOne));

				oneOf(mockConfigStore).getStartupActions(with(any(Class.class)));
				will(returnValue(new ArrayList<StartupAction>()));
			}
		});
		
		assertEquals("start not called yet", 0, service.getDoStartCalled());
		
		boolean failed = false;
		
		try {
			service.start();
		}
		catch (ADKRuntimeException e) {
			failed = true;
		}
		
		assertTrue("should have failed", failed);
		
		assertEquals("start not called yet", 0, service.getDoStartCalled());	

		assertEquals("start not called yet", 0, service.getDoStartCalled());	

		service.start();
		
		assertEquals("start should have been called", 1, service.getDoStartCalled());	
	}

	@Test
	public void testStop() {
		// stop runs doStop even though start was never called, and leaves isStarted false.
		service.setThrowDoStopException(false);
		assertEquals("doStop not to be called yet", 0, service.getDoStopCalled());	
		
		service.stop();
		
		assertEquals("doStop to be called", 1, service.getDoStopCalled());
		
		assertFalse("not started", service.isStarted());
		
		service.setThrowDoStopException(true);
		
		boolean failed = false;
		
		try {
			// doStop throws the checked ADKException here, and stop surfaces it as
			// ADKRuntimeException. The call counter reaches 2 but is not checked again.
			service.stop();
		}
		catch (ADKRuntimeException e) {
			failed = true;
		}

		assertTrue("should have failed", failed);
	}
}
