package com.raldaro.adk.util.support.elements;

import com.raldaro.adk.util.support.SnapshotLogger;
import com.raldaro.adk.util.support.SupportBundle;

/**
 * Use this class to collect the System Properties associated with the JVM of the agent
 * <p>
 * The properties are added to the bundle's jvm directory.
 */
public class SystemProperties implements SnapshotElement {

    /** Description fixed as "SystemProperties" */
    public static final String DESCRIPTION = "SystemProperties";

    @Override
    public String getSnapshotElementDescription() {
        return DESCRIPTION;
    }

    /**
     * Add a snapshot element to the bundle with the JVM system properties.
     * 
     * @param bundle
     *            The bundle to which to add your element.
     */
    @Override
    public void produceSnapshotElement(final SupportBundle bundle, final SnapshotLogger snapshotLogger) {
        // The start trace sits outside the try. The finished trace still runs whether the rest
        // succeeds or fails.
        snapshotLogger.logTrace(getSnapshotElementDescription(), "starting");
        try {
            // The directory must be set before adding, so the "System" properties land in the jvm
            // directory.
            bundle.setCurrentDir(SupportBundle.ZIP_JVM_DIR);
            bundle.addProperties("System", System.getProperties());
        }
        catch (final Exception e) {
            try {
                bundle.addException(DESCRIPTION, e);
            } catch (final Exception dontIgnore) {
                snapshotLogger.logErrorException(getSnapshotElementDescription(), "Error adding exception info: " + dontIgnore.getMessage(), e);
            }
        } finally {
            snapshotLogger.logTrace(getSnapshotElementDescription(), "finished");
        }
    }

}
