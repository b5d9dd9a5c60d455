package com.raldaro.adk.configuration.alarmaction;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.service.license.LicenseService;

import java.util.concurrent.atomic.AtomicBoolean;

import org.simpleframework.xml.Root;

/**
 * <b>Operation</b> represent actions that are taken when alarm matches defined conditions. One task
 * can contains multiple operations. Operations are one of the main parts of the tasks.
 *
 */
@JsonPropertyOrder({
        "Type"
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "Type")
@JsonSubTypes({
        // Each name here must equal the subclass's simple name, which getType writes as "Type".
        // Renaming an operation class without updating its entry breaks reading stored operations.
        @JsonSubTypes.Type(value = EmailOperation.class, name="EmailOperation"),
        @JsonSubTypes.Type(value = SnmpOperation.class, name="SnmpOperation"),
        @JsonSubTypes.Type(value = SuppressOperation.class, name="SuppressOperation"),
        @JsonSubTypes.Type(value = DecreaseSeverityOperation.class, name="DecreaseSeverityOperation"),
        @JsonSubTypes.Type(value = ExecuteSQLOperation.class, name="ExecuteSQLOperation"),
        @JsonSubTypes.Type(value = WriteToEventLogOperation.class, name="WriteToEventLogOperation"),
        @JsonSubTypes.Type(value = RunProgramOperation.class, name="RunProgramOperation"),
        @JsonSubTypes.Type(value = RunPowerShellScriptOperation.class, name="RunPowerShellScriptOperation"),
        @JsonSubTypes.Type(value = RunActionsAgainOperation.class, name="RunActionsAgainOperation"),
        @JsonSubTypes.Type(value = StopProcessingOperation.class, name="StopProcessingOperation")
}) @Root(name="Operation")
public abstract class AbstractOperation
{
    // Not final, unlike the criterion version, so a subclass may replace these checks. Null or an
    // operation of another class is never the same.
    public boolean isContentSame(AbstractOperation pOther)
    {
        // The same instance is always the same content; this is checked before the class test.
        if (this == pOther) return true;
        // Different classes never match, so isContentSameImpl may cast its argument to its own
        // class.
        if (pOther == null || this.getClass().equals(pOther.getClass()) == false)
        {
            return false;
        }
        return isContentSameImpl(pOther);
    }

    // Through isContentSame this is reached only with a non-null argument of the same class, so
    // implementations cast pOther directly.
    public abstract boolean isContentSameImpl(AbstractOperation pOther);

    // pStopOperations is a mutable flag shared with the caller, so the operation can report back
    // through it. Failures surface as ADKException.
    public abstract void execute(ActionInterface pActionInterface, Alarm pAlarm, Rule pRule, RuleOwner pRuleOwner, KeyPair pKeyPair, AtomicBoolean pStopOperations) throws ADKException;

    /**
     * Check if this operation can be executed.
     *
     * @param pLicenseService library to check licensed feature
     * @return <code>true</code> if this operation is licensed
     */
    public abstract boolean isExecutedForEdition(LicenseService pLicenseService);

    /**
     * Check if this operation can be executed on normal alarm.
     * Default implementation returns false.
     * @return <code>true</code> if this operation should be executed on all alarms including normal alarms
     */
    public boolean isExecutedForNormalAlarms()
    {
        return false;
    }

    /**
     * Return <code>true</code> if severity change in Operation is ignored. Ignored severity change do not
     * modify main alarm severity, but target which is executing operation could decide on this settings
     * how alarms severity should be changed.
     * Default implementation returns <code>false</code>
     * @return <code>true</code> if severity change is ignored.
     * @see DecreaseSeverityOperation
     */
    public boolean isIgnoringSeverityChange()
    {
        return false;
    }

    /**
     * Return <code>true</code> if this operation is changing alarm state indirectly, and should be taken into consideration
     * while checking if another operation would change alarm.
     * Default implementation returns false.
     * @return <code>true</code> if this operation can indirectly change alarm state
     * @see DecreaseSeverityOperation
     */
    public boolean isChangingAlarmState()
    {
        return false;
    }


    /**
     * Provides human readable information about operation without content.
     * @return simple name of class
     */
    public String toString()
    {
        return this.getClass().getSimpleName();
    }

    /**
     * Return simple name of used operation class.
     * @return simple name of class
     */
    @JsonProperty("Type")
    protected final String getType()
    {
        // Serialized as the "Type" property; it must equal the subtype name registered above for
        // this class.
        return this.getClass().getSimpleName();
    }
}
