/*
 * Manages one named connection of a connection owner, taking it through connect, command execution
 * and disconnect by way of a collector, and running the definition's on-connect and on-disconnect
 * procedures through the owner. The shared state is connectionState, errorInformation and the
 * connectionIsBad flag; a collector reports trouble during execute through raiseError, and execute
 * then moves the connection into an error state via putIntoInErrorState. Failures raise a
 * CONNECTION_FAILURE operational alarm on the owner, keyed by the definition's name and display
 * name, and a successful connect clears it. verify is the periodic check: it reconnects
 * connections in error and availability connections that are not connected, and it disconnects
 * idle ones once the idle timeout has passed. connect, execute and disconnect each refresh
 * lastUsedTimeMS, and isTimedOut measures idleness from it.
 */
package com.raldaro.adk.runtime.connection;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.ErrorInformation;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ConnectionContentComponent;
import com.raldaro.adk.configuration.component.ConnectionType;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.runtime.collector.Collector;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.ConnectionException;
import com.raldaro.adk.runtime.collector.ConnectionState;
import com.raldaro.adk.runtime.collector.InvalidCredentialsException;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.RateReExecution;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.util.log.Log;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class Connection extends RuntimeObject {

	/**
	 * The logger instantiated for this class.
	 */
	private static final Log log = new Log(Connection.class);

	/**
	 * Taken from the definition name of the path given to the constructor.
	 */
	private final String name;
	
	/**
	 * Starts as DISCONNECTED and becomes CONNECTED only after collector.connect returns.
	 * putIntoInErrorState sets IN_ERROR or DISCONNECTED_RECONNECT_MANUALLY, and setState can
	 * assign any value with no side effects.
	 */
	private ConnectionState connectionState;
	/**
	 * The constructor looks this up without a null check, so it can be null until findCollector
	 * runs. connect fails with a ConnectionException while it is null.
	 */
	private Collector collector;
	private final ConnectionOwner connectionOwner;
	/**
	 * Replaced as a whole by putIntoInErrorState, and cleared through clear() by connect, execute
	 * and executeOnConnectProcs. raiseError writes into whatever object this currently holds.
	 */
	private ErrorInformation errorInformation = new ErrorInformation();
	/**
	 * Opaque per-connection object. getContext and getUserConnection both return it.
	 */
	private Object context;

	/**
	 * Refreshed at the start of connect, around execute and at the start of doDisconnect.
	 * isTimedOut compares the time since this value against the idle timeout.
	 */
	private final AtomicLong lastUsedTimeMS = new AtomicLong(0L);

	private final ConnectionDefinition connectionDefinition;

	/**
	 * execute resets this to false before calling the collector and reads it afterwards.
	 * raiseError or putIntoInErrorState setting it during that call makes execute treat the
	 * connection as broken.
	 */
	private final AtomicBoolean connectionIsBad = new AtomicBoolean(false);

	/**
	 * While true, connect skips executeOnConnectProcs.
	 */
	private volatile boolean executingOnConnectProcedures = false; 
	/**
	 * While true, isTimedOut reports false, so verify cannot disconnect a connection in the middle
	 * of a procedure.
	 */
	private volatile boolean executingProcedure = false;

	/**
	 * Consulted by getProperty before the PROPERTIES component and the owner.
	 */
	private Arguments arguments;

	/**
	 * Creates a Connection object from connection definition
	 * 
	 * @param path
	 *            The path of the connection definition
	 */
	public Connection(ConnectionOwner connectionOwner, DefinitionPath path) throws ADKException {
		// The definition is built from the owner's definition provider and the given path. It is
		// read back from the superclass and cast at the line below.
		super(new ConnectionDefinition(connectionOwner.getDefinitionProvider(), path));
		name = path.getDefinitionName();
		connectionDefinition = (ConnectionDefinition) getRuntimeDefinition();
		this.connectionOwner = connectionOwner;
		connectionState = ConnectionState.DISCONNECTED;
		assert connectionOwner.getDefinitionPath() != null : "Connection owner must have a path";
		// No exception is thrown here if the collector is missing. The missing collector surfaces
		// later as a ConnectionException in connect.
		collector = this.connectionOwner.findCollector(connectionDefinition.getCollectorName());
		this.lastUsedTimeMS.set(System.currentTimeMillis());
	}

	public ConnectionType getConnectionType() {
		ConnectionDefinition definition = (ConnectionDefinition) getRuntimeDefinition();
		return definition.getConnectionType();
	}

	protected ConnectionOwner getConnectionOwner() {
		return connectionOwner;
	}


	public ConnectionState getState() {
		return connectionState;
	}

	public void setArguments(Arguments pArguments) {
		arguments = pArguments;
	}

	public String getTechnologyAndBrand() {
		return connectionOwner.getTechnologyAndBrand();
	}

	@Override
	public void applyConfiguration(final Map<ComponentType, Component> components) throws ADKException {
		// A failed disconnect has already put the connection into error state, so it is ignored
		// here to let reconfiguration go on. A connection that is not CONNECTED returns early from
		// disconnect.
		try {
			disconnect();
		}
		catch(ConnectionException ce) {
			// ignore
		}
		errorInformation.clear();
		// Throws ADKException if the collector is still missing, before connect is tried.
		findCollector();
		connect();
	}

	/**
	 * Find/Locate/Lookup the associated collector
	 */
	private final void findCollector() throws ADKException {
		// Re-resolves the collector by name, so a collector replaced in the owner is picked up
		// here.
		collector = connectionOwner.findCollector(connectionDefinition.getCollectorName());
		if (collector == null) {
			if (log.isDebug())
				log.debug("A collector named " + connectionDefinition.getCollectorName() + " does not exist");
			throw new ADKException("A collector named " + connectionDefinition.getCollectorName() + " does not exist");
		}
	}

	/**
	 * Connect to the connection and execute version detect successful
	 */
	public void connect() throws ConnectionException {
		// Connect failures raise an alarm only for connections that are not availability
		// connections.
		boolean raiseAlarmOnError = !connectionDefinition.getConnectionType().isAvailabilityConnection();
		lastUsedTimeMS.set(System.currentTimeMillis());
		errorInformation.clear();
		// lastUsedTimeMS and errorInformation are already updated before this early return, so a
		// repeated connect still counts as a use.
		if (connectionState == ConnectionState.CONNECTED) {
			if (log.isDebug())
				log.debug(this + ": attempted connect ignored, already connected");
			return;
		}
		try {
			if (collector == null) {
				if (log.isDebug())
					log.debug("A collector named " + connectionDefinition.getCollectorName() + " does not exist");
				throw new ConnectionException(
						"A collector named " + connectionDefinition.getCollectorName() + " does not exist");
			}
			collector.connect(this);
		} catch (InvalidCredentialsException invalidCredsExcep) {
			putIntoInErrorState(invalidCredsExcep.getErrorInformation(), raiseAlarmOnError,
					ConnectionState.DISCONNECTED_RECONNECT_MANUALLY);
			if (log.isDebug())
				log.debug(this + ": attempted connect failed with invalid credentials", invalidCredsExcep);
			throw invalidCredsExcep;
		} catch (ConnectionException exception) {
			// Any other failure goes through the two-argument overload, which records
			// CONNECTION_ERROR with a user-friendly message and sets IN_ERROR.
			putIntoInErrorState(exception, raiseAlarmOnError);
			if (log.isDebug())
				log.debug(this + ": attempted connect failed", exception);
			throw exception;
		}
		// The state is set before the on-connect procedures run, so procedures run through the
		// owner see a connected connection. If one of them fails, the error state overrides this
		// value and the exception leaves connect before the alarm is cleared.
		connectionState = ConnectionState.CONNECTED;
		if (log.isDebug())
			log.debug(this + ": connected");

		if (!executingOnConnectProcedures) {
			executeOnConnectProcs();
		}

		// Clear any connection failure alarm now that the connection is established.
		connectionOwner.clearOperationalAlarm(
				OperationalRuleType.CONNECTION_FAILURE, new KeyPair(this.getRuntimeDefinition().getName(), this.getRuntimeDefinition().getDisplayName()));
	}

	/**
	 * Wraps the exception's user-friendly message in CONNECTION_ERROR information and passes a
	 * null state, which yields IN_ERROR.
	 */
	private void putIntoInErrorState(final Exception excepHappened, boolean raiseAlarmOnError) {
		putIntoInErrorState(new ErrorInformation(
				ExitStatus.CONNECTION_ERROR, new String[] { ADKException.getUserFriendlyMessage(excepHappened) }), raiseAlarmOnError, null);
	}

	/**
	 * Uses the exception's own error information and the given target state, where null means
	 * IN_ERROR.
	 */
	private void putIntoInErrorState(final ConnectionException excepHappened, boolean raiseAlarmOnError, ConnectionState pConnectionState) {
		putIntoInErrorState(excepHappened.getErrorInformation(), raiseAlarmOnError, pConnectionState);
	}

	/**
	 * Takes the connection down: it disconnects the collector, stores the error, sets the state,
	 * marks the connection bad and can raise an alarm. The alarm reads errorInformation after the
	 * assignment below, so it carries the new error.
	 */
	private void putIntoInErrorState(final ErrorInformation pErrorInformation, boolean raiseAlarmOnError, ConnectionState pConnectionState) {
		assert this.errorInformation != null : "errorInformation is a required parameter";
		if (log.isDebug()) {
			log.debug(this + ".putIntoInErrorState() " + this.errorInformation);
		}
		// Disconnect failures are only logged, so the error state is recorded even when the
		// collector cannot disconnect.
		try {
			if (collector != null)
				collector.disconnect(this);
		} catch (ConnectionException connectionException) {
			if (log.isDebug()) {
				log.debug(this + " error disconnecting ", connectionException);
			}
		}

		this.errorInformation = pErrorInformation;
		if (pConnectionState == null) {
			connectionState = ConnectionState.IN_ERROR;
		} else {
			connectionState = pConnectionState;
		}
		connectionIsBad.set(true);


		if (raiseAlarmOnError)
		{
			connectionOwner.raiseOperationalAlarm(OperationalRuleType.CONNECTION_FAILURE, 
					new KeyPair(this.getRuntimeDefinition().getName(), this.getRuntimeDefinition().getDisplayName()), 
					errorInformation.getErrorCodeAsString(), errorInformation.toLocalizedString(null, true),
					null, true);			
		}
	}

	/**
	 * Runs one command through the collector and turns collector-reported problems into a failed
	 * ProcedureResult. The error from the previous call is cleared and the bad flag is reset
	 * first, so only problems raised during this call count.
	 */
	public void execute(final Command command, final ProcedureResult procedureResult, final Failure failure) {
		executingProcedure = true;
		lastUsedTimeMS.set(System.currentTimeMillis());
		clearError();
		try {
			connectionIsBad.set(false);
			collector.execute(this, command, procedureResult, failure);
			// A bad flag fails the result silently with FAILED_TO_GET_CONNECTION and puts the
			// connection into error state. If the collector set DISCONNECTED_RECONNECT_MANUALLY
			// during the call, that state is kept; otherwise the state becomes IN_ERROR.
			if (connectionIsBad.get()) {
				// Something happened - connection may be in bad shape.
				final ConnectionException ce = new ConnectionException(errorInformation);
				procedureResult.fail(command.getArguments(), Failure.IS_SILENT,
						ExitStatus.FAILED_TO_GET_CONNECTION,
						null, ExitStatus.FAILED_TO_GET_CONNECTION.getExitMessage());

				if (ConnectionState.DISCONNECTED_RECONNECT_MANUALLY == connectionState) {
					putIntoInErrorState(ce, !getConnectionType().isAvailabilityConnection(), connectionState);
				} else {
					putIntoInErrorState(ce, !getConnectionType().isAvailabilityConnection(), null);
				}

				// Availability connections report an unplanned outage to the owner instead of
				// raising the alarm, because the raise flag above is false for them.
				if (getConnectionType().isAvailabilityConnection())
					connectionOwner.startUnplannedOutage(this, ce);
			} else if (this.getErrorInformation().isSet()) {
				procedureResult.fail(command.getArguments(), failure, this.getErrorInformation(), ExitStatus.EXECUTION_FAILURE);				
			}
		} finally {
			// Reset in the finally block, so idle timeouts work again even if the collector
			// throws.
			executingProcedure = false;
			lastUsedTimeMS.set(System.currentTimeMillis());
		}
	}

	/**
	 * Runs version detection first, when configured. It then runs each on-connect procedure that
	 * the owner does not ignore, once with empty arguments and once more for each of SSR, health
	 * check and mobile monitoring it is scheduled for, which makes up to four runs per procedure.
	 * Any failure throws, which ends the loop and makes connect fail.
	 */
	private void executeOnConnectProcs() throws ConnectionException {
		try {
			if (log.isDebug()) {
				log.debug(this + ": executeOnConnectProcs - start");
			}
			executingProcedure = true;
			executingOnConnectProcedures = true;
			errorInformation.clear();
			// Version detection runs only for VERSION_DETECT connections that name a detection
			// procedure.
			if (connectionDefinition.getConnectionType() == ConnectionType.VERSION_DETECT && connectionDefinition.getVersionDetectionProc() != null) {
				// need to catch the exception and log it Automatically set the connection in error state and then throw the exception
				try {
					if (log.isDebug()) {
						log.debug(this + ": executeOnConnectProcs - execute version detect procedure " + connectionDefinition.getVersionDetectionProc());
					}					
					ProcedureResult procedureResult = connectionOwner.executeProcedure(connectionDefinition.getVersionDetectionProc(), Arguments.EMPTY_ARGUMENTS, 0l, null, false, Failure.IS_SILENT, RateReExecution.DISALLOWED, false);
					if (procedureResult.hasFailed()) {
						throw new ConnectionException(procedureResult.getErrorInformation());
					}
				} catch (ConnectionException e) {
					// The stored error prefixes the message with "Version detection failed", while
					// the exception rethrown below is the original one. No alarm is raised on this
					// path.
					ErrorInformation originalErrorInformation = e.getErrorInformation();
					ErrorInformation expandedErrorInformation = new ErrorInformation(originalErrorInformation.getExitStatus(),
							new String[] { "Version detection failed :  {0}",
									originalErrorInformation.toLocalizedString(null, true)});
					ConnectionException expandedConnectionException = new ConnectionException(e, expandedErrorInformation);
					putIntoInErrorState(expandedConnectionException, false);
					throw e;
				} catch (ADKException e) {
					putIntoInErrorState(e, false);
					// Non-connection ADK failures are recorded and then wrapped, so callers of
					// connect only see ConnectionException.
					throw new ConnectionException(e);
				}
			}

			List<DefinitionPath> onConnectProcedures = connectionDefinition.getOnConnectProcedures();
			if (onConnectProcedures != null) {
				final boolean isAvailabilityConnection = connectionDefinition.getConnectionType().isAvailabilityConnection();
				for (DefinitionPath definitionPath : onConnectProcedures) {
					if (!connectionOwner.isProcedureIgnored(definitionPath)) {
						executeProcedure(isAvailabilityConnection, definitionPath, Arguments.EMPTY_ARGUMENTS);
						if (connectionOwner.isProcedureScheduledForSSR(definitionPath)) {
							executeProcedure(isAvailabilityConnection, definitionPath, Arguments.createArguments(Collections.emptyMap()).putSSRArgument());
						}

						if (connectionOwner.isProcedureScheduledForHealthCheck(definitionPath)) {
							executeProcedure(isAvailabilityConnection, definitionPath, Arguments.createArguments(Collections.emptyMap()).putHealthCheckArgument());
						}

						if (connectionOwner.isProcedureScheduledForMobileMonitoring(definitionPath)) {
							executeProcedure(isAvailabilityConnection, definitionPath, Arguments.createArguments(Collections.emptyMap()).putMobileMonitoringArgument());
						}
					}
				}
			}
		} finally {
			executingOnConnectProcedures = false;
			executingProcedure = false;
		}
	}

	/**
	 * Runs one on-connect procedure and converts a failed result into a ConnectionException, which
	 * its own catch block handles. Both branches record the error state, with an alarm only for
	 * connections that are not availability connections.
	 */
	private void executeProcedure(
			final boolean isAvailabilityConnection, 
			final DefinitionPath definitionPath, 
			final Arguments args)
					throws ConnectionException 
	{
		try {
			if (log.isDebug()) {
				log.debug(this + ": executeOnConnectProcs - execute on connect procedure " + definitionPath);
			}
			ProcedureResult procedureResult = connectionOwner.executeProcedure(definitionPath, args, 0l, null, false, Failure.IS_SILENT, RateReExecution.DISALLOWED, false);
			if (procedureResult.hasFailed()) {
				throw new ConnectionException(procedureResult.getErrorInformation());
			}

		} catch (Exception e) {
			if (e instanceof ConnectionException) {
				ConnectionException ce = (ConnectionException) e;
				putIntoInErrorState(ce, !isAvailabilityConnection);
				// Availability connections rethrow at once.
				if (isAvailabilityConnection) {
					if (log.isDebug()) {
						log.debug(this + ": executeOnConnectProcs - availability connection procedure failed", e);
					}
					throw ce;
				}
			} else {
				// Other exceptions are recorded as CONNECTION_ERROR, with the EXECUTION_FAILURE
				// ordinal as the code.
				putIntoInErrorState(new ErrorInformation(ExitStatus.CONNECTION_ERROR,
						ExitStatus.EXECUTION_FAILURE.ordinal(), new String[] { ADKException.getUserFriendlyMessage(e) }),
						!isAvailabilityConnection, null);
				if (isAvailabilityConnection) {
					if (log.isDebug()) {
						log.debug(this + ": executeOnConnectProcs - availability connection procedure failed", e);
					}
					throw new ConnectionException(e);
				}
			}
			if (log.isDebug()) {
				log.debug(this + ": executeOnConnectProcs - non-availability connection procedure failed", e);
			}
			// Connections that are not availability connections reach this point and raise a
			// CONNECTION_FAILURE alarm with no error code and the exception's message, then
			// rethrow.
			connectionOwner.raiseOperationalAlarm(
					OperationalRuleType.CONNECTION_FAILURE,
					new KeyPair(
							this.getRuntimeDefinition().getName(),
							this.getRuntimeDefinition().getDisplayName()), 
							null,
							ADKException.getUserFriendlyMessage(e), 
							null, 
							true);
			throw (e instanceof ConnectionException) ? (ConnectionException) e : new ConnectionException(e);
		}		
	}

	/**
	 * Raises an alarm if the disconnect fails.
	 */
	public void disconnect() throws ConnectionException {
		doDisconnect(true);
	}

	/**
	 * Same as disconnect, but a failure only records the error state and raises no alarm.
	 */
	public void disconnectWithoutRaisingAlarm() throws ConnectionException {
		doDisconnect(false);
	}

	private void doDisconnect(boolean raiseAlarmOnError) throws ConnectionException {
		lastUsedTimeMS.set(System.currentTimeMillis());
		// Only a CONNECTED connection is disconnected. IN_ERROR and the other states return early,
		// because putIntoInErrorState already disconnected the collector.
		if (connectionState != ConnectionState.CONNECTED) {
			if (log.isDebug())
				log.debug(this + ": attempted disconnect ignored, already disconnected");
			return;
		}
		try {
			// On-disconnect procedures run before collector.disconnect, so they still have a live
			// connection.
			executeOnDisconnectProcs();
			collector.disconnect(this);
		} catch (ConnectionException exception) {
			putIntoInErrorState(exception, raiseAlarmOnError);
			if (log.isDebug())
				log.debug(this + ": attempted disconnect failed", exception);
			throw exception;
		}
		// Reached only after the collector disconnected without throwing. A throw leaves the state
		// IN_ERROR.
		connectionState = ConnectionState.DISCONNECTED;
		if (log.isDebug())
			log.debug(this + ": disconnected");
	}

	/**
	 * Uses the same run pattern as on-connect, with up to four runs per procedure that is not
	 * ignored. Setting executingProcedure keeps the idle check from firing while these run.
	 */
	private void executeOnDisconnectProcs() throws ConnectionException {
		if (log.isDebug()) {
			log.debug(this + ": executeOnDisconnectProcs - start");
		}

		try { 
			executingProcedure = true;
			List<DefinitionPath> onDisconnectProcedures = connectionDefinition.getOnDisconnectProcedures();
			if (onDisconnectProcedures != null) {
				for (DefinitionPath definitionPath : onDisconnectProcedures) {
					if (!connectionOwner.isProcedureIgnored(definitionPath)) {
						executeDisconnectProcedure(definitionPath, Arguments.EMPTY_ARGUMENTS);
						if (connectionOwner.isProcedureScheduledForSSR(definitionPath)) {
							executeDisconnectProcedure(definitionPath, Arguments.createArguments(Collections.emptyMap()).putSSRArgument());
						}

						if (connectionOwner.isProcedureScheduledForHealthCheck(definitionPath)) {
							executeDisconnectProcedure(definitionPath, Arguments.createArguments(Collections.emptyMap()).putHealthCheckArgument());
						}

						if (connectionOwner.isProcedureScheduledForMobileMonitoring(definitionPath)) {
							executeDisconnectProcedure(definitionPath, Arguments.createArguments(Collections.emptyMap()).putMobileMonitoringArgument());
						}
					}
				}
			}
		} finally {
			executingProcedure = false;
		}

	}

	/**
	 * The procedure result is not inspected, and any exception is only logged. The remaining
	 * procedures and the collector disconnect still go ahead.
	 */
	private void executeDisconnectProcedure(DefinitionPath definitionPath, Arguments args) throws ConnectionException {
		try {
			if (log.isDebug()) {
				log.debug(this + ": executeDisconnectProcedure - execute on connect procedure " + definitionPath);
			}
			connectionOwner.executeProcedure(definitionPath, args, 0l, null, false, Failure.IS_SILENT, RateReExecution.DISALLOWED, false);

		} catch (Exception e) {
			if (log.isDebug()) {
				log.debug(this + ": executeDisconnectProcedure " + definitionPath + " failed " + ADKException.getUserFriendlyMessage(e), e);
			}
		}
	}

	/**
	 * Read from the definition's CONNECTION_CONTENT component. The asserts check only when
	 * assertions are enabled.
	 */
	public long getIdleTimeoutMS() {
		RuntimeDefinition runtimeDefinition = getRuntimeDefinition();
		assert runtimeDefinition != null : "runtimeDefinition must be set in Connection.";
		ConnectionContentComponent connectionContentComponent = (ConnectionContentComponent)runtimeDefinition.getComponent(ComponentType.CONNECTION_CONTENT);
		assert connectionContentComponent != null : "connectionContentComponent must be set in Connection.";

		return connectionContentComponent.getIdleTimeoutMS();
	}

	/**
	 * Tries connect for any state other than CONNECTED, including DISCONNECTED_RECONNECT_MANUALLY,
	 * which verify leaves alone. A failed attempt returns false.
	 */
	public boolean isAvailable() {
		// we need to affect the state of the connection here.
		if (connectionState != ConnectionState.CONNECTED) {
			try {
				connect();
			} catch (ConnectionException exception) {
				if (log.isDebug())
					log.debug(this + ": attempted isAvailable connect failed", exception);
				return false;
			}
		}
		return connectionState == ConnectionState.CONNECTED;
	}

	public boolean isInErrorState() {
		return (connectionState == ConnectionState.IN_ERROR);
	}

	/**
	 * Reconnection is tried first; if it fails, the exception is logged and the idle check below
	 * still runs. For example, a connection that is not an availability connection, is CONNECTED,
	 * has a 60000 ms timeout and was last used 61000 ms ago with no procedure running is
	 * disconnected.
	 */
	public void verify() {
		final boolean isAvailablityConnection = getConnectionType().isAvailabilityConnection();
		try {
			// If the client has disconnected this connection manually, do not ever reconnect or have any logic to try to reconnect.
			if (connectionState == ConnectionState.DISCONNECTED_RECONNECT_MANUALLY) {
				return;
			}

			// Reconnect if:
			//   1. The connection is in error state.
			//   2. The connection is an availability connection that is not connected.
			if ((connectionState == ConnectionState.IN_ERROR) || 
				(isAvailablityConnection && (connectionState != ConnectionState.CONNECTED))) {
				connect();
				return;
			}
		} catch (ConnectionException exception) {
			if (log.isDebug())
				log.debug(this + ": attempted connection failed", exception);
		}
		try {
			// Availability connections are never disconnected for idleness.
			if (!isAvailablityConnection && 
				(connectionState == ConnectionState.CONNECTED) && 
				(isTimedOut())) {
				if (log.isDebug())
					log.debug(this + ": idle timeout: last used at " + new Date(lastUsedTimeMS.get()));
				disconnect();
				return;
			}
		} catch (ConnectionException exception) {
			if (log.isDebug())
				log.debug(this + ": attempted idle timeout disconnection failed", exception);
		}
	}

	/**
	 * A timeout of zero or less disables the idle check. For example, with timeout 30000 and last
	 * use 45000 ms ago, 45000 > 30000 gives true unless a procedure is running.
	 */
	public boolean isTimedOut() {
		final long timeout = getIdleTimeoutMS();
		return (!executingProcedure && timeout > 0L && ((System.currentTimeMillis() - lastUsedTimeMS.get()) > timeout));
	}

	/**
	 * Delegates to the owner's connection property lookup, which is also the last fallback of
	 * getProperty.
	 */
	public String getEncryptedProperty(final String name) {
		return connectionOwner.getConnectionProperty(name);
	}

	/** Get the Connection status code. */
	public int getErrorCode() {
		return errorInformation.getErrorCode();
	}

	public ErrorInformation getErrorInformation() {
		return errorInformation;
	}

	/** Get the Connection Name. */
	public String getName() {
		return name;
	}

	public String getPackage() {
		return "* Tell the ADK Team that getPackage() was called *";
	}

	/* Returns a property for the connection. */
	public String getProperty(final String name) {
		// Lookup order is as follows. CustomerObjectName, matched without regard to case, returns
		// the monitored entity name; otherwise the value comes from the set arguments, then a
		// non-null value in the PROPERTIES component, then the owner. A null name skips the
		// special case.
		if ((name != null) && name.equalsIgnoreCase("CustomerObjectName")) {
			return connectionOwner.getMonitoredEntityName();
		}
		if (arguments != null) {
			String argument = arguments.getArgument(name);
			if (argument != null) {
				return argument;
			}
		}
		final PropertiesComponent pc = (PropertiesComponent) getRuntimeDefinition()
				.getComponent(ComponentType.PROPERTIES);
		if (pc != null) {
			final Property property = pc.getProperty(name);
			if (property != null) {
				final String value = property.getValue();
				if (value != null) {
					return value;
				}
			}
		}

		return connectionOwner.getConnectionProperty(name);
	}

	public Object getContext() {
		return context;
	}

	public void setContext(final Object context) {
		this.context = context;
	}

	/**
	 * Writes into the current error object and marks the connection bad. Called during execute,
	 * this makes execute fail the result and enter error state.
	 */
	public void raiseError(final int code, final String text) {
		errorInformation.setErrorCode(code);
		errorInformation.setErrorText(text);
		connectionIsBad.set(true);
	}

	public void throwException() throws ConnectionException {
		// Builds the exception from the current error information object.
		throw new ConnectionException(errorInformation);
	}

	/**
	 * Assigns the state directly, with no collector call, alarm or error information change.
	 */
	public void setState(ConnectionState connectionState) {
		this.connectionState = connectionState;
	}

	public boolean isAvailabilityAndDisconnected() {
		// True for an availability connection in any state other than CONNECTED, including error
		// states.
		return getConnectionType().isAvailabilityConnection() && connectionState != ConnectionState.CONNECTED;
	}

	/** Get the collector associated with this connection. */
	public Collector getCollector() {
		return collector;
	}

	public Object getUserConnection() {
		// Returns the same object as getContext.
		return context;
	}

	public String getMonitoredEntityName() {
		// Returns null when there is no owner.
		return connectionOwner != null ? connectionOwner.getMonitoredEntityName() : null;
	}

	public int getUsageCount() {
		return 0;
	}

	public String getCustomerObjectName() {
		return "* Tell the ADK Team that getCustomerObjectName() was called *";

	}

	public String getCustomerObjectType() {
		return "* Tell the ADK Team that getCustomerObjectType() was called *";
	}

	public String getCustomerObjectVersion() {
		return "* Tell the ADK Team that getCustomerObjectVersion() was called *";
	}

	@Override
	public String toString() {
		// Used in the debug messages throughout this class. It identifies the connection by
		// monitored entity name and definition path.
		String meName = connectionOwner == null ? "<no ME>" : connectionOwner.getMonitoredEntityName();
		return "Connection[" + meName + ":" + getDefinitionPath() + "]";
	}

	/**
	 * Access to fields that we have test needs for in the JUnits 
	 */
	public ConnectionTestAccessor getTestAccessor() {
		// Returns a new accessor on each call. Each accessor reads and writes this connection's
		// fields.
		return new ConnectionTestAccessor();
	}

	/**
	 * Its setters assign fields directly and bypass the side effects of connect, disconnect and
	 * putIntoInErrorState.
	 */
	public class ConnectionTestAccessor {
		public Collector getCollector() {
			return Connection.this.collector;
		}

		public void setCollector(Collector pCollector) {
			Connection.this.collector = pCollector;
		}

		public long getLastUsedTimeMS() {
			return Connection.this.lastUsedTimeMS.get();
		}

		public void setState(ConnectionState connectionState) {
			Connection.this.connectionState = connectionState;

		}

		public void setErrorMessage(ErrorInformation pErrorInformation) {
			Connection.this.errorInformation = pErrorInformation;
		}
	}

	public void clearError() {
		// Calls clear on the current error object rather than assigning a new one, so any
		// reference to it held elsewhere sees the cleared state too.
		errorInformation.clear();		
	}
}
