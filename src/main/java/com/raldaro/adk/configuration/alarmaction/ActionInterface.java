package com.raldaro.adk.configuration.alarmaction;

import com.raldaro.adk.configuration.component.ActionComponent;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.util.log.AgentLogManager;

/**
 * <b>ActionInterface</b> defines required method to allow alarm tasks working with Rules.
 *
 */
public interface ActionInterface
{
    /**
     * Requests that the Action be processed against this {@link Alarm} again later.
     *
     * @param pRule that is running operation
     * @param pAlarm for which alarm operation should be reran
     * @param pRunTime indicates the time when the Action should be run again
     */
    void runActionAgainLater(Rule pRule, Alarm pAlarm, long pRunTime);

    /**
     * An operation must call this method when it suppresses an alarm.
     * @param pAlarm  alarm to be cleared
     */
    void alarmSuppressed(Alarm pAlarm);

    /**
     * An operation must call this method when it decreases the severity of an alarm.
     *
     * @param pAlarm alarm severity has been changed
     */
    void severityChanged(Alarm pAlarm);

    /**
     * Requests that the criteria be checked again with this alarm later.
     *
     * @param pRule alarm against which check should be ran
     * @param pAlarm which alarm should be again checked
     * @param pTime when should matching be performed again
     */
    void checkAlarmLater(Rule pRule, Alarm pAlarm, long pTime);

    /**
     * Lets the Alarm Action manager know that an operation has failed and it should be raise as self-moitoring
     * alarm so the problem is fixed.
     *
     * @param pAbstractOperation operation which has failed
     * @param pKey alarm key under which any error should be raised
     * @param pMessage that should be provided regarding error
     *
     * @see WriteToEventLogOperation
     */
    void raiseOperationalAlarm(AbstractOperation pAbstractOperation, String pKey, String pMessage);

    /**
     * Clears an operational alarm.
     *
     * @param pAbstractOperation operation which has been cleared
     * @param pKey that should be cleared
     */
    void clearOperationalAlarm(AbstractOperation pAbstractOperation, String pKey);

    /**
     * Retrieve {@link ActionComponent} represented by implementing <code>ActionInterface</code>.
     * @return correct component
     */
    ActionComponent getActionComponent();

    /**
     * Provide name of the component which is target of the rule.
     * @return component name
     */
    String getName();

    /**
     * Log action to be written to logs panel.
     * @param pLevel of log
     * @param pRule that is running this operation
     * @param pAlarm for which message is logged
     * @param pActionComponent on which operation is running
     * @param pAbstractOperation that is running and will be logged
     * @param pMessage that is logged
     */
    void logAction(AgentLogManager.LogLevel pLevel, Rule pRule, Alarm pAlarm, ActionComponent pActionComponent,
                   AbstractOperation pAbstractOperation, String pMessage);
}
