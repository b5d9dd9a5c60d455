package com.raldaro.adk.configuration.component;

import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.configuration.MessageHandlerImpl;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleType;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;
import com.raldaro.adk.util.xml.XMLHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.core.Commit;

/**
 * Default thresholds plus per-key threshold lists. A key's list is tried before the defaults.
 */
public class RuleThresholdsComponent extends Component
{
	/**
	 * Order matters: the first matching threshold wins, and sameness compares by position.
	 */
	@ElementList
	private List<Threshold> thresholds = new ArrayList<Threshold>();

    // The key of the map is serialized as the attribute "key"; each entry is a ThresholdList.
	@ElementMap(required = false, key = "key", attribute = true )
	private Map<String, ThresholdList> keyedThresholds = new CaseInsensitiveHashMap<ThresholdList>(4, 0.5f); // map of collection of Thresholds keyed on key

    public RuleThresholdsComponent()
    {
    }

    public RuleThresholdsComponent(Collection<Threshold> pThresholds)
    {
        // Copies the given collection, so the caller's later changes do not reach this component.
        this.thresholds = new ArrayList<Threshold>(pThresholds);
    }

    public RuleThresholdsComponent(Collection<Threshold> pThresholds, Map<String, List<Threshold>> pKeyedThresholds)
    {
        this.thresholds = new ArrayList<Threshold>(pThresholds);
        // Each list is wrapped in a ThresholdList. Because the map ignores case, keys differing
        // only in case keep whichever is iterated last.
        for(Map.Entry<String, List<Threshold>> keyedThresholdList: pKeyedThresholds.entrySet()) {
            this.keyedThresholds.put(keyedThresholdList.getKey(), new ThresholdList(keyedThresholdList.getValue()));
        }
    }

    public RuleThresholdsComponent(Map<String, List<Threshold>> pKeyedThresholds)
    {
        for(Map.Entry<String, List<Threshold>> keyedThresholdList: pKeyedThresholds.entrySet()) {
            this.keyedThresholds.put(keyedThresholdList.getKey(), new ThresholdList(keyedThresholdList.getValue()));
        }
    }

    /**
     * Commit is used as post-initialiser, to support a case-insensitive hash map.
     */
    @Commit
    public void commit()
    {
        // Deserialization may leave a plain map here. It is rebuilt as case-insensitive, with
        // capacity 16 and load factor 0.5, so keyed lookups ignore case.
        if (! (this.keyedThresholds instanceof CaseInsensitiveHashMap))
        {
            Map<String, ThresholdList> oldKeyedThresholds = this.keyedThresholds;

            this.keyedThresholds = new CaseInsensitiveHashMap<ThresholdList>(16, 0.5f);
            this.keyedThresholds.putAll(oldKeyedThresholds);
        }
    }
    
    /**
     * Returns the component type
     * @return the component type.
     */
    public ComponentType getComponentType()
    {
        return ComponentType.RULE_THRESHOLDS;
    }

    /**
     * Check if component content is same. It checks thresholds and keyed thresholds, but the maximum is ignored
     * when the rule's type is not THRESHOLD, since the meaning of this attribute is different.
     */
    protected boolean isContentSameImpl(Component comp)
    {
       // Falls back to the full comparison when there is no owner yet or the owner has no
       // RULE_CONTENT component.
       boolean ignoreMaximum = false;
       // this might be called before owner has setup parent
       if (getOwner() != null) {
           RuleContentComponent rcc = (RuleContentComponent) getOwner().getComponent(ComponentType.RULE_CONTENT);
           if (rcc != null) {
               ignoreMaximum = rcc.getRuleType() != RuleType.THRESHOLD;
           }
       }
       RuleThresholdsComponent other = (RuleThresholdsComponent) comp.cast();
       // For rules that are not THRESHOLD, the maximum means something else, so it is left out.
       // Otherwise both the list and the map must be equal.
       return ignoreMaximum ? isSameIgnoringMax(other.thresholds, other.keyedThresholds) :
              this.thresholds.equals(other.thresholds) &&
              this.keyedThresholds.equals(other.keyedThresholds);
    }
    
    /**
     * Check if thresholds are same when maximum is ignored
     */
    private boolean isSameIgnoringMax(List<Threshold> otherThresholds, Map<String, ThresholdList> otherKeyedThresholds)
    {
        // Sizes are checked first so the positional get below cannot run past the other list.
        if (this.thresholds.size() != otherThresholds.size() || this.keyedThresholds.size() != otherKeyedThresholds.size())
        {
            return false;
        }
        int index = 0;
        for (Threshold threshold : this.thresholds)
        {
            // Pairs are compared by position, so the same thresholds in another order count as
            // different.
            if (!threshold.equalsIgnoringMaximum(otherThresholds.get(index++)))
                return false;
        }
        for (Map.Entry<String, ThresholdList> entry : this.keyedThresholds.entrySet())
        {
            ThresholdList thresholdList = entry.getValue();
            ThresholdList otherThresholdList = otherKeyedThresholds.get(entry.getKey());
            // The sizes are equal and every key of this map is looked up, so a key present on one
            // side only fails here.
            if (thresholdList == null ^ otherThresholdList == null)
                return false;
            if (thresholdList != null)
            {
                List<Threshold> otherList = otherThresholdList.getList();
                List<Threshold> list = thresholdList.getList();
                // One side has a list and the other has none.
                if (list == null ^ otherList == null)
                    return false;
                if (list != null) 
                {
                    if (list.size() != otherList.size())
                        return false;
                    index = 0;
                    for (Threshold threshold : list)
                    {
                        if (!threshold.equalsIgnoringMaximum(otherList.get(index++)))
                            return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     *
     * @return the thresholds
     */
    public Collection<Threshold> getThresholds()
    {
        return Collections.unmodifiableCollection(this.thresholds);
    }
	
    public Map<String, List<Threshold>> getKeyedThresholds()
    {
        // Sorted by key in String's natural, case-sensitive order. The result does not keep the
        // case-insensitive lookup.
        Map<String, List<Threshold>> returnThresholds = new TreeMap<String, List<Threshold>>();
        for (Map.Entry<String, ThresholdList> keyedThresholdList :this.keyedThresholds.entrySet())
            returnThresholds.put(keyedThresholdList.getKey(), keyedThresholdList.getValue().getList());
        return returnThresholds;
    }
     

    public Threshold findMatchingThreshold(Rule rule, Object key, double value)
    {
        // The key is matched by its toString(), ignoring case. If no threshold in that key's list
        // matches, the defaults are still tried.
        if ((key != null) && this.keyedThresholds.containsKey(key.toString()))
        {
            for (Threshold threshold : this.keyedThresholds.get(key.toString()).getList())
            {
                if (threshold.matches(rule, value))
                    return threshold;
            }
            // no keyed threshold matched, match against default
        }
        for (Threshold threshold : this.thresholds)
        {
            if (threshold.matches(rule, value))
                return threshold;
        }
        // Null when neither the keyed list nor the defaults match the value.
        return null; // no threshold matched
    }
 
    // Returns the minimum value of the default threshold with the highest severity.
    public double getHighestThresholdValue()
    {
        Threshold highest = null;
        for (Threshold threshold : this.thresholds)
        {
             // Uses a strict greater-than, so among equal severities the first one listed is kept.
             if (highest == null || threshold.getSeverity().compareTo(highest.getSeverity()) > 0)
                 highest = threshold;
        }
        // if there are no thresholds, return infinity as the highest threshold value
        if (highest == null) {
            // Double.MAX_VALUE is the value that getMaxMinString writes as "infinity".
            return Double.MAX_VALUE;
        }

        return highest.getMinimum();
    }

    /**
     * Same selection as getHighestThresholdValue. Returns null when there are no default
     * thresholds.
     */
    public Threshold getHighestThreshold()
    {
        Threshold highest = null;
        for (Threshold threshold : this.thresholds)
        {
             if (highest == null || threshold.getSeverity().compareTo(highest.getSeverity()) > 0)
                 highest = threshold;
        }
        return highest;
    }


    /**
     * Returns the first threshold for the given key, falling back to the first default threshold.
     * Used to test if there are any thresholds for a boolean type of rule.
     */
    public Threshold findMatchingBooleanThreshold(Object key)
    {
        if ((key != null) && this.keyedThresholds.containsKey(key.toString()))
        {
            List<Threshold> thresholdList = this.keyedThresholds.get(key.toString()).getList();
            // An empty keyed list falls through to the defaults.
            if (thresholdList.size() > 0)
                return thresholdList.get(0) ;
        }
        
        if (this.thresholds.size() > 0)
            return this.thresholds.get(0);
        else
            return null; // no thresholds
    }
    
    
    /**
     * Inverse of getMaxMinString. "infinity" and "-infinity", exact and lower case, map to plus
     * and minus Double.MAX_VALUE, and null or empty maps to 0.0. Other text goes to
     * Double.parseDouble, e.g. "2.5" gives 2.5, and non-numeric text throws NumberFormatException.
     */
    public static double getMaxMinValue(String value)
    {
        if (Strings.isNullOrEmpty(value))
            return 0.0;
        
        if (value.equals("infinity"))
            return Double.MAX_VALUE;
        
        if (value.equals("-infinity"))
            return -Double.MAX_VALUE;
        
        return Double.parseDouble(value);
    }
    
    /**
     * Only exactly plus or minus MAX_VALUE are written as infinity, so
     * getMaxMinValue(getMaxMinString(x)) returns x.
     */
    public static String getMaxMinString(double value)
    {
        if (value == Double.MAX_VALUE)
            return "infinity";
        
        if (value == -Double.MAX_VALUE)
            return "-infinity";
        
        return Double.toString(value);
    }


    public static RuleThresholdsComponent getThresholdsFromOldRuleXML(Element ruleElement)
        throws ProcessMessageException
    {
        // Old rule XML has no default content component, so each threshold is built with null.
        return getThresholdsFromRuleXML(ruleElement, null);
    }

    public static RuleThresholdsComponent getThresholdsFromRuleXML(Element ruleElement, RuleThresholdContentComponent defaultRuleThresholdContentComponent)
        throws ProcessMessageException
    {
        List<Threshold> thresholds = new ArrayList<Threshold>();
        // Even if the caller passes in a defaultRuleThresholdContentComponent, the old XML could have
        // threshold elements each with their own guardExpressionText element.
        // Populate the thresholds variable and pass in the default content component (which might be null)
        for (Element elmThreshold : XMLHelper.cast(ruleElement.getChildren("threshold")))
        {
            thresholds.add(new Threshold(elmThreshold, defaultRuleThresholdContentComponent));
        }

        Map<String, List<Threshold>> keyedThresholds = new HashMap<String, List<Threshold>>();
        Element keyedThresholdElm = ruleElement.getChild("keyedThresholds");
        // Without a keyedThresholds element, only the default thresholds are kept.
        if (keyedThresholdElm == null)
            return new RuleThresholdsComponent(thresholds);

        for (Element elmThresholds : XMLHelper.cast(keyedThresholdElm.getChildren("thresholds")))
        {
            // Each thresholds element must carry a key. A repeated key replaces the earlier list
            // here, since this HashMap is case-sensitive.
            String key = MessageHandlerImpl.getMandatoryAttribute(elmThresholds, "key");
            List<Threshold> newKeyedThresholds = new ArrayList<Threshold>();
            for (Element elmThreshold : XMLHelper.cast(elmThresholds.getChildren("threshold")))
            {
                newKeyedThresholds.add(new Threshold(elmThreshold, defaultRuleThresholdContentComponent));
            }
            keyedThresholds.put(key, newKeyedThresholds);
        }
        // A keyedThresholds element with no thresholds children gives the same result as having
        // none.
        if (keyedThresholds.size() == 0)
            return new RuleThresholdsComponent(thresholds);
        else
            return new RuleThresholdsComponent(thresholds, keyedThresholds);

    }



	@Override
	public boolean isEmpty()
	{
		// Empty if neither default nor keyed thresholds are configured.
		return (thresholds == null || thresholds.isEmpty()) && (keyedThresholds == null || keyedThresholds.isEmpty() );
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
