/*
 * Holds one configured alarm action, with its id, name, order, criteria and operations, and runs
 * it against an alarm. Matching and the three phase methods are separate entry points that share
 * the pStopActions and pExecuted flags passed in. Each phase walks the same operation list and
 * keeps only the operations whose flags place them in that phase. Failures are caught per
 * operation, so later operations still run. The id-based key prefix ties each RuleActionFailure
 * alarm to this action, which lets createOperationalAlarmFilter find them all.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.alarmaction.AbstractCriterion;
import com.raldaro.adk.configuration.alarmaction.AbstractOperation;
import com.raldaro.adk.configuration.alarmaction.ActionInterface;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.Filter;
import com.raldaro.adk.util.ObjectUtil;
import com.raldaro.adk.util.log.AgentLogManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

/**
 * An alarm action: when an alarm meets all its criteria, its operations are run. Actions run in
 * ascending order. Operations run in three phases: those changing the alarm (suppress, decrease
 * severity), those acting on it (email, run program, ...), then those ignoring severity changes
 * (stop processing). A failing operation raises a RuleActionFailure operational alarm keyed
 * "Action/id/OperationClass/alarmKey", cleared again when the operation next succeeds.
 */
public class ActionComponent extends Component
{
    /** The phases operations run in, in this order. */
    private enum Phase
    {
        /**
         * Declaration order documents the run order, but execute only compares phases for
         * equality.
         */
        ALARM_CHANGING, ALARM_PRESERVING, SEVERITY_CHANGE_IGNORING
    }

    /**
     * The id is part of every failure-alarm key and of the filter prefix, so changing it leaves
     * earlier failure alarms outside createOperationalAlarmFilter.
     */
    @Attribute
    private String id;

    @Attribute
    private String name;

    /**
     * Also compared in isContentSameImpl, so changing only the order counts as a content change.
     */
    @Attribute
    private int order;

    /**
     * Null when the element is absent from the XML; getCriteria turns that into an empty list.
     */
    @Element(required = false)
    private Criteria criteria;

    @Element(required = false)
    private Operations operations;

    public ActionComponent()
    {
    }

    /**
     * The lists are copied; the criteria are sorted so that those checking the alarm later come
     * last.
     */
    public ActionComponent(String pId, String pName, int pOrder, List<AbstractCriterion> pCriteria, List<AbstractOperation> pOperations)
    {
        id = pId;
        name = pName;
        order = pOrder;
        criteria = new Criteria(pCriteria);
        operations = new Operations(pOperations);
    }

    /**
     * A copy of basis with another name.
     */
    public ActionComponent(ActionComponent basis, String pName)
    {
        this(basis.id, pName, basis.order, basis.getCriteria(), basis.getOperations());
    }

    /**
     * A copy of basis with another order.
     */
    public ActionComponent(ActionComponent basis, int pOrder)
    {
        this(basis.id, basis.name, pOrder, basis.getCriteria(), basis.getOperations());
    }

    /**
     * A copy of basis with one more operation at the end.
     */
    public ActionComponent(ActionComponent basis, AbstractOperation additionalOperation)
    {
        this(basis.id, basis.name, basis.order, basis.getCriteria(), basis.getOperations());
        // Grows the list held by this instance, so the added operation runs last within its phase.
        operations.getOperations().add(additionalOperation);
    }

    @Override
    public ComponentType getComponentType()
    {
        return ComponentType.ACTION;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public int getOrder()
    {
        return order;
    }

    /**
     * @return the live list of criteria, or an empty list if there are none
     */
    public List<AbstractCriterion> getCriteria()
    {
        return criteria == null ? Collections.<AbstractCriterion>emptyList() : criteria.getCriteria();
    }

    /**
     * @return the live list of operations, or an empty list if there are none
     */
    public List<AbstractOperation> getOperations()
    {
        // Both the wrapper and the list it holds are checked for null, so callers can always
        // iterate the result.
        final List<AbstractOperation> list = operations == null ? null : operations.getOperations();
        return list == null ? Collections.<AbstractOperation>emptyList() : list;
    }

    /**
     * An alarm matches when every criterion matches it. Normal alarms are kept away from criteria
     * ignoring them, and match only when some criterion taking normal alarms (such as
     * AlarmClearedCriterion) matches.
     */
    public boolean isAlarmMatched(ActionInterface pActionInterface, RuleOwner pRuleOwner, Rule pRule, Alarm pAlarm)
    {
        // An alarm at or below NORMAL counts as normal. The effective severity is used here, while
        // execute tests the raw severity.
        final boolean normal = pAlarm.getEffectiveSeverity().compareTo(Severity.NORMAL) <= 0;
        boolean normalMatched = false;
        for (final AbstractCriterion criterion : getCriteria())
        {
            // A skipped criterion neither fails the match nor counts as matching.
            if (normal && criterion.isIgnoringNormalAlarms())
            {
                continue;
            }
            if (!criterion.isMatched(pActionInterface, pRuleOwner, pRule, pAlarm))
            {
                return false;
            }
            // Set only after a criterion has actually run and matched. A normal alarm with no
            // criteria, or with only criteria that ignore normal alarms, is therefore never
            // matched.
            normalMatched = normal;
        }
        // For example, with an empty criteria list a non-normal alarm returns true and a normal
        // one returns false.
        return !normal || normalMatched;
    }

    /**
     * Runs the operations that change the alarm, such as suppressing it.
     */
    public void executeAlarmChangingOperations(ActionInterface pActionInterface, RuleOwner pRuleOwner, Rule pRule, Alarm pAlarm,
                                               AtomicBoolean pStopActions, AtomicBoolean pExecuted)
    {
        execute(Phase.ALARM_CHANGING, pActionInterface, pRuleOwner, pRule, pAlarm, pStopActions, pExecuted);
    }

    /**
     * Runs the operations that act on the alarm without changing it, such as sending an email.
     */
    public void executeAlarmPreservingOperations(ActionInterface pActionInterface, RuleOwner pRuleOwner, Rule pRule, Alarm pAlarm,
                                                 AtomicBoolean pStopActions, AtomicBoolean pExecuted)
    {
        execute(Phase.ALARM_PRESERVING, pActionInterface, pRuleOwner, pRule, pAlarm, pStopActions, pExecuted);
    }

    /**
     * Runs the operations that ignore severity changes, such as stopping further actions.
     */
    public void executeSeverityChangeIgnoringOperations(ActionInterface pActionInterface, RuleOwner pRuleOwner, Rule pRule, Alarm pAlarm,
                                                        AtomicBoolean pStopActions, AtomicBoolean pExecuted)
    {
        execute(Phase.SEVERITY_CHANGE_IGNORING, pActionInterface, pRuleOwner, pRule, pAlarm, pStopActions, pExecuted);
    }

    /**
     * Runs the operations of one phase in their order and sets pExecuted if any ran. Operations
     * changing the alarm are not run on normal alarms unless they ask to be.
     */
    private void execute(Phase phase, ActionInterface pActionInterface, RuleOwner pRuleOwner, Rule pRule, Alarm pAlarm,
                         AtomicBoolean pStopActions, AtomicBoolean pExecuted)
    {
        for (final AbstractOperation operation : getOperations())
        {
            // The alarm-changing flag wins over the severity-ignoring flag; an operation with
            // neither flag falls into the preserving phase.
            final Phase operationPhase = operation.isChangingAlarmState() ? Phase.ALARM_CHANGING
                    : (operation.isIgnoringSeverityChange() ? Phase.SEVERITY_CHANGE_IGNORING : Phase.ALARM_PRESERVING);
            // The normal-alarm exclusion applies only to the alarm-changing phase; the other
            // phases run on normal alarms too.
            if (operationPhase != phase || (phase == Phase.ALARM_CHANGING
                    && pAlarm.getSeverity().compareTo(Severity.NORMAL) <= 0 && !operation.isExecutedForNormalAlarms()))
            {
                continue;
            }
            // Built once, so the same key both clears and raises the failure alarm for this
            // operation and alarm.
            final KeyPair operationalRuleKey = createOperationalRuleKey(operation, pAlarm.getKey());
            // Set before the run, so pExecuted records the attempt even when the operation throws.
            pExecuted.set(true);
            try
            {
                operation.execute(pActionInterface, pAlarm, pRule, pRuleOwner, operationalRuleKey, pStopActions);
                // Clearing after every success, whether or not a failure alarm exists, is how an
                // earlier failure gets resolved.
                pRuleOwner.clearOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE, operationalRuleKey);
            }
            catch (Exception exception)
            {
                final String message = "Action '" + name + "' failed to run " + operation + " : "
                        + ADKException.getUserFriendlyMessage(exception);
                // Every failure is logged, including those for which no failure alarm is raised
                // below.
                AgentLogManager.logAction(AgentLogManager.LogLevel.ERROR, pRule, pAlarm, this, operation, message);
                // No failure alarm about a failure alarm, so a failing action cannot feed itself.
                if (!pAlarm.isRuleActionFailure())
                {
                    pRuleOwner.raiseOperationalAlarm(OperationalRuleType.RULE_ACTION_FAILURE, operationalRuleKey, "", message, null, true);
                }
            }
        }
    }

    /**
     * @param pOperation the operation concerned
     * @param pKey the key of the alarm it ran for; null counts as empty
     * @return the key of the RuleActionFailure alarm for the operation, "Action/id/OperationClass/key"
     */
    public KeyPair createOperationalRuleKey(AbstractOperation pOperation, String pKey)
    {
        // For example, id "A1", a WriteToEventLogOperation and alarm key "disk" give
        // "Action/A1/WriteToEventLogOperation/disk".
        return new KeyPair(getOperationalRuleKeyPrefix() + pOperation.getClass().getSimpleName() + "/" + (pKey == null ? "" : pKey));
    }

    /**
     * @return a filter matching the RuleActionFailure alarms raised for this action's operations
     */
    public Filter<Alarm> createOperationalAlarmFilter()
    {
        final String prefix = getOperationalRuleKeyPrefix();
        return new Filter<Alarm>()
        {
            @Override
            public boolean matches(Alarm alarm)
            {
                return alarm.isRuleActionFailure() && alarm.getKey() != null && alarm.getKey().startsWith(prefix);
            }
        };
    }

    private String getOperationalRuleKeyPrefix()
    {
        // The trailing slash keeps action "A1" from matching keys of action "A10".
        return "Action/" + id + "/";
    }

    @Override
    protected boolean isContentSameImpl(Component obj)
    {
        final ActionComponent other = (ActionComponent) obj;
        // The scalar fields are checked first, so the lists are only compared when these agree.
        if (order != other.order || !ObjectUtil.equal(id, other.id, name, other.name))
        {
            return false;
        }
        final List<AbstractCriterion> otherCriteria = other.getCriteria();
        final List<AbstractOperation> otherOperations = other.getOperations();
        // Sizes are compared first so the index loops can read both lists safely. Elements are
        // compared by position, so the same entries in another order count as different.
        if (getCriteria().size() != otherCriteria.size() || getOperations().size() != otherOperations.size())
        {
            return false;
        }
        for (int index = 0; index < otherCriteria.size(); index++)
        {
            if (!getCriteria().get(index).isContentSame(otherCriteria.get(index)))
            {
                return false;
            }
        }
        for (int index = 0; index < otherOperations.size(); index++)
        {
            if (!getOperations().get(index).isContentSame(otherOperations.get(index)))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString()
    {
        return super.toString() + "(" + id + ", " + name + ", " + order + ")";
    }
}
