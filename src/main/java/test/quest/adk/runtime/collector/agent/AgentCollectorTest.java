/*
 * Unit tests for AgentCollector that run it against jMock mocks of its configuration store,
 * definition provider, owner and agent. setUp records every call the constructor makes and keeps
 * the test accessor, which exposes the command handlers directly. Each test declares the exact
 * calls a handler must make on Command and Column mocks, then invokes it. Some tests go through
 * the accessor, and others go through start() followed by execute(). A test that uses execute()
 * has to call start() first, so each one also expects the getStartupActions lookup that start()
 * makes.
 */
package test.quest.adk.runtime.collector.agent;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.AgentExitState;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.Environment;
import com.raldaro.adk.configuration.component.CollectorContentComponent;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.Outage;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.ReoccurenceType;
import com.raldaro.adk.configuration.component.schedule.IntervalScheduleConfiguration;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.agent.AgentCollector;
import com.raldaro.adk.runtime.collector.agent.AgentCollectorOwner;
import com.raldaro.adk.runtime.collector.agent.AgentCommandType;
import com.raldaro.adk.runtime.collector.agent.ThreadCheckColumn;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.service.license.LicenseService;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jmock.Expectations;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * The mocks are created when fields are initialised, so each test method, which runs on a fresh
 * instance, gets its own mocks bound to the shared context.
 */
public class AgentCollectorTest extends MockBaseClass
{
    private ConfigurationStore      mockConfigurationStore  = context.mock(ConfigurationStore.class);
    private DefinitionProvider      mockDefinitionProvider  = context.mock(DefinitionProvider.class);
    private AgentCollectorOwner     mockAgentCollectorOwner = context.mock(AgentCollectorOwner.class);
    private Agent                   mockAgent               = context.mock(Agent.class);
    /**
     * These two components are built for real in setUp and handed back from the definition
     * lookups, so the collector is constructed with genuine objects.
     */
    private PropertiesComponent     propertiesComponent;
    private CollectorContentComponent contentComponent;
    private AgentCollector          collector;
    /**
     * Reaches the collector's per-command handlers without going through execute() and its
     * command-text dispatch.
     */
    private AgentCollector.AgentCollectorTestAccessor testAccessor;

    /**
     * Each expectation here is oneOf, so the constructor must make each of these calls exactly
     * once. It reads the root definition, then the properties and collector-content components
     * under AGENT/COLLECTOR=agentcollector, then the hierarchy lookup, and finally asks the owner
     * for its agent.
     */
    @Before
    public void setUp() throws Exception
    {
        propertiesComponent = new PropertiesComponent();
        // The content component names AgentCollector by its canonical class name and carries an
        // empty map.
        contentComponent    = new CollectorContentComponent(null, true, AgentCollector.class.getCanonicalName(), Collections.emptyMap());
        context.checking(new Expectations()
        {{
            oneOf(mockConfigurationStore).getRootDefinition();
            will(returnValue(mockDefinitionProvider));
            oneOf(mockDefinitionProvider).findDefinitionComponent(new DefinitionPath("AGENT/COLLECTOR=agentcollector"), ComponentType.PROPERTIES);
            will(returnValue(propertiesComponent));
            oneOf(mockDefinitionProvider).findDefinitionComponent(new DefinitionPath("AGENT/COLLECTOR=agentcollector"), ComponentType.COLLECTOR_CONTENT);
            will(returnValue(contentComponent));
            // No will() is given, so the hierarchy lookup returns the mock framework's default
            // value.
            oneOf(mockDefinitionProvider).findDefinitionInHierarchy(new DefinitionPath("AGENT/COLLECTOR=agentcollector"));
            oneOf(mockAgentCollectorOwner).getAgent();
            will(returnValue(mockAgent));
        }});

        // The constructor must run only after the expectations are registered, because it makes
        // the calls listed above.
        collector = new AgentCollector(mockConfigurationStore, mockAgentCollectorOwner);
        testAccessor = collector.getTestAccessor();
    }

    @Test
    public void testClearPlannedOutage() throws ADKException
    {
        final Command mockCommand        = context.mock(Command.class);
        final MonitoredEntity me         = context.mock(MonitoredEntity.class);
        // Map is mocked through an unchecked cast so that values() can hand back the real list
        // below. Any entries the collector removes through that collection therefore show up in
        // the list the test asserts on.
        final Map<String, Outage> map    = (Map<String, Outage>)context.mock(Map.class);

        // Times are offsets from now in milliseconds, where 3600000 is one hour and 24 * 3600000
        // is one day. outage1 is four days back and outage3 is three days plus one hour back.
        Outage outage1 = new Outage("id1", System.currentTimeMillis() - 4 * 24 * 3600000, 3600000,false,null,null,"outage1");
        // outage2 sits 10000 ms (ten seconds) later than outage3. Because outage2 is kept and
        // outage3 is removed, the clearing cutoff must fall inside that ten-second gap.
        Outage outage2 = new Outage("id2", System.currentTimeMillis() - 3 * 24 * 3600000 - 3600000 + 10000, 3600000,false,null,null,"outage2");
        Outage outage3 = new Outage("id3", System.currentTimeMillis() - 3 * 24 * 3600000 - 3600000, 3600000,false,null,null,"outage3");
        // outage4 is two days back and is the only outage marked as reoccurring, with a DAILY
        // pattern and an interval schedule of 100.
        Outage outage4 = new Outage("id4", System.currentTimeMillis() - 2 * 24 * 3600000, 3600000, true, ReoccurenceType.DAILY, new IntervalScheduleConfiguration(100), "outage4");
        final List<Outage> list = new ArrayList<Outage>();

        list.add(outage1); list.add(outage2); list.add(outage3); list.add(outage4);

        context.checking(new EnhancedExpectations()
        {{
            // The agent returns a single entity, and the handler reads that entity's outage map.
            oneOf(mockAgent).getAllMonitoredEntities();
                retList(new MonitoredEntity[]{me});
                oneOf(me).getOutages();
                ret(map);
                oneOf(map).values();
                ret(list);
                // The entity has no definition path, and looking up a null path returns null. The
                // handler must still mark the command valid in that case.
                oneOf(me).getDefinitionPath();
                ret(null);
                oneOf(mockConfigurationStore).findDefinitionByPath(null);
                ret(null);
                oneOf(mockCommand).setValid(true);
        }});

        testAccessor.executeClearPlannedOutage(mockCommand);
        // Two entries are left, so outage1 and outage3 were removed. The surviving entries keep
        // their original relative order, with id2 before id4.
        assertTrue(list.size() == 2);
        assertEquals("id2 should not be deleted!", list.get(0).getId(), "id2");
        assertEquals("id4 should not be deleted!", list.get(1).getId(), "id4");
    }

    @Test
    public void testVersion()
    {
        final Command mockCommand        = context.mock(Command.class);
        // Mocks of the same type need distinct names in jMock, which is why each column mock gets
        // its own name.
        final Column mockDateColumn      = context.mock(Column.class, "Date");
        final Column mockNumberColumn    = context.mock(Column.class, "Number");
        final Column mockVersionColumn   = context.mock(Column.class, "Version");
        final Column mockLTHColumn       = context.mock(Column.class, "LTHVersion");

        // The version command fills four columns, Date, Number, Version and LTHVersion, with one
        // value each. Number takes an Integer and the other three take strings. The handler then
        // marks the command valid.
        context.checking(new Expectations()
        {{
            oneOf(mockCommand).getColumn("Date"); will(returnValue(mockDateColumn));
            oneOf(mockDateColumn).addValue(with(any(String.class)));
            oneOf(mockCommand).getColumn("Number"); will(returnValue(mockNumberColumn));
            oneOf(mockNumberColumn).addValue(with(any(Integer.class)));
            oneOf(mockCommand).getColumn("Version"); will(returnValue(mockVersionColumn));
            oneOf(mockVersionColumn).addValue(with(any(String.class)));
            oneOf(mockCommand).getColumn("LTHVersion"); will(returnValue(mockLTHColumn));
            oneOf(mockLTHColumn).addValue(with(any(String.class)));
            oneOf(mockCommand).setValid(true);
        }});

        testAccessor.executeVersion(mockCommand);
    }

    @Test
    public void testMemoryUsage() throws Exception
    {
        final Command mockCommand           = context.mock(Command.class);
        final Column mockMaxMemoryColumn    = context.mock(Column.class, "mockMaxMemoryColumn");
        final Column mockTotalMemoryColumn  = context.mock(Column.class, "mockTotalMemoryColumn");
        final Column mockFreeMemoryColumn   = context.mock(Column.class, "mockTreeMemoryColumn");

        // The three memory figures are each written once as a long. The values themselves are not
        // checked, because they depend on the running JVM.
        context.checking(new Expectations()
        {{
            oneOf(mockCommand).getColumn("maxMemory"); will(returnValue(mockMaxMemoryColumn));
            oneOf(mockCommand).getColumn("totalMemory"); will(returnValue(mockTotalMemoryColumn));
            oneOf(mockCommand).getColumn("freeMemory"); will(returnValue(mockFreeMemoryColumn));
            oneOf(mockMaxMemoryColumn).addValue(with(any(long.class)));
            oneOf(mockTotalMemoryColumn).addValue(with(any(long.class)));
            oneOf(mockFreeMemoryColumn).addValue(with(any(long.class)));
            oneOf(mockCommand).setValid(true);
        }});

        testAccessor.executeMemoryUsage(mockCommand);
    }

    @Test
    public void testThreadBlockCheck() throws Exception
    {
        final Command mockCommand = context.mock(Command.class);
        final Column mockNumDeadlocksColumn = context.mock(Column.class, ThreadCheckColumn.NUM_DEADLOCKS.getColumnName());
        final Column mockNumBlockedThreadsColumn = context.mock(Column.class, ThreadCheckColumn.NUM_BLOCKED_THREADS.getColumnName());
        final Column mockNumThreadsColumn = context.mock(Column.class, ThreadCheckColumn.NUM_THREADS.getColumnName());

        // The three thread-check columns are fetched by the names held in ThreadCheckColumn. Each
        // receives one int value, and any value is accepted.
        context.checking(new Expectations()
        {{
            oneOf(mockCommand).getColumn(ThreadCheckColumn.NUM_DEADLOCKS.getColumnName()); will(returnValue(mockNumDeadlocksColumn));
            oneOf(mockCommand).getColumn(ThreadCheckColumn.NUM_BLOCKED_THREADS.getColumnName()); will(returnValue(mockNumBlockedThreadsColumn));
            oneOf(mockCommand).getColumn(ThreadCheckColumn.NUM_THREADS.getColumnName()); will(returnValue(mockNumThreadsColumn));
            oneOf(mockNumDeadlocksColumn).addValue(with(any(int.class)));
            oneOf(mockNumBlockedThreadsColumn).addValue(with(any(int.class)));
            oneOf(mockNumThreadsColumn).addValue(with(any(int.class)));
            oneOf(mockCommand).setValid(true);
        }});

        testAccessor.executeThreadBlockCheck(mockCommand);
    }

    @Test
    public void testCollectorBadCommands() throws Exception
    {
        final Connection mockConnection = context.mock(Connection.class);
        final Command mockCommand = context.mock(Command.class);

        // The first execute() passes a null command, and the expectations list no call for it, so
        // the collector must ignore it without touching anything.
        context.checking(new Expectations()
        {{
            oneOf(mockConfigurationStore).getStartupActions(AgentCollector.class);
            // For an unrecognised command, the text is read twice: once to choose the handler and
            // once to build the error message.
            oneOf(mockCommand).getCommandText();
            will(returnValue("no value"));
            oneOf(mockCommand).getCommandText();
            will(returnValue("no value"));
            // Any text that is not a known command results in error code -2 and a message that
            // quotes the text inside square brackets.
            oneOf(mockCommand).setErrorCode(-2);
            oneOf(mockCommand).setErrorText("Agent collector command not recognised: [no value]");
        }});

        collector.start();
        collector.execute(mockConnection, null, 0);
        collector.execute(mockConnection, mockCommand, 0);
    }

    @Test
    public void testStopDiagnosticServer() throws Exception
    {
        final Connection mockConnection    = context.mock(Connection.class);
        final Command    mockCommand       = context.mock(Command.class);
        final Argument   mockArgument      = context.mock(Argument.class);

        context.checking(new Expectations()
        {{
            oneOf(mockConfigurationStore).getStartupActions(AgentCollector.class);

            // On the first execution, the ExitState lookup returns something other than a usable
            // Argument. The owner must then be asked to abort with AgentExitState.ABORT, and any
            // Throwable is accepted as the cause.
            oneOf(mockCommand).getCommandText();
            will(returnValue(AgentCommandType.STOP_DIAGNOSTIC_SERVER.name()));
            oneOf(mockCommand).getArgument("ExitState");
            will(returnValue("nostate"));
            oneOf(mockAgentCollectorOwner).abortDueToSomethingWrong(with(equal(AgentExitState.ABORT)), with(any(Throwable.class)));

            oneOf(mockCommand).getCommandText();
            will(returnValue(AgentCommandType.STOP_DIAGNOSTIC_SERVER.name()));
            // On the second execution, the argument's value is the name of an AgentExitState. That
            // named state, OUT_OF_MEMORY here, is what must be passed on to
            // abortDueToSomethingWrong.
            oneOf(mockCommand).getArgument("ExitState");
            will(returnValue(mockArgument));
            // getArguments() may be called any number of times, including not at all, and always
            // returns null.
            allowing(mockCommand).getArguments();
            will(returnValue(null));

            oneOf(mockArgument).getValue();
            will(returnValue(AgentExitState.OUT_OF_MEMORY.name()));
            oneOf(mockAgentCollectorOwner).abortDueToSomethingWrong(with(equal(AgentExitState.OUT_OF_MEMORY)), with(any(Throwable.class)));
        }});

        collector.start();
        collector.execute(mockConnection, mockCommand, 0);
        collector.execute(mockConnection, mockCommand, 0);
    }

    @Test
    public void testCollectorDeadlocks() throws Exception
    {
        final Connection mockConnection = context.mock(Connection.class);
        final Command mockCommand = context.mock(Command.class);
        final Column mockNumDeadlocksColumn = context.mock(Column.class, ThreadCheckColumn.NUM_DEADLOCKS.getColumnName());
        final Column mockNumBlockedThreadsColumn = context.mock(Column.class, ThreadCheckColumn.NUM_BLOCKED_THREADS.getColumnName());
        final Column mockNumThreadsColumn = context.mock(Column.class, ThreadCheckColumn.NUM_THREADS.getColumnName());

        // Deadlocked threads never recover, so deadlocks left by earlier tests in the same JVM are
        // counted first. This makes the expected total relative to that baseline.
        long[] deadlockedThreads = ManagementFactory.getThreadMXBean().findDeadlockedThreads();

        // ThreadMXBean.findDeadlockedThreads returns null rather than an empty array when no
        // threads are deadlocked.
        if (deadlockedThreads == null)
            deadlockedThreads = new long[]{ };

        final int preexistingDeadlocks = deadlockedThreads.length;

        context.checking(new EnhancedExpectations()
        {{
            oneOf(mockConfigurationStore).getStartupActions(AgentCollector.class);

            // CAUSE_DEADLOCK only has to mark the command valid; the deadlock itself is set up by
            // the collector after execute() returns.
            oneOf(mockCommand).getCommandText(); // first call to execute
            will(returnValue("CAUSE_DEADLOCK"));
            oneOf(mockCommand).setValid(true);

            oneOf(mockCommand).getCommandText(); // second call to execute
            will(returnValue("DEADLOCK"));
            // The DEADLOCK command runs the thread check.
            oneOf(mockCommand).getColumn(ThreadCheckColumn.NUM_DEADLOCKS.getColumnName()); will(returnValue(mockNumDeadlocksColumn));
            oneOf(mockCommand).getColumn(ThreadCheckColumn.NUM_BLOCKED_THREADS.getColumnName()); will(returnValue(mockNumBlockedThreadsColumn));
            oneOf(mockCommand).getColumn(ThreadCheckColumn.NUM_THREADS.getColumnName()); will(returnValue(mockNumThreadsColumn));
            // The deadlock count must equal the baseline plus two. For example, with no earlier
            // deadlocks it must be exactly 2, and with two left over from before it must be 4.
            oneOf(mockNumDeadlocksColumn).addValue(2 + preexistingDeadlocks);
            oneOf(mockNumBlockedThreadsColumn).addValue(with(any(int.class)));
            oneOf(mockNumThreadsColumn).addValue(with(any(int.class)));
            oneOf(mockCommand).setValid(true);
        }});

        collector.start();
        collector.execute(mockConnection, mockCommand, 0);
        Thread.sleep(10000); // give time for collector to spot that it's been asked do to cause deadlock
        collector.execute(mockConnection, mockCommand, 0);
    }

    @Test
    public void testLicenseUsage() throws Exception
    {
        final Environment mockEnv = context.mock(Environment.class);
        final LicenseService mockLicenseService = context.mock(LicenseService.class);
        final Collection<MonitoredEntity> mes = new ArrayList<MonitoredEntity>();
        final MonitoredEntity mockME1 = context.mock(MonitoredEntity.class, "mockME1");
        final MonitoredEntity mockME2 = context.mock(MonitoredEntity.class, "mockME2");
        mes.add(mockME1);
        mes.add(mockME2);

        final Command mockCommand = context.mock(Command.class);
        final Column mockInstanceCountColumn = context.mock(Column.class, "mockInstanceCountColumn");
        final Column mockLicenseKeyColumn = context.mock(Column.class, "mockLicenseKeyColumn");
        final Column mockHostNameColumn = context.mock(Column.class, "mockHostNameColumn");
        final Column mockSiteMessageColumn = context.mock(Column.class, "mockSiteMessageColumn");
        final Column mockProductIdColumn = context.mock(Column.class, "mockProductIdColumn");

        context.checking(new Expectations()
        {{

            // The license handler gets the license service through the agent's environment.
            oneOf(mockAgent).getEnvironment();
            will(returnValue(mockEnv));
            oneOf(mockEnv).getLicenseService();
            will(returnValue(mockLicenseService));

            // cycle through licensed entities
            oneOf(mockAgent).getAllMonitoredEntities();
            will(returnValue(mes));
            // The two entities report licensed values of 1 and 0. The instance count written below
            // is accepted as any long, so the test does not check how the two values are combined.
            oneOf(mockME1).licensedValue();
            will(returnValue(1));
            oneOf(mockME2).licensedValue();
            will(returnValue(0));

            // write output
            oneOf(mockLicenseService).getLicenseKey();
            will(returnValue(""));
            oneOf(mockLicenseService).getLicenseSiteMessage();
            will(returnValue(""));

            // Five columns are each fetched once and receive one value. Only the license key and
            // site message come from a mock; the host name and product id come from elsewhere, so
            // for those the test only checks that some string is written.
            oneOf(mockCommand).getColumn("InstanceCount"); will(returnValue(mockInstanceCountColumn));
            oneOf(mockCommand).getColumn("LicenseKey"); will(returnValue(mockLicenseKeyColumn));
            oneOf(mockCommand).getColumn("HostName"); will(returnValue(mockHostNameColumn));
            oneOf(mockCommand).getColumn("SiteMessage"); will(returnValue(mockSiteMessageColumn));
            oneOf(mockCommand).getColumn("ProductId"); will(returnValue(mockProductIdColumn));
            oneOf(mockInstanceCountColumn).addValue(with(any(long.class)));
            oneOf(mockLicenseKeyColumn).addValue(with(any(String.class)));
            oneOf(mockHostNameColumn).addValue(with(any(String.class)));
            oneOf(mockSiteMessageColumn).addValue(with(any(String.class)));
            oneOf(mockProductIdColumn).addValue(with(any(String.class)));
            oneOf(mockCommand).setValid(true);
        }});

        testAccessor.executeLicenseUsage(mockCommand);
    }
}
