/*
 * Matches an alarm whose condition is over and that was not suppressed; it asks for normal alarms
 * too, since the base default skips them.
 */
package com.raldaro.adk.configuration.alarmaction;

import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;

public class AlarmClearedCriterion extends AbstractCriterion
{
    @Override
    public boolean isMatched(ActionInterface iActionInterface, RuleOwner pRuleOwner, Rule pRule, Alarm pAlarm)
    {
        return pAlarm.isConditionOver() && (pAlarm.isSuppressed() == false);
    }

    @Override
    public boolean isContentSameImpl(AbstractCriterion pOtherCriterion)
    {
        // There is no content, so the class check in isContentSame is enough.
        return true;
    }

    @Override
    public boolean isIgnoringNormalAlarms()
    {
        return false;
    }
}
