/*
 * Tests how the schedule service definition reads maximumSchedules and idleSleepTime. The values
 * come from a properties component stored at a fixed path in an agent definition provider. Numeric
 * values are read as given. Non-numeric or missing values fall back to -1 and 10000. The path and
 * provider are static and shared, so setup deletes any definition a previous test left at that
 * path before each test adds its own.
 */
package test.quest.adk.runtime.service.concurrency;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.runtime.service.concurrency.ScheduleServiceDefinition;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class ScheduleManagerDefinitionTest extends MockBaseClass {
	/**
	 * Static and shared by every test, which is why setup must clear this path.
	 */
	private static DefinitionPath	defPath	= new DefinitionPath("/AGENT/SERVICE=ScheduleService");
	private static DefinitionProvider	defProv	= new DefinitionProvider(null, DefinitionType.AGENT, "TestAgent");

	@BeforeClass
	public static void doBeforeClass() {

	}

	@Before
	public void setup() throws ADKException {
		// Removes only when a definition is found, so the first test does not try to delete a
		// missing entry.
		if (!(defProv.findDefinitionInHierarchy(defPath) == null)) {
			defProv.removeDefinition(defPath);
		}
	}

	@Test
	public void testValues() throws ADKException {
		PropertiesComponent pc = new PropertiesComponent(new Property("maximumSchedules", "10"), new Property("idleSleepTime", "20"));
		PersistentDefinition pd = new PersistentDefinition(defPath);
		pd.setComponent(pc);
		defProv.addDefinition(pd);
		// Built after addDefinition so it finds the properties just stored under the path.
		ScheduleServiceDefinition defn = new ScheduleServiceDefinition(defProv);

		assertTrue("maximumSchedules should be 10", defn.getMaximumSchedules() == 10);
		// The string "20" is read as the number 20.
		assertTrue("idleSleepTime should be 20", defn.getIdleSleepTime() == 20);
	}

	@Test
	public void testDefaultsNoProperties() throws ADKException {
		// Values that are not numbers fall back to the defaults, not to an error.
		PropertiesComponent pc = new PropertiesComponent(new Property("maximumSchedules", "c"), new Property("idleSleepTime", "?"));
		PersistentDefinition pd = new PersistentDefinition(defPath);
		pd.setComponent(pc);
		defProv.addDefinition(pd);
		ScheduleServiceDefinition defn = new ScheduleServiceDefinition(defProv);

		// -1 is the default for maximumSchedules when its value cannot be used.
		assertTrue("maximumSchedules should be -1", defn.getMaximumSchedules() == -1);
		assertTrue("idleSleepTime should be 10000", defn.getIdleSleepTime() == 10000);
	}

	@Test
	public void testDefaultsBadProperties() throws ADKException {
		// An empty component has no properties, so both values must come from the defaults.
		PropertiesComponent pc = new PropertiesComponent();
		PersistentDefinition pd = new PersistentDefinition(defPath);
		pd.setComponent(pc);
		defProv.addDefinition(pd);
		ScheduleServiceDefinition defn = new ScheduleServiceDefinition(defProv);

		assertTrue("maximumSchedules should be -1", defn.getMaximumSchedules() == -1);
		// 10000 is the default idle sleep time, as in the non-numeric case.
		assertTrue("idleSleepTime should be 10000", defn.getIdleSleepTime() == 10000);
	}

}
