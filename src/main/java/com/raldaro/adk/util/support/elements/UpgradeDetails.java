package com.raldaro.adk.util.support.elements;

import com.raldaro.adk.util.support.SnapshotLogger;
import com.raldaro.adk.util.support.SupportBundle;

/**
 * Snapshot element for upgrade details.
 * <p>
 * Currently it adds nothing to the bundle; it only traces its start and finish.
 */
public class UpgradeDetails implements SnapshotElement {

    /** Description fixed as "UpgradeDetails" */
    public static final String DESCRIPTION = "UpgradeDetails";

    @Override
    public String getSnapshotElementDescription() {
        // This is the same text as DESCRIPTION but not taken from it, so changing one leaves the
        // other unchanged.
        return "UpgradeDetails";
    }

    /**
     * Traces the start and finish of this element; nothing is added to the bundle.
     * 
     * @param bundle
     *            The bundle to which to add your element.
     */
    @Override
    public void produceSnapshotElement(final SupportBundle bundle, final SnapshotLogger snapshotLogger) {
        // The bundle is never touched. Only the two trace calls run.
        try {
            snapshotLogger.logTrace(getSnapshotElementDescription(), "started");
        }
        finally {
            snapshotLogger.logTrace(getSnapshotElementDescription(), "finished");
        }
    }

}
