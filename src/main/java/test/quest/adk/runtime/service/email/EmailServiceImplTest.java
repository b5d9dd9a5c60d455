/*
 * Starts EmailServiceImpl inside a UnitTestEnvironment whose store holds an email service
 * definition with SMTP and sender properties, and whose agent has a mocked monitored entity. The
 * service is an anonymous subclass that counts applyConfiguration calls in a static field. A
 * ChangeListener set on the root definition forwards stored changes to the service's runtime
 * definition. The tests send mail to one address and to a semicolon-separated list, passing if no
 * exception is thrown, and check that storing a properties component reaches the service exactly
 * once.
 */
package test.quest.adk.runtime.service.email;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.Singleton;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentTransaction;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.PersistenceListener;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.service.Service;
import com.raldaro.adk.runtime.service.email.EmailService;
import com.raldaro.adk.runtime.service.email.EmailServiceImpl;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.DefinitionUtils;
import test.quest.fixtures.EnhancedExpectations;
import test.quest.fixtures.UnitTestEnvironment;

public class EmailServiceImplTest extends MockBaseClass {
	
	/**
	 * Forwards a changed definition's transaction to the service's runtime definition via
	 * updateTypes when the paths match. Additions and removals are ignored.
	 */
	private static class ChangeListener implements PersistenceListener {

		/**
		 * Volatile so a notification on any thread sees the service set in setUp.
		 */
		private volatile Service service;

		public void setPlugin(Service serviceImpl) {
			this.service = serviceImpl;
		}

		@Override
		public void persistentDefinitionAdded(PersistentDefinition persistentDefinition)
				throws ADKException {
			//No need to handle, test is only concerned with updates
		}

		@Override
		public void persistentDefinitionChanged(
				PersistentDefinition definition,
				ComponentTransaction componentTransaction)
				throws ADKException {
			if (service != null && definition.getDefinitionPath().equals(service.getRuntimeDefinition().getDefinitionPath())) {
				service.getRuntimeDefinition().updateTypes(componentTransaction);
			}
		}

		@Override
		public void persistentDefinitionRemoved(PersistentDefinition persistentDefinition)
				throws ADKException {
			//No need to handle, test is only concerned with updates
		}
	}

	/**
	 * Static because it is written from the anonymous service subclass. doStart zeroes it at each
	 * start, so earlier tests leave no count behind.
	 */
	private static int applyConfigurationCount = 0;
    private static ChangeListener changeListener;

	private ConfigurationStore configurationStore;
	private EmailServiceImpl emailPlugin;
	private CommunicationsService comms;
	private MonitoredEntity agentMe;

	@Before
	public void setUp() {
		// Any setup exception is turned into a test failure carrying its message.
		try {
			// The path is built from EmailService's simple name. testApplyConfiguration later
			// finds this definition again by the service's runtime definition path.
			DefinitionPath defPath = new DefinitionPath("/AGENT/SERVICE=" + EmailService.class.getSimpleName());
			PersistentDefinition def = new PersistentDefinition(defPath);
			PropertiesComponent pc = new PropertiesComponent(new Property("smtp-host", "relay.mail.example"), new Property(
					"sender-address", "administrator@localhost"), new Property("sender-name", "Local Administrator"), new Property(
					"sender-reply-to", "somebody.else@localhost"), new Property("smtp-auth", "false"), new Property("smtp-username", "false"), new Property("smtp-password", "false"));
			def.setComponent(pc);

			UnitTestEnvironment env = new UnitTestEnvironment();
			configurationStore = env.getConfigurationStore();
			comms = env.getCommunicationsService();
			agentMe = mock(MonitoredEntity.class);
			// allowing accepts any number of calls, including none. The name returns "_agent" and
			// availability returns true. Operational alarm raise and clear calls are accepted with
			// any arguments, so they never fail the mock.
			checking(new EnhancedExpectations() {
				{
					allowing(agentMe).getMonitoredEntityName();
					ret("_agent");
					allowing(agentMe).isMonitoredEntityAvailable();
					retTrue();
					allowing(agentMe).raiseOperationalAlarm(with(any(OperationalRuleType.class)), with(any(KeyPair.class)), with(any(String.class)), with(any(String.class)), with(any(Rule.class)), with(any(Boolean.class)));
					allowing(agentMe).clearOperationalAlarm(with(any(OperationalRuleType.class)), with(any(KeyPair.class)));
				}
			});
			env.getAgent().getTestAccessor().addMonitoredEntity(agentMe);

			//Intercept call to store changes in our service
			changeListener = new ChangeListener();
			// The listener goes on the root before the definition is added and before the service
			// is built, so every later stored change passes through it.
			configurationStore.getRootDefinition().setPersistenceListener(
					changeListener);
			configurationStore.getRootDefinition().addDefinition(def);
			// Counting applyConfiguration and zeroing the count in doStart means the count is 0
			// right after start. Only later configuration changes raise it.
			emailPlugin = new EmailServiceImpl(env.getAgent(),configurationStore) {
	        	@Override
	        	public void applyConfiguration(
	        			Map<ComponentType, Component> components) {
	        		++applyConfigurationCount;
	        		super.applyConfiguration(components);
	        	}
	        	@Override
	            protected void doStart() {
	        		applyConfigurationCount = 0;
	        		super.doStart();
	        	}
			};
			// The service is registered under its singleton key and attached to the listener
			// before start.
			env.setService(Singleton.EMAIL_SERVICE, emailPlugin);
			changeListener.setPlugin(emailPlugin);
	        emailPlugin.start();
	        assertTrue("Failed to start email service", this.emailPlugin.isStarted());
		} catch (Exception e) {
			fail("Unable to setup: " + e.getMessage());
		}
	}

	@After
	public void tearDown() {
		try {
			if (this.emailPlugin != null) {
				// The service is stopped before the communications service taken from the
				// environment. Both references are cleared, so a repeated tearDown does nothing.
				this.emailPlugin.stop();
				this.emailPlugin = null;
			}
			this.configurationStore = null;
			if (this.comms!=null) {
				this.comms.stop();
				this.comms = null;
			}
		}
		catch (Exception e) {
			fail("Error stopping services: " + e.getMessage());
		}
	}

	@Test
	public void testSendMail() throws ADKException {
		assertNotNull("Email plugin was null", emailPlugin);
		// The last three arguments are null and nothing is asserted after the call, so the test
		// passes when sendMail returns without throwing.
		emailPlugin.sendMail("nowhere@mail.example", "Testing Email Plugin", "MessageBody\nLine 1\nLine2", null,null,null);
	}
	
	@Test
	public void testSendMailToMany() throws ADKException {
		assertNotNull("Email plugin was null", emailPlugin);
		// Three addresses are mixed with empty and blank segments and stray spaces around the
		// separators. Again, the call only has to complete without an exception.
		String to = ";crap.addr1@mail.example ; ; crap.addr2@mail.example;crap.addr3@mail.example ";
		emailPlugin.sendMail(to, "Testing Email Plugin", "MessageBody\nLine 1\nLine2", null,null,null);
	}
    
    @Test
    public void testApplyConfiguration() throws ADKException {
    	assertNotNull("Email plugin was null",this.emailPlugin);
    	assertTrue("service not started",this.emailPlugin.isStarted());
    	assertEquals("Invalid value for applyConfigurationCount",0,applyConfigurationCount);
    	
    	// The properties are copied and rebuilt into a new component with the same values. Storing
    	// it on the persistent definition is expected to raise the count from 0 to exactly 1 via
    	// ChangeListener.
    	PropertiesComponent pc = (PropertiesComponent)this.emailPlugin.getRuntimeDefinition().getComponent(ComponentType.PROPERTIES);
    	assertNotNull("Properties component can't be null",pc);
    	Map<String,String> props = new HashMap<String,String>(pc.asMap());
    	pc = DefinitionUtils.makePropertiesComponent(props);
    	//Store the new component
    	PersistentDefinition def = this.configurationStore.getRootDefinition().findDefinitionInHierarchy(this.emailPlugin.getRuntimeDefinition().getDefinitionPath());
    	assertNotNull("Static definition can't be null",def);
    	def.setComponent(pc);
    	assertEquals("service runtime object wasn't updated",1,applyConfigurationCount);
    }
}
