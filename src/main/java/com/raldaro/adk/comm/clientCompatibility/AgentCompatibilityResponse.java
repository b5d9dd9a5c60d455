package com.raldaro.adk.comm.clientCompatibility;

import com.raldaro.adk.comm.ClientStatus;
import com.raldaro.adk.util.xml.XMLHelper;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * This class represents a version-data packet received from an agent.
 */
public class AgentCompatibilityResponse {

	private String responseString = null;
	private Map<String, String> properties = new HashMap<String, String>();
	private ClientStatus compatibilityStatus = ClientStatus.CLIENT_UNKNOWN;

	/**
	 * Constructs an instance for inspecting an agent's compatibility response.
	 * 
	 * @param bytes
	 *            the response bytes from the agent.
	 */
	public AgentCompatibilityResponse(byte[] bytes) {
		// Kept as the response text when bytes is null.
		responseString = "No response received";
		try {
			if (bytes != null) {
				// Decoded with the platform default charset.
				responseString = new String(bytes);
				if (responseString.startsWith(AgentClientCompatibility.HANDSHAKE_RESPONSE_PREFIX)) {
					// Wrapping in an <X> root makes the handshake element a child, so getChild can
					// find it by name.
					String newResponse = "<X>"+ responseString + "</X>";
					Element element = XMLHelper.parse(newResponse);
					Element hsr = element.getChild(AgentClientCompatibility.HANDSHAKE_RESPONSE);
					if (hsr != null) {
						XMLHelper.extractAttributes(properties, hsr);
					}
				}
			}
			// Also runs when no handshake was parsed. The status attribute is then absent and the
			// CLIENT_UNKNOWN fallback is passed. Any exception, such as malformed XML, also leaves
			// the status unknown.
			compatibilityStatus = ClientStatus.findByStatusCode(properties.get(AgentClientCompatibility.COMPATIBILITY_STATUS), ClientStatus.CLIENT_UNKNOWN);
		} catch (Exception e) {
			compatibilityStatus = ClientStatus.CLIENT_UNKNOWN;
		}
	}

	/**
	 * Obtains the text of the response as supplied by the agent.
	 * 
	 * @return the text contained within the response.
	 */
	public String getResponseText() {
		return responseString;
	}

	/**
	 * Obtains the compatibility status which was detected from the response.
	 * 
	 * @return the status code of the compatibility.
	 */
	public ClientStatus getCompatibilityStatus() {
		return compatibilityStatus;
	}

	/**
	 * Obtains the value of a property from the response string.
	 * 
	 * @param propertyName
	 *            the string representing the name of the parameter to be
	 *            extracted.
	 * @return the value of the parameter, or <code>null</code> if the property
	 *         does not exist.
	 */
	public String getProperty(String propertyName) {
		return properties.get(propertyName);
	}
}
