package com.raldaro.adk.runtime.service.email;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.runtime.service.ServiceDefinition;

/**
 * The Service Definition for the EMail service.
 */
public class EmailServiceDefinition extends ServiceDefinition {

    /**
     * The default SMTP port.
     */
    public static final int DEFAULT_SMTP_PORT = 25;

    /**
     * Create an email service definition given the service configuration.
     * 
     * @param provider
     *            the overall adapter config from which my config can be
     *            extracted.
     * @throws ADKException
     *             if there are problems with the configuration.
     */
    public EmailServiceDefinition(DefinitionProvider provider) throws ADKException {
        // Binds this definition to the EmailService interface.
        super(provider, EmailService.class);
    }

    /**
     * Get the host for this Email Server.
     * 
     * @return The configured host.
     */
    public String getHost() {
        // Unlike the port and auth settings, no default is passed for the host.
        return getStringPropertyValue("smtp-host");
    }

    /**
     * Will return the port specified in the property {@code smtp-port}. If the
     * property is not specified, it will return the default port <strong>25
     * </strong>.
     * 
     * @return the port
     */
    public int getPort() {
        // Example: with smtp-port unset, this returns 25.
        return getIntPropertyValue("smtp-port", DEFAULT_SMTP_PORT);
    }

    /**
     * Get if we need to do authentication for this Email Server.
     * 
     * @return true if Authentication is required to send email.
     */
    public boolean isAuthenticated() {
        // With smtp-auth unset, no authentication is assumed, so the username and password may go
        // unused.
        return getBooleanPropertyValue("smtp-auth", false);
    }

    /**
     * Get the user name. This may be null in the case of no Authentication.
     * 
     * @return The configured user name.
     */
    public String getUsername() {
        return getStringPropertyValue("smtp-username");
    }

    /**
     * Get the password for this Email Server. This may be null in the case of
     * no Authentication.
     * 
     * @return The password for the SMTP user.
     */
    public String getPassword() {
        return getStringPropertyValue("smtp-password");
    }

    /**
     * Sender Address - the address to use when sending from the email server.
     * 
     * @return The address that will be used for the sender address.
     */
    public String getSenderAddress() {
        return getStringPropertyValue("sender-address");
    }

    /**
     * Sender Name - the name to use when sending from the email server.
     * 
     * @return The name that will be used for the sender name.
     */
    public String getSenderName() {
        return getStringPropertyValue("sender-name");
    }

    /**
     * Return the configured reply-to address.
     * 
     * @return The reply-to address.
     */
    public String getReplyToAddress() {
        return getStringPropertyValue("sender-reply-to");
    }
}
