/*
 * Unit tests that drive WebServiceImpl.serviceHttpRequest with mocked servlet requests and
 * responses, then check the JSON it writes back and the configuration, agent and event calls it
 * makes. setUp builds a real LucyServiceImpl, then builds the web service against mocked stores
 * and services. It enables and starts the web service and registers an admin login for the session
 * id the mocked session reports, so each request is handled for an administrator. Each test adds
 * its own jMock expectations for the method, URI, query string and body, calls serviceHttpRequest
 * once, and parses the captured writer output. Expectations must be registered before the call
 * that triggers them, because mocks from the jMock context fail on calls they were not told to
 * expect.
 */
package test.quest.adk.runtime.service.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.raldaro.adk.Build;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.Environment;
import com.raldaro.adk.configuration.MessageHandler;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.LucyComponent;
import com.raldaro.adk.configuration.component.MaintenanceScheduleComponent;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.component.TechnologyContentComponent;
import com.raldaro.adk.configuration.component.TechnologyDefinitionType;
import com.raldaro.adk.configuration.component.schedule.DailyScheduleConfiguration;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.alarm.MEStatusPublisherForWeb;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.service.autoupdate.AutoUpdateService;
import com.raldaro.adk.runtime.service.concurrency.IntervalSchedule;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.Schedule;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.runtime.service.event.ADKEventHandler;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.runtime.service.event.EventType;
import com.raldaro.adk.runtime.service.lucy.LucyService;
import com.raldaro.adk.runtime.service.lucy.LucyServiceImpl;
import com.raldaro.adk.runtime.service.web.WebServiceImpl;
import com.raldaro.adk.util.JSONUtil;
import com.raldaro.adk.util.security.Role;

import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * Tests for the web service implementation of the ADK.
 */
public class WebServiceImplTest extends MockBaseClass
{

	/**
	 * The service under test. JUnit creates a new test instance for every test method, so setUp
	 * builds and starts a fresh one each time.
	 */
	private WebServiceImpl webService;
	private MessageHandler messageHandler = context.mock(MessageHandler.class);
	private Agent agent = context.mock(Agent.class);
	private ConfigurationStore configurationStore = context.mock(ConfigurationStore.class);
	private EventService eventService = context.mock(EventService.class);
	/**
	 * Only a placeholder. initLucyService replaces it with a real LucyServiceImpl before the web
	 * service is constructed, so the real service is the one the web service receives.
	 */
	private LucyService lucyService = context.mock(LucyService.class);
	private ThreadService threadService = context.mock(ThreadService.class);
	private ScheduleService scheduleService = context.mock(ScheduleService.class);
	private AutoUpdateService autoUpdateService = mock(AutoUpdateService.class);
	private CommunicationsService communicationsService = mock(CommunicationsService.class);
	private DataService dataService = mock(DataService.class);
	private PersistentDefinition persistentDefinition = mock(PersistentDefinition.class);
	/**
	 * Path of the Lucy service definition. The Lucy service constructor resolves itself here, and
	 * the usertoken POST and lucytest requests are expected to look up the Lucy definition at this
	 * same path.
	 */
	private DefinitionPath lucyPath = new DefinitionPath("/AGENT/SERVICE=lucyservice");
	/**
	 * Reassigned in setUp before either service is built. That one instance is returned as the
	 * LUCY component for both the Lucy path and the web path, so both services start from the same
	 * settings.
	 */
	private LucyComponent lucyComponent = new LucyComponent();
	/**
	 * Root of the mocked configuration tree. Both service constructors fetch it from the
	 * configuration store and resolve their definition and components through it.
	 */
	private DefinitionProvider rootDefinition = mock(DefinitionProvider.class, "rootDefinition");

	/**
	 * The only character encoding the service may set on a response without failing the test.
	 */
	private static final String UTF_8 = "UTF-8";
	// HTTP methods
	private static final String DELETE = "DELETE";
	private static final String POST = "POST";
	private static final String GET = "GET";

	private HttpServletRequest request = context.mock(HttpServletRequest.class);
	private HttpServletResponse response = context.mock(HttpServletResponse.class);
	/**
	 * Captures the response body. Each test that reads output assigns a fresh WrapOutputStream and
	 * parses the text back through toString.
	 */
	private PrintWriter httpWriter;
	/**
	 * Reports the id "session", the same id setUp registers an admin login for, and holds
	 * Role.ADMIN under the "Role" attribute.
	 */
	private HttpSession session = mock(HttpSession.class);

	@BeforeClass
	public static void doBeforeClass()
	{
	}

	@Before
	public void setUp() throws Exception
	{
		// Path from which the web service constructor resolves its own definition, display name
		// and components.
		DefinitionPath webPath = new DefinitionPath("/AGENT/SERVICE=webservice");
		PersistentDefinition webDefinition = mock(PersistentDefinition.class, "webDefinition");
		Environment env = mock(Environment.class);

		// The sixth argument, "abcdefg", is the token testTokenGet expects the usertoken request
		// to return.
		lucyComponent = new LucyComponent(true, new DailyScheduleConfiguration(), "abc", true, 0L, "abcdefg", true, false, null, null);

		// Must run before the web service is built. It registers the Lucy service's own
		// construction expectations and replaces lucyService with the real instance that the web
		// service constructor then receives.
		initLucyService();

		context.checking(new EnhancedExpectations()
		{
			{
				// WebServiceImpl construction
				oneOf(configurationStore).getRootDefinition();
				ret(rootDefinition);
				oneOf(configurationStore).getStartupActions(WebServiceImpl.class);
				retList();
				// Both the startup actions and the user definitions come back as empty lists, so
				// construction proceeds with nothing of either kind to process.
				oneOf(configurationStore).findDefinitionsByType(DefinitionType.USER);
				retList();
				oneOf(rootDefinition).findDefinitionInHierarchy(webPath);
				ret(webDefinition);
				oneOf(webDefinition).getDisplayName();
				ret("Web");
				// Each component is fetched once by type. LUCY yields the shared lucyComponent,
				// while PROPERTIES and AUTO_UPDATE yield null; the enabled property is therefore
				// set on the runtime definition after construction instead.
				oneOf(rootDefinition).findDefinitionComponent(webPath, ComponentType.MAINTENANCE_SCHEDULE);
				ret(new MaintenanceScheduleComponent());
				oneOf(rootDefinition).findDefinitionComponent(webPath, ComponentType.LUCY);
				ret(lucyComponent);
				oneOf(rootDefinition).findDefinitionComponent(webPath, ComponentType.PROPERTIES);
				retNull();
				oneOf(rootDefinition).findDefinitionComponent(webPath, ComponentType.AUTO_UPDATE);
				retNull();

				// message handler lookup through the environment singletons
				oneOf(agent).getEnvironment();
				ret(env);
				oneOf(env).findSingleton(MessageHandler.class.getSimpleName());
				ret(messageHandler);

				// Allowing expectations may be hit any number of times, including never. This lets
				// the header, response and session calls that every request makes go unchecked in
				// count.
				allowing(request).getHeader("host");
				ret("host");

				allowing(response).setCharacterEncoding(WebServiceImplTest.UTF_8);
				allowing(response).setContentType("text/html");
				// The response header carries the build version, the same value testVersion
				// expects in the body.
				allowing(response).setHeader("user-agent", "SoSSE " + Build.getBuildVersion());
				allowing(response).setStatus(HttpServletResponse.SC_OK);

				allowing(request).getSession();
				ret(session);
				allowing(session).getId();
				ret("session");
				allowing(session).isNew();
				retFalse();
				// The session and the communications service both report Role.ADMIN for any user,
				// so role checks during request handling see an administrator.
				allowing(session).getAttribute("Role");
				ret(Role.ADMIN);

				allowing(communicationsService).getUserRole(withAnyString());
				ret(Role.ADMIN);

				// A second environment lookup during construction fetches the schedule service, on
				// which exactly one interval job is expected to be scheduled. No jMock sequence is
				// used, so the two getEnvironment expectations are not ordered and both return
				// env.
				oneOf(agent).getEnvironment();
				ret(env);
				oneOf(env).getScheduleService();
				ret(scheduleService);
				oneOf(scheduleService).schedule(with(any(IntervalSchedule.class)), with(any(Job.class)));
			}

		});
		// Must come after the expectations above, because the constructor makes those calls on the
		// context mocks.
		webService = new WebServiceImpl(agent, configurationStore, threadService, eventService, lucyService, autoUpdateService, communicationsService, dataService);

		RuntimeDefinition runtimeDefinition = webService.getRuntimeDefinition();
		// enable the web service before starting it
		PropertiesComponent pc = new PropertiesComponent(new Property("enabled", "true"));
		// The properties component is set on the service's own runtime definition, so start sees
		// enabled=true even though the configuration lookup for PROPERTIES returned null.
		runtimeDefinition.setComponent(pc);

		context.checking(new EnhancedExpectations()
		{
			{
				// Starting the enabled service is expected to hand exactly one job to the thread
				// service. The mock does not run that job, so no background work happens during
				// the tests.
				oneOf(threadService).runInNewThread(with(any(Job.class)));
			}
		});
		webService.start();

		// Login without typing username and password
		webService.getTestAccessor().putLogin("session", Role.ADMIN);
	}

	/**
	 * Builds the real Lucy service against the same configuration store and root definition. Its
	 * constructor is expected to resolve the display name and the maintenance schedule, LUCY,
	 * PROPERTIES and AUTO_UPDATE components at lucyPath exactly once each.
	 */
	private void initLucyService() throws Exception
	{
		context.checking(new EnhancedExpectations()
		{
			{
				oneOf(configurationStore).getRootDefinition();
				ret(rootDefinition);
				oneOf(rootDefinition).findDefinitionInHierarchy(lucyPath);
				ret(persistentDefinition);
				oneOf(persistentDefinition).getDisplayName();
				ret("Lucy");
				oneOf(rootDefinition).findDefinitionComponent(lucyPath, ComponentType.MAINTENANCE_SCHEDULE);
				ret(new MaintenanceScheduleComponent());
				oneOf(rootDefinition).findDefinitionComponent(lucyPath, ComponentType.LUCY);
				ret(lucyComponent);
				oneOf(rootDefinition).findDefinitionComponent(lucyPath, ComponentType.PROPERTIES);
				retNull();
				oneOf(rootDefinition).findDefinitionComponent(lucyPath, ComponentType.AUTO_UPDATE);
				retNull();
			}
		});

		lucyService = new LucyServiceImpl(agent, configurationStore, scheduleService);
	}

	/**
	 * Sends a request to "/api" with no method, query string or body stubbed to any value. It
	 * expects a JSON document whose "Version" array starts with the build version.
	 */
	@Test
	public final void testVersion() throws Exception
	{
		// service Version request
		httpWriter = new WrapOutputStream();
		context.checking(new EnhancedExpectations()
		{
			{
				oneOf(response).getWriter();
				ret(httpWriter);
				oneOf(request).getQueryString();
				oneOf(request).getMethod();
				// The URI may be read more than once while the request is routed, so at least one
				// read is allowed rather than exactly one.
				atLeast(1).of(request).getRequestURI();
				ret("/api");
				oneOf(request).getInputStream();
				allowing(request).getRemoteAddr();
				ret("");

			}
		});
		webService.serviceHttpRequest(request, response);
		// verify result
		JsonNode node = JSONUtil.mapper.readTree(httpWriter.toString());
		// findValue searches the whole tree, so "Version" is found at any depth. Its value must be
		// an array, whose first element is compared.
		ArrayNode arrayNode = (ArrayNode) node.findValue("Version");
		assertEquals("get Version returned wrong value!", Build.getBuildVersion(), arrayNode.get(0).asText());
		httpWriter.close();
	}

	/**
	 * GET /api/alarmqueue must register an MEStatusPublisherForWeb handler with the event service
	 * three times, once per listed event type. It must also read all monitored entities and the
	 * agent id, and it may deregister the publisher afterwards. Only a non-null body is asserted.
	 */
	@Test
	public final void testAlarmQ() throws Exception
	{
		// test servlet reacts to alarmqueue, expect return not null.
		httpWriter = new WrapOutputStream();
		final String uri = "/api/alarmqueue";

		context.checking(new EnhancedExpectations()
		{
			{
				oneOf(response).getWriter();
				ret(httpWriter);
				oneOf(request).getMethod();
				ret(GET);
				oneOf(request).getQueryString();
				atLeast(1).of(request).getRequestURI();
				ret(uri);
				oneOf(request).getInputStream();
				oneOf(request).getRemoteHost();
				ret(null);
				allowing(request).getRemoteAddr();
				ret("");
				oneOf(eventService).registerEventHandler(with(any(MEStatusPublisherForWeb.class)), with(any(EventType.ALARM_EVENT.getClass())));
				oneOf(eventService).registerEventHandler(with(any(MEStatusPublisherForWeb.class)), with(any(EventType.ALARM_DELETED_EVENT.getClass())));
				oneOf(eventService).registerEventHandler(with(any(MEStatusPublisherForWeb.class)), with(any(EventType.STATUS_EVENT.getClass())));
				oneOf(agent).getAllMonitoredEntities();
				oneOf(agent).getAgentID();
				allowing(eventService).deregisterEventHandler(with(any(MEStatusPublisherForWeb.class)));
			}
		});
		webService.serviceHttpRequest(request, response);

		httpWriter.flush();
		assertNotNull("serviceAlarmQueueRequest return null!", httpWriter.toString());
		httpWriter.close();
	}

	/**
	 * DELETE /api/connections with "ConnectionName=labhost035" must look up one definition by path
	 * and ask the message handler to delete one monitored entity. The test passes on those calls
	 * alone; getWriter has no stubbed writer and no body is checked.
	 */
	@Test
	public final void testConnectionsDel() throws Exception
	{

		// delete a single connection request
		String uri = "/api/connections";
		final String queryString = "ConnectionName=labhost035";

		context.checking(new EnhancedExpectations()
		{
			{
				// Remove connection
				oneOf(response).getWriter();
				oneOf(request).getMethod();
				ret(DELETE);
				atLeast(1).of(request).getRequestURI();
				ret("/api/connections");
				oneOf(request).getQueryString();
				ret(queryString);

				allowing(request).getRemoteAddr();
				ret("");
				oneOf(request).getInputStream();

				oneOf(configurationStore).findDefinitionByPath(with(any(DefinitionPath.class)));
				oneOf(messageHandler).deleteMonitoredEntity(with(any(String.class)));
				ret(null);
			}
		});
		webService.serviceHttpRequest(request, response);
	}

	/**
	 * Posts two connections, one SQL Server and one Windows, and checks the connections echoed
	 * back. Each ConnectionName in the response comes from getName of the definition the message
	 * handler created, so the expected names are the ones the xyzSQLDef and xyzDef mocks report.
	 */
	@Test
	public final void testConnectionsPost() throws Exception
	{
		// set connection request
		final String connectionJSON = "{ \"Connections\" : [ " +
									  "{\"dbaddress\": \"xyz\\\\sql2005\"," +
									  "\"Technology\": \"database/sqlserver\"," +
									  "\"username\": \"uuuu\"," +
									  "\"password\": \"uuuu\", " +
									  "\"winAuth\": \"true\"," +
									  "\"Enabled\": \"true\"} ," +
									  "{\"address\": \"xyz\"," +
									  "\"Technology\": \"os/windows\"," +
									  "\"winAuth\": \"false\"," +
									  "\"Enabled\": \"true\" " +
									  "}]}";
		final String uri = "/api/connections";

		// The Java literal doubles the JSON escape: the body holds xyz\\sql2005, which JSON
		// parsing turns into the single-backslash value xyz\sql2005.
		final WrapInputStream wrapInputStream = new WrapInputStream(connectionJSON);
		// A posted Technology such as "database/sqlserver" has its definition at the path built
		// from its slash-separated parts, one TECHNOLOGY segment each. The service may look these
		// up any number of times.
		final DefinitionPath sqlTechPath = new DefinitionPath("/AGENT/TECHNOLOGY=database/TECHNOLOGY=sqlserver");
		final DefinitionPath winTechPath = new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=windows");
		final PersistentDefinition sqlTechDef = new PersistentDefinition(sqlTechPath);
		final PersistentDefinition winTechDef = new PersistentDefinition(winTechPath);
		final DefinitionPath xyzSQLPath = new DefinitionPath("/AGENT/MONITORED_ENTITY=xyz_sql2005_sqlserver");
		final DefinitionPath xyzPath = new DefinitionPath("/AGENT/MONITORED_ENTITY=xyz");
		final DefinitionProvider xyzSQLDef = mock(DefinitionProvider.class, "xyzSQLDef");
		final DefinitionProvider xyzDef = mock(DefinitionProvider.class, "xyzDef");
		String tempResult;
		TechnologyComponent sqlTechComp = new TechnologyComponent(sqlTechPath);
		TechnologyComponent winTechComp = new TechnologyComponent(winTechPath);
		// The property names listed with empty values for each technology match the fields
		// asserted in the response. These are username, winAuth, password and dbaddress for SQL
		// Server, and address and winAuth for Windows.
		sqlTechDef.setComponent(new PropertiesComponent(new Property("username", ""),
												new Property("winAuth", ""),
												new Property("password", ""),
												new Property("dbaddress", "")));
		sqlTechDef.setComponent(new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY, 0.0d, "os/windows"));
		winTechDef.setComponent(new PropertiesComponent(new Property("address", ""),
												new Property("winAuth", "")));
		winTechDef.setComponent(new TechnologyContentComponent(TechnologyDefinitionType.TECHNOLOGY, 0.0d, ""));

		httpWriter = new WrapOutputStream();
		context.checking(new EnhancedExpectations()
		{
			{
				oneOf(response).getWriter();
				ret(httpWriter);
				oneOf(request).getMethod();
				ret(POST);
				atLeast(1).of(request).getRequestURI();
				ret("/api/connections");

				oneOf(request).getQueryString();
				ret(null);
				oneOf(request).getInputStream();
				ret(wrapInputStream);

				allowing(request).getRemoteAddr();
				ret("");
				allowing(configurationStore).findDefinitionByPath(sqlTechPath);ret(sqlTechDef);
				allowing(configurationStore).findDefinitionByPath(winTechPath);ret(winTechDef);

				allowing(configurationStore).findDefinitionByPath(xyzSQLPath);ret(xyzSQLDef);
				allowing(configurationStore).findDefinitionByPath(xyzPath);ret(xyzDef);
				allowing(xyzDef).setComponent(with(any(Component.class))); 
				allowing(xyzSQLDef).setComponent(with(any(Component.class)));
				allowing(xyzDef).getComponent(ComponentType.TECHNOLOGY);ret(winTechComp);
				allowing(xyzSQLDef).getComponent(ComponentType.TECHNOLOGY);ret(sqlTechComp);
				allowing(xyzDef).getName();ret("xyz");
				allowing(xyzSQLDef).getName();ret("xyz_sql2005_sqlserver");
				allowing(xyzDef).getDefinitionPath();ret(xyzPath);
				allowing(xyzSQLDef).getDefinitionPath();ret(xyzSQLPath);
				// Both createMEDefinition expectations match any arguments, so jMock uses them in
				// declaration order. The first posted connection gets xyzSQLDef and the second
				// gets xyzDef; reordering the posted array would swap the definitions and names
				// the assertions expect.
				oneOf(messageHandler).createMEDefinition(with(any(String.class)),with(any(Map.class)),with(any(String.class)));ret(xyzSQLDef);
				oneOf(messageHandler).createMEDefinition(with(any(String.class)),with(any(Map.class)),with(any(String.class)));ret(xyzDef);
				// One updateDefinition per posted connection. updateRelationships is expected once
				// for the whole request, and each created definition is saved once.
				two(configurationStore).updateDefinition(with(any(PersistentDefinition.class)),with(any(DefinitionProvider.class)));
				oneOf(messageHandler).updateRelationships(with(any(PersistentDefinition.class)),with(any(List.class)));
				oneOf(xyzSQLDef).save();
				oneOf(xyzDef).save();
			}
		});
		webService.serviceHttpRequest(request, response);
		httpWriter.flush();
		tempResult = httpWriter.toString();
		assertNotNull("Set Connections return null!", tempResult);
		JsonNode jsonDoc = JSONUtil.mapper.readTree(tempResult);
		ArrayNode connectionArray = (ArrayNode) jsonDoc.findValue("Connections");
		assertEquals("expect two connections, but now it is not true.", connectionArray.size(), 2);
		JsonNode connection1 = connectionArray.get(0);
		JsonNode connection2 = connectionArray.get(1);
		assertNotNull("Return data isn't a JSONObject Connections!", connection1);
		assertNotNull("Return data isn't a JSONObject Connections!", connection2);
		assertEquals("Wrong 'username' value:", "uuuu", connection1.get("username").asText());
		// winAuth was posted as the text "true". asBoolean on a text node is true only for "true",
		// so the check holds whether the service echoes a boolean or the original text.
		assertTrue("Wrong 'winAuth' value! expect true but false.", connection1.get("winAuth").asBoolean());
		assertEquals("Wrong 'ConnectionName' value!", "xyz_sql2005_sqlserver", connection1.get("ConnectionName").asText());
		// The Java literal "xyz\\sql2005" is the single-backslash text xyz\sql2005, the same value
		// the posted JSON carried once its escape was undone.
		assertEquals("Wrong 'dbaddress' value!", "xyz\\sql2005", connection1.get("dbaddress").asText());
		assertEquals("Wrong 'Technology' value!", "database/sqlserver", connection1.get("Technology").asText());
		assertEquals("Wrong 'address' value!", "xyz", connection2.get("address").asText());
		assertTrue("Wrong 'winAuth' value! expect false but true.", !connection2.get("winAuth").asBoolean());
		assertEquals("Wrong 'ConnectionName' value!", "xyz", connection2.get("ConnectionName").asText());
		assertEquals("Wrong 'Technology' value!", "os/windows", connection2.get("Technology").asText());
		httpWriter.close();

	}

	@Test
	public final void testConnectionsPostExisting() throws Exception
	{
		// Posting a connection that is already configured updates and saves the stored definition,
		// not the newly created one.
		final DefinitionPath techPath = new DefinitionPath("/AGENT/TECHNOLOGY=application/TECHNOLOGY=ds");
		final DefinitionPath agentPath = new DefinitionPath("/AGENT/MONITORED_ENTITY=_agent");
		final DefinitionProvider posted = mock(DefinitionProvider.class, "posted");
		final PersistentDefinition stored = mock(PersistentDefinition.class, "stored");
		httpWriter = new WrapOutputStream();
		context.checking(new EnhancedExpectations()
		{
			{
				oneOf(response).getWriter();
				ret(httpWriter);
				oneOf(request).getMethod();
				ret(POST);
				atLeast(1).of(request).getRequestURI();
				ret("/api/connections");
				oneOf(request).getQueryString();
				ret(null);
				oneOf(request).getInputStream();
				// The body carries only a Technology. Its definition path,
				// /AGENT/TECHNOLOGY=application/TECHNOLOGY=ds, follows from the slash-separated
				// value.
				ret(new WrapInputStream("{\"Connections\":[{\"Technology\":\"application/ds\"}]}"));
				allowing(request).getRemoteAddr();
				ret("");
				allowing(configurationStore).findDefinitionByPath(techPath);
				ret(new PersistentDefinition(techPath));
				oneOf(messageHandler).createMEDefinition(with(any(String.class)), with(any(Map.class)), with(any(String.class)));
				ret(posted);
				allowing(posted).setComponent(with(any(Component.class)));
				allowing(posted).getDefinitionPath();
				ret(agentPath);
				allowing(posted).getName();
				ret("_agent");
				// The created definition's path is looked up once. The stored definition found
				// there is what updateDefinition receives together with the posted one.
				oneOf(configurationStore).findDefinitionByPath(agentPath);
				ret(stored);
				oneOf(configurationStore).updateDefinition(stored, posted);
				ret(stored);
				oneOf(stored).save();
			}
		});
		webService.serviceHttpRequest(request, response);
		JsonNode connection = JSONUtil.mapper.readTree(httpWriter.toString()).path("Connections").get(0);
		// The reported name is "_agent", which comes from getName of the created definition.
		assertEquals("Wrong 'ConnectionName' value!", "_agent", connection.path("ConnectionName").asText());
	}

	/**
	 * GET /api/connections without a query lists every monitored entity the agent returns,
	 * serialised through toJSON. The "Connections" array keeps the agent's list order, so element
	 * 0 is me1's JSON and element 1 is me2's.
	 */
	@Test
	public final void testConnectionsGetAll() throws Exception
	{
		// get all connections request;
		final String connectionUri = "/api/connections";
		MonitoredEntity monitoredEntity = context.mock(MonitoredEntity.class, "me1");
		MonitoredEntity monitoredEntity1 = context.mock(MonitoredEntity.class, "me2");
		String connectionJSON1 = "{ \"ConnectionName\":\"xyz_sql2005_sqlserver\"," +
								 "\"dbaddress\": \"xyz\\\\sql2005\"," +
								 "\"Technology\": \"database/sqlserver\"," +
								 "\"username\": \"uuuu\"," +
								 "\"password\": \"uuuu\"," +
								 "\"winAuth\": \"false\"}";
		String connectionJSON2 = "{ \"ConnectionName\" : \"workstation01_sqlserver\"," +
								 "\"Technology\" : \"database/sqlserver\"," +
								 "\"DisplayName\" : \"workstation01\"," +
								 "\"Enabled\" : true," +
								 "\"winAuth\" : true," +
								 "\"TechnologyDisplayName\" : \"SQL Server\"," +
								 "\"clusterHostIsDynamic\" : \"false\"," +
								 "\"password\" : null," +
								 "\"retriesBeforeOutage\" : \"0\"," +
								 "\"dbaddress\" : \"workstation01.example\"," +
								 "\"collect\" : \"true\"," +
								 "\"AgentID\" : \"workstation01_3843\"," +
								 "\"updateTime\" : \"1399357871066\"}";
		final ObjectNode object1 = (ObjectNode) JSONUtil.mapper.readTree(connectionJSON1);
		final ObjectNode object2 = (ObjectNode) JSONUtil.mapper.readTree(connectionJSON2);
		final List<MonitoredEntity> list = new ArrayList<MonitoredEntity>();
		list.add(monitoredEntity);
		list.add(monitoredEntity1);
		httpWriter = new WrapOutputStream();
		context.checking(new EnhancedExpectations()
		{
			{
				oneOf(response).getWriter();
				ret(httpWriter);
				oneOf(request).getMethod();
				ret(GET);

				atLeast(1).of(request).getRequestURI();
				ret("/api/connections");

				oneOf(request).getQueryString();
				ret(null);

				oneOf(request).getInputStream();
				oneOf(agent).getAllMonitoredEntities();
				ret(list);
				oneOf(monitoredEntity).toJSON();
				ret(object1);
				oneOf(monitoredEntity1).toJSON();
				ret(object2);
				allowing(request).getRemoteAddr();
				ret("");
			}
		});
		webService.serviceHttpRequest(request, response);

		httpWriter.flush();
		// verify result
		String tempResult = httpWriter.toString();
		assertNotNull("Set Connections return null!", tempResult);
		@SuppressWarnings("unused")
		JsonNode tt = JSONUtil.mapper.readTree(tempResult);

		JsonNode objectReturn = JSONUtil.mapper.readTree(tempResult);
		assertNotNull("Return null JSONObject!", objectReturn);
		ArrayNode arrayNode = (ArrayNode) objectReturn.findValue("Connections");
		assertTrue("Should retrun one monitored entity.", arrayNode.size() == 2);
		JsonNode connection1 = arrayNode.get(0);
		assertEquals("Wrong 'username' value:", "uuuu", connection1.get("username").asText());
		assertEquals("Wrong 'password' value!", "uuuu", connection1.get("password").asText());
		// The expected literal is the single-backslash text xyz\sql2005, as stored in object1
		// after its JSON escape was undone.
		assertEquals("Wrong 'dbaddress' value!", "xyz\\sql2005", connection1.get("dbaddress").asText());
		assertEquals("Wrong 'Technology' value!", "database/sqlserver", connection1.get("Technology").asText());
		JsonNode connection2 = arrayNode.get(1);
		assertEquals("Wrong 'ConnectionName' value:", "workstation01_sqlserver", connection2.get("ConnectionName").asText());
		assertEquals("Wrong 'dbaddress' value!", "workstation01.example", connection2.get("dbaddress").asText());
		httpWriter.close();
	}

	/**
	 * The ConnectionName query value is passed unchanged to agent.getMonitoredEntity, and that
	 * entity's JSON comes back as the first element of "Connections". getAllMonitoredEntities has
	 * no expectation here, so a call to it would fail the test.
	 */
	@Test
	public final void testConnectionsGetSingle() throws Exception
	{
		final String connectionUri = "/api/connections";
		final MonitoredEntity monitoredEntity = context.mock(MonitoredEntity.class);
		final String queryString = "ConnectionName=xyz_sql2005_sqlserver";
		String connectionJSON = "{ \"ConnectionName\":\"xyz_sql2005_sqlserver\"," + "\"dbaddress\": \"xyz\\\\sql2005\"," + "\"Technology\": \"database/sqlserver\"," + "\"username\": \"uuuu\"," + "\"password\": \"uuuu\"," + "\"winAuth\": \"true\"}";
		final ObjectNode object = (ObjectNode) JSONUtil.mapper.readTree(connectionJSON);

		httpWriter = new WrapOutputStream();

		context.checking(new EnhancedExpectations()
		{
			{
				oneOf(response).getWriter();
				ret(httpWriter);

				oneOf(request).getMethod();
				ret(GET);
				atLeast(1).of(request).getRequestURI();
				ret("/api/connections");

				oneOf(request).getQueryString();
				ret(queryString);

				oneOf(request).getInputStream();

				oneOf(monitoredEntity).toJSON();
				ret(object);
				oneOf(agent).getMonitoredEntity("xyz_sql2005_sqlserver");
				ret(monitoredEntity);
				allowing(request).getRemoteAddr();
				ret("");
			}
		});
		webService.serviceHttpRequest(request, response);
		// verify result
		String tempResult = httpWriter.toString();

		JsonNode objectReturn = JSONUtil.mapper.readTree(tempResult);
		assertNotNull("Return null JSONObject!", objectReturn);

		ArrayNode arrayNode = (ArrayNode) objectReturn.findValue("Connections");

		JsonNode connection = arrayNode.get(0);
		assertEquals("Wrong 'username' value:", "uuuu", connection.get("username").asText());
		assertTrue("Wrong 'winAuth' value! expect true but false.", connection.get("winAuth").asBoolean());
		assertEquals("Wrong 'password' value!", "uuuu", connection.get("password").asText());
		assertEquals("Wrong 'dbaddress' value!", "xyz\\sql2005", connection.get("dbaddress").asText());
		assertEquals("Wrong 'Technology' value!", "database/sqlserver", connection.get("Technology").asText());
		httpWriter.close();
	}

	/**
	 * GET /api/service/lucy reports the Lucy settings under "LucyService". The configuration store
	 * has no expectation in this test, so the response must be built from what the services hold
	 * after setUp.
	 */
	@Test
	public final void testLucyGet() throws Exception
	{
		httpWriter = new WrapOutputStream();
		final String lucyServiceUri = "/api/service/lucy";
		final WrapInputStream wrapInputStream = new WrapInputStream("");

		context.checking(new EnhancedExpectations()
		{
			{
				oneOf(response).getWriter();
				will(returnValue(httpWriter));

				oneOf(request).getQueryString();
				ret("");

				oneOf(request).getMethod();
				ret(GET);
				atLeast(1).of(request).getRequestURI();
				ret("/api/service/lucy");

				oneOf(request).getInputStream();
				ret(wrapInputStream);
				allowing(request).getRemoteAddr();
				ret("");
			}
		});
		webService.serviceHttpRequest(request, response);
		// verify result
		String tempResult = httpWriter.toString();
		assertNotNull("Get LucyService JSON Object return null!", tempResult);
		JsonNode jsonDoc = JSONUtil.mapper.readTree(tempResult);
		JsonNode lucyService = jsonDoc.get("LucyService");

		assertNotNull("Return data isn't LucyService!", lucyService);

		// Compared verbatim with the token text the service reports; it is not the plain "abcdefg"
		// passed to the component in setUp.
		assertEquals("Wrong 'UserToken' value!", "senc:68F779AB7A691F34000002BC", lucyService.get("UserToken").asText());
		assertNotNull("Return data isn't LucyService!", lucyService.get("Enabled").asBoolean());
		assertTrue("Wrong 'TestServer' value,expect true but false.", lucyService.get("TestServer").asBoolean());
		assertTrue("Wrong 'LandingPageDisplayed' value,expect true but false.", lucyService.get("LandingPageDisplayed").asBoolean());
		httpWriter.close();

	}

	/**
	 * POSTed Lucy settings must be written by finding the Lucy definition by path, reading its
	 * LUCY component, setting a new LucyComponent on it and updating the definition in the store.
	 * getWriter returns null, and only these calls are checked.
	 */
	@Test
	public final void testLucyPost() throws Exception
	{
		final String lucyJSON = "{\"LucyService\":{\"Enabled\":true,\"Schedule\":{\"TimeOfDay\":10800000,\"Type\":\"Daily\",\"Days\":[\"Mon\",\"Tues\",\"Wed\",\"Thur\",\"Fri\",\"Sat\",\"Sun\"]},\"LandingPageDisplayed\":false,\"LandingPageDate\":\"1971-01-02T10:00:00.000\",\"UserToken\":\"4544644644545454545458lsfb1234\",\"TestServer\":false}}";
		final String lucyServiceUri = "/api/service/lucy";
		final WrapInputStream wrapInputStream = new WrapInputStream(lucyJSON);

		context.checking(new EnhancedExpectations()
		{
			{
				oneOf(response).getWriter();
				ret(null);
				oneOf(request).getQueryString();
				ret("");

				oneOf(request).getMethod();
				ret(POST);
				atLeast(1).of(request).getRequestURI();
				ret("/api/service/lucy");

				oneOf(request).getInputStream();
				ret(wrapInputStream);
				allowing(request).getRemoteAddr();
				ret("");

				oneOf(configurationStore).findDefinitionByPath(with(any(DefinitionPath.class)));
				ret(persistentDefinition);
				oneOf(persistentDefinition).getComponent(ComponentType.LUCY);
				ret(lucyComponent);
				oneOf(persistentDefinition).setComponent(with(any(LucyComponent.class)));
				oneOf(configurationStore).updateDefinition(with(any(PersistentDefinition.class)));
			}
		});
		webService.serviceHttpRequest(request, response);

	}

	/**
	 * Ignored, so JUnit skips it. If run, it would expect the username request to end in one
	 * sendError and leave the writer empty.
	 */
	@Test
	@Ignore
	public final void testUserName() throws Exception
	{
		// acquire username from website request
		final String token = "{ \"Token\" : \"<user-token>\" }";
		final String uri = "/api/username";
		final WrapInputStream wrapInputStream = new WrapInputStream(token);
		httpWriter = new WrapOutputStream();

		context.checking(new EnhancedExpectations()
		{
			{
				allowing(response).getWriter();
				ret(httpWriter);
				oneOf(request).getQueryString();
				ret(null);
				oneOf(request).getMethod();
				ret(GET);
				oneOf(request).getRequestURI();
				ret(uri);
				oneOf(request).getInputStream();
				ret(wrapInputStream );
				oneOf(response).sendError(with(any(int.class)), with(any(String.class)));
				
			}
		});
		webService.serviceHttpRequest(request, response);

		httpWriter.flush();
		// verify result
		String tempResult = httpWriter.toString();
		assertTrue("url is unreachable. but readUserTokenFromWebSite still return " + tempResult, tempResult.equals(""));
		httpWriter.close();
	}

	/**
	 * GET /api/usertoken must return "abcdefg", the token of the lucyComponent built in setUp, as
	 * the first element of a "Token" array. No configuration store lookup is expected.
	 */
	@Test
	public final void testTokenGet() throws Exception
	{
		httpWriter = new WrapOutputStream();
		final String uri = "/api/usertoken";
		final WrapInputStream wrapInputStream = new WrapInputStream("");

		context.checking(new EnhancedExpectations()
		{
			{
				allowing(response).getWriter();
				ret( httpWriter);
				oneOf(request).getQueryString();
				ret(null);
				oneOf(request).getMethod();
				ret(GET);

				atLeast(1).of(request).getRequestURI();
				ret("/api/usertoken");

				oneOf(request).getInputStream();
				ret(wrapInputStream );

				allowing(request).getRemoteAddr();
				ret("");
			}
		});
		webService.serviceHttpRequest(request, response);
		String tempResult = httpWriter.toString();
		JsonNode node = JSONUtil.mapper.readTree(tempResult);
		ArrayNode arrayNode = (ArrayNode) node.findValue("Token");
		assertEquals("Wrong token", "abcdefg", arrayNode.get(0).asText());
		httpWriter.close();
	}

	/**
	 * POST /api/usertoken must store the posted token by setting a component on the definition
	 * found at lucyPath and then updating that definition in the store.
	 */
	@Test
	public final void testTokenPost() throws Exception
	{
		final String uri = "/api/usertoken";
		final WrapInputStream wrapInputStream = new WrapInputStream("{\"Token\":\"hello\"}");
		final PersistentDefinition lucyDef = mock(PersistentDefinition.class, "lucy");
		// Receives the component passed to setComponent through the capturing matcher below, so
		// the test can inspect what the service stored after the call returns.
		final AtomicReference<Component> lucyCompRef = new AtomicReference<>();
		httpWriter = new WrapOutputStream();
		context.checking(new EnhancedExpectations()
		{
			{
				allowing(response).getWriter();
				ret(httpWriter);
				oneOf(request).getQueryString();
				ret(null);
				one(request).getMethod();
				ret(POST);
				atLeast(1).of(request).getRequestURI();
				ret("/api/usertoken");
				oneOf(request).getInputStream();
				ret(	wrapInputStream );
				allowing(request).getRemoteAddr();
				ret("");
				oneOf(configurationStore).findDefinitionByPath(lucyPath);
				ret(lucyDef);
				oneOf(lucyDef).setComponent(with(capture(any(Component.class), lucyCompRef)));
				oneOf(configurationStore).updateDefinition(with(any(PersistentDefinition.class)));
			}
		});
		webService.serviceHttpRequest(request, response);
		final Component component = lucyCompRef.get();
		assertNotNull("missing Lucy component", component);
		// The cast fails the test if the stored component is not a LucyComponent; its token must
		// then equal the posted "hello".
		final LucyComponent lucyComponent = (LucyComponent) component;
		assertEquals("Wrong token", "hello", lucyComponent.getUserToken());
	}

	/**
	 * GET /api/service/lucytest must read the LUCY component at lucyPath, here one with token
	 * "token", and answer with "TestResult" under "LucyService". If either field is missing, get
	 * returns null and the following call fails the test with an exception.
	 */
	@Test
	public final void testLucyTest() throws Exception
	{
		final String uri = "/api/service/lucytest";
		final WrapInputStream wrapInputStream = new WrapInputStream("");
		final PersistentDefinition lucyDefinition = mock(PersistentDefinition.class, "lucyDefinition");
		// Shadows the field, so only this request sees this component; setUp's shared instance is
		// left unchanged.
		final LucyComponent lucyComponent = new LucyComponent(true, null, null, false, 0L, "token", true, false, null, null);
		httpWriter = new WrapOutputStream();
		context.checking(new EnhancedExpectations()
		{
			{
				allowing(response).getWriter();
				ret(httpWriter);
				oneOf(request).getQueryString();
				ret(null);
				oneOf(request).getMethod();
				ret(GET);

				atLeast(1).of(request).getRequestURI();
				ret("/api/service/lucytest");

				// Allowing rather than oneOf, so the body stream may be fetched any number of
				// times, including never.
				allowing(request).getInputStream();
				ret(	wrapInputStream);
				allowing(request).getRemoteAddr();
				ret("");
				oneOf(configurationStore).findDefinitionByPath(lucyPath);
				ret(lucyDefinition);
				oneOf(lucyDefinition).getComponent(ComponentType.LUCY);
				ret(lucyComponent);
			}
		});
		webService.serviceHttpRequest(request, response);
		String tempResult = httpWriter.toString();
		JsonNode main = JSONUtil.mapper.readTree(tempResult);
		JsonNode lucyService = main.get("LucyService");
		String testResult = lucyService.get("TestResult").asText();
		assertNotNull("test result is unexpected.", testResult);
		httpWriter.close();
	}

	/**
	 * Servlet input stream over the bytes of a fixed string, handed to the service as the request
	 * body.
	 */
	private static class WrapInputStream extends ServletInputStream
	{
		private ByteArrayInputStream is = null;
		private FileReader fr = null;

		/**
		 * getBytes() encodes with the platform default charset. The bodies used here are ASCII, so
		 * they give the same bytes under any common default.
		 */
		public WrapInputStream(final String temp)
		{

			is = new ByteArrayInputStream(temp.getBytes());

		}

		@Override
		public int read() throws IOException
		{
			// The constructor always sets is, so every read comes from the byte array and returns
			// -1 once the string's bytes are used up.
			return is == null ? fr.read() : is.read();
		}

		/**
		 * isFinished and isReady always report false, and setReadListener keeps no listener, so
		 * the stream offers only blocking reads through read().
		 */
		public boolean isFinished()
		{
			return false;
		}

		public boolean isReady()
		{
			return false;
		}

		public void setReadListener(final ReadListener listener)
		{
		}

	}

}
