package com.raldaro.adk.comm;

import com.raldaro.adk.constants.generation.CSharpCommonFileGenerator;

/**
 * The states of a remote client compatibility
 */
public enum ClientStatus
{
    /** Client status is not known */
    UNSPECIFIED("The state of the client connection to this Diagnostic Server is unknown.", -42),

    /** The server is shutting down */
    AGENT_SHUTDOWN("This Diagnostic Server is shutting down and will not accept new connections.", -10),

    /** The client could not be authenticated */
    AUTHENTICATION_FAILED("The client could not be authenticated for connection to this Diagnostic Server", -6),

    /** Client version is unknown */
    CLIENT_UNKNOWN("The version of the client cannot be established by the Diagnostic Server", -4),

    /** Client is at version 1p1 and not compatible */
    CLIENT_IS_1p1("The client is an older version than this Diagnostic Server and is not compatible. Please upgrade your client.", -3),

    /** Client is newer and not compatible */
    CLIENT_TOO_NEW("The client is a newer version than the server and is not compatible.", -2),

    /** Client is older and not compatible */
    CLIENT_TOO_OLD("The client is an older version than the Diagnostic Server and is not compatible.", -1),

    /** Client and server are the same version */
    OK("The client is the same version as this Diagnostic Server", 0),

    /** Client and server are compatible */
    CLIENT_ACCEPTABLE("The client is a compatible version for this Diagnostic Server", 1),

    /** The user tried to remote connect without a valid licence */
    REMOTE_NOT_ALLOWED("Remote connections are not supported with this license", -7);

    /**
     * Codes are not in declared order; REMOTE_NOT_ALLOWED (-7) comes last. Every code must stay
     * unique because lookup returns the first match.
     */
    ClientStatus(String statusText, int statusCode)
    {
        defaultText = statusText;
        this.statusCode = statusCode;
    }

    /**
     * @return the statusCode
     */
    @CSharpCommonFileGenerator.CommonEnumGetNumVal
    public int getStatusCode()
    {
        return statusCode;
    }

    /**
     * @return Returns the default status text.
     */
    @CSharpCommonFileGenerator.CommonEnumGetStringVal
    public String getDefaultText()
    {
        return defaultText;
    }

    /**
     * @return true if the client is compatible with the server.
     */
    public boolean isCompatible()
    {
        // Only the sign counts. OK (0) and CLIENT_ACCEPTABLE (1) are compatible. Every negative
        // code, including UNSPECIFIED (-42), is not.
        return statusCode >= 0;
    }

    /**
     * Finds the status whose code matches the string form of the given value.
     * 
     * @param statusCode the status code (parsed from its string form)
     * @param defaultStatus returned if statusCode is null or no status matches
     * @return the matching status or defaultStatus
     * @throws IllegalArgumentException if statusCode is not a number
     */
    public static ClientStatus findByStatusCode(Object statusCode, ClientStatus defaultStatus)
    {
        // A null code skips parsing and yields the default.
        if (statusCode == null) return defaultStatus;

        int statusCodeInt;
        try
        {
            // Parses the toString() form, so an Integer -3 and a String "-3" both give
            // CLIENT_IS_1p1. Surrounding spaces, such as " 1", or values outside int range fail to
            // parse and become IllegalArgumentException.
            statusCodeInt = Integer.parseInt(statusCode.toString());

            // A well-formed number that matches no status returns defaultStatus rather than
            // throwing.
            return findByStatusCode(statusCodeInt, defaultStatus);
        } catch (NumberFormatException nfe)
        {
            throw new IllegalArgumentException("Illegal status code: " + statusCode, nfe);
        }
    }

    /**
     * Finds the status with the given code.
     * 
     * @param statusCode the status code
     * @param defaultStatus returned if no status matches
     * @return the matching status or defaultStatus
     */
    public static ClientStatus findByStatusCode(int statusCode, ClientStatus defaultStatus)
    {
        // Linear scan in declaration order. If two constants shared a code, the later one could
        // never be found.
        for (ClientStatus status : ClientStatus.values())
        {
            if (status.getStatusCode() == statusCode) 
                return status;
        }

        return defaultStatus;
    }

    private int statusCode;
    private String defaultText;
}
