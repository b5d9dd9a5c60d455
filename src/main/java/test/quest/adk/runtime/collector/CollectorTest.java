/*
 * Unit tests for the abstract Collector base class. They drive it through a minimal subclass that
 * only counts calls to the three-argument execute and can be told to throw from it. Each test
 * mocks the configuration store and the collector definition with the jMock context inherited from
 * the base test class. An Expectations block declares which calls the collector may make and what
 * they return. The test then constructs a collector and exercises one area: construction, reload,
 * properties, applying configuration, locking, thread safety, error actions, statistics, start-up
 * gating or the four-argument execute. Because jMock rejects any undeclared call, the expectation
 * blocks also record which definition and component methods each operation touches, and how many
 * times.
 */
package test.quest.adk.runtime.collector;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.ActionFlowControl;
import com.raldaro.adk.configuration.component.CollectorContentComponent;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ErrorAction;
import com.raldaro.adk.configuration.component.LongTermHistoryComponent;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.runtime.collector.Collector;
import com.raldaro.adk.runtime.collector.CollectorDefinition;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.ProcedureResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jmock.Expectations;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * Every test repeats the same four constructor expectations: definition path, runtime object
 * registration, and the PROPERTIES and COLLECTOR_CONTENT lookups. A change to what the
 * definition-based constructor reads therefore has to be mirrored in each test's Expectations
 * block.
 */
public class CollectorTest extends MockBaseClass
{
    /**
     * Concrete Collector whose lifecycle hooks do nothing and whose execute only records the call,
     * so the tests observe the base class logic around it rather than any real collection.
     */
    private static class DummyCollector extends Collector
    {
        /**
         * Read through getTimesExecuteCalled; starts at zero, which testExecute asserts before
         * making any call.
         */
        int timesExecuteCalled = 0;
        /**
         * When true, execute throws ADKException, letting testExecute drive the failure branch of
         * the four-argument execute.
         */
        private boolean executeFails = false;
        
        /**
         * Name-based constructor; in testCreateCollector it resolves its configuration through the
         * store's root definition provider instead of a supplied definition, and it may throw
         * ADKException.
         */
        protected DummyCollector(ConfigurationStore configurationStore, String collectorName) throws ADKException
        {
            super(configurationStore, collectorName);
        }

        /**
         * Definition-based constructor; unlike the name-based one it declares no checked
         * exception, and no test declares any store expectation for it, so it must make no calls
         * on the configuration store.
         */
        protected DummyCollector(ConfigurationStore configurationStore, CollectorDefinition definition)
        {
            super(configurationStore, definition);
        }
    
        /**
         * Ignores all its arguments; the counter is incremented before the failure check, so a
         * call that throws is still counted.
         */
        @Override
        public void execute(Connection connection, Command command, long overridingTimeStamp) throws ADKException
        {
            timesExecuteCalled++;
            if (executeFails)
            {
                throw new ADKException("execute failed");
            }
        }

        /**
         * Empty start hook, so start() in testStart completes with only the startup-action lookup
         * on the store.
         */
        @Override
        protected void doStart() throws ADKException
        {
        }

        /**
         * Empty stop hook; no test stops the collector.
         */
        @Override
        protected void doStop() throws ADKException
        {
        }
        
        public int getTimesExecuteCalled()
        {
            return timesExecuteCalled;
        }
        
        /**
         * The flag stays as set until changed again, so it governs every later execute call.
         */
        public void setExecuteFailADK(boolean fail)
        {
            this.executeFails = fail;
        }   
    }

    /**
     * Tests collector creation and construction. 
     */
    @Test
    public void testCreateCollector() throws ADKException
    {
        // mocks
        final ConfigurationStore mockConfStore = context.mock(ConfigurationStore.class);
        final CollectorDefinition mockCollectorDefn = context.mock(CollectorDefinition.class);
        // The name-based constructor is expected to look its components up under this same path.
        // The name "testcollector" alone must therefore lead it to AGENT/COLLECTOR=testcollector.
        final DefinitionPath collectorDefnPath  = new DefinitionPath("AGENT/COLLECTOR=testcollector");
        final PropertiesComponent mockPropsComponent = context.mock(PropertiesComponent.class);
        final CollectorContentComponent mockContentComponent = context.mock(CollectorContentComponent.class);
        final DefinitionProvider mockDefnProvider = context.mock(DefinitionProvider.class);
        final PersistentDefinition mockPersistentDefn = context.mock(PersistentDefinition.class);
        
        // Expectations for all three constructions are declared together. jMock gives each call to
        // the first matching expectation that still has calls left, so repeated oneOf entries for
        // the same method are used up in the order the constructors run.
        context.checking(new Expectations()
        {
            {
                // ensure the mocks are called (and return the correct values)
                // call to new DummyCollector(conf, defn)
                oneOf(mockCollectorDefn).getDefinitionPath();
                will(returnValue(collectorDefnPath));
                oneOf(mockCollectorDefn).setRuntimeObject(with(any(RuntimeObject.class)));
                // Both component lookups returning null is the minimal case: the constructor must
                // cope with a definition that has neither properties nor collector content.
                oneOf(mockCollectorDefn).getComponent(ComponentType.PROPERTIES);
                will(returnValue(null));
                oneOf(mockCollectorDefn).getComponent(ComponentType.COLLECTOR_CONTENT);
                will(returnValue(null));
                
                // second call to new DummyCollector(conf, defn) - with a collector content component
                oneOf(mockCollectorDefn).getDefinitionPath();
                will(returnValue(collectorDefnPath));
                oneOf(mockCollectorDefn).setRuntimeObject(with(any(RuntimeObject.class)));
                oneOf(mockCollectorDefn).getComponent(ComponentType.PROPERTIES);
                will(returnValue(null));
                oneOf(mockCollectorDefn).getComponent(ComponentType.COLLECTOR_CONTENT);
                // When a collector content component exists, the constructor also reads its error
                // actions exactly once; an empty map is enough for construction to succeed.
                will(returnValue(mockContentComponent));
                oneOf(mockContentComponent).getErrorActions();
                will(returnValue(new HashMap<Integer, ErrorAction>()));
                
                // call to new DummyCollector(conf, name)
                oneOf(mockConfStore).getRootDefinition();
                // Name-based path: the store's root definition provider supplies each component
                // separately, and each component is then given an owner through setOwner.
                will(returnValue(mockDefnProvider));
                oneOf(mockDefnProvider).findDefinitionComponent(collectorDefnPath, ComponentType.PROPERTIES);
                will(returnValue(mockPropsComponent));
                // allowing permits any number of getComponentType calls, so how often the
                // collector checks a component's type is left open.
                allowing(mockPropsComponent).getComponentType();
                will(returnValue(ComponentType.PROPERTIES));
                oneOf(mockPropsComponent).setOwner(with(any(Definition.class)));
                
                oneOf(mockDefnProvider).findDefinitionComponent(collectorDefnPath, ComponentType.COLLECTOR_CONTENT);
                will(returnValue(mockContentComponent));
                allowing(mockContentComponent).getComponentType();
                will(returnValue(ComponentType.COLLECTOR_CONTENT));
                oneOf(mockContentComponent).setOwner(with(any(Definition.class)));
                
                // The hierarchy lookup supplies the persistent definition, whose display name is
                // read once during construction.
                oneOf(mockDefnProvider).findDefinitionInHierarchy(collectorDefnPath);
                will(returnValue(mockPersistentDefn));
                oneOf(mockPersistentDefn).getDisplayName();
                will(returnValue("testcollector"));
                
                // Properties are read as a list, empty here. setOwner(null) is expected once on
                // the properties component, in addition to the earlier setOwner with a definition.
                allowing(mockPropsComponent).getProperties();
                will(returnValue(new ArrayList<>()));
                oneOf(mockPropsComponent).setOwner(null);
                
                // Error actions of the content component are read once for the name-based
                // collector, just as for the second definition-based one.
                oneOf(mockContentComponent).getErrorActions();
                will(returnValue(new HashMap<Integer, ErrorAction>()));

            }
        });

        // test create works
        assertNotNull("", new DummyCollector(mockConfStore, mockCollectorDefn));
        
        // test create works with actual data
        assertNotNull("", new DummyCollector(mockConfStore, mockCollectorDefn));   
        
        // Non-null construction is the only direct check here; the real assertions are the
        // expectations, since any undeclared call fails the test.
        assertNotNull("", new DummyCollector(mockConfStore, "testcollector"));  
    }

    /**
     * Tests stub methods.
     */
    @Test
    public void testStubMethods()
    {
        // mocks
        final ConfigurationStore mockConfStore = context.mock(ConfigurationStore.class);
        final CollectorDefinition mockCollectorDefn = context.mock(CollectorDefinition.class);
        final DefinitionPath collectorDefnPath  = new DefinitionPath("AGENT/COLLECTOR=testcollector");
        
        // Only constructor expectations are declared, so reload must complete without calling the
        // definition or the store at all.
        context.checking(new Expectations()
        {
            {
                // ensure the mocks are called (and return the correct values)
                // call to new DummyCollector(conf, defn)
                oneOf(mockCollectorDefn).getDefinitionPath();
                will(returnValue(collectorDefnPath));
                oneOf(mockCollectorDefn).setRuntimeObject(with(any(RuntimeObject.class)));
                oneOf(mockCollectorDefn).getComponent(ComponentType.PROPERTIES);
                will(returnValue(null));
                oneOf(mockCollectorDefn).getComponent(ComponentType.COLLECTOR_CONTENT);
                will(returnValue(null));
            }
        });

        // create the collector
        DummyCollector collector = new DummyCollector(mockConfStore, mockCollectorDefn);
        
        // tests to see no exception
        collector.reload();
    }
    
    /**
     * Tests property methods.
     */
    @Test
    public void testPropertyMethods()
    {
        // mocks
        final ConfigurationStore mockConfStore = context.mock(ConfigurationStore.class);
        final CollectorDefinition mockCollectorDefn = context.mock(CollectorDefinition.class);
        final DefinitionPath collectorDefnPath  = new DefinitionPath("AGENT/COLLECTOR=testcollector");
        final PropertiesComponent mockPropertiesComponent = context.mock(PropertiesComponent.class);
        final HashMap<String, String> propsMap = new HashMap<String, String>();
        
        context.checking(new Expectations()
        {
            {
                // ensure the mocks are called (and return the correct values)
                // call to new DummyCollector(conf, defn)
                oneOf(mockCollectorDefn).getDefinitionPath();
                will(returnValue(collectorDefnPath));
                oneOf(mockCollectorDefn).setRuntimeObject(with(any(RuntimeObject.class)));
                oneOf(mockCollectorDefn).getComponent(ComponentType.PROPERTIES);
                will(returnValue(null));
                oneOf(mockCollectorDefn).getComponent(ComponentType.COLLECTOR_CONTENT);
                will(returnValue(null));
                
                // call for getProperties()
                oneOf(mockCollectorDefn).getComponent(ComponentType.PROPERTIES);
                // getProperties fetches the PROPERTIES component again at call time instead of
                // relying on the null seen at construction, and returns that component's asMap
                // result, which is compared with propsMap.
                will(returnValue(mockPropertiesComponent));
                oneOf(mockPropertiesComponent).asMap();
                will(returnValue(propsMap));
                
                // call for getProperty()
                oneOf(mockCollectorDefn).getStringPropertyValue("propName");
                // getProperty is answered by the definition's string property lookup for the given
                // name.
                will(returnValue("test"));
            }
        });

        // create the collector
        DummyCollector collector = new DummyCollector(mockConfStore, mockCollectorDefn);
        
        // test the property accessors
        assertEquals("properties should be the same", propsMap, collector.getProperties());
        assertEquals("value test should be returned", "test", collector.getProperty("propName"));
    }

    /**
     * Tests apply configuration.
     */
    @Test
    public void testApplyConfiguration() throws ADKException
    {
        // mocks
        final ConfigurationStore mockConfStore = context.mock(ConfigurationStore.class);
        final CollectorDefinition mockCollectorDefn = context.mock(CollectorDefinition.class);
        final DefinitionPath collectorDefnPath  = new DefinitionPath("AGENT/COLLECTOR=testcollector");
        
        context.checking(new Expectations()
        {
            {
                // ensure the mocks are called (and return the correct values)
                // call to new DummyCollector(conf, defn)
                oneOf(mockCollectorDefn).getDefinitionPath();
                will(returnValue(collectorDefnPath));
                oneOf(mockCollectorDefn).setRuntimeObject(with(any(RuntimeObject.class)));
                oneOf(mockCollectorDefn).getComponent(ComponentType.PROPERTIES);
                will(returnValue(null));
                oneOf(mockCollectorDefn).getComponent(ComponentType.COLLECTOR_CONTENT);
                will(returnValue(null));
                
                // One more COLLECTOR_CONTENT lookup is allowed during the apply calls below, and
                // its null result must not make any of the first three calls throw.
                oneOf(mockCollectorDefn).getComponent(ComponentType.COLLECTOR_CONTENT);
                will(returnValue(null));

            }
        });

        // create the collector
        DummyCollector collector = new DummyCollector(mockConfStore, mockCollectorDefn);
        
        // test apply works as expected
        collector.applyConfiguration(new CollectorContentComponent());
        // TechnologyComponent and PropertiesComponent are accepted as well as the collector
        // content component, with no further mock calls.
        collector.applyConfiguration(new TechnologyComponent());
        collector.applyConfiguration(new PropertiesComponent());
        boolean failed = false;
        try
        {
            // LongTermHistoryComponent must be rejected with ADKException; any other exception
            // type would escape the catch and error the test instead of setting the flag.
            collector.applyConfiguration(new LongTermHistoryComponent());    
        }
        catch (ADKException e)
        {
            failed = true;
        }
        assertTrue("ApplyConfiguration of non-collector component should have failed", failed);
    }
    
    /**
     * Tests locking.
     */
    @Test
    public void testLocking()
    {
        // mocks
        final ConfigurationStore mockConfStore = context.mock(ConfigurationStore.class);
        final CollectorDefinition mockCollectorDefn = context.mock(CollectorDefinition.class);
        final DefinitionPath collectorDefnPath  = new DefinitionPath("AGENT/COLLECTOR=testcollector");
        
        context.checking(new Expectations()
        {
            {
                // call to new DummyCollector(conf, defn)
                oneOf(mockCollectorDefn).getDefinitionPath();
                will(returnValue(collectorDefnPath));
                oneOf(mockCollectorDefn).setRuntimeObject(with(any(RuntimeObject.class)));
                oneOf(mockCollectorDefn).getComponent(ComponentType.PROPERTIES);
                will(returnValue(null));
                oneOf(mockCollectorDefn).getComponent(ComponentType.COLLECTOR_CONTENT);
                will(returnValue(null));
            }
        });

        // create the collector
        DummyCollector collector = new DummyCollector(mockConfStore, mockCollectorDefn);
        
        // test works as expected - initially should not be locked
        assertTrue("should have locked", collector.lock());
        // unlock releases the lock obtained by the successful lock call above; nothing afterwards
        // checks the lock state.
        collector.unlock();
    }
    
    /**
     * Tests isThreadSafe method.
     */
    @Test
    public void testIsThreadSafe()
    {
        // mocks
        final ConfigurationStore mockConfStore = context.mock(ConfigurationStore.class);
        final CollectorDefinition mockCollectorDefn = context.mock(CollectorDefinition.class);
        final DefinitionPath collectorDefnPath  = new DefinitionPath("AGENT/COLLECTOR=testcollector");
        final CollectorContentComponent mockContentComponent = context.mock(CollectorContentComponent.class);
        
        
        context.checking(new Expectations()
        {
            {
                // ensure the mocks are called (and return the correct values)
                // call to new DummyCollector(conf, defn)
                oneOf(mockCollectorDefn).getDefinitionPath();
                will(returnValue(collectorDefnPath));
                oneOf(mockCollectorDefn).setRuntimeObject(with(any(RuntimeObject.class)));
                oneOf(mockCollectorDefn).getComponent(ComponentType.PROPERTIES);
                will(returnValue(null));
                oneOf(mockCollectorDefn).getComponent(ComponentType.COLLECTOR_CONTENT);
                will(returnValue(null));
                
                // Each isThreadSafe call fetches the content component again and asks it, so the
                // answer can change between calls. The two oneOf blocks are consumed in
                // declaration order, giving TRUE and then FALSE.
                oneOf(mockCollectorDefn).getComponent(ComponentType.COLLECTOR_CONTENT);
                will(returnValue(mockContentComponent));
                oneOf(mockContentComponent).isThreadsafe();
                will(returnValue(Boolean.TRUE));
                
                oneOf(mockCollectorDefn).getComponent(ComponentType.COLLECTOR_CONTENT);
                will(returnValue(mockContentComponent));
                oneOf(mockContentComponent).isThreadsafe();
                will(returnValue(Boolean.FALSE));

            }
        });

        // create the collector
        DummyCollector collector = new DummyCollector(mockConfStore, mockCollectorDefn);
        
        // test works as expected - thread safe set to true
        assertTrue("should be threadsafe", collector.isThreadSafe());
        
        // test works as expected - thread safe set to not
        assertFalse("should not be threadsafe", collector.isThreadSafe());
    }

    
    /**
     * Tests error actions methods.
     */
    @Test
    public void testErrorActions()
    {
        // mocks
        final ConfigurationStore mockConfStore = context.mock(ConfigurationStore.class);
        final CollectorDefinition mockCollectorDefn = context.mock(CollectorDefinition.class);
        final DefinitionPath collectorDefnPath  = new DefinitionPath("AGENT/COLLECTOR=testcollector");
        final CollectorContentComponent mockContentComponent = context.mock(CollectorContentComponent.class);
        final Map<Integer, ErrorAction> errorActions = new HashMap<Integer, ErrorAction>();
        // The actions are keyed by their codes 1, 2 and 3, so lookups with those integers find
        // them and any other code, such as -1, finds nothing.
        final ErrorAction errorAction1 = new ErrorAction(1, ActionFlowControl.IGNORE);
        final ErrorAction errorAction2 = new ErrorAction(2, ActionFlowControl.IGNORE);
        final ErrorAction errorAction3 = new ErrorAction(3, ActionFlowControl.IGNORE);
        
        errorActions.put(errorAction1.getCode(), errorAction1);
        errorActions.put(errorAction2.getCode(), errorAction2);
        errorActions.put(errorAction3.getCode(), errorAction3); 
        
        context.checking(new Expectations()
        {
            {
                // ensure the mocks are called (and return the correct values)
                // call to new DummyCollector(conf, defn)
                oneOf(mockCollectorDefn).getDefinitionPath();
                will(returnValue(collectorDefnPath));
                oneOf(mockCollectorDefn).setRuntimeObject(with(any(RuntimeObject.class)));
                oneOf(mockCollectorDefn).getComponent(ComponentType.PROPERTIES);
                will(returnValue(null));
                oneOf(mockCollectorDefn).getComponent(ComponentType.COLLECTOR_CONTENT);
                // Unlike most tests, the content component is present at construction, so the
                // constructor reads its error actions here.
                will(returnValue(mockContentComponent));
                
                // call for getErrorActions
                oneOf(mockContentComponent).getErrorActions();
                // getErrorActions is expected only once. The four getErrorAction lookups below
                // must therefore be answered from what the constructor read, not by querying the
                // component again.
                will(returnValue(errorActions));
            }
        });

        // create the collector
        DummyCollector collector = new DummyCollector(mockConfStore, mockCollectorDefn);
        
        // test the error action lookup
        assertNull("no error action of this id", collector.getErrorAction(-1));
        // Each present code returns the same ErrorAction object that was put into the map,
        // compared with equals.
        assertEquals("error actions should be the same", errorAction1, collector.getErrorAction(1));
        assertEquals("error actions should be the same", errorAction2, collector.getErrorAction(2));
        assertEquals("error actions should be the same", errorAction3, collector.getErrorAction(3));
    }
    
    /**
     * Tests runtime statistics.
     */
    @Test
    public void testGetStatistics()
    {
        // mocks
        final ConfigurationStore mockConfStore = context.mock(ConfigurationStore.class);
        final CollectorDefinition mockCollectorDefn = context.mock(CollectorDefinition.class);
        final DefinitionPath collectorDefnPath  = new DefinitionPath("AGENT/COLLECTOR=testcollector");
        final CollectorContentComponent mockContentComponent = context.mock(CollectorContentComponent.class);
        final Map<Integer, ErrorAction> errorActions = new HashMap<Integer, ErrorAction>();
        // Using DEFAULT_ERROR_CODE as one key shows how that code is labelled in the statistics:
        // its entry is named with "default" instead of a number, while codes 2 and 3 appear as
        // their numbers.
        final ErrorAction errorAction1 = new ErrorAction(ErrorAction.DEFAULT_ERROR_CODE, ActionFlowControl.IGNORE);
        final ErrorAction errorAction2 = new ErrorAction(2, ActionFlowControl.IGNORE);
        final ErrorAction errorAction3 = new ErrorAction(3, ActionFlowControl.IGNORE);
        
        errorActions.put(errorAction1.getCode(), errorAction1);
        errorActions.put(errorAction2.getCode(), errorAction2);
        errorActions.put(errorAction3.getCode(), errorAction3); 
        
        context.checking(new Expectations()
        {
            {
                // ensure the mocks are called (and return the correct values)
                // call to new DummyCollector(conf, defn)
                oneOf(mockCollectorDefn).getDefinitionPath();
                will(returnValue(collectorDefnPath));
                oneOf(mockCollectorDefn).setRuntimeObject(with(any(RuntimeObject.class)));
                oneOf(mockCollectorDefn).getComponent(ComponentType.PROPERTIES);
                will(returnValue(null));
                oneOf(mockCollectorDefn).getComponent(ComponentType.COLLECTOR_CONTENT);
                will(returnValue(mockContentComponent));
             
                oneOf(mockContentComponent).getErrorActions();
                will(returnValue(errorActions));
                
            }
        });

        // create the collector
        DummyCollector collector = new DummyCollector(mockConfStore, mockCollectorDefn);
        
        // tests to see no exception
        Map<String, ?> map = collector.getRuntimeStatistics();
        
        // test the map contents
        assertTrue("map should  contain error actions", map.size() == 3);
        // With no properties component and three error actions, the statistics map holds exactly
        // one entry per action, keyed "Error (actioned) - " plus the code or "default"; for
        // example, code 2 gives "Error (actioned) - 2".
        assertTrue("", map.containsKey("Error (actioned) - default"));
        assertTrue("", map.containsKey("Error (actioned) - 2"));
        assertTrue("", map.containsKey("Error (actioned) - 3"));


    }
    
    /**
     * Checks that connect, disconnect and kill are refused before start and accepted after it.
     */
    @Test
    public void testStart() throws ADKException
    {
        // mocks
        final ConfigurationStore mockConfStore = context.mock(ConfigurationStore.class);
        final CollectorDefinition mockCollectorDefn = context.mock(CollectorDefinition.class);
        final DefinitionPath collectorDefnPath  = new DefinitionPath("AGENT/COLLECTOR=testcollector");
        // No expectations are set on the connection, so connect, disconnect and kill must never
        // call it, before or after start.
        final Connection mockConnection = context.mock(Connection.class);
        
        context.checking(new Expectations()
        {
            {
                // call to new DummyCollector(conf, defn)
                oneOf(mockCollectorDefn).getDefinitionPath();
                will(returnValue(collectorDefnPath));
                oneOf(mockCollectorDefn).setRuntimeObject(with(any(RuntimeObject.class)));
                oneOf(mockCollectorDefn).getComponent(ComponentType.PROPERTIES);
                will(returnValue(null));
                oneOf(mockCollectorDefn).getComponent(ComponentType.COLLECTOR_CONTENT);
                will(returnValue(null));
                
                // call for start
                oneOf(mockConfStore).getStartupActions(with(any(Class.class)));
                // start asks the store for startup actions for some class; the empty list gives it
                // nothing further to run.
                will(returnValue(new ArrayList<>()));
            }
        });

        // create the collector
        DummyCollector collector = new DummyCollector(mockConfStore, mockCollectorDefn);
        
        // test the collector is not started
        assertFalse("not started yet", collector.isStarted());
        
        // test methods throw after calling
        boolean failed = false;
        // Before start, each of the three operations must throw ADKException. The flag is reset
        // before each attempt so that one throw cannot satisfy the next assertion.
        try
        {
            collector.connect(mockConnection);
        }
        catch (ADKException adke)
        {
            failed = true;
        }
        assertTrue("cannot connect before starting", failed);
        
        // test methods throw after calling
        failed = false;
        try
        {
            collector.disconnect(mockConnection);
        }
        catch (ADKException adke)
        {
            failed = true;
        }
        assertTrue("cannot disconnect before starting", failed);
        
        // test methods throw after calling
        failed = false;
        try
        {
            collector.kill(mockConnection);
        }
        catch (ADKException adke)
        {
            failed = true;
        }
        assertTrue("cannot disconnect before starting", failed);
        
        // now start collector
        collector.start();
        
        // start succeeds with an empty startup-action list, and after it the same three calls must
        // complete without throwing.
        assertTrue("should be started", collector.isStarted());
        
        // now expect it to work
        collector.connect(mockConnection);
        collector.kill(mockConnection);
        collector.disconnect(mockConnection);
 
    }
    

    /**
     * Exercises the three-argument execute directly and the four-argument execute inherited from
     * Collector. The cases cover thread-safe and non-thread-safe collectors and a subclass execute
     * that throws.
     */
    @Test
    public void testExecute() throws ADKException
    {
        // mocks
        final ConfigurationStore mockConfStore = context.mock(ConfigurationStore.class);
        final CollectorDefinition mockCollectorDefn = context.mock(CollectorDefinition.class);
        final DefinitionPath collectorDefnPath  = new DefinitionPath("AGENT/COLLECTOR=testcollector");
        final Connection mockConnection = context.mock(Connection.class);
        final Command mockCommand = context.mock(Command.class);
        // The result receives either EXECUTION_SUCCESS or a fail(...) call depending on the
        // outcome. hasFailed and getFinishTime may be read any number of times.
        final ProcedureResult mockProcedureResult = context.mock(ProcedureResult.class);
        final CollectorContentComponent mockContentComponent = context.mock(CollectorContentComponent.class);
        
        context.checking(new Expectations()
        {
            {
                // ensure the mocks are called (and return the correct values)
                // call to new DummyCollector(conf, defn)
                oneOf(mockCollectorDefn).getDefinitionPath();
                will(returnValue(collectorDefnPath));
                oneOf(mockCollectorDefn).setRuntimeObject(with(any(RuntimeObject.class)));
                oneOf(mockCollectorDefn).getComponent(ComponentType.PROPERTIES);
                will(returnValue(null));
                oneOf(mockCollectorDefn).getComponent(ComponentType.COLLECTOR_CONTENT);
                will(returnValue(null));
                
                // 1st execute call - threadsafe
                oneOf(mockCommand).setValid(false);
                // Each four-argument execute calls setValid(false) on the command and fetches the
                // content component again to ask isThreadsafe.
                oneOf(mockCollectorDefn).getComponent(ComponentType.COLLECTOR_CONTENT);
                will(returnValue(mockContentComponent));
                oneOf(mockContentComponent).isThreadsafe();
                will(returnValue(Boolean.TRUE));
                // On the success path the command's validity is checked and, when it is true, the
                // result gets EXECUTION_SUCCESS. isValid is declared only for the first two calls,
                // so the failing calls must not reach it.
                oneOf(mockCommand).isValid();
                will(returnValue(Boolean.TRUE));
                // Arguments may be read any number of times in any call; they are empty here.
                allowing(mockCommand).getArguments();
                will(returnValue(Collections.emptyMap()));
                oneOf(mockProcedureResult).setExitStatus(ExitStatus.EXECUTION_SUCCESS);
                
                // 2nd execute call - non threadsafe
                oneOf(mockCommand).setValid(false);
                oneOf(mockCollectorDefn).getComponent(ComponentType.COLLECTOR_CONTENT);
                will(returnValue(mockContentComponent));
                // The non-thread-safe collector takes the same success path in this call; only the
                // isThreadsafe answer differs from the first call.
                oneOf(mockContentComponent).isThreadsafe();
                will(returnValue(Boolean.FALSE));
                oneOf(mockCommand).isValid();
                will(returnValue(Boolean.TRUE));
                oneOf(mockProcedureResult).setExitStatus(ExitStatus.EXECUTION_SUCCESS);
                
                
                // 3rd execute call - do an execute but cannot get lock
                oneOf(mockCommand).setValid(false);
                // Here the subclass execute throws. The expected second setValid(false) and a
                // single fail(...) with any arguments are how the four-argument execute records
                // the exception on the result.
                oneOf(mockCollectorDefn).getComponent(ComponentType.COLLECTOR_CONTENT);
                will(returnValue(mockContentComponent));
                oneOf(mockContentComponent).isThreadsafe();
                will(returnValue(Boolean.FALSE));
                
                // fail() is called with the exception
                oneOf(mockCommand).setValid(false);
                oneOf(mockProcedureResult).fail(with(any(Map.class)), with(any(Failure.class)), with(any(ExitStatus.class)), with(any(Exception.class)), with(any(String[].class)));
                // hasFailed answering false is allowed throughout, and how often it is consulted
                // is left open.
                allowing(mockProcedureResult).hasFailed();
                will(returnValue(Boolean.FALSE));
                
                // 4th execute call - threadsafe, execute throws
                oneOf(mockCommand).setValid(false);
                oneOf(mockCollectorDefn).getComponent(ComponentType.COLLECTOR_CONTENT);
                will(returnValue(mockContentComponent));
                // Same failure with a thread-safe collector, so both branches of the thread-safety
                // check must route the exception into fail(...). If ADKException escaped, the test
                // method would end with it.
                oneOf(mockContentComponent).isThreadsafe();
                will(returnValue(Boolean.TRUE));
                
                // fail() is called with the exception
                oneOf(mockCommand).setValid(false);
                oneOf(mockProcedureResult).fail(with(any(Map.class)), with(any(Failure.class)), with(any(ExitStatus.class)), with(any(Exception.class)), with(any(String[].class)));
                // getFinishTime answering 0 is allowed in any call; its use is not checked.
                allowing(mockProcedureResult).getFinishTime();
                will(returnValue(0L));

            }
        });

        // create the collector
        DummyCollector collector = new DummyCollector(mockConfStore, mockCollectorDefn);
        // Constructing the collector does not invoke execute.
        assertTrue("execute should not have been called", collector.getTimesExecuteCalled() == 0);

        
        // direct execute call
        collector.execute(mockConnection, mockCommand, 0L);
        // This is the subclass override itself, called with timestamp 0; it makes no mock calls,
        // so none are expected from it.
        assertTrue("execute should have been called", collector.getTimesExecuteCalled() == 1);
        
        // 1st execute call - threadsafe
        collector.setExecuteFailADK(false);
        // Failure.IS_NOISY is passed in every call, and the expectations do not vary with it.
        collector.execute(mockConnection, mockCommand, mockProcedureResult, Failure.IS_NOISY);
        
        // 2nd execute call - non threadsafe
        collector.execute(mockConnection, mockCommand, mockProcedureResult, Failure.IS_NOISY);

        // 3rd execute call - should be unable to get lock
        collector.setExecuteFailADK(true);
        // The failure flag is now on, so the override throws ADKException inside the four-argument
        // execute while isThreadsafe answers FALSE.
        collector.execute(mockConnection, mockCommand, mockProcedureResult, Failure.IS_NOISY);
        
        // 4th execute call - threadsafe, the failing execute should be handled
        collector.setExecuteFailADK(true);
        // The flag is still true, so the override throws again, this time with isThreadsafe
        // answering TRUE.
        collector.execute(mockConnection, mockCommand, mockProcedureResult, Failure.IS_NOISY);

    }
    
}
