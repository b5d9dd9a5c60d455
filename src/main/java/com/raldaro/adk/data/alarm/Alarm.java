/*
 * Holds one alarm raised by a rule, optionally for a row key, from creation through update,
 * clearing, acknowledgement, persistence and publishing. The main constructor reads the rule
 * Definition's components to set the help keyword, drilldown, hyperlinks, snooze,
 * procedure-override and acknowledgement state. Before an alarm replaces a prior one,
 * updateFromExisting compares the two and sets the update type. commit then writes an
 * AlarmTransaction and, when the owner enables it, one SSR Fact per SSRColumn. store and read use
 * a versioned binary layout; read restores only the rule's path, so resolvedRule must run before
 * any method that reads ruleRuntimeDefinition. Message text with {{...}} placeholders is split
 * once into a cached template-plus-parameters array, and each parameter is filled from alarm
 * state, rule data, columns or expressions.
 */
package com.raldaro.adk.data.alarm;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.RuleAcknowledgementComponent;
import com.raldaro.adk.configuration.component.RuleContentComponent;
import com.raldaro.adk.configuration.component.RuleOperationalContentComponent;
import com.raldaro.adk.configuration.component.RuleProcedureCallOverrideComponent;
import com.raldaro.adk.configuration.component.RuleSnoozeComponent;
import com.raldaro.adk.configuration.component.Snooze;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.AlarmTransaction;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.Storable;
import com.raldaro.adk.data.column.AbstractIdentifier;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.DataConverter;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.column.MutableIdentifier;
import com.raldaro.adk.data.expression.Expression;
import com.raldaro.adk.data.expression.ExpressionException;
import com.raldaro.adk.data.expression.ExpressionFactory;
import com.raldaro.adk.data.store.ssr.Fact;
import com.raldaro.adk.data.store.ssr.SSRService;
import com.raldaro.adk.runtime.rule.MessageVariableType;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.JSONUtil;
import com.raldaro.adk.util.ObjectUtil;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.i18n.I18n;
import com.raldaro.adk.util.io.DataInputter;
import com.raldaro.adk.util.io.DataOutputter;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.EnhancedElement;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.jdom.Element;

/**
 * Orders by compareTo, with most severe, then most recently raised, then newest sequence number
 * first. Equality is narrower: only rule path, key pair and first-raised time count.
 */
public class Alarm implements Comparable<Alarm>, Storable
{
	/**
	 * Stands in for the key in getActionKey when the alarm has the shared EMPTY_KEY_PAIR, so
	 * unkeyed alarms of a rule all get the same action key.
	 */
	public static final String EMPTY_KEY_MARKER = "!!!!!!!!!!EMPTY_KEY$$$$$$$$$$$$$";

	/**
	 * Inline error text in substituted messages is wrapped in this start marker and
	 * ERROR_BLOCK_END. A parameter that already begins with it, as parameterizeMessage emits for
	 * unclosed braces, is passed through unchanged.
	 */
	public static final String ERROR_BLOCK_START = "<<ERROR:";

	public static final String ERROR_BLOCK_END = ">>";

	/**
	 * When types are included, the separator joins a data type short name to a substituted value,
	 * as produced by dataTypeName.
	 */
	private static final String DATATYPE_SEPARATOR = ":";
	/**
	 * Placeholders whose lower-cased text ends with this suffix, such as "<shortName>:value",
	 * render the alarm value using the data type named before the colon.
	 */
	private static final String MESSAGE_PARAMETER_VALUE_WITH_TYPE = DATATYPE_SEPARATOR + "value";
	/**
	 * A one-element array signals "no parameters", so makeTextIntoParameterizedArray returns it
	 * without substitution.
	 */
	private static final String[] EMPTY_PARAMETERIZED_MESSAGE = { "" };
	/**
	 * MessageFormat patterns for the spotlight alarm name. Package "P", rule "R" and key "K" give
	 * "P$R@K"; with an empty or null key the result is "P$R". parseAlarmName splits names of this
	 * shape.
	 */
	private static final String SPOTLIGHT_ALARM_FORMAT = "{0}${1}";
	private static final String SPOTLIGHT_ALARM_FORMAT_KEYED = "{0}${1}@{2}";

	/**
	 * Name of the key column for every SSR fact the alarm emits; it equals the ALARM constant's
	 * column name, so that fact's value is also its own key.
	 */
	public static final String SSR_KEY_COLUMN_NAME = "alarm";
	public final static DataType SSR_KEY_COLUMN_DATA_TYPE = DataType.STRING;

	/**
	 * Written first by store. read accepts 1 through this value, and each higher version appends
	 * fields at the end of the record.
	 */
	private static final int ALARM_VERSION = 5;

	/**
	 * Returns the variable unchanged; used when a substitution caller passes no preprocessor.
	 */
	private static final VariablePreprocessor DO_NOTHING_PREPROCESSOR = new VariablePreprocessor()
	{
		@Override
		public String preprocessVariable(String variable)
		{
			return variable;
		}
	};

	/**
	 * createFacts emits exactly one Fact per constant, in declaration order, and the string is the
	 * SSR column name of that fact.
	 */
	public enum SSRColumn
	{
		ACKNOWLEDGED_COMMENT("acknowledgedComment"), ACTION(
				"action"), ALARM(SSR_KEY_COLUMN_NAME), KEY("key"), RAW_TEXT("raw text"), RULE("rule"), SEVERITY(
						"severity"), TEXT(
								"text"), UNTIL(
										"until"), USER("user");

		private String columnName;

		private SSRColumn(String columnName)
		{
			this.columnName = columnName;
		}

		public String getColumnName()
		{
			return columnName;
		}

		/**
		 * Matches ignoring case; returns null for null input or for a name that matches no
		 * constant.
		 */
		public static SSRColumn fromColumnName(String columnName)
		{
			if (columnName == null)
			{
				return null;
			}
			for (SSRColumn ssrColumn : SSRColumn.values())
			{
				if (ssrColumn.columnName.equalsIgnoreCase(columnName))
				{
					return ssrColumn;
				}
			}
			return null;
		}
	}

	private static final Log log = new Log(Alarm.class);
	/**
	 * Shared counter for sequence numbers. Because the field initializer uses incrementAndGet, the
	 * first alarm created gets 2. possiblySetNextSequenceNumber can only raise it.
	 */
	private static final AtomicLong nextAlarmNumber = new AtomicLong(1);
	/**
	 * Shared by all alarms and threads and keyed by raw message text, so each distinct template is
	 * parsed once. Callers must not change the cached arrays.
	 */
	private static final Map<String, String[]> parameterizedMessageMap = new ConcurrentHashMap<String, String[]>(2048);

	private volatile boolean acknowledged;
	private volatile String acknowledgedBy;
	private volatile String acknowledgedComment;
	/**
	 * New alarms start active; only setActive and read change this.
	 */
	private volatile boolean active = true;
	private String additionalText;
	private AlarmType alarmType;
	private File attachmentFile;
	private Severity originalSeverity;
	private String contextHelpKeyword;
	private DataType dataType;
	private volatile String detailText;
	@JsonProperty("DisplayName")
	private String displayName;
	private String drilldownLocation;
	private volatile String errorCode;
	private volatile String errorText;
	private boolean eventAlarm;
	private String hyperLink;
	private String hyperText;
	private boolean internal;
	private volatile boolean isCleared;
	private boolean isOutageAlarm;
	/**
	 * Only a preference; isPersistent() also requires severity above NORMAL.
	 */
	private boolean isPersistent = true;
	private KeyPair keyPair;
	private String localizedErrorText;
	/**
	 * Starts at 1 for a new raise. An insignificant update adds the prior alarm's count, so
	 * repeated identical raises accumulate.
	 */
	private AtomicInteger occurrences = new AtomicInteger(1);
	private DefinitionPath parentRuntimeDefnPath;
	private volatile Severity previousSeverity;
	/**
	 * Enabled unless the rule's procedure-call override component reports disabled.
	 */
	private boolean procedureTriggeringEnabled = true;
	private volatile boolean requiringAcknowledgement;
	private String actionKey;
	private Definition ruleRuntimeDefinition;
	private DefinitionPath ruleRuntimeDefinitionPath;
	/**
	 * Assigned from the shared counter by every constructor, copy constructors included, because
	 * field initializers run first. A copy therefore gets a new number; read overwrites it with
	 * the stored one.
	 */
	private long sequenceNumber = nextAlarmNumber.incrementAndGet();
	@JsonProperty("Severity")
	private volatile Severity severity;
	private boolean snoozed;
	private String snoozedBy;
	private long snoozedUntil;
	/**
	 * When greater than zero, the TIME placeholder renders this instead of timeLastRaised; the
	 * shown code only reads it.
	 */
	private long testTime;
	private volatile long timeAcknowledged;
	private volatile long timeConditionCleared;
	private long timeFirstRaised;
	/**
	 * Lazily boxed cache of timeFirstRaised. Whenever timeFirstRaised changes this must be reset
	 * to null, as the constructor and updateFromExisting do.
	 */
	private Long timeFirstRaisedAsLong;
	private volatile long timeLastRaised;
	/**
	 * The main constructor sets this only for error severities, so a freshly raised non-error
	 * alarm has null here until updateFromExisting, clear or acknowledge runs.
	 */
	private AlarmUpdateType updateType;
	private Double value;
	private boolean suppressed;
	private String id;
	private String name;

	/**
	 * Used for deserialization; read fills the fields, but ruleRuntimeDefinition stays null until
	 * resolvedRule succeeds.
	 */
	public Alarm()
	{
	}

	/**
	 * Copies the basis with a changed acknowledgement requirement and keeps its severity.
	 */
	public Alarm(Alarm basis, boolean requiresAcknowledgement)
	{
		this(basis, basis.getSeverity(), requiresAcknowledgement);
	}

	/**
	 * Copies the basis with a new severity and keeps its acknowledgement requirement.
	 */
	public Alarm(Alarm basis, Severity pSeverity)
	{
		this(basis, pSeverity, basis.isRequiringAcknowledgement());
	}

	/**
	 * Common path for the two public variants. It overrides severity and the acknowledgement flag
	 * after the full copy.
	 */
	private Alarm(Alarm basis, Severity pSeverity, boolean requiresAcknowledgement)
	{
		this(basis);
		severity = pSeverity;
		requiringAcknowledgement = requiresAcknowledgement;
	}

	/**
	 * Copies the basis and replaces all three snooze fields from the given Snooze.
	 */
	public Alarm(Alarm basis, Snooze snooze)
	{
		this(basis);
		snoozed = snooze.isSnoozed();
		snoozedBy = snooze.getSnoozedBy();
		snoozedUntil = snooze.getSnoozedUntil();
	}

	/**
	 * Copies every field except sequenceNumber, which comes fresh from the counter, and
	 * suppressed, which stays false. updateType is forced to the fully publishable value.
	 * Occurrences are copied by count into this alarm's own AtomicInteger, so the two alarms count
	 * independently. Object references such as keyPair, the attachment File and the definition are
	 * shared, not cloned.
	 */
	private Alarm(Alarm basis)
	{
		name = basis.name;
		id = basis.id;
		acknowledged = basis.acknowledged;
		acknowledgedBy = basis.acknowledgedBy;
		acknowledgedComment = basis.acknowledgedComment;
		active = basis.active;
		additionalText = basis.additionalText;
		alarmType = basis.alarmType;
		attachmentFile = basis.attachmentFile;
		contextHelpKeyword = basis.contextHelpKeyword;
		dataType = basis.dataType;
		detailText = basis.detailText;
		displayName = basis.displayName;
		drilldownLocation = basis.drilldownLocation;
		errorCode = basis.errorCode;
		errorText = basis.errorText;
		eventAlarm = basis.eventAlarm;
		hyperLink = basis.hyperLink;
		hyperText = basis.hyperText;
		internal = basis.internal;
		isCleared = basis.isCleared;
		isOutageAlarm = basis.isOutageAlarm;
		isPersistent = basis.isPersistent;
		keyPair = basis.keyPair;
		localizedErrorText = basis.localizedErrorText;
		occurrences.set(basis.occurrences.get());
		originalSeverity = basis.originalSeverity;
		parentRuntimeDefnPath = basis.parentRuntimeDefnPath;
		previousSeverity = basis.previousSeverity;
		procedureTriggeringEnabled = basis.procedureTriggeringEnabled;
		requiringAcknowledgement = basis.requiringAcknowledgement;
		actionKey = basis.actionKey;
		ruleRuntimeDefinition = basis.ruleRuntimeDefinition;
		ruleRuntimeDefinitionPath = basis.ruleRuntimeDefinitionPath;
		severity = basis.severity;
		snoozed = basis.snoozed;
		snoozedBy = basis.snoozedBy;
		snoozedUntil = basis.snoozedUntil;
		testTime = basis.testTime;
		timeAcknowledged = basis.timeAcknowledged;
		timeConditionCleared = basis.timeConditionCleared;
		timeFirstRaised = basis.timeFirstRaised;
		timeFirstRaisedAsLong = basis.timeFirstRaisedAsLong;
		timeLastRaised = basis.timeLastRaised;
		updateType = AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE;
		value = basis.value;
	}

	/**
	 * Raises a NORMAL, keyless-text alarm of type DOUBLE at the current time.
	 */
	public Alarm(Definition ruleDefinition, AlarmType pAlarmType, KeyPair pKeyPair)
	{
		this(
				ruleDefinition, pAlarmType, Severity.NORMAL, pKeyPair, null, "", null, DataType.DOUBLE, "",
				System.currentTimeMillis(), null);
	}

	/**
	 * Same as the previous constructor but with a caller-supplied raise time.
	 */
	public Alarm(Definition ruleDefinition, AlarmType pAlarmType, KeyPair pKeyPair, long pTime)
	{
		this(ruleDefinition, pAlarmType, Severity.NORMAL, pKeyPair, null, "", null, DataType.DOUBLE, "", pTime, null);
	}

	/**
	 * No error code and empty detail text; raised now.
	 */
	public Alarm(
			Definition ruleDefinition, AlarmType pAlarmType, Severity pSeverity, KeyPair pKeyPair, String pErrorText,
			Double pValue, DataType pDataType)
	{
		this(
				ruleDefinition, pAlarmType, pSeverity, pKeyPair, null, pErrorText, pValue, pDataType, "",
				System.currentTimeMillis(), null);
	}

	/**
	 * Adds error code and detail text; raised now, with no additional text.
	 */
	public Alarm(
			Definition ruleDefinition, AlarmType pAlarmType, Severity pSeverity, KeyPair pKeyPair, String pErrorCode,
			String pErrorText, Double pValue, DataType pDataType, String pDetailText)
	{
		this(
				ruleDefinition, pAlarmType, pSeverity, pKeyPair, pErrorCode, pErrorText, pValue, pDataType, pDetailText,
				System.currentTimeMillis(), null);
	}

	/**
	 * Not acknowledged, no acknowledgement data and no cleared time; delegates to the full
	 * constructor.
	 */
	public Alarm(
			Definition ruleDefinition, AlarmType pAlarmType, Severity pSeverity, KeyPair pKeyPair, String pErrorCode,
			String pErrorText, Double pValue, DataType pDataType, String pDetailText, long pTime,
			String additionalText)
	{
		this(
				ruleDefinition, pAlarmType, pSeverity, pKeyPair, pErrorCode, pErrorText, pValue, pDataType, pDetailText,
				pTime, false, null, 0, null, 0, additionalText);
	}

	/**
	 * Full constructor. The definition must be of type RULE and have a RULE_CONTENT component; the
	 * error text must be non-null and, above NORMAL severity, not blank. The raise time becomes
	 * both first- and last-raised time. Snooze state comes from the rule's snooze component for
	 * this key, and event rules count as already cleared at the raise time.
	 */
	public Alarm(
			Definition ruleDefinition, AlarmType pAlarmType, Severity pSeverity, KeyPair pKeyPair, String pErrorCode,
			String pErrorText, Double pValue, DataType pDataType, String pDetailText, long pTime,
			boolean pAcknowledged, String pAcknowledgedBy, long pTimeAcknowledged, String pAcknowledgedComment,
			long pTimeConditionCleared, String pAdditionalText)
	{
		assert ruleDefinition != null : "ruleDefinition is a required parameter";
		ruleRuntimeDefinition = ruleDefinition;
		DefinitionPath rulePath = ruleDefinition.getDefinitionPath();
		assert ruleDefinition.getDefinitionType() == DefinitionType.RULE : "Alarms can only be raised by rules";
		// The error text can only be empty for a normal alarm.
		assert pErrorText != null : "pErrorText is a required parameter";
		assert pSeverity != null : "pSeverity is a required parameter";
		// Worked case: severity NORMAL with error text "" passes; anything above NORMAL with "  "
		// fails, because the text is trimmed before its length is checked.
		assert pSeverity.compareTo(Severity.NORMAL) <= 0
				|| pErrorText.trim().length() > 0 : "pErrorText cannot be empty for higher than normal alarms";

		RuleContentComponent ruleContentComponent = (RuleContentComponent) ruleDefinition
				.getComponent(ComponentType.RULE_CONTENT);
		assert ruleContentComponent != null : "Rule content component can't be null";

		internal = ruleContentComponent.isInternal();

		// A null key becomes the shared EMPTY_KEY_PAIR. Later code calls keyPair methods without
		// null checks, and getActionKey recognises this instance by identity.
		if (pKeyPair == null)
		{
			keyPair = KeyPair.EMPTY_KEY_PAIR;
		}
		else
		{
			keyPair = pKeyPair;
		}
		alarmType = pAlarmType;

		// Alarms default to the agent as parent. When the rule path contains a monitored entity,
		// the parent becomes the path cut at that entity.
		parentRuntimeDefnPath = DefinitionPathConstants.AGENT;
		if (rulePath.containsType(DefinitionType.MONITORED_ENTITY))
		{
			try
			{
				parentRuntimeDefnPath = rulePath.toPathEndingAtType(DefinitionType.MONITORED_ENTITY);
			}
			catch (ADKException ignore)
			{
				// Can't happen since we checked for MonitoredEntity before calling
				// toPathEndingAtType
				log.warn("Expected to get a Monitored Entity path from " + rulePath);
			}
		}
		assert parentRuntimeDefnPath != null : "The definition path of an Alarm must include a parent";
		displayName = ruleDefinition.getDisplayName();
		// Uses the pretty key, so agent-type alarms get a keyword suffixed per key; see
		// createHelpKeyword.
		contextHelpKeyword = createHelpKeyword(ruleContentComponent, keyPair.getPrettyKey(), alarmType);
		drilldownLocation = ruleContentComponent.getDrilldownLocation();
		eventAlarm = ruleContentComponent.isEventRule();

		RuleOperationalContentComponent operationalContentComponent = (RuleOperationalContentComponent) ruleDefinition
				.getComponent(ComponentType.RULE_OPERATIONAL_CONTENT);
		if (operationalContentComponent != null)
		{
			hyperLink = operationalContentComponent.getHyperLink();
			hyperText = operationalContentComponent.getHyperText();
		}
		else
		{
			hyperLink = null;
			hyperText = null;
		}

		errorCode = pErrorCode;
		errorText = pErrorText;
		// Caps stored error text: a 2500-character text keeps its first 2000 characters plus
		// "...", 2003 in all.
		if (errorText.length() > 2000)
		{
			errorText = errorText.substring(0, 2000) + "...";
		}
		detailText = pDetailText;
		severity = pSeverity;
		originalSeverity = pSeverity;
		value = pValue;
		dataType = pDataType;
		additionalText = pAdditionalText;
		timeLastRaised = pTime;
		timeFirstRaised = pTime;
		// Cleared so getTimeFirstRaisedAsLong re-boxes the current time.
		timeFirstRaisedAsLong = null;
		// Only error alarms start with an update type; others rely on updateFromExisting to choose
		// one before commit.
		if (severity.isError())
		{
			updateType = AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE;
		}

		// Missing detail text on an error alarm is only logged, not rejected.
		if (Strings.isNullOrEmpty(pDetailText) && severity.isError())
		{
			log.warn("Alarm has no detail text: " + this);
		}

		RuleSnoozeComponent ruleSnoozeComponent = (RuleSnoozeComponent) ruleDefinition
				.getComponent(ComponentType.RULE_SNOOZES);

		if (ruleSnoozeComponent != null)
		{
			// Snooze state is looked up by the raw key, not the pretty key. When the component
			// says snoozed but returns no Snooze, the by-user and until fields are reset.
			snoozed = ruleSnoozeComponent.isSnoozed(keyPair.getKey());
			Snooze snooze = null;
			if (snoozed && ((snooze = ruleSnoozeComponent.getSnooze(keyPair.getKey())) != null))
			{
				snoozedBy = snooze.getSnoozedBy();
				snoozedUntil = snooze.getSnoozedUntil();
			}
			else
			{
				snoozedUntil = 0;
				snoozedBy = null;
			}
		}
		else
		{
			snoozed = false;
			snoozedUntil = 0;
			snoozedBy = null;
		}

		acknowledged = pAcknowledged;
		acknowledgedBy = pAcknowledgedBy;
		timeAcknowledged = pTimeAcknowledged;
		acknowledgedComment = pAcknowledgedComment;

		// An event alarm has no lasting condition, so its condition is treated as cleared at the
		// moment it is raised and the caller's cleared time is ignored.
		if (eventAlarm)
		{
			timeConditionCleared = pTime;
		}
		else
		{
			timeConditionCleared = pTimeConditionCleared;
		}

		RuleProcedureCallOverrideComponent overrideComponent = (RuleProcedureCallOverrideComponent) ruleDefinition
				.getComponent(ComponentType.RULE_PROCEDURE_CALL_OVERRIDE);
		if (overrideComponent != null)
		{
			// Without an override component the field keeps its default of enabled.
			procedureTriggeringEnabled = !overrideComponent.isDisabled();
		}

		RuleAcknowledgementComponent ruleAcknowledgementComponent = (RuleAcknowledgementComponent) ruleDefinition
				.getComponent(ComponentType.RULE_ACKNOWLEDGEMENT);
		if (ruleAcknowledgementComponent != null)
		{
			// Without an acknowledgement component the flag keeps the Java default of false.
			requiringAcknowledgement = ruleAcknowledgementComponent.isRequiringAcknowledgement();
		}

		if (log.isDebug())
		{
			log.debug("Created " + this);
		}
	}

	public final long getTimeFirstRaised()
	{
		return timeFirstRaised;
	}

	/**
	 * Boxes once and reuses the Long until timeFirstRaised changes and this cache is reset.
	 */
	public final Long getTimeFirstRaisedAsLong()
	{
		if (timeFirstRaisedAsLong == null)
		{
			timeFirstRaisedAsLong = new Long(timeFirstRaised);
		}
		return timeFirstRaisedAsLong;
	}

	public AlarmType getType()
	{
		return alarmType;
	}

	public long getTimeLastRaised()
	{
		return timeLastRaised;
	}

	public String getErrorCode()
	{
		return errorCode;
	}

	public Severity getSeverity()
	{
		return severity;
	}

	/**
	 * Keeps the old severity in previousSeverity, which isConditionOver reads.
	 */
	public void setSeverity(Severity pSeverity)
	{
		previousSeverity = severity;
		severity = pSeverity;
	}

	public String getAdditionalText()
	{
		return additionalText;
	}

	public void setAttachmentFile(File pAttachmentFile)
	{
		attachmentFile = pAttachmentFile;
	}

	public File getAttachmentFile()
	{
		return attachmentFile;
	}

	/**
	 * True in three cases: a no-ack alarm that dropped to NORMAL from an error; an ack-required
	 * error whose condition has a cleared time; or any acknowledged alarm. Example: not requiring
	 * ack, severity NORMAL, previous ERROR-class severity gives true.
	 */
	public boolean isConditionOver()
	{
		return (!requiringAcknowledgement && (severity == Severity.NORMAL) && (previousSeverity != null)
				&& previousSeverity.isError()) || (requiringAcknowledgement && (timeConditionCleared > 0)
						&& severity.isError()) || acknowledged;
	}

	/**
	 * Snoozed alarms report NORMAL; toCloudJSON publishes this value instead of the raw severity.
	 */
	public Severity getEffectiveSeverity()
	{
		if (isSnoozed())
		{
			return Severity.NORMAL;
		}
		return severity;
	}

	public DefinitionPath getRuleRuntimeDefnPath()
	{
		return ruleRuntimeDefinition.getDefinitionPath();
	}

	/**
	 * Builds and caches "rulePath~key", using EMPTY_KEY_MARKER for the shared empty pair. When
	 * acknowledgement is required it appends "~timeFirstRaised", so each raise of an ack-required
	 * alarm gets its own key, as in "path~K~1000". Once cached, the value does not follow later
	 * changes to the flag or to the first-raised time.
	 */
	public String getActionKey()
	{
		if (actionKey == null)
		{
			StringBuilder builder = new StringBuilder();
			builder.append(getRuleRuntimeDefnPath().toString());
			builder.append("~");
			if (keyPair == KeyPair.EMPTY_KEY_PAIR)
			{
				builder.append(EMPTY_KEY_MARKER);
			}
			else
			{
				builder.append(keyPair.getKey());
			}
			if (requiringAcknowledgement)
			{
				builder.append("~");
				builder.append(timeFirstRaised);
			}
			actionKey = builder.toString();
		}
		return actionKey;
	}

	public String getPrettyKey()
	{
		return keyPair.getPrettyKey();
	}

	public String getKey()
	{
		return keyPair.getKey();
	}

	public int getOccurrences()
	{
		return occurrences.get();
	}

	public String getContextHelpKeyword()
	{
		return contextHelpKeyword;
	}

	public String getDrilldownLocation()
	{
		return drilldownLocation;
	}

	public String getDetailText()
	{
		return detailText;
	}

	public String getErrorText()
	{
		return errorText;
	}

	/**
	 * Localized once from errorText and cached. A later change to errorText, as clear makes, does
	 * not refresh the cache.
	 */
	public String getLocalizedErrorText()
	{
		if (localizedErrorText == null)
		{
			localizedErrorText = I18n.toLocalizedString(null, errorText);
		}
		return localizedErrorText;
	}

	public Double getValue()
	{
		return value;
	}

	/**
	 * A missing value reads as 0.
	 */
	public double getValueAsdouble()
	{
		if (value == null)
		{
			return 0;
		}
		return value.doubleValue();
	}

	public boolean isCleared()
	{
		return isCleared;
	}

	/**
	 * Case-insensitive substring test on the full rule path text.
	 */
	public boolean isRuleActionFailure()
	{
		return getRuleRuntimeDefnPath().toString().toLowerCase().contains("ruleactionfailure");
	}

	/**
	 * Persistence needs both the flag and a severity above NORMAL, so NORMAL alarms are never
	 * persisted whatever the flag says.
	 */
	public boolean isPersistent()
	{
		return isPersistent && severity.compareTo(Severity.NORMAL) > 0;
	}

	public void setPersistent(boolean pIsPersistent)
	{
		isPersistent = pIsPersistent;
	}

	/**
	 * Adds atomically; called only from updateFromExisting to carry over the prior count.
	 */
	private void incrementOccurrences(int pOccurrences)
	{
		occurrences.addAndGet(pOccurrences);
	}

	@Override
	public String toString()
	{
		// Uses the live definition, so calling this on an alarm read from storage before
		// resolvedRule throws. An uncleared condition time of 0 prints as the epoch date.
		return "Alarm ["
				+ sequenceNumber
				+ ", "
				+ severity
				+ ", "
				+ ruleRuntimeDefinition.getDefinitionPath()
				+ ", "
				+ keyPair
				+ ", "
				+ errorCode
				+ ", "
				+ errorText
				+ ", "
				+ alarmType
				+ ", "
				+ new Date(timeFirstRaised)
				+ ", "
				+ new Date(timeLastRaised)
				+ ", "
				+ new Date(timeConditionCleared)
				+ "]";
	}

	/**
	 * Identity is rule path, key pair and first-raised time only; severity, text and
	 * acknowledgement do not count. The getClass check makes instances of different subclasses
	 * unequal.
	 */
	@Override
	public boolean equals(Object other)
	{
		if (other == null)
		{
			return false;
		}
		if (other == this)
		{
			return true;
		}
		if (!other.getClass().equals(getClass()))
		{
			return false;
		}

		Alarm otherAlarm = (Alarm) other;
		return ruleRuntimeDefinition.getDefinitionPath().equals(otherAlarm.ruleRuntimeDefinition.getDefinitionPath())
				&& ObjectUtil.equal(keyPair, otherAlarm.keyPair) && timeFirstRaised == otherAlarm.timeFirstRaised;
	}

	@Override
	public int hashCode()
	{
		// Combines the same three fields that equals compares, folding the 64-bit time into an int
		// by XOR of its two halves, so equal alarms hash equally.
		return ruleRuntimeDefinition.getDefinitionPath().hashCode() + 31 * (keyPair == null ? 0 : keyPair.hashCode())
				+ 31 * (int) (timeFirstRaised ^ (timeFirstRaised >>> 32));
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public DefinitionPath getParentRuntimeDefnPath()
	{
		return parentRuntimeDefnPath;
	}

	public KeyPair getKeyPair()
	{
		return keyPair;
	}

	public Definition getRuleRuntimeDefinition()
	{
		return ruleRuntimeDefinition;
	}

	public String getRuleName()
	{
		return ruleRuntimeDefinition.getDefinitionPath().getDefinitionName();
	}

	/**
	 * Produces "package$rule", the unkeyed spotlight name.
	 */
	public String getPackageAndRuleName()
	{
		return ruleRuntimeDefinition.getDefinitionPath().getDefinitionNameForType(DefinitionType.PACKAGE) + "$"
				+ getRuleName();
	}

	public AlarmType getAlarmType()
	{
		return alarmType;
	}

	public String getHyperLink()
	{
		return hyperLink;
	}

	public String getHyperText()
	{
		return hyperText;
	}

	public String getSnoozedBy()
	{
		return snoozedBy;
	}

	public long getSnoozedUntil()
	{
		return snoozedUntil;
	}

	public long getSequenceNumber()
	{
		return sequenceNumber;
	}

	/**
	 * Delegates to the static builder with no next severity; the snooze and acknowledgement fields
	 * come from this alarm.
	 */
	public Element toXML()
	{
		return createAlarmElement(
				ruleRuntimeDefinition, keyPair, alarmType, getSeverity(), null, getTimeLastRaised(), getErrorText(),
				getErrorCode(), getTimeFirstRaised(), getOccurrences(), hyperLink, hyperText, snoozed, snoozedBy,
				snoozedUntil, requiringAcknowledgement, acknowledged, acknowledgedBy, timeAcknowledged,
				acknowledgedComment, timeConditionCleared);
	}

	/**
	 * Runs only once per alarm. It saves the current severity as previous, blanks the text, drops
	 * to NORMAL, lifts the acknowledgement requirement, bumps the last-raised time and marks the
	 * alarm fully publishable. An existing condition-cleared time is kept and only a zero one is
	 * set to now. Any attachment file is deleted.
	 */
	public void clear()
	{
		if (log.isDebug())
		{
			log.debug(this + ".clear()");
		}
		if (!isCleared)
		{
			isCleared = true;
			previousSeverity = severity;
			errorText = "";
			severity = Severity.NORMAL;
			requiringAcknowledgement = false;
			timeLastRaised = System.currentTimeMillis();
			updateType = AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE;
			if (timeConditionCleared == 0)
			{
				timeConditionCleared = System.currentTimeMillis();
			}

			deleteAttachmentFile();
		}
	}

	/**
	 * Deletes the file if one is attached, ignores whether the delete worked, and drops the
	 * reference so later calls do nothing.
	 */
	private void deleteAttachmentFile()
	{
		if (attachmentFile != null)
		{
			attachmentFile.delete();
			attachmentFile = null;
		}
	}

	public Severity getPreviousSeverity()
	{
		return previousSeverity;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean pIsActive)
	{
		active = pIsActive;
	}

	public void setTimeConditionCleared(long pTimeConditionCleared)
	{
		timeConditionCleared = pTimeConditionCleared;
	}

	public void setTimeLastRaised(long pTimeLastRaised)
	{
		timeLastRaised = pTimeLastRaised;
	}

	public void setSuppressed(boolean pSuppressed)
	{
		suppressed = pSuppressed;
	}

	public boolean isSuppressed()
	{
		return suppressed;
	}

	public void setOutageAlarm(boolean pIsOutageAlarm)
	{
		isOutageAlarm = pIsOutageAlarm;
	}

	public boolean isOutageAlarm()
	{
		return isOutageAlarm;
	}

	/**
	 * An outage alarm counts as active only while unsnoozed, its condition uncleared (time 0) and
	 * its severity above NORMAL.
	 */
	public boolean isActiveOutageAlarm()
	{
		return isOutageAlarm && !isSnoozed() && (timeConditionCleared == 0)
				&& (severity.compareTo(Severity.NORMAL) > 0);
	}

	/**
	 * The transaction is always committed; SSR facts are added only when the owner enables SSR.
	 */
	public void commit(DataService dataService, SSRService ssrService, AlarmOwner alarmOwner)
	{
		dataService.commitTransaction(createAlarmTransaction());

		if (alarmOwner.isSSREnabled())
		{
			ssrService.addFacts(createFacts());
		}
	}

	/**
	 * The rule path must name a monitored entity and a package, as the assertions require. The
	 * transaction carries the sequence number as its id and the current occurrence count.
	 */
	private AlarmTransaction createAlarmTransaction()
	{
		DefinitionPath rulePath = ruleRuntimeDefinition.getDefinitionPath();
		String meName = rulePath.getDefinitionNameForType(DefinitionType.MONITORED_ENTITY);
		assert meName != null : "Alarm must be owned by a monitored entity: " + rulePath;

		String packageName = rulePath.getDefinitionNameForType(DefinitionType.PACKAGE);
		assert packageName != null : "Alarm must belong to a package: " + rulePath;

		AlarmTransaction txn = new AlarmTransaction();
		txn.setTimestamp(timeLastRaised);
		txn.setMonitoredEntityName(meName);
		txn.setPackageName(packageName);
		txn.setName(rulePath.getDefinitionName());
		txn.setAlarmType(alarmType);
		txn.setPackageName(packageName);
		txn.setSeverity(severity);
		txn.setErrorText(errorText);
		txn.setErrorCode(errorCode);
		txn.setSnoozed(snoozed);
		txn.setSnoozedBy(snoozedBy);
		txn.setSnoozedUntil(snoozedUntil);
		txn.setKey(keyPair.getKey());
		txn.setPrettyKey(keyPair.getPrettyKey());
		txn.setFirstRaised(timeFirstRaised);
		txn.setLastRaised(timeLastRaised);
		txn.setOccurences(occurrences.get());
		txn.setId(sequenceNumber);
		txn.setAcknowledged(acknowledged);
		txn.setRequiringAcknowledgement(requiringAcknowledgement);
		txn.setAcknowledgedBy(acknowledgedBy);
		txn.setAcknowledgedComment(acknowledgedComment);
		txn.setTimeAcknowledged(timeAcknowledged);
		txn.setTimeConditionCleared(timeConditionCleared);
		return txn;
	}

	/**
	 * Compares this new alarm with the one it replaces and sets updateType. With no prior alarm,
	 * or an event alarm where either side is above NORMAL, the update is fully publishable.
	 * Otherwise this alarm inherits the prior first-raised time, and any change in severity,
	 * snooze or acknowledgement state, or an error event, is fully publishable. An error whose
	 * text changed is publish-only. Anything else is insignificant and adds the prior occurrence
	 * count.
	 */
	public void updateFromExisting(Alarm existingAlarm)
	{
		if (existingAlarm == null) // no existing alarm
		{
			if (log.isDebug())
			{
				log.debug(this + ".updateFromExisting() - no existing; update type set to "
						+ "PUBLISHABLE_AND_COMMITABLE_UPDATE");
			}
			updateType = AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE;
			return;
		}

		// Event alarms skip the comparison below and keep their own first-raised time and
		// occurrences.
		if (isEventAlarm()
				&& ((existingAlarm.getOriginalSeverity() != Severity.NORMAL) || (severity != Severity.NORMAL)))
		{
			if (log.isDebug())
			{
				log.debug(this + ".updateFromExisting() - event alarm; update type set to "
						+ "PUBLISHABLE_AND_COMMITABLE_UPDATE");
			}
			updateType = AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE;
			return;
		}

		// Only logged with a stack trace; processing continues.
		if ((existingAlarm.getOriginalSeverity() == Severity.NORMAL) && (severity != Severity.NORMAL))
		{
			log.warn(
					"Unexpected update of normal alarm " + existingAlarm + " by " + this,
					new Exception("Caller trace"));
		}

		// possibly update the original first raised time
		timeFirstRaised = existingAlarm.getTimeFirstRaised();
		timeFirstRaisedAsLong = null;

		// The comparison is between the current severity and the prior alarm's
		// original severity
		previousSeverity = existingAlarm.getOriginalSeverity();

		// The ack-cleared-time comparison applies only when this alarm requires acknowledgement;
		// string fields are compared with Strings.isSame.
		if (((existingAlarm.getOriginalSeverity() != severity) || isSnoozedChanged(existingAlarm)
				|| (eventAlarm && severity
						.isError()) // if an Event Rule alarm is an Error, publish each occurrence
				|| (acknowledged != existingAlarm.isAcknowledged())
				|| (timeAcknowledged != existingAlarm.getTimeAcknowledged())
				|| (requiringAcknowledgement != existingAlarm.isRequiringAcknowledgement())
				|| !Strings.isSame(acknowledgedBy, existingAlarm.getAcknowledgedBy())
				|| !Strings.isSame(acknowledgedComment, existingAlarm.getAcknowledgedComment())
				|| (isRequiringAcknowledgement() && (timeConditionCleared != existingAlarm.getTimeConditionCleared())))) // significant
																														// change,
																														// commitable

		{
			if (log.isDebug())
			{
				log.debug(this + ".updatedWithSignificantChanges() - returned "
						+ "PUBLISHABLE_AND_COMMITABLE_UPDATE");
			}
			updateType = AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE;
		}
		else
		{
			// The text check applies only to error severities and uses Strings.isChanged with its
			// flag set to true. Such an update is published but returns before occurrences are
			// incremented.
			if (severity.isError() && Strings.isChanged(existingAlarm.getErrorText(), getErrorText(), true)) // error
																												// text
																												// changed
																												// significantly
																												// enough
																												// to
																												// warrant
																												// publishing
			{
				if (log.isDebug())
				{
					log.debug(this + ".updatedWithSignificantChanges() - returned "
							+ "PUBLISHABLE_UPDATE");
				}
				updateType = AlarmUpdateType.PUBLISHABLE_UPDATE;
				return;
			}

			// Example: the prior alarm had 3 occurrences and this one starts at 1, so the count
			// becomes 4.
			incrementOccurrences(existingAlarm.getOccurrences());
			if (log.isDebug())
			{
				log.debug(
						this + ".updatedWithSignificantChanges() - returned "
								+ "INSIGNIFICANT_UPDATE");
			}
			updateType = AlarmUpdateType.INSIGNIFICANT_UPDATE;
		}

	}

	private Severity getOriginalSeverity()
	{
		return originalSeverity;
	}

	public AlarmUpdateType getUpdateType()
	{
		return updateType;
	}

	/*
	 * Has the snooze status or time changed?
	 */
	public boolean isSnoozedChanged(Alarm otherAlarm)
	{
		// Compares the snooze flag, until-time and by-user; the user comparison uses
		// Strings.isChanged with its flag set to false.
		return ((otherAlarm.snoozed != snoozed) || (otherAlarm.snoozedUntil != snoozedUntil)
				|| Strings.isChanged(otherAlarm.snoozedBy, snoozedBy, false));
	}

	public boolean isInternal()
	{
		return internal;
	}

	/*
	 * Only publish alarms if they are above normal severity or have been snoozed.
	 */
	public boolean isPublishedWhenFirstRaised()
	{
		// A NORMAL alarm is published on first raise only when it is snoozed.
		return (getSeverity() != Severity.NORMAL) || snoozed;
	}

	@JsonProperty("Snoozed")
	public boolean isSnoozed()
	{
		return snoozed;
	}

	/*
	 * Has the snooze for this alarm run out?
	 */
	public boolean isSnoozeOver(long time)
	{
		// Strictly after: with snoozedUntil 5000, time 5000 is still snoozed and 5001 is over.
		// Always false when not snoozed.
		return isSnoozed() && (time > snoozedUntil);
	}

	public boolean isAcknowledged()
	{
		return acknowledged;
	}

	public boolean isRequiringAcknowledgement()
	{
		return requiringAcknowledgement;
	}

	public boolean isEventAlarm()
	{
		return eventAlarm;
	}

	public boolean isConditionCleared()
	{
		// A cleared time of 0 means the condition has not cleared.
		return timeConditionCleared > 0;
	}

	public boolean isClearableOrDeletable()
	{
		// An alarm that needs acknowledgement can be cleared or deleted only once acknowledged.
		return !requiringAcknowledgement || acknowledged;
	}

	public String getAcknowledgedBy()
	{
		return acknowledgedBy;
	}

	public long getTimeAcknowledged()
	{
		return timeAcknowledged;
	}

	public long getTimeConditionCleared()
	{
		return timeConditionCleared;
	}

	public String getAcknowledgedComment()
	{
		return acknowledgedComment;
	}

	/**
	 * Emits one Fact per SSRColumn, each timestamped timeLastRaised and keyed by the spotlight
	 * name. That name is built from the pretty key, whereas the XML and JSON names use the raw
	 * key. The facts are addressed to the parent monitored entity's availability alarms table.
	 */
	private Collection<Fact> createFacts()
	{
		if (log.isDebug())
		{
			log.debug(this + ".toFacts()");
		}

		String meName = parentRuntimeDefnPath.getDefinitionNameForType(DefinitionType.MONITORED_ENTITY);
		Identifier ssrIdentifier = new FixedIdentifier(meName, "availability", "alarms");
		String idValue = makeSpotlightAlarmName(ruleRuntimeDefinition.getDefinitionPath(), keyPair.getPrettyKey());

		List<Fact> facts = new ArrayList<Fact>();

		for (SSRColumn ssrColumn : SSRColumn.values())
		{
			Fact fact = null;
			switch (ssrColumn)
			{
				case ACKNOWLEDGED_COMMENT:
					fact = new Fact(
							ssrIdentifier, ssrColumn.getColumnName(), DataType.STRING, acknowledgedComment,
							timeLastRaised, SSR_KEY_COLUMN_NAME, SSR_KEY_COLUMN_DATA_TYPE, idValue, 0, false);
					break;
				case SEVERITY:
					// Severity is stored as its enum ordinal in a LONG column, so reordering
					// Severity changes stored meaning.
					fact = new Fact(
							ssrIdentifier, ssrColumn.getColumnName(), DataType.LONG, severity.ordinal(),
							timeLastRaised, SSR_KEY_COLUMN_NAME, SSR_KEY_COLUMN_DATA_TYPE, idValue, 0, false);
					break;
				case RAW_TEXT:
					// RAW_TEXT keeps the unlocalized text as I18N_STRING, while TEXT below stores
					// the localized rendering.
					fact = new Fact(
							ssrIdentifier, ssrColumn.getColumnName(), DataType.I18N_STRING, errorText, timeLastRaised,
							SSR_KEY_COLUMN_NAME, SSR_KEY_COLUMN_DATA_TYPE, idValue, 0, false);
					break;
				case TEXT:
					fact = new Fact(
							ssrIdentifier, ssrColumn.getColumnName(), DataType.STRING,
							I18n.toLocalizedString(null, errorText), timeLastRaised, SSR_KEY_COLUMN_NAME,
							SSR_KEY_COLUMN_DATA_TYPE, idValue, 0, false);
					break;
				case RULE:
					fact = new Fact(
							ssrIdentifier, ssrColumn.getColumnName(), DataType.STRING, displayName, timeLastRaised,
							SSR_KEY_COLUMN_NAME, SSR_KEY_COLUMN_DATA_TYPE, idValue, 0, false);
					break;
				case KEY:
					fact = new Fact(
							ssrIdentifier, ssrColumn.getColumnName(), DataType.STRING, keyPair.getPrettyKey(),
							timeLastRaised, SSR_KEY_COLUMN_NAME, SSR_KEY_COLUMN_DATA_TYPE, idValue, 0, false);
					break;
				case ALARM:
					fact = new Fact(
							ssrIdentifier, ssrColumn.getColumnName(), SSR_KEY_COLUMN_DATA_TYPE, idValue, timeLastRaised,
							SSR_KEY_COLUMN_NAME, SSR_KEY_COLUMN_DATA_TYPE, idValue, 0, false);
					break;
				case ACTION:
					// Snoozed takes precedence over acknowledged; otherwise the action is
					// "changed".
					String action = "changed";
					if (snoozed)
					{
						action = "snoozed";
					}
					else if (acknowledged)
					{
						action = "acknowledged";
					}
					fact = new Fact(
							ssrIdentifier, ssrColumn.getColumnName(), DataType.STRING, action, timeLastRaised,
							SSR_KEY_COLUMN_NAME, SSR_KEY_COLUMN_DATA_TYPE, idValue, 0, false);
					break;
				case USER:
					// Uses the same precedence as ACTION, so the user fact is null when the alarm
					// is neither snoozed nor acknowledged.
					if (snoozed)
					{
						fact = new Fact(
								ssrIdentifier, ssrColumn.getColumnName(), DataType.STRING, snoozedBy, timeLastRaised,
								SSR_KEY_COLUMN_NAME, SSR_KEY_COLUMN_DATA_TYPE, idValue, 0, false);
					}
					else if (acknowledged)
					{
						fact = new Fact(
								ssrIdentifier, ssrColumn.getColumnName(), DataType.STRING, acknowledgedBy,
								timeLastRaised, SSR_KEY_COLUMN_NAME, SSR_KEY_COLUMN_DATA_TYPE, idValue, 0, false);
					}
					else
					{
						fact = new Fact(
								ssrIdentifier, ssrColumn.getColumnName(), DataType.STRING, null, timeLastRaised,
								SSR_KEY_COLUMN_NAME, SSR_KEY_COLUMN_DATA_TYPE, idValue, 0, false);
					}
					break;
				case UNTIL:
					// The until value is null unless the alarm is snoozed, so a stale until-time
					// is not published.
					Long snoozedUntilLong = snoozed ? Long.valueOf(snoozedUntil) : null;
					fact = new Fact(
							ssrIdentifier, ssrColumn.getColumnName(), DataType.DATE, snoozedUntilLong, timeLastRaised,
							SSR_KEY_COLUMN_NAME, SSR_KEY_COLUMN_DATA_TYPE, idValue, 0, false);
					break;
				default:
					throw new IllegalArgumentException("Unknown column: " + ssrColumn);
			}
			facts.add(fact);
		}

		return facts;
	}

	public boolean isProcedureTriggeringEnabled()
	{
		return procedureTriggeringEnabled;
	}

	/**
	 * With a null component the result is null. For AGENT-type alarms with a pretty key the rule
	 * keyword gets "_" plus that key, so keyword "kw" and key "disk1" give "kw_disk1". All other
	 * cases return the rule keyword unchanged.
	 */
	public static String createHelpKeyword(
			RuleContentComponent ruleContentComponent, String prettyKey, AlarmType alarmType)
	{
		assert alarmType != null : "alarm type must be speficied";
		String keyword = null;
		if (ruleContentComponent != null)
		{
			keyword = (alarmType == AlarmType.AGENT) && (prettyKey != null)
					? ruleContentComponent.getContextHelpKeyword() + "_" + prettyKey
					: ruleContentComponent.getContextHelpKeyword();
		}
		return keyword;
	}

	/**
	 * Static so callers can build the element without an alarm instance. The name attribute uses
	 * the raw key. Snooze and acknowledgement detail attributes appear only when those flags are
	 * set, and error details only above NORMAL.
	 */
	public static Element createAlarmElement(
			Definition definition, KeyPair keyPair, AlarmType alarmType, Severity severity, Severity nextSeverity,
			long timeLastRaised, String errorText, String errorCode, long timeFirstRaised, int occurrences,
			String hyperLink, String hyperText, boolean snoozed, String snoozedBy, long snoozeUntil,
			boolean requiringAcknowledgement, boolean acknowledged, String acknowledgedBy, long timeAcknowledged,
			String acknowledgedComment, long timeConditionCleared)
	{
		assert definition != null : "definition must be specified";
		String nameForSpotlight = makeSpotlightAlarmName(definition.getDefinitionPath(), keyPair.getKey());
		EnhancedElement alarmElement = new EnhancedElement("alarm");
		alarmElement.setAttribute("name", nameForSpotlight);
		alarmElement.setAttribute("type", alarmType.toString());
		alarmElement.setAttribute("severity", severity.name());
		if (nextSeverity != null)
		{
			alarmElement.setAttribute("nextSeverity", nextSeverity.name());
		}
		alarmElement.setAttribute("lastRaised", Long.toString(timeLastRaised));

		String displayName = definition.getDisplayName();
		// Falls back to the spotlight name when the definition has no display name.
		alarmElement.setAttribute("displayName", displayName == null ? nameForSpotlight : displayName);
		if (log.isDebug())
		{
			// The readable date attribute is added only when debug logging is on, so element
			// content depends on log level.
			alarmElement.setAttribute("lastRaisedDate", new Date(timeLastRaised).toString());
		}

		alarmElement.setAttribute("snoozed", Boolean.toString(snoozed));
		if (snoozed)
		{
			if (snoozedBy != null)
			{
				alarmElement.setAttribute("snoozedBy", snoozedBy);
			}
			alarmElement.setAttribute("snoozedUntil", Long.toString(snoozeUntil));
		}
		alarmElement.setAttribute("requiresAcknowledgement", requiringAcknowledgement);
		alarmElement.setAttribute("acknowledged", acknowledged);
		if (acknowledged)
		{
			if (acknowledgedBy != null)
			{
				alarmElement.setAttribute("acknowledgedBy", acknowledgedBy);
			}
			if (acknowledgedComment != null)
			{
				alarmElement.setAttribute("acknowledgedComment", acknowledgedComment);
			}
			alarmElement.setAttribute("timeAcknowledged", timeAcknowledged);
		}

		alarmElement.setAttribute("timeConditionCleared", timeConditionCleared);
		if (keyPair.getPrettyKey() != null)
		{
			alarmElement.setAttribute("key", keyPair.getPrettyKey());
		}
		if (keyPair.getKey() != null)
		{
			alarmElement.setAttribute("internalKey", keyPair.getKey());
		}

		alarmElement.setAttribute("firstRaised", Long.toString(timeFirstRaised));
		// Now add the extra items for non-normal alarms
		if (severity != Severity.NORMAL)
		{
			alarmElement.setAttribute("errorText", errorText == null ? "" : errorText.replace("\"", "'"));
			alarmElement.setAttribute("errorCode", errorCode == null ? "" : errorCode);
			alarmElement.setAttribute("occurrences", Integer.toString(occurrences));

			RuleContentComponent comp = (RuleContentComponent) definition
					.getComponent(ComponentType.RULE_CONTENT);
			String helpKeyword = createHelpKeyword(comp, keyPair.getPrettyKey(), alarmType);
			if (helpKeyword != null)
			{
				alarmElement.setAttribute("keyword", helpKeyword);
			}

			String ddLocation = (comp != null) ? comp.getDrilldownLocation() : null;
			if (ddLocation != null)
			{
				alarmElement.setAttribute("drilldownLocation", ddLocation);
			}

			if (hyperLink != null)
			{
				alarmElement.setAttribute("hyperLink", hyperLink);
			}
			if (hyperText != null)
			{
				alarmElement.setAttribute("hyperText", hyperText);
			}

			alarmElement.setAttribute("firstRaisedDate", new Date(timeFirstRaised).toString());
		}

		return alarmElement;
	}

	/**
	 * A null or empty key picks the unkeyed pattern, so "P$R" rather than "P$R@".
	 */
	private static String makeSpotlightAlarmName(DefinitionPath definitionPath, String key)
	{
		if (Strings.isNullOrEmpty(key))
		{
			return MessageFormat.format(
					SPOTLIGHT_ALARM_FORMAT,
					definitionPath.getDefinitionNameForType(DefinitionType.PACKAGE),
					definitionPath.getDefinitionName());
		}
		else
		{
			return MessageFormat.format(
					SPOTLIGHT_ALARM_FORMAT_KEYED,
					definitionPath.getDefinitionNameForType(DefinitionType.PACKAGE),
					definitionPath.getDefinitionName(), key);
		}
	}

	/**
	 * Agent-owned alarms report "_agent"; others report the monitored entity named in the parent
	 * path.
	 */
	public String getOwningMeName()
	{
		if (parentRuntimeDefnPath.equals(DefinitionPathConstants.AGENT))
		{
			return "_agent";
		}
		else
		{
			return parentRuntimeDefnPath.getDefinitionNameForType(DefinitionType.MONITORED_ENTITY);
		}
	}

	public long getAlarmSequenceNumber()
	{
		return sequenceNumber;
	}

	/**
	 * Reversed comparisons give descending order: higher pseudo severity first, then later
	 * timeLastRaised, then higher sequence number. The result is 0 only when all three match.
	 */
	@Override
	public int compareTo(Alarm otherAlarm)
	{
		int severityComparison = getPseudoSeverityOrdinal() - otherAlarm.getPseudoSeverityOrdinal();
		if (severityComparison < 0)
		{
			return 1;
		}
		if (severityComparison > 0)
		{
			return -1;
		}

		long timeDifference = getTimeLastRaised() - otherAlarm.getTimeLastRaised();
		if (timeDifference < 0)
		{
			return 1;
		}
		if (timeDifference > 0)
		{
			return -1;
		}

		long numberDifference = getAlarmSequenceNumber() - otherAlarm.getAlarmSequenceNumber();
		if (numberDifference < 0)
		{
			return 1;
		}
		if (numberDifference > 0)
		{
			return -1;
		}

		return 0;
	}

	public int getPseudoSeverityOrdinal()
	{
		// Unsnoozed alarms score severity ordinal times 100. A snoozed alarm scores NORMAL's
		// ordinal times 100 plus its real ordinal, so it sorts among NORMAL alarms but above plain
		// NORMAL ones. If NORMAL were ordinal 1, a snoozed ordinal-3 alarm would score 103 against
		// 300 unsnoozed. This relies on there being fewer than 100 severities.
		int pseudoSeverity = getSeverity().ordinal() * 100;
		if (isSnoozed())
		{
			pseudoSeverity = Severity.NORMAL.ordinal() * 100 + getSeverity().ordinal();
		}
		return pseudoSeverity;
	}

	/**
	 * Does nothing if already acknowledged. Otherwise it records who acknowledged, the comment and
	 * the current time, marks the alarm cleared at NORMAL with no acknowledgement requirement, and
	 * deletes any attachment. timeConditionCleared is left as it was.
	 */
	public void acknowledge(String pAcknowledgedBy, String pAcknowledgedComment)
	{
		if (!acknowledged)
		{
			updateType = AlarmUpdateType.PUBLISHABLE_AND_COMMITABLE_UPDATE;
			previousSeverity = severity;
			acknowledged = true;
			acknowledgedBy = pAcknowledgedBy;
			acknowledgedComment = pAcknowledgedComment;
			timeAcknowledged = System.currentTimeMillis();
			isCleared = true;
			severity = Severity.NORMAL;
			requiringAcknowledgement = false;

			deleteAttachmentFile();
		}
	}

	/**
	 * Field order must match store exactly. Enum fields are stored as ordinals and indexed back
	 * through values(), so reordering AlarmType, Severity or DataType breaks stored records. Only
	 * the rule path is restored here; call resolvedRule afterwards to attach the definition.
	 */
	public void read(DataInputter dataInputter) throws IOException
	{
		int version = dataInputter.readInt();
		if ((version < 1) || (version > ALARM_VERSION))
		{
			// Unknown versions fail fast with an IOException rather than misreading the fields.
			throw new IOException("Invalid Alarm version; expected from 1 to " + ALARM_VERSION + " but got " + version);
		}

		acknowledged = dataInputter.readBoolean();
		acknowledgedBy = dataInputter.readString();
		acknowledgedComment = dataInputter.readString();
		active = dataInputter.readBoolean();
		alarmType = AlarmType.values()[dataInputter.readInt()];
		contextHelpKeyword = dataInputter.readString();
		detailText = dataInputter.readString();
		displayName = dataInputter.readString();
		drilldownLocation = dataInputter.readString();
		errorCode = dataInputter.readString();
		errorText = dataInputter.readString();
		eventAlarm = dataInputter.readBoolean();
		hyperLink = dataInputter.readString();
		hyperText = dataInputter.readString();
		internal = dataInputter.readBoolean();
		isCleared = dataInputter.readBoolean();
		// Raw key is read before pretty key, matching store. Both empty becomes the shared
		// EMPTY_KEY_PAIR again, so identity checks in getActionKey still hold.
		keyPair = new KeyPair(dataInputter.readString(), dataInputter.readString());
		if (Strings.isNullOrEmpty(keyPair.getKey()) && Strings.isNullOrEmpty(keyPair.getPrettyKey()))
		{
			keyPair = KeyPair.EMPTY_KEY_PAIR;
		}

		occurrences = new AtomicInteger(dataInputter.readInt());
		parentRuntimeDefnPath = new DefinitionPath(dataInputter.readString());
		procedureTriggeringEnabled = dataInputter.readBoolean();
		requiringAcknowledgement = dataInputter.readBoolean();
		ruleRuntimeDefinitionPath = new DefinitionPath(dataInputter.readString());
		sequenceNumber = dataInputter.readLong();
		severity = Severity.values()[dataInputter.readInt()];
		snoozed = dataInputter.readBoolean();
		snoozedBy = dataInputter.readString();
		snoozedUntil = dataInputter.readLong();
		timeAcknowledged = dataInputter.readLong();
		timeConditionCleared = dataInputter.readLong();
		timeFirstRaised = dataInputter.readLong();
		timeLastRaised = dataInputter.readLong();
		timeFirstRaisedAsLong = new Long(timeFirstRaised);
		// Defaults for fields older records lack; versions 3 to 5 overwrite them below.
		dataType = DataType.DOUBLE;
		previousSeverity = null;
		value = null;
		// Before version 5 the original severity was not stored, so the stored current severity
		// stands in.
		originalSeverity = severity;

		if (version > 1)
		{
			isOutageAlarm = dataInputter.readBoolean();
		}

		if (version > 2)
		{
			// Each optional field is preceded by a null marker, which store writes through
			// nullMarkerWrittenWasNotNull.
			if (dataInputter.isNextObjectNotNull())
			{
				dataType = DataType.values()[dataInputter.readInt()];
			}

			if (dataInputter.isNextObjectNotNull())
			{
				value = dataInputter.readDouble();
			}

			if (dataInputter.isNextObjectNotNull())
			{
				previousSeverity = Severity.values()[dataInputter.readInt()];
			}
		}

		if (version > 3)
		{
			if (dataInputter.isNextObjectNotNull())
			{
				additionalText = dataInputter.readString();
			}

			if (dataInputter.isNextObjectNotNull())
			{
				attachmentFile = new File(dataInputter.readString());
				// A stored attachment path whose file no longer exists is dropped.
				if (!attachmentFile.exists())
				{
					attachmentFile = null;
				}
			}
		}

		if (version > 4)
		{
			originalSeverity = Severity.values()[dataInputter.readInt()];
		}
	}

	/**
	 * Always writes the current version layout: the fixed fields in the same order read expects,
	 * then the nullable version 3 and 4 fields behind null markers, then the version 5 original
	 * severity. Getting the canonical attachment path can throw IOException.
	 */
	@Override
	public void store(DataOutputter dataOutputter) throws IOException
	{
		dataOutputter.writeInt(ALARM_VERSION);
		dataOutputter.writeBoolean(acknowledged);
		dataOutputter.writeString(acknowledgedBy);
		dataOutputter.writeString(acknowledgedComment);
		dataOutputter.writeBoolean(active);
		dataOutputter.writeInt(alarmType.ordinal());
		dataOutputter.writeString(contextHelpKeyword);
		dataOutputter.writeString(detailText);
		dataOutputter.writeString(displayName);
		dataOutputter.writeString(drilldownLocation);
		dataOutputter.writeString(errorCode);
		dataOutputter.writeString(errorText);
		dataOutputter.writeBoolean(eventAlarm);
		dataOutputter.writeString(hyperLink);
		dataOutputter.writeString(hyperText);
		dataOutputter.writeBoolean(internal);
		dataOutputter.writeBoolean(isCleared);
		dataOutputter.writeString(keyPair.getKey());
		dataOutputter.writeString(keyPair.getPrettyKey());
		dataOutputter.writeInt(occurrences.get());
		dataOutputter.writeString(parentRuntimeDefnPath.toString());
		dataOutputter.writeBoolean(procedureTriggeringEnabled);
		dataOutputter.writeBoolean(requiringAcknowledgement);
		// Writes the path from the live definition, so an alarm read from storage must be resolved
		// before it is stored again.
		dataOutputter.writeString(ruleRuntimeDefinition.getDefinitionPath().toString());
		dataOutputter.writeLong(sequenceNumber);
		dataOutputter.writeInt(severity.ordinal());
		dataOutputter.writeBoolean(snoozed);
		dataOutputter.writeString(snoozedBy);
		dataOutputter.writeLong(snoozedUntil);
		dataOutputter.writeLong(timeAcknowledged);
		dataOutputter.writeLong(timeConditionCleared);
		dataOutputter.writeLong(timeFirstRaised);
		dataOutputter.writeLong(timeLastRaised);
		dataOutputter.writeBoolean(isOutageAlarm);

		// Added in Version 3
		if (dataOutputter.nullMarkerWrittenWasNotNull(dataType))
		{
			dataOutputter.writeInt(dataType.ordinal());
		}

		if (dataOutputter.nullMarkerWrittenWasNotNull(value))
		{
			dataOutputter.writeDouble(value);
		}

		if (dataOutputter.nullMarkerWrittenWasNotNull(previousSeverity))
		{
			dataOutputter.writeInt(previousSeverity.ordinal());
		}

		// Added in version 4
		if (dataOutputter.nullMarkerWrittenWasNotNull(additionalText))
		{
			dataOutputter.writeString(additionalText);
		}

		String attachmentFileName = null;
		if (attachmentFile != null)
		{
			attachmentFileName = attachmentFile.getCanonicalPath();
		}
		if (dataOutputter.nullMarkerWrittenWasNotNull(attachmentFileName))
		{
			dataOutputter.writeString(attachmentFileName);
		}

		// Added in version 5
		dataOutputter.writeInt(originalSeverity.ordinal());
	}

	/**
	 * Reattaches the definition after read by looking up the stored path through the owner; false
	 * means the rule no longer exists and the alarm cannot be used.
	 */
	public boolean resolvedRule(AlarmOwner alarmOwner)
	{
		ruleRuntimeDefinition = alarmOwner.findRuleRuntimeDefinition(ruleRuntimeDefinitionPath);
		return ruleRuntimeDefinition != null;
	}

	public boolean isSnoozeChanged(Snooze snooze)
	{
		// A change in the snoozed flag always counts; by-user and until-time are compared only
		// when the new snooze is active.
		return (snoozed != snooze.isSnoozed())
				|| (snooze.isSnoozed() && (Strings.isChanged(snoozedBy, snooze.getSnoozedBy())
						|| (snoozedUntil != snooze.getSnoozedUntil())));
	}

	public ObjectNode toJSON() throws IOException
	{
		// Serializes the bean with Jackson, so DisplayName, Severity and Snoozed come from the
		// annotations, and then adds or overrides fields. Times are written as seconds strings.
		// StorageKey is the name, "^" and first-raised seconds, for example "P$R@K^1000.000" for
		// 1000000 ms.
		ObjectNode node = (ObjectNode) JSONUtil.mapper.readTree(JSONUtil.mapper.writeValueAsString(this));
		String name = makeSpotlightAlarmName(ruleRuntimeDefinition.getDefinitionPath(), keyPair.getKey());
		node.put("Name", name);
		if (keyPair.getKey() != null)
		{
			node.put("Key", keyPair.getKey());
		}
		node.put("StorageKey", name + "^" + toSecondsString(timeFirstRaised));
		node.put("Snoozed", isSnoozed());
		if (isSnoozed())
		{
			node.put("SnoozedBy", snoozedBy);
			node.put("SnoozedUntil", toSecondsString(snoozedUntil));
		}
		node.put("ErrorText", I18n.toLocalizedString(null, errorText));
		node.put("FirstRaised", toSecondsString(timeFirstRaised));
		node.put("LastRaised", toSecondsString(timeLastRaised));
		node.put("RequiresAcknowledgement", requiringAcknowledgement);

		return node;
	}

	public ObjectNode toCloudJSON() throws JsonProcessingException, IOException
	{
		// Unlike toJSON, the name is computed once and cached in the name field, and StorageKey
		// uses the raw millisecond time. For example, "P$R@K^1000000".
		ObjectNode alarm = (ObjectNode) JSONUtil.mapper.readTree(JSONUtil.mapper.writeValueAsString(this));
		if (Strings.isNullOrEmpty(name))
		{
			constructNameAndId();
		}
		else
		{
			refreshId();
		}
		alarm.put("Name", name);
		alarm.put("StorageKey", id);
		if (keyPair.getKey() != null)
		{
			alarm.put("InternalKey", keyPair.getKey());
			alarm.put("Key", keyPair.getPrettyKey());
		}
		alarm.put("DisplayName", displayName);
		alarm.put("ErrorText", I18n.toLocalizedString(null, errorText));
		alarm.put("FirstRaised", toSecondsString(timeFirstRaised));
		alarm.put("LastRaised", toSecondsString(timeLastRaised));
		// Publishes the effective severity, so snoozed alarms appear as NORMAL.
		alarm.put("Severity", getEffectiveSeverity().toString());
		alarm.put("Occurrences", occurrences.intValue());
		alarm.put("Acknowledged", acknowledged);
		alarm.put("Snoozed", isSnoozed());

		if (isAcknowledged())
		{
			alarm.put("AcknowledgedBy", acknowledgedBy);
			alarm.put("TimeAcknowledged", toSecondsString(timeAcknowledged));
		}

		if (isSnoozed())
		{
			alarm.put("SnoozedBy", snoozedBy);
			alarm.put("SnoozedUntil", toSecondsString(snoozedUntil));
		}
		// Written as a plain millisecond number, unlike the seconds strings used for the other
		// times.
		alarm.put("TimeConditionCleared", timeConditionCleared);

		if (value != null)
		{
			alarm.put("Value", value.doubleValue());
		}
		alarm.put("GuardExpressionFailed", false);

		return alarm;
	}

	private void constructNameAndId()
	{
		// Uses the raw key; see makeSpotlightAlarmName for the format.
		name = makeSpotlightAlarmName(ruleRuntimeDefinition.getDefinitionPath(), keyPair.getKey());
		id = name + "^" + timeFirstRaised;
	}

	private void refreshId()
	{
		// Rebuilds the id from the cached name so a changed timeFirstRaised is reflected.
		id = name + "^" + timeFirstRaised;
	}

	/**
	 * Formats milliseconds as a decimal seconds string by inserting a point before the last three
	 * digits. It left-pads to four digits first so short values still get a leading digit: 1234567
	 * gives "1234.567" and 5 gives "0.005".
	 */
	private String toSecondsString(long time)
	{
		StringBuilder strInMs = new StringBuilder(Long.toString(time));
		while (strInMs.length() < 4)
		{
			strInMs.insert(0, '0');
		}

		return strInMs.insert(strInMs.length() - 3, '.').toString();
	}

	/**
	 * Uses includeType true, so each substituted value carries its type prefix. The template and
	 * values are joined by I18n.toDelimitedString rather than formatted.
	 */
	public String getFinalCompressedMessage(Rule rule) throws ADKException
	{
		return I18n.toDelimitedString(makeTextIntoParameterizedArray(rule, errorText, true, false, false, null));
	}

	public String substituteVariablesInText(Rule rule, String text) throws ADKException
	{
		return substituteVariablesInText(rule, text, false, false);
	}

	public String substituteVariablesInText(
			Rule rule, String text, VariablePreprocessor variablePreprocessor) throws ADKException
	{
		return substituteVariablesInText(rule, text, false, false, variablePreprocessor);
	}

	public String substituteVariablesInText(
			Rule rule, String text, boolean replaceDoubleQuotes, boolean isRecursing) throws ADKException
	{
		// Text without "{{", null included, is returned unchanged without touching the cache or
		// the rule.
		if ((text != null) && (text.indexOf("{{") >= 0))
		{
			return I18n.toLocalizedString(
					null, makeTextIntoParameterizedArray(rule, text, false, replaceDoubleQuotes, isRecursing, null));
		}

		return text;
	}

	public String substituteVariablesInText(
			Rule rule, String text, boolean replaceDoubleQuotes, boolean isRecursing,
			VariablePreprocessor variablePreprocessor) throws ADKException
	{
		if ((text != null) && (text.indexOf("{{") >= 0))
		{
			return I18n.toLocalizedString(
					null,
					makeTextIntoParameterizedArray(
							rule, text, false, replaceDoubleQuotes, isRecursing, variablePreprocessor));
		}

		return text;
	}

	/**
	 * Slot 0 of the parsed array is the template with placeholders {0}, {1}, ...; placeholder n's
	 * text sits at index n+1. For example, "CPU {{VALUE}} on {{KEY}}" gives ["CPU {0} on {1}",
	 * "VALUE", "KEY"]. Each parameter slot is replaced in a copy, so the cached array keeps the
	 * raw parameter names.
	 */
	private String[] makeTextIntoParameterizedArray(
			Rule rule, String text, boolean includeType, boolean replaceDoubleQuotes, boolean isRecursing,
			VariablePreprocessor pVariablePreprocessor) throws ADKException
	{
		String[] parameterizedMessage = findParameterizedMessage(text);

		// A one-element result is the cached array itself, returned without copying.
		if (parameterizedMessage.length == 1)
		{
			return parameterizedMessage;
		}

		VariablePreprocessor variablePreprocessor = pVariablePreprocessor;
		if (variablePreprocessor == null)
		{
			variablePreprocessor = DO_NOTHING_PREPROCESSOR;
		}

		// Copying keeps the substitutions out of the shared cache.
		String[] substitutedMessage = Arrays.copyOf(parameterizedMessage, parameterizedMessage.length);
		Expression expression = null;

		try
		{
			for (int i = 1; i < substitutedMessage.length; i++)
			{
				// Parameters are trimmed, so "{{ KEY }}" matches the same as "{{KEY}}".
				String parameter = substitutedMessage[i].trim();

				// Tag lookups are matched by a case-insensitive prefix. The tag name is everything
				// from the first '#', and text without '#' yields an inline format message.
				if (parameter.toUpperCase().startsWith(MessageVariableType.TAG_VALUE.name()))
				{
					String tagName = "";
					int hashPos = parameter.indexOf('#');
					substitutedMessage[i] = dataTypeName(includeType, DataType.STRING);

					if (hashPos < 0 || hashPos >= parameter.length())
					{
						substitutedMessage[i] = substitutedMessage[i] + "Invalid format for "
								+ MessageVariableType.TAG_VALUE.toString() + " '" + parameter
								+ "'. Tag names must start with a #";
					}
					else
					{
						tagName = parameter.substring(parameter.indexOf('#'));
						substitutedMessage[i] = substitutedMessage[i] + variablePreprocessor
								.preprocessVariable(rule.getTagValue(tagName));
					}
				}
				else
				{
					// Otherwise the parameter is matched against MessageVariableType names; a null
					// result falls through to error blocks, typed values, columns and expressions.
					MessageVariableType messageVariableType = CollectionUtils
							.findEnum(MessageVariableType.class, parameter);

					if (messageVariableType != null)
					{
						DataType typeOfVariable = DataType.STRING;
						// Only VALUE takes the alarm's data type as its prefix type; every other
						// variable is typed STRING.
						if (messageVariableType == MessageVariableType.VALUE)
						{
							if (dataType != null)
							{
								typeOfVariable = dataType;
							}
						}
						substitutedMessage[i] = dataTypeName(includeType, typeOfVariable); // prepend
																							// the
																							// variable
																							// type

						switch (messageVariableType)
						{
							case ACK_DETAILS:
								substitutedMessage[i] = substitutedMessage[i]
										+ variablePreprocessor.preprocessVariable(getAcknowledgementDetails());
								break;
							case CONNECTION_NAME:
							case CUSTOMER_OBJECT_NAME:
								substitutedMessage[i] = substitutedMessage[i]
										+ variablePreprocessor
												.preprocessVariable(rule.getMonitoredEntityDisplayName());
								break;
							case KEY:
							case KEY_VALUE:
								substitutedMessage[i] = substitutedMessage[i] + (keyPair.getPrettyKey() == null ? ""
										: variablePreprocessor.preprocessVariable(keyPair.getPrettyKey()));
								break;
							case MESSAGE: { // recursive
								// Stops recursion: while expanding nested message text, a message
								// that itself contains {{MESSAGE}} is not expanded again, and an
								// empty error text adds nothing. In both cases the slot keeps just
								// the type prefix.
								if ((isRecursing && errorText.toUpperCase().contains(
										"{{" + MessageVariableType.MESSAGE.name() + "}}"))
										|| Strings.isNullOrEmpty(errorText))
								{
									break;
								}
								substitutedMessage[i] = substitutedMessage[i]
										+ substituteVariablesInText(
												rule,
												variablePreprocessor.preprocessVariable(getLocalizedErrorText()),
												false, true);
							}
								break;
							case ALARM_NAME:
							case RULE_NAME:
								substitutedMessage[i] = substitutedMessage[i]
										+ variablePreprocessor.preprocessVariable(rule.getDisplayName());
								break;
							case RAISED:
								substitutedMessage[i] = substitutedMessage[i]
										+ variablePreprocessor.preprocessVariable(
												TimeUtils.toDateTimeString(timeFirstRaised));
								break;
							case TIME:
								// A positive testTime replaces the last-raised time.
								if (testTime > 0)
								{
									substitutedMessage[i] = substitutedMessage[i]
											+ variablePreprocessor
													.preprocessVariable(TimeUtils.toDateTimeString(testTime));
								}
								else
								{
									substitutedMessage[i] = substitutedMessage[i] + variablePreprocessor
											.preprocessVariable(TimeUtils.toDateTimeString(timeLastRaised));
								}
								break;
							case SEVERITY:
								substitutedMessage[i] = substitutedMessage[i]
										+ variablePreprocessor.preprocessVariable(severity.getDisplayName());
								break;
							case VALUE:
								substitutedMessage[i] = substitutedMessage[i]
										+ variablePreprocessor.preprocessVariable(
												DataConverter.getStringRepresentation("", dataType, value));
								break;
							case STATE_CHANGE:
								// At NORMAL, the word depends on acknowledgement: "acknowledged"
								// or "cleared". Any other severity gives "raised".
								if (severity == Severity.NORMAL)
								{
									substitutedMessage[i] = substitutedMessage[i]
											+ ((acknowledged) ? "acknowledged" : "cleared");
								}
								else
								{
									substitutedMessage[i] = substitutedMessage[i] + "raised";
								}
								break;
						}
					}
					else
					{

						// Keeps error blocks emitted by parameterizeMessage, adding only the
						// STRING type prefix.
						if (parameter.startsWith(ERROR_BLOCK_START))
						{
							substitutedMessage[i] = dataTypeName(includeType, DataType.STRING) + parameter;
						}
						else if (parameter.toLowerCase().endsWith(MESSAGE_PARAMETER_VALUE_WITH_TYPE))
						{
							// The text before the first ':' names the override type via
							// DataType.findByShortName, and the alarm value is rendered with it.
							DataType overrideDataType = DataType
									.findByShortName(parameter.substring(0, parameter.indexOf(DATATYPE_SEPARATOR)));
							substitutedMessage[i] = variablePreprocessor.preprocessVariable(
									dataTypeName(includeType, overrideDataType) + DataConverter
											.getStringRepresentation("", overrideDataType, value));
						}
						else
						{
							boolean evaluateAsExpression = true;

							// A valid column identifier is first resolved in the rule owner's
							// table. Only if the owner has no history for it is the text evaluated
							// as an expression.
							if (AbstractIdentifier.isValidColumnIdentifier(parameter))
							{
								MutableIdentifier columnIdentifier = new MutableIdentifier(rule.getRuleOwner()
										.getTableIdentifier());
								columnIdentifier.setText(parameter);
								ColumnHistory columnHistory = rule.getRuleOwner()
										.getColumnHistory(columnIdentifier, Arguments.EMPTY_ARGUMENTS);

								if (columnHistory != null)
								{
									evaluateAsExpression = false;

									Column column = columnHistory.getLastColumn();
									if (column == null)
									{
										throw new ADKException("Column " + parameter + " not found");
									}

									// Unkeyed alarms read row 0. Keyed alarms look up the row
									// holding this key in the rule's key column, and a missing key
									// column or value inserts a no-data block.
									if (keyPair.getKey() == null)
									{
										insertDataFromColumn(
												includeType, substitutedMessage, i, column, 0,
												"for " + columnIdentifier, variablePreprocessor);
									}
									else
									{
										ColumnHistory keyColumnHistory = rule.getRuleOwner()
												.getColumnHistory(rule.getKeyColumn(), Arguments.EMPTY_ARGUMENTS);
										if (keyColumnHistory == null)
										{
											insertNoDataMessage(includeType, substitutedMessage, i);
											if (log.isDebug())
											{
												log.debug(this + " key column not found for " + columnIdentifier);
											}
										}
										else
										{
											Column keyColumn = keyColumnHistory.getLastColumn();
											if (keyColumn == null)
											{
												insertNoDataMessage(includeType, substitutedMessage, i);
												if (log.isDebug())
												{
													log.debug(
															this + " last key column was null for "
																	+ columnHistory.getID());
												}
											}
											else
											{
												int keyRowNumber = keyColumn.findRow(keyPair.getKey());
												insertDataFromColumn(
														includeType, substitutedMessage, i, column, keyRowNumber,
														"for " + columnHistory.getID(), variablePreprocessor);
											}
										}
									}
								}
							}

							if (evaluateAsExpression)
							{
								try
								{
									// The expression is evaluated keyed to this alarm's row when
									// it has a key, with the alarm value available to it.
									expression = ExpressionFactory.getExpression(
											rule.getName() + "_ruleMessage", rule.getMonitoredEntityName(),
											rule.getPackageName());

									if (keyPair.getKey() == null)
									{
										expression.setKeyedEvaluation(null, null);
									}
									else
									{
										expression.setKeyedEvaluation(rule.getKeyColumn(), keyPair.getKey());
									}
									expression.setValue(value);

									expression.setExpressionText(parameter);
									Column column = expression.evaluate();

									if (log.isDebug())
									{
										log.debug(
												rule.getName() + ".makeTextIntoParameterizedArray(" + parameter + "): "
														+ column);
									}

									// A null, empty or null-first-value result becomes an inline
									// no-data error naming the expression instead of failing.
									if ((column == null) || column.size() == 0 || column.getValue(0) == null)
									{
										substitutedMessage[i] = MessageFormat.format(
												"<<ERROR: no data for expression {0}>>", parameter);

										if (log.isDebug())
										{
											log.debug(this + " expression evaluation returned no column");
										}
									}
									else
									{
										// With types included, the first row goes through
										// insertDataFromColumn for its type prefix; otherwise the
										// raw first value is used.
										if (includeType)
										{
											insertDataFromColumn(
													includeType, substitutedMessage, i, column, 0, "for expression",
													variablePreprocessor);
										}
										else
										{
											if (column.size() > 0)
											{
												substitutedMessage[i] = variablePreprocessor
														.preprocessVariable(column.getValue(0).toString());
											}
											else
											{
												substitutedMessage[i] = "<<ERROR: no data >>";
												if (log.isDebug())
												{
													log.debug(this + " expression evaluated to empty column");
												}
											}
										}
									}
								}
								catch (ExpressionException expressionException)
								{
									// Failures whose message mentions "Expression evaluates to a
									// Procedure" become an inline unknown-variable block. Any
									// other failure is logged and rethrown as ADKException, which
									// ends the whole substitution.
									substitutedMessage[i] = dataTypeName(includeType, DataType.STRING) + "<<ERROR:"
											+ " " + expressionException.getErrorMessage() + " in "
											+ expressionException.getExpressionText() + ERROR_BLOCK_END;

									if (!substitutedMessage[i].contains("Expression evaluates to a Procedure"))
									{
										log.error(this + " expression failed to evaluate", expressionException);
										throw new ADKException(
												" Expression failed to evaluate. Column " + parameter + " not found");
									}

									substitutedMessage[i] = "<<ERROR: Unknown variable " + parameter + ">>";
								}
								finally
								{
									// Drops the reference so each parameter gets a fresh
									// expression.
									expression = null;
								}
							}
						}
					}
				}

				// Applied per parameter after substitution, so template text in slot 0 keeps its
				// double quotes.
				if (replaceDoubleQuotes && substitutedMessage[i].contains("\""))
				{
					substitutedMessage[i] = substitutedMessage[i].replace("\"", "'");
				}
			}
		}
		catch (Exception e)
		{
			throw new ADKException(e);
		}

		return substitutedMessage;
	}

	/**
	 * Returns an empty string unless acknowledged; the comment line is added only when a comment
	 * is present.
	 */
	private String getAcknowledgementDetails()
	{
		if (!acknowledged)
		{
			return "";
		}

		StringBuilder ackBuilder = new StringBuilder();
		ackBuilder.append("Acknowledged by: ");
		ackBuilder.append(acknowledgedBy);
		ackBuilder.append("\n");
		ackBuilder.append("Acknowledged on: ");
		ackBuilder.append(TimeUtils.toDateTimeString(timeAcknowledged));
		ackBuilder.append("\n");

		if (!Strings.isNullOrEmpty(acknowledgedComment))
		{
			ackBuilder.append("Acknowledged comment: ");
			ackBuilder.append(acknowledgedComment);
			ackBuilder.append("\n");
		}

		return ackBuilder.toString();
	}

	/**
	 * Writes the value at the given row, with its type prefix, through the preprocessor; the
	 * prefix goes through the preprocessor here too, unlike the named-variable branches. A null
	 * column type is treated as STRING for the prefix only. An empty column or null value inserts
	 * a no-data block.
	 */
	private void insertDataFromColumn(
			boolean includeType, String[] substitutedMessage, int index, Column column, int rowNumber,
			String debugMessage, VariablePreprocessor variablePreprocessor)
	{
		DataType columnDataType = column.getDataType();
		if (columnDataType == null)
		{
			columnDataType = DataType.STRING;
		}

		if ((column.size() > 0) && (column.getValue(rowNumber) != null))
		{
			substitutedMessage[index] = variablePreprocessor
					.preprocessVariable(dataTypeName(includeType, columnDataType) + DataConverter
							.getStringRepresentation(column.getName(), column.getDataType(), column.getValue(rowNumber)));
		}
		else
		{
			insertNoDataMessage(includeType, substitutedMessage, index);
			if (log.isDebug())
			{
				log.debug(this + " column was empty " + debugMessage);
			}
		}
	}

	private void insertNoDataMessage(boolean includeType, String[] substitutedMessage, int index)
	{
		// Result is the optional STRING prefix followed by "<<ERROR: no data >>".
		substitutedMessage[index] = dataTypeName(includeType, DataType.STRING) + ERROR_BLOCK_START + " no data "
				+ ERROR_BLOCK_END;
	}

	private String dataTypeName(boolean includeType, DataType dataType)
	{
		// Produces the type's short name plus ":" when types are included, otherwise an empty
		// string.
		return (includeType) ? dataType.getShortName() + DATATYPE_SEPARATOR : "";
	}

	/**
	 * Storage removal also deletes the attachment file.
	 */
	public void wasRemovedFromStorage()
	{
		deleteAttachmentFile();
	}

	private static String[] findParameterizedMessage(String message)
	{
		// Null or empty text gets the shared one-element array without caching.
		if (Strings.isNullOrEmpty(message))
		{
			return EMPTY_PARAMETERIZED_MESSAGE;
		}

		// Get and put are separate steps, so two threads may parse the same text; both produce the
		// same array and the later put replaces the earlier one.
		String[] parameterizedMessage = parameterizedMessageMap.get(message);
		if (parameterizedMessage == null)
		{
			parameterizedMessage = parameterizeMessage(message);
			parameterizedMessageMap.put(message, parameterizedMessage);
		}

		return parameterizedMessage;
	}

	/**
	 * Scans for "{{" ... "}}" pairs, moving each inner text to the list and replacing it with
	 * "{n}" numbered from 0, then puts the template at index 0. An unclosed "{{" becomes an
	 * error-block parameter and drops the rest of the text: "a {{b" gives ["a {0}", "<<ERROR:
	 * invalid substitution syntax>>"].
	 */
	private static String[] parameterizeMessage(String message)
	{
		if (message == null)
		{
			return EMPTY_PARAMETERIZED_MESSAGE;
		}

		int openingIndex = message.indexOf("{{");
		if (openingIndex < 0)
		{
			// Text with no placeholder becomes a one-element array, which callers treat as needing
			// no substitution.
			return new String[] { message };
		}

		List<String> parameterizedMessage = new ArrayList<String>(20);
		String massagedMessage = "";
		String remainder = message;
		do
		{
			massagedMessage += remainder.substring(0, openingIndex);

			int closingIndex = remainder.indexOf("}}");
			if (closingIndex < 0)
			{
				parameterizedMessage.add(ERROR_BLOCK_START + " invalid substitution syntax" + ERROR_BLOCK_END);
				massagedMessage += "{" + (parameterizedMessage.size() - 1) + "}";
				remainder = "";
				break;
			}

			parameterizedMessage.add(remainder.substring(openingIndex + 2, closingIndex));
			massagedMessage += "{" + (parameterizedMessage.size() - 1) + "}";
			remainder = remainder.substring(closingIndex + 2);
			openingIndex = remainder.indexOf("{{");
		}
		while (openingIndex >= 0);

		massagedMessage += remainder;
		parameterizedMessage.add(0, massagedMessage);

		return parameterizedMessage.toArray(new String[parameterizedMessage.size()]);
	}

	/**
	 * Only raises the counter, so counter 10 and next 50 give the next new alarm the number 51; a
	 * smaller next is ignored.
	 */
	public static void possiblySetNextSequenceNumber(long next)
	{
		if (next > nextAlarmNumber.get())
		{
			nextAlarmNumber.set(next);
		}
	}

	public static String[] parseAlarmName(String pAlarmName)
	{
		String[] retValues = new String[4];

		if (!Strings.isNullOrEmpty(pAlarmName))
		{
			int ndx1 = pAlarmName.indexOf('$');

			if (ndx1 != -1 && ndx1 < pAlarmName.length() - 1)
			{
				String alarmName = pAlarmName;

				if (pAlarmName.endsWith("@") || pAlarmName.endsWith("^"))
				{
					alarmName = alarmName.substring(0, alarmName.length() - 1);
				}

				int ndx2 = alarmName.indexOf("@", ndx1 + 1);

				if (ndx2 != -1)
				{
					if (ndx2 < alarmName.length() - 1)
					{
						int ndx3 = alarmName.indexOf('^', ndx2 + 1);

						if (ndx3 != -1 && ndx3 < alarmName.length() - 1)
						{
							retValues[0] = alarmName.substring(0, ndx1);
							retValues[1] = alarmName.substring(ndx1 + 1, ndx2);
							retValues[2] = alarmName.substring(ndx2 + 1, ndx3);
							retValues[3] = alarmName.substring(ndx3 + 1);
						}
						else
						{
							retValues[0] = alarmName.substring(0, ndx1);
							retValues[1] = alarmName.substring(ndx1 + 1, ndx2);
							retValues[2] = alarmName.substring(ndx2 + 1);
							retValues[3] = null;
						}
					}
				}
				else
				{
					int ndx3 = alarmName.indexOf('^', ndx1 + 1);

					if (ndx3 != -1 && ndx3 < alarmName.length() - 1)
					{
						retValues[0] = alarmName.substring(0, ndx1);
						retValues[1] = alarmName.substring(ndx1 + 1, ndx3);
						retValues[2] = null;
						retValues[3] = alarmName.substring(ndx3 + 1);
					}
					else
					{
						retValues[0] = alarmName.substring(0, ndx1);
						retValues[1] = alarmName.substring(ndx1 + 1);
						retValues[2] = null;
						retValues[3] = null;
					}
				}
			}
		}

		return retValues;
	}

	/**
	 * Each call returns a new accessor bound to this alarm, giving tests access to private
	 * operations.
	 */
	public AlarmTestAccessor getTestAccessor()
	{
		return new AlarmTestAccessor();
	}

	public class AlarmTestAccessor
	{
		public AlarmTransaction createAlarmTransaction()
		{
			return Alarm.this.createAlarmTransaction();
		}

		public boolean isSnoozed()
		{
			return snoozed;
		}

		public Collection<Fact> createFacts()
		{
			return Alarm.this.createFacts();
		}

		/**
		 * Creates a new alarm with the given severity and text, using the original's first-raised
		 * time for both raise times and no additional text. It gets its own sequence number.
		 */
		public Alarm createAlarmCopy(Severity pSeverity, String message)
		{
			return new Alarm(
					ruleRuntimeDefinition, alarmType, pSeverity, keyPair, errorCode, message, value, dataType,
					detailText, timeFirstRaised, acknowledged, acknowledgedBy, timeAcknowledged, acknowledgedComment,
					timeConditionCleared, null);
		}

		public void setUpdateType(AlarmUpdateType pAlarmUpdateType)
		{
			// Lets tests force the update type that updateFromExisting would normally choose.
			updateType = pAlarmUpdateType;
		}
	}
}
