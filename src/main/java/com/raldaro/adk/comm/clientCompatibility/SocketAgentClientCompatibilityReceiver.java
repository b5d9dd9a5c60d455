package com.raldaro.adk.comm.clientCompatibility;

import com.raldaro.adk.comm.SocketCommsUtils;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.util.log.AgentLogManager;
import com.raldaro.adk.util.log.Log;

import java.nio.channels.SocketChannel;

import org.apache.log4j.Level;

/**
 * Receives client compatibility data from a socket and performs compatibility
 * checking on it through a supplied compatibility engine.
 * 
 */
public class SocketAgentClientCompatibilityReceiver implements
		AgentClientCompatibilityReceiver, SocketCommsUtils.SocketCommsUtilsRecorder {

	private static final Log log = new Log(SocketAgentClientCompatibilityReceiver.class
			.getName());

	private SocketChannel socketChannel;

	private AgentClientCompatibility agentClientCompatibility;

	/**
	 * Constructs the receiver instance for receiving comms from the given
	 * socket, using the given compatibility engine to perform verification.
	 * 
	 * @param agClComp
	 *            parameter that supplies the instance of the agent client
	 *            compatibility to be used.
	 * @param channel
	 *            parameter that supplies the socket channel from which data will
	 *            be received.
	 */
	public SocketAgentClientCompatibilityReceiver(
			AgentClientCompatibility agClComp,
			SocketChannel channel) {
		agentClientCompatibility = agClComp;
		socketChannel = channel;
	}

	/**
	 * Receives compatibility data from the socket.
	 * 
	 * @return the result of the compatibility check.
	 */
	public AgentClientCompatibilityResult receiveCompatibilityData() {
		try {
			// The recorder is passed only at trace level, so hex dumps and message logging happen
			// only then.
			SocketCommsUtils.SocketCommsUtilsRecorder scur = null;
			if (log.isTrace()) {
				scur = this;
			}
			byte[] packetBytes = SocketCommsUtils.getPacket(
					socketChannel,
					agentClientCompatibility.getWaitCompatibilityTime(),
					scur);
			String versionBuffer = null;
			if (packetBytes != null) {
				versionBuffer = new String(packetBytes);
			}
			// If nothing arrives, the raw API version text, not handshake XML, is sent. An unknown
			// result is returned, which means immediate disconnect and no response.
			if (versionBuffer == null || versionBuffer.length() == 0) {
				if (log.isWarn()) {
					log
							.warn("Nothing recognisable received - sending our API Version: "
									+ AgentProperties.AGENT_API_VERSION);
				}
				// A CommsException here is caught below, and the unknown result is returned from
				// the end of the method.
				SocketVersionChecker.publishAgentVersion(socketChannel);
				return agentClientCompatibility.checkClientCompatibility(null);
			}
			if (log.isTrace()) {
				log.trace("Received : " + versionBuffer);
			}
			AgentClientCompatibilityResult result = agentClientCompatibility
					.checkClientCompatibility(versionBuffer);
			// Unknown and challenge results send nothing.
			if (result.shouldSendResponse()) {
				String response = agentClientCompatibility
						.constructHandshakeResponse(result);
				// Encoded with the platform default charset.
				final byte[] responseBytes = response.getBytes();
				SocketCommsUtils.sendPacket(socketChannel,
						responseBytes,
						responseBytes.length,
						scur,
						true,
						log.getLogLevel());
			}
			return result;
		} catch (Exception ie) {
			String message = ie.getMessage();
			// Matching on message text. If the wording differs the failure is logged as an error.
			// Either way an unknown result is returned.
			if (message == null ||
					!message.contains("was forcibly closed by the remote host")) {
				// A connection forcibly closed by the client is not logged as an error
				log.error("Error getting data from client", ie);
			}
		}
		return agentClientCompatibility.checkClientCompatibility(null);
	}

	@Override
	public void printHexDump(String direction, byte[] buffer, int length) {
		// Always dumps at TRACE. It is only called when this instance was passed as the recorder.
		AgentLogManager.printHexDump(log, Level.TRACE, direction, buffer, length);
	}

	@Override
	public void logMessage(String message) {
		if (log.isTrace()) {
			log.trace(message);
		}
	}

}
