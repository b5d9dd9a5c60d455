package com.raldaro.adk.runtime.service.concurrency;

/**
 * An extension to the {@link JobFilter} that can notify the job of a removal request.
 *
 */
public interface RemovalJobFilter extends JobFilter {
    /**
     * Return the reason for the removal.
     *
     * @return The reason for the removal or null if no reason provided.
     */
    String getRemovalReason();
}
