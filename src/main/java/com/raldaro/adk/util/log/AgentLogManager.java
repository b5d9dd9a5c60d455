/*
 * Configures Log4J from a properties file found on disk or on the class path, and tracks which
 * configuration is in force. It also supplies the collection and action logs, builds action lines
 * and hex dumps, and reports whether the log files have changed. initialise and
 * reloadConfiguration are synchronized on the class, and both end in configure. configure applies
 * the properties with the log directory preset, refreshes the collection log, stamps
 * filesChangedTime and notifies the listeners. filesChanged and reduceDiskUsage work on the root
 * logger's file appenders and share that timestamp.
 */
package com.raldaro.adk.util.log;

import com.raldaro.adk.configuration.alarmaction.AbstractOperation;
import com.raldaro.adk.configuration.component.ActionComponent;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.runtime.rule.Rule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Appender;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.helpers.LogLog;

/**
 * Sets up Log4J from a properties file and gives access to the agent's special logs.
 * <p>
 * The configuration is looked for as a file (as given, then in the conf directory) and then as a
 * class path resource. In it, ${com.raldaro.adk.logdir} stands for the log directory, whether or not
 * that system property is set. Each time a configuration is read, the {@link LogLevelChangeListener}s
 * are told.
 */
public final class AgentLogManager
{
    /**
     * Levels of the agent's own log calls, each standing for the Log4J level of the same name.
     */
    public enum LogLevel
    {
        /**
         * Each constant carries its Log4J level, so logAction can both test and log with it
         * directly.
         */
        FATAL(Level.FATAL), ERROR(Level.ERROR), WARN(Level.WARN), INFO(Level.INFO), DEBUG(Level.DEBUG), TRACE(Level.TRACE);

        private final Level level;

        LogLevel(Level pLevel)
        {
            level = pLevel;
        }
    }

    /** Configuration used by initialise(null) */
    public static final String DEFAULT_CONFIGURATION = "log4j.properties";

    /** Category of the collection log; it exists only when the configuration names it */
    public static final String COLLECTION_CATEGORY = "collection";

    /** Category of the alarm action log */
    public static final String ACTION_CATEGORY = "action";

    /**
     * Bytes per hex-dump line. Each line is an 8-digit hex offset, 16 byte columns and then the
     * printable characters.
     */
    private static final int HEX_DUMP_WIDTH = 16;

    /** Configuration in force, as passed to initialise; null before the first call */
    private static String configuration;

    /**
     * Replaced on every successful configure, and set to null when the new configuration lacks the
     * collection category. Being volatile, unsynchronized readers such as getCollectionLog see the
     * latest value.
     */
    private static volatile Log collectionLog;

    /**
     * Created lazily by getActionLog and kept across reconfigurations.
     */
    private static volatile Log actionLog;

    /** When the log files were last reconfigured or cut down */
    private static volatile long filesChangedTime;

    /**
     * Copy-on-write, so configure can iterate while another thread adds a listener. A listener
     * added twice is notified twice.
     */
    private static final List<LogLevelChangeListener> listeners = new CopyOnWriteArrayList<LogLevelChangeListener>();

    /**
     * Runs when the class is first used, before any initialise call. A value the user has already
     * set is left as it is.
     */
    static
    {
        // Only the configuration chosen here applies, not one Log4J would pick up by itself.
        if (System.getProperty("log4j.defaultInitOverride") == null)
        {
            System.setProperty("log4j.defaultInitOverride", "true");
        }
    }

    private AgentLogManager()
    {
    }

    /**
     * Configures logging. Null means the default configuration, unless logging is configured already;
     * the configuration in force is not read again.
     * 
     * @param pConfiguration
     *            path or name of a Log4J properties file, or null
     */
    public static synchronized void initialise(String pConfiguration)
    {
        // Examples: on first use, initialise(null) reads log4j.properties, and any later
        // initialise(null) does nothing. initialise("x.properties") reads that file unless it is
        // already the configuration in force.
        if (pConfiguration == null)
        {
            if (configuration != null)
            {
                return;
            }
            pConfiguration = DEFAULT_CONFIGURATION;
        }
        else if (pConfiguration.equals(configuration))
        {
            return;
        }
        // Recorded before any lookup. A name that cannot be found is still taken as in force, so
        // passing the same name again does nothing; reloadConfiguration is the way to retry it.
        configuration = pConfiguration;

        File file = new File(pConfiguration);
        if (!file.isFile())
        {
            // When the name is not a file relative to the working directory, it is looked for in
            // the conf directory, for example conf/log4j.properties.
            file = new File(AgentProperties.getConfDirectory(), pConfiguration);
        }
        try
        {
            if (file.isFile())
            {
                configure(file.toURI().toURL());
                // A file found on disk wins. The class path is tried only when no such file exists
                // or its URL cannot be formed.
                return;
            }
        }
        catch (IOException e)
        {
            LogLog.warn("Cannot read log configuration " + file, e);
        }
        URL resource = AgentLogManager.class.getClassLoader().getResource(pConfiguration);
        if (resource != null)
        {
            configure(resource);
        }
        else
        {
            LogLog.warn("Log configuration " + pConfiguration + " not found; logging to the console");
            // In this branch configure is not called. Listeners are not told, collectionLog and
            // filesChangedTime keep their previous values, and output goes to a console appender.
            BasicConfigurator.configure();
        }
    }

    /**
     * Reads the configuration in force again.
     */
    public static synchronized void reloadConfiguration()
    {
        // Clearing the field defeats initialise's check against the configuration in force, so the
        // same name is read again. If there was no earlier configuration, current is null and the
        // default is read. The nested call re-enters the same class lock.
        String current = configuration;
        configuration = null;
        initialise(current);
    }

    private static void configure(URL pURL)
    {
        Properties properties = new Properties();
        // Set before load, so a configuration file that defines the same key replaces this value.
        properties.setProperty(AgentProperties.LOG_DIR, getLogDir());
        try (InputStream in = pURL.openStream())
        {
            properties.load(in);
        }
        catch (IOException e)
        {
            LogLog.warn("Cannot read log configuration " + pURL, e);
            // When reading fails, the current Log4J setup, collection log and timestamp are left
            // untouched, even though configuration already names the new file.
            return;
        }
        PropertyConfigurator.configure(properties);
        // Checked after every configure, because a reload may add or drop the category.
        // LogManager.exists looks the logger up without creating it.
        collectionLog = (LogManager.exists(COLLECTION_CATEGORY) != null) ? new Log(COLLECTION_CATEGORY) : null;
        filesChangedTime = System.currentTimeMillis();
        for (LogLevelChangeListener listener : listeners)
        {
            listener.notifyLogLevelChange();
        }
    }

    /**
     * @return the directory the agent's log files are written to
     */
    public static String getLogDir()
    {
        return AgentProperties.getLogDirectory();
    }

    /**
     * @return the log for collection failures, or null when the configuration has no "collection"
     *         category
     */
    public static Log getCollectionLog()
    {
        return collectionLog;
    }

    private static Log getActionLog()
    {
        if (actionLog == null)
        {
            actionLog = new Log(ACTION_CATEGORY);
        }
        return actionLog;
    }

    public static boolean isActionLogDebug()
    {
        return getActionLog().isDebug();
    }

    /**
     * Writes a line about an alarm action to the action log, naming whichever of the rule, alarm,
     * action and operation are given.
     */
    public static void logAction(LogLevel pLevel, Rule pRule, Alarm pAlarm, ActionComponent pActionComponent,
                                 AbstractOperation pOperation, String pMessage)
    {
        Log log = getActionLog();
        // Returns before any string is built, so a disabled level costs only the level test.
        if (!log.isLevel(pLevel.level))
        {
            return;
        }
        StringBuilder sb = new StringBuilder(128);
        appendItem(sb, "rule", pRule);
        appendItem(sb, "alarm", pAlarm);
        appendItem(sb, "action", pActionComponent);
        appendItem(sb, "operation", pOperation);
        // Example: given a rule and the message "sent", with no alarm, action or operation, the
        // line is "rule=" followed by the rule's toString, then ", sent".
        log.log(pLevel.level, sb.append(pMessage).toString());
    }

    private static void appendItem(StringBuilder sb, String name, Object item)
    {
        if (item != null)
        {
            sb.append(name).append('=').append(item).append(", ");
        }
    }

    /**
     * Logs the first pLength bytes as lines of 16 bytes in hex with their printable characters,
     * when the log is enabled for the level.
     */
    public static void printHexDump(Log pLog, Level pLevel, String pLabel, byte[] pBytes, int pLength)
    {
        if (!pLog.isLevel(pLevel))
        {
            return;
        }
        // A pLength larger than the array is cut to the array length. A zero or negative length
        // gives only the header line.
        int length = Math.min(pLength, pBytes.length);
        StringBuilder sb = new StringBuilder(pLabel).append(" (").append(length).append(" bytes)");
        for (int offset = 0; offset < length; offset += HEX_DUMP_WIDTH)
        {
            // Example: the third line starts with offset 32, shown as "00000020  ", followed by up
            // to 16 "XX " columns.
            sb.append('\n').append(String.format("%08X  ", offset));
            StringBuilder chars = new StringBuilder(HEX_DUMP_WIDTH);
            for (int i = offset; i < offset + HEX_DUMP_WIDTH; i++)
            {
                if (i < length)
                {
                    int b = pBytes[i] & 0xFF;
                    sb.append(String.format("%02X ", b));
                    // Bytes 0x20 to 0x7E are shown as themselves. Every other byte, including
                    // those above 0x7F after the 0xFF mask, is shown as a dot.
                    chars.append((b >= 0x20 && b < 0x7F) ? (char) b : '.');
                }
                else
                {
                    // Pads a short last line with three spaces per missing byte, so its character
                    // column lines up with the full lines above it.
                    sb.append("   ");
                }
            }
            sb.append(' ').append(chars);
        }
        pLog.log(pLevel, sb.toString());
    }

    public static void addLogLevelChangeListener(LogLevelChangeListener pListener)
    {
        listeners.add(pListener);
    }

    /**
     * @return true if the agent's log files were reconfigured, cut down or rolled over after the
     *         time, so that a message logged before then may no longer be in the current file
     */
    public static boolean filesChanged(long pTime)
    {
        if (filesChangedTime > pTime)
        {
            return true;
        }
        for (FileAppender appender : getRootFileAppenders())
        {
            // Either a missing current file, or a first backup modified after pTime, counts as a
            // change since pTime. Only the ".1" backup is examined.
            if (!new File(appender.getFile()).exists() || new File(appender.getFile() + ".1").lastModified() > pTime)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes the rolled-over backups of the agent's main log files, keeping the current ones.
     */
    public static void reduceDiskUsage()
    {
        for (FileAppender appender : getRootFileAppenders())
        {
            if (appender instanceof RollingFileAppender)
            {
                // Deletes name.1 through name.N, where N is getMaxBackupIndex. File.delete returns
                // false for a missing backup, and that result is ignored.
                for (int i = 1; i <= ((RollingFileAppender) appender).getMaxBackupIndex(); i++)
                {
                    new File(appender.getFile() + "." + i).delete();
                }
            }
        }
        // Stamped so that filesChanged reports true for any earlier time, since the backups those
        // messages may be in are gone.
        filesChangedTime = System.currentTimeMillis();
    }

    private static List<FileAppender> getRootFileAppenders()
    {
        List<FileAppender> appenders = new ArrayList<FileAppender>();
        for (Enumeration<?> e = LogManager.getRootLogger().getAllAppenders(); e.hasMoreElements();)
        {
            Appender appender = (Appender) e.nextElement();
            // Only appenders attached to the root logger are considered, not those of other
            // categories. An appender with no file name set is skipped, because the callers build
            // File objects from that name.
            if (appender instanceof FileAppender && ((FileAppender) appender).getFile() != null)
            {
                appenders.add((FileAppender) appender);
            }
        }
        return appenders;
    }
}
