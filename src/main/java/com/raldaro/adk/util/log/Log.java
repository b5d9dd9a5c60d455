package com.raldaro.adk.util.log;

import com.raldaro.adk.ADKException;

import java.util.function.Supplier;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Wrapper for Log4J Logger. Implements and passes interface methods through to an internal Logger object
 * 
 * @see Logger
 */
public class Log
{
    /**
     * Message to send to the log if the main message was an exception with no error message
     */
    private static final String NO_ERROR_MESSAGE = "  **** NO ERROR MESSAGE SPECIFIED - PLEASE FIX THIS ****  ";

    /**
     * Initialise logging system
     */
    static
    {
        // Runs once when the class is first loaded, so logging is initialised before any Log
        // instance can write.
        AgentLogManager.initialise(null);
    }

    /**
     * Internal logger wrapped by this class
     */
    private Logger logger = null;

    /**
     * Create a logger with the given category
     * 
     * @param category
     *            Log4J category to use for this logger
     */
    public Log(String category)
    {
        logger = Logger.getLogger(category);
    }

    /**
     * Create a logger with category based on the given class's full name
     * 
     * @param pLogClass
     *            Reference to the class whose name is to be used as the category for this logger
     */
    public Log(Class<?> pLogClass)
    {
        logger = Logger.getLogger(pLogClass);
    }

    /**
     * Create a logger based on an existing Log4J Logger
     * 
     * @param pLogger
     *            Existing logger
     */
    public Log(Logger pLogger)
    {
        logger = pLogger;
    }

    /**
     * @return Whether the ALL level is enabled
     */
    public boolean isAll()
    {
        // Log4J ranks levels by integer, and lower means more verbose. A level is enabled when the
        // effective level (its own, or the nearest ancestor's) is at or below it. For example,
        // effective DEBUG (10000) enables INFO (20000) but not TRACE (5000).
        return logger.getEffectiveLevel().toInt() <= Level.ALL_INT;
    }

    /**
     * @return Whether the TRACE level is enabled
     */
    public boolean isTrace()
    {
        return logger.getEffectiveLevel().toInt() <= Level.TRACE_INT;
    }

    /**
     * @return Whether the DEBUG level is enabled
     */
    public boolean isDebug()
    {
        return logger.getEffectiveLevel().toInt() <= Level.DEBUG_INT;
    }

    /**
     * @return Whether the INFO level is enabled
     */
    public boolean isInfo()
    {
        return logger.getEffectiveLevel().toInt() <= Level.INFO_INT;
    }

    /**
     * @return Whether the WARN level is enabled
     */
    public boolean isWarn()
    {
        return logger.getEffectiveLevel().toInt() <= Level.WARN_INT;
    }

    /**
     * @return Whether the ERROR level is enabled
     */
    public boolean isError()
    {
        return logger.getEffectiveLevel().toInt() <= Level.ERROR_INT;
    }

    /**
     * @return Whether the FATAL level is enabled
     */
    public boolean isFatal()
    {
        return logger.getEffectiveLevel().toInt() <= Level.FATAL_INT;
    }

    /**
     * is the level enabled
     * 
     * @param pLevel
     *            to test for
     * @return true if enabled
     */
    public boolean isLevel(final Level pLevel)
    {
        // Matches by identity against the standard Level constants only. OFF or any custom Level
        // yields false.
        return ((pLevel == Level.ALL) ? isAll() : ((pLevel == Level.TRACE) ? isTrace() : (pLevel == Level.DEBUG) ? isDebug() : (pLevel == Level.INFO) ? isInfo() : (pLevel == Level.WARN) ? isWarn() : (pLevel == Level.ERROR) ? isError() : (pLevel == Level.FATAL) ? isFatal() : false));
    }

    /**
     * Generate a TRACE message
     * 
     * @param pMessage
     *            Message or message details to log
     */
    public void trace(Object pMessage)
    {
        logObject(Level.TRACE, pMessage);
    }

    /**
     * Generate a DEBUG message
     * 
     * @param pMessage
     *            Message or message details to log
     */
    public void debug(final Object pMessage)
    {
        logObject(Level.DEBUG, pMessage);
    }
    
    /**
     * Generate a DEBUG message if debug is enabled
     * 
     * @param msgSupplier
     *            Message or message details to log
     */
    public void debug(Supplier<?> msgSupplier)
    {
    	// Unlike the Object overloads, this skips logObject, so the supplier goes to the Logger
    	// unchanged.
    	logger.debug(msgSupplier);
    }

    /**
     * Generate an INFO message
     * 
     * @param pMessage
     *            Message or message details to log
     */
    public void info(final Object pMessage)
    {
        logObject(Level.INFO, pMessage);
    }

    /**
     * Generate a WARN message
     * 
     * @param pMessage
     *            Message or message details to log
     */
    public void warn(final Object pMessage)
    {
        logObject(Level.WARN, pMessage);
    }

    /**
     * Generate an ERROR message
     * 
     * @param pMessage
     *            Message or message details to log
     */
    public void error(final Object pMessage)
    {
        logObject(Level.ERROR, pMessage);
    }

    /**
     * Generate an ERROR message for a failure, including the exception data if applicable
     * 
     * @param pFunction
     *            Failed function or message details to log
	 * @param pThrowable
	 *            Error message or exception to log
     */
    public void errorFailed(final Object pFunction, Throwable pThrowable)
    {
    	// pFunction must not be null. The throwable appears twice: its friendly message is in the
    	// text, and its stack trace is attached.
    	String message = pFunction.toString() + " failed : " + ADKException.getUserFriendlyMessage(pThrowable);
    	logger.log(Level.ERROR, message, pThrowable);
    }

    /**
     * Generate a message at the given level. Always use this in preference to logger.log(level, msg) to ensure that any null exceptions and log callers' issues are properly dealt with
     * 
     * @param pLevel
     *            Required level for the message
     * @param pMessage
     *            Message or message details to log
     */
    public void log(final Level pLevel, final Object pMessage)
    {
        logObject(pLevel, pMessage);
    }

    /**
     * Generate a FATAL message
     * 
     * @param pMessage
     *            Message or message details to log
     */
    public void fatal(final Object pMessage)
    {
        logObject(Level.FATAL, pMessage);
    }

    /**
     * Implementation method for writing messages where the first parameter could be a Throwable or other class and we don't want the logger to guess the wrong method
     * 
     * @param pLevel
     *            Message level we're going to write at
     * @param pMessage
     *            Message or message details to log
     */
    private void logObject(final Level pLevel, final Object pMessage)
    {
        // A bare Throwable passed as the message would otherwise be logged only by its toString,
        // losing its stack trace. It is routed to the throwable overload with a placeholder text
        // instead.
        if (pMessage instanceof Throwable)
        {
            logger.log(pLevel, NO_ERROR_MESSAGE, (Throwable) pMessage);
            // Always written at ERROR, whatever pLevel is. Its stack trace points at the code that
            // passed a bare Throwable as the message.
            logger.log(Level.ERROR, "Source of log call", new Exception("Traceback exception"));
        }
        else
        {
            logger.log(pLevel, pMessage);
        }
    }

    /**
     * Generate a TRACE message
     * 
     * @param pMessage
     *            Message or message details to log
     * @param pThrowable
     *            Error message or exception to log
     */
    public void trace(final Object pMessage, final Throwable pThrowable)
    {
        logger.log(Level.TRACE, pMessage, pThrowable);
    }

    /**
     * Generate a DEBUG message
     * 
     * @param pMessage
     *            Message or message details to log
     * @param pThrowable
     *            Error message or exception to log
     */
    public void debug(final Object pMessage, final Throwable pThrowable)
    {
        logger.log(Level.DEBUG, pMessage, pThrowable);
    }

    /**
     * Generate a DEBUG message if enabled
     * 
     * @param msgSupplier
     *            Message or message details to log
     * @param pThrowable
     *            Error message or exception to log
     */
    public void debug(Supplier<?> msgSupplier, final Throwable pThrowable)
    {
        logger.debug(msgSupplier, pThrowable);
    }
    
    /**
     * Generate an INFO message
     * 
     * @param pMessage
     *            Message or message details to log
     * @param pThrowable
     *            Error message or exception to log
     */
    public void info(final Object pMessage, final Throwable pThrowable)
    {
        logger.log(Level.INFO, pMessage, pThrowable);
    }

    /**
     * Generate a WARN message
     * 
     * @param pMessage
     *            Message or message details to log
     * @param pThrowable
     *            Error message or exception to log
     */
    public void warn(final Object pMessage, final Throwable pThrowable)
    {
        logger.log(Level.WARN, pMessage, pThrowable);
    }

    /**
     * Generate an ERROR message
     * 
     * @param pMessage
     *            Message or message details to log
     * @param pThrowable
     *            Error message or exception to log
     */
    public void error(final Object pMessage, final Throwable pThrowable)
    {
        logger.log(Level.ERROR, pMessage, pThrowable);
    }

    /**
     * Generate a FATAL message
     * 
     * @param pMessage
     *            Message or message details to log
     * @param pThrowable
     *            Error message or exception to log
     */
    public void fatal(final Object pMessage, final Throwable pThrowable)
    {
        logger.log(Level.FATAL, pMessage, pThrowable);
    }

    /**
     * Generate a message (with exception details) at the given level. Always use this in preference to logger.log(level, msg) to ensure that any null exceptions and log callers' issues are properly dealt with
     * 
     * @param pLevel
     *            Required level for the message
     * @param pMessage
     *            Message or message details to log
     * @param pThrowable
     *            Error message or exception to log
     */
    public void log(final Level pLevel, final Object pMessage, final Throwable pThrowable)
    {
        logger.log(pLevel, pMessage, pThrowable);
    }

    /**
     * Raw Log4J integer of the effective level, e.g. 10000 for DEBUG.
     */
    public int getLevel()
    {
        return logger.getEffectiveLevel().toInt();
    }

    /**
     * OFF is reported as FATAL and ALL as TRACE; every other standard level maps to the LogLevel
     * of the same name.
     */
    public AgentLogManager.LogLevel getLogLevel()
    {
        AgentLogManager.LogLevel level = null;

        Level l4j = logger.getEffectiveLevel();
        if ((l4j == Level.OFF) || (l4j == Level.FATAL))
        {
            level = AgentLogManager.LogLevel.FATAL;
        }
        else if (l4j == Level.ERROR)
        {
            level = AgentLogManager.LogLevel.ERROR;
        }
        else if (l4j == Level.WARN)
        {
            level = AgentLogManager.LogLevel.WARN;
        }
        else if (l4j == Level.INFO)
        {
            level = AgentLogManager.LogLevel.INFO;
        }
        else if (l4j == Level.DEBUG)
        {
            level = AgentLogManager.LogLevel.DEBUG;
        }
        else if ((l4j == Level.TRACE) || (l4j == Level.ALL))
        {
            level = AgentLogManager.LogLevel.TRACE;
        }
        else
        {
            // A level outside the standard set, such as a custom Level, is rejected rather than
            // guessed.
            throw new IllegalArgumentException("Invalid effective log level: " + l4j);
        }

        return (level);
    }
}
