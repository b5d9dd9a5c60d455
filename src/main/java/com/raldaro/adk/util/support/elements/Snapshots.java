/*
 * Copies earlier snapshot zip files from the snapshot directory into the runtime directory of the
 * support bundle. The directory name is read once at construction. Each matching file is added on
 * its own, so a failure on one file is reported to the bundle and the remaining files are still
 * added. Errors outside that per-file loop are reported under a fixed name.
 */
package com.raldaro.adk.util.support.elements;

import com.raldaro.adk.util.support.Snapshot;
import com.raldaro.adk.util.support.SnapshotLogger;
import com.raldaro.adk.util.support.SupportBundle;

import java.io.File;
import java.io.FileFilter;

/**
 * Use this class in the configuration when you need to collect historical
 * snapshot bundles
 */
public class Snapshots implements SnapshotElement {

    /**
     * Set once in the constructor from Snapshot, so a directory name changed later is not picked
     * up by this instance.
     */
    private final String snapshotDirectory;

    public Snapshots() {
        this.snapshotDirectory =  Snapshot.getSnapshotDirectoryName();
    }

    /** Description fixed as "Snapshots" */
    public static final String DESCRIPTION = "Snapshots";

    @Override
    public String getSnapshotElementDescription() {
        return DESCRIPTION;
    }

    /**
     * Will add previously created snapshot bundles to the support bundle
     */
    @Override
    public void produceSnapshotElement(final SupportBundle bundle, final SnapshotLogger logger) {
        try {
            logger.logTrace(getSnapshotElementDescription(), "started");

            try {
                bundle.setCurrentDir(SupportBundle.ZIP_RUNTIME_DIR);
                collectSnapshots(bundle, logger);
            } catch (final Exception e) {
                try {
                    bundle.addException("addStatistics", e);
                }
                catch (final Exception dontIgnore) {
                    logger.logErrorException(getSnapshotElementDescription(), "Error adding exception info", dontIgnore);
                }
            }
        }
        finally {
            logger.logTrace(getSnapshotElementDescription(), "finished");
        }
    }

    private void collectSnapshots(SupportBundle bundle, SnapshotLogger logger) {
        File file = new File(this.snapshotDirectory);
        // A missing directory, or a path that is a plain file, adds no snapshot entries and
        // reports no error.
        if (file.exists() && file.isDirectory()) {
            // Only snapshot zip files are collected
            File[] snappers = file.listFiles(new SnapshotFilter());
            // listFiles returns null when the directory cannot be listed; that case, like an empty
            // result, adds nothing.
            if (snappers != null && snappers.length > 0) {
                for(File snapper : snappers) {
                    try {
                        bundle.addFile(snapper);
                    } catch (Exception e) {
                        try {
                            bundle.addException(getSnapshotElementDescription(), e);
                        } catch (Exception dontIgnore) {
                            logger.logErrorException(getSnapshotElementDescription(), "Error adding snapshot file exception", e);
                        }
                    }
                }
            }
        }
    }

    private static class SnapshotFilter implements FileFilter {

        @Override
        public boolean accept(File file) {
            if (file.exists()) {
                final String name = file.getName();
                // Accepts names such as snapshot.1.zip; any name containing "default", such as
                // snapshot.default.zip, is skipped.
                if (name.startsWith("snapshot.") && name.endsWith(".zip") && !name.contains("default")) {
                    return true;
                }
            }
            return false;
        }
    }
}
