/*
 * Compares the alarm's numeric value with one or two configured bounds, chosen by the comparison
 * type: near-equality, at most, at least, or inside or outside a closed range. Only IN_RANGE and
 * NOT_IN_RANGE read value2.
 */
package com.raldaro.adk.configuration.alarmaction;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;

import org.simpleframework.xml.Element;

public class AlarmValueCriterion extends AbstractCriterion
{
    @Element
    @JsonProperty("Value1")
    private double value1;
    @Element
    @JsonProperty("Value2")
    private double value2;
    @Element
    @JsonProperty("Comparison")
    private ValueComparison comparison;

    public AlarmValueCriterion()
    {
    }

    public AlarmValueCriterion(double pValue1, double pValue2, ValueComparison pValueComparison)
    {
        value1 = pValue1;
        value2 = pValue2;
        comparison = pValueComparison;
    }

    @Override
    public boolean isMatched(ActionInterface pActionInterface, RuleOwner pRuleOwner, Rule pRule, Alarm pAlarm)
    {
        switch (comparison)
        {
            case EQ:
                // A relative tolerance would be zero when value1 is zero, so an absolute tolerance
                // of 0.001 is used instead. Example: value1 200 gives a tolerance of 0.2, so
                // 199.85 matches and 199.7 does not.
                if (value1 == 0.0)
                {
                    // Compare the absolute difference only
                    return Math.abs(pAlarm.getValueAsdouble() - value1) <= 0.001;
                }
                else
                {
                    // Treat the values as equal if their difference is at most 0.1%
                    return Math.abs(pAlarm.getValueAsdouble() - value1) <= Math.abs(value1) * 0.001;
                }
            case LE:
                return pAlarm.getValueAsdouble() <= value1;
            case GE:
                return pAlarm.getValueAsdouble() >= value1;
            // Both bounds are inclusive: value1 10 and value2 20 match both 10 and 20.
            case IN_RANGE:
                return value1 <= pAlarm.getValueAsdouble() && pAlarm.getValueAsdouble() <= value2;
            case NOT_IN_RANGE:
                // Exact negation of the range test, so the bounds themselves never match here.
                return (value1 <= pAlarm.getValueAsdouble() && pAlarm.getValueAsdouble() <= value2) == false;
            default:
                break;
        }
        // Any comparison not handled above yields no match.
        return false;
    }

    @Override
    public boolean isContentSameImpl(AbstractCriterion pOtherCriterion)
    {
        AlarmValueCriterion otherAVC = (AlarmValueCriterion)pOtherCriterion;
        return comparison == otherAVC.comparison && value1 == otherAVC.value1 && value2 == otherAVC.value2;
    }
}
