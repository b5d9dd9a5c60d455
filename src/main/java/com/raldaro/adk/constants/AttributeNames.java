/*
 * Gathers the string keys used as attribute names, including short one- and two-letter forms.
 * Interface fields are implicitly public, static and final, so any class can read them by constant
 * name. Only the string values matter at run time, and lookups on them are case-sensitive, so
 * changing a value changes what every user of the constant reads or writes.
 */
package com.raldaro.adk.constants;

import com.raldaro.adk.constants.generation.CSharpCommonFileGenerator;

/**
 * Marked with the CSharpCommonFileGenerator.CommonSeperateFile annotation, so that generator's
 * handling of annotated types applies to this interface.
 */
@CSharpCommonFileGenerator.CommonSeperateFile
public interface AttributeNames
{
	/**
	 * Short keys, mostly of one letter; their values must stay distinct from each other.
	 */
	public static final String ABBREV_KEY_COLUMN = "kc";
	public static final String ABBREV_NAME = "n";
	public static final String ABBREV_NORMALIZED = "z";
	public static final String ABBREV_STATUS = "s";
	public static final String ABBREV_TIMESTAMP = "t";
	public static final String ABBREV_TYPE_NUMBER = "tn";
	
	/**
	 * Full keys follow, mostly in camelCase and roughly in alphabetical order of constant name.
	 */
	public static final String ACKNOWLEDGED = "acknowledged";
	public static final String ACKNOWLEDGED_BY = "acknowledgedBy";
	public static final String ACKNOWLEDGED_COMMENT = "acknowledgedComment";
	public static final String ACTIVE = "active";
	public static final String ALARM = "alarm";
	public static final String ALLOW_USER_MODIFICATION = "allowUserModification";
	public static final String ALWAYS_ENABLED = "alwaysEnabled";
	public static final String ALWAYS_SAVE_TO_LUCY = "alwaysSaveToLucy";
	public static final String ALWAYS_SAVE_TO_SSR = "alwaysSaveToSSR";
	public static final String BACKGROUND = "background";
	public static final String CALLPERKEY = "callPerKey";
	public static final String CHALLENGE = "challenge";
	public static final String CLEAR_ALARMS = "clearAlarms";
	public static final String CLIENT_VERSION = "clientVersion";
	public static final String COLLECT_LTH = "collectLTH";
	public static final String COLUMN = "column";
	public static final String COUNT = "count";
	public static final String CREATE_COLUMNS = "createColumns";
	public static final String DATA_TYPE = "dataType";
	public static final String DEBUG = "debug";
	public static final String DEFAULT = "default";
	public static final String DEFAULT_EXECUTE_MODE = "defaultExecuteMode";
	public static final String DEFAULT_PACKAGE = "defaultPackage";
	public static final String DEFAULT_VALUE = "defaultValue";
	public static final String DELETION_STATUS = "deletionStatus";
	public static final String DESCRIPTION = "description";
	/**
	 * The value "diagnostic_server" differs from the constant name and uses an underscore, unlike
	 * most other values.
	 */
	public static final String DIAGNOSTIC_SERVER_ID = "diagnostic_server";
	public static final String DISABLED = "disabled";
	public static final String DISABLED_ALARM_COUNT = "disabledAlarmCount";
	public static final String DISABLED_ON_PROCEDURE_FAILURE = "disabledOnProcedureFailure";
	public static final String DISPLAY_NAME = "displayName";
	public static final String DISPLAY_NAME_FORMAT = "displayNameFormat";
	public static final String DRILLDOWN_LOCATION = "drilldownLocation";
	public static final String EDITABLE = "editable";
	public static final String ELEMENT_TYPE = "elementType";
	public static final String ENABLED = "enabled";
	/**
	 * Values are compared as exact strings, so "encrypted" and "Encrypted" would be different
	 * keys.
	 */
	public static final String ENCRYPTED = "encrypted";
	public static final String END_TIME = "endTime";
	public static final String ERROR_CODE = "errorCode";
	public static final String ERROR_TEXT = "errorText";
	public static final String EVALUATE_MODE = "evaluateMode";
	public static final String EXECUTE_MODE = "executeMode";
	public static final String FIRST_RAISED = "firstRaised";
	public static final String FIRST_RAISED_DATE = "firstRaisedDate";
	public static final String GROUP_PROPERTY = "groupProperty";
	public static final String GUARD_EXPRESSION = "guardExpression";
	public static final String GUARD_FAILURE_MESSAGE = "guardFailureMessage";
	public static final String GUARD_FAILURE_SEVERITY = "guardFailureSeverity";
	public static final String HIDDEN = "hidden";
	public static final String HIGH_ALARM_COUNT = "highAlarmCount";
	public static final String HYPER_LINK = "hyperLink";
	public static final String HYPER_TEXT = "hyperText";
	public static final String ID = "id";
	public static final String INCLUDE_ANCESTOR = "includeAncestor";
	public static final String INDEX = "index";
	public static final String INFORMATION_ALARM_COUNT = "informationAlarmCount";
	public static final String INTERNAL_KEY = "internalKey";
	public static final String IS_ATTRIBUTE = "isAttribute";
	public static final String IS_DEFAULT = "isDefault";
	public static final String IS_KEYED = "isKeyed";
	public static final String KEY_DESCRIPTION = "keyDescription";
	/**
	 * Its value "isProtected" differs from PROTECTED, whose value is "protected", so the two are
	 * separate keys.
	 */
	public static final String IS_PROTECTED = "isProtected";

	public static final String IS_REQUIRED = "isRequired";
	public static final String KEY = "key";
	public static final String KEYWORD = "keyword";
	public static final String KEY_COLUMN = "keyColumn";
	public static final String LAST_RAISED = "lastRaised";
	public static final String LAST_RAISED_DATE = "lastRaisedDate";
	public static final String LOW_ALARM_COUNT = "lowAlarmCount";
	public static final String LTH_PERSISTENT = "lthPersistent";
	public static final String MAXIMUM_NO_OF_KEYS = "maximumNoOfKeys";
	public static final String MAXIMUM_VALUE = "maximumValue";
	public static final String MEDIUM_ALARM_COUNT = "mediumAlarmCount";
	public static final String MESSAGE = "message";
	public static final String MINIMUM_PERIOD = "minimumPeriod";
	public static final String MINIMUM_VALUE = "minimumValue";
	public static final String MONITORED_ENTITY = "monitoredEntity";
	/**
	 * The value "monitoredEntityName" is distinct from MONITORED_ENTITY's "monitoredEntity"; the
	 * two are not interchangeable.
	 */
	public static final String MONITORED_ENTITY_NAME = "monitoredEntityName";
	public static final String MONITORED_ENTITY_VERSION = "monitoredEntityVersion";
	public static final String MSG = "msg";
	public static final String NAME = "name";
	public static final String NAME_FORMAT = "nameFormat";
	public static final String NEXT_SEVERITY = "nextSeverity";
	public static final String NORMAL_ALARM_COUNT = "normalAlarmCount";
	public static final String NUM_SECONDS = "numSeconds";
	public static final String OCCURRENCES = "occurrences";
	public static final String OUTAGE_IGNORED = "outageIgnored";
	public static final String PACKAGE = "package";
	public static final String PATH = "path";
	public static final String PERSISTENT = "persistent";
	public static final String PRECISION = "precision";
	public static final String PROCEDURE = "procedure";
	public static final String PROTECTED = "protected";
	public static final String PUBLISH_RATE = "publishRate";
	/**
	 * This value is all lower case, "queryname", not camelCase, so it will not match "queryName".
	 */
	public static final String QUERY_NAME = "queryname";
	public static final String READ_ONLY = "readOnly";
	public static final String RECIPIENT = "recipient";
	public static final String RELATIONSHIP_TYPE = "relationshipType";
	public static final String REPLY = "reply";
	public static final String REQUESTED_NAME = "requestedName";
	public static final String REQUIRED = "required";
	public static final String REQUIRES_ACKNOWLEDGEMENT = "requiresAcknowledgement";
	/**
	 * Short values such as "res" and "msg" live beside the full MESSAGE value "message"; each is a
	 * separate key.
	 */
	public static final String RES = "res";
	public static final String RETENTION_DAYS = "retentionDays";
	public static final String RULE = "rule";

	public static final String SEVERITY = "severity";
	public static final String SIZE = "size";
	public static final String SNOOZED = "snoozed";
	public static final String SNOOZED_ALARMS = "snoozedAlarms";
	public static final String SNOOZED_BY = "snoozedBy";
	public static final String SNOOZED_UNTIL = "snoozedUntil";
	public static final String SOURCE = "source";
	public static final String SOURCE_TYPE = "sourceType";
	public static final String START_TIME = "startTime";
	
	public static final String STATE = "state";
	public static final String STATUS = "status";
	public static final String SUBJECT = "subject";
	public static final String TABLE = "table";
	public static final String TEXT = "text";
	public static final String THRESHOLD_EXPRESSION = "thresholdExpression";
	public static final String TIMESTAMP = "timestamp";
	/**
	 * The value begins with "z" and so differs from the constant name; code must use the constant,
	 * not a string spelled from the name.
	 */
	public static final String TIMESTAMP_AS_DATE = "ztimestampAsDate";
	public static final String TIME_ACKNOWLEDGED = "timeAcknowledged";
	public static final String TIME_BASED = "timeBased";

	public static final String TIME_CONDITION_CLEARED = "timeConditionCleared";
	public static final String TOTAL_ALARMS = "totalAlarms";
	/**
	 * "type" here and "tn" for ABBREV_TYPE_NUMBER are different keys.
	 */
	public static final String TYPE = "type";
	public static final String UNIT_OF_MEASURE = "unitOfMeasure";
	public static final String UP = "up";
	public static final String USE_OCCURRENCES = "useOccurrences";

	/**
	 * The constants end alphabetically here; new keys can go into their sorted place without
	 * changing any existing value.
	 */
	public static final String VALUE = "value";
	public static final String VERSION = "version";
	public static final String XPATH = "xpath";
}
