/*
 * Runs one configured data-collection procedure for a monitored entity. From the procedure
 * definition it builds the column map, the per-technology queries, the dependent rules and an
 * optional trigger-alarm handler. When executed, it picks the query whose technology best fits the
 * owner, runs it (or fans it out to RAC nodes and merges their rows), and then routes the result
 * to alarms, rules, history and per-mode statistics. Most services and alarm operations are
 * forwarded to the ProcedureOwner. initialize must run again whenever the content component
 * changes, and reset records the enablement flags that applyConfiguration later compares against
 * to detect a schedule being switched off.
 */
package com.raldaro.adk.runtime.procedure;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentTransaction;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.LucyProcedureComponent;
import com.raldaro.adk.configuration.component.LucyScheduleComponent;
import com.raldaro.adk.configuration.component.ProcedureColumn;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.component.ProcedureDependency;
import com.raldaro.adk.configuration.component.ProcedureLTHComponent;
import com.raldaro.adk.configuration.component.ProcedureMobileMonitoringComponent;
import com.raldaro.adk.configuration.component.ProcedureScheduleComponent;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.QueryConfiguration;
import com.raldaro.adk.configuration.component.Relationship;
import com.raldaro.adk.configuration.component.RelationshipType;
import com.raldaro.adk.configuration.component.RuleExclusionsComponent;
import com.raldaro.adk.configuration.component.RuleSnoozeComponent;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.component.TriggerAlarmConfiguration;
import com.raldaro.adk.configuration.component.schedule.IntervalScheduleConfiguration;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.constants.ErrorCodes;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.DataConverter;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.column.MutableColumnImpl;
import com.raldaro.adk.data.expression.ExpressionException;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.connection.OnSubscribeConnectionProvider;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.me.State;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleDefinition;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.runtime.service.email.EmailService;
import com.raldaro.adk.runtime.service.event.ADKEvent;
import com.raldaro.adk.runtime.service.event.ADKEventException;
import com.raldaro.adk.runtime.service.event.ADKEventHandler;
import com.raldaro.adk.runtime.service.event.EventType;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.runtime.service.snmp.SnmpService;
import com.raldaro.adk.util.Filter;
import com.raldaro.adk.util.ReflectLib;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;
import com.raldaro.adk.util.collection.CaseInsensitiveHashSet;
import com.raldaro.adk.util.log.AgentLogManager;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.oracle.AggregationType;
import com.raldaro.adk.util.security.Role;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Implements QueryOwner so its Query objects can resolve arguments, properties, columns and other
 * procedures through it. Implements RuleOwner so its Rules can raise and clear alarms; nearly all
 * of those calls are passed straight through to the ProcedureOwner.
 */
public class Procedure extends RuntimeObject implements QueryOwner, RuleOwner {

	/** Tells scheduler to never reschedule procedure. */
	public static final long DONT_RESCHEDULE_PROCEDURE = Long.MAX_VALUE;

	/**
	 * Overrides timeout in configuration if not -1. In practice this is only
	 * used to turn the timeout off when we are disconnecting and we don't know
	 * how long to wait.
	 */
	public static final long DONT_OVERRIDE_TIMEOUT = -1;

	private static final Log log = new Log(Procedure.class);

	/**
	 * Pause in milliseconds between the priming run and the real run of a rate or delta procedure
	 * executed without an SSR, health-check or mobile-monitoring marker. execute also subtracts it
	 * from an overriding finish time to date the priming result.
	 */
	public static final long RATE_DELTA_WAIT_NOT_SSR_LUCY = 1000;

	/**
	 * Longer pause used instead whenever the arguments carry an SSR, health-check or
	 * mobile-monitoring marker.
	 */
	public static final long RATE_DELTA_WAIT_SSR_LUCY = 5000;

	/**
	 * The first constructor asserts this is non-null, and almost every service, alarm and
	 * scheduling call is forwarded to it.
	 */
	private final ProcedureOwner procedureOwner;

	// TODO: do all the rest of the fields need to be non-final?
	private Identifier tableIdentifier;

	/**
	 * Case-insensitive map from column name to column. initialize replaces it with a new map, and
	 * createColumn adds entries to it at run time.
	 */
	private Map<String, ProcedureColumn> procedureColumnMap;

    /**
     * Keyed by callable query name, with null standing for the default query. Each value is
     * ordered by the owner's technology version comparator, and findQuery relies on that order
     * when a later match overrides an earlier one.
     */
    private final Map<String, SortedMap<TechnologyComponent, Query>> allQueries = new CaseInsensitiveHashMap<>();

    /**
     * Cache of the query chosen by findQuery for each callable name. It must be cleared together
     * with allQueries, or a stale choice would survive a reload.
     */
    private final Map<String, Query> matchingQueries = new CaseInsensitiveHashMap<>();

	/**
	 * Set to true when an On Error action of disable procedure has been
	 * executed. Reset to false when this procedure is reloaded or its
	 * scheduling is reset.
	 */
	private boolean disabledByOnErrorAction = false;

	private String keyColumnName;

	private String prettyKeyColumnName;

	/**
	 * Keyed by rule definition paths that include the monitored-entity element; hasRule, getRule,
	 * deleteRule and updateRule assert that form.
	 */
	private Map<DefinitionPath, Rule> rules = new HashMap<>();

	/**
	 * Non-null only while a handler is registered with the owner's event service;
	 * registerTriggerAlarms and unregisterTriggerAlarms keep the two in step.
	 */
	private TriggerAlarmsHandler triggerAlarmsHandler = null;

	private final DefinitionProvider definitionProvider;

	private final RuntimeDefinition procedureDefinition;

	/**
	 * Built lazily by getQualifiedKeyColumnName on first use.
	 */
	private String qualifiedKeyColumnName;

	/**
	 * Null when no re-execution expression is configured, in which case requiresReExecution always
	 * answers false.
	 */
	private Pattern reExecutionPattern;

	/**
	 * Cached by initialize and used by execute, findQuery and possiblyExecuteDisabledProcedure.
	 * Several getters instead read the component afresh from the definition.
	 */
	private ProcedureContentComponent procedureContentComponent;

	/**
	 * One statistic per execution mode, all four filled by initialize. execute records each
	 * completed run into exactly one of them.
	 */
	private final Map<ProcedureStatisticType , ProcedureStatistic> procedureStatisticMap = new HashMap<>(8);

	/**
	 * Reported through isColumnCreationEnabled; createColumn itself does not check it.
	 */
	private boolean createColumns;

	// Enablement flags as they were at the last reset, used to detect a schedule being disabled
	private boolean oldEnabledForBackground;

	private boolean oldRunForSSR;

	private boolean oldRunForLucy;

	private boolean oldRunForMobileMonitoring;

	/**
	 * Asserts the definition type and a non-null owner before doing anything else. initialize then
	 * throws ADKException if the definition has no content component.
	 */
	public Procedure(RuntimeDefinition pProcedureDefinition, ProcedureOwner pProcedureOwner,
			DefinitionProvider pDefinitionProvider) throws ADKException {
		super(pProcedureDefinition);
		procedureDefinition = pProcedureDefinition;
		definitionProvider = pDefinitionProvider;
		assert pProcedureDefinition.getDefinitionType() == DefinitionType.PROCEDURE : "tried to construct a procedure from a definition of type: "
				+ pProcedureDefinition.getDefinitionType();
		assert pProcedureOwner != null : "procedure owner may not be null when constructing a procedure";
		procedureOwner = pProcedureOwner;
		// Runs last because it needs procedureOwner, procedureDefinition and definitionProvider to
		// be assigned already.
		initialize();
	}

	/**
	 * Builds a bare procedure from a path alone, with an owner object obtained from ReflectLib.
	 * initialize is not called, so queries, rules, the content component and statistics are not
	 * populated here; only an empty column map with room for 32 entries is created.
	 */
	public Procedure(DefinitionPath pDefinitionPath, boolean isDesktopEdition) {
		super(new ProcedureDefinition(new PersistentDefinition(pDefinitionPath)));
		definitionProvider = getRuntimeDefinition().getDefinitionProvider();
		procedureDefinition = getRuntimeDefinition();
		procedureOwner = ReflectLib.createNullObject(ProcedureOwner.class);
		procedureColumnMap = new CaseInsensitiveHashMap<>(32);
	}

	/*
	 * Build our queries from our runtime definition.
	 */
	private void initialize() throws ADKException {
		// Re-running initialize on a content change replaces all four statistics with fresh
		// objects, so averages and failure percentages start over after a reload.
		procedureStatisticMap.put(ProcedureStatisticType.BACKGROUND , new ProcedureStatistic(ProcedureStatisticType.BACKGROUND));
		procedureStatisticMap.put(ProcedureStatisticType.LUCY , new ProcedureStatistic(ProcedureStatisticType.LUCY));
		procedureStatisticMap.put(ProcedureStatisticType.MOBILE_MONITORING , new ProcedureStatistic(ProcedureStatisticType.MOBILE_MONITORING));
		procedureStatisticMap.put(ProcedureStatisticType.SSR , new ProcedureStatistic(ProcedureStatisticType.SSR));

        // Removes any handler from a previous load first, so that registerTriggerAlarms at the end
        // does not leave two handlers listening for the same alarms.
        unregisterTriggerAlarms();

		// When we are reloaded we throw away and re-enable ourself if
		// we have previously disabled ourself.
		disabledByOnErrorAction = false;
		// Identifies this procedure's data by owner entity name, package name and procedure name.
		tableIdentifier = new FixedIdentifier(procedureOwner.getMonitoredEntityName(), getPackageName(),
				getProcedureName());
		procedureContentComponent = (ProcedureContentComponent) procedureDefinition
				.getComponent(ComponentType.PROCEDURE_CONTENT);
		if (procedureContentComponent == null) {
			throw new ADKException("Error executing " + this + " - no ProcedureContentComponent");
		}
		// The map is sized to the configured column count; names that differ only in case collapse
		// into one entry.
		procedureColumnMap = new CaseInsensitiveHashMap<>(procedureContentComponent.getColumns().size());
		for (final ProcedureColumn procedureColumn : procedureContentComponent.getColumns()) {
			procedureColumnMap.put(procedureColumn.getName(), procedureColumn);
		}

		// Both query maps are emptied so that queries and cached choices from the previous content
		// cannot outlive a reload.
		matchingQueries.clear();
		allQueries.clear();
		for (QueryConfiguration queryConfiguration : procedureContentComponent.getQueries()) {
		    Query query = new Query(queryConfiguration, this);
		    addQuery(query);
        }

		keyColumnName = procedureContentComponent.getKeyColumnName();
		prettyKeyColumnName = procedureContentComponent.getPrettyKeyColumnName();
		// addRule stores each rule by its definition path, so a rule already held under the same
		// path is replaced, while rules not listed here stay in the map.
		for (final DefinitionPath rulePath : procedureContentComponent.getDependentRulePaths()) {
			addRule(procedureOwner.toPathWithME(rulePath));
		}

		// A null or empty expression turns re-execution matching off. Otherwise it is compiled
		// once, case-insensitively, for requiresReExecution.
		final String reExecutionPropertyRegExp = procedureContentComponent.getReExecutionPropertyRegExp();
		if (Strings.isNullOrEmpty(reExecutionPropertyRegExp)) {
			reExecutionPattern = null;
		} else {
			reExecutionPattern = Pattern.compile(reExecutionPropertyRegExp, Pattern.CASE_INSENSITIVE);
		}
        // Creates and registers a handler only if the definition declares trigger alarms;
        // otherwise triggerAlarmsHandler stays null.
        registerTriggerAlarms();
	}

	/**
	 * Files a query under its callable name, with empty names folded into null. For example, a
	 * query with callable name "" and one with null both land in the default group.
	 */
	private void addQuery(final Query query) {
        String callableName = query.getCallableName();
        if (Strings.isNullOrEmpty(callableName)) {
            callableName = null;
        }
        SortedMap<TechnologyComponent, Query> sortedQueries = allQueries.get(callableName);
        if (sortedQueries == null) {
            // Each new group is a TreeMap using the owner's comparator, so a second query with an
            // equal technology in the same group replaces the first.
            sortedQueries = new TreeMap<>(procedureOwner.getTechnologyVersionComparator());
            allQueries.put(callableName, sortedQueries);
        }
        sortedQueries.put(query.getTechnology(), query);
    }

	/**
	 * Carry out operations on scheduling reset.
	 */
	public void reset() {
		// Clears any on-error disable and snapshots the four enablement flags. applyConfiguration
		// compares these snapshots with the current flags to spot a schedule that has just been
		// turned off.
		disabledByOnErrorAction = false;
		oldEnabledForBackground = isEnabledForBackground();
		oldRunForSSR = isRunForSSR();
		oldRunForLucy = isRunForHealthCheck();
		oldRunForMobileMonitoring = isRunForMobileMonitoring();
	}

	/*
	 * called when the runtime definition has changed. re-apply as this
	 * procedure's configuration changes
	 */
	@Override
	public void applyConfiguration(Map<ComponentType, Component> components) throws ADKException {
		if (log.isDebug()) {
			log.debug(this + ".applyConfiguration(" + components + ")");
		}
		// Each changed component type is handled on its own. Types not listed below are ignored.
		for (final ComponentType componentType : components.keySet()) {
			switch (componentType) {
			case PROCEDURE_CONTENT:
				// A content change rebuilds queries, columns, rules, statistics and the trigger
				// handler.
				initialize();
				break;
			case PROCEDURE_SCHEDULE: {
				final ProcedureScheduleComponent psc = (ProcedureScheduleComponent) getRuntimeDefinition()
						.getComponent(ComponentType.PROCEDURE_SCHEDULE);
				assert psc != null : getTableIdentifier()
						+ ": Mandatory procedure schedule component is missing";
				// Scheduling is pushed to the owner only while the entity is available, but the
				// disabled-procedure check below still runs either way.
				if (procedureOwner.isMonitoredEntityAvailable()) {
					procedureOwner.updateProcedureScheduling(getDefinitionPath(), psc);
				}
				// Compares the flag saved at the last reset with the flag now in force, and runs
				// the disabled procedure with empty arguments for the background schedule.
				possiblyExecuteDisabledProcedure(oldEnabledForBackground, isEnabledForBackground(),
						Arguments.EMPTY_ARGUMENTS);
			}
			break;

			case PROCEDURE_SSR: {
				final ProcedureLTHComponent lth = (ProcedureLTHComponent) getRuntimeDefinition().getComponent(
						ComponentType.PROCEDURE_SSR);
				assert lth != null : getTableIdentifier()
						+ ": Mandatory ssr procedure schedule component is missing";
				if (procedureOwner.isMonitoredEntityAvailable()) {
					procedureOwner.updateSSRProcedureScheduling(getDefinitionPath(), lth);
				}
				// The disabled procedure for the SSR schedule receives arguments carrying the SSR
				// marker, so it runs in that mode.
				possiblyExecuteDisabledProcedure(oldRunForSSR, isRunForSSR(),
						Arguments.createEmptyArguments().putSSRArgument());
			}
			break;
			
			case LUCY_SCHEDULE: {
				final LucyScheduleComponent lsc = (LucyScheduleComponent) getRuntimeDefinition()
						.getComponent(ComponentType.LUCY_SCHEDULE);
				// This component is optional and null-checked here, unlike the background and SSR
				// schedule components, which are asserted to be present.
				if (lsc != null && procedureOwner.isMonitoredEntityAvailable()) {
					procedureOwner.updateHealthCheckProcedureScheduling(getDefinitionPath(), lsc);
				}
				possiblyExecuteDisabledProcedure(oldRunForLucy, isRunForHealthCheck(),
						Arguments.createEmptyArguments().putHealthCheckArgument());
			}
			break;

			case PROCEDURE_MOBILE_MONITORING: {
				final ProcedureMobileMonitoringComponent procedureCloudComponent = (ProcedureMobileMonitoringComponent) getRuntimeDefinition()
						.getComponent(ComponentType.PROCEDURE_MOBILE_MONITORING);
				if (procedureCloudComponent != null && procedureOwner.isMonitoredEntityAvailable()) {
					procedureOwner.updateMobileMonitoringProcedureScheduling(getDefinitionPath(), procedureCloudComponent);
				}
				possiblyExecuteDisabledProcedure(oldRunForMobileMonitoring, isRunForMobileMonitoring(),
						Arguments.createEmptyArguments().putMobileMonitoringArgument());
			}
			break;

			default:
			    break;
			}
		}
	}

	/*
	 * Runs the configured "when disabled" procedure if a schedule has just been
	 * switched from enabled to disabled.
	 */
	private void possiblyExecuteDisabledProcedure(boolean oldEnabledFlag, boolean newEnabledFlag, Arguments arguments)
			throws ADKException {
		// Runs only when a "when disabled" procedure is configured, the flag is now false and it
		// differs from the saved value. For example, old true and new false runs it; old false and
		// new false, or any new value of true, does nothing.
		if (procedureContentComponent.getProcedureToRunWhenDisabled() != null && !newEnabledFlag
				&& oldEnabledFlag != newEnabledFlag) {
			// The call passes timestamp 0, no persistence override, not called from another
			// entity, noisy failure, disallowed rate re-execution and ignoreRecentResults set to
			// true.
			procedureOwner.executeProcedure(procedureContentComponent.getProcedureToRunWhenDisabled(), arguments, 0,
					null, false, Failure.IS_NOISY, RateReExecution.DISALLOWED, true);
		}
	}

	private void registerTriggerAlarms() {
		if (((ProcedureDefinition) getRuntimeDefinition()).hasTriggerAlarms()) {
			triggerAlarmsHandler = new TriggerAlarmsHandler();
			procedureOwner.getEventService().registerEventHandler(triggerAlarmsHandler, EventType.ALARM_EVENT);
		}
	}

    public void setCreateColumns(boolean pCreateColumns) {
        createColumns = pCreateColumns;
    }

	@Override
    public boolean isColumnCreationEnabled() {
        return createColumns;
    }

    @Override
    public void createColumn(String pName, DataType pDataType) {
        // Adds a column with all six boolean options false. Because the map is case-insensitive,
        // this replaces any existing column whose name differs only in case.
        procedureColumnMap.put(pName, new ProcedureColumn(pName, pDataType, false, false, false, false, false, false));
    }

	private void unregisterTriggerAlarms() {
		// Deregisters the handler and nulls the field, so a second call is a no-op.
		if (triggerAlarmsHandler != null) {
			procedureOwner.getEventService().deregisterEventHandler(triggerAlarmsHandler);
			triggerAlarmsHandler = null;
		}
	}

	/**
	 * Occasionally, our configuration is reloaded. If we have any on error
	 * trigger alarms configured, we need to check the currently-open alarms
	 * because they would otherwise not trigger any procedures. The normal
	 * trigger alarms handler only gets notified about new/cleared alarms.
	 */
	public void checkTriggerAlarms() {
		// Only runs when trigger alarms are configured, since the handler is null otherwise.
		if (triggerAlarmsHandler != null) {
			triggerAlarmsHandler.checkCurrentAlarms();
		}
	}

	/**
	 * Called when our trigger alarms configuration has changed.
	 */
	public void reloadTriggerAlarms() {
		// The handler reads relationships and trigger settings only in its constructor, so
		// rebuilding it is how configuration changes reach it.
		unregisterTriggerAlarms();
		registerTriggerAlarms();
	}

	/**
	 * Collects data using either the default query or the matching alternate
	 * query according to the technology properties of the monitored entity and
	 * the query configuration. Caches the results locally.
	 */
	public ProcedureResult execute(Arguments pArguments, Boolean persistResult,
			ProcedureResultHandler procedureResultHandler ,
			long overrideFinishTime , OnSubscribeConnectionProvider onSubscribeConnectionProvider,
			RuleEvaluation ruleEvaluation, Failure failure , RateReExecution rateReExecution, long timeJobWasQueued, long overrideTimeout) {
		assert procedureResultHandler != null : "procedureResultHandlers is a required parameter";
		assert pArguments != null : "pArguments is a required parameter";

		// Internal arguments are added to a new Arguments built from pArguments.
		// _reExecutionAllowed becomes the string "true" or "false", and any value of
		// _useAuxiliaryConnection is normalized to "true". The caller's pArguments is what later
		// goes to the result handler and history.
		Arguments arguments = new Arguments(pArguments);
		arguments.putArgument("_reExecutionAllowed", Boolean.toString(rateReExecution.isAllowed()));
		if (pArguments.getArgument("_useAuxiliaryConnection") != null) {
			arguments.putArgument("_useAuxiliaryConnection", "true");
		}
		arguments = arguments.toArgumentsWithDefaults(this);

		// Elapsed time for the statistics is measured from here, so it includes any priming run
		// and its wait.
		final long startTime = System.currentTimeMillis();

		// Rate and delta columns need a previous sample. If the owner holds no latest result for
		// this procedure and argument set, one extra run is made silently, saved to history, and
		// followed by a wait before the real run.
		if (rateReExecution.isAllowed() && procedureContentComponent.hasRateOrDeltas()) {
			/* ===================================================
			 * executes SQL first and stores results for later
			 * ===================================================
			 */
			final ProcedureResult procResult = procedureOwner.getLatestProcedureResult(new ProcedureExecutionKey(this, arguments));
			if (procResult == null) {
				long waitTime = RATE_DELTA_WAIT_NOT_SSR_LUCY;
				if (arguments.hasSSR() || arguments.hasHealthCheck() || arguments.hasMobileMonitoring()) {
					waitTime = RATE_DELTA_WAIT_SSR_LUCY;
				}

				// With an overriding finish time the priming result is back-dated by the wait. For
				// example, an override of 1,000,000 with a 1000 ms wait dates it 999,000; with no
				// override it is stamped now.
				final long firstResultTime = overrideFinishTime > 0 ? overrideFinishTime - waitTime : System.currentTimeMillis();
				final ProcedureResult procedureResult = new ProcedureResult(this, firstResultTime);
				// A false return means no query matched and skipping is configured, so the empty
				// result is saved and returned without a second run. Query failures return true
				// and still lead to the real run.
				if (!executeQuery(null, arguments, procedureResult, onSubscribeConnectionProvider,
						Failure.IS_SILENT, RateReExecution.ALLOWED, overrideTimeout)) {
					procedureOwner.saveResultToHistory(procedureResult, this, arguments);
					return procedureResult;
				}
				procedureOwner.saveResultToHistory(procedureResult, this, arguments);
				TimeUtils.shallowWait(waitTime);
				// next, executes SQL and stores results for later
			}
		}

		/* ===================================================
		 * executes SQL and stores results for later
		 * ===================================================
		 */
		final ProcedureResult procedureResult = new ProcedureResult(this, overrideFinishTime);
		// The real run uses the caller's failure mode and rate setting. When no query matched and
		// skipping is configured, the success result with generated columns is returned at once,
		// with no alarms, rules, history or statistics.
		if (!executeQuery(null, arguments, procedureResult, onSubscribeConnectionProvider,
				failure, rateReExecution, overrideTimeout)) {
			if (persistResult != null) {
				procedureResult.setPersistent(persistResult);
			}
			return procedureResult;
		}

		/* ===================================================
		 *           handles the procedure result
		 * ===================================================
		 */

        if (persistResult != null) {
			procedureResult.setPersistent(persistResult);
		}

        // Loud and silent failures leave this false; a false guard and a normal success both count
        // as successes in the statistics.
        boolean succeeded = false;
		// There are four outcomes. A loud failure is logged, raises the failed alarm and still
		// goes to the handler. A silent failure is logged and saved to history only. A false guard
		// clears the failed alarm and every rule's alarms. A success clears the failed alarm, goes
		// to the handler and evaluates rules only when ruleEvaluation is DONE.
		if (procedureResult.hasFailedLoudly()) {
			if (log.isDebug()) {
				log.debug(this + " failed due to " + procedureResult.getErrorAsLocalizedString() ,
				    procedureResult.getException());
			}
			logFailure("failed" , procedureResult);
			raiseProcedureFailedAlarm(procedureResult);
			procedureResultHandler.handleProcedureResult(getDefinitionPath(), procedureResult, pArguments, this);
		} else if (procedureResult.hasFailedSilently()) {
			if (log.isDebug()) {
				log.debug(this + " silently failed due to " + procedureResult.getErrorAsLocalizedString());
			}
			logFailure("failed silently" , procedureResult);
			procedureOwner.saveResultToHistory(procedureResult, this, pArguments);
		} else if (procedureResult.getExitStatus() == ExitStatus.GUARD_EXPRESSION_FAILED) {
			if (log.isDebug()) {
				log.debug(this + " guard returned false due to " + procedureResult.getErrorAsLocalizedString());
			}
            clearProcedureFailedAlarm();
			for (final Rule rule : rules.values()) {
				rule.clearAlarms();
			}
            succeeded = true;
			procedureOwner.saveResultToHistory(procedureResult, this, pArguments);
		} else {
			if (log.isDebug()) {
				log.debug(this + " executed successfully");
			}
            clearProcedureFailedAlarm();
			procedureResultHandler.handleProcedureResult(getDefinitionPath(), procedureResult, pArguments, this);
			if (ruleEvaluation == RuleEvaluation.DONE) {
				evaluateRules(procedureResult);
			}
            succeeded = true;
		}

        // The bucket is chosen by argument markers in the order SSR, health check, mobile
        // monitoring, otherwise background. For example, arguments marked for both SSR and mobile
        // monitoring count only as SSR.
        long elapsedTime = System.currentTimeMillis() - startTime;
        if (arguments.hasSSR()) {
            procedureStatisticMap.get(ProcedureStatisticType.SSR).collectStatistics(elapsedTime, timeJobWasQueued, procedureResult.getRowCount(), succeeded);
        } else if (arguments.hasHealthCheck()) {
            procedureStatisticMap.get(ProcedureStatisticType.LUCY).collectStatistics(elapsedTime, timeJobWasQueued, procedureResult.getRowCount(), succeeded);
        } else if (arguments.hasMobileMonitoring()) {
            procedureStatisticMap.get(ProcedureStatisticType.MOBILE_MONITORING).collectStatistics(elapsedTime, timeJobWasQueued, procedureResult.getRowCount(), succeeded);
        } else { // Assuming background
            procedureStatisticMap.get(ProcedureStatisticType.BACKGROUND).collectStatistics(elapsedTime, timeJobWasQueued, procedureResult.getRowCount(), succeeded);
        }

		return procedureResult;
	}

	private void logFailure(String message, ProcedureResult procedureResult) {
		// Nothing is written when no collection log is set up. Otherwise the warning reads
		// "Procedure <entity>.<procedure> <message> : <error>" with the exception attached.
		Log collectionLog = AgentLogManager.getCollectionLog();
		if ( collectionLog != null ) {
			collectionLog.warn("Procedure " + getMonitoredEntityName() + "." + getProcedureName() + " " + message + " : " + procedureResult.getErrorAsLocalizedString(), procedureResult.getException());
		}
	}

	public ProcedureResult executeCallableQuery(String callableQueryName, Arguments pArguments,
			long overridingFinishTime, RateReExecution rateReExecution , long overrideTimeout) {
		assert callableQueryName != null : "callableQueryName is a required parameter";
		assert pArguments != null : "pArguments is a required parameter";

		// Runs only the named callable query, without rate priming, alarms, rule evaluation,
		// history or statistics. Failures are noisy and no subscription connection provider is
		// passed.
		final Arguments arguments = pArguments.toArgumentsWithDefaults(this);
		final ProcedureResult procedureResult = new ProcedureResult(this, overridingFinishTime);
        // The boolean result is not needed here: when no query matched, the result already holds
        // success status and generated columns.
        executeQuery(callableQueryName, arguments, procedureResult, null, Failure.IS_NOISY, rateReExecution, overrideTimeout);
		return procedureResult;
	}

	/*
	 * Execute the matching query. Returns false if no query matched and the
	 * procedure is configured to be skipped in that case.
	 */
	private boolean executeQuery(String callableQueryName, Arguments arguments, ProcedureResult procedureResult,
			OnSubscribeConnectionProvider onSubscribeConnectionProvider , Failure failure ,
			RateReExecution rateReExecution , long overrideTimeout) {
		// Returns false only when no query matched and skipping is configured. It returns true
		// both after an execution and after an ADKException has been turned into an INTERNAL_ERROR
		// failure with the caller's failure mode.
		try {
		    final Query queryFound = findQuery(callableQueryName);
            if ( queryFound == null ) {
                // A skipped procedure still yields a success result with its output columns
                // generated from the effective arguments.
                procedureResult.setExitStatus(ExitStatus.EXECUTION_SUCCESS);
                procedureResult.generateProcedureOutputColumns(arguments.toImmutableArgumentMap(getArguments()), 0);
                return false;
            }
			// The RAC path needs both the procedure's RAC flag and an owner property "rac" equal
			// to exactly "true". The override timeout is not passed on this path.
			if (this.isRACProcedure() && "true".equals(procedureOwner.getProperty("rac"))) {
				executeRACQuery(queryFound, callableQueryName, arguments, procedureResult, onSubscribeConnectionProvider, failure, rateReExecution);
			} else {
				queryFound.execute(arguments, procedureResult, onSubscribeConnectionProvider, failure, rateReExecution, overrideTimeout);
			}
			return true;
		} catch (ADKException adke) {
			log.warn(this + " failed with " + adke, adke);
			procedureResult.fail(arguments.toImmutableArgumentMap(getArguments()), failure, ExitStatus.INTERNAL_ERROR, adke);
			return true;
		}
	}

	/**
	 * Finds the enabled entities related through RAC_CLUSTER_CONTAINING, hands each one the shared
	 * latch and queue through executeAggregatedProcedure, waits, and then merges the queued
	 * results into procedureResult as GROUP_BY or UNION.
	 */
	private void executeRACQuery(Query queryFound, String callableQueryName, Arguments arguments,
			ProcedureResult procedureResult, OnSubscribeConnectionProvider onSubscribeConnectionProvider, Failure failure,
			RateReExecution rateReExecution)
			throws ADKException {
		Collection<Relationship> relationships = procedureOwner.getRelationships(RelationshipType.RAC_CLUSTER_CONTAINING);
		int counter = 0;
		List<MonitoredEntity> meList = new ArrayList<>();
		for (Relationship relationship : relationships) {
			String relatedMonitoredEntityName = relationship.getMonitoredEntityName();
			MonitoredEntity me = (MonitoredEntity) procedureOwner.findRuntimeObject(new DefinitionPath(
					DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, relatedMonitoredEntityName));
			// Relationships whose entity cannot be found, or is disabled, are left out of both the
			// list and the latch count.
			if (me != null && me.isEnabled()) {
				meList.add(me);
				counter++;
			}
		}

		// When there are no enabled nodes, the cluster entity queries itself. It passes
		// DONT_OVERRIDE_TIMEOUT, so the configured timeout applies and the caller's override is
		// not used.
		if (counter == 0) {
			log.info(this
					+ " RAC connection "
					+ procedureOwner.getMonitoredEntityName()
					+ " without any sub node connections or all sub node connections are disabled. just collect data from RAC connection itself.");
			queryFound.execute(arguments, procedureResult, onSubscribeConnectionProvider, failure, rateReExecution, DONT_OVERRIDE_TIMEOUT);
			return;
		}
		
		// The latch count equals the number of enabled nodes. The await below ends when the count
		// reaches zero or the timeout passes.
		CountDownLatch latch = new CountDownLatch(counter);
		final ConcurrentLinkedQueue<ProcedureResult> queue = new ConcurrentLinkedQueue<>();
		for (MonitoredEntity me : meList) {
			me.executeAggregatedProcedure(this.getDefinitionPath().toPathWithoutType(DefinitionType.MONITORED_ENTITY),
					arguments, latch, queue);
		}
		
		try {
			// The default wait is 300000 ms. The "timeout" property is resolved through
			// getProperty's lookup chain and read as milliseconds.
			long timeout = 300000; //Default 5min
			String timeoutText = getProperty("timeout");
			if (!Strings.isNullOrEmpty(timeoutText)) {
				timeout = Long.parseLong(timeoutText);
			} else if ( log.isTrace() ) {
				log.trace("query of " + getDisplayName() + " has no timeout property");
			}
			// Whether the latch reached zero or the timeout elapsed, the merge continues with
			// whatever results are in the queue at that point.
			latch.await(timeout, TimeUnit.MILLISECONDS);
		} catch (NumberFormatException e) {
			if ( log.isTrace() ) {
				log.trace("query of " + getDisplayName() + " has unparsable timeout property");
			}
		} catch (InterruptedException e) {
			log.error("Get data from RAC procedure " + getDisplayName() + " interrupted", e);
		}
		
		// An empty queue becomes an ADKException, which executeQuery records as an INTERNAL_ERROR
		// failure.
		if (queue.size() == 0) {
			final String errorMessage = "Fail or timeout to fetch data from nodes of RAC connection: '"
					+ procedureOwner.getMonitoredEntityName() + "' for RAC procedure: " + getDisplayName();
			log.error(errorMessage);
			throw new ADKException(errorMessage);
		}

		// collect all procedure result data into procedureResult
		final ProcedureContentComponent pcc = (ProcedureContentComponent) getRuntimeDefinition().getComponent(
				ComponentType.PROCEDURE_CONTENT);
		// Holds the merged columns by exact column name. Their contents replace the result's
		// columns at the end.
		final Map<String, MutableColumnImpl> columnMap = new HashMap<>();

		// GROUP_BY gives one row per distinct key value, in first-seen order across nodes, and
		// combines same-key values with calculateNewValue. For example, node keys [x,y] and [y,z]
		// give keys [x,y,z]; LONG values [1,2] and [3,4] become [1,5,4].
		if (pcc.getAggregationType().equals(AggregationType.GROUP_BY.name())) {
			
			final List<Object> keyList = new ArrayList<>();
			DataType keyDataType = null;
			for (ProcedureResult queuedResult : queue) {
				final Column keyColumn = queuedResult.getProcedureOutputColumn(keyColumnName);
				// The key column's data type is taken from the last node's result.
				keyDataType = keyColumn.getDataType();
				for (int i = 0 ; i < keyColumn.size(); i++) {
					Object keyColumnValue = keyColumn.getValue(i);
					// Membership uses equals and a linear search, so repeated keys from several
					// nodes appear once.
					if (!keyList.contains(keyColumnValue)) {
						keyList.add(keyColumnValue);
					}
				}
			}
			// for group by key column
			final MutableColumnImpl aggregationKeyColumn = new MutableColumnImpl(keyColumnName, keyDataType,
					System.currentTimeMillis());
			for (Object value : keyList) {
				aggregationKeyColumn.addValue(value);
			}

			for (ProcedureResult queuedResult : queue) {
				final Column keyColumn = queuedResult.getProcedureOutputColumn(keyColumnName);
				for (Column column : queuedResult.getPersistentOutputColumns()) {
					final String columnName = column.getName();
					final DataType type = column.getDataType();
					MutableColumnImpl aggregationColumn = null;
					// because key column is already added into columnMap, the key column is skipped directly.
					if (columnName.equals(keyColumnName)) {
						continue;
					}
					if (columnMap.containsKey(columnName)) {
						aggregationColumn = columnMap.get(columnName);
					} else {
						aggregationColumn = new MutableColumnImpl(columnName, type, System.currentTimeMillis());
						// should initialize value with keyColumn size first
						for (int i = 0; i < aggregationKeyColumn.size(); i++) {
							aggregationColumn.addValue(null);
						}
						columnMap.put(columnName, aggregationColumn);
					}
					
					for (int i = 0 ; i < keyColumn.size(); i++) {
						// Finds where this node's key sits in the merged order. For example, key y
						// from the second node maps to row 1.
						final int rowIndex = keyList.indexOf(keyColumn.getValue(i));
						final Object currentColumnValue = column.getValue(i);
						// The first value seen for a row is taken as is, and later ones are
						// combined with it.
						if (aggregationColumn.getValue(rowIndex) == null) {
							aggregationColumn.setValueAtIndex(rowIndex, currentColumnValue);
						} else {
							aggregationColumn.setValueAtIndex(rowIndex,
									calculateNewValue(type, aggregationColumn.getValue(rowIndex), currentColumnValue));
						}
					}

				}
			}
			// Put last, so the merged key column overrides anything stored under that name.
			columnMap.put(keyColumnName, aggregationKeyColumn);

		} else if (pcc.getAggregationType().equals(AggregationType.UNION.name())) {
			
			// add all rows as long as column name and data type are same
			MutableColumnImpl aggregationKeyColumn = null;
			// UNION appends every node's rows one after another and adds a RACInstanceNumber
			// column holding each node's attached object. The key, when configured, becomes a
			// STRING of the form key/instance; for example, key "A" from instance "2" gives "A/2".
			MutableColumnImpl instanceNumColumn = new MutableColumnImpl("RACInstanceNumber", DataType.STRING, System.currentTimeMillis());
			if (null != keyColumnName) {
				aggregationKeyColumn = new MutableColumnImpl(keyColumnName, DataType.STRING, System.currentTimeMillis());
			}

			for (ProcedureResult queuedResult : queue) {
				final Column keyColumn = queuedResult.getProcedureOutputColumn(keyColumnName);

				String racInstanceNum = (String) queuedResult.getAttachObject();

				for (int i = 0; i < queuedResult.getRowCount(); i++) {
					instanceNumColumn.addValue(racInstanceNum);
					if (null != aggregationKeyColumn) {
						aggregationKeyColumn.addValue(keyColumn.getValue(i) + "/" + racInstanceNum);
					}
				}

				for (Column column : queuedResult.getPersistentOutputColumns()) {
					String currentColumnName = column.getName();
					// The key and RACInstanceNumber columns are skipped case-insensitively because
					// both are rebuilt above.
					if (currentColumnName.equalsIgnoreCase(keyColumnName)
							|| currentColumnName.equalsIgnoreCase("RACInstanceNumber")) {
						continue;
					}
					MutableColumnImpl aggregationColumn = null;
					DataType type = column.getDataType();
					if (columnMap.containsKey(currentColumnName)) {
						aggregationColumn = columnMap.get(currentColumnName);
					} else {
						// A column is created on the first node that returns it, and later nodes
						// append to the same column.
						aggregationColumn = new MutableColumnImpl(currentColumnName, type, System.currentTimeMillis());
						columnMap.put(currentColumnName, aggregationColumn);
					}

					// The number of rows copied from each node equals that node's row count.
					for (int i = 0; i < queuedResult.getRowCount(); i++) {
						aggregationColumn.addValue(column.getValue(i));
					}

				}

			}
			if (null != aggregationKeyColumn) {
				columnMap.put(keyColumnName, aggregationKeyColumn);
			}
			columnMap.put("RACInstanceNumber", instanceNumColumn);
		}

		// populate procedure result and generate columns
		procedureResult.setExitStatus(ExitStatus.EXECUTION_SUCCESS);
		procedureResult.generateProcedureOutputColumns(arguments.toImmutableArgumentMap(getArguments()), 0);

		// make new columns to procedure result
		for (MutableColumnImpl column : columnMap.values()) {
			procedureResult.setColumn(column);
		}

	}

	/**
	 * Merges two values of one cell by type. A null value2 keeps value1; text types are joined
	 * with ", " (for example "a" and "b" give "a, b"); booleans are OR'ed; dates keep the later
	 * epoch value; INTEGER and LONG are summed as long; FLOAT and DOUBLE are summed as double;
	 * other types keep value1.
	 */
	private Object calculateNewValue(DataType type, Object value1, Object value2) {
		if (null == value2) {
			return value1;
		}

		switch (type) {

		case STRING:
		case I18N_STRING:
		case I18N_COMPRESSED_STRING:
		case PROPERTIES:
		case CUSTOMER_OBJECT:
			return (value1.toString() + ", " + value2.toString());

		case BOOLEAN:
			return (DataConverter.getBooleanValue("", value1) | DataConverter.getBooleanValue("", value2));

		case DATE:
			final long date1 = DataConverter.getDateValue("", value1);
			final long date2 = DataConverter.getDateValue("", value2);
			return date1 > date2 ? date1 : date2;

		case INTEGER:
		case LONG:
			return (DataConverter.getLongValue("", value1) + DataConverter.getLongValue("", value2));

		case FLOAT:
		case DOUBLE:
			return (DataConverter.getDoubleValue("", value1) + DataConverter.getDoubleValue("", value2));

		default:
			return value1;
		}
	}

	@Override
	public String getDisplayName() {
		return getRuntimeDefinition().getDisplayName();
	}

	/**
	 * Returns a fresh copy of the best query for the callable name. The choice is cached in
	 * matchingQueries after the first successful search.
	 */
	private Query findQuery(final String callableQueryName) throws ADKException {
	    final DefinitionPath ownerTechnologyPath = procedureOwner.getTechnologyPath();

	    Query bestQuery = matchingQueries.get(callableQueryName);
	    if (bestQuery == null) {
	        final double ownerTechnologyVersion = procedureOwner.getTechnologyVersion();

	        final SortedMap<TechnologyComponent, Query> sortedQueries = allQueries.get(callableQueryName);
	        if (sortedQueries != null) {
	            // Walks the group in comparator order. An exact path match stops the walk, a
	            // brand-level query becomes the candidate, and an extended version not above the
	            // owner's version replaces it. For example, with order brand, 11.0, 12.2 and owner
	            // version 12.1, the 11.0 query wins.
	            for (Query query : sortedQueries.values()) {
    	            final TechnologyComponent queryTechnology = query.getTechnology();

                    // all queries are SQL level queries
    	            if (queryTechnology.getPath().getMatchCount(ownerTechnologyPath) < 3) {
    	                continue;
    	            }

    	            // found a specific match
                    if (queryTechnology.getPath().equals(ownerTechnologyPath)) {
                        bestQuery = query;
                        break;
                    }

                    // found a top-level match
                    if (procedureOwner.getTechnologyVersionComparator().isBrand(queryTechnology)) {
                        bestQuery = query;
                        continue;
                    }

                    // found a version match; since this will be later than the top-level brand (if one existed),
                    // it will be a better fit than any previous one.
                    if (queryTechnology.isExtendedVersion()
                            && ownerTechnologyVersion >= procedureOwner.getTechnologyVersionComparator().getVersion(queryTechnology)) {
                        bestQuery = query;
                    }
                }
            }

            // With no candidate, the result is null when the procedure is set to be skipped;
            // otherwise an exception names the technology path and callable name.
            if (bestQuery == null) {
                if (procedureContentComponent.isSkippedIfNoMatchingQuery()) {
                    // The calling code is OK with this and is expecting it to happen so returning null is OK.
                    return null;
                } else {
                    throw new ADKException("No query found that matches technology path " + ownerTechnologyPath + " and callable name " + callableQueryName);
                }
            }

            // Only found queries are cached, so a miss is searched again on every call.
            matchingQueries.put(callableQueryName, bestQuery);
        }

	    try {
            // Each caller gets its own copy from createCopy, while the cached instance stays in
            // matchingQueries.
            return bestQuery.createCopy();
        } catch (CloneNotSupportedException exception) {
            log.error(this + " unexpected CloneNotSupportedException", exception);
            throw new ADKException("Query that matches technology path " + ownerTechnologyPath + " and callable name " + callableQueryName
                    + " is not cloneable");
        }
	}

	/**
	 * log an alarm on the parent {@link MonitoredEntity} if a procedure failed
	 * and the alarm should be raised
	 *
	 * @param procedureResult
	 *            the procedure result
	 */
	public void raiseProcedureFailedAlarm(ProcedureResult procedureResult) {
		if (log.isDebug()) {
			log.debug(this + ".raiseAlarm(" + procedureResult + ")");
		}
        // The alarm key pairs procedure name with display name, so clearProcedureFailedAlarm can
        // clear exactly this alarm; it is raised persistent and with no failing rule.
        procedureOwner.raiseOperationalAlarm(OperationalRuleType.PROCEDURE_EXECUTION_FAILURE, new KeyPair(getProcedureName(), getDisplayName()),
                procedureResult.getErrorCodeAsString(), procedureResult.getErrorAsLocalizedString(), null, true);
	}

	/**
	 * Send the alarm clear for this procedure in its parent
	 * {@link MonitoredEntity}.
	 */
	private void clearProcedureFailedAlarm() {
		if (log.isDebug()) {
			log.debug(this + ".clearAlarm()");
		}
		procedureOwner.clearOperationalAlarm(OperationalRuleType.PROCEDURE_EXECUTION_FAILURE,
                                             new KeyPair(getProcedureName(), getDisplayName()));
	}

	public ProcedureOwner getProcedureOwner() {
		return procedureOwner;
	}

	@Override
	public String getKeyColumnName() {
		return keyColumnName;
	}

	@Override
	public String getPrettyKeyColumnName() {
		return prettyKeyColumnName;
	}

	@Override
	public String getProcedureDisplayName(String procedureName) {
		return getDisplayName();
	}

	@Override
	public Argument getArgument(String pName) {
		// Reads the content component afresh from the definition and returns null when it is
		// missing.
		final ProcedureContentComponent procedureContentComponent = (ProcedureContentComponent) getRuntimeDefinition()
				.getComponent(ComponentType.PROCEDURE_CONTENT);
		if (procedureContentComponent == null) {
			return null;
		}
		return procedureContentComponent.getArguments().get(pName);
	}

	@Override
	public Map<String, Argument> getArguments() {
		final ProcedureContentComponent procedureContentComponent = (ProcedureContentComponent) getRuntimeDefinition()
				.getComponent(ComponentType.PROCEDURE_CONTENT);
		// Returns an empty map when no content component exists.
		if (procedureContentComponent == null) {
			return new HashMap<>();
		}
		return procedureContentComponent.getArguments();
	}

	@Override
	public String getMonitoredEntityName() {
		return procedureOwner.getMonitoredEntityName();
	}

	@Override
	public boolean isMonitoredEntityAvailable() {
		return procedureOwner.isMonitoredEntityAvailable();
	}

	@Override
	public String getPackageName() {
		return getDefinitionPath().getDefinitionNameForType(DefinitionType.PACKAGE);
	}

	@Override
	public RuntimeObject findRuntimeObject(DefinitionPath pDefinitionPath) {
		// A lookup for this procedure's own path returns this without asking the owner.
		if (pDefinitionPath.equals(getDefinitionPath())) {
			return this;
		}
		return procedureOwner.findRuntimeObject(pDefinitionPath);
	}

	@Override
	public ColumnHistory getColumnHistory(Identifier identifier, Arguments arguments) {
		return procedureOwner.getColumnHistory(identifier, arguments);
	}

	@Override
	public ProcedureResult executeProcedure(DefinitionPath definitionPath, long overridingFinishTime,
			Arguments arguments, Failure failure, RateReExecution rateReExecution) throws ProcedureException {
		// Maps onto the owner's eight-argument form with no persistence override, not called from
		// another entity, and ignoreRecentResults false.
		return procedureOwner.executeProcedure(definitionPath, arguments, overridingFinishTime, null, false, failure ,
		    rateReExecution, false);
	}

	@Override
	public String getProcedureName() {
		return getDefinitionPath().getLastElement().getName();
	}

	@Override
	public String getProperty(String pName) {
		final String value = doGetProperty(pName);
		if (log.isDebug()) {
			log.debug(this + ".getProperty(" + pName + ") = " + value);
		}
		return value;
	}

	@Override
	public String getPropertyForTechnology(String name, DefinitionPath technologyPath) {
		return procedureOwner.getPropertyForTechnology(name, technologyPath);
	}

	@Override
	public String getValueForCombiningMap(String key) {
		return getProperty(key);
	}

	/**
	 * Lookup order is procedure properties, then owner, then package definition, then
	 * monitored-entity definition. The first non-null value wins and null is returned when no
	 * level has it.
	 */
	private String doGetProperty(String pName) {
		// Resolve Property name by first: look on this Procedure for the
		// property.
		// Second: ask the procedure owner.
		// Third: look on the package definition.
		// Fourth: look on the monitored entity definition.
		final RuntimeDefinition procedureRuntimeDefinition = getRuntimeDefinition();
		// Any case of "displayName", such as "DISPLAYNAME", returns the definition's display name
		// before any property is consulted.
		if (pName.equalsIgnoreCase("displayName")) {
			return procedureRuntimeDefinition.getDisplayName();
		}
		final PropertiesComponent propertiesComponent = (PropertiesComponent) procedureRuntimeDefinition
				.getComponent(ComponentType.PROPERTIES);
		if (propertiesComponent != null) {
			final Property property = propertiesComponent.getProperty(pName);
			if (property != null) {
				return property.getValue();
			}
		}
		String value = procedureOwner.getProperty(pName);
		if (value != null) {
			return value;
		}
		// The package path is this procedure's parent path, and the entity path is derived from
		// it.
		final DefinitionPath packagePath = procedureRuntimeDefinition.getDefinitionPath().getParentPath();
		value = findDefinitionProperty(procedureRuntimeDefinition, packagePath, pName);
		if (value != null) {
			return value;
		}
		final DefinitionPath monEntityPath = packagePath.toPathWithoutType(DefinitionType.MONITORED_ENTITY);
		value = findDefinitionProperty(procedureRuntimeDefinition, monEntityPath, pName);
		return value;
	}

	/**
	 * Returns null for a null definition or path, or when the definition found in the hierarchy
	 * has no properties component or no such property.
	 */
	private String findDefinitionProperty(RuntimeDefinition procedureRuntimeDefinition, DefinitionPath path, String name) {
		if (procedureRuntimeDefinition == null || path == null) {
			return null;
		}
		final PersistentDefinition packageDefinition = procedureRuntimeDefinition.getDefinitionProvider().findDefinitionInHierarchy(path);
		if (packageDefinition != null) {
			final PropertiesComponent propertiesComponent = ((PropertiesComponent) packageDefinition
					.getComponent(ComponentType.PROPERTIES));
			if (propertiesComponent != null) {
				final Property property = propertiesComponent.getProperty(name);
				if (property != null) {
					return property.getValue();
				}
			}
		}
		return null;
	}

	@Override
	public boolean hasArguments() {
		final ProcedureContentComponent procedureContentComponent = (ProcedureContentComponent) getRuntimeDefinition()
				.getComponent(ComponentType.PROCEDURE_CONTENT);
		if (procedureContentComponent == null) {
			return false;
		}
		return procedureContentComponent.getArguments().size() > 0;
	}

	@Override
	public ProcedureColumn getProcedureColumn(String pName) {
		return procedureColumnMap.get(pName);
	}

	@Override
	public boolean isSavedToPlayback() {
		final ProcedureDefinition definition = (ProcedureDefinition) getRuntimeDefinition();
		return definition.isSavedToPlayback();
	}

	@Override
	public Collection<ProcedureColumn> getProcedureColumns() {
		// The view reads the current map, so columns added later by createColumn appear in it, but
		// a map replaced by initialize does not.
		return Collections.unmodifiableCollection(procedureColumnMap.values());
	}

	@Override
	public Identifier getTableIdentifier() {
		return tableIdentifier;
	}

	@Override
	public void disableProcedure() {
		// While set, isRunInBackground, isRunForSSR and isRunForMobileMonitoring answer false and
		// every next-execution query returns Long.MAX_VALUE. reset or initialize clears it.
		disabledByOnErrorAction = true;
	}

	@Override
	public List<ProcedureDependency> getDependencies() {
		final ProcedureContentComponent procedureContentComponent = (ProcedureContentComponent) getRuntimeDefinition()
				.getComponent(ComponentType.PROCEDURE_CONTENT);
		if (procedureContentComponent == null) {
			return Collections.emptyList();
		}
		return procedureContentComponent.getDependentOnProcedures();
	}

	@Override
	public String getQualifiedKeyColumnName() {
		// Built once as procedure name, a dot and key column name, for example P.K. It stays null
		// while there is no key column.
		if (qualifiedKeyColumnName == null && keyColumnName != null) {
			qualifiedKeyColumnName = getProcedureName() + '.' + keyColumnName;
		}
		return qualifiedKeyColumnName;
	}

	@Override
	public Object getPackageProperty(String name) {
		return this.procedureOwner.getPackageProperty(this.getDefinitionPath(), name);
	}

	@Override
	public String getTechnologyProperty(String name) {
		return procedureOwner.getTechnologyProperty(name);
	}

	@Override
	public int getSSRTextLimit() {
		final ProcedureDefinition definition = (ProcedureDefinition) getRuntimeDefinition();
		return definition.getSSRTextLimit();
	}

	// implementation of RuleOwner interface

	@Override
	public void raiseAlarm(Rule rule, Alarm alarm, boolean snoozeStateChanged) {
		procedureOwner.raiseAlarm(rule, alarm, snoozeStateChanged);
	}

	@Override
	public void executeAlarmActions(Rule pRule, List<Alarm> pAlarmList, boolean pRaiseAlarms, boolean pSnoozeStateChanged, long pTimeStamp) {
		procedureOwner.executeAlarmActions(pRule, pAlarmList, pRaiseAlarms, pSnoozeStateChanged, pTimeStamp);
	}

	@Override
	public void raiseOutageAlarm(Rule rule, Alarm alarm, State state, boolean snoozeStateChanged) {
		procedureOwner.raiseOutageAlarm(rule, alarm, state, snoozeStateChanged);
	}

	@Override
	public State getState() {
		return procedureOwner.getState();
	}

	@Override
	public void setState(final State state) {
		procedureOwner.setState(state);
	}

	@Override
	public LicenseService getLicenseService() {
		return procedureOwner.getLicenseService();
	}

	@Override
	public void executeSQL(String sql, String key) throws ADKException {
		procedureOwner.executeSQL(sql, key);
	}

	@Override
	public String getTagValue(final String pTagName) {
		return procedureOwner.getTagValue(pTagName);
	}

	@Override
	public Collection<? extends String> getTags() {
		return procedureOwner.getTags();
	}

	@Override
	public void clearAlarm(final DefinitionPath definitionPath, final String key) {
		procedureOwner.clearAlarm(definitionPath, key);
	}

	@Override
	public void clearAllAlarms(final DefinitionPath definitionPath) {
		procedureOwner.clearAllAlarms(definitionPath);
	}

	@Override
	public void raiseAlarms(Rule rule, List<Alarm> alarmList, boolean snoozeStateChanged, long timestamp) {
		procedureOwner.raiseAlarms(rule, alarmList, snoozeStateChanged, timestamp);
	}

	@Override
	public Alarm getLatestAlarm(DefinitionPath pDefinitionPath, String pKey) {
		return procedureOwner.getLatestAlarm(pDefinitionPath, pKey);
	}

	@Override
	public Alarm getAlarm(DefinitionPath pDefinitionPath, String pKey, long pTimeFirstRaised) {
		return procedureOwner.getAlarm(pDefinitionPath, pKey, pTimeFirstRaised);
	}

	@Override
	public File getPersistedAlarmsDir() {
		return procedureOwner.getPersistedAlarmsDir();
	}

	@Override
	public void applyAcknowledgementChange(final DefinitionPath definitionPath, final boolean requiresAcknowledgement) {
		procedureOwner.applyAcknowledgementChange(definitionPath, requiresAcknowledgement);
	}

	@Override
	public void applySnoozeToAlarmsRequiringAck(final DefinitionPath definitionPath, final RuleSnoozeComponent ruleSnoozeComponent) {
		procedureOwner.applySnoozeToAlarmsRequiringAck(definitionPath, ruleSnoozeComponent);
	}

	@Override
	public void applyExclusionsToAlarmsRequiringAck(final DefinitionPath definitionPath,
			final RuleExclusionsComponent ruleExclusionsComponent) {
		procedureOwner.applyExclusionsToAlarmsRequiringAck(definitionPath, ruleExclusionsComponent);
	}

	@Override
	public DefinitionPath getMEDefinitionPath() {
		return procedureOwner.getProcedureOwnersPath();
	}

	@Override
	public EmailService getEmailService() {
		return procedureOwner.getEmailService();
	}

	@Override
	public SnmpService getSnmpService() {
		return procedureOwner.getSnmpService();
	}

	@Override
	public DataService getDataService() {
		return procedureOwner.getDataService();
	}

	@Override
	public Alarm findExistingAlarm(Alarm pAlarm) {
		return procedureOwner.findExistingAlarm(pAlarm);
	}

	@Override
	public Alarm findLatestAlarm(Alarm pAlarm) {
		return procedureOwner.findLatestAlarm(pAlarm);
	}

	@Override
	public CommunicationsService getCommunicationsService() {
		return procedureOwner.getCommunicationsService();
	}

	@Override
	public ThreadService getThreadService() {
		return procedureOwner.getThreadService();
	}

	@Override
	public ProcedureResult executeProcedure(DefinitionPath procedureDefinitionPath, Arguments passedArguments,
			long timestamp, Boolean persistResult, boolean calledFromAnotherME, Failure failure,
			RateReExecution rateReExecution, boolean ignoreRecentResults) throws ProcedureException {
		return procedureOwner.executeProcedure(procedureDefinitionPath, passedArguments, timestamp, persistResult,
		    calledFromAnotherME, failure, rateReExecution, ignoreRecentResults);
	}

	@Override
	public List<ProcedureResult> getLatestProcedureResults() {
		return procedureOwner.getLatestProcedureResults(getDefinitionPath());
	}

	// Scheduling related methods

	public Role getRequiredRole() {
		// Falls back to Role.NONE when no content component exists.
		final ProcedureContentComponent procedureContentComponent = (ProcedureContentComponent) getRuntimeDefinition()
				.getComponent(ComponentType.PROCEDURE_CONTENT);
		if (procedureContentComponent == null) {
			return Role.NONE;
		}
		return procedureContentComponent.getRole();
	}

	/**
	 * @return true if this procedure is meant to be run in the background (as
	 *         opposed to just be available for manual execution via remote view
	 *         etc.
	 */
	public boolean isRunInBackground() {
		if (disabledByOnErrorAction) {
			return false;
		}
		final ProcedureDefinition procDefn = (ProcedureDefinition) getRuntimeDefinition();
		return procDefn.isRunInBackground();
	}

	public boolean isRunForSSR() {
		if (disabledByOnErrorAction) {
			return false;
		}
		final ProcedureDefinition procDefn = (ProcedureDefinition) getRuntimeDefinition();
		return procDefn.isRunForSSR();
	}

	public boolean isRunForHealthCheck() {
		final ProcedureDefinition procDefn = (ProcedureDefinition) getRuntimeDefinition();
		return procDefn.isRunForLucy();
	}

	public boolean isRunForMobileMonitoring() {
		if (disabledByOnErrorAction) {
			return false;
		}
		final ProcedureDefinition procDefn = (ProcedureDefinition) getRuntimeDefinition();
		return procDefn.isRunForMobileMonitoring();
	}

	public boolean isAlwaysSaveToSSR() {
		final ProcedureDefinition procDefn = (ProcedureDefinition) getRuntimeDefinition();
		return procDefn.isAlwaysSaveToSSR();
	}

	public boolean isAlwaysSaveToHealthCheck() {
		final ProcedureDefinition procDefn = (ProcedureDefinition) getRuntimeDefinition();
		return procDefn.isAlwaysSaveToLucy();
	}

	public boolean isSSRDataSavedToLucy() {
		final ProcedureDefinition procDefn = (ProcedureDefinition) getRuntimeDefinition();
		return procDefn.isSSRDataSavedToLucy();
	}

	public boolean isCopyBackgroundToMobileMonitoring() {
		final ProcedureDefinition procDefn = (ProcedureDefinition) getRuntimeDefinition();
		return procDefn.isCopyBackgroundToCloud();
	}

	public boolean isOnlyCollectedIfSSRNotCollected() {
		final ProcedureDefinition procDefn = (ProcedureDefinition) getRuntimeDefinition();
		return procDefn.isOnlyCollectedIfSSRNotCollected();
	}

	public boolean isUsingAuxiliaryConnection() {
		final ProcedureDefinition procDefn = (ProcedureDefinition) getRuntimeDefinition();
		return procDefn.isUsingAuxiliaryConnection();
	}

	public boolean isEnabledForBackground() {
		final ProcedureDefinition procDefn = (ProcedureDefinition) getRuntimeDefinition();
		return procDefn.isEnabledForBackground();
	}

	public boolean isIgnored() {
		final ProcedureDefinition procDefn = (ProcedureDefinition) getRuntimeDefinition();
		return procDefn.isIgnored();
	}

	/**
	 * @return the number of milliseconds until this procedure is to be executed
	 *         in the background.
	 */
	public long timeUntilNextBackgroundExecution() {
		// Long.MAX_VALUE, the same value as DONT_RESCHEDULE_PROCEDURE, is returned when disabled
		// on error or when the schedule is missing or not enabled.
		if (disabledByOnErrorAction) {
			return Long.MAX_VALUE;
		}

		final ProcedureScheduleComponent procedureScheduleComponent = (ProcedureScheduleComponent) getRuntimeDefinition()
				.getComponent(ComponentType.PROCEDURE_SCHEDULE);
		if (procedureScheduleComponent != null && procedureScheduleComponent.isEnabled()) {
			return procedureScheduleComponent.timeUntilNextExecution();
		}
		return Long.MAX_VALUE;
	}

	/**
	 * @param prevTime
	 *            the time used as the base for the computation
	 * @return the time at which this procedure is to be next executed in the
	 *         background
	 */
	public long getNextBackgroundExecutionTime(long prevTime) {
		// Computes the next time from prevTime through the schedule component, with the same
		// Long.MAX_VALUE fallbacks.
		if (disabledByOnErrorAction) {
			return Long.MAX_VALUE;
		}

		final ProcedureScheduleComponent procedureScheduleComponent = (ProcedureScheduleComponent) getRuntimeDefinition()
				.getComponent(ComponentType.PROCEDURE_SCHEDULE);
		if (procedureScheduleComponent != null && procedureScheduleComponent.isEnabled()) {
			return procedureScheduleComponent.getNextExecutionTime(prevTime);
		}
		return Long.MAX_VALUE;
	}

    public boolean isRunningOnIntervalSchedule()
    {
        ProcedureScheduleComponent psc
            = (ProcedureScheduleComponent)getRuntimeDefinition().getComponent(ComponentType.PROCEDURE_SCHEDULE);
        if ( psc == null ) {
            return false;
        }
        // Answers false when there is no schedule component, and true only for an interval-type
        // schedule.
        return psc.getSchedule() instanceof IntervalScheduleConfiguration;
    }

	/**
	 * @return the time at which this procedure is to be next executed in SSR
	 */
	public long getNextSSRExecutionTime(long prevTime) {
		if (disabledByOnErrorAction) {
			return Long.MAX_VALUE;
		}

		// The SSR schedule is the ProcedureLTHComponent stored under PROCEDURE_SSR.
		final ProcedureLTHComponent procedureLTHComponent = (ProcedureLTHComponent) getRuntimeDefinition()
				.getComponent(ComponentType.PROCEDURE_SSR);
		if (procedureLTHComponent != null && procedureLTHComponent.isEnabled()) {
			return procedureLTHComponent.getNextExecutionTime(prevTime);
		}
		return Long.MAX_VALUE;
	}

    public long timeUntilNextSSRExecution() {
        if (disabledByOnErrorAction) {
            return Long.MAX_VALUE;
        }

        final ProcedureLTHComponent procedureLTHComponent = (ProcedureLTHComponent) getRuntimeDefinition().getComponent(ComponentType.PROCEDURE_SSR);
        if (procedureLTHComponent != null && procedureLTHComponent.isEnabled()) {
            return procedureLTHComponent.timeUntilNextExecution();
        }
        return Long.MAX_VALUE;
    }

	public long getNextHealthCheckExecutionTime(long prevTime) {
		if (disabledByOnErrorAction) {
			return Long.MAX_VALUE;
		}

		// Lucy schedule timing follows the same fallbacks as the other modes.
		final LucyScheduleComponent lucyScheduleComponent = (LucyScheduleComponent) getRuntimeDefinition()
				.getComponent(ComponentType.LUCY_SCHEDULE);
		if (lucyScheduleComponent != null && lucyScheduleComponent.isEnabled()) {
			return lucyScheduleComponent.getNextExecutionTime(prevTime);
		}
		return Long.MAX_VALUE;
	}
    
    public long timeUntilNextHealthCheckExecution() {
        if (disabledByOnErrorAction) {
            return Long.MAX_VALUE;
        }

        final LucyScheduleComponent lucyScheduleComponent = (LucyScheduleComponent) getRuntimeDefinition().getComponent(ComponentType.LUCY_SCHEDULE);
        if (lucyScheduleComponent != null && lucyScheduleComponent.isEnabled()) {
            return lucyScheduleComponent.timeUntilNextExecution();
        }
        return Long.MAX_VALUE;
    }
    
	public long getNextCloudExecutionTime(long prevTime) {
		if (disabledByOnErrorAction) {
			return Long.MAX_VALUE;
		}
		// "Cloud" timing is read from the mobile-monitoring component.
		final ProcedureMobileMonitoringComponent procedureCloudComponent = (ProcedureMobileMonitoringComponent) getRuntimeDefinition()
				.getComponent(ComponentType.PROCEDURE_MOBILE_MONITORING);
		if (procedureCloudComponent != null && procedureCloudComponent.isEnabled()) {
			return procedureCloudComponent.getNextExecutionTime(prevTime);
		}
		return Long.MAX_VALUE;
	}

    public long timeUntilNextCloudExecution() {
        if (disabledByOnErrorAction) {
            return Long.MAX_VALUE;
        }

        final ProcedureMobileMonitoringComponent procedureCloudComponent = (ProcedureMobileMonitoringComponent) getRuntimeDefinition()
            .getComponent(ComponentType.PROCEDURE_MOBILE_MONITORING);
        if (procedureCloudComponent != null && procedureCloudComponent.isEnabled()) {
            return procedureCloudComponent.timeUntilNextExecution();
        }
        return Long.MAX_VALUE;
    }

	public boolean isDisabledByOnErrorAction() {
		return disabledByOnErrorAction;
	}

	public long getMinimumPersistencePeriod() {
		final ProcedureContentComponent procedureContentComponent = (ProcedureContentComponent) getRuntimeDefinition()
				.getComponent(ComponentType.PROCEDURE_CONTENT);
		// Long.MAX_VALUE is returned when no content component exists.
		if (procedureContentComponent == null) {
			return Long.MAX_VALUE;
		}
		return procedureContentComponent.getMinimumPersistencePeriod();
	}

	private void evaluateRules(ProcedureResult procedureResult) {
		if (log.isDebug()) {
			log.debug(this + ".evaluateRules(" + procedureResult + ")");
		}
		// Every dependent rule evaluates the same result, with timestamp 0 and the flag false.
		for (final Rule rule : rules.values()) {
			rule.evaluate(procedureResult, 0, false);
		}
	}

	/**
	 * Listens for alarm events from related entities and spawns this procedure when an alarm of a
	 * configured rule and severity arrives. The relationships and settings are read once, in the
	 * constructor.
	 */
	public class TriggerAlarmsHandler implements ADKEventHandler {

		/**
		 * Maps each watched rule path on a related entity to its trigger settings.
		 */
		private final Map<DefinitionPath, TriggerDetails> triggers = new HashMap<>(16);

		/**
		 * Case-insensitive names of the related entities whose events are examined.
		 */
		private final Set<String> meNames = new CaseInsensitiveHashSet();

		/**
		 * Initializes the trigger alarms handler by augmenting the map of
		 * managed entities that trigger this Procedure's execution.
		 */
		public TriggerAlarmsHandler() {
			// For each trigger configuration and each relationship of its type, the rule path is
			// that entity's path plus the rule's package-relative path. Severities from several
			// configurations for the same path are merged into one TriggerDetails.
			for (final TriggerAlarmConfiguration rule : ((ProcedureDefinition) getRuntimeDefinition())
					.getTriggerAlarms()) {
				for (final Relationship relationship : procedureOwner.getRelationships(rule.getRelationshipType())) {
					meNames.add(relationship.getMonitoredEntityName());
					final DefinitionPath rulePath = new DefinitionPath(relationship.getDefinitionPath(),
							rule.getRulePath().createPackageRelativePath());
					TriggerDetails triggerDetails = triggers.get(rulePath);
					if (triggerDetails == null) {
						triggerDetails = new TriggerDetails();
						triggers.put(rulePath, triggerDetails);
					}
					triggerDetails.addSeverity(rule.getSeverity(), rule.getExecuteMode());
				}
			}
		}

		/**
		 * Called when our configuration has changed. Iterate over all of the
		 * current alarms and trigger procedures if we need to.
		 */
		public void checkCurrentAlarms() {
			// Entities that can no longer be found are skipped. Every alarm of the rest is checked
			// as if it had just arrived.
			for (final String meName : meNames) {
				final MonitoredEntity monitoredEntity = (MonitoredEntity) procedureOwner
						.findRuntimeObject(new DefinitionPath(DefinitionPathConstants.AGENT,
								DefinitionType.MONITORED_ENTITY, meName));
				if (monitoredEntity != null) {
					for (final Alarm alarm : monitoredEntity.getAllAlarms()) {
						checkAlarm(alarm);
					}
				}
			}
		}

		@Override
		public void handleEvent(ADKEvent event) throws ADKEventException {
			// Events from entities outside meNames are ignored; the event data is treated as an
			// Alarm.
			if (meNames.contains(event.getNotifierName())) {
				checkAlarm((Alarm) event.getEventData());
			}
		}

		public boolean checkAlarm(Alarm alarm) {
			// Returns true only when the alarm's rule path is watched and its details decided to
			// spawn the procedure.
			final TriggerDetails triggerDetails = triggers.get(alarm.getRuleRuntimeDefnPath());
			if (triggerDetails != null) {
				return triggerDetails.triggerProcedureIfMatches(alarm);
			}
			return false;
		}
	}

	@Override
	public String resolveFileVersion(final String packageName, final String fileName) throws FileNotFoundException {
		return procedureOwner.resolveFileVersion(packageName, fileName);
	}

	@Override
	public String resolveAndDecryptedSql(final String packageName, final String fileName) throws IOException {
		// FIXME: Implement reading file properly
		return procedureOwner.resolveFileVersion(packageName, fileName);
	}
	/**
	 * Each statistic type adds its entries under a prefix built from pPrefix and "Procedures",
	 * together with this procedure's name.
	 */
	public void addRuntimeStatistics(String pPrefix, Map<String, Object> statsToAddTo) {
		String prefix = pPrefix + "\u2022" + "Procedures";
		for ( ProcedureStatistic procedureStatistic : procedureStatisticMap.values() ) {
			procedureStatistic.addRuntimeStatistics(prefix, getProcedureName() , statsToAddTo);
		}
	}
	
	public double getAverageExectionTime(ProcedureStatisticType type) {
		return procedureStatisticMap.get(type).getAverageExecutionTime();
	}

	public double getPercentageFailure(ProcedureStatisticType type) {
		return procedureStatisticMap.get(type).getPercentageFailure();
	}

	public double getAverageRowCount(ProcedureStatisticType type) {
		return procedureStatisticMap.get(type).getAverageRowCount();
	}

	/**
	 * Any ADKException, such as no match with skipping turned off, yields false. A successful
	 * search also fills the query cache.
	 */
	public boolean queryExistsForVersion() {
	    try {
            return findQuery(null) != null;
        } catch (ADKException adkException) {
            return false;
        }
	}

	/**
	 * Copies rules into the caller's map, replacing entries with the same path.
	 */
	public void addRulesToMap(final Map<DefinitionPath, Rule> ruleMap) {
		for (final Rule rule : rules.values()) {
			ruleMap.put(rule.getDefinitionPath() , rule);
		}
	}

    public boolean isRescheduledDueToSubscription() {
        final ProcedureContentComponent contentComponent = (ProcedureContentComponent) getRuntimeDefinition().getComponent(ComponentType.PROCEDURE_CONTENT);
        // Rescheduling on subscription happens unless the content component says subscriptions are
        // ignored by scheduling.
        return !contentComponent.isSubscriptionIgnoredByScheduling();
    }

    public boolean isExecutableInteractively() {
        final ProcedureContentComponent contentComponent = (ProcedureContentComponent) getRuntimeDefinition().getComponent(ComponentType.PROCEDURE_CONTENT);
        return contentComponent.isExecutableInteractively();
    }

	@Override
	public ProcedureResult getLatestProcedureResult(Map<String, Argument> pArguments) {
		// Builds the same kind of execution key that execute uses for its rate check, here from an
		// argument map.
		final ProcedureExecutionKey procedureExecutionKey = new ProcedureExecutionKey(this,
				Arguments.createArguments(pArguments, true));
		return procedureOwner.getLatestProcedureResult(procedureExecutionKey);
	}

    private class TriggerDetails {

		/**
		 * A later configuration for the same severity replaces the earlier execute mode.
		 */
		private final Map<Severity, ExecuteMode> executionModeMap = new HashMap<>(16);

		/**
		 * Last severity seen for each alarm key; used when the mode is not ON_SEVERITY_MATCH.
		 */
		private final Map<String, Severity> previousSeverities = new HashMap<>();

		private Alarm previousAlarm = null;

		private void addSeverity(Severity severity, ExecuteMode executionMode) {
			this.executionModeMap.put(severity, executionMode);
		}

		/**
		 * Triggers the related procedure if the alarm matches the existing
		 * criteria. Alarm must not be <code>null</code>.
		 *
		 * @param alarm
		 *            the Alarm with which this trigger details must be
		 *            compared.
		 */
		private synchronized boolean triggerProcedureIfMatches(Alarm alarm) {
			assert alarm != null : "Alarm can't be null";
			boolean matched = false;
			if (alarm.isProcedureTriggeringEnabled()) {
                // Spawns only when the severity is configured, the alarm is not the same object as
                // the last one, and either the mode is ON_SEVERITY_MATCH or the key's severity
                // changed. For example, WARNING for key K spawns, a repeat WARNING for K does not,
                // and a configured CRITICAL for K then spawns.
                if (this.executionModeMap.containsKey(alarm.getSeverity())
					&& alarm != previousAlarm
					&& (this.executionModeMap.get(alarm.getSeverity()) == ExecuteMode.ON_SEVERITY_MATCH
					|| previousSeverities.get(alarm.getKey()) != alarm.getSeverity())) {
					// spawn the procedure
					procedureOwner.spawnProcedure(Procedure.this, alarm.getTimeLastRaised());
					matched = true;
				}
			} else if (log.isDebug()) {
				log.debug(this + ".triggerProcedureIfMatches() - call disabled; ignoring " + alarm);
			}
			// History is updated even when triggering is disabled or nothing matched, so later
			// alarms are compared with the latest severity.
			previousSeverities.put(alarm.getKey(), alarm.getSeverity());
			previousAlarm = alarm;
            return matched;
		}
	}

	public void clearRuleData() {
	    for ( Rule rule : rules.values() ) {
	        rule.clearData();
	    }
	}

	public boolean hasRule(DefinitionPath rulePath) {
		// Lookups use the path exactly as given, so callers must pass the form that contains the
		// monitored entity.
		assert rulePath.containsType(DefinitionType.MONITORED_ENTITY) : "Rule path (" + rulePath + ") must contain a monitored entity type";
		return rules.containsKey(rulePath);
	}

	public Rule getRule(DefinitionPath rulePath) {
		assert rulePath.containsType(DefinitionType.MONITORED_ENTITY) : "Rule path (" + rulePath + ") must contain a monitored entity type";
		return rules.get(rulePath);
	}

	public void addRule(DefinitionPath rulePath) throws ExpressionException, ADKException {
		assert rulePath.containsType(DefinitionType.MONITORED_ENTITY) : "Rule path (" + rulePath + ") must contain a monitored entity type";
		// The path is rewritten to name this owner's entity under the agent. The rule is stored
		// under its own definition path, with this procedure as its owner.
		final Rule rule = new Rule(new RuleDefinition(definitionProvider,
				rulePath.toPathWithType(DefinitionType.AGENT , DefinitionType.MONITORED_ENTITY, procedureOwner.getMonitoredEntityName())), this);
		rules.put(rule.getDefinitionPath(), rule);
	}

	public void deleteRule(DefinitionPath rulePath) {
		assert rulePath.containsType(DefinitionType.MONITORED_ENTITY) : "Rule path (" + rulePath + ") must contain a monitored entity type";
		rules.remove(rulePath);
	}

	public void updateRule(DefinitionPath rulePath, ComponentTransaction componentTransaction) throws ADKException {
		assert rulePath.containsType(DefinitionType.MONITORED_ENTITY) : "Rule path (" + rulePath + ") must contain a monitored entity type";
		final Rule rule = rules.get(rulePath);
		// Updates for a rule path that is not held are ignored.
		if (rule == null) {
			return;
		}
		rule.updateRuntimeDefinition(componentTransaction);
	}

	public ProcedureResult createProcedureResult(Map<String, Argument> pArguments, String callableQueryName , long timeStamp) {
		return createProcedureResult(pArguments, ExitStatus.EXECUTION_SUCCESS, callableQueryName, timeStamp);
	}

	/**
	 * Sets the exit status first, then lets the matching query fill the result, or only generates
	 * output columns when no query matched and skipping is configured. A lookup failure becomes a
	 * noisy INTERNAL_ERROR failure instead of an exception.
	 */
	private ProcedureResult createProcedureResult(Map<String, Argument> pArguments,
			ExitStatus exitStatus, String callableQueryName , long timeStamp) {
		final ProcedureResult procedureResult = new ProcedureResult(this, timeStamp);
		procedureResult.setExitStatus(exitStatus);
		try {
			final Query query = findQuery(callableQueryName);
			if (query == null) {
				procedureResult.generateProcedureOutputColumns(pArguments, timeStamp);
			} else {
				query.populateProcedureResult(procedureResult);
			}
		} catch (ADKException adke) {
			log.warn(this + ".createProcedureResult() failed for: " + procedureResult , adke);
			procedureResult.fail(pArguments, Failure.IS_NOISY, ExitStatus.INTERNAL_ERROR, adke);
		}
		return procedureResult;
	}

	public ProcedureResult createStoppedResult(Arguments arguments , long timeStamp, String reason) {
		// Uses the default query and the arguments without defaults. The arguments column is added
		// only for non-empty arguments, and a reason becomes the error text before the standard
		// columns are written. The result is always persistent.
		final ProcedureResult stoppedResult = createProcedureResult(arguments.toArgumentMapWithoutDefaults() , ExitStatus.EXECUTION_STOPPED, null, timeStamp);
		if  ( !arguments.isEmpty() ) {
			stoppedResult.putArgumentsColumn(arguments.toImmutableArgumentMap(getArguments()));
		}
		if ( reason != null ) {
			stoppedResult.getErrorInformation().setErrorText(reason);
			stoppedResult.putStandardColumns(null);
		}
		stoppedResult.setPersistent(true);
		return stoppedResult;
	}

	public boolean requiresReExecution(List<String> namesOfDifferingProperties) {
		if (reExecutionPattern == null) {
			return false;
		}

		for (String name : namesOfDifferingProperties) {
			// matches requires the whole name to fit, case-insensitively. For example, the pattern
			// ver.* matches "Version" but not "OldVersion".
			if (reExecutionPattern.matcher(name).matches()) {
				return true;
			}
		}

		return false;
	}

	public int getReExecutionPriority() {
		final ProcedureContentComponent procedureContentComponent = (ProcedureContentComponent) getRuntimeDefinition()
				.getComponent(ComponentType.PROCEDURE_CONTENT);
		// Priority 0 is returned when no content component exists.
		if (procedureContentComponent == null) {
			return 0;
		}
		return procedureContentComponent.getReExecutionPriority();
	}

	public void checkAllowedToRunWithRole(final Role userRole) throws ProcessMessageException {
		final ProcedureContentComponent procedureContentComponent = (ProcedureContentComponent) getRuntimeDefinition()
				.getComponent(ComponentType.PROCEDURE_CONTENT);
		if (procedureContentComponent != null) {
			final Role minimumRole = procedureContentComponent.getRole();
			// Throws when the user's role compares below the configured minimum. A missing
			// component or a null minimum allows any role.
			if (minimumRole != null && userRole.compareTo(minimumRole) < 0) {
				throw new ProcessMessageException("Insufficient privileges" , getDisplayName() , "Messaging" , ErrorCodes.ERROR_CODE_INSUFFICIENT_PRIVILEGES);
			}
		}
	}

	@Override
	public void clearOperationalAlarm(OperationalRuleType ruleType, KeyPair keyPair) {
		procedureOwner.clearOperationalAlarm(ruleType, keyPair);
	}

	@Override
	public void raiseOperationalAlarm(OperationalRuleType ruleType, KeyPair keyPair, String errorCode, String errorText,	Rule failingRule,
			boolean persistent) {
		procedureOwner.raiseOperationalAlarm(ruleType, keyPair, errorCode, errorText, failingRule, true);

	}

	@Override
	public String getMonitoredEntityDisplayName() {
		return procedureOwner.getMonitoredEntityDisplayName();
	}

	@Override
	public void procedureStopped(DefinitionPath procedurePath, Arguments arguments, long timeStamp, String reason) {
		procedureOwner.procedureStopped(procedurePath, arguments, timeStamp, reason);
	}

	@Override
	public String getMETechnologyAndBrand() {
		return procedureOwner.getMETechnologyAndBrand();
	}

	@Override
	public void clearMatchingAlarms(final DefinitionPath definitionPath, final Filter<Alarm> filter) {
		procedureOwner.clearMatchingAlarms(definitionPath, filter);
	}

	@Override
	public void clearMatchingAlarms(final Filter<Alarm> pFilter) {
		procedureOwner.clearMatchingAlarms(pFilter);
	}

    /**
     * Each mode's toString gives its description. DEFAULT is UNLOAD_STRING_COLUMNS, which is also
     * returned when a procedure has no content component.
     */
    public enum DataRetentionMode {
        ALWAYS ("Always keep all columns in memory"),

        NEVER ("Never put any columns into memory"),

        UNLOAD_STRING_COLUMNS ("Unload string columns into reloadable disk file");

        public static DataRetentionMode DEFAULT = UNLOAD_STRING_COLUMNS;

        private String description;

        private DataRetentionMode(String pDescription) {
            description = pDescription;
        }

        @Override
        public String toString() {
            return description;
        }

        /**
         * Returns the descriptions in declaration order.
         */
        public static Object[] toStringArray() {
            final DataRetentionMode[] values = DataRetentionMode.values();
            Object[] asString = new Object[values.length];
            for ( int i = 0; i < values.length; i++ ) {
                asString[i] = values[i].toString();
            }
            return asString;
        }
    }

    /**
     * Returns how the columns of this procedure's result should be handled when not being processed.
     *
     * @return how the columns of this procedure's result should be handled
     */
    public DataRetentionMode getDataRetentionMode() {
        // Reads from procedureDefinition, which holds the same definition that was passed to the
        // superclass.
        final ProcedureContentComponent content = (ProcedureContentComponent) procedureDefinition.getComponent(ComponentType.PROCEDURE_CONTENT);
        if (content == null) {
            return DataRetentionMode.DEFAULT;
        }
        return content.getDataRetentionMode();
    }

    /**
     * Returns the time until the first execution of this procedure from 'now'.
     */
    public long getTimeUntilFirstExecution() {
        final ProcedureScheduleComponent psc = (ProcedureScheduleComponent) getRuntimeDefinition().getComponent(ComponentType.PROCEDURE_SCHEDULE);
        if ( psc == null ) {
            // Returns 0 when there is no background schedule component.
            return 0;
        }
        return psc.getSchedule().timeUntilFirst();
    }

	@Override
	public ConfigurationStore getConfigurationStore() {
		if (procedureOwner != null) {
			return procedureOwner.getConfigurationStore();
		} else {
			return null;
		}
	}

	@Override
	public String getCollectorWritingXMLInfo() {
		final LucyProcedureComponent procedureLucyComponent = (LucyProcedureComponent) getRuntimeDefinition()
				.getComponent(ComponentType.LUCY_PROCEDURE);
		if (procedureLucyComponent != null && procedureLucyComponent.isCollectorWritingXML()) {
			// Yields LucyName~<name>~Dir~<directory>~DS~<domain>, plus ~HeaderColumns~ and the
			// dot-joined names of columns both sent to the project and placed in its header. For
			// example, columns A and B give "A.B" once the leading dot is cut. It is null unless
			// the collector writes XML.
			String dataPassToCollector = "LucyName~" + procedureLucyComponent.getCollectionName() + "~Dir~"
					+ AgentProperties.getLucyDirectory() + "~DS~" + procedureOwner.getDomain();
			StringBuilder temp = new StringBuilder();
			for (ProcedureColumn column : getProcedureColumns()) {
				if (column.isSentToProjectLucy() && column.isPutInLucyHeader()) {
					temp.append("." + column.getName());
				}
			}
			if (Strings.isNotEmpty(temp.toString())) {
				dataPassToCollector = dataPassToCollector + "~HeaderColumns~"
						+ temp.toString().substring(1);
			}
			return dataPassToCollector;
		}
		return null;
	}

    @Override
    public Connection getAuxiliaryConnection() {
        return getProcedureOwner().getAuxiliaryConnection();
    }

    /**
     * Check to see if this procedure is a RAC procedure.
     *
     * @return True or false.
     */
    public boolean isRACProcedure() {
        final ProcedureContentComponent pcc = (ProcedureContentComponent) getRuntimeDefinition().getComponent(ComponentType.PROCEDURE_CONTENT);
        // Reads the RAC aggregation flag from the current content component.
        return pcc.getRacAggregation();
    }

    /**
     * Returns an object that can be used by tests to access protected members of a Procedure object.
     *
     * @return an object that can be used by tests to access protected members of a Procedure object
     */
    public ProcedureTestAccessor getTestAccessorForProcedure() {
        return new ProcedureTestAccessor();
    }

    /**
     * This class contains methods that provide access to protected or default members of a Procedure object
     * for the purpose of automated unit testing.
     * <p>
     * No methods in this class or get/set methods for protected or default members of a Procedure object should
     * be introduced outside the context of automated unit testing.
     */
    public class ProcedureTestAccessor {

        public Query findQuery() throws ADKException {
            return Procedure.this.findQuery(null);
        }

        /**
         * Forces the next findQuery to search allQueries again.
         */
        public void clearMatchingQueries() {
            Procedure.this.matchingQueries.clear();
        }

        public void setQuery(Query query) {
            // Adds the query to allQueries only; a choice already cached in matchingQueries is
            // kept until cleared.
            Procedure.this.addQuery(query);
        }

        public void addDependency(final ProcedureDependency pProcedureDependency) {
            final ProcedureContentComponent procedureContentComponent = (ProcedureContentComponent) Procedure.this.getRuntimeDefinition().getComponent(ComponentType.PROCEDURE_CONTENT);
            if (procedureContentComponent != null) {
                procedureContentComponent.getTestAccessor().addDependency(pProcedureDependency);
            }
        }

        public TriggerAlarmsHandler getTriggerAlarmsHandler() {
            return Procedure.this.triggerAlarmsHandler;
        }
    }
}
