package com.raldaro.adk.comm;

import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.util.log.AgentLogManager;
import com.raldaro.adk.util.log.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * Static-only factory holding one Log per client id. An entry is removed, and its file closed, when
 * the client's connection ends.
 */
public class ConnectionLogFactory
{

    public static final String SUB_DIR = "clients";
    private static final String TEMPLATE_CATEGORY = "connection";
    private static final String TEMPLATE_APPENDER = "connectionlog";
    private static final String LOG_EXTENSION = ".log";

    private static final int DEFAULT_MAX_FILE_COUNT = 5;
    private static final String DEFAULT_MAX_FILE_SIZE = "5MB";
    private static final String DEFAULT_PATTERN = "%d{DATE} %-5p %m%n";
    private static final boolean DEFAULT_APPEND = true;

    private static String logDir;
    /**
     * Set only after the directory has been prepared, so later initLogDir calls do nothing.
     */
    private static volatile boolean dirInitialized = false;
    private static org.apache.log4j.Logger template = null;
    private static Map<String, Log> loggers = new HashMap<String, Log>();

    /**
     * Runs at class load, so AgentProperties.getLogDirectory() must already be usable by then.
     */
    static
    {
        initLogDir();
    }

    private ConnectionLogFactory()
    {

    }

    /**
     * Returns a Log instance for the logger with name clients.&lt;id&gt;, creating it if none exists.
     * 
     * @param pID
     *            the client id used to access this Log object.
     * @return an existing Log object or a newly created one if none already exists.
     */
    public static synchronized Log getLogger(final String pID)
    {
        String id = pID;
        // When the system property is "true", every client shares the single logger "All" and
        // writes to one file, All.log.
        if (Boolean.getBoolean("com.raldaro.adk.oneClientLog"))
            id = "All";

        // The method is synchronized because the HashMap and the lazily set template are shared by
        // all callers.
        Log log = loggers.get(id);

        if (log == null)
        {
            // The id is sanitized before it becomes a logger and file name, e.g.
            // "host01.example:3843" becomes "host01-example_3843".
            Logger logger = createAndConfigureLogger(idToName(id));
            log = new Log(logger);
            loggers.put(id, log);
        }
        return log;
    }

    /**
     * Closes the file of the Log for the given client id and forgets that Log, once the client's
     * connection has ended. The shared logger "All" is kept for the other clients.
     * 
     * @param pID
     *            the client id the Log was obtained with.
     */
    public static synchronized void releaseLogger(final String pID)
    {
        if (!Boolean.getBoolean("com.raldaro.adk.oneClientLog") && loggers.remove(pID) != null)
            Logger.getLogger(ConnectionLogFactory.SUB_DIR + "." + idToName(pID)).removeAllAppenders();
    }

    /**
     * Used to initialise the log directory static class variable. The actual initialisation will only occur if the log directory has not been previously
     * initialised.
     */
    public static void initLogDir()
    {
        if (!dirInitialized)
        {
            logDir = AgentProperties.getLogDirectory();
            // Client logs are written to a "clients" subdirectory beneath the agent log directory.
            logDir += "/" + SUB_DIR;
            File logDirectory = new File(logDir);
            // Create the logging directory
            if (!logDirectory.exists() || !logDirectory.isDirectory())
                logDirectory.mkdirs();
            dirInitialized = true;
        }
    }

    /**
     * Returns the logging directory.
     * 
     * @return the logging directory.
     */
    public static String getLogDir()
    {
        return logDir;
    }

    /**
     * Returns true if tracing should be performed for the given message.
     * 
     * @return true if the message is not null and its type is not binary_load.
     */
    static boolean shouldTrace(Message msg)
    {
        if (msg == null)
        {
            return false;
        }

        // BINARY_LOAD messages are never traced.
        return !MessageType.BINARY_LOAD.equals(msg.getMessageType());
    }

    private static Logger createAndConfigureLogger(String name)
    {
        if (template == null)
            template = org.apache.log4j.Logger.getLogger(ConnectionLogFactory.TEMPLATE_CATEGORY);
        Logger logger = Logger.getLogger(ConnectionLogFactory.SUB_DIR + "." + name);
        // Additivity and effective level are copied from the "connection" category, so that
        // configuration governs every per-client logger.
        logger.setAdditivity(template.getAdditivity());
        logger.setLevel(template.getEffectiveLevel());
        // only attach a per-client file appender when logging below WARN
        if (!logger.getEffectiveLevel().isGreaterOrEqual(Level.WARN))
        {
            // If "connectionlog" is not configured, the template is null and the built-in defaults
            // are used. An appender of another type under that name would cause a
            // ClassCastException here.
            logger.addAppender(createAppender((RollingFileAppender) template.getAppender(ConnectionLogFactory.TEMPLATE_APPENDER), logDir + "/" + name
                    + LOG_EXTENSION));
        }
        return logger;
    }

    private static RollingFileAppender createAppender(RollingFileAppender template, String filename)
    {
        RollingFileAppender appender = new RollingFileAppender();
        if (template != null)
        {
            // setMaximumFileSize takes the template's byte count, while the default branch uses
            // the text form "5MB".
            appender.setAppend(template.getAppend());
            appender.setMaxBackupIndex(template.getMaxBackupIndex());
            appender.setMaximumFileSize(template.getMaximumFileSize());
            appender.setLayout(template.getLayout());
            appender.setEncoding(template.getEncoding());
        } else
        {
            appender.setAppend(DEFAULT_APPEND);
            appender.setMaxBackupIndex(DEFAULT_MAX_FILE_COUNT);
            appender.setMaxFileSize(DEFAULT_MAX_FILE_SIZE);
            appender.setLayout(new PatternLayout(DEFAULT_PATTERN));
            appender.setEncoding("UTF-8");
        }
        // The file must be set before activateOptions, because log4j opens the file there.
        appender.setFile(filename);
        appender.activateOptions();

        File file = new File(filename);
        // An existing non-empty file is rolled into a backup, so each new logger starts with an
        // empty file. By default at most 5 backups are kept.
        if (file.exists() && file.length() > 0)
        {
            appender.rollOver();
        }
        return appender;
    }

    private static String idToName(final String id)
    {
        // A null id maps to a null name, which produces logger "clients.null" and file "null.log".
        return (id != null) ? id.trim().replace(':', '_').replace('.', '-') : null;
    }

    /**
     * Used for testing
     */
    public static void main(String[] args)
    {
        // Logging is initialised with a null argument before any logger is requested.
        AgentLogManager.initialise(null);
        String name1 = "host01.example:3843";
        String name2 = "10.20.5.88 12345";
        String name3 = "test";
        getLogger(name1).debug("Testing 123");
        getLogger(name2).debug("Testing 123456");
        getLogger(name1).info("Another test on l1");
        getLogger(name1).error("Error test on logger 1");
        getLogger(name2).info("Now, info test on l2");
        getLogger(name3).trace("trace message");
        getLogger(name3).debug("debug message");
        getLogger(name3).info("info message");
        getLogger(name3).warn("warn message");
        getLogger(name3).error("error message");
        getLogger(name3).fatal("fatal message");
    }

}
