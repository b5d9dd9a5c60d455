/*
 * Turns stored alarm records into alarm objects that can be placed in a DefinitionPath hierarchy
 * and written out as XML. A row is filled either from a current playback table ResultSet, directly
 * from its values, or from obsolete playback data, where the ResultSet is wrapped in a DataRow,
 * parsed by the nested DataSetAlarm and copied into the private constructor. toXML looks up the
 * raising rule's definition in the ConfigurationStore and builds a placeholder rule definition
 * when none exists. A static, replaceable factory handles every obsolete-data conversion, and a
 * static comparator orders rows by timestamp and then by id.
 */
package com.raldaro.adk.data;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.RuleContentComponent;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmType;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.data.store.playback.PlaybackAlarmTable;
import com.raldaro.adk.runtime.rule.RuleType;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Comparator;

import org.jdom.Element;

/**
 * Holder class for database row representing alarm. Note: obsolete alarms restored via fromObsoleteXXX methods will not
 * have their primary key id initialized.
 */
public class AlarmRow extends AlarmTransaction implements Status{
    private static final Log                  log                     = new Log(AlarmRow.class);
    /**
     * Shared by every call to fromObsoletePlaybackData in the process; setObsoleteAlarmRowFactory
     * swaps it for all callers at once.
     */
    private static ObsoleteAlarmRowFactory    obsoleteAlarmRowFactory = new DefaultObsoleteAlarmRowFactory();

    /**
     * Read only by toXML, which needs it to be non-null; the other members never touch it.
     */
    private final ConfigurationStore cfgStore;


    /**
     * Copies each column of the current playback row by name, so the ResultSet must already be
     * positioned on a row. TYPE and SEVERITY hold enum ordinals that index values(), and an
     * out-of-range number throws ArrayIndexOutOfBoundsException. Per JDBC, getInt returns 0 for
     * SQL NULL, so a null ordinal maps to the first constant. LAST_RAISED is read twice, as both
     * the timestamp and lastRaised. SNOOZED_UNTIL, FIRST_RAISED and LAST_RAISED are dereferenced
     * directly, so they must be non-null.
     */
    public AlarmRow(ConfigurationStore cfgStore, final ResultSet row) throws SQLException {
        this.cfgStore = cfgStore;
        setTimestamp(row.getTimestamp(PlaybackAlarmTable.PlaybackAlarmColumn.LAST_RAISED.getColumnName()).getTime());
        setMonitoredEntityName(row.getString(PlaybackAlarmTable.PlaybackAlarmColumn.ME_NAME.getColumnName()));
        setPackageName(row.getString(PlaybackAlarmTable.PlaybackAlarmColumn.PACKAGE_NAME.getColumnName()));
        setAlarmType(AlarmType.values()[row.getInt(PlaybackAlarmTable.PlaybackAlarmColumn.TYPE.getColumnName())]);
        setKey(row.getString(PlaybackAlarmTable.PlaybackAlarmColumn.KEY.getColumnName()));
        setPrettyKey(row.getString(PlaybackAlarmTable.PlaybackAlarmColumn.PRETTY_KEY.getColumnName()));
        setSeverity(Severity.values()[row.getInt(PlaybackAlarmTable.PlaybackAlarmColumn.SEVERITY.getColumnName())]);
        setErrorText(row.getString(PlaybackAlarmTable.PlaybackAlarmColumn.ERROR_TEXT.getColumnName()));
        setErrorCode(row.getString(PlaybackAlarmTable.PlaybackAlarmColumn.ERROR_CODE.getColumnName()));
        setSnoozed(row.getBoolean(PlaybackAlarmTable.PlaybackAlarmColumn.SNOOZED.getColumnName()));
        setSnoozedBy(row.getString(PlaybackAlarmTable.PlaybackAlarmColumn.SNOOZED_BY.getColumnName()));
        setSnoozedUntil(row.getTimestamp(PlaybackAlarmTable.PlaybackAlarmColumn.SNOOZED_UNTIL.getColumnName()).getTime());
        setFirstRaised(row.getTimestamp(PlaybackAlarmTable.PlaybackAlarmColumn.FIRST_RAISED.getColumnName()).getTime());
        setLastRaised(row.getTimestamp(PlaybackAlarmTable.PlaybackAlarmColumn.LAST_RAISED.getColumnName()).getTime());
        setOccurences(row.getInt(PlaybackAlarmTable.PlaybackAlarmColumn.OCCURENCES.getColumnName()));
        setName(row.getString(PlaybackAlarmTable.PlaybackAlarmColumn.ALARM_NAME.getColumnName()));
        setId(row.getLong(PlaybackAlarmTable.PlaybackAlarmColumn.ALARM_ID.getColumnName()));
        setRequiringAcknowledgement(row.getBoolean(PlaybackAlarmTable.PlaybackAlarmColumn.REQUIRES_ACKNOWLEDGEMENT.getColumnName()));
        setAcknowledged(row.getBoolean(PlaybackAlarmTable.PlaybackAlarmColumn.ACKNOWLEDGED.getColumnName()));
        setAcknowledgedBy(row.getString(PlaybackAlarmTable.PlaybackAlarmColumn.ACKNOWLEDGED_BY.getColumnName()));
        setAcknowledgedComment(row.getString(PlaybackAlarmTable.PlaybackAlarmColumn.ACKNOWLEDGED_COMMENT
                .getColumnName()));
        // these timestamps may be null in the database, so check before use
        Timestamp timeAcknowledged = row.getTimestamp(PlaybackAlarmTable.PlaybackAlarmColumn.TIME_ACKNOWLEDGED
                .getColumnName());
        if (timeAcknowledged != null) {
            setTimeAcknowledged(timeAcknowledged.getTime());
        }
        Timestamp timeConditionCleared = row.getTimestamp(PlaybackAlarmTable.PlaybackAlarmColumn.TIME_CONDITION_CLEARED
                .getColumnName());
        if (timeConditionCleared != null) {
            setTimeConditionCleared(timeConditionCleared.getTime());
        }

    }

    /**
     * Full field-by-field constructor and the only one here that takes a domain name; every value
     * is handed unchanged to AlarmTransaction.
     */
    public AlarmRow(ConfigurationStore cfgStore, final long timestamp,
            final String domainName, final String packageName, final String meName,
            final String alarmName, final AlarmType type, final String key,
            final String prettyKey, final Severity severity, final String errorText,
            final String errorCode, final boolean snoozed, final String snoozedBy, final long snoozedUntil,
            final long firstRaised, final long lastRaised, final int occurences,
            final boolean requiringAcknowledgement,
            final boolean acknowledged, final String acknowledgedBy, final long timeAcknowledged,
            final String acknowledgedComment, final long timeConditionCleared) {
        super(timestamp, domainName, packageName, meName, alarmName, type, key, prettyKey, severity,
                errorText, errorCode, snoozed, snoozedBy, snoozedUntil, firstRaised, lastRaised, occurences,
                requiringAcknowledgement, acknowledged, acknowledgedBy, timeAcknowledged,
                acknowledgedComment, timeConditionCleared);
        this.cfgStore = cfgStore;
    }

    /**
     * Used only by DefaultObsoleteAlarmRowFactory; the domain name is passed as null because
     * obsolete data has no such column, and every other value comes from the DataSetAlarm getters.
     */
    private AlarmRow(ConfigurationStore cfgStore, DataSetAlarm datasetAlarm) {
        super(datasetAlarm.getTimestamp(),
                (String) null,
                datasetAlarm.getPackageName(),
                datasetAlarm.getMonitoredEntityName(),
                datasetAlarm.getName(),
                datasetAlarm.getAlarmType(),
                datasetAlarm.getKey(),
                datasetAlarm.getPrettyKey(),
                datasetAlarm.getSeverity(),
                datasetAlarm.getErrorText(),
                datasetAlarm.getErrorCode(),
                datasetAlarm.isSnoozed(),
                datasetAlarm.getSnoozedBy(),
                datasetAlarm.getSnoozedUntil(),
                datasetAlarm.getFirstRaised(),
                datasetAlarm.getLastRaised(),
                datasetAlarm.getOccurences(),
                datasetAlarm.isRequiringAcknowledgement(),
                datasetAlarm.isAcknowledged(),
                datasetAlarm.getAcknowledgedBy(),
                datasetAlarm.getTimeAcknowledged(),
                datasetAlarm.getAcknowledgedComment(),
                datasetAlarm.getTimeConditionCleared());
        this.cfgStore = cfgStore;
    }

    /**
     * Returns DefinitionType implied by the AlarmType of this AlarmRow.
     */
    public DefinitionType getDefinitionType() {
        return getAlarmType().getDefinitionType();
    }

    /**
     * Builds the rule path from plain text, so a monitored entity "db1", package "core" and alarm
     * "cpu" give "/AGENT/MONITORED_ENTITY=db1/PACKAGE=core/RULE=cpu", whatever the alarm type.
     */
    public DefinitionPath getDefinitionPath() {
        return new DefinitionPath(
                "/AGENT/MONITORED_ENTITY=" + getMonitoredEntityName() + "/PACKAGE=" + getPackageName() +
                "/RULE=" + getAlarmName()
        );
    }

    /**
     * Chooses the path of the definition that caused the alarm from the DefinitionType of the
     * AlarmType. For PROCEDURE and CONNECTION the last segment is the alarm key, for RULE it is
     * the rule name, and a MONITORED_ENTITY alarm stops at the entity. Any other type throws
     * ADKException.
     */
    public DefinitionPath getCausedDefinitionPath() throws ADKException {
        final String packageName = getPackageName();
        final String monEntityName = getMonitoredEntityName();
        final String keyValue = getKey();
        final String ruleName = getRuleName();
        final DefinitionType type = getDefinitionType();

        switch (type) {
            case MONITORED_ENTITY:
                return new DefinitionPath(
                        DefinitionPathConstants.AGENT,
                        DefinitionType.MONITORED_ENTITY, monEntityName);
            case PROCEDURE:
                // "/AGENT/MONITORED_ENTITY=[monitored entity]/PACKAGE=[package]/PROCEDURE=[name]"
                return new DefinitionPath(
                        DefinitionPathConstants.AGENT,
                        DefinitionType.MONITORED_ENTITY, monEntityName,
                        DefinitionType.PACKAGE, packageName,
                        DefinitionType.PROCEDURE, keyValue);
            case CONNECTION:
                return new DefinitionPath(
                        DefinitionPathConstants.AGENT,
                        DefinitionType.MONITORED_ENTITY, monEntityName,
                        DefinitionType.PACKAGE, packageName,
                        DefinitionType.CONNECTION, keyValue);
            case RULE:
                // "/AGENT/MONITORED_ENTITY=[monitored entity]/PACKAGE=[package]/RULE=[rule name]"
                return new DefinitionPath(
                        DefinitionPathConstants.AGENT,
                        DefinitionType.MONITORED_ENTITY, monEntityName,
                        DefinitionType.PACKAGE, packageName,
                        DefinitionType.RULE, ruleName);
            default:
                throw new ADKException("Unable to create definition path for " + this);
        }
    }

    /**
     * With no pretty key, the one-argument KeyPair is built from the raw key alone; otherwise both
     * keys are kept.
     */
    public KeyPair getKeyPair() {
        return getPrettyKey() == null ? new KeyPair(getKey()) : new KeyPair(getKey(), getPrettyKey());
    }

    /**
     * Matches case-insensitively on both ends, so a rule named "_Db1MEDisabled" qualifies, but
     * "Db1MEDisabled" does not because it lacks the leading underscore.
     */
    public boolean isMEDisabled() {
        final String ruleName = getRuleName().toLowerCase();
        return ruleName.startsWith("_") && ruleName.endsWith("medisabled");
    }

    /**
     * Uses the same rule as isMEDisabled with a different suffix; for example "_UnplannedOutage"
     * matches.
     */
    public boolean isUnplannedOutage() {
        final String ruleName = getRuleName().toLowerCase();
        return ruleName.startsWith("_") && ruleName.endsWith("unplannedoutage");
    }

    @Override
    public Element toXML() {
        // Only checked when assertions are enabled; otherwise a null store fails at the
        // findDefinitionByPath call.
        assert cfgStore != null : "Configuration store must be specified";

        final DefinitionPath defininitionPath = getDefinitionPath();
        // The lookup uses the rule path with its MONITORED_ENTITY part removed by
        // toPathWithoutType, while the placeholder below is built from the full path.
        Definition definition = cfgStore.findDefinitionByPath(defininitionPath.toPathWithoutType(DefinitionType.MONITORED_ENTITY));
        if (definition == null) {
            // no stored definition for the rule that raised the alarm, so build a stand-in
            definition = createFakeDefinition(defininitionPath);
            if (log.isDebug()) {
                log.debug("Unable to find rule definition [" + defininitionPath + "], using fake...");
            }
        }

        // The null arguments fill the parameters for which a stored row has no value; the argument
        // order must match createAlarmElement's parameter list exactly, since several neighbouring
        // arguments share a type.
        final Element element = Alarm.createAlarmElement(
                definition,
                getKeyPair(),
                getAlarmType(),
                getSeverity(),
                null,
                getLastRaised(),
                getErrorText(),
                getErrorCode(),
                getFirstRaised(),
                getOccurences(),
                null,
                null,
                isSnoozed(),
                getSnoozedBy(),
                getSnoozedUntil(),
                isRequiringAcknowledgement(),
                isAcknowledged(),
                getAcknowledgedBy(),
                getTimeAcknowledged(),
                getAcknowledgedComment(),
                getTimeConditionCleared());

        // carry the database id of the alarm on the element
        element.setAttribute("id", Long.toString(getId()));

        return element;
    }

    /**
     * Creates a RULE definition named after the alarm under the parent of the rule path (the
     * package path), carrying a THRESHOLD content component with empty settings. If setting the
     * component fails, the error is logged and the definition is still returned without it.
     */
    private Definition createFakeDefinition(DefinitionPath defininitionPath) {
        final PersistentDefinition persistentDefinition= new PersistentDefinition(
                defininitionPath.getParentPath(), DefinitionType.RULE, getAlarmName());
        // Set a value for the rule content component.
        final RuleContentComponent rcc = new RuleContentComponent(RuleType.THRESHOLD, null, null, false, false, null, false, null, null, null, null, null, null, null, false);
        try {
            persistentDefinition.setComponent(rcc);
        }
        catch (ADKException adke) {
            log.error("Unable to set rule content component: " + rcc, adke);
        }
        return persistentDefinition;
    }

    /**
     * Rows read back from storage never request clearing, so this is fixed at false.
     */
    @Override
    public boolean isClearAlarms() {
        return false;
    }

    @Override
    public void setClearAlarms(boolean clear) {
        // Fails on every call so that the clear flag can never be changed on a row.
        throw new UnsupportedOperationException("setClearAlarms not supported in class" +getClass());
    }

    /**
     * Replaces the factory used to restore alarm rows from obsolete playback data.
     */
    public static void setObsoleteAlarmRowFactory(final ObsoleteAlarmRowFactory factory) {
        // Checked only when assertions are enabled; with them disabled a null factory is stored
        // and later calls fail.
        assert factory != null : "factory must not be null";
        obsoleteAlarmRowFactory = factory;
    }

    /**
     * Construct a new alarm, based on the row in the specified result set. this is meant to be used on obsolete
     * playback data only, hence the name.
     * 
     * @param cfgStore
     *            configuration store - only used if required to build missing definitions
     * @param rs
     *            result set positioned on a record of interest
     * @return the alarm row constructed from the data
     * @throws SQLException
     * @throws IOException
     */
    public static AlarmRow fromObsoletePlaybackData(final ConfigurationStore cfgStore, final ResultSet rs)
            throws SQLException, IOException {
        // Delegates to whichever factory is currently installed; by default the result has no
        // primary key id set.
        return obsoleteAlarmRowFactory.fromObsoletePlaybackData(cfgStore, rs);
    }

    // used internally to convert DataRows to AlarmRows
    private static class DataSetAlarm {
        /**
         * Holds the wrapped obsolete row; each getter below reads one column of it on demand, with
         * nothing cached.
         */
        private DataRow dataRow;

        public DataSetAlarm(DataRow dataRow) {
            // The table name is compared case-insensitively, so "_STATUS" is accepted too.
            // AssertionError is thrown explicitly, so the check runs even when assertions are
            // disabled.
            if (!"_status".equalsIgnoreCase(dataRow.getTableName())) {
                throw new AssertionError(getClass().getSimpleName()
                        + " can only be created for alarm dataRow: " + dataRow);
            }
            this.dataRow = dataRow;
        }

        public String getMonitoredEntityName() {
            return dataRow.getMonitoredEntityName();
        }

        public String getPackageName() {
            return dataRow.getStringColumnValue("package");
        }

        /**
         * A non-empty stored "definitionPath" column is used as is; only when it is null or empty
         * is a path rebuilt from the alarm type and the parsed name. In that case a
         * MONITORED_ENTITY alarm uses the parsed name as the entity, the CONNECTION path has no
         * entity segment, and COLLECTOR hangs directly off AGENT.
         */
        public DefinitionPath getDefinitionPath() throws ADKException {
            final String definitionPathValue = dataRow.getStringColumnValue("definitionPath");
            if (Strings.isNullOrEmpty(definitionPathValue)) {
                final String packageName = getPackageName();
                final String name = getName();
                final DefinitionType type = getDefinitionType();

                switch (type) {
                    case MONITORED_ENTITY:
                        return new DefinitionPath(
                                DefinitionPathConstants.AGENT,
                                DefinitionType.MONITORED_ENTITY, name);
                    case PROCEDURE:
                        // "/AGENT/MONITORED_ENTITY=[monitored entity]/PACKAGE=[package]/PROCEDURE=[name]"
                        return new DefinitionPath(
                                DefinitionPathConstants.AGENT,
                                DefinitionType.MONITORED_ENTITY, dataRow.getMonitoredEntityName(),
                                DefinitionType.PACKAGE, packageName,
                                DefinitionType.PROCEDURE, name);
                    case CONNECTION:
                        return new DefinitionPath(
                                DefinitionPathConstants.AGENT,
                                DefinitionType.PACKAGE, packageName,
                                DefinitionType.CONNECTION, name);
                    case RULE:
                        // "/AGENT/MONITORED_ENTITY=[monitored entity]/PACKAGE=[package]/RULE=[rule name]"
                        return new DefinitionPath(
                                DefinitionPathConstants.AGENT,
                                DefinitionType.MONITORED_ENTITY, dataRow.getMonitoredEntityName(),
                                DefinitionType.PACKAGE, packageName,
                                DefinitionType.RULE, name);
                    case COLLECTOR:
                        // "/AGENT/COLLECTOR=[collector name]"
                        return new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.COLLECTOR, name);
                    default:
                        throw new ADKException("Unable to create definition path for " + this);
                }
            }
            return new DefinitionPath(definitionPathValue);
        }

        /**
         * Parses the raw "name" column, so "agent1$cpuLoad@disk0" yields "cpuLoad".
         */
        public String getName() {
            return getAlarmName(dataRow.getStringColumnValue("name"));
        }

        public DefinitionType getDefinitionType() {
            // Only the first value of the "type" column is read. With assertions disabled an
            // unknown type gets past the assert, and the call on alarmType below throws
            // NullPointerException.
            final String type = dataRow.getColumnByName("type").getStringValue(0);
            final AlarmType alarmType = AlarmType.findByElementName(type);
            assert alarmType != null : "Unknown alarm type in " + dataRow.toString() + " ; type= " + type;
            return alarmType.getDefinitionType();
        }

        public AlarmType getAlarmType() {
            // Same lookup as getDefinitionType; with assertions disabled an unknown type returns
            // null instead of failing here.
            final String type = dataRow.getColumnByName("type").getStringValue(0);
            final AlarmType alarmType = AlarmType.findByElementName(type);
            assert alarmType != null : "Unknown alarm type in " + dataRow.toString() + " ; type= " + type;
            return alarmType;
        }

        public String getErrorCode() {
            return dataRow.getStringColumnValue("_errorcode");
        }

        public String getErrorText() {
            return dataRow.getStringColumnValue("_errortext");
        }

        public long getTimestamp() {
            return dataRow.getTimestamp();
        }

        public long getFirstRaised() { return dataRow.getLongColumnValue("firstRaised");  }

        public long getLastRaised() { return dataRow.getLongColumnValue("lastRaised");  }

        public Severity getSeverity() {
            // The severity is stored as a long ordinal and bounds-checked before indexing, so -1
            // or any value at or above the number of Severity constants throws RuntimeException
            // rather than an array index error.
            final long severityOrdinal = dataRow.getColumnByName("severity").getLongValue(0);
            if (severityOrdinal >= 0 && severityOrdinal < Severity.values().length) {
                return Severity.values()[(int) severityOrdinal];
            }
            throw new RuntimeException("status history record has invalid severity level: " + dataRow);
        }

        public boolean isSnoozed() {
            // false is passed as the default, presumably used when the column yields no value.
            return dataRow.getBooleanColumnValue("snoozed", false);
        }

        public String getSnoozedBy() {
            return dataRow.getStringColumnValue("snoozedBy");
        }

        public long getSnoozedUntil() {
            return dataRow.getLongColumnValue("snoozedUntil");
        }

        public int getOccurences() {
            // The column is spelled "occurrences", unlike the method name; the cast to int keeps
            // only the low 32 bits of larger values.
            return (int) dataRow.getLongColumnValue("occurrences");
        }

        public String getKey() {
            // Takes the part of the "name" column after its first '@', so "agent1$cpuLoad@disk0"
            // gives "disk0"; the readable key comes separately from the "key" column.
            return getKeyValue(dataRow.getStringColumnValue("name"));
        }

        public String getPrettyKey() { return dataRow.getStringColumnValue("key");  }

        public boolean isAcknowledged() { return dataRow.getBooleanColumnValue("acknowledged", false); }

        public boolean isRequiringAcknowledgement() { return dataRow.getBooleanColumnValue("requiresAcknowledgement", false); }

        public String getAcknowledgedBy() { return dataRow.getStringColumnValue("acknowledgedBy"); }

        public long getTimeAcknowledged() { return dataRow.getLongColumnValue("timeAcknowledged"); }

        public long getTimeConditionCleared() { return dataRow.getLongColumnValue("timeConditionCleared"); }

        public String getAcknowledgedComment() { return dataRow.getStringColumnValue("acknowledgedComment"); }

        @Override
        public String toString() {
            // Building the path can throw ADKException, so the detailed form is attempted first
            // and the raw DataRow is the fallback.
            try {
                return "DataSetAlarm(" + getDefinitionPath() + ", " + getSeverity()
                        + ", " + getErrorCode() + ", " + getErrorText() + ", "
                        + TimeUtils.toDeveloperDateTimeString(getTimestamp()) + ")";
            } catch (final ADKException exception) {
                log.error("toString failed", exception);
            }
            // Reached only after an ADKException from the detailed form has been logged.
            return "Alarm(" + dataRow + ")";
        }

        // if spotlightAlarmName contains an '@' then extract the bit after that, otherwise return null
        private static String getKeyValue(String spotlightAlarmName)
        {
            // A null or empty name, or one without '@', gives null. Only the first '@' splits, so
            // "a@b@c" gives "b@c".
            if(!Strings.isNullOrEmpty(spotlightAlarmName))
            {
                int ndx1 = spotlightAlarmName.indexOf("@");
                if(ndx1 > -1)
                    return spotlightAlarmName.substring(ndx1+1, spotlightAlarmName.length());
            }

            return null;
        }

        // given spotlightAlarmName in the form AGENT_NAME$ALARM_NAME@KEY_VALUE
        // extract and return ALARM_NAME, else return spotlightAlarmName
        private static String getAlarmName(String spotlightAlarmName) {
            // A name without '$' is returned unchanged, e.g. "cpuLoad". When '@' comes after '$'
            // the name is cut between them; "x$y" gives "y", and in "k@x$y", where '@' comes
            // before '$', everything after '$' is kept, giving "y".
            if (!Strings.isNullOrEmpty(spotlightAlarmName)) {
                final int ndx1 = spotlightAlarmName.indexOf('$');
                if (ndx1 > -1) {
                    int ndx2 = spotlightAlarmName.indexOf("@");
                    return (ndx2 > ndx1)
                            ? spotlightAlarmName.substring(ndx1 + 1, ndx2)
                            : spotlightAlarmName.substring(ndx1 + 1);
                }
            }
            return spotlightAlarmName;
        }
    }

    private static class DefaultObsoleteAlarmRowFactory implements ObsoleteAlarmRowFactory {
        @Override
        public AlarmRow fromObsoletePlaybackData(ConfigurationStore cfgStore, final ResultSet rs)
                throws SQLException, IOException {
            // Wraps the ResultSet in a DataRow and then a DataSetAlarm, so a row from any table
            // other than "_status" fails with AssertionError here.
            return new AlarmRow(cfgStore, new DataSetAlarm(new DataRow(rs)));
        }
    }

    /**
     * Implement and install with setObsoleteAlarmRowFactory to change how obsolete playback rows
     * become AlarmRows.
     */
    public interface ObsoleteAlarmRowFactory {
        /**
         * See {@link AlarmRow#fromObsoletePlaybackData(ConfigurationStore, ResultSet)} for details.
         */
        AlarmRow fromObsoletePlaybackData(final ConfigurationStore cfgStore, final ResultSet rs)
                throws SQLException, IOException;
    }

    /**
     * Returns a timestamp comparator for this alarm.
     * @return a timestamp comparator for this alarm.
     */
    public static Comparator<AlarmRow> getTimestampComparator() {
        // Sorts in ascending timestamp order, so the oldest alarm comes first in a sorted list.
        return new Comparator<AlarmRow>() {
            @Override
            public int compare(final AlarmRow alarmRow1, final AlarmRow alarmRow2) {
                // alarm1 > alarm2 if ts1 > ts2; compare the longs rather than subtracting,
                // as subtraction could overflow

                long t1 = alarmRow1.getTimestamp();
                long t2 = alarmRow2.getTimestamp();
                // For example, two rows both stamped 100 with ids 5 and 7 are ordered by comparing
                // 5 with 7, so rows with equal timestamps still have a fixed order.
                if (t1 == t2) {
                    // equal timestamps are ordered by id
                    return NumberUtils.compare(alarmRow1.getId(), alarmRow2.getId());
                }
                return NumberUtils.compare(t1, t2);
            }
        };
    }
}
