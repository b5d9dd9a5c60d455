/*
 * Runs an alarm action's PowerShell script on the Windows host linked to the rule owner's
 * connection. execute reads the address, user name and password stored for the os/windows
 * technology. It builds a local wrapper script that turns the credentials into a PSCredential and
 * passes the configured script, with alarm variables substituted, to Invoke-Command on that host.
 * The wrapper goes to a ProcessExecuter on a queue per monitored entity, with a .ps1 suffix and
 * the powershell -Command launcher. Both credential values pass through quoteForPowerShell before
 * they are handed on.
 */
package com.raldaro.adk.configuration.alarmaction;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.EnvironmentalException;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.service.concurrency.ADKQueue;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.AgentLogManager;
import com.raldaro.adk.util.log.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import org.simpleframework.xml.Element;

/**
 * Operation for executing a powershell script.
 * 
 */
public class RunPowerShellScriptOperation extends AbstractOperation {

    /**
     * Technology key used for all three getPropertyForTechnology lookups (address, username,
     * password), so the host and credentials always come from the same Windows definition.
     */
    private final static DefinitionPath OS_WINDOWS = TechnologyComponent.toDefinitionPath("os/windows");

    /** Log. */
    final static Log log = new Log(RunPowerShellScriptOperation.class);

    /**
     * Script body run inside the remote script block; it may hold alarm variables in doubled
     * braces, which execute substitutes, while its single braces are kept as written.
     */
    @Element(data = true, required = true)
    @JsonProperty(value = "Script")
    private String script;

    public RunPowerShellScriptOperation() {
    }

    public RunPowerShellScriptOperation(final String pScript) {
        script = pScript;
    }

    /**
     * @return the script
     */
    public String getScript() {
        return script;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isContentSameImpl(final AbstractOperation otherAbstractOperation) {
        // Relies on the caller passing another RunPowerShellScriptOperation, since any other type
        // fails the cast; two null scripts count as the same, and a null against a non-null script
        // does not.
        final RunPowerShellScriptOperation other = (RunPowerShellScriptOperation) otherAbstractOperation;

        if (script == null) {
            if (other.script != null) {
                return false;
            }
        } else if (!script.equals(other.script)) {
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
        if (log.isTrace()) {
            log.trace(getClass().getSimpleName() + ": Executing: " + script);
        }

        final String windowsHostName = ruleOwner.getPropertyForTechnology("address", OS_WINDOWS);
        // With no Windows address the action is logged at INFO and skipped without an exception,
        // unlike missing credentials, which throw below.
        if (Strings.isNullOrEmpty(windowsHostName)) {
            actionInterface.logAction(AgentLogManager.LogLevel.INFO, rule, alarm,
                    actionInterface.getActionComponent(), this,
                    "Powershell action skipped; no Windows host for connection "
                            + rule.getMonitoredEntityDisplayName());
            return;
        }

        final String[] scriptParams = null;

        // get the credentials
        final String userName = ruleOwner.getPropertyForTechnology("username", OS_WINDOWS);
        String password = ruleOwner.getPropertyForTechnology("password", OS_WINDOWS);

        // Both the user name and the password must be non-empty; either one missing ends the
        // action with an EnvironmentalException before any command is built.
        if (Strings.isNullOrEmpty(userName) || Strings.isNullOrEmpty(password)) {
            throw new EnvironmentalException("Cannot execute a Powershell script for a Windows connection that uses "
                    + "the Diagnostic Server credentials");
        }

        // Quote the password for the PowerShell command
        password = quoteForPowerShell(password);

        // Retrieve the script to execute and create the PowerShell command with it
        final StringBuilder localCommandBuilder = new StringBuilder();
        // The wrapper takes the user name and password as parameters in this order, matching the
        // two quoted values given as the last ProcessExecuter argument.
        localCommandBuilder.append("param([string]$User,[string]$PlaintextPassword)\n");
        // Makes non-terminating errors in the wrapper terminating, so a failed credential step or
        // Invoke-Command stops the script instead of continuing.
        localCommandBuilder.append("$script:ErrorActionPreference = 'Stop'\n");

        localCommandBuilder
                .append("$EncryptedPassword=ConvertTo-SecureString -String $PlaintextPassword -AsPlainText -Force\n");
        localCommandBuilder.append("$Credential = new-object -typename System.Management.Automation.PSCredential "
                + "-argumentlist $User, $EncryptedPassword\n");
        localCommandBuilder.append("Invoke-Command -ComputerName ");
        localCommandBuilder.append(windowsHostName);
        localCommandBuilder.append(" -credential $Credential -scriptblock {\n");
        // Single braces are first masked as `{` and `}` so that only doubled braces reach
        // substituteVariablesInText as braces, then unmasked when the command string is passed on;
        // for example "if ($a) { {{Host}} }" keeps its single braces and has only {{Host}} handed
        // to substitution as a brace pair.
        localCommandBuilder.append(alarm.substituteVariablesInText(rule, script.replace("{", "`{`")
                .replace("}", "`}`").replace("`{``{`", "{{").replace("`}``}`", "}}")));
        localCommandBuilder.append("\n}\n");

        // The queue name includes the monitored entity name, so scripts for one entity share a
        // queue while other entities get their own.
        final ADKQueue queue = ruleOwner.getThreadService().findOrCreateQueue(
                ruleOwner.getMonitoredEntityName() + ".Powershell", 200, 5);

        // launch the execution of the script
        final ProcessExecuter processExecuter = new ProcessExecuter(log, ruleOwner.getThreadService(), queue,
                actionInterface, this, rule, alarm,
                localCommandBuilder.toString().replace("`{`", "{").replace("`}`", "}"), ".ps1",
                new String[] { "powershell", "-Command" }, new String[] { quoteForPowerShell(userName), password });

        processExecuter.start(300000L);
    }

    /**
     * Wraps a value in a PowerShell single-quoted string literal, doubling any embedded single quote characters.
     * 
     * @param value
     *            the value to quote
     * @return the quoted value
     */
    private static String quoteForPowerShell(final String value) {
        // Doubles the ASCII apostrophe and the Unicode single quotation marks, which PowerShell
        // also accepts as single-quote delimiters, so "it's" becomes 'it''s' and the value stays
        // one literal.
        return "'" + value.replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0") + "'";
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
        // Shows at most a shortened form of the script, limited by shortenedString to 50, so long
        // scripts do not flood logs.
        return this.getClass().getSimpleName() + "(" + Strings.shortenedString(script, 50) + ")";
    }
}
