/*
 * Holds a rule's descriptive settings, persisted by Simple XML: rule type, default execute mode,
 * internal, always-enabled, keyed and event-rule flags, a trigger procedure path, the procedures
 * it triggers, an SNMP OID, expressions for additional text and e-mail attachments, and a
 * drilldown location. Content comparison covers every field except the SNMP OID. The key column
 * lookups resolve the trigger procedure through a ConfigurationStore, read its procedure content
 * component and qualify an unqualified column name with the procedure's definition name. A test
 * accessor lets tests overwrite fields directly.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.runtime.rule.RuleType;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.util.ObjectUtil;
import com.raldaro.adk.util.Strings;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

/**
 * 
 * RuleContentComponent
 *
 */
public class RuleContentComponent extends Component 
{
    @Attribute(required=false)
    private String contextHelpKeyword;

    /**
     * A required attribute; ON_SEVERITY_CHANGE is the value before any deserialisation or
     * constructor sets it.
     */
    @Attribute
    private ExecuteMode defaultExecuteMode = ExecuteMode.ON_SEVERITY_CHANGE;
    
    @Attribute 
    private boolean internal = false;
    
    @Attribute 
    private boolean alwaysEnabled = false;

    @Element(required=false)
    private DefinitionPath triggerProcedure;
    
    @Attribute(required=false)
    private boolean keyed;

    @Attribute(required=false)
    private String keyDescription;
    
    @Attribute(required=false)
    private String snmpOID;

    /**
     * Defaults to THRESHOLD; isBooleanRule is true only when this is BOOLEAN.
     */
    @Attribute(required=false)
    private RuleType ruleType = RuleType.THRESHOLD;

    @Attribute(required=false)
    private String additionalTextExpression;

    @Attribute(required=false)
    private String eMailAttachmentMIMEType;

    @Attribute(required=false)
    private String eMailAttachmentName;

    @Attribute(required=false)
    private String eMailAttachmentExpression;

    @Attribute(required=false)
    private String drilldownLocation;

    /**
     * May be null; isTriggeringProcedures treats null and empty alike.
     */
    @ElementList(required=false)
    private List<DefinitionPath> proceduresTriggered;

	@Attribute(required=false)
    private boolean eventRule;
	
    public RuleContentComponent()
    {
        // for serialisation
    }
    
    /**
     * Stores every argument as given, including the list reference, and leaves snmpOID null.
     */
    public RuleContentComponent(RuleType pRuleType, String pContextHelpKeyword, 
            ExecuteMode pDefaultExecuteMode, boolean pInternal, boolean pAlwaysEnabled,
            DefinitionPath pTriggerProcedure, boolean pKeyed, String pKeyDescription,
            String pAdditionalTextExpression, String pDrilldownLocation,
            List<DefinitionPath> pProceduresTriggered,
            String pEMailAttachmentMIMEType, String pEMailAttachmentName, String pEMailAttachmentExpression, boolean pEventRule)
    {
        ruleType = pRuleType;
        contextHelpKeyword = pContextHelpKeyword;
        defaultExecuteMode = pDefaultExecuteMode;
        internal = pInternal;
        alwaysEnabled = pAlwaysEnabled;
        triggerProcedure = pTriggerProcedure;
        keyed = pKeyed;
        keyDescription = pKeyDescription;
        additionalTextExpression = pAdditionalTextExpression;
        drilldownLocation = pDrilldownLocation;
        proceduresTriggered = pProceduresTriggered;
        eMailAttachmentMIMEType = pEMailAttachmentMIMEType;
        eMailAttachmentName = pEMailAttachmentName;
        eMailAttachmentExpression = pEMailAttachmentExpression;
        eventRule = pEventRule;
    }

    /**
     * Copies every field of the given component through the main constructor and then adds the
     * OID; the proceduresTriggered list is shared with the source.
     */
    public RuleContentComponent(RuleContentComponent rule, String snmpOID)
    {
        this (rule.ruleType, rule.contextHelpKeyword, rule.defaultExecuteMode, rule.internal,
                    rule.alwaysEnabled, rule.triggerProcedure, rule.keyed, 
                    rule.keyDescription, rule.additionalTextExpression, 
                    rule.drilldownLocation, rule.proceduresTriggered,
                    rule.eMailAttachmentMIMEType, rule.eMailAttachmentName, 
                    rule.eMailAttachmentExpression, rule.eventRule
                    );
        this.snmpOID = snmpOID;
    }

    public String getContextHelpKeyword()
    {
        return contextHelpKeyword;
    }

    public ExecuteMode getDefaultExecuteMode()
    {
        return defaultExecuteMode;
    }

    public boolean isInternal() {
        return internal;
    }
    
    public boolean isAlwaysEnabled() {
        return alwaysEnabled;
    }
    
    public boolean isEventRule() {
		return eventRule;
	}

	public boolean isBooleanRule() {
    	return ruleType==RuleType.BOOLEAN;
    }
    
    public boolean isKeyed()
    {
        return keyed;
    }

    public String getKeyDescription()
    {
        return keyDescription;
    }
    
    public String getSnmpOID() {
        return snmpOID;
    }

    public ComponentType getComponentType()
    {
        return ComponentType.RULE_CONTENT;
    }

    public DefinitionPath getTriggerProcedurePath() 
    {
        return triggerProcedure;
    }

    public RuleType getRuleType() 
    {
        return ruleType;
    }
    
    public String getAdditionalTextExpression()
    {
        return additionalTextExpression;
    }

    public String getDrilldownLocation()
    {
        return drilldownLocation;
    }

    public List<DefinitionPath> getProceduresTriggered()
    {
        // Returns the stored list itself, which may be null; callers can check
        // isTriggeringProcedures first.
        return proceduresTriggered;
    }
    
    public boolean isTriggeringProcedures()
    {
        // False for both a null and an empty list.
        return proceduresTriggered != null && proceduresTriggered.size() > 0;
    }
    
    public String getEMailAttachmentMIMEType() {
		return eMailAttachmentMIMEType;
	}

	public String getEMailAttachmentName() {
		return eMailAttachmentName;
	}

	public String getEMailAttachmentExpression() {
		return eMailAttachmentExpression;
	}

	@Override
    protected boolean isContentSameImpl(Component other) 
    {
        RuleContentComponent otherRuleContentComponent = (RuleContentComponent) other.cast();
    	// Two rules that differ only in snmpOID count as the same content, because that field is
    	// not compared.
    	return Strings.isSame(contextHelpKeyword, otherRuleContentComponent.getContextHelpKeyword()) &&
							ObjectUtil.equal(defaultExecuteMode, otherRuleContentComponent.getDefaultExecuteMode()) && 
    						ObjectUtil.equal(proceduresTriggered, otherRuleContentComponent.getProceduresTriggered()) &&
    						internal == otherRuleContentComponent.isInternal() && 
    						alwaysEnabled == otherRuleContentComponent.isAlwaysEnabled() &&
    						keyed == otherRuleContentComponent.keyed &&
    						Strings.isSame(keyDescription, otherRuleContentComponent.keyDescription) &&
                	        ObjectUtil.equal(triggerProcedure,otherRuleContentComponent.triggerProcedure) &&
                            Strings.isSame(additionalTextExpression,otherRuleContentComponent.additionalTextExpression) &&
                            Strings.isSame(drilldownLocation,otherRuleContentComponent.drilldownLocation) &&
                            Strings.isSame(eMailAttachmentMIMEType, otherRuleContentComponent.eMailAttachmentMIMEType) &&
                            Strings.isSame(eMailAttachmentName, otherRuleContentComponent.eMailAttachmentName) &&
                            Strings.isSame(eMailAttachmentExpression, otherRuleContentComponent.eMailAttachmentExpression) &&
                            ruleType==otherRuleContentComponent.ruleType &&
                            eventRule==otherRuleContentComponent.eventRule;
    }

    public TestAccessor getTestAccessor()
    {
        return new TestAccessor();
    }

    /*
     * The dataset column name separator is ".". A key column name that does not
     * contain it is prefixed with the trigger procedure name; a name that already
     * contains it is returned unchanged.
     */
    public String getKeyColumnName(ConfigurationStore configStore)
    {
    	// Each step that cannot be resolved (no trigger procedure, no definition at that path, no
    	// procedure content) returns null instead of throwing.
    	if (triggerProcedure == null) {
    		return null;
    	}
    	
    	PersistentDefinition procDefn = configStore.findDefinitionByPath(triggerProcedure);
    	if (procDefn == null) {
            return null;
        }
    	
        ProcedureContentComponent procContent = 
                    (ProcedureContentComponent)procDefn.getComponent(ComponentType.PROCEDURE_CONTENT);
        if (procContent == null) {
            return null;
        }
        
    	String keyColumnName = procContent.getKeyColumnName();
        // For trigger procedure "diskProc" and key column "device", the result is
        // "diskProc.device"; a column already named "other.device" is returned unchanged, and a
        // null column gives null.
        if (keyColumnName == null || keyColumnName.contains(".")) {
            return keyColumnName;
        }
        
    	return triggerProcedure.getDefinitionName() + "." + keyColumnName;
    }
    
    public String getPrettyKeyColumnName(ConfigurationStore configStore)
    {
        // If no pretty name can be resolved, the plain key column name is returned, which can
        // itself be null.
        String prettyKeyColumnName = doGetPrettyKeyColumnName(configStore);
        if (prettyKeyColumnName == null) 
        {
            return getKeyColumnName(configStore);
        }
        return prettyKeyColumnName;
    }
    /**
     * Follows the same lookup steps as getKeyColumnName but reads the pretty key column name,
     * qualifying it the same way.
     */
    private String doGetPrettyKeyColumnName(ConfigurationStore configStore)
    {
        if (triggerProcedure == null) {
            return null;
        }
        
        PersistentDefinition procDefn = configStore.findDefinitionByPath(triggerProcedure);
        if (procDefn == null) {
            return null;
        }
        
        ProcedureContentComponent procContent = 
                    (ProcedureContentComponent)procDefn.getComponent(ComponentType.PROCEDURE_CONTENT);
        if (procContent == null) {
            return null;
        }
        
        String prettyKeyColumnName = procContent.getPrettyKeyColumnName();
        if (prettyKeyColumnName == null || prettyKeyColumnName.contains("."))
        {
            return prettyKeyColumnName;
        }
        // For trigger procedure "diskProc" and pretty name "Device", the result is
        // "diskProc.Device".
        return triggerProcedure.getDefinitionName() + "." + prettyKeyColumnName;
    }

    /**
     * Writes straight into the enclosing component's fields, so tests can change an instance after
     * construction.
     */
    public class TestAccessor 
    {
        public void setContextHelpKeyword(String contextHelpKeyword) {
            RuleContentComponent.this.contextHelpKeyword = contextHelpKeyword;
        }
        
        public void setDefaultExecuteMode(ExecuteMode defaultExecuteMode) {
            RuleContentComponent.this.defaultExecuteMode = defaultExecuteMode;
        }        
        
        public void setInternal(boolean internal) {
            RuleContentComponent.this.internal = internal;
        }
        
        public void setTriggerProcedure(DefinitionPath triggerProcedure) {
            RuleContentComponent.this.triggerProcedure = triggerProcedure;
        }
        
        public void setIsKeyed(boolean keyed) {
            RuleContentComponent.this.keyed= keyed;
        }
        
        public void setKeyDescription(String keyDescription) {
            RuleContentComponent.this.keyDescription = keyDescription;
        }
        
        /**
         * Sets defaultExecuteMode to null, not to ON_SEVERITY_CHANGE, resets ruleType to
         * THRESHOLD, and leaves alwaysEnabled, eventRule and the three e-mail attachment fields
         * unchanged.
         */
        public void clearAll()        {
            contextHelpKeyword = null;
            defaultExecuteMode = null;
            internal  = false;
            keyed= false;
            keyDescription = null;
            snmpOID = null;
            triggerProcedure = null;
            ruleType = RuleType.THRESHOLD;
            additionalTextExpression = null;
            drilldownLocation = null;
            proceduresTriggered = null;
        }


    }
}
