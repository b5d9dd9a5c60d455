/*
 * Runs the Diagnostic Server process from main. The constructor reads the conf directory's version
 * files to decide whether an upgrade is needed, builds the environment and agent, and registers
 * them as topmost singletons; start then brings them up and opens client connections. The main
 * thread blocks on a one-shot latch that the first shutdown request counts down, after recording
 * the exit state and whether to wait for the agent to stop. A JVM shutdown hook covers a process
 * that ends without any request. Stopping runs at most once, guarded by the stopped flag, and a
 * stop that throws turns the exit code into CRASH.
 */
package com.raldaro.adk;

import com.raldaro.adk.comm.CommsException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.configuration.DiagnosticServerEnvironment;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.constants.ControlCommands;
import com.raldaro.adk.constants.FileAndDirConstants;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.agent.AgentCollectorOwner;
import com.raldaro.adk.runtime.product.Product;
import com.raldaro.adk.runtime.service.Service;
import com.raldaro.adk.util.Version;
import com.raldaro.adk.util.log.AgentLogManager;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.ntservice.SCMEventManager;
import com.raldaro.adk.util.security.Encryptor;
import com.raldaro.adk.util.security.Role;
import com.raldaro.adk.util.support.Snapshot;
import com.raldaro.adk.util.support.elements.RuntimeStatistics;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.jdom.Element;

/**
 * Starts the Diagnostic Server: builds the environment from the configuration directory, starts
 * the environment and the agent, and stops them on request (control command, service, SCM) or when
 * the process exits. The process exit code is that of the AgentExitState asked for. It is also the
 * owner of an AgentCollector: PicoContainer hands it, found by type in the topmost container, to
 * the AgentCollector of a COLLECTOR definition.
 */
public class Launcher implements ApplicationController, ServerMessageListener, RuntimeStatisticsProvider, AgentCollectorOwner {

  /**
   * Shared by all static and instance methods; start, stop, exit and fatal start-up errors are all
   * reported through it.
   */
  private static final Log log = new Log(Launcher.class);

  /**
   * Read once, when the class loads, from the system property; setting the property later has no
   * effect.
   */
  private static final boolean developerMode = Boolean.getBoolean(AgentProperties.DEVELOPER_MODE);

  /**
   * Static because the static getter is called without a Launcher; it holds the result of the last
   * constructor run.
   */
  private static boolean bad10VersionDetected;

  private final DiagnosticServerEnvironment environment;
  private final Agent agent;
  /**
   * Counted down once by the first shutdown request; main waits on it, and the shutdown hook uses
   * a non-zero count to tell that no request was made.
   */
  private final CountDownLatch shutdownRequested = new CountDownLatch(1);
  /**
   * Read by main and by the shutdown hook after the latch or the stop, so it is volatile; STOP is
   * the code used when the process ends without a request.
   */
  private volatile AgentExitState exitState = AgentExitState.STOP;
  /**
   * Written by the request that counts the latch down; false makes main exit without stopping the
   * agent.
   */
  private volatile boolean waitForPluginsToDie = true;
  /**
   * Only read and written while holding this Launcher's monitor, so the agent is stopped at most
   * once.
   */
  private boolean stopped = false;
  /**
   * Created on the first SUPPORT command and kept for later ones, so one Snapshot decides whether
   * a bundle is already being produced.
   */
  private volatile Snapshot snapshot;

  public static boolean isDeveloperMode() {
    return developerMode;
  }

  /**
   * True when the newest ConfVersion file of the conf directory is ConfVersion.10.0: a 10.0 build
   * was the last to upgrade the conf, so the 9.5.1 to 10 upgrade is run over it again.
   */
  public static boolean isBad10VersionDetected() {
    return bad10VersionDetected;
  }

  public static String prefixMessageWithAgentName(String message) {
    // Gives every start, stop and exit line the same leading display name.
    return AgentProperties.AGENT_DISPLAY_NAME + " " + message;
  }

  public static void main(String[] args) {
    // Several classes read these directories straight from their system properties.
    System.setProperty(AgentProperties.CONF_DIR, AgentProperties.getConfDirectory());
    // The directories are resolved before anything is built, so the properties are already set
    // when the constructor runs.
    System.setProperty(AgentProperties.LOG_DIR, AgentProperties.getLogDirectory());
    final Launcher launcher;
    try {
      // Any Throwable from building or starting, Errors included, ends the process with
      // CATASTROPHE; the shutdown hook is only added after a successful start.
      launcher = new Launcher(new File(AgentProperties.getConfDirectory()));
      launcher.start();
    } catch (Throwable t) {
      log.fatal(prefixMessageWithAgentName("failed to start"), t);
      t.printStackTrace();
      exit(AgentExitState.CATASTROPHE, false);
      return;
    }
    // Registered only after start succeeds, so a process that failed to start never tries to stop
    // an agent.
    Runtime.getRuntime().addShutdownHook(new Thread("Stop " + AgentProperties.AGENT_DISPLAY_NAME) {
      @Override
      public void run() {
        // The process is ending without a shutdown request (e.g. a signal): stop cleanly.
        if (launcher.shutdownRequested.getCount() > 0) {
          launcher.shutdown(true);
          // Passes halt true, because this runs inside a shutdown hook.
          exit(launcher.exitState, true);
        }
      }
    });
    try {
      // An interrupt is ignored and treated like a request, so the process then ends with whatever
      // exitState holds, STOP if no request was made.
      launcher.shutdownRequested.await();
    } catch (InterruptedException ignore) {
    }
    if (launcher.waitForPluginsToDie) {
      // Skipped after an abort, which asked not to wait, so a stuck agent cannot keep the process
      // alive.
      launcher.shutdown(true);
    }
    // System.exit runs the shutdown hook, but the latch is already at zero by then, so the hook
    // does nothing.
    exit(launcher.exitState, false);
  }

  /**
   * Ends the process with the exit state's code; from a shutdown hook the process is halted, since
   * System.exit must not be called there.
   */
  private static void exit(AgentExitState state, boolean halt) {
    String text = prefixMessageWithAgentName("exits with code " + state.getCode() + " (" + state + ": " + state.getText() + ")");
    log.info(text);
    System.out.println(text);
    // The same text also goes to the system event log, at the severity the exit state gives.
    SCMEventManager.logSystemEvent(state.getEventLogSeverity(), text, state.getCode());
    if (halt) {
      Runtime.getRuntime().halt(state.getCode());
    }
    // Reached only when halt is false, since halt does not return.
    System.exit(state.getCode());
  }

  public Launcher(File confDir) throws ADKException {
    log.info("Framework build: " + Build.getBuildVersion() + " (" + Build.getBuildNumber() + ") on " + Build.getBuildDate());
    Version latest = null;
    // list returns null when confDir is not a readable directory; that case is handled like an
    // empty directory.
    String[] confVersions = confDir.list();
    for (String name : confVersions == null ? new String[0] : confVersions) {
      if (name.startsWith(FileAndDirConstants.CONF_VERSION_FILE + ".")) {
        // The version is the text after the name's first dot: ConfVersion.9.5.1 gives 9.5.1.
        Version version = new Version(name.substring(name.indexOf('.') + 1));
        // Keeps the greatest version seen; with 9.5.1 and 10.0 present, latest ends as 10.0.
        latest = (latest == null || version.compareTo(latest) > 0) ? version : latest;
      }
    }
    // Equal to 10.0 exactly; 10.0.1 or 9.5.1 leave the flag false.
    bad10VersionDetected = latest != null && latest.compareTo(new Version("10.0")) == 0;
    // A conf without ConfVersion files is taken as current, as UpgradeManager does.
    boolean upgradeRequired = latest != null && latest.compareTo(new Version(Build.getBuildVersion())) < 0;
    environment = new DiagnosticServerEnvironment(confDir, upgradeRequired);
    agent = new Agent(environment);
    // An inner class of the agent, so the handler passes environment events on to this agent
    // instance.
    environment.addEventHandler(agent.new DSEnvironmentEventHandler());
    // Registered before start, so components created while the environment starts can look these
    // up by type.
    environment.addTopmostSingleton(ApplicationController.class, this);
    environment.addTopmostSingleton(Agent.class, agent);
    environment.addTopmostSingleton(Encryptor.class, Encryptor.getInstance());
    // Lets service control events from the operating system reach the shutdown methods here.
    SCMEventManager.setDiagnosticServerController(this);
  }

  /**
   * Starts the agent, which starts the environment and its services, then lets clients connect.
   */
  public void start() throws CommsException {
    agent.start();
    // Opened only after agent.start returns, so no client connects before the services are
    // running.
    environment.getCommunicationsService().acceptConnections();
    StringBuilder names = new StringBuilder();
    for (Service service : environment.getServices()) {
      // A separator goes before every name but the first: services A and B give "A, B".
      names.append(names.length() == 0 ? "" : ", ").append(service.getName());
    }
    String text = prefixMessageWithAgentName("started; services started: " + names + "; listening on "
        + environment.getCommunicationsService().getAgentAddress());
    log.info(text);
    System.out.println(text);
  }

  /**
   * Stops the agent and its environment, once. With waitForPluginsToDie false the stop runs on its
   * own thread and the caller does not wait for it.
   */
  public void shutdown(boolean waitForPluginsToDie) {
    if (!waitForPluginsToDie) {
      // The new thread calls back with true, so the stop itself always runs under the monitor
      // below.
      new Thread(() -> shutdown(true), "Stop " + AgentProperties.AGENT_DISPLAY_NAME).start();
      return;
    }
    // main and the shutdown hook may both call this; the monitor and flag let only the first stop
    // the agent, and the second waits until it has finished.
    synchronized (this) {
      if (stopped) {
        return;
      }
      stopped = true;
      log.info(prefixMessageWithAgentName("is stopping"));
      try {
        agent.stop();
      } catch (RuntimeException e) {
        log.error(prefixMessageWithAgentName("failed to stop cleanly"), e);
        // Main and the hook read exitState only after this call, so a failed stop always changes
        // the exit code to CRASH.
        exitState = AgentExitState.CRASH;
      }
    }
  }

  /**
   * Asks the main thread to stop the agent and end the process with the exit state's code. The first
   * request wins.
   */
  @Override
  public void shutdown(AgentExitState pExitState, boolean pWaitForPluginsToDie) {
    // The monitor makes the check and the countdown one step, so two concurrent requests cannot
    // both set the state.
    synchronized (shutdownRequested) {
      if (shutdownRequested.getCount() > 0) {
        log.info(prefixMessageWithAgentName("shutdown requested: " + pExitState));
        // Both fields are written before countDown, so main sees them once await returns.
        exitState = pExitState;
        waitForPluginsToDie = pWaitForPluginsToDie;
        shutdownRequested.countDown();
      }
    }
  }

  /**
   * A requested restart ends the process with the RESTART code, otherwise with the exit state's.
   */
  @Override
  public void shutdown(AgentExitState pExitState, Throwable cause, boolean restartRequired) {
    log.info(prefixMessageWithAgentName("shutdown (" + pExitState + ", restart " + restartRequired + ")"), cause);
    // A restart request replaces the given state, so SHUTDOWN with restart true exits with the
    // RESTART code; the agent is always stopped first.
    shutdown(restartRequired ? AgentExitState.RESTART : pExitState, true);
  }

  /**
   * Ends the process with the exit state's code without waiting for the agent to stop, since what
   * went wrong (e.g. a deadlock) may keep it from stopping.
   */
  @Override
  public void abortDueToSomethingWrong(AgentExitState pExitState, Throwable cause) {
    log.fatal(prefixMessageWithAgentName("aborts (" + pExitState + ")"), cause);
    // With false, main skips the stop and exits straight away.
    shutdown(pExitState, false);
  }

  @Override
  public Agent getAgent() {
    return agent;
  }

  @Override
  public boolean isPlaybackDisabled() {
    // Playback is off exactly when the product does not use it.
    return !Product.getProduct().isUsingPlayback();
  }

  @Override
  public Collection<MessageType> getMessageTypes() {
    // Only control command messages are routed to processMessage.
    return Collections.singletonList(MessageType.CONTROL_COMMAND);
  }

  /**
   * Control commands sent by Aardvark. Each needs the ADMIN role.
   */
  @Override
  public Message processMessage(Message msg) throws ProcessMessageException {
    // Read before the privilege check so the refusal can name the command.
    String command = msg.getProperty(ControlCommands.COMMAND);
    // Checked before anything is logged or done, so a caller below ADMIN changes nothing.
    if (msg.getPrincipal().hasLessPrivilegesThan(Role.ADMIN)) {
      throw new ProcessMessageException("Insufficient privileges for control command " + command);
    }
    log.info("Control command " + command + " from " + msg.getPrincipal());
    // The default reply; MONITOR and SUPPORT replace it with a reply of their own type.
    Message reply = new Message(msg, MessageType.SIMPLE_RESPONSE);
    try {
      if (ControlCommands.SHUTDOWN.equals(command)) {
        // Only counts the latch down; the reply goes back before the main thread stops the agent.
        shutdown(AgentExitState.STOP, true);
      } else if (ControlCommands.CLEAR_VERSIONED_FILENAMES.equals(command)) {
        agent.clearResolvedFilenames();
      } else if (ControlCommands.LOGGING.equals(command)) {
        // A message without XML data has no property elements; getChildren gives an untyped list,
        // hence the cast below.
        for (Object property : msg.getXMLData() == null ? Collections.emptyList() : msg.getXMLData().getChildren("property")) {
          // Property elements with any other name are ignored; each matching one reloads the
          // logging configuration again.
          if (ControlCommands.LOGGING_RELOAD_CONF.equals(((Element) property).getAttributeValue("name"))) {
            AgentLogManager.reloadConfiguration();
          }
        }
      } else if (ControlCommands.MONITOR.equals(command)) {
        // Answered as a control command that repeats MONITOR, carrying the statistics under an
        // ADK.Data element.
        reply = new Message(msg, MessageType.CONTROL_COMMAND);
        reply.setProperty(ControlCommands.COMMAND, ControlCommands.MONITOR);
        Element data = new Element("ADK.Data");
        // The request's options property is passed through as it is, and may be null.
        RuntimeStatistics.collectRuntimeStatistics(environment, msg.getProperty("options"), data);
        reply.setXMLData(data);
      } else if (ControlCommands.SUPPORT.equals(command)) {
        // The class monitor makes concurrent SUPPORT requests share one Snapshot instead of
        // creating two.
        synchronized (Snapshot.class) {
          if (snapshot == null) {
            snapshot = new Snapshot(environment);
          }
        }
        // Null while the first bundle is still being produced for an earlier request.
        String fileName = snapshot.produceSnapshot();
        if (fileName == null) {
          throw new ProcessMessageException("A support bundle is already being produced");
        }
        reply = new Message(msg, MessageType.BINARY_LOAD);
        // The whole bundle is read into memory and sent as the binary payload of the reply.
        reply.setBinaryData(ByteBuffer.wrap(Files.readAllBytes(new File(fileName).toPath())));
      } else {
        throw new ProcessMessageException("Unknown control command " + command);
      }
    } catch (ProcessMessageException e) {
      // Passed on unchanged, so privilege, unknown-command and busy errors keep their own text.
      throw e;
    } catch (Exception e) {
      // Any other failure, such as an IOException while reading the bundle, is wrapped with the
      // command name.
      throw new ProcessMessageException("Control command " + command + " failed", e);
    }
    return reply;
  }

  @Override
  public Map<String, ?> getRuntimeStatistics() {
    Map<String, Object> stats = new HashMap<>();
    stats.put("Configuration Directory", AgentProperties.getConfDirectory());
    stats.put("Developer Mode", developerMode);
    stats.put("Bad 10 Version Detected", bad10VersionDetected);
    // Shows the requested exit state once a request was made, and "no" before.
    stats.put("Shutdown Requested", shutdownRequested.getCount() == 0 ? exitState : "no");
    return stats;
  }

  @Override
  public String getName() {
    // The simple class name, Launcher here.
    return getClass().getSimpleName();
  }
}
