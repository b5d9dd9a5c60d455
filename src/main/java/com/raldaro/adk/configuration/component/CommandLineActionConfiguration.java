package com.raldaro.adk.configuration.component;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.runtime.product.Product;
import com.raldaro.adk.runtime.rule.RuleEvaluationResult;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.runtime.rule.action.RuleActionType;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.runtime.service.email.EmailService;
import com.raldaro.adk.runtime.service.license.LicenseService;

import java.util.Collection;

import org.simpleframework.xml.Element;

/**
 * A rule action configuration for a command line action.
 *
 */
public class CommandLineActionConfiguration extends RuleActionConfiguration {

    /** The command line text. */
    @Element(data = true, required = false)
    private String commandLineText;

    /**
     * Instantiates a new command line action configuration.
     */
    public CommandLineActionConfiguration() {
        super();
    }

    /**
     * Instantiates a new command line action configuration.
     *
     * @param name the name
     * @param executeMode the execute mode
     * @param severities the severities
     * @param commandLineText the command line text
     * @param disabled the disabled
     */
    public CommandLineActionConfiguration(final String name, final ExecuteMode executeMode, final Collection<Severity> severities, final String commandLineText, final boolean disabled) {
        super(name, executeMode, severities, disabled);
        this.commandLineText = commandLineText;
    }

    /**
     * Instantiates a new command line action configuration.
     *
     * @param basis the basis
     * @param commandLineText the command line text
     */
    public CommandLineActionConfiguration(final CommandLineActionConfiguration basis, final String commandLineText) {
        // Copies name, execute mode, severities and disabled flag from the basis and replaces only
        // the command line text. A null basis throws NullPointerException.
        super(basis.getName(), basis.getExecuteMode(), basis.getSeverities(), basis.isDisabled());
        this.commandLineText = commandLineText;
    }

    /**
     * Gets the command line text.
     *
     * @return the command line text
     */
    public String getCommandLineText() {
        return commandLineText;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RuleActionType getRuleActionType() {
        return RuleActionType.COMMAND_LINE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isContentSameImpl(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof CommandLineActionConfiguration)) {
            return false;
        }
        // The shared rule action fields are compared first, so the text is compared only when they
        // already match.
        if (!super.isContentSameImpl(obj)) {
            return false;
        }
        final CommandLineActionConfiguration other = (CommandLineActionConfiguration) obj;
        // Null-safe comparison: two null texts count as the same content.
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
    public void execute(final RuleEvaluationResult result, final EmailService emailService, final CommunicationsService commsPlugin, final ThreadService threadService, final ConfigurationStore configurationStore) throws ADKException {
        // Always throws. This is an unchecked exception, so it is not covered by the declared
        // ADKException, and callers must not invoke execute on this action.
        throw new UnsupportedOperationException("CommandLineActionConfiguration.execute can no longer be used");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isExecutedSynchronously() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isExecutedForProduct(final LicenseService licenseService) {
        // Depends only on the product-wide actions flag. The license service argument is not
        // consulted.
        return Product.getProduct().isActionsAllowed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // A null text prints as 'null' inside the quotes.
        return getRuleActionType() + "(" + getName() + " '" + getCommandLineText() + "' )";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isExecutedForRestrictedLicense() {
        // Never executed under a restricted license.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T extends RuleActionConfiguration> T createRuleActionConfiguration(final ExecuteMode pExecuteMode) {
        // Unchecked cast. If the caller's T is not a supertype of this class, a ClassCastException
        // surfaces at the caller's assignment. Every field is copied except the execute mode,
        // which is replaced.
        return (T) new CommandLineActionConfiguration(getName(), pExecuteMode, getSeverities(), getCommandLineText(), isDisabled());
    }
}
