/*
 * Matches an alarm that needs acknowledgement and has stayed unacknowledged for at least
 * timeUnacknowledged milliseconds since it was first raised. When it is not yet old enough, the
 * criterion asks the action interface to check the alarm again at the moment the limit is reached.
 * An acknowledged alarm, or one not needing acknowledgement, never matches and is not rescheduled.
 */
package com.raldaro.adk.configuration.alarmaction;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;

import org.simpleframework.xml.Attribute;

/**
 * Alarm action criterion pertaining to an alarm remaining unacknowledged for a specific time.
 * 
 */
public class UnacknowledgedAlarmCriterion extends AbstractCriterion {
    /**
     * Milliseconds, since it is compared against a difference of currentTimeMillis and
     * getTimeFirstRaised.
     */
    @Attribute
    @JsonProperty(value = "TimeUnacknowledged")
    private long timeUnacknowledged;

    public UnacknowledgedAlarmCriterion() {
    }

    public UnacknowledgedAlarmCriterion(final long pTimeUnacknowledged) {
        timeUnacknowledged = pTimeUnacknowledged;
    }

    /**
     * @return the timeUnacknowledged
     */
    public long getTimeUnacknowledged() {
        return timeUnacknowledged;
    }

    @Override
    public boolean isCheckingAlarmLater() {
        // Returns true because isMatched may schedule a later recheck through checkAlarmLater.
        return true;
    }

    @Override
    public boolean isMatched(final ActionInterface actionInterface, final RuleOwner ruleOwner, final Rule rule,
            final Alarm alarm) {
        // Check whether the alarm is unacknowledged
        if (alarm.isRequiringAcknowledgement() && !alarm.isAcknowledged()) {
            // The alarm is unacknowledged, check if it corresponds to the criterion
            if (System.currentTimeMillis() - alarm.getTimeFirstRaised() >= timeUnacknowledged) {
                // Unacknowledged for more than the specified time
                return true;
            } else {
                // Schedule the check of the alarm, unacknowledged, again
                actionInterface.checkAlarmLater(rule, alarm, alarm.getTimeFirstRaised() + timeUnacknowledged);
                // Example: first raised at T with a 600000 limit and checked at T + 200000 gives a
                // recheck at T + 600000 and no match now; the deadline is based on the first
                // raise, not the current time.
                return false;
            }
        } else {
            // The alarm was either not "requiring acknowledgement" or no longer "unacknowledged"

            // Stop checking the rule
            return false;
        }
    }

    @Override
    public boolean isContentSameImpl(final AbstractCriterion pOtherCriterion) {
        // Expects another UnacknowledgedAlarmCriterion; equal only when the durations are
        // identical.
        final UnacknowledgedAlarmCriterion otherUnacknowledgedAlarmCriterion = (UnacknowledgedAlarmCriterion) pOtherCriterion;

        return timeUnacknowledged == otherUnacknowledgedAlarmCriterion.timeUnacknowledged;
    }
}
