/*
 * Collects procedure results for the Lucy web site and uploads them on schedules. Health check
 * results are written to files in the storage directory, and uploadHealthChecks later posts and
 * deletes them. Mobile monitoring results become JSON objects in an in-memory queue, and
 * uploadMobileMonitoringResults drains and posts that queue as one batch. scheduleJobs builds both
 * upload jobs from the LucyComponent of the runtime definition and keeps them in jobs, so doStop,
 * reconfiguration and uploadNow can reach them. Uploads share one HTTP client, which client()
 * rebuilds whenever the user token changes. Sign-in and the user lookup use one-off connections
 * through the static exchange.
 */
package com.raldaro.adk.runtime.service.lucy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.Singleton;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.LucyComponent;
import com.raldaro.adk.configuration.component.ProcedureColumn;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.configuration.json.JsonConnection;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.constants.PropertyNames;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.service.Service;
import com.raldaro.adk.runtime.service.ServiceDefinition;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.RunARunnableJob;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.util.JSONUtil;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.security.Encryptor;
import com.raldaro.adk.util.web.HttpBaseRequest;
import com.raldaro.adk.util.web.HttpBinaryRequest;
import com.raldaro.adk.util.web.HttpClientOwner;
import com.raldaro.adk.util.web.HttpClientWrapper;
import com.raldaro.adk.util.web.HttpInterchange;
import com.raldaro.adk.util.web.HttpMethod;
import com.raldaro.adk.util.web.HttpResult;
import com.raldaro.adk.util.web.HttpSendJSONRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Health checks and mobile monitoring against the Lucy web site. Health check results are written
 * to the storage directory as gzipped Atom feeds (*.xzp) and uploaded on the health check
 * schedule; mobile monitoring results are queued and uploaded as JSON on their own schedule. Every
 * request to the site carries the user token, which the site checks. The site is the production or
 * test host named by the component, unless the service's "url" property names another one.
 */
public class LucyServiceImpl extends Service implements LucyService, HttpClientOwner
{
	private static final Log log = new Log(LucyServiceImpl.class);

	/**
	 * Default hosts for production and test. When the service has a "url" property, siteUri keeps
	 * only the path of these URIs.
	 */
	private static final String SITE = "https://api.monitoring.example";
	private static final String TEST_SITE = "https://testapi.monitoring.example";
	private static final String TOKEN_PATH = "/api/v2/token";
	private static final String USER_PATH = "/api/v2/user";
	private static final String HEALTH_CHECK_PATH = "/api/v2/healthcheck";
	/**
	 * Namespaces of the feed written by writeToFileInAtomFormat: the default one for the feed
	 * elements, "m" for the properties element and its attributes, and "d" for one element per
	 * column.
	 */
	private static final String ATOM = "http://www.w3.org/2005/Atom";
	private static final String METADATA = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";
	private static final String DATA = "http://schemas.microsoft.com/ado/2007/08/dataservices";

	/** Accepts the health check files waiting for upload. */
	public static final FilenameFilter xzpFilenameFilter = new FilenameFilter()
	{
		@Override
		public boolean accept(File dir, String name)
		{
			// Lower-casing also matches ".XZP". Files still being written end in ".tmp" and are
			// not listed.
			return name.toLowerCase().endsWith(".xzp");
		}
	};

	/**
	 * The counter is static, so two results with the same id finishing in the same millisecond
	 * still get distinct file names, even across service instances.
	 */
	private static final AtomicLong fileCounter = new AtomicLong();

	private final Agent agent;
	private final ScheduleService scheduleService;
	/**
	 * The queue is concurrent because procedure threads add to it while the upload job polls it.
	 * It has no bound, and failed batches are put back into it.
	 */
	private final Queue<ObjectNode> mobileMonitoringResults = new ConcurrentLinkedQueue<>();
	/**
	 * Only changed inside synchronized methods (scheduleJobs, doStop, uploadNow) or from
	 * removeJobs, which those call.
	 */
	private final List<Job> jobs = new ArrayList<>();
	private HttpClientWrapper httpClient;
	/**
	 * The token the current httpClient was built with. client() compares the stored token against
	 * it to decide whether to rebuild the client.
	 */
	private String httpClientToken;
	/**
	 * These counters are only read by getRuntimeStatistics. They are never reset.
	 */
	private final AtomicLong statFilesWritten = new AtomicLong();
	private final AtomicLong statFilesUploaded = new AtomicLong();
	private final AtomicLong statUploadFailures = new AtomicLong();

	public LucyServiceImpl(Agent pAgent, ConfigurationStore pConfigurationStore, ScheduleService pScheduleService) throws ADKException
	{
		super(pConfigurationStore, new ServiceDefinition(pConfigurationStore.getRootDefinition(), LucyService.class));
		agent = pAgent;
		scheduleService = pScheduleService;
	}

	@Override
	protected void doStart() throws ADKException
	{
		scheduleJobs();
	}

	@Override
	protected synchronized void doStop() throws ADKException
	{
		// Jobs are removed before the client is stopped, so no scheduled upload starts afterwards.
		// A later client() call would still build a new client.
		removeJobs();
		stopClient();
	}

	private void stopClient()
	{
		if (httpClient != null)
		{
			try
			{
				httpClient.stop();
			}
			catch (IOException exception)
			{
				log.error("Stopping the HTTP client failed", exception);
			}
			// The field is cleared even when stop() throws, so the next client() call always
			// builds a fresh client.
			httpClient = null;
		}
	}

	@Override
	public void applyConfiguration(Map<ComponentType, Component> components) throws ADKException
	{
		// Configuration changes without a Lucy component leave jobs and monitored entities
		// untouched.
		if (!components.containsKey(ComponentType.LUCY))
		{
			return;
		}
		// While the service is stopped no jobs are scheduled. doStart schedules them from the
		// configuration current at that time.
		if (isStarted())
		{
			scheduleJobs();
		}
		// The monitored entities ask isHealthCheckEnabled/isMobileMonitoringEnabled again.
		for (MonitoredEntity monitoredEntity : agent.getAllMonitoredEntities())
		{
			monitoredEntity.rescheduleHealthCheckProcedures();
			monitoredEntity.rescheduleMobileMonitoringProcedures();
		}
	}

	private synchronized void scheduleJobs() throws ADKException
	{
		// Old jobs are always removed first, so repeated calls never leave duplicate upload jobs
		// scheduled.
		removeJobs();
		LucyComponent lucyComponent = getLucyComponent();
		if (lucyComponent == null)
		{
			return;
		}
		// The two jobs depend on separate flags. A component with health checks off but mobile
		// monitoring on schedules only the mobile upload.
		if (lucyComponent.isEnabled())
		{
			scheduleJob(lucyComponent.getHealthCheckUploadSchedule(), new RunARunnableJob("LucyHealthCheckUpload", this::uploadHealthChecks));
		}
		if (lucyComponent.isMobileMonitoringEnabled())
		{
			scheduleJob(lucyComponent.getMobileMonitoringUploadSchedule(), new RunARunnableJob("LucyMobileMonitoringUpload", this::uploadMobileMonitoringResults));
		}
	}

	private void scheduleJob(ScheduleConfiguration scheduleConfiguration, Job job) throws ADKException
	{
		// A job without a schedule is not added to jobs either, so uploadNow cannot run it.
		if (scheduleConfiguration == null)
		{
			log.warn(job.getName() + " has no schedule");
			return;
		}
		scheduleService.schedule(scheduleConfiguration.createSchedule(job.getName()), job);
		// The job is tracked only after scheduling succeeded. If schedule throws, the job is
		// neither kept nor cancelled here.
		jobs.add(job);
	}

	private void removeJobs()
	{
		for (Job job : jobs)
		{
			job.cancel();
			scheduleService.removeJob(job);
		}
		jobs.clear();
	}

	@Override
	public Map<String, ?> getRuntimeStatistics()
	{
		// A new map is built on every call. The values are snapshots of the counters at that
		// moment.
		Map<String, Object> statistics = new HashMap<>();
		statistics.put("Health check files written", statFilesWritten.get());
		statistics.put("Health check files uploaded", statFilesUploaded.get());
		statistics.put("Upload failures", statUploadFailures.get());
		// size() of a ConcurrentLinkedQueue walks the whole queue, so this costs time proportional
		// to the backlog.
		statistics.put("Mobile monitoring results queued", mobileMonitoringResults.size());
		if (httpClient != null)
		{
			httpClient.addRuntimeStatistics(statistics);
		}
		return statistics;
	}

	/* ----------------------------- LucyService ----------------------------- */

	@Override
	public void startWhenReady()
	{
		if (isStarted())
		{
			return;
		}
		try
		{
			// start runs on its own thread, so the caller never waits for it. A failure to get
			// that thread is only logged.
			agent.getEnvironment().getThreadService().runInNewThread(new RunARunnableJob("LucyServiceStart", this::start));
		}
		catch (ADKException exception)
		{
			log.error("Starting " + this + " failed", exception);
		}
	}

	@Override
	public void addProcedureResultToHealthCheck(ProcedureResult result, String healthcheckId)
	{
		// With health checks disabled the result is dropped; nothing is buffered for later.
		if (!isHealthCheckEnabled())
		{
			return;
		}
		try
		{
			File directory = new File(AgentProperties.getStorageDirectory());
			// The return value of mkdirs is ignored. If the directory is still missing, opening
			// the file throws, and that is logged below.
			directory.mkdirs();
			// Anything but letters, digits, '_', '.' and '-' becomes '_'. For example, id "CPU
			// load/1" gives "HealthCheck-CPU_load_1-<millis>-<counter>.tmp".
			File file = new File(directory, "HealthCheck-" + healthcheckId.replaceAll("[^\\w.-]", "_") + "-" + System.currentTimeMillis() + "-"
					+ fileCounter.incrementAndGet() + ".tmp");
			writeToFileInAtomFormat(result, file, healthcheckId);
		}
		catch (IOException | XMLStreamException exception)
		{
			log.error("Writing health check " + healthcheckId + " of " + result + " failed", exception);
		}
	}

	@Override
	public boolean isHealthCheckEnabled()
	{
		LucyComponent lucyComponent = getLucyComponent();
		return lucyComponent != null && lucyComponent.isEnabled();
	}

	@Override
	public ObjectNode toJSON()
	{
		ObjectNode node = JSONUtil.mapper.createObjectNode();
		node.putPOJO("LucyService", getLucyComponent());
		return node;
	}

	@Override
	public String getUserToken() throws ADKException
	{
		LucyComponent lucyComponent = getLucyComponent();
		// An empty string instead of null when there is no component, so client() can compare
		// tokens without a null check.
		return lucyComponent == null ? "" : lucyComponent.getUserToken();
	}

	@Override
	public void setUserToken(String pUserToken) throws ADKException
	{
		// Persists a copy of the current component in which only the token is replaced.
		storeLucyComponent(new LucyComponent(getLucyComponent(), pUserToken));
	}

	@Override
	public void addProcedureResultToMobileMonitoring(ProcedureResult result, Procedure procedure)
	{
		// Results are dropped while mobile monitoring is off.
		if (!isMobileMonitoringEnabled())
		{
			return;
		}
		ObjectNode node = JSONUtil.mapper.createObjectNode();
		node.put("DiagnosticServerID", agent.getAgentGUID());
		node.put("Procedure", String.valueOf(procedure.getDefinitionPath()));
		node.put("Timestamp", result.getFinishTime());
		ObjectNode columns = node.putObject("Columns");
		for (Column column : result.getOutputColumns())
		{
			ArrayNode values = columns.putArray(column.getName());
			for (int row = 0; row < column.size(); row++)
			{
				// A null cell stays a JSON null, so row positions line up across columns. For
				// example, a column "Status" with rows "OK" and null gives "Status":["OK",null].
				values.add(column.isNull(row) ? null : column.getStringValue(row));
			}
		}
		// Nothing is sent here. The scheduled upload job drains the queue.
		mobileMonitoringResults.add(node);
	}

	@Override
	public boolean isMobileMonitoringEnabled()
	{
		LucyComponent lucyComponent = getLucyComponent();
		return lucyComponent != null && lucyComponent.isMobileMonitoringEnabled();
	}

	@Override
	public void uploadMERelationshipsToSpotlightEssentials()
	{
		LucyComponent lucyComponent = getLucyComponent();
		// Both checks return false when there is no component, so past this point lucyComponent is
		// never null.
		if (!isHealthCheckEnabled() && !isMobileMonitoringEnabled())
		{
			return;
		}
		try
		{
			ArrayNode connections = JSONUtil.mapper.createArrayNode();
			for (MonitoredEntity monitoredEntity : agent.getAllMonitoredEntities())
			{
				connections.add(new JsonConnection(agent, monitoredEntity.getMonitoredEntityName(), false).toJson());
			}
			// The component supplies full URIs for both servers. With a "url" property, siteUri
			// keeps only their path.
			String uri = lucyComponent.isTestServer() ? lucyComponent.getTestSynchronizeConnectionsUri() : lucyComponent.getSynchronizeConnectionsUri();
			// Unlike send, this does not look at the result, so a failed upload does not reach the
			// catch below.
			client().queueInterchange(new HttpSendJSONRequest(new URL(siteUri(siteUrl(), uri)), HttpMethod.POST, connections, 1, TimeUtils.minutes(2)), 2);
		}
		catch (Exception exception)
		{
			log.error("Uploading the monitored entity relationships failed", exception);
		}
	}

	/* ----------------------------- messages ----------------------------- */

	@Override
	public Collection<MessageType> getMessageTypes()
	{
		return Arrays.asList(MessageType.LUCY_CONFIGURATION_REQUEST, MessageType.LUCY_CONFIGURATION_UPDATE, MessageType.LUCY_CONFIGURATION_TEST,
				MessageType.LUCY_UPLOAD_NOW);
	}

	@Override
	public Message processMessage(Message message) throws ProcessMessageException
	{
		try
		{
			// The component is read once, so the whole message is handled against one
			// configuration.
			LucyComponent lucyComponent = getLucyComponent();
			switch (message.getMessageType())
			{
				case LUCY_CONFIGURATION_REQUEST:
				{
					Message reply = new Message(message, MessageType.LUCY_CONFIGURATION_REPLY);
					reply.setProperty(PropertyNames.LUCY_USERTOKEN, getUserToken());
					reply.setBooleanProperty(PropertyNames.ENABLED, lucyComponent.isEnabled());
					reply.setBooleanProperty(PropertyNames.LUCY_LANDING_PAGE_DISPLAYED, lucyComponent.isLandingPageDisplayed());
					// The long is sent as decimal text.
					reply.setProperty(PropertyNames.LUCY_LANDING_PAGE_DATE, Long.toString(lucyComponent.getLandingPageDate()));
					reply.setBooleanProperty(PropertyNames.LUCY_MOBILE_MONITORING_ENABLED, lucyComponent.isMobileMonitoringEnabled());
					reply.setProperty(PropertyNames.LUCY_PROXY_SERVER, lucyComponent.getProxyHostName());
					return reply;
				}
				case LUCY_CONFIGURATION_UPDATE:
					// The token may come encrypted, as the web service takes it.
					storeLucyComponent(new LucyComponent(lucyComponent, message.getBooleanProperty(PropertyNames.ENABLED),
							message.getBooleanProperty(PropertyNames.LUCY_LANDING_PAGE_DISPLAYED),
							NumberUtils.parseLong(message.getProperty(PropertyNames.LUCY_LANDING_PAGE_DATE), lucyComponent.getLandingPageDate()),
							Encryptor.getInstance().decrypt(message.getProperty(PropertyNames.LUCY_USERTOKEN)),
							message.getBooleanProperty(PropertyNames.LUCY_MOBILE_MONITORING_ENABLED)));
					// The reply only acknowledges the update; it carries none of the stored
					// values.
					return new Message(message, MessageType.SIMPLE_RESPONSE);
				case LUCY_CONFIGURATION_TEST:
				{
					Message reply = new Message(message, MessageType.LUCY_CONFIGURATION_REPLY);
					// testUserToken catches every failure, so this case always returns a reply.
					// The test uses the stored component, not values from the message.
					reply.setProperty("TestResult", testUserToken(lucyComponent));
					return reply;
				}
				case LUCY_UPLOAD_NOW:
					uploadNow();
					return new Message(message, MessageType.SIMPLE_RESPONSE);
				default:
					// IllegalArgumentException is not an ADKException, so the catch below does not
					// wrap it.
					throw new IllegalArgumentException("Unsupported message type: " + message.getMessageType());
			}
		}
		catch (ADKException exception)
		{
			// Only ADKException failures become a ProcessMessageException carrying the
			// user-friendly text.
			throw new ProcessMessageException("Processing " + message.getMessageType() + " failed : " + ADKException.getUserFriendlyMessage(exception), exception);
		}
	}

	/**
	 * Queues the scheduled upload jobs to run now, as their schedules do.
	 */
	private synchronized void uploadNow() throws ADKException
	{
		for (Job job : jobs)
		{
			// Skipping queued or running jobs means repeated requests never run the same upload
			// twice at once. When the service is stopped, jobs is empty and nothing is queued.
			if (!job.isQueuedOrRunning())
			{
				agent.getEnvironment().getThreadService().queue(job, null);
			}
		}
	}

	/* ----------------------------- web site ----------------------------- */

	/**
	 * Signs in to the web site with the user and password of the component, and stores the user
	 * token the site hands out in the Lucy service definition.
	 *
	 * @return the user token
	 */
	public static String readUserTokenFromWebSite(ConfigurationStore configurationStore, LucyComponent lucyComponent) throws ADKException
	{
		// The method is static and has no runtime definition, so the "url" property is read from
		// the stored Lucy service definition.
		PersistentDefinition definition = configurationStore.findDefinitionByPath(Singleton.LUCY_SERVICE.getDefinitionPath());
		String siteUrl = siteUrl((PropertiesComponent) definition.getComponent(ComponentType.PROPERTIES));
		ObjectNode signIn = JSONUtil.mapper.createObjectNode();
		signIn.put("User", lucyComponent.getUser());
		signIn.put("Password", lucyComponent.getPassword());
		// The sign-in sends no token header. path("Token").asText("") yields "" when the reply has
		// no Token field, and the check below turns that into an exception.
		String token = exchange("POST", siteUri(siteUrl, (lucyComponent.isTestServer() ? TEST_SITE : SITE) + TOKEN_PATH), null, signIn).path("Token").asText("");
		if (token.isEmpty())
		{
			throw new LucyException("The web site handed out no user token for " + lucyComponent.getUser());
		}
		// The stored definition gets a copy of the given component carrying the new token.
		definition.setComponent(new LucyComponent(lucyComponent, token));
		configurationStore.updateDefinition(definition);
		return token;
	}

	/**
	 * Asks the web site which user the token belongs to.
	 */
	public String readUserNameFromWebSite(String userToken) throws ADKException
	{
		return readUserNameFromWebSite(getLucyComponent().isTestServer(), userToken);
	}

	private String readUserNameFromWebSite(boolean testServer, String userToken) throws ADKException
	{
		// A GET with the token in the header and no body. When the reply has no "User" field,
		// asText on the missing node gives "".
		return exchange("GET", siteUri(siteUrl(), (testServer ? TEST_SITE : SITE) + USER_PATH), userToken, null).path("User").asText();
	}

	/**
	 * Tries the token of the component against the web site.
	 *
	 * @return a text telling the outcome
	 */
	public String testUserToken(LucyComponent lucyComponent)
	{
		try
		{
			// Any exception, including runtime ones, becomes the "Failed" text instead of
			// propagating.
			return "Succeeded; the user token belongs to " + readUserNameFromWebSite(lucyComponent.isTestServer(), lucyComponent.getUserToken());
		}
		catch (Exception exception)
		{
			return "Failed : " + ADKException.getUserFriendlyMessage(exception);
		}
	}

	/**
	 * Uploads the health check files, oldest first; a file is deleted once the site accepted it.
	 */
	void uploadHealthChecks()
	{
		// listFiles returns null when the directory is missing or unreadable. Both that case and
		// an empty directory end the run quietly.
		File[] files = new File(AgentProperties.getStorageDirectory()).listFiles(xzpFilenameFilter);
		if (files == null || files.length == 0)
		{
			return;
		}
		// Sorting by path orders the files by health check id first, then by the text of the
		// millisecond timestamp within one id.
		Arrays.sort(files);
		try
		{
			// One URL serves every file in this run.
			URL url = new URL(siteUri(siteUrl(), (getLucyComponent().isTestServer() ? TEST_SITE : SITE) + HEALTH_CHECK_PATH));
			for (File file : files)
			{
				Map<String, String> headers = new HashMap<>();
				headers.put("x-agent-id", agent.getAgentID());
				headers.put("x-file-name", file.getName());
				// The whole gzipped file is read into memory and sent as the body. The headers
				// tell the site which agent and which file the body comes from.
				send(new HttpBinaryRequest(url, HttpMethod.POST, 1, TimeUtils.minutes(2), Files.readAllBytes(file.toPath()), null, headers, true));
				// A file is deleted only after send returned without throwing. The first failure
				// ends the loop, leaving that file and all later ones for the next run. The
				// failure counter rises once per run.
				Files.delete(file.toPath());
				statFilesUploaded.incrementAndGet();
			}
		}
		catch (Exception exception)
		{
			statUploadFailures.incrementAndGet();
			log.error("Uploading health checks failed : " + ADKException.getUserFriendlyMessage(exception), exception);
		}
	}

	void uploadMobileMonitoringResults()
	{
		ArrayNode results = JSONUtil.mapper.createArrayNode();
		// Everything queued at this moment forms one batch. Results added after poll returns null
		// wait for the next run.
		for (ObjectNode result = mobileMonitoringResults.poll(); result != null; result = mobileMonitoringResults.poll())
		{
			results.add(result);
		}
		if (results.size() == 0)
		{
			return;
		}
		try
		{
			LucyComponent lucyComponent = getLucyComponent();
			String uri = lucyComponent.isTestServer() ? lucyComponent.getTestMobileMonitoringUploadProceduresUri() : lucyComponent.getMobileMonitoringUploadProceduresUri();
			send(new HttpSendJSONRequest(new URL(siteUri(siteUrl(), uri)), HttpMethod.POST, results, 1, TimeUtils.minutes(2)));
		}
		catch (Exception exception)
		{
			statUploadFailures.incrementAndGet();
			log.error("Uploading " + results.size() + " mobile monitoring results failed : " + ADKException.getUserFriendlyMessage(exception), exception);
			// The failed batch is re-queued at the tail, behind any results added meanwhile, and
			// will be retried with the next batch.
			for (JsonNode result : results)
			{
				mobileMonitoringResults.add((ObjectNode) result);
			}
		}
	}

	private void send(HttpBaseRequest request) throws ADKException
	{
		// Blocks until the interchange finishes. A status that is not OK becomes a LucyException,
		// which the upload methods catch and count.
		HttpResult result = client().queueInterchangeAndWaitForResult(request, 2);
		if (!result.isStatusOK())
		{
			throw new LucyException(request + " failed : " + result.getStatusMessage());
		}
	}

	/**
	 * The client carries the current user token; a new token gets a new client.
	 */
	private synchronized HttpClientWrapper client() throws ADKException
	{
		// For example, when the token changes from A to B, the client built with A is stopped and
		// a new one is built with B. Because the method is synchronized, two upload jobs never
		// build two clients. An empty token still gets a client.
		String token = getUserToken();
		if (!token.equals(httpClientToken))
		{
			stopClient();
		}
		if (httpClient == null)
		{
			httpClient = new HttpClientWrapper(getName(), token, 4, 60, this);
			httpClientToken = token;
		}
		return httpClient;
	}

	private String siteUrl()
	{
		return siteUrl((PropertiesComponent) getRuntimeDefinition().getComponent(ComponentType.PROPERTIES));
	}

	/**
	 * The "url" property of the service, if any.
	 */
	private static String siteUrl(PropertiesComponent propertiesComponent)
	{
		return propertiesComponent == null ? null : propertiesComponent.getPropertyValue("url");
	}

	/**
	 * The URI itself, or its path on the configured site.
	 */
	private static String siteUri(String siteUrl, String uri)
	{
		// Trailing slashes of the "url" property are trimmed, then the raw path of uri is
		// appended. The scheme, host, port and query of uri are dropped. Without the property, uri
		// is used unchanged.
		return Strings.isNullOrEmpty(siteUrl) ? uri : siteUrl.replaceAll("/+$", "") + URI.create(uri).getRawPath();
	}

	private static JsonNode exchange(String method, String uri, String userToken, JsonNode body) throws ADKException
	{
		try
		{
			// Each call opens its own connection outside the shared client. This is what lets the
			// static readUserTokenFromWebSite work without a service instance.
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setRequestMethod(method);
			// Connecting may take 30 seconds and each read 60 seconds before an IOException is
			// thrown.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);
			if (userToken != null)
			{
				connection.setRequestProperty("x-user-token", userToken);
			}
			if (body != null)
			{
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				try (OutputStream out = connection.getOutputStream())
				{
					out.write(JSONUtil.mapper.writeValueAsBytes(body));
				}
			}
			int status = connection.getResponseCode();
			String text;
			// Status 400 and above reads the error stream, which can be null. A null stream is
			// treated as an empty body.
			try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream())
			{
				text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			// Any status outside 200..299, including redirects, throws with the body text in the
			// message.
			if (status < 200 || status > 299)
			{
				throw new LucyException(method + " " + uri + " failed : " + status + " " + text);
			}
			// An empty body gives an empty object, so callers' path(...) lookups return missing
			// nodes instead of failing.
			return text.isEmpty() ? JSONUtil.mapper.createObjectNode() : JSONUtil.mapper.readTree(text);
		}
		catch (IOException exception)
		{
			// Connection, stream and JSON parse failures all become an ADKException naming the
			// method and URI.
			throw new ADKException(method + " " + uri + " failed : " + ADKException.toBetterMessage(exception), exception);
		}
	}

	/* ----------------------------- helpers ----------------------------- */

	private LucyComponent getLucyComponent()
	{
		// Null when the runtime definition has no Lucy component. isHealthCheckEnabled,
		// isMobileMonitoringEnabled and getUserToken guard against that.
		return (LucyComponent) getRuntimeDefinition().getComponent(ComponentType.LUCY);
	}

	private void storeLucyComponent(LucyComponent lucyComponent) throws ADKException
	{
		// Only the persistent definition is changed and stored here. This method does not touch
		// the runtime definition that getLucyComponent reads.
		PersistentDefinition definition = getConfigurationStore().findDefinitionByPath(getDefinitionPath());
		definition.setComponent(lucyComponent);
		getConfigurationStore().updateDefinition(definition);
	}

	/**
	 * Writes the columns of the result that go to Lucy as a gzipped Atom feed, one entry per row,
	 * into the file, then renames it to the same name ending in .xzp, so that the upload never
	 * sees a half written file.
	 */
	private void writeToFileInAtomFormat(ProcedureResult result, File file, String healthCheckId) throws IOException, XMLStreamException
	{
		List<ProcedureColumn> definitions = new ArrayList<>();
		List<Column> columns = new ArrayList<>();
		int rows = 0;
		for (ProcedureColumn definition : result.getProcedureColumnDefinitions())
		{
			Column column = result.getProcedureOutputColumn(definition.getName());
			// Only columns flagged for Lucy and present in the output are written. The row count
			// is the longest such column, so columns of 3 and 2 rows give 3 entries, and the
			// shorter column is marked null in the third.
			if (definition.isSentToProjectLucy() && column != null)
			{
				definitions.add(definition);
				columns.add(column);
				rows = Math.max(rows, column.size());
			}
		}
		// The finish time of the result serves as the updated time of the feed and of every entry.
		String updated = TimeUtils.toISO8601UTCString(result.getFinishTime());
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(file)))
		{
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			writer.writeStartDocument("UTF-8", "1.0");
			writer.writeStartElement("feed");
			writer.writeDefaultNamespace(ATOM);
			writer.writeNamespace("m", METADATA);
			writer.writeNamespace("d", DATA);
			writeElement(writer, "title", healthCheckId);
			writeElement(writer, "id", healthCheckId);
			writeElement(writer, "updated", updated);
			for (int row = 0; row < rows; row++)
			{
				writer.writeStartElement("entry");
				writeElement(writer, "id", healthCheckId + "(" + row + ")");
				writeElement(writer, "updated", updated);
				writer.writeStartElement("content");
				writer.writeAttribute("type", "application/xml");
				writer.writeStartElement("m", "properties", METADATA);
				for (int i = 0; i < columns.size(); i++)
				{
					Column column = columns.get(i);
					writer.writeStartElement("d", definitions.get(i).getName(), DATA);
					String type = definitions.get(i).getDataType().getODATAType();
					// A column whose OData type is empty gets no type attribute.
					if (!type.isEmpty())
					{
						writer.writeAttribute("m", METADATA, "type", type);
					}
					if (row >= column.size() || column.isNull(row))
					{
						writer.writeAttribute("m", METADATA, "null", "true");
					}
					else
					{
						writer.writeCharacters(column.getStringValue(row));
					}
					writer.writeEndElement();
				}
				// These close, in order, the properties, content and entry elements of the row.
				writer.writeEndElement();
				writer.writeEndElement();
				writer.writeEndElement();
			}
			writer.writeEndDocument();
			// Closing the writer does not close the underlying stream. The try block then closes
			// the gzip stream, which finishes the compressed data before the rename below.
			writer.close();
		}
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// "HealthCheck-x-1-2.tmp" becomes "HealthCheck-x-1-2.xzp". If writing threw earlier, no
		// rename happens and the ".tmp" file stays, never matched by xzpFilenameFilter.
		File target = new File(file.getParentFile(), (dot < 0 ? name : name.substring(0, dot)) + ".xzp");
		// REPLACE_EXISTING overwrites a target of the same name instead of failing.
		Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		statFilesWritten.incrementAndGet();
	}

	private static void writeElement(XMLStreamWriter writer, String name, String text) throws XMLStreamException
	{
		writer.writeStartElement(name);
		writer.writeCharacters(text);
		writer.writeEndElement();
	}

	/* ----------------------------- HttpClientOwner ----------------------------- */

	@Override
	public boolean retryFinishedHttpInterchange(HttpInterchange pHttpInterchange)
	{
		// Returns false for every finished interchange.
		return false;
	}

	@Override
	public void uploadedFileDeleted(File pFile)
	{
		// Only logs, and only at debug level.
		if (log.isDebug())
			log.debug(this + " uploaded and deleted " + pFile);
	}

	@Override
	public void interchangesCleanedUp(String pMessage)
	{
		if (log.isDebug())
			log.debug(this + " " + pMessage);
	}

	@Override
	public Agent getAgent()
	{
		return agent;
	}

	public LucyServiceTestAccessor getLucyServiceTestAccessor()
	{
		// Each call returns a new accessor bound to this service.
		return new LucyServiceTestAccessor();
	}

	public class LucyServiceTestAccessor
	{
		public void testWriteToFileInAtomFormat(ProcedureResult result, File file, String healthCheckId) throws ADKException, IOException, XMLStreamException
		{
			// Gives tests direct access to the private file writer, including the rename to ".xzp"
			// and the counter update.
			writeToFileInAtomFormat(result, file, healthCheckId);
		}
	}
}
