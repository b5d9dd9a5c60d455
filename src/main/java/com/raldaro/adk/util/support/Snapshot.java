package com.raldaro.adk.util.support;

import com.raldaro.adk.configuration.Environment;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.AgentLogManager;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.support.elements.AlarmHistory;
import com.raldaro.adk.util.support.elements.Backup;
import com.raldaro.adk.util.support.elements.BuildDetails;
import com.raldaro.adk.util.support.elements.Classes;
import com.raldaro.adk.util.support.elements.Configuration;
import com.raldaro.adk.util.support.elements.DotNETInfo;
import com.raldaro.adk.util.support.elements.FileFinderInfo;
import com.raldaro.adk.util.support.elements.Logs;
import com.raldaro.adk.util.support.elements.RunCommand;
import com.raldaro.adk.util.support.elements.RuntimeStatistics;
import com.raldaro.adk.util.support.elements.Services;
import com.raldaro.adk.util.support.elements.SnapshotElement;
import com.raldaro.adk.util.support.elements.Snapshots;
import com.raldaro.adk.util.support.elements.StatusInfo;
import com.raldaro.adk.util.support.elements.SystemProperties;
import com.raldaro.adk.util.support.elements.ThreadDump;
import com.raldaro.adk.util.support.elements.UpgradeDetails;
import com.raldaro.adk.util.support.elements.Versions;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Create a diagnostic snapshot JavaBean that can be invoked to create SupportBundle zip files.
 * This class supports a limited number of simultaneous runs, and a maximum frequency of successive runs.
 * 
 */
public class Snapshot implements SnapshotLogger {

    public static final String DEFAULT_REASON = "Requested by client";
    private static final Log log = new Log(Snapshot.class.getName());


    private static final String SNAPSHOT_PREFIX = "Snapshot: ";
    private static final String NEW_LINE = "\n";
    
    //
    // Contstants
    //

    /** Default time between successive runs of this snapshot (30 secs.) */
    private static final long DEFAULT_DEFAULT_MIN_TIME_BETWEEN_RUNS = 30 * 1000;

    /** Length of time for the directory listing to finish */
    private static final long DIRECTORY_LISTING_WAIT_TIME = 30*1000;

    /** Length of time for the system info listing to finish */
    private static final long SYSINFO_WAIT_TIME = 30*1000;

    /** Length of time for the SSPI group listing to finish */
    private static final long SSPI_GROUPS_WAIT_TIME = 30*1000;

    /** The prefix for the name of any file produced by this snapshot */
    public static final String SNAPSHOT_FILE_PREFIX = "snapshot.";

    /** The suffix for the name of any file produced by this snapshot */
    public static final String SNAPSHOT_FILE_SUFFIX = ".zip";

    /** Specifies the default 'id' to be used where no ID is specified */
    public final static String DEFAULT_FILE_ID = "default";

    /**
   		* Specifies the number of milliseconds to keep existing snapshot files while cleaning up old files
   		* when creating new ones. 
   */ 
    public static final long FILE_KEEP_TIME  = 7 * 24 * 60 * 60 * 1000;

    /**
   		* Specifies the number of snapshot files to keep when cleaning up old files
   		* when creating new ones. 
   */ 
    public static final int NUM_FILES_TO_KEEP = 5;

    /** Identifier for removing files method with number of files kept based on NUM_FILES_TO_KEEP */
    protected static final int USE_NUM_FILES = 1;

    /** Identifier for removing files method with number of files kept based on FILE_KEEP_TIME */
    protected static final int USE_FILE_KEEP_TIME = 2;

    /** method of removing files */
    protected static final int removeFilesMethod = USE_NUM_FILES;

    /**
     * Keyed by element description in registration order; registering a second element with the
     * same description replaces the map entry, while defaultSnapshotElements keeps both.
     */
    private static LinkedHashMap<String,SnapshotElement> snapshotElementMap = new LinkedHashMap<>();

    private static Collection<SnapshotElement> defaultSnapshotElements = new ArrayList<SnapshotElement>();

    /**
     * Every registered element also joins the default list used by new instances.
     */
    public static void addSnapshotElement(SnapshotElement snapshotElement) {
        snapshotElementMap.put(snapshotElement.getSnapshotElementDescription(),snapshotElement);
        defaultSnapshotElements.add(snapshotElement);
    }

    public static SnapshotElement findSnapshotElement(String description) {
        return snapshotElementMap.get(description);
    }

    /**
     * With null, returns every registered element in registration order, or an empty list if none;
     * otherwise one entry per description, with null for descriptions not registered.
     */
    public static Collection<SnapshotElement> findSnapshotElements(String[] descriptions) {
        ArrayList<SnapshotElement> temp = new ArrayList<>(0);
        if (descriptions == null) {
            if (snapshotElementMap.size() == 0){
              return temp;
            }
            return snapshotElementMap.values();
        } else {
            for (String description : descriptions) {
                temp.add(findSnapshotElement(description));
            }
        }
        return temp;
    }

    private static String snapshotDir = null;
    private static String snapshotsWorkDirectory = null;

    /** Get the snapshot directory pathname */
    public static String getSnapshotDirectoryName() {
        // Built once under the log directory and always ends with a separator, so file names can
        // be appended directly. The mkdirs result is not checked.
        if (snapshotDir == null) {
            snapshotDir = AgentLogManager.getLogDir() + File.separator +  "snapshots" + File.separator;
            new File(snapshotDir).mkdirs();
        }
        return snapshotDir;
    }

    /** Get the snapshots work directory pathname */
    public static String getSnapshotsWorkDirectoryName() {
        if (snapshotsWorkDirectory == null) {
            // snapshotDir already ends with a separator, so this is its "temp" subdirectory.
            snapshotsWorkDirectory = getSnapshotDirectoryName() + "temp";
            new File(snapshotsWorkDirectory).mkdirs();
        }
        return snapshotsWorkDirectory;
    }

    private static volatile boolean initialized = false;

    private static final Object initializationLock = new Object();

    /**
     * The volatile flag is checked and set inside the lock, so the default elements are registered
     * only once however many instances are built.
     */
    private static void initialize() {
        if(log.isDebug()) log.debug("initialize()");

        synchronized(initializationLock) {
            if (initialized) {
                return;
            }
            initialized = true;

            //Create the default snapshot elements
            
            //Directory listing
            String dirOutputFileName = getSnapshotsWorkDirectoryName() + File.separator + "working directory listing.txt";
            // /L  Displays results in lowercase
            // /N Displays a long list with filenames on the far right.
            // /O:N Displays list by name (alphabetic) in sorted order.
            // /T:W Displays the time field specified by last written (modified) time.
            // /S Displays files in specified directory and all sub-directories.
            String[] dirCommand = {"cmd", "/c", "DIR /L/N/O:N/T:W/S >\"" + dirOutputFileName + "\"" };
            
            //System information
            String sysinfoOutputFileName = getSnapshotsWorkDirectoryName() + File.separator + "system information.txt";
            // Each command runs through cmd and redirects its output into a quoted file in the
            // work directory, since those paths may contain spaces.
            String[] sysinfoCommand = {"cmd", "/c", "systeminfo >\"" + sysinfoOutputFileName + "\"" };
            
            //SSPI Groups
            String sspiOutputFileName = getSnapshotsWorkDirectoryName() + File.separator + "SSPI groups.txt";
            //Quote the bin dir as the install path might contain spaces...
            String installDir = System.getProperty("com.raldaro.adk.install.dir");
            // With no install dir property, bin is resolved against the current working directory.
            if (installDir == null || installDir.length() == 0) {
                //Hope for the best...
                installDir = ".";
            }
            String binDir = installDir + File.separator + "bin";
            // /s makes cmd strip only the first and last quote of the command line, so the quoted
            // exe path and the quoted output file both survive.
            String[] sspiCommand = {"cmd", "/s", "/c", "\"" + binDir + File.separator + "GroupTest.exe\" UNLIKELYNAME >\"" + sspiOutputFileName + "\"" };
            
            //Tasklisting
            String tasklistOutputFileName = getSnapshotsWorkDirectoryName() + File.separator + "tasklist.txt";
            String[] tasklistCommand = {"cmd", "/c", "tasklist /v > \"" + tasklistOutputFileName + "\"" };
            
            //Snapshot elements
            addSnapshotElement(new RunCommand(dirOutputFileName,dirCommand,"DirectoryListing",DIRECTORY_LISTING_WAIT_TIME));
            addSnapshotElement(new RunCommand(sysinfoOutputFileName,sysinfoCommand,"SystemInfo",SYSINFO_WAIT_TIME));
            addSnapshotElement(new RunCommand(sspiOutputFileName,sspiCommand,"SSPIGroups",SSPI_GROUPS_WAIT_TIME));
            addSnapshotElement(new RunCommand(tasklistOutputFileName,tasklistCommand,"TaskListing",SSPI_GROUPS_WAIT_TIME));
            addSnapshotElement(new Classes());
            addSnapshotElement(new SystemProperties());
            addSnapshotElement(new Backup());
            addSnapshotElement(new ThreadDump());
            addSnapshotElement(new UpgradeDetails());
            addSnapshotElement(new Configuration());
            addSnapshotElement(new BuildDetails());
            addSnapshotElement(new DotNETInfo());
            addSnapshotElement(new FileFinderInfo());
            addSnapshotElement(new Services());
            addSnapshotElement(new RuntimeStatistics());
            addSnapshotElement(new Logs());
            addSnapshotElement(new Versions());
            addSnapshotElement(new Snapshots());
            addSnapshotElement(new StatusInfo());
            addSnapshotElement(new AlarmHistory());
        }
    }

    //Count the number of runs for this instance.
    private AtomicInteger numberOfRuns = new AtomicInteger(0);

    //Count the number of times we've been called since the last run for this instance.
    private AtomicInteger numberOfCallsSinceLastRun = new AtomicInteger(0);

    //The time of the last completed run for this instance.
    private volatile long lastRunTime;

    //The time between runs for this instance.
    private long minTimeBetweenRuns;

    /**
     * Guards running, lastRunTime and the call counter reset, which are checked and changed
     * together.
     */
    private Object runLock = new Object();

    //Used for mutual exclusion
    private volatile boolean running = false;

    //Whether this instance has completed a run before.
    private volatile boolean hasBeenRun = false;

    //The reason for this instance of the snapshot.
    private final String snapshotReason;

    //The snapshot element(s) for this instance of the snapshot.
    private final Collection<SnapshotElement> snapshotElements;
    
    private final Environment environment;

    private final String fileNameFragment;


    /**
     * initialize must come first: it sets snapshotDir, which findNextId and file naming read.
     */
    public Snapshot(Environment environ) {
        initialize();
        environment = environ;
        fileNameFragment = DEFAULT_FILE_ID;
        this.snapshotReason = DEFAULT_REASON;
        this.snapshotElements = defaultSnapshotElements;
        this.minTimeBetweenRuns = DEFAULT_DEFAULT_MIN_TIME_BETWEEN_RUNS;
        // Backdated by twice the minimum gap so the first call runs at once; e.g. with 30000 ms,
        // lastRunTime is now minus 60000.
        lastRunTime = System.currentTimeMillis() - (minTimeBetweenRuns * 2);
        // Numbering continues after the highest id already on disk, starting at 0 when there are
        // none.
        snapshotId = new AtomicInteger(findNextId());
        snapshotComparator = new SnapshotComparator(fileNameFragment);
    }

    public String getSnapshotReason() {
        return snapshotReason;
    }

    public String getSnapshotElementDescriptions(String indent) {
        Collection<SnapshotElement> snappers = snapshotElements;
        // A null element list falls back to all registered elements.
        if (snappers == null) {
            snappers = findSnapshotElements(null);
        }
        StringBuilder buffer = new StringBuilder();
        for (SnapshotElement snappy : snappers) {
            String description = snappy.getSnapshotElementDescription();
            if (description == null || description.length() == 0) {
                description = "NO DESCRIPTION DEFINED FOR: " + snappy.getClass().getName();
            }
            buffer.append(NEW_LINE).append(indent).append(description);
        }
        // Reached only when there are no elements to list.
        if (buffer.length() == 0) {
            buffer.append(NEW_LINE).append(indent).append("No snapshot elements were defined");
        }
        return buffer.toString();
    }

    public String getName() {
        return SNAPSHOT_PREFIX + snapshotReason;
    }

    /**
     * Produce a SupportBundle containing the configured snapshot element(s).
     */
    public String produceSnapshot() {
        // Throttled: a call returns the previous file name, without building a bundle, while a run
        // is in progress or less than minTimeBetweenRuns has passed since the last run ended.
        // Before any run has finished that name is null.
        if(log.isDebug()) log.debug("produceSnapshot()");

        //Anyone can call this method and hence, it must be thread safe. Furthermore it measures the
        //frequency of successive runs, which adds to the issue of thread safety as well as the issue of
        //when calling this method it should still return the filename of the last
        //snapshot produced by the successful run. This means that results from the last run actually shared.

        long now = System.currentTimeMillis();

        //These members are modified, hence both are updated inside a synchronized block
        synchronized(runLock) {
            // The check and the setting of running happen under one lock, so only one caller can
            // start a run.
            boolean shouldReturn = running;

            //Don't run if the snapshot is already running
            if (!shouldReturn) {
                //Determine if the snapshot has already been successfully run and
                //the time between successive runs
                if (now - lastRunTime < minTimeBetweenRuns) {
                    //Indicate we have also been called
                    shouldReturn = true;
                }
            }
            if (shouldReturn) {
                // Skipped calls are counted for the next header.
                numberOfCallsSinceLastRun.incrementAndGet();
                return lastFileName;
            }
            numberOfCallsSinceLastRun.set(0);
            //Indicate we are running.
            running = true;
        }

        try {
            SupportBundle bundle = null;
            String snapshotName = getSnapshotFilename();
            try {
                //Create the SupportBundle...
                FileOutputStream out = new FileOutputStream(new File(snapshotName), false);
                // The stream is opened in overwrite mode; numberOfRuns counts only runs whose
                // bundle was created.
                bundle = new SupportBundleImpl(out, environment);
                numberOfRuns.incrementAndGet();
                //Add the header details...
                addSnapshotDetails(bundle);

                //Add each snapshot element to the bundle...

                Collection<SnapshotElement> snappers = snapshotElements;
                // An empty element list also falls back to the registry.
                if (snapshotElements == null || snapshotElements.isEmpty()) {
                    snappers = findSnapshotElements(null);
                }
                if (snappers != null) {
                    for (SnapshotElement snapper : snappers) {
                        if(log.isDebug()) log.debug("produceSnapshot(): >>> producing snapshot element for: " + snapper.getSnapshotElementDescription());
                        // An exception from an element stops the remaining elements; it is caught
                        // below and written into the bundle.
                        snapper.produceSnapshotElement(bundle, this);
                        if(log.isDebug()) log.debug("produceSnapshot(): <<< produced snapshot element for: " + snapper.getSnapshotElementDescription());
                    }
                }
            } catch (Exception e) {
                log.error("Failed to create a SupportBundle",e);
                if (bundle != null) {
                    try {
                        // Reset to the root so the exception entry lands at the top of the bundle,
                        // whatever directory the failing element left current.
                        bundle.setCurrentDir("/");
                        bundle.addException("createSupportBundle", e);
                    } catch (Exception ee) {
                        if(log.isDebug()) log.debug("Failed to add exception to bundle", ee);
                    }
                }
            } finally {
                // Recorded even when creation failed, so later throttled callers get this name.
                lastFileName = snapshotName;
                try {
                    if (bundle != null) {
                        // Close errors are only logged; the file name is still returned.
                        bundle.close();
                    }
                } catch (Exception e) {
                    log.error(getName() + ": Error closing support bundle - " + e.getMessage(), e);
                }
            }
            return lastFileName;
        } finally {
            //These members are modified, hence modification should be synchronized.
            synchronized(runLock) {
                // Runs even after failures. lastRunTime is taken at completion, so the minimum gap
                // counts from the end of a run; running is cleared last.
                removeOldFiles();
                lastRunTime = System.currentTimeMillis();
                hasBeenRun = true;
                //Indicate we not longer running.
                running = false;
            }
        }
    }

    /**
     * Each log method tests the level first, so messages are only built when that level is
     * enabled.
     */
    @Override
    public void logDebug(String snapshotElementName, String debugText) {
        if (log.isDebug())
            log.debug(getName() + ": " + snapshotElementName + " - " + debugText);
    }

    @Override
    public void logError(String snapshotElementName, String errorText) {
        if (log.isError())
             log.error(getName() + ": " + snapshotElementName + " - " + errorText);
    }

    @Override
    public void logErrorException(String snapshotElementName, String errorText, Throwable throwable) {
        if (log.isError())
            log.error(getName() + ": " + snapshotElementName + " - " + errorText,throwable);
    }

    @Override
    public void logWarning(String snapshotElementName, String errorText) {
        if (log.isWarn())
            log.warn(getName() + ": " + snapshotElementName + " - " + errorText);
    }

    @Override
    public void logInfo(String snapshotElementName, String infoText) {
        if (log.isInfo())
            log.info(getName() + ": " + snapshotElementName + " - " + infoText);
    }

    @Override
    public void logTrace(String snapshotElementName, String traceText) {
        if (log.isTrace())
            log.trace(getName() + ": " + snapshotElementName + " - " + traceText);
    }

    /**
     * Adds the snapshot details to the new SupportBundle instance.
     * @param bundle Will use this instance to add the snapshot details to. <b>Must not be null.</b>
     */
    private void addSnapshotDetails(SupportBundle bundle) {
        // A failure writing the header is recorded in the bundle under the same name, and only
        // logged if that also fails.
        String name = "support bundle details.txt";
        try {
            bundle.addText(name, getSnapshotHeader());
        } catch (Exception e) {
            try {
                bundle.addException(name, e);
            } catch (Exception ee) {
                log.error("Error producing snapshot: " + getSnapshotHeader(), ee);
            }
        }
    }


    /**
     * Get the header of the snapshot details.
     * @return The snapshot details. <b>Never null.</b>
     *
     * @see #getSnapshotElementDescriptions
     */
    private String getSnapshotHeader() {
        // Before the first run lastRunTime is backdated, so the gap is reported only once
        // hasBeenRun is set.
        int numCalls = numberOfCallsSinceLastRun.get();
        long gapTime = System.currentTimeMillis() - lastRunTime;
        StringBuilder builder = new StringBuilder();
        builder.append("Diagnostic Server Snaphot taken ");
        builder.append(TimeUtils.toDeveloperDateTimeString(System.currentTimeMillis()));
        builder.append(NEW_LINE);
        builder.append("\t Reason: ").append(this.getSnapshotReason());
        builder.append(NEW_LINE);
        builder.append("\tNotes:   This snapshot was called " + numCalls + " times since it was last run.");
        builder.append(NEW_LINE);
        builder.append("\t         Minimum time between runs is " + minTimeBetweenRuns + "ms.");
        if (hasBeenRun) {
            builder.append(NEW_LINE);
            builder.append("\t         This snapshot was last run " + gapTime + "ms. ago");
        } else {
            builder.append(NEW_LINE);
            builder.append("\t         This snapshot has not been run before.");
        }
        builder.append(NEW_LINE);
        builder.append("\tExpected Snapshot Elements: ").append(getSnapshotElementDescriptions("\t\t"));
        return builder.toString();
    }



    private String lastFileName = null;
    private final AtomicInteger snapshotId;

    /**
     * Get the file name for this snapshot.
     * All snapshot files will start with the prefix and end with the suffix, this allows
     * us to easily remove only 'snapshot' files.
     * @return The name of the  file for this snapshot. This is the full pathname.
     */
    protected String getSnapshotFilename() {
        // Each call consumes a new id, even if the bundle then fails; e.g. id 7 with the default
        // fragment gives "snapshot.default7.zip" in snapshotDir.
        return snapshotDir + SNAPSHOT_FILE_PREFIX + fileNameFragment + snapshotId.getAndIncrement() + SNAPSHOT_FILE_SUFFIX;
    }

    private final SnapshotComparator snapshotComparator;

    /**
     * Orders snapshot files by the numeric id after the fragment, so "default10" sorts after
     * "default9" although it comes first by name.
     */
    private static class SnapshotComparator implements Comparator<File> {

        private final String fileNameFragment;

        protected SnapshotComparator(String fileNameFrag) {
            fileNameFragment = fileNameFrag;
        }

        @Override
        public int compare(File file1, File file2) {
          int id1 = getId(file1);
          int id2 = getId(file2);
          return id1 - id2;
        }

        private int getId(File file) {
            String name = file.getName();
            int idx = name.indexOf(fileNameFragment);
            // Takes the text between the fragment and the next dot; e.g. "snapshot.default12.zip"
            // gives "12". Text that does not parse gives 0 and sorts first.
            String id = name.substring(idx + fileNameFragment.length());
            idx = id.indexOf(".");
            id = id.substring(0,idx);
            int nid = NumberUtils.parseInt(id,0);
            if (nid == 0) {
                log.error(fileNameFragment + " - Invalid snapshot id: " + id + " in file name: " + name);
            }
            return nid;
        }

    }

    /**
     * Clean up old snapshots.
     */
    private void removeOldFiles() {
        //Find all snapshot files and keep only the last NUM_FILES_TO_KEEP snapshots
        try {
            // No age check: every snapshot zip in the directory counts, whatever its age or
            // fragment.
            File[] snapshotDirContents = new File(snapshotDir).listFiles(new SnapshotFileFilter(false));
            if (snapshotDirContents != null && snapshotDirContents.length > 0) {
                if (snapshotDirContents.length > NUM_FILES_TO_KEEP) {
                    //Sort snapshot files based on their snapshot ids
                    Collections.sort(Arrays.asList(snapshotDirContents), snapshotComparator);

                    //Find the index of the first files to keep and remove those before it...
                    int firstToKeep = snapshotDirContents.length - NUM_FILES_TO_KEEP;
                    // After sorting, the lowest ids come first; e.g. 8 files keep the last 5 and
                    // delete the first 3. The delete results are not checked.
                    for (int iCount = 0; iCount < firstToKeep; iCount++) {
                        //Remove old snapshot files
                        snapshotDirContents[iCount].delete();
                    }
                }
            }
        } catch (Exception e) {
            // Cleanup failures are only logged and never change the run's result.
            if(log.isError()) log.error(getName() + ": " + "Removing old files", e);
        }
    }


    /**
     * FileFilter that is used to accept only the snapshot files.
     */
    private static class SnapshotFileFilter implements FileFilter {

        /**
         * Captured once, so every file in one listing is aged against the same instant.
         */
        private final long checkTime;
        private final boolean shouldCheckTime;

        protected SnapshotFileFilter(boolean chkTime) {
            checkTime = System.currentTimeMillis();
            shouldCheckTime = chkTime;
        }

        public boolean accept(File file) {
            if (file.exists()) {
                // With the age check on, only files older than FILE_KEEP_TIME pass:
                // 7*24*60*60*1000 = 604,800,000 ms, which still fits in an int.
                if (!shouldCheckTime || checkTime - file.lastModified() > Snapshot.FILE_KEEP_TIME) {
                    String name = file.getName();
                    if (name.startsWith(SNAPSHOT_FILE_PREFIX) && name.endsWith(SNAPSHOT_FILE_SUFFIX)) {
                        return true;
                    }
                }
            }
            return false;
        }

    }

    /**
     * Returns the highest existing id plus one, or 0 when no snapshot file exists; ids that do not
     * parse count as 0.
     */
    private int findNextId() {
        //Find all matching snapshot files
        File[] snapshotDirContents = new File(snapshotDir).listFiles(new SnapshotFileFilter(false));
        // listFiles gives null for a missing or unreadable directory.
        if (snapshotDirContents != null && snapshotDirContents.length > 0) {
            int maxId = 0;
            int fLen = fileNameFragment.length();
            for (File file : snapshotDirContents) {
                String name = file.getName();
                int idx = name.indexOf(fileNameFragment);
                String id = name.substring(idx + fLen);
                idx = id.indexOf(".");
                id = id.substring(0,idx);
                int nid = NumberUtils.parseInt(id,0);
                if (nid > maxId) {
                    maxId = nid;
                }
            }
            return maxId+1;
        } else {
            return 0;
        }
    }
}
