/*
 * Deletes JVM heap dump files named java_pid*.hprof from the install directory, keeping the two
 * newest and removing any older than one month. Each attempt is appended to a log in the agent log
 * directory. cleanUp drives the sequence: set the cutoff, list the dumps and sort them oldest
 * first, then run the excess pass and the age pass on the same array. When the
 * com.raldaro.adk.memoryEater system property is true, it also schedules MemoryEater, a job that
 * keeps allocating heap buffers.
 */
package com.raldaro.adk.util;

import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.Schedule;
import com.raldaro.adk.runtime.service.concurrency.ScheduleFactory;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.util.log.AgentLogManager;
import com.raldaro.adk.util.log.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

public class MemoryDumpCleaner implements FilenameFilter {

    private static int NUMBER_OF_FILES_TO_KEEP = 2;

    private static String MEMORY_DUMP_FILE_NAME_PREFIX = "java_pid";
    private static String MEMORY_DUMP_FILE_NAME_SUFFIX = ".hprof";

    public static String MEMORY_DUMP_FILES_DELETED_LOG_NAME = "MemoryDumpFilesDeleted.log";
    private static String DELETED_STR = "deleted";
    private static String NOT_DELETED_STR = "not deleted";

    private static final Log log = new Log(MemoryDumpCleaner.class.getName());

    private final ScheduleService scheduleService;
    private long cutOffDate = 0;

    /**
     * Constructor.
     * @param pScheduleService
     */
    public MemoryDumpCleaner(ScheduleService pScheduleService) {
        scheduleService = pScheduleService;
    }

    /**
     * Sorts oldest first. It returns the sign of the long difference rather than casting it to
     * int, which could overflow, and equal times fall back to path order so the sort is
     * deterministic.
     */
    private static Comparator<File> ascendingModTimeComparator = new Comparator<File>() {
        @Override
        public int compare(File f1, File f2) {
            long modDelta = f1.lastModified() - f2.lastModified();
            if (modDelta != 0) {
                return modDelta < 0 ? -1 : 1;
            }
            return f1.compareTo(f2);
        }
    };

    /**
     * Deletes excess and old memory dumps
     */
    public void cleanUp() {
        if (Boolean.parseBoolean(System.getProperty("com.raldaro.adk.memoryEater"))) {
            scheduleMemoryEater();
        }

        // The cutoff is recalculated on each call, so it always means one calendar month before
        // now.
        initializeCutOffDate();
        File[] fList = initializeMemoryDumpFileList();

        int numberDeleted = 0;
        // The log file is opened only when something will be deleted, so routine runs write
        // nothing to it.
        if (hasMemoryDumpsToDelete(fList)) {
            PrintWriter filesDeletedLog = null;
            try {
                filesDeletedLog = new PrintWriter(new FileWriter(getLogFileName(), true));
                filesDeletedLog.println(TimeUtils.toISO8601String(System.currentTimeMillis()) + "  Deleting memory dump files.");
                numberDeleted = deleteExcessMemoryDumps(fList, filesDeletedLog);
                numberDeleted += deleteOldMemoryDumps(fList, filesDeletedLog);
            } catch (IOException ie) {
                log.error("Error writing deleted files data: " + ie.getMessage());
            } finally {
                if (filesDeletedLog != null) {
                    filesDeletedLog.println("\n\n");
                    filesDeletedLog.close();
                }
            }
        }
        if (log.isDebug()) {
            log.debug("  MemoryDumpFileCleaner: deleted " + numberDeleted + " files");
        }
    }

    private int deleteExcessMemoryDumps(File[] fList, PrintWriter filesDeletedLog) {
        int numberDeleted = 0;
        // Because the array is oldest first, deleting its first length minus two entries keeps the
        // two newest. With two or fewer files toRemove is zero or negative and nothing happens.
        // Example: five dumps delete indexes 0 to 2.
        int toRemove = fList.length - NUMBER_OF_FILES_TO_KEEP;
        for (int i = 0; i < toRemove; i++) {
            // Java evaluates arguments left to right, so length() runs before delete() and the
            // logged size is the size before removal.
            numberDeleted += logFileDeleted(filesDeletedLog, fList[i].getAbsolutePath(), fList[i].length(), fList[i].delete());
        }
        return numberDeleted;
    }

    private File[] initializeMemoryDumpFileList() {
        File file = new File(getMemoryDumpFileDirectory());
        File[] fList = file.listFiles(this);
        Arrays.sort(fList, ascendingModTimeComparator);
        return fList;
    }

    private void initializeCutOffDate() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -1);
        cutOffDate = c.getTimeInMillis();
    }

    private boolean hasMemoryDumpsToDelete(File[] fileList) {
        // Checking index 0 is enough for age, since the sorted array holds the oldest dump there.
        return fileList.length > NUMBER_OF_FILES_TO_KEEP
                || (fileList.length > 0 && fileList[0].lastModified() < cutOffDate);
    }

    private int deleteOldMemoryDumps(File[] fileArray, PrintWriter filesDeletedLog) {
        int memoryDumpsDeleted = 0;
        for (int i = 0; i < fileArray.length; i++) {
            // exists() skips files the excess pass already removed from this shared array, so they
            // are not logged twice.
            if (fileArray[i].lastModified() < cutOffDate && fileArray[i].exists()) {
                memoryDumpsDeleted += logFileDeleted(filesDeletedLog, fileArray[i].getAbsolutePath(), fileArray[i].length(),
                        fileArray[i].delete());
            }
        }
        return memoryDumpsDeleted;
    }

    private int logFileDeleted(PrintWriter fdl, String path, long length, boolean success) {

        fdl.println("    File " + (success ? DELETED_STR : NOT_DELETED_STR) + ": " + path + " - size: " + length);
        // Only successful deletes count toward the total reported in debug output.
        return (success ? 1 : 0);
    }

    private String getMemoryDumpFileDirectory() {
        return AgentProperties.getInstallDirectory() + File.separator;
    }

    private String getLogFileName() {
        return AgentLogManager.getLogDir() + File.separator + MEMORY_DUMP_FILES_DELETED_LOG_NAME;
    }

    /**
     * Runs only when the com.raldaro.adk.memoryEater system property is true, on an interval
     * schedule of 20000.
     */
    private void scheduleMemoryEater() {
        try {
            Schedule schedule = ScheduleFactory.createIntervalSchedule(20000);
            scheduleService.schedule(schedule, new MemoryEater());
            log.warn("*** MEMORY EATER HAS BEEN SCHEDULED!!! ***");
        } catch (Exception e) {
            log.error("Failed to schedule memory eater");
        }
    }

    /**
     * Accept a file?
     * @param f which file to offer
     * @param s file name
     * @return true if this is a memory dump file
     */
    @Override
    public boolean accept(File f, String s) {
        if (s.startsWith(MEMORY_DUMP_FILE_NAME_PREFIX) && s.endsWith(MEMORY_DUMP_FILE_NAME_SUFFIX)) {
            return true;
        }
        return false;
    }

    private static class MemoryEater extends Job {
        private static final ArrayList<ByteBuffer> memory = new ArrayList<ByteBuffer>();
        /**
         * Starting allocation size of 128 MiB (2^27 bytes).
         */
        private static final int CAPACITY = 134217728;
        private static int capacity = CAPACITY;

        /**
         * No-arg constructor.
         */
        public MemoryEater() {
            super("MemoryEater");
        }

        @Override
        public void runJob() {
            while (true) {
                try {
                    memory.add(ByteBuffer.allocate(capacity));
                } catch (Exception oom) {
                    System.gc();
                    capacity = capacity / 2;
                    if (capacity >= 8) {
                        continue;
                    }
                }
                break;
            }
        }
    }

    /**
     * May be called by test scripts to provide access fields/methods
     * for testing purposes
     * @return a Accessor
     */
    public MemoryDumpCleanerTestAccessor getTestAccessor() {
        return new MemoryDumpCleanerTestAccessor();
    }

    /**
     * Accessor to support unit testing
     */
    public class MemoryDumpCleanerTestAccessor {
        /**
         * Gets memoryDumpPrefix
         *
         * @return value of memoryDumpPrefix
         */
        public String getMemoryDumpFileNamePrefix() {
            return MEMORY_DUMP_FILE_NAME_PREFIX;
        }

        /**
         * Gets memoryDumpSuffix
         *
         * @return value of memoryDumpSuffix
         */
        public String getMemoryDumpFileNameSuffix() {
            return MEMORY_DUMP_FILE_NAME_SUFFIX;
        }

        /**
         * Gets the number of files to keep.
         *
         * @return value of NUMBER_OF_FILES_TO_KEEP
         */
        public int getNumberOfFilesToKeep() {
            return NUMBER_OF_FILES_TO_KEEP;
        }
    }
}
