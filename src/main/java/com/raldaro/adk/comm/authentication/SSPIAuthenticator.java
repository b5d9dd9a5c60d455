/*
 * Drives a native SSPI token exchange over an AuthenticationConnector, for either the agent or the
 * client side. initialiseSSPIAuthenticator must run first: it loads the native library and records
 * the maximum token size that sizes every buffer, and it fails on a library mismatch or an init
 * error. Each handshake loop hands received bytes to a native call, then reads the outcome from
 * the public fields lastError, securityStatus and outputTokenSize. It forwards any output token
 * and repeats until the native call returns true. setAuthenticationInfo turns identity flags into
 * the Role read through getRole.
 */
package com.raldaro.adk.comm.authentication;

import com.raldaro.adk.comm.CommsException;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.security.Role;

import java.io.IOException;

/**
 * SSPI implementation of the transport authenticator
 *
 */
public class SSPIAuthenticator implements Authenticator {
    /**
     * Status codes shared with the native library; a return of SSPI_DLL_MISMATCH_ERROR from
     * sspiInitialise is treated as a mismatch between this class and the library.
     */
    public final static int SSPI_OK = 0;
    public final static int SSPI_ERROR = -1;
    public final static int SSPI_DLL_MISMATCH_ERROR = -2;

    private static final Log log = new Log(SSPIAuthenticator.class.getName());
    /**
     * Stays -1 until initialisation succeeds. Both handshakes size their buffers from it, so
     * calling them first makes new byte[-1] throw NegativeArraySizeException.
     */
    private static int maxTokenSize = -1;
    private static boolean sspiInitialised = false;
    /**
     * Checked right after sspiInitialise returns; any non-null value aborts initialisation with
     * its text.
     */
    public static String initError;
    /**
     * Outputs of the latest native call, read after each step. A non-empty lastError aborts the
     * handshake, securityStatus is only logged and reported, and outputTokenSize says how many
     * leading bytes of the output buffer to send.
     */
    public String lastError;
    public long securityStatus;
    public int outputTokenSize;

    /**
     * Method to be called on startup to init the authenticator
     *
     * @param isAgent true when initialising on the agent side
     * @throws CommsException
     */
    public static synchronized void initialiseSSPIAuthenticator(boolean isAgent) throws CommsException {
        // The synchronized static method and this flag make repeat calls no-ops. The flag is set
        // only after every check passes, so a failed attempt is retried in full on the next call.
        if (!sspiInitialised) {
            if (log.isDebug())
                log.debug("Initialising SSPI authentication");
            // The library name is the simple class name, SSPIAuthenticator, which the JVM maps to
            // a platform file name.
            System.loadLibrary(SSPIAuthenticator.class.getSimpleName());
            // The native result is either the maximum token size or a negative status code.
            maxTokenSize = sspiInitialise(isAgent);

            if (maxTokenSize == SSPI_DLL_MISMATCH_ERROR)
                throw new CommsException("mismatch between Java class and native DLL for " + SSPIAuthenticator.class.getName());
            if (initError != null)
                throw new CommsException("SSPI initialisation failed: " + initError);
            // Catches any other non-positive result, such as SSPI_ERROR (-1) or a zero size.
            if (maxTokenSize <= 0)
                throw new CommsException("max security token size not set by SSPI DLL");
            sspiInitialised = true;
        }
    }

    public String getType() {
        return AUTHENTICATION_TYPE_SSPI;
    }

    /**
     * Invoke the native DLL authenticator.
     *
     * @param client AuthenticationConnector connected to the client
     * @throws CommsException
     */

    public void doAgentSideAuthentication(AuthenticationConnector client) throws CommsException {
        boolean done;
        int n;
        byte[] inBytes, outBytes;

        // Clears identity from any previous run, so a failed handshake leaves getUserName and
        // getRole returning null.
        userName = null;
        role = null;

        // Both buffers hold maxTokenSize bytes; receiveMessage returns -1 for a longer packet,
        // which fails the handshake below.
        inBytes = new byte[maxTokenSize];
        outBytes = new byte[maxTokenSize];
        try {
            boolean newConversation = true;
            done = false;
            n = 0;
            // Agent loop: each round reads one token from the client, passes it to the native
            // side, replies if output was produced, and stops when the native call returns true,
            // so the agent always speaks second.
            while (!done) {
                // get tcp message
                if ((n = client.receiveMessage(inBytes)) < 0)
                    throw new CommsException("authentication failure: bad message received");

                // pass to SSPI and return any reply
                done = sspiDoAgentSideAuthentication(inBytes, n, outBytes, maxTokenSize,
                        newConversation);
                if (log.isDebug())
                    log.debug("done = " + done + " : securityStatus = " + getSecurityStatusName() + " : tokenSize = " + outputTokenSize + " errorText = [" + lastError + "]");
                // Failure is signalled through lastError rather than the return value. The error
                // text is sent to the client with sendLength true before throwing, so the peer
                // learns the reason.
                if (!Strings.isNullOrEmpty(lastError)) {
                    // authentication error
                    String error = "SSPI authentication failed : status=(" + securityStatus + ") : " + lastError;
                    // send error string to client
                    byte[] errorBytes = error.getBytes();
                    client.sendMessage(errorBytes, errorBytes.length, true);
                    throw new CommsException(error);
                }

                // A final step can complete while still holding a token to deliver, so output is
                // sent even when done is true.
                if (outputTokenSize > 0) {
                    // send response to client
                    if (log.isDebug())
                        log.debug("sending authentication token to client : " + outputTokenSize + " bytes");
                    client.sendMessage(outBytes, outputTokenSize, true);
                }

                if (log.isDebug()) {
                    if (done)
                        log.debug("*** AUTHENTICATION SUCCEEDED *** for " + client.getUniqueName());
                    else
                        log.debug(">>> AUTHENTICATION CONTINUES >>>");
                }
                // Only the first native call of a handshake sees newConversation as true.
                newConversation = false;
            }
        } catch (IOException ex) {
            // Transport failures are rewrapped, so callers handle a single exception type.
            throw new CommsException("communications failure while authenticating client " + client.getUniqueName(), ex);
        }
    }

    /**
     * Invoke the native DLL authenticator
     *
     * @param agent
     * @throws CommsException
     */
    public void doClientSideAuthentication(AuthenticationConnector agent) throws CommsException {
        boolean done;
        int nReplyBytes;
        byte[] inBytes, outBytes;

        // Same maxTokenSize sizing as the agent side; the reply buffer starts unused because the
        // first call passes zero input bytes.
        inBytes = new byte[maxTokenSize];
        outBytes = new byte[maxTokenSize];
        try {
            boolean newConversation = true;
            done = false;
            nReplyBytes = 0; // no input data
            // Client loop: the client speaks first with no input, then alternates sending its
            // token and waiting for the agent's reply until the native call returns true.
            while (!done) {
                // pass reply to SSPI and return any further reply
                done = sspiDoClientSideAuthentication(inBytes, nReplyBytes, outBytes, maxTokenSize,
                        newConversation);
                if (log.isDebug())
                    log.debug("done = " + done + " : securityStatus = " + getSecurityStatusName() + " : tokenSize = " + outputTokenSize + " errorText = [" + lastError
                            + "]");
                if (!Strings.isNullOrEmpty(lastError)) {
                    // authentication error
                    String error = "SSPI authentication failed : status=(" + securityStatus + ") : " + lastError;
                    // send error to server
                    byte[] errorBytes = error.getBytes();
                    agent.sendMessage(errorBytes, errorBytes.length, true);
                    throw new CommsException(error);
                }

                if (outputTokenSize > 0) {
                    // send reply to server
                    if (log.isDebug())
                        log.debug("sending authentication token to server : " + outputTokenSize + " bytes");
                    agent.sendMessage(outBytes, outputTokenSize, true);
                }

                // Breaks before reading, because after the final token no further reply from the
                // agent is awaited.
                if (done) {
                    if (log.isDebug())
                        log.debug("status=(" + securityStatus + ") : *** AUTHENTICATION SUCCEEDED *** for " + agent.getUniqueName());
                    break;
                }

                // wait for reply from server
                if ((nReplyBytes = agent.receiveMessage(inBytes)) < 0)
                    throw new CommsException("comms failure: bad message received");
                if (log.isDebug())
                    log.debug("status=(" + securityStatus + ") : >>> AUTHENTICATION CONTINUES >>>");
                // Later native calls continue the same security context instead of starting a new
                // one.
                newConversation = false;
            }
        } catch (IOException ex) {
            throw new CommsException("failure to execute authentication against agent: " + agent.getUniqueName(), ex);
        }
    }

    /**
     * Names four common status values for the debug logs; any other value prints as plain hex,
     * e.g. a status of 255 prints as ff.
     */
    private String getSecurityStatusName() {
        String s;

        // The cast to int drops the high 32 bits of the long before matching.
        switch ((int) securityStatus) {
        case 0:
            s = "SEC_E_OK";
            break;
        case 0x00090312:
            s = "SEC_I_CONTINUE_NEEDED";
            break;
        case 0x00090313:
            s = "SEC_I_COMPLETE_NEEDED";
            break;
        case 0x00090314:
            s = "SEC_I_COMPLETE_AND_CONTINUE";
            break;
        default:
            s = Long.toHexString(securityStatus);
            break;
        }
        return s;
    }


    // Called once on startup; returns the maximum token size
    private static native int sspiInitialise(boolean isAgent);

    /**
     * The loops treat a true return as completion and read lastError, securityStatus and
     * outputTokenSize after each call to decide what to do next.
     */
    private native boolean sspiDoAgentSideAuthentication(byte[] inBytes, int inLength, byte[] outBytes,
            int maxOutputSize, boolean newConversation);

    private native boolean sspiDoClientSideAuthentication(byte[] inBytes, int inLength, byte[] outBytes,
            int maxOutputSize, boolean newConversation);

    /**
     * Set only by setAuthenticationInfo; null until then and cleared at the start of each
     * agent-side handshake.
     */
    protected String userName = null;

    protected Role role = null;

    /**
     * Collapses the flags into one role, with the highest privilege winning. For example, isUser
     * and isReadOnlyUser both true give USER, and no flag set gives NONE.
     */
    protected void setAuthenticationInfo(String userName, boolean isReadOnlyUser, boolean isUser,
            boolean isAdministrator) {
        this.userName = userName;
        if (isAdministrator) {
            this.role = Role.ADMIN;
        } else if (isUser) {
            this.role = Role.USER;
        } else if (isReadOnlyUser) {
            this.role = Role.READ_ONLY;
        } else {
            this.role = Role.NONE;
        }
        if (log.isDebug())
            log.debug("Setting authenticated user info for " + userName + ", read-only=" + isReadOnlyUser + ", user=" + isUser + ", admin=" + isAdministrator);
    }

    public String getUserName() {
        return userName;
    }

    public Role getRole() {
        return this.role;
    }

}
