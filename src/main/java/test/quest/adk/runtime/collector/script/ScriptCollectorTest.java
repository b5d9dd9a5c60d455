/*
 * Unit-tests ScriptCollector against jMock mocks of the configuration store and its definition
 * provider. before() declares the calls the constructor is expected to make and then builds the
 * collector. Those calls look up the PROPERTIES and COLLECTOR_CONTENT components under one
 * definition path, attach both, and read the display name; the calls expected on termination are
 * declared there too. Each test adds only the expectations its own calls need: startup actions for
 * start(), and command reads for execute(). The tests cover a configuration call that touches no
 * further mocks, the thread-safety flag, four named statistics, and execution refused before start
 * and reporting script errors after it.
 */
package test.quest.adk.runtime.collector.script;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.CollectorContentComponent;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.expression.ExpressionFactory;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.script.ScriptCollector;
import com.raldaro.adk.runtime.connection.Connection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jmock.Expectations;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class ScriptCollectorTest extends MockBaseClass
{

   private ScriptCollector collector;
   private final ConfigurationStore mockConfStore = context.mock(ConfigurationStore.class);
   /**
    * Resolves to AGENT/COLLECTOR=ScriptCollector. The collector must look its components up under
    * this exact path, since the expectations in before() match on it.
    */
   private final DefinitionPath collectorDefnPath = new DefinitionPath("AGENT/COLLECTOR=" + ScriptCollector.class.getSimpleName());
   private final PropertiesComponent mockPropsComponent = context.mock(PropertiesComponent.class);
   private final CollectorContentComponent mockContentComponent = context.mock(CollectorContentComponent.class);
   private final DefinitionProvider mockDefnProvider = context.mock(DefinitionProvider.class);
   private final PersistentDefinition mockPersistentDefn = context.mock(PersistentDefinition.class);
   private final DataService dataService = mock(DataService.class);

   @Before
   public void before() throws ADKException
   {
      collector = null;

      // The expression factory is a shared singleton, so the mock data service is installed before
      // the collector is built. tableExists may then be called any number of times with any
      // identifier.
      ExpressionFactory.getInstance().setDataService(dataService);
      // Expectations for set up
      context.checking(new EnhancedExpectations()
      {
         {
            allowing(dataService).tableExists(with(any(Identifier.class)));
            retTrue();

            // get the PROPERTIES component
            oneOf(mockConfStore).getRootDefinition();
            will(returnValue(mockDefnProvider));
            oneOf(mockDefnProvider).findDefinitionComponent(collectorDefnPath, ComponentType.PROPERTIES);
            will(returnValue(mockPropsComponent));
            allowing(mockPropsComponent).getComponentType();
            will(returnValue(ComponentType.PROPERTIES));
            // setOwner is expected once with any Definition when the component is attached and
            // once more with null on termination, so attach and detach are counted separately.
            oneOf(mockPropsComponent).setOwner(with(any(Definition.class)));

            // find the content component
            oneOf(mockDefnProvider).findDefinitionComponent(collectorDefnPath, ComponentType.COLLECTOR_CONTENT);
            will(returnValue(mockContentComponent));
            allowing(mockContentComponent).getComponentType();
            will(returnValue(ComponentType.COLLECTOR_CONTENT));
            oneOf(mockContentComponent).setOwner(with(any(Definition.class)));

            // the obligatory initialize() expectations
            oneOf(mockDefnProvider).findDefinitionInHierarchy(collectorDefnPath);
            will(returnValue(mockPersistentDefn));
            oneOf(mockPersistentDefn).getDisplayName();
            will(returnValue(ScriptCollector.class.getSimpleName()));

            // apply-configuration expectation(s)
            allowing(mockPropsComponent).getProperties();
            // The empty list lets configuration be read any number of times without yielding
            // properties, which is all testDoNothingMethods permits.
            will(returnValue(new ArrayList<>()));

            // terminate
            oneOf(mockPropsComponent).setOwner(null);
            // These termination reads are declared in before(), so every test carries them. The
            // content component's error actions are read once and come back as an empty map.
            oneOf(mockContentComponent).getErrorActions();
            will(returnValue(new HashMap<>()));
         }
      });

      // Exercise the system under test
      collector = new ScriptCollector(mockConfStore);
   }

   @Test
   public void testDoNothingMethods() throws ADKException
   {
      // expect nothing
      context.checking(new Expectations()
      {
         {
            // no action expectations
         }
      });

      // The empty expectations block adds nothing, so applyConfiguration may only make calls
      // already allowed in before(); any other call on a mock fails the test.
      collector.applyConfiguration(mockPropsComponent);
   }

   @Test
   public void testIsThreadSafe()
   {
      assertTrue("should always return true", collector.isThreadSafe());
   }

   @Test
   public void testDoStartDoStop()
   {
      // expectations to support collector startup
      context.checking(new Expectations()
      {
         {
            // start() asks the store for its startup actions exactly once. The empty list means no
            // actions run between start and stop.
            oneOf(mockConfStore).getStartupActions(with(any(Class.class)));
            will(returnValue(new ArrayList<>()));
         }
      });

      collector.start();
      collector.stop();
   }

   @Test
   public void testGetStatistics()
   {
      // the list of statistics returned from the call
      Map<String, ?> map = collector.getRuntimeStatistics();

      // the map shouldn't be null
      assertNotNull("map should not be null", map);

      // query for each of the default keys
      assertTrue("map should contain entry", map.containsKey("Current Executions"));
      // Only the presence of the keys is checked, not their values, so renaming a statistic breaks
      // this test while adding one does not.
      assertTrue("map should contain entry", map.containsKey("Execution Errors"));
      assertTrue("map should contain entry", map.containsKey("Maximum Concurrent Executions"));
      assertTrue("map should contain entry", map.containsKey("Scripts Executed"));
   }

   @Test
   public void testExecute() throws ADKException
   {
      // the execution parameters mock
      final Connection mockConnection = context.mock(Connection.class);
      final Command mockCommand = context.mock(Command.class);
      final String[] errorMsg = new String[]
      {
         "Script failed at line {0}, column {1} caused by '{2}'", "1", "14", "invalid syntax"
      };

      // set up the expectations for testing
      context.checking(new Expectations()
      {
         {
            // pre-init expectations
            oneOf(mockConfStore).getStartupActions(with(any(Class.class)));
            will(returnValue(new ArrayList<>()));

            // the mock command text (with no script type) - pre-start
            oneOf(mockCommand).getProperty("language");
            // Each oneOf is used up after one call and matching moves on to the next declared
            // expectation. This first group therefore serves the first execute after start, and
            // the group below serves the second.
            will(returnValue(null));
            oneOf(mockCommand).getName();
            will(returnValue("name"));
            oneOf(mockCommand).getMonitoredEntityName();
            will(returnValue("MEName"));
            oneOf(mockCommand).getPackageName();
            will(returnValue("packageName"));
            oneOf(mockCommand).getCommandText();
            will(returnValue(" ")); // no real script content
            oneOf(mockCommand).getArguments();
            will(returnValue(Collections.emptyMap()));
            // Blank command text still validates: setValid(true) is expected for it.
            oneOf(mockCommand).setValid(true);

            // part 2: try a script with problems in it
            oneOf(mockCommand).getProperty("language");
            will(returnValue(null));
            // getName is allowing here, so further name reads in either execution are tolerated
            // once the single read above is used.
            allowing(mockCommand).getName();
            will(returnValue("name"));
            oneOf(mockCommand).getMonitoredEntityName();
            will(returnValue("MEName"));
            oneOf(mockCommand).getPackageName();
            will(returnValue("packageName"));
            oneOf(mockCommand).getCommandText();
            will(returnValue("junk+_gs(gfs)342fs(!@!Fg\\"));
            // With no will clause, the mock returns jMock's default value for this call.
            oneOf(mockCommand).getArguments();

        // the command text validation fails, set error code with error text
        oneOf(mockCommand).setErrorCode(10);
        // Error code 10 and the message array are each expected once. setValid is not expected
        // again, so marking this command valid would fail the test.
        oneOf(mockCommand).setErrorText(errorMsg);

      }});
    
    // make sure there's no execution while not started
    boolean failed = false;
    // Executing before start must throw ADKException; the flag and the assertion below turn a
    // silent success into a failure.
    try
    {
      collector.execute (mockConnection, mockCommand, 0L);
    }
    catch (ADKException ex)
    {
      failed = true;
    }
    assertTrue ("collector should fail, not started yet", failed);

    // start up the collector and retest
    collector.start ();
    // After start, the first call runs the blank script and the second runs the malformed one,
    // matching the two expectation groups above.
    collector.execute (mockConnection, mockCommand, 0L);
    collector.execute (mockConnection, mockCommand, 0L);
  }
}
