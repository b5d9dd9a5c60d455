/*
 * Flattens a rule Definition into the XML element sent to clients. The constructor reads the
 * rule's name and core content first, which sets the rule type, and then calls override, which
 * applies each remaining component in a fixed order. override can be called again with another
 * definition to layer it on top of the first. Each setter skips a null component and leaves
 * earlier values in place, except the enabled setter, which always sets status, and the list
 * setters, which replace their list rather than append to it.
 */
package com.raldaro.adk.configuration.client;

import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.CommandLineActionConfiguration;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.EmailActionConfiguration;
import com.raldaro.adk.configuration.component.ProcedureCallActionsComponent;
import com.raldaro.adk.configuration.component.RuleAcknowledgementComponent;
import com.raldaro.adk.configuration.component.RuleActionConfiguration;
import com.raldaro.adk.configuration.component.RuleActionsComponent;
import com.raldaro.adk.configuration.component.RuleBooleanContentComponent;
import com.raldaro.adk.configuration.component.RuleContentComponent;
import com.raldaro.adk.configuration.component.RuleEnabledComponent;
import com.raldaro.adk.configuration.component.RuleExclusionsComponent;
import com.raldaro.adk.configuration.component.RuleOperationalContentComponent;
import com.raldaro.adk.configuration.component.RuleProcedureCallOverrideComponent;
import com.raldaro.adk.configuration.component.RuleThresholdContentComponent;
import com.raldaro.adk.configuration.component.RuleThresholdsComponent;
import com.raldaro.adk.configuration.component.Threshold;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.runtime.rule.RuleStatus;
import com.raldaro.adk.runtime.rule.RuleType;
import com.raldaro.adk.util.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * ClientRuleDetail object represents a Rule definition.  Its serializable by
 * the simple framework xml library.
 *
 */
@Root(name = "rule")
public class ClientRuleDetail {
	
	private ConfigurationStore configStore;

	/**
	 * Records whether the most recent definition applied was inherited; it starts true and each
	 * override call overwrites it.
	 */
	@Attribute(name = "isDefault")
	private boolean isDefault = true;

	/**
	 * The name of the rule.
	 */
    @Attribute(name = "name")
    private String name = null;

    /**
     * The display name of the rule.
     */
    @Attribute(name = "displayName")
    private String displayName = null;

    /**
     * The default execute mode of the rule.
     */
    @Attribute(name = "defaultExecuteMode", required = false)
    private String defaultExecuteMode = null;

    /**
     * Set to one fixed value whenever a rule content component is applied, not read from the
     * component.
     */
    @Attribute(name = "evaluateMode", required = false)
    private String evaluateMode = null;

    @Attribute(name = "isKeyed", required = false)
    private boolean isKeyed = false;

    @Attribute(name = "keyDescription", required = false)
    private String keyDescription = null;

    @Attribute(name = "keyword", required = false)
    private String keyword = null;

    @Attribute(name = "status", required = false)
    private String status = null;

    @Attribute(name = "message", required = false)
    private String message = null;

    /**
     * Set to 1 by the rule content setter; stays 0 if no content component was ever applied.
     */
    @Attribute(name = "minimumPeriod", required = false)
    private int minimumPeriod;

    /**
     * The Rule instance type
     */
    @Attribute(name = "type", required = false)
    private RuleType type = null;

    /**
     * Like useOccurrences and disabledOnProcedureFailure, this is fixed by the content setter
     * rather than read from the component.
     */
    @Attribute(name = "timeBased", required = false)
    private boolean timeBased;

    @Attribute(name = "useOccurrences", required = false)
    private boolean useOccurrences;

    @Attribute(name = "disabledOnProcedureFailure", required = false)
    private boolean disabledOnProcedureFailure;

    /**
     * Derived as the inverse of the content component's internal flag, so an internal rule is
     * reported as not user-modifiable.
     */
    @Attribute(name = "allowUserModification", required = false)
    private boolean allowUserModification;

    @Attribute(name = "alwaysEnabled", required = false)
    private boolean alwaysEnabled;
    
    @Attribute(name = "requiresAcknowledgement", required = false)
    private boolean requiresAcknowledgement;

    @Attribute(name = "unitOfMeasure", required = false)
    private String unitOfMeasure;
    
    /**
     * Client Threshold expression
     */
    @Element(required = false)
    private ClientThresholdExpressionDetail thresholdExpression = null;

    /**
     * Client Guard expression
     */
    @Element(name = "guardExpression", required = false)
    private ClientGuardExpressionDetail guardExpression = null;

    /**
     * A collection of additional thresholds associated with a rule.
     */
    @ElementList(inline = true, required = false)
    private ArrayList<ClientThresholdDetail> thresholds = null;

    /**
     * A collection of thresholds key associated with a rule.
     */
    @ElementList(name = "keyedThresholds", required = false, entry = "thresholds")    
    private ArrayList<ClientThresholdDetailList> keyedThresholds = null;

    /**
     * A Collection of string types for exclusion keys
     */
    @ElementList(name = "ignored-keys", required = false)
    private ArrayList<ClientExclusionDetail> exclusions = null;
    
    /**
     * A Collection of actions to be executed by rule.
     */
    @ElementList(inline = true, required = false)
    private ArrayList<ClientActionDetail> actions = null;
    
    /**
     * Set only when the rule has an explicit procedure-call override, procedure-call actions, or
     * content that triggers procedures; see the last setComponent overload.
     */
    @Element(name="diagnostics", required = false)
    private ClientRuleActionOverrideDetail clientRuleActionOverrideDetail = null;
    
    @Element(name = "booleanExpression", required = false)
    private String booleanExpression = null;

	@Attribute(name = "sourceType", required = false)
    private RuleOperationalContentComponent.SourceType sourceType;

	@Attribute(name = "source", required = false)
	private String source;

	@Attribute(name = "hyperText", required = false)
	private String hyperText;

	@Attribute(name = "hyperLink", required = false)
	private String hyperLink;

	/**
	 * The content component must be applied before override because it sets type, which the
	 * threshold content setter checks. Example: a BOOLEAN rule gets no thresholdExpression, while
	 * a rule of any other type gets one.
	 */
	public ClientRuleDetail(Definition ruleDefn, ConfigurationStore configStore, boolean inherited) {
		this.configStore = configStore;
        name = ruleDefn.getName();
        displayName = ruleDefn.getDisplayName();
        setComponent((RuleContentComponent) ruleDefn.getComponent(ComponentType.RULE_CONTENT));
        override(ruleDefn, inherited);
    }

    public String getName() {
        return name;
    }

	/**
	 * inherited marks the definition as a default layer and feeds both isDefault and the status
	 * chosen by the enabled setter. Components absent from this definition leave their fields as
	 * earlier calls set them.
	 */
	public void override(Definition ruleDefn, boolean inherited)
	{
		isDefault = inherited;
		setComponent((RuleThresholdContentComponent) ruleDefn.getComponent(ComponentType.RULE_THRESHOLD_CONTENT));
		setComponent((RuleOperationalContentComponent) ruleDefn.getComponent(ComponentType.RULE_OPERATIONAL_CONTENT));
		setComponent((RuleBooleanContentComponent) ruleDefn.getComponent(ComponentType.RULE_BOOLEAN_CONTENT));
		setComponent((RuleActionsComponent) ruleDefn.getComponent(ComponentType.RULE_ACTIONS));
		setComponent((RuleAcknowledgementComponent) ruleDefn.getComponent(ComponentType.RULE_ACKNOWLEDGEMENT));
		setComponent((RuleThresholdsComponent) ruleDefn.getComponent(ComponentType.RULE_THRESHOLDS));
		setComponent((RuleExclusionsComponent) ruleDefn.getComponent(ComponentType.RULE_EXCLUSIONS));
		// Unlike the other setters, this one still runs for a null component, so status is
		// recomputed on every override call.
		setComponent((RuleEnabledComponent) ruleDefn.getComponent(ComponentType.RULE_ENABLED), inherited);
		// The override, the procedure-call actions and the rule content are all passed in, because
		// a diagnostics element can be implied even when no explicit override exists.
		setComponent((RuleProcedureCallOverrideComponent) ruleDefn.getComponent(ComponentType.RULE_PROCEDURE_CALL_OVERRIDE),
				(ProcedureCallActionsComponent) ruleDefn.getComponent(ComponentType.RULE_PROCEDURE_CALL_ACTIONS),
				(RuleContentComponent) ruleDefn.getComponent(ComponentType.RULE_CONTENT));
	}

	private void setComponent(RuleBooleanContentComponent comp)
	{
		if (comp == null)
			return;

		this.booleanExpression = comp.getBooleanExpression();
	}

	private void setComponent(RuleOperationalContentComponent comp)
	{
		if (comp == null)
			return;
		sourceType = comp.getSourceType();
		source = comp.getSource();
		hyperText = comp.getHyperText();
		hyperLink = comp.getHyperLink();
    }

	private void setComponent(RuleThresholdContentComponent comp)
	{
		if (comp == null)
			return;
		// A guard element is built only for non-empty text; otherwise a guard set by an earlier
		// definition is kept.
		if (!Strings.isNullOrEmpty(comp.getGuardExpressionText())) {
			guardExpression = new ClientGuardExpressionDetail(comp.getGuardFailureMessage(),comp.getGuardExpressionText());
		}
		// type comes from the rule content setter; if it was never set and is still null, the
		// expression is built.
		if (type != RuleType.BOOLEAN) {
			thresholdExpression = new ClientThresholdExpressionDetail(comp.getThresholdExpressionMaximum(), comp.getThresholdExpressionMinimum(), comp.getThresholdExpressionDecimalPlaces(), comp.getThresholdExpressionText());
		}
		unitOfMeasure = comp.getUnitOfMeasure();
	}

    private void setComponent(RuleContentComponent comp) {
		if (comp == null)
			return;
        defaultExecuteMode = comp.getDefaultExecuteMode().toString();
        keyword = comp.getContextHelpKeyword();
        allowUserModification = !comp.isInternal();
        alwaysEnabled = comp.isAlwaysEnabled();
        // These values are constants, so every application of a content component resets them.
        evaluateMode = "ANY_COLUMN_CHANGES";
		minimumPeriod = 1;
		type = comp.getRuleType();
		timeBased = false;
		useOccurrences = false;
		disabledOnProcedureFailure = true;
		isKeyed =  comp.isKeyed();
		keyDescription =  comp.getKeyDescription();
    }

	private void setComponent(RuleActionsComponent comp)
	{
        if (comp == null)
            return;

        // Reusing and then clearing the list makes a later definition's actions replace the
        // earlier ones instead of adding to them; a component with no actions leaves an empty
        // list.
        if (this.actions == null)
        {
			this.actions = new ArrayList<ClientActionDetail>();
		}
        else
        {
        	this.actions.clear();
        }

		for (RuleActionConfiguration action : comp.getActions()) {
			// Only command-line and email actions produce client details; actions of any other
			// type are skipped.
			switch (action.getRuleActionType()) {
			case COMMAND_LINE:
					CommandLineActionConfiguration commandlineAction = (CommandLineActionConfiguration) action;
					this.actions.add(new ClientActionDetail(action.getName(), action.getExecuteMode(), false,
							commandlineAction.getCommandLineText(), commandlineAction.getSeverities(),
							action.isDisabled()));
				break;
			case EMAIL:
				EmailActionConfiguration emailAction = (EmailActionConfiguration) action;
				this.actions.add(new ClientActionDetail(action.getName(), action.getExecuteMode(),
						emailAction.getRecipient(), emailAction.getSubject(),
						emailAction.getMessage(), emailAction.getSeverities(), action.isDisabled()));
				break;
			default:
				break;
			}
		}
	}

	private void setComponent(RuleAcknowledgementComponent comp)
	{
		if (comp == null)
			return;
		this.requiresAcknowledgement  = comp.isRequiringAcknowledgement();
	}

	private void setComponent(RuleThresholdsComponent comp) {
		if (comp == null)
			return;

		// Both threshold lists are reset up front, so after this call they are non-null and hold
		// only this component's thresholds, and they stay empty if the component returns null
		// collections.
		if (this.thresholds == null) {
			this.thresholds = new ArrayList<ClientThresholdDetail>();
		} else {
			this.thresholds.clear();
		}

		Collection<Threshold> thresholdsfromComp = comp.getThresholds();
		if (thresholdsfromComp != null) {
			for (Threshold threshold : thresholdsfromComp) {
				this.thresholds.add(new ClientThresholdDetail(threshold.getMaximum(), threshold.getMinimum(), threshold
						.isEnabled(), threshold.getMessage(), threshold.getSeverity()));
			}
		}
		if (this.keyedThresholds == null) {
			this.keyedThresholds = new ArrayList<ClientThresholdDetailList>();
		} else {
			this.keyedThresholds.clear();
		}

		// Each map entry becomes one keyed list, in the map's iteration order. Example: an entry
		// for key k holding two thresholds yields one ClientThresholdDetailList keyed k with two
		// details.
		Map<String, List<Threshold>> keyedThresholdsfromComp = comp.getKeyedThresholds();
		if (keyedThresholdsfromComp != null) {
			for (Map.Entry<String, List<Threshold>> keyedThresholdList : keyedThresholdsfromComp.entrySet()) {
				List<ClientThresholdDetail> newKeyedThesholdList = new ArrayList<ClientThresholdDetail>();
				for (Threshold keyedThreshold : keyedThresholdList.getValue()) {
					newKeyedThesholdList.add(new ClientThresholdDetail(keyedThreshold.getMaximum(), keyedThreshold
							.getMinimum(), keyedThreshold.isEnabled(), keyedThreshold.getMessage(), keyedThreshold
							.getSeverity()));
				}
				this.keyedThresholds.add(new ClientThresholdDetailList(keyedThresholdList.getKey(), newKeyedThesholdList));
			}
		}
	}

	private void setComponent(RuleExclusionsComponent comp) {
		if (comp == null)
			return;

		// Reset in the same way as the thresholds, so a null exclusion collection leaves an empty
		// list, not null.
		if (this.exclusions == null) {
			this.exclusions = new ArrayList<ClientExclusionDetail>();
		} else {
			this.exclusions.clear();
		}

		Collection<String> exclusionsfromComp = comp.getExclusions();
		if (exclusionsfromComp != null) {
			for (String exclusion : exclusionsfromComp) {
				this.exclusions.add(new ClientExclusionDetail(exclusion));
			}
		}
	}

	private void setComponent(RuleEnabledComponent comp, boolean inherited) {
		// A missing or enabled component means the rule is present: status is DEFAULT for an
		// inherited definition and CHANGED otherwise. A disabled component gives DELETED whatever
		// inherited is.
		if (comp == null || comp.isEnabled()) {
			if (!inherited) {
				status = RuleStatus.CHANGED.name();
			} else {
				status = RuleStatus.DEFAULT.name();
			}
		} else {
			status = RuleStatus.DELETED.name();
		}
	}

	private void setComponent(RuleProcedureCallOverrideComponent rPCOComponent,
			ProcedureCallActionsComponent procedureCallActionsComponent, RuleContentComponent ruleContentComponent)
	{
        // Without an override, if neither condition below holds, the diagnostics field keeps
        // whatever an earlier call set.
        if (rPCOComponent == null) {

			/*
			 * Without an explicit override, a rule that has procedure-call actions or triggers
			 * procedures still gets a default diagnostics element.
			 */
			if (procedureCallActionsComponent != null ||
					(ruleContentComponent != null && ruleContentComponent.isTriggeringProcedures())) {

				clientRuleActionOverrideDetail = new ClientRuleActionOverrideDetail();
			}
		} else {
			// An explicit override takes precedence and supplies its own disabled flag.
			clientRuleActionOverrideDetail = new ClientRuleActionOverrideDetail(rPCOComponent);
		}
	}

	@Override
    public String toString() {
        return getClass().getSimpleName() + "[inherited=" + isDefault + ", " + name + ", " + displayName + "status="  + status + "]";
    }
}
