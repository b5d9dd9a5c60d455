package com.raldaro.adk.comm.clientCompatibility;

import com.raldaro.adk.comm.CommsException;
import com.raldaro.adk.comm.SocketCommsUtils;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.util.log.Log;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.SocketChannel;

/**
 * Publishes the agent API version to a client over a socket.
 * 
 */
public class SocketVersionChecker {

	private static final Log log = new Log(SocketVersionChecker.class
			.getName());

	/**
	 * Publishes the running agent API version to the client.
	 * 
	 * @param client
	 *            parameter that supplies the interface to the client, in this
	 *            case containing socket details.
	 * @throws CommsException
	 *             thrown if there are I/O or communication errors.
	 */
	public static void publishAgentVersion(SocketChannel client) throws CommsException {
		try {
			// The bare version text is sent, not a handshake packet.
			final String agentVersion = AgentProperties.AGENT_API_VERSION;
			if (log.isDebug()) {
				log.debug("Telling client [" + getUniqueName(client.socket())
						+ "] the agent version: " + agentVersion);
			}
			// The length is the character count. It matches the byte count only when every
			// character encodes to one byte in the default charset.
			SocketCommsUtils.sendPacket(
					client,
					agentVersion.getBytes(),
					agentVersion.length(),
					null,
					true,
					log.getLogLevel());
		} catch (IOException ex) {
			// Only IOException is wrapped. The client name is rebuilt for the message.
			throw new CommsException(
					"failure to validate agent API version against client: "
							+ getUniqueName(client.socket()), ex);
		}
	}

	/**
	 * Constructs a unique name based on client hostname and port number.
	 * 
	 * @param socket
	 *            parameter that supplies the socket from which a unique name
	 *            will be constructed.
	 * @return the string constructed from &lt;hostname&gt;:&lt;port&gt;
	 */
	private static String getUniqueName(Socket socket) {
		// InetAddress.getHostName may do a reverse name lookup, which can delay logging and error
		// reporting.
		return socket.getInetAddress().getHostName() + ":" + socket.getPort();
	}

}
