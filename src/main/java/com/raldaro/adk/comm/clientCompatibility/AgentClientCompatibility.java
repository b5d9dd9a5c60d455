package com.raldaro.adk.comm.clientCompatibility;

import com.raldaro.adk.Build;
import com.raldaro.adk.comm.ClientStatus;
import com.raldaro.adk.comm.CommunicationsServiceDefinition;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.xml.XMLHelper;

import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * Indicates whether a client is compatible with an agent, by checking against a
 * predefined string supplied by the client.
 * <p>
 * To perform compatibility checking instantiate this class, then inspect the
 * {@link AgentClientCompatibilityResult} returned by
 * {@link #checkClientCompatibility(String)}.
 * 
 */
public class AgentClientCompatibility {

	public static final String HANDSHAKE_RESPONSE = "handshake-response";

	/**
	 * The trailing space is part of the prefix, so a tag name that only begins with
	 * "handshake-response" does not match. Response text must start exactly with this to be parsed
	 * by AgentCompatibilityResponse.
	 */
	public static final String HANDSHAKE_RESPONSE_PREFIX = "<"
			+ HANDSHAKE_RESPONSE + " ";

	public static final String HANDSHAKE_REQUEST = "handshake-request";

	/**
	 * checkClientCompatibility rejects, as unknown, any packet not starting exactly with this
	 * text, including one with leading whitespace. Packets from
	 * constructCompatibilityHandshakePacket always start with it.
	 */
	public static final String HANDSHAKE_REQUEST_PREFIX = "<"
			+ HANDSHAKE_REQUEST + " ";

	public static final String COMPATIBILITY_STATUS = "compatibilityStatus";

	public static final String AUTHENTICATION_TYPE = "authenticationType";

	public static final String SERVER_NAME = "serverName";

	public static final String CLIENT_VERSION = "clientVersion";

	public static final String TYPE = "type";

	public static final String MIN_CLIENT_VERSION = "minimumClientVersion";

	public static final String CURRENT_CLIENT_VERSION = "currentClientVersion";

	public static final String END_SUFFIX = "/>";

	private static final String DOUBLE_QUOTE = "\"";

	private static final String SPACE = " ";

	private static final String EQUALS = "=";

	private static final String VERSION_SEPARATOR = ".";

	private static final long DEFAULT_WAIT_FOR_COMPATIBILITY_TIMEOUT = 10000L;

	private static final long DEFAULT_WAIT_FOR_COMPATIBILITY_DISCONNECT = 1000L;

	private Version compatibilityVersion;

	private String compatibilityVersionStr = AgentProperties.AGENT_API_VERSION;

	private long waitForCompatibilityTimeout = DEFAULT_WAIT_FOR_COMPATIBILITY_TIMEOUT;

	private long waitForCompatibilityDisconnectTime = DEFAULT_WAIT_FOR_COMPATIBILITY_DISCONNECT;

	private String authenticationType = "SSPI";

	/*
	 * Shared, immutable results returned by checkClientCompatibility().
	 */
	private static final AgentClientCompatibilityResult clientOK = new AgentClientCompatibilityResult(
			ClientStatus.OK, false, false, true);

	/**
	 * The fifth argument turns on fast login. The third argument is sendResponse, and it is false
	 * here, so a challenging client gets no handshake response packet.
	 */
	private static final AgentClientCompatibilityResult clientOKAndChallenging = new AgentClientCompatibilityResult(
			ClientStatus.OK, false, false, false, true);

	private static final AgentClientCompatibilityResult clientTooOld = new AgentClientCompatibilityResult(
			ClientStatus.CLIENT_TOO_OLD, true, false, true);

	private static final AgentClientCompatibilityResult clientTooNew = new AgentClientCompatibilityResult(
			ClientStatus.CLIENT_TOO_NEW, true, false, true);

	/**
	 * An unknown client is disconnected immediately and sent no response. Empty, malformed and
	 * prefix-less packets all end here.
	 */
	private static final AgentClientCompatibilityResult clientUnknown = new AgentClientCompatibilityResult(
			ClientStatus.CLIENT_UNKNOWN, true, false, false);

	/**
	 * A 1.1 client is not dropped at once. It is flagged to be disconnected after authentication,
	 * and it still gets a response.
	 */
	private static final AgentClientCompatibilityResult clientIs1p1 = new AgentClientCompatibilityResult(
			ClientStatus.CLIENT_IS_1p1, false, true, true);

	/**
	 * Internal class used to represent an Agent API version.
	 * <p>
	 * This class also enforces any specific rules related to the comparison of
	 * versions.
	 * <p>
	 * Note that the value field is used to compare the versions in this
	 * instance, this is because there will always be only positive values -
	 * essentially a major version of 1 will take 1000 minor versions to stream
	 * into the next version, and 1 minor version will take 1000 patch versions
	 * until that streams into the next version.
	 * <p>
	 * Comparisons become unreliable if minor or patch versions reach 1000 or
	 * beyond.
	 * 
	 */
	private static class Version {

		private int major = 0;

		private int minor = 0;

		private int patch = 0;

		private int value = 0;

		private String displayName;

		/**
		 * Constructs a Version instance by breaking the given text into major,
		 * minor and patch parts.
		 * 
		 * @param version
		 *            text representing the agent API version to be represented
		 *            with this instance.
		 */
		protected Version(String version) {
			displayName = version;
			StringTokenizer tokenizer = new StringTokenizer(version,
					VERSION_SEPARATOR);
			if (tokenizer.hasMoreTokens()) {
				major = NumberUtils.parseInt(tokenizer.nextToken(), 0);
			}
			if (tokenizer.hasMoreTokens()) {
				minor = NumberUtils.parseInt(tokenizer.nextToken(), 0);
			}
			if (tokenizer.hasMoreTokens()) {
				patch = NumberUtils.parseInt(tokenizer.nextToken(), 0);
			}
			// For example, "2.3.4" gives 2,003,004. A minor of 1000 collides with the next major
			// ("1.1000" and "2.0" both give 2,000,000), and a major of 2148 or more overflows int.
			value = (1000 * 1000 * major) + (1000 * minor) + patch;
		}

		/**
		 * Compares two instances of Version.
		 * 
		 * @param version
		 *            instance to be compared with this instance.
		 * @return a -ve number if this version is lower than the given version,
		 *         a positive number if the given version is lower than this
		 *         version or zero if they are equal.
		 */
		protected int compare(Version version) {
			// Only the sign and zero are meaningful. Equal values count as the same version even
			// if the texts differ, as "1.2" and "1.2.0" do.
			return value - version.value;
		}

		/**
		 * True for every 1.1.x, whatever the patch.
		 */
		protected boolean isSoSSE11() {
			// 1.1 clients get special handling instead of being treated as
			// too old.
			return (major == 1 && minor == 1);
		}

		public String toString() {
			return getClass().getSimpleName() + " [" + displayName + "]";
		}
	}

	/**
	 * Sets the authentication type that will be sent back to the UI if the
	 * client is found to be compatible.
	 * 
	 * @param aType
	 *            the string representing the type of authentication supported -
	 *            currently <code>SSPI</code> or <code>PASSWORD</code>.
	 */
	public void setAuthenticationType(String aType) {
		authenticationType = aType;
	}

	/**
	 * Obtains the authentication type that will be sent back to the UI if the
	 * client is found to be compatible.
	 * 
	 * @return a string that will represent the type of authentication used for
	 *         communications, currently <code>SSPI</code> or
	 *         <code>PASSWORD</code>.
	 */
	public String getAuthenticationType() {
		return authenticationType;
	}

	/**
	 * Constructs the Agent Client Compatibility instance from a set of supplied
	 * parameters.
	 * 
	 * @param defn
	 *            supplies the parameters that define the compatibility version
	 *            string.
	 */
	public AgentClientCompatibility(CommunicationsServiceDefinition defn) {
		// With a null definition the defaults are kept: the agent API version, a 10000
		// compatibility wait and a 1000 disconnect wait.
		if (defn != null) {
			compatibilityVersionStr = defn
					.getCompatibilityVersion(Build.getBuildVersion());
			waitForCompatibilityTimeout = defn
					.getWaitForCompatibilityTimeout(DEFAULT_WAIT_FOR_COMPATIBILITY_TIMEOUT);
			waitForCompatibilityDisconnectTime = defn
					.getCompatibilityDisconnectTime(DEFAULT_WAIT_FOR_COMPATIBILITY_DISCONNECT);
		}
		// Parsed once here. Every later check compares against this instance.
		compatibilityVersion = new Version(compatibilityVersionStr);
	}

	/**
	 * Determines if the client is compatible with the definition.
	 * <p>
	 * Note that if the handshake packet is null or empty the client will be
	 * treated as unknown.
	 * 
	 * @param handshakePacket
	 *            parameter that supplies the handshake packet in XML format,
	 *            this will be parsed and checked against the compatibility
	 *            definition.
	 * @return an instance of {@link AgentClientCompatibilityResult} with
	 *         appropriate parameters.
	 */
	public AgentClientCompatibilityResult checkClientCompatibility(
			String handshakePacket) {
		// This cheap prefix test runs before any XML parsing, so most non-handshake data never
		// reaches the parser.
		if (Strings.isNullOrEmpty(handshakePacket)
				|| !handshakePacket.startsWith(HANDSHAKE_REQUEST_PREFIX)) {
			return clientUnknown;
		}
		// Not an empty str and starts w/ "<handshake-request "

		Element element;
		try {
			// Any parse failure is reported as an unknown client rather than thrown.
			element = XMLHelper.parse(handshakePacket);
		} catch (Exception e) {
			return clientUnknown;
		}
		if (element == null) {
			return clientUnknown;
		}
		String clientVersion = element.getAttributeValue(CLIENT_VERSION);
		if (clientVersion == null || clientVersion.length() == 0) {
			return clientUnknown;
		}

		// Non-empty but non-numeric text parses as 0.0.0 and so ends up too old.
		Version ver = new Version(clientVersion);

		// The order matters. An exact match with the compatibility version, or else with the build
		// version, is accepted before direction is considered. A client above the compatibility
		// version but equal to the build version is therefore OK, not too new.
		int compareResult = ver.compare(compatibilityVersion);
		if (compareResult == 0) {
			// UI version matches the compatibility version
			final String type = element.getAttributeValue(TYPE);
			// The match is case-sensitive. Any other type value, or none, gives the plain OK
			// result.
			if ((type != null) && type.equals("challenge")) {
				return clientOKAndChallenging;
			}
			return clientOK;
		} else if (ver.compare(new Version(Build.getBuildVersion())) == 0) {
			// UI version matches the build version
			final String type = element.getAttributeValue(TYPE);
			if ((type != null) && type.equals("challenge")) {
				return clientOKAndChallenging;
			}
			return clientOK;
		} else if (compareResult > 0) {
			return clientTooNew;
		}
		// UI version is less than the compatibility version
		if (ver.isSoSSE11()) {
			// special non-compliant 1.1 handling
			return clientIs1p1;
		}
		// Reached only when the client is below the compatibility version, does not match the
		// build version, and is not 1.1.
		return clientTooOld;
	}

	/**
	 * Obtains the time that should be waited for compatibility data when
	 * communicating with the {@link SocketAgentClientCompatibilityReceiver}.
	 * 
	 * @return the time to wait for compatibility data.
	 */
	public long getWaitCompatibilityTime() {
		return waitForCompatibilityTimeout;
	}

	/**
	 * Obtains the time that should be waited before disconnecting a connected
	 * client.
	 * 
	 * @return the time to wait before disconnection in milliseconds.
	 */
	public long getWaitDisconnectTime() {
		return waitForCompatibilityDisconnectTime;
	}

	/**
	 * Obtains a reference to the string that this instance was constructed
	 * with.
	 * 
	 * @return a string containing the compatibility version that this agent
	 *         supports.
	 */
	public String getCompatibilityVersion() {
		return compatibilityVersionStr;
	}

	/**
	 * Constructs a handshake request packet for the given version.
	 * 
	 * @param version
	 *            parameter that supplies the API version to be checked.
	 * @return the handshake request packet constructed.
	 */
	public static String constructCompatibilityHandshakePacket(
			final String version) {
		// For example, version "2.3" gives <handshake-request  clientVersion="2.3"/>, with two
		// spaces, since each attribute adds its own leading space.
		StringBuilder buffer = new StringBuilder(HANDSHAKE_REQUEST_PREFIX);
		buffer.append(constructAttribute(CLIENT_VERSION, version));
		buffer.append(END_SUFFIX);
		return buffer.toString();
	}

	/**
	 * Constructs a handshake response from name value pairs of data.
	 * 
	 * @param result
	 *            supplies the parameters for constructing the response.
	 * @return the string representing the handshake response.
	 */
	public String constructHandshakeResponse(
			AgentClientCompatibilityResult result) {
		StringBuilder buffer = new StringBuilder(HANDSHAKE_RESPONSE_PREFIX);
		buffer.append(constructAttribute(COMPATIBILITY_STATUS,
				Integer.toString(result.getCompatibilityStatus()
						.getStatusCode())));
		buffer.append(constructAttribute(AUTHENTICATION_TYPE,
				authenticationType));
		buffer.append(constructAttribute(SERVER_NAME, "Diagnostic Server"));
		// The minimum and current client versions both report the same compatibility version
		// string.
		buffer.append(constructAttribute(
				MIN_CLIENT_VERSION, compatibilityVersionStr));
		buffer.append(constructAttribute(CURRENT_CLIENT_VERSION,
				compatibilityVersionStr));
		buffer.append(constructAttribute("DSVersion",
				Build.getBuildVersion()));
		buffer.append(END_SUFFIX);
		return buffer.toString();
	}

	/**
	 * constructs an attribute from name and text value.
	 * 
	 * @param attribute
	 *            supplies the name part of the attribute.
	 * @param value
	 *            supplies the value part of the attribute.
	 * @return the &lt;name&gt;=&quot;&lt;value&gt;&quot; format attribute.
	 */
	private static String constructAttribute(String attribute, String value) {
		// For example, ("type", "challenge") gives  type="challenge" with a leading space, which
		// separates it from the previous attribute or the tag name. The value is inserted as
		// given.
		return new StringBuilder().append(SPACE).append(attribute).append(
				EQUALS).append(DOUBLE_QUOTE).append(value)
				.append(DOUBLE_QUOTE).toString();
	}

	/**
	 * Determines if the client compatibility status is acceptable to exchange
	 * information with the server.
	 * 
	 * @param agentCompatibilityResponse
	 *            the compatibility status result to be considered.
	 * @return <code>true</code> if communication between client and server is
	 *         acceptable, otherwise <code>false</code>.
	 */
	public static boolean isClientAcceptable(
			AgentCompatibilityResponse agentCompatibilityResponse) {
		// A null response throws NullPointerException here.
		return agentCompatibilityResponse.getCompatibilityStatus()
				.isCompatible();
	}

}
