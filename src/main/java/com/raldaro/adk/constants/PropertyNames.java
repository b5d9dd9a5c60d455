/*
 * Names a fixed set of string values so that other code refers to each one through a constant
 * rather than through its literal text. Every field of an interface is implicitly public, static
 * and final, and each initializer here is a string literal, so each field is a compile-time
 * constant that the compiler copies into every class that reads it. A changed value therefore
 * reaches those classes only when they are recompiled. Values are exact, case-sensitive strings
 * and follow several spelling styles, so code should go through the constant instead of retyping
 * the text.
 */
package com.raldaro.adk.constants;

import com.raldaro.adk.constants.generation.CSharpCommonFileGenerator;

@CSharpCommonFileGenerator.CommonSeperateFile
public interface PropertyNames {
    /**
     * Case differs from key to key: this value starts with a capital letter while ADDRESS below is
     * all lower case, so the text "action" would not match ACTION.
     */
    public static final String ACTION="Action";
    public static final String ADDRESS="address";
    public static final String ADMINISTRATOR_EMAIL="AdministratorEmail";
    public static final String AGENT_ID = "AgentID";
    public static final String APPLICATION_NAME = "applicationName";
    public static final String APPLICATION_SUB_PATH="applicationSubPath";
    public static final String AUTHENTICATION="authentication";
    public static final String AUTHENTICATION_TYPE="authenticationType";
    public static final String AUXILIARY_COMPATIBLE = "auxiliaryCompatible";
    public static final String AVAILABILITY_ONLY="availabilityOnly";
    public static final String BINARY_DATA_PATH="binaryDataPath";
    public static final String CHECK_FOR_DUPLICATE_DS="checkForDuplicateDS";
    public static final String CHILDREN_ONLY="childrenOnly";
    public static final String COLUMN="Column";
    public static final String COMMAND="Command";
    public static final String COMPATIBILITY_VERSION = "compatibilityVersion";
    public static final String CONNECTION_NAME="connectionName";
    public static final String CONNECT_TEMPLATE="connectTemplate";
    public static final String CORE_THREADS = "coreThreads";
    public static final String CUSTOM_COUNTERS = "customCounters";
    public static final String DATABASE_NAME="databaseName";
    public static final String DATASETNAME = "dataSetName";
    public static final String DATASOURCE = "datasource";
    /**
     * The value "dbaddress" is a separate key from ADDRESS's "address", and is written entirely in
     * lower case rather than in camel case.
     */
    public static final String DBADDRESS="dbaddress";
    public static final String DEFAULT_EMAIL_RECIPIENT_LIST="defaultEmailRecipientList";
    public static final String DEFINITION_PATH = "definitionPath";
    public static final String DESCRIPTION="description";
    /**
     * This value joins lower-case words with underscores and ends in upper case, so it matches
     * none of the neighbouring styles and must be copied exactly.
     */
    public static final String DIAGNOSTIC_SERVER_FOR_SQL="diagnostic_server_for_SQL";
    public static final String DISCONNECT_TEMPLATE="disconnectTemplate";
    public static final String DISPLAY_NAME="displayName";
    public static final String CLUSTER_HOST_IS_DYNAMIC="clusterHostIsDynamic";
    public static final String ENABLED="enabled";
    public static final String END_TIME = "EndTime";
    public static final String ENFORCE_AUTHENTICATION="enforceAuthentication";
    public static final String ERROR_CATEGORY = "ErrorCategory";
    public static final String ERROR_DETAILS = "ErrorDetails";
    public static final String ERROR_EXCEPTION_NAME = "ErrorExceptionName";
    /**
     * The value reverses the constant's word order ("ErrorCodeInternal"), so searching the code
     * for the text will not find it under the constant's name.
     */
    public static final String ERROR_INTERNAL_CODE = "ErrorCodeInternal";
    public static final String ERROR_LOG_ENABLED = "ErrorLogEnabled";
    public static final String ERROR_LOG_RULES = "ErrorLogRules";
    public static final String ERROR_LOG_RULES_STATUS = "ErrorLogRulesStatus";
    public static final String ERROR_LOG_RULES_USED = "ErrorLogRulesUsed";
    /**
     * ERROR_MESSAGE holds "ErrorInformation", not "ErrorMessage", and so shares no stem with
     * ERROR_MESSAGE_KEY's "ErrorMessageKey" on the next line.
     */
    public static final String ERROR_MESSAGE = "ErrorInformation";
    public static final String ERROR_MESSAGE_KEY = "ErrorMessageKey";
    public static final String ERROR_STACKTRACE = "ErrorStackTrace";
    public static final String ESSENTIAL_DISPLAY_NAME="essentialDisplayName";
    public static final String EXIT_STATUS = "exitStatus";
    public static final String FILE="File";
    public static final String FILE_LOCATIONS="FileLocations";
    public static final String FILE_SIZES = "FileSizes";
    public static final String FROM="from";
    public static final String FULL_VERSION="FullVersion";
    public static final String FURTHER_ROWS="FurtherRows";
    public static final String GET_PROPERTIES="getProperties";
    public static final String HOST="host";
    public static final String IDLE_SLEEP_TIME = "idleSleepTime";
    public static final String IDLE_TIMEOUT = "idleTimeout";
    public static final String INCLUDE_ALARMS="includeAlarms";
    public static final String INDEX="index";
    /**
     * "installedby" runs its words together in lower case, unlike the camel-case keys around it.
     */
    public static final String INSTALLED_BY="installedby";
    public static final String INSTANCE="instance";
    /**
     * INSTANCE ("instance") and INSTANCE_NAME ("instance_name", with an underscore) are two
     * distinct keys.
     */
    public static final String INSTANCE_NAME = "instance_name";
    public static final String INTEGRATED_SECURITY="integratedSecurity";
    public static final String IP_ADDRESS = "ipAddress";
    public static final String IS_DOMAIN_SERVER="isDomainServer";
    /**
     * The value "JobSequenceId" is longer than the constant name JOB_ID suggests.
     */
    public static final String JOB_ID="JobSequenceId";
    public static final String KEEP_ALIVE_SECONDS = "keepAliveSeconds";
    public static final String LICENSE_TEXT="licenseText";
    public static final String LOCALE="Locale";
    public static final String LOGIN_TOKEN="loginToken";
    public static final String LOG_LEVEL = "LogLevel";
    public static final String LUCY_LANDING_PAGE_DATE = "LucyLandingPageDate";
    public static final String LUCY_LANDING_PAGE_DISPLAYED = "LucyLandingPageDisplayed";
    public static final String LUCY_PROXY_SERVER = "LucyProxyServer";
    public static final String LUCY_USERTOKEN = "LucyUserToken";
    public static final String LUCY_MOBILE_MONITORING_ENABLED = "LucyMobileMonitoringEnabled";
    public static final String MAINTENANCE_TIME = "MaintenanceTime";
    /**
     * The value is "maximumIdleTime", not a keep-alive name, and it is unrelated to
     * KEEP_ALIVE_SECONDS ("keepAliveSeconds").
     */
    public static final String MAXIMUM_KEEP_ALIVE = "maximumIdleTime";
    public static final String MAXIMUM_SCHEDULES = "maximumSchedules";
    public static final String MESSAGE="Message";
    public static final String MIRRORING_DATA="MirroringData";
    public static final String ME_DISPLAY_NAME="monitoredEntityDisplayName";
    public static final String MODE = "mode";
    public static final String MONITORED_ENTITY="monitoredEntity";
    public static final String MTU="mtu";
    public static final String NAME="name";
    public static final String NAMESPACE="namespace";
    public static final String NEW_DATA="newData";
    public static final String NEW_NAME = "newName";
    public static final String NOT_ALLOWED_BY_RESTRICTED_LICENSE="notAllowedByRestrictedLicense";
    public static final String OBJECT_ADDRESS="ObjectAddress";
    public static final String OLD_HOST_NAME="OldHostName";
    public static final String OLD_NAME = "oldName";
    public static final String OOP_COLLECTOR_FILENAME="OOPCollectorFilename";
    public static final String OPTIONS="options";
    /**
     * Values that begin with an underscore, as here and in the PROCEDURE_ group, are separate keys
     * from any similar value without one.
     */
    public static final String OVERRIDE_TIME="_OverrideFinishTime";
    public static final String PACKAGE="Package";
    public static final String PACKAGE_NAME = "PackageName";
    public static final String PARENT_PATH = "parentPath";
    public static final String PASSWORD="password";
    public static final String PATH="path";
    /**
     * These values drop the "playback" word: PLAYBACK_DAY_HISTORY_LIMIT is "dayHistoryLimit", and
     * PLAYBACK_WRITE_INTERVAL below carries its unit in the value ("writeIntervalSeconds") but not
     * in its constant name.
     */
    public static final String PLAYBACK_DAY_HISTORY_LIMIT = "dayHistoryLimit";
    public static final String PLAYBACK_ENABLED = "playbackEnabled";
    public static final String PLAYBACK_MAINTAINED = "playbackMaintained";
    public static final String PLAYBACK_WRITE_INTERVAL = "writeIntervalSeconds";
    public static final String PORT="port";
    public static final String PROCEDURE="procedure";
    /**
     * PROCEDURE_COMMAND ("_Command") differs from COMMAND ("Command") only by its leading
     * underscore. Likewise PROCEDURE_SENDER differs from SENDER, PROCEDURE_ROLE ("_Role") differs
     * from ROLE ("role") in case as well, and PROCEDURE_IDLE_TIMEOUT ("_IdleTimeout") differs from
     * IDLE_TIMEOUT ("idleTimeout").
     */
    public static final String PROCEDURE_COMMAND="_Command";
    public static final String PROCEDURE_DEBUG="_Debug";
    public static final String PROCEDURE_IDLE_TIMEOUT="_IdleTimeout";
    public static final String PROCEDURE_ROLE="_Role";
    public static final String PROCEDURE_SENDER="_Sender";
    public static final String PRODUCT="product";
    public static final String PRODUCT_ID="ProductId";
    public static final String PRODUCT_NAME="ProductName";
    public static final String PRODUCT_NUMBER="ProductNumber";
    public static final String PROTOCOL="protocol";
    public static final String PUBLISH_DOWNTIME="PublishDownTime";
    public static final String PUBLISH_LATEST="PublishLatest";
    public static final String PUBLISH_RATE="PublishRate";
    public static final String QUALIFIED_HOSTNAME="qualifiedHostname";
    public static final String RAC="rac";
    /**
     * RAC ("rac") and RAC_NODE ("RACInstanceNumber") follow different casing.
     */
    public static final String RAC_NODE="RACInstanceNumber";
    public static final String RECEIVED="Received";
    public static final String REMOTE_CONNECTION="remoteConnection";
    public static final String RESPONSE_TIME_SQL="ResponseTimeSQL";
    public static final String RESTARTED_BY_RELATIONSHIP_CHANGE="RestartedByRelationshipChange";
    public static final String RESTRICTED_BY_LICENSE="restrictedByLicense";
    public static final String RESUMPTION_UNTIL = "resumptionUntil";
    public static final String RETRIES_BEFORE_OUTAGE = "retriesBeforeOutage";
    public static final String RE_EXECUTION_ALLOWED="_reExecutionAllowed";
    public static final String ROLE="role";
    public static final String ROW_LIMIT="rowLimit";
    public static final String RULE_NAME="ruleName";
    public static final String SECONDS_SINCE_PREVIOUS_COLLECTION="secondsSincePreviousCollection";
    public static final String SENDER="Sender";
    /**
     * The SENDER_ADDRESS, SENDER_NAME and SENDER_REPLY_TO values use lower-case words joined by
     * hyphens, while SENDER ("Sender") and SENDER_HOST ("SenderHost") use capitalized words. The
     * group therefore mixes both styles under one prefix.
     */
    public static final String SENDER_ADDRESS="sender-address";
    public static final String SENDER_HOST="SenderHost";
    public static final String SENDER_NAME="sender-name";
    public static final String SENDER_REPLY_TO="sender-reply-to";
    public static final String SENT="Sent";
    public static final String SEQUENCE_NUMBER="SequenceNumber";
    public static final String SERVICE_NAME="service_name";
    public static final String SHOULD_DELETE_BINARY_DATA="shouldDeleteBinaryData";
    public static final String SHOW_AVAILABILITY="showAvailability";
    /**
     * The SMTP_ values use a hyphenated "smtp-" prefix. SMTP_AUTHENTICATE is shortened to
     * "smtp-auth".
     */
    public static final String SMTP_AUTHENTICATE="smtp-auth";
    public static final String SMTP_HOST="smtp-host";
    public static final String SMTP_PASSWORD="smtp-password";
    public static final String SMTP_PORT="smtp-port";
    public static final String SMTP_USERNAME="smtp-username";

    /**
     * The SNMP_ values share the "snmp-" prefix, except SNMP_OID, which is camel case ("snmpOID").
     */
    public static final String SNMP_HOST="snmp-host";
    public static final String SNMP_PORT="snmp-port";
    public static final String SNMP_VERSION="snmp-version";
    public static final String SNMP_COMMUNITY="snmp-community";
    public static final String SNMP_TIMEOUT="snmp-timeout";
    public static final String SNMP_RETRIES="snmp-retries";
    public static final String SNMP_OID="snmpOID";
    /**
     * The SNMPV3_ values carry no "snmp" prefix at all, so only the constant name marks them as
     * belonging to this group.
     */
    public static final String SNMPV3_AUTH_PROTOCAL="auth-protocal";
    public static final String SNMPV3_AUTH_PASSWORD="auth-password";
    public static final String SNMPV3_PRIV_PROTOCOL="priv-protocol";
    public static final String SNMPV3_PRIV_PASSWORD="priv-password";
    /**
     * SNMPV3_USERNAME ("user-name", hyphenated) and USERNAME ("username") are different keys.
     */
    public static final String SNMPV3_USERNAME="user-name";
    public static final String SNMPV3_ENGINEID="engine-id";
    public static final String SNMPV3_CONTEXTID="context-id";
    public static final String SNMPV3_CONTEXTNAME="context-name";
    public static final String SNOOZED="snoozed";
    public static final String SNOOZED_UNTIL="SnoozedUntil";
    public static final String SPID="spid";
    public static final String SSR_MAINTAINED = "ssrMaintained";
    public static final String START_TIME="StartTime";
    public static final String STATUS = "status";
    public static final String SUBJECT="subject";
    public static final String SUBJECT_CHANGE_QUEUE_MAX_THREADS = "SubjectChangeEventQueueMaxThreads";
    public static final String SUBJECT_CHANGE_QUEUE_SIZE = "SubjectChangeEventQueueSize";
    public static final String SUBSCRIBE="Subscribe";
    public static final String SUCCESS="success";
    public static final String TABLE_NAME="TableName";
    public static final String TECHNOLOGY_PATH="technologyPath";
    public static final String TERMINATE_ALARMS="terminateAlarms";

    /**
     * TIMEOUT, TIMEOUT_MAXIMUM and TIMEOUT_RESCHEDULE_TIME are keys separate from IDLE_TIMEOUT and
     * PROCEDURE_IDLE_TIMEOUT. Nothing in this file fixes a unit for any of their values.
     */
    public static final String TIMEOUT = "timeout";
    public static final String TIMEOUT_MAXIMUM = "timeoutMaximum";
    public static final String TIMEOUT_RESCHEDULE_TIME = "timeoutRescheduleTime";
    public static final String TIMESTAMP = "TimeStamp";

    public static final String TO="to";
    public static final String TOP="top";
    /**
     * "topsqlrowlimit" is all lower case and distinct from ROW_LIMIT's "rowLimit".
     */
    public static final String TOP_SQL_CONNECTION_ROW_LIMIT="topsqlrowlimit";
    public static final String TYPE="type";
    public static final String URL_PREFIX="urlPrefix";
    public static final String USERNAME="username";
    public static final String USE_AUTHENTICATION="useAuthentication";
    public static final String VERSION = "version";
    public static final String VIEW_PATH="viewPath";
    /**
     * This value ends in "Disconnect" without "Timeout", while WAIT_FOR_COMPATIBILITY_TIMEOUT's
     * value does end in "Timeout".
     */
    public static final String WAIT_FOR_COMPATIBILITY_DISCONNECT_TIMEOUT = "waitForCompatibilityDisconnect";
    public static final String WAIT_FOR_COMPATIBILITY_TIMEOUT = "waitForCompatibilityTimeout";
    public static final String WAIT_FOR_ENABLEMENT = "waitForEnablement";
    public static final String WAIT_FOR_UPDATES = "waitForUpdates";
    public static final String WIN_AUTH = "winAuth";
    /**
     * The value carries a leading underscore, unlike AUXILIARY_COMPATIBLE's "auxiliaryCompatible".
     * The order of fields has no effect, so these final entries need not follow the alphabetical
     * order above.
     */
    public static final String USE_AUXILIARY_CONNECTION = "_useAuxiliaryConnection";
    public static final String XPATH = "XPath";
    public static final String USE_EXTENDED_EVENTS = "UseExtendedEvents";
    public static final String UPDATE_RAC_CONNECTION = "UpdateRACConnection";
}
