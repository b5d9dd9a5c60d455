/*
 * Exercises the out-of-process collector against jMock mocks of its configuration store,
 * definition provider and components. before() scripts each configuration lookup the constructor
 * makes, builds the collector and takes its test accessor. Each test that starts the collector
 * first adds an expectation for getStartupActions, because start() asks the store for startup
 * actions once. The tests cover process start and stop, the handler table filled on start and
 * emptied on stop, routing of connect, execute and disconnect by connection name, and re-reading
 * properties after a component change, with after() stopping whatever a test left running.
 */
package test.quest.adk.runtime.collector.oop;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.CollectorContentComponent;
import com.raldaro.adk.configuration.component.ComponentTransaction;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.oop.AnalysisServicesOopCollector;
import com.raldaro.adk.runtime.collector.oop.OracleOopCollector;
import com.raldaro.adk.runtime.collector.oop.OutOfProcessCollector;
import com.raldaro.adk.runtime.collector.oop.OutOfProcessCollectorHandler;
import com.raldaro.adk.runtime.collector.oop.ReplicationCollector;
import com.raldaro.adk.runtime.collector.oop.SQLAnalysisOopCollector;
import com.raldaro.adk.runtime.collector.oop.SessionTraceOopCollector;
import com.raldaro.adk.runtime.collector.oop.TSQLAuxiliaryOopCollector;
import com.raldaro.adk.runtime.collector.oop.TSQLOopCollector;
import com.raldaro.adk.runtime.collector.oop.TraceNotificationsOopCollector;
import com.raldaro.adk.runtime.collector.oop.VMWareCollector;
import com.raldaro.adk.runtime.collector.oop.WMIWQLOopCollector;
import com.raldaro.adk.runtime.collector.oop.WinRegistryOopCollector;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.util.i18n.I18n;
import com.raldaro.adk.util.security.Encryptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.DefinitionUtils;
import test.quest.fixtures.EnhancedExpectations;

/**
 * Extends MockBaseClass, which supplies the jMock context, makeTestThreadSafe and the assert and
 * fail helpers used here without qualification.
 */
public class OutOfProcessCollectorTest extends MockBaseClass
{
    /**
     * Key under which testMethods plugs in the mocked handler; the mocked connection returns this
     * same string as its name, so the collector routes its calls to that handler.
     */
    private static final String HANDLER_NAME = "mockHandler";
    
	/**
	 * Double-brace initialization creates an anonymous HashMap subclass, which is serializable and
	 * so raises the serial warning being suppressed here.
	 */
	@SuppressWarnings("serial")
	private static final Map<String, String> collectorPropertiesMap = new HashMap<String, String>()
	{{
		put("useAuthentication", "true");
		put("port", "1234");
		put("password", "trout25");
        put("OOPCollectorFilename", "SpotlightOOPCollector");
	}};
	/**
	 * Built once for the class; before() returns its property map from the mocked component, so
	 * every test starts from these four values.
	 */
	private static final PropertiesComponent collectorProperties = DefinitionUtils.makePropertiesComponent(collectorPropertiesMap);
    
	private OutOfProcessCollector oopCollector;
	private OutOfProcessCollector.TestAccessor testAccessor;
	
	/**
	 * Must equal the path the collector looks itself up under, the agent collector keyed by the
	 * class simple name, or the findDefinitionComponent and findDefinitionInHierarchy expectations
	 * do not match and construction hits an unexpected call.
	 */
	private final DefinitionPath collectorDefnPath = new DefinitionPath(
		"AGENT/COLLECTOR=" +
		OutOfProcessCollector.class.getSimpleName());
	private ConfigurationStore mockConfigurationStore;
	private DefinitionProvider mockDefnProvider;
    private OutOfProcessCollectorHandler handler;
	private PropertiesComponent mockPropsComponent;
    private CollectorContentComponent mockContentComponent;
	private PersistentDefinition mockPersistentDefn;
	
	@Before
	public void before()
	{
	    try
	    {
		    makeTestThreadSafe();
    		mockConfigurationStore = context.mock(ConfigurationStore.class);
	    	mockDefnProvider = context.mock(DefinitionProvider.class);
            handler = context.mock(OutOfProcessCollectorHandler.class);
	    	mockPropsComponent = context.mock(PropertiesComponent.class);
            mockContentComponent = context.mock(CollectorContentComponent.class);
	    	mockPersistentDefn = context.mock(PersistentDefinition.class);

	    	I18n.getInstance().initialize();
            
	    	// Scripts the constructor's configuration reads: oneOf permits exactly one call, so a
	    	// second lookup of the same component fails as an unexpected invocation, while
	    	// allowing lets getComponentType and getProperties be called any number of times.
	    	context.checking(new EnhancedExpectations()
	    	{{
	    		oneOf(mockConfigurationStore).getRootDefinition();
		    	will(returnValue(mockDefnProvider));
	    		
		    	oneOf(mockDefnProvider).findDefinitionComponent(collectorDefnPath,
                    ComponentType.PROPERTIES);
	    		will(returnValue(mockPropsComponent));

	    		allowing(mockPropsComponent).getComponentType();
	    		will(returnValue(ComponentType.PROPERTIES));

	    		// Each found component is given an owner once; the properties component also
	    		// expects one separate setOwner(null) further down.
	    		oneOf(mockPropsComponent).setOwner(with(any(Definition.class)));
    			
		    	oneOf(mockDefnProvider).findDefinitionComponent(collectorDefnPath,
                    ComponentType.COLLECTOR_CONTENT);
	    		will(returnValue(mockContentComponent));

                allowing(mockContentComponent).getComponentType();
	    		will(returnValue(ComponentType.COLLECTOR_CONTENT));

	    		oneOf(mockContentComponent).setOwner(with(any(Definition.class)));

    			oneOf(mockDefnProvider).findDefinitionInHierarchy(collectorDefnPath);
	    		will(returnValue(mockPersistentDefn));
    			
		    	oneOf(mockPersistentDefn).getDisplayName();
		    	will(returnValue(OutOfProcessCollector.class.getSimpleName()));

		    	allowing(mockPropsComponent).getProperties();
		    	will(returnValue(collectorProperties.getProperties()));

		    	oneOf(mockPropsComponent).setOwner(null);
                
                // An empty map means the constructor reads no error actions for this collector.
                oneOf(mockContentComponent).getErrorActions();
	    		will(returnValue(new HashMap<>()));
	    	}});
	    	
    		// Construction performs the scripted reads above; getTestAccessor exposes internals
    		// such as the handler map and process state that the tests inspect.
    		oopCollector = new OutOfProcessCollector(mockConfigurationStore);
	    	testAccessor = oopCollector.getTestAccessor();
	    	assertNotNull("Test accessor was null", testAccessor);
	    }
	    catch (Exception ex)
	    {
	    	// A failure during setup becomes a test failure carrying the exception text instead of
	    	// propagating from before().
	    	fail(ex.toString());
	    }
	}
	
	@After
	public void after()
	{
		// Null only if setup failed before construction; several tests already call stop()
		// themselves, so stop() is called a second time here and must tolerate that.
		if (oopCollector != null)
		{
			oopCollector.stop();
		}
	}
	
	@Test
	public void testExternalProcess()
	{
		// Construction alone must leave the external process stopped; only start() brings it up.
		assertFalse("External process should not be running", testAccessor.isExternalProcessRunning());
		
		context.checking(new EnhancedExpectations()
		{{
			// start() asks the store once for the startup actions registered for this collector
			// class; the empty list means none are run.
			oneOf(mockConfigurationStore).getStartupActions(with(equal(OutOfProcessCollector.class)));
			will(returnValue(new ArrayList<>()));
		}});
		
		oopCollector.start();
		assertTrue("External process failed to start", testAccessor.isExternalProcessRunning());
		
		oopCollector.stop();
		assertFalse("External process failed to stop", testAccessor.isExternalProcessRunning());
	}
	
	@Test
	public void testHandlers()
	{
		context.checking(new EnhancedExpectations()
		{{
			oneOf(mockConfigurationStore).getStartupActions(with(equal(OutOfProcessCollector.class)));
			will(returnValue(new ArrayList<>()));
		}});

		oopCollector.start();
		
		// The assertions after stop() read this same reference, so the test relies on the accessor
		// returning the live map that stop() empties rather than a copy.
		Map<String, OutOfProcessCollectorHandler> handlers = testAccessor.getCollectorHandlers();
		
		assertNotNull("Map of handlers should not be null", handlers);
		assertFalse("Map of handlers should not be empty", handlers.isEmpty());
		// The count pins twelve handlers while the checks below cover eleven keys, so adding or
		// removing a handler means changing this number too; each key is a connection name mapped
		// to a specific handler class.
		assertEquals("Map of handlers has wrong number of entries:", 12, handlers.size());
		assertTrue("SQLAnalysis collector handler not found", handlers.containsKey("SQLAnalysisConnection"));
		assertTrue("SQLAnalysis collector handler not found", handlers.get("SQLAnalysisConnection") instanceof SQLAnalysisOopCollector);
		assertTrue("SessionTrace collector handler not found", handlers.containsKey("SessionTrace"));
		assertTrue("SessionTrace collector handler not found", handlers.get("SessionTrace") instanceof SessionTraceOopCollector);
		assertTrue("WindowsWMIWQL collector handler not found", handlers.containsKey("WindowsWMIWQL"));
		assertTrue("WindowsWMIWQL collector handler not found", handlers.get("WindowsWMIWQL") instanceof WMIWQLOopCollector);
		assertTrue("VMWareCollector collector handler not found", handlers.containsKey("VMWare"));
		assertTrue("VMWareCollector collector handler not found", handlers.get("VMWare") instanceof VMWareCollector);
		assertTrue("TSQLOopCollector collector handler not found", handlers.containsKey("SQLServerConnection"));
		assertTrue("TSQLOopCollector collector handler not found", handlers.get("SQLServerConnection") instanceof TSQLOopCollector);
		assertTrue("AnalysisServicesOopCollector collector handler not found", handlers.containsKey("AnalysisServices"));
		assertTrue("AnalysisServicesOopCollector collector handler not found", handlers.get("AnalysisServices") instanceof AnalysisServicesOopCollector);
        assertTrue("WinRegistryOopCollector collector handler not found", handlers.containsKey("WindowsRegistryConnection"));
        assertTrue("WinRegistryOopCollector collector handler not found", handlers.get("WindowsRegistryConnection") instanceof WinRegistryOopCollector);
        assertTrue("TraceNotificationsOopCollector collector handler not found", handlers.containsKey("TraceNotifications"));
        assertTrue("TraceNotificationsOopCollector collector handler not found", handlers.get("TraceNotifications") instanceof TraceNotificationsOopCollector);
        assertTrue("Replication collector handler not found", handlers.containsKey("Replication"));
        assertTrue("Replication collector handler not found", handlers.get("Replication") instanceof ReplicationCollector);
        assertTrue("TSQLAuxiliaryOopCollector collector handler not found", handlers.containsKey("SQLServerAuxiliaryConnection"));
        assertTrue("TSQLAuxiliaryOopCollector collector handler not found", handlers.get("SQLServerAuxiliaryConnection") instanceof TSQLAuxiliaryOopCollector);
        assertTrue("OracleOopCollector collector handler not found", handlers.containsKey("OracleConnection"));
        assertTrue("OracleOopCollector collector handler not found", handlers.get("OracleConnection") instanceof OracleOopCollector);
		
		oopCollector.stop();
		assertNotNull("Map of handlers should not be null", handlers);
		assertTrue("Map of handlers should be empty", handlers.isEmpty());
	}

	@Test
	public void testMethods() throws ADKException
	{
		context.checking(new EnhancedExpectations()
		{{
			oneOf(mockConfigurationStore).getStartupActions(with(equal(OutOfProcessCollector.class)));
			will(returnValue(new ArrayList<>()));
		}});

		oopCollector.start();

		// Setup scenario: plug a mocked handler into the collector.  This will allow us to trace all actions.
		testAccessor.setCollectorHandler(HANDLER_NAME, handler);
		
		// These mocks are created after start(), so only the expectations declared below govern
		// them.
		final Connection connection = context.mock(Connection.class);
		final Command command = context.mock(Command.class);
		
		context.checking(new EnhancedExpectations()
		{{
			// Each block allows one getName call, so connect, execute and disconnect must each
			// resolve the handler by connection name once per call and hand it the collector
			// itself and the connection.
			oneOf(connection).getName();
			will(returnValue(HANDLER_NAME));
			
			oneOf(handler).connect(oopCollector, connection);
		}});
		oopCollector.connect(connection);

		context.checking(new EnhancedExpectations()
		{{
			oneOf(connection).getName();
			will(returnValue(HANDLER_NAME));
			
			oneOf(handler).execute(oopCollector, connection, command);
		}});
		// The trailing argument is not part of the handler's execute expectation, which receives
		// only the collector, the connection and the command.
		oopCollector.execute(connection, command, 0L);

		context.checking(new EnhancedExpectations()
		{{
			oneOf(connection).getName();
			will(returnValue(HANDLER_NAME));
			
			oneOf(handler).disconnect(oopCollector, connection);
		}});
		oopCollector.disconnect(connection);

		// Stopping here empties the handler table, mock included; after() then calls stop() again.
		oopCollector.stop();
	}
	
	@Test
	public void testProperties() throws ADKException
	{
		// Every value differs from collectorPropertiesMap and ipAddress is absent from it
		// entirely, so each getter assertion below proves the replacement component was read
		// rather than the one from construction.
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("ipAddress", "1.2.3.4");
		properties.put("port", "4321");
		properties.put("useAuthentication", "false");
		properties.put("password", "senc:2A5AD798320137C800000373");
		final PropertiesComponent newProps = DefinitionUtils.makePropertiesComponent(properties);
		
		context.checking(new EnhancedExpectations()
		{{
			// A PROPERTIES transaction makes the collector look up only the properties component
			// again; no COLLECTOR_CONTENT lookup is expected here, so reading it would fail the
			// test.
			oneOf(mockDefnProvider).findDefinitionComponent(collectorDefnPath, ComponentType.PROPERTIES);
			will(returnValue(newProps));
		}});
		
		oopCollector.propagateComponentChanges(new ComponentTransaction(ComponentType.PROPERTIES));
		
		assertEquals("Invalid IP address:", "1.2.3.4", oopCollector.getIPAddress());
		assertEquals("Invalid port:", "4321", oopCollector.getPort());
		assertFalse("useAuthentication should be false:", oopCollector.useAuthentication());
		// getPassword is compared against Encryptor output for a plain value rather than against
		// the raw property string, so the getter yields the encrypted form.
		assertEquals("Invalid password:", Encryptor.getInstance().encrypt("password"), oopCollector.getPassword());
	}
}
