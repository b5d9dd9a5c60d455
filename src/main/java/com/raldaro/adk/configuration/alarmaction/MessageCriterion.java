/*
 * Decides whether a rule applies by searching the alarm's localized error text for a list of
 * phrases. The comparison mode says whether any, all or none of the phrases must appear. Matching
 * is by case-insensitive substring.
 */
package com.raldaro.adk.configuration.alarmaction;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

/**
 * A criterion for a rule that matches on the alarm's localized error text.
 */
public class MessageCriterion extends AbstractCriterion
   {

   /**
    * A list of phrases to match against the localized error text. How the phrases are used depends on the comparison.
    */
   @ElementList(name = "Phrases", entry = "Phrase")
   @JsonProperty("Phrases")
   private ArrayList<String> phrases;

   
   /**
    * How the phrases are to be used in comparing with the actual text
    */
   @Element
   @JsonProperty("Comparison")
   private MessageComparison comparison;

   /**
    * Explicit default constructor required for De-Serialization.
    */
   public MessageCriterion()
     {
     }

   
   /**
    * Construct the criterion
    * 
    * @param pMessageComparison the method of comparison
    * @param pPhrases           0 or more phrases to compare against
    */
   public MessageCriterion(MessageComparison pMessageComparison, String... pPhrases)
     {
     comparison = pMessageComparison;
     // Copies the varargs into a fresh ArrayList owned by the criterion, so calling it with no
     // phrases gives an empty list.
     phrases = new ArrayList<String>(CollectionUtils.createList(pPhrases));
     }


   @Override
   public boolean isMatched(ActionInterface actionInterface, RuleOwner pRuleOwner, Rule rule, Alarm pAlarm)
     {
     // check there's work to do
     if (phrases.size() == 0)
       {
       // An empty phrase list never matches, even in NONE mode, where "no phrase found" would
       // otherwise be true.
       return false;
       }

     // Both the text and each phrase are lower-cased, so "Disk FULL" matches the phrase "disk
     // full".
     String errorText = pAlarm.getLocalizedErrorText().toLowerCase();

     switch(comparison)
       {
       case ANY:
         // Stops at the first phrase found.
         for (String phrase : phrases)
           {
           if (errorText.contains(phrase.toLowerCase()))
             {
             return true;
             }
           }
         return false;
       case ALL:
         // Fails on the first phrase that is missing.
         for (String phrase : phrases)
           {
           if (!errorText.contains(phrase.toLowerCase()))
             {
             return false;
             }
           }
         return true;
       case NONE:
         // Fails on the first phrase that is present; for example, the text "timeout on db" with
         // the phrase "db" gives false.
         for (String phrase : phrases)
           {
           if (errorText.contains(phrase.toLowerCase()))
             {
             return false;
             }
           }
         return true;
       default: 
         // Reached only by a constant not handled above.
         return false;
       }
     
     }


   @Override
   public boolean isContentSameImpl(AbstractCriterion pOtherCriterion)
     {
     MessageCriterion otherMessageCriterion = (MessageCriterion)pOtherCriterion;

     // List equality depends on order, so the same phrases in a different order count as different
     // content.
     return comparison == otherMessageCriterion.comparison && phrases.equals(otherMessageCriterion.phrases);
     }


   /**
    * Get the type of match
    * 
    * @return the comparison property
    */
   public MessageComparison getComparison()
     {
     return comparison;
     }


   /**
    * @return the phrases property
    */
   public List<String> getPhrases()
     {
     return phrases;
     }
   }
