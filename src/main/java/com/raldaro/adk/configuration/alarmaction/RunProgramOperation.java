/*
 * Runs a configured command line as an alarm action. The stored text has alarm variables
 * substituted, with each substituted value stripped of double quotes and angle brackets by a
 * shared preprocessor. The result is handed to a ProcessExecuter on a single queue that every rule
 * owner shares. Content comparison and toString work only on the command line text.
 */
package com.raldaro.adk.configuration.alarmaction;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.data.alarm.VariablePreprocessor;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.service.concurrency.ADKQueue;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import org.simpleframework.xml.Element;

/**
 * Operation to run a program.
 * 
 */
public class RunProgramOperation extends AbstractOperation {

    /** Log. */
    final static Log log = new Log(RunProgramOperation.class);

    /**
     * Command line preprocessor which ensures variable replacement does not insert double quotes or other characters
     * which would mess up the command line.
     */
    private static final VariablePreprocessor COMMAND_LINE_PREPROCESSOR = new VariablePreprocessor() {
        /**
         * {@inheritDoc}
         */
        @Override
        public String preprocessVariable(final String variable) {
            // Removes every double quote, < and > from a substituted value, so a value such as
            // a"b<c> enters the command line as abc; the command line text itself is left
            // unchanged.
            return variable.replaceAll("[\"<>]", "");
        }
    };

    /**
     * Raw command line text, stored before variable substitution; substitution happens on every
     * execute, so each alarm gets its own values.
     */
    @Element(data = true, required = true)
    @JsonProperty(value = "CommandLineText")
    private String commandLineText;

    public RunProgramOperation() {
    }

    public RunProgramOperation(final String pCommandLineText) {
        commandLineText = pCommandLineText;
    }

    /**
     * @return the command line
     */
    public String getCommandLineText() {
        return commandLineText;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isContentSameImpl(final AbstractOperation otherAbstractOperation) {
        // Expects another RunProgramOperation, since other types fail the cast; equal when both
        // texts are null or both are equal strings.
        final RunProgramOperation other = (RunProgramOperation) otherAbstractOperation;

        if (commandLineText == null) {
            if (other.commandLineText != null) {
                return false;
            }
        } else if (!commandLineText.equals(other.commandLineText)) {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute(final ActionInterface actionInterface, final Alarm alarm, final Rule rule,
            final RuleOwner ruleOwner, final KeyPair operationalRuleKey, final AtomicBoolean stopOperations)
                    throws ADKException {
        // One queue named RunProgramOperations is shared across all rule owners, unlike the
        // per-entity PowerShell queue.
        final ADKQueue queue = ruleOwner.getThreadService().findOrCreateQueue("RunProgramOperations", 1000, 20);

        // Variables are resolved here with COMMAND_LINE_PREPROCESSOR, so each run uses the current
        // alarm's values while the stored commandLineText stays untouched.
        final ProcessExecuter processExecuter = new ProcessExecuter(log, ruleOwner.getThreadService(), queue,
                actionInterface, this, rule, alarm, alarm.substituteVariablesInText(rule, commandLineText,
                        COMMAND_LINE_PREPROCESSOR));

        processExecuter.start(300000L);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isExecutedForEdition(final LicenseService licenseService) {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Shortens the command line to 50 through shortenedString for compact log output.
        return this.getClass().getSimpleName() + "(" + Strings.shortenedString(commandLineText, 50) + ")";
    }
}
