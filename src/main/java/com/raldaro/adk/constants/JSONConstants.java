/*
 * Collects the JSON property names the program reads and writes, as String constants compiled into
 * each class that uses them. Keys match only with the same case and are mostly PascalCase, with
 * exceptions such as port and Username noted below. RETURN_BUNDLE is the one exception in type: it
 * is an Object set through the static method returnBundle, so it is evaluated when the interface
 * initializes instead of being inlined.
 */
package com.raldaro.adk.constants;

public interface JSONConstants 
{
	/**
	 * A key matches only with the same case, so AckItems and ackItems would be different members.
	 */
	public static final String ACK_ITEMS = "AckItems"; 
	public static final String ALARM_NAME = "AlarmName";
	/**
	 * Most constants follow alphabetical order of field name, but the block after VERSION_URI does
	 * not, so search the whole file before adding a key that may already exist.
	 */
	public static final String CHECK_FOR_DUPLICATE_DS = "CheckForDuplicateDS";
	public static final String CHECK_INTERVAL = "CheckInterval";
	public static final String COLLECTION = "Collection";
	public static final String COLUMNS = "Columns";
	public static final String COMMAND_LINE_TEXT = "CommandLineText";
	public static final String COMPARISON = "Comparison";
	/**
	 * PollUri, PublishUri and Uri end in Uri, while ConfigURI, HashURI and VersionURI end in URI,
	 * so each key must be copied with its own casing.
	 */
	public static final String CONFIG_URI = "ConfigURI";
	public static final String CONNECTIONS = "Connections";
	public static final String CONNECTION_NAME = "ConnectionName";
	public static final String CRITERIA = "Criteria";
	public static final String DATA = "Data";
	public static final String DATABASE_NAME = "DatabaseName"; 
	public static final String DATASET_TIMESTAMP_UTC = "DatasetTimestampUTC";
	public static final String DATA_TYPE = "DataType"; 
	public static final String DATES = "Dates";
	public static final String DAY = "Day";
	public static final String DAY_OF_MONTH = "DayOfMonth";
	public static final String DAYS = "Days";
	public static final String DAY_HISTORY_LIMIT = "DayHistoryLimit";
	public static final String DIAGNOSTIC_SERVER_HOST = "DiagnosticServerHost";
	public static final String DIAGNOSTIC_SERVER_ID = "DiagnosticServerID";
	public static final String DIAGNOSTIC_SERVER_NANE = "DiagnosticServerName";
	public static final String DISPLAY_NAME = "DisplayName";
	public static final String ENABLED = "Enabled";
	public static final String END_HOUR = "EndHour"; 
	public static final String END_MINUTE = "EndMinute"; 
	public static final String END_TIME = "EndTime"; 
	public static final String FIRST_RAISED = "FirstRaised";
	public static final String FIXED_DAY = "FixedDay";
	public static final String HASH_URI = "HashURI";
	public static final String HOST = "Host";
	/**
	 * HOST and HOST_NAME are separate keys, Host and HostName; a reader using one will not find a
	 * value written under the other.
	 */
	public static final String HOST_NAME = "HostName";
	public static final String INSTANCE = "Instance";
	public static final String INSTANCE_COUNT = "InstanceCount";
	public static final String INTEGRATED_SECURITY = "IntegratedSecurity";
	public static final String INTERVAL = "Interval";
	public static final String IS_ENABLED = "IsEnabled"; 
	public static final String IS_NULL = "IsNull"; 
	public static final String IS_ONPREM = "IsOnPrem";
	public static final String KEYS = "Keys";
	public static final String LEVEL = "Level"; 
	public static final String LICENSE_KEY = "LicenseKey";
	public static final String LICENSE_KEY_DATA = "LicenseKeyData";
	public static final String LOG = "Log";
	public static final String MESSAGE = "Message";
	public static final String MONITORED_ENTITY = "MonitoredEntity";
	public static final String MONITORED_ENTITY_NAME = "MonitoredEntityName";
	public static final String MONITORED_SERVERS = "MonitoredServers";
	public static final String MONITOR_ENTITY_NAMES = "MonitorEntityNames";
	public static final String MONTH_INTERVAL = "MonthInterval";
	public static final String NAME = "Name";
	public static final String NAMES = "Names";
	public static final String OPERATIONS = "Operations";
	public static final String PACKAGE = "Package";
	public static final String PACKAGE_NAME = "PackageName";
	public static final String PASSWORD = "Password";
	public static final String PHRASES = "Phrases";
	/**
	 * The field splits PLAY_BACK, but the key is PlayBackEnabled with a capital B; ElementNames
	 * uses playbackMaintained, so the casing differs between the two formats.
	 */
	public static final String PLAY_BACK_ENABLED = "PlayBackEnabled"; 
	public static final String POLL_URI = "PollUri";
	public static final String PRODUCT_ID = "ProductId";
	public static final String PROPERTIES = "Properties";
	public static final String PROCEDURE_NAME = "ProcedureName";
	public static final String PUBLISH_DOWNTIME = "PublishDownTime";
	public static final String PUBLISH_LATEST = "PublishLatest";
	public static final String PUBLISH_URI = "PublishUri";
	public static final String RECIPIENT = "Recipient";
	public static final String REFS = "Refs";
	/**
	 * The value is RelationshipType, with a lower-case s despite the field's word split.
	 */
	public static final String RELATION_SHIP_TYPE = "RelationshipType";
	public static final String RELATIONSHIPS = "Relationships";
	/**
	 * Declared as Object rather than String and filled by returnBundle(). Because a method call is
	 * not a constant expression, the value is not copied into other classes and cannot serve as a
	 * switch case label or annotation value. Callers that need String methods must cast it.
	 */
	public static final Object RETURN_BUNDLE = returnBundle();
	public static final String SCHEDULE = "Schedule";
	public static final String SCRIPT = "Script"; 
	public static final String SELECTED_SPID = "SelectedSPID";
	public static final String SEVERITIES = "Severities";
	public static final String SEVERITY = "Severity";
	public static final String SOURCE = "Source";
	public static final String SITE_MESSAGE = "SiteMessage";
	public static final String SNOOZE_FLAG = "SnoozeFlag";
	public static final String SNOOZE_ITEMS = "SnoozeItems";
	public static final String SNOOZE_UNTIL_DATE = "SnoozeUntilDate";
	public static final String SQL = "SQL";
	public static final String START_HOUR = "StartHour";
	public static final String START_MINUTE = "StartMinute";
	public static final String START_TIME = "StartTime";
	public static final String SUBJECT = "Subject";
	public static final String SUBSCRIPTION = "Subscription";
	public static final String SUPPORT_BUNDLE_FILE_NAME = "SupportBundleFileName";
	public static final String TAGS = "Tags";
	public static final String TECHNOLOGY = "Technology";
	public static final String TECHNOLOGY_NAME = "TechnologyName";
	public static final String TEST_CONFIG_URI = "TestConfigURI";
	public static final String TEST_HASH_URI = "TestHashURI";
	public static final String TEST_POLL_URI = "TestPollUri";
	public static final String TEST_PUBLISH_URI = "TestPublishUri";
	public static final String TEST_RESULT = "TestResult";
	public static final String TEST_SERVER = "TestServer";
	public static final String TEST_VERSION_URI = "TestVersionURI";
	public static final String TIME = "Time";
	public static final String TIMEOFDAY = "TimeOfDay";
	public static final String TIME_ACTIVE = "TimeActive";
	public static final String TIMESTAMP = "Timestamp";
	public static final String TIME_UNACKNOWLEDGED = "TimeUnacknowledged";
	public static final String TIME_UNTIL_NEXT_RUN = "TimeUntilNextRun";
	public static final String TOKEN = "Token";
	public static final String TOP = "Top"; 
	public static final String TOP_COLUMN = "TopColumn";
	public static final String TYPE = "Type";
	public static final String TYPES = "Types";
	public static final String URI = "Uri";	
	public static final String USER = "User";
	public static final String USER_TOKEN = "UserToken";
	/**
	 * The value is Username with a lower-case n, not UserName as the field's word split suggests.
	 */
	public static final String USER_NAME = "Username";
	public static final String VALUE = "Value";
	/**
	 * VALUE1 and VALUE2 are keys distinct from VALUE and VALUES.
	 */
	public static final String VALUE1 = "Value1";	
	public static final String VALUE2 = "Value2";
	public static final String VALUES = "Values";
	public static final String VERSION = "Version";
	public static final String VERSION_URI = "VersionURI";
	public static final String DIAGNOSTIC_SERVER = "DiagnosticServer";
	public static final String DIAGNOSTIC_SERVERS = "DiagnosticServers";
	/**
	 * Holds the same string as DIAGNOSTIC_SERVER_HOST, so either field matches the same JSON
	 * member.
	 */
	public static final String DIAGNOSTIC_SERVER_HO = "DiagnosticServerHost";
	public static final String DISCONNECTED = "Disconnected";
	public static final String LANDING_PAGE_DATE = "LandingPageDate";
	public static final String LANDING_PAGE_DISPLAYED = "LandingPageDisplayed";
	/**
	 * The only key in this interface that starts lower-case; JSON written as Port would not match
	 * it.
	 */
	public static final String PORT = "port";
	public static final String IS_CLOUD_DS = "IsCloudDS";
	public static final String MOBILE_MONITORING_ENABLED = "MobileMonitoringEnabled";

	/**
	 * An interface static method, implicitly public, that supplies RETURN_BUNDLE's value; it
	 * returns a string literal typed as Object, so the field's declared type hides that the value
	 * is a String.
	 */
	static Object returnBundle()
	{
	   return "ReturnBundle";
    }
	

}
