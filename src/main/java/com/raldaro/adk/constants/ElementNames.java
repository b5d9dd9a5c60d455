/*
 * Holds the XML element names shared by code that reads and writes the program's XML documents, as
 * String constants in an interface, so each field is implicitly public, static and final. Any
 * class that implements the interface can use the names unqualified. Because the values are
 * compile-time constants, the compiler copies them into every class that refers to them, so
 * changing a value means recompiling those classes or they keep the old name. XML element names
 * are case-sensitive, so each value must match the document's spelling exactly.
 */
package com.raldaro.adk.constants;

import com.raldaro.adk.constants.generation.CSharpCommonFileGenerator;

/**
 * A collection of <code>String</code> constants used as xml element names.
 */
@CSharpCommonFileGenerator.CommonSeperateFile
public interface ElementNames
{
	/**
	 * These are one- and two-letter names, separate from the spelled-out COLUMN and VALUE further
	 * down, so code matching an element must use the same constant the writer used.
	 */
	public static final String ABBREV_COLUMN = "c";
	public static final String ABBREV_NULL_VALUE = "vn";
	public static final String ABBREV_HASH = "h";
	public static final String ABBREV_VALUE = "v";

	/**
	 * From here the entries run roughly in alphabetical order of field name, with exceptions such
	 * as TAG and TAGS before TABLE, so search the whole list before adding a name that may already
	 * exist.
	 */
	public static final String ACTION = "action";
	public static final String ACKNOWLEDGED_COMMENT = "acknowledgedComment";
	public static final String ACKNOWLEDGE = "acknowledge";
	/**
	 * Dotted values are legal XML element names because a dot is allowed after the first
	 * character; these five share the ADK. prefix.
	 */
	public static final String ADK_BINARY = "ADK.Binary";
	public static final String ADK_DATA = "ADK.Data";
	public static final String ADK_MESSAGE = "ADK.Message";
	public static final String ADK_PROPERTY = "ADK.Property";
	public static final String ADK_TYPE = "ADK.Type";
	public static final String AGENT = "agent";
	public static final String AGENTS = "agents";
	public static final String ALARM = "alarm";
	public static final String ALARMS = "alarms";
	/**
	 * This entry and a few others (AuthorizationKey, Enabled, ErrorMessage, ExpirationDate,
	 * Magnitude, SiteMessage, Users, UOM) start with an upper-case letter, and because matching is
	 * case-sensitive, alarmStatistics would not match this element.
	 */
	public static final String ALARM_STATISTICS = "AlarmStatistics";
	public static final String ANCESTOR = "ancestor";
	public static final String APPLICATIONS = "applications";
	public static final String ARGUMENT = "argument";
	public static final String ARGUMENTS = "arguments";
	public static final String AUTHORIZATION_KEY = "AuthorizationKey";
	public static final String AUTO_UPDATE_CONF_VERSION = "autoUpdateConfVersion";
	public static final String AVAILABILITY = "availability";
	public static final String BACKGROUND = "background";
	public static final String BINDINGS = "bindings";
	public static final String BOOLEAN_EXPRESSION = "booleanExpression";
	public static final String COLLECTORS = "collectors";
	public static final String COLUMN = "column";
	public static final String COLUMN_NAMES = "columnNames";
	public static final String CONNECTION = "connection";
	public static final String CONNECTIONS = "connections";
	public static final String DATA = "data";
	public static final String DATASET = "dataset";
	public static final String DAY = "day";
	public static final String DAYS = "days";
	public static final String DIAGNOSTICS = "diagnostics";
	public static final String DOCUMENT = "document";
	public static final String ENABLED = "Enabled";
	public static final String ERROR_MESSAGE = "ErrorMessage";
	public static final String EXPIRATION_DATE = "ExpirationDate";
	public static final String EXPRESSION = "expression";
	public static final String EXPRESSIONS = "expressions";
	public static final String FILE_REFERENCE = "fileReference";
	public static final String FRAGMENT = "fragment";
	public static final String GUARD_EXPRESSION = "guardExpression";
	public static final String HIGHEST_ALARM_SEVERITY = "highestAlarmSeverity";
	public static final String IDENTIFIER = "identifier";
	/**
	 * Hyphenated values such as this one, locale-file, localization-files and request-details are
	 * also valid XML names; the field uses an underscore, but the value keeps the hyphen.
	 */
	public static final String IGNORED_KEYS = "ignored-keys";
	public static final String INTERNAL_KEY = "internalKey";
	public static final String KEY = "key";
	public static final String KEYED_THRESHOLDS = "keyedThresholds";
	public static final String KEYS = "keys";
	public static final String LOCALE_FILE = "locale-file";
	public static final String LOCALIZATION_FILES = "localization-files";
	public static final String LOCATION = "location";
	public static final String LTH = "lth";
	public static final String MACHINE = "machine";
	public static final String MAGNITUDE = "Magnitude";
	public static final String MOBILE_MONITORING_DOWNLOAD_SCHEDULE = "mobileMonitoringDownloadSchedule";
	public static final String MOBILE_MONITORING_UPLOAD_SCHEDULE = "mobileMonitoringUploadSchedule";
	public static final String MONITORED_ENTITIES = "monitoredEntities";
	public static final String MONITORED_ENTITY = "monitoredEntity";
	public static final String MONITORED_ENTITY_TEMPLATE = "monitoredEntityTemplate";
	public static final String PACKAGE = "package";
	public static final String PARENT = "parent";
	public static final String PATH = "path";
	public static final String PERSISTENT_DEFINITION = "persistentDefinition";
	public static final String PLAYBACK_MAINTAINED = "playbackMaintained";
	public static final String PLUGIN = "plugin";
	public static final String PLUGINS = "plugins";
	public static final String PROCEDURE = "procedure";
	public static final String PROPERTIES = "properties";
	public static final String PROPERTY = "property";
	public static final String PROVIDER = "provider";
	public static final String PROVIDERS = "providers";
	public static final String QUERIES = "queries";
	public static final String RELATIONSHIP = "relationship";
	public static final String RELATIONSHIPS = "relationships";
	public static final String REQUEST_DETAILS = "request-details";
	public static final String RESPONSE = "response";
	public static final String RESULTS = "results";
	public static final String RULE = "rule";
	public static final String SCHEDULE = "schedule";
	public static final String SEVERITIES = "severities";
	public static final String SEVERITY = "severity";
	public static final String SITE_MESSAGE = "SiteMessage";
	public static final String SNOOZE = "snooze";
	public static final String SOSSE = "SoSSE";
	public static final String SSR_MAINTAINED = "ssrMaintained";
	public static final String STATE = "state";
	public static final String STATUS = "status";
	public static final String STATUSES = "statuses";
	public static final String SUPPORT_FILES = "supportFiles";
	public static final String TAG = "tag";
	public static final String TAGS = "tags";
	public static final String TABLE = "table";
	public static final String TECHNOLOGY = "technology";
	public static final String TEXT = "text";
	public static final String THRESHOLD = "threshold";
	public static final String THRESHOLDS = "thresholds";
	public static final String THRESHOLD_EXPRESSION = "thresholdExpression";
	public static final String TIMESTAMP = "timestamp";
	public static final String TOPOLOGIES = "topologies";
	public static final String TRENDING = "trending";
	public static final String USERS = "Users";
    /**
     * This is the full form; ABBREV_VALUE above is a separate, shorter name, and an element
     * written under one will not be found under the other.
     */
    public static final String VALUE = "value";
    
	/**
	 * These two sit outside the alphabetical run above; here the value is camelCase checkInterval,
	 * while the JSON constant with the same field name is CheckInterval, so the two are not
	 * interchangeable.
	 */
	public static final String CHECK_INTERVAL = "checkInterval";
	public static final String UOM = "UOM";
}
