/*
 * Builds and runs a three-level PicoContainer hierarchy for the diagnostic server. The constructor
 * upgrades and loads the configuration store, then registers it and this environment in a topmost
 * container. start() stacks a singletons container on top, with one cached component per Singleton
 * value, and then a collectors container built from COLLECTOR definitions; it starts both and
 * wires message listeners into the communications service. The getters resolve services from the
 * singletons container and collectors by lower-cased name, so start() must run before them. stop()
 * stops collectors before singletons and then checks that every service reports stopped.
 */
package com.raldaro.adk.configuration;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.ADKRuntimeException;
import com.raldaro.adk.ApplicationController;
import com.raldaro.adk.Build;
import com.raldaro.adk.RuntimeStatisticsProvider;
import com.raldaro.adk.ServerMessageListener;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.configuration.component.CollectorContentComponent;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.expression.ExpressionFactory;
import com.raldaro.adk.data.store.ssr.SSRService;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Collector;
import com.raldaro.adk.runtime.service.Service;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.runtime.service.email.EmailService;
import com.raldaro.adk.runtime.service.event.EventService;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.runtime.service.lucy.LucyService;
import com.raldaro.adk.runtime.service.snmp.SnmpService;
import com.raldaro.adk.upgrade.UpgradeManager;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.i18n.I18n;
import com.raldaro.adk.util.i18n.LocaleManager;
import com.raldaro.adk.util.log.Log;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.picocontainer.DefaultPicoContainer;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.Parameter;

import static org.picocontainer.Characteristics.CACHE;

public class DiagnosticServerEnvironment implements Environment, RuntimeStatisticsProvider {

    /**
     * Keys built from these prefixes use the bullet as a separator between group and entry, the
     * same form as the Memory, Time, Build and Miscellaneous keys in getRuntimeStatistics.
     */
    private static final String SYS_PROPS_PREFIX = "sys_props\u2022";
    private static final String ENV_PROPS_PREFIX = "env_props\u2022";

    private final static Log log = new Log(DiagnosticServerEnvironment.class.getName());
    /**
     * Set once when the class loads, so the start time and uptime statistics count from class
     * loading, not from construction or start().
     */
    private final static long agentStartTime = System.currentTimeMillis();

    /**
     * Root of the hierarchy, holding the configuration store, this environment and anything passed
     * to addTopmostSingleton; the parent of singletonsContainer.
     */
    private final MutablePicoContainer topmostPicoContainer;
    /**
     * Created only in start(); every service getter, getServices and findService need start() to
     * have run first.
     */
    private DefaultPicoContainer singletonsContainer;
    private DefaultPicoContainer collectorsContainer;
    /**
     * Created on the first addEventHandler call; while null, notifyOnServicesStarted has nobody to
     * notify.
     */
    private Set<EnvironmentEventHandler> listeners;

    public DiagnosticServerEnvironment(File configurationRootDirectory, boolean upgradeRequired) throws ADKException {

        //Initialise the configuration store.
        ConfigurationStore configurationStore = new ConfigurationStoreImpl();
        // The directory must be set before the upgrade manager runs, because both upgrade passes
        // and loadRootDefinition work on this store.
        configurationStore.setPersistentDefinitionDirectory(configurationRootDirectory);
        UpgradeManager upgradeManager = new UpgradeManager(configurationStore);

        /**
        * Step 1: Rectify data structure.
        */
        upgradeManager.upgradeBeforeConfigLoaded(upgradeRequired);
        
        /**
         * Step 2: Load the configuration.
         */
        configurationStore.loadRootDefinition();

       /**
        * Step 3: Upgrade again now that the configuration has been loaded.
        */
        upgradeManager.upgradeAfterConfigLoaded(upgradeRequired);
        
        /**
         * Step 4: Reload the configuration if the upgrade requires it.
         */
        if (upgradeManager.isConfigurationReloadRequired()) {
            // A second load makes the in-memory definitions match whatever the post-load upgrade
            // wrote.
            configurationStore.loadRootDefinition();
        }
        
        // The container is created only after all loading and upgrading, so the store it holds
        // already reflects the final configuration.
        topmostPicoContainer = new DefaultPicoContainer();

        // CACHE makes each lookup of this key return the same instance.
        topmostPicoContainer.as(CACHE).addComponent(ConfigurationStore.class, configurationStore);

        /**
         * Register this instance of the Environment interface for distribution
         * to any components requiring it.
         */
        topmostPicoContainer.as(CACHE).addComponent(Environment.class, this);

        //Initialise the locale servicing.
        I18n.getInstance().initialize();
        
    }

    /**
     * Components added here become visible to the child containers, but ServerMessageListener
     * registration only happens inside start(), so a listener added after start() is never wired
     * into the communications service.
     */
    @Override
    public void addTopmostSingleton(Class<?> interfaceClass, Object implementor) {
        topmostPicoContainer.as(CACHE).addComponent(interfaceClass, implementor);
    }

    @Override
    public void start() {
        try {

            // Child of the topmost container, so singleton constructors can receive the
            // configuration store and the Environment by injection.
            singletonsContainer = new DefaultPicoContainer(topmostPicoContainer);
            for (Singleton singleton : Singleton.values()) {
                // Each Singleton value is registered by implementing class, so the container
                // builds it, injecting constructor arguments from this container or its parent.
                singletonsContainer.as(CACHE).addComponent(singleton.getInterfaceClass(), singleton.getImplementingClass());
            }

            singletonsContainer.start();

            // Event handlers run after the singletons have started but before any collector is
            // registered.
            notifyOnServicesStarted();

            // Child of the singletons container, so collectors can be injected with services and
            // the configuration store.
            collectorsContainer = new DefaultPicoContainer(singletonsContainer);

            Collection<PersistentDefinition> definitions =
                    getConfigurationStore().findDefinitionsByType(DefinitionType.COLLECTOR);

            // Collectors are keyed by lower-cased name, so two definitions whose names differ only
            // in case produce the same key, which the container rejects as a duplicate.
            for (PersistentDefinition defn : definitions) {
                doAddCollector(defn);

            }

            collectorsContainer.start();

            //Register Message listeners
            CommunicationsService comms =
                    singletonsContainer.getComponent(CommunicationsService.class);

            // listeners known in top-level container
            for(ServerMessageListener listener : singletonsContainer.getParent().getComponents(ServerMessageListener.class)) {

                if (log.isDebug()) {
                    log.debug("Adding comms message listener: " + listener);
                }
                for(MessageType mType : listener.getMessageTypes()) {
                    comms.addMessageListener(listener, mType);
                }
            }

            // listeners known in server container
            for(ServerMessageListener listener : singletonsContainer.getComponents(ServerMessageListener.class)) {

                if (log.isDebug()) {
                    log.debug("Adding comms message listener: " + listener);
                }
                for(MessageType mType : listener.getMessageTypes()) {
                    comms.addMessageListener(listener, mType);
                }
            }

            // Services that also implement ServerMessageListener are registered for each of their
            // message types.
            for (Service service : getServices()) {
                if (service != null && ServerMessageListener.class.isAssignableFrom(service.getClass())) {
                    if (log.isDebug()) {
                        log.debug("Adding service [" + service + "] as message listener");
                    }
                    ServerMessageListener messageService = (ServerMessageListener) service;
                    for (MessageType mType : messageService.getMessageTypes()) {
                        comms.addMessageListener(messageService, mType);
                    }
                }
            }
            // Hands the started DataService to the expression factory instance returned by
            // getInstance(), which expression evaluation uses from here on.
            ExpressionFactory.getInstance().setDataService(singletonsContainer.getComponent(DataService.class));

            // The services and collectors have taken their startup actions by now.
            getConfigurationStore().runPostStartJobs();
            
            log.debug("Agent environment started");

        }
        catch (Exception exception) {
            // Any failure during startup, checked or not, is rethrown unchecked with the cause
            // attached.
            throw new ADKRuntimeException("failed to initialise Diagnostic Server runtime environment", exception);
        }
    }

    @Override
    public void stop() {
        
        // Collectors stop before singletons because they were built on top of them. The work runs
        // on its own thread so that a hanging stop cannot block the caller past the join timeout.
        Thread shutDownThread = new Thread(new Runnable(){
            public void run() {
                collectorsContainer.stop();
                singletonsContainer.stop();
            }
        }, "Shutdown Containers");
        shutDownThread.start();
        
        try {
            log.debug("Environment.stop(); wait for shutdown thread");
            // Waits at most 10 seconds; on timeout or interrupt the check below still runs,
            // possibly while containers are still stopping.
            shutDownThread.join(10000); // wait a bit
        } catch (InterruptedException ignore) { }
        
        //Ensure that they have all shut down...
        log.debug("Environment.stop(); check all services stopped");
        boolean allStopped = true;
        // Any service still reporting started is logged by name; after the loop a single exception
        // covers them all.
        for (Service service : getServices()) {
            if (service.isStarted()) {
                log.warn("This service has not stopped: " + service.getName());
                allStopped = false;
            }
        }
        if (! allStopped) {
            throw new ADKRuntimeException("Failed to stop all services in agent environment");
        }
        
    }

    /**
     * Calls each handler with this environment; a HashSet gives no fixed order.
     */
    private void notifyOnServicesStarted() {
        if (listeners != null) {
            for (EnvironmentEventHandler listener : listeners) {
                listener.onServicesStarted(this);
            }
        }
    }

    @Override
    public ConfigurationStore getConfigurationStore() {
        // Comes from the topmost container, so it works before start().
        return topmostPicoContainer.getComponent(ConfigurationStore.class);
    }

    @Override
    public CommunicationsService getCommunicationsService() {
        return singletonsContainer.getComponent(CommunicationsService.class);
    }

    @Override
    public DataService getDataService() {
        return singletonsContainer.getComponent(DataService.class);
    }

    @Override
    public LicenseService getLicenseService() {
        return singletonsContainer.getComponent(LicenseService.class);
    }
    
    @Override
    public LucyService getLucyService() {
        return singletonsContainer.getComponent(LucyService.class);
    }

    @Override
    public ApplicationController getApplicationController() {
        // Present only if registered through addTopmostSingleton; otherwise the container returns
        // null.
        return topmostPicoContainer.getComponent(ApplicationController.class);
    }

    @Override
    public SSRService getSSRService() {
        return singletonsContainer.getComponent(SSRService.class);
    }

    @Override
    public EventService getEventService() {
        return singletonsContainer.getComponent(EventService.class);
    }

    @Override
    public ScheduleService getScheduleService() {
        return singletonsContainer.getComponent(ScheduleService.class);
    }

    @Override
    public ThreadService getThreadService() {
        return singletonsContainer.getComponent(ThreadService.class);
    }

   @Override
    public Collection<Service> getServices() {
        // Returns every component in the singletons container assignable to Service, which creates
        // instances that have not been built yet.
        return singletonsContainer.getComponents(Service.class);
    }


    @Override
    public boolean isUnitTest() {
        return false;
    }

    /**
     * Registers but does not start the collector; start happens when the container starts or in
     * addCollector.
     */
    private void doAddCollector(PersistentDefinition defn) throws ADKException {
        if (log.isTrace()) {
            log.trace ("doAddCollector(" + defn + ")");
        }
        String collectorName = defn.getName().toLowerCase();
        CollectorContentComponent collectorContentComponent =
                (CollectorContentComponent) defn.getComponent(ComponentType.COLLECTOR_CONTENT);
        if (collectorContentComponent == null) {
            throw new ADKException("Mandatory component [" + ComponentType.COLLECTOR_CONTENT  + "] missing from: " + defn);
        }
        try {
            String javaClass = collectorContentComponent.getRuntimeClassName();
            // Any class loading or registration failure, such as an unknown class name, is wrapped
            // in an ADKException naming the definition.
            Class<?> collectorClass = Class.forName(javaClass);

            // An empty parameter array makes PicoContainer use the no-argument constructor rather
            // than resolving constructor arguments by injection.
            Parameter[] params = new Parameter[0];
            collectorsContainer.as(CACHE).addComponent(collectorName, collectorClass, params);
        }
        catch (Exception e) {
            throw new ADKException("Failed to add collector: " + defn, e);
        }
    }

    @Override
    public Collector addCollector(PersistentDefinition defn) throws ADKException {

        // Used at runtime after start(): registers the collector, then fetches it, which makes the
        // container instantiate it. start() is called only if the collector reports not started.
        doAddCollector(defn);
        Collector collector = findCollector(defn.getName());
        if (log.isDebug()) {
            log.debug ("addCollector(" + defn + "): " + collector);
        }
        if (collector != null && !collector.isStarted()) {
            if (log.isDebug()) {
                log.debug ("Starting collector: " + collector);
            }
            collector.start();
        }
        return collector;
    }

    @Override
    public Collector findCollector(String collectorName) {
        // The lower-cased name matches the registration key; an unregistered name gives null.
        return (Collector) collectorsContainer.getComponent(collectorName.toLowerCase());
    }

    @Override
    public EmailService getEmailService() {
        return singletonsContainer.getComponent(EmailService.class);
    }

    @Override
    public SnmpService getSnmpService() {
        return singletonsContainer.getComponent(SnmpService.class);
    }

    @Override
    public Service findService(String serviceName) {
        // The name is mapped to an interface class by Singleton, and the component registered
        // under that class is returned.
        return (Service) singletonsContainer.getComponent(Singleton.findSingletonInterfaceClassByName(serviceName));
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public <T> T findSingleton(String name) {
        // The cast is unchecked, so a wrong T fails at the caller's assignment rather than here.
        return (T)singletonsContainer.getComponent(Singleton.findSingletonInterfaceClassByName(name));
    }

    @Override
    public Map<String, ?> getRuntimeStatistics() {

        Map<String, Object> stats = new HashMap<String, Object>();

        // Each service adds one entry keyed by its name, so two services with the same name leave
        // only the last one's text.
        stats.put("Service Count", getServices().size());

        for (Service service : getServices()) {
            stats.put(service.getName(), service.toString());
        }

        // One buffer is reused: setLength cuts it back to the prefix before each key is appended,
        // so the property java.version becomes the key "sys_props•java.version".
        StringBuffer statKey = new StringBuffer(1024).append(SYS_PROPS_PREFIX);
        
        for (Map.Entry<Object, Object> mapEntry : System.getProperties().entrySet()) {
            statKey.setLength(SYS_PROPS_PREFIX.length());
            stats.put(statKey.append(mapEntry.getKey()).toString(), mapEntry.getValue());
        }
        
        for (Map.Entry<String, String> mapEntry : System.getenv().entrySet()) {
            // Environment variables get their own prefix, so a variable and a system property with
            // the same name do not overwrite each other.
            stats.put(ENV_PROPS_PREFIX + mapEntry.getKey(), mapEntry.getValue());
        }

        stats.put("Memory\u2022Total", Runtime.getRuntime().totalMemory());
        stats.put("Memory\u2022Free", Runtime.getRuntime().freeMemory());
        stats.put("Memory\u2022Max", Runtime.getRuntime().maxMemory());
        
        stats.put("Time\u2022Start", TimeUtils.toDeveloperDateTimeString(agentStartTime));
        stats.put("Time\u2022Time zone", TimeZone.getDefault().getDisplayName(true, TimeZone.LONG));
        // Uptime is the current time minus the class-load time in milliseconds, formatted by
        // TimeUtils.
        stats.put("Time\u2022UpTime", TimeUtils.toPrettyDuration((System.currentTimeMillis() - agentStartTime), false));

        stats.put("Build\u2022DS Version", Build.getBuildVersion() + " (" + Integer.toString(Build.getBuildNumber()) + ") on " + Build.getBuildDate());
        stats.put("Build\u2022Playback Version", Build.getPlaybackVersion());
        stats.put("Build\u2022SSR Version", Build.getSSRVersion());

        stats.put("Miscellaneous\u2022Locale", Locale.getDefault().getDisplayName());
        stats.put("Miscellaneous\u2022Charset", Charset.defaultCharset().displayName());
        stats.put("Miscellaneous\u2022Native Locale", LocaleManager.getNativeDefaultLocale().getDisplayName());

        stats.put("Miscellaneous\u2022Username", System.getProperty("user.name"));

        String domain = System.getenv("USERDOMAIN");
        if (domain == null) domain = "unknown";
        String user = System.getenv("USERNAME");
        if (user == null) user = "unknown";
        stats.put("Miscellaneous\u2022DS Domain\\User", domain + "\\" + user);
        
        return stats;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public Collection<RuntimeStatisticsProvider> getRuntimeStatisticsProviders() {

        // A HashSet drops a provider that appears in more than one container, and this environment
        // is added once at the end; the set needs all three containers, so start() must have run.
        Collection<RuntimeStatisticsProvider> rsps = new HashSet<RuntimeStatisticsProvider>();

        rsps.addAll(topmostPicoContainer.getComponents(RuntimeStatisticsProvider.class));

        rsps.addAll(singletonsContainer.getComponents(RuntimeStatisticsProvider.class));

        rsps.addAll(collectorsContainer.getComponents(RuntimeStatisticsProvider.class));

        rsps.add(this);
        
        return rsps;
    }

    @Override
    public Agent getAgent() {
        return singletonsContainer.getComponent(Agent.class);
    }

    @Override
    public Environment addEventHandler(EnvironmentEventHandler listener) {
        // The set is created on first use; adding the same handler twice keeps one entry, and
        // returning this allows chained calls.
        if (listeners == null) {
            listeners = new HashSet<EnvironmentEventHandler>();
        }
        listeners.add(listener);
        return this;
    }
}
