/*
 * Copies files and directories from the agent's bin directory into the versions directory of the
 * support bundle when their names match simple wildcard patterns, by default any name starting
 * with "version". A description suffix given to the constructor lets several instances be told
 * apart. Each matching entry is added on its own, and a failure is reported to the bundle under
 * that file's name without stopping the rest.
 */
package com.raldaro.adk.util.support.elements;

import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.util.support.SnapshotLogger;
import com.raldaro.adk.util.support.SupportBundle;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Use this class to collect version information from files matching "version*", or from
 * files matching the given patterns.
 * <p>
 * Files are added from the "bin" directory.
 */
public class Versions implements SnapshotElement {

	/**
	 * Returns "Versions" for a null or empty suffix, otherwise for example "Versions_core" for the
	 * suffix "core".
	 */
	public static String createElementDescription(String suffix) {
        if (suffix == null || suffix.length() == 0) {
            return DESCRIPTION;
        }
        else {
            return DESCRIPTION + "_" + suffix;
        }
    }
    /** Description fixed as "Versions" */
    public static final String DESCRIPTION = "Versions";

    private static final String[] VERSION_FILES_TO_COLLECT = { "version*" };

    /**
     * A null collection makes includeFile accept every name in the bin directory.
     */
    private final Collection<String> versionFilesToCollect;
    private final String elementDescription;



    public Versions() {
        this(Arrays.asList(VERSION_FILES_TO_COLLECT), null);
    }

    public Versions(final Collection<String> collectVersions, String descriptionSuffix) {
        this.versionFilesToCollect = collectVersions;
        this.elementDescription = createElementDescription(descriptionSuffix);
    }

    @Override
    public String getSnapshotElementDescription() {
        return this.elementDescription;
    }

    /**
     * Add a snapshot element to the bundle with file version information.
     * 
     * @param bundle
     *            The bundle to which to add your element.
     */
    @Override
    public void produceSnapshotElement(final SupportBundle bundle, final SnapshotLogger logger) {
        try {
            logger.logTrace(getSnapshotElementDescription(), " started");
            bundle.setCurrentDir(SupportBundle.ZIP_VERSIONS_DIR);
            addVersionFiles(bundle, null, this.versionFilesToCollect, logger);
        }
        finally {
            logger.logTrace(getSnapshotElementDescription(), "finished");
        }
    }

    /**
     * Entries go to the bundle's current directory, which produceSnapshotElement sets before
     * calling. A missing or unlistable bin directory gives a null listing, so nothing is added.
     */
    protected void addVersionFiles(final SupportBundle bundle, final String subDir, final Collection<String> collectionVersions, final SnapshotLogger logger) {

        final String binDir = AgentProperties.getBinDirectory();
        final File binDirFile = new File(binDir);
        final File[] binFiles = binDirFile.listFiles();
        if (binFiles == null) {
            return;
        }
        for (int i=0; i< binFiles.length; i++) {
            if (includeFile(binFiles[i].getName(), collectionVersions)){
                try {
                    if (binFiles[i].isDirectory()) {
                        bundle.addDir(binFiles[i], false);
                    } else {
                        bundle.addFile(binFiles[i]);
                    }
                } catch (final Exception dontIgnore) {
                   addException(bundle, binFiles[i], dontIgnore, logger);
                }
            }
        }
    }

    private void addException(final SupportBundle bundle, final File file, final Exception exception, final SnapshotLogger logger) {
        try {
            bundle.addException(file.getName(), exception);
        } catch (final Exception e) {
            logger.logErrorException(getSnapshotElementDescription(), "Error adding file: " + file.getAbsolutePath(), exception);
        }
    }

    /**
     * Patterns are tried in order and the first match wins; an empty collection accepts nothing.
     */
    private boolean includeFile(final String fileName, final Collection<String> collectVersions) {
        if (collectVersions == null) {
            return true;
        }

        for (String pattern : collectVersions) {
            // Only "." and "*" are translated, so "version*" becomes the regex version.* and
            // "lib.jar" becomes lib\.jar; any other regex characters in a pattern keep their regex
            // meaning.
            pattern = pattern.replace(".", "\\.");
            pattern = pattern.replace("*", ".*");
            final Pattern p = Pattern.compile(pattern);
            final Matcher matcher = p.matcher(fileName);
            // matches() requires the whole name to fit, so "version*" accepts version.txt but not
            // myversion.txt.
            if (matcher.matches()) {
                return true;
            }
        }

        return false;
    }
}
