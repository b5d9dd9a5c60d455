package test.quest.adk.runtime.me;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.MessageSender;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.Environment;
import com.raldaro.adk.configuration.component.MEEnabledComponent;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.component.ProcedureLTHComponent;
import com.raldaro.adk.configuration.component.ProcedureScheduleComponent;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.StateTransaction;
import com.raldaro.adk.data.alarm.DataPersister;
import com.raldaro.adk.data.store.ssr.SSRService;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.me.MonitoredEntityOwner;
import com.raldaro.adk.runtime.me.MonitoredEntityState;
import com.raldaro.adk.runtime.me.NonInteractiveProcedureJob;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.ProcedureResultHandler;
import com.raldaro.adk.runtime.procedure.ProcedureSubscription;
import com.raldaro.adk.runtime.service.concurrency.DeferredExecutionQueue;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.JobFilter;
import com.raldaro.adk.runtime.service.concurrency.ThreadServiceImpl;
import com.raldaro.adk.runtime.service.event.EventServiceImpl;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.runtime.service.lucy.LucyService;
import com.raldaro.adk.util.collection.CollectionUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Test;

import test.quest.adk.runtime.RuntimeObjectAbstractCase;
import test.quest.fixtures.EnhancedExpectations;

/**
 * The test class is the DataPersister handed to each MonitoredEntity it builds.
 */
public class MonitoredEntityTest extends RuntimeObjectAbstractCase implements DataPersister
{

	private ConfigurationStore	cfgStore;

	private LicenseService licenseService = mock(LicenseService.class);

	private LucyService lucyService = mock(LucyService.class);

	private MonitoredEntityOwner mockMEOwner = mock(MonitoredEntityOwner.class);

	private SSRService ssrService			 = mock(SSRService.class,  "defaultSSR");

	private Agent 	agent = mock(Agent.class);

	@Test
	public void testScheduleProcedures() throws ADKException
	{
		DeferredExecutionQueue 	queue     = new DeferredExecutionQueue();

		DefinitionPath       	mePath = new DefinitionPath("/AGENT/MONITORED_ENTITY=procedureME");
		DefinitionPath       	techDefPath = new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows");
		DefinitionPath       	procDefPath1 = new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=test1");
		DefinitionPath       	procDefPath2 = new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=test2");
		DefinitionPath       	procDefPath3 = new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=test3");
		
		PersistentDefinition pDef1 = new PersistentDefinition(procDefPath1);
		pDef1.setComponent(new ProcedureContentComponent());
		pDef1.setComponent(new ProcedureScheduleComponent(true,true,1));
		pDef1.setComponent(new ProcedureLTHComponent());
		
		PersistentDefinition pDef2 = new PersistentDefinition(procDefPath2);
		pDef2.setComponent(new ProcedureContentComponent());
		pDef2.setComponent(new ProcedureScheduleComponent(true,true,1));
		pDef2.setComponent(new ProcedureLTHComponent());

		PersistentDefinition pDef3 = new PersistentDefinition(procDefPath3);
		pDef3.setComponent(new ProcedureContentComponent());
		pDef3.setComponent(new ProcedureScheduleComponent(true,true,1));
		pDef3.setComponent(new ProcedureLTHComponent());

		TechnologyComponent techDefComp1 = new TechnologyComponent(techDefPath);
		// Declared final because the anonymous expectations block below captures it.
		final PersistentDefinition   finalpDef = new PersistentDefinition( new DefinitionPath("/AGENT/PACKAGE=windows"));
		finalpDef.setComponent(techDefComp1);
		finalpDef.addDefinition(pDef1);
		finalpDef.addDefinition(pDef2);
		finalpDef.addDefinition(pDef3);
		
		cfgStore.getRootDefinition().addDefinition(finalpDef);

		DefinitionProvider meDef = new DefinitionProvider(mePath);
		meDef.setComponent(techDefComp1);
		meDef.setComponent( new MEEnabledComponent( true));
		meDef.setDefinitionProviderPath(cfgStore.getRootDefinition().getDefinitionPath());
		cfgStore.getRootDefinition().addDefinition(meDef);
		meDef.resolveDependencies( cfgStore);

		/*
		 * Section 1 : Create and start a monitored entity.
		 */
		DataService mockDataService  = context.mock( DataService.class);
		context.checking( new EnhancedExpectations()
		{
			{
				// oneOf requires exactly one commit, so a second commit would be an unexpected
				// call on the mock.
				oneOf(mockDataService).commitTransaction( with(any(StateTransaction.class)));
			
				// Any technology path returns the windows package, which is how the entity picks
				// up its three procedures.
				allowing( mockMEOwner).getPackagesByTechnology( with( any( DefinitionPath.class)) );
				will( returnValue( new ArrayList<PersistentDefinition>(){{add(finalpDef);}}));
				
				allowing( mockMEOwner).getDomain();
				will( returnValue( "domain"));

				allowing( lucyService).isHealthCheckEnabled();
				retFalse();
				
				allowing( ssrService).isSSREnabled();
				retTrue();
				
				allowing( lucyService).isMobileMonitoringEnabled();
				retFalse();
				
			}
		});

		
				
		// The same queue serves as both queue arguments, so every job lands in one list that the
		// test steps by hand. The test itself is passed as the DataPersister.
		MonitoredEntity me = new MonitoredEntity(
			cfgStore, 
			mockMEOwner, 
			"procedureME", 
			queue, 
			queue,
			new EventServiceImpl(cfgStore, new ThreadServiceImpl(cfgStore)),
			mockDataService, null, null, null, null, ssrService, licenseService, lucyService, this);
		
		/*
		 * Start the M.E.
		 */
		me.start();
		
		// Two jobs are run by hand, and the next assertion expects CONNECTED after them.
		queue.runFirstJob();
		queue.runFirstJob();

		assertEquals("Incorrect state", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());

		List<Job> jobs = queue.getJobs();
		// Order matters: the three procedure jobs come first, then the subscription-connection
		// job, then the verify-connections job.
		assertEquals("wrong number of jobs in queue.", 5, jobs.size());
		assertTrue("should be procedure job in queue.", me.getTestAccessor().isBackgroundProcedureJob(jobs.get(0)));
		assertTrue("should be procedure job in queue.", me.getTestAccessor().isBackgroundProcedureJob(jobs.get(1)));
		assertTrue("should be procedure job in queue.", me.getTestAccessor().isBackgroundProcedureJob(jobs.get(2)));
		assertTrue("should be subscription connection monitor job in queue.", me.getTestAccessor().isSubscribeConnectionJob(jobs.get(3)));
		assertTrue("should be monitor connection job in queue.", me.getTestAccessor().isVerifyConnectionsJob(jobs.get(4)));
	}

	@Test
	public void testRescheduleProcedures() throws ADKException
	{

		MessageSender mockMessageSender = mock( MessageSender.class);
		Environment mockEnvironment = mock(Environment.class);
		ProcedureResultHandler mockProcedureResultHandler = mock( ProcedureResultHandler.class);
		DeferredExecutionQueue 	queue     = new DeferredExecutionQueue();

		DefinitionPath       	mePath = new DefinitionPath("/AGENT/MONITORED_ENTITY=procedureME");
		DefinitionPath       	techDefPath = new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows");
		DefinitionPath       	procDefPath1 = new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=test1");
		DefinitionPath       	procDefPath2 = new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=test2");
		DefinitionPath       	procDefPath3 = new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=test3");
		
		PersistentDefinition pDef1 = new PersistentDefinition(procDefPath1);
		pDef1.setComponent(new ProcedureContentComponent());
		pDef1.setComponent(new ProcedureScheduleComponent(true,true,1));
		pDef1.setComponent(new ProcedureLTHComponent());
		
		PersistentDefinition pDef2 = new PersistentDefinition(procDefPath2);
		// This "dog" argument is the same string later used as a property name in the reschedule
		// step; test3 gets "cat" instead.
		pDef2.setComponent(new ProcedureContentComponent(	"ContextHelpKeyword",
					false,
					null,
					Collections.emptyList(),
					null,
					null,
					null,
					null,
					Collections.emptyList(),
					Collections.emptyMap(),
					Collections.emptyList(),
					Collections.emptyList(),
					0,
					false,
					false,
					false,
					false,
					"dog",
					0,
					Procedure.DataRetentionMode.NEVER,
					0,
					false,
					false,
					false,
					null,
					false));
		// A false first argument, unlike test1, keeps this procedure out of the background jobs
		// counted after start.
		pDef2.setComponent(new ProcedureScheduleComponent(false,true,1));
		pDef2.setComponent(new ProcedureLTHComponent());

		PersistentDefinition pDef3 = new PersistentDefinition(procDefPath3);
		pDef3.setComponent(new ProcedureContentComponent(	"ContextHelpKeyword",
					false,
					null,
					Collections.emptyList(),
					null,
					null,
					null,
					null,
					Collections.emptyList(),
					Collections.emptyMap(),
					Collections.emptyList(),
					Collections.emptyList(),
					0,
					false,
					false,
					false,
					false,
					"cat",
					0,
					Procedure.DataRetentionMode.NEVER,
					0,
					false,
					false,
					false,
					null,
					false));
		pDef3.setComponent(new ProcedureScheduleComponent(false,true,1));
		pDef3.setComponent(new ProcedureLTHComponent());

		TechnologyComponent techDefComp1 = new TechnologyComponent(techDefPath);
		final PersistentDefinition   finalpDef = new PersistentDefinition( new DefinitionPath("/AGENT/PACKAGE=windows"));
		finalpDef.setComponent(techDefComp1);
		finalpDef.addDefinition(pDef1);
		finalpDef.addDefinition(pDef2);
		finalpDef.addDefinition(pDef3);
		
		cfgStore.getRootDefinition().addDefinition(finalpDef);

		DefinitionProvider meDef = new DefinitionProvider(mePath);
		meDef.setComponent(techDefComp1);
		meDef.setComponent( new MEEnabledComponent( true));
		meDef.setDefinitionProviderPath(cfgStore.getRootDefinition().getDefinitionPath());
		cfgStore.getRootDefinition().addDefinition(meDef);
		meDef.resolveDependencies( cfgStore);

		// Only this test also registers the os and windows technology definitions themselves in
		// the store.
		PersistentDefinition   os = new PersistentDefinition( new DefinitionPath("/AGENT/TECHNOLOGY=os"));
		cfgStore.getRootDefinition().addDefinition(os);
		
		PersistentDefinition   ourWindowsTechDef = new PersistentDefinition( new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows"));
		cfgStore.getRootDefinition().addDefinition(ourWindowsTechDef);
		
		/*
		 * Section 1 : Create and start a monitored entity.
		 */
		DataService mockDataService  = context.mock( DataService.class);
		checking( new EnhancedExpectations()
		{
			{
				oneOf(mockDataService).commitTransaction( with(any(StateTransaction.class)));
			
				allowing( mockMEOwner).getPackagesByTechnology( with( any( DefinitionPath.class)) );
				will( returnValue( new ArrayList<PersistentDefinition>(){{add(finalpDef);}}));
				
				allowing( mockMEOwner).getDomain();
				will( returnValue( "domain"));

				allowing( mockMEOwner).getProcedureResultHandler();
				ret(mockProcedureResultHandler);
				
				allowing( mockProcedureResultHandler).handleProcedureResult( with(any(DefinitionPath.class)), with(any(ProcedureResult.class)), with(any(Arguments.class)), with(any(Procedure.class)) );
				retTrue();
				
			}
		});

		
				
		MonitoredEntity me = new MonitoredEntity(
			cfgStore, 
			mockMEOwner, 
			"procedureME", 
			queue, 
			queue,
			new EventServiceImpl(cfgStore, new ThreadServiceImpl(cfgStore)),
			mockDataService, null, null, null, null, ssrService, licenseService, lucyService, this);
		
		/*
		 * Start the M.E.
		 */
		me.start();
		
		// These stubs are added after start() and before the queued jobs run. This agent is also
		// the one handed to the subscription below.
		checking( new EnhancedExpectations(){{
			// Stubbed with the lower-case name the subscription below uses. Any other string would
			// be an unexpected call on the mock.
			allowing( agent).getMonitoredEntity("procedureme");
			ret(me);

			allowing( agent).getEnvironment();
			ret(mockEnvironment);

			allowing( mockEnvironment).getConfigurationStore();
			ret( cfgStore);
			
			allowing( lucyService).isHealthCheckEnabled();
			retFalse();
			
			allowing( ssrService).isSSREnabled();
			retTrue();
			
			allowing( lucyService).isMobileMonitoringEnabled();
			retFalse();
			
		}});

		queue.runFirstJob();
		queue.runFirstJob();

		assertEquals("Incorrect state", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());

		List<Job> jobs = queue.getJobs();
		// Only test1 keeps true as the first ProcedureScheduleComponent argument, so one
		// background procedure job is expected instead of the three in testScheduleProcedures.
		assertEquals("wrong number of jobs in queue.", 3, jobs.size());
		assertTrue("should be procedure job in queue.", me.getTestAccessor().isBackgroundProcedureJob(jobs.get(0)));
		assertTrue("should be subscription connection monitor job in queue.", me.getTestAccessor().isSubscribeConnectionJob(jobs.get(1)));
		assertTrue("should be monitor connection job in queue.", me.getTestAccessor().isVerifyConnectionsJob(jobs.get(2)));

		// The entity name is given in lower case to match the name stubbed on
		// agent.getMonitoredEntity. 7200000 ms is two hours.
		ProcedureSubscription sub = new ProcedureSubscription(agent, "subscriber", mockMessageSender, "procedureme", procDefPath2, 7200000, CollectionUtils.<String, String>createMap("arg", "value"));
		
		me.subscribe(sub);
		
		queue.runFirstJob();

		List<Job> matchingJobs = queue.findMatchingJobs( new JobFilter(){
			public boolean matches(Job job)
			{
				return (job instanceof NonInteractiveProcedureJob);
			}
		});

		// Only one match besides the subscription's job is expected, since test2 and test3 produce
		// no background job of their own.
		assertEquals("wrong number of NonInteractiveProcedureJob jobs in queue.", 2, matchingJobs.size());
		
		// The assertion below expects the second match to be the job created for the test2
		// subscription.
		Job jobBasedSubscriptionInJobQueue = matchingJobs.get(1);
		// Job paths sit under the entity's path, so the MONITORED_ENTITY part is stripped before
		// comparing with test2's package-level path.
		assertEquals("wrong DefinitionPath", procDefPath2, ((NonInteractiveProcedureJob)jobBasedSubscriptionInJobQueue).getDefinitionPath().toPathWithoutType(DefinitionType.MONITORED_ENTITY));
		
		// 86400000 ms is 24 hours. The check below only needs the wait to exceed one hour (3600000
		// ms), which leaves slack for time passing during the test.
		jobBasedSubscriptionInJobQueue.rescheduleJob(System.currentTimeMillis()+86400000L);
		assertTrue("wrong time", jobBasedSubscriptionInJobQueue.getTimeUntilJobCanRun(System.currentTimeMillis()) > 3600000L );
		
		PropertiesComponent propComp= new PropertiesComponent(CollectionUtils.createList( new Property("dog","go")));

		PersistentDefinition runtimeMEDef = me.getRuntimeDefinition();
		
		// The runtime definition is updated first, then the same component is applied to the
		// entity.
		runtimeMEDef.setComponent( propComp);
		me.applyConfiguration( propComp);
		
		// The subscription job was pushed a day out above. Applying a property named "dog", the
		// same string given to test2's content component, is expected to bring it back to within a
		// minute (60000 ms).
		assertTrue("wrong time", jobBasedSubscriptionInJobQueue.getTimeUntilJobCanRun(System.currentTimeMillis()) <  60000L );		
		
		
	}

	@Test
	public void testCreateProcedures() throws ADKException
	{

		DeferredExecutionQueue 	queue     = new DeferredExecutionQueue();

		DefinitionPath       	mePath = new DefinitionPath("/AGENT/MONITORED_ENTITY=procedureME");
		DefinitionPath       	techDefPath = new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows");
		DefinitionPath       	procDefPath1 = new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=test1");
		DefinitionPath       	procDefPath2 = new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=test2");
		DefinitionPath       	procDefPath3 = new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=test3");
		
		PersistentDefinition pDef1 = new PersistentDefinition(procDefPath1);
		pDef1.setComponent(new ProcedureContentComponent());
		pDef1.setComponent(new ProcedureScheduleComponent());
		pDef1.setComponent(new ProcedureLTHComponent());
		
		PersistentDefinition pDef2 = new PersistentDefinition(procDefPath2);
		pDef2.setComponent(new ProcedureContentComponent());
		pDef2.setComponent(new ProcedureScheduleComponent());
		pDef2.setComponent(new ProcedureLTHComponent());

		PersistentDefinition pDef3 = new PersistentDefinition(procDefPath3);
		pDef3.setComponent(new ProcedureContentComponent());
		pDef3.setComponent(new ProcedureScheduleComponent());
		pDef3.setComponent(new ProcedureLTHComponent());

		TechnologyComponent techDefComp1 = new TechnologyComponent(techDefPath);
		final PersistentDefinition   finalpDef = new PersistentDefinition( new DefinitionPath("/AGENT/PACKAGE=windows"));
		finalpDef.setComponent(techDefComp1);
		finalpDef.addDefinition(pDef1);
		finalpDef.addDefinition(pDef2);
		finalpDef.addDefinition(pDef3);
		
		cfgStore.getRootDefinition().addDefinition(finalpDef);

		DefinitionProvider meDef = new DefinitionProvider(mePath);
		meDef.setComponent(techDefComp1);
		meDef.setComponent( new MEEnabledComponent( true));
		meDef.setDefinitionProviderPath(cfgStore.getRootDefinition().getDefinitionPath());
		cfgStore.getRootDefinition().addDefinition(meDef);
		meDef.resolveDependencies( cfgStore);

		/*
		 * Section 1 : Create and start a monitored entity.
		 */
		DataService mockDataService  = context.mock( DataService.class);
		context.checking( new EnhancedExpectations()
		{
			{
				oneOf(mockDataService).commitTransaction( with(any(StateTransaction.class)));
			
				allowing( mockMEOwner).getPackagesByTechnology( with( any( DefinitionPath.class)) );
				will( returnValue( new ArrayList<PersistentDefinition>(){{add(finalpDef);}}));
				
				allowing( mockMEOwner).getDomain();
				will( returnValue( "domain"));

				allowing( lucyService).isHealthCheckEnabled();
				retFalse();
				
				allowing( ssrService).isSSREnabled();
				retTrue();
				
				allowing( lucyService).isMobileMonitoringEnabled();
				retFalse();
				
			}
		});

		
				
		MonitoredEntity me = new MonitoredEntity(
			cfgStore, 
			mockMEOwner, 
			"procedureME", 
			queue, 
			queue,
			new EventServiceImpl(cfgStore, new ThreadServiceImpl(cfgStore)),
			mockDataService, null, null, null, null, ssrService, licenseService, lucyService, this);
		
		/*
		 * Start the M.E.
		 */
		me.start();
		
		// Runs everything queued, twice, rather than a fixed two jobs. Only the final state and
		// the procedure map are checked.
		queue.runAllQueuedJobs();
		queue.runAllQueuedJobs();

		assertEquals("Incorrect state", MonitoredEntityState.CONNECTED, me.getMonitoredEntityState());

		// Check the list of procedures.
		Map<DefinitionPath, Procedure> procMap = me.getTestAccessor().getProcedures();
		// All three procedures are created even though each has a default schedule component.
		assertTrue("wrong number of procedures created", procMap.size() == 3);
		
		// Procedure keys live under the entity's path, so the package paths are rebuilt with
		// MONITORED_ENTITY=procedureME in front.
		procDefPath1 = new DefinitionPath("/AGENT/MONITORED_ENTITY=procedureME/PACKAGE=windows/PROCEDURE=test1");
		procDefPath2 = new DefinitionPath("/AGENT/MONITORED_ENTITY=procedureME/PACKAGE=windows/PROCEDURE=test2");
		procDefPath3 = new DefinitionPath("/AGENT/MONITORED_ENTITY=procedureME/PACKAGE=windows/PROCEDURE=test3");
				
		assertTrue("could not find procedure", procMap.containsKey(procDefPath1));
		assertTrue("could not find procedure", procMap.containsKey(procDefPath2));
		assertTrue("could not find procedure", procMap.containsKey(procDefPath3));
		
	}

}
