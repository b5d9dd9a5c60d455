/*
 * Runs a TCP listener on one configured port through a non-blocking NIO selector, checks each new
 * connection for compatibility, authenticates it and keeps it in a map of clients keyed by unique
 * name. Incoming messages reach messageReceived, are checked for read-only privileges and valid
 * properties, and are queued on the thread service to the listeners registered for their type.
 * Replies, errors, broadcasts and periodic keep-alives go back through sendTo, and outgoing
 * listeners are notified as sends are queued. A UDP responder on the same port number answers
 * discovery probes, and a token cache lets a later connection log in again by answering a random
 * challenge. The constructor resolves host names and probes the port, acceptConnections starts the
 * reader and discovery threads, setLicenseService schedules keep-alives, and
 * stopAcceptingConnections followed by doStop shuts everything down.
 */
package com.raldaro.adk.comm;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.ADKRuntimeException;
import com.raldaro.adk.Launcher;
import com.raldaro.adk.comm.authentication.Authenticator;
import com.raldaro.adk.comm.authentication.NoAuthenticator;
import com.raldaro.adk.comm.authentication.SSPIAuthenticator;
import com.raldaro.adk.comm.authentication.SocketAuthenticationConnector;
import com.raldaro.adk.comm.clientCompatibility.AgentClientCompatibility;
import com.raldaro.adk.comm.clientCompatibility.AgentClientCompatibilityResult;
import com.raldaro.adk.comm.clientCompatibility.SocketAgentClientCompatibilityReceiver;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.constants.ErrorCodes;
import com.raldaro.adk.runtime.product.Product;
import com.raldaro.adk.runtime.service.Service;
import com.raldaro.adk.runtime.service.concurrency.IntervalSchedule;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.QueueFullException;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.util.MillisecondTimer;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.i18n.I18n;
import com.raldaro.adk.util.i18n.LocaleManager;
import com.raldaro.adk.util.log.AgentLogManager;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.security.Encryptor;
import com.raldaro.adk.util.security.Role;
import com.raldaro.adk.util.xml.XMLHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Level;
import org.jdom.Attribute;
import org.jdom.Element;

/**
 * <p>
 * Communications Service provides a facility to send Messages to any number of connected clients.  
 * </p>
 * <p>
 * Incoming messages are routed to the {@link MessageListener}s registered for their message type.
 * </p>
 */
public class CommunicationsServiceImpl extends Service
  implements CommunicationsService,
             SocketCommsUtils.SocketCommsUtilsRecorder
{
  /** "Current Connections" statistics name prefix. */
  private static final String STAT_CURRENT_CONNECTIONS_PREFIX        = "Current Connections";

  /** BOTHGROUP: Job queue naming suffix. */
  public final static String  EVENT_SUFFIX                           = "events";

  /** BOTH: The port on which an enterprise hosted Socket comms agent shall listen. */
  public final static int           ENTERPRISE_COMMS_PORT            = 3843;

  /** SOSS comms port. */
  public final static int           SOSS_COMMS_PORT                  = 7982;

  /** SSMS comms port. */
  public final static int           SSMS_COMMS_PORT                  = 60000;

  /** SOO comms port. */
  public final static int           SOO_COMMS_PORT                   = 7984;

  /** TSS comms port. */
  public final static int           TSS_COMMS_PORT                   = 7985;

  /** BOTHGROUP: Client message sender thread name prefix. */
  private static final String CLIENT_THREAD_NAME                     = "ClientMsgSender:";

  /** BOTHGROUP: Server message dispatcher thread name . */
  private static final String SERVER_THREAD_NAME                     = "ServerMsgDispatcher:";

  /** AGENT: Server discovery thread name . */
  private static final String DISCOVERY_THREAD_NAME                  = "DiscoveryCommsHandler:";

  /** BOTHGROUP: Minimum port value. */
  private static final int    MIN_PORT                               = 1024;

  /** BOTHGROUP: Maximum port value. */
  private static final int    MAX_PORT                               = 65536;

  /** AGENT: Whether SSPI has been initialized. Only needed if doing SSPI. */
  private static volatile boolean            sspiInitialized               = false;

  /** BOTH: Default socket block size to be used by the comms plugin. */
  public final static int     DEFAULT_SEND_BLOCK_SIZE                = 5120;

  /** AGENT: Default interval between keep-alive messages (in seconds). */
  private static final long   DEFAULT_KEEP_ALIVE_SECONDS             = 60L;

  /** BOTHGROUP: Logging object. */
  private static final Log log                                       = new Log(CommunicationsServiceImpl.class.getName());

  /** BOTHGROUP: Administrator audit logging object. */
  private static final Log adminAuditLog                             = new Log(
                                                                                                 "adminaudittrail");

  /** AGENT: Size of the block to send at a time over socket channel. */
  private int                 sendBlockSize                           = DEFAULT_SEND_BLOCK_SIZE;

  /** BOTHGROUP: Port to listen on/use for connections. */
  private int                 port;

  /** AGENT: Incoming message reader job . */
  private MessageReaderJob    messageReaderJob;

  /** AGENT: Client discovery job. */
  private DiscoveryJob        discoveryJob;

  /** AGENT: Server socket. For NIO thread polling. */
  private ServerSocketChannel serverSocketChannel;

  /** AGENT: Listener socket key. */
  private SelectionKey        serverKey;

  /** AGENT: Selector instance for thread polling over sockets. */
  private Selector            incomingSelector;

  /** AGENT: Enforce authentication. */
  private boolean             enforceAuthentication                   = false;

  /** BOTHGROUP: Map of stat names to values. */
  private final Map<String, AtomicLong>         stats                               = new HashMap<String, AtomicLong>();

  /** BOTHGROUP: the map containing connected clients: Client name -> Client. */
  private final ConcurrentHashMap<String, Client>             clientMap                           = new ConcurrentHashMap<String, Client>();

  /** AGENT ONLY:Cache of login tokens and details. */
  private final ConcurrentHashMap<LoginToken, LoginDetails>   loginDetailsMap                     = new ConcurrentHashMap<LoginToken, LoginDetails>();

  /** BOTHNOTSSAS: Simple agent host name. */
  private String              simpleHostName;

  /** BOTHGROUP: Fully-qualified agent host name. */
  private String              fullyQualifiedHostName;

  /** BOTHGROUP: Cached IP address. */
  private String              ipAddress;

  /** BOTHGROUP: Registered message listeners. */
  private Map<MessageType, List<MessageListener>>       messageListenersMap                 = new HashMap<MessageType, List<MessageListener>>();

  /** BOTHGROUP: Registered outgoing message listeners. */
  private Map<MessageType, List<MessageListener>>       outgoingMessageListenersMap         = new HashMap<MessageType, List<MessageListener>>();

  /** BOTHGROUP: Registered connection listeners. */
  private final List<ConnectionListener>                  connectionListeners                 = new ArrayList<ConnectionListener>();

  /** BOTHGROUP: Thread service instance. */
  private final ThreadService threadService;

  /** BOTHGROUP: Number of times this plugin has started. */
  private int                         numStarts                           = 0;

  /** BOTHGROUP: Number of times this plugin has stopped. */
  private int                         numStops                            = 0;

  /** AGENT: Checking compatibility. */
  private final AgentClientCompatibility agentClientCompatibility;

  /** AGENT: Remember if the agent has signalled to stop accepting connections. */
  private final AtomicBoolean preparingToStop                    = new AtomicBoolean(false);

  /** AGENT: Interval between keep-alive messages (in seconds). */
  private long                keepAliveSeconds;

  /** AGENT: License service. */
  private LicenseService licenseService;

  /** AGENT: Schedule service. */
  private final ScheduleService scheduleService;

  /** AGENT: Random number generator for login tokens and fast login challenges. */
  private final Random random = new SecureRandom(); 

  /** AGENT: user authentication type. */
  private String authType; 
    
  /**
   * Constructor.
   * 
   * @param cfgStore (@link ConfigurationStore}, cannot be null.
   * @param threadService (@link ThreadService}, cannot be null.
   * @throws ADKException
   */
  public CommunicationsServiceImpl(ConfigurationStore cfgStore, ThreadService threadService, ScheduleService scheduleService)
     throws ADKException
  {
    // The definition is built from the store's root definition and handed to the base class, so
    // every later getRuntimeDefinition call in this class can be cast to
    // CommunicationsServiceDefinition.
    super( cfgStore, new CommunicationsServiceDefinition(cfgStore.getRootDefinition()) );

    CommunicationsServiceDefinition defn = (CommunicationsServiceDefinition)getRuntimeDefinition();
    this.threadService = threadService;
    this.scheduleService    = scheduleService;

    if ( log.isDebug() )
    {
      log.debug( "initialize(" + getName() + ")" );
    }
    // The compatibility checker must exist before initializeProperties runs at the end of the
    // constructor, because that method pushes the configured authentication type into it.
    agentClientCompatibility = new AgentClientCompatibility( defn);
    try
    {
      // getLocalHost can throw UnknownHostException, which is turned into an ADKException below so
      // the service is never built without host names.
      final InetAddress address = InetAddress.getLocalHost();

      // First obtain the basic host name of the local host (no qualifications).
      simpleHostName = address.getHostName();
      // A bare "localhost" is swapped for the machine name from the environment, so clients and
      // discovery replies get a usable name.
      simpleHostName = tryToGetNonLocalHostHostName(simpleHostName);

      // Second obtain the IP address of the local host as we need this for initialisation.
      ipAddress = address.getHostAddress();
      
      // Third obtain the fully qualified hostname.
      String fqhnSource = "comms plug-in definition";
      
      // 1. Preferentially get the FQHN from the configuration properties (allows an override)
      fullyQualifiedHostName = null;
      // getComponent yields null when no properties component is configured; the host name then
      // falls through to the operating system lookup.
      final PropertiesComponent propertiesComponent = (PropertiesComponent)getRuntimeDefinition().getComponent(ComponentType.PROPERTIES);
      if (propertiesComponent != null)
      {
        // A non-empty qualifiedHostname property overrides the looked-up name; an empty value
        // counts as absent through the isNullOrEmpty check below.
        fullyQualifiedHostName = propertiesComponent.getPropertyValue("qualifiedHostname");
      }
      
      // 2. If no presence of configuration FQHN, then get the FQHN from the OS
      if (Strings.isNullOrEmpty(fullyQualifiedHostName))
      {
        fqhnSource = "Java network library";
        // getCanonicalHostName does a reverse lookup and can itself come back as "localhost", so
        // the result is passed through the same replacement as the simple name.
        fullyQualifiedHostName = address.getCanonicalHostName();
        fullyQualifiedHostName = tryToGetNonLocalHostHostName(fullyQualifiedHostName);
      }

      // 3. Log where the FQHN came from
      if (log.isDebug())
      {
        log.debug("fully qualified host name source from " + fqhnSource + ": " + fullyQualifiedHostName);
      }
    }
    catch ( final UnknownHostException exception )
    {
      throw new ADKException( "Failed to get local host IP address", exception );
    }

    // Reads port, block size, keep-alive interval and authentication settings, then test-binds the
    // port; if the port cannot be bound an ADKRuntimeException escapes and construction fails.
    initializeProperties();
  }

  /**
   * Returns its argument unchanged unless it equals "localhost" ignoring case; then the first
   * non-empty of COMPUTERNAME and HOSTNAME wins. For example "LocalHost" with COMPUTERNAME unset
   * and HOSTNAME set to host-a yields host-a. A null argument comes back as null.
   */
  private String tryToGetNonLocalHostHostName(String origianlHostName)
  {
    String hostName = origianlHostName;

    if (null != hostName && hostName.equalsIgnoreCase("localhost"))
    {
      try
      {
        // System.getenv can throw a SecurityException; any exception is logged at debug and the
        // original name is kept.
        String computerName = System.getenv("COMPUTERNAME"); // windows specific
        if (!Strings.isNullOrEmpty(computerName))
        {
          hostName = computerName;
        }
        else
        {
          computerName = System.getenv("HOSTNAME"); // linux specific
          if (!Strings.isNullOrEmpty(computerName))
          {
            hostName = computerName;
          }
        }
      }
      catch (Exception e)
      {
        // log exception if failed to get "COMPUTERNAME" or "HOSTNAME" but do not propagate the exception
        log.debug("Failed to getenv 'COMPUTERNAME' or 'HOSTNAME'.", e);        
      }
    }

    return hostName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void broadcastMessage( Message message)
  {
    if ( log.isDebug() )
    {
      log.debug( "AbstractSocketConnection.raiseEvent( message=" + message + " )" );
    }
    // Iterates a live view of the concurrent map, so clients joining or leaving during the
    // broadcast may or may not receive it; no copy is taken.
    for ( final Client client : clientMap.values())
    {
      try
      {
        // sendTo removes a client it finds disconnected before throwing, so a broadcast also
        // prunes stale entries.
        sendTo(client.getUniqueName(), message);
      }
      catch ( final ClientNotConnectedException ignore )
      {
        // expected in some situations.
      }
    }
    // After the per-client sends, the send callbacks fire once more under the shared events queue
    // name; this is the only call that passes true as the third argument, the per-client sends
    // pass false.
    message.notifySend(this.threadService, CommunicationsServiceImpl.EVENT_SUFFIX, true, false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setLicenseService(LicenseService licenseService) throws QueueFullException
  {
    // Must be called after construction so keepAliveSeconds has been read from the definition.
    this.licenseService = licenseService;
    // Schedules KeepAliveJob every keepAliveSeconds times SECOND_MS with a run count of
    // Long.MAX_VALUE, so it repeats for the service's lifetime; with the 60-second default that is
    // one round every 60 SECOND_MS units. Each call adds another schedule, and a full queue
    // surfaces as QueueFullException.
    this.scheduleService.schedule(new IntervalSchedule("KeepAlive", keepAliveSeconds * TimeUtils.SECOND_MS, Long.MAX_VALUE), new KeepAliveJob());
  }

  /**
   * Waits until the outgoing queues of all clients are empty.
   */
  public void waitForClientQueuesToEmpty()
  {
    for (final Client conn : clientMap.values())
    {
      // Waits on each client's queue one after another, so the total wait is the sum of the
      // per-client waits.
      conn.waitForQueueToEmpty();
    }
  }

  /**
   * Create and send a message containing information about an agent error.
   * 
   * @param client
   * @param request
   * @param error
   */
  @Override
  public void sendClientError(Client client, Message request, ProcessMessageException error)
  {
    final Message errorMessage = createExceptionMessage(error, request);
    // Goes through unconditionalSend, which skips the connected check; if the client refuses the
    // message, the send callbacks are told it failed.
    unconditionalSend(client, errorMessage);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void messageReceived( String sender, Message msg, Client client)
  {
    if ( log.isTrace() )
    {
      log.trace( "Received message from " + sender + " " + msg.getMessageType() + " )" );
    }
    try
    {
      // The type drives both the privilege check and the choice of listener list below.
      final MessageType msgType = msg.getMessageType();

      // The login details are looked at only when the message itself does not settle it.
      if ( msgType.isProhibitedForReadOnlyUser() && (Role.READ_ONLY.toString().equals(msg.getProperty("role")) ||
           client.getLoginDetails() != null && Role.READ_ONLY.equals(client.getLoginDetails().getRole())))
      {
        // A read-only request is audited and answered at once with an insufficient-privileges
        // response carrying the user name and error code; no listener ever sees it.
        auditMessage( "** Insufficient privileges to change configuration", msg );
        sendTo( sender, new Message( msg, MessageType.INSUFFICIENT_PRIVILEGES_RESPONSE,
            CollectionUtils.createMap( "ErrorInformation", client.getUserName() + 
                " has insufficient privileges for this operation",
                "ErrorCodeInternal", Integer.toString( ErrorCodes.ERROR_CODE_INSUFFICIENT_PRIVILEGES ) )) );
        return;
      }
      
      if ( log.isTrace() )
      {
        log.trace( getName() + ": Looking for listener for message type: " + msg.getMessageType() );
      }
      // find listeners for this message type.
      final List<MessageListener> listenersList = messageListenersMap.get( msg.getMessageType() );
      // A type with no list at all means nobody registered for it; the sender gets an error
      // response through handleProcessMessageException. An empty list left behind by
      // removeMessageListener is not null and passes this check.
      if ( listenersList == null )
      {
        if ( log.isDebug() )
        {
          log.debug( getName() + ": AbstractCommsPlugin could not find listeners for " + msg.getMessageType() );
        }
        final ProcessMessageException pme = new ProcessMessageException( getName() +
            ": No listeners registered for message of type " +
            msg.getMessageType(), msg.getMessageType().toString(), "Communications",
            ErrorCodes.ERROR_CODE_NO_LISTENERS_REGISTERED );
        handleProcessMessageException( pme, msg );
        return;
      }

      // Validate each property for this message type.
      final String propertyValidationError = msg.validateProperties();

      // validateProperties returns null when the message is valid, otherwise the error text, which
      // becomes an invalid-request error response and stops dispatch.
      if ( propertyValidationError != null )
      {
        final ProcessMessageException pme = new ProcessMessageException( propertyValidationError,
            msg.getMessageType().toString(), "Communications", ErrorCodes.ERROR_CODE_INVALID_REQUEST );
        handleProcessMessageException( pme, msg );
        return;
      }
      // create async job to notify those listeners
      final IncomingMessageListenerNotifier notifier = new IncomingMessageListenerNotifier( listenersList, msg );

      // submit job to thread pool for asynchronous processing.
      if ( log.isTrace() )
      {
        log.trace( "Queueing message for " + sender );
      }
      // The notifier is queued under the sender's name, so work is grouped per client queue. If
      // queueing throws, the catch below only logs it and the client receives no response.
      threadService.queue(notifier, sender);
    }
    catch ( final Exception ex )
    {
      log.error( "Failed to receive message", ex );
    }
  }
  
  private void auditMessage( String description, Message message)
  {
    // Audit text is built only when the audit log is at debug; passwords are masked by
    // toCompleteStringWithHiddenPassword.
    if (adminAuditLog.isDebug())
    {
      adminAuditLog.debug("User: " + message.getPrincipal().getOrigin() + 
                          "\r\nRole: " + message.getPrincipal().getRole() + 
                          "\r\n" + description + 
                          "\r\nMessage: " + message.toCompleteStringWithHiddenPassword());
    }
  }

  /**
   * @param reciever
   * @param msg
   */
  private void messageSent( String reciever, Message msg)
  {
    if ( log.isTrace() )
    {
      log.trace( "message was sent to " + reciever + " " + msg.getMessageType() + " )" );
    }
    try
    {
      if ( log.isTrace() )
      {
        log.trace( getName() + ": Looking for outgoing listener for message type: " + msg.getMessageType() );
      }
      // Outgoing listeners are optional; a type with no list costs only this lookup.
      final List<MessageListener> listenersList = outgoingMessageListenersMap.get( msg.getMessageType() );
      if ( listenersList == null )
      {
        return;
      }
      if ( log.isTrace() )
      {
        log.trace( "Queueing outgoing notifier for " + reciever );
      }
      // The outgoing notifier is queued under the receiver's name, so it runs on the same queue
      // key as that client's other work; a queueing failure is only logged.
      threadService.queue(new OutgoingMessageListenerNotifier( listenersList, msg ), reciever);
    }
    catch ( final Exception ex )
    {
      log.error( "Queueing outgoing notifier failed", ex );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void incStat( String statName, int value)
  {
    // The first call for a name creates its counter holding value; later calls add to it. For
    // example incStat("Disconnections", 1) twice leaves 2.
    AtomicLong val = stats.get( statName );
    if ( val == null )
    {
      val = new AtomicLong(value);
      stats.put( statName, val );
    }
    else
    {
      val.addAndGet(value);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void maxStat( String statName, int value)
  {
    // Keeps the largest value seen for the name: 5, then 3, then 8 leaves 5, 5 and finally 8.
    AtomicLong val = stats.get( statName );
    if ( val == null )
    {
      val = new AtomicLong(value);
      stats.put( statName, val );
    }
    else if ( val.get() < value )
    {
      val.set(value);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getStat( String statName)
  {
    final AtomicLong val = stats.get( statName );
    // A name never recorded reads as 0 rather than failing, which the averages in
    // getRuntimeStatistics rely on.
    return ( val != null ) ? val.get() : 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, ?> getRuntimeStatistics()
  {
    final Map<String, Object> statsMap = new HashMap<String, Object>();
    // Starts from the raw counters; the later puts add derived and per-connection entries
    // alongside them.
    statsMap.putAll( stats );
    statsMap.put( "Starts", numStarts );
    statsMap.put( "Stops", numStops );
    // The client map is copied first so the reported count and the numbered entries come from the
    // same snapshot.
    final List<Client> cl = new ArrayList<Client>(this.clientMap.values());
    statsMap.put( "Connections Current", cl.size() );
    int i = 0;
    for ( final Client client : cl )
    {
      // Each connection's keys look like "Current Connections:0" followed by the bullet character
      // U+2022 and the statistic name, such as the Name entry.
      final String prefix = STAT_CURRENT_CONNECTIONS_PREFIX + ":" + i;
      statsMap.put( prefix + "\u2022" + "Name", ( client != null ) ? client.getUniqueName() : "<null connection>" );
      if ( client != null )
      {
        for ( final Map.Entry<String, AtomicLong> entry : client.getRunTimeStatistics().entrySet() )
        {
          statsMap.put( prefix + "\u2022" + entry.getKey(), entry.getValue().toString() );
        }
        statsMap.put( prefix + "\u2022" + "Is remote", Boolean.toString(client.isRemoteConnection()) );
      }
      i++;
    }
    final long statBufferTotalSize = getStat( "Receive Buffer Combined Size" );
    final long statBufferResizeCount = getStat( "Receive Buffer Resizes" );
    final long statQueueTotalSize = getStat( "Outgoing Queue(s) Total Size" );
    final long statQueueProcessingRunCount = getStat( "Outgoing Queue(s) Processed" );
    // Average is total divided by count, with a count of 0 treated as 1 to avoid division by zero;
    // for example a combined size of 10240 over 4 resizes gives 2560, and any total with no
    // resizes is reported unchanged.
    statsMap.put( "Receive Buffer Average Size",
        (int)( statBufferTotalSize / ( statBufferResizeCount == 0 ? 1 : statBufferResizeCount ) ) );
    statsMap.put( "Outgoing Queue(s) Average Size",
        (int)( statQueueTotalSize / ( statQueueProcessingRunCount == 0 ? 1 : statQueueProcessingRunCount ) ) );
    statsMap.put( "Agent Address", getAgentAddress() + " (" + ipAddress + ")" );
    statsMap.put( "DS User", System.getProperty( "user.name" ) );
    // MessageType adds its own per-type statistics, such as the processing times recorded by the
    // notifiers, into the same map.
    MessageType.addRuntimeStatistics(statsMap);

    return statsMap;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void findOrCreateNamedQueue( String queueName, int queueLength, int maximumActiveThreads)
  {
    threadService.findOrCreateQueue(queueName, queueLength, maximumActiveThreads);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void destroyNamedQueue( String queueName)
  {
    threadService.deleteQueue(queueName);
  }

  /**
   * <p>
   * Get all the connections for the supplied user of a cloned list of the client map .
   * </p>
   * 
   * @param userName
   * @return Collection of client.
   * @throws NullPointerException on <code>null</code> userName.
   */
  private Collection<Client> getConnections( String userName)
  {
    // Null is rejected explicitly because equalsIgnoreCase is called on userName below.
    if ( userName == null )
    {
      throw new NullPointerException( "userName" );
    }
    // Works on a copy of the map's values, so iter.remove prunes only the returned list and never
    // the client map.
    final List<Client> cl = new ArrayList<Client>(clientMap.values());
    for (final Iterator<Client> iter = cl.iterator(); iter.hasNext();)
    {
      // Matching ignores case; a client whose user name is null never matches and is dropped from
      // the result.
      if ( !userName.equalsIgnoreCase( iter.next().getUserName() ) )
      {
        iter.remove();
      }
    }
    return cl;
  }

  /**
   * Adds the client to the client map.
   * 
   * @param client
   */
  private void addClient( Client client)
  {
    synchronized ( clientMap )
    {
      // putIfAbsent keeps the client already stored under the same unique name, so a duplicate
      // name leaves the newer object out of the map. The lock pairs this with doRemoveClient.
      clientMap.putIfAbsent( client.getUniqueName(), client );
    }
  }

  /**
   * Removes a client from the client map.
   * 
   * @param client - the client.
   */
  private boolean doRemoveClient( Client client)
  {
    synchronized ( clientMap )
    {
      // Returns true only when an entry was actually removed, which lets removeClient fire the
      // disconnect event at most once per name.
      return clientMap.remove( client.getUniqueName() )!=null;
    }
  }

  /**
   * Gets the client for the given client id.
   * 
   * @param clientName
   * @return the client.
   */
  private Client getClient( String clientName){ return clientMap.get( clientName ); }

  /**
   * Disconnect from all clients.
   */
  private void disconnectAllClients(boolean synchronousDisconnect, String errorMessage, ClientStatus status)
  {
    for ( final Client client : clientMap.values() )
    {
      // The synchronous path calls doDisconnect and the other path calls disconnect; doStop uses
      // the second first and then the first through closeServerSocketChannel.
      if (synchronousDisconnect)
      {
        client.doDisconnect(errorMessage, status, true);
      }
      else
      {
        client.disconnect(errorMessage, status, true);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void sendTo(String clientName,  Message message,  long waitTime)
  {
    if ( log.isDebug() )
    {
      log.debug( "sendTo( recipient=" + clientName + ", message=" +
                 Strings.shortenedString( message.toString(), 128 ) + " )" );
    }
    final Client client = getClient( clientName );
    // then marks the deadline; the loop polls until it passes or the client drops.
    final long now = System.currentTimeMillis();
    final long then = now + waitTime;
    if ( client != null )
    {
      // A high-water threshold of 768 queued messages that drops to 512 after the first full
      // check, so once a client is backed up the sender waits for it to drain further before
      // adding more.
      int startSize = 768;
      while( (System.currentTimeMillis() <= then) && client.isConnected())
      {
        // Trace with waitTime 1000: 800 queued, so the threshold falls to 512 and the thread
        // sleeps; 600 queued, still at or above 512, sleep again; 500 queued, so the message is
        // queued and the method returns.
        if(client.getOutgoingMessageCount() < startSize)
        {
          unconditionalSend(client, message);
          if ( log.isDebug())
          {
            log.debug( "Message successfully added to queue for " + clientName +
                       " after " + (System.currentTimeMillis()-now) + "ms." );
          }
          return;
        }
        if(startSize == 768)
        {
          startSize= 512;
        }
        try 
        {
          // Polls every 100 ms; an interrupt is swallowed and the loop carries on until the
          // deadline.
          Thread.sleep(100);
        }
        catch(InterruptedException ie)
        {
        }
      }
      // When the deadline passes while the client is still connected the message is queued anyway
      // with a warning. An unknown or disconnected client means the message is dropped without an
      // exception, unlike the two-argument sendTo.
      if(client.isConnected()){
        unconditionalSend(client, message);
        if ( log.isWarn() )
        {
          log.warn( "Message added to queue for " + clientName + " after wait time expired." );
        }
      }
    }
  }

  /**
   * @param client
   * @param message
   */
  private void unconditionalSend( Client client, Message message)
  {
    // addMessage reports whether the client took the message; only then do the success callbacks
    // and outgoing listeners run, otherwise the callbacks are told the send failed.
    if(client.addMessage( message )){
      /**
        * message is sent only when it is added successfully, i.e. the client is not null or disconnecting.
        */
       message.notifySend(this.threadService, client.getUniqueName(), false, false);
       messageSent( client.getUniqueName(), message );
    }
    else
    {
      message.notifySend(this.threadService, client.getUniqueName(), false, true);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void sendTo( String clientName, Message message) throws ClientNotConnectedException
  {
    if ( log.isDebug() )
    {
      log.debug( "sendTo( recipient=" + clientName + ", message=" +
          Strings.shortenedString( message.toString(), 128 ) + " )" );
    }
    final Client client = getClient( clientName );

    // Queues only when the client exists and reports itself connected.
    if(client != null && client.isConnected()){
      unconditionalSend(client, message);
       return;
    }
    
    if ( client != null )
    {
      // A stale entry goes through full removal: disconnection stat, disconnect event, login token
      // release and queue deletion, before the caller gets the exception.
      removeClient( client );
    }
    throw new ClientNotConnectedException( "Client no longer connected" );
 
  }

  /**
   * Initialize properties.
   */
  private void initializeProperties()
  {
    final CommunicationsServiceDefinition defn = (CommunicationsServiceDefinition)getRuntimeDefinition();
    // The definition receives MIN_PORT and MAX_PORT as bounds and -1 as the fallback for the port.
    port = defn.getPort( MIN_PORT, MAX_PORT, -1 );
    sendBlockSize = defn.getBlockSize( DEFAULT_SEND_BLOCK_SIZE );
    keepAliveSeconds = defn.getKeepAliveSeconds(DEFAULT_KEEP_ALIVE_SECONDS);
    
    // With no authentication type configured, enforceAuthentication keeps its current value, false
    // unless set earlier, and new connections fall back to SSPI in doHandleNewConnection.
    authType = defn.getAuthType();
    if (authType != null) 
    {
        // enforce only if asked !
        enforceAuthentication = defn.isAuthenticationEnforced(false);
        // The compatibility checker is told the authentication type so it can take it into account
        // during the handshake.
        agentClientCompatibility.setAuthenticationType( authType );
    }

    // verify that the properties are still valid
    if ( serverSocketChannel == null || serverSocketChannel.socket().getLocalPort() != port )
    try
    {
      // The test bind runs only when no channel is open or the port has changed, because binding
      // the port this service already holds would fail. The probe socket is closed at once; a
      // failure surfaces as ADKRuntimeException, also from applyConfiguration.
      final ServerSocket socket = new ServerSocket( port );
      try
      {
        socket.close();
      }
      catch ( final IOException ioe2 )
      {
        // nothing to do here
      }
    }
    catch ( final IOException ioe )
    {
      throw new ADKRuntimeException( "Failed to create socket on port: " + port, ioe );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getUniqueAgentID()
  {
    // The assert only fires with assertions enabled; the ID uses the simple host name, for example
    // hosta plus a colon and the port.
    assert port > 0 : "port number not set";
    return getAgentHostName( false ) + ":" + port;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getAgentAddress()
  {
    assert port > 0 : "port number not set";
    // The fully qualified form, which discovery replies and the statistics use as the address
    // clients should dial.
    return getAgentHostName( true ) + ":" + port;
  }

  /**
   * Sets up listener socket.
   * 
   * @throws ADKException
   * @throws IOException
   */
  private void openServerSocketChannel() throws ADKException, IOException
  {
    // The selector is opened before the channel so the channel can be registered with it straight
    // away.
    incomingSelector = Selector.open();
    serverSocketChannel = ServerSocketChannel.open();
    try
    {
      // A backlog of 200 pending connections; a bind failure is reported as the port already being
      // in use by another server.
      serverSocketChannel.socket().bind( new InetSocketAddress( port ), 200 );
    }
    catch ( final IOException ex )
    {
      throw new ADKException(Launcher.prefixMessageWithAgentName("port [" + port + "] is in use.  Is another " + 
        "Diagnostic Server" + " already running?"), ex );
    }
    // Non-blocking mode is required before a channel can be registered with a selector.
    serverSocketChannel.configureBlocking( false );
    // Only accept readiness is watched on the server key; client channels are registered with the
    // same selector by Client.
    serverKey = serverSocketChannel.register( incomingSelector, SelectionKey.OP_ACCEPT );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void doStop() throws ADKException
  {
    if ( log.isDebug() )
    {
      log.debug( getName() + ".doStop()" );
    }
    // Counts stops for the runtime statistics.
    numStops++;

    // Clients are first asked to disconnect asynchronously with a preparing-to-shut-down notice,
    // before the reader thread stops.
    disconnectAllClients(false, Launcher.prefixMessageWithAgentName("is preparing to shut down"), ClientStatus.AGENT_SHUTDOWN);
    if ( messageReaderJob != null )
    {
      messageReaderJob.cancel();
      // wakeup makes a blocked select return so the reader loop sees the cancellation instead of
      // waiting for network activity.
      incomingSelector.wakeup();
      messageReaderJob = null;
    }

    if ( discoveryJob != null )
    {
      // The discovery thread notices cancellation within its one-second receive timeout and closes
      // its UDP socket.
      discoveryJob.cancel();
      discoveryJob = null;
    }

    try
    {
      // close all connections, which in turn shall close the sockets.
      closeServerSocketChannel(true, Launcher.prefixMessageWithAgentName("is shutting down"), ClientStatus.AGENT_SHUTDOWN);
    }
    catch ( final IOException ioe )
    {
      throw new ADKException( "Error closing server socket", ioe );
    }
  }

  /**
   * Disconnect from all clients & close all sockets.
   * 
   * @throws IOException
   */
  private void closeServerSocketChannel(boolean synchronousDisconnect, String errorMessage, ClientStatus status) throws IOException
  {
    // Any clients still present are disconnected first, synchronously when the caller asks for it,
    // before the sockets go away.
    disconnectAllClients(synchronousDisconnect, errorMessage, status);

    if ( serverSocketChannel != null )
    {
      serverSocketChannel.close();
      // Fields are set to null so the reader loop's null checks stop it, and so
      // openServerSocketChannel can rebuild them.
      serverSocketChannel = null;
    }

    if ( incomingSelector != null )
    {
      incomingSelector.close();
    }
    incomingSelector = null;
    if ( serverKey != null )
    {
      // The key is cancelled after its selector is closed; keeping it as null afterwards stops a
      // second close from touching it.
      serverKey.cancel();
      serverKey = null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void acceptConnections() throws CommsException
  {
    if ( log.isDebug() )
    {
      log.debug( "Socket Communications Plugin started on port " + port );
    }

    try
    {
      // Must follow construction, since it binds the port read by initializeProperties; any
      // failure, including thread start, becomes a CommsException.
      openServerSocketChannel();

      // start the job that reads messages from connected clients.
      messageReaderJob = new MessageReaderJob();
      // The reader thread accepts connections and drives reads for every client through the shared
      // selector.
      threadService.runInNewThread(messageReaderJob).setName(CommunicationsServiceImpl.SERVER_THREAD_NAME);

      // start the job that does the connectionless discovery.
      discoveryJob = new DiscoveryJob();
      // Discovery runs on its own thread because it blocks on UDP receives.
      threadService.runInNewThread(discoveryJob).setName(CommunicationsServiceImpl.DISCOVERY_THREAD_NAME);
    }
    catch ( final Exception ex )
    {
      throw new CommsException( "Error opening server socket: " + ex.getMessage(), ex );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeClient( Client client)
  {
    if ( log.isDebug() )
    {
      log.debug( "Remote connection closed " + client.getUniqueName() );
    }
    // Counted on every call, including when the client was already gone from the map.
    incStat( "Disconnections", 1 );
    // The disconnect event fires only when this call actually removed the entry, so a second call
    // for the same client does not repeat it.
    if (doRemoveClient(client)){
      fireConnectionEvent( client.getUniqueName(), false );
    }
    final LoginDetails loginDetails = client.getLoginDetails();
    // Login details are shared by every connection that fast-logged in with the same token; the
    // cache entry is dropped only when the usage count reaches zero.
    if (loginDetails != null && loginDetails.decrementedUsageToZero()){
      loginDetailsMap.remove(loginDetails.getLoginToken());
    }
    // The client's work queue on the thread service is deleted along with the map entry.
    client.deleteQueue(threadService);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean runDisconnector(ClientDisconnector disconnector)
  {
    try
    {
      // Returns false rather than throwing when the disconnector thread cannot be started.
      threadService.runInNewThread( disconnector );
      return true;
    }
    catch(final ADKException ex)
    {
      log.warn("Failed to run the Disconnector", ex);
      return false;
    }
  }

  /**
   * Disconnects all clients associated with the supplied user.
   * 
   * @param user
   */
  private void disconnectClients(String user, String errorMessage, ClientStatus status)
  {
    if ( log.isDebug() )
    {
      log.debug( "disconnectClients(" + user + ", " + errorMessage + "," +
          Integer.toString( status.getStatusCode() ) + ")" );
    }

    // Covers every connection of that user name, ignoring case, including the one that triggered
    // the call.
    for ( final Client client : getConnections( user ) )
    {
      if ( log.isDebug() )
      {
        log.debug( "\tdisconnectClients(): disconnecting " + client.toString() );
      }
      client.disconnect(errorMessage, status, true);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void printHexDump( String label, byte[] bytes, int size)
  {
    // Hex dumps go to the service log at TRACE level only.
    AgentLogManager.printHexDump( log, Level.TRACE, label, bytes, size );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void logMessage( String message)
  {
    if ( log.isTrace() )
    {
      log.trace( message );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void applyConfiguration(Map<ComponentType, Component> components)
  {
    // Only a change to the properties component re-reads settings; other components are ignored
    // here.
    if ( components.containsKey( ComponentType.PROPERTIES ) )
    {
      // Re-reading may test-bind a new port and so can throw ADKRuntimeException to the caller.
      initializeProperties();
    }
  }

  /**
   * Async job to fire a client connection event.
   * 
   * @param clientName
   * @param connected
   */
  private void fireConnectionEvent( String clientName, boolean connected)
  {
    if ( log.isTrace() )
    {
      log.trace( getName() + ": fireConnectionEvent( client = " + clientName +
                 ", connected = " + connected + " )" );
    }

    // Listener callbacks run on the pool so a slow listener does not hold up the reader thread or
    // the caller; a submission failure is only logged.
    final ConnectionListenerNotifier executer = new ConnectionListenerNotifier( clientName, connected );
    try
    {
      threadService.runInThreadPool(executer);
    }
    catch ( final Exception ex )
    {
      log.error( "Failed to notify client connection/disconnection", ex );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void doStart() throws ADKException
  {
    if ( log.isDebug() )
    {
      log.debug( getName() + ".doStart()" );
    }
    // Only counts starts; listening begins in acceptConnections.
    numStarts++;
  }

  /**
   * Marks the service as preparing to stop, so new connections are refused, and broadcasts a shutdown status
   * to the connected clients.
   */
  @Override
  public void stopAcceptingConnections()
  {
    // The flag is set before the broadcast so a connection finishing its handshake meanwhile is
    // refused by the check in doHandleNewConnection.
    preparingToStop.set(true);
    if ( log.isDebug() )
    {
      log.debug( this + ".stopAcceptingConnections()" );
    }
    final Message terminator = new Message( MessageType.AGENT_STATUS_UPDATE );
    terminator.setProperty( "status", "shutdown" );
    // Every connected client receives a status update with status shutdown before doStop
    // disconnects them.
    broadcastMessage(terminator);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeConnectionListener( ConnectionListener listener)
  {
    if ( log.isTrace() )
    {
      log.trace( getName() + " : removeConnectionListener ( listener = " + listener + " )" );
    }
    // The same lock guards the copy taken by ConnectionListenerNotifier, so removal cannot disturb
    // a notification in progress.
    synchronized ( connectionListeners )
    {
      connectionListeners.remove( listener );
    }
  }

  /**
   * Sends an error message to the supplied client.
   * 
   * @param exception - the exception that occurred.
   * @param originalMessage
   */
  private void handleProcessMessageException( ProcessMessageException exception, Message originalMessage)
  {
    // The Sender property names the client key the response goes to.
    final String sender = originalMessage.getProperty( "Sender" );
    Message response = null;
    // The privileges case gets a dedicated response with the user's name, or "Unknown user" when
    // the sender is no longer in the map, and is not logged as an error.
    if ( exception.getInternalErrorCode() == ErrorCodes.ERROR_CODE_INSUFFICIENT_PRIVILEGES )
    {
      String user = "Unknown user";
      final Client client = getClient(sender);
      if (client != null)
      {
        user = client.getUserName();
      }
      
      response = new Message( originalMessage, MessageType.INSUFFICIENT_PRIVILEGES_RESPONSE, 
          CollectionUtils.createMap( "ErrorInformation", user + " has insufficient privileges for this operation",
                                     "ErrorCodeInternal", Integer.toString( ErrorCodes.ERROR_CODE_INSUFFICIENT_PRIVILEGES ) ) );
    }
    else
    {
      // Other errors become an ERROR_RESPONSE and are logged with the underlying cause when there
      // is one.
      response = createExceptionMessage(exception, originalMessage);
      log.error( getName() + ": Error processing message from " + sender + ":\nMessage was: " + originalMessage,
          exception.getCause() != null ? exception.getCause() : exception );
    }

    try
    {
      // A client that has gone is ignored because nobody is left to inform; sendTo has already
      // removed it.
      sendTo( sender, response );
    }
    catch ( final ClientNotConnectedException ignore )
    {
    }
    catch ( final Exception e )
    {
      log.error( getName() + ": Failed to send an error response to " + sender, e );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getAgentHostName( boolean fullyQualified)
  {
    // Both names are fixed in the constructor; the simple one may have been replaced from the
    // environment.
    return fullyQualified ? fullyQualifiedHostName : simpleHostName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addMessageListener( MessageListener listener, MessageType messageType)
  {
    if ( log.isTrace() )
    {
      log.trace( getName() + ": addMessageListener(messageType=" + messageType + ", listener=" + listener + ")" );
    }

    // The per-type list is created on first registration and the same list object is handed to
    // notifiers and getMessageListeners.
    List<MessageListener> messageListenersList = messageListenersMap.get( messageType );
    if ( messageListenersList == null )
    {
      messageListenersList = new ArrayList<MessageListener>();
      messageListenersMap.put( messageType, messageListenersList );
    }

    // contains uses equals, so registering the same listener twice for a type has no further
    // effect.
    if ( !messageListenersList.contains( listener ) )
    {
      messageListenersList.add( listener );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addMessageListener( MessageListener listener)
  {
    if ( log.isTrace() )
    {
      log.trace( getName() + ": addMessageListener(listener=" + listener + ")" );
    }

    // TODO optimise this to add to all message types.
    for ( final MessageType messageType : MessageType.values() )
    {
      // Registers the listener separately under every MessageType value.
      addMessageListener( listener, messageType );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<MessageListener> getMessageListeners(MessageType messageType)
  {
    // Returns the internal list, or null when nothing was ever registered for the type.
    return this.messageListenersMap.get(messageType);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addOutgoingMessageListener( MessageListener listener, MessageType messageType)
  {
    if ( log.isTrace() )
    {
      log.trace( getName() + ": addOutgoingMessageListener(messageType=" + messageType + ", listener=" + listener +
                 ")" );
    }

    List<MessageListener> messageListenersList = outgoingMessageListenersMap.get( messageType );
    if ( messageListenersList == null )
    {
      messageListenersList = new ArrayList<MessageListener>();
      outgoingMessageListenersMap.put( messageType, messageListenersList );
    }

    if ( !messageListenersList.contains( listener ) )
    {
      messageListenersList.add( listener );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addOutgoingMessageListener( MessageListener listener)
  {
    if ( log.isTrace() )
    {
      log.trace( getName() + ": addOutgoingMessageListener(listener=" + listener + ")" );
    }

    // TODO optimise this to add to all message types.
    for ( final MessageType messageType : MessageType.values() )
    {
      addOutgoingMessageListener( listener, messageType );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeMessageListener( MessageListener listener)
  {
    if ( log.isTrace() )
    {
      log.trace( getName() + " : removeMessageListener ( listener = " + listener + " )" );
    }
    // Lists left empty stay in the map, so a type whose listeners were all removed still passes
    // the null check in messageReceived and ends with the "No service handled this message" error.
    synchronized ( messageListenersMap )
    {
      for ( final Map.Entry<MessageType, List<MessageListener>> entry : messageListenersMap.entrySet() )
      {
        final List<MessageListener> list = entry.getValue();
        if ( list != null && list.contains( listener ) )
        {
          list.remove( listener );
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeOutgoingMessageListener( MessageListener listener)
  {
    if ( log.isTrace() )
    {
      log.trace( getName() + " : removeOutgoingMessageListener ( listener = " + listener + " )" );
    }
    synchronized ( outgoingMessageListenersMap )
    {
      for ( final Map.Entry<MessageType, List<MessageListener>> entry : outgoingMessageListenersMap.entrySet() )
      {
        final List<MessageListener> list = entry.getValue();
        if ( list != null && list.contains( listener ) )
        {
          list.remove( listener );
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addConnectionListener( ConnectionListener listener)
  {
    if ( log.isTrace() )
    {
      log.trace( getName() + " : addConnectionListener ( listener = " + listener + " )" );
    }
    // The contains check under the lock makes duplicate registration a no-op.
    synchronized ( connectionListeners )
    {
      if ( !connectionListeners.contains( listener ) )
      {
        connectionListeners.add( listener );
      }
    }
  }

  /**
   * Creates an error response message describing the exception.
   * 
   * @param exception
   * @param originalMessage
   * @return The message.
   */
  public static Message createExceptionMessage(Exception exception, Message originalMessage)
  {
    // Static so it can build an error reply without a service instance; the request may be null.
    final Message response = new Message( MessageType.ERROR_RESPONSE );

    String locale;
    if ( originalMessage != null )
    {
      // The reply uses the request's Locale property, and the JVM default locale when there is no
      // request.
      locale = originalMessage.getProperty( "Locale" );
    }
    else
    {
      locale = Locale.getDefault().toString();
    }
    response.setProperty( "Locale", locale );

    if ( originalMessage != null )
    {
      // SequenceNumber, and subject when present, are copied so the client can match the error to
      // its request.
      response.setProperty( "SequenceNumber", originalMessage.getProperty( "SequenceNumber" ) );
      if ( originalMessage.getProperty( "subject" ) != null )
      {
        response.setProperty( "subject", originalMessage.getProperty( "subject" ) );
      }
    }

    // The raw exception message is kept as ErrorMessageKey alongside the localized text below.
    response.setProperty( "ErrorMessageKey", exception.getMessage() );
    if ( exception instanceof ProcessMessageException )
    {
      final ProcessMessageException pme = (ProcessMessageException)exception;
      // A parameterized message is localized with its parameters; otherwise the plain exception
      // message is looked up as the key.
      final String[] parameterizedMessage = pme.getParameterizedMessage();
      if ( parameterizedMessage != null )
      {
        response.setProperty( "ErrorInformation", I18n.toLocalizedString( LocaleManager.getLocale(locale), parameterizedMessage ));
      }
      else
      {
       response.setProperty( "ErrorInformation", I18n.toLocalizedString( LocaleManager.getLocale(locale),exception.getMessage()) );
      }
      response.setProperty( "ErrorDetails", pme.getAdditionalInformationText() );
      response.setProperty( "ErrorCodeInternal", Integer.toString( pme.getInternalErrorCode() ) );
      response.setProperty( "ErrorCategory", pme.getErrorCategory() );
    }
    else
    {
      response.setProperty( "ErrorInformation", I18n.toLocalizedString( LocaleManager.getLocale(locale),exception.getMessage()));
    }

    // The stack trace and exception name describe the cause when there is one, otherwise the
    // exception itself; getClass().toString() gives the form "class" followed by the full class
    // name.
    Throwable stackTraceException = exception.getCause();
    if ( stackTraceException == null )
    {
      stackTraceException = exception;
    }
    
    response.setProperty( "ErrorExceptionName", stackTraceException.getClass().toString() );
    final StringWriter stackWriter = new StringWriter();
    stackTraceException.printStackTrace( new PrintWriter( stackWriter ) );
    response.setProperty( "ErrorStackTrace", stackWriter.toString() );

    return response;
  }

  /**
   * Async job to notify Discovery to connecting clients.
   */
  private class DiscoveryJob extends Job
  {

    public DiscoveryJob()
    {
      // The name labels the job; the thread name is set separately in acceptConnections.
      super( "Socket Comms Discovery Thread" );
    }

    @Override
    public void runJob()
    {
      DatagramSocket socket = null;
      try
      {
        // The UDP socket binds the same port number the TCP listener uses.
        socket = new DatagramSocket( port );
        // A one-second receive timeout lets the loop check isCancelled at least once a second.
        socket.setSoTimeout( 1000 );

        // The receive buffer holds sendBlockSize bytes; DatagramSocket truncates longer datagrams
        // to the buffer.
        final byte[] data = new byte[sendBlockSize];
        final DatagramPacket packetIn = new DatagramPacket( data, data.length );
        final String agentName = "Spotlight Diagnostic Server";

        while( !isCancelled() )
        {
          try
          {
            socket.receive( packetIn );
          }
          catch(final SocketTimeoutException ste)
          {
            // nothing to do.
            continue;
          }

          // Decoded with the platform default charset, then split on colons into tokens.
          final String message = new String( packetIn.getData(), packetIn.getOffset(), packetIn.getLength() );
          final String[] tokens = message.split( ":" );
          // Datagrams whose first token is not the expected prefix are skipped without a reply.
          if ( !tokens[0].equalsIgnoreCase( "quest" ) )
          {
            continue;
          }
          String clientAddress = packetIn.getAddress().getHostName() + ":" + packetIn.getPort();
          if ( tokens.length > 1 && tokens[1].equalsIgnoreCase( "discover" ) )
          {
            if ( log.isDebug() )
            {
              log.debug( "received UDP discovery query from " + clientAddress + ": [" + message + "]" );
            }
            int replyPort = packetIn.getPort();
            // An optional third token names the reply port; a non-numeric or negative value keeps
            // the sender's source port. For example a probe from port 40000 whose third token is
            // 5000 is answered on port 5000.
            if ( tokens.length == 3 )
            {
              final int i = NumberUtils.parseInt( tokens[2], -1 );
              if ( i >= 0 )
              {
                replyPort = i;
                clientAddress = packetIn.getAddress().getHostName() + ":" + replyPort;
              }
            }
            // The reply carries the fully qualified agent address, itself containing a colon
            // before the port, followed by the agent name.
            final String reply = "quest:discovered:" + getAgentAddress() + ":" + agentName;
            final DatagramPacket packetOut = new DatagramPacket( reply.getBytes(), reply.length(),
                packetIn.getAddress(), replyPort );
            // The loop body runs exactly once: one reply is sent, then the thread sleeps 200 ms
            // before reading the next probe.
            for ( int n = 1; n <= 1; n++ )
            {
              socket.send( packetOut );
              if ( log.isDebug() )
              {
                log.debug( "sent UDP discovery reply to " + clientAddress + ": [" + reply + "]" );
              }
              Thread.sleep( n * 200 );
            }
          }
          else
          {
            if ( log.isDebug() )
            {
              log.debug( "received unknown UDP message from " + clientAddress + ": [" + message + "]" );
            }
          }
        }
      }
      catch ( final Exception ex )
      {
        // Any failure, such as the port being taken, ends discovery until acceptConnections starts
        // a new job.
        log.error( "Couldn't run discovery thread", ex );
      }
      finally
      {
        if ( socket != null )
        {
          // Closing in finally frees the UDP port whether the loop ended by cancellation or by
          // error.
          socket.close();
        }
        socket = null;
      }
    }
  }

  /**
   * Async job to notify connection listeners of client connect/disconnect.
   */
  private class ConnectionListenerNotifier extends Job
  {
    protected String clientName;

    protected boolean connectionEvent;

    public ConnectionListenerNotifier(String client,  boolean connected)
    {
      super("ConnectionListenerNotifier for " + client);
      clientName = client;
      connectionEvent = connected;
    }

    @Override
    public void runJob()
    {
      Collection<ConnectionListener> connListenersCopy = null;
      synchronized ( connectionListeners )
      {
        // Listeners are copied under the lock so they can add or remove listeners during their
        // callbacks without disturbing this loop.
        connListenersCopy = new ArrayList<ConnectionListener>(connectionListeners);
      }
      for ( final ConnectionListener listener : connListenersCopy )
      {
        try
        {
          if ( connectionEvent )
          {
            listener.clientConnected( clientName );
          }
          else
          {
            listener.clientDisconnected( clientName );
          }
        }
        catch ( final Exception ex )
        {
          log.error( getName() + ": Error sending connection event for client " + clientName + ", listener = " +
                     listener, ex );
        }
      }
    }
  }

  /**
   * Async job to notify MessageListeners of message reception.
   */
  private class IncomingMessageListenerNotifier extends Job
  {
    protected List<MessageListener> listeners;
    protected Message message;

    public IncomingMessageListenerNotifier(List<MessageListener> messageListeners, Message msg)
    {
      super("MessageListenerNotifier");
      listeners = messageListeners;
      message = msg;
    }

    @Override
    public void runJob()
    {
      // Records whether the sender was answered, either by a reply, an error response or a
      // vanished client; if no listener answers, an error response is sent at the end.
      boolean sentResponse = false;

      if ( log.isTrace() )
      {
        log.trace(getName() + ": MessageListenerNotifier.run entered ");
      }
      long timeRunJob = System.nanoTime();
      try
      {
        for ( final MessageListener listener : listeners )
        {
          if ( log.isTrace() )
          {
            log.trace(getName() + ": MessageListenerNotifier.run " + message + "against " + listener);
          }
          long timeProcessMessage = System.nanoTime();
          try
          {
            // A null result means this listener has no reply of its own; the loop moves on to the
            // next listener.
            final Message resultMessage = listener.processMessage( message );
            
            timeProcessMessage = System.nanoTime() - timeProcessMessage;
            if ( log.isTrace() )
            {
              log.trace(getName() + ": MessageListenerNotifier.run " + message + "against " + listener + 
                  " took " + toMillis(timeProcessMessage));
            }
            assert message.getMessageType() != null : "Message type must be specified: " + message.toCompleteString();
            // The processing time in milliseconds feeds the per-type statistics.
            message.getMessageType().addProcessingTime(toMillis(timeProcessMessage));
            
            // The request is validated again after the listener ran; a failure is thrown to the
            // catch below and answered as an internal error.
            final String propertyValidationError = message.validateProperties();
            if ( propertyValidationError != null )
            {
              throw new ProcessMessageException( propertyValidationError,
                  message.getMessageType().toString(), "Communications", ErrorCodes.ERROR_CODE_INTERNAL );
            }
            if ( resultMessage != null )
            {
              // The reply carries the request's SequenceNumber so the client can pair them.
              resultMessage.setProperty( "SequenceNumber", message.getProperty( "SequenceNumber" ) );
              try
              {
                long timeSendTo = System.nanoTime();
                sendTo( message.getProperty( "Sender" ), resultMessage );
                timeSendTo = System.nanoTime() - timeSendTo;
                sentResponse = true;
                if ( log.isTrace() )
                {
                  log.trace(getName() + ": MessageListenerNotifier.run " + message + " send to " + 
                      listener +  " took " + toMillis(timeSendTo));
                }
              }
              catch ( final ClientNotConnectedException ignore )
              {
                // A client that disconnected still counts as answered, which suppresses the final
                // "no service" error.
                sentResponse = true;
              }
              catch ( final Exception e )
              {
                // Other send failures are only logged and leave sentResponse unchanged, so the
                // final "no service" error may still be attempted.
                log.error( getName() + ": Error sending message to " + message.getProperty( "Sender" ), e );
              }
            }
          }
          catch ( final ProcessMessageException e )
          {
            assert message.getMessageType() != null : "Message type must be specified: " + message.toCompleteString();
            message.getMessageType().addException(toMillis(System.nanoTime() - timeProcessMessage));
            // The listener's own ProcessMessageException becomes the error response; the remaining
            // listeners still run.
            handleProcessMessageException( e, message );
            sentResponse = true;
          }
          catch ( final Exception e )
          {
            assert message.getMessageType() != null : "Message type must be specified: " + message.toCompleteString();
            message.getMessageType().addException(toMillis(System.nanoTime() - timeProcessMessage));
            // Any other exception from a listener is wrapped as an unhandled communications error
            // and answered, and the loop continues.
            final ProcessMessageException pme = new ProcessMessageException( "Unhandled Error", e,
                "Communications", ErrorCodes.ERROR_CODE_COMMUNICATIONS );
            handleProcessMessageException( pme, message );
            sentResponse = true;
          }
        }
        if ( !sentResponse )
        {
          final ProcessMessageException pme = new ProcessMessageException( getName() +
              ": No service handled this message", "", "Communications", ErrorCodes.ERROR_CODE_NO_LISTENERS_REGISTERED );
          handleProcessMessageException( pme, message );
        }
      }
      catch ( final VirtualMachineError virtualMachineError )
      {
        String additionalInfo = "is running out of available memory and cannot reliably process messages. It is recommended that you restart the Diagnostic Server as soon as possible.";
        final ProcessMessageException pme = new ProcessMessageException(getName() +
                                                                        ": " + "Diagnostic Server" +
                                                                        " is running out of available memory.",
                                                                        Launcher.prefixMessageWithAgentName( additionalInfo ),
            "Internal", 101 );
        // An attempt is made to tell the client that memory is running out before the
        // VirtualMachineError is rethrown to the thread.
        handleProcessMessageException( pme, message );
        throw virtualMachineError;

      }
      catch ( final Throwable e )
      {
        // Any other throwable escaping the loop is logged and answered with a generic processing
        // error.
        log.error( getName() + ": Error occurred processing a message", e );
        final ProcessMessageException pme = new ProcessMessageException( getName() +
            ": An error occurred while processing a message", e.getMessage(), "Communications",
            ErrorCodes.ERROR_CODE_COMMUNICATIONS );
        handleProcessMessageException( pme, message );
      }
      // References are cleared once the job has finished so the listener list and message can be
      // collected.
      listeners = null;
      message = null;
      timeRunJob = System.nanoTime() - timeRunJob;
      if ( log.isTrace() )
      {
        log.trace(getName() + ": MessageListenerNotifier.run exited : took " + toMillis(timeRunJob));
      }
    }
  }
  
  private static long toMillis(long nanos)
  {
    // Integer division truncates, so any duration shorter than one MILLISECOND_NS counts as 0.
    return nanos/TimeUtils.MILLISECOND_NS;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void disconnectRemoteClients(String reason)
  {
    for ( final Client client : clientMap.values() )
    {
      if (client.isRemoteConnection())
      {
        // Only remote connections are dropped, with REMOTE_NOT_ALLOWED as the status.
        client.disconnect(reason, ClientStatus.REMOTE_NOT_ALLOWED, true);
      }
    }
  }

  /**
   * Async job to notify MessageListeners of message sending.
   */
  private class OutgoingMessageListenerNotifier extends Job
  {
    private final List<MessageListener> listeners;
    private final Message message;

    public OutgoingMessageListenerNotifier(final List<MessageListener> messageListeners, final Message msg)
    {
      super("OutgoingMessageListenerNotifier");
      listeners = messageListeners;
      message = msg;
    }

    @Override
    public void runJob()
    {
      if ( log.isTrace() )
      {
        log.trace(getName() + ": OutgoingMessageListenerNotifier entered ");
      }
      long timeRunJob = System.nanoTime();
      try
      {
        // Listener results are ignored; a single try wraps the whole loop, so the first exception
        // skips the remaining listeners.
        for ( final MessageListener listener : listeners )
        {
          if ( log.isTrace() )
          {
            log.trace(getName() + ": OutgoingMessageListenerNotifier " + message + " against " + listener);
          }
          long timeProcessMessage = System.nanoTime();
          listener.processMessage( message );
          timeProcessMessage = System.nanoTime() - timeProcessMessage;
          if ( log.isTrace() )
          {
            log.trace(getName() + ": OutgoingMessageListenerNotifier " + message + "against " + listener + 
                " took " + toMillis(timeProcessMessage));
          }
        }
      }
      catch ( final VirtualMachineError virtualMachineError )
      {
        String additionalInfo = "is running out of available memory and cannot reliably process messages. It is recommended that you restart the Diagnostic Server as soon as possible.";
        final ProcessMessageException pme = new ProcessMessageException( getName() + ": " + "Diagnostic Server" +
                               " is running out of available memory.",
                               Launcher.prefixMessageWithAgentName( additionalInfo ), "Internal",
                               101 );
        // Errors are reported through handleProcessMessageException, which addresses the response
        // to the message's own Sender property.
        handleProcessMessageException( pme, message );
        throw virtualMachineError;

      }
      catch ( final Throwable e )
      {
        log.error( getName() + ": Error occurred processing a message", e );
        final ProcessMessageException pme = new ProcessMessageException( getName() +
            ": An error occurred while processing a message", e.getMessage(), "Communications",
            ErrorCodes.ERROR_CODE_COMMUNICATIONS );
        handleProcessMessageException( pme, message );
      }
      timeRunJob = System.nanoTime() - timeRunJob;
      if ( log.isTrace() )
      {
        log.trace(getName() + ": OutgoingMessageListenerNotifier exited : took " + toMillis(timeRunJob));
      }
    }
  }

  /**
   * Processes incoming messages from connected clients & routes them to the message handler.
   */
  private class MessageReaderJob extends Job
  {
    /**
     * These two strings wrap a rejection text as an ErrorInformation property element sent to
     * clients refused after authentication.
     */
    private String ADK_START_ERR_MSG = "<adk:PROPERTY name=\"ErrorInformation\">"; 
    private String ADK_END_ERR_MSG = "</adk:PROPERTY>";

    public MessageReaderJob()
    {
      super("Socket Message Reader");
    }

    @Override
    public void runJob()
    {
      while ( !isCancelled() )
      {
        try
        {
          // closeServerSocketChannel sets the selector to null, which ends this loop.
          if ( incomingSelector == null || isCancelled() )
          {
            return;
          }

          try
          {
            // select blocks until a key is ready or wakeup is called; a return of 0, as after a
            // wakeup, leads to a 5 ms pause so the loop does not spin.
            if ( incomingSelector.select() <= 0 )
            {
              if ( isCancelled() )
              {
                return;
              }
              try
              {
                Thread.sleep( 5 ); // sleep for 5 ms
              }
              catch ( final Exception ex )
              {
              }
            }
          }
          catch ( final java.io.IOException ie )
          {
            if ( isCancelled() )
            {
              return;
            }
            // A selector IOException while not cancelled triggers a full restart: every client is
            // disconnected synchronously and the listening channel is closed and reopened.
            log.error( "Unexpected Network Error: Attempting to close and then reopen the listener port " + port );
            try
            {
              closeServerSocketChannel(true, null, ClientStatus.UNSPECIFIED);
            }
            catch ( final Exception e )
            {
              log.error( "Failed to close the server socket ", e );
            }
            // any exception above, insure server socket is reopened
            try
            {
              openServerSocketChannel();
            }
            catch ( final Exception ex )
            {
              // A failure to reopen becomes a CommsException, logged by the outer catch for this
              // iteration.
              throw new CommsException( "Error opening server socket: " + ex.getMessage(), ex );
            }
          }

          if ( incomingSelector == null || isCancelled() )
          {
            return;
          }

          final Iterator<SelectionKey> it = incomingSelector.selectedKeys().iterator();
          while ( it.hasNext() )
          {
            final SelectionKey selKey = it.next();
            // Each key is removed from the selected set before handling so it is not processed
            // again after the next select.
            it.remove(); // remove key as it is handled below.
            try
            {
              // An invalid key means the connection ended; its attached Client is disconnected
              // without sending a notice.
              if ( !selKey.isValid() )
              {
                // client connection has been terminated.
                final Client client = (Client)selKey.attachment();
                if ( client != null )
                {
                  if ( log.isDebug() )
                  {
                    log.debug( "A client has disconnected " + client.getUniqueName() );
                  }
                  client.disconnectSilently();
                }
              }
              else if ( selKey.isAcceptable() )
              {
                // accept new connection from remote client.
                final SocketChannel channel = ( (ServerSocketChannel)selKey.channel() ).accept();
                if ( channel == null )
                {
                  continue;
                }
                // The whole handshake runs on this reader thread, so other clients' reads wait
                // until it finishes or fails.
                handleNewConnection( channel );
              }
              else
              {
                if ( selKey.isReadable() )
                {
                  final Client client = (Client)selKey.attachment();
                  if ( client != null )
                  {
                    if ( log.isDebug() )
                    {
                      log.debug( "Received message from " + client.getUniqueName() );
                    }
                    // The attached Client reads and handles its own pending data.
                    client.readMessages();
                  }
                  else
                  {
                    if ( log.isDebug() )
                    {
                      log.debug( "Client connection is null" );
                    }
                  }
                }
              }
            }
            catch ( final CancelledKeyException cke )
            {
              log.warn( "Received key has been cancelled", cke );
            }
          }
        }
        catch ( final Throwable ex )
        {
          // Catching Throwable per iteration keeps the reader thread alive after a single failure.
          log.error( "Error receiving client connections", ex );
        }
      }
      if ( !isCancelled() )
      {
        log.error( "Socket Comms Message Reader Thread died!" );
      }
    }

    /**
     * <p>
     * Handles the new connection.</br> If the client successfully authenticates, then it will be able to
     * send messages to the channel.
     * </p>
     * 
     * @param channel The client socket channel
     */
    private void handleNewConnection( SocketChannel channel)
    {
      try {
        doHandleNewConnection( channel );
      } catch (final Exception exception) {
        // Any handshake failure is logged here and the reader loop carries on with other keys.
        log.error( "Error receiving client connections", exception );
      }
    }

    private void doHandleNewConnection( SocketChannel channel) throws IOException, ADKException
    {
      // Stays null unless authentication fails or grants no privileges; checked after the client
      // is created.
      String authenticationError = null;
      final String hostName = channel.socket().getInetAddress().getHostName();
      boolean usingSSPI = true;
      // These defaults remain when authentication is skipped for a fast login, which then sets
      // user and role from the cached login.
      String userName = "unknown";
      Role userRole = Role.NONE;

      final SocketAgentClientCompatibilityReceiver checker = new SocketAgentClientCompatibilityReceiver(agentClientCompatibility, channel);
      // Reads the client's compatibility data first; the result decides between closing at once,
      // fast login, closing after authentication, or a normal connection.
      final AgentClientCompatibilityResult result  = checker.receiveCompatibilityData();

      if ( result.shouldDisconnectClientImmediately())
      {
        /**
         * Don't send a message back to the ADK client; wait for the configured time and close the socket.
         */
         try
         {
           // The client is kept waiting for the configured time and then closed with no reply at
           // all.
           Thread.sleep(agentClientCompatibility.getWaitDisconnectTime());
         }
         catch (final InterruptedException ignore)
         {
         }

         channel.close();
         return;
      }
      if (!result.isFastLogin())
      {
        /**
         * Agent compatibility checking is passed. Now authenticate the user.
         */
        try
        {
          Authenticator authenticator;
          // "none" in any case selects NoAuthenticator; a missing type or "SSPI" selects
          // SSPIAuthenticator; anything else throws an ADKRuntimeException, which the
          // CommsException catch below does not handle.
          if (authType != null && authType.equalsIgnoreCase("none")){
              authenticator = new NoAuthenticator();
          }
          else if (authType == null || authType.equalsIgnoreCase("SSPI")){
              // The SSPI layer is initialized once per process; the class lock and volatile flag
              // stop two connections from initializing it together.
              synchronized (SSPIAuthenticator.class)
              {
                  if (!sspiInitialized)
                  {
                      SSPIAuthenticator.initialiseSSPIAuthenticator(true);
                      sspiInitialized = true;
                  }
              }
              authenticator = new SSPIAuthenticator();
          }
          else {
             throw new ADKRuntimeException("Unknown type of authentication: [" + authType+"]");
          }
          final MillisecondTimer timer = new MillisecondTimer("authentication");
          timer.start();

          // Runs the agent side of the authentication exchange over the client's channel before
          // any message traffic.
          authenticator.doAgentSideAuthentication(new SocketAuthenticationConnector(channel));

          // A successful authentication with no role still counts as an authentication error.
          if (authenticator.getRole().equals(Role.NONE))
          {
            authenticationError = "connection refused: user [" + authenticator
                .getUserName() + "] tried to connect to this agent from [" + channel.socket().getInetAddress().getHostName() +
                                  "] but has no privileges";
          }
          if (authenticator.getType() == "no")
          {
            // When the authenticator's type is "no", the login acknowledgement reports that SSPI
            // was not used.
            usingSSPI=false;
          } 
          timer.stop();
          userName = authenticator.getUserName();
          userRole = authenticator.getRole();

          if ( log.isDebug() )
          {
            // MillisecondTimer totals are divided by 1000.0 for seconds, so 1500 is logged as 1.5.
            log.debug( this + " authentication took " + ( timer.getTotalTime() / 1000.0 ) +
                " seconds" );
          }
        }
        catch ( final CommsException ex )
        {
          // A CommsException records the failure with the client's host name; userName stays at
          // its default.
          authenticationError = "client connection failed authentication from " +
              channel.socket().getInetAddress().getHostName() + ": " + ex.getMessage();
        }
      }

      if (result.shouldDisconnectClientAfterAuth())
      {
        // Send back a message to the ADK client, which closes the channel in ADK side.
        try
        {
          // The compatibility status text is sent wrapped as an ErrorInformation property, then
          // the agent waits and closes the channel.
          String response = ADK_START_ERR_MSG
              + result.getCompatibilityStatus().getDefaultText() + ADK_END_ERR_MSG;
          SocketCommsUtils.sendPacket( channel, response, CommunicationsServiceImpl.this, false, log.getLogLevel());
          Thread.sleep(agentClientCompatibility.getWaitDisconnectTime());
        }
        catch ( final InterruptedException ignore)
        {
          // Just ignore.
        }

        channel.close();
        return;
      }
      // The Client shares the service's selector so its reads arrive on this thread, and also gets
      // a new Selector of its own.
      final Client client = new Client( CommunicationsServiceImpl.this, new Client.SocketChannelWrapper(channel), incomingSelector, userName, userRole, Selector.open());
      assert licenseService != null : "License service must not be null";
      // Remote connections are refused when the product disallows them, before the client is added
      // to the map.
      if (client.isRemoteConnection() && ! Product.getProduct().isRemoteConnectionAllowed()) {
        client.disconnect(ClientStatus.REMOTE_NOT_ALLOWED.getDefaultText(), ClientStatus.REMOTE_NOT_ALLOWED, true);
        if (log.isDebug())
        {
          log.debug( "Refused remote client connection from: " + client );
        }
        return;
      }
      // The client is added before the failure checks below so that disconnect paths can find and
      // remove it.
      addClient(client);
      if (authenticationError != null)
      {

        log.warn( authenticationError );
        // With enforcement on, the failing connection is closed with an explanation and every
        // other connection of the same user name is closed too.
        if ( enforceAuthentication )
        {
          String disconnectMessage = null;
          final String agentName = "Diagnostic Server";
          if (userName == null)
          {
            disconnectMessage = "Could not authenticate your connection to the " + agentName + 
                                " using " + authType + " authentication.";
          }
          else
          {
            disconnectMessage = "Connection to " + agentName + " as user '" + userName +
                               "' failed.  " + "\nThis user must be a member of the 'Spotlight " +
                               "Diagnostic Administrators' or 'Spotlight Diagnostic Users' Windows user groups.";
            // When the installedby application property is set, the message names who can grant
            // access.
            String installedBy = getConfigurationStore().getApplicationProperty("installedby");
            if (!Strings.isNullOrEmpty(installedBy))
            {
              disconnectMessage += "  \nAccess to this " + agentName + " can be granted by '" + installedBy + "'.";
            }
          }
          client.disconnect(disconnectMessage, ClientStatus.AUTHENTICATION_FAILED, true);
          if (!Strings.isNullOrEmpty(userName))
          {
            disconnectClients(userName, disconnectMessage, ClientStatus.AUTHENTICATION_FAILED);
          }
          return;
        }

        log.warn( "authentication not enforced - assigning administrator privileges to connection" );
        // Without enforcement the failure is only logged and the connection is given the ADMIN
        // role.
        client.setRole( Role.ADMIN );
      }

      /**
       * The agent may have received a signal to stop accepting connections.
       */
      if (preparingToStop.get())
      {
        // Connections that finish the handshake after stopAcceptingConnections are refused with
        // AGENT_SHUTDOWN.
        client.disconnect(null, ClientStatus.AGENT_SHUTDOWN, true);
        if ( log.isWarn() )
        {
          log.warn( "Refused client connection during shutdown: " + client );
        }
        return;
      }

      LoginDetails loginDetails = null;
      if (result.isFastLogin())
      {
        try 
        {
          loginDetails = fastLogin(client, channel);
        } 
        catch (final Exception exception) 
        {
          // Any fast-login failure closes the connection with a user-friendly form of the
          // exception message.
          client.disconnect(ADKException.getUserFriendlyMessage(exception), ClientStatus.UNSPECIFIED, true);
          if ( log.isDebug() )
          {
            log.debug( "Fast login failed from " + client, exception );
          }
          return;
        }
      }
      else
      {
        // A full login creates new details with a fresh random 32-byte token and a usage count of
        // 1, cached by token for later fast logins and getUserRole.
        loginDetails = new LoginDetails(userName, userRole);
        loginDetailsMap.put(loginDetails.getLoginToken(), loginDetails);
        client.setLoginDetails(loginDetails);
        if ( log.isDebug())
        {
          log.debug(this + ".doHandleNewConnection put " + hostName.toLowerCase() + '=' + loginDetails);
        }
      }

      // Listeners learn of the connection before the sender thread starts.
      fireConnectionEvent( client.getUniqueName(), true );

      // NOTE: thread must be started AFTER connection is added to connection list.
      threadService.runInNewThread(client).setName(CommunicationsServiceImpl.CLIENT_THREAD_NAME + client.getUniqueName());

      // The acknowledgement carries the token bytes, which a later connection returns in a fast
      // login.
      client.sendLoginAcknowledgement(loginDetails.getTokenBytes(), usingSSPI);
      if ( log.isDebug() )
      {
        log.debug( "Created new client connection " + client );
      }
    }

    /**
     * Performs a fast login by challenging the client to prove it holds the token of an existing login.
     */
    private LoginDetails fastLogin(final Client client, final SocketChannel socketChannel) throws IOException, ADKException 
    {
      if (log.isDebug())
      {
        log.debug("Fast login started for " + client);
      }
      
      // A fresh 32-byte challenge from the SecureRandom is sent as hex, so a reply captured from
      // one connection cannot be replayed on another.
      final byte[] challengeBytes = new byte[32];
      random.nextBytes(challengeBytes);
      
      final String message = "<handshake-response challenge='" + Strings.toHex(challengeBytes) + "'/>";
      SocketCommsUtils.sendPacket(socketChannel, message, CommunicationsServiceImpl.this, true, log.getLogLevel());
      if (log.isDebug())
      {
        log.debug("Fast login for " + client + " sent challenge");
      }

      // The recorder that logs and hex-dumps packets is passed only when debug logging is on.
      SocketCommsUtils.SocketCommsUtilsRecorder recorder = null;
      if (log.isDebug())
      {
        recorder = CommunicationsServiceImpl.this;
      }
      
      // Waits up to the compatibility wait time; a null or empty packet is treated as a timeout.
      final byte[] packetBytes = SocketCommsUtils.getPacket(socketChannel, agentClientCompatibility.getWaitCompatibilityTime(), recorder);
      if (packetBytes == null || packetBytes.length == 0)
      {
        throw new ADKException("Timed out waiting for fast login response");
      }
      
      LoginDetails loginDetails = null;
      final String packet = new String(packetBytes);
      try 
      {
        // The reply must be a handshake-request element with a reply attribute, whose value is
        // decrypted by Encryptor and then decoded from hex to bytes.
        final Element element = XMLHelper.parse(packet);
        if (!element.getName().equals("handshake-request"))
        {
          throw new ADKException("Wrong element name in fast login");
        }
        
        final Attribute attribute = element.getAttribute("reply");
        if (attribute == null)
        {
          throw new ADKException("Missing reply attribute in fast login");
        }
        final String decryptedReply = Encryptor.getInstance().decrypt(attribute.getValue());
        
        byte[] replyBytes = null;
        try 
        {
          replyBytes = Strings.toBytes(decryptedReply);
        } 
        catch (final ADKException exception) 
        {
          throw new ADKException("Reply property does not contain encrypted hex");
        }
        
        final byte[] tokenBytes = new byte[32];
        // The first 32 reply bytes are taken as the token and used to find the cached login.
        System.arraycopy(replyBytes, 0, tokenBytes, 0, 32);
        
        loginDetails = loginDetailsMap.get(new LoginToken(tokenBytes));
        if (loginDetails == null)
        {
          throw new ADKException("Login details not found for " + Strings.toHex(tokenBytes));
        }
        
        // A correct reply is exactly 64 bytes: the 32 token bytes followed by the 32 challenge
        // bytes. Any other length, or any differing byte, rejects the login.
        final int expectedLength = tokenBytes.length + challengeBytes.length;
        if (replyBytes.length != expectedLength)
        {
          throw new ADKException("Reply property has incorrect number of bytes; expected " + expectedLength + " but got " + replyBytes.length);
        }
        
        final byte[] expected = new byte[expectedLength];
        System.arraycopy(loginDetails.getTokenBytes(), 0, expected, 0, tokenBytes.length);
        System.arraycopy(challengeBytes, 0, expected, tokenBytes.length, challengeBytes.length);
        
        if (!Arrays.equals(expected, replyBytes))
        {
          throw new ADKException("Reply property has wrong bytes");
        }
        
        // The new connection takes the cached user name and role, and the usage count rises so the
        // cache entry outlives the original connection.
        client.setRole(loginDetails.getRole()); 
        client.setUserName(loginDetails.getUserName());
        client.setLoginDetails(loginDetails);
        loginDetails.incrementUsage();
        
        if (log.isDebug())
        {
          log.debug("Fast login completed for " + client);
        }
        
        return loginDetails;
      } 
      catch (final ADKException adkException) 
      {
        // ADKExceptions pass through unchanged; any other failure, such as malformed XML, is
        // wrapped with its text.
        throw adkException;
      } 
      catch (final Exception exception) 
      {
        throw new ADKException("Fast login response invalid : " + exception);
      }
    }
  }

  /**
   * Job that sends keep-alive messages to the connected clients.
   */
  private class KeepAliveJob extends Job
  {
    public KeepAliveJob()
    {
      super("KeepAlive");     
    }

    @Override
    public void runJob()
    {
      if (log.isTrace())
      {
        log.trace("Sending keep alive message");
      }
      List<Client> deadClients = null;
      for (final Client client : clientMap.values())
      {
        // A new message is built for each client: a SIMPLE_RESPONSE flagged IsKeepAlive with
        // SequenceNumber "1".
        final Message keepAliveMessage = new Message(MessageType.SIMPLE_RESPONSE);
        keepAliveMessage.setBooleanProperty("IsKeepAlive", true);
        keepAliveMessage.setProperty("SequenceNumber", "1");
        try
        {
          // Clients that do not allow keep-alives are skipped.
          if (client.isKeepAliveAllowed())
          {
            sendTo(client.getUniqueName(), keepAliveMessage);
          }
        }
        catch(ClientNotConnectedException ignore)
        {
          // Clients found disconnected are collected and removed only after iterating the map.
          if (deadClients == null)
          {
            deadClients = new ArrayList<Client>();
          }
          deadClients.add(client);
        }
      }
      if (deadClients != null)
      {
        for (final Client client : deadClients)
        {
          removeClient(client);
        }
      }
    }
  }


  /**
   * Key type for loginDetailsMap: equal when both tokens belong to the same service instance and
   * hold the same bytes. The array is not copied, so it must not change while used as a key.
   */
  class LoginToken
  {
    private byte bytes[];

    public LoginToken(byte[] bytes)
    {
      this.bytes = bytes;
    }

    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      // Hash combines the outer service's hash with the array contents, matching the two checks in
      // equals.
      result = prime * result + getOuterType().hashCode();
      result = prime * result + Arrays.hashCode(bytes);
      return result;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      LoginToken other = (LoginToken)obj;
      if (!getOuterType().equals(other.getOuterType()))
        return false;
      if (!Arrays.equals(bytes, other.bytes))
        return false;
      return true;
    }

    private CommunicationsServiceImpl getOuterType()
    {
      return CommunicationsServiceImpl.this;
    }
  }

  /**
   * Cached result of one full login, shared by that connection and any fast-login connections that
   * present its token.
   */
  class LoginDetails
  {
    private final String userName;
    private final byte[] token;
    private final Role role;
    /**
     * Starts at 1 for the connection that created the details; each fast login adds one.
     */
    private int usageCount = 1;
    private LoginToken loginToken;

    public LoginDetails(String userName, Role role)
    {
      this.userName = userName;
      this.role = role;

      token = new byte[32];
      // The token comes from the service's SecureRandom and also identifies the cache entry.
      random.nextBytes(token);

      loginToken = new LoginToken(token);
    }

    public boolean tokenMatches(byte[] tokenToMatch)
    {
      // Compares by content, so a decoded copy of the token matches.
      return Arrays.equals(token, tokenToMatch);
    }

    public String getUserName()
    {
      return userName;
    }

    public byte[] getTokenBytes()
    {
      // Returns the internal array, which the login acknowledgement sends to the client.
      return token;
    }

    public LoginToken getLoginToken()
    {
      return loginToken;
    }

    public Role getRole()
    {
      return role;
    }

    public void incrementUsage()
    {
      ++usageCount;
    }

    public boolean decrementedUsageToZero()
    {
      // Decrements and then tests, so a count of 2 gives false and the next call gives true;
      // removeClient then drops the cache entry.
      --usageCount;
      return usageCount <= 0;
    }

    @Override
    public String toString()
    {
      return "LoginDetails(" + userName + ", " + role + ")";
    }
  }

  @Override
  public Role getUserRole(final String encryptedToken) throws Exception
  {
    // The token arrives encrypted and hex-encoded; decryption or decoding failures propagate to
    // the caller.
    final String userToken = Encryptor.getInstance().decrypt(encryptedToken);
    
    if (log.isDebug())
    {
      log.debug(this + ".getUserRole()");
    }
    
    byte[] userTokenBytes = Encryptor.fromHex(userToken);
    
    // A linear scan over every cached login, comparing token bytes by content.
    for(final LoginDetails loginDetails : loginDetailsMap.values()) 
    {
      if(loginDetails.tokenMatches(userTokenBytes)) 
      {
        if (log.isDebug())
        {
          log.debug(this + ".getUserRole - loginDetails found; role is " + loginDetails.getRole());
        }
        
        // pass back the user name along with the role
        Role userRole = loginDetails.getRole();
        if (userRole != null)
        {
          // The user name is set on the returned Role object before it is passed back.
          userRole.setUserName(loginDetails.getUserName());
        }
        return userRole;
      }
    }
    
    if (log.isDebug())
    {
      log.debug(this + ".getUserRole - loginDetails NOT found");
    }

    // no login found, so the user has NO role
    return Role.NONE;
  }
  
  /**
   * Returns an accessor for test cases.
   */
  public TestAccessor getTestAccessor()
  {
    // Each call returns a new accessor bound to this service.
    return new TestAccessor();
  }

  /**
   * Utility class for test case access.
   */
  public class TestAccessor
  {
    /**
     * <p>Gets a copy of the list of connected clients.</p>
     * 
     * @return the list.
     */
    public List<Client> getClients()
    {
      // Returns a copy, so changes to the list do not affect the client map.
      return new ArrayList<Client>(clientMap.values());
    }
    
    /**
     * 
     * @return the number of clients.
     */
    public int getClientsCount()
    {
      return clientMap.size();
    }
    
    /**
     * Adds a client to the client map.
     * 
     * @param client
     */
    public void addClient(Client client)
    {
      CommunicationsServiceImpl.this.addClient(client);
      // Fires the connected event even when putIfAbsent kept an existing client under the same
      // name.
      fireConnectionEvent( client.getUniqueName(), true );
    }
    
    /**
     * Removes a client from the client map.
     * 
     * @param client
     * @return <code>true</code> if removed otherwise <code>false</code>
     */
    public boolean removeClient(Client client)
    {
      boolean removeClient = CommunicationsServiceImpl.this.doRemoveClient(client);
      // Fires the disconnected event whether or not anything was removed, unlike removeClient.
      fireConnectionEvent( client.getUniqueName(), false );
      return removeClient;
    }
  }
}
