/*
 * Asks the action interface to run the rule's actions for the alarm again after a fixed interval.
 * Each execution schedules the next run relative to its own time, so the repeats continue for as
 * long as the operation keeps running.
 */
package com.raldaro.adk.configuration.alarmaction;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.service.license.LicenseService;

import java.util.concurrent.atomic.AtomicBoolean;

import org.simpleframework.xml.Attribute;

/**
 * An operation instance that requests the alarm action be run again in a set amount of time.
 */
public class RunActionsAgainOperation extends AbstractOperation
   {
   
   /**
    * The duration in milliseconds after which the alarm actions are to be run again, starting from the current 'now'. Each time this operation is run, the time
    * is therefore moved forward by this much time to allow repeated notifications of the alarm.
    */
   @Attribute
   @JsonProperty("TimeUntilNextRun")
   private long timeUntilRunAgain;
   

   /**
    * Explicit default constructor required for De-Serialization.
    */
   public RunActionsAgainOperation()
     {
     }
   
   
   /**
    * Construct the operation
    * 
    * @param pTimeUntilRunAgain the time interval between repeat notifications
    */
   public RunActionsAgainOperation(long pTimeUntilRunAgain)
     {
     // Milliseconds. There is no check on the value, so zero or a negative value gives a time at
     // or before now.
     timeUntilRunAgain = pTimeUntilRunAgain;
     }
   

   /**
    * Get the Time As Long
    * @return the timeUntilRunAgain property
    */
   public long getTimeUntilRunAgain()
      {
      return timeUntilRunAgain;
      }

   
   @Override
   public boolean isContentSameImpl(AbstractOperation pOtherAbstractOperation)
     {
     RunActionsAgainOperation otherRAAO = (RunActionsAgainOperation)pOtherAbstractOperation;

     // Operations are the same when their intervals are equal.
     return timeUntilRunAgain == otherRAAO.timeUntilRunAgain;
     }


   @Override
   public void execute(ActionInterface actionInterface, Alarm alarm, Rule rule, RuleOwner ruleOwner, KeyPair operationalRuleKey,
                       AtomicBoolean stopOperations) throws ADKException
     {
     // The next run time is an absolute time: with an interval of 60000, an execution at time T
     // asks for T + 60000, one minute later.
     actionInterface.runActionAgainLater(rule, alarm, System.currentTimeMillis() + timeUntilRunAgain);
     }


   @Override
   public boolean isExecutedForEdition(LicenseService pLicenseService)
      {
      // Available in every edition.
      return true;
      }


   @Override
   public String toString()
     {
     // Shows the interval in milliseconds, for example RunActionsAgainOperation(60000).
     return getClass().getSimpleName() + "(" + timeUntilRunAgain + ")";
     }
   }
