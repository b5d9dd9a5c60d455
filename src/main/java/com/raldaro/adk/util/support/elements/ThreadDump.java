package com.raldaro.adk.util.support.elements;

import com.raldaro.adk.util.ThreadDumpGenerator;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.support.SnapshotLogger;
import com.raldaro.adk.util.support.SupportBundle;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Use this class to collect the JVM thread-dump information.
 * <p>
 * The thread dump is added as text to the runtime directory of the support bundle.
 */
public class ThreadDump implements SnapshotElement {

    /** Description fixed as "thread dump" */
    public static final String DESCRIPTION = "thread dump";

    @Override
    public String getSnapshotElementDescription() {
        return DESCRIPTION;
    }

    /**
     * Add a snapshot element to the support bundle with JVM thread-dump information.
     * 
     * @param bundle
     *            The bundle to which to add your element.
     * @param logger
     *            Logger used to report problems.
     */
    @Override
    public void produceSnapshotElement(final SupportBundle bundle, final SnapshotLogger logger) {
        try {
            logger.logTrace(getSnapshotElementDescription(), "started");

            // The timestamp is taken before the dump. It forms a header line followed by one blank
            // line.
            final String description = "thread dump produced at "
                                       + TimeUtils.toDeveloperDateTimeString(System.currentTimeMillis())
                                       + "\n\n";
            // An exception from here or from the time formatting is not recorded in the bundle. It
            // propagates after the finished trace.
            bundle.setCurrentDir(SupportBundle.ZIP_RUNTIME_DIR);

            // This name is used only as the label for a recorded exception; the text is added
            // under DESCRIPTION.
            final String file = "thread dump.txt";
            try {
                final StringWriter stringWriter = new StringWriter();
                // The dump is written to a string first, so nothing is added to the bundle if
                // generation fails.
                threadDumpGeneratorDump(description, new PrintWriter(stringWriter));
                bundle.addText(DESCRIPTION, stringWriter.toString());
            } catch (final Exception e) {
                try {
                    bundle.addException(file, e);
                } catch (final Exception dontIgnore) {
                    logger.logErrorException(getSnapshotElementDescription(), "Error adding exception info",
                                             dontIgnore);
                }
            }
        } finally {
            logger.logTrace(getSnapshotElementDescription(), "finished");
        }
    }

    /**
     * Will generate a thread dump on the given text writer
     * 
     * @param description
     *            Description that will be written before the thread stack.
     * @param writer
     *            Will contain the resulting thread dump
     */
    private void threadDumpGeneratorDump(final String description, final PrintWriter writer) {
        // A null description writes no header.
        if (description != null) {
            writer.print(description);
        }
        writer.println(ThreadDumpGenerator.getThreadDumpText(true));
        // Flushing ensures the wrapped writer holds all output before the caller reads it.
        writer.flush();
    }

}
