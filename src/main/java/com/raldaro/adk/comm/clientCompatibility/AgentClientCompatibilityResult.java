package com.raldaro.adk.comm.clientCompatibility;

import com.raldaro.adk.comm.ClientStatus;

/**
 * The result of checking a client's compatibility with an agent.
 */
public class AgentClientCompatibilityResult {

	/**
	 * All fields are final. AgentClientCompatibility hands out shared static instances and relies
	 * on them never changing.
	 */
	private final ClientStatus compatibilityStatus;

	/**
	 * The disconnect flags are independent. In AgentClientCompatibility, unknown, too old and too
	 * new set the immediate flag, and only 1.1 sets the after-authentication flag.
	 */
	private final boolean shouldDisconnectImmediately;

	private final boolean shouldDisconnectAfterAuth;

	private final boolean sendResponse;

	/**
	 * Among the results built in AgentClientCompatibility, only the challenge result sets this.
	 */
	private final boolean fastLogin;

	/**
	 * Constructs a compatibility result.
	 * 
	 * @param status
	 *            indicates compatibility status of client.
	 * @param disconnectImm
	 *            indicates whether disconnect immediately if incompatible.
	 * @param disconnectAfterAuth
	 *            indicates whether disconnect there is compatibility but action
	 *            is required.
	 * @param pSendResponse
	 *            indicates whether response packet should be sent.
	 */
	public AgentClientCompatibilityResult(
			ClientStatus status,
			boolean disconnectImm,
			boolean disconnectAfterAuth,
			boolean pSendResponse) {
		// This form always leaves fast login off.
		this(status, disconnectImm, disconnectAfterAuth, pSendResponse, false);
	}

	/**
	 * Constructs a compatibility result.
	 * <p>
	 * This constructor is used to indicate that fast login capability is present.
	 * 
	 * @param status
	 *            indicates compatibility status of client.
	 * @param disconnectImm
	 *            indicates whether disconnect immediately if incompatible.
	 * @param disconnectAfterAuth
	 *            indicates whether disconnect there is compatibility but action
	 *            is required.
	 * @param pSendResponse
	 *            indicates whether response packet should be sent.
	 * @param pFastLogin
	 *            indicates whether fast login should be allowed.
	 */
	public AgentClientCompatibilityResult (
			ClientStatus status,
			boolean disconnectImm,
			boolean disconnectAfterAuth,
			boolean pSendResponse,
			boolean pFastLogin) {
		shouldDisconnectImmediately = disconnectImm;
		shouldDisconnectAfterAuth = disconnectAfterAuth;
		sendResponse = pSendResponse;
		compatibilityStatus = status;
		fastLogin = pFastLogin;
	}

	/**
	 * Determines whether the client should be disconnected immediately.
	 * 
	 * @return <code>true</code> if the client should be disconnected,
	 *         otherwise <code>false</code>.
	 */
	public boolean shouldDisconnectClientImmediately() {
		return shouldDisconnectImmediately;
	}

	/**
	 * Determines whether a client should be disconnected following a successful
	 * authentication.
	 * 
	 * @return <code>true</code> if the client should be disconnected,
	 *         otherwise <code>false</code>.
	 */
	public boolean shouldDisconnectClientAfterAuth() {
		return shouldDisconnectAfterAuth;
	}

	/**
	 * Determines whether a response packet should be sent to a client upon receipt of
	 * the API version.
	 * 
	 * @return <code>true</code> if the server should send the response packet,
	 *         otherwise <code>false</code>.
	 */
	public boolean shouldSendResponse() {
		return sendResponse;
	}

	/**
	 * Obtains the compatibility status result containing a code and client
	 * text.
	 * 
	 * @return the compatibility status.
	 */
	public ClientStatus getCompatibilityStatus() {
		return compatibilityStatus;
	}

	/**
	 * Obtain the fast login capability flag.
	 * <p>
	 * This determines whether the server should allow fast login to be used.
	 * @return fast login flag.
	 */
	public boolean isFastLogin() {
		return fastLogin;
	}

}
