package com.raldaro.adk.configuration.alarmaction;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.simpleframework.xml.ElementList;

/**
 * It allow checking alarm by keys. Additionally wildcards are supported within keys.
 * * match 0 or more arbitrary character
 * ? match one arbitrary character
 *
 */
public class AlarmKeyCriterion extends AbstractCriterion
{
    /**
     * Compared case-insensitively with the alarm's pretty key; "*" and "?" act as wildcards.
     */
    @ElementList(name="Keys", entry="Key")
    @JsonProperty("Keys")
    private ArrayList<String> keys;

    /**
     * Mapping between pattern and Pattern, used in creating key pattern.
     */
    private Map<String, Pattern> keyPatternMap = null;

    public AlarmKeyCriterion()
    {
    }

    public AlarmKeyCriterion(String... pKeys)
    {
        keys = new ArrayList<String>(CollectionUtils.createList(pKeys));
    }

    public ArrayList<String> getKeys()
    {
        return keys;
    }

    @Override
    public boolean isMatched(ActionInterface pActionInterface, RuleOwner pRuleOwner, Rule pRule, Alarm pAlarm)
    {
        String currentAlarmKey = pAlarm.getPrettyKey();
        // An alarm without a pretty key never matches.
        if (currentAlarmKey != null)
        {
            for (String key : keys)
            {
                // Plain equality is tried first, so a key holding "*" or "?" also matches that
                // literal text.
                if (key.equalsIgnoreCase(currentAlarmKey))
                {
                    return true;
                }
                else if ((key.contains("?") || key.contains("*")) && isMatchedByWildcard(key, currentAlarmKey))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check given key against current alarm key in case insensitive way. Instead of plain string comparison
     * wildcards are also interpreted.
     * @param pKey defined in criteria
     * @param pCurrentAlarmKey of this alarm
     * @return TRUE if given key is equal to current alarm key, else FALSE
     */
    private boolean isMatchedByWildcard(String pKey, String pCurrentAlarmKey)
    {
        if (keyPatternMap == null)
        {
            // Created on first wildcard use, so criteria without wildcards never allocate it.
            keyPatternMap = new HashMap<String, Pattern>(8, 0.5f);
        }
        Pattern pattern = keyPatternMap.get(pKey);
        if (pattern == null)
        {
            // Example: "Disk*Free?" becomes a pattern matching "diskAFree1" regardless
            // of case; all other characters are taken literally.
            String regExp = toRegExp(pKey);
            pattern = Pattern.compile(regExp, Pattern.CASE_INSENSITIVE);
            // Cached per key, so each wildcard key is compiled only once.
            keyPatternMap.put(pKey, pattern);
        }
        // matches() requires the whole alarm key to fit the pattern, not just a part of it.
        return pattern.matcher(pCurrentAlarmKey).matches();
    }

    /**
     * Turns a key with the wildcards '*' and '?' into a regular expression that takes every other
     * character literally.
     */
    public static String toRegExp(String pKey)
    {
        StringBuilder regExp = new StringBuilder();
        for (char c : pKey.toCharArray())
        {
            if (c == '*')
            {
                regExp.append(".*");
            }
            else if (c == '?')
            {
                regExp.append('.');
            }
            else
            {
                regExp.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return regExp.toString();
    }

    @Override
    public boolean isContentSameImpl(AbstractCriterion pOtherCriterion)
    {
        AlarmKeyCriterion otherAlarmKeyCriterion = (AlarmKeyCriterion)pOtherCriterion;
        // Order and case count: the same keys in another order are not the same content.
        return keys.equals(otherAlarmKeyCriterion.keys);
    }
}
