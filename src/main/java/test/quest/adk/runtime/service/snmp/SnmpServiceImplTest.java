/*
 * Tests the SNMP service implementation inside a unit-test agent environment. setUp builds a
 * persistent definition at path /AGENT/SERVICE=SnmpService with SNMP connection properties,
 * registers a change listener on the root definition, and adds the definition. It then creates a
 * subclass of the service that counts applyConfiguration calls in a static counter, registers it
 * as the SNMP singleton, hands it to the listener, and starts it. Tests either drive trap sending
 * through the test accessor with mocked rule and alarm values, or change the static definition and
 * expect the listener to push exactly one configuration update into the running service.
 */
package test.quest.adk.runtime.service.snmp;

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
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.service.Service;
import com.raldaro.adk.runtime.service.snmp.SnmpService;
import com.raldaro.adk.runtime.service.snmp.SnmpServiceImpl;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.DefinitionUtils;
import test.quest.fixtures.EnhancedExpectations;
import test.quest.fixtures.UnitTestEnvironment;

/**
 * Unit tests for SnmpServiceImpl class.
 */
public class SnmpServiceImplTest extends MockBaseClass {

    // pushes changes of the static definition into the service's runtime definition
    private static class ChangeListener implements PersistenceListener {

        /**
         * Stays null until setPlugin is called, so any change callbacks that arrive before the
         * service exists are ignored by the null guard below.
         */
        private volatile Service service;
        
        public void setPlugin(Service serviceImpl) {
            this.service = serviceImpl;
        }
        
        /**
         * Additions are ignored, as are removals below; only changes to an existing definition are
         * forwarded.
         */
        @Override
        public void persistentDefinitionAdded(PersistentDefinition persistentDefinition) throws ADKException {
        }
        @Override
       public void persistentDefinitionChanged(PersistentDefinition persistentDefinition,
                ComponentTransaction pComponentTransaction) throws ADKException {
            
            // Only a definition whose path equals the service's runtime definition path is
            // forwarded; testApplyConfiguration expects this update to produce exactly one
            // applyConfiguration call.
            if (service != null && persistentDefinition.getDefinitionPath().equals(service.getRuntimeDefinition().getDefinitionPath())) {
                service.getRuntimeDefinition().updateTypes(pComponentTransaction);
            }
        }
        @Override
        public void persistentDefinitionRemoved(PersistentDefinition persistentDefinition) throws ADKException {
        }
        
    }

    /**
     * Static so the anonymous service subclass and the test methods share one counter; it is reset
     * on each start rather than per test instance.
     */
    private static int applyConfigurationCount = 0;
    /**
     * Static, but replaced with a fresh listener in every setUp.
     */
    private static ChangeListener changeListener;
    
    private ConfigurationStore configurationStore;
    private SnmpServiceImpl snmpPlugin;
    private CommunicationsService comms;
    private MonitoredEntity agentMe;

    /**
     * Mocks from the base class context; each test sets its own expectations on them.
     */
    private final Alarm alarm = context.mock(Alarm.class, "alarm");
    private final Rule rule = context.mock(Rule.class, "rule");
    
    /**
     * Create mocks.
     */
    @Before
    public void setUp() {
        try {
            DefinitionPath defPath = new DefinitionPath(
                    "/AGENT/SERVICE=" + SnmpService.class.getSimpleName());
            PersistentDefinition def = new PersistentDefinition(defPath);

            // Connection and credential settings for the service, with SNMP version 3 and port
            // 163.
            PropertiesComponent pc = new PropertiesComponent(new Property("snmp-host",
                    "127.0.0.1"), new Property("snmp-port", "163"), new Property(
                    "snmp-version", "3"), new Property("snmp-community",
                    "public"), new Property("snmp-retries", "0"), new Property(
                    "auth-protocal", "MD5"), new Property("auth-password", "test"),
                    new Property("priv-protocol", "DES"), new Property(
                            "priv-password", "test"), new Property("user-name",
                            "test"), new Property("context-name", ""), new Property(
                            "engine-id", "spotlight"));

            def.setComponent(pc);

            UnitTestEnvironment env = new UnitTestEnvironment();

            configurationStore = env.getConfigurationStore();

            comms = env.getCommunicationsService();

            // The agent entity returns a fixed name, always reports itself available, and accepts
            // any number of operational alarm raises or clears, including none, so the service's
            // status reporting never fails the test.
            agentMe = mock(MonitoredEntity.class);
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

            changeListener = new ChangeListener();

            // The listener is attached before the definition is added, but it holds no service
            // until setPlugin, so callbacks from addDefinition are not forwarded.
            configurationStore.getRootDefinition().setPersistenceListener(
                    changeListener);
            configurationStore.getRootDefinition().addDefinition(def);

            snmpPlugin = new SnmpServiceImpl(env.getAgent(),
                    configurationStore) {
                 
                // count the number of times we've been called
                // signals that the service was updated

                @Override
                public void applyConfiguration(
                        Map<ComponentType, Component> components) {
                    // Counts before delegating, so the count also rises if the superclass call
                    // throws.
                    ++applyConfigurationCount;
                    super.applyConfiguration(components);
                }

                @Override
                protected void doStart() {
                    // Resetting at each start keeps counts from an earlier test from leaking
                    // through the static field.
                    applyConfigurationCount = 0;
                    super.doStart();
                }

            };

            // The service is registered as the SNMP singleton before it is started.
            env.setService(Singleton.SNMP_SERVICE, snmpPlugin);
            
            // Set only after the service exists, so later definition changes reach its runtime
            // definition.
            changeListener.setPlugin(snmpPlugin);

            snmpPlugin.start();
            assertTrue("Failed to start email service", snmpPlugin.isStarted());

        } catch (final Exception e) {
            // Any setup exception fails the test with its message instead of propagating.
            fail("Unable to setup: " + e.getMessage());
        }
    }

    @After
    public void tearDown() {
        try {
            // Null when setUp failed before creating the service, or when the service was already
            // stopped.
            if (snmpPlugin != null) {
                snmpPlugin.stop();
                snmpPlugin = null;
            }

            configurationStore = null;
            if (comms != null) {
                // The communications service is stopped after the SNMP service that was started on
                // top of it.
                comms.stop();
                comms = null;
            }
        } catch (final Exception e) {
            fail("Error stopping services: " + e.getMessage());
        }
    }

    /**
     * Test of sending a trap, of class SnmpServiceImpl.
     */
    @Test
    public void testSendTraps() throws ADKException {
        assertNotNull("SNMP plugin was null", snmpPlugin);
        // Each getter must be called exactly once while the trap is built; a missing or repeated
        // call fails the test.
        checking(new EnhancedExpectations() {
            {
                oneOf(rule).getPackageName();
                ret("sqlserver_spotlight");
                oneOf(rule).getMonitoredEntityDisplayName();
                ret("localhost_sqlserver");
                oneOf(rule).getName();
                ret("SQLConnectionFailure");
                oneOf(rule).getDisplayName();
                ret("SQLConnectionFailure");
                oneOf(rule).getSnmpOid();                
                ret("1.1");
                oneOf(alarm).getSeverity();
                ret(Severity.INFORMATION);
                oneOf(alarm).getLocalizedErrorText();
                ret("message");
            }
        });

        // Sends to an empty host on port 163 with the mocked alarm and rule; the test passes if
        // the expected getters are called and nothing throws.
        snmpPlugin.getTestAccessor().sentTrap("", 163, alarm, rule, "job name");
    }
    
    @Test
    public void testTestSnmpTrap() throws ADKException {
        // Passes a null argument; the test only checks that no exception escapes.
        snmpPlugin.getTestAccessor().testSnmpTrap(null);        
    }
    

    /*
     * Test of applyConfiguration method, of class SnmpServiceImpl.
     */
    @Test
    public void testApplyConfiguration() throws ADKException {
        assertNotNull("SNMP plugin was null", snmpPlugin);
        assertTrue("service not started", snmpPlugin.isStarted());
        // Zero here because doStart reset the counter and nothing has changed the definition since
        // start.
        assertEquals("Invalid value for applyConfigurationCount", 0, applyConfigurationCount);

        // create a props component based upon an existing startup one.
        PropertiesComponent pc = (PropertiesComponent) snmpPlugin.getRuntimeDefinition().getComponent(ComponentType.PROPERTIES);
        assertNotNull("Properties component can't be null", pc);
        // Copies the values into a new map, so the new component does not share the runtime
        // component's map.
        Map<String, String> props = new HashMap<String, String>(pc.asMap());
        pc = DefinitionUtils.makePropertiesComponent(props);

        // stuff the new component into the static version of this service
        PersistentDefinition def = configurationStore.getRootDefinition().findDefinitionInHierarchy(snmpPlugin.getRuntimeDefinition().getDefinitionPath());
        // Looked up through the root definition by the runtime definition's path, which is the
        // same path the listener compares against.
        assertNotNull("Static definition can't be null", def);
        def.setComponent(pc); // this will trigger a listener callback

        // verify the service was updated from the static to the runtime
        assertEquals("service runtime object wasn't updated", 1, applyConfigurationCount);
    }
}
