/*
 * Forwards alarms to an SNMP manager as traps in version 1, 2c or 3, built with SNMP4J. initialize
 * copies the host, port, version, community and SNMPv3 credentials from the runtime definition
 * into fields. connect opens a UDP session and, for version 3, turns the configured protocol names
 * into a security level and protocol OIDs. sendTrap and testSnmpTrap then build a version-specific
 * target and PDU from those fields and send it. applyConfiguration runs disconnect, initialize and
 * connect in that order, and problems surface as operational alarms through the nested SnmpError
 * enum.
 */
package com.raldaro.adk.runtime.service.snmp;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.EnvironmentalException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.service.Service;
import com.raldaro.adk.util.Displayable;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.SNMP4JSettings;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

// SNMP Alarm Forwarder Service
@SuppressWarnings("rawtypes")
public class SnmpServiceImpl extends Service implements SnmpService {
    /**
     * Static, so one logger serves every instance of the service.
     */
    @SuppressWarnings("deprecation")
	private static final Log log = new Log(SnmpServiceImpl.class.getName());

    // Statistics
    private static final String STAT_CFG_UPDATES = "Configuration Updates";
    /**
     * Keys of the map returned by getRuntimeStatistics, each paired with the counter or field of
     * the same meaning.
     */
    private static final String STAT_CONNECT_FAILURES = "Connect Failures";
    private static final String STAT_CONNECTS = "Connects";
    private static final String STAT_MSG_SEND_FAILURES = "SNMP trap Send Failures";
    private static final String STAT_MSGS_SENT = "SNMP trap Sent";
    private static final String STAT_SNMP_HOST = "SNMP Host";
    private static final String STAT_SNMP_PORT = "SNMP Port";

    /**
     * Static and set by the constructor; initialize reads its domain to build a default SNMPv3
     * engine ID.
     */
    private static Agent agent;

    /**
     * True only when initialize found a non-empty host; connect does nothing and sendTrap throws
     * while it is false.
     */
    private boolean configured = false;

    private String host;
    private int port;
    private int version;
    private String community;
    private int timeout;
    private int retries;
    private String contextName;
    private String engineIDStr;
    /**
     * SNMPv3 security level as SNMP4J numbers it: 1 no authentication or privacy, 2 authentication
     * only, 3 authentication and privacy; connect recomputes it.
     */
    private int securityLevel = 1;

    // Authentication algorithm used for SNMPv3
    private String inputAuthProtocal;
    /**
     * Null means no authentication protocol is passed to the USM user.
     */
    private OID authProtocalOid = null; // authentication algorithm

    // password used for generating authorization code
    private String authPassword;

    // Encryption Protocol
    private String inputPrivProtocol;
    /**
     * Null means no privacy protocol is passed to the USM user.
     */
    private OID privProtocolOid = null; // encryption algorithm

    // password used for generating encryption key
    private String privPassword;

    private String userName;
    /**
     * Open SNMP session, or null before connect and after disconnect; sendTrap refuses to send
     * while it is null.
     */
    private Snmp snmp;

    private static final int ENTERPRISE_ID = 7527;
    /**
     * Sent as the enterprise field of version 1 traps; the same ID starts OID_PREFIX.
     */
    private static final OID ENTERPRISE_OID = new OID(".1.3.6.1.4.1." + ENTERPRISE_ID);

    /**
     * Standard uptime varbind, added first to every version 2c and version 3 trap.
     */
    private static final String TIMETICKS_OID = ".1.3.6.1.2.1.1.3.0";
    /**
     * Standard trap identity varbind, added second; its value is the OID of the alarm being
     * reported.
     */
    private static final String SNMP_TRAP_OID = ".1.3.6.1.6.3.1.1.4.1.0";
    /**
     * Static start time for trap uptime, reset by each initialize that finds a host; uptime is
     * measured from it in hundredths of a second.
     */
    private static long TIME_STAMP = 0;

    private static final int GENERIC_TRAP_TYPE = 6; // Enterprise specific
    /**
     * Specific trap number of version 1 traps and also a component of OID_PREFIX.
     */
    private static final int SPECIFIC_TRAP_TYPE = 1000;

    /**
     * Base of every alarm OID; with rule OID "42" the alarm OID becomes
     * ".1.3.6.1.4.1.7527.1000.1.1.42" and its data varbinds end in .1 to .5.
     */
    private static final String OID_PREFIX = ".1.3.6.1.4.1." + ENTERPRISE_ID + "." + SPECIFIC_TRAP_TYPE + ".1.1";
    /**
     * Combined with the agent domain when no engine ID is configured.
     */
    private final String ENGINEID_PREFIX = "spotlight:";

    private static final String TEST_TRAP_ALARM_OID = OID_PREFIX; 

    /**
     * Counters that only increase and are read by getRuntimeStatistics.
     */
    private int statCfgUpdates = 0;
    private int statConnectFailures = 0;
    private int statConnects = 0;
    private int statTrapsSendFailures = 0;
    private int statTrapsSent = 0;

    /**
     * The agent is handed to SnmpError before initialize runs, so errors raised or cleared during
     * initialize reach the agent.
     */
    public SnmpServiceImpl(Agent pAgent, ConfigurationStore configurationStore) throws ADKException {
        super(configurationStore, new SnmpServiceDefinition(configurationStore.getRootDefinition()));
        SnmpError.setAgent(pAgent);
        agent = pAgent;
        initialize();
    }

    private void initialize() {
        SnmpServiceDefinition defn = (SnmpServiceDefinition) getRuntimeDefinition();

        try {
            host = defn.getHost();
            // An empty host means SNMP is switched off; the early return leaves every other field
            // as it was.
            configured = !Strings.isNullOrEmpty(host);
            if (!configured) { return; }
            port = defn.getPort();
            version =  defn.getVersion();
            // Resetting the start time makes trap uptime restart from zero after each
            // reconfiguration.
            TIME_STAMP = System.currentTimeMillis();
            community = defn.getCommunity();
            timeout = defn.getTimeOut();
            retries = defn.getRetries();

            inputAuthProtocal = defn.getAuthProtocal();
            authPassword = defn.getAuthPassword();
            inputPrivProtocol = defn.getPrivProtocol();
            privPassword = defn.getPrivPassword();
            userName = defn.getUserName();
            engineIDStr = defn.getEngineID();
            // With no configured engine ID the default is ENGINEID_PREFIX followed by the agent
            // domain.
            if (Strings.isNullOrEmpty(engineIDStr)) {
                engineIDStr = ENGINEID_PREFIX  + agent.getDomain();
            }
            // Null becomes an empty string, because the context name is later wrapped in an
            // OctetString.
            contextName = Strings.isNullOrEmpty(defn.getContextName()) ? "" : defn.getContextName();

            // Reached only after every setting was read. An empty host returns earlier and neither
            // clears nor raises, but applyConfiguration clears all errors before calling
            // initialize.
            SnmpError.NOT_CONFIGURED.clearError();
        } catch (Exception e) {
            // Any exception while reading the definition is reported as a Not Configured
            // operational alarm.
            SnmpError.NOT_CONFIGURED.raiseError(ADKException.getUserFriendlyMessage(e));
        }
        if (log.isDebug()) {
          log.debug(this + ".initialize() done: SNMP host:port " + host + ":" + port);
        }
    }

    /**
     * Opens the session used by both send methods and, for version 3, decides the security level
     * they put on the target. It does nothing when unconfigured, and a failure is counted and
     * raised as an alarm instead of being thrown.
     */
    private void connect() {
        if (!configured) { return; }
        try {
            // listen starts the UDP transport mapping so the session can send.
            snmp = new Snmp(new DefaultUdpTransportMapping());
            snmp.listen();
            // derive the SNMPv3 security level and protocols from the configured settings
            if (version == 3) {
                // SNMP4J 2.5 and later refuse USM passphrases under 8 bytes unless told not to;
                // the agent has always taken passphrases of any length.
                SNMP4JSettings.setCheckUsmUserPassphraseLength(false);
                // start from no authentication / no privacy so a previous configuration does not carry over
                securityLevel = 1;
                authProtocalOid = null;
                privProtocolOid = null;
                // Authentication needs a protocol name other than empty or "None" (compared
                // ignoring case) and a non-empty password. Only the exact names "SHA" and "MD5"
                // are accepted.
                if (!Strings.isNullOrEmpty(inputAuthProtocal) && !"None".equalsIgnoreCase(inputAuthProtocal) && !Strings.isNullOrEmpty(authPassword)) {
                    securityLevel = 2;
                    if (inputAuthProtocal.equals("SHA")) {
                        authProtocalOid = AuthSHA.ID;
                    }  else if (inputAuthProtocal.equals("MD5")) {
                        authProtocalOid = AuthMD5.ID;
                    } else {
                      securityLevel = 1;
                      // An unknown auth name such as "SHA1" leaves level 1; clearing the privacy
                      // name and passwords also keeps the privacy block below from running.
                      inputPrivProtocol = null; // without a supported auth protocol, no privacy algorithm can be used
                      authPassword = null;
                      privPassword = null;
                    }
                }

                // Example: auth "SHA" and privacy "AES" with both passwords set end at level 3
                // with AuthSHA and PrivAES128. Privacy "Blowfish" drops to level 2 and leaves
                // privProtocolOid null.
                if (!Strings.isNullOrEmpty(inputPrivProtocol) && !"None".equalsIgnoreCase(inputPrivProtocol) && !Strings.isNullOrEmpty(privPassword)) {
                    securityLevel = 3;
                    if (inputPrivProtocol.equals("DES")) {
                        privProtocolOid = PrivDES.ID;
                    } else if (inputPrivProtocol.equals("AES128") || inputPrivProtocol.equals("AES")) {
                        privProtocolOid = PrivAES128.ID;
                    }  else if (inputPrivProtocol.equals("AES192")) {
                           privProtocolOid = PrivAES192.ID;
                    }   else if (inputPrivProtocol.equals("AES256")) {
                        privProtocolOid = PrivAES256.ID;
                    }   else if (inputPrivProtocol.equals("3DES")) {
                        privProtocolOid = Priv3DES.ID;
                     } else {
                        securityLevel = 2; // unsupported privacy protocol: fall back to authentication only
                        privPassword = null;
                    }
                }
            }
            // Counted and the Connection Error alarm cleared only after the session was created
            // and listening.
            statConnects++;
            SnmpError.CONNECTION_ERROR.clearError();
        } catch (Exception e) {
            /* If we were not able to connect, log the error and continue. */
            statConnectFailures++;
            if (log.isError()) {
                log.error("Error creating SNMP Session", e);
            }
            // The failure is raised as a Connection Error alarm; snmp may then be null, so
            // sendTrap reports that it is not connected.
            SnmpError.CONNECTION_ERROR.raiseError(ADKException.getUserFriendlyMessage(e));
        }
    }

    /**
     * Sends one alarm as a trap. Missing configuration, a missing session, an unknown address or a
     * rule without an SNMP OID are rejected before the send counters change. Errors while building
     * or sending are counted as failures and rethrown as EnvironmentalException.
     */
    @Override
    public void sendTrap(String pHost, int pPort, Alarm alarm, final Rule rule, String prettyKey) throws ADKException {
        if (!configured) {
            SnmpError.NOT_CONFIGURED.raiseError("Sending SNMP traps failed : SNMP details are not configured.");
            throw new EnvironmentalException("Sending SNMP traps failed : SNMP details are not configured.");
        }

        if (snmp == null) {
            throw new ADKException("Not connected to SNMP service");
        }

        // The lower-cased package name is used only in the missing-OID error message.
        String packageName = rule.getPackageName().toLowerCase();
        String connectionName = rule.getMonitoredEntityDisplayName();
        String alarmName = rule.getName();
        String alarmDisplayName = rule.getDisplayName();
        Severity severity = alarm.getSeverity();

        // An empty pHost falls back to the configured host and a zero pPort to the configured
        // port, so a caller can override either one on its own.
        String tempHost = Strings.isNullOrEmpty(pHost) ? host : pHost;
        if (Strings.isNullOrEmpty(tempHost)) {
            throw new ADKException("Unknown SNMP address");
        }
        int tempPort = pPort == 0 ? port : pPort;

        if (log.isDebug()) {
            log.debug("Sending SNMP trap ({CONNECTION_NAME:" + connectionName + "}{ALARM_NAME:" + alarmDisplayName + "}{KEY_VALUE:"
                      + prettyKey + "}{SEVERITY:" + severity + "} ) to " + tempHost + ": " + tempPort);
        }
        String alarmOIDStr = null;
        String ruleOID = rule.getSnmpOid();
        if (Strings.isNullOrEmpty(ruleOID)) {
            throw new ADKException("alarmOID:" + packageName + "_" + alarmName + " not found.");
        }
        // Example: rule OID "7" gives OID_PREFIX + ".7"; this OID is the trap identity in version
        // 2c and version 3 and the base of the data varbinds in all versions.
        alarmOIDStr = OID_PREFIX + "." + ruleOID;

        try {
            // Hundredths of a second since TIME_STAMP: 65,000 ms after initialize gives 6,500
            // ticks.
            long upTimeValue = (System.currentTimeMillis() - TIME_STAMP) / 10;

            SNMP4JSettings.setEnterpriseID(ENTERPRISE_ID);

            Target target = null;
            PDU pdu = new PDU();

            // A version 1 trap carries uptime, enterprise, agent address and the generic and
            // specific trap types in its header, so it gets no uptime or trap-identity varbinds.
            if (version == 1) {
                CommunityTarget communityTarget = new CommunityTarget();
                communityTarget.setCommunity(new OctetString(community));
                communityTarget.setVersion(SnmpConstants.version1);
                target = communityTarget;

                PDUv1 pduv1 = new PDUv1();
                pduv1.setTimestamp(upTimeValue);
                pduv1.setSpecificTrap(SPECIFIC_TRAP_TYPE);
                pduv1.setGenericTrap(GENERIC_TRAP_TYPE);
                // Looks up the local host address; a lookup failure reaches the catch and counts
                // as a send failure.
                pduv1.setAgentAddress(new IpAddress(InetAddress.getLocalHost().getHostAddress()));
                pduv1.setEnterprise(ENTERPRISE_OID);
                pdu = pduv1;
                pdu.setType(PDU.V1TRAP);
            } else if (version == 2) {
                CommunityTarget communityTarget = new CommunityTarget();
                communityTarget.setCommunity(new OctetString(community));
                communityTarget.setVersion(SnmpConstants.version2c);
                target = communityTarget;

                pdu.setType(PDU.TRAP);
                pdu.add(new VariableBinding(new OID(TIMETICKS_OID), new TimeTicks(upTimeValue)));
                pdu.add(new VariableBinding(new OID(SNMP_TRAP_OID), new OID(alarmOIDStr)));
            } else if (version == 3) {
                UserTarget userTarget = new UserTarget();
                userTarget.setVersion(SnmpConstants.version3);
                userTarget.setSecurityLevel(securityLevel);
                userTarget.setSecurityName(new OctetString(userName));
                target = userTarget;

                ScopedPDU sPdu = new ScopedPDU();
                sPdu.setContextName(new OctetString(contextName));
                sPdu.setType(ScopedPDU.TRAP);
                sPdu.add(new VariableBinding(new OID(TIMETICKS_OID), new TimeTicks(upTimeValue)));
                sPdu.add(new VariableBinding(new OID(SNMP_TRAP_OID), new OID(alarmOIDStr)));
                pdu = sPdu;

                // The local engine ID is rebuilt from engineIDStr on every send.
                byte[] engineIDS = MPv3.createLocalEngineID(new OctetString(engineIDStr));

                // Registers a USM for that engine ID with the global SecurityModels and gives the
                // same ID to the session's MPv3 processor, so the sending engine matches the
                // user's engine.
                USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(engineIDS), 0);
                SecurityModels.getInstance().addSecurityModel(usm);
                ((MPv3) snmp.getMessageProcessingModel(MessageProcessingModel.MPv3)).setLocalEngineID(engineIDS);

                // Adds the user with the protocols chosen in connect; a null protocol or password
                // is passed as null, which gives the lower security levels.
                snmp.getUSM().addUser(new OctetString(userName), new UsmUser(new OctetString(userName), authProtocalOid,
                                                                             authPassword == null ? null : new OctetString(authPassword), privProtocolOid,
                                                                             privPassword == null ? null : new OctetString(privPassword)));
            } else {
                // Any other version is counted as a send failure and rethrown like any other send
                // error.
                throw new Exception("SNMP version " + version + " is not supported");
            }

            target.setAddress(new UdpAddress(tempHost + "/" + tempPort));
            target.setRetries(retries);
            target.setTimeout(timeout);

            // With alarm OID A the data varbinds are A.1 connection name, A.2 alarm display name,
            // A.3 key, A.4 message text and A.5 severity.
            OID connectionNameID = new OID(alarmOIDStr + ".1");
            OID alarmNameID = new OID(alarmOIDStr + ".2");
            OID keyValueID = new OID(alarmOIDStr + ".3");
            OID messageID = new OID(alarmOIDStr + ".4");
            OID severityID = new OID(alarmOIDStr + ".5");

            // toNonNullString keeps a null value from reaching the OctetString constructor.
            pdu.add(new VariableBinding(connectionNameID, new OctetString(Strings.toNonNullString(connectionName))));
            pdu.add(new VariableBinding(alarmNameID, new OctetString(Strings.toNonNullString(alarmDisplayName))));
            pdu.add(new VariableBinding(keyValueID, new OctetString(Strings.toNonNullString(prettyKey))));
            pdu.add(new VariableBinding(messageID, new OctetString(Strings.toNonNullString(alarm.getLocalizedErrorText()))));
            // Severity has no such guard, so the alarm must carry one.
            pdu.add(new VariableBinding(severityID, new OctetString(severity.getDisplayName())));

            snmp.send(pdu, target);
            statTrapsSent++;
        } catch (Exception e) {
            statTrapsSendFailures++;
            throw new EnvironmentalException("Sending SNMP trap failed", e);
        }
        // Only reached when the send did not throw, so a successful trap clears an earlier
        // Connection Error alarm.
        SnmpError.CONNECTION_ERROR.clearError();
    }

    /**
     * Sends a fixed test trap to the configured host. pRequest is not read, and counters and
     * alarms are not touched. Each outcome becomes a message string instead of an exception.
     */
    @Override
    public String testSnmpTrap(Message pRequest) {
        try {
            long upTimeValue = (System.currentTimeMillis() - TIME_STAMP) / 10;

            SNMP4JSettings.setEnterpriseID(ENTERPRISE_ID);

            Target target = null;
            PDU pdu = null;

            // Only the configured host is used here; there is no per-call override as in sendTrap.
            if (Strings.isNullOrEmpty(host)) {
                throw new Exception("Unknown SNMP address");
            }

            if (version == 1) {
                CommunityTarget communityTarget = new CommunityTarget();
                communityTarget.setCommunity(new OctetString(community));
                communityTarget.setVersion(SnmpConstants.version1);
                target = communityTarget;

                PDUv1 pduv1 = new PDUv1();
                pduv1.setTimestamp(upTimeValue);
                pduv1.setSpecificTrap(SPECIFIC_TRAP_TYPE);
                pduv1.setGenericTrap(GENERIC_TRAP_TYPE);
                pduv1.setAgentAddress(new IpAddress(java.net.InetAddress.getLocalHost().getHostAddress()));
                pduv1.setEnterprise(ENTERPRISE_OID);
                pdu = pduv1;
                pdu.setType(PDU.V1TRAP);
            } else if (version == 2) {
                CommunityTarget communityTarget = new CommunityTarget();
                communityTarget.setCommunity(new OctetString(community));
                communityTarget.setVersion(SnmpConstants.version2c);
                target = communityTarget;

                pdu = new PDU();
                pdu.setType(PDU.TRAP);
                pdu.add(new VariableBinding(new OID(TIMETICKS_OID),new TimeTicks(upTimeValue)));
                // The test trap identity is OID_PREFIX itself, with no rule OID appended.
                pdu.add(new VariableBinding(new OID(SNMP_TRAP_OID),new OID(TEST_TRAP_ALARM_OID)));
            } else if (version == 3) {
                UserTarget userTarget = new UserTarget();
                userTarget.setVersion(SnmpConstants.version3);
                userTarget.setSecurityLevel(securityLevel);
                userTarget.setSecurityName(new OctetString(userName));

                target = userTarget;

                ScopedPDU sPdu = new ScopedPDU();
                sPdu.setType(ScopedPDU.TRAP);
                sPdu.setContextName(new OctetString(contextName));
                sPdu.add(new VariableBinding(new OID(TIMETICKS_OID),new TimeTicks(upTimeValue)));
                sPdu.add(new VariableBinding(new OID(SNMP_TRAP_OID),new OID(TEST_TRAP_ALARM_OID)));
                pdu = sPdu;

                byte[] engineIDS = MPv3.createLocalEngineID(new OctetString(engineIDStr));

                USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(engineIDS), 0);
                SecurityModels.getInstance().addSecurityModel(usm);
                ((MPv3) snmp.getMessageProcessingModel(MessageProcessingModel.MPv3)).setLocalEngineID(engineIDS);

                snmp.getUSM().addUser(new OctetString(userName), new UsmUser(new OctetString(userName), authProtocalOid, authPassword == null ? null : new OctetString(authPassword), privProtocolOid, privPassword == null ? null : new OctetString(privPassword)));
            } else {
                throw new Exception("SNMP version " + version + " is not supported");
            }

            // A zero port falls back to the definition's default port, not to a per-call port as
            // in sendTrap.
            target.setAddress(new UdpAddress(host + "/" + (port == 0 ? SnmpServiceDefinition.DEFAULT_SNMP_PORT : port)));
            target.setRetries(retries);
            target.setTimeout(timeout);

            // One data varbind on OID_PREFIX carrying fixed text.
            OID alarmMessageID = new OID(OID_PREFIX);
            pdu.add(new VariableBinding(alarmMessageID, new OctetString("This is test only")));
            snmp.send(pdu, target);

            return "A test trap was sent. Please check if it is received by your SNMP manager successfully.";
        } catch (Exception exception) {
            if (log.isDebug()) {
                log.debug(this + ".testSnmpTrap - failed " + ADKException.getUserFriendlyMessage(exception), exception);
            }
            // The failure text from getUserFriendlyMessage is returned to the caller; the stack
            // trace appears only in debug logging.
            return "Test sending trap failed : " + ADKException.getUserFriendlyMessage(exception);
        }
    }

    @Override
    protected void doStart() {
        if (log.isDebug()) {
            log.debug(this + ".doStart()");
        }
        // Does nothing when unconfigured, so a started service without a host has no session.
        connect();
    }

    /**
     * Closes the session if there is one; it can be called again after the session is gone.
     */
    private void disconnect() throws IOException {
        if (snmp != null) {
            snmp.close();
        }
        // Cleared even when there was no session, so sendTrap then reports "Not connected".
        snmp = null;
    }

    @Override
    protected void doStop() throws ADKException {
        if (log.isDebug()) {
            log.debug(this + ".doStop()");
        }
        try {
            disconnect();
        } catch (IOException exception) {
            // The IOException is rethrown as an ADKException carrying only its message.
            throw new ADKException("Disconnect failed. " + exception.getMessage());
        }
    }

    @Override
    public void applyConfiguration(Map<ComponentType, Component> components) {
        statCfgUpdates++;
        if (log.isDebug()) {
            log.debug("applyConfiguration(" + components + ")");
        }
        // Clears every SnmpError first, so errors from the old configuration do not survive;
        // initialize and connect raise them again if they still apply.
        SnmpError.clearErrors(null);

        try {
            // A close failure is only logged, so the new configuration is still applied.
            disconnect();
        } catch (IOException exception) {
           log.error("Disconnect failed. " + exception.getMessage());
        }

        initialize();
        connect();
    }

    @Override
    public Map<String, ?> getRuntimeStatistics() {
        Map<String, Object> stats = new HashMap<String, Object>();
        stats.put(STAT_CFG_UPDATES, statCfgUpdates);
        stats.put(STAT_CONNECT_FAILURES, statConnectFailures);
        stats.put(STAT_CONNECTS, statConnects);
        stats.put(STAT_MSG_SEND_FAILURES, statTrapsSendFailures);
        stats.put(STAT_MSGS_SENT, statTrapsSent);
        stats.put(STAT_SNMP_HOST, host);
        stats.put(STAT_SNMP_PORT, port);
        return stats;
    }

    /**
     * Each call returns a new accessor bound to this service.
     */
    public SnmpTestAccessor getTestAccessor() {
        return new SnmpTestAccessor();
    }

    /**
     * Public pass-throughs to sendTrap and testSnmpTrap on the enclosing instance.
     */
    public class SnmpTestAccessor {
        public void sentTrap(String host, int port, Alarm alarm, Rule rule, String prettyKey) throws ADKException {
            SnmpServiceImpl.this.sendTrap(host, port, alarm, rule, prettyKey);
        }

        public String testSnmpTrap(Message pRequest) throws ADKException {
            return SnmpServiceImpl.this.testSnmpTrap(pRequest);
        }
    }

    /**
     * Each constant stands for one SNMP operational alarm, keyed by its display name. Enum
     * constants exist once per class loader, so their state is shared by every service instance.
     */
    public enum SnmpError implements Displayable {
        NOT_CONFIGURED("Not Configured"),
        CONNECTION_ERROR("Connection Error");

        /**
         * Set by the service constructor; while it is null, raising and clearing only change the
         * flags.
         */
        private static Agent agent;
        private String displayName;
        /**
         * Prevents a second raise or clear of the same alarm; while active, a new raise does not
         * replace the first error text.
         */
        private boolean active = false;

        SnmpError(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        /**
         * Clears the other constants first, so at most one SNMP error alarm is active at a time.
         */
        private void raiseError(String errorText) {
            clearErrors(this);
            if (!active) {
                active = true;
                if (agent != null) {
                    agent.raiseOperationalAlarm(OperationalRuleType.SNMP, new KeyPair(getDisplayName()), null, errorText, true);
                }
            }
        }

        /**
         * Clears the alarm with the agent only when it was raised, so repeated calls are harmless.
         */
        private void clearError() {
            if (active) {
                active = false;
                if (agent != null) {
                    agent.clearOperationalAlarm(OperationalRuleType.SNMP, new KeyPair(getDisplayName()));
                }
            }
        }

        private static void setAgent(Agent pAgent) {
            agent = pAgent;
        }

        /**
         * Clears every constant except excludedError; passing null clears them all, as
         * applyConfiguration does.
         */
        public static void clearErrors(SnmpError excludedError) {
            for (SnmpError error : SnmpError.values()) {
                if (error != excludedError) {
                    error.clearError();
                }
            }
        }
    }
}
