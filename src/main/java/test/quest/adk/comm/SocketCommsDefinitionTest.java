/*
 * Checks that CommunicationsServiceDefinition reads its settings from a persistent definition at a
 * fixed path held by a static provider. Each getter takes a default value. A test that sets valid
 * values expects the configured values to override those defaults. Tests with no properties or
 * with non-numeric ones expect each getter to return its default. Before each test, setup removes
 * any definition already at the path, because the provider and path are shared by all tests.
 */
package test.quest.adk.comm;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.CommunicationsServiceDefinition;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * Unit tests for {@link CommunicationsServiceDefinition}
 * 
 */

public class SocketCommsDefinitionTest extends MockBaseClass
{
	/**
	 * The path and provider are static and shared by every test, which is why setup clears the
	 * path first.
	 */
	private static DefinitionPath defPath;
	private static DefinitionProvider defProv;

	static
	{
		defPath = new DefinitionPath("/AGENT/SERVICE=CommunicationsService");
		defProv = new DefinitionProvider(null, DefinitionType.AGENT, null);
	}

	@BeforeClass
	public static void doBeforeClass()
	{}

	@Before
	public void setup() throws ADKException
	{
		// Each test adds a definition at the same path, so a leftover one is removed before the
		// next test adds its own.
		if (defProv.findDefinitionInHierarchy(defPath) != null)
			defProv.removeDefinition(defPath);
	}

	@Test
	public void testValues() throws ADKException
	{
		PropertiesComponent pc = new PropertiesComponent(new Property("SubjectChangeEventQueueSize", "10")
						, new Property("SubjectChangeEventQueueMaxThreads", "20")
						, new Property("compatibilityVersion", "TestMinVer")
						, new Property("waitForCompatibilityTimeout", "30")
						, new Property("waitForCompatibilityDisconnect", "40")
						, new Property("port", "50")
						, new Property("mtu", "60")
						, new Property("authenticationType", "TestAuthType")
						, new Property("enforceAuthentication", "true"));
		PersistentDefinition pd = new PersistentDefinition(defPath);
		pd.setComponent(pc);
		defProv.addDefinition(pd);

		CommunicationsServiceDefinition defn = new CommunicationsServiceDefinition(defProv);
		assertEquals("Invalid SubjectChangeEventQueueSize:", 10, defn.getQueueSize(0));
		assertTrue("SubjectChangeEventQueueMaxThreads should be 20",
						defn.getMaxActiveThreads(0) == 20);
		assertTrue("waitForCompatibilityTimeout should be 30",
						defn.getWaitForCompatibilityTimeout(0) == 30);
		assertTrue("waitForCompatibilityDisconnect should be 40",
						defn.getCompatibilityDisconnectTime(0) == 40);
		// The configured 50 must be returned rather than the 300 passed as the last argument.
		assertTrue("port should be 50", defn.getPort(0, 1000, 300) == 50);
		assertTrue("mtu should be 60", defn.getBlockSize(0) == 60);
		assertTrue("authenticationType should be TestAuthType",
						defn.getAuthType().equals("TestAuthType"));
		// false is passed as the default, so a true result can only come from the configured
		// "true".
		assertTrue("enforceAuthentication should be true", defn.isAuthenticationEnforced(false));
	}

	@Test
	public void testPort()
	{
	}

	@Test
	public void testDefaultsNoProperties() throws ADKException
	{
		// A component with no properties makes every getter fall back to its argument.
		PropertiesComponent pc = new PropertiesComponent();
		PersistentDefinition pd = new PersistentDefinition(defPath);
		pd.setComponent(pc);
		defProv.addDefinition(pd);

		CommunicationsServiceDefinition defn = new CommunicationsServiceDefinition(defProv);
		assertTrue("SubjectChangeEventQueueSize should be 5", defn.getQueueSize(5) == 5);
		assertTrue("SubjectChangeEventQueueMaxThreads should be 15", defn.getMaxActiveThreads(15) == 15);
		assertTrue("waitForCompatibilityTimeout should be 35", defn.getWaitForCompatibilityTimeout(35) == 35);
		assertTrue("waitForCompatibilityDisconnect should be 45", defn.getWaitForCompatibilityTimeout(45) == 45);
		// With no port configured, the last argument, 55, is returned.
		assertTrue("port should be 55", defn.getPort(0, 1000, 55) == 55);
		assertTrue("mtu should be 65", defn.getBlockSize(65) == 65);
		assertTrue("authenticationType should be null", defn.getAuthType() == null);
		assertTrue("enforceAuthentication should be true", defn.isAuthenticationEnforced(true));
	}

	@Test
	public void testDefaultsBadProperties() throws ADKException
	{
		// Most numeric properties are set to the non-numeric "x", so parsing each of them fails.
		PropertiesComponent pc = new PropertiesComponent(new Property("SubjectChangeEventQueueSize", "x")
						, new Property("SubjectChangeEventQueueMaxThreads", "x")
						, new Property("compatibilityVersion", "")
						, new Property("waitForCompatibilityTimeout", "x")
						, new Property("waitForCompatibilityDisconnect", "40")
						, new Property("port", "x")
						, new Property("mtu", "x")
						, new Property("enforceAuthentication", "x"));
		PersistentDefinition pd = new PersistentDefinition(defPath);
		pd.setComponent(pc);
		defProv.addDefinition(pd);

		CommunicationsServiceDefinition defn = new CommunicationsServiceDefinition(defProv);

		// The unparsable "x" gives way to the default 5, so bad values behave the same as missing
		// ones.
		assertTrue("SubjectChangeEventQueueSize should be 5", defn.getQueueSize(5) == 5);
		assertTrue("SubjectChangeEventQueueMaxThreads should be 15", defn.getMaxActiveThreads(15) == 15);
		assertTrue("waitForCompatibilityTimeout should be 35", defn.getWaitForCompatibilityTimeout(35) == 35);
		assertTrue("waitForCompatibilityDisconnect should be 45", defn.getWaitForCompatibilityTimeout(45) == 45);
		assertTrue("port should be 55", defn.getPort(0, 1000, 55) == 55);
		assertTrue("mtu should be 65", defn.getBlockSize(65) == 65);
		assertTrue("authenticationType should be null", defn.getAuthType() == null);
		// Because true is both the default and the expected result, this check holds whether or
		// not the value "x" is treated as missing.
		assertTrue("enforceAuthentication should be true", defn.isAuthenticationEnforced(true));
	}

}
