/*
 * Abstract base for a rule action's settings, persisted by Simple XML: a name, an execute mode, an
 * optional disabled flag and a list of severities, while subclasses supply the action type,
 * execution and licence checks. Alarm keys link alarms back to actions: makeOperationRuleKey
 * prefixes a key with "ruleName/actionType/actionName/", and the isAlarmRaised methods test an
 * alarm's key against that prefix, either by prefix or by exact match. Before Simple XML writes an
 * instance, persist sorts the severities so stored order is stable.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleEvaluationResult;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.runtime.rule.action.RuleActionType;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.runtime.service.email.EmailService;
import com.raldaro.adk.runtime.service.license.LicenseService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.core.Persist;

/**
 * 
 * RuleActionConfiguration
 * 
 * This class is the base class and superclass for Rule Action Configurations 
 * @see Rule
 * 
 */
public abstract class RuleActionConfiguration {

	/**
	 * Forms the third segment of the alarm key prefix, so renaming an action stops its existing
	 * alarms from matching.
	 */
	@Attribute
    private String name;
    
    @Attribute
    private ExecuteMode executeMode;

    @Attribute(required=false)
    private boolean disabled;
    
    @ElementList
    private List<Severity> severities = new ArrayList<Severity>();

    public RuleActionConfiguration()
    {
        // for serialisation
    }

    public RuleActionConfiguration(String name, ExecuteMode executeMode,
            Collection<Severity> severities, boolean pDisabled)
    {
        super();
        this.name = name;
        this.executeMode = executeMode;
        // The caller's collection is copied, so later changes to it do not reach this object; a
        // null collection makes the ArrayList constructor throw NullPointerException.
        this.severities = new ArrayList<Severity>(severities);
        disabled = pDisabled;
    }

    public abstract RuleActionType getRuleActionType();

    public String getName()
    {
        return name;
    }

    public ExecuteMode getExecuteMode()
    {
        return executeMode;
    }

    /**
     * @return Returns the severities.
     */
    public Collection<Severity> getSeverities()
    {
        // Read-only view over the live list; callers cannot reorder it, but persist() may sort it
        // in place later.
        return Collections.unmodifiableCollection(severities);
    }
    
    /**
     * Returns the lowest severity from the collection of severities which 
     * belong to the rule action
     * 
     * @return the severity that is the lowest, or HIGH if there are none.
     */ 
    public Severity getLowestSeverity(){
    	// Starting from HIGH means an empty list yields HIGH. Enum compareTo follows declaration
    	// order, so the result is the earliest-declared severity in the list, and never one
    	// declared after HIGH.
    	Severity lowest = Severity.HIGH;
    	for(Severity severity : severities){
    		if(severity.compareTo(lowest) < 0)
    			lowest = severity;
    	}
    	return lowest;
    }
    
    /**
     * Makes a Key from the Rule
     * 
     * @param rule the Rule containing the action
     * @param key the Key to base the new Key on
     * @return the KeyPair of the prefixed key and the rule's display name
     */
    public KeyPair makeOperationRuleKey(Rule rule, String key)
    {
    	// For rule "cpu", action "notify" and key "host1", the key becomes "cpu/" + action type +
    	// "/notify/host1", paired with the rule's display name.
    	return new KeyPair(createOperationRuleKeyPrefix(rule) + key, rule.getDisplayName());
    }

    /**
     * Returns a String which is the prefix for the Name of a Key.
     *
     * @param rule the rule owning this action
     * @return "ruleName/actionType/actionName/"
     */
    public String createOperationRuleKeyPrefix(Rule rule)
    {
    	// The trailing slash keeps prefixes distinct: without it, "cpu/T/n" would also match keys
    	// of an action named "n2".
    	return rule.getName() + "/" + getRuleActionType() + "/" + getName() + "/";
    }

    /**
     * Compares execute mode, name, severities and disabled flag, with nulls equal only to nulls;
     * subclass fields and the action type are not compared here.
     */
    public boolean isContentSameImpl(Object obj) 
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof RuleActionConfiguration))
            return false;
        
        RuleActionConfiguration other = (RuleActionConfiguration) obj;
        if (executeMode == null)
        {
            if (other.executeMode != null)
                return false;
        }
        else if (!executeMode.equals(other.executeMode))
            return false;
        if (name == null)
        {
            if (other.name != null)
                return false;
        }
        else if (!name.equals(other.name))
            return false;
        if (severities == null)
        {
            if (other.severities != null)
                return false;
        }
        else if (!severities.equals(other.severities))
            return false;
        
        if (other.isDisabled() != isDisabled()) {
            return false;
		}
        
        return true;
    }
    
    public abstract void execute(RuleEvaluationResult result,
            EmailService emailService,
            CommunicationsService commService, 
            ThreadService threadService,
            ConfigurationStore store) throws ADKException;

    public abstract boolean isExecutedSynchronously();

    public abstract boolean isExecutedForProduct(LicenseService licenseService);

    public boolean isProcedureCallAction()
    {
        return false;
    }
    
    public boolean isPersistent()
    {
        return false;
    }

    public boolean isAlarmRaisedByThisAction(Alarm alarm, Rule rule)
    {
        // Matches any alarm raised by this action for this rule, whatever key followed the prefix;
        // an alarm with no key never matches.
        String prefix = createOperationRuleKeyPrefix(rule);
        String key = alarm.getKey();
        return (key != null) && key.startsWith(prefix);
    }

    public boolean isAlarmRaisedByThisAction(Alarm alarm, Rule rule, KeyPair keyPair)
    {
        String key = alarm.getKey();
        
        // Exact form: the alarm matches only if its key is the prefix plus this particular key
        // pair's key.
        return (key != null) && key.equals(createOperationRuleKeyPrefix(rule) + keyPair.getKey());
    }
    
	public static boolean isAlarmRaisedByRule(Alarm alarm, Rule rule) {
		// Rule-level test that ignores the action; the slash stops rule "cpu" from claiming alarms
		// keyed "cpu2/...".
		String prefix = rule.getName() + "/";
        String key = alarm.getKey();
        return (key != null) && key.startsWith(prefix);		
	}

    /**
     * Simple XML calls this before writing the object; the sort is in place, so the in-memory
     * order changes too.
     */
    @Persist
    public void persist()
    {
        Collections.sort(severities);
    }
    
    public abstract boolean isExecutedForRestrictedLicense();

	public boolean isDisabled() {
    	return disabled;
    }

	public abstract <T extends RuleActionConfiguration> T createRuleActionConfiguration(ExecuteMode executeMode);

}
