/*
 * Runs built-in commands against the running agent process itself. execute() first checks that the
 * collector is started, then matches the command text to an AgentCommandType and hands it to one
 * private handler. Each handler either fills named result columns on the Command and marks it
 * valid, or sets an error code and text. Some handlers only read values: JVM memory, thread lock
 * state, install directory size, build data, .NET presence and license data. Others change state:
 * they prune old one-off outages from entity definitions, record the agent's downtime from
 * playback history once per instance, or ask the owner to abort the server.
 */
package com.raldaro.adk.runtime.collector.agent;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.AgentExitState;
import com.raldaro.adk.Build;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.Environment;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.Outage;
import com.raldaro.adk.configuration.component.OutagesComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataRow;
import com.raldaro.adk.data.StateRow;
import com.raldaro.adk.data.StateTransaction;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.store.playback.PlaybackHistory;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.collector.Collector;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.JavaCollector;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.me.MonitoredEntityState;
import com.raldaro.adk.runtime.me.PublishedState;
import com.raldaro.adk.runtime.me.State;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureException;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.product.Product;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.util.InstalledDotNETVersions;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.ThreadDeadlockCollector;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.log.Log;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * The Agent Collector is an internal implementation of a Collector, used to monitor the Diagnostic Server.
 */
public final class AgentCollector extends Collector
{
	private static final Log log = new Log(AgentCollector.class);
	/**
	 * Names the availability table. executeAvailability reads its most recent row from before the
	 * current agent start out of playback history.
	 */
	private static final Identifier AVAILABILITY_TABLE_ID = new FixedIdentifier("_agent", "DiagnosticServer", "availability");
	private final AgentCollectorOwner owner;
	private final Agent agent;

	/**
	 * Set once the availability work has completed. After that, AVAILABILITY commands are only
	 * marked valid. Nothing in this class resets it.
	 */
	private boolean availabilityExecuted = false;

	/**
	 * AgentCollector constructor
	 *
	 * @param configurationStore
	 * @param owner
	 *
	 * @throws ADKException
	 */
	public AgentCollector(final ConfigurationStore configurationStore, final AgentCollectorOwner owner) throws ADKException
	{
		super(configurationStore, AgentCollector.class.getSimpleName());
		this.owner = owner;
		// The Agent is fetched once from the owner, and every handler uses this cached reference.
		agent = owner.getAgent();
	}

	/* (non-Javadoc)
	 * @see com.raldaro.adk.runtime.collector.Collector#doStart()
	 */
	@Override
	protected void doStart() throws ADKException
	{
		if (log.isDebug())
		{
			log.debug(getName() + ".doStart()");
		}
	}

	/* (non-Javadoc)
	 * @see com.raldaro.adk.runtime.collector.Collector#doStop()
	 */
	@Override
	protected void doStop() throws ADKException
	{
		if (log.isDebug())
		{
			log.debug(getName() + ".doStop()");
		}
	}

	/**
	 * No component configuration applies to this collector, so the map is ignored.
	 */
	@Override
	public void applyConfiguration(final Map<ComponentType, Component> components)
	{
	}

	@Override
	public void execute(final Connection connection, final Command command, final long overridingTimeStamp) throws ADKException
	{
		if (!isStarted())
		{
			throw new ADKException("Agent collector not running");
		}

		// A null command is only logged at debug level. Nothing is thrown, and there is no command
		// on which to set an error.
		if (command == null)
		{
			final String errorText = "Agent collector command not set";

			if (log.isDebug())
			{
				log.debug(getName() + ".execute(): " + errorText);
			}
		}
		else
		{
			// A null result is treated as text that matches no AgentCommandType constant.
			final AgentCommandType commandType = CollectionUtils.findEnum(AgentCommandType.class, command.getCommandText());

			if (commandType == null)
			{
				final String errorText = "Agent collector command not recognised: [" + command.getCommandText() + "]";

				if (log.isDebug())
				{
					log.debug(getName() + ".execute(): " + errorText);
				}

				// The code -2 marks unrecognised text, as distinct from -1, which marks a
				// recognised type that has no handler.
				command.setErrorCode(-2);
				command.setErrorText(errorText);
			}
			else
			{
				switch (commandType)
				{
					case MEMORY:
					{
						executeMemoryUsage(command);
						break;
					}
					case DEADLOCK:
					{
						executeThreadBlockCheck(command);
						break;
					}
					case CAUSE_DEADLOCK:
					{
						executeCauseDeadlocks(command);
						break;
					}
					case CLEAR_PLANNED_OUTAGE:
					{
						executeClearPlannedOutage(command);
						break;
					}
					case AVAILABILITY:
					{
						executeAvailability(command);
						break;
					}
					case STOP_DIAGNOSTIC_SERVER:
					{
						executeStopDiagnosticServer(command);
						break;
					}
					case VERSION:
					{
						executeVersion(command);
						break;
					}
					case IS_DOTNET_AVAILABLE:
					{
						executeIsDotnetAvailable(command);
						break;
					}
					case DISK_USAGE:
					{
						executeDiskUsage(command);
						break;
					}
					case LICENSE_USAGE:
					{
						executeLicenseUsage(command);
						break;
					}
					// Every current AgentCommandType constant has a case above, so this branch is
					// reached only if a constant is added without a handler.
					default:
					{
						final String errorText = "Agent collector command not yet implemented: [" + commandType + "]";

						if (log.isDebug())
						{
							log.debug(getName() + ".execute(): " + errorText);
						}

						command.setErrorCode(-1);
						command.setErrorText(errorText);
						break;
					}
				}
			}
		}
	}

	private void executeCauseDeadlocks(final Command command)
	{
		if (log.isDebug())
		{
			log.debug(getName() + ".executeCauseDeadlocks(" + command + ")");
		}

		// The command gets no result columns. It is marked valid once causeDeadlock returns to
		// this thread.
		ThreadDeadlockCollector.causeDeadlock();

		command.setValid(true);
	}

	private void executeClearPlannedOutage(final Command command) throws ADKException
	{
		if (log.isDebug())
		{
			log.debug(getName() + ".executeClearPlannedOutage(" + command + ")");
		}

		final Collection<MonitoredEntity> mes = agent.getAllMonitoredEntities();
		for (final MonitoredEntity me : mes)
		{
			boolean shouldBeUpdate = false;

			// Removal goes through the iterator of the map's values view, so it deletes entries
			// from the entity's own outage map and not from a copy.
			final Collection<Outage> outages = me.getOutages().values();
			for (final Iterator<Outage> it = outages.iterator(); it.hasNext();)
			{
				final Outage outage = it.next();
				// Recurring outages are never pruned here; only one-off outages are checked.
				if (!outage.IsReoccurs())
				{
					final long currentTimeMillis = System.currentTimeMillis();
					final long finishTime = outage.getStartTime() + outage.getDuration();
					// Clear expired outages which happened at least three days ago.
					if ((currentTimeMillis - finishTime) > (1000 * 60 * 60 * 24 * 3))
					{
						it.remove();
						shouldBeUpdate = true;
					}
				}
			}

			// The stored definition is rewritten only for entities that actually lost an outage.
			if (shouldBeUpdate)
			{
				final PersistentDefinition meDefinition = getConfigurationStore().findDefinitionByPath(me.getDefinitionPath());
				final OutagesComponent outagesComponent = new OutagesComponent(outages);
				// If no definition is found, the outages are still removed from the in-memory
				// entity but the change is not persisted.
				if (meDefinition != null)
				{
					// The old component is removed first, and a new one is set only if outages
					// remain. An entity whose last outage expired therefore ends up with no
					// OUTAGES component rather than an empty one.
					meDefinition.removeComponent(ComponentType.OUTAGES);
					if (outages.size() != 0)
					{
						meDefinition.setComponent(outagesComponent);
					}

					getConfigurationStore().updateDefinition(meDefinition);
				}
			}
		}

		command.setValid(true);
	}

	private void executeMemoryUsage(final Command command) throws ADKException
	{
		if (log.isDebug())
		{
			log.debug(getName() + ".executeMemoryUsage(" + command + ")");
		}

		final Column maxMemoryColumn = command.getColumn(MemoryUsageColumn.MAX_MEMORY.getColumnName());
		final Column totalMemoryColumn = command.getColumn(MemoryUsageColumn.TOTAL_MEMORY.getColumnName());
		final Column freeMemoryColumn = command.getColumn(MemoryUsageColumn.FREE_MEMORY.getColumnName());

		// All three columns must already exist on the command. If any is missing, nothing is
		// written and an exception is thrown.
		if (maxMemoryColumn == null || totalMemoryColumn == null || freeMemoryColumn == null)
		{
			throw new ADKException("agent memory usage command has the columns " + Arrays.toString(MemoryUsageColumn.values()));
		}

		// The values are JVM Runtime byte counts: maxMemory is the heap limit, totalMemory is the
		// heap currently committed, and freeMemory is the unused part of that total.
		final Runtime rt = Runtime.getRuntime();
		maxMemoryColumn.addValue(rt.maxMemory());
		totalMemoryColumn.addValue(rt.totalMemory());
		freeMemoryColumn.addValue(rt.freeMemory());

		command.setValid(true);
	}
	
	private void executeVersion(final Command command) 
	{
		if (log.isDebug())
		{
			log.debug(getName() + ".executeVersion(" + command + ")");
		}
		
        // Unlike the memory and thread handlers, this handler does not check beforehand that the
        // columns are present.
        command.getColumn("Date").addValue(Build.getBuildDate());
        command.getColumn("Number").addValue(Build.getBuildNumber());
        command.getColumn("Version").addValue(Build.getBuildVersion());
        command.getColumn("LTHVersion").addValue(Build.getSSRVersion());

		command.setValid(true);
	}
	
	private void executeIsDotnetAvailable(final Command command) 
	{
		if (log.isDebug())
		{
			log.debug(getName() + ".executeVersion(" + command + ")");
		}
		
        // Stored as 1 or 0 rather than as a boolean.
        command.getColumn("isDotnetAvailable").addValue(isDotNETAvailable() ? 1 : 0);

		command.setValid(true);
	}
	
	private void executeDiskUsage(final Command command) throws ADKException 
	{
		if (log.isDebug())
		{
			log.debug(getName() + ".executeDiskUsage(" + command + ")");
		}
		
		final File dir = new File(AgentProperties.getInstallDirectory());
		// The directory must exist and be a directory before its size is summed.
		if (!dir.exists() || !dir.isDirectory())
		{
			throw new ADKException("could not find installation directory " + dir);
		}
		
        // Size is the byte total computed by getDiskUsage over the whole install tree.
        command.getColumn("Size").addValue(new Long(getDiskUsage(dir)));

		command.setValid(true);
	}

	/**
	 * Sums File.length over every non-directory entry below the given file, recursing into
	 * subdirectories. Directories add nothing themselves. For example, a directory holding a
	 * 100-byte file and a subdirectory with a 50-byte file yields 150.
	 */
	private static long getDiskUsage(final File file)
	{
		long total = 0;
		if (file.isDirectory())
		{
			// listFiles() returns null for directories that cannot be read
			final File[] files = file.listFiles();
			if (files != null)
			{
				for (final File f : files)
				{
					total += getDiskUsage(f);
				}
			}
		}
		else
		{
			total = file.length();
		}
		
		return total;
	}

	private void executeAvailability(final Command command)
	{
		if (log.isDebug())
		{
			log.debug("executeShutdownCheck()");
		}

		// There's no point in doing this if this Agent has been restarted with playback disabled
		if (!availabilityExecuted && !owner.isPlaybackDisabled())
		{
			final MonitoredEntity agentME = agent.getAgentMonitoredEntity();
			if (agentME == null)
			{
				log.error("The Diagnostic Server's Monitored Entity was not created");
				// Returning here leaves availabilityExecuted false and the command not marked
				// valid, so a later AVAILABILITY command tries again.
				return;
			}

			final Environment environment = agent.getEnvironment();
			final PlaybackHistory playbackHistory = environment.getDataService().getPlaybackHistory();

			// This default stop time applies when there is no earlier availability row or no
			// availability procedure. It is also the upper bound for the computed stop time.
			long stopTime = agent.getAgentStartTime() - 1000; // 1 second before agent started

			// Last availability test
			final DataRow availabilityData = playbackHistory.getRecentData(AVAILABILITY_TABLE_ID, agent.getAgentStartTime());

			// A null row means no availability result was recorded before this start, so only the
			// state step below runs.
			if (availabilityData != null)
			{
				// Calculate time the agent stopped
				final DefinitionPath availabilityProcedurePath = new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.PACKAGE, "DiagnosticServer", DefinitionType.PROCEDURE, "availability");
				final Procedure availabilityProcedure = agentME.getProcedure(availabilityProcedurePath);
				if (availabilityProcedure == null)
				{
					log.error("Cannot find availability procedure with path '" + availabilityProcedurePath + "'");
				}
				else
				{
					// The stop time is the earlier of one second before start and the last
					// result's timestamp plus the time until the procedure's next background run.
					// Example: start at 100,000 ms, last row at 40,000 and next run due in 30,000
					// gives min(99,000, 70,000) = 70,000.
					stopTime = Math.min(stopTime, availabilityData.getTimestamp() + availabilityProcedure.timeUntilNextBackgroundExecution());

					// Latest value. Lets assume if there is ever a cell it has a value
					final Column availableColumn = availabilityData.getColumnByName("available");
					// If the row has no available column, the last result is treated as OK.
					long latestAvailableValue = 1; // OK
					if (availableColumn != null)
					{
						latestAvailableValue = availableColumn.getLongValue(0);
					}

					// Only a last result showing the server available is closed with an
					// unavailable record. A result of 0 already shows it unavailable.
					if (latestAvailableValue != 0) // test is considered OK
					{
						// End the availability data with the agent being unavailable from the stop time
						agent.commitAgentIsUnavailable(availabilityProcedure, stopTime);
					}
				}
			}

			// Finish with the MEs state going to DISABLED
			final StateRow row = environment.getDataService().getPlaybackHistory().getLatestState("_agent", agent.getAgentStartTime());
			// The DISABLED state is committed only when a state row exists from before this start
			// and is not already DISABLED. It uses the same stopTime as the availability record.
			if (row != null && row.getPublishedState() != PublishedState.DISABLED)
			{
				environment.getDataService().commitTransaction(
					new StateTransaction(
						new State(true, agentME.getMonitoredEntityName(), MonitoredEntityState.DISABLED.getPublishedState(), Severity.DISABLED, stopTime),
						agent.getDomain()));
			}

			// This is set only after the work completes, so the history is written at most once
			// per collector instance.
			availabilityExecuted = true;

			command.setValid(true);
		}
		else
		{
			// This branch is reached when the work has already run or when playback is disabled.
			command.setValid(true); // OK, we can take no action
		}
	}

	private void executeThreadBlockCheck(final Command command) throws ADKException
	{
		if (log.isDebug())
		{
			log.debug(getName() + ".executeThreadBlockCheck(" + command + ")");
		}

		final Column numDeadlocksColumn = command.getColumn(ThreadCheckColumn.NUM_DEADLOCKS.getColumnName());
		final Column numBlockedThreadsColumn = command.getColumn(ThreadCheckColumn.NUM_BLOCKED_THREADS.getColumnName());
		final Column numThreadsColumn = command.getColumn(ThreadCheckColumn.NUM_THREADS.getColumnName());

		if (numDeadlocksColumn == null || numBlockedThreadsColumn == null || numThreadsColumn == null)
		{
			throw new ADKException("agent thread block check command has the columns " + Arrays.toString(ThreadCheckColumn.values()));
		}

		// A new detector is made for each call, and checkLockState must run before its count
		// getters are read.
		final ThreadDeadlockCollector threadDeadlockDetector = new ThreadDeadlockCollector();
		threadDeadlockDetector.checkLockState();

		numBlockedThreadsColumn.addValue(threadDeadlockDetector.getNumBlockedThreads());
		numDeadlocksColumn.addValue(threadDeadlockDetector.getNumDeadlocks());
		numThreadsColumn.addValue(threadDeadlockDetector.getNumThreads());

		command.setValid(true);
	}

	private void executeStopDiagnosticServer(final Command command)
	{
		if (log.isDebug())
		{
			log.debug(getName() + ".executeStopDiagnosticServer(" + command + " " + command.getArguments() + ")");
		}

		try
		{
			final Argument exitStateArg = command.getArgument("ExitState");

			// CATASTROPHE is kept when the argument is missing or its value names no
			// AgentExitState constant. In both cases the exception is caught by the inner catch.
			AgentExitState exitState = AgentExitState.CATASTROPHE;
			try
			{
				exitState = AgentExitState.valueOf(exitStateArg.getValue());
			}
			catch (final Exception exception)
			{
				// Bad value or missing == catastrophe
				log.error("Bad or missing ExitState in command " + command);
			}

			log.error("AgentCollector is shutting down Diagnostic server [" + exitState + "]");
			// The exit state's text becomes the message of the Throwable passed as the cause.
			owner.abortDueToSomethingWrong(exitState, new Throwable(exitState.getText()));
		}
		catch (final RuntimeException e)
		{
			log.error("AgentCollector is shutting down Diagnostic server [" + e.getMessage() + "]", e);
			// Any other runtime failure in the block above, including one thrown by the first
			// abort call, leads to an abort with ABORT and the exception's message.
			owner.abortDueToSomethingWrong(AgentExitState.ABORT, new Throwable(e.getMessage()));
		}
	}

	private static boolean isDotNETAvailable()
	{
		// Version 3.5 is the minimum the installed framework must satisfy.
		final int major = 3;
		final int minor = 5;

		final InstalledDotNETVersions versions = new InstalledDotNETVersions();

		// check dotnet 32bit (works for OS 32/64bit)
		boolean available = versions.satisfies32bit(major, minor);
		if (log.isDebug())
		{
			log.debug("isDotNETAvailable - 32bit framework available: " + available);
		}

		// check dot net 64bit (if JVM is 64bit, then there must be 64bit DOTNET available)
		final String arch = System.getProperty("sun.arch.data.model");
		assert arch != null : "JVM withholding 32/64bit information - code update required";
		if (log.isDebug())
		{
			log.debug("isDotNETAvailable - JVM arch is " + arch);
		}
		if (arch.equals("64"))
		{
			// On a 64-bit JVM, both the 32-bit and the 64-bit framework must satisfy the version.
			available &= versions.satisfies64bit(major, minor);
			if (log.isDebug())
			{
				log.debug("isDotNETAvailable - 32 & 64bit framework available: " + available);
			}
		}
		return available;
	}

	/**
	 * Records license usage data.
	 *
	 * @param command
	 */
	private void executeLicenseUsage(final Command command)
	{
		if (log.isDebug())
		{
			log.debug(getName() + ".executeLicenseUsage(" + command + ")");
		}

		final LicenseService licenseService = agent.getEnvironment().getLicenseService();

		// The instance count is the sum of licensedValue over all monitored entities.
		long instanceCount = 0;
		for (final MonitoredEntity monitoredEntity : agent.getAllMonitoredEntities())
		{
			instanceCount += monitoredEntity.licensedValue();
		}

		command.getColumn("InstanceCount").addValue(instanceCount);
		command.getColumn("LicenseKey").addValue(licenseService.getLicenseKey());
		
		try
		{
			// The host name is tried three ways: the canonical local name, then the HostName
			// procedure, then environment variables. Only UnknownHostException starts the
			// fallback. If all three fail, HostName gets no value and the other columns are still
			// filled.
			command.getColumn("HostName").addValue(InetAddress.getLocalHost().getCanonicalHostName());
	    }
	    catch (final UnknownHostException e)
	    {
	    	log.error(this + ".executeLicenseUsage(Command command) get hostname from InetAddress failed: ", e);
			try
			{
				command.getColumn("HostName").addValue(getHostNameFromWMI(command));
		    }
		    catch (final Exception e1)
		    {
		    	log.error(this + ".executeLicenseUsage(Command command) get hostname from wmi query failed: ", e1);
				try
				{
					command.getColumn("HostName").addValue(getHostNameFromEnv());
			    }
			    catch (final Exception e2)
			    {
			    	log.debug(this + ".executeLicenseUsage(Command command) get hostname from env failed: ", e2);
			    }
		    }
	    }
		
		command.getColumn("SiteMessage").addValue(licenseService.getLicenseSiteMessage());
		command.getColumn("ProductId").addValue(Product.getProductNumber());

		command.setValid(true);
	}
	
	private String getHostNameFromEnv() throws ADKException
    {
		// COMPUTERNAME is checked before HOSTNAME. The first one that is neither null nor empty is
		// returned.
		String computerName = System.getenv("COMPUTERNAME");
		if (!Strings.isNullOrEmpty(computerName))
		{
			return computerName;
		}
		
		computerName = System.getenv("HOSTNAME");
		if (!Strings.isNullOrEmpty(computerName))
		{
			return computerName;
		}
		
		// This is thrown when both variables are null or empty, which the caller turns into a
		// debug log entry.
		throw new ADKException(this + ".getHostNameFromEnv() get hostname from env failed.");
    }

	/*
	 * Gets the host name of the current machine as DNSHostName.Domain from the DiagnosticServer HostName procedure
	 */
	private String getHostNameFromWMI(final Command command) throws ProcedureException, ADKException
    {
		// Runs the DiagnosticServer HostName procedure as a child of this command, on the agent's
		// own monitored entity.
		final ProcedureResult procedureResult = JavaCollector.executeChildProcedure(command, agent.getAgentMonitoredEntity(), "DiagnosticServer", "HostName", 0);
		
		final Column dnsHostNameColumn = procedureResult.getColumn("DNSHostName");
		String dnsHostName = "";
		// Both the DNSHostName and Domain columns need at least one row, and only the first row of
		// each is used. For example, "host" and "domain" give "host.domain".
		if (dnsHostNameColumn.size() > 0)
		{
			dnsHostName = dnsHostNameColumn.getStringValue(0);
			
			final Column domainColumn = procedureResult.getColumn("Domain");
			String domain = "";
			if (domainColumn.size() > 0)
			{
				domain = domainColumn.getStringValue(0);
				
				return dnsHostName + "." + domain;
			}
			
			throw new ADKException(this + ".getHostNameFromWMI(Command command) procedure HostName misses Domain.");
		}
		
		throw new ADKException(this + ".getHostNameFromWMI(Command command) procedure HostName misses DNSHostName.");
    }

	/** Gets a test accessor which allows internal (i.e. private) things to be accessed by unit tests **/
    public AgentCollectorTestAccessor getTestAccessor()
    {
		// Each call returns a new accessor bound to this collector instance.
		return new AgentCollectorTestAccessor();
    }

	/**
	 * An accessor used for unit testing to access (some) internal (private) functionality of an Agent Collector
	 */
	public class AgentCollectorTestAccessor
	{
		public void executeVersion(final Command command)
		{
			AgentCollector.this.executeVersion(command);
		}
		public void executeMemoryUsage(final Command command) throws ADKException
		{
			AgentCollector.this.executeMemoryUsage(command);
		}
		public void executeThreadBlockCheck(final Command command) throws ADKException
		{
			AgentCollector.this.executeThreadBlockCheck(command);
		}
		public void executeLicenseUsage(final Command command)
		{
			AgentCollector.this.executeLicenseUsage(command);
		}
		public void executeClearPlannedOutage(final Command command) throws ADKException
		{
			AgentCollector.this.executeClearPlannedOutage(command);
		}
	}
}
