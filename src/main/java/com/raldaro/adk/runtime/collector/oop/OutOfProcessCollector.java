package com.raldaro.adk.runtime.collector.oop;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.Launcher;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.runtime.collector.Collector;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.ConnectionException;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.product.Product;
import com.raldaro.adk.util.FileFinder;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.ProcessMessageListener;
import com.raldaro.adk.util.ProcessReader;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;
import com.raldaro.adk.util.i18n.RegionalDateTimeCommand;
import com.raldaro.adk.util.log.AgentLogManager;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.log.LogLevelChangeListener;
import com.raldaro.adk.util.security.Encryptor;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import test.quest.fixtures.UnitTestUtilities;

/**
 * Out of process collector, abstracts the operations of using an external process to collect data.
 * 
 */
public class OutOfProcessCollector extends Collector implements OutOfProcessCollectorConfiguration, LogLevelChangeListener {
    /**
     * Kept as a string because it is passed straight through as the "-rowLimit=" argument.
     */
    private static final String ROW_LIMIT_DEFAULT = "2000";

    /** Error message for null connection */
    public static final String ERROR_NULL_CONNECTION = "Connection is null";

    /** Error message if the handler is not found in the collector */
    public static final String ERROR_NO_HANDLER = "Handler not found";

    /** Default password for OOPCollector */
    private static final String DEFAULT_PASSWORD = "changeme";

    /** System property controlling whether the external OOP collector process gets started or not */
    private static final String PROPERTY_START_EXTERNAL_PROCESS = "com.raldaro.adk.startOopCollector";

    /** System property to limit number of rows to collect */
    private static final String PROPERTY_ROW_LIMIT = "com.raldaro.adk.rowLimit";

    /** Default is that external OOP collector process gets started */
    private static final boolean DEFAULT_START_EXTERNAL_PROCESS = true;
    
    /** Statistic name, for counting how often the code checked on the process */
    public static final String STAT_EXTERNAL_PROCESS_CHECKS = "External process checks";

    /** Statistic name, for counting how often the external process was started */
    public static final String STAT_EXTERNAL_PROCESS_CREATIONS = "External process creates";
    
    /** Timeout when attempting to connect */
    private static final int CONNECTION_TIMEOUT_MILLIS = 120000;
       
    /** Timeout when reading */
    private static final int READ_TIMEOUT_MILLIS = 300000;
    
    /** Log object */
    private static final Log log = new Log(OutOfProcessCollector.class);

    /**
     * Filename (along with ".exe" suffix) of the executable representing the collector runtime.
     */
    private String oopCollectorFilename;

    /** Connection to the executing OOP collector */
    private Process externalProcess;

    /** Gate to the external process instantation */
    private final Object externalProcessLock = new Object();

    /** Flag to indicate that the external process was started or not */
    private final AtomicBoolean externalProcessRunning = new AtomicBoolean(false);

    /** Flag to indicate that there has been communication with the the external process */
    private final AtomicBoolean externalProcessCommunicating = new AtomicBoolean(false);

    /** Object factory */
    private final Factory factory = new Factory();

    /** Map of handlers <handlerName, collectorHandler> */
    private Map<String, OutOfProcessCollectorHandler> collectorHandlers;

    /** IP address to bind any started collector to, null or empty when none is given */
    private String ipAddress;

    /** Optional port to use in starting the collector process */
    private String port;

    /** Flag indicating whether external OOP collector is to use authentication */
    private boolean useAuthentication;

    /** Password used to authenticate the future web request */
    private String password;

    /** Flag to indicate that the external process should be started */
    private boolean startExternalProcess;

    /** Statistic number of times the external process was checked */
    private final AtomicLong statExternalProcessChecks = new AtomicLong(0);

    /** Statitic number of times an external process was created */
    private final AtomicLong statExternalProcessCreations = new AtomicLong(0);

    /** Maximum number of rows to collect in a single request */
    private String collectionRowLimit;

    /**
     * Creates the OOP collector.
     * @param configurationStore the configuration store to contain this collector
     * @throws ADKException if an error occurs
     */
    public OutOfProcessCollector(ConfigurationStore configurationStore) throws ADKException {
        super(configurationStore, OutOfProcessCollector.class.getSimpleName());
        initializeProperties();
        AgentLogManager.addLogLevelChangeListener(this);
        
        String systemProperty = System.getProperty(PROPERTY_START_EXTERNAL_PROCESS);
        // An unset or empty property means start the process. Any value other than "true"
        // (case-insensitive) turns starting off.
        this.startExternalProcess = Strings.isNullOrEmpty(systemProperty) ? DEFAULT_START_EXTERNAL_PROCESS : Boolean.parseBoolean(systemProperty);
        
        this.collectionRowLimit = System.getProperty(PROPERTY_ROW_LIMIT, ROW_LIMIT_DEFAULT);
        try {
            // Only checks that the value parses. It is kept as a string for the "-rowLimit="
            // argument, so zero or negative integers are accepted.
            Integer.parseInt(this.collectionRowLimit);
        } catch (NumberFormatException numberFormatException) {
            // Invalid value
            log.error("Invalid property " + PROPERTY_ROW_LIMIT + ". Expected an integer but got " + this.collectionRowLimit);
            this.collectionRowLimit = ROW_LIMIT_DEFAULT;
        }       

        // These are JVM-wide settings and apply to every HTTP connection in the process, not only
        // to requests to the collector. Buffering the error stream lets error replies be read.
        System.setProperty("sun.net.http.errorstream.enableBuffering", "true");
        // Enable connection reuse in the JVM
        System.setProperty("http.keepAlive", "true");
        System.setProperty("http.maxConnections", "20");
    }

    /** {@inheritDoc} */
    @Override
    public String getPassword() {
        return this.password;
    }

    /** {@inheritDoc} */
    @Override
    public String getPort() {
        return this.port;
    }

    /** {@inheritDoc} */
    @Override
    public String getIPAddress() {
        return this.ipAddress;
    }

    /** {@inheritDoc} */
    @Override
    public boolean useAuthentication() {
        return this.useAuthentication;
    }

    /** Initialize object from the properties, executed in constructor and when configurations are updated */
    private void initializeProperties() {
        if (log.isDebug()) {
            log.debug(getName() + ".initialize()");
        }

        this.ipAddress = getProperty("ipAddress");
        this.useAuthentication = Boolean.parseBoolean(getProperty("useAuthentication"));
        this.oopCollectorFilename = getProperty("OOPCollectorFilename");

        // Don't set the port if it's a light-weight agent running in non-developer mode (it is read from the port file instead)
        if (Product.getProductNumber().equals("2000") && !Launcher.isDeveloperMode()) {
            this.port = "";
        } else {
            this.port = getProperty("port");
        }

        // Fall back to the default password when none is configured
        String localPassword = getProperty("password");
        // A null or empty password falls back to DEFAULT_PASSWORD, so the password argument is
        // never empty.
        this.password = (Strings.isNullOrEmpty(localPassword) ? DEFAULT_PASSWORD : localPassword);

        // If there was an override of a default value, set it
        String urlPrefix = getProperty("urlPrefix");
        // An empty or missing urlPrefix leaves the prefix previously set on OutOfProcessWebRequest
        // in place.
        if (Strings.isNotEmpty(urlPrefix)) {
            OutOfProcessWebRequest.setURLPrefix(urlPrefix);
        }

        if (log.isTrace()) {
            log.trace("initialize(): done");
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void doStart() throws ADKException {
        if (log.isDebug()) {
            log.debug("start()");
        }

        checkExternalProcess(false);

        if (log.isTrace()) {
            log.trace("start(): done");
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void doStop() throws ADKException {
        if (log.isDebug()) {
            log.debug("stop()");
        }
        if (this.externalProcessRunning.get()) {
            if (this.externalProcess != null) {
                try {
                    try {
                        // Ask the external process to shut down and wait for it to complete
                        final CountDownLatch latch = new CountDownLatch(1);
                        // The latch is counted down before the shutdown request is sent. That way
                        // latch.await() returns only once this thread is running, and the 5000 ms
                        // join below starts timing then.
                        Thread waitForExitThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    latch.countDown();
                                    try {
                                        OutOfProcessCollector.this.runExternalMethod("ShutdownOOPCollector");
                                    } catch (ConnectException ce) {
                                        // This is expected when the collector exits while handling the request
                                        if (log.isTrace()) {
                                            log.trace("stop(): Expected exception: " + ce);
                                        }
                                    } catch (Exception e) {
                                        // Journal any exception trying to shutdown the collector
                                        log.error("stop(): Unexpected exception: " + e);
                                    }
                                    // Blocks until the process exits. If the caller's join times
                                    // out, this thread may still be waiting when destroy() is
                                    // called below.
                                    OutOfProcessCollector.this.externalProcess.waitFor();
                                } catch (InterruptedException ignore) {
                                    // force exit
                                }
                            }
                        }, "Native Collector Shutdown");
                        waitForExitThread.start();
                        latch.await();
                        // Give the shutdown request and waitFor() a bounded time to complete
                        waitForExitThread.join(5000);
                    } catch (InterruptedException iex) {
                        // Don't care
                    }
                } catch (Exception e) {
                    log.error("stop(): Unexpected exception: " + e);
                }

                // Called whether or not the shutdown request and waitFor completed within the join
                // timeout.
                this.externalProcess.destroy();
                // The monitor thread also clears these flags when the process exits, so either
                // side may reset them first.
                this.externalProcessRunning.compareAndSet(true, false);
                this.externalProcessCommunicating.set(false);
            }
            // Dropping the handlers here means every connection gets fresh handlers after the next
            // start.
            this.collectorHandlers.clear();

            // Clear the port if it's a lightweight agent (will be updated on start)
            if (Product.getProductNumber().equals("2000") && !Launcher.isDeveloperMode()) {
                // A lightweight agent gets a new ephemeral port on each start. Clearing it makes
                // the next start wait for a new port file.
                this.port = "";
            }
        }
        if (log.isTrace()) {
            log.trace("stop(): done");
        }
    }

    /**
     * Run an external method on the OOP collector.
     * @param methodName the name of the method on the collector to run
     * @throws Exception all exception types
     */
    private void runExternalMethod(String methodName) throws Exception {
        // Sent as "global/<methodName>", for example "global/ShutdownOOPCollector".
        String url = "global/" + methodName;
        this.factory.newWebRequest().doRequest(this, url);
    }

    @Override
    public void applyConfiguration(Map<ComponentType, Component> components) throws ADKException {
        super.applyConfiguration(components);
        // Only a PROPERTIES change re-reads the fields. The command line is built only when the
        // process starts, so port, IP address and row-limit changes do not reach a process that is
        // already running.
        for (ComponentType componentType : components.keySet()) {
            if (componentType == ComponentType.PROPERTIES) {
                initializeProperties();
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void connect(Connection connection) throws ConnectionException {
        if (log.isDebug()) {
            log.debug("connect(" + connection + ")");
        }
        if (connection == null) {
            throw new ConnectionException(ERROR_NULL_CONNECTION);
        }

        // Ensure connection to process, start is needed so force it
        try {
            checkExternalProcess(true);
        } catch (ADKException adke) {
            throw new ConnectionException("Failed to start: " + getName(), adke);
        }

        findHandler(connection).connect(this, connection);

        if (log.isTrace()) {
            log.trace("connect(): done");
        }
    }

    /**
     * Find the handler to use to process the connection command, creating a generic one when none is registered.
     * @param connection the connection to find the OOP handler for
     * @return the handler for the connection handle
     * @throws ConnectionException if an error occurs
     */
    private OutOfProcessCollectorHandler findHandler(Connection connection) throws ConnectionException {
        String handlerName = connection.getName();
        OutOfProcessCollectorHandler handler = null;

        // The map exists here because connect, disconnect and execute all call
        // checkExternalProcess first. Connection names not registered at start get a generic
        // handler that is cached by name. Lookups ignore case.
        if (collectorHandlers.containsKey(handlerName)) {
            handler = collectorHandlers.get(handlerName);
        } else {
            // Create an instance of the generic OOP handler
            handler = new GenericOOPCollectorHandler(this.factory, handlerName, connection);
            // And add it for the future
            collectorHandlers.put(handlerName, handler);
        }
        return handler;
    }

    /** {@inheritDoc} */
    @Override
    public void disconnect(Connection connection) throws ConnectionException {
        if (log.isDebug()) {
            log.debug("disconnect(" + connection + ")");
        }
        // A stopped collector ignores disconnects silently, even for a null connection.
        if (!this.isStarted()) {
            // Stopped - nothing to disconnect, the external process was shutdown
            return;
        }

        if (connection == null) {
            throw new ConnectionException(OutOfProcessCollector.ERROR_NULL_CONNECTION);
        }

        // Ensure the process is started, without checking communication
        try {
            // Starts the process if needed but skips the communication probe.
            checkExternalProcess(false);
        } catch (ADKException adke) {
            throw new ConnectionException("Failed to start: " + getName(), adke);
        }

        findHandler(connection).disconnect(this, connection);

        if (log.isTrace()) {
            log.trace("disconnect(): done");
        }
    }

    /** {@inheritDoc} */
    @Override
    public void kill(Connection connection) throws ConnectionException {
        if (log.isDebug()) {
            log.debug("kill(" + connection + ") - there is no 'kill', redirecting to disconnect...");
        }
        if (!this.isStarted()) {
            // Stopped - nothing to kill, the external process was shutdown
            return;
        }
        disconnect(connection);
    }

    @Override
    public void execute(Connection connection, Command command, long overridingTimeStamp) throws ADKException {
        if (log.isTrace()) {
            log.trace("execute(" + command + ")");
        }
        if (!this.isStarted()) {
            // Stopped - not collecting, the external process is shutdown
            return;
        }
        if (connection == null) {
            throw new ConnectionException(ERROR_NULL_CONNECTION);
        }
        // After the first successful probe this is cheap, because both flags short-circuit. If the
        // monitor thread saw the process exit, it restarts the process.
        checkExternalProcess(true);
        findHandler(connection).execute(this, connection, command);
        if (log.isTrace()) {
            log.trace("execute(): done");
        }
    }

    /**
     * Check to see if the external process has been started or not, and start it when needed.
     * @param checkProcessIsCommunicating Indicates if the remote process should be checked for communication
     * @throws ADKException if an error occurs
     */
    private void checkExternalProcess(boolean checkProcessIsCommunicating) throws ADKException {
        if (log.isTrace()) {
            log.trace("checkExternalProcess()");
        }

        synchronized (this.externalProcessLock) {
            this.statExternalProcessChecks.incrementAndGet();
            // Labelled so the port-file poll below can leave the whole start block with "break
            // processStart" once the port is known. The only other way out of that poll is the
            // exception. Handlers are rebuilt here on every start because doStop clears them.
            processStart: if (!this.externalProcessRunning.get()) { // Not yet started
                this.collectorHandlers = new CaseInsensitiveHashMap<OutOfProcessCollectorHandler>();

                // Initialize the handlers
                this.collectorHandlers.put("AnalysisServices", new AnalysisServicesOopCollector(this.factory));
                this.collectorHandlers.put("Replication", new ReplicationCollector(this.factory));
                this.collectorHandlers.put("SessionTrace", new SessionTraceOopCollector(this.factory));
                this.collectorHandlers.put("SQLAnalysisConnection", new SQLAnalysisOopCollector(this.factory));
                this.collectorHandlers.put("TraceNotifications", new TraceNotificationsOopCollector(this.factory));
                this.collectorHandlers.put("SQLServerConnection", new TSQLOopCollector(this.factory));
                this.collectorHandlers.put("SQLServerAuxiliaryConnection", new TSQLAuxiliaryOopCollector(this.factory));
                this.collectorHandlers.put("VMWare", new VMWareCollector(this.factory));
                this.collectorHandlers.put("WindowsRegistryConnection", new WinRegistryOopCollector(this.factory));
                this.collectorHandlers.put("WindowsWMIWQL", new WMIWQLOopCollector("WindowsWMIWQL", this.factory));
                this.collectorHandlers.put("HyperV", new HyperVOopCollector(this.factory));
                this.collectorHandlers.put("OracleConnection", new OracleOopCollector(this.factory));

                // Look for old port file, clear it using existing lock as guard
                // (Only done for lightweight agent in non-developer mode)
                if (Product.getProductNumber().equals("2000") && this.port.length() == 0 && !Launcher.isDeveloperMode()) {
                    FileUtils.deleteFiles(AgentProperties.getConfDirectory(), "oop-port-.*");
                }

                // With starting disabled, the collector is marked running but externalProcess
                // stays null. doStop then skips the shutdown and destroy.
                if (!this.startExternalProcess) {
                    this.externalProcessRunning.set(true); // Fake & nothing more to do
                    if (log.isDebug()) {
                        log.debug("External process not started - as instructed");
                    }
                } else {
                    String exeName = this.oopCollectorFilename + ".exe";
                    String externalLibPath = FileFinder.findNativeFile(exeName);

                    // Failed to find file (error this fatal)
                    if (Strings.isNullOrEmpty(externalLibPath)) {
                        // Outside unit tests a missing executable is fatal. Under unit tests any
                        // file matching "*Collector.exe" is accepted instead.
                        if (!UnitTestUtilities.isUnitTest()) {
                            throw new ADKException(getName() + ": Failed to find external library: " + exeName);
                        }
                        externalLibPath = FileFinder.findNativeFileWithRegExp(".*Collector\\.exe");
                        if (Strings.isNullOrEmpty(externalLibPath)) {
                            throw new ADKException(getName() + ": Failed to find external library: " + exeName);
                        }
                    }

                    // Start the file
                    if (log.isTrace()) {
                        log.trace("Starting collector: " + externalLibPath);
                    }

                    // The IP address argument is only passed when one is configured
                    final boolean hasIPAddress = !Strings.isNullOrEmpty(this.ipAddress);
                    
                    // The most arguments used are 8 (path, port, auth, password, process name, row
                    // limit, IP address, ephemeral port). Any new argument must keep argIndex
                    // under 20. The unused entries are still passed to exec as empty arguments.
                    String[] commandLine = new String[20]; // Unused trailing items stay empty
                    Arrays.fill(commandLine, ""); // Clear all items
                    int argIndex = 0;
                    commandLine[argIndex++] = externalLibPath;
                    commandLine[argIndex++] = "-port=" + this.port;
                    commandLine[argIndex++] = "-auth=" + this.useAuthentication;
                    // The password is encrypted before being placed on the command line.
                    commandLine[argIndex++] = "-password=" + Encryptor.getInstance().encrypt(this.password);
                    commandLine[argIndex++] = "-processName=" + this.oopCollectorFilename;
                    commandLine[argIndex++] = "-rowLimit=" + this.collectionRowLimit;
                    if (hasIPAddress) {
                        commandLine[argIndex++] = "-ipAddress=" + this.ipAddress;
                    }
                    
                    // Indicate that this is starting in lightweight mode
                    if (Product.getProductNumber().equals("2000") && !Launcher.isDeveloperMode()) {
                        // Tells the process to pick its own port, which it reports back through
                        // the port file polled below.
                        commandLine[argIndex++] = "-ephemeralPort=true";
                    }

                    try {
                        // The order matters. The running flag is set only after exec succeeds, so
                        // a failed start is retried on the next check. The monitor thread starts
                        // only after externalProcess is assigned, because it reads that field.
                        this.externalProcess = Runtime.getRuntime().exec(commandLine);
                        this.statExternalProcessCreations.incrementAndGet();
                        this.externalProcessRunning.set(true);
                        startProcessMonitorThread();
                    } catch (Exception startException) {
                        // Wrap any exception and add the lib name
                        throw new ADKException("Failed to start " + externalLibPath, startException);
                    }

                    // Started OK
                    if (log.isTrace()) {
                        log.trace("Started collector: " + externalLibPath);
                    }
                }

                // Ok, now that we started - check the port file is available if in lightweight
                if (Product.getProductNumber().equals("2000") && this.port.length() == 0 && !Launcher.isDeveloperMode()) {
                    long start = System.currentTimeMillis();
                    do {
                        File[] files = FileUtils.listFiles(AgentProperties.getConfDirectory(), "oop-port-.*");
                        if (files.length > 0) {
                            File first = files[0]; // Only one please
                            String fileName = first.getName();
                            if (fileName.length() > 9) {
                                // The prefix "oop-port-" is 9 characters, so "oop-port-51234"
                                // yields port "51234". The length check above rejects a bare
                                // "oop-port-" with no port after it.
                                this.port = fileName.substring(9); // "oop-port-"
                                break processStart;
                            }
                        }
                        TimeUtils.shallowWait(1000L);
                    } while (System.currentTimeMillis() - start <= CONNECTION_TIMEOUT_MILLIS);
                    if (this.startExternalProcess) {
                        this.externalProcess.destroy();
                    }
                    this.externalProcessRunning.set(false);
                    throw new ADKException("Collector failed to write port control file");
                }
            }
        }
        // Runs after the start lock is released. checkCommunication takes the same lock again
        // itself.
        if (checkProcessIsCommunicating) {
            checkCommunication();
        }
    }

    /**
     * Check that the external (started) process is communicating.
     * @throws ADKException if an error occurs
     */
    private void checkCommunication() throws ADKException {
        if (log.isTrace()) {
            log.trace("checkCommunication()");
        }

        if (this.externalProcessCommunicating.get()) {
            return;
        }
        // Gate process communication, to ensure that first time communication
        // completes once only, all other threads wait until it's communicating
        // (or an unlikely timeout occurs)
        synchronized (this.externalProcessLock) {
            // All callers that get here wait on the lock held by the first one. The probe is
            // retried every 5 seconds until 120000 ms have passed, which is about 24 attempts. The
            // lock is held for the whole retry period, so process starts also wait.
            final long waitUntil = System.currentTimeMillis() + CONNECTION_TIMEOUT_MILLIS;
            do {
                try {
                    // This request doubles as the liveness probe. The same reply also loads the
                    // regional date/time format that later transfers depend on.
                    OutOfProcessDataProcessor requestProcessor = this.factory.newWebRequest().doRequest(this, "global/ReadRegionalDateTimeFormat");
                    if (requestProcessor.isError()) {
                        throw new IOException(requestProcessor.getErrorMessage());
                    }
                    requestProcessor.processColumns(RegionalDateTimeCommand.getInstance());
                    RegionalDateTimeCommand.getInstance().replaceFormat(); // Ensure format is ok for ANSI transfer
                    // Set only after the format has been read and replaced. Later calls skip the
                    // probe through the check above the lock until the monitor thread clears this
                    // flag.
                    this.externalProcessCommunicating.set(true);
                    return;
                } catch (IOException exception) {
                    // Connect failed for some reason
                    if (System.currentTimeMillis() > waitUntil) {
                        throw new ADKException(getName() + " failed to respond to request", exception);
                    }
                    // The debug log comes after the sleep, so each failed attempt is logged once
                    // its wait has finished.
                    TimeUtils.deepSleep(5000L); // wait & retry
                    if (log.isDebug()) {
                        log.debug("OOPCollector failed to respond", exception);
                    }
                }
            } while (true);
        }
    }

    /**
     * Create a detached thread to monitor the executing external process, forward any stdout/stderr messages and reset the state flags on termination.
     */
    private void startProcessMonitorThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ProcessReader stdoutReader = null;
                ProcessReader stderrReader = null;
                try {
                    // Attach listener
                    ProcessMessageListener logListener = new ProcessLogger();
                    // Inputstream really is stdout (see Javadoc for Process, returns an output stream from perspective of current process)
                    stdoutReader = new ProcessReader("OOPCollector.stdout", OutOfProcessCollector.this.externalProcess.getInputStream(), null);
                    stdoutReader.setListener(logListener);
                    stdoutReader.start();

                    // Error stream
                    stderrReader = new ProcessReader("OOPCollector.stderr", OutOfProcessCollector.this.externalProcess.getErrorStream(), null);
                    stderrReader.setListener(logListener);
                    stderrReader.start();

                    // Block until completion
                    OutOfProcessCollector.this.externalProcess.waitFor();
                } catch (InterruptedException e) {
                    // Stop monitoring
                } finally {
                    // The readers are interrupted whether the process exited or this thread was
                    // interrupted.
                    if (stdoutReader != null) {
                        stdoutReader.interrupt();
                        stdoutReader = null;
                    }
                    if (stderrReader != null) {
                        stderrReader.interrupt();
                        stderrReader = null;
                    }
                }
                // Clearing both flags on exit makes the next checkExternalProcess start a new
                // process and probe it again.
                OutOfProcessCollector.this.externalProcessRunning.set(false);
                OutOfProcessCollector.this.externalProcessCommunicating.set(false);
            }
        }, "OOP Collector Monitor").start();
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, ?> getRuntimeStatistics() {
        Map<String, Object> stats = new HashMap<String, Object>();

        // Null until the first checkExternalProcess call.
        if (this.collectorHandlers != null) {
            for (OutOfProcessCollectorHandler handler : this.collectorHandlers.values()) {
                handler.addRuntimeStatistics(stats);
            }
        }

        stats.put("IP address", getIPAddress());
        stats.put("Port", getPort());
        stats.put("Use authentication", Boolean.toString(useAuthentication()));
        stats.put("External process running", Boolean.toString(this.externalProcessRunning.get()));
        stats.put("External process communicated", Boolean.toString(this.externalProcessCommunicating.get()));
        stats.put(STAT_EXTERNAL_PROCESS_CHECKS, this.statExternalProcessChecks.toString());
        stats.put(STAT_EXTERNAL_PROCESS_CREATIONS, this.statExternalProcessCreations.toString());
        stats.putAll(super.getRuntimeStatistics()); // Add more statisitics from parent
        return stats;
    }

    /** {@inheritDoc} */
    @Override
    public void notifyLogLevelChange() {
        try {
            // Sent to the external process without checking that it is running. Failures are only
            // logged.
            setGlobalProperty("ReloadLoggingConfiguration");
        } catch (Exception e) {
            log.error("Failed to reload log configuration", e);
        }
    }

    /**
     * Invoke global property set.
     * @param methodName the name of the global collector method to invoke
     * @throws Exception all exception types
     */
    private void setGlobalProperty(String methodName) throws Exception {
        String url = "global/" + methodName;
        this.factory.newWebRequest().doRequest(this, url);
    }

    /** {@inheritDoc} */
    @Override
    public int getConnectTimeout() {
        return CONNECTION_TIMEOUT_MILLIS;
    }

    /** {@inheritDoc} */
    @Override
    public int getReadTimeout() {
        return READ_TIMEOUT_MILLIS;
    }

    /**
     * Process listener, logs the messages read from the external process.
     *  
     */
    private static class ProcessLogger implements ProcessMessageListener {
        public ProcessLogger() {
        }

        @Override
        public void messageRead(String source, String message) {
            // All output from the external process, stdout included, is logged at warn level.
            log.warn(source + ": " + message);
        }
    }

    /**
     * 
     * Factory method to utility test accessor.
     * 
     * @return an instance of the {@link TestAccessor}
     */
    public TestAccessor getTestAccessor() {
        return new TestAccessor();
    }

    /**
     * Test accessor, gives tests access to the internal state of the collector.
     */
    public class TestAccessor {
        public void setCollectorHandler(String name, OutOfProcessCollectorHandler handler) {
            // The map is null until the collector has been started or checked at least once.
            OutOfProcessCollector.this.collectorHandlers.put(name, handler);
        }

        public Map<String, OutOfProcessCollectorHandler> getCollectorHandlers() {
            return OutOfProcessCollector.this.collectorHandlers;
        }

        public boolean isExternalProcessRunning() {
            return OutOfProcessCollector.this.externalProcessRunning.get();
        }

        public void setExternalProcess(Process p) {
            OutOfProcessCollector.this.externalProcess = p;
        }
    }
}
