/*
 * Configures and runs an alarm operation that writes the alarm's message to the event log. The
 * four string settings are read from XML or JSON, compared when deciding whether the configuration
 * changed, and turned into one log call when an action runs the operation. The level string picks
 * the severity by name. Within this class, source and log only appear in the failure message, the
 * text form and the content comparison.
 */
package com.raldaro.adk.configuration.alarmaction;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.util.ObjectUtil;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.ntservice.EventLogSeverity;
import com.raldaro.adk.util.ntservice.SCMEventManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

/**
 * Operation writing the alarm details to the Windows event log. The level is ERROR, WARNING or
 * INFORMATION, the log APPLICATION or SYSTEM.
 */
public class WriteToEventLogOperation extends AbstractOperation
{
    @Attribute(required = false)
    @JsonProperty("Source")
    private String source;

    @Attribute(required = false)
    @JsonProperty("Log")
    private String log;

    @Attribute(required = false)
    @JsonProperty("Level")
    private String level;

    @Element(data = true, required = false)
    @JsonProperty("Message")
    private String message;

    /**
     * Explicit default constructor required for De-Serialization.
     */
    public WriteToEventLogOperation()
    {
    }

    /**
     * Stores the settings as given without checking them, so any of them may be null.
     */
    public WriteToEventLogOperation(String pSource, String pLog, String pLevel, String pMessage)
    {
        source = pSource;
        log = pLog;
        level = pLevel;
        message = pMessage;
    }

    public String getSource()
    {
        return source;
    }

    public String getLog()
    {
        return log;
    }

    public String getLevel()
    {
        return level;
    }

    public String getMessage()
    {
        return message;
    }

    @Override
    public boolean isContentSameImpl(AbstractOperation pOtherAbstractOperation)
    {
        // Callers pass an operation of this same class; any other type fails the cast.
        final WriteToEventLogOperation other = (WriteToEventLogOperation) pOtherAbstractOperation;
        // XML reads an empty message back as missing, so the two count as the same.
        return ObjectUtil.equal(source, other.source, log, other.log, level, other.level)
                && Strings.toNonNullString(message).equals(Strings.toNonNullString(other.message));
    }

    /**
     * Writes the message, with the alarm's variables substituted, through the agent's event log
     * path, which logs under the agent's own event source. An unknown level logs as information.
     *
     * @throws ADKException if the event log cannot be written, e.g. when not running as a Windows
     *         service
     */
    @Override
    public void execute(ActionInterface pActionInterface, Alarm pAlarm, Rule pRule, RuleOwner pRuleOwner, KeyPair pOperationalRuleKey,
                        AtomicBoolean pStopOperations) throws ADKException
    {
        EventLogSeverity severity = EventLogSeverity.EVENTLOG_INFORMATION_TYPE;
        for (final EventLogSeverity eventLogSeverity : EventLogSeverity.values())
        {
            // The enum constant name is built from the level; for example, level "warning" gives
            // "EVENTLOG_warning_TYPE", which matches EVENTLOG_WARNING_TYPE ignoring case if that
            // constant exists.
            if (eventLogSeverity.name().equalsIgnoreCase("EVENTLOG_" + level + "_TYPE"))
            {
                severity = eventLogSeverity;
            }
        }
        // A missing message is substituted as empty text, so null is never handed to the
        // substitution.
        final String text = pAlarm.substituteVariablesInText(pRule, message == null ? "" : message);
        // Failure is signalled by a false return from the log call, not by an exception, so it is
        // turned into an ADKException here.
        if (!SCMEventManager.logSystemEvent(severity, text, 0))
        {
            throw new ADKException("Unable to write to the " + log + " event log for source " + source);
        }
    }

    @Override
    public boolean isExecutedForEdition(LicenseService pLicenseService)
    {
        // Runs under every licence edition; the licence service is never consulted.
        return true;
    }

    @Override
    public String toString()
    {
        // The message goes through Strings.shortenedString with 50, so a long message does not
        // swamp the text form.
        return getClass().getSimpleName() + "(" + source + ", " + log + ", " + level + ", " + Strings.shortenedString(message, 50) + ")";
    }
}
