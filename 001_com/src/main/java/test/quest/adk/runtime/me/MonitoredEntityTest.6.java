package test.quest.adk.runtime.me;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.comm.MessageSender;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.Environment;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.MEConnectionPropertiesComponent;
import com.raldaro.adk.configuration.component.MEEnabledComponent;
import com.raldaro.adk.configuration.component.MERelationshipsComponent;
import com.raldaro.adk.configuration.component.OutagesComponent;
import com.raldaro.adk.configuration.component.ProcedureColumn;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.component.ProcedureScheduleComponent;
import com.raldaro.adk.configuration.component.QueryConfiguration;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.component.TriggerAlarmConfiguration;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.AbstractTransaction;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.StateTransaction;
import com.raldaro.adk.data.alarm.DataPersister;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.store.ssr.SSRService;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.me.MonitoredEntityOwner;
import com.raldaro.adk.runtime.me.MonitoredEntityState;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureExecutionKey;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.ProcedureSubscription;
import com.raldaro.adk.runtime.service.concurrency.DeferredExecutionQueue;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.runtime.service.email.EmailService;
import com.raldaro.adk.runtime.service.event.ADKEvent;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.runtime.service.lucy.LucyService;
import com.raldaro.adk.runtime.service.snmp.SnmpService;
import com.raldaro.adk.util.ReflectLib;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

import test.quest.adk.runtime.RuntimeObjectAbstractCase;
import test.quest.fixtures.EnhancedExpectations;
import test.quest.fixtures.UnitTestUtilities;

/**
 * The test itself is passed as the last MonitoredEntity constructor argument, so it acts as the
 * DataPersister for every entity built here.
 */
public class MonitoredEntityTest extends RuntimeObjectAbstractCase implements DataPersister {

	private ConfigurationStore cfgStore;
	private CommunicationsService commsService;
	private ConfigurationStore configurationStore;
	private DataService dataService;
	private LicenseService licenseService = mock(LicenseService.class);
	private LucyService lucyService = mock(LucyService.class);
	private EmailService emailService;
	private SnmpService snmpService;
	private EventService eventService;
	private MonitoredEntityOwner mockMEOwner = mock(MonitoredEntityOwner.class);
	private DeferredExecutionQueue queue;
	private SSRService ssrService = mock(SSRService.class, "defaultSSR");
	private ThreadService threadService;
	private Agent agent = mock(Agent.class);

	@Test
	public void testDoSubscribeAndDoUnsubscribe() throws ADKException
	{
		// This local queue hides the field of the same name. It is passed twice to the
		// constructor, so all jobs land in one queue and runFirstJob steps through them strictly
		// in order.
		DeferredExecutionQueue queue = new DeferredExecutionQueue();
		MessageSender messageSender1 = ReflectLib.createNullObject(MessageSender.class);
		MessageSender messageSender2 = ReflectLib.createNullObject(MessageSender.class);

		EventService mockEventService = context.mock(EventService.class);
		DataService mockDataService = context.mock(DataService.class);
		CommunicationsService mockCommunicationsPlugin = context.mock(CommunicationsService.class);
		EmailService mockEMailService = context.mock(EmailService.class);
		ThreadService mockThreadService = context.mock(ThreadService.class);
		Procedure mockProcedure = context.mock(Procedure.class);

		// Autosave is turned off before any definitions are added to the store.
		cfgStore.getTestAccessor().setAutoSave(false);
		// mock up AGENT package definition
		DefinitionPath packagePath = new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.PACKAGE, "sqlserver");
		DefinitionPath procedurePath = new DefinitionPath(packagePath, DefinitionType.PROCEDURE, "proc1");

		PersistentDefinition packageDefinition = new PersistentDefinition(packagePath);
		// The package and the ME (below) carry the same technology path. The owner mock returns
		// this package for any technology lookup, so the ME picks up proc1 from it.
		packageDefinition.setComponent(new TechnologyComponent(new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=sqlserver")));
		cfgStore.addDefinition(packageDefinition);

		// mock up monitored entity definition
		DefinitionProvider meDefinition = new DefinitionProvider(new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, "me1"));
		meDefinition.setComponent(new OutagesComponent());
		meDefinition.setComponent(new MEEnabledComponent(true));
		meDefinition.setComponent(new MEConnectionPropertiesComponent());
		meDefinition.setComponent(new TechnologyComponent(new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=sqlserver")));
		meDefinition.setComponent(new MERelationshipsComponent());
		meDefinition.setDefinitionProviderPath(DefinitionPathConstants.AGENT);
		cfgStore.addDefinition(meDefinition);

		// mock up procedure definition
		PersistentDefinition procedureDefinition = new PersistentDefinition(procedurePath);
		List<ProcedureColumn> columns = Collections.emptyList();
		List<QueryConfiguration> queries = Collections.emptyList();
		List<DefinitionPath> rules = Collections.emptyList();
		List<TriggerAlarmConfiguration> triggerAlarms = Collections.emptyList();
		// The argument map is empty, so every key for this procedure is built from
		// Arguments.EMPTY_ARGUMENTS below.
		procedureDefinition.setComponent(new ProcedureContentComponent("", false, null, rules, null,
				null, null, null, columns, Collections.<String, String>emptyMap(), queries, triggerAlarms, 0, true, false,
				false, false, null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false));
		// The 60000 here is the default interval. The job reports it when no subscription is
		// active, both before the first subscribe and after the last unsubscribe.
		procedureDefinition.setComponent(new ProcedureScheduleComponent(true, true, 60000));
		packageDefinition.addDefinition(procedureDefinition);

		Collection<PersistentDefinition> packages = new ArrayList<>();
		packages.add(packageDefinition);

		context.checking(new EnhancedExpectations() {
			{
				allowing(mockEventService).fireEvent((ADKEvent) with(any(ADKEvent.class)));
				allowing(mockMEOwner).getPackagesByTechnology((DefinitionPath) with(any(DefinitionPath.class)));
				will(returnValue(packages));
				allowing(mockMEOwner).getDomain(); will(returnValue("domain"));
				allowing(lucyService).isHealthCheckEnabled(); retFalse();
				allowing(ssrService).isSSREnabled(); retTrue();
				allowing(lucyService).isMobileMonitoringEnabled(); retFalse();
				allowing(mockDataService).handleProcedureResult( (DefinitionPath) with(any(DefinitionPath.class)), (ProcedureResult) with(any(ProcedureResult.class)), (Arguments) with(any(Arguments.class)), (Procedure) with(any(Procedure.class)) );
				allowing(mockDataService).getColumnHistory((Identifier) with(any(Identifier.class)), (Arguments) with(any(Arguments.class))); will(returnValue(null));
				// Exactly one StateTransaction commit is allowed across the whole test. A second
				// state change that commits would fail the test.
				oneOf(mockDataService).commitTransaction( (AbstractTransaction) with(any(StateTransaction.class)));
			}
		});

		// The same queue is passed for both queue parameters, and SnmpService is null.
		MonitoredEntity me = new MonitoredEntity(cfgStore, mockMEOwner, "ME1", queue,
				queue, mockEventService, mockDataService, mockCommunicationsPlugin, mockEMailService, null, mockThreadService, ssrService, licenseService, lucyService, this);
		me.start();
		// This runs only the start job queued by start().
		queue.runFirstJob();

		MonitoredEntity.MonitoredEntityTestAccessor testAccessor = me.getTestAccessor();
		// Monitor connection jobs are dropped so that the queue later holds exactly the one
		// procedure job asserted at line 192.
		testAccessor.removeMEMonitorConnectionJobs();

		queue.runFirstJob();

		assertEquals("Incorrect state", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());

		context.checking(new EnhancedExpectations() {
			{ allowing(agent).getMonitoredEntity("ME1"); will(returnValue(me)); }
		});

		// Subscriptions and the mocked procedure use this ME-qualified form of the procedure path.
		// The definition lookup below still uses the plain procedurePath.
		DefinitionPath pathWithType = procedurePath.toPathWithType(DefinitionType.AGENT, DefinitionType.MONITORED_ENTITY, "ME1");

		final Environment mockEnv = context.mock(Environment.class);
		final ConfigurationStore mockCfgStore = context.mock(ConfigurationStore.class);
		final PersistentDefinition mockProcDefn = context.mock(PersistentDefinition.class);
		final ProcedureContentComponent mockProcContent = context.mock(ProcedureContentComponent.class);

		// These expectations are used up by the ProcedureSubscription constructor, including
		// exactly two getArguments calls. Each new subscription needs a fresh copy, which is why
		// the block repeats before procedureSubscription2.
		context.checking(new EnhancedExpectations() {
			{
				oneOf(agent).getEnvironment();
					will(returnValue(mockEnv));
				oneOf(mockEnv).getConfigurationStore();
					will(returnValue(mockCfgStore));
				oneOf(mockCfgStore).findDefinitionByPath( with(equal(procedurePath)));
					will(returnValue(mockProcDefn));
				oneOf(mockProcDefn).getComponent(ComponentType.PROCEDURE_CONTENT);
					will(returnValue(mockProcContent));
				two(mockProcContent).getArguments();
					will(returnValue(Collections.<String, String> emptyMap()));
			}
		});

		ProcedureSubscription procedureSubscription1 = new ProcedureSubscription(agent, "subscriber", messageSender1, "ME1", pathWithType, 5000, null);

		// The mocked procedure returns the same path and an empty argument map as the queued job,
		// so a key built from it compares equal to the job's key.
		context.checking(new EnhancedExpectations() {
			{ allowing(mockProcedure).getDefinitionPath(); will(returnValue(pathWithType));
				allowing(mockProcedure).getArguments(); will(returnValue(Collections.<String, String>emptyMap())); }
		});

		List<Job> jobs = queue.getJobs();

		assertNotNull("Expected a job to be queued", jobs);
		assertEquals("Expected one job to be queued;", 1, jobs.size());
		assertEquals("Expected Job execution interval to be as per definition;", 60000, testAccessor.calculateExecutionInterval(jobs.get(0)));

		me.subscribe(procedureSubscription1);
		// Subscribing queues a job of its own. Running it leaves a single procedure job whose
		// interval is the subscription's 5000, replacing the scheduled 60000.
		queue.runFirstJob();

		jobs = queue.getJobs();
		assertEquals("Expected a Procedure job to be queued;", 1, jobs.size());
		assertTrue("Expected a Procedure job to be queued", testAccessor.isNonInteractiveProcedureJob(jobs.get(0)));

		ProcedureExecutionKey procedureExecutionKey = new ProcedureExecutionKey(mockProcedure, Arguments.EMPTY_ARGUMENTS);
		assertEquals("Expected Procedure job to have correct key", new ProcedureExecutionKey(mockProcedure, Arguments.EMPTY_ARGUMENTS), testAccessor.getProcedureJobKey(jobs.get(0)));
		assertTrue("Expected ProcedureSubscriptions to be created", testAccessor.doesProcedureSubscriptionsExist(procedureExecutionKey));
		assertTrue("Expected ProcedureSubscriptions to contain procedure subscription", testAccessor.doesProcedureSubscriptionsContain(procedureSubscription1));
		assertEquals("Expected Job execution interval to be changed;", 5000, testAccessor.calculateExecutionInterval(jobs.get(0)));

		context.checking(new EnhancedExpectations() {
			{
				oneOf(agent).getEnvironment();
					will(returnValue(mockEnv));
				oneOf(mockEnv).getConfigurationStore();
					will(returnValue(mockCfgStore));
				oneOf(mockCfgStore).findDefinitionByPath( with(equal(procedurePath)));
					will(returnValue(mockProcDefn));
				oneOf(mockProcDefn).getComponent(ComponentType.PROCEDURE_CONTENT);
					will(returnValue(mockProcContent));
				two(mockProcContent).getArguments();
					will(returnValue(Collections.<String, String> emptyMap()));
			}
		});

		ProcedureSubscription procedureSubscription2 = new ProcedureSubscription(agent, "subscriber2", messageSender2, "ME1", pathWithType, 3000, null);

		// Add a second subscription with faster exec rate
		me.subscribe(procedureSubscription2);
		// The subscribe job waits behind the existing procedure job until runFirstJob runs it.
		List<Job> jobs1 = queue.getJobs();

		assertNotNull("Expected a job to be queued", jobs1);
		assertEquals("Expected two jobs to be queued;", 2, jobs1.size());

		queue.runFirstJob();
		jobs1 = queue.getJobs();

		assertEquals("Expected a Procedure job to be queued;", 1, jobs1.size());
		assertTrue("Expected a Procedure job to be queued", testAccessor.isNonInteractiveProcedureJob(jobs1.get(0)));

		ProcedureExecutionKey procedureExecutionKey1 = new ProcedureExecutionKey(mockProcedure, Arguments.EMPTY_ARGUMENTS);
		assertEquals("Expected Procedure job to have correct key", new ProcedureExecutionKey(mockProcedure, Arguments.EMPTY_ARGUMENTS), testAccessor.getProcedureJobKey(jobs1.get(0)));
		assertTrue("Expected ProcedureSubscriptions to be created", testAccessor.doesProcedureSubscriptionsExist(procedureExecutionKey1));
		assertTrue("Expected ProcedureSubscriptions to contain procedure subscription", testAccessor.doesProcedureSubscriptionsContain(procedureSubscription2));
		// With rates of 5000 and 3000 active, the job runs at 3000, the smallest rate of the
		// active subscriptions.
		assertEquals("Expected Job execution interval to be changed;", 3000, testAccessor.calculateExecutionInterval(jobs1.get(0)));

		// Remove second subscription - should leave first one still running.
		procedureSubscription2.unsubscribe();

		// Unsubscribing also queues a job, so the count is two until it runs.
		List<Job> jobs2 = queue.getJobs();
		assertNotNull("Expected a job to be queued", jobs2);
		assertEquals("Expected two jobs to be queued;", 2, jobs2.size());

		queue.runFirstJob();
		jobs2 = queue.getJobs();

		assertEquals("Expected a Procedure job to be queued;", 1, jobs2.size());
		assertTrue("Expected a Procedure job to be queued", testAccessor.isNonInteractiveProcedureJob(jobs2.get(0)));
		assertEquals("Expected Procedure job to have correct key", new ProcedureExecutionKey(mockProcedure, Arguments.EMPTY_ARGUMENTS), testAccessor.getProcedureJobKey(jobs2.get(0)));
		assertFalse("Expected ProcedureSubscriptions to no longer contain procedure subscription", testAccessor.doesProcedureSubscriptionsContain(procedureSubscription2));
		// Only procedureSubscription1 remains, so the interval returns to its 5000.
		assertEquals("Expected Job execution interval to be changed;", 5000, testAccessor.calculateExecutionInterval(jobs2.get(0)));

		procedureSubscription1.unsubscribe();

		List<Job> jobs3 = queue.getJobs();
		assertNotNull("Expected a job to be queued", jobs3);
		assertEquals("Expected two jobs to be queued;", 2, jobs3.size());

		queue.runFirstJob();
		jobs3 = queue.getJobs();

		assertEquals("Expected a Procedure job to be queued;", 1, jobs3.size());
		assertTrue("Expected a Procedure job to be queued", testAccessor.isNonInteractiveProcedureJob(jobs3.get(0)));
		assertEquals("Expected Procedure job to have correct key", new ProcedureExecutionKey(mockProcedure, Arguments.EMPTY_ARGUMENTS), testAccessor.getProcedureJobKey(jobs3.get(0)));
		assertFalse("Expected ProcedureSubscriptions to no longer contain procedure subscription", testAccessor.doesProcedureSubscriptionsContain(procedureSubscription1));
		// With no subscriptions left, the procedure job stays queued and falls back to the 60000
		// schedule interval.
		assertEquals("Expected Job execution interval to be changed;", 60000, testAccessor.calculateExecutionInterval(jobs3.get(0)));
	}

	@Test
	public void testGetColumnTimeSeries() throws Exception {
		mockupMEDefinition();
		// This test uses the fields, not the locals of the test above. Both queue parameters again
		// receive the same queue.
		MonitoredEntity me = new MonitoredEntity(configurationStore, mockMEOwner, "me", queue, queue,
                eventService, dataService, commsService, emailService, snmpService, threadService, ssrService, licenseService, lucyService, this);
		context.checking(new EnhancedExpectations() {
			{
				// The single StateTransaction commit comes from the connection step.
				oneOf(dataService).commitTransaction( (AbstractTransaction) with(any(StateTransaction.class)));
				allowing(ssrService).isSSREnabled(); retTrue();
			}
		});
		me.start();

		// Full run will -
		// 1. start (and connect to environment)
		// 2. request procedure run (and receive results)
		queue.runAllQueuedJobs();
		// Each pass runs only the jobs queued at that point, which is why two passes are needed.
		queue.runAllQueuedJobs();

		Identifier errorID = new FixedIdentifier("me", "sqlserver", "proc", "_exit");
		ColumnHistory errorCTS = me.getColumnHistory(errorID, Arguments.EMPTY_ARGUMENTS);
		assertNotNull("getColumnTimeSeries failed to return a series", errorCTS);
		assertEquals("Wrong size ColumnHistory", 1, errorCTS.size());
		// The _exit column holds the procedure's exit status, stored as a long.
		assertEquals("Wrong exit code", ExitStatus.EXECUTION_SUCCESS.getExitValue(), errorCTS.getLastColumn().getLongValue(0));

		Identifier columnID = new FixedIdentifier("me", "sqlserver", "proc", "col");
		ColumnHistory col1CTS = me.getColumnHistory(columnID, Arguments.EMPTY_ARGUMENTS);
		assertNotNull("getColumnTimeSeries failed to return a series", col1CTS);
		assertEquals("Wrong size ColumnHistory", 1, col1CTS.size());
		Column col1 = col1CTS.getLastColumn();
		assertNotNull("ColumnHistory has no columns", col1);
		assertEquals("col1 has wrong value", 1d, col1.getDoubleValue(0), 0.005f );
		col1CTS.findPreviousColumn(col1);

		// Waiting for the clock to tick gives the second run a later timestamp. The check at the
		// end compares timestamps to prove a new column was stored.
		UnitTestUtilities.waitForClockToTick();
		queue.runAllQueuedJobs();

		ColumnHistory col2CTS = me.getColumnHistory(columnID, Arguments.EMPTY_ARGUMENTS);
		assertNotNull("getColumnTimeSeries failed to return a series", col2CTS);
		// One more run adds a second column, so the history grows from 1 to 2.
		assertEquals("Wrong size ColumnHistory", 2, col2CTS.size());
		assertTrue("Procedure did not store result on second execution",
				col1CTS.getFirstColumn().getTimeStamp() != col2CTS.getLastColumn().getTimeStamp());
	}

	private void mockupMEDefinition() throws Exception {
		// The no-argument form always passes true.
		mockupMEDefinition(true);
	}

}
