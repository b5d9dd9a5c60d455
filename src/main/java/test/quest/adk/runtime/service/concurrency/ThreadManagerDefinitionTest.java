/*
 * Tests that ThreadServiceDefinition reads its thread settings from the properties component of a
 * persistent definition at /AGENT/SERVICE=ThreadService under a fresh agent root. The getters map
 * coreThreads to getMinThreads, idleSleepTime to getIdleWaitPeriod and maximumIdleTime to
 * getKeepAliveTime. With no properties or with DEFAULT_PROPS they return 5, 10000 and 60000.
 * Changed values must show up both at construction and after the stored component is replaced and
 * updateAllComponentsFromProvider is called.
 */
package test.quest.adk.runtime.service.concurrency;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.runtime.service.concurrency.ThreadServiceDefinition;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.DefinitionUtils;

public class ThreadManagerDefinitionTest extends MockBaseClass {
	/**
	 * These equal the values the getters return with no properties, so passing them must change
	 * nothing.
	 */
	private static final String[][] DEFAULT_PROPS = new String[][] {
		{ "coreThreads", "5" },
		{ "maximumIdleTime", "60000" },
		{ "idleSleepTime", "10000" }
	};

	/**
	 * Each value is one above its default, so a getter that still returns the default is caught.
	 */
	private static final String[][] CHANGED_PROPS = new String[][] {
		{ "coreThreads", "6" },
		{ "maximumIdleTime", "60001" },
		{ "idleSleepTime", "10001" }
	};

	private static Map<String, String> defaultProps;
	private static Map<String, String> changedProps;

	private DefinitionProvider rootDef;

	@BeforeClass
	public static void beforeClass() {
		// The arrays are turned into maps once per class; the tests only read them.
		defaultProps = new HashMap<String, String>();
		for (String[] prop : DEFAULT_PROPS) {
			defaultProps.put(prop[0], prop[1]);
		}

		changedProps = new HashMap<String, String>();
		for (String[] prop : CHANGED_PROPS) {
			changedProps.put(prop[0], prop[1]);
		}
	}

	@Before
	public void before() {
		// A new root per test keeps definitions added by makeDefinition from carrying over between
		// tests.
		rootDef = new DefinitionProvider(null, DefinitionType.AGENT, null);
	}

	@Test
	public void testProperties() throws ADKException {
		ThreadServiceDefinition tmDef = makeDefinition(null);
		assertNotNull("Failed to create ThreadManagerDefinition", tmDef);
		assertEquals("Wrong value for core threads", 5, tmDef.getMinThreads());
		assertEquals("Wrong value for idle wait period", 10000, tmDef.getIdleWaitPeriod());
		assertEquals("Wrong value for keep alive time", 60000, tmDef.getKeepAliveTime());

		tmDef = makeDefinition(defaultProps);
		assertNotNull("Failed to create ThreadManagerDefinition", tmDef);
		assertEquals("Wrong value for core threads", 5, tmDef.getMinThreads());
		assertEquals("Wrong value for idle wait period", 10000, tmDef.getIdleWaitPeriod());
		assertEquals("Wrong value for keep alive time", 60000, tmDef.getKeepAliveTime());

		tmDef = makeDefinition(changedProps);
		assertNotNull("Failed to create ThreadManagerDefinition", tmDef);
		assertEquals("Wrong value for core threads", 6, tmDef.getMinThreads());
		assertEquals("Wrong value for idle wait period", 10001, tmDef.getIdleWaitPeriod());
		assertEquals("Wrong value for keep alive time", 60001, tmDef.getKeepAliveTime());
	}

	@Test
	public void testChange() throws ADKException {
		ThreadServiceDefinition tmDef = makeDefinition(null);
		assertNotNull("Failed to create ThreadManagerDefinition", tmDef);

		// The stored definition found by tmDef's own path is the one whose properties component
		// gets replaced; the assertions below depend on the refresh call picking up that
		// replacement.
		Definition staticDef = rootDef.findDefinitionInHierarchy(tmDef.getDefinitionPath());
		assertNotNull("Failed to find static definition", staticDef);

		Component defComp = DefinitionUtils.makePropertiesComponent(changedProps);
		staticDef.setComponent(defComp);

		tmDef.updateAllComponentsFromProvider();

		assertEquals("Wrong value for core threads", 6, tmDef.getMinThreads());
		assertEquals("Wrong value for idle wait period", 10001, tmDef.getIdleWaitPeriod());
		assertEquals("Wrong value for keep alive time", 60001, tmDef.getKeepAliveTime());
	}

	/**
	 * props may be null, as the tests pass, in which case the getters are expected to return the
	 * defaults; the definition is added to rootDef before ThreadServiceDefinition is built from
	 * it.
	 */
	private ThreadServiceDefinition makeDefinition(Map<String, String> props) throws ADKException {
		PersistentDefinition def = DefinitionUtils.makePersistentDefinition(new DefinitionPath("/AGENT/SERVICE=ThreadService"), props);
		rootDef.addDefinition(def);
		return new ThreadServiceDefinition(rootDef);
	}
}
