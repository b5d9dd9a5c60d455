/*
 * Matches when any tag of the rule owner equals any configured tag, ignoring case. There is no IN
 * or NOT_IN choice, and the first shared tag ends the search.
 */
package com.raldaro.adk.configuration.alarmaction;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;

public class ConnectionTagCriterion extends AbstractCriterion
{
    @ElementList(name="Tags", entry="Tag")
    private ArrayList<String> tags;

    public ConnectionTagCriterion()
    {
    }

    public ConnectionTagCriterion(String... pTags)
    {
        tags = new ArrayList<String>(CollectionUtils.createList(pTags));
    }

    /**
     * The JSON property name is given on this getter, while the XML element list is bound on the
     * field.
     */
    @JsonProperty("Tags")
    public ArrayList<String> getTags()
    {
        return tags;
    }

    @Override
    public boolean isMatched(ActionInterface pActionInterface, RuleOwner pRuleOwner, Rule pRule, Alarm pAlarm)
    {
        for (String tag : pRuleOwner.getTags())
        {
            for (String givenTag : tags)
            {
                if (tag.equalsIgnoreCase(givenTag))
                {
                    return true;
                }
            }
        }
        // Also reached when the owner has no tags or the configured list is empty.
        return false;
    }

    @Override
    public boolean isContentSameImpl(AbstractCriterion pOtherCriterion)
    {
        ConnectionTagCriterion otherConnectionTagCriterion = (ConnectionTagCriterion)pOtherCriterion;
        // Order and case of the tags matter here.
        return tags.equals(otherConnectionTagCriterion.tags);
    }
}
