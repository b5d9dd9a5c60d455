package com.raldaro.adk.configuration.component;

import com.raldaro.adk.configuration.alarmaction.AlarmKeyCriterion;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.xml.XMLHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jdom.Element;
import org.simpleframework.xml.ElementList;

/**
 * In DLA a DataModel is a tree of Definitions. A Definition is a collection of Components. In the DataModel, this
 * will be serialized as a tree with Definition elements. Each Component will be serialized inside a Definition.
 * <p/>
 * This class represents a Collection Of Exclusions (keys to ignore) for a Rule
 */
public class RuleExclusionsComponent extends Component
{
    @ElementList
    private List<String> exclusions = new ArrayList<String>();

    /**
     * Maps each wildcard exclusion text to its compiled pattern. It is keyed on the exclusion text
     * itself, so a cached pattern always belongs to the text it was built from.
     */
    private Map<String,Pattern> exclusionsPatternMap = null; // will be lazily initialised when we test if a key is ignored because of exclusion.

    public RuleExclusionsComponent()
    {
    }

    public RuleExclusionsComponent(Collection<String> pExclusions)
    {
        // Copies the given collection, so later changes by the caller do not alter this component.
        this.exclusions = new ArrayList<String>(pExclusions);
    }

    /**
     * Returns the component type
     *
     * @return the component type.
     */
    public ComponentType getComponentType()
    {
        return ComponentType.RULE_EXCLUSIONS;
    }

    protected boolean isContentSameImpl(Component other)
    {
        // Compares the lists by position, so the same exclusions in another order count as
        // different content.
        return exclusions.equals(((RuleExclusionsComponent) other).exclusions);
    }


    /**
     * Exclusions are tested in list order and the first hit wins. Exclusions without '?' or '*'
     * are only compared as exact text.
     */
    public boolean isKeyIgnored(KeyPair pKeyPair)
    {
        // A null key pair is passed on as a null key.
        String key = (pKeyPair == null) ? null : pKeyPair.getPrettyKey();

        for (String exclusion : this.exclusions)
        {
            // first do the obvious: see if key is exactly the exclusion
            if (Strings.isSame(exclusion, key, false))
                return true;
            // otherwise it might be a wildcard that we are matching with the rule
            else if ( (exclusion != null) && ( (exclusion.indexOf('?') >= 0) || (exclusion.indexOf('*') >= 0 )) )
            {
                if (isKeyIgnoredByWildcard(exclusion, key))
                {
                    return true; // we've found a match with  wildcard pattern: return immediately, no point testing other wildcards
                }
            }
        }
        return false;
    }

    /**
     * Matches the key against the exclusion, treating '*' and '?' as wildcards, ignoring case.
     * Compiled patterns are cached per exclusion.
     */
    private boolean isKeyIgnoredByWildcard(String exclusion, String key)
    {
        if (this.exclusionsPatternMap == null)
            this.exclusionsPatternMap = new HashMap<String,Pattern>(8, 0.5f);

        Pattern pattern = this.exclusionsPatternMap.get(exclusion);

        if (pattern == null)
        {
            // Only '*' and '?' are translated, e.g. "disk*" becomes "disk.*" and "c?" becomes
            // "c.". Any other character is matched literally.
            String regExp = AlarmKeyCriterion.toRegExp(exclusion);
            pattern = Pattern.compile(regExp, Pattern.CASE_INSENSITIVE);
            this.exclusionsPatternMap.put(exclusion, pattern);
        }
        // matches() requires the whole key to fit, so "disk*" does not ignore "mydisk1".
        return key != null && pattern.matcher(key).matches();
    }


    public Collection<String> getExclusions()
    {
        // Read-only view over the live list.
        return Collections.unmodifiableCollection(this.exclusions);
    }



    public static RuleExclusionsComponent getExclusionsFromOldRuleXML(Element elmRule)
    {
        List<String> exclusions  = new ArrayList<String>();
        Element elmExclusions = elmRule.getChild("ignored-keys");
        if (elmExclusions != null)
        {
            // Each key element's text becomes one exclusion. A rule without ignored-keys yields an
            // empty component.
            for (Element elmExclusion : XMLHelper.cast(elmExclusions.getChildren("key")))
                exclusions.add(elmExclusion.getText());
        }

        return new RuleExclusionsComponent(exclusions);
    }


    @Override
    public boolean isEmpty()
    {
        return exclusions == null || exclusions.isEmpty();
    }

    /**
     * A Component is removable if it has the same content as the component in the nearest ancestor Definition
     * @return  {@code true} if the content of the component is the same as the nearest Ancestor declaring a component of this type, otherwise {@code false}.
     */
    @Override
    public boolean isRemovable()
    {
        return isSameAsHigher();
    }
}
