package test.quest.adk.runtime.me;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.MessageSender;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.ConfigurationStoreImpl;
import com.raldaro.adk.configuration.Environment;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.alarm.DataPersister;
import com.raldaro.adk.data.store.ssr.SSRService;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntityState;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureSubscription;
import com.raldaro.adk.runtime.service.concurrency.DeferredExecutionQueue;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.QueueFullException;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.runtime.service.lucy.LucyService;
import com.raldaro.adk.util.ReflectLib;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

import test.quest.adk.runtime.RuntimeObjectAbstractCase;
import test.quest.fixtures.EnhancedExpectations;
import test.quest.fixtures.MonitoredEntityFixtures;
import test.quest.fixtures.UnitTestEnvironment;

public class MonitoredEntityTest extends RuntimeObjectAbstractCase implements DataPersister {
	private final UnitTestEnvironment env = new UnitTestEnvironment();
	private MonitoredEntityFixtures.MEOwnerImpl meOwner;
	private LicenseService licenseService = mock(LicenseService.class);
	private LucyService lucyService = mock(LucyService.class);
	private DeferredExecutionQueue queue;
	private SSRService ssrService = mock(SSRService.class, "defaultSSR");
	private Agent agent = mock(Agent.class);

	@Test
	/**
	 * Test the implementation of subscribe.
	 * 
	 * @throws ADKException
	 */
	public void testSubscribe() throws ADKException {
		final MessageSender messageSender = ReflectLib.createNullObject(MessageSender.class);

		final ConfigurationStore configurationStore = new ConfigurationStoreImpl();

		// Create a DeferredExecutionQueue which doesn't queue the
		// MonitorConnectionJob. This will prevent the ME from trying to connect
		// so we can test the state of the ME at various points in time.
		queue = new DeferredExecutionQueue() {
			@Override
			public void add(Job job) throws QueueFullException, ADKException {
				// Matching is by simple-name substring, so renaming that job class would let it
				// reach the queue and the ME would start connecting on its own. Any other job
				// whose name contains this text is dropped too.
				if (!job.getClass().getSimpleName().contains("MonitorConnectionJob")) {
					super.add(job);
				}
			}
		};

		final MonitoredEntityFixtures.ExposedMonitoredEntity me = MonitoredEntityFixtures.createMonitoredEntity(configurationStore, meOwner, "ME1", queue, env, ssrService, licenseService, lucyService);

		// Create a procedure and add it without going through configuration
		// init.
		final DefinitionPath procedurePath = new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, "ME1", DefinitionType.PACKAGE, "pack1", DefinitionType.PROCEDURE, "proc1");
		me.getTestAccessor().putProcedure(new Procedure(procedurePath, false));

		// Make sure the ME gets connected.
		context.checking(new EnhancedExpectations() {
			{
				// oneOf requires exactly one lookup of ME1 while connecting; allowing below
				// permits any number of calls, including none.
				oneOf(agent).getMonitoredEntity("ME1");
				will(returnValue(me));
				allowing(lucyService).isHealthCheckEnabled();
				retFalse();
				allowing(ssrService).isSSREnabled();
				retTrue();
				allowing(lucyService).isMobileMonitoringEnabled();
				retFalse();
			}
		});

		// run the queued jobs and see if we're connected
		queue.runAllQueuedJobs();
		// A second pass is made so jobs queued while the first one ran are also run before the
		// state is checked.
		queue.runAllQueuedJobs();

		// assert that we're connected now
		assertEquals("Incorrect state", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());

		final Environment mockEnv = (Environment) context.mock(Environment.class);
		final ConfigurationStore mockCfgStore = (ConfigurationStore) context.mock(ConfigurationStore.class);
		// The configuration store is queried without the MONITORED_ENTITY step, so
		// AGENT/ME1/pack1/proc1 is looked up as AGENT/pack1/proc1.
		final DefinitionPath pkgProcPath = procedurePath.toPathWithoutType(DefinitionType.MONITORED_ENTITY);
		final PersistentDefinition mockProcDefn = (PersistentDefinition) context.mock(PersistentDefinition.class);
		final ProcedureContentComponent mockProcContent = (ProcedureContentComponent) context.mock(ProcedureContentComponent.class);

		context.checking(new EnhancedExpectations() {
			{
				// These expectations are set only after CONNECTED is asserted, so the environment
				// lookup is expected from subscribe and its jobs, not from connecting.
				oneOf(agent).getEnvironment();
				will(returnValue(mockEnv));
				oneOf(mockEnv).getConfigurationStore();
				will(returnValue(mockCfgStore));
				oneOf(mockCfgStore).findDefinitionByPath(with(equal(pkgProcPath)));
				will(returnValue(mockProcDefn));
				oneOf(mockProcDefn).getComponent(ComponentType.PROCEDURE_CONTENT);
				will(returnValue(mockProcContent));
				// Arguments must be read exactly twice; an empty map means proc1 takes no
				// arguments.
				two(mockProcContent).getArguments();
				will(returnValue(Collections.emptyMap()));
			}
		});

		// Add a subscription while being connected and check the queued jobs
		final ProcedureSubscription subscription = new ProcedureSubscription(agent, "subscriber", messageSender, "ME1", procedurePath, 5000, null);
		me.subscribe(subscription);

		final List<Job> jobs = queue.getJobs();
		assertNotNull("Expected some jobs to be queued", jobs);
		// The queue holds only jobs that were not yet run, since the earlier passes emptied it.
		// Only the first job's type is checked; the other two are counted but not identified.
		assertEquals("Wrong number of jobs queued;", 3, jobs.size());

		assertTrue("Expected first job to be a SubscriptionJob", me.getTestAccessor().isSubscriptionJob(jobs.get(0)));
	}

	@Test
	/**
	 * Test the implementation of unsubscribe.
	 * 
	 * @throws ADKException
	 */
	public void testUnsubscribe() throws ADKException {
		final MessageSender messageSender = ReflectLib.createNullObject(MessageSender.class);

		final ConfigurationStore configurationStore = new ConfigurationStoreImpl();

		// Create a DeferredExecutionQueue which doesn't queue the
		// MonitorConnectionJob. This will prevent the ME from trying to connect
		// so we can test the state of the ME at various points in time.
		queue = new DeferredExecutionQueue() {
			@Override
			public void add(Job job) throws QueueFullException, ADKException {
				// Same name filter as in testSubscribe; keep the two in step.
				if (!job.getClass().getSimpleName().contains("MonitorConnectionJob")) {
					super.add(job);
				}
			}
		};

		final MonitoredEntityFixtures.ExposedMonitoredEntity me = MonitoredEntityFixtures.createMonitoredEntity(configurationStore, meOwner, "ME1", queue, env, ssrService, licenseService, lucyService);

		// Create a procedure and add it without going through configuration
		// init.
		final DefinitionPath procedurePath = new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, "ME1", DefinitionType.PACKAGE, "pack1", DefinitionType.PROCEDURE, "proc1");
		me.getTestAccessor().putProcedure(new Procedure(procedurePath, false));

		// Make sure the ME gets connected.
		context.checking(new EnhancedExpectations() {
			{
				oneOf(agent).getMonitoredEntity("ME1");
				will(returnValue(me));
				allowing(lucyService).isHealthCheckEnabled();
				retFalse();
				allowing(ssrService).isSSREnabled();
				retTrue();
				allowing(lucyService).isMobileMonitoringEnabled();
				retFalse();
			}
		});

		// run the queued jobs and see if we're connected
		queue.runAllQueuedJobs();
		queue.runAllQueuedJobs();

		// assert that we're connected now
		assertEquals("Incorrect state", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());

		final Environment mockEnv = (Environment) context.mock(Environment.class);
		final ConfigurationStore mockCfgStore = (ConfigurationStore) context.mock(ConfigurationStore.class);
		final DefinitionPath pkgProcPath = procedurePath.toPathWithoutType(DefinitionType.MONITORED_ENTITY);
		final PersistentDefinition mockProcDefn = (PersistentDefinition) context.mock(PersistentDefinition.class);
		final ProcedureContentComponent mockProcContent = (ProcedureContentComponent) context.mock(ProcedureContentComponent.class);
		context.checking(new EnhancedExpectations() {
			{
				// Same lookups as in testSubscribe. Unsubscribing queues the same number of jobs
				// and reads the definition the same way.
				oneOf(agent).getEnvironment();
				will(returnValue(mockEnv));
				oneOf(mockEnv).getConfigurationStore();
				will(returnValue(mockCfgStore));
				oneOf(mockCfgStore).findDefinitionByPath(with(equal(pkgProcPath)));
				will(returnValue(mockProcDefn));
				oneOf(mockProcDefn).getComponent(ComponentType.PROCEDURE_CONTENT);
				will(returnValue(mockProcContent));
				two(mockProcContent).getArguments();
				will(returnValue(Collections.emptyMap()));
			}
		});

		final ProcedureSubscription subscription = new ProcedureSubscription(agent, "subscriber", messageSender, "ME1", procedurePath, 5000, null);
		// No subscribe comes first, so this checks that unsubscribe queues its jobs even for a
		// subscription the ME never recorded.
		me.unsubscribe(subscription);

		final List<Job> jobs = queue.getJobs();
		assertNotNull("Expected some jobs to be queued", jobs);
		assertEquals("Wrong number of jobs queued;", 3, jobs.size());

		// Only the order of the first job is asserted; the other two may change without failing
		// this test.
		assertTrue("Expected first job to be a UnsubscriptionJob", me.getTestAccessor().isUnsubscriptionJob(jobs.get(0)));
	}

}
