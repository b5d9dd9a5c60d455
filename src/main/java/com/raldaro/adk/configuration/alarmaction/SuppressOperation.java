/*
 * Suppresses the alarm an action runs for: it marks the alarm suppressed, clears it and notifies
 * the action interface. It reports that it changes alarm state, and any two instances count as the
 * same content since there are no fields.
 */
package com.raldaro.adk.configuration.alarmaction;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.service.license.LicenseService;

import java.util.concurrent.atomic.AtomicBoolean;

public class SuppressOperation extends AbstractOperation {
    @Override
    public boolean isContentSameImpl(final AbstractOperation pOtherAbstractOperation) {
        return true;
    }

    @Override
    public void execute(final ActionInterface actionInterface, final Alarm alarm, final Rule rule,
            final RuleOwner ruleOwner, final KeyPair operationalRuleKey, final AtomicBoolean stopOperations)
                    throws ADKException {
        // The suppressed flag is set before clearing and notifying, so alarmSuppressed receives an
        // alarm already marked and cleared.
        alarm.setSuppressed(true);
        alarm.clear();
        actionInterface.alarmSuppressed(alarm);
    }

    @Override
    public boolean isExecutedForEdition(final LicenseService pLicenseService) {
        return true;
    }

    @Override
    public boolean isChangingAlarmState() {
        // Returns true because execute alters the alarm itself, not just external systems.
        return true;
    }
}
