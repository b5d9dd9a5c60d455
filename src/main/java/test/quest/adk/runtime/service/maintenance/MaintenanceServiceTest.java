/*
 * Checks that MaintenanceServiceImpl can be built against a mocked configuration store and that
 * applying a new maintenance schedule schedules a job. The construction test declares the lookups
 * the service makes for the maintenanceservice path and keeps the service and its mocks in fields.
 * The apply test calls the construction test first to get that instance, since JUnit builds a
 * fresh test object for each test method, and then adds one scheduling expectation on the same
 * mockery.
 */
package test.quest.adk.runtime.service.maintenance;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.MaintenanceScheduleComponent;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.store.ssr.SSRService;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.Schedule;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.runtime.service.maintenance.MaintenanceServiceImpl;

import java.util.HashMap;
import java.util.Map;

import org.jmock.Expectations;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * Test cases for the MaintenanceService interface
 */
public class MaintenanceServiceTest extends MockBaseClass {
	/**
	 * Set by testMaintenanceService; scheduleService is kept so later expectations target the same
	 * mock the service was built with.
	 */
	private MaintenanceServiceImpl maintenanceServiceImpl;
	private ScheduleService scheduleService;
	private SSRService ssrService;
	private DataService dataService;
	
	/**
	 * Verify creating MaintenanceService instance, and configuration
	 * @throws ADKException if an unexpected exception occurs
	 */
	@Test
	public final void testMaintenanceService() throws ADKException {
		final ConfigurationStore configurationStore = mock(ConfigurationStore.class);
		scheduleService = mock(ScheduleService.class);
		ssrService = mock(SSRService.class);
		dataService = mock(DataService.class);
		final DefinitionProvider rootDefinition = mock(DefinitionProvider.class, "root");
		final MaintenanceScheduleComponent maintenanceScheduleComponent = mock(MaintenanceScheduleComponent.class);
		final PersistentDefinition maintenanceScheduleDefinition = mock(PersistentDefinition.class);
		final DefinitionPath maintenanceScheduleDefinitionPath = new DefinitionPath("/AGENT/SERVICE=maintenanceservice");
		
		// Only the maintenance schedule lookup returns a component; the properties, Lucy and auto
		// update lookups return null.
		checking(new Expectations() {{
			oneOf(configurationStore).getRootDefinition();
				will(returnValue(rootDefinition));
				oneOf(rootDefinition).findDefinitionComponent(maintenanceScheduleDefinitionPath, ComponentType.MAINTENANCE_SCHEDULE);
					will(returnValue(maintenanceScheduleComponent));
			oneOf(rootDefinition).findDefinitionComponent(maintenanceScheduleDefinitionPath, ComponentType.PROPERTIES);
				will(returnValue(null));
			oneOf(rootDefinition).findDefinitionComponent(maintenanceScheduleDefinitionPath, ComponentType.LUCY);
				will(returnValue(null));
			oneOf(rootDefinition).findDefinitionComponent(maintenanceScheduleDefinitionPath, ComponentType.AUTO_UPDATE);
				will(returnValue(null));
				oneOf(rootDefinition).findDefinitionInHierarchy(maintenanceScheduleDefinitionPath);
					will(returnValue(maintenanceScheduleDefinition));
			// allowing permits any number of calls, unlike the oneOf expectations around it.
			allowing(maintenanceScheduleComponent).getComponentType();
				will(returnValue(ComponentType.MAINTENANCE_SCHEDULE));
				// supply owner definition
			oneOf(maintenanceScheduleComponent).setOwner(with(any(Definition.class)));
				oneOf(maintenanceScheduleDefinition).getDisplayName();
					will(returnValue(""));
		}});
		
		maintenanceServiceImpl = new MaintenanceServiceImpl(configurationStore, scheduleService, ssrService, dataService);
		assertNotNull("Expected MaintenanceService to be created", maintenanceServiceImpl);
	}
	
	/**
	 * Verify applyConfiguration, specifically re-init after applying configuration 
	 * @throws ADKException if an unexpected exception occurs
	 */
	@Test
	public final void testApplyConfiguration() throws ADKException {
		// create MaintenanceServiceImpl instance
		testMaintenanceService();
		
		// Keyed by the component's own getComponentType value, which for this component is
		// MAINTENANCE_SCHEDULE.
		Map<ComponentType, Component> componentMap = new HashMap<ComponentType, Component>();
		MaintenanceScheduleComponent maintenanceScheduleComponent = new MaintenanceScheduleComponent(4000L, true, true);
		componentMap.put(maintenanceScheduleComponent.getComponentType(), maintenanceScheduleComponent);
		
		// Applying the configuration must schedule exactly one job, with any schedule, job and
		// string argument.
		checking(new Expectations() {{
			oneOf(scheduleService).schedule(with(any(Schedule.class)), with(any(Job.class)), with(any(String.class)));
		}});
		
		// No assertion follows; the test relies on the mocks failing it when a call does not match
		// the expectations.
		maintenanceServiceImpl.applyConfiguration(componentMap);
	}
}
