/*
 * Gives each service in the bundle's environment the chance to add its own support entry,
 * switching the bundle's current directory before each call so the service writes into a
 * subdirectory under services named after it. Any failure is reported to the bundle, and a trace
 * marks the start and finish.
 */
package com.raldaro.adk.util.support.elements;

import com.raldaro.adk.runtime.service.Service;
import com.raldaro.adk.util.support.SnapshotLogger;
import com.raldaro.adk.util.support.SupportBundle;

import java.io.File;

public class Services implements SnapshotElement {

    /** Description fixed as "Services" */
    public static final String DESCRIPTION = "Services";

    @Override
    public String getSnapshotElementDescription() {
        return DESCRIPTION;
    }

    /**
     * Add a snapshot element that contains the support entry for each Service available in the
     * support bundle's <code>Environment</code>.
     */
    @Override
    public void produceSnapshotElement(final SupportBundle bundle, final SnapshotLogger snapshotLogger) {
        snapshotLogger.logTrace(getSnapshotElementDescription(),"started");
        try {
            bundle.setCurrentDir(SupportBundle.ZIP_RUNTIME_DIR);
            // The runtime directory is captured once so each service path is built from it, not
            // nested under the previous service's directory; it is restored after the loop.
            String cwd = bundle.getCurrentDir();
            for (Service service : bundle.getEnvironment().getServices()) {
                bundle.setCurrentDir(cwd + "services" + File.separator +  service.getName());
                service.addSupportEntry(bundle);
            }
            bundle.setCurrentDir(cwd);
        } catch (final Exception e) {
            try {
                bundle.addException(DESCRIPTION, e);
            } catch (final Exception dontIgnore) {
                snapshotLogger.logErrorException(getSnapshotElementDescription(), "Error adding exception info", dontIgnore);
            }
        } finally {
            snapshotLogger.logTrace(getSnapshotElementDescription(), "finished");
        }
    }

}
