/*
 * Runs a command's script through a ScriptProcessor chosen by language and copies the script's
 * result columns into the command. The language comes from the command's own "language" property,
 * or from the collector's property if the command has none. Script failures and returned errors
 * are written onto the command as an error code and text, not thrown. Atomic counters track
 * scripts run, errors, and current and peak concurrent executions, and getRuntimeStatistics
 * reports them. CommandPropertiesMap lets the script look up names, giving command arguments
 * priority over command properties.
 */
package com.raldaro.adk.runtime.collector.script;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.ErrorInformation;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.column.AbstractIdentifier;
import com.raldaro.adk.data.expression.ExpressionException;
import com.raldaro.adk.data.expression.ScriptProcessor;
import com.raldaro.adk.data.expression.ScriptProcessorFactory;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.collector.Collector;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.util.collection.VeryAbstractMap;
import com.raldaro.adk.util.log.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Collector that executes scripts.
 *
 */
public class ScriptCollector extends Collector {

	/**
	 * Error code set on the command when the processor throws an ExpressionException, with line
	 * and column in the error text.
	 */
	public static final int ERROR_EXPRESSION_EXCEPTION = 10;
	/**
	 * Error code set on the command for any other exception thrown by the processor.
	 */
	public static final int ERROR_UNKNOWN_EXECUTION_ERROR = 20;
	protected static final String PROPERTY_LANGUAGE = "language";
	private static final Log log = new Log(ScriptCollector.class.getName());
	/**
	 * Counts each execution for which a processor was found, whether it later failed or not.
	 */
	private AtomicLong statScriptsExecuted = new AtomicLong();
	private AtomicLong statExecutionErrors = new AtomicLong();
	/**
	 * Rises on entry to execute and falls in its finally block, so it is the number of calls
	 * running right now.
	 */
	private AtomicLong statCurrentExecutions = new AtomicLong();
	/**
	 * Peak of statCurrentExecutions; it is only replaced when the current count is above the value
	 * just read.
	 */
	private AtomicLong statMaxConcurrentExecutions = new AtomicLong();

	/**
	 * Create a new ScriptCollector
	 *
	 * @param configurationStore
	 * 		Configuration
	 * @throws ADKException
	 * 		Failed to create collector
	 */
	public ScriptCollector(ConfigurationStore configurationStore) throws ADKException {
		super(configurationStore, ScriptCollector.class.getSimpleName());
	}

	@Override
	public void applyConfiguration(Map<ComponentType, Component> map) {
	}

	/**
	 * Execute command
	 *
	 * @param connection
	 * 		Connection to use to execute the command
	 * @param command
	 * 		The command to execute
	 * @throws ADKException
	 * 		Collector is not running
	 */
	@Override
	public void execute(Connection connection, Command command, long overridingTimeStamp) throws ADKException {

		// Only commands run while the collector is started are accepted; otherwise the caller gets
		// an exception and the statistics are not touched.
		if (!isStarted()) {
			throw new ADKException("Script collector not running");
		}

		try {
			// Incremented before any other work so the finally block's decrement always balances
			// it, including on the early returns in the catch blocks.
			long currentExecs = statCurrentExecutions.incrementAndGet();
			long maxConcurrentExecs = statMaxConcurrentExecutions.get();
			if (currentExecs > maxConcurrentExecs) {
				statMaxConcurrentExecutions.compareAndSet(maxConcurrentExecs, currentExecs);
			}

			// A language set on the command overrides the collector-wide one; if both are null,
			// the null is passed to the factory.
			String languageProperty = command.getProperty(PROPERTY_LANGUAGE);
			if (languageProperty == null) {
				languageProperty = getProperty(PROPERTY_LANGUAGE);
			}

			ScriptProcessor processor = ScriptProcessorFactory.getScriptProcessor(languageProperty, command.getName(), command.getMonitoredEntityName(),
				command.getPackageName());
			if (log.isTrace()) {
				log.trace("Processor: " + processor);
			}

			// With no processor the command is left as it was: no valid flag, no error code, only
			// a debug log line.
			if (processor != null) {
				if (log.isTrace()) {
					log.trace("Collecting");
				}
				statScriptsExecuted.incrementAndGet();

				ErrorInformation error = null;
				try {
					// The script sees the command's arguments and properties through
					// CommandPropertiesMap, plus the raw arguments, the connection and the command
					// itself.
					error = processor.execute(command.getCommandText(), new CommandPropertiesMap(command), command.getArguments(), connection, command);
					// Set as soon as the processor returns without throwing, before any returned
					// ErrorInformation is checked, so a command can be valid and also carry an
					// error code.
					command.setValid(true);
				} catch (ExpressionException ex) {

					// An interrupted script is logged as a single line naming entity, package and
					// command, without the exception's stack trace.
					if ("Script execution was interrupted".equals(ex.getErrorMessage())) {
						String id = AbstractIdentifier.asString(command.getMonitoredEntityName(), command.getPackageName(), command.getName());
						log.error(id + ": " + "Script execution was interrupted");
					} else {
						log.error("Script execution error in " + command.getName(), ex);
					}
					statExecutionErrors.incrementAndGet();

					command.setErrorCode(ERROR_EXPRESSION_EXCEPTION);
					command.setErrorText(new String[] { "Script failed at line {0}, column {1} caused by '{2}'", String.valueOf(ex.getLine()),
						String.valueOf(ex.getColumn()), ex.getErrorMessage() });
					return;
				} catch (Exception e) {
					log.error("Script execution exception in " + command.getName(), e);
					statExecutionErrors.incrementAndGet();

					command.setErrorCode(ERROR_UNKNOWN_EXECUTION_ERROR);
					command.setErrorText(new String[] { "Script failed with the unexpected error {0}", e.getMessage() });
					return;
				}
				// A non-null ErrorInformation from the script suppresses copying of the result
				// columns.
				if (error != null) {
					command.setErrorCode(error.getErrorCode());
					command.setErrorText(error.getFullErrorText());
				} else {
					// Copy values into command
					Iterator<String> columnNames = processor.getColumnNames();
					while (columnNames.hasNext()) {
						String scriptColumnName = columnNames.next();
						Column scriptColumn = processor.getColumnValue(scriptColumnName);
						Column commandColumn = command.getColumn(scriptColumnName);
						if (scriptColumn != null && commandColumn != null) {
							for (int i = 0; i < scriptColumn.size(); i++) {
								commandColumn.addValue(scriptColumn.getValue(i));
							}
						}
					}
				}
			} else {
				if (log.isDebug()) {
					log.debug("processor is null");
				}
			}
		} finally {
			statCurrentExecutions.decrementAndGet();
		}
	}

	@Override
	public Map<String, ?> getRuntimeStatistics() {
		Map<String, Object> stats = new HashMap<String, Object>();
		stats.put("Current Executions", statCurrentExecutions.get());
		stats.put("Execution Errors", statExecutionErrors.get());
		stats.put("Maximum Concurrent Executions", statMaxConcurrentExecutions.get());
		stats.put("Scripts Executed", statScriptsExecuted.get());
		// Added last, so any superclass statistic with one of the same keys replaces the value put
		// here.
		stats.putAll(super.getRuntimeStatistics());
		return stats;
	}

	@Override
	protected void doStart() throws ADKException {
		// Nothing
	}

	@Override
	protected void doStop() throws ADKException {
		// Nothing
	}

	@Override
	public boolean isThreadSafe() {
		return true;
	}

	/**
	 * Map interface to properties of Commands
	 */
	private static class CommandPropertiesMap extends VeryAbstractMap<String, String> {

		/**
		 * Source command
		 */
		protected Command cmd;

		/**
		 * Create a new CommandPropertiesMap
		 *
		 * @param command
		 * 		Source command
		 */
		public CommandPropertiesMap(Command command) {
			cmd = command;
		}

		@Override
		public String get(Object key) {
			// An argument of the same name wins over a command property; a missing argument falls
			// through to the property, which may be null.
			Argument arg = cmd.getArgument(key.toString());
			return arg != null ? arg.getValue() : cmd.getProperty(key.toString());
		}

		@Override
		public boolean containsKey(Object key) {
			Argument arg = cmd.getArgument(key.toString());
			// Uses the same argument-then-property order as get, so containsKey is true exactly
			// when get finds an argument or a non-null property.
			return arg != null ? true : cmd.getProperty(key.toString()) != null;
		}
	}
}
