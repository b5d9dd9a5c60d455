package com.raldaro.adk.util.log;

import java.io.File;
import java.io.FilenameFilter;

/**
 * LogFileFilter is used by LogFileCleaner to remove log files matching a certain specification
 * 
 * @see LogFileCleaner
 */
class LogFileFilter implements FilenameFilter
{
    /**
     * store the path to the logs
     */
    protected String logPath;

    /**
     * store the start string to match
     */
    protected String start;

    /**
     * store the end string to match
     */
    protected String end;

    /**
     * store the number of files to keep (default to 2)
     */
    protected int numToKeep = 2;

    /**
     * constructor
     * 
     * @param pPath
     *            string logpath that this filter applies to
     * @param pStart
     *            string to start search for
     * @param pEnd
     *            string to end search for
     * @param pToKeep
     *            number of files to keep
     */
    protected LogFileFilter(final String pPath, final String pStart, final String pEnd, final int pToKeep)
    {
        logPath = pPath;
        start = pStart;
        end = pEnd;
        // A negative count leaves the default of 2. Zero is accepted and keeps no files.
        if (pToKeep >= 0)
        {
            numToKeep = pToKeep;
        }
    }

    public String getLogPath()
    {
        return logPath;
    }

    /**
     * implement FilenameFilter#accept
     * 
     * @param pPath
     *            ignored
     * @param pName
     *            file name
     */
    public boolean accept(final File pPath, final String pName)
    {
        // A plain, case-sensitive prefix and suffix test; the directory argument is not used. For
        // example, "nci_1.log" matches start "nci_" and end ".log".
        if (pName.startsWith(start) && (pName.endsWith(end)))
        {
            return true;
        }
        return false;
    }

    public String toString()
    {
        // For example, "logs nci_*.log 2".
        return (logPath + " " + start + "*" + end + " " + numToKeep);
    }

}
