/*
 * Matches an alarm by its package and rule name against a configured list, where the set
 * comparison decides whether being listed means a match or a miss. Names are compared one at a
 * time, ignoring case, and the first hit decides.
 */
package com.raldaro.adk.configuration.alarmaction;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class AlarmNameCriterion extends AbstractCriterion
{
    @ElementList(name="Names", entry="Name")
    @JsonProperty("Names")
    private ArrayList<String> names;

    @Element
    @JsonProperty("Comparison")
    private SetComparison comparison;

    public AlarmNameCriterion()
    {
    }

    public AlarmNameCriterion(SetComparison pSetComparison, String... pNames)
    {
        comparison = pSetComparison;
        names = new ArrayList<String>(CollectionUtils.createList(pNames));
    }

    public ArrayList<String> getNames()
    {
        return names;
    }

    public SetComparison getComparison()
    {
        return comparison;
    }

    @Override
    public boolean isMatched(ActionInterface pActionInterface, RuleOwner pRuleOwner, Rule pRule, Alarm pAlarm)
    {
        // An empty list never matches, whatever the comparison.
        if (names.size() == 0)
        {
            return false;
        }
        String alarmName = pAlarm.getPackageAndRuleName();
        for (String name : names)
        {
            if (alarmName.equalsIgnoreCase(name))
            {
                // Example: names ["A"] and alarm name "a" give true with IN and false with any
                // other comparison.
                return comparison == SetComparison.IN;
            }
        }
        // Reached only when no name matched, so any comparison other than IN counts as a match.
        return comparison != SetComparison.IN;
    }


    @Override
    public boolean isContentSameImpl(AbstractCriterion pOtherCriterion)
    {
        AlarmNameCriterion otherANC = (AlarmNameCriterion)pOtherCriterion;
        // List equality here is sensitive to order and case, unlike matching.
        return comparison == otherANC.comparison && names.equals(otherANC.names);
    }
}
