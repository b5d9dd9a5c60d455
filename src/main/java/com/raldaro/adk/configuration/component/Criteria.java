/*
 * Holds the criteria of an alarm action as one ordered list of concrete criterion objects. Simple
 * XML reads and writes the list through a union of typed entries, and Jackson writes the object as
 * that list alone. The order is set twice: once when a list is passed to the constructor, and
 * again by the commit hook after the XML has been read in. Readers go through getCriteria, size
 * and get.
 */
package com.raldaro.adk.configuration.component;

import com.fasterxml.jackson.annotation.JsonValue;
import com.raldaro.adk.configuration.alarmaction.AbstractCriterion;
import com.raldaro.adk.configuration.alarmaction.AlarmActiveCriterion;
import com.raldaro.adk.configuration.alarmaction.AlarmClearedCriterion;
import com.raldaro.adk.configuration.alarmaction.AlarmKeyCriterion;
import com.raldaro.adk.configuration.alarmaction.AlarmNameCriterion;
import com.raldaro.adk.configuration.alarmaction.AlarmValueCriterion;
import com.raldaro.adk.configuration.alarmaction.ConnectionTagCriterion;
import com.raldaro.adk.configuration.alarmaction.ConnectionTypeCriterion;
import com.raldaro.adk.configuration.alarmaction.DateCriterion;
import com.raldaro.adk.configuration.alarmaction.DayOfWeekCriterion;
import com.raldaro.adk.configuration.alarmaction.MessageCriterion;
import com.raldaro.adk.configuration.alarmaction.MonitoredEntityCriterion;
import com.raldaro.adk.configuration.alarmaction.SeverityCriterion;
import com.raldaro.adk.configuration.alarmaction.TimeCriterion;
import com.raldaro.adk.configuration.alarmaction.UnacknowledgedAlarmCriterion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.core.Commit;

/**
 * Encapsulates Criterion within Crtieria list.
 *
 */
class Criteria {
   
    /**
     * Orders criteria by their sortableIsCheckingAlarmLater value, smallest first. Ties are broken
     * by simple class name. For example, values 0 and 1 give a diff of -1, so the first criterion
     * sorts ahead. On a tie, DateCriterion sorts before TimeCriterion by name.
     */
    private static final Comparator<AbstractCriterion> CRITERIA_COMPARATOR = new Comparator<AbstractCriterion>() {
        @Override
        public int compare(final AbstractCriterion ac1, final AbstractCriterion ac2) {            
            final int diff = ac1.sortableIsCheckingAlarmLater() - ac2.sortableIsCheckingAlarmLater();
            if (diff != 0) {
                return diff;
            }
            return ac1.getClass().getSimpleName().compareTo(ac2.getClass().getSimpleName());
        }
    };
    
    /**
     * Each entry name maps to one concrete criterion class, so the element name alone picks the
     * type to build. Inline entries sit directly under this element, with no wrapper element. The
     * list is optional, so it can stay null when no entries are present.
     */
    @ElementListUnion({
        @ElementList(entry="AlarmActiveCriterion", type=AlarmActiveCriterion.class, inline=true, required=false),        
        @ElementList(entry="AlarmClearedCriterion", type=AlarmClearedCriterion.class, inline=true, required=false),
        @ElementList(entry="AlarmKeyCriterion", type=AlarmKeyCriterion.class, inline=true, required=false),
        @ElementList(entry="AlarmNameCriterion", type=AlarmNameCriterion.class, inline=true, required=false),
        @ElementList(entry="AlarmValueCriterion", type=AlarmValueCriterion.class, inline=true, required=false),
        @ElementList(entry="ConnectionTagCriterion", type=ConnectionTagCriterion.class, inline=true, required=false),
        @ElementList(entry="ConnectionTypeCriterion", type=ConnectionTypeCriterion.class, inline=true, required=false),  
        @ElementList(entry="DateCriterion", type=DateCriterion.class, inline=true, required=false),
        @ElementList(entry="DayOfWeekCriterion", type=DayOfWeekCriterion.class, inline=true, required=false),
        @ElementList(entry="MessageCriterion", type=MessageCriterion.class, inline=true, required=false),
        @ElementList(entry="MonitoredEntityCriterion", type=MonitoredEntityCriterion.class, inline=true, required=false),
        @ElementList(entry="SeverityCriterion", type=SeverityCriterion.class, inline=true, required=false),
        @ElementList(entry="TimeCriterion", type=TimeCriterion.class, inline=true, required=false),
        @ElementList(entry="UnacknowledgedAlarmCriterion", type=UnacknowledgedAlarmCriterion.class, inline=true, required=false)
    })
    private ArrayList<AbstractCriterion> criteriaList;
    
    /**
     * Leaves criteriaList null until deserialization fills it. getCriteria and sortCriteria both
     * allow for that null.
     */
    public Criteria() {
    }
    
    /**
     * Instantiates a new criteria.
     *
     * @param pCriteriaList the p criteria list
     */
    public Criteria(final List<AbstractCriterion> pCriteriaList) {
        // Copies the input, so the sort below does not reorder the caller's list.
        criteriaList = new ArrayList<AbstractCriterion>(pCriteriaList);
        sortCriteria();
    }
    
    /**
     * Reads criteriaList directly, so it expects a list set by the other constructor or by
     * deserialization.
     */
    public int size() {
        return criteriaList.size();
    }
    
    public AbstractCriterion get(final int index) {
        return criteriaList.get(index);
    }
    
    /**
     * Gets the criteria.
     * 
     * @return the criteria
     */
    
    @JsonValue
    public List<AbstractCriterion> getCriteria() {
        // A null list, from the no-argument constructor or from XML with no entries, is reported
        // as an empty, unmodifiable list.
        if (criteriaList == null) {
            return Collections.<AbstractCriterion>emptyList();
        }
        // Returns the internal list itself, not a copy.
        return criteriaList;
    }
    
    /**
     * Sort Criteria according to the CRITERIA_COMPARATOR
     */
    @Commit
    private void sortCriteria() {
        // Skips sorting when the XML had no criterion entries.
        if (criteriaList != null) {
            Collections.sort(criteriaList, CRITERIA_COMPARATOR);
        }
    }
}
