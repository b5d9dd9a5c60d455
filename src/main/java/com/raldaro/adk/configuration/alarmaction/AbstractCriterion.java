package com.raldaro.adk.configuration.alarmaction;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;

import org.simpleframework.xml.Root;

/**
 * <b>Criterion</b> represent specific condition of a rule {@link Alarm}.
 * Criteria are one of the main parts of the tasks.
 */
@JsonPropertyOrder({
        "Type"
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "Type")
@JsonSubTypes({
        // Each name here must equal the subclass's simple name, because getType writes that name
        // as "Type" and readers use this table to pick the class. Renaming a subclass without
        // updating its entry breaks reading stored criteria.
        @JsonSubTypes.Type(value = AlarmActiveCriterion.class, name = "AlarmActiveCriterion"),
        @JsonSubTypes.Type(value = AlarmClearedCriterion.class, name = "AlarmClearedCriterion"),
        @JsonSubTypes.Type(value = AlarmKeyCriterion.class, name="AlarmKeyCriterion"),
        @JsonSubTypes.Type(value = AlarmNameCriterion.class, name="AlarmNameCriterion"),
        @JsonSubTypes.Type(value = AlarmValueCriterion.class, name="AlarmValueCriterion"),
        @JsonSubTypes.Type(value = ConnectionTagCriterion.class, name="ConnectionTagCriterion"),
        @JsonSubTypes.Type(value = ConnectionTypeCriterion.class, name="ConnectionTypeCriterion"),
        @JsonSubTypes.Type(value = DateCriterion.class, name="DateCriterion"),
        @JsonSubTypes.Type(value = DayOfWeekCriterion.class, name="DayOfWeekCriterion"),
        @JsonSubTypes.Type(value = MessageCriterion.class, name="MessageCriterion"),
        @JsonSubTypes.Type(value = MonitoredEntityCriterion.class, name="MonitoredEntityCriterion"),
        @JsonSubTypes.Type(value = SeverityCriterion.class, name="SeverityCriterion"),
        @JsonSubTypes.Type(value = TimeCriterion.class, name="TimeCriterion"),
        @JsonSubTypes.Type(value = UnacknowledgedAlarmCriterion.class, name="UnacknowledgedAlarmCriterion"),
}) @Root(name="Criterion")
public abstract class AbstractCriterion
{

    /**
     * Determine if criterion match given alarm. Content of the criterion should not be modified during this method.
     * @param pActionInterface for which action this is checked
     * @param pRuleOwner representing package from which alarm originates
     * @param pRule representing rule from which alarm originates
     * @param pAlarm that should be compared against
     * @return true if criterion is matched, else false
     */
    public abstract boolean isMatched(ActionInterface pActionInterface, RuleOwner pRuleOwner, Rule pRule, Alarm pAlarm);

    /**
     * Check if content of the criterion is the same as given criterion.
     * @param pOtherCriterion that should be compared against
     * @return true if they are consider same, else false.
     */
    public final boolean isContentSame(AbstractCriterion pOtherCriterion)
    {
        // Criteria of different classes are never the same, so isContentSameImpl may cast its
        // argument to its own class without a check.
        if ((pOtherCriterion == null) || (this.getClass().equals(pOtherCriterion.getClass()) == false))
        {
            return false;
        }
        return isContentSameImpl(pOtherCriterion);
    }

    /**
     * Check if content of the criterion is the same as given criterion. To achieve this basic check are performing before this method.
     * @param pOtherCriterion that should be compared against
     * @return true if they are consider same, else false
     */
    public abstract boolean isContentSameImpl(AbstractCriterion pOtherCriterion);

    /**
     * Return simple name of used criterion class.
     * @return simple name of class
     */
    @JsonProperty("Type")
    protected final String getType()
    {
        // Serialized as the "Type" property; it must equal the subtype name registered above for
        // this class.
        return this.getClass().getSimpleName();
    }

    /**
     * @return true only if this criterion ignoring normal alarms, false if normal alarms should be passed to this criterion.
     */
    public boolean isIgnoringNormalAlarms()
    {
        // By default normal alarms are kept away from the criterion; subclasses that must see
        // them, such as AlarmClearedCriterion, override this.
        return true;
    }

    /**
     * Inform if criterion need to be batched. Criterion that need to be batched need to have implemented
     * {@link #isMatched} to return false and in Rule to give feedback that another check is required.
     * @return true if criterion should be batched, else false
     */
    public boolean isCheckingAlarmLater()
    {
        return false;
    }

    /**
     *
     * @return <code>1</code> if {@link #isCheckingAlarmLater} is true and <code>0</code> if {@link #isCheckingAlarmLater} is false
     * With this implementation, AbstractCriteria for which {@link #isCheckingAlarmLater()} returns true will appear last in the sorted list.
     */
    public int sortableIsCheckingAlarmLater() {
        // Example: criteria returning 0, 1, 0 sort by this key to 0, 0, 1, so criteria that defer
        // their answer appear after the immediate ones.
        return isCheckingAlarmLater() ? 1 : 0;
    }

    /**
     * Provides human readable information about criterion without content.
     * @return simple name of class
     */
    public String toString()
    {
        return this.getClass().getSimpleName();
    }

}
