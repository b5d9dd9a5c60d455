/*
 * Defines an authentication strategy with separate agent-side and client-side handshakes run over
 * a connector, after which it reports the authenticated user name, the role and its own type name.
 */
package com.raldaro.adk.comm.authentication;

import com.raldaro.adk.comm.CommsException;
import com.raldaro.adk.util.security.Role;

public interface Authenticator {
    public final String AUTHENTICATION_TYPE_SSPI = "SSPI";
    public final String AUTHENTICATION_TYPE_NONE = "none";
    /**
     * Bound to the SSPI constant, so the default type and AUTHENTICATION_TYPE_SSPI always compare
     * equal.
     */
    public final String DEFAULT_AUTHENTICATION_TYPE = AUTHENTICATION_TYPE_SSPI;

    void doAgentSideAuthentication(AuthenticationConnector connector) throws CommsException;

    void doClientSideAuthentication(AuthenticationConnector connector) throws CommsException;

    public String getUserName();

    public Role getRole();

    public String getType();
}
