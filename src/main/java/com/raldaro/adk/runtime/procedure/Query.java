/*
 * Runs one configured command for a query owner and records the outcome in a ProcedureResult.
 * execute first resets per-run state and evaluates the optional guard expression, then brings
 * stale dependency procedures up to date. executeUsingCollector then picks the script collector or
 * a named connection, checks and substitutes arguments, expands {{...}} placeholders into the
 * command text, and hands this object to the collector or connection. Failures are written to the
 * ProcedureResult rather than thrown; executeErrorActions may then ignore the failure or disable
 * the procedure, and output columns are generated at the end in every case. Each run overwrites
 * instance fields such as procedureResult, connection, collector, arguments and commandText, while
 * the script collector is cached once in a static reference shared by all instances.
 */
package com.raldaro.adk.runtime.procedure;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.Build;
import com.raldaro.adk.ErrorInformation;
import com.raldaro.adk.configuration.component.ColumnExpression;
import com.raldaro.adk.configuration.component.ConnectionType;
import com.raldaro.adk.configuration.component.ErrorAction;
import com.raldaro.adk.configuration.component.ProcedureArgument;
import com.raldaro.adk.configuration.component.ProcedureDependency;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.QueryConfiguration;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.MutableColumnImpl;
import com.raldaro.adk.data.column.MutableIdentifier;
import com.raldaro.adk.data.expression.Expression;
import com.raldaro.adk.data.expression.ExpressionException;
import com.raldaro.adk.data.expression.ExpressionFactory;
import com.raldaro.adk.data.expression.ExpressionGroup;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.collector.Collector;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.ConnectionException;
import com.raldaro.adk.runtime.collector.script.ScriptCollector;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.connection.OnSubscribeConnectionProvider;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;
import com.raldaro.adk.util.collection.CombiningMap;
import com.raldaro.adk.util.collection.CombiningMapSupplier;
import com.raldaro.adk.util.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

/**
 * Serves both as the Command handed to collectors and connections and as the CombiningMapSupplier
 * behind the guard expression's dictionary, so property lookups from both paths go through
 * getProperty.
 */
public class Query implements Command, Cloneable, CombiningMapSupplier {
	
	/**
	 * Prefixes and fixed names recognised inside {{...}} by findSubstitutionValue, which
	 * lower-cases the placeholder name before comparing it with them.
	 */
	private static final String FILENAME_SUBSTITUTION = "filename:";
	private static final String FILE_SUBSTITUTION = "file:";
	public static final String VERSIONED_FILE_SUBSTITUTION = "versioned_file:";
	public static final String ENCRYPTED_FILE_SUBSTITUTION = "encrypted_file:";
	private static final String UNICODE_SUBSTITUTION = "unicode:";
	
	private static final String SOSSE_BUILD_SUBSTITUTION = "sossebuild";
	private static final String SOSSE_VERSION_SUBSTITUTION = "sosseversion";

	private static final Log log = new Log(Query.class);

	/**
	 * Delimiters of a placeholder such as {{timeout}}; substituteIntoCommandText only treats
	 * tokens equal to exactly these two-character strings as delimiters.
	 */
	public static final String OPEN_SUBSTITUTION_DELIMITER = "{{";
	public static final String CLOSE_SUBSTITUTION_DELIMITER = "}}";
	
	
	
	/**
	 * Splits at zero-width boundaries before and after each {{ and }}, so the delimiters become
	 * tokens of their own; for example "SELECT {{x}} FROM t" becomes "SELECT ", "{{", "x", "}}", "
	 * FROM t", which is the shape substituteIntoCommandText walks.
	 */
	public static final Pattern SUBSTITUTION_SPLITTER = Pattern.compile("(?=\\{{2})|(?<=\\{{2})(?!\\{)|(?=\\}{2})(?<!\\})|(?<=\\}{2})");
	
	
	/**
	 * The default timeout for a query, if no query property or connection property containing a timeout has been set.
	 */
	public static final long DEFAULT_TIMEOUT = 300 * 1000L; // 5 minutes
        
        /**
         * Shared by every Query: compareAndSet fills it on the first successful lookup of the
         * script collector, and while that lookup returns null it stays null, so the lookup is
         * repeated on the next script run.
         */
        private static AtomicReference<Collector> scriptCollectorReference = new AtomicReference<Collector>();

	/**
	 * Holds the immutable part of a procedure.
	 */
	private QueryConfiguration queryConfiguration;

	/**
	 * Owns the query (procedure or plugin or package).
	 */
	private final QueryOwner queryOwner;

	/**
	 * Set by executeUsingCollector for the current run after execute clears both;
	 * executeErrorActions, getProperty and findSubstitutionValue consult whatever the run left
	 * here.
	 */
	private Collector collector;
	private Connection connection;
        
        
	/**
	 * The command text and command text elements 
	 * for quick access. initially, these are set to
	 * the unparsed text of the configuration.
	 */
	private String commandText = "";
	/**
	 * True when the trimmed command text contains {{; only then is splitCommandText built and
	 * commandText re-substituted on each run.
	 */
	private boolean hasSubstitutions;
	/**
	 * Token array from SUBSTITUTION_SPLITTER, kept unsubstituted so every run starts again from
	 * the original tokens while commandText holds the latest substituted result.
	 */
	private String[] splitCommandText;

	/**
	 * Built in the constructor from the configured guard text; null means every run passes the
	 * guard.
	 */
	protected Expression guardExpression;

	/**
	 * Cleared by setErrorCode and set back through setValid, for example when an IGNORE error
	 * action accepts a failure.
	 */
	private boolean valid;

	/**
	 * Keyed by procedure path, so a dependency declared by both the configuration and the owner is
	 * kept once, with the owner's entry winning because it is put last.
	 */
	private Map<DefinitionPath, ProcedureDependency> dependencies = new HashMap<DefinitionPath, ProcedureDependency>(4, 0.5f);

	/**
	 * Case-insensitive map of the current run's arguments; executeUsingCollector reassigns it and
	 * substitution reads from it.
	 */
	private Map<String, Argument> arguments = new CaseInsensitiveHashMap<Argument>(4, 0.5f);

	private ExpressionGroup expressionGroup;
	private ProcedureResult procedureResult;

	/**
	 * timeout is fixed at construction from the timeout property; timeoutForExecution is what
	 * getTimeout reports and is reset from timeout, or from an override, at the start of each
	 * execute. Both are in milliseconds, defaulting to 300 × 1000 = 300000.
	 */
	private long timeout = DEFAULT_TIMEOUT;
	private long timeoutForExecution = DEFAULT_TIMEOUT;

	private String stringDescription;

	/**
	 * Object.clone makes a shallow copy, so the copy shares the maps, owner and configuration
	 * objects held by this query until one of its fields is reassigned.
	 */
	@Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
        
	public String getConnectionName() {
		return queryConfiguration.getConnectionName();
	}

	public boolean isScript() {
		return queryConfiguration.isScript();
	}

      /**
       * The owner's argument definitions, captured once here and used on each run to check
       * argument values of the same name for SQL injection.
       */
      private final Map<String, Argument> procedureArguments;
	/**
	 * Creates a query from a configuration.
	 *
	 * @param pQueryConfiguration
	 *            the query configuration
	 * @param pQueryOwner
	 *            owns the query (procedure or plugin or package)
	 */
	public Query(final QueryConfiguration pQueryConfiguration, final QueryOwner pQueryOwner) {

		if (log.isDebug()) {
			log.debug("Creating query, owner : " + pQueryOwner + " configuration " + pQueryConfiguration);
		}

		// Only an assertion guards the configuration; pQueryOwner is dereferenced just below, so
		// neither argument may be null.
		assert pQueryConfiguration != null : "queryComponent must not be null";
		queryConfiguration = pQueryConfiguration;
		queryOwner = pQueryOwner;
		procedureArguments = pQueryOwner.getArguments();

		// toString returns this label: the owner's definition path, followed by a dot and the
		// callable name when one is configured.
		if (Strings.isNullOrEmpty(queryConfiguration.getCallableName())) {
			stringDescription = "Query(" + queryOwner.getDefinitionPath() + ")";
		} else {
			stringDescription = "Query(" + queryOwner.getDefinitionPath() + "." + queryConfiguration.getCallableName() + ")";
		}

		for(ProcedureDependency procedureDependency : pQueryConfiguration.getDependencies()) {
                    dependencies.put(procedureDependency.getProcedurePath(), procedureDependency);
                }
		for(ProcedureDependency procedureDependency : queryOwner.getDependencies()) {
                    dependencies.put(procedureDependency.getProcedurePath(), procedureDependency);
                }

		// The text is trimmed and interned, and split once here so that each execute only has to
		// fill in the tokens.
		commandText = queryConfiguration.getCommandText();
		if (!Strings.isNullOrEmpty(commandText)) {
			commandText = commandText.trim().intern();
			hasSubstitutions = commandText.indexOf(OPEN_SUBSTITUTION_DELIMITER) >= 0;
			if (hasSubstitutions) {
				splitCommandText = SUBSTITUTION_SPLITTER.split(commandText);
				for (int si = 0; si < splitCommandText.length; si++) {
					splitCommandText[si] = splitCommandText[si].intern();
				}
			}
		}

		// No connection is set yet, so only the query configuration and the owner can supply this
		// timeout; an unparsable value falls back to DEFAULT_TIMEOUT.
		final String timeoutText = getProperty("timeout");
		if (!Strings.isNullOrEmpty(timeoutText)) {
			try {

				// parse the configured timeout once, up front
				timeout = TimeUtils.fromPrettyDuration(timeoutText);

			} catch (final ADKException e) {
				if (log.isTrace()) {
					log.trace("query of " + queryOwner.getDisplayName() + " has unparsable timeout property");
				}
				timeout = DEFAULT_TIMEOUT;
			}
		} else if (log.isTrace()) {
			log.trace("query of " + queryOwner.getDisplayName() + " has no timeout property");
		}

		// The guard expression is named after the procedure, monitored entity and package; its
		// dictionary is supplied later, per run, in isGuardExpressionAbsentOrEvaluatedImpl.
		String guardExpressionText = queryConfiguration.getGuardExpressionText();
		if (!Strings.isNullOrEmpty(guardExpressionText)) {
			Expression expression = ExpressionFactory.getExpression(getName(), getMonitoredEntityName(), getPackageName());
			try {
				expression.setExpressionText(guardExpressionText);
			} catch (ExpressionException e) {
				log.error("Error setting guard expression", e);
			}
			guardExpression = expression;
		}
	}

	@Override
	public Argument getArgument(final String name) {
		return arguments.get(name);
	}

	@Override
	public Map<String, Argument> getArguments() {
		return arguments;
	}

	@Override
	public boolean isColumnCreationEnabled() {
		return queryOwner.isColumnCreationEnabled();
	}

	/**
	 * Adds a column at runtime: the configuration is replaced by a copy that maps the new name to
	 * itself, the current result gets a column of that name stamped with the current time, and the
	 * owner is told as well. procedureResult must already be set.
	 */
	@Override
	public void createColumn(final String pName, final DataType pDataType) {
		final ColumnExpression columnExpression = new ColumnExpression(pName, pName);
		queryConfiguration = new QueryConfiguration(queryConfiguration, columnExpression, pDataType);
		procedureResult.putColumn(new MutableColumnImpl(pName, pDataType, System.currentTimeMillis()));
		queryOwner.createColumn(pName, pDataType);
	}

	/**
	 * Looks the name up among the current result's query output columns and returns null when it
	 * is absent, whereas getMandatoryColumn throws.
	 */
	@Override
	public Column getColumn(final String name) {
		assert procedureResult != null : "procedureResult must be set";
		final Column queryOutputColumn = procedureResult.getQueryOutputColumn(name);
		if (log.isDebug()) {
			log.debug(this + ".getColumn(" + name + ") = " + queryOutputColumn);
		}
		return queryOutputColumn;
	}

	@Override
	public Column getMandatoryColumn(final String name) throws ADKException {
		assert procedureResult != null : "procedureResult must be set";
		final Column queryOutputColumn = procedureResult.getQueryOutputColumn(name);
		if (log.isDebug()) {
			log.debug(this + ".getColumn(" + name + ") = " + queryOutputColumn);
		}
		if (queryOutputColumn == null) {
			throw new ADKException("Column '" + name + "' not found");
		}
		return queryOutputColumn;
	}

	@Override
	public int getColumnCount() {
		assert procedureResult != null : "procedureResult must be set";
		final int queryOutputColumnCount = procedureResult.getQueryOutputColumnCount();
		if (log.isDebug()) {
			log.debug(this + ".getColumnCount() = " + queryOutputColumnCount);
		}
		return queryOutputColumnCount;
	}

	@Override
	public Collection<Column> getColumns() {
		if (log.isDebug()) {
			log.debug(this + ".getColumns()");
		}
		assert procedureResult != null : "procedureResult must be set";
		return procedureResult.getQueryOutputColumns();
	}

	@Override
	public String getCommandText() {
		return commandText;
	}

	/**
	 * @return the raw, unsubstituted command text stored in the configuration of this query. 
	 */	
	public String getComponentCommandText() {
		return this.queryConfiguration.getCommandText();
	}
	
	public String getCallableName() {
		return queryConfiguration.getCallableName();
	}


    /**
     * Answers secondsSincePreviousCollection itself, as whole seconds since the owner's latest
     * result for the current arguments finished, or Integer.MAX_VALUE as text when there is none;
     * a finish 125400 ms ago gives "125". Any other name is looked up in the query configuration,
     * then the current connection if any, then the owner, and the first non-null value wins.
     */
    @Override
    public String getProperty(final String name) {

        String value = null;
        if (name.equalsIgnoreCase("secondsSincePreviousCollection")) {
            final ProcedureResult latestProcedureResult = this.queryOwner.getLatestProcedureResult(arguments);
            if (latestProcedureResult == null) {
                return Integer.toString(Integer.MAX_VALUE);
            }
            return Long.toString(((System.currentTimeMillis() - latestProcedureResult.getFinishTime()) / 1000));
        }
        final Property property = queryConfiguration.getProperty(name);
        if (property == null) {
            // A configured property wins even when its value is null; the connection and owner are
            // consulted only when no property object exists.
            if(connection != null) {
                value = connection.getProperty(name);
            }
            if(value == null) {
                value = queryOwner.getProperty(name);
            }
        } else {
            value = property.getValue();
        }
        if (log.isDebug()) {
            log.debug(this + ".getProperty(" + name + ") = " + value);
        }
        return value;
    }

	/**
	 * Missing or non-integer text yields defaultValue; text with surrounding spaces is also
	 * rejected by Integer.parseInt and falls back to the default.
	 */
	@Override
	public int getIntegerProperty(final String name, final int defaultValue) {
		final String property = getProperty(name);
		if (property == null) {
			if (log.isDebug()) {
				log.debug(this + ".getIntegerProperty(" + name + ") - no property; using default = " + defaultValue);
			}
			return defaultValue;
		}
		try {
			final int value = Integer.parseInt(property);
			if (log.isDebug()) {
				log.debug(this + ".getIntegerProperty(" + name + ") = " + value);
			}
			return value;
		} catch (final NumberFormatException exception) {
			if (log.isDebug()) {
				log.debug(this + ".getIntegerProperty(" + name + ") - '" + property
						+ "' is not an int; using default = " + defaultValue);
			}
			return defaultValue;
		}
	}

	/**
	 * Applies the same fallback rules as getIntegerProperty, parsing the text as a long.
	 */
	@Override
	public long getLongProperty(final String name, final long defaultValue) {
		final String property = getProperty(name);
		if (property == null) {
			if (log.isDebug()) {
				log.debug(this + ".getLongProperty(" + name + ") - no property; using default = " + defaultValue);
			}
			return defaultValue;
		}
		try {
			final long value = Long.parseLong(property);
			if (log.isDebug()) {
				log.debug(this + ".getLongProperty(" + name + ") = " + value);
			}
			return value;
		} catch (final NumberFormatException exception) {
			if (log.isDebug()) {
				log.debug(this + ".getLongProperty(" + name + ") - '" + property
						+ "' is not a long; using default = " + defaultValue);
			}
			return defaultValue;
		}
	}

	@Override
	public String getName() {
		return queryOwner.getProcedureName();
	}

	/**
	 * Returns the procedure name, with a dot and the callable name appended when a callable name
	 * is configured.
	 */
	@Override
	public String getFullName() {
		if (Strings.isNullOrEmpty(queryConfiguration.getCallableName())) {
			return queryOwner.getProcedureName();
		}
		return queryOwner.getProcedureName() + "." + queryConfiguration.getCallableName();
	}

	@Override
	public String getMonitoredEntityName() {
		return queryOwner.getMonitoredEntityName();
	}

	@Override
	public String getPackageName() {
		return queryOwner.getPackageName();
	}

	/**
	 * Error code and text live in the current ProcedureResult, so execute or
	 * populateProcedureResult must have run first.
	 */
	@Override
	public int getErrorCode() {
            return this.procedureResult.getErrorCode();
	}

	@Override
	public String[] getErrorText() {
            return this.procedureResult.getErrorText();
	}

	/**
	 * Also marks the query invalid, whereas the setErrorText overloads leave validity unchanged.
	 */
	@Override
	public void setErrorCode(final int pErrorCode) {
		if (log.isDebug()) {
			log.debug(this + ".setErrorCode(" + pErrorCode + ")");
		}
                this.procedureResult.setErrorCode(pErrorCode);
		valid = false;
	}

	@Override
	public void setErrorText(final String[] pErrorText) {
		if (log.isDebug()) {
			log.debug(this + ".setErrorText(" + Arrays.toString(pErrorText) + ")");
		}
                this.procedureResult.setErrorText(pErrorText);
	}
    @Override
	public void setErrorText(String pErrorText) {
		if (log.isDebug()) {
			log.debug(this + ".setErrorText(" + pErrorText + ")");
		}
                this.procedureResult.setErrorText(pErrorText);
	}
	@Override
	public String getDisplayName() {
		return queryOwner.getDisplayName();
	}

	@Override
	public void cancel() {
		// cancellation is not supported
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	public DefinitionPath getTechnologyPath() {
		return queryConfiguration.getTechnology().getPath();
	}

	@Override
	public String toString() {
		return this.stringDescription;
	}

	public QueryOwner getQueryOwner() {
		return queryOwner;
	}

	/**
	 * @return the minimum refresh interval for the query
	 */
	public long getMinimumRefreshInterval() {
		return queryConfiguration.getMinimumRefreshInterval();
	}

	/**
	 * Prepares a result without executing anything: initialises it from the configured column
	 * expressions and types, then generates output columns with a zero minimum refresh interval
	 * and noisy failure.
	 */
	public void populateProcedureResult(final ProcedureResult pProcedureResult) {
		procedureResult = pProcedureResult;
		procedureResult.initialize(queryConfiguration.getProcedureColumnExpressions(), queryConfiguration.getOutputColumnDataTypes());
		procedureResult.generateProcedureOutputColumns(this, arguments, 0, Failure.IS_NOISY);
	}

	/**
	 * Execute the query. Sets fail information and runs the error actions
	 * if execution did not succeed.
	 *
	 * This method has only *soft failure* modes, i.e. it won't throw
	 * anything to its callers, unless failure is IS_NOISY.
	 *
	 * @param passedArguments result of evaluating the arguments of the procedure
	 * @param failure IS_NOISY or IS_SILENT
	 * @param rateReExecution
	 *                ALLOWED or DISALLOWED; passed on to the dependencies
	 * @param overrideTimeout timeout to use instead of the configured one, or -1
	 * @throws ExpressionException
	 */
	void execute(final Arguments passedArguments,
                     final ProcedureResult pProcedureResult,
                     final OnSubscribeConnectionProvider onSubscribeConnectionProvider,
                     final Failure failure,
                     final RateReExecution rateReExecution,
                     final long overrideTimeout) throws ExpressionException {
            
            if (log.isDebug()) {
                    log.debug(this + ".execute()");
            }

            // The try/finally generates output columns from the final argument map even when the
            // guard, a dependency or an error action throws, such as a noisy guard
            // ExpressionException.
            try {

                    this.timeoutForExecution = this.timeout;
                    // An override replaces the configured timeout for this run only; the next run
                    // starts again from timeout.
                    if (overrideTimeout != Procedure.DONT_OVERRIDE_TIMEOUT) {
                        this.timeoutForExecution = overrideTimeout;
                    }

                    // Per-run state is reset before anything can fail, so a result, collector or
                    // connection from an earlier run is not carried into this one.
                    procedureResult = pProcedureResult;
                    collector = null;

                    procedureResult.initialize(queryConfiguration.getProcedureColumnExpressions(), queryConfiguration.getOutputColumnDataTypes());
                    connection = null;

                    // A false guard or a failed dependency has already recorded its failure in
                    // procedureResult, so the collector is skipped and control falls through to
                    // the error-action check.
                    if (isGuardExpressionAbsentOrEvaluated(passedArguments, failure)) {
                    
                        // pass the monitoring flags on to the dependencies
                        final Arguments argumentsForDependents = Arguments.createArguments( Collections.<String,String>emptyMap() );
                        // Dependencies receive only the monitoring flags and, when present, the
                        // auxiliary-connection marker; the query's own arguments are not passed to
                        // them.
                        argumentsForDependents.addSSRorLucyorMobileMonitoring(passedArguments);
                        
                        if (passedArguments.getArgument("_useAuxiliaryConnection") != null ){
                            argumentsForDependents.putArgument("_useAuxiliaryConnection", "true");
                        }

                        
                        // returns true if the dependencies are satisfied
                        if (areDependenciesAvailable(argumentsForDependents, failure, rateReExecution)) {
                            executeUsingCollector(passedArguments, onSubscribeConnectionProvider, failure);

                        }
                    }

                    // Error actions run for any exit other than EXECUTION_SUCCESS, unless the
                    // result reports that it failed silently.
                    if (procedureResult.getExitStatus() != ExitStatus.EXECUTION_SUCCESS) {
                        if (!procedureResult.hasFailedSilently()) {
                            executeErrorActions();
                        }
                    }
            } finally {
                    procedureResult.generateProcedureOutputColumns(this, passedArguments.toMutableArgumentMap(arguments), getMinimumRefreshInterval(), failure);
            }
	}
        
        
        /**
         * Chooses where to run the command, prepares arguments and command text, then runs it.
         * Each failure path records an exit status in procedureResult and returns, and any
         * exception thrown by the steps is caught and recorded as INTERNAL_ERROR, so nothing
         * reaches execute.
         */
        private void executeUsingCollector(final Arguments passedArguments,
                                           final OnSubscribeConnectionProvider onSubscribeConnectionProvider,
                                           final Failure failure) {

            assert passedArguments != null: "passedArguments is a required parameter";

            try {
                // prepare collector or connection

                // if connectionName is null or empty use ScriptCollector
                if(Strings.isNullOrEmpty(queryConfiguration.getConnectionName())) {
                    this.connection = null;
                    if (scriptCollectorReference.get() == null) {
                        final DefinitionPath collectorPath = new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.COLLECTOR, ScriptCollector.class.getSimpleName());
                        if(log.isDebug()) {
                            log.debug(this + ".execute() - find collector " + collectorPath);
                        }
                        // Only the first successful lookup is stored; compareAndSet keeps an
                        // instance already stored by a concurrent query instead of overwriting it.
                        scriptCollectorReference.compareAndSet(null, (Collector) queryOwner.findRuntimeObject(collectorPath));
                    }
                    collector = scriptCollectorReference.get();
                    if (collector == null) {
                            procedureResult.fail(passedArguments.toArgumentMapWithoutDefaults(), failure, ExitStatus.FAILED_TO_FIND_COLLECTOR, new ADKException("Failed to find script collector"));
                            return;
                    }
                } else {
                    // The connection is named relative to the owner's package, so the same
                    // connection name in another package resolves to a different path.
                    final DefinitionPath packagePath = new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.PACKAGE, queryOwner.getPackageName());
                    final DefinitionPath connectionPath = new DefinitionPath(packagePath, DefinitionType.CONNECTION, queryConfiguration.getConnectionName());
                    if(log.isDebug()) {
                            log.debug(this + ".execute() - find connection " + connectionPath);
                    }
                    // execute clears connection before calling this method, so when called from
                    // there the lookup always runs.
                    if (connection == null) {
                        connection = (Connection) queryOwner.findRuntimeObject(connectionPath);
                        if (connection == null) {
                            procedureResult.fail(passedArguments.toArgumentMapWithoutDefaults(), failure, ExitStatus.FAILED_TO_GET_CONNECTION, new ADKException("No connection matches " + connectionPath));
                            return;
                        }
                    }
                    // Switches to the owner's auxiliary connection only when the run asked for it
                    // and the named connection has an auxiliaryCompatible property, whatever that
                    // property's value.
                    if (passedArguments.getArgument("_useAuxiliaryConnection") != null
                            && connection.getProperty("auxiliaryCompatible") != null) {
                        connection = queryOwner.getAuxiliaryConnection();
                        if (connection == null) {
                            procedureResult.fail(passedArguments.toArgumentMapWithoutDefaults(), failure, ExitStatus.FAILED_TO_GET_CONNECTION, new ADKException("No auxiliary connection available"));
                            return;
                        }
                    }
                    // For an ON_SUBSCRIBE connection the looked-up object is replaced by the
                    // provider's connection for the same path; without a provider, or without a
                    // provided connection, the run fails.
                    if(connection.getConnectionType() == ConnectionType.ON_SUBSCRIBE) {
                        if (onSubscribeConnectionProvider == null) {
                            procedureResult.fail(passedArguments.toArgumentMapWithoutDefaults(), failure, ExitStatus.FAILED_TO_GET_CONNECTION, new ADKException("No provider for ON_SUBSCRIBE connection " + connectionPath));
                            return;
                        }
                        connection = onSubscribeConnectionProvider.findConnection(connectionPath);
                        if (connection == null) {
                            procedureResult.fail(passedArguments.toArgumentMapWithoutDefaults(), failure, ExitStatus.FAILED_TO_GET_CONNECTION, new ADKException("No ON_SUBSCRIBE connection provided for " + connectionPath));
                            return;
                        }
                    }
                    // A connect failure is logged against the monitored entity and recorded with
                    // IS_SILENT, whatever failure mode the caller passed.
                    try {
                            connection.connect();
                    } catch (final ConnectionException connectionException) {
                            MonitoredEntity.logConnectionFailure(queryOwner.getMonitoredEntityName(), connection, connectionException);
                            procedureResult.fail(passedArguments.toArgumentMapWithoutDefaults(), Failure.IS_SILENT, ExitStatus.EXECUTION_FAILURE, connectionException);
                            return;
                    }
                    
                    collector = connection.getCollector();
                    if (collector == null) {
                            procedureResult.fail(passedArguments.toArgumentMapWithoutDefaults(), failure, ExitStatus.COLLECTOR_ERROR, new ADKException("Connection " + connection + " has no collector"));
                            return;
                    }
                }

                assert queryOwner.getArguments() != null: "QueryOwner must provide arguments";

                // Rebuilds the run's argument map from the passed values and the owner's
                // definitions; lookupArguments is cleared because it is derived from this map.
                arguments = passedArguments.toMutableArgumentMap(queryOwner.getArguments());
                lookupArguments = null;
                for (final Argument argument  : arguments.values()) {

                    // A required argument with no value fails the run with BAD_ARGUMENT before
                    // anything is executed, and the first such argument ends the loop.
                    if (argument.isRequired() && argument.getValue() == null) {
                        procedureResult.fail(passedArguments.toArgumentMapWithoutDefaults(), failure, ExitStatus.BAD_ARGUMENT, new ADKException(this.toString() + " is missing required argument: " + argument));
                        return;
                    }

                    // check the value against the procedure argument, then substitute if it contains delimiters
                    final Argument argumentFromProcedure = procedureArguments.get(argument.getName());
                    
                    // Only arguments that the owner defines under the same name are checked for
                    // SQL injection, and a non-null message fails the run.
                    if (argumentFromProcedure != null) {
                        final String sqlInjectionMessage = argumentFromProcedure.possiblyCheckForSQLInjection(argument.getValue());//NOSONAR
                        if (sqlInjectionMessage != null) {
                                procedureResult.fail(passedArguments.toArgumentMapWithoutDefaults(), failure, ExitStatus.BAD_ARGUMENT, new ADKException(sqlInjectionMessage));
                                return;
                        }
                    }

                    // A value containing {{ is expanded with the same machinery as the command
                    // text, so it can refer to properties, files or other arguments; because
                    // findSubstitutionValue skips argument values that still contain {{, a
                    // reference to an argument not yet expanded falls through to the other
                    // sources.
                    if (argument.getValue() != null && argument.getValue().contains(OPEN_SUBSTITUTION_DELIMITER)) {
                        argument.setValue(substituteIntoCommandText(SUBSTITUTION_SPLITTER.split(argument.getValue())));
                    }

                }

                // Exposes the current result's previous finish time to the command as
                // _OverrideFinishTime; a finish time of -1 is passed as "0", and any other value
                // is passed unchanged.
                final Argument overrideArg = new ProcedureArgument("_OverrideFinishTime", DataType.STRING, "-1", false, false);
                final long val = procedureResult.getFinishTime() == -1 ? 0L : procedureResult.getFinishTime();
                overrideArg.setValue(Long.toString(val));
                arguments.put("_OverrideFinishTime", overrideArg);

                // Substitution runs after argument processing, so {{name}} placeholders see the
                // expanded argument values, and commandText is rewritten on each run from the
                // unchanged tokens.
                if(hasSubstitutions) {
                    commandText = substituteIntoCommandText(splitCommandText);
                }

                // With no connection the script collector runs the command; otherwise the
                // connection runs it.
                if(connection == null) {
                    collector.execute(null, this, procedureResult, failure);
                } else {
                    connection.execute(this, procedureResult, failure);
                }

                // A collector that returns without setting an exit status leaves
                // EXECUTION_UNDEFINED, which is turned into EXECUTION_FAILURE here.
                if(procedureResult.getExitStatus().equals(ExitStatus.EXECUTION_UNDEFINED)) {
                    procedureResult.fail(passedArguments.toArgumentMapWithoutDefaults(), failure, ExitStatus.EXECUTION_FAILURE, null, "Execution state was not set");
                }

            } catch (final Exception e) {
                // Any exception, including an IOException from a failed file substitution, becomes
                // INTERNAL_ERROR; execute still runs its error-action check and output-column step
                // afterwards.
                log.error(Query.this + ".execute() - failed with " + ADKException.getUserFriendlyMessage(e), e);
                procedureResult.fail(passedArguments.toArgumentMapWithoutDefaults(), failure, ExitStatus.INTERNAL_ERROR, e);
            }
            if (log.isDebug()) {
                    log.debug(this + ".execute() - connection.execute() succeeded");
            }
	}
        
	
	
	/**
	 * Runs the dependent procedures for a query that are not up to date.
	 *
	 * @return false implies that the dependencies are not satisfied;
	 *         procedureResult is failed
	 */
	private boolean areDependenciesAvailable(final Arguments arguments,
                                                 final Failure failure,
                                                 final RateReExecution mayReexecuteForRates) {
		// Up-to-date checks run for all dependencies before any of them is executed, so running
		// one cannot change which others are treated as stale during this call.
		try {
                    final List<ProcedureDependency> dependenciesToExecute = new ArrayList<ProcedureDependency>(dependencies.values());
                    final Iterator<ProcedureDependency> dependenciesToExecuteIterator = dependenciesToExecute.iterator();
                    while(dependenciesToExecuteIterator.hasNext()) {
                        final ProcedureDependency dependency = dependenciesToExecuteIterator.next();
                        if(dependency.isUpToDate(queryOwner, arguments)) {
                            dependenciesToExecuteIterator.remove();
                        }
                    }
                    
                    // Each stale dependency runs silently, with no overriding finish time (0) and
                    // the rate re-execution flag passed through; the first failure fails this
                    // query with DEPENDENCIES_NOT_AVAILABLE and an error text naming that
                    // collection.
                    for (final ProcedureDependency dependency : dependenciesToExecute) {
                        try {
                            // zero means no overriding finish time
                            final ProcedureResult dependencyProcedureResult = queryOwner.executeProcedure(dependency.getProcedurePath(),
                                                                                                          0,
                                                                                                          arguments,
                                                                                                          Failure.IS_SILENT,
                                                                                                          mayReexecuteForRates);

                            if (dependencyProcedureResult.hasFailed()) {
                                final ErrorInformation dependencyErrorInformation = new ErrorInformation(dependencyProcedureResult.getErrorInformation().getExitStatus(),
                                                                                                       new String[] {
                                                                                                           "Collection '{0}' failed : {1}",
                                                                                                           dependencyProcedureResult.getQueryOwnerDisplayName(),
                                                                                                           dependencyProcedureResult.getErrorInformation().toLocalizedString(null, true) });
                                procedureResult.fail(arguments.toImmutableArgumentMap(getArguments()),
                                                     failure,
                                                     dependencyErrorInformation,
                                                     ExitStatus.DEPENDENCIES_NOT_AVAILABLE);
                                return false;
                            }
                        } catch (final ProcedureException procedureException) {
                            if (log.isDebug()) {
                                log.debug(this + ".runDependecies() - " + dependency + " - " + procedureException.getMessage());
                            }
                            // The rewrapped ProcedureException names the called procedure and is
                            // caught by the outer handler, which records it as
                            // DEPENDENCIES_NOT_AVAILABLE, so callers only ever see false.
                            throw new ProcedureException(queryOwner.getDefinitionPath(),
                                                         "Called procedure '" + dependency.getProcedurePath().getDefinitionNameForType(DefinitionType.PROCEDURE) + "' failed. " + ADKException.getUserFriendlyMessage(procedureException),
                                                         procedureException);
                        }
                    }
                    return true;
		} catch (final Exception exception) {
                    procedureResult.fail(arguments.toImmutableArgumentMap(getArguments()),
                                    failure,
                                    ExitStatus.DEPENDENCIES_NOT_AVAILABLE,
                                    exception);
                    return false;
		}
	}

	/**
	 * @return the given split command text with the {{...}} substitutions
	 *         replaced by their values.
	 */
	private String substituteIntoCommandText(String[] splitCmdText) throws IOException {
		// Walks the tokens from SUBSTITUTION_SPLITTER: a {{, a name and a }} in a row are replaced
		// by findSubstitutionValue(name), and every other token is copied. For example, "a ",
		// "{{", "x", "}}", " b" gives "a " followed by the value of x and then " b".
		int i;
		final StringBuilder commandTextBuffer = new StringBuilder(1024);
		for (i = 0; i < splitCmdText.length; i++) {
			if (OPEN_SUBSTITUTION_DELIMITER.equals(splitCmdText[i])) {
				i++;
				// A {{ as the last token is dropped from the output.
				if (i == splitCmdText.length) {
					break;
				}
				final String name = splitCmdText[i];
				i++;
				// A {{ followed only by a name is copied back as literal text, so "{{x" stays
				// "{{x".
				if (i == splitCmdText.length) {
					commandTextBuffer.append(OPEN_SUBSTITUTION_DELIMITER).append(name);
					break;
				}
				// When the token after the name is not }}, only the {{ is written and i is moved
				// back to the {{, so the loop's i++ reprocesses the name as an ordinary token. For
				// example, "{{", "a ", "{{", "b", "}}" yields "{{a " followed by the value of b.
				if (!CLOSE_SUBSTITUTION_DELIMITER.equals(splitCmdText[i])) {
					commandTextBuffer.append(OPEN_SUBSTITUTION_DELIMITER);
					i--;
					i--;
				} else {
					commandTextBuffer.append(findSubstitutionValue(name));
				}
			} else {
				commandTextBuffer.append(splitCmdText[i]);
			}

		}
		return commandTextBuffer.toString();
	}

	/**
	 * Resolves both paths canonically, so .. segments are collapsed, then requires the file to lie
	 * strictly below the directory. The directory itself, or a sibling such as pkg2 next to pkg,
	 * is refused with an IOException.
	 */
	private static void ensureInsideDirectory(final String directory, final String filePath) throws IOException {
		final String basePath = new File(directory).getCanonicalPath();
		final String resolvedPath = new File(filePath).getCanonicalPath();
		if (!resolvedPath.startsWith(basePath + File.separator) && !resolvedPath.startsWith(basePath + "\\")) {
			throw new IOException("File outside package directory : " + filePath);
		}
	}

	/**
	 * Reads the whole file with the platform default character set and returns it trimmed; a
	 * missing file is reported as an IOException naming the path.
	 */
	private static String readFileAsString(final String filePath) throws IOException {
		final StringBuffer fileData = new StringBuffer(2048);
		try {
			final BufferedReader reader = new BufferedReader(new FileReader(filePath));
			try {
				char[] buf = new char[1024];
				int numRead = 0;
				while ((numRead = reader.read(buf)) != -1) {
					fileData.append(buf, 0, numRead);
				}
			} finally {
				reader.close(); //NOSONAR
			}
		} catch (NullPointerException | FileNotFoundException exception) {
			throw new IOException("File missing : " + filePath);
		}
		return fileData.toString().trim();
	}

	private String toPythonUnicodeString(String value) {
		if (Strings.isNullOrEmpty(value)) {
			return value;
		}
		final StringBuilder hex = new StringBuilder(value.length() + 20);
		final char[] raw = value.toCharArray();
		for (int i = 0; i < value.length(); i++) {
			if (raw[i] <= 0x7f) {
				hex.append(raw[i]);
			} else {
				hex.append("\\u"); 
				if (raw[i] <= 0xf) {
					hex.append("000"); 
				} else {
					if (raw[i] <= 0xff) {
						hex.append("00"); 
					} else {
						if (raw[i] <= 0xfff) {
							hex.append("0"); 
						}
					}
				}
				hex.append(Integer.toHexString(raw[i]));
			}
		}

		return hex.toString();
	}

	/**
	 * Resolves one placeholder name. The file forms return the file's text with its own
	 * placeholders substituted. Every other name goes down a chain of sources: fixed names, then
	 * argument, getProperty, package property, connection, collector, technology and last column
	 * value, with the first non-null value winning. An unresolved name becomes an empty string.
	 */
	private Object findSubstitutionValue(final String pName) throws IOException {
		Object value = null;
		// Lower-casing means {{Timeout}} and {{timeout}} resolve alike, and file names taken from
		// the placeholder are lower-cased as well.
		String name = pName.toLowerCase();
		boolean doUnicodeSub = false;
		if (name.startsWith(FILE_SUBSTITUTION) || name.startsWith(VERSIONED_FILE_SUBSTITUTION)) {
			String filename = ""; 
			if (name.startsWith(VERSIONED_FILE_SUBSTITUTION)) {
				final String shortFileName = name.substring(VERSIONED_FILE_SUBSTITUTION.length());
				// The versioned file name is resolved by the owner for this package.
				filename = queryOwner.resolveFileVersion(getPackageName(), shortFileName);
			} else {	// file: 
				// A plain file: name is resolved under the package's configuration directory and
				// refused if it resolves outside that directory.
				final String packageDirectory = FileUtils.getConfigurationDirectory().getAbsolutePath() + "\\Package\\" + getPackageName();
				filename = packageDirectory + "\\" + name.substring(FILE_SUBSTITUTION.length()); // NOSONAR
				ensureInsideDirectory(packageDirectory, filename);
			}
			try {
				// The file's text is split and substituted on its own. The outer
				// substituteIntoCommandText keeps walking the array it was given.
				final String fileText = readFileAsString(filename);
				return substituteIntoCommandText(SUBSTITUTION_SPLITTER.split(fileText));
			} catch (final IOException ioException) {
				log.warn(this + ".findSubstitutionValue - Error reading " + name, ioException);
				throw ioException;
			}
		} else if(name.startsWith(ENCRYPTED_FILE_SUBSTITUTION)) {
            try {
				final String fileText = queryOwner.resolveAndDecryptedSql(getPackageName(), name.substring(VERSIONED_FILE_SUBSTITUTION.length()));
				return substituteIntoCommandText(SUBSTITUTION_SPLITTER.split(fileText));
			} catch (final IOException ioException) {
				log.warn(this + ".findSubstitutionValue - Error reading " + name, ioException);
				throw ioException;
			}			
		} else if (name.startsWith(FILENAME_SUBSTITUTION)) {
			// filename: yields only the path text of a file under the package directory; the file
			// is not read.
			value = FileUtils.getConfigurationDirectory().getAbsolutePath() + "\\" + Package.class.getSimpleName() + "\\" + getPackageName() + "\\" + name.substring(FILENAME_SUBSTITUTION.length());
		} else if (name.equals(SOSSE_BUILD_SUBSTITUTION)) {	// sossebuild
			value = Integer.toString(Build.getBuildNumber());
		} else if (name.equals(SOSSE_VERSION_SUBSTITUTION)) {	// sosseversion
			value = Build.getBuildVersion();
		} else if (name.startsWith(UNICODE_SUBSTITUTION)) {
			doUnicodeSub = true;
			name = name.substring(UNICODE_SUBSTITUTION.length());
		}
		if (value == null) {
			// An argument whose value still contains {{ is passed over, so the lookup moves on to
			// properties and later sources instead.
			final Argument argument = getArgument(name);
			if (argument != null && argument.getValue() != null && !argument.getValue().contains(OPEN_SUBSTITUTION_DELIMITER)) {	// avoid infinite recursion
				value = argument.getValue();
			}
		}
		if (value == null) {
			// getProperty will look up the immediate Query, the connection,
			// and then the QueryOwner
			value = getProperty(name);
		}
		if (value == null) {
			value = queryOwner.getPackageProperty(name);
		}
		if (value == null) {
                    if(connection != null) {
                        // query didn't provide it, maybe connection will?
                        value = connection.getProperty(name);
                    }
		}
		if (value == null) {
                    if(collector != null) {
                        // connection didn't provide it, maybe collector will?
                        value = collector.getProperty(name);
                    }
		}
		if (value == null) {
			// query, connection or procedure didn't provide it.
			// maybe technology will?
			value = queryOwner.getTechnologyProperty(name);
		}
		if (value == null) {
			// As a last resort the name is treated as a column of this procedure on this monitored
			// entity and package, or as a dotted identifier parsed by setText, and the first row
			// of its latest column is used as text. Wildcard identifiers are not looked up.
			final MutableIdentifier tableIdentifier = new MutableIdentifier(getMonitoredEntityName(), getPackageName(), getName(), null);
			if (name.indexOf('.') < 0) {
				tableIdentifier.setColumnName(name);
			} else {
				tableIdentifier.setText(name);
			}
			if (!tableIdentifier.isWild()) {
				// Built from the argument map on first use in each run and reused for the later
				// lookups of that run.
				if (lookupArguments == null) {
					lookupArguments = Arguments.createArguments(getArguments(), true);
				}
				// alternately, query might have a column of that name
				final ColumnHistory columnHistory = queryOwner.getColumnHistory(tableIdentifier, lookupArguments);
				if (columnHistory != null) {
					final Column column = columnHistory.getLastColumn();
					// An empty or missing column leaves value null, so the name resolves to an
					// empty string.
					if (column != null && column.size() > 0) {
						value = column.getStringValue(0);
					}
				}
			}
		}
		if (value == null) {
			if (log.isDebug()) {
				log.debug(this + ".findSubstitutionValue - " + name + " not found");
			}
			return "";
		}
		if (log.isDebug()) {
			log.debug(this + ".findSubstitutionValue - " + name + "=" + value);
		}
		// Unicode values are escaped but not trimmed; all other values are trimmed.
		if (doUnicodeSub) {
			return toPythonUnicodeString(value.toString()); 
		} else {
			return value.toString().trim();
		}

	}
	/**
	 * Cleared in executeUsingCollector before arguments are processed, and built lazily by
	 * findSubstitutionValue from the run's argument map, then reused for later lookups in that
	 * run.
	 */
	private Arguments lookupArguments;

	/**
	 * Test guard expression
	 *
	 * @return true if there is no guard expression or if the guard expression
	 *         evaluates TRUE
	 */
	private boolean isGuardExpressionAbsentOrEvaluated(final Arguments passedArguments, final Failure failure) throws ExpressionException {
		// An ExpressionException is rethrown only for IS_NOISY; in silent mode an unevaluable
		// guard is handled like a false one. A false guard fails the result with
		// GUARD_EXPRESSION_FAILED using IS_SILENT, whatever failure mode was passed in.
		try {
			if (isGuardExpressionAbsentOrEvaluatedImpl(passedArguments)) {
				return true;
			}
		} catch (final ExpressionException e) {
			if (failure == Failure.IS_NOISY) {
				throw e;
			}
		}

		if (log.isDebug()) {
			log.debug(this + ".execute() - : guard expression is false");
		}
		procedureResult.fail(passedArguments.toImmutableArgumentMap(getArguments()), Failure.IS_SILENT, ExitStatus.GUARD_EXPRESSION_FAILED, null, ExitStatus.GUARD_EXPRESSION_FAILED.getExitMessage());
		return false;
	}

	/**
	 * Test guard expression
	 *
	 * @return true if there is no guard expression or if the guard expression
	 *         evaluates TRUE
	 */
	private boolean isGuardExpressionAbsentOrEvaluatedImpl(final Arguments passedArguments) throws ExpressionException {

		if (guardExpression == null) {
			log.debug(this + " guard is null");
			return true;
		}

		// replace the dictionary of the expression with this query's
		// properties combined with the passed arguments
		guardExpression.setDictionaryProperties(new CombiningMap(this, passedArguments.toStringStringMap()));
		final Column data = guardExpression.evaluate();
		// An empty result counts as false; otherwise only the first value decides.
		if (data.size() == 0) {
			if (log.isDebug()) {
				log.debug(this + " guard " + guardExpression + " had no data");
			}
			return false;
		} else if (!data.getBooleanValue(0)) {
			if (log.isDebug()) {
				log.debug(this + " guard " + guardExpression + " evaluates to false");
			}
			return false;
		}
		if (log.isDebug()) {
			log.debug(this + " guard " + guardExpression + " evaluates to true");
		}
		return true;

	}

	/**
	 * Finds the flow action for the current error code by trying the query configuration, then the
	 * collector, then the default code in those same two places. IGNORE clears the failure and
	 * marks the query valid, DISABLE_PROCEDURE disables the owning procedure, and other actions do
	 * nothing here. Exceptions thrown by the action are logged, not rethrown.
	 */
	private void executeErrorActions() {
		ErrorAction errorAction = queryConfiguration.getErrorAction(getErrorCode());
		if(errorAction == null && collector != null) {
                    // fall back to the collector's action for this error code
                    errorAction = collector.getErrorAction(getErrorCode());
		}
		if(errorAction == null) {
                    errorAction = queryConfiguration.getErrorAction(ErrorAction.DEFAULT_ERROR_CODE);
		}
		if(errorAction == null && collector != null) {
                    errorAction = collector.getErrorAction(ErrorAction.DEFAULT_ERROR_CODE);
		}

		if (errorAction == null) {
			if (log.isDebug()) {
				log.debug(this + ".executeErrorActions() - no error action for error code " + getErrorCode());
			}
			return;
		}

		try {
			switch (errorAction.getFlowControl()) {
			case IGNORE:
				procedureResult.ignoreFailure();
				setValid(true);
				break;
			case DISABLE_PROCEDURE:
				if (log.isDebug()) {
					log.debug(this + " - error action for " + getErrorCode() + " is disabling the procedure");
				}
				queryOwner.disableProcedure();
				break;
			default:
				// nothing to be done
				break;
			}
		} catch (final Exception exception) {
			log.error("Failed to perform " + errorAction + " flow instruction after error in \n" + this, exception);
		}
	}

	public Collection<ProcedureDependency> getDependencies() {
		return queryConfiguration.getDependencies();
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	/**
	 * Looks up by index in the current result's output columns; unlike the name lookup, it does
	 * not assert that a result is set.
	 */
	@Override
	public Column getColumn(final int pIndex) {
		return procedureResult.getQueryOutputColumn(pIndex);
	}

	/**
	 * This command never reports further rows, a customer object name, or collection, interactive,
	 * interrupted, setup or teardown mode, and the matching setters below ignore their input.
	 */
	@Override
	public int getFurtherRowsAvailable() {
		return 0;
	}

	@Override
	public String getRequestCustomerObjectName() {
		return null;
	}

	@Override
	public boolean isCollection() {
		return false;
	}

	@Override
	public boolean isInteractive() {
		return false;
	}

	@Override
	public boolean isInterrupted() {
		return false;
	}

	@Override
	public boolean isSetup() {
		return false;
	}

	@Override
	public boolean isTearDown() {
		return false;
	}

	@Override
	public boolean isValid() {
		return valid;
	}

	@Override
	public String getCollectorWritingXMLInfo() {
		return queryOwner.getCollectorWritingXMLInfo();
	}

	@Override
	public void setFurtherRowsAvailable(final int pRows) {
		// NOT SUPPORTED
	}

	@Override
	public void setUseLastResults(final boolean pUseLastResults) {
		// NOT SUPPORTED
	}

	@Override
	public void setValid(final boolean pValid) {
		valid = pValid;
	}

	/**
	 * Feeds the CombiningMap used as the guard dictionary, so guard variables resolve through
	 * getProperty.
	 */
	@Override
    public String getValueForCombiningMap(final String key) {
        return getProperty(key);
    }

	public TechnologyComponent getTechnology() {
		assert queryConfiguration != null : "queryComponent must be non-null";
		return queryConfiguration.getTechnology();
	}

	/**
	 * Gives tests access to private state; each accessor works on this same Query instance.
	 */
	public QueryTestAccessor getTestAccessor() {
		return new QueryTestAccessor();
	}

	public class QueryTestAccessor {

		public void setCollector(final Collector pCollector) {
			collector = pCollector;
		}

		public void setConnection(final Connection pConnection) {
			connection = pConnection;
		}

		public String toPythonUnicodeString(final String value) {
			return Query.this.toPythonUnicodeString(value);
		}

		/**
		 * Replaces both splitCommandText and commandText with the result for the given string, so
		 * later runs substitute from the new tokens; hasSubstitutions is left unchanged.
		 */
		public String substitute(final String pString) throws IOException {
			splitCommandText = SUBSTITUTION_SPLITTER.split(pString);
			commandText = substituteIntoCommandText(splitCommandText);
			return commandText;
		}

		public void setProperty(final String name, final String value) {
			queryConfiguration.getTestAccessor().setProperty(new Property(name, value));
		}

		/**
		 * Runs execute noisily, with no ON_SUBSCRIBE provider, rate re-execution disallowed and
		 * the configured timeout.
		 */
		public void execute(final Arguments passedArguments, final ProcedureResult procedureResult) throws ExpressionException {
			Query.this.execute(passedArguments, procedureResult, null, Failure.IS_NOISY, RateReExecution.DISALLOWED, Procedure.DONT_OVERRIDE_TIMEOUT);
                }

		/**
		 * Puts an argument straight into the current map; the next execute reassigns the map, so a
		 * stuffed value lasts only until then.
		 */
		public void stuffArgument(final String key, final String value) {
			final ProcedureArgument argument = new ProcedureArgument(key, DataType.STRING, value, true, false);
			argument.setValue(value);
			arguments.put(key, argument);
		}
	}

	/**
	 * Checks the owner's argument definitions, not the values of the current run.
	 */
	@Override
	public boolean hasArgument(final String argument) {
		return queryOwner.getArgument(argument) != null;
	}

	public ExpressionGroup getExpressionGroup() {
		return expressionGroup;
	}

	public void setExpressionGroup(final ExpressionGroup pExpressionGroup) {
		expressionGroup = pExpressionGroup;
	}

    /**
     * Reports the timeout of the current or latest run in milliseconds, which may be an override
     * rather than the configured value.
     */
    @Override
    public long getTimeout() {
        return this.timeoutForExecution;
    }

    /**
     * Shallow clone that shares the configuration, token array and dependency map with this query;
     * the argument map is shared as well until the copy's next run reassigns its field.
     */
    public Query createCopy() throws CloneNotSupportedException {
        Query copy = (Query)this.clone();
        copy.queryConfiguration = this.queryConfiguration;
        copy.splitCommandText = this.splitCommandText;
        copy.dependencies = this.dependencies;
        return copy;
    }

}
