/*
 * Checks a MonitoredEntityDefinition built by a fixture over a fresh ConfigurationStoreImpl. It
 * covers the exact set of component types the definition declares, the enabled flag set through
 * MEEnabledComponent, its SSR state without added components, and its technology path. It also
 * supplies the inherited RuntimeDefinitionAbstractCase with a definition carrying five components.
 */
package test.quest.adk.runtime.me;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.ConfigurationStoreImpl;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.MEConnectionPropertiesComponent;
import com.raldaro.adk.configuration.component.MEEnabledComponent;
import com.raldaro.adk.configuration.component.MERelationshipsComponent;
import com.raldaro.adk.configuration.component.OutagesComponent;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.me.MonitoredEntityDefinition;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.runtime.RuntimeDefinitionAbstractCase;
import test.quest.fixtures.MonitoredEntityFixtures;

public class MonitoredEntityDefinitionTest extends RuntimeDefinitionAbstractCase
{
	private MonitoredEntityDefinition meDefinition;
	private ConfigurationStore cfgStore;

	@Before
	public void setUp() throws Exception
	{
		cfgStore = new ConfigurationStoreImpl();
		meDefinition = MonitoredEntityFixtures.createMonitoredEntityDefinition(cfgStore,
				"ME1");
	}

	/**
	 * Verify that definition components are correct
	 */
	@Test
	public void testGetDefinitionComponentTypes()
	{

		// Copied into a HashSet so each expected type can be removed in turn. remove returns false
		// for a missing type, and the final isEmpty check fails on any unlisted type, so exactly
		// these eight types must be declared.
		Set<ComponentType> types = new HashSet<ComponentType>(meDefinition.getDefinitionComponentTypes());

		assertTrue("Not an ME type: " + ComponentType.ME_ENABLED, types.remove(ComponentType.ME_ENABLED));
		
		assertTrue("Not an ME type: " + ComponentType.OUTAGES, types.remove(ComponentType.OUTAGES));
		assertTrue("Not an ME type: " + ComponentType.TECHNOLOGY, types.remove(ComponentType.TECHNOLOGY));
		assertTrue("Not an ME type: " + ComponentType.ME_CONNECTION_PROPERTIES, types.remove(ComponentType.ME_CONNECTION_PROPERTIES));
		assertTrue("Not an ME type: " + ComponentType.PROPERTIES, types.remove(ComponentType.PROPERTIES));
		assertTrue("Not an ME type: " + ComponentType.SSR, types.remove(ComponentType.SSR));
		assertTrue("Not an ME type: " + ComponentType.ME_RELATIONSHIPS, types.remove(ComponentType.ME_RELATIONSHIPS));
		assertTrue("Not an ME type: " + ComponentType.TAGS, types.remove(ComponentType.TAGS));
		assertTrue("Failed to cover types: " + types, types.isEmpty());

	}

	@Test
	public void testIsEnabled() throws ADKException
	{
		// The second MEEnabledComponent must replace the first, since isEnabled is expected to
		// follow the latest one set.
		meDefinition.setComponent(new MEEnabledComponent(true));
		assertTrue("ME definition should be enabled", meDefinition.isEnabled());

		meDefinition.setComponent(new MEEnabledComponent(false));
		assertFalse("ME definition should not be enabled", meDefinition.isEnabled());

	}

	/*
	 * @see test.quest.adk.runtime.RuntimeDefinitionAbstractCase#getRuntimeDefinition()
	 */
	@Override
	protected RuntimeDefinition getRuntimeDefinition() throws ADKException
	{
		// Sets five components on the shared definition before returning it, with the enabled
		// component set to true.
		meDefinition.setComponent(new OutagesComponent());
		meDefinition.setComponent(new MEEnabledComponent(true));
		meDefinition.setComponent(new MEConnectionPropertiesComponent());
		meDefinition.setComponent(new TechnologyComponent());
		meDefinition.setComponent(new MERelationshipsComponent());
		return meDefinition;
	}

	@Test
	public void testIsSSREnabled() {
		// This test sets no component, so the result reflects the definition as the fixture builds
		// it.
		assertFalse("should be disabled", meDefinition.isSSREnabled());
	}
	
	@Test
	public void testGetTechnologyPath() {
		// No component is added here before the technology path is read.
		assertNotNull("should not be null", meDefinition.getTechnologyPath());
	}
}
