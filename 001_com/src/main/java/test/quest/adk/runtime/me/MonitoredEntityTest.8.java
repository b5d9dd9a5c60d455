package test.quest.adk.runtime.me;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.ErrorInformation;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.comm.MessageSender;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.Environment;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.MEConnectionPropertiesComponent;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.RuleContentComponent;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.AbstractTransaction;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.alarm.DataPersister;
import com.raldaro.adk.data.expression.ExpressionGroup;
import com.raldaro.adk.data.store.ssr.SSRService;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Collector;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.ConnectionException;
import com.raldaro.adk.runtime.collector.ConnectionState;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.connection.ConnectionOwner;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.me.MonitoredEntityOwner;
import com.raldaro.adk.runtime.me.MonitoredEntityState;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.ProcedureResultHandler;
import com.raldaro.adk.runtime.procedure.ProcedureSubscription;
import com.raldaro.adk.runtime.procedure.Query;
import com.raldaro.adk.runtime.procedure.QueryOwner;
import com.raldaro.adk.runtime.service.concurrency.DeferredExecutionQueue;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.runtime.service.email.EmailService;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.runtime.service.lucy.LucyService;
import com.raldaro.adk.runtime.service.snmp.SnmpService;
import com.raldaro.adk.util.ReflectLib;
import com.raldaro.adk.util.collection.CollectionUtils;
import java.util.Collections;
import java.util.HashMap;
import org.junit.Test;

import test.quest.adk.runtime.RuntimeObjectAbstractCase;
import test.quest.fixtures.EnhancedExpectations;

/**
 * Implements DataPersister so that the test itself can be passed to each MonitoredEntity as its
 * persister.
 */
public class MonitoredEntityTest extends RuntimeObjectAbstractCase implements DataPersister
{
	private CommunicationsService commsService;

	private ConfigurationStore configurationStore;

	private PersistentDefinition connectionDefinition;

	private DefinitionPath connectionPath;

	private DataService dataService;

	private LicenseService licenseService = mock(LicenseService.class);

	private LucyService lucyService = mock(LucyService.class);

	private DefinitionProvider definitionProvider;

	private EmailService emailService;

	private SnmpService snmpService;

	private EventService eventService;

	private MEConnectionPropertiesComponent meConnectionProperties;

	private MonitoredEntityOwner mockMEOwner = mock(MonitoredEntityOwner.class);

	private TechnologyComponent meTechnologyComponent;

	private PersistentDefinition packageDefinition;

	private DefinitionPath procedurePath;
	
	private DeferredExecutionQueue queue;

	private SSRService ssrService = mock(SSRService.class,"defaultSSR");

	private DefinitionPath techPath;
	
	private ThreadService threadService;
	
	private Collector collector;

    private Agent agent = mock(Agent.class);
    
    private RuleContentComponent unplannedOutageRuleContent;

	/**
	 * A connection that starts in error and reports an unplanned outage on every execution.
	 */
	static private class BrokenConnection extends Connection
	{
		public BrokenConnection(ConnectionOwner pConnectionOwner, DefinitionPath pPath) throws ADKException
		{
			super(pConnectionOwner, pPath);
			// The connection starts in error, with an error code and message already set, before
			// the owner ever uses it.
			getTestAccessor().setState(ConnectionState.IN_ERROR);
			getTestAccessor().setErrorMessage(new ErrorInformation(ExitStatus.EXECUTION_FAILURE,
					33,
					new String[] {"not good enough"}));
		}

		@Override
		public void connect() throws ConnectionException
		{
		}

		@Override
		public void execute(Command command, ProcedureResult procedureResult, Failure failure)
		{
			// Every command reports an unplanned outage to the owner, so the owner leaves
			// CONNECTED on the first execution that the queue runs.
			getConnectionOwner().startUnplannedOutage(this, new ConnectionException("Execute always fails"));
		}

		@Override
		public void disconnect() throws ConnectionException
		{
		}
	}

	@Test
	public void testSubscribeToMEInOutage() throws Exception
	{
		// The subscription needs a sender, but this test checks nothing that is sent through it.
		MessageSender messageSender = ReflectLib.createNullObject(MessageSender.class);

		mockupMEDefinition();

		// The same queue is passed for both queue parameters, so every deferred job runs through
		// the one queue this test drives by hand.
		final MonitoredEntity me = new MonitoredEntity(configurationStore,
			mockMEOwner,
			"me",
			queue,
			queue,
			eventService,
			dataService,
			commsService,
			emailService,
			snmpService,
			threadService,
			ssrService,
			licenseService,
			lucyService,
			this);

		final DefinitionPath packagePath = new DefinitionPath("/AGENT/PACKAGE=windows");

		checking(new EnhancedExpectations()
		{
			{
			allowing(agent).getMonitoredEntity("me");
				will(returnValue(me));

			allowing(packageDefinition).getDefinitionPath(); ret(packagePath);

			allowing(configurationStore).findDefinitionByPath(packagePath); ret(packageDefinition); 

			allowing(packageDefinition).getComponent(ComponentType.PROPERTIES); ret(new PropertiesComponent());

			allowing(definitionProvider).findDefinitionInHierarchy(connectionPath); will(returnValue(connectionDefinition));
			
			allowing(meTechnologyComponent).isWindows(); will(returnValue(false));
			
			allowing(dataService).handleProcedureResult(with(any(DefinitionPath.class)), with(any(ProcedureResult.class)), with(any(Arguments.class)), with(any(Procedure.class)));
			allowing(dataService).commitTransaction(with(any(AbstractTransaction.class)));
			
			allowing(unplannedOutageRuleContent).getDrilldownLocation(); ret("");
			allowing(unplannedOutageRuleContent).isEventRule(); retFalse();
			allowing(unplannedOutageRuleContent).getAdditionalTextExpression();	retNull();
			allowing(unplannedOutageRuleContent).getEMailAttachmentExpression(); retNull();
			
			allowing(ssrService).isSSREnabled(); retTrue();
			
			// With both lookups returning null, no retriesBeforeOutage value is configured for
			// this entity.
			allowing(meConnectionProperties).getProperty("retriesBeforeOutage"); retNull();
			allowing(meConnectionProperties).getEncryptedPropertyValue("retriesBeforeOutage"); retNull();
			}
		});

		me.start();
		queue.runAllQueuedJobs();
		// A second pass runs any jobs queued by the first pass, so the CONNECTED check below sees
		// the state after both passes.
		queue.runAllQueuedJobs();


		assertEquals("Incorrect state", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());

		MonitoredEntity.MonitoredEntityTestAccessor accessor = me.getTestAccessor();

		// The entity itself is the owner, so the outage raised in execute() is reported to this
		// entity.
		BrokenConnection brokenConnection = new BrokenConnection(me,connectionPath);
		
		accessor.replaceAllConnections(brokenConnection);

		// Running the queue executes against the broken connection, which puts the entity into an
		// unplanned outage.
		queue.runAllQueuedJobs(); // connection fails

		assertEquals("Incorrect state", MonitoredEntityState.UNPLANNED_OUTAGE, me.getMonitoredEntityState());

		// verify that the requested NonInteractiveProcedureJob has been removed:
		for (Job job : queue.getJobs())
			{
			assertFalse("NonInteractiveProcedureJob should be removed when ME is in outage", accessor.isNonInteractiveProcedureJob(job));
			}
		
	    // Qualifies the procedure path with the agent and the monitored entity "me", the form the
	    // subscription is given.
	    DefinitionPath pathWithType = procedurePath.toPathWithType(DefinitionType.AGENT, DefinitionType.MONITORED_ENTITY, "me");
	    
		checking(new EnhancedExpectations()
		{
			{
			allowing(agent).getMonitoredEntity("me");
				will(returnValue(me));
			}
		});

		final Environment mockEnv = context.mock(Environment.class);
		final ConfigurationStore mockCfgStore = context.mock(ConfigurationStore.class, "cfgStore2");
		// The path with the monitored entity segment removed is the one the expectations below
		// require for the definition lookup.
		DefinitionPath pkgProcPath = procedurePath.toPathWithoutType(DefinitionType.MONITORED_ENTITY);
		final PersistentDefinition mockProcDefn = context.mock(PersistentDefinition.class);
		final ProcedureContentComponent mockProcContent = context.mock(ProcedureContentComponent.class, "pcc2");
		// Strict counts: subscribing must read the package-level procedure definition exactly once
		// and its arguments exactly twice. Any other number of calls fails the test.
		context.checking(new EnhancedExpectations() {{
			oneOf(agent).getEnvironment(); will(returnValue(mockEnv));
			oneOf(mockEnv).getConfigurationStore(); will(returnValue(mockCfgStore));
			oneOf(mockCfgStore).findDefinitionByPath(with(equal(pkgProcPath)));
				will(returnValue(mockProcDefn));
			oneOf(mockProcDefn).getComponent(ComponentType.PROCEDURE_CONTENT);
				will(returnValue(mockProcContent));
			two(mockProcContent).getArguments(); will(returnValue(Collections.emptyMap()));
		}});
		
		ProcedureSubscription procedureSubscription1 = new ProcedureSubscription(
				agent,
				"subscriber", 
				messageSender, 
				"me",
				pathWithType, 
				5000, 
				null);
		me.subscribe(procedureSubscription1);
		// Runs only the first job, which is enough for the subscription to take effect while the
		// entity is still in outage.
		queue.runFirstJob();

	    // verify that the requested NonInteractiveProcedureJob has NOT been scheduled
        // (an outage was in place when subscribed)
		for (Job job : queue.getJobs())
			{
			assertFalse("NonInteractiveProcedureJob should not be created when ME is in outage", accessor.isNonInteractiveProcedureJob(job));
			}
	}
	
	/**
	 * Counts the results passed to the owner's handler and accepts each one, so the test can check
	 * how many were forwarded.
	 */
	static private class ProcResHandler implements ProcedureResultHandler
	{
		int counter = 0;
		
		@Override 
		public boolean handleProcedureResult(DefinitionPath procedurePath, 
				ProcedureResult procedureResult, 
				Arguments arguments,
				Procedure procedure)
		{
			counter++;
			return true;
		}
		
		public int gethandleProcedureResultCount()
		{
			return counter;
		}
	}

	@Test
	public final void testNonInteractiveProcedureJobHandleProcedureResult() throws Exception
	{
		mockupMEDefinition();

		final ProcResHandler procHandler = new ProcResHandler();

		// jMock requires distinct names for two mocks of the same type, and mockMEOwner already
		// uses the default name.
		MonitoredEntityOwner mockMEOwner2 = mock(MonitoredEntityOwner.class,"MonitoredEntityOwner2");

		checking(new EnhancedExpectations()
		{
			{
			// The owner returns the single package definition for the technology path, and the
			// collector by name, so the entity can build jobs for that package.
			allowing(mockMEOwner2).getPackagesByTechnology(techPath); will(returnValue(CollectionUtils.createList(packageDefinition)));
			allowing(mockMEOwner2).findCollector("collector"); will(returnValue(collector));
			allowing(mockMEOwner2).getProcedureResultHandler(); will(returnValue(procHandler));
			
			allowing(mockMEOwner2).readPersistedProperties(with(any(String.class)));
			will(returnValue(Collections.EMPTY_LIST));
			}
		});
		
		MonitoredEntity me = new MonitoredEntity(configurationStore,
			mockMEOwner2,
			"me",
			queue,
			queue,
			eventService,
			dataService,
			commsService,
			emailService,
			snmpService,
			threadService,
			ssrService,
			licenseService,
			lucyService,
			this);


		// Sets the state directly instead of running start(), so the job handles results as if the
		// entity were connected without any queued jobs being run.
		me.getTestAccessor().setMonitoredEntityState(MonitoredEntityState.CONNECTED);

		// create mocks:
		QueryOwner mockQueryOwner = mock(QueryOwner.class);
		Procedure mockProcedure = mock(Procedure.class);
		long minPersistTime = 300000;
		Query mockQuery = mock(Query.class);

		checking(new EnhancedExpectations() {{
				allowing(mockQueryOwner).getDefinitionPath();
					will(returnValue(
						new DefinitionPath(
							"/AGENT/MONITORED_ENTITY=me/PACKAGE=windows/PROCEDURE=proc")));
				allowing(mockQueryOwner).hasArguments(); retFalse();
				allowing(mockQueryOwner).getProcedureColumns();
					ret(Collections.EMPTY_LIST);
				allowing(mockQueryOwner).getMonitoredEntityName(); ret("me");
				allowing(mockQueryOwner).getProcedureName(); ret("proc");
				allowing(mockQueryOwner).getPackageName(); ret("windows");

				allowing(mockQuery).getExpressionGroup(); retNull();
				allowing(mockQuery).setExpressionGroup(with(any(ExpressionGroup.class)));

				allowing(mockProcedure).getDefinitionPath();
					will(returnValue(
						new DefinitionPath(
							"/AGENT/MONITORED_ENTITY=me/PACKAGE=windows/PROCEDURE=proc")));
				allowing(mockProcedure).getArguments();
					will(returnValue(new HashMap<>()));
				allowing(mockProcedure).getMinimumPersistencePeriod();
					will(returnValue(new Long(minPersistTime)));
				allowing(mockProcedure).getDataRetentionMode();
					ret(Procedure.DataRetentionMode.NEVER);
				allowing(mockProcedure).isAlwaysSaveToSSR();
					will(returnValue(Boolean.FALSE));									
				allowing(mockProcedure).isAlwaysSaveToHealthCheck();
					will(returnValue(Boolean.FALSE));									
				allowing(mockProcedure).isCopyBackgroundToMobileMonitoring();
					will(returnValue(Boolean.FALSE));									
				allowing(mockProcedure).isSavedToPlayback();
					will(returnValue(Boolean.TRUE));
				allowing(mockProcedure).isUsingAuxiliaryConnection(); 
					retFalse();
				allowing(mockProcedure).getPackageName();
					will(returnValue("windows"));
				allowing(mockProcedure).getProcedureName();
					will(returnValue("proc"));
				allowing(mockProcedure).getKeyColumnName();
					will(returnValue(null));
				allowing(mockProcedure).getTimeUntilFirstExecution();
					will(returnValue(new Long(0)));
				allowing(mockProcedure).isEnabledForBackground();
					retTrue();
				allowing(mockProcedure).isRescheduledDueToSubscription();
					retTrue();

			}});

		ProcedureResultHandler nipJob;
		ProcedureResult procedureResult;

		// Puts the first result 360000 ms in the past (300000 for the minimum persistence period
		// plus 60000), so it is already older than that period when handled.
		long timestamp = System.currentTimeMillis() - minPersistTime - 60000;
		// Builds the job directly from the mocked procedure, so its result handling can be tested
		// without scheduling it.
		nipJob = me.getTestAccessor().createNonInteractiveProcedureJob(mockProcedure);
		procedureResult = new ProcedureResult(mockQueryOwner, timestamp);
		procedureResult.setExitStatus(ExitStatus.CONNECTION_ERROR);
		procedureResult.setErrorText("connection error");
		procedureResult.setErrorCode(123);
		// The column list is generated from empty output, so the result carries only its status
		// and error details.
		procedureResult.generateProcedureOutputColumns(
			mockQuery, Collections.EMPTY_MAP, 0L, Failure.IS_NOISY);
		// The test expects the first connection error to be passed on to the owner's handler
		// exactly once.
		nipJob.handleProcedureResult
			(mockProcedure.getDefinitionPath(), 
			 procedureResult,
			 Arguments.EMPTY_ARGUMENTS,
			 mockProcedure);
		assertEquals("mockMeOwner procedure result handler call count unexpected", 
			1, procHandler.gethandleProcedureResultCount());

		// 30000 ms later, now 330000 ms before the start of the test. The test expects this
		// repeated connection error not to reach the owner's handler, so the count stays at 1.
		timestamp = timestamp + 30000;
		procedureResult = new ProcedureResult(mockQueryOwner, timestamp);
		procedureResult.setExitStatus(ExitStatus.CONNECTION_ERROR);
		procedureResult.setErrorText("connection error");
		procedureResult.setErrorCode(123);
		procedureResult.generateProcedureOutputColumns(
			mockQuery, Collections.EMPTY_MAP, 0L, Failure.IS_NOISY);
		nipJob.handleProcedureResult
			(mockProcedure.getDefinitionPath(), 
			 procedureResult,
			 Arguments.EMPTY_ARGUMENTS,
			 mockProcedure);
		assertEquals("mockMeOwner procedure result handler call count unexpected", 
			1, procHandler.gethandleProcedureResultCount());

		// 5000 ms later (325000 ms back), and a success this time. The test still expects the
		// count to stay at 1.
		timestamp = timestamp + 5000;
		procedureResult = new ProcedureResult(mockQueryOwner, timestamp);
		procedureResult.setExitStatus(ExitStatus.EXECUTION_SUCCESS);
		procedureResult.generateProcedureOutputColumns(
			mockQuery, Collections.EMPTY_MAP, 0L, Failure.IS_NOISY);
		nipJob.handleProcedureResult
			(mockProcedure.getDefinitionPath(), 
			 procedureResult,
			 Arguments.EMPTY_ARGUMENTS,
			 mockProcedure);
		assertEquals("mockMeOwner procedure result handler call count unexpected", 
			1, procHandler.gethandleProcedureResultCount());
	}

}
