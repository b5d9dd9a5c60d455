/*
 * Decides whether a rule applies by looking up the rule owner's monitored entity name in a
 * configured list of names, ignoring case. An IN comparison matches when the name is found, and
 * NOT_IN matches when it is not.
 */
package com.raldaro.adk.configuration.alarmaction;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

/**
 * Rule Criterion that matches alarms on the name of the rule owner's monitored entity, compared against a list of names.
 */
public class MonitoredEntityCriterion extends AbstractCriterion
   {
   @ElementList(name = "MonitorEntityNames", entry = "MonitorEntityName")
   @JsonProperty("MonitorEntityNames")
   private ArrayList<String> monitorEntityNames;

   @Attribute
   @JsonProperty("Comparison")
   private SetComparison comparison;


   /**
    * Explicit default constructor required for De-Serialization.
    */
   public MonitoredEntityCriterion()
     {
     }

   public MonitoredEntityCriterion(SetComparison pComparison, String... connections)
     {
     comparison = pComparison;
     // Copies the varargs into a new list; no names gives an empty list.
     monitorEntityNames = new ArrayList<String>(CollectionUtils.createList(connections));
     }


   public ArrayList<String> getMonitorEntityNames()
     {
     return monitorEntityNames;
     }


   /**
    * Check whether the rule owner's monitored entity name is in the list (case-insensitive), interpreted by the comparison.
    */
   @Override
   public boolean isMatched(ActionInterface actionInterface, RuleOwner ruleOwner, Rule rule, Alarm alarm)
     {
       // check there's work to do
       if (monitorEntityNames.size() == 0) {
           // An empty name list never matches, in either mode.
           return false;
       }

       String name = ruleOwner.getMonitoredEntityName();
       for (String entity: monitorEntityNames) {
           // The first match ignoring case decides: "DB1" against the entry "db1" gives true for
           // IN and false for NOT_IN.
           if (name.equalsIgnoreCase(entity)) {
               return comparison == SetComparison.IN;
           }
       }

       // No entry matched, so only NOT_IN succeeds. Any other comparison value returns false in
       // both branches.
       return comparison == SetComparison.NOT_IN;
   }


   @Override
   public boolean isContentSameImpl(AbstractCriterion pOtherCriterion)
     {
     MonitoredEntityCriterion otherMonitoredEntityCriterion = (MonitoredEntityCriterion)pOtherCriterion;

     // Order-sensitive list equality, together with the same comparison mode.
     return monitorEntityNames.equals(otherMonitoredEntityCriterion.monitorEntityNames) && comparison == otherMonitoredEntityCriterion.comparison;
     }


   /**
    * Get the set comparison indicating how to interpret the list of monitored entities.
    * 
    * @return the comparison property
    */
   public SetComparison getComparison()
     {
     return comparison;
     }
   }
