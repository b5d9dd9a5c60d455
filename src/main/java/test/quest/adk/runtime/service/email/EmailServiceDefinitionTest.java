/*
 * Checks that EmailServiceDefinition, built from a DefinitionProvider holding a definition at the
 * email service path, maps each property to its getter. It also checks that unset or unparsable
 * values fall back to defaults. The provider is static and shared, so each test first clears the
 * path and then stores its own properties.
 */
package test.quest.adk.runtime.service.email;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.runtime.service.email.EmailServiceDefinition;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class EmailServiceDefinitionTest extends MockBaseClass {

	private static DefinitionPath defPath = new DefinitionPath("/AGENT/SERVICE=EmailService");
	/**
	 * One provider serves every test, and definitions added by one test stay in it until setup
	 * removes them.
	 */
	private static DefinitionProvider defProv = new DefinitionProvider(null, DefinitionType.AGENT, null);

	@BeforeClass
	public static void doBeforeClass() {}

	@Before
	public void setup() throws ADKException {
		// Ensure we have the desired 'magic' path
		if (defProv.findDefinitionInHierarchy(defPath) != null) {
			// Removing any earlier definition lets the next addDefinition store a fresh one, so
			// each test sees only its own properties.
			defProv.removeDefinition(defPath);
		}
	}

	@Test
	public void testGoodValues() throws ADKException {
		// Each property name matches a getter checked below. String values are expected back
		// unchanged.
		PropertiesComponent pc = new PropertiesComponent(new Property("smtp-host", "TestHost"), new Property("smtp-port", "10"), new Property(
				"smtp-auth", "true"), new Property("smtp-username", "testUsername"), new Property("smtp-password", "???"), new Property(
				"sender-address", "testAddress"), new Property("sender-name", "testSenderName"), new Property("sender-reply-to",
				"testSenderReplyTo"));
		PersistentDefinition pd = new PersistentDefinition(defPath);
		pd.setComponent(pc);
		defProv.addDefinition(pd);
		// The constructor receives only the provider, so the fixed path is what links it to the
		// properties stored just above.
		EmailServiceDefinition defn = new EmailServiceDefinition(defProv);
		assertTrue("smtp-host should be TestHost", "TestHost".equals(defn.getHost()));
		// The string "10" is expected to come back as the int 10, and "true" as an authenticated
		// setting.
		assertTrue("smtp-port  should be 10", defn.getPort() == 10); // int is a primitive, so use ==
		assertTrue("smtp-auth  should be true", defn.isAuthenticated());
		assertTrue("smtp-username  should be testUsername", "testUsername".equals(defn.getUsername()));
		assertTrue("smtp-password  should be ???", defn.getPassword().equals("???"));
		assertTrue("sender-address  should be testAddress", "testAddress".equals(defn.getSenderAddress()));
		assertTrue("sender-name  should be testSenderName", "testSenderName".equals(defn.getSenderName()));
		assertTrue("sender-reply-to  should be testSenderReplyTo", "testSenderReplyTo".equals(defn.getReplyToAddress()));
	}

	@Test
	public void testUnsetValues() throws ADKException {
		PropertiesComponent pc = new PropertiesComponent();
		PersistentDefinition pd = new PersistentDefinition(defPath);
		pd.setComponent(pc);
		defProv.addDefinition(pd);
		// With an empty properties component, every string getter returns null, the port defaults
		// to 25 and authentication defaults to false.
		EmailServiceDefinition defn = new EmailServiceDefinition(defProv);
		assertTrue("smtp-host should be TestHost", defn.getHost() == null);
		assertTrue("smtp-port  should be 25", defn.getPort() == 25); // int is a primitive, so use ==
		assertFalse("smtp-auth  should be false", defn.isAuthenticated());
		assertTrue("smtp-username  should be testUsername", defn.getUsername() == null);
		assertTrue("smtp-password  should be ???", defn.getPassword() == null);
		assertTrue("sender-address  should be testAddress", defn.getSenderAddress() == null);
		assertTrue("sender-name  should be testSenderName", defn.getSenderName() == null);
		assertTrue("sender-reply-to  should be testSenderReplyTo", defn.getReplyToAddress() == null);
	}

	@Test
	public void testBadValues() throws ADKException {
		PropertiesComponent pc = new PropertiesComponent(new Property("smtp-host", "TestHost"), new Property("smtp-port", "junk"), 
				new Property("smtp-auth", "bleargh"), new Property("smtp-username", "testUsername"), new Property("smtp-password", "???"),
				new Property("sender-address", "testAddress"), new Property("sender-name", "testSenderName"), new Property("sender-reply-to",
				"testSenderReplyTo"));
		PersistentDefinition pd = new PersistentDefinition(defPath);
		pd.setComponent(pc);
		defProv.addDefinition(pd);
		EmailServiceDefinition defn = new EmailServiceDefinition(defProv);
		// Unparsable values give the same results as unset ones: "junk" yields port 25 and
		// "bleargh" yields false. Building the definition from them does not throw.
		assertTrue("smtp-port  should be 25", defn.getPort() == 25); // int is a primitive, so use ==
		assertFalse("smtp-auth  should be false", defn.isAuthenticated());
	}

}
