/*
 * Unit tests for Agent that build it on a mocked Environment and check, call by call, how it
 * reacts to start, stop, definition changes and data queries. Each test first registers on the
 * jMock context the collaborator calls the agent must make, where oneOf means exactly once and
 * allowing means any number of times. It then drives the agent and asserts what comes back; a call
 * that no expectation matches fails the test. setUpAgent wires every service getter and the queues
 * the constructor needs. The shared setupAgentMEExpectations helper supplies the configuration of
 * the agent's own monitored entity for each start test, and the test accessor seeds or clears the
 * agent's entities between calls.
 */
package test.quest.adk.runtime;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.AgentExitState;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.Environment;
import com.raldaro.adk.configuration.component.ChangeComponentAction;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentTransaction;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.LongTermHistoryComponent;
import com.raldaro.adk.configuration.component.MEEnabledComponent;
import com.raldaro.adk.configuration.component.MERelationshipsComponent;
import com.raldaro.adk.configuration.component.OutagesComponent;
import com.raldaro.adk.configuration.component.ProcedureColumn;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.QueryConfiguration;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistenceListener;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.AbstractTransaction;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.StateTransaction;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.store.playback.PlaybackHistory;
import com.raldaro.adk.data.store.ssr.SSRService;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Collector;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.me.MonitoredEntityDefinition;
import com.raldaro.adk.runtime.me.MonitoredEntityState;
import com.raldaro.adk.runtime.me.PublishedState;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureException;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.RateReExecution;
import com.raldaro.adk.runtime.service.Service;
import com.raldaro.adk.runtime.service.concurrency.ADKQueue;
import com.raldaro.adk.runtime.service.concurrency.ImmediateExecutionQueue;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.QueueFullException;
import com.raldaro.adk.runtime.service.concurrency.Schedule;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.runtime.service.email.EmailService;
import com.raldaro.adk.runtime.service.event.ADKEvent;
import com.raldaro.adk.runtime.service.event.ADKEventHandler;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.runtime.service.lucy.LucyService;
import com.raldaro.adk.runtime.service.snmp.SnmpService;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.jmock.Expectations;
import org.junit.Before;
import org.junit.Test;

import test.quest.fixtures.EnhancedExpectations;

/**
 * Inherits the runtime-object checks, which reach the agent through getRuntimeObject. JUnit
 * creates a fresh instance for each test method, so every mock field below is rebuilt and no
 * expectation carries over from one test to the next.
 */
public class AgentTest extends RuntimeObjectAbstractCase
{
	/**
	 * Built in setUpAgent from mockEnvironment; each test works on this one instance.
	 */
	private Agent agent;

	/**
	 * Root of the agent's collaborators: the configuration store, the license service and every
	 * runtime service are fetched from it through the allowing entries in setUpAgent.
	 */
	private final Environment mockEnvironment = context.mock(Environment.class);

	private final ConfigurationStore mockConfigStore = context.mock(ConfigurationStore.class);

	/**
	 * Acts as the root definition during construction. Later it is also what a definition's
	 * toDefinitionProvider returns, and it is the root again in testGetPackagesByTechnology.
	 */
	private final DefinitionProvider mockDefProv = context.mock(DefinitionProvider.class);

	/**
	 * Properties component found during construction. Its getComponentType answers PROPERTIES,
	 * which is the only type applyConfiguration accepts.
	 */
	private final PropertiesComponent mockPropsComponent = context.mock(PropertiesComponent.class);

	/**
	 * Named explicitly because mockPackage mocks the same interface, and jMock needs distinct
	 * names for two mocks of one type. This single object plays the template, package, rule,
	 * entity, service and collector definitions across the tests; successive oneOf expectations
	 * give it a different path or type on each call.
	 */
	private final PersistentDefinition mockPerDef = context.mock(PersistentDefinition.class, "mockPerDef");

	/**
	 * Receives event handler registrations in setUp; event firing is allowed by the start tests.
	 */
	private final EventService mockEventService = context.mock(EventService.class);

	/**
	 * Transaction commits are the visible output of start, stop and disable; the tests count them
	 * with oneOf, or rule them out by leaving them unexpected.
	 */
	private final DataService mockDataService = context.mock(DataService.class);

	private final EmailService mockEmailService = context.mock(EmailService.class);

	private final SnmpService mockSnmpService = context.mock(SnmpService.class);

	private final SSRService mockSSRService = context.mock(SSRService.class);

	/**
	 * Accepts any schedule and job through the allowing entry in setUp. Scheduled jobs are
	 * recorded by the mock only and never run.
	 */
	private final ScheduleService mockScheduleService = context.mock(ScheduleService.class);

	/**
	 * Supplies the agent ID and is told to stop accepting connections during agent.stop.
	 */
	private final CommunicationsService mockCommsService = context.mock(CommunicationsService.class);

	/**
	 * Shared technology component; its path is what the agent compares with each entity's runtime
	 * technology path.
	 */
	private final TechnologyComponent mockTechnologyComponent = context.mock(TechnologyComponent.class);

	/**
	 * Passed to the communications service through setLicenseService during start.
	 */
	private final LicenseService licenseService = mock(LicenseService.class);

	/**
	 * Hands out queues only for the exact names and arguments listed in an expectation; any other
	 * queue name fails the test.
	 */
	private final ThreadService mockThreadService = mock(ThreadService.class);

	private final LucyService mockLucyService = mock(LucyService.class);

	/**
	 * Generic entity registered through the test accessor. The name it reports decides whether the
	 * agent treats it as its own entity, _agent, or as an ordinary one.
	 */
	private final MonitoredEntity mockMonitoredEntity = context.mock(MonitoredEntity.class);

	/**
	 * Package definition listed under the root in setupAgentMEExpectations. Its technology equals
	 * the agent entity's, and it has no rules, connections or procedures.
	 */
	private final PersistentDefinition mockPackage = mock(PersistentDefinition.class, "mockPackage");

	/**
	 * Returned by getUniqueAgentID. testStartWithEnabledAgentME checks that getAgentID reports
	 * this value after start.
	 */
	private static final String AGENT_ID = "ID";

	/**
	 * @throws Exception if anything goes awry.
	 */
	@Before
	public void setUpAgent() throws Exception
	{
		// One queue serves both monitoring queues of the agent entity. Before handing a job to the
		// superclass, it drops any job whose simple class name is in IGNORABLE_JOBS.
		ADKQueue queue = new ImmediateExecutionQueue()
		{
			@Override
			public void add(Job job) throws QueueFullException, ADKException
			{
				// The filter compares getSimpleName only, so it removes only the exact class names
				// listed. A job class with any other name is always passed on to super.add.
				if (!IGNORABLE_JOBS.contains(job.getClass().getSimpleName()))
					super.add(job);
			}
		};

		// Lists the calls the Agent constructor makes. Each oneOf entry must happen exactly once
		// during construction, while the allowing entries cover the service getters that later
		// tests rely on.
		checking(new EnhancedExpectations()
		{
			{
				allowing(mockEnvironment).getConfigurationStore();
				will(returnValue(mockConfigStore));
				allowing(mockEnvironment).getLicenseService();
				ret(licenseService);

				// The constructor reads the root definition once and looks up one component
				// through it. The properties component it gets back must accept setOwner exactly
				// once.
				oneOf(mockConfigStore).getRootDefinition();
				will(returnValue(mockDefProv));

				oneOf(mockDefProv).findDefinitionComponent(with(any(DefinitionPath.class)), with(any(ComponentType.class)));
				will(returnValue(mockPropsComponent));
				allowing(mockPropsComponent).getComponentType();
				will(returnValue(ComponentType.PROPERTIES));
				oneOf(mockPropsComponent).setOwner(with(any(Definition.class)));

				// The constructor also finds a definition in the hierarchy and registers a
				// persistence listener with the store, each exactly once.
				oneOf(mockDefProv).findDefinitionInHierarchy(with(any(DefinitionPath.class)));
				will(returnValue(mockPerDef));
				oneOf(mockConfigStore).registerPersistenceListener(with(any(PersistenceListener.class)));

				// The display name of that definition is read exactly once during construction.
				oneOf(mockPerDef).getDisplayName();
				will(returnValue("_agent"));

				// The agent entity's TAGS component may be looked up any number of times and is
				// always absent.
				allowing(mockDefProv).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=_agent"), ComponentType.TAGS);
				retNull();
				allowing(mockCommsService).getUniqueAgentID();
				ret(AGENT_ID);

				// Every runtime service getter is allowed any number of times, so each test may
				// reach any service without declaring it again.
				allowing(mockEnvironment).getThreadService();
				will(returnValue(mockThreadService));
				allowing(mockEnvironment).getEventService();
				will(returnValue(mockEventService));
				allowing(mockEnvironment).getDataService();
				will(returnValue(mockDataService));
				allowing(mockEnvironment).getEmailService();
				will(returnValue(mockEmailService));
				allowing(mockEnvironment).getSnmpService();
				will(returnValue(mockSnmpService));
				allowing(mockEnvironment).getSSRService();
				will(returnValue(mockSSRService));
				allowing(mockEnvironment).getCommunicationsService();
				will(returnValue(mockCommsService));
				allowing(mockEnvironment).getScheduleService();
				will(returnValue(mockScheduleService));
				allowing(mockEnvironment).getLucyService();
				ret(mockLucyService);

				// Queue names and their arguments 200 and 1 must match exactly. Both names resolve
				// to the same filtering queue.
				allowing(mockThreadService).findOrCreateQueue("monitoring._agent/std/0", 200, 1);
				will(returnValue(queue));
				allowing(mockThreadService).findOrCreateQueue("monitoring._agent/aux/1", 200, 1);
				will(returnValue(queue));
				// Any schedule with any job is accepted, so the agent can schedule work freely
				// without the test running it.
				allowing(mockScheduleService).schedule(with(any(Schedule.class)), with(any(Job.class)));

				// The package has no rules, connections or procedures, and the store holds no
				// ACTION definitions, so any walk over them finds nothing.
				allowing(mockPackage).getChildren(DefinitionType.RULE);
				ret(Collections.emptyList());
				allowing(mockPackage).getChildren(DefinitionType.CONNECTION);
				ret(Collections.emptyList());
				allowing(mockPackage).getChildren(DefinitionType.PROCEDURE);
				ret(Collections.emptyList());
				allowing(mockConfigStore).findDefinitionsByType(DefinitionType.ACTION);
				ret(Collections.emptyList());

				// Event handlers may be registered any number of times, with any list of event
				// types.
				allowing(mockEventService).registerEventHandler(with(any(ADKEventHandler.class)), with(any(List.class)));
			}
		});
		// Construction consumes the oneOf entries above. A later call to the same method, such as
		// getRootDefinition, needs a fresh expectation in the test that makes it.
		agent = new Agent(mockEnvironment);
	}

	@Override
	protected RuntimeObject getRuntimeObject()
	{
		// Gives the inherited runtime-object tests the agent built in setUpAgent.
		return agent;
	}

	/**
	 * @throws ADKException if something goes wrong
	 */
	@Test
	public void testFindMonitoredEntitiesToUpdate() throws ADKException
	{
		// mockPerDef answers four consecutive calls. jMock matches repeated oneOf entries in
		// declaration order, so each block below feeds one call: a template without technology, a
		// template with no entities, a template with a matching entity, and a package rule after
		// the entities are cleared.
		DefinitionPath pathTemplate = new DefinitionPath("AGENT/TEMPLATE=template");
		DefinitionPath pathPackage = new DefinitionPath("AGENT/PACKAGE=pkg");
		DefinitionPath pathPackageChild = new DefinitionPath("AGENT/PACKAGE=pkg/RULE=rule");

		final DefinitionPath pathTechnology = new DefinitionPath("AGENT/TECHNOLOGY=technology");

		final MonitoredEntityDefinition mockMonEnDefinition = context.mock(MonitoredEntityDefinition.class);

		context.checking(new Expectations()
		{
			{
				// First call: a template with no TECHNOLOGY component makes
				// findMonitoredEntitiesToUpdate throw ADKException.
				oneOf(mockPerDef).getDefinitionPath();
				will(returnValue(pathTemplate));
				oneOf(mockPerDef).getComponent(ComponentType.TECHNOLOGY);
				will(returnValue(null));

				// Second call: the template names pathTechnology, but no entity is registered yet,
				// so the result is empty. The entity's name must be read exactly twice over the
				// whole test.
				oneOf(mockPerDef).getDefinitionPath();
				will(returnValue(pathTemplate));
				oneOf(mockPerDef).getComponent(ComponentType.TECHNOLOGY);
				will(returnValue(mockTechnologyComponent));
				oneOf(mockTechnologyComponent).getPath();
				will(returnValue(pathTechnology));
				oneOf(mockMonitoredEntity).getMonitoredEntityName();
				will(returnValue("monen"));
				oneOf(mockMonitoredEntity).getMonitoredEntityName();
				will(returnValue("monen"));

				// Third call: the entity's runtime definition reports the same technology path as
				// the template, so the entity is selected and the result has one element.
				oneOf(mockPerDef).getDefinitionPath();
				will(returnValue(pathTemplate));
				oneOf(mockPerDef).getComponent(ComponentType.TECHNOLOGY);
				will(returnValue(mockTechnologyComponent));
				oneOf(mockTechnologyComponent).getPath();
				will(returnValue(pathTechnology));
				oneOf(mockMonitoredEntity).getRuntimeDefinition();
				will(returnValue(mockMonEnDefinition));
				oneOf(mockMonEnDefinition).getTechnologyPath();
				will(returnValue(pathTechnology));

				// Fourth call: for a rule under a package, the path is read twice and the owning
				// package is fetched by its parent path, AGENT/PACKAGE=pkg. The package's
				// technology is then read, but the list was cleared, so nothing matches.
				oneOf(mockPerDef).getDefinitionPath();
				will(returnValue(pathPackageChild));

				oneOf(mockPerDef).getDefinitionPath();
				will(returnValue(pathPackageChild));
				oneOf(mockConfigStore).findDefinitionByPath(pathPackage);
				will(returnValue(mockPerDef));
				oneOf(mockPerDef).getComponent(ComponentType.TECHNOLOGY);
				will(returnValue(mockTechnologyComponent));
				oneOf(mockTechnologyComponent).getPath();
				will(returnValue(pathTechnology));
			}
		});
		// The exception is caught into a flag rather than declared on the annotation, so the same
		// test can go on to the calls that should succeed.
		boolean failed = false;
		try { agent.getTestAccessor().findMonitoredEntitiesToUpdate(mockPerDef); }
		catch (ADKException e) { failed = true; }
		assertTrue("should have failed", failed);

		Collection<MonitoredEntity> MEs = agent.getTestAccessor().findMonitoredEntitiesToUpdate(mockPerDef);
		assertNotNull("should have empty list", MEs);
		assertTrue("should have empty list", MEs.size() == 0);

		agent.getTestAccessor().addMonitoredEntity(mockMonitoredEntity);
		MEs = agent.getTestAccessor().findMonitoredEntitiesToUpdate(mockPerDef);
		assertNotNull("should not have empty list", MEs);
		assertTrue("should not have empty list", MEs.size() == 1);

		// After clearMonitoredEntities the fourth call sees no entities, even though its
		// technology matches.
		agent.getTestAccessor().clearMonitoredEntities();
		MEs = agent.getTestAccessor().findMonitoredEntitiesToUpdate(mockPerDef);
		assertNotNull("should have empty list", MEs);
		assertTrue("should have empty list", MEs.size() == 0);
	}

	/**
	 * @throws ADKException if something goes wrong
	 */
	@Test
	public void testApplyPropertiesConfiguration() throws ADKException
	{
		// Only getComponentType is consulted. A PROPERTIES component is applied without error, and
		// any other type is rejected with IllegalArgumentException.
		context.checking(new Expectations()
		{
			{
				allowing(mockPropsComponent).getComponentType();
				will(returnValue(ComponentType.PROPERTIES));
				allowing(mockTechnologyComponent).getComponentType();
				will(returnValue(ComponentType.TECHNOLOGY));
			}
		});

		agent.applyConfiguration(mockPropsComponent);

		boolean failed = false;
		try { agent.applyConfiguration(mockTechnologyComponent); }
		catch (IllegalArgumentException e) { failed = true; }
		assertTrue("applying config for non-properties component should fail", failed);
	}

	/**
	 * @throws ADKException if something goes wrong
	 */
	@Test
	public void testStartNoMEs() throws ADKException
	{
		// Starts with no monitored-entity definitions in the store, so only the agent's own
		// entity, described by setupAgentMEExpectations, is built.
		final List<PersistentDefinition> emptyList = new ArrayList<PersistentDefinition>();

		checking(new EnhancedExpectations()
		{
			{
				// No template exists for the agent entity's technology, and its
				// technology-and-brand string is os/windows.
				allowing(mockConfigStore).findTemplateByTechnology(new DefinitionPath("/AGENT/TECHNOLOGY=application/TECHNOLOGY=ds"));
				will(returnValue(null));
				allowing(mockTechnologyComponent).getTechnologyAndBrand();
				will(returnValue("os/windows"));
				// start must start the environment, list MONITORED_ENTITY definitions and commit
				// one StateTransaction, each exactly once.
				oneOf(mockEnvironment).start();
				oneOf(mockConfigStore).findDefinitionsByType(DefinitionType.MONITORED_ENTITY);
				will(returnValue(emptyList));
				allowing(mockEventService).fireEvent(with(any(ADKEvent.class)));

				allowing(mockCommsService).setLicenseService(licenseService);

				oneOf(mockDataService).commitTransaction(with(any(StateTransaction.class)));
			}
		});

		// jMock merges expectations from several checking calls, so this block and the helper's
		// both apply to the single start call below.
		setupAgentMEExpectations();

		agent.start();
	}

	private final Collection<String> IGNORABLE_JOBS = new ArrayList<String>()
	{
		{
			add("VerifyConnectionsJob");
			add("CheckExpirationsJob");
			add("SubscribeConnectionJob");
		}
	};

	/**
	 * Describes the agent's own entity for start: its definition at the _agent entity path, the
	 * component returned for each type at that path, and one package whose technology equals the
	 * entity's.
	 */
	private void setupAgentMEExpectations() throws ADKException
	{
		// Built from DefinitionPathConstants.AGENT and the entity name. The allowing entries below
		// match only calls made with a path equal to this one.
		final DefinitionPath agentMEPath = new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, "_agent");

		// Named so that it can sit beside mockDefProv as a second DefinitionProvider mock. It
		// becomes the root definition that start reads.
		DefinitionProvider mockAgentDefinition = context.mock(DefinitionProvider.class, "Agent");
		final PlaybackHistory mockPlaybackHistory = context.mock(PlaybackHistory.class, "PlaybackHistory2");

		context.checking(new EnhancedExpectations()
		{
			{
				allowing(mockConfigStore).findDefinitionByPath(agentMEPath);
				will(returnValue(mockPerDef));

				// The enabled-package list for "0" is empty.
				allowing(mockConfigStore).getEnabledPackagePaths("0");
				ret(Collections.emptyList());

				// While the agent entity is created from its definition, each of these reads
				// happens exactly once.
				oneOf(mockPerDef).toDefinitionProvider();
				will(returnValue(mockDefProv));
				oneOf(mockPerDef).getDisplayName();
				will(returnValue("_agent"));
				oneOf(mockPerDef).getName();
				will(returnValue("_agent"));
				oneOf(mockPerDef).getDefinitionType();
				ret(DefinitionType.MONITORED_ENTITY);

				// Component lookups for the agent entity. Relationships, outages and long-term
				// history are built with no arguments, the entity is enabled, its properties set
				// clusterHostIsDynamic to false, and connection properties are a freshly created
				// default component.
				allowing(mockDefProv).findDefinitionComponent(agentMEPath, ComponentType.ME_RELATIONSHIPS);
				will(returnValue(new MERelationshipsComponent()));

				allowing(mockDefProv).findDefinitionComponent(agentMEPath, ComponentType.TECHNOLOGY);
				will(returnValue(mockTechnologyComponent));

				allowing(mockDefProv).findDefinitionComponent(agentMEPath, ComponentType.ME_ENABLED);
				will(returnValue(new MEEnabledComponent(true)));

				allowing(mockDefProv).findDefinitionComponent(agentMEPath, ComponentType.OUTAGES);
				will(returnValue(new OutagesComponent()));

				allowing(mockDefProv).findDefinitionComponent(agentMEPath, ComponentType.PROPERTIES);
				ret(new PropertiesComponent(new Property("clusterHostIsDynamic", "false")));

				allowing(mockDefProv).findDefinitionComponent(agentMEPath, ComponentType.SSR);
				will(returnValue(new LongTermHistoryComponent()));

				allowing(mockDefProv).findDefinitionComponent(agentMEPath, ComponentType.ME_CONNECTION_PROPERTIES);
				will(returnValue(ComponentType.ME_CONNECTION_PROPERTIES.createDefinitionComponent()));

				allowing(mockDefProv).findDefinitionInHierarchy(agentMEPath);
				will(returnValue(mockPerDef));

				// The technology component answers TECHNOLOGY and the ds technology path, which is
				// what the agent compares with template and package technologies.
				allowing(mockTechnologyComponent).getComponentType();
				will(returnValue(ComponentType.TECHNOLOGY));

				allowing(mockTechnologyComponent).getPath();
				will(returnValue(new DefinitionPath("AGENT/TECHNOLOGY=application/TECHNOLOGY=ds")));

				allowing(mockTechnologyComponent).setOwner(with(any(Definition.class)));

				// The root lists one package, and that package names the same ds technology as the
				// agent entity.
				allowing(mockAgentDefinition).getChildren(DefinitionType.PACKAGE);
				retList(new PersistentDefinition[] { mockPackage });

				allowing(mockPackage).getComponent(ComponentType.TECHNOLOGY);
				ret(new TechnologyComponent(new DefinitionPath("/AGENT/TECHNOLOGY=application/TECHNOLOGY=ds")));

				allowing(mockPackage).getDefinitionPath();
				ret(new DefinitionPath("/AGENT/PACKAGE=ds"));

				// From here on, root lookups are allowed any number of times and return
				// mockAgentDefinition, which replaces the single root lookup setUp consumed.
				allowing(mockConfigStore).getRootDefinition();
				will(returnValue(mockAgentDefinition));

				// Uploading relationships and firing events are both allowed, but neither is
				// required.
				allowing(mockLucyService).uploadMERelationshipsToSpotlightEssentials();
				allowing(mockEventService).fireEvent(with(any(ADKEvent.class)));
			}
		});
	}

	@Test
	public void testStartFailure()
	{
		// The RuntimeException thrown by Environment.start reaches the caller of agent.start.
		context.checking(new EnhancedExpectations()
		{
			{
				oneOf(mockEnvironment).start();
				will(throwException(new RuntimeException()));
			}
		});

		boolean failed = false;
		try { agent.start(); }
		catch (RuntimeException e) { failed = true; }
		assertTrue("start should have failed", failed);
	}

	/**
	 * @throws ADKException if something goes wrong
	 */
	@Test
	public void testStartNoMEsPlaybackAlarm() throws ADKException
	{
		// Follows the same start path as testStartNoMEs but adds no separate event-firing
		// allowance here; events are still allowed through setupAgentMEExpectations.
		final List<PersistentDefinition> emptyList = new ArrayList<PersistentDefinition>();

		context.checking(new EnhancedExpectations()
		{
			{
				allowing(mockConfigStore).findTemplateByTechnology(new DefinitionPath("/AGENT/TECHNOLOGY=application/TECHNOLOGY=ds"));
				will(returnValue(null));
				allowing(mockTechnologyComponent).getTechnologyAndBrand();
				will(returnValue("os/windows"));
				oneOf(mockEnvironment).start();
				oneOf(mockConfigStore).findDefinitionsByType(DefinitionType.MONITORED_ENTITY);
				will(returnValue(emptyList));
				allowing(mockCommsService).setLicenseService(licenseService);
				oneOf(mockDataService).commitTransaction(with(any(StateTransaction.class)));
			}
		});

		setupAgentMEExpectations();

		agent.start();
	}

	/**
	 * @throws ADKException if something goes wrong
	 */
	@Test
	public void testStartWithEnabledAgentME() throws ADKException
	{
		// The agent entity is enabled through the helper's MEEnabledComponent(true), and its
		// technology reports Windows. Other tests call this method to get a started agent that
		// holds the single entity _agent.
		context.checking(new EnhancedExpectations()
		{
			{
				allowing(mockConfigStore).findTemplateByTechnology(new DefinitionPath("/AGENT/TECHNOLOGY=application/TECHNOLOGY=ds"));
				will(returnValue(null));
				allowing(mockTechnologyComponent).getTechnologyAndBrand();
				will(returnValue("os/windows"));
				allowing(mockTechnologyComponent).isWindows();
				will(returnValue(true));
				allowing(mockCommsService).setLicenseService(licenseService);
				oneOf(mockEnvironment).start();
				oneOf(mockConfigStore).findDefinitionsByType(DefinitionType.MONITORED_ENTITY);
				will(returnValue(new ArrayList<PersistentDefinition>()));
				allowing(mockEnvironment).getScheduleService();
				will(returnValue(mockScheduleService));
				oneOf(mockDataService).commitTransaction(with(any(StateTransaction.class)));
			}
		});

		setupAgentMEExpectations();

		agent.start();
		// The ID comes from the communications service's getUniqueAgentID, which setUp allows to
		// return AGENT_ID.
		assertEquals("Agent Id is incorrect", agent.getAgentID(), AGENT_ID);
	}

	/**
	 * @throws ADKException if something goes wrong
	 */
	@Test
	public void testStop_MEStopFails() throws ADKException
	{
		// The entity's name is not _agent, and its stop throws ADKException. agent.stop must still
		// stop accepting connections and stop the environment, and it must not rethrow, because
		// the test method would then fail.
		context.checking(new EnhancedExpectations()
		{
			{
				allowing(mockMonitoredEntity).getMonitoredEntityName();
				will(returnValue("NOTAgent"));

				oneOf(mockMonitoredEntity).stop(MonitoredEntity.MEStopType.AGENT_STOPPED, false);
				will(throwException(new ADKException()));
				// The entity's state is read exactly once during shutdown.
				oneOf(mockMonitoredEntity).getMonitoredEntityState();
				will(returnValue(MonitoredEntityState.DESTROYED));
				oneOf(mockCommsService).stopAcceptingConnections();
				oneOf(mockEnvironment).stop();
			}
		});

		agent.getTestAccessor().addMonitoredEntity(mockMonitoredEntity);
		agent.stop();
	}

	/**
	 * @throws ADKException if something goes wrong
	 */
	@Test
	public void testStopAgentMEOnly() throws ADKException
	{
		// For the entity named _agent, stop gets one of its procedures, builds a result, sets the
		// result's available column and commits one transaction, all before the environment stops.
		final MonitoredEntity mockAgentMonEntity = context.mock(MonitoredEntity.class, "mockAgentMonEntity");
		final Procedure mockProcedure = context.mock(Procedure.class);
		final ProcedureResult mockProcedureResult = context.mock(ProcedureResult.class);
		final Column mockColumn = context.mock(Column.class);
		// Returned as the result's finish time.
		final long timestamp = System.currentTimeMillis();
		final Identifier mockIdentifier = context.mock(Identifier.class);
		final FixedIdentifier mockFixedIdentifier = context.mock(FixedIdentifier.class);
		// One persistent output column, whose name is read exactly once while the committed
		// transaction is built.
		final Collection<Column> outputColumns = new ArrayList<Column>();
		outputColumns.add(mockColumn);

		context.checking(new EnhancedExpectations()
		{
			{
				oneOf(mockAgentMonEntity).getMonitoredEntityName();
				will(returnValue("_agent"));
				oneOf(mockAgentMonEntity).getMonitoredEntityName();
				will(returnValue("_agent"));
				oneOf(mockAgentMonEntity).getMonitoredEntityState();
				will(returnValue(MonitoredEntityState.DESTROYED));
				oneOf(mockAgentMonEntity).getProcedure(with(any(DefinitionPath.class)));
				will(returnValue(mockProcedure));
				// Any map, string and long are accepted, so the test does not pin the values the
				// agent passes in.
				oneOf(mockProcedure).createProcedureResult(with(any(Map.class)), with(any(String.class)), with(any(Long.TYPE)));
				will(returnValue(mockProcedureResult));
				oneOf(mockProcedureResult).getColumn("available");
				will(returnValue(mockColumn));
				oneOf(mockProcedureResult).setColumn(with(any(Column.class)));
				oneOf(mockCommsService).stopAcceptingConnections();
				oneOf(mockProcedureResult).getUnqualifiedKeyColumnName();
				oneOf(mockProcedureResult).getFinishTime();
				will(returnValue(timestamp));
				oneOf(mockProcedureResult).getTableIdentifier();
				will(returnValue(mockIdentifier));
				oneOf(mockIdentifier).toFixedIdentifier();
				will(returnValue(mockFixedIdentifier));
				oneOf(mockProcedureResult).getPersistentOutputColumns();
				ret(outputColumns);
				oneOf(mockColumn).getName();
				will(returnValue("ColumnName"));

				// Exactly one transaction of any AbstractTransaction type is committed. The
				// entity's own stop is allowed here rather than required.
				oneOf(mockDataService).commitTransaction(with(any(AbstractTransaction.class)));
				allowing(mockAgentMonEntity).stop(MonitoredEntity.MEStopType.AGENT_STOPPED, false);

				oneOf(mockEnvironment).stop();
			}
		});

		agent.getTestAccessor().addMonitoredEntity(mockAgentMonEntity);
		agent.stop();
	}

	/**
	 * @throws ADKException if something goes wrong
	 */
	@Test
	public void testStopNoAvailableColumn() throws ADKException
	{
		// When the result has no available column, nothing is committed, because commitTransaction
		// is not expected. The procedure's path is read once, and shutdown still completes.
		final MonitoredEntity mockAgentMonEntity = context.mock(MonitoredEntity.class, "mockAgentMonEntity");
		final Procedure mockProcedure = context.mock(Procedure.class);
		final ProcedureResult mockProcedureResult = context.mock(ProcedureResult.class);
		final Column mockColumn = context.mock(Column.class);
		final Collection<Column> outputColumns = new ArrayList<Column>();
		outputColumns.add(mockColumn);

		context.checking(new EnhancedExpectations()
		{
			{
				oneOf(mockAgentMonEntity).getMonitoredEntityName();
				will(returnValue("_agent"));
				oneOf(mockAgentMonEntity).getMonitoredEntityName();
				will(returnValue("_agent"));
				oneOf(mockAgentMonEntity).getMonitoredEntityState();
				will(returnValue(MonitoredEntityState.DESTROYED));
				oneOf(mockAgentMonEntity).getProcedure(with(any(DefinitionPath.class)));
				will(returnValue(mockProcedure));
				oneOf(mockProcedure).createProcedureResult(with(any(Map.class)), with(any(String.class)), with(any(Long.TYPE)));
				will(returnValue(mockProcedureResult));
				oneOf(mockProcedureResult).getColumn("available");
				will(returnValue(null));
				oneOf(mockProcedure).getDefinitionPath();
				will(returnValue(null));
				oneOf(mockCommsService).stopAcceptingConnections();
				allowing(mockAgentMonEntity).stop(MonitoredEntity.MEStopType.AGENT_STOPPED, false);

				oneOf(mockEnvironment).stop();
			}
		});

		agent.getTestAccessor().addMonitoredEntity(mockAgentMonEntity);
		agent.stop();
	}

	/**
	 * @throws ADKException if something goes wrong
	 */
	@Test
	public void testStopNoAvailabilityProcedure() throws ADKException
	{
		// When the agent entity has no such procedure, no result is built, and the entity is
		// stopped exactly once.
		final MonitoredEntity mockAgentMonEntity = context.mock(MonitoredEntity.class, "mockAgentMonEntity");

		context.checking(new EnhancedExpectations()
		{
			{
				oneOf(mockAgentMonEntity).getMonitoredEntityName();
				will(returnValue("_agent"));
				oneOf(mockAgentMonEntity).getMonitoredEntityName();
				will(returnValue("_agent"));
				oneOf(mockAgentMonEntity).getMonitoredEntityState();
				will(returnValue(MonitoredEntityState.DESTROYED));
				oneOf(mockAgentMonEntity).getProcedure(with(any(DefinitionPath.class)));
				will(returnValue(null));
				oneOf(mockCommsService).stopAcceptingConnections();
				oneOf(mockAgentMonEntity).stop(MonitoredEntity.MEStopType.AGENT_STOPPED, false);

				oneOf(mockEnvironment).stop();
			}
		});

		agent.getTestAccessor().addMonitoredEntity(mockAgentMonEntity);
		agent.stop();
	}

	@Test
	public void testGetExitState()
	{
		// The exit state set through the test accessor is what getExitState returns.
		agent.getTestAccessor().setExitState(AgentExitState.CATASTROPHE);
		assertEquals("Wrong exit state returned", agent.getExitState(), AgentExitState.CATASTROPHE);
	}

	/**
	 * @throws ADKException if something goes wrong
	 */
	@Test
	public void testMonitoredEntities() throws ADKException
	{
		// Receives the StateTransaction the data service gets when _agent is disabled, through the
		// capture matcher below.
		final AtomicReference<StateTransaction> stateTransRef = new AtomicReference<StateTransaction>();

		// Before start no entity exists, so the enabled list is empty and _agent is unknown.
		assertNotNull("ME list should not be NULL", agent.getEnabledMonitoredEntities());
		assertEquals("ME list should be empty", 0, agent.getEnabledMonitoredEntities().size());
		assertNull("ME list should not contain this ME", agent.getMonitoredEntity("_agent"));

		// Reuses the start test to build and register the enabled agent entity; its expectations
		// join this test's context.
		testStartWithEnabledAgentME();
		assertEquals("ME list should not be empty", agent.getEnabledMonitoredEntities().size(), 1);

		assertNotNull("ME list should contain an ME", agent.getMonitoredEntity("_agent"));
		assertEquals("ME List should contain this ME", agent.getMonitoredEntity("_agent").getMonitoredEntityName(), "_agent");

		// Stopping an unknown name with DISABLED or DELETED throws nothing and leaves _agent in
		// place.
		agent.stopMonitoredEntity("BadName", MonitoredEntity.MEStopType.DISABLED);
		assertNotNull("ME list should contain an ME", agent.getMonitoredEntity("_agent"));
		assertEquals("ME List should contain this ME", agent.getMonitoredEntity("_agent").getMonitoredEntityName(), "_agent");
		agent.stopMonitoredEntity("BadName", MonitoredEntity.MEStopType.DELETED);
		assertNotNull("ME list should contain an ME", agent.getMonitoredEntity("_agent"));
		assertEquals("ME List should contain this ME", agent.getMonitoredEntity("_agent").getMonitoredEntityName(), "_agent");

		context.checking(new EnhancedExpectations()
		{
			{
				// Disabling _agent commits exactly one StateTransaction. The package lookups let
				// the agent read the package's properties while it does so.
				oneOf(mockDataService).commitTransaction(with(capture(any(StateTransaction.class), stateTransRef)));

				allowing(mockPackage).getDefinitionPath();
				ret(new DefinitionPath("/AGENT/PACKAGE=ds"));
				allowing(mockConfigStore).findDefinitionByPath(new DefinitionPath("/AGENT/PACKAGE=ds"));
				ret(mockPackage);
				allowing(mockPackage).getComponent(ComponentType.PROPERTIES);
				ret(new PropertiesComponent(new Property("clusterHostIsDynamic", "false")));
			}
		});
		// After disabling, _agent leaves the enabled list, but getMonitoredEntity still returns
		// it. The captured state asks for alarms to be cleared and publishes DISABLED.
		agent.stopMonitoredEntity("_agent", MonitoredEntity.MEStopType.DISABLED);
		assertNotNull("ME list should not be NULL", agent.getEnabledMonitoredEntities());
		assertEquals("ME list should be empty", 0, agent.getEnabledMonitoredEntities().size());
		assertNotNull("ME list should still contain this ME", agent.getMonitoredEntity("_agent"));

		assertNotNull("Missing transaction", stateTransRef.get());
		assertTrue("Wrong clear alarms in transaction state", stateTransRef.get().getState().isClearAlarms());
		assertEquals("Wrong published state in transaction state", PublishedState.DISABLED, stateTransRef.get().getState().getPublishedState());
	}

	/**
	 * @throws ADKException if something goes wrong
	 */
	@Test
	public void testUpdateMonitoredEntityVersion() throws ADKException
	{
		this.testStartWithEnabledAgentME();

		// An unknown name is ignored and creates no entity, and the null third argument is
		// accepted.
		agent.updateMonitoredEntityVersion("BadName", "version", null);
		assertNull("No ME should exist with this name", agent.getMonitoredEntity("BadName"));

		DefinitionPath defnPath = new DefinitionPath("AGENT/TECHNOLOGY=application/TECHNOLOGY=ds");
		// The expected path appends a TECHNOLOGY segment to the entity's ds technology path. It is
		// spelled newversion while the call passes newVersion, and the assertion needs the two to
		// compare equal.
		final DefinitionPath expectedPath = new DefinitionPath(defnPath, DefinitionType.TECHNOLOGY, "newversion");
		this.checking(new EnhancedExpectations()
		{
			{
				// The new version is persisted: the technology and properties components are each
				// set once without propagating, then the definition is written back once.
				oneOf(mockPerDef).setComponentWithoutPropagating(with(any(TechnologyComponent.class)));
				oneOf(mockPerDef).setComponentWithoutPropagating(with(any(PropertiesComponent.class)));
				oneOf(mockConfigStore).updateDefinition(with(any(PersistentDefinition.class)));
			}
		});

		agent.updateMonitoredEntityVersion("_agent", "newVersion", null);
		assertEquals("ME should have new version", expectedPath, agent.getMonitoredEntity("_agent").getTechnologyPath());
	}

	/**
	 * @throws ADKException if something goes wrong
	 */
	@Test
	public void testExecuteProcedure() throws ADKException
	{
		testStartWithEnabledAgentME();

		// fails because monitored entity is unknown
		ProcedureResult procedureResult = agent.executeProcedure("Unknown", "Unknown", "PackageName", "procedureName", null, 0L, false, Failure.IS_NOISY, RateReExecution.DISALLOWED);
		// Failures come back as a ProcedureResult carrying an exit status instead of an exception,
		// even with null arguments.
		assertNotNull("Expected executeProcedure to return a ProcedureResult", procedureResult);
		assertEquals("Expected executeProcedure to fail to execute procedure", ExitStatus.CUSTOMER_OBJECT_NOT_FOUND, procedureResult.getExitStatus());

		// fails because the procedure is unknown
		procedureResult = agent.executeProcedure("_agent", "_agent", "PackageName", "unknownProcedureName", Arguments.EMPTY_ARGUMENTS, 0L, false, Failure.IS_NOISY, RateReExecution.DISALLOWED);
		assertNotNull("Expected executeProcedure to return a ProcedureResult", procedureResult);
		assertEquals("Expected executeProcedure to fail to execute procedure", ExitStatus.CUSTOMER_OBJECT_NOT_FOUND, procedureResult.getExitStatus());
	}

	/**
	 * @throws ADKException if something goes wrong
	 */
	@Test
	public void testExecuteProcedureFails() throws ADKException
	{
		// A ProcedureException from the entity's executeProcedure is turned into a result with
		// status EXECUTION_FAILURE. The exception is built around a mock path.
		final DefinitionPath mockDefinitionPath = context.mock(DefinitionPath.class);
		checking(new EnhancedExpectations()
		{
			{
				oneOf(mockMonitoredEntity).getMonitoredEntityName();
				will(returnValue("MyProc"));
				oneOf(mockMonitoredEntity).getMonitoredEntityName();
				will(returnValue("MyProc"));

				// All eight parameters match any value, so the test does not pin how the agent
				// maps its own arguments onto the entity's call.
				oneOf(mockMonitoredEntity).executeProcedure(with(any(DefinitionPath.class)), with(any(Arguments.class)), with(any(long.class)), with(any(Boolean.class)), with(any(Boolean.class)), with(any(Failure.class)), with(any(RateReExecution.class)), with(any(Boolean.class)));
				will(throwException(new ProcedureException(mockDefinitionPath)));
			}
		});

		agent.getTestAccessor().addMonitoredEntity(mockMonitoredEntity);

		ProcedureResult procedureResult = agent.executeProcedure("MyProc", "MyProc", "PackageName", "procedureName", null, 0L, false, Failure.IS_NOISY, RateReExecution.DISALLOWED);
		assertNotNull("Expected executeProcedure to return a ProcedureResult", procedureResult);
		assertEquals("Expected executeProcedure to fail to execute procedure", ExitStatus.EXECUTION_FAILURE, procedureResult.getExitStatus());
	}

	@Test
	public void testGetServices()
	{
		// getServices returns exactly the collection the environment gives it.
		final Collection<Service> services = new ArrayList<Service>();
		checking(new EnhancedExpectations()
		{
			{
				oneOf(mockEnvironment).getServices();
				will(returnValue(services));
			}
		});
		assertEquals("services should be set to mock object", services, agent.getServices());
	}

	@Test
	public void testFindCollector()
	{
		final Collector mockCollector = context.mock(Collector.class);
		checking(new EnhancedExpectations()
		{
			{
				// The call passes MyCollector, but the only expected argument is mycollector, so
				// the agent lowercases the name before asking the environment.
				oneOf(mockEnvironment).findCollector("mycollector");
				will(returnValue(mockCollector));
			}
		});
		assertEquals("collector should be set to mock object", mockCollector, agent.findCollector("MyCollector"));
	}

	@Test
	public void testGetPackagesByTechnology()
	{
		// A package is returned when its technology path equals the one asked for and its path
		// appears in the enabled-package list for "0". Both hold for mockPerDef, which gives a
		// list of one.
		final DefinitionPath pathTechnology = new DefinitionPath("AGENT/TECHNOLOGY=windows");
		final Collection<PersistentDefinition> defns = new ArrayList<PersistentDefinition>();
		defns.add(mockPerDef);
		checking(new EnhancedExpectations()
		{
			{
				// Root lookups are allowed again, since setUp consumed its single permitted one.
				allowing(mockConfigStore).getRootDefinition();
				will(returnValue(mockDefProv));

				oneOf(mockDefProv).getChildren(DefinitionType.PACKAGE);
				will(returnValue(defns));

				oneOf(mockPerDef).getComponent(ComponentType.TECHNOLOGY);
				will(returnValue(mockTechnologyComponent));
				oneOf(mockTechnologyComponent).getPath();
				will(returnValue(pathTechnology));

				allowing(mockConfigStore).getEnabledPackagePaths("0");
				retList(new DefinitionPath[] { new DefinitionPath("/AGENT/PACKAGE=windows") });

				allowing(mockPerDef).getDefinitionType();
				ret(DefinitionType.PACKAGE);

				allowing(mockPerDef).getDefinitionPath();
				ret(new DefinitionPath("/AGENT/PACKAGE=windows"));
			}
		});

		Collection<PersistentDefinition> foundDefns = agent.getPackagesByTechnology(pathTechnology);
		assertNotNull("should have returned non null list", foundDefns);
		assertEquals("list is wrong size : ", 1, foundDefns.size());
		assertTrue("list contains mock definition", foundDefns.contains(mockPerDef));
	}

	@Test
	public void testToString()
	{
		assertEquals("agent string view not correct", agent.toString(), "Agent");
	}

	/**
	 * @throws ADKException if something goes wrong
	 */
	@Test
	public void testPersistentDefinitionAddedNoRuntime() throws ADKException
	{
		// A PACKAGE definition at the bare AGENT path reaches no entity or collector; only its
		// path and type are read.
		final DefinitionPath path1 = new DefinitionPath("AGENT");

		checking(new EnhancedExpectations()
		{
			{
				oneOf(mockPerDef).getDefinitionPath();
				will(returnValue(path1));
				oneOf(mockPerDef).getDefinitionType();
				will(returnValue(DefinitionType.PACKAGE));
			}
		});

		agent.persistentDefinitionAdded(mockPerDef);
	}

	/**
	 * @throws ADKException if something goes wrong
	 */
	@Test
	public void testPersistentDefinitionAddedCollectorDisabled() throws ADKException
	{
		// A COLLECTOR definition is handed to Environment.addCollector exactly once. No return
		// value is specified here, unlike the next test, which returns a collector.
		final DefinitionPath path1 = new DefinitionPath("/AGENT/Collector=collector");

		checking(new EnhancedExpectations()
		{
			{
				oneOf(mockPerDef).getDefinitionPath();
				will(returnValue(path1));
				allowing(mockPerDef).getDefinitionType();
				will(returnValue(DefinitionType.COLLECTOR));
				oneOf(mockEnvironment).addCollector(mockPerDef);
			}
		});

		agent.persistentDefinitionAdded(mockPerDef);
	}

	/**
	 * @throws ADKException if something goes wrong
	 */
	@Test
	public void testPersistentDefinitionAddedCollector() throws ADKException
	{
		final DefinitionPath path1 = new DefinitionPath("AGENT/Collector=collector");
		final Collector mockCollector = context.mock(Collector.class);

		checking(new EnhancedExpectations()
		{
			{
				oneOf(mockPerDef).getDefinitionPath();
				will(returnValue(path1));
				allowing(mockPerDef).getDefinitionType();
				will(returnValue(DefinitionType.COLLECTOR));
				oneOf(mockEnvironment).addCollector(mockPerDef);
				will(returnValue(mockCollector));
			}
		});

		agent.persistentDefinitionAdded(mockPerDef);
	}

	/**
	 * @throws ADKException if something goes wrong
	 */
	@Test
	public void testPersistentDefinitionAddedPackage() throws ADKException
	{
		// A PACKAGE definition is added while the entity monen exists. Its ME_ENABLED component
		// reads false, and no call on the entity beyond reading its name is expected.
		final DefinitionPath path1 = new DefinitionPath("AGENT/PACKAGE=pack");

		checking(new EnhancedExpectations()
		{
			{
				oneOf(mockMonitoredEntity).getMonitoredEntityName();
				will(returnValue("monen"));
				oneOf(mockMonitoredEntity).getMonitoredEntityName();
				will(returnValue("monen"));
				oneOf(mockPerDef).getDefinitionPath();
				will(returnValue(path1));
				allowing(mockPerDef).getDefinitionType();
				will(returnValue(DefinitionType.PACKAGE));
				allowing(mockPerDef).getName();
				will(returnValue("monen"));
				allowing(mockPerDef).getComponent(ComponentType.ME_ENABLED);
				will(returnValue(new MEEnabledComponent(false)));
			}
		});

		agent.getTestAccessor().addMonitoredEntity(mockMonitoredEntity);
		agent.persistentDefinitionAdded(mockPerDef);
	}

	/**
	 * @throws ADKException if something goes wrong
	 */
	@Test
	public void testPersistentDefinitionAddedMonEntity2() throws ADKException
	{
		// The definition's path is read twice, first as a rule path under monen's package and then
		// as monen's own path. With an empty change-action list, the entity receives exactly one
		// updateChild call.
		final DefinitionPath path1 = new DefinitionPath("AGENT/MONITORED_ENTITY=monen/PACKAGE=pack/RULE=myrule");
		final DefinitionPath path2 = new DefinitionPath("AGENT/MONITORED_ENTITY=monen");
		final Collection<Component> componentList = new ArrayList<Component>();
		Component mockComponent = context.mock(Component.class);
		componentList.add(mockComponent);

		checking(new EnhancedExpectations()
		{
			{
				oneOf(mockMonitoredEntity).getMonitoredEntityName();
				will(returnValue("monen"));
				oneOf(mockMonitoredEntity).getMonitoredEntityName();
				will(returnValue("monen"));
				oneOf(mockPerDef).getDefinitionPath();
				will(returnValue(path1));

				oneOf(mockPerDef).getDefinitionPath();
				will(returnValue(path2));
				oneOf(mockPerDef).getChangeComponentActions();
				will(returnValue(new ArrayList<ChangeComponentAction>()));
				oneOf(mockMonitoredEntity).updateChild(with(any(DefinitionPath.class)), with(any(ComponentTransaction.class)));
			}
		});

		agent.getTestAccessor().addMonitoredEntity(mockMonitoredEntity);
		agent.persistentDefinitionAdded(mockPerDef);
	}

	/**
	 * @throws ADKException if something goes wrong
	 */
	@Test
	public void testPersistentDefinitionAddedTechnology() throws ADKException
	{
		// The second path read gives a technology path. The definition's TECHNOLOGY component and
		// the entity's runtime definition both name the same path, so the definition is added to
		// the entity with addChild.
		final DefinitionPath path1 = new DefinitionPath("AGENT/PACKAGE=pack/RULE=test");
		final DefinitionPath path2 = new DefinitionPath("AGENT/TECHNOLOGY=windows");
		final MonitoredEntityDefinition mockMonEnDef = context.mock(MonitoredEntityDefinition.class);

		checking(new EnhancedExpectations()
		{
			{
				oneOf(mockMonitoredEntity).getMonitoredEntityName();
				will(returnValue("MonEn"));
				oneOf(mockMonitoredEntity).getMonitoredEntityName();
				will(returnValue("MonEn"));
				oneOf(mockPerDef).getDefinitionPath();
				will(returnValue(path1));

				oneOf(mockPerDef).getDefinitionPath();
				will(returnValue(path2));
				oneOf(mockPerDef).getComponent(ComponentType.TECHNOLOGY);
				will(returnValue(mockTechnologyComponent));
				oneOf(mockTechnologyComponent).getPath();
				will(returnValue(path2));
				oneOf(mockMonitoredEntity).getRuntimeDefinition();
				will(returnValue(mockMonEnDef));
				oneOf(mockMonEnDef).getTechnologyPath();
				will(returnValue(path2));

				oneOf(mockMonitoredEntity).addChild(with(any(PersistentDefinition.class)), with(any(DefinitionPath.class)));
			}
		});

		agent.getTestAccessor().addMonitoredEntity(mockMonitoredEntity);
		agent.persistentDefinitionAdded(mockPerDef);
	}

	/**
	 * @throws ADKException if something goes wrong
	 */
	@Test
	public void testPersistentDefinitionRemoved() throws ADKException
	{
		// Four removals of the same mock, each reading the path once and the type twice. AGENT and
		// SERVICE are refused with ADKException, while a MONITORED_ENTITY with no registered
		// entity and a COLLECTOR are accepted without error.
		final DefinitionPath pathAgent = new DefinitionPath("AGENT");
		final DefinitionPath pathService = new DefinitionPath("AGENT/SERVICE=service");
		final DefinitionPath pathMonEn = new DefinitionPath("AGENT/MONITORED_ENTITY=monen");
		final DefinitionPath pathCollector = new DefinitionPath("AGENT/COLLECTOR=collector");

		checking(new EnhancedExpectations()
		{
			{
				oneOf(mockPerDef).getDefinitionPath();
				will(returnValue(pathAgent));
				oneOf(mockPerDef).getDefinitionType();
				will(returnValue(DefinitionType.AGENT));
				oneOf(mockPerDef).getDefinitionType();
				will(returnValue(DefinitionType.AGENT));
				oneOf(mockPerDef).getDefinitionPath();
				will(returnValue(pathService));
				oneOf(mockPerDef).getDefinitionType();
				will(returnValue(DefinitionType.SERVICE));
				oneOf(mockPerDef).getDefinitionType();
				will(returnValue(DefinitionType.SERVICE));
				oneOf(mockPerDef).getDefinitionPath();
				will(returnValue(pathMonEn));
				oneOf(mockPerDef).getDefinitionType();
				will(returnValue(DefinitionType.MONITORED_ENTITY));
				oneOf(mockPerDef).getDefinitionType();
				will(returnValue(DefinitionType.MONITORED_ENTITY));
				oneOf(mockPerDef).getName();
				will(returnValue("monEn"));
				oneOf(mockPerDef).getDefinitionPath();
				will(returnValue(pathCollector));
				oneOf(mockPerDef).getDefinitionType();
				will(returnValue(DefinitionType.COLLECTOR));
				oneOf(mockPerDef).getDefinitionType();
				will(returnValue(DefinitionType.COLLECTOR));
			}
		});

		boolean failed = false;
		try { agent.persistentDefinitionRemoved(mockPerDef); }
		catch (ADKException e) { failed = true; }
		assertTrue("trying to remove AGENT should fail", failed);

		failed = false;
		try { agent.persistentDefinitionRemoved(mockPerDef); }
		catch (ADKException e) { failed = true; }
		assertTrue("trying to remove SERVICE should fail", failed);

		// These last two removals must not throw; the test method would fail if they did.
		agent.persistentDefinitionRemoved(mockPerDef);
		agent.persistentDefinitionRemoved(mockPerDef);
	}

	/**
	 * @throws ADKException if something goes wrong
	 */
	@Test
	public void persistentDefinitionChangedAgent() throws ADKException
	{
		final DefinitionPath pathAgent = new DefinitionPath("AGENT");
		Collection<ChangeComponentAction> changes = new ArrayList<ChangeComponentAction>();

		checking(new EnhancedExpectations()
		{
			{
				// Changes to the AGENT definition itself go nowhere once its path and type have
				// been read.
				oneOf(mockPerDef).getDefinitionPath();
				will(returnValue(pathAgent));
				oneOf(mockPerDef).getDefinitionType();
				will(returnValue(DefinitionType.AGENT));
			}
		});

		agent.persistentDefinitionChanged(mockPerDef, new ComponentTransaction(changes));
	}

	/**
	 * @throws ADKException if something goes wrong
	 */
	@Test
	public void persistentDefinitionChangedService() throws ADKException
	{
		// The service is looked up by the last path segment, service, and receives the transaction
		// through propagateComponentChanges.
		final DefinitionPath pathService = new DefinitionPath("AGENT/SERVICE=service");
		Collection<ChangeComponentAction> changes = new ArrayList<ChangeComponentAction>();
		final Service mockService = context.mock(Service.class);

		checking(new EnhancedExpectations()
		{
			{
				oneOf(mockPerDef).getDefinitionPath();
				will(returnValue(pathService));
				oneOf(mockPerDef).getDefinitionType();
				will(returnValue(DefinitionType.SERVICE));
				oneOf(mockEnvironment).findService("service");
				will(returnValue(mockService));

				oneOf(mockService).propagateComponentChanges(with(any(ComponentTransaction.class)));
			}
		});

		agent.persistentDefinitionChanged(mockPerDef, new ComponentTransaction(changes));
	}

	/**
	 * @throws ADKException if something goes wrong
	 */
	@Test
	public void persistentDefinitionChangedCollector() throws ADKException
	{
		// The first change finds the collector and forwards the transaction. The second finds
		// none, and persistentDefinitionChanged must throw ADKException.
		final DefinitionPath pathCollector = new DefinitionPath("AGENT/COLLECTOR=collector");

		Collection<ChangeComponentAction> changes = new ArrayList<ChangeComponentAction>();
		final Collector mockCollector = context.mock(Collector.class);

		checking(new EnhancedExpectations()
		{
			{
				oneOf(mockPerDef).getDefinitionPath();
				will(returnValue(pathCollector));
				oneOf(mockPerDef).getDefinitionType();
				will(returnValue(DefinitionType.COLLECTOR));
				oneOf(mockEnvironment).findCollector("collector");
				will(returnValue(mockCollector));

				oneOf(mockCollector).propagateComponentChanges(with(any(ComponentTransaction.class)));

				oneOf(mockPerDef).getDefinitionPath();
				will(returnValue(pathCollector));
				oneOf(mockPerDef).getDefinitionType();
				will(returnValue(DefinitionType.COLLECTOR));
				oneOf(mockEnvironment).findCollector("collector");
				will(returnValue(null));
			}
		});

		agent.persistentDefinitionChanged(mockPerDef, new ComponentTransaction(changes));

		boolean failed = false;
		try { agent.persistentDefinitionChanged(mockPerDef, new ComponentTransaction(changes)); }
		catch (ADKException e) { failed = true; }
		assertTrue("propagation should have failed", failed);
	}

	/**
	 * @throws ADKException if something goes wrong
	 */
	@Test
	public void persistentDefinitionChangedTemplate() throws ADKException
	{
		// A template change reads the path twice and reads its technology, but with no entities
		// registered, nothing is propagated.
		final DefinitionPath pathTemplate = new DefinitionPath("AGENT/TEMPLATE=template");
		Collection<ChangeComponentAction> changes = new ArrayList<ChangeComponentAction>();
		final DefinitionPath pathTechnology = new DefinitionPath("AGENT/TECHNOLOGY=technology");

		checking(new EnhancedExpectations()
		{
			{
				oneOf(mockPerDef).getDefinitionPath();
				will(returnValue(pathTemplate));
				oneOf(mockPerDef).getDefinitionPath();
				will(returnValue(pathTemplate));
				oneOf(mockPerDef).getComponent(ComponentType.TECHNOLOGY);
				will(returnValue(mockTechnologyComponent));
				oneOf(mockTechnologyComponent).getPath();
				will(returnValue(pathTechnology));
			}
		});

		agent.persistentDefinitionChanged(mockPerDef, new ComponentTransaction(changes));
	}

	/**
	 * @throws ADKException if something goes wrong
	 */
	@Test
	public void persistentDefinitionChangedPackage() throws ADKException
	{
		// A package whose technology matches the entity's runtime technology forwards the whole
		// transaction to that entity.
		final Collection<ChangeComponentAction> changes = new ArrayList<ChangeComponentAction>();
		final DefinitionPath pathPackage = new DefinitionPath("AGENT/PACKAGE=package");
		final DefinitionPath pathTechnology = new DefinitionPath("AGENT/TECHNOLOGY=technology");
		final MonitoredEntityDefinition mockMonitoredEntityDefinition = context.mock(MonitoredEntityDefinition.class);

		checking(new EnhancedExpectations()
		{
			{
				oneOf(mockMonitoredEntity).getMonitoredEntityName();
				will(returnValue("monen"));
				oneOf(mockMonitoredEntity).getMonitoredEntityName();
				will(returnValue("monen"));
				oneOf(mockPerDef).getDefinitionPath();
				will(returnValue(pathPackage));

				oneOf(mockPerDef).getDefinitionPath();
				will(returnValue(pathPackage));
				oneOf(mockPerDef).getComponent(ComponentType.TECHNOLOGY);
				will(returnValue(mockTechnologyComponent));
				oneOf(mockTechnologyComponent).getPath();
				will(returnValue(pathTechnology));
				oneOf(mockMonitoredEntity).getRuntimeDefinition();
				will(returnValue(mockMonitoredEntityDefinition));
				oneOf(mockMonitoredEntityDefinition).getTechnologyPath();
				will(returnValue(pathTechnology));

				oneOf(mockMonitoredEntity).propagateComponentChanges(with(any(ComponentTransaction.class)));
			}
		});

		agent.getTestAccessor().addMonitoredEntity(mockMonitoredEntity);
		agent.persistentDefinitionChanged(mockPerDef, new ComponentTransaction(changes));
	}

	/**
	 * @throws ADKException if something goes wrong
	 */
	@Test
	public void persistentDefinitionChangedPackageChild() throws ADKException
	{
		// For a rule under a package, the first path read is the child path and the second is the
		// package path used for the technology match. The matching entity then gets updateChild
		// rather than propagateComponentChanges.
		final Collection<ChangeComponentAction> changes = new ArrayList<ChangeComponentAction>();
		final DefinitionPath pathPackage = new DefinitionPath("AGENT/PACKAGE=package");
		final DefinitionPath pathPackageChild = new DefinitionPath("AGENT/PACKAGE=package/Rule=rule");
		final DefinitionPath pathTechnology = new DefinitionPath("AGENT/TECHNOLOGY=technology");
		final MonitoredEntityDefinition mockMonitoredEntityDefinition = context.mock(MonitoredEntityDefinition.class);

		checking(new EnhancedExpectations()
		{
			{
				oneOf(mockMonitoredEntity).getMonitoredEntityName();
				will(returnValue("monen"));
				oneOf(mockMonitoredEntity).getMonitoredEntityName();
				will(returnValue("monen"));

				oneOf(mockPerDef).getDefinitionPath();
				will(returnValue(pathPackageChild));

				oneOf(mockPerDef).getDefinitionPath();
				will(returnValue(pathPackage));
				oneOf(mockPerDef).getComponent(ComponentType.TECHNOLOGY);
				will(returnValue(mockTechnologyComponent));
				oneOf(mockTechnologyComponent).getPath();
				will(returnValue(pathTechnology));
				oneOf(mockMonitoredEntity).getRuntimeDefinition();
				will(returnValue(mockMonitoredEntityDefinition));
				oneOf(mockMonitoredEntityDefinition).getTechnologyPath();
				will(returnValue(pathTechnology));

				oneOf(mockMonitoredEntity).updateChild(with(any(DefinitionPath.class)), with(any(ComponentTransaction.class)));
			}
		});

		agent.getTestAccessor().addMonitoredEntity(mockMonitoredEntity);
		agent.persistentDefinitionChanged(mockPerDef, new ComponentTransaction(changes));
	}

	/**
	 * @throws ADKException if something goes wrong
	 */
	@Test
	public void persistentDefinitionChangedMonEntity() throws ADKException
	{
		// Four changes to the same mock. First, the path and name monen match the registered
		// entity, which propagates the transaction. Second, monen2 names no entity, so a new one
		// is built from its definition, given two queues and one job, and the existing entity is
		// told through meCreated. Third, a child of monen gets updateChild. Fourth, a child of
		// BADmonen matches nothing and is ignored.
		final Collection<ChangeComponentAction> changes = new ArrayList<ChangeComponentAction>();
		final DefinitionPath pathMonitoredEntity = new DefinitionPath("AGENT/MONITORED_ENTITY=monen");
		final DefinitionPath pathMonitoredEntityNew = new DefinitionPath("AGENT/MONITORED_ENTITY=monen2");
		final DefinitionPath pathMonitoredEntityChild = new DefinitionPath("AGENT/MONITORED_ENTITY=monen/PACKAGE=package");
		final DefinitionPath pathMonitoredEntityBadChild = new DefinitionPath("AGENT/MONITORED_ENTITY=BADmonen/PACKAGE=package");

		final DefinitionProvider mockMEDefinitionNew = mock(DefinitionProvider.class, "mockMEDefinitionNew");

		// Stands in for both monitoring queues of monen2; exactly one job must be added across
		// them.
		final ADKQueue queue = mock(ADKQueue.class);
		final DefinitionProvider root = mock(DefinitionProvider.class, "root");

		checking(new EnhancedExpectations()
		{
			{
				// Root lookups are allowed any number of times and answer with a provider that has
				// no expectations of its own.
				allowing(mockConfigStore).getRootDefinition();
				ret(root);
				// CHANGE the ME to a new name.
				oneOf(mockMonitoredEntity).getMonitoredEntityName();
				will(returnValue("monen"));
				oneOf(mockMonitoredEntity).getMonitoredEntityName();
				will(returnValue("monen"));
				// The queue names contain monen2 rather than the display name mockMEDefinitionNew.
				oneOf(mockThreadService).findOrCreateQueue("monitoring.monen2/std/0", 200, 1);
				will(returnValue(queue));
				oneOf(mockThreadService).findOrCreateQueue("monitoring.monen2/aux/1", 200, 1);
				will(returnValue(queue));
				oneOf(mockMonitoredEntity).meCreated("monen2");
				oneOf(mockPerDef).getDefinitionPath();
				will(returnValue(pathMonitoredEntity));
				oneOf(mockPerDef).getName();
				will(returnValue("monen"));
				oneOf(mockMonitoredEntity).propagateComponentChanges(with(any(ComponentTransaction.class)));
				oneOf(mockPerDef).getDefinitionPath();
				will(returnValue(pathMonitoredEntityNew));
				oneOf(mockPerDef).getName();
				will(returnValue("monen2"));
				oneOf(mockPerDef).getName();
				will(returnValue("monen2"));

				allowing(mockMEDefinitionNew).findDefinitionComponent(new DefinitionPath("/AGENT/MONITORED_ENTITY=monen2"), ComponentType.TAGS);
				retNull();

				oneOf(mockConfigStore).findDefinitionByPath(pathMonitoredEntityNew);
				ret(mockMEDefinitionNew);
				oneOf(mockMEDefinitionNew).toDefinitionProvider();
				ret(mockMEDefinitionNew);
				oneOf(mockMEDefinitionNew).findDefinitionInHierarchy(pathMonitoredEntityNew);
				ret(mockMEDefinitionNew);
				oneOf(mockMEDefinitionNew).getDisplayName();
				ret("mockMEDefinitionNew");

				// Components of the new entity: it is disabled, its technology path is os/windows,
				// and it has no long-term history, relationships or outages. Connection properties
				// come back as a PropertiesComponent.
				oneOf(mockMEDefinitionNew).findDefinitionComponent(pathMonitoredEntityNew, ComponentType.PROPERTIES);
				ret(new PropertiesComponent());
				oneOf(mockMEDefinitionNew).findDefinitionComponent(pathMonitoredEntityNew, ComponentType.SSR);
				retNull();
				oneOf(mockMEDefinitionNew).findDefinitionComponent(pathMonitoredEntityNew, ComponentType.ME_ENABLED);
				ret(new MEEnabledComponent(false));
				oneOf(mockMEDefinitionNew).findDefinitionComponent(pathMonitoredEntityNew, ComponentType.TECHNOLOGY);
				ret(new TechnologyComponent(new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows")));
				oneOf(mockMEDefinitionNew).findDefinitionComponent(pathMonitoredEntityNew, ComponentType.ME_RELATIONSHIPS);
				retNull();
				oneOf(mockMEDefinitionNew).findDefinitionComponent(pathMonitoredEntityNew, ComponentType.OUTAGES);
				retNull();
				oneOf(mockMEDefinitionNew).findDefinitionComponent(pathMonitoredEntityNew, ComponentType.ME_CONNECTION_PROPERTIES);
				ret(new PropertiesComponent());

				// The single job queued for the new entity; any job type is accepted.
				oneOf(queue).add(with(any(Job.class)));

				// Third and fourth calls: a child path under monen with type MONITORED_ENTITY
				// updates the entity, while the path under BADmonen makes no call on any entity.
				oneOf(mockPerDef).getDefinitionPath();
				will(returnValue(pathMonitoredEntityChild));
				oneOf(mockPerDef).getDefinitionType();
				ret(DefinitionType.MONITORED_ENTITY);
				oneOf(mockMonitoredEntity).updateChild(with(any(DefinitionPath.class)), with(any(ComponentTransaction.class)));
				oneOf(mockPerDef).getDefinitionPath();
				will(returnValue(pathMonitoredEntityBadChild));
			}
		});

		agent.getTestAccessor().addMonitoredEntity(mockMonitoredEntity);
		agent.persistentDefinitionChanged(mockPerDef, new ComponentTransaction(changes));

		agent.persistentDefinitionChanged(mockPerDef, new ComponentTransaction(changes));
		agent.persistentDefinitionChanged(mockPerDef, new ComponentTransaction(changes));
		agent.persistentDefinitionChanged(mockPerDef, new ComponentTransaction(changes));
	}

	/**
	 * @throws ADKException if something goes wrong
	 */
	@Test
	public void persistentDefinitionChangedOther() throws ADKException
	{
		final Collection<ChangeComponentAction> changes = new ArrayList<ChangeComponentAction>();
		final DefinitionPath pathOther = new DefinitionPath("AGENT/TECHNOLOGY=technology");

		checking(new EnhancedExpectations()
		{
			{
				oneOf(mockPerDef).getDefinitionPath();
				will(returnValue(pathOther));
				oneOf(mockPerDef).getDefinitionType();
				will(returnValue(DefinitionType.TECHNOLOGY));
			}
		});

		agent.persistentDefinitionChanged(mockPerDef, new ComponentTransaction(changes));
	}

	/**
	 * @throws ADKException if something goes wrong
	 */
	@Test
	public void testPersistMonitoredEntityVersion() throws ADKException
	{
		// The first lookup finds no definition, so ADKException is thrown before any component is
		// set. The second finds one, sets both components without propagating, and writes the
		// definition back with updateDefinition.
		final DefinitionPath mePath = new DefinitionPath("AGENT/MONITORED_ENTITY=monen");

		checking(new EnhancedExpectations()
		{
			{
				oneOf(mockConfigStore).findDefinitionByPath(mePath);
				will(returnValue(null));

				oneOf(mockConfigStore).findDefinitionByPath(mePath);
				will(returnValue(mockPerDef));
				oneOf(mockPerDef).setComponentWithoutPropagating(with(any(TechnologyComponent.class)));
				oneOf(mockPerDef).setComponentWithoutPropagating(with(any(PropertiesComponent.class)));
				oneOf(mockConfigStore).updateDefinition(mockPerDef);
			}
		});

		boolean failed = false;
		try  { agent.persistMonitoredEntityVersion(mePath, mockTechnologyComponent, mockPropsComponent); }
		catch (ADKException e) { failed = true; }
		assertTrue("should fail because no definition found for path", failed);

		agent.persistMonitoredEntityVersion(mePath, mockTechnologyComponent, mockPropsComponent);
	}

	@Test
	public void testGetColumnTimeSeries()
	{
        // The first part of each identifier is an entity name. The agent sends getColumnHistory to
        // the registered entity with that name, using the same arguments, and returns that
        // entity's history object itself.
        final Identifier iD1 = new FixedIdentifier("me1", "windows", "disks", "size");
		final Identifier iD2 = new FixedIdentifier("me2", "sqlserver", "jobs", "time");
        final Identifier iD3 = new FixedIdentifier("me3", "sqlserver", "jobs", "zero");

		final MonitoredEntity me1 = mock(MonitoredEntity.class, "me1");
		final MonitoredEntity me2 = mock(MonitoredEntity.class, "me2");

		    final ColumnHistory cts1 = new ColumnHistory(iD1);
		    final ColumnHistory cts2 = new ColumnHistory(iD1);
		    	Arguments arguments = Arguments.createArguments(CollectionUtils.createMap("a", "ant"));

		checking(new EnhancedExpectations() {{
		    	allowing(me1).getMonitoredEntityName();
		    	will(returnValue("me1"));
            allowing(me1).getColumnHistory(iD1, Arguments.EMPTY_ARGUMENTS);
            will(returnValue(cts1));

		    	allowing(me2).getMonitoredEntityName();
		    	will(returnValue("me2"));

		    	allowing(me2).getColumnHistory(iD2, arguments);
            will(returnValue(cts2));
        }});

		// Both entities must be registered before the lookups, because the agent finds the target
		// by the name each entity reports.
		agent.getTestAccessor().addMonitoredEntity(me1);
		agent.getTestAccessor().addMonitoredEntity(me2);

		final ColumnHistory columnTimeSeries1 = agent.getColumnHistory(iD1, Arguments.EMPTY_ARGUMENTS);
		assertNotNull("getColumnTimeSeries failed", columnTimeSeries1);
        assertSame("wrong ColumnHistory returned", columnTimeSeries1 , cts1);

		final ColumnHistory columnTimeSeries2 = agent.getColumnHistory(iD2, arguments);
		assertNotNull("getColumnTimeSeries failed", columnTimeSeries2);
        assertSame("wrong ColumnHistory returned", columnTimeSeries2 , cts2);

		// No entity named me3 is registered, yet a non-null history comes back that is neither
		// entity's object.
		final ColumnHistory columnTimeSeries3 = agent.getColumnHistory(iD3, Arguments.EMPTY_ARGUMENTS);
		assertNotNull("getColumnTimeSeries failed", columnTimeSeries3);
		assertNotSame("wrong ColumnHistory returned", columnTimeSeries3 , cts1);
		assertNotSame("wrong ColumnHistory returned", columnTimeSeries3 , cts2);

	}

	@Test
	public void testFindColumnDataType()
	{
		// findColumnDataType looks up the definition at the identifier's wild-entity path, then
		// reads the named column's data type from the PROCEDURE_CONTENT component.
		final Identifier iD1 = new FixedIdentifier("me1", "windows", "disks", "size");
		final Identifier iD2 = new FixedIdentifier("me2", "sqlserver", "jobs", "time");
        final Identifier iD3 = new FixedIdentifier("me2", "analysisservices", "what", "ever");

		final Definition definition = mock(PersistentDefinition.class, "procedureDefinition");
		final ProcedureContentComponent procedureContentComponent = mock(ProcedureContentComponent.class);
		final ProcedureColumn procedureColumn = mock(ProcedureColumn.class);
	    	final QueryConfiguration queryConfiguration = mock(QueryConfiguration.class);

		checking(new EnhancedExpectations()
		{
			{
				oneOf(mockConfigStore).findDefinitionByPath(iD1.toWildMEIdentifier().toDefinitionPath());
				ret(definition);
				oneOf(definition).getComponent(ComponentType.PROCEDURE_CONTENT);
				ret(procedureContentComponent);
				oneOf(procedureContentComponent).getColumn("size");
				ret(procedureColumn);
				oneOf(procedureColumn).getDataType();
				ret(DataType.DOUBLE);

				// With no definition for iD2, the result is null.
				oneOf(mockConfigStore).findDefinitionByPath(iD2.toWildMEIdentifier().toDefinitionPath());
				ret(null);
			}
		});

		DataType dataType = agent.findColumnDataType(iD1);
		assertNotNull("findColumnDataType failed", dataType);
		assertEquals("findColumnDataType failed to return correct data type;", DataType.DOUBLE, dataType);

		dataType = agent.findColumnDataType(iD2);
		assertNull("findColumnDataType return a value when it shouldn't have", dataType);

		// This second lookup for iD1 is served from a cache: the store lookup was allowed only
		// once, so another store call would fail the test.
		dataType = agent.findColumnDataType(iD1);
		assertNotNull("findColumnDataType failed", dataType);
		assertEquals("findColumnDataType failed to return correct data type;", DataType.DOUBLE, dataType);

		// After the cache is cleared, the full lookup runs again, so fresh oneOf expectations are
		// needed.
		agent.clearColumnDataTypeCache();

		this.checking(new EnhancedExpectations()
		{
			{
				oneOf(mockConfigStore).findDefinitionByPath(iD1.toWildMEIdentifier().toDefinitionPath());
				ret(definition);
				oneOf(definition).getComponent(ComponentType.PROCEDURE_CONTENT);
				ret(procedureContentComponent);
				oneOf(procedureContentComponent).getColumn("size");
				ret(procedureColumn);
				oneOf(procedureColumn).getDataType();
				ret(DataType.DOUBLE);
			}
		});
		dataType = agent.findColumnDataType(iD1);
		assertNotNull("findColumnDataType failed", dataType);
		assertEquals("findColumnDataType failed to return correct data type;", DataType.DOUBLE, dataType);

        // The procedure content has no column named ever, so the agent asks each query
        // configuration for the type of ever; the single query answers BOOLEAN.
        this.checking(new EnhancedExpectations() {{
            oneOf(mockConfigStore).findDefinitionByPath(iD3.toWildMEIdentifier().toDefinitionPath());
            ret(definition);
            oneOf(definition).getComponent(ComponentType.PROCEDURE_CONTENT);
            ret(procedureContentComponent);
            oneOf(procedureContentComponent).getColumn("ever");
            ret(null);
				oneOf(procedureContentComponent).getQueries();
				ret(CollectionUtils.createList(new QueryConfiguration[] { queryConfiguration }));
				oneOf(queryConfiguration).getDataType("ever");
				ret(DataType.BOOLEAN);
			}});

		dataType = agent.findColumnDataType(iD3);
		assertNotNull("findColumnDataType failed", dataType);
		assertEquals("findColumnDataType failed to return correct data type;", DataType.BOOLEAN, dataType);

	}

	@Test
	public void testStartWithUnrestrictedLicense() throws ADKException
	{
		// Four entities are registered before start. Each is told meCreated("_agent") exactly
		// once, and every entity except index 0, which reports isAgentME true, is started exactly
		// once with any long.
		final MonitoredEntity[] monitoredEntities = new MonitoredEntity[4];
		for (int i = 0; i < monitoredEntities.length; i++)
			monitoredEntities[i] = mock(MonitoredEntity.class, "mockMonitoredEntity" + i);

		checking(new EnhancedExpectations()
		{
			{
				oneOf(mockDataService).commitTransaction(with(any(StateTransaction.class)));

				for (int i = 0; i < monitoredEntities.length; i++)
				{
					allowing(monitoredEntities[i]).getMonitoredEntityName();
					ret("monitoredEntity" + i);
					// Every entity reports an ancestor count of 0.
					allowing(monitoredEntities[i]).getAncestorCount();
					ret(0);
					if (i == 0)
					{
						allowing(monitoredEntities[i]).isAgentME();
						retTrue();
					}
					else
					{
						oneOf(monitoredEntities[i]).start(with(any(Long.class)));
						allowing(monitoredEntities[i]).isAgentME();
						retFalse();
					}
					oneOf(monitoredEntities[i]).meCreated("_agent");
				}

				allowing(mockConfigStore).findTemplateByTechnology(new DefinitionPath("/AGENT/TECHNOLOGY=application/TECHNOLOGY=ds"));
				will(returnValue(null));
				allowing(mockTechnologyComponent).isWindows();
				will(returnValue(true));
				allowing(mockTechnologyComponent).getTechnologyAndBrand();
				will(returnValue("os/windows"));
				oneOf(mockEnvironment).start();
				oneOf(mockConfigStore).findDefinitionsByType(DefinitionType.MONITORED_ENTITY);
				will(returnValue(new ArrayList<PersistentDefinition>()));
				allowing(mockEnvironment).getScheduleService();
				will(returnValue(mockScheduleService));
				allowing(mockCommsService).setLicenseService(licenseService);
			}
		});

		setupAgentMEExpectations();

		// Registered before start so they are present when start notifies and starts the entities.
		for (int i = 0; i < monitoredEntities.length; i++)
			agent.getTestAccessor().addMonitoredEntity(monitoredEntities[i]);

		agent.start();
	}
}
