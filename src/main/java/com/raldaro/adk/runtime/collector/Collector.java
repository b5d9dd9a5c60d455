package com.raldaro.adk.runtime.collector;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.CollectorContentComponent;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ErrorAction;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.service.Service;
import com.raldaro.adk.util.log.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Collectors are services which collect data from some target.
 * <p/>
 * <p>The collector has capabilities to connect and disconnect from its target and
 * to execute commands against it.</p>
 */
public abstract class Collector extends Service
{

    private static final Log log = new Log(Collector.class);

    /**
     * Copy of the collector content's error actions keyed by error code. When there is no such
     * component it is an empty immutable map, so lookups never meet a null map.
     */
    private Map<Integer, ErrorAction> errorActionMap;


    /**
     * Serialises execute only for collectors that are not thread safe. A collector without a
     * content component counts as not thread safe.
     */
    private Lock collectorLock = new ReentrantLock();

    /**
     * Creates a new instance of Collector using the specified technology
     *
     * @param config        The configuration store associated with this object
     * @param collectorName The monitored entity name - it is assumed that this name is unique to this Agent
     * @throws ADKException Thrown if the collector definition cannot be obtained
     */
    protected Collector(ConfigurationStore config, String collectorName) throws ADKException
    {
        // The configuration's root definition serves as the provider for the new collector
        // definition.
        this(config, new CollectorDefinition(config.getRootDefinition(), collectorName));
    }

    /**
     * Creates a new instance of Collector from its definition
     */
    protected Collector(ConfigurationStore pConfig, CollectorDefinition pDefinition)
    {
        super(pConfig, pDefinition);
        // Reads the definition set by the superclass constructor, so it must run after it.
        loadErrorActions();
    }

    private void loadErrorActions()
    {
        CollectorDefinition collectorDefinition = this.getRuntimeDefinition();

        CollectorContentComponent collectorContentComponent = (CollectorContentComponent)collectorDefinition.getComponent(ComponentType.COLLECTOR_CONTENT);
        // A new HashMap copy, so it changes only when loadErrorActions runs again on a
        // COLLECTOR_CONTENT update.
        errorActionMap = (collectorContentComponent != null) ? new HashMap<Integer, ErrorAction>(collectorContentComponent.getErrorActions()) : Collections.<Integer, ErrorAction>emptyMap();
    }

    /**
     * Connect to the target system
     *
     * @param connection the connection to connect
     * @throws ConnectionException if connection fails
     */
    public void connect(Connection connection) throws ConnectionException
    {
        // The base implementation only rejects calls before start; subclasses add the real work.
        if (!isStarted())
        {
            throwNotStartedException("connect");
        }
    }

    private void throwNotStartedException(String message) throws ConnectionException
    {
        throw new ConnectionException("Collector '" + this.getName() + "' is unable to " + message + "; it is not started");
    }

    /**
     * Disconnect from the target system.  Clean up any loose ends here.  If multiple connections supported keep track of them and only disconnect
     * connection that was requested
     *
     * @param connection the connection to close
     */
    public void disconnect(Connection connection) throws ConnectionException
    {
        if (!isStarted())
        {
            throwNotStartedException("disconnect");
        }
    }

    /**
     * Kill connection, or tidy up return on error.  If this is called the result is unknown.
     *
     * @param toKillConnection the connection to kill
     */
    public void kill(Connection toKillConnection) throws ConnectionException
    {
        if (!isStarted())
        {
            throwNotStartedException("kill connection");
        }
    }

    /**
     * Reloads the collector. Does nothing by default.
     */
    public void reload()
    {

    }

    /**
     * Executes a command on this collector, locking the collector if it is not thread safe, and records the outcome in the procedure result.
     *
     * @param procResult   the result holder for this command
     * @param connection   the connection to execute commands
     * @param command      the command to be run
     * @param failOnSilent the failure settings; if silent, a failed result is marked as a silent failure
     */
    public void execute(Connection connection, Command command, ProcedureResult procResult, Failure failOnSilent)
    {
        assert procResult != null : "Cannot execute with a null procedure result";

        // A finish time of -1 means none and is passed on as 0.
        long overridingTimeStamp =
                procResult.getFinishTime() == -1 ? 0 : procResult.getFinishTime();

        // The command starts out invalid, so only an implementation that sets it valid earns
        // EXECUTION_SUCCESS.
        command.setValid(false);
        try
        {
            if (isThreadSafe())
            {
                if (log.isDebug())
                {
                    log.debug(this + ".execute() - calling unsynched collector.execute() on " + this);
                }
                this.execute(connection, command, overridingTimeStamp);
            }
            else
            {
                if (log.isDebug())
                {
                    log.debug(this + ".execute() - calling synched collector.execute() on " + this);
                }
                // Unlock happens only when tryLock succeeded, because unlocking a lock this thread
                // does not hold throws IllegalMonitorStateException.
                boolean locked = false;
                try
                {
                    locked = lock();
                    if (locked)
                    {
                        this.execute(connection, command, overridingTimeStamp);
                    }
                    else
                    {
                        // The command is not run when the lock is not obtained within five minutes
                        // or the wait is interrupted.
                        procResult.fail(command.getArguments(), failOnSilent, ExitStatus.EXECUTION_TIMEOUT, null, "Failed to lock collector. Collector is not thread safe and is blocked executing another procedure");
                    }
                }
                finally
                {
                    if (locked)
                    {
                        unlock();
                    }
                }
            }

            if (command.isValid())
            {
                procResult.setExitStatus(ExitStatus.EXECUTION_SUCCESS);
            }
            // Silent marking applies only to failed results whose failure setting is silent.
            if (procResult.hasFailed() && failOnSilent.isSilent())
            {
                procResult.setSilentFailure(true);
            }
        }
        catch (ADKException adke)
        {
            // An exception always leaves the command invalid, even if the implementation had
            // marked it valid.
            command.setValid(false);
            procResult.fail(command.getArguments(), failOnSilent, ExitStatus.EXECUTION_FAILURE, adke);
            if (procResult.hasFailed() && failOnSilent.isSilent())
            {
                procResult.setSilentFailure(true);
            }
        }
    }

    /**
     * Actually execute the command on the collector (see 'execute'). This command is called in a thread-safe manner (if the collector is not thread safe)
     *
     * @param connection the connection to execute
     * @param command    the command
     * @param overridingTimeStamp the finish time of the procedure result, or 0 if none is set
     */
    public abstract void execute(Connection connection, Command command, long overridingTimeStamp) throws ADKException;

    /**
     * Get the ErrorAction corresponding to a given ErrorCode.
     *
     * @param pErrorCode The ErrorCode of the ErrorAction to obtain.
     * @return The ErrorAction, or null if no ErrorCode matches the input supplied.
     */
    public ErrorAction getErrorAction(int pErrorCode)
    {
        return errorActionMap.get(pErrorCode);
    }

    /**
     * Obtain the error counts of the collector's error actions.
     */
    @Override
    public Map<String, ?> getRuntimeStatistics()
    {
        // Always returns a map and never null, even when there are no error actions.
        Map<String, Integer> stats = new HashMap<String, Integer>();
        if (errorActionMap == null || errorActionMap.isEmpty())
        {
            return stats;
        }

        for (ErrorAction ea : errorActionMap.values())
        {
            // The default action gets the label "default"; others are keyed by code, e.g. code 42
            // becomes "Error (actioned) - 42".
            if (ea.getCode() == ErrorAction.DEFAULT_ERROR_CODE.intValue())
            {
                stats.put("Error (actioned) - default", ea.getErrorCount());
            }
            else
            {
                stats.put("Error (actioned) - " + ea.getCode(), ea.getErrorCount());
            }
        }
        return stats;
    }

    public Map<String, String> getProperties()
    {
        final PropertiesComponent pc = (PropertiesComponent)getRuntimeDefinition().getComponent(ComponentType.PROPERTIES);
        // With assertions disabled, a missing component fails on the next line with
        // NullPointerException.
        assert pc != null : "PropertiesComponent must be set in Collector";

        return pc.asMap();
    }

    @Override
    public String getProperty(String propName)
    {
        final CollectorDefinition collectorDefinition = this.getRuntimeDefinition();
        assert collectorDefinition != null : "CollectorDefinition must be set in Collector";
        return collectorDefinition.getStringPropertyValue(propName);
    }

    @Override
    public void applyConfiguration(Map<ComponentType, Component> componentMap) throws ADKException
    {
        // TECHNOLOGY and PROPERTIES need no action because they are read from the definition on
        // each call. Any other type throws, and later types in the map are not handled.
        for (ComponentType componentType : componentMap.keySet())
        {
            switch (componentType)
            {
                case COLLECTOR_CONTENT:
                    loadErrorActions();
                    break;

                case TECHNOLOGY:
                case PROPERTIES:
                    break;

                default:
                    throw new ADKException("Unsupported component type: " + componentType);
            }
        }
    }


    public boolean isThreadSafe()
    {
        CollectorContentComponent collectorContentComponent =
                (CollectorContentComponent)getRuntimeDefinition().getComponent(ComponentType.COLLECTOR_CONTENT);
        if (collectorContentComponent == null)
        {
            return false;
        }
        return collectorContentComponent.isThreadsafe();
    }

    /**
     * Locks the collector's lock, waiting at most five minutes.
     *
     * @return true if locked
     */
    public boolean lock()
    {
        try
        {
            // Waits up to five minutes; an interruption counts as failure to lock.
            return collectorLock.tryLock(5, TimeUnit.MINUTES);
        }
        catch (InterruptedException e)
        {
            return false;
        }
    }


    /**
     * Unlocks the collector's lock. If the current thread is not the holder of the lock then an IllegalMonitorStateException will be thrown.
     */
    public void unlock()
    {
        collectorLock.unlock();
    }

}
