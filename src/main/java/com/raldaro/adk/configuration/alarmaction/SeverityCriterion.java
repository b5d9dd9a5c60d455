/*
 * Matches an alarm when its effective severity is one of a configured list of severities. The list
 * can be built from severity names resolved through CollectionUtils.findEnum, from a collection or
 * from varargs, and each constructor copies the input into a new ArrayList. Matching is a linear
 * scan by identity, and content comparison uses list equality.
 */
package com.raldaro.adk.configuration.alarmaction;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Alarm action criterion pertaining to the severity of an alarm.
 * 
 */
@Root
public class SeverityCriterion extends AbstractCriterion {
    /**
     * Severities that trigger the criterion; an empty list never matches any alarm.
     */
    @ElementList
    @JsonProperty(value = "Severities")
    private ArrayList<Severity> severities;

    public SeverityCriterion() {
    }

    /**
     * Constructor with severity names.
     * 
     * @param pSeverities
     *            severities
     */
    public SeverityCriterion(final String[] pSeverities) {
        // Each name is resolved to a Severity with findEnum, in the order given, so duplicate
        // names give duplicate entries.
        severities = new ArrayList<>();
        for (final String severityString : pSeverities) {
            severities.add(CollectionUtils.findEnum(Severity.class, severityString));
        }
    }

    /**
     * Constructor with a collection.
     * 
     * @param pSeverities
     *            the severities of the criterion.
     */
    public SeverityCriterion(final Collection<Severity> pSeverities) {
        // Copies the collection, so later changes to the caller's collection do not affect this
        // criterion.
        severities = new ArrayList<>(pSeverities);
    }

    /**
     * Constructor with values.
     * 
     * @param pSeverities
     *            the severities of the criterion.
     */
    public SeverityCriterion(final Severity... pSeverities) {
        severities = new ArrayList<>(CollectionUtils.createList(pSeverities));
    }

    /**
     * @return the severities
     */
    public List<Severity> getSeverities() {
        // Returns the internal list itself, so changes made through it alter what the criterion
        // matches.
        return severities;
    }

    @Override
    public boolean isMatched(final ActionInterface actionInterface, final RuleOwner ruleOwner, final Rule rule,
            final Alarm alarm) {
        // Tests the alarm's effective severity rather than any other severity the alarm may carry.
        return isMatched(alarm.getEffectiveSeverity());
    }

    /**
     * Returns whether the given severity is one of the severities of this criterion.
     * 
     * @param pSeverityToMatch
     *            the severity to check
     * @return true if the severity is one of the severities of this criterion
     */
    private boolean isMatched(final Severity pSeverityToMatch) {
        for (final Severity severity : severities) {
            // Enum constants are singletons, so identity comparison is enough here.
            if (pSeverityToMatch == severity) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isContentSameImpl(final AbstractCriterion pOtherCriterion) {
        final SeverityCriterion otherSeverityCriterion = (SeverityCriterion) pOtherCriterion;
        // List equality is order-sensitive, so two criteria holding the same severities in a
        // different order, or with a duplicate, do not count as the same content.
        return severities.equals(otherSeverityCriterion.severities);
    }
}
