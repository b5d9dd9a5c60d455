/*
 * Matches the string from the rule owner's getMETechnologyAndBrand against a configured list of
 * types, where the set comparison decides whether being listed means a match or a miss. Matching
 * ignores case and stops at the first listed type that equals the owner's string.
 */
package com.raldaro.adk.configuration.alarmaction;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class ConnectionTypeCriterion extends AbstractCriterion {
    @ElementList(name = "Types", entry = "Type")
    @JsonProperty("Types")
    private ArrayList<String> types;

    @Element
    @JsonProperty("Comparison")
    private SetComparison comparison;

    public ConnectionTypeCriterion() {
    }

    public ConnectionTypeCriterion(String[] pTypes, SetComparison pSetComparison) {
        // Copies the array into a new list in the same order, so later changes to the array do not
        // reach the criterion.
        this.types = new ArrayList<String>();
        for(String type : pTypes){
            types.add(type);
        }
        comparison = pSetComparison;
    }

    public boolean isMatched(ActionInterface pActionInterface, RuleOwner pRuleOwner, Rule pRule, Alarm pAlarm) {
        // An empty list never matches, whatever the comparison.
        if (types.size() == 0) {
            return false;
        }
        String meType = pRuleOwner.getMETechnologyAndBrand();
        for (String type : types) {
            if (meType.equalsIgnoreCase(type)) {
                return comparison == SetComparison.IN;
            }
        }
        // No type matched, so NOT_IN or any other comparison that is not IN counts as a match.
        return comparison != SetComparison.IN;
    }


    @Override
    public boolean isContentSameImpl(AbstractCriterion pOtherCriterion) {
        ConnectionTypeCriterion otherConnectionTypeCriterion = (ConnectionTypeCriterion) pOtherCriterion;
        return types.equals(otherConnectionTypeCriterion.types) &&
                comparison == otherConnectionTypeCriterion.comparison;
    }

    public List<String> getTypes() {
        return types;
    }

    public SetComparison getComparison() {
        return comparison;
    }
}
