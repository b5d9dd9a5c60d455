/*
 * Provides a pass-through authenticator: neither handshake exchanges any message, and every peer
 * is reported as user "unauthenticated" with the ADMIN role.
 */
package com.raldaro.adk.comm.authentication;

import com.raldaro.adk.comm.CommsException;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.security.Role;

/**
 * communication authenticator that does nothing, and is used in place of any
 * authentication mechanisms
 *
 */
public class NoAuthenticator implements Authenticator {
    private static Log log = new Log(NoAuthenticator.class.getName());
    public static final String NO_TYPE = "no";

    public NoAuthenticator() {
    }

    public void doAgentSideAuthentication(AuthenticationConnector client) throws CommsException {
    }

    /**
     * Only logs at debug level; nothing is sent to or read from the agent.
     */
    public void doClientSideAuthentication(AuthenticationConnector agent) throws CommsException {
        if (log.isDebug()) {
            log.debug("Doing nothing to authenticate against agent " + agent.getUniqueName());
        }
    }

    public String getUserName() {
        return "unauthenticated";
    }

    /**
     * Returns the highest role, ADMIN, for every peer, since no identity was checked.
     */
    public Role getRole() {
        return Role.ADMIN;

    }

    public String getType() {
        return NO_TYPE;
    }
}
