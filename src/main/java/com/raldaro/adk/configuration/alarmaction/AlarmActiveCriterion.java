package com.raldaro.adk.configuration.alarmaction;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;

import org.simpleframework.xml.Attribute;

/**
 * This criterion is matched when alarm was active for period longer than {@link #timeActive} milliseconds.
 * Alarm can be immediately cleared and if period it was not active do not reach the {@link #timeActive} this criterion
 * is not matched and will not raised more alarms even if alarm was active by {@link #timeActive} milliseconds later.
 *
 */
public class AlarmActiveCriterion extends AbstractCriterion
{
    /**
     * Milliseconds, counted from the alarm's first raise time. Stored as an XML attribute and as
     * JSON "TimeActive".
     */
    @Attribute
    @JsonProperty("TimeActive")
    private long timeActive;

    /**
     * Used by the XML and JSON readers, which fill timeActive afterwards.
     */
    public AlarmActiveCriterion()
    {
    }

    /**
     * Create criterion for alarm which must be active at least <code>pTimeActive</code> milliseconds.
     * @param pTimeActive needed for criteria. It should be over 0, but it is not checked
     */
    public AlarmActiveCriterion(long pTimeActive)
    {
        timeActive = pTimeActive;
    }

    public long getTimeActive()
    {
        return timeActive;
    }

    @Override
    public boolean isMatched(ActionInterface pActionInterface, RuleOwner pRuleOwner, Rule pRule, Alarm pAlarm)
    {
        long firstRaisedTime = pAlarm.getTimeFirstRaised();
        // Example: first raised at 10000, timeActive 5000, now 12000. 2000 < 5000, so there is no
        // match and a recheck is requested for 15000.
        if (System.currentTimeMillis() - firstRaisedTime >= timeActive)
        {
            return true;
        }
        else
        {
            /**
             * Criterion does not match, but alarm should be rerun later to check if criterion is matched.
             */
            pActionInterface.checkAlarmLater(pRule, pAlarm, firstRaisedTime + timeActive);
            return false;
        }
    }

    @Override
    public boolean isContentSameImpl(AbstractCriterion pOtherCriterion)
    {
        AlarmActiveCriterion otherAlarmActiveCriterion = (AlarmActiveCriterion)pOtherCriterion;
        return timeActive == otherAlarmActiveCriterion.timeActive;
    }

    @Override
    public boolean isCheckingAlarmLater()
    {
        // Sorts this criterion after others, since it can defer its answer through
        // checkAlarmLater.
        return true;
    }
}
