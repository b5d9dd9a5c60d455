/*
 * Relays numeric service control events to registered listeners and writes entries to the system
 * event log through a native method. The single instance is created lazily by getInstance, which
 * also registers a listener that shuts the launcher down and exits the JVM on event IDs 1 or 3.
 * The launcher is held in a static field set by setDiagnosticServerController. logSystemEvent only
 * reaches native code once getInstance has run.
 */
package com.raldaro.adk.util.ntservice;

import com.raldaro.adk.AgentExitState;
import com.raldaro.adk.Launcher;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SCMEventManager
{

    private static final Log log = new Log(SCMEventManager.class);

    private static SCMEventManager singletonInstance;
    /**
     * Read only when the shutdown thread runs, so it may be set before or after getInstance. If it
     * is still null, shutdown is skipped and the JVM exits anyway.
     */
    private static Launcher launcher;

    private final List<SCMEventListener> listeners;

    private SCMEventManager() {
        listeners = Collections.synchronizedList(new ArrayList<SCMEventListener>());
    }

    public void dispatchSCMEvent(int pEventID) {
        if (log.isDebug()) {
            log.debug("dispatchSCMEvent(" + pEventID + ")");
        }
        ServiceControlManagerEvent eventObj = new ServiceControlManagerEvent(pEventID);
        // Holding the list's lock blocks add and remove from other threads during delivery. A
        // listener must not change the list from inside its callback, since the for-each iterator
        // would then fail.
        synchronized (listeners) {
            for (SCMEventListener listener : listeners) {
                listener.eventHasOccurred(eventObj);
            }
        }
    }

    public void addListener(SCMEventListener pSCMEventListener) {
        if (log.isDebug()) {
            log.debug("addListener(" + pSCMEventListener + ")");
        }
        this.listeners.add(pSCMEventListener);
    }

    public void removeListener(SCMEventListener pSCMEventListener) {
        if (log.isDebug()) {
            log.debug("removeListener(" + pSCMEventListener + ")");
        }
        this.listeners.remove(pSCMEventListener);
    }

    public static SCMEventManager getInstance() {
        if (log.isDebug()) {
            log.debug("getInstance()");
        }
        // The shutdown listener is registered only on the first call, so later calls return the
        // same manager without adding a second one.
        if (singletonInstance == null) {
            singletonInstance = new SCMEventManager();
            // manage the shutdown of the agent as a result of the
            // windows SCM stopping the agent.
            singletonInstance.addListener(new SCMEventListener()
            {

                @Override
                public void eventHasOccurred(ServiceControlManagerEvent pSCMEvent) {
                    // translate SCM events 3 and 1 into a launcher.shutdown()
                    if (pSCMEvent.getEventID() == 3 || pSCMEvent.getEventID() == 1) {
                        // start the shutdown sequence in a new thread
                        new Thread(new Runnable()
                        {
                            // Runs on its own thread so dispatchSCMEvent returns without waiting
                            // for the shutdown and the exit.
                            public void run() {
                                System.out.print("About to call launcher.shutdown()");
                                if (launcher != null) {
                                    launcher.shutdown(false);
                                }
                                System.out.print("About to call System.exit()");
                                System.exit(AgentExitState.STOP.getCode());
                            }
                        }, "ShutdownFromSCM").start();
                    }
                }
            });
        }
        return singletonInstance;
    }

    public static boolean logSystemEvent(EventLogSeverity severity, String errText, int errCode) {
        if (log.isDebug()) {
            log.debug("logSystemEvent(" + severity + ", " + errText + ", " + errCode + ")");
        }
        boolean retval;
        // Returns false without touching native code until getInstance has created the manager.
        if (singletonInstance == null) {
            // bail out early...
            retval = false;
        } else {
            try {
                logSystemEventImpl(severity.getWinValue(), errText, errCode);
                retval = true;
            } catch (VirtualMachineError vme) {
                throw vme;
            } catch (final Throwable th) {
                System.err.println("Failed to log to SystemEventLog");
                th.printStackTrace();
                log.error("Failed to log to SystemEventLog", th);
                retval = false;
            }
        }
        return retval;
    }

    public static void setDiagnosticServerController(Launcher launcher) {
        if (log.isDebug()) {
            log.debug("setDiagnosticServerController(" + launcher + ")");
        }
        SCMEventManager.launcher = launcher;
    }

    private static native void logSystemEventImpl(int eventSeverity, String msg, int msgID);
}
