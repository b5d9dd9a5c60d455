package com.raldaro.adk.runtime.rule;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.EnvironmentalException;
import com.raldaro.adk.configuration.alarmaction.AbstractOperation;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ProcedureCallActionConfiguration;
import com.raldaro.adk.configuration.component.ProcedureCallActionsComponent;
import com.raldaro.adk.configuration.component.RuleAcknowledgementComponent;
import com.raldaro.adk.configuration.component.RuleActionConfiguration;
import com.raldaro.adk.configuration.component.RuleBooleanContentComponent;
import com.raldaro.adk.configuration.component.RuleContentComponent;
import com.raldaro.adk.configuration.component.RuleEnabledComponent;
import com.raldaro.adk.configuration.component.RuleExclusionsComponent;
import com.raldaro.adk.configuration.component.RuleProcedureCallOverrideComponent;
import com.raldaro.adk.configuration.component.RuleSnoozeComponent;
import com.raldaro.adk.configuration.component.RuleThresholdContentComponent;
import com.raldaro.adk.configuration.component.RuleThresholdsComponent;
import com.raldaro.adk.configuration.component.Threshold;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.data.column.ColumnAccessor;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.column.MutableIdentifier;
import com.raldaro.adk.data.expression.Expression;
import com.raldaro.adk.data.expression.ExpressionException;
import com.raldaro.adk.data.expression.ExpressionFactory;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureException;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.RateReExecution;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.runtime.rule.action.RuleActionType;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.Filter;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.collection.CombiningMap;
import com.raldaro.adk.util.collection.CombiningMapSupplier;
import com.raldaro.adk.util.log.AgentLogManager;
import com.raldaro.adk.util.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * encapsulates the business logic associated with running a rule and implements
 * the rule
 */
public class Rule extends RuntimeObject implements ColumnAccessor,
		CombiningMapSupplier {

	/**
	 * Logging
	 */
	private static final Log log = new Log(Rule.class);
	/**
	 * the owner of this rule. Normally ruleOwner will be a Procedure or a
	 * ProcedureCall
	 */
	private final RuleOwner ruleOwner;
	private boolean keyAndPrettyKeySame;
	private Column keyColumn;
	private Column prettyKeyColumn;

	private Identifier keyColumnIdentifier;
	private String keyColumnName;
	private String prettyKeyColumnName;
	private Identifier prettyKeyColumnIdentifier;

	private Expression guardExpression;
	private Column guardColumn;
	private boolean[] guardResults;

	private RuleContentComponent ruleContentComponent;
	private RuleBooleanContentComponent ruleBooleanContentComponent;
	/**
	 * the rule's threshold component configuration defining how the rule is run
	 */
	private RuleThresholdContentComponent ruleThresholdContentComponent;
	/**
	 * the Rule's threshold components which define the thresholds which need to
	 * be passed for alarms to be raised and the alarm severities and messages
	 * associated with the thresholds.
	 */
	private RuleThresholdsComponent ruleThresholdsComponent;
	/**
	 * the Rule's exclusions component that defines excluded key values and
	 * corresponding patterns for a rule
	 */
	private RuleExclusionsComponent ruleExclusionsComponent;
	/**
	 * the Rule's snooze component that defines snoozed alarms and snooze
	 * periods for a rule
	 */
	private RuleSnoozeComponent ruleSnoozeComponent;
	/**
	 * a map to track changes in severity between evaluations of the rule
	 * needed to support OnSeverityChangeActions.
	 */
	private Map<String, Severity> previousSeveritiesMap = null;
	/**
	 * the threshold expression that calculates threshold values which are
	 * compared with knowledge of the key value to the threshold ranges
	 */
	private Expression thresholdExpression;

	/**
	 * the results of evaluation of the rule, determines whether an alarm is
	 * raised, and if so with what severity and message
	 */
	private List<RuleEvaluationResult> resultList;
	/**
	 * the procedure result for which the rule is run.
	 */
	private ProcedureResult procedureResult;

	/**
	 * holds a List of ProcedureCallActionConfiguration objects that were
	 * executed previously and are updated with the latest data on every
	 * procedureResult. The list is used to check for actions that need
	 * to cancelled as they are no longer present.
	 */
	private Collection<RuleActionConfiguration> lastExecutedPersistentProcedureActions;

	/**
	 * time that rule was last evaluated
	 */
	private long lastTimeEvaluated;

	/**
	 * true if fail() was called during the current evaluation
	 */
	private boolean evaluationFailed;

	/**
	 * the expression calculating the boolean result for a boolean rule
	 */
	private Expression booleanRuleExpression;

	/** qualified string representation of Rule (used for logging) */
	private String ruleToString;

	/**
	 * @param runtimeDefinition
	 *            the rule's definition
	 * @param ruleOwner
	 *            the entity that hosts the rule and runs it
	 * @throws ExpressionException
	 *             if the rule's expressions are badly formed etc.
	 */
	public Rule(RuntimeDefinition runtimeDefinition, RuleOwner ruleOwner)
			throws ExpressionException {
		super(runtimeDefinition);
		if (log.isDebug()) {
			log.debug("Construct" + this);
		}
		// The owner must be assigned before initialize, which reads the owner's entity name and
		// key column names.
		this.ruleOwner = ruleOwner;
		if (log.isDebug()) {
			log.debug("Constructed " + this);
		}
		/* this will setup private data */
		initialize();
	}

	/**
	 * (re) initializes the data for the rule, for example the thresholds,
	 * expressions etc. to pick up configuration changes made during
	 * operation of the rule.
	 * <p>
	 * @throws ExpressionException
	 *             when an expression associated with the rule is malformed
	 */
	public void initialize() throws ExpressionException {
		if (log.isDebug()) {
			log.debug(this + ".initialize()");
		}
		ruleContentComponent = (RuleContentComponent) getRuntimeDefinition()
				.getComponent(ComponentType.RULE_CONTENT);
		ruleExclusionsComponent = (RuleExclusionsComponent) getRuntimeDefinition()
				.getComponent(ComponentType.RULE_EXCLUSIONS);
		ruleThresholdsComponent = (RuleThresholdsComponent) getRuntimeDefinition()
				.getComponent(ComponentType.RULE_THRESHOLDS);

		ruleThresholdContentComponent = (RuleThresholdContentComponent) getRuntimeDefinition()
				.getComponent(ComponentType.RULE_THRESHOLD_CONTENT);
		ruleBooleanContentComponent = (RuleBooleanContentComponent) 
				getRuntimeDefinition().getComponent(ComponentType.RULE_BOOLEAN_CONTENT);
		
		ruleSnoozeComponent = (RuleSnoozeComponent) getRuntimeDefinition()
				.getComponent(ComponentType.RULE_SNOOZES);

		// Reset before rebuilding so that a guard or key removed from the configuration no longer
		// applies.
		guardExpression = null;
		keyColumnIdentifier = null;
		assert ruleThresholdsComponent != null : "A component of type RULE_THRESHOLDS must be present";
		String packageName = getDefinitionPath().getDefinitionNameForType(DefinitionType.PACKAGE);
		if (ruleThresholdContentComponent != null) {
			if (!Strings.isNullOrEmpty(ruleThresholdContentComponent
					.getGuardExpressionText())) {
				guardExpression = ExpressionFactory.getExpression(
						getRuntimeDefinition().getName() + "_guard", 
						ruleOwner.getMonitoredEntityName(), 
						packageName);
				// Guard dictionary lookups resolve through getValueForCombiningMap, which reads
				// the owner's properties.
				Map<String, String> guardExpressionProperties = 
						new CombiningMap(this);
				guardExpression
						.setDictionaryProperties(guardExpressionProperties);
				guardExpression.setExpressionText(ruleThresholdContentComponent
						.getGuardExpressionText());
			}
	
			if (!Strings.isNullOrEmpty(ruleThresholdContentComponent
					.getThresholdExpressionText())) {
				thresholdExpression = ExpressionFactory.getExpression(
						getRuntimeDefinition().getName() + "_threshold", 
						ruleOwner.getMonitoredEntityName(),
						packageName);
				thresholdExpression.setExpressionText(ruleThresholdContentComponent
						.getThresholdExpressionText());
			}
		}
		if (isBooleanRule()) {
			assert ruleBooleanContentComponent != null : "A component of type RULE_BOOLEAN_CONTENT must be present";
			booleanRuleExpression = ExpressionFactory.getExpression(
					getRuntimeDefinition().getName() + "_boolean", 
					ruleOwner.getMonitoredEntityName(), 
					packageName);
			booleanRuleExpression.setExpressionText(
					ruleBooleanContentComponent.getBooleanExpression());
		}				
			
		// ruleContentComponent is dereferenced without a check, so a RULE_CONTENT component is
		// required.
		if (ruleContentComponent.isKeyed()) {
			// getKeyColumnName caches its value on first use. initialize does not clear that
			// cache.
			MutableIdentifier temporaryKeyColumn = new MutableIdentifier(
					getKeyColumnName());
			temporaryKeyColumn.setMonitoredEntityName(ruleOwner
					.getMonitoredEntityName());
			temporaryKeyColumn.setPackageName(packageName);
			keyColumnIdentifier = temporaryKeyColumn
					.toFixedIdentifier();

			// With no separate display name, or one equal to the key name, the pretty key shares
			// the key identifier. foundKeyColumns then reuses the key column instead of a second
			// lookup.
			if (Strings.isNullOrEmpty(getPrettyKeyColumnName())
					|| Strings.isSame(keyColumnName, prettyKeyColumnName,
							false)) {
				// no separate display key, so the key column is used for both
				prettyKeyColumnIdentifier = keyColumnIdentifier;
				keyAndPrettyKeySame = true;
			} else {
				MutableIdentifier temporaryPrettyKeyColumn = new MutableIdentifier(
						getPrettyKeyColumnName());
				temporaryPrettyKeyColumn.setMonitoredEntityName(ruleOwner
						.getMonitoredEntityName());
				temporaryPrettyKeyColumn.setPackageName(packageName);
				prettyKeyColumnIdentifier = temporaryPrettyKeyColumn
						.toFixedIdentifier();
				keyAndPrettyKeySame = false;
			}
		}
		// A re-initialized rule starts with no severity history, so OnSeverityChange actions fire
		// again.
		previousSeveritiesMap = null;
	}

	@Override
	public String getValueForCombiningMap(String key) {
		// This is the lookup behind the guard expression's dictionary properties.
		return ruleOwner.getProperty(key);
	}
	
	/**
	 * applies the supplied configurations to the rule, making
	 * alterations to the internal data to reflect the update,
	 * re-evaluating the rule if necessary. Assumes modifications
	 * have already been applied to the rule's runtime definition.
	 * 
	 * @param configurations the configurations to be applied
	 * @throws ADKException on any error relating to the operation of the rule
	 * that requires operator intervention, thrown from called code
	 */
	@Override
	public void applyConfiguration(Map<ComponentType, Component> configurations)
			throws ADKException {
		if (log.isDebug()) {
			log.debug(this + ".applyConfiguration(" + configurations + ")");
		}
		boolean doInitialize = false;
		boolean executeActions = false;

		boolean snoozeStateChanged = false;
		boolean excluded = false;

		// Component types not listed in this switch are ignored. Acknowledgement changes are
		// applied immediately, before any re-initialize.
		for (ComponentType componentType : configurations.keySet()) {
			switch (componentType) {
			case RULE_ACTIONS:
				/*
				 * clear the memory of any previous execution for
				 * OnSeverityChangeActions
				 */
				previousSeveritiesMap = null;
				executeActions = true;
				break;
			// Falls through to RULE_ENABLED on purpose: threshold changes both re-initialize the
			// rule and execute actions.
			case RULE_THRESHOLDS:
				/*
				 * configuring the threshold ranges may change
				 * the state or values of any standing alarms so
				 * requires execution of the rule.
				 */
			case RULE_ENABLED:
				doInitialize = true;
				executeActions = true;
				break;
			case RULE_ACKNOWLEDGEMENT:
				applyAcknowledgementChange();
				break;

			case RULE_SNOOZES:
				snoozeStateChanged = true;
				doInitialize = true;
				break;
			case RULE_EXCLUSIONS:
				excluded = true;
				doInitialize = true;
				break;
			// Falls through: content changes only need initialize, without re-executing actions.
			case RULE_CONTENT: /*
			 * need to check this to see if the
			 * guard etc has changed and props like
			 * severity might have changed
			 */
			case RULE_OPERATIONAL_CONTENT:
			case RULE_BOOLEAN_CONTENT:
			case RULE_THRESHOLD_CONTENT:
			case RULE_PROCEDURE_CALL_OVERRIDE:
				doInitialize = true;
				break;
			}
		}

		// initialize must come before reEvaluate so the evaluation uses the new expressions and
		// components.
		if (doInitialize) {
			initialize();
		}
		// reEvaluate runs for every configuration change, even one that only touches
		// acknowledgement.
		reEvaluate(executeActions, snoozeStateChanged);

		/* now apply snoozes or exclusions to alarms requiring acknowledgement */
		if (snoozeStateChanged) {
			applySnoozeToAlarmsRequiringAck();
		}
		if (excluded) {
			applyExclusionsToAlarmsRequiringAck();
		}
	}

	/**
	 * actions the application of snoozes to alarms already raised by this rule
	 * that require acknowledgement.
	 */
	private void applySnoozeToAlarmsRequiringAck() {
		RuleSnoozeComponent ruleSnoozeComponent = (RuleSnoozeComponent) getRuntimeDefinition()
				.getComponent(ComponentType.RULE_SNOOZES);

		ruleOwner.applySnoozeToAlarmsRequiringAck(getDefinitionPath(),
				ruleSnoozeComponent);

	}

	/**
	 * actions the application of exclusions to alarms already raised by this
	 * rule that require acknowledgement.
	 */
	private void applyExclusionsToAlarmsRequiringAck() {
		RuleExclusionsComponent ruleExclusionsComponent = (RuleExclusionsComponent) getRuntimeDefinition()
				.getComponent(ComponentType.RULE_EXCLUSIONS);
		ruleOwner.applyExclusionsToAlarmsRequiringAck(getDefinitionPath(),
				ruleExclusionsComponent);
	}

	/**
	 * applies a change to rule acknowledgement which includes checking to see
	 * whether the rule is now requiring acknowledgment.
	 */
	private void applyAcknowledgementChange() {
		RuleAcknowledgementComponent rac = (RuleAcknowledgementComponent) getRuntimeDefinition()
				.getComponent(ComponentType.RULE_ACKNOWLEDGEMENT);
		// A missing acknowledgement component counts as not requiring acknowledgement.
		if (rac != null && rac.isRequiringAcknowledgement()) {
			ruleOwner.applyAcknowledgementChange(getDefinitionPath(), true);
		} else {
			ruleOwner.applyAcknowledgementChange(getDefinitionPath(), false);
		}
	}

	/**
	 * re-evaluates the rule by calling evaluate() on the latest procedure
	 * results (typically will only be one). A disabled rule has its alarms
	 * cleared instead.
	 * 
	 * @param executeActions
	 *            if true then eligible procedure call actions will be
	 *            executed. This allows the option of a configuration
	 *            change to be applied without a re-execution of the actions.
	 * @param snoozeActivated if true alarm snooze was just activated for this rule
	 */
	public void reEvaluate(boolean executeActions, boolean snoozeActivated) {
		// When the monitored entity is unavailable nothing happens, and existing alarms are left
		// as they are.
		if (ruleOwner.isMonitoredEntityAvailable()) {
			if (isEnabled()) {
				ProcedureCallActionsComponent pcac = (ProcedureCallActionsComponent) getRuntimeDefinition()
						.getComponent(ComponentType.RULE_PROCEDURE_CALL_ACTIONS);
				/*
				 * clear down action failure alarms whose action is no longer
				 * configured for this rule
				 */
				if (pcac != null) {
					clearAllActionAlarmsWithNoAction(pcac.getActions());
				}
			} else {
				clearAlarms();
			}

			// Rules requiring acknowledgement are skipped here. Each latest result is evaluated
			// with the current time as its alarm timestamp.
			if (isEnabled() && isRuleEvaluated()) {
				List<ProcedureResult> procedureResults = 
						ruleOwner.getLatestProcedureResults();
				for (ProcedureResult procedureResult : procedureResults) {
					evaluate(procedureResult, System.currentTimeMillis(),
							executeActions, snoozeActivated);
				}
			}
		}
	}

	/**
	 * clears down any action alarms that were raised by this rule
	 */
	protected void clearAllActionAlarms() {
		clearAllActionAlarmsWithNoAction(Collections.<RuleActionConfiguration>emptyList());
	}
	
	/**
	 * Clears this rule's action failure alarms whose key equals the operation key that a
	 * configured action builds for the supplied key. With no actions component nothing is cleared.
	 */
	protected void clearActionAlarms(final KeyPair keyPair) {
		final DefinitionPath ruleActionFailureRulePath = OperationalRuleType.RULE_ACTION_FAILURE
				.getDefinitionPath(getDefinitionPath(), ruleOwner
						.getMETechnologyAndBrand());

		ProcedureCallActionsComponent pcac = (ProcedureCallActionsComponent) getRuntimeDefinition()
				.getComponent(ComponentType.RULE_PROCEDURE_CALL_ACTIONS);
		if (pcac != null) {
			final List<RuleActionConfiguration> ruleActionConfigurationList = pcac
					.getActions();
			ruleOwner.clearMatchingAlarms(ruleActionFailureRulePath,
					new Filter<Alarm>() {

						@Override
						public boolean matches(Alarm alarm) {
							boolean clear = false;
							if (alarm.getRuleRuntimeDefnPath().equals(ruleActionFailureRulePath)) {
								if (RuleActionConfiguration.isAlarmRaisedByRule(
										alarm, Rule.this)) {
									clear = false;
									for (RuleActionConfiguration ruleActionConfiguration : ruleActionConfigurationList) {
										final KeyPair racKeyPair = ruleActionConfiguration.makeOperationRuleKey(Rule.this, keyPair.getKey());
										if (alarm.getKey().equals(racKeyPair.getKey())) {
											clear = true;
											break;
										}		
									}
								}
							}
							return clear;
						}

						@Override
						public String toString() {
							return "ClearActionAlarms("
									+ ruleActionFailureRulePath + ")";
						}
					});
		}
	}	

	/**
	 * This is the inverse filter: it clears this rule's action failure alarms that were not raised
	 * by any listed action. An empty list clears all of them.
	 */
	private void clearAllActionAlarmsWithNoAction(final List<RuleActionConfiguration> ruleActionConfigurationList) {
		final DefinitionPath ruleActionFailureRulePath = OperationalRuleType.RULE_ACTION_FAILURE
				.getDefinitionPath(getDefinitionPath(), ruleOwner
						.getMETechnologyAndBrand());

		ruleOwner.clearMatchingAlarms(ruleActionFailureRulePath,
				new Filter<Alarm>() {

					@Override
					public boolean matches(Alarm alarm) {
						boolean clear = false;
						if (alarm.getRuleRuntimeDefnPath().equals(
								ruleActionFailureRulePath)) {
							if (RuleActionConfiguration.isAlarmRaisedByRule(
									alarm, Rule.this)) {
								clear = true;
								
								for (RuleActionConfiguration ruleActionConfiguration : ruleActionConfigurationList) {
									if (ruleActionConfiguration.isAlarmRaisedByThisAction(alarm, Rule.this)) {
										clear = false;
										break;
									}
								}
							}
						}
						return clear;
					}

					@Override
					public String toString() {
						return "ClearActionAlarms("
								+ ruleActionFailureRulePath + ")";
					}
				});
	}	
	
	/**
	 * Clears only the failure alarms raised by this one action for this key.
	 */
	private void clearActionAlarms(
			final RuleActionConfiguration ruleActionConfiguration,
			final KeyPair keyPair
			) {
		final DefinitionPath ruleActionFailureRulePath = OperationalRuleType.RULE_ACTION_FAILURE
				.getDefinitionPath(getDefinitionPath(), ruleOwner
						.getMETechnologyAndBrand());

		ruleOwner.clearMatchingAlarms(ruleActionFailureRulePath,
				new Filter<Alarm>() {

					@Override
					public boolean matches(Alarm alarm) {
						if (alarm.getRuleRuntimeDefnPath().equals(
								ruleActionFailureRulePath)) {
							return ruleActionConfiguration
									.isAlarmRaisedByThisAction(alarm, Rule.this, keyPair);
						}
						return false;
					}

					@Override
					public String toString() {
						return "ClearActionAlarms("
								+ ruleActionFailureRulePath + ")";
					}
				});
	}

	/**
	 * checks to see if a freshly loaded or modified rule is evaluated by this
	 * instance, in which case evaluate() will be invoked for this rule.
	 * <p>
	 * @return true unless the rule requires acknowledgement
	 */
	protected boolean isRuleEvaluated() {
		return !isRequiringAcknowledgement();
	}

	protected boolean isEnabled() {
		RuleContentComponent ruleContentComponent = (RuleContentComponent) getRuntimeDefinition()
				.getComponent(ComponentType.RULE_CONTENT);
		RuleEnabledComponent ruleEnabledComponent = (RuleEnabledComponent) getRuntimeDefinition()
				.getComponent(ComponentType.RULE_ENABLED);
		// Both components must be present. Without RULE_ENABLED the rule counts as disabled even
		// when its content is always enabled.
		return (ruleContentComponent != null) 
				&& (ruleEnabledComponent != null)
				&& (ruleContentComponent.isAlwaysEnabled() 
						|| ruleEnabledComponent.isEnabled());
	}

	public boolean isRequiringAcknowledgement() {
		RuleAcknowledgementComponent ruleAcknowledgementComponent = (RuleAcknowledgementComponent) getRuntimeDefinition()
				.getComponent(ComponentType.RULE_ACKNOWLEDGEMENT);
		if (ruleAcknowledgementComponent == null) {
			return false;
		}
		return ruleAcknowledgementComponent.isRequiringAcknowledgement();
	}

	public boolean isEventRule() {
		RuleContentComponent ruleContentComponent = (RuleContentComponent) getRuntimeDefinition()
				.getComponent(ComponentType.RULE_CONTENT);
		return ruleContentComponent.isEventRule();
	}

	/**
	 * determines the severity and message for an alarm to be raised by a rule,
	 * plus the data values that resulted in the alarm being raised.
	 * <p>
	 * @param procedureResult
	 *            the procedure result that is checked.
	 * @param overrideTimestamp
	 *            the timestamp to be used when creating alarms, if positive
	 *            then over-rides the alarm timestamp normally taken from
	 *            procedure execution.
	 * @param snoozeActivated if true alarm snooze was just activated for this rule
	 * @return List (of RuleEvaluationResult) describing all alarms to be raised
	 *         for this rule and procedure result, in keyed rules there will be
	 *         multiple RuleEvaluationResult objects in the list.
	 */
	public List<RuleEvaluationResult> evaluate(
			ProcedureResult procedureResult, 
			long overrideTimestamp,
			boolean snoozeActivated) {
		return evaluate(procedureResult, overrideTimestamp, true, snoozeActivated);
	}
	
	/**
	 * determines the severity and message for an alarm to be raised by a rule,
	 * plus the data values that resulted in the alarm being raised.
	 * <p>
	 * if any of the rule expressions are erroneous then this will generate an
	 * operational alarm.
	 * <p>
	 * @param pProcedureResult
	 *            the procedure result that is checked.
	 * @param overrideTimestamp
	 *            the timestamp to be used when creating alarms, if positive
	 *            then over-rides the alarm timestamp normally taken from
	 *            procedure execution.
	 * @param executeActions
	 *            whether procedure call actions are executed or not
	 * @param snoozeActivated if true alarm snooze was just activated for this rule
	 * @return List (of RuleEvaluationResult) describing all alarms to be raised
	 *         for this rule and procedure result, in keyed rules there will be
	 *         multiple RuleEvaluationResult objects in the list.
	 */
	public List<RuleEvaluationResult> evaluate(
			ProcedureResult pProcedureResult, 
			long overrideTimestamp,
			boolean executeActions,
			boolean snoozeActivated) {
		assert pProcedureResult != null : "procedureResult is a required parameter";

		if (log.isDebug()) {
			log.debug(this + ".evaluate()");
		}
		// getColumn reads this field while the expressions evaluate. It is set here and cleared
		// after the alarms are created, so outside evaluate getColumn has no result to read.
		procedureResult = pProcedureResult;

		long timeStamp = procedureResult.getFinishTime();
		// Only a positive override replaces the procedure finish time. Zero or a negative value
		// keeps the finish time.
		if (overrideTimestamp > 0) {
			timeStamp = overrideTimestamp;
		}

		// A new list on every call. A disabled rule returns it empty and raises or clears no
		// alarms here.
		resultList = new ArrayList<RuleEvaluationResult>();
		List<Alarm> alarmList = new ArrayList<Alarm>();
		evaluationFailed = false;
		if (isEnabled()) {
			try {
				// Boolean rules skip the guard expression completely.
				if (isBooleanRule()) {
					lastTimeEvaluated = System.currentTimeMillis();
					evaluateBooleanRule(timeStamp);
					if (executeActions) {
						executeProcedureCallActions();
					}
				} else if (isGuardExpressionAbsentOrEvaluatesOK()) {
					lastTimeEvaluated = System.currentTimeMillis();
					evaluateThreshold(timeStamp);
					if (executeActions) {
						executeProcedureCallActions();
					}
				}
				if (!evaluationFailed) {
					ruleOwner.clearOperationalAlarm(
							OperationalRuleType.RULE_EVALUATION_FAILURE,
							new KeyPair(getName(),getDisplayName()));
				}
				
				/*
				 * once we've got the result list we create alarms. We clear
				 * the data down after each evaluation so that stale data can
				 * be garbage collected.
				 */
				alarmList = createAlarms();
				guardColumn = null;
				prettyKeyColumn = null;
				keyColumn = null;
				procedureResult = null;

				/* now we call into the RuleOwner */
				ruleOwner.executeAlarmActions(this, 
						alarmList, true, snoozeActivated, timeStamp);
			} catch (ExpressionException expressionException) {
				logRuleFailure(expressionException.getErrorSummary());
				fail("Invalid expression : "
						+ expressionException.getErrorSummary());
				
				/*
				 * results gathered before the failure still become alarms
				 */

				alarmList = createAlarms();
				guardColumn = null;
				prettyKeyColumn = null;
				keyColumn = null;
				procedureResult = null;
				ruleOwner.raiseAlarms(this, alarmList, snoozeActivated, timeStamp);
			} catch (Exception exception) {
				String message = ADKException.getUserFriendlyMessage(exception);
				logRuleFailure(message);
				fail("Internal error : " + message);
				log.error(this + " failed to evaluate; error : " + message,
						exception);
				alarmList = createAlarms();
				guardColumn = null;
				prettyKeyColumn = null;
				keyColumn = null;
				procedureResult = null;
				ruleOwner.raiseAlarms(this, alarmList, snoozeActivated, timeStamp);
			}
		}
		return resultList;
	}

	/**
	 * logs a failure to the collection log
	 * 
	 * @param message
	 *            an indication of what the failure problem is.
	 */
	private void logRuleFailure(String message) {
		if (AgentLogManager.getCollectionLog() != null) {
			AgentLogManager.getCollectionLog().warn(
					"Rule "+ ruleOwner.getMonitoredEntityName()
							+ "." + getName() + " failed to evaluate : "
							+ message);
		}
	}

	/**
	 * returns true if the rule is expressed with boolean rule content	
	 * @return true if the rule is expressed with boolean rule content	
	 */	
	private boolean isBooleanRule() {
		return ruleContentComponent.isBooleanRule();
	}

	/**
	 * returns true if the rule is an internally enforced rule. 
	 *
	 * @return true if the rule is an internally enforced rule. 
	 */
	public boolean isInternal() {
		return ruleContentComponent.isInternal();
	}	
	
	/**
	 * evaluate a boolean rule 
	 * 
	 * @param timestamp the time to use for alarming
	 *
	 * @throws ExpressionException if there was any error in expression 
	 * evaluation that made the result unreliable
	 */
	private void evaluateBooleanRule(long timestamp) 
			throws ExpressionException {
		Column booleanRuleColumn;
		if (booleanRuleExpression != null) {
			booleanRuleColumn = 
					booleanRuleExpression.evaluate(this);
			if (log.isDebug()) 
			{
				log.debug(this + ".evaluateBooleanRule() data "
						+ booleanRuleColumn);
			}
			
			// An unkeyed boolean rule reads only row 0.
			if (keyColumnIdentifier == null) {
				createEvaluationResultFromBoolean(booleanRuleColumn.getBooleanValue(0), 
						KeyPair.EMPTY_KEY_PAIR, 
						timestamp);
			} else {
				if (!foundKeyColumns(booleanRuleColumn)) {	
					return;
				}
				// This size check runs only after the key columns were found, because keyColumn is
				// null before that.
				if (booleanRuleColumn.size() != keyColumn.size()) {
					fail("Key column size ("+ keyColumn.size() + ") "
							+ "differs from booleanRule expression size (" 
							+ booleanRuleColumn.size() + ")");
					return;
				}

				for (int ci = 0; ci < booleanRuleColumn.size(); ci++) {
					Object key = keyColumn.getValue(ci);
					Object prettyKey = prettyKeyColumn.getValue(ci);
					KeyPair keyPair = new KeyPair(key, prettyKey);
					// Null keys bypass the exclusion check and are always evaluated.
					if (key != null && isKeyIgnored(keyPair)) {
						continue;
					}
					createEvaluationResultFromBoolean(booleanRuleColumn.getBooleanValue(ci), 
							keyPair, 
							timestamp);
				}
			}
		}
	}
	
	private void createEvaluationResultFromBoolean(boolean abnormal, 
			KeyPair keyPair, 
			long timestamp) {
		// An abnormal result with no matching boolean threshold gets DISABLED severity and an
		// empty message. The recorded value is 1.0 for abnormal and 0.0 for normal.
		if (abnormal) {
			// have a boolean alarm, so find a severity and message to display
			Severity severity = Severity.DISABLED;
			String message = "";
			Threshold booleanThreshold = ruleThresholdsComponent
					.findMatchingBooleanThreshold(keyPair.getPrettyKey());
			if (booleanThreshold != null) {
				severity = booleanThreshold.getSeverity();
				if (!Strings.isNullOrEmpty(booleanThreshold.getMessage())) {
					message = booleanThreshold.getMessage();
				}
			}
			resultList.add(new RuleEvaluationResult(this, 
					severity, 
					keyPair, 
					null /*guard*/, 
					message, 
					1.0 /*threshold*/, 
					DataType.LONG, 
					timestamp, 
					0 /*min*/, 
					0 /*max*/));
		} else {
			// Normal result
			resultList.add(new RuleEvaluationResult(this, 
					Severity.NORMAL, 
					keyPair, 
					null /*guard*/, 
					null /*message*/, 
					0.0 /*threshold*/, 
					DataType.LONG, 
					timestamp, 
					0 /*min*/, 
					0 /*max*/));
		}
	}

	/**
	 * Evaluates the guard expression if present and records the results in
	 * guardResults.
	 * @return false if the key columns can't be matched to the guard data,
	 *         otherwise true
	 * @throws ExpressionException
	 *             if there was any error in expression evaluation that made the
	 *             result unreliable
	 */
	private boolean isGuardExpressionAbsentOrEvaluatesOK() 
			throws ExpressionException {
		// check guard and proceed according to the result
		guardResults = null;
		if (guardExpression != null) {
			guardColumn = guardExpression.evaluate(this);
			if (log.isDebug()) {
				log.debug(this + ".isGuardExpressionAbsentOrTrue() guard data "
						+ guardColumn);
			}

			if (keyColumnIdentifier == null) {
				guardResults = new boolean[1];
				// An unkeyed rule uses only row 0 of the guard column and ignores any further
				// rows.
				guardResults[0] = guardColumn.getBooleanValue(0);
			} else {
				/*
				 * keyed rules may have their guard expression evaluate to a
				 * single value, and that value acts on all keyed values.
				 */
				if (guardColumn.size() > 1) {
					if (!foundKeyColumns(guardColumn)) { 
						return false;
					}
					if (guardColumn.size() != keyColumn.size()) {
						fail("Key column size ("+ keyColumn.size() + ") differs "
								+ "from guard expression size ("
								+ guardColumn.size() + ")");
						return false;
					}
				}
				guardResults = new boolean[guardColumn.size()];
				for (int i = 0; i < guardColumn.size(); i++) {
					guardResults[i] = guardColumn.getBooleanValue(i);
				}
			}
		}
		return true;
	}

	/**
	 * find the Columns containing the key and pretty key values nearest to
	 * the timestamp of the supplied column.
	 * <p>
	 * if the key columns can't be found via the table provided by ruleOwner
	 * then this function raises a failure.
	 * <p>
	 * @param columnToCompareTo
	 *            the column providing the timestamp to match against.
	 * @return true if the key and pretty key columns were found
	 */
	private boolean foundKeyColumns(Column columnToCompareTo) {
		// Any exception during the key lookup becomes a rule evaluation failure alarm and a false
		// return, so callers just stop.
		try {
			ColumnHistory keyColumnHistory = ruleOwner.getColumnHistory(
					keyColumnIdentifier, Arguments.EMPTY_ARGUMENTS);
			if (keyColumnHistory == null) {
				fail("No data for table "
						+ keyColumnIdentifier.getTableName());
				return false;
			}
			keyColumn = keyColumnHistory.findNearestColumn(columnToCompareTo
					.getTimeStamp());
			if (keyAndPrettyKeySame) {
				prettyKeyColumn = keyColumn;
			} else {
				ColumnHistory prettyKeyColumnHistory = ruleOwner
						.getColumnHistory(prettyKeyColumnIdentifier,
								Arguments.EMPTY_ARGUMENTS);
				if (prettyKeyColumnHistory == null) {
					fail("No data for table "
							+ prettyKeyColumnIdentifier.getTableName());
					return false;
				}
				prettyKeyColumn = prettyKeyColumnHistory
						.findNearestColumn(columnToCompareTo.getTimeStamp());
			}
		} catch (Exception exception) {
			fail("Unable to lookup key column "
					+ ADKException.getUserFriendlyMessage(exception));
			return false;
		}
		if (keyColumn == null) {
			fail("No internal key data for " +
					keyColumnIdentifier.getColumnName());
			return false;
		}
		if (prettyKeyColumn == null) {
			fail("No display key data for "
					+ prettyKeyColumnIdentifier.getColumnName());
			return false;
		}
		// Key and pretty key rows pair by index, so the two columns must have equal sizes.
		if (keyColumn.size() != prettyKeyColumn.size()) {
			fail("Internal key and display key columns have differing sizes "
					+ prettyKeyColumnIdentifier.getColumnName());
			return false;
		}
		return true;
	}

	/**
	 * if the rule guard expression is fine and the rule is evaluated, then
	 * this processes each column value in the thresholdExpression looking for a
	 * matching threshold range. If every guard result failed then a guard
	 * failure result is recorded instead.
	 * @param timestamp   the time to use for alarming
	 *
	 * @throws ExpressionException if there was any error in expression 
	 * evaluation that made the result unreliable
	 */
	private void evaluateThreshold(long timestamp) 
			throws ExpressionException {
		if (log.isDebug()) {
			log.debug(this + ".evaluateThreshold()");
		}

		assert ruleThresholdContentComponent != null : "ruleThresholdContentComponent must be non null";
		
		// With no guard every value passes. Otherwise the loop stops at the first true guard
		// result. The rule as a whole counts as guarded out only when every guard result is false.
		// For example, {false, false, true} passes here, and the two false entries are handled one
		// by one in processThresholdValue.
		boolean passedGuard = (guardResults == null);
		
		if (guardResults != null) {
			for (int gi = 0; !passedGuard && gi < guardResults.length; gi++) {
				passedGuard = passedGuard || guardResults[gi];
			}
		}
		
		// guardResults cannot be null here, because a null guard sets passedGuard to true. A
		// zero-length guard array skips this block and goes on to threshold evaluation.
		if (!passedGuard && (guardResults.length > 0)) {
			/* match guard failure for the first key column in the list */
			Object key = getSingleRowKeyValue(keyColumnIdentifier);
			Object prettyKey = getSingleRowKeyValue(prettyKeyColumnIdentifier);
			
			KeyPair keyPair = new KeyPair(key, prettyKey);
			
			// A null pretty key bypasses the exclusion check, so the guard failure is still
			// reported.
			if (keyPair.getPrettyKey() == null || !isKeyIgnored(keyPair)) {
				resultList.add(new RuleEvaluationResult(this,
						ruleThresholdContentComponent.getGuardFailureSeverity(),
						keyPair, ruleThresholdContentComponent
								.getGuardFailureMessage(), timestamp, 0, 0));
			}
			return;
		}

		Column data = thresholdExpression.evaluate(this);
		if (data == null || data.size() == 0) {
			/*
			 * if a threshold expression evaluates to data then we process it,
			 * otherwise there isn't any data to process.
			 */
			return;
		}
		// A one-element guardResults can only reach this point when its single value was true,
		// because a single false ends the method above. So broadcasting true to every data value
		// keeps that guard's meaning. For example, guard {true} with 4 data values gives {true,
		// true, true, true}.
		if (guardResults == null || guardResults.length == 1) {
			boolean[] guardPassed = new boolean[data.size()];
			Arrays.fill(guardPassed, true);
			processThresholdColumn(data, guardPassed, timestamp);
		} else {
			// Here the guard array has one result per key row. An empty guard array also ends up
			// here, and processThresholdColumn then fails its size check for any non-empty keyed
			// data.
			processThresholdColumn(data, guardResults, timestamp);
		}
	}

	/**
	 * checks whether the supplied key is ignored by the rule's exclusions.
	 * Evaluation uses this to decide whether it should process the key or
	 * whether it is ignored.
	 * <p>
	 * @param keyPair the internal and display key information
	 * @return true if the key supplied is ignored
	 */
	protected boolean isKeyIgnored(KeyPair keyPair) {
		if (ruleExclusionsComponent == null) {
			return false;
		}
		return ruleExclusionsComponent.isKeyIgnored(keyPair);
	}

	/**
	 * gets the first row of data for a single value column specified by
	 * identifier
	 * <p>
	 * @param identifier
	 *            identifies the column
	 * @return the value of the first row of data OR null if the column can't be
	 *         found
	 */
	private Object getSingleRowKeyValue(Identifier identifier) {
		// A null identifier, a missing history or a missing last column all give a null key.
		Object key = null;
		if (identifier != null) {
			final ColumnHistory keyColumnHistory = ruleOwner
					.getColumnHistory(identifier,
							Arguments.EMPTY_ARGUMENTS);
			if (keyColumnHistory != null) {
				Column lastColumn = keyColumnHistory.getLastColumn();
				if (lastColumn != null) {
					key = lastColumn.getValue(0);
				}
			}
		}
		return key;
	}

	/**
	 * deal with the threshold expression looking for values that are off normal.
	 * this method checks the guard results along side the data and where there
	 * is a threshold value then creates a result as required, generating
	 * operational alarms for problems
	 * 
	 * @param thresholdColumn
	 *            the data from the threshold expression, potentially multiple
	 *            values which need their alarms checking
	 * @param guardResults
	 *            the results for the guard calculations, matched to the data
	 *            by index. For keyed rules a size differing from the data
	 *            is a failure.
	 * @param timestamp
	 *            the alarm timestamp time information
	 */
	private void processThresholdColumn(Column thresholdColumn,
			boolean[] guardResults, long timestamp) {
		if (keyColumnIdentifier == null) {
			/*
			 * the threshold expression is unkeyed so the column contains one
			 * value if anything
			 */
			if (!thresholdColumn.isNull(0)) {
				processThresholdValue(thresholdColumn.getDoubleValue(0),
						thresholdColumn.getDataType(),
						KeyPair.EMPTY_KEY_PAIR, guardResults[0], timestamp);
			}
			if (log.isDebug()) {
				log.debug(this + " threshold resultList is " + resultList);
			}
		} else {
			// The guard array must match the data row for row. When the guard was broadcast in
			// evaluateThreshold, its length already equals the data size.
			if (thresholdColumn.size() != guardResults.length) {
				fail("Guard result size (" + guardResults.length
						+ ") differs from data size (" + thresholdColumn.size()
						+ ")");
				return;
			}

			if (!foundKeyColumns(thresholdColumn)) {
				return;
			}
			// A keyed rule with a single data value is allowed even when there are several key
			// rows. The loop then runs once and pairs that value with key row 0.
			if (thresholdColumn.size() > 1
					&& (thresholdColumn.size() != keyColumn.size())) {
				fail("Key column size (" + keyColumn.size()
						+ ") differs from data size (" + thresholdColumn.size()
						+ ")");
				return;
			}
			for (int ci = 0; ci < thresholdColumn.size(); ci++) {
				Object key = keyColumn.getValue(ci);
				Object prettyKey = prettyKeyColumn.getValue(ci);
				KeyPair keyPair = new KeyPair(key, prettyKey);
				// Exclusions are only checked when the pretty key is non-null. Rows with a null
				// pretty key are always evaluated.
				if (prettyKey != null && isKeyIgnored(keyPair)) {
					continue;
				}
				// Null data values produce no result at all, not even NORMAL.
				if (!thresholdColumn.isNull(ci)) {
					processThresholdValue(thresholdColumn.getDoubleValue(ci),
							thresholdColumn.getDataType(), 
							keyPair,
							guardResults[ci], 
							timestamp);
					if (log.isDebug()) {
						log.debug(this + " col " + ci + " threshold "
								+ "resultList is " + resultList);
					}
				} else {
					if (log.isDebug()) {
						log.debug(this
								+ " col "
								+ ci
								+ " skipped evaluation "
								+ "for null value: "
								+ thresholdColumn);
					}
				}
			}
		}
	}

	/**
	 * determines whether the threshold value is okay or off normal and then
	 * records the result
	 * 
	 * @param pThresholdValue
	 *            the value being checked
	 * @param pDataType
	 *            the type of the value being checked
	 * @param keyPair
	 *            the key as represented internally and for display to the user
	 * @param guardResult
	 *            the guard result used to check whether the threshold value has
	 *            to be ignored
	 * @param timestamp
	 *            the time alarm is raised
	 */
	private void processThresholdValue(double pThresholdValue,
			DataType pDataType, 
			KeyPair keyPair,
			boolean guardResult, 
			long timestamp) {
		assert ruleThresholdContentComponent != null : "ruleThresholdContentComponent must be non null";
		
		DataType dataType = pDataType;
		double thresholdValue = pThresholdValue;
		// DOUBLE values are rounded to the configured decimal places before threshold matching, so
		// matching and the reported value agree. For example, 3.14159 at 2 places becomes 3.14.
		if (dataType == DataType.DOUBLE) {
			thresholdValue = NumberUtils.round(
					thresholdValue, 
					ruleThresholdContentComponent.getThresholdExpressionDecimalPlaces());
			
			// With zero decimal places the rounded value is whole, so it is reported as LONG
			// rather than DOUBLE.
			if (ruleThresholdContentComponent.getThresholdExpressionDecimalPlaces() == 0) {
				/*
				 * rounded to zero decimal places, so treat as a whole number
				 */
				dataType = DataType.LONG;
			}
		}
		// A failed guard still produces one result per value, carrying the guard failure severity,
		// the guard failure message and the rounded value. Threshold matching is skipped for that
		// value.
		if (!guardResult) {
			/*
			 * we add to the resultList so alarms are created for every guarded
			 * out value
			 */
			resultList
					.add(new RuleEvaluationResult(this, ruleThresholdContentComponent
							.getGuardFailureSeverity(), keyPair, null, 
							ruleThresholdContentComponent
									.getGuardFailureMessage(),
							new Double(thresholdValue), dataType, timestamp, 0, 0));
			return;
		}
		
		Threshold threshold = 
				ruleThresholdsComponent.findMatchingThreshold(this, 
						keyPair.getPrettyKey(), thresholdValue);
		// A value that matches no threshold is recorded as NORMAL. A value outside the configured
		// expression minimum and maximum only logs a warning and still stays NORMAL.
		if (threshold == null) {
			/*
			 * no matching threshold, so the value is treated as normal
			 */
			resultList.add(new RuleEvaluationResult(this,
					Severity.NORMAL,
					keyPair, null, "",
					thresholdValue, 
					dataType, 
					timestamp, 0, 0));
			if (!ruleThresholdContentComponent.isValueInThresholdRange(thresholdValue)) {
				log.warn(this + " value (" + thresholdValue + ")"
						+ " outside of expected range " 
						+ ruleThresholdContentComponent.getThresholdExpressionMinimum()
						+ " to " 
						+ ruleThresholdContentComponent.getThresholdExpressionMaximum());
			}
			return;
		}
		
		resultList.add(new RuleEvaluationResult(this, 
				threshold.getSeverity(),
				keyPair,
				null,
				threshold.getMessage(), 
				thresholdValue,
				dataType, 
				timestamp, threshold.getMinimum(), 
				threshold.getMaximum()));
	}

	/**
	 * allows the rule to fail in a controlled manner, it raises an operational
	 * alarm with the description being the supplied parameter.
	 * <p>
	 * @param message
	 *            a String describing the failure
	 */
	private void fail(String message) {
		evaluationFailed = true;
		ruleOwner.raiseOperationalAlarm(
				OperationalRuleType.RULE_EVALUATION_FAILURE,
				new KeyPair(getName(),getDisplayName()), null, message, this, true);
	}

	/**
	 * responds with the name of the entity being monitored by the rule
	 * <p>
	 * @return the name of the entity being monitored by the rule
	 */
	public String getMonitoredEntityName() {
		return ruleOwner.getMonitoredEntityName();
	}
	
	/**
	 * responds with the display name of the entity being monitored by the rule
	 * <p>
	 * @return the display name of the entity being monitored by the rule
	 */
	public String getMonitoredEntityDisplayName() {
		return ruleOwner.getMonitoredEntityDisplayName();
	}

	/**
	 * @return the name of this Rule
	 */
	public String getName() {
		return getRuntimeDefinition().getName();
	}

	/**
	 * @return the display name of this Rule
	 */
	public String getDisplayName() {
		return getRuntimeDefinition().getDisplayName();
	}

	/**
	 * responds with the name of the package for this rules definition
	 * 
	 * @return the name of the package for this rules definition
	 */
	public String getPackageName() {
		return getDefinitionPath().getDefinitionNameForType(DefinitionType.PACKAGE);
	}

	/**
	 * the snmp oid for a configuration used in the alarm trap. This simply
	 * joins together the package and rule oids and in certain situations may
	 * provide an invalid result so it needs to be used with care. If either or
	 * both of the oids is missing then this can respond with null.
	 * 
	 * @return the oid with this rules package and component
	 */
	public String getSnmpOid() {
		// For example, package OID 1.2 and rule OID 5 give 1.2.5. A null or empty part on either
		// side gives null.
		String packageOID = ruleOwner.getProperty("snmpOID");
		RuleContentComponent component = (RuleContentComponent) getRuntimeDefinition()
				.getComponent(ComponentType.RULE_CONTENT);
		if (component != null) {
			String ruleOID = component.getSnmpOID();
			if (!Strings.isNullOrEmpty(packageOID)
					&& !Strings.isNullOrEmpty(ruleOID)) {
				return packageOID + "." + ruleOID;
			}
		}
		return null;
	}

	/**
	 * create the alarms from the resultList.
	 * 
	 * @return the alarms to be used
	 */
	private List<Alarm> createAlarms() {
		List<Alarm> alarmList = new ArrayList<Alarm>(resultList.size());
		for (RuleEvaluationResult ruleEvaluationResult : resultList) {
			Alarm alarm = ruleEvaluationResult.createAlarm();
			// Each new alarm is merged with the owner's latest matching alarm before being raised.
			alarm.updateFromExisting(ruleOwner.findLatestAlarm(alarm));
			alarmList.add(alarm);
		}
		return alarmList;
	}

	/**
	 * @return the time that the rule was last evaluated
	 */
	public long getLastTimeEvaluated() {
		return lastTimeEvaluated;
	}

	/**
	 * allows subclasses to change the time that the rule was last evaluated
	 * <p>
	 * @param lastTimeEvaluated
	 *            the time that the rule was last evaluated
	 */
	protected void setLastTimeEvaluated(long lastTimeEvaluated) {
		this.lastTimeEvaluated = lastTimeEvaluated;
	}

	/**
	 * returns the identifier for the key column or null if the rule doesn't
	 * have a key column
	 * <p>
	 * @return the identifier for the key column or null if the rule doesn't
	 *         have a key column
	 */
	public Identifier getKeyColumn() {
		return keyColumnIdentifier;
	}

	/**
	 * processes all the eligible procedure call actions according to
	 * whether they are 1) OnMatch or 2) OnSeverityChange. OnMatch actions are
	 * executed when the alarm conditions exist. OnSeverityChange actions are
	 * executed when the alarm conditions exist and the current severity isn't
	 * the same as the previous severity (remembered in
	 * previousSeveritiesMap). Persistent procedures from earlier executions
	 * that are no longer active are stopped.
	 */
	private void executeProcedureCallActions() {
		if (log.isDebug()) {
			log.debug(this + ".executeActions()");
		}
		RuleProcedureCallOverrideComponent overrideComponent = (RuleProcedureCallOverrideComponent) getRuntimeDefinition()
				.getComponent(ComponentType.RULE_PROCEDURE_CALL_OVERRIDE);
		// Actions run unless an override component is present and disabled.
		boolean enabled = (overrideComponent == null || !overrideComponent
				.isDisabled());

		ProcedureCallActionsComponent pcac = (ProcedureCallActionsComponent) getRuntimeDefinition()
				.getComponent(ComponentType.RULE_PROCEDURE_CALL_ACTIONS);

		List<RuleActionConfiguration> actions = 
				new ArrayList<RuleActionConfiguration>();
		
		if (enabled && pcac != null) {
			/*
			 * clear action failure alarms whose action is no longer
			 * configured for this rule
			 */
			clearAllActionAlarmsWithNoAction(pcac.getActions());

			boolean hasSeverityChangeActions = false;
			boolean hasProcedureCallActions = false;
			/*
			 * track the highest severity status for whether to execute
			 * OnSeverityChange actions for keyed rules
			 */
			Severity highestSeverity = null;

			// With an empty result list no action runs. The persistent-action bookkeeping below
			// then stops every action that was remembered from the previous run.
			if (resultList.size() > 0) {
				List<RuleEvaluationResult> overallResultList = null;
				// For a keyed rule, actions that are not per-key see one overall result. It
				// carries the highest severity by Severity.compareTo and the timestamp of the last
				// result in the list. The current time is only the start value and is always
				// replaced, because the list is non-empty.
				if (ruleContentComponent.isKeyed()) {
					long timestamp = System.currentTimeMillis();
					for (RuleEvaluationResult result : resultList) {
						timestamp = result.getTimestamp();
						if (highestSeverity == null
								|| result.getSeverity().compareTo(
										highestSeverity) > 0) {
							highestSeverity = result.getSeverity();
						}
					}

					overallResultList = CollectionUtils
							.createList(new RuleEvaluationResult(this,
									highestSeverity, timestamp));
				} else {
					overallResultList = resultList;
				}
				/*
				 * now for every action find out what the eligible severities
				 * are and then if we match or change then execute the action
				 */
				for (RuleActionConfiguration ruleActionConfiguration : pcac
						.getActions()) {
					// Every configured action must be a ProcedureCallActionConfiguration,
					// otherwise this cast throws.
					ProcedureCallActionConfiguration actionConf = 
							(ProcedureCallActionConfiguration) ruleActionConfiguration;
					// Actions not executed for the licensed product are skipped entirely. They do
					// not count towards hasSeverityChangeActions and are never remembered as
					// persistent.
					if (ruleActionConfiguration.isExecutedForProduct(ruleOwner
							.getLicenseService())) {
						if (ruleActionConfiguration.getExecuteMode().equals(
								ExecuteMode.ON_SEVERITY_MATCH)) {
							// Per-key actions are checked against every key's result. The others
							// are checked only against the overall result.
							if (actionConf.isCallPerKey()) {
								if (executeOnSeverityMatchAction(
										ruleActionConfiguration, 
										overrideComponent,
										resultList)) {
									rememberPersistentProcedureAction(
											ruleActionConfiguration, actions);
								}								
								
							} else {
								if (executeOnSeverityMatchAction(
										ruleActionConfiguration, 
										overrideComponent, 
										overallResultList)) {
									rememberPersistentProcedureAction(
											ruleActionConfiguration, actions);
								}								
							}
						} else {
							hasSeverityChangeActions = true;
							if (actionConf.isCallPerKey()) {
								if (possiblyExecuteOnSeverityChangeAction(
										ruleActionConfiguration, 
										overrideComponent,
										resultList)) {
									rememberPersistentProcedureAction(
											ruleActionConfiguration, actions);
								}
							} else {
								if (possiblyExecuteOnSeverityChangeAction(
										ruleActionConfiguration, 
										overrideComponent, 
										overallResultList)) {
									rememberPersistentProcedureAction(
											ruleActionConfiguration, actions);
								}
							}
						}
					}
				}
			}
			// The previous severities are rebuilt from the full result list after the actions have
			// run, so the comparison above always sees the severities from the prior evaluation.
			// The capacity of twice the result count avoids rehashing under the default load
			// factor.
			if (hasSeverityChangeActions) {
				previousSeveritiesMap = new HashMap<String, Severity>(
						resultList.size() * 2);
				for (RuleEvaluationResult result : resultList) {
					previousSeveritiesMap
							.put(result.getKey(), result.getSeverity());
				}
				// The keyed rule's highest severity is stored under the empty key, next to the
				// per-key entries.
				if ((highestSeverity != null) 
						&& ruleContentComponent.isKeyed()) {
					/*
					 * the overall severity of a keyed rule is tracked
					 * under the empty key for OnSeverityChangeActions.
					 */
					previousSeveritiesMap.put(KeyPair.EMPTY_KEY_PAIR.getKey(),
							highestSeverity);
				}
			}
		}
		
		/* 
		 * stop persistent procedures that were submitted previously but
		 * whose action is no longer executed
		 */
		if (lastExecutedPersistentProcedureActions != null
				&& !lastExecutedPersistentProcedureActions.isEmpty()) {
			for (RuleActionConfiguration action : lastExecutedPersistentProcedureActions) {
				// The comparison uses content equality, so an unchanged action reloaded as a new
				// configuration object still counts as the same action and is not stopped.
				if (!contains(actions, action)) {
					ProcedureCallActionConfiguration procedureCall = 
							(ProcedureCallActionConfiguration) action;
					Arguments arguments = procedureCall.getArguments();
					if (arguments == null) {
						arguments = Arguments.EMPTY_ARGUMENTS;
					}
					
					// This reads procedureResult, so it must run before evaluate clears that
					// field. A test that calls executeActions must set a procedure result first.
					ruleOwner.procedureStopped(
							procedureCall.getProcedureDefinitionPath(), 
							arguments, 
							procedureResult.getFinishTime(), 
							"stopped by rule");
				}
			}
		}
		
		// The remembered set is replaced on every call, never merged, so only the latest run's
		// persistent actions are tracked.
		lastExecutedPersistentProcedureActions = actions;
	}

	/**
	 * check whether one of the supplied actions is content equal to the action
	 * 
	 * @param actions the actions to check
	 * @param action the action to check for a content match
	 * @return true iff action is content equal to one of the supplied actions
	 */
	private static boolean contains(
			Collection<RuleActionConfiguration> actions, 
			RuleActionConfiguration action) {
		for (RuleActionConfiguration procedureCallActionConfiguration : actions) {
			if (procedureCallActionConfiguration.isContentSameImpl(action)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * confine this logic to its own method to keep procedureCallActions
	 * management more readably handled.
	 * 
	 * @param action
	 *            the action to check
	 * @param actions Collection in which to store this action if needed
	 *            
	 */
	private void rememberPersistentProcedureAction(
			RuleActionConfiguration action, 
			Collection<RuleActionConfiguration> actions) {
		// Only persistent actions are remembered for later stopping. One-shot actions are not
		// tracked.
		if (action.isPersistent()) {
			actions.add((ProcedureCallActionConfiguration) action);
		}
	}

	/**
	 * executes an action if one or more of the supplied result
	 * objects matches the associated severities in ruleActionConfiguration
	 * <p>
	 * @param ruleActionConfiguration
	 *            the action to be executed
	 * @param overrideComponent
	 *            over-rides any action execution in case an over-ride is being
	 *            used where configuration changes shouldn't cause actions to
	 *            execute
	 * @param pResultList
	 *            the results that this method checks over in its search for
	 *            actions to execute. this is a list to allow the calling code
	 *            to choose whether to send in list of overall results from a
	 *            keyed rule or to go for the key by key approach of a complete
	 *            resultList.
	 * @return true if a result matched the action's severities, else false.
	 *         A return value of false might mean that the
	 *         RuleProcedureCallOverrideComponent prohibits execution of
	 *         actions or that no result matches the severities for the action.
	 */
	private boolean executeOnSeverityMatchAction(
			RuleActionConfiguration ruleActionConfiguration,
			RuleProcedureCallOverrideComponent overrideComponent, 
			List<RuleEvaluationResult> pResultList) {
		if (log.isDebug()) {
			log.debug(this + ".executeOnSeverityMatchAction("
					+ ruleActionConfiguration + ")");
		}
		if (overrideComponent != null && overrideComponent.isDisabled()) {
			return false;
		}
		boolean executed = false;
		Collection<Severity> ruleActionSeverities = ruleActionConfiguration
				.getSeverities();
		for (RuleEvaluationResult result : pResultList) {
			boolean clearActionAlarms = false;
			Severity resultSeverity = result.getSeverity();
			// The action runs once for each matching severity entry. A severity listed twice
			// therefore executes the action twice for the same result.
			for (Severity actionSeverity : ruleActionSeverities) {
				if (actionSeverity.equals(resultSeverity)) {
					executed = true;
					if (executeAnAction(ruleActionConfiguration, result)) {
						clearActionAlarms = true;
					}
				}
			}
			// Failure alarms for this action and key are cleared only after at least one execution
			// for that result succeeded.
			if (clearActionAlarms) {
				clearActionAlarms(ruleActionConfiguration, 
						result.getKeyPair());
			}
		}
		return executed;
	}

	/**
	 * executes an action if one or more of the supplied result
	 * objects matches the associated severities in ruleActionConfiguration AND
	 * the previous alarm state severity was different to the current severity.
	 * <p>
	 * @param ruleActionConfiguration
	 *            the action to be executed
	 * @param overrideComponent
	 *            over-rides any action execution in case an over-ride is being
	 *            used where configuration changes shouldn't cause actions to
	 *            execute
	 * @param pResultList
	 *            the results that this method checks over in its search for
	 *            actions to execute. this is a list to allow the calling code
	 *            to choose whether to send in list of overall results from a
	 *            keyed rule or to go for the key by key approach of a complete
	 *            resultList.
	 * @return true if a result matched the action's severities, else false.
	 *         A return value of false might mean that the
	 *         RuleProcedureCallOverrideComponent prohibits execution of
	 *         actions or that no result matches the severities for the action.
	 */
	private boolean possiblyExecuteOnSeverityChangeAction(
			RuleActionConfiguration ruleActionConfiguration,
			RuleProcedureCallOverrideComponent overrideComponent,
			List<RuleEvaluationResult> pResultList) {
		if (log.isDebug()) {
			log.debug(this + ".possiblyExecuteOnSeverityChangeAction("
					+ ruleActionConfiguration + ")");
		}
		if (overrideComponent != null && overrideComponent.isDisabled()) {
			return false;
		}
		boolean stillActive = false;
		Collection<Severity> ruleActionSeverities = ruleActionConfiguration
				.getSeverities();
		for (RuleEvaluationResult result : pResultList) {
			boolean clearActionAlarms = false;
			Severity resultSeverity = result.getSeverity();
			for (Severity actionSeverity : ruleActionSeverities) {
				if (actionSeverity.equals(resultSeverity)) {
					stillActive = true;
					Map<String, Severity> previousSeveritiesMapNow = 
							previousSeveritiesMap;
					// A missing map means the first evaluation, or a cleared history after an
					// actions change. A missing entry means a new key. Both count as a change and
					// execute the action.
					if (previousSeveritiesMapNow == null) {
						previousSeveritiesMapNow = Collections.emptyMap();
					}
					Severity previousSeverity = previousSeveritiesMapNow
							.get(result.getKey());
					// The action is still reported as active when the severity is unchanged, even
					// though it does not run again. That return value keeps a persistent action
					// from being stopped.
					if (previousSeverity == null
							|| !previousSeverity.equals(resultSeverity)) {
						if (executeAnAction(ruleActionConfiguration, result)) {
							clearActionAlarms = true;
						}
					}
				}
			}
			if (clearActionAlarms) {
				clearActionAlarms(ruleActionConfiguration, 
						result.getKeyPair());
			}
		}
		return stillActive;
	}

	/**
	 * checks whether the supplied key is snoozed on the rule's snooze settings.
	 * <p>
	 * @param key the internal key identifier
	 * @return true iff the key supplied is snoozed by the rule
	 */
	protected boolean isSnoozed(String key) {
		return ruleSnoozeComponent != null && ruleSnoozeComponent.isSnoozed(key);
	}

	/**
	 * executes the action for the supplied result, raising a rule action
	 * failure alarm if it fails
	 * <p>
	 * @param ruleActionConfiguration
	 *            the action to be executed
	 * @param result
	 *            the alarm result that is to be acted upon
	 * @return true iff the action was executed without throwing an exception
	 */
	protected boolean executeAnAction(
			RuleActionConfiguration ruleActionConfiguration,
			RuleEvaluationResult result) {
		if (log.isDebug()) {
			log.debug(this + ".executeAnAction(" + ruleActionConfiguration
					+ ", " + result + ")");
		}
		boolean succeeded = false;
		try {
			ruleActionConfiguration.execute(
					result, 
					ruleOwner.getEmailService(),
					ruleOwner.getCommunicationsService(),
					ruleOwner.getThreadService(),
					ruleOwner.getConfigurationStore());
			// Only synchronous executions clear a previous failure alarm here.
			if (ruleActionConfiguration.isExecutedSynchronously()) {
				/*
				 * reset any previous rule action failure
				 */
				ruleOwner.clearOperationalAlarm(
						OperationalRuleType.RULE_ACTION_FAILURE,
						ruleActionConfiguration.makeOperationRuleKey(this,
								result.getKey()));
			}
			succeeded = true;
		} catch (EnvironmentalException environmentalException) {
			logActionFailure(
					ADKException
							.getUserFriendlyMessage(environmentalException),
					this, ruleActionConfiguration.getRuleActionType());

			raiseRuleActionFailureAlarm(
					this,
					ruleOwner,
					ruleActionConfiguration.makeOperationRuleKey(this, result
							.getKey()), environmentalException);
		} catch (Exception exception) {
			log.error("Error executing action for " + this + ": "
					+ ADKException.getUserFriendlyMessage(exception), exception);

			raiseRuleActionFailureAlarm(
					this,
					ruleOwner,
					ruleActionConfiguration.makeOperationRuleKey(this, result
							.getKey()), exception);
		}
		return succeeded;
	}

	@Override
	public int hashCode() {
		// Hash and equality both use only the definition path, so they stay consistent with each
		// other.
		return getDefinitionPath().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Rule other = (Rule) obj;
		return getDefinitionPath().equals(other.getDefinitionPath());
	}

	/**
	 * executes the procedure with given parameters and timestamp.
	 * <p>
	 * @param procedureDefinitionPath
	 *            the path to the procedure to be executed
	 * @param passedArguments
	 *            the procedure parameters
	 * @param overridingFinishTime
	 *            the time to stamp the execution of the procedure with
	 * @param persistResult
	 *            if the result needs to be persisted to historic storage
	 * @param rateReExecution
	 *            defines the behaviour to be used for re-executing procedures
	 * @param ignoreRecentResults
	 *            whether recent results are ignored
	 * @return the procedure execution result
	 * @throws ProcedureException
	 *             if the procedure fails during execution
	 */
	public ProcedureResult executeProcedure(
			DefinitionPath procedureDefinitionPath, 
			Arguments passedArguments,
			long overridingFinishTime, 
			Boolean persistResult, 
			RateReExecution rateReExecution,
			boolean ignoreRecentResults) throws ProcedureException {
		/*
		 * the procedureCall executes as IS_NOISY so that alarms are sent.
		 */
		return ruleOwner.executeProcedure(procedureDefinitionPath, 
				passedArguments,
				overridingFinishTime, 
				persistResult,
				false,
				Failure.IS_NOISY,
				rateReExecution, ignoreRecentResults);
	}

	/**
	 * provides access to procedures table of data by column name.
	 * <p>
	 * @param name
	 *            the name of the column
	 * @return the column instance containing the named column data
	 * @see ColumnAccessor#getColumn(String)
	 */
	@Override
	public Column getColumn(String name) {
		return procedureResult.getProcedureOutputColumn(name);
	}

	/**
	 * retrieves the qualified name of the key column, if any.
	 * <p>
	 * @return the name of the key column, or an empty string if there is none
	 * @see ColumnAccessor#getKeyColumnName()
	 */
	@Override
	public String getKeyColumnName() {
		// An empty string marks "no key column" and is cached like any other name.
		if (keyColumnName == null) {
			keyColumnName = makeIntoQualifiedName(ruleOwner
					.getKeyColumnName());
		}
		return keyColumnName;
	}

	/**
	 * retrieves the qualified name of the display (pretty) key column, if any.
	 * <p>
	 * @return the pretty name of the key column, or an empty string if there
	 *         is none
	 */
	public String getPrettyKeyColumnName() {
		if (prettyKeyColumnName == null) {
			prettyKeyColumnName = makeIntoQualifiedName(ruleOwner
					.getPrettyKeyColumnName());
		}
		return prettyKeyColumnName;
	}

	/**
	 * make a fully qualified name. We do this by using the identifier from
	 * ruleOwner
	 * <p>
	 * @param columnName
	 *            the column name to be made into a fully qualified column name
	 * @return the fully qualified table and column name
	 */
	private String makeIntoQualifiedName(String columnName) {
		String qualifiedName = "";
		if (columnName != null) {
			/*
			 * the table provided by ruleOwner qualifies unqualified names,
			 * if given.
			 */
			if (ruleOwner.getTableIdentifier() == null) {
				qualifiedName = columnName;
			} else if (columnName.contains(".")) {
				qualifiedName = columnName;
			} else {
				qualifiedName = ruleOwner.getTableIdentifier().getTableName()
						+ "." + columnName;
			}
		}
		return qualifiedName;
	}

	/**
	 * responds with the identifier of the table that contains the data columns,
	 * as provided by ruleOwner.
	 * <p>
	 * @return the identifier of the table that contains the data columns
	 * @see ColumnAccessor#getTableIdentifier()
	 */
	@Override
	public Identifier getTableIdentifier() {
		return ruleOwner.getTableIdentifier();
	}

	/**
	 * gets the maximum value of the threshold expression. If there is no
	 * threshold content then this responds with zero.
	 * <p>
	 * @return the threshold expression maximum, or zero
	 */
	public double getThresholdExpressionMaximum() {
		// A rule without threshold content, such as a boolean rule, reports zero.
		if (ruleThresholdContentComponent == null) {
			return 0;
		}
		return ruleThresholdContentComponent
				.getThresholdExpressionMaximum();
	}

	/**
	 * returns the name of the context specific help page, or null if not
	 * defined.
	 * 
	 * @return the name of the help page or null if no context help associated
	 *         with this rule
	 */
	public String getContextHelpKeyword() {
		return ruleContentComponent.getContextHelpKeyword();
	}

	/**
	 * returns the text expression that calculates additional text to include in
	 * notifications and alarm texts.
	 * 
	 * @return the additional text expression
	 */
	public String getAdditionalTextExpression() {
		return ruleContentComponent.getAdditionalTextExpression();
	}

	/**
	 * return the MIME type for the formatting of the attachment.
	 * 
	 * @return the MIME type for the formatting of the attachment
	 * @see #getEMailAttachmentExpression()
	 */
	public String getEMailAttachmentMIMEType() {
		return ruleContentComponent.getEMailAttachmentMIMEType();
	}

	/**
	 * return the file name to be used for the email attachment
	 * 
	 * @return the file name to be used for the email attachment
	 */
	public String getEMailAttachmentName() {
		return ruleContentComponent.getEMailAttachmentName();
	}

	/**
	 * the expression to calculate the text to be put into the email
	 * attachment file
	 * 
	 * @return the attachment text expression
	 */
	public String getEMailAttachmentExpression() {
		return ruleContentComponent.getEMailAttachmentExpression();
	}

	/**
	 * clears all this rule's alarms
	 * 
	 */
	public void clearAlarms() {
		ruleOwner.clearAllAlarms(getDefinitionPath());
		clearAllActionAlarms();
	}

	/**
	 * returns the entity onto whose runtime state this rule's state is applied.
	 * 
	 * @return the entity onto whose runtime state this rule's state is applied
	 */
	public RuleOwner getRuleOwner() {
		return ruleOwner;
	}

	/**
	 * returns the ruleThresholdsComponent that defines the threshold which this
	 * rule uses
	 * <p>
	 * @return the ruleThresholdsComponent that defines the threshold which this
	 *         rule uses
	 */
	protected RuleThresholdsComponent getRuleThresholdsComponent() {
		return ruleThresholdsComponent;
	}

	/**
	 * Clearing the history makes every matching OnSeverityChange action fire on the next
	 * evaluation.
	 */
	public void clearData() {
		previousSeveritiesMap = null;
	}

	/**
	 * responds with human readable text describing this rule, mainly used
	 * for logging
	 * 
	 * @return human readable text describing this rule
	 */
	@Override
	public String toString() {
		// Built once on first use, so later changes to the name are not reflected here.
		if (ruleToString == null) {
			ruleToString = "Rule[" +
					getDefinitionPath().getDefinitionNameForType(DefinitionType.PACKAGE) +
					"/" + getName() + "]";
		}
		return ruleToString;
	}
	
	/**
	 * Sets the previous severity for this rule's key pair.
	 * 
	 * @param keyPair the key pair
	 * @param severity the severity
	 */
	public void setPreviousSeverity(final KeyPair keyPair, final Severity severity) {
		// Created lazily, because the map is null until actions have run or the history was
		// cleared.
		if (previousSeveritiesMap == null) {
			previousSeveritiesMap = new HashMap<String, Severity>();
		}
		previousSeveritiesMap.put(keyPair.getKey(), severity);
	}
	
	/**
	 * @param tagName the tag name to lookup
	 * @return the tag value associated with the supplied key, or
	 * null if the tag name can't be found
	 */
	public String getTagValue(String tagName) {
		return ruleOwner.getTagValue(tagName);
	}

	/**
	 * evaluates the rule's additional text expression and responds with the
	 * text. if there is no additional text expression this responds with
	 * null; if evaluation fails or yields no data an error text is returned.
	 * 
	 * @param keyPair
	 *            the key information to be used in the key column expression
	 *            OR emptyKeyPair for unkeyed hosts
	 * @return the additional text or null for no message
	 */
	public String getAdditionalText(final KeyPair keyPair) {
		String additionalTextExpression = getAdditionalTextExpression();
		if (Strings.isNullOrEmpty(additionalTextExpression)) {
		    return null;
		}

		Expression expression = ExpressionFactory.getExpression(
		        getName() + "_additionalText",
				getMonitoredEntityName(), 
				getPackageName());
		
		// A null key means unkeyed evaluation. keyPair itself must not be null here.
		if (keyPair.getKey() == null) {
			expression.setKeyedEvaluation(null, null);
		} else {
			expression.setKeyedEvaluation(getKeyColumn(), 
					keyPair.getKey());
		}
		try {
			expression.setExpressionText(additionalTextExpression);
			Column column = expression.evaluate(this);
			if (log.isDebug()) {
				log.debug("getAdditionalTextExpression("
						+ additionalTextExpression + "): " + column);
			}
			// Failures return an error text rather than null, so the problem shows in the alarm
			// text. Null is reserved for "no expression".
			if (column == null || column.size() <= 0) {
				return "<<ERROR: no data >>";
			}
			// Only the first value is used, even when the expression yields several.
			return column.getValue(0).toString();
		} catch (ExpressionException expressionException) {
			log.error(
					"Expression evaluation of " + additionalTextExpression 
						+ " failed: " + ADKException
								.getUserFriendlyMessage(expressionException),
					expressionException);
			return "<<ERROR: no data >>";
		}
	}

	/**
	 * evaluates the rule's attachment expression and responds with a file
	 * containing the attachment text. if there is no attachment text or it fails
	 * then this responds with null.
	 * <p>
	 * @param keyPair
	 *            the key information to be used in the key column expression
	 *            OR emptyKeyPair for unkeyed hosts
	 * @return the attachment text or null for no file
	 */
	public File getAttachmentFile(final KeyPair keyPair) {
		String attachmentExpressionText = getEMailAttachmentExpression();
		try {
			if (Strings.isNullOrEmpty(attachmentExpressionText)) {
				return null;
			}

			File attachmentFile = null;
			Expression expression = ExpressionFactory.getExpression(
			        getName() + "_email_attachment",
					getMonitoredEntityName(), 
					getPackageName());
			// Unlike getAdditionalText, this method also accepts a null keyPair and treats it as
			// unkeyed.
			if (keyPair != null && keyPair.getKey() != null) {
				expression.setKeyedEvaluation(getKeyColumn(), 
						keyPair.getKey());
			} else {
				expression.setKeyedEvaluation(null, 
						null);
			}
			expression.setExpressionText(attachmentExpressionText);
			Column column = expression.evaluate(this);
			if (log.isDebug()) {
				log.debug("getAttachmentText(" +
						attachmentExpressionText + "): " + column);
			}
			// An expression yielding no data gives null and creates no file.
			if (column != null && column.size() > 0) {
				attachmentFile = File.createTempFile("Spotlight", ".attach");
				String mimeType = getEMailAttachmentMIMEType();
				// A prefix match allows a suffix such as application/zip,Name{0}.txt.
				if (mimeType.startsWith("application/zip")) {
					writeZipFile(attachmentFile, column, mimeType);
				} else if (mimeType.equals("text/plain")) {
					/* we only support zip and text */
					FileUtils.writeFile(attachmentFile, column.getValue(0)
							.toString());
				} else { /* unsupported type */
					throw new IOException("Unsupported MIME type '"
							+ mimeType + "'");
				}
			}
			return attachmentFile;
		} catch (ExpressionException expressionException) {
			log.error("Expression evaluation of " + attachmentExpressionText
					+ " failed: "
					+ ADKException.getUserFriendlyMessage(expressionException),
					expressionException);
			return null;
		} catch (IOException exception) {
			log.error("Creating attachment file failed: "
					+ ADKException.getUserFriendlyMessage(exception), exception);
			return null;
		}
	}

	/**
	 * writes each value of the column as an entry into a zip file
	 * 
	 * @param attachmentFile
	 *            the file to write the data into
	 * @param column
	 *            the data to write into the zip
	 * @param mimeType
	 *            the zip file properties, for example zip,File{0}.txt or
	 *            zip. If the mime type contains a comma then the section
	 *            after the comma is the entry name pattern where {0} is
	 *            replaced with the entry index number.
	 * @throws IOException
	 *             when the zip file can't be written into the file
	 */
	private void writeZipFile(File attachmentFile, Column column,
			String mimeType) throws IOException {
		
		String entryName = "File{0}.txt";
		// Only the text between the first and second comma is used. For example,
		// application/zip,Report{0}.csv,x gives the pattern Report{0}.csv.
		if (mimeType.contains(",")) {
			entryName = mimeType.split(",")[1];
		}
		
		// The index is formatted as a number, so from 1000 on it gets grouping separators in the
		// default locale, for example File1,000.txt.
		MessageFormat messageFormatter = new MessageFormat(entryName);

		CharsetEncoder utf8Encoder = FileUtils.createUTF8Encoder();
		CharBuffer charBuffer = CharBuffer.allocate(16384);

		ZipOutputStream zipOutputStream = new ZipOutputStream(
				new FileOutputStream(attachmentFile));
		for (int vi = 0; vi < column.size(); vi++) {
			// Entries are numbered from 1 in column order.
			zipOutputStream.putNextEntry(new ZipEntry(messageFormatter
					.format(new Object[] { Integer.valueOf(vi + 1) })));
			String value = column.getStringValue(vi);
			// The buffer grows only when a value is too long, to 1.2 times its length. For
			// example, a 20000-character value gives a 24000-character buffer.
			if (value.length() > charBuffer.capacity()) {
				charBuffer = CharBuffer.allocate((int) (value.length() * 1.2));
			}
			// clear, append and flip must run in this order so the encoder reads exactly the
			// current value and nothing left over from the previous one.
			charBuffer.clear();
			charBuffer.append(value);
			charBuffer.flip();
			ByteBuffer byteBuffer = utf8Encoder.encode(charBuffer);
			/* the backing array may be larger than the limit */
			byte[] array = byteBuffer.array();
			zipOutputStream.write(array, 0, byteBuffer.limit());
			zipOutputStream.closeEntry();
		}
		zipOutputStream.close();
	}

	/**
	 * answers true if this rule has an email attachment defined
	 * 
	 * @return true if this rule has an email attachment defined
	 */
	public boolean isAttachmentExpressionPresent() {
		return !Strings.isNullOrEmpty(getEMailAttachmentExpression());
	}

	/**
	 * raises an alarm for a rule action failure
	 * 
	 * @param rule
	 *            the rule for which the action failed
	 * @param ruleOwner
	 *            the host on which the rule operates
	 * @param keyPair
	 *            the key information for the failed action
	 * @param throwable
	 *            the exceptions
	 */
	public static void raiseRuleActionFailureAlarm(Rule rule,
			final RuleOwner ruleOwner, final KeyPair keyPair, Exception throwable) {
		raiseRuleActionFailureAlarm(rule, ruleOwner, keyPair,
				ADKException.getUserFriendlyMessage(throwable));
	}

	/**
	 * raises an alarm for a rule action failure
	 * 
	 * @param rule
	 *            the rule for which the action failed
	 * @param ruleOwner
	 *            the host on which the rule operates
	 * @param keyPair
	 *            the key information for the failed action
	 * @param errorMessage
	 *            messages from exceptions
	 */
	public static void raiseRuleActionFailureAlarm(Rule rule,
			RuleOwner ruleOwner, KeyPair keyPair, String errorMessage) {
		// The message shows the pretty key, not the internal key.
		String message = "Action for alarm '" + keyPair.getPrettyKey()
				+ "' failed : " + errorMessage;
		ruleOwner.raiseOperationalAlarm(
				OperationalRuleType.RULE_ACTION_FAILURE, keyPair,
				null, message, rule, true);
	}

	/**
	 * logs a message into the log for the action failure
	 * 
	 * @param message
	 *            the failure message
	 * @param rule
	 *            the rule definition that caused the failure
	 * @param ruleActionType
	 *            the rule action that failed
	 */
	public static void logActionFailure(String message, Rule rule,
			RuleActionType ruleActionType) {
		if (AgentLogManager.getCollectionLog() != null) {
			AgentLogManager.getCollectionLog().warn(
					"Rule action "
							+ rule.getRuleOwner().getMonitoredEntityName() + "."
							+ rule.getName() + "." + ruleActionType
							+ " failed : " + message);
		}
	}

	/**
	 * logs a message into the log for the action failure
	 * 
	 * @param message
	 *            the failure message
	 * @param rule
	 *            the rule definition that caused the failure
	 * @param operation
	 *            the operation that failed
	 */
	public static void logActionFailure(String message, Rule rule,
			AbstractOperation operation) {
		if (AgentLogManager.getCollectionLog() != null) {
			AgentLogManager.getCollectionLog().warn(
					"Rule action "
							+ rule.getRuleOwner().getMonitoredEntityName() + "."
							+ rule.getName() + "."
							+ operation.getClass().getSimpleName()
							+ " failed : " + message);
		}
	}

	/**
	 * creates a test accessor for various private member variables of the rule class.
	 * 
	 * @return the test accessor
	 */
	public TestAccessor getTestAccessor() {
		return new TestAccessor();
	}

	/**
	 * Instances provide test access to internal data for the rule class.  
	 */
	public class TestAccessor {

		/**
		 * directly calls raiseAlarm on the rule owner object without normal alarm filtering..
		 * 
		 * @param rule the alarm's configuration data
		 * @param alarm the alarm to be raised
		 * @param snoozeActivated if true alarm snooze was just activated for this rule
		 */
		public void raiseAlarm(Rule rule, Alarm alarm, boolean snoozeActivated) {
			// This bypasses evaluation, snooze and exclusion handling and goes straight to the
			// owner.
			ruleOwner.raiseAlarm(rule, alarm, snoozeActivated);
		}

		/**
		 * invokes executeActions method on the rule
		 */
		public void executeActions() {
			executeProcedureCallActions();
		}

		/**
		 * sets data in the rule's result list variable for use in
		 * testing.
		 * 
		 * @param pResultList simulated rule evaluation results
		 * 
		 */
		public void setResultList(List<RuleEvaluationResult> pResultList) {
			resultList = pResultList;
		}

		/**
		 * @return the rule's lastExecutedPersistentProcedureActions
		 */
		public Collection<RuleActionConfiguration>
				getLastExecutedPersistentProcedureActions() {
			return lastExecutedPersistentProcedureActions;
		}

		/**
		 * gets the components of the runtime definition of the monitored
		 * entity owning the rule's procedure.
		 * @return the components of the monitored entity's runtime definition
		 */
		public Collection<Component> getComponents() {
			// The casts assume the owner is a Procedure whose owner is a MonitoredEntity,
			// otherwise they throw ClassCastException.
			Procedure procedure = (Procedure) getRuleOwner();
			MonitoredEntity monitoredEntity =
					(MonitoredEntity)procedure.getProcedureOwner();
			RuntimeDefinition runtimeDefinition = 
					monitoredEntity.getRuntimeDefinition();
			return runtimeDefinition.getComponents();
		}
		
		/**
		 * sets the rule's procedureResult field.  Useful when testing rules and the 
		 * Rule.evaluate function isn't being called.
		 * @param pProcedureResult the procedure result to configure into
		 *  the rule instance
		 */
		public void setProcedureResult(ProcedureResult pProcedureResult) {
			// This is needed before executeActions whenever persistent actions may be stopped,
			// because stopping reads this result's finish time.
			procedureResult = pProcedureResult;
		}
	}
}
