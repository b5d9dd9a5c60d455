/*
 * Builds an SSRServiceImpl around jMock doubles and drives its start and stop through the test
 * accessor, checking the calls the service makes to the thread and schedule services. The @Before
 * method registers the expectations the constructor needs before the service is built.
 * startService then adds the start-time expectations before doStart, and the test adds the
 * stop-time ones before doStop, so each phase must run in that order.
 */
package test.quest.adk.data.store.ssr;

import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.store.ssr.SSRServiceDefinition;
import com.raldaro.adk.data.store.ssr.SSRServiceImpl;
import com.raldaro.adk.data.store.ssr.SSRWriterJob;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.service.concurrency.IntervalSchedule;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.Schedule;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;

import java.util.Collections;

import org.jmock.Expectations;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class SSRServiceImplTest extends MockBaseClass
{
	private static final String AGENT_ID = "localhost:3148";
	private Agent mockAgent;
	private ConfigurationStore mockConfigurationStore;
	private ThreadService mockThreadService;
	private ScheduleService mockScheduleService;
	private SSRServiceDefinition mockServiceDefinition;
	private SSRServiceImpl ssrService;
	private SSRServiceImpl.SSRServiceImplTestAccessor testAccessor;
	
	@Before
	public void createSSRServiceInstance()
	{
		mockAgent = context.mock(Agent.class);
		// The configuration store and thread service get no expectations at setup, so under jMock
		// any call to them during construction fails the test.
		mockConfigurationStore = context.mock(ConfigurationStore.class);
		mockThreadService = context.mock(ThreadService.class);
		mockScheduleService = context.mock(ScheduleService.class);
		mockServiceDefinition = context.mock(SSRServiceDefinition.class);
		
		context.checking(new EnhancedExpectations()
		{{
			// The constructor must pass itself to the definition exactly once. The definition
			// reports no properties component, a fixed definition path and an enabled state, each
			// allowed any number of times.
			oneOf(mockServiceDefinition).setRuntimeObject((RuntimeObject) with(any(SSRServiceImpl.class)));
			allowing(mockServiceDefinition).getComponent(ComponentType.PROPERTIES); will(returnValue(null));
			allowing(mockServiceDefinition).getDefinitionPath(); will(returnValue(new DefinitionPath("/AGENT/SERVICE=SSRService")));
			allowing(mockServiceDefinition).isEnabled(); will(returnValue(Boolean.TRUE));
			
			allowing(mockAgent).getAgentID(); will(returnValue(AGENT_ID));
			// With an empty entity list, the service sees nothing to monitor while it is built.
			allowing(mockAgent).getAllMonitoredEntities(); ret(Collections.emptyList());
		}});

		// Create service
		ssrService = new SSRServiceImpl(mockAgent, mockConfigurationStore, mockThreadService, mockScheduleService, mockServiceDefinition);
		testAccessor = ssrService.getSSRServiceTestAccessor();
	}

	@Test
	public void testLifeCycle() throws Exception
	{
		startService();
		
		// Stop service
		context.checking(new EnhancedExpectations()
		{{
			// Stopping must remove two jobs, matching the two scheduled at start. The first
			// expectation needs a writer job as its argument, while the second accepts any job.
			oneOf(mockScheduleService).removeJob(with(any(SSRWriterJob.class)));
			oneOf(mockScheduleService).removeJob(with(any(Job.class)));
		}});
		
		testAccessor.doStop();
	}

	private void startService() throws Exception
	{
		context.checking(new Expectations()
		{{
			// Starting must create one queue named "* SSR Writer *" with arguments 1 and 1 and
			// schedule a writer job on an interval schedule against that same name. It must also
			// schedule one more job under any name.
			oneOf(mockThreadService).findOrCreateQueue("* SSR Writer *", 1, 1);
			oneOf(mockScheduleService).schedule((Schedule) with(any(IntervalSchedule.class)), (Job) with(any(SSRWriterJob.class)), with(same("* SSR Writer *")));
			oneOf(mockScheduleService).schedule((Schedule) with(any(IntervalSchedule.class)), with(any(Job.class)), with(any(String.class)));
		}});
		
		testAccessor.doStart();
	}
}
