package com.raldaro.adk.util.log;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.ConnectionLogFactory;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.Schedule;
import com.raldaro.adk.runtime.service.concurrency.ScheduleFactory;
import com.raldaro.adk.runtime.service.concurrency.ScheduleService;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.StringTokenizer;

import org.picocontainer.Startable;

/**
 * LogFileCleaners will run scheduled tasks to delete older log files from the log folder. LogFileCleaners can have multiple filters registered for cleaning up one specific type of log file. The filters have several attibutes, a starting string, a ending string and the number of files to keep.
 */
public class LogFileCleanerImpl extends Job implements Startable, LogFileCleaner
{

    /**
     * Class logging
     */
    private static final Log log = new Log(LogFileCleanerImpl.class.getName());

    /**
     * name of this Job
     */
    private static final String NAME = "LogFileCleaner";

    /**
     * default number of files to keep in directory
     */
    private static final int KEEP_COUNT = 2;

    /**
     * default file suffix
     */
    private static final String DEFAULT_END = ".log";

    /**
     * default path to hold current files to delete
     */
    private String logFilePath;

    /**
     * container of the logfile filters
     */
    private Map<String, LogFileFilter> filters = new CaseInsensitiveHashMap<LogFileFilter>(3);

    /**
     * flag to prevent more than one file cleaner running at once
     */
    private volatile boolean running = false;

    /**
     * the schedule this job runs on, once started
     */
    private Schedule schedule;

    /**
     * Compare by last file modification time, oldest is first
     */
    private static Comparator<File> ascendingModTimeComparator = new Comparator<File>()
    {
        // Orders oldest first, so deleteFiles removes from the front. The sign of the long
        // difference is used instead of casting it to int, which could wrap and flip the order.
        public int compare(File pArg0, File pArg1)
        {
            long modDelta = pArg0.lastModified() - pArg1.lastModified();
            if (modDelta != 0)
            {
                return (modDelta > 0) ? 1 : -1;
            }
            // Files would never actually be sorted if time was equal
            return pArg0.compareTo(pArg1);
        }
    };
    
    /**
     * The connection point for the scheduling service
     */
    private final ScheduleService scheduleService;

    /**
     * Create a LogFileCleaner and set up default filters
     * 
     */
    public LogFileCleanerImpl(final ScheduleService pScheduleManager)
    {
        super(NAME);
        scheduleService = pScheduleManager;
        // The nci, ncp and csa filters below clean this directory and keep KEEP_COUNT (2) files of
        // each.
        logFilePath = AgentLogManager.getLogDir();

        // populate default filters //////////////
        add(logFilePath, "nci", "nci_", DEFAULT_END, KEEP_COUNT);
        add(logFilePath, "ncp", "ncp_", DEFAULT_END, KEEP_COUNT);
        add(logFilePath, "csa", "CSA-", ".txt", KEEP_COUNT);

        // The empty prefix matches every name, so all .log files in the connection log directory
        // count toward the 10 kept.
        add(ConnectionLogFactory.getLogDir(), "clients", "", DEFAULT_END, 10);
    }

    /**
     * add more filters via alternate parameters
     * 
     * NCAUDevice.PublishPropertyLogFilter=NCAUDevice;publish;;2
     * NCAUDevice.CreateObjectLogFilter=NCAUDevice;create;;2
     * NCAUDevice.SuspensionLogFilter=NCAUDevice;suspension;.txt;2
     * 
     * @param pLogFileFilter
     *            unparsed parameters for the filters, a String containing the elemnets needed seperated by semicolons
     */
    public void add(final String pLogFileFilter)
    {
        // malformed parameter, return quietly
        String[] strings = new String[4];
        // Tokens fill key, start, end and count in that order.
        StringTokenizer st = new StringTokenizer(pLogFileFilter, ";", true);

        int ic = 0;
        while (st.hasMoreTokens())
        {
            String token = st.nextToken();
            if (";".equals(token))
            {
                ic++;
            }
            else
            {
                strings[ic] = token;
            }
        }

        // The key and the start prefix are required; if either is absent, the filter is ignored
        // without any message.
        if (strings[0] == null)
        {
            return;
        }

        if (strings[1] == null)
        {
            return;
        }

        // not set, use default
        if (strings[2] == null)
        {
            // A missing end falls back to .log. A missing count is handed to NumberUtils.parseInt
            // with 2 as the fallback.
            strings[2] = DEFAULT_END;
        }

        // now add it ...
        add(AgentLogManager.getLogDir(), strings[0], strings[1], strings[2], NumberUtils.parseInt(strings[3], 2));
    }

    /**
     * cope with second and all other attempts to add the same filter overwrites older entries
     * 
     * @param pLogPath
     *            string identifying the log path this filter applies to
     * @param pKey
     *            string key to use - no duplicate keys allowed.
     * @param pStartWith
     *            string starter
     * @param pEndWith
     *            string ender
     * @param pCount
     *            number to keep of them
     */
    protected void add(final String pLogPath, final String pKey, final String pStartWith, final String pEndWith, final int pCount)
    {
        // An existing key is updated in place rather than replaced, so the filter keeps its
        // original logPath.
        LogFileFilter lff = null;
        synchronized (filters)
        {
            lff = filters.get(pKey);
            if (lff == null)
            {
                lff = new LogFileFilter(pLogPath, pStartWith, pEndWith, pCount);
                filters.put(pKey, lff);
                return;
            }
        }

        // replace the existing filter if its here
        synchronized (lff)
        {
            // Updated under the filter's own lock, the same one deleteFiles holds, so a cleaning
            // pass never sees a half-changed filter.
            lff.start = pStartWith;
            lff.end = pEndWith;
            lff.numToKeep = pCount;
        }
    }

    /**
     * run every registered filter; access to the filters is synchronized
     */
    public void runJob()
    {
        // If a pass is already marked as running, this call returns without cleaning anything.
        if (running)
        {
            return;
        }
        running = true;
        if (log.isDebug())
        {
            log.debug("Running LogFileCleaner");
        }
        synchronized (filters)
        {
            if ((filters != null) && (filters.size() > 0))
            {
                // iterate & do it
                for (LogFileFilter filter : filters.values())
                {
                    deleteFiles(filter);
                }
            }
        }
        running = false;
    }

    public void runOnce(final int pParam, final boolean pReduceAdkLog)
    {
        if (running)
        {
            return;
        }

        // Values below 1 become 1, so this pass always leaves the newest matching file of each
        // filter.
        int tok = pParam;

        if (tok < 1)
        {
            tok = 1;
        }

        running = true;
        if (log.isDebug())
        {
            log.debug("Running LogFileCleaner");
        }

        synchronized (filters)
        {
            if ((filters != null) && (filters.size() > 0))
            {
                for (final LogFileFilter filter : filters.values())
                {
                    deleteFiles(filter, tok);
                }
            }
        }

        if (pReduceAdkLog)
        {
            // Runs after the filter pass and outside the filters lock.
            AgentLogManager.reduceDiskUsage();
        }

        if (log.isDebug())
        {
            log.debug("Finished LogFileCleaner");
        }
        running = false;
    }

    /**
     * remove files matching a filter, when they exceed the specifected number to keep
     * 
     * @param pLogFileFilter
     *            the filter to use
     */
    protected void deleteFiles(final LogFileFilter pLogFileFilter)
    {
        deleteFiles(pLogFileFilter, pLogFileFilter.numToKeep);
    }

    /**
     * remove files matching a filter, when they exceed the specifected number to keep
     * 
     * @param pLogFileFilter
     *            the filter to use
     * @param pNumToKeep
     *            the number to keep
     */
    protected void deleteFiles(final LogFileFilter pLogFileFilter, final int pNumToKeep)
    {
        synchronized (pLogFileFilter)
        {
            if (log.isDebug())
            {
                log.debug("  Filter: " + pLogFileFilter.toString());
            }

            // listFiles returns null when the path is not a directory or cannot be read.
            File file = new File(pLogFileFilter.getLogPath() + "//");
            File[] fList = file.listFiles(pLogFileFilter);
            // the log directory may not exist (yet)
            if (fList == null)
            {
                return;
            }
            // For example, 5 matches with 2 to keep gives 3 deletions, taken from the oldest. A
            // keep count of 0 removes every match.
            int toRemove = (fList.length - pNumToKeep);
            if (toRemove > 0)
            {
                Arrays.sort(fList, ascendingModTimeComparator);
                for (int i = 0; i < toRemove; i++)
                {
                    if (log.isDebug())
                    {
                        log.debug("    ** deleting log file: " + fList[i].getName());
                    }
                    fList[i].delete();
                }
            }
        }
    }

    /**
     * Implement Startable#start
     */
    public void start()
    {
        // only add if we haven't already done so ...
        if ((schedule == null) && (scheduleService != null))
        {
            // schedule stays null if scheduling throws, so a later start() tries again.
            try
            {
                // First run comes 300000 ms (5 minutes) after start, then every 3600000 ms (one
                // hour).
                schedule = ScheduleFactory.createIntervalSchedule(System.currentTimeMillis() + 300000, TimeUtils.HOUR_MS, "Logfile Cleaner", Long.MAX_VALUE);
                scheduleService.schedule(schedule, this);

                if (log.isDebug())
                {
                    log.debug("Scheduled log file cleaner to run every hour");
                }
            }
            catch (final ADKException e)
            {
                log.warn("Failed to schedule log file cleaner", e);
            }
        }
    }

    /**
     * Implement Startable#stop
     */
    public void stop()
    {
        // purposefully does nothing
    }

}
