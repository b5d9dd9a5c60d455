package com.raldaro.adk.configuration;

/** 
 * The alarm acknowledgement type.
 */
public enum AcknowledgementType
{
    /** Specific alarms for a particular rule on a particular ME */
    ALARM, 
    
    /** All alarms covered by a single ME */
    ME, 

    /** All alarms covered by a particular rule (any ME) */
    RULE; 

}
