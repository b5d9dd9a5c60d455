/*
 * Marks the flag shared by the action run as set, which is how this operation asks for the
 * remaining operations to be skipped. It has no fields, so any two instances count as the same
 * content.
 */
package com.raldaro.adk.configuration.alarmaction;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.service.license.LicenseService;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Operation to stop processing of other actions. When this operation is executed, the processing is stopped.
 * 
 */
public class StopProcessingOperation extends AbstractOperation {
    @Override
    public boolean isContentSameImpl(final AbstractOperation pOtherAbstractOperation) {
        // With no fields to compare, every instance matches every other.
        return true;
    }

    @Override
    public boolean isIgnoringSeverityChange() {
        // Returns true so that this operation is not tied to severity changes of the alarm.
        return true;
    }

    /**
     * Only sets the flag; nothing is halted here, so the effect depends on the caller checking
     * stopOperations after this call.
     */
    @Override
    public void execute(final ActionInterface actionInterface, final Alarm pAlarm, final Rule pRule,
            final RuleOwner pRuleOwner, final KeyPair pOperationalRuleKey, final AtomicBoolean stopOperations)
                    throws ADKException {
        // Set the reference to stop operations
        stopOperations.set(true);
    }

    @Override
    public boolean isExecutedForEdition(final LicenseService pLicenseService) {
        return true;
    }
}
