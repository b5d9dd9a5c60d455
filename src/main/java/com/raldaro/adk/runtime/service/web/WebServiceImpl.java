/*
 * Runs an embedded Jetty server as an agent service and sends every HTTP request through one
 * catch-all servlet to serviceHttpRequest. That method signs the session in, checks the role,
 * dispatches on method plus normalized path in serviceRequest, and writes either the JSON reply or
 * an error status. The logins map, keyed by session id, is filled on the first authenticated
 * request of a session and emptied by the session listener and by doStop. The alarmQueues map,
 * keyed by client host, is filled by alarm-queue requests and pruned every minute by
 * dropIdleAlarmQueues. doStart and doStop are synchronized, and applyConfiguration restarts the
 * server when properties change while the service is started.
 */
package com.raldaro.adk.runtime.service.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.Build;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.MessageHandler;
import com.raldaro.adk.configuration.Singleton;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.DaysOfWeek;
import com.raldaro.adk.configuration.component.LucyComponent;
import com.raldaro.adk.configuration.component.MEEnabledComponent;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Relationship;
import com.raldaro.adk.configuration.component.RelationshipType;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.component.TechnologyContentComponent;
import com.raldaro.adk.configuration.component.schedule.DailyScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.IntervalScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.alarm.MEStatusPublisherForWeb;
import com.raldaro.adk.data.alarm.StatusSubscriptionRequest;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.service.Service;
import com.raldaro.adk.runtime.service.ServiceDefinition;
import com.raldaro.adk.runtime.service.autoupdate.AutoUpdateService;
import com.raldaro.adk.runtime.service.concurrency.IntervalSchedule;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.RunARunnableJob;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.runtime.service.lucy.LucyService;
import com.raldaro.adk.runtime.service.lucy.LucyServiceImpl;
import com.raldaro.adk.util.BooleanUtils;
import com.raldaro.adk.util.JSONUtil;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.security.Encryptor;
import com.raldaro.adk.util.security.Principal;
import com.raldaro.adk.util.security.Role;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Serves the JSON API of the agent over HTTP. When its "enabled" property is true, the service
 * runs an embedded Jetty on its "port" property (default 40403), bound to its "address" property
 * (all addresses when absent), and hands every request to {@link #serviceHttpRequest}. A session
 * must sign in first, either with HTTP basic authentication against the USER definitions (properties
 * "password" and "role") or with the login token of a client connection in the header
 * x-user-token. Read-only users may only GET.
 */
public class WebServiceImpl extends Service implements WebService
{
	private static final Log log = new Log(WebServiceImpl.class);
	private static final int DEFAULT_PORT = 40403;
	/** Alarm queues not read for this long are dropped. */
	private static final long ALARM_QUEUE_IDLE_TIME = TimeUtils.minutes(10);

	private final Agent agent;
	private final ThreadService threadService;
	private final EventService eventService;
	private final LucyService lucyService;
	private final AutoUpdateService autoUpdateService;
	private final CommunicationsService communicationsService;
	private final DataService dataService;
	private final MessageHandler messageHandler;
	private final List<PersistentDefinition> users;
	/** The role of each signed-in session, by session id. */
	private final Map<String, Role> logins = new ConcurrentHashMap<>();
	/** The alarm queue of each client host. */
	private final Map<String, MEStatusPublisherForWeb> alarmQueues = new ConcurrentHashMap<>();
	/**
	 * Wraps a stream that discards its bytes; the Jetty request log writes each NCSA-format entry
	 * through it while holding its lock.
	 */
	private final WebLogger webLogger = new WebLogger(OutputStream.nullOutputStream());
	/**
	 * Set by doStart only when the service is enabled, and cleared by doStop; null means there is
	 * no server for doStop to stop.
	 */
	private Server server;
	/**
	 * Read by getRuntimeStatistics. statRequests grows on every request, and statErrors on every
	 * error sent through sendError, including the 401 answers to unsigned sessions.
	 */
	private final AtomicLong statRequests = new AtomicLong();
	private final AtomicLong statErrors = new AtomicLong();

	public WebServiceImpl(Agent pAgent, ConfigurationStore pConfigurationStore, ThreadService pThreadService, EventService pEventService,
						  LucyService pLucyService, AutoUpdateService pAutoUpdateService, CommunicationsService pCommunicationsService,
						  DataService pDataService) throws ADKException
	{
		// The service definition is keyed by the WebService interface under the root definition,
		// so getProperty reads the properties configured for this service there.
		super(pConfigurationStore, new ServiceDefinition(pConfigurationStore.getRootDefinition(), WebService.class));
		agent = pAgent;
		threadService = pThreadService;
		eventService = pEventService;
		lucyService = pLucyService;
		autoUpdateService = pAutoUpdateService;
		communicationsService = pCommunicationsService;
		dataService = pDataService;
		users = pConfigurationStore.findDefinitionsByType(DefinitionType.USER);
		messageHandler = agent.getEnvironment().findSingleton(MessageHandler.class.getSimpleName());
		// The sweep is scheduled once, at construction, so it runs every minute whether or not the
		// server is enabled or started.
		agent.getEnvironment().getScheduleService().schedule(new IntervalSchedule("WebAlarmQueueCleaner", TimeUtils.minutes(1)),
				new RunARunnableJob("WebAlarmQueueCleaner", this::dropIdleAlarmQueues));
	}

	@Override
	protected synchronized void doStart() throws ADKException
	{
		// When enabled is absent or not true, start returns without building a server, so server
		// stays null and doStop has nothing to stop.
		if (!BooleanUtils.getBooleanValue(getProperty("enabled"), false))
		{
			log.info(getName() + " is disabled");
			return;
		}
		// When the port property gives no number, DEFAULT_PORT is passed as the fallback.
		final int port = NumberUtils.parseInt(getProperty("port"), DEFAULT_PORT);
		final String address = getProperty("address");
		// An empty or absent address listens on every interface; otherwise the socket is bound to
		// the named address and the given port.
		final Server newServer = Strings.isNullOrEmpty(address) ? new Server(port) : new Server(new InetSocketAddress(address, port));
		// SESSIONS makes the context create HTTP sessions, and their ids are the keys of the
		// logins map.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(new ServletHolder(new HttpServlet()
		{
			private static final long serialVersionUID = 1L;

			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response)
			{
				serviceHttpRequest(request, response);
			}
		}), "/*");
		// A session idle for 30 * 60 seconds expires; the listener below then removes its role, so
		// the client must authenticate again.
		context.getSessionHandler().setMaxInactiveInterval(30 * 60);
		context.getSessionHandler().addEventListener(new HttpSessionListener()
		{
			@Override
			public void sessionDestroyed(HttpSessionEvent event)
			{
				logins.remove(event.getSession().getId());
			}
		});
		newServer.setHandler(context);
		// Request-log entries may arrive from several Jetty threads at once, so each line is
		// printed under the webLogger lock to keep entries whole.
		newServer.setRequestLog(new CustomRequestLog(entry -> {
			synchronized (webLogger)
			{
				webLogger.println(entry);
			}
		}, CustomRequestLog.NCSA_FORMAT));
		// Assigned before the server thread starts, so a doStop that follows doStart at once can
		// still find and stop this server.
		server = newServer;
		// start and join run in their own thread because join blocks until the server stops.
		// doStart returns at once, so a failure to bind the port only appears in the log.
		threadService.runInNewThread(new Job("WebServer")
		{
			@Override
			public void runJob()
			{
				try
				{
					newServer.start();
					log.info(WebServiceImpl.this.getName() + " listening on " + (Strings.isNullOrEmpty(address) ? "*" : address) + ":" + port);
					newServer.join();
				}
				catch (Exception exception)
				{
					log.error(WebServiceImpl.this.getName() + " failed to serve on port " + port, exception);
				}
			}
		});
	}

	@Override
	protected synchronized void doStop() throws ADKException
	{
		if (server != null)
		{
			try
			{
				server.stop();
			}
			catch (Exception exception)
			{
				throw new ADKException("Stopping the web server failed", exception);
			}
			server = null;
		}
		// Each queue is deregistered, as dropIdleAlarmQueues does for idle ones, before the map is
		// emptied.
		for (MEStatusPublisherForWeb alarmQueue : alarmQueues.values())
		{
			alarmQueue.deregister();
		}
		alarmQueues.clear();
		// Clearing logins makes every client sign in again after the service restarts.
		logins.clear();
	}

	@Override
	public void applyConfiguration(Map<ComponentType, Component> components) throws ADKException
	{
		// Only a change to the PROPERTIES component causes a restart, and only while the service
		// is started; stopping and then starting picks up new enabled, port and address values.
		if (components.containsKey(ComponentType.PROPERTIES) && isStarted())
		{
			doStop();
			doStart();
		}
	}

	@Override
	public Map<String, ?> getRuntimeStatistics()
	{
		Map<String, Object> statistics = new HashMap<>();
		statistics.put("Requests", statRequests.get());
		statistics.put("Errors", statErrors.get());
		// Counts sessions that have signed in and have not yet expired or been cleared by doStop.
		statistics.put("Sessions signed in", logins.size());
		statistics.put("Alarm queues", alarmQueues.size());
		return statistics;
	}

	@Override
	public void serviceHttpRequest(ServletRequest pServletRequest, ServletResponse pServletResponse)
	{
		HttpServletRequest request = (HttpServletRequest) pServletRequest;
		HttpServletResponse response = (HttpServletResponse) pServletResponse;
		// Counted before anything can fail, so Requests also includes requests that end in an
		// error.
		statRequests.incrementAndGet();
		try
		{
			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/html");
			response.setHeader("user-agent", "SoSSE " + Build.getBuildVersion());
			// These defaults stay for successful replies, JSON ones included; a failure replaces
			// the status through sendError.
			response.setStatus(HttpServletResponse.SC_OK);
			String method = request.getMethod();
			// A missing method is treated as GET, and any method is upper-cased so the route keys
			// match; for example, "post" becomes "POST".
			method = Strings.isNullOrEmpty(method) ? "GET" : method.toUpperCase();
			// The path is lower-cased and trailing slashes are stripped, so "/API/Connections//"
			// becomes "/api/connections"; "/" becomes "" and matches no route.
			String path = request.getRequestURI().toLowerCase().replaceAll("/+$", "");
			Map<String, String> query = parseQuery(request.getQueryString());
			// The body is read in full for every method, GET included, before the session is
			// signed in.
			String body = readBody(request.getInputStream());
			PrintWriter writer = response.getWriter();
			// signIn throws a 401 WebException when the session has no role and the request
			// carries no valid credentials, so no route ever runs unsigned.
			Role role = signIn(request);
			if (log.isDebug())
				log.debug(this + " " + method + " " + path + " " + query + " from " + request.getRemoteAddr() + " as " + role);
			// A read-only role may only GET; any other method ends in 403 before a route runs.
			if (!method.equals("GET") && role == Role.READ_ONLY)
			{
				throw new WebException(HTTPError.HTTP_FORBIDDEN, "A read-only user may not " + method + " " + path);
			}
			JsonNode reply = serviceRequest(method, path, query, body, role, request, writer);
			// A null reply means the route wrote to the writer itself (data) or has no body (the
			// Lucy update), so nothing more is written.
			if (reply != null)
			{
				writer.write(JSONUtil.mapper.writeValueAsString(reply));
				writer.flush();
			}
		}
		catch (WebException exception)
		{
			// A WebException carries its own status and message to the client.
			sendError(response, exception.getHttpErrorNumber(), exception.getMessage());
		}
		catch (Exception exception)
		{
			log.error(this + " failed to serve " + request.getRequestURI(), exception);
			// Any other failure is logged with its stack trace and answered with 500 and a
			// user-friendly message.
			sendError(response, HTTPError.HTTP_INTERNAL_ERROR.getErrorNumber(), ADKException.getUserFriendlyMessage(exception));
		}
	}

	/**
	 * @return the reply, or null when the request wrote its own reply or has none
	 */
	private JsonNode serviceRequest(String method, String path, Map<String, String> query, String body, Role role, HttpServletRequest request,
									PrintWriter writer) throws Exception
	{
		// One empty object is created up front and filled by the routes that build their reply
		// inline.
		ObjectNode reply = JSONUtil.mapper.createObjectNode();
		// Routes are keyed on method and normalized path together, for example "DELETE
		// /api/connections"; any other combination ends in 404.
		switch (method + " " + path)
		{
			case "GET /api":
				reply.putArray("Version").add(Build.getBuildVersion());
				return reply;
			case "GET /api/alarmqueue":
				// Queues are kept per remote host, so all sessions from one host share one queue;
				// String.valueOf turns a null host into the text "null", which then keys its own
				// queue.
				return getAlarmQueue(String.valueOf(request.getRemoteHost()));
			case "GET /api/connections":
				return getConnections(query.get("ConnectionName"));
			case "POST /api/connections":
				return createConnections(body, "http://" + request.getHeader("host") + "/api");
			case "DELETE /api/connections":
				return deleteConnection(required(query, "ConnectionName"));
			case "GET /api/data":
			case "GET /api/livedata":
				// Both data routes share writeData, and the path suffix selects live data. The
				// principal carries the caller's role and remote address into the procedure run.
				writeData(query, path.endsWith("livedata"), new Principal(role, "web " + request.getRemoteAddr()), writer);
				return null;
			case "GET /api/service/lucy":
				return lucyService.toJSON();
			case "POST /api/service/lucy":
				// The body is parsed with the mapper directly, so a parse failure reaches the
				// generic handler and is answered with 500. Settings missing under LucyService
				// keep their stored values.
				updateLucyComponent(JSONUtil.mapper.readTree(body).path("LucyService"));
				return null;
			case "GET /api/service/lucytest":
				reply.putObject("LucyService").put("TestResult", testLucy());
				return reply;
			case "GET /api/service/autoupdate":
				return autoUpdateService.toJSON();
			case "GET /api/usertoken":
				reply.putArray("Token").add(lucyService.getUserToken());
				return reply;
			case "POST /api/usertoken":
			{
				JsonNode posted = readJSON(body);
				if (!posted.hasNonNull("Token"))
				{
					throw new WebException(HTTPError.HTTP_BAD_REQUEST, "Missing parameter Token");
				}
				// The posted Token is decrypted before it is stored, and the reply carries the
				// decrypted value.
				String token = Encryptor.getInstance().decrypt(posted.get("Token").asText());
				lucyService.setUserToken(token);
				reply.putArray("Token").add(token);
				return reply;
			}
			case "GET /api/username":
			case "POST /api/username":
				// A Token query parameter takes precedence over one in the body. With neither, the
				// missing node's asText gives an empty string, which is passed to readUserName.
				reply.putArray("Username").add(readUserName(query.containsKey("Token") ? query.get("Token") : readJSON(body).path("Token").asText()));
				return reply;
			default:
				throw new WebException(HTTPError.HTTP_NOT_FOUND, "No such request: " + method + " " + path);
		}
	}

	/* ----------------------------- authentication ----------------------------- */

	private Role signIn(HttpServletRequest request) throws Exception
	{
		// getSession creates a session when the request has none, so there is always an id to key
		// logins.
		HttpSession session = request.getSession();
		// A session that signed in earlier skips authentication entirely; credentials sent on
		// later requests are not checked again.
		Role role = logins.get(session.getId());
		if (role == null)
		{
			role = authenticate(request);
			// Role.NONE counts as a failed sign-in, just as no match does.
			if (role == null || role == Role.NONE)
			{
				throw new WebException(HTTPError.HTTP_UNAUTHORIZED, "Sign in required");
			}
			// Only successful sign-ins are remembered, so a failed attempt can be retried with the
			// same session.
			logins.put(session.getId(), role);
		}
		return role;
	}

	private Role authenticate(HttpServletRequest request) throws Exception
	{
		// A present x-user-token header decides alone: Basic credentials are not tried, even when
		// the token is rejected.
		String token = request.getHeader("x-user-token");
		if (token != null)
		{
			try
			{
				return communicationsService.getUserRole(token);
			}
			catch (Exception exception)
			{
				// not a token the agent issued
				return null;
			}
		}
		String authorization = request.getHeader("Authorization");
		// The scheme is compared case-insensitively over its six characters, so "basic " matches
		// too.
		if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6))
		{
			return null;
		}
		// The limit of 2 keeps colons inside the password; for example, "admin:a:b" gives user
		// "admin" and password "a:b". Text without a colon gives one element and matches no user.
		// Malformed Base64 makes the decoder throw, which ends as 500.
		String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		for (PersistentDefinition user : users)
		{
			PropertiesComponent properties = (PropertiesComponent) user.getComponent(ComponentType.PROPERTIES);
			// User names match case-insensitively, and passwords must equal the decrypted stored
			// password exactly; the first matching USER definition decides the role.
			if (credentials.length == 2 && properties != null && user.getName().equalsIgnoreCase(credentials[0])
					&& credentials[1].equals(Encryptor.getInstance().decrypt(properties.getPropertyValue("password"))))
			{
				// READ_ONLY is passed as the fallback for the user's role property.
				return CollectionUtils.findEnum(Role.class, properties.getPropertyValue("role"), Role.READ_ONLY);
			}
		}
		return null;
	}

	/* ----------------------------- requests ----------------------------- */

	private JsonNode getAlarmQueue(String client) throws ADKException
	{
		// The first request from a client creates its queue and publishes current data; later
		// requests from that client call publishNewData instead.
		MEStatusPublisherForWeb alarmQueue = alarmQueues.get(client);
		if (alarmQueue == null)
		{
			alarmQueue = new MEStatusPublisherForWeb(client, agent, eventService, new StatusSubscriptionRequest(agent, client));
			alarmQueue.publishCurrentData();
			alarmQueues.put(client, alarmQueue);
		}
		else
		{
			alarmQueue.publishNewData();
		}
		return alarmQueue.getJsonData();
	}

	private void dropIdleAlarmQueues()
	{
		// Iterators over a ConcurrentHashMap view allow remove while requests use the map at the
		// same time, so the sweep needs no lock.
		for (Iterator<MEStatusPublisherForWeb> iterator = alarmQueues.values().iterator(); iterator.hasNext();)
		{
			MEStatusPublisherForWeb alarmQueue = iterator.next();
			// A queue is idle when it was last read more than ALARM_QUEUE_IDLE_TIME ago; a queue
			// read ten minutes and one second before the sweep is dropped.
			if (alarmQueue.getTimeLastAccessed() < System.currentTimeMillis() - ALARM_QUEUE_IDLE_TIME)
			{
				alarmQueue.deregister();
				iterator.remove();
			}
		}
	}

	private JsonNode getConnections(String connectionName) throws Exception
	{
		ObjectNode reply = JSONUtil.mapper.createObjectNode();
		ArrayNode connections = reply.putArray("Connections");
		// Without ConnectionName every monitored entity is listed; with a name, an unknown one
		// ends in 404.
		if (connectionName == null)
		{
			for (MonitoredEntity monitoredEntity : agent.getAllMonitoredEntities())
			{
				connections.add(monitoredEntity.toJSON());
			}
		}
		else
		{
			MonitoredEntity monitoredEntity = agent.getMonitoredEntity(connectionName);
			if (monitoredEntity == null)
			{
				throw new WebException(HTTPError.HTTP_NOT_FOUND, "No connection " + connectionName);
			}
			connections.add(monitoredEntity.toJSON());
		}
		return reply;
	}

	/**
	 * Creates a monitored entity for each posted connection, in the posted order, from the
	 * properties its technology defines. A connection whose technology runs on a host technology is
	 * related to the host named by its address.
	 */
	private JsonNode createConnections(String body, String rootUrl) throws Exception
	{
		ObjectNode reply = JSONUtil.mapper.createObjectNode();
		ArrayNode connections = reply.putArray("Connections");
		// A body without Connections gives a missing node, so the loop runs zero times and the
		// reply holds an empty Connections array.
		for (JsonNode connection : readJSON(body).path("Connections"))
		{
			String technology = connection.path("Technology").asText();
			PersistentDefinition technologyDefinition = getConfigurationStore().findDefinitionByPath(TechnologyComponent.toDefinitionPath(technology));
			if (technologyDefinition == null)
			{
				// This stops the whole request with 400, while connections earlier in the list
				// stay saved.
				throw new WebException(HTTPError.HTTP_BAD_REQUEST, "Unknown technology " + technology);
			}
			Map<String, String> properties = new HashMap<>();
			PropertiesComponent technologyProperties = (PropertiesComponent) technologyDefinition.getComponent(ComponentType.PROPERTIES);
			if (technologyProperties != null)
			{
				// Only posted fields named by the technology's properties are copied, each value
				// taken as text; all other posted fields are ignored when the definition is built.
				for (String name : technologyProperties.getPropertyNames())
				{
					if (connection.hasNonNull(name))
					{
						properties.put(name, connection.get(name).asText());
					}
				}
			}
			DefinitionProvider definition = messageHandler.createMEDefinition(technology, properties, rootUrl);
			// Enabled defaults to true when it is not posted.
			definition.setComponent(new MEEnabledComponent(connection.path("Enabled").asBoolean(true)));
			// A definition already stored at the same path is updated rather than added again, so
			// posting the same connection twice updates it.
			PersistentDefinition existing = getConfigurationStore().findDefinitionByPath(definition.getDefinitionPath());
			if (existing == null)
			{
				getConfigurationStore().addDefinition(definition);
				existing = definition;
			}
			else
			{
				getConfigurationStore().updateDefinition(existing, definition);
			}
			existing.save();
			TechnologyContentComponent content = (TechnologyContentComponent) technologyDefinition.getComponent(ComponentType.TECHNOLOGY_CONTENT);
			String host = hostName(connection);
			// A HOSTED_BY relationship is added only when the technology names a host technology
			// and the connection has one of the host fields.
			if (content != null && Strings.isNotEmpty(content.getHostTechnology()) && host != null)
			{
				messageHandler.updateRelationships(existing, Collections.singletonList(new Relationship(host, RelationshipType.HOSTED_BY)));
			}
			// The reply echoes each posted connection, copied, with the generated ConnectionName
			// added.
			ObjectNode created = connection.deepCopy();
			connections.add(created.put("ConnectionName", definition.getName()));
		}
		return reply;
	}

	private static String hostName(JsonNode connection)
	{
		// The fields are tried in this order, and the first present one wins.
		for (String name : new String[] { "host", "address", "dbaddress" })
		{
			if (connection.hasNonNull(name))
			{
				// Keeps the text before the first backslash, comma or colon, lower-cased; for
				// example, "DB01\SQL,1433" gives "db01" and "Srv:22" gives "srv".
				return connection.get(name).asText().split("[\\\\,:]")[0].toLowerCase();
			}
		}
		return null;
	}

	private JsonNode deleteConnection(String connectionName) throws ADKException
	{
		// Existence is checked against the stored definition, and the delete result is only
		// logged.
		if (getConfigurationStore().findDefinitionByPath(DefinitionPath.createMEPath(connectionName)) == null)
		{
			throw new WebException(HTTPError.HTTP_NOT_FOUND, "No connection " + connectionName);
		}
		String result = messageHandler.deleteMonitoredEntity(connectionName);
		if (log.isDebug())
			log.debug(this + " deleted " + connectionName + " : " + result);
		ObjectNode reply = JSONUtil.mapper.createObjectNode();
		reply.putArray("Connections").addObject().put("ConnectionName", connectionName);
		return reply;
	}

	/**
	 * Writes the samples of a collection, either from history or, for live data, from a run of
	 * the procedure now.
	 */
	private void writeData(Map<String, String> query, boolean live, Principal principal, PrintWriter writer) throws Exception
	{
		String meName = required(query, "ConnectionName");
		String packageName = required(query, "Package");
		String collection = required(query, "Collection");
		String columns = query.get("Columns");
		long now = System.currentTimeMillis();
		// Defaults: StartTime is minus one hour, EndTime is now, Top is 0, and the PublishLatest,
		// PublishDownTime and UseReferences flags are false. Columns is split on commas, or null
		// when absent.
		HistoricalDataTransformer transformer = new HistoricalDataTransformer(dataService, meName, packageName, collection,
				NumberUtils.parseLong(query.get("StartTime"), -TimeUtils.hours(1)), NumberUtils.parseLong(query.get("EndTime"), now),
				BooleanUtils.getBooleanValue(query.get("PublishLatest"), false), BooleanUtils.getBooleanValue(query.get("PublishDownTime"), false),
				NumberUtils.parseInt(query.get("Top"), 0), query.get("TopColumn"), columns == null ? null : columns.split(","),
				BooleanUtils.getBooleanValue(query.get("UseReferences"), false), false);
		if (live)
		{
			MonitoredEntity monitoredEntity = agent.getMonitoredEntity(meName);
			if (monitoredEntity == null)
			{
				throw new WebException(HTTPError.HTTP_NOT_FOUND, "No connection " + meName);
			}
			// Live data runs the agent procedure named by Package and Collection, with empty
			// arguments and the transformer as receiver, then collects the result before writing.
			monitoredEntity.executeProcedureInteractively(new DefinitionPath(DefinitionPath.AGENT, DefinitionType.PACKAGE, packageName, DefinitionType.PROCEDURE, collection),
					Arguments.createEmptyArguments(), transformer, principal).messageDispatched(null, null, false);
			transformer.acquireProcedureResult();
		}
		else
		{
			transformer.retrieveData();
		}
		// Rows are written straight to the response, which is why serviceRequest returns null for
		// this route.
		transformer.write(writer);
		writer.flush();
	}

	/**
	 * Replaces the stored Lucy settings with the posted ones; the reply has no body.
	 */
	private void updateLucyComponent(JsonNode lucy) throws Exception
	{
		PersistentDefinition definition = getConfigurationStore().findDefinitionByPath(Singleton.LUCY_SERVICE.getDefinitionPath());
		LucyComponent basis = (LucyComponent) definition.getComponent(ComponentType.LUCY);
		// Every setting that is not posted keeps its value from the stored component. UserToken
		// passes through decrypt, whether it was posted or taken from the stored value.
		LucyComponent lucyComponent = new LucyComponent(basis, lucy.path("Enabled").asBoolean(basis.isEnabled()),
				lucy.path("LandingPageDisplayed").asBoolean(basis.isLandingPageDisplayed()),
				lucy.hasNonNull("LandingPageDate") ? TimeUtils.fromISO8601String(lucy.get("LandingPageDate").asText()) : basis.getLandingPageDate(),
				Encryptor.getInstance().decrypt(lucy.path("UserToken").asText(basis.getUserToken())),
				lucy.path("MobileMonitoringEnabled").asBoolean(basis.isMobileMonitoringEnabled()));
		// The schedule is replaced only when Schedule is posted.
		JsonNode schedule = lucy.get("Schedule");
		if (schedule != null)
		{
			lucyComponent = new LucyComponent(lucyComponent, toSchedule(schedule));
		}
		definition.setComponent(lucyComponent);
		getConfigurationStore().updateDefinition(definition);
	}

	private static ScheduleConfiguration toSchedule(JsonNode schedule) throws WebException
	{
		String type = schedule.path("Type").asText();
		// Type is matched case-insensitively. A missing Interval or TimeOfDay reads as 0.
		if (type.equalsIgnoreCase("Interval"))
		{
			return new IntervalScheduleConfiguration(schedule.path("Interval").asLong());
		}
		if (type.equalsIgnoreCase("Daily"))
		{
			List<DaysOfWeek> days = new ArrayList<>();
			for (JsonNode day : schedule.path("Days"))
			{
				// Day names are upper-cased to DaysOfWeek constants, so "monday" gives MONDAY. An
				// unknown name makes valueOf throw, which is answered with 500.
				days.add(DaysOfWeek.valueOf(day.asText().toUpperCase()));
			}
			return new DailyScheduleConfiguration(schedule.path("TimeOfDay").asLong(), days);
		}
		throw new WebException(HTTPError.HTTP_BAD_REQUEST, "Unsupported schedule type " + type);
	}

	private String testLucy()
	{
		LucyComponent lucyComponent = (LucyComponent) getConfigurationStore().findDefinitionByPath(Singleton.LUCY_SERVICE.getDefinitionPath())
				.getComponent(ComponentType.LUCY);
		// When the Lucy service is another implementation, a fixed message is returned in place of
		// a test result.
		return lucyService instanceof LucyServiceImpl ? ((LucyServiceImpl) lucyService).testUserToken(lucyComponent) : "The Lucy service is not available";
	}

	private String readUserName(String token) throws WebException
	{
		try
		{
			// An ADKException, or a Lucy service of another class, is turned into a 400 with a
			// friendly message.
			return ((LucyServiceImpl) lucyService).readUserNameFromWebSite(Encryptor.getInstance().decrypt(token));
		}
		catch (ADKException | ClassCastException exception)
		{
			throw new WebException(HTTPError.HTTP_BAD_REQUEST, "Reading the user name failed : " + ADKException.getUserFriendlyMessage(exception));
		}
	}

	/* ----------------------------- helpers ----------------------------- */

	private static JsonNode readJSON(String body) throws WebException
	{
		try
		{
			// An empty body reads as an empty object, so callers can use path without a null
			// check; invalid JSON ends in 400.
			return body.isEmpty() ? JSONUtil.mapper.createObjectNode() : JSONUtil.mapper.readTree(body);
		}
		catch (IOException exception)
		{
			throw new WebException(HTTPError.HTTP_BAD_REQUEST, "Invalid JSON : " + exception.getMessage());
		}
	}

	private static String required(Map<String, String> query, String name) throws WebException
	{
		String value = query.get(name);
		// An absent parameter and an empty one are both treated as missing.
		if (Strings.isNullOrEmpty(value))
		{
			throw new WebException(HTTPError.HTTP_BAD_REQUEST, "Missing parameter " + name);
		}
		return value;
	}

	private static Map<String, String> parseQuery(String queryString)
	{
		// Case-insensitive keys let callers look up "ConnectionName" in whatever case the client
		// sent it; a repeated name keeps its last value.
		Map<String, String> query = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		if (queryString != null)
		{
			for (String pair : queryString.split("&"))
			{
				// A pair without '=' maps to an empty value, so "live&Top=5" gives live="" and
				// Top="5". Empty pairs, as from "&&", are skipped.
				int equals = pair.indexOf('=');
				if (!pair.isEmpty())
				{
					query.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
							equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	/**
	 * Reads the body up to its end, or up to a read that returns nothing.
	 */
	private static String readBody(InputStream in) throws IOException
	{
		if (in == null)
		{
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// The loop ends on end of stream (-1) or a zero-byte read. The bytes are decoded only once
		// the body is whole, so multibyte UTF-8 characters split across reads stay intact.
		for (int count = in.read(buffer); count > 0; count = in.read(buffer))
		{
			out.write(buffer, 0, count);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	private void sendError(HttpServletResponse response, int status, String message)
	{
		statErrors.incrementAndGet();
		try
		{
			// A 401 carries a Basic challenge naming the service, so browsers ask for credentials.
			if (status == HTTPError.HTTP_UNAUTHORIZED.getErrorNumber())
			{
				response.setHeader("WWW-Authenticate", "Basic realm=\"" + getName() + "\"");
			}
			response.sendError(status, message);
		}
		catch (Exception exception)
		{
			// Failures while sending the error are only logged; for example, a data route that
			// already flushed output leaves a committed response.
			log.error(this + " failed to send error " + status + " " + message, exception);
		}
	}

	public TestAccessor getTestAccessor()
	{
		return new TestAccessor();
	}

	public class TestAccessor
	{
		/**
		 * Lets tests mark a session as signed in without sending credentials.
		 */
		public void putLogin(String sessionId, Role role)
		{
			logins.put(sessionId, role);
		}
	}
}
