/*
 * Lowers an alarm's severity to a configured level, and never raises it. When executed it compares
 * the alarm's current severity with the configured one, and only if the current one orders above
 * it does it overwrite the value and tell the action interface. Content equality, edition
 * availability and the alarm-state flag are reported to the AbstractOperation framework.
 */
package com.raldaro.adk.configuration.alarmaction;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.service.license.LicenseService;

import java.util.concurrent.atomic.AtomicBoolean;

import org.simpleframework.xml.Attribute;

/**
 * An operation that decreases the alarm severity to a value
 */
public class DecreaseSeverityOperation extends AbstractOperation
  {
  /**
   * The new severity for the alarm if it is currently greater than the value. 
   */
  @Attribute
  @JsonProperty("Severity")
  private Severity severity;


  /**
   * Explicit default constructor required for De-Serialization.
   */
  public DecreaseSeverityOperation()
    {
    }

  /**
   * Create the operation, setting a value
   * 
   * @param severity the new severity
   */
  public DecreaseSeverityOperation(Severity severity)
    {
    this.severity = severity;
    }

  /**
   * Get the severity
   * 
   * @return the severity property
   */
  public Severity getSeverity( )
    {
    return severity;
    }

  @Override
  public boolean isContentSameImpl(AbstractOperation otherAbstractOperation)
    {
    // The cast assumes the caller passes an operation of this same class; any other type would
    // throw ClassCastException.
    DecreaseSeverityOperation other = (DecreaseSeverityOperation)otherAbstractOperation;

    // Null-safe equality, so two operations with no severity set count as the same.
    if (severity == null)
      {
      if (other.severity != null)
        {
        return false;
        }
      }
    else
      if (!severity.equals(other.severity))
        {
        return false;
        }
    return true;
    }

  /* (non-Javadoc)
   * @see com.raldaro.adk.configuration.alarmaction.AbstractOperation#execute(com.raldaro.adk.configuration.alarmaction.ActionInterface, 
   * com.raldaro.adk.data.alarm.Alarm, com.raldaro.adk.runtime.rule.Rule, com.raldaro.adk.runtime.rule.RuleOwner, 
   * com.raldaro.adk.data.alarm.KeyPair, java.util.concurrent.atomic.AtomicBoolean)
   */
  @Override
  public void execute(ActionInterface actionInterface, Alarm alarm, Rule rule, RuleOwner ruleOwner, KeyPair operationalRuleKey,
                      AtomicBoolean stopOperations) throws ADKException
    {
    // Uses the severity ordering, so the change applies only when the alarm is currently above the
    // target. If the two are equal, compareTo returns 0 and nothing is set or announced.
    if (alarm.getSeverity().compareTo(severity) > 0)
      {
      alarm.setSeverity(severity);
      // Called after the new value is stored, so the listener sees the lowered severity.
      actionInterface.severityChanged(alarm);
      }
    }
  
  @Override
  public boolean isExecutedForEdition(LicenseService licenseService)
    {  
    // Available in every edition, whatever the license service reports.
    return true;
    }
  
  @Override
  public boolean isChangingAlarmState()
    {
    // Reports to the framework that this operation alters the alarm.
    return true;
    }

  @Override
  public String toString()
    {
    // Gives the class name with the severity in brackets, for example
    // DecreaseSeverityOperation(null) when none was set.
    return getClass().getSimpleName() + "(" + severity + ")";
    }
  }
