/*
 * Handles alarms that the agent's own code raises and clears, rather than ones found by evaluating
 * data. raiseAlarm checks the enabled state and key exclusion, then takes severity and text from
 * the matching threshold. It builds the alarm, passes it with the owner's latest alarm to
 * updateFromExisting and hands it to the owner. With a published state it becomes an outage alarm
 * and the owner gets a new state. The rule's actions run last. clearAlarm and reEvaluate work on
 * the alarms the owner holds under the rule's definition path.
 */
package com.raldaro.adk.runtime.rule;

import com.raldaro.adk.configuration.component.Threshold;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmType;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.data.expression.ExpressionException;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.me.PublishedState;
import com.raldaro.adk.runtime.me.State;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.log.Log;

import java.util.List;

/**
 * A rule of the agent itself (connection failure, outage, procedure failure, ...; see
 * OperationalRuleType). It evaluates no data: its owner raises and clears its alarms directly.
 * Severity and text come from the rule's thresholds, the first threshold of the key or else the
 * first default one; the text given when raising becomes the alarm's detail text, and is the alarm
 * text only when the threshold has none.
 */
public class OperationalRule extends Rule
{
    private static final Log log = new Log(OperationalRule.class);

    public OperationalRule(RuntimeDefinition runtimeDefinition, RuleOwner ruleOwner) throws ExpressionException
    {
        super(runtimeDefinition, ruleOwner);
    }

    /**
     * Operational rules are raised and cleared, never evaluated.
     */
    @Override
    public List<RuleEvaluationResult> evaluate(ProcedureResult procedureResult, long overrideTimestamp,
            boolean executeActions, boolean snoozeActivated)
    {
        // Callers must use raiseAlarm, clearAlarm or reEvaluate instead, since every call here
        // fails.
        throw new UnsupportedOperationException("OperationalRule " + getName() + " cannot be evaluated");
    }

    /**
     * Raises the alarm of this rule.
     * 
     * @param alarmType the type of the alarm
     * @param keyPair the key; must be null exactly when the rule is not keyed
     * @param errorCode the error code, may be null
     * @param errorText the description of the failure
     * @param publishedState an outage state the owner goes into with this alarm, or null
     * @param highestRelatedSeverity the highest severity of related monitored entities, may be null;
     *        it raises the severity of the outage state
     * @param snoozeStateChanged true if the snooze state of the rule just changed
     * @param persistent whether the alarm is persisted
     * @return the alarm raised, or null when the rule is disabled or the key excluded
     */
    public Alarm raiseAlarm(AlarmType alarmType, KeyPair keyPair, String errorCode, String errorText,
            PublishedState publishedState, Severity highestRelatedSeverity, boolean snoozeStateChanged, boolean persistent)
    {
        if (getKeyColumn() == null)
        {
            // These checks run only with assertions enabled. Otherwise a mismatched key is not
            // caught here.
            assert keyPair == null : "key must be null for a non-keyed OperationalRule";
        }
        else
        {
            assert keyPair != null : "key must be non-null for a keyed OperationalRule";
        }
        RuleOwner ruleOwner = getRuleOwner();
        long now = System.currentTimeMillis();

        if (!isEnabled())
        {
            if (publishedState != null)
            {
                // A disabled rule raises nothing but still moves the owner into the outage state.
                // The severity is NORMAL, combined with any related severity through Severity.max.
                setState(publishedState, Severity.NORMAL, highestRelatedSeverity, now);
            }
            return null;
        }
        if (keyPair != null && isKeyIgnored(keyPair))
        {
            // An excluded key raises nothing; a standing alarm for it goes, unless it waits for
            // acknowledgement.
            Alarm latest = ruleOwner.getLatestAlarm(getDefinitionPath(), keyPair.getKey());
            if (latest != null && !latest.isRequiringAcknowledgement())
            {
                ruleOwner.clearAlarm(getDefinitionPath(), keyPair.getKey());
            }
            // The published state is not applied on this path.
            return null;
        }

        // An unkeyed rule uses the empty key pair, so the threshold lookup and the alarm always
        // have a key.
        KeyPair key = keyPair == null ? KeyPair.EMPTY_KEY_PAIR : keyPair;
        Threshold threshold = getRuleThresholdsComponent().findMatchingBooleanThreshold(key.getPrettyKey());
        // With no matching threshold, the alarm gets DISABLED severity and the caller's text.
        Severity severity = threshold == null ? Severity.DISABLED : threshold.getSeverity();
        // For example, a threshold with an empty message falls back to errorText. If that is null
        // too, the alarm text becomes "" below.
        String message = (threshold == null || Strings.isNullOrEmpty(threshold.getMessage())) ? errorText : threshold.getMessage();

        // errorText also becomes the detail text. The alarm has no value, and additional text is
        // built only for error severities.
        Alarm alarm = new Alarm(getRuntimeDefinition(), alarmType, severity, key, errorCode,
                message == null ? "" : message, null, DataType.DOUBLE, errorText, now,
                severity.isError() ? getAdditionalText(key) : null);
        if (severity.isError() && isAttachmentExpressionPresent())
        {
            alarm.setAttachmentFile(getAttachmentFile(key));
        }
        alarm.setPersistent(persistent);
        // The owner's latest matching alarm is looked up before raising, so updateFromExisting is
        // given the earlier alarm rather than this one.
        alarm.updateFromExisting(ruleOwner.findLatestAlarm(alarm));

        if (log.isDebug())
        {
            log.debug(this + ".raiseAlarm(" + key + ", " + publishedState + "): " + alarm);
        }
        if (publishedState != null)
        {
            // With a published state, the alarm is marked as an outage. The owner state is set
            // with the same severity before the owner raises it.
            alarm.setOutageAlarm(true);
            ruleOwner.raiseOutageAlarm(this, alarm, setState(publishedState, severity, highestRelatedSeverity, now),
                    snoozeStateChanged);
        }
        else
        {
            ruleOwner.raiseAlarm(this, alarm, snoozeStateChanged);
        }
        // Raised above already, so the actions do not raise it again.
        ruleOwner.executeAlarmActions(this, CollectionUtils.createList(alarm), false, snoozeStateChanged, now);
        return alarm;
    }

    /**
     * Puts the owner into the published (outage) state, with the severity raised to the highest
     * related one; the front end is told to clear its alarms.
     */
    private State setState(PublishedState publishedState, Severity severity, Severity highestRelatedSeverity, long now)
    {
        // Keeps the owner's current monitored entity name. Without a related severity the alarm
        // severity is used as is, otherwise Severity.max of the two.
        State state = new State(true, getRuleOwner().getState().getMonitoredEntityName(), publishedState,
                highestRelatedSeverity == null ? severity : Severity.max(severity, highestRelatedSeverity), now);
        getRuleOwner().setState(state);
        return state;
    }

    /**
     * Clears the alarm of this rule for the key (null for the rule's alarm without key). The
     * failure alarms of the rule's actions for the key are cleared too, unless the alarm waits
     * for acknowledgement.
     */
    public void clearAlarm(KeyPair keyPair)
    {
        String key = keyPair == null ? null : keyPair.getKey();
        // The latest alarm is read before clearing, because the acknowledgement check below needs
        // it as it was. With no alarm at all, the action alarms are cleared as well.
        Alarm latest = getRuleOwner().getLatestAlarm(getDefinitionPath(), key);
        getRuleOwner().clearAlarm(getDefinitionPath(), key);
        if (latest == null || !latest.isRequiringAcknowledgement())
        {
            clearActionAlarms(keyPair == null ? KeyPair.EMPTY_KEY_PAIR : keyPair);
        }
    }

    @Override
    public void reEvaluate(boolean executeActions, boolean snoozeActivated)
    {
        reEvaluate(executeActions, null, snoozeActivated);
    }

    /**
     * Raises the standing alarm of an unkeyed rule again, so that a changed configuration or snooze
     * and the highest related severity apply to it; a disabled rule has its alarms cleared.
     */
    public void reEvaluate(boolean executeActions, Severity highestRelatedSeverity, boolean snoozeActivated)
    {
        if (!isEnabled())
        {
            clearAlarms();
            return;
        }
        // Keyed rules keep their alarms unchanged here. Only the unkeyed alarm is raised again.
        if (getKeyColumn() != null)
        {
            return;
        }
        Alarm latest = getRuleOwner().getLatestAlarm(getDefinitionPath(), null);
        // Only an alarm with an error severity is raised again. A normal or missing one is left
        // alone.
        if (latest != null && latest.getSeverity().isError())
        {
            State state = getRuleOwner().getState();
            // The outage state is reused only if the alarm was an outage and the owner is still in
            // an outage. Otherwise the alarm is raised again as a plain one.
            PublishedState publishedState = latest.isOutageAlarm() && state != null && state.getPublishedState().isOutage()
                    ? state.getPublishedState() : null;
            // The former detail text is passed back as the error text, so the alarm keeps the
            // original failure text when the threshold has no message. Type, error code and
            // persistence carry over.
            raiseAlarm(latest.getType(), null, latest.getErrorCode(), latest.getDetailText(), publishedState,
                    highestRelatedSeverity, snoozeActivated, latest.isPersistent());
        }
    }
}
