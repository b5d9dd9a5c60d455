/*
 * Exercises the Lucy service and the HTTP client it uploads with, using jMock mocks for the
 * configuration store, agent and scheduler. Each test that builds a LucyServiceImpl first declares
 * the same lookups on the root definition for the lucyservice path: the display name and the
 * maintenance schedule, Lucy, properties and auto update components. One test writes a procedure
 * result to an .xzp file, and one round-trips settings through request and update messages. One
 * checks that a retried HTTP reply carries only its own body, and one checks the .xzp file filter.
 */
package test.quest.adk.runtime.service.lucy;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.Environment;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.LucyComponent;
import com.raldaro.adk.configuration.component.MaintenanceScheduleComponent;
import com.raldaro.adk.configuration.component.ProcedureColumn;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.constants.PropertyNames;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.DoubleColumnImpl;
import com.raldaro.adk.data.column.LongColumnImpl;
import com.raldaro.adk.data.column.StringColumnImpl;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.QueryOwner;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.runtime.service.lucy.LucyServiceImpl;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.web.HttpClientOwner;
import com.raldaro.adk.util.web.HttpClientWrapper;
import com.raldaro.adk.util.web.HttpGetRequest;
import com.raldaro.adk.util.web.HttpInterchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.stream.XMLStreamException;

import org.junit.After;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * Test case for the LucyService of the ADK
 */
public class LucyServiceTest extends MockBaseClass {
	/**
	 * Temporary file of the current test; tearDown deletes it, so a test that ends up with a
	 * different file must point this field at that file.
	 */
	private File file;

	/** Clean up any temporary xzp file for consistency. */
	@After
	public void tearDown() {
		// Null when a test never created a file; the exists check covers a file that is already
		// gone.
		if (file != null && file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * Test for the writeToFileInAtomFormat method.
	 * @throws ADKException if an unexpected exception occurs
	 * @throws IOException if an unexpected exception occurs
	 * @throws XMLStreamException  if an unexpected exception occurs
	 */
	@Test
	public void testWriteToFileInAtomFormat() throws ADKException, IOException, XMLStreamException {
		// Define the mocks and expectations
		Agent agent = mock(Agent.class);
		final ConfigurationStore configurationStore = mock(ConfigurationStore.class);
		ScheduleService scheduleService = mock(ScheduleService.class);
		final DefinitionProvider rootDefinition = mock(DefinitionProvider.class, "rootDefinition");
		final PersistentDefinition lucyDefinition = mock(PersistentDefinition.class, "lucyDefinition");
		
		// The expectations below match on this path, so it must equal the path the service looks
		// itself up under.
		final DefinitionPath lucyPath = new DefinitionPath("/AGENT/SERVICE=lucyservice");

		final QueryOwner queryOwner = mock(QueryOwner.class);
		final DefinitionPath procedurePath = new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=test");
		
		// Three columns of four rows each, whose names equal those of col1 to col3 below.
		final Column stringCol = new StringColumnImpl("one", 2000L, new String[] { "ace", "boxer", "carbon", "determined" });
		final Column doubleCol = new DoubleColumnImpl("two", 2000L, new double[] { 1234567890123.44, -3333.44, 50505, 0d });
		final Column longCol = new LongColumnImpl("the", 2000L, new Object[] { 9234567890123d, -444444d, 20202d, 0d });
		
		final ProcedureColumn col1 = new ProcedureColumn("one", DataType.STRING, false, false, true, false, false, false);
		final ProcedureColumn col2 = new ProcedureColumn("two", DataType.DOUBLE, false, false, true, false, false, false);
		final ProcedureColumn col3 = new ProcedureColumn("the", DataType.LONG, false, false, true, false, false, false);
		
		// Each oneOf expects a single call, and ret or retNull gives its return value; the
		// properties and auto update lookups return null, so the service gets no component of
		// those types.
		checking(new EnhancedExpectations() {{
			oneOf(configurationStore).getRootDefinition();
				ret(rootDefinition);
			oneOf(rootDefinition).findDefinitionInHierarchy(lucyPath);
				ret(lucyDefinition);
			oneOf(lucyDefinition).getDisplayName();
				ret("Lucy");
			oneOf(rootDefinition).findDefinitionComponent(lucyPath, ComponentType.MAINTENANCE_SCHEDULE);
				ret(new MaintenanceScheduleComponent());
			oneOf(rootDefinition).findDefinitionComponent(lucyPath, ComponentType.LUCY);
				ret(new LucyComponent());
			oneOf(rootDefinition).findDefinitionComponent(lucyPath, ComponentType.PROPERTIES);
				retNull();
			oneOf(rootDefinition).findDefinitionComponent(lucyPath, ComponentType.AUTO_UPDATE);
				retNull();
			// The service is expected to ask the query owner once for its definition path and once
			// for its column metadata.
			oneOf(queryOwner).getDefinitionPath();
				ret(procedurePath);
			oneOf(queryOwner).getProcedureColumns();
				retList(new ProcedureColumn[] { col1, col2, col3 });
		}});
		
		LucyServiceImpl lucyService = new LucyServiceImpl(agent, configurationStore, scheduleService);
		// Created with an .xxx suffix; the writer is expected to leave a sibling file with the
		// same base name and an .xzp suffix.
		file = File.createTempFile("TestLucy", ".xxx");

		ProcedureResult procedureResult = new ProcedureResult( queryOwner );
		// The test accessor loads the column data straight into the result, without running a
		// query.
		procedureResult.getTestAccessor().putColumns(stringCol, doubleCol, longCol);
		
		lucyService.getLucyServiceTestAccessor().testWriteToFileInAtomFormat(procedureResult, file, "lucy");
		
		// For example TestLucy123.xxx becomes TestLucy123.xzp in the same directory; lastIndexOf
		// strips only the final suffix.
		String newFileName = file.getName().substring(0, file.getName().lastIndexOf(".xxx")) + ".xzp";
		String newAbsolutePath = file.getParentFile().getAbsolutePath() + File.separator + newFileName;
		assertTrue("Expected file to be written", new File(newAbsolutePath).exists());
		
		// Pointing the field at the .xzp file lets tearDown remove it.
		file = new File(newAbsolutePath);
	}
	
	/**
	 * A client reads the Lucy settings with LUCY_CONFIGURATION_REQUEST and stores new ones with
	 * LUCY_CONFIGURATION_UPDATE.
	 */
	@Test
	public void testConfigurationRequestAndUpdate() throws Exception {
		final ConfigurationStore configurationStore = mock(ConfigurationStore.class);
		final DefinitionProvider rootDefinition = mock(DefinitionProvider.class, "rootDefinition");
		final PersistentDefinition lucyDefinition = mock(PersistentDefinition.class, "lucyDefinition");
		final DefinitionPath lucyPath = new DefinitionPath("/AGENT/SERVICE=lucyservice");
		// Receives the component the service passes to setComponent, so the stored values can be
		// read back after the update.
		final AtomicReference<Component> stored = new AtomicReference<>();
		checking(new EnhancedExpectations() {{
			oneOf(configurationStore).getRootDefinition();
				ret(rootDefinition);
			oneOf(rootDefinition).findDefinitionInHierarchy(lucyPath);
				ret(lucyDefinition);
			oneOf(lucyDefinition).getDisplayName();
				ret("Lucy");
			oneOf(rootDefinition).findDefinitionComponent(lucyPath, ComponentType.MAINTENANCE_SCHEDULE);
				ret(new MaintenanceScheduleComponent());
			oneOf(rootDefinition).findDefinitionComponent(lucyPath, ComponentType.LUCY);
				// Existing settings; the reply must echo them as strings, so for example the long
				// 1000L comes back as "1000".
				ret(new LucyComponent(true, null, "proxy", true, 1000L, "token", false, false, null, null));
			oneOf(rootDefinition).findDefinitionComponent(lucyPath, ComponentType.PROPERTIES);
				retNull();
			oneOf(rootDefinition).findDefinitionComponent(lucyPath, ComponentType.AUTO_UPDATE);
				retNull();
			// The update must look the definition up again by path, replace its component and
			// persist it through updateDefinition, each exactly once.
			oneOf(configurationStore).findDefinitionByPath(lucyPath);
				ret(lucyDefinition);
			oneOf(lucyDefinition).setComponent(with(capture(any(Component.class), stored)));
			oneOf(configurationStore).updateDefinition(lucyDefinition);
		}});
		LucyServiceImpl lucyService = new LucyServiceImpl(mock(Agent.class), configurationStore, mock(ScheduleService.class));

		Message reply = lucyService.processMessage(new Message(MessageType.LUCY_CONFIGURATION_REQUEST));
		assertEquals(MessageType.LUCY_CONFIGURATION_REPLY, reply.getMessageType());
		assertEquals("token", reply.getProperty(PropertyNames.LUCY_USERTOKEN));
		assertEquals("true", reply.getProperty(PropertyNames.ENABLED));
		assertEquals("true", reply.getProperty(PropertyNames.LUCY_LANDING_PAGE_DISPLAYED));
		assertEquals("1000", reply.getProperty(PropertyNames.LUCY_LANDING_PAGE_DATE));
		assertEquals("false", reply.getProperty(PropertyNames.LUCY_MOBILE_MONITORING_ENABLED));
		assertEquals("proxy", reply.getProperty(PropertyNames.LUCY_PROXY_SERVER));

		// No proxy property is set, so the stored component must keep "proxy" from the existing
		// settings, as the last assertion checks.
		Message update = new Message(MessageType.LUCY_CONFIGURATION_UPDATE);
		update.setProperty(PropertyNames.LUCY_USERTOKEN, "new token");
		update.setProperty(PropertyNames.ENABLED, "false");
		update.setProperty(PropertyNames.LUCY_LANDING_PAGE_DISPLAYED, "false");
		update.setProperty(PropertyNames.LUCY_LANDING_PAGE_DATE, "2000");
		update.setProperty(PropertyNames.LUCY_MOBILE_MONITORING_ENABLED, "true");
		assertEquals(MessageType.SIMPLE_RESPONSE, lucyService.processMessage(update).getMessageType());
		LucyComponent lucyComponent = (LucyComponent) stored.get();
		assertEquals("new token", lucyComponent.getUserToken());
		assertFalse(lucyComponent.isEnabled());
		assertFalse(lucyComponent.isLandingPageDisplayed());
		assertEquals(2000L, lucyComponent.getLandingPageDate());
		assertTrue(lucyComponent.isMobileMonitoringEnabled());
		assertEquals("proxy", lucyComponent.getProxyHostName());
	}

	/**
	 * An upload answered 500 with a body and then retried returns the retried reply alone.
	 */
	@Test
	public void testRetriedReplyHoldsOnlyItsOwnBody() throws Exception {
		// Counts requests so the handler can answer the first with 500 and any later one with 200.
		final AtomicInteger calls = new AtomicInteger();
		// Port 0 lets the system pick a free port, which is read back through getAddress when
		// building the URL.
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", exchange -> {
			// Both replies carry a body, so a reply that kept the first body as well would read
			// "firstsecond" and fail the assertion.
			byte[] body = (calls.incrementAndGet() == 1 ? "first" : "second").getBytes("UTF-8");
			exchange.sendResponseHeaders(calls.get() == 1 ? 500 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		site.start();
		final HttpClientOwner owner = mock(HttpClientOwner.class);
		final Agent agent = mock(Agent.class);
		final Environment environment = mock(Environment.class);
		final ScheduleService scheduleService = mock(ScheduleService.class);
		// The client reaches the schedule service through owner, agent and environment; every call
		// on that service is ignored.
		checking(new EnhancedExpectations() {{
			allowing(owner).getAgent(); ret(agent);
			allowing(agent).getEnvironment(); ret(environment);
			allowing(environment).getScheduleService(); ret(scheduleService);
			ignoring(scheduleService);
		}});
		HttpClientWrapper client = new HttpClientWrapper("test", "token", 1, 0, owner);
		try {
			URL url = new URL("http://127.0.0.1:" + site.getAddress().getPort() + "/");
			HttpInterchange interchange = client.queueInterchange(new HttpGetRequest(url, 1, 10000), 1);
			// Once the first reply is in, waitUntilDone retries it.
			while (!interchange.isDone()) {
				// isDone is polled every 10 ms with no timeout, so the loop waits as long as the
				// first reply takes.
				Thread.sleep(10);
			}
			// Only the retried reply's body may remain in the reply text.
			assertEquals("second", interchange.waitUntilDone().getReplyText());
		} finally {
			// Stopping both in finally releases the client and the port even when an assertion
			// fails; stop(0) closes the server without a grace period.
			client.stop();
			site.stop(0);
		}
	}

	/**
	 * Test that only xzp files pass <code>LucyServiceImpl.xzpFilenameFilter</code>
	 * @throws IOException if an unexpected exception occurs
	 */
	@Test
	public void testXzpFilenameFilter() throws IOException {
		// Works in the agent's real storage directory, which is why the finally block clears it.
		File storageDirectory = new File(AgentProperties.getStorageDirectory());
		
		try {
			storageDirectory.mkdirs();
			
			File x1 = new File(storageDirectory, "test1.xxx");
			x1.deleteOnExit();
			File x2 = new File(storageDirectory, "test2.xzp");
			x2.deleteOnExit();
			File x3 = new File(storageDirectory, "test3.xzp");
			x3.deleteOnExit();
			
			FileUtils.writeFile(x1, "<xml/>");
			FileUtils.writeFile(x2, "<xml/>");
			FileUtils.writeFile(x3, "<xml/>");
	
			// The filter is expected to accept test2.xzp and test3.xzp and reject test1.xxx.
			File[] files = storageDirectory.listFiles(LucyServiceImpl.xzpFilenameFilter);
	
			assertEquals("Wrong number of xzp files;", 2, files.length);
			
			// listFiles gives no fixed order, so each name is checked against both accepted names
			// and the two must differ.
			File f0 = files[0];
			File f1 = files[1];
			
			assertTrue("Wrong xzp files returned by filter", f0.getName().equals("test2.xzp") || f0.getName().equals("test3.xzp"));
			assertTrue("Wrong xzp files returned by filter", f1.getName().equals("test2.xzp") || f1.getName().equals("test3.xzp"));
			assertFalse("Wrong xzp files returned by filter", f0.getName().equals(f1.getName()));
		}
		finally {
			// Deletes everything in the storage directory, not only the three files written here.
			FileUtils.deleteContents(storageDirectory);
		}
	}
	
	
}
