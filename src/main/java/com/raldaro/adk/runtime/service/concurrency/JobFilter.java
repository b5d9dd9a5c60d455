package com.raldaro.adk.runtime.service.concurrency;

/**
 * Predicate over Job instances. Implementations define the match rule.
 */
public interface JobFilter {

    /**
     * Does the job match this filter?
     *
     * @param job the job to be checked whether or not matches to this filter
     * @return {@code true} if the job matches the filter, {@code false}
     *         otherwise
     */
    boolean matches(Job job);
}
